/*
 * Opens the LCD page and checks that its open button fails, logging "Open LCD:-1".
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
public class ActivityLcdTest {
    @Test
    public void openFailsWithoutTheHiddenUsbService() {
        ActivityLcd page = Pages.open(R.id.btn_lcd, ActivityLcd.class);
        Pages.click(page, R.id.lcd_btn_open);
        assertTrue(Pages.info(page), Pages.info(page).contains("Open LCD:-1"));
        // A failed open must leave the text button disabled.
        assertFalse(page.findViewById(R.id.lcd_btn_text).isEnabled());
    }
}
