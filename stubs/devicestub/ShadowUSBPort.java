/*
 * Device stand-in for the board's USB device list (GalroTec.USBPort natives). The devices the
 * board reports are a setting: devices, with a default of one cash drawer.
 */
package devicestub;

import GalroTec.USBPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(value = USBPort.class, isInAndroidSdk = false)
public class ShadowUSBPort {
    public static final ArrayList<String> DEFAULT_DEVICES = new ArrayList<>(Arrays.asList("USB Cash Drawer 0001"));
    /** The USB devices the board reports. */
    public static ArrayList<String> devices = new ArrayList<>(DEFAULT_DEVICES);

    @Resetter
    public static void reset() {
        devices = new ArrayList<>(DEFAULT_DEVICES);
    }

    @Implementation
    protected static ArrayList<String> getSerialNumListNative() {
        return new ArrayList<>(devices);
    }
}
