package com.talvatec.akatis;

import java.io.IOException;
import java.io.InputStream;

/**
 * Integer maths in the game's fixed-point units, and line reading for the level data.
 */
public final class GameUtil
{

    private GameUtil()
    {
        
    }
    
    /**
     * Integer square root, rounded down; zero for values below one.
     */
    public static int sqrt(long value)
    {
        if(value <= 0)
            return 0;
        return (int)Math.sqrt(value);
    }
    
    /**
     * Sine of an angle in whole degrees, in 16.16 fixed point: sin(90) is 65536.
     */
    public static int sin(int degrees)
    {
        return (int)Math.floor(Math.sin(Math.toRadians(degrees)) * 65536 + 0.5);
    }
    
    public static int cos(int degrees)
    {
        return sin(degrees + 90);
    }
    
    /**
     * Reads one line as single-byte chars, dropping CR. Returns "" at the end of the stream, so
     * callers that stop at an empty or short line also stop there.
     */
    public static String readLine(InputStream is)
        throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int b;
        while((b = is.read()) != -1 && b != 10)
        {
            if(b != 13)
                sb.append((char)b);
        }
        return sb.toString();
    }
}
