package pl.weldevo.guitarstuner.tuning;

import pl.weldevo.guitarstuner.pitch.PitchResult;

/**
 * Smooths a stream of per-frame pitch results into one steadier frequency.
 */
public interface PitchFilter {

    /**
     * Get filtered pitch as frequency in Hz
     * @return filtered pitch
     */
    float getFrequency();

    /**
     * Forget previous samples, if present, and start fresh with filtering
     */
    void reset();

    /**
     * Add new pitch sample to sampling window
     * @param sample new sample
     */
    void addSample(PitchResult sample);

}
