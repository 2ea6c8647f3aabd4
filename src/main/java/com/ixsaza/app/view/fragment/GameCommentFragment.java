/*
 * Lists a game's comments and lets a signed-in user post one. The game arrives as a Parcelable
 * argument. onCreateView binds the list and the hidden input bar. onActivityCreated attaches the
 * adapter and calls refresh, which replaces the adapter's contents with data from the server. The
 * adapter calls addComment to open the input bar or send the user to sign in. The send button runs
 * comment, and a successful post hides the bar and calls refresh again.
 */
package com.ixsaza.app.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.GameCommentsListAdapter;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.GameComment;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.activity.SignInUpActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GameCommentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GameCommentFragment extends Fragment implements GameCommentsListAdapter.OnGameCommentListener{
    private static final String TAG = "GameCommentFragment";

    private static final String ARG_GAME = "game";

    private Game mGame;

    private ListView mCommentsLv;
    private LinearLayout mCommentLl;
    private EditText mCommentEt;
    private ImageView mEmotionIv;
    private TextView mSendTv;

    private GameCommentsListAdapter mGameCommentsListAdapter;

    public GameCommentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment for the given game.
     *
     * @param game the game whose comments are shown.
     * @return A new instance of fragment GameCommentFragment.
     */
    public static GameCommentFragment newInstance(Game game) {
        GameCommentFragment fragment = new GameCommentFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GAME, game);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGame = getArguments().getParcelable(ARG_GAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_game_comment, container, false);
        mCommentsLv = (ListView) rootView.findViewById(R.id.game_comment_comments_lv);

        mCommentLl = (LinearLayout) rootView.findViewById(R.id.game_comment_ll);
        mCommentEt = (EditText) rootView.findViewById(R.id.game_comment_et);
        mEmotionIv = (ImageView) rootView.findViewById(R.id.game_comment_emotion_iv);
        mSendTv = (TextView) rootView.findViewById(R.id.game_comment_send_tv);
        // Sending goes through comment(), which rejects blank input before any request is made.
        mSendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before refresh, because its callback writes into it.
        mGameCommentsListAdapter = new GameCommentsListAdapter(getActivity(), this);
        mCommentsLv.setAdapter(mGameCommentsListAdapter);

        refresh();
    }

    // Loads page 1 (10 comments) from the server and replaces the list.
    private void refresh() {
        IxsazaAPIHttpImpl.getInstance().getGameComments(mGame.getId(), 1, 10, new IxsazaResultListner() {
            @SuppressWarnings("unchecked")
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Success needs both a code of 1 and a non-null body; clearing before addAll
                // replaces the rows rather than appending, so repeated refreshes do not duplicate
                // them. A failure code shows the server's message and keeps the current rows.
                if (result.getCode() == 1 && result.getBody() != null) {
                    mGameCommentsListAdapter.clear();
                    mGameCommentsListAdapter.addAll((List<GameComment>) result.getBody());
                } else {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void exception(Exception e) {
                // Transport failures show a generic network error and leave the existing rows in
                // place.
                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // On success the box closes and the list reloads, so the new comment shows from the server.
    private void comment() {
        // Because of the trim, whitespace-only input counts as blank and is rejected with a toast
        // before any request.
        String comment = mCommentEt.getText().toString().trim();
        if (comment.length() == 0) {
            Toast.makeText(getActivity(), R.string.comment_blank, Toast.LENGTH_SHORT).show();
            return;
        }
        // The author is the user id stored in Preference; addComment opens this box only for
        // signed-in users.
        IxsazaAPIHttpImpl.getInstance().commentGame(Preference.getUserId(getActivity()), mGame.getId(), comment, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (result.getCode() == 1) {
                    mCommentEt.setText("");
                    mCommentLl.setVisibility(View.GONE);
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mCommentEt.getWindowToken(), 0);
                    refresh();
                } else {
                    // On failure the typed text and the open box are kept, so the user can send
                    // again.
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void exception(Exception e) {
                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Fills the list with generated sample comments
    private void testLoad() {
        // Builds the data in doInBackground and swaps the adapter contents in onPostExecute on the
        // UI thread, using the same clear-then-addAll replacement as refresh.
        new AsyncTask<Void, Void, ArrayList<GameComment>>() {
            @Override
            protected ArrayList<GameComment> doInBackground(Void... params) {
                ArrayList<GameComment> comments = new ArrayList<>();
                for (int i = 1; i <= 20; i++) {
                    GameComment comment = new GameComment();
                    comment.setText("Game Comment " + i);
                    // Each comment is 5 hours older than the previous one: i*1000*3600*5 is
                    // 18,000,000 ms per step, and for i=20 it is 360,000,000, which still fits in
                    // an int before being subtracted from the long base.
                    comment.setCreatedTime(1411633977000L - i * 1000 * 3600 * 5);
                    // i % 6 cycles the rate through 0 to 5, and i % 2 below alternates the
                    // relationship between 0 and 1.
                    comment.setRate(i % 6);

                    User user = new User();
                    user.setAvatar("http://avatars.example/180/0");
                    user.setNickname("Nickname" + i);
                    // For example, i=1 gives a distance of 800 and 1,200 followers.
                    user.setDistance(i * 300 + 500);
                    user.setSignature("Signature" + i);
                    user.setFollowersCount(i * 200 + 1000);
                    user.setRelationship(i % 2);
                    comment.setUser(user);

                    comments.add(comment);
                }
                return comments;
            }

            @Override
            protected void onPostExecute(ArrayList<GameComment> gameComments) {
                super.onPostExecute(gameComments);
                mGameCommentsListAdapter.clear();
                mGameCommentsListAdapter.addAll(gameComments);
            }
        }.execute();
    }

    @Override
    public void addComment() {
        if (Preference.isSignedIn(getActivity())) {
            mCommentLl.setVisibility(View.VISIBLE);
            mCommentEt.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mCommentEt, InputMethodManager.SHOW_IMPLICIT);
        } else {
            Toast.makeText(getActivity(), R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), SignInUpActivity.class));
        }
    }
}
