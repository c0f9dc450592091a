/*
 * Downloads one HTTP resource into a StorageFile and reports progress through a shared
 * DownloadStatus. doDownload runs up to three attempts. Each attempt first asks getLocalLength how
 * much is already saved, so it either stops early or resumes from that offset. It then streams the
 * body in 8 KiB chunks, updating the DownloadInfo fields. It also sends roughly one progress
 * notification per second to Downloader.notifyStatus and the optional listener. cancel only sets a
 * flag on the status, and the read loop polls that flag between chunks.
 */
package com.valrorel.downloaderlib;

import android.util.Log;

import com.valrorel.listener.DownloadListener;
import com.valrorel.storage.StorageFile;
import com.valrorel.util.DownloadUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class DownloadTask extends Task {

    /**
     * Supplied by the caller and shared with it: cancel sets its flag, and doDownload writes
     * resultCode and the error fields into it before each notification.
     */
    private DownloadStatus status;
    private final DownloadListener downloadListener;

    @Override
    public Object getResult() {
        return getStatus();
    }


    public DownloadTask(DownloadInfo downloadInfo, DownloadListener downloadListener, DownloadStatus result) {
        status = result;
        this.downloadListener = downloadListener;
        info = downloadInfo;
        Log.e("Downloader", "create new download " + info.fileName + " length " + info.totalSize);
    }

    private DownloadInfo info;

    @Override
    public void cancel() {
        // The flag is checked after each read, so the chunk read when cancellation is noticed is
        // discarded rather than written, and the loop then ends.
        if (status != null) status.cancelled = true;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    @Override
    public void doDownload() {
        // Only UnknownHostException and the generic Exception branch use up attempts; a new
        // attempt starts immediately and re-measures the local file, so it resumes from whatever
        // was saved.
        int retryCount = 3;
        while (retryCount > 0) {
            InputStream in = null;
            BufferedOutputStream output = null;

            // Cleared at the start of each attempt so a value from an earlier attempt does not
            // remain.
            status.resultCode = 0;
            HttpURLConnection urlConnection = null;
            try {
                long fromPos = getLocalLength(info.fileName, info.savePath);

                if (fromPos == -1) {
                    if (urlConnection != null) urlConnection.disconnect();
                    info.progress = 100;
                    info.speed = 0;
                    info.downloadedSize = info.totalSize;
                    Downloader.notifyStatus(status);
                    if (downloadListener != null) {
                        downloadListener.onUpdate(status);
                    }
                    Log.e("Downloader", "download finish early " + info.fileName);
                    return;
                }
                URL url = new URL(info.url);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Gecko/20100101 Firefox/56.0");
                urlConnection.setRequestProperty("Connection", "keep-alive");


                // The local file holds bytes from rangeStart onward, so the request starts past
                // them: rangeStart 1000, rangeEnd 4999 and 1500 bytes saved give
                // "bytes=2500-4999". Without a usable range, fromPos becomes 0, so the output is
                // opened with a false flag and counting starts at zero.
                if (info.resumable && info.rangeEnd > info.rangeStart) {
                    urlConnection.setRequestProperty("Range", "bytes=" + (info.rangeStart + fromPos) + "-" + info.rangeEnd);
                } else {
                    fromPos = 0;
                }
                urlConnection.connect();

                Log.e("Download", "Range bytes=" + (info.rangeStart + fromPos) + "-" + info.rangeEnd);
                Log.e("Download", "Response code " + urlConnection.getResponseCode());

                // Only 200 and 206 continue; any other status code is reported as a server error
                // and ends the task without retrying.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                        || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

                } else {
                    status.errorType = "Server Error ";
                    status.errorMessage = "Server Error " + urlConnection.getResponseCode();
                    Log.e("Download", status.errorType);
                    if (downloadListener != null) downloadListener.onUpdate( status);
                    return;
                }
                in = urlConnection.getInputStream();

                StorageFile locFile = new StorageFile(info.savePath, info.fileName);
                locFile.createIfMissing();
                output = new BufferedOutputStream(locFile.openOutputStream(fromPos > 0));

                InputStream input = locFile.openInputStream();
                input.skip(fromPos);
                input.close();
                byte[] data = new byte[8 * 1024];
                int count = 0;
                // Starting at fromPos makes progress and downloadedSize include the bytes already
                // on disk.
                long downloaded = fromPos;
                double speed = 0;
                long lastTimeListener = 0;
                long startTime = System.currentTimeMillis();
                while ((count = in.read(data)) > 0 && !status.cancelled) {
                    downloaded += count;
                    speed += count;
                    if (info.totalSize > 0) {

                        // For example, 2500 of 10000 bytes gives 25; when totalSize is 0 or
                        // negative, progress is -1 to mean unknown.
                        info.progress = (int) (downloaded * 100. / info.totalSize);
                    } else {
                        info.progress = -1;
                    }
                    info.downloadedSize = downloaded;
                    // Work is batched into windows longer than one second. For example, 2621440
                    // bytes over 2000 ms gives 2.5 MiB / 2000 * 1000 * 8 = 10. The byte counter
                    // and start time then reset for the next window.
                    if (System.currentTimeMillis() - startTime > 1000) {

                        // megabits per second
                        info.speed = (speed / (1024 * 1024)) / (System.currentTimeMillis() - startTime) * 1000 * 8;

                        speed = 0;
                        startTime = System.currentTimeMillis();
                        Downloader.notifyStatus(status);
                        // lastTimeListener starts at 0, so the first window always reaches the
                        // downloadListener.
                        if (downloadListener != null && System.currentTimeMillis() - lastTimeListener >= 1000) {
                            downloadListener.onUpdate( status);
                            lastTimeListener = System.currentTimeMillis();
                        }


                    }
                    // Progress fields are updated before the chunk is written, so a notification
                    // may briefly report bytes not yet in the file.
                    if (output != null)
                        output.write(data, 0, count);
                }
                // Cancellation sets resultCode to 1 and leaves progress at its last value. The
                // break leaves the retry loop so no further attempt is made.
                if (status.cancelled) {
                    info.speed = 0;
                    status.resultCode = 1;
                    Downloader.notifyStatus(status);
                    if (downloadListener != null) downloadListener.onUpdate( status);
                    break;
                }
                // Reached when read returns end of stream; progress is forced to 100 even when
                // totalSize was unknown.
                info.progress = 100;
                info.speed = 0;

                Downloader.notifyStatus(status);
                if (downloadListener != null) downloadListener.onUpdate( status);
                break;
            } catch (FileNotFoundException e) {
                // Caught before the general IOException branch, so a bad path or missing
                // permission ends the task at once with no retry.
                status.errorType = "Can not save file, no permission or invalid path!";
                status.errorMessage = "File " + DownloadUtils.joinPath(info.savePath, info.fileName) + " " + e.toString();
                if (downloadListener != null) downloadListener.onUpdate( status);
                return;
            } catch (UnknownHostException e) {
                // Once three consecutive attempts fail on name lookup, the error is reported as no
                // internet and the loop ends.
                retryCount--;
                if (retryCount <= 0) {
                    status.errorType = "No Internet ";
                    status.errorMessage = e.toString();
                    if (downloadListener != null) downloadListener.onUpdate( status);
                    e.printStackTrace();
                    break;
                }
            } catch (IOException e) {
                // Any other I/O failure, including one in the middle of the read loop, ends the
                // task without retry. The partial file stays on disk for a later resume.
                status.errorType = "I/O exception!";
                status.errorMessage = e.toString();
                if (downloadListener != null) downloadListener.onUpdate( status);
                return;
            } catch (Exception e) {
                // Any other exception uses up an attempt and is reported as a connection timeout
                // after the third.
                retryCount--;
                if (retryCount <= 0) {
                    status.errorType = "Connection Timeout ";
                    status.errorMessage = e.toString();
                    if (downloadListener != null) downloadListener.onUpdate( status);
                    e.printStackTrace();
                    break;
                }
            } finally {
                {
                    // Runs on every exit from an attempt, including return and break, so the
                    // streams are closed before the next attempt or the end of the task.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    } else if (output != null) {
                        try {
                            output.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (output != null)
                        try {
                            output.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                }


            }


        }
        // Logged only after a break; the return paths skip it.
        Log.e("Downloader", "download finish " + info.fileName);
    }

    // Returns the length already saved locally, or -1 if the file is already complete.
    private long getLocalLength(String fileName, String savePath) {

        // A missing file gives 0, and a partial file gives its length. The method returns -1 only
        // when the file is non-empty and exactly totalSize long, for example 10000 of 10000. When
        // totalSize is 0 or unknown, an existing file is always treated as partial.
        long totalLength = 0;
        StorageFile locFile = new StorageFile(savePath, fileName);
        if (locFile != null && locFile.exists()) {
            if (locFile.length() > 0 && locFile.length() == info.totalSize) {
                info.progress = 100;
                // Notifies completion here; doDownload then notifies again when it sees -1.
                Downloader.notifyStatus(status);
                if (downloadListener != null) downloadListener.onUpdate( status);
                return -1;
            } else {
                totalLength = locFile.length();
            }

        }
        return totalLength;
    }

}
