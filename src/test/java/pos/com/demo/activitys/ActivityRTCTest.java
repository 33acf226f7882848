/*
 * Drives the RTC page: writing and reading the clock, setting the two calibration points,
 * switching print info, and comparing a time with the clock. Times are typed into the write field
 * as dd-MM-yyyy HH:mm:ss. Results are read from the read field or from the page's info log. The
 * compare cases rely on the stub clock, which runs on from whatever time was last written.
 */
package pos.com.demo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import pos.com.demo.Pages;
import pos.com.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityRTCTest {
    private static EditText field(ActivityRTC page, int id) {
        return (EditText) page.findViewById(id);
    }

    @Test
    public void writeReadCalibrateCompareAndPrintInfo() {
        ActivityRTC page = Pages.open(R.id.btn_rtc, ActivityRTC.class);
        field(page, R.id.fiscal_rtc_text_write).setText("24-12-2030 08:15:00");
        Pages.click(page, R.id.fiscal_rtc_write);
        Pages.click(page, R.id.fiscal_rtc_read);
        String read = field(page, R.id.fiscal_rtc_text_read).getText().toString();
        // Only the prefix up to the tens of minutes is checked, so seconds that pass between the
        // write and the read do not fail the test.
        assertTrue(read, read.startsWith("24-12-2030 08:1"));

        // The first point takes the time still in the write field, 08:15:00, and the second point
        // is one hour later. The stub accepts a second point only after a first one, and only if
        // it is later.
        Pages.click(page, R.id.fiscal_rtc_write_first);
        field(page, R.id.fiscal_rtc_text_write).setText("24-12-2030 09:15:00");
        Pages.click(page, R.id.fiscal_rtc_write_second);
        assertTrue(Pages.info(page), Pages.info(page).contains("setRTCFirstTime:0 24-12-2030 08:15:00"));
        assertTrue(Pages.info(page), Pages.info(page).contains("setRTCSecondTime:0 24-12-2030 09:15:00"));

        Pages.click(page, R.id.fiscal_rtc_printinfo_enable);
        assertTrue(Pages.info(page), Pages.info(page).contains("setDeviceRTCTPrintInfo:0 Enable:true"));
    }

    @Test
    public void compareShowsTheTextOfEachResult() {
        ActivityRTC page = Pages.open(R.id.btn_rtc, ActivityRTC.class);
        field(page, R.id.fiscal_rtc_text_write).setText("10-05-2031 12:00:00");
        Pages.click(page, R.id.fiscal_rtc_write);
        // The clock was set to 12:00:00 on 10-05-2031 just before. Each case is traced through the
        // stub's compare: 12:00 matches and shows the date text; 12:10 is 600 s off on the same
        // day, within the hour; 18:00 is 21600 s off on the same day, past the hour; 01:00 the
        // next day is 13 h off on another date; the 20th is ten days off, over the 24 h limit.
        String[][] cases = {{"10-05-2031 12:00:00", "Sat May 10 12:00:00"}, {"10-05-2031 12:10:00", "just time error"},
                {"10-05-2031 18:00:00", "time error"}, {"11-05-2031 01:00:00", "date error"},
                {"20-05-2031 12:00:00", "the difference is too large."}};
        for (String[] c : cases) {
            field(page, R.id.fiscal_rtc_text_write).setText(c[0]);
            Pages.click(page, R.id.fiscal_rtc_compare);
            String shown = field(page, R.id.fiscal_rtc_text_read).getText().toString();
            assertTrue(c[0] + " -> " + shown, shown.startsWith(c[1]));
        }
    }

    @Test
    public void emptyFieldWritesNowAndSecondPointNeedsTheFirst() {
        ActivityRTC page = Pages.open(R.id.btn_rtc, ActivityRTC.class);
        // With the write field empty, the page writes the current time and puts it into the field.
        // Only the date part is compared, so the time of day can differ.
        Pages.click(page, R.id.fiscal_rtc_write);
        String now = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertTrue(field(page, R.id.fiscal_rtc_text_write).getText().toString().startsWith(now));
        // No first point was set in this test, so the second point is refused with -1 and the read
        // field stays empty.
        Pages.click(page, R.id.fiscal_rtc_write_second);
        assertTrue(Pages.info(page), Pages.info(page).contains("setRTCSecondTime:-1"));
        assertEquals("", field(page, R.id.fiscal_rtc_text_read).getText().toString());
    }
}
