/*
 * Starts feed loads on a new background thread and sends results to one listener shared by all
 * instances. load starts from offset and timestamp zero, while loadMoreFeedItems continues from
 * values the caller gives. Both return at once while an earlier load is still marked as loading.
 * stopLoading clears that mark so the next load can start, and addSearchResult sends a single item
 * to the listener.
 */
package com.melmevel;

import com.melmevel.api.EumakhApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class EumakhApiManager implements Runnable {
    Thread thread;
    EumakhApi eumakhApi;
    static ResourceInterface resourceInterface;
    String[] feeds;

    int offset;
    long timestamp;
    /**
     * Volatile so that a value written on the calling thread by load or stopLoading is visible to
     * the worker thread.
     */
    volatile boolean noError;
    boolean isLoading;

    /**
     * The listener is stored in a static field, so the last manager constructed decides where feed
     * results go for all instances.
     */
    public EumakhApiManager(ResourceInterface listener) {
        feeds = new String[]{""};
        timestamp = 0;
        resourceInterface = listener;
    }

    synchronized void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    synchronized boolean isLoading() {
        return isLoading;
    }

    public void load(String[] feeds) {
        // Repeated calls while a load is marked as running are ignored, so the feeds, offset and
        // timestamp of the running load are kept.
        if (isLoading()) return;
        this.feeds = feeds;
        thread = new Thread(this);
        setIsLoading(true);
        timestamp = 0;
        offset = 0;
        noError = true;
        thread.start();
    }

    public void loadMoreFeedItems(String[] feeds, int offset, long timestamp) {
        if (isLoading()) return;
        this.feeds = feeds;
        this.offset = offset;
        this.timestamp = timestamp;
        thread = new Thread(this);
        setIsLoading(true);
        noError = true;
        thread.start();
    }

    public void stopLoading() {
        noError = false;
        setIsLoading(false);
    }

    @Override
    public void run() {
    }

    public void addSearchResult(JSONObject item) {
        JSONArray items = new JSONArray();
        items.put(item);
        // The item goes out as a one-element array under the Latest label, with the offset from
        // the most recent load call.
        resourceInterface.eumakhFeedLoaded(items, "Latest", offset);
    }
}
