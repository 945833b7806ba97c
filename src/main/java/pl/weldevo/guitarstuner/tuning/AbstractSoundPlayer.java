/*
 * Shared base for note players. It holds the context, the current instrument and the playing flag.
 * It finds a string's sound by building a lowercase raw resource name from the instrument's sound
 * prefix and the note's American name.
 */
package pl.weldevo.guitarstuner.tuning;

import android.content.Context;

import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;

public abstract class AbstractSoundPlayer implements SoundPlayer {
    protected Instrument instrument;
    protected boolean playing;
    protected Context context;

    protected AbstractSoundPlayer(Context context) {
        this.context = context;
    }


    @Override
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    private String buildSoundName(Instrument instrument, int stringNumber) {
        Note note = instrument.getNoteArrayList().get(stringNumber);
        String noteName = note.getFullNoteName(Note.NoteNaming.AMERICAN);
        // For example, prefix Guitar and note name F#2 give guitar_fh2.
        return (instrument.getSoundsPrefix() + "_" + noteName).toLowerCase().replace("#", "h");
    }

    int getSoundResourceId(Instrument instrument, int stringNumber) {
        String name = buildSoundName(instrument, stringNumber);
        // Android returns 0 when no raw resource has this name in the package.
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    @Override
    public void onInstrumentChanged(Instrument instrument){
        this.instrument =instrument;
    }
}
