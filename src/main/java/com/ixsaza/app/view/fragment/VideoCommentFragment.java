/*
 * Shows the comment list for the Video passed in through the "video" argument, loading pages of 10
 * from IxsazaAPIHttpImpl into a VideoCommentsListAdapter. Once the activity is created, the first
 * page is requested behind a pull-to-refresh spinner. While full pages keep arriving, a loading
 * footer and an EndlessScrollListener fetch further pages, and both are dropped when a short page
 * signals the end. A long press stores the comment's position in mCommentPosition and opens a menu
 * dialog whose choice copies or deletes that comment, after which the position goes back to -1.
 */
package com.ixsaza.app.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.VideoCommentsListAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.VideoComment;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.activity.Video1Activity;
import com.ixsaza.app.view.custom.SwipeVerticalRefreshLayout;

import java.util.List;

public class VideoCommentFragment extends Fragment implements VideoCommentsListAdapter.OnCommentInteractionListener,
        MenuDialogFragment.SelectionListener {

    private static final String TAG = "VideoCommentFragment";
    private Video mVideo;
    private ListView mCommentsLv;
    private TextView mEmptyTv;
    private SwipeVerticalRefreshLayout mSwipeRefreshLayout;
    private View mFooterLoading;

    private VideoCommentsListAdapter mVideoCommentsListAdapter;
    /**
     * Adapter index of the long-pressed comment, shared by onCommentLongClicked, selectItem, copy
     * and deleteComment; -1 means no comment is selected.
     */
    private int mCommentPosition = -1;

    /**
     * The video travels in the arguments bundle so onCreate can restore it; a video is required
     * because getVideoComments and deleteComment read its id.
     */
    public static VideoCommentFragment newInstance(Video video) {
        VideoCommentFragment fragment = new VideoCommentFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", video);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVideo = getArguments().getParcelable("video");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_comment, container, false);
        mSwipeRefreshLayout = (SwipeVerticalRefreshLayout) view.findViewById(R.id.video_comments_svrl);
        mCommentsLv = (ListView) view.findViewById(R.id.video_comments_lv);
        mEmptyTv = (TextView) view.findViewById(R.id.video_comments_empty_tv);
        // The footer is inflated once and kept unattached; addLoadMore and removeLoadMore attach
        // and detach this same instance.
        mFooterLoading = inflater.inflate(R.layout.footer_loading, null, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVideoComments(true);
            }
        });
        mCommentsLv.setEmptyView(mEmptyTv);
        mVideoCommentsListAdapter = new VideoCommentsListAdapter(getActivity(), this);
        mCommentsLv.setAdapter(mVideoCommentsListAdapter);
        // The first load is started only after the adapter is set, because the response callback
        // writes straight into mVideoCommentsListAdapter.
        manuallyRefresh();
    }

    @Override
    public void onReplyClicked(int position) {
        // Hands the tapped comment to the hosting activity, which must be a Video1Activity since
        // getVideoActivity casts without a check.
        getVideoActivity().setReplyComment(mVideoCommentsListAdapter.getItem(position));
    }

    @Override
    public void onCommentLongClicked(int position) {
        mCommentPosition = position;
        // When the current user's id differs from the comment's user id, the menu offers copy
        // only; the comment's own user also gets delete.
        if (Preference.getUserId(getActivity()) != mVideoCommentsListAdapter.getItem(position).getUserId()) {
            showCommentMenuDialog(false);
        } else {
            showCommentMenuDialog(true);
        }
    }

    @Override
    public void selectItem(MenuDialogFragment dialogFragment, int menuId) {
        // Only the dialog shown under the "CommentMenuDialog" tag is handled; id 0 copies and id 1
        // deletes the comment at mCommentPosition, so both rely on an earlier long press having
        // set it.
        if (dialogFragment.getTag().equals("CommentMenuDialog")) {
            switch (menuId) {
                case 0:
                    copy();
                    break;
                case 1:
                    deleteComment(mVideoCommentsListAdapter.getItem(mCommentPosition));
                    break;
                default:
                    break;
            }
        }
    }

    private void manuallyRefresh() {
        // The spinner and the first request are posted to the refresh layout with a 100 ms delay
        // rather than run at once.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getVideoComments(true);
            }
        }, 100);
    }

    private void addLoadMore() {
        // The footer is added as non-selectable; its presence is what getVideoComments later
        // checks to tell whether load-more is active.
        mCommentsLv.addFooterView(mFooterLoading, null, false);
        mCommentsLv.setOnScrollListener(new EndlessScrollListener(10, 0) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                getVideoComments(false);
            }
        });
    }

    private void removeLoadMore() {
        try {
            // Removal is guarded so a failure here cannot stop the scroll listener from being
            // cleared, which is what ends further page requests.
            mCommentsLv.removeFooterView(mFooterLoading);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCommentsLv.setOnScrollListener(null);
    }

    private Video1Activity getVideoActivity() {
        return ((Video1Activity) getActivity());
    }

    private void showCommentMenuDialog(boolean author) {
        FragmentManager fm = getChildFragmentManager();
        MenuDialogFragment commentMenuDialog = new MenuDialogFragment();
        Bundle b = new Bundle();
        String[] commentMenuItems;
        if (author)
            commentMenuItems = new String[]{getString(R.string.copy), getString(R.string.delete)};
        else
            commentMenuItems = new String[]{getString(R.string.copy)};
        b.putStringArray("items", commentMenuItems);
        commentMenuDialog.setArguments(b);
        commentMenuDialog.show(fm, "CommentMenuDialog");
    }

    private void getVideoComments(final boolean refresh) {
        // A refresh always asks for page 1; otherwise PageUtils derives the next page number from
        // how many comments the adapter already holds.
        int nextPage = 1;
        if (!refresh)
            nextPage = PageUtils.getNextPageNum(mVideoCommentsListAdapter.getCount());
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getVideoComment(mVideo.getId(), 10, nextPage, new IxsazaResultListner() {
            @SuppressWarnings("unchecked")
            @Override
            public void callBack(IxsazaResult<?> result) {
                try {
                    // The spinner is stopped before the result is examined, so every outcome ends
                    // it; the try block also absorbs failures if the views or activity are gone
                    // when the response arrives.
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (result.getCode() == 1) {
                        List<VideoComment> videoComments = (List<VideoComment>) result.getBody();
                        if (videoComments != null) {
                            if (refresh) mVideoCommentsListAdapter.clear();
                            mVideoCommentsListAdapter.addAll(videoComments);
                            // if no more pages, make sure the loadmore section is removed.
                            if (videoComments.size() < 10) {
                                // A page of fewer than 10 marks the end: 7 comments remove the
                                // footer and listener, while exactly 10 adds them if absent. A
                                // total that is a multiple of 10 therefore needs one more request
                                // before the end is seen.
                                if (mCommentsLv.getFooterViewsCount() > 0) {
                                    removeLoadMore();
                                }
                            } else {
                                if (mCommentsLv.getFooterViewsCount() == 0) {
                                    addLoadMore();
                                }
                            }
                            // After a refresh, an empty adapter puts a placeholder text into the
                            // empty view; a short page from a load-more instead shows the
                            // no-more-data toast.
                            if (refresh) {
                                if (mVideoCommentsListAdapter.getCount() == 0)
                                    mEmptyTv.setText("还没有人评论，赶快抢沙发吧...");
                            } else if (videoComments.size() < 10) {
                                Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A success code with a null body is reported as a server error and
                            // leaves the list as it was.
                            Toast.makeText(getActivity(), R.string.sever_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void exception(Exception e) {
                e.printStackTrace();
                try {
                    // Network failures also stop the spinner so the pull gesture can be repeated.
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    public void addComment(VideoComment comment) {
        // New comments go to the top and the list scrolls there; the adapter exists only after
        // onActivityCreated, so this must not be called earlier.
        mVideoCommentsListAdapter.insert(comment, 0);
        mCommentsLv.smoothScrollToPosition(0);
    }

    private void copy() {
        if (TextUtil.copyToClipboard(getActivity(), mVideoCommentsListAdapter.getItem(mCommentPosition).getText())) {
            Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.copy_failed, Toast.LENGTH_SHORT).show();
        }
        // The selection is cleared whether or not the copy succeeded.
        mCommentPosition = -1;
    }

    private void deleteComment(final VideoComment comment) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.deleteVideoComment(Preference.getUserId(getActivity()), mVideo.getId(),
                comment.getId(), new IxsazaResultListner() {
                    @Override
                    public void callBack(IxsazaResult<?> result) {
                        // The comment object captured when the request was made is what gets
                        // removed, not whatever now sits at mCommentPosition, so list changes
                        // during the request do not shift the target.
                        if (result.getCode() == 1)
                            mVideoCommentsListAdapter.remove(comment);
                        else if (getActivity() != null)
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        mCommentPosition = -1;
                    }

                    @Override
                    public void exception(Exception e) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                        mCommentPosition = -1;
                    }
                });
    }
}
