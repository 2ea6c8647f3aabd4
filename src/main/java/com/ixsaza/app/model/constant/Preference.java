/*
 * Keeps the app's local state in Android SharedPreferences through static helpers, with each group
 * of keys in its own preference file named by a constant such as SP_USER, SP_SINA_WEIBO, SP_RECORD
 * or SP_RUN. Each setter opens its file in MODE_PRIVATE, writes through an Editor and calls
 * commit(), which writes synchronously before it returns. Each getter reads with a fixed default
 * that stands for "never saved". Sign-in state rests only on SP_USER_ID: saveUser writes it,
 * isSignedIn tests it against -1, and signOut clears the user file and the token files.
 */
package com.ixsaza.app.model.constant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixsaza.app.model.BindInfo;
import com.ixsaza.app.model.User;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.Tencent;

/**
 * 配置信息 数据结构 类 Preference.
 * 
 */

public class Preference {

    /** 用户信息 */
    public static final String SP_USER = "com.oola.app.sp_user";
    /**
     * Every key from SP_USER_ID to SP_USER_XG_TOKEN lives in the SP_USER file. saveUser writes all
     * of them except SP_USER_PASSWORD and the new-count, status and verify keys, and getUser reads
     * them back except SP_USER_TYPE. A key must be read with the same type it was written with,
     * since SharedPreferences throws ClassCastException on a mismatch.
     */
    public static final String SP_USER_ID = "com.oola.app.sp_user_id";
    public static final String SP_USER_TYPE = "com.oola.app.sp_user_type";
    public static final String SP_USER_PHONE_NUMBER = "com.oola.app.sp_user_phone_number";
    public static final String SP_USER_EMAIL_ADDRESS = "com.oola.app.sp_user_email_address";
    public static final String SP_USER_QQ = "com.oola.app.sp_user_qq";
    public static final String SP_USER_OL_ID = "com.oola.app.sp_user_ol_id";
    public static final String SP_USER_NAME = "com.oola.app.sp_user_name";
    /**
     * Only savePassword writes this key and only getPassword reads it; saveUser and getUser never
     * touch it, and signOut's clear of SP_USER removes it.
     */
    public static final String SP_USER_PASSWORD = "com.oola.app.sp_user_password";
    public static final String SP_USER_NICKNAME = "com.oola.app.sp_user_nickname";
    public static final String SP_USER_GENDER = "com.oola.app.sp_user_gender";
    public static final String SP_USER_AVATAR_URL = "com.oola.app.sp_user_avatar_url";
    /**
     * Holds the User signature: saveUser stores getSignature() here and getUser passes it to
     * setSignature.
     */
    public static final String SP_USER_DESCRIPTION = "com.oola.app.sp_user_description";
    /**
     * Stored as a long here and in SP_USER_FOLLOWERS; plusOneFollowing and minusOneFollowing
     * change this value in place between full saves.
     */
    public static final String SP_USER_FOLLOWINGS = "com.oola.app.sp_user_followings";
    public static final String SP_USER_FOLLOWERS = "com.oola.app.sp_user_followers";
    public static final String SP_USER_AGE = "com.oola.app.sp_user_age";
    public static final String SP_USER_STAR = "com.oola.app.sp_user_star";
    public static final String SP_USER_BIRTHDAY = "com.oola.app.sp_user_birthday";
    /** 新粉丝数 */
    public static final String SP_USER_NEW_FOLLOWERS_COUNT = "com.oola.app.sp_user_new_followers_count";
    /** 是否有未读的动态更新 */
    public static final String SP_USER_HAS_NEW_STATUS = "com.oola.app.sp_user_has_new_status";
    /** 验证的手机号 */
    public static final String SP_USER_VERIFY_PHONE = "com.oola.app.sp_user_verify_phone";
    /** 验证的邮箱 */
    public static final String SP_USER_VERIFY_EMAIL = "com.oola.app.sp_user_verify_email";
    /** 腾讯信鸽推送专用 token，与用户进行绑定的 */
    public static final String SP_USER_XG_TOKEN = "com.oola.app.sp_user_xg_token";

    /** 用户类型: Oola */
    public static final int USER_TYPE_OOLA = 0;
    /** 用户类型: Sina Weibo*/
    public static final int USER_TYPE_SINA_WEIBO = 1;
    /** 用户类型: QQ */
    public static final int USER_TYPE_QQ = 2;
    /** 用户类型: Wechat */
    public static final int USER_TYPE_WECHAT = 3;

    /** 最后登录ID */
    public static final String SP_LAST_LOGIN = "com.oola.app.sp_last_login";
    /**
     * Lives in its own SP_LAST_LOGIN file rather than SP_USER, so signOut leaves the last login id
     * in place.
     */
    public static final String SP_LAST_LOGIN_ID = "com.oola.app.sp_last_login_id";

    /** Check ID */
    public static final String SP_CHECK_ID = "com.oola.app.sp_checkid";

    /** open id */
    public static final String SP_QQ = "com.oola.app.sp_qq";
    /**
     * The QQ keys live in the SP_QQ file, and the WeChat keys below live in SP_WECHAT; signOut
     * clears both files.
     */
    public static final String SP_QQ_OPENID = "com.oola.app.sp_qq_openid";
    public static final String SP_QQ_ACCESS_TOKEN = "com.oola.app.sp_qq_access_token";
    public static final String SP_QQ_EXPIRES_TIME = "com.oola.app.sp_qq_expires_time";
    public static final String SP_WECHAT = "com.oola.app.sp_wechat";
    public static final String SP_WECHAT_OPENID = "com.oola.app.sp_wechat_openid";
    public static final String SP_WECHAT_ACCESS_TOKEN = "com.oola.app.sp_wechat_access_token";
    public static final String SP_WECHAT_EXPIRES_TIME = "com.oola.app.sp_wechat_expires_time";

    /** 新浪微博开放平台 */
    public static final String SP_SINA_WEIBO = "com.oola.app.sp_sina_weibo";
    /**
     * The expiry stored under SP_SINA_WEIBO_EXPIRES_TIME is absolute epoch milliseconds, because
     * isSinaWeiboValid compares it with System.currentTimeMillis() and getUser divides it by 1000.
     */
    public static final String SP_SINA_WEIBO_UID = "com.oola.app.sp_sina_weibo_uid";
    public static final String SP_SINA_WEIBO_ACCESS_TOKEN = "com.oola.app.sp_sina_weibo_access_token";
    public static final String SP_SINA_WEIBO_EXPIRES_TIME = "com.oola.app.sp_sina_weibo_expires_time";

    /** 优酷开放平台 */
    public static final String SP_YOUKU = "com.oola.app.sp_youku";
    /**
     * This group and the SP_IQIYI group below also keep a refresh token, and their validity checks
     * test the access token for null rather than for empty.
     */
    public static final String SP_YOUKU_ACCESS_TOKEN = "com.oola.app.sp_youku_access_token";
    public static final String SP_YOUKU_REFRESH_TOKEN = "com.oola.app.sp_youku_refresh_token";
    public static final String SP_YOUKU_EXPIRES_TIME = "com.oola.app.sp_youku_expires_time";

    /** 爱奇艺开放平台 */
    public static final String SP_IQIYI = "com.oola.app.sp_iqiyi";
    public static final String SP_IQIYI_ACCESS_TOKEN = "com.oola.app.sp_iqiyi_access_token";
    public static final String SP_IQIYI_REFRESH_TOKEN = "com.oola.app.sp_iqiyi_refresh_token";
    public static final String SP_IQIYI_EXPIRES_TIME = "com.oola.app.sp_iqiyi_expires_time";

    /** 上传 */
    public static final String SP_CURRENT_UPLOADING_VIDEO = "com.oola.app.sp_current_uploading_video";
    /**
     * The type is an int that reads -1 when absent, and the MD5 is a string that reads null when
     * absent.
     */
    public static final String SP_CURRENT_UPLOADING_VIDEO_TYPE = "com.oola.app.sp_current_uploading_video_type";
    public static final String SP_CURRENT_UPLOADING_VIDEO_MD5 = "com.oola.app.sp_current_uploading_video_md5";
    
    /** 录屏 */
    public static final String SP_RECORD = "com.oola.app.sp_record";
    /** 是否正在录屏 */
    public static final String SP_RECORD_IS_RECORDING = "com.oola.app.sp_record_is_recording";
    /** 比特率 */
    public static final String SP_RECORD_BIT_RATE = "com.oola.app.sp_record_bit_rate";
    /**
     * Each level doubles the one before it: HIGH is twice NORMAL and SUPER_HIGH is four times
     * NORMAL. getRecordBitRate falls back to SUPER_HIGH when nothing has been saved.
     */
    public static final int SP_RECORD_BIT_RATE_NORMAL = 1000000;
    public static final int SP_RECORD_BIT_RATE_HIGH = 2000000;
    public static final int SP_RECORD_BIT_RATE_SUPER_HIGH = 4000000;
    /** 是否录制显示点击 */
    public static final String SP_RECORD_SHOW_TOUCHES = "com.oola.app.sp_record_show_touches";
    /** 是否在桌面显示 */
    public static final String SP_RECORD_SHOW_ON_HOME = "com.oola.app.sp_record_show_on_home";

    public static final String RECORD = "screenrecordly";

    /** 录屏视频路径 */
    public static final String VIDEO_PATH = "/Oola/Video/";

    /**
     * Writes one User snapshot and its login type into SP_USER in a single commit. The type is
     * normally one of USER_TYPE_OOLA (0) to USER_TYPE_WECHAT (3). Writing SP_USER_ID is what makes
     * isSignedIn true; if getId() yields -1, the user still reads as signed out. The password,
     * verify keys and counters are not touched, so a re-save keeps them. A null user throws
     * NullPointerException on the first getter call.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveUser(Context context, int type, User user) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(SP_USER_TYPE, type);
        editor.putInt(SP_USER_ID, user.getId());
        // Android treats putString with a null value as remove(key), so a null field from User
        // erases the old entry, and getUser then reads "" for it.
        editor.putString(SP_USER_PHONE_NUMBER, user.getPhoneNumber());
        editor.putString(SP_USER_EMAIL_ADDRESS, user.getEmailAddress());
        editor.putString(SP_USER_QQ, user.getQQ());
        editor.putString(SP_USER_OL_ID, user.getOolaId());
        editor.putString(SP_USER_NAME, user.getUsername());
        editor.putString(SP_USER_NICKNAME, user.getNickname());
        editor.putInt(SP_USER_GENDER, user.getGender());
        editor.putString(SP_USER_AVATAR_URL, user.getAvatar());
        editor.putString(SP_USER_DESCRIPTION, user.getSignature());
        editor.putLong(SP_USER_FOLLOWINGS, user.getFollowingsCount());
        editor.putLong(SP_USER_FOLLOWERS, user.getFollowersCount());
        editor.putInt(SP_USER_AGE, user.getAge());
        editor.putString(SP_USER_STAR, user.getStar());
        editor.putString(SP_USER_BIRTHDAY, user.getBirthday());
        editor.putString(SP_USER_XG_TOKEN, user.getXgToken());
        editor.commit();
    }
    
    /**
     * The password shares the SP_USER file with the profile, so signOut drops it too.
     */
    @SuppressLint("CommitPrefEdits")
    public static void savePassword(Context context, String password) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SP_USER_PASSWORD, password);
        editor.commit();
    }
    
    /**
     * Returns null, not "", when no password has been saved or after signOut.
     */
    public static String getPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getString(SP_USER_PASSWORD, null);
    }

    /**
     * Writes only while signed in, so a call after signOut does not put a count back into the
     * cleared user file. The getter then keeps returning 0.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setUserNewFollowersCount(Context context, int newFollowersCount) {
        if (isSignedIn(context)) {
            SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            editor.putInt(SP_USER_NEW_FOLLOWERS_COUNT, newFollowersCount);
            editor.commit();
        }
    }

    /**
     * 获取新粉丝数
     * @return  新粉丝数
     */
    public static int getUserNewFollowersCount(Context context) {
        // Returns 0 when the count was never set or after signOut cleared SP_USER.
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getInt(SP_USER_NEW_FOLLOWERS_COUNT, 0);
    }

    /**
     * 是否有新的动态
     */
    @SuppressLint("CommitPrefEdits")
    public static void setUserHasNewStatus(Context context, boolean hasNewStatus) {
        // Uses the same sign-in guard as setUserNewFollowersCount; while signed out the flag is
        // not written.
        if (isSignedIn(context)) {
            SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            editor.putBoolean(SP_USER_HAS_NEW_STATUS, hasNewStatus);
            editor.commit();
        }
    }

    /**
     * Returns false when the flag was never set or after signOut.
     */
    public static boolean getUserHasNewStatus(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getBoolean(SP_USER_HAS_NEW_STATUS, false);
    }

    /**
     * -1 is the sentinel getInt returns when SP_USER_ID is absent, meaning before any saveUser or
     * after signOut. A stored id of -1 also reads as signed out.
     */
    public static boolean isSignedIn(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        int id = sp.getInt(SP_USER_ID, -1);
        return (id != -1);
    }
    
    /**
     * Returns -1 when signed out, the same test isSignedIn applies.
     */
    public static int getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        int id = sp.getInt(SP_USER_ID, -1);
        return id;
    }
    
    /**
     * Returns -1 when no user has been saved; otherwise it returns the type passed to saveUser.
     * getUser does not restore the type, so callers need this method for it.
     */
    public static int getUserType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        int result = sp.getInt(SP_USER_TYPE, -1);
        return result;
    }

    /**
     * The read and the write are separate steps with no lock, so calls from different threads can
     * overlap and lose a change. The method does not check isSignedIn: after signOut it stores 1
     * without an id, and isSignedIn stays false.
     */
    @SuppressLint("CommitPrefEdits")
    public static void plusOneFollowing(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        long followingsCount = sp.getLong(SP_USER_FOLLOWINGS, 0);
        Editor editor = sp.edit();
        editor.putLong(SP_USER_FOLLOWINGS, followingsCount + 1);
        editor.commit();
    }

    /**
     * No lower bound is applied, so a stored or absent 0 becomes -1. Like plusOneFollowing, it
     * runs whether or not a user is signed in.
     */
    @SuppressLint("CommitPrefEdits")
    public static void minusOneFollowing(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        long followingsCount = sp.getLong(SP_USER_FOLLOWINGS, 0);
        Editor editor = sp.edit();
        editor.putLong(SP_USER_FOLLOWINGS, followingsCount - 1);
        editor.commit();
    }
    
    /**
     * Builds a new User from SP_USER with defaults of -1 for the id, 0 for numbers and "" for
     * strings. A signed-out call therefore returns a User with id -1, never null. The login type
     * is not copied; use getUserType for it.
     */
    public static User getUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        User user = new User();
        user.setId(sp.getInt(SP_USER_ID, -1));
        user.setPhoneNumber(sp.getString(SP_USER_PHONE_NUMBER, ""));
        user.setEmailAddress(sp.getString(SP_USER_EMAIL_ADDRESS, ""));
        user.setQQ(sp.getString(SP_USER_QQ, ""));
        user.setUsername(sp.getString(SP_USER_NAME, ""));
        user.setOolaId(sp.getString(SP_USER_OL_ID, ""));
        user.setNickname(sp.getString(SP_USER_NICKNAME, ""));
        user.setGender(sp.getInt(SP_USER_GENDER, 0));
        user.setAvatar(sp.getString(SP_USER_AVATAR_URL, ""));
        user.setSignature(sp.getString(SP_USER_DESCRIPTION, ""));
        user.setFollowingsCount(sp.getLong(SP_USER_FOLLOWINGS, 0));
        user.setFollowersCount(sp.getLong(SP_USER_FOLLOWERS, 0));
        user.setAge(sp.getInt(SP_USER_AGE, 0));
        user.setStar(sp.getString(SP_USER_STAR, ""));
        user.setBirthday(sp.getString(SP_USER_BIRTHDAY, ""));
        user.setXgToken(sp.getString(SP_USER_XG_TOKEN, ""));
        // 是否绑定微博
        if (getSinaWeiboAccessToken(context).length() > 0) {
            // The Weibo binding is attached only when the stored access token is non-empty. Its
            // expiry is not checked, so an expired token still appears on the returned User.
            Oauth2AccessToken sinaWeiboOauth2AccessToken = getSinaWeiboOauth2AccessToken(context);
            BindInfo sinaWeibo = new BindInfo();
            sinaWeibo.setUid(sinaWeiboOauth2AccessToken.getUid());
            sinaWeibo.setAccessToken(sinaWeiboOauth2AccessToken.getToken());
            // Converts stored milliseconds to whole seconds as a string, with integer division
            // dropping the remainder: 7200500 / 1000 = 7200, which gives "7200".
            sinaWeibo.setExpiresIn(String.valueOf(sinaWeiboOauth2AccessToken.getExpiresTime() / 1000));
            user.setSinaWeibo(sinaWeibo);
        }
        return user;
    }

    //=====================  推送设置
    /** 推送设置 */
    public static final String SP_PUSH_SETTINGS = "com.oola.app.sp_push_settings";
    /**
     * Pass these keys as the X argument of setPushXXOO and isPushXXOO; each key stores one flag in
     * the SP_PUSH_SETTINGS file.
     */
    public static final String SP_PUSH_SETTINGS_CHAT = "com.oola.app.sp_push_settings_chat";
    public static final String SP_PUSH_SETTINGS_COMMENT = "com.oola.app.sp_push_settings_comment";
    public static final String SP_PUSH_SETTINGS_FLOWER = "com.oola.app.sp_push_settings_flower";
    public static final String SP_PUSH_SETTINGS_FOLLOW = "com.oola.app.sp_push_settings_follow";
    public static final String SP_PUSH_SETTINGS_STATUS = "com.oola.app.sp_push_settings_status";

    /**
     * 配置是否推送 X
     */
    @SuppressLint("CommitPrefEdits")
    public static void setPushXXOO(Context context, String X, boolean push) {
        // Stores the flag under whatever string X holds, with no check against the
        // SP_PUSH_SETTINGS_* keys, so any other string creates a new entry in this file.
        SharedPreferences sp = context.getSharedPreferences(SP_PUSH_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(X, push);
        editor.commit();
    }


    /**
     * 是否推送 X，默认推送
     */
    public static boolean isPushXXOO(Context context, String X) {
        // Defaults to true, so each kind of push reads as enabled until a false is saved for its
        // key. signOut does not clear this file, so the choices survive a sign-out.
        SharedPreferences sp = context.getSharedPreferences(SP_PUSH_SETTINGS, Context.MODE_PRIVATE);
        return sp.getBoolean(X, true);
    }

    /**
     * 配置用户是否首次进入 X
     */
    @SuppressLint("CommitPrefEdits")
    public static void setUserFirstInXXOO(Context context, String x, boolean isFirst) {
        // Writes to the SP_RUN file, whose constant is declared further down; a static final field
        // can be referenced here regardless of order. The keys meant for x are
        // SP_USER_FIRST_IN_MAIN and SP_USER_FIRST_IN_ME.
        SharedPreferences sp = context.getSharedPreferences(SP_RUN, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(x, isFirst);
        editor.commit();
    }


    /**
     * 是否用户首次进入 X，默认是
     */
    public static boolean isUserFirstInXXOO(Context context, String X) {
        // Each key reads true until a false is saved for it. Nothing in this class resets these
        // keys, and signOut leaves SP_RUN alone.
        SharedPreferences sp = context.getSharedPreferences(SP_RUN, Context.MODE_PRIVATE);
        return sp.getBoolean(X, true);
    }
    //=====================  网络相关设置
    /** 网络设置 */
    public static final String SP_NETWORK_SETTINGS = "com.oola.app.sp_network_settings";
    /** 没有 Wifi 连接时候可否播放视频 */
    public static final String SP_NETWORK_SETTINGS_CAN_PLAY_NO_WIFI = "com.oola.app.sp_network_settings_can_play_no_wifi";
    /**
     * Both network flags live in SP_NETWORK_SETTINGS, which signOut does not clear. The can-play
     * flag defaults to false and the tip flag defaults to true.
     */
    public static final String SP_NETWORK_SETTINGS_PLAY_NO_WIFI_TIP = "com.oola.app.sp_network_settings_play_no_wifi_tip";

    /**
     * Stores whether video may play without Wi-Fi; isNetworkPlayNoWifi reads it back.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setNetworkPlayNoWifi(Context context, boolean canPlayNoWifi) {
        SharedPreferences sp = context.getSharedPreferences(SP_NETWORK_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(SP_NETWORK_SETTINGS_CAN_PLAY_NO_WIFI, canPlayNoWifi);
        editor.commit();
    }

    /**
     * 非 Wifi 网络条件下是否可以播放视频
     * 默认不可以
     */
    public static boolean isNetworkPlayNoWifi(Context context) {
        // Returns false until setNetworkPlayNoWifi(context, true) has been called.
        SharedPreferences sp = context.getSharedPreferences(SP_NETWORK_SETTINGS, Context.MODE_PRIVATE);
        return sp.getBoolean(SP_NETWORK_SETTINGS_CAN_PLAY_NO_WIFI, false);
    }

    /**
     * Stores whether the no-Wi-Fi tip should be shown; this flag is independent of the can-play
     * flag above.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setNetworkPlayNoWifiTip(Context context, boolean showPlayNoWifiTip) {
        SharedPreferences sp = context.getSharedPreferences(SP_NETWORK_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(SP_NETWORK_SETTINGS_PLAY_NO_WIFI_TIP, showPlayNoWifiTip);
        editor.commit();
    }

    /** 是否需要对非 Wifi 情况下播放视频提示
     *  默认需要提示 */
    public static boolean isNetworkPlayNoWifiTip(Context context) {
        // Returns true until a false is saved, so the tip shows on a fresh install.
        SharedPreferences sp = context.getSharedPreferences(SP_NETWORK_SETTINGS, Context.MODE_PRIVATE);
        return sp.getBoolean(SP_NETWORK_SETTINGS_PLAY_NO_WIFI_TIP, true);
    }

    /**
     * Stored in SP_USER but not written by saveUser, so a profile re-save keeps it while signOut
     * wipes it.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setVerifyPhone(Context context, String verifyPhone) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SP_USER_VERIFY_PHONE, verifyPhone);
        editor.commit();
    }

    /**
     * Returns "" when nothing has been saved or after signOut.
     */
    public static String getVerifyPhone(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getString(SP_USER_VERIFY_PHONE, "");
    }

    /**
     * Works like setVerifyPhone: the value sits in SP_USER, survives saveUser and is removed by
     * signOut.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setVerifyEmail(Context context, String verifyEmail) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SP_USER_VERIFY_EMAIL, verifyEmail);
        editor.commit();
    }

    /**
     * Returns "" when nothing has been saved or after signOut.
     */
    public static String getVerifyEmail(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getString(SP_USER_VERIFY_EMAIL, "");
    }

    /**
     * 注销用户
     */
    public static void signOut(Context context) {

        // OOLA 本地保存删除
        SharedPreferences spOola = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        // Clearing the whole SP_USER file removes SP_USER_ID, which turns isSignedIn false. It
        // also removes the password, verify phone and email, new-follower count, status flag and
        // SP_CHECK_ID, because they all share this file.
        Editor eOola = spOola.edit();
        eOola.clear();
        eOola.commit();

        // QQ
        Tencent qqTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        // 清除一些 QQ 相关信息
        qqTencent.logout(context);

        // Sina Weibo
        // 清除一些 Sina 相关信息
        SharedPreferences spSinaWeibo = context.getSharedPreferences(SP_SINA_WEIBO, Context.MODE_PRIVATE);
        // With SP_SINA_WEIBO cleared, the token reads "" again, so isSinaWeiboValid returns false
        // and getUser stops attaching a Weibo binding.
        Editor eSinaWeibo = spSinaWeibo.edit();
        eSinaWeibo.clear();
        eSinaWeibo.commit();

        // 优酷
        // 清除一些优酷相关信息
        SharedPreferences spYouku = context.getSharedPreferences(SP_YOUKU, Context.MODE_PRIVATE);
        // With SP_YOUKU cleared, getYoukuAccessToken returns null and isYoukuValid returns false.
        Editor eYouku = spYouku.edit();
        eYouku.clear();
        eYouku.commit();

        // 清除 QQ、微信、爱奇艺本地授权信息
        context.getSharedPreferences(SP_QQ, Context.MODE_PRIVATE).edit().clear().commit();
        // The SP_QQ, SP_WECHAT and SP_IQIYI files are each cleared with one chained
        // clear().commit(). SP_LAST_LOGIN, SP_RUN, SP_PUSH_SETTINGS, SP_NETWORK_SETTINGS,
        // SP_RECORD and SP_CURRENT_UPLOADING_VIDEO are not cleared and survive a sign-out.
        context.getSharedPreferences(SP_WECHAT, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(SP_IQIYI, Context.MODE_PRIVATE).edit().clear().commit();

    }

    /** 保存新浪微博 */
    @SuppressLint("CommitPrefEdits")
    public static void saveSinaWeibo(Context context, String uid, String accessToken, long expiresTime) {
        // expiresTime must be absolute epoch milliseconds. A relative lifetime such as 7200 is
        // already below System.currentTimeMillis(), so isSinaWeiboValid would report the token as
        // invalid straight away.
        SharedPreferences sp = context.getSharedPreferences(SP_SINA_WEIBO, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SP_SINA_WEIBO_UID, uid);
        editor.putString(SP_SINA_WEIBO_ACCESS_TOKEN, accessToken);
        editor.putLong(SP_SINA_WEIBO_EXPIRES_TIME, expiresTime);
        editor.commit();
    }

    /** 新浪微博授权是否有效 */
    public static boolean isSinaWeiboValid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SINA_WEIBO, Context.MODE_PRIVATE);
        long expiresTime = sp.getLong(SP_SINA_WEIBO_EXPIRES_TIME, 0);
        // Needs both a non-empty token and an expiry later than now. In a never-saved file the
        // token reads "" and the expiry reads 0, so the result is false.
        return sp.getString(SP_SINA_WEIBO_ACCESS_TOKEN, "").length() > 0 && (expiresTime > System.currentTimeMillis());
    }

    /**
     * @return  获得 AccessToken
     */
    public static String getSinaWeiboAccessToken(Context context) {
        // Returns "" when no token is stored; getUser treats that empty value as "not bound".
        SharedPreferences sp = context.getSharedPreferences(SP_SINA_WEIBO, Context.MODE_PRIVATE);
        return sp.getString(SP_SINA_WEIBO_ACCESS_TOKEN, "");
    }

    /**
     * @return 获得 uid
     */
    public static String getSinaWeiboUid(Context context) {
        // Returns "" when no uid is stored or after signOut.
        SharedPreferences sp = context.getSharedPreferences(SP_SINA_WEIBO, Context.MODE_PRIVATE);
        return sp.getString(SP_SINA_WEIBO_UID, "");
    }

    /**
     * 获取 Oauth2AccessToken
     *
     * @return 新浪微博 Oauth2AccessToken
     */
    public static Oauth2AccessToken getSinaWeiboOauth2AccessToken(Context context) {
        // Builds a fresh token object from the stored fields. When nothing is saved it still
        // returns an object, with an empty uid and token and an expiry of 0.
        Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken();
        SharedPreferences sp = context.getSharedPreferences(SP_SINA_WEIBO, Context.MODE_PRIVATE);
        oauth2AccessToken.setUid(sp.getString(SP_SINA_WEIBO_UID, ""));
        oauth2AccessToken.setToken(sp.getString(SP_SINA_WEIBO_ACCESS_TOKEN, ""));
        oauth2AccessToken.setExpiresTime(sp.getLong(SP_SINA_WEIBO_EXPIRES_TIME, 0));
        return oauth2AccessToken;
    }

    /** 保存QQ */
    @SuppressLint({ "CommitPrefEdits", "SimpleDateFormat" })
    public static void saveQq(Context context, String openid, String accessToken, long expiresTime) {
        // Uses the same layout as saveSinaWeibo but in the SP_QQ file. Only the openid and the
        // access token have getters in this class.
        SharedPreferences sp = context.getSharedPreferences(SP_QQ, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SP_QQ_OPENID, openid);
        editor.putString(SP_QQ_ACCESS_TOKEN, accessToken);
        editor.putLong(SP_QQ_EXPIRES_TIME, expiresTime);
        editor.commit();
    }

    /** 获取QQ access token */
    public static String getQqAccessToken(Context context) {
        // Returns "" when no token is stored or after signOut.
        SharedPreferences sp = context.getSharedPreferences(SP_QQ, Context.MODE_PRIVATE);
        return sp.getString(SP_QQ_ACCESS_TOKEN, "");
    }

    /** 获取QQ open id */
    public static String getQqOpenid(Context context) {
        // Returns "" when no openid is stored or after signOut.
        SharedPreferences sp = context.getSharedPreferences(SP_QQ, Context.MODE_PRIVATE);
        return sp.getString(SP_QQ_OPENID, "");
    }

    /** 保存Wechat */
    @SuppressLint({ "CommitPrefEdits", "SimpleDateFormat" })
    public static void saveWechat(Context context, String openid, String accessToken, long expiresTime) {
        // Uses the same three-key layout as saveQq, stored in the SP_WECHAT file.
        SharedPreferences sp = context.getSharedPreferences(SP_WECHAT, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SP_WECHAT_OPENID, openid);
        editor.putString(SP_WECHAT_ACCESS_TOKEN, accessToken);
        editor.putLong(SP_WECHAT_EXPIRES_TIME, expiresTime);
        editor.commit();
    }

    /** 获取Wechat access token */
    public static String getWechatAccessToken(Context context) {
        // Returns "" when no token is stored or after signOut.
        SharedPreferences sp = context.getSharedPreferences(SP_WECHAT, Context.MODE_PRIVATE);
        return sp.getString(SP_WECHAT_ACCESS_TOKEN, "");
    }

    /** 获取Wechat open id */
    public static String getWechatOpenid(Context context) {
        // Returns "" when no openid is stored or after signOut.
        SharedPreferences sp = context.getSharedPreferences(SP_WECHAT, Context.MODE_PRIVATE);
        return sp.getString(SP_WECHAT_OPENID, "");
    }

    /** 保存爱奇艺授权信息 */
    public static void saveIqiyi(Context context, String accessToken, long expiresTime, String refreshToken) {
        // The parameters come in the order access token, expiry, refresh token; swapping the two
        // strings at a call site compiles without error. The expiry is compared with
        // currentTimeMillis, so it must be epoch milliseconds.
        SharedPreferences sp = context.getSharedPreferences(SP_IQIYI, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString(SP_IQIYI_ACCESS_TOKEN, accessToken);
        edit.putString(SP_IQIYI_REFRESH_TOKEN, refreshToken);
        edit.putLong(SP_IQIYI_EXPIRES_TIME, expiresTime);
        edit.commit();
    }

    /**
     * Tests the token for null rather than empty, so a saved "" counts as present, unlike
     * isSinaWeiboValid. After signOut the token reads null and the result is false.
     */
    public static boolean isIqiyiValid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_IQIYI, Context.MODE_PRIVATE);
        long expiresTime = sp.getLong(SP_IQIYI_EXPIRES_TIME, 0);

        return ((sp.getString(SP_IQIYI_ACCESS_TOKEN, null) != null) && expiresTime > System.currentTimeMillis());
    }

    /**
     * Defaults to null, unlike the Weibo, QQ and WeChat getters, which return "".
     */
    public static String getIqiyiAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_IQIYI, Context.MODE_PRIVATE);
        return sp.getString(SP_IQIYI_ACCESS_TOKEN, null);
    }

    /**
     * Returns null when no refresh token has been saved or after signOut.
     */
    public static String getIqiyiRefreshToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_IQIYI, Context.MODE_PRIVATE);
        return sp.getString(SP_IQIYI_REFRESH_TOKEN, null);
    }

    /** 保存优酷授权信息 */
    public static void saveYouku(Context context, String accessToken, long expiresTime, String refreshToken) {
        // Same parameter order and expiry rule as saveIqiyi, stored in the SP_YOUKU file.
        SharedPreferences sp = context.getSharedPreferences(SP_YOUKU, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString(SP_YOUKU_ACCESS_TOKEN, accessToken);
        edit.putString(SP_YOUKU_REFRESH_TOKEN, refreshToken);
        edit.putLong(SP_YOUKU_EXPIRES_TIME, expiresTime);
        edit.commit();
    }

    public static boolean isYoukuValid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_YOUKU, Context.MODE_PRIVATE);
        long expiresTime = sp.getLong(SP_YOUKU_EXPIRES_TIME, 0);

        // Uses the same null-and-expiry test as isIqiyiValid, so an empty saved token still counts
        // as present.
        return ((sp.getString(SP_YOUKU_ACCESS_TOKEN, null) != null) && expiresTime > System.currentTimeMillis());
    }

    /**
     * Returns null when no token is stored, so callers must check for null rather than for an
     * empty string.
     */
    public static String getYoukuAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_YOUKU, Context.MODE_PRIVATE);
        return sp.getString(SP_YOUKU_ACCESS_TOKEN, null);
    }

    /**
     * Returns null when no refresh token has been saved or after signOut.
     */
    public static String getYoukuRefreshToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_YOUKU, Context.MODE_PRIVATE);
        return sp.getString(SP_YOUKU_REFRESH_TOKEN, null);
    }

    /** 保存当前上传视频 */
    public static void saveCurrentUploadingVideoMd5(Context context, int type, String md5) {
        // The type and the MD5 go into one commit, so both are saved together.
        SharedPreferences sp = context.getSharedPreferences(SP_CURRENT_UPLOADING_VIDEO, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        // type
        edit.putInt(SP_CURRENT_UPLOADING_VIDEO_TYPE, type);
        // md5
        edit.putString(SP_CURRENT_UPLOADING_VIDEO_MD5, md5);
        edit.commit();
    }

    /**
     * Returns -1 when no upload is recorded, including after clearCurrentUploadingVideo.
     */
    public static int getCurrentUploadingVideoType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_CURRENT_UPLOADING_VIDEO, Context.MODE_PRIVATE);
        return sp.getInt(SP_CURRENT_UPLOADING_VIDEO_TYPE, -1);
    }

    /**
     * Returns null when no upload is recorded.
     */
    public static String getCurrentUploadingVideoMd5(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_CURRENT_UPLOADING_VIDEO, Context.MODE_PRIVATE);
        return sp.getString(SP_CURRENT_UPLOADING_VIDEO_MD5, null);
    }
    
    /**
     * Clears the whole upload file, which resets the type to -1 and the MD5 to null. signOut does
     * not call this, so a recorded upload survives a sign-out.
     */
    public static void clearCurrentUploadingVideo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_CURRENT_UPLOADING_VIDEO, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }
    
    /** 录屏方法 */
    @SuppressLint("CommitPrefEdits")
    public static void setIsRecording(Context context, boolean isRecording) {
        // The recording flag sits in the SP_RECORD file and persists across process restarts;
        // nothing in this class resets it.
        SharedPreferences sp = context.getSharedPreferences(SP_RECORD, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(SP_RECORD_IS_RECORDING, isRecording);
        editor.commit();
    }

    /**
     * Returns false when the flag has never been set.
     */
    public static boolean isRecording(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_RECORD, Context.MODE_PRIVATE);
        return sp.getBoolean(SP_RECORD_IS_RECORDING, false);
    }
    
    /**
     * Stores whatever int is passed; the expected values are the SP_RECORD_BIT_RATE_* constants.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setRecordBitRate(Context context, int bitRate) {
        SharedPreferences sp = context.getSharedPreferences(SP_RECORD, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(SP_RECORD_BIT_RATE, bitRate);
        editor.commit();
    }

    public static int getRecordBitRate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_RECORD, Context.MODE_PRIVATE);
        // Falls back to SUPER_HIGH (4000000) when no bit rate has been saved.
        return sp.getInt(SP_RECORD_BIT_RATE, SP_RECORD_BIT_RATE_SUPER_HIGH);
    }
    
    /**
     * Stores the show-touches flag; isRecordShowTouches reads it back.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setRecordShowTouches(Context context, boolean isShowTouches) {
        SharedPreferences sp = context.getSharedPreferences(SP_RECORD, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(SP_RECORD_SHOW_TOUCHES, isShowTouches);
        editor.commit();
    }
    
    /**
     * Returns false until the flag is set to true.
     */
    public static boolean isRecordShowTouches(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_RECORD, Context.MODE_PRIVATE);
        return sp.getBoolean(SP_RECORD_SHOW_TOUCHES, false);
    }
    
    /**
     * Despite its parameter name, the value is written to SP_RECORD_SHOW_ON_HOME and is
     * independent of the show-touches flag.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setRecordShowOnHome(Context context, boolean isShowTouches) {
        SharedPreferences sp = context.getSharedPreferences(SP_RECORD, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(SP_RECORD_SHOW_ON_HOME, isShowTouches);
        editor.commit();
    }
    
    /**
     * Returns false until the flag is set to true.
     */
    public static boolean isRecordShowOnHome(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_RECORD, Context.MODE_PRIVATE);
        return sp.getBoolean(SP_RECORD_SHOW_ON_HOME, false);
    }
    
    //=====================  运行设置
    /** 运行设置 */
    public static final String SP_RUN = "com.oola.app.sp_run";
    /** 第一次运行时间 */
    public static final String SP_USER_FIRST_RUN = "com.oola.app.sp_user_first_run";
    /** 第一次进入主界面 */
    public static final String SP_USER_FIRST_IN_MAIN = "com.oola.app.sp_user_first_in_main";
    /** 第一次进入我的界面 */
    public static final String SP_USER_FIRST_IN_ME = "com.oola.app.sp_user_first_in_me";

    /** 配置用户首次运行时间 */
    @SuppressLint("CommitPrefEdits")
    public static void setFirstRun(Context context, long firstRunTime)
    {
        // Stores a long under SP_USER_FIRST_RUN in the SP_RUN file, which signOut does not clear.
        SharedPreferences sp = context.getSharedPreferences(SP_RUN, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putLong(SP_USER_FIRST_RUN, firstRunTime);
        editor.commit();
    }
    
    /**
     * Returns 0 when no first-run time has been recorded.
     */
    public static long getFirstRun(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_RUN, Context.MODE_PRIVATE);
        return sp.getLong(SP_USER_FIRST_RUN, 0);
    }
    
    /** 保存 Check ID */
    public static void setLastCheckId(Context context, int id) {
        // The int id is widened to long and stored with putLong, so this key must be read with
        // getLong; getInt on it throws ClassCastException. The key lives in SP_USER, so signOut
        // resets it and getLastCheckId then returns 0.
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putLong(SP_CHECK_ID, id);
        editor.commit();
    }
    
    public static long getLastCheckId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getLong(SP_CHECK_ID, 0);
    }
    
    /** 保存 Last Login Id */
    public static void setLastLoginId(Context context, String lastLoginId) {
        // Stored in the separate SP_LAST_LOGIN file, so the last login id survives signOut.
        SharedPreferences sp = context.getSharedPreferences(SP_LAST_LOGIN, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SP_LAST_LOGIN_ID, lastLoginId);
        editor.commit();
    }
    
    /**
     * Returns "" when no login id has been saved.
     */
    public static String getLastLoginId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_LAST_LOGIN, Context.MODE_PRIVATE);
        return sp.getString(SP_LAST_LOGIN_ID, "");
    }
}
