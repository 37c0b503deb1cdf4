/*
 * Callback run by PACSClientAutoLogoutManager.onResume when a pause exceeds the configured limit.
 */
package com.telrevia.network;

public interface PACSClientAutoLogoutManagerListener
{
    public void setAutoLogout();
}
