package pl.weldevo.guitarstuner.pitch;

import pl.weldevo.guitarstuner.audio.AudioEvent;

/**
 * Called once per frame; the result object is refilled for the next frame, so clone it to keep it.
 */
public interface PitchListener {

    /**
     * React to new pitch information, this is called after the frequency, volume and probability have been set.
     * @param pitchResult A pitch estimation result.
     * @param audioEvent The audio frame used to calculate the pitch estimation.
     */
    void onPitchDetected(PitchResult pitchResult, AudioEvent audioEvent);
}
