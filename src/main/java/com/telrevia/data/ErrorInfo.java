/*
 * Holds an error's code, section and level together with its messages.
 */
package com.telrevia.data;

import java.util.ArrayList;

public class ErrorInfo 
{
	public int code;
	public String section;
	public int level;	
	public ArrayList<ErrorMsgInfo> errorMsgList;
	
	
	public ErrorInfo()
	{ 
		// The message list starts empty, never null, so callers can append to it directly.
		errorMsgList = new ArrayList<ErrorMsgInfo>();
	}

}
