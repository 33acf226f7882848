/*
 * Test helper that reaches each page through the home screen, so the page receives the same intent
 * the app builds. It also idles the main looper after clicks, reads the shared info text and
 * unwraps exceptions thrown from XML click handlers.
 */
package pos.com.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens a page the way the app does: MainActivity built from the manifest, a click on its button. */
public final class Pages {
    private Pages() {
    }

    public static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static <T extends Activity> T open(int buttonId, Class<T> page) {
        return start(buttonId, page).get();
    }

    /** As open, with the controller that can destroy the page as the system does. */
    public static <T extends Activity> ActivityController<T> start(int buttonId, Class<T> page) {
        MainActivity main = home();
        main.findViewById(buttonId).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Intents without a component, such as the settings action the home page may start, are
        // skipped until the page's explicit intent appears.
        while (started != null && started.getComponent() == null) {
            started = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(page.getName(), started.getComponent().getClassName());
        // setup takes the page through create, start, resume and visible with the captured intent.
        return Robolectric.buildActivity(page, started).setup();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String info(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_info)).getText().toString();
    }

    /** What the SDK threw under an android:onClick handler. */
    public static Throwable thrownByClick(Activity page, int id) {
        try {
            page.findViewById(id).performClick();
        } catch (IllegalStateException e) {
            // An android:onClick handler's exception reaches performClick wrapped in
            // IllegalStateException, with the reflection exception in between, so the loop returns
            // the innermost cause. A click that throws nothing returns null.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            return cause;
        }
        return null;
    }

    public static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        idle();
    }
}
