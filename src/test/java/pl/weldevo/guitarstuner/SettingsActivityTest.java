/*
 * Checks the settings screen's concert-pitch and cents readouts as its arrow, reset and save
 * buttons are pressed. It also checks that settings saved there reach a tuner the user returns to,
 * and that the tuner then detects and plays notes against the new concert pitch. The second test
 * borrows the static audio and drawing helpers of TunerActivityTest. It follows the navigation
 * order: the tuner starts the settings screen and stops, the settings screen finishes and is
 * destroyed, and only then does the tuner restart and resume.
 */
package pl.weldevo.guitarstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import pl.weldevo.guitarstuner.serialized.TunerSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The screen under test; each test assigns it before calling click or assertReadouts, which
     * both read their views from it.
     */
    private SettingsActivity settings;

    @After
    public void tearDown() {
        // feedTone installs a recorder source for the whole process, so it is cleared here to keep
        // later tests from reading this test's tone.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Checks both readouts straight after the click without idling the looper, so each button must
     * update the texts during performClick itself.
     */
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
        // Plain arrows move 0.1 Hz and fast arrows 1 Hz, and cents follow 1200·log2(f/440): 440.1
        // gives 0.39, shown as 0.4, and 441.1 gives 4.32, shown as 4.3.
        click(R.id.concertPitchForwardArrowButton, "440.1", "0.4");
        click(R.id.concertPitchFastForwardArrowButton, "441.1", "4.3");
        // Each cents arrow moves one cent: 4.3 + 1 gives 5.3, and 441.1 × 2^(1/1200) ≈ 441.35
        // shows as 441.4; the left arrow then restores both readouts exactly.
        click(R.id.centsArrowRightButton, "441.4", "5.3");
        click(R.id.centsArrowLeftButton, "441.1", "4.3");
        click(R.id.concertPitchBackArrowButton, "441", "3.9");
        // Within 0.1 Hz of 440 the shift snaps to 0 cents.
        click(R.id.concertPitchFastBackArrowButton, "440", "0");
        // Below 440 the shift turns negative: 1200·log2(439/440) ≈ −3.94, shown as −3.9.
        click(R.id.concertPitchFastBackArrowButton, "439", "-3.9");
        click(R.id.resetSettingsButton, "440", "0");

        settings.findViewById(R.id.saveSettingButton).performClick();
        // Saving is confirmed by a toast, which Robolectric records for reading back.
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSavedThereReachTheTunerTheUserReturnsTo() throws Exception {
        // With the permission granted and silence fed in, the tuner starts listening without
        // detecting a note before the settings change.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TunerActivityTest.feedTone(0);
        ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class).setup();
        ByteArrayOutputStream tone = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = TunerActivityTest.recordInto(tone);
        try {
            TunerActivity activity = tuner.get();
            activity.findViewById(R.id.settings_button).performClick();
            // The intent the tuner's button started is replayed into buildActivity, and the tuner
            // is paused and stopped before the settings screen is set up, as on a device.
            Intent open = shadowOf(activity).getNextStartedActivity();
            tuner.pause().stop();

            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, open).setup();
            settings = controller.get();
            // Four fast-back clicks take 440 to 436 Hz, and 1200·log2(436/440) ≈ −15.81 cents,
            // shown as −15.8.
            for (int i = 0; i < 4; i++) {
                settings.findViewById(R.id.concertPitchFastBackArrowButton).performClick();
            }
            assertReadouts("436", "-15.8");
            ((Spinner) settings.findViewById(R.id.instrumentSpinner)).setSelection(2);
            // Idling lets the spinner's selection callback run. Position 2 is the banjo in open G,
            // which the tuner later shows, with G4 as its first string.
            ShadowLooper.idleMainLooper();
            // Back saves as Save does.
            settings.onBackPressed();
            // The settings screen is torn down fully before the tuner comes back, so the tuner can
            // only see what the back press persisted.
            controller.pause().stop().destroy();

            // The stopped tuner is restarted and resumed, which is where it must pick up the saved
            // instrument and concert pitch.
            tuner.restart().resume();
            ShadowLooper.idleMainLooper();
            assertEquals("Banjo, Open G", ((Spinner) activity.findViewById(R.id.instrumentSpinner)).getSelectedItem().toString());
            assertEquals("G4", ((TextView) activity.findViewById(R.id.guitarSound1TextView)).getText().toString());
            TunerActivityTest.feedTone(436);
            // With concert pitch 436, a 436 Hz tone reads as A4 with a target of 436.00 Hz. The
            // fourth text the graph draws holds the measured frequency, parsed after stripping its
            // " Hz" suffix.
            TunerActivityTest.waitUntil(() -> TunerActivityTest.graphShows(activity, "A4"));
            assertTrue(TunerActivityTest.graphShows(activity, "436.00 Hz"));
            String measured = TunerActivityTest.drawnTexts(activity.findViewById(R.id.graph_view)).get(3);
            assertEquals(436, Double.parseDouble(measured.replace(" Hz", "")), 0.5);

            // In PLAY a tap on the strip's right end, B4, plays the tuned B4 that it then shows.
            activity.findViewById(R.id.playImageView).performClick();
            View strip = activity.findViewById(R.id.soundsListView);
            assertTrue(TunerActivityTest.drawnTexts(strip).contains("B4"));
            long now = SystemClock.uptimeMillis();
            strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 390, 150, 0));
            ShadowLooper.idleMainLooper();
            // B4 lies two semitones above A4, so at this concert pitch it is 436 × 2^(2/12) ≈
            // 489.39 Hz, the target the graph must show.
            assertTrue(TunerActivityTest.graphShows(activity, "489.39 Hz"));
            // The pause gives the player time to write. Measuring from the current size, rounded
            // down to an even byte, keeps to whole 16-bit samples written from here on.
            Thread.sleep(200);
            assertEquals(489.4, TunerActivityTest.toneHz(tone, tone.size() & ~1), 1.5);

            ((Spinner) activity.findViewById(R.id.instrumentSpinner)).setSelection(0);
            ShadowLooper.idleMainLooper();
            // Changing the instrument on the tuner writes the settings, and the stored concert
            // pitch must still be the 436 Hz chosen on the settings screen.
            TunerSettings saved = TunerSettings.loadSettings(activity);
            assertEquals("Guitar, Standard", saved.getInstrument().toString());
            assertEquals(436, saved.getConcertPitch().getFrequency(), 0.01);
        } finally {
            // The listener and the tuner are torn down even when an assertion fails, so neither
            // leaks into later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
            tuner.pause().stop().destroy();
        }
    }
}
