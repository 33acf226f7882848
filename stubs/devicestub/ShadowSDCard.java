/*
 * Device stand-in for the SD card lock (norlavio.SDCard natives): one card that keeps its
 * password and lock state. A password given with flag 1 is set; with flag 0 it is presented for
 * the lock, unlock or clear that follows, which act only when it matches.
 */
package devicestub;

import norlavio.SDCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

@Implements(value = SDCard.class, isInAndroidSdk = false)
public class ShadowSDCard {
    private static byte[] password = null;
    private static byte[] presented = null;
    private static boolean locked = false;

    @Resetter
    public static void reset() {
        password = null;
        presented = null;
        locked = false;
    }

    private static boolean presentedMatches() {
        return password != null && Arrays.equals(password, presented);
    }

    @Implementation
    protected int SdcardSetPasswd(byte[] passwd, int len) {
        if (passwd == null) {
            return -1;
        }
        if (len == 1) {
            password = passwd.clone();
        } else {
            presented = passwd.clone();
        }
        return 0;
    }

    @Implementation
    protected int SdcardLock() {
        if (!presentedMatches()) {
            return -1;
        }
        locked = true;
        return 0;
    }

    @Implementation
    protected int SdcardUnLock() {
        if (!presentedMatches()) {
            return -1;
        }
        locked = false;
        return 0;
    }

    @Implementation
    protected int SdcardClearPasswd() {
        if (locked || !presentedMatches()) {
            return -1;
        }
        password = null;
        return 0;
    }

    @Implementation
    protected int CheckCardStatus() {
        return locked ? 1 : 0;
    }
}
