package com.ixsaza.app.listener;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    private final List<Integer> pages = new ArrayList<Integer>();

    private final EndlessScrollListener listener = new EndlessScrollListener(10, 0) {
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            pages.add(page);
        }
    };

    @Test
    public void loadsNextPageOnceWithinThresholdOfTheEnd() {
        listener.onScroll(null, 0, 5, 20);
        listener.onScroll(null, 4, 5, 20);
        assertEquals(0, pages.size()); // 11 items still below the visible ones
        listener.onScroll(null, 5, 5, 20);
        listener.onScroll(null, 6, 5, 20);
        assertEquals(1, pages.size()); // waits for the page it asked for
        assertEquals(2, (int) pages.get(0));

        listener.onScroll(null, 6, 5, 30);
        assertEquals(1, pages.size());
        listener.onScroll(null, 15, 5, 30);
        assertEquals(3, (int) pages.get(1));
    }
}
