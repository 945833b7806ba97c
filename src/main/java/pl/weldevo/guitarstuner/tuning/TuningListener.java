/*
 * Receives each measured frequency and, when the target changes, the target with its low and high
 * bounds.
 */
package pl.weldevo.guitarstuner.tuning;

import pl.weldevo.guitarstuner.serialized.Note;

public interface TuningListener {
    void onFrequencyChanged(double frequency);

    void onTargetNoteChanged(double lowFrequency, double targetFrequency, double highFrequency, String noteName, Note note);
}
