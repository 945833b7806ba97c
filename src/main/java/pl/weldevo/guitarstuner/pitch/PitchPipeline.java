/*
 * Runs each audio frame through a YIN pitch detector and passes the result, with the frame, to one
 * listener. No audio is buffered, so flush has nothing to do.
 */
package pl.weldevo.guitarstuner.pitch;

import pl.weldevo.guitarstuner.audio.AudioEvent;
import pl.weldevo.guitarstuner.audio.AudioSink;

public class PitchPipeline implements AudioSink {

    private final PitchProcessor processor;

    private final PitchListener listener;

    public PitchPipeline(float audioSampleRate, int bufferSize, double threshold, PitchListener listener) {
        processor = new YinPitchDetector(audioSampleRate,bufferSize,threshold);
        this.listener = listener;
    }

    @Override
    public boolean onAudioFrame(AudioEvent audioFrame) {
        // The detector returns the same result object on every call, so a listener must copy it to
        // keep its values.
        PitchResult pitchResult = processor.process(audioFrame);
        listener.onPitchDetected(pitchResult,audioFrame);
        return true;
    }

    @Override
    public void flush() {
    }
}
