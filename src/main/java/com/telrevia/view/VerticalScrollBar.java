/*
 * A vertical scroll indicator that draws a thumb drawable whose height and offset come from three
 * floats: the content size (_max), the visible size (_viewMax) and the current position. Each
 * setter leads to UpdateScrollBar, which rebuilds the thumb rectangle from the view's current
 * bounds and requests layout and redraw. onDraw only keeps that rectangle within the horizontal
 * padding and paints it. onTouch returns false.
 */
package com.telrevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.telrevia.R;

public class VerticalScrollBar extends View implements OnTouchListener {
    private Rect btnRect = new Rect();
    private Drawable currBg;

    private float minWidth;
    private float minHeight;

    private float _max;
    private float _viewMax;
    private float _position;
    private float barHeight;

    private float height;

    private boolean isInit;

    public VerticalScrollBar(Context context) {
        super(context);
        init(context);
    }

    public VerticalScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VerticalScrollBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    private void init(Context context) {
        _max = 1;
        _position = 0;
        _viewMax = 1;
        currBg = context.getResources()
                .getDrawable(R.drawable.bar1);
        int w = 0;
        int h = 0;
        // Width and height start at zero and are raised to the drawable's minimum sizes, so a
        // drawable reporting -1 leaves them at 0.
        if (w < currBg.getMinimumWidth())
            w = currBg.getMinimumWidth();
        if (h < currBg.getMinimumHeight())
            h = currBg.getMinimumHeight();
        minWidth = w;

        // The thumb is never drawn shorter than the drawable's minimum height plus 10 pixels.
        minHeight = h + 10;
        btnRect.left = 0;
        btnRect.top = 0;
        btnRect.right = w;
        btnRect.bottom = (int) minHeight;
        isInit = true;
        setMinimumHeight(getHeight());
        setMinimumWidth((int) minWidth);
        // Before layout the view has no height, so this first pass clamps the thumb to minHeight
        // at the top.
        UpdateScrollBar();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width goes in as a plain number with no mode bits, which View reads as UNSPECIFIED.
        // The measured width therefore comes from the suggested minimum set in init, while height
        // follows the parent.
        super.onMeasure((int) minWidth + getPaddingRight()
                + getPaddingLeft(), heightMeasureSpec);
    }

    public void UpdateScrollBar() {
        // Thumb height is the visible fraction of the inner height. With _max 100, _viewMax 20 and
        // 500 pixels inside the padding it is 100, leaving 400 pixels of travel.
        this.barHeight = _viewMax / _max
                * (getBottom() - getTop() - getPaddingTop() - getPaddingBottom());
        if (barHeight < minHeight)
            barHeight = minHeight;
        this.height = getBottom() - getTop() - getPaddingTop() - getPaddingBottom()
                - (int) barHeight;
        if (_position == 0 || _max == _viewMax) {
            btnRect.left = 0;
            btnRect.top = 0;
            btnRect.right = (int) minWidth;
            btnRect.bottom = (int) barHeight;
        } else {
            // Position is scaled over _max - 1 steps: position 50 gives 50 / 99 * 400 ≈ 202, a
            // thumb from 202 to 302, and position 99 reaches the bottom.
            float y = _position / (_max - 1) * height;
            btnRect.left = 0;
            btnRect.top = (int) y;
            btnRect.right = (int) minWidth;
            btnRect.bottom = (int) ((int) y + barHeight);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public float getMax() {
        return _max;
    }

    /**
     * Recomputes even when the value is unchanged; setPosiotion below recomputes only on change.
     */
    public void setMax(float value) {
        if (_max != value) {
            _max = value;

        }
        UpdateScrollBar();
    }

    public float getViewMax() {
        return _viewMax;
    }

    public void setViewMax(float value) {
        if (_viewMax != value) {
            _viewMax = value;
        }
        UpdateScrollBar();
    }

    public float getPosition() {
        return _position;
    }

    public void setPosiotion(float value) {
        if (_position != value) {
            _position = value;
            UpdateScrollBar();
        }
    }

    public float getScrollBarY() {
        return btnRect.top;
    }

    /**
     * Changes only the top edge and requests no redraw.
     */
    public void setScrollBarY(int value) {
        btnRect.top = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int w = getRight() - getLeft()
                - paddingLeft - getPaddingRight();
        final int h = getBottom() - getTop()
                - paddingTop - getPaddingBottom();
        // Keeps the thumb inside the horizontal padding: with paddingLeft 4 and a drawable 12
        // wide, the rectangle becomes 4 to 16.
        if (btnRect.left < getPaddingLeft()) {
            btnRect.left = getPaddingLeft();
            btnRect.right = btnRect.left
                    + currBg.getMinimumWidth();
        }
        if (btnRect.right > getWidth() - getPaddingRight()) {
            btnRect.right = getWidth() - getPaddingRight();
            btnRect.left = btnRect.right
                    - currBg.getMinimumWidth();
        }
        currBg.setBounds(btnRect);
        currBg.draw(canvas);
    }

}
