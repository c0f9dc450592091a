/*
 * Stores downloads in contents_table, next to history_table, and maps rows to and from
 * DownloadItem objects. saveDownload updates a row by id or, when the item has no id, adopts the
 * row with the same URL or inserts a new one. Both saveDownload and requeueUnfinished post a
 * ChangeEvent on the default EventBus, but only when a subscriber exists. Lookups by id or by URL
 * return the row with the highest _id among the matches, while queryAll hands back an open cursor,
 * such as the download adapter reads.
 */
package com.valrorel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrorel.downloaderlib.DownloadItem;
import com.valrorel.event.ChangeEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DownloadDatabase extends BaseDbHelper {

    public static String DB_NAME = "t9_short_db";
    /**
     * At version 2, onUpgrade recreates the tables for older databases; IF NOT EXISTS leaves
     * tables that already exist untouched.
     */
    private static int   DB_VERSION = 2;

    public DownloadDatabase(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        // Existing tables keep their columns; only tables missing from the database get created.
        if (oldVersion < 2) {
            createTables(db);
        }
    }

    @Override
    protected List<Table> getTables() {
        List<Table> tables = new ArrayList<>();

        tables.add(new ContentsTable());
        tables.add(new HistoryTable());

        return tables;
    }

    /**
     * A non-negative id updates that row by id. Otherwise the id is looked up by URL, and if found
     * it is adopted without writing the item's new values; if not found, a row is inserted and its
     * rowid is stored back into the item. The method returns false only when the id stays
     * negative, as when an insert returns -1.
     */
    public boolean saveDownload(DownloadItem oDownload) {
        boolean result = true;

        if (oDownload.id >= 0) {
            getWritableDatabase().update(
                    "contents_table",
                    toContentValues(oDownload),
                    ContentsTable.ID_COLUMN + "=" + oDownload.id, null);
        } else {
            oDownload.id = findIdByUrl(oDownload.url);
            if (oDownload.id == -1) {
                oDownload.id = getWritableDatabase().insert("contents_table", null, toContentValues(oDownload));
            }
        }

        if (oDownload.id >= 0) {
            // The event is posted only when some ChangeEvent subscriber is registered.
            if (EventBus.getDefault().hasSubscriberForEvent(ChangeEvent.class)) {
                EventBus.getDefault().post(new ChangeEvent(true));
            }

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns null when no row has this id. The cursor is closed in finally even if reading
     * throws.
     */
    public DownloadItem findById(long id) {
        DownloadItem result = null;

        String sql;
        List<DownloadItem> downloads = new ArrayList<>();
        Cursor cursor = null;

        sql = "select * from contents_table " +
                "where " + ContentsTable.ID_COLUMN + "=" + id + " " +
                "ORDER BY " + ContentsTable.ID_COLUMN + " DESC";

        cursor = getReadableDatabase().rawQuery(sql, null);
        if (cursor != null) {
            try {
                downloads = readDownloads(cursor);
                if (downloads.size() > 0) {
                    result = downloads.get(0);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public DownloadItem findByUrl(String fileUrl) {
        DownloadItem result = null;

        String sql;
        List<DownloadItem> downloads = new ArrayList<>();
        Cursor cursor = null;

        sql = "select * from contents_table " +
                "where file_url=? " +
                "ORDER BY " + ContentsTable.ID_COLUMN + " DESC";

        // The URL is bound as a parameter; when it is stored more than once, the DESC order makes
        // the newest row win.
        cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(fileUrl)});
        if (cursor != null) {
            try {
                downloads = readDownloads(cursor);
                if (downloads.size() > 0) {
                    result = downloads.get(0);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The cursor is left open and newest first; the caller owns it and must close it.
     */
    public Cursor queryAll() {
        String sql = "select * from contents_table "
                + "ORDER BY " + ContentsTable.ID_COLUMN + " DESC";
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Reads every row starting from the first, so an empty or null cursor gives an empty list.
     */
    private List<DownloadItem> readDownloads(Cursor rData) {
        List<DownloadItem> result = new ArrayList<>();

        if (rData != null && rData.moveToFirst()) {
            do {
                DownloadItem download = new DownloadItem();

                download.id = rData.getLong(rData.getColumnIndex(ContentsTable.ID_COLUMN));
                download.title = rData.getString(rData.getColumnIndex("title"));

                download.progress = rData.getInt(rData.getColumnIndex("progress"));
                download.totalSize = rData.getInt(rData.getColumnIndex("total_size"));
                download.downloadedSize = rData.getInt(rData.getColumnIndex("downloaded_size"));
                download.speed = rData.getDouble(rData.getColumnIndex("speed"));

                download.url = rData.getString(rData.getColumnIndex("file_url"));
                download.state = rData.getInt(rData.getColumnIndex("state"));
                download.destinationDirectory = rData.getString(rData.getColumnIndex("destination_directory"));

                download.quality = rData.getInt(rData.getColumnIndex("quality"));

                result.add(download);
            } while (rData.moveToNext());
        }

        return result;
    }

    /**
     * Returns the _id of the first row with this URL, or -1 when the URL is not stored.
     */
    private long findIdByUrl(String fileUrl) {
        long result = -1;

        String sql = "select _id from contents_table where " +
                "file_url=?";

        Cursor data = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(fileUrl)});

        if (data != null) {
            try {
                if (data.moveToFirst()) {
                    result = data.getLong(data.getColumnIndex(ContentsTable.ID_COLUMN));
                }
            } finally {
                data.close();
            }
        }
        return result;
    }

    /**
     * _id is left out, so updates never change it and inserts let SQLite assign it.
     */
    private ContentValues toContentValues(DownloadItem download) {
        ContentValues values = new ContentValues();

        values.put("title", download.title);

        values.put("progress", download.progress);
        values.put("total_size", download.totalSize);
        values.put("downloaded_size", download.downloadedSize);
        values.put("speed", download.speed);

        values.put("file_url", download.url);
        values.put("destination_directory", download.destinationDirectory);
        values.put("state", download.state);

        values.put("error", download.error);
        values.put("quality", download.quality);

        return values;
    }

    /**
     * Sets state 1 on each row whose state is 0 or 3 and returns the number of rows changed. It
     * notifies subscribers only when at least one row changed.
     */
    public int requeueUnfinished() {
        int result;
        ContentValues values = new ContentValues();
        values.put("state", 1);
        result = getWritableDatabase().update(
                "contents_table",
                values,
                "state=0 or state=3",
                null);

        if (result > 0) {
            if (EventBus.getDefault().hasSubscriberForEvent(ChangeEvent.class)) {
                EventBus.getDefault().post(new ChangeEvent(true));
            }
        }

        return result;
    }

    /**
     * Returns the number of rows deleted, which is 0 when the id is absent; no ChangeEvent is
     * posted.
     */
    public int deleteById(int downloadId) {
        return getWritableDatabase().delete(
                "contents_table", ContentsTable.ID_COLUMN + "=?", new String[]{"" + downloadId});
    }

    /**
     * Changes only the title and posts no ChangeEvent.
     */
    public void updateTitle(long downloadId, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        getWritableDatabase().update(
                "contents_table", values,
                ContentsTable.ID_COLUMN + "=" + downloadId, null);
    }
}
