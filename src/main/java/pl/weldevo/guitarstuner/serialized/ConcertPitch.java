package pl.weldevo.guitarstuner.serialized;

/**
 * Holds the concert pitch as a cent shift on MIDI note 69. Other notes take the same shift through
 * applyConcertPitchOnNote.
 */
public class ConcertPitch {
    private static final double MAX_CENTS = 114.18;
    private static final double MIN_CENTS = -122.27;

    private Note baseNote = Note.createNoteFromMidiId(69);
    /**
     * Transient, so Gson leaves the listener out when TunerSettings is saved. It must be set again
     * after loading.
     */
    private transient DataChangedListener dataChangedListener;

    ConcertPitch(){
    }


    /**
     * Clamps into [MIN_CENTS, MAX_CENTS]. A value outside the range is replaced by the nearer
     * bound. It does not call notifyChanges; its callers do.
     */
    private void setShiftInCentsClamped(double value) {
        if(value >= MIN_CENTS && value <= MAX_CENTS)
            baseNote.setConcertShiftInCents(value);
        else {
            if(value < 0)
                baseNote.setConcertShiftInCents(MIN_CENTS);
            else
                baseNote.setConcertShiftInCents(MAX_CENTS);
        }
    }

    private void notifyChanges() {
        if(dataChangedListener != null)
            dataChangedListener.notifyDataChanged();
    }

    public void applyConcertPitchOnNote(Note note) {
        note.setConcertShiftInCents(baseNote.getShiftInCents());
    }

    public double getFrequency() {
        return baseNote.getShiftedFrequencyInHz();
    }

    public double getShiftInCents() {
        return baseNote.getShiftInCents();
    }

    public float getShiftInHz() {
        return (float) (baseNote.getShiftedFrequencyInHz() - baseNote.getBaseFrequencyInHz());
    }


    void setDataChangedListener(DataChangedListener dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    public void setFrequency(double freq) {
        // getShiftInCents(freq) measures from the shifted frequency, so the shift is zeroed first.
        baseNote.setConcertShiftInCents(0);
        baseNote.setConcertShiftInCents(baseNote.getShiftInCents(freq));
        notifyChanges();
    }

    public void setShiftInCents(double shiftInCents) {
        baseNote.setConcertShiftInCents(shiftInCents);
        notifyChanges();
    }

    public void shiftByCents(double val) {
        double newCents = baseNote.getShiftInCents() + val;		//cent = 0.01e12root(2)
        // Keeps two decimals, e.g. 3.14159 becomes 3.14.
        newCents = Math.round(newCents * 100) / 100.0;

        setShiftInCentsClamped(newCents);
        notifyChanges();
    }

    public void shiftByHz(double val) {
        double newHz = baseNote.getShiftedFrequencyInHz() + val;		//cent = 0.01e12root(2)

        double cents;
        // A target within 0.1 Hz of 440 is treated as exactly zero cents.
        if(439.9 < newHz && newHz < 440.1)
            cents = 0;
        else {
            // getShiftInCents(freq) measures from the current shifted frequency. Zeroing the shift
            // first makes the result an absolute offset from the unshifted reference.
            // setShiftInCentsClamped then overwrites this zero.
            baseNote.setConcertShiftInCents(0);
            cents = baseNote.getShiftInCents(newHz);
            cents = Math.round(100 * cents) / 100.0;
        }

        setShiftInCentsClamped(cents);
        notifyChanges();
    }

    interface DataChangedListener {
        void notifyDataChanged();
    }
}
