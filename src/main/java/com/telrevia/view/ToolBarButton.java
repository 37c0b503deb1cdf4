/*
 * A toolbar button that shows one of three icons (disabled, normal or pressed), kept in an array
 * indexed by the state constants, over a frame whose background shows a highlight when pressed.
 * onTouch swaps icons and calls the stored click listener on a release inside the bounds.
 * setEnabled and setPressedEx also set the background. The view starts in the normal state with no
 * icons, so setImage must supply them.
 */
package com.telrevia.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telrevia.R;

public class ToolBarButton extends LinearLayout implements OnTouchListener {
    /**
     * These values index the icon array, so setImage accepts only 0 to 2.
     */
    public final static int DISABLED = 0;
    public final static int NORMAL = 1;

    public final static int PRESSED = 2;

    private FrameLayout imageView = null;
    private ImageView button = null;

    private OnClickListener listener;
    private boolean isPressed;
    private boolean isInside;
    private int state;
    private Drawable[] icon = new Drawable[3];
    private Drawable bg;
    private String TAG = "ToolBarButton";

    public ToolBarButton(Context context) {
        super(context);
        initToolBsrButton(context);
    }

    public ToolBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolBsrButton(context);
    }

    private Context mContext;

    void initToolBsrButton(Context context) {
        // This runs before inflation, so setEnabled's null check returns right after the
        // superclass call; icons appear only once setImage supplies them.
        setOnTouchListener(this);
        setEnabled(true);

        mContext = context;
        state = NORMAL;

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) getContext().getSystemService(infService);
        View v = li.inflate(R.layout.toolbarbutton, this, false);
        addView(v);

        this.button = (ImageView) findViewById(R.id.toolbarBtn);
        this.imageView = (FrameLayout) findViewById(R.id.toolbarBg);
        imageView.setBackgroundDrawable(null);
        bg = mContext.getResources().getDrawable(R.drawable.tools_touch_bg);
    }

    /**
     * Stores the icon but displays it at once only if that state is the one last recorded by init
     * or setEnabled. Setting state 2 on a normal button only stores it.
     */
    public void setImage(Drawable image, int state) {
        if (state < 0 || state > 2)
            return;
        this.icon[state] = image;
        if (this.state == state)
            button.setImageDrawable(this.icon[state]);
    }

    public void setImage(int id, int state) {
        if (state < 0 || state > 2 || mContext == null)
            return;
        this.icon[state] = mContext.getResources().getDrawable(id);
        if (this.state == state)
            button.setImageDrawable(this.icon[state]);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (button == null || imageView == null)
            return;
        if (!isEnabled()) {
            button.setImageDrawable(this.icon[DISABLED]);
            imageView.setBackgroundDrawable(null);
            state = DISABLED;
        } else {
            if (isPressed) {
                button.setImageDrawable(this.icon[PRESSED]);
                imageView.setBackgroundDrawable(bg);

                state = PRESSED;
            } else {
                button.setImageDrawable(this.icon[NORMAL]);
                imageView.setBackgroundDrawable(null);

                state = NORMAL;
            }
        }
    }

    /**
     * Reports the flag set by setPressedEx, not the framework's pressed state; touches never
     * change it.
     */
    @Override
    public boolean isPressed() {
        return (isPressed);
    }

    public void setPressedEx(boolean enable) {
        // The flag is kept even while disabled, so a later setEnabled(true) restores the pressed
        // look.
        isPressed = enable;
        if (!isEnabled())
            return;

        if (isPressed) {
            button.setImageDrawable(this.icon[PRESSED]);
            imageView.setBackgroundDrawable(bg);
        } else {
            button.setImageDrawable(this.icon[NORMAL]);
            imageView.setBackgroundDrawable(null);
        }

        requestLayout();
        invalidate();
    }

    /**
     * The listener is kept here and not passed to the superclass, so clicks come only from
     * onTouch.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        listener = l;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!isEnabled()) {
            return true;
        }

        // Touches change only the icon, never the background.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            button.setImageDrawable(this.icon[PRESSED]);

            isInside = true;
            break;

        case MotionEvent.ACTION_UP:
            button.setImageDrawable(this.icon[NORMAL]);

            // Fires only when the finger is released inside; isInside is cleared only when a
            // listener runs.
            if (listener != null && isInside) {
                isInside = false;
                listener.onClick(this);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Coordinates are relative to this view: on a button 100 wide, x = -3 or x = 101
            // counts as outside and shows the normal icon.
            float x = event.getX();
            float y = event.getY();

            if (x < 0.0f || x > this.getWidth() || y < 0.0f
                    || y > getHeight()) {

                button.setImageDrawable(this.icon[NORMAL]);
                isInside = false;
            } else {
                button.setImageDrawable(this.icon[PRESSED]);
                isInside = true;
            }
            break;

        case MotionEvent.ACTION_CANCEL:

            button.setImageDrawable(this.icon[NORMAL]);
            isInside = false;
            break;
        }

        // Returning true consumes the gesture, so later move and up events still arrive here.
        return true;
    }
}
