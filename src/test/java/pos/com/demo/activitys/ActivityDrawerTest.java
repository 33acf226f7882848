/*
 * Exercises the cash drawer page end to end with the stubbed device, and the Drawer class opened
 * directly by a device name.
 */
package pos.com.demo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import norlavio.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pos.com.demo.Pages;
import pos.com.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityDrawerTest {
    /**
     * The open result arrives asynchronously, so the helper polls up to 400 times at 10 ms, about
     * 4 s, idling the looper each round until Drawer open: appears.
     */
    private static void openPort(ActivityDrawer page) throws InterruptedException {
        Pages.click(page, R.id.drawer_btn_open);
        for (int i = 0; i < 400 && !Pages.info(page).contains("Drawer open:"); i++) {
            Thread.sleep(10);
            Pages.idle();
        }
    }

    @Test
    public void openKickReadOpenAndClose() throws Exception {
        ActivityDrawer page = Pages.open(R.id.btn_drawer, ActivityDrawer.class);
        openPort(page);
        assertTrue(Pages.info(page), Pages.info(page).contains("Drawer open:0"));
        Pages.click(page, R.id.drawer_btn_status);
        Pages.click(page, R.id.drawer_btn_kick);
        Pages.click(page, R.id.drawer_btn_status);
        Pages.click(page, R.id.drawer_btn_close);
        // Status reads closed before the kick and open after it, the kick itself returns 0, and
        // after close the kick button is disabled again.
        assertTrue(Pages.info(page), Pages.info(page).endsWith(
                "Drawer status:closed\nOpen drawer:0\nDrawer status:open\nDrawer closed\n"));
        assertTrue(!page.findViewById(R.id.drawer_btn_kick).isEnabled());
    }

    @Test
    public void openByNameUsesTheNamedDevice() {
        Drawer drawer = new Drawer();
        assertEquals(0, drawer.TelrinixOpen("USBCashDrawer0001"));
        drawer.TelrinixClose();
    }
}
