package com.ixsaza.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixsaza.app.R;
import com.ixsaza.app.api.WebInterface;
import com.ixsaza.app.controller.CategoryVideosListAdapter;
import com.ixsaza.app.controller.CategoryVideosListGridAdapter;
import com.ixsaza.app.model.Ad;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.view.fragment.AdFragment;
import com.ixsaza.app.view.fragment.HomeGamesFragment;
import com.ixsaza.app.view.fragment.MainHome1Fragment;
import com.ixsaza.app.view.fragment.VideoCommentFragment;
import com.ixsaza.app.view.fragment.VideoRecommendFragment;
import com.ixsaza.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import uk.co.senab.photoview.PhotoView;

/** The video jobs: watch, comment, collect, flowers, follow, share, search, categories, history, ads, photos. */
@RunWith(RobolectricTestRunner.class)
public class VideosJobsTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        StandInServer.start();
    }

    /** Runs the main looper, clock included (pages load 100 ms after they open), until done holds. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        return build(cls, intent).get();
    }

    private ActivityController<Video1Activity> watch(int vid, final String title) throws Exception {
        Video video = new Video();
        video.setId(vid);
        final ActivityController<Video1Activity> controller = build(Video1Activity.class,
                new Intent(c, Video1Activity.class).putExtra("video", video));
        waitUntil(() -> title.equals(String.valueOf(controller.get().getSupportActionBar().getTitle())));
        return controller;
    }

    private static <F extends Fragment> F fragment(android.support.v4.app.FragmentManager fm, Class<F> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    private static ListAdapter adapter(Activity a, int id) {
        return ((ListView) a.findViewById(id)).getAdapter();
    }

    @Test
    public void watchCommentAndDeleteOwnComment() throws Exception {
        AppStartTest.saveSignedInUser(c);
        final Video1Activity a = watch(3, "十万米挑战").get();
        VideoView player = (VideoView) a.findViewById(R.id.video_vv);
        assertEquals("http://www.videosite.example/Uploads/video/3.mp4", shadowOf(player).getVideoURIString());

        ((ViewPager) a.findViewById(R.id.video_info_vp)).setCurrentItem(2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_comment_ll).getVisibility());
        final ListView lv = (ListView) fragment(a.getSupportFragmentManager(), VideoCommentFragment.class).getView().findViewById(R.id.video_comments_lv);
        // the tab's first load (100 ms after it opens) answers before the comment goes out: a later answer replaces the list
        waitUntil(() -> "还没有人评论，赶快抢沙发吧...".equals(((TextView) lv.getEmptyView()).getText().toString()));
        a.findViewById(R.id.video_comment_tv).performClick();
        ((EditText) a.findViewById(R.id.video_comment_et)).setText("跑得真远");
        a.findViewById(R.id.video_comment_send_tv).performClick();
        waitUntil(() -> lv.getAdapter().getCount() > 0 && "跑得真远".equals(((com.ixsaza.app.model.VideoComment) lv.getAdapter().getItem(0)).getText()));

        // a long press on one's own comment offers copy and delete; delete removes it on the server too
        ListAdapter rows = lv.getAdapter();
        rows.getView(0, null, lv).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> lv.getAdapter().getCount() == 0);
        final Video1Activity again = watch(3, "十万米挑战").get();
        ((ViewPager) again.findViewById(R.id.video_info_vp)).setCurrentItem(2);
        final ListView lv2 = (ListView) fragment(again.getSupportFragmentManager(), VideoCommentFragment.class).getView().findViewById(R.id.video_comments_lv);
        waitUntil(() -> "还没有人评论，赶快抢沙发吧...".equals(((TextView) lv2.getEmptyView()).getText().toString()));
    }

    @Test
    public void collectFlowerAndFollowUploader() throws Exception {
        AppStartTest.saveSignedInUser(c);
        final Video1Activity a = watch(4, "三星通关第88关").get();
        shadowOf(a).clickMenuItem(R.id.action_collect);
        waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // each flower moves the label on by one
        for (final String label : new String[]{"鲜花:4", "鲜花:5"}) {
            a.findViewById(R.id.video_praise_tv).performClick();
            waitUntil(() -> label.equals(((TextView) a.findViewById(R.id.video_praises_count_tv)).getText().toString()));
        }

        // following the uploader flips the button and moves the follower count by one
        final View header = ((ListView) fragment(a.getSupportFragmentManager(), VideoRecommendFragment.class).getView()
                .findViewById(R.id.video_recommend_videos_lv)).getAdapter().getView(0, null, null);
        final TextView follow = (TextView) header.findViewById(R.id.list_item_video_header_user_follow_unfollow_tv);
        waitUntil(() -> "酷跑少女".equals(((TextView) header.findViewById(R.id.list_item_video_header_user_nickname_tv)).getText().toString()));
        final String before = follow.getText().toString();
        final TextView followers = (TextView) a.findViewById(R.id.video_user_followers_count_tv);
        int count = Integer.parseInt(followers.getText().toString().replace("粉丝:", ""));
        follow.performClick();
        waitUntil(() -> !before.equals(follow.getText().toString()));
        assertEquals("粉丝:" + (before.equals("关注") ? count + 1 : count - 1), followers.getText().toString());

        // my collections list the video, its fields mapped from the collection's own names
        Intent mine = new Intent(c, VideosActivity.class).putExtra("type", 1).putExtra("user", Preference.getUser(c));
        final VideosActivity list = open(VideosActivity.class, mine);
        assertEquals("我的收藏", list.getSupportActionBar().getTitle());
        shadowOf(list).clickMenuItem(R.id.action_search);
        assertEquals(SearchVideoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        waitUntil(() -> adapter(list, R.id.videos_lv) != null && adapter(list, R.id.videos_lv).getCount() == 1);
        assertEquals("/Uploads/thumb/4.png", ((Video) adapter(list, R.id.videos_lv).getItem(0)).getThumbUrl());

        shadowOf(a).clickMenuItem(R.id.action_collect);
        waitUntil(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareToPlatformsAndOpenAllComments() throws Exception {
        final Video1Activity a = watch(1, "五杀集锦").get();
        shadowOf(a).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shareTo = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ShareToDialog");
        AdapterView<?> grid = (AdapterView<?>) shareTo.getDialog().findViewById(R.id.dialog_share_to_whgv);
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 3, 3);
        waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

        // Sina Weibo asks for a comment first, then signs in to Weibo, then posts
        shadowOf(a).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
        shareTo = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ShareToDialog");
        ((AdapterView<?>) shareTo.getDialog().findViewById(R.id.dialog_share_to_whgv)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment shareVideo = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ShareVideoDialog");
        assertEquals("分享游戏达人的星河视频：五杀集锦", ((EditText) shareVideo.getDialog().findViewById(R.id.dialog_share_video_comment_et)).getText().toString());
        shareVideo.getDialog().findViewById(R.id.dialog_share_video_ok_btn).performClick();
        waitUntil(() -> Preference.isSinaWeiboValid(c));
        shareVideo.getDialog().findViewById(R.id.dialog_share_video_ok_btn).performClick();
        waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() > 2);

        shadowOf(a).clickMenuItem(R.id.action_comments);
        Intent all = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoCommentsActivity.class.getName(), all.getComponent().getClassName());
        final VideoCommentsActivity comments = open(VideoCommentsActivity.class, all);
        assertEquals("五杀集锦", comments.getSupportActionBar().getTitle());
    }

    @Test
    public void searchRecordsHistoryAndListsResults() throws Exception {
        SearchVideoActivity s = open(SearchVideoActivity.class, new Intent(c, SearchVideoActivity.class));
        final ListView lv = (ListView) s.findViewById(R.id.search_video_hot_history_lv);
        EditText et = (EditText) s.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_search_et);
        int before = lv.getAdapter().getCount();
        et.setText("打野");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = shadowOf(s).getNextStartedActivity();
        assertEquals(2, results.getIntExtra("type", -1));
        final VideosActivity list = open(VideosActivity.class, results);
        assertEquals("打野", list.getSupportActionBar().getTitle());
        waitUntil(() -> adapter(list, R.id.videos_lv) != null && adapter(list, R.id.videos_lv).getCount() == 1);
        assertEquals("打野思路", ((Video) adapter(list, R.id.videos_lv).getItem(0)).getTitle());

        // back on the search page the keyword is in the history (hot row, history rows, clear row)
        et.setText("");
        assertEquals(before == 2 ? 3 : before + 1, lv.getAdapter().getCount());
        lv.performItemClick(null, 1, 1);
        assertEquals("打野", shadowOf(s).getNextStartedActivity().getStringExtra("keyword"));
        // a hot search is a game name from the server
        final AdapterView<?> hot = (AdapterView<?>) lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_item_search_hot_whgv);
        waitUntil(() -> hot.getAdapter().getCount() > 0);
        hot.performItemClick(null, 0, 0);
        Intent game = shadowOf(s).getNextStartedActivity();
        assertEquals(2, game.getIntExtra("type", -1));
        final VideosActivity ofGame = open(VideosActivity.class, game);
        waitUntil(() -> adapter(ofGame, R.id.videos_lv) != null && adapter(ofGame, R.id.videos_lv).getCount() > 0);
        assertEquals(game.getStringExtra("keyword"), ((Video) adapter(ofGame, R.id.videos_lv).getItem(0)).getGameName());
        lv.performItemClick(null, lv.getAdapter().getCount() - 1, 0);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(0, DaoFactory.getSearchVideoHistoryDao(c).getCursor().getCount());
    }

    @Test
    public void categoryPagesByTen() throws Exception {
        for (int i = 0; i < 9; i++) upload("攻略" + i, 6); // game 6 is in category 1, which holds 2 videos
        final CategoryVideosActivity a = open(CategoryVideosActivity.class, new Intent(c, CategoryVideosActivity.class)
                .putExtra("category_id", 1).putExtra("category_name", "精彩对战"));
        final ListView lv = (ListView) a.findViewById(R.id.category_videos_lv);
        final CategoryVideosListGridAdapter grid = (CategoryVideosListGridAdapter) lv.getAdapter();
        waitUntil(() -> grid.getVideosCount() >= 10);
        if (grid.getVideosCount() == 10) {
            assertEquals(1, lv.getFooterViewsCount());
            AbsListView.OnScrollListener more = shadowOf(lv).getOnScrollListener();
            more.onScroll(lv, 0, 6, 6);
        }
        waitUntil(() -> grid.getVideosCount() == 11 && lv.getFooterViewsCount() == 0);
        assertEquals(6, grid.getCount());
        assertEquals(c.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotGameListsEachOfItsVideosOncePagedByTen() throws Exception {
        for (int i = 0; i < 10; i++) upload("酷跑" + i, 2); // 天天酷跑 then holds 11 videos
        MainActivity main = open(MainActivity.class, new Intent(c, MainActivity.class));
        final MainHome1Fragment home = fragment(main.getSupportFragmentManager(), MainHome1Fragment.class);
        final StickyListHeadersListView lv = (StickyListHeadersListView) home.getView().findViewById(R.id.main_home_videos_slhlv);
        final CategoryVideosListAdapter list = (CategoryVideosListAdapter) lv.getAdapter();
        final AdapterView<?>[] hot = new AdapterView<?>[1];
        waitUntil(() -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f instanceof HomeGamesFragment && f.getArguments().getInt(HomeGamesFragment.ARG_POSITION) == 0) {
                    hot[0] = (AdapterView<?>) f.getView().findViewById(R.id.home_games_twv);
                }
            }
            return list.getVideosCount() > 0 && hot[0] != null && hot[0].getAdapter() != null && hot[0].getAdapter().getCount() == 6;
        });
        assertEquals("天天酷跑", ((Game) hot[0].getAdapter().getItem(1)).getName());
        hot[0].performItemClick(null, 1, 1);
        waitUntil(() -> list.getVideosCount() > 0 && "十万米挑战".equals(list.getItem(0).get(0).getTitle()));
        lv.setSelection(list.getCount() - 1);
        waitUntil(() -> list.getVideosCount() >= 11 && lv.getFooterViewsCount() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HashSet<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            for (Video v : list.getItem(i)) ids.add(v.getId());
        }
        assertEquals(11, list.getVideosCount());
        assertEquals(11, ids.size());
    }

    @Test
    public void videoCellOpensItsUploadersPage() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(c, MainActivity.class));
        StickyListHeadersListView lv = (StickyListHeadersListView) fragment(main.getSupportFragmentManager(), MainHome1Fragment.class)
                .getView().findViewById(R.id.main_home_videos_slhlv);
        final CategoryVideosListAdapter list = (CategoryVideosListAdapter) lv.getAdapter();
        waitUntil(() -> list.getVideosCount() > 0);
        list.getView(0, null, lv.getWrappedList()).findViewById(R.id.list_grid_item_video_user_name_tv1).performClick();
        Intent uploader = shadowOf(main).getNextStartedActivity();
        Video video = list.getItem(0).get(0);
        assertEquals(video.getUserId(), ((User) uploader.getParcelableExtra("user")).getId());
        UserActivity page = open(UserActivity.class, uploader);
        assertEquals(video.getUserNickname(), ((TextView) page.findViewById(R.id.user_nickname_tv)).getText().toString());
    }

    @Test
    public void commentsScreenPagesByTen() throws Exception {
        for (int i = 0; i < 11; i++) post("commentAPI", ("uid=1&vid=2&from=1&type=1&content=c" + i).getBytes(StandardCharsets.UTF_8), null);
        Video video = new Video();
        video.setId(2);
        video.setTitle("打野思路");
        VideoCommentsActivity a = open(VideoCommentsActivity.class, new Intent(c, VideoCommentsActivity.class).putExtra("video", video));
        final ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.video_comments_ptrlv)).getRefreshableView();
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10 + 2); // the library's footer and the loading one
        shadowOf(lv).getOnScrollListener().onScroll(lv, 0, 12, 12);
        waitUntil(() -> lv.getFooterViewsCount() == 1 && lv.getAdapter().getCount() == 11 + 1);
        assertEquals(c.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoLinkWithoutANumberClosesTheScreen() {
        ActivityController<Video1Activity> link = Robolectric.buildActivity(Video1Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.ixsaza://video?vid=abc")));
        assertTrue(link.create().get().isFinishing());
        link.destroy();
    }

    @Test
    public void backFromTheEmojiPanelClosesTheComposer() throws Exception {
        Video video = new Video();
        video.setId(2);
        VideoCommentsActivity a = open(VideoCommentsActivity.class, new Intent(c, VideoCommentsActivity.class).putExtra("video", video));
        a.findViewById(R.id.video_comments_comment_emotion_iv).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_comments_comment_emoji_ev).getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_comments_comment_tv).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.video_comments_comment_et).getVisibility());
    }

    @Test
    public void watchedVideosAreListedInHistory() throws Exception {
        DaoFactory.getWatchHistoryVideoDao(c).clearVideos();
        watch(5, "九本防守阵型").pause().stop().destroy();
        watch(6, "红石自动门").pause().stop().destroy();
        WatchHistoryActivity h = open(WatchHistoryActivity.class, new Intent(c, WatchHistoryActivity.class));
        ListView lv = (ListView) h.findViewById(R.id.watch_history_lv);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("红石自动门", ((Video) lv.getAdapter().getItem(0)).getTitle());
        lv.performItemClick(null, 1, 1);
        Intent again = shadowOf(h).getNextStartedActivity();
        assertEquals(5, ((Video) again.getParcelableExtra("video")).getId());
        shadowOf(h).clickMenuItem(R.id.action_clear);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, h.findViewById(R.id.watch_history_empty_tv).getVisibility());
    }

    @Test
    public void adLinksOpenWebPageVideoOrSearch() throws Exception {
        final MainActivity main = open(MainActivity.class, new Intent(c, MainActivity.class));
        final MainHome1Fragment home = fragment(main.getSupportFragmentManager(), MainHome1Fragment.class);
        final HashMap<String, View> ads = new HashMap<>();
        waitUntil(() -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f instanceof AdFragment && f.getView() != null) {
                    ads.put(((Ad) f.getArguments().getParcelable("ad")).getName(), f.getView().findViewById(R.id.ad_iv));
                }
            }
            return ads.containsKey("新版本上线") && ads.containsKey("录制大赛");
        });
        ads.get("新版本上线").performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        WebActivity page = open(WebActivity.class, web);
        assertEquals("新版本上线", page.getSupportActionBar().getTitle());
        assertEquals("http://www.game-portal.example/index.php?s=/Home/Ad/1",
                shadowOf((WebView) page.findViewById(R.id.web_wv)).getLastLoadedUrl());
        // an ad that needs a sign-in sends a signed-out user to sign in first; it opens its sign-in link with the user's id
        ads.get("录制大赛").performClick();
        Intent gated = shadowOf(main).getNextStartedActivity();
        WebActivity signedOut = open(WebActivity.class, gated);
        assertTrue(signedOut.isFinishing());
        assertEquals(c.getString(R.string.no_sign_in_no_operate), ShadowToast.getTextOfLatestToast());
        assertEquals(SignInUpActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        AppStartTest.saveSignedInUser(c);
        assertEquals("http://www.game-portal.example/index.php?s=/Home/Ad/2/uid/1",
                shadowOf((WebView) open(WebActivity.class, gated).findViewById(R.id.web_wv)).getLastLoadedUrl());

        // links naming a keyword open the search results; links naming a video open the video
        Intent search = clickAd(page, "http://www.game-portal.example/index.php?s=/Home/Search/keyword=%E4%BA%94%E6%9D%80");
        assertEquals(VideosActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("五杀", search.getStringExtra("keyword"));
        Intent video = clickAd(page, "http://www.game-portal.example/index.php?s=/Home/Video/vid=5");
        assertEquals(5, ((Video) video.getParcelableExtra("video")).getId());
    }

    private static Intent clickAd(WebActivity host, String link) {
        Ad ad = new com.google.gson.Gson().fromJson("{\"link\":\"" + link + "\"}", Ad.class);
        AdFragment f = AdFragment.newInstance(ad);
        host.getSupportFragmentManager().beginTransaction().add(f, link).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        f.getView().findViewById(R.id.ad_iv).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void webPageAlertClosesOnOk() throws Exception {
        WebActivity page = open(WebActivity.class, new Intent(c, WebActivity.class)
                .putExtra("title", "新版本上线").putExtra("url", "http://www.game-portal.example/index.php?s=/Home/Ad/1"));
        new WebInterface(page).showAlertDialog("活动已结束");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void photosPageFromTheChosenOneAndCloseOnTap() throws Exception {
        ArrayList<Photo> photos = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            Photo p = new Photo();
            p.setUrl("/Uploads/face/" + i + ".png");
            photos.add(p);
        }
        final PhotoViewActivity a = open(PhotoViewActivity.class, new Intent(c, PhotoViewActivity.class)
                .putParcelableArrayListExtra("photos", photos).putExtra("type", 0).putExtra("pos", 1));
        final ViewPager pager = (ViewPager) a.findViewById(R.id.photo_view_vp);
        assertEquals(1, pager.getCurrentItem());
        final View page = pager.getChildAt(pager.getChildCount() - 1);
        waitUntil(() -> page.findViewById(R.id.photo_view_pb).getVisibility() == View.GONE);
        PhotoView photo = (PhotoView) page.findViewById(R.id.photo_view_pv);
        assertTrue(photo.getDrawable() != null);
        photo.getOnViewTapListener().onViewTap(photo, 1, 1);
        assertTrue(a.isFinishing());
    }

    /** Uploads a one-slice video as the signed-in seed user 1 would, straight through the server's upload calls. */
    private static void upload(String title, int gameId) throws Exception {
        String task = post("uploadVideoTaskAPI", ("uid=1&ccid=" + gameId + "&count=1&length=30&width=1280&height=720&title="
                + java.net.URLEncoder.encode(title, "UTF-8")).getBytes(StandardCharsets.UTF_8), null);
        String taskId = task.replaceAll(".*\"body\":(\\d+).*", "$1");
        String b = "----videos";
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        for (String[] f : new String[][]{{"uid", "1"}, {"taskid", taskId}}) {
            form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.mp4\"\r\nContent-Type: video/mp4\r\n\r\nmp4\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        post("uploadVideoAPI", form.toByteArray(), "multipart/form-data; boundary=" + b);
        post("isUploadOverAPI", ("uid=1&taskid=" + taskId).getBytes(StandardCharsets.UTF_8), null);
    }

    private static String post(String api, byte[] body, String type) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://www.game-portal.example/index.php?s=API/Video/" + api).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", type != null ? type : "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
        String answer = new java.util.Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(answer, answer.contains("\"code\":1"));
        return answer;
    }
}
