/*
 * Runs a video upload as a foreground service, started and cancelled through intents carrying the
 * start or cancel action. On start, a background task splits the recorded video into numbered
 * slice files; a task is then created on the server, the slices are posted one at a time, the
 * upload is committed, and a thumbnail is sometimes posted last. Each phase starts the next from
 * its network callback, with a Handler in between slice uploads, and records itself in
 * mCurrentAction so a cancel knows which request to abort. Progress, completion, cancellation and
 * errors are reported through a notification, a broadcast and a toast. Every ending then deletes
 * the slice and thumbnail files and stops the service.
 */
package com.ixsaza.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.UploadVideoInfo;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.view.activity.RecordActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * All upload state lives in instance fields that each start intent overwrites, so the phases read
 * the record, user id and task id from these fields rather than passing them along.
 */
public class UploadToOolaService extends Service{
    private static final String TAG="UploadToOolaService";
    /**
     * The upload broadcast carries a double "progress" extra, the done broadcast carries the
     * server video id as "oola_video_id", and the cancelled and error broadcasts carry no extras.
     */
    public static final String BROADCAST_ACTION_UPLOAD="com.oola.app.oola_broadcast_action_upload";
    public static final String BROADCAST_ACTION_DONE="com.oola.app.oola_broadcast_action_done";
    public static final String BROADCAST_ACTION_CANCELED="com.oola.app.oola_broadcast_action_canceled";
    public static final String BROADCAST_ACTION_ERROR="com.oola.app.oola_broadcast_action_error";

    /**
     * Passed as the second argument of FileUtils.splitFile when the video is sliced.
     */
    private static final int SLICE_SIZE=5;
    /**
     * The first id belongs to the ongoing foreground progress notification; the second holds the
     * final done, error or cancelled notice, so that notice outlives stopForeground.
     */
    private static final int UPLOAD_NOTIFICATION_ID=1011;
    private static final int MESSAGE_NOTIFICATION_ID =1012;
    /**
     * Phase markers stored in mCurrentAction; cancel() switches on them to pick the future to
     * cancel and to decide whether the server task must be cancelled too.
     */
    private static final int ACTION_SPLIT =0;
    private static final int ACTION_CREATE =1;
    private static final int ACTION_UPLOAD_SLICE =2;
    private static final int ACTION_COMMIT =3;
    private static final int ACTION_UPLOAD_THUMB =4;

    /**
     * Intent actions handled by onStartCommand; the cancel action is also what the notification's
     * cancel button sends.
     */
    public static final String ACTION_START="start";
    public static final String ACTION_CANCEL="cancel";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;



    /**
     * Held so a cancel that arrives during slicing can cancel the running split.
     */
    private SplitAsyncTask mSplitAsyncTask;

    /**
     * The video being uploaded; its path locates the slices, and it is written back to the DAO
     * with the server id once the upload finishes.
     */
    private Record mRecord;
    /**
     * 待上传的视频切片数
     */
    private int mTotalSliceCount;
    /**
     * Supplies the title, game id, description and tags sent when the task is created.
     */
    private UploadVideoInfo mUploadVideoInfo;

    private int mUserId;
    /**
     * 创建上传任务后获得的任务ID
     */
    private int mTaskId;
    /**
     * 当前执行的动作，@value ACTION_SPLIT @value ACTION_CREATE @value ACTION_UPLOAD_SLICE
     * @value ACTION_COMMIT @value ACTION_UPLOAD_THUMB
     */
    private int mCurrentAction;
    /**
     * Progress bookkeeping: current and last hold the byte counts reported for the request in
     * flight, the total adds up their deltas across all requests, and mTotalSize is the
     * denominator (video bytes plus thumbnail bytes when a thumbnail was saved).
     */
    private long mCurrentUploadedSize;
    private long mLastUploadedSize;
    private long mTotalUploadedSize;
    private long mTotalSize;
    private int mCurrentUploadingSlice;
    /**
     * One entry per slice, at index slice number minus one: 0 until the server accepts that slice,
     * then 1.
     */
    private ArrayList<Integer> mUploadStatuses=new ArrayList<>();
    /**
     * Thumbnail extracted from the video; it is uploaded only if it exceeds 40 KB and is deleted
     * on every ending.
     */
    private String mTempThumbPath;

    /**
     * One future per network phase, kept so cancel() can cancel whichever request is in flight.
     */
    private Future<JsonObject> mFutureCreate;
    private Future<JsonObject> mFutureUploadSlice;
    private Future<JsonObject> mFutureCommit;
    private Future<JsonObject> mFutureUploadThumb;
    /**
     * Set by cancel(); every network callback and the slice handler return at once when it is
     * true, so replies arriving after a cancel cannot start the next phase.
     */
    private boolean mCanceled;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.log(Log.DEBUG, TAG, "onCreate");
        // Used for every notification update except the first, which is posted through
        // startForeground.
        mNotificationManager=(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(Log.DEBUG, TAG, "onStartCommand");
        if (intent!=null) {
            String action = intent.getAction();
            if (action != null) {
                    // A start intent without extras is ignored; with extras, "user_id", "record"
                    // and "upload_video_info" must all be present, because later phases read them
                    // without null checks.
                    if (action.equals(ACTION_START)) {
                        LogUtil.log(Log.DEBUG, TAG, ACTION_START);
                        if (intent.getExtras() != null) {
                            mUserId=(intent.getExtras().getInt("user_id"));
                            mRecord = intent.getExtras().getParcelable("record");
                            mUploadVideoInfo = intent.getExtras().getParcelable("upload_video_info");
                            // The current time in milliseconds names the thumbnail, so each start
                            // writes a new file under the app's files directory.
                            mTempThumbPath=getFilesDir().getAbsolutePath()+"/"+ System.currentTimeMillis()+".jpg";
                            // Marks the record's MD5 as the video currently uploading; cancel()
                            // and onDestroy clear that mark again.
                            Preference.saveCurrentUploadingVideoMd5(this,1, mRecord.getMd5());
                            showNotificationUpload();
                            // The phase and flag are reset before the split task starts, so a
                            // cancel during slicing targets the split task and later callbacks are
                            // not blocked by an earlier cancel.
                            mCurrentAction = ACTION_SPLIT;
                            mCanceled = false;
                            mSplitAsyncTask = new SplitAsyncTask();
                            mSplitAsyncTask.execute();
                        }
                    } else if (action.equals(ACTION_CANCEL)) {
                        // The notification's cancel intent carries no extras, so mRecord usually
                        // keeps the value set at start; a caller may pass a "record" extra to
                        // replace it before cancelling.
                        if (intent.getExtras() != null) {
                            mRecord = intent.getExtras().getParcelable("record");
                        }
                        cancel();
                    }
            }
        }
        // Returns whatever Service's default gives; the upload itself is driven by the async tasks
        // and callbacks started above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.log(Log.DEBUG,TAG,"onDestroy");
        // Clears the current-upload mark on every stop, including stops after success or error.
        Preference.clearCurrentUploadingVideo(UploadToOolaService.this);
    }

    /**
     * Called on the main thread after slicing succeeds; it prepares the per-slice state, works out
     * the total size for progress, then posts the task-creation request whose reply starts
     * uploadSlice.
     */
    private void createUpload(){
        mCurrentAction =ACTION_CREATE;
        File file=new File(mRecord.getPath());
        LogUtil.log(Log.DEBUG, TAG, "Slice Count " + mTotalSliceCount);
        LogUtil.log(Log.DEBUG,TAG,"ext "+FileUtils.getExtension(file.getName()));
        // Slices are numbered from 1, matching the "N.dat" names that uploadSlice reads; the
        // status list gets one 0 per slice, e.g. three entries for three slices.
        mCurrentUploadingSlice =1;
        mUploadStatuses.clear();
        for (int i=1;i<=mTotalSliceCount;i++){
            mUploadStatuses.add(0);
        }
        // The thumbnail is written here, before the request, so its size can count toward
        // mTotalSize: a 10,000,000-byte video with a 50,000-byte thumbnail gives 10,050,000.
        long fileSize=file.length();
        if (FileUtils.saveVideoThumb(this,mRecord.getPath(),mTempThumbPath)){
            File thumb=new File(mTempThumbPath);
            if (thumb.exists()){
                mTotalSize=fileSize+thumb.length();
            }
        } else {
            mTotalSize = fileSize;
        }


        //创建

        String url=String.format("http://api.videoshare.example/index.php?s=API/Video/uploadVideoTaskAPI");
        LogUtil.log(Log.DEBUG,TAG,url);
        // The server gets the file size, the duration in whole seconds (milliseconds divided by
        // 1000), the slice count and the video metadata; it replies with code 1 and the new task
        // id in "body".
        mFutureCreate=Ion.with(this)
                .load(url)
                .setBodyParameter("uid", String.valueOf(mUserId))
                .setBodyParameter("title",mUploadVideoInfo.getTitle())
                .setBodyParameter("ccid",String.valueOf(mUploadVideoInfo.getGame().getId()))
                .setBodyParameter("remark",mUploadVideoInfo.getDescription())
                .setBodyParameter("tag",mUploadVideoInfo.getTags())
                .setBodyParameter("filename",file.getName())
                .setBodyParameter("width",String.valueOf(mRecord.getWidth()))
                .setBodyParameter("height",String.valueOf(mRecord.getHeight()))
                .setBodyParameter("length",String.valueOf(mRecord.getDuration()/1000))
                .setBodyParameter("size",String.valueOf(fileSize))
                .setBodyParameter("ext",FileUtils.getExtension(file.getName()).replaceFirst(".",""))
                .setBodyParameter("type",FileUtils.getMimeType(file))
                .setBodyParameter("count",String.valueOf(mTotalSliceCount))
                .setBodyParameter("from","1")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (mCanceled) return;
                        try {
                            // Rethrowing the network error sends it to the same catch as a
                            // malformed reply, so both show the generic network error.
                            if (e != null) throw e;
                            LogUtil.log(Log.DEBUG, TAG , result.toString());
                            int code = result.get("code").getAsInt();
                            if (code == 1) {
                                int taskId = result.get("body").getAsInt();
                                // The task id must be stored before uploadSlice runs, because
                                // every slice, the commit, the thumbnail upload and a server-side
                                // cancel send it.
                                mTaskId = taskId;
                                uploadSlice();
                            } else {
                                String errorMessage="Code:"+code+"Message:"+result.get("message").getAsString();
                                alertErrorAndClean(errorMessage);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            alertErrorAndClean(getString(R.string.network_error));
                        }
                    }
                });
    }

    /**
     * Posts the single slice numbered mCurrentUploadingSlice as a multipart file; a successful
     * reply goes through mUploadSliceHandler, which either advances to the next slice or commits.
     */
    private void uploadSlice(){
        mCurrentAction =ACTION_UPLOAD_SLICE;
        File file=new File(mRecord.getPath());
        // Removing the file name from the video path leaves its folder, with the trailing
        // separator, so slice 2 of "/dir/v.mp4" is read from "/dir/2.dat".
        String fileFolderPath=mRecord.getPath().replace(file.getName(),"");

        String path=fileFolderPath+ mCurrentUploadingSlice+".dat";
        LogUtil.log(Log.DEBUG,TAG,path);
        mFutureUploadSlice=Ion.with(this)
                .load("http://api.videoshare.example/index.php?s=API/Video/uploadVideoAPI")
                .uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // The callback reports bytes sent so far in this request, so only the
                        // increase since the last report is added: reports of 100 and then 300 add
                        // 100 and then 200.
                        mLastUploadedSize=mCurrentUploadedSize;
                        mCurrentUploadedSize=downloaded;
                        mTotalUploadedSize+=(mCurrentUploadedSize-mLastUploadedSize);
                        LogUtil.log(Log.DEBUG,TAG,"upload progress "+((double)mTotalUploadedSize/mTotalSize));
                        double progress=(double)mTotalUploadedSize/mTotalSize;
                        updateNotificationToUpload(progress);
                        Intent broadcastIntent=new Intent(BROADCAST_ACTION_UPLOAD);
                        broadcastIntent.putExtra("progress",progress);
                        sendBroadcast(broadcastIntent);
                    }
                })
                .setMultipartParameter("uid",String.valueOf(String.valueOf(mUserId)))
                .setMultipartParameter("taskid",String.valueOf(mTaskId))
                .setMultipartFile("file",new File(path))

                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (mCanceled) return;
                        // Zeroing the counters after each slice makes the next request's first
                        // report count in full instead of being measured against the previous
                        // slice's final value.
                        mLastUploadedSize=0;
                        mCurrentUploadedSize=0;
                        try {
                            if(e!=null)throw e;
                            LogUtil.log(Log.DEBUG,TAG,result.toString());
                            int code=result.get("code").getAsInt();
                            if (code==1){
                                // The slice is marked accepted before the handler runs, since the
                                // last-slice check in the handler reads these statuses.
                                mUploadStatuses.set(mCurrentUploadingSlice - 1, 1);
                                Message message=new Message();
                                message.what=1;
                                mUploadSliceHandler.sendMessage(message);
                            } else {
                                String errorMessage="Code:"+code+"Message:"+result.get("message").getAsString();
                                alertErrorAndClean(errorMessage);
                            }

                        }catch (Exception e1){
                            alertErrorAndClean(getString(R.string.network_error));
                        }
                    }
                });
    }

    /**
     * Runs on the main thread. A what of 1 means the current slice succeeded, and what 0 uploads
     * the current slice again without advancing. Each slice starts only after the previous one has
     * been accepted, so slices go up in order.
     */
    private Handler mUploadSliceHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (mCanceled) return;
            switch (msg.what){
                case 0:
                    uploadSlice();
                    break;
                case 1:
                    // On the last slice the commit goes ahead only when every status is 1; with
                    // three slices, the third success commits once all three entries are set.
                    if (mCurrentUploadingSlice== mTotalSliceCount){
                        if (checkAllUploaded()){
                            commit();
                        }
                    } else {
                        mCurrentUploadingSlice++;
                        uploadSlice();
                    }
                    break;
            }
        }
    };

    /**
     * Returns true for an empty list, because the loop finds no 0.
     */
    private boolean checkAllUploaded(){
        boolean allUploaded=true;
        for (Integer status:mUploadStatuses){
            if (status==0){
                allUploaded=false;
                break;
            }
        }
        return allUploaded;
    }

    /**
     * Asks the server whether the task is complete; code 1 returns the video id in body.vid, and
     * the thumbnail upload or done() follows from that.
     */
    private void commit(){
        mCurrentAction =ACTION_COMMIT;
        String url=String.format("http://api.videoshare.example/index.php?s=API/Video/isUploadOverAPI&uid=%d&taskid=%s",mUserId,mTaskId);
        LogUtil.log(Log.DEBUG,TAG,url);
        mFutureCommit=Ion.with(this)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (mCanceled) return;
                        try{
                            if(e!=null)throw e;
                            LogUtil.log(Log.DEBUG,TAG,result.toString());
                            int code=result.get("code").getAsInt();
                            if (code==1){
                                int vid=result.getAsJsonObject("body").get("vid").getAsInt();
                                if (mTempThumbPath!=null){
                                    File file=new File(mTempThumbPath);
                                    if (file.exists()){
                                        //缩略图大于40KB时才上传
                                        if (file.length()>40*1024){
                                            uploadVideoImage(vid);
                                        } else {
                                            done(vid);
                                        }
                                    } else {
                                        done(vid);
                                    }
                                } else {
                                    done(vid);
                                }
                            } else {
                                String errorMessage="Code:"+code+"Message:"+result.get("message").getAsString();
                                alertErrorAndClean(errorMessage);
                            }
                        }catch(Exception e1){
                            e1.printStackTrace();
                            alertErrorAndClean(getString(R.string.network_error));
                        }
                    }
                });
    }

    /**
     * Sends the thumbnail against the video id and task id, adding its bytes to the same progress
     * total as the slices.
     */
    private void uploadVideoImage(final int vid){
        mCurrentAction =ACTION_UPLOAD_THUMB;
        mFutureUploadThumb=Ion.with(this)
                .load("http://api.videoshare.example/index.php?s=API/Video/uploadImageAPI")
                .uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        mLastUploadedSize=mCurrentUploadedSize;
                        mCurrentUploadedSize=downloaded;
                        mTotalUploadedSize+=(mCurrentUploadedSize-mLastUploadedSize);
                        LogUtil.log(Log.DEBUG,TAG,"upload progress "+((double)mTotalUploadedSize/mTotalSize));
                        double progress=(double)mTotalUploadedSize/mTotalSize;
                        updateNotificationToUpload(progress);

                        Intent intent=new Intent(BROADCAST_ACTION_UPLOAD);
                        intent.putExtra("progress",progress);
                        sendBroadcast(intent);
                    }
                })
                .setMultipartParameter("uid",String.valueOf(mUserId))
                .setMultipartParameter("vid",String.valueOf(vid))
                .setMultipartParameter("taskid",String.valueOf(mTaskId))
                .setMultipartFile(
                        "file",
                        new File(mTempThumbPath))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (mCanceled) return;
                        if (result!=null)
                        LogUtil.log(Log.DEBUG,TAG,result.toString());
                        // done() runs whatever the reply or error, so the upload counts as
                        // finished once the commit has succeeded.
                        done(vid);
                    }
                });
    }

    /**
     * Tells the server to drop the task; the reply is not read, and cancel() calls this only for
     * phases after task creation, when a task id exists.
     */
    private void cancelUpload(int uid, int taskId) {
        String url=String.format("http://api.videoshare.example/index.php?s=API/Video/cancelUploadAPI&uid=%d&taskid=%d",
                uid,taskId);
        LogUtil.log(Log.DEBUG,TAG,url);
        Ion.with(this)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //什么也不做
                    }
                });
    }

    /**
     * 汇报服务器进行格式转换
     */
    private void reportConvert(int vid){
        // Fire-and-forget request sent by done() with the new video id; the reply is not read.
        String url=String.format("http://api.videoshare.example/index.php?s=API/Other/movToComp&vid=%d",vid);
        LogUtil.log(Log.DEBUG,TAG,url);
        Ion.with(this)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //什么都不作
                    }
                });
    }

    /**
     * Deletes every file ending in ".dat" in the video's folder, which includes the slices written
     * by the split; any exception is caught and only printed.
     */
    private void clearVideoSliceFiles(){
        try{
            // The folder is the path up to the last separator, e.g. "/dir" for "/dir/v.mp4".
            String dir= mRecord.getPath().substring(0,mRecord.getPath().lastIndexOf(File.separator));
            File file=new File(dir);
            for (File f:file.listFiles()){
                if (FileUtils.getExtension(f.getAbsolutePath()).equals(".dat"))f.delete();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Deletes the temporary thumbnail; a missing file causes no error here.
     */
    private void clearVideoThumb(){
        try{
            File file=new File(mTempThumbPath);
            file.delete();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every ending (done, error, cancel) runs this: deletion happens off the main thread, then
     * onPostExecute removes the foreground state and stops the service, which triggers onDestroy.
     */
    private class ClearVideoSliceFilesTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {
            clearVideoSliceFiles();
            clearVideoThumb();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * First phase: shows an indeterminate progress bar, splits the video in the background, then
     * hands the slice count to createUpload on the main thread.
     */
    private class SplitAsyncTask extends AsyncTask<Void,Void,Integer>{

        @Override
        protected void onPreExecute() {
            updateNotificationToSplit();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The shown code treats the returned int as the number of slices written, and -1 as
            // failure.
            return FileUtils.splitFile(mRecord.getPath(),SLICE_SIZE);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // On success the slice count is stored before createUpload, which sizes the status
            // list and sends the count to the server.
            if (integer!=-1){
                mTotalSliceCount=integer;
                //切片成功，然后进行create
                createUpload();
            } else {
                alertErrorAndClean(getString(R.string.split_failed));
            }
        }
    }

    /**
     * Builds the ongoing upload notification and makes the service foreground with it; the builder
     * is kept so later progress updates can change it.
     */
    private void showNotificationUpload(){
        Intent recordIntent = new Intent(this, RecordActivity.class);
        recordIntent.putExtra("record", mRecord);
        PendingIntent recordPendIntent =PendingIntent.getActivity(this,0,
                recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The cancel button sends the cancel action back to this service; FLAG_ONE_SHOT lets the
        // pending intent fire only once.
        Intent cancelIntent = new Intent(this, UploadToOolaService.class).setAction(ACTION_CANCEL);
        PendingIntent cancelPendIntent = PendingIntent.getService(this,0,
                cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        mNotificationBuilder=new NotificationCompat.Builder(this)
                .setTicker("")
                .setContentTitle(getString(R.string.upload)+mRecord.getName())
                .setContentText(getString(R.string.split_ing))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(true)
                .setOngoing(true)
                .setContentIntent(recordPendIntent)
                .addAction(R.drawable.ic_action_clear, getString(R.string.cancel_upload), cancelPendIntent);
        Notification notification=mNotificationBuilder.build();
        startForeground(UPLOAD_NOTIFICATION_ID,notification);
    }

    /**
     * Switches the kept notification to an indeterminate bar during slicing; it does nothing
     * before showNotificationUpload has created the builder.
     */
    private void updateNotificationToSplit(){
        if (mNotificationBuilder!=null){
            mNotificationBuilder.setProgress(0,0,true);
            mNotificationManager.notify(UPLOAD_NOTIFICATION_ID,mNotificationBuilder.build());
        }
    }

    /**
     * Scales the fraction to 0..10000 for the bar, so 0.4567 shows 4567 and the text "45.67%";
     * only the text is capped at 100%, the bar value is not capped.
     */
    private void updateNotificationToUpload(double progress){
        if (mNotificationBuilder!=null){
            mNotificationBuilder.setProgress(10000,(int)(progress*10000),false);
            double truncateProgress=progress>1?1:progress;
            mNotificationBuilder.setContentText(String.format("%.2f",truncateProgress*100)+"%");
            mNotificationManager.notify(UPLOAD_NOTIFICATION_ID,mNotificationBuilder.build());
        }
    }

    /**
     * Leaves foreground first, clears all of the app's notifications, then posts a dismissible
     * success notice under the message id.
     */
    private void showNotificationDone(){
        stopForeground(true);
        Intent recordIntent = new Intent(this, RecordActivity.class);
        recordIntent.putExtra("record", mRecord);
        PendingIntent recordPendIntent =PendingIntent.getActivity(this,0,
                recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder=new NotificationCompat.Builder(this)
                .setTicker(getString(R.string.upload)+getString(R.string.success))
                .setContentTitle(getString(R.string.upload) + mRecord.getName())
                .setContentText(getString(R.string.upload)+ getString(R.string.success))
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(recordPendIntent)
                .setAutoCancel(true);
        Notification notification=mNotificationBuilder.build();
        mNotificationManager.cancelAll();
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID,notification);

    }

    /**
     * Same order as the success notice, with the given error text as the content.
     */
    private void showNotificationError(String error){
        stopForeground(true);
        Intent recordIntent = new Intent(this, RecordActivity.class);
        recordIntent.putExtra("record",mRecord);
        PendingIntent recordPendIntent =PendingIntent.getActivity(this,0,recordIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder=new NotificationCompat.Builder(this)
                .setTicker(getString(R.string.upload)+getString(R.string.failed))
                .setContentTitle(getString(R.string.upload) + mRecord.getName())
                .setContentText(error)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(recordPendIntent)
                .setAutoCancel(true);
        Notification notification=mNotificationBuilder.build();
        mNotificationManager.cancelAll();
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID,notification);

    }

    /**
     * Posts the cancelled notice before leaving foreground; cancelAll first removes the ongoing
     * upload notification.
     */
    private void showNotificationCanceled(){
        Intent recordIntent = new Intent(this, RecordActivity.class);
        recordIntent.putExtra("record", mRecord);
        PendingIntent recordPendIntent =PendingIntent.getActivity(this,0,
                recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder=new NotificationCompat.Builder(this)
                .setTicker(getString(R.string.upload_canceled))
                .setContentTitle(getString(R.string.upload)+mRecord.getName())
                .setContentText(getString(R.string.upload_canceled))
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(recordPendIntent)
                .setAutoCancel(true);
        Notification notification=mNotificationBuilder.build();
        mNotificationManager.cancelAll();
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID,notification);
        stopForeground(true);
    }

    /**
     * Flags the cancel first so callbacks still in flight return early, then stops the current
     * phase, reports the cancel and cleans up.
     */
    private void cancel(){
        mCanceled = true;
        // Only the phase stored in mCurrentAction is stopped; from task creation onward the server
        // task is cancelled as well, except during ACTION_CREATE itself, where the request is only
        // aborted.
        switch (mCurrentAction){
            case ACTION_SPLIT:
                if (mSplitAsyncTask!=null)mSplitAsyncTask.cancel(true);
                break;
            case ACTION_CREATE:
                if (mFutureCreate!=null)mFutureCreate.cancel(true);
                break;
            case ACTION_UPLOAD_SLICE:
                if(mFutureUploadSlice!=null)mFutureUploadSlice.cancel(true);
                // Removes any queued slice message, so a success already posted cannot start the
                // next slice.
                mUploadSliceHandler.removeCallbacksAndMessages(null);
                cancelUpload(mUserId, mTaskId);
                break;
            case ACTION_COMMIT:
                if (mFutureCommit!=null)mFutureCommit.cancel(true);
                cancelUpload(mUserId, mTaskId);
                break;
            case ACTION_UPLOAD_THUMB:
                if (mFutureUploadThumb!=null)mFutureUploadThumb.cancel(true);
                cancelUpload(mUserId,mTaskId);
                break;
        }
        showNotificationCanceled();
        Intent intent=new Intent(BROADCAST_ACTION_CANCELED);
        sendBroadcast(intent);
        Toast.makeText(UploadToOolaService.this,
                getString(R.string.upload_canceled)+mRecord.getName(),Toast.LENGTH_SHORT).show();
        // Clears the current-upload mark here as well as in onDestroy.
        Preference.clearCurrentUploadingVideo(this);
        new ClearVideoSliceFilesTask().execute();
    }

    /**
     * Final step of a successful upload: requests conversion, saves the server id on the record
     * through the DAO, reports success, then cleans up and stops.
     */
    private void done(int vid){
        reportConvert(vid);
        mRecord.setOolaId(vid);
        DaoFactory.getRecordDao(UploadToOolaService.this).updateRecord(mRecord);
        showNotificationDone();
        Intent intent=new Intent(BROADCAST_ACTION_DONE);
        intent.putExtra("oola_video_id",vid);
        sendBroadcast(intent);
        Toast.makeText(UploadToOolaService.this,
                getString(R.string.upload)+mRecord.getName()+getString(R.string.success)+"，等待审核中",Toast.LENGTH_SHORT).show();
        new ClearVideoSliceFilesTask().execute();
    }

    /**
     * Shared failure path for split, create, slice and commit errors: builds "upload + name +
     * failed + comma + detail", shows it in a notification and a toast, broadcasts the error, then
     * cleans up and stops.
     */
    private void alertErrorAndClean(String error){
        String errorString=getString(R.string.upload)
                +mRecord.getName()+getString(R.string.failed)+getString(R.string.comma)
                +error;
        showNotificationError(errorString);
        Intent intent=new Intent(BROADCAST_ACTION_ERROR);
        sendBroadcast(intent);
        Toast.makeText(UploadToOolaService.this,errorString,Toast.LENGTH_SHORT).show();
        new ClearVideoSliceFilesTask().execute();
    }


}
