/*
 * Draws the tick marks and numeric labels along one edge of a spectrum image: times on a
 * horizontal axis, frequencies on a vertical one. Each data index from low up to high is placed in
 * pixels by the image component's imageXToPix or imageYToPix. Its label comes from Info's getTime
 * and getTimeString, or from getFreq. Ticks are thinned so labels keep a minimum spacing, and all
 * tick segments collect in one path that is stroked after the loop. The Info axes must be filled
 * before construction, because setRange reads their lengths.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class JCAxis extends JComponent
{
    public final static int HORIZONTAL = 0;
    public final static int VERTICAL = 1;

    JCSpectrumImage mJCSpectrumImage;
    Info info;
    private int orientation;
    private int low;
    private int high;

    private Font mFont;
    private float mFontSize;
    private String mFontName;

    /**
     * Any orientation other than HORIZONTAL lays out as vertical. The horizontal strip is axisL
     * wide and 1.2 times the font ascent tall, and the vertical strip is seven '0' characters wide
     * and axisL tall.
     */
    public JCAxis( JCSpectrumImage newJCSpectrumImg, Info newImgInfo,
                                   int axis, int axisL )
    {
        super();
        orientation = axis;
        mJCSpectrumImage = newJCSpectrumImg;
        info = newImgInfo;
        setRange();
        mFontSize = 14;
        mFontName = "Lucida Sans Bold";
        mFont = new Font( mFontName, Font.PLAIN, 14).deriveFont(mFontSize);
        int labelWidth = 7*getFontMetrics(mFont).charWidth('0');
        int labelHeight = (int)(getFontMetrics(mFont).getAscent()*1.2f);

        switch( orientation )
        {
           case HORIZONTAL :
               setPreferredSize( new Dimension( axisL, labelHeight ) );
               break;
           case VERTICAL :
               setPreferredSize( new Dimension( labelWidth, axisL ) );
               break;
           default :
               setPreferredSize( new Dimension( labelWidth, axisL ) );
               break;
        }
    }

    public void finalize()
    {
        mJCSpectrumImage = null;
    }

    /**
     * The full range runs from 0 to the length of axis1 for horizontal or axis2 otherwise, with
     * high exclusive in the paint loops.
     */
    public final void setRange()
    {
        // Returns the range of pixels displayed by the image
        switch( orientation )
        {
           case HORIZONTAL :
               {
                   high = info.axis1.length;
               }
               break;
           case VERTICAL :
               {
                   high = info.axis2.length;
               }
               break;
           default :
               {
                   high = info.axis2.length;
               }
               break;
        }
        setRange(0, high);
    }

    /**
     * low is inclusive and high exclusive. Each call requests a repaint so the ticks follow the
     * new range.
     */
    public final void setRange(int newLow, int newHigh)  
    {
        // Set the range of pixels to be displayed
        low = newLow;
        high = newHigh;
        repaint();
    }

    public final void paintVertical( Graphics graphics )
    {
 Graphics2D g2D;
 Dimension d;
 int i;
 GeneralPath p;
 float ytext, lastytext, ylim;
 float lineLeft, lineMarginLeft, lineRight;
 float lineLength;
 float freq;
 float labelHeight, labelWidth;
 Rectangle2D textArea;

        g2D = (Graphics2D)graphics;
        d = getSize();

        g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                              RenderingHints.VALUE_ANTIALIAS_ON );
        g2D.setFont(mFont);

        FontRenderContext fontRenderContext = g2D.getFontRenderContext();
        p = new GeneralPath();
        { // Find dimensions of digit 0
            textArea = g2D.getFont().getStringBounds("0", fontRenderContext);
            labelHeight = (float) textArea.getHeight();
            labelWidth = (float) textArea.getWidth();
        }
        // Set intercharacter distance and left indent
        ylim = labelHeight * 1.5f;
        lineMarginLeft = labelWidth * 0.5f;
        lineLength = labelWidth / 2.0f;
        lastytext = -ylim / 2.0f;

        for( i = low; i < high; i++ )
        {
            ytext = mJCSpectrumImage.imageYToPix(i);
            // The second test keeps the label baseline, which sits half a digit height below the
            // tick, inside the component's height.
            if(((ytext - lastytext) > ylim) &&
                    (ytext + labelHeight / 2.0f - 1 < d.height))
            {
                // draw a horizontal tick of lineLength pixels
                lineLeft = lineMarginLeft;
                lineRight = lineMarginLeft + lineLength;
                p.moveTo(lineLeft, ytext);
                p.lineTo(lineRight, ytext);
                lastytext = ytext;

                // freq at bottom is lower freq
                freq = info.getFreq( i );
                // draw the numbers to the right
                g2D.drawString(Integer.toString(Math.round(freq)), lineRight + lineMarginLeft,
                               ytext + labelHeight / 2.0f - 1);
            }
        }
        g2D.draw(p);
    }

    public final void paintHorizontal( Graphics graphics )
    {
 Graphics2D g2D;
 int i;
 GeneralPath p;
 float xtext, lastxtext, xlim;
 float lineRight, lineTop;
 float tickHeight;
 float xnum;
 String label;
 float labelHeight, labelWidth;
 Rectangle2D textArea;

        g2D = (Graphics2D)graphics;
        g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                              RenderingHints.VALUE_ANTIALIAS_ON );
        g2D.setFont(mFont);

        FontRenderContext fontRenderContext = g2D.getFontRenderContext();
        p = new GeneralPath();
        {
            // Spacing uses 1.5 times the width of a sample time string rather than the width of
            // each actual label.
            textArea = g2D.getFont().getStringBounds("00:00:00.0000", fontRenderContext);
            labelHeight = (float) textArea.getHeight();
            labelWidth = 1.5f*(float) textArea.getWidth();
        }

        // Set intercharacter distance and left indent
        lineTop = labelHeight * 0.1f;
        tickHeight = labelHeight / 4.0f;
        // As in paintVertical, the first tick needs xtext beyond half the spacing width, which
        // keeps a centred label from starting left of the edge.
        lastxtext = -labelWidth / 2.0f;

        for( i = low; i < high; i++ )
        {
            xtext = mJCSpectrumImage.imageXToPix(i);
            if ((xtext - lastxtext) > labelWidth)
            {
                // draw a vertical tick of tickHeight pixels
                lineRight = xtext;
                p.moveTo(lineRight,lineTop);
                p.lineTo(lineRight, lineTop + tickHeight);
                lastxtext = xtext;

                // draw the numbers below the tick
                label = info.getTimeString(info.getTime(i));
                xnum = (float)g2D.getFont().getStringBounds(label, fontRenderContext).getWidth();
                // Each label is centred on its tick using its own measured width.
                xnum = xtext - (xnum / 2.0f);
                // From the top, the baseline sits below one lineTop gap, the tick, a second
                // lineTop gap and one label height.
                g2D.drawString( label, xnum, 2.0f * lineTop + tickHeight + labelHeight );
            }
        }
        g2D.draw(p);
    }

    public final void paintComponent( Graphics g )
    {
        // This matches the constructor's layout: anything not HORIZONTAL paints as vertical.
        switch( orientation )
        {
           case HORIZONTAL :
               paintHorizontal(g);
               break;
           case VERTICAL :
               paintVertical(g);
               break;
           default :
               paintVertical(g);
               break;
        }
    }

}
