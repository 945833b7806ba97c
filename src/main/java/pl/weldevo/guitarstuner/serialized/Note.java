/*
 * Represents a pitch as an integer MIDI note number plus two cent offsets, a temperament shift and
 * a concert shift, whose sum moves the frequency away from the equal-tempered base. Notes are made
 * from a frequency, a MIDI number or a name with an octave, and conversions go through
 * PitchConversions. A static isBBNote flag, shared by every note, picks the name tables for
 * getFullNoteName and the public name getters, while getBaseNoteName always uses the sharp-only
 * tables. Range checks such as containsFrequency measure from the shifted frequency, so they
 * follow any shift set on the note.
 */
package pl.weldevo.guitarstuner.serialized;

import java.util.Locale;

import pl.weldevo.guitarstuner.tuning2.PitchConversions;

public class Note {
    private static final double MAX_DIFF_IN_CENTS_FOR_NOTE_RANGE = 50;
    private static final double MIN_FREQUENCY_SHIFT_IN_CENTS = -50;
    private static final double MAX_FREQUENCY_SHIFT_IN_CENTS = 50;

    private static boolean isBBNote;

    /**
     * Index 0 to 11 matches midiNoteNumber % 12, from C to the last pitch class; the BB tables
     * differ from the others at indices 3 and 10, and the European tables use H at index 11.
     */
    private static final String[] americanSoundNamesBB =		new String[] { "C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B" };
    private static final String[] europeanSoundNamesBB = 		new String[] { "C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "B", "H" };
    private static final String[] solmizationSoundNamesBB = 	new String[] { "do", "do#", "re", "mib", "mi", "fa", "fa#", "sol", "sol#", "la", "sib", "si" };
    private static final String[] americanSoundNames = 			new String[] { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
    private static final String[] europeanSoundNames = 			new String[] { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "H" };
    private static final String[] solmizationSoundNames = 		new String[] { "do", "do#", "re", "re#", "mi", "fa", "fa#", "sol", "sol#", "la", "la#", "si" };

    private final int midiNoteNumber;
    private double temperamentShiftInCents;
    private double concertShiftInCents;

    /**
     * Rounds to the nearest MIDI number and keeps the fraction as temperament shift in cents; for
     * example, a MIDI value of 68.8 gives note 69 with a shift of -20 cents.
     */
    private Note(double freqInHz) {
        double midiNoteValue = PitchConversions.frequencyToMidi(freqInHz);
        midiNoteNumber = (int) Math.round(midiNoteValue);
        temperamentShiftInCents = (midiNoteValue - midiNoteNumber) * 100;
    }

    private Note(int midiNoteNumber) {
        this.midiNoteNumber = midiNoteNumber;
    }

    public static Note createFromFrequencyInHz(double freqInHz) {
        if(!isInFrequencyRange(freqInHz))
            throw new IllegalArgumentException(String.format(Locale.US, "frequencyInHz must be between %f and %f", 26.0F, 12544.0F));
        return new Note(freqInHz);
    }

    /**
     * The concert shift is turned into semitones and subtracted before rounding, so the nearest
     * note on the shifted scale is chosen; for example, a MIDI value of 69.4 with a +50 cent shift
     * gives 68.9, which rounds to 69. This path has no frequency range check and leaves the
     * temperament shift at 0.
     */
    public static Note createFromFrequencyInHz(double freqInHz, ConcertPitch concertPitch) {
        double concertShiftInCents = concertPitch.getShiftInCents();
        double midiNoteValue = PitchConversions.frequencyToMidi(freqInHz) - concertShiftInCents / 100.0;
        int midiNoteNumber = (int) Math.round(midiNoteValue);

        Note note = new Note(midiNoteNumber);
        note.setConcertShiftInCents(concertShiftInCents);
        return note;
    }

    public static Note createFromString(String noteString) {
        return parseStringNote(noteString);
    }

    public static Note createNoteFromMidiId(int midiNoteId) {
        // Accepts 21 to 104 inclusive; anything else throws.
        if(!isInMidiRange(midiNoteId)) {
            throw new IllegalArgumentException(String.format(Locale.US, "midiNoteNumber must be in midi note range (from %d to %d", 21, 104));
        }
        return new Note(midiNoteId);
    }

    public static String[] getAmericanSoundNames() {
        if(isBBNote)
            return americanSoundNamesBB;
        return americanSoundNames;
    }

    public static String[] getEuropeanSoundNames() {
        if(isBBNote)
            return europeanSoundNamesBB;
        return europeanSoundNames;
    }

    /**
     * Tries the sharp names first and then the flat ones, ignoring case, so "eb" finds 3; an
     * unknown name silently falls back to 0, which is C.
     */
    private static int getNoteIndex(String noteName) {
        for(int i=0; i<americanSoundNames.length; i++)
            if(americanSoundNames[i].equalsIgnoreCase(noteName))
                return i;
        for(int i=0; i< americanSoundNamesBB.length; i++)
            if(americanSoundNamesBB[i].equalsIgnoreCase(noteName))
                return i;
        return 0;
    }

    public static String[] getSolmizationSoundNames() {
        if(isBBNote)
            return solmizationSoundNamesBB;
        return solmizationSoundNames;
    }

    public static boolean isInFrequencyRange(double frequencyInHz) {
        return 26.0 <= frequencyInHz
                && frequencyInHz <= 12544.0;
    }

    public static boolean isInMidiRange(int midiNoteNumber) {
        return midiNoteNumber >= 21
                && midiNoteNumber <= 104;
    }

    private static Note parseStringNote(String noteString) throws IllegalArgumentException {
        // Splitting digits from non-digits turns "C#4" into octave "4" and letter "C#"; with no
        // digits the octave text is empty, parseInt fails, and the error is rethrown as
        // IllegalArgumentException.
        String noteOctaveIndex = noteString.replaceAll("\\D+","");
        String noteLetter = noteString.replaceAll("[0-9]+","");

        int octaveNumber;
        try {
            octaveNumber = Integer.parseInt(noteOctaveIndex);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Error parsing argument:" + noteString);
        }

        // Octave -1 starts at MIDI 0, so "A4" gives 4*12+12+9 = 69; the result is not checked with
        // isInMidiRange.
        int midiNoteNumber = octaveNumber * 12 + 12 + getNoteIndex(noteLetter);
        return new Note(midiNoteNumber);
    }

    /**
     * Returns true only when the stored value actually changes.
     */
    public static boolean setIsBBNote(boolean isBBNote) {
        if(isBBNote != Note.isBBNote) {
            Note.isBBNote = isBBNote;
            return true;
        }
        return false;
    }

    public boolean containsFrequency(double freqInHz) {
        // True when the frequency lies within 50 cents of the shifted frequency on either side.
        return isInCentsRange(freqInHz, MAX_DIFF_IN_CENTS_FOR_NOTE_RANGE);
    }

    public double getBaseFrequencyInHz() {
        return PitchConversions.midiKeyToFrequency(midiNoteNumber);
    }

    /**
     * Uses the sharp-only tables whatever isBBNote is; Temperament looks up its map with the
     * AMERICAN result.
     */
    public String getBaseNoteName(NoteNaming naming) {
        int index = midiNoteNumber % 12;
        switch (naming) {
            case AMERICAN:
                return americanSoundNames[index];
            case EUROPEAN:
                return europeanSoundNames[index];
            case SOLMIZATION:
                return solmizationSoundNames[index];
            default:
                return null;
        }
    }

    public String getFullNoteName(NoteNaming naming) {
        int index = midiNoteNumber % 12;
        switch (naming) {
            case AMERICAN:
                // Appends the octave, so MIDI 69 becomes "A4" (or "la4" in solmization).
                return getAmericanSoundNames()[index] + getOctaveIndex();
            case EUROPEAN:
                return getEuropeanSoundNames()[index] + getOctaveIndex();
            case SOLMIZATION:
                return getSolmizationSoundNames()[index] + getOctaveIndex();
            default:
                return null;
        }
    }

    /**
     * getShiftedFrequencyInHz adds the +50 on top of the note's own shift, so the range bounds are
     * ±50 cents around the shifted pitch, not the base.
     */
    public double getMaxFrequencyInNoteRange() {
        return getShiftedFrequencyInHz(MAX_FREQUENCY_SHIFT_IN_CENTS);
    }

    public int getMidiNoteNumber() {
        return midiNoteNumber;
    }

    public double getMinFrequencyInNoteRange() {
        return getShiftedFrequencyInHz(MIN_FREQUENCY_SHIFT_IN_CENTS);
    }

    /**
     * Integer division: 69 / 12 = 5, giving octave 4.
     */
    public int getOctaveIndex() {
        return (midiNoteNumber / 12) - 1;
    }

    /**
     * The difference of cent values between freqInHz and the shifted frequency, so a shifted note
     * reports offsets from its shifted pitch; ConcertPitch zeroes the shift first to get an
     * absolute offset.
     */
    public double getShiftInCents(double freqInHz) {
        return PitchConversions.frequencyToCents(freqInHz) - PitchConversions.frequencyToCents(getShiftedFrequencyInHz());
    }

    public double getShiftInCents() {
        return temperamentShiftInCents + concertShiftInCents;
    }

    public double getShiftedFrequencyInHz(double shiftInCents) {
        // Cents divided by 100 become fractional MIDI units; for note 69 with a total shift of 20
        // and an extra 50, MIDI 69.7 is converted.
        return PitchConversions.midiToFrequency(midiNoteNumber + (shiftInCents + getShiftInCents())/100.0);
    }

    public double getShiftedFrequencyInHz() {
        return PitchConversions.midiToFrequency(midiNoteNumber + getShiftInCents()/100.0);
    }

    public boolean isInCentsRange(double freqInHz, double centsRange) {
        return Math.abs(getShiftInCents(freqInHz)) <= centsRange;
    }

    public void setConcertShiftInCents(double concertShiftInCents) {
        this.concertShiftInCents = concertShiftInCents;
    }

    public void setTemperamentShiftInCents(double temperamentShiftInCents) {
        this.temperamentShiftInCents = temperamentShiftInCents;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point as a dot.
        return String.format(Locale.US, "%s, freq: %.1f, midiId: %d", getFullNoteName(NoteNaming.AMERICAN), getShiftedFrequencyInHz(), getMidiNoteNumber());
    }

    public enum NoteNaming {
        AMERICAN {
            @Override
            public String toString() {
                return "American";
            }
        }, EUROPEAN {
            @Override
            public String toString() {
                return "European";
            }
        }, SOLMIZATION {
            @Override
            public String toString() {
                return "Solmization";
            }
        }
    }

}
