/*
 * Splits a stream into lines by reading it one byte at a time: LF ends a line, CR is dropped, and
 * each byte becomes one char with no charset decoding. With skipComments, lines that start with
 * '#' are dropped, while empty lines are kept. The text after the last LF is always added, so
 * input ending in LF gives a trailing empty string. Any failure is logged and null returned.
 */
package com.talvatec.akatis;

import java.io.InputStream;
import java.util.Vector;

public final class LineReader
{

    /**
     * Exists only to name the source in log output.
     */
    private static final LineReader instance = new LineReader();
    
    private LineReader()
    {
        
    }
    
    public static String[] readLines(InputStream is, boolean skipComments)
    {
        try
        {
            int b;
            Vector list = new Vector();
            StringBuffer sb = new StringBuffer();
            do
            {
                if((b = is.read()) == -1)
                    break;
                if(b != 13)
                {
                    if(b == 10)
                    {
                        if(!skipComments || sb.length() == 0 || (sb.charAt(0) != '#'))
                            addLine(sb, list);
                        else
                            sb.setLength(0);
                    }else
                    {
                        sb.append((char)b);
                    }
                }
            } while(true);
            addLine(sb, list);
            is.close();
            String lines[] = new String[list.size()];
            list.copyInto(lines);
            return lines;
        }
        catch(Throwable t)
        {
            Log.error(instance, "Unable to read lines!", t);
            return null;
        }
    }
    
    private static void addLine(StringBuffer sb, Vector list)
    {
        list.addElement(sb.toString());
        sb.setLength(0);
    }
}
