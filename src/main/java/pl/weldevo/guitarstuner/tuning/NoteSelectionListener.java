/*
 * Callback that receives the integer id of a selected note.
 */
package pl.weldevo.guitarstuner.tuning;

public interface NoteSelectionListener {
    void onNoteSelected(int noteId);
}
