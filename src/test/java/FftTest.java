/*
 * Checks Fft.complexToComplex for both signs on 16 random complex points, comparing each output
 * with a direct sum over all inputs to within 1e-4. The fixed seed makes the data the same on
 * every run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class FftTest {

  @Test
  void matchesDirectTransformForBothSigns() {
    Random random = new Random(3);
    int n = 16;
    for (int sign = -1; sign <= 1; sign += 2) {
      float[] ar = new float[n], ai = new float[n];
      for (int j = 0; j < n; j++) {
        ar[j] = random.nextFloat() - 0.5f;
        ai[j] = random.nextFloat() - 0.5f;
      }
      float[] br = ar.clone(), bi = ai.clone();
      Fft.complexToComplex(sign, n, br, bi);
      for (int k = 0; k < n; k++) {
        double re = 0, im = 0;
        for (int j = 0; j < n; j++) {
          // Same exponent sign as the transform. The direct sum expands (a+ib)(cos+i sin).
          double a = sign * 2 * Math.PI * j * k / n;
          re += ar[j] * Math.cos(a) - ai[j] * Math.sin(a);
          im += ar[j] * Math.sin(a) + ai[j] * Math.cos(a);
        }
        assertEquals(re, br[k], 1e-4);
        assertEquals(im, bi[k], 1e-4);
      }
    }
  }
}
