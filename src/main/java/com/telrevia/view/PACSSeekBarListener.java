package com.telrevia.view;

/**
* @name  PACSSeekBarListener.java
* @description  The listener for seek bar.
*/

public interface PACSSeekBarListener {
	public static final int PRESSED = 0;
	public static final int MOVED = 1;
	public static final int ENDED = 2;

	/**
	 * index is PRESSED, MOVED or ENDED; value is the clamped 0–1 position.
	 */
	public void BufferingProgressBarChange(PACSSeekBar thePACSSeekBar, float value, int index);
}
