/*
 * Builds instrument definitions, each a name, a sound prefix, a note-naming flag and an ordered
 * list of notes, from JSON that Gson reads into the private Wrapper shape. assignValues then
 * converts each note string, such as "E2", into a Note with Note.createFromString. Later lookups
 * compare notes only by MIDI number.
 */
package pl.weldevo.guitarstuner.serialized;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Instrument {
    public static final int INVALID_INDEX = -1;
    private String name;
    private String soundsPrefix;
    private boolean isBBNoteType;
    private ArrayList<Note> noteArrayList;

    public Instrument(Wrapper wrapper) {
        assignValues(wrapper);
    }

    private void assignValues(Wrapper w) {
        name = w.name;
        soundsPrefix = w.soundsPrefix;
        isBBNoteType = w.isBBNoteType;
        noteArrayList = new ArrayList<>();

        // The JSON order is kept, so index i matches the i-th string; in the default guitar "E2"
        // becomes MIDI 40 at index 0 and "E4" becomes MIDI 64 at index 5.
        for(String note : w.notes)
            noteArrayList.add(Note.createFromString(note));
    }

    public static ArrayList<Instrument> createDefaultInstruments() {
        Gson gson = new Gson();
        ArrayList<Instrument> list = new ArrayList<>();
        // Only name and notes are given, so for this default soundsPrefix stays null and
        // isBBNoteType stays false.
        String json = "{ \"name\": \"Guitar, Standard\", \"notes\": [ \"E2\", \"A2\", \"D3\", \"G3\", \"B3\", \"E4\" ] }";
        list.add(createInstrument(gson.fromJson(json, Wrapper.class)));
        return list;
    }

    private static Instrument createInstrument(Wrapper w) {
        return new Instrument(w);
    }

    public static ArrayList<Instrument> load(InputStream inputStream) {
        Gson gson = new Gson();
        InputStreamReader reader = new InputStreamReader(inputStream);

        // Expects a top-level JSON array of objects whose fields are named like those of Wrapper.
        Wrapper[] array = gson.fromJson(reader, Wrapper[].class);

        ArrayList<Instrument> instruments = new ArrayList<>();
        for(Wrapper w : array)
            instruments.add(createInstrument(w));
        return instruments;
    }

    public boolean contains(Note note) {
        return findNoteIndex(note) != INVALID_INDEX;
    }

    /**
     * Only MIDI numbers are compared, so concert and temperament shifts are ignored and the first
     * matching index wins; a null note gives INVALID_INDEX.
     */
    public int findNoteIndex(Note note) {
        if(note == null) {
            return INVALID_INDEX;
        } else {
            for(int i = 0; i < noteArrayList.size(); i++) {
                if(noteArrayList.get(i).getMidiNoteNumber() == note.getMidiNoteNumber())
                    return i;
            }
        }
        return INVALID_INDEX;
    }

    public String getFullString() {
        return "Instrument{" +
                "name='" + name + '\'' +
                ", soundsPrefix='" + soundsPrefix + '\'' +
                ", isBBNoteType=" + isBBNoteType +
                ", noteArrayList=" + noteArrayList +
                '}';
    }

    public String getName() {
        return name;
    }

    public Note getNote(int index) {
        // An index outside the list yields null instead of an exception.
        if(noteArrayList != null && 0 <= index && index < noteArrayList.size())
            return noteArrayList.get(index);
        return null;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this instrument.
     */
    public ArrayList<Note> getNoteArrayList() {
        return noteArrayList;
    }

    public String getSoundsPrefix() {
        return soundsPrefix;
    }

    public boolean isBBNoteType() {
        return isBBNoteType;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Gson fills these by field name; notes must be present, because assignValues iterates over
     * it.
     */
    private class Wrapper {
        private String name;
        private String[] notes;
        private String soundsPrefix;
        private boolean isBBNoteType;
    }
}
