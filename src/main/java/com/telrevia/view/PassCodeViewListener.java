/*
 * Callback PassCodeView calls after a new passcode is saved or the stored one is entered
 * correctly.
 */
package com.telrevia.view;

public interface PassCodeViewListener {
	void showWorkList();
}
