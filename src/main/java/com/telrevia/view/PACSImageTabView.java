/*
 * Shows one PACS series at a time inside a LinearLayout: init inflates the viewer, a two-page
 * toolbar and its popups, and viewChange takes the image list from the CorePACSManager singleton,
 * resets state and shows image 0. viewImageAtIndex is the main display path; the seek bar, the
 * edge scroll bar, swipes, the first and last buttons and the cine Timer all set currViewIndex or
 * currFrameIndex, read that image's window from wwlInfo and call it. Files that are not ready yet
 * arrive through onDownLoadFileCompleted, which either decodes the viewer image or advances one of
 * the two background loops (downBgRunnable over images, downMBgRunnable over frames) and posts it
 * again. Tool modes share viewMode, cineType, progressType, isPlay and the last* snapshots, which
 * restore button states when play, windowing, HU or capture ends. The toolbar buttons exist only
 * after PagerAdapterClass is constructed in init, and each load is posted so that it runs after
 * layout.
 */
package com.telrevia.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.WorklistTabbarActivityListener;
import com.telrevia.adapter.ColorMapAdapter;
import com.telrevia.core.CoreColorMap;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageDownUserInfo;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.PresetInfo;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.WindowingInfo;
import com.telrevia.network.PACSClient3DViewer;
import com.telrevia.network.PACSClientGetStudyComments;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.network.PACSClientWriteTimeLog;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the listener for five callback sources, each of which it registers itself: the image
 * view (touch, scale, HU), the speed bar, the cine seek bar, the download manager (this is passed
 * to every download call) and the decode path of CorePACSImage. All of these handlers write the
 * same index, mode and progress fields, so a change to one handler has to keep those fields
 * consistent for the others.
 */
public class PACSImageTabView extends LinearLayout implements PACSClientImageDownloaderListener, PACSImageViewListener, SpeedBarListener, PACSSeekBarListener, PACSImageDecodeJpegFileListener {
	
	/**
	 * Root of the inflated viewer layout; init adds it as this layout's child.
	 */
	private View v;
	/**
	 * Created on the thread that runs init. The cine and scroll Timer objects post through it, and
	 * so does every worker thread that needs to touch views afterwards.
	 */
	private Handler mHandler;
	private Context context;
	/**
	 * Image list of the current series. It is read again from the manager in viewChange,
	 * viewImageAtIndex and viewWWLImageAtIndex. currViewIndex and currBgIndex both index into it.
	 */
	private ArrayList<ImageInfo> list;
	
	/**
	 * setPlay is the only writer. While it is true, seek bar state 0, swipes and edge scrolling do
	 * not change the image, and most tool buttons stay disabled.
	 */
	private boolean isPlay;
	private boolean isPause;
	private boolean isRunning;
	
	/**
	 * Lets setHU skip its work when it is asked for the state it already has.
	 */
	private boolean isHU;
	private boolean lastHU;
	/**
	 * Written on the UI thread from the 3D data check in viewChange and returned by getEnable3d.
	 */
	private boolean isEnable3D;
	
	/**
	 * Milliseconds between cine steps, derived from the speed position s as (0.97 * (1 - s) +
	 * 0.03) * 1000. For example, s = 0 gives 1000 ms, s = 0.5 gives 515 ms and s = 1 gives 30 ms.
	 */
	private float cineTimeDelay; //Speed 관련 변수
	private float scrollTimeDelay;
	
	// Toolbar 버튼 & 기능 변수
	private ToolBarButton resetBtn; 		// RESET
	/**
	 * These toolbar buttons are found and wired in the PagerAdapterClass constructor rather than
	 * in init. They are non-null only after that constructor has run.
	 */
	private ToolBarButton windowingBtn;		// W/L
	private ToolBarButton caliperBtn; 		// Caliper
	private ToolBarButton huBtn;			// HU
	private ToolBarButton cineModeBtn;		// CINE
	private ToolBarButton captureBtn;		// capture
	private ToolBarButton comfirmBtn;		// comfirm
	private ToolBarButton overlayBtn;		// Overlay
	private ToolBarButton reportBtn;		// Report
	private ToolBarButton colorMapBtn, colorMapBtn2;
	private ToolBarButton eMailBtn; 		// EMAIL
	private ToolBarButton wwlPresetBtn; 	// Windowing Preset
	private ToolBarButton angle2dBtn; 		// 2D angle
	private ToolBarButton coddAngleBtn; 	// Cobb angle
	
	// Windowing
	private View view;				
	/**
	 * Popup holding Apply, Apply All and Discard after a windowing session. Its dismiss listener
	 * discards the change unless buttonclick shows that one of the buttons already handled it.
	 */
	private PopupWindow popup;		
	private ToolBarButton apply_btn;	
	private ToolBarButton applyAll_btn;	
	private ToolBarButton discard_btn; 	
	
	/**
	 * The adapter constructor stores the arrows of both toolbar pages in flicking_left.
	 */
	private ImageView flicking_left;
	private ImageView flicking_right;
	
	private Button speedButton; 			// speedbar를 보여준다.
	private Button first_btn, last_btn; 	//first btn, last btn
	private Button play_pause_btn; 			//play btn
	private Button comments_btn; 			//comments btn
	private Button studyCommentsCloseBtn;   //comments
	private Button colorMapDone, colorMapCancel;
	
	/**
	 * List and popup for choosing a colour map. Tapping an item applies the map at once; Done or a
	 * plain dismiss then decides whether the map is kept.
	 */
	private ListView colorMapListview;
	private PopupWindow colorMapPopup;
	
	private LayoutInflater mInflater;
	
	/**
	 * Toolbar pager with the main toolbar on page 0 and the sub toolbar on page 1, both built by
	 * PagerAdapterClass.
	 */
	private ViewPager mPager;
	private FrameLayout rootVeiw;
	/**
	 * Overlay layers that init adds over the image inside rootVeiw: the no-study notice, the cover
	 * shown while pixel data loads, and the study comment panel.
	 */
	private LinearLayout noselectstudy;
	private LinearLayout loadingView;
	private LinearLayout studyCommentView;
	private LinearLayout toolbar;
	
	/**
	 * Shown while the user drags along the right edge of the image. scrollTimer hides it three
	 * seconds after the finger lifts.
	 */
	private VerticalScrollBar scrollBar;
	
	private TextView commentTextView;
	private TextView level_lbl; // 우측 하단의 window level & window width
	private TextView width_lbl;
	private TextView zoomfactor_lbl; // 우측 하단의 줌 팩터. 현재 줌이 몇배가 되었는지 나타냄.
	private TextView modeInfo_lbl; // 좌측 상단의 HU Value다   
	private OutlineTextView ptname_lbl; // 좌측 상단의 환자명 / 나이 / 성별
	private TextView pid_lbl; // 좌측 상단의 순서대로 PatId, 시간, srs: n /total m, image: n / total m, scale
	private TextView date_lbl;
	private TextView scale_lbl;
	private TextView srsCnt_lbl;
	private TextView imgCnt_lbl;
	private TextView frmNoLbl;
	private TextView bgcnt_lbl;
	
	private ImageView cine_mode;
	/**
	 * Carries two positions: the thumb, which marks the current image or frame, and a background
	 * position, which marks how far downloading has got.
	 */
	private PACSSeekBar bfProgress; // cine 모드 progressbar -> 사용자 Drag 이벤트가 방해받음
	private PACSProgress bgProgress; // 백그라운드 다운로드 progressbar -> 사용자 Drag 이벤트가 방해받지 않음
	private ProgressBar loading;
	
	private SpeedBar speedBar;
	
	/**
	 * Both timers post themselves on mHandler. The type given at construction decides whether a
	 * tick steps cine or hides the scroll bar.
	 */
	private Timer cineTimer;
	private Timer scrollTimer;
	
	/**
	 * Window level and width for each image. Navigation reads the entry for its target index.
	 * applyButton replaces one entry, while applyAllButton, ResetButtonClick and viewChange
	 * rebuild the whole table.
	 */
	private WindowingInfo wwlInfo; //Level, Windowing 관리하는 멤버변수
	
	/**
	 * Thumb offset captured when an edge drag starts; each move event adds the total drag distance
	 * to it.
	 */
	private float scrollPosY;
	
	/**
	 * currViewIndex is the shown image in list and currFrameIndex the frame within a multi-frame
	 * image. Every navigation path sets both before calling viewImageAtIndex.
	 */
	private int currViewIndex;
	private int currFrameIndex;
	private int currWW;
	/**
	 * Also the numerator of the background progress; for example, 5 of 20 images gives a position
	 * of 0.25.
	 */
	private int currBgIndex; // 백그라운드 다운로드 진행 Index
	/**
	 * The next frame number the frame loop requests, and the numerator of currMBgIndex /
	 * frameCount.
	 */
	private int currMBgIndex; // 멀티 이미지 백그라운드 다운로드 카운트.
	/**
	 * Holds one of the View_Mode_* values. setViewMode changes it together with the matching
	 * button and image view state; the capture button sets it directly.
	 */
	private int viewMode = 0; // 현재의 ToolBar 모드 (W/L, Caliper)
	private int modalityType; // 현재의 Modality (CT, MR, CR, MG)
	private int bgDownloadCnt; // 백그라운드 다운로드된 이미지 개수
	private int cineType; // Cine 상태 (None, 일반, Multi Frame)
	private int imgTotal; // Study의 전체 이미지 개수.(기본이미지)
	/**
	 * Set from the current image's framecnt in viewImageAtIndex. Values above 1 start the frame
	 * loop and allow multi-frame cine.
	 */
	private int frameCount; // 하나의 DCMTK (멀티 이미지)가 가지고 있는 총 Frame 개수.
	private int progressType; // 현재의 ProgressBar 모드 (None, 일반, Multi Frame)
	private int swipeMode; // ImageView에서 발생하는 Swipe 이벤트를 구현하기 위한 swipe modd
	/**
	 * Initially image 0's window; afterwards the window of each decoded bitmap or of Apply All.
	 * ResetButtonClick compares the current image's stored window with these values to decide
	 * whether background files must be fetched again.
	 */
	private int lastWL;
	private int lastWW;
	private int lastProgreebarType;
	/**
	 * The width is the action sheet drawable's intrinsic width, and popupHeight adds a third of
	 * its height; for example, 90 px becomes 120 px.
	 */
	private int popupWidth,popupHeight; //-> Windowing Popup Width,Height
	/**
	 * setCineMode records both at the end of each call. It moves the seek thumb only when the cine
	 * type, or in multi-frame mode the image, has changed since the previous call.
	 */
	private int preViewIndex; //-> 현재 인덱스 (ProgressType 변경시 변경전 Index)
	private int preViewProgrossViewType; //-> 멀티 -> 일반  View Type 변경시 이전 progressType 설정
	/**
	 * The colour map type in use when the popup opened; it is restored when the popup closes
	 * without Done.
	 */
	private int colorMapTableViewPreIndex; //-> ColorTypeTableView 종료 또는 Done 시 이전 Index
	
	private boolean isOverlay; // Overlay (Patient Name, ID... 부터 W:, L:) 보일건지 말건지 리턴한다.
	/**
	 * Set when the cine timer is armed and cleared when it fires.
	 */
	private boolean isStartTimer; // cine 타이머 시작했는지
	private boolean isHiddenLoading; //  로딩 이미지 보이거나 사라지게 한다.
	/**
	 * Stop request that both download loops check on each iteration. The loop that sees it clears
	 * it and returns, so one request stops only the first loop that reads it.
	 */
	private boolean isStopBgDown; // BgDown 중지
	public boolean isCommentViewVisible = false;
	
	/**
	 * Each flag is set when its loop runnable is posted and cleared when the loop finishes or
	 * pauses. This keeps the two start methods from queuing a second copy of the same loop.
	 */
	private boolean isPostDownBg;
	private boolean isPostMDownBg;
	
	private boolean useRawFile = true;
	private boolean usebgProgress = false;
	
	private float lastX = 0.0F, lastY = 0.0F; // ImageView에서 마지막으로 가진 좌표를 가진다.
	private float moveX, moveY;

	private String currImageFilePath;

	private CorePACSImage pacsImg;
	private CorePACSImageView imgView;
	
	/**
	 * Snapshots of button enable states, taken before play, windowing, HU or capture disable the
	 * buttons and read back when that mode ends.
	 */
	private boolean lastCaliperEnable; 
	private boolean lastHUEnable;
	private boolean lastWindowingEnable;
	private boolean lastCine;
	private boolean lastEmailEnable;
	private boolean lastColorMapEnable;
	private boolean lastReportMapEnable;
	private boolean lastWWLPrestEnable;
	private boolean lastMoreEnable;
	private boolean lastOverlay;
	/**
	 * The Done button sets this just before dismissing, so the dismiss listener keeps the chosen
	 * map; the listener clears it again.
	 */
	private boolean isColorMapDone;
	private boolean isFull;
	
	private boolean lasAngleEnable;
	private boolean lastCoddAngleEnable;
	
	/**
	 * Written on a worker thread and read inside the runnable that thread posts to mHandler. Zero
	 * means success for both the comment fetch and the 3D check.
	 */
	private int res;
	/**
	 * Reset to false when the windowing popup opens. Apply, Apply All and the 16-bit discard path
	 * set it before dismissing, so the dismiss listener does not run discardButton again.
	 */
	private boolean buttonclick = false;
	
	/**
	 * Set true when windowing or HU starts. The HU button sets it false when it must fetch pixel
	 * data, and onDownLoadDataCompleted then switches to HU mode.
	 */
	private boolean useWindowing;
	/**
	 * Whether the current image's photometric interpretation allows colour mapping; recomputed
	 * before each colour map action.
	 */
	private boolean useColorMapping;
	
	private String errorMessage;
	private String mErrorMessage;
	private String mErrorType;
	
	private static final int DIALOG_SEARCH_PROGRESS = 0;
	private static final int DIALOG_SEARCH_ERROR = 1;
	private static final int DIALOG_SEARCH_EMAIL = 2;
	private static final int DIALOG_EXIT_COMIRM = 3;
	/**
	 * Timer types: 0 hides the scroll bar and 1 steps cine.
	 */
	public static final int TIMEER_TYPE_SCROLLER = 0;
	public static final int TIMEER_TYPE_CINE = 1;
	
	private static final int MODALITY_TYPE_UNKNOWN = 0;
	private static final int MODALITY_TYPE_CT = 1;
	private static final int MODALITY_TYPE_MR = 2;
	private static final int MODALITY_TYPE_CR = 3;
	private static final int MODALITY_TYPE_MG = 4;
	
	/**
	 * NONE is used for one-frame images outside series cine, SINGLE while stepping through the
	 * images of the series, and MULTY for a multi-frame image outside series cine.
	 */
	private static final int CINE_TYPE_NONE = 0;
	private static final int CINE_TYPE_SINGLE = 1;
	private static final int CINE_TYPE_MULTY = 2;
	
	/**
	 * Selects which controls setProgressType shows. VIEWER and SINGER show the seek bar and the
	 * count label; SINGER and MULTY also show the speed button.
	 */
	private static final int PROGRESS_TYPE_NONE = 0;
	private static final int PROGRESS_TYPE_VIEWER = 1;
	private static final int PROGRESS_TYPE_SINGER = 2;
	private static final int PROGRESS_TYPE_MULTY = 3;
	
	/**
	 * SCROLL applies when a touch starts within 50 px of the image view's right edge, otherwise
	 * NONE; it is reset at touch end.
	 */
	private static final int SWIPE_MODE_NONE = 0;
	private static final int SWIPE_MODE_SCROLL = 1;
	
	/**
	 * Decides which of captureBtn, comfirmBtn and the two colour map buttons setCaptureBtnsVisible
	 * shows.
	 */
	private static final int CAPTURE_MODE_NONE = 0;
	private static final int CAPTURE_MODE_CAPTURE = 1;
	private static final int CAPTURE_MODE_COMFIRM = 2;
	
	/**
	 * The numbers that setViewMode passes on to imgView.setViewMode differ from these: viewer and
	 * windowing use 0, caliper 1, HU 2, 2D angle 3 and Cobb angle 4.
	 */
	private static final int View_Mode_Viewer = 0;
	private static final int View_Mode_Caliper = 1;
	private static final int View_Mode_Windowing = 2;
	private static final int View_Mode_Hu = 3;
	private static final int View_Mode_Capture = 4;
	private static final int View_Mode_2dAngle = 5;
	private static final int View_Mode_Codd_Angle = 6;
	
	private static final int ORIENTATION_UNKNOWN = -1;
	private static final int ORIENTATION_PORTRAIT = 0;
	private static final int ORIENTATION_LANDSCAPE = 1;
	
	private static final String TAG = "PACSImageTabView";
	
	private static final String ImageView = null;
	
	/**
	 * Host callbacks for dialogs, the report view, the preset list and the 3D tab button.
	 */
	private WorklistTabbarActivityListener listener;


	public void setWorklistTabbarActivityListener(WorklistTabbarActivityListener listener){
		this.listener = listener;
	}
	
	/**
	 * Both constructors do all their setup in init.
	 */
	public PACSImageTabView(Context context) {
		super(context);
		init(context);
	}

	public PACSImageTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Builds the viewer in a fixed order. It inflates the layout, creates the toolbar pager (whose
	 * adapter finds every toolbar button) and the windowing popup. Only when the manager singleton
	 * exists does it then set up the cine controls, the colour map popup, the overlay layers and
	 * the labels, and post viewChange if the manager already holds images. The other methods
	 * assume all of these fields are set.
	 */
	private void init(Context context) {
		this.context = context;
		final Context fcontext = context;

		
		// Layout Inflate를 가져온다.
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setEnabled(true);
		
		// Inflated without a parent and then added, which makes the viewer layout this layout's
		// child.
		v = mInflater.inflate(R.layout.pacsimageviewer, null, false);
		addView(v);
		
		// pacsimageviewer 레이아웃을 Root View로 사용한다.
		rootVeiw = (FrameLayout)findViewById(R.id.rootView);
		// viewChange makes this view non-clickable.
		this.view = findViewById(R.id.view);

		mPager = (ViewPager) v.findViewById(R.id.pager); // Toolbar Layout인 ViewPager를 가져온다.
		// Must come before any code that uses the toolbar buttons, because the adapter constructor
		// is what assigns them to this class's fields.
		pagerAdapterClass = new PagerAdapterClass(context);
		mPager.setAdapter(pagerAdapterClass);
		
		// Both timers share this handler; stop on one Timer removes only that Timer's pending
		// post.
		mHandler = new Handler();
		cineTimer = new Timer(TIMEER_TYPE_CINE);
		scrollTimer = new Timer(TIMEER_TYPE_SCROLLER);
		
		toolbar = (LinearLayout) findViewById(R.id.moretoolbar);

		// Windowing popup
		Drawable d = getResources().getDrawable(R.drawable.tool_action_sheet);
		// The action sheet drawable read just above is used only to size this popup.
		View view = mInflater.inflate(R.layout.windowing_popup, null);
		popup = new PopupWindow(context);
		// Any dismissal that no popup button caused, such as an outside touch, rolls the window
		// back through discardButton.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Util.HLog("debug","popup :: onDismiss = "+buttonclick);
				if(!buttonclick)
					discardButton();
			}
		});

		popupWidth = d.getIntrinsicWidth();
		popupHeight = d.getIntrinsicHeight()+(d.getIntrinsicHeight()/3);

		// An empty background lets outside touches dismiss the popup; older platform releases
		// ignore outside touches on a PopupWindow that has no background.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setContentView(view);
		popup.setWidth(popupWidth);
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		
		// Slots 0, 1 and 2 of each ToolBarButton receive the disabled, normal and touched images.
		apply_btn = (ToolBarButton)view.findViewById(R.id.apply);
		apply_btn.setImage(R.drawable.apply_dis, 0);
		apply_btn.setImage(R.drawable.apply_normal, 1);
		apply_btn.setImage(R.drawable.apply_touch, 2);
		apply_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyButton();
			}
		});
		applyAll_btn = (ToolBarButton)view.findViewById(R.id.appall);
		applyAll_btn.setImage(R.drawable.applyall_dis, 0);
		applyAll_btn.setImage(R.drawable.applyall_normal, 1);
		applyAll_btn.setImage(R.drawable.applyall_touch, 2);
		applyAll_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyAllButton();
			}
		});
		discard_btn = (ToolBarButton)view.findViewById(R.id.discard);
		discard_btn.setImage(R.drawable.discard_dis, 0);
		discard_btn.setImage(R.drawable.discard_normal, 1);
		discard_btn.setImage(R.drawable.discard_touch, 2);		
		discard_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				discardButton();
			}
		});
		
		imgView = (CorePACSImageView) findViewById(R.id.pacsImgView);
		imgView.setPACSImageViewListener(this);
		
		CorePACSManager manager = CorePACSManager.getInstance();
		// When the manager singleton is missing, none of the cine controls, popups, overlay layers
		// or labels below are looked up.
		if (manager == null) {
			Util.HLog("error", "kcw3804 >> Image List Zero !!");
		}
		else {
			// Jumps to the start. In series cine it shows image 0 and restarts frame loading if
			// that image has several frames; in multi-frame mode it shows frame 0 of the current
			// image. Both cases read the window at index 0, and nothing happens when cineType is
			// NONE.
			first_btn = (Button)findViewById(R.id.cine_first);
			first_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					int windowingWW = wwlInfo.getWW(0);
					int windowingWL = wwlInfo.getWL(0);
					switch(cineType) {
						case CINE_TYPE_SINGLE:
							currViewIndex = 0;
							currFrameIndex = 0;
							viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
							if (frameCount > 1) { 
								currMBgIndex = 1;
								startMultiBackgroundDownload();
							}
							bfProgress.setPosiotion(0);
							break;
						case CINE_TYPE_MULTY:
							currFrameIndex = 0;
							viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
							bfProgress.setPosiotion(0);
							break;
					}
				}
			});
			// Mirrors the first button: it shows image imgTotal - 1 in series cine, or frame
			// frameCount - 1 in multi-frame mode, and moves the thumb to the end.
			last_btn = (Button)findViewById(R.id.cine_last);
			last_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					
					int windowingWW = wwlInfo.getWW(imgTotal - 1);
					int windowingWL = wwlInfo.getWL(imgTotal - 1);
					switch(cineType) {
						case CINE_TYPE_SINGLE:
							currViewIndex = imgTotal - 1;
							currFrameIndex = 0;
							viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
							if (frameCount > 1) { 
								currMBgIndex = 1;
								startMultiBackgroundDownload();
							}
							bfProgress.setPosiotion(1); // last btn클릭시 우측 끝으로 매핑
							break;
						case CINE_TYPE_MULTY:
							currFrameIndex = frameCount - 1;
							viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
							bfProgress.setPosiotion(1); // last btn클릭시 우측 끝으로 매핑
							break;
					}
				}
			});
			play_pause_btn = (Button)findViewById(R.id.cine_play);
			play_pause_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					// setPlay starts or stops playback and swaps the button image.
					setPlay(!isPlay); 
				}
			});
			// Closes the sub toolbar and the windowing popup, then cycles the speed bar through
			// GONE to VISIBLE so that it ends up shown.
			speedButton = (Button)findViewById(R.id.speed);
			speedButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 만약 Toolbar(Subtoolbar)가 보이게 되어있다면 숨겨버린다.
					if (toolbar.getVisibility() == VISIBLE) {
						toolbar.setVisibility(INVISIBLE);
					}
					// speedBar가 보이게 되어있다면 숨겨버린다.
					if (speedBar.getVisibility() == VISIBLE) {
						speedBar.setVisibility(INVISIBLE);
					}
					speedBar.setVisibility(GONE);
					speedBar.setVisibility(VISIBLE);
					if(popup.isShowing())
						popup.dismiss();
				}
			});
			
			View colorMapPopupView = mInflater.inflate(R.layout.colormap_popup, null);
			colorMapDone = (Button)colorMapPopupView.findViewById(R.id.doneBtn);
			colorMapCancel = (Button)colorMapPopupView.findViewById(R.id.cancelBtn);
			colorMapListview = (ListView)colorMapPopupView.findViewById(R.id.listView);
			// Applies the tapped map at once, taking the list position as the map type, and
			// decodes the current file again with pacsImg's current window. It chooses raw or JPEG
			// decoding by the same rule as viewImageAtIndex. Nothing happens for images whose
			// photometric interpretation rejects colour mapping.
			colorMapListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowid) {
				CorePACSManager manger = CorePACSManager.getInstance();
				CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
				ImageInfo imgInfo = list.get(currViewIndex);
				
				useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
				if (useColorMapping) {
					pacsImg.setColorMapType(position);
					
					String filePath = currImageFilePath;
					int contentsType = idManager.getDownloadContentsType(manger.getSeriesInfo().modality, imgInfo, manger.useRawdownload());
					SizeF size = getAspectFitScale(idManager.imageWidthMax, idManager.imageWidthMax, imgInfo.width, imgInfo.height);
					if (manger.useRawdownload() && contentsType == 1) {
						pacsImg.decodeRawFile(filePath, (int)size.width, (int)size.height, pacsImg.getWL(), pacsImg.getWW(), imgInfo);
					} else {
						if (pacsImg.getBitsallocated() == 8) {
							pacsImg.decodeJpegWindowingFile(filePath, pacsImg.getWL(), pacsImg.getWW(), imgInfo);
						} else {
							pacsImg.decodeJpegFile(filePath, pacsImg.getWL(), pacsImg.getWW(), imgInfo);
						}
					}
				}
				}
			});
			
			// The flag is set first because dismiss invokes the listener below, which reads it.
			colorMapDone.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					isColorMapDone = true;
					colorMapPopup.dismiss();
				}
			});
			
			
			colorMapPopup = new PopupWindow(context);
			colorMapPopup.setBackgroundDrawable(new BitmapDrawable());
			colorMapPopup.setContentView(colorMapPopupView);
			colorMapPopup.setTouchable(true);
			colorMapPopup.setFocusable(true);
			colorMapPopup.setOutsideTouchable(true);
			// When the popup closes without Done (Cancel or an outside touch), the map type saved
			// at opening is put back and the image is decoded again. The flag is cleared on either
			// path, so the next opening starts in the not-done state.
			colorMapPopup.setOnDismissListener(new PopupWindow.OnDismissListener(){

				@Override
				public void onDismiss() {					
					if (!isColorMapDone) {
						CorePACSManager manger = CorePACSManager.getInstance();
						CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
						ImageInfo imgInfo = (ImageInfo)list.get(currViewIndex);
						
						useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
						if (useColorMapping) {
							pacsImg.setColorMapType(colorMapTableViewPreIndex);
							
							String filePath = currImageFilePath;
							int contentsType = idManager.getDownloadContentsType(manger.getSeriesInfo().modality, imgInfo, manger.useRawdownload());
							SizeF size = getAspectFitScale(idManager.imageWidthMax, idManager.imageWidthMax, imgInfo.width, imgInfo.height);
							if (manger.useRawdownload() && contentsType == 1) {
								pacsImg.decodeRawFile(filePath, (int)size.width, (int)size.height, pacsImg.getWL(), pacsImg.getWW(), imgInfo);
							} else {
								if (pacsImg.getBitsallocated() == 8) {
									pacsImg.decodeJpegWindowingFile(filePath, pacsImg.getWL(), pacsImg.getWW(), imgInfo);
								} else {
									pacsImg.decodeJpegFile(filePath, pacsImg.getWL(), pacsImg.getWW(), imgInfo);
								}
							}
						}
					}
					isColorMapDone = false;
				}
			});
			
			colorMapCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					colorMapPopup.dismiss();
				}
			});
			
			// Fetches the current study's comments on a worker thread and shows them on the UI
			// thread.
			OnClickListener commentsBtnListener = new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final CorePACSManager manager = CorePACSManager.getInstance();
					boolean isViewAdd = false;
					isCommentViewVisible = true;
					commentTextView.setText("");
					if (manager.getIsMyFolder()) {
						isViewAdd = false;
					}
				
					if (isViewAdd) {
						commentTextView.setText(manager.getCurrentStudyInfo().study_comments);
						studyCommentView.setVisibility(View.GONE);
					} else {
						// The network call runs off the UI thread, and its result code reaches the
						// posted runnable through the res field. A non-zero code is turned into a
						// classification and a description through the manager and reported with
						// dialog -1; zero fills the text and shows the panel.
						final PACSClientGetStudyComments sc = new PACSClientGetStudyComments();
						new Thread(new Runnable() {
							@Override
							public void run() {
								String studyKey = "";
								if (v == comments_btn) {
									studyKey = manager.getCurrentStudyInfo().study_key;
								} else {
									studyKey = manager.getCurrentStudyInfo().study_key;
								}
								
								res = sc.getStudyComments(studyKey);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (res != 0) {
											Bundle data = CorePACSManager.getInstance().getErrorMessage(res);
											mErrorType = data.getString("Classification");
											mErrorMessage = data.getString("Description");
											listener.showDialog(-1);
										} else {
											commentTextView.setText(sc.getStudyComments());
											studyCommentView.setVisibility(View.VISIBLE);
										}
									}
								});
							}
						}).start();
					}
				}
			};
			
			// 검색 데이터 존재 없을 시, 아래 layout을 보여준다. 
			noselectstudy = new LinearLayout(fcontext);
			// Centres the notice that appears when no study images are available.
			noselectstudy.setGravity(Gravity.CENTER);
			View noselectstudyTextView = mInflater.inflate(R.layout.nostudy, null, false);
			noselectstudy.addView(noselectstudyTextView);
			
			//로딩 중일때, 아래 layout을 보여준다.
			loadingView = new LinearLayout(fcontext);
			loadingView.setGravity(Gravity.CENTER);
			// Hidden until a pixel data request is running; onDownLoadDataCompleted hides it
			// again.
			loadingView.setVisibility(GONE);
			View ploadView = mInflater.inflate(R.layout.loadingview, null, false);
			loadingView.addView(ploadView);

			// comments 보여줄 때
			studyCommentView = new LinearLayout(fcontext);
			studyCommentView.setGravity(Gravity.CENTER);
			// ARGB colour with alpha 0x50, which is roughly 31 % opaque black, so the image stays
			// visible behind the comments.
			studyCommentView.setBackgroundColor(Color.parseColor("#50000000"));
			studyCommentView.setVisibility(GONE);
			// A clickable layer consumes touches, so taps on the panel do not reach the image view
			// below it.
			studyCommentView.setClickable(true);
			
			final View studyComment = mInflater.inflate(R.layout.study_comment, null);
			final LinearLayout study_comment_rootVeiw = (LinearLayout)studyComment.findViewById(R.id.study_comment_rootVeiw);
			
			// Posted so that it runs after layout. 295 x 211 dp are converted to pixels; at a
			// density of 2, for example, that is 590 x 422 px.
			study_comment_rootVeiw.post(new Runnable(){
				@Override
				public void run() {					
					int dpWidth 	= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 295,fcontext.getResources().getDisplayMetrics());
					int dpHeight 	= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 211,fcontext.getResources().getDisplayMetrics());
					LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
							dpWidth,
							dpHeight
						);
					study_comment_rootVeiw.setLayoutParams(l2);
				}
			});
			
			commentTextView = (TextView)studyComment.findViewById(R.id.comment);
			studyCommentsCloseBtn = (Button)studyComment.findViewById(R.id.studyCommentsCloseBtn);
			studyCommentsCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					studyCommentView.setVisibility(View.INVISIBLE);
					isCommentViewVisible = false;
				}
			});
			studyCommentView.addView(studyComment);
			
			rootVeiw.addView(noselectstudy);
			rootVeiw.addView(loadingView);
			rootVeiw.addView(studyCommentView);
			
			// Posted because rootVeiw has its real size only after layout; the three overlay
			// layers are then sized to cover it exactly.
			rootVeiw.post(new Runnable(){
				@Override
				public void run() {					
					FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
							rootVeiw.getWidth(),
							rootVeiw.getHeight()
						);
					noselectstudy.setLayoutParams(l);
					loadingView.setLayoutParams(l);
					studyCommentView.setLayoutParams(l);
				}
			});
			
			comments_btn = (Button)findViewById(R.id.commentBtn);
			comments_btn.setOnClickListener(commentsBtnListener);
			speedBar = (SpeedBar) findViewById(R.id.speed_bar); // Speed Bar (속도 조절바)
			speedBar.setListener(this); // speedBar에 이벤트 리스너 등록.
			
			cine_mode = (ImageView) findViewById(R.id.cine_mode);
			
			bgProgress = (PACSProgress) findViewById(R.id.bgProgress); // Background Progress Bar
			if (bgProgress != null) {
				// Positions passed later are fractions such as currBgIndex / imgTotal, so the
				// maximum is 1.
				bgProgress.setMax(1);
			}
			bfProgress = (PACSSeekBar) findViewById(R.id.seekBar); // Normal Progress Bar
			bfProgress.setPACSSeekBarListener(this);
			bfProgress.setHandlerTopMargin(-3);
			ptname_lbl = (OutlineTextView) findViewById(R.id.ptNameLbl);
			pid_lbl = (TextView) findViewById(R.id.ptIdLbl);
			date_lbl = (TextView) findViewById(R.id.dateLbl);
			srsCnt_lbl = (TextView) findViewById(R.id.srsNoLbl);
			imgCnt_lbl = (TextView) findViewById(R.id.imgNoLbl);
			frmNoLbl = (TextView) findViewById(R.id.frmNoLbl);
			scale_lbl = (TextView) findViewById(R.id.scale);
			zoomfactor_lbl = (TextView) findViewById(R.id.zoom1);
			level_lbl = (TextView) findViewById(R.id.windowLevel);
			width_lbl = (TextView) findViewById(R.id.windowWidth);
			modeInfo_lbl = (TextView) findViewById(R.id.hu);
			modeInfo_lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

			loading = (ProgressBar) findViewById(R.id.loading);
			bgcnt_lbl = (TextView) findViewById(R.id.bgcnt);
			
			scrollBar = (VerticalScrollBar) findViewById(R.id.scrollBar);
			// viewChange later replaces this maximum with the image count.
			scrollBar.setViewMax(1);
			scrollBar.setVisibility(INVISIBLE);
			
			progressType = -1;
			// No progress controls are visible at first; setCineMode calls setProgressType again
			// once an image is shown.
			setProgressType(PROGRESS_TYPE_NONE);
			
			if (manager.getSeriesList() != null) {
				if ((manager.getImageList() == null) || manager.getImageList().size() == 0) {
					Util.HLog("error", "kcw3804 >> Image List Zero !!");
				} else {
					list = manager.getImageList();
					// Uses the same formula as SpeedProgressViewChanged, applied to the speed
					// bar's current position.
					cineTimeDelay = ((0.97f) * ((1.0f - (speedBar.getSpeed()))) + 0.03f) * 1000f;			
					scrollTimeDelay = 3000;
					imgView.post(new Runnable() { //Layout이 완료가 된 후에 viewChanger의 호출이 필요하며 post를 이용한다.
						@Override
						public void run() {
							viewChange();
						}
					});
				}
			}
		}

	}

	public void onDestroy(){
		// Stops cine and asks the background loops to quit at their next check, then releases the
		// image. imgView is null afterwards, so no method that touches it may run after this call.
		stopTimer(cineTimer);
		isStopBgDown = true;
		imgView = null;
		if(pacsImg != null){
			pacsImg.recycle();
			pacsImg = null;
		}
	}
	
	public void cancel() {
		// Holds the same monitor as onDownLoadFileCompleted, so no completion callback can run
		// between stopping playback and clearing the pending background downloads.
		synchronized(this) {
			stopTimer(cineTimer);
			if(isPlay) setPlay(false);
			CorePACSImageDownloadManager idlManager = CorePACSImageDownloadManager.getInstance();
			idlManager.clearBackDownload();
			isStopBgDown = true;
		}
	}
	
	public void onStart(){
		// Posted like the first load in init, so viewChange runs after the view has been laid out.
		imgView.post(new Runnable() {
			@Override
			public void run() {
				viewChange();
			}
		});
	}

	// ImageLevel(W/L) 초기화
	private void initImageViewer(){
		// Empty viewer state, used when there are no images, no study or no series, and when
		// viewChange throws. It stops playback, clears the image and every overlay label, disables
		// all tool buttons and shows the no-study layer. All toolbar buttons must already exist
		// when it runs.
		setViewMode(View_Mode_Viewer);
		loadingView.setVisibility(GONE);
		loading.setVisibility(GONE);
		setPlay(false);
		setCineMode(false);
		setProgressType(PROGRESS_TYPE_NONE);
		isHiddenLoading = true;
		
		imgView.setImageBitmap(null);
		colorMapBtn.setEnabled(false);
		resetBtn.setEnabled(false);
		windowingBtn.setEnabled(false);// WW/WL
		huBtn.setEnabled(false);
		caliperBtn.setEnabled(false); 
		cineModeBtn.setEnabled(false);
		captureBtn.setEnabled(false);
		comfirmBtn.setEnabled(false);
		overlayBtn.setEnabled(false);
		reportBtn.setEnabled(false);
		wwlPresetBtn.setEnabled(false);
		angle2dBtn.setEnabled(false);
		coddAngleBtn.setEnabled(false);
		eMailBtn.setEnabled(false);
		// The e-mail button is hidden for one specific CustomMode value of the manager.
		if (CorePACSManager.CustomMode.equals("SNUH")) {
			eMailBtn.setVisibility(View.GONE);
		}
		mPager.setEnabled(false);
		
		last_btn.setVisibility(View.GONE); // last btn
		first_btn.setVisibility(View.GONE); // first btn
		play_pause_btn.setVisibility(View.GONE); // play_pause btn
		ptname_lbl.setText(""); // 환자명 / 나이 / 성별
		pid_lbl.setText(""); // 환자명 id
		date_lbl.setText(""); // 날짜 및 시간
		srsCnt_lbl.setText("");  // 시리즈 개수
		imgCnt_lbl.setText(""); // 현재 이미지 INDEX와 최대 이미지 개수
		frmNoLbl.setText(""); // 프레임 개수
		scale_lbl.setText(""); // 현재 압축률
		zoomfactor_lbl.setText(""); // 현재 계산된 줌 팩터.
		width_lbl.setText("");  // windowing width
		level_lbl.setText(""); // windowing level
		comments_btn.setVisibility(View.GONE);
		bgcnt_lbl.setVisibility(View.GONE); // 백그라운드 다운된 이미지 개수
		speedBar.setVisibility(View.INVISIBLE);
		noselectstudy.setVisibility(VISIBLE);
		mPager.setCurrentItem(0);
	}
	
	/**
	 * Loads the manager's current series into the viewer; an empty list, a missing study, a
	 * missing series or any exception falls back to initImageViewer. Otherwise it rebuilds
	 * wwlInfo, sets button states from the server settings, fills the overlay labels and resets
	 * indices. It then runs ResetButtonClick, writes an opening time log and checks for 3D data
	 * when the server status asks for it. Finally it shows image 0 and starts the background
	 * loops.
	 */
	public void viewChange() {
		final CorePACSManager manager = CorePACSManager.getInstance();
		if (manager != null) {
			try {
				list = manager.getImageList();
				
				if ((list == null) || (list.size() <= 0)) {
					initImageViewer();
				} else {			
					mPager.setEnabled(true);
					mPager.setCurrentItem(0);
					// Windows start from each image's stored values, and lastWL and lastWW take
					// image 0's values.
					wwlInfo = new WindowingInfo(list);
					lastWL = wwlInfo.getWL(0);
					lastWW = wwlInfo.getWW(0);
					view.setClickable(false);
					isHiddenLoading = true;    // isHiddenLoading = Loading이 가리게 되면 ture = 로딩중이면 false
					setPlay(false);   // 현재 재생중일때 = false
					caliperBtn.setEnabled(true);   // Caliper
					lastCaliperEnable = true;
					isStopBgDown = true;   // 백그라운드 중지
					resetBtn.setEnabled(true);  // reset
					overlayBtn.setEnabled(true);  // overlay
					coddAngleBtn.setEnabled(true);  // cobb angle
					angle2dBtn.setEnabled(true);  // angle 2d
					PACSClientServerStoredInfo info = manager.getServerStoredInfo();
					// E-mail follows the server flag. The report button needs four things: the
					// server allows reports, the study has a report, its exam status is at least
					// the server's display threshold, and the study is not from My Folder. Without
					// server info, both buttons stay disabled.
					if(info != null){
						StudyInfo studyInfo1 = manager.getCurrentStudyInfo();
						int display_reporticon_status = manager.getServerStoredInfo().display_ReportIcon_status;
						int exam_stat = studyInfo1.examstat;
						if(info.useEMail){
							eMailBtn.setEnabled(true);
						}else{
							eMailBtn.setEnabled(false);
						}
						if(info.useReport && studyInfo1.hasreport && exam_stat >= display_reporticon_status && !manager.getIsMyFolder()){
							reportBtn.setEnabled(true);
						}else{
							reportBtn.setEnabled(false);
						}
					}else{
						eMailBtn.setEnabled(false);
						reportBtn.setEnabled(false);
					}
					if (manager.getUseCapture()) {
						setCaptureBtnsVisible(CAPTURE_MODE_CAPTURE);
					} else {
						setCaptureBtnsVisible(CAPTURE_MODE_NONE);
					}
					noselectstudy.setVisibility(GONE);
					// A new CorePACSImage is created for each load and reports decoded bitmaps
					// back to decodeJpegFile.
					pacsImg = new CorePACSImage(context);
					pacsImg.setPACSImageDecodeJpegFileListener(this);
					StudyInfo studyInfo = manager.getCurrentStudyInfo();
					if (studyInfo == null) {
						initImageViewer();
					} else {
						// The comment button is visible only for studies with comments, outside My
						// Folder, and while the overlay is on.
						if (studyInfo.hasStudyComments && !manager.getIsMyFolder()) {
							if (isOverlay) {
								comments_btn.setVisibility(View.VISIBLE); 
							} else {
								comments_btn.setVisibility(View.INVISIBLE);
							}
						} else {
							comments_btn.setVisibility(View.INVISIBLE);
						}
						
						SeriesInfo seriesInfo = manager.getSeriesInfo();
						if (seriesInfo == null) {
							initImageViewer();
						} else {
							pacsImg.setModlity(seriesInfo.modality);
							setModality(seriesInfo.modality);
							String ptname = studyInfo.ptname;
							String age = studyInfo.age;
							String sex = studyInfo.sex;
							
							// setTotalIamgeCount sets imgTotal and enables the cine button only
							// for more than one image; the scroll bar gets the same count.
							setTotalIamgeCount(list.size());
							scrollBar.setMax(list.size());
							scrollBar.setPosiotion(0);

							// Missing fields become empty text; for example, name "P", age "30"
							// and no sex give "P / 30 / ".
							if (ptname == null) ptname = "";
							if (age == null) age = "";
							if (sex == null) sex = "";
							
							ptname_lbl.setText(ptname + " / " + age + " / " + sex);
							pid_lbl.setText(studyInfo.ptid);
							date_lbl.setText(studyInfo.datetime);
							// The manager's series index is zero-based and is shown one-based; for
							// example, index 0 of 3 series gives "Srs : 1/3".
							int i = manager.getSeriesIndex() + 1;
							srsCnt_lbl.setText("Srs : " + i  + "/" + studyInfo.seriescnt);
							
							if (speedBar.getVisibility() == View.VISIBLE) speedBar.setVisibility(View.INVISIBLE);
							if (toolbar.getVisibility() == View.VISIBLE) toolbar.setVisibility(View.INVISIBLE);
							
							currViewIndex = 0;
							imgView.setImageBitmap(null);
							imgView.setImageInfoWithModality(null, null);
							bgDownloadCnt = 0;
							currViewIndex = 0;
							currFrameIndex = 0;
							isHiddenLoading = false;
							// Image 0 is loaded directly below, so the background loop starts at
							// index 1.
							currBgIndex = 1;
							isStopBgDown = false;
							// Runs after the indices are reset, because it reads currViewIndex and
							// list and may itself reload the image and restart background loading.
							this.ResetButtonClick();
							
							// The true flag marks the opening of the series.
							// onDownLoadFileCompleted writes the matching false entry when the
							// last background image, or the only image of a one-image series,
							// arrives.
							PACSClientWriteTimeLog log = new PACSClientWriteTimeLog();
							log.writeTimeLog(studyInfo.uid, seriesInfo.uid, true);
							CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
							// The 3D tab button is updated only when the server status selection
							// is 1; other selections leave it as it was.
							if (serverStatus.selectedIndex == 1) {

								boolean use3D = false;
								if (manager.getUserProfile() != null) {
									use3D = manager.getUserProfile().use3D;
								}
								
								// CT, MR 시리즈는 TCS 서버에 3D 데이터가 있는지 확인하여 3D 탭 버튼을 설정한다.
								if (!manager.getIsMyFolder() && use3D && (seriesInfo.modality.equalsIgnoreCase("CT") || seriesInfo.modality.equalsIgnoreCase("MR"))) {
									final PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
									if (serverInfo != null) {
										// The server check runs on a worker thread. Its result
										// sets the tab button and isEnable3D back on the UI
										// thread, where 0 means the data exists.
										new Thread(new Runnable() {
											@Override 
											public void run() {
												
												CorePACSManager manager = CorePACSManager.getInstance();
												PACSClient3DViewer DViewer = new PACSClient3DViewer();
												res = DViewer.checkDataInTCSServer(serverInfo.tcs_server, manager.getCurrentStudyInfo().uid, manager.getSeriesInfo().uid);

												if (res != 0) {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															listener.setViewerTabbutton(false);
															isEnable3D = false;
														}
													});
												} else {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															listener.setViewerTabbutton(true);
															isEnable3D = true;
														}
													});
												}
											}
										}).start();
									} else {
										listener.setViewerTabbutton(false);
										isEnable3D = false;
									}
								} else {
									listener.setViewerTabbutton(false);
									isEnable3D = false;
								}
							}
							
							// With useParam false, viewImageAtIndex uses image 0's stored window,
							// so the zeros passed here are never applied.
							viewImageAtIndex(currViewIndex, currFrameIndex, 0, 0, false);
							startBackgroundDownload();
							if (frameCount > 1) {
								currMBgIndex = 1;
								
								startMultiBackgroundDownload();
							}
							
							bfProgress.setPosiotion(0);
							// For example, currBgIndex 1 of 20 images puts the background bar at
							// 0.05.
							bgProgress.setPosition((float)currBgIndex / imgTotal);
						}
					}
				}
			} catch (Exception e) {
				// Any failure during loading leaves the empty viewer in place of a half-filled
				// one.
				initImageViewer();
				e.printStackTrace();
				Util.HLog("error", "" + e);
			}
		}
	}
	
	/**
	 * Shows frame frameImdex of image index. It first updates pacsImg, the toolbar and the labels
	 * for that image, then asks the download manager for the file. A returned path is decoded
	 * here; null means the file arrives later through onDownLoadFileCompleted with downType 1. A
	 * decode that yields no bitmap is treated as a broken cache file, which is removed and
	 * requested again. With useParam false, the image's stored window replaces wl and ww.
	 */
	private void viewImageAtIndex(int index, int frameImdex, int wl, int ww, boolean useParam) {
		CorePACSManager manger = CorePACSManager.getInstance();
		CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
		
		list = manger.getImageList();
		if (list != null) {
			// index must be valid for list; callers clamp it to 0..imgTotal - 1 beforehand.
			ImageInfo imgInfo = list.get(index);
			if (imgInfo != null) {
				if (!useParam) {
					wl = imgInfo.windowcenter;
					ww = imgInfo.windowwidth;
				}
				SeriesInfo seriesInfo = manger.getSeriesInfo();
				pacsImg.updateState(imgInfo, seriesInfo.modality);
				
				chageImageUpdateBtn();
				// frameCount changes here, before setCineMode reads it, so the cine type follows
				// the newly loaded image.
				frameCount = imgInfo.framecnt;
				CorePACSManager manager = CorePACSManager.getInstance();
				imgView.setImageInfoWithModality(imgInfo, manager.getSeriesInfo().modality);
				if (cineType == CINE_TYPE_SINGLE) {
					setCineMode(true);
				} else {
					setCineMode(false);
				}
				int i = index + 1;
				// For example, index 4 of 20 gives "Img : 5/20", and frame 0 of a one-frame image
				// gives "Frame : 1/1".
				imgCnt_lbl.setText("Img : " + i  + "/" + imgTotal);
				frmNoLbl.setText("Frame : " + (frameImdex +1) +"/" +frameCount);
				wwlInfo.replaceWWL(index, wl, ww); //-> 여기는 원본 WW, WL을 세팅하는 부분
				useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
				if (!isPlay) {
					colorMapBtn.setEnabled(useColorMapping);
				}
				// The target size fits the image inside a square of imageWidthMax, with the width
				// rounded up to a multiple of 4.
				SizeF size = getAspectFitScale(idManager.imageWidthMax, idManager.imageWidthMax, imgInfo.width, imgInfo.height);
				ImageDownUserInfo userData = new ImageDownUserInfo();
				userData.imgInfo = imgInfo;
				// downType 1 routes the completion to the viewer case of onDownLoadFileCompleted.
				userData.downType = 1;
				loading.setVisibility(VISIBLE);
				int contentsType = idManager.getDownloadContentsType(manger.getSeriesInfo().modality, imgInfo, manger.useRawdownload());
				String filePath = null;
				
				// My Folder requests pass 1 and the stored window. Outside My Folder, 16-bit
				// images without raw download are requested at the wanted window with contents
				// type 0, so each window has its own file; every other case uses the stored window
				// and the computed contents type.
				if (manger.getIsMyFolder()) {
					userData.isMyFolder = true;
					filePath = idManager.downloadImageFile(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, frameImdex, 1, contentsType, imgInfo.dicomfilepath, PACSImageTabView.this, userData);
				} else {
					if (imgInfo.bitsallocated == 16 && !manger.useRawDownload) {
						filePath = idManager.downloadImageFile(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameImdex, 0, 0, imgInfo.dicomfilepath, PACSImageTabView.this, userData);
					} else {
						filePath = idManager.downloadImageFile(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, frameImdex, 0, contentsType, imgInfo.dicomfilepath, PACSImageTabView.this, userData);
						Util.HLog("info", "viewimage :  " + filePath);
					}
				}

				if (filePath != null) {
					Bitmap bitmap = null;
					loading.setVisibility(INVISIBLE);
					isHiddenLoading = true;
					currImageFilePath = filePath;
					Util.HLog("info", "syhan filePath = " + filePath);
					// Raw pixels are decoded when raw download is on and the contents type is 1;
					// otherwise the file is decoded as JPEG, using the windowing variant for 8-bit
					// data.
					if (manger.useRawdownload() && (contentsType == 1) ) {
						bitmap = pacsImg.decodeRawFile(filePath, (int)size.width, (int)size.height, wl, ww, imgInfo);
					} else {
						if (pacsImg.getBitsallocated() == 8) {
							bitmap = pacsImg.decodeJpegWindowingFile(filePath, wl, ww, imgInfo);
						} else {
							bitmap = pacsImg.decodeJpegFile(filePath, wl, ww, imgInfo);
						}
					}
					
					if (bitmap == null) {
						// 캐시 파일이 깨져 있으면 삭제 후 다시 다운로드한다.
						if (manger.getIsMyFolder()) {
							// The removeCache arguments repeat the branch of the download call
							// above, so the entry removed is the same one that failed to decode.
							idManager.removeCache(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameImdex, 1, contentsType);
						} else {
							if (imgInfo.bitsallocated == 16 && !manger.useRawDownload) {
								idManager.removeCache(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameImdex, 0, 0);
							} else {
								idManager.removeCache(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, frameImdex, 0, contentsType);
							}
						}
						
						// A fresh request object is used. The new file comes back through
						// onDownLoadFileCompleted, so the path returned by these calls is not
						// needed here.
						userData = new ImageDownUserInfo();
						userData.imgInfo = imgInfo;
						userData.downType = 1;
						if (manger.getIsMyFolder()) {
							idManager.downloadImageFile(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, frameImdex, 1, contentsType, imgInfo.dicomfilepath, PACSImageTabView.this, userData);
						} else {
							if (imgInfo.bitsallocated == 16 && !manger.useRawDownload) {
								idManager.downloadImageFile(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameImdex, 0, 0, imgInfo.dicomfilepath, PACSImageTabView.this, userData);
							} else {
								idManager.downloadImageFile(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, frameImdex, 0, contentsType, imgInfo.dicomfilepath, PACSImageTabView.this, userData);
							}
						}
					}
				}
				// Applies pacsImg's own current window again and shows it, whatever the decode
				// produced.
				pacsImg.changeWWL(pacsImg.getWL(),pacsImg.getWW());  //-> 변경 되는 WW, WL 
				wwlInfo.replaceWWL(index, wl, ww); //-> 여기는 원본 WW, WL을 세팅하는 부분
				width_lbl.setText("W:" + pacsImg.getWW());
				level_lbl.setText("L:" + pacsImg.getWL());
			}
		}
	}
	
	/**
	 * Requests an image's pixel data at the given window rather than a rendered file. The loading
	 * cover stays up until onDownLoadDataCompleted decodes the data with the wl and ww stored in
	 * userData. The windowing button and preset use this for images whose cached file lacks that
	 * window.
	 */
	private void viewWWLImageAtIndex(int index, int frameImdex, int wl, int ww) {
		CorePACSManager manger = CorePACSManager.getInstance();
		list = manger.getImageList();
		
		ImageInfo imgInfo = list.get(index);
		if (imgInfo != null) {
			ImageDownUserInfo userData = new ImageDownUserInfo();
			loadingView.setVisibility(View.VISIBLE);
			userData.imgInfo = imgInfo;
			userData.downType = 1;
			userData.wl = wl;
			userData.ww = ww;
			CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();
			SizeF size = getAspectFitScale(imgManager.imageWidthMax, imgManager.imageWidthMax, imgInfo.width, imgInfo.height);
			imgManager.downloadImageData(imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameImdex, 1, imgInfo.dicomfilepath, PACSImageTabView.this, userData);
		}
	}
	
	/**
	 * Posts the image loop at most once, 30 ms later. isPostDownBg stays true until the loop
	 * finishes or pauses on a missing file.
	 */
	private void startBackgroundDownload() {
		if (!isPostDownBg) {
			isPostDownBg = true;
			downBgHandler.postDelayed(downBgRunnable, 30);
		}
	}
	
	private void startMultiBackgroundDownload() {
		if (!isPostMDownBg) {
			isPostMDownBg = true;
			downMBgHandler.postDelayed(downMBgRunnable, 30);
		}
	}
	
	/**
	 * One handler for the frame loop and one for the image loop, both on the thread that created
	 * this view.
	 */
	private Handler downMBgHandler = new Handler();
	private Handler downBgHandler = new Handler();
	
	/**
	 * Background image loop. Starting at currBgIndex, it requests each remaining image and moves
	 * on whenever the manager returns a path. The first null path pauses the loop: it records how
	 * far it got and returns. The downType 2 completion then advances currBgIndex and posts the
	 * loop again.
	 */
	private Runnable downBgRunnable = new Runnable() {
		@Override
		public void run() {
			CorePACSManager manager = CorePACSManager.getInstance();
			CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
			int orgIndex = currBgIndex;
			if (list == null) {
				Util.HLog("error", "downBgRunnable :: c = list == null");
				isPostDownBg = false;
			} else {
				int i;
				if (currBgIndex < list.size()) {
					for (i = currBgIndex; i < list.size(); i++) {
						// A stop request ends the loop and is consumed, so the next start runs
						// normally.
						if (isStopBgDown) {
							isStopBgDown = false;
							isPostDownBg = false;
							return ;
						}
						
						ImageInfo imageinfo = list.get(i);
						ImageDownUserInfo userData = new ImageDownUserInfo();
						userData.imgInfo = imageinfo;
						userData.downType = 2;
						userData.isMyFolder = manager.getIsMyFolder();
						SizeF size = getAspectFitScale(idmanager.imageWidthMax, idmanager.imageWidthMax, imageinfo.width, imageinfo.height);
						idmanager.getDownloadContentsType(manager.getSeriesInfo().modality, imageinfo, manager.useRawdownload());
						String filePath;
						if (manager.getIsMyFolder()) {
							filePath = idmanager.backgroundDownloadImageFile(manager.getCurrentStudyInfo(), imageinfo.uid, (int)size.width, (int)size.height, imageinfo.windowcenter, imageinfo.windowwidth, 0, 1, imageinfo.contentType, imageinfo.dicomfilepath, PACSImageTabView.this, userData, 0);
						} else {
							// Only 16-bit images without raw download are requested at a window
							// from wwlInfo, with contents type 0, as in viewImageAtIndex.
							if (manager.useRawDownload == true || imageinfo.bitsallocated != 16) {
								filePath = idmanager.backgroundDownloadImageFile(manager.getCurrentStudyInfo(), imageinfo.uid, (int)size.width, (int)size.height, imageinfo.windowcenter, imageinfo.windowwidth, 0, 0, imageinfo.contentType, imageinfo.dicomfilepath, PACSImageTabView.this, userData, 0);
							} else {
								int windowingWW = wwlInfo.getWW(currBgIndex);
								int windowingWL = wwlInfo.getWL(currBgIndex);
								filePath = idmanager.backgroundDownloadImageFile(manager.getCurrentStudyInfo(), imageinfo.uid, (int)size.width, (int)size.height, windowingWL, windowingWW, 0, 0, 0, imageinfo.dicomfilepath, PACSImageTabView.this, userData, 0);
							}
						}

						if (filePath == null) {
							// Progress moves only when this run got past its starting index; for
							// example, starting at 3 and pausing at 6 of 20 shows "6/20" and 0.3.
							if (orgIndex != i) {
								currBgIndex = i;
								float position = (float)currBgIndex / imgTotal;
								bgProgress.setPosition(position);
								switch(progressType) {
									case PROGRESS_TYPE_SINGER:
									case PROGRESS_TYPE_VIEWER:
										String str = new String(currBgIndex + "/" + imgTotal);
										bgcnt_lbl.setText(str);
										break;
								}
							}
							isPostDownBg = false;
							return;
						}
					}
	
					// The loop ran to the end, so currBgIndex equals list.size(); for example, 20
					// of 20 gives position 1.0.
					currBgIndex = i;
					float position = (float)currBgIndex / imgTotal;
					bgProgress.setPosition(position);
					
					switch(progressType) {
						case PROGRESS_TYPE_SINGER:
						case PROGRESS_TYPE_VIEWER:
							String str = new String(currBgIndex + "/" + imgTotal);
							bgcnt_lbl.setText(str);
							bfProgress.setBackgroundPosiotion(position);
							break;
						case PROGRESS_TYPE_MULTY:
							str = new String(currMBgIndex + "/" + frameCount);
							bgcnt_lbl.setText(str);
							bfProgress.setBackgroundPosiotion(position);
							break;
					}
					isPostDownBg = false;
				} else {
					// Nothing is left to fetch when the loop starts, so the background bar is
					// hidden.
					bgProgress.setVisibility(View.INVISIBLE);
					isPostDownBg = false;
				}
			}
		}
	};

	/**
	 * Frame loop for the current image. It follows the same pattern as the image loop, but runs
	 * over frame numbers currMBgIndex..frameCount - 1 and uses downType 3. It also returns when
	 * its posted flag is false or a stop is requested.
	 */
	private Runnable downMBgRunnable = new Runnable() {
		@Override
		public void run() {
			CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
			CorePACSManager manager = CorePACSManager.getInstance();
			int orgIndex = currMBgIndex;
			int i;
			if(list != null){
				for (i = currMBgIndex; i < frameCount; i++) {
					if (!isPostMDownBg) {
						bgProgress.setVisibility(INVISIBLE);
						return ;
					}
					
					if (isStopBgDown) {
						isStopBgDown = false;
						isPostMDownBg = false;
						bgProgress.setVisibility(INVISIBLE);
						return ;
					}
					
					// Every frame belongs to the image at currViewIndex, and the frame number i is
					// the index argument of the download call.
					ImageInfo imageinfo = list.get(currViewIndex);
					ImageDownUserInfo userData = new ImageDownUserInfo();
					userData.imgInfo = imageinfo;
					userData.downType = 3;
					userData.isMyFolder = manager.getIsMyFolder();
					SizeF size = getAspectFitScale(idmanager.imageWidthMax, idmanager.imageWidthMax, imageinfo.width, imageinfo.height);
					idmanager.getDownloadContentsType(manager.getSeriesInfo().modality, imageinfo, manager.useRawdownload());
					String filePath = null;
					if (manager.getIsMyFolder()) {
						filePath = idmanager.backgroundDownloadImageFile(manager.getCurrentStudyInfo(), imageinfo.uid, (int)size.width, (int)size.height, lastWL, lastWW, i, 1, 0, imageinfo.dicomfilepath, PACSImageTabView.this, userData, 0);
					} else {
						if (manager.useRawDownload == true || imageinfo.bitsallocated != 16) {
							filePath = idmanager.backgroundDownloadImageFile(manager.getCurrentStudyInfo(), imageinfo.uid, (int)size.width, (int)size.height, imageinfo.windowcenter, imageinfo.windowwidth, i, 0, 0, imageinfo.dicomfilepath, PACSImageTabView.this, userData, 0);
						} else {
							int windowingWW = wwlInfo.getWW(currBgIndex);
							int windowingWL = wwlInfo.getWL(currBgIndex);
							filePath = idmanager.backgroundDownloadImageFile(manager.getCurrentStudyInfo(), imageinfo.uid, (int)size.width, (int)size.height, windowingWL, windowingWW, i, 0, 0, imageinfo.dicomfilepath, PACSImageTabView.this, userData, 0);
						}
					}
					
					if (filePath == null) {
						if (orgIndex != i) {
							currMBgIndex = i;
							// For example, pausing at frame 4 of 8 gives 0.5.
							float position = (float)currMBgIndex / frameCount;
							bgProgress.setPosition(position);
							switch(progressType) {
								case PROGRESS_TYPE_VIEWER:
									String str;
									str = new String(currBgIndex + "/" + imgTotal);
									bgcnt_lbl.setText(str);
									break;
								case PROGRESS_TYPE_MULTY:
									str = new String(currMBgIndex + "/" + frameCount);
									bgcnt_lbl.setText(str);
									bfProgress.setBackgroundPosiotion(position);
									break;
							}
						}
						isPostMDownBg = false;
						return ;
					}
				}
		
				currMBgIndex = i;
				float position = (float)currMBgIndex / frameCount;
				bgProgress.setPosition(position);
		
				switch(progressType) {
					case PROGRESS_TYPE_VIEWER:
						String str = new String(currBgIndex + "/" + imgTotal);
						bgcnt_lbl.setText(str);
						break;
					case PROGRESS_TYPE_MULTY:
						str = new String(currMBgIndex + "/" + frameCount);
						bgcnt_lbl.setText(str);
						bfProgress.setBackgroundPosiotion(position);
						break;
				}
				isPostMDownBg = false;
			}else{
				isPostMDownBg = false;
			}

		}
	};
	
	/**
	 * Returns the viewer to its default state. It leaves windowing, HU or capture mode with
	 * buttons restored, resets the colour map, zoom, overlay, cine speed and playback, and puts
	 * the window back to the list's values. If the current image's stored window differed from
	 * lastWL and lastWW, background files are fetched again. Nothing happens for an empty list.
	 */
	void ResetButtonClick() {
		if (list == null || list.size() <= 0) {
			return;
		}
		
		if (viewMode == View_Mode_Windowing) { 
			caliperBtn.setEnabled(true);
			huBtn.setEnabled(lastHUEnable);
			cineModeBtn.setEnabled(lastCine);
			bfProgress.setEnabled(true);
			first_btn.setEnabled(true);
			play_pause_btn.setEnabled(true);
			last_btn.setEnabled(true);
			angle2dBtn.setEnabled(true);
			coddAngleBtn.setEnabled(true);
		} else if (viewMode == View_Mode_Hu) {
			
			caliperBtn.setEnabled(true);
			huBtn.setEnabled(lastHUEnable);
			cineModeBtn.setEnabled(lastCine);
			bfProgress.setEnabled(true);
			first_btn.setEnabled(true);
			play_pause_btn.setEnabled(true);
			last_btn.setEnabled(true);
			angle2dBtn.setEnabled(true);
			coddAngleBtn.setEnabled(true);
		}  else if (viewMode == View_Mode_Capture) {
			huBtn.setEnabled(lastHUEnable);
			cineModeBtn.setEnabled(lastCine);
			windowingBtn.setEnabled(lastWindowingEnable);
			setCaptureBtnsVisible(CAPTURE_MODE_CAPTURE);
		}
	
		ImageInfo imgInfo = list.get(currViewIndex);
		useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
		if (useColorMapping) {
			pacsImg.setColorMapType(0);
		}
		
		imgView.setUseCapture(false);
		setViewMode(View_Mode_Viewer);
		setOverlay(true);
		imgView.resetImage1();
		cineTimeDelay = ((0.97f) * ((1.0f - (speedBar.getSpeed()))) + 0.03f) * 1000f;			
		setCineMode(false);
		setPlay(false);
		
		if (speedBar.getVisibility() == View.VISIBLE) speedBar.setVisibility(View.INVISIBLE);
		if (toolbar.getVisibility() == View.VISIBLE) toolbar.setVisibility(View.INVISIBLE);
		
		boolean isBGDown = false; // ImageLevel(ww,wl)이 변경되었는지 여부
		// Compared before lastWL and lastWW are overwritten below; computing it afterwards would
		// make it false.
		if ((imgInfo.windowcenter != lastWL) || (imgInfo.windowwidth != lastWW)) {
			isBGDown = true;
		}
		
		if (pacsImg != null) {
			// Only images that support windowing take this path. Rebuilding wwlInfo from the list
			// drops every per-image window applied earlier.
			if (pacsImg.useWindowing()) {
				wwlInfo = new WindowingInfo(list);
				pacsImg.changeWWL(wwlInfo.getWL(0),wwlInfo.getWW(0));  //-> 변경되는 WW,WL
				lastWL = pacsImg.getWL();
				lastWW = pacsImg.getWW();
				viewImageAtIndex(currViewIndex, currFrameIndex, lastWL, lastWW, false);
				width_lbl.setText("W:" + pacsImg.getWW());
				level_lbl.setText("L:" + pacsImg.getWL());
			}
		}

		// 이미지 변경 처리 또는 Imagelevel(ww,wl) 변경시 백그라운드 다운로드 처리 수행
		if (isBGDown) {
			isStopBgDown = false;
			bgcnt_lbl.setVisibility(View.VISIBLE);
			// Image 0 is already on screen, so reloading starts at 1 there; from any other image
			// it starts at 0.
			if (currViewIndex == 0) {
				currBgIndex = 1;
			}
			else {
				currBgIndex = 0;
			}
			this.startBackgroundDownload();
			if (frameCount > 1) {
				currMBgIndex = 1;
				startMultiBackgroundDownload();
			}
		}
	}

	/**
	 * Keeps the current window for the current image only. For 16-bit images without raw download,
	 * the image is fetched again at that window. Background loading then restarts from the start
	 * of the list, and multi-frame images restart their frames from frame 1.
	 */
	private void applyButton() {
		pacsImg.getBitsallocated();
		CorePACSManager manager = CorePACSManager.getInstance();
		// Navigation reads wwlInfo, so coming back to this image later shows the applied window.
		wwlInfo.replaceWWL(currViewIndex, pacsImg.getWL(), pacsImg.getWW()); // 원본 wl과 ww를 교체한다.
		
		ImageInfo info = list.get(currViewIndex);
		if (!manager.useRawdownload() && info.bitsallocated == 16) {
			viewImageAtIndex(currViewIndex, currFrameIndex, pacsImg.getWL(), pacsImg.getWW(), true);
			isStopBgDown = false;
		}
		width_lbl.setText("W:" + pacsImg.getWW());
		level_lbl.setText("L:" + pacsImg.getWL());
		
		// For example, on image 0 of 20 the label shows "1/20" and the bar 0.05; on any other
		// image it shows "0/20" and 0.
		if (currViewIndex == 0) {
			currBgIndex = 1;
		}
		else {
			currBgIndex = 0;
		}
	
		String str = new String(currBgIndex + "/" + imgTotal);
		bgcnt_lbl.setText(str);
		bgProgress.setPosition((float)currBgIndex / imgTotal);
		startBackgroundDownload(); 
		if (frameCount > 1) {
			if (currFrameIndex == 0) {
				currMBgIndex = 1;
				
			}
			else {
				 currMBgIndex = 0;
			}
		} else {
			 currMBgIndex = 0;
		}
		
		if (frameCount > 1) {
			currMBgIndex = 1;
			
			startMultiBackgroundDownload();
		}
		// buttonclick is set first so that the dismiss listener does not discard what was just
		// applied.
		if(popup.isShowing()){
			buttonclick = true;
			popup.dismiss();
		}
	}
	
	/**
	 * Like applyButton, but for every image: wwlInfo is rebuilt with the current window for the
	 * whole list, and lastWL and lastWW take that window.
	 */
	private void applyAllButton() {
		lastWL = pacsImg.getWL();
		lastWW = pacsImg.getWW();
		pacsImg.getBitsallocated();
		CorePACSManager manager = CorePACSManager.getInstance();
		wwlInfo = new WindowingInfo(list, lastWL, lastWW);
		
		ImageInfo info = list.get(currViewIndex);
		if (!manager.useRawdownload() && info.bitsallocated == 16) {
			int windowingWW = wwlInfo.getWW(currViewIndex);
			int windowingWL = wwlInfo.getWL(currViewIndex);
			viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
			isStopBgDown = false;
		}
		width_lbl.setText("W:" + pacsImg.getWW());
		level_lbl.setText("L:" + pacsImg.getWL());
		
		if (currViewIndex == 0) {
			currBgIndex = 1;
		}
		else {
			currBgIndex = 0;
		}
	
		String str = new String(currBgIndex + "/" + imgTotal);
		bgcnt_lbl.setText(str);
		bgProgress.setPosition((float)currBgIndex / imgTotal);
		
		startBackgroundDownload();
		if (frameCount > 1) {
			if (currFrameIndex == 0) {
				currMBgIndex = 1;
			}
			else {
				 currMBgIndex = 0;
			}
		}
		else {
			 currMBgIndex = 0;
		}
		
		if (frameCount > 1) {
			currMBgIndex = 1;
			
			startMultiBackgroundDownload();
		}
		if(popup.isShowing()){
			buttonclick = true;
			popup.dismiss();
		}
	}
	
	private void discardButton() {
		// Puts the current image's window from wwlInfo back into pacsImg. The popup's dismiss
		// listener also calls this when no button was used.
		int windowingWW = wwlInfo.getWW(currViewIndex);
		int windowingWL = wwlInfo.getWL(currViewIndex);
		pacsImg.changeWWL(windowingWL, windowingWW);
		imgView.invalidate();
		int bitsallocated = pacsImg.getBitsallocated();
		CorePACSManager manager = CorePACSManager.getInstance();
		// With raw download on, or with 8-bit images, the window is applied locally, so restoring
		// the baseline only needs a redraw and the labels. Other data must be fetched again at the
		// baseline window.
		if (manager.useRawdownload() || bitsallocated == 8) {
			width_lbl.setText("W:" + windowingWW);
			level_lbl.setText("L:" + windowingWL);
			popup.dismiss();
		} else {
		    if (!manager.useRawdownload() && bitsallocated == 16) {
				viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
			}
		    // This path shows lastWW and lastWL in the labels.
		    width_lbl.setText("W:" + lastWW);
		    level_lbl.setText("L:" + lastWL);
			isStopBgDown = false;
			
			this.startBackgroundDownload();
			if (frameCount > 1) {
				if (currFrameIndex == 0) {
					currMBgIndex = 1;
				}
			}
			else {
				 currMBgIndex = 0;
			}
			
			String str = new String(currBgIndex + "/" + imgTotal); 
			bgcnt_lbl.setText(str);
			bgProgress.setPosition((float)currBgIndex / imgTotal);
			
			if (frameCount > 1) {
				currMBgIndex = 1;
				startMultiBackgroundDownload();
			}
			if(popup.isShowing()){
				buttonclick = true;
				popup.dismiss();
			}
		}
	}
	
	/**
	 * Completion callback for every file request, synchronized with cancel. Events whose My Folder
	 * flag differs from the manager's current setting are dropped. downType 1 decodes the viewer
	 * image, 2 advances the image loop and posts it again, and 3 does the same for the frame loop.
	 */
	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent e, String url, final String filePath, String uid) {
		synchronized (this) {
			final ImageDownUserInfo userData = (ImageDownUserInfo)e.userData;
			CorePACSManager manager = CorePACSManager.getInstance();
			if (userData.isMyFolder == manager.getIsMyFolder()) {
				CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
				
				if (userData != null) {
					switch(userData.downType) {
						case 1: // 뷰어
							// A one-image series has no background pass, so its closing time log
							// is written when the viewer image arrives.
							if (list.size() == 1) {
								// 스터디에 단일 영상이면 여기서 검사 이력을 저장한다.
								StudyInfo studyInfo = manager.getCurrentStudyInfo();
								SeriesInfo seriesInfo = manager.getSeriesInfo();
								PACSClientWriteTimeLog log = new PACSClientWriteTimeLog();
								log.writeTimeLog(studyInfo.uid, seriesInfo.uid, false);
							}
							
							isHiddenLoading = true;
							currImageFilePath = filePath;
							loading.setVisibility(INVISIBLE);
							// A failed download comes with no path: nothing to decode.
							if (filePath == null) break;
							// Decoded with the window that wwlInfo holds for the current image, so
							// a window applied earlier survives the download.
							ImageInfo imgInfo = list.get(currViewIndex);
							SizeF size = getAspectFitScale(idManager.imageWidthMax, idManager.imageWidthMax, imgInfo.width, imgInfo.height);
							
							int windowingWW = wwlInfo.getWW(currViewIndex);
							int windowingWL = wwlInfo.getWL(currViewIndex);

							Util.HLog("info", "idManager = " + idManager + "  manager = " + manager + " imgInfo : " + imgInfo);
							int contentsType = idManager.getDownloadContentsType(manager.getSeriesInfo().modality, imgInfo, true);
							if (manager.useRawdownload() && (contentsType == 1)) {
								pacsImg.decodeRawFile(filePath, (int)size.width, (int)size.height, windowingWL, windowingWW, imgInfo);
							} else {
								if (pacsImg.getBitsallocated() == 8) {
									pacsImg.decodeJpegWindowingFile(filePath, windowingWL, windowingWW, imgInfo);
								} else {
									pacsImg.decodeJpegFile(filePath, windowingWL, windowingWW, imgInfo);
								}
							}
							width_lbl.setText("W:" + pacsImg.getWW());
							level_lbl.setText("L:" + pacsImg.getWL());
							Util.HLog("info", "onDownLoadFileCompleted :: DT_VIEWER");
							break;
						case 2: // 백그라운드
							// For example, with imgTotal 20, currBgIndex goes from 19 to 20, stays
							// at the clamp of 20, the closing time log is written and the bar
							// shows 1.0.
							currBgIndex++;
							if (currBgIndex >= imgTotal) {
								currBgIndex = imgTotal;
								StudyInfo studyInfo;
								SeriesInfo seriesInfo;
								
								studyInfo = manager.getCurrentStudyInfo();
								seriesInfo = manager.getSeriesInfo();
								if (seriesInfo != null && studyInfo != null) {
									PACSClientWriteTimeLog log = new PACSClientWriteTimeLog();
									log.writeTimeLog(studyInfo.uid, seriesInfo.uid, false);
								}
							}
							float position = (float)currBgIndex / imgTotal;
							bgProgress.setPosition(position);
							String str1;
							
							switch(progressType) {
								case PROGRESS_TYPE_SINGER:
								case PROGRESS_TYPE_VIEWER:
									str1 = new String(currBgIndex + "/" + imgTotal);
									bgcnt_lbl.setText(str1);
									bfProgress.setBackgroundPosiotion(position);
									break;
								case PROGRESS_TYPE_MULTY:
									str1 = new String(currMBgIndex + "/" + frameCount);
									bgcnt_lbl.setText(str1);
									break;
							}
							
							// The loop cleared isPostDownBg when it paused, so this post goes
							// through and the loop continues at the new index.
							startBackgroundDownload();
							break;
						case 3: // 멀티 프레임
							currMBgIndex++;
							// Clamped so that the count never passes the frame total, for example
							// 8 of 8.
							if (currMBgIndex >= frameCount) {
								currMBgIndex = frameCount;
							}
							position = (float)currMBgIndex / frameCount;
		
							switch(progressType) {
								case PROGRESS_TYPE_SINGER:
								case PROGRESS_TYPE_VIEWER:
									str1 = new String(currBgIndex + "/" + imgTotal);
									bgcnt_lbl.setText(str1);
									break;
								case PROGRESS_TYPE_MULTY:
									str1 = new String(currMBgIndex + "/" + frameCount);
									bgcnt_lbl.setText(str1);
									break;
							}
							startMultiBackgroundDownload();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Pixel data callback for viewWWLImageAtIndex and the HU button. It decodes with userData's
	 * window, puts the bitmap straight on the image view and hides the loading cover. When
	 * useWindowing is false, HU mode starts now that the data is present. Null data only hides the
	 * cover.
	 */
	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent e, byte data[]) {
		ImageDownUserInfo userData = (ImageDownUserInfo)e.userData;
		if ((userData != null) && data != null) {
			loadingView.setVisibility(INVISIBLE);
			isHiddenLoading = true;
			
			if (pacsImg.getCompressRatio() == 0) {
				scale_lbl.setText("");
			}
			else {
				// For example, a ratio of 10 shows "10.00 : 1 (LS 100)"; a ratio of 0 clears the
				// label.
				String str = String.format("%.2f : 1 (LS 100)", pacsImg.getCompressRatio());
				scale_lbl.setText(str);
			}
		
			CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();
			SizeF size = getAspectFitScale(imgManager.imageWidthMax, imgManager.imageWidthMax, userData.imgInfo.width, userData.imgInfo.height);
			
			int ww = userData.ww;
			int wl = userData.wl;

			imgView.setImageBitmap(pacsImg.decodeData(data, 2, (int)size.width, (int)size.height, wl, ww, userData.imgInfo));
			width_lbl.setText("W:" + ww);
			level_lbl.setText("L:" + wl);
			
			if (!useWindowing) {
				setViewMode(View_Mode_Hu);
			}
		} else {
			loadingView.setVisibility(INVISIBLE);
		}
	}
	
	@Override
	public void decodeJpegFile(CorePACSImage pacsImg, Bitmap bitmap, Bitmap preBm) {
		// Decode callback: receives the finished bitmap and shows it with the current image's
		// info.
		ImageInfo imgInfo = list.get(currViewIndex);
		if (bitmap != null) {
			Util.HLog("info", "==== decodeJpegFile ====");
			// Ratio of stored to decoded size, passed to the image view; for example, 1024 over
			// 512 gives 2. A stored size of zero leaves the ratio at 0.
			float wr = 0f;
			if (imgInfo.width != 0) {
				wr = imgInfo.width / pacsImg.getWidth();
			}

			float hr = 0f;
			if (imgInfo.height != 0) {
				hr = imgInfo.height / pacsImg.getHight();
			}
			imgView.setWidthRatio(wr, hr);
			// The window the decoder used becomes lastWL and lastWW.
			lastWL = pacsImg.getWL();
			lastWW = pacsImg.getWW();
			
			if (pacsImg.getCompressRatio() == 0) {
				scale_lbl.setText("");
			}
			else {
				String str = String.format("%.2f : 1 (LY 100)", pacsImg.getCompressRatio());
				scale_lbl.setText(str);
			}
			
			// While playing, the next cine step is armed only after a bitmap arrives, so each step
			// waits for the previous image.
			if (isPlay) {
				startTimer(cineTimer, (int)cineTimeDelay);
				isStartTimer = true;
			}
			imgView.setImageBitmap(bitmap);
			CorePACSManager manager = CorePACSManager.getInstance();
			imgView.setImageInfoWithModality(imgInfo, manager.getSeriesInfo().modality);
			chageImageUpdateBtn();
			width_lbl.setText("W:" + pacsImg.getWW());
			level_lbl.setText("L:" + pacsImg.getWL());
			
			Util.HLog("debug","ww = "+pacsImg.getWW()+", wl = "+pacsImg.getWL());
		}
	}
	
	@Override
	public void onChagnedHU(CorePACSImageView view, float x, float y) {
		// Hounsfield value at the touched point, truncated toward zero; for example, -1000.7 shows
		// as -1000.
		modeInfo_lbl.setText(String.format("Hounsfield Unit Value = %d", (int)pacsImg.getHounsfieldUnit((int)x,  (int)y)));
	}
	
	@Override
	public void onChagnedCompare(CorePACSImageView view, PointF midPos, float dragX, float dragY, float scale) {
	}
	
	@Override
	public void onChagnedScale(CorePACSImageView view, float scale) {
		// For example, scale 1.234 shows "123%"; a scale of 0 leaves the label unchanged.
		if (scale != 0) {
			int s= (int) (100f * scale);
			String s1 = String.valueOf(s);
			String str = new StringBuilder(s1).append("%").toString();
			zoomfactor_lbl.setText(str);
		}
	}
	
	@Override
	public void SpeedProgressViewChanged(float position) {
		// Same formula as the initial cineTimeDelay; it takes effect the next time the cine timer
		// is armed.
		cineTimeDelay = ((0.97f) * ((1.0f - (position))) + 0.03f) * 1000f;
	}
	
	/**
	 * Seek bar callback. The position maps to an image in series modes and to a frame in
	 * multi-frame mode, by index = (int)(position * (count - 1)) clamped to range. A new image or
	 * frame is loaded only when the index changes, so small drags load nothing. State 0 is ignored
	 * while playing or in windowing or HU mode; states 1 and 2 have no such guard.
	 */
	@Override
	public void BufferingProgressBarChange(PACSSeekBar view, float position, int state) {
		int index = 0;
		switch (state) {
			case 0:
				if (!isPlay && viewMode != View_Mode_Windowing && viewMode != View_Mode_Hu) {
					switch(progressType) {
						case PROGRESS_TYPE_SINGER:
						case PROGRESS_TYPE_VIEWER:
							// For example, position 0.5 with 21 images gives index 10.
							index = (int)(position * (imgTotal - 1));
							if (index < 0) index = 0;
							if (index >= imgTotal) index = imgTotal - 1;
							
							if (index != currViewIndex) {
								currViewIndex = index;
								currFrameIndex = 0;
								
								scrollBar.setPosiotion(currViewIndex);
								int windowingWW = wwlInfo.getWW(currViewIndex);
								int windowingWL = wwlInfo.getWL(currViewIndex);
								viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
								
								if (frameCount > 1) {
									currMBgIndex = 1;
									startMultiBackgroundDownload();
								}
							}
							break;
						case PROGRESS_TYPE_MULTY:
							// For example, position 0.9 with 10 frames gives frame 8.
							index = (int)(position * (frameCount - 1));
							if (index < 0) index = 0;
							if (index >= frameCount) index = frameCount - 1;

							if (index != currFrameIndex) {	
								currFrameIndex = index;
								int windowingWW = wwlInfo.getWW(currViewIndex);
								int windowingWL = wwlInfo.getWL(currViewIndex);
								viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
							}
							break;
					}
				}
				break;
			case 1:
				switch(progressType) {
					case PROGRESS_TYPE_SINGER:
					case PROGRESS_TYPE_VIEWER:
							index = (int)(position * (imgTotal - 1));
							if (index < 0) index = 0;
							if (index >= imgTotal) index = imgTotal - 1;
							if (index != currViewIndex) {
								currViewIndex = index;
								currFrameIndex = 0;
								
								scrollBar.setPosiotion(currViewIndex);
								int windowingWW = wwlInfo.getWW(currViewIndex);
								int windowingWL = wwlInfo.getWL(currViewIndex);
								viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
								if (frameCount > 1) {
									currMBgIndex = 1;
									startMultiBackgroundDownload();
								}
							}
						break;
					case PROGRESS_TYPE_MULTY:
						index = (int)(position * (frameCount - 1));
						if (index < 0) index = 0;
						if (index >= frameCount) index = frameCount - 1;
	
						if (index != currFrameIndex) {	
							currFrameIndex = index;
							int windowingWW = wwlInfo.getWW(currViewIndex);
							int windowingWL = wwlInfo.getWL(currViewIndex);
							viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
						}
						break;
				}
				break;
			case 2:
				Util.HLog("info", "syhan PACSImageViewListener.ENDED");
				switch(progressType) {
					case PROGRESS_TYPE_SINGER:
					case PROGRESS_TYPE_VIEWER:
							index = (int)(position * (imgTotal - 1));
							if (index < 0) index = 0;
							if (index >= imgTotal) index = imgTotal - 1;
							if (index != currViewIndex) {
								currViewIndex = index;
								currFrameIndex = 0;
								
								scrollBar.setPosiotion(currViewIndex);
								
								int windowingWW = wwlInfo.getWW(currViewIndex);
								int windowingWL = wwlInfo.getWL(currViewIndex);
								viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
								if (frameCount > 1) {
									currMBgIndex = 1;
									startMultiBackgroundDownload();
								}
							}
						break;
					case PROGRESS_TYPE_MULTY:
						index = (int)(position * (frameCount - 1));
						if (index < 0) index = 0;
						if (index >= frameCount) index = frameCount - 1;
	
						if (index != currFrameIndex) {	
							currFrameIndex = index;
							int windowingWW = wwlInfo.getWW(currViewIndex);
							int windowingWL = wwlInfo.getWL(currViewIndex);
							viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
						}
						break;
				}
				break;
		}
	}
	
	@Override 
	public void onTabbed(CorePACSImageView view, boolean isFit) {
		
	}
	
	@Override
	public void onSwiped(CorePACSImageView view, float x, float y, int state) {
		if (speedBar.getVisibility() == View.VISIBLE) speedBar.setVisibility(View.INVISIBLE);
		if (toolbar.getVisibility() == View.VISIBLE) toolbar.setVisibility(View.INVISIBLE);
		
		if (list != null) {
			switch(state) {
				case 0: // 터치 시작
					// 우측 가장자리에서 시작하면 스크롤바로 이미지를 이동한다.
					if ((x > imgView.getWidth() - 50) && !isPlay && viewMode != View_Mode_Windowing && viewMode != View_Mode_Hu) {
						swipeMode = SWIPE_MODE_SCROLL;
						
						// A running hide timer is stopped so that the bar stays visible while
						// dragging.
						if ((scrollBar.getVisibility() == View.VISIBLE) && (scrollTimer != null)) {
							scrollTimer.stop();
						} else {
							scrollBar.setVisibility(View.VISIBLE);
						}
					
						// The thumb's current offset is the base that every move event adds to.
						scrollPosY = scrollBar.getScrollBarY();
					} else {
						swipeMode = SWIPE_MODE_NONE;
					}
					
					lastX = x; 
					lastY = y;
	
					moveX = x;
					moveY = y;
					break;
				case 1: // 이동
					switch(swipeMode) {
					case SWIPE_MODE_NONE:
						if (viewMode == View_Mode_Windowing) {
							Util.HLog("info", "change wwl ->wl" + (x-lastX) + "ww" + (y-lastY));
							// In windowing mode the horizontal drag delta changes the width and the
							// vertical delta the level (changeWWL(ww, wl)). Deltas are measured
							// from the previous move event.
							pacsImg.changeWWL((x - lastX), (y - lastY));
							// lastX and lastY advance after each windowing step, so each move
							// event applies only its own delta.
							moveX = x;
							moveY = y;
							width_lbl.setText("W:" + pacsImg.getWW());
							level_lbl.setText("L:" + pacsImg.getWL());	
							lastX = x;
							lastY = y;
							imgView.requestLayout(); 
							imgView.invalidate();								
						}
						break; 	
					case SWIPE_MODE_SCROLL:
						float moveY = y - lastY;
						// lastY is not updated in scroll mode, so y - lastY is the whole drag. For
						// example, a thumb at 100, a 50 px drag and a 600 px bar give p = 0.25,
						// which is index 10 with 40 images.
						float p = (scrollPosY +  moveY)/ (scrollBar.getHeight());
						int index = (int)(p * imgTotal); // 현재 스크롤의 조절 index비율
						if (index < 0) index = 0;
						if (index >= imgTotal) index = imgTotal - 1;
		
						if (index != currViewIndex) {
							if (!isPlay) {
								currViewIndex = index;
								currFrameIndex = 0;
								float position;
								// For example, image 10 of 41 puts the thumb at 0.25; a single
								// image puts it at 1.
								if (imgTotal > 1) {
									position = (float)currViewIndex / (imgTotal - 1);
								} else {
									position = 1;
								}
								
								bfProgress.setPosiotion(position);
								int windowingWW = wwlInfo.getWW(currViewIndex);
								int windowingWL = wwlInfo.getWL(currViewIndex);
								viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
								
								if (frameCount > 1) { 
									currMBgIndex = 1;
									startMultiBackgroundDownload();
								}
								
								scrollBar.setPosiotion(index);
							}
						}
						break;	
					}
					break;
				case 2: // 종료
					switch(swipeMode) {
					case SWIPE_MODE_NONE: {
						if (viewMode != View_Mode_Windowing) {
							// 화면 너비의 1/4 이상 좌우로 밀면 이전/다음 이미지로 이동한다.
							int index = currViewIndex;
							// lastX here is still the touch-down x, because only windowing moves
							// update it, so move is the whole swipe. A 1080 px wide view, for
							// example, needs more than 270 px. A leftward (negative) swipe goes to
							// the next image and a rightward one to the previous; nothing changes
							// past either end.
							float move = x - lastX;
							int width = getWidth();
							if (Math.abs(move) > width / 4 && !isPlay) {
								if (move < 0) {
									index++;
								} else {
									index--;
								}
								if (index >= 0 && index < list.size()) {
									currViewIndex = index;
									currFrameIndex = 0;
									float position;
									if (imgTotal > 1) {
										position = (float)currViewIndex / (imgTotal - 1);
									} else {
										position = 1;
									}
									bfProgress.setPosiotion(position);
									scrollBar.setPosiotion(currViewIndex);
									int windowingWW = wwlInfo.getWW(currViewIndex);
									int windowingWL = wwlInfo.getWL(currViewIndex);
									viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
									if (frameCount > 1) { 
										currMBgIndex = 1;
										startMultiBackgroundDownload();
									}
								}
							}
						}
						break;
					}
					case SWIPE_MODE_SCROLL: {
						// Hides the bar three seconds after release. The final index uses the same
						// mapping as the move events.
						waitScrollBarHidden();
						
						float moveY = y - lastY;
						float p = (scrollPosY + moveY) / (scrollBar.getHeight());
						int index = (int)(p * imgTotal);
						if (index < 0) index = 0;
						if (index >= imgTotal) index = imgTotal - 1;
		
						if ((currViewIndex != index)) {
							if (!isPlay) {
								currViewIndex = index;
								currFrameIndex = 0;
								int windowingWW = wwlInfo.getWW(currViewIndex);
								int windowingWL = wwlInfo.getWL(currViewIndex);
								viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
								if (frameCount > 1) { 
									currMBgIndex = 1;
									startMultiBackgroundDownload();
								}
							}
						}
						break;	
					}
					}
					swipeMode = SWIPE_MODE_NONE;
					break;
			}
		}
	}

	/**
	 * NONE shows only the first colour map button. CAPTURE shows the capture button and the second
	 * colour map button. COMFIRM shows the confirm button in place of capture.
	 */
	private void setCaptureBtnsVisible(int mode) {
		CorePACSManager.getInstance();
		
		switch(mode) {
			case CAPTURE_MODE_NONE:
				colorMapBtn.setVisibility(VISIBLE);
				captureBtn.setVisibility(GONE);
				comfirmBtn.setVisibility(GONE);
				colorMapBtn2.setVisibility(GONE);
				break;
			case CAPTURE_MODE_CAPTURE:
				colorMapBtn.setVisibility(GONE);
				captureBtn.setVisibility(VISIBLE);
				comfirmBtn.setVisibility(GONE);
				colorMapBtn2.setVisibility(VISIBLE);
				break;
			case CAPTURE_MODE_COMFIRM:
				colorMapBtn.setVisibility(GONE);
				captureBtn.setVisibility(GONE);
				comfirmBtn.setVisibility(VISIBLE);
				colorMapBtn2.setVisibility(VISIBLE);
				break;
		}
	}	
	
	/**
	 * Width and height pair returned by getAspectFitScale.
	 */
	private class SizeF {
		public float width, height;
		
		public SizeF(float w, float h) {
			width = w;
			height = h;
		}
	}
	 
	// 화면 크기에 맞춰 비율을 유지한 크기를 구하고, 너비는 4의 배수로 올린다.
	private SizeF getAspectFitScale(float vw, float vh, float iw, float ih) {
		// Scales down only. For example, a 1024 x 1024 bound and a 2048 x 1536 image give scale
		// min(0.667, 0.5) = 0.5, which yields 1024 x 768. A 510 x 300 image that already fits
		// keeps its size, except that the width is rounded up to 512.
		final int w;
		final int h;
		
	    if (iw > vw || ih > vh) {
			float tw = vw;
			float th = vh;
			float sw = iw;
			float sh = ih;
			float scale = Math.min(th/sh, tw/sw);
			
	        w = (int)(iw * scale);
	        h = (int)(ih * scale);
	    } else {
	        w = (int)iw;
	        h = (int)ih;
	    }
	    
	    int fixedWidth = w;
	    int fixedHeight = h;
	    
	    if (fixedWidth % 4 != 0) {
	    	fixedWidth = fixedWidth - (fixedWidth % 4) + 4;
	    }
	    return new SizeF((float)fixedWidth, (float)fixedHeight);
	}

	private void setViewMode(int mode) {
		// Asking again for the current mode leaves windowing, HU and the two angle modes
		// unchanged. For any other mode it only sets viewMode back to viewer, without touching
		// buttons or the image view.
		if (viewMode == mode) {
			switch(viewMode) {
			case View_Mode_Windowing:
			case View_Mode_Hu:
			case View_Mode_2dAngle:
			case View_Mode_Codd_Angle:				
				break;			
			default:
				viewMode = View_Mode_Viewer;
				break;
			}
		} else {
			viewMode = mode;
	
			switch(viewMode) {
				case View_Mode_Viewer:
					// Switching modes updates the image view mode, the pressed looks of the mode
					// buttons, the HU readout and the seek bar. The seek bar is disabled in
					// caliper and angle modes.
					imgView.setViewMode(0);
					windowingBtn.setPressedEx(false);
					angle2dBtn.setPressedEx(false);
					coddAngleBtn.setPressedEx(false);
					setCaliper(View_Mode_Viewer);
					setHU(false);
					caliperBtn.setPressedEx(false);
					bfProgress.setEnabled(true);
					break;
				case View_Mode_Caliper:
					setCaliper(View_Mode_Caliper);
					angle2dBtn.setPressedEx(false);
					coddAngleBtn.setPressedEx(false);
					imgView.setViewMode(1);
					windowingBtn.setPressedEx(false);
					caliperBtn.setPressedEx(true);
					bfProgress.setEnabled(false);
					setHU(false);
					break;
				case View_Mode_Windowing:
					imgView.setViewMode(0);
					windowingBtn.setPressedEx(true);
					angle2dBtn.setPressedEx(false);
					coddAngleBtn.setPressedEx(false);
					setCaliper(View_Mode_Viewer);
					setHU(false);
					caliperBtn.setPressedEx(false);
					bfProgress.setEnabled(true);
					break;
				case View_Mode_Hu:
					angle2dBtn.setPressedEx(false);
					coddAngleBtn.setPressedEx(false);
					windowingBtn.setPressedEx(false);
					setCaliper(View_Mode_Viewer);
					setHU(true);
					caliperBtn.setPressedEx(false);
					imgView.setViewMode(2);
					bfProgress.setEnabled(true);
					break;
				case View_Mode_2dAngle:
					setCaliper(View_Mode_Viewer);
					angle2dBtn.setPressedEx(true);
					coddAngleBtn.setPressedEx(false);
					imgView.setViewMode(3);
					windowingBtn.setPressedEx(false);
					caliperBtn.setPressedEx(false);
					bfProgress.setEnabled(false);
					setHU(false);
					break;
				case View_Mode_Codd_Angle:
					setCaliper(View_Mode_Viewer);
					angle2dBtn.setPressedEx(false);
					coddAngleBtn.setPressedEx(true);
					imgView.setViewMode(4);
					windowingBtn.setPressedEx(false);
					caliperBtn.setPressedEx(false);
					bfProgress.setEnabled(false);
					setHU(false);
					break;
				default:
					break;
			}
		}
	}
	
	private void chageImageUpdateBtn() {
		// Enables windowing, preset and HU from the image's capabilities, except while playing.
		// lastHUEnable and lastWindowingEnable are updated in every case, so ending play or a mode
		// restores values that fit the current image.
		if(!isPlay){
			windowingBtn.setEnabled(pacsImg.useWindowing()); //-> WW||WL 
			wwlPresetBtn.setEnabled(pacsImg.useWWLPreset());  //-> Preset 사용 
			huBtn.setEnabled(pacsImg.useHU());  //-> HU 사용
		}
		lastHUEnable = pacsImg.useHU();
		lastWindowingEnable = pacsImg.useWindowing();
	}
	
	private void setModality(String modality) {
		// The button state depends on pacsImg, so viewChange calls pacsImg.setModlity before this
		// method.
		windowingBtn.setEnabled(pacsImg.useWindowing());
		windowingBtn.setEnabled(pacsImg.useWWLPreset());
	}
	
	private void setTotalIamgeCount(int count) {
		// Cine needs at least two images; lastCine keeps that result for the mode exits that
		// restore the cine button.
		imgTotal = count;

		if (imgTotal > 1) {
			cineModeBtn.setEnabled(true);
			lastCine = true;
		} else {
			cineModeBtn.setEnabled(false);
			lastCine = false;
        }
	}
	
	private void setProgressType(int type) {
		// The background bar stays hidden in all four types; only the seek bar, the cine icon, the
		// speed button and the count label change.
		progressType = type;
		switch(progressType) {
			case PROGRESS_TYPE_NONE:
				bfProgress.setVisibility(INVISIBLE);
				bgProgress.setVisibility(INVISIBLE);
				cine_mode.setVisibility(View.GONE);
				speedButton.setVisibility(INVISIBLE);
				bgcnt_lbl.setVisibility(INVISIBLE);
				break;
			case PROGRESS_TYPE_VIEWER:
				bfProgress.setVisibility(VISIBLE);
				bgProgress.setVisibility(INVISIBLE);
				cine_mode.setVisibility(View.VISIBLE);
				speedButton.setVisibility(INVISIBLE);
				bgcnt_lbl.setVisibility(VISIBLE);
				break;
			case PROGRESS_TYPE_SINGER:
				bfProgress.setVisibility(VISIBLE);
				bgProgress.setVisibility(INVISIBLE);
				cine_mode.setVisibility(View.VISIBLE);
				speedButton.setVisibility(VISIBLE);
				bgcnt_lbl.setVisibility(VISIBLE);
				break;
			case PROGRESS_TYPE_MULTY:
				bfProgress.setVisibility(VISIBLE);
				bgProgress.setVisibility(INVISIBLE);
				cine_mode.setVisibility(View.VISIBLE);
				speedButton.setVisibility(VISIBLE);
				bgcnt_lbl.setVisibility(VISIBLE);
				break;
		}
	}
	
	private void setCineMode(boolean cine) {
		// Sets cineType: true selects series cine, while false selects multi-frame mode when
		// frameCount is above 1 and NONE otherwise. It then shows the matching controls and
		// positions, and progress type, seek thumb and background position all follow the chosen
		// type.
		float position;
		
		if (cine) {
			cineType = CINE_TYPE_SINGLE;
			cineModeBtn.setPressedEx(true);
			cine_mode.setBackgroundResource(R.drawable.cine_mode);
		} else {
			if (frameCount > 1) {
				cineType = CINE_TYPE_MULTY;
				cine_mode.setBackgroundResource(R.drawable.image_mode);
			} else {
				cineType = CINE_TYPE_NONE;
				cine_mode.setBackgroundResource(R.drawable.cine_mode);
			}
			cineModeBtn.setPressedEx(false);
		}
		
		if (cineType == CINE_TYPE_NONE) {
			if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
			speedButton.setVisibility(INVISIBLE);
			play_pause_btn.setVisibility(INVISIBLE);
			last_btn.setVisibility(INVISIBLE);
			first_btn.setVisibility(INVISIBLE);
			if (imgTotal > 1) {
				// For example, image 5 of 11 gives 0.5.
				position = (float)currViewIndex / (imgTotal - 1);
				
				setProgressType(PROGRESS_TYPE_VIEWER);
				bgcnt_lbl.setText(currBgIndex + "/" + imgTotal);
			} else {
				position = 1;
				setProgressType(PROGRESS_TYPE_NONE);
			}
			
			// The thumb moves only when the cine type has changed since the previous call.
			if (cineType != preViewProgrossViewType) bfProgress.setPosiotion(position);
	
			
			if (imgTotal > 0) {
				position = (float)currBgIndex / (imgTotal - 1);
			} else {
				position = 1;
			}
			
			bfProgress.setBackgroundPosiotion(position);
		} else {
			speedButton.setVisibility(View.VISIBLE);
			switch(cineType) {
			case CINE_TYPE_SINGLE:
				play_pause_btn.setVisibility(View.VISIBLE);
				last_btn.setVisibility(View.VISIBLE);
				first_btn.setVisibility(View.VISIBLE);
				
				setProgressType(PROGRESS_TYPE_SINGER);
				if (imgTotal > 1) {
					position = (float)currViewIndex / (imgTotal - 1);
				} else {
					position = 1;
				}
				
				if (cineType != preViewProgrossViewType) bfProgress.setPosiotion(position);
				
				if (imgTotal > 0) {
					// For example, 10 of 20 background images gives 0.5.
					position = (float)currBgIndex / imgTotal;
				} else {
					position = 1;
				}
				
				bfProgress.setBackgroundPosiotion(position);
				bgcnt_lbl.setText(currBgIndex + "/" + imgTotal);
				break;
			case CINE_TYPE_MULTY:
				play_pause_btn.setVisibility(View.VISIBLE);
				last_btn.setVisibility(View.VISIBLE);
				first_btn.setVisibility(View.VISIBLE);
				setProgressType(PROGRESS_TYPE_MULTY);
				if (frameCount > 1) {
					// For example, frame 3 of 7 gives 0.5.
					position = (float)currFrameIndex/ (frameCount - 1);
				} else {
					position = 0;
				}
				if (cineType != preViewProgrossViewType || currViewIndex != preViewIndex) bfProgress.setPosiotion(position);
				
				if (frameCount > 0) {
					position = (float)currMBgIndex / frameCount;
				} else {
					position = 0;
				}
				
				bfProgress.setBackgroundPosiotion(position);
				
				bgcnt_lbl.setText(currMBgIndex + "/" + frameCount);
				break;
			}
		}
		
		preViewIndex = currViewIndex;
		preViewProgrossViewType = cineType;
	}
	
	private void setOverlay(boolean overlay) {
		// Does nothing when the state is unchanged. Image slots 1 and 2 swap so that the button
		// looks pressed while the overlay is shown. The comment button follows the overlay, but
		// only for studies with comments outside My Folder.
		if (isOverlay != overlay) {
			CorePACSManager manager = CorePACSManager.getInstance();
			isOverlay = overlay;
			if (isOverlay) {
				ptname_lbl.setVisibility(VISIBLE);
				pid_lbl.setVisibility(VISIBLE);
				date_lbl.setVisibility(VISIBLE);
				srsCnt_lbl.setVisibility(VISIBLE);
				imgCnt_lbl.setVisibility(VISIBLE);
				frmNoLbl.setVisibility(VISIBLE);
				scale_lbl.setVisibility(VISIBLE);
				width_lbl.setVisibility(VISIBLE);
				level_lbl.setVisibility(VISIBLE);
				zoomfactor_lbl.setVisibility(VISIBLE);
				overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
				overlayBtn.setImage(R.drawable.icon_overlay_touch, 1);
				overlayBtn.setImage(R.drawable.icon_overlay_nor, 2);
				if (manager.getCurrentStudyInfo().hasStudyComments && !manager.getIsMyFolder()) {
					comments_btn.setVisibility(View.VISIBLE);
				} else {
					comments_btn.setVisibility(View.INVISIBLE);
				}
			} else {
				ptname_lbl.setVisibility(INVISIBLE);
				pid_lbl.setVisibility(INVISIBLE);
				date_lbl.setVisibility(INVISIBLE);
				srsCnt_lbl.setVisibility(INVISIBLE);
				imgCnt_lbl.setVisibility(INVISIBLE);
				frmNoLbl.setVisibility(INVISIBLE);
				scale_lbl.setVisibility(INVISIBLE);
				width_lbl.setVisibility(INVISIBLE);
				level_lbl.setVisibility(INVISIBLE);
				zoomfactor_lbl.setVisibility(INVISIBLE);
				overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
				overlayBtn.setImage(R.drawable.icon_overlay_nor, 1);
				overlayBtn.setImage(R.drawable.icon_overlay_touch, 2);
				comments_btn.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void setPlay(final boolean play) {
		// Does nothing when the state is unchanged. Starting play saves the enable state of the
		// tool buttons, disables them and the seek bar, returns to viewer mode and arms the cine
		// timer. Stopping play restores the saved states; caliper, angle, overlay, reset, first
		// and last buttons and the seek bar are enabled outright, and the preset button follows
		// the image. The timer is not removed here; decodeJpegFile re-arms it only while isPlay is
		// true.
		if (isPlay != play) {
			isPlay = play;
			if (isPlay) {
				play_pause_btn.setBackgroundResource(R.drawable.cine_pause_selector);
				lastCaliperEnable = caliperBtn.isEnabled();
				lastHUEnable = huBtn.isEnabled();
				lastWindowingEnable = windowingBtn.isEnabled();
				lastEmailEnable = eMailBtn.isEnabled();
				lastColorMapEnable = colorMapBtn.isEnabled();
				lastReportMapEnable = reportBtn.isEnabled();
				lastWWLPrestEnable = wwlPresetBtn.isEnabled();
	
				// 재생 중에는 각종 아이콘 버튼들을 비활성화 해준다.
				windowingBtn.setEnabled(false);
				wwlPresetBtn.setEnabled(false);
				huBtn.setEnabled(false);
				caliperBtn.setEnabled(false);
				angle2dBtn.setEnabled(false);
				coddAngleBtn.setEnabled(false);
				eMailBtn.setEnabled(false);
				colorMapBtn.setEnabled(false);
				colorMapBtn2.setEnabled(false);
				overlayBtn.setEnabled(false);
				reportBtn.setEnabled(false);

				resetBtn.setEnabled(false);
				bfProgress.setEnabled(false);
				
				setViewMode(View_Mode_Viewer);
				startTimer(cineTimer, (int)cineTimeDelay);
				isStartTimer = true;
			} else {
				play_pause_btn.setBackgroundResource(R.drawable.cine_play_selector);
				caliperBtn.setEnabled(lastCaliperEnable);
				huBtn.setEnabled(lastHUEnable);
				windowingBtn.setEnabled(lastWindowingEnable);
				caliperBtn.setEnabled(true);
				angle2dBtn.setEnabled(true);
				coddAngleBtn.setEnabled(true);
				eMailBtn.setEnabled(lastEmailEnable);
				colorMapBtn.setEnabled(lastColorMapEnable);
				colorMapBtn2.setEnabled(lastColorMapEnable);
				overlayBtn.setEnabled(true);
				reportBtn.setEnabled(lastReportMapEnable);
				wwlPresetBtn.setEnabled(pacsImg.useWWLPreset());
				resetBtn.setEnabled(true);
				first_btn.setEnabled(true);
				last_btn.setEnabled(true);
				bfProgress.setEnabled(true);
			}
		}
	}
	
	private void setHU(boolean hu) {
		// The readout label is shown while HU is on and hidden when it is off.
		if (isHU != hu) {
			isHU = hu;
			if (isHU) {
				huBtn.setPressedEx(true);
				modeInfo_lbl.setVisibility(View.VISIBLE);
				modeInfo_lbl.setText(" ");
			} else {
				huBtn.setPressedEx(false);
				modeInfo_lbl.setVisibility(View.GONE);
				modeInfo_lbl.setText("  ");
			}
		}
	}
	
	private void setCaliper(int mode) {
		// The label is shown empty while the image view's own mode is 1 and hidden otherwise.
		if (imgView.getViewMode() == 1) {
			modeInfo_lbl.setVisibility(View.VISIBLE);
			modeInfo_lbl.setText("");
		} else {
			modeInfo_lbl.setVisibility(View.GONE);
		}
	}	
	
	class Timer implements Runnable {
		/**
		 * One-shot delayed runnable on mHandler, so start must be called again for each tick; the
		 * type fixed at construction chooses the action.
		 */
		int type = -1;
		boolean isStart = false;
		
		public Timer(int teye) {
			type = teye;
		}
		
		void start(int delay) {
			isStart = true;
			// postDelayed returns false when the message cannot be queued, for example when the
			// looper is quitting; here that is only logged.
			if (mHandler.postDelayed(this, delay) == false) {
				Util.HLog("debug", "Timer Handler Error!!");
			}
		}
		
		void stop() {
			isStart = false;
			// Removes only this Timer's pending posts.
			mHandler.removeCallbacks(this);
		}
		
		@Override
		public void run() {
			isStart = true;
			if (type == TIMEER_TYPE_CINE) {
				cineTimerExpired();
			} else if (type == TIMEER_TYPE_SCROLLER) {
				hiddenTimerExpired();
			}
		}
	}
	
	private void cineTimerExpired() {
		// Steps to the next image in series cine or the next frame in multi-frame mode. Going past
		// the end stops playback and wraps to the start: with 10 images at index 9, for example,
		// index 10 is not below 10, so play stops and image 0 is shown with the thumb at 0.
		float position = 0;
		int index = 0;
		isStartTimer = false;
		switch(cineType) {
			case CINE_TYPE_SINGLE:
				index = currViewIndex + 1;
				if (index >= imgTotal) {
					setPlay(false);
					index = 0;
				}

				currViewIndex = index;
				currFrameIndex = 0;
				
				if (imgTotal > 1) {
					position = (float)currViewIndex / (imgTotal - 1);
				} else {
					position = 1;
				}
				
				int windowingWW = wwlInfo.getWW(currViewIndex);
				int windowingWL = wwlInfo.getWL(currViewIndex);
				bfProgress.setPosiotion(position);
				viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
				break;
			case CINE_TYPE_MULTY:
				index = currFrameIndex + 1;
				if (index >= frameCount) {
					setPlay(false);
					index = 0;
				}
				
				currFrameIndex = index;
				if (frameCount > 1) {
					position = (float)currFrameIndex / (frameCount - 1);
				} else {
					position = 0;
				}
				
				windowingWW = wwlInfo.getWW(currViewIndex);
				windowingWL = wwlInfo.getWL(currViewIndex);
				bfProgress.setPosiotion(position);
				viewImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW, true);
				break;
		}
	}
	
	private void waitScrollBarHidden() {
		// The scroll bar is hidden three seconds after this call unless a new edge touch stops the
		// timer.
		scrollTimer.start(3000);
	}
	
	private void hiddenTimerExpired() {
		scrollBar.setVisibility(INVISIBLE);
	}
	
	private void startTimer(Timer timer, int delay) {
		timer.start(delay);
	}
	
	private void stopTimer(Timer timer) {
		timer.stop();
	}
	
	public void cineStopTimer(){
		// Public stop that acts only when the cine timer was started.
		if(cineTimer.isStart){
			cineTimer.stop();
		}
	}
	
	public void preset(int presetNum){
		// Applies preset number presetNum from the server's preset table for the current series'
		// modality. If windowing mode is not already on, it enters it the way the W/L button does,
		// disabling the same tools. For images that are neither raw nor 8-bit, it then pauses
		// background loading and fetches pixel data at the preset window. A value of -1 or missing
		// server info does nothing.
		CorePACSManager mamager = CorePACSManager.getInstance();
		if(mamager.getServerStoredInfo() != null){
			if (presetNum == -1) {
				return;
			} 
			PACSClientServerStoredInfo serverInfo = mamager.getServerStoredInfo();
			SeriesInfo info = mamager.getSeriesInfo();
			HashMap<String, ArrayList<PresetInfo>> map = serverInfo.getPreseModality();
			ArrayList<PresetInfo> array = map.get(info.modality);
			PresetInfo preset = array.get(presetNum);
			pacsImg.changeWWL(preset.level,preset.width);
			width_lbl.setText("W:" + preset.width);
			level_lbl.setText("L:" + preset.level);		
			imgView.requestLayout(); 
			imgView.invalidate();
			windowingBtn.setPressedEx(true);

			if (viewMode != View_Mode_Windowing) {
				setViewMode(View_Mode_Windowing);
				setCineMode(false);
				lastCine = cineModeBtn.isEnabled();
				cineModeBtn.setEnabled(false);
				lastCaliperEnable = caliperBtn.isEnabled();
				caliperBtn.setEnabled(false);
				lastHUEnable = huBtn.isEnabled();
				huBtn.setEnabled(false);
				huBtn.setEnabled(false);
				bfProgress.setEnabled(false);
				first_btn.setEnabled(false);
				play_pause_btn.setEnabled(false);
				last_btn.setEnabled(false);
				// Keeps onDownLoadDataCompleted from switching to HU mode when the preset's data
				// arrives.
				useWindowing = true; //-> Windowing (W/L) 적용
				colorMapBtn.setEnabled(false);
				colorMapBtn2.setEnabled(false);
				coddAngleBtn.setEnabled(false);
				angle2dBtn.setEnabled(false);
				int bitsallocated = pacsImg.getBitsallocated();
				if (!mamager.useRawdownload() && bitsallocated != 8) {
					isStopBgDown = true;
					viewWWLImageAtIndex(currViewIndex, currFrameIndex, preset.level, preset.width);
				}
			}
		}
	}
	
	/* ViewPager, Main Toolbar (ViewPager와 함께 동작하는 UI Layout) */
	
	public class PagerAdapterClass extends PagerAdapter implements OnClickListener{

		/**
		 * Adapter for the two toolbar pages. Its constructor inflates both pages once and assigns
		 * the outer class's button fields and listeners, so it must be created before those
		 * buttons are used.
		 */
		private Context context;
		private LayoutInflater layoutInflater;
		private LinearLayout mainToolbar;
		private LinearLayout subToolbar;

		public PagerAdapterClass(Context context) {
			this.context = context;
			final Context fcontext = context;
			layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v1,v2;

			v1 = layoutInflater.inflate(R.layout.pacsviewer_toolbar_main, null);
			
			flicking_left = (ImageView) v1.findViewById(R.id.flicking_left);
			flicking_left.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The main page's arrow moves to page 1.
					mPager.setCurrentItem(1);
				}
			});
			
			resetBtn = (ToolBarButton) v1.findViewById(R.id.resetBtn); // RESET
			resetBtn.setEnabled(false);
			resetBtn.setImage(R.drawable.icon_reset_dis, 0);
			resetBtn.setImage(R.drawable.icon_reset_nor, 1);
			resetBtn.setImage(R.drawable.icon_reset_touch, 2);
			resetBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ResetButtonClick();
				}
			});

			windowingBtn = (ToolBarButton) v1.findViewById(R.id.windowingBtn); // WINDOWING
			windowingBtn.setEnabled(false);
			windowingBtn.setImage(R.drawable.icon_windowing_dis, 0);
			windowingBtn.setImage(R.drawable.icon_windowing_nor, 1);
			windowingBtn.setImage(R.drawable.icon_windowing_touch, 2);
			windowingBtn.setEnabled(false);
			// W/L button. Leaving windowing mode restores the other tools and opens the Apply /
			// Apply All / Discard popup under the button. Entering it saves and disables the other
			// tools; for 16-bit images without raw download, it also pauses background loading and
			// fetches pixel data at the current window.
			windowingBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					CorePACSManager manager = CorePACSManager.getInstance();
					// When raw download is off, a popup still open from the previous round is
					// discarded first.
					if (!manager.useRawdownload() && popup.isShowing()) {
						discardButton();
					}
					if (viewMode == View_Mode_Windowing) {
						// Windowing 모드를 끝내고 적용/전체 적용/취소 팝업을 띄운다.
						setViewMode(View_Mode_Viewer);
						
						caliperBtn.setEnabled(lastCaliperEnable);
						huBtn.setEnabled(lastHUEnable);
						cineModeBtn.setEnabled(lastCine);
						bfProgress.setEnabled(true);
						first_btn.setEnabled(true);
						play_pause_btn.setEnabled(true);
						last_btn.setEnabled(true);
						
						pacsImg.getBitsallocated();
						ImageInfo imgInfo = list.get(currViewIndex);
						useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
						colorMapBtn.setEnabled(useColorMapping);
						colorMapBtn2.setEnabled(useColorMapping);
						coddAngleBtn.setEnabled(true);
						angle2dBtn.setEnabled(true);
						
						int[] location = new int[2];
						windowingBtn.getLocationOnScreen(location);
						// The popup is centred below the button at x = left + width / 2 -
						// popupWidth / 2; for example, left 300, width 100 and popup 240 give 230.
						float x = location[0]+(v.getWidth()/2)-(popupWidth/2);
						float y = location[1]+v.getHeight(); 
						popup.showAtLocation(v, Gravity.NO_GRAVITY, (int)x, (int)y);
						// Stays false until a popup button is used, so an outside dismiss discards
						// the change.
						buttonclick = false;
					} else {
						setViewMode(View_Mode_Windowing);
						setCineMode(false);
						setCineMode(false);
						lastCine = cineModeBtn.isEnabled();
						cineModeBtn.setEnabled(false);
						lastCaliperEnable = caliperBtn.isEnabled();
						caliperBtn.setEnabled(false);
						lastHUEnable = huBtn.isEnabled();
						huBtn.setEnabled(false);
						huBtn.setEnabled(false);
						bfProgress.setEnabled(false);
						first_btn.setEnabled(false);
						play_pause_btn.setEnabled(false);
						last_btn.setEnabled(false);
						useWindowing = true;
						colorMapBtn.setEnabled(false);
						colorMapBtn2.setEnabled(false);
						coddAngleBtn.setEnabled(false);
						angle2dBtn.setEnabled(false);
						int bitsallocated = pacsImg.getBitsallocated();
						if (!manager.useRawdownload() && bitsallocated == 16) {
							isStopBgDown = true;
							int windowingWW = wwlInfo.getWW(currViewIndex);
							int windowingWL = wwlInfo.getWL(currViewIndex);
							viewWWLImageAtIndex(currViewIndex, currFrameIndex, windowingWL, windowingWW);
						}
					}
				}
			});
			caliperBtn = (ToolBarButton) v1.findViewById(R.id.caliperBtn); // CALIPER
			caliperBtn.setEnabled(false);
			caliperBtn.setImage(R.drawable.icon_caliper_dis, 0);
			caliperBtn.setImage(R.drawable.icon_caliper_nor, 1);
			caliperBtn.setImage(R.drawable.icon_caliper_touch, 2);
			// Caliper toggles on and off; turning it on also leaves series cine.
			caliperBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					if (viewMode == View_Mode_Caliper) {
						setViewMode(View_Mode_Viewer);
					} else {
						setViewMode(View_Mode_Caliper);
						
						cineModeBtn.setPressedEx(false);
						setCineMode(false);
					}
				}
			});
			huBtn = (ToolBarButton) v1.findViewById(R.id.huBtn); // HU
			huBtn.setEnabled(false);
			huBtn.setImage(R.drawable.icon_hu_dis, 0);
			huBtn.setImage(R.drawable.icon_hu_nor, 1);
			huBtn.setImage(R.drawable.icon_hu_touch, 2);
			huBtn.setEnabled(false);
			// HU button. Leaving HU restores the other tools and returns to viewer mode. Entering
			// disables them; with raw download, HU mode starts at once. Otherwise pixel data is
			// fetched with useWindowing false, and onDownLoadDataCompleted starts HU mode when the
			// data arrives.
			huBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					if (viewMode == View_Mode_Hu) {
						caliperBtn.setEnabled(lastCaliperEnable);
						cineModeBtn.setEnabled(lastCine);
						bfProgress.setEnabled(true);
						first_btn.setEnabled(true);
						play_pause_btn.setEnabled(true);
						last_btn.setEnabled(true);
						ImageInfo imgInfo = list.get(currViewIndex);
						useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
						colorMapBtn.setEnabled(useColorMapping);
						colorMapBtn2.setEnabled(useColorMapping);
						coddAngleBtn.setEnabled(true);
						angle2dBtn.setEnabled(true);
						windowingBtn.setEnabled(pacsImg.useWindowing()); //-> WW||WL 
						wwlPresetBtn.setEnabled(pacsImg.useWWLPreset());  //-> Preset 사용 
						setViewMode(View_Mode_Viewer);
					} else {
						setCineMode(false);
						setCineMode(false);
						lastCine = cineModeBtn.isEnabled();
						cineModeBtn.setEnabled(false);
						lastCaliperEnable = caliperBtn.isEnabled();
						caliperBtn.setEnabled(false);
						lastHUEnable = huBtn.isEnabled();
						bfProgress.setEnabled(false);
						first_btn.setEnabled(false);
						play_pause_btn.setEnabled(false);
						last_btn.setEnabled(false);
						useWindowing = true;
						colorMapBtn.setEnabled(false);
						colorMapBtn2.setEnabled(false);
						coddAngleBtn.setEnabled(false);
						angle2dBtn.setEnabled(false);
						windowingBtn.setEnabled(false); //-> WW||WL 
						wwlPresetBtn.setEnabled(false);
						CorePACSManager manager = CorePACSManager.getInstance();
						if (manager.useRawdownload()) {
							setViewMode(View_Mode_Hu);
						} else {
							ImageDownUserInfo userData = new ImageDownUserInfo();
							useWindowing = false;
							ImageInfo imgInfo = list.get(currViewIndex);
							userData.imgInfo = imgInfo;
							userData.downType = 1;
							CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();
							SizeF size = getAspectFitScale(imgManager.imageWidthMax, imgManager.imageWidthMax, imgInfo.width, imgInfo.height);
							loadingView.setVisibility(View.VISIBLE);
							imgManager.downloadImageData(imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, 0, 1, imgInfo.dicomfilepath, PACSImageTabView.this, userData);
						}
					}
				}
			});
			overlayBtn = (ToolBarButton) v1.findViewById(R.id.overlayBtn); // OVERLAY
			overlayBtn.setEnabled(false);
			overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
			overlayBtn.setImage(R.drawable.icon_overlay_nor, 1);
			overlayBtn.setImage(R.drawable.icon_overlay_touch, 2);
			overlayBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedButton.getVisibility() == VISIBLE) speedButton.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					// Toggles every overlay label together.
					setOverlay(!isOverlay);
				}
			});
			reportBtn = (ToolBarButton) v1.findViewById(R.id.reportBtn); // REPORT
			reportBtn.setEnabled(false);
			reportBtn.setImage(R.drawable.icon_report_dis, 0);
			reportBtn.setImage(R.drawable.icon_report_nor, 1);
			reportBtn.setImage(R.drawable.icon_report_touch, 2);
			reportBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(View.GONE);
					if (toolbar.getVisibility() == View.VISIBLE) toolbar.setVisibility(INVISIBLE);
					if(listener!=null){
						listener.showReportView();
					}
				}
			});
			
			flicking_left = (ImageView)v1.findViewById(R.id.flicking_left);
			
			mainToolbar = (LinearLayout)v1;
			
			v2 = layoutInflater.inflate(R.layout.pacsviewer_toolbar_sub, null);
			
			// The sub page's arrow, also stored in flicking_left, returns to page 0.
			flicking_left = (ImageView) v2.findViewById(R.id.flicking_right);
			flicking_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(0);
				}
			});
			cineModeBtn = (ToolBarButton) v2.findViewById(R.id.cineModeBtn); // CINE
			cineModeBtn.setEnabled(false);
			cineModeBtn.setImage(R.drawable.icon_cine_dis, 0);
			cineModeBtn.setImage(R.drawable.icon_cine_nor, 1);
			cineModeBtn.setImage(R.drawable.icon_cine_touch, 2);
			cineModeBtn.setOnClickListener(new OnClickListener() {
				// Leaving series cine restores the saved buttons; entering it from caliper mode
				// first returns to viewer mode. setCineMode(false) then gives multi-frame mode or
				// none, depending on frameCount.
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					
					boolean cinemode = true;
					
					if (cineType == CINE_TYPE_SINGLE) {
						cinemode = false;
						play_pause_btn.setBackgroundResource(R.drawable.cine_play_selector);
						
						caliperBtn.setEnabled(lastCaliperEnable);
						huBtn.setEnabled(lastHUEnable);
						windowingBtn.setEnabled(lastWindowingEnable);				
						
						caliperBtn.setEnabled(true);
						angle2dBtn.setEnabled(true);
						coddAngleBtn.setEnabled(true);
						eMailBtn.setEnabled(lastEmailEnable);
						colorMapBtn.setEnabled(lastColorMapEnable);
						colorMapBtn2.setEnabled(lastColorMapEnable);
						overlayBtn.setEnabled(true);
						reportBtn.setEnabled(lastReportMapEnable);
						wwlPresetBtn.setEnabled(pacsImg.useWWLPreset());  //-> Preset 사용 
						resetBtn.setEnabled(true);
					} else {
						if (viewMode == View_Mode_Caliper) {
							setViewMode(View_Mode_Viewer);
						}
					}	
					setCineMode(cinemode);
				}
			});
			colorMapBtn = (ToolBarButton) v2.findViewById(R.id.colormap); // COLOR
			colorMapBtn.setEnabled(false);
			colorMapBtn.setImage(R.drawable.icon_color_palette_dis, 0);
			colorMapBtn.setImage(R.drawable.icon_color_palette_nor, 1);
			colorMapBtn.setImage(R.drawable.icon_color_palette_touch, 2);
			colorMapBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					
					((Activity) fcontext).getWindowManager().getDefaultDisplay().getWidth();
					// The popup spans this view's width and half its height, placed against the
					// bottom of the screen. For example, a 1920 px screen and a 1600 px view give
					// an 800 px popup at y 1120.
					int screenHeight = ((Activity) fcontext).getWindowManager().getDefaultDisplay().getHeight();
					colorMapPopup.setWidth(PACSImageTabView.this.getWidth());					
					colorMapPopup.setHeight((int) (PACSImageTabView.this.getHeight()*0.5));
					final float x = 0; 
					final float y = screenHeight - colorMapPopup.getHeight();					
					
					ColorMapAdapter adapter = new ColorMapAdapter(fcontext);
					colorMapListview.setAdapter(adapter);
					
					colorMapPopup.showAtLocation(PACSImageTabView.this, Gravity.NO_GRAVITY, (int)x, (int)y);
					// The map in use when the popup opens is saved, so Cancel or an outside
					// dismiss can restore it.
					colorMapTableViewPreIndex = pacsImg.colormap.getColorType();
				}
			});
			
			colorMapBtn2 = (ToolBarButton) v2.findViewById(R.id.colormap2); // COLOR2
			colorMapBtn2.setImage(R.drawable.icon_color_palette_dis, 0);
			colorMapBtn2.setImage(R.drawable.icon_color_palette_nor, 1);
			colorMapBtn2.setImage(R.drawable.icon_color_palette_touch, 2);
			
			colorMapBtn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(INVISIBLE);
					
					int[] location = new int[2];
					v.getLocationOnScreen(location);

					colorMapPopup.setWidth(PACSImageTabView.this.getWidth());
					// A fixed 400 px popup, placed with Gravity.BOTTOM.
					colorMapPopup.setHeight(400);

					final float x = 0; 
					final float y = PACSImageTabView.this.getHeight() - 400;
					
					ColorMapAdapter adapter = new ColorMapAdapter(fcontext);
					colorMapListview.setAdapter(adapter);
					
					colorMapPopup.showAtLocation(v, Gravity.BOTTOM, (int)x, (int)y);
					
					CoreColorMap colorMap = pacsImg.colormap;
					colorMapTableViewPreIndex = colorMap.getColorType();
				}
			});
			
			wwlPresetBtn = (ToolBarButton) v2.findViewById(R.id.wwlPresetBtn); // Windowing Preset
			wwlPresetBtn.setEnabled(false);
			wwlPresetBtn.setImage(R.drawable.icon_wwl_preset_dis, 0);
			wwlPresetBtn.setImage(R.drawable.icon_wwl_preset_nor, 1);
			wwlPresetBtn.setImage(R.drawable.icon_windowing_touch, 2);
			wwlPresetBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedButton.getVisibility() == VISIBLE) speedButton.setVisibility(INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					// The preset is chosen in the host's dialog, which can then call preset.
					if(listener!=null){
						listener.setPresetList();
						listener.showDialog(10);
					}
				}
			});
			
			captureBtn = (ToolBarButton) v2.findViewById(R.id.captureBtn); // CAPTURE
			captureBtn.setImage(R.drawable.icon_capture_dis, 0);
			captureBtn.setImage(R.drawable.icon_capture_nor, 1);
			captureBtn.setImage(R.drawable.icon_capture_touch, 2);
			captureBtn.setOnClickListener(new OnClickListener() {
				// Enters capture mode: saves the overlay and progress type, disables cine, HU and
				// W/L, hides the overlay and progress controls and switches the image view to
				// capture. viewMode is set directly rather than through setViewMode, and
				// ResetButtonClick leaves this mode.
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(View.GONE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					
					setCaptureBtnsVisible(CAPTURE_MODE_COMFIRM);
					
					lastOverlay = isOverlay;
					lastProgreebarType = progressType;
					
					lastCine = cineModeBtn.isEnabled();
					cineModeBtn.setEnabled(false);
					lastHUEnable = huBtn.isEnabled();
					huBtn.setEnabled(false);
					lastWindowingEnable = windowingBtn.isEnabled();
					windowingBtn.setEnabled(false);
					setOverlay(false);
					setProgressType(PROGRESS_TYPE_NONE);
					imgView.setUseCapture(true);
					viewMode = View_Mode_Capture;
				}
			});
			
			comfirmBtn = (ToolBarButton) v2.findViewById(R.id.comfirmBtn); // COMFIRM
			comfirmBtn.setImage(R.drawable.icon_confirm_dis, 0);
			comfirmBtn.setImage(R.drawable.icon_confirm_nor, 1);
			comfirmBtn.setImage(R.drawable.icon_confirm_touch, 2);
			comfirmBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(View.GONE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);

					listener.showDialog(18);
					
					// The capture is sent on a worker thread while dialog 18 is shown; a non-zero
					// result shows dialog 19.
					new Thread(new Runnable() {
						@Override
						public void run() {
							final CorePACSManager manager = CorePACSManager.getInstance();
							final int result = imgView.caputure(manager.getSocketAddress());
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.removeDialog(18);
									if (result != 0) {
										listener.showDialog(19);
									}
								}
							});
						}
					}).start();
				}
			});
			
			eMailBtn = (ToolBarButton) v2.findViewById(R.id.eMailBtn); // EMAIL
			eMailBtn.setEnabled(false);
			eMailBtn.setImage(R.drawable.icon_email_dis, 0);
			eMailBtn.setImage(R.drawable.icon_email_nor, 1);
			eMailBtn.setImage(R.drawable.icon_email_touch, 2);
			eMailBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speedBar.getVisibility() == VISIBLE) speedBar.setVisibility(View.INVISIBLE);
					if (toolbar.getVisibility() == VISIBLE) toolbar.setVisibility(INVISIBLE);
					
					if(listener!=null){
						CorePACSManager m = CorePACSManager.getInstance();
						// The host receives the current image file path and whether the study has
						// a report.
						listener.showDialog(currImageFilePath,m.getCurrentStudyInfo().hasreport);
					}
				}
			});
			
			angle2dBtn = (ToolBarButton) v2.findViewById(R.id.angle2DBtn); // ANGLE 2D
			angle2dBtn.setEnabled(false);
			angle2dBtn.setImage(R.drawable.d2_angle_dis, 0);
			angle2dBtn.setImage(R.drawable.d2_angle_normal, 1);
			angle2dBtn.setImage(R.drawable.d2_angle_touch, 2);
			angle2dBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles 2D angle measurement.
					if (viewMode == View_Mode_2dAngle) {
						setViewMode(View_Mode_Viewer);
					} else {
						setViewMode(View_Mode_2dAngle);
					}
				}
			});
			
			coddAngleBtn = (ToolBarButton) v2.findViewById(R.id.coddAngleBtn); // COBB ANGLE
			coddAngleBtn.setEnabled(false);
			coddAngleBtn.setImage(R.drawable.cobb_angle_dis, 0);
			coddAngleBtn.setImage(R.drawable.cobb_angle_normal, 1);
			coddAngleBtn.setImage(R.drawable.cobb_angle_touch, 2);
			coddAngleBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles Cobb angle measurement.
					if (viewMode == View_Mode_Codd_Angle) {
						setViewMode(View_Mode_Viewer);
					} else {
						setViewMode(View_Mode_Codd_Angle);
					}
				}
			});
			
			subToolbar = (LinearLayout)v2;
		}

		@Override
		public int getCount() {
			// Fixed at two pages: the main toolbar and the sub toolbar.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its own view.
			return arg0 == arg1;
		}
	
		@Override
		public Object instantiateItem(View container, int position) {
			// Position 0 adds the main toolbar and any other position the sub toolbar, each at
			// child index 0.
			Object result =null;
			if(position == 0){
				((ViewPager)container).addView(mainToolbar, 0);
				result = mainToolbar;
			}else{
				((ViewPager)container).addView(subToolbar,0);
				result = subToolbar;
			}
			return result;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)container);
		}
				
		@Override
		public void onClick(View v) {
		}
	}

	private PagerAdapterClass pagerAdapterClass;

	/**
	 * Result of the most recent 3D data check.
	 */
	public boolean getEnable3d() {
		return isEnable3D;
	}
	
	public void hideStudyCommentView() {
		// Hides the comment panel and clears the flag the host reads.
		studyCommentView.setVisibility(View.GONE);
		isCommentViewVisible = false;
	}
	
	public void sendEmail(final boolean report){
		// Builds an e-mail share intent. When the image view has a bitmap, a worker thread empties
		// a hidden .temp folder on external storage, writes the image there as a quality-100 JPEG
		// and asks the media scanner to index it. The UI thread then attaches the file through
		// FileProvider and adds the report text. Without a bitmap, only the text is sent.
		final CorePACSManager m = CorePACSManager.getInstance();
		final ReportInfo info = m.getCurrReportInfo();
		SimpleDateFormat StudydateFormat;
		Date date;

		StudydateFormat = new SimpleDateFormat("yyyy-MM-dd");
		date = new Date();
		
		// File name made of the modality and today's date in yyyy-MM-dd form, for example
		// "CT-yyyy-MM-dd.jpg".
		final String str = m.getSeriesInfo().modality + "-" + StudydateFormat.format(date) + ".jpg";
		StudydateFormat.format(date);
		final Bitmap bitmap = imgView.MainImage;

		if (bitmap != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 임시 폴더를 비우고 현재 이미지를 JPEG로 저장한다.
						File file = new File(Environment.getExternalStorageDirectory()+"/.temp");
						// Existing files in the folder are deleted, so it holds only the new
						// image.
						if (file.exists()) {
							File[] flist = file.listFiles();
							 for (int i = 0; i < flist.length; i++) {
								 flist[i].delete();
							 }
							Util.HLog("error", "syhan exists\n");
						} else {
							if (file.mkdir()) {
								Util.HLog("error", "syhan make\n");
							} else {
								Util.HLog("error", "syhan make fail\n");
							}
						}

						FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()+"/.temp/" + str);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
						// Asks the media scanner to index the written file.
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(Environment.getExternalStorageDirectory()+"/.temp/" + str)));
					} catch (FileNotFoundException e) {
						Util.HLog("error", "syhan " + e);
					} catch (Exception e) {
						Util.HLog("error", "syhan " + e);
					}
					// Runs even when writing failed; the attachment step then logs its own
					// failure.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							
							CorePACSManager m = CorePACSManager.getInstance();
							ReportInfo info = m.getCurrReportInfo();
							String str1="";
							String text;
							String con;
													
							PACSClientServerStoredInfo serverInfo = m.getServerStoredInfo();
							
							if(serverInfo != null){
								boolean useReport = m.getServerStoredInfo().useReport;
											
								// The body needs report info, the caller's report flag, the
								// server's report setting and a study that has a report. It reads
								// "Reading", the report text, "Conclusion" and the conclusion,
								// with blank lines between them; empty parts stay blank.
								if(info != null && report && useReport)
								{
									if (info.reporttext == null || info.reporttext.length() == 0) {
										text = "";
									} else{
										text = info.reporttext;
									}
									if (info.conclusion == null || info.conclusion.length() == 0) {
										con = "";
									} else {
										con = info.conclusion;
									}
									if (m.getCurrentStudyInfo().hasreport) {
										str1 ="Reading" + "\n\n" + text + "\n\n" + "Conclusion" + "\n\n" + con;
									}
								}
							}
							
							Intent i = new Intent(Intent.ACTION_SEND);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.setType("text/plain");

							String path = Environment.getExternalStorageDirectory()+"/.temp/" + str;
							try {
							    File f = new File(path);

							    // If the attachment fails it is logged, and the intent is still
							    // sent without it.
							    Uri uri = FileProvider.getUriForFile(getContext(), "com.test.android.test.fileprovider", f);
							    i.putExtra(Intent.EXTRA_STREAM, uri);
							} catch (Exception e) {
                                Util.HLog("error", "syhan " + e);
							}
							
							i.putExtra(Intent.EXTRA_TEXT, str1);
							// Opens a chooser titled "Email" for the send intent.
							context.startActivity(Intent.createChooser(i, "Email"));
						}
					});
				}
			}).start();
		}else{

			String text;
			String con;
			String str1="";
									
			// With no bitmap, a missing report info leaves the body empty, as in the bitmap path.
			if (info == null || info.reporttext == null || info.reporttext.length() == 0) {
				// The empty-body rule matches the bitmap path, but the report and server flags are
				// not checked here.
				text = "";
			} else{
				text = info.reporttext;
			}
			if (info == null || info.conclusion == null || info.conclusion.length() == 0) {
				con = "";
			} else {
				con = info.conclusion;
			}
			if (info != null && m.getCurrentStudyInfo().hasreport) {
				str1 ="Reading" + "\n\n" + text + "\n\n" + "Conclusion" + "\n\n" + con;
			}
			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, str1);
			context.startActivity(Intent.createChooser(i, "Email"));
		}
	}

}
