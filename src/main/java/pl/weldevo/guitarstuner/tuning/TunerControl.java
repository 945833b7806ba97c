/*
 * Commands the tuning screen sends to its controller: mode, target note or string, pause and
 * resume, plus note and instrument callbacks.
 */
package pl.weldevo.guitarstuner.tuning;

import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;

public interface TunerControl extends TunerSettingListener, NoteSelectionListener {
    void setMode(TunerManager.Mode mode);
    void setTargetNote(Note note);
    void selectString(int stringIndex);
    void onPause();
    void onResume();
    @Override
    void onNoteSelected(int noteId);
    @Override
    void onInstrumentChanged(Instrument instrument);
}
