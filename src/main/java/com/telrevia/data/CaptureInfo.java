package com.telrevia.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telrevia.R;
import com.telrevia.core.CoreRectangle;

/**
 * Positions two move buttons, centred horizontally, at about 33% and 66% of the height.
 */
public class CaptureInfo
{
	public int top;               // 상단 이동버튼 중심 y좌표 (px단위)
	public int bottom;            // 하단 이동버튼 중심 y좌표 (px단위)
	
	// NOTE: 캡쳐 이동 버튼을 위한 변수선언 
	public CoreRectangle topRect;
	public CoreRectangle bottomRect;
	public Bitmap norBtnImg;
	public Bitmap selBtnImg;
	
	private int width;
	private int height;
	
	public CaptureInfo(Context context, int w, int h)
	{
		this.width = w;
		this.height = h;
		
		// NOTE: 이동버튼 Bitmap 객체 생성
		norBtnImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_move_nor);
		selBtnImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_move_touch);
		
		int imgW = norBtnImg.getWidth();
		int imgH = norBtnImg.getHeight();
		
		// NOTE: 이동버튼 상단버튼 CoreRectangle 객체 생성
		int x = (w-imgW)/2;
		// E.g. h=1000 gives top=330 and bottom=660, each box centred on that y.
		top = (int)((float)h*0.33);
		int y = top - imgH/2;
		topRect = new CoreRectangle(x, y, imgW, imgH);
		
		// NOTE: 이동버튼 하단버튼 CoreRectangle 객체 생성
		bottom = (int)((float)h*0.66);
		y = bottom - imgH/2;
		bottomRect = new CoreRectangle(x, y, imgW, imgH);		
		
	}
	


};//end of class CaptureInfo
