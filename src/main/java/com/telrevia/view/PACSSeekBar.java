/*
 * A seek bar with three stacked layers: a full track, a secondary layer scaled by bgPosition /
 * max, and a fill scaled by position used directly as a 0–1 fraction, with a handle drawn on top.
 * Touches map the x coordinate over the track width to 0–1 and report PRESSED, MOVED and ENDED to
 * a PACSSeekBarListener. A press moves the position at once. Only a press whose point falls inside
 * the handle rectangle arms dragging, and only then are MOVED and ENDED reported.
 */
package com.telrevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telrevia.R;
import com.telrevia.utils.Util;

/**
* @name  PACSSeekBar.java
* @description  Seek View
*/

public class PACSSeekBar extends View implements View.OnTouchListener {
	private static final String TAG = "PACSSeekBar";
	
	private Drawable bg;
	private Drawable bgBg;
	private Drawable currBg;
	private Drawable currBtn;
	private int minH = 0;
	private float max = 1;
	private float bgPosition = 0;
	private float position = 0;
	/**
	 * Handle rectangle; setPosiotion sets its horizontal edges and onDraw keeps it inside the
	 * padding.
	 */
	private Rect btnRect = new Rect();
	private float lastX;
	/**
	 * Set by a press inside the handle; MOVE and UP are ignored while false.
	 */
	private boolean isPress = false;
	/**
	 * Half the height difference between handle and track, used to inset the track so it sits
	 * centred on the handle. Example: handle 40, track 10 → 15.
	 */
	private int gab;
	private PACSSeekBarListener listener;
	
	
	public PACSSeekBar(Context context) {
		super(context);
		Util.HLog("info", "new PACSProgress(1)");
		init(context);
	}

	public PACSSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Util.HLog("info", "new PACSProgress(3)");
		init(context);
	}

	public PACSSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		Util.HLog("info", "new PACSProgress(2)");
		init(context);
	}
	
	private void init(Context context) {
		bg = context.getResources().getDrawable(R.drawable.bar3);
		int minW = bg.getMinimumWidth();
		int minH = bg.getMinimumHeight();
		bgBg = context.getResources().getDrawable(R.drawable.bar2);
		minW = (minW < bgBg.getMinimumWidth()) ? bgBg.getMinimumWidth() : minW;
		minH = (minH < bgBg.getMinimumHeight()) ? bgBg.getMinimumHeight() : minH;
		currBg = context.getResources().getDrawable(R.drawable.bar1);
		minW = (minW < currBg.getMinimumWidth()) ? currBg.getMinimumWidth() : minW;
		minH = (minH < currBg.getMinimumHeight()) ? currBg.getMinimumHeight() : minH;
		currBtn = context.getResources().getDrawable(R.drawable.handle);
		minW = (minW < currBtn.getMinimumWidth()) ? currBtn.getMinimumWidth() : minW;
		minH = (minH < currBtn.getMinimumHeight()) ? currBtn.getMinimumHeight() : minH;
		// Computed before the size fields below so the track layout and touch mapping share the
		// same inset.
		gab = (currBtn.getMinimumHeight() - bg.getMinimumHeight()) / 2;
		btnRect.left = 0;
		btnRect.top = 0;
		btnRect.right = currBtn.getMinimumWidth();
		btnRect.bottom = currBtn.getMinimumHeight();
		
		setMinimumWidth(minW);
		setMinimumHeight(minH);
		this.minH = minH;
		
		Util.HLog("info", "init : minW = " + minW + ", minH = " + minH);
    	
		setOnTouchListener(this);
	}
	
	public void setHandlerTopMargin(int topGab){
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int l, t, r, b;
		l = getPaddingLeft() + gab;
		t = getPaddingTop() + gab;
		r = getRight() - getLeft() - l - getPaddingRight() - gab;
		// Track height is the bar drawable's own minimum height, not the view height.
		b = t + bg.getMinimumHeight();
		bg.setBounds(l, t, r, b);
		bg.draw(canvas);
		
		// Clamped between r and l plus the layer's minimum width, so the layer never shrinks below
		// its drawable.
		int br = (int) (r * (bgPosition / max)) + gab;
		if (br > r) {
			br = r;
		}
		if (br < l + bgBg.getMinimumWidth()) {
			br = l + bgBg.getMinimumWidth();
		}
		bgBg.setBounds(l, t, br, b);
		bgBg.draw(canvas);
		
		// Example: r = 300, position = 0.5, gab = 15 → cr = 165.
		int cr = (int) (r * position) + gab;
		if (cr > r) {
			cr = r;
		}
		if (cr < l + currBg.getMinimumWidth()) {
			cr = l + currBg.getMinimumWidth();
		}
		currBg.setBounds(l, t, cr, b);
		currBg.draw(canvas);
		
		// Both edges move together so the handle keeps its drawable width.
		if (btnRect.left < getPaddingLeft()) {
			btnRect.left = getPaddingLeft();
			btnRect.right = btnRect.left + currBtn.getMinimumWidth();
		}
		if (btnRect.right > getWidth() - getPaddingRight()) {
			btnRect.right = getWidth() - getPaddingRight();
			btnRect.left = btnRect.right - currBtn.getMinimumWidth();
		}
		
		currBtn.setBounds(btnRect);
		currBtn.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, minH + getPaddingTop() + getPaddingBottom());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int l, r;
		l = getPaddingLeft() + gab;
		r = getRight() - getLeft() - l - getPaddingRight() - gab;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			float x = event.getX();
			float y = event.getY();
			
			// Example: x = 150, r = 300 → p = 0.5; points past either end clamp to 0 or 1.
			float p = x/r;
			if (p < 0) {
				p = 0;
			} else if (p > 1) {
				p = 1;
			}
			// The listener runs before setPosiotion, so getPosiotion still returns the previous
			// value inside this callback.
			if(listener != null) {
				listener.BufferingProgressBarChange(this, p, PACSSeekBarListener.PRESSED);
			}
			setPosiotion(p);
			// setPosiotion has just placed btnRect's left edge near x, so whether dragging starts
			// mostly depends on y lying within the handle height.
			if (x >= btnRect.left && x <= btnRect.right && y >= btnRect.top && y <= btnRect.bottom) {
				isPress = true;
				lastX = x;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (isPress) {
				float gabX = event.getX() - lastX;
				lastX = event.getX();
				this.position = event.getX()/r;
				if (this.position < 0) {
					this.position = 0;
				} else if (this.position > 1) {
					this.position = 1;
				}
		        
				// Unlike the press case, the listener here is called after the position is
				// updated.
				setPosiotion(position);
				
				if(listener != null) {
					listener.BufferingProgressBarChange(this, position, PACSSeekBarListener.MOVED);
				}
				
				requestLayout();
				invalidate();
			}	
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (isPress) {
				float gabX = event.getX() - lastX;
				lastX = event.getX();
				this.position = event.getX()/r;
				if (this.position < 0) {
					this.position = 0;
				} else if (this.position > 1) {
					this.position = 1;
				}
				
				// ENDED is sent only for drags that began on the handle, and isPress is then
				// reset.
				setPosiotion(this.position);
				if(listener != null) {
					listener.BufferingProgressBarChange(this, this.position, PACSSeekBarListener.ENDED);
				}
				isPress = false;
			}
			break;
		}
		}
		// Every event is consumed, so the view keeps receiving the whole gesture.
		return true;
	}
	
	public void setMax(float max) {
		this.max = max;
		requestLayout();
		invalidate();
	}
	
	public float getMax() {
		return this.max;
	}
	
	/**
	 * Given in the same units as max, unlike position.
	 */
	public void setBackgroundPosiotion(float pos) {
		bgPosition = pos;
		requestLayout();
		invalidate();
	}
	
	public float getBackgroundPosiotion() {
		return bgPosition;
	}
	
	/**
	 * Before layout the width is 0, so r is negative and the handle lands left of the padding
	 * until onDraw clamps it back.
	 */
	public void setPosiotion(float pos) {
		position = pos;
		int l, r;
		l = getPaddingLeft() + gab;
		r = getRight() - getLeft() - l - getPaddingRight() - gab;
		btnRect.left = (int) (r * pos);
		btnRect.right = btnRect.left + currBtn.getMinimumWidth();
		requestLayout();
		invalidate();
	}
	
	public float getPosiotion() {
		return position;
	}
	
	public void setPACSSeekBarListener(PACSSeekBarListener listener) {
		this.listener = listener;
	}
}
