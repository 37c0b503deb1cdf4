package com.telrevia.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevia.FlipsideActivityListener;
import com.telrevia.R;
import com.telrevia.adapter.ThumbnailAdapter;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import java.util.ArrayList;

public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener, PACSImageViewListener, SpeedBarListener, PACSSeekBarListener, ThumbnailListener, ReportListener, PACSImageDecodeJpegFileListener {

	private Context context;
	// control the show thumbnail
	private ThumbnailView gridview;

	private int[] viewMode = new int[2];
	private PACSProgress bgProgress;
	private ToolBarButton reportBtn;
	private boolean uesProgressBar = false;
	private boolean[] isStopBgDown = new boolean[2];
	private boolean isSyncImageMode;
	private boolean isSyncWWLMode;
	
	/**
	 * Static, so the selected pane is shared by every instance of this view.
	 */
	private static int selectedIndex = 0;
	private FrameLayout compareView;
	private boolean isCompare;
	private LinearLayout[] compareTitleview = new LinearLayout[2];
	private Button[] sync_wwl = new Button[2];
	
	private CorePACSImageView[] imgView = new CorePACSImageView[2];

	private CorePACSImage[] pacsImg = new CorePACSImage[2];
	private ImageView[] cine_mode = new ImageView[2];
	private Button[] speedButton = new Button[2];
	private PACSSeekBar[] bfProgress = new PACSSeekBar[2];
	private TextView[] bgcnt_lbl = new TextView[2];
	private int[] imgTotal = new int[2];
	private int[] progressType = new int[2];
	private int[] currBgIndex = new int[2];
	private boolean[] isPlay = new boolean[2];
	private FrameLayout[] imageViewFrameLayout = new FrameLayout[2];

	private ToolBarButton windowingBtn;
	private ToolBarButton wwlPresetBtn;
	private ToolBarButton caliperBtn;
	private ToolBarButton angle_Btn;
	
	private ToolBarButton angle2d_btn;
	private ToolBarButton coddAngle2d_btn;

	private ToolBarButton huBtn;

	private ToolBarButton fullScrnBtn;
	private ToolBarButton cineModeBtn;

	private boolean[] isPostDownBg = new boolean[2];
	private TextView[] examTitle = new TextView[2];

	// current series list
	private ArrayList<ImageInfo>[] list = new ArrayList[2];
	// thumbnail series list
	private ArrayList<SeriesInfo>[] thumbnailSeriesList = new ArrayList[2];
	// focus series info
	private SeriesInfo[] currSeriesInfo = new SeriesInfo[2];
	// focus exam info
	private StudyInfo[] currStudyInfo = new StudyInfo[2];
	// current series lastest selected index
	private int[] currSeriesSelectedIndex = new int[2];

	private Button sync_Image;
	
	private int modalityType;
	private boolean lastCompareCine;
	private boolean lastCompareHU;
	private boolean lastCine;

	private FlipsideActivityListener listener;

	/**
	 * With sync on, a pan or zoom in one pane is mirrored to the other. Any view that is not
	 * imgView[0] is treated as index 1.
	 */
	@Override
	public void onChagnedCompare(CorePACSImageView view, PointF midPos,
			float dragX, float dragY, float scale) {
		if (isSyncImageMode) {
			int viewIndex = view == imgView[0] ? 0 : 1;
			if (viewIndex == 0) {
				imgView[1].sync(midPos, dragX, dragY, scale);
			} else {
				imgView[0].sync(midPos, dragX, dragY, scale);
			}
		}
	}

	/**
	 * Mirrors a tap on one pane to the other pane while image sync is on.
	 */
	@Override
	public void onTabbed(CorePACSImageView view, boolean isFit) {
		if (isSyncImageMode) {
			int viewIndex = view == imgView[0] ? 0 : 1;
			if (viewIndex == 0) {
				imgView[1].syncTab(isFit);
			} else {
				imgView[0].syncTab(isFit);
			}
		}
	}
	
	 private class SizeF {
	        public float width;
	        public float height;

	        public SizeF(float w, float h) {
	            width = w;
	            height = h;
	        }
	    }
	 
	 /**
	  * Returns the size an image of width x height takes inside a viewWidth x viewHeight area,
	  * keeping its aspect ratio. Images that already fit are never enlarged, only copied as they
	  * are.
	  */
	 private SizeF getAspectFitScale(float viewWidth,float viewHeight,float width,float height)
	    {
	    	/*
			 * keep aspect fit
			 */
		 int awith=0,aheight=0;
			// Scale by the tighter of the two ratios so both sides fit. Example: a 1000x500 image
			// in an 800x600 view gives s = min(600/500, 800/1000) = 0.8, so 800x400.
			if (width > viewWidth || height > viewHeight) {
				float sw,sh;
				
				sw=(float)viewWidth;
				sh=(float)viewHeight;
				float w=(float)width;
				float h=(float)height;
				float s = Math.min(sh/h, sw/w);
				// The cast to int truncates, so the scaled sides can be up to one pixel short of
				// width*s.
				awith = (int)(width*s);
				aheight =(int)(height*s);
			
			} else {
				awith = (int) width;
				aheight = (int) height;
			}
			
			// round the width up to a multiple of 4
			if (awith%4 != 0) {
				awith = awith - awith%4;
				awith+=4;
			}
			return new SizeF(awith,aheight);
	    	
	    }
	 
	 /**
	  * Choosing the current mode again toggles modes 0 and 1 back to 0, while modes 2 to 5 stay
	  * selected. A different mode updates the image view and the toolbar. The toolbar buttons are
	  * shared, so they reflect whichever view was changed last.
	  */
	 private void setViewMode(int mode,int viewIndex){
		 if(viewMode[viewIndex] == mode){
			 // Repeating the mode only resets the stored value. Neither imgView nor the buttons
			 // are touched here.
			 switch (viewMode[viewIndex]) {
			 case 2:
			case 3:
			case 4:
			case 5:
				break;
			default:
				viewMode[viewIndex] = 0;
				break;
			}
		 }else{
			 viewMode[viewIndex] = mode;
         switch (viewMode[viewIndex]) {
         // The mode numbers given to imgView differ from this class's own: 0 and 2 both map to 0,
         // 1 to 1, 3 to 2, 4 to 3 and 5 to 4.
         case 0:
						imgView[viewIndex].setViewMode(0);
						windowingBtn.setPressedEx(false);
						setCaliper(0);
						setHU(false, viewIndex);
						caliperBtn.setPressedEx(false);
						angle_Btn.setPressedEx(false);
						angle_Btn.setImage(R.drawable.d2_angle_dis, 0);
						angle_Btn.setImage(R.drawable.d2_angle_normal, 1);
						angle_Btn.setImage(R.drawable.d2_angle_touch, 2);
						// The seek bar is disabled only in modes 1, 4 and 5.
						bfProgress[viewIndex].setEnabled(true);
					break;
				case 1:
						setCaliper(1);
						imgView[viewIndex].setViewMode(1);
						windowingBtn.setPressedEx(false);
						caliperBtn.setPressedEx(true);
						angle_Btn.setPressedEx(false);
						setHU(false, viewIndex);
						angle_Btn.setImage(R.drawable.d2_angle_dis, 0);
						angle_Btn.setImage(R.drawable.d2_angle_normal, 1);
						angle_Btn.setImage(R.drawable.d2_angle_touch, 2);
						bfProgress[viewIndex].setEnabled(false);
						angle2d_btn.setPressed(false);
						coddAngle2d_btn.setPressed(false);
					break;
				case 2:
						imgView[viewIndex].setViewMode(0);
						windowingBtn.setPressedEx(true);
						setCaliper(0);
						setHU(false, viewIndex);
						caliperBtn.setPressedEx(false);
						angle_Btn.setPressedEx(false);
						angle_Btn.setImage(R.drawable.d2_angle_dis, 0);
						angle_Btn.setImage(R.drawable.d2_angle_normal, 1);
						angle_Btn.setImage(R.drawable.d2_angle_touch, 2);
						bfProgress[viewIndex].setEnabled(true);
						angle2d_btn.setPressedEx(false);
						coddAngle2d_btn.setPressedEx(false);
					break;
				case 3:
						windowingBtn.setPressedEx(false);
						setCaliper(0);
						setHU(true, viewIndex);
						caliperBtn.setPressedEx(false);
						imgView[viewIndex].setViewMode(2);
						angle_Btn.setImage(R.drawable.d2_angle_dis, 0);
						angle_Btn.setImage(R.drawable.d2_angle_normal, 1);
						angle_Btn.setImage(R.drawable.d2_angle_touch, 2);
						angle_Btn.setPressedEx(false);
						bfProgress[viewIndex].setEnabled(true);
						angle2d_btn.setPressedEx(false);
						coddAngle2d_btn.setPressedEx(false);
					break;
				case 4:
					setCaliper(0);
					imgView[viewIndex].setViewMode(3);
					windowingBtn.setPressedEx(false);
					caliperBtn.setPressedEx(false);
					setHU(false, viewIndex);
					angle_Btn.setPressedEx(true);
					angle_Btn.setImage(R.drawable.d2_angle_dis, 0);
					angle_Btn.setImage(R.drawable.d2_angle_normal, 1);
					angle_Btn.setImage(R.drawable.d2_angle_touch, 2);
					bfProgress[viewIndex].setEnabled(false);
					angle2d_btn.setPressedEx(true);
					coddAngle2d_btn.setPressedEx(false);
					break;
				case 5:
					setCaliper(0);
					imgView[viewIndex].setViewMode(4);
					windowingBtn.setPressedEx(false);
					caliperBtn.setPressedEx(false);
					angle_Btn.setPressedEx(true);
					setHU(false, viewIndex);
					// Mode 5 is the only one that gives angle_Btn the cobb images. Every other
					// mode sets the d2 images back, so these calls must stay in each case.
					angle_Btn.setImage(R.drawable.cobb_angle_dis, 0);
					angle_Btn.setImage(R.drawable.cobb_angle_normal, 1);
					angle_Btn.setImage(R.drawable.cobb_angle_touch, 2);
					bfProgress[viewIndex].setEnabled(false);
					angle2d_btn.setPressedEx(false);
					coddAngle2d_btn.setPressedEx(true);
					break;
				default:
					break;
				}
		 }
	 }
	 /**
	  * Playback disables all three buttons whatever the image supports. Compare mode always keeps
	  * HU off.
	  */
	 private void chageImageUpdateBtn(int viewIndex){
		 if(isPlay[viewIndex]){
			 wwlPresetBtn.setEnabled(false);
			 windowingBtn.setEnabled(false);
			 huBtn.setEnabled(false);
		 }else if(isCompare){
			 wwlPresetBtn.setEnabled(pacsImg[viewIndex].useWWLPreset());
			 windowingBtn.setEnabled(pacsImg[viewIndex].useWindowing());
			 huBtn.setEnabled(false);
		 }else{
			 wwlPresetBtn.setEnabled(pacsImg[viewIndex].useWWLPreset());
			 windowingBtn.setEnabled(pacsImg[viewIndex].useWindowing());
			 huBtn.setEnabled(pacsImg[viewIndex].useHU());	
		 }
	 }
	 
	public void setFlipsideActivityListener(FlipsideActivityListener listener) {
		this.listener = listener;
	}

	private void setSyncImageMode(boolean sync) {
		isSyncImageMode = sync;
		if (isSyncImageMode) {
			sync_Image.setBackgroundResource(R.drawable.sync_on_selector);
		} else {
			sync_Image.setBackgroundResource(R.drawable.sync_off_selectot);
		}
	}
	
	private void setSyncWWLMode(boolean sync){
		isSyncWWLMode = sync;
		if(isSyncWWLMode){
			sync_wwl[0].setBackgroundResource(R.drawable.sync_touch_selector);
			sync_wwl[1].setBackgroundResource(R.drawable.sync_touch_selector);
		}else{
			sync_wwl[0].setBackgroundResource(R.drawable.sync_normal_selector);
			sync_wwl[1].setBackgroundResource(R.drawable.sync_normal_selector);
		}
	}
	
	/**
	 * Entering compare copies the selected pane's series, study and list into the other pane. Both
	 * panes then refer to the same list object.
	 */
	private void setCompare(boolean isCompare){
		if(isCompare){
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			compareView.setVisibility(VISIBLE);
			final int unSelectedIndex = selectedIndex == 0 ? 1: 0;
			imageViewFrameLayout[selectedIndex].setVisibility(VISIBLE);
			imgView[selectedIndex].setVisibility(VISIBLE);
			imageViewFrameLayout[unSelectedIndex].setVisibility(VISIBLE);
			imgView[unSelectedIndex].setVisibility(VISIBLE);
			currSeriesSelectedIndex[unSelectedIndex] = currSeriesSelectedIndex[selectedIndex];
			currSeriesInfo[unSelectedIndex] = currSeriesInfo[selectedIndex];
			list[unSelectedIndex] = list[selectedIndex];
			currStudyInfo[unSelectedIndex] = currStudyInfo[selectedIndex];
			gridview
					.setAdapter(thumbnailSeriesList[selectedIndex],
							currSeriesInfo[0], currSeriesInfo[1],
							selectedIndex, true);

			examTitle[0].setText(getExamTitle(currStudyInfo[selectedIndex]));
			examTitle[1].setText(getExamTitle(currStudyInfo[selectedIndex]));
			// Posted so the border, reset and cine changes run on the UI queue after the
			// visibility changes above.
			imgView[selectedIndex].post(new Runnable() { 
			     @Override 
			     public void run() { 
			    	 setBorder(imageViewFrameLayout[selectedIndex],2);
			    	 setBorder(compareTitleview[selectedIndex],2);
			    	 sync_wwl[selectedIndex].setVisibility(View.VISIBLE);
			    	 ResetButtonClick(selectedIndex);
			    	 setCineMode(false,selectedIndex);
			     } 
			});
			imgView[unSelectedIndex].post(new Runnable() { 
			     @Override 
			     public void run() { 
			    	 viewChange(unSelectedIndex);
			    	 setBorder(imageViewFrameLayout[unSelectedIndex],0);
			    	 setBorder(compareTitleview[unSelectedIndex],0);
			    	 sync_wwl[unSelectedIndex].setVisibility(View.VISIBLE);
			    	 setCineMode(false,unSelectedIndex);
			     } 
			});
			
			// The enabled states are saved before being cleared so that leaving compare can
			// restore them.
			lastCompareCine = cineModeBtn.isEnabled();
			lastCompareHU = huBtn.isEnabled();
			
			
			cineModeBtn.setEnabled(false);
			huBtn.setEnabled(false);
			fullScrnBtn.setEnabled(false);
			
		}else{
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			// Leaving compare hides the other pane and stops its background download. Both sync
			// modes are switched off, so they are never left on after compare ends.
			int unSelectedIndex = selectedIndex == 0 ? 1: 0;
			ThumbnailAdapter adapter = (ThumbnailAdapter)gridview.getListAdapter();
			// The adapter may be null if no thumbnails have been set.
			if(adapter != null){
				adapter.isCompare = false;
				adapter.notifyDataSetChanged();
			}
			compareView.setVisibility(GONE);
			imageViewFrameLayout[selectedIndex].setBackgroundDrawable(null);
			imgView[unSelectedIndex].setVisibility(GONE);
			imageViewFrameLayout[unSelectedIndex].setVisibility(GONE);
			sync_wwl[0].setVisibility(View.GONE);
			sync_wwl[1].setVisibility(View.GONE);
			cineModeBtn.setEnabled(lastCompareCine);
			huBtn.setEnabled(lastCompareHU);
			fullScrnBtn.setEnabled(true);
			isStopBgDown[unSelectedIndex] = true;
			isPostDownBg[unSelectedIndex] = false;
			setSyncWWLMode(false);
			setSyncImageMode(false);
			
			imgView[selectedIndex].post(new Runnable() { 
			     @Override 
			     public void run() { 
			    	 ResetButtonClick(selectedIndex);
			     } 
			});
		}
	}
	 
	/**
	 * A null modality leaves everything unchanged. Unknown modalities map to 0, and the buttons
	 * are refreshed only when the type actually changes.
	 */
	private void setModality(String modality) {
		if (modality != null) {
			int type = 0;
			if (modality.equalsIgnoreCase("CT")) {
				type = 1;
			} else if (modality.equalsIgnoreCase("MR")) {
				type = 2;
			} else if (modality.equalsIgnoreCase("CR")) {
				type = 3;
			} else if (modality.equalsIgnoreCase("MG")) {
				type = 4;
			}
			if (modalityType != type) {
				modalityType = type;
				windowingBtn.setEnabled(pacsImg[selectedIndex]
						.useWindowing());
				wwlPresetBtn.setEnabled(pacsImg[selectedIndex].useWWLPreset());
			}
		}
	}
	/**
	 * Cine needs at least two images. lastCine records the last state that was set.
	 */
	private void setTotalIamgeCount(int count,int viewIndex) {
		imgTotal[viewIndex] = count;
		if (imgTotal[viewIndex] > 1) {
			cineModeBtn.setEnabled(true);
			lastCine = true;
		} else {
			cineModeBtn.setEnabled(false);
			lastCine = false;
		}
	}

	private void setReport(boolean hasReport) {
		reportBtn.setEnabled(hasReport);
	}
	
	/**
	 * Type 0 hides every progress control. Type 1 with uesProgressBar shows the background counter
	 * only while currBgIndex is below imgTotal. Type 3 shows the speed button only outside
	 * compare.
	 */
	private void setProgressType(int type,int viewIndex) {
		progressType[viewIndex] = type;
		switch (type) {
		case 0:
			bfProgress[viewIndex].setVisibility(View.INVISIBLE);
			// bgProgress is a single control shared by both panes, so changing one pane's type
			// also hides or shows it for the other.
			bgProgress.setVisibility(View.INVISIBLE);
			cine_mode[viewIndex].setVisibility(View.INVISIBLE);
			speedButton[viewIndex].setVisibility(View.INVISIBLE);
			bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
			break;
		case 1:
			if (uesProgressBar) {
				bfProgress[viewIndex].setVisibility(View.INVISIBLE);
				cine_mode[viewIndex].setVisibility(View.INVISIBLE);
				speedButton[viewIndex].setVisibility(View.INVISIBLE);
				bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
				if (currBgIndex[viewIndex] == imgTotal[viewIndex]) {
					bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
					bgProgress.setVisibility(View.INVISIBLE);
				} else {
					bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
					bgProgress.setVisibility(View.VISIBLE);
				}
			} else {
				bfProgress[viewIndex].setVisibility(View.VISIBLE);
				bgProgress.setVisibility(View.INVISIBLE);
				cine_mode[viewIndex].setVisibility(View.VISIBLE);
				speedButton[viewIndex].setVisibility(View.INVISIBLE);
				bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			bfProgress[viewIndex].setVisibility(View.VISIBLE);
			bgProgress.setVisibility(View.INVISIBLE);
			cine_mode[viewIndex].setVisibility(View.VISIBLE);
			speedButton[viewIndex].setVisibility(View.VISIBLE);
			bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
			break;
		case 3:
			bfProgress[viewIndex].setVisibility(View.VISIBLE);
			bgProgress.setVisibility(View.INVISIBLE);
			cine_mode[viewIndex].setVisibility(View.VISIBLE);
			if(!isCompare){
				speedButton[viewIndex].setVisibility(View.VISIBLE);
			}			
			bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
			break;
		}
	}
}
