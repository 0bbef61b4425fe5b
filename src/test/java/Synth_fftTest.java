import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class Synth_fftTest {

  @Test
  void saveWritesTheToneOfTheLitRow() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(Spectra.litRow(16, 8, 3), Spectra.NONE));
    Spectra.select(spectrum, 2, 0, 9, 7);
    File wav = File.createTempFile("synthfft", ".wav");
    wav.deleteOnExit();
    spectrum.synthFft.save(wav.getPath());
    spectrum.synthFft.synthThread.t.join();

    byte[] b = Files.readAllBytes(wav.toPath());
    assertEquals(44 + 8 * 2048 * 4, b.length);
    assertEquals(b.length - 8, Spectra.lsbInt(b, 4));
    assertEquals(b.length - 44, Spectra.lsbInt(b, 40));
    // Row 3 sounds at the centre of the transform bin that its frequency falls in.
    double df = 11025.0 / 2048;
    double expected = (int) (spectrum.synthFft.initFreq()[3] / df) * df;
    assertEquals(expected, Spectra.toneFrequency(b, 11025, 2048), 2.0);
  }

  @Test
  void playWithoutSelectionDoesNothing() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(Spectra.litRow(16, 8, 3), Spectra.NONE));
    spectrum.synthFft.play();
    assertNull(spectrum.synthFft.synthThread);
  }
}
