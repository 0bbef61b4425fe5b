/*
 * Loads an 8-bit FITS spectrum on a background thread, then builds and shows its image, time axis
 * and frequency axis on the Swing event thread. The mouse listeners turn component positions into
 * image columns and rows: moving updates the readout, and pressing then dragging sets the selected
 * region. The fields info, roi and spectrumLine are shared between reading, painting and the two
 * synthesizers, which each receive this window through setSpectrum. Public getters expose the
 * region, the raw pixel bytes and the grey range, and setSpectrumLine marks one column on the
 * image. Each new file resets the region and the line.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.DataBufferByte;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;

/**
 * The main window: opens an 8-bit FITS spectrum, shows it with its time and frequency axes, reads
 * out the pixel under the mouse, and hands the region dragged on it to the synthesizers.
 */
public class JCSpectrum extends JFrame
{
    /**
     * Header values, axes and pixel buffer of the file on screen; null until the first file has
     * been shown.
     */
    Info info;
    JCSpectrumImage image;
    JLabel readout;
    /**
     * The most recently started reading thread; callers can join it through getThread to wait
     * until the file is on screen or the read has failed.
     */
    Thread thread;

    // Selected region in image columns and rows; a negative y means none.
    Rectangle roi = new Rectangle( 0, -1, 0, 0 );
    /**
     * Image column marked with a vertical line, or -1 for none; volatile so that a value set on
     * another thread is seen when the image is painted.
     */
    volatile int spectrumLine = -1;
    /**
     * Image column and row of the mouse press, the corner that stays fixed while the region is
     * dragged.
     */
    int anchorX;
    int anchorY;

    Synth synth;
    Synth_fft synthFft;

    /**
     * An optional first argument names a file to open at start.
     */
    public static void main( String[] args )
    {
        JCSpectrum spectrum = new JCSpectrum();
        spectrum.setVisible( true );
        if( args.length > 0 )
        {
            spectrum.open( args[0] );
        }
    }

    public JCSpectrum()
    {
        super( "Spectrum" );
        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        synth = new Synth();
        synth.setSpectrum( this );
        synthFft = new Synth_fft();
        synthFft.setSpectrum( this );

        JMenuItem openItem = new JMenuItem( "Open..." );
        openItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                FileDialog dlg = new FileDialog( JCSpectrum.this, "Open Spectrum File ...", FileDialog.LOAD );
                dlg.setVisible( true );
                // getFile is null when the dialog is cancelled.
                if( dlg.getFile() == null ) return;
                open( dlg.getDirectory() + dlg.getFile() );
            }
        } );
        JMenu fileMenu = new JMenu( "File" );
        fileMenu.add( openItem );

        JMenuItem synthItem = new JMenuItem( "Synthesizer" );
        synthItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                synth.openDialog();
            }
        } );
        JMenuItem synthFftItem = new JMenuItem( "FFT Synthesizer" );
        synthFftItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                synthFft.openDialog();
            }
        } );
        JMenu synthMenu = new JMenu( "Synthesizer" );
        synthMenu.add( synthItem );
        synthMenu.add( synthFftItem );

        JMenuBar menuBar = new JMenuBar();
        menuBar.add( fileMenu );
        menuBar.add( synthMenu );
        setJMenuBar( menuBar );

        // A single space keeps the label one line tall before any text is set.
        readout = new JLabel( " " );
        getContentPane().add( readout, BorderLayout.SOUTH );
        setSize( 600, 400 );
    }

    /** Reads a spectrum file on a thread of its own */
    public void open( final String fileName )
    {
        // Each call starts a new thread, so the window stays responsive while the file is parsed.
        thread = new Thread( new Runnable() {
            public void run()
            {
                read( fileName );
            }
        }, "ReadThread" );
        thread.start();
    }

    /**
     * If anything fails, including a primary image that is not byte[][] and so fails the cast, the
     * exception is caught and printed, showSpectrum is never reached, and the previous spectrum
     * stays on screen. Axes come from a binary table in the second HDU if there is one, otherwise
     * from the primary header.
     */
    public void read( String fileName )
    {
        try
        {
            Fits fits = new Fits( fileName );
            BasicHDU<?>[] hdus = fits.read();
            final Info newInfo = new Info( hdus[0].getHeader() );
            // One bank per row: bank 0 is the first row of the file, drawn at the bottom.
            newInfo.setDataBuffer( new DataBufferByte( (byte[][])hdus[0].getKernel(), newInfo.width ) );
            if( (hdus.length > 1) && (hdus[1] instanceof BinaryTableHDU) )
            {
                newInfo.readAxes( (BinaryTableHDU)hdus[1] );
            }
            else
            {
                newInfo.createAxes();
            }
            fits.close();
            // Swing components are built only on the event thread, and waiting here means the
            // reading thread ends only after the new spectrum is shown.
            SwingUtilities.invokeAndWait( new Runnable() {
                public void run()
                {
                    showSpectrum( newInfo, fileName );
                }
            } );
        }
        catch( Exception e )
        {
            System.out.println( "Problem reading file JCSpectrum.read: " + e );
        }
    }

    /**
     * The region and the line refer to the old image, so both are reset. The image is built before
     * the axes because their lengths come from its preferred size.
     */
    public void showSpectrum( Info newInfo, String fileName )
    {
        info = newInfo;
        roi = new Rectangle( 0, -1, 0, 0 );
        spectrumLine = -1;
        image = new JCSpectrumImage( this, info );
        JCAxis timeAxis = new JCAxis( image, info, JCAxis.HORIZONTAL, image.getPreferredSize().width );
        // The time labels stand below the ticks, lower than the height the axis asks for.
        timeAxis.setPreferredSize( new Dimension( image.getPreferredSize().width, 2 * timeAxis.getPreferredSize().height ) );
        JCAxis freqAxis = new JCAxis( image, info, JCAxis.VERTICAL, image.getPreferredSize().height );

        MouseAdapter mouse = new MouseAdapter() {
            public void mouseMoved( MouseEvent e )
            {
                int column = image.pixToImageX( e.getX() );
                int row = image.pixToImageY( e.getY() );
                readout.setText( info.getTimeString( info.getPixelTime( column, row ) ) + "   "
                                 + info.getFreq( row ) + " " + info.axisUnit2 + "   "
                                 + info.getFluxTitle() + " " + info.getFlux( column, row ) + " "
                                 + info.getFluxUnit() );
            }
            public void mousePressed( MouseEvent e )
            {
                anchorX = image.pixToImageX( e.getX() );
                anchorY = image.pixToImageY( e.getY() );
                roi = new Rectangle( anchorX, anchorY, 1, 1 );
                image.repaint();
            }
            public void mouseDragged( MouseEvent e )
            {
                int column = image.pixToImageX( e.getX() );
                int row = image.pixToImageY( e.getY() );
                // Normalizes so any drag direction works; for example, a press at (9,5) dragged to
                // (3,2) gives x 3, y 2, width 7, height 4.
                roi = new Rectangle( Math.min( anchorX, column ), Math.min( anchorY, row ),
                                     Math.abs( column - anchorX ) + 1, Math.abs( row - anchorY ) + 1 );
                // Drag events do not call mouseMoved, so the readout is updated here.
                mouseMoved( e );
                image.repaint();
            }
        };
        // Presses arrive through the mouse listener, while moves and drags arrive through the
        // motion listener, so the adapter is registered as both.
        image.addMouseListener( mouse );
        image.addMouseMotionListener( mouse );

        JPanel panel = new JPanel( new BorderLayout() );
        panel.add( image, BorderLayout.CENTER );
        panel.add( timeAxis, BorderLayout.SOUTH );
        panel.add( freqAxis, BorderLayout.EAST );
        // removeAll also drops the readout, so it is added back.
        getContentPane().removeAll();
        getContentPane().add( panel, BorderLayout.CENTER );
        getContentPane().add( readout, BorderLayout.SOUTH );
        readout.setText( " " );
        setTitle( "Spectrum " + fileName );
        pack();
    }

    public Thread getThread()
    {
        return( thread );
    }

    public Rectangle getRoi()
    {
        // Returns a copy, so callers cannot change the shared region; y is -1 when nothing is
        // selected.
        return( new Rectangle( roi ) );
    }

    /** Raw bytes of column x, rows y to y+height-1 counted from the top */
    public byte[] getSpectrum( int x, int y, int height )
    {
        // Rows are counted from the top, but bank 0 is the bottom row, so row y reads bank
        // numBanks-1-y; with 8 rows, y 2 reads bank 5. The bytes are signed, so mask them with
        // 0xff to get 0..255.
        byte[] spectrum = new byte[height];
        int numBanks = info.dataBuffer.getNumBanks();
        for( int i = 0; i < height; i++ )
        {
            spectrum[i] = (byte)info.dataBuffer.getElem( numBanks - (y + i) - 1, x );
        }
        return( spectrum );
    }

    public int getMinColorValue()
    {
        return( (int)info.datamin );
    }

    public int getMaxColorValue()
    {
        return( (int)info.datamax );
    }

    /**
     * Before any file is loaded there is no image, so the value is only stored; -1 hides the line.
     */
    public void setSpectrumLine( int x )
    {
        spectrumLine = x;
        if( image != null )
        {
            image.repaint();
        }
    }
}
