package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixsaza.app.R;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.fragment.VideosFragment;

/**
 * Hosts a VideosFragment whose kind comes from the "type" extra (0: a user's videos, 1: my
 * collections, 2: search by "keyword", 3: a game's videos); the title follows the type.
 */
public class VideosActivity extends BaseActivity {

    private int mType;
    private User mUser;
    private Game mGame;
    private String mKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_videos);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            mType = intent.getExtras().getInt("type");
            mUser = intent.getExtras().getParcelable("user");
            mGame = intent.getExtras().getParcelable("game");
            mKeyword = intent.getExtras().getString("keyword");
        }
        switch (mType) {
            case 0:
                if (mUser.getId() == Preference.getUserId(this)) {
                    getSupportActionBar().setTitle(R.string.my_videos);
                } else {
                    getSupportActionBar().setTitle(mUser.getNickname() + getString(R.string.user_videos_suffix));
                }
                break;
            case 1:
                getSupportActionBar().setTitle(R.string.my_collections);
                break;
            case 2:
                getSupportActionBar().setTitle(mKeyword);
                break;
            case 3:
                getSupportActionBar().setTitle(mGame.getName());
                break;
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.videos_container, VideosFragment.newInstance(mType, mUser, mGame, mKeyword))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.videos, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                startActivity(new Intent(this, SearchVideoActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
