// Stands in for Google Tag Manager v3's Logger.
package com.google.tagmanager;

public interface Logger {
    enum LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, NONE }

    void setLogLevel(LogLevel logLevel);
}
