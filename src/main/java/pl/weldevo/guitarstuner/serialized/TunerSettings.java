/*
 * Keeps the user's tuner choices (instrument, note naming, concert pitch and temperament) and
 * stores them as one Gson JSON string in the default SharedPreferences under PREFS_KEY. Loading
 * returns null for missing, malformed or differently versioned data. The transient listener is not
 * saved. After creating or loading, setTunerSettingListener must be called to route instrument,
 * temperament and concert pitch changes to it; concert pitch changes travel through ConcertPitch's
 * own change callback.
 */
package pl.weldevo.guitarstuner.serialized;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import pl.weldevo.guitarstuner.tuning.TunerSettingListener;

public class TunerSettings {
    private static final String PREFS_KEY = "TunerSettings";
    /**
     * Written into each saved JSON; loadSettings drops any record whose settingsVersion differs
     * from this.
     */
    private static final int SETTINGS_VERSION = 2;

    private int settingsVersion = SETTINGS_VERSION;
    private Instrument instrument;
    private Note.NoteNaming noteNaming = Note.NoteNaming.AMERICAN;
    private final ConcertPitch concertPitch = new ConcertPitch();
    private Temperament temperament;
    private transient TunerSettingListener tunerSettingListener;

    private TunerSettings(ArrayList<Temperament> defaultTemperaments, ArrayList<Instrument> defaultInstruments) {
        // No listener is set yet, so this sends no notification; both lists must be non-empty
        // because index 0 is read.
        setInstrument(defaultInstruments.get(0));
        temperament = defaultTemperaments.get(0);
    }

    private void notifyConcertPitchChanged(TunerSettingListener tunerSettingListener) {
        tunerSettingListener.onConcertPitchChanged(concertPitch);
    }

    public static TunerSettings createDefaultTunerSettings(ArrayList<Temperament> defaultTemperaments, ArrayList<Instrument> defaultInstruments) {
        return new TunerSettings(defaultTemperaments, defaultInstruments);
    }

    public static TunerSettings loadSettings(Context context) {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs == null)
            return null;
        String json = prefs.getString(PREFS_KEY, null);
        if(json == null)
            return null;
        TunerSettings value;
        try {
            value = gson.fromJson(json, TunerSettings.class);
            // A record that parses but carries another version is treated like missing data.
            if(value.settingsVersion != SETTINGS_VERSION)
                return null;
        } catch (JsonSyntaxException e) {
            return null;
        }
        return value;
    }

    public ConcertPitch getConcertPitch() {
        return concertPitch;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public Note.NoteNaming getNoteNaming() {
        return noteNaming;
    }

    public Temperament getTemperament() {
        return temperament;
    }

    public void save(Context context) {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes in the background; the transient listener fields are left out of the JSON.
        prefs.edit().putString(PREFS_KEY, gson.toJson(this)).apply();
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
        if(tunerSettingListener != null) {
            tunerSettingListener.onInstrumentChanged(instrument);
        }
    }

    /**
     * Unlike the other setters, this one notifies no listener.
     */
    public void setNoteNaming(Note.NoteNaming noteNaming) {
        this.noteNaming = noteNaming;
    }

    public void setTemperament(Temperament temperament) {
        this.temperament = temperament;
        if(tunerSettingListener != null)
            tunerSettingListener.onTemperamentChanged(temperament);
    }

    public void setTunerSettingListener(TunerSettingListener tunerSettingListener) {
        this.tunerSettingListener = tunerSettingListener;

        // The lambda captures this argument, so changes made through setFrequency,
        // setShiftInCents, shiftByCents or shiftByHz reach this listener; calling again replaces
        // the callback.
        this.concertPitch.setDataChangedListener(() -> TunerSettings.this.notifyConcertPitchChanged(tunerSettingListener));
    }

}
