package com.telrevia.view;

/**
* @name  NavigationBarListener.java
* @description  The listener for navigation bar view.
*/

public interface NavigationBarListener {

    /**
     * Receives true when the download or edit button is tapped and false when cancel is tapped.
     */
    public void setDownloadMode(boolean isDownloadMode);
}
