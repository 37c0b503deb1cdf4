/*
 * Keeps two separate line segments, start1 to end1 and start2 to end2. It measures the angle
 * between their directions and checks which end handle or segment body a touch lands on.
 * updatePolygon must run first, because it stores the four points and builds the square handles
 * and rotated bands that getAngle and contains read; calling either of those earlier throws
 * NullPointerException.
 */
package com.telrevia.data;

import android.graphics.PointF;

import com.telrevia.core.CorePolygon;
import com.telrevia.core.CoreRectangle;
import com.telrevia.core.VertexMath;

public class AngleCobbsInfo {
	private static final String TAG = "AngleCobbsInfo";
	
	/**
	 * These are the return codes of contains: one for each of the four handles and one for each
	 * segment body, with 0 meaning nothing was hit.
	 */
	public static final int ConTainsType_Unknown = 0;
	public static final int ConTainsType_Start1 = 1;
	public static final int ConTainsType_Start2 = 2;
	public static final int ConTainsType_End1 = 3;
	public static final int ConTainsType_End2 = 4;
	public static final int ConTainsType_Body1 = 5;
	public static final int ConTainsType_Body2 = 6;
	
	// NOTE: 폴리곤 히트테스트를 위한 UI 요소들  
	public CorePolygon polygon1;
	public CorePolygon polygon2;
	public CoreRectangle startCRect1;
	public CoreRectangle startCRect2;
	public CoreRectangle endCRect1;
	public CoreRectangle endCRect2;
	
	/**
	 * This is the fixed thickness of each segment's hit band; the band's length is the segment's
	 * own length.
	 */
	private final float polygonHeight = 50f;  // 폴리곤 높이 -> 폴리곤 너비는 startPoint-endPoint 간의 거리
	public final float circleRadius = 50f;    // 서클 원 반지름
	
	// NOTE: 풀사이즈 원 중심좌표 
	public PointF startPos1;
	public PointF startPos2;
	public PointF endPos1;
	public PointF endPos2;
	
	// NOTE: 디스플레이사이즈 원 중심좌표 
	public PointF startCPos1;
	public PointF startCPos2;
	public PointF endCPos1;
	public PointF endCPos2;
	
	
	public AngleCobbsInfo()
	{
		
	}
	
	/**
	 * Returns the angle between the two direction vectors in degrees, from 0 to 180, using
	 * ArcCalc's acos; for example, (10,0) and (0,10) give 90. A zero-length segment divides 0 by 0
	 * inside ArcCalc and gives NaN.
	 */
	public double getAngle()
	{
		float vx1 = endPos1.x-startPos1.x;
		float vy1 = endPos1.y-startPos1.y;
		float vx2 = endPos2.x-startPos2.x;
		float vy2 = endPos2.y-startPos2.y;
		return VertexMath.ArcCalc(vx1,vy1,vx2,vy2);
		
	}
	
	public void updatePolygon(PointF start1, PointF start2, PointF end1, PointF end2)
	{
		// 현재좌표 기준으로 polygon 객체 생성
		
		//Polygon 객체 생성
		polygon1 = new CorePolygon();
		polygon2 = new CorePolygon();
		
		// NOTE: Polygon1 생성
		
		float cur_x1 = start1.x;
		float cur_y1 = start1.y;
		float cur_x2 = end1.x;
		float cur_y2 = end1.y;
		float cur_center_x = (cur_x1 + cur_x2) / 2f; 
		float cur_center_y = (cur_y1 + cur_y2) / 2f;  // 두점 사이의 중점 좌표
		
		// atan of the slope gives a value from -pi/2 to pi/2, so a vertical segment's infinite
		// slope gives pi/2. The band is symmetric about its midpoint, so ignoring which way the
		// segment points does not change its shape.
		float radian = VertexMath.getRadians(start1,end1);
		float btnW = (float)Math.sqrt((cur_x1 - cur_x2)*(cur_x1 - cur_x2)+(cur_y1 - cur_y2)*(cur_y1 - cur_y2));
		
		// NOTE: 반시계방향으로 회전 했을 경우(시작점: 좌상단)
		// 포인트 1 추가(좌상단)
		polygon1.addPoint((int)(cur_center_x-(btnW/2f)), (int)(cur_center_y-(polygonHeight/2f)));
		// 포인트 2 추가(우상단)
		polygon1.addPoint((int)(cur_center_x+(btnW/2f)), (int)(cur_center_y-(polygonHeight/2f)));
		// 포인트 3 추가(우하단)
		polygon1.addPoint((int)(cur_center_x+(btnW/2f)), (int)(cur_center_y+(polygonHeight/2f)));
		// 포인트 4 추가(좌하단)
		polygon1.addPoint((int)(cur_center_x-(btnW/2f)), (int)(cur_center_y+(polygonHeight/2f)));
		// 첫 포인트 연결 
		polygon1.addPoint((int)(cur_center_x-(btnW/2f)), (int)(cur_center_y-(polygonHeight/2f)));
		
		// The corners are laid out level around the midpoint, btnW by 50 and truncated to int, and
		// then turned about that midpoint. For example, start1 (0,0) and end1 (100,0) give
		// (0,-25), (100,-25), (100,25), (0,25) and no turn. The fifth point repeats the first,
		// which adds a zero-length edge that the ray test never counts because both of its ends
		// have the same y.
		polygon1.postRotate(radian,cur_center_x,cur_center_y);
		
		// Each handle is a 100 by 100 square centred on its point, and the int casts truncate
		// toward zero.
		startCRect1 = new CoreRectangle((int)(start1.x-circleRadius),(int)(start1.y-circleRadius),(int)(circleRadius*2),(int)(circleRadius*2)); 
		endCRect1 = new CoreRectangle((int)(end1.x-circleRadius),(int)(end1.y-circleRadius),(int)(circleRadius*2),(int)(circleRadius*2));
		// NOTE: Polygon 2 생성
		
		cur_x1 = start2.x;
		cur_y1 = start2.y;
		cur_x2 = end2.x;
		cur_y2 = end2.y;
		cur_center_x = (cur_x1 + cur_x2) / 2f; 
		cur_center_y = (cur_y1 + cur_y2) / 2f;  // 두점 사이의 중점 좌표
		
		radian = VertexMath.getRadians(start2,end2);
		btnW = (float)Math.sqrt((cur_x1 - cur_x2)*(cur_x1 - cur_x2)+(cur_y1 - cur_y2)*(cur_y1 - cur_y2));
		
		// NOTE: 반시계방향으로 회전 했을 경우(시작점: 좌상단)
		// 포인트 1 추가(좌상단)
		polygon2.addPoint((int)(cur_center_x-(btnW/2f)), (int)(cur_center_y-(polygonHeight/2f)));
		// 포인트 2 추가(우상단)
		polygon2.addPoint((int)(cur_center_x+(btnW/2f)), (int)(cur_center_y-(polygonHeight/2f)));
		// 포인트 3 추가(우하단)
		polygon2.addPoint((int)(cur_center_x+(btnW/2f)), (int)(cur_center_y+(polygonHeight/2f)));
		// 포인트 4 추가(좌하단)
		polygon2.addPoint((int)(cur_center_x-(btnW/2f)), (int)(cur_center_y+(polygonHeight/2f)));
		// 첫 포인트 연결 
		polygon2.addPoint((int)(cur_center_x-(btnW/2f)), (int)(cur_center_y-(polygonHeight/2f)));
		
		polygon2.postRotate(radian,cur_center_x,cur_center_y);
		
		// The Pos and CPos fields hold the caller's own PointF objects, not copies. Later changes
		// to those points therefore change getAngle's result without rebuilding the handles or
		// bands.
		startPos1 = start1;
		startCPos1 = start1;
		startPos2 = start2;
		startCPos2 = start2;
		endPos1 = end1;
		endCPos1 = end1;
		endPos2 = end2;
		endCPos2 = end2;
		
		startCRect2 = new CoreRectangle((int)(start2.x-circleRadius),(int)(start2.y-circleRadius),(int)(circleRadius*2),(int)(circleRadius*2)); 
		endCRect2 = new CoreRectangle((int)(end2.x-circleRadius),(int)(end2.y-circleRadius),(int)(circleRadius*2),(int)(circleRadius*2));

	}
	
	/**
	 * Checks in a fixed order and returns the first match, testing handles before bodies. Where
	 * handles overlap, the earlier one wins: a touch inside both startCRect2 and endCRect1 returns
	 * Start2. Bounds are strict, so a point exactly on a square's edge misses it.
	 */
	public int contains(PointF pos)
	{
		int rtnValue = ConTainsType_Unknown;
		
		if(pos.x>startCRect1.x && pos.x < startCRect1.x+startCRect1.width && pos.y>startCRect1.y && pos.y < startCRect1.y+startCRect1.height)
		{	
			rtnValue = ConTainsType_Start1;
		}
		else if(pos.x>startCRect2.x && pos.x < startCRect2.x+startCRect2.width && pos.y>startCRect2.y && pos.y < startCRect2.y+startCRect2.height)
		{
			rtnValue = ConTainsType_Start2;
		}
		else if(pos.x>endCRect1.x && pos.x < endCRect1.x+endCRect1.width && pos.y>endCRect1.y && pos.y < endCRect1.y+endCRect1.height)
		{	
			rtnValue = ConTainsType_End1;
		}
		else if(pos.x>endCRect2.x && pos.x < endCRect2.x+endCRect2.width && pos.y>endCRect2.y && pos.y < endCRect2.y+endCRect2.height)
		{	
			rtnValue = ConTainsType_End2;
		}
		else if(polygon1.contains((int)pos.x,(int)pos.y))
		{
			rtnValue = ConTainsType_Body1;
		}
		else if(polygon2.contains((int)pos.x,(int)pos.y))
		{
			rtnValue = ConTainsType_Body2;
		}
		
		return rtnValue;
	}

}
