/*
 * Declares the web service endpoints of the app and the asynchronous calls made against them. The
 * URL constants join one shared prefix with a route string, grouped by area: login and
 * registration, profile, discovery, video, games, social feeds, nearby users and third-party
 * accounts. Each call method takes its request fields as plain parameters and ends with an
 * IxsazaResultListner, whose callBack takes an IxsazaResult and whose exception takes an
 * Exception. It returns a Future<?> from the AndroidAsync library that the caller can keep while
 * the request is pending.
 */
package com.ixsaza.app.api;

import com.koushikdutta.async.future.Future;

import java.io.File;

public interface IxsazaAPI {

	/**
	 * 基础网站和路径URL
	 */
	public static final String LOGO_URL = "http://www.gamecast.example/index.php?s=/Public/Home/images/logo.png";

	/**
	 * Site root without the index.php entry point, so a route appended here would form a path
	 * rather than an s parameter.
	 */
	public static final String WEB_URL = "http://www.gamecast.example";
	/**
	 * Every endpoint below is this prefix plus a route, and since the prefix ends in ?s= the route
	 * becomes the value of the s query parameter. Routes are appended exactly as written, some
	 * with a leading slash and some without, so USER_LOGIN ends in ?s=API/Login/loginAPI while
	 * USER_REGISTER ends in ?s=/API/Login/registerAPI. All parts are literals, so each sum is a
	 * compile-time constant that Java inlines into calling classes, and changing a URL means
	 * rebuilding those classes.
	 */
	public static final String BASE_URL = "http://www.gamecast.example/index.php?s=";
	/**
	 * Not built from BASE_URL: it points at a different host and uses a path-style route with no s
	 * parameter.
	 */
	public static final String EVENT_SIGN_IN = "http://192.168.1.130/work/web/APP/Login/index";

	public static final String MESSAGE_URL = "http://msg.gamecast.example:889";

	/**
	 * 登录注册
	 */
	public static final String USER_LOGIN = BASE_URL + "API/Login/loginAPI";
	public static final String USER_THIRD_PARTY_LOGIN = BASE_URL
			+ "API/Login/loginBySdk";
	public static final String USER_REGISTER = BASE_URL
			+ "/API/Login/registerAPI";
	public static final String REGISTER_SEND_EMAIL = BASE_URL
			+ "/API/Login/registerSendEmail";
	public static final String FIND_PASS_WORD = BASE_URL
			+ "/API/Login/findPassword";
	public static final String SEND_PHONE_CODE = BASE_URL
			+ "/API/Login/sendPhoneCode";
	public static final String CHECK_PHONE_CODE = BASE_URL
			+ "/API/Login/checkPhoneCode";
	public static final String LOGIN_OUT = BASE_URL + "/API/Login/loginOut";
	public static final String UPDATE_USER_STU = BASE_URL
			+ "/API/Login/updateUserStu";

	/**
	 * 个人资料
	 */
	public static final String GET_USER_INFO = BASE_URL
			+ "API/User/getUserInfoByParamAPI";
	public static final String GET_OWNER_INFO = BASE_URL
			+ "API/User/getOwnerInfo";
	public static final String UPDATE_USER_INFO = BASE_URL
			+ "API/User/updateUserInfoAPI";
	public static final String EDIT_USER_FACE = BASE_URL
			+ "API/User/editUserFaceAPI";
	public static final String EDIT_USER_PASSWORD = BASE_URL
			+ "API/User/editPasswordAPI";
	public static final String FOLLOW_AND_UNFOLLOW = BASE_URL
			+ "API/User/followAndUnfollowAPI";
	public static final String ADD_OR_DEL_GAME = BASE_URL
			+ "API/User/addOrDelGameAPI";

	/**
	 * 发现
	 */
	public static final String SEARCH_USER = BASE_URL + "/API/Other/searchUser";
	public static final String COMPARE_APP_LIST = BASE_URL
			+ "/API/Other/compareAppList";
	/**
	 * Listed under discovery, yet its route sits under API/User, like GET_NEAR_PERSON and GET_AD.
	 */
	public static final String UPDATE_LOCATION = BASE_URL
			+ "/API/User/updateLocationAPI";
	public static final String GET_NEAR_PERSON = BASE_URL
			+ "API/User/getNearPersonAPI";
	public static final String GET_ADVC = BASE_URL + "/API/Other/getAdvc";
	public static final String GET_AD = BASE_URL + "API/User/getAdAPI";
	public static final String UPLOAD_IMAGE = BASE_URL
			+ "API/Video/uploadImageAPI";
	public static final String GET_NOTICE = BASE_URL + "/API/Owner/getNotice";
	public static final String GET_FRIEND_BY_PHONE = BASE_URL
			+ "/API/Owner/getFriendByPhone";
	public static final String GET_FRIEND_BY_SYSTEM = BASE_URL
			+ "/API/Owner/getFriendBySystem";

	/**
	 * 视频
	 */
	public static final String GET_VIDEOS_BY_CATEGORY = BASE_URL
			+ "API/Other/getListByClass";
	public static final String GET_HOME_CATEGORY_VIDEOS = BASE_URL
			+ "API/Other/getClassByOrder";
	public static final String UPLOAD_VIDEO = BASE_URL
			+ "API/Video/uploadVideoAPI";
	public static final String GET_YOU_WILL_LIKE_VIDEO = BASE_URL
			+ "API/Video/getYouWillLikeVideoAPI";
	public static final String GET_USER_RANKING = BASE_URL
			+ "API/User/getUserRankingAPI";
	public static final String GET_HOT_RANKING_GAMES = BASE_URL
			+ "/API/Category/getHotRankingGamesAPI";
	public static final String GET_HOME_RANKING = BASE_URL
			+ "/API/User/getHomeRankingAPI";
	public static final String VIDEO_COMMENT = BASE_URL
			+ "API/VideoComment/commentAPI";
	public static final String UPLOAD_IMG = BASE_URL + "/API/Owner/uploadImg";
	public static final String DELETE_IMG = BASE_URL + "/API/Owner/deleteImg";
	public static final String SELECT_IMG = BASE_URL + "/API/Owner/selectImg";
	public static final String GET_USER_FRIEND_GAMES = BASE_URL
			+ "API/Owner/getFriendGame";
	public static final String GET_OTHER_VIDEO = BASE_URL
			+ "API/Video/getOtherVideoAPI";
	public static final String DEL_MY_VIDEO = BASE_URL
			+ "API/Video/delMyVideoAPI";
	public static final String UPLOAD_OVER = BASE_URL
			+ "API/Video/isUploadOverAPI";
	public static final String GET_HOT_VIDEO = BASE_URL
			+ "/API/Video/getHotVideoAPI";
	public static final String GET_USERS_FACE = BASE_URL
			+ "API/Other/getUserFaceByUidList";
	public static final String DELETE_VIDEO_COMMENT = BASE_URL
			+ "API/VideoComment/delVideoCommentAPI";
	public static final String GET_VIDEO_COMMENT = BASE_URL
			+ "API/VideoComment/getVideoCommentAPI";
	public static final String GET_MY_VIDEO = BASE_URL
			+ "API/Video/getMyVideoAPI";
	public static final String SEND_FOLLOWER_VIDEO = BASE_URL
			+ "API/Video/sendFollowerVideoAPI";
	public static final String GET_VIDEO_DETAIL = BASE_URL
			+ "API/Video/getVideoDetailAPI";
	public static final String COLLECT_OR_CANCEL_COLLECT_VIDEO = BASE_URL
			+ "API/Video/collectOrCancelCollectVideoAPI";
	public static final String VIDEO_SEARCH = BASE_URL
			+ "API/Video/serachAPI";
	public static final String GET_MY_LIKE = BASE_URL+"API/Other/getMyLike";

	/**
	 * 游戏
	 */
	public static final String GET_CATEGORY = BASE_URL
			+ "API/Category/getCategoryAPI";
	public static final String GET_HOT_GAMES = BASE_URL
			+ "/API/Category/getHotGamesAPI";
	public static final String COMMENT_GAME = BASE_URL
			+ "/API/Category/commentGameAPI";
	public static final String GET_GAME_INFO = BASE_URL
			+ "/API/Category/getGameInfoAPI";
	public static final String GET_GAME_COMMENTS = BASE_URL
			+ "/API/Category/getGameCommentsAPI";
	public static final String SEARCH_GAMES = BASE_URL
			+ "/API/Category/searchGamesAPI";
	public static final String GET_DYNC_HOT_GAMES = BASE_URL
			+ "/API/Category/getDyncHotGamesAPI";
	/**
	 * 社交-动态
	 */
	public static final String GET_MY_DYNC = BASE_URL + "API/Other/getMyDync";
	public static final String SAVE_OBJECT = BASE_URL
			+ "/API/Other/saveObject";
	public static final String GET_OWNER_DYNC = BASE_URL
			+ "API/Owner/getOwnerDync";
	public static final String GET_FOLLOWSORFANS_LIST = BASE_URL
			+ "API/User/getFollowsOrFansListAPI";
	public static final String GET_STATUS = BASE_URL + "/API/Other/getOneDync";
	public static final String COMMENT_DYNC = BASE_URL + "/API/Other/commentDync";
	public static final String DELETE_STATUS_COMMENT = BASE_URL+"/API/Other/deleteComment";
	
	/**
	 * 社交-陌陌
	 */
	public static final String GET_NEAR_PERSON_PLAY_SAME_GAME = BASE_URL
			+ "API/User/getNearPersonPlaySameGameAPI";
	public static final String UPLOA_DVIDEO_TASK = BASE_URL
			+ "API/Video/uploadVideoTaskAPI";
	

	/**
	 * 第三方、
	 */
	public static final String BIND_SOCIAL = BASE_URL
			+ "/API/Login/sdkBindAPI";
	public static final String UNBIND_SOCIAL = BASE_URL
			+ "/API/Login/removeBindAPI";
	public static final String GET_USER_PALY_GAME = BASE_URL
			+ "API/User/getUserPlayGamesAPI";
	public static final String CONVERT_VIDEO = BASE_URL + "API/Other/movToComp";

	public static final String CANCEL_UPLOAD = BASE_URL + "API/Video/cancelUploadAPI";

	/**
	 * The add-or-remove choice travels in isAdd as a String rather than a boolean, and gameId is a
	 * String here although commentGame, getGameInfo and getGameComments take an int.
	 */
	public Future<?> addOrDelGame(int uid, String gameId, String isAdd,
			IxsazaResultListner listener);

	/**
	 * Identifies the provider by the int type, while unbindSocial and userThirdPartyLogin identify
	 * it by a String sdk, so the same provider is passed in two forms.
	 */
	public Future<?> bindSocial(int uid, String openId, String token,
			String nickname, int type, IxsazaResultListner listener);

	public Future<?> cancelUpload(int uid, int videoId,
			IxsazaResultListner listener);

	/**
	 * The code is an int here but a String in findPassword; type and email appear in the same
	 * order as in sendPhoneCode.
	 */
	public Future<?> checkPhoneCode(int uid, int phoneCode, String password,
			int type, String email, IxsazaResultListner listener);

	public Future<?> collectOrCancelCollectVideo(int uid, int videoId,
			String collectState, IxsazaResultListner listener);

	/**
	 * Five ints precede the text, so exchanging videoId, parentId or replyUserId still compiles;
	 * only argument order tells them apart, and type comes after the text.
	 */
	public Future<?> comment(int uid, int videoId, int parentId,
			int replyUserId, String comment, int type,
			IxsazaResultListner listener);

	public Future<?> commentDync(int uid, int dyncId, int toUserId,
			String cont, IxsazaResultListner listener);

	public Future<?> commentGame(int uid, int gameId, String content,
			IxsazaResultListner listener);

	public Future<?> compareAppList(int uid, String appList,
			IxsazaResultListner listener);

	public Future<?> delImg(int uid, int imgId, IxsazaResultListner listener);

	public Future<?> delMyVideo(int uid, int videoId,
			IxsazaResultListner listener);

	/**
	 * Takes only the comment id, whereas deleteVideoComment below also needs the video id.
	 */
	public Future<?> deleteStatusComment(int uid, int commentId,
			IxsazaResultListner listener);

	public Future<?> deleteVideoComment(int uid, int videoId, int commentId,
			IxsazaResultListner listener);

	/**
	 * Sends a local File rather than a URL or bytes, as uploadImg does.
	 */
	public Future<?> editUserFace(int uid, File face,
			IxsazaResultListner listener);

	public Future<?> editUserPassword(int uid, String oldPassword,
			String newPassword, IxsazaResultListner listener);

	/**
	 * Unlike most calls here, the user id is a String, and so is phoneCode.
	 */
	public Future<?> findPassword(String uid, String phoneCode,
			String password, IxsazaResultListner listener);

	/**
	 * followUid is a String and followState an int, the opposite typing from the String flags in
	 * addOrDelGame and collectOrCancelCollectVideo.
	 */
	public Future<?> followAndUnfollow(int uid, String followUid,
			int followState, IxsazaResultListner listener);

	public Future<?> getAdvc(int type, IxsazaResultListner listener);

	public Future<?> getCategory(IxsazaResultListner listener);

	public Future<?> getDyncHotGames(int uid, IxsazaResultListner listener);

	/**
	 * Takes two user ids, uid and accessUid, ahead of the page, as getHotVideo, getMyDync,
	 * getMyLike, getMyVideo and getUserPlayGames also do; both are ints, so passing them in the
	 * wrong order still compiles.
	 */
	public Future<?> getFollowsOrFansList(int uid, int accessUid, int list,
			int page, IxsazaResultListner listener);

	/**
	 * The phone numbers arrive as one String rather than a collection, as do appList in
	 * compareAppList and the id list in getUsersFace.
	 */
	public Future<?> getFriendByPhone(int uid, String phones, int follow,
			int page, IxsazaResultListner listener);

	public Future<?> getFriendBySystem(int uid, int types, int page,
			IxsazaResultListner listener);

	public Future<?> getFriendGames(int uid, IxsazaResultListner listener);

	public Future<?> getGameComments(int uid, int gameId, int page,
			IxsazaResultListner listener);

	public Future<?> getGameInfo(int gameId, IxsazaResultListner listener);

	/**
	 * Overloaded with a listener-only form below that sends no uid.
	 */
	public Future<?> getHomeRanking(int uid, IxsazaResultListner listener);

	public Future<?> getHomeRanking(IxsazaResultListner listener);

	public Future<?> getHotGames(IxsazaResultListner listener);

	public Future<?> getHotRankingGame(int uid, int page,
			IxsazaResultListner listener);

	public Future<?> getHotVideo(int uid, int accessUid, int page,
			IxsazaResultListner listener);

	public Future<?> getMyDync(int uid, int accessUid, int page,
			IxsazaResultListner listener);

	public Future<?> getMyLike(int uid, int accessUid, int page,
			IxsazaResultListner listener);

	public Future<?> getMyVideo(int uid, int accessUid, int page,
			IxsazaResultListner listener);

	/**
	 * Coordinates are Strings, longitude before latitude, here and in updateLocation; here both
	 * precede type and page.
	 */
	public Future<?> getNearPerson(int uid, String longitude, String latitude,
			int type, int page, IxsazaResultListner listener);

	public Future<?> getNearPersonPlaySameGame(int uid,
			IxsazaResultListner listener);

	public Future<?> getNotice(int uid, IxsazaResultListner listener);

	public Future<?> getOwnerDync(int uid, int zmoid, int page,
			IxsazaResultListner listener);

	public Future<?> getOwnerInfo(int uid, IxsazaResultListner listener);

	public Future<?> getStatus(int dyncId, IxsazaResultListner listener);

	/**
	 * Overloaded with the next method; the two differ only in how many Strings come before the
	 * listener, two here and three there, so one extra argument silently selects the other
	 * overload.
	 */
	public Future<?> getUserInfo(String userId, String url,
			IxsazaResultListner listener);

	public Future<?> getUserInfo(String account, String token, String type,
			IxsazaResultListner listener);

	public Future<?> getUserPlayGames(int uid, int accessUid, int page,
			IxsazaResultListner listener);

	public Future<?> getUserRanking(int uid, int rankingCode,
			IxsazaResultListner listener);

	public Future<?> getUsersFace(String uidList,
			IxsazaResultListner listener);

	public Future<?> getVideoComment(int uid, int videoId, int page,
			IxsazaResultListner listener);

	public Future<?> getVideoDetail(int uid, int videoId,
			IxsazaResultListner listener);

	public Future<?> getVideosByCategory(int uid, int categoryId, int page,
			IxsazaResultListner listener);

	/**
	 * Overloaded with a form below that takes no page.
	 */
	public Future<?> getYouWillLikeVideo(int uid, int page,
			IxsazaResultListner listener);

	public Future<?> getYouWillLikeVideo(int uid,
			IxsazaResultListner listener);

	public Future<?> loginOut(int uid, IxsazaResultListner listener);

	public Future<?> mergeUploadOver(int uid, int videoId,
			IxsazaResultListner listener);

	public Future<?> registerSendEmail(String userId,
			IxsazaResultListner listener);

	public Future<?> saveObject(int uid, String cont, String objId,
			int objType, String contEn, String images,
			IxsazaResultListner listener);

	/**
	 * search, searchGames and searchUser all take page then count, both ints, so their order must
	 * match the declaration.
	 */
	public Future<?> search(int uid, int type, String keyword, int page,
			int count, IxsazaResultListner listener);

	public Future<?> searchGames(int uid, String keyWords, int page,
			int count, IxsazaResultListner listener);

	public Future<?> searchUser(int uid, String keyword, int page, int count,
			IxsazaResultListner listener);

	public Future<?> selectImg(int uid, int page,
			IxsazaResultListner listener);

	public Future<?> sendFollowerVideo(int uid, int videoId,
			IxsazaResultListner listener);

	public Future<?> sendPhoneCode(int uid, String phone, int type,
			String email, IxsazaResultListner listener);

	public Future<?> unbindSocial(int uid, String sdk,
			IxsazaResultListner listener);

	public Future<?> updateLocation(int uid, String longitude,
			String latitude, IxsazaResultListner listener);

	public Future<?> updateUserInfo(int uid, String info,
			IxsazaResultListner listener);

	public Future<?> updateUserStu(int uid, String isActive,
			IxsazaResultListner listener);

	public Future<?> uploadImg(int uid, File file,
			IxsazaResultListner listener);

	/**
	 * duration is an int but fileSize a String; the ten values before the listener mix six Strings
	 * and four ints, so positional mistakes still compile.
	 */
	public Future<?> uploadOtherVideo(int uid, String fileMd5, String title,
			int cateId, int gameId, String url, String content,
			int duration, String fileSize, String contEn,
			IxsazaResultListner listener);

	public Future<?> uploadVideo(int uid, int videoId,
			IxsazaResultListner listener);

	/**
	 * Carries a whole upload description in one call: file identity through md5 and filename, part
	 * layout through totalPart and partSize, two keys, and the width and height. Among its fifteen
	 * values, title, content, tags, desc, taskKey and filename are adjacent Strings, so swapping
	 * any of them compiles.
	 */
	public Future<?> uploadVideoTask(int uid, String md5, int cateId,
			int gameId, String title, String content, String tags,
			String desc, String taskKey, String filename, int totalPart,
			String key, int partSize, int width, int height,
			IxsazaResultListner listener);

	public Future<?> userLogin(String account, String password, int type,
			IxsazaResultListner listener);

	public Future<?> userRegister(String name, String account, String password,
			int type, IxsazaResultListner listener);

	/**
	 * All five values are Strings, so only their order separates openId, token, sdk, photo and
	 * nickname.
	 */
	public Future<?> userThirdPartyLogin(String openId, String token,
			String sdk, String photo, String nickname,
			IxsazaResultListner listener);

}
