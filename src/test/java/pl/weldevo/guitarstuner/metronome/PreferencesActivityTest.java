/*
 * Checks that the settings screen reaches the shared player and persists across a restart of the
 * metronome, and that a beat vibrates after the delay the screen shows. Seek bars are driven by
 * calling their listener as if the user moved them. Spinners are driven by selecting a position
 * and then idling the main looper.
 */
package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.weldevo.metronome_pitchfork.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class PreferencesActivityTest extends ScreenTest {

    /**
     * Calls the bar's listener directly with fromUser true, the path a user's drag takes.
     */
    static void drag(PreferencesActivity screen, int barId, int progress) {
        SeekBar bar = screen.findViewById(barId);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    static void pick(PreferencesActivity screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        // Runs any callback the selection left on the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The old skin shows its layout and sound button, with the button drawn from the old-skin
     * sound icon.
     */
    void assertOldSkin() {
        assertEquals(View.VISIBLE, metronome.get().findViewById(R.id.old_layout).getVisibility());
        ImageView sound = metronome.get().findViewById(R.id.main_sound_change_old);
        assertEquals(View.VISIBLE, sound.getVisibility());
        assertEquals(R.drawable.ikony_dzwiekow_metronom_2, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsReachThePlayerAndAreKeptAcrossARestart() {
        PreferencesActivity screen = open(R.id.main_menu_settings, PreferencesActivity.class);
        screen.findViewById(R.id.preferences_accent).performClick();
        screen.findViewById(R.id.preferences_flash).performClick();
        drag(screen, R.id.preferences_flash_power, 7);
        drag(screen, R.id.preferences_vibration, 150);
        // Instrument pack 2 is picked first; the player must end on the final pick of 1.
        pick(screen, R.id.preferences_instrument_pack, 2);
        // Paused and resumed with the pack unchanged, the screen still takes the next pick.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        // A device reports a pick once.
        Spinner pack = screen.findViewById(R.id.preferences_instrument_pack);
        // Fired straight through the listener with position 1 and no view.
        pack.getOnItemSelectedListener().onItemSelected(pack, null, 1, 1);
        // Skin pack 1 is the old skin, checked once back on the metronome and again after the
        // restart.
        pick(screen, R.id.preferences_skin_pack, 1);
        assertEquals(1, player.getAccentFirst());
        assertEquals(1, player.getFlash());
        assertEquals(7, player.getFlashPower());
        assertEquals(1, player.getSoundType());
        assertEquals(screen.getString(R.string.main_shift_vibro) + ": 150 ms", text(screen, R.id.preferences_vibra_text));
        // The vibration delay is stored under vibra_move in the default shared preferences, and
        // the label shows it in ms.
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(screen).getInt("vibra_move", 0));
        back();
        assertOldSkin();

        // Leaving the metronome stopped lets the player go; the next start reads the settings back.
        metronome.pause().stop();
        metronome = Robolectric.buildActivity(MetronomeActivity.class).setup();
        // Fetched again so the checks read the player that the new activity set up.
        player = Metronome.getInstance();
        assertEquals(1, player.getAccentFirst());
        assertEquals(1, player.getFlash());
        assertEquals(7, player.getFlashPower());
        assertEquals(1, player.getSoundType());
        assertFalse(Metronome.settings.isSkinNew());
        assertOldSkin();
    }

    @Test
    public void aBeatVibratesAfterTheDelayThatTheScreenShowsByDefault() {
        PreferencesActivity screen = open(R.id.main_menu_settings, PreferencesActivity.class);
        assertEquals(screen.getString(R.string.main_shift_vibro) + ": 100 ms", text(screen, R.id.preferences_vibra_text));
        back();
        // Turns vibration on; sending message 0 to beatHandler then triggers a beat.
        metronome.get().findViewById(R.id.main_toggle_vibro).performClick();
        Vibrator vibrator = (Vibrator) metronome.get().getSystemService(Context.VIBRATOR_SERVICE);
        metronome.get().beatHandler.sendEmptyMessage(0);
        // Runs the beat itself; after 99 ms nothing vibrates, and one more ms reaches the 100 ms
        // default.
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertFalse(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
