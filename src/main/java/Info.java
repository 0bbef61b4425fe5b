/*
 * Holds the header values of a two-dimensional time-frequency data image and turns pixel indices
 * into times, frequencies and flux values. An instance is built either from a FITS Header or from
 * explicit sizes. After that, createAxes or readAxes fills the two axis arrays through setAxes,
 * which shifts the time axis by the parsed timeObs start. getTime, getFreq and getFlux then read
 * those arrays and the DataBuffer given to setDataBuffer, so the axes and buffer must be in place
 * before those lookups. Times travel as seconds of the day and are formatted back into HH:MM:SS
 * strings by getTimeString and timeToString.
 */
import java.awt.image.DataBuffer;

import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Header;

public class Info
{
    // Basic information
    public int width;
    public int height;
    public int bitsPerPixel;
    public int bitsPerImagePixel = 8;

    // Observation data starting and ending time
    public String timeObs;
    public String timeEnd;

    // Axis names
    public String ctype1;
    public String ctype2;
    
    // Scale factor
    public double bzero;
    public double bscale;
    public String bunit;

    // Data range
    public double datamin;
    public double datamax;

    // Observation start date
    public String date;

    // Data name
    public String content;

    // Creating observatory
    public String origin;

    // Telescope name
    public String telescop;
    public String instrume;
    
    // Keywords CRVALa, CRPIXa, and CDELTa relate the position in the a axis to
    // a pixel number.  In the absence of distortion, CRVALi is the coordinate
    // value for the reference pixel, CRPIXi is the pixel number of the reference
    // pixel, beginning counting with 1, and CDELTi is the coordinate increment along
    // axis a.  The quantities, CRPIXia and PC?a , associate pixel *displacements*
    // along the axes in the image plane with *displacements* along each of the
    // coordinate axes in the coordinate description.
    public double crval1;
    public double crval2;
    public double crpix1;
    public double crpix2;
    public double cdelt1;
    public double cdelt2;
     
    public String axisTitle1;
    public String axisTitle2;
    /**
     * After setAxes, axis1 holds times in seconds of the day including the start offset, and axis2
     * holds frequencies in the order setAxes leaves them.
     */
    public double[] axis1;
    public double[] axis2;

    public String fluxUnit;
    public String fluxTitle;
    
    public String axisUnit2;

    String mName;
    String mDate;
    String mCreator;

    /**
     * getFlux picks the bank from the pixel index, with pixel 0 mapping to the last bank, and
     * picks the element within that bank from the channel.
     */
    DataBuffer dataBuffer;
    
    /**
     * When true, getFlux maps raw values through the formula that contentData selects. The Header
     * constructor sets it true and initInfo sets it false.
     */
    public boolean convertFlux;
    public int contentData;
    /**
     * Only CONTENTDATA_POLARIZATION has its own branch in getFlux, so UNKNOWN and FLUX both use
     * the logarithmic formula.
     */
    public int CONTENTDATA_UNKNOWN = 0;
    public int CONTENTDATA_FLUX = 1;
    public int CONTENTDATA_POLARIZATION = 2;

    /**
     * Starts from initInfo defaults. The time step cdelt1 is height divided by the frequency
     * resolution, cast to double so that 200 / 800 gives 0.25 rather than 0.
     */
    public Info(  int newWidth, int newHeight, 
                  int newBitsPerPixel, int newFrequenceResolution)
    {
        initInfo();
        setWidth(newWidth);
        setHeight(newHeight);
        setBitsPerPixel(newBitsPerPixel);
        setCdelt1((double)newHeight/(double)newFrequenceResolution);
    }

    public Info(Header fileHeader)
    {
        // initInfo is not called on this path, so fields come only from the header and from the
        // assignments below.
        width = fileHeader.getIntValue("NAXIS1");
        height =fileHeader.getIntValue("NAXIS2");
        bitsPerPixel = fileHeader.getIntValue("BITPIX");
        timeObs = fileHeader.getStringValue("TIME-OBS");
        timeEnd = fileHeader.getStringValue("TIME-END");
        ctype1 = fileHeader.getStringValue("CTYPE1");
        ctype2 = fileHeader.getStringValue("CTYPE2");
        bzero = fileHeader.getDoubleValue("BZERO");
        bscale = fileHeader.getDoubleValue("BSCALE");
        bunit = fileHeader.getStringValue("BUNIT", "");
        datamin = fileHeader.getDoubleValue("DATAMIN");
        datamax = fileHeader.getDoubleValue("DATAMAX");
        date = fileHeader.getStringValue("DATE");
        content = fileHeader.getStringValue("CONTENT");
        origin = fileHeader.getStringValue("ORIGIN");
        telescop = fileHeader.getStringValue("TELESCOP");
        instrume = fileHeader.getStringValue("INSTRUME");
        crval1 = fileHeader.getDoubleValue("CRVAL1");
        crval2 = fileHeader.getDoubleValue("CRVAL2");
        crpix1 = fileHeader.getDoubleValue("CRPIX1");
        crpix2 = fileHeader.getDoubleValue("CRPIX2");
        cdelt1 = fileHeader.getDoubleValue("CDELT1");
        cdelt2 = fileHeader.getDoubleValue("CDELT2");
        // The frequency unit is fixed here rather than read from the header.
        axisUnit2 = "MHz";

        fluxTitle = "Value =";
        fluxUnit = "digit";
        // "pol" or "sfu" anywhere in BUNIT counts, the very start included. A header without
        // BUNIT reads as "". The "sfu" test runs second and wins when both occur. If neither occurs,
        // contentData keeps its default 0, which equals CONTENTDATA_UNKNOWN.
        if(bunit.indexOf("pol") >= 0)
        {
            fluxUnit = "%";
            fluxTitle = "Pol.";
            contentData = CONTENTDATA_POLARIZATION;
        }
        if(bunit.indexOf("sfu") >= 0)
        {
            fluxUnit = "sfu";
            fluxTitle = "Flux";
            contentData = CONTENTDATA_FLUX;
        }
        
        // The header path always converts raw values in getFlux, unlike the explicit-size
        // constructor, where initInfo leaves conversion off.
        convertFlux = true;
    }

    public void initInfo()
    {
        // Sets placeholder strings and neutral numbers, with both cdelt steps at 1.0 so axis steps
        // are nonzero. The axis arrays, axis titles and dataBuffer keep whatever they held.
        width = 0;
        height = 0;
        bitsPerPixel = 0;
        timeObs = "00:00:00";
        timeEnd = "00:00:00";
        ctype1 = "?String?";
        ctype2 = "?String?";
        bzero = 0.0;
        bscale = 0.0;
        bunit = "BUNIT";
        datamin = 0.0;
        datamax = 0.0;
        date = "DATE";
        content = "CONTENT";
        origin = "ORIGIN";
        telescop = "TELESCOPE";
        instrume = "INSTRUMENT";
        crval1 = 0.0;
        crval2 = 0.0;
        crpix1 = 0.0;
        crpix2 = 0.0;
        cdelt1 = 1.0;
        cdelt2 = 1.0;
        axisUnit2 = "?String?";
        
        fluxUnit = "digits";
        fluxTitle = "Value =";
        
        contentData = CONTENTDATA_UNKNOWN;
        
        convertFlux = false;
    }
    
    public void setConvertFlux( boolean state )
    {
        convertFlux = state;
    }
    
    public boolean getConvertFlux( )
    {
        return( convertFlux );
    }
    
    public String getFluxUnit()
    {
        return( fluxUnit );
    }
    
    public String getFluxTitle()
    {
        return( fluxTitle );
    }
    
    public void setWidth(int newWidth)
    {
        width = newWidth;
    }

    public void setHeight(int newHeight)
    {
        height = newHeight;
    }

    public void setBitsPerPixel(int newBitsPerPixel)
    {
        bitsPerPixel = newBitsPerPixel;
    }

    public void setCdelt1( double newCdelt1 )
    {
        cdelt1 = newCdelt1;
    }

    public void setCdelt2( double newCdelt2 )
    {
        cdelt2 = newCdelt2;
    }

    public void setContent( int newContent )
    {
        // Codes 1, 10, 11 and 44 have fixed labels. Codes 2 through 9 give a numbered station
        // label, and any other value, including 0 and negatives, gives "Observatory n " with the
        // number embedded.
        switch( newContent )
        {
            case 1  :
                {
                    content = "Apraxos RAW Data ";
                }
                break;
            case 10 :   
                {
                    content = "AOS RAW Data ";
                }
                break;
            case 11 :
                {
                    content = "Argos RAW Data ";
                }
                break; 
            case 44 :
                {
                    content = "Phoenix-2 RAW Data";
                }
                break;
            default :   
                {
                    if((newContent > 1) && (newContent < 10))
                    {
                        content = "IRASEB Station " + newContent + " ";
                    }
                    else
                    {
                        content = "Observatory " + newContent + " ";
                    }
                }
                break;
        }
    }
 
    public void setContent( String newContent )
    {
        content = newContent;
    }

    public void setTimeObs( int newHour, int newMinute, int newSecond )
    {
        // The fraction field is always zero, so 8, 5, 9 becomes "08:05:09.00000".
        timeObs = timeToString(newHour,newMinute,newSecond,0);
    }
    
    public void setTimeEnd( int newHour, int newMinute, int newSecond )
    { 
double duration;
        // The end is the start plus width samples of cdelt1 seconds each, so width and cdelt1 must
        // be set first. Start 12:00:00 with width 3600 and cdelt1 0.25 gives 43200 + 900 = 44100
        // s, which formats as "12:15:00.00000".
        duration = (newHour*3600.0)+(newMinute*60.0)+newSecond;
        duration = duration + (width*cdelt1);
        timeEnd = getTimeString(duration);
    }

    public void setDate( int newYear, int newMonth, int newDay )
    {
        // Fields are joined without zero padding, so month 3 and day 7 appear as "3" and "7".
        date = new StringBuffer().append(Integer.toString(newYear)).
                                    append("-").
                                    append(Integer.toString(newMonth)).
                                    append("-").
                                    append(Integer.toString(newDay)).toString();
    }

    public void setAxisUnit2( String newAxisUnit2 )
    {
        axisUnit2 = newAxisUnit2;
    }
    
    public void setDataBuffer( DataBuffer newDataBuffer )
    {
        dataBuffer =  newDataBuffer;
    }
    
    /** Create time and frequency axis arrays from the reference values and increments */
    public void createAxes()
    {
// axis1 steps up by cdelt1 from crval1. axis2 is filled back to front and setAxes reverses it
// again, so the stored axis2[i] ends as crval2 + cdelt2*i. With height 3, crval2 10 and cdelt2 5,
// the temporary array is {20,15,10} and axis2 becomes {10,15,20}.
String newTitle1 = "Time";
String newTitle2 = "Frequency";
double[] newAxis1;
double[] newAxis2;
        // width and height size the arrays, so a zero gives an empty axis.
        newAxis1 = new double[width];
        newAxis2 = new double[height];
        
        for(int i=0; i < width; i++ )
        {
            newAxis1[i] = (cdelt1*i)+crval1 ;
        }

        for(int i=0; i < height; i++ )
        {
            newAxis2[height-i-1] = (cdelt2*i)+crval2 ;
        }
        setAxes(newTitle1,newAxis1,newTitle2,newAxis2);
    }
    
    /** Read the two axes from the binary table */
    public void readAxes( BinaryTableHDU currentHdu )
    {
Header currentHeader;
BinaryTable binaryTable;
double tscal1;
double tzero1;
double tscal2;
double tzero2;
double[] newAxis1;
double[] newAxis2;
String newTitle1;
String newTitle2;
        // Only the first table row is read: column 0 feeds axis1 and column 1 feeds axis2, with
        // titles from TTYPE1 and TTYPE2.
        currentHeader = currentHdu.getHeader();
        // Read binary table headers
        tscal1 = currentHeader.getDoubleValue("TSCAL1");
        tzero1 = currentHeader.getDoubleValue("TZERO1");
        tscal2 = currentHeader.getDoubleValue("TSCAL2");
        tzero2 = currentHeader.getDoubleValue("TZERO2");
        newTitle1 = currentHeader.getStringValue("TTYPE1");
        newTitle2 = currentHeader.getStringValue("TTYPE2");
        binaryTable = (BinaryTable) currentHdu.getData();
        try
        {
            // A double[] cell is taken as already scaled, so TSCAL1 and TZERO1 apply only to the
            // int[] fallback below. In that fallback a stored 100 with TSCAL1 0.5 and TZERO1 10
            // becomes 60.0.
            newAxis1 = (double[])binaryTable.getElement(0,0);
        }
        catch(Exception e)
        {
            try
            {
                int[] readAlternativeAxis1; 
                readAlternativeAxis1 = (int[])binaryTable.getElement(0,0);
                newAxis1 = new double[readAlternativeAxis1.length];
                for( int i = 0; i<readAlternativeAxis1.length; i++ )
                {
                    newAxis1[i] = (readAlternativeAxis1[i]*tscal1)+tzero1;
                }
            }
            catch(Exception f)
            {
                // Any other cell type ends the method here with an exception for the caller, and the
                // previous axes stay in place.
                System.out.println("Problem reading frequency axis Info.readAxes: " + f);
                throw new IllegalArgumentException("Info.readAxes: axis cell is neither double[] nor int[]", f);
            }
        }
        try
        {
            // Column 1 gets the same two-step read with TSCAL2 and TZERO2. A throw here also
            // leaves the earlier axes untouched, because setAxes has not run yet.
            newAxis2 = (double[])binaryTable.getElement(0,1);
        }
        catch(Exception e)
        {
            try
            {
                int[] readAlternativeAxis2; 
                readAlternativeAxis2 = (int[])binaryTable.getElement(0,1);
                newAxis2 = new double[readAlternativeAxis2.length];
                for( int i = 0; i<readAlternativeAxis2.length; i++ )
                {
                    newAxis2[i] = (readAlternativeAxis2[i]*tscal2)+tzero2;
                }
            }
            catch(Exception f)
            {
                System.out.println("Problem reading time axis Info.readAxes: " + f);
                throw new IllegalArgumentException("Info.readAxes: axis cell is neither double[] nor int[]", f);
            }
        }
        // setAxes then adds the start time to the first array and stores the second reversed.
        setAxes(newTitle1,newAxis1,newTitle2,newAxis2);
    }

    public double timeStringToDouble( String newTimeString )
    {
 double newTimeDouble;
      // Fixed positions HH:MM:SS are expected. The seconds run from index 6 to the end, so
      // "12:15:30" yields 44130.0 and "12:15:30.5" yields 44130.5. Strings shorter than seven
      // characters throw.
      newTimeDouble = Double.parseDouble(newTimeString.substring(0,2))*3600;
      newTimeDouble = newTimeDouble + (Double.parseDouble(newTimeString.substring(3,5))*60);
      newTimeDouble = newTimeDouble + (Double.parseDouble(newTimeString.substring(6)));
      return(newTimeDouble);
    }
    
    /**
     * The time array is stored by reference and shifted in place, so the caller's array also gains
     * the start time, while axis2 is a fresh reversed copy. timeObs must hold the HH:MM:SS form
     * that timeStringToDouble expects.
     */
    public void setAxes( String newAxisTitle1, 
                         double[] newAxis1, 
                         String newAxisTitle2,
                         double[] newAxis2 )
    {
        axisTitle1 = newAxisTitle1;
        this.axis1 = newAxis1;

        // A timeObs of "12:00:00" adds 43200 to each time, turning 0.25 into 43200.25.
        double startTime = timeStringToDouble(timeObs);
        for (int i=0; i<axis1.length; i++) 
        {
            axis1[i] += startTime;
        }

        axisTitle2 = newAxisTitle2;
        axis2 = new double[newAxis2.length];

        for( int i=0; i < newAxis2.length; i++ )
        {
             axis2[i] = newAxis2[newAxis2.length-i-1];
        }
    }

    /** Get the time of a certain channel, given its channel number*/
    public double getTime( int channel )
    {
        // Out-of-range channels clamp to the nearest end. An empty axis clamps to 0, and the array
        // read then throws.
        if(channel > (axis1.length-1))
        {
            channel = axis1.length-1;
        }
        if(channel < 0)
        {
            channel = 0;
        }

        return(axis1[channel]);
    }

    /** Get the time of a certain pixel within a channel, given its channel and pixel number*/
    public double getPixelTime( int channel, int pixel )
    {
        // One channel's time step is spread over height pixels: cdelt1 0.25 and height 200 put
        // pixel 100 at 0.125 s after the channel time.
        return(getTime(channel)+((pixel*cdelt1)/height));
    }
    
    /** Get the frequency of a certain channel, given its channel number*/
    public float getFreq( int channel )
    {
        // Uses the same clamping as getTime, applied to axis2, and the result narrows to float.
        if(channel > (axis2.length-1))
        {
            channel = axis2.length-1;
        }
        if(channel < 0)
        {
            channel = 0;
        }
        return((float)axis2[channel]);
    }

    /** Get the flux of a certain pixel, given its channel and pixel number*/
    public float getFlux( int channel, int pixel )
    {
 float pixelValue;
 double rawPixelValue; 
 int position;
        // Without a buffer, every flux reads 0.
        if(dataBuffer == null)  
        {
            return(0);
        }
        // Loads by rows down to up
        position = ( dataBuffer.getNumBanks()- pixel - 1 );
        if(position < 0)
        {
            position = 0;
        }
        rawPixelValue = dataBuffer.getElemDouble(position,channel);
        if(!convertFlux)
        {
            pixelValue = (float)rawPixelValue;
        }
        else
        {
            if(contentData == CONTENTDATA_POLARIZATION)
            {
                // Raw 128 maps to zero and the scale is 128, so raw 192 gives 0.5 and raw 0 gives
                // -1.
                pixelValue = ( ((float)rawPixelValue-128) / 128 );
            }
            else
            {
                // All other content uses 10^(raw/45) - 10, so raw 0 gives -9, raw 45 gives 0 and
                // raw 90 gives 90.
                pixelValue = ( (float)(Math.pow(10,(rawPixelValue/45))) - 10.0f );
            }
        }
        return(pixelValue);
    }
    
    /** Get the date */
    public String getDate()
    {
        return( date );
    }
   
    /** Shift a certain channel to the end of the array */
    public void shiftChannel( int channel )
    {
float dummy;
    // The moved value passes through a float, so it keeps only float precision when it is written
    // back.
    dummy = (float)axis2[channel];
        // Every entry after the channel moves down one slot and the saved value goes last, so
        // {1,2,3,4} with channel 1 becomes {1,3,4,2}. A channel outside the array throws.
        for( int i=channel+1; i < axis2.length; i++ )
        {
             axis2[i-1] = axis2[i];
        }
    axis2[axis2.length-1] = dummy;
    }

    /** Transform time parameters to string */
    public String timeToString(int inHours,int inMinutes,int inSeconds,int inCents)
    {
String newString;
        // Hours, minutes and seconds are padded to two digits and the fraction to five, so
        // (8,5,9,42) gives "08:05:09.00042". Values with more digits print in full.
        newString = new StringBuffer( (inHours < 10 ? "0" : "") ).
                                append(Integer.toString(inHours)).append(':').
                                append((inMinutes < 10 ? "0" : "")).
                                append(Integer.toString(inMinutes)).append(':').
                                append((inSeconds < 10 ? "0" : "")).
                                append(Integer.toString(inSeconds)).append('.').
                                append(inCents < 10 ? "0" : "").
                                append(inCents < 100 ? "0" : "").
                                append(inCents < 1000 ? "0" : "").
                                append(inCents < 10000 ? "0" : "").
                                append(Integer.toString(inCents)).toString();
        return( newString );
    }        

    /** Transform double time to string */
    public String getTimeString( double timeIn )
    {
int hours;
int minutes;
int seconds;
int cents;
double remainder;
        // Seconds of the day are split into fields and the fraction is rounded to five digits, so
        // 44130.5 gives 12, 15, 30 and 50000, or "12:15:30.50000". Hours are not wrapped at 24.
        hours = (int)Math.floor(timeIn/3600);
        remainder = timeIn - (hours*3600.0);
        minutes = (int)Math.floor(remainder/60);
        seconds = (int)Math.floor(remainder - (minutes*60.0));
        cents = (int)Math.round((timeIn-Math.floor(timeIn))*100000);
        // A fraction that rounds up to a full second, such as .999996, zeroes the fraction and
        // adds one to the seconds. The carry stops at the seconds field.
        if( cents >= 100000 )
        {
            cents = 0;
            seconds++;
        }
        return( timeToString(hours,minutes,seconds,cents) );
    }
}
