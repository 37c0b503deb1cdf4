/*
 * Forwards each scroll change of the thumbnail strip to an optional listener, after the base class
 * has handled it.
 */
package com.telrevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal thumbnail strip, which reports its scroll offsets to a listener.
 */
public class ThumbnailHorizontalScrollView extends HorizontalScrollView {

	private ThumbnailScrollViewListener listener;

	public ThumbnailHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one listener is kept; a later call replaces it, and null stops the reports.
	 */
	public void setThumbnailScrollViewListener(ThumbnailScrollViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, the change goes unreported.
		if (listener != null)
			listener.onScrollViewScrollChanged(x, y, oldx, oldy);
	}
}
