/*
 * Worker thread that hands one QueueItem to its DownloadWatcher, then reports itself finished to
 * that same watcher; downloaders are ordered by their public id.
 */
package com.melmevel.resource.web;

import android.util.Log;

/**
 * A single instance of a thread that downloads items.
 * 
 */
public class ItemDownloader extends Thread implements Runnable,
        Comparable<ItemDownloader> {
    private static String LOG_TAG = "ItemDownloader";

    private QueueItem item;
    private DownloadWatcher watcher;
    /**
     * Used to order downloaders.
     */
    public int id;

    public ItemDownloader(DownloadWatcher downloadWatcher, QueueItem queueItem,
            int randomId) {
        this.watcher = downloadWatcher;
        this.item = queueItem;
        this.id = randomId;
    }

    public void run() {
        Log.d(LOG_TAG, "Running thread instance...");
        this.watcher.downloadItem(this.item);
        // Runs only after downloadItem returns normally; an exception there ends the thread
        // without this callback.
        this.watcher.downloadFinished(this);
    }

    @Override
    public int compareTo(ItemDownloader other) {
        if (other.id == id) {
            return 0;
        } else {
            // Higher ids sort first: with ids 3 and 7, the 3 compares as greater, so it follows 7.
            return other.id > id ? 1 : -1;
        }
    }
}
