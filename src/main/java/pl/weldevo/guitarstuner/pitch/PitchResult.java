package pl.weldevo.guitarstuner.pitch;

import java.util.Locale;

/**
 * Mutable holder where frequency -1 means no pitch. Detectors refill one instance, so consumers
 * that keep it past the next frame must clone it.
 */
public class PitchResult {

    /**
     * The frequency of the estimated pitch, in Hertz (Hz). If no pitch could be found, -1 will be returned.
     */
    private float frequency;

    /**
     * A value indication the algorithms confidence in the estimate. The range is from 0 to 1. Where 1 means the highest confidence in the estimate.
     */
    private float clarity;

    /**
     * The time of pitch detection.
     */
    private long timestamp;

    /**
     * The RMS of the current frame, in dBspl (dB sound pressure level)
     */
    private float level;

    /**
     * Create a pitch result. Sets the frequency to -1,
     * the probability to -1, the time to 0 and the RMS to -1000.
     */
    public PitchResult() {
        frequency = -1;
        clarity = -1;
        timestamp = 0;
        // -1000 dB sits far below realistic levels, so a fresh result loses any loudest-sample
        // comparison.
        level = -1000;
    }

    /**
     * Copy constructor for Result
     */
    private PitchResult(final PitchResult other) {
        frequency = other.frequency;
        clarity = other.clarity;
        timestamp = other.timestamp;
        level = other.level;
    }

    @Override
    public PitchResult clone() {
        // Copies fields through the private constructor and does not use Object.clone, so no
        // Cloneable is needed.
        return new PitchResult(this);
    }

    /**
     * @return The frequency of the estimated pitch. If no pitch could be found, -1 will be returned.
     */
    public float getFrequency() {
        return frequency;
    }

    /**
     * @return A value indication the algorithms confidence in the estimate. The range is from 0 to 1.
     * Where 1 means the highest confidence in the estimate.
     */
    public float getClarity() {
        return clarity;
    }

    /**
     * Returns RMS of the buffer of audio data, in dBspl (dB sound pressure level)
     * @return A value in dBspl.
     */
    public float getLevel() {
        return level;
    }

    /**
     * Return the timestamp of pitch detection
     * @return timestamp, in milliseconds
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Set the frequency.
     * @param frequency The estimated frequency of this result.
     */
    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    /**
     * Set the probability.
     * @param clarity The probability of this result.
     * Should be in the range 0-1.
     */
    public void setClarity(float clarity) {
        this.clarity = clarity;
    }

    /**
     * Set the RMS.
     * @param level The level of the buffer of audio data
     * in dbSPL (dB sound pressure level), a logarithmic scale.
     */
    public void setLevel(float level) {
        this.level = level;
    }

    /**
     * Set the timestamp
     */
    public void setTimestamp(long time) {
        timestamp = time;
    }

    /**
     * Returns a pretty formatted string describing the current values of this result.
     */
    @Override
    public String toString() {
        // Example: frequency 440, clarity 0.9876 and level -20 print " |440.0|0.988|-20.0| ";
        // Locale.US fixes the decimal point regardless of device locale.
        return String.format(Locale.US," |%.1f|%.3f|%.1f| ",getFrequency(), getClarity(), getLevel());
    }
}
