package com.telrevia.core;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Ordered vertex list; consecutive points, plus the last back to the first, form the edges tested
 * by contains.
 */
public class CorePolygon 
{
	public ArrayList<PointF> list = new ArrayList<PointF>();
	
	public void addPoint(int _x, int _y)
	{
		// Integer input is stored as float, so rotation can later leave fractional coordinates.
		PointF point = new PointF(_x, _y);
		list.add(point);

	}
	
	/*
	 * Ray Casting 알고리즘을 이용하여 특정점이 해당 Polygon내부에 있는지 찾는 함수
	 * 점을 (-∞,점y좌표)에서 (점x좌표, 점y좌표)로 선을 그어 교점이 홀수 개이면 안에, 짝수 개이면 밖에 있는것으로 판정
	 * 구현 방법 
	 * - 첫 선분은 마지막 점과 첫 점으로 계산됨
	 * - 선분의 두 끝점 중 하나는 점 y좌표보다 작고 다른 하나는 크거나 같을 때만 교차 후보로 본다
	 * - 해당 y좌표에서의 선분 x좌표가 점 x좌표보다 작으면 교차한 것으로 판정
	 * 
	 */
	public boolean contains(int _tx, int _ty)
	{
		boolean rtnValue = false;
		// Fewer than three points cannot enclose an area, so the point is always reported outside.
		if ( this.list.size() > 2 )
		{
			int PointCount = this.list.size();
			int followIndex = PointCount - 1;
			for ( int frontIndex = 0; frontIndex < PointCount; frontIndex++ )
			{
				// 교차하는 선분이 있으면, rtnValue를 반전
				PointF frontPoint = this.list.get(frontIndex);
				PointF followPoint = this.list.get(followIndex);
				
				// The strict/inclusive split counts a vertex lying exactly on the ray's y once,
				// not twice, and skips horizontal edges, which keeps the division below from
				// dividing by zero.
				if ( (frontPoint.y < _ty && followPoint.y >= _ty) || ( followPoint.y < _ty && frontPoint.y >= _ty) )
				{
					// X of the edge at height _ty; e.g. edge (0,0)-(10,10) at y=5 gives 5, so a
					// point at x=6 counts a crossing.
					if ( (frontPoint.x + (_ty-frontPoint.y)/(followPoint.y-frontPoint.y)*(followPoint.x-frontPoint.x))  < _tx )
					{
						if ( rtnValue )
							rtnValue = false;
						else
							rtnValue = true;
					}
				}
								
				// Advances the trailing index so the next edge runs from this vertex to the next.
				followIndex = frontIndex;
			}	
		}
		return rtnValue;
	}
	
	/*
	 * 특정 radian 만큼 폴리곤을 회전시키는 함수
	 * 
	 */
	
	public void postRotate(double _radian)
	{
		 // Rotates about the origin, replacing each point with a new PointF.
		 for ( int i = 0; i<this.list.size(); i++)
		 {
			 PointF point = this.list.get(i);
			 double cal_x=(point.x*Math.cos(_radian)-point.y*Math.sin(_radian));
			 double cal_y=(point.x*Math.sin(_radian)+point.y*Math.cos(_radian));
			 PointF changepoint = new PointF((float)cal_x,(float)cal_y);
			 this.list.set(i, changepoint);
		 }
	}
	
	/**
	 * Rotates about (_dx,_dy): shift to origin, rotate, shift back.
	 */
	public void postRotate(double _radian,double _dx,double _dy)
	{
		 for ( int i = 0; i<this.list.size(); i++)
		 {
			 PointF point = this.list.get(i);
			 double cal_x=(point.x-_dx)*Math.cos(_radian)-(point.y-_dy)*Math.sin(_radian);
			 double cal_y=(point.x-_dx)*Math.sin(_radian)+(point.y-_dy)*Math.cos(_radian);
			 
			 PointF changepoint = new PointF((float)(cal_x+_dx),(float)(cal_y+_dy));
			 this.list.set(i, changepoint);
		 }
	}
}
