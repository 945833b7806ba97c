/*
 * Loads the bundled temperaments and instruments through TunerSettingsBinder, then checks that
 * SoundPoolPlayer finds a sound resource other than 0 for each note of each instrument.
 */
package pl.weldevo.guitarstuner.tuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;

@RunWith(RobolectricTestRunner.class)
public class TunerDataTest {

    @Test
    public void assetsLoadAndEveryInstrumentNoteHasItsSample() {
        Context context = RuntimeEnvironment.getApplication();
        TunerSettingsBinder binder = new TunerSettingsBinder(context);
        assertEquals("Equal tempered", binder.temperaments.get(0).getName());
        assertEquals(12, binder.instruments.size());
        SoundPoolPlayer player = new SoundPoolPlayer(context);
        try {
            for (Instrument instrument : binder.instruments) {
                // The spinner sets the flat naming before the instrument's samples are looked up.
                Note.setIsBBNote(instrument.isBBNoteType());
                for (int i = 0; i < instrument.getNoteArrayList().size(); i++) {
                    // The message names the instrument and note index, so a missing sample points
                    // to its note.
                    assertNotEquals(instrument + " " + i, 0, player.getSoundResourceId(instrument, i));
                }
            }
        } finally {
            // setIsBBNote is static, so it is put back to false for the tests that follow.
            Note.setIsBBNote(false);
        }
    }
}
