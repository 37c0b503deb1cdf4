/*
 * Holds one line-measurement caliper: two endpoints, a rotated band around the line, and square
 * handles at each end. updatePolygon must run first, because it sets the endpoints and handles
 * that getlineLength and HitCheck_Circle read. getlineLength scales the endpoints down by a ratio
 * and passes them, with the width and height rates, to LineMeasure.
 */
package com.telrevia.core;

import android.graphics.PointF;

import com.telrevia.data.SizeF;
import com.telrevia.utils.LineMeasure;

public class CoreCaliperInfo
{

	public float WidthRate;
	public float HeightRate;

	public PointF sPos;
	public PointF ePos;

	public LineMeasure lineMeasure;

	public CoreRectangle csRect; // start handle
	public CoreRectangle ceRect; // end handle

	public PointF csPos; // start handle
	public PointF cePos; // end handle

	public float circleRadius;
	private float polygonHeight;

	public CorePolygon polygon;

	public CoreCaliperInfo(float _wr, float _hr, LineMeasure _measure)
	{
		this.WidthRate = _wr;
		this.HeightRate = _hr;

		this.lineMeasure = _measure;

		// Half the side of each square handle; 50 gives a 100 by 100 hit box.
		this.circleRadius = 50f;

		// Thickness of the band drawn around the line.
		this.polygonHeight = 50f;
	}

	public String getlineLength(float _ratio)
	{
		if (this.lineMeasure == null)
		{
			return null;
		}

		SizeF sizeF = new SizeF(this.WidthRate, this.HeightRate);
		// Returns null when there is no lineMeasure. Example: ratio 2 turns sPos (200,100) into
		// (100,50) before measuring, while the unscaled sPos goes in as the last argument.
		String str = this.lineMeasure.getLineLength(new PointF(this.sPos.x / _ratio, this.sPos.y / _ratio), new PointF(this.ePos.x / _ratio, this.ePos.y / _ratio), sizeF, this.sPos);
		return str;
	}

	// _startpos2 : 점 처음 찍은거, _endpos2 : 점 이동중
	public void updatePolygon(PointF _startpos2, PointF _endpos2)
	{
		this.polygon = new CorePolygon();

		float s_x = _startpos2.x;
		float s_y = _startpos2.y;

		float e_x = _endpos2.x;
		float e_y = _endpos2.y;

		float mx = (s_x + e_x) / 2;
		float my = (s_y + e_y) / 2;

		// radian 구하기
		float radian = VertexMath.getRadians(_startpos2, _endpos2);

		// l is the distance between the endpoints. Example: start (0,0) and end (100,0) give
		// midpoint (50,0) and l 100. The corners are then (0,-25), (100,-25), (100,25), (0,25),
		// plus the first corner again to close the outline, all rotated about the midpoint.
		float l = (float) Math.sqrt((s_x - e_x) * (s_x - e_x) + (s_y - e_y) * (s_y - e_y));

		this.polygon.addPoint((int) (mx - l / 2), (int) (my - this.polygonHeight / 2));
		this.polygon.addPoint((int) (mx + l / 2), (int) (my - this.polygonHeight / 2));
		this.polygon.addPoint((int) (mx + l / 2), (int) (my + this.polygonHeight / 2));
		this.polygon.addPoint((int) (mx - l / 2), (int) (my + this.polygonHeight / 2));

		this.polygon.addPoint((int) (mx - l / 2), (int) (my - this.polygonHeight / 2));

		this.polygon.postRotate(radian, mx, my);

		// Stores the caller's PointF objects themselves, so later changes to them also move sPos
		// and csPos.
		this.sPos = _startpos2;
		this.ePos = _endpos2;

		this.csPos = _startpos2;
		this.cePos = _endpos2;

		this.csRect = new CoreRectangle((int) (_startpos2.x - this.circleRadius), (int) (_startpos2.y - this.circleRadius), (int) (this.circleRadius * 2),
				(int) (this.circleRadius * 2));
		this.ceRect = new CoreRectangle((int) (_endpos2.x - this.circleRadius), (int) (_endpos2.y - this.circleRadius), (int) (this.circleRadius * 2),
				(int) (this.circleRadius * 2));
	}

	// 0: no hit, 1: start handle, 2: end handle
	public int HitCheck_Circle(PointF _hitpoint)
	{
		int rtnvalue = 0;

		// The bounds are strict, so a point exactly on a handle's edge misses. The start handle is
		// tested first and wins where the two handles overlap.
		if (this.csRect.x < _hitpoint.x && this.csRect.y < _hitpoint.y && this.csRect.x + this.csRect.width > _hitpoint.x && this.csRect.y + this.csRect.height > _hitpoint.y)
		{
			rtnvalue = 1;
		}
		else if (this.ceRect.x < _hitpoint.x && this.ceRect.y < _hitpoint.y && this.ceRect.x + this.ceRect.width > _hitpoint.x && this.ceRect.y + this.ceRect.height > _hitpoint.y)
		{
			rtnvalue = 2;
		}

		return rtnvalue;
	}

}
