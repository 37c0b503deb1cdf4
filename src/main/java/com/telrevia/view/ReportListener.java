/*
 * Callbacks that ReportView calls when its close and mail buttons are pressed.
 */
package com.telrevia.view;

public interface ReportListener {
	void close();

	void eamilComirmShowDialog();
}
