/*
 * Sends videos or the app itself to WeChat, QQ, Qzone and Sina Weibo, and opens the dialogs that
 * start those shares. shareTo routes a chosen list position to one share method; each method
 * builds its platform's request from the Video fields or from the app's string resources and hands
 * it to that platform's SDK. The Weibo paths download an image with Ion, decode it, and upload it
 * with the post, falling back to a text-only post if the image step fails. No state is kept
 * between calls: each method creates its own SDK client.
 */
package com.ixsaza.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.TransformFuture;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.app.R;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.fragment.ShareToDialogFragment;
import com.ixsaza.app.view.fragment.ShareVideoDialogFragment;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class ShareUtil {

    /**
     * Opens the share-target picker, passing the video under the "video" key; a null video is
     * passed through as is, which shareTo later treats as sharing the app.
     */
    public static void showShareToDialog(FragmentManager fragmentManager, Video video) {
        ShareToDialogFragment fragment = new ShareToDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", video);
        fragment.setArguments(args);
        fragment.show(fragmentManager, "ShareToDialog");
    }

    /**
     * Opens the dialog for writing share text, with both the chosen platform and the video in its
     * arguments; shareVideoToPlatform is the method that consumes that text.
     */
    public static void showShareVideoDialog(FragmentManager fragmentManager, SocialPlatform platform, Video video) {
        ShareVideoDialogFragment fragment = new ShareVideoDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("platform", platform);
        args.putParcelable("video", video);
        fragment.setArguments(args);
        fragment.show(fragmentManager, "ShareVideoDialog");
    }

    /**
     * Maps a list position to a platform: 0 is WeChat chat, 1 is WeChat Moments, 2 is Sina Weibo,
     * 3 is QQ; any other position does nothing. A non-null video shares that video, null shares
     * the app.
     */
    public static void shareTo(Context context, int position, SocialPlatform platform, Video video) {
        switch (position) {
            case 0:
                if (video != null) {
                    shareVideoToWechatFriends(context, video);
                } else {
                    shareAppToWechatFriends(context);
                }
                break;
            case 1:
                if (video != null) {
                    shareVideoToWechatMoments(context, video);
                } else {
                    shareAppToWechatMoments(context);
                }
                break;
            // Weibo video shares first open the text-entry dialog rather than posting directly, so
            // context must be an ActionBarActivity here or the cast throws ClassCastException;
            // platform is only read on this branch.
            case 2:
                if (video != null) {
                    showShareVideoDialog(((ActionBarActivity) context).getSupportFragmentManager(), platform, video);
                } else {
                    shareAppToSinaWeibo(context);
                }
                break;
            case 3:
                if (video != null) {
                    shareVideoToQQFriends(context, video);
                } else {
                    shareAppToQQFriends(context);
                }
                break;
        }
    }

    /**
     * Only acts when the platform's name equals the sinaweibo string resource; any other platform
     * name is silently ignored.
     */
    public static void shareVideoToPlatform(Context context, SocialPlatform platform, Video video, String content) {
        if (platform.getName().equals(context.getString(R.string.sinaweibo))) {
            shareVideoToSinaWeibo(context, video, content);
        }
    }

    /**
     * Sends the video's short URL as a WeChat video message to a chat; the WeChat SDK opens WeChat
     * to complete the send, so no result is reported here.
     */
    public static void shareVideoToWechatFriends(Context context, Video video) {
        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = video.getShortUrl();
        WXMediaMessage msg = new WXMediaMessage(videoObject);
        // Builds the title as prefix + nickname + connector + video title; with a null nickname
        // the nickname is dropped and a connector without the possessive is used, so the title
        // still reads correctly. Example: nickname null, title "T" gives prefix + short connector
        // + "T".
        String nickname = video.getUser().getNickname();
        String comma = "的游戏视频：";
        if (nickname == null) {
            nickname = "";
            comma = "游戏视频：";
        }
        msg.title = "分享了" + nickname + comma + video.getTitle();
        // Falls back to the title when there is no description.
        msg.description = video.getDescription() != null ? video.getDescription() : video.getTitle();
        // loadImageSync blocks the calling thread until the thumbnail, fetched by prefixing the
        // site host to the relative thumb URL, is loaded or fails.
        Bitmap thumb = ImageLoader.getInstance().loadImageSync("http://www.sharevideo.example" + video.getThumbUrl());
        // A failed load yields null, and the message is then sent with no thumbnail rather than
        // aborting.
        if (thumb != null) {
            // The bitmap handed to setThumbImage is the result of ImageUtil.scaleCenterCrop with a
            // 150 by 150 target.
            Bitmap scaleThumb = ImageUtil.scaleCenterCrop(thumb, 150, 150);
            msg.setThumbImage(scaleThumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id, so two sends
        // within the same millisecond would share an id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // WXSceneSession targets a chat conversation; the Moments methods differ by using
        // WXSceneTimeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // A fresh API client is created per send with the app id string; no registration call is
        // made in this code before sendReq.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.sendReq(req);
    }

    /**
     * Shares a link to the site's home page as a webpage message, titled with the app name and
     * using the launcher icon as thumbnail; unlike the video path, no network fetch is needed for
     * the image.
     */
    public static void shareAppToWechatFriends(Context context) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.sharevideo.example/index.php?s=";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = context.getString(R.string.app_name);
        msg.description = context.getString(R.string.share_app);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.sendReq(req);
    }

    /**
     * Same as shareVideoToWechatFriends except for the scene and the description, which here is
     * always the video title, never the description.
     */
    public static void shareVideoToWechatMoments(Context context, Video video) {
        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = video.getShortUrl();
        WXMediaMessage msg = new WXMediaMessage(videoObject);
        String nickname = video.getUser().getNickname();
        String comma = "的游戏视频：";
        if (nickname == null) {
            nickname = "";
            comma = "游戏视频：";
        }
        msg.title = "分享了" + nickname + comma + video.getTitle();
        msg.description = video.getTitle();
        Bitmap thumb = ImageLoader.getInstance().loadImageSync("http://www.sharevideo.example" + video.getThumbUrl());
        if (thumb != null) {
            Bitmap scaleThumb = ImageUtil.scaleCenterCrop(thumb, 150, 150);
            msg.setThumbImage(scaleThumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Timeline scene posts to WeChat Moments instead of a chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.sendReq(req);
    }

    /**
     * Moments counterpart of shareAppToWechatFriends; only the scene differs.
     */
    public static void shareAppToWechatMoments(Context context) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.sharevideo.example/index.php?s=";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = context.getString(R.string.app_name);
        msg.description = context.getString(R.string.share_app);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.sendReq(req);
    }

    /**
     * Shares the video's short URL to QQ with the same title rule as the WeChat methods; context
     * must be an Activity because shareToQQ receives it cast to one.
     */
    public static void shareVideoToQQFriends(final Context context, Video video) {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        QQShare qqShare = new QQShare(context, tencent.getQQToken());
        Bundle params = new Bundle();
        String nickname = video.getUser().getNickname();
        String comma = "的游戏视频：";
        if (nickname == null) {
            nickname = "";
            comma = "游戏视频：";
        }
        params.putString(QQShare.SHARE_TO_QQ_TITLE, "分享了" + nickname + comma + video.getTitle());
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, video.getShortUrl());
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, video.getDescription() != null ? video.getDescription() : video.getTitle());
        // The image URL is the site's index URL with the video's thumb path appended, unlike the
        // WeChat path which prefixes only the host.
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "http://www.sharevideo.example/index.php?s=" + video.getThumbUrl());
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, context.getString(R.string.app_name));

        // TYPE_DEFAULT makes this a link share (title, summary, target URL, image); the Qzone
        // auto-open flag is set in the extra int field.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);

        // The listener reports each of the three outcomes as a short toast; on error the SDK's
        // errorMessage is appended after the comma string resource.
        qqShare.shareToQQ((Activity) context, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(UiError uiError) {
                Toast.makeText(context, context.getString(R.string.share_failed) + context.getString(R.string.comma) +
                        uiError.errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(context, R.string.cancel_share, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as shareVideoToQQFriends, but every field comes from string resources and the
     * site's fixed logo and home URLs, so no Video is needed.
     */
    public static void shareAppToQQFriends(final Context context) {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        QQShare qqShare = new QQShare(context, tencent.getQQToken());
        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TITLE, context.getString(R.string.app_name));
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "http://www.sharevideo.example/index.php?s=");
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, context.getString(R.string.share_app));
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "http://www.sharevideo.example/index.php?s=/Public/Home/images/logo.png");
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, context.getString(R.string.app_name));

        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);

        qqShare.shareToQQ((Activity) context, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(UiError uiError) {
                Toast.makeText(context, context.getString(R.string.share_failed) + context.getString(R.string.comma) +
                        uiError.errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(context, R.string.cancel_share, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shares the video to Qzone as an image-and-text post; the title is the plain video title,
     * without the nickname prefix used for QQ and WeChat.
     */
    public static void shareVideoToQzne(final Context context, Video video) {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        QzoneShare qzoneShare = new QzoneShare(context, tencent.getQQToken());

        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QZONE_TITLE, video.getTitle());
        params.putString(QzoneShare.SHARE_TO_QZONE_SUMMARY, video.getDescription() != null ? video.getDescription() : video.getTitle());
        params.putString(QzoneShare.SHARE_TO_QZONE_TARGET_URL, video.getShortUrl());
        // Qzone takes its images as a string list, here holding one thumbnail URL.
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add("http://www.sharevideo.example/index.php?s=" + video.getThumbUrl());
        params.putStringArrayList(QzoneShare.SHARE_TO_QZONE_IMAGE_URL, imageUrls);

        qzoneShare.shareToQzone((Activity) context, params, new IUiListener() {
            @Override
            public void onCancel() {
                Toast.makeText(context, R.string.cancel_share, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(UiError uiError) {
                Toast.makeText(context, context.getString(R.string.share_failed) + context.getString(R.string.comma) +
                        uiError.errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Object arg0) {
                Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * App counterpart of shareVideoToQzne, using the app name, share text resource and site logo
     * and home URLs.
     */
    public static void shareAppToQzne(final Context context) {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        QzoneShare qzoneShare = new QzoneShare(context, tencent.getQQToken());

        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QZONE_TITLE, context.getString(R.string.app_name));
        params.putString(QzoneShare.SHARE_TO_QZONE_SUMMARY, context.getString(R.string.share_app));
        params.putString(QzoneShare.SHARE_TO_QZONE_TARGET_URL, "http://www.sharevideo.example/index.php?s=");
        // Here the image URL is put as a single String under the key that the video variant fills
        // with a list.
        params.putString(QzoneShare.SHARE_TO_QZONE_IMAGE_URL, "http://www.sharevideo.example/index.php?s=/Public/Home/images/logo.png");

        qzoneShare.shareToQzone((Activity) context, params, new IUiListener() {
            @Override
            public void onCancel() {
                Toast.makeText(context, R.string.cancel_share, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(UiError uiError) {
                Toast.makeText(context, context.getString(R.string.share_failed) + context.getString(R.string.comma) +
                        uiError.errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Object arg0) {
                Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts user-written content to Sina Weibo with the video thumbnail, using the saved OAuth2
     * token; the work is asynchronous, so the toast below tells the user the share continues in
     * the background.
     */
    public static void shareVideoToSinaWeibo(final Context context, final Video video, final String content) {
        Toast.makeText(context, R.string.share_background, Toast.LENGTH_SHORT).show();
        final StatusesAPI statusesAPI = new StatusesAPI(Preference.getSinaWeiboOauth2AccessToken(context));
        // The download target is a fixed temp.jpg on external storage, so concurrent Weibo shares
        // write to the same file.
        final File tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/temp.jpg");
        // Download the thumbnail to a temp file and decode it; without an image, post text only.
        Ion.with(context).load("http://www.sharevideo.example/index.php?s=" + video.getThumbUrl())
                .write(tempFile).then(new TransformFuture<Bitmap, File>() {
            @Override
            protected void transform(File result) throws Exception {
                // Decodes the saved file by loading its file URI as a Bitmap, and forwards that
                // load's result or error to the outer future through getCompletionCallback, so
                // onCompleted below receives either a Bitmap or the first failure.
                Ion.with(context).load(result.toURI().toString()).asBitmap().setCallback(getCompletionCallback());
            }
        }).setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap image) {
                try {
                    // Rethrowing sends any download or decode error into the catch block, which
                    // takes the text-only path.
                    if (e != null) {
                        throw e;
                    }
                    // Upload posts the content with the image; the two null arguments are the
                    // optional location values.
                    statusesAPI.upload(content, image, null, null, new RequestListener() {
                        @Override
                        public void onComplete(String response) {
                            // The temp file is deleted after the upload finishes, whether it
                            // succeeds or fails.
                            tempFile.delete();
                            Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onWeiboException(WeiboException e) {
                            tempFile.delete();
                            Toast.makeText(context, context.getString(R.string.share_failed) + context.getString(R.string.comma) +
                                    e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e1) {
                    // Any failure, including one thrown synchronously by upload, ends in a plain
                    // status update with the same content and no image.
                    e1.printStackTrace();
                    statusesAPI.update(content, null, null, new RequestListener() {
                        @Override
                        public void onComplete(String response) {
                            Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onWeiboException(WeiboException e) {
                            Toast.makeText(context, context.getString(R.string.share_failed) + context.getString(R.string.comma) +
                                    e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

    /**
     * Posts the share-app text followed by the site's home URL to Sina Weibo with the site logo,
     * following the same download, decode and fallback chain as shareVideoToSinaWeibo.
     */
    public static void shareAppToSinaWeibo(final Context context) {
        Toast.makeText(context, R.string.share_background, Toast.LENGTH_SHORT).show();
        final StatusesAPI statusesAPI = new StatusesAPI(Preference.getSinaWeiboOauth2AccessToken(context));
        final File tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/temp.jpg");
        // Download the logo to a temp file and decode it; without an image, post text only.
        Ion.with(context).load("http://www.sharevideo.example/index.php?s=/Public/Home/images/logo.png").write(tempFile).then(new TransformFuture<Bitmap, File>() {
            @Override
            protected void transform(File result) throws Exception {
                Ion.with(context).load(result.toURI().toString()).asBitmap().setCallback(getCompletionCallback());
            }
        }).setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e,final  Bitmap image) {
                try {
                    if (e != null) {
                        throw e;
                    }
                    // The status text is the share_app string with the home URL appended directly,
                    // with no separator between them.
                    statusesAPI.upload(context.getString(R.string.share_app) + "http://www.sharevideo.example/index.php?s=", image, null, null, new RequestListener() {
                        @Override
                        public void onComplete(String response) {
                            Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onWeiboException(WeiboException e) {
                            Toast.makeText(context, context.getString(R.string.share_failed) + context.getString(R.string.comma) +
                                    e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // Fallback posts the identical text without an image, so the user still gets a
                    // post when the logo cannot be fetched or decoded.
                    statusesAPI.update(context.getString(R.string.share_app) + "http://www.sharevideo.example/index.php?s=", null, null, new RequestListener() {
                        @Override
                        public void onComplete(String response) {
                            Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onWeiboException(WeiboException e) {
                            Toast.makeText(context, context.getString(R.string.share_failed) + context.getString(R.string.comma) +
                                    e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }
}
