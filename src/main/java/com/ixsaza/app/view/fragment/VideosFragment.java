/*
 * Shows a pull-to-refresh, paged list of videos drawn from one of four sources, chosen by mType.
 * newInstance stores the source and its parameter as arguments, onCreate reads them back,
 * onCreateView inflates the views, and onActivityCreated wires the listeners and adapter before
 * starting the first load. loadVideos sends each load to a per-source fetcher that works out the
 * page number and passes the server result to handleCallBack. handleCallBack fills the adapter,
 * adds or removes the load-more footer and sets the empty text. On the user and collection lists,
 * a long press on the user's own videos offers to delete or uncollect them.
 */
package com.ixsaza.app.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.VideosListAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.view.activity.Video1Activity;
import com.ixsaza.app.view.custom.SwipeVerticalRefreshLayout;

import java.util.List;

public class VideosFragment extends Fragment {
	private static final String TAG = VideosFragment.class.getSimpleName();

	// type 0:用户视频，1:我的收藏，2:全局搜索，3:游戏视频
	private int mType;

	/**
	 * Only the field matching mType is read: mUser for type 0, mKeyword for type 2 and mGame for
	 * type 3; type 1 uses none of them.
	 */
	private User mUser;
	private Game mGame;
	private String mKeyword;

	private SwipeVerticalRefreshLayout mSwipeRefreshLayout;
	private ListView mVideosLv;
	private VideosListAdapter mVideosListAdapter;
	/**
	 * Inflated once and reused; whether it is attached to the list (getFooterViewsCount) acts as
	 * the flag for whether load-more is active.
	 */
	private View mFooterLoading;
	private TextView mEmptyTv;

	/**
	 * Puts the source selector and its parameter into the arguments bundle; onCreate reads them
	 * back under the same keys.
	 */
	public static VideosFragment newInstance(int type, User user, Game game,
			String keyword) {
		VideosFragment fragment = new VideosFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putParcelable("user", user);
		args.putParcelable("game", game);
		args.putString("keyword", keyword);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment, so the
	 * arguments carry all the state.
	 */
	public VideosFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults: mType is 0 and the parameters are
		// null.
		if (getArguments() != null) {
			mType = getArguments().getInt("type");
			mUser = getArguments().getParcelable("user");
			mGame = getArguments().getParcelable("game");
			mKeyword = getArguments().getString("keyword");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_videos, container,
				false);
		mSwipeRefreshLayout = (SwipeVerticalRefreshLayout) rootView
				.findViewById(R.id.videos_svrl);
		mVideosLv = (ListView) rootView.findViewById(R.id.videos_lv);
		mEmptyTv = (TextView) rootView.findViewById(R.id.videos_empty_tv);
		// The ListView is passed as parent only for layout params and attachToRoot is false;
		// addLoadMore attaches the footer later.
		mFooterLoading = inflater.inflate(R.layout.footer_loading, mVideosLv,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
				R.color.swipe_color_2);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						loadVideos(true);
					}
				});
		// The ListView shows mEmptyTv whenever the adapter is empty; its text is chosen in
		// handleCallBack after a refresh.
		mVideosLv.setEmptyView(mEmptyTv);
		mVideosLv
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press acts only for a signed-in user, on type 0 or 1 lists, and
						// only on videos whose user id equals the stored user id; returning true
						// consumes the event in every case.
						if (Preference.isSignedIn(getActivity())) {
							if (mType == 0 || mType == 1) {
								Video video = (Video) parent.getAdapter()
										.getItem(position);
								if (video.getUserId() == Preference
										.getUserId(getActivity())) {
									showDelMyVideoDialog(video);
								}
							}
						}
						return true;
					}
				});
		mVideosLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer is added as non-selectable, so taps map to real adapter positions
				// here.
				intentToVideo(mVideosListAdapter.getItem(position));
			}
		});
		// The adapter is built before manuallyRefresh runs, because load-more page numbers are
		// derived from its item count.
		mVideosListAdapter = new VideosListAdapter(getActivity());
		mVideosLv.setAdapter(mVideosListAdapter);

		manuallyRefresh();
	}

	private void manuallyRefresh() {
		// setRefreshing runs from a runnable posted 100 ms later rather than directly; the first
		// load is always a refresh, which asks for page 1.
		mSwipeRefreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				loadVideos(true);
			}
		}, 100);
	}

	/**
	 * Any mType other than 0 to 3 loads nothing.
	 */
	private void loadVideos(boolean refresh) {
		switch (mType) {
		case 0:
			getUserVideos(refresh);
			break;
		case 1:
			getMyCollectedVideos(refresh);
			break;
		case 2:
			searchVideos(refresh);
			break;
		case 3:
			getGameVideos(refresh);
			break;
		default:
			break;
		}

	}

	/**
	 * onLoadMore ignores the page number the scroll listener passes and calls loadVideos(false);
	 * the fetchers derive the next page from the adapter count instead.
	 */
	private void addLoadMore() {
		mVideosLv.addFooterView(mFooterLoading, null, false);
		mVideosLv.setOnScrollListener(new EndlessScrollListener(10, 0) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				loadVideos(false);
			}
		});
	}

	/**
	 * The scroll listener is cleared so that no more page loads fire once the last page has
	 * arrived.
	 */
	private void removeLoadMore() {
		try {
			mVideosLv.removeFooterView(mFooterLoading);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mVideosLv.setOnScrollListener(null);
	}

	/**
	 * Opens Video1Activity with the tapped video stored under the extra key "video".
	 */
	private void intentToVideo(Video video) {
		Intent intent = new Intent(getActivity(), Video1Activity.class);
		intent.putExtra("video", video);
		startActivity(intent);
	}

	/**
	 * A refresh asks for page 1; a load-more asks PageUtils for the page after the items the
	 * adapter already holds. The page size of 10 must match the short-page check in
	 * handleCallBack.
	 */
	private void getUserVideos(final boolean refresh) {
		int page = 1;
		if (!refresh) {
			page = PageUtils.getNextPageNum(mVideosListAdapter.getCount());
		}
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		api.getMyVideo(mUser.getId(), page, 10, new IxsazaResultListner() {
			@Override
			public void callBack(IxsazaResult<?> result) {
				handleCallBack(result, refresh);
			}

			@Override
			public void exception(Exception e) {
				// The try/catch stops a failure while stopping the spinner or showing the toast
				// from escaping the network callback.
				try {
					mSwipeRefreshLayout.setRefreshing(false);
					Toast.makeText(getActivity(), R.string.network_error,
							Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private void getMyCollectedVideos(final boolean refresh) {
		int page = 1;
		if (!refresh) {
			page = PageUtils.getNextPageNum(mVideosListAdapter.getCount());
		}
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		// Collections are fetched for the stored signed-in user id, not for mUser.
		api.getMyLike(Preference.getUserId(getActivity()), page, 10,
				new IxsazaResultListner() {
					@Override
					public void callBack(IxsazaResult<?> result) {
						handleCallBack(result, refresh);
					}

					@Override
					public void exception(Exception e) {
						try {
							mSwipeRefreshLayout.setRefreshing(false);
							Toast.makeText(getActivity(),
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	private void searchVideos(final boolean refresh) {
		int page = 1;
		if (!refresh) {
			page = PageUtils.getNextPageNum(mVideosListAdapter.getCount());
		}
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		// The argument order differs from the other calls: the keyword comes before the page size
		// of 10, and the page number comes last.
		api.search(Preference.getUserId(getActivity()), 1, mKeyword, 10, page,
				new IxsazaResultListner() {
					@Override
					public void callBack(IxsazaResult<?> result) {
						handleCallBack(result, refresh);
					}

					@Override
					public void exception(Exception e) {
						try {
							mSwipeRefreshLayout.setRefreshing(false);
							Toast.makeText(getActivity(),
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	private void getGameVideos(final boolean refresh) {
		int page = 1;
		if (!refresh) {
			page = PageUtils.getNextPageNum(mVideosListAdapter.getCount());
		}
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		// Fetches the game's videos by game id through getHotVideo.
		api.getHotVideo(mGame.getId(), page, 10, new IxsazaResultListner() {
			@Override
			public void callBack(IxsazaResult<?> result) {
				handleCallBack(result, refresh);
			}

			@Override
			public void exception(Exception e) {
				try {
					mSwipeRefreshLayout.setRefreshing(false);
					Toast.makeText(getActivity(), R.string.network_error,
							Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void handleCallBack(IxsazaResult<?> result, boolean refresh) {
		try {
			mSwipeRefreshLayout.setRefreshing(false);
			if (result.getCode() == 1) {
				List<Video> videos = (List<Video>) result.getBody();
				if (videos != null) {
					// Collection results are remapped: videoUrl, videoImage, pop and flower are
					// copied into url, thumbUrl, viewsCount and praisesCount.
					if (mType == 1) {
						for (Video video : videos) {
							video.setUrl(video.getVideoUrl());
							video.setThumbUrl(video.getVideoImage());
							video.setViewsCount(video.getPop());
							video.setPraisesCount(video.getFlower());
						}
					}
					// Clearing before addAll makes a refresh replace the list instead of appending
					// to it.
					if (refresh) {
						mVideosListAdapter.clear();
					}
					mVideosListAdapter.addAll(videos);

					// 如果已经是最后一页
					if (videos.size() < 10) {
						// A short page ends paging. For example, 7 items detach the footer and
						// scroll listener, while a full page of 10 attaches them if they are
						// missing.
						if (mVideosLv.getFooterViewsCount() > 0) {
							removeLoadMore();
						}
					} else {
						if (mVideosLv.getFooterViewsCount() == 0) {
							addLoadMore();
						}
					}
					// The empty text changes only after a refresh that leaves zero items. A
					// load-more that returns fewer than 10 shows a "no more data" toast instead,
					// which includes a load-more that returns none.
					if (refresh) {
						if (mVideosListAdapter.getCount() == 0) {
							switch (mType) {
							case 0:
								// The wording differs when the listed user is the signed-in user.
								if (mUser.getId() == Preference
										.getUserId(getActivity())) {
									mEmptyTv.setText("你还没有上传过视频，去上传一些吧...");
								} else {
									mEmptyTv.setText(mUser.getNickname()
											+ "还没有上传过视频...");
								}
								break;
							case 1:
								mEmptyTv.setText("你还没有收藏过视频，去收藏一些吧...");
								break;
							case 2:
								mEmptyTv.setText(getString(R.string.search_not_found_prefix)
										+ mKeyword
										+ getString(R.string.search_video_not_found_suffix));
								break;
							case 3:
								mEmptyTv.setText(mGame.getName() + "下还没有精品视频");
								break;
							default:
								break;
							}
						}
					} else if (videos.size() < 10) {
						Toast.makeText(getActivity(), R.string.no_more_data,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.sever_error,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any code other than 1 shows the server's own message.
				Toast.makeText(getActivity(), result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * On success, this Video instance is removed from the adapter with no reload. getActivity is
	 * checked because the callback may arrive after the fragment has detached.
	 */
	private void deleteVideo(final Video video) {
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		api.delMyVideo(Preference.getUserId(getActivity()), video.getId(),
				new IxsazaResultListner() {
					@Override
					public void callBack(IxsazaResult<?> result) {
						if (result.getCode() == 1) {
							mVideosListAdapter.remove(video);
						} else if (getActivity() != null) {
							Toast.makeText(getActivity(), result.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void exception(Exception e) {
						e.printStackTrace();
						if (getActivity() != null)
							Toast.makeText(getActivity(), R.string.network_error,
									Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * The same flow as deleteVideo, but sends the "cancel" action to the collect endpoint, so on
	 * success the video leaves the collection list.
	 */
	private void cancelCollectVideo(final Video video) {
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		api.collectOrCancelCollectVideo(Preference.getUserId(getActivity()),
				video.getId(), "cancel", new IxsazaResultListner() {
					@Override
					public void callBack(IxsazaResult<?> result) {
						if (result.getCode() == 1) {
							mVideosListAdapter.remove(video);
						} else if (getActivity() != null) {
							Toast.makeText(getActivity(), result.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void exception(Exception e) {
						e.printStackTrace();
						if (getActivity() != null)
							Toast.makeText(getActivity(), R.string.network_error,
									Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Reached only from a long press on a type 0 or 1 list; mType picks both the message and the
	 * action run on confirm.
	 */
	public void showDelMyVideoDialog(final Video video) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String tip = "";
		if (mType == 0) {
			tip = "确认删除该视频吗？";
		} else if (mType == 1) {
			tip = "确认取消收藏该视频吗？";
		}
		builder.setMessage(tip);
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// mType is read again when the button is pressed, so it chooses between
						// deleting an upload (type 0) and uncollecting (type 1).
						if (mType == 0) {
							deleteVideo(video);
						} else if (mType == 1) {
							cancelCollectVideo(video);
						}

					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		builder.create().show();
	}
}
