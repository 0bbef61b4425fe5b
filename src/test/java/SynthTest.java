/*
 * Drives both synthesizers from a window whose only bright row is row 3. Checks the saved WAV tone
 * against initFreq and against the base slider at zero, and that saving into a missing folder
 * leaves both threads unstarted. Also checks that play without a selection creates no thread, and
 * that Close stops playback and hides the dialog.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class SynthTest {

  @Test
  void saveWritesTheToneOfTheLitRow() throws Exception {
    JCSpectrum spectrum = Spectra.openLitRow();
    // The region covers all eight rows, so the bright row is row 3 of the region.
    Spectra.select(spectrum, 2, 0, 9, 7);
    // Expected data size is 8 region columns of 2205 frames each, at 4 bytes per frame.
    byte[] b = Spectra.saved(spectrum.synth::save, () -> spectrum.synth.synthThread.t, 8 * 2205 * 4);
    // Row 3 of the region sounds at the frequency initFreq names for it.
    assertEquals(spectrum.synth.initFreq()[3], Spectra.toneFrequency(b, 22050, 2205), 2.0);
    // The base slider's zero stands for one octave per row: row 3 is three octaves above A.
    spectrum.synth.jBase.setValue(0);
    b = Spectra.saved(spectrum.synth::save, () -> spectrum.synth.synthThread.t, 8 * 2205 * 4);
    // 440 Hz times 2^3 is 3520 Hz.
    assertEquals(440 * 8, Spectra.toneFrequency(b, 22050, 2205), 2.0);
  }

  @Test
  void saveIntoAMissingFolderStartsNothingInEitherSynthesizer() throws Exception {
    JCSpectrum spectrum = Spectra.openLitRow();
    Spectra.select(spectrum, 2, 0, 9, 7);
    // A folder under the temporary directory that the test expects not to exist.
    String missing = new File(System.getProperty("java.io.tmpdir"), "missing/tone.wav").getPath();
    spectrum.synth.save(missing);
    spectrum.synthFft.save(missing);
    // NEW means the thread object exists but was never started.
    assertEquals(Thread.State.NEW, spectrum.synth.synthThread.t.getState());
    assertEquals(Thread.State.NEW, spectrum.synthFft.synthThread.t.getState());
  }

  @Test
  void playWithoutSelectionDoesNothing() throws Exception {
    JCSpectrum spectrum = Spectra.openLitRow();
    spectrum.synth.play();
    assertNull(spectrum.synth.synthThread);
  }

  @Test
  void closeStopsPlayingAndHides() throws Exception {
    JCSpectrum spectrum = Spectra.openLitRow();
    Spectra.select(spectrum, 0, 0, 15, 7);
    spectrum.synth.openDialog();
    spectrum.synth.play();
    button(spectrum.synth, "Close").doClick();
    assertFalse(spectrum.synth.synthThread.isAlive());
    assertFalse(spectrum.synth.isVisible());
  }

  /**
   * Depth-first search through nested containers for a button with this exact text; returns null
   * if none matches.
   */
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
