// Stands in for Google Tag Manager v3's TagManager: a singleton with a logger that has nothing to log, no network.
package com.google.tagmanager;

import android.content.Context;

public class TagManager {
    private static TagManager instance;
    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(LogLevel logLevel) {
        }
    };

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) instance = new TagManager();
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }
}
