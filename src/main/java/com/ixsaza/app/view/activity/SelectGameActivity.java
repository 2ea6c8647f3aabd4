/*
 * Lets the user choose a game and hands it back to the calling screen as a "game" extra with
 * RESULT_OK. On creation it requests hot games, and that callback then requests the signed-in
 * user's played games; mHotGames carries the first result into the second step, where the two
 * lists are merged into the grid adapter. An alphabet header and a search menu item open other
 * screens with request code 0, and a game they return goes through onActivityResult to the same
 * done method that a grid tap uses.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ixsaza.app.controller.GamesGridAdapter;
import com.ixsaza.app.model.App;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.custom.HeaderGridView;
import com.ixsaza.app.view.custom.WrapHeightGridView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectGameActivity extends BaseActivity implements GamesGridAdapter.OnGameSelectedListener {

    private static final String TAG = "SelectGameActivity";

    private HeaderGridView mGamesHgv;

    private View mHeaderView;

    private GamesGridAdapter mGamesListAdapter;

    /**
     * Filled only by the hot-games callback and read afterwards by getMyGames, which that callback
     * starts.
     */
    private List<Game> mHotGames = new ArrayList<Game>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_select_game);

        mGamesHgv = (HeaderGridView) findViewById(R.id.select_game_games_gv);

        // The header is inflated against the grid but not attached; setupHeader fills it before
        // addHeaderView adds it as a non-selectable header.
        mHeaderView = getLayoutInflater().inflate(R.layout.header_alphabet, mGamesHgv, false);
        setupHeader();
        mGamesHgv.addHeaderView(mHeaderView, null, false);

        mGamesListAdapter = new GamesGridAdapter(this, this);
        mGamesHgv.setAdapter(mGamesListAdapter);

        getGames();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_game, menu);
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
                intentToSearch();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both screens opened from here use request code 0, so either can return a chosen game;
        // canceled results are ignored and this screen stays open.
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            // The returned intent is expected to carry the game as a parcelable under "game".
            Game game = (Game) data.getExtras().getParcelable("game");
            done(game);
        }
    }

    @Override
    public void onGameSelected(Game game) {
        done(game);
    }

    private void setupHeader() {
        WrapHeightGridView alphabetWhgv = (WrapHeightGridView) mHeaderView.findViewById(R.id.header_alphabet_whgv);
        final AlphabetGridAdapter alphabetGridAdapter = new AlphabetGridAdapter(this);
        alphabetWhgv.setAdapter(alphabetGridAdapter);
        alphabetWhgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each alphabet cell opens GamesActivity with that cell's string as the keyword.
                intentToGames(alphabetGridAdapter.getItem(position));
            }
        });
        // Letters come from a string array resource and are added after the click listener is in
        // place.
        alphabetGridAdapter.addAll(getResources().getStringArray(R.array.alphabet));

        TextView mGamesTitleTv = (TextView) mHeaderView.findViewById(R.id.header_alphabet_title_tv);
        mGamesTitleTv.setText(R.string.my_games);
    }

    private void getGames() {
        getHotGames();
    }

    private void intentToSearch() {
        Intent intent = new Intent(this, SearchGameActivity.class);
        // Both launches pass type 5; the letter screen also gets the tapped letter as keyword.
        intent.putExtra("type", 5);
        startActivityForResult(intent, 0);
    }

    private void intentToGames(String keyword) {
        Intent intent = new Intent(this, GamesActivity.class);
        intent.putExtra("type", 5);
        intent.putExtra("keyword", keyword);
        startActivityForResult(intent, 0);
    }

    private void getHotGames() {
        IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        ixsazaAPI.getHotGames(new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // A code of 1 marks success; any other code still continues to getMyGames with
                // whatever hot games were already held.
                if (result.getCode() == 1) {
                    List<Game> games = (List<Game>) result.getBody();
                    if (games != null) {
                        mHotGames.addAll(games);
                    }
                }
                // Starting the second request from this callback ensures the hot games are loaded
                // before they are merged.
                getMyGames();
            }

            @Override
            public void exception(Exception e) {
                // A network failure here shows a message and stops the chain, so getMyGames never
                // runs and the grid stays empty.
                Toast.makeText(SelectGameActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getMyGames() {
        // Hot games are combined with the user's games below when signed in, and listed alone
        // otherwise.
        if (Preference.isSignedIn(this)) {
            IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
            ixsazaAPI.getUserPlayGames(Preference.getUserId(this), 1, 100, new IxsazaResultListner() {
                @Override
                public void callBack(IxsazaResult<?> result) {
                    List<Game> games = null;
                    if (result.getCode() == 1) {
                        games = (List<Game>) result.getBody();
                    }
                    if (games != null) {
                        // Signed-in users see hot games first, then those of their own games that
                        // are not already hot.
                        mGamesListAdapter.addAll(combineGames(mHotGames, games));
                    } else {
                        // Without a user list, the hot games are listed alone.
                        mGamesListAdapter.addAll(mHotGames);
                    }
                    // The empty message shows whenever nothing was listed.
                    if (mGamesListAdapter.getCount() == 0) {
                        Toast.makeText(SelectGameActivity.this, "没有获取到游戏", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void exception(Exception e) {
                    Toast.makeText(SelectGameActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Signed-out users get no empty-list message even when no hot games arrived.
            mGamesListAdapter.addAll(mHotGames);
        }
    }

    /**
     * Builds a new list: all hot games in their order, then each user game whose id matches no hot
     * game and whose name is not null. For example, hot ids 1 and 2 with user ids 2 and 3 give ids
     * 1, 2, 3. Hot games are kept even with a null name, and repeated ids within the user list are
     * not removed.
     */
    private List<Game> combineGames(List<Game> hotGames, List<Game> userGames) {
        List<Game> games = new ArrayList<Game>();
        for (Game hg : hotGames) {
            games.add(hg);
        }
        for (Game ug : userGames) {
            boolean exist = false;
            // The inner loop breaks on the first id match, so exist ends true only when some hot
            // game shares the id; the else branch just resets it while scanning.
            for (Game hg : hotGames) {
                if (hg.getId() == ug.getId()) {
                    exist = true;
                } else {
                    exist = false;
                }
                if (exist) {
                    break;
                }
            }
            if (!exist && (ug.getName() != null)) {
                games.add(ug);
            }
        }
        return games;
    }

    private void getApps() {
        new AsyncTask<Void, Void, ArrayList<App>>() {
            @Override
            protected ArrayList<App> doInBackground(Void... params) {
                return getPackages();
            }

            @Override
            protected void onPostExecute(ArrayList<App> apps) {
                super.onPostExecute(apps);

                Collections.sort(apps, ALPHA_COMPARATOR);
            }
        }.execute();
    }

    private ArrayList<App> getPackages() {
        ArrayList<App> apps = getInstalledApps(false); /* false = no system packages */
        return apps;
    }

    /**
     * With getSysPackages false, packages whose versionName is null are skipped; each kept package
     * becomes an App holding its label, package name and icon.
     */
    private ArrayList<App> getInstalledApps(boolean getSysPackages) {
        ArrayList<App> res = new ArrayList<App>();
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (!getSysPackages && (p.versionName == null)) {
                continue;
            }
            App app = new App();
            app.setName(p.applicationInfo.loadLabel(getPackageManager()).toString());
            app.setPackageName(p.packageName);
            app.setDrawable(p.applicationInfo.loadIcon(getPackageManager()));
            res.add(app);
        }
        return res;
    }

    /**
     * Every selection path ends here: grid taps via onGameSelected and games returned from the
     * search or letter screens.
     */
    private void done(Game game) {
        Intent intent = new Intent();
        intent.putExtra("game", game);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Orders apps by name with the default locale's Collator rather than by raw character codes.
     */
    public static final Comparator<App> ALPHA_COMPARATOR = new Comparator<App>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(App object1, App object2) {
            return sCollator.compare(object1.getName(), object2.getName());
        }
    };

}
