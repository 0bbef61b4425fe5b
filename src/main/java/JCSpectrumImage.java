import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;

/**
 * Draws the spectrum scaled to the component's size, in the grey range of its JCSpectrum, with the
 * selected region's outline and the spectrum line. The pixels come from JCSpectrum.getSpectrum.
 */
public class JCSpectrumImage extends JComponent
{
    JCSpectrum mJCSpectrum;
    Info info;
    BufferedImage mImage;

    public JCSpectrumImage( JCSpectrum newJCSpectrum, Info newImgInfo )
    {
        super();
        mJCSpectrum = newJCSpectrum;
        info = newImgInfo;
        int min = mJCSpectrum.getMinColorValue();
        int max = mJCSpectrum.getMaxColorValue();
        mImage = new BufferedImage( info.width, info.height, BufferedImage.TYPE_BYTE_GRAY );
        WritableRaster raster = mImage.getRaster();
        for( int column = 0; column < info.width; column++ )
        {
            byte[] spectrum = mJCSpectrum.getSpectrum( column, 0, info.height );
            for( int row = 0; row < info.height; row++ )
            {
                int value = spectrum[row] & 0xff;
                // At or below the minimum is black, at or above the maximum white, linear between.
                int grey = (value <= min) ? 0 : (value >= max) ? 255 : ((value - min) * 255) / (max - min);
                raster.setSample( column, row, 0, grey );
            }
        }
        // A long spectrum is shrunk to fit on a screen.
        setPreferredSize( new Dimension( Math.min( info.width, 1000 ), Math.min( info.height, 600 ) ) );
    }

    /** Position within the component of the centre of an image column */
    public float imageXToPix( int column )
    {
        return( (column + 0.5f) * getWidth() / info.width );
    }

    /** Position within the component of the centre of an image row, counted from the top */
    public float imageYToPix( int row )
    {
        return( (row + 0.5f) * getHeight() / info.height );
    }

    /** Image column under a position within the component */
    public int pixToImageX( int x )
    {
        return( Math.max( 0, Math.min( info.width - 1, (x * info.width) / Math.max( 1, getWidth() ) ) ) );
    }

    /** Image row under a position within the component */
    public int pixToImageY( int y )
    {
        return( Math.max( 0, Math.min( info.height - 1, (y * info.height) / Math.max( 1, getHeight() ) ) ) );
    }

    public void paintComponent( Graphics g )
    {
        float scaleX = (float)getWidth() / info.width;
        float scaleY = (float)getHeight() / info.height;
        g.drawImage( mImage, 0, 0, getWidth(), getHeight(), null );

        Rectangle roi = mJCSpectrum.roi;
        if( roi.y >= 0 )
        {
            g.setColor( Color.red );
            g.drawRect( (int)(roi.x * scaleX), (int)(roi.y * scaleY),
                        Math.max( 1, (int)(roi.width * scaleX) - 1 ), Math.max( 1, (int)(roi.height * scaleY) - 1 ) );
        }
        if( mJCSpectrum.spectrumLine >= 0 )
        {
            int x = (int)imageXToPix( mJCSpectrum.spectrumLine );
            g.setColor( Color.yellow );
            g.drawLine( x, 0, x, getHeight() );
        }
    }
}
