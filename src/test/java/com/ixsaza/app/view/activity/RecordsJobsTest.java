package com.ixsaza.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.impl.RecordDaoImpl;
import com.ixsaza.app.service.OolaRecordService;
import com.ixsaza.app.service.ReloadRecordsService;
import com.ixsaza.app.service.UploadToOolaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

/** The records jobs: import, rename, delete, and the recorder on a device that can't record. */
@RunWith(RobolectricTestRunner.class)
public class RecordsJobsTest {

    /** The device's media store, holding the mp4 files the test made. */
    public static class MediaStoreProvider extends ContentProvider {
        static final ArrayList<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                if (args[0].equals("%mp4") || args[0].equals(row[1])) {
                    cursor.addRow(projection.length == 1 ? new Object[]{row[0]} : row);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    static File video(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[4096]);
        out.close();
        return file;
    }

    @Before
    public void setUp() {
        for (Record r : DaoFactory.getRecordDao(app).getRecords()) {
            DaoFactory.getRecordDao(app).deleteRecord(r);
        }
        MediaStoreProvider.rows.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        User user = new User();
        user.setId(7);
        Preference.saveUser(app, Preference.USER_TYPE_OOLA, user);
    }

    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void aDeviceVideoIsImportedIntoRecords() throws Exception {
        File clip = video("Movies/clip.mp4");
        MediaStoreProvider.rows.add(new Object[]{11L, clip.getPath(), 45000L, 1000L});
        StartRecordActivity start = Robolectric.buildActivity(StartRecordActivity.class).setup().get();
        start.findViewById(R.id.start_record_import_videos_iv).performClick();
        final ImportVideosActivity importVideos = follow(start, ImportVideosActivity.class);
        final ListView list = (ListView) importVideos.findViewById(R.id.import_videos_lv);
        idleUntil(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, 0);
        importVideos.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        // the import is over when its dialog closes (onPostExecute)
        idleUntil(() -> {
            importVideos.getSupportFragmentManager().executePendingTransactions();
            return importVideos.getSupportFragmentManager().findFragmentByTag("ImportingVideosDialog") == null;
        });
        assertTrue(DaoFactory.getRecordDao(app).isRecordExist(clip.getPath()));
        assertEquals("clip", DaoFactory.getRecordDao(app).getRecords().get(0).getName());

        importVideos.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(importVideos).getResultCode());
    }

    /** Cancel in the importing dialog stops the import: the videos it hadn't reached stay out of records. */
    @Test
    public void cancellingAnImportLeavesTheRestOut() throws Exception {
        for (long i = 1; i <= 3; i++) {
            MediaStoreProvider.rows.add(new Object[]{i, video("Movies/part" + i + ".mp4").getPath(), 45000L, 1000L});
        }
        // the import runs on a thread of ours, so the test can see it wait
        final Thread[] worker = new Thread[1];
        ShadowPausedAsyncTask.overrideExecutor(task -> (worker[0] = new Thread(task)).start());
        ImportVideosActivity importVideos = Robolectric.buildActivity(ImportVideosActivity.class).setup().get();
        final ListView list = (ListView) importVideos.findViewById(R.id.import_videos_lv);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        importVideos.findViewById(R.id.import_videos_select_all_btn).performClick();
        // RecordDaoImpl.getInstance is static synchronized: holding its lock stops the import before its
        // first insert, so the cancel comes while the import runs, not before or after it
        synchronized (RecordDaoImpl.class) {
            importVideos.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
            idleUntil(() -> worker[0] != null && worker[0].getState() == Thread.State.BLOCKED);
            dialog(importVideos, "ImportingVideosDialog").getDialog().findViewById(R.id.importing_videos_cancel_btn).performClick();
        }
        worker[0].join();
        shadowOf(Looper.getMainLooper()).idle();
        int imported = DaoFactory.getRecordDao(app).getRecords().size();
        assertTrue(imported + " of 3 imported", imported < 3);
    }

    /** The loader hands its cursor back to the recreated screen; the list still shows the videos. */
    @Test
    public void theImportListKeepsItsVideosWhenTheScreenIsRecreated() throws Exception {
        MediaStoreProvider.rows.add(new Object[]{11L, video("Movies/clip.mp4").getPath(), 45000L, 1000L});
        ActivityController<ImportVideosActivity> controller = Robolectric.buildActivity(ImportVideosActivity.class).setup();
        final ListView first = (ListView) controller.get().findViewById(R.id.import_videos_lv);
        idleUntil(() -> first.getAdapter().getCount() == 1);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) controller.get().findViewById(R.id.import_videos_lv)).getAdapter().getCount());
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aRecordIsRenamedThenDeletedFromItsScreen() throws Exception {
        File clip = video("Movies/match.mp4");
        Record record = new Record();
        record.setPath(clip.getPath());
        record.setName("match");
        record.setMd5("m1");
        DaoFactory.getRecordDao(app).insertRecord(record);
        final RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        final ListView list = (ListView) records.findViewById(R.id.records_lv);
        idleUntil(() -> list.getAdapter().getCount() == 1);

        list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_record_rename_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = (AlertDialog) dialog(records, "RenameDialog").getDialog();
        ((EditText) rename.findViewById(R.id.dialog_rename_name_et)).setText("final");
        rename.findViewById(R.id.dialog_rename_ok_btn).performClick();
        final File renamed = new File(clip.getParent(), "final.mp4");
        idleUntil(() -> renamed.exists() && "final".equals(DaoFactory.getRecordDao(app).getRecords().get(0).getName()));
        assertFalse(clip.exists());

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(records).peekNextStartedActivity();
        RecordActivity recordScreen = follow(records, RecordActivity.class);
        recordScreen.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog(recordScreen, "DeleteDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recordScreen.isFinishing());
        shadowOf(records).receiveResult(open,
                shadowOf(recordScreen).getResultCode(), shadowOf(recordScreen).getResultIntent());
        assertTrue(DaoFactory.getRecordDao(app).getRecords().isEmpty());
        assertFalse(renamed.exists());
    }

    /** The list refreshes while the delete dialog is open; the record asked for is the one deleted. */
    @Test
    public void aDeleteConfirmedAfterARefreshTakesTheRecordAskedFor() throws Exception {
        Record asked = new Record();
        asked.setPath(video("Movies/asked.mp4").getPath());
        asked.setMd5("a1");
        asked.setCreatedTime(100);
        DaoFactory.getRecordDao(app).insertRecord(asked);
        final RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        final ListView list = (ListView) records.findViewById(R.id.records_lv);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        File newer = video("Movies/newer.mp4");
        Record other = new Record();
        other.setPath(newer.getPath());
        other.setMd5("n1");
        other.setCreatedTime(200);
        DaoFactory.getRecordDao(app).insertRecord(other);
        records.refresh();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        ((AlertDialog) dialog(records, "DeleteDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(DaoFactory.getRecordDao(app).isRecordExist(asked.getPath()));
        assertTrue(DaoFactory.getRecordDao(app).isRecordExist(newer.getPath()));
        assertTrue(newer.exists());
    }

    /** Another record's upload ends while this one is open: this record stays not uploaded. */
    @Test
    public void anotherRecordsUploadLeavesTheOpenRecordAlone() throws Exception {
        Record record = new Record();
        record.setPath(video("Movies/mine.mp4").getPath());
        record.setMd5("mine");
        record.setOolaId(-1);
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("record", record)).setup().get();
        app.sendBroadcast(new Intent(UploadToOolaService.BROADCAST_ACTION_DONE).putExtra("oola_video_id", 99));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, screen.findViewById(R.id.record_uploaded_to_oola_iv).getVisibility());
        screen.onBackPressed();
        assertEquals(-1, ((Record) shadowOf(screen).getResultIntent().getParcelableExtra("record")).getOolaId());
    }

    @Test
    public void theRecorderSaysWhenTheDeviceCannotRecord() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartRecordActivity start = Robolectric.buildActivity(StartRecordActivity.class).setup().get();
        start.findViewById(R.id.start_record_start_record_iv).performClick();
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals(OolaRecordService.ACTION_SHOW, show.getAction());

        ServiceController<OolaRecordService> service = Robolectric.buildService(OolaRecordService.class, show);
        service.create().startCommand(0, 1);
        AlertDialog notRecordable = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tip_not_recordable), shadowOf(notRecordable).getMessage());
        notRecordable.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void reloadFromTheMenuBringsTheRecorderFolderIntoRecords() throws Exception {
        video("Oola/Video/take.mp4");
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        final ListView list = (ListView) records.findViewById(R.id.records_lv);
        records.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        ServiceController<ReloadRecordsService> service = Robolectric.buildService(ReloadRecordsService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the done broadcast refreshes the list
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("take", DaoFactory.getRecordDao(app).getRecords().get(0).getName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Taps upload on a record of this length; the info screen stays shut and the toast says why. */
    private String refusedUpload(long duration, String uploading) throws Exception {
        File clip = video("Movies/up.mp4");
        Record record = new Record();
        record.setPath(clip.getPath());
        record.setMd5("up");
        record.setDuration(duration);
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("record", record));
        if (uploading != null) {
            Preference.saveCurrentUploadingVideoMd5(app, 1, uploading);
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, UploadToOolaService.class);
            for (Context c : new Context[]{app, controller.get()}) {
                shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
            }
        }
        RecordActivity screen = controller.setup().get();
        screen.findViewById(R.id.record_upload_cancel_tv).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anUploadNeedsMoreThanThirtySeconds() throws Exception {
        assertEquals("好像视频时间太短了点哦，请上传30秒以上的视频", refusedUpload(30000, null));
    }

    @Test
    public void anUploadNeedsRoomForItsSlices() throws Exception {
        ShadowStatFs.registerStats(new File(Environment.getExternalStorageDirectory(), "Movies"), 100, 0, 0);
        assertTrue(refusedUpload(45000, null).startsWith("没有足够的空间进行上传操作"));
    }

    /** The long-press menu's upload goes through the button's checks. */
    @Test
    public void theUploadMenuChecksLikeTheButton() throws Exception {
        Record record = new Record();
        record.setPath(video("Movies/short.mp4").getPath());
        record.setMd5("short");
        record.setDuration(30000);
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("record", record)).setup().get();
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_upload_to_oola));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void oneUploadRunsAtATime() throws Exception {
        assertEquals("当前有视频正在上传，一次只能上传一个视频", refusedUpload(45000, "other"));
    }
}
