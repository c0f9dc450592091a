/*
 * Shows the saved downloads as a list backed by a cursor from DownloadDatabase, queried off the UI
 * thread by LoadCursorTask and reloaded on resume, on a changed ChangeEvent, after a delete and
 * after a rename. Tapping a row opens the finished file, re-queues the download through
 * MainActivity or sends a pause request to DownloadService, depending on its progress and state. A
 * long press starts a multi-select action mode whose delete, rename and share actions read the
 * selected rows from the adapter's selection. A purchase banner is shown or hidden a moment after
 * the view is created, based on MainActivity.isPurchased().
 */
package com.valrorel.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorel.adapter.DownloadCursorAdapter;
import com.valrorel.database.ContentsTable;
import com.valrorel.database.DownloadDatabase;
import com.valrorel.downloaderlib.DownloadItem;
import com.valrorel.event.ChangeEvent;
import com.valrorel.fdm.AnalyticsHelper;
import com.valrorel.fdm.R;
import com.valrorel.services.DownloadService;
import com.valrorel.storage.StorageFile;
import com.valrorel.util.AppPreferences;
import com.valrorel.util.DownloadUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class DownloadListFragment extends BaseFragment {

    private ListView downloadList;
    private DownloadCursorAdapter adapter;
    private DownloadDatabase database;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * Latest cursor load. The delete path and onMessageEvent cancel it before replacing it, so
     * only the newest query's cursor is shown; onResume and the rename dialog replace it without
     * cancelling.
     */
    private LoadCursorTask loadTask;
    /**
     * Banner that updatePurchaseBanner slides in or out; the close icon slides it out on demand.
     */
    private LinearLayout purchaseLayout;
    private TextView purchaseText;
    private ImageView purchaseClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView works here only because super.onViewCreated has already stored the root view.
        downloadList = findView(R.id.download_list);
        // The list must exist before setupList, which attaches the adapter and all list listeners
        // to it.
        setupList();
        purchaseLayout = findView(R.id.purchase_LL);
        purchaseText = findView(R.id.purchase_TV);
        purchaseClose = findView(R.id.close_purchase);
        purchaseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().launchPurchase();
            }
        });
        purchaseClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadUtils.slideOut(purchaseLayout);
            }
        });
        // handler is created in onCreate(Bundle), so that call must come before this one. The banner
        // check runs 2000 ms later and may find no MainActivity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePurchaseBanner();
            }
        }, 2000);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handler must exist before onViewCreated(View, Bundle) posts the delayed banner update.
        database = new DownloadDatabase(getActivity());
        handler = new Handler();
        setHasOptionsMenu(true);
        try {
            Tracker tracker = AnalyticsHelper.getTracker(getActivity());
            // The screen name joins the user, device and version tags from AppPreferences with
            // spaces. An exception from getting the tracker or sending the hit is only logged, so
            // onCreate still completes.
            tracker.setScreenName("OnCreate Download list " + AppPreferences.getInstance().getUserTag() + " " + AppPreferences.getInstance().getDeviceTag() + " " + AppPreferences.getInstance().getVersionTag());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupList() {
        // Starts with no cursor, so the list stays empty until a LoadCursorTask reaches
        // onPostExecute and calls changeCursor.
        adapter = new DownloadCursorAdapter(getActivity(), null, true);
        downloadList.setAdapter(adapter);
        // The modal mode turns a long press into the action mode that the MultiChoiceModeListener
        // below drives.
        downloadList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                // The adapter item is cast to a Cursor for the tapped row and copied into a
                // DownloadItem with only the columns cursorToDownload reads.
                DownloadItem downloadItem = cursorToDownload(cursor);

                // A progress of 100 wins over any state, so such a row is always opened. Otherwise
                // state 1 re-queues the download, state 0 or 3 sends a pause request, and any
                // other state does nothing.
                if (downloadItem.progress == 100) {
                    if (!TextUtils.isEmpty(downloadItem.title)) {
                        StorageFile storageFile = new StorageFile(downloadItem.destinationDirectory, downloadItem.title);
                        Intent intent = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && storageFile.getUri().toString().startsWith("file://")) {
                            intent = DownloadUtils.createViewIntentForFile(
                                    getActivity(),
                                    FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), new File(downloadItem.destinationDirectory, downloadItem.title)),
                                    "Open via");
                        } else {
                            intent = DownloadUtils.createViewIntentForDocument(storageFile, "Open via");
                        }
                        // Without this check, startActivity would throw ActivityNotFoundException
                        // when no app can view the file; in that case the tap does nothing.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                            startActivity(intent);
                    }
                } else if (downloadItem.state == 1) {
                    //Restart item
                    DownloadItem item = database.findById(downloadItem.id);
                    // The row is re-read from the database because cursorToDownload copies neither
                    // url nor referer.
                    getMainActivity().startDownload(item.title, item.url, item.referer, true);
                } else if (downloadItem.state == 0 || downloadItem.state == 3) {
                    Intent intent = new Intent(getActivity(), DownloadService.class);
                    // The service receives the row id under the PAUSE_ID extra.
                    intent.putExtra("PAUSE_ID", downloadItem.id);
                    getActivity().startService(intent);
                }
            }
        });

        downloadList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The list has already applied this check change, so the count includes it. The
                // adapter keeps its own selection, toggled here to mirror the list.
                final int checkItemCount = downloadList.getCheckedItemCount();
                adapter.toggleSelection(position);
                SparseBooleanArray selection = adapter.getSelectedItems();

                Menu menu = mode.getMenu();
                // With several rows checked, rename is hidden. Share stays visible only if every
                // selected row has state 2. The loop hides share and stops at the first row with
                // any other state.
                if (checkItemCount > 1) {
                    menu.findItem(R.id.rename_file).setVisible(false);
                    menu.findItem(R.id.share).setVisible(true);
                    for (int index = 0; index < selection.size(); index++) {
                        Cursor cursor = (Cursor) adapter.getItem(selection.keyAt(index));
                        int state = cursor.getInt(cursor.getColumnIndex("state"));
                        if (state != 2) {
                            menu.findItem(R.id.share).setVisible(false);
                            break;
                        }
                    }
                } else if (checkItemCount == 1) {
                    // With one row checked, both rename and share follow that row's state and are
                    // visible only for state 2.
                    for (int index = 0; index < selection.size(); index++) {
                        if (selection.valueAt(index)) {
                            Cursor cursor = (Cursor) adapter.getItem(selection.keyAt(index));
                            int state = cursor.getInt(cursor.getColumnIndex("state"));
                            menu.findItem(R.id.rename_file).setVisible(state == 2);
                            menu.findItem(R.id.share).setVisible(state == 2);
                            if (state == 2) {
                                break;
                            }
                        }
                    }
                }

                // The title is the checked count as text, e.g. three rows give "3".
                mode.setTitle(checkItemCount + "");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.download_list_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed here; visibility is
                // managed in onItemCheckedStateChanged.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Rows are deleted from the database right away on the UI thread. Their
                        // files are deleted later by DeleteTask. A fresh LoadCursorTask then
                        // replaces any running load, so the list drops the removed rows.
                        SparseBooleanArray selection = adapter.getSelectedItems();
                        if (progressDialog != null)
                            progressDialog.show();

                        List<Pair<String, String>> entries = new ArrayList<>();
                        // Each selected row's directory and title are read into a pair before its
                        // row is deleted by id. An empty selection yields an empty array, and
                        // DeleteTask then deletes nothing.
                        for (int index = selection.size() - 1; index >= 0; index--) {
                            if (selection.valueAt(index)) {
                                Cursor selectedCursor = (Cursor) adapter.getItem(selection.keyAt(index));
                                String directory = selectedCursor.getString(selectedCursor.getColumnIndex("destination_directory"));
                                String fileName = selectedCursor.getString(selectedCursor.getColumnIndex("title"));

                                entries.add(new Pair<>(directory, fileName));
                                database.deleteById(selectedCursor.getInt(selectedCursor.getColumnIndex(ContentsTable.ID_COLUMN)));
                            }
                        }

                        DeleteTask deleteTask = new DeleteTask();
                        deleteTask.execute(entries.toArray(new Pair[0]));

                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadCursorTask();
                        loadTask.execute();

                        mode.finish();
                        return true;

                    case R.id.rename_file:
                        selection = adapter.getSelectedItems();
                        // Rename is only offered with one checked row, so the first key of the
                        // selection is taken as that row.
                        Cursor rename_cursor = (Cursor) adapter.getItem(selection.keyAt(0));
                        showRenameDialog(rename_cursor);
                        // showRenameDialog has already read the row's values, so finishing the
                        // mode and clearing the selection afterwards is harmless.
                        mode.finish();
                        return true;
                    case R.id.share:
                        selection = adapter.getSelectedItems();

                        ArrayList<StorageFile> fileList = new ArrayList<>();
                        ArrayList<Uri> uriList = new ArrayList<>();
                        Intent shareIntent = null;
                        for (int index = selection.size() - 1; index >= 0; index--) {
                            if (selection.valueAt(index)) {
                                Cursor selectedCursor = (Cursor) adapter.getItem(selection.keyAt(index));
                                String directory = selectedCursor.getString(selectedCursor.getColumnIndex("destination_directory"));
                                String fileName = selectedCursor.getString(selectedCursor.getColumnIndex("title"));
                                StorageFile storageFile = new StorageFile(directory, fileName);
                                if (storageFile.exists()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && storageFile.getUri().toString().startsWith("file://")) {
                                        uriList.add(FileProvider.getUriForFile(
                                                getActivity(),
                                                getActivity().getPackageName(),
                                                new File(directory, fileName)));
                                    } else fileList.add(storageFile);
                                }
                            }
                        }

                        // When uriList has entries, createSendFilesIntent builds the intent from
                        // it alone. fileList is used only when uriList is empty. If neither has
                        // entries, shareIntent stays null and nothing is started.
                        if (uriList.size() > 0) {
                            shareIntent = DownloadUtils.createSendFilesIntent(
                                    getContext(),
                                    uriList,
                                    "Share Via");
                        } else if (fileList.size() > 0) {
                            shareIntent = DownloadUtils.createSendDocumentsIntent(fileList, "Share Via");
                        }
                        if (shareIntent != null && shareIntent.resolveActivity(getActivity().getPackageManager()) != null)
                            startActivity(shareIntent);

                        // Unlike delete and rename, share leaves the action mode open.
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // Clearing the adapter's selection means the next action mode starts with nothing
                // selected.
                adapter.clearSelection();
            }
        });
    }

    /**
     * The dialog is built in the field initializer, so the task must be constructed while getActivity() can
     * supply a context.
     */
    private class DeleteTask extends AsyncTask<Pair<String,String>,Void,Void> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread, around the
         * background deletion.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());

        public DeleteTask() {
            dialog.setMessage("Deleting...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(Pair<String, String>... params) {
            // For each pair the main file is deleted if it exists, followed by its companions.
            // delete() results are not checked, so a file left behind is not reported, while its
            // database row is already gone.
            for(Pair<String, String> entry : params)
            {
                String directory = entry.first;
                String fileName = entry.second;

                StorageFile storageFile = new StorageFile(directory, fileName);
                if (storageFile != null && storageFile.exists()) {
                    storageFile.delete();
                }
                // Also remove the companion files named with "__0" to "__4" suffixes
                for(int i=0;i<5;i++)
                {
                    // For the title "video.mp4" this gives "video.mp4__0" through "video.mp4__4"
                    // in the same directory.
                    String file_name = fileName+"__"+i;
                    storageFile = new StorageFile(directory, file_name);
                    if (storageFile != null && storageFile.exists()) {
                        storageFile.delete();
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister only when registered, matching the guarded register in onResume().
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is re-queried on every resume. ChangeEvents sent while paused are not received,
        // since the fragment is unregistered in onPause, so this reload picks up those changes.
        loadTask = new LoadCursorTask();
        loadTask.execute();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        try {
            Tracker tracker = AnalyticsHelper.getTracker(getActivity());
            tracker.setScreenName("Open IDM screen " + AppPreferences.getInstance().getUserTag());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeEvent event) {
        if (event.changed) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadCursorTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.facebook_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including ids not handled here, is reported as consumed by returning true.
        switch (item.getItemId()) {
            case R.id.menu_facebook:
                getMainActivity().openFacebookPage();
                return true;
        }
        return true;
    }


    /**
     * Reads only the title, progress, total_size, destination_directory, id and state columns. A
     * null cursor gives a new DownloadItem with no column read.
     */
    private DownloadItem cursorToDownload(Cursor cursor) {
        DownloadItem item;
        if (cursor != null) {
            item = new DownloadItem();
            item.title = cursor.getString(cursor.getColumnIndex("title"));
            item.progress = cursor.getInt(cursor.getColumnIndex("progress"));
            item.totalSize = cursor.getInt(cursor.getColumnIndex("total_size"));
            item.destinationDirectory = cursor.getString(cursor.getColumnIndex("destination_directory"));
            item.id = cursor.getLong(cursor.getColumnIndex(ContentsTable.ID_COLUMN));
            item.state = cursor.getInt(cursor.getColumnIndex("state"));
        } else {
            item = new DownloadItem();
        }

        return item;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If no load has finished, getCursor() can be null. The resulting exception is caught and
        // only logged.
        try {
            adapter.getCursor().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * queryAll runs on the background thread. An exception there is logged and null is returned.
     */
    private class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor cur = null;
            try {
                cur = database.queryAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cur;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // A null result from a failed query leaves the adapter on its current cursor.
            if (cursor != null)
                adapter.changeCursor(cursor);
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // A cancelled task's cursor never reaches the adapter.
            if (cursor != null)
                cursor.close();
        }
    }

    private void showRenameDialog(Cursor cursor) {
        // The id, directory and title are read immediately, so the dialog no longer depends on the
        // cursor's position.
        final long id = cursor.getLong(cursor.getColumnIndex(ContentsTable.ID_COLUMN));
        String directory = cursor.getString(cursor.getColumnIndex("destination_directory"));
        String fileName = cursor.getString(cursor.getColumnIndex("title"));
        final StorageFile file = new StorageFile(directory, fileName);

        if (file.exists()) {
            // The proposed name comes from the file on storage, not from the database title.
            final String originalName = file.getName();

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Rename File");

            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.rename_file_dialog, null);
            final EditText input = dialogView.findViewById(R.id.rename_et);
            input.setText(originalName);

            builder.setView(dialogView);
            focusAndShowKeyboard(input);
            // Only the base name is preselected so that typing keeps the extension. For
            // "report.final.pdf", lastIndexOf gives 12, selecting "report.final". A name like
            // ".nomedia" gives 0, an empty selection. A name without a dot is selected whole.
            if (originalName.contains(".")) {
                int selectionEnd = originalName.lastIndexOf(".");
                input.setSelection(0, selectionEnd);
            } else {
                input.setSelection(0, originalName.length());
            }

            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newName = input.getText().toString();

                    // An empty name is ignored. The database title changes only if the rename on
                    // storage succeeds, but the list is reloaded for any non-empty name.
                    if (newName.length() > 0) {
                        boolean result = file.rename(newName);
                        if (result) {
                            database.updateTitle(id, newName);
                        }
                        //Refresh list view
                        loadTask = new LoadCursorTask();
                        loadTask.execute();
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            Window window = alertDialog.getWindow();
            // SOFT_INPUT_STATE_VISIBLE asks for the keyboard when the dialog window takes focus,
            // in addition to the earlier showSoftInput request made before the dialog existed.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show();
        } else {
            Toast.makeText(getContext(), "File not found!", Toast.LENGTH_LONG).show();
        }
    }

    public void focusAndShowKeyboard(final EditText edt) {
        // The view is focused first so that the input method has a target for SHOW_IMPLICIT.
        edt.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
    }

    private void updatePurchaseBanner() {
        // Called from the delayed post in onViewCreated. When the fragment is no longer attached,
        // getMainActivity() is null and the banner is left unchanged.
        if (getMainActivity() != null) {
            if (!getMainActivity().isPurchased()) {
                DownloadUtils.slideIn(purchaseLayout);
            } else {
                DownloadUtils.slideOut(purchaseLayout);
            }
        }
    }
}
