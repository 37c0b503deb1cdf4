/*
 * Holds a named level and width preset for a modality code.
 */
package com.telrevia.data;

public class PresetInfo 
{
	public String modalityCode;
	public String title;
	public int level;
	public int width;
	
	
	public PresetInfo()
	{
		
	}
	/**
	 * Integer.parseInt accepts only whole numbers, so "40.5" throws NumberFormatException and
	 * leaves level unchanged.
	 */
	public void setLevel(String levelStr)
	{
		this.level = Integer.parseInt(levelStr);
	}
		
		
	public void setWidth(String widthStr)
	{
		this.width = Integer.parseInt(widthStr);
	}
		
}
