/*
 * A started service that reloads the records. An intent with the start action runs an AsyncTask:
 * the task loads records through FileUtils and passes them to the record DAO's reloadRecords.
 * While the task runs, the service holds an ongoing foreground notification. It broadcasts start,
 * done or cancel, posts a final notice and stops itself. The notification manager and DAO are set
 * in onCreate, before any start can run a task.
 */
package com.ixsaza.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.biz.IRecordDao;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.view.activity.RecordsActivity;

public class ReloadRecordsService extends Service {

    /**
     * These values are matched against the intent's action; any other action, a null action or a
     * null intent does nothing.
     */
    public static final String ACTION_START = "start";
    public static final String ACTION_CANCEL = "cancel";
    /**
     * The ongoing foreground notification and the done notification share this id, so the done
     * notice takes the ongoing one's place.
     */
    public static final int NOTIFICATION_ID = 1013;

    public static final String BROADCAST_ACTION_LOAD_START = "com.oola.app.oola_broadcast_action_load_start";
    public static final String BROADCAST_ACTION_LOAD_DONE = "com.oola.app.oola_broadcast_action_load_done";
    public static final String BROADCAST_ACTION_LOAD_CANCEL = "com.oola.app.oola_broadcast_action_load_cancel";
    
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    
    /**
     * Null until the first start; after a run it still points to the finished task, which start()
     * replaces.
     */
    private ReloadVideosTask mReloadVideosTask;
    private IRecordDao mLocalVideoDao;

    
    @Override
    public void onCreate() {
    	super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mLocalVideoDao = DaoFactory.getRecordDao(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_START)) {
                    start();
                } else if (action.equals(ACTION_CANCEL)) {
                    cancel();
                    
                }
            }
        }
        // The restart policy is the one returned by the base Service; a null intent on restart is
        // ignored above.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Each start creates a new task unless the previous one has not finished yet, in which case
     * the start is ignored and cancel() reaches the running task.
     */
    private void start() {
    	if (mReloadVideosTask != null && mReloadVideosTask.getStatus() != AsyncTask.Status.FINISHED) {
    		return;
    	}
    	mReloadVideosTask = new ReloadVideosTask();
    	mReloadVideosTask.execute();	
    }
    
    private void cancel() {
    	// cancel(true) may interrupt the worker. onCancelled then runs instead of onPostExecute, so
    	// only the cancel path follows; with no task left to cancel, the service stops here.
    	if (mReloadVideosTask == null || !mReloadVideosTask.cancel(true)) {
    		stopSelf();
    	}
    }
    
    private void showNotificationStart() {
    	Intent meVideosIntent = new Intent(this, RecordsActivity.class);
    	// A tap on the notification opens RecordsActivity; FLAG_UPDATE_CURRENT reuses a matching
    	// PendingIntent and keeps it current.
    	PendingIntent meVideosPendIntent = PendingIntent.getActivity(this, 0, meVideosIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Intent intent = new Intent(BROADCAST_ACTION_LOAD_START);
    	sendBroadcast(intent);
    	
    	mNotificationBuilder = new NotificationCompat.Builder(this)
        .setTicker(getString(R.string.start_reload_records))
        .setContentTitle(getString(R.string.reloading_records))
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setWhen(System.currentTimeMillis())
        .setUsesChronometer(true)
        .setOngoing(true)
        .setContentIntent(meVideosPendIntent);
        
    	Notification notification = mNotificationBuilder.build();
    	// This runs from onPreExecute on the main thread, before the background work starts, so
    	// the service is in the foreground for the whole reload.
    	startForeground(NOTIFICATION_ID, notification);
    }
    
    private void showNotificationDone() {
    	// Removes the ongoing notification before the plain done notice is posted under the same
    	// id.
    	stopForeground(true);
    	
    	Intent intent = new Intent(BROADCAST_ACTION_LOAD_DONE);
    	sendBroadcast(intent);
    	
    	Intent meVideosIntent = new Intent(this, RecordsActivity.class);
    	PendingIntent meVideosPendIntent = PendingIntent.getActivity(this, 0, meVideosIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	mNotificationBuilder = new NotificationCompat.Builder(this)
        .setTicker(getString(R.string.reload_records_done))
        .setContentTitle(getString(R.string.reload_records_done))
        .setContentText(getString(R.string.click_to_view))
        .setSmallIcon(R.drawable.ic_launcher)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(meVideosPendIntent)
        .setAutoCancel(true);
        
    	Notification notification = mNotificationBuilder.build();
    	// cancelAll clears every notification this app has posted, not only this service's.
    	mNotificationManager.cancelAll();
    	mNotificationManager.notify(NOTIFICATION_ID, notification);
    	
    	Toast.makeText(this, R.string.reload_records_done, Toast.LENGTH_SHORT).show();
    	
    	// The service stops after each finished run, so the next start goes through onCreate
    	// again.
    	stopSelf();
    }
    
    private void showNotificationCancel() {
    	stopForeground(true);
    	
    	Intent intent = new Intent(BROADCAST_ACTION_LOAD_CANCEL);
    	sendBroadcast(intent);
    	
    	mNotificationManager.cancelAll();
    	Toast.makeText(this, R.string.reload_records_cancel, Toast.LENGTH_SHORT).show();
    	
    	stopSelf();
    }
    
    private class ReloadVideosTask extends AsyncTask<Void,Void,Boolean> {
    	
    	@Override
    	protected void onPreExecute() {
    		showNotificationStart();
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		// Both reading the files and reloading them into the DAO run on the worker thread; the
    		// DAO is the one fetched in onCreate.
    		return mLocalVideoDao.reloadRecords(FileUtils.loadRecords(ReloadRecordsService.this));
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		showNotificationDone();
    	}
    	
    	@Override
    	protected void onCancelled() {
    		// With cancel(true), this runs on the main thread in place of onPostExecute, so a
    		// cancelled run never shows the done notice.
    		super.onCancelled();
    		showNotificationCancel();
    	}
    }
}
