package pl.weldevo.guitarstuner.dsp;

import android.media.AudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.weldevo.guitarstuner.audio.AudioEvent;
import pl.weldevo.guitarstuner.audio.AudioSink;

/**
 * Reads frames from a started recorder and hands each to the sinks in turn until stop(). Each
 * frame after the first moves on by bufferSize - overlap new samples.
 */
public class AudioDispatcher implements Runnable {
    private final AudioRecord recorder;
    private final short[] samples;
    private final float[] buffer;
    private final int overlap;
    private final List<AudioSink> sinks = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    AudioDispatcher(AudioRecord recorder, int bufferSize, int overlap) {
        this.recorder = recorder;
        this.samples = new short[bufferSize];
        this.buffer = new float[bufferSize];
        this.overlap = overlap;
    }

    public void addAudioProcessor(AudioSink sink) {
        sinks.add(sink);
    }

    /**
     * Stopping the recorder also ends a read that is waiting for samples; run() then releases it.
     */
    public void stop() {
        synchronized (recorder) {
            stopped = true;
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
        }
    }

    @Override
    public void run() {
        int kept = 0;
        while (!stopped && read(kept)) {
            AudioEvent event = new AudioEvent(buffer);
            for (AudioSink sink : sinks) {
                if (!sink.onAudioFrame(event)) {
                    break;
                }
            }
            System.arraycopy(buffer, buffer.length - overlap, buffer, 0, overlap);
            kept = overlap;
        }
        synchronized (recorder) {
            recorder.release();
        }
        for (AudioSink sink : sinks) {
            sink.flush();
        }
    }

    /**
     * Fills the buffer after its first kept samples; false when the recorder gives no more.
     */
    private boolean read(int kept) {
        int count = buffer.length - kept;
        int done = 0;
        while (done < count) {
            int read = recorder.read(samples, done, count - done);
            if (read <= 0 || stopped) {
                return false;
            }
            done += read;
        }
        for (int i = 0; i < count; i++) {
            buffer[kept + i] = samples[i] / 32768f;
        }
        return true;
    }
}
