/*
 * Writes small FITS files through Spectra, opens each in a real window and waits for its reading
 * thread. Checks axes taken from the header or from double or scaled integer tables, the default
 * flux unit, that a failed read keeps the shown spectrum, the mouse readout, and dragged-region
 * pixels.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.jupiter.api.Test;

class JCSpectrumTest {

  @Test
  void openWithoutAxisTableCreatesAxesFromHeader() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(new byte[8][16], Spectra.NONE));
    // TIME-OBS 12:00:30 is 43230 s, and CDELT1 adds 0.5 s per column, so column 3 is at 43231.5.
    assertEquals(43230.0 + 0.5 * 3, spectrum.info.getTime(3), 1e-9);
    // CRVAL2 100 and CDELT2 10 give 100 for row 0 and 170 for row 7.
    assertEquals(100.0f, spectrum.info.getFreq(0));
    assertEquals(170.0f, spectrum.info.getFreq(7));
    assertEquals(-1, spectrum.getRoi().y);
  }

  @Test
  void openWithDoubleAxisTableReadsIt() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(new byte[8][16], Spectra.DOUBLE_AXES));
    // The time column holds 2.0*i, so column 5 adds 10 s.
    assertEquals(43230.0 + 2.0 * 5, spectrum.info.getTime(5), 1e-9);
    // The table lists the rows from the bottom up.
    assertEquals(307.0f, spectrum.info.getFreq(0));
    assertEquals(300.0f, spectrum.info.getFreq(7));
  }

  @Test
  void openWithIntAxisTableScalesIt() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(new byte[8][16], Spectra.INT_AXES));
    // Stored value 4 scaled by TSCAL1 0.25 plus TZERO1 60 gives 61 s.
    assertEquals(43230.0 + 60.0 + 0.25 * 4, spectrum.info.getTime(4), 1e-9);
    // Row 0 reads the last table entry, 7, which scales to 400 + 5*7 = 435.
    assertEquals(400.0f + 5.0f * 7, spectrum.info.getFreq(0));
  }

  @Test
  void openWithoutBunitReadsDigits() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(new byte[8][16], Spectra.NONE, null));
    assertEquals("digit", spectrum.info.getFluxUnit());
  }

  @Test
  void unreadableFileLeavesTheWindowAsItWas() throws Exception {
    JCSpectrum spectrum = Spectra.open(Spectra.write(new byte[8][16], Spectra.NONE));
    Info shown = spectrum.info;
    File bad = File.createTempFile("broken", ".fit");
    bad.deleteOnExit();
    // The empty file cannot be parsed; join waits until the thread has given up.
    spectrum.open(bad.getPath());
    spectrum.getThread().join();
    assertSame(shown, spectrum.info);
  }

  @Test
  void mouseOverImageReadsOutThePixel() throws Exception {
    byte[][] data = new byte[8][16];
    // File row 5 of 8 is row 2 from the top.
    data[8 - 1 - 2][4] = 90;
    JCSpectrum spectrum = Spectra.open(Spectra.write(data, Spectra.NONE));
    Spectra.mouse(spectrum, MouseEvent.MOUSE_MOVED, 4, 2);
    String text = spectrum.readout.getText();
    // Column 4 starts 2 s after 12:00:30; row 2 of 8 adds 2*0.5/8 s. Raw 90 reads as 10^(90/45)-10.
    assertTrue(text.contains("12:00:32.12500"), text);
    assertTrue(text.contains("120.0 MHz"), text);
    assertTrue(text.contains("Value = 90.0 digit"), text);
  }

  @Test
  void draggedRegionGivesItsPixels() throws Exception {
    byte[][] data = new byte[8][16];
    for (int y = 0; y < 8; y++) for (int x = 0; x < 16; x++) data[y][x] = (byte) (16 * y + x);
    JCSpectrum spectrum = Spectra.open(Spectra.write(data, Spectra.NONE));
    // Presses at column 9, row 5 and drags up and left to column 3, row 2.
    Spectra.select(spectrum, 9, 5, 3, 2);
    assertEquals(new Rectangle(3, 2, 7, 4), spectrum.getRoi());
    // Rows 2..5 from the top are file rows 5..2.
    assertArrayEquals(new byte[] {(byte) 0x56, 0x46, 0x36, 0x26}, spectrum.getSpectrum(6, 2, 4));
  }
}
