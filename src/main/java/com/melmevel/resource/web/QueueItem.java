package com.melmevel.resource.web;

/**
 * One download job handed from an ItemDownloader to its DownloadWatcher; neither reads a member of it.
 */
public class QueueItem {
}
