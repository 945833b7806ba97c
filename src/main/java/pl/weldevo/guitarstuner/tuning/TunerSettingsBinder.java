/*
 * Holds the tuner's settings object and ties it to Android widgets: spinners for instrument, note
 * naming and temperament, a reset button, and two text readouts for concert pitch. The constructor
 * loads the temperament and instrument choices from asset JSON and the saved settings, creating
 * and saving defaults when none load. Spinner selections write straight into the settings object,
 * and the shift methods change its concert pitch and redraw the readouts. reloadSettings needs
 * bindInstrumentSpinner to have run, and resetAll moves every bound spinner to its first entry.
 */
package pl.weldevo.guitarstuner.tuning;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldevo.metronome_pitchfork.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;
import pl.weldevo.guitarstuner.serialized.Temperament;
import pl.weldevo.guitarstuner.serialized.TunerSettings;

public class TunerSettingsBinder {

    /**
     * Adapters are built from these lists, so a spinner position is also an index into them.
     */
    ArrayList<Temperament> temperaments;
    ArrayList<Instrument> instruments;

    private final Context context;
    private TunerSettings settings;
    private TextView frequencyView;
    private TextView centsView;

    /**
     * Every bound spinner in bind order, walked by resetSpinners.
     */
    private final ArrayList<Spinner> spinners = new ArrayList<>();
    private Spinner instrumentSpinner;

    /**
     * Styling for SpinnerAdapter rows, where null or 0 leaves the row layout's own style. textSize
     * is in pixels.
     */
    private Typeface typeface;
    private float textSize = 0;
    private int textColor = 0;
    private int dropDownTextColor = 0;

    public TunerSettingsBinder(Context context) {
        this.context = context;
        try {
            this.temperaments = Temperament.load(context.getAssets().open("temperaments.json"));
            this.instruments = Instrument.load(context.getAssets().open("instruments.json"));

        } catch (IOException e) {
            // Either file failing replaces both lists with built-in defaults, even if temperaments
            // had loaded.
            this.temperaments = Temperament.createDefaultTemperaments();
            this.instruments = Instrument.createDefaultInstruments();
        }
        settings = TunerSettings.loadSettings(context);
        if (settings == null) {
            // Defaults are built and saved here; no spinners or readouts are bound yet, so only
            // the saving has effect.
            resetAll();
        }
    }

    private void onResetClicked(View view) {
        resetAll();
    }

    private void createDefaultSettings() {
        settings = TunerSettings.createDefaultTunerSettings(temperaments, instruments);
    }

    private void updateReadouts() {
        // Locale.ENGLISH keeps a dot as the decimal separator, with at most one fraction digit:
        // 440.0 shows as "440" and 440.5 as "440.5".
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setMaximumFractionDigits(1);

        if (frequencyView != null) {
            double concertPitchFrequency = getSettings().getConcertPitch().getFrequency();
            frequencyView.setText(format.format(concertPitchFrequency));
        }

        if (centsView != null) {
            double value = getSettings().getConcertPitch().getShiftInCents();

            // Tiny negative shifts are forced to 0 so they show as "0" rather than "-0".
            if (value > -0.05 && value <= 0) {
                value = 0;
            }

            centsView.setText(format.format(value));
        }
    }

    private void resetSpinners() {
        for (Spinner spinner : spinners) {
            spinner.setSelection(0);
        }
        updateReadouts();
    }

    /**
     * Takes up the settings saved since, e.g. on the settings screen; the instrument spinner moves
     * to their instrument. The listener stays on the settings left behind until it is set again.
     */
    void reloadSettings() {
        settings = TunerSettings.loadSettings(context);
        // Needs bindInstrumentSpinner to have run first, since instrumentSpinner is only set
        // there.
        instrumentSpinner.setSelection(indexOfItem(getSettings().getInstrument(), this.instruments));
    }

    public void shiftByHz(double delta) {
        getSettings().getConcertPitch().shiftByHz(delta);
        updateReadouts();
    }


    <T> int indexOfItem(Object item, Collection<T> items) {
        // Matches by toString ignoring case, so a loaded setting finds its entry even when it is a
        // different object. With no match or an empty list, position 0 is returned.
        Object[] itemsArray = items.toArray();

        for (int i = 0; i < itemsArray.length; i++) {
            Object objectItem = itemsArray[i];
            if (objectItem.toString().equalsIgnoreCase(item.toString())) {
                return i;

            }
        }
        return 0;
    }

    Context getContext() {
        return context;
    }

    public TunerSettings getSettings() {
        return settings;
    }

    public void resetAll() {
        // Fresh defaults are saved before the spinners move, and resetSpinners also refreshes the
        // readouts.
        createDefaultSettings();
        saveSettings();
        resetSpinners();
    }

    public void saveSettings() {
        this.getSettings().save(getContext());
    }

    public void bindReadouts(TextView frequencyView, TextView centsView) {
        this.frequencyView = frequencyView;
        this.centsView = centsView;
        updateReadouts();
    }

    public void bindInstrumentSpinner(Spinner instrumentSpinner) {
        instrumentSpinner.setAdapter(
                new SpinnerAdapter<>(getContext(), R.layout.spinner_item, this.instruments));
        instrumentSpinner.setSelection(indexOfItem(getSettings().getInstrument(), this.instruments));
        instrumentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Instrument instrument = TunerSettingsBinder.this.instruments.get(position);
                // The instrument's BB flag is set on Note globally before the instrument is
                // stored.
                Note.setIsBBNote(instrument.isBBNoteType());
                getSettings().setInstrument(instrument);
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        // Kept both in the reset list and in its own field for reloadSettings.
        spinners.add(instrumentSpinner);
        this.instrumentSpinner = instrumentSpinner;
    }

    public void bindNoteNamingSpinner(Spinner noteNamingSpinner) {
        noteNamingSpinner.setAdapter(
                new SpinnerAdapter<>(getContext(), R.layout.spinner_item, Note.NoteNaming.values()));
        // The ordinal works as the position because the adapter lists NoteNaming.values() in
        // declaration order.
        noteNamingSpinner.setSelection(getSettings().getNoteNaming().ordinal());
        noteNamingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                getSettings().setNoteNaming(Note.NoteNaming.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        spinners.add(noteNamingSpinner);
    }

    public void bindResetButton(View view) {
        view.setOnClickListener(this::onResetClicked);
    }

    public void bindTemperamentSpinner(Spinner temperamentSpinner) {
        temperamentSpinner.setAdapter(new SpinnerAdapter<>(getContext(), R.layout.spinner_item, temperaments));
        temperamentSpinner.setSelection(indexOfItem(getSettings().getTemperament(), temperaments));
        temperamentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Temperament temperament = temperaments.get(position);
                getSettings().setTemperament(temperament);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        spinners.add(temperamentSpinner);
    }

    public void setSettingListener(TunerSettingListener settingListener) {
        // The listener is kept on the settings object; TunerManager overrides this to store its
        // forwarded listener instead.
        getSettings().setTunerSettingListener(settingListener);
    }

    public void shiftByCents(double delta) {
        getSettings().getConcertPitch().shiftByCents(delta);
        updateReadouts();
    }


    /**
     * Works as ArrayAdapter but applies the binder's typeface, text size and colors to each row.
     * The closed spinner uses textColor and the open list uses dropDownTextColor.
     */
    class SpinnerAdapter<T> extends ArrayAdapter<T> {
        public SpinnerAdapter(Context context, int resource, T[] array) {
            super(context, resource, array);
        }

        public SpinnerAdapter(Context context, int resource, List<T> array) {
            super(context, resource, array);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The cast needs spinner_item to inflate to a TextView.
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);

            if (typeface != null) {
                view.setTypeface(typeface);
            }

            if (textSize > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (dropDownTextColor != 0) {
                view.setTextColor(dropDownTextColor);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);

            if (typeface != null) {
                view.setTypeface(typeface);
            }

            if (textSize > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (textColor != 0) {
                view.setTextColor(textColor);
            }

            return view;
        }
    }
}
