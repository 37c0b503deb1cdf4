/*
 * Watches broadcasts while a my-folder download runs: on a connectivity change it rechecks mobile
 * and Wi-Fi through CorePACSManager, pauses the download and raises warning 2 when mobile data is
 * up, or raises warning 1 when neither is. With no download running it only logs.
 */
package com.telrevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telrevia.core.CorePACSManager;
import com.telrevia.network.PACSClientMyFolderDownloadManager;
import com.telrevia.utils.Util;

public class NetworkReceiver extends BroadcastReceiver {
	String action;
	String TAG = "NetworkReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		
		CorePACSManager manager = CorePACSManager.getInstance();
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager.getInstance();
		
		boolean use3g = manager.Is3GAvailable();
		boolean useWIFI = manager.IsWifiAvailable();
		Util.HLog("info", "use3g = " + use3g + ", useWIFI = " + useWIFI + "isDownDown : " + myfolderManager.isDownloading);
		
		
		if (myfolderManager.isDownloading) {
			action = intent.getAction() ;
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){ //네트워크가 변경 될때
				use3g = manager.Is3GAvailable();
				useWIFI = manager.IsWifiAvailable();
				Util.HLog("info", "use3g = " + use3g + ", useWIFI = " + useWIFI);
				
				// Mobile data is checked first, so the download pauses even when Wi-Fi is also
				// available.
				if (use3g) {
					Util.HLog("info", "Is3GAvailable : " + use3g);
					myfolderManager.pause();
					myfolderManager.didNetworkWarning(2);
				} else if (use3g == false && useWIFI == false) {
					myfolderManager.didNetworkWarning(1);
				}
			}
			
		}
	
	}

	
	
}
