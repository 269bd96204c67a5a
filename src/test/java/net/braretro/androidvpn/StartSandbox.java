/*
 * Runs inside Robolectric as the one test that Start invokes. It begins with the package's launch
 * intent, then keeps building and setting up whichever activity was started last, printing each
 * one's name. It stops once three seconds pass with no new activity started.
 */
package net.braretro.androidvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's host for Start: launches the manifest's launcher activity and follows the
 * activities it starts, printing each one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSandbox {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("App created: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long quietSince = System.currentTimeMillis();
        // quietSince is reset each time an activity is launched, so each screen in a chain gets
        // its own three-second window before the loop gives up.
        while (intent != null || System.currentTimeMillis() - quietSince < 3000) {
            if (intent != null) {
                Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                System.out.println("Reached " + activity.getSimpleName());
                Robolectric.buildActivity(activity, intent).setup();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
