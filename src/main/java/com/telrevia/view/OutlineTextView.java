package com.telrevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is drawn with a dark outline, so it stays readable over an image.
 */
public class OutlineTextView extends TextView {

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int textColor = getCurrentTextColor();
		Paint paint = getPaint();
		// The stroke pass runs first, so the fill covers its inner half and only the outline shows
		// outside the glyphs.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		// The color goes through setTextColor because TextView sets the paint color from its text
		// color on each draw.
		setTextColor(Color.BLACK);
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		setTextColor(textColor);
		super.onDraw(canvas);
	}
}
