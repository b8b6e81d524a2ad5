package net.fentalio.framework.utils;

public class NetUtils
{
    private static boolean sDebugMode;

    public static boolean getDebugMode()
    {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode)
    {
        sDebugMode = debugMode;
    }
}
