/*
 * Shows one user's profile screen. The user passed in the launching intent fills the header at
 * once, and a copy already stored in the local database fills the profile when one exists. A
 * server fetch then replaces both, saves the user and updates the user info held in chat and
 * message records. The real header sits behind the list, while a transparent spacer row of the
 * same height serves as the list header. Scrolling slides the header up and fades in the
 * action-bar background, using sizes measured once on the first window focus. Follow and unfollow
 * update the relationship code, follower count, buttons and menu locally after the server
 * confirms.
 */
package com.ixsaza.app.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.UserPhotosListAdapter;
import com.ixsaza.app.controller.UserProfileListAdapter;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.BlurUtil;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.ImageUtil;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.custom.TwoWayView;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "UserActivity";
	/**
	 * Replaced as a whole by the stored copy and later by the server result; every method reads
	 * whichever object is current.
	 */
	private User mUser;
	private ListView mProfileLv;
	private UserProfileListAdapter mUserProfileListAdapter;
	private TwoWayView mPhotosTwv;
	private TextView mAgeConstellationTv;
	private TextView mFollowingsCountTv;
	private TextView mFollowersCountTv;
	private TextView mLastDistanceSignedInTimeTv;
	private TextView mNicknameTv;
	private ImageView mAvatarIv;
	private DisplayImageOptions mAvatarOptions;
	/**
	 * Alpha runs from 0 to 255 and is driven by how far the spacer row has scrolled.
	 */
	private Drawable mActionBarBackgroundDrawable;
	/**
	 * mHeaderView is the visible header behind the list; mTransHeaderView is the transparent
	 * spacer added as the list header, so list rows start below the header.
	 */
	private View mHeaderView, mTransHeaderView;
	private TextView mTabProfileTv, mTabStatusTv, mTabVideoTv, mTabGameTv;
	private LinearLayout mTabLl, mOpLl;
	private TextView mChatTv, mFollowTv;
	private View mDividerV;
	/**
	 * Distance in pixels over which the action bar fades in; it stays 0 until onWindowFocusChanged
	 * measures the views.
	 */
	private int mHeaderHeight;
	/**
	 * Guards the one-time measuring in onWindowFocusChanged so that later focus changes do not
	 * redo it.
	 */
	private boolean mWindowFirstChanged=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_user);
		Intent intent=getIntent();
		if(intent.getExtras()!=null){
			mUser=intent.getExtras().getParcelable("user");
		}
		mActionBarBackgroundDrawable=getResources().getDrawable(R.drawable.ab_background_shape_ixsaza);
		// Starts fully transparent so the header shows through the action bar until the user
		// scrolls.
		mActionBarBackgroundDrawable.setAlpha(0);
		getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
		mProfileLv=(ListView)findViewById(R.id.user_profile_lv);
	        mHeaderView = findViewById(R.id.user_header_layout);
	    // Inflated with no parent, so its real height is set later to match mHeaderView.
	    mTransHeaderView = getLayoutInflater().inflate(R.layout.header_transparent, null, false);
	        mAvatarIv = (ImageView) mHeaderView.findViewById(R.id.user_avatar_iv);
		mNicknameTv = (TextView) mHeaderView.findViewById(R.id.user_nickname_tv);
		mAgeConstellationTv=(TextView)mHeaderView.findViewById(R.id.user_age_constellation_tv);
		mLastDistanceSignedInTimeTv=(TextView)mHeaderView.findViewById(R.id.user_last_distance_signed_in_time_tv);
		mFollowingsCountTv=(TextView)mHeaderView.findViewById(R.id.user_followings_count_tv);
		mFollowersCountTv=(TextView)mHeaderView.findViewById(R.id.user_followers_count_tv);
		mPhotosTwv=(TwoWayView)mHeaderView.findViewById(R.id.user_photos_twv);
		mTabLl=(LinearLayout)findViewById(R.id.user_tab_ll);
		mTabProfileTv=(TextView)findViewById(R.id.user_tab_profile_tv);
		mTabStatusTv=(TextView)findViewById(R.id.user_tab_status_tv);
	    mTabVideoTv=(TextView)findViewById(R.id.user_tab_video_tv);
	    mTabGameTv=(TextView)findViewById(R.id.user_tab_game_tv);
	    mOpLl=(LinearLayout)findViewById(R.id.user_op_ll);
	    mChatTv=(TextView)findViewById(R.id.user_chat_tv);
	    mDividerV=findViewById(R.id.user_op_divider_v);
	    mFollowTv=(TextView)findViewById(R.id.user_follow_tv);
	    
		// Avatar options show the round default avatar while loading, for an empty URI and on
		// failure, cache in memory and on disk, and round the corners.
		mAvatarOptions=new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar_round_large) // resource or drawable
				.showImageForEmptyUri(R.drawable.default_avatar_round_large) // resource or drawable
				.showImageOnFail(R.drawable.default_avatar_round_large) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.user_avatar_corner_size))).build();
        mProfileLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                                
                        }
                        
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                // No children are laid out yet when visibleItemCount is 0, so the
                                // header is left untouched.
                                if (visibleItemCount != 0) {
                                        // The real header follows the spacer row up, but
                                        // calculateHeaderTranslation clamps it so part of it stays
                                        // on screen.
                                        int translation = calculateHeaderTranslation(view);
                                        ViewHelper.setTranslationY(mHeaderView, translation);
                                        View c = view.getChildAt(0);
		//如果第一项是header
		if (c != null && c.getTag() != null
				&& c.getTag().equals("header")) {
			// The spacer's top goes negative as it scrolls up, so negating it gives the distance
			// scrolled.
			int top = -c.getTop();
			LogUtil.log(4, "--------------", "" + top);
			// 根据header滚动距离计算ActionBar背景透明度
			float ratio = (float) Math.min(Math.max(top, 0), mHeaderHeight)
					/ mHeaderHeight;
			// Example: with mHeaderHeight 400 and top 100, ratio is 0.25 and alpha is 63; any top
			// of 400 or more clamps to 255.
			int newAlpha = (int) (ratio * 255);
			mActionBarBackgroundDrawable.setAlpha(newAlpha);
		}
                                }
                        }
                });
		// This tag must equal the one checked in onScroll, or the fade never runs.
		mTransHeaderView.setTag("header");
                // Passing false makes the spacer row unselectable.
                mProfileLv.addHeaderView(mTransHeaderView, null, false);
		// Starts with a null user so the list has an adapter before any profile data arrives; it
		// is replaced once a full user is available.
		mUserProfileListAdapter=new UserProfileListAdapter(this,null);
		mProfileLv.setAdapter(mUserProfileListAdapter);
		mFollowingsCountTv.setOnClickListener(this);
		mFollowersCountTv.setOnClickListener(this);
		mPhotosTwv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startPhotos(position);
			}
		});
	    mTabStatusTv.setOnClickListener(this);
	    mTabVideoTv.setOnClickListener(this);
	    mTabGameTv.setOnClickListener(this);
	    mChatTv.setOnClickListener(this);
	    mFollowTv.setOnClickListener(this);
	    // Avatar and nickname come from the intent's user, which is enough to draw the header
	    // straight away.
	    setUserBaseInfo();
	    // If the user is already stored, the stored copy fills the whole profile before the
	    // network reply arrives.
	    if(DaoFactory.getUserDao(this).isUserExist(mUser)){
	    		mUser=DaoFactory.getUserDao(this).getUserByUserId(mUser.getId());
	    		setUserProfile();
	    		mUserProfileListAdapter=new UserProfileListAdapter(this,mUser);
	    		mProfileLv.setAdapter(mUserProfileListAdapter);
	    }
		// Runs every time, whether or not a stored copy was found.
		getUserInfo();
	}

	private void startPhotos(int pos) {
		Intent intent = new Intent(this, PhotoViewActivity.class);
		// The photo list is cast to ArrayList as the extra requires; pos is the tapped index in
		// the photo strip.
		intent.putParcelableArrayListExtra("photos", (ArrayList<? extends Parcelable>)mUser.getPhotos());
		intent.putExtra("type", 0);
		intent.putExtra("pos", pos);
		startActivity(intent);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.user, menu);
	        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The unfollow item is hidden when signed out or when viewing one's own profile; otherwise
		// it shows only for relationship 1 or 3. supportInvalidateOptionsMenu in setRelationShip
		// makes this run again.
		MenuItem unfollowMi=menu.findItem(R.id.action_unfollow);
		if(unfollowMi!=null){
			if(Preference.isSignedIn(this)){
				if(Preference.getUserId(this)==mUser.getId()){
					unfollowMi.setVisible(false);
				}else{
					unfollowMi.setVisible(mUser.getRelationship()==1||mUser.getRelationship()==3);
				}
			}else{
				unfollowMi.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        // Home closes the screen and unfollow calls follow(false); both return true as
	        // handled, and anything else goes to the superclass.
	        switch(item.getItemId()){
	    		case android.R.id.home:
	    			finish();
	    			break;
	    		case R.id.action_unfollow:
	    			follow(false);
	    			break;
	    		default:
	    			return super.onOptionsItemSelected(item);
	        }
	        return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	        // The first focus gain comes after layout, so getHeight returns real sizes here; doing
	        // it only once keeps later focus changes from resetting them.
	        if(!mWindowFirstChanged){
	            	mWindowFirstChanged=true;
			// mHeaderHeight is then the header height minus the action bar and tab row, e.g. 600 −
			// 112 − 88 = 400 px. Any failure is printed and the sizes are left as they were.
			try{//设置透明头背景高度=头高度
		        	ViewGroup.LayoutParams lp=mTransHeaderView.getLayoutParams();
		        	lp.height=mHeaderView.getHeight();
		        	mTransHeaderView.setLayoutParams(lp);
		        	// height to fade (for layer alpha)
				mHeaderHeight = mHeaderView.getHeight()
						- getSupportActionBar().getHeight()//-ActionBar高度
						- mTabLl.getHeight();//-tabHeight!
				}catch(Exception e){
					e.printStackTrace();
				}
	        }
	}
	
	@Override
	public void onClick(View v) {
		// Chat and follow need a signed-in user and otherwise open sign-in; the two count views
		// open the user list with type 2 or 3.
		switch(v.getId()){
			case R.id.user_chat_tv:
				if(Preference.isSignedIn(this)){
					intentToChat();
				}else{
					intentToSignInUp();
				}
				break;
			case R.id.user_follow_tv:
				if(Preference.isSignedIn(this)){
					follow(true);
				}else{
					intentToSignInUp();
				}
				break;
			case R.id.user_followings_count_tv:
				intentToUsers(2);
				break;
			case R.id.user_followers_count_tv:
				intentToUsers(3);
				break;
			case R.id.user_tab_status_tv:
				intentToStatuses();
				break;
			case R.id.user_tab_video_tv:
				intentToVideos();
				break;
			case R.id.user_tab_game_tv:
				intentToGames();
				break;
		}
	}
	
        /**
         * topMargin is the highest point the header may reach, leaving two action-bar heights of
         * it visible. Example: header 600 and action bar 112 give −376, so a spacer top of −100
         * yields −100 and −500 yields −376. Once the spacer has scrolled out of view, topMargin is
         * used.
         */
        private int calculateHeaderTranslation(AbsListView scrollView) {
                int topMargin = -mHeaderView.getHeight() + getSupportActionBar().getHeight() * 2;
                int translation = topMargin;
                if (scrollView.getFirstVisiblePosition() == 0) {
                        View header = scrollView.getChildAt(0);
                        translation = Math.max(header.getTop(), topMargin);
                }
                return translation;
        }
	
	/**
	 * Builds the header background from the loaded avatar, blurred and darkened.
	 */
	private void setBackground(Bitmap avatarBitmap){
		if(avatarBitmap==null){//avatarBitmap为空
			return;
		}
		try{
			int width=mHeaderView.getWidth();
			int height=mHeaderView.getHeight();
			// Before layout the header reports 0, so the screen width and the action-bar plus
			// header height dimensions are used in its place.
			if(width==0||height==0){//如果头部View还没有尺寸
				//下面的变量是为了指定图片缩放大小而设
				DisplayMetrics dm=new DisplayMetrics();
				WindowManager wm =(WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
				width=dm.widthPixels;
				height=getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height)+getResources().getDimensionPixelSize(R.dimen.header_user_height);
			}
			//把头像大图缩放到头部一半大小(减小高斯算法的计算量)
			Bitmap scaledBitmap=ImageUtil.scaleCenterCrop(avatarBitmap, width / 2, height / 2);
			//先高斯模糊后加黑成半透明度
		    	Bitmap blurTransedBitmap=BlurUtil.blurImage(this, scaledBitmap, 4F, 8F, getResources().getColor(R.color.trans_black_9));
		    	mHeaderView.setBackgroundDrawable(new BitmapDrawable(getResources(), blurTransedBitmap));
		    	// Only blurTransedBitmap goes into the drawable; scaledBitmap is recycled here,
		    	// and any exception leaves the background unchanged.
		    	scaledBitmap.recycle();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setUserPhotos(List<Photo> photos) {
		// A null list leaves the current strip as it is; otherwise a new adapter is created on
		// each call.
		if (photos != null) {
			UserPhotosListAdapter upla = new UserPhotosListAdapter(this);
			mPhotosTwv.setAdapter(upla);
			upla.addAll(photos);
		}
	}
	
	/**
	 * Runs once from onCreate and again after the server reply, reloading the avatar each time.
	 */
	private void setUserBaseInfo(){
		if(mUser.getAvatar()!=null){
			String fullImgUrl=null;
			// Avatars not starting with "http:" or "https:" are treated as paths on the site and get
			// the host prepended.
			if(mUser.getAvatar().startsWith("http:")||mUser.getAvatar().startsWith("https:")){
				fullImgUrl=mUser.getAvatar();
			}else{
				fullImgUrl="http://www.gamesite.example"+mUser.getAvatar();
			}
			ImageLoader.getInstance().displayImage(fullImgUrl, mAvatarIv, mAvatarOptions, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The background is rebuilt only when the loader actually delivers a bitmap.
					if(loadedImage!=null){
						setBackground(loadedImage);
					}
				}
			});
		}
		if(mUser.getNickname()!=null){
			mNicknameTv.setText(mUser.getNickname());
		}
	}
	
	private void setUserProfile(){
		if(mUser.getBirthday()!=null){
			String age="";
			// Age 0 or below becomes empty, so age 25 with no star reads "25 | ".
			if(mUser.getAge()>0){
				age=String.valueOf(mUser.getAge());
			}
			String star="";
			if(mUser.getStar()!=null){
				star=mUser.getStar();
			}
			mAgeConstellationTv.setText(age+" | "+star);
		}
		// With no distance only the last sign-in time shows; otherwise it shows distance plus the
		// last sign-in time, or the register time when that is 0 or below. Times are multiplied by
		// 1000, which treats them as seconds.
		if(mUser.getDistance()<=0.0){
			mLastDistanceSignedInTimeTv.setText(DateUtil.getReadableDateTime(mUser.getLastSignedInTime()*1000L));
		}else{
			if(mUser.getLastSignedInTime()<=0){
				mLastDistanceSignedInTimeTv.setText(TextUtil.getReadableDistance(mUser.getDistance())+" | "+DateUtil.getReadableDateTime(mUser.getRegisterTime()*1000L));
			}else{
				mLastDistanceSignedInTimeTv.setText(TextUtil.getReadableDistance(mUser.getDistance())+" | "+DateUtil.getReadableDateTime(mUser.getLastSignedInTime()*1000L));
			}
		}
		mFollowingsCountTv.setText(getString(R.string.following)+mUser.getFollowingsCount());
		mFollowersCountTv.setText(getString(R.string.follower)+mUser.getFollowersCount());
		mTabStatusTv.setText(getString(R.string.user_tab_status)+"("+mUser.getStatusesCount()+")");
		mTabVideoTv.setText(getString(R.string.user_tab_video)+"("+mUser.getUploadsCount()+")");
		mTabGameTv.setText(getString(R.string.user_tab_game)+"("+mUser.getGamesCount()+")");
		setUserPhotos(mUser.getPhotos());
		// The adapter is handed the current user, and the relationship then sets the buttons and
		// menu.
		mUserProfileListAdapter.setUser(mUser);
		setRelationShip(mUser.getRelationship());
	}
	
	private void setRelationShip(int relationShip){
		// Relationships 1 and 3 hide the follow button and its divider, leaving only chat.
		boolean isFollowing=(relationShip==1||relationShip==3);
		mDividerV.setVisibility(isFollowing?View.GONE:View.VISIBLE);
		mFollowTv.setVisibility(isFollowing?View.GONE:View.VISIBLE);
		supportInvalidateOptionsMenu();
		// On one's own profile the chat and follow bar is hidden and the list's bottom padding
		// removed; otherwise the padding keeps the last rows clear of the bar.
		if(Preference.isSignedIn(this)&&Preference.getUserId(this)==mUser.getId()){
			mOpLl.setVisibility(View.GONE);
			mProfileLv.setPadding(0, 0, 0, 0);
			//自己看不到取消关注的菜单项
		}else{
			mOpLl.setVisibility(View.VISIBLE);
			mProfileLv.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.default_size));
		}
	}
	
	private void intentToUsers(int type){
		Intent intent=new Intent(this,UsersActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("user", mUser);
		startActivity(intent);
	}
	
	private void intentToStatuses(){
		Intent intent=new Intent(this,StatusesActivity.class);
		intent.putExtra("user", mUser);
		startActivity(intent);
	}
	
	private void intentToVideos(){
		Intent intent=new Intent(this,VideosActivity.class);
		intent.putExtra("type", 0);
		intent.putExtra("user", mUser);
		startActivity(intent);
	}
	
	private void intentToGames(){
		Intent intent=new Intent(this,GamesActivity.class);
		intent.putExtra("type", 3);
		intent.putExtra("user", mUser);
		startActivity(intent);
	}
	
	private void intentToChat(){
		Intent intent=new Intent(this,ChatActivity.class);
		intent.putExtra("user", mUser);
		startActivity(intent);
	}
	
	private void intentToSignInUp(){
		Toast.makeText(this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
		Intent intent=new Intent(this,SignInUpActivity.class);
		// Opens sign-in for a result with request code 1.
		startActivityForResult(intent, 1);
	}
	
	private void getUserInfo() {
		IxsazaAPI ixsaZaAPI = IxsazaAPIHttpImpl.getInstance();
		ixsaZaAPI.getUserInfo("uid", String.valueOf(mUser.getId()),String.valueOf(Preference.getUserId(this)),
			new IxsazaResultListner() {
				@Override
				public void callBack(IxsazaResult<?> result) {
					// Code 1 with a body rebuilds the views and adapter, then updates or inserts
					// the stored user and refreshes user info in chat and message records. Code
					// 301 shows a toast and closes the screen, and any other code shows the
					// server's message.
					if (result.getCode() == 1) {
						User user=(User)result.getBody();
						if(user!=null){
							mUser=user;
							setUserBaseInfo();
							setUserProfile();
							mUserProfileListAdapter=new UserProfileListAdapter(UserActivity.this,mUser);
							mProfileLv.setAdapter(mUserProfileListAdapter);
							if (DaoFactory.getUserDao(UserActivity.this).isUserExist(mUser)) {
								DaoFactory.getUserDao(UserActivity.this).updateUser(mUser);
							} else {
								DaoFactory.getUserDao(UserActivity.this).insertUser(mUser);
							}
							//用户信息更新后同步更新到消息记录
							DaoFactory.getChatMessageDao(UserActivity.this).updateMessageUserInfo(mUser);
							DaoFactory.getMessageDao(UserActivity.this).updateMessageUserInfo(mUser);
						}else{
							Toast.makeText(UserActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
						}
					} else if(result.getCode()==301){
						try{
							Toast.makeText(UserActivity.this, "此用户不存在", Toast.LENGTH_LONG).show();
						}catch(Exception e){
							e.printStackTrace();
						}
						finish();
					}else {
						Toast.makeText(UserActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void exception(Exception e) {
					Toast.makeText(UserActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
				}
			});
	}
	
	/**
	 * Sends 1 to follow or 0 to unfollow for the signed-in user, and changes nothing locally
	 * unless the result code is 1.
	 */
	private void follow(final boolean follow){
		IxsazaAPI ixsaZaAPI = IxsazaAPIHttpImpl.getInstance();
		int followId=mUser.getId();
		final int currentUserId=Preference.getUserId(this);
		ixsaZaAPI.followAndUnfollow(currentUserId, String.valueOf(followId), follow?1:0,
			new IxsazaResultListner() {
				@Override
				public void callBack(IxsazaResult<?> result) {
					if (result.getCode() == 1) {
						int currentRelationship=mUser.getRelationship();
						if(follow){
							// Following maps 0→1 and 2→3, and unfollowing maps 1→0 and 3→2; the
							// other codes listed keep their value, and codes outside 0–3 are left
							// unchanged.
							switch(currentRelationship){
								case 0:
									mUser.setRelationship(1);
									break;
								case 1:
									mUser.setRelationship(1);
									break;
								case 2:
									mUser.setRelationship(3);
									break;
								case 3:
									mUser.setRelationship(3);
									break;
							}
						}else{
							switch(currentRelationship){
								case 0:
									mUser.setRelationship(0);
									break;
								case 1:
									mUser.setRelationship(0);
									break;
								case 2:
									mUser.setRelationship(2);
									break;
								case 3:
									mUser.setRelationship(2);
									break;
							}
						}
						if(follow){
							Toast.makeText(UserActivity.this, "关注成功", Toast.LENGTH_LONG).show();
							// The follower count is adjusted by one locally instead of being
							// fetched again.
							mUser.setFollowersCount(mUser.getFollowersCount()+1L);
						}else{
							Toast.makeText(UserActivity.this, "取消关注成功", Toast.LENGTH_LONG).show();
							mUser.setFollowersCount(mUser.getFollowersCount()-1L);
						}
						mFollowersCountTv.setText(getString(R.string.follower)+mUser.getFollowersCount());
						setRelationShip(mUser.getRelationship());
					} else{
						Toast.makeText(UserActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void exception(Exception e) {
					Toast.makeText(UserActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
				}
			});
	}
}
