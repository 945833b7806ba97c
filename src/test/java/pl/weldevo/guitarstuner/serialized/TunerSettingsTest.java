/*
 * Covers the saved tuner settings and the concert-pitch arithmetic. Settings are written to and
 * read from the default shared preferences under the key "TunerSettings", so the test can also
 * plant raw JSON there to see which stored values loadSettings refuses. The second test checks
 * that a concert-pitch shift is held within limits, and that notes are picked and ranged around
 * the shifted A4.
 */
package pl.weldevo.guitarstuner.serialized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunerSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes at once, so the next loadSettings call sees the JSON.
     */
    private void store(String json) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TunerSettings", json).commit();
    }

    @Test
    public void savedSettingsLoadBackAndOthersAreDropped() {
        TunerSettings settings = TunerSettings.createDefaultTunerSettings(
                Temperament.createDefaultTemperaments(), Instrument.createDefaultInstruments());
        // Only the last frequency set, 442, is expected to survive the save.
        settings.getConcertPitch().setFrequency(441);
        settings.getConcertPitch().setFrequency(442);
        settings.setNoteNaming(Note.NoteNaming.EUROPEAN);
        settings.save(context);

        TunerSettings loaded = TunerSettings.loadSettings(context);
        assertEquals(442, loaded.getConcertPitch().getFrequency(), 0.001);
        assertEquals(Note.NoteNaming.EUROPEAN, loaded.getNoteNaming());
        assertEquals("E2", loaded.getInstrument().getNote(0).getFullNoteName(Note.NoteNaming.AMERICAN));
        assertEquals("Equal tempered", loaded.getTemperament().getName());

        // A JSON holding only a settingsVersion of 1 loads as null, and so does text that isn't
        // JSON, rather than either giving defaults.
        store("{\"settingsVersion\":1}");
        assertNull(TunerSettings.loadSettings(context));
        store("{not json");
        assertNull(TunerSettings.loadSettings(context));
    }

    @Test
    public void concertPitchStaysInRangeAndNotesFollowIt() {
        ConcertPitch range = new ConcertPitch();
        // 500 cents lies past the upper limit, so the shift is held at 114.18; the -100 Hz shift
        // then goes past the lower limit and is held at -122.27.
        range.shiftByCents(500);
        assertEquals(114.18, range.getShiftInCents(), 0.001);
        range.shiftByHz(-100);
        assertEquals(-122.27, range.getShiftInCents(), 0.001);

        ConcertPitch pitch = new ConcertPitch();
        pitch.shiftByHz(2);
        // With A4 at 442 Hz, 453 Hz is still A4 (at 440 Hz it would be A#4), and A4's range is
        // centred on 442 Hz.
        Note a4 = Note.createFromFrequencyInHz(453, pitch);
        assertEquals(69, a4.getMidiNoteNumber());
        assertEquals(70, Note.createFromFrequencyInHz(458, pitch).getMidiNoteNumber());
        assertEquals(442, a4.getShiftedFrequencyInHz(), 0.01);
        // A4's upper edge therefore lies between 454 and 456 Hz.
        assertTrue(a4.containsFrequency(454));
        assertFalse(a4.containsFrequency(456));
    }
}
