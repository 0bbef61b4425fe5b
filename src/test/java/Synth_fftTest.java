/*
 * Checks that the FFT synthesizer saves the bright row's tone, rounded down to a transform bin,
 * and that play without a selection creates no thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class Synth_fftTest {

  @Test
  void saveWritesTheToneOfTheLitRow() throws Exception {
    JCSpectrum spectrum = Spectra.openLitRow();
    Spectra.select(spectrum, 2, 0, 9, 7);
    // Expected data size is 8 columns of 2048 frames each, at 4 bytes per frame.
    byte[] b = Spectra.saved(spectrum.synthFft::save, () -> spectrum.synthFft.synthThread.t, 8 * 2048 * 4);
    // Row 3 sounds at the centre of the transform bin that its frequency falls in.
    double df = 11025.0 / 2048;
    // df is about 5.38 Hz; the frequency is divided by df, truncated, then multiplied back by df.
    double expected = (int) (spectrum.synthFft.initFreq()[3] / df) * df;
    assertEquals(expected, Spectra.toneFrequency(b, 11025, 2048), 2.0);
  }

  @Test
  void playWithoutSelectionDoesNothing() throws Exception {
    JCSpectrum spectrum = Spectra.openLitRow();
    spectrum.synthFft.play();
    assertNull(spectrum.synthFft.synthThread);
  }
}
