package pl.weldevo.guitarstuner.pitch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Random;

import pl.weldevo.guitarstuner.audio.AudioEvent;

public class YinPitchDetectorTest {
    private static final int SIZE = 12288;
    private final YinPitchDetector detector = new YinPitchDetector(44100, SIZE, 0.2);

    /** A frame of 16-bit samples: a tone of the given frequency with its octave at the given weight. */
    private static AudioEvent tone(double hz, double octaveWeight) {
        float[] frame = new float[SIZE];
        for (int i = 0; i < SIZE; i++) {
            double t = 2 * Math.PI * hz * i / 44100;
            frame[i] = (short) (8000 * (Math.sin(t) + octaveWeight * Math.sin(2 * t))) / 32768f;
        }
        return new AudioEvent(frame);
    }

    @Test
    public void findsTheFundamentalOfATone() {
        assertEquals(110, detector.process(tone(110, 0)).getFrequency(), 0.05);
        // A strong octave overtone, as a plucked string has, still gives the fundamental.
        assertEquals(82.41, detector.process(tone(82.41, 2)).getFrequency(), 0.05);
    }

    @Test
    public void reportsNoPitchForSilenceOrNoise() {
        PitchResult silence = detector.process(new AudioEvent(new float[SIZE]));
        assertEquals(-1, silence.getFrequency(), 0);
        assertEquals(0, silence.getClarity(), 0);

        Random random = new Random(1);
        float[] noise = new float[SIZE];
        for (int i = 0; i < SIZE; i++) {
            noise[i] = random.nextFloat() - 0.5f;
        }
        assertEquals(-1, detector.process(new AudioEvent(noise)).getFrequency(), 0);
    }
}
