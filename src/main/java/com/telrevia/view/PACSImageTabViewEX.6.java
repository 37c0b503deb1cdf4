package com.telrevia.view;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.WindowingInfo;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;
import java.util.ArrayList;

/**
 * Split view with two panes; most per-pane state is a two-element array indexed 0 or 1, and the
 * touch and seek-bar callbacks work out which pane fired by comparing the view against slot 0.
 */
public class PACSImageTabViewEX extends LinearLayout
		implements
			PACSClientImageDownloaderListener,PACSImageViewListener, SpeedBarListener,
			PACSSeekBarListener, ThumbnailListener, ReportListener, PACSImageDecodeJpegFileListener
{
	private  boolean useRawFile = true;
	
	/**
	 * Static, so the selected pane is shared by every instance of this class; in compare mode it
	 * picks which pane's thumbnails, report and windowing state the toolbar reflects.
	 */
	private static int selectedIndex = 0;
	
	private boolean isCompare;
	private boolean lastCaliperEnable;
	private CorePACSImageView[] imgView = new CorePACSImageView[2];
	private int[] viewMode = new int[2]; // 0:none event, 1:caliper, 2:wwl, 3:angle;
	private CorePACSImage[] pacsImg = new CorePACSImage[2];
	private boolean useColorMapping; // 目前的模式有無開啟色片使用功能
	
	private SpeedBar[] speedBar = new SpeedBar[2];
	private PACSSeekBar[] bfProgress = new PACSSeekBar[2]; // buffering
	private TextView[] zoomfactor_lbl = new TextView[2];
	private TextView[] width_lbl = new TextView[2];// WW
	private TextView[] level_lbl = new TextView[2];// WL
	private TextView[] modeInfo_lbl = new TextView[2];
	
	private int[] imgTotal = new int[2];
	private boolean useWindowing;
	private int[] progressType = new int[2]; // 0:invisible, 1:single, 2:multi
												// phase, 3:multi frame
	
	private int[] currViewIndex = new int[2]; // 目前的imageList 顯示對應之index
	private int[] currMBgIndex = new int[2]; // 央用於多背景下載的index
	private int[] frameCount = new int[2]; // 此序列有幾張Frame
	private int[] currFrameIndex = new int[2]; // cine時 目前的frame顯示index
	private boolean[] isPlay = new boolean[2]; // 是否cine 播放中
	private ArrayList<ImageInfo>[] list = new ArrayList[2];
	
	// action bar
	private ToolBarButton caliperBtn;
	private ToolBarButton angle_Btn;
	private ToolBarButton windowingBtn;
	private ToolBarButton colorMapBtn;
	private ToolBarButton reportBtn;
	private ToolBarButton wwlPresetBtn;
	private Timer[] scrollTimer = new Timer[2];
	private float lastX = 0.0f;
	private float lastY = 0.0f;
	private VerticalScrollBar[] scrollBar = new VerticalScrollBar[2];
	
	private boolean[] onScrollMode = new boolean[2];
	private boolean[] bfProgressScrollMode = new boolean[2];
	private boolean isSyncImageMode; // 同步圖片模式
	private boolean isSyncWWLMode; // 同步窗寬窗位模式
	
	private boolean buttonclick = false;
	
	// drop down menu
	private PopupWindow popup;
	
	private float cineTimeDelay; // cine 時間延遲量
	
	private ThumbnailView gridview;
	private float moveX;
	private float moveY;
	private float scrollPosY;
	private int swipeMode; // 0:swipe, 1:scrollBar
	private FrameLayout[] imageViewFrameLayout = new FrameLayout[2];
	private LinearLayout[] compareTitleview = new LinearLayout[2];
	private ArrayList<SeriesInfo>[] thumbnailSeriesList = new ArrayList[2];
	private SeriesInfo[] currSeriesInfo = new SeriesInfo[2];
	private StudyInfo[] currStudyInfo = new StudyInfo[2];
	private boolean[] isUseingWindowing = new boolean[2];
	private WindowingInfo[] wwlInfo = new WindowingInfo[2];

	@Override
	public void onSwiped(CorePACSImageView view, float x, float y, int state)
	{
		// Any view other than imgView[0] is treated as pane 1, including one that belongs to
		// neither slot.
		int viewIndex = (view == imgView[0]) ? 0 : 1;
		
		if (speedBar[viewIndex].getVisibility() == View.VISIBLE)
		{
			speedBar[viewIndex].setVisibility(View.INVISIBLE);
		}
		
		// With no image list loaded for this pane, touches are ignored after the speed bar is
		// hidden.
		if (list[viewIndex] == null)
			return;
		switch (state)
		{
			
			case 0: // down
				if(isCompare)
				{
					// 若點擊到另一個view則反白選取
					if((selectedIndex != viewIndex) && isCompare)
					{
						selectedIndex = viewIndex;
						// The size() calls run before the null checks, so a null list reaches
						// size() before its null test is evaluated.
						if((list[0].size() <= 0) || (list[0] == null) || (list[1].size() <= 0) || (list[1] == null))
						{
							// nothing
						}
						else
						{
							ImageInfo imginfo0 = list[0].get(0);
							ImageInfo imginfo1 = list[1].get(0);
							// 同一個study
							if(imginfo0.uid.equals(imginfo1.uid))
							{
								if(selectedIndex == 0)
								{
									setBorder(this.imageViewFrameLayout[0], 2);
									setBorder(this.imageViewFrameLayout[1], 0);
									setBorder(this.compareTitleview[0], 2);
									setBorder(this.compareTitleview[1], 0);
								}
								else
								{
									setBorder(this.imageViewFrameLayout[0], 0);
									setBorder(this.imageViewFrameLayout[1], 2);
									setBorder(this.compareTitleview[0], 0);
									setBorder(this.compareTitleview[1], 2);
								}
							}
							else // 非同一個study
							{
								if(selectedIndex == 0)
								{
									setBorder(this.imageViewFrameLayout[0], 2);
									setBorder(this.imageViewFrameLayout[1], 1);
									setBorder(this.compareTitleview[0], 2);
									setBorder(this.compareTitleview[1], 1);
								}
								else
								{
									setBorder(this.imageViewFrameLayout[0], 0);
									setBorder(this.imageViewFrameLayout[1], 3);
									setBorder(this.compareTitleview[0], 0);
									setBorder(this.compareTitleview[1], 3);
								}
							}
							StudyInfo studyInfo = currStudyInfo[selectedIndex];
							if(studyInfo != null)
							{
								if(studyInfo.hasreport)
									this.reportBtn.setEnabled(true);
								else
									this.reportBtn.setEnabled(false);
							}
						}
						// Thumbnails are rebuilt for the newly selected pane, and both current
						// series are passed so each can be marked.
						gridview.setAdapter(thumbnailSeriesList[selectedIndex],currSeriesInfo[0],currSeriesInfo[1],selectedIndex,isCompare);
						setUseWindowing(viewIndex);
						// If the newly selected pane was already in windowing mode, the toolbar is
						// put into windowing state: cine stops, and caliper, color map and angle
						// are disabled. The caliper state is saved first so it can be restored
						// later.
						if(isUseingWindowing[selectedIndex])
						{
							setViewMode(2,viewIndex);
							setCineMode(false, selectedIndex);
							lastCaliperEnable = this.caliperBtn.isEnabled();
							this.caliperBtn.setEnabled(false);
							this.colorMapBtn.setEnabled(false);
							this.angle_Btn.setEnabled(false);
							if(this.popup.isShowing())
							{
								// Tells the popup's dismiss handling that the dismissal was
								// triggered by code rather than by the user.
								buttonclick = true;
								this.popup.dismiss();
							}
							this.isUseingWindowing[selectedIndex] = true;
							useWindowing = true;
							this.windowingBtn.setPressedEx(true);
						}
						else
						{
							setViewMode(0,viewIndex);
							this.windowingBtn.setPressedEx(false);
							if(this.useRawFile)
							{
								this.caliperBtn.setEnabled(true);
								this.bfProgress[selectedIndex].setEnabled(true);
								this.wwlPresetBtn.setEnabled(pacsImg[viewIndex].useWWLPreset());
								this.angle_Btn.setEnabled(true);
								setUseWindowing(selectedIndex);
								this.isUseingWindowing[selectedIndex] = false;
								ImageInfo imginfo = list[selectedIndex].get(currViewIndex[selectedIndex]);
								// The color map button is enabled only when the current image's
								// photometric interpretation supports color mapping.
								useColorMapping = CorePACSImage.useColorMapping(imginfo.photometricinterpretation);
								this.colorMapBtn.setEnabled(useColorMapping);
							}
						}
					}
				}
				// A touch within 50 px of the right edge grabs the vertical scroll bar instead of
				// swiping. This is skipped during cine and in windowing (2) or angle (3) mode.
				if ((x > this.imgView[viewIndex].getWidth() - 50) && (isPlay[viewIndex] == false) && (viewMode[viewIndex] != 2)&&(viewMode[viewIndex] != 3))
				{
					swipeMode = 1;
					// If the bar is already showing with a pending hide timer, the timer is
					// stopped so the bar stays visible while dragging.
					if ((scrollBar[viewIndex].getVisibility() == View.VISIBLE) && (scrollTimer[viewIndex] != null))
					{
						scrollTimer[viewIndex].stop();
					}
					else
					{
						scrollBar[viewIndex].setVisibility(View.VISIBLE);
					}
					// 取得scrollBar 預設位置
					scrollPosY = scrollBar[viewIndex].getScrollBarY();
				}
				else
				{
					swipeMode = 0;
				}
				lastX = x;
				lastY = y;
				moveX = x;
				moveY = y;
				break;
			
			case 1: // move
				switch (swipeMode)
				{
					case 0: // onSwipeMode
						// Horizontal drag changes window width and vertical drag changes window
						// level, using the delta since the last move event. lastX and lastY are
						// updated each time, so the deltas accumulate.
						if (viewMode[viewIndex] == 2 && this.isUseingWindowing[viewIndex] == true)
						{
							if (this.isUseingWindowing[viewIndex] == true)
							{
								pacsImg[viewIndex].changeWWL(x - lastX, y - lastY);
							}
							int unSelectedIndex = 0;
							if(viewIndex == 0)
								unSelectedIndex = 1;
							else
								unSelectedIndex = 0;
							// When WWL sync is on and the other pane is also windowing, it
							// receives the same delta, so both panes move together relative to
							// where each already was.
							if(this.isUseingWindowing[unSelectedIndex]==true&&this.isSyncWWLMode)
							{
								pacsImg[unSelectedIndex].changeWWL(x-lastX, y - lastY);
								imgView[unSelectedIndex].invalidate();
								width_lbl[unSelectedIndex].setText("W:" + pacsImg[unSelectedIndex].getWW()+"");
								level_lbl[unSelectedIndex].setText("L:" + pacsImg[unSelectedIndex].getWL()+"");
							}
							moveX = x;
							moveY = y;
							width_lbl[selectedIndex].setText("W:" + pacsImg[viewIndex].getWW()+"");
							level_lbl[selectedIndex].setText("L:" + pacsImg[viewIndex].getWL()+"");
							lastX = x;
							lastY = y;
							imgView[viewIndex].invalidate();
						}
						break;
					
					case 1: // scrollBar
						float offset_y = y - lastY;
						// Maps the finger position to a fraction of the bar height, then to an
						// image index. For example, with 40 images, a 500 px bar, base 100 and a
						// drag of +150: 250/500 = 0.5, giving index 20. The result is clamped to
						// 0..imgTotal-1.
						float position = (scrollPosY + offset_y) / scrollBar[viewIndex].getHeight();
						int t_index = (int) (imgTotal[viewIndex] * position);
						if (t_index < 0)
							t_index = 0;
						if (t_index >= imgTotal[viewIndex])
							t_index = imgTotal[viewIndex] - 1;
						if (currViewIndex[viewIndex] != t_index)
						{
							currViewIndex[viewIndex] = t_index;
							// Moving to another image always restarts at frame 0.
							currFrameIndex[viewIndex] = 0;
							if (imgTotal[viewIndex] > 1)
							{
								position = currViewIndex[viewIndex] / (float) (imgTotal[viewIndex] - 1);
							}
							else
							{
								// A lone image is drawn at the end of the progress bar; the
								// swipe-up path uses 0.0 for the same case.
								position = 1.0f;
							}
							
							bfProgress[viewIndex].setPosiotion(position);
							int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
							int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
							
							viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true,viewIndex,false);
							
							// For multi-frame series, background download restarts from frame 1,
							// since frame 0 is shown first.
							if (frameCount[viewIndex] > 1)
							{
								currMBgIndex[viewIndex] = 1;
								startMultiBackgroundDownload(viewIndex);
							}
							scrollBar[viewIndex].setPosiotion(t_index);
						}
						onScrollMode[viewIndex] = true;
						break;
				}
				break;
			
			case 2: // up
				onScrollMode[viewIndex] = false;
				switch (swipeMode)
				{
					case 0: // onSwipeMode
						if ((viewMode[viewIndex] != 2)&&(this.isUseingWindowing[viewIndex] == false))
						{
							int index = currViewIndex[viewIndex];
							
							float offsetX = x - lastX;
							int viewWidth = imgView[viewIndex].getWidth();
							imgView[viewIndex].getHeight();
							// A page flip needs a horizontal travel of more than a quarter of the
							// view width, with cine not playing. Swiping left goes to the next
							// image and swiping right to the previous one. Stepping past either
							// end leaves the index unchanged through the break.
							if (Math.abs(offsetX) > viewWidth / 4 && isPlay[viewIndex] == false)
							{
								if (offsetX < 0)
								{
									index += 1;
									if (index >= list[viewIndex].size())
										break;
								}
								else
								{
									index -= 1;
									if (index < 0)
										break;
								}
								
								currViewIndex[viewIndex] = index;
								currFrameIndex[viewIndex] = 0;
								int unSelectedIndex = 0;
								if(viewIndex == 0)
									unSelectedIndex = 1;
								else
									unSelectedIndex = 0;
								float position;
								if (imgTotal[viewIndex] > 1)
								{
									position = currViewIndex[viewIndex] / (float) (imgTotal[viewIndex] - 1);
								}
								else
								{
									position = 0.0f;
								}
								bfProgress[viewIndex].setPosiotion(position);
								scrollBar[viewIndex].setPosiotion(currViewIndex[viewIndex]);
								// 同步模式時一併更新另一視窗的位置
								if (isSyncImageMode)
								{
									bfProgress[unSelectedIndex].setPosiotion(position);
									scrollBar[unSelectedIndex].setPosiotion(currViewIndex[viewIndex]);
								}
								int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
								int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
								viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true,viewIndex, false);
								if (frameCount[viewIndex] > 1)
								{
									currMBgIndex[viewIndex] = 1;
									startMultiBackgroundDownload(viewIndex);
								}
							}
						}
						break;
					
					case 1: // scrollBar
						onScrollMode[viewIndex] = false;
						// On release, the scroll bar is scheduled to hide and the final position
						// is applied once more unless cine is playing.
						waitScrollBarHidden(viewIndex);
						float offset_y = y - lastY;
						float position = (scrollPosY + offset_y) / scrollBar[viewIndex].getHeight();
						int t_index = (int) (imgTotal[viewIndex] * position);
						if (t_index < 0)
							t_index = 0;
						if (t_index >= imgTotal[viewIndex])
							t_index = imgTotal[viewIndex] - 1;
						if (currViewIndex[viewIndex] != t_index && isPlay[viewIndex] == false)
						{
							currViewIndex[viewIndex] = t_index;
							currFrameIndex[viewIndex] = 0;
							int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
							int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
							viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true,viewIndex, false);
							if (frameCount[viewIndex] > 1)
							{
								currMBgIndex[viewIndex] = 1;
								startMultiBackgroundDownload(viewIndex);
							}
						}
						break;
				}
				swipeMode = 0;
				break;
		}
	}
	
	@Override
	public void onChagnedHU(CorePACSImageView view, float x, float y)
	{
		int viewIndex = (view == imgView[0]) ? 0 : 1;
		
		// Shows the Hounsfield value of the pixel under the touch, truncated to an integer.
		modeInfo_lbl[viewIndex].setText(String.format("Hounsfield Unit Value = %d", (int)pacsImg[viewIndex].getHounsfieldUnit((int)x, (int)y)));
	}
	
	@Override
	public void onChagnedScale(CorePACSImageView view, float scale)
	{
		int viewIndex = (view == imgView[0]) ? 0 : 1;
		// A zero scale is ignored. Otherwise it is shown as a whole-number percent, for example
		// 1.5 becomes "150%".
		if (scale != 0)
		{
			int t_scale = (int) (100 * scale);
			String s = String.valueOf(t_scale);
			String sss = (s + "%");
			zoomfactor_lbl[viewIndex].setText(sss);
		}
	}
	
	@Override
	public void SpeedProgressViewChanged(float position)
	{
		// Converts the speed bar position (0..1) into the cine frame delay in milliseconds.
		// Position 1 gives 30 ms, position 0 gives 1000 ms, and 0.5 gives 515 ms.
		cineTimeDelay = 1000 * (0.03f + (1 - position) * 0.97f);
	}
	
	/**
	 * Synchronized because seek-bar callbacks update the shared index arrays.
	 */
	@SuppressLint({"ParserError", "ParserError"}) @Override
	public synchronized void BufferingProgressBarChange(PACSSeekBar view, float position, int state)
	{
		int viewIndex = (view == bfProgress[0]) ? 0 : 1;
		int unSelectedIndex = 0;
		if(viewIndex == 0)
			unSelectedIndex = 1;
		else
			unSelectedIndex = 0;
		switch (state)
		{
			case 0: // down
				// Seeking on press is blocked during cine and in windowing or angle mode. Move and
				// up events are not gated this way.
				if (isPlay[viewIndex] == false && (viewMode[viewIndex] != 2)&&(viewMode[viewIndex]!= 3))
				{
					switch (progressType[viewIndex])
					{
						case 1: // single
						case 2: // multi phase
							// Uses (total-1)*position, so position 1.0 lands exactly on the last
							// image. For example, with 40 images and position 0.5 the index is 19
							// (truncated). The scroll bar instead uses total*position.
							int index = (int) ( (imgTotal[viewIndex] - 1) * position);
							if (index < 0)
								index = 0;
							if (index >= imgTotal[viewIndex])
								index = imgTotal[viewIndex] - 1;
							if (currViewIndex[viewIndex] != index)
							{
								currViewIndex[viewIndex] = index;
								currFrameIndex[viewIndex] = 0;
								scrollBar[viewIndex].setPosiotion(currViewIndex[viewIndex]);
								if(isSyncImageMode)
								{
									bfProgress[unSelectedIndex].setPosiotion(position);
									scrollBar[unSelectedIndex].setPosiotion(currViewIndex[unSelectedIndex]);
								}
								int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
								int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
								viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true,
										viewIndex,false);
								if (frameCount[viewIndex] > 1)
								{
									currMBgIndex[viewIndex] = 1;
									startMultiBackgroundDownload(viewIndex);
								}
							}
							// fall through
						
						case 3: // multi frame
							// 刷頁
							index = (int) ((frameCount[viewIndex] - 1) * position);
							if (index < 0)
								index = 0;
							// With a frameCount of 0 the clamp produces -1.
							if (index >= frameCount[viewIndex])
								index = frameCount[viewIndex] - 1;
							if (index != currFrameIndex[viewIndex])
							{
								currFrameIndex[viewIndex] = index;
								if(isSyncImageMode&&isCompare==false)
									bfProgress[unSelectedIndex].setPosiotion(position);
								int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
								int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
								viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true,
										viewIndex,false);
							}
							break;
					}
				}
				break;
			case 1: // move
				bfProgressScrollMode[viewIndex] = true;
				switch (progressType[viewIndex])
				{
					case 1: // single
					case 2: // multi phase
						int index = (int) ((imgTotal[viewIndex] - 1) * position);
						if (index < 0)
							index = 0;
						if (index >= imgTotal[viewIndex])
							index = imgTotal[viewIndex] - 1;
						if (currViewIndex[viewIndex] != index)
						{
							currViewIndex[viewIndex] = index;
							currFrameIndex[viewIndex] = 0;
							int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
							int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
							viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true,viewIndex,false);
							if(this.isSyncImageMode)
							{
								// Rescales the synced pane's bar by its own image count, so the
								// same index maps to the same slice number in both panes even when
								// their lengths differ.
								position = (float)currViewIndex[viewIndex]/(float)(imgTotal[unSelectedIndex]-1);
								bfProgress[unSelectedIndex].setPosiotion(position);
								scrollBar[unSelectedIndex].setPosiotion(currViewIndex[unSelectedIndex]);
							}
							scrollBar[viewIndex].setPosiotion(currViewIndex[viewIndex]);
							if (frameCount[viewIndex] > 1)
							{
								currMBgIndex[viewIndex] = 1;
								startMultiBackgroundDownload(viewIndex);
							}
						}
						break;
					
					case 3: // multi frame
						index = (int) ((frameCount[viewIndex] - 1) * position);
						if (index < 0)
							index = 0;
						if (index >= frameCount[viewIndex])
							index = frameCount[viewIndex] - 1;
						if (currFrameIndex[viewIndex] != index)
						{
							currFrameIndex[viewIndex] = index;
							int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
							int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
							viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true, viewIndex,false);
							// Frame sync is applied only outside compare mode. The other bar
							// copies this bar's position, not the recomputed value.
							if(this.isSyncImageMode&&isCompare==false)
							{
								position = (float)currFrameIndex[viewIndex]/(float)(frameCount[viewIndex]-1);
								bfProgress[unSelectedIndex].setPosiotion(bfProgress[viewIndex].getPosiotion());
							}
						}
						break;
				}
				break;
			
			case 2: // up
				bfProgressScrollMode[viewIndex] = false;
				switch (progressType[viewIndex])
				{
					case 1: // single
					case 2: // multi phase
						Util.HLog("info", "PROGRESS_TYPE_SINGER");
						int index = (int) ((imgTotal[viewIndex] - 1) * position);
						if (index < 0)
							index = 0;
						if (index >= imgTotal[viewIndex])
							index = imgTotal[viewIndex] - 1;
						if (currViewIndex[viewIndex] != index)
						{
							currViewIndex[viewIndex] = index;
							currFrameIndex[viewIndex] = 0;
							scrollBar[viewIndex].setPosiotion(currViewIndex[viewIndex]);
							if(isSyncImageMode)
							{
								bfProgress[unSelectedIndex].setPosiotion(position);
								scrollBar[unSelectedIndex].setPosiotion(currViewIndex[unSelectedIndex]);
							}
							int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
							int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
							viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true, viewIndex,false);
							if (frameCount[viewIndex] > 1)
							{
								currMBgIndex[viewIndex] = 1;
								startMultiBackgroundDownload(viewIndex);
							}
						}
						break;
					
					case 3: // multi frame
						index = (int) ((frameCount[viewIndex] - 1) * position);
						if (index < 0)
							index = 0;
						if (index >= frameCount[viewIndex])
							index = frameCount[viewIndex] - 1;
						// The frame index is assigned before the comparison, so the redraw block
						// that follows is never entered on release.
						currFrameIndex[viewIndex] = index;
						if (currFrameIndex[viewIndex] != index)
						{
							currFrameIndex[viewIndex] = index;
							if(this.isSyncImageMode&&isCompare==false)
									bfProgress[unSelectedIndex].setPosiotion(position);
							int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
							int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
							viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true, viewIndex,false);
						}
						break;
				}
				break;
		}
	}
}
