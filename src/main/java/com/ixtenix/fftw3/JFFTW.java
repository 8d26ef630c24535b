package com.ixtenix.fftw3;

/**
 * Short-time spectrum of 16-bit samples at a few chosen bins, in Java.
 */
public class JFFTW {

  /**
   * Slides a window of fftSize samples over data[0..n) in steps of step samples, giving n / step
   * windows; a window that runs past n is padded with zeros. For window w and the j-th of the
   * nBins bin numbers, out[w * nBins + j] gets the level of that DFT bin in dB,
   * 20 * log10(|X_k| / fftSize) with no window function: a sine of amplitude A on bin k reads
   * 20 * log10(A / 2), and a bin with no energy at all reads -Infinity.
   */
  public static void fft(SWIGTYPE_p_short data, int n, int fftSize, int step, SWIGTYPE_p_short bins,
      int nBins, SWIGTYPE_p_float out) {
    // The array itself comes back from the handle table, not a copy, so values written to result
    // are what FloatArray_getitem reads on the same handle.
    short[] samples = JFFTWJNI.shorts(SWIGTYPE_p_short.getCPtr(data));
    short[] binList = JFFTWJNI.shorts(SWIGTYPE_p_short.getCPtr(bins));
    float[] result = JFFTWJNI.floats(SWIGTYPE_p_float.getCPtr(out));

    // one table of cosines and sines per bin, over one window
    double[][] cos = new double[nBins][fftSize];
    double[][] sin = new double[nBins][fftSize];
    for (int j = 0; j < nBins; j++) {
      for (int i = 0; i < fftSize; i++) {
        // One table per bin means each window costs nBins * len multiply-adds. With fftSize 1024
        // and 3 bins, that is 3 tables of 1024 values each.
        double phase = 2.0 * Math.PI * binList[j] * i / fftSize;
        cos[j][i] = Math.cos(phase);
        sin[j][i] = Math.sin(phase);
      }
    }

    // This floors. With n = 1000, step = 256 and fftSize = 512, windows start at 0, 256 and 512,
    // and the last has len = 488.
    int nWindows = n / step;
    for (int w = 0; w < nWindows; w++) {
      int start = w * step;
      // Samples past n are skipped, which counts them as zeros, but the division below still uses
      // fftSize.
      int len = Math.min(fftSize, n - start);
      for (int j = 0; j < nBins; j++) {
        double re = 0, im = 0;
        for (int i = 0; i < len; i++) {
          re += samples[start + i] * cos[j][i];
          // The minus sign gives the e^(-i...) DFT convention; the magnitude does not depend on
          // it.
          im -= samples[start + i] * sin[j][i];
        }
        // A full-scale sine of amplitude 32767 on a bin reads about 84.3 dB.
        double mag = Math.sqrt(re * re + im * im) / fftSize;
        result[w * nBins + j] = (float) (20.0 * Math.log10(mag));
      }
    }
  }
}
