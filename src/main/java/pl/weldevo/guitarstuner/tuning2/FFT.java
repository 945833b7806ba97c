package pl.weldevo.guitarstuner.tuning2;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Complex FFT of n points of any size, stored as interleaved real and imaginary parts; JTransforms
 * does the work.
 */
public class FFT {
    private final FloatFFT_1D fft;

    public FFT(int n) {
        fft = new FloatFFT_1D(n);
    }

    public void forward(float[] data) {
        fft.complexForward(data);
    }

    public void inverse(float[] data, boolean scale) {
        fft.complexInverse(data, scale);
    }
}
