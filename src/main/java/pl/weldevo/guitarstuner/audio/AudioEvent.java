package pl.weldevo.guitarstuner.audio;

/**
 * One frame of microphone samples, as floats from -1 to 1.
 */
public class AudioEvent {
    private final float[] buffer;

    public AudioEvent(float[] buffer) {
        this.buffer = buffer;
    }

    public float[] getBuffer() {
        return buffer;
    }

    /**
     * The frame's RMS in dB: 0 for a full-scale frame, minus infinity for silence.
     */
    public double getLevel() {
        double sum = 0;
        for (float sample : buffer) {
            sum += sample * sample;
        }
        return 20 * Math.log10(Math.sqrt(sum / buffer.length));
    }
}
