package com.telrevia.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.telrevia.R;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageDownUserInfo;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.WindowingInfo;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;
import java.util.ArrayList;

public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener, 
												PACSImageViewListener, SpeedBarListener, 
												PACSSeekBarListener, ThumbnailListener, 
												ReportListener, PACSImageDecodeJpegFileListener{
	
	private class SizeF {
		public float width;
		public float height;
		
		public SizeF(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}
	
	private static int selectedIndex = 0;
	private boolean uesProgressBar = false;
    
    private boolean isHiddenLoading;
    
    // 메인화면에 보여줄 CorePACSImageView 객체
    private CorePACSImageView[] imgView = new CorePACSImageView[2];
    // 메인화면에 보여질 이미지의 보기형태를 저장하는 배열객체
    private int[] viewMode = new int[2];
    // 메인화면에 보여줄 CorePACSImage 객체
    private CorePACSImage[] pacsImg = new CorePACSImage[2];
    // 시작.역으로 CINE 재생버튼
    private Button[] first_btn = new Button[2];
    private Button[] last_btn = new Button[2];
    private Button[] play_pause_btn = new Button[2];
    // CINE 재생 속도조절 바
    private SpeedBar[] speedBar = new SpeedBar[2];
    // Brightness / Fader / 2개의 Rotation Seek Bar
    private PACSSeekBar[] bfProgress = new PACSSeekBar[2];
    // 몇번째 이미지인지 보여주는 레이블
    private TextView[] imgCnt_lbl = new TextView[2];
    // 현재 window, level 및 이미지 개수 Background 다운로드 개수
    private TextView[] width_lbl = new TextView[2], level_lbl = new TextView[2], bgcnt_lbl = new TextView[2];
    private TextView[] modeInfo_lbl = new TextView[2];
    private TextView[] frmNo_lbl = new TextView[2];
    private LinearLayout loadingView;
    private ProgressBar[] loading = new ProgressBar[2];
    private PACSProgress bgProgress;
    // 메인화면에 선택된 시리즈의 이미지 개수
    private int[] imgTotal = new int[2];
    // 메인화면에서 현재 보여지는 이미지 (시리즈 내에서의) 위치(보통 보여지는 이미지의 인덱스)
    private int[] currViewIndex = new int[2];
    // Background 다운로드시 현재 다음에 다운로드할 시리즈내 이미지 위치
    private int[] currBgIndex = new int[2];
    private int[] currMBgIndex = new int[2];
    private int[] frameCount = new int[2];
    private int[] currFrameIndex = new int[2];
    // Cine을 재생하고 있는지 여부(NO이면 재생, Yes이면 정지상태)
    private boolean[] isPlay = new boolean[2];
    // CINE 속도조절
    private float cineTimeDelay;
    private int cineType;
    // 현재 시리즈의 이미지 내용이 들어있는 자료구조
    private ArrayList<ImageInfo>[] list = new ArrayList[2];

    // 현재 이미지 컴페어 모드인지 유무
    private boolean isCompare;
    
    // 마지막에 선택했던 W, L값을 저장하는 변수
    private int lastWL[] = new int[2];
    private int lastWW[] = new int[2];
    // Background로 이미지 다운로드를 중지시킬것인지를 판단하는 변수
    private boolean[] isStopBgDown = new boolean[2];
    
    // 현재 화면에 보여진 이미지의 경로
    private String[] currImageFilePath = new String[2];
    
    // Background이미지 다운로드 기능을 사용시 시리즈의 이미지들이 제대로 들어가고 있는지를 검사하는 플래그
    private boolean[] isPostDownBg = new boolean[2];
    private boolean[] isPostMDownBg = new boolean[2];

    // Background로 시리즈의 이미들을 다운받기 위한 Handler
    private Handler downMBgHandler = new Handler();
    private Handler downBgHandler = new Handler();
    
    // 버튼이 클릭되었는지 판단하는 변수
    private boolean buttonclick = false;
    
    private boolean useColorMapping;
    private boolean isSyncImageMode;		// Sync Image Mode
    
    private SeriesInfo currSeriesInfo[] = new SeriesInfo[2];
    private StudyInfo currStudyInfo[] = new StudyInfo[2];
    
    private DownBgRunnable downBgRunnable = new DownBgRunnable(0);
    private DownBgRunnable downBgRunnable2 = new DownBgRunnable(1);
    
    private DownMBgRunnable downMBgRunnable = new DownMBgRunnable(0);
    private DownMBgRunnable downMBgRunnable2 = new DownMBgRunnable(1);
    
    private boolean[] isEnableWindowing = new boolean[2];
    private boolean[] isUseingWindowing = new boolean[2];
    
    private WindowingInfo[] wwlInfo = new WindowingInfo[2];
    
    private ToolBarButton compareBtn;
    
    private ToolBarButton wwlPresetBtn, angle_Btn, huBtn, colorMapBtn, fullScrnBtn, caliperBtn;
    private ToolBarButton windowingBtn, cineModeBtn;
    
    private boolean lastHUEnable;
    private boolean lastCaliperEnable;
    private boolean lastWindowingEnable;
    private boolean lastCine;

    /**
     * Shows image index and frame frameIndex in pane viewIndex (0 or 1), updating labels, the
     * toolbar state and the per-image W/L record. sync marks a call that is mirroring the other
     * pane.
     */
    private void viewImageAtIndex(int index, int frameIndex, int wl, int ww, boolean useParam, final int viewIndex, boolean sync) {
        Util.HLog("info", "viewImageAtIndex start");
    	CorePACSManager manger = CorePACSManager.getInstance();
    	CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
    	
    	if(list[viewIndex] == null)
    		return;
    	
    	// The index must be inside the list; get() throws on an index that is out of range rather
    	// than returning null.
    	final ImageInfo imgInfo = list[viewIndex].get(index);
    	if(imgInfo == null) return;
    	
    	// When useParam is false, the image's own window center and width replace the caller's
    	// values.
    	if(!useParam) {
            wl = imgInfo.windowcenter;
            ww = imgInfo.windowwidth;
        }
    	
    	final int unSelectedIndex;
    	
    	if(viewIndex == 0)
    		unSelectedIndex = 1;
    	else
    		unSelectedIndex = 0;
    	
        useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
    	
        if(!isPlay[viewIndex])
        	colorMapBtn.setEnabled(useColorMapping);

        final SeriesInfo seriesInfo = currSeriesInfo[viewIndex];
        
        // updateState must run before useWindowing() is read and before the toolbar is refreshed,
        // since both depend on the new image.
        pacsImg[viewIndex].updateState(imgInfo, seriesInfo.modality);
        isEnableWindowing[viewIndex] = pacsImg[viewIndex].useWindowing();
        
        chageImageUpdateBtn(viewIndex);
        
        frameCount[viewIndex] = imgInfo.framecnt;
        
        imgView[viewIndex].setImageInfoWithModality(imgInfo, currSeriesInfo[viewIndex].modality);
        
        if(cineType == 1)
        	setCineMode(true, viewIndex);
        else
        	setCineMode(false, viewIndex);
        
        imgCnt_lbl[viewIndex].setText("Img : " + (index+1) +"/"+imgTotal[viewIndex]);
        frmNo_lbl[viewIndex].setText("Frame : " + (frameIndex+1) +"/"+frameCount[viewIndex]);
        // The W/L is recorded before the download so that sync mode and Apply read the values for
        // this index.
        wwlInfo[viewIndex].replaceWWL(index, wl, ww);
        
        // Width max is passed for both bounds, so the target box is square. For example, a 512x256
        // image with a max of 1024 fits as 1024x512, if getAspectFitScale keeps the aspect ratio
        // as its name says.
        SizeF size = getAspectFitScale(idManager.imageWidthMax, idManager.imageWidthMax, imgInfo.width, imgInfo.height);
        
        String filePath = null;
        ImageDownUserInfo userInfo = new ImageDownUserInfo();
        userInfo.imgInfo = imgInfo;
		userInfo.downType = 1;
		userInfo.viewIndex = viewIndex;
		
		loading[viewIndex].setVisibility(View.VISIBLE);
		int type = idManager.getDownloadContentsType(currSeriesInfo[viewIndex].modality, imgInfo, manger.useRawdownload());
        
        // The folder case passes 1 where the server case passes 0; the removeCache call below must
        // use the same value.
        if(manger.getIsMyFolder()) {
        	userInfo.isMyFolder = true;
        	filePath = idManager.downloadImageFile(currStudyInfo[viewIndex], imgInfo.uid, (int)size.width, (int)size.height
        			, imgInfo.windowcenter, imgInfo.windowwidth, frameIndex, 1, type, imgInfo.dicomfilepath, this, userInfo);
        }
        else {
        	// 16-bit images without raw download are rendered on the server side, so the requested
        	// W/L is part of the request; other images always fetch with the stored W/L and are
        	// windowed locally when decoding.
        	if(imgInfo.bitsallocated == 16 && !manger.useRawDownload) {
        			filePath = idManager.downloadImageFile(currStudyInfo[viewIndex], imgInfo.uid, (int)size.width, (int)size.height, 
        					wl, ww, frameIndex, 0, 0, imgInfo.dicomfilepath, this, userInfo);
        	}
            else {
            	filePath = idManager.downloadImageFile(currStudyInfo[viewIndex], imgInfo.uid, (int)size.width, (int)size.height, 
            			imgInfo.windowcenter, imgInfo.windowwidth, frameIndex, 0, 
            			type, imgInfo.dicomfilepath, this, userInfo);
            }
        }
        
        // A non-null path means the file is already local and is decoded now; null means the
        // download is pending and the loading indicator stays visible until the listener reports
        // back.
        if(filePath != null) {
        	Util.HLog("info", "viewImageAtIndex ing");
        	loading[viewIndex].setVisibility(View.INVISIBLE);
        	isHiddenLoading = true;
        	currImageFilePath[viewIndex] = filePath;
        	Util.HLog("info", "syhan filePath = " + filePath);
        	
        	Bitmap bitmap;
            if(manger.useRawdownload() && type == 1)
            	bitmap = pacsImg[viewIndex].decodeRawFile(filePath, (int)size.width, (int)size.height, wl, ww, imgInfo);
            else
            	if(pacsImg[viewIndex].getBitsallocated() == 8) {
            		bitmap = pacsImg[viewIndex].decodeJpegWindowingFile(filePath, wl, ww, imgInfo);
            	}
            	else {
            		bitmap = pacsImg[viewIndex].decodeJpegFile(filePath, wl, ww, imgInfo);
            	}
            
            // A cached file that fails to decode is removed with the same key arguments used to
            // fetch it, then fetched again; the result arrives through the downloader listener,
            // not through this return value.
            if(bitmap == null) {
            	CorePACSManager manager = CorePACSManager.getInstance();
            	
            	if(manager.getIsMyFolder())
            		idManager.removeCache(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameIndex, 1, type);
            	else {
            		// This branch must match the one used for the first download (16-bit, not raw:
            		// requested W/L and content type 0; otherwise the image's own W/L and type),
            		// or the wrong cache entry is removed.
            		if(imgInfo.bitsallocated == 16 && !manager.useRawDownload) {
                			idManager.removeCache(manager.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameIndex, 0, 0);
                	}
                	else
                		idManager.removeCache(manager.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, frameIndex, 0, type);
            	}
            	
            	ImageDownUserInfo userInfo2 = new ImageDownUserInfo();
                userInfo2.imgInfo = imgInfo;
        		userInfo2.downType = 1;
        		
        		if(manager.getIsMyFolder()) {
                	idManager.downloadImageFile(manager.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, 
                			imgInfo.windowcenter, imgInfo.windowwidth, frameIndex, 1, type, imgInfo.dicomfilepath, this, userInfo2);
                }
                else {
                	if(imgInfo.bitsallocated == 16 && !manager.useRawDownload) {
                			idManager.downloadImageFile(manager.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, 
                					wl, ww, frameIndex, 0, 0, imgInfo.dicomfilepath, this, userInfo2);
	                }
	                else {
	                	idManager.downloadImageFile(manager.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, 
	                    		imgInfo.windowcenter, imgInfo.windowwidth, frameIndex, 0, type, imgInfo.dicomfilepath, this, userInfo2);
	                }
                }
            }
        }
        
        pacsImg[viewIndex].changeWWL(pacsImg[viewIndex].getWL(), pacsImg[viewIndex].getWW());
        wwlInfo[viewIndex].replaceWWL(index, wl, ww);
        width_lbl[viewIndex].setText("W:"+ pacsImg[viewIndex].getWW());
        level_lbl[viewIndex].setText("L:"+ pacsImg[viewIndex].getWL());
        
        // Sync mode only: mirror this position onto the other pane, unless that pane is
        // mid-windowing.
        if(!isSyncImageMode || isUseingWindowing[unSelectedIndex]) return;

        // sync is true when this call is itself the mirrored one, so returning here stops the two
        // panes from calling each other without end.
        if(sync) return;
        
        // The other pane may hold a shorter series; only mirror when the same index exists there.
        // The mirrored call always shows frame 0 with the other pane's stored W/L for that index.
        if(index < list[unSelectedIndex].size() && list[unSelectedIndex].size() != 0) {
        	currViewIndex[unSelectedIndex] = index;
        	currFrameIndex[unSelectedIndex] = frameIndex;

        	int tww = wwlInfo[unSelectedIndex].getWW(index);
        	int twl = wwlInfo[unSelectedIndex].getWL(index);

        	viewImageAtIndex(index, 0, twl, tww, useParam, unSelectedIndex, true);
        }
    }
    
    /**
     * Re-requests the current image with a new W/L, with wl and ww carried in userInfo for the
     * listener. The loading view is hidden right away only when downloadImageData returns nonzero.
     */
    private void viewWWLImageAtIndex(int index, int frameIndex, int wl, int ww, final int viewIndex) {
    	CorePACSManager.getInstance();
    	
    	Util.HLog("info", "syhan viewWWLImageAtIndex");
    	
    	final ImageInfo imgInfo = list[viewIndex].get(index);
    	if(imgInfo == null) return;
    	
    	ImageDownUserInfo userInfo = new ImageDownUserInfo();
    	loadingView.setVisibility(View.VISIBLE);
		userInfo.imgInfo = imgInfo;
		userInfo.downType = 1;
		userInfo.viewIndex = viewIndex;
		userInfo.wl = wl;
		userInfo.ww = ww;
		
		CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();
		SizeF size = getAspectFitScale(imgManager.imageWidthMax, imgManager.imageWidthMax, imgInfo.width, imgInfo.height);
		
		int result = imgManager.downloadImageData(imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameIndex, 1, imgInfo.dicomfilepath, this, userInfo);
		if(result != 0) {
			Util.HLog("info", "syhan viewWWLImageAtIndex");
			loadingView.setVisibility(View.INVISIBLE);
		}
    }
    
    /**
     * At most one background runnable is queued per pane. The flag is set here and is never
     * cleared in this file, so a second call before it is reset only logs.
     */
    private void startBackgroundDownload(int viewIndex){
    	if(!isPostDownBg[viewIndex])
    	{		
    		isPostDownBg[viewIndex] = true;
    		if(viewIndex == 0)
    			downBgHandler.postDelayed(downBgRunnable, 30L);
    		if(viewIndex == 1)
    			downBgHandler.postDelayed(downBgRunnable2, 30L);
    	}else{
    		Util.HLog("info", "syhan startBackgroundDownload fail " + viewIndex);
    	}
    }
    
    /**
     * Same guard as startBackgroundDownload, but for walking the frames of a multi-frame image.
     */
    private void startMultiBackgroundDownload(int viewIndex){
    	if(!isPostMDownBg[viewIndex]) {
    		isPostMDownBg[viewIndex] = true;
    		if(viewIndex == 0)
        		downMBgHandler.postDelayed(downMBgRunnable, 30L);
    		else
    			downMBgHandler.postDelayed(downMBgRunnable2, 30L);
    	}
    }
    
    private PopupWindow popup;
    
	/**
	 * Restores the pane to its default state: the tool buttons for the current mode, view mode 0,
	 * overlay on, windowing off and cine stopped. It then restarts the background downloads. It
	 * does nothing on an empty or null list.
	 */
	void ResetButtonClick(int viewIndex){
		
    	if(list[viewIndex] == null || list[viewIndex].size() == 0)
        	return;
    	
    	if(viewMode[viewIndex] == 2){
			
    		caliperBtn.setEnabled(true);
            huBtn.setEnabled(lastHUEnable);
            cineModeBtn.setEnabled(lastCine);
            bfProgress[viewIndex].setEnabled(true);
            first_btn[viewIndex].setEnabled(true);
            play_pause_btn[viewIndex].setEnabled(true);
            last_btn[viewIndex].setEnabled(true);
            wwlPresetBtn.setEnabled(pacsImg[viewIndex].useWWLPreset());
            
            compareBtn.setEnabled(true);
            
            modeInfo_lbl[1] = (TextView)findViewById(R.id.hu2);
            
            angle_Btn.setEnabled(true);
            caliperBtn.setEnabled(true);
            fullScrnBtn.setEnabled(true);
            
    	} else if(viewMode[viewIndex] == 3) {
    		
    		caliperBtn.setEnabled(lastCaliperEnable);
            huBtn.setEnabled(lastHUEnable);
            cineModeBtn.setEnabled(lastCine);
            bfProgress[viewIndex].setEnabled(true);
            first_btn[viewIndex].setEnabled(true);
            play_pause_btn[viewIndex].setEnabled(true);
            last_btn[viewIndex].setEnabled(true);
            wwlPresetBtn.setEnabled(pacsImg[viewIndex].useWWLPreset());
            
            compareBtn.setEnabled(true);
            
            angle_Btn.setEnabled(true);
            
        }
    	else if(isPlay[viewIndex]) {
    		
    		caliperBtn.setEnabled(lastCaliperEnable);
            huBtn.setEnabled(lastHUEnable);
            windowingBtn.setEnabled(lastWindowingEnable);
            wwlPresetBtn.setEnabled(pacsImg[viewIndex].useWWLPreset());
            compareBtn.setEnabled(true);
            
            angle_Btn.setEnabled(true);
            
    	}
    	else if((viewMode[selectedIndex] == 1 || viewMode[selectedIndex] == 4 || viewMode[selectedIndex] == 5) && isCompare){
    		
    		setViewMode(0, 0);
    		setViewMode(0, 1);
    	}
    	
    	ImageInfo img = list[viewIndex].get(currViewIndex[viewIndex]);
    	
    	useColorMapping = CorePACSImage.useColorMapping(img.photometricinterpretation);
    	
    	if(useColorMapping)
    		pacsImg[viewIndex].setColorMapType(0);
    	
    	setViewMode(0, viewIndex);
        setOverlay(true, viewIndex);
	 
        isUseingWindowing[viewIndex] = false;
    	imgView[viewIndex].resetImage1();
    
    	// Maps the speed bar (0..1) to a delay of 0.03..1.0 s, then to ms. For example, a speed of
    	// 0.5 gives (0.5*0.97+0.03)*1000 = 515 ms.
    	cineTimeDelay = (1.0F - speedBar[viewIndex].getSpeed()) * 0.97F + 0.03F;
    	cineTimeDelay = cineTimeDelay * 1000;
	 	setCineMode(false, viewIndex);
	 	speedBar[viewIndex].setVisibility(View.INVISIBLE);
	 
		if(pacsImg[viewIndex] != null && pacsImg[viewIndex].useWindowing()) {
			
            // Rebuilding WindowingInfo from the list drops any per-image W/L overrides before the
            // current image is shown again.
            wwlInfo[viewIndex] = new WindowingInfo(list[viewIndex]);
			pacsImg[viewIndex].changeWWL(img.windowcenter, img.windowwidth);
			
            lastWL[viewIndex] = pacsImg[viewIndex].getWL();
            lastWW[viewIndex] = pacsImg[viewIndex].getWW();
            viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], lastWL[viewIndex], lastWW[viewIndex], false, viewIndex,  false);
            
            // Read again after viewImageAtIndex, because that call (useParam false) loads the
            // image's own W/L into pacsImg.
            lastWL[viewIndex] = pacsImg[viewIndex].getWL();
            lastWW[viewIndex] = pacsImg[viewIndex].getWW();
            width_lbl[viewIndex].setText("W:"+pacsImg[viewIndex].getWW());
            level_lbl[viewIndex].setText("L:"+pacsImg[viewIndex].getWL());
        }
		
		isStopBgDown[viewIndex] = false;
    	if(uesProgressBar) {
    		bgProgress.setVisibility(View.VISIBLE);
    		bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
    	}
		
		// The background download starts at 0, or at 1 when the current image is 0, so the image
		// already on screen is skipped at the start.
		if(currViewIndex[viewIndex] == 0)
            currBgIndex[viewIndex] = 1;
        else
            currBgIndex[viewIndex] = 0;
		
		startBackgroundDownload(viewIndex);
		
		if(frameCount[viewIndex] > 1) {
			currMBgIndex[viewIndex] = 1;
			startMultiBackgroundDownload(viewIndex);
		}
	}
	
	/**
	 * Applies the current W/L to this image only. Only 16-bit images without raw download need a
	 * fresh fetch, because their server-rendered pixels carry the W/L. sync=true keeps the other
	 * pane unchanged.
	 */
	private void applyButton(int viewIndex) {
		wwlInfo[viewIndex].replaceWWL(currViewIndex[viewIndex], pacsImg[viewIndex].getWL(), pacsImg[viewIndex].getWW());
  		CorePACSManager manger = CorePACSManager.getInstance();
  		int bitsallocated = pacsImg[viewIndex].getBitsallocated();
  		
  		if(!manger.useRawdownload() && bitsallocated == 16)
  			viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], pacsImg[viewIndex].getWL(), pacsImg[viewIndex].getWW(), true, viewIndex, true);
  		
		width_lbl[viewIndex].setText("W:"+ pacsImg[viewIndex].getWW());
  		level_lbl[viewIndex].setText("L:"+ pacsImg[viewIndex].getWL());
  		
  		isStopBgDown[viewIndex] = false;
  		
  		if(currViewIndex[viewIndex] == 0)
  			currBgIndex[viewIndex] = 1;
        else
            currBgIndex[viewIndex] = 0;
		
  		if(uesProgressBar) {
	        bgProgress.setVisibility(View.VISIBLE);
	        bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
  		}
  		else {
  			bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
  		}
	  		
  		String str = new String(currBgIndex[viewIndex]+"/"+(imgTotal[viewIndex]));
		bgcnt_lbl[viewIndex].setText(str);
		// Divides by imgTotal; a series with no images gives NaN or infinity for the position.
		bgProgress.setPosition((float) ((float)currBgIndex[viewIndex]/(float)imgTotal[viewIndex]));
  		
		startBackgroundDownload(viewIndex); 			  				
  			  				
		// This branch is overwritten right below: multi-frame images always restart at frame 1,
		// and single-frame images end at 0.
		if(frameCount[viewIndex] > 1) {
			if(currFrameIndex[viewIndex] == 0)
				currMBgIndex[viewIndex] = 1;
			else
				currMBgIndex[viewIndex] = 0;
		} else {
			currMBgIndex[viewIndex] = 0;
		}
		if(frameCount[viewIndex] > 1) {
			currMBgIndex[viewIndex] = 1;
	    	startMultiBackgroundDownload(viewIndex);
	    }
		
		bfProgress[viewIndex].setEnabled(true);
  		isUseingWindowing[viewIndex] = false;
  		
  		// buttonclick marks the dismissal as coming from Apply, so the popup's dismiss handling
  		// can tell it apart from a cancel.
  		if(popup.isShowing()) {
  			buttonclick = true;
  			popup.dismiss();
  		}
	}
	
	/**
	 * Applies the current W/L to every image in the series by rebuilding WindowingInfo with
	 * lastWL/lastWW. It also stores them as the last chosen values.
	 */
	private void applyAllButton(int viewIndex) {
		lastWL[viewIndex] = pacsImg[viewIndex].getWL();
		lastWW[viewIndex] = pacsImg[viewIndex].getWW();
		int bitsallocated = pacsImg[viewIndex].getBitsallocated();
		
		wwlInfo[viewIndex] = new WindowingInfo(list[viewIndex], lastWL[viewIndex], lastWW[viewIndex]);
  		CorePACSManager manger = CorePACSManager.getInstance();
  		
  		if(!manger.useRawdownload() && bitsallocated == 16)
  			viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], lastWL[viewIndex], lastWW[viewIndex], true, viewIndex, true);
  		
  		width_lbl[viewIndex].setText("W:"+ pacsImg[viewIndex].getWW());
  		level_lbl[viewIndex].setText("L:"+ pacsImg[viewIndex].getWL());
  		
  		isStopBgDown[viewIndex] = false;
  		
  		if(currViewIndex[viewIndex] == 0)
  			currBgIndex[viewIndex] = 1;
        else
            currBgIndex[viewIndex] = 0;
        
  		if(uesProgressBar) {
	        bgProgress.setVisibility(View.VISIBLE);
	        bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
  		}
  		else {
  			bgcnt_lbl[viewIndex].setVisibility(View.VISIBLE);
  		}
	  		
  		String str = new String(currBgIndex[viewIndex]+"/"+(imgTotal[viewIndex]));
		bgcnt_lbl[viewIndex].setText(str);
		bgProgress.setPosition((float) ((float)currBgIndex[viewIndex]/(float)imgTotal[viewIndex]));
  		
		startBackgroundDownload(viewIndex); 	
		
		if(frameCount[viewIndex] > 1) {
			if(currFrameIndex[viewIndex] == 0)
				currMBgIndex[viewIndex] = 1;
			else
				currMBgIndex[viewIndex] = 0;
		} else {
			currMBgIndex[viewIndex] = 0;
		}
		
		if(frameCount[viewIndex] > 1) {
			currMBgIndex[viewIndex] = 1;
			startMultiBackgroundDownload(viewIndex);
		}
		
		isUseingWindowing[viewIndex] = false;
		bfProgress[viewIndex].setEnabled(true);
  		
  		if(popup.isShowing()) {
  			buttonclick = true;
  			popup.dismiss();
  		}
	}
}
