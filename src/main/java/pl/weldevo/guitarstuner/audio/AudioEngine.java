package pl.weldevo.guitarstuner.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the reference tone: a sine wave written to an AudioTrack on its own thread until stopped.
 */
public class AudioEngine {
    private static final int SAMPLE_RATE = 44100;

    private volatile double frequency;
    /**
     * The thread that writes the tone; it ends once it is no longer this one.
     */
    private volatile Thread oscillatorThread;

    /**
     * Leaving play mode silences the tone.
     */
    public void setPlayMode(boolean playMode) {
        if (!playMode) {
            stopOscillator();
        }
    }

    public boolean isOscillatorPlaying() {
        return oscillatorThread != null;
    }

    public void startOscillator(double frequency) {
        this.frequency = frequency;
        Thread thread = new Thread(this::playTone, "Oscillator");
        oscillatorThread = thread;
        thread.start();
    }

    public void setOscillatorFrequency(double frequency) {
        this.frequency = frequency;
    }

    public void stopOscillator() {
        oscillatorThread = null;
    }

    private void playTone() {
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        byte[] data = new byte[bufferSize];
        double phase = 0;
        track.play();
        while (oscillatorThread == Thread.currentThread()) {
            // 16-bit little-endian samples at half scale; the phase runs on so a new frequency
            // joins without a click.
            for (int i = 0; i < data.length; i += 2) {
                short sample = (short) (Math.sin(phase) * Short.MAX_VALUE / 2);
                data[i] = (byte) sample;
                data[i + 1] = (byte) (sample >> 8);
                phase = (phase + 2 * Math.PI * frequency / SAMPLE_RATE) % (2 * Math.PI);
            }
            track.write(data, 0, data.length);
        }
        track.stop();
        track.release();
    }
}
