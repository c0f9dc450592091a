/*
 * Bundles a download's row, its DownloadInfo and the database, so a single object lets
 * Downloader.notifyStatus and the listener callbacks write progress back without further lookups.
 */
package com.valrorel.downloaderlib;

import com.valrorel.database.DownloadDatabase;

/**
 * What DownloadTask reports of one download, with the row and the info it belongs to.
 */
public class DownloadStatus
{
    public volatile boolean cancelled;
    public int resultCode;
    public String errorType;
    /**
     * A non-null message marks a failure: onUpdate copies it into the row's error, and onFinish
     * then stores state 1.
     */
    public String errorMessage;

    public final DownloadItem item;
    public final DownloadInfo info;
    public final DownloadDatabase database;

    public DownloadStatus(DownloadItem item, DownloadInfo info, DownloadDatabase database)
    {
        this.item = item;
        this.info = info;
        this.database = database;
    }
}
