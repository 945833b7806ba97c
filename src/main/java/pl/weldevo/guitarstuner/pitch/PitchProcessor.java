package pl.weldevo.guitarstuner.pitch;

import pl.weldevo.guitarstuner.audio.AudioEvent;

/**
 * YinPitchDetector returns the same object on every call, so keep a clone to hold a result.
 */
interface PitchProcessor {
    /**
     * Gives a pitch estimation of the input frame.
     *
     * @param audioEvent An audio frame.
     * @return A pitch estimation result.
     */
    PitchResult process(AudioEvent audioEvent);
}
