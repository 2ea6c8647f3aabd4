/*
 * Maps a count of loaded items to the next page to fetch.
 */
package com.ixsaza.app.util;

public class PageUtils {
    public static final int PAGE_TOTAL = 10;

    public static int getNextPageNum(int currentPageNum) {
        // Integer division: 0–9 gives 1, 10 gives 2, 25 gives 3.
        return currentPageNum / PAGE_TOTAL + 1;
    }
}
