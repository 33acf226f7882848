/*
 * Checks the cap-detect page's open button against the stubbed SDK. The typed path must be saved,
 * the SDK's exception must surface, and the read button must stay disabled.
 */
package pos.com.demo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pos.com.demo.Pages;
import pos.com.demo.R;
import pos.com.demo.utils.SharePrefenceUtil;

@RunWith(RobolectricTestRunner.class)
public class ActivityCapDetectTest {
    /** The open splits its port string on a hidden (empty) separator, and the SDK throws there. */
    @Test
    public void openSavesTheTypedPathThenStopsAtTheHiddenSeparator() {
        ActivityCapDetect page = Pages.open(R.id.btn_capdetect, ActivityCapDetect.class);
        assertFalse(page.findViewById(R.id.cap_btn_read).isEnabled());
        ((EditText) page.findViewById(R.id.cap_et_path)).setText("/dev/ttyS3");
        assertTrue(Pages.thrownByClick(page, R.id.cap_btn_open) instanceof NumberFormatException);
        // The path is saved before the open call, so it survives the failure.
        assertEquals("/dev/ttyS3", SharePrefenceUtil.getCapDetectPath());
        // The exception leaves the page in its closed state.
        assertFalse(page.findViewById(R.id.cap_btn_read).isEnabled());
    }
}
