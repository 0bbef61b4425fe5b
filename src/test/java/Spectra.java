import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Supplier;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

/** Writes small spectrum files, opens them in a JCSpectrum and drives its mouse, as a user would. */
class Spectra {
  static final int NONE = 0, DOUBLE_AXES = 1, INT_AXES = 2;

  static File write(byte[][] data, int axes) throws Exception {
    return write(data, axes, "digits");
  }

  /** data[0] is the first row of the file, the bottom row on screen; a null bunit writes no BUNIT. */
  static File write(byte[][] data, int axes, String bunit) throws Exception {
    int w = data[0].length, h = data.length;
    Fits fits = new Fits();
    BasicHDU<?> hdu = Fits.makeHDU(data);
    Header hd = hdu.getHeader();
    hd.addValue("BZERO", 0.0, "");
    hd.addValue("BSCALE", 1.0, "");
    if (bunit != null) hd.addValue("BUNIT", bunit, "");
    hd.addValue("DATAMIN", 0.0, "");
    hd.addValue("DATAMAX", 10.0, "");
    hd.addValue("TIME-OBS", "12:00:30", "");
    hd.addValue("CRVAL1", 0.0, "");
    hd.addValue("CDELT1", 0.5, "");
    hd.addValue("CRVAL2", 100.0, "");
    hd.addValue("CDELT2", 10.0, "");
    fits.addHDU(hdu);
    if (axes != NONE) {
      Object time, freq;
      if (axes == DOUBLE_AXES) {
        double[] t = new double[w], f = new double[h];
        for (int i = 0; i < w; i++) t[i] = 2.0 * i;
        for (int i = 0; i < h; i++) f[i] = 300.0 + i;
        time = t; freq = f;
      } else {
        int[] t = new int[w], f = new int[h];
        for (int i = 0; i < w; i++) t[i] = i;
        for (int i = 0; i < h; i++) f[i] = i;
        time = t; freq = f;
      }
      BinaryTable table = new BinaryTable();
      table.addRow(new Object[] {time, freq});
      BinaryTableHDU tableHdu = BinaryTableHDU.wrap(table);
      Header th = tableHdu.getHeader();
      th.addValue("TTYPE1", "TIME", "");
      th.addValue("TTYPE2", "FREQUENCY", "");
      if (axes == INT_AXES) {
        th.addValue("TSCAL1", 0.25, "");
        th.addValue("TZERO1", 60.0, "");
        th.addValue("TSCAL2", 5.0, "");
        th.addValue("TZERO2", 400.0, "");
      }
      fits.addHDU(tableHdu);
    }
    File file = Files.createTempFile("spectrum", ".fit").toFile();
    file.deleteOnExit();
    fits.write(file);
    fits.close();
    return file;
  }

  static JCSpectrum open(File file) throws Exception {
    JCSpectrum spectrum = new JCSpectrum();
    spectrum.open(file.getPath());
    spectrum.getThread().join();
    return spectrum;
  }

  /** Presses on the first pixel and drags to the second, in image columns and rows. */
  static void select(JCSpectrum spectrum, int x0, int y0, int x1, int y1) {
    mouse(spectrum, MouseEvent.MOUSE_PRESSED, x0, y0);
    mouse(spectrum, MouseEvent.MOUSE_DRAGGED, x1, y1);
    mouse(spectrum, MouseEvent.MOUSE_RELEASED, x1, y1);
  }

  static void mouse(JCSpectrum spectrum, int id, int column, int row) {
    JCSpectrumImage image = spectrum.image;
    image.dispatchEvent(new MouseEvent(image, id, System.currentTimeMillis(), 0,
        (int) image.imageXToPix(column), (int) image.imageYToPix(row), 1, false, MouseEvent.BUTTON1));
  }

  /** Opens a 16 x 8 spectrum whose row 3 from the top is at DATAMAX and the rest at DATAMIN. */
  static JCSpectrum openLitRow() throws Exception {
    byte[][] data = new byte[8][16];
    for (int x = 0; x < 16; x++) data[8 - 1 - 3][x] = 10;
    return open(write(data, NONE));
  }

  /** Saves through a synthesizer, waits for it, checks the WAV header sizes and returns the bytes. */
  static byte[] saved(Consumer<String> save, Supplier<Thread> thread, int dataBytes) throws Exception {
    File wav = File.createTempFile("synth", ".wav");
    wav.deleteOnExit();
    save.accept(wav.getPath());
    thread.get().join();
    byte[] b = Files.readAllBytes(wav.toPath());
    assertEquals(44 + dataBytes, b.length);
    assertEquals(b.length - 8, lsbInt(b, 4));
    assertEquals(b.length - 44, lsbInt(b, 40));
    return b;
  }

  /** Frequency of the left channel of a 16-bit stereo WAV from a frame on, by zero crossings. */
  static double toneFrequency(byte[] wav, double sampleRate, int fromFrame) {
    int crossings = 0, frames = (wav.length - 44) / 4;
    short last = 0;
    for (int i = fromFrame; i < frames; i++) {
      short s = (short) ((wav[44 + 4 * i] & 0xff) | (wav[45 + 4 * i] << 8));
      if (i > fromFrame && (last < 0) != (s < 0)) crossings++;
      last = s;
    }
    return crossings / 2.0 / ((frames - fromFrame) / sampleRate);
  }

  static int lsbInt(byte[] b, int at) {
    return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
  }
}
