/*
 * Turns microphone pitch estimates into a tuner target note and frequency updates for a
 * TuningListener and a TunerControl. startListening builds an audio dispatcher with a pitch
 * pipeline and runs it on its own thread. In onPitchDetected each estimate goes through the
 * PitchFilter; when it is in note range and has moved enough, it is posted to the main looper,
 * where the target may follow it and listeners are told. Every target change goes through
 * setTargetNote, which applies the current temperament and concert pitch before notifying.
 * Settings changes from the inherited binder arrive through the TunerSettingListener callbacks,
 * which forward them to an optional outer listener and save them.
 */
package pl.weldevo.guitarstuner.tuning;

import android.content.Context;
import android.os.Handler;

import pl.weldevo.guitarstuner.dsp.AudioDispatcher;
import pl.weldevo.guitarstuner.dsp.AudioDispatcherFactory;
import pl.weldevo.guitarstuner.audio.AudioEvent;
import pl.weldevo.guitarstuner.pitch.PitchListener;
import pl.weldevo.guitarstuner.pitch.PitchPipeline;
import pl.weldevo.guitarstuner.pitch.PitchResult;
import pl.weldevo.guitarstuner.serialized.ConcertPitch;
import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;
import pl.weldevo.guitarstuner.serialized.Temperament;

/**
 * Connects microphone pitch detection to the tuner view and its listeners. Mode decides how the
 * target note is chosen: AUTO follows the detected pitch, MANUAL and PLAY take it from user
 * selection, and OFF and PLAY keep startIfEnabled from starting detection.
 */
public class TunerManager extends TunerSettingsBinder implements PitchListener, TunerSettingListener, NoteSelectionListener {

    /**
     * Smooths raw pitch results and is reset each time a dispatcher is started.
     */
    private final PitchFilter pitchFilter;
    /**
     * Bound to the main looper, so posted detection results update listeners and tunerControl on
     * that thread.
     */
    private final Handler handler;
    /**
     * Starts OFF. startListening turns any mode but MANUAL into AUTO without going through
     * setMode.
     */
    private Mode mode;
    private TunerControl tunerControl;
    /**
     * Non-null only while detection runs. startListening does nothing while it is set, and
     * stopDispatcher clears it.
     */
    private AudioDispatcher dispatcher;
    /**
     * Set only in setTargetNote, so it already carries the current temperament and concert pitch.
     */
    private Note targetNote;
    private TuningListener frequencyListener;
    /**
     * Last frequency posted to the main thread, written from the pitch callback and compared
     * against by isSignificantChange.
     */
    private float lastFrequency;
    /**
     * Outer listener that setting callbacks are forwarded to, while the settings object itself
     * reports to this manager.
     */
    private TunerSettingListener settingListener;


    public TunerManager(Context context, PitchFilter pitchFilter, TunerControl tunerControl) {
        super(context);

        // Uses the base method on purpose, so the settings object reports changes back to this
        // manager; the override below only stores the outside listener that gets forwarded to.
        super.setSettingListener(this);

        this.pitchFilter = pitchFilter;
        this.tunerControl = tunerControl;
        mode = Mode.OFF;
        lastFrequency = 0;
        handler = new Handler(context.getMainLooper());

        // MIDI 69 is A4 in the MIDI standard, so there is a target before any detection or
        // selection.
        setTargetNote(Note.createNoteFromMidiId(69));

        // Runs before any outer listener can be set, so only tunerControl hears of the starting
        // instrument.
        notifyInstrumentChanged();
    }

    private int wrapMidiNoteNumber(int midiNoteNumber) {
        return wrapMidiNumber(midiNoteNumber);
    }

    // Wraps around the MIDI range 21..104 in both directions
    private int wrapMidiNumber(int midiNoteNumber) {
        if (midiNoteNumber > 104) {
            midiNoteNumber = 21;
        } else if (midiNoteNumber < 21) {
            midiNoteNumber = 104;
        }
        return midiNoteNumber;
    }

    private boolean isFrequencyOutsideTarget(float frequency) {
        // A null target counts as outside, so AUTO then always picks a note.
        return (targetNote == null || !targetNote.containsFrequency(frequency));
    }

    private void onFrequencyDetected(float frequency) {
        updateFrequency(frequency);
    }

    private void updateFrequency(float frequency) {
        // In AUTO the target moves only when the frequency leaves its range. A drift inside the A4
        // range keeps A4, while a jump to an E builds a new target from that frequency and the
        // concert pitch.
        if (mode == Mode.AUTO && isFrequencyOutsideTarget(frequency)) {
            setTargetNote(Note.createFromFrequencyInHz(frequency, getSettings().getConcertPitch()));
        }

        if (frequencyListener != null) {
            frequencyListener.onFrequencyChanged(frequency);
        }
    }

    private void notifyInstrumentChanged() {
        tunerControl.onInstrumentChanged(getSettings().getInstrument());

        if (settingListener != null) {
            settingListener.onInstrumentChanged(getSettings().getInstrument());
        }
    }

    private void setTargetNote(Note note) {
        targetNote = note;
        // Temperament is applied before concert pitch, and both are applied to the note before any
        // listener reads its frequencies.
        applyTuningToNote(note);

        if (frequencyListener != null) {
            frequencyListener.onTargetNoteChanged(
                    note.getMinFrequencyInNoteRange(),
                    note.getShiftedFrequencyInHz(),
                    note.getMaxFrequencyInNoteRange(),
                    note.getFullNoteName(getSettings().getNoteNaming()),
                    note);

            // PLAY has no microphone input, so the target's frequency is also reported as the
            // current one.
            if (mode == Mode.PLAY) {
                frequencyListener.onFrequencyChanged(note.getShiftedFrequencyInHz());
            }
        }

        tunerControl.setTargetNote(note);
    }

    private void notifyFrequency(float frequency) {
        if (frequencyListener != null) {
            frequencyListener.onFrequencyChanged(frequency);
        }
    }

    private boolean isSignificantChange(float frequency) {
        // Compared with the last posted value, not the last sample. With 110.00 posted, 110.05 and
        // 110.09 are dropped but 110.12 passes, so slow drift still gets through.
        return Math.abs(frequency - lastFrequency) > 0.1f;
    }

    private void selectNoteIndex(int selectedPosition) {
        Note note = getSettings().getInstrument().getNote(selectedPosition);
        // A null note from the instrument leaves the target unchanged.
        if (note != null)
            setTargetNote(note);
    }

    private void notifyTargetFrequency() {
        if (frequencyListener != null) {
            frequencyListener.onFrequencyChanged((float) targetNote.getShiftedFrequencyInHz());
        }
    }

    private void resetToDefaultNote() {
        // Keeps a target that belongs to the current instrument; otherwise falls back to its first
        // note.
        if (!getSettings().getInstrument().contains(targetNote)) {
            setTargetNote(getSettings().getInstrument().getNote(0));
        }
    }

    private void stopDetectionAndNotify() {
        // Detection stops, then the target's frequency is reported as the current one, because
        // PLAY shows the note itself rather than a measured pitch.
        stopDispatcher();
        if (frequencyListener != null) {
            frequencyListener.onFrequencyChanged((float) targetNote.getShiftedFrequencyInHz());
        }
    }

    public void startListening() throws IllegalStateException {
        if (dispatcher == null) {
            try {
                // Buffers of 12288 samples with an overlap of 8192 at 44.1 kHz. The 0.2 threshold
                // goes to the pitch pipeline unchanged.
                int bufferSize = 8192 + 4096;
                int sampleRate = 44100;
                pitchFilter.reset();
                dispatcher = startDispatcher(bufferSize, 8192, sampleRate, 0.2f, this);
                // OFF and PLAY become AUTO here, while MANUAL keeps its user-chosen target.
                // tunerControl is not told of this change.
                if (mode != Mode.MANUAL) {
                    mode = Mode.AUTO;
                }
            } catch (IllegalStateException ex) {
                // The failure is rethrown as a new IllegalStateException with a fixed message.
                throw new IllegalStateException("Initialization error AudioRecord from Microphone");
            }
        }
    }

    private AudioDispatcher startDispatcher(int bufferSize, int bufferOverlap, int sampleRate, float threshold, PitchListener listener)
            throws IllegalStateException, IllegalArgumentException {
        AudioDispatcher dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(sampleRate, bufferSize, bufferOverlap);

        PitchPipeline pipeline = new PitchPipeline(sampleRate, bufferSize, threshold, listener);
        dispatcher.addAudioProcessor(pipeline);

        // The dispatcher runs as a Runnable on a new thread and is returned so stopDispatcher can
        // stop it.
        new Thread(dispatcher, "Audio Dispatcher").start();

        return dispatcher;
    }

    private void stopDispatcher() {
        if (dispatcher != null) {
            dispatcher.stop();
            // Clearing the field lets startListening create a fresh dispatcher next time.
            dispatcher = null;
        }
    }

    public void applyTuningToNote(Note note) {
        getSettings().getTemperament().setTemperamentOnNote(note);
        getSettings().getConcertPitch().applyConcertPitchOnNote(note);
    }

    public Note getTargetNote() {
        return targetNote;
    }

    public Mode getMode() {
        return mode;
    }

    public void stepUp() {
        // From MIDI 104 the step gives 105, which wraps to 21, and stepDown from 21 wraps to 104.
        // The note is built from the MIDI number, not taken from the instrument.
        setTargetNote(Note.createNoteFromMidiId(wrapMidiNoteNumber(targetNote.getMidiNoteNumber() + 1)));
    }

    public void stepDown() {
        setTargetNote(Note.createNoteFromMidiId(wrapMidiNoteNumber(targetNote.getMidiNoteNumber() - 1)));
    }

    /**
     * Takes up the saved settings and applies them as when they change here, then starts as
     * startIfEnabled does.
     */
    public void onStart() {
        reloadSettings();
        // reloadSettings swaps in a new settings object, so this manager is attached to it again.
        super.setSettingListener(this);
        // Temperament comes first, so it is in place when onInstrumentChanged retargets to the
        // instrument's first note; onConcertPitchChanged then reapplies tuning to that note. Each
        // call also forwards to the outer listener and saves.
        onTemperamentChanged(getSettings().getTemperament());
        onInstrumentChanged(getSettings().getInstrument());
        onConcertPitchChanged(getSettings().getConcertPitch());
        startIfEnabled();
    }

    public void startIfEnabled() {
        if (mode != Mode.OFF && mode != Mode.PLAY) {
            startListening();
        }
    }

    public void stopListening() {
        stopDispatcher();
    }

    public void setFrequencyListener(TuningListener frequencyListener) {
        this.frequencyListener = frequencyListener;
    }

    @Override
    public void setSettingListener(TunerSettingListener settingListener) {
        this.settingListener = settingListener;
    }

    @Override
    public void onPitchDetected(PitchResult pitchDetectionResult, AudioEvent audioEvent) {
        // Every result enters the filter, even results that are not posted.
        pitchFilter.addSample(pitchDetectionResult);
        final float frequency = pitchFilter.getFrequency();
        // Drops out-of-range frequencies and changes of 0.1 Hz or less. lastFrequency is updated
        // here, before the posted task runs.
        if (Note.isInFrequencyRange(frequency) && isSignificantChange(frequency)) {
            lastFrequency = frequency;
            // Target and listener updates run later on the main looper's thread, using the
            // captured final frequency.
            handler.post(() -> onFrequencyDetected(frequency));
        }
    }

    public void selectNote(int selectedPosition) {
        // Out-of-range positions do nothing at all.
        if (selectedPosition >= 0 && selectedPosition < getSettings().getInstrument().getNoteArrayList().size()) {
            // In AUTO the target stays with detection, yet the string is still selected and the
            // current target's frequency is reported.
            if (getMode() != Mode.AUTO)
                selectNoteIndex(selectedPosition);

            tunerControl.selectString(selectedPosition);

            notifyFrequency((float) targetNote.getShiftedFrequencyInHz());
        }
    }

    @Override
    public void onNoteSelected(int midiNoteNumber) {
        // In AUTO a user pick is ignored entirely, tunerControl included.
        if (mode != Mode.AUTO) {
            // The value is a MIDI note number, not an index into the instrument.
            setTargetNote(Note.createNoteFromMidiId(midiNoteNumber));
            tunerControl.onNoteSelected(midiNoteNumber);
        }
    }

    public void setMode(Mode mode) {
        // Re-setting the current mode does nothing and does not notify tunerControl.
        if (mode == this.mode) {
            return;
        }

        this.mode = mode;
        tunerControl.setMode(mode);

        // OFF only updates the stored mode and tunerControl.
        switch (mode) {
            case AUTO:
                // Reports the target's frequency at once, before detection has sent any.
                notifyTargetFrequency();
                break;

            case MANUAL:
                resetToDefaultNote();
                break;

            case PLAY:
                stopDetectionAndNotify();
                break;

        }
    }

    @Override
    public void onConcertPitchChanged(ConcertPitch concertPitch) {
        if (settingListener != null) {
            settingListener.onConcertPitchChanged(concertPitch);
        }

        // Setting the same note again reapplies tuning with the new concert pitch and re-notifies
        // listeners with its shifted frequencies.
        if (targetNote != null) {
            setTargetNote(targetNote);
        }

        saveSettings();
    }

    @Override
    public void onInstrumentChanged(Instrument instrument) {
        tunerControl.onInstrumentChanged(instrument);

        if (settingListener != null) {
            settingListener.onInstrumentChanged(instrument);
        }

        // Retargets to the instrument's first note in every mode, AUTO included, before saving.
        selectNoteIndex(0);

        saveSettings();
    }

    public void onPause() {
        tunerControl.onPause();
    }

    public void onResume() {
        tunerControl.onResume();
    }

    @Override
    public void onTemperamentChanged(Temperament temperament) {
        // Only forwards and saves. The current target takes the new temperament the next time
        // setTargetNote runs on it.
        if (settingListener != null) {
            settingListener.onTemperamentChanged(temperament);
        }

        saveSettings();
    }


    public enum Mode {AUTO, MANUAL, PLAY, OFF}


}
