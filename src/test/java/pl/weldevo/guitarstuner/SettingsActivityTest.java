package pl.weldevo.guitarstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.weldevo.metronome_pitchfork.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity settings;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private void click(int viewId, String concertPitch, String cents) {
        settings.findViewById(viewId).performClick();
        assertReadouts(concertPitch, cents);
    }

    private void assertReadouts(String concertPitch, String cents) {
        assertEquals(concertPitch, ((TextView) settings.findViewById(R.id.concertPitchValueTextView)).getText().toString());
        assertEquals(cents, ((TextView) settings.findViewById(R.id.centsValueTextView)).getText().toString());
    }

    @Test
    public void arrowsChangeConcertPitchAndResetRestoresIt() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertReadouts("440", "0");
        click(R.id.concertPitchForwardArrowButton, "440.1", "0.4");
        click(R.id.concertPitchFastForwardArrowButton, "441.1", "4.3");
        click(R.id.centsArrowRightButton, "441.4", "5.3");
        click(R.id.centsArrowLeftButton, "441.1", "4.3");
        click(R.id.concertPitchBackArrowButton, "441", "3.9");
        // Within 0.1 Hz of 440 the shift snaps to 0 cents.
        click(R.id.concertPitchFastBackArrowButton, "440", "0");
        click(R.id.concertPitchFastBackArrowButton, "439", "-3.9");
        click(R.id.resetSettingsButton, "440", "0");

        settings.findViewById(R.id.saveSettingButton).performClick();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backSavesAndTheTunerThenUsesTheConcertPitch() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        click(R.id.concertPitchFastForwardArrowButton, "441", "3.9");
        click(R.id.concertPitchFastForwardArrowButton, "442", "7.8");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TunerActivityTest.feedTone(0);
        ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class).setup();
        try {
            ShadowLooper.idleMainLooper();
            TunerActivityTest.feedTone(440);
            TunerActivityTest.waitUntil(() -> TunerActivityTest.graphShows(tuner.get(), "A4"));
            assertTrue(TunerActivityTest.graphShows(tuner.get(), "442.00 Hz"));
        } finally {
            tuner.pause().stop().destroy();
        }
    }
}
