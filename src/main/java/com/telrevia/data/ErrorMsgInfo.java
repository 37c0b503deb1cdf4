/*
 * Holds one error message's title and description for a language and region; every field starts as
 * null.
 */
package com.telrevia.data;

public class ErrorMsgInfo {
 
	public String language;
	public String regional;
	public String title;
	public String description;
	
	
	public ErrorMsgInfo()
	{ 
		
	}

}
