/*
 * Draws a vertical speed slider from a background, a narrow bar about two thirds across it, and a
 * draggable handle, and turns touches into a speed from 0 at the bottom of the travel to 1 at the
 * top. On touch down and move, the finger's Y becomes the stored speed and is passed to the
 * SpeedBarListener, while the handle rectangle follows the finger. The bar rectangle is only
 * computed in onDraw, so clamping during a move uses the bar bounds from the last draw.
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

public class SpeedBar extends View implements View.OnTouchListener {
	private static final String TAG = "SpeedBar";

	private Drawable bg, currBtn, bar;

	private SpeedBarListener listener;

	private int mMinH = 0;
	private int mMinW = 0;

	/**
	 * Y of the previous touch event, so that a move shifts the handle by the finger's change
	 * instead of jumping it.
	 */
	private float lastY;
	private float max = 1.0f;
	private float currSpeed;

	/**
	 * minY and maxY bound the handle's top edge in the speed mapping, and maxLen is the travel
	 * length that maps to the range 0 to 1.
	 */
	private float minY;
	private float maxY;
	private float maxLen;

	private float position = 0.0f;
	private boolean isPress = false;
	private int gab;

	private Rect btnRect = new Rect();
	private Rect barRect = new Rect();

	public SpeedBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SpeedBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public SpeedBar(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		bg = context.getResources().getDrawable(R.drawable.speed_bar);
		int minW = bg.getMinimumWidth();
		int minH = bg.getMinimumHeight();

		currBtn = context.getResources().getDrawable(R.drawable.speed_handle);
		bar = context.getResources().getDrawable(R.drawable.bar);

		gab = (currBtn.getMinimumHeight() - bg.getMinimumHeight()) / 2;

		// Initial handle position: the left edge is about centred on the bar's column and the top
		// sits half a handle height down, before onDraw clamps it onto the bar.
		btnRect.left = (int) (bg.getMinimumWidth() * 0.66 - currBtn.getMinimumWidth() / 2.0f + bar.getMinimumWidth() / 2.0f);
		btnRect.top = currBtn.getMinimumHeight() / 2;
		btnRect.right = currBtn.getMinimumWidth() + btnRect.left;
		btnRect.bottom = currBtn.getMinimumHeight() + currBtn.getMinimumHeight() / 2;

		setMinimumWidth(minW);
		setMinimumHeight(minH);

		mMinH = minH;
		mMinW = minW;

		currSpeed = 1.0f;

		minY = 2;
		// Runs before layout; the view is measured to the background's height (onMeasure).
		maxY = minH - currBtn.getMinimumHeight() - 2;
		// Example: a 300 px background and a 40 px handle give maxY = 258 and maxLen = 256.
		maxLen = maxY - minY;

		this.setOnTouchListener(this);
	}

	/**
	 * Ignores the parent's constraints, so the size follows the background minimum set in init
	 * rather than the layout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(mMinW + getPaddingLeft() + getPaddingRight(), mMinH + getPaddingTop() + getPaddingBottom());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				float xPos = event.getX();
				float yPos = event.getY();

				// The handle centre's offset along the travel, as a fraction of it.
				float progress = (yPos - currBtn.getMinimumHeight() / 2 - minY) / maxLen;

				if (progress < 0)
					progress = 0;
				else if (progress > 1)
					progress = 1;

				// Inverted so the top gives 1. With the figures in init, a touch at y = 148 gives
				// (148 - 20 - 2) / 256 ≈ 0.49, so the speed is about 0.51.
				progress = 1 - progress;

				setSpeed(progress);

				// The handle is centred on the touch point, and onDraw clamps it to the bar before
				// it is shown.
				btnRect.top = (int) yPos - currBtn.getMinimumHeight() / 2;
				btnRect.bottom = btnRect.top + currBtn.getMinimumHeight();

				lastY = event.getY();

				if (listener != null)
					listener.SpeedProgressViewChanged(progress);

				requestLayout();
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				float xPos2 = event.getX();
				float yPos2 = event.getY();

				float progress2 = (yPos2 - currBtn.getMinimumHeight() / 2 - minY) / maxLen;

				if (progress2 < 0)
					progress2 = 0;
				else if (progress2 > 1)
					progress2 = 1;

				progress2 = 1 - progress2;
				setSpeed(progress2);
				if (listener != null)
					listener.SpeedProgressViewChanged(progress2);

				// The speed uses the absolute Y, but the handle moves by the change since the last
				// event; lastY advances by the truncated change, so sub-pixel remainders carry
				// into the next move.
				float move = event.getY() - lastY;

				btnRect.top += (int) move;
				btnRect.bottom += (int) move;

				lastY += (int) move;

				int temp = currBtn.getMinimumHeight();

				// keep the handle within the bar
				if (btnRect.top < barRect.top - currBtn.getMinimumHeight() / 2) {
					btnRect.top = barRect.top - currBtn.getMinimumHeight() / 2;
					btnRect.bottom = btnRect.top + temp;
				}

				if (btnRect.bottom > (barRect.bottom + currBtn.getMinimumHeight() / 2)) {
					btnRect.bottom = barRect.bottom + currBtn.getMinimumHeight() / 2;
					btnRect.top = btnRect.bottom - temp;
				}

				requestLayout();
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				isPress = false;
				break;
		}

		// Consuming the down event is what makes the view receive the following move and up
		// events.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int l = getPaddingLeft();
		int t = getPaddingTop();
		int r = getRight() - getLeft() - l - getPaddingRight();
		int b = getBottom() - getTop() - t - getPaddingBottom();

		bg.setBounds(l, t, r, b);
		bg.draw(canvas);

		// Recomputed on each draw; the bar is centred vertically against the background's minimum
		// height, not the drawn height.
		barRect.left = (int) ((l + r) * 0.66);
		barRect.right = barRect.left + bar.getMinimumWidth();
		barRect.top = t + (bg.getMinimumHeight() - bar.getMinimumHeight()) / 2;
		barRect.bottom = barRect.top + bar.getMinimumHeight();

		bar.setBounds(barRect);
		bar.draw(canvas);

		int temp = currBtn.getMinimumHeight();
		// Also needed here because the positions set in init and on touch down are not clamped:
		// the handle centre may reach either end of the bar but not pass it.
		if (btnRect.top < barRect.top - currBtn.getMinimumHeight() / 2) {
			btnRect.top = barRect.top - currBtn.getMinimumHeight() / 2;
			btnRect.bottom = btnRect.top + temp;
		}

		if (btnRect.bottom > (barRect.bottom + currBtn.getMinimumHeight() / 2)) {
			btnRect.bottom = barRect.bottom + currBtn.getMinimumHeight() / 2;
			btnRect.top = btnRect.bottom - temp;
		}

		currBtn.setBounds(btnRect);
		currBtn.draw(canvas);
	}

	private void setSpeed(float speed) {
		if (currSpeed != speed) {
			currSpeed = speed;
		}
	}

	public float getSpeed() {
		return currSpeed;
	}

	public void setListener(SpeedBarListener listener) {
		this.listener = listener;
	}
}
