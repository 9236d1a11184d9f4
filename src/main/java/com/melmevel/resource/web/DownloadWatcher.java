package com.melmevel.resource.web;

/**
 * Interface to listen for a download.
 * 
 */
public interface DownloadWatcher {
    /**
     * Called when an ItemDownloader would like to download a QueueItem.
     * 
     * Generally this will be the function called inside the thread.
     */
    void downloadItem(QueueItem item);

    /**
     * Called when an ItemDownloader is done downloading the item.
     */
    void downloadFinished(ItemDownloader downloader);
}
