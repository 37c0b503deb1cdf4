package com.telrevia.core;

/**
 * Axis-aligned box given by its top-left corner and size.
 */
public class CoreRectangle {

	public int x;
	public int y; 
	public int width;
	public int height;
	
	// NOTE:Constructor
	public CoreRectangle(int _x, int _y, int _width, int _height)
	{
		this.x 	= _x; 
		this.y 	= _y; 
		this.width	= _width;
		this.height 	= _height;
	}
	
	/*
	 * inside 함수
	 * 특정 x,y좌표가 주어진 Rectangle x,y 좌표 +- 너비높이 내부에 있는지를 판별하는 함수
	 */
	public boolean inside(int _tx, int _ty)
	{
		boolean rtnValue = false;
		
		int endpoint_x = this.x + this.width;
		int endpoint_y = this.y + this.height;
		// Edges are exclusive, so a point exactly on the border is outside.
		if ( _tx > this.x && _tx < endpoint_x &&
		     _ty > this.y && _ty < endpoint_y )
			rtnValue = true;
		
		return rtnValue;
	}
	
	public boolean contains(int _tx, int _ty)
	{
		return this.inside(_tx, _ty);
	}
}
