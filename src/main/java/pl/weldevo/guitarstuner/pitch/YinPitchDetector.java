package pl.weldevo.guitarstuner.pitch;

import pl.weldevo.guitarstuner.audio.AudioEvent;
import pl.weldevo.guitarstuner.tuning2.FFT;

/**
 * YIN estimator; reuses its buffers and one PitchResult, so each process call overwrites the
 * previous result.
 */
public final class YinPitchDetector implements PitchProcessor {

    private final float sampleRate;

    // Buffer of the CMNDF function
    private final float[] cmndf;
    // Result objects
    private final PitchResult result;

    private final double threshold;

    // For use with the fft
    private final FFT fft;
    private final float[] fftInput;
    private final float[] fftKernel;
    private final float[] fftProduct;

    public YinPitchDetector(float audioSampleRate, int bufferSize, double yinThreshold){
        threshold = yinThreshold;
        sampleRate = audioSampleRate;
        // Lags run up to half the buffer: with 2048 samples tau goes to 1023, so at 44100 Hz the
        // lowest pitch is about 43 Hz.
        cmndf = new float[bufferSize/2];

        // Interleaved real/imaginary pairs, bufferSize complex points per array.
        fftInput = new float[2 * bufferSize];
        fftKernel = new float[2 * bufferSize];
        fftProduct = new float[2 * bufferSize];
        fft = new FFT(bufferSize);

        result = new PitchResult();
    }

    private int findFirstBelowThreshold(){
        int tau;
        // tau starts at 2, so the highest detectable pitch is sampleRate / 2.
        for(tau = 2;tau < cmndf.length;tau++){
            if(cmndf[tau] <  threshold){
                // After crossing the threshold, walk down to the local minimum so the bottom of
                // the dip, not its edge, is reported.
                while(tau+1 < cmndf.length && cmndf[tau+1] < cmndf[tau]){
                    tau++;
                }

                // found tau, exit loop and return
                // store the probability
                // The threshold determines the list of
                // candidates admitted to the set, and can be interpreted as the
                // proportion of aperiodic power tolerated
                // within a periodic signal.
                //
                // Since we want the periodicity and and not aperiodicity:
                // periodicity = 1 - aperiodicity
                result.setClarity(1 - cmndf[tau]);
                break;
            }

        }

        // if no pitch found, tau => -1
        if (tau == cmndf.length || cmndf[tau] >= threshold || result.getClarity() > 1.0) {
            tau = -1;
            result.setClarity(0);
        }
        return tau;
    }

    @Override
    public PitchResult process(AudioEvent audioEvent) {
        // The audio buffer must hold exactly bufferSize samples: the difference terms read up to
        // index bufferSize - 1 and fftInput holds bufferSize complex points.
        computeDifference(audioEvent.getBuffer());
        computeCmndf();
        int period = findFirstBelowThreshold();
        float pitchInHz;
        if(period!=-1){
            // Example: 44100 Hz and a refined period of 100.25 samples give about 439.9 Hz.
            pitchInHz = sampleRate / refinePeriod(period);
        }else{
            pitchInHz = -1;
            //pitch not found
        }
        result.setFrequency(pitchInHz);
        result.setTimestamp(System.currentTimeMillis());
        result.setLevel((float)audioEvent.getLevel());
        return result;
    }

    private void computeDifference(float[] audioBuffer){
        // Temporary storage of the autocorrelation terms.
        float[] autocor = new float[cmndf.length];

        //Compute the auto correlation using the FFT
        // Expressed as :
        //
        // cmndf_{\tau}
        //        = r_t(0)+r_{t+\tau}(0) - 2 * r_t(\tau)
        //

        //r_t(0)
        for (int i = 0; i < cmndf.length; i++)
        {
            autocor[0] += audioBuffer[i] * audioBuffer[i];
        }

        // r_{t+\tau}(0)
        for (int tau = 1; tau < cmndf.length; tau++)
        {
            // Sliding energy: drop the sample leaving the window and add the one entering, instead
            // of summing each window again.
            autocor[tau] = autocor[tau - 1] - (audioBuffer[tau - 1] * audioBuffer[tau - 1]) + (audioBuffer[cmndf.length + tau] * audioBuffer[cmndf.length + tau]);
        }

        // r_t(\tau)
        //FFT value
        for(int i =0;i<audioBuffer.length;i++){
            fftInput[i * 2] = audioBuffer[i];
            fftInput[i * 2 +1] = 0;
        }

        fft.forward(fftInput);

        // Points must be paired (real/imaginary)
        for (int i = 0; i < cmndf.length; i++)
        {
            // Reverse first half of signal for auto cor
            fftKernel[i * 2] = audioBuffer[cmndf.length-1-i];
            fftKernel[i * 2 + 1] = 0;

            // Imaginary 0, and padding
            fftKernel[audioBuffer.length + i * 2] = 0;
            // Second half left zero so the circular FFT product equals a linear correlation for
            // the lags used.
            fftKernel[audioBuffer.length + i * 2 + 1] = 0;
        }

        fft.forward(fftKernel);

        //Mutliply the real and imaginary part
        for (int i = 0; i < audioBuffer.length; i++)
        {
            // Multiply real and imaginary components
            fftProduct[i * 2] = fftInput[i * 2] * fftKernel[i * 2] - fftInput[i * 2 + 1] * fftKernel[i * 2 + 1];
            // Complex multiply of the two spectra; the inverse gives the correlation of the signal
            // with its reversed first half.
            fftProduct[i * 2 + 1] = fftInput[i * 2 + 1] * fftKernel[i * 2] + fftInput[i * 2] * fftKernel[i * 2 + 1];
        }

        //inverse fft
        fft.inverse(fftProduct, true);

        // The final YIN auto cor is the subtraction of the fft
        for (int i = 0; i < cmndf.length; i++)
        {
            // Assign to cmndf, then convert aur_{tau}
            // to                 cmndf_{\tau}
            cmndf[i] = autocor[0] + autocor[i] - 2 * fftProduct[2 * (cmndf.length - 1 + i)];
        }
    }

    private void computeCmndf(){
        //set the first value: it is undefined.
        cmndf[0] = 1;
        // Running sum of d(1..tau); each value becomes d(tau) * tau / sum. A silent frame gives 0
        // * (tau / 0) = NaN, which never passes the threshold test, so no pitch is reported.
        float runningSum = 0;
        for (int tau=1; tau < cmndf.length; tau++){
            runningSum += cmndf[tau];
            cmndf[tau] *= tau/runningSum;
        }
    }

    /**
     * Parabolic interpolation over the three neighbours; at an array end it returns the
     * lower-valued neighbour instead.
     */
    private float refinePeriod(int tauEstimate){
        int x0;
        int x2;

        if (tauEstimate < 1) {
            x0 = tauEstimate;
        } else {
            x0 = tauEstimate - 1;
        }

        if (tauEstimate + 1 < cmndf.length) {
            x2 = tauEstimate + 1;
        } else {
            x2 = tauEstimate;
        }
        if (x0 == tauEstimate) {
            if (cmndf[tauEstimate] <= cmndf[x2]) {
                return tauEstimate;
            } else {
                return x2;
            }
        } else if (x2 == tauEstimate) {
            if (cmndf[tauEstimate] <= cmndf[x0]) {
                return tauEstimate;
            } else {
                return x0;
            }
        } else {
            float s0, s1, s2;
            s0 = cmndf[x0];
            s1 = cmndf[tauEstimate];
            s2 = cmndf[x2];
            // Vertex of the parabola: with s0 = 0.3, s1 = 0.1, s2 = 0.2 at tau 100 this gives 100
            // + (-0.1) / (-0.6), about 100.17.
            return tauEstimate + (s2 - s0) / (2 * (2 * s1 - s2 - s0));
        }
    }
}
