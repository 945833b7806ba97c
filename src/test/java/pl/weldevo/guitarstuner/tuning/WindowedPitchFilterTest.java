/*
 * Feeds PitchResult samples to a WindowedPitchFilter and checks which samples move its reported
 * frequency; -1 means no pitch yet.
 */
package pl.weldevo.guitarstuner.tuning;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.weldevo.guitarstuner.pitch.PitchResult;

public class WindowedPitchFilterTest {
    private final WindowedPitchFilter filter = new WindowedPitchFilter();

    private void add(float hz, float clarity, long time) {
        PitchResult sample = new PitchResult();
        sample.setFrequency(hz);
        sample.setClarity(clarity);
        sample.setLevel(-20);
        sample.setTimestamp(time);
        filter.addSample(sample);
    }

    @Test
    public void ignoresUnclearSamplesAndOctaveJumps() {
        // Neither sample is taken: the first is too unclear, and the second is too low in pitch
        // even at clarity 0.9.
        add(110, 0.05f, 0);
        add(15, 0.9f, 0);
        assertEquals(-1, filter.getFrequency(), 0);
        for (int i = 0; i < 6; i++) {
            add(110 + i * 0.1f, 0.9f, i * 100);
        }
        // 110.5 is the newest of the six samples, not their mean of 110.25.
        assertEquals(110.5, filter.getFrequency(), 0.01);
        // At about twice the held pitch, this very clear sample is treated as an octave jump and
        // ignored.
        add(221, 0.99f, 700);
        assertEquals(110.5, filter.getFrequency(), 0.01);
    }

    @Test
    public void followsANewPitch() {
        for (int i = 0; i < 6; i++) {
            add(110, 0.9f, i * 100);
        }
        // After a gap of 2000 from the last 110 sample, two samples at 147 are enough for the
        // filter to follow.
        add(147, 0.9f, 2500);
        add(147, 0.9f, 2600);
        assertEquals(147, filter.getFrequency(), 0.01);
    }
}
