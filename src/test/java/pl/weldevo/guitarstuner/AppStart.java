/*
 * Prints the launcher activity's visible screen text twice, before and after the main looper runs
 * on, by walking the view tree depth first.
 */
package pl.weldevo.guitarstuner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: `mvn -B test -Dtest=AppStart` starts the launcher
 * activity that the manifest declares and prints what its screen shows, then again once the
 * splash has left.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Goes through the package manager rather than naming a class, so the test follows
        // whatever activity the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the declared launcher is not an Activity, failing the run before
        // any screen is built.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Runs the lifecycle through visible() so the views are attached to a window and can be
        // walked.
        Activity activity = Robolectric.buildActivity(launcher, launch).create().start().resume().visible().get();
        System.out.println("Started " + launcher.getName() + ":");
        print(activity.getWindow().getDecorView());
        // Advances the paused main looper by 3 seconds, running every message posted for that
        // span, so timed screen changes such as the splash leaving take effect before the second
        // print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("After the splash:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returns before recursing, so an invisible group hides its whole subtree, not just
        // itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is tested first because it is also a TextView and would otherwise print without
        // its tag.
        if (view instanceof Button) {
            System.out.println("  [button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            // Clickable images are tagged as buttons, since an image can act as one.
            System.out.println("  [" + (view.isClickable() ? "button" : "image") + "] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
