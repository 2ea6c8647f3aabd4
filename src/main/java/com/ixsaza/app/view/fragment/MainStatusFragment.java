/*
 * Shows the signed-in user's feed of statuses in a pull-to-refresh list that loads ten at a time,
 * and lets the user comment on a status or reply to, copy or delete a comment. Every load runs
 * through getMyStatuses, started by a pull, by manuallyRefresh, or by the endless-scroll footer
 * that stays attached while full pages keep arriving. Comment actions share mStatusPosition and
 * mStatusComment as the current target: the adapter callbacks set them, then showComment, the menu
 * dialog, comment, copy or deleteComment use them and reset them to -1 and null. The host activity
 * must implement OnCommentInteractionListener, which is told when the reply box opens and closes.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.StatusesListAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.Status;
import com.ixsaza.app.model.StatusComment;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.util.SoftKeyboardStateHelper;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.activity.MainActivity;
import com.ixsaza.app.view.activity.StatusActivity;

import java.util.List;

public class MainStatusFragment extends Fragment implements FragmentSelectedListener,
        StatusesListAdapter.OnCommentInteractionListener {
	private static final String TAG = "MainStatusFragment";

	/**
	 * Signed-in user, assigned only in selected(); comment and deleteComment read its id and
	 * nickname, so selected must have run before either of them.
	 */
	private User mUser;
	/**
	 * Set through setFirstVisible, where true also triggers an immediate refresh.
	 */
	private boolean mFirstVisible = false;

	private LinearLayout mCommentLl;
	private EditText mCommentEt;
	private TextView mCommentSendTv;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mStatusesLv;
	private StatusesListAdapter mStatusesListAdapter;
	private TextView mEmptyTv;
	private View mFooterLoading;
	private OnCommentInteractionListener mOnCommentInteractionListener;

	/**
	 * Adapter index of the status being commented on; -1 means there is no target.
	 */
	private int mStatusPosition = -1;
	/**
	 * Comment being replied to, copied or deleted; null while the target is the status itself, in
	 * which case comment() sends reply user id 0 and the input hint is empty.
	 */
	private StatusComment mStatusComment;

	public MainStatusFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment MainStatusFragment.
	 */
	public static MainStatusFragment newInstance() {
        MainStatusFragment fragment = new MainStatusFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_main_status, container, false);
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.main_status_srl);
		mStatusesLv = (ListView) rootView.findViewById(R.id.main_status_statuses_lv);
		mEmptyTv = (TextView) rootView.findViewById(R.id.main_status_statuses_empty_tv);


		// Inflated once and kept, so addLoadMore and removeLoadMore add and remove the same footer
		// view as pages arrive.
		mFooterLoading = inflater.inflate(R.layout.footer_loading, null, false);
		mCommentLl = (LinearLayout) rootView.findViewById(R.id.main_status_comment_ll);
		mCommentEt = (EditText) rootView.findViewById(R.id.main_status_comment_et);
		mCommentSendTv = (TextView) rootView.findViewById(R.id.main_status_comment_send_tv);

		// The reply box is closed from here rather than in hideComment: when the keyboard goes
		// away, this callback hides the box, drops the list touch guard set by showComment, clears
		// the typed text and tells the host.
		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(rootView);
		softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {

			}

			@Override
			public void onSoftKeyboardClosed() {
				mStatusesLv.setOnTouchListener(null);

				mCommentLl.setVisibility(View.GONE);
				mCommentEt.clearFocus();
				mCommentEt.setText("");

				mOnCommentInteractionListener.onCommentHide();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
				R.color.swipe_color_2);
		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull always reloads from page 1 and replaces the whole list.
						getMyStatuses(true);
					}
				});

        // mEmptyTv shows while the adapter is empty; its text is only set after a refresh returns
        // nothing.
        mStatusesLv.setEmptyView(mEmptyTv);
        mStatusesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The fragment itself receives status, comment and comment-item clicks from the adapter.
        mStatusesListAdapter = new StatusesListAdapter(getActivity(), this);
        mStatusesLv.setAdapter(mStatusesListAdapter);

		mCommentSendTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comment();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time if the host cannot receive onCommentShow and onCommentHide,
			// which showComment and the keyboard-closed callback call.
			mOnCommentInteractionListener = (OnCommentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCommentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mOnCommentInteractionListener = null;
	}

	@Override
	public void selected() {
		// Re-reads the user each time the page is selected, so a sign-in made since the last visit
		// is picked up.
		mUser = Preference.getUser(getActivity());

		// A refresh is forced only when signed in and the stored new-status flag is set;
		// getMyStatuses clears that flag when it refreshes.
		if (Preference.isSignedIn(getActivity()) && Preference.getUserHasNewStatus(getActivity())) {
			//有新动态
			manuallyRefresh();
		}
	}

	@Override
	public void onStatusClicked(int position) {
		intentToStatus(position);
	}

	@Override
	public void onCommentClicked(int position) {
		// Commenting on the status itself, so any earlier comment target is dropped.
		mStatusPosition = position;
		mStatusComment = null;

		showComment(0);
	}

    @Override
    public void onCommentItemClicked(int statusPosition, StatusComment comment, int offset) {
		mStatusPosition = statusPosition;
		mStatusComment = comment;

        // Tapping another user's comment opens a reply to it; tapping one's own comment opens the
        // copy/delete menu instead, closing any open reply box first while keeping the new target.
        if (Preference.getUserId(getActivity()) != comment.getUid()) {
            showComment(offset);
        } else {
			if (mCommentLl.getVisibility() == View.VISIBLE) {
				hideComment(false);
			}

            showCommentMenuDialog(true);
        }
    }

    @Override
    public void onCommentItemLongClicked(int statusPosition, StatusComment comment, int offset) {
		mStatusPosition = statusPosition;
		mStatusComment = comment;

		// A long press always opens a menu: copy only for another user's comment, copy and delete
		// for one's own. An open reply box is closed first, but the target just stored is kept for
		// the menu action.
		if (mCommentLl.getVisibility() == View.VISIBLE) {
			hideComment(false);
		}

        if (Preference.getUserId(getActivity()) != comment.getUid()) {
            showCommentMenuDialog(false);
        } else {
            showCommentMenuDialog(true);
        }
    }

	public boolean isFirstVisible() {
		return mFirstVisible;
	}

	public void setFirstVisible(boolean firstVisible) {
		mFirstVisible = firstVisible;
		if (firstVisible) {
			//第一次可见，刷新
			manuallyRefresh();
		}
	}

	private void manuallyRefresh() {
		// Shows the spinner at once, then posts the actual load to run 200 ms later.
		mSwipeRefreshLayout.setRefreshing(true);

		mSwipeRefreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				getMyStatuses(true);
			}
		}, 200);
	}

	private void addLoadMore() {
		// The footer is added as non-selectable with no data; the scroll listener asks
		// getMyStatuses for the next page when it fires.
		mStatusesLv.addFooterView(mFooterLoading, null, false);
		mStatusesLv.setOnScrollListener(new EndlessScrollListener(10, 0) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				getMyStatuses(false);
			}
		});
	}

	private void removeLoadMore() {
		// An exception from removeFooterView is printed and ignored, so the scroll listener below
		// is still cleared.
		try {
			mStatusesLv.removeFooterView(mFooterLoading);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mStatusesLv.setOnScrollListener(null);
	}

	private void showComment(int offset) {
		// While the box is open, every touch on the list goes to mListTouchListener, which closes
		// the box instead of scrolling or clicking.
		mStatusesLv.setOnTouchListener(mListTouchListener);

		mCommentLl.setVisibility(View.VISIBLE);
		// The hint is the reply string followed by the target's nickname when replying to a
		// comment, and empty for a top-level comment.
		mCommentEt.setHint(mStatusComment == null? "" : getString(R.string.reply) + mStatusComment.getNickname());
		mCommentEt.requestFocus();
		showSoftKeyboard();

		mOnCommentInteractionListener.onCommentShow();

        // Scrolls the chosen status into view 200 ms after the focus and keyboard requests.
        mStatusesLv.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStatusesLv.smoothScrollToPosition(mStatusPosition);
            }
        }, 200);


	}

    /**
     * Only hides the keyboard; the box itself disappears through the keyboard-closed callback.
     * clear=true also drops the target, as when the user touches the list; clear=false keeps it
     * for a pending send or menu action.
     */
    private void hideComment(boolean clear) {
        hideSoftKeyboard();

		if (clear) {
			mStatusPosition = -1;
			mStatusComment = null;
		}
    }

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCommentEt.getWindowToken(), 0);
	}

	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mCommentEt, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Returning true consumes every touch, so the list neither scrolls nor fires item clicks until
	 * the keyboard-closed callback removes this listener.
	 */
	private View.OnTouchListener mListTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideComment(true);

			return true;
		}
	};

    private void showCommentMenuDialog(boolean delete) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        MenuDialogFragment dialog = new MenuDialogFragment();

        Bundle bundle = new Bundle();
		// Two entries, copy then delete, when delete is true; otherwise copy alone.
		// MenuDialogFragment reports the chosen index through its SelectionListener.
		String[] menus = delete? new String[]{getString(R.string.copy), getString(R.string.delete)} :
				new String[]{getString(R.string.copy)};
		bundle.putStringArray(MenuDialogFragment.ARG_DATA, menus);
		dialog.setArguments(bundle);
		dialog.show(manager, "CommentMenuDialog");
    }

	/**
	 * Page size is fixed at 10. refresh=true loads page 1 and replaces the list, while false asks
	 * PageUtils for the page after the items already held. A page shorter than 10 is taken as the
	 * last one. For example, a refresh returning 10 items adds the footer, and a later page of 4
	 * appends those items, removes the footer and toasts that there is no more data.
	 */
	private void getMyStatuses(final boolean refresh) {
		int nextPage = 1;
		if (!refresh) {
			nextPage = PageUtils.getNextPageNum(mStatusesListAdapter.getCount());
		} else {
			// Refreshing clears the red dot and the stored new-status flag before the request is
			// sent; the host must be a MainActivity for this cast.
			MainActivity activity = (MainActivity) getActivity();
			activity.setStatusRedDot(false);
			Preference.setUserHasNewStatus(getActivity(), false);
		}

		LogUtil.log(Log.DEBUG, TAG, "加载第" + nextPage + "页");

		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		api.getMyDync(Preference.getUserId(getActivity()), nextPage, 10, new IxsazaResultListner() {
			@Override
			public void callBack(IxsazaResult<?> result) {
				// The spinner is stopped on every outcome: success, error code, or the exception
				// path below.
				mSwipeRefreshLayout.setRefreshing(false);

				// Code 1 marks success; any other code shows the server's message.
				if (result.getCode() == 1) {
					List<Status> statuses = (List<Status>) result.getBody();
					if (statuses != null) {
						if (refresh) mStatusesListAdapter.clear();
						mStatusesListAdapter.addAll(statuses);
						if (statuses.size() < 10) {
							if (mStatusesLv.getFooterViewsCount() > 0) removeLoadMore();
						} else {
							if (mStatusesLv.getFooterViewsCount() == 0) addLoadMore();
						}

						if (refresh) {
							if (mStatusesListAdapter.getCount() == 0) {
								mEmptyTv.setText("没有动态，去关注些人吧...");
							}
						} else {
							// Toasts are skipped when the fragment no longer has an activity by
							// the time the response arrives.
							if (statuses.size() < 10 && getActivity() != null)
								Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
						}
					} else if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.sever_error, Toast.LENGTH_SHORT).show();
					}
				} else {
					if (getActivity() != null)
						Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void exception(Exception e) {
				mSwipeRefreshLayout.setRefreshing(false);
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void comment() {
		// The text is trimmed, so a message of only spaces counts as blank and is rejected with a
		// toast.
		final String comment = mCommentEt.getText().toString().trim();
		if (comment.length() > 0) {
			int statusId = mStatusesListAdapter.getItem(mStatusPosition).getId();
			// A reply user id of 0 means a comment on the status itself.
			int replyUserId = mStatusComment != null ? mStatusComment.getUid() : 0;
			// The target is copied into finals before the request, so the callback adds to the
			// right status even if the shared fields change in the meantime.
			final int statusPosition = mStatusPosition;
			final StatusComment replyTo = mStatusComment;

			// clear=false keeps the target until the callback clears it.
			hideComment(false);
			IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
			api.commentDync(statusId, mUser.getId(), replyUserId, comment, new IxsazaResultListner() {
				@Override
				public void callBack(IxsazaResult<?> result) {
					if (result.getCode() == 1) {
						StatusComment statusComment = new StatusComment();
						// The response body holds the new comment's id as a Double, which is
						// truncated to int.
						statusComment.setId(((Double) result.getBody()).intValue());
						statusComment.setUid(mUser.getId());
						statusComment.setNickname(mUser.getNickname());
						statusComment.setContent(comment);
						if (replyTo != null) {
							statusComment.setReplyUserId(replyTo.getUid());
							statusComment.setReplyUserNickname(replyTo.getNickname());
						}

						// The comment is built locally from the user and the typed text, then
						// added to its status without reloading the feed.
						mStatusesListAdapter.addComment(statusPosition, statusComment);

						mStatusPosition = -1;
						mStatusComment = null;
					} else {
						mStatusPosition = -1;
						mStatusComment = null;
						if (getActivity() != null)
							Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void exception(Exception e) {
					mStatusPosition = -1;
					mStatusComment = null;
					if (getActivity() != null)
						Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(getActivity(), R.string.comment_blank, Toast.LENGTH_SHORT).show();
		}
	}

	public void copy() {
		// Needs a comment target set by a comment-item click; the target is cleared whether or not
		// the copy succeeds.
		if (TextUtil.copyToClipboard(getActivity(), mStatusComment.getContent())) {
			Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), R.string.copy_failed, Toast.LENGTH_SHORT).show();
		}

		mStatusPosition = -1;
		mStatusComment = null;
	}

	public void deleteComment() {
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		// The target is captured for the callback; both outcomes reset the shared fields
		// afterwards.
		final int statusPosition = mStatusPosition;
		final StatusComment target = mStatusComment;
		api.deleteStatusComment(mUser.getId(), target.getId(), new IxsazaResultListner() {
			@Override
			public void callBack(IxsazaResult<?> result) {
				if (result.getCode() == 1) {
					mStatusesListAdapter.deleteComment(statusPosition, target);
				} else if (getActivity() != null) {
					Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				}

				mStatusPosition = -1;
				mStatusComment = null;
			}

			@Override
			public void exception(Exception e) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
				mStatusPosition = -1;
				mStatusComment = null;
			}
		});
	}

	/**去动态详情页面*/
	private void intentToStatus(int position) {
		Intent intent = new Intent(getActivity(), StatusActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("status", mStatusesListAdapter.getItem(position));
		// Started from the activity with request code 5, so the result is delivered to the
		// activity's onActivityResult, not to this fragment.
		getActivity().startActivityForResult(intent, 5);
	}

	public void updateStatus(int position, Status status) {
		// Auto-notify is off during the remove and insert, so the list is redrawn once, with the
		// replacement at the same index.
		mStatusesListAdapter.setNotifyOnChange(false);
		mStatusesListAdapter.remove(mStatusesListAdapter.getItem(position));
		mStatusesListAdapter.insert(status, position);
		mStatusesListAdapter.setNotifyOnChange(true);
		mStatusesListAdapter.notifyDataSetChanged();
	}

    /**
	 * This interface must be implemented by activities that contain this
	 * fragment, so it can tell them when the comment box is shown or hidden.
	 */
	public interface OnCommentInteractionListener {
		void onCommentShow();
		void onCommentHide();
	}
}
