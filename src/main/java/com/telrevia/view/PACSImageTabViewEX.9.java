package com.telrevia.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrevia.FlipsideActivityListener;
import com.telrevia.R;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientSearchStudy;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener,
		PACSImageViewListener, SpeedBarListener, PACSSeekBarListener, ThumbnailListener,
		ReportListener, PACSImageDecodeJpegFileListener {

	private ImageView flicking_icon_left, flicking_icon_right;
	private Context context;
	private boolean isFull = false;
	private boolean isCompare = false;

	/**
	 * Paired arrays are indexed by pane: 0 is the primary view and 1 is the compare view.
	 */
	private CorePACSImageView[] imgView = new CorePACSImageView[2];
	private CorePACSImage[] pacsImg = new CorePACSImage[2];

	private Button[] first_btn = new Button[2];
	private Button[] last_btn = new Button[2];
	private Button[] play_pause_btn = new Button[2];
	public Button serverMyfolderBtn;
	private FlipsideActivityListener listener;

	private TextView noImgTxt;

	private SpeedBar[] speedBar = new SpeedBar[2];
	private PACSSeekBar[] bfProgress = new PACSSeekBar[2];
	private TextView[] ptname_lbl = new TextView[2];
	private TextView[] pid_lbl = new TextView[2];
	private TextView[] date_lbl = new TextView[2];
	private TextView[] srsCnt_lbl = new TextView[2];
	private TextView[] imgCnt_lbl = new TextView[2];
	private TextView[] scale_lbl = new TextView[2];
	private TextView[] zoomfactor_lbl = new TextView[2];
	private TextView[] width_lbl = new TextView[2];
	private TextView[] level_lbl = new TextView[2];
	private TextView[] bgcnt_lbl = new TextView[2];
	private TextView[] frmNo_lbl = new TextView[2];

	private ProgressBar[] loading = new ProgressBar[2];
	private int[] currViewIndex = new int[2];
	private int[] frameCount = new int[2];

	private ArrayList<ImageInfo>[] list = new ArrayList[2];
	private boolean[] isStopBgDown = new boolean[2];
	private Timer[] cineTimer = new Timer[2];
	private VerticalScrollBar[] scrollBar = new VerticalScrollBar[2];

	private ThumbnailView gridView_port;
	private ThumbnailView gridview;
	private PopupWindow reortPopup;
	private LinearLayout toolbar;

	private ToolBarButton resetBtn, windowingBtn, wwlPresetBtn, huBtn, caliperBtn,
			overlayBtn, cineModeBtn, colorMapBtn, eMailBtn, fullScrnBtn,
			reportBtn, compareBtn, angle_Btn;

	private PopupWindow colorMapPopup;

	private Handler mHandler;

	private String mErrorType;
	private String mErrorMessage;

	private Button[] exam_btn = new Button[2];	
	private ImageView gab1,gab2,gab3,gab4,gab5;
	private Button helpBtn;
	private Button viewerBtn;
	private LinearLayout studyCommentView;
	private Button[] comments_btns = new Button[2];	
	
	public boolean isCommentViewVisible = false;


	private TextView[] examTitle = new TextView[2];

	private ArrayList<SeriesInfo>[] thumbnailSeriesList = new ArrayList[2];
	private ReportInfo[] reportInfo = new ReportInfo[2];
	private SeriesInfo[] currSeriesInfo = new SeriesInfo[2];
	private StudyInfo[] currStudyInfo = new StudyInfo[2];
	private ArrayList<StudyInfo> relatedStudyList;
	private int[] relatedStudyIndex = new int[2];

	private int[] currSeriesSelectedIndex = new int[2];
	/**
	 * Static, so the selected pane index is shared by every instance of this view.
	 */
	private static int selectedIndex = 0;

	private boolean isNeedRemoveDialog;


	private LinearLayout loadingView;
	private int res ;
	private boolean isHiddenLoading;


	/**
	 * Windowing and preset buttons follow the capabilities of the image currently shown in pane
	 * pos.
	 */
	private void setUseWindowing(int pos){

		windowingBtn.setEnabled(pacsImg[pos].useWindowing());
		wwlPresetBtn.setEnabled(pacsImg[pos].useWWLPreset());
	};

	public void setOrientation(Configuration newConfig){
	}

	private int windowWidth;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		colorMapPopup.dismiss();

		// Changing orientation dismisses the colour map popup and any open report popup before the
		// layout is recomputed, so neither is left anchored to a position from the old layout.
		Util.HLog("info", " dev onConfigurationChanged " + getWidth()	+ getHeight());
		Util.HLog("info", " dev scrollBar " + scrollBar[0].getWidth()+ " " + scrollBar[0].getHeight());
		Util.HLog("info", " dev scrollBar "+ scrollBar[1].getWidth() + " " + scrollBar[1].getHeight());

		// The thumbnail strip moves with orientation: the bottom strip (gridView_port) is used in
		// portrait and the side strip (gridview) in landscape. Full-screen mode hides both.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			if(isFull){
				gridview.setVisibility(View.GONE);
				gridView_port.setVisibility(View.GONE);
			}
			else{
				gridview.setVisibility(View.GONE);
				gridView_port.setVisibility(View.VISIBLE);
			}

			// Each scroll bar is as tall as the image area minus the toolbar and the bottom
			// thumbnail strip. For example, 1000 - 80 - 120 gives 800 px. These heights come from
			// the current layout, which is the one before the rotation.
			int pHeight = imgView[0].getHeight();

			ViewGroup.LayoutParams Params1 = scrollBar[0].getLayoutParams();
			Params1.width = LayoutParams.WRAP_CONTENT;
			Params1.height = pHeight - toolbar.getHeight()- gridView_port.getHeight() ;
			ViewGroup.LayoutParams Params2 = scrollBar[1].getLayoutParams();
			Params2.width = LayoutParams.WRAP_CONTENT;
			Params2.height = pHeight - toolbar.getHeight()- gridView_port.getHeight() ;

			if (reortPopup != null && reortPopup.isShowing())	reortPopup.dismiss();

			// The gap widths between toolbar buttons are fixed pixel values. Portrait uses
			// narrower gaps and hides gab2 so the buttons fit the shorter row.
			LinearLayout.LayoutParams l4 = new LinearLayout.LayoutParams(14, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams l5 = new LinearLayout.LayoutParams(64, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams l9 = new LinearLayout.LayoutParams(26, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams gabPra = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			gab1.setLayoutParams(l4);
			gab2.setLayoutParams(l9);
			gab3.setLayoutParams(l9);
			gab4.setLayoutParams(l9);
			gab5.setLayoutParams(l9);

			gab2.setVisibility(View.GONE);

			flicking_icon_left.setVisibility(View.VISIBLE);
			flicking_icon_right.setVisibility(View.VISIBLE);


			LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams) helpBtn.getLayoutParams();
			margin.leftMargin = 10;
			helpBtn.setLayoutParams(margin);

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			if(isFull){
				gridview.setVisibility(View.GONE);
				gridView_port.setVisibility(View.GONE);
			}
			else{
				gridview.setVisibility(View.VISIBLE);
				gridView_port.setVisibility(View.GONE);
			}

			// Landscape sizes come from windowWidth rather than from measured view sizes.
			int pWidth = windowWidth;
			int pHeight = windowWidth;

			FrameLayout.LayoutParams compareLeft = new FrameLayout.LayoutParams(pWidth - gridview.getWidth(),pHeight - toolbar.getHeight());
			FrameLayout.LayoutParams compareRight = new FrameLayout.LayoutParams(pWidth - gridview.getWidth(), pHeight - toolbar.getHeight());

			ViewGroup.LayoutParams Params1 = scrollBar[0].getLayoutParams();
			Params1.width = LayoutParams.WRAP_CONTENT;
			Params1.height = pHeight - toolbar.getHeight();
			ViewGroup.LayoutParams Params2 = scrollBar[1].getLayoutParams();
			Params2.width = LayoutParams.WRAP_CONTENT;
			Params2.height = pHeight - toolbar.getHeight();

			if (reortPopup != null && reortPopup.isShowing())
				reortPopup.dismiss();

			LinearLayout.LayoutParams l26 = new LinearLayout.LayoutParams(26,LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams l27 = new LinearLayout.LayoutParams(27,LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams l42 = new LinearLayout.LayoutParams(42,LayoutParams.WRAP_CONTENT);
			gab1.setLayoutParams(l26);
			gab2.setLayoutParams(l42);
			gab3.setLayoutParams(l42);
			gab4.setLayoutParams(l42);
			gab5.setLayoutParams(l42);

			gab2.setVisibility(View.VISIBLE);

			flicking_icon_left.setVisibility(View.GONE);
			flicking_icon_right.setVisibility(View.GONE);


			LinearLayout.LayoutParams gabLeft = (LinearLayout.LayoutParams) helpBtn.getLayoutParams();
		}

		// The reset runs in a posted Runnable so it happens after the new layout pass. Only then
		// do the image views and scroll bars report their post-rotation sizes.
		int scrollBarHeight = scrollBar[0].getHeight();
		imgView[selectedIndex].post(new Runnable() {

			@Override
			public void run() {
				Util.HLog("info", " dev onConfigurationChanged 222 "	+ getWidth() + getHeight());

				imgView[0].resetConfigurationChangedImage();
				scrollBar[0].UpdateScrollBar();
				scrollBar[0].setPosiotion(currViewIndex[0]);
				
				imgView[1].resetConfigurationChangedImage();
				scrollBar[1].UpdateScrollBar();
				scrollBar[1].setPosiotion(currViewIndex[1]);

				// Each seek bar position is read and then set again. This redraws the markers at
				// the new width without changing their values.
				bfProgress[0].setBackgroundPosiotion(bfProgress[0].getBackgroundPosiotion());
				bfProgress[1].setBackgroundPosiotion(bfProgress[1].getBackgroundPosiotion());
				
				bfProgress[0].setPosiotion(bfProgress[0].getPosiotion());
				bfProgress[1].setPosiotion(bfProgress[1].getPosiotion());
			}
		});

	}
    /**
     * Returns null when the file is missing or cannot be decoded, so callers must check the result
     * before drawing it.
     */
    private Bitmap filePathToBitmap(String filePath){
		Bitmap bitmap = null ;
    	File file = new File(filePath) ;
        Uri uri = Uri.fromFile(file) ;
        try {
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap ;
    }

	@Override
	public void thumbnailshowDialog() {
		if(listener!=null)
		listener.showDialog(1);	
	}
	
	@Override
	public void thumbnailremoveDialog() {
		if(listener!=null)
		listener.removeDialog(1);	
	}
	
	
	/**
	 * Error dialogs use id 2, while plain progress dialogs use id 1. The text comes from the
	 * manager's bundle under the "Classification" and "Description" keys.
	 */
	@Override
	public void thumbnailshowDialog(int errCode) {
		Bundle errMsgbundle = CorePACSManager.getInstance().getErrorMessage(errCode) ;
		mErrorType = errMsgbundle.getString("Classification");
		mErrorMessage = errMsgbundle.getString("Description");
		
		if(listener!=null){
			listener.setErrorMessge(mErrorMessage);
			listener.setErrorType(mErrorType);
			listener.setSearchResult(errCode);
			listener.showDialog(2);					
		}
	}
	
	@Override
	public void thumbnailremoveDialog(int errCode) {
	
		if(listener!=null){
			listener.removeDialog(2);
		}
	}
	
	/**
	 * Puts both panes (index 0 and 1) back to the empty state. Data references, labels, cine state
	 * and every tool button are cleared, so nothing from the previous study stays clickable.
	 */
	private void initImageViewer() {

		for (int i = 0; i < 2; i++) {
			list[i] = null;
			thumbnailSeriesList[i] = null;
			currSeriesInfo[i] = null;
			currSeriesSelectedIndex[i] = 0;
			reportInfo[i] = null;
			currStudyInfo[i] = null;
			relatedStudyIndex[i] = 0;
		}
		setCompare(false);
		setViewMode(0, 0);
		setViewMode(0, 1);
		loadingView.setVisibility(View.GONE);
		loading[0].setVisibility(View.GONE);
		loading[1].setVisibility(View.GONE);
		setPlay(false, 0);
		setPlay(false, 1);
		setCineMode(false, 0);
		setCineMode(false, 1);
		setProgressType(0, 0);
		setProgressType(0, 1);
		isHiddenLoading = true;			
		imgView[0].setImageBitmap(null);
		imgView[1].setImageBitmap(null);

		for (int i = 0; i < 2; i++) {
			ptname_lbl[i].setText("");
			pid_lbl[i].setText("");
			date_lbl[i].setText("");
			srsCnt_lbl[i].setText("");
			imgCnt_lbl[i].setText("");
			frmNo_lbl[i].setText("");
			scale_lbl[i].setText("");
			zoomfactor_lbl[i].setText("");
			width_lbl[i].setText("");
			level_lbl[i].setText("");
			comments_btns[i].setVisibility(View.GONE);
			bgcnt_lbl[i].setVisibility(View.GONE);
			last_btn[i].setVisibility(View.GONE);
			first_btn[i].setVisibility(View.GONE);
			play_pause_btn[i].setVisibility(View.GONE);
			speedBar[i].setVisibility(View.INVISIBLE);
		}
		noImgTxt.setVisibility(View.VISIBLE);
		compareBtn.setEnabled(false);
		fullScrnBtn.setEnabled(false);
		resetBtn.setEnabled(false);
		reportBtn.setEnabled(false);
		windowingBtn.setEnabled(false);
		wwlPresetBtn.setEnabled(false);
		huBtn.setEnabled(false);
		caliperBtn.setEnabled(false);
		overlayBtn.setEnabled(false);
		cineModeBtn.setEnabled(false);
		eMailBtn.setEnabled(false);
		reportBtn.setEnabled(false);
		colorMapBtn.setEnabled(false);
		angle_Btn.setEnabled(false);
		
		gridview.setVisibility(View.GONE);
		gridView_port.setVisibility(View.GONE);
	}

	/**
	 * The My Folder button follows the server's stored setting when one exists. Otherwise it
	 * follows the manager's own my-folder flag.
	 */
	public synchronized void onStart() {
		CorePACSManager pacsManager = CorePACSManager.getInstance();
		
		if(null!=pacsManager.getServerStoredInfo()){
			PACSClientServerStoredInfo serverStoredInfo = pacsManager.getServerStoredInfo();
			if(serverStoredInfo.useMyFolder){
				serverMyfolderBtn.setEnabled(true);
			}
			else {
				serverMyfolderBtn.setEnabled(false);
			}
		}
		else{
			if(pacsManager.getIsMyFolder()){
				serverMyfolderBtn.setEnabled(true);
			}
			else{
				serverMyfolderBtn.setEnabled(false);
			}
		} 
		
		final StudyInfo studyInfo = pacsManager.getCurrentStudyInfo();
		ArrayList<ImageInfo> imglist = pacsManager.getImageList();
		// With no images there is nothing to show. The viewer is reset and the method returns
		// before any pane is filled.
		if (imglist == null || imglist.size() == 0) {
			initImageViewer();
			return ;
		}

		if (studyInfo != null) {
			noImgTxt.setVisibility(View.GONE);
			speedBar[0].setVisibility(View.INVISIBLE);
			speedBar[1].setVisibility(View.INVISIBLE);

			// Both panes start on the same study, series and image list. Compare mode later
			// changes only one of them.
			for (int i = 0; i < 2; i++) {
				
				examTitle[i].setText(getExamTitle(studyInfo));
				
				list[i] = pacsManager.getImageList();
				thumbnailSeriesList[i] = pacsManager.getSeriesList();
				currSeriesInfo[i] = pacsManager.getSeriesInfo();
				currSeriesSelectedIndex[i] = pacsManager.getSeriesIndex();
				if(pacsManager.reportList!=null){
					// Only the first report of the list is kept for each pane.
					this.reportInfo[i] = pacsManager.reportList.get(0);
				}
				currStudyInfo[i] = pacsManager.getCurrentStudyInfo();
				relatedStudyIndex[i] = 0;
			}
			WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Display display = wmManager.getDefaultDisplay();
			int rot = display.getRotation();
			// Display rotation chooses the thumbnail strip here because this path runs without a
			// Configuration object. 0 and 180 degrees count as portrait, 90 and 270 as landscape.
			if(rot==Surface.ROTATION_0 ||rot == Surface.ROTATION_180){
				gridview.setVisibility(View.GONE);
				gridView_port.setVisibility(View.VISIBLE);
			} else if(rot ==Surface.ROTATION_90 || rot==Surface.ROTATION_270){
				gridview.setVisibility(View.VISIBLE);
				gridView_port.setVisibility(View.GONE);
			}

			isCompare = false;

			// viewChange is posted so it runs once the image view has been laid out.
			imgView[0].post(new Runnable() {
				@Override
				public void run() {
					viewChange();
				}
			});
			compareBtn.setPressedEx(false);
			setCompare(false);
			if(listener!=null)
			listener.showDialog(1);	
			// Look up the patient's other studies in the background to enable the exam history buttons
			if(! pacsManager.getIsMyFolder())
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The related-study search blocks, so it runs on its own thread. Its result
					// code is stored in res and read back on the UI thread through mHandler.
					final PACSClientSearchStudy searchStudy = new PACSClientSearchStudy();
					res = searchStudy.searchRelatedStudy(studyInfo.ptid);
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(listener!=null){
								listener.removeDialog(1);
							}
							// History buttons are enabled only when the search succeeds (0) and
							// returns more than one study, since a single entry is the current
							// study itself.
							if (res == 0) {
								relatedStudyList = searchStudy.getStudyList();
								if (searchStudy.getStudyList().size() > 1) {
									exam_btn[0].setEnabled(true);
									exam_btn[1].setEnabled(true);
									exam_btn[0].setBackgroundResource(R.drawable.exam_history_selector);
									exam_btn[1].setBackgroundResource(R.drawable.exam_history_selector);
									
									CorePACSManager pacsManager = CorePACSManager.getInstance();
									String currUID = pacsManager.getCurrentStudyInfo().uid;
									// Both panes point at the list entry whose uid matches the
									// current study. If none matches, they stay at index 0.
									for (int i = 0; i < relatedStudyList.size(); i++) {
										StudyInfo relatedStudy = relatedStudyList.get(i);
										if (currUID.equals(relatedStudy.uid)) {
											relatedStudyIndex[0] = i;
											relatedStudyIndex[1] = i;
											break;
										}
									}
								} else {
									exam_btn[0].setEnabled(false);
									exam_btn[1].setEnabled(false);
									exam_btn[0].setBackgroundResource(R.drawable.exam);
									exam_btn[1].setBackgroundResource(R.drawable.exam);
								}
							}else{
								exam_btn[0].setEnabled(false);
								exam_btn[1].setEnabled(false);
								exam_btn[0].setBackgroundResource(R.drawable.exam);
								exam_btn[1].setBackgroundResource(R.drawable.exam);
							}
						}
					});

				}
			}).start();

		}
	}

	/**
	 * Setting isStopBgDown tells the background downloads to stop. Cine timers are stopped and
	 * both panes are switched out of play.
	 */
	public synchronized void onPause() {
		isStopBgDown[0] = true;
		isStopBgDown[1] = true;
		stopTimer(cineTimer[0]);
		stopTimer(cineTimer[1]);
		setPlay(false, 0);
		setPlay(false, 1);

		if(isNeedRemoveDialog){
			listener.removeDialog(1);
			isNeedRemoveDialog = false ;
		}
	}

	public synchronized void onResume() {
		Util.HLog("info", "#### onResume ####");
		isStopBgDown[0] = false;
		isStopBgDown[1] = false;
		startBackgroundDownload(selectedIndex);
		
		// Multi-frame downloads are started only for images with more than one frame.
		if (frameCount[selectedIndex] > 1)
			startMultiBackgroundDownload(selectedIndex);

		if (isCompare) {
			// In compare mode the other pane also resumes: 1 - selectedIndex maps 0 to 1 and 1 to
			// 0.
			int viewIdx = 1 - selectedIndex;
			startBackgroundDownload(viewIdx);
			if (frameCount[viewIdx] > 1)
				startMultiBackgroundDownload(viewIdx);
		}
	}

	/**
	 * Stops timers and downloads before recycling the decoded images, so neither one touches a
	 * recycled bitmap.
	 */
	public void onDestroy() {
		stopTimer(cineTimer[0]);
		stopTimer(cineTimer[1]);
		isStopBgDown[0] = true;
		isStopBgDown[1] = true;

		imgView[0] = null;
		imgView[1] = null;

		if (pacsImg[0] != null) {
			pacsImg[0].recycle();
			pacsImg[0] = null;
		}

		if (pacsImg[1] != null) {
			pacsImg[1].recycle();
			pacsImg[1] = null;
		}
	}


	/**
	 * Besides stopping this view's timers and flags, this also clears the shared download
	 * manager's background queue.
	 */
	public void cancel(){
		stopTimer(cineTimer[0]);
		stopTimer(cineTimer[1]);
		isStopBgDown[0] = true;
		isStopBgDown[1] = true;
		CorePACSImageDownloadManager manager = CorePACSImageDownloadManager.getInstance();
		manager.clearBackDownload();
	}
	
	@Override
	public void eamilComirmShowDialog() {
		if(listener!=null){
			listener.showDialog(501);
		}		
	}

	@Override
	public void close() {
		if(reortPopup!=null){
			reortPopup.dismiss();
			reortPopup=null;
		}
	}

	/**
	 * A true argument sets isEnable3D and shows the 3D tab background. False shows the 2D one.
	 */
	public void setViewerTabbutton(boolean isEnabled2D){
		if(isEnabled2D){
			isEnable3D = true;
			this.viewerBtn.setBackgroundResource(R.drawable.viewer3dtabbtnselector);
		}
		else{
			isEnable3D = false;
			this.viewerBtn.setBackgroundResource(R.drawable.view2dtabbtn_selector);
		}
	}
	
	
	public void	setServerMyfolderBtn(boolean isMyfolder){
		if(isMyfolder){
			serverMyfolderBtn.setBackgroundResource(R.drawable.servertabbtn_selector);
		}
		else{
			serverMyfolderBtn.setBackgroundResource(R.drawable.myfoldertabbtn_selector);
		}
	}
	
	public void hideStudyCommentView() {
		this.studyCommentView.setVisibility(View.GONE);
		this.isCommentViewVisible = false;
		
	}
	
	/**
	 * Compare is shown only when the manager allows it. gab5 is hidden with the button so no empty
	 * gap is left.
	 */
	public void updatecompreBtnUpdate(){
		CorePACSManager pacsManager = CorePACSManager.getInstance();
		if(!pacsManager.useCompare()){
			compareBtn.setVisibility(View.GONE);
			gab5.setVisibility(View.GONE);
		}
		else{
			compareBtn.setVisibility(View.VISIBLE);
			gab5.setVisibility(View.VISIBLE);
		}
	}
	
	boolean isEnable3D = false ;
}
