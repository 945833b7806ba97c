package pl.weldevo.guitarstuner.audio;

/**
 * Receives each frame that the dispatcher reads. Returning false keeps the frame from the sinks
 * added after this one; flush is called once the input ends.
 */
public interface AudioSink {
    boolean onAudioFrame(AudioEvent audioEvent);

    void flush();
}
