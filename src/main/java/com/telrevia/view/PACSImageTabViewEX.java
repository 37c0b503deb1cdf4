package com.telrevia.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.WindowingInfo;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;
import java.util.ArrayList;

/**
 * A split view with two panes: every two-element array field holds one value per pane, index 0 or
 * 1, and the pair of Down*Runnable instances is built with those same indexes.
 */
public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener,  PACSImageViewListener,  SpeedBarListener,  PACSSeekBarListener,  ThumbnailListener, ReportListener , PACSImageDecodeJpegFileListener{
	
	/**
	 * Timer types passed to the Timer constructor; run() compares against these to choose the
	 * expiry callback.
	 */
	public static final int TIMEER_TYPE_SCROLLER = 0;
	public static final int TIMEER_TYPE_CINE = 1;
	
	private static final int SWIPE_MODE_NONE = 0;
	private static final int SWIPE_MODE_SCROLL = 1;

	private static final int CINE_TYPE_NONE = 0;
	private static final int CINE_TYPE_SINGLE = 1;
	private static final int CINE_TYPE_MULTY = 2;

	private static final int PROGRESS_TYPE_NONE = 0;
	private static final int PROGRESS_TYPE_VIEWER = 1;
	private static final int PROGRESS_TYPE_SINGER = 2;
	private static final int PROGRESS_TYPE_MULTY = 3;
	
	private int cineType;			
	/**
	 * Indexed by pane; each element holds one of the PROGRESS_TYPE_* values.
	 */
	private int [] progressType = new int[2];
	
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
	
	private int res;
	
	private boolean useRawFile = true;
	private boolean uesProgressBar = false;
	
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
	 * Raw array of generic lists, so the compiler cannot check element types; each slot stays null
	 * until a list is assigned to it.
	 */
	private ArrayList<SeriesInfo>[] thumbnailSeriesList = new ArrayList[2];
	
	private ArrayList<StudyInfo> relatedStudyList;
	
	
	private ToolBarButton eMailBtn;
	private Button sync_Image;
	
	
	private ToolBarButton apply_btn;
	private ToolBarButton discard_btn;
	
	private ToolBarButton reportBtn;
	private ToolBarButton overlayBtn;
	
	private boolean isOverlay;
	
	private Button [] sync_wwl = new Button[2];
	
	private boolean [] isEnableWindowing = new boolean[2];
	private boolean [] isUseingWindowing = new boolean[2];
	
	private WindowingInfo [] wwlInfo = new WindowingInfo[2];
	
	
	private boolean isRunning;
	private boolean isPause;
	
	private boolean isNeedRemoveDialog;
	
	private int windowWidth;
	private int windowHeight;
	
	private String currImageFilePath[] = new String[2];
	
	private String errorMessage;
	private String mErrorMessage;
	
	private String mErrorType;
	
	private boolean isHiddenLoading;
	
	private boolean isStopBgDown[] = new boolean[2];
	
	public Button serverMyfolderBtn;
	private Button exitBtn;
	
	private boolean lastWindowingEnable;
	private boolean lastHUEnable;
	private boolean lastCaliperEnable;
	private boolean lastEmailEnable;
	private boolean lastReportEnable;
	private boolean lastColorMapEnable;
	private boolean lastWWLpresetEnable;
	
	private boolean isSyncImageMode;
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
	
	private boolean isFull;
	private boolean isHU;

	private ToolBarButton colorMapBtn;
	private PopupWindow colorMapPopup;
	private Button colorMapDone;
	private ListView colorMapListview;
	private ReportInfo[] reportInfo = new ReportInfo[2];
	private int colorMapTableViewPreIndex;
	private boolean isColorMapDone;
	private ToolBarButton compareBtn;
	
	private PopupWindow anglePopup;
	
	private boolean isCompare;
	private ToolBarButton angle_Btn;
	
	private PopupWindow reortPopup;
	
	private ToolBarButton normalBtn;
	private ToolBarButton normalBtn2;
	
	private FrameLayout compareView;
	
	private boolean lastCine;
	private boolean lastHU;
	private boolean lastWindowing;
	private boolean lastCompareCine;
	private boolean lastCompareHU;
	
	private PACSProgress bgProgress;
	
	private SeriesInfo [] currSeriesInfo = new SeriesInfo[2];
	private StudyInfo [] currStudyInfo = new StudyInfo[2];
	
	private boolean useColorMapping;
	private boolean useWindowing;
	private int relatedStudyIndex[] = new int[2];
	private int currSeriesSelectedIndex[] = new int[2];
	
	
	private ToolBarButton cineModeBtn;
	
	private int imgTotal[] = new int[2];
	private int modalityType;
	private int currViewIndex[] = new int[2];
	private int currBgIndex[] = new int[2];
	private int currMBgIndex[] = new int[2];
	private int frameCount[] = new int[2];
	private int currFrameIndex[] = new int[2];
	private int bgDownloadCnt[] = new int[2];	
	private boolean isPlay[] = new boolean[2];
	
	private ProgressBar [] loading = new ProgressBar[2];	
	/**
	 * Same raw generic array form as thumbnailSeriesList; one list per pane.
	 */
	private ArrayList<ImageInfo>[] list = new ArrayList[2];	
	private int []lastWL = new int[2];	
	private int []lastWW = new int[2];
	
	private int []currWW = new int[2];
	
	private Timer [] cineTimer = new Timer[2];
	private Timer [] scrollTimer = new Timer[2];	
	private boolean [] isStartTimer = new boolean[2];
	
	private float lastX = 0.0F;
	private float lastY = 0.0F;
	
	private VerticalScrollBar scrollBar[] = new VerticalScrollBar[2];
	
	private boolean isPostDownBg[] = new boolean[2];
	private boolean isPostMDownBg[] = new boolean[2];
	/**
	 * These Handlers are created when the field initializers run, which is inside the constructor,
	 * so they bind to the Looper of the thread that builds the view; that thread must already have
	 * a Looper.
	 */
	private Handler downMBgHandler = new Handler();
	private Handler downBgHandler = new Handler();	
	private Handler downBgHandler2 = new Handler();	
	
	/**
	 * Created once per view and reused; the argument is the pane index the runnable works on.
	 */
	private DownBgRunnable downBgRunnable = new DownBgRunnable(0);
	private DownBgRunnable downBgRunnable2 = new DownBgRunnable(1);
	private DownMBgRunnable downMBgRunnable = new DownMBgRunnable(0);
	private DownMBgRunnable downMBgRunnable2 = new DownMBgRunnable(1);
	
	private int [] preViewProgrossViewType = new int[2];
	private int [] preViewIndex = new int[2];
	
	private boolean[] onScrollMode = new boolean[2];
	
	private boolean bfProgressScrollMode[] = new boolean[2];
	
	private boolean buttonclick =false;	
	
	private int swipeMode;
	
	private float cineTimeDelay;
	private float scrollTimeDelay;
	private float scrollPosY;	
	
	/**
	 * Static, so this value is shared by every instance of the view rather than kept per view.
	 */
	private static int selectedIndex=0;
	
	private LinearLayout toolbar;
	
	private LinearLayout loadingView;
	
	
	private FlipsideActivityListener listener;
	
	private TextView noImgTxt;
	
		
	private CorePACSImageView [] imgView = new CorePACSImageView[2];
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
	 * View_Mode_* values are the entries stored in viewMode, one per pane.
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
	
	 private static final int Border_type_different  =1;

	    
	
	 private static final int Border_type_Select_Same  = 2;
	
	 private static final int Border_type_Select_Different  =3;
	 
	 
	
	   
	 

/////////////////////////////////////////////////////
	 
   // Runs on mHandler; the type picks the cine or the hidden scroll handler.
   class Timer implements Runnable{
	   
       
	    /**
	     * Stays -1 until the constructor runs; a value other than TIMEER_TYPE_CINE or
	     * TIMEER_TYPE_SCROLLER makes run() do nothing.
	     */
	    int type=-1;
	  
        public Timer(int teye) {
        	
        	type = teye;
		}
        
        /**
         * Posts this object to mHandler once, delay in milliseconds. A repeating timer has to post
         * itself again from its expiry callback. mHandler must be set before start() is called, or
         * this throws.
         */
        void start(int delay){
        	
        	// postDelayed returns false when the handler's Looper is quitting, so the run is
        	// dropped and only a log line is left.
        	if(!mHandler.postDelayed(this, delay)){
        		
        		Util.HLog("error", "Timer Handler Error!!");
        	}
        }
        
        /**
         * Removes every pending post of this object, so calling stop() twice, or before start(),
         * is harmless.
         */
        void stop(){        	
        	
        	mHandler.removeCallbacks(this);
        	
        	
        }

		@Override
		public void run() {
			
			if(type==TIMEER_TYPE_CINE){
				
				// The Timer passes itself so the callback can tell which timer fired, such as a
				// pane's cineTimer.
				PACSImageTabViewEX.this.cineTimerExpired(this);
				
			}else if(type==TIMEER_TYPE_SCROLLER){
				
				PACSImageTabViewEX.this.hiddenTimerExpired(this);
				
			}
			
		}


}





   /**
    * Both constructors leave all setup to init(); the field initializers, including the Handlers
    * and runnables above, have already run by the time init() is called.
    */
   public PACSImageTabViewEX(Context context){
      super(context);
      init(context);
   }

	public PACSImageTabViewEX(Context context, AttributeSet attrs){
	      super(context, attrs);
	      init(context);
	      
	}
	


}
