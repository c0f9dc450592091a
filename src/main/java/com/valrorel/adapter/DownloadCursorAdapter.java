/*
 * Binds each row of a download cursor into a list row showing title, progress bar, sizes, speed,
 * or an error message in place of the info block, and picks the row's icon by indexing an icon
 * array with the state column. The cursor must carry the title, progress, downloaded_size,
 * total_size, speed, state and error columns. It also keeps the set of selected list positions,
 * and every selection change calls notifyDataSetChanged so the rows redraw.
 */
package com.valrorel.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorel.fdm.R;

public class DownloadCursorAdapter extends CursorAdapter {

    /**
     * Indexed directly by the state column, so state must be 0 to 3; the order of this array is
     * what maps each state number to its icon.
     */
    private int[] stateIcons = {
            R.mipmap.ic_pause,
            R.mipmap.ic_play,
            R.mipmap.ic_success,
            R.mipmap.ic_queue,
    };

    /**
     * Holds only selected positions, because deselected ones are deleted rather than stored as
     * false, so size() counts the selections.
     */
    private SparseBooleanArray selectedItems;

    public DownloadCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        selectedItems = new SparseBooleanArray();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the returned row itself; parent supplies
        // only the layout parameters.
        return LayoutInflater.from(context).inflate(R.layout.custom_download_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final LinearLayout openFile = view.findViewById(R.id.open_file);
        final ImageView playPauseIV = view.findViewById(R.id.pause_resume);
        final TextView filename = view.findViewById(R.id.file_name);
        final ProgressBar downloadProgress = view.findViewById(R.id.progressBar);
        final TextView fileSize = view.findViewById(R.id.file_size);
        final TextView speed = view.findViewById(R.id.speed);
        final TextView errorTV = view.findViewById(R.id.error_tv);
        final LinearLayout infoLayout = view.findViewById(R.id.info_ll);

        String title = cursor.getString(cursor.getColumnIndex("title"));
        int progress = cursor.getInt(cursor.getColumnIndex("progress"));
        int downloaded_size = cursor.getInt(cursor.getColumnIndex("downloaded_size"));
        int total_size = cursor.getInt(cursor.getColumnIndex("total_size"));
        double speedVal = cursor.getDouble(cursor.getColumnIndex("speed"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        String error = cursor.getString(cursor.getColumnIndex("error"));

        playPauseIV.setImageResource(stateIcons[state]);
        filename.setText(title);

        // A negative progress skips the update, so the bar keeps whatever value it had, possibly
        // from a recycled row.
        if (progress >= 0) {
            downloadProgress.setProgress(progress);
        }
        // An unknown total (zero or negative) makes the bar indeterminate.
        downloadProgress.setIndeterminate(total_size <= 0);

        // Both views are set in each branch because rows are recycled and may still show the
        // previous row's error or info.
        if (!TextUtils.isEmpty(error)) {
            infoLayout.setVisibility(View.GONE);
            errorTV.setVisibility(View.VISIBLE);
            errorTV.setText(error);

        } else {
            infoLayout.setVisibility(View.VISIBLE);
            errorTV.setVisibility(View.GONE);
        }

        // While the total is known and progress is below 100, this shows "downloaded / total"; for
        // example, 524288 and 2097152 give "512.00 KB / 2.00 MB".
        if (total_size > 0 && progress != 100) {
            fileSize.setText(formatSize(downloaded_size) + " / " + formatSize(total_size));
        } else {
            fileSize.setText(formatSize(downloaded_size));
        }

        // A speed below 8 is shown as 1024 * speed / 8 KBps (4 gives 512.00 KBps). Otherwise, when
        // downloaded_size is at least 8, it is shown as speed / 8 MBps (16 gives 2.00 MBps), and
        // in the remaining case it is "undetermined".
        if (speedVal < 8) {
            speed.setText(String.format("%.2f", 1024 * speedVal / 8) + " KBps");

        } else if (downloaded_size >= 8) {
            speed.setText(String.format("%.2f", speedVal / 8) + " MBps");

        } else {
            speed.setText("undetermined");
        }

        // state 2: finished, state 1: paused
        if (state == 2) {
            downloadProgress.setVisibility(View.GONE);
            speed.setVisibility(View.GONE);

        } else if (state == 1) {
            // A paused row hides the bar when the total or the progress is unknown or zero, so no
            // empty bar is shown.
            if (total_size <= 0 || progress <= 0) {
                downloadProgress.setVisibility(View.GONE);
            } else {
                downloadProgress.setVisibility(View.VISIBLE);
            }
            speed.setVisibility(View.GONE);

        } else {
            // Every other state, including 0 and 3, shows both the bar and the speed.
            downloadProgress.setVisibility(View.VISIBLE);
            speed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only values strictly above 1048576 are shown in MB. That boundary value itself gives
     * "1024.00 KB".
     */
    private String formatSize(int sizeValue) {
        if (sizeValue > 1 * 1024 * 1024) {
            return String.format("%.2f", sizeValue / 1024d / 1024d) + " MB";

        } else {
            return String.format("%.2f", sizeValue / 1024.0) + " KB";
        }
    }

    public void toggleSelection(int position) {
        // An absent position reads as false, so the first toggle selects it.
        setSelected(position, !selectedItems.get(position));
    }

    public void clearSelection() {
        // This replaces the array instead of clearing it, so a reference returned earlier by
        // getSelectedItems keeps the old selections.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setSelected(int position, boolean isSelected) {
        if (isSelected) {
            selectedItems.put(position, isSelected);

        } else {
            selectedItems.delete(position);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live array and not a copy, so later toggles change what the caller holds until
     * clearSelection swaps it out.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }
}
