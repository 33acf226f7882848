/*
 * Drives the fiscal memory page under Robolectric through its fields and buttons, and checks what
 * the page shows and what it logs. Each test opens the page with Pages.open or Pages.start, types
 * into the EditTexts, clicks, and reads results back from the same fields or from Pages.info. A
 * poll fills the status field on its own timing, so the tests read it only through
 * statusAfterChange, which waits until the text differs from a known value. One test changes
 * ShadowTelrinixBaseFunction.fiscalStatus while the page runs, so that the poll has something new
 * to report.
 */
package pos.com.demo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import devicestub.ShadowTelrinixBaseFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pos.com.demo.Pages;
import pos.com.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityFiscalMemoryTest {
    /**
     * Every id passed here names an EditText; passing the id of a CheckBox or another view type
     * would make the cast throw ClassCastException.
     */
    private static EditText field(ActivityFiscalMemory page, int id) {
        return (EditText) page.findViewById(id);
    }

    /** Waits for the status poll (every 2 s) to show something other than {@code from}. */
    private static String statusAfterChange(ActivityFiscalMemory page, String from) throws InterruptedException {
        EditText status = field(page, R.id.fiscal_memory_text_status);
        // The loop gives up after 200 rounds of 20 ms, about 4 s, which is twice the poll
        // interval, and then returns whatever text is shown. So if a caller passes the current
        // text and gets the same text back, the text did not change for that whole time.
        for (int i = 0; i < 200 && status.getText().toString().equals(from); i++) {
            Thread.sleep(20);
            Pages.idle();
        }
        return status.getText().toString();
    }

    @Test
    public void entryShowsCapacityAddressesAndStatusThenWriteReadsBack() throws Exception {
        ActivityFiscalMemory page = Pages.open(R.id.btn_fm, ActivityFiscalMemory.class);
        // The default capacity of 65536 is 0x00010000, and the page shows its four bytes with the
        // most significant byte first.
        assertEquals("0X00 01 00 00 ", field(page, R.id.fiscal_memory_text_getcapa).getText().toString());
        // 0xfff8 is 65528, which is eight bytes short of the 65536-byte end.
        assertEquals("0X0000fff8", field(page, R.id.fiscal_memory_addr_write).getText().toString());
        // The status field starts empty, so waiting for a change from "" catches the first poll,
        // which shows the default status 1 as OK.
        assertEquals("Fiscal memory OK", statusAfterChange(page, ""));

        // In text mode the bytes written are the character codes: P, O, S and 1 are 0x50, 0x4f,
        // 0x53 and 0x31. The read that follows uses the read address and length the page opened
        // with, so this check relies on those defaults covering the four bytes just written.
        field(page, R.id.fiscal_memory_text_write).setText("POS1");
        Pages.click(page, R.id.fiscal_memory_write);
        Pages.click(page, R.id.fiscal_memory_read);
        // Each byte is shown as two lowercase hex digits and a space, so four bytes make 12
        // characters.
        assertEquals("50 4f 53 31 ", field(page, R.id.fiscal_memory_text_read).getText().toString());

        ((CheckBox) page.findViewById(R.id.fiscal_memory_write_hex)).setChecked(true);
        field(page, R.id.fiscal_memory_addr_write).setText("0x10");
        field(page, R.id.fiscal_memory_text_write).setText("0A 1B");
        Pages.click(page, R.id.fiscal_memory_write);
        // The write address 0x10 is given in hex and the read address 16 in decimal, but both name
        // the same byte. The read of two bytes therefore returns exactly 0x0A and 0x1B, shown in
        // lowercase.
        field(page, R.id.fiscal_memory_addr_read).setText("16");
        field(page, R.id.fiscal_memory_len_read).setText("2");
        Pages.click(page, R.id.fiscal_memory_read);
        assertEquals("0a 1b ", field(page, R.id.fiscal_memory_text_read).getText().toString());
        page.findViewById(R.id.btnBack).performClick();
    }

    @Test
    public void statusPollShowsAChangedStatusWithTheErrorTextAndStopsWithThePage() throws Exception {
        // Pages.start returns the controller rather than the page, so the test can drive the
        // page's lifecycle itself later.
        ActivityController<ActivityFiscalMemory> controller = Pages.start(R.id.btn_fm, ActivityFiscalMemory.class);
        ActivityFiscalMemory page = controller.get();
        assertEquals("Fiscal memory OK", statusAfterChange(page, ""));
        // The stub returns fiscalStatus as it stands at each call, so the next poll reports 3.
        ShadowTelrinixBaseFunction.fiscalStatus = 3;
        assertEquals("Fiscal memory error: 3", statusAfterChange(page, "Fiscal memory OK"));
        // left by the system back key: the page is destroyed without its back button
        controller.pause().stop().destroy();
        // Setting the status back to 1 would make a running poll show "Fiscal memory OK" again.
        // The field keeps the error text for the whole wait of about 4 s, which shows that the
        // poll ended with the page; here getting the old text back is the expected result, not a
        // timeout.
        ShadowTelrinixBaseFunction.fiscalStatus = 1;
        assertEquals("Fiscal memory error: 3", statusAfterChange(page, "Fiscal memory error: 3"));
    }

    @Test
    public void badOrOutOfRangeAddressOrAnEmptyLengthShowsTheError() {
        ActivityFiscalMemory page = Pages.open(R.id.btn_fm, ActivityFiscalMemory.class);
        // "0xZZ" is not a hex number, so the address cannot be parsed. The log must hold both the
        // exception and a write result of -1.
        field(page, R.id.fiscal_memory_addr_write).setText("0xZZ");
        Pages.click(page, R.id.fiscal_memory_write);
        assertTrue(Pages.info(page), Pages.info(page).contains("Error:java.lang.NumberFormatException"));
        // Checking the end of the log, including the newline, requires the write result to be the
        // last line logged.
        assertTrue(Pages.info(page), Pages.info(page).endsWith("writeFicalMemory:-1\n"));

        // 0xfffe is 65534, so the eight characters of "TOO LONG" would run to 65542, past the
        // 65536-byte capacity. The stub's range check refuses this write with -1.
        field(page, R.id.fiscal_memory_addr_write).setText("0X0000fffe");
        field(page, R.id.fiscal_memory_text_write).setText("TOO LONG");
        Pages.click(page, R.id.fiscal_memory_write);
        assertTrue(Pages.info(page), Pages.info(page).endsWith("writeFicalMemory:-1\n"));

        // An empty length cannot be parsed. The log still shows a read result of 0 next to the
        // exception, and the read field holds 12 characters, which at three characters per byte is
        // four bytes.
        field(page, R.id.fiscal_memory_len_read).setText("");
        Pages.click(page, R.id.fiscal_memory_read);
        assertTrue(Pages.info(page), Pages.info(page).contains("Error:java.lang.NumberFormatException"));
        assertTrue(Pages.info(page), Pages.info(page).contains("readFicalMemory:0"));
        assertEquals(12, field(page, R.id.fiscal_memory_text_read).getText().length());
        page.findViewById(R.id.btnBack).performClick();
    }
}
