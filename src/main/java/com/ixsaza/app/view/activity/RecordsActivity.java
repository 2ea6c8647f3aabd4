/*
 * Lists recorded videos from the record DAO and lets the user open, rename, delete, import and
 * rescan them. AsyncGetRecords reloads the list on every resume, after an import, and on
 * broadcasts from the rescan and upload services. While a video is uploading, its record, matched
 * by MD5, is moved to the top and flagged. Deleting goes through a confirm dialog keyed by record
 * id and is refused for the uploading record; renaming runs RenameTask behind a non-cancelable
 * progress dialog. The receiver registered in onCreate is unregistered in onDestroy, and mLoading,
 * set by the rescan broadcasts, decides the reload menu title.
 */
package com.ixsaza.app.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.RecordsListAdapter;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.biz.IRecordDao;
import com.ixsaza.app.service.ReloadRecordsService;
import com.ixsaza.app.service.UploadToOolaService;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.view.fragment.ProgressDialogFragment;
import com.ixsaza.app.view.fragment.RenameDialogFragment;
import com.ixsaza.app.view.fragment.SimpleDialogFragment;

import java.io.File;
import java.util.ArrayList;

public class RecordsActivity extends BaseActivity implements RenameDialogFragment.OnRenameClickedListener, SimpleDialogFragment.OnDialogButtonClickedListener {

    /**
     * True while the rescan service reports that it is loading. It is seeded in onCreate from
     * whether ReloadRecordsService is running and is then changed only by the receiver's start,
     * done and cancel broadcasts.
     */
    private boolean mLoading;
    private ReloadBroadCastReceiver mReloadBroadCastReceiver;

    private IRecordDao mRecordDao;
    private ProgressDialogFragment mProgressDialogFragment;
    private ListView mRecordsLv;
    private RecordsListAdapter mRecordsListAdapter;
    /**
     * Id of the record last opened in RecordActivity. It lets a "delete" result find that record
     * by id even if the list has been reloaded or reordered since the record was opened.
     */
    private long mOpenedRecordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_records);

        // receivers
        IntentFilter intentFilter = new IntentFilter();
        // The load actions come from the rescan; upload, done, canceled and error report upload
        // progress. Any action the receiver handles must also be added here, or it never arrives.
        intentFilter.addAction("com.oola.app.oola_broadcast_action_load_start");
        intentFilter.addAction("com.oola.app.oola_broadcast_action_load_done");
        intentFilter.addAction("com.oola.app.oola_broadcast_action_load_cancel");
        intentFilter.addAction("com.oola.app.oola_broadcast_action_upload");
        intentFilter.addAction("com.oola.app.oola_broadcast_action_done");
        intentFilter.addAction("com.oola.app.oola_broadcast_action_canceled");
        intentFilter.addAction("com.oola.app.oola_broadcast_action_error");
        mReloadBroadCastReceiver = new ReloadBroadCastReceiver();
        registerReceiver(mReloadBroadCastReceiver, intentFilter);

        mRecordsLv = (ListView) findViewById(R.id.records_lv);
        mRecordsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Record record = mRecordsListAdapter.getItem(position);
                intentToRecord(record);
            }
        });
        mRecordsLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;

                // A long-press is refused for the record being uploaded; returning false leaves
                // the event unconsumed.
                if (getCurrentUploadingRecordPosition() != position) {
                    showDeleteDialog(position);

                    result = true;
                }

                return result;
            }
        });
        mRecordsListAdapter = new RecordsListAdapter(this);
        mRecordsLv.setAdapter(mRecordsListAdapter);
        mRecordDao = DaoFactory.getRecordDao(this);
        // Covers a rescan that started before this screen opened, so the menu can show the cancel
        // title right away.
        mLoading = AppUtil.isServiceRunning(this, ReloadRecordsService.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 清理当前上传记录
        if (!AppUtil.isServiceRunning(this, UploadToOolaService.class)) {
            Preference.clearCurrentUploadingVideo(this);
        }

        // Runs after the upload marker is cleared, so a record from an upload that is no longer
        // running is not put back at the top.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate; a receiver left registered would leak
        // this activity.
        if (mReloadBroadCastReceiver != null) {
            unregisterReceiver(mReloadBroadCastReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.records, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem reloadRecordsMenuItem = menu.findItem(R.id.action_reload);

        // The cancel title appears only when the service is running and the last broadcast said
        // loading. If the service is not running, the title is reload whatever mLoading holds.
        // This runs again each time the receiver calls supportInvalidateOptionsMenu.
        if (AppUtil.isServiceRunning(this, ReloadRecordsService.class)) {
            reloadRecordsMenuItem.setTitle(mLoading ? R.string.cancel_reload_records : R.string.reload_records);
        } else {
            reloadRecordsMenuItem.setTitle(R.string.reload_records);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_import:
                intentToImportLocalVideos();
                break;
            case R.id.action_reload:
                // The choice depends on whether the service is running, not on mLoading, so a tap
                // while the service is up always sends cancel even if the title still reads
                // reload.
                if (AppUtil.isServiceRunning(this, ReloadRecordsService.class)) {
                    cancelReload();
                } else {
                    reload();
                }

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the import screen, started by intentToImportLocalVideos; code 1 is
        // RecordActivity, started by intentToRecord.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                refresh();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null && "delete".equals(data.getAction())) {
            // RecordActivity's "delete" asks for the record it showed to be deleted.
            int position = mRecordsListAdapter.getPositionForId(mOpenedRecordId);
            // -1 means the record is no longer in the adapter, for example because it was already
            // deleted, so nothing is done.
            if (position != -1) {
                delete(position);
            }
        }
    }

    @Override
    public void onClicked(SimpleDialogFragment dialogFragment, DialogInterface dialog, int which, int position) {
        String tag = dialogFragment.getTag();

        // The tag must match the one passed in showDeleteDialog. The position is looked up again
        // from that dialog's "id" argument.
        if (tag.equals("DeleteDialog")) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // The list may have been reloaded while the dialog was open. For example, an
                    // upload starting moves its record to index 0 and shifts each record that was
                    // above it down by one, so the original position could point at a different
                    // record.
                    position = mRecordsListAdapter.getPositionForId(dialogFragment.getArguments().getLong("id"));
                    // The uploading check is repeated because an upload may have started after the
                    // long-press that opened the dialog.
                    if (position != -1 && position != getCurrentUploadingRecordPosition()) {
                        delete(position);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void rename(long id, String videoName) {
        // Called by RenameDialogFragment with the record id and the new name; the file work runs
        // off the UI thread in RenameTask.
        new RenameTask(id, videoName).execute();
    }

    private void showRenameProgressDialog() {
        // Kept in a field so RenameTask.onPostExecute can dismiss it; because it is not
        // cancelable, back presses and outside taps do not close it before the task ends.
        mProgressDialogFragment = new ProgressDialogFragment();
        mProgressDialogFragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.rename_ing));
        mProgressDialogFragment.setArguments(args);
        mProgressDialogFragment.show(getSupportFragmentManager(), "RenameProgressDialog");
    }

    /**
     * Asynchronous: the adapter changes only when AsyncGetRecords finishes, so callers still see
     * the old rows until then.
     */
    public void refresh(){
        new AsyncGetRecords().execute();
    }

    /**
     * Builds a new list: a record whose MD5 matches is inserted at index 0, the others are
     * appended in order, and every record's uploading flag is rewritten. Example: [A, B, C] with B
     * uploading gives [B, A, C]. If two records share the MD5, the later one ends up first: [A*,
     * B, C*] gives [C*, A*, B].
     */
    private ArrayList<Record> reorderWhenUploading(String uploadingMd5, ArrayList<Record> rawRecords) {
        ArrayList<Record> records = new ArrayList<>();

        for (Record r: rawRecords) {
            if (r.getMd5().equals(uploadingMd5)) {
                r.setUploading(true);
                records.add(0, r);
            } else {
                r.setUploading(false);
                records.add(r);
            }
        }

        return records;
    }

    /**
     * Scans the adapter as currently shown and returns the index of the last record whose MD5
     * equals the stored upload MD5. It returns -1 when no upload is stored or nothing matches.
     * After a refresh during an upload, the result is normally 0, because reorderWhenUploading put
     * that record first.
     */
    private int getCurrentUploadingRecordPosition() {
        int position = -1;
        String md5 = Preference.getCurrentUploadingVideoMd5(this);

        if (md5 != null) {
            for (int i = 0; i < mRecordsListAdapter.getCount(); i++) {
                Record record = mRecordsListAdapter.getItem(i);

                if (record.getMd5().equals(md5)) {
                    position = i;
                }
            }
        }

        return position;
    }

    private void reload() {
        Intent reloadRecordsIntent = new Intent(this, ReloadRecordsService.class);
        // Start and cancel both go to the same service through startService; the action string
        // tells the service which one is meant.
        reloadRecordsIntent.setAction("start");
        startService(reloadRecordsIntent);
        Toast.makeText(this, R.string.reload_records_tip, Toast.LENGTH_SHORT).show();
    }

    private void cancelReload() {
        Intent reloadRecordsIntent = new Intent(this, ReloadRecordsService.class);
        reloadRecordsIntent.setAction("cancel");
        startService(reloadRecordsIntent);
    }

    private void showDeleteDialog(int position) {
        FragmentManager fm = getSupportFragmentManager();
        SimpleDialogFragment deleteDialog = new SimpleDialogFragment();
        Bundle fargs = new Bundle();
        fargs.putString("title", getString(R.string.tip));
        fargs.putString("message", getString(R.string.tip_delete_my_video));
        fargs.putInt("position", position);
        // The confirm path in onClicked uses this id rather than the stored position, because the
        // id stays valid across list reloads.
        fargs.putLong("id", mRecordsListAdapter.getItem(position).getId());
        fargs.putString("positive", getString(android.R.string.ok));
        fargs.putString("negative", getString(android.R.string.cancel));
        deleteDialog.setArguments(fargs);
        deleteDialog.show(fm, "DeleteDialog");
    }

    public void delete(int position) {
        Record record = mRecordsListAdapter.getItem(position);
        String videoPath = record.getPath();

        // The database row and the list entry are removed first, and the video file is deleted
        // afterwards. A failure while deleting the file is only printed, so the record disappears
        // from the list even if the file remains.
        DaoFactory.getRecordDao(this).deleteRecord(record);
        mRecordsListAdapter.remove(record);

        try {
            File video = new File(videoPath);

            if (video.exists()) {
                video.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void intentToImportLocalVideos() {
        Intent intent = new Intent(this, ImportVideosActivity.class);
        // The result comes back with request code 0, and RESULT_OK makes onActivityResult reload
        // the list.
        startActivityForResult(intent, 0);
    }

    private void intentToRecord(Record record) {
        Intent intent = new Intent(this, RecordActivity.class);
        intent.putExtra("record", record);
        // Stored before starting so that a "delete" result with request code 1 can be matched to
        // this record by id.
        mOpenedRecordId = record.getId();
        startActivityForResult(intent, 1);
    }

    /**
     * Runs the DAO query on a background thread and touches the adapter only in onPostExecute, on
     * the UI thread. The upload MD5 is read at that point, so a record whose upload started during
     * the query is still moved to the top.
     */
    private class AsyncGetRecords extends AsyncTask<Void, Void, ArrayList<Record>> {
        @Override
        protected ArrayList<Record> doInBackground(Void... params) {
            return mRecordDao.getRecords();
        }

        @Override
        protected void onPostExecute(ArrayList<Record> records) {
            mRecordsListAdapter.clear();

            String uploadingMd5 = Preference.getCurrentUploadingVideoMd5(RecordsActivity.this);

            if (uploadingMd5 != null) {
                mRecordsListAdapter.addAll(reorderWhenUploading(uploadingMd5, records));
            } else {
                mRecordsListAdapter.addAll(records);
            }
        }
    }

    /**
     * onPreExecute resolves the record by id on the UI thread. doInBackground renames the file and
     * stores the new path and MD5 in fields. onPostExecute applies them to the record and the DAO
     * only when no error string is returned; a null result means success.
     */
    private class RenameTask extends AsyncTask<Void, Void, String> {

        private long mId;
        private String mName;
        private Record mRecord;
        private String mNewPath;
        private String mNewMd5;

        public RenameTask(long id, String name) {
            mId = id;
            mName = name;
        }

        @Override
        protected void onPreExecute() {
            showRenameProgressDialog();
            int position = mRecordsListAdapter.getPositionForId(mId);
            // If the id is not in the list, mRecord stays null, and doInBackground then does
            // nothing and returns null.
            if (position != -1 && position < mRecordsListAdapter.getCount()) {
                mRecord = mRecordsListAdapter.getItem(position);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String er = null;

            if (mRecord != null) {
                String videoPath = mRecord.getPath();

                if (videoPath == null) {
                    return er = "重命名失败，文件不存在";
                }

                File video = new File(videoPath);// 原始视频
                // The new path comes from FileUtils.replacePathWithName with the entered name. A
                // false result from renameTo, a missing source file, or any exception each becomes
                // an error message for the toast.
                String rename = FileUtils.replacePathWithName(videoPath, mName);
                File newVideo = new File(rename);// 新视频

                if (video.exists()) {
                    try {
                        if (video.renameTo(newVideo)) {// 重命名
                            mNewPath = rename;
                            // The record's stored MD5, which this screen uses to find the
                            // uploading record, is recomputed from the file at its new path.
                            mNewMd5 = FileUtils.fileToMD5(rename);

                            // scan the old path
                            FileUtils.galleryScanMedia(RecordsActivity.this, videoPath);
                        } else {
                            er = "重命名失败";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        er = "重命名失败，" + e.getMessage();
                    }
                } else {
                    er = "重命名失败，文件不存在";
                }
            }

            return er;
        }

        @Override
        protected void onPostExecute(String error) {
            // dismissAllowingStateLoss is used because the task may finish after the activity's
            // state has been saved, when a plain dismiss would throw.
            mProgressDialogFragment.dismissAllowingStateLoss();

            if (error != null) {
                Toast.makeText(RecordsActivity.this, error, Toast.LENGTH_SHORT).show();
            } else {
                // mNewPath stays null when no record was resolved, so in that case nothing is
                // written to the DAO.
                if (mNewPath != null) {
                    // This is the same Record instance the adapter holds, so changing it and then
                    // calling notifyDataSetChanged updates the row without a reload.
                    mRecord.setName(mName);
                    mRecord.setPath(mNewPath);
                    mRecord.setMd5(mNewMd5);
                    mRecordDao.updateRecord(mRecord);
                }
                Toast.makeText(RecordsActivity.this, "重命名成功", Toast.LENGTH_SHORT).show();
                mRecordsListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stays registered for the whole life of the activity. The rescan's start broadcast sets
     * mLoading and redraws the menu; its done and cancel broadcasts reset mLoading and reload the
     * list. The upload done, canceled and error broadcasts reload the list so the uploading
     * record's position and flag are recomputed.
     */
    private class ReloadBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // load start
            if (action.equals("com.oola.app.oola_broadcast_action_load_start")) {
                mLoading = true;
                supportInvalidateOptionsMenu();
            }

            // load done
            else if (action.equals("com.oola.app.oola_broadcast_action_load_done")) {
                mLoading = false;
                supportInvalidateOptionsMenu();
                // The reload picks up the records that the rescan added or removed.
                refresh();
            }

            // load cancel
            else if (action.equals("com.oola.app.oola_broadcast_action_load_cancel")) {
                mLoading = false;
                supportInvalidateOptionsMenu();
                refresh();
            }

            // upload
            else if (action.equals("com.oola.app.oola_broadcast_action_upload")) {
                // nothing to do
            }

            // done
            // canceled
            // error
            else if (action.equals("com.oola.app.oola_broadcast_action_done")
                    || action.equals("com.oola.app.oola_broadcast_action_canceled")
                    || action.equals("com.oola.app.oola_broadcast_action_error")) {
                refresh();
            }
        }
    }
}
