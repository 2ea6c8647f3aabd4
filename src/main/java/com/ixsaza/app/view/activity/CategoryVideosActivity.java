/*
 * Lists the videos of one category, named by the "category_id" and "category_name" extras, in a
 * pull-to-refresh ListView backed by CategoryVideosListGridAdapter. getVideosByCategory drives all
 * loading. A refresh requests page 1 and clears the adapter; a load-more asks PageUtils for the
 * next page based on the current video count. A response of 10 or more items installs a loading
 * footer and an EndlessScrollListener that triggers the next load. A shorter page removes both,
 * which ends pagination. Ion requests grouped under this activity are cancelled in onDestroy.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.CategoryVideosListGridAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.view.custom.SwipeVerticalRefreshLayout;

import java.util.List;

public class CategoryVideosActivity extends BaseActivity {
    private static final String TAG = "CategoryVideosActivity";

    private SwipeVerticalRefreshLayout mSwipeRefreshLayout;
    private ListView mVideosLv;
    private TextView mEmptyTv;

    private View mFooterLoading;

    /**
     * Defaults to 0, and mCategoryName to null, when the intent has no extras. The name is also
     * the title and part of the empty message.
     */
    private int mCategoryId;
    private String mCategoryName;

    private CategoryVideosListGridAdapter mVideosListGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_category_videos);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            mCategoryId = intent.getExtras().getInt("category_id");
            mCategoryName = intent.getExtras().getString("category_name");
        }

        getSupportActionBar().setTitle(mCategoryName);

        mSwipeRefreshLayout = (SwipeVerticalRefreshLayout) findViewById(R.id.category_videos_svrl);
        mVideosLv = (ListView) findViewById(R.id.category_videos_lv);
        mEmptyTv = (TextView) findViewById(R.id.category_videos_empty_tv);

        // Inflated once and reused. addLoadMore and removeLoadMore add and remove this same
        // instance, and removeFooterView matches it by identity.
        mFooterLoading = getLayoutInflater().inflate(R.layout.footer_loading, null, false);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVideosByCategory(true);
            }
        });
        // The empty view appears whenever the adapter has no rows; its text is filled in only
        // after a refresh returns nothing.
        mVideosLv.setEmptyView(mEmptyTv);
        mVideosListGridAdapter = new CategoryVideosListGridAdapter(this);
        mVideosLv.setAdapter(mVideosListGridAdapter);

        manuallyRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels Ion requests whose group is this activity, before the activity itself is
        // destroyed.
        Ion.getDefault(this).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void manuallyRefresh() {
        // Runs 100 ms later through the layout's message queue, then shows the spinner and loads
        // page 1 the same way a pull would.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getVideosByCategory(true);
            }
        }, 100);
    }

    private void addLoadMore() {
        // The footer count doubles as a flag: footer and listener are installed together once, so
        // repeated full pages neither add a second footer nor replace the listener.
        if (mVideosLv.getFooterViewsCount() == 0) {
            mVideosLv.addFooterView(mFooterLoading, null, false);
            mVideosLv.setOnScrollListener(new EndlessScrollListener(5, 0) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // The listener's page argument is ignored; the next page is derived from the
                    // adapter's video count instead.
                    getVideosByCategory(false);
                }
            });
        }
    }

    private void removeLoadMore() {
        // Guarded by the same count. Any exception from removeFooterView is only printed. Clearing
        // the scroll listener stops further page requests.
        if (mVideosLv.getFooterViewsCount() > 0) {
            try {
                mVideosLv.removeFooterView(mFooterLoading);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mVideosLv.setOnScrollListener(null);
        }
    }

    private void getVideosByCategory(final boolean isRefresh) {
        // The page size of 10 passed below must match the thresholds of 10 used in callBack.
        int page = 1;
        if (!isRefresh) {
            page = PageUtils.getNextPageNum(mVideosListGridAdapter.getVideosCount());
        }

        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getVideosByCategory(mCategoryId, page, 10, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // The spinner is stopped for every outcome: success, an error code or an
                // exception.
                mSwipeRefreshLayout.setRefreshing(false);
                if (result.getCode() == 1) {
                    List<Video> videos = (List<Video>) result.getBody();
                    if (videos != null) {
                        if (isRefresh) {
                            // The adapter is cleared only after a successful, non-null refresh, so
                            // a failed refresh leaves the old list visible.
                            mVideosListGridAdapter.clear();
                        }
                        for (int i = 0; i < videos.size(); i++) {
                            Video video = videos.get(i);
                            // Each video's url and thumbUrl are overwritten with its videoUrl and
                            // videoImage before the list reaches the adapter.
                            video.setUrl(video.getVideoUrl());
                            video.setThumbUrl(video.getVideoImage());
                        }
                        mVideosListGridAdapter.addAll(videos);

                        // show load more view or not
                        if (videos.size() < 10) {
                            // For example, a page of 10 keeps the footer, while a page of 7
                            // removes it and its listener, so further scrolling requests nothing.
                            removeLoadMore();
                        } else {
                            addLoadMore();
                        }

                        // some toast
                        if (isRefresh) {
                            if (mVideosListGridAdapter.getVideosCount() == 0) {
                                // Set only when a refresh leaves the adapter empty; the message
                                // embeds the category name.
                                mEmptyTv.setText(mCategoryName + "下还没有精品视频哦！");
                            }
                        } else {
                            if (videos.size() < 10) {
                                // A short page from a load-more tells the user the end was
                                // reached.
                                Toast.makeText(CategoryVideosActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // A success code with a null body is reported as a server error and leaves
                        // the list untouched.
                        Toast.makeText(CategoryVideosActivity.this, R.string.sever_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(CategoryVideosActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void exception(Exception e) {
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(CategoryVideosActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
