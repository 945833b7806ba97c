/*
 * Draws five note names in a row centred on centerNote, with the middle one largest, and reports
 * which note is pressed. init creates the notes for MIDI numbers 21 to 104 once, and drawing looks
 * them up by number. setCenterNote changes the centre note and the naming, and recomputes the text
 * size only when the naming changes. A press maps its x position back to one of the five slots and
 * passes that MIDI number to the listener.
 */
package pl.weldevo.guitarstuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.Dictionary;
import java.util.Hashtable;

import pl.weldevo.guitarstuner.serialized.Note;
import pl.weldevo.guitarstuner.tuning.NoteSelectionListener;
import pl.weldevo.guitarstuner.ui.touch.CanvasView;
import pl.weldevo.guitarstuner.ui.touch.TouchHandler;
import pl.weldevo.guitarstuner.ui.touch.TouchListener;

public class NotesListView extends CanvasView implements TouchListener {

    private Paint textPaint;
    private Note.NoteNaming naming;
    private Note centerNote;
    Dictionary<Integer, Note> notes;
    private NoteSelectionListener noteClickedListener;
    private float noteTextSize;

    public NotesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int noteAtX(float px) {
        // The width is split into five slots, and slots 0 to 4 map to offsets -2 to +2. On a
        // 500-pixel view a press at 420 falls in slot 4, so with centre 69 the note is 71. Returns
        // -1 when the result is outside the MIDI range.
        int note = centerNote.getMidiNoteNumber() + (int) ((px / getCanvasWidth()) * 5) - 2;
        if (Note.isInMidiRange(note)) {
            return note;
        }
        return -1;
    }

    private void updateTextSize() {
        // Solmization names get a smaller base size: 20% of the height instead of 25%.
        if(naming == Note.NoteNaming.SOLMIZATION)
            noteTextSize = getCanvasHeight()*0.20f;
        else{
            noteTextSize = getCanvasHeight()*0.25f;
        }
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        int currentNote = centerNote.getMidiNoteNumber();
        for (int i = 0; i < 5; i++) {
            // Centre of slot i: the slot width times i, plus half a slot.
            float x = i * getCanvasWidth() / 5 + getCanvasWidth() / 10;
            int offset = i - 2;
            int slotMidiNote = currentNote + offset;
            if (Note.isInMidiRange(slotMidiNote)) {
                Note note = notes.get(slotMidiNote);
                String name = note.getFullNoteName(naming);
                // scale the text by its distance from current note
                final float TEXT_SCALE = 0.4f;
                // The middle slot is drawn at 1.8 times noteTextSize, its neighbours at 1.4 and
                // the outer two at 1.0.
                float scalar = 2 - Math.abs(offset);
                scalar *= TEXT_SCALE;
                scalar += 1;
                float fontSize = noteTextSize * scalar;
                textPaint.setTextSize(fontSize);
                // Subtracting half the measured width centres the name on x, and adding 0.4 of the
                // font size to the baseline brings the text near mid-height.
                canvas.drawText(name, x - textPaint.measureText(name) / 2, getCanvasHeight() * 0.5f + fontSize * 0.4f, textPaint);
            }
        }
    }

    @Override
    protected void init(AttributeSet attrs) {
        // Starts on MIDI 69 with American naming until setCenterNote is called.
        centerNote = Note.createNoteFromMidiId(69);
        naming = Note.NoteNaming.AMERICAN;
        notes = new Hashtable<>();
        for (int i = 21; i <= 104; i++) {
            notes.put(i, Note.createNoteFromMidiId(i));
        }
        // TouchHandler is given this view as its listener for presses.
        setOnTouchListener(new TouchHandler(this));
    }

    @Override
    protected void onSizeChanged() {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(1);
        updateTextSize();
    }

    public void setCenterNote(Note newCenterNote, Note.NoteNaming newNamingChoice) {
        centerNote = newCenterNote;
        // Text size depends only on the naming, so it is recalculated only when the naming
        // changes.
        if (naming != newNamingChoice) {
            naming = newNamingChoice;
            updateTextSize();
        }
        postInvalidate();
    }

    public void setNoteClickedListener(NoteSelectionListener _listener) {
        noteClickedListener = _listener;
    }

    @Override
    public void onPress(float px, float py) {
        if (noteClickedListener != null) {
            int note = noteAtX(px);
            // noteAtX returns -1 outside the range, so those presses are not passed to the
            // listener.
            if (Note.isInMidiRange(note)) {
                noteClickedListener.onNoteSelected(note);
            }
        }
    }

    @Override
    public void onRelease(float px, float py) {
        // no operation
    }

    @Override
    public void onTap() {
        // no operation
    }
}
