/*
 * Counts granted runtime permissions and, when some are missing, asks the system for the whole set
 * at most once per activity instance. The answer arrives in that activity's
 * onRequestPermissionsResult with request code 2.
 */
package pos.com.demo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class UtilPermission {
    /** The activity launch that has asked already. */
    private static WeakReference<Activity> asked = new WeakReference<>(null);

    /**
     * @return how many of the permissions are granted; while some are not, asks once per launch of the activity
     * for all of them with request code 2
     */
    public static int getPermission(String[] permissions, Context context, Activity activity) {
        int granted = 0;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                granted++;
            }
        }
        // The comparison is by identity, so a new instance of the same activity asks again. With 4
        // permissions and 3 granted, the method returns 3 and requests all 4.
        if (granted < permissions.length && asked.get() != activity) {
            asked = new WeakReference<>(activity);
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }
        return granted;
    }
}
