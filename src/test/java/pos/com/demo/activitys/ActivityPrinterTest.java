/*
 * Checks that opening the printer fails on both of the page's paths, the built-in printer and the
 * one chosen with the USB check box. Each failure must log "Open printer:failed" and leave the
 * text button disabled.
 */
package pos.com.demo.activitys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pos.com.demo.Pages;
import pos.com.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityPrinterTest {
    @Test
    public void builtInPrinterOpenFailsAtAHiddenString() {
        ActivityPrinter page = Pages.open(R.id.btn_prn, ActivityPrinter.class);
        Pages.click(page, R.id.prn_btn_open);
        // The check uses contains rather than endsWith, so other lines logged around the result do
        // not matter.
        assertTrue(Pages.info(page), Pages.info(page).contains("Open printer:failed"));
        assertFalse(page.findViewById(R.id.prn_btn_text).isEnabled());
    }

    @Test
    public void usbPrinterOpenFails() {
        ActivityPrinter page = Pages.open(R.id.btn_prn, ActivityPrinter.class);
        ((CheckBox) page.findViewById(R.id.prn_cb_usb)).setChecked(true);
        Pages.click(page, R.id.prn_btn_open);
        assertTrue(Pages.info(page), Pages.info(page).contains("Open printer:failed"));
        assertFalse(page.findViewById(R.id.prn_btn_text).isEnabled());
    }
}
