/*
 * Turns a rectangular region of a spectrum image into 16-bit stereo PCM sound, either played
 * through an audio line or written to a WAVE file. The Swing window holds sliders for the row that
 * sounds at 440 Hz, the rows per octave and the gain. Play and Save read the region and colour
 * limits from the JCSpectrum and start a SynthThread. That thread takes one image column per tone,
 * gives each row an amplitude at a fixed FFT bin with a random phase, transforms the bins with
 * Fft.complexToComplex and writes 2048 frames per column. The buffers are fields of the Synth_fft
 * that each new SynthThread reallocates, so Play and Save start no thread while one is alive, and
 * Stop, Close and window closing clear playContinue and wait for the thread to end.
 */
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
  This class implements synthetizer.
 */

public class Synth_fft extends JFrame {
  // Sound
  byte sound[];
  /**
   * FFT bin index for each spectrum row, filled by initOmega and capped at half the sample count.
   */
  int freqInd[];
  /**
   * amp holds one amplitude per spectrum row for the current column, and ampLast is a copy of the
   * previous column's amplitudes.
   */
  double phi[],amp[],ampLast[],ampAttack[];
  int nFramesPerTone;
  /**
   * Used as the sample rate, the frame rate and the base of the FFT bin spacing.
   */
  int nSampleFrequency = 11025; 
  // Variables changed by sliders
  int nToneDuration;
  /**
   * Seconds per tone. It stays 0 until initSynthThread sets it to 2048 / 11025, about 0.186 s, and
   * both timer periods are derived from it.
   */
  double fToneDuration = 0;
  JSlider jToneDuration;
  double fAttackFraction;
  JSlider jAttackFraction;
  int nAChannel;
  JSlider jAChannel;
  int nBase;
  JSlider jBase;
  int nGain;
  JSlider jGain;

  JCSpectrum spectrum;
  SynthThread synthThread;

  String spectrumFileName;
  int nFramesAttack;

  // Audio format
  int nSampleSizeBits = 16;
  int nChannels = 2;
  /**
   * Two channels of 2 bytes each; getPlayingSpectrum and the output buffer size depend on it.
   */
  int nFrameSize = 4;
  int nFrameRate = nSampleFrequency;
  boolean bBigEndian = false;

  int nFreq;
  int nTones;
  int nMinAmp;
  int nMaxAmp;
  int nFrames;
  /**
   * The output line buffer holds this many tones: 2048 * 4 * 20 = 163840 bytes.
   */
  int nToneBuffer = 20;

  /**
   * Real and imaginary FFT arrays, overwritten in place for each tone; arLast holds the attack
   * remainder that is added into the next tone.
   */
  float ar[],ai[],arLast[];
  /**
   * Drawn once per SynthThread, so each row keeps the same phase in every column: randPhase1 lies
   * in [-1, 1) and randPhase2 is -1 or +1.
   */
  double randPhase1[],randPhase2[];
  int nSamples;
  
  /**
   * Set to true by run and cleared by SynthThread.interrupt; run's loop checks it before each
   * column.
   */
  boolean playContinue;

  public void finalize() {
    spectrum = null;
  }

  /**
   * Starts with A on row 0, 7 rows per octave and 50 % gain; the window is built hidden, and
   * openDialog shows it.
   */
  public Synth_fft() {
    super();
    this.nToneDuration = 4;
    this.fAttackFraction = 0.1F;

    this.nGain = 50;
    this.nBase = 7;
    this.nAChannel = 0;
    setTitle("RAPP Syntesizer");
    JLabel lAChannel_label = new JLabel("A is on channel ");
    final JLabel lAChannel_value;
    lAChannel_value = new JLabel(Integer.toString(nAChannel));
    jAChannel = new JSlider(JSlider.HORIZONTAL,-20,20,nAChannel);
    jAChannel.setMajorTickSpacing(10);
    jAChannel.setMinorTickSpacing(2);
    jAChannel.setPaintTicks(true);
    jAChannel.setPaintLabels(true);
    jAChannel.setSize(100,10);
    jAChannel.setBorder(
			BorderFactory.createEmptyBorder(0,0,3,0));
    jAChannel.addChangeListener(new ChangeListener() {
	public void stateChanged(ChangeEvent e) {
	  nAChannel = jAChannel.getValue();
	  lAChannel_value.setText(Integer.toString(nAChannel));
	}
    });
    JPanel jAChannelValuePanel = new JPanel();
    jAChannelValuePanel.setLayout(new BoxLayout(jAChannelValuePanel, BoxLayout.X_AXIS));
    jAChannelValuePanel.add(lAChannel_label);
    jAChannelValuePanel.add(lAChannel_value);
    JPanel jAChannelPanel = new JPanel();
    jAChannelPanel.setLayout(new BoxLayout(jAChannelPanel, BoxLayout.Y_AXIS));
    jAChannelPanel.add(jAChannelValuePanel);
    jAChannelPanel.add(jAChannel);

    JLabel lBase_label = new JLabel("Frequency Base = ");
    final JLabel lBase_value;
    lBase_value = new JLabel(Integer.toString(nBase));
    jBase = new JSlider(JSlider.HORIZONTAL,0,20,nBase);
    jBase.setMajorTickSpacing(5);
    jBase.setMinorTickSpacing(1);
    jBase.setPaintTicks(true);
    jBase.setPaintLabels(true);
    jBase.setSize(100,10);
    jBase.setBorder(
		     BorderFactory.createEmptyBorder(0,0,3,0));
    jBase.addChangeListener(new ChangeListener() {
	public void stateChanged(ChangeEvent e) {
	  nBase = jBase.getValue();
	  // A value of 0 would make initFreq divide by zero, so 1 is stored and shown in the label
	  // while the slider itself reads 0.
	  if(nBase == 0)nBase = 1;
	  lBase_value.setText(Integer.toString(nBase));
	  lBase_value.validate();
	}
    });
    JPanel jBaseValuePanel = new JPanel();
    jBaseValuePanel.setLayout(new BoxLayout(jBaseValuePanel, BoxLayout.X_AXIS));
    jBaseValuePanel.add(lBase_label);
    jBaseValuePanel.add(lBase_value);
    JPanel jBasePanel = new JPanel();
    jBasePanel.setLayout(new BoxLayout(jBasePanel, BoxLayout.Y_AXIS));
    jBasePanel.add(jBaseValuePanel);
    jBasePanel.add(jBase);

    JLabel lGain_label = new JLabel("Gain = ");
    final JLabel lGain_value;
    lGain_value = new JLabel(Integer.toString(nGain));
    JLabel lGain_unit = new JLabel("%");
    jGain = new JSlider(JSlider.HORIZONTAL,0,100,nGain);
    jGain.setMajorTickSpacing(20);
    jGain.setMinorTickSpacing(5);
    jGain.setPaintTicks(true);
    jGain.setPaintLabels(true);
    jGain.setSize(100,10);
    jGain.setBorder(
		     BorderFactory.createEmptyBorder(0,0,3,0));
    jGain.addChangeListener(new ChangeListener() {
	public void stateChanged(ChangeEvent e) {
	  nGain = jGain.getValue();
	  lGain_value.setText(Integer.toString(nGain));
	  lGain_value.validate();
	}
    });
    JPanel jGainValuePanel = new JPanel();
    jGainValuePanel.setLayout(new BoxLayout(jGainValuePanel, BoxLayout.X_AXIS));
    jGainValuePanel.add(lGain_label);
    jGainValuePanel.add(lGain_value);
    jGainValuePanel.add(lGain_unit);
    JPanel jGainPanel = new JPanel();
    jGainPanel.setLayout(new BoxLayout(jGainPanel, BoxLayout.Y_AXIS));
    jGainPanel.add(jGainValuePanel);
    jGainPanel.add(jGain);

    JButton bPlay = new JButton("Play");
    bPlay.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  // Nothing happens without a spectrum or while a thread is still using the shared buffers.
	  if(spectrum == null) return;
	  if(synthThread != null)
	    if(synthThread.isAlive()) return;
	  play();
	}
    });
    JButton bSave = new JButton("Save");
    bSave.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  if(spectrum == null) return;
	  if(synthThread != null)
	    if(synthThread.isAlive()) return;
	  FileDialog fileDialog=new FileDialog(Synth_fft.this,"Save Audio File ...",FileDialog.SAVE);
	  fileDialog.show();
	  if (fileDialog.getFile() == null) return;
	  // This local hides the field, which is set only after save has started the thread.
	  String spectrumFileName = 
	    fileDialog.getDirectory()+fileDialog.getFile();
	  save(spectrumFileName);
	  Synth_fft.this.spectrumFileName = spectrumFileName;
	}
    });
    JButton bStop = new JButton("Stop");
    bStop.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  if(spectrum == null) return;
	  if(synthThread != null) {
	    // interrupt only clears playContinue. The busy loop then holds the event thread until run
	    // has ended, including the wait for queued audio: up to 32 * 2048 bytes, about 1.5 s of
	    // sound.
	    synthThread.interrupt();
	    while (synthThread.isAlive());
	  }
	}
    });
    JButton bClose = new JButton("Close");
    bClose.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  if(spectrum == null) return;
	  if(synthThread != null) {
	    synthThread.interrupt();
	    while (synthThread.isAlive());
	  }
          // The window is hidden only after the thread has ended.
          hide();
	}
    });
    JPanel pButton = new JPanel();
    pButton.setLayout(new BoxLayout(pButton, BoxLayout.X_AXIS));
    pButton.add(bPlay);
    pButton.add(bSave);
    pButton.add(bStop);
    pButton.add(bClose);
    JPanel pMain = new JPanel();
    pMain.setLayout(new BoxLayout(pMain, BoxLayout.Y_AXIS));
    pMain.add(jAChannelPanel);
    pMain.add(jBasePanel);
    pMain.add(jGainPanel);
    pMain.add(pButton);
    setContentPane(pMain);
    pack();
    setVisible(false);
    addWindowListener(new WindowAdapter() {
	public void windowClosing(WindowEvent e) {
	  if(spectrum == null) return;
	  if(synthThread != null) {
	    synthThread.interrupt();
	    while (synthThread.isAlive());
	  }
	  hide();
	} });
  }
  public void setSpectrum(JCSpectrum spectrum) {
    this.spectrum = spectrum;
  }
  public void openDialog() {
    setVisible(true);
  }
    
  /**
   * Row i sounds at 440 * 2^((i - nAChannel) / base), so row nAChannel - base gives 220 Hz.
   */
  public double[] initFreq() {
    double base = this.nBase;
    double[] aFreq = new double[this.nFreq];
    for (int i = 0; i < nFreq; i++) { 
      // 440 * 2^((i - nAChannel) / base). With base 7, row nAChannel + 7 is 880 Hz. The base
      // slider gives at least 1.
      aFreq[i] = 440 * 
	Math.exp(Math.log(2.0) * (i - this.nAChannel) / base);
    }
    return aFreq;
  }
  /**
   * With nSamples 2048, df = 11025 / 2048 ≈ 5.38 Hz. For 440 Hz, j = (int)81.7 = 81, and any
   * frequency at or above 5512.5 Hz is clamped to bin 1024. The method needs nSamples set first,
   * because with 0 df becomes infinite and every bin becomes 0.
   */
  public void initOmega() {
    double sampleFrequency = this.nSampleFrequency;
    double[] aFreq = initFreq();
    double samplePeriod = 1.0/sampleFrequency;
    double df = 1.0 / (this.nSamples * samplePeriod);
    int half = this.nSamples / 2;
    for (int i = 0; i < this.nFreq; i++) { 
      int j = (int)(aFreq[i] / df);
      // Not more than half of number of samples:
      freqInd[i] = j < half ? j : half;
    }
  }

  public void save(String fileName) {
    if (this.spectrum == null) return;
    Rectangle roi = this.spectrum.getRoi();
    // A negative roi.y starts nothing, and no buffers are made.
    if (roi.y < 0) return;
    int minColorValue = this.spectrum.getMinColorValue();
    int maxColorValue = this.spectrum.getMaxColorValue();
    // The constructor starts the thread, so the WAVE file is written in the background after this
    // method returns.
    synthThread = new SynthThread(this, roi,minColorValue,
				  maxColorValue,fileName);
  }

  public void play() {
    if (this.spectrum == null) return;
    Rectangle roi = this.spectrum.getRoi();
    if (roi.y < 0) return;
    int minColorValue = this.spectrum.getMinColorValue();
    int maxColorValue = this.spectrum.getMaxColorValue();
    synthThread = new SynthThread(this, roi,minColorValue,maxColorValue);
  }

  /**
   * Runs one play or save pass on its own thread. The constructor starts both the thread and the
   * cursor timer, for a save only when its file opened, and all buffers are shared fields of the
   * owning Synth_fft.
   */
  public static class SynthThread implements Runnable{
    Thread t;
    SourceDataLine lineLine;
    RandomAccessFile fileLine;
    AudioFormat format;
    Rectangle roi;
    DataLine.Info info;
    Timer timer;
    private final Synth_fft synth;
    /**
     * Timer task that moves the spectrum's marker to the column being played or written.
     */
    static class updateSpectrumLine extends TimerTask {
      private final SynthThread thread;
      updateSpectrumLine(SynthThread thread) {
	this.thread = thread;
      }
      public void run() {
	thread.synth.spectrum.setSpectrumLine(thread.roi.x + thread.getPlayingSpectrum());
      }
    }

    public SynthThread(Synth_fft synth, Rectangle roiIn,int minColorValue,int maxColorValue) {
      this.synth = synth;
      initSynthThread(roiIn,minColorValue,maxColorValue);
      info = new DataLine.Info(SourceDataLine.class,format);
      initOutLine();
      // The timer is set before the thread starts, because run() cancels it when it ends.
      this.timer = new Timer();
      timer.schedule(
		     new updateSpectrumLine(this), 0, (long)(500*this.synth.fToneDuration));
      t.start();
    }
    public SynthThread(Synth_fft synth, Rectangle roiIn,int minColorValue,int maxColorValue, 
		       String fileName) {
      this.synth = synth;
      initSynthThread(roiIn,minColorValue,maxColorValue);
      // The TargetDataLine info is only used by initFileLine to get a line for writing the WAVE
      // header.
      info = new DataLine.Info(TargetDataLine.class,format);
      initFileLine(fileName);
      // Nothing runs when the file could not be prepared.
      if (this.fileLine == null) return;
      this.timer = new Timer();
      timer.schedule(
		     new updateSpectrumLine(this), 0, (long)(200*this.synth.fToneDuration));
      t.start();
    }

    /**
     * Creates the thread without starting it and sets the owner's shared fields. nSamples must be
     * set before initOmega and before the arrays are sized.
     */
    public void initSynthThread(Rectangle roiIn,int minColorValue,int maxColorValue) {
      t = new Thread(this,"SynthThread");
      this.roi = roiIn;
      this.lineLine = null;
      this.fileLine = null;

      this.synth.nTones = roi.width;
      this.synth.nFreq = roi.height;
      this.synth.nMinAmp = minColorValue;
      this.synth.nMaxAmp = maxColorValue;
      this.synth.nFramesPerTone = 2048;
      // 2048 * 0.1 gives 204 frames.
      this.synth.nFramesAttack = 
	(int)(this.synth.nFramesPerTone * this.synth.fAttackFraction);
      this.format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
			      this.synth.nSampleFrequency, this.synth.nSampleSizeBits, 
			      this.synth.nChannels, this.synth.nFrameSize, 
			      this.synth.nFrameRate, this.synth.bBigEndian);
      // synth.nFramesPerTone should be 2**p
      this.synth.nSamples = this.synth.nFramesPerTone;
      this.synth.fToneDuration = (double) this.synth.nSamples / this.synth.
	 nSampleFrequency;
      // 2048 frames of 4 bytes give 8192 bytes per tone.
      this.synth.sound = new byte[4 * this.synth.nSamples];
      this.synth.ar = new float[this.synth.nSamples];
      this.synth.ai = new float[this.synth.nSamples];
      this.synth.arLast = new float[this.synth.nSamples];
      this.synth.amp = new double[this.synth.nFreq];
      this.synth.ampLast = new double[this.synth.nFreq];
      this.synth.freqInd = new int[this.synth.nFreq];
      this.synth.initOmega();
      this.synth.randPhase1 = new double[this.synth.nFreq];
      this.synth.randPhase2 = new double[this.synth.nFreq];
      for (int i = 0; i < this.synth.nFreq; i++) {
	this.synth.randPhase1[i] = 2 * Math.random() - 1;
	// Math.round of a value in [0, 1) is 0 or 1, so this gives -1 or +1.
	this.synth.randPhase2[i] = 2 * Math.round(Math.random()) -1;
      }
    }
    /**
     * Sets the marker to -1 once the timer is cancelled.
     */
    public void stopTimer() {
      this.timer.cancel();
      this.timer = null;
      this.synth.spectrum.setSpectrumLine(-1);
    }
    public void stop() {
      this.t.interrupt();
      stopTimer();
      close();
    }
    public boolean isAlive() {
      return this.t.isAlive();
    }
    /**
     * The thread itself is not interrupted; run ends after its current column.
     */
    public void interrupt() {
      this.synth.playContinue = false;
    }
    public void initOutLine() {
      // An unsupported line is only reported, and getLine is still tried.
      if(!AudioSystem.isLineSupported(info)) {
	System.out.println("Line Error");
      }
      try {
	this.lineLine =  (SourceDataLine) AudioSystem.getLine(info);
	this.lineLine.open(format, 
			   this.synth.nFramesPerTone * this.synth.nFrameSize * 
			   this.synth.nToneBuffer);
	this.lineLine.drain();
	this.lineLine.start();
	this.lineLine.drain();
      } catch (LineUnavailableException e) {
	System.out.println("Line not available");
	this.lineLine = null;
      }
    }
    public void initFileLine(String fileName) { 
      if(!AudioSystem.isLineSupported(info)) {
	System.out.println("Line Error");
      }
      try {
	// Writes a WAVE file from the opened line through AudioSystem.write, then reopens it for
	// random access so that raw sample bytes follow the header.
	TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
	line.open(format);
	AudioInputStream audioInputStream = new AudioInputStream(line);
	File outputFile = new File(fileName);
	AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, outputFile);
	line.close();
	this.fileLine = new RandomAccessFile(fileName,"rw");
	this.fileLine.seek(44); // end of header
      } catch (Exception e) {
	System.out.println("Troubles opening write line"+e);
	e.printStackTrace();
      }
    }
    /**
     * Makes one tone from one image column: each row's byte becomes an amplitude at its bin, the
     * bins are transformed, and a ramped attack is mixed with the last tone's remainder.
     */
    public void addSpectrum(byte bDataIn[]) {
      double faceValue = 10;
      // nGain * 32000 is integer arithmetic. With gain 50 and 100 rows, maximum = 1600000 / 1000 =
      // 1600.
      double maximum = this.synth.nGain * 32000 / (faceValue * this.synth.nFreq);
      // in bytes: each sample needs 2 bytes and there are two channels
      // 4 bytes per sample
      this.synth.initOmega();
      // Track min and max color values in real time
      this.synth.nMinAmp = this.synth.spectrum.getMinColorValue();
      this.synth.nMaxAmp = this.synth.spectrum.getMaxColorValue();
      for (int i = 0; i < this.synth.nFreq; i++) {
        // Worked case: byte 200 with max 180 and min 100 is clamped to 180, j becomes 80, and the
        // amplitude is 1600 * 80 = 128000. A byte at or below the min gives 0.
        int j = bDataIn[i]&0xFF;
        if (j > this.synth.nMaxAmp) j = this.synth.nMaxAmp;
        j -= this.synth.nMinAmp;
        this.synth.amp[i] = (j > 0) ?
	  maximum * j : 0;
      }
      for (int i = 0; i < this.synth.nSamples; i++) {
	this.synth.ai[i] = this.synth.ar[i] = 0;
      }
      // ai = amp * r1 and ar = ±sqrt(amp² - ai²), so each bin's magnitude equals amp. If two rows
      // share a bin, the later row's values replace the earlier ones.
      for (int i = 0; i < this.synth.nFreq; i++) {
	float  a = (float) (this.synth.amp[i] * this.synth.randPhase1[i]);
	this.synth.ai[this.synth.freqInd[i]] = a;
	this.synth.ar[this.synth.freqInd[i]] = (float) 
	  (this.synth.randPhase2[i] *
	   Math.sqrt(this.synth.amp[i]*this.synth.amp[i]-a*a));
      }
      // Transforms the nSamples values in place with direction argument 1; only ar is used
      // afterwards.
      Fft.complexToComplex(1, this.synth.nSamples, this.synth.ar, this.synth.ai);
      float attackAmp = 0.1f;
      // The ramp covers 2048 / 10 = 204 samples.
      int nFrameMaxAttack = this.synth.nSamples/10;
      for (int i = 0; i < this.synth.nSamples; i++) {
	float attack;
	if (i < nFrameMaxAttack) {
	  attack = (float) i / nFrameMaxAttack;
	} else {
	  attack = 1;
	}
	float fScaled = this.synth.ar[i] * attackAmp;
        // At i = 102, attack is 0.5, so half of fScaled is output here plus the previous
        // remainder, and the other half is kept for the next tone. After sample 204, arLast
        // becomes 0.
        int cx = (int)(fScaled * attack + this.synth.arLast[i]);
        // Little-endian 16-bit, with the same value on both channels; only the low 16 bits of cx
        // are stored.
        this.synth.sound[4 * i + 0] = (byte)(cx & 0xFF);
        this.synth.sound[4 * i + 1] = (byte)((cx >>> 8)  & 0xFF);
        this.synth.sound[4 * i + 2] = (byte)(cx & 0xFF);
        this.synth.sound[4 * i + 3] = (byte)((cx >>> 8) & 0xFF);
        // Remainder carried over into the next tone's attack
        this.synth.arLast[i] = (1-attack) * fScaled;
      }
      // A tone goes to the audio line when playing, or to the file when saving.
      if(this.lineLine != null)
	this.lineLine.write(this.synth.sound,0,4 * this.synth.nSamples);
      if(this.fileLine != null) {
	try {
	  this.fileLine.write(this.synth.sound,0,4 * this.synth.nSamples);
	} catch (Exception e) {
	  e.printStackTrace();
	}
      }
      for (int i = 0; i < this.synth.nFreq; i++) {
        this.synth.ampLast[i] = this.synth.amp[i];
      }
    }
    /**
     * drain waits until the queued audio has played before the line is closed.
     */
    public void lineLineClose() {
      this.lineLine.drain();
      this.lineLine.stop();
      this.lineLine.close();
      this.lineLine=null;
    }
    /**
     * Puts the real sizes into the WAVE header. Ten tones give 44 + 81920 = 81964 bytes, so the
     * RIFF size at offset 4 is 81956 and the data size at offset 40 is 81920.
     */
    public void fileLineClose() {
      try {
	long fileLength = this.fileLine.length();
	long riffSize = fileLength - 8;
	long dataSize = riffSize - 36;
	this.fileLine.seek(4);
	writeLSBInt(this.fileLine,(int)riffSize);
	this.fileLine.seek(40);
	writeLSBInt(this.fileLine,(int)dataSize);
	this.fileLine.close();
	this.fileLine=null;
      } catch (Exception e) {
	e.printStackTrace();
      }
    }
    public void close () {
      if(this.fileLine != null) fileLineClose();
      if(this.lineLine != null) lineLineClose();
    }
    /**
     * Counts whole 8192-byte tones in the file, or whole 2048-frame tones played. For example,
     * frame position 5000 gives 2, and the method returns 3; the +1 puts the marker at roi.x + 1
     * at the start.
     */
    public int getPlayingSpectrum(){
      int iPlayingSpectrum=0;
      if(this.fileLine != null) {
	try {
	  iPlayingSpectrum=
	    (int)(this.fileLine.getFilePointer()/(
				this.synth.nFramesPerTone * this.synth.nFrameSize
				));
	} catch (Exception e) {
	  System.out.println("Problem in writing file"+e);
	}
      }
      if(this.lineLine !=null)
	iPlayingSpectrum = this.lineLine.getFramePosition()/this.synth.nFramesPerTone; 
      iPlayingSpectrum +=1;
      return iPlayingSpectrum;
    }
    /**
     * Feeds one column per pass, then waits for the line to empty before closing it and stopping
     * the timer.
     */
    public void run() {
      // Keep the line's queue short so that stopping takes effect quickly:
      int nWritten =  0;
      this.synth.playContinue = true;
      // Stops after roi.width columns, or sooner once playContinue is cleared.
      while( nWritten < roi.width && this.synth.playContinue){
	this.synth.spectrum.setSpectrumLine(roi.x + getPlayingSpectrum());
	addSpectrum(this.synth.spectrum.getSpectrum(roi.x + nWritten++,
					roi.y, roi.height));
	if(this.lineLine != null) {
	  // Waits while more than 32 * 2048 = 65536 bytes (8 tones) are queued or while the space is
	  // under 8192 bytes (one tone).
	  while (this.lineLine.getBufferSize() -
		 this.lineLine.available() > 32 * this.synth.nSamples || 
		 this.lineLine.available() < 4 * this.synth.nSamples) {
	    try {
	      // Sleeps for 500 ns on each check.
	      t.sleep(0,500);
	    } catch (Exception e) {
	    }
	  }
	}
      }
      // Close only when all samples generated come out:
      if(this.lineLine != null) {
	// The line is empty when available equals the buffer size.
	while(this.lineLine.available() != this.lineLine.getBufferSize()) {
	  // Show current position of playing spectrum:
	  this.synth.spectrum.setSpectrumLine(roi.x + getPlayingSpectrum());
	  try {
	    t.sleep(1);
	  } catch( Exception e ) {
	    // Ignore
	  }
	}
      }
      // closes file if needed
      close(); 
      // Stops the timer after close and sets the marker to -1.
      stopTimer();
    }
    /**
     * Writes the value low byte first: 81956 = 0x00014024 is written as 24 40 01 00.
     */
    public void writeLSBInt(RandomAccessFile raf, int intValueIn) {
      byte MSB1 = (byte) ((intValueIn >> 24) & 0x000000ff);
      byte MSB2 = (byte) ((intValueIn >> 16) & 0x000000ff);
      byte MSB3 = (byte) ((intValueIn >>  8) & 0x000000ff);
      byte LSB =  (byte) (intValueIn         & 0x000000ff);
	
      try {
	raf.writeByte(LSB);
	raf.writeByte(MSB3);
	raf.writeByte(MSB2);
	raf.writeByte(MSB1);
      } catch (Exception e) {
	e.printStackTrace();
      }
    }
  }
}
