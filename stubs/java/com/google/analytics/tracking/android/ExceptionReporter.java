// Stands in for Google Analytics v3's ExceptionReporter; the stand-in EasyTracker never installs one.
package com.google.analytics.tracking.android;

public abstract class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    protected ExceptionParser exceptionParser;

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }
}
