/*
 * Pairs a code string with its description; both start as null.
 */
package com.telrevia.data;

public class CodeInfo {
	
	public String code;
	public String desc;

	public CodeInfo()
	{
		
	}
}
