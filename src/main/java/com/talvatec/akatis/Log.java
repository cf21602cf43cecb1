package com.talvatec.akatis;

public final class Log
{

    /**
     * Indexed by level number; error writes with index 1.
     */
    private static final String[] levelNames = {
        "off", "error", "warning", "debug", "log"
    };
    /**
     * Fixed at 4 by defaultLevel, so every level at or above 1 prints.
     */
    private static final int level = defaultLevel();
    private static int messageCount = 0;
    
    private Log()
    {
        
    }
    
    /**
     * Each line is numbered in order, as count | level: class: text.
     */
    private static void writeLine(String clazz, String levelName, String l)
    {
        String line = new StringBuffer("")
        .append(messageCount++)
        .append(" | ")
        .append(levelName)
        .append(": ")
        .append(clazz)
        .append(": ")
        .append(l)
        .toString();
        System.out.println(line);
    }
    
    private static void writeLine(Object clazz, String levelName, String l)
    {
        writeLine(classNameOf(clazz), levelName, l);
    }
    
    public static void error(Object clazz, String message, Throwable t)
    {
        if(level < 1)
            return;
        // The message is followed by the exception's short class name and its message.
        writeLine(clazz, levelNames[1], (new StringBuffer()).append(message).append(" ").append(describe(t)).toString());
    }

    private static String describe(Throwable t)
    {
        return (new StringBuffer(classNameOf(t))).append(" ").append(t.getMessage()).toString();
    }
    
    
    /**
     * A String is used as the tag as it stands; for any other object the class name after the last
     * dot is used, so a.b.Foo gives Foo.
     */
    private static String classNameOf(Object obj)
    {
        if(obj instanceof String)
        {
            return (String)obj;
        } else
        {
            String className = obj.getClass().getName();
            return className.substring(className.lastIndexOf('.') + 1);
        }
    }
    
    private static int defaultLevel()
    {
        return 4;
    }
}
