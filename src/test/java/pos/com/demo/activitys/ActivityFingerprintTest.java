/*
 * Walks the fingerprint page through the stubbed reader: open, enroll, count, list, check,
 * identify, delete and close. It also checks the error lines for empty ids, a destroyed page and a
 * reader never opened. Enroll and identify finish after the click returns, so their results are
 * awaited by polling the info text. The other buttons are checked right after one click and a
 * looper idle.
 */
package pos.com.demo.activitys;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import devicestub.ShadowTelrinixFingerPrint;
import pos.com.demo.Pages;
import pos.com.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityFingerprintTest {
    /**
     * Polls up to 300 times at 10 ms, about 3 s, then asserts with the whole info text as the
     * message, so a failure shows what did arrive.
     */
    private static void waitFor(ActivityFingerprint page, String text) throws InterruptedException {
        for (int i = 0; i < 300 && !Pages.info(page).contains(text); i++) {
            Thread.sleep(10);
            Pages.idle();
        }
        assertTrue(Pages.info(page), Pages.info(page).contains(text));
    }

    private static void enroll(ActivityFingerprint page, String id) throws InterruptedException {
        ((EditText) page.findViewById(R.id.finger_et_id)).setText(id);
        Pages.click(page, R.id.finger_btn_enroll);
        waitFor(page, "Enroll Finger:Success id:" + id);
    }

    @Test
    public void enrollCountListCheckIdentifyDeleteAndClose() throws Exception {
        ActivityFingerprint page = Pages.open(R.id.btn_fingerprint, ActivityFingerprint.class);
        Pages.click(page, R.id.finger_btn_open);
        assertTrue(Pages.info(page), Pages.info(page).contains("OpenFinger:0"));
        ((EditText) page.findViewById(R.id.finger_et_cnt)).setText("3");
        enroll(page, "7");
        assertTrue(Pages.info(page), Pages.info(page).contains("CallBack:3 :press 3/3"));
        enroll(page, "12");
        Pages.click(page, R.id.finger_btn_readnum);
        Pages.click(page, R.id.finger_btn_readids);
        assertTrue(Pages.info(page), Pages.info(page).contains("ReadNum Finger:Success Total:2"));
        // Ids are listed as ID plus two digits, so 7 shows as ID07.
        assertTrue(Pages.info(page), Pages.info(page).contains("Read ids cnt:2\r\n ID07, ID12,"));

        ((EditText) page.findViewById(R.id.finger_et_id2)).setText("7");
        Pages.click(page, R.id.finger_btn_isvalid);
        assertTrue(Pages.info(page), Pages.info(page).contains("Finger idvalid id 7 :true"));
        // The stub reports finger 7 on the reader for the next identify.
        ShadowTelrinixFingerPrint.fingerOnReader = 7;
        Pages.click(page, R.id.finger_btn_identify);
        waitFor(page, "Identify Finger:Success id:7");

        ((Spinner) page.findViewById(R.id.finger_sp_delall)).setSelection(0);
        // With selection 0 the delete leaves id 7 invalid and the same finger no longer found.
        // With selection 1 the later count is 0.
        Pages.click(page, R.id.finger_btn_delchar);
        Pages.click(page, R.id.finger_btn_isvalid);
        assertTrue(Pages.info(page), Pages.info(page).contains("Finger idvalid id 7 :false"));
        Pages.click(page, R.id.finger_btn_identify);
        waitFor(page, "Identify Finger:Fingerprint not found");
        ((Spinner) page.findViewById(R.id.finger_sp_delall)).setSelection(1);
        Pages.click(page, R.id.finger_btn_delchar);
        Pages.click(page, R.id.finger_btn_readnum);
        assertTrue(Pages.info(page), Pages.info(page).contains("ReadNum Finger:Success Total:0"));
        Pages.click(page, R.id.finger_btn_close);
        assertTrue(page.findViewById(R.id.finger_btn_open).isEnabled());
    }

    @Test
    public void emptyIdShowsTheErrorAndLeavingThePageClosesTheReader() throws Exception {
        ActivityController<ActivityFingerprint> controller = Pages.start(R.id.btn_fingerprint, ActivityFingerprint.class);
        ActivityFingerprint page = controller.get();
        Pages.click(page, R.id.finger_btn_open);
        ((EditText) page.findViewById(R.id.finger_et_id)).setText("");
        ((EditText) page.findViewById(R.id.finger_et_id2)).setText("");
        Pages.click(page, R.id.finger_btn_enroll);
        Pages.click(page, R.id.finger_btn_isvalid);
        Pages.click(page, R.id.finger_btn_delchar);
        // Each of the three clicks fails on parsing the empty id and appends this same line, right
        // after its click.
        String error = "Error:java.lang.NumberFormatException: For input string: \"\"\n";
        assertTrue(Pages.info(page), Pages.info(page).endsWith("OpenFinger:0\n" + error + error + error));

        // left by the system back key: the page is destroyed without its back button
        controller.pause().stop().destroy();
        // The destroyed page's views still exist; the cancel button is re-enabled by hand so the
        // click reaches its handler. Device not open then shows that the reader was closed on
        // destroy.
        page.findViewById(R.id.finger_btn_cancel).setEnabled(true);
        Pages.click(page, R.id.finger_btn_cancel);
        assertTrue(Pages.info(page), Pages.info(page).endsWith("Cancel Finger:Device not open\n"));
    }

    @Test
    public void enrollOrIdentifyWithTheReaderClosedShowsTheError() throws Exception {
        ActivityFingerprint page = Pages.open(R.id.btn_fingerprint, ActivityFingerprint.class);
        // the buttons are disabled while closed; the calls themselves still answer
        page.findViewById(R.id.finger_btn_enroll).setEnabled(true);
        // With the reader never opened, both calls still answer, each with id 0.
        page.findViewById(R.id.finger_btn_identify).setEnabled(true);
        Pages.click(page, R.id.finger_btn_enroll);
        waitFor(page, "Enroll Finger:Device not open id:0");
        Pages.click(page, R.id.finger_btn_identify);
        waitFor(page, "Identify Finger:Device not open id:0");
    }
}
