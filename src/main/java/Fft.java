/*
  Complex fast Fourier transform, radix 2, used by Synth_fft.
 */

public class Fft {

  /**
   * Transforms ar[j] + i*ai[j], j = 0..n-1, in place into
   * sum_j (ar[j] + i*ai[j]) * exp(sign*2*pi*i*j*k/n), unscaled. n must be a power of two.
   */
  public static void complexToComplex(int sign, int n, float ar[], float ai[]) {
    // Bit-reversal permutation
    for (int i = 1, j = 0; i < n; i++) {
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1) j ^= bit;
      j ^= bit;
      if (i < j) {
        float t = ar[i]; ar[i] = ar[j]; ar[j] = t;
        t = ai[i]; ai[i] = ai[j]; ai[j] = t;
      }
    }
    // Butterflies of growing length
    for (int len = 2; len <= n; len <<= 1) {
      double angle = sign * 2 * Math.PI / len;
      for (int start = 0; start < n; start += len) {
        for (int k = 0; k < len / 2; k++) {
          double wr = Math.cos(angle * k);
          double wi = Math.sin(angle * k);
          int p = start + k;
          int q = p + len / 2;
          double tr = ar[q] * wr - ai[q] * wi;
          double ti = ar[q] * wi + ai[q] * wr;
          ar[q] = (float) (ar[p] - tr);
          ai[q] = (float) (ai[p] - ti);
          ar[p] = (float) (ar[p] + tr);
          ai[p] = (float) (ai[p] + ti);
        }
      }
    }
  }
}
