/*
 * Opens the serial port page and checks that pressing open throws NumberFormatException and leaves
 * the send button disabled.
 */
package pos.com.demo.activitys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pos.com.demo.Pages;
import pos.com.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ActivitySerialPortTest {
    @Test
    public void openStopsWhereCapDetectStops() {
        ActivitySerialPort page = Pages.open(R.id.btn_uart, ActivitySerialPort.class);
        // The exception escapes the click instead of being logged, so the test takes it from
        // Pages.thrownByClick.
        Throwable thrown = Pages.thrownByClick(page, R.id.uart_btn_open);
        assertTrue(String.valueOf(thrown), thrown instanceof NumberFormatException);
        assertFalse(page.findViewById(R.id.uart_btn_send).isEnabled());
    }
}
