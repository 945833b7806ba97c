/*
 * Holds a named table of cent offsets per pitch class, read by Gson from JSON, with a built-in
 * equal-tempered default whose offsets are all zero. setTemperamentOnNote writes the offset for a
 * note's pitch class into that note's temperament shift.
 */
package pl.weldevo.guitarstuner.serialized;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Data transfer object for a temperament, read from JSON.
 */

public class Temperament {
    private String name;
    /**
     * Keys must be the sharp American names (C, C#, D, D#, ...), because setTemperamentOnNote
     * looks them up through getBaseNoteName(AMERICAN).
     */
    private Map<String, Double> shifts;

    public static ArrayList<Temperament> createDefaultTemperaments() {
        Gson gson = new Gson();
        String json = "[ { \"name\": \"Equal tempered\", \"shifts\": { \"C\": 0.0, \"C#\": 0.0, \"D\": 0.0, \"D#\": 0.0, \"E\": 0.0, \"F\": 0.0, \"F#\": 0.0, \"G\": 0.0, \"G#\": 0.0, \"A\": 0.0, \"A#\": 0.0, \"B\": 0.0 } }]";
        Temperament[] temperaments = gson.fromJson(json, Temperament[].class);
        return new ArrayList<>(Arrays.asList(temperaments));
    }

    static Temperament createTemperament(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Temperament.class);
    }

    public static ArrayList<Temperament> load(InputStream is) {
        Gson gson = new Gson();
        InputStreamReader reader = new InputStreamReader(is);
        // Expects a top-level JSON array of objects with name and shifts.
        Temperament[] temperaments = gson.fromJson(reader, Temperament[].class);
        return new ArrayList<>(Arrays.asList(temperaments));
    }

    public String getName() {
        return name;
    }

    public void setTemperamentOnNote(Note note) {
        // A missing key makes get return null, and unboxing that into a double throws
        // NullPointerException.
        double shift = shifts.get(note.getBaseNoteName(Note.NoteNaming.AMERICAN));
        note.setTemperamentShiftInCents(shift);
    }

    @Override
    public String toString() {
        return name;
    }
}
