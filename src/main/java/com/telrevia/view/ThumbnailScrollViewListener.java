/*
 * Scroll offset callback that ThumbnailView uses for its portrait head and tail indicators.
 */
package com.telrevia.view;

public interface ThumbnailScrollViewListener {
    void onScrollViewScrollChanged(int x, int y, int oldx, int oldy);
}
