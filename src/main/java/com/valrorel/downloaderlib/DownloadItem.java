/*
 * Carries one download's stored fields between the database, Downloader and the list; Downloader
 * copies progress, sizes and speed into it and sets state.
 */
package com.valrorel.downloaderlib;

/**
 * One row of contents_table. id stays -1 until DownloadDatabase.saveDownload stores the row.
 */
public class DownloadItem
{
    public long id = -1;
    public String title;
    public int progress;
    public long totalSize;
    public long downloadedSize;
    public double speed;
    public String url;
    public int state;
    public String destinationDirectory;
    public int quality;
    public String error;
    public String referer;
}
