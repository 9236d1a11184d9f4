// Stands in for Google Tag Manager v3's Logger.
package com.google.tagmanager;

public interface Logger {
    enum LogLevel { INFO }

    void setLogLevel(LogLevel logLevel);
}
