/*
 * Shows the comments of one video, passed in the "video" extra, and lets the signed-in user post
 * comments or replies, copy any comment and delete their own. Pull-to-refresh reloads page 1 and
 * replaces the list. An endless-scroll footer loads later pages of 10 and is attached or removed
 * depending on whether the last page came back full. The shared field mCommentPosition links the
 * flows: a reply tap or long press stores an adapter position, which the input hint, the send
 * request, copy and delete then read. The input bar moves between a collapsed text view, an edit
 * text with the soft keyboard and an emoji panel, coordinated by a keyboard-state listener and the
 * mCommentEmotion flag.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.VideoCommentsListAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.VideoComment;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.util.SoftKeyboardStateHelper;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.fragment.MenuDialogFragment;

import io.renmefen.emoji.EmojiView;

import java.util.List;

public class VideoCommentsActivity extends BaseActivity implements VideoCommentsListAdapter.OnCommentInteractionListener,
        EmojiView.EventListener, MenuDialogFragment.SelectionListener {

    private final static String TAG = "VideoCommentsActivity";

    private LinearLayout mRootLl;
    private PullToRefreshListView mCommentsPtrlv;
    private TextView mEmptyTv;
    /**
     * Inflated once and set as the list's empty view; mEmptyTv inside it gets its text only after
     * a refresh returns no comments.
     */
    private View mEmptyV;
    /**
     * Loading footer for paging; getVideoComments judges whether it is attached by the list's
     * footer count, not by a flag.
     */
    private View mFooterLoading;
    private LinearLayout mCommentLl;
    private TextView mCommentTv;
    private EditText mCommentEt;
    private ImageView mCommentEmotionIv;
    private TextView mCommentSendTv;
    private EmojiView mCommentEmojiEv;

    private VideoCommentsListAdapter mVideoCommentsListAdapter;

    /**
     * A value of -1 means a new top-level comment. Any other value is the adapter position of the
     * comment being replied to, copied or deleted. Each send sets it back to -1 when it starts;
     * each copy or delete sets it back to -1 when it finishes.
     */
    private int mCommentPosition = -1;
    /**
     * Set to true just before the keyboard is hidden to reveal the emoji panel, so the
     * keyboard-closed callback that follows leaves the editor open and only clears the flag.
     */
    private boolean mCommentEmotion;
    /**
     * Required: its title is used at once and its id in every request, so the intent must carry a
     * "video" extra.
     */
    private Video mVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_video_comments);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            mVideo = intent.getExtras().getParcelable("video");
        }
        getSupportActionBar().setTitle(mVideo.getTitle());

        mRootLl = (LinearLayout) findViewById(R.id.video_comments_root_ll);
        mCommentsPtrlv = (PullToRefreshListView) findViewById(R.id.video_comments_ptrlv);
        mEmptyV = getLayoutInflater().inflate(R.layout.empty, null, false);
        mEmptyTv = (TextView) mEmptyV.findViewById(R.id.empty_tv);
        mFooterLoading = getLayoutInflater().inflate(R.layout.footer_loading, null, false);
        mCommentLl = (LinearLayout) findViewById(R.id.video_comments_comment_ll);
        mCommentTv = (TextView) findViewById(R.id.video_comments_comment_tv);
        mCommentEt = (EditText) findViewById(R.id.video_comments_comment_et);
        mCommentEmotionIv = (ImageView) findViewById(R.id.video_comments_comment_emotion_iv);
        mCommentSendTv = (TextView) findViewById(R.id.video_comments_comment_send_tv);
        mCommentEmojiEv = (EmojiView) findViewById(R.id.video_comments_comment_emoji_ev);

        // The helper watches the root layout and reports the keyboard opening and closing; the
        // emotion button also asks it whether the keyboard is open.
        final SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(mRootLl);
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                // The keyboard opening while the emoji panel shows means the user switched back to
                // typing, so the panel is hidden and the icon turns back to the emotion image,
                // keeping just one input surface visible.
                if (mCommentEmojiEv.getVisibility() == View.VISIBLE) {
                    mCommentTv.setVisibility(View.GONE);
                    mCommentEt.setVisibility(View.VISIBLE);
                    mCommentEt.requestFocus();
                    mCommentEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
                    mCommentEmojiEv.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSoftKeyboardClosed() {
                // A close the user caused (flag false) collapses the bar to the text view and
                // removes the list touch blockers; a close started by the emotion button (flag
                // true) keeps the editor open for the panel and just resets the flag.
                if (!mCommentEmotion) {
                    mCommentsPtrlv.setOnTouchListener(null);
                    mCommentsPtrlv.getRefreshableView().setOnTouchListener(null);
                    mCommentTv.setVisibility(View.VISIBLE);
                    mCommentEt.setVisibility(View.GONE);
                    mCommentEt.clearFocus();
                } else {
                    mCommentEmotion = false;
                }
            }
        });

        mCommentsPtrlv.getRefreshableView().setEmptyView(mEmptyV);
        mCommentsPtrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time before reloading page 1.
                String label = DateUtils.formatDateTime(VideoCommentsActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mCommentsPtrlv.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                getVideoComments(true);
            }
        });

        // The adapter gets this activity as its interaction listener, so reply taps and long
        // presses come back to onReplyClicked and onCommentLongClicked.
        mVideoCommentsListAdapter = new VideoCommentsListAdapter(this, this);
        mCommentsPtrlv.getRefreshableView().setAdapter(mVideoCommentsListAdapter);

        // Opens the editor with the keyboard; whether it acts as a reply depends on the
        // mCommentPosition left by earlier actions.
        mCommentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showComment(0);
            }
        });
        mCommentEmotionIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: with the panel showing, ask for the keyboard (the open callback
                // then hides the panel); with the keyboard open, set the flag, hide the keyboard
                // and show the panel; with neither, open the editor as showComment does but with
                // the panel in place of the keyboard.
                if (mCommentEmojiEv.getVisibility() == View.VISIBLE) {
                    showSoftKeyboard();
                } else if (softKeyboardStateHelper.isSoftKeyboardOpened()) {
                    mCommentEmotion = true;
                    hideSoftKeyboard();
                    mCommentEmotionIv.setImageResource(R.drawable.ic_chat_keyboard);
                    mCommentEmojiEv.setVisibility(View.VISIBLE);
                } else {
                    mCommentsPtrlv.setOnTouchListener(mListTouchListener);
                    mCommentsPtrlv.getRefreshableView().setOnTouchListener(mListTouchListener);
                    mCommentTv.setVisibility(View.GONE);
                    mCommentEt.setVisibility(View.VISIBLE);
                    mCommentEt.setHint(mCommentPosition == -1 ? getString(R.string.write_comment) :
                            getString(R.string.reply) + mVideoCommentsListAdapter.getItem(mCommentPosition).getUserNickname());
                    mCommentEt.requestFocus();
                    mCommentEmotionIv.setImageResource(R.drawable.ic_chat_keyboard);
                    mCommentEmojiEv.setVisibility(View.VISIBLE);

                    if (mCommentPosition != -1) {
                        // When replying, the list scrolls after a 100 ms delay to one past the
                        // target comment's adapter position.
                        mCommentsPtrlv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCommentsPtrlv.getRefreshableView().smoothScrollToPosition(mCommentPosition + 1);
                            }
                        }, 100);
                    }
                }
            }
        });
        mCommentSendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });
        mCommentEmojiEv.setEventListener(this);

        // Starts the first load through the pull-to-refresh listener rather than calling
        // getVideoComments directly, so the spinner shows.
        manuallyRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back collapses the input only when the emoji panel is showing; otherwise it closes the
        // activity.
        if (mCommentEmojiEv.getVisibility() == View.VISIBLE) {
            hideComment();
        } else {
            finish();
        }
    }

    @Override
    public void onReplyClicked(int position) {
        // The position must be stored before showComment, which reads it for the "reply" hint and
        // the scroll target.
        mCommentPosition = position;
        showComment(0);
    }

    @Override
    public void onCommentLongClicked(int position) {
        // The stored position survives the menu dialog and is read again by copy and
        // deleteComment. Delete is offered only when the comment's user id equals the signed-in
        // id.
        mCommentPosition = position;
        if (mCommentLl.getVisibility() == View.VISIBLE) {
            hideComment();
        }
        if (Preference.getUserId(this) != mVideoCommentsListAdapter.getItem(position).getUserId()) {
            showCommentMenuDialog(false);
        } else {
            showCommentMenuDialog(true);
        }
    }

    @Override
    public void selectItem(MenuDialogFragment dialogFragment, int position) {
        // Positions follow the item order built in showCommentMenuDialog: 0 is copy and 1 is
        // delete, which exists only in the own-comment menu.
        if (dialogFragment.getTag().equals("CommentMenuDialog")) {
            switch (position) {
                case 0:
                    copy();
                    break;
                case 1:
                    deleteComment(mVideoCommentsListAdapter.getItem(mCommentPosition));
                    break;
            }
        }
    }

    @Override
    public void onBackspace() {
        // Sends a delete key-down to the edit text so it removes the character before the cursor,
        // or the selection, as a hardware key would.
        mCommentEt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiSelected(String res) {
        // res is a hex code point without prefix; for example "1f600" becomes 0x1f600 (128512),
        // and Character.toChars turns it into a surrogate pair of two chars. The result goes in at
        // the cursor, or replaces the selected range.
        String result = String.valueOf(Character.toChars(Integer.decode("0x" + res)));

        int start = mCommentEt.getSelectionStart();
        int end = mCommentEt.getSelectionEnd();
        if (start == end) {
            mCommentEt.getText().insert(start, result);
        } else {
            mCommentEt.getText().replace(start, end, result);
        }
    }

    private void manuallyRefresh() {
        // setRefreshing shows the refresh header and makes the library call the onRefresh listener
        // set above; the call is posted 100 ms later instead of running inside onCreate.
        mCommentsPtrlv.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCommentsPtrlv.setRefreshing();
            }
        }, 100);
    }

    private void addLoadMore() {
        // The footer is added as not selectable. The scroll listener's page arguments are not
        // passed on; getVideoComments works out the next page from the adapter count.
        mCommentsPtrlv.getRefreshableView().addFooterView(mFooterLoading, null, false);
        mCommentsPtrlv.getRefreshableView().setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                getVideoComments(false);
            }
        });
    }

    private void removeLoadMore() {
        mCommentsPtrlv.getRefreshableView().removeFooterView(mFooterLoading);
        mCommentsPtrlv.getRefreshableView().setOnScrollListener(null);
    }

    /**
     * Any touch on the list collapses the input and returns true, consuming the event so the list
     * neither scrolls nor reacts to taps while the editor is open.
     */
    private View.OnTouchListener mListTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideComment();
            return true;
        }
    };

    /**
     * Opens the editor with the soft keyboard and sets the hint for a new comment or a reply. It
     * makes list touches close the editor until hideComment or the keyboard-closed callback
     * removes the blockers.
     */
    private void showComment(int position) {
        mCommentsPtrlv.setOnTouchListener(mListTouchListener);
        mCommentsPtrlv.getRefreshableView().setOnTouchListener(mListTouchListener);
        mCommentTv.setVisibility(View.GONE);
        mCommentEt.setVisibility(View.VISIBLE);
        mCommentEt.setHint(mCommentPosition == -1 ? getString(R.string.write_comment) :
                getString(R.string.reply) + mVideoCommentsListAdapter.getItem(mCommentPosition).getUserNickname());
        mCommentEt.requestFocus();
        showSoftKeyboard();

        if (mCommentPosition != -1) {
            mCommentsPtrlv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCommentsPtrlv.getRefreshableView().smoothScrollToPosition(mCommentPosition + 1);
                }
            }, 100);
        }
    }

    /**
     * With the emoji panel showing there is no keyboard-closed event to wait for, so the bar
     * collapses here directly, labelled with the reply target if a position is still stored.
     * Otherwise the flag is cleared and the keyboard hidden, and the keyboard-closed callback does
     * the collapse.
     */
    private void hideComment() {
        if (mCommentEmojiEv.getVisibility() == View.VISIBLE) {
            mCommentsPtrlv.setOnTouchListener(null);
            mCommentsPtrlv.getRefreshableView().setOnTouchListener(null);
            mCommentTv.setText(mCommentPosition == -1 ? getString(R.string.write_comment) :
                    getString(R.string.reply) + mVideoCommentsListAdapter.getItem(mCommentPosition).getUserNickname());
            mCommentTv.setVisibility(View.VISIBLE);
            mCommentEt.setVisibility(View.GONE);
            mCommentEt.clearFocus();
            mCommentEmojiEv.setVisibility(View.GONE);
        } else {
            mCommentEmotion = false;
            hideSoftKeyboard();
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

    /**
     * partly true gives copy and delete, false gives copy only; the "CommentMenuDialog" tag is
     * what selectItem matches to handle the choice.
     */
    private void showCommentMenuDialog(boolean partly) {
        FragmentManager fm = getSupportFragmentManager();
        MenuDialogFragment menuDialogFragment = new MenuDialogFragment();
        Bundle args = new Bundle();
        String[] items = null;
        if (partly) {
            items = new String[]{
                    getString(R.string.copy),
                    getString(R.string.delete)
            };
        } else {
            items = new String[]{
                    getString(R.string.copy)
            };
        }
        args.putStringArray("items", items);
        menuDialogFragment.setArguments(args);
        menuDialogFragment.show(fm, "CommentMenuDialog");
    }

    private void getVideoComments(final boolean refresh) {
        // A refresh always asks for page 1; loading more derives the page from how many comments
        // the adapter already holds, at 10 per page.
        int page = refresh ? 1: PageUtils.getNextPageNum(mVideoCommentsListAdapter.getCount());
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getVideoComment(mVideo.getId(), 10, page, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // The spinner is stopped on every result and on exceptions, whether the load came
                // from a pull or from scrolling.
                mCommentsPtrlv.onRefreshComplete();
                if (result.getCode() == 1) {
                    List<VideoComment> videoComments = (List<VideoComment>) result.getBody();
                    // A refresh clears the adapter only once a non-null list has arrived, so a
                    // failed reload keeps the old comments on screen.
                    if (videoComments != null) {
                        if (refresh) {
                            mVideoCommentsListAdapter.clear();
                        }
                        mVideoCommentsListAdapter.addAll(videoComments);
                        // A short page means no more data. The list holds one other footer as
                        // well, so a count above 1 means the loading footer is attached. For
                        // example, 10 comments with count 1 adds the footer, and a later page of 4
                        // with count 2 removes it.
                        if (videoComments.size() < 10) {
                            if (mCommentsPtrlv.getRefreshableView().getFooterViewsCount() > 1) {
                                removeLoadMore();
                            }
                        } else {
                            if(mCommentsPtrlv.getRefreshableView().getFooterViewsCount() == 1){
                                addLoadMore();
                            }
                        }
                        // The empty text is set only after a refresh that leaves the adapter
                        // empty; the no-more-data toast is shown only for short pages loaded by
                        // scrolling.
                        if (refresh) {
                            if (mVideoCommentsListAdapter.getCount() == 0) {
                                mEmptyTv.setText("还没有人评论，赶快抢沙发吧...");
                            }
                        } else if (videoComments.size() < 10) {
                            Toast.makeText(VideoCommentsActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(VideoCommentsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void exception(Exception e) {
                mCommentsPtrlv.onRefreshComplete();
                Toast.makeText(VideoCommentsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void comment() {
        // Whitespace is trimmed, so a message made only of spaces counts as blank and is not sent.
        final String comment = mCommentEt.getText().toString().trim();
        if(comment.length() > 0){
            final User user = Preference.getUser(this);
            int replyUserId = 0;
            String replyUserNickname = null;
            // 1: new comment, 2: reply to a comment
            int replyCommentId = 1;
            // The reply target's id and nickname are read before mCommentPosition is reset below;
            // the final copies carry them into the callback.
            if (mCommentPosition != -1) {
                replyUserId = mVideoCommentsListAdapter.getItem(mCommentPosition).getUserId();
                replyUserNickname = mVideoCommentsListAdapter.getItem(mCommentPosition).getUserNickname();
                replyCommentId = 2;
            }
            final int replyUserIdFinal = replyUserId;
            final String replyUserNicknameFinal = replyUserNickname;
            final int replyCommentIdFinal = replyCommentId;
            // Reset before hideComment so the collapsed bar shows the new-comment label instead of
            // the old reply target.
            mCommentPosition = -1;
            hideComment();

            IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
            api.comment(user.getId(), mVideo.getId(), 1, replyUserId, comment, replyCommentIdFinal, new IxsazaResultListner() {
                @Override
                public void callBack(IxsazaResult<?> result) {
                    LogUtil.log(Log.DEBUG, TAG, result.toString());
                    if (result.getCode() == 1) {
                        // The server supplies only the new id and creation time; author fields
                        // come from the locally stored user. The comment is put at the top of the
                        // list without a reload.
                        JsonObject commentResult = (JsonObject) result.getBody();
                        VideoComment videoComment = new VideoComment();
                        videoComment.setId(commentResult.get("id").getAsInt());
                        videoComment.setUserId(user.getId());
                        videoComment.setUserAvatar(user.getAvatar());
                        videoComment.setUserNickname(user.getNickname());
                        videoComment.setText(comment);
                        videoComment.setCreatedTime(commentResult.get("ctime").getAsLong());
                        if (replyCommentIdFinal == 2) {
                            videoComment.setReplyUserId(replyUserIdFinal);
                            videoComment.setReplyUserNickname(replyUserNicknameFinal);
                        }
                        mVideoCommentsListAdapter.insert(videoComment, 0);
                        // The input is cleared only on success, so the text stays in the edit text
                        // after an error or network failure.
                        mCommentEt.setText("");
                    } else {
                        Toast.makeText(VideoCommentsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void exception(Exception e) {
                    Toast.makeText(VideoCommentsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            Toast.makeText(this, R.string.comment_blank, Toast.LENGTH_SHORT).show();
        }
    }

    public void copy() {
        // Needs mCommentPosition still set from the long press; the position is reset after the
        // copy whether it worked or not.
        if (TextUtil.copyToClipboard(this, mVideoCommentsListAdapter.getItem(mCommentPosition).getText())) {
            Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.copy_failed, Toast.LENGTH_SHORT).show();
        }
        mCommentPosition = -1;
    }

    public void deleteComment(final VideoComment comment) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // The request carries the signed-in user's id, and the callback removes the comment object
        // captured here rather than whatever sits at the stored position when the reply arrives.
        api.deleteVideoComment(Preference.getUserId(this), mVideo.getId(), comment.getId(), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (result.getCode() == 1) {
                    mVideoCommentsListAdapter.remove(comment);
                } else {
                    Toast.makeText(VideoCommentsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Reset in both callbacks, so the next tap on the collapsed bar starts a new
                // comment and not a reply to the deleted one.
                mCommentPosition = -1;
            }

            @Override
            public void exception(Exception e) {
                Toast.makeText(VideoCommentsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                mCommentPosition = -1;
            }
        });
    }
}
