/*
 * Drives the tuner screen under Robolectric, feeding synthetic microphone sines through
 * ShadowAudioRecord. It reads results from the texts the views draw and from the PCM the audio
 * tracks write. The static helpers here (feedTone, drawnTexts, waitUntil, recordInto, toneHz,
 * graphShows) are also used by SettingsActivityTest. Each test calls start first, which keeps the
 * controller so that tearDown can destroy the activity and then clear the recorder source.
 * Readings and tones arrive asynchronously, so assertions on them poll through waitUntil, which
 * idles the main looper between short sleeps.
 */
package pl.weldevo.guitarstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {
    /**
     * Set only by start; tearDown checks it for null, so a test that never started the activity is
     * skipped there.
     */
    private ActivityController<TunerActivity> controller;
    private TunerActivity activity;

    /** Keeps the last sound pool that the app makes, so a test can report its samples loaded. */
    @Implements(SoundPool.class)
    public static class ShadowKeptSoundPool extends ShadowSoundPool {
        /**
         * Static because Robolectric, not the test, makes shadow instances. It is overwritten each
         * time a pool sets its load listener, so it points at the most recent such pool.
         */
        static SoundPool last;
        @RealObject
        private SoundPool pool;

        @Override
        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            // The superclass keeps the listener so that notifyResourceLoaded can call it later;
            // the real pool is recorded only once that is in place.
            super.setOnLoadCompleteListener(listener);
            last = pool;
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity runs the rest of its lifecycle so that its audio work ends before the
            // next test.
            controller.pause().stop().destroy();
        }
        // The recorder source is process-wide, so it must not carry over into the next test.
        ShadowAudioRecord.clearSource();
    }

    /** Feeds every recorder a sine of the given frequency at 44100 Hz (0 gives silence). */
    static void feedTone(double hz) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter carries over between reads, so buffers join without a phase jump.
            // Each feedTone call makes a new source whose counter starts again at 0.
            private long t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // An amplitude of 12000 stays well inside the 16-bit range. At 440 Hz, one
                    // period spans 44100 / 440 ≈ 100.2 samples.
                    data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * hz * t++ / 44100));
                }
                // The whole request is always filled and reported as read, whether or not the
                // caller asked to block.
                return size;
            }
        });
    }

    /** The texts that the view draws on a 400 x 300 canvas. */
    static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Only this drawText overload is captured, and texts come back in draw order. Callers
        // index into that order, for example item 3 of the graph holds the measured frequency.
        view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 s in all, and idles the main looper each
     * time so posted UI updates land. The final assert fails if the condition never held.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Collects the PCM bytes that every audio track writes into tone; the listener is returned for removal. */
    static ShadowAudioTrack.OnAudioDataWrittenListener recordInto(ByteArrayOutputStream tone) {
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            // The listener runs on the audio thread while toneHz copies on the test thread; both
            // lock on tone so that a copy never sees a half-finished write.
            synchronized (tone) {
                tone.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        return listener;
    }

    /** The frequency of the second of 16-bit tone that follows the given byte offset, by its zero crossings. */
    static double toneHz(ByteArrayOutputStream tone, int from) throws InterruptedException {
        // Waits until more than one second of 16-bit mono samples at 44100 Hz, 88200 bytes, lies
        // past from; the scan then covers exactly that second.
        waitUntil(() -> tone.size() > from + 2 * 44100);
        byte[] pcm;
        synchronized (tone) {
            pcm = tone.toByteArray();
        }
        int crossings = 0;
        // Steps one sample at a time. pcm[i + 1] is the high byte of the sample at i and pcm[i −
        // 1] that of the sample before it, so a change of sign between them marks a zero crossing
        // in little-endian PCM.
        for (int i = from + 2; i < from + 2 * 44100; i += 2) {
            if ((pcm[i + 1] < 0) != (pcm[i - 1] < 0)) {
                crossings++;
            }
        }
        // Each cycle crosses zero twice within the one-second window, so crossings / 2 is the
        // frequency in Hz. For example, 175 crossings give 87.5 Hz, within 1.5 Hz of F2's 87.3.
        return crossings / 2.0;
    }

    static boolean graphShows(TunerActivity activity, String text) {
        return drawnTexts(activity.findViewById(R.id.graph_view)).contains(text);
    }

    private boolean shows(int viewId, int drawableId) {
        ImageView view = activity.findViewById(viewId);
        // Drawables inflated from the same resource share one ConstantState, so an identity check
        // tells which resource the ImageView currently shows.
        return view.getDrawable().getConstantState() == activity.getDrawable(drawableId).getConstantState();
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        // Idling runs whatever the click posted, so callers can assert on its effect straight
        // away.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Granting is optional so that the permission test can start without the grant.
     */
    private TunerActivity start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // Silence until the first layout has passed, as a microphone takes time to fill a frame.
        feedTone(0);
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        // An extra idle after setup runs work posted during start-up before the test inspects the
        // screen.
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        return activity;
    }

    @Test
    public void autoModeShowsTheNoteOfTheMicrophoneTone() throws Exception {
        start(true);
        // With the permission granted, the tuner starts in auto mode.
        assertTrue(shows(R.id.autoStartImageView, R.drawable.mode_auto_on));
        // After the silent start the source switches to 440 Hz. The wait below passes only once
        // the graph names A4 and its fourth text, the measured frequency, lies within 0.5 Hz of
        // 440.
        feedTone(440);
        // The reading settles once the frames hold the tone alone.
        waitUntil(() -> graphShows(activity, "A4") && Math.abs(440 - Double.parseDouble(
                drawnTexts(activity.findViewById(R.id.graph_view)).get(3).replace(" Hz", ""))) <= 0.5);

        TextView firstString = activity.findViewById(R.id.guitarSound1TextView);
        // Before any string's note is found, the first string's label keeps the default color.
        assertEquals(activity.getColor(R.color.default_string_text_color), firstString.getCurrentTextColor());
        // 82.4 Hz is E2, the standard guitar's first string, so its label must turn to the
        // found-note color.
        feedTone(82.4);
        waitUntil(() -> graphShows(activity, "E2"));
        waitUntil(() -> firstString.getCurrentTextColor() == activity.getColor(R.color.found_note_string_text_color));
    }

    @Test
    public void withoutThePermissionItAsksAndListensOnceGranted() throws Exception {
        start(false);
        // Without the grant, auto mode is off and RECORD_AUDIO is the first permission the
        // activity requested.
        assertTrue(shows(R.id.autoStartImageView, R.drawable.mode_auto_off));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        feedTone(196);
        // A G3 tone fed for 300 ms must not reach the graph while the tuner is not listening.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(graphShows(activity, "G3"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is made in the shadow application first, and then the result callback is
        // delivered by hand; auto mode must switch on and the G3 tone must be picked up.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shows(R.id.autoStartImageView, R.drawable.mode_auto_on));
        waitUntil(() -> graphShows(activity, "G3"));
    }

    @Test
    public void manualModeStepsAndPicksTheTargetNote() throws Exception {
        start(true);
        // In auto mode the note-stepping arrows are hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.soundChangeRightArrowImageView).getVisibility());
        click(R.id.manualImageView);
        assertTrue(shows(R.id.manualImageView, R.drawable.mode_manual_on));
        assertTrue(shows(R.id.autoStartImageView, R.drawable.mode_auto_off));
        // Manual mode starts on E2.
        assertTrue(graphShows(activity, "E2"));
        // E2 to G#7 is 64 semitones. One more step wraps to A0 and a step left from A0 wraps back,
        // so the notes from A0 to G#7 form a closed ring.
        for (int i = 0; i < 64; i++) {
            click(R.id.soundChangeRightArrowImageView);
        }
        assertTrue(graphShows(activity, "G#7"));
        click(R.id.soundChangeRightArrowImageView);
        assertTrue(graphShows(activity, "A0"));
        click(R.id.soundChangeLeftArrowImageView);
        assertTrue(graphShows(activity, "G#7"));

        // Tapping the third string of the standard guitar makes D3 the target.
        click(R.id.guitarSound3Layout);
        assertTrue(graphShows(activity, "D3"));
        // The strip shows five notes around D3; its right end is E3.
        View strip = activity.findViewById(R.id.soundsListView);
        assertTrue(drawnTexts(strip).contains("E3"));
        long now = SystemClock.uptimeMillis();
        // The touch at x 390 picks the strip's right-hand note and the later one at x 10 its
        // left-hand one; y 150 is the same for both.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 390, 150, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(graphShows(activity, "E3"));
        // A cancelled touch leaves the strip ready for the next one.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 390, 150, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 150, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(graphShows(activity, "D3"));
    }

    @Test
    @Config(shadows = ShadowKeptSoundPool.class)
    public void playModePlaysTheTargetAndReturnsToTheModeBefore() throws Exception {
        // The pool is told that all six guitar samples have loaded, so PLAY can use a sample for
        // E2 rather than the synthesized tone.
        start(true);
        for (int sample : new int[]{R.raw.tone_e2, R.raw.tone_a2, R.raw.tone_d3, R.raw.tone_g3, R.raw.tone_b3, R.raw.tone_e4}) {
            shadowOf(ShadowKeptSoundPool.last).notifyResourceLoaded(sample, true);
        }
        ByteArrayOutputStream tone = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = recordInto(tone);
        try {
            click(R.id.playImageView);
            // E2 plays from the sound pool, so nothing has reached the audio tracks yet.
            assertTrue(shows(R.id.playImageView, R.drawable.stop_play_mode));
            assertTrue(shadowOf(ShadowKeptSoundPool.last).wasResourcePlayed(R.raw.tone_e2));
            assertEquals(0, tone.size());

            // F2 is no string of the guitar: the engine plays it.
            click(R.id.soundChangeRightArrowImageView);
            // The tracks were silent until F2, so the measurement can start at byte 0.
            assertEquals(87.3, toneHz(tone, 0), 1.5);

            // Left and returned to, the tuner stays in PLAY on the guitar's E2, which the engine
            // plays until the reloaded samples report in.
            controller.pause().stop();
            // The 50 ms pause lets writes from before the stop land first, so the measurement
            // starts with bytes written after resuming.
            Thread.sleep(50);
            int from = tone.size();
            controller.start().resume();
            assertEquals(82.4, toneHz(tone, from), 1.5);

            // Leaving PLAY restores auto mode. After 100 ms to settle, the byte count must not
            // grow over the next 100 ms, showing that playback has stopped.
            click(R.id.playImageView);
            assertTrue(shows(R.id.playImageView, R.drawable.start_play_mode));
            assertTrue(shows(R.id.autoStartImageView, R.drawable.mode_auto_on));
            Thread.sleep(100);
            int size = tone.size();
            Thread.sleep(100);
            assertEquals(size, tone.size());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void instrumentSpinnerChangesPictureAndStrings() {
        start(true);
        // The default instrument is the standard guitar, whose sixth string is E4.
        assertTrue(shows(R.id.instrumentIconImageView, R.drawable.gitara));
        assertEquals("E4", ((TextView) activity.findViewById(R.id.guitarSound6TextView)).getText().toString());
        ((Spinner) activity.findViewById(R.id.instrumentSpinner)).setSelection(1);
        // Position 1 is the bass guitar: E1 is its first string, the fourth string layout stays
        // visible and the fifth is gone.
        ShadowLooper.idleMainLooper();
        assertTrue(shows(R.id.instrumentIconImageView, R.drawable.gitara_basowa));
        assertEquals("E1", ((TextView) activity.findViewById(R.id.guitarSound1TextView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guitarSound4Layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.guitarSound5Layout).getVisibility());
    }

    @Test
    public void settingsAndAdButtonsOpenTheirTargets() {
        start(true);
        click(R.id.settings_button);
        assertEquals(new ComponentName(activity, SettingsActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // The electric-guitar ad opens a VIEW intent whose data ends in "?id=" followed by that
        // app's package name.
        click(R.id.electricGuitarAdImageView);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=" + activity.getString(R.string.electric_guitar_package)));

        // Registering a launcher activity for the drums package makes the package resolvable, so
        // the drums ad must launch that component directly.
        ComponentName drums = new ComponentName(activity.getString(R.string.drums_package), "DrumsActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(drums);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(drums, launcher);
        click(R.id.drumsAdImageView);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(drums, launch.getComponent());
        // Exactly one activity was started, with no store page opened as well.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
