/*
 * Implements the image-viewer tab of a medical image (PACS) client as a LinearLayout. It holds one
 * pane, or two side by side in compare mode, and most per-pane state sits in two-slot arrays
 * indexed 0 or 1. The static selectedIndex chooses which pane the shared toolbar acts on. The
 * constructor's init() inflates the layout, wires every button, popup and callback, and creates
 * the cine and scroll-bar timers. onStart() then fills both panes from CorePACSManager and posts
 * viewChange(), which rebuilds the selected pane, shows its first image through viewImageAtIndex
 * and starts background prefetch. Images arrive through CorePACSImageDownloadManager callbacks
 * (onDownLoadFileCompleted, onDownLoadDataCompleted) and are decoded by CorePACSImage, which
 * reports back through decodeJpegFile. DownBgRunnable and DownMBgRunnable step through the rest of
 * the series or frames, and onPause, onResume, onDestroy and cancel stop or restart that work.
 */
package com.telrevia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrevia.FlipsideActivityListener;
import com.telrevia.R;
import com.telrevia.adapter.ColorMapAdapter;
import com.telrevia.adapter.ExamhistoryAdapter;
import com.telrevia.adapter.PresetAdapter;
import com.telrevia.adapter.ThumbnailAdapter;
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
import com.telrevia.network.PACSClientReport;
import com.telrevia.network.PACSClientSearchImage;
import com.telrevia.network.PACSClientSearchSeries;
import com.telrevia.network.PACSClientSearchStudy;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.network.PACSClientWriteTimeLog;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Each listener interface is implemented here, so downloads, image-view gestures, the speed bar,
 * the seek bars, thumbnails, the report view and the decoder all call back into this object. Each
 * callback finds its pane by comparing the sender with the slot-0 object (imgView[0],
 * bfProgress[0], pacsImg[0] or cineTimer[0]) and treats anything else as pane 1.
 */
public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener,  PACSImageViewListener,  SpeedBarListener,  PACSSeekBarListener,  ThumbnailListener, ReportListener , PACSImageDecodeJpegFileListener{
	
	/**
	 * Timer types. init builds the cine timers with the literal 1 and the scroll-bar timers with
	 * 0, matching these values; Timer.run dispatches on them.
	 */
	public static final int TIMEER_TYPE_SCROLLER = 0;
	public static final int TIMEER_TYPE_CINE = 1;
	
	/**
	 * Named values for swipeMode; onSwiped compares it with the bare literals 0 (swipe or
	 * windowing drag) and 1 (right-edge scroll-bar drag).
	 */
	private static final int SWIPE_MODE_NONE = 0;
	private static final int SWIPE_MODE_SCROLL = 1;

	/**
	 * Named values for cineType; the code itself uses the literals 0 (no navigation controls), 1
	 * (step through the images of a series) and 2 (step through the frames of one multi-frame
	 * image).
	 */
	private static final int CINE_TYPE_NONE = 0;
	private static final int CINE_TYPE_SINGLE = 1;
	private static final int CINE_TYPE_MULTY = 2;

	/**
	 * Named values for progressType; setProgressType is called with 0 (progress widgets hidden), 1
	 * (plain series), 2 (cine over images) and 3 (frames of one image).
	 */
	private static final int PROGRESS_TYPE_NONE = 0;
	private static final int PROGRESS_TYPE_VIEWER = 1;
	private static final int PROGRESS_TYPE_SINGER = 2;
	private static final int PROGRESS_TYPE_MULTY = 3;
	
	/**
	 * A single cine type shared by both panes, written by whichever pane last ran setCineMode;
	 * button handlers and cineTimerExpired read it without checking which pane set it.
	 */
	private int cineType;			
	/**
	 * Progress layout per pane. init first stores -1, so its setProgressType(0, ...) calls always
	 * start from a value they cannot match.
	 */
	private int [] progressType = new int[2];
	
	/**
	 * Modality codes; setModality maps CT, MR, CR and MG to 1-4 and anything else to 0, and
	 * refreshes the windowing buttons only when the code changes.
	 */
	private static final int MODALITY_TYPE_UNKNOWN = 0;
	private static final int MODALITY_TYPE_CT = 1;
	private static final int MODALITY_TYPE_MR = 2;
	private static final int MODALITY_TYPE_CR = 3;
	private static final int MODALITY_TYPE_MG = 4;
	private static final int MENU = 2;
	private static final int MENU_GROUP = 1;
	
	private static final String TAG = "PACSImageTabViewEX";	
	private Context context;
	private Context fContext;
	private Handler mHandler;
	private ToolBarButton windowingBtn;
	private ToolBarButton resetBtn;
	private ToolBarButton huBtn;
	private ToolBarButton fullScrnBtn;
	private ToolBarButton applyAll_btn;
	
	/**
	 * Result code written by the worker threads (study comments, report and series search, the 3D
	 * availability check) and read back inside the Runnables they post to mHandler.
	 */
	private int res;
	
	/**
	 * Only assigned here; in onSwiped it gates the branch that re-enables caliper, seek bar,
	 * preset and colour-map controls when the selected pane changes.
	 */
	private boolean useRawFile = true;
	/**
	 * Only assigned here, so the "count label" branches (text such as "12/40") run everywhere this
	 * flag is tested, rather than the percentage and bgProgress variants.
	 */
	private boolean uesProgressBar = false;
	
	/**
	 * Pane (0 or 1) whose exam-history popup is open; the list click handler and its worker thread
	 * use it to decide which pane receives the chosen study.
	 */
	private int examBtnSelectIndex;
	
	private LayoutInflater mInflater;
	
	private Button [] exam_btn = new Button[2];
	private TextView [] examTitle = new TextView[2];
	private ListView listview;
	private ListView examListview;
	private PopupWindow popup;
	private PopupWindow examPopup;
	private int popupWidth;
	private int popupHeight;
	/**
	 * Series lists behind the thumbnail grids, one per pane, so a pane showing another study from
	 * exam history keeps its own thumbnails.
	 */
	private ArrayList<SeriesInfo>[] thumbnailSeriesList = new ArrayList[2];
	
	/**
	 * Related studies of the patient, filled by the search started in onStart; the exam-history
	 * popup adapter and its click handler index into it by list position.
	 */
	private ArrayList<StudyInfo> relatedStudyList;
	
	
	private ToolBarButton eMailBtn;
	private Button sync_Image;
	
	
	private ToolBarButton apply_btn;
	private ToolBarButton discard_btn;
	
	private ToolBarButton reportBtn;
	private ToolBarButton overlayBtn;
	
	private boolean isOverlay;
	
	private Button [] sync_wwl = new Button[2];
	
	/**
	 * Whether each pane's current image supports windowing, copied from pacsImg.useWindowing() on
	 * every viewImageAtIndex call; sync-WWL handlers check the other pane's entry before touching
	 * it.
	 */
	private boolean [] isEnableWindowing = new boolean[2];
	/**
	 * True while a pane is in live windowing (drag changes level and width); cleared by apply,
	 * apply-all, discard, reset and leaving windowing mode.
	 */
	private boolean [] isUseingWindowing = new boolean[2];
	
	/**
	 * Per-pane table of window level and width for each image index; navigation reads it so an
	 * image reopens with the window last applied to it.
	 */
	private WindowingInfo [] wwlInfo = new WindowingInfo[2];
	
	
	private boolean isRunning;
	private boolean isPause;
	
	/**
	 * Set when the PDF-report progress dialog (dialog 1) is shown; blocks a second PDF request and
	 * tells onPause to remove the dialog.
	 */
	private boolean isNeedRemoveDialog;
	
	private int windowWidth;
	private int windowHeight;
	
	/**
	 * Last file each pane decoded; the colour-map handlers decode it again so a new map applies
	 * without another download.
	 */
	private String currImageFilePath[] = new String[2];
	
	private String errorMessage;
	private String mErrorMessage;
	
	private String mErrorType;
	
	private boolean isHiddenLoading;
	
	/**
	 * Per-pane stop request polled on each loop pass by DownBgRunnable and DownMBgRunnable; the
	 * runnable that sees it clears it again and returns.
	 */
	private boolean isStopBgDown[] = new boolean[2];
	
	public Button serverMyfolderBtn;
	private Button exitBtn;
	
	/**
	 * Enabled states remembered before cine, HU or windowing disable tools, so leaving that mode
	 * can put each button back as it was.
	 */
	private boolean lastWindowingEnable;
	private boolean lastHUEnable;
	private boolean lastCaliperEnable;
	private boolean lastEmailEnable;
	private boolean lastReportEnable;
	private boolean lastColorMapEnable;
	private boolean lastWWLpresetEnable;
	
	/**
	 * When on, image changes, zoom, pan and fit in one pane are mirrored in the other
	 * (viewImageAtIndex, onChagnedCompare, onTabbed).
	 */
	private boolean isSyncImageMode;
	/**
	 * When on, and the other pane can window, apply, apply-all, discard, presets and windowing
	 * drags act on both panes.
	 */
	private boolean isSyncWWLMode;
	
	//thumbnail
	private ThumbnailView gridview;
	private ThumbnailView gridView_port;
	
	private ImageView gab1;
	private ImageView gab2;
	private ImageView gab3;
	private ImageView gab4;
	private ImageView gab5;
	
	private Button viewerBtn;
	
	boolean isEnable3D=false;
	
	private Button helpBtn;
	
	private ToolBarButton angle2d_btn;
	private ToolBarButton coddAngle2d_btn;
	
	/**
	 * Full-screen state: toolbar and thumbnail grids hidden, with normalBtn or normalBtn2 shown to
	 * leave it.
	 */
	private boolean isFull;
	private boolean isHU;

	private ToolBarButton colorMapBtn;
	private PopupWindow colorMapPopup;
	private Button colorMapDone;
	private ListView colorMapListview;
	private ReportInfo[] reportInfo = new ReportInfo[2];
	/**
	 * Colour-map type in force when the colour-map popup opened; restored if the popup closes
	 * without Done.
	 */
	private int colorMapTableViewPreIndex;
	/**
	 * Set by the Done button so the popup's dismiss listener keeps the new colour map; the
	 * listener resets it to false each time.
	 */
	private boolean isColorMapDone;
	private ToolBarButton compareBtn;
	
	private PopupWindow anglePopup;
	
	/**
	 * Two-pane compare mode; toggled by compareBtn and applied in landscape through setCompare.
	 */
	private boolean isCompare;
	private ToolBarButton angle_Btn;
	
	private PopupWindow reortPopup;
	
	private ToolBarButton normalBtn;
	private ToolBarButton normalBtn2;
	
	private FrameLayout compareView;
	
	/**
	 * Tool states saved when compare mode starts (lastCompareCine, lastCompareHU) or when
	 * windowing or HU begins (lastCine, lastHU), restored on the way out.
	 */
	private boolean lastCine;
	private boolean lastHU;
	private boolean lastWindowing;
	private boolean lastCompareCine;
	private boolean lastCompareHU;
	
	private PACSProgress bgProgress;
	
	/**
	 * Series and study shown in each pane; in compare mode a pane can show a different study
	 * chosen from exam history.
	 */
	private SeriesInfo [] currSeriesInfo = new SeriesInfo[2];
	private StudyInfo [] currStudyInfo = new StudyInfo[2];
	
	private boolean useColorMapping;
	private boolean useWindowing;
	/**
	 * Position of each pane's study in relatedStudyList, updated by the exam-history popup and by
	 * the related-study search in onStart.
	 */
	private int relatedStudyIndex[] = new int[2];
	/**
	 * Zero-based position of each pane's series in its series list; the overlay label adds one, so
	 * index 2 shows "Srs : 3/…".
	 */
	private int currSeriesSelectedIndex[] = new int[2];
	
	
	private ToolBarButton cineModeBtn;
	
	private int imgTotal[] = new int[2];
	private int modalityType;
	private int currViewIndex[] = new int[2];
	/**
	 * Next image index the series prefetch will fetch, also the numerator of the prefetch
	 * progress; with 40 images and currBgIndex 10 the bar sits at 10/40 = 0.25.
	 */
	private int currBgIndex[] = new int[2];
	/**
	 * Next frame index the multi-frame prefetch will fetch for the pane's current image.
	 */
	private int currMBgIndex[] = new int[2];
	/**
	 * Frame count of each pane's current image, copied from ImageInfo.framecnt in
	 * viewImageAtIndex; above 1 it switches cine to frame mode.
	 */
	private int frameCount[] = new int[2];
	/**
	 * Frame shown within the current image; reset to 0 whenever the image index changes.
	 */
	private int currFrameIndex[] = new int[2];
	private int bgDownloadCnt[] = new int[2];	
	/**
	 * Whether each pane is playing cine; setPlay returns at once when asked for the state it
	 * already has.
	 */
	private boolean isPlay[] = new boolean[2];
	
	private ProgressBar [] loading = new ProgressBar[2];	
	private ArrayList<ImageInfo>[] list = new ArrayList[2];	
	/**
	 * Level and width to fall back to on discard, and the start values when windowing begins;
	 * updated by decodeJpegFile, reset and apply-all.
	 */
	private int []lastWL = new int[2];	
	private int []lastWW = new int[2];
	
	private int []currWW = new int[2];
	
	/**
	 * One cine timer and one scroll-bar hide timer per pane; the callbacks find the pane by
	 * comparing against slot 0.
	 */
	private Timer [] cineTimer = new Timer[2];
	private Timer [] scrollTimer = new Timer[2];	
	/**
	 * Set when a cine timer is armed and cleared when it fires.
	 */
	private boolean [] isStartTimer = new boolean[2];
	
	/**
	 * Touch position at the last down or move event; windowing drags feed the change since the
	 * previous event into changeWWL, and swipes compare the release point with it.
	 */
	private float lastX = 0.0F;
	private float lastY = 0.0F;
	
	private VerticalScrollBar scrollBar[] = new VerticalScrollBar[2];
	
	/**
	 * True while a series-prefetch runnable is posted or running for a pane, so
	 * startBackgroundDownload posts at most one; the runnable clears it on every exit.
	 */
	private boolean isPostDownBg[] = new boolean[2];
	/**
	 * The same guard for the frame prefetch; DownMBgRunnable also stops when it finds the flag
	 * already false.
	 */
	private boolean isPostMDownBg[] = new boolean[2];
	/**
	 * Created with no Looper argument, so these Handlers post to the thread that built the view;
	 * the prefetch runnables run on that thread, between UI events.
	 */
	private Handler downMBgHandler = new Handler();
	private Handler downBgHandler = new Handler();	
	private Handler downBgHandler2 = new Handler();	
	
	/**
	 * One fixed runnable per pane and prefetch kind, so re-posting reuses the object and the
	 * isPost flags can track it.
	 */
	private DownBgRunnable downBgRunnable = new DownBgRunnable(0);
	private DownBgRunnable downBgRunnable2 = new DownBgRunnable(1);
	private DownMBgRunnable downMBgRunnable = new DownMBgRunnable(0);
	private DownMBgRunnable downMBgRunnable2 = new DownMBgRunnable(1);
	
	/**
	 * Cine type and image index seen by the last setCineMode call per pane; the seek bar is
	 * repositioned only when one of them has changed, so a drag is not snapped back.
	 */
	private int [] preViewProgrossViewType = new int[2];
	private int [] preViewIndex = new int[2];
	
	private boolean[] onScrollMode = new boolean[2];
	
	private boolean bfProgressScrollMode[] = new boolean[2];
	
	/**
	 * Set before apply, apply-all or discard closes the windowing popup, so its dismiss listener
	 * does not also run discard; the windowing button clears it before showing the popup again.
	 */
	private boolean buttonclick =false;	
	
	/**
	 * Gesture kind for the current touch, chosen on touch-down: 1 when it started within 50 px of
	 * the pane's right edge (scroll-bar drag), otherwise 0.
	 */
	private int swipeMode;
	
	/**
	 * Milliseconds between cine steps, 1000 × (0.03 + 0.97 × (1 − speed)); speed 0.5 gives 1000 ×
	 * 0.515 = 515 ms, speed 1 gives 30 ms and speed 0 gives 1000 ms.
	 */
	private float cineTimeDelay;
	private float scrollTimeDelay;
	/**
	 * Scroll-bar thumb position at touch-down; drag offsets are added to it to get the new
	 * position.
	 */
	private float scrollPosY;	
	
	/**
	 * Static, so every instance of this view shares it; init resets it to 0. It names the pane the
	 * toolbar buttons act on.
	 */
	private static int selectedIndex=0;
	
	private LinearLayout toolbar;
	
	private LinearLayout loadingView;
	
	
	private FlipsideActivityListener listener;
	
	private TextView noImgTxt;
	
		
	private CorePACSImageView [] imgView = new CorePACSImageView[2];
	/**
	 * Tool mode per pane, using the values of the View_Mode constants: 0 viewer, 1 caliper, 2
	 * windowing, 3 HU, 4 two-line angle, 5 Cobb angle.
	 */
	private int [] viewMode = new int[2];
	private CorePACSImage [] pacsImg = new CorePACSImage[2];
	private Button [] first_btn = new Button[2];
	private Button [] last_btn = new Button[2];
	private Button [] play_pause_btn = new Button[2];
	private Button [] speedButton= new Button[2];
	private SpeedBar [] speedBar= new SpeedBar[2];
	private ImageView [] cine_mode= new ImageView[2];
	private PACSSeekBar [] bfProgress= new PACSSeekBar[2];	
	private TextView [] ptname_lbl = new TextView[2];
	private TextView [] pid_lbl = new TextView[2];
	private TextView [] date_lbl = new TextView[2];	
	private TextView [] srsCnt_lbl = new TextView[2];
	private TextView [] imgCnt_lbl = new TextView[2];
	private TextView [] scale_lbl = new TextView[2];
	private TextView [] zoomfactor_lbl = new TextView[2];
	private TextView [] width_lbl = new TextView[2];
	private TextView [] level_lbl = new TextView[2];
	private TextView [] bgcnt_lbl = new TextView[2];
	private TextView [] modeInfo_lbl = new TextView[2];
	private TextView [] frmNo_lbl = new TextView[2];	
	
	private FrameLayout[] imageViewFrameLayout = new FrameLayout[2];
	private LinearLayout [] compareTitleview = new LinearLayout[2];
	
	private ImageView flicking_icon_left;
	private ImageView flicking_icon_right;
	
	private float moveX;
	private float moveY;
	
	/**
	 * Names for the viewMode values; setViewMode and the handlers compare against the literals
	 * instead.
	 */
	private static final int View_Mode_Viewer = 0;
	private static final int View_Mode_Caliper = 1;
	private static final int View_Mode_Windowing = 2;
	private static final int View_Mode_Hu = 3;
	private static final int View_Mode_2dAngle = 4;
	private static final int View_Mode_Codd_Angle = 5;
	
	private PopupWindow presetPopup;
	private int presetPopupWidth;
	private int presetPopupHeight;
	
	private ToolBarButton wwlPresetBtn;
	
    
	private HorizontalScrollView horizontalScrollView;
	
	private TextView commentTextView;
	
	private LinearLayout studyCommentView;
	private Button studyCommentsCloseBtn;
	
	public boolean isCommentViewVisible = false;
	
	private Button [] comments_btns = new Button[2];
	
	private ToolBarButton caliperBtn;
	
/////////////////////////////////////////////////////
	
	
	 private static final int Border_type_Same = 0; 
	
	 /**
	  * Border kinds used with setBorder: the first-image UIDs of the two panes decide "same" (0,
	  * 2) or "different" (1, 3), and the selected pane gets the selected variant (2 or 3).
	  */
	 private static final int Border_type_different  =1;

	    
	
	 private static final int Border_type_Select_Same  = 2;
	
	 private static final int Border_type_Select_Different  =3;
	 
	 
	
	   
	 

/////////////////////////////////////////////////////
	 
   // Runs on mHandler; the type picks the cine or the hidden scroll handler.
   class Timer implements Runnable{
	   
       
	    /**
	     * TIMEER_TYPE_CINE (1) or TIMEER_TYPE_SCROLLER (0); run() passes any other value to
	     * neither callback.
	     */
	    int type=-1;
	  
        public Timer(int teye) {
        	
        	type = teye;
		}
        
        /**
         * Posts this Runnable on mHandler after the delay; postDelayed returns false when the
         * Looper is exiting, which is only logged.
         */
        void start(int delay){
        	
        	if(!mHandler.postDelayed(this, delay)){
        		
        		Util.HLog("error", "Timer Handler Error!!");
        	}
        }
        
        /**
         * Removes every pending post of this Runnable, so a stopped cine does not advance one more
         * step.
         */
        void stop(){        	
        	
        	mHandler.removeCallbacks(this);
        	
        	
        }

		/**
		 * Sends the tick back to the outer view; both callbacks receive the Timer itself so they
		 * can tell pane 0 from pane 1.
		 */
		@Override
		public void run() {
			
			if(type==TIMEER_TYPE_CINE){
				
				PACSImageTabViewEX.this.cineTimerExpired(this);
				
			}else if(type==TIMEER_TYPE_SCROLLER){
				
				PACSImageTabViewEX.this.hiddenTimerExpired(this);
				
			}
			
		}


}





   /**
    * Both constructors do all setup in init, so the view works the same whether built in code or
    * inflated from XML.
    */
   public PACSImageTabViewEX(Context context){
      super(context);
      init(context);
   }

	public PACSImageTabViewEX(Context context, AttributeSet attrs){
	      super(context, attrs);
	      init(context);
	      
	}


	
	
	/**
	 * Builds the whole view. Every findViewById below needs the layout inflated first, and the
	 * popups need their content views inflated before their listeners are set.
	 */
	private void init(Context context){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setEnabled(true);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		// Inflated with attachToRoot false and then added with addView, so the inflated root
		// becomes this layout's single child.
		View v = li.inflate(R.layout.pacsimageviewer, this, false);
		addView(v);

		// fContext is used for WindowManager rotation queries, adapters and the exam and
		// colour-map popups; context (set a few lines down) is used for popups, intents and report
		// views.
		fContext = context;
		// Resets the static pane selection so a newly built tab starts on pane 0.
		selectedIndex = 0;
		
		 toolbar = (LinearLayout)findViewById(R.id.toolbar);
		 gridview = (ThumbnailView)findViewById(R.id.gridView);
		 // gridview is the thumbnail strip shown at rotation 90/270 and gridView_port the one
		 // shown at 0/180, per the rotation switches below.
		 gridview.setOrientationMode(2);
		 gridView_port=(ThumbnailView)findViewById(R.id.gridView_port);
		 gridView_port.setOrientationMode(1);
		 gridView_port.setThumbnailListener(this);
		 gridview.setThumbnailListener(this);
		 normalBtn = (ToolBarButton)findViewById(R.id.normallbtn);
		 normalBtn2 = (ToolBarButton)findViewById(R.id.normallbtn2);
			mHandler = new Handler();
			// The literal types match TIMEER_TYPE_CINE and TIMEER_TYPE_SCROLLER; mHandler must
			// exist before any timer is started.
			cineTimer[0] = new Timer(1);
			cineTimer[1] = new Timer(1);
			scrollTimer[0] = new Timer(0);
			scrollTimer[1] = new Timer(0);
			noImgTxt = (TextView) v.findViewById(R.id.noImgTxt);
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Content views for the windowing (apply/apply-all/discard), preset and angle popups,
			// inflated with no parent because each PopupWindow hosts its own.
			View view = mInflater.inflate(R.layout.windowing_popup, null);
			View view1 = mInflater.inflate(R.layout.window_presetpopup, null);
			View anglePopView = mInflater.inflate(R.layout.angle_popup, null);
			listview = (ListView) view1.findViewById(R.id.presetlist);
			CorePACSManager mamager = CorePACSManager.getInstance();
			// Both panes start in viewer mode 0; setViewMode later compares against these values.
			viewMode[0] = 0;
			viewMode[1] = 0;
			// Preset chosen: applies its level and width to the selected pane (or to both under
			// sync WWL) and enters windowing mode as the windowing button does, but with the
			// preset values.
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v, int pst, long id) {
					CorePACSManager mamager = CorePACSManager.getInstance();
					mamager.useRawdownload();
					if (mamager.getServerStoredInfo() != null ) {
						// Nothing happens unless the selected pane has images; the preset list
						// comes from the server info, keyed by the current series' modality.
						if(list[selectedIndex] != null && list[selectedIndex].size() != 0 ){
							ImageInfo info = (ImageInfo) list[selectedIndex].get(currViewIndex[selectedIndex]);
							PresetInfo preset ;
							PACSClientServerStoredInfo serverInfo = mamager.getServerStoredInfo();

						 	SeriesInfo info1 =currSeriesInfo[selectedIndex];
						 	HashMap<String, ArrayList<PresetInfo>> map = serverInfo.getPreseModality();
						 	ArrayList<PresetInfo> array = (ArrayList<PresetInfo>) map.get(info1.modality);
						 	// pst indexes the same modality list the adapter was built from; with
						 	// no presets the popup simply closes.
						 	if (array != null && array.size() > 0 ) {
								preset = (PresetInfo) array.get(pst);
						 	} else {
						 		presetPopup.dismiss();
						 		return;
						 	}
	
							// unSelectedIndex is the other pane; the same two-line pattern recurs
							// in most toolbar handlers.
							int unSelectedIndex;
							if ( selectedIndex == 0 ) {
								unSelectedIndex = 1;
							} else {
								unSelectedIndex = 0;
							}
							// Outside compare mode the compare button is enabled here; it is
							// disabled again below when windowing mode is entered.
							if( !isCompare ){
								compareBtn.setEnabled(true);
							}
							
							// Under sync WWL, when the other pane can window, both images get the
							// preset at once and the labels print the preset values.
							if ( isSyncWWLMode && isEnableWindowing[unSelectedIndex]) {
								pacsImg[0].changeWWL(preset.level, preset.width);
								pacsImg[1].changeWWL(preset.level, preset.width);
								imgView[0].invalidate();
								imgView[1].invalidate();
								// These two-pane labels print preset.width after "W:" and
								// preset.level after "L:". The single-pane branch below reads the
								// values back from the image instead.
								width_lbl[0].setText("W:"+preset.width);
								level_lbl[0].setText("L:"+preset.level);
								width_lbl[1].setText("W:"+preset.width);
								level_lbl[1].setText("L:"+preset.level);
							}else{
								pacsImg[selectedIndex].changeWWL(preset.level, preset.width);
								imgView[selectedIndex].invalidate();
								width_lbl[selectedIndex].setText("W:"+pacsImg[selectedIndex].getWW());
								level_lbl[selectedIndex].setText("L:"+pacsImg[selectedIndex].getWL());
							}
							windowingBtn.setPressedEx(true);
							// Entering windowing: cine off, the other pane back to viewer mode,
							// and tools that conflict with dragging disabled after their states
							// are saved.
							if (viewMode[selectedIndex] != 2 ) {
								setCineMode(false, selectedIndex);
								setViewMode(2,selectedIndex);
								// Only one pane may be in windowing mode; this puts the other one
								// back to viewer.
								setViewMode(0, (selectedIndex == 0) ? 1 :0);
								
								// Enabled states are stored before disabling so the windowing
								// button's exit branch and ResetButtonClick can restore them.
								lastCine = cineModeBtn.isEnabled();
								cineModeBtn.setEnabled(false);
								lastCaliperEnable = caliperBtn.isEnabled();
								caliperBtn.setEnabled(false);
								lastHUEnable = huBtn.isEnabled();
								huBtn.setEnabled(false);
								bfProgress[selectedIndex].setEnabled(false);
								first_btn[selectedIndex].setEnabled(false);
								play_pause_btn[selectedIndex].setEnabled(false);
								last_btn[selectedIndex].setEnabled(false);
								colorMapBtn.setEnabled(false);
								useWindowing = true;
								
								
								
								angle_Btn.setEnabled(false);
								
								fullScrnBtn.setEnabled(false);
								if (!isCompare) {
									compareBtn.setEnabled(false);
								}
								
								// 16-bit images without raw download are not rewindowed locally;
								// viewWWLImageAtIndex instead asks for image data built with the
								// preset level and width, and prefetch is told to stop meanwhile.
								int bitsallocatedSelectded = pacsImg[selectedIndex].getBitsallocated();
								
								// Reads the useRawDownload field directly; other checks call
								// useRawdownload(), which the code also calls just for its result.
								boolean useRawdown = CorePACSManager.getInstance().useRawDownload;

								// Without sync WWL only the selected pane changes; 8-bit and raw
								// images only need the mode switch because changeWWL above already
								// redrew them.
								if (!isSyncWWLMode) {
									if (isEnableWindowing[selectedIndex]) {
										if( bitsallocatedSelectded == 16 && !useRawdown) {
											
											// Stops series prefetch for this pane while the
											// windowed image is fetched; the apply, apply-all and
											// discard paths clear it again.
											isStopBgDown[selectedIndex] = true;
											isUseingWindowing[selectedIndex]= true;
											setViewMode(2,selectedIndex);
											viewWWLImageAtIndex(currViewIndex[selectedIndex], currFrameIndex[selectedIndex], preset.level, preset.width,selectedIndex);
											
										} else {
											isUseingWindowing[selectedIndex]= true;
											setViewMode(2,selectedIndex);
										}
		
									}
								} else {
									int bitsallocated0 = pacsImg[0].getBitsallocated();
									int bitsallocated1 = pacsImg[1].getBitsallocated();
									if (isEnableWindowing[0]) {
										if( bitsallocated0 == 16 && !useRawdown) {
											
											isStopBgDown[0] = true;
											isUseingWindowing[0]= true;
											setViewMode(2,0);
											viewWWLImageAtIndex(currViewIndex[0], currFrameIndex[0], preset.level, preset.width,0);
											// In sync mode a 16-bit pane 0 returns here; pane 1 is
											// handled when pane 0's data arrives, in
											// onDownLoadDataCompleted's sync branch, and the
											// preset popup stays open on this path.
											return;
										} else {
											isUseingWindowing[0]= true;
											setViewMode(2,0);
										}
		
									}
									
									// Reached when pane 0 is not a 16-bit, non-raw image; pane 1
									// then gets the same treatment.
									if (isEnableWindowing[1]) {
										if( bitsallocated1 == 16 && !useRawdown) {
											
											isStopBgDown[1] = true;
											isUseingWindowing[1]= true;
											setViewMode(2,1);
											viewWWLImageAtIndex(currViewIndex[1], currFrameIndex[1], preset.level, preset.width,1);
											return;
										} else {
											isUseingWindowing[1]= true;
											setViewMode(2,1);
										}
		
									}
								}
							}
							// Dismissing after 30 ms lets the list item's touch feedback finish
							// before the popup closes.
							mHandler.postDelayed(new Runnable() {
								public void run() {
									presetPopup.dismiss();
								}
							}, 30);
						} 
					} 
				}
			});

			// Windowing popup (apply / apply all / discard) shown under the windowing button.
			popup = new PopupWindow(context);
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					// Dismissal not caused by one of the popup's buttons (an outside touch, for
					// example) counts as discard, so the image goes back to lastWL/lastWW.
					if (!buttonclick) {
						int unSelectedIndex;
						if ( selectedIndex == 0 ) {
							unSelectedIndex = 1;
						} else {
							unSelectedIndex = 0;
						}
						if(isSyncWWLMode && isEnableWindowing[unSelectedIndex]){
							discardButton(0);
							discardButton(1);
						}
						else
							discardButton(selectedIndex);
					}
				}
			});
			// Popup size comes from the action-sheet drawable: intrinsic width, and 1.5 ×
			// intrinsic height (60 px gives 60 + 30 = 90 px).
			Drawable d = (Drawable) getResources().getDrawable(R.drawable.tool_action_sheet);
			popupWidth = d.getIntrinsicWidth();
			popupHeight = d.getIntrinsicHeight() + (d.getIntrinsicHeight() / 2);

			// An empty BitmapDrawable background plus outside-touchable lets a tap outside the
			// popup close it.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setContentView(view);
			popup.setWidth(popupWidth);
			popup.setHeight(popupHeight);
			popup.setTouchable(true);
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			
			// Preset popup: four popup widths wide and two popup heights tall, because it holds a
			// scrolling list.
			presetPopup = new PopupWindow(context);
			presetPopup.setBackgroundDrawable(new BitmapDrawable());
			presetPopup.setContentView(view1);
			presetPopup.setWidth(popupWidth * 4);
			presetPopup.setHeight(popupHeight * 2);
			presetPopup.setTouchable(true);
			presetPopup.setFocusable(true);
			presetPopup.setOutsideTouchable(true);

			// Angle popup offering the two-line angle and the Cobb angle tools; the angle button
			// resizes it before showing.
			anglePopup = new PopupWindow(context);
			anglePopup.setBackgroundDrawable(new BitmapDrawable());
			anglePopup.setContentView(anglePopView);
			anglePopup.setWidth(popupWidth);
			anglePopup.setHeight(popupHeight);
			anglePopup.setTouchable(true);
			anglePopup.setFocusable(true);
			anglePopup.setOutsideTouchable(true);

			angle2d_btn = (ToolBarButton)anglePopView.findViewById(R.id.angle2d);
			angle2d_btn.setImage(R.drawable.d2_angle_dis, 0);
			angle2d_btn.setImage(R.drawable.d2_angle_normal, 1);
			angle2d_btn.setImage(R.drawable.d2_angle_touch, 2);
			
			// Two-line angle tool (mode 4) toggle. In compare mode both panes switch together and
			// return to viewer only when both are already in mode 4.
			angle2d_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					if(isCompare){
						if (viewMode[0] == 4 && viewMode[1] == 4 ) {
							setViewMode(0, 0);
							setViewMode(0, 1);
						} else {
							setViewMode(4, 0);
							setViewMode(4, 1);
						} 
					}else{
						if (viewMode[0] == 4 ) {
							setViewMode(0, selectedIndex);
						} else {
							setViewMode(4, selectedIndex);
						} 
					}
					
					
					mHandler.postDelayed(new Runnable() {
						public void run() {
							anglePopup.dismiss();
						}
					}, 30);
				}
			});
			coddAngle2d_btn = (ToolBarButton)anglePopView.findViewById(R.id.coddAngle);
			coddAngle2d_btn.setImage(R.drawable.cobb_angle_dis, 0);
			coddAngle2d_btn.setImage(R.drawable.cobb_angle_normal, 1);
			coddAngle2d_btn.setImage(R.drawable.cobb_angle_touch, 2);
			// Cobb angle tool (mode 5) toggle, built the same way as the two-line angle button.
			coddAngle2d_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					if(isCompare){
						if (viewMode[0] == 5 && viewMode[1] == 5 ) {
							setViewMode(0, 0);
							setViewMode(0, 1);
						} else {
							setViewMode(5, 0);
							setViewMode(5, 1);
						} 
					}else{
						if (viewMode[0] == 5 ) {
							setViewMode(0, selectedIndex);
						} else {
							setViewMode(5, selectedIndex);
						} 
					}
					
					mHandler.postDelayed(new Runnable() {
						public void run() {
							anglePopup.dismiss();
						}
					}, 30);
				}
			});
					
			
			// Switches the host to tab 1 through the listener; the button is public and its
			// enabled state is set in onStart.
			serverMyfolderBtn = (Button)findViewById(R.id.myfolderBtn);
			serverMyfolderBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.selectedTabButtonChange(1);
				}
			});

			CorePACSManager manager = CorePACSManager.getInstance();
			viewerBtn = (Button)findViewById(R.id.viewerBtn);
			// Viewer tab button: in portrait with 3D available it asks the host for dialog 401; in
			// landscape it opens the 3D viewer when the user profile allows 3D, the study is not
			// from My Folder, and the series is CT or MR.
			viewerBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CorePACSManager manager = CorePACSManager.getInstance();
					
					 WindowManager wmManager = (WindowManager) fContext
							.getSystemService(Context.WINDOW_SERVICE);
					
					Display display = wmManager.getDefaultDisplay();
					int rotation = display.getRotation();
					// Rotation comes from the default display, not from the configuration, so it
					// matches the physical orientation at click time.
					switch(rotation) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
					{
						if(isEnable3D){
							listener.showDialog(401);
						}
					}
						break;
					case Surface.ROTATION_90: 
					case Surface.ROTATION_270: 
					{
						if(isEnable3D){
						// show 3D when use3D is true , current study is not myfolder and modality is CT or MR 
						boolean use3D = false;
						
						if(manager.getUserProfile() != null) {
							use3D = manager.getUserProfile().use3D;
						}
						
						if (!manager.getIsMyFolder() && use3D &&
									(manager.getSeriesInfo().modality.equalsIgnoreCase("CT") || manager.getSeriesInfo().modality.equalsIgnoreCase("MR"))) {
							listener.show3DViewer();
							}
						}
					}break;
					}

				}
			});

			// Exit asks the host to show dialog 5; nothing happens without a listener.
			exitBtn = (Button)findViewById(R.id.exitBtn);
			exitBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if(listener != null)
						listener.showDialog(5);
					
				}
			});

			// Help calls listener.showHelpViewer() without a null check, so a listener must be set
			// before the user can press it.
			helpBtn = (Button)findViewById(R.id.helpBtn);
			helpBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					listener.showHelpViewer();
					
				}
			});
			
			 gab1=(ImageView)findViewById(R.id.gab1);
		     gab2=(ImageView)findViewById(R.id.gab2);
		     gab3=(ImageView)findViewById(R.id.gab3);
		     gab4=(ImageView)findViewById(R.id.gab4);
		     gab5=(ImageView)findViewById(R.id.gab5);
			
				
			
			 // The arrow icons jump the horizontally scrolling toolbar to either end;
			 // onConfigurationChanged shows them only in portrait.
			 flicking_icon_left=(ImageView)findViewById(R.id.flicking_icon_left);
			 flicking_icon_right=(ImageView)findViewById(R.id.flicking_icon_right);
			 horizontalScrollView=(HorizontalScrollView)findViewById(R.id.horizontalScrollView);
			 horizontalScrollView.setHorizontalFadingEdgeEnabled(false);
			 horizontalScrollView.setHorizontalScrollBarEnabled(false);
			 flicking_icon_left.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					 horizontalScrollView.fullScroll(View.FOCUS_LEFT);
				}
			});
			 flicking_icon_right.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					 horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
				}
			});
			
			 
			// Each ToolBarButton takes three images: slot 0 disabled, 1 normal, 2 touched.
			apply_btn = (ToolBarButton)view.findViewById(R.id.apply);
			apply_btn.setImage(R.drawable.apply_dis, 0);
			apply_btn.setImage(R.drawable.apply_normal, 1);
			apply_btn.setImage(R.drawable.apply_touch, 2);
			// Apply: stores the dragged level and width for the current image. Under sync WWL with
			// a windowing-capable other pane both panes are applied.
			apply_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int index=selectedIndex;
					try {
						int unSelectedIndex;
						if ( index == 0 ) {
							unSelectedIndex = 1;
						} else {
							unSelectedIndex = 0;
						}

						if(isSyncWWLMode && isEnableWindowing[unSelectedIndex]){
							applyButton(0);
							applyButton(1);
						} else{
							applyButton(selectedIndex);
						}
					} catch ( Exception e) {
						e.printStackTrace();
					}
				}
			});

			applyAll_btn = (ToolBarButton) view.findViewById(R.id.appall);
			applyAll_btn.setImage(R.drawable.applyall_dis, 0);
			applyAll_btn.setImage(R.drawable.applyall_normal, 1);
			applyAll_btn.setImage(R.drawable.applyall_touch, 2);
			// Apply all: uses the current level and width for every image in the series, for one
			// or both panes by the same sync rule.
			applyAll_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int unSelectedIndex;
					if ( selectedIndex == 0 ) {
						unSelectedIndex = 1;
					} else {
						unSelectedIndex = 0;
					}
					if( isSyncWWLMode && isEnableWindowing[unSelectedIndex]){
						applyAllButton(0);
						applyAllButton(1);
					} else{
						applyAllButton(selectedIndex);
					}
				}
			});
			
			discard_btn = (ToolBarButton)view.findViewById(R.id.discard);
			discard_btn.setImage(R.drawable.discard_dis, 0);
			discard_btn.setImage(R.drawable.discard_normal, 1);
			discard_btn.setImage(R.drawable.discard_touch, 2);
			// Discard: returns to lastWL/lastWW, for one or both panes by the same sync rule.
			discard_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int unSelectedIndex;
					if ( selectedIndex == 0 ) {
						unSelectedIndex = 1;
					} else {
						unSelectedIndex = 0;
					}
					if( isSyncWWLMode && isEnableWindowing[unSelectedIndex]){
						discardButton(0);
						discardButton(1);
					} else{
						discardButton(selectedIndex);
					}
				}
			});
			
			// Leave-full-screen button for pane 0; shown only while in full screen with pane 0
			// selected.
			normalBtn.setImage(R.drawable.full_screen_dis, 0);
			normalBtn.setImage(R.drawable.full_screen_normal, 1);
			normalBtn.setImage(R.drawable.full_screen_touch, 2);
			// Shows the toolbar and the thumbnail strip for the current rotation, then resets the
			// image after the relayout by posting to the view.
			normalBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toolbar.setVisibility(View.VISIBLE);
					PACSImageTabViewEX.this.getWidth();
					PACSImageTabViewEX.this.getHeight();
					 WindowManager wmManager = (WindowManager) fContext
								.getSystemService(Context.WINDOW_SERVICE);
						
						Display display = wmManager.getDefaultDisplay();
						int rotation = display.getRotation();
						switch(rotation) {
						case Surface.ROTATION_0:
						case Surface.ROTATION_180:
						{
					gridView_port.setVisibility(View.VISIBLE);
						}
							break;
						case Surface.ROTATION_90: 
						case Surface.ROTATION_270: 
						{
					gridview.setVisibility(View.VISIBLE);
						}break;
						}
					normalBtn.setVisibility(View.GONE);
					isFull =false;
					
				
					
					// Posting runs resetImage1 after the new layout pass, when the view has its
					// restored size.
					imgView[0].post(new Runnable() {
						public void run() {
							imgView[0].resetImage1();
							
						}
					});
				}
			});
			
			normalBtn2.setImage(R.drawable.full_screen_dis, 0);
			normalBtn2.setImage(R.drawable.full_screen_normal, 1);
			normalBtn2.setImage(R.drawable.full_screen_touch, 2);
			// Leave-full-screen button for pane 1, a copy of normalBtn's handler acting on
			// imgView[1].
			normalBtn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toolbar.setVisibility(View.VISIBLE);
					PACSImageTabViewEX.this.getWidth();
					PACSImageTabViewEX.this.getHeight();
					 WindowManager wmManager = (WindowManager) fContext
								.getSystemService(Context.WINDOW_SERVICE);
						
						Display display = wmManager.getDefaultDisplay();
						int rotation = display.getRotation();
						switch(rotation) {
						case Surface.ROTATION_0:
						case Surface.ROTATION_180:
						{
					gridView_port.setVisibility(View.VISIBLE);
						}
							break;
						case Surface.ROTATION_90: 
						case Surface.ROTATION_270: 
						{
					gridview.setVisibility(View.VISIBLE);
						}break;
						}
					normalBtn2.setVisibility(View.GONE);
					isFull =false;
					
				
					
					imgView[1].post(new Runnable() {
						public void run() {
							imgView[1].resetImage1();
							
						}
					});
				}
			});
			
			// Enters full screen: hides the toolbar and both thumbnail grids and shows the
			// selected pane's exit button.
			fullScrnBtn = (ToolBarButton) findViewById(R.id.fullScrnBtn);
			fullScrnBtn.setEnabled(false);
			if (fullScrnBtn != null) {
				fullScrnBtn.setImage(R.drawable.full_screen_dis1, 0);
				fullScrnBtn.setImage(R.drawable.full_screen_normal1, 1);
				fullScrnBtn.setImage(R.drawable.full_screen_touch1, 2);
				fullScrnBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toolbar.setVisibility(View.GONE);
						gridview.setVisibility(View.GONE);
						gridView_port.setVisibility(View.GONE);
						if (selectedIndex == 0) {
							normalBtn.setVisibility(View.VISIBLE);
						} else {
							normalBtn2.setVisibility(View.VISIBLE);
						}
						isFull = true;
						if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
							speedBar[selectedIndex].setVisibility(View.INVISIBLE);
						// The post lets the image be refitted after the toolbar and grids are gone
						// and the pane has grown.
						imgView[selectedIndex].post(new Runnable() {
							public void run() { 
								imgView[selectedIndex].resetImage1();
							}
						});
					}
				});
			}

			// Compare toggle; it starts disabled and is enabled once a series is shown.
			compareBtn = (ToolBarButton) findViewById(R.id.comparebtn);
			compareBtn.setEnabled(false);
			compareBtn.setImage(R.drawable.compare_dis, 0);
			compareBtn.setImage(R.drawable.compare_normal, 1);
			compareBtn.setImage(R.drawable.compare_touch, 2);
			// Closes an open windowing popup through discard first, flips isCompare, then applies
			// it in landscape; in portrait only dialog 400 is requested and the panes are left
			// unchanged.
			compareBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
							if (popup.isShowing()) {
								int unSelectedIndex;
								if ( selectedIndex == 0 ) {
									unSelectedIndex = 1;
								} else {
									unSelectedIndex = 0;
								}
								if( isSyncWWLMode && isEnableWindowing[unSelectedIndex]){
									discardButton(0);
									discardButton(1);
								} else{
									discardButton(selectedIndex);
								}
							}
							
							if (isCompare) {
								isCompare = false;
								compareBtn.setPressedEx(false);
							} else {
								isCompare = true;
								compareBtn.setPressedEx(true);
							}
						
							
							 // setCompare forces landscape when turning compare on, which is why
							 // it runs only when the screen is already at rotation 90 or 270.
							 WindowManager wmManager = (WindowManager) fContext
										.getSystemService(Context.WINDOW_SERVICE);
								
								Display display = wmManager.getDefaultDisplay();
								int rotation = display.getRotation();
								switch(rotation) {
								case Surface.ROTATION_0:
								case Surface.ROTATION_180:
								{
									if(listener != null)
										listener.showDialog(400);
								}
									break;
								case Surface.ROTATION_90: 
								case Surface.ROTATION_270: 
								{
									setCompare(isCompare);
								}break;
								}
				}
			});

			resetBtn = (ToolBarButton) findViewById(R.id.resetBtn);
			resetBtn.setEnabled(false);
			resetBtn.setImage(R.drawable.icon_reset_dis, 0);
			resetBtn.setImage(R.drawable.icon_reset_nor, 1);
			resetBtn.setImage(R.drawable.icon_reset_touch, 2);
			// Reset acts on both panes whenever either sync mode is on, otherwise only on the
			// selected pane.
			resetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if ( !isSyncImageMode && !isSyncWWLMode ) {
						ResetButtonClick( selectedIndex );			
					} else {
						ResetButtonClick(0);
						ResetButtonClick(1);
					}
					
				
				}
			});

			// Windowing tool button; setViewMode(2, …) and setViewMode(0, …) drive its pressed
			// look.
			windowingBtn = (ToolBarButton) findViewById(R.id.windowingBtn);
			windowingBtn.setEnabled(false);
			windowingBtn.setImage(R.drawable.icon_windowing_dis, 0);
			windowingBtn.setImage(R.drawable.icon_windowing_nor, 1);
			windowingBtn.setImage(R.drawable.icon_windowing_touch, 2);
			windowingBtn.setEnabled(false);
			// Windowing button: in windowing mode it leaves the mode and opens the apply/discard
			// popup; otherwise it enters windowing with lastWL/lastWW, as the preset handler does.
			windowingBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					 
					 if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
							speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					CorePACSManager manager = CorePACSManager.getInstance();
					manager.useRawdownload();
					
					// An open popup means windowing changes are pending; discarding them first
					// keeps the image and labels consistent before the mode changes.
					if (popup.isShowing()) {
						int unSelectedIndex;
						if ( selectedIndex == 0 ) {
							unSelectedIndex = 1;
						} else {
							unSelectedIndex = 0;
						}
						if( isSyncWWLMode && isEnableWindowing[unSelectedIndex]){
							discardButton(0);
							discardButton(1);
						} else{
							discardButton(selectedIndex);
						}
					}
						

					// Leaving windowing mode: tools come back, the colour-map button follows the
					// image's photometric interpretation, and the user decides between apply and
					// discard in the popup.
					if (viewMode[selectedIndex] == 2 ) {
						setViewMode(0,selectedIndex);
						ImageInfo imgInfo = (ImageInfo) list[selectedIndex].get(currViewIndex[selectedIndex]);
						caliperBtn.setEnabled(true);
						
						huBtn.setEnabled(lastHUEnable);
						
						cineModeBtn.setEnabled(lastCine);
						bfProgress[selectedIndex].setEnabled(true);
						first_btn[selectedIndex].setEnabled(true);
						play_pause_btn[selectedIndex].setEnabled(true);
						last_btn[selectedIndex].setEnabled(true);
						isUseingWindowing[selectedIndex]= false;
						
						compareBtn.setEnabled(true);
						useColorMapping= CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
						colorMapBtn.setEnabled(useColorMapping);
						angle_Btn.setEnabled(true);
						
						int[] location = new int[2];
						windowingBtn.getLocationOnScreen(location);
						fullScrnBtn.setEnabled(true);
						
						// The popup is centred under the button; a button at x 300 and 80 px wide
						// with a 120 px popup gives 300 + 40 − 60 = 280.
						float x = location[0] + v.getWidth()/2 - popupWidth/2;
						float y = location[1] + v.getHeight();
						buttonclick = false;
						popup.showAtLocation(v, Gravity.NO_GRAVITY, ((int)x), ((int)y) );
					} else {
						// Entering windowing; with no raw download an open popup is closed and
						// prefetch for the pane is stopped.
						if(!manager.useRawdownload()){
							if (popup.isShowing()) {
								isStopBgDown[selectedIndex] = true;
								popup.dismiss();
							}
						}
						
						ImageInfo info = (ImageInfo) list[selectedIndex].get(currViewIndex[selectedIndex]);
						setCineMode(false, selectedIndex);
						setViewMode(2,selectedIndex);
						setViewMode(0, (selectedIndex == 0) ? 1 :0);
						
						// Saves states for the exit path, then disables everything that conflicts
						// with a windowing drag.
						lastCine = cineModeBtn.isEnabled();
						cineModeBtn.setEnabled(false);
						lastCaliperEnable = caliperBtn.isEnabled();
						caliperBtn.setEnabled(false);
						lastHUEnable = huBtn.isEnabled();
						huBtn.setEnabled(false);
						bfProgress[selectedIndex].setEnabled(false);
						first_btn[selectedIndex].setEnabled(false);
						play_pause_btn[selectedIndex].setEnabled(false);
						last_btn[selectedIndex].setEnabled(false);
						colorMapBtn.setEnabled(false);
						useWindowing = true;
						
						
						angle_Btn.setEnabled(false);
						
						fullScrnBtn.setEnabled(false);
						if (!isCompare) {
							compareBtn.setEnabled(false);
						}
						// Same 16-bit versus raw split as in the preset handler, but starting from
						// the pane's lastWL/lastWW.
						int bitsallocatedSelectded = pacsImg[selectedIndex].getBitsallocated();
						
						boolean useRawdown = CorePACSManager.getInstance().useRawDownload;

						if (!isSyncWWLMode) {
							if (isEnableWindowing[selectedIndex]) {
								if( bitsallocatedSelectded == 16 && !useRawdown) {
									isStopBgDown[selectedIndex] = true;
									isUseingWindowing[selectedIndex]= true;
									setViewMode(2,selectedIndex);
									viewWWLImageAtIndex(currViewIndex[selectedIndex], currFrameIndex[selectedIndex], lastWL[selectedIndex], lastWW[selectedIndex],selectedIndex);
									
								} else {
									isUseingWindowing[selectedIndex]= true;
									setViewMode(2,selectedIndex);
								}

							}
						} else {
							// Sync WWL: both panes enter windowing; a 16-bit pane 0 returns early
							// and pane 1 follows through onDownLoadDataCompleted.
							int bitsallocated0 = pacsImg[0].getBitsallocated();
							int bitsallocated1 = pacsImg[1].getBitsallocated();
							if (isEnableWindowing[0]) {
								if( bitsallocated0 == 16 && !useRawdown) {
									isStopBgDown[0] = true;
									isUseingWindowing[0]= true;
									setViewMode(2,0);
									viewWWLImageAtIndex(currViewIndex[0], currFrameIndex[0], lastWL[0], lastWW[0],0);
									return;
								} else {
									isUseingWindowing[0]= true;
									setViewMode(2,0);
								}

							}
							
							if (isEnableWindowing[1]) {
								if( bitsallocated1 == 16 && !useRawdown) {
									isStopBgDown[1] = true;
									isUseingWindowing[1]= true;
									setViewMode(2,1);
									viewWWLImageAtIndex(currViewIndex[1], currFrameIndex[1], lastWL[1], lastWW[1],1);
									
								} else {
									isUseingWindowing[1]= true;
									setViewMode(2,1);
								}

							}
						}
					}
				}
			});

			// WW/WL preset button; enabled from pacsImg.useWWLPreset() for the current image.
			wwlPresetBtn = (ToolBarButton) findViewById(R.id.wwlPresetBtn);
			wwlPresetBtn.setEnabled(false);
			wwlPresetBtn.setImage(R.drawable.icon_wwl_preset_dis,0);
			wwlPresetBtn.setImage(R.drawable.icon_wwl_preset_nor, 1);
			wwlPresetBtn.setImage(R.drawable.icon_wwl_preset_touch, 2);
			wwlPresetBtn.setEnabled(false);
			// Fills the preset list from the server's presets for the current modality and opens
			// it centred under the button at four popup widths.
			wwlPresetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					CorePACSManager manager = CorePACSManager.getInstance();

					int[] location = new int[2];
					v.getLocationOnScreen(location);
					
					// Centring uses the quadruple width the preset popup was given in init.
					float x = location[0] + v.getWidth() / 2 - (popupWidth * 4) / 2;
					float y = location[1] + v.getHeight();

					// Without server info the popup still opens, showing whatever adapter the list
					// already has.
					if( manager.getServerStoredInfo() != null) {
							PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();

					
					SeriesInfo info =  currSeriesInfo[selectedIndex];
					HashMap<String, ArrayList<PresetInfo>> map= serverInfo.getPreseModality();
					if( map !=null){
						ArrayList<PresetInfo> array = (ArrayList<PresetInfo>) map.get(info.modality);
						if (array != null && array.size() > 0) {
							PresetAdapter presetAdapter = new PresetAdapter(fContext, array);
							listview.setAdapter(presetAdapter);
						}
					}
					} 
					presetPopup.showAtLocation(v, Gravity.NO_GRAVITY, ((int)x), ((int)y) );
				}
			});

			// HU (Hounsfield unit) probe tool; enabled only when the image supports it and not in
			// compare mode.
			huBtn = (ToolBarButton) findViewById(R.id.huBtn);
			huBtn.setEnabled(false);
			huBtn.setImage(R.drawable.icon_hu_dis, 0);
			huBtn.setImage(R.drawable.icon_hu_nor, 1);
			huBtn.setImage(R.drawable.icon_hu_touch, 2);
			huBtn.setEnabled(false);
			huBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					
					
					// HU mode (3) toggles. Leaving it redraws the current image with the last
					// level and width and restores the other tools, the colour-map button as
					// useColorMapping gives it.
					if (viewMode[selectedIndex] == 3) {
						setViewMode(0,selectedIndex);
						viewImageAtIndex(currViewIndex[selectedIndex],currFrameIndex[selectedIndex],lastWL[selectedIndex],lastWW[selectedIndex],true,selectedIndex,false);
						caliperBtn.setEnabled(true);
						cineModeBtn.setEnabled(lastCine);
						bfProgress[selectedIndex].setEnabled(true);
						first_btn[selectedIndex].setEnabled(true);
						play_pause_btn[selectedIndex].setEnabled(true);
						last_btn[selectedIndex].setEnabled(true);
						isUseingWindowing[selectedIndex]= false;
						
						windowingBtn.setEnabled(lastWindowingEnable);
						wwlPresetBtn.setEnabled(pacsImg[selectedIndex].useWWLPreset());
						
						compareBtn.setEnabled(true);
						angle_Btn.setEnabled(true);
						ImageInfo imgInfo = (ImageInfo) list[selectedIndex].get(currViewIndex[selectedIndex]);
						useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
						colorMapBtn.setEnabled(useColorMapping);
					}else{
						
						// Entering HU: current tool states are saved and every tool that would
						// conflict with probing is disabled.
						lastCine = cineModeBtn.isEnabled();
						cineModeBtn.setEnabled(false);
						lastCaliperEnable = caliperBtn.isEnabled();
						caliperBtn.setEnabled(false);
						lastWindowingEnable = windowingBtn.isEnabled();
						windowingBtn.setEnabled(false);
						wwlPresetBtn.setEnabled(false);
						
						windowingBtn.setPressedEx(false);
						wwlPresetBtn.setPressedEx(false);
						
						bfProgress[selectedIndex].setEnabled(false);
						first_btn[selectedIndex].setEnabled(false);
						play_pause_btn[selectedIndex].setEnabled(false);
						last_btn[selectedIndex].setEnabled(false);
						compareBtn.setEnabled(false);
						angle_Btn.setEnabled(false);
						colorMapBtn.setEnabled(false);
						CorePACSManager manager = CorePACSManager.getInstance();
						// With raw download the probe works on the data already held, so the mode
						// switches at once.
						if (manager.useRawdownload() ) {
							setViewMode(3,selectedIndex);
						} else {
							// Otherwise image data is requested; useWindowing = false makes
							// onDownLoadDataCompleted switch the pane to HU mode when it arrives.
							ImageDownUserInfo userData = new ImageDownUserInfo();
							useWindowing = false;
							ImageInfo imgInfo = (ImageInfo) list[selectedIndex].get(currViewIndex[selectedIndex]);
							
							userData.imgInfo = imgInfo;
							userData.downType = 1;
							userData.viewIndex = selectedIndex;
							  CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();
							  
							  // The maximum image width bounds both sides, so the image is fitted
							  // into a square box before it is requested.
							  SizeF size = getAspectFitScale(imgManager.imageWidthMax,imgManager.imageWidthMax,imgInfo.width,imgInfo.height);
							  loadingView.setVisibility(View.VISIBLE);
							  // A non-zero result means no download was started, so the
							  // full-screen loading view is hidden again at once.
							  int result = imgManager.downloadImageData(imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, 0, 1, imgInfo.dicomfilepath, PACSImageTabViewEX.this, userData);
							if(result != 0)
								loadingView.setVisibility(View.INVISIBLE);
								}
					}
				}
			});

			// Caliper (distance) tool button.
			caliperBtn = (ToolBarButton) findViewById(R.id.caliperBtn);
			caliperBtn.setEnabled(false);
			caliperBtn.setImage(R.drawable.icon_caliper_dis, 0);
			caliperBtn.setImage(R.drawable.icon_caliper_nor, 1);
			caliperBtn.setImage(R.drawable.icon_caliper_touch, 2);
			caliperBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					
					// In compare mode both panes switch together; entering caliper stops cine
					// because the tool needs a still image.
					if(isCompare){
						if( viewMode[selectedIndex] == 1 ) {
							setViewMode(0, 0);
							setViewMode(0, 1);
						} else {
							setViewMode(1, 0);
							setViewMode(1, 1);
							cineModeBtn.setPressedEx(false);
							setCineMode(false, 0);
							setCineMode(false, 1);
						}
					} else {
						// Single pane: toggle between caliper (1) and viewer (0) for the selected
						// pane.
						if(viewMode[selectedIndex] == 1 ) {
							setViewMode(0, selectedIndex);
						} else {
							setViewMode(1, selectedIndex);
							cineModeBtn.setPressedEx(false);
							setCineMode(false, selectedIndex);
						}
					}
				}
			});

			// Overlay toggles the text labels over the image; isOverlay is one flag shared by both
			// panes.
			overlayBtn = (ToolBarButton) findViewById(R.id.overlayBtn);
			overlayBtn.setEnabled(false);
			overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
			overlayBtn.setImage(R.drawable.icon_overlay_nor, 1);
			overlayBtn.setImage(R.drawable.icon_overlay_touch, 2);
			overlayBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedButton[selectedIndex].getVisibility() == View.VISIBLE)
						speedButton[selectedIndex].setVisibility(View.INVISIBLE);
					
					// Toggles from the current shared flag; in compare mode both panes follow it.
					boolean overlay = (isOverlay) ? false : true;
					if(isCompare){
						setOverlay(overlay, 0);
						setOverlay(overlay, 1);
					}else{
						setOverlay(overlay, selectedIndex);
					}
				}
			});

			// Cine button; setCineMode drives its pressed state and setTotalIamgeCount enables it
			// only for series with more than one image.
			cineModeBtn = (ToolBarButton) findViewById(R.id.cineModeBtn);
			cineModeBtn.setEnabled(false);
			cineModeBtn.setImage(R.drawable.icon_cine_dis, 0);
			cineModeBtn.setImage(R.drawable.icon_cine_nor, 1);
			cineModeBtn.setImage(R.drawable.icon_cine_touch, 2);
			cineModeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedButton[selectedIndex].getVisibility() == View.VISIBLE)
						speedButton[selectedIndex].setVisibility(View.INVISIBLE);
					
					boolean cinemode ;
					// cineType 1 means cine is on, so this press turns it off and restores tools
					// from the enabled states saved by setPlay.
					if (cineType == 1) {
						cinemode = false;
						play_pause_btn[selectedIndex].setBackgroundResource(
								R.drawable.cine_play_selector)	;
							fullScrnBtn.setEnabled(true);
							resetBtn.setEnabled(true);
							compareBtn.setEnabled(true);
							windowingBtn.setEnabled(lastWindowingEnable);
							wwlPresetBtn.setEnabled(lastWWLpresetEnable);
							colorMapBtn.setEnabled(lastColorMapEnable);
							caliperBtn.setEnabled(true);
							angle_Btn.setEnabled(true);
							huBtn.setEnabled(lastHUEnable);
							overlayBtn.setEnabled(true);
							reportBtn.setEnabled(lastReportEnable);
							eMailBtn.setEnabled(lastEmailEnable);
							bfProgress[selectedIndex].setEnabled(true);
					} else {
						// Turning cine on leaves caliper mode first, since caliper is not used
						// during cine.
						if (viewMode[selectedIndex] == 1) {
							setViewMode(0, selectedIndex);
						}
						cinemode = true;
					} 
					
					setCineMode(cinemode, selectedIndex);
				}
			});
			
			// E-mail button; sends the current image, optionally with the report text.
			eMailBtn = (ToolBarButton) findViewById(R.id.eMailBtn);
			eMailBtn.setEnabled(false);
			eMailBtn.setImage(R.drawable.icon_email_dis,0);
			eMailBtn.setImage(R.drawable.icon_email_nor, 1);
			eMailBtn.setImage(R.drawable.icon_email_touch, 2);
			eMailBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					CorePACSManager manager = CorePACSManager.getInstance();
					PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
					// Without server info nothing happens. With a report and reporting enabled,
					// the host's dialog 501 asks first; otherwise the image goes out without
					// report text.
					if(serverInfo != null){
						boolean useReport = manager.getServerStoredInfo().useReport;
						if ( currStudyInfo[selectedIndex].hasreport && useReport ) {
							if(listener != null)
								listener.showDialog(501);
						} else {
							sendEmail(false);
						}
					}
				}
			});
			// Under this custom mode value the e-mail button is hidden entirely.
			if (CorePACSManager.CustomMode.equals("SNUH")) {
				eMailBtn.setVisibility(View.GONE);
				
			}

			// Report button; enabled by viewChange only when the server uses reports, the study
			// has one, its exam status has reached the server's display threshold, and it is not
			// from My Folder.
			reportBtn = (ToolBarButton) findViewById(R.id.reportBtn);
			reportBtn.setEnabled(false);
			reportBtn.setImage(R.drawable.icon_report_dis, 0);
			reportBtn.setImage(R.drawable.icon_report_nor, 1);
			reportBtn.setImage(R.drawable.icon_report_touch, 2);
			reportBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					CorePACSManager manager = CorePACSManager.getInstance();

					PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
					
					// A failed report lookup shows its error through dialog 2, with the text from
					// the manager's error table, then carries on to the checks below.
					if( reportInfo[selectedIndex].errorCode !=0){
						Bundle data = CorePACSManager.getInstance().getErrorMessage(reportInfo[selectedIndex].errorCode);
						mErrorType  = data.getString("Classification");
						mErrorMessage = data.getString("Description");		

						if(listener != null){
							listener.setErrorType(mErrorType);
							listener.setErrorMessge(mErrorMessage);
							listener.setSearchResult(reportInfo[selectedIndex].errorCode);
							listener.showDialog(2);
							}

					}
						// With the server's PDF report option, XML reports are offered as PDF:
						// status below 240 gives error −20700, a PDF present is downloaded,
						// otherwise error −20701.
						boolean use_capacs_pdfreport = (serverInfo ==null ) ? false : serverInfo.use_cpase_pdf;
						if (use_capacs_pdfreport) {
							if ( reportInfo[selectedIndex].reporttype.equalsIgnoreCase("text/xml")) {
								if ( reportInfo[selectedIndex].examstatus < 240 )  {
									Bundle data = CorePACSManager.getInstance().getErrorMessage(-20700);
									mErrorType  = data.getString("Classification");
									mErrorMessage = data.getString("Description");		
	
									if(listener != null){
										listener.setErrorType(mErrorType);
										listener.setErrorMessge(mErrorMessage);
										listener.setSearchResult(-20700);
										listener.showDialog(2);
									}
								}
								else if ( reportInfo[selectedIndex].hasreportpdf == 1 ) {
									// The check-and-set of isNeedRemoveDialog lets only one PDF
									// request start; onDownLoadFileCompleted's downType 4 branch
									// opens the file or removes the dialog.
									synchronized ( this ) {
										if(!isNeedRemoveDialog) {
											isNeedRemoveDialog = true;
											listener.showDialog(1);
											CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
											ImageDownUserInfo userData = new ImageDownUserInfo();
									 		userData.downType = 4; 
												idManager.downloadPDFFile(manager.getCurrentStudyInfo().uid, PACSImageTabViewEX.this, userData);
										}
									}
								}
								else{
									Bundle data = CorePACSManager.getInstance().getErrorMessage(-20701);
									mErrorType  = data.getString("Classification");
									mErrorMessage = data.getString("Description");		
			
									if(listener != null){
										listener.setErrorType(mErrorType);
										listener.setErrorMessge(mErrorMessage);
										listener.setSearchResult(-20701);
										listener.showDialog(2);
									}
								}
							}
							else{
								// Non-XML reports are shown in the in-app report popup.
								popUpReportView(reportInfo[selectedIndex],currStudyInfo[selectedIndex],v);
							}
						} else {
							// Without the PDF option an XML report cannot be shown, so error
							// −20702 is reported instead.
							if ( reportInfo[selectedIndex].reporttype.equalsIgnoreCase("text/xml")) {
								Bundle data = CorePACSManager.getInstance().getErrorMessage(-20702);
								mErrorType  = data.getString("Classification");
								mErrorMessage = data.getString("Description");		
		
								if(listener != null){
									listener.setErrorType(mErrorType);
									listener.setErrorMessge(mErrorMessage);
									listener.setSearchResult(-20702);
									listener.showDialog(2);
								}
							} else{
								popUpReportView(reportInfo[selectedIndex],currStudyInfo[selectedIndex],v);
							}
						}
					}
				});

			// Colour-map (palette) button; enabled only for images whose photometric
			// interpretation allows colour mapping.
			colorMapBtn = (ToolBarButton) findViewById(R.id.colorMapbtn);
			colorMapBtn.setImage(R.drawable.icon_color_palette_dis, 0);
			colorMapBtn.setImage(R.drawable.icon_color_palette_nor, 1);
			colorMapBtn.setImage(R.drawable.icon_color_palette_touch, 2);
			colorMapBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					
					
					Resources resources = getResources();
					// The popup is 284 × 255 dp, converted to pixels; at a density of 2.0 that is
					// 568 × 510 px.
					float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 284, resources.getDisplayMetrics());				
					float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 255, resources.getDisplayMetrics());				
					
					colorMapPopup.setWidth((int)width);
					colorMapPopup.setHeight((int)height);
					// Centred horizontally under the button and placed just below it.
					float x = location[0] - colorMapPopup.getWidth()/2 + v.getWidth()/2;
					float y = location[1] + v.getHeight();
					ColorMapAdapter colorMapAdapter = new ColorMapAdapter(fContext);
					
					colorMapListview.setAdapter(colorMapAdapter);
					colorMapPopup.showAtLocation(v, Gravity.NO_GRAVITY, ((int)x), ((int)y) );
					
					// Remembers the colour type in use so closing the popup without Done can
					// restore it.
					colorMapTableViewPreIndex = pacsImg[selectedIndex].colormap.getColorType();
				}
			});

			// Angle button opens the angle popup; its own icon switches to the Cobb set in mode 5
			// (see setViewMode).
			angle_Btn = (ToolBarButton) findViewById(R.id.angleBtn);
			angle_Btn.setImage(R.drawable.d2_angle_dis, 0);
			angle_Btn.setImage(R.drawable.d2_angle_normal, 1);
			angle_Btn.setImage(R.drawable.d2_angle_touch, 2);
			angle_Btn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);

					// Pressing again while the popup is open closes it instead of re-showing it.
					if (anglePopup.isShowing()) {
						anglePopup.dismiss();
						
					} else {
							int[] location = new int[2];
							v.getLocationOnScreen(location);
							Drawable d = (Drawable) getResources().getDrawable(R.drawable.tool_action_sheet);
							anglePopup.setWidth(d.getIntrinsicWidth());
							anglePopup.setHeight(d.getIntrinsicHeight()+20);
							float x = location[0] - anglePopup.getWidth() / 2 + v.getWidth() / 2;
							float y = location[1] + v.getHeight();
							anglePopup.showAtLocation(v, Gravity.NO_GRAVITY, ((int)x), ((int)y) );
						}	
				}
			});
			
			// Bind Event
			OnClickListener commentsBtnListener = new OnClickListener() {
				@Override
				public void onClick(@SuppressWarnings("hiding") final View v) {
					// Comments button for either pane; isViewAdd stays false on every path, so
					// comments are always fetched from the server on a worker thread.
					CorePACSManager manager = CorePACSManager.getInstance();
					
					isCommentViewVisible = true;
					commentTextView.setText("");
					boolean isViewAdd = false;
					if(manager.getIsMyFolder())
						isViewAdd = false;
					
					
					if(isViewAdd) {
						if(v == comments_btns[0])
							commentTextView.setText(currStudyInfo[0].study_comments);
						else
							commentTextView.setText(currStudyInfo[1].study_comments);
						
						studyCommentView.setVisibility(View.GONE);
					} else {
						// The fetch runs off the UI thread, and its result is applied through
						// mHandler because view updates must happen on the UI thread.
						final PACSClientGetStudyComments sc = new PACSClientGetStudyComments();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The pressed button decides whose study key is used:
								// comments_btns[0] means pane 0, anything else pane 1.
								String studyKey = "";
								if(v == comments_btns[0])
									studyKey = currStudyInfo[0].study_key;
								else
									studyKey = currStudyInfo[1].study_key;
									
								res = sc.getStudyComments(studyKey);
								
								// A non-zero result gets its text from the error table and dialog
								// −1; success shows the text in the comment panel.
								mHandler.post(new Runnable() {
									public void run() {
										if(res != 0) {
											Bundle data = CorePACSManager.getInstance().getErrorMessage(res);
											mErrorType  = data.getString("Classification");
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

			// Two comment buttons, one per pane, share the listener above; setOverlay and
			// viewChange decide their visibility.
			comments_btns[0] = (Button)findViewById(R.id.commentBtn);
			comments_btns[1] = (Button)findViewById(R.id.commentBnt2);
			comments_btns[0].setOnClickListener(commentsBtnListener);
			comments_btns[1].setOnClickListener(commentsBtnListener);

			commentTextView = (TextView)findViewById(R.id.comment);
			studyCommentView = (LinearLayout)findViewById(R.id.studyCommentView);
			studyCommentsCloseBtn = (Button)findViewById(R.id.studyCommentsCloseBtn);
			
			// Closing the panel also clears isCommentViewVisible, which the host can read.
			studyCommentsCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isCommentViewVisible = false;
					studyCommentView.setVisibility(View.INVISIBLE);
				}
			});

			// Both image views report gestures, HU probes, scale changes and sync events to this
			// object.
			imgView[0] = (CorePACSImageView)findViewById(R.id.pacsImgView);
			imgView[0].setPACSImageViewListener(this);
			imgView[1] = (CorePACSImageView)findViewById(R.id.pacsImgView2);
			imgView[1].setPACSImageViewListener(this);

			// Jump-to-first for pane 0, using the window stored for image 0.
			first_btn[0] = (Button)findViewById(R.id.cine_first);
			first_btn[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					int ww = wwlInfo[0].getWW(0);
					int wl = wwlInfo[0].getWL(0);
					// Cine over images (1) goes to image 0 and restarts frame prefetch for a
					// multi-frame image; frame mode (2) only goes to frame 0 of the current image.
					switch (cineType) {
					case 1:
						currViewIndex[0] = 0;
						currFrameIndex[0] = 0;
						viewImageAtIndex(currViewIndex[0], currFrameIndex[0], wl, ww,true,0,false);
						
						if( ( frameCount[0] > 1 )  ) {
							currMBgIndex[0] = 1;
							startMultiBackgroundDownload(0);
						}
						
						bfProgress[0].setPosiotion(0.0f);
						break;
					case 2:
						currFrameIndex[0] = 0;
						viewImageAtIndex(currViewIndex[0], currFrameIndex[0], wl, ww,true,0,false);
						bfProgress[0].setPosiotion(0.0f);
					}
				}
			});

			// Jump-to-last for pane 0: image imgTotal − 1 in image cine, or frame frameCount − 1
			// in frame mode; with 40 images that is image 39.
			last_btn[0] = (Button)findViewById(R.id.cine_last);
			last_btn[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					int ww = wwlInfo[0].getWW(imgTotal[0] - 1 );
					int wl = wwlInfo[0].getWL(imgTotal[0] -1 );
					
					switch (cineType) {
					case 1:
						currViewIndex[0] = imgTotal[0] - 1;
						currFrameIndex[0] = 0;
						viewImageAtIndex(currViewIndex[0], currFrameIndex[0], wl,  ww,true,0,false);
						
						if( ( frameCount[0] > 1 )  ) {
							currMBgIndex[0] = 1;
							startMultiBackgroundDownload(0);
						}
						
						bfProgress[0].setPosiotion(1f);
						break;
					case 2:
						currFrameIndex[0] = frameCount[0] - 1;
						viewImageAtIndex(currViewIndex[0], currFrameIndex[0], wl,  ww,true,0,false);
						bfProgress[0].setPosiotion(1f);
					}
				}
			});

			// Play/pause for pane 0 flips the pane's play state through setPlay, which also starts
			// the timer.
			play_pause_btn[0] = (Button)findViewById(R.id.cine_play);
			play_pause_btn[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					boolean play = (isPlay[0]) ? false : true;
					setPlay(play, 0);
				}
			});

			// Pane 1's first, last and play buttons repeat pane 0's handlers with index 1.
			first_btn[1] = (Button)findViewById(R.id.cine_first2);
			first_btn[1].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					int ww = wwlInfo[1].getWW(0);
					int wl = wwlInfo[1].getWL(0);

					switch (cineType) {
					case 1:
						currViewIndex[1] = 0;
						currFrameIndex[1] = 0;
						viewImageAtIndex(currViewIndex[1], currFrameIndex[1], wl, ww,true,1,false);
						
						if( ( frameCount[1] > 1 )  ) {
							currMBgIndex[1] = 1;
							startMultiBackgroundDownload(1);
						}
						
						bfProgress[1].setPosiotion(0.0f);
						break;
					case 2:
						currFrameIndex[1] = 0;
						viewImageAtIndex(currViewIndex[1], currFrameIndex[1], wl, ww,true,1,false);
						bfProgress[1].setPosiotion(0.0f);
					}
				}
			});

			last_btn[1] = (Button)findViewById(R.id.cine_last2);
			last_btn[1].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					int ww = wwlInfo[1].getWW(imgTotal[1] - 1 );
					int wl = wwlInfo[1].getWL(imgTotal[1] -1 );

					switch (cineType) {
					case 1:
						currViewIndex[1] = imgTotal[1] - 1;
						currFrameIndex[1] = 0;
						viewImageAtIndex(currViewIndex[1], currFrameIndex[1], wl, ww,true,1,false);
						
						if( ( frameCount[1] > 1 )  ) {
							currMBgIndex[1] = 1;
							startMultiBackgroundDownload(1);
						}
						
						bfProgress[1].setPosiotion(1f);
						break;
					case 2:
						currFrameIndex[1] = frameCount[1] - 1;
						viewImageAtIndex(currViewIndex[1], currFrameIndex[1], wl, ww,true,1,false);
						bfProgress[1].setPosiotion(1f);
					}
				}
			});

			play_pause_btn[1] = (Button)findViewById(R.id.cine_play2);
			play_pause_btn[1].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					boolean play = (isPlay[1]) ? false : true;
					setPlay(play, 1);
				}
			});

			// Speed button shows or hides pane 0's speed bar; showing it closes the windowing
			// popup.
			speedButton[0] = (Button)findViewById(R.id.speed);
			speedButton[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (speedBar[0].getVisibility() == View.VISIBLE){
						speedBar[0].setVisibility(View.INVISIBLE);
					}
					else{
						speedBar[0].setVisibility(View.VISIBLE);
						if(popup.isShowing())
							popup.dismiss();
					}
						
				}
			});

			// Speed bars start hidden and report changes through SpeedProgressViewChanged.
			speedBar[0] = (SpeedBar)findViewById(R.id.speed_bar);
			speedBar[0].setVisibility(View.INVISIBLE);
			speedBar[0].setListener(this);
			
			speedButton[1] = (Button)findViewById(R.id.speed2);
			speedButton[1].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (speedBar[1].getVisibility() == View.VISIBLE){
						speedBar[1].setVisibility(View.INVISIBLE);
					}
					else{
						speedBar[1].setVisibility(View.VISIBLE);
						if(popup.isShowing())
							popup.dismiss();
					}
						
				}
			});

			speedBar[1] = (SpeedBar)findViewById(R.id.speed_bar2);
			speedBar[1].setVisibility(View.INVISIBLE);
			speedBar[1].setListener(this);

			

			cine_mode[0] = (ImageView)findViewById(R.id.cine_mode);
			cine_mode[1] = (ImageView)findViewById(R.id.cine_mode2);

			// Background progress runs from 0 to 1, so positions are fractions such as currBgIndex
			// / imgTotal.
			bgProgress = (PACSProgress)findViewById(R.id.bgProgress);
			if(bgProgress != null)
				bgProgress.setMax(1.0f);
			// Seek bars report touches through BufferingProgressBarChange.
			bfProgress[0] = (PACSSeekBar)findViewById(R.id.seekBar);
			bfProgress[0].setPACSSeekBarListener(this);
			bfProgress[1] = (PACSSeekBar)findViewById(R.id.seekBar2);
			bfProgress[1].setPACSSeekBarListener(this);
			
			// Overlay labels for pane 0; setOverlay shows or hides them all together, and the pane
			// 1 set below mirrors them.
			ptname_lbl[0] = (TextView)findViewById(R.id.ptNameLbl);
			pid_lbl[0] = (TextView)findViewById(R.id.ptIdLbl);
			date_lbl[0] = (TextView)findViewById(R.id.dateLbl);
			srsCnt_lbl[0] = (TextView)findViewById(R.id.srsNoLbl);
			imgCnt_lbl[0] = (TextView)findViewById(R.id.imgNoLbl);
			scale_lbl[0] = (TextView)findViewById(R.id.scale);
			zoomfactor_lbl[0] = (TextView)findViewById(R.id.zoom1);
			level_lbl[0] = (TextView)findViewById(R.id.windowLevel);	
			width_lbl[0] = (TextView)findViewById(R.id.windowWidth);
			modeInfo_lbl[0] = (TextView)findViewById(R.id.hu);
			// modeInfo_lbl shows the HU value or caliper text for its pane.
			modeInfo_lbl[0].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			frmNo_lbl[0] = (TextView)findViewById(R.id.frmNoLbl);
			
			
			ptname_lbl[1] = (TextView)findViewById(R.id.ptNameLbl2);
			pid_lbl[1] = (TextView)findViewById(R.id.ptIdLbl2);
			date_lbl[1] = (TextView)findViewById(R.id.dateLbl2);
			srsCnt_lbl[1] = (TextView)findViewById(R.id.srsNoLbl2);
			imgCnt_lbl[1] = (TextView)findViewById(R.id.imgNoLbl2);
			scale_lbl[1] = (TextView)findViewById(R.id.scale2);
			zoomfactor_lbl[1] = (TextView)findViewById(R.id.zoom12);
			level_lbl[1] = (TextView)findViewById(R.id.windowLevel2);	
			width_lbl[1] = (TextView)findViewById(R.id.windowWidth2);
			modeInfo_lbl[1] = (TextView)findViewById(R.id.hu2);
			modeInfo_lbl[1].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			
			frmNo_lbl[1] = (TextView)findViewById(R.id.frmNoLbl2);

			// Full-screen loading view, used by the windowing and HU data requests; the per-pane
			// spinners are used by ordinary image loads.
			loadingView = (LinearLayout)findViewById(R.id.loadingView);
			loadingView.setVisibility(View.GONE);
			
			loading[0] = (ProgressBar)findViewById(R.id.loading);
			loading[1] = (ProgressBar)findViewById(R.id.loading2);
			loading[0].setVisibility(View.GONE);
			loading[1].setVisibility(View.GONE);

			bgcnt_lbl[0] = (TextView)findViewById(R.id.bgcnt);
			bgcnt_lbl[1] = (TextView)findViewById(R.id.bgcnt2);
			
			// Scroll bars use a view maximum of 1 and stay hidden until a touch near the right
			// edge shows them.
			scrollBar[0] = (VerticalScrollBar)findViewById(R.id.scrollBar);
			scrollBar[0].setViewMax(1.0f);
			
			scrollBar[0].setVisibility(View.INVISIBLE);
			
			scrollBar[1] = (VerticalScrollBar)findViewById(R.id.scrollBar2);
			
			scrollBar[1].setViewMax(1.0f);			
			scrollBar[1].setVisibility(View.INVISIBLE);
			
			// Setting -1 first means the setProgressType(0, …) calls below start from a different
			// stored value.
			progressType[0] = -1;
			progressType[1] = -1;
			
			setProgressType(0, 0);
			setProgressType(0, 1);

			// Frame layouts carry the compare borders drawn by setBorder.
			imageViewFrameLayout[0] = (FrameLayout)findViewById(R.id.imageViewFrameLayout1);
			imageViewFrameLayout[1] = (FrameLayout)findViewById(R.id.imageViewFrameLayout2);
			compareView = (FrameLayout)findViewById(R.id.compareView);
			// The second pane stays hidden until compare mode shows it.
			imageViewFrameLayout[1].setVisibility(View.GONE);

			compareTitleview[0] = (LinearLayout)findViewById(R.id.examTitleView);
			compareTitleview[1] = (LinearLayout)findViewById(R.id.examTitleView2);
			exam_btn[0] = (Button)findViewById(R.id.exam_btn);
			// Exam-history button for pane 0; when its speed bar is visible the first tap only
			// hides the bar.
			exam_btn[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (speedBar[0].getVisibility() == View.VISIBLE){
						speedBar[0].setVisibility(View.INVISIBLE);
					}
					else{
				
					examBtnSelectIndex=0;
					int[] location = new int[2];
					compareTitleview[0].getLocationOnScreen(location);
					// The popup matches the pane's width and opens just under the pane's title
					// bar, listing the related studies.
					examPopup.setWidth(imgView[0].getWidth()  );
					examPopup.setHeight(popupHeight * 2);
					float x = location[0];	
					float y = location[1] + v.getHeight();

					ExamhistoryAdapter examAdapter = new ExamhistoryAdapter(fContext,relatedStudyList);
					examListview.setAdapter(examAdapter);
					examPopup.showAtLocation(v, Gravity.NO_GRAVITY, ((int)x), ((int)y) );
					}
				}
			});
			// Exam-history button for pane 1; its popup is anchored at the top-left of pane 1's
			// image view instead of under a title bar.
			exam_btn[1] = (Button)findViewById(R.id.exam_btn2);
			exam_btn[1].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (speedBar[1].getVisibility() == View.VISIBLE){
						speedBar[1].setVisibility(View.INVISIBLE);
					}
					else{
					examBtnSelectIndex=1;
					int[] location = new int[2];
					imgView[1].getLocationOnScreen(location);
					examPopup.setWidth(imgView[1].getWidth()  );
					examPopup.setHeight(popupHeight * 2);
					float x = location[0];	
					float y = location[1] ;

					ExamhistoryAdapter examAdapter = new ExamhistoryAdapter(fContext,relatedStudyList);
					examListview.setAdapter(examAdapter);
					examPopup.showAtLocation(v, Gravity.NO_GRAVITY, ((int)x), ((int)y) );
					}
				}
			});
			// Sync-WWL toggles, one per pane, share one listener; setSyncWWLMode updates both
			// icons.
			sync_wwl[0] = (Button)findViewById(R.id.sync_wwl);
			sync_wwl[1] = (Button)findViewById(R.id.sync_wwl2);
			// The local named listener hides the field of the same name only inside init.
			OnClickListener  listener = new View.OnClickListener() {
				public void onClick(View v) {
					if (speedBar[0].getVisibility() == View.VISIBLE){
						speedBar[0].setVisibility(View.INVISIBLE);
					}
					boolean sync = (isSyncWWLMode) ? false : true;					
					setSyncWWLMode(sync);
				}
			};
			sync_wwl[0].setOnClickListener(listener);
			sync_wwl[1].setOnClickListener(listener);
		
			
			// Toggles mirrored navigation and zoom between the panes.
			sync_Image = (Button)findViewById(R.id.sync_img);
			sync_Image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (speedBar[0].getVisibility() == View.VISIBLE){
						speedBar[0].setVisibility(View.INVISIBLE);
					}
					boolean sync = (isSyncImageMode) ? false : true;
					
					setSyncImageMode(sync);
				}
			});
			
			examTitle[0] = (TextView)findViewById(R.id.examTitle);
			examTitle[1] = (TextView)findViewById(R.id.examTitle2);
			// The exam popup reuses the preset popup layout and its list id.
			View examPopupView = mInflater.inflate(R.layout.window_presetpopup, null);
			examListview = (ListView) examPopupView.findViewById(R.id.presetlist);
			// A related study was picked: the pane's study and title change, then report, series
			// and first-series images are fetched on a worker thread and the pane is rebuilt on
			// the UI thread.
			examListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v, int pst, long id) {
					CorePACSManager.getInstance();
					final StudyInfo studyInfo = relatedStudyList.get(pst);
					currStudyInfo[examBtnSelectIndex]=studyInfo;
					examTitle[examBtnSelectIndex].setText(getExamTitle(studyInfo));
					
					relatedStudyIndex[examBtnSelectIndex] = pst;
					examPopup.dismiss();
					
					// Searches run in sequence and each needs the previous result: the series
					// search gives the first series, and that series' UID drives the image search.
					Thread cThread = new Thread(new Runnable() {
						
						public void run() {
							// A report is looked up only when the study has one, and only the
							// first result is kept.
							if(studyInfo.hasreport){
								final PACSClientReport report = new PACSClientReport();
								
								res = report.searchReport(studyInfo.uid);
								
								if( res == 0 ) {
									reportInfo[examBtnSelectIndex] = report.list.get( 0 );
								} 
							}
							
								final PACSClientSearchSeries series = new PACSClientSearchSeries();
								
								res = series.searchSeries(studyInfo.uid);
								
								if(res == 0){
									thumbnailSeriesList[examBtnSelectIndex] = series.getSeriesList();
									currSeriesInfo[examBtnSelectIndex]=series.getSeriesList().get(0);
									
									// Picking a study in a pane also makes that pane the selected
									// one.
									selectedIndex=examBtnSelectIndex;

									// Thumbnail adapters belong to the UI thread, so the grid
									// update is posted.
									mHandler.post(new Runnable() {
										public void run() {
											gridview.setAdapter(thumbnailSeriesList[selectedIndex], currSeriesInfo[0], currSeriesInfo[1], selectedIndex,isCompare);
										}
									});
									
									
									final PACSClientSearchImage image = new PACSClientSearchImage();
									res = image.searchImage(series.list.get(0).uid);
									
									
									if(res == 0){
										mHandler.post(new Runnable() {						
											public void run() {
												// The new image list is stored only inside this
												// check, which needs both panes to already hold
												// images; viewChange then rebuilds the pane from its
												// stored fields.
												if( list[0] != null && list[0].size() >0 && list[1] != null && list[1].size() >0) {
													list[examBtnSelectIndex] = image.getImageList();
													
													ImageInfo imageInfo0 = list[0].get(0);
													ImageInfo imageInfo1 = list[1].get(0);
													// Borders compare the UIDs of each pane's first
													// image: equal gives the "same" kinds, different
													// gives the "different" kinds, and the selected pane
													// gets the selected variant.
													if(imageInfo0.uid.equals(imageInfo1.uid)){
														if(selectedIndex==0){
															setBorder(imageViewFrameLayout[0],2);
															setBorder(imageViewFrameLayout[1],0);
															setBorder(compareTitleview[0],2);
															setBorder(compareTitleview[1],0);
														}else{
															setBorder(imageViewFrameLayout[0],0);
															setBorder(imageViewFrameLayout[1],2);
															setBorder(compareTitleview[0],0);
															setBorder(compareTitleview[1],2);
														}
														
													}else{
														if(selectedIndex==0){
															
															setBorder(imageViewFrameLayout[0],2);
															setBorder(imageViewFrameLayout[1],1);
															setBorder(compareTitleview[0],2);
															setBorder(compareTitleview[1],1);
														}else{
															setBorder(imageViewFrameLayout[0],0);
															setBorder(imageViewFrameLayout[1],3);
															setBorder(compareTitleview[0],0);
															setBorder(compareTitleview[1],3);
														}
													}
													
												}
													
												viewChange(examBtnSelectIndex);
											}
										});
								
									}
								}
						}
					}); 
					cThread.start();
				}
			});
			// Popup for the exam history list; its size is set each time it opens.
			examPopup = new PopupWindow(fContext);
			examPopup.setBackgroundDrawable(new BitmapDrawable());
			examPopup.setContentView(examPopupView);
			examPopup.setTouchable(true);
			examPopup.setFocusable(true);
			examPopup.setOutsideTouchable(true);
			
			View colorMapPopupView = mInflater.inflate(R.layout.colormap_popup, null);
			colorMapDone = (Button)colorMapPopupView.findViewById(R.id.doneBtn);
			colorMapListview = (ListView)colorMapPopupView.findViewById(R.id.listView);
			// A colour map was tapped: the current image is decoded again from its cached file
			// with the new map, so the change shows without closing the popup.
			colorMapListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v,  int pst, long id) {
					CorePACSManager manger = CorePACSManager.getInstance();
					CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
					ImageInfo imgInfo = list[selectedIndex].get(currViewIndex[selectedIndex]); 					
					useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
					if(useColorMapping){
						pacsImg[selectedIndex].setColorMapType(pst);
						String filePath = currImageFilePath[selectedIndex];
						
						// Raw content (type 1) with raw download goes through decodeRawFile at the
						// fitted size; 8-bit images use the windowing JPEG decode and others the
						// plain JPEG decode, all at the pane's current window.
						int contentsType = idManager.getDownloadContentsType(currSeriesInfo[selectedIndex].modality,imgInfo ,manger.useRawdownload());
						SizeF size = getAspectFitScale(idManager.imageWidthMax,idManager.imageWidthMax,imgInfo.width,imgInfo.height);
						
						if ( manger.useRawdownload() && contentsType == 1 ) {
							pacsImg[selectedIndex].decodeRawFile(filePath,(int)size.width,(int)size.height,pacsImg[selectedIndex].getWL(),pacsImg[selectedIndex].getWW(),imgInfo);
						} else {
							if(pacsImg[selectedIndex].getBitsallocated() == 8) {
								pacsImg[selectedIndex].decodeJpegWindowingFile(filePath, pacsImg[selectedIndex].getWL(), pacsImg[selectedIndex].getWW(), imgInfo);
							} else {
								pacsImg[selectedIndex].decodeJpegFile(filePath, pacsImg[selectedIndex].getWL(), pacsImg[selectedIndex].getWW(), imgInfo);
							}
						}
					}
				}
			});
			
			// Done marks the choice as kept before closing, so the dismiss listener does not roll
			// it back.
			colorMapDone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					isColorMapDone = true;
					colorMapPopup.dismiss();
				}
			});
			
			colorMapPopup = new PopupWindow(fContext);
			colorMapPopup.setBackgroundDrawable(new BitmapDrawable());
			colorMapPopup.setContentView(colorMapPopupView);
			colorMapPopup.setTouchable(true);
			colorMapPopup.setFocusable(true);
			colorMapPopup.setOutsideTouchable(true);
			// Closing any other way restores the colour type saved when the popup opened and
			// decodes the image again, so cancelled previews do not stay.
			colorMapPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					if(!isColorMapDone){
						CorePACSManager manger = CorePACSManager.getInstance();
						CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
						ImageInfo imgInfo = list[selectedIndex].get(currViewIndex[selectedIndex]); 					
						useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
						if(useColorMapping){
							pacsImg[selectedIndex].setColorMapType(colorMapTableViewPreIndex);
							String filePath = currImageFilePath[selectedIndex];
							int contentsType = idManager.getDownloadContentsType(currSeriesInfo[selectedIndex].modality,imgInfo ,manger.useRawdownload());
							
							SizeF size = getAspectFitScale(idManager.imageWidthMax,idManager.imageWidthMax,imgInfo.width,imgInfo.height);
							
							if ( manger.useRawdownload() && contentsType == 1 ){
								pacsImg[selectedIndex].decodeRawFile(filePath,(int)size.width,(int)size.height,pacsImg[selectedIndex].getWL(),pacsImg[selectedIndex].getWW(),imgInfo);
							}else{
								if(pacsImg[selectedIndex].getBitsallocated() == 8 ) {
									pacsImg[selectedIndex].decodeJpegWindowingFile(filePath, pacsImg[selectedIndex].getWL(), pacsImg[selectedIndex].getWW(), imgInfo);
								} else {
									pacsImg[selectedIndex].decodeJpegFile(filePath, pacsImg[selectedIndex].getWL(), pacsImg[selectedIndex].getWW(), imgInfo);
								}
							}
						}
					}
					// Reset on every dismissal, so each opening starts as "not done".
					isColorMapDone = false;
				}
			});
			
			// When the manager already holds a series at construction, pane 0's list and the
			// report are seeded here; onStart fills both panes later regardless.
			if(manager.getSeriesList() != null && manager.getImageList() != null && manager.getImageList().size() != 0){
				if(mamager.getCurrentStudyInfo().hasreport) {
						reportInfo[0] = mamager.getCurrReportInfo();
						reportInfo[1] = mamager.getCurrReportInfo();
				}
				
				list[0] = manager.getImageList();
				// Cine delay from the speed bar, in ms; a speed of 0.5 gives (0.97 × 0.5 + 0.03) ×
				// 1000 = 515.
				cineTimeDelay = (0.97f * (1 - speedBar[0].getSpeed()) + 0.03f) * 1000.0f;
				scrollTimeDelay = 3000.0f;
			} 
	}

	/**
	 * Adds the horizontal padding to the packed width spec before measuring, which enlarges the
	 * size part of the spec by the padding total.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = widthMeasureSpec + getPaddingRight()
				+ getPaddingLeft();
		super.onMeasure(measuredWidth, heightMeasureSpec);
	}
	/**
	 * Builds "modalities, datetime[, bodyparts]"; null and empty fields become "", so modalities
	 * "CT" with no date or body parts gives "CT, ".
	 */
	private String getExamTitle(StudyInfo studyInfo) {
		String modalities;
		if (studyInfo.modalities == null) {
			modalities = "";
		} else if (studyInfo.modalities.length() == 0) {
			modalities = "";
		} else {
			modalities = studyInfo.modalities;
		}

		String datetime;
		if (studyInfo.datetime == null) {
			datetime = "";
		} else if (studyInfo.datetime.length() == 0) {
			datetime = "";
		} else {
			datetime = studyInfo.datetime;
		}

		String bodyparts;
		boolean isBodyParts = false;
		if (studyInfo.bodyparts == null) {
			bodyparts = "";
		} else if (studyInfo.bodyparts.length() == 0) {
			bodyparts = "";
		} else {
			bodyparts = studyInfo.bodyparts;
			isBodyParts = true;
		}

		// The body-part segment is added only when that field has text.
		String examTitle;
		if (isBodyParts) {
			examTitle = modalities + ", " + datetime + ", " + bodyparts;
		} else {
			examTitle = modalities + ", " + datetime;
		}

		return examTitle;
	}

	/**
	 * Returns true so every touch reaching this layout is consumed here and not passed on to views
	 * behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		super.onTouchEvent(event);
		return true;
	}

	

	/**
	 * Rebuilds the selected pane from the manager's current series (after a series change or
	 * onStart). Any exception clears the whole viewer through initImageViewer.
	 */
	public void viewChange() {

		try {

			CorePACSManager pacsManager = CorePACSManager.getInstance();

			if (pacsManager != null) {

				SeriesInfo seriesInfo = pacsManager.getSeriesInfo();

				if (seriesInfo != null) {
					// The study comes from this pane's own record, not from the manager, so a pane
					// showing a related study keeps its patient data.
					StudyInfo studyInfo = this.currStudyInfo[selectedIndex];

					if (studyInfo != null) {

						this.list[selectedIndex] = pacsManager.getImageList();

						// No image list means nothing to show, so the viewer is cleared to its
						// empty state.
						if (this.list[selectedIndex] == null) {
							initImageViewer();
						} else {

							// Full mode or not 
							if (isFull) {
								// A series change leaves full screen so the new series appears
								// with the toolbar and thumbnails.
								toolbar.setVisibility(VISIBLE);

								int w = this.getWidth();
								int h = this.getHeight();

								WindowManager windowManager = (WindowManager) fContext
										.getSystemService(Context.WINDOW_SERVICE);
								Display display = windowManager
										.getDefaultDisplay();
								int rotation = display.getRotation();

								switch (rotation) {
								case Surface.ROTATION_0:
								case Surface.ROTATION_180:
									gridView_port.setVisibility(VISIBLE);
									break;
								case Surface.ROTATION_90:
								case Surface.ROTATION_270:
									gridview.setVisibility(VISIBLE);
									break;
								}

								normalBtn.setVisibility(View.GONE);
								normalBtn2.setVisibility(View.GONE);

								isFull = false;
							}

							// Reloads the preset list for the new series' modality so the preset
							// popup matches it.
							if (pacsManager.getServerStoredInfo() != null) {
								PACSClientServerStoredInfo sInfo = pacsManager
										.getServerStoredInfo();
								SeriesInfo currInfo = pacsManager
										.getSeriesInfo();
								HashMap<String, ArrayList<PresetInfo>> PreModality = sInfo
										.getPreseModality();
								if (PreModality != null) {
									ArrayList<PresetInfo> a = PreModality
											.get(currInfo.modality);

									if (a != null && a.size() > 0) {
										ArrayList<PresetInfo> temp = a;
										PresetAdapter preset = new PresetAdapter(
												context, temp);
										listview.setAdapter(preset);
									}
								}
							}

							// Window table rebuilt from the new list; the first image's stored
							// window becomes the discard baseline.
							wwlInfo[selectedIndex] = new WindowingInfo(
									this.list[selectedIndex]);
							lastWL[selectedIndex] = wwlInfo[selectedIndex]
									.getWL(0);
							lastWW[selectedIndex] = wwlInfo[selectedIndex]
									.getWW(0);

							// Tools that every series supports are enabled; full screen only
							// outside compare mode.
							compareBtn.setEnabled(true);


							if (!isCompare) {
								fullScrnBtn.setEnabled(true);
							} else {
								fullScrnBtn.setEnabled(false);
							}

							resetBtn.setEnabled(true);
							caliperBtn.setEnabled(true);
							overlayBtn.setEnabled(true);
							angle_Btn.setEnabled(true);

							// Stops any cine on this pane before the series changes.
							isHiddenLoading = true;
							setPlay(false, selectedIndex);
 
							lastCaliperEnable = true;

							// Asks a running prefetch loop for this pane to stop; the flag is
							// cleared further down, just before prefetch is restarted for the new
							// series.
							this.isStopBgDown[selectedIndex] = true;

							PACSClientServerStoredInfo _serverInfo = pacsManager
									.getServerStoredInfo();
							// E-mail follows the server option; the report button also needs a
							// report, an exam status at or above the display threshold, and a
							// non-My-Folder study.
							if (_serverInfo != null) {
								int display_reporticon_status = pacsManager
										.getServerStoredInfo().display_ReportIcon_status;
								int examstat = studyInfo.examstat;
								if (_serverInfo.useEMail) {
									eMailBtn.setEnabled(true);
								} else {
									eMailBtn.setEnabled(false);
								}
								if (_serverInfo.useReport
										&& studyInfo.hasreport
										&& examstat >= display_reporticon_status
										&& !pacsManager.getIsMyFolder()) {
									reportBtn.setEnabled(true);
								} else {
									reportBtn.setEnabled(false);
								}
							} else {
								eMailBtn.setEnabled(false);
								reportBtn.setEnabled(false);
							}
							// The comments button needs study comments, a non-My-Folder study and
							// the overlay on.
							if (studyInfo.hasStudyComments
									&& !pacsManager.getIsMyFolder()) {
								if (isOverlay)
									comments_btns[selectedIndex]
											.setVisibility(VISIBLE);
								else
									comments_btns[selectedIndex]
											.setVisibility(INVISIBLE);
							} else {
								comments_btns[selectedIndex]
										.setVisibility(INVISIBLE);
							}
							// A fresh decoder per series, registered so decodes report back
							// through decodeJpegFile.
							pacsImg[selectedIndex] = new CorePACSImage(context);
							pacsImg[selectedIndex]
									.setPACSImageDecodeJpegFileListener(this);
							pacsImg[selectedIndex]
									.setModlity(seriesInfo.modality);

							setModality(seriesInfo.modality);
							this.currSeriesInfo[selectedIndex] = pacsManager.getSeriesInfo();

							this.currSeriesSelectedIndex[selectedIndex] = pacsManager
									.getSeriesIndex();

							String ptname = studyInfo.ptname;
							String age = studyInfo.age;
							String sex = studyInfo.sex;

							// Stores the image count and enables cine only when it is above 1.
							setTotalIamgeCount(this.list[selectedIndex].size(),
									selectedIndex);

							// The scroll bar spans the whole list and starts at the top.
							scrollBar[selectedIndex].setMax(list[selectedIndex]
									.size());
							scrollBar[selectedIndex].setPosiotion(0.0f);

							if (ptname == null) {
								ptname = "";
							}
							if (age == null) {
								age = "";
							}
							if (sex == null) {
								sex = "";
							}

							// Patient line "name / age / sex", with missing parts shown as empty
							// strings.
							ptname_lbl[selectedIndex].setText(ptname + " / "
									+ age + " / " + sex);
							pid_lbl[selectedIndex].setText(studyInfo.ptid);
							date_lbl[selectedIndex].setText(studyInfo.datetime);


							// One-based series number; series index 2 of 5 shows "Srs : 3/5".
							int seriesSelectedIndex = this.currSeriesSelectedIndex[selectedIndex] + 1;
							srsCnt_lbl[selectedIndex].setText("Srs : "+ seriesSelectedIndex + "/"+ studyInfo.seriescnt);

								// Both speed bars are hidden whichever pane changed.
								speedBar[0].setVisibility(INVISIBLE);
								speedBar[1].setVisibility(INVISIBLE);
 

							// The portrait strip lays out all series in one row, one column per
							// series; the landscape grid is a single column.
							if (pacsManager.getSeriesList() != null) {
								gridView_port.setNumColumns(pacsManager
										.getSeriesList().size());
							} else {
								gridView_port.setNumColumns(0);
							}
							gridview.setNumColumns(1);

							gridView_port
									.setSeriesCount(this.thumbnailSeriesList[selectedIndex].size());
							gridView_port.setAdapter(
									this.thumbnailSeriesList[selectedIndex], currSeriesInfo[selectedIndex]);
							gridview.setAdapter(
									this.thumbnailSeriesList[selectedIndex],
									currSeriesInfo[0], currSeriesInfo[1],
									selectedIndex, isCompare);
							gridview.setSelection(pacsManager.getSeriesIndex());
							gridView_port.setSelection(pacsManager
									.getSeriesIndex());

							// In compare mode the borders are redrawn because this pane's first
							// image may now differ from the other pane's.
							if (isCompare) {
								if (list[0].size() > 0 && list[0] != null
										&& list[1].size() > 0
										&& list[1] != null) {
									ImageInfo firstImageInfo = list[0].get(0);
									ImageInfo secondImageInfo = list[1].get(0);
									if (firstImageInfo.uid
											.equals(secondImageInfo.uid)) {
										if (selectedIndex == 0) {
											setBorder(imageViewFrameLayout[0],
													2);
											setBorder(imageViewFrameLayout[1],
													0);
											setBorder(compareTitleview[0], 2);
											setBorder(compareTitleview[1], 0);
										} else {
											setBorder(imageViewFrameLayout[0],
													0);
											setBorder(imageViewFrameLayout[1],
													2);
											setBorder(compareTitleview[0], 0);
											setBorder(compareTitleview[1], 2);
										}
									} else {
										if (selectedIndex == 0) {
											setBorder(imageViewFrameLayout[0],
													2);
											setBorder(imageViewFrameLayout[1],
													1);
											setBorder(compareTitleview[0], 2);
											setBorder(compareTitleview[1], 1);
										} else {
											setBorder(imageViewFrameLayout[0],
													0);
											setBorder(imageViewFrameLayout[1],
													3);
											setBorder(compareTitleview[0], 0);
											setBorder(compareTitleview[1], 3);
										}
									}
								}
							}

							// 초기 Index값은 무조건 영..
							currViewIndex[selectedIndex] = 0;
							// Clears the old image and its overlay data so no stale picture shows
							// while the new one loads.
							imgView[selectedIndex].setImageBitmap(null);
							imgView[selectedIndex].setImageInfoWithModality(
									null, null);

							// Prefetch restarts at index 1 because image 0 is loaded directly
							// below.
							bgDownloadCnt[selectedIndex] = 0;
							this.currViewIndex[selectedIndex] = 0;
							this.currFrameIndex[selectedIndex] = 0;

							isHiddenLoading = false;
							this.currBgIndex[selectedIndex] = 1;

							isStopBgDown[selectedIndex] = false;

							
							
							// Reset puts tools, overlay, zoom, colour map and windowing back to
							// defaults for the pane.
							ResetButtonClick(selectedIndex);

							// Logs the start of viewing this series (true); the matching end entry
							// is written when prefetch finishes or, for a one-image series, when
							// that image arrives.
							PACSClientWriteTimeLog wTimeLog = new PACSClientWriteTimeLog();
							wTimeLog.writeTimeLog(studyInfo.uid,
									seriesInfo.uid, true);

							// The 3D viewer is offered only for CT or MR, a user profile that
							// allows 3D, a non-My-Folder study, and a positive server check run on
							// a worker thread.
							boolean use3D = false;
							if (pacsManager.getUserProfile() != null) {
								use3D = pacsManager.getUserProfile().use3D;
							}
							if (!pacsManager.getIsMyFolder() && use3D) {
								if (seriesInfo.modality.equalsIgnoreCase("CT")
										|| seriesInfo.modality
												.equalsIgnoreCase("MR")) {
									final PACSClientServerStoredInfo server = pacsManager
											.getServerStoredInfo();
									if (server != null) {
										Thread th = new Thread(
												new Runnable() {
													@Override
													public void run() {

														CorePACSManager pacsManager_thread = CorePACSManager
																.getInstance();
														PACSClient3DViewer pacsClient = new PACSClient3DViewer();
														res = pacsClient
																.checkDataInTCSServer(
																		server.tcs_server,
																		pacsManager_thread
																				.getCurrentStudyInfo().uid,
																		pacsManager_thread
																				.getSeriesInfo().uid);

														// The check's result is applied to the viewer tab
														// button through mHandler, on the UI thread.
														if (res != 0) {
															Bundle data = pacsManager_thread
																	.getErrorMessage(res);
															mErrorType = data
																	.getString("Classification");
															mErrorMessage = data
																	.getString("Description");

															mHandler.post(new Runnable() {
																@Override
																public void run() {
																	setViewerTabbutton(false);
																}
															});

														} else {
															mHandler.post(new Runnable() {
																@Override
																public void run() {
																	setViewerTabbutton(true);
																}
															});
														}
													}
												});
										th.start();
									} else {

										setViewerTabbutton(false);
									}
								} else {

									setViewerTabbutton(false);
								}
							} else {

								setViewerTabbutton(false);
							}

							// useParam false makes the image open with its own window centre and
							// width.
							viewImageAtIndex(
									this.currViewIndex[selectedIndex],
									this.currFrameIndex[selectedIndex], 0, 0,
									false, selectedIndex, false);

							// Prefetches the rest of the series, plus the frames of the first
							// image when it has several.
							startBackgroundDownload(selectedIndex);

							if (frameCount[selectedIndex] > 1) {
								currMBgIndex[selectedIndex] = 1;
								this.startMultiBackgroundDownload(selectedIndex);
							}

							bfProgress[selectedIndex].setPosiotion(0f);

							// Initial prefetch progress: with currBgIndex 1 and 50 images the bar
							// shows 1/50 = 0.02.
							bgProgress
									.setPosition((float) this.currBgIndex[selectedIndex]
											/ (float) this.imgTotal[selectedIndex]);
						}
					}
				}

			}
		} catch (Exception e) {
			initImageViewer();
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds one pane from its own list, study and series fields; unlike viewChange() it leaves
	 * the thumbnail adapters and 3D check alone and does nothing when the pane has no list.
	 */
	public void viewChange(int _index) {

		CorePACSManager pacsManager = CorePACSManager.getInstance();

		if (pacsManager != null && this.list[_index] != null) {

			// Same reset of the window table and baseline as viewChange(), applied to the given
			// pane.
			wwlInfo[_index] = new WindowingInfo(this.list[_index]);
			lastWL[_index] = wwlInfo[_index].getWL(0);
			lastWW[_index] = wwlInfo[_index].getWW(0);

			// Stops cine and prefetch for the pane before its contents are replaced.
			isHiddenLoading = true;
			setPlay(false, _index);

			caliperBtn.setEnabled(true);

			lastCaliperEnable = true;

			this.isStopBgDown[_index] = true;

			StudyInfo studyInfo = this.currStudyInfo[_index];

			PACSClientServerStoredInfo serverInfo = pacsManager
					.getServerStoredInfo();
			if (serverInfo != null) {
				int display_reporticon_status = pacsManager
						.getServerStoredInfo().display_ReportIcon_status;
				int examstat = studyInfo.examstat;
				if (serverInfo.useEMail) {
					eMailBtn.setEnabled(true);
				} else {
					eMailBtn.setEnabled(false);
				}
				if (serverInfo.useReport && studyInfo.hasreport
						&& examstat >= display_reporticon_status
						&& !pacsManager.getIsMyFolder()) {
					reportBtn.setEnabled(true);
				} else {
					reportBtn.setEnabled(false);
				}
			} else {
				eMailBtn.setEnabled(false);
				reportBtn.setEnabled(false);
			}

			// A fresh decoder for the pane, registered for decode callbacks.
			pacsImg[_index] = new CorePACSImage(context);
			pacsImg[_index].setPACSImageDecodeJpegFileListener(this);
			// Comments button shown only with the overlay on, for studies that have comments and
			// are not from My Folder.
			if (studyInfo.hasStudyComments && !pacsManager.getIsMyFolder()){
				if (isOverlay)
					comments_btns[_index].setVisibility(VISIBLE);
				else
					comments_btns[_index].setVisibility(INVISIBLE);
			}
			SeriesInfo seriesinfo = this.currSeriesInfo[_index];
			pacsImg[_index].setModlity(seriesinfo.modality);

			setModality(seriesinfo.modality);

			String ptname = studyInfo.ptname;
			String age = studyInfo.age;
			String sex = studyInfo.sex;

			// Image count, scroll range and labels are refreshed for the pane's list.
			setTotalIamgeCount(this.list[_index].size(), _index);
			scrollBar[_index].setMax(list[_index].size());
			scrollBar[_index].setPosiotion(0.0f);

			if (ptname == null) {
				ptname = "";
			}
			if (age == null) {
				age = "";
			}
			if (sex == null) {
				sex = "";
			}

			ptname_lbl[_index].setText(ptname + " / " + age + " / " + sex);
			pid_lbl[_index].setText(studyInfo.ptid);
			date_lbl[_index].setText(studyInfo.datetime);

			int seriesSelectedIndex = this.currSeriesSelectedIndex[_index] + 1;
			srsCnt_lbl[_index].setText("Srs : "+ seriesSelectedIndex + "/"
					+ studyInfo.seriescnt);
			speedBar[_index].setVisibility(INVISIBLE);

			if (pacsManager.getSeriesList() != null) {
				gridView_port.setNumColumns(pacsManager.getSeriesList().size());
			} else {
				gridView_port.setNumColumns(0);
			}

			this.currViewIndex[_index] = 0;
			imgView[_index].setImageBitmap(null);
			imgView[_index].setImageInfoWithModality(null, null);

			bgDownloadCnt[_index] = 0;
			this.currViewIndex[_index] = 0;
			this.currFrameIndex[_index] = 0;

			isHiddenLoading = false;
			this.currBgIndex[_index] = 1;

			this.isStopBgDown[_index] = false;

			// Reset before the first image, then the image, then prefetch, in the same order
			// viewChange() uses.
			ResetButtonClick(_index);

			viewImageAtIndex(this.currViewIndex[_index],
					this.currFrameIndex[_index], 0, 0, false, _index, false);

			startBackgroundDownload(_index);

			if (frameCount[_index] > 1) {
				currMBgIndex[_index] = 1;
				this.startMultiBackgroundDownload(_index);
			}

			bfProgress[_index].setPosiotion(0f);
			bgProgress
					.setPosition((float) this.currBgIndex[_index]
							/ (float) this.imgTotal[_index]);
		}
	}

    /**
     * Shows image index (frame frameIndex) in a pane: updates decoder state, buttons and labels,
     * takes the file from the download manager, decodes it at once when a path comes back, and
     * mirrors the step to the other pane in sync-image mode.
     */
    private void viewImageAtIndex(int index, int frameIndex, int wl, int ww, boolean useParam, final int viewIndex, boolean sync) {
        Util.HLog("info", "viewImageAtIndex start");
    	CorePACSManager manger = CorePACSManager.getInstance();
    	CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
    	
    	// No list for the pane means nothing to show.
    	if(list[viewIndex] == null)
    		return;
    	
    	final ImageInfo imgInfo = list[viewIndex].get(index);
    	if(imgInfo == null) return;
    	
    	// Without useParam the image's own window centre and width replace the arguments.
    	if(!useParam) {
            wl = imgInfo.windowcenter;
            ww = imgInfo.windowwidth;
        }
    	
    	final int unSelectedIndex;
    	
    	if(viewIndex == 0)
    		unSelectedIndex = 1;
    	else
    		unSelectedIndex = 0;
    	
        // The colour-map button follows the image's photometric interpretation, but is left as it
        // is during cine.
        useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
    	
        if(!isPlay[viewIndex])
        	colorMapBtn.setEnabled(useColorMapping);

        final SeriesInfo seriesInfo = currSeriesInfo[viewIndex];
        
        // The decoder learns the new image and modality first, because the windowing flag and
        // button states below are read from it.
        pacsImg[viewIndex].updateState(imgInfo, seriesInfo.modality);
        isEnableWindowing[viewIndex] = pacsImg[viewIndex].useWindowing();
        
        chageImageUpdateBtn(viewIndex);
        
        // Frame count must be set before setCineMode, which chooses frame mode when it is above 1.
        frameCount[viewIndex] = imgInfo.framecnt;
        
        imgView[viewIndex].setImageInfoWithModality(imgInfo, currSeriesInfo[viewIndex].modality);
        
        // Re-applying the cine mode lets the progress widgets follow the new image's frame count.
        if(cineType == 1)
        	setCineMode(true, viewIndex);
        else
        	setCineMode(false, viewIndex);
        
        // One-based counters: index 4 of 20 shows "Img : 5/20".
        imgCnt_lbl[viewIndex].setText("Img : " + (index+1) +"/"+imgTotal[viewIndex]);
        frmNo_lbl[viewIndex].setText("Frame : " + (frameIndex+1) +"/"+frameCount[viewIndex]);
        // Records the window used for this image so returning to it later reuses it.
        wwlInfo[viewIndex].replaceWWL(index, wl, ww);
        
        // Target size: the image fitted into imageWidthMax × imageWidthMax, width rounded up to a
        // multiple of 4.
        SizeF size = getAspectFitScale(idManager.imageWidthMax, idManager.imageWidthMax, imgInfo.width, imgInfo.height);
        
        String filePath = null;
        ImageDownUserInfo userInfo = new ImageDownUserInfo();
        userInfo.imgInfo = imgInfo;
		userInfo.downType = 1;
		userInfo.viewIndex = viewIndex;
		
		// The spinner shows until a file is available; it is hidden below when a path comes back,
		// or in the download callbacks.
		loading[viewIndex].setVisibility(View.VISIBLE);
		int type = idManager.getDownloadContentsType(currSeriesInfo[viewIndex].modality, imgInfo, manger.useRawdownload());
        
        // My Folder requests pass 1 in that argument and the image's own window; other 16-bit
        // images without raw download pass the requested window with contents type 0; the rest
        // pass the image window and the computed contents type.
        if(manger.getIsMyFolder()) {
        	userInfo.isMyFolder = true;
        	filePath = idManager.downloadImageFile(currStudyInfo[viewIndex], imgInfo.uid, (int)size.width, (int)size.height
        			, imgInfo.windowcenter, imgInfo.windowwidth, frameIndex, 1, type, imgInfo.dicomfilepath, this, userInfo);
        }
        else {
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
        
        // With a path the image is decoded right here; with none, decoding happens only in
        // onDownLoadFileCompleted's downType 1 branch, which receives this userInfo.
        if(filePath != null) {
        	Util.HLog("info", "viewImageAtIndex ing");
        	loading[viewIndex].setVisibility(View.INVISIBLE);
        	isHiddenLoading = true;
        	// Kept so colour-map changes can decode the same file again.
        	currImageFilePath[viewIndex] = filePath;
        	Util.HLog("info", "syhan filePath = " + filePath);
        	
        	Bitmap bitmap;
            // Raw contents (type 1) with raw download use decodeRawFile at the fitted size; 8-bit
            // images use the windowing JPEG decode, others the plain JPEG decode.
            if(manger.useRawdownload() && type == 1)
            	bitmap = pacsImg[viewIndex].decodeRawFile(filePath, (int)size.width, (int)size.height, wl, ww, imgInfo);
            else
            	if(pacsImg[viewIndex].getBitsallocated() == 8) {
            		bitmap = pacsImg[viewIndex].decodeJpegWindowingFile(filePath, wl, ww, imgInfo);
            	}
            	else {
            		bitmap = pacsImg[viewIndex].decodeJpegFile(filePath, wl, ww, imgInfo);
            	}
            
            // A file that would not decode has its cache entry removed, using the same arguments
            // as the request, and is requested again; the new result arrives through the download
            // callback.
            if(bitmap == null) {
            	CorePACSManager manager = CorePACSManager.getInstance();
            	
            	if(manager.getIsMyFolder())
            		idManager.removeCache(manger.getCurrentStudyInfo(), imgInfo.uid, (int)size.width, (int)size.height, wl, ww, frameIndex, 1, type);
            	else {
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
        
        // Re-applies the decoder's own window and shows it, so the labels match what the decoder
        // holds even when decoding is still pending.
        pacsImg[viewIndex].changeWWL(pacsImg[viewIndex].getWL(), pacsImg[viewIndex].getWW());
        wwlInfo[viewIndex].replaceWWL(index, wl, ww);
        width_lbl[viewIndex].setText("W:"+ pacsImg[viewIndex].getWW());
        level_lbl[viewIndex].setText("L:"+ pacsImg[viewIndex].getWL());
        
        // Mirroring happens only in sync-image mode, and not while the other pane is windowing.
        if(!isSyncImageMode || isUseingWindowing[unSelectedIndex]) return;

        // The mirrored call passes sync = true, so it returns here instead of mirroring back.
        if(sync) return;
        
        // The other pane follows only if it has that index: pane 0 moving to image 5 moves pane 1
        // to image 5, frame 0, when pane 1 has at least 6 images.
        if(index < list[unSelectedIndex].size() && list[unSelectedIndex].size() != 0) {
        	currViewIndex[unSelectedIndex] = index;
        	currFrameIndex[unSelectedIndex] = frameIndex;

        	int tww = wwlInfo[unSelectedIndex].getWW(index);
        	int twl = wwlInfo[unSelectedIndex].getWL(index);

        	viewImageAtIndex(index, 0, twl, tww, useParam, unSelectedIndex, true);
        }
    }
    
    /**
     * Requests image data built for the given level and width (windowing of 16-bit images without
     * raw download, and preset and sync follow-ups); onDownLoadDataCompleted decodes it with the
     * wl/ww stored in userInfo.
     */
    private void viewWWLImageAtIndex(int index, int frameIndex, int wl, int ww, final int viewIndex) {
    	CorePACSManager.getInstance();
    	
    	Util.HLog("info", "syhan viewWWLImageAtIndex");
    	
    	final ImageInfo imgInfo = list[viewIndex].get(index);
    	if(imgInfo == null) return;
    	
    	ImageDownUserInfo userInfo = new ImageDownUserInfo();
    	// The full-screen loading view stays up until onDownLoadDataCompleted hides it, or at once
    	// below if no request was started.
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
     * Posts the pane's series-prefetch runnable 30 ms later, unless one is already posted or
     * running; the runnable clears the flag whenever it returns.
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
     * Same guard and delay for the frame prefetch of the pane's current image.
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
    
	/**
	 * Returns a pane to its default state: tools from the current mode are re-enabled, colour map
	 * cleared, viewer mode, overlay on, zoom reset, cine off, windowing back to the image's own
	 * values, and prefetch restarted.
	 */
	void ResetButtonClick(int viewIndex){
		
    	// An empty pane has nothing to reset.
    	if(list[viewIndex] == null || list[viewIndex].size() == 0)
        	return;
    	
    	// Leaving windowing (mode 2) re-enables the tools that windowing disabled.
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
    		
    		// A pane that is playing gets the tools setPlay disabled back from their saved states;
    		// setCineMode below then drops cine mode.
    		caliperBtn.setEnabled(lastCaliperEnable);
            huBtn.setEnabled(lastHUEnable);
            windowingBtn.setEnabled(lastWindowingEnable);
            wwlPresetBtn.setEnabled(pacsImg[viewIndex].useWWLPreset());
            compareBtn.setEnabled(true);
            
            angle_Btn.setEnabled(true);
            
    	}
    	else if((viewMode[selectedIndex] == 1 || viewMode[selectedIndex] == 4 || viewMode[selectedIndex] == 5) && isCompare){
    		
    		// Measuring tools are mirrored across both panes in compare mode, so both go back to
    		// viewer together.
    		setViewMode(0, 0);
    		setViewMode(0, 1);
    	}
    	
    	ImageInfo img = list[viewIndex].get(currViewIndex[viewIndex]);
    	
    	useColorMapping = CorePACSImage.useColorMapping(img.photometricinterpretation);
    	
    	// Colour-mapped images return to colour type 0.
    	if(useColorMapping)
    		pacsImg[viewIndex].setColorMapType(0);
    	
    	setViewMode(0, viewIndex);
        setOverlay(true, viewIndex);
	 
        isUseingWindowing[viewIndex] = false;
    	// Clears zoom and pan.
    	imgView[viewIndex].resetImage1();
    
    	// Speed 0.25 gives (0.75 × 0.97 + 0.03) × 1000 = 757.5 ms between cine steps.
    	cineTimeDelay = (1.0F - speedBar[viewIndex].getSpeed()) * 0.97F + 0.03F;
    	cineTimeDelay = cineTimeDelay * 1000;
	 	setCineMode(false, viewIndex);
	 	speedBar[viewIndex].setVisibility(View.INVISIBLE);
	 
		// Windowing-capable images get a new window table and the current image's own level and
		// width, and the image is redrawn with them.
		if(pacsImg[viewIndex] != null && pacsImg[viewIndex].useWindowing()) {
			
            wwlInfo[viewIndex] = new WindowingInfo(list[viewIndex]);
			pacsImg[viewIndex].changeWWL(img.windowcenter, img.windowwidth);
			
            lastWL[viewIndex] = pacsImg[viewIndex].getWL();
            lastWW[viewIndex] = pacsImg[viewIndex].getWW();
            viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], lastWL[viewIndex], lastWW[viewIndex], false, viewIndex,  false);
            
            // The baseline is read again after viewImageAtIndex, which may have changed the
            // decoder's window.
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
		
		// Viewing image 0 starts prefetch at 1, since 0 is already loaded; any other position
		// starts prefetch from 0.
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
	 * Keeps the dragged window for the current image only: stored in the window table, a new
	 * rendered image for 16-bit data without raw download, labels updated, prefetch resumed and
	 * the popup closed.
	 */
	private void applyButton(int viewIndex) {
		wwlInfo[viewIndex].replaceWWL(currViewIndex[viewIndex], pacsImg[viewIndex].getWL(), pacsImg[viewIndex].getWW());
  		CorePACSManager manger = CorePACSManager.getInstance();
  		int bitsallocated = pacsImg[viewIndex].getBitsallocated();
  		
  		// sync = true keeps the other pane from being moved by this redraw.
  		if(!manger.useRawdownload() && bitsallocated == 16)
  			viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], pacsImg[viewIndex].getWL(), pacsImg[viewIndex].getWW(), true, viewIndex, true);
  		
		width_lbl[viewIndex].setText("W:"+ pacsImg[viewIndex].getWW());
  		level_lbl[viewIndex].setText("L:"+ pacsImg[viewIndex].getWL());
  		
  		// Clears the stop request set when windowing began, so prefetch can resume.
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
	  		
  		// Progress label and bar: currBgIndex 1 of 40 gives "1/40" and 0.025.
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
		// Multi-frame images restart their frame prefetch at frame 1.
		if(frameCount[viewIndex] > 1) {
			currMBgIndex[viewIndex] = 1;
	    	startMultiBackgroundDownload(viewIndex);
	    }
		
		bfProgress[viewIndex].setEnabled(true);
  		isUseingWindowing[viewIndex] = false;
  		
  		// buttonclick stops the popup's dismiss listener from running discard afterwards.
  		if(popup.isShowing()) {
  			buttonclick = true;
  			popup.dismiss();
  		}
	}
	
	/**
	 * Applies the current window to every image of the series: lastWL/lastWW become the new
	 * baseline, and the window table is rebuilt from the list with that level and width.
	 */
	private void applyAllButton(int viewIndex) {
		lastWL[viewIndex] = pacsImg[viewIndex].getWL();
		lastWW[viewIndex] = pacsImg[viewIndex].getWW();
		int bitsallocated = pacsImg[viewIndex].getBitsallocated();
		
		wwlInfo[viewIndex] = new WindowingInfo(list[viewIndex], lastWL[viewIndex], lastWW[viewIndex]);
  		CorePACSManager manger = CorePACSManager.getInstance();
  		
  		// 16-bit images without raw download need a new image built at the new window; sync = true
  		// keeps the other pane as it is.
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
		
		// Leaves windowing state before the popup closes; buttonclick keeps the dismiss listener
		// from discarding the change.
		isUseingWindowing[viewIndex] = false;
		bfProgress[viewIndex].setEnabled(true);
  		
  		if(popup.isShowing()) {
  			buttonclick = true;
  			popup.dismiss();
  		}
	}

	/**
	 * Returns a pane to lastWL/lastWW, leaves windowing, resumes prefetch and closes the popup.
	 */
	private void discardButton(int index) {
		// The stored window of the current image is read first; the 16-bit path below redraws with
		// it.
		int ww = wwlInfo[index].getWW(currViewIndex[index]);
		int wl = wwlInfo[index].getWL(currViewIndex[index]);

		// The decoder returns to the baseline window, and the view redraws with it.
		pacsImg[index].changeWWL(lastWL[index], lastWW[index]);
		imgView[index].invalidate();

		int bitAllocated = pacsImg[index].getBitsallocated();

		CorePACSManager css = CorePACSManager.getInstance();
		// Raw and 8-bit images are fully redrawn by changeWWL, so the labels are reset, the pane
		// leaves windowing, the popup is just closed and the download state is left alone.
		if (css.useRawdownload() || bitAllocated == 8) {
			width_lbl[index].setText("W:" + lastWW[index]);
			level_lbl[index].setText("L:" + lastWL[index]);
			isUseingWindowing[index] = false;
			if (popup.isShowing()) {
				buttonclick = true;
				popup.dismiss();
			}
			return;
		} else if ((css.useRawdownload() == false) && bitAllocated == 16) {
			// 16-bit images without raw download were redrawn from rendered data, so the image
			// must be fetched again with its stored window.
			viewImageAtIndex(currViewIndex[index], currFrameIndex[index], wl, ww, true, index, false);
		}

		width_lbl[index].setText("W:" + lastWW[index]);
		level_lbl[index].setText("L:" + lastWL[index]);

		// Prefetch resumes after a 16-bit discard because windowing had stopped it.
		isStopBgDown[index] = false;
		if (uesProgressBar) {
			bgProgress.setVisibility(View.VISIBLE);
			bgcnt_lbl[index].setVisibility(View.VISIBLE);
		} else {
			bgcnt_lbl[index].setVisibility(View.VISIBLE);
		}
		startBackgroundDownload(index);
		if (frameCount[index] > 1) {
			if (currFrameIndex[index] == 0) {
				currMBgIndex[index] = 1;
			}
		} else {
			currMBgIndex[index] = 0;
		}

		// Label and bar show prefetch progress: 5 of 20 gives "5/20" and 0.25.
		String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
		bgcnt_lbl[index].setText(read_cnt);
		float position = currBgIndex[index] / (float) imgTotal[index];
		bgProgress.setPosition(position);
		if (frameCount[index] > 1) {
			currMBgIndex[index] = 1;
			startMultiBackgroundDownload(index);
		}
		// Clears windowing state and closes the popup, marking the close as button-driven.
		isUseingWindowing[index] = false;
		if (popup.isShowing()) {
			buttonclick = true;
			popup.dismiss();
		}
	}

	/**
	 * pop up report view view
	 * 
	 * @param report
	 * @param currStudyInfo
	 * @param v
	 */
	void popUpReportView(ReportInfo report, StudyInfo currStudyInfo, View v) {
		// The report view calls back into this object for e-mail confirmation and closing.
		ReportView reportView = new ReportView(context, report, currStudyInfo);
		reportView.setListener(this);

		// These margins are applied as raw pixel values.
		int dp65 = 65;
		int dp127 = 127;
		int w = getWidth();
		int h = getHeight();

		WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wmManager.getDefaultDisplay();
		int roat = display.getRotation();

		// Only one report popup at a time; a second press while it shows does nothing.
		if (reortPopup != null && reortPopup.isShowing()) {
			return;
		}

		switch (roat) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			// Portrait: 127 px inset left and right, 65 px top and bottom; a 800 × 1280 view gives
			// a 546 × 1150 popup at (127, 65).
			reortPopup = new PopupWindow(reportView, w - dp127 - dp127, h - dp65 - dp65, true);
			reortPopup.showAtLocation(this.toolbar, Gravity.NO_GRAVITY, dp127, dp65);
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			// Landscape: 62 px narrower than the view and 356 px shorter, placed at x 127 / 4 = 31
			// (integer division) and y 178.
			reortPopup = new PopupWindow(reportView, w - 62, h - 178 - 178, true);
			reortPopup.showAtLocation(this.toolbar, Gravity.NO_GRAVITY, dp127 / 4, 178);
			break;
		}
	}

	/**
	 * Float width and height pair returned by getAspectFitScale; callers cast the fields to int
	 * for request sizes.
	 */
	private class SizeF {
		public float width;
		public float height;

		public SizeF(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Download results, routed by userData.downType: 1 is the image on screen, 2 a series prefetch
	 * step, 3 a frame prefetch step, 4 a PDF report.
	 */
	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent event, String url, String filePath, String uid) {

		ImageDownUserInfo data = (ImageDownUserInfo) event.userData;

		CorePACSManager css = CorePACSManager.getInstance();
		// Results whose isMyFolder flag no longer matches the manager's are dropped, so results
		// requested under the other source are not applied.
		if (data.isMyFolder != css.getIsMyFolder()) {
			return;
		}

		CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();

		int index = 0;
		float position;
		boolean isEnd = false;

		if(data == null) 
			return;
		// The pane comes from the userData set when the request was made.
		index = data.viewIndex;
		loading[index].setVisibility(View.INVISIBLE);

		switch (data.downType) {
		// Image for the screen: decoded with the window stored for the current image, then the
		// labels are updated.
		case 1: {
			// A one-image series never triggers a series prefetch step (prefetch starts at index
			// 1), so the closing time log is written here.
			if(list[index].size() == 1) {
				PACSClientWriteTimeLog plog = new PACSClientWriteTimeLog();
				plog.writeTimeLog(currStudyInfo[index].uid, currSeriesInfo[index].uid, false);
			}
			
			isHiddenLoading = true;
			currImageFilePath[index] = filePath;
			// A failed download comes with no path: nothing to decode.
			if (filePath == null) break;
			Util.HLog("info", "syhan onDownLoadFileCompleted" + filePath);
			ImageInfo info = list[index].get(currViewIndex[index]);
			SizeF size = getAspectFitScale(CorePACSImageDownloadManager.getInstance().imageWidthMax, CorePACSImageDownloadManager
					.getInstance().imageWidthMax, info.width, info.height);
			// Contents type is computed as if raw download were on; the decode choice below still
			// checks the manager's actual raw setting.
			int contentsType = imgManager.getDownloadContentsType(currSeriesInfo[index].modality, info, true);

			int ww = wwlInfo[index].getWW(currViewIndex[index]);
			int wl = wwlInfo[index].getWL(currViewIndex[index]);
			if (css.useRawdownload() && contentsType == 1) {
				pacsImg[index].decodeRawFile(filePath, (int) size.width, (int) size.height, wl, ww, info);
			} else {
				if (pacsImg[index].getBitsallocated() == 8) {
					pacsImg[index].decodeJpegWindowingFile(filePath, wl, ww, info);
				} else {
					pacsImg[index].decodeJpegFile(filePath, wl, ww, info);
				}
			}
			width_lbl[index].setText("W:" + pacsImg[index].getWW());
			level_lbl[index].setText("L:" + pacsImg[index].getWL());
			
		}
			break;

		// One more prefetched image: the counter moves on, the progress widgets are updated, and
		// the prefetch runnable is posted again.
		case 2: {
			currBgIndex[index]++;
			// At the end the counter is clamped and the closing time log is written; with 20
			// images, 19 becomes 20 and the bar reaches 1.0.
			if (currBgIndex[index] >= imgTotal[index]) {
				currBgIndex[index] = (int) imgTotal[index];
				isEnd = true;
				PACSClientWriteTimeLog plog = new PACSClientWriteTimeLog();
				plog.writeTimeLog(currStudyInfo[index].uid, currSeriesInfo[index].uid, false);
			}

			position = currBgIndex[index] / (float) imgTotal[index];
			bgProgress.setPosition(position);

			// Which widgets show progress depends on the pane's layout: seek bar background for
			// cine (2), seek bar or counter for plain series (1), frame counts for frame mode (3).
			switch (progressType[index]) {
			case 2:
				bfProgress[index].setBackgroundPosiotion(position);
				if (uesProgressBar) {
					bgcnt_lbl[index].setText((int) (bfProgress[index].getBackgroundPosiotion() * 100) + "%%");
				} else {
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
				}
				break;

			case 1:
				if (uesProgressBar) {
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
					if (isEnd) {
						bgProgress.setVisibility(View.INVISIBLE);
						bgcnt_lbl[index].setVisibility(View.INVISIBLE);
					}
				} else {
					position = currBgIndex[index] / (float) imgTotal[index];
					bfProgress[index].setBackgroundPosiotion(position);
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
				}
				break;

			case 3: {
				position = currMBgIndex[index] / (float) frameCount[index];
				bfProgress[index].setBackgroundPosiotion(position);
				if (uesProgressBar) {
					bgcnt_lbl[index].setText((int) (bfProgress[index].getBackgroundPosiotion() * 100) + "%%");
				} else {
					String next_cnt = new String(currMBgIndex[index] + "/" + frameCount[index]);
					bgcnt_lbl[index].setText(next_cnt);
				}
			}
				break;

			default:
				break;
			}
			// DownBgRunnable skips cached images and stops at the first one it must download;
			// counting that download here and posting again makes prefetch advance one download at
			// a time.
			startBackgroundDownload(index);
		}

			break;

		// Frame prefetch step: the frame counter moves on, clamps at frameCount, the progress
		// widgets update, and the frame runnable is posted again.
		case 3: {
			currMBgIndex[index]++;
			if (currMBgIndex[index] >= frameCount[index]) {
				currMBgIndex[index] = (int) frameCount[index];
				isEnd = true;
			}
			position = currMBgIndex[index] / (float) frameCount[index];

			// Series layout (1) shows image counts, frame layout (3) frame counts; any other
			// layout falls back to image progress on the seek bar.
			switch (progressType[index]) {

			case 1:
				if (uesProgressBar) {
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
					if (isEnd) {
						bgProgress.setVisibility(View.INVISIBLE);
						bgcnt_lbl[index].setVisibility(View.INVISIBLE);
					}
				} else {
					position = currBgIndex[index] / (float) imgTotal[index];
					bfProgress[index].setBackgroundPosiotion(position);
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
				}
				break;

			case 3: {
				position = currMBgIndex[index] / (float) frameCount[index];
				bfProgress[index].setBackgroundPosiotion(position);
				if (uesProgressBar) {
					bgcnt_lbl[index].setText((int) (bfProgress[index].getBackgroundPosiotion() * 100) + "%%");
				} else {
					String next_cnt = new String(currMBgIndex[index] + "/" + frameCount[index]);
					bgcnt_lbl[index].setText(next_cnt);
				}
			}
				break;

			default:
				position = currBgIndex[index] / (float) imgTotal[index];
				bfProgress[index].setBackgroundPosiotion(position);
				String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
				bgcnt_lbl[index].setText(read_cnt);

				break;
			}
			startMultiBackgroundDownload(index);
			break;
		}

		// PDF report: opens the file in a viewer app through a view intent, or removes the waiting
		// dialog when no file came back.
		case 4:
			synchronized (this) {
				if (filePath != null) {
					File file = new File(filePath);
					Uri path = Uri.fromFile(file);
					isNeedRemoveDialog = true;
					// The intent is started from the view's context, so FLAG_ACTIVITY_NEW_TASK is
					// added for non-Activity contexts.
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(path, "application/pdf");
					context.startActivity(intent);

				} else {
					Util.HLog("info", "onDownLoadFileCompleted pdf111");
					listener.removeDialog(1);
					isNeedRemoveDialog = false;
				}

			}

			break;
		default:

			break;
		}
	}

	/**
	 * Rendered image data for windowing, presets and HU: decoded with the wl/ww stored in
	 * userInfo, then the pane enters HU or windowing mode depending on which feature asked for it.
	 */
	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent event, byte[] data) {

		ImageDownUserInfo info = (ImageDownUserInfo) event.userData;
		// A result without userInfo or data cannot be tied to a pane, so both spinners and nothing
		// else are cleared.
		if (info == null || data == null) {
			loading[0].setVisibility(View.INVISIBLE);
			loading[1].setVisibility(View.INVISIBLE);
			return;
		}

		int index = info.viewIndex;
		loading[index].setVisibility(View.INVISIBLE);

		int compareIndex;
		if (index == 0) {
			compareIndex = 1;
		} else {
			compareIndex = 0;
		}

		loadingView.setVisibility(View.INVISIBLE);
		isHiddenLoading = true;
		// The compression ratio is shown only when non-zero; 12.345 shows as "12.35 : 1 (LS 100)".
		if (pacsImg[index].getCompressRatio() == 0) {
			scale_lbl[index].setText("");
		} else {
			String text = String.format("%.2f : 1 (LS 100)", pacsImg[index].getCompressRatio());
			scale_lbl[index].setText(text);
		}

		CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();
		SizeF size = getAspectFitScale(imgManager.imageWidthMax, imgManager.imageWidthMax, info.imgInfo.width, info.imgInfo.height);
		int ww, wl;
		ww = info.ww;
		wl = info.wl;
		// Decoded at the same fitted size the request used, and shown at once.
		imgView[index].setImageBitmap(pacsImg[index].decodeData(data, 2, (int) size.width, (int) size.height,
				wl, ww, info.imgInfo));
		width_lbl[index].setText("W:" + pacsImg[index].getWW());
		level_lbl[index].setText("L:" + pacsImg[index].getWL());

		// useWindowing false means the HU button asked for this data, so the pane enters HU mode
		// (3).
		if (useWindowing == false) {
			setViewMode(3, index);
		} else {
			// Under sync WWL, data for pane 0 also puts pane 1 into windowing; a 16-bit pane 1
			// without raw download then requests its own rendered image.
			if (index == 0) {
				if (isSyncWWLMode == true && isEnableWindowing[1] == true) {
					isUseingWindowing[1] = true; // for imageChanging WWWL
					setViewMode(2, 1);
					CorePACSManager css = CorePACSManager.getInstance();
					boolean _useRawdownload = css.useRawDownload;
					int bits = pacsImg[1].getBitsallocated();
					if (_useRawdownload == false && bits == 16) {
						viewWWLImageAtIndex(currViewIndex[1], currFrameIndex[1], pacsImg[1].getWL(), pacsImg[1].getWW(), 1);
					}
				}
			}
			if (index == compareIndex) {
				if (isSyncWWLMode == true && isEnableWindowing[compareIndex] == true) {
				}
			}
		}
	}

	/**
	 * Decoder callback with the decoded bitmap: updates scale ratios, window labels, compression
	 * text, the image and overlay info, then re-arms the cine timer when the pane is playing.
	 */
	@Override
	public void decodeJpegFile(CorePACSImage pacsImage, Bitmap bm, Bitmap previewBm) {
		CorePACSManager css = CorePACSManager.getInstance();

		int index = 0;

		// The pane is found by decoder identity; a decoder matching neither slot is treated as
		// pane 0.
		if (pacsImage == pacsImg[0]) {
			index = 0;
		} else {
			if (pacsImage == pacsImg[1]) {
				index = 1;
			}
		}

		ImageInfo info = list[index].get(currViewIndex[index]);
		if (bm != null) {
			Util.HLog("info", "==== decodeJpegFile ====");
			// Ratio of original to decoded size, used by the view for measurements; a 512-wide
			// image decoded at 256 gives 2.
			float widthRatio = 0;
			float heightRatio = 0;
			if (info.width != 0) {
				widthRatio = info.width / pacsImg[index].getWidth();
			}
			if (info.height != 0) {
				heightRatio = info.height / pacsImg[index].getHight();
			}
			imgView[index].setWidthRatio(widthRatio, heightRatio);

			// The decoded window becomes the discard baseline.
			lastWL[index] = pacsImg[index].getWL();
			lastWW[index] = pacsImg[index].getWW();
			width_lbl[index].setText("W:" + pacsImg[index].getWW());
			level_lbl[index].setText("L:" + pacsImg[index].getWL());

			if (pacsImg[index].getCompressRatio() == 0) {
				scale_lbl[index].setText("");
			} else {
				String text = String.format("%.2f : 1 (LY 100)", pacsImg[index].getCompressRatio());
				scale_lbl[index].setText(text);
			}

			imgView[index].setImageBitmap(bm);
			// Re-applies the current colour type to the new image.
			pacsImg[index].setColorMapType(pacsImg[index].colormap.colorType);
			imgView[index].setImageInfoWithModality(info, currSeriesInfo[index].modality);

			// Toolbar buttons follow the new image's capabilities.
			this.chageImageUpdateBtn(index);
		}

		// The cine timer is re-armed here, once a decode has reported back, rather than in
		// cineTimerExpired, so playback waits for each image.
		if (isPlay[index]) {
			startTimer(cineTimer[index], (int) cineTimeDelay);
			isStartTimer[index] = true;
		}
	}

	/**
	 * A thumbnail was chosen; the manager already holds the new series, and viewChange rebuilds
	 * the selected pane from it.
	 */
	@Override
	public void seriesChange() {
		this.viewChange();
	}

	/**
	 * Touch handling for a pane: state 0 down, 1 move, 2 up. It covers pane selection in compare
	 * mode, right-edge scroll-bar drags, windowing drags and horizontal swipes between images.
	 */
	@Override
	public void onSwiped(CorePACSImageView view, float x, float y, int state)
	{
		// Any view other than imgView[0] counts as pane 1.
		int viewIndex = (view == imgView[0]) ? 0 : 1;
		
		if (speedBar[viewIndex].getVisibility() == View.VISIBLE)
		{
			speedBar[viewIndex].setVisibility(View.INVISIBLE);
		}
		
		// A pane without images ignores gestures.
		if (list[viewIndex] == null)
			return;
		switch (state)
		{
			
			case 0: // down
				// In compare mode, touching the other pane selects it: borders, report button,
				// thumbnails and windowing state are updated for it.
				if(isCompare)
				{
					// 若點擊到另一個view則反白選取
					if((selectedIndex != viewIndex) && isCompare)
					{
						selectedIndex = viewIndex;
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
							// The report button follows the newly selected pane's study.
							StudyInfo studyInfo = currStudyInfo[selectedIndex];
							if(studyInfo != null)
							{
								if(studyInfo.hasreport)
									this.reportBtn.setEnabled(true);
								else
									this.reportBtn.setEnabled(false);
							}
						}
						// The landscape thumbnails switch to the selected pane's series list.
						gridview.setAdapter(thumbnailSeriesList[selectedIndex],currSeriesInfo[0],currSeriesInfo[1],selectedIndex,isCompare);
						setUseWindowing(viewIndex);
						// A pane that was windowing goes back into windowing mode with conflicting
						// tools disabled; otherwise it returns to viewer and its tools are
						// re-enabled.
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
								useColorMapping = CorePACSImage.useColorMapping(imginfo.photometricinterpretation);
								this.colorMapBtn.setEnabled(useColorMapping);
							}
						}
					}
				}
				// A touch within 50 px of the pane's right edge, while not playing and not
				// windowing or probing HU, starts a scroll-bar drag; a 600 px wide pane needs x >
				// 550.
				if ((x > this.imgView[viewIndex].getWidth() - 50) && (isPlay[viewIndex] == false) && (viewMode[viewIndex] != 2)&&(viewMode[viewIndex] != 3))
				{
					swipeMode = 1;
					// A visible scroll bar has its pending hide cancelled; a hidden one is shown.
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
				// Both the last point and the move point start at the touch-down position.
				lastX = x;
				lastY = y;
				moveX = x;
				moveY = y;
				break;
			
			// Move events go to windowing (swipeMode 0) or the scroll bar (swipeMode 1).
			case 1: // move
				switch (swipeMode)
				{
					case 0: // onSwipeMode
						// Windowing drag: the change since the previous move event alters level
						// and width, and the other pane follows under sync WWL when it is also
						// windowing.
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
						// Thumb position as a fraction of the bar height: start 100 px, drag 50
						// px, height 600 px gives 0.25, which with 40 images is image 10.
						float offset_y = y - lastY;
						float position = (scrollPosY + offset_y) / scrollBar[viewIndex].getHeight();
						int t_index = (int) (imgTotal[viewIndex] * position);
						if (t_index < 0)
							t_index = 0;
						if (t_index >= imgTotal[viewIndex])
							t_index = imgTotal[viewIndex] - 1;
						// Only a real change of image loads anything, so small drags within one
						// image cost nothing.
						if (currViewIndex[viewIndex] != t_index)
						{
							currViewIndex[viewIndex] = t_index;
							currFrameIndex[viewIndex] = 0;
							// The seek bar uses index / (total − 1): image 10 of 40 gives 10 / 39
							// ≈ 0.256, and a one-image series shows the end.
							if (imgTotal[viewIndex] > 1)
							{
								position = currViewIndex[viewIndex] / (float) (imgTotal[viewIndex] - 1);
							}
							else
							{
								position = 1.0f;
							}
							
							bfProgress[viewIndex].setPosiotion(position);
							int t_ww = wwlInfo[viewIndex].getWW(currViewIndex[viewIndex]);
							int t_wl = wwlInfo[viewIndex].getWL(currViewIndex[viewIndex]);
							
							viewImageAtIndex(currViewIndex[viewIndex], currFrameIndex[viewIndex], t_wl, t_ww, true,viewIndex,false);
							
							if (frameCount[viewIndex] > 1)
							{
								currMBgIndex[viewIndex] = 1;
								startMultiBackgroundDownload(viewIndex);
							}
							scrollBar[viewIndex].setPosiotion(t_index);
						}
						// Every scroll move marks the pane as scrolling; release clears it.
						onScrollMode[viewIndex] = true;
						break;
				}
				break;
			
			// Release: in swipe mode a long horizontal move changes image; in scroll-bar mode the
			// final position is applied and the bar is hidden after a delay.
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
							// A swipe must cover more than a quarter of the pane width (over 200
							// px on 800 px) and is ignored during cine.
							if (Math.abs(offsetX) > viewWidth / 4 && isPlay[viewIndex] == false)
							{
								// Moving left (negative offset) goes to the next image, right to
								// the previous; at either end the swipe is dropped.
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
								// Seek bar position index / (total − 1); here a one-image series
								// shows 0 instead of the end.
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
						// The scroll bar hides 3 seconds after release unless another touch
						// cancels the timer.
						waitScrollBarHidden(viewIndex);
						float offset_y = y - lastY;
						float position = (scrollPosY + offset_y) / scrollBar[viewIndex].getHeight();
						int t_index = (int) (imgTotal[viewIndex] * position);
						if (t_index < 0)
							t_index = 0;
						if (t_index >= imgTotal[viewIndex])
							t_index = imgTotal[viewIndex] - 1;
						// The release point is applied only when it lands on a different image and
						// the pane is not playing.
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
				// Every release resets the gesture kind for the next touch.
				swipeMode = 0;
				break;
		}
	}
	
	/**
	 * HU probe moved: shows the Hounsfield value at the touch point, truncated to an integer.
	 */
	@Override
	public void onChagnedHU(CorePACSImageView view, float x, float y)
	{
		int viewIndex = (view == imgView[0]) ? 0 : 1;
		
		modeInfo_lbl[viewIndex].setText(String.format("Hounsfield Unit Value = %d", (int)pacsImg[viewIndex].getHounsfieldUnit((int)x, (int)y)));
	}
	
	/**
	 * Zoom changed: shows scale as a percentage, so 1.5 shows "150%"; a scale of 0 leaves the
	 * label as it is.
	 */
	@Override
	public void onChagnedScale(CorePACSImageView view, float scale)
	{
		int viewIndex = (view == imgView[0]) ? 0 : 1;
		if (scale != 0)
		{
			int t_scale = (int) (100 * scale);
			String s = String.valueOf(t_scale);
			String sss = (s + "%");
			zoomfactor_lbl[viewIndex].setText(sss);
		}
	}
	
	/**
	 * Speed bar moved: position 1 gives 30 ms, position 0 gives 1000 ms between cine steps; the
	 * value is shared by both panes.
	 */
	@Override
	public void SpeedProgressViewChanged(float position)
	{
		cineTimeDelay = 1000 * (0.03f + (1 - position) * 0.97f);
	}
	
	/**
	 * Seek-bar touch for a pane: down, move and up map the position to an image index (series
	 * layouts 1 and 2) or a frame index (layout 3) and show it, updating scroll bars and, in
	 * sync-image mode, the other pane's seek bar.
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
				// Touch-down seeks only when not playing and not windowing or probing HU.
				if (isPlay[viewIndex] == false && (viewMode[viewIndex] != 2)&&(viewMode[viewIndex]!= 3))
				{
					switch (progressType[viewIndex])
					{
						case 1: // single
						case 2: // multi phase
							// Image index = (total − 1) × position, clamped; 30 images at 0.5
							// gives 14.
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
							// Falling through from the image case, the same position also picks a
							// frame: 10 frames at 0.5 gives frame 4.
							if (index < 0)
								index = 0;
							if (index >= frameCount[viewIndex])
								index = frameCount[viewIndex] - 1;
							if (index != currFrameIndex[viewIndex])
							{
								currFrameIndex[viewIndex] = index;
								// Frame positions are mirrored only in sync-image mode outside
								// compare.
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
				// Marks the pane as being dragged; release clears it.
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
								// The other pane's seek bar goes to this index over its own
								// length: index 14 with 21 images gives 14 / 20 = 0.7.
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
							// Frame drags copy this bar's position to the other pane's bar in sync
							// mode outside compare.
							if(this.isSyncImageMode&&isCompare==false)
							{
								position = (float)currFrameIndex[viewIndex]/(float)(frameCount[viewIndex]-1);
								bfProgress[unSelectedIndex].setPosiotion(bfProgress[viewIndex].getPosiotion());
							}
						}
						break;
				}
				break;
			
			// Release applies the final position and shows that image or frame once more.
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

	/**
	 * Pinch or drag in one pane is copied to the other pane's view, but only in sync-image mode.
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
	 * A tap that toggles fit is copied to the other pane in sync-image mode.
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
	 
	 /**
	  * Scales width × height down to fit viewWidth × viewHeight while keeping the aspect ratio;
	  * smaller images keep their size, and the width is then rounded up to a multiple of 4.
	  */
	 private SizeF getAspectFitScale(float viewWidth,float viewHeight,float width,float height)
	    {
	    	/*
			 * keep aspect fit
			 */
		 int awith=0,aheight=0;
			// Fitting 2048 × 1536 into 1024 × 1024: s = min(1024/1536, 1024/2048) = 0.5, giving
			// 1024 × 768.
			if (width > viewWidth || height > viewHeight) {
				float sw,sh;
				
				sw=(float)viewWidth;
				sh=(float)viewHeight;
				float w=(float)width;
				float h=(float)height;
				float s = Math.min(sh/h, sw/w);
				awith = (int)(width*s);
				aheight =(int)(height*s);
			
			} else {
				// Images already inside the box are not enlarged; a 510-wide image becomes 512
				// after the rounding below.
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
	  * Sets a pane's tool mode and the matching button looks; pane modes 2 and 3 map to image-view
	  * modes 0 and 2, and 4 and 5 map to 3 and 4.
	  */
	 private void setViewMode(int mode,int viewIndex){
		 // Asking for the current mode again keeps modes 2-5 and turns 0 or 1 into 0 without
		 // touching the buttons, which is how caliper toggles off.
		 if(viewMode[viewIndex] == mode){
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
			 // A new mode is stored first, then the view and buttons are updated for it.
			 viewMode[viewIndex] = mode;
         switch (viewMode[viewIndex]) {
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
						bfProgress[viewIndex].setEnabled(true);
					break;
				// Caliper: the seek bar is disabled so drags measure instead of seeking.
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
				// Windowing uses the image view's plain mode 0; drags are handled in onSwiped, not
				// by the view.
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
				// HU: image-view mode 2 reports probe points through onChagnedHU.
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
				// Two-line angle: image-view mode 3, seek bar disabled while measuring.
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
				// Cobb angle: image-view mode 4, and the angle button switches to the Cobb icons.
				case 5:
					setCaliper(0);
					imgView[viewIndex].setViewMode(4);
					windowingBtn.setPressedEx(false);
					caliperBtn.setPressedEx(false);
					angle_Btn.setPressedEx(true);
					setHU(false, viewIndex);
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
	  * Toolbar buttons for a pane's image: all windowing and HU tools off during cine, HU off in
	  * compare mode, otherwise each follows the decoder's capability.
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
	 
	/**
	 * The host listener is needed before dialogs, tab switches or the 3D viewer can be requested.
	 */
	public void setFlipsideActivityListener(FlipsideActivityListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the sync-image flag and the icon; viewImageAtIndex, onSwiped and the seek-bar handler
	 * read the flag.
	 */
	private void setSyncImageMode(boolean sync) {
		isSyncImageMode = sync;
		if (isSyncImageMode) {
			sync_Image.setBackgroundResource(R.drawable.sync_on_selector);
		} else {
			sync_Image.setBackgroundResource(R.drawable.sync_off_selectot);
		}
	}
	
	/**
	 * Sets the sync-WWL flag and both icons.
	 */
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
	 * Turns compare on or off. On: landscape, both panes visible, the selected pane's series
	 * copied to the other, both set up after layout. Off: orientation unlocked, the second pane
	 * hidden with its prefetch stopped, both sync modes off.
	 */
	private void setCompare(boolean isCompare){
		if(isCompare){
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			compareView.setVisibility(VISIBLE);
			// Before set-up the other pane receives the same series, list and study as the
			// selected one.
			final int unSelectedIndex = selectedIndex == 0 ? 1: 0;
			imageViewFrameLayout[selectedIndex].setVisibility(VISIBLE);
			imgView[selectedIndex].setVisibility(VISIBLE);
			imageViewFrameLayout[unSelectedIndex].setVisibility(VISIBLE);
			imgView[unSelectedIndex].setVisibility(VISIBLE);
			currSeriesSelectedIndex[unSelectedIndex] = currSeriesSelectedIndex[selectedIndex];
			currSeriesInfo[unSelectedIndex] = currSeriesInfo[selectedIndex];
			list[unSelectedIndex] = list[selectedIndex];
			currStudyInfo[unSelectedIndex] = currStudyInfo[selectedIndex];
			// The thumbnail adapter is told compare is on so it can mark both panes' series.
			gridview
					.setAdapter(thumbnailSeriesList[selectedIndex],
							currSeriesInfo[0], currSeriesInfo[1],
							selectedIndex, true);

			examTitle[0].setText(getExamTitle(currStudyInfo[selectedIndex]));
			examTitle[1].setText(getExamTitle(currStudyInfo[selectedIndex]));
			// Both set-ups are posted so they run after the two panes have been laid out.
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
			
			// Cine and HU states are saved so leaving compare can restore them; both are disabled
			// in compare mode.
			lastCompareCine = cineModeBtn.isEnabled();
			lastCompareHU = huBtn.isEnabled();
			
			
			cineModeBtn.setEnabled(false);
			huBtn.setEnabled(false);
			fullScrnBtn.setEnabled(false);
			
		}else{
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			int unSelectedIndex = selectedIndex == 0 ? 1: 0;
			// The adapter's compare flag is cleared so thumbnails stop marking the second pane.
			ThumbnailAdapter adapter = (ThumbnailAdapter)gridview.getListAdapter();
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
			// Stops the hidden pane's prefetch and clears its posted flag, so a later start is not
			// blocked.
			isStopBgDown[unSelectedIndex] = true;
			isPostDownBg[unSelectedIndex] = false;
			setSyncWWLMode(false);
			setSyncImageMode(false);
			
			// Reset of the remaining pane runs after the layout change.
			imgView[selectedIndex].post(new Runnable() { 
			     @Override 
			     public void run() { 
			    	 ResetButtonClick(selectedIndex);
			     } 
			});
		}
	}
	 
	/**
	 * Maps the modality to a code and refreshes the windowing and preset buttons only when the
	 * code changes; null is ignored.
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
	 * Stores a pane's image count; cine is offered only with at least two images, and lastCine
	 * follows.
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
	 * Shows the progress widgets for a layout: 0 none, 1 plain series, 2 image cine with speed
	 * button, 3 frames (speed button hidden in compare mode).
	 */
	private void setProgressType(int type,int viewIndex) {
		progressType[viewIndex] = type;
		switch (type) {
		case 0:
			bfProgress[viewIndex].setVisibility(View.INVISIBLE);
			bgProgress.setVisibility(View.INVISIBLE);
			cine_mode[viewIndex].setVisibility(View.INVISIBLE);
			speedButton[viewIndex].setVisibility(View.INVISIBLE);
			bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
			break;
		// Series layout: without the progress bar option the seek bar and a count label show; with
		// it, the counter hides once prefetch is complete.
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
	
	/**
	 * CINE 모드 변경 이미지에 change cine
	 * 
	 * @param cine cine boolen
	 */
	private void setCineMode(boolean cine, int type) {
		// cine on gives type 1; off gives type 2 for multi-frame images and 0 otherwise, so frame
		// navigation stays available for multi-frame images.
		if (cine) {
			cineType = 1;
			cineModeBtn.setPressedEx(true);
			cine_mode[type].setBackgroundResource(R.drawable.cine_mode);
		} else {
			if (frameCount[type] > 1) {
				cineType = 2;
				cine_mode[type].setBackgroundResource(R.drawable.image_mode);
			} else {
				cineType = 0;
				cine_mode[type].setBackgroundResource(R.drawable.cine_mode);
			}
			cineModeBtn.setPressedEx(false);
		}

		// Compare mode keeps the cine button disabled.
		if (isCompare) {
			cineModeBtn.setEnabled(false);
		}

		// Type 0 hides the navigation buttons; the seek bar moves only when the type changed, and
		// its background shows prefetch progress.
		if (cineType == 0) {
			speedBar[type].setVisibility(View.INVISIBLE);
			speedButton[type].setVisibility(View.INVISIBLE);
			play_pause_btn[type].setVisibility(View.INVISIBLE);
			last_btn[type].setVisibility(INVISIBLE);
			first_btn[type].setVisibility(INVISIBLE);
			float pos;
			// Position index / (total − 1): image 5 of 11 gives 0.5; one image uses layout 0.
			if (imgTotal[type] > 1) {
				pos = (float) currViewIndex[type] / (float) (imgTotal[type] - 1);
				setProgressType(1,type);
				bgcnt_lbl[type].setText(String.valueOf(currBgIndex[type])
						+ "/" + String.valueOf(imgTotal[type]));
			} else {
				pos = 1.0f;
				setProgressType(0,type);
			}
			if(cineType != preViewProgrossViewType[type])
				bfProgress[type].setPosiotion(pos);
			
			// Background fill currBgIndex / total: 10 of 40 gives 0.25.
			if (imgTotal[type] > 0) {
				pos = (float) currBgIndex[type] / (float) (imgTotal[type]);
			} else {
				pos = 1.0f;
			}
			bfProgress[type].setBackgroundPosiotion(pos);
			
		} else {
			if (isCompare) {
				speedButton[type].setVisibility(View.INVISIBLE);
			}
			speedButton[type].setVisibility(View.VISIBLE);
			switch (cineType) {
			// Image cine: navigation shown; the fill here is currBgIndex / (total − 1), so 10 of
			// 21 gives 0.5.
			case 1:
				play_pause_btn[type].setVisibility(View.VISIBLE);
				last_btn[type].setVisibility(VISIBLE);
				first_btn[type].setVisibility(VISIBLE);
				
				setProgressType(2,type);
				
				float pos, bd;
				if (imgTotal[type] > 1) {
					pos = (float) currViewIndex[type] / (float) (imgTotal[type] - 1);
				} else {
					pos = 0.0f;
				}
				if (imgTotal[type] > 0) {
					bd = (float) currBgIndex[type] / (float) (imgTotal[type] -1);
				} else {
					bd = 1.0f;
				}
				bfProgress[type].setBackgroundPosiotion(bd);
				if(uesProgressBar){
					bgcnt_lbl[type].setText(String.valueOf(bd * 100.0f) + "%%");
				}else{
					bgcnt_lbl[type].setText(String.valueOf(currBgIndex[type]) + "/"
							+ String.valueOf(imgTotal[type]));
				}
				break;
				
			// Frame mode: the seek bar tracks the frame (frame 3 of 7 gives 0.5) and its fill
			// shows frame prefetch.
			case 2: // multi image
				play_pause_btn[type].setVisibility(View.VISIBLE);
				last_btn[type].setVisibility(VISIBLE);
				first_btn[type].setVisibility(VISIBLE);
				
				setProgressType(3,type);
				
				if (frameCount[type] > 1) {
					pos =  ((float) (currFrameIndex[type])) / (float) ((frameCount[type]) - 1);
				} else {
					pos = 0.0f;
				}
				if(cineType != preViewProgrossViewType[type])
					bfProgress[type].setPosiotion(pos);//현재 포지션
				
				// The seek bar also moves when the image changed, since the frame position then
				// refers to a different image.
				if(cineType != preViewProgrossViewType[type] || currViewIndex[type] != preViewIndex[type])
					bfProgress[type].setPosiotion(pos);//현재 포지션
				
				if (frameCount[type] > 0) {
					bd = (float) (currMBgIndex[type])  / (float) (frameCount[type]);
				} else {
					bd = 0.0f;
				}
				bfProgress[type].setBackgroundPosiotion(bd);//복체 포지션
				
				if(uesProgressBar){
					bgcnt_lbl[type].setText(String.valueOf(bd * 100.0f) + "%%");
				}else{
					bgcnt_lbl[type].setText(String.valueOf(currMBgIndex[type]) + "/"
							+ String.valueOf(frameCount[type]));
				}
				
				if (isCompare) {
					speedButton[type].setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
		
		// Remembers the image and type so the next call can tell whether the seek bar must move.
		preViewIndex[type] = currViewIndex[type];
		preViewProgrossViewType[type] = cineType;
	}

	/**
	 * Overlay 버튼에 affect to overlay
	 * 
	 * @param fOverlay overlay value
	 */
	private void setOverlay(boolean fOverlay, int type) {
		// isOverlay is shared; the overlay button swaps its normal and touched images to show the
		// on state.
		isOverlay = fOverlay;
		if (isOverlay) {
			ptname_lbl[type].setVisibility(View.VISIBLE);
			pid_lbl[type].setVisibility(View.VISIBLE);
			date_lbl[type].setVisibility(View.VISIBLE);
			srsCnt_lbl[type].setVisibility(View.VISIBLE);
			imgCnt_lbl[type].setVisibility(View.VISIBLE);
			frmNo_lbl[type].setVisibility(View.VISIBLE);
			scale_lbl[type].setVisibility(View.VISIBLE);
			width_lbl[type].setVisibility(View.VISIBLE);
			level_lbl[type].setVisibility(View.VISIBLE);
			zoomfactor_lbl[type].setVisibility(View.VISIBLE);
			overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
			overlayBtn.setImage(R.drawable.icon_overlay_touch, 1);
			overlayBtn.setImage(R.drawable.icon_overlay_nor, 2);
			// The comments button shows with the overlay only for studies with comments that are
			// not from My Folder.
			CorePACSManager manager = CorePACSManager.getInstance();

			if(currStudyInfo[type].hasStudyComments && !manager.getIsMyFolder())
				comments_btns[type].setVisibility(View.VISIBLE);
			else
				comments_btns[type].setVisibility(View.INVISIBLE);

		} else {
			ptname_lbl[type].setVisibility(View.INVISIBLE);
			pid_lbl[type].setVisibility(View.INVISIBLE);
			date_lbl[type].setVisibility(View.INVISIBLE);
			srsCnt_lbl[type].setVisibility(View.INVISIBLE);
			imgCnt_lbl[type].setVisibility(View.INVISIBLE);
			frmNo_lbl[type].setVisibility(View.INVISIBLE);
			scale_lbl[type].setVisibility(View.INVISIBLE);
			width_lbl[type].setVisibility(View.INVISIBLE);
			level_lbl[type].setVisibility(View.INVISIBLE);
			zoomfactor_lbl[type].setVisibility(View.INVISIBLE);
			overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
			overlayBtn.setImage(R.drawable.icon_overlay_nor, 1);
			overlayBtn.setImage(R.drawable.icon_overlay_touch, 2);
			comments_btns[type].setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Play 모드 되도록 버튼의 상탰를 change
	 * 
	 * @param play play boolean
	 */
	private void setPlay(boolean play, int type) {
		// Asking for the current state does nothing, so the saved tool states are not overwritten.
		if (isPlay[type] == play) {
			return;
		}

		// Starting play saves every tool state, disables them, returns the pane to viewer mode and
		// arms the cine timer.
		isPlay[type] = play;
		if (isPlay[type]) {
			
			play_pause_btn[type].setBackgroundResource(R.drawable.cine_pause_selector);
			lastCaliperEnable = caliperBtn.isEnabled();
			lastHUEnable = huBtn.isEnabled();
			
			lastWindowingEnable = windowingBtn.isEnabled();
			lastWWLpresetEnable = wwlPresetBtn.isEnabled();
			lastEmailEnable = eMailBtn.isEnabled();
			lastColorMapEnable = colorMapBtn.isEnabled();
			lastReportEnable = reportBtn.isEnabled();
			
			fullScrnBtn.setEnabled(false);
			resetBtn.setEnabled(false);
			compareBtn.setEnabled(false);
			windowingBtn.setEnabled(false);
			wwlPresetBtn.setEnabled(false);
			colorMapBtn.setEnabled(false);
			caliperBtn.setEnabled(false);
			angle_Btn.setEnabled(false);
			huBtn.setEnabled(false);
			overlayBtn.setEnabled(false);
			reportBtn.setEnabled(false);
			eMailBtn.setEnabled(false);
			bfProgress[type].setEnabled(false);

			setViewMode(0,type);
			// The first step comes after one cine delay; later steps are re-armed by
			// decodeJpegFile.
			startTimer(cineTimer[type], (int) cineTimeDelay);
			isStartTimer[type] = true;
			compareBtn.setEnabled(false);
		} else {
			// Stopping play re-enables tools; windowing, preset and HU follow the current image,
			// the others their saved states.
			play_pause_btn[type].setBackgroundResource(R.drawable.cine_play_selector);
			if (isCompare) {
				fullScrnBtn.setEnabled(false);
			} else {
				fullScrnBtn.setEnabled(true);
			}
			
			resetBtn.setEnabled(true);
			compareBtn.setEnabled(true);
			windowingBtn.setEnabled(pacsImg[type].useWindowing());
			wwlPresetBtn.setEnabled(pacsImg[type].useWWLPreset());
			colorMapBtn.setEnabled(lastColorMapEnable);
			caliperBtn.setEnabled(true);
			angle_Btn.setEnabled(true);
			huBtn.setEnabled(pacsImg[type].useHU());
			overlayBtn.setEnabled(true);
			reportBtn.setEnabled(lastReportEnable);
			eMailBtn.setEnabled(lastEmailEnable);
			
			first_btn[type].setEnabled(true);
			last_btn[type].setEnabled(true);
			
			bfProgress[type].setEnabled(true);

		}
	}

	/**
	 * HU 되도록 버튼의 상탰를 change
	 * 
	 * @param hu_set HU boolean
	 */
	private void setHU(boolean hu_set, int type) {
		// Only a change of HU state updates the HU button and label.
		if (isHU != hu_set) {
			isHU = hu_set;
			if (isHU) {
				huBtn.setPressedEx(true);
				modeInfo_lbl[type].setVisibility(View.VISIBLE);
				modeInfo_lbl[type].setText(" ");
			} else {
				huBtn.setPressedEx(false);
				modeInfo_lbl[type].setVisibility(View.INVISIBLE);
				modeInfo_lbl[type].setText("  ");
			}
		}
	}

	private void setCaliper(int mode) {
		// Shows the mode label for the selected pane only while its image view is in caliper mode.
		if (imgView[selectedIndex].getViewMode() == 1) {
			modeInfo_lbl[selectedIndex].setVisibility(View.VISIBLE);
			modeInfo_lbl[selectedIndex].setText("");
		} else {
			modeInfo_lbl[selectedIndex].setVisibility(View.INVISIBLE);
		}
	}

	/** Cine 타이머가 expire 할 경우 처리, 이미지를 refresh shown **/
	private void cineTimerExpired(Timer theTimer) { // 순환 안할경우 그만 하게 만든다.
		// One cine step: finds the pane from the timer and advances to the next image (type 1) or
		// frame (type 2), stopping play after the last one.
		int nowIndex;
		
		if(theTimer == cineTimer[0]) nowIndex = 0;
		else nowIndex = 1;
		
		// The timer has fired; decodeJpegFile re-arms it while play continues.
		isStartTimer[nowIndex] = false;
		int ww = 0;
		int wl = 0;

		switch (cineType) {
		case 1: // cine
			// After the last image play stops and the view returns to image 0: with 10 images, 9 +
			// 1 = 10 reaches the total.
			int index = currViewIndex[nowIndex] + 1;
			if (index >= imgTotal[nowIndex] ) {
				setPlay(false,nowIndex);
				index = 0;
			}

			currViewIndex[nowIndex] = index;
			currFrameIndex[nowIndex] = 0;
			ww = wwlInfo[nowIndex].getWW(currViewIndex[nowIndex]);
			wl = wwlInfo[nowIndex].getWL(currViewIndex[nowIndex]);

			// Seek bar position image / (total − 1); a single image shows the end.
			float pos2;
			if (imgTotal[nowIndex] > 1)
				pos2 = (float) (currViewIndex[nowIndex]) / (float) (imgTotal[nowIndex] - 1);
			else
				pos2 = 1.0f;

			bfProgress[nowIndex].setPosiotion(pos2);
			
			viewImageAtIndex(currViewIndex[nowIndex], currFrameIndex[nowIndex], wl, ww,
					true,nowIndex, false);

			break;

		case 2: // multi image
			// Frame mode moves within the current image with the same wrap-and-stop rule.
			index = currFrameIndex[nowIndex] + 1;
			if (index >= frameCount[nowIndex]) {
				setPlay(false,nowIndex);
				index = 0;
			}

			currFrameIndex[nowIndex] = index;

			float pos2_1;
			if (frameCount[nowIndex] > 1)
				pos2_1 = (float) (currFrameIndex[nowIndex]) / (float) ((frameCount[nowIndex]) - 1);
			else
				pos2_1 = 0.0f;

			ww = wwlInfo[nowIndex].getWW(currViewIndex[nowIndex]);
			wl = wwlInfo[nowIndex].getWL(currViewIndex[nowIndex]);

			bfProgress[nowIndex].setPosiotion(pos2_1);//현재 포지션
			
			// sync = true, so frame steps are not mirrored into the other pane.
			viewImageAtIndex(currViewIndex[nowIndex], currFrameIndex[nowIndex], wl, ww,
					true,nowIndex, true);
			break;
		default:
			break;
		}
		
	}

	/** 3초 후 스크롤바를 보이지 않음 **/
	private void waitScrollBarHidden(int nowIndex) {//nowIndex 0/1
		// Hides the pane's scroll bar after 3 s; a touch near the edge cancels this through
		// Timer.stop.
		scrollTimer[nowIndex].start(3000);
	}

	private void hiddenTimerExpired(Timer theTimer) { // 스크롤바를 보이지 않음
		int nowIndex;
		
		if(theTimer == scrollTimer[0]) nowIndex = 0;
		else nowIndex = 1;
		
		// The hide timer only hides the bar; its position is kept for the next time it shows.
		scrollBar[nowIndex].setVisibility(View.INVISIBLE);
	}

	/** 타이머 스타트 **/
	private void startTimer(Timer timer, int duration) {
		// Wrappers so cine start and stop go through one place.
		timer.start(duration);
	}

	/** 타이머 스톱 **/
	private void stopTimer(Timer timer) {
		timer.stop();
	}

	/** 테두리 모양 설정 (0~3) **/ 
	private void setBorder(View currImgView, int postion) {
		// Chooses one of four border drawables; any other value leaves the background unchanged.
		if(postion == 0) currImgView.setBackgroundResource(R.drawable.border_same);
		else if(postion == 1) currImgView.setBackgroundResource(R.drawable.border_defferent);
		else if(postion == 2) currImgView.setBackgroundResource(R.drawable.bord_same_select);
		else if(postion == 3) currImgView.setBackgroundResource(R.drawable.border_defferent_select);	
	}
	
	public void sendEmail(final boolean isSendReport) {
		
		// Shares the selected pane's bitmap as a JPEG in a hidden temp folder on external storage,
		// with report text when asked; without a bitmap only the text is shared.
		CorePACSManager m = CorePACSManager.getInstance();
		
		SimpleDateFormat StudydateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		// File name is modality, date and ".jpg", for example "CT-<yyyy-MM-dd>.jpg".
		final String fullpath = m.getSeriesInfo().modality + "-" + StudydateFormat.format(today) + ".jpg";
		
		StudydateFormat.format(today);
		
		final Bitmap bmp = imgView[selectedIndex].MainImage;
		// File work runs on a worker thread; the share intent is started back on the UI thread
		// through mHandler.
		if(bmp != null){
			new Thread(new Runnable(){
				
				@Override
				public void run() {
					try{
						
						File filepath =new File(Environment.getExternalStorageDirectory() + "/" + ".temp");
						// Old files in the temp folder are deleted first, so it holds only the
						// latest attachment.
						if (filepath.exists()) {
						    File[] flist = filepath.listFiles();

						    for (int i=0 ; i< flist.length; i++) { 
						    	flist[i].delete();
						    }

						    Util.HLog("error", "pacsmail exists\n");
						} else{
						    if (filepath.mkdir()) {
						        Util.HLog("error", "pacsmail make\n");

						    }else{
						        Util.HLog("error", "pacsmail make fail\n");

						    } 		
						}
						
						FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ".temp" + "/" + fullpath);
						
						// Written at full JPEG quality (100).
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
							
						out.close();
						// The media-scan broadcast lets other apps see the new file.
						fContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
								Uri.parse(Environment.getExternalStorageDirectory() + "/" + ".temp" + "/" + fullpath)));
						
					}
					catch(FileNotFoundException e){
						Util.HLog("error", "pacsmail "+ e);
					}
					catch(Exception ex){
						Util.HLog("error", "pacsmail "+ ex);
					}
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							String tempstring = "";
							
							// Report text is added only with a request, server info with reporting
							// enabled, a report, and a study marked as having one; it reads
							// "Reading", the text, "Conclusion", the conclusion.
							if (isSendReport) {
								CorePACSManager m = CorePACSManager.getInstance();
								ReportInfo info = m.getCurrReportInfo();
								
								PACSClientServerStoredInfo serverInfo = m.getServerStoredInfo();
								if(serverInfo != null && info != null)
								{
									boolean _is = m.getServerStoredInfo().useReport;
									
									if (info != null && isSendReport && _is) {
										
										String conclusion = "";
										String Reporttext = "";
										
										if(info.reporttext != null && info.reporttext.length() != 0){
											Reporttext = info.reporttext;
										}
										if(info.conclusion != null && info.conclusion.length() != 0){
											conclusion = info.conclusion;
										}
										
										if (m.getCurrentStudyInfo().hasreport) {
											tempstring = "Reading\n\n" + Reporttext + "\n\n" + "Conclusion\n\n" + conclusion;
										}
									}
								}
							}
							
							Intent i = new Intent(Intent.ACTION_SEND);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.setType("text/plain");
							
							String path = Environment.getExternalStorageDirectory() +"/.temp/"+ fullpath;
							Uri uri = null;
							try {
								File f = new File(path);
								// The attachment URI comes from the FileProvider authority named
								// here; if that fails the intent goes out without an attachment.
								uri = FileProvider.getUriForFile(PACSImageTabViewEX.this.getContext(), 
						        "com.test.android.test.fileprovider", f);
								i.putExtra(Intent.EXTRA_STREAM, uri);
							 
							} catch (Exception e2) {
								Util.HLog("error", "pacsmail "+ e2);
							}
							
							i.putExtra(Intent.EXTRA_TEXT, tempstring);
							
							// A chooser lets the user pick the mail app.
							context.startActivity(Intent.createChooser(i, "Email"));
						}
					});
				}
			}).start();
		}else{
			// No image in the view: only the report text, if any, is shared.
			String tempstring = "";
			if (isSendReport) {
				ReportInfo info = m.getCurrReportInfo();
				
				if(info != null)
				{
					String conclusion = "";
					String Reporttext = "";
					
					if(info.reporttext != null && info.reporttext.length() != 0){
						Reporttext = info.reporttext;
					}
					if(info.conclusion != null && info.conclusion.length() != 0){
						conclusion = info.conclusion;
					}
					
					if (m.getCurrentStudyInfo().hasreport) {
						tempstring = "Reading\n\n" + Reporttext + "\n\n" + "Conclusion\n\n" + conclusion;
					}
				}
			}

			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, tempstring);
		
			context.startActivity(Intent.createChooser(i, "Email"));
		}
	}


	/**
	 * Windowing and preset buttons follow the given pane's decoder.
	 */
	private void setUseWindowing(int pos){

		windowingBtn.setEnabled(pacsImg[pos].useWindowing());
		wwlPresetBtn.setEnabled(pacsImg[pos].useWWLPreset());
	};

	public void setOrientation(Configuration newConfig){
	}
	/**
	 * Rotation handling: closes the colour-map popup and the report popup, switches thumbnail
	 * strips, resizes the scroll bars and toolbar spacers, and refits both images after layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		colorMapPopup.dismiss();

		Util.HLog("info", " dev onConfigurationChanged " + getWidth()	+ getHeight());
		Util.HLog("info", " dev scrollBar " + scrollBar[0].getWidth()+ " " + scrollBar[0].getHeight());
		Util.HLog("info", " dev scrollBar "+ scrollBar[1].getWidth() + " " + scrollBar[1].getHeight());

		// Portrait: the thumbnail strip takes space under the image, so the scroll bars are
		// shortened by toolbar and strip height.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			if(isFull){
				gridview.setVisibility(View.GONE);
				gridView_port.setVisibility(View.GONE);
			}
			else{
				gridview.setVisibility(View.GONE);
				gridView_port.setVisibility(View.VISIBLE);
			}

			int pHeight = imgView[0].getHeight();

			ViewGroup.LayoutParams Params1 = scrollBar[0].getLayoutParams();
			Params1.width = LayoutParams.WRAP_CONTENT;
			Params1.height = pHeight - toolbar.getHeight()- gridView_port.getHeight() ;
			ViewGroup.LayoutParams Params2 = scrollBar[1].getLayoutParams();
			Params2.width = LayoutParams.WRAP_CONTENT;
			Params2.height = pHeight - toolbar.getHeight()- gridView_port.getHeight() ;

			if (reortPopup != null && reortPopup.isShowing())	reortPopup.dismiss();

			// Fixed toolbar spacer widths for portrait; the toolbar scrolls, so the arrow icons
			// are shown.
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


			// The help button gets a 10 px left margin in portrait.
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

			// Landscape sizes come from the display size rather than from measured view sizes.
			Display display = ((WindowManager) fContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Landscape scroll bars span the display height minus the toolbar.
			windowWidth = display.getWidth();
			windowHeight = display.getHeight();
			int pWidth = windowWidth;
			int pHeight = windowHeight;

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

			// Wider spacers in landscape, where the toolbar fits without scrolling.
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

		int scrollBarHeight = scrollBar[0].getHeight();
		// Images, scroll bars and seek bars are refreshed once the new layout exists; setting the
		// seek bars to their own values redraws them at the new size.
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

				bfProgress[0].setBackgroundPosiotion(bfProgress[0].getBackgroundPosiotion());
				bfProgress[1].setBackgroundPosiotion(bfProgress[1].getBackgroundPosiotion());
				
				bfProgress[0].setPosiotion(bfProgress[0].getPosiotion());
				bfProgress[1].setPosiotion(bfProgress[1].getPosiotion());
			}
		});

	}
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

	/**
	 * Thumbnail loading shows and removes the host's progress dialog 1.
	 */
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
	 * Thumbnail errors go to dialog 2 with classification and description from the manager's error
	 * table.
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
	
	/**
	 * Removes the error dialog 2.
	 */
	@Override
	public void thumbnailremoveDialog(int errCode) {
	
		if(listener!=null){
			listener.removeDialog(2);
		}
	}
	
	/**
	 * Puts the viewer into its empty state: both panes' data cleared, compare off, modes, cine and
	 * progress reset, labels emptied, tools disabled and the no-image text shown.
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
		// Compare is turned off before the data is cleared from view.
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
	 * Called when the tab becomes active: updates the My Folder button, fills both panes with the
	 * manager's current study and series, posts viewChange, and for server studies searches
	 * related studies in the background.
	 */
	public synchronized void onStart() {
		CorePACSManager pacsManager = CorePACSManager.getInstance();
		
		// With server info the My Folder button follows its option; without it the button is
		// enabled only while already in My Folder.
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
		// No images means the viewer is cleared and nothing else is set up.
		if (imglist == null || imglist.size() == 0) {
			initImageViewer();
			return ;
		}

		if (studyInfo != null) {
			noImgTxt.setVisibility(View.GONE);
			speedBar[0].setVisibility(View.INVISIBLE);
			speedBar[1].setVisibility(View.INVISIBLE);

			// Both panes get the same study and series, so compare starts from identical content.
			for (int i = 0; i < 2; i++) {
				
				examTitle[i].setText(getExamTitle(studyInfo));
				
				list[i] = pacsManager.getImageList();
				thumbnailSeriesList[i] = pacsManager.getSeriesList();
				currSeriesInfo[i] = pacsManager.getSeriesInfo();
				currSeriesSelectedIndex[i] = pacsManager.getSeriesIndex();
				if(pacsManager.reportList!=null){
					this.reportInfo[i] = pacsManager.reportList.get(0);
				}
				currStudyInfo[i] = pacsManager.getCurrentStudyInfo();
				relatedStudyIndex[i] = 0;
			}
			// The thumbnail strip is chosen from the display rotation.
			WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Display display = wmManager.getDefaultDisplay();
			int rot = display.getRotation();
			if(rot==Surface.ROTATION_0 ||rot == Surface.ROTATION_180){
				gridview.setVisibility(View.GONE);
				gridView_port.setVisibility(View.VISIBLE);
			} else if(rot ==Surface.ROTATION_90 || rot==Surface.ROTATION_270){
				gridview.setVisibility(View.VISIBLE);
				gridView_port.setVisibility(View.GONE);
			}

			isCompare = false;

			// viewChange is posted so it runs after layout, when the views have sizes.
			imgView[0].post(new Runnable() {
				@Override
				public void run() {
					viewChange();
				}
			});
			compareBtn.setPressedEx(false);
			setCompare(false);
			// Dialog 1 is removed by the related-study search's result handler.
			if(listener!=null)
			listener.showDialog(1);	
			// Look up the patient's other studies in the background to enable the exam history buttons
			if(! pacsManager.getIsMyFolder())
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The related-study search blocks, so it runs on its own thread. Its result
					// code is kept in a local (the shared res is also written by the 3D check's
					// thread) and read back on the UI thread through mHandler.
					final PACSClientSearchStudy searchStudy = new PACSClientSearchStudy();
					final int related = searchStudy.searchRelatedStudy(studyInfo.ptid);
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(listener!=null){
								listener.removeDialog(1);
							}
							// Exam-history buttons are enabled only when more than one study is
							// found; the current study's position is stored for both panes.
							if (related == 0) {
								relatedStudyList = searchStudy.getStudyList();
								if (searchStudy.getStudyList().size() > 1) {
									exam_btn[0].setEnabled(true);
									exam_btn[1].setEnabled(true);
									exam_btn[0].setBackgroundResource(R.drawable.exam_history_selector);
									exam_btn[1].setBackgroundResource(R.drawable.exam_history_selector);
									
									CorePACSManager pacsManager = CorePACSManager.getInstance();
									String currUID = pacsManager.getCurrentStudyInfo().uid;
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
								// A failed search disables exam history.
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
	 * Stops prefetch loops and cine timers, stops play, and removes the PDF waiting dialog if it
	 * is up.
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

	/**
	 * Clears the stop requests and restarts prefetch for the selected pane and, in compare mode,
	 * for the other one (1 − selectedIndex).
	 */
	public synchronized void onResume() {
		Util.HLog("info", "#### onResume ####");
		isStopBgDown[0] = false;
		isStopBgDown[1] = false;
		startBackgroundDownload(selectedIndex);
		
		if (frameCount[selectedIndex] > 1)
			startMultiBackgroundDownload(selectedIndex);

		if (isCompare) {
			int viewIdx = 1 - selectedIndex;
			startBackgroundDownload(viewIdx);
			if (frameCount[viewIdx] > 1)
				startMultiBackgroundDownload(viewIdx);
		}
	}

	/**
	 * Stops timers and prefetch, drops the image views and recycles both decoders; the view cannot
	 * show images afterwards.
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
	 * Stops timers and prefetch loops and clears the download manager's queued background
	 * downloads.
	 */
	public void cancel(){
		stopTimer(cineTimer[0]);
		stopTimer(cineTimer[1]);
		isStopBgDown[0] = true;
		isStopBgDown[1] = true;
		CorePACSImageDownloadManager manager = CorePACSImageDownloadManager.getInstance();
		manager.clearBackDownload();
	}
	
	/**
	 * The report view's request for e-mail confirmation is passed on as dialog 501.
	 */
	@Override
	public void eamilComirmShowDialog() {
		if(listener!=null){
			listener.showDialog(501);
		}		
	}

	/**
	 * Closing drops the popup reference so popUpReportView creates a new one.
	 */
	@Override
	public void close() {
		if(reortPopup!=null){
			reortPopup.dismiss();
			reortPopup=null;
		}
	}

	/**
	 * Stores whether the 3D viewer is available (read by the viewer tab button) and sets the tab
	 * icon.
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
	
	
	/**
	 * Icon for the My Folder tab button: the server icon while in My Folder, the folder icon
	 * otherwise.
	 */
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
	 * The compare button and its spacer show only when the manager enables compare.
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
	

	/**
	 * Series prefetch for one pane. It runs on downBgHandler's thread and walks from currBgIndex
	 * while images come back from cache, then stops at the first one needing a download;
	 * onDownLoadFileCompleted posts it again.
	 */
	private class DownBgRunnable implements Runnable
	{
		private int viewIndex;
		
		public DownBgRunnable(int index)
		{
			this.viewIndex = index;
		}
		
		public void run()
		{
			CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
			CorePACSManager manager = CorePACSManager.getInstance();
			
			// Start index, used to decide whether progress needs an update when the loop stops.
			int orgIndex = currBgIndex[viewIndex];
			boolean isEnd = false;
			
			int unSelectedIndex;
			if(viewIndex == 0) unSelectedIndex = 1;
			else unSelectedIndex = 0;
			
			
			// No images: clear the posted flag so later starts are not blocked.
			if(list[viewIndex] == null)
			{
				isPostDownBg[viewIndex] = false;
				return;
			}
			
			if(list[viewIndex].size() <= 0)
			{
				isPostDownBg[viewIndex] = false;
				return;
			}
			
			if(currBgIndex[viewIndex] < list[viewIndex].size())
			{
				int i;
				
				// Each pass checks the stop request first; honouring it also clears it.
				for(i=currBgIndex[viewIndex]; i<list[viewIndex].size(); ++i)
				{
					if(isStopBgDown[viewIndex]) {
						isStopBgDown[viewIndex] = false;
						isPostDownBg[viewIndex] = false;
						return;
					}
					if(list[0].size()>0 && list[1].size()>0)
					{
						ImageInfo image0 = list[0].get(0);
						ImageInfo image1 = list[1].get(0);
						
						if(image0.uid.equals(image1))
						{
							if(isPostDownBg[unSelectedIndex] && viewIndex!=selectedIndex)
							{
							}
						}
					}
					
					ImageInfo imageinfo = list[viewIndex].get(i);
					
					ImageDownUserInfo userData = new ImageDownUserInfo();
					userData.imgInfo = imageinfo;
					// downType 2 routes the result to the prefetch branch of
					// onDownLoadFileCompleted.
					userData.downType = 2;
					userData.viewIndex = viewIndex;
					userData.isMyFolder = manager.getIsMyFolder();
					
					SizeF size = getAspectFitScale(
													idmanager.imageWidthMax, 
													idmanager.imageWidthMax, 
													imageinfo.width, 
													imageinfo.height
												  );
					
					int contentsType = 
						idmanager.getDownloadContentsType(
								currSeriesInfo[viewIndex].modality,
								imageinfo,
								manager.useRawdownload());
					String filePath = null;
					
					// Same request variants as viewImageAtIndex; 16-bit images without raw
					// download use the window stored in wwlInfo at currBgIndex.
					if(manager.getIsMyFolder() == true) 
					{ 
						filePath = idmanager.backgroundDownloadImageFile(
								currStudyInfo[viewIndex], 
								imageinfo.uid, 
								(int)(size.width), 
								(int)(size.height), 
								imageinfo.windowcenter, 
								imageinfo.windowwidth, 
								0,
								1, 
								contentsType,
								imageinfo.dicomfilepath,
								PACSImageTabViewEX.this, 
								(Object)userData,
								viewIndex);
					}
					else 
					{
						if(manager.useRawDownload == false && imageinfo.bitsallocated == 16) {
							int ww = wwlInfo[viewIndex].getWW(currBgIndex[viewIndex]);
							int wl = wwlInfo[viewIndex].getWL(currBgIndex[viewIndex]);
							filePath = idmanager.backgroundDownloadImageFile(
									currStudyInfo[viewIndex], 
									imageinfo.uid, 
									(int)(size.width), 
									(int)(size.height), 
									wl, 
									ww, 
									0,
									0,
									0,
									imageinfo.dicomfilepath,
									PACSImageTabViewEX.this, 
									(Object)userData,
									viewIndex);
						}						
						else {
							filePath = idmanager.backgroundDownloadImageFile(
									currStudyInfo[viewIndex], 
									imageinfo.uid, 
									(int)(size.width), 
									(int)(size.height), 
									imageinfo.windowcenter, 
									imageinfo.windowwidth, 
									0,
									0,
									contentsType,
									imageinfo.dicomfilepath,
									PACSImageTabViewEX.this, 
									(Object)userData,
									viewIndex);	
						}
					}
					Util.HLog("info", "jdoe DownBgRunnable" + filePath);
					// No path means this image has to be downloaded, so the pass ends: currBgIndex
					// 1 with images 1-3 cached and 4 not gives currBgIndex 4 and progress 4/total.
					if( filePath == null )
					{
						if(orgIndex != i) 
						{
							currBgIndex[viewIndex] = i;
							float position = (float)currBgIndex[viewIndex] / imgTotal[viewIndex];
							
							bgProgress.setPosition(position);
							
							switch(progressType[viewIndex])
							{
								case 1:
									if (!uesProgressBar) {
										bfProgress[viewIndex].setBackgroundPosiotion(position);
										
										String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
										bgcnt_lbl[viewIndex].setText(str);
									}
									else {
										String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
										bgcnt_lbl[viewIndex].setText(str);
									}
									break;
								case 2:
									bfProgress[viewIndex].setBackgroundPosiotion(position);
									
									if(!uesProgressBar)
									{
										String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
										bgcnt_lbl[viewIndex].setText(str);
									}
									else
									{	
										bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
									}
									
									break;
							}
						}
						// The pass ends with the flag cleared, so the completion callback can post
						// it again.
						isPostDownBg[viewIndex] = false;
						return;
					}
				}
				// Every remaining image was cached, so the counter reaches the list size and
				// progress is final.
				currBgIndex[viewIndex] = i;
				if(currBgIndex[viewIndex] == imgTotal[viewIndex]) isEnd = true;
				float position = (float)currBgIndex[viewIndex] / imgTotal[viewIndex];
				bgProgress.setPosition(position);
				switch(progressType[viewIndex])
				{
					case 1:
						if (!uesProgressBar) {
							bfProgress[viewIndex].setBackgroundPosiotion(position);
							
							if(!uesProgressBar)
							{
								String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
								bgcnt_lbl[viewIndex].setText(str);
							}
							else
							{	
								bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
							}
						}
						else {
							String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
							if(uesProgressBar && isEnd)
							{
								bgProgress.setVisibility(View.INVISIBLE);
								bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
							}
						}
						break;
					case 2:
						bfProgress[viewIndex].setBackgroundPosiotion(position);
						
						if(!uesProgressBar)
						{
							String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
						}
						else
						{	
							bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
						}
						
						break;
				}
				isPostDownBg[viewIndex] = false;
				return;
			}
			// Already past the end: only the progress widgets are hidden.
			bgProgress.setVisibility(View.INVISIBLE);
			
			if(uesProgressBar) {
				bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
			}
			
			isPostDownBg[viewIndex] = false;
		};
	};
	
	/**
	 * Frame prefetch for the current image of one pane, with the same cached-until-download
	 * stepping as DownBgRunnable.
	 */
	private class DownMBgRunnable implements Runnable
	{
		int viewIndex;
		
		public DownMBgRunnable(int index)
		{
			this.viewIndex = index;
		}
		
		public void run()
		{
			CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
			CorePACSManager manager = CorePACSManager.getInstance();
			
			int orgIndex = currMBgIndex[selectedIndex];
			boolean isEnd = false;
			int i;
			
			if(list != null)
			{
				// Walks frames from currMBgIndex to the frame count; a cleared posted flag or a
				// stop request ends the loop and hides progress.
				for(i=currMBgIndex[viewIndex]; i<frameCount[viewIndex]; ++i)
				{
					if(isPostMDownBg[viewIndex] == false) {
						bgProgress.setVisibility(View.INVISIBLE);
						bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
						return;
					}
					
					if(isStopBgDown[viewIndex]) {
						isStopBgDown[viewIndex] = false;
						isPostMDownBg[viewIndex] = false;
						
						bgProgress.setVisibility(View.INVISIBLE);
						bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
						return;
					}
					
					// Always the pane's current image: frames of one image, not other images.
					ImageInfo imageinfo = list[viewIndex].get(currViewIndex[viewIndex]);
					
					ImageDownUserInfo userData = new ImageDownUserInfo();
					userData.imgInfo = imageinfo;
					// downType 3 routes the result to the frame branch of onDownLoadFileCompleted.
					userData.downType = 3;
					userData.viewIndex = viewIndex;
					userData.isMyFolder = manager.getIsMyFolder();
					
					SizeF size = getAspectFitScale(
							idmanager.imageWidthMax, 
							idmanager.imageWidthMax, 
							imageinfo.width, 
							imageinfo.height
						  );
					
					int contentsType = idmanager.getDownloadContentsType(
							currSeriesInfo[viewIndex].modality, 
							imageinfo, 
							manager.useRawdownload()
							);
					
					String filePath = null;
					if(manager.getIsMyFolder() == true) 
					{ 
						filePath = idmanager.backgroundDownloadImageFile(
								currStudyInfo[viewIndex], 
								imageinfo.uid, 
								(int)(size.width), 
								(int)(size.height), 
								imageinfo.windowcenter, 
								imageinfo.windowwidth, 
								i,
								1, 
								contentsType,
								imageinfo.dicomfilepath,
								PACSImageTabViewEX.this,
								(Object)userData,
								viewIndex);
					}
					else 
					{ 
						if(manager.useRawDownload == false && imageinfo.bitsallocated == 16) {
							int ww = wwlInfo[viewIndex].getWW(currBgIndex[viewIndex]);
							int wl = wwlInfo[viewIndex].getWL(currBgIndex[viewIndex]);
							filePath = idmanager.backgroundDownloadImageFile(
									currStudyInfo[viewIndex], 
									imageinfo.uid, 
									(int)(size.width), 
									(int)(size.height), 
									wl, 
									ww, 
									i,
									0,
									0,
									imageinfo.dicomfilepath,
									PACSImageTabViewEX.this, 
									(Object)userData,
									viewIndex);
						}
						else {
							filePath = idmanager.backgroundDownloadImageFile(
									currStudyInfo[viewIndex], 
									imageinfo.uid, 
									(int)(size.width), 
									(int)(size.height), 
									imageinfo.windowcenter, 
									imageinfo.windowwidth, 
									i,
									0,
									contentsType,
									imageinfo.dicomfilepath,
									PACSImageTabViewEX.this, 
									(Object)userData,
									viewIndex);
						}
					}
					// A frame needing a download ends the pass; the counter is set to it when it
					// moved, and progress is updated.
					if( filePath == null )
					{

						if(orgIndex != i) 
						{
							currMBgIndex[viewIndex] = i;
							float position = (float)currMBgIndex[viewIndex] / frameCount[viewIndex];
							
							bgProgress.setPosition(position);
							
							switch(progressType[viewIndex])
							{
							case 1:
									if (!uesProgressBar) 
									{
									String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
									bgcnt_lbl[viewIndex].setText(str);
									}
									else {
										String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
										bgcnt_lbl[viewIndex].setText(str);
									}
									break;
							case 3:
								float mPos = (float)currMBgIndex[viewIndex] / frameCount[viewIndex];
								bfProgress[viewIndex].setBackgroundPosiotion(mPos);
								if(!uesProgressBar)
								{
									String str = new String(currMBgIndex[viewIndex] + "/" + frameCount[viewIndex]);
									bgcnt_lbl[viewIndex].setText(str);
								}
								else
								{	
									bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
								}
								break;
							}							
						}
						isPostMDownBg[viewIndex] = false;
						
						
						return;
					}
				}
				// All remaining frames were cached, so the counter reaches frameCount.
				currMBgIndex[viewIndex] = i;
				if(currMBgIndex[viewIndex] == frameCount[viewIndex]) isEnd = true;
				float position = (float)currMBgIndex[viewIndex] / frameCount[viewIndex];
				bgProgress.setPosition(position);
				
				switch(progressType[viewIndex])
				{
					case 1:
						if (!uesProgressBar) {
							String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
						} else {
							String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
							if(isEnd)
							{
								bgProgress.setVisibility(View.INVISIBLE);
								bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
							}
						}
						break;
					case 3:
						float mPos = (float)currMBgIndex[viewIndex] / frameCount[viewIndex];
						bfProgress[viewIndex].setBackgroundPosiotion(mPos);
						
						if(!uesProgressBar)
						{
							String str = new String(currMBgIndex[viewIndex] + "/" + frameCount[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
						}
						else
						{	
							bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
						}
						break;
				}				
				isPostMDownBg[viewIndex] = false;
				return;
			}
			// Clears the posted flag so a later start can post again.
			isPostMDownBg[viewIndex] = false;
		};
	};
}
