/*
 * Receives SpeedBar's 0-to-1 speed on each touch down and move.
 */
package com.telrevia.view;

public interface SpeedBarListener {
	
	public void SpeedProgressViewChanged(float progress);

}
