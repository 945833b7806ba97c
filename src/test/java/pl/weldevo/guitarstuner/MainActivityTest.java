/*
 * Robolectric tests of the main screen: the splash timing, back during the splash, the metronome
 * and tuner buttons, the ad-preference reset and hiding ads once a no-ads purchase is stored.
 * JUnit makes a new instance per test, so each test gets a freshly set-up MainActivity, and @After
 * clears purchases through PaymentsTest so one test's purchase cannot hide ads in another.
 */
package pl.weldevo.guitarstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.weldevo.metronome_pitchfork.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import pl.weldevo.gms.payments.PaymentsTest;
import pl.weldevo.guitarstuner.metronome.MetronomeActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity through create, start, resume and visible before any test touches
     * it.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void unpaid() throws Exception {
        new PaymentsTest().empty();
    }

    @Test
    public void splashCoversThePickerThenLeavesAndAdsAreSetUp() {
        // The counter is static and outlives each test, so the test compares against the value
        // read here rather than against zero.
        int setUps = h.a.a.l.b.a.setUps;
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("splash").isVisible());
        // The picker's button is already laid out and visible under the splash.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.but_metro).getVisibility());
        // At 500 ms the count must still equal the snapshot; the further 2 seconds below, 2.5 s in
        // all, must remove the splash and add exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(setUps, h.a.a.l.b.a.setUps);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("splash"));
        assertEquals(setUps + 1, h.a.a.l.b.a.setUps);
    }

    @Test
    public void backWhileTheSplashShowsClosesTheApp() {
        // Back is pressed while the splash still shows, since the looper has not been advanced.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void metronomeButtonOpensTheMetronome() {
        activity.findViewById(R.id.but_metro).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetronomeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tunerButtonAsksForTheMicrophoneFirstAndOpensTheTunerOnceGranted() {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.but_tuner).performClick();
        // The first click has no microphone permission, so it must only request it, with request
        // code 421.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(421, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        // Robolectric records the permission request as a started activity, so after that one
        // intent nothing else, in particular the tuner, may have been started.
        assertNull(shadow.getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the same click skips the request and opens the tuner
        // directly.
        activity.findViewById(R.id.but_tuner).performClick();
        assertEquals(TunerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetButtonResetsTheAdPreferences() {
        // Read before the click so the check is a delta of one, independent of earlier tests.
        int resets = pl.weldevo.gms.ads.a.adPreferencesResets;
        activity.findViewById(R.id.reset_ad_preferences).performClick();
        assertEquals(resets + 1, pl.weldevo.gms.ads.a.adPreferencesResets);
    }

    @Test
    public void adsShowUntilANoAdsPurchaseIsKept() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adsLayout).getVisibility());
        // The purchase is registered before purchase() is called, with the SKU formed as the
        // package name plus ".noads".
        h.a.d.a.b.owned.add(PaymentsTest.purchaseOf(activity.getPackageName() + ".noads", "token"));
        activity.getCoreMainVM().purchase(activity, activity.getPackageName() + ".noads");
        // Sleeps and idles the main looper by turns, up to 200 times at 10 ms, about 2 seconds, so
        // work finishing off the main thread can post its result; it stops early once the ads
        // layout is no longer visible.
        for (int i = 0; i < 200 && activity.findViewById(R.id.adsLayout).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.reset_ad_preferences).getVisibility());
        // The purchase must also have been stored through the DAO, not only shown on screen.
        assertFalse(PaymentsTest.stored().isEmpty());
        assertTrue(activity.getCoreMainVM().getNoAdsActive().getValue());
    }
}
