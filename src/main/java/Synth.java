/*
 * Turns a rectangle of a spectrum image into sound: each column of the rectangle becomes one tone,
 * and each row becomes one sine oscillator whose loudness follows that pixel's value. Sliders set
 * the tone duration, the attack fraction, the row that sounds at 440 Hz, the rows per octave and
 * the gain. Play and Save each build a SynthThread, which reads columns from the JCSpectrum, mixes
 * them into 16-bit stereo PCM and writes them to a sound line or to a WAVE file. Phases,
 * amplitudes and frequencies are kept on the Synth across columns, so each tone continues where
 * the previous one ended. setSpectrum must be called first, because every button returns at once
 * while spectrum is null.
 */
import java.awt.Component;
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Synth extends JFrame{

  //Properties

  byte  sound[];           // Audio data   
  /**
   * Step of each row's oscillator, in radians per sample, filled by initOmega.
   */
  double omega[];
  /**
   * Phase of each row at the start of the current tone, advanced after every tone so the waveform
   * stays continuous.
   */
  double phi[];
  /**
   * Target amplitude of each row for the current column, already scaled by gain.
   */
  double amp[];
  /**
   * Amplitudes of the previous column, from which the attack ramp starts.
   */
  double ampLast[];
  /**
   * Amount added to each row's amplitude per sample during the attack.
   */
  double ampAttack[];


  /**
   * Samples per tone: 22050 Hz times 0.1 s gives 2205.
   */
  int nFramesPerTone;

  int nSampleFrequency=22050;
  double  fToneDuration=0.1f;
  JSlider jToneDuration=null;

  /**
   * Share of each tone spent ramping between the old and new amplitudes.
   */
  double  fAttackFraction=0.1f;
  JSlider jAttackFraction=null;
  /**
   * Row index that sounds at 440 Hz; it may be negative or past the last row, which places A
   * outside the rectangle.
   */
  int nAChannel;
  JSlider jAChannel=null;
  
  /**
   * Rows per octave in the frequency scale.
   */
  int nBase;
  JSlider jBase=null;
  int nGain=50;
  JSlider jGain=null;
  
  String spectrumFileName;

  /**
   * Samples in the attack ramp: 2205 times 0.1 is 220.5, which truncates to 220.
   */
  int nFramesAttack;


  int nSampleSizeBits=16;
  int nChannels=2;
  int nFrameSize=4;
  int nFrameRate=nSampleFrequency;
  /**
   * Left false, so the format is little-endian, matching the low byte first order that addSpectrum
   * writes.
   */
  boolean bBigEndian;
  int    nFreq;
  int    nTones;
  int    nMinAmp;
  int    nMaxAmp;
  int nFrames;
  /**
   * The output line buffer holds this many tones, which is 2 s at the default duration.
   */
  int nToneBuffer=20;

  /**
   * Polled by run between columns; interrupt() clears it.
   */
  boolean playContinue;

  JCSpectrum spectrum;

  SynthThread synthThread;

  //Methods

  public void finalize(){
    spectrum=null;
  }

  /**
   * Each listener only stores its value in a field, and the synthesis reads that field later.
   * Duration and attack take effect at the next Play or Save, while gain, base and A channel are
   * reread for every column.
   */
  public Synth(){
    super(); 

    nBase=7;
    nAChannel=0;

    setTitle("RAPP Syntesizer");

    JLabel lToneDuration_label =  new JLabel("Tone Duration = ");
    JLabel lToneDuration_unit  =  new JLabel("ms");
    final JLabel lToneDuration_value =  new JLabel(Integer.toString((int)(fToneDuration*1000)));

    jToneDuration= new JSlider(SwingConstants.HORIZONTAL, 0, 1000, (int)(fToneDuration*1000));
    jToneDuration.setMajorTickSpacing(200);
    jToneDuration.setMinorTickSpacing(50);
    jToneDuration.setPaintTicks(true);
    jToneDuration.setPaintLabels(true);
    jToneDuration.setSize(100,10);

    jToneDuration.setBorder( BorderFactory.createEmptyBorder(0,0,3,0) );
    jToneDuration.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          int y=((JSlider)e.getSource()).getValue();
          // A zero position is taken as 1 ms, so the frame count and the timer period stay above
          // zero.
          if (y==0) y=1;
          fToneDuration=y/1000.0;
          lToneDuration_value.setText(Integer.toString(y));
          lToneDuration_value.validate();
        }
      }
    ); 

    JPanel jToneDurationValuePanel = new JPanel();
    jToneDurationValuePanel.setLayout(new BoxLayout(jToneDurationValuePanel, BoxLayout.X_AXIS));
    jToneDurationValuePanel.add(lToneDuration_label);
    jToneDurationValuePanel.add(lToneDuration_value);
    jToneDurationValuePanel.add(lToneDuration_unit);
    JPanel jToneDurationPanel = new JPanel();
    jToneDurationPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    jToneDurationPanel.setLayout(new BoxLayout(jToneDurationPanel, BoxLayout.Y_AXIS));
    jToneDurationPanel.add(jToneDurationValuePanel);
    jToneDurationPanel.add(jToneDuration);

    JLabel lAttack_label =  new JLabel("Attack = ");
    final JLabel lAttackFraction_value =  new JLabel(Integer.toString((int)(fAttackFraction*100)));
    JLabel lAttack_unit  =  new JLabel("%");

    jAttackFraction= new JSlider(SwingConstants.HORIZONTAL, 0, 100, (int)(fAttackFraction*100));
    jAttackFraction.setMajorTickSpacing(20);
    jAttackFraction.setMinorTickSpacing(5);
    jAttackFraction.setPaintTicks(true);
    jAttackFraction.setPaintLabels(true);
    jAttackFraction.setSize(100,10);

    jAttackFraction.setBorder( BorderFactory.createEmptyBorder(0,0,3,0) );
    jAttackFraction.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          int y=((JSlider)e.getSource()).getValue();
          // A zero position is taken as 1 %.
          if (y==0) y=1;
          fAttackFraction=y/100.0;
          lAttackFraction_value.setText(Integer.toString(y));
          lAttackFraction_value.validate();
        }
      }
    ); 

    JPanel jAttackValuePanel = new JPanel();
    jAttackValuePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    jAttackValuePanel.setLayout(new BoxLayout(jAttackValuePanel, BoxLayout.X_AXIS));
    jAttackValuePanel.add(lAttack_label);
    jAttackValuePanel.add(lAttackFraction_value);
    jAttackValuePanel.add(lAttack_unit);
    JPanel jAttackPanel = new JPanel();
    jAttackPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    jAttackPanel.setLayout(new BoxLayout(jAttackPanel, BoxLayout.Y_AXIS));
    jAttackPanel.add(jAttackValuePanel);
    jAttackPanel.add(jAttackFraction);
    
    JLabel lAChannel_label =  new JLabel("A is on channel ");
    final JLabel lAChannel_value =  new JLabel(Integer.toString(nAChannel));

    jAChannel= new JSlider(SwingConstants.HORIZONTAL, -20, 20, nAChannel);
    jAChannel.setMajorTickSpacing(10);
    jAChannel.setMinorTickSpacing(2);
    jAChannel.setPaintTicks(true);
    jAChannel.setPaintLabels(true);
    jAChannel.setSize(100,10);

    jAChannel.setBorder( BorderFactory.createEmptyBorder(0,0,3,0) );
    jAChannel.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          nAChannel =((JSlider)e.getSource()).getValue();
          lAChannel_value.setText(Integer.toString(nAChannel));
        }
      }
    ); 

    JPanel jAChannelValuePanel = new JPanel();
    jAChannelValuePanel.setLayout(new BoxLayout(jAChannelValuePanel, BoxLayout.X_AXIS));
    jAChannelValuePanel.add(lAChannel_label);
    jAChannelValuePanel.add(lAChannel_value);
    JPanel jAChannelPanel = new JPanel();
    jAChannelPanel.setLayout(new BoxLayout(jAChannelPanel, BoxLayout.Y_AXIS));
    jAChannelPanel.add(jAChannelValuePanel);
    jAChannelPanel.add(jAChannel);

    JLabel lBase_label =  new JLabel("Frequency Base = ");
    final JLabel lBase_value =  new JLabel(Integer.toString(nBase));

    jBase= new JSlider(SwingConstants.HORIZONTAL, 0, 20, nBase);
    jBase.setMajorTickSpacing(5);
    jBase.setMinorTickSpacing(1);
    jBase.setPaintTicks(true);
    jBase.setPaintLabels(true);
    jBase.setSize(100,10);

    jBase.setBorder( BorderFactory.createEmptyBorder(0,0,3,0) );
    jBase.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          nBase =((JSlider)e.getSource()).getValue();
          // Zero is taken as 1, which keeps the divisor of the exponent in initFreq nonzero.
          if (nBase==0) nBase=1;
          lBase_value.setText(Integer.toString(nBase));
          lBase_value.validate();
        }
      }
    ); 
    JPanel jBaseValuePanel = new JPanel();
    jBaseValuePanel.setLayout(new BoxLayout(jBaseValuePanel, BoxLayout.X_AXIS));
    jBaseValuePanel.add(lBase_label);
    jBaseValuePanel.add(lBase_value);
    JPanel jBasePanel = new JPanel();
    jBasePanel.setLayout(new BoxLayout(jBasePanel, BoxLayout.Y_AXIS));
    jBasePanel.add(jBaseValuePanel);
    jBasePanel.add(jBase);

    JLabel lGain_label =  new JLabel("Gain = ");
    final JLabel lGain_value =  new JLabel(Integer.toString(nGain));
    JLabel lGain_unit  =  new JLabel("%");

    jGain= new JSlider(SwingConstants.HORIZONTAL, 0, 100, nGain);
    jGain.setMajorTickSpacing(20);
    jGain.setMinorTickSpacing(5);
    jGain.setPaintTicks(true);
    jGain.setPaintLabels(true);
    jGain.setSize(100,10);

    jGain.setBorder( BorderFactory.createEmptyBorder(0,0,3,0) );
    jGain.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          nGain=((JSlider)e.getSource()).getValue();
          lGain_value.setText(Integer.toString(nGain));
          lGain_value.validate();
        }
      }
    ); 

    JPanel jGainValuePanel = new JPanel();
    jGainValuePanel.setLayout(new BoxLayout(jGainValuePanel, BoxLayout.X_AXIS));
    jGainValuePanel.add(lGain_label);
    jGainValuePanel.add(lGain_value);
    jGainValuePanel.add(lGain_unit);
    JPanel jGainPanel = new JPanel();
    jGainPanel.setLayout(new BoxLayout(jGainPanel, BoxLayout.Y_AXIS));
    jGainPanel.add(jGainValuePanel);
    jGainPanel.add(jGain);

    //Buttons...


    JButton buttonPlay = new JButton("Play");
    buttonPlay.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Play is ignored while a thread is alive, because that thread owns the shared
          // oscillator arrays.
          if (spectrum==null) return;
          if (synthThread!=null){
            if (synthThread.isAlive()) return;
          }
          play();
        }
      });

    JButton buttonSave = new JButton("Save");
    buttonSave.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (spectrum==null) return;
          if (synthThread!=null){
            if (synthThread.isAlive()) return;
          }
          FileDialog dlg = new FileDialog(Synth.this, "Save Audio File ...",  FileDialog.SAVE);
          dlg.show();                    
          // getFile returns null when the dialog is cancelled.
          if (dlg.getFile()==null) return;
          String fileName= new StringBuffer().
          append(dlg.getDirectory()).append(dlg.getFile()).
          toString();

          save(fileName ); 
          spectrumFileName=fileName;
        }
      }
    );

    JButton buttonStop = new JButton("Stop");
    buttonStop.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (spectrum==null) return;
          if (synthThread==null) return;
          // This clears playContinue, so run stops after the column it is computing. The busy wait
          // blocks the event thread until run has closed its output.
          synthThread.interrupt();
          while(synthThread.isAlive());
        }
      });
    JButton buttonClose = new JButton("Close");
    buttonClose.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (spectrum==null) return;
          if (synthThread!=null){
            synthThread.interrupt();
            while(synthThread.isAlive());
          }
          setVisible(false);
        }
      });

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.add(buttonPlay);
    buttonPanel.add(buttonSave);
    buttonPanel.add(buttonStop);
    buttonPanel.add(buttonClose);

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

    mainPanel.add(jToneDurationPanel);
    mainPanel.add(jAttackPanel);
    mainPanel.add(jAChannelPanel);
    mainPanel.add(jBasePanel);
    mainPanel.add(jGainPanel);
    mainPanel.add(buttonPanel);

    setContentPane(mainPanel);

    pack();

    setVisible(false);

    // Closing the window hides the frame instead of disposing it, so openDialog can show it again.
    addWindowListener(new WindowAdapter(){
        public void windowClosing(WindowEvent e){
          if (Synth.this.isVisible()){
            Synth.this.setVisible(false);
            Thread t=Synth.this.spectrum.getThread();
            if (t!=null) t.interrupt();
          } 
        }
      } 
    );
  }


  public  void setSpectrum(JCSpectrum spectrum){
    this.spectrum=spectrum;
  }
  public void openDialog(){
    setVisible(true);
  }

  /**
   * Row i gets 440 times 2 to the power (i - nAChannel) / nBase. With nBase 7 and nAChannel 0, row
   * 0 is 440 Hz and row 7 is 880 Hz, so frequency rises with the row index.
   */
  public double[] initFreq(){
    double a=440. ;
    double d=nBase;
    double [] omega=new double[nFreq];

    for (int i=0; i<nFreq; i++){
      omega[i]=a*Math.exp(Math.log(2.)*(i-nAChannel)/d);
    }
    return omega;
  }

  /**
   * Row i starts at phase i radians, so the rows do not all begin in phase.
   */
  public void initPhi(){
    phi=new double[nFreq];
    for (int i=0; i<nFreq; i++)
      phi[i]=i;
  }
  /**
   * Zeroing ampLast makes the first column fade in from silence.
   */
  public void initAmp(){
    amp=new double[nFreq];
    ampLast=new double[nFreq];
    ampAttack=new double[nFreq];
    for (int i=0; i<nFreq; i++){
      amp[i]=0.;
      ampLast[i]=0.;
      ampAttack[i]=0.;
    }
  }
  /**
   * Converts hertz to radians per sample: 440 Hz at 22050 Hz gives 2π·440/22050, about 0.1254.
   */
  public void initOmega(){
    double s=nSampleFrequency;
    omega=initFreq();
    for (int i=0; i<nFreq; i++)
      omega[i]=omega[i]*2.*Math.PI/s;
  }


  /**
   * A negative roi.y is treated as no region, and nothing is done. The constructor starts the
   * thread itself; the reference is kept so the buttons can check whether it is alive.
   */
  public void save(String file){
    if (spectrum==null) return;
    Rectangle roi=spectrum.getRoi();
    if (roi.y<0) return;



    int bgColor=spectrum.getMinColorValue();
    int fgColor=spectrum.getMaxColorValue();

    synthThread=new SynthThread(Synth.this,roi,bgColor,fgColor,file);

    return;
  }


  /**
   * Same checks as save, but the output goes to the sound card.
   */
  public void play(){
    if (spectrum==null) return;
    Rectangle roi=spectrum.getRoi();
    if (roi.y<0) return;


    int bgColor=spectrum.getMinColorValue();
    int fgColor=spectrum.getMaxColorValue();

    synthThread=new SynthThread(Synth.this,roi,bgColor,fgColor);

    return;
  }
  /**
   * Each constructor does all setup and starts synthesis at once, the saving one only when its file
   * opened. It writes nTones, sound, omega, phi and amp on the shared Synth, which is why Play and
   * Save refuse while a thread is alive.
   */
  public static class SynthThread implements Runnable{

    /**
     * Runs run(); created in initSynthThread.
     */
    Thread t;
    SourceDataLine lineLine;
    /**
     * The WAVE file, positioned after its 44-byte header, where samples are appended.
     */
    RandomAccessFile fileLine;
    AudioFormat format;
    Rectangle roi;
    DataLine.Info info;
    Timer timer;

    /**
     * Timer task that moves the spectrum's cursor to roi.x plus the column now playing.
     */
    static class updateSpectrumLine extends TimerTask{
      SynthThread thread;

      updateSpectrumLine(SynthThread thread){
        super();
        this.thread=thread;
      } 
      public void run(){
        thread.synth.spectrum.setSpectrumLine(thread.roi.x+thread.getPlayingSpectrum());
      }
    }

    private final Synth synth;

    /**
     * If the line cannot be opened, lineLine stays null and run still computes every column
     * without sending it anywhere.
     */
    public SynthThread(Synth synth,Rectangle roi, int bgColor, int fgColor){
      super();
      this.synth=synth;
      initSynthThread(roi,bgColor,fgColor);

      info = new DataLine.Info(SourceDataLine.class,format);
      initOutLine();
      // Columns times duration: for example, 300 columns at 0.1 s prints 30s.
      System.out.println("Playtime: "+((int)(synth.nTones*synth.fToneDuration))+"s");
      timer=new Timer();
      // The cursor timer fires once per tone duration, 100 ms by default. Timer.schedule rejects a
      // period of zero, which the 1 ms slider floor prevents. The timer is set before the thread
      // starts, because run() cancels it when it ends.
      timer.schedule(new updateSpectrumLine(this),0,(long)(synth.fToneDuration*1000));
      t.start();			
    }
    public SynthThread(Synth synth,Rectangle roi, int bgColor, int fgColor,String fileName){
      super();
      this.synth=synth;
      initSynthThread(roi,bgColor,fgColor);

      info = new DataLine.Info(TargetDataLine.class,format);
      initFileLine(fileName);
      // Nothing runs when the file could not be prepared.
      if (fileLine==null) return;
      System.out.println("Playtime: "+((int)(synth.nTones*synth.fToneDuration))+"s");
      timer=new Timer();
      timer.schedule(new updateSpectrumLine(this),0,(long)(synth.fToneDuration*1000));
      t.start();
    }
    /**
     * Must run before info is built, since it creates format. It sizes everything from the
     * rectangle: a 300×128 rectangle gives 300 tones and 128 oscillators, and sound holds one tone
     * of 2205 frames × 4 bytes, which is 8820 bytes. initOmega needs nFreq to be set, so it comes
     * after.
     */
    public void initSynthThread(Rectangle roi, int bgColor, int fgColor){
      t=new Thread(this, "SynthThread");
      this.roi=roi;
      lineLine=null;
      fileLine=null;

      synth.nTones  =  roi.width;

      synth.nFreq   =  roi.height;

      synth.nMinAmp =  bgColor;
      synth.nMaxAmp =  fgColor;

      synth.nFramesPerTone=(int)(synth.nSampleFrequency*synth.fToneDuration);

      synth.nFramesAttack=(int)(synth.nFramesPerTone*synth.fAttackFraction);
      synth.sound=new byte[synth.nFramesPerTone*synth.nFrameSize];
      format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
        synth.nSampleFrequency,synth.nSampleSizeBits, synth.nChannels,
        synth.nFrameSize,synth.nFrameRate, synth.bBigEndian);

      synth.initOmega();
      synth.initPhi();
      synth.initAmp();
    }
    /**
     * Also resets the cursor to -1 once output ends.
     */
    public void stopTimer(){
      timer.cancel();
      timer=null;
      synth.spectrum.setSpectrumLine(-1);
    }
    /**
     * Unlike interrupt(), this cancels the timer and closes the outputs directly from the calling
     * thread.
     */
    public void stop(){
      t.interrupt();
      stopTimer();
      close();
      System.out.println("In stop");
    }
    public boolean isAlive(){
      return t.isAlive();
    }
    /**
     * Does not interrupt the Java thread; it only clears the flag that run's loop tests.
     */
    public void interrupt(){
      synth.playContinue=false;
    }
    /**
     * The buffer is 2205 × 4 × 20 = 176400 bytes. Because write blocks while the buffer is full,
     * run is paced at playback speed.
     */
    public void initOutLine(){
      if (!AudioSystem.isLineSupported(info)) {
        System.out.println("Line Error");
      }
      try {
        lineLine = (SourceDataLine) AudioSystem.getLine(info);
        lineLine.open(format,synth.nFramesPerTone*synth.nFrameSize*synth.nToneBuffer);
        lineLine.start();
      }
      catch (LineUnavailableException e) {
        System.out.println("Line not available");
        lineLine=null;
      }
    }
    /**
     * Creates the file by writing a WAVE stream from a capture line opened in the same format,
     * then reopens the file for random access at offset 44, which the code takes as the header
     * length. Any exception is printed, and fileLine stays null unless the RandomAccessFile was
     * created.
     */
    public void initFileLine(String fileName){
      if (!AudioSystem.isLineSupported(info)) {
        System.out.println("Line Error");
      }
      try {
        TargetDataLine lineLine = (TargetDataLine) AudioSystem.getLine(info);
        lineLine.open(format);

        AudioInputStream inputStream = new AudioInputStream(lineLine);

        File file = new File(fileName);
        AudioSystem.write(inputStream,AudioFileFormat.Type.WAVE,file);

        lineLine.close();

        fileLine=new RandomAccessFile( fileName, "rw");
        fileLine.seek(44);
      }
      catch (Exception e) {


        System.out.println("Troubles opening write line"+e);
        e.printStackTrace();
      }
    }

    /**
     * k makes all rows at full value sum to gain% of 32000. With gain 50, a 0..255 range and 128
     * rows, k = 16000/(255·128) ≈ 0.49, so one full row has amplitude 125.
     */
    public void addSpectrum(byte spectrum[]){
      double k=((double)synth.nGain*32000)/100
        /(((double)(synth.nMaxAmp-synth.nMinAmp))*synth.nFreq);

      // Recomputed per column, so moving the base or A channel slider changes pitch from the next
      // tone on.
      synth.initOmega();

      for (int i=0; i<synth.nFreq; i++){
        int a;

        // The byte is masked to 0..255, capped at the maximum and offset by the minimum; values at
        // or below the minimum give 0.
        a=spectrum[i];
        if ( (a &= 0xff)>synth.nMaxAmp) a=synth.nMaxAmp;
        a-=synth.nMinAmp;

        synth.amp[i]=(a>0)?k*a: 0;
       }
                                //Calculate the ampAttack !!
       for (int i=0; i<synth.nFreq; i++)
        synth.ampAttack[i]=(synth.amp[i]-synth.ampLast[i])/synth.nFramesAttack;
      // Ramping from 0 to 125 over 220 frames adds about 0.568 per sample.
      double sound;
      int sample;
      int k1;
      k1=0;
      // i restarts at 0 for each tone; phi carries the offset from earlier tones.
      for (int i=0; i<synth.nFramesPerTone; i++){
        sound=0.f;
                             //First: the attack
        if (i<synth.nFramesAttack){
          for (int j=0; j<synth.nFreq; j++)
            sound+=(synth.ampLast[j]+i*synth.ampAttack[j])*
          Math.sin(synth.omega[j]*i+synth.phi[j]);
        }
        else{
          for (int j=0; j<synth.nFreq; j++)
            sound+=synth.amp[j]*Math.sin(synth.omega[j]*i+synth.phi[j]);
        }
                            //second: nominal value
        if (sound<32767) sample=(int)sound;
        else			          sample=32767;
                            //Split the sample in two bytes and separate into the two channels
        synth.sound[k1+0]=(byte)(sample&0xff);
        // The unsigned shift and mask give the two's-complement high byte: -1 becomes 0xFF 0xFF.
        // The same sample goes to both channels.
        synth.sound[k1+1]=(byte)((sample>>>8)&0xff);
        synth.sound[k1+2]=(byte)(sample&0xff);
        synth.sound[k1+3]=(byte)((sample>>>8)&0xff);
        k1+=4;
      }
      if (lineLine!=null){
        // Blocks when the line buffer is full.
        lineLine.write(synth.sound, 0, k1);
      }
      if (fileLine!=null){
        try{
          fileLine.write(synth.sound, 0, k1);
        }
        catch(Exception e){
          e.printStackTrace();
        }
      }
      // Adding the phase advanced over the whole tone makes the next tone's first sample continue
      // the same sine.
      for (int i=0; i<synth.nFreq; i++)
        synth.phi[i]=synth.omega[i]*synth.nFramesPerTone+synth.phi[i];
                          //Prepare for next time
      for (int i=0; i<synth.nFreq; i++)
        synth.ampLast[i]=synth.amp[i];
    }
    /**
     * drain waits until the buffered audio has played, so the last tones are not cut off.
     */
    public void lineLineClose(){
      lineLine.drain();
      lineLine.stop();
      lineLine.close();
      lineLine=null;
    }
    /**
     * Patches the RIFF size at offset 4 (length − 8) and the data size at offset 40 (length − 44).
     * With 300 tones of 8820 bytes, the file is 2646044 bytes, so 2646036 and 2646000 are written.
     */
    public void fileLineClose(){
      try{
                //writeDimensions
        long fileLength=fileLine.length();
        long dataSize=fileLength-44;
        fileLine.seek(4);
        writeLSBInt(fileLine,(int)(fileLength-8));
        fileLine.seek(40);
        writeLSBInt(fileLine,(int)dataSize);
        fileLine.close();
        fileLine=null;
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    public void close(){
      if (fileLine!=null) fileLineClose();
      if (lineLine!=null) lineLineClose();
    }

    /**
     * For a file, this is bytes written divided by bytes per tone. For a line, it is frames
     * actually played divided by frames per tone: at 2205 frames per tone, position 4410 gives
     * column 2, so the cursor follows what is heard.
     */
    public int getPlayingSpectrum(){
      int i=0;
      if (fileLine!=null){
        try{
          i=(int)(fileLine.getFilePointer()/(synth.nFramesPerTone*synth.nFrameSize));
        }
        catch(Exception e){
          System.out.println("Problem in writing file"+e);
        }
      }
      if (lineLine!=null){
        i=(int)(lineLine.getFramePosition()/synth.nFramesPerTone);
      }
      return i;
    }

    /**
     * Each pass reads one column of roi.height bytes and renders one tone. close runs before
     * stopTimer, so the file header is patched before the cursor is reset.
     */
    public void run(){
      System.out.println("start run");
      byte spectrum[];

      int i=0;
      synth.playContinue=true;
      while ((i<roi.width)&&(synth.playContinue)){
        spectrum= synth.spectrum.getSpectrum(roi.x+i,roi.y,roi.height);
        addSpectrum(spectrum);
        i++;
      }
      close();
      stopTimer();
      System.out.println("End of start");
    }
    /**
     * RIFF fields are little-endian: 2646036 (0x00286014) is written as 14 60 28 00.
     */
    public void writeLSBInt(RandomAccessFile line, int dataSize){
      byte b4=(byte)((dataSize>>24)&0xff);
      byte b3=(byte)((dataSize>>16)&0xff);
      byte b2=(byte)((dataSize>>8)&0xff);
      byte b1=(byte)((dataSize)&0xff);
      try{
                              //write the least significant byte first
        line.writeByte( b1 );
        line.writeByte( b2 );
        line.writeByte( b3 );
        line.writeByte( b4 );
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
  }
}
