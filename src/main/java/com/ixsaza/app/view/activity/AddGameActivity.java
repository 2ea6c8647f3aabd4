/*
 * Lists hot games in a grid, under a header of letters that each open a games list filtered by
 * that letter, plus a search action. Hot games are fetched from the server into
 * HotGamesGridAdapter through a shared result listener. When the activity is destroyed, every
 * loaded game whose playing flag is 1 is sent to the server in one "add" request as a
 * comma-separated id list. Leaving by the up button or back key finishes with RESULT_OK.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.AlphabetGridAdapter;
import com.ixsaza.app.controller.HotGamesGridAdapter;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.view.custom.HeaderGridView;
import com.ixsaza.app.view.custom.WrapHeightGridView;

import java.util.List;

public class AddGameActivity extends BaseActivity {

    private static final String TAG = "AddGameActivity";

    /**
     * One grid holds the alphabet header followed by the hot-game items.
     */
    private HeaderGridView mGamesHgv;

    private View mHeaderView;
    private HotGamesGridAdapter mHotGamesGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_add_game);
        mGamesHgv = (HeaderGridView) findViewById(R.id.add_game_games_gv);
        // Inflated against the grid for its layout params but not attached; addHeaderView below
        // adds it.
        mHeaderView = getLayoutInflater().inflate(R.layout.header_alphabet, mGamesHgv, false);
        setupHeader();
        // Added as a non-selectable header before the adapter is set.
        mGamesHgv.addHeaderView(mHeaderView, null, false);
        
        mHotGamesGridAdapter = new HotGamesGridAdapter(this);
        mGamesHgv.setAdapter(mHotGamesGridAdapter);
        // The grid starts empty; the hot-games listener fills the adapter when the response
        // arrives.
        getHotGames();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, before super, and sends the playing flags the adapter holds at
        // that moment; if the fetch never succeeded the adapter is empty and no request is made.
        updateGamePlaying();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_game, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the two handled items report the event as consumed without setting it
        // again.
        boolean select = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                myFinish();
                break;
            case R.id.action_search:
                intentToSearch();
                break;
            default:
                select = super.onOptionsItemSelected(item);
                break;
        }
        return select;
    }

    @Override
    public void onBackPressed() {
        myFinish();
    }

    private void setupHeader () {
        WrapHeightGridView mAlphabetGv = (WrapHeightGridView) mHeaderView.findViewById(R.id.header_alphabet_whgv);
        final AlphabetGridAdapter mAlphabetGridAdapter = new AlphabetGridAdapter(this);
        mAlphabetGv.setAdapter(mAlphabetGridAdapter);
        mAlphabetGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the alphabet adapter, since this listener sits on the
                // header's own grid.
                intentToGames(mAlphabetGridAdapter.getItem(i));
            }
        });
        mAlphabetGridAdapter.addAll(getResources().getStringArray(R.array.alphabet));
        ((TextView)mHeaderView.findViewById(R.id.header_alphabet_title_tv)).setText(R.string.oola_hot_games);

    }

    private void updateGamePlaying () {
        // first suppresses the comma before the first id: playing games 3 and 7 give "3,7", and no
        // playing games give "", so no request is sent.
        boolean first = true;
        StringBuilder gids = new StringBuilder();
        for (int i = 0; i < mHotGamesGridAdapter.getCount(); i++) {
            if (mHotGamesGridAdapter.getItem(i).getPlaying() == 1) {
                if (first) {
                    first = false;
                } else {
                    gids.append(",");
                }
                gids.append(mHotGamesGridAdapter.getItem(i).getId());
            }
        }
        if (gids.toString().length() > 0) {
            addOrDelMyGame(gids.toString(), "add");
        }
    }

    private void addOrDelMyGame (String gids,  String flag) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.addOrDelGame(Preference.getUserId(this), gids, flag, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Code 1 is treated as success; either way the result is only logged.
                if (result.getCode() == 1) {
                    LogUtil.log(Log.DEBUG, TAG, "Ok");
                } else {
                    LogUtil.log(Log.DEBUG, TAG, result.getMessage());
                }
            }

            @Override
            public void exception(Exception e) {
                e.printStackTrace();
                try {
                    // Any failure while showing the toast is caught and printed.
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void getHotGames () {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getDyncHotGames(Preference.getUserId(this), gameResult);
    }

    /**
     * Shared listener for the hot-games request: on code 1 it replaces the adapter contents,
     * otherwise it shows the server's message.
     */
    private IxsazaResultListner gameResult = new IxsazaResultListner() {
        @SuppressWarnings("unchecked")
        @Override
        public void callBack(IxsazaResult<?> result) {
            try {
                if (result.getCode() == 1) {
                    // The body is cast to a list of Game for this request; a null body leaves the
                    // current grid contents unchanged.
                    List<Game> games = (List<Game>)result.getBody();
                    if (games != null) {
                        mHotGamesGridAdapter.clear();
                        mHotGamesGridAdapter.addAll(games);
                    }
                } else {
                    Toast.makeText(AddGameActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void exception(Exception e) {
            try {
                Toast.makeText(AddGameActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private void intentToSearch () {
        Intent intent = new Intent(this, SearchGameActivity.class);
        // Type 4 goes to both the search screen and the letter-filtered games list; for the
        // latter, keyword carries the chosen letter.
        intent.putExtra("type", 4);
        startActivity(intent);
    }

    private void intentToGames (String alphabet) {
        Intent intent = new Intent(this, GamesActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("keyword", alphabet);
        startActivity(intent);
    }

    private void myFinish () {
        // Both exits finish with RESULT_OK and no data attached.
        setResult(RESULT_OK);
        finish();
    }
}
