/*
 * A horizontal progress bar that draws a full-width track drawable and then a fill drawable whose
 * right edge scales with position / max. Its minimum size is the larger of the two drawables'
 * minimum sizes, and its height is fixed to that minimum plus vertical padding. setMax and
 * setPosition store the values without clamping and request a redraw.
 */
package com.telrevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.telrevia.R;
import com.telrevia.utils.Util;

/**
* @name  PACSProgress.java
* @description  Progress bar View.
*/

public class PACSProgress extends View {
	private static final String TAG = "PACSProgress";	
	
	/**
	 * Full track drawn under the fill.
	 */
	private Drawable bg;
	private Drawable currBg;
	/**
	 * Defaults to 1 so position can be given directly as a fraction.
	 */
	private float max = 1;
	private float position = 0;
	private int minH = 0;
	
	public PACSProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		Util.HLog("info", "new PACSProgress(2)");
		init(context);
	}
	
	public PACSProgress(Context context) {
		super(context);
		Util.HLog("info", "new PACSProgress(1)");
		init(context);
	}

	public PACSProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Util.HLog("info", "new PACSProgress(3)");
		init(context);
	}
	
	/**
	 * Size comes from whichever drawable has the larger minimum width and height.
	 */
	private void init(Context context) {
		bg = context.getResources().getDrawable(R.drawable.bar_blue);
		int minW = bg.getMinimumWidth();
		int minH = bg.getMinimumHeight();
		currBg = context.getResources().getDrawable(R.drawable.bar_blue1);
		minW = (minW < currBg.getMinimumWidth()) ? currBg.getMinimumWidth() : minW;
		minH = (minH < currBg.getMinimumHeight()) ? currBg.getMinimumHeight() : minH;
		
		setMinimumWidth(minW);
		setMinimumHeight(minH);
		this.minH = minH;
		
		Util.HLog("info", "init : minW = " + minW + ", minH = " + minH);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int l, t, r, b;
		l = getPaddingLeft();
		t = getPaddingTop();
		r = getRight() - getLeft() - l - getPaddingRight();
		b = getBottom() - getTop() - t - getPaddingBottom();
		bg.setBounds(l, t, r, b);
		bg.draw(canvas);
		
		// Example: r = 200, position = 30, max = 100 → r = 60. A result of zero is set to l,
		// giving the fill zero width.
		r = (int) (r * (position / max));
		if (r > 0 && r < currBg.getMinimumHeight()) {
			r = currBg.getMinimumHeight();
		} else if (r == 0) {
			r = l;
		}
		currBg.setBounds(l, t, r, b);
		currBg.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's height spec is replaced by minH plus vertical padding.
		super.onMeasure(widthMeasureSpec, minH + getPaddingTop() + getPaddingBottom());
	}
	
	public void setMax(float max) {
		this.max = max;
		requestLayout();
		invalidate();
	}
	
	public float getMax() {
		return this.max;
	}
	
	public void setPosition(float position) {
		this.position = position;
		requestLayout();
		invalidate();
	}
	
	public float getPosition() {
		return this.position;
	}
}
