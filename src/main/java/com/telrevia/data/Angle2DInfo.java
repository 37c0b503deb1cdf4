package com.telrevia.data;

import android.graphics.PointF;

import com.telrevia.core.CorePolygon;
import com.telrevia.core.CoreRectangle;
import com.telrevia.core.VertexMath;

/**
 * Hit-test geometry for a three-point angle measurement: a vertex and two arm ends.
 */
public class Angle2DInfo {

	private static final String TAG = "Angle2DInfo"; 
	
	public static final int ConTainsType_Unknown = 0;
	public static final int ConTainsType_Start = 1;
	public static final int ConTainsType_End1 = 2;
	public static final int ConTainsType_End2 = 3;
	public static final int ConTainsType_Body = 4;
	
	// NOTE: 폴리곤 히트테스트를 위한 UI 요소들    
	public CorePolygon polygon1;
	public CorePolygon polygon2;
	public CoreRectangle startCRect;
	public CoreRectangle endCRect1;	
	public CoreRectangle endCRect2;
	
	/**
	 * Each arm's hit box is 50 px thick and as long as the arm.
	 */
	private final float polygonHeight = 50f;  // 폴리곤 높이 -> 폴리곤 너비는 startPoint-endPoint 간의 거리
	public final float circleRadius = 50f;    // 서클 원 반지름
	
	// NOTE: 풀사이즈 원 중심좌표 
	public PointF startPos;
	public PointF endPos1;
	public PointF endPos2;
	
	// NOTE: 디스플레이사이즈 원 중심좌표 
	public PointF startCPos;
	public PointF endCPos1;
	public PointF endCPos2;
	
	public Angle2DInfo()
	{
	}
	
	/**
	 * Angle at startPos between the two arms, in degrees from 0 to 180.
	 */
	public double getAngle()
	{
		float vx1 = endPos1.x-startPos.x;
		float vy1 = endPos1.y-startPos.y;
		float vx2 = endPos2.x-startPos.x;
		float vy2 = endPos2.y-startPos.y;
		return VertexMath.ArcCalc(vx1,vy1,vx2,vy2);
	}
	
	/**
	 * Rebuilds both arm boxes and the three 100 px square handle boxes; must run before contains,
	 * which reads them all.
	 */
	public void updatePolygon(PointF start, PointF end1, PointF end2)
	{
		// 현재좌표 기준으로 polygon 객체 생성
		
		//Polygon 객체 생성
		polygon1 = new CorePolygon();
		polygon2 = new CorePolygon();
		float cur_x1 = start.x;
		float cur_y1 = start.y;
		float cur_x2 = end1.x;
		float cur_y2 = end1.y;
		// The box is built level around the arm's midpoint, then rotated about that midpoint to
		// lie along the arm.
		float cur_center_x = (cur_x1 + cur_x2) / 2f; 
		float cur_center_y = (cur_y1 + cur_y2) / 2f;  // 두점 사이의 중점 좌표
		
		float radian = VertexMath.getRadians(start,end1);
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
		
		polygon1.postRotate(radian,cur_center_x,cur_center_y);
		
		// startPos : 풀사이즈 회전중심 원점 좌표 
		// startCPos : 디스플레이 사이즈 회전중심 원점 좌표
		startPos = start;
		startCPos = start;
		// endPos1  : 풀사이즈 첫번째 끝점 좌표
		// endCPos1 : 디스플레이 사이즈 첫번째 끝점 좌표
		endPos1 = end1;
		endCPos1 = end1;
		// endPos2  : 풀사이즈 두번째 끝점 좌표 
		// endCPos2 : 디스플레이 사이즈 두번째 끝점 좌표 
		endPos2 = end2;
		endCPos2 = end2;
		
		startCRect = new CoreRectangle((int)(startCPos.x-circleRadius),(int)(startCPos.y-circleRadius),(int)(circleRadius*2),(int)(circleRadius*2));
		endCRect1 = new CoreRectangle((int)(endCPos1.x-circleRadius),(int)(endCPos1.y-circleRadius),(int)(circleRadius*2),(int)(circleRadius*2));
		
		
		
		//polygon 2 계산(두번째 선분과 startpoint간의 각도)
		cur_x1 = start.x;
		cur_y1 = start.y;
		cur_x2 = end2.x;
		cur_y2 = end2.y;
		cur_center_x = (cur_x1 + cur_x2) / 2f; 
		cur_center_y = (cur_y1 + cur_y2) / 2f;  // 두점 사이의 중점 좌표
		
		radian = VertexMath.getRadians(start,end2);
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
		
		endCRect2 = new CoreRectangle((int)(endCPos2.x-circleRadius),(int)(endCPos2.y-circleRadius),(int)(circleRadius*2),(int)(circleRadius*2));
		
	}
	
	/**
	 * Checks handles before arms, so a touch where a handle and an arm overlap picks the handle;
	 * the point is truncated to int for the arm test.
	 */
	public int contains(PointF pos)
	{
		int rtnValue = ConTainsType_Unknown;
		
		// Same exclusive-edge test as CoreRectangle.inside.
		if(pos.x>startCRect.x && pos.x < startCRect.x+startCRect.width && pos.y>startCRect.y && pos.y < startCRect.y+startCRect.height)
		{	
			rtnValue = ConTainsType_Start;
		}
		else if(pos.x>endCRect1.x && pos.x < endCRect1.x+endCRect1.width && pos.y>endCRect1.y && pos.y < endCRect1.y+endCRect1.height)
		{
			rtnValue = ConTainsType_End1;
		}
		else if(pos.x>endCRect2.x && pos.x < endCRect2.x+endCRect2.width && pos.y>endCRect2.y && pos.y < endCRect2.y+endCRect2.height)
		{
			rtnValue = ConTainsType_End2;
		}else if(polygon1.contains((int)pos.x, (int)pos.y) ||
				polygon2.contains((int)pos.x, (int)pos.y))
		{
			rtnValue = ConTainsType_Body;
		}
		
		return rtnValue;
	}
}
