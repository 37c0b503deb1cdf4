package com.telrevia.core;

import android.graphics.PointF;

public class VertexMath {

	/*
	 * ArcCalc
	 * {x1,y1} {x2,y2}  두 벡터 사이의 각 추출  
	 */
	public static double ArcCalc(double vec1X, double vec1Y, double vec2X, double vec2Y)
	{
		//이너 곱계산
		double d = vec1X * vec2X + vec1Y * vec2Y; 
				
		double i1 = Math.sqrt(vec1X*vec1X + vec1Y*vec1Y);
		double i2 = Math.sqrt(vec2X*vec2X + vec2Y*vec2Y);
				
		// 정규화  
		double transvec1X = vec1X/i1;
		double transvec1Y = vec1Y/i1;
		double transvec2X = vec2X/i2;
		double transvec2Y = vec2Y/i2;
				
		//계산된 두벡터의 라디얼값계산
		double rad = Math.acos(transvec1X*transvec2X+transvec1Y*transvec2Y);
				
				
		return rad * 180.0 / Math.PI;
	}
	
	/*
	 *	getRadians
	 *	두 점사이의 radian 추출 
	 */
	public static float getRadians(PointF p1, PointF p2){
		return (float)Math.atan((p2.y-p1.y)/(p2.x-p1.x));
		
	}
	
	
}
