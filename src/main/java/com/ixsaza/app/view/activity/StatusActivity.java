/*
 * Shows one status with its comments and lets a signed-in user add, reply to, copy or delete
 * comments. onCreate reads the status and list position from the launching intent, shows the
 * passed status at once when its vid is nonzero, and then replaces it with the server copy that
 * getStatus loads. The field mStatusComment holds the comment being replied to or acted on: the
 * adapter click callbacks set it, comment, copy and deleteComment read it, and it is reset to null
 * once a request or copy completes. Back and Up both go through myFinish, which hands the position
 * and latest status back to the caller when a position was given.
 */
package com.ixsaza.app.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.ixsaza.app.model.Status;
import com.ixsaza.app.model.StatusComment;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.SoftKeyboardStateHelper;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.fragment.MenuDialogFragment;

public class StatusActivity extends BaseActivity implements StatusesListAdapter.OnCommentInteractionListener,
        MenuDialogFragment.SelectionListener {
    //debug
    private static final String TAG = "StatusActivity";

    /**
     * Stays -1 only when the launching intent carries no extras; if extras exist without a
     * position key, getInt yields 0 and a result is returned.
     */
    private int mPosition = -1;

    private RelativeLayout mRootRl;
    private ListView mStatusesLv;
    private LinearLayout mCommentLl;
    private EditText mCommentEt;
    private TextView mCommentSendTv;

    private Status mStatus;
    /**
     * Null means a new top-level comment on the status; non-null is the target of a reply, copy or
     * delete.
     */
    private StatusComment mStatusComment;   //click status comment item
    private StatusesListAdapter mStatusesListAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the app icon but keeps the Up arrow, which onOptionsItemSelected routes to
        // myFinish.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_status);

        mRootRl = (RelativeLayout) findViewById(R.id.status_root_rl);
        mStatusesLv = (ListView) findViewById(R.id.status_lv);
        mCommentLl = (LinearLayout) findViewById(R.id.status_comment_ll);
        mCommentEt = (EditText) findViewById(R.id.status_comment_et);
        mCommentSendTv = (TextView) findViewById(R.id.status_comment_send_tv);


        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // The position is only echoed back in myFinish so the caller can update that row.
            mPosition = intent.getExtras().getInt("position");
            mStatus = intent.getExtras().getParcelable("status");
        }

        //The Keyboard Event of Input Method
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(mRootRl);
        // Only the close event matters here; opening is already driven by showComment.
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {

            }

            @Override
            public void onSoftKeyboardClosed() {
                // Removes the touch interceptor installed by showComment so the list scrolls
                // normally again, and discards any unsent text; the reply target is not cleared
                // here.
                mStatusesLv.setOnTouchListener(null);
                mCommentEt.clearFocus();
                mCommentEt.setText("");
            }
        });

        mStatusesListAdapter = new StatusesListAdapter(this, this);
        mStatusesLv.setAdapter(mStatusesListAdapter);

        // A vid of 0 marks an empty status, so nothing is shown until the server copy arrives;
        // otherwise the passed copy is shown while the request runs.
        if (mStatus.getVid() != 0) { // not empty status
            mStatusesListAdapter.add(mStatus);
        }

        // Runs whether or not the passed copy was shown; on success the server copy replaces the
        // adapter contents.
        getStatus(mStatus.getId());

        mCommentSendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs a signed-in user because comment reads the user from preferences.
                if (Preference.isSignedIn(StatusActivity.this)) {   //check login
                    comment();
                } else {
                    Toast.makeText(StatusActivity.this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case android.R.id.home:
                myFinish();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }


    @Override
    public void onBackPressed() {
        myFinish();
    }


    /**
     * While the comment box is open, any touch on the list closes the keyboard and drops the reply
     * target; returning true consumes the touch so rows do not also react to it.
     */
    private View.OnTouchListener mListTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideComment(true);
            return true;
        }
    };


    @Override
    public void onStatusClicked(int position) {
    }

    @Override
    public void onCommentClicked(int position) {
        // The comment action on the status starts a top-level comment, so a reply target left from
        // an earlier tap is cleared.
        mStatusComment = null;
        showComment(0);
    }

    @Override
    public void onCommentItemClicked(int statusPosition, StatusComment comment, int offset) {
        mStatusComment = comment;

        // Tapping someone else's comment opens the input as a reply to its author; tapping your
        // own opens the copy and delete menu instead.
        if (Preference.getUserId(this) != comment.getUid()) {
            showComment(offset);
        } else {
            //hide comment before showing dialog
            if (mCommentLl.getVisibility() == View.VISIBLE) {
                // Passing false keeps mStatusComment so the dialog's choice still knows which
                // comment it applies to.
                hideComment(false);
            }
            showCommentMenuDialog(true);
        }
    }

    @Override
    public void onCommentItemLongClicked(int statusPosition, StatusComment comment, int offset) {
        mStatusComment = comment;

        //hide comment before showing dialog
        if (mCommentLl.getVisibility() == View.VISIBLE) {
            hideComment(false);
        }

        // A long press always offers copy; delete is added only for the signed-in user's own
        // comments.
        if (Preference.getUserId(this) != comment.getUid()) {
            showCommentMenuDialog(false);
        } else {
            showCommentMenuDialog(true);
        }
    }


    @Override
    public void selectItem(MenuDialogFragment dialogFragment, int position) {
        // Positions follow the array built in showCommentMenuDialog: 0 is copy and 1 is delete,
        // which exists only when isDelete was true.
        if (dialogFragment.getTag().equals("CommentMenuDialog")) {
            switch (position) {
                case 0:
                    copy();
                    break;
                case 1:
                    deleteComment();
                    break;
            }
        }

    }

    //load the status from the server and show it
    private void getStatus(int statusId) {
        IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        ixsazaAPI.getStatus(statusId, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // A code of 1 is treated as success; any other code shows the server's message.
                if (result.getCode() == 1) {
                    Status status = (Status) result.getBody();
                    if (status != null) {
                        mStatus = status;
                        // Notifications are paused so clear and add redraw the list once instead
                        // of twice, and the saved mStatus is what myFinish returns.
                        mStatusesListAdapter.setNotifyOnChange(false);
                        mStatusesListAdapter.clear();
                        mStatusesListAdapter.add(status);
                        mStatusesListAdapter.setNotifyOnChange(true);
                        mStatusesListAdapter.notifyDataSetChanged();
                    }
                } else {
                    try {
                        Toast.makeText(StatusActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void exception(Exception e) {
                try {
                    Toast.makeText(StatusActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }


    private void showComment(int offset) {
        mStatusesLv.setOnTouchListener(mListTouchListener);

        // When replying, the hint is the reply string followed by the target's nickname; for a
        // top-level comment it is empty.
        mCommentEt.setHint(mStatusComment == null ? "" : getString(R.string.reply) + mStatusComment.getNickname());

        mCommentEt.requestFocus();  //focus the EditView
        showSoftKeyboard();

        // The status is always the single row at position 0, and the scroll is delayed 200 ms so
        // it runs after the keyboard request.
        mStatusesLv.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStatusesLv.smoothScrollToPosition(0);
            }
        }, 200);
    }

    private void hideComment(boolean clear) {
        // With clear false the reply target survives for comment and the menu dialog, which still
        // need it.
        hideSoftKeyboard();
        if (clear)
            mStatusComment = null;
    }


    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEt.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCommentEt, InputMethodManager.SHOW_IMPLICIT);
    }



    //show menu dialog for comment
    private void showCommentMenuDialog(boolean isDelete) {
        FragmentManager fm = getSupportFragmentManager();
        MenuDialogFragment menuDialogFragment = new MenuDialogFragment();
        Bundle bundle = new Bundle();
        String[] menus;
        if (isDelete) {
            menus = new String[]{getString(R.string.copy), getString(R.string.delete)};
        } else {
            menus = new String[]{getString(R.string.copy)};
        }
        bundle.putStringArray("items", menus);
        menuDialogFragment.setArguments(bundle);
        menuDialogFragment.show(fm, "CommentMenuDialog");
    }

    //comment
    private void comment() {
        final String comment = mCommentEt.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as blank and shows the
        // comment_blank toast.
        if (comment.length() > 0) {
            int statusId = mStatus.getId();
            // referId is the uid of the replied comment's author, or 0 for a top-level comment.
            int referId = mStatusComment != null ? mStatusComment.getUid() : 0;
            // Captured in a final local because mStatusComment can change or be cleared before the
            // callback runs.
            final StatusComment replyTo = mStatusComment;
            final User user = Preference.getUser(this);

            // Closes the keyboard before the request, which through the close listener also
            // empties the input.
            hideComment(false);

            IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
            ixsazaAPI.commentDync(statusId, user.getId(), referId, comment, new IxsazaResultListner() {
                @Override
                public void callBack(IxsazaResult<?> result) {
                    if (result.getCode() == 1) {
                        StatusComment statusComment = new StatusComment();
                        // The success body is read as a Double and truncated to the new comment's
                        // int id, so 42.0 becomes 42.
                        statusComment.setId(((Double) result.getBody()).intValue());
                        statusComment.setUid(user.getId());
                        statusComment.setNickname(user.getNickname());
                        statusComment.setContent(comment);
                        if (replyTo != null) {
                            statusComment.setReplyUserId(replyTo.getUid());
                            statusComment.setReplyUserNickname(replyTo.getNickname());
                        }

                        // Builds the comment locally from the sent text and the stored user
                        // instead of reloading the status; index 0 is the only status row.
                        mStatusesListAdapter.addComment(0, statusComment);

                        mStatusComment = null;
                    } else {
                        mStatusComment = null;
                        Toast.makeText(StatusActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void exception(Exception e) {
                    mStatusComment = null;
                    Toast.makeText(StatusActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, R.string.comment_blank, Toast.LENGTH_SHORT).show();
        }
    }

    public void copy() {
        // Relies on mStatusComment set by the click that opened the menu.
        if (TextUtil.copyToClipboard(this, mStatusComment.getContent())) {
            Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.copy_failed, Toast.LENGTH_SHORT).show();
        }
        mStatusComment = null;
    }

    public void deleteComment() {
        IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        // Captured before the request because mStatusComment is cleared in the callback and may be
        // changed by other clicks while it runs.
        final StatusComment target = mStatusComment;
        // The request sends the signed-in user's id together with the comment id.
        ixsazaAPI.deleteStatusComment(Preference.getUserId(this), target.getId(), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (result.getCode() == 1) {
                    // The comment captured when the request was sent is the one removed.
                    mStatusesListAdapter.deleteComment(0, target);
                } else {
                    Toast.makeText(StatusActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Cleared on both success and failure so the next action starts without a stale
                // target.
                mStatusComment = null;
            }

            @Override
            public void exception(Exception e) {
                Toast.makeText(StatusActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                mStatusComment = null;
            }
        });
    }


    private void myFinish() {
        // Only a caller that supplied a position gets RESULT_OK with that position and the current
        // status, which may be the refreshed server copy or the passed one.
        if (mPosition != -1) {
            Intent intent = new Intent();
            intent.putExtra("position", mPosition);
            intent.putExtra("status", mStatus);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

}
