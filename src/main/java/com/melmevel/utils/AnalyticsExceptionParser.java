package com.melmevel.utils;

import com.google.analytics.tracking.android.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports uncaught exceptions to Analytics with the thread name and the full stack trace.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String threadName, Throwable t) {
		// printStackTrace writes the whole trace, causes included, into the description rather
		// than only the message.
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		return "Thread: " + threadName + ", Exception: " + trace;
	}
}
