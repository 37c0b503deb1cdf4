/*
 * Static helpers for logging and permissions. HLog routes messages to Android Log at a level
 * chosen by a type string, gated by LogFlag. setCheckPermission checks a runtime permission and
 * issues a request when it is missing.
 */
package com.telrevia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Logging and runtime permission helpers
 */
public class Util {
	
	public static final String LogName = "Hong GD";
	public static final String V = "verbos";
	public static final String I = "info";
	public static final String D = "debug";
	public static final String E = "error";
	public static final String W = "warning";
	
    public static boolean LogFlag = true;    	
    /**
     * _type should be one of the constants above; other values are dropped, and null throws
     * NullPointerException from the string switch.
     */
    public static void HLog(String _type, String _msg) {
        if (!LogFlag) return;
        switch (_type) {
            case V: Log.v(LogName,_msg); break;
            case I: Log.i(LogName,_msg); break;
            case D: Log.d(LogName,_msg); break;
            case E: Log.e(LogName,_msg); break;
            case W: Log.w(LogName,_msg); break;
            default :
                break;
        }
    }    
    
    /**
     * Returns true only when the permission is already granted or the device is below API 23.
     * Otherwise it returns false after starting an asynchronous request, whose outcome reaches the
     * activity's onRequestPermissionsResult with requestCode.
     */
    @SuppressLint("NewApi")
    public static boolean setCheckPermission(Activity _activity, String _permission, int requestCode)
    {
    	boolean result = false;    	
    	// 마시멜로 버전 이상일 때
    	if (Build.VERSION.SDK_INT >= 23) {
    		if (ContextCompat.checkSelfPermission(_activity, _permission) == PackageManager.PERMISSION_GRANTED) {
    			result = true;
    		} else {
    			// 사용자가 해당 권한을 가지고 있지 않을 경우 권한을 요청한다.
    			if (_activity.shouldShowRequestPermissionRationale( _permission)) {
    				_activity.requestPermissions(new String[] {_permission}, requestCode);
    			} else {
    				_activity.requestPermissions(new String[] {_permission}, requestCode);
    			}
    		}
    	} else {
    		result = true;
    	}
    	return result;
    }

}
