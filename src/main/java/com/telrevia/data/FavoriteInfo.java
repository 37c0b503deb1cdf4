package com.telrevia.data;

import java.util.ArrayList;

/**
 * Filter entry; subItems starts empty and level0 starts null.
 */
public class FavoriteInfo {
	public String name;
	public ArrayList<String> subItems;
	public boolean hasSubItems;
	public boolean defaultFilter;  // 소속문자표시하기위해 필요한 변수
	public boolean isSelection; // 소속문자표시하기위해 필요한 변수
	public String level0;// 소속문자표시하기위해 필요한 변수
	public FavoriteInfo()
	{
		subItems = new ArrayList<String>();
		hasSubItems = false;
		defaultFilter = false;  // default 필터문자(소속문자)
		isSelection = false; // 온오프 표시 
		level0 = null;
	}
}
