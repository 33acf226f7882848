/*
 * Drives MainActivity under Robolectric with the device stubs. Each home button must start its own
 * page, and a tap on the title must show the board voltage from the stubbed base function. The
 * permission flow must show a location fix, send the user to the all-files access setting, and
 * stop location updates when the activity is destroyed.
 */
package pos.com.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import devicestub.ShadowTelrinixBaseFunction;
import pos.com.demo.activitys.ActivityCapDetect;
import pos.com.demo.activitys.ActivityDrawer;
import pos.com.demo.activitys.ActivityFingerprint;
import pos.com.demo.activitys.ActivityFiscalMemory;
import pos.com.demo.activitys.ActivityLcd;
import pos.com.demo.activitys.ActivityMagcard;
import pos.com.demo.activitys.ActivityPrinter;
import pos.com.demo.activitys.ActivityRTC;
import pos.com.demo.activitys.ActivitySDCard;
import pos.com.demo.activitys.ActivitySerialPort;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The four permissions the home page requests; the test compares only their count and grants
     * exactly these.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void homeShowsTitleGpsAndButtonsThatOpenEachPage() {
        MainActivity main = Pages.home();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_gps).getVisibility());
        // buttons and pages are parallel arrays: entry i of one must start entry i of the other,
        // so keep both in the same order when adding a page.
        int[] buttons = {R.id.btn_prn, R.id.btn_magcard, R.id.btn_sd, R.id.btn_fm, R.id.btn_drawer, R.id.btn_rtc,
                R.id.btn_capdetect, R.id.btn_fingerprint, R.id.btn_uart, R.id.btn_lcd};
        Class<?>[] pages = {ActivityPrinter.class, ActivityMagcard.class, ActivitySDCard.class,
                ActivityFiscalMemory.class, ActivityDrawer.class, ActivityRTC.class, ActivityCapDetect.class,
                ActivityFingerprint.class, ActivitySerialPort.class, ActivityLcd.class};
        ShadowActivity shadow = shadowOf(main);
        // Cleared first, so an activity started during setup is not mistaken for the first
        // button's page.
        shadow.clearNextStartedActivities();
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(pages[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void titleTapShowsTheBoardVoltage() {
        // Set on the stub before the page exists, so the value is in place whenever the page asks
        // for it.
        ShadowTelrinixBaseFunction.powerVoltage = 1187;
        MainActivity main = Pages.home();
        main.findViewById(R.id.tv_title).performClick();
        assertEquals("Power:1187", ((TextView) main.findViewById(R.id.tv_gps)).getText().toString());
    }

    @Test
    public void grantListsLocationProvidersShowsAFixOpensAllFilesAccessAndLeavingStopsGps() {
        // Registers an external storage directory in the shadow environment before the activity is
        // built.
        ShadowEnvironment.addExternalDir("emulated");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 2 is the one UtilPermission uses.
        assertEquals(2, request.requestCode);
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(113.9);
        // all-files access not yet given to the app
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        // With the app op ignored, the grant should make the page start the all-files settings
        // screen; clearing here makes that the next started activity.
        shadowOf(main).clearNextStartedActivities();
        int[] granted = new int[PERMISSIONS.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The grant result is fed in by hand, as the system dialog would return it. The shadow
        // already grants the permissions, so checks made inside the handler pass.
        main.onRequestPermissionsResult(2, PERMISSIONS, granted);
        Pages.idle();
        // The looper is idled first, so work posted by the grant handler has run before the fix
        // arrives.
        shadowOf(locationManager).simulateLocation(fix);
        Pages.idle();

        String gps = ((TextView) main.findViewById(R.id.tv_gps)).getText().toString();
        assertTrue(gps, gps.contains("Longitude:113.9") && gps.contains("Latitude:22.5"));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings intent names this package through a package: data URI.
        assertEquals("package:pos.com.demo", settings.getDataString());

        // A second identical grant must not add a second location listener.
        main.onRequestPermissionsResult(2, PERMISSIONS, granted);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        controller.pause().stop().destroy();
        // Destroying the activity must remove its location listener.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }
}
