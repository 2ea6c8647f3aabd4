/*
 * Sends the app's API calls as POST requests through Ion to one game-portal host and parses each
 * JSON reply with Gson into an IxsazaResult. Each method picks the type of the reply's data,
 * either with a TypeToken or with the raw class. A typical method puts its form fields in a fresh
 * Multimap, starts the request and returns the Future at once. When the reply or an error arrives,
 * its anonymous FutureCallback passes both to the shared private callBack helper, which forwards
 * them to the caller's IxsazaResultListner. All calls share one lazily created instance and the
 * Context it took at construction, and some methods return null instead of a Future, so callers
 * must check.
 */
package com.ixsaza.app.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ixsaza.app.IxsazaApplication;
import com.ixsaza.app.model.Ad;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.GameComment;
import com.ixsaza.app.model.GameInfo;
import com.ixsaza.app.model.Home;
import com.ixsaza.app.model.Notice;
import com.ixsaza.app.model.Status;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.VideoComment;
import com.ixsaza.app.util.ImageUtil;
import com.ixsaza.app.util.LogUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Implements IxsazaAPI over HTTP. It keeps no per-request state, so one shared instance serves
 * every caller, and each result reaches the caller only through the listener passed into that
 * call.
 */
public class IxsazaAPIHttpImpl implements IxsazaAPI {

    /**
     * Context given to Ion.with on every request. It is set once in the constructor and never
     * replaced afterwards.
     */
    private Context mContext;
    /**
     * Lazily created shared instance. It is assigned only inside the synchronized block of
     * getInstance and then kept in this static field.
     */
    private static IxsazaAPIHttpImpl instance;

    /**
     * Private, so getInstance is the only way to get an object. Whatever getAppContext returns at
     * this moment is kept in mContext for as long as the shared instance lives.
     */
    private IxsazaAPIHttpImpl() {
        mContext = IxsazaApplication.getAppContext();
    }

    /**
     * Double-checked creation. The outer null test skips locking once the instance exists. The
     * inner test stops two threads that both passed the outer test from each building an object,
     * so only one constructor call takes effect.
     */
    public static IxsazaAPIHttpImpl getInstance() {
        if (instance == null) {
            synchronized (IxsazaAPIHttpImpl.class) {
                if (instance == null) {
                    instance = new IxsazaAPIHttpImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Common completion path for every request. Nothing happens when the listener is null, and
     * nothing happens when both result and e are null, so the listener then gets no call at all. A
     * non-null result goes to callBack before a non-null exception goes to exception, so if both
     * were set the listener would hear about both, in that order. The wildcard type lets this one
     * helper serve every response type used below.
     */
    private void callBack(final IxsazaResultListner resultListner, IxsazaResult<?> result, Exception e) {
        if (resultListner != null && result != null) {
            resultListner.callBack(result);
        }
        if (resultListner != null && e != null) {
            resultListner.exception(e);
        }
    }

    /**
     * Looks up a user by a type and a value, and parses the reply's data as a single User. The
     * anonymous TypeToken subclass keeps the full generic type IxsazaResult<User> at runtime,
     * which a class literal would lose to erasure, so Gson can build a User for the data field.
     */
    @Override
    public Future<?> getUserInfo(String type, String value, final IxsazaResultListner resultListner) {
        // A fresh map per call keeps fields from leaking between requests. Each key is set once,
        // so mixing add and put still leaves one value per field.
        Multimap multimap = new Multimap();
        multimap.add("type", type);
        multimap.put("value", value);
        // Builders.Any.U is the builder state once url-encoded body parameters are set. The fields
        // go as a form body, and the s query parameter in the URL selects the server action.
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/getUserInfoByParamAPI")
                .setBodyParameters(multimap);
        // Calling as starts the request and names the parse target, and setCallback attaches the
        // handler. The Future that setCallback returns is the one the caller receives.
        return load.as(new TypeToken<IxsazaResult<User>>() {
        }).setCallback(new FutureCallback<IxsazaResult<User>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<User> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Same endpoint and reply type as the two-argument lookup, with an extra other_value field, so
     * the server receives three fields instead of two.
     */
    @Override
    public Future<?> getUserInfo(String type, String value, String otherValue, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.add("type", type);
        multimap.put("value", value);
        multimap.put("other_value", otherValue);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/getUserInfoByParamAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<User>>() {
        }).setCallback(new FutureCallback<IxsazaResult<User>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<User> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Sends uid together with the old and new password as form fields. The password strings go
     * exactly as passed, with no checks on this side.
     */
    @Override
    public Future<?> editUserPassword(int uid, String oldpass, String newpass, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.add("uid", String.valueOf(uid));
        multimap.put("oldpass", oldpass);
        multimap.put("newpass", newpass);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/editPasswordAPI")
                .setBodyParameters(multimap);
        // The raw IxsazaResult.class serves calls whose data the client does not need typed. Gson
        // then leaves the generic data field without a concrete element type.
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Pages through the videos of one uid and parses the data as a List<Video>. Page and limit are
     * sent as decimal text: page 2 with limit 20 sends page=2 and limit=20.
     */
    @Override
    public Future<?> getMyVideo(int uid, int page, int limit, final IxsazaResultListner resultListner) {
        // Debug trace of the requested uid, written before the request is built.
        LogUtil.log(Log.DEBUG, "--------", "uid:" + uid);
        Multimap multimap = new Multimap();
        multimap.add("uid", String.valueOf(uid));
        multimap.put("page", String.valueOf(page));
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Video/getMyVideoAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Video>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Video>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Video>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * The category id travels under the field name class_id, so renaming the Java parameter must
     * leave that key string unchanged. Paging works as in getMyVideo, and the reply is a
     * List<Video>.
     */
    @Override
    public Future<?> getVideosByCategory(int categoryId, int page, int limit, final IxsazaResultListner resultListener) {
        LogUtil.log(Log.DEBUG, "--------", "categoryId:" + categoryId);
        Multimap multimap = new Multimap();
        multimap.add("class_id", String.valueOf(categoryId));
        multimap.put("page", String.valueOf(page));
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Other/getListByClass")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Video>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Video>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Video>> result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Lists users near a point given as xpoint and ypoint, with paging, and parses the reply as a
     * List<User>. Both coordinates are strings passed through unchanged, so any formatting is the
     * caller's.
     */
    @Override
    public Future<?> getNearPerson(int uid, String xpoint, String ypoint, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        // A uid of -1 leaves the uid field out entirely, so the server then gets only the position
        // and the paging. Any other value, including 0, is sent.
        if (uid != -1)
            multimap.add("uid", String.valueOf(uid));
        multimap.put("xpoint", xpoint);
        multimap.put("ypoint", ypoint);
        multimap.put("page", String.valueOf(page));
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/getNearPersonAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Pages through the games tied to one uid. It uses the same three fields as the video lists,
     * but the reply's data is parsed as a List<Game>.
     */
    @Override
    public Future<?> getUserPlayGames(int uid, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.add("uid", String.valueOf(uid));
        multimap.put("page", String.valueOf(page));
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/getUserPlayGamesAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Game>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Game>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Game>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Sends a single uid field with no paging, so the whole List<Game> comes back in one reply.
     */
    @Override
    public Future<?> getFriendGames(int uid, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.add("uid", String.valueOf(uid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Owner/getFriendGame")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Game>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Game>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Game>> result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Pages through Status entries for uid. All three fields use add on a fresh map, which leaves
     * one value each, the same as put would.
     */
    @Override
    public Future<?> getMyDync(int uid, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.add("uid", String.valueOf(uid));
        multimap.add("page", String.valueOf(page));
        multimap.add("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Other/getMyDync")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Status>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Status>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Status>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Same fields and Status list reply as getMyDync, but the request goes to an action under the
     * Owner path rather than Other.
     */
    @Override
    public Future<?> getOwnerDync(int uid, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.add("uid", String.valueOf(uid));
        multimap.add("page", String.valueOf(page));
        multimap.add("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Owner/getOwnerDync")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Status>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Status>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Status>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Same uid and paging fields as the Status lists, but the reply's data is parsed as a
     * List<Video>.
     */
    @Override
    public Future<?> getMyLike(int uid, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.add("uid", String.valueOf(uid));
        multimap.add("page", String.valueOf(page));
        multimap.add("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Other/getMyLike")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Video>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Video>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Video>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Sends its one field through setBodyParameter instead of a Multimap. The reply's data is a
     * single Home object, not a list.
     */
    @Override
    public Future<?> getOwnerInfo(int uid, final IxsazaResultListner resultListner) {
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/getOwnerInfo")
                .setBodyParameter("uid", String.valueOf(uid));
        return load.as(new TypeToken<IxsazaResult<Home>>() {
        }).setCallback(new FutureCallback<IxsazaResult<Home>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<Home> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * type is sent as its decimal text with no check here. Whatever the value, the reply is parsed
     * as a List<User>, and paging uses the same page and limit fields as elsewhere.
     */
    @Override
    public Future<?> getFollowsOrFansList(int uid, int type, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("type", String.valueOf(type));
        multimap.add("page", String.valueOf(page));
        multimap.add("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/getFollowsOrFansListAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Fetches one Video by vid. As with the other optional uid fields, -1 drops uid from the body,
     * so the request then carries only vid.
     */
    @Override
    public Future<?> getVideoDetail(int uid, int vid, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        if (uid != -1)
            multimap.put("uid", String.valueOf(uid));
        multimap.put("vid", String.valueOf(vid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Video/getVideoDetailAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<Video>>() {
        }).setCallback(new FutureCallback<IxsazaResult<Video>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<Video> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Only the video id is sent, under vid, with no position or paging. The reply's data is parsed
     * as a List<User>.
     */
    @Override
    public Future<?> getNearPersonPlaySameGame(int vid, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("vid", String.valueOf(vid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/getNearPersonPlaySameGameAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Searches games by keyword with paging and parses a List<Game>. A uid of -1 leaves uid out,
     * and the keyword string is sent as given.
     */
    @Override
    public Future<?> searchGames(int uid, String keyword, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        if (uid != -1)
            multimap.put("uid", String.valueOf(uid));
        multimap.put("keyword", keyword);
        multimap.add("page", String.valueOf(page));
        multimap.add("limit", String.valueOf(limit));
        // Debug log of the URL string that the next request uses. If the endpoint changes, both
        // strings need to change together for the log to stay accurate.
        LogUtil.log(Log.DEBUG, "SearchGames", "http://www.game-portal.example/index.php?s=/API/Category/searchGamesAPI");
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Category/searchGamesAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Game>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Game>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Game>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    @Override
    public Future<?> getCategory(IxsazaResultListner resultListner) {
        return null;
    }

    /**
     * One endpoint serves two result shapes, so type picks the TypeToken before sending: 1 parses
     * the data as a List<Video> and 2 as a List<User>. Every field, type included, goes in the
     * body in both cases. Any other type sends no request and returns null, so the listener is
     * never called. Example: type 5 returns null after a WARN line, while type 3 returns null with
     * no log at all.
     */
    @Override
    public Future<?> search(int uid, int type, String keyword, int limit, int page, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("type", String.valueOf(type));
        multimap.put("keyword", keyword);
        multimap.put("limit", String.valueOf(limit));
        multimap.put("page", String.valueOf(page));
        // Stays null unless one of the two request branches runs and stores its Future here.
        Future<?> result = null;
        if (type == 1) {
            final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Video/serachAPI")
                    .setBodyParameters(multimap);
            // Here, and in the type 2 branch, the local result assigned from setCallback is the
            // Future; the callback's own parameter of the same name shadows it only inside
            // onCompleted.
            result = load.as(new TypeToken<IxsazaResult<List<Video>>>() {
            }).setCallback(new FutureCallback<IxsazaResult<List<Video>>>() {
                @Override
                public void onCompleted(Exception e, IxsazaResult<List<Video>> result) {
                    callBack(resultListner, result, e);
                }
            });
        } else if (type == 2) {
            final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Video/serachAPI")
                    .setBodyParameters(multimap);
            result = load.as(new TypeToken<IxsazaResult<List<User>>>() {
            }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
                @Override
                public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                    callBack(resultListner, result, e);
                }
            });
        } else if (type != 3) {
            // A warning only. No request is sent on this path, so the method returns the null set
            // above.
            LogUtil.log(Log.WARN, "serachVideo", "未知参数 : type = " + type);
        }
        return result;
    }

    /**
     * Ranking for one user within one game. uid and gid are both always sent, with no -1 handling,
     * and the reply is a List<User>.
     */
    @Override
    public Future<?> getUserRanking(int uid, int gid, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("gid", String.valueOf(gid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/getUserRankingAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Suggestions for one video, sent under the field vid and parsed as a List<Video>. Another
     * method with the same name takes two ints, so the argument count decides which one runs.
     */
    @Override
    public Future<?> getYouWillLikeVideo(int videoId, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("vid", String.valueOf(videoId));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Video/getYouWillLikeVideoAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Video>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Video>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Video>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    @Override
    public Future<?> uploadOtherVideo(int uid, String url, String title, int cid, int ccid, String content, String length, int toid, String width, String height, IxsazaResultListner resultListner) {
        return null;
    }

    @Override
    public Future<?> getYouWillLikeVideo(int uid, int taskid, IxsazaResultListner resultListner) {
        return null;
    }

    @Override
    public Future<?> cancelUpload(int uid, int taskid, IxsazaResultListner resultListner) {
        return null;
    }

    @Override
    public Future<?> mergeUploadOver(int uid, int taskid, IxsazaResultListner resultListner) {
        return null;
    }

    @Override
    public Future<?> uploadVideo(int uid, int taskid, IxsazaResultListner resultListner) {
        return null;
    }

    @Override
    public Future<?> uploadVideoTask(int uid, String title, int cid, int ccid, String remark, String tag, String type, String length, String filename, String size, int count, String ext, int width, int height, int form, IxsazaResultListner resultListner) {
        return null;
    }

    /**
     * Deletes by uid and vid. Only success or failure matters to the client, so the reply is the
     * raw IxsazaResult.
     */
    @Override
    public Future<?> delMyVideo(int uid, int vid, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("vid", String.valueOf(vid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Video/delMyVideoAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Same two fields and raw reply as delMyVideo, sent to the sendFollowerVideoAPI action.
     */
    @Override
    public Future<?> sendFollowerVideo(int uid, int vid, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("vid", String.valueOf(vid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Video/sendFollowerVideoAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * type must be exactly "collect" or "cancel", and the check is case-sensitive. Any other
     * string sends nothing and returns null without calling the listener, and a null type throws
     * NullPointerException at the equals call. The map is filled before the check, so on the
     * rejected path it is built but never sent.
     */
    @Override
    public Future<?> collectOrCancelCollectVideo(int uid, int vid, String type, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("vid", String.valueOf(vid));
        multimap.put("type", type);
        Future<?> result = null;
        if (type.equals("collect") || type.equals("cancel")) {
            final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Video/collectOrCancelCollectVideoAPI")
                    .setBodyParameters(multimap);
            // Returns directly from this branch. The result variable is only returned on the
            // warning path, where it is still null.
            return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
                @Override
                public void onCompleted(Exception e, IxsazaResult result) {
                    callBack(resultListner, result, e);
                }
            });
        } else {
            LogUtil.log(Log.WARN, "collectOrCancelCollectVideo", "未知参数 : type = " + type);
        }

        return result;
    }

    /**
     * Pages through comments of one video, parsed as a List<VideoComment>. The Java parameters
     * come as limit before page, and both are sent as named fields.
     */
    @Override
    public Future<?> getVideoComment(int vid, int limit, int page, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("vid", String.valueOf(vid));
        multimap.put("limit", String.valueOf(limit));
        multimap.put("page", String.valueOf(page));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/VideoComment/getVideoCommentAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<VideoComment>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<VideoComment>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<VideoComment>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Posts a video comment and parses the reply's data as a raw JsonObject, so the caller reads
     * whatever fields it carries. content goes through String.valueOf, so a null content is sent
     * as the text "null" rather than being left out.
     */
    @Override
    public Future<?> comment(int uid, int vid, int from, int toUid, String content, int type, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("vid", String.valueOf(vid));
        multimap.put("from", String.valueOf(from));
        multimap.put("content", String.valueOf(content));
        multimap.put("type", String.valueOf(type));
        // touid is sent only when type is 2, and for any other type toUid is ignored. Example:
        // type 1 with toUid 42 sends uid, vid, from, content and type only.
        if (type == 2)
            multimap.put("touid", String.valueOf(toUid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/VideoComment/commentAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<JsonObject>>() {
        }).setCallback(new FutureCallback<IxsazaResult<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<JsonObject> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * The comment id travels under the plain key id, next to uid and vid. The reply is the raw
     * IxsazaResult.
     */
    @Override
    public Future<?> deleteVideoComment(int uid, int vid, int cmtid, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("vid", String.valueOf(vid));
        multimap.put("id", String.valueOf(cmtid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/VideoComment/delVideoCommentAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Here gid arrives as a String, while other methods take game ids as int, and it is sent
     * unchanged along with the type string. Nothing checks type on this side.
     */
    @Override
    public Future<?> addOrDelGame(int uid, String gid, String type, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("gid", gid);
        multimap.put("type", type);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/addOrDelGameAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Sends login, password and the numeric type as form fields in the POST body. On success the
     * data is parsed as a User.
     */
    @Override
    public Future<?> userLogin(String login, String password, int type, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("login", login);
        multimap.put("password", password);
        multimap.put("type", String.valueOf(type));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Login/loginAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<User>>() {
        }).setCallback(new FutureCallback<IxsazaResult<User>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<User> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Login with an external SDK token. type, access_token, openid and info are always added, and
     * info takes its value from the infos parameter.
     */
    @Override
    public Future<?> userThirdPartyLogin(String type, String accessToken, String openid, String expires_in, String infos, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("type", type);
        multimap.put("access_token", accessToken);
        multimap.put("openid", openid);
        // expires_in is optional: a null value drops the field instead of sending it.
        if (expires_in != null)
            multimap.put("expires_in", expires_in);
        multimap.put("info", infos);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Login/loginBySdk")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<User>>() {
        }).setCallback(new FutureCallback<IxsazaResult<User>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<User> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Which identity field is sent depends on type. Types 1 and 3 send uid, and every other type
     * sends username instead, so exactly one of the two is present. Example: type 2 sends type,
     * phone and username, while type 3 sends type, phone and uid. The TypeToken here has no type
     * argument, so it parses the same as IxsazaResult.class.
     */
    @Override
    public Future<?> sendPhoneCode(int type, String phone, int uid, String username, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("type", String.valueOf(type));
        multimap.put("phone", phone);
        if (type == 1 || type == 3) {
            multimap.put("uid", String.valueOf(uid));
        } else {
            multimap.put("username", username);
        }
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/sendPhoneCode")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult>() {
        }).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    @Override
    public Future<?> editUserFace(int uid, File file, final IxsazaResultListner resultListner) {
        // Compresses the chosen image inline, before the request is built, and uploads that copy
        // instead of the original. The copy always goes to the fixed name cropped_compress.jpeg
        // directly under the cache directory, and this method does not delete it afterwards.
        File compressFile = ImageUtil.getCompressImage(file.getAbsolutePath(), mContext.getCacheDir().getAbsolutePath() + "/cropped_compress.jpeg", mContext);
        // Builders.Any.M is the multipart builder state. uid goes as a text part, and the file
        // part is named after the returned file's own name.
        final Builders.Any.M load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/editUserFaceAPI")
                .setMultipartParameter("uid", String.valueOf(uid))
                .setMultipartFile(compressFile.getName(), compressFile);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * uidlist is sent as a single string that the caller builds. Nothing here splits or checks it,
     * and the reply is a List<User>.
     */
    @Override
    public Future<?> getUsersFace(String uidlist, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uidlist", uidlist);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/Other/getUserFaceByUidList")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * fields is passed through as one string next to uid, so any packing of several values into it
     * is left to the caller. The reply is the raw IxsazaResult.
     */
    @Override
    public Future<?> updateUserInfo(int uid, String fields, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("fields", fields);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/updateUserInfoAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Fetches one Status by did. The data is parsed as a single Status, not a list.
     */
    @Override
    public Future<?> getStatus(int did, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("did", String.valueOf(did));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Other/getOneDync")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<Status>>() {
        }).setCallback(new FutureCallback<IxsazaResult<Status>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<Status> result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Comments on a Status entry. The order of the Java parameters is did then uid, but both are
     * sent as named fields.
     */
    @Override
    public Future<?> commentDync(int did, int uid, int to_uid, String content, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("did", String.valueOf(did));
        // to_uid is sent only when it is positive, so 0 or any negative value leaves the field
        // out.
        if (to_uid > 0)
            multimap.put("to_uid", String.valueOf(to_uid));
        multimap.put("content", content);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Other/commentDync")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Removes a comment: the comment id goes under the key id, with uid beside it. The reply is
     * the raw IxsazaResult.
     */
    @Override
    public Future<?> deleteStatusComment(int uid, int commentId, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("id", String.valueOf(commentId));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Other/deleteComment")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Sends only limit, with no page, so each call gets the first limit entries as a List<Ad>.
     */
    @Override
    public Future<?> getAdvc(int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Other/getAdvc")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Ad>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Ad>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Ad>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Same single limit field as getAdvc, sent to an action under the Owner path and parsed as a
     * List<Notice>.
     */
    @Override
    public Future<?> getNotice(int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Owner/getNotice")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Notice>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Notice>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Notice>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * phonestr carries the phone numbers as one string that the caller builds. It is paged by page
     * and limit and parsed as a List<User>.
     */
    @Override
    public Future<?> getFriendByPhone(int uid, String phonestr, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("phonestr", phonestr);
        multimap.put("page", String.valueOf(page));
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Owner/getFriendByPhone")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Parameters come as limit then page. The callback names its argument response but passes it
     * to callBack like the others.
     */
    @Override
    public Future<?> getFriendBySystem(int uid, int limit, int page, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("limit", String.valueOf(limit));
        multimap.put("page", String.valueOf(page));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Owner/getFriendBySystem")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> response) {
                callBack(resultListner, response, e);
            }
        });
    }

    /**
     * Unlike searchGames, this always sends uid, even -1, along with keyword, limit and page.
     */
    @Override
    public Future<?> searchUser(int uid, String keyword, int page, int limit, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("keyword", keyword);
        multimap.put("limit", String.valueOf(limit));
        multimap.put("page", String.valueOf(page));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Other/searchUser")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Follows sendPhoneCode for types 1 and 3, but only type 2 adds username, so any other type
     * sends neither uid nor username. code is an int, so an entry such as 0123 parsed to an int
     * before the call is sent as 123.
     */
    @Override
    public Future<?> checkPhoneCode(int type, int code, String phone, int uid, String username, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("type", String.valueOf(type));
        multimap.put("code", String.valueOf(code));
        multimap.put("phone", phone);
        if (type == 1 || type == 3) {
            multimap.put("uid", String.valueOf(uid));
        } else if (type == 2) {
            multimap.put("username", username);
        }
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/checkPhoneCode")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Sends a single code field through setBodyParameter, and the reply is the raw IxsazaResult.
     */
    @Override
    public Future<?> registerSendEmail(String code, final IxsazaResultListner resultListner) {
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/registerSendEmail")
                .setBodyParameter("code", code);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * key, username and the new password are sent together as given, with no checks on this side.
     */
    @Override
    public Future<?> findPassword(String key, String username, String password, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("key", key);
        multimap.put("username", username);
        multimap.put("password", password);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/findPassword")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * type and value are sent unchanged, and client as its decimal text. The reply's data is
     * parsed as a plain String, not a User.
     */
    @Override
    public Future<?> userRegister(String type, String value, String password, int client, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("type", type);
        multimap.put("value", value);
        multimap.put("password", password);
        multimap.put("client", String.valueOf(client));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/registerAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<String>>() {
        }).setCallback(new FutureCallback<IxsazaResult<String>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<String> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * No body fields at all, so the builder stays at Builders.Any.B. The reply is parsed as a
     * List<Game>.
     */
    @Override
    public Future<?> getHotGames(final IxsazaResultListner resultListner) {
        final Builders.Any.B load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Category/getHotGamesAPI");
        return load.as(new TypeToken<IxsazaResult<List<Game>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Game>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Game>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Goes through a body map like the other calls. With uid -1 the map is empty, so the request
     * carries no fields.
     */
    @Override
    public Future<?> getDyncHotGames(int uid, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        if (uid != -1)
            multimap.put("uid", String.valueOf(uid));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Category/getDyncHotGamesAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Game>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Game>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Game>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * The game id goes under gid. The call is paged by page and limit, and the reply is parsed as
     * a List<Video>.
     */
    @Override
    public Future<?> getHotVideo(int gameId, int page, int limit, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("gid", String.valueOf(gameId));
        multimap.put("page", String.valueOf(page));
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Video/getHotVideoAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Video>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Video>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Video>> result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Same action as the overload without arguments. This one adds gid as a single body field.
     */
    @Override
    public Future<?> getHomeRanking(int gid, final IxsazaResultListner resultListner) {
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/User/getHomeRankingAPI")
                .setBodyParameter("gid", String.valueOf(gid));
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    @Override
    public Future<?> getHomeRanking(final IxsazaResultListner resultListner) {
        // Overload with no fields at all. It uses the plain builder state, like getHotGames, and
        // parses the same List<User> as the gid version.
        final Builders.Any.B load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/User/getHomeRankingAPI");
        return load.as(new TypeToken<IxsazaResult<List<User>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<User>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<User>> result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * followList is sent under the key fid as one string, and type as its decimal text. Nothing
     * here splits the list or checks type.
     */
    @Override
    public Future<?> followAndUnfollow(int uid, String followList, int type, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("type", String.valueOf(type));
        multimap.put("uid", String.valueOf(uid));
        multimap.put("fid", followList);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=API/User/followAndUnfollowAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Sends the position in fields named xpoint and ypoint, the same names getNearPerson uses. All
     * three fields are always sent.
     */
    @Override
    public Future<?> updateLocation(int uid, String xpoint, String ypoint, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("xpoint", xpoint);
        multimap.put("ypoint", ypoint);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/User/updateLocationAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Several fields are dropped by sentinel: uid -1, ext_id 0, and a null manuf or dr_model are
     * left out, while platform and xg_token are always added. Example: uid -1, ext_id 0, manuf
     * null and dr_model "X" send platform, xg_token and dr_model only.
     */
    @Override
    public Future<?> saveObject(int uid, String platform, String xg_token, int ext_id, String manuf, String dr_model, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        if (uid != -1)
            multimap.put("uid", String.valueOf(uid));
        multimap.put("platform", platform);
        multimap.put("xg_token", xg_token);
        if (ext_id != 0)
            multimap.put("ext_id", String.valueOf(ext_id));
        if (manuf != null)
            multimap.put("manuf", manuf);
        if (dr_model != null)
            multimap.put("dr_model", dr_model);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Other/saveObject")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * applist goes as one string beside uid, and the reply is the raw IxsazaResult.
     */
    @Override
    public Future<?> compareAppList(int uid, String applist, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("applist", applist);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Other/compareAppList")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListner, result, e);
            }
        });
    }

    /**
     * Unlike userThirdPartyLogin, this always sends expires_in, as the decimal text of
     * expiredTime, even when it is 0.
     */
    @Override
    public Future<?> bindSocial(int userId, String type, String openid, String accessToken, int expiredTime, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(userId));
        multimap.put("type", type);
        multimap.put("openid", openid);
        multimap.put("access_token", accessToken);
        multimap.put("expires_in", String.valueOf(expiredTime));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/sdkBindAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Sends only uid and type, and the reply is the raw IxsazaResult.
     */
    @Override
    public Future<?> unbindSocial(int userId, String type, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(userId));
        multimap.put("type", type);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/removeBindAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Sends the game id under gid, and the reply's data is parsed as a single GameInfo.
     */
    @Override
    public Future<?> getGameInfo(int gameId, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("gid", String.valueOf(gameId));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Category/getGameInfoAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<GameInfo>>() {
        }).setCallback(new FutureCallback<IxsazaResult<GameInfo>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<GameInfo> result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Sends uid, gid and content as given, and the reply is the raw IxsazaResult.
     */
    @Override
    public Future<?> commentGame(int uid, int gid, String content, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("gid", String.valueOf(gid));
        multimap.put("content", content);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Category/commentGameAPI")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Paged by page and limit, and parsed as a List<GameComment>.
     */
    @Override
    public Future<?> getGameComments(int gid, int page, int limit, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("gid", String.valueOf(gid));
        multimap.put("page", String.valueOf(page));
        multimap.put("limit", String.valueOf(limit));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Category/getGameCommentsAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<GameComment>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<GameComment>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<GameComment>> result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Sends uid and phone, and the reply is the raw IxsazaResult.
     */
    @Override
    public Future<?> updateUserStu(int uid, String phone, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("phone", phone);
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/updateUserStu")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Sends only uid, as a single body field through setBodyParameter, and the reply is the raw
     * IxsazaResult.
     */
    @Override
    public Future<?> loginOut(int uid, final IxsazaResultListner resultListener) {
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Login/updateUserStu")
                .setBodyParameter("uid", String.valueOf(uid));
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Uploads a compressed copy of an image and removes that copy afterwards; the reply's data is
     * a JsonObject. Each call works in its own cache subdirectory named by a random UUID, so two
     * uploads running at once never write the same cropped_compress.jpeg.
     */
    @Override
    public Future<?> uploadImg(int uid, File file, final IxsazaResultListner resultListener) {
        final File compressDir = new File(mContext.getCacheDir(), UUID.randomUUID().toString());
        // Creates the directory, with any missing parents, before the compressor is pointed at a
        // path inside it.
        compressDir.mkdirs();
        final File compressFile = ImageUtil.getCompressImage(file.getAbsolutePath(), compressDir.getAbsolutePath() + "/cropped_compress.jpeg", mContext);
        final Builders.Any.M load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Owner/uploadImg")
                .setMultipartParameter("uid", String.valueOf(uid))
                .setMultipartFile(compressFile.getName(), compressFile);
        return load.as(new TypeToken<IxsazaResult<JsonObject>>() {
        }).setCallback(new FutureCallback<IxsazaResult<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<JsonObject> response) {
                // Deletes the compressed file only when it really lies in this call's directory,
                // so a file returned from somewhere else is never removed here.
                if (compressDir.equals(compressFile.getParentFile())) {
                    compressFile.delete();
                }
                // Runs on success and on failure alike, before the listener is told. File.delete
                // removes a directory only when it is empty, so it works only after the file above
                // is gone.
                compressDir.delete();
                callBack(resultListener, response, e);
            }
        });
    }

    /**
     * Sends the image id under img_id along with uid, and the reply is the raw IxsazaResult.
     */
    @Override
    public Future<?> delImg(int uid, int img_id, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("img_id", String.valueOf(img_id));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Owner/deleteImg")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * Same two fields as delImg, sent to the selectImg action, and the reply is the raw
     * IxsazaResult.
     */
    @Override
    public Future<?> selectImg(int uid, int img_id, final IxsazaResultListner resultListener) {
        Multimap multimap = new Multimap();
        multimap.put("uid", String.valueOf(uid));
        multimap.put("img_id", String.valueOf(img_id));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Owner/selectImg")
                .setBodyParameters(multimap);
        return load.as(IxsazaResult.class).setCallback(new FutureCallback<IxsazaResult>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult result) {
                callBack(resultListener, result, e);
            }
        });
    }

    /**
     * A uid of -1 leaves uid out, type is always sent, and the reply's data is parsed as a
     * List<Game>.
     */
    @Override
    public Future<?> getHotRankingGame(int uid, int type, final IxsazaResultListner resultListner) {
        Multimap multimap = new Multimap();
        if (uid != -1)
            multimap.put("uid", String.valueOf(uid));
        multimap.put("type", String.valueOf(type));
        final Builders.Any.U load = Ion.with(mContext).load("POST", "http://www.game-portal.example/index.php?s=/API/Category/getHotRankingGamesAPI")
                .setBodyParameters(multimap);
        return load.as(new TypeToken<IxsazaResult<List<Game>>>() {
        }).setCallback(new FutureCallback<IxsazaResult<List<Game>>>() {
            @Override
            public void onCompleted(Exception e, IxsazaResult<List<Game>> result) {
                callBack(resultListner, result, e);
            }
        });
    }


}
