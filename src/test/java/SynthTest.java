import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class SynthTest {

  @Test
  void saveWritesTheToneOfTheLitRow() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(Spectra.litRow(16, 8, 3), Spectra.NONE));
    Spectra.select(spectrum, 2, 0, 9, 7);
    File wav = File.createTempFile("synth", ".wav");
    wav.deleteOnExit();
    spectrum.synth.save(wav.getPath());
    spectrum.synth.synthThread.t.join();

    byte[] b = Files.readAllBytes(wav.toPath());
    assertEquals(44 + 8 * 2205 * 4, b.length);
    assertEquals(b.length - 8, Spectra.lsbInt(b, 4));
    assertEquals(b.length - 44, Spectra.lsbInt(b, 40));
    // Row 3 of the region sounds at the frequency initFreq names for it.
    assertEquals(spectrum.synth.initFreq()[3], Spectra.toneFrequency(b, 22050, 2205), 2.0);
  }

  @Test
  void playWithoutSelectionDoesNothing() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(Spectra.litRow(16, 8, 3), Spectra.NONE));
    spectrum.synth.play();
    assertNull(spectrum.synth.synthThread);
  }

  @Test
  void closeStopsPlayingAndHides() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(Spectra.litRow(16, 8, 3), Spectra.NONE));
    Spectra.select(spectrum, 0, 0, 15, 7);
    spectrum.synth.openDialog();
    spectrum.synth.play();
    button(spectrum.synth, "Close").doClick();
    assertFalse(spectrum.synth.synthThread.isAlive());
    assertFalse(spectrum.synth.isVisible());
  }

  static JButton button(Container container, String text) {
    for (Component c : container.getComponents()) {
      if (c instanceof JButton && text.equals(((JButton) c).getText())) return (JButton) c;
      if (c instanceof Container) {
        JButton b = button((Container) c, text);
        if (b != null) return b;
      }
    }
    return null;
  }
}
