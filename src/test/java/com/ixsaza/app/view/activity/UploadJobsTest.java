package com.ixsaza.app.view.activity;

import static com.ixsaza.app.view.activity.RecordsJobsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.service.UploadToOolaService;
import com.ixsaza.app.view.fragment.SimpleDialogFragment;
import com.ixsaza.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** A record goes up to the stand-in server with its info, or its upload is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String title = "rec" + System.nanoTime() % 100000;
    private RecordActivity recordScreen;
    private ServiceController<UploadToOolaService> service;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        for (Record r : DaoFactory.getRecordDao(app).getRecords()) {
            DaoFactory.getRecordDao(app).deleteRecord(r);
        }
        Preference.clearCurrentUploadingVideo(app);
        User user = new User();
        user.setId(1);
        Preference.saveUser(app, Preference.USER_TYPE_OOLA, user);

        File clip = RecordsJobsTest.video("Movies/" + title + ".mp4");
        ShadowStatFs.registerStats(clip.getParentFile(), 100000, 100000, 100000);
        Record record = new Record();
        record.setPath(clip.getPath());
        record.setName(title);
        record.setMd5(title);
        record.setWidth(1280);
        record.setHeight(720);
        record.setDuration(45000);
        record.setOolaId(-1);
        record.setId(DaoFactory.getRecordDao(app).insertRecord(record));

        // the record screen, its upload button, the info screen with a game chosen, then the service
        recordScreen = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("record", record)).setup().get();
        recordScreen.findViewById(R.id.record_upload_cancel_tv).performClick();
        Intent toInfo = shadowOf(recordScreen).getNextStartedActivity();
        UploadVideoInfoActivity info = Robolectric.buildActivity(UploadVideoInfoActivity.class, toInfo).setup().get();
        ((EditText) info.findViewById(R.id.upload_info_tags_et)).setText("集锦");
        ((EditText) info.findViewById(R.id.upload_info_description_et)).setText("一局好棋");
        info.findViewById(R.id.upload_info_game_tv).performClick();
        Game game = new Game();
        game.setId(1);
        game.setName("王者荣耀");
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("game", game));
        info.findViewById(R.id.upload_info_done_tv).performClick();
        assertTrue(info.isFinishing());
        shadowOf(recordScreen).receiveResult(toInfo, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        service = Robolectric.buildService(UploadToOolaService.class, shadowOf(app).getNextStartedService());
        // the system lists it among the running services before it starts (Ion drops the answers of a service that isn't)
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, UploadToOolaService.class);
        for (Context c : new Context[]{app, recordScreen, service.get()}) {
            shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(running));
        }
        service.create().startCommand(0, 1);
    }

    @Test
    public void anUploadedRecordIsAmongTheUsersVideos() throws Exception {
        idleUntil(() -> DaoFactory.getRecordDao(app).getRecords().get(0).getOolaId() > 0);
        assertEquals(View.VISIBLE, recordScreen.findViewById(R.id.record_uploaded_to_oola_iv).getVisibility());

        final List<?>[] videos = {null};
        IxsazaAPIHttpImpl.getInstance().getMyVideo(1, 1, 100, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                videos[0] = (List<?>) result.getBody();
            }

            @Override
            public void exception(Exception e) {
            }
        });
        idleUntil(() -> videos[0] != null);
        boolean found = false;
        for (Object v : videos[0]) {
            found |= title.equals(((Video) v).getTitle());
        }
        assertTrue(found);
    }

    @Test
    public void aCancelledUploadLeavesTheRecordNotUploaded() throws Exception {
        // asked at once, before the main looper has run any step of the upload
        recordScreen.findViewById(R.id.record_upload_cancel_tv).performClick();
        recordScreen.getSupportFragmentManager().executePendingTransactions();
        SimpleDialogFragment ask = (SimpleDialogFragment) recordScreen.getSupportFragmentManager()
                .findFragmentByTag("CancelUploadDialog");
        recordScreen.onClicked(ask, ask.getDialog(), DialogInterface.BUTTON_POSITIVE, 0);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idleUntil(() -> recordScreen.findViewById(R.id.record_upload_progress_rl).getVisibility() == View.GONE);

        assertNull(Preference.getCurrentUploadingVideoMd5(app));
        assertEquals(-1, DaoFactory.getRecordDao(app).getRecords().get(0).getOolaId());
    }
}
