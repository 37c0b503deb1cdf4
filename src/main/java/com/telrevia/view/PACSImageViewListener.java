package com.telrevia.view;

import android.graphics.PointF;

import com.telrevia.core.CorePACSImageView;

/**
* @name  PACSImageViewListener.java
* @description  The listener for image view.
*/

public interface PACSImageViewListener { 
	// PRESSED : when screen touch down
	// MOVED : when screen move after touch down
	// ENDED : when screen touch up
	final public static int PRESSED = 0;
	/**
	 * Touch phase codes. They have the same values (0, 1, 2) as PACSSeekBarListener's PRESSED,
	 * MOVED and ENDED, so both sets compare equal as plain ints, though the compiler does not tie
	 * them together.
	 */
	final public static int MOVED = 1;
	final public static int ENDED = 2;

	/**
	 * PACSImageViewListener#onSwiped(CorePACSImageView theImageView, float velocityX, float velocityY, int direction)
     *
	 * @param anImageview View instance
	 * @param velocityX   swipe speed x axis
	 * @param velocityY   swipe speed y axis
	 * @param direction   direcion which will be right or left
	 */
	public void onSwiped(CorePACSImageView anImageview, float velocityX, float velocityY, int direction);
	
	/**
	 * PACSImageViewListener#onChagnedCompare(CorePACSImageView theImageView, PointF theCenter, float minValue, float maxValue, float aZoom)
	 * 
	 * @param anImageview View instance
	 * @param center      Auto window/level center point
	 * @param min         level minimum value
	 * @param max         level maximum value
	 * @param zoomvalue   The zoom factor.
	 */
	public void onChagnedCompare(CorePACSImageView anImageview, PointF center, float min, float max, float zoomvalue);
    
	/**
	 * PACSImageViewListener#onChagnedHU(CorePACSImageView theImageView, float theRatioX, float theRatioY)
	 * 
	 * @param anImageview View instance
	 * @param x           Relative x coordinate ration on the image view
	 * @param y           Relative y coordinate ration on the image view
	 */
	public void onChagnedHU(CorePACSImageView anImageview, float x, float y);
    
	/**
	 * PACSImageViewListener#onChagnedScale(CorePACSImageView theImageView, float zoomvalue)
	 * 
	 * @param anImageview View instance
	 * @param zoomvalue   The zoom factor.
	 */
	public void onChagnedScale(CorePACSImageView anImageview, float zoomvalue);
	
	/**
	 * PACSImageViewListener#onTabbed(CorePACSImageView theImageView, boolean ischeckedflat)
	 *
	 * @param anImageview   View instance
	 * @param ischeckedflat The checking result.
	 */
	public void onTabbed(CorePACSImageView anImageview, boolean ischeckedflat);
}
