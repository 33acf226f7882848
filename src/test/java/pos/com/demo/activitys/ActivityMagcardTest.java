/*
 * Opens the magnetic card page and checks that pressing open throws instead of logging a result.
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
public class ActivityMagcardTest {
    @Test
    public void openStopsAtTheHiddenSystemProperty() {
        ActivityMagcard page = Pages.open(R.id.btn_magcard, ActivityMagcard.class);
        // If nothing was thrown, thrown is null: String.valueOf then prints "null" in the failure
        // message, and the instanceof check fails.
        Throwable thrown = Pages.thrownByClick(page, R.id.mag_btn_open);
        assertTrue(String.valueOf(thrown), thrown instanceof IllegalArgumentException);
        // After the throw, the read button must still be disabled.
        assertFalse(page.findViewById(R.id.mag_btn_read).isEnabled());
    }
}
