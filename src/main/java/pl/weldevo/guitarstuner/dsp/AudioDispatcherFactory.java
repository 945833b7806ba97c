package pl.weldevo.guitarstuner.dsp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Builds dispatchers on the microphone.
 */
public class AudioDispatcherFactory {

    /**
     * Records 16-bit mono at sampleRate; each frame holds bufferSize samples and keeps the last
     * overlap samples of the frame before.
     *
     * @throws IllegalStateException when the recorder does not initialise
     */
    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int bufferSize, int overlap) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 2 * bufferSize));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("AudioRecord not initialized");
        }
        recorder.startRecording();
        return new AudioDispatcher(recorder, bufferSize, overlap);
    }
}
