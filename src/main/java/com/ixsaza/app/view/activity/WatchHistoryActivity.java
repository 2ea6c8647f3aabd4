package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.VideosListAdapter;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.dao.DaoFactory;

/**
 * The videos watched on this device, as Video1Activity records them on leaving; a row opens the
 * video again.
 */
public class WatchHistoryActivity extends BaseActivity {

    private ListView mVideosLv;
    private VideosListAdapter mVideosListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.watch_history);

        setContentView(R.layout.activity_watch_history);

        mVideosLv = (ListView) findViewById(R.id.watch_history_lv);
        mVideosLv.setEmptyView(findViewById(R.id.watch_history_empty_tv));
        mVideosListAdapter = new VideosListAdapter(this);
        mVideosLv.setAdapter(mVideosListAdapter);
        mVideosLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WatchHistoryActivity.this, Video1Activity.class);
                intent.putExtra("video", mVideosListAdapter.getItem(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each return, since watching a video from here moves it to the top.
        mVideosListAdapter.clear();
        mVideosListAdapter.addAll(DaoFactory.getWatchHistoryVideoDao(this).getVideos());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.watch_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_clear:
                DaoFactory.getWatchHistoryVideoDao(this).clearVideos();
                mVideosListAdapter.clear();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
