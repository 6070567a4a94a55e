// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// its application loggers, handed on to slf4j.
package com.brilabex.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtilities
{
    private static final LogUtilities INSTANCE = new LogUtilities();

    public static LogUtilities getInstance()
    {
        return INSTANCE;
    }

    public Logger getApplicationLogger(Class<?> cls)
    {
        return LoggerFactory.getLogger(cls);
    }
}
