/*
 * Drives the metronome screen and its Metronome singleton under Robolectric. It checks the PCM the
 * click thread writes, the counters and controls on screen, and what happens when the screen is
 * left, a call comes in or a purchase completes. setUp registers an audio listener that records
 * every write and parks the writing thread in each all-zero buffer until a permit arrives, so
 * awaitBeat and beat advance playback one beat at a time. The static fields are shared between
 * that listener, running on the click thread, and the test thread. tearDown releases the player
 * read after the activity is built.
 */
package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldevo.metronome_pitchfork.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.PlaylistDao;
import pl.weldevo.guitarstuner.metronome.database.PlaylistSongDao;
import pl.weldevo.guitarstuner.metronome.database.SongDaoTest;
import pl.weldevo.guitarstuner.metronome.model.Playlist;
import pl.weldevo.guitarstuner.metronome.model.Song;
import pl.weldevo.gms.payments.PaymentsTest;
import pl.weldevo.gms.payments.PurchaseDatabase;

@RunWith(RobolectricTestRunner.class)
public class MetronomeActivityTest {

    /** Everything the click thread wrote; it waits in each silence until the test lets one beat through. */
    static final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Permits granted by the test; each one lets the parked click thread leave one silence.
     */
    static final Semaphore next = new Semaphore(0);
    /**
     * Released by the listener each time the click thread reaches a silence, which is what
     * awaitBeat waits on.
     */
    static final Semaphore arrived = new Semaphore(0);
    /**
     * volatile because the listener reads it on the click thread; tests that rebuild the activity
     * assign it again.
     */
    static volatile Metronome player;
    /**
     * The thread that made the latest write; the playlist check uses it to see whether an earlier
     * loop has ended.
     */
    static volatile Thread writer;

    ActivityController<MetronomeActivity> controller;
    MetronomeActivity activity;

    @Before
    public void setUp() {
        // These statics outlive each test, so leftovers from the previous test are cleared first.
        writes.clear();
        next.drainPermits();
        arrived.drainPermits();
        // The listener runs inside each write on the click thread, so blocking here holds playback
        // at the start of each silence, after that beat's click has been recorded.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            writer = Thread.currentThread();
            writes.add(data);
            if (isSilence(data)) {
                arrived.release();
                try {
                    // Waits in 5 ms steps so that a player that stops also frees the thread
                    // without a permit; an interrupt ends the wait as well.
                    while (player.isPlaying() && !next.tryAcquire(5, TimeUnit.MILLISECONDS)) {
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
        // The player is read only after setup has taken the activity through its start-up.
        controller = Robolectric.buildActivity(MetronomeActivity.class).setup();
        activity = controller.get();
        player = Metronome.getInstance();
    }

    @After
    public void tearDown() {
        player.release();
    }

    /**
     * An empty buffer also counts as silence.
     */
    static boolean isSilence(byte[] data) {
        for (byte b : data) {
            if (b != 0) return false;
        }
        return true;
    }

    /** Waits until the click thread sits in the silence after its next click, then runs the beat on the screen. */
    static void awaitBeat() throws InterruptedException {
        // Fails after 5 s without a silence; idling then runs the UI updates the beat posted.
        assertTrue("no beat", arrived.tryAcquire(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    static void beat() throws InterruptedException {
        // The permit releases the click thread from its current silence, and the next silence
        // marks the next beat.
        next.release();
        awaitBeat();
    }

    byte[] click(int rawId, int length) throws IOException {
        try (InputStream in = activity.getResources().openRawResource(rawId)) {
            // 8820 bytes is 4410 16-bit samples, a tenth of a second at 44100 Hz mono. The loop
            // reads until the buffer is full or the resource ends.
            byte[] all = new byte[8820];
            int n, off = 0;
            while (off < all.length && (n = in.read(all, off, all.length - off)) > 0) off += n;
            // Keeps the first length bytes; the tests use 8820, 4410 or 2940, that is a full, half
            // or third-length click.
            return Arrays.copyOf(all, length);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playClicksThePatternAtTheTempoCountsBeatsAndBarsAndPlayStops() throws Exception {
        ToggleButton play = activity.findViewById(R.id.play);
        play.performClick();
        assertTrue(player.isPlaying());
        // The first awaitBeat catches the first beat's silence, and each beat() lets one more beat
        // through, so writes 0 to 5 hold three clicks, each followed by its silence.
        awaitBeat();
        beat();
        beat();
        // 60 bpm, two beats, wood: a 0.1 s click and the rest of the second in silence.
        assertArrayEquals(click(R.raw.wood2d, 8820), writes.get(0));
        // At 60 bpm a beat lasts one second, 88200 bytes, and 88200 − 8820 = 79380 bytes of
        // silence follow the click.
        assertEquals(79380, writes.get(1).length);
        // In a 2-beat bar, write 2 is the second beat's plain click and write 4 is the next bar's
        // first beat again.
        assertArrayEquals(click(R.raw.wood3d, 8820), writes.get(2));
        assertArrayEquals(click(R.raw.wood2d, 8820), writes.get(4));
        // After the third beat, the beat counter is back at 1 and the bar counter has moved from 0
        // to 1.
        assertEquals("1", text(R.id.measureBeatTextView));
        assertEquals("1", text(R.id.measureCurrentTextView));

        play.performClick();
        assertFalse(player.isPlaying());
        assertFalse(play.isChecked());

        // Loading a playlist ends the loop while its write still lasts, as a track's does; play
        // soon after leaves one loop running.
        Song song = ScreenTest.store(SongDaoTest.song("A", 120));
        DatabaseManager db = DatabaseManager.getInstance(null);
        db.open();
        PlaylistSongDao.insert(1, song.getId(), 0);
        Playlist playlist = PlaylistDao.getById(1);
        db.close();
        // This second listener delays by 300 ms any write made after the player stops, so the old
        // loop is still inside a write when play is pressed again.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                if (!player.isPlaying()) Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
        });
        play.performClick();
        awaitBeat();
        // The thread that wrote the latest beat; it must have ended by the time the restarted loop
        // reaches its first silence.
        Thread old = writer;
        player.setPlaylist(playlist, activity);
        assertFalse(player.isPlaying());
        play.performClick();
        awaitBeat();
        assertFalse(old.isAlive());
    }

    @Test
    public void tempoStepsHoldsSeeksTapsAndNamesItself() throws Exception {
        Button plus = activity.findViewById(R.id.TempoPlus);
        plus.performClick();
        // Each step changes the tempo by one and renames it: 61 bpm is Larghetto and 60 is Largo.
        assertEquals(61, player.getTempo());
        assertEquals("61", text(R.id.tempoValueTextView));
        assertEquals("Larghetto", text(R.id.tempoDescriptionTextView));
        activity.findViewById(R.id.TempoMinus).performClick();
        assertEquals(60, player.getTempo());
        assertEquals("Largo", text(R.id.tempoDescriptionTextView));

        // Held: one more every 100 ms until released.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Another 300 ms after the cancel must bring no further steps, which leaves the tempo at
        // 62.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(62, player.getTempo());

        SeekBar bar = activity.findViewById(R.id.TempoSeekBar);
        // The listener is called directly. Progress 220 gives 240 bpm and 0 gives 20, so the tempo
        // is progress + 20.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 220, true);
        assertEquals(240, player.getTempo());
        assertEquals("Prestissimo", text(R.id.tempoDescriptionTextView));
        // 240 bpm is the upper limit: plus leaves it there.
        plus.performClick();
        assertEquals(240, player.getTempo());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        assertEquals(20, player.getTempo());
        assertEquals("Grave", text(R.id.tempoDescriptionTextView));

        // Taps: the first only starts the timing, one 500 ms later sets 120, a gap of 5 s or more is ignored.
        View tap = activity.findViewById(R.id.TempoTap);
        tap.performClick();
        assertEquals(20, player.getTempo());
        long start = Calendar.getInstance().getTimeInMillis();
        // lastTapTime is moved 500 ms back. The gap the app measures is 500 ms plus the time the
        // click itself took, so the tempo lies between 60000 / (500 + taken) and 60000 / 500 =
        // 120.
        activity.lastTapTime.setTimeInMillis(start - 500);
        tap.performClick();
        long taken = Calendar.getInstance().getTimeInMillis() - start;
        int tapped = player.getTempo();
        assertTrue(tapped + " bpm", tapped <= 120 && tapped >= 60000 / (500 + taken));
        // A gap of 5 s is ignored and leaves the tapped tempo unchanged.
        activity.lastTapTime.setTimeInMillis(start - 5000);
        tap.performClick();
        assertEquals(tapped, player.getTempo());
    }

    void pick(int spinnerId, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        // A touch down comes before the selection, as when a user opens the spinner; idling then
        // runs the selection callback.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void metreSpinnersAndSubdivisionSetThePlayerAndTheClicksFollow() throws Exception {
        // Upper position 2 gives three beats and a single-group pattern {3}; lower position 3
        // gives a note value of 8.
        pick(R.id.spinnerMetrumUpper, 2);
        assertEquals(3, player.getBeatsPerMeasure());
        assertArrayEquals(new int[]{3}, player.getPattern());
        pick(R.id.spinnerMetrumLower, 3);
        assertEquals(8, player.getNoteValue());
        Spinner subdivision = activity.findViewById(R.id.SubdivisionSpinner);
        assertEquals(4, subdivision.getCount());

        // The subdivision button hides itself and shows the spinner in its place.
        activity.findViewById(R.id.SubdivisionButton).performClick();
        assertEquals(View.VISIBLE, subdivision.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.SubdivisionButton).getVisibility());
        pick(R.id.SubdivisionSpinner, 2);
        assertEquals(2, player.getSubdivision());

        // Left stopped and opened again, the player takes both back.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MetronomeActivity.class).setup();
        activity = controller.get();
        player = Metronome.getInstance();
        assertEquals(8, player.getNoteValue());
        assertEquals(2, player.getSubdivision());

        // Three clicks a beat, a third of the length each: group start, two ticks, then the next beat.
        activity.findViewById(R.id.play).performClick();
        awaitBeat();
        for (int i = 0; i < 3; i++) beat();
        assertArrayEquals(click(R.raw.wood2d, 2940), writes.get(0));
        // Each slot is 2940 + 26460 = 29400 bytes, and three slots fill the 88200-byte beat at 60
        // bpm.
        assertEquals(26460, writes.get(1).length);
        assertArrayEquals(click(R.raw.wood4d, 2940), writes.get(2));
        assertArrayEquals(click(R.raw.wood4d, 2940), writes.get(4));
        assertArrayEquals(click(R.raw.wood3d, 2940), writes.get(6));
        // After three more slots the counter shows beat 2; the ticks in between did not advance
        // it.
        assertEquals("2", text(R.id.measureBeatTextView));
    }

    @Test
    public void accentGroupsAndSubdivisionsMakeTheClickOrderAndTheCounterSkipsTicks() throws Exception {
        // Groups of 3 and 2 with subdivision 1 give two clicks a beat, each 4410 bytes, half the
        // 0.1 s click.
        player.setAccentFirst(1);
        player.setPattern(new int[]{3, 2});
        player.setSubdivision(1);
        activity.findViewById(R.id.play).performClick();
        awaitBeat();
        // Kinds index raw: 0 is the bar's first beat (wood1d), 1 the start of a later group (beat
        // 4, wood2d), 2 a plain beat (wood3d) and 3 a tick (wood4d). The eleventh click opens the
        // next bar.
        int[] kinds = {0, 3, 2, 3, 2, 3, 1, 3, 2, 3, 0};
        int[] beats = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 1};
        int[] raw = {R.raw.wood1d, R.raw.wood2d, R.raw.wood3d, R.raw.wood4d};
        for (int i = 0; i < kinds.length; i++) {
            // Clicks are the even writes and silences the odd ones. The counters are read while
            // the click thread sits in each click's silence, and a tick leaves the beat number
            // unchanged.
            assertArrayEquals("click " + i, click(raw[kinds[i]], 4410), writes.get(2 * i));
            assertEquals("beat " + i, beats[i] + "", text(R.id.measureBeatTextView));
            assertEquals("bar " + i, i < 10 ? "0" : "1", text(R.id.measureCurrentTextView));
            beat();
        }
    }

    @Test
    public void flashAndVibrationFollowTheBeatsAndTheSoundButtonCyclesItsIcons() throws Exception {
        // vibra_move is stored before flash and vibration are switched on. Below, the vibrator is
        // idle at the beat and running 100 ms later, for 50 ms.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("vibra_move", 100).commit();
        activity.findViewById(R.id.main_toggle_flash).performClick();
        activity.findViewById(R.id.main_toggle_vibro).performClick();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        activity.findViewById(R.id.play).performClick();
        awaitBeat();
        // At the beat the flash shows its dim overlay and the flasher takes the asserted color.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flasherDim).getVisibility());
        assertEquals(0x55555555, ((ColorDrawable) activity.findViewById(R.id.flasher).getBackground()).getColor());
        assertFalse(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(50, shadowOf(vibrator).getMilliseconds());

        ImageView sound = activity.findViewById(R.id.main_sound_change_new);
        int[] icons = {R.drawable.ikony_dzwiekow_beep, R.drawable.ikony_dzwiekow_metronom,
                R.drawable.ikony_dzwiekow_dzwonek, R.drawable.ikony_dzwiekow_drewno};
        // Each press moves the sound type from 0 to 3 along with its icon. While the type is 0,
        // the next beat's plain click must be the beep sample.
        for (int i = 0; i < 4; i++) {
            sound.performClick();
            assertEquals(i, player.getSoundType());
            assertEquals(icons[i], shadowOf(sound.getDrawable()).getCreatedFromResId());
            if (i == 0) {
                beat();
                assertArrayEquals(click(R.raw.beep3d, 8820), writes.get(2));
            }
        }
    }

    @Test
    public void volumeBarSetsThePlayersVolumeAndKeepsItAcrossARestart() {
        SeekBar volume = activity.findViewById(R.id.seekBarVolume);
        // The volume bar starts at 50.
        assertEquals(50, volume.getProgress());
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        assertEquals(30, player.getVolume());
        controller.pause().stop().destroy();
        // A fresh activity restores both the player's volume and the bar's position from the
        // stored 30.
        activity = Robolectric.buildActivity(MetronomeActivity.class).setup().get();
        assertEquals(30, Metronome.getInstance().getVolume());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekBarVolume)).getProgress());
    }

    @Test
    public void menuAndBackSlideTheSettingsPanelAndItsButtonsOpenTheirScreens() {
        View panel = activity.findViewById(R.id.settings);
        // A null key event is enough for these keys: MENU shows the panel, and BACK hides it after
        // a 500 ms slide.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());

        Object[][] screens = {{R.id.main_menu_song_save, SongSaveActivity.class},
                {R.id.main_menu_song_load, SongLoadActivity.class},
                {R.id.main_menu_playlist_create, PlaylistSelectForEditActivity.class},
                {R.id.main_menu_playlist_load, PlaylistLoadActivity.class},
                {R.id.main_menu_settings, PreferencesActivity.class},
                {R.id.main_menu_about, AboutActivity.class},
                {R.id.main_playlist_list, PlaylistSelectForEditActivity.class},
                {R.id.barDivision, BarSplitBoxesActivity.class}};
        // The panel is reopened before each button, and each click must start the activity listed
        // beside its id.
        for (Object[] screen : screens) {
            activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
            activity.findViewById((Integer) screen[0]).performClick();
            assertEquals(((Class<?>) screen[1]).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Leaving for an own screen neither posts the notice nor stops the player.
        controller.pause().stop();
        assertEquals(player, Metronome.getInstance());
    }

    NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void leavingWhilePlayingPostsTheNoticeAndPlaysOnAwake() throws Exception {
        activity.findViewById(R.id.play).performClick();
        awaitBeat();
        // Leaving while playing finishes the activity, posts notice 1 and holds a wake lock, and
        // the next beat shows that playback carries on.
        controller.pause().stop();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.notifHeader), shadowOf(notifications()).getNotification(1)
                .extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        beat();
        assertTrue(player.isPlaying());

        // Coming back removes the notice; stopping lets the wake lock go.
        activity = Robolectric.buildActivity(MetronomeActivity.class).setup().get();
        assertNull(shadowOf(notifications()).getNotification(1));
        player.release();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leavingWhileStoppedLetsThePlayerGoAndClearsTheCache() throws Exception {
        // A file in a cache subfolder shows that leaving while idle deletes the cache contents,
        // folder included.
        File cached = new File(activity.getCacheDir(), "old/file");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        controller.pause().stop();
        assertFalse(cached.getParentFile().exists());
        // Leaving while idle lets the singleton go, so getInstance now gives a new one, and no
        // notice is posted.
        assertTrue(player != Metronome.getInstance());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aCallPausesOffHookPostsANoticeAndLetsThePlayerGoIdleResumes() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager)
                activity.getSystemService(Context.TELEPHONY_SERVICE));
        activity.findViewById(R.id.play).performClick();
        awaitBeat();
        // So far there are two writes, a click and its silence. While ringing, the beat let
        // through writes only a silence, three writes in all.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        beat();
        assertEquals(3, writes.size());
        // Back to idle, write 3 is a click again and writes reach five.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        beat();
        assertEquals(5, writes.size());
        assertFalse(isSilence(writes.get(3)));

        // Going off hook stops playback, finishes the screen and posts notice 2.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(player.isPlaying());
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.notifCloseHeader), shadowOf(notifications()).getNotification(2)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void exitStopsPlaybackAndCloses() throws Exception {
        activity.findViewById(R.id.play).performClick();
        awaitBeat();
        // Close works during playback: it must stop the player as well as finish the screen.
        activity.findViewById(R.id.close).performClick();
        assertFalse(player.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsFacebookAndRateUsOpenTheirLinksOrSayNoAppCan() {
        View settings = activity.findViewById(R.id.settings);
        String[][] links = {{"more_apps", "market://search?q=pub:ExampleDeveloper"},
                {"facebook", "http://www.facebook.com/exampledeveloper"},
                {"rate", "market://details?id=com.weldevo.metronome_pitchfork"}};
        for (String[] link : links) {
            // The rate button is found by its tag inside the settings panel; the others are found
            // by resource name, looked up at run time.
            View button = link[0].equals("rate") ? settings.findViewWithTag("RateUsYes")
                    : activity.findViewById(activity.getResources().getIdentifier(link[0], "id", activity.getPackageName()));
            button.performClick();
            // With an activity available, the started intent carries the link. With
            // checkActivities on, nothing resolves and the no-browser toast must show.
            assertEquals(link[1], shadowOf(activity).getNextStartedActivity().getDataString());
            shadowOf(activity.getApplication()).checkActivities(true);
            button.performClick();
            assertEquals(activity.getString(R.string.msg_browsernotfound), ShadowToast.getTextOfLatestToast());
            // Toasts and the activity check are reset so that the next link starts in the same
            // state.
            ShadowToast.reset();
            shadowOf(activity.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void buyingNoAdsKeepsTheButtonsUnpaidAndHidesThemAndTheAdsOncePaid() throws Exception {
        // Unpaid, the buy flow leaves the buy, facebook and ads views visible and stores no
        // purchase.
        activity.findViewById(R.id.buy_pro).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_pro).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.facebook).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adsLayout).getVisibility());
        assertTrue(PaymentsTest.stored().isEmpty());

        // The no-ads product id is the package name plus ".noads".
        String sku = activity.getPackageName() + ".noads";
        h.a.d.a.b.owned.add(PaymentsTest.purchaseOf(sku, "token"));
        try {
            activity.findViewById(R.id.buy_pro).performClick();
            // Polls up to 200 times at 10 ms, about 2 s, idling the main looper until the buy
            // button is hidden.
            for (int i = 0; i < 200 && activity.findViewById(R.id.buy_pro).getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(View.GONE, activity.findViewById(R.id.buy_pro).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.facebook).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());
            // The first stored purchase names the no-ads product.
            assertEquals(sku, PaymentsTest.stored().get(0).getData().getProducts().get(0));
        } finally {
            h.a.d.a.b.owned.clear();
            // Stored purchases are deleted through their DAO so that later tests start unpaid.
            PaymentsTest.run(continuation -> PurchaseDatabase.Companion.get(activity).purchaseDao().deleteAll(continuation));
        }
    }
}
