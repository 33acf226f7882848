/*
 * Checks that a TelrinixPrinter turns incoming status bytes and port events into calls on its
 * PrinterListener, delivered through the main looper. Each test builds the printer, idles the
 * looper and clears the event list, so anything the constructor posts is not counted. It then
 * feeds data or events straight into the printer's inner listeners and idles again before
 * asserting.
 */
package com.telrinix.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelrinixPrinterStatusTest {
    /**
     * Events are recorded in delivery order; lastStatus keeps the most recent status object.
     */
    private final List<String> events = new ArrayList<>();
    private TelrinixPrinter.PrinterStatus lastStatus = null;

    private final TelrinixPrinter.PrinterListener listener = new TelrinixPrinter.PrinterListener() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onConnecting() {
            events.add("connecting");
        }

        @Override
        public void onDisConnected() {
            events.add("disconnected");
        }

        @Override
        public void onDownLoadProgressChanged(int progressPercent, boolean started) {
        }

        @Override
        public void onError(int error, String message) {
            events.add("error " + error);
        }

        @Override
        public void onStatusChange(TelrinixPrinter.PrinterStatus status) {
            lastStatus = status;
            events.add("status");
        }
    };

    @Test
    public void statusBytesReachTheListenerOnTheMainThread() {
        TelrinixPrinter printer = new TelrinixPrinter(1, RuntimeEnvironment.getApplication(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        CommThreadStatusListener status = new CommThreadStatusListener(printer);
        status.onRecvData(new byte[]{0x10}, 1);
        // Delivery is posted, so the status is only visible after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastStatus.isNoPaper);
        assertFalse(lastStatus.isOk);
        // A five-byte reply with a different first byte must set the cover flag and clear the
        // no-paper flag left by the previous call.
        status.onRecvData(new byte[]{0x04, 0, 0, 0, 0}, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastStatus.coverIsOpened);
        assertFalse(lastStatus.isNoPaper);
        // Two events show that each onRecvData produced exactly one status call and nothing else.
        assertEquals(2, events.size());
    }

    @Test
    public void portEventsBecomeListenerCalls() {
        TelrinixPrinter printer = new TelrinixPrinter(1, RuntimeEnvironment.getApplication(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        TelrinixPrinterComListener port = new TelrinixPrinterComListener(printer);
        port.onConnecting();
        port.onDisconnect();
        port.onNeedDisconnect();
        port.onPermissionChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
        // onNeedDisconnect arrives as error -6 and a permission change with 0 as error -4, in the
        // order the calls were made.
        assertEquals("[connecting, disconnected, error -6, error -4]", events.toString());
    }
}
