package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixsaza.app.R;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.fragment.GamesFragment;

/**
 * Hosts a GamesFragment whose kind comes from the "type" extra: 3 is the games of the "user"
 * extra, 4 and 5 search the "keyword" extra (5 returns the picked game to the caller).
 */
public class GamesActivity extends BaseActivity {

    private int mType;
    private User mUser;
    private String mKeyword;

    private GamesFragment mGamesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_games);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            mType = intent.getExtras().getInt("type");
            mUser = intent.getExtras().getParcelable("user");
            mKeyword = intent.getExtras().getString("keyword");
        }
        if (mType == 3) {
            if (isMine()) {
                getSupportActionBar().setTitle(R.string.my_games);
            } else {
                getSupportActionBar().setTitle(mUser.getNickname() + getString(R.string.user_games_suffix));
            }
        } else {
            getSupportActionBar().setTitle(mKeyword);
        }

        if (savedInstanceState == null) {
            mGamesFragment = GamesFragment.newInstance(mType, mUser, mKeyword, true);
            getSupportFragmentManager().beginTransaction().add(R.id.container, mGamesFragment).commit();
        } else {
            mGamesFragment = (GamesFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the signed-in user's own games offer the add item the empty list points to.
        if (mType == 3 && isMine()) {
            getMenuInflater().inflate(R.menu.games, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add_game:
                startActivityForResult(new Intent(this, AddGameActivity.class), 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 0 && data != null && data.getExtras() != null) {
            // A game page opened from the list hands back its game.
            Game game = data.getExtras().getParcelable("game");
            if (game != null) {
                mGamesFragment.updateGame(game);
            }
        } else if (requestCode == 1) {
            mGamesFragment.manuallyRefresh();
        }
    }

    private boolean isMine() {
        return mUser != null && Preference.isSignedIn(this) && mUser.getId() == Preference.getUserId(this);
    }
}
