/*
 * Shows one user's statuses as a paged list and lets the viewer comment on a status, reply to a
 * comment, and copy or delete comments. onCreate reads the user from the intent, wires
 * pull-to-refresh and starts the first load. getUserStatuses fetches pages of 10 and adds or
 * removes an endless-scroll footer depending on whether a full page came back. Adapter callbacks
 * record the target status position and comment in shared fields. The comment bar, the menu
 * dialog's copy and delete actions and the network callbacks later read those fields and reset
 * them to -1 and null. Tapping a status opens StatusActivity with request code 0, and the status
 * it returns replaces the one at that position.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.StatusesListAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.model.Status;
import com.ixsaza.app.model.StatusComment;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.util.SoftKeyboardStateHelper;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.custom.SwipeVerticalRefreshLayout;
import com.ixsaza.app.view.fragment.MenuDialogFragment;

import java.util.List;

/**
 * The adapter reports status and comment taps through OnCommentInteractionListener, and the
 * comment menu dialog reports its chosen row through selectItem.
 */
public class StatusesActivity extends BaseActivity implements
		StatusesListAdapter.OnCommentInteractionListener, MenuDialogFragment.SelectionListener {

	private static final String TAG = "StatusesActivity";
	
	private RelativeLayout mRootRl;
	private SwipeVerticalRefreshLayout mSwipeRefreshLayout;
	private ListView mStatusesLv;
	private TextView mEmptyTv;
	private View mFooterLoading;
	private LinearLayout mCommentLl;
	private EditText mCommentEt;
	private TextView mCommentSendTv;
	private StatusesListAdapter mStatusesListAdapter;

	/**
	 * The owner of the listed statuses, read from the "user" parcelable extra; its id drives the
	 * title, the page requests and the empty-list text.
	 */
	private User mUser;
	// 待评论的状态、评论的位置（为了隐藏评论框后仍能找到待评论的状态或评论）
	private int mStatusPosition = -1;
	/**
	 * The comment being replied to, copied or deleted, or null when the viewer comments directly
	 * on the status.
	 */
	private StatusComment mStatusComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The home-as-up arrow replaces the app icon; onOptionsItemSelected handles it with
		// finish().
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_statuses);

		mRootRl = (RelativeLayout) findViewById(R.id.statuses_root_rl);
		mSwipeRefreshLayout = (SwipeVerticalRefreshLayout) findViewById(R.id.statuses_srl);
		mStatusesLv = (ListView) findViewById(R.id.statuses_lv);
		mEmptyTv = (TextView) findViewById(R.id.statuses_empty_tv);
		// Inflated once and kept, so addLoadMore and removeLoadMore always add and remove the same
		// footer instance.
		mFooterLoading = getLayoutInflater().inflate(R.layout.footer_loading,	null, false);
		mCommentLl = (LinearLayout) findViewById(R.id.statuses_comment_ll);
		mCommentEt = (EditText) findViewById(R.id.statuses_comment_et);
		mCommentSendTv = (TextView) findViewById(R.id.statuses_comment_send_tv);
		
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			mUser = intent.getExtras().getParcelable("user");
		}
		
		// The viewer's own list gets a fixed title; any other user's title is built from their
		// nickname followed by two string resources.
		if (mUser.getId() == Preference.getUserId(this)) {
			getSupportActionBar().setTitle(R.string.my_status);
		} else {
			getSupportActionBar().setTitle(mUser.getNickname() + getString(R.string.de) + getString(R.string.title_activity_statuses));
		}
		
		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(mRootRl);
		softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {

			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {
				
			}

			// Runs whenever the keyboard closes, including after hideComment, so hiding the
			// keyboard is enough to hide the bar, drop the typed text and stop intercepting list
			// touches. The target fields are left for callers to reset.
			@Override
			public void onSoftKeyboardClosed() {
				mStatusesLv.setOnTouchListener(null);
				mCommentLl.setVisibility(View.GONE);
				mCommentEt.clearFocus();
				mCommentEt.setText("");
			}
		});

		//设置顶部刷新控件监听
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//加载该用户的动态
				getUserStatuses(true);
			}
		});
		
		// Shows mEmptyTv while the adapter has no rows; its text is set only after a refresh that
		// comes back empty.
		mStatusesLv.setEmptyView(mEmptyTv);
		// The activity is passed as both arguments, and it implements the adapter's comment
		// listener interface.
		mStatusesListAdapter = new StatusesListAdapter(this, this);
		mStatusesLv.setAdapter(mStatusesListAdapter);
		
		mCommentSendTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Sending is blocked for signed-out viewers, who only get a toast.
				if (Preference.isSignedIn(StatusesActivity.this)) {
					comment();
				} else {
					Toast.makeText(StatusesActivity.this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		manuallyRefresh(); // 手动刷新获取数据
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 is the one intentToStatus uses.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					try {
						int position = data.getExtras().getInt("position");
						Status status = data.getExtras().getParcelable("status");
						// Change notifications are paused so that the remove and insert cause a
						// single redraw. Inserting at the same index keeps the list order. Any
						// exception, such as an index that is no longer in range after a refresh,
						// is printed and the list is left unchanged.
						mStatusesListAdapter.setNotifyOnChange(false);
						mStatusesListAdapter.remove(mStatusesListAdapter.getItem(position));
						mStatusesListAdapter.insert(status, position);
						mStatusesListAdapter.setNotifyOnChange(true);
						mStatusesListAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onStatusClicked(int position) {
		intentToStatus(position);
	}

	@Override
	public void onCommentClicked(int position) {
		// A direct comment on the status clears the reply target, so the hint stays empty and
		// comment() sends replyUid 0.
		mStatusPosition = position;
		mStatusComment = null;
		showComment(0);
	}
	
	@Override
	public void onCommentItemClicked(int statusPosition, StatusComment comment, int offset) {
		mStatusPosition = statusPosition;
		mStatusComment = comment;
		
		// Tapping someone else's comment opens the reply box. Tapping your own comment opens the
		// menu instead, with delete offered.
		if (Preference.getUserId(this) != comment.getUid()) {
			showComment(offset);
		} else {
			// The bar is closed with clear set to false so the target just stored survives for the
			// menu action.
			if (mCommentLl.getVisibility() == LinearLayout.VISIBLE) {
				hideComment(false);
			}
			showCommentMenuDialog(true);
		}
	}

	@Override
	public void onCommentItemLongClicked(int statusPosition, StatusComment comment, int offset) {
		mStatusPosition = statusPosition;
		mStatusComment = comment;
		
		if (mCommentLl.getVisibility() == LinearLayout.VISIBLE) {
			hideComment(false);
		}
		
		// Delete is offered only for the viewer's own comments.
		if (Preference.getUserId(this) != comment.getUid()) {
			showCommentMenuDialog(false);
		} else {
			showCommentMenuDialog(true);
		}
	}

	@Override
	public void selectItem(MenuDialogFragment dialogFragment, int position) {
		// The position indexes the items array built in showCommentMenuDialog: 0 is copy and 1 is
		// delete. Row 1 exists only when that method was called with delete set to true.
		if (dialogFragment.getTag().equals("CommentMenuDialog")) {
			switch (position) {
			case 0:
				copy();
				break;
			case 1:
				deleteComment();
				break;
			default:
				break;
			}
		}
	}
	
	private void manuallyRefresh() {
		// setRefreshing(true) does not fire onRefresh, so after the 100 ms delay the spinner is
		// shown by hand and the first page is requested explicitly.
		mSwipeRefreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				getUserStatuses(true);
			}
		}, 100);
	}
	
	private void addLoadMore() {
		// 添加底部加载动画
		mStatusesLv.addFooterView(mFooterLoading, null, false);
		// onLoadMore ignores its page argument; getUserStatuses works out the next page from the
		// adapter's row count instead.
		mStatusesLv.setOnScrollListener(new EndlessScrollListener(10, 0) {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				getUserStatuses(false);
			}
			
		});
	}
	
	private void removeLoadMore() {
		// Any exception from removing the footer is printed, and the scroll listener is still
		// cleared.
		try {
			mStatusesLv.removeFooterView(mFooterLoading);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mStatusesLv.setOnScrollListener(null);
	}
	
	/**
	 * While the comment bar is open, every touch on the list is consumed and closes the bar while
	 * dropping the target. Returning true keeps the list items from reacting to that touch.
	 */
	private View.OnTouchListener mListTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideComment(true);
			return true;
		}
		
	};
	
	private void showComment(int offset) {
		mStatusesLv.setOnTouchListener(mListTouchListener);
		mCommentLl.setVisibility(View.VISIBLE);
		// When replying, the hint is the "reply" string followed by the comment author's nickname;
		// otherwise it is empty.
		mCommentEt.setHint(mStatusComment == null ? "" : getString(R.string.reply) + mStatusComment.getNickname());
		mCommentEt.requestFocus();
		showSoftKeyboard(); // 显示键盘后，自动滚动ListView
		// The scroll waits 200 ms so the keyboard has time to open before the target status is
		// brought into view.
		mStatusesLv.postDelayed(new Runnable() {
			@Override
			public void run() {
				mStatusesLv.smoothScrollToPosition(mStatusPosition);
			}
		}, 200);
	}
	
	/**
	 * Only the keyboard is hidden here; the bar itself disappears through the onSoftKeyboardClosed
	 * listener. Passing clear as true also forgets the target.
	 */
	private void hideComment(boolean clear) {
		hideSoftKeyboard();
		if (clear) {
			mStatusPosition = -1;
			mStatusComment = null;
		}
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCommentEt.getWindowToken(), 0);
	}

	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(mCommentEt, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private void showCommentMenuDialog(boolean delete) {
		FragmentManager fm = getSupportFragmentManager();
		MenuDialogFragment commentMenuDialog = new MenuDialogFragment();
		Bundle args = new Bundle();
		String[] items;
		if (delete) {
			items = new String[] {getString(R.string.copy), getString(R.string.delete)};
		} else {
			items = new String[] {getString(R.string.copy)};
		}
		args.putStringArray("items", items);
		commentMenuDialog.setArguments(args);
		commentMenuDialog.show(fm, "CommentMenuDialog");
	}
	
	/**
	 * A refresh always asks for page 1, while a load-more asks PageUtils for the page after the
	 * rows already shown; pages hold 10 items.
	 */
	private void getUserStatuses(final boolean refresh) {
		int nextPage = 1;
		if (!refresh) {
			nextPage = PageUtils.getNextPageNum(mStatusesListAdapter.getCount());
		}
		IxsazaAPI api = IxsazaAPIHttpImpl
				.getInstance();
		api.getOwnerDync(mUser.getId(), nextPage, 10, new IxsazaResultListner() {

			@Override
			public void callBack(IxsazaResult<?> result) {
				//取消顶部刷新控件刷新状态
				mSwipeRefreshLayout.setRefreshing(false);
				
				// Code 1 means success. A null body on success is reported as a server error, and
				// any other code shows the server's message.
				if (result.getCode() == 1) {
					@SuppressWarnings("unchecked")
					List<Status> body = (List<Status>) result.getBody();
					if (body != null) {
						if (refresh) {
							mStatusesListAdapter.clear();
						}
						mStatusesListAdapter.addAll(body);
						// A short page is treated as the last one, so the footer and scroll
						// listener are dropped; a full page makes sure they exist. For example,
						// pages of 10 and then 3 rows add the footer, then remove it and show the
						// no-more-data toast.
						if (body.size() < 10) {
							if (mStatusesLv.getFooterViewsCount() > 0) {
								removeLoadMore();
							}	
						} else {
							//若未添加底部加载动画，请求的数量必须至少有10个才能显示加载动画
							if (mStatusesLv.getFooterViewsCount() == 0) {
								addLoadMore();
							}
						}
						
						if (refresh) {
							if (mStatusesListAdapter.getCount() == 0) {
								if (mUser.getId() == Preference.getUserId(StatusesActivity.this)) {
									mEmptyTv.setText("你还没有动态哦！");
								} else {
									mEmptyTv.setText(mUser.getNickname() + "还没有动态哦！");
								}	
							}
						} else if (body.size() < 10) {
							Toast.makeText(StatusesActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(StatusesActivity.this, R.string.sever_error, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(StatusesActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void exception(Exception exception) {
				//取消顶部刷新控件刷新状态
				mSwipeRefreshLayout.setRefreshing(false);
				
				Toast.makeText(StatusesActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	private void comment() {
		// The text is trimmed, so input made only of spaces counts as blank and is not sent.
		final String comment = mCommentEt.getText().toString().trim();
		if (comment.length() > 0) {
			// mStatusPosition must still point at the adapter row chosen when the bar opened.
			final int statusId = mStatusesListAdapter.getItem(mStatusPosition).getId(); 
			// A replyUid of 0 means the comment targets the status rather than another comment.
			int replyUid = 0;
			if (mStatusComment != null) {
				replyUid = mStatusComment.getUid();
			}
			final User user = Preference.getUser(StatusesActivity.this);
			// The target is copied into locals so the callback uses the values from send time,
			// even if the fields change while the request is pending.
			final int statusPosition = mStatusPosition;
			final StatusComment replyTo = mStatusComment;
			
			// Pass false so the target status and comment survive until the callback. Every
			// outcome below then resets them.
			hideComment(false);
			IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
			api.commentDync(statusId, user.getId(), replyUid, comment, new IxsazaResultListner() {

				@Override
				public void callBack(IxsazaResult<?> result) {
					if (result.getCode() == 1) {
						StatusComment statusComment = new StatusComment();
						// The server returns the new comment's id as a Double, which is truncated
						// to an int.
						statusComment.setId(((Double)result.getBody()).intValue());
						statusComment.setUid(user.getId());
						statusComment.setNickname(user.getNickname());
						statusComment.setContent(comment);
						// The reply fields are filled only when answering a comment.
						if (replyTo != null) {
							statusComment.setReplyUserId(replyTo.getUid());
							statusComment.setReplyUserNickname(replyTo.getNickname());
						}
						// The new comment is added to the adapter locally instead of reloading the
						// list.
						mStatusesListAdapter.addComment(statusPosition, statusComment);

						mStatusPosition = -1;
						mStatusComment = null;
					} else {
						mStatusPosition = -1;
						mStatusComment = null;
						Toast.makeText(StatusesActivity.this, result.getMessage() , Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void exception(Exception exception) {
					mStatusPosition = -1;
					mStatusComment = null;
					Toast.makeText(StatusesActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(this, R.string.comment_blank, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void copy() {
		// Copies the text of the stored target comment; the clipboard helper's boolean decides
		// which toast is shown.
		if (TextUtil.copyToClipboard(this, mStatusComment.getContent())) {
			Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.copy_failed, Toast.LENGTH_SHORT).show();
		}
		mStatusPosition = -1;
		mStatusComment = null;
	}

	public void deleteComment() {
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		// Captured so that the callback removes the same comment even if the fields change while
		// the request is pending.
		final int statusPosition = mStatusPosition;
		final StatusComment target = mStatusComment;
		// Sends the listed user's id together with the comment's id.
		api.deleteStatusComment(mUser.getId(), target.getId(), new IxsazaResultListner() {

			@Override
			public void callBack(IxsazaResult<?> result) {
				if (result.getCode() == 1) {
					mStatusesListAdapter.deleteComment(statusPosition, target);
				} else {
					Toast.makeText(StatusesActivity.this, result.getMessage() , Toast.LENGTH_SHORT).show();
				}
				mStatusPosition = -1;
				mStatusComment = null;
			}

			@Override
			public void exception(Exception exception) {
				Toast.makeText(StatusesActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				mStatusPosition = -1;
				mStatusComment = null;
			}
		});
	}

	/**
	 * The position travels with the status so onActivityResult can put the returned status back
	 * into the same row.
	 */
	private void intentToStatus(int position) {
		Intent intent = new Intent(this, StatusActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("status", mStatusesListAdapter.getItem(position));
		startActivityForResult(intent, 0);
	}
	
}
