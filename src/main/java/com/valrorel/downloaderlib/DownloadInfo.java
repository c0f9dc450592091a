/*
 * Mutable fields describing one download's source, destination, byte range, progress and speed.
 */
package com.valrorel.downloaderlib;

public class DownloadInfo
{
    public String url;
    public String fileName;
    public String savePath;
    public long totalSize;
    public long downloadedSize;
    public int progress;
    public boolean resumable;
    public long rangeStart;
    public long rangeEnd ;
    public double speed;
}
