/*
 * Shows an instrument's picture and up to six string labels, and highlights the labels whose notes
 * match the measured pitch. setInstrument picks a drawable from keywords in the instrument name
 * and fills the labels with note names. It also stores the note list that onFrequencyChanged later
 * walks to recolour each label. Both methods index the same fixed six-slot view arrays, so the
 * i-th note drives the i-th string view and text view.
 */
package pl.weldevo.guitarstuner;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevo.metronome_pitchfork.R;

import java.util.ArrayList;

import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;
import pl.weldevo.guitarstuner.tuning.TuningListener;

public class GuitarStringsController implements TuningListener {

    private final Resources resources;
    private ImageView instrumentImageView;
    private View[] stringViews;
    private TextView[] stringTextViews;
    /**
     * Starts empty, so frequency callbacks that arrive before setInstrument change no colours;
     * showNotes replaces it with the instrument's list.
     */
    private ArrayList<Note> notes = new ArrayList<>();
    private int defaultStringColor;
    private int foundStringColor;

    /**
     * Both arrays must hold exactly six entries, matching the six-string layout. Null or any other
     * length throws IllegalArgumentException after the image view and resources are stored but
     * before anything else is set.
     */
    public GuitarStringsController(ImageView instrumentImageView, View[] stringViews, TextView[] stringTextViews) {
        resources = instrumentImageView.getResources();
        this.instrumentImageView = instrumentImageView;
        if (stringViews == null
            || stringTextViews == null
            || stringViews.length != 6
            || stringTextViews.length != 6) {
            throw new IllegalArgumentException("GuitarStringsController wrong values");
        }
        this.stringViews = stringViews;
        this.stringTextViews = stringTextViews;
        // Both colours are resolved once here, so onFrequencyChanged only swaps two cached ints.
        foundStringColor = resources.getColor(R.color.found_note_string_text_color);
        defaultStringColor = resources.getColor(R.color.default_string_text_color);
    }

    /**
     * Matching is a lower-cased substring test checked in order, so the first keyword found wins.
     * Any name containing none of the keywords falls back to the final default drawable.
     */
    private void setInstrumentImage(Instrument instrument) {
        String instrumentName = instrument.getName().toLowerCase();
        if (instrumentName.contains("string bass")) {
            instrumentImageView.setImageResource(R.drawable.gitara_basowa);
        } else if (instrumentName.contains("banjo")) {
            instrumentImageView.setImageResource(R.drawable.banjo);
        } else if (instrumentName.contains("ukulele")) {
            instrumentImageView.setImageResource(R.drawable.ukulele);
        } else if (instrumentName.contains("violin") /*skrzypce*/) {
            instrumentImageView.setImageResource(R.drawable.violin);
        } else if (instrumentName.contains("viola") /*alt*/) {
            instrumentImageView.setImageResource(R.drawable.viola);
        } else if (instrumentName.contains("violoncello") /*wiolonczela*/) {
            instrumentImageView.setImageResource(R.drawable.violonczela);
        } else if (instrumentName.contains("double bass") /*kontrabas*/) {
            instrumentImageView.setImageResource(R.drawable.kontrabas);
        } else if (instrumentName.contains("oboe")) {
            instrumentImageView.setImageResource(R.drawable.oboe);
        } else if (instrumentName.contains("english horn") /*rożek angielski*/) {
            instrumentImageView.setImageResource(R.drawable.horn);
        } else if (instrumentName.contains("trumpet")) {
            instrumentImageView.setImageResource(R.drawable.trumpet);
        } else if (instrumentName.contains("saxophone")) {
            instrumentImageView.setImageResource(R.drawable.saxophone);
        } else {
            instrumentImageView.setImageResource(R.drawable.gitara);
        }
    }

    /**
     * All six string views are hidden first, then only the first min(size, 6) are shown and
     * labelled. For example, a four-note instrument leaves the fifth and sixth views GONE, and
     * notes past the sixth are never displayed.
     */
    private void showNotes(Instrument instrument, Note.NoteNaming naming) {
        for (View stringView : stringViews) {
            stringView.setVisibility(View.GONE);
        }
        notes = instrument.getNoteArrayList();
        for (int i = 0; i < notes.size() && i < 6; i++) {
            Note note = notes.get(i);
            stringViews[i].setVisibility(View.VISIBLE);
            stringTextViews[i].setText(note.getFullNoteName(naming));
        }
    }

    void setInstrument(Instrument instrument, Note.NoteNaming naming) {
        setInstrumentImage(instrument);
        showNotes(instrument, naming);
    }

    @Override
    public void onFrequencyChanged(double frequency) {
        // The bound of 6 matches the view arrays even if the instrument lists more notes. Each
        // pass resets every shown label, so a label that matched an earlier frequency returns to
        // the default colour once it stops matching.
        for (int i = 0; i < notes.size() && i < 6; i++) {
            Note note = notes.get(i);
            if (note.containsFrequency(frequency)) {
                stringTextViews[i].setTextColor(foundStringColor);
            } else {
                stringTextViews[i].setTextColor(defaultStringColor);
            }
        }
    }

    @Override
    public void onTargetNoteChanged(double targetLowFrequency, double targetFrequency, double targetHighFrequency, String noteName, Note note) {

    }

}
