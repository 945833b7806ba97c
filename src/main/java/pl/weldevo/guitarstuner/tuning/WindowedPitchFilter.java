/*
 * Smooths raw pitch detections using a sliding window of recent audible samples and one tracked
 * best result. Each accepted sample is cloned and appended, dropping the oldest once the window is
 * full, then weighed in updateBest. While the window is under half full, the clearest sample wins.
 * After that, a long stretch away from best or a sudden louder different pitch rebuilds the window
 * from old best, the newest and the previous sample. Otherwise best moves to the candidate or to
 * the clearest or loudest matching sample, whichever is clearer, unless that lands near a harmonic
 * of the current best. getFrequency reports best.
 */
package pl.weldevo.guitarstuner.tuning;

import java.util.ArrayList;
import java.util.Collections;

import pl.weldevo.guitarstuner.pitch.PitchResult;
import pl.weldevo.guitarstuner.tuning2.PitchConversions;

public class WindowedPitchFilter implements PitchFilter {

    private int windowSize;

    /**
     * Starts as an empty result with frequency -1. resetWithPeaks lowers its clarity in place.
     */
    private PitchResult best;

    private ArrayList<PitchResult> window;

    /**
     * Accepted samples since the last reset.
     */
    private int sampleCount;

    public WindowedPitchFilter() {
        this(10);
    }

    public WindowedPitchFilter(int windowSize) {
        // At least 5 makes windowSize / 2 >= 2, which guarantees the window.get(count - 2) lookup in
        // updateBest has a previous sample.
        if (windowSize < 5) {
            throw new IllegalArgumentException("windowSize must be greater than 4");
        }
        this.windowSize = windowSize;
        best = new PitchResult();
        window = new ArrayList<>();
    }

    /**
     * The ratio higher/lower counts as an octave in (1.8, 2.2) or (0.45, 0.55), and as a twelfth
     * in (2.7, 3.3) or (0.305, 0.375); all bounds are exclusive. For example, 330 against 110
     * gives 3.0, a harmonic.
     */
    private static boolean isHarmonic(float higher, float lower) {
        // check possible harmonic by octave and musical fifth
        if (lower * 1.8f < higher && higher < lower * 2.2f)         // octave
            return true;
        if (lower * 0.45f < higher && higher < lower * 0.55f)       // octave
            return true;
        if (lower * 2.7f < higher && higher < lower * 3.3f)         // musical fifth interval + octave
            return true;
        return lower * 0.305f < higher && higher < lower * 0.375f;  // musical fifth interval + octave, below

    }

    private void preferCandidate(PitchResult highestLevel, PitchResult highestClarity, PitchResult candidate) {
        if (isSamePitch(candidate, highestClarity)) {
            keepBetter(candidate, highestClarity, 0.05f);
        } else if (isSamePitch(candidate, highestLevel)) {
            keepBetter(candidate, highestLevel, 0.05f);
        }
    }

    private void updateBest(PitchResult candidate) {
        final int count = window.size();
        if (count <= 0) {
            return;
        }
        // With the default size 10, the first four accepted samples just take the clearest so far.
        if (count < windowSize / 2) {
            // window is still shorter than half of window size, wait for it to update
            best = highestClarity(window).clone(); // pick best sample with highest clarity
            return;
        }
        // The candidate is the last element, so count - 2 is the sample just before it.
        final PitchResult previous = window.get(count - 2);
        if (shouldResetWindow(candidate, previous)) {
            // very different pitch, suspect incorrect tuning start, exclude outlier
            resetWithPeaks(candidate, previous);
            return;
        }
        final PitchResult highestLevel = highestLevel(window);
        final PitchResult highestClarity = highestClarity(window);
        if (isSamePitch(candidate, highestLevel) && isSamePitch(candidate, highestClarity)) {
            keepBetter(candidate, highestClarity, 0);
        } else {
            preferCandidate(highestLevel, highestClarity, candidate);
        }
    }

    private boolean shouldResetWindow(PitchResult candidate, PitchResult previous) {
        boolean isSamePitch = isSamePitch(candidate, best);
        // Measured from when best was detected. For example, best at 1000 ms and a candidate a
        // semitone away at 2600 ms gives 1600 > 1500, forcing a reset.
        long timeInterval = candidate.getTimestamp() - best.getTimestamp();
        if (timeInterval > 1500 && !isSamePitch)  {
            return true; // if enough time has passed with no consistent readings, give other pitches priority by ignoring best
        } else if (isMuchLouder(candidate, previous, 2.0f)) {
            if (isSamePitch) {
                return false;
            }
            // A louder harmonic of best that is also clearer by more than 0.05 is kept without a
            // reset.
            if (isHarmonic(candidate.getFrequency(), best.getFrequency()) && candidate.getClarity() > best.getClarity() + 0.05f) {
                return false;
            }
            // loudest sample suddenly much louder, likely different pitch
            return true;
        }

        return false;
    }

    private void keepBetter(PitchResult candidate, PitchResult existing, float clarityPenalty) {
        // The penalty is added to the candidate. With 0.05, a candidate at 0.90 beats an existing
        // 0.93; with 0 it needs strictly more clarity.
        boolean candidateWins = (candidate.getClarity() + clarityPenalty) > existing.getClarity();
        PitchResult newBest = candidateWins ? candidate : existing;
        // Octave and twelfth jumps away from best are refused. The same pitch as best passes,
        // since a ratio of 1 is in no band.
        if (!isHarmonic(newBest.getFrequency(), best.getFrequency())) {
            best = newBest;
        }

    }

    private static PitchResult lastItem(ArrayList<PitchResult> list) {
        return list.get(list.size() - 1);
    }

    private static PitchResult highestClarity(ArrayList<PitchResult> samples) {
        // Sorting a shallow copy leaves the window's arrival order intact, which updateBest needs
        // for the previous sample. Callers pass only non-empty lists.
        ArrayList<PitchResult> byClarity = (ArrayList<PitchResult>) samples.clone();
        Collections.sort(byClarity, (o1, o2) -> Float.compare(o1.getClarity(), o2.getClarity()));
        return lastItem(byClarity);
    }

    static PitchResult highestLevel(ArrayList<PitchResult> samples) {
        ArrayList<PitchResult> byLevel = (ArrayList<PitchResult>) samples.clone();
        if (byLevel.size() > 0) {
            Collections.sort(byLevel, (o1, o2) -> Double.compare(o1.getLevel(), o2.getLevel()));
            return lastItem(byLevel);
        }
        // An empty list yields a fresh result with level -1000.
        return new PitchResult();
    }

    private boolean isMuchLouder(PitchResult candidate, PitchResult previous, float margin) {
        return candidate.getLevel() > previous.getLevel() + margin;
    }

    static boolean isSamePitch(PitchResult l1, PitchResult l2) {
        double l1c = PitchConversions.frequencyToCents(l1.getFrequency());
        double l2c = PitchConversions.frequencyToCents(l2.getFrequency());
        double diff = Math.abs(l1c - l2c);
        // The match must be within 50 cents. For example, 440 and 452 Hz differ by about 47 cents
        // and count as the same pitch.
        return diff < 50.0;
    }

    private void clearWindow() {
        window.clear();
    }

    private void resetWithPeaks(PitchResult candidate, PitchResult previous) {
        clearWindow();
        // Lowering best's clarity by 0.05 before cloning makes the old best slightly easier to
        // beat.
        best.setClarity(best.getClarity() - 0.05f);
        window.add(best.clone());
        window.add(candidate);
        window.add(previous);
        // Best becomes one of the three window objects, not a copy.
        best = highestClarity(window);
    }

    @Override
    public float getFrequency() {
        return best.getFrequency();
    }

    @Override
    public void reset() {
        // Best is kept, so getFrequency still reports the last pitch after a reset.
        sampleCount = 0;
        clearWindow();
    }

    @Override
    public void addSample(PitchResult result) {
        // Cloned because the detector hands out the same result object every frame.
        PitchResult sample = result.clone();
        // ignore inaudible samples
        if (sample.getClarity() > 0.1f && sample.getFrequency() >= 20) {
            // Adding before removing keeps the size at windowSize and the new sample last, where
            // updateBest expects it.
            if (window.size() == windowSize) {
                window.add(sample);
                window.remove(0);
            } else {
                window.add(sample);
            }

            updateBest(sample);
            sampleCount++;
        }
    }
}
