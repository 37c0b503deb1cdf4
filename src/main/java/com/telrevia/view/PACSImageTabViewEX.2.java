package com.telrevia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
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
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageDownUserInfo;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.PresetInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.network.PACSClientGetStudyComments;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientReport;
import com.telrevia.network.PACSClientSearchImage;
import com.telrevia.network.PACSClientSearchSeries;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import java.util.ArrayList;
import java.util.HashMap;

// Image tab view: sets up the toolbar, popups, image views, cine and comment controls,
// and exam/series switching.
public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener, PACSImageViewListener, SpeedBarListener, PACSSeekBarListener, ThumbnailListener,ReportListener,PACSImageDecodeJpegFileListener {

	private int progressType[] = new int[2];
	private static int selectedIndex = 0;
	public Button serverMyfolderBtn;
	private Button viewerBtn;
	private Button exitBtn;
	private Button helpBtn;
	private int currViewIndex[] = new int[2];
	private int currMBgIndex[] = new int[2];
	private int frameCount[] = new int[2];
	private int currFrameIndex[] = new int[2];
	private boolean isPlay[] = new boolean[2];
	private boolean isCompare;
	private CorePACSImageView imgView[] = new CorePACSImageView[2];
	private int viewMode[] = new int[2];
	private ArrayList<ImageInfo> list[] = new ArrayList[2];
	private CorePACSImage pacsImg[] = new CorePACSImage[2];
	private Button first_btn[] = new Button[2];
	private Button last_btn[] = new Button[2];
	private Button play_pause_btn[] = new Button[2];
	private Button speedButton[] = new Button[2];
	private SpeedBar speedBar[] = new SpeedBar[2];
	private PACSSeekBar bfProgress[] = new PACSSeekBar[2];
	private PACSProgress bgProgress;
	private ImageView cine_mode[] = new ImageView[2];
	private ImageView gab1;
	private ImageView gab2;
	private ImageView gab3;
	private ImageView gab4;
	private ImageView gab5;
	private ImageView flicking_icon_left;
	private ImageView flicking_icon_right;
	private TextView commentTextView;
	private HorizontalScrollView horizontalScrollView;
	private Handler mHandler;
	private LayoutInflater mInflater;
	private FrameLayout compareView;
	private TextView noImgTxt;
	private Context fContext;
	private boolean isSyncWWLMode;
	private boolean isSyncImageMode;
	private int examBtnSelectIndex;
	private String mErrorType;
	private String mErrorMessage;
	
	
	private ThumbnailView gridview;
	private ThumbnailView gridView_port;

	
	private LinearLayout studyCommentView;
	private Button studyCommentsCloseBtn;
	
	private LinearLayout toolbar;
	
	
	private ToolBarButton normalBtn;
	private ToolBarButton normalBtn2;
	private ToolBarButton fullScrnBtn;
	private ToolBarButton compareBtn;
	private ToolBarButton resetBtn;
	private ToolBarButton windowingBtn;
	private ToolBarButton wwlPresetBtn;
	private ToolBarButton huBtn;
	private ToolBarButton caliperBtn;
	private ToolBarButton angle_Btn;
	private ToolBarButton overlayBtn;
	private ToolBarButton cineModeBtn;
	private ToolBarButton eMailBtn;
	private ToolBarButton reportBtn;
	private ToolBarButton colorMapBtn;

	private PopupWindow colorMapPopup;
	private Button colorMapDone;
	private ListView colorMapListview;
	private boolean isColorMapDone;
	
	private PopupWindow anglePopup;
	private ToolBarButton angle2d_btn;
	private ToolBarButton coddAngle2d_btn;
	private boolean useWindowing;
	
	private PopupWindow popup;
	private PopupWindow examPopup;
	private PopupWindow presetPopup;
	private float cineTimeDelay;
	private float scrollTimeDelay;
	private int popupHeight;
	private int popupWidth;
	private Button sync_Image;

	private boolean isFull;
	private int imgTotal[] = new int[2];
	private TextView ptname_lbl[] = new TextView[2];
	private TextView pid_lbl[] = new TextView[2];
	private TextView date_lbl[] = new TextView[2];
	private TextView srsCnt_lbl[] = new TextView[2];
	private TextView imgCnt_lbl[] = new TextView[2];
	private TextView scale_lbl[] = new TextView[2];
	private TextView zoomfactor_lbl[] = new TextView[2];
	private TextView width_lbl[] = new TextView[2];
	private TextView level_lbl[] = new TextView[2];
	private TextView bgcnt_lbl[] = new TextView[2];
	private TextView modeInfo_lbl[] = new TextView[2];
	private TextView frmNo_lbl[] = new TextView[2];
	private ProgressBar loading[] = new ProgressBar[2];
	private LinearLayout loadingView;
	private ArrayList<StudyInfo> relatedStudyList;
	private int cineType;
	private int res;
	private Context context;
	private ListView listview;
	private ListView examListview;
	private ToolBarButton applyAll_btn;
	private ToolBarButton apply_btn;
	private ToolBarButton discard_btn;
	private boolean isOverlay;
	private boolean isNeedRemoveDialog;
	private boolean useColorMapping;
	private int colorMapTableViewPreIndex;
	private int windowWidth;
	
	private int lastWL[] = new int[2];
	private int lastWW[] = new int[2];
	private boolean isStopBgDown[] = new boolean[2];
	private boolean lastCine;
	private boolean lastCaliperEnable;
	private boolean lastHUEnable;
	private boolean lastWindowingEnable;
	private boolean lastWWLpresetEnable;
	private boolean lastColorMapEnable;
	private boolean lastReportEnable;
	private boolean lastEmailEnable;

	private FlipsideActivityListener listener;

	
	
	/**
	 * Builds the whole image tab: inflates the viewer layout, looks up every toolbar button, popup
	 * and per-pane widget, and wires their listeners. Almost every per-pane field is a two-slot
	 * array, where slot 0 is the left or only pane and slot 1 is the compare pane. The static
	 * selectedIndex says which slot the shared toolbar acts on, and it is reset to 0 here.
	 */
	private void init(Context context){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setEnabled(true);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		View v = li.inflate(R.layout.pacsimageviewer, this, false);
		addView(v);

		fContext = context;
		selectedIndex = 0;
		
		 toolbar = (LinearLayout)findViewById(R.id.toolbar);
		 gridview = (ThumbnailView)findViewById(R.id.gridView);
		 gridview.setOrientationMode(2);
		 gridView_port=(ThumbnailView)findViewById(R.id.gridView_port);
		 gridView_port.setOrientationMode(1);
		 gridView_port.setThumbnailListener(this);
		 gridview.setThumbnailListener(this);
		 normalBtn = (ToolBarButton)findViewById(R.id.normallbtn);
		 normalBtn2 = (ToolBarButton)findViewById(R.id.normallbtn2);
			mHandler = new Handler();
			cineTimer[0] = new Timer(1);
			cineTimer[1] = new Timer(1);
			scrollTimer[0] = new Timer(0);
			scrollTimer[1] = new Timer(0);
			noImgTxt = (TextView) v.findViewById(R.id.noImgTxt);
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.windowing_popup, null);
			View view1 = mInflater.inflate(R.layout.window_presetpopup, null);
			View anglePopView = mInflater.inflate(R.layout.angle_popup, null);
			listview = (ListView) view1.findViewById(R.id.presetlist);
			CorePACSManager mamager = CorePACSManager.getInstance();
			viewMode[0] = 0;
			viewMode[1] = 0;
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v, int pst, long id) {
					CorePACSManager mamager = CorePACSManager.getInstance();
					mamager.useRawdownload();
					if (mamager.getServerStoredInfo() != null ) {
						if(list[selectedIndex] != null && list[selectedIndex].size() != 0 ){
							ImageInfo info = (ImageInfo) list[selectedIndex].get(currViewIndex[selectedIndex]);
							PresetInfo preset ;
							PACSClientServerStoredInfo serverInfo = mamager.getServerStoredInfo();

						 	SeriesInfo info1 =currSeriesInfo[selectedIndex];
						 	HashMap<String, ArrayList<PresetInfo>> map = serverInfo.getPreseModality();
						 	ArrayList<PresetInfo> array = (ArrayList<PresetInfo>) map.get(info1.modality);
						 	if (array != null && array.size() > 0 ) {
								// pst indexes the same modality list that the preset button loaded
								// into the adapter. If the modality of the selected series has
								// changed since then, the index may point at a different preset.
								preset = (PresetInfo) array.get(pst);
						 	} else {
						 		// The modality has no presets, so the popup closes without
						 		// changing anything.
						 		presetPopup.dismiss();
						 		return;
						 	}
	
							int unSelectedIndex;
							if ( selectedIndex == 0 ) {
								unSelectedIndex = 1;
							} else {
								unSelectedIndex = 0;
							}
							if( !isCompare ){
								compareBtn.setEnabled(true);
							}
							
							// Sync is applied to both panes only when sync mode is on and the
							// other pane also allows windowing. Otherwise only the selected pane
							// changes.
							if ( isSyncWWLMode && isEnableWindowing[unSelectedIndex]) {
								pacsImg[0].changeWWL(preset.level, preset.width);
								pacsImg[1].changeWWL(preset.level, preset.width);
								imgView[0].invalidate();
								imgView[1].invalidate();
								// These two-pane labels print preset.level after "W:" and
								// preset.width after "L:". The single-pane branch below reads the
								// values back from the image instead.
								width_lbl[0].setText("W:"+preset.level);
								level_lbl[0].setText("L:"+preset.width);
								width_lbl[1].setText("W:"+preset.level);
								level_lbl[1].setText("L:"+preset.width);
							}else{
								pacsImg[selectedIndex].changeWWL(preset.level, preset.width);
								imgView[selectedIndex].invalidate();
								width_lbl[selectedIndex].setText("W:"+pacsImg[selectedIndex].getWW());
								level_lbl[selectedIndex].setText("L:"+pacsImg[selectedIndex].getWL());
							}
							windowingBtn.setPressedEx(true);
							// Entering windowing mode (2) stops cine on this pane and sends the
							// other pane back to mode 0. It then records the cine, caliper and HU
							// enable states so they can be restored when the mode is left, and
							// disables the tools that conflict with windowing.
							if (viewMode[selectedIndex] != 2 ) {
								setCineMode(false, selectedIndex);
								setViewMode(2,selectedIndex);
								setViewMode(0, (selectedIndex == 0) ? 1 :0);
								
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
								
								int bitsallocatedSelectded = pacsImg[selectedIndex].getBitsallocated();
								
								boolean useRawdown = CorePACSManager.getInstance().useRawDownload;

								if (!isSyncWWLMode) {
									if (isEnableWindowing[selectedIndex]) {
										// A 16-bit image that was not downloaded raw is stopped
										// from background-downloading and re-fetched with the new
										// level and width. Every other image is windowed locally
										// with no request.
										if( bitsallocatedSelectded == 16 && !useRawdown) {
											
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
											// In sync mode this return skips the delayed dismiss
											// below, so the preset popup stays open while pane 0
											// re-downloads. The same happens for pane 1.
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
											viewWWLImageAtIndex(currViewIndex[1], currFrameIndex[1], preset.level, preset.width,1);
											return;
										} else {
											isUseingWindowing[1]= true;
											setViewMode(2,1);
										}
		
									}
								}
							}
							// Dismissal is posted 30 ms later instead of happening inside the
							// click callback of the popup's own list.
							mHandler.postDelayed(new Runnable() {
								public void run() {
									presetPopup.dismiss();
								}
							}, 30);
						} 
					} 
				}
			});

			popup = new PopupWindow(context);
			// A dismissal that no button caused, such as an outside touch or back, is treated as
			// Discard. This covers both panes when WWL sync is active.
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					// buttonclick is cleared just before the windowing popup is shown. Whatever
					// sets it back to true must do so before the popup closes, or Discard also
					// runs.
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
			Drawable d = (Drawable) getResources().getDrawable(R.drawable.tool_action_sheet);
			popupWidth = d.getIntrinsicWidth();
			// The popup is one and a half times the height of the action-sheet drawable. If the
			// drawable is 60 px high, popupHeight is 60 + 30 = 90. The preset and exam popups use
			// twice this value, and the preset popup uses four times popupWidth.
			popupHeight = d.getIntrinsicHeight() + (d.getIntrinsicHeight() / 2);

			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setContentView(view);
			popup.setWidth(popupWidth);
			popup.setHeight(popupHeight);
			popup.setTouchable(true);
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			
			presetPopup = new PopupWindow(context);
			presetPopup.setBackgroundDrawable(new BitmapDrawable());
			presetPopup.setContentView(view1);
			presetPopup.setWidth(popupWidth * 4);
			presetPopup.setHeight(popupHeight * 2);
			presetPopup.setTouchable(true);
			presetPopup.setFocusable(true);
			presetPopup.setOutsideTouchable(true);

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
			
			angle2d_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					if(isCompare){
						// In compare mode the angle tool (mode 4) is toggled on both panes
						// together, and it is switched off only when both panes are already in
						// mode 4.
						if (viewMode[0] == 4 && viewMode[1] == 4 ) {
							setViewMode(0, 0);
							setViewMode(0, 1);
						} else {
							setViewMode(4, 0);
							setViewMode(4, 1);
						} 
					}else{
						// In single mode this test reads pane 0's mode, not the selected pane's
						// mode.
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
			coddAngle2d_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					if(isCompare){
						// The Cobb angle tool uses view mode 5 with the same two-pane toggle rule
						// as the 2D angle.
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
					
			
			serverMyfolderBtn = (Button)findViewById(R.id.myfolderBtn);
			serverMyfolderBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.selectedTabButtonChange(1);
				}
			});

			CorePACSManager manager = CorePACSManager.getInstance();
			viewerBtn = (Button)findViewById(R.id.viewerBtn);
			viewerBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CorePACSManager manager = CorePACSManager.getInstance();
					
					 WindowManager wmManager = (WindowManager) fContext
							.getSystemService(Context.WINDOW_SERVICE);
					
					Display display = wmManager.getDefaultDisplay();
					int rotation = display.getRotation();
					// In portrait the 3D action only opens dialog 401. In landscape the 3D viewer
					// opens only when the profile allows 3D, the study is not from My Folder, and
					// the series modality is CT or MR.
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
						
						// With no user profile, use3D stays false, so 3D never opens.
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

			exitBtn = (Button)findViewById(R.id.exitBtn);
			exitBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if(listener != null)
						listener.showDialog(5);
					
				}
			});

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
			
			 
			apply_btn = (ToolBarButton)view.findViewById(R.id.apply);
			apply_btn.setImage(R.drawable.apply_dis, 0);
			apply_btn.setImage(R.drawable.apply_normal, 1);
			apply_btn.setImage(R.drawable.apply_touch, 2);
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
			
			normalBtn.setImage(R.drawable.full_screen_dis, 0);
			normalBtn.setImage(R.drawable.full_screen_normal, 1);
			normalBtn.setImage(R.drawable.full_screen_touch, 2);
			normalBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Leaving full screen brings back the thumbnail strip that matches the current
					// rotation: gridView_port in portrait and gridview in landscape.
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
					
				
					
					// The reset is posted so that it runs after the visibility changes have been
					// laid out, which lets the image refit the new size.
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
			
			// setEnabled is called before the null check below, so a missing fullScrnBtn would
			// fail here first.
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
						// The button that restores normal view is shown over the pane that was
						// selected, either normalBtn for pane 0 or normalBtn2 for pane 1.
						if (selectedIndex == 0) {
							normalBtn.setVisibility(View.VISIBLE);
						} else {
							normalBtn2.setVisibility(View.VISIBLE);
						}
						isFull = true;
						if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
							speedBar[selectedIndex].setVisibility(View.INVISIBLE);
						imgView[selectedIndex].post(new Runnable() {
							public void run() { 
								// selectedIndex is read when the runnable runs, not when it is
								// posted.
								imgView[selectedIndex].resetImage1();
							}
						});
					}
				});
			}

			compareBtn = (ToolBarButton) findViewById(R.id.comparebtn);
			compareBtn.setEnabled(false);
			compareBtn.setImage(R.drawable.compare_dis, 0);
			compareBtn.setImage(R.drawable.compare_normal, 1);
			compareBtn.setImage(R.drawable.compare_touch, 2);
			compareBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
							// An open windowing popup is discarded before compare mode toggles, so
							// pending level and width edits are not carried into the new layout.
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
						
							
							 WindowManager wmManager = (WindowManager) fContext
										.getSystemService(Context.WINDOW_SERVICE);
								
								Display display = wmManager.getDefaultDisplay();
								int rotation = display.getRotation();
								// Compare is laid out only in landscape. In portrait the flag
								// still flips, but only dialog 400 is shown.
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
			resetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With either sync mode on, both panes are reset.
					if ( !isSyncImageMode && !isSyncWWLMode ) {
						ResetButtonClick( selectedIndex );			
					} else {
						ResetButtonClick(0);
						ResetButtonClick(1);
					}
					
				
				}
			});

			windowingBtn = (ToolBarButton) findViewById(R.id.windowingBtn);
			windowingBtn.setEnabled(false);
			windowingBtn.setImage(R.drawable.icon_windowing_dis, 0);
			windowingBtn.setImage(R.drawable.icon_windowing_nor, 1);
			windowingBtn.setImage(R.drawable.icon_windowing_touch, 2);
			windowingBtn.setEnabled(false);
			windowingBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					 
					 if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
							speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					CorePACSManager manager = CorePACSManager.getInstance();
					manager.useRawdownload();
					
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
						

					// Pressing windowing while already in windowing mode restores the tools and
					// then opens the Apply, Apply All and Discard popup under the button. The
					// popup is centred on the button: x equals the button's left edge plus half
					// its width minus half the popup width.
					if (viewMode[selectedIndex] == 2 ) {
						setViewMode(0,selectedIndex);
						ImageInfo imgInfo = (ImageInfo) list[selectedIndex].get(currViewIndex[selectedIndex]);
						caliperBtn.setEnabled(true);
						
						// The caliper is re-enabled unconditionally, while HU and cine return to
						// the states saved on entry.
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
						
						float x = location[0] + v.getWidth()/2 - popupWidth/2;
						float y = location[1] + v.getHeight();
						buttonclick = false;
						popup.showAtLocation(v, Gravity.NO_GRAVITY, ((int)x), ((int)y) );
					} else {
						// When the image is not downloaded raw, an already open popup is closed
						// after background download has been stopped for this pane.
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
						int bitsallocatedSelectded = pacsImg[selectedIndex].getBitsallocated();
						
						boolean useRawdown = CorePACSManager.getInstance().useRawDownload;

						if (!isSyncWWLMode) {
							if (isEnableWindowing[selectedIndex]) {
								if( bitsallocatedSelectded == 16 && !useRawdown) {
									isStopBgDown[selectedIndex] = true;
									isUseingWindowing[selectedIndex]= true;
									setViewMode(2,selectedIndex);
									// The same re-fetch rule as the preset path applies here, but
									// it uses the last applied level and width for the pane.
									viewWWLImageAtIndex(currViewIndex[selectedIndex], currFrameIndex[selectedIndex], lastWL[selectedIndex], lastWW[selectedIndex],selectedIndex);
									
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
									viewWWLImageAtIndex(currViewIndex[0], currFrameIndex[0], lastWL[0], lastWW[0],0);
									// In sync mode an early return after pane 0 starts its
									// re-fetch leaves pane 1 unswitched.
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

			wwlPresetBtn = (ToolBarButton) findViewById(R.id.wwlPresetBtn);
			wwlPresetBtn.setEnabled(false);
			wwlPresetBtn.setImage(R.drawable.icon_wwl_preset_dis,0);
			wwlPresetBtn.setImage(R.drawable.icon_wwl_preset_nor, 1);
			wwlPresetBtn.setImage(R.drawable.icon_wwl_preset_touch, 2);
			wwlPresetBtn.setEnabled(false);
			wwlPresetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					CorePACSManager manager = CorePACSManager.getInstance();

					int[] location = new int[2];
					v.getLocationOnScreen(location);
					
					float x = location[0] + v.getWidth() / 2 - (popupWidth * 4) / 2;
					float y = location[1] + v.getHeight();

					// The preset adapter is refreshed only when server info, the preset map and a
					// non-empty list for the modality all exist. Otherwise the popup opens with
					// the previous adapter.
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
					// level and width and restores the other tools. The colour-map button stays
					// disabled even though useColorMapping is recomputed.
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
						colorMapBtn.setEnabled(false);
					}else{
						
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
						// Raw downloads already hold HU data, so the mode switches at once.
						// Otherwise the image is requested again with downType 1, and the loading
						// view is shown until the callback.
						if (manager.useRawdownload() ) {
							setViewMode(3,selectedIndex);
						} else {
							ImageDownUserInfo userData = new ImageDownUserInfo();
							useWindowing = false;
							ImageInfo imgInfo = (ImageInfo) list[selectedIndex].get(currViewIndex[selectedIndex]);
							
							userData.imgInfo = imgInfo;
							userData.downType = 1;
							userData.viewIndex = selectedIndex;
							  CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();
							  
							  // Both bounds passed here are imageWidthMax, so the image is fitted
							  // inside a square of that size.
							  SizeF size = getAspectFitScale(imgManager.imageWidthMax,imgManager.imageWidthMax,imgInfo.width,imgInfo.height);
							  loadingView.setVisibility(View.VISIBLE);
							  int result = imgManager.downloadImageData(imgInfo.uid, (int)size.width, (int)size.height, imgInfo.windowcenter, imgInfo.windowwidth, 0, 1, imgInfo.dicomfilepath, PACSImageTabViewEX.this, userData);
							// A non-zero result means the request did not start, so no callback
							// will come to hide the loading view.
							if(result != 0)
								loadingView.setVisibility(View.INVISIBLE);
								}
					}
				}
			});

			caliperBtn = (ToolBarButton) findViewById(R.id.caliperBtn);
			caliperBtn.setEnabled(false);
			caliperBtn.setImage(R.drawable.icon_caliper_dis, 0);
			caliperBtn.setImage(R.drawable.icon_caliper_nor, 1);
			caliperBtn.setImage(R.drawable.icon_caliper_touch, 2);
			caliperBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					
					if(isCompare){
						// Turning the caliper on stops cine, because measuring and playback
						// exclude each other. In compare mode this applies to both panes.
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

			overlayBtn = (ToolBarButton) findViewById(R.id.overlayBtn);
			overlayBtn.setEnabled(false);
			overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
			overlayBtn.setImage(R.drawable.icon_overlay_nor, 1);
			overlayBtn.setImage(R.drawable.icon_overlay_touch, 2);
			overlayBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedButton[selectedIndex].getVisibility() == View.VISIBLE)
						speedButton[selectedIndex].setVisibility(View.INVISIBLE);
					
					// The overlay flag flips once and is applied to both panes in compare mode, so
					// the panes share one overlay state.
					boolean overlay = (isOverlay) ? false : true;
					if(isCompare){
						setOverlay(overlay, 0);
						setOverlay(overlay, 1);
					}else{
						setOverlay(overlay, selectedIndex);
					}
				}
			});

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
					// cineType 1 means cine is currently on. Turning it off restores each tool,
					// either always enabled or from its saved last state. Turning it on first
					// leaves caliper mode.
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
						if (viewMode[selectedIndex] == 1) {
							setViewMode(0, selectedIndex);
						}
						cinemode = true;
					} 
					
					setCineMode(cinemode, selectedIndex);
				}
			});
			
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
					if(serverInfo != null){
						boolean useReport = manager.getServerStoredInfo().useReport;
						// Dialog 501 lets the user choose when the study has a report and the
						// server allows reports. Otherwise the email goes without one. Nothing
						// happens when no server info is loaded.
						if ( currStudyInfo[selectedIndex].hasreport && useReport ) {
							if(listener != null)
								listener.showDialog(501);
						} else {
							sendEmail(false);
						}
					}
				}
			});
			if (CorePACSManager.CustomMode.equals("SNUH")) {
				eMailBtn.setVisibility(View.GONE);
				
			}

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
					
					// A report lookup error is shown, but execution still falls through to the
					// report-type checks below.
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
						boolean use_capacs_pdfreport = (serverInfo ==null ) ? false : serverInfo.use_cpase_pdf;
						if (use_capacs_pdfreport) {
							if ( reportInfo[selectedIndex].reporttype.equalsIgnoreCase("text/xml")) {
								// In PDF mode an XML report needs examstatus 240 or higher. Below
								// that, error -20700 is shown. At or above it, the PDF downloads
								// only if one exists; otherwise error -20701 is shown.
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
									// isNeedRemoveDialog lets only one PDF download start at a
									// time. It must be cleared by the download callback.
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
								popUpReportView(reportInfo[selectedIndex],currStudyInfo[selectedIndex],v);
							}
						} else {
							// Without PDF support, XML reports cannot be shown and raise error
							// -20702. Other report types open in the report popup.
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
					// The colour-map popup is 284 by 255 dp, converted to pixels for the current
					// density.
					float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 284, resources.getDisplayMetrics());				
					float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 255, resources.getDisplayMetrics());				
					
					colorMapPopup.setWidth((int)width);
					colorMapPopup.setHeight((int)height);
					float x = location[0] - colorMapPopup.getWidth()/2 + v.getWidth()/2;
					float y = location[1] + v.getHeight();
					ColorMapAdapter colorMapAdapter = new ColorMapAdapter(fContext);
					
					colorMapListview.setAdapter(colorMapAdapter);
					colorMapPopup.showAtLocation(v, Gravity.NO_GRAVITY, ((int)x), ((int)y) );
					
					// The current colour type is saved so that dismissing without Done can restore
					// it.
					colorMapTableViewPreIndex = pacsImg[selectedIndex].colormap.getColorType();
				}
			});

			angle_Btn = (ToolBarButton) findViewById(R.id.angleBtn);
			angle_Btn.setImage(R.drawable.d2_angle_dis, 0);
			angle_Btn.setImage(R.drawable.d2_angle_normal, 1);
			angle_Btn.setImage(R.drawable.d2_angle_touch, 2);
			angle_Btn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);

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
					CorePACSManager manager = CorePACSManager.getInstance();
					
					isCommentViewVisible = true;
					commentTextView.setText("");
					boolean isViewAdd = false;
					// isViewAdd is false on every path, so comments are always fetched from the
					// server.
					if(manager.getIsMyFolder())
						isViewAdd = false;
					
					
					if(isViewAdd) {
						if(v == comments_btns[0])
							commentTextView.setText(currStudyInfo[0].study_comments);
						else
							commentTextView.setText(currStudyInfo[1].study_comments);
						
						studyCommentView.setVisibility(View.GONE);
					} else {
						final PACSClientGetStudyComments sc = new PACSClientGetStudyComments();
						// The network fetch runs off the UI thread. Its result is posted back
						// through mHandler because views may only be touched on the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String studyKey = "";
								if(v == comments_btns[0])
									studyKey = currStudyInfo[0].study_key;
								else
									studyKey = currStudyInfo[1].study_key;
									
								// res is a shared field that other background tasks also write, so
								// it is read back through the handler post.
								res = sc.getStudyComments(studyKey);
								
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

			comments_btns[0] = (Button)findViewById(R.id.commentBtn);
			comments_btns[1] = (Button)findViewById(R.id.commentBnt2);
			comments_btns[0].setOnClickListener(commentsBtnListener);
			comments_btns[1].setOnClickListener(commentsBtnListener);

			commentTextView = (TextView)findViewById(R.id.comment);
			studyCommentView = (LinearLayout)findViewById(R.id.studyCommentView);
			studyCommentsCloseBtn = (Button)findViewById(R.id.studyCommentsCloseBtn);
			
			studyCommentsCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isCommentViewVisible = false;
					studyCommentView.setVisibility(View.INVISIBLE);
				}
			});

			imgView[0] = (CorePACSImageView)findViewById(R.id.pacsImgView);
			imgView[0].setPACSImageViewListener(this);
			imgView[1] = (CorePACSImageView)findViewById(R.id.pacsImgView2);
			imgView[1].setPACSImageViewListener(this);

			first_btn[0] = (Button)findViewById(R.id.cine_first);
			first_btn[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					// Jump to the first image in series cine (cineType 1), or to the first frame
					// in frame cine (cineType 2). The level and width come from index 0 of the
					// pane's WWL table.
					int ww = wwlInfo[0].getWW(0);
					int wl = wwlInfo[0].getWL(0);
					switch (cineType) {
					case 1:
						currViewIndex[0] = 0;
						currFrameIndex[0] = 0;
						viewImageAtIndex(currViewIndex[0], currFrameIndex[0], wl, ww,true,0,false);
						
						// A multi-frame image restarts the frame background download from frame 1,
						// since frame 0 is already shown.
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

			last_btn[0] = (Button)findViewById(R.id.cine_last);
			last_btn[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					// Jumping to the last image uses imgTotal-1, which is -1 when the pane has no
					// images.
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

			play_pause_btn[0] = (Button)findViewById(R.id.cine_play);
			play_pause_btn[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(speedBar[selectedIndex].getVisibility() == View.VISIBLE)
						speedBar[selectedIndex].setVisibility(View.INVISIBLE);
					boolean play = (isPlay[0]) ? false : true;
					setPlay(play, 0);
				}
			});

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

			speedButton[0] = (Button)findViewById(R.id.speed);
			speedButton[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opening the speed bar closes the windowing popup. Because the popup was not
					// dismissed by a button, its dismiss listener runs Discard.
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

			bgProgress = (PACSProgress)findViewById(R.id.bgProgress);
			if(bgProgress != null)
				bgProgress.setMax(1.0f);
			bfProgress[0] = (PACSSeekBar)findViewById(R.id.seekBar);
			bfProgress[0].setPACSSeekBarListener(this);
			bfProgress[1] = (PACSSeekBar)findViewById(R.id.seekBar2);
			bfProgress[1].setPACSSeekBarListener(this);
			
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

			loadingView = (LinearLayout)findViewById(R.id.loadingView);
			loadingView.setVisibility(View.GONE);
			
			loading[0] = (ProgressBar)findViewById(R.id.loading);
			loading[1] = (ProgressBar)findViewById(R.id.loading2);
			loading[0].setVisibility(View.GONE);
			loading[1].setVisibility(View.GONE);

			bgcnt_lbl[0] = (TextView)findViewById(R.id.bgcnt);
			bgcnt_lbl[1] = (TextView)findViewById(R.id.bgcnt2);
			
			scrollBar[0] = (VerticalScrollBar)findViewById(R.id.scrollBar);
			scrollBar[0].setViewMax(1.0f);
			
			scrollBar[0].setVisibility(View.INVISIBLE);
			
			scrollBar[1] = (VerticalScrollBar)findViewById(R.id.scrollBar2);
			
			scrollBar[1].setViewMax(1.0f);			
			scrollBar[1].setVisibility(View.INVISIBLE);
			
			// -1 makes sure setProgressType sees a change on its first call for each pane.
			progressType[0] = -1;
			progressType[1] = -1;
			
			setProgressType(0, 0);
			setProgressType(0, 1);

			imageViewFrameLayout[0] = (FrameLayout)findViewById(R.id.imageViewFrameLayout1);
			imageViewFrameLayout[1] = (FrameLayout)findViewById(R.id.imageViewFrameLayout2);
			compareView = (FrameLayout)findViewById(R.id.compareView);
			imageViewFrameLayout[1].setVisibility(View.GONE);

			compareTitleview[0] = (LinearLayout)findViewById(R.id.examTitleView);
			compareTitleview[1] = (LinearLayout)findViewById(R.id.examTitleView2);
			exam_btn[0] = (Button)findViewById(R.id.exam_btn);
			exam_btn[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (speedBar[0].getVisibility() == View.VISIBLE){
						speedBar[0].setVisibility(View.INVISIBLE);
					}
					else{
				
					examBtnSelectIndex=0;
					int[] location = new int[2];
					compareTitleview[0].getLocationOnScreen(location);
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
			sync_wwl[0] = (Button)findViewById(R.id.sync_wwl);
			sync_wwl[1] = (Button)findViewById(R.id.sync_wwl2);
			// This local listener shadows the listener field, but only inside this block.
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
			View examPopupView = mInflater.inflate(R.layout.window_presetpopup, null);
			examListview = (ListView) examPopupView.findViewById(R.id.presetlist);
			examListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v, int pst, long id) {
					CorePACSManager.getInstance();
					// pst indexes relatedStudyList, the same list that the exam adapter was built
					// from.
					final StudyInfo studyInfo = relatedStudyList.get(pst);
					currStudyInfo[examBtnSelectIndex]=studyInfo;
					examTitle[examBtnSelectIndex].setText(getExamTitle(studyInfo));
					
					relatedStudyIndex[examBtnSelectIndex] = pst;
					examPopup.dismiss();
					
					// The report, then the series, then the image search run in order on a worker
					// thread. A failure at any step stops the later ones. examBtnSelectIndex is
					// read when each step runs, so picking again quickly can switch which pane the
					// results land in.
					Thread cThread = new Thread(new Runnable() {
						
						public void run() {
							if(studyInfo.hasreport){
								final PACSClientReport report = new PACSClientReport();
								
								res = report.searchReport(studyInfo.uid);
								
								if( res == 0 ) {
									// Only the first report in the result list is kept.
									reportInfo[examBtnSelectIndex] = report.list.get( 0 );
								} 
							}
							
								final PACSClientSearchSeries series = new PACSClientSearchSeries();
								
								res = series.searchSeries(studyInfo.uid);
								
								if(res == 0){
									thumbnailSeriesList[examBtnSelectIndex] = series.getSeriesList();
									// The first series of the chosen study becomes current, and
									// the pane that started the search becomes selected.
									currSeriesInfo[examBtnSelectIndex]=series.getSeriesList().get(0);
									
									selectedIndex=examBtnSelectIndex;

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
												// Borders are redrawn only when both panes already
												// hold images. The border style depends on whether
												// the two panes show the same first image and on
												// which pane is selected.
												if( list[0] != null && list[0].size() >0 && list[1] != null && list[1].size() >0) {
													list[examBtnSelectIndex] = image.getImageList();
													
													ImageInfo imageInfo0 = list[0].get(0);
													ImageInfo imageInfo1 = list[1].get(0);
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
			examPopup = new PopupWindow(fContext);
			examPopup.setBackgroundDrawable(new BitmapDrawable());
			examPopup.setContentView(examPopupView);
			examPopup.setTouchable(true);
			examPopup.setFocusable(true);
			examPopup.setOutsideTouchable(true);
			
			View colorMapPopupView = mInflater.inflate(R.layout.colormap_popup, null);
			colorMapDone = (Button)colorMapPopupView.findViewById(R.id.doneBtn);
			colorMapListview = (ListView)colorMapPopupView.findViewById(R.id.listView);
			colorMapListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v,  int pst, long id) {
					CorePACSManager manger = CorePACSManager.getInstance();
					CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
					ImageInfo imgInfo = list[selectedIndex].get(currViewIndex[selectedIndex]); 					
					useColorMapping = CorePACSImage.useColorMapping(imgInfo.photometricinterpretation);
					// A palette choice applies only to images whose photometric interpretation
					// supports colour mapping. The current file is then decoded again with the
					// current level and width: raw decoding for raw content type 1, windowed JPEG
					// decoding for 8-bit, and plain JPEG decoding otherwise.
					if(useColorMapping){
						pacsImg[selectedIndex].setColorMapType(pst);
						String filePath = currImageFilePath[selectedIndex];
						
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
			colorMapPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					// Closing without Done undoes the preview by decoding again with the colour
					// type saved when the popup opened. The flag is then cleared for the next
					// time.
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
					isColorMapDone = false;
				}
			});
			
			// Initial images are loaded only when the manager already has a series list and a
			// non-empty image list. In that case both panes start from the current study's report.
			if(manager.getSeriesList() != null && manager.getImageList() != null && manager.getImageList().size() != 0){
				if(mamager.getCurrentStudyInfo().hasreport) {
						reportInfo[0] = mamager.getCurrReportInfo();
						reportInfo[1] = mamager.getCurrReportInfo();
				}
				
				list[0] = manager.getImageList();
				// Cine delay in milliseconds grows as the speed value falls. For example, a speed
				// of 1.0 gives 0.03*1000 = 30 ms, a speed of 0.5 gives (0.485+0.03)*1000 = 515 ms,
				// and a speed of 0 gives 1000 ms. This holds if the speed lies between 0 and 1.
				cineTimeDelay = (0.97f * (1 - speedBar[0].getSpeed()) + 0.03f) * 1000.0f;
				scrollTimeDelay = 3000.0f;
			} 
	}

}
