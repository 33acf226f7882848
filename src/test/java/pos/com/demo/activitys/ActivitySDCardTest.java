/*
 * Walks the SD card lock page through setting, locking, unlocking and clearing the password, and
 * reads the status line after each step.
 */
package pos.com.demo.activitys;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pos.com.demo.Pages;
import pos.com.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ActivitySDCardTest {
    private static String status(ActivitySDCard page) {
        return ((TextView) page.findViewById(R.id.sdcard_textView_status)).getText().toString();
    }

    @Test
    public void setPasswordLockUnlockAndClear() {
        ActivitySDCard page = Pages.open(R.id.btn_sd, ActivitySDCard.class);
        assertEquals("SD card lock", page.getSupportActionBar().getTitle().toString());
        assertEquals("SD card status: unlocked", status(page));
        // The password button comes first because the lock refuses to act when no password is set.
        // The status line changes only after the lock button itself.
        Pages.click(page, R.id.sdcard_set_passwd_btn);
        Pages.click(page, R.id.lock_sdcard_btn);
        assertEquals("SD card status: locked", status(page));
        Pages.click(page, R.id.unlock_sdcard_btn);
        assertEquals("SD card status: unlocked", status(page));
        // The password is cleared while the card is unlocked, the only state in which the stub
        // accepts a clear.
        Pages.click(page, R.id.sdcard_clear_passwd_btn);
        // with no password left, lock has nothing to lock with
        Pages.click(page, R.id.lock_sdcard_btn);
        assertEquals("SD card status: unlocked", status(page));
    }
}
