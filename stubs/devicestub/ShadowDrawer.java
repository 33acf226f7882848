/*
 * Device stand-in for the cash drawer (norlavio.Drawer natives). It opens on a USB device the
 * board reports; a kick opens the drawer, and the sensor reads it open until someone shuts it
 * (the setting drawerOpen).
 */
package devicestub;

import GalroTec.AbstractGalroTec;
import GalroTec.USBPort;
import norlavio.Drawer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Drawer.class, isInAndroidSdk = false)
public class ShadowDrawer {
    /** What the drawer's sensor sees. */
    public static boolean drawerOpen = false;
    private static boolean portOpen = false;

    @Resetter
    public static void reset() {
        drawerOpen = false;
        portOpen = false;
    }

    @Implementation
    protected int openWithDevice(AbstractGalroTec device) {
        portOpen = device instanceof USBPort && !((USBPort) device).serial.isEmpty();
        return portOpen ? 0 : -1;
    }

    @Implementation
    protected void close() {
        portOpen = false;
    }

    @Implementation
    protected int open() {
        if (!portOpen) {
            return -1;
        }
        drawerOpen = true;
        return 0;
    }

    @Implementation
    protected int openDrawer(int type) {
        return open();
    }

    @Implementation
    protected int getStatus() {
        if (!portOpen) {
            return -1;
        }
        return drawerOpen ? 1 : 0;
    }
}
