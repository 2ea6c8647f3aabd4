package com.ixsaza.app.view.activity;

import static com.ixsaza.app.view.activity.SignFlowTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.fragment.MainMeFragment;
import com.ixsaza.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Profile, account and settings screens of a signed-up user, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void editProfileNickname() throws InterruptedException {
        signUp(newPhone(), "secret4");
        // the Me tab opens it with the user the server just answered (photos included)
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().getUserInfo("uid", String.valueOf(Preference.getUserId(RuntimeEnvironment.getApplication())),
                new IxsazaResultListner() {
                    public void callBack(IxsazaResult<?> result) {
                        box[0] = result;
                    }

                    public void exception(Exception e) {
                    }
                });
        waitFor(new Cond() {
            public boolean ok() {
                return box[0] != null;
            }
        });
        Intent open = new Intent().putExtra("user", (User) box[0].getBody());
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, open).setup().get();
        profile.findViewById(R.id.edit_profile_nickname_ll).performClick();
        Intent itemIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals("nickname", itemIntent.getStringExtra("key"));
        EditProfileItemActivity item = Robolectric.buildActivity(EditProfileItemActivity.class, itemIntent).setup().get();
        type(item, R.id.edit_profile_item_et, "改过的昵称");
        item.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFinished(item);
        shadowOf(profile).receiveResult(itemIntent, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        assertEquals("改过的昵称", ((TextView) profile.findViewById(R.id.edit_profile_nickname_tv)).getText().toString());
        profile.onBackPressed();
        assertEquals("改过的昵称", Preference.getUser(profile).getNickname());
    }

    @Test
    public void editProfileBirthdayIsKept() throws Exception {
        signUp(newPhone(), "secret7");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_tab_me_rb).performClick();
        final EditProfileActivity profile = profileFromMe(main.get());
        profile.findViewById(R.id.edit_profile_age_ll).performClick();
        DatePickerDialog pick = (DatePickerDialog) ShadowDialog.getLatestDialog();
        pick.updateDate(1990, 2, 7);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the server's answer reaches the screen before the user goes back
        final Field user = EditProfileActivity.class.getDeclaredField("mUser");
        user.setAccessible(true);
        VideosJobsTest.waitUntil(() -> "1990-3-7".equals(((User) user.get(profile)).getBirthday()));
        profile.onBackPressed();
        assertEquals("1990-3-7", Preference.getUser(profile).getBirthday());
    }

    @Test
    public void accountSecurityEditsPassword() throws InterruptedException {
        String phone = signUp(newPhone(), "secret5");
        AccountSecurityActivity account = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        account.findViewById(R.id.account_security_edit_password_tv).performClick();
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        type(edit, R.id.edit_password_old_et, "secret5");
        type(edit, R.id.edit_password_new_et, "changed5");
        type(edit, R.id.edit_password_confirm_et, "changed5");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFinished(edit);

        Preference.signOut(edit);
        SignInActivity signIn = signIn(phone, "changed5");
        waitFinished(signIn);
        assertTrue(Preference.isSignedIn(signIn));
    }

    @Test
    public void settingsPushSettingsAndAbout() throws InterruptedException {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_push_settings_tv).performClick();
        Intent pushIntent = shadowOf(settings).getNextStartedActivity();
        PushSettingsActivity push = Robolectric.buildActivity(PushSettingsActivity.class, pushIntent).setup().get();
        boolean chat = ((CheckBox) push.findViewById(R.id.push_settings_chat_cb)).isChecked();
        push.findViewById(R.id.push_settings_chat_ll).performClick();
        PushSettingsActivity again = Robolectric.buildActivity(PushSettingsActivity.class, pushIntent).setup().get();
        assertEquals(!chat, ((CheckBox) again.findViewById(R.id.push_settings_chat_cb)).isChecked());

        settings.findViewById(R.id.settings_about_us_tv).performClick();
        AboutOolaActivity about = Robolectric.buildActivity(AboutOolaActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_version_tv)).getText().toString().endsWith("1.1.3"));
        about.findViewById(R.id.about_welcome_page_tv).performClick();
        Intent welcome = shadowOf(about).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(1, welcome.getIntExtra("from", 0));
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
    }

    @Test
    public void bindPlatformsFromEditProfile() throws InterruptedException {
        signUp(newPhone(), "secret6");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_tab_me_rb).performClick();
        for (int i = 0; i < 2; i++) { // Sina Weibo, then Tencent Weibo
            for (boolean bound : new boolean[]{true, false}) {
                EditProfileActivity profile = profileFromMe(main.get());
                GridView platforms = (GridView) profile.findViewById(R.id.edit_profile_platforms_whgv);
                platforms.performItemClick(platforms.getChildAt(i), i, 0);
                Intent bindIntent = shadowOf(profile).getNextStartedActivity();
                final BindActivity bind = Robolectric.buildActivity(BindActivity.class, bindIntent).setup().get();
                bind.findViewById(R.id.bind_unbind_fl).performClick();
                if (bound) {
                    Intent oauthIntent = shadowOf(bind).getNextStartedActivity();
                    OauthActivity oauth = Robolectric.buildActivity(OauthActivity.class, oauthIntent).setup().get();
                    oauth.findViewById(R.id.oauth_authorize_tv).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    shadowOf(bind).receiveResult(oauthIntent, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
                }
                final String state = bind.getString(bound ? R.string.have_bind : R.string.not_bind);
                waitFor(new Cond() {
                    public boolean ok() {
                        return ((TextView) bind.findViewById(R.id.bind_tv)).getText().toString().startsWith(state);
                    }
                });
                bind.onBackPressed();
                shadowOf(profile).receiveResult(bindIntent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
                profile.onBackPressed();

                // back on the Me tab, the profile opens with the binding the server kept
                main.pause().resume();
                platforms = (GridView) profileFromMe(main.get()).findViewById(R.id.edit_profile_platforms_whgv);
                assertEquals(bound, ((SocialPlatform) platforms.getAdapter().getItem(i)).getUid() != null);
            }
        }
    }

    /** Taps the photo grid's cell at pos and picks the item with itemId from the menu it opens. */
    private static void photoMenu(EditProfileActivity profile, int pos, int itemId) {
        GridView photos = (GridView) profile.findViewById(R.id.edit_profile_avatar_photos_whgv);
        photos.performItemClick(photos.getChildAt(pos), pos, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    @Test
    public void aPhotoSetAsAvatarIsTheAvatarSaved() throws Exception {
        signUp(newPhone(), "secret8");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_tab_me_rb).performClick();
        final EditProfileActivity profile = profileFromMe(main.get());
        // a photo from the gallery, cropped, is uploaded as a photo beside the default avatar
        photoMenu(profile, 0, R.id.action_gallery);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(cropped.getPath());
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        final GridView photos = (GridView) profile.findViewById(R.id.edit_profile_avatar_photos_whgv);
        waitFor(new Cond() {
            public boolean ok() {
                return photos.getAdapter().getCount() == 2;
            }
        });
        final Photo photo = (Photo) photos.getAdapter().getItem(0);
        photoMenu(profile, 0, R.id.action_set_as_avatar);
        waitFor(new Cond() {
            public boolean ok() {
                return photo.getAvatar() == 1;
            }
        });
        profile.onBackPressed();
        assertEquals(photo.getUrl(), Preference.getUser(profile).getAvatar());
        assertEquals(photo.getUrl(), ((User) shadowOf(profile).getResultIntent().getParcelableExtra("user")).getAvatar());
    }

    /** Opens the profile from the Me tab once the tab holds the user the server answered (photos included). */
    private static EditProfileActivity profileFromMe(final MainActivity main) throws InterruptedException {
        final View row = main.getSupportFragmentManager().findFragmentByTag("main_tab_" + R.id.main_tab_me_rb)
                .getView().findViewById(R.id.main_me_profile_rl);
        final Intent[] open = new Intent[1];
        waitFor(new Cond() {
            public boolean ok() {
                row.performClick();
                open[0] = shadowOf(main).getNextStartedActivity();
                return ((User) open[0].getParcelableExtra("user")).getPhotos() != null;
            }
        });
        return Robolectric.buildActivity(EditProfileActivity.class, open[0]).setup().get();
    }

    @Test
    public void meTabSummaryAndEntries() throws Exception {
        AppStartTest.saveSignedInUser(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_me_rb).performClick();
        final Fragment me = main.getSupportFragmentManager().findFragmentByTag("main_tab_" + R.id.main_tab_me_rb);
        waitFor(new Cond() {
            public boolean ok() {
                return "游戏达人".equals(((TextView) me.getView().findViewById(R.id.main_me_nickname_tv)).getText().toString());
            }
        });
        Object[][] entries = {{R.id.main_me_records_count_tv, RecordsActivity.class}, {R.id.main_me_uploads_count_tv, VideosActivity.class},
                {R.id.main_me_followers_count_tv, UsersActivity.class}, {R.id.main_me_followings_count_tv, UsersActivity.class},
                {R.id.main_me_games_tv, GamesActivity.class}, {R.id.main_me_collection_tv, VideosActivity.class},
                {R.id.main_me_status_tv, StatusesActivity.class}, {R.id.main_me_watch_history_tv, WatchHistoryActivity.class},
                {R.id.main_me_find_friends_tv, FindFriendsActivity.class}, {R.id.main_me_settings_tv, SettingsActivity.class}};
        for (Object[] e : entries) {
            me.getView().findViewById((Integer) e[0]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
            Robolectric.buildActivity(((Class<?>) e[1]).asSubclass(Activity.class), intent).setup();
        }

        Preference.signOut(main);
        ((MainMeFragment) me).selected();
        assertEquals(View.VISIBLE, me.getView().findViewById(R.id.main_me_click_to_sign_in_tv).getVisibility());
        me.getView().findViewById(R.id.main_me_profile_rl).performClick();
        assertEquals(SignInUpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
