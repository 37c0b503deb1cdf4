/*
 * Builds a view that connects to a remote rendering session, shows the render view once connected,
 * and drives it through a two-page swipeable toolbar and three popup lists. init reads connection
 * data from the shared manager singleton and starts the connection. It then inflates the popups
 * and wires their item handlers. onConnected later creates the render view and enables the host's
 * tab bar again. Each user action becomes a queued command carrying one "Value" entry, usually
 * followed by a refresh of the render view when it exists. The remembered indexes in the fields
 * let each popup reopen with its earlier row highlighted.
 */
package com.telrevia.viewer3d;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.telrevia.R;
import com.telrevia.WorklistTabbarActivityListener;
import com.telrevia.adapter.Viewer3DListAdapter;
import com.telrevia.core.CorePACSManager;
import com.telrevia.core.dummy.CorePACS3DViewer;
import com.telrevia.network.PACSClientGetUserProfile;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;
import com.telrevia.view.ToolBarButton;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import calrinor.CalriNorKnownColor;
import calrinor.client.CommandResponseEventArgs;
import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;

/**
 * Uses the inherited context, framework, connect and disconnect members of its base view, and
 * listens for taps on the 2D and 3D tabs of the preset popup.
 */
public class ScribbleAppView extends CalriNorView implements
		View.OnClickListener {

	private String TAG = "ScribbleAppView";

	/**
	 * Holds the two toolbar pages; the flick arrows on each page switch between page 0 and page 1.
	 */
	private ViewPager mPager;
	private PagerAdapterClass pagerAdapterClass;

	private Button D2Btn;
	private Button D3Btn;

	private static final String CALRINOR_SERVER_URL = "http://203.0.113.20:8080/calrinor/app?name=Xelis";

	/**
	 * Labels loaded from string-array resources in init; their order must match the position
	 * switches in the item handlers, e.g. position 4 of the mode list sends a rendering type
	 * rather than a layout.
	 */
	private String mode[];
	private String preset2D[];
	private String preset3D[];
	private String rendering[];
	private String Thickness[];

	private int lastColor = 0;
	/**
	 * Highlighted row of the mode list; starts at 3, which the mode handler maps to Layout value
	 * 3.
	 */
	private int lastMenu = 3;
	/**
	 * 0 selects the Selector tool and 1 the Windowing tool; see setWindowing.
	 */
	private int lastWindowing = 0;
	/**
	 * Active preset tab, 1 for 2D and 2 for 3D; these equal the 2D and 3D action-sheet mode
	 * constants, so the preset button assigns it straight to actionSheet_mode.
	 */
	private int lastPresetSub1 = 1;
	private int lastPreset2D = 0;
	private int lastPreset3D = 0;
	/**
	 * Remembered thickness row for each rendering type, indexed by lastRenderingType, so switching
	 * type restores that type's thickness choice; with three slots the rendering list can have at
	 * most three rows.
	 */
	private int lastThickness[] = new int[3];
	private int lastRenderingType = 0;

	/**
	 * Starts true to match the overlay button being shown pressed in the pager adapter.
	 */
	private boolean isOverlay = true;

	private LinearLayout viewer;
	private ListView changeModeListview;
	private ListView thicknessViewListView;
	private ListView thicknessSubListview;
	ListView presetListView;

	private final boolean isTest = false;

	/**
	 * Render view created in onConnected.
	 */
	private CorePACS3DViewer view;
	private WorklistTabbarActivityListener listener;

	public ScribbleAppView(Context context) {
		super(context);
		init(context);
	}

	public ScribbleAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Sets the listener before init runs, so init can disable the viewer tab button; the other two
	 * constructors leave the listener null until setWorklistTabbarActivityListener is called.
	 */
	public ScribbleAppView(Context context, WorklistTabbarActivityListener lisetener){
		super(context);
		this.listener = lisetener;
		init(context);
	}

	/**
	 * Runs from every constructor. It starts the connection first, then loads labels, registers
	 * the color handler and builds the three popups with their list handlers, all before the
	 * render view exists.
	 */
	private void init(Context context){
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching and then added explicitly, so root becomes this view's single
		// child.
		View root = inflater.inflate(R.layout.main3d, this, false);

		this.viewer = (LinearLayout)root.findViewById(R.id.viewer);
		mPager = (ViewPager)root.findViewById(R.id.pager);
		pagerAdapterClass = new PagerAdapterClass(context);
		mPager.setAdapter(pagerAdapterClass);
		this.addView(root);

		for (int i = 0; i < lastThickness.length -1; i ++) {
			lastThickness[i] = 0;
		}

		// Reads everything from the shared manager, so the session, profile, study and series must
		// already be set there before this view is built.
		CorePACSManager corePacsManager = CorePACSManager.getInstance();
		Mobile3DParameters parameters = new Mobile3DParameters();
		PACSClientServerStoredInfo serverStoredInfo = corePacsManager.getServerStoredInfo();
		PACSClientGetUserProfile userProfile = corePacsManager.getUserProfile();
		// Disables the viewer tab while connecting; onConnected and mobile3DLibErrorDetected
		// enable the tab bar again.
		if (listener != null) {
			listener.setViewerTabbutton(false);
		}
		String thinClientServerAddress = null;
		if (serverStoredInfo.tcs_server != null && !serverStoredInfo.tcs_server.isEmpty()) {
			byte[] byteURL = serverStoredInfo.tcs_server.getBytes();
			// Appends a slash only when the address lacks one, so "host:8080" and "host:8080/"
			// both end up as "host:8080/calrinor/app?name=Xelis".
			if (byteURL[byteURL.length -1] == '/') {
				thinClientServerAddress = serverStoredInfo.tcs_server;
			} else {
				thinClientServerAddress = serverStoredInfo.tcs_server + "/";
			}
		}
		parameters.thinClientServerAddress = thinClientServerAddress + "calrinor/app?name=Xelis";
		parameters.internallicenseServerAddress = serverStoredInfo.license_server;
		parameters.externallicenseServerAddress = serverStoredInfo.external_license_server;
		parameters.xwadoServerAddress = corePacsManager.getServerURL();
		// Dereferences the series and study info directly, so both must be non-null at this point.
		parameters.seriesInstanceUid = corePacsManager.getSeriesInfo().uid;
		parameters.studyInstanceUid = corePacsManager.getCurrentStudyInfo().uid;
		parameters.userKey = userProfile.user_key;
		parameters.sessionKey = corePacsManager.getSessionKey();
		parameters.runtimeLicenseKey = serverStoredInfo.runtime_license_code;
		parameters.productCode = serverStoredInfo.license_product_code;
		// Requests a fixed 1280 by 1280 render size regardless of the device screen.
		parameters.width = 1280;
		parameters.height = 1280;
		// Connecting starts here, but the render view is created only later in onConnected, so
		// "view" stays null until then and every toolbar or list handler checks it before
		// view.refresh().
		this.connect(parameters);

		mode = getResources( ).getStringArray( R.array.modes);
		preset2D = getResources( ).getStringArray( R.array.preset_2d);
		preset3D = getResources( ).getStringArray( R.array.preset_3d);
		rendering = getResources( ).getStringArray( R.array.rendering_type);
		Thickness = getResources( ).getStringArray( R.array.thickness);

		// Keeps lastColor in step with the /ScribbleColor state value through ColorChangedHandler.
		framework.getState().getStateManager().addValueChangedHandler("/ScribbleColor", new ColorChangedHandler());

		Util.HLog("info", "IN onCreate");

		changeModePopupView = inflater.inflate(R.layout.modechangepopup, null);
		changeModeListview = (ListView)changeModePopupView.findViewById(R.id.listView);
		changeModeListview.setHorizontalFadingEdgeEnabled(false);
		changeModeListview.setHorizontalScrollBarEnabled(false);

		// The adapter is given lastMenu so row 3 starts highlighted, and setSelectionFromTop
		// scrolls that row to the top.
		Viewer3DListAdapter modeAdapter = new Viewer3DListAdapter(context, mode, lastMenu);
		changeModeListview.setAdapter(modeAdapter);
		changeModeListview.setSelectionFromTop(lastMenu, 0);

		changeModePopup = new PopupWindow(context);
		// An empty drawable background is set together with focusable and outside-touchable, which
		// lets a touch outside the popup dismiss it.
		changeModePopup.setBackgroundDrawable(new BitmapDrawable());
		changeModePopup.setContentView(changeModePopupView);
		changeModePopup.setTouchable(true);
		changeModePopup.setFocusable(true);
		changeModePopup.setOutsideTouchable(true);

		presetPopupView = inflater.inflate(R.layout.presetactionsheet,null);

		presetListView = (ListView)presetPopupView.findViewById(R.id.listView);
		presetListView.setHorizontalFadingEdgeEnabled(false);
		presetListView.setHorizontalScrollBarEnabled(false);
		D2Btn = (Button)presetPopupView.findViewById(R.id.D2Btn);
		D3Btn = (Button)presetPopupView.findViewById(R.id.D3Btn);

		D2Btn.setOnClickListener(this);
		D3Btn.setOnClickListener(this);

		presetPopup = new PopupWindow(context);
		presetPopup.setBackgroundDrawable(new BitmapDrawable());
		presetPopup.setContentView(presetPopupView);
		presetPopup.setTouchable(true);
		presetPopup.setFocusable(true);
		presetPopup.setOutsideTouchable(true);

		thicknessView = inflater.inflate(R.layout.thicknesspopup, null);

		thicknessViewListView = (ListView)thicknessView.findViewById(R.id.listView);
		thicknessSubListview = (ListView)thicknessView.findViewById(R.id.listView1);
		thicknessViewListView.setHorizontalFadingEdgeEnabled(false);
		thicknessViewListView.setHorizontalScrollBarEnabled(false);

		thicknessSubListview.setHorizontalFadingEdgeEnabled(false);
		thicknessSubListview.setHorizontalScrollBarEnabled(false);

		Viewer3DListAdapter renderingAdapter = new Viewer3DListAdapter(context, rendering, lastRenderingType);
		// The thickness list starts on the row remembered for the current rendering type, which is
		// row 0 at first.
		Viewer3DListAdapter thicknessAdapter = new Viewer3DListAdapter(context, Thickness, lastThickness[lastRenderingType]);

		renderingAdapter.isTransparentBG = true;
		thicknessAdapter.isTransparentBG = true;

		renderingAdapter.isThickness = true;

		thicknessViewListView.setAdapter(renderingAdapter);
		thicknessSubListview.setAdapter(thicknessAdapter);

		thicknessPopup = new PopupWindow(context);

		thicknessPopup.setBackgroundDrawable(new BitmapDrawable());
		thicknessPopup.setContentView(thicknessView);
		thicknessPopup.setTouchable(true);
		thicknessPopup.setFocusable(true);
		thicknessPopup.setOutsideTouchable(true);

		changeModeListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {

				String command = null;
				String value = null;

				// Acts only in mode-change mode, which the mode toolbar button sets when it opens
				// this popup.
				switch (actionSheet_mode) {
				case ActionSheet_Mode_ModeChange:
				{
					lastMenu = position;
					// Rows 0 to 3 send the same layout number, row 5 sends layout 4, and row 4
					// switches the rendering type to VRMIP; any other row leaves command null, so
					// nothing is sent but the row is still highlighted.
					switch (position) {
					case 0:
						command = "Layout";
						value = "0";
						break;
					case 1:
						command = "Layout";
						value = "1";
						break;
					case 2:
						command = "Layout";
						value = "2";
						break;
					case 3:
						command = "Layout";
						value = "3";
						break;
					case 5:
						command = "Layout";
						value = "4";
						break;
					case 4:
						command = "RenderingType";
						value = "VRMIP";
						break;
					}

					sendQueueCommand(command, value);
					if (view != null) {
						view.refresh();
					}
					lastMenu = position;
					((Viewer3DListAdapter)parent.getAdapter()).selectedIndex = position;
					((Viewer3DListAdapter)parent.getAdapter()).notifyDataSetChanged();
				}
				break;
				}
			}

		});

		// Handles both preset tabs; actionSheet_mode, set by the preset button or the 2D/3D tabs,
		// picks which table maps the row to a preset path.
		presetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				String value = null;

				switch (actionSheet_mode) {
				case ActionSheet_Mode_WWLPreSet2D:
				{
					// Choosing a preset also switches to the Windowing tool, so a Tool command is
					// queued before the Preset command.
					lastWindowing = 1;
					pagerAdapterClass.setWindowing(lastWindowing);
					lastPreset2D = position;

					// Ten 2D presets by row; a row past 9 leaves value null, so sendQueueCommand
					// sends nothing.
					switch (position) {
					case 0:
						value = "2D/CT/Abdomen";
						break;
					case 1:
						value = "2D/CT/Angio";
						break;
					case 2:
						value = "2D/CT/Bone";
						break;
					case 3:
						value = "2D/CT/Brain";
						break;
					case 4:
						value = "2D/CT/Crane";
						break;
					case 5:
						value = "2D/CT/Extremity";
						break;
					case 6:
						value = "2D/CT/Lung";
						break;
					case 7:
						value = "2D/CT/Mediastinum";
						break;
					case 8:
						value = "2D/CT/Pelvis";
						break;
					case 9:
						value = "2D/CT/Spine";
						break;
					}

					sendQueueCommand("Preset", value);

					if (view != null) {
						view.refresh();
					}
					((Viewer3DListAdapter)parent.getAdapter()).selectedIndex = position;
					((Viewer3DListAdapter)parent.getAdapter()).notifyDataSetChanged();
					lastPreset2D = position;
				}
				break;
				case ActionSheet_Mode_WWLPreSet3D:
				{
					lastWindowing = 1;
					pagerAdapterClass.setWindowing(lastWindowing);
					lastPreset3D = position;

					// Fourteen 3D presets by row; rows 3 and 10 send the same path, and a row past
					// 13 sends nothing.
					switch (lastPreset3D) {
					case 0:
						value = "3D/CT/Abdomen/Abdomen VR";
						break;
					case 1:
						value = "3D/CT/Extremities/artery+calcium2";
						break;
					case 2:
						value = "3D/CT/Brain/Brain CTA";
						break;
					case 3:
						value = "3D/CT/Cardiac/Heart Default";
						break;
					case 4:
						value = "3D/CT/Cardiac/Heart2";
						break;
					case 5:
						value = "3D/CT/Colon/VR-TTP";
						break;
					case 6:
						value = "3D/CT/Cardiac/Lung+Cardiac";
						break;
					case 7:
						value = "3D/CT/Colon/Colon-VR-Normal";
						break;
					case 8:
						value = "3D/CT/Bone/Pelvic_Bone";
						break;
					case 9:
						value = "3D/CT/Bone/Ankle Implant";
						break;
					case 10:
						value = "3D/CT/Cardiac/Heart Default";
						break;
					case 11:
						value = "3D/CT/Bone/Varicose Vein";
						break;
					case 12:
						value = "3D/CT/Bronchoscopy/Brochoscopy";
						break;
					case 13:
						value = "3D/MR/Unfiled/MRA_Golden";
						break;
					}
					Util.HLog("info", "Preset = " + value);
					sendQueueCommand("Preset", value);
					if (view != null) {
						view.refresh();
					}
					((Viewer3DListAdapter)parent.getAdapter()).selectedIndex = position;
					((Viewer3DListAdapter)parent.getAdapter()).notifyDataSetChanged();
				}
				break;
				}
			}
		});

		// Unlike the other lists, this handler does not check actionSheet_mode and sends the row's
		// label text unchanged as the rendering type.
		thicknessViewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String value = rendering[position];

				sendQueueCommand( "RenderingType", value);

				if (view != null) {
					view.refresh();
				}
				// After recording the new type, the thickness list is highlighted and scrolled to
				// that type's remembered row, e.g. if row 2 was chosen earlier while type 1 was
				// active, picking type 1 again shows row 2.
				lastRenderingType = position;
				((Viewer3DListAdapter)parent.getAdapter()).selectedIndex = position;
				((Viewer3DListAdapter)parent.getAdapter()).notifyDataSetChanged();

				((Viewer3DListAdapter)thicknessSubListview.getAdapter()).selectedIndex = lastThickness[lastRenderingType];
				((Viewer3DListAdapter)thicknessSubListview.getAdapter()).notifyDataSetChanged();
				thicknessSubListview.setSelectionFromTop(lastThickness[lastRenderingType], 0);
			}
		});

		thicknessSubListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Util.HLog("info", "thicknessSubListview.setOnItemClickListener(new OnItemClickListener() {");
				// StringTokenizer treats each character of "mm" as a delimiter, so a label such as
				// "5mm" yields "5"; the label must start with its number for the first token to be
				// that number.
				StringTokenizer st = new StringTokenizer(Thickness[position], "mm");
				String value = st.nextToken();

				sendQueueCommand("Thickness", value);
				if (view != null) {
					view.refresh();
				}
				// Stored per rendering type so the rendering handler can restore it when that type
				// is chosen again.
				lastThickness[lastRenderingType] = position;
				((Viewer3DListAdapter)parent.getAdapter()).selectedIndex = position;
				((Viewer3DListAdapter)parent.getAdapter()).notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Resizes the render view if it exists and dismisses all three popups, whose sizes and
	 * positions were worked out for the old screen layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (view != null) {
			view.resize();
		}
		
		Util.HLog("info", "IN onConfigurationChanged");
		changeModePopup.dismiss();
		presetPopup.dismiss();
		thicknessPopup.dismiss();
	}

	/**
	 * Views get no destroy callback from the platform, so the host must call this to close the
	 * connection that init opened.
	 */
	public void onDestroy() {
		Util.HLog("info", "IN onDestroy");
		this.disconnect();
	}

	/**
	 * Receives changes of the /ScribbleColor value registered in init.
	 */
	private class ColorChangedHandler implements EventHandler<ValueChangedEventArgs> {

		@Override
		public void invoke(Object source, ValueChangedEventArgs args) {
			// lastColor records the ordinal of the CalriNorKnownColor whose name matches the new
			// value, ignoring case; if no name matches, the earlier value is kept.
			CalriNorKnownColor knownColor[] = CalriNorKnownColor.values();

			for(int i=0; i<knownColor.length; i++)
			{
				if (knownColor[i].name().equalsIgnoreCase(args.getNewValue())) {
					lastColor = i;
				}
			}
		}
	}

	/**
	 * Queues a command whose data map holds only the "Value" entry, and does nothing when command
	 * or value is null, which is how unmatched list rows are dropped. The response handler is
	 * empty, so replies and failures are not acted on here.
	 */
	private void sendQueueCommand(String command, String value) {
		if (command != null && value != null) {
			Map<String, Object> commandData = new HashMap<String, Object>();
			commandData.put("Value", value);
			framework.getWebClient().queueCommand(command, commandData, new EventHandler<CommandResponseEventArgs>() {
				@Override
				public void invoke(Object sender, CommandResponseEventArgs e) {
				}
			});
		}
	}

	/**
	 * Values of actionSheet_mode; 1 and 2 double as lastPresetSub1 values, and the thickness
	 * button sets the Rendering value, though the rendering and thickness list handlers do not
	 * check the mode.
	 */
	private static final int ActionSheet_Mode_ModeChange = 0;
	private static final int ActionSheet_Mode_WWLPreSet2D = 1;
	private static final int ActionSheet_Mode_WWLPreSet3D = 2;
	private static final int ActionSheet_Mode_Rendering = 3;
	private static final int ActionSheet_Mode_Thickness = 4;
	/**
	 * Set when a toolbar button opens a popup or a preset tab is tapped; the mode and preset list
	 * handlers switch on it.
	 */
	private int actionSheet_mode;

	private PopupWindow presetPopup;
	private PopupWindow changeModePopup;
	private PopupWindow thicknessPopup;

	View changeModePopupView = null;
	View presetPopupView = null;
	private View thicknessView = null;
	private Spinner presetSpinner;

	/**
	 * Runs once the connection is up. It turns on client command filtering, creates the render
	 * view and places it in the viewer layout, then enables the host tab bar again.
	 */
	@Override
	protected void onConnected() {

		Util.HLog("info", "devuser onConnected ");

		framework.getState().setValue("/CalriNor/ClientCommandFiltering", true);
		view = new CorePACS3DViewer(context, framework);
		view.setViewName("RenderViewP");

		// From here on the refresh calls in the handlers reach the render view; before this they
		// are skipped.
		this.viewer.addView(view);
		if(listener != null){
			listener.setTabbarbuttonEnable(true);
		}
	}

	/**
	 * Each preset tab gives presetListView a new adapter over that tab's labels with its
	 * remembered row, swaps the tab backgrounds, and sets actionSheet_mode so the list handler
	 * uses the matching preset table. Nothing is sent until a row is tapped.
	 */
	@Override
	public void onClick(View v) {

		if (v == D2Btn) {
			lastPresetSub1 = 1;
			actionSheet_mode = ActionSheet_Mode_WWLPreSet2D;
			Viewer3DListAdapter presetAdapter = new Viewer3DListAdapter(context, preset2D, lastPreset2D);
			presetListView.setAdapter(presetAdapter);
			D2Btn.setBackgroundResource(R.drawable.btn_preset_select_left);
			D3Btn.setBackgroundResource(R.drawable.btn_preset_unselect_right);

		} else if (v == D3Btn) {
			lastPresetSub1 = 2;
			actionSheet_mode = ActionSheet_Mode_WWLPreSet3D;

			Viewer3DListAdapter presetAdapter = new Viewer3DListAdapter(context, preset3D, lastPreset3D);
			presetListView.setAdapter(presetAdapter);


			D2Btn.setBackgroundResource(R.drawable.btn_preset_unselect_left);
			D3Btn.setBackgroundResource(R.drawable.btn_preset_select_right);
		}
	}

	/**
	 * Supplies two fixed pages to mPager, main tools at position 0 and orientation buttons at
	 * position 1, each inflated once in the constructor and reused. It also handles every toolbar
	 * click, reaching the outer view's fields and popups directly.
	 */
	public class PagerAdapterClass extends PagerAdapter implements View.OnClickListener {
		private Context context;
		private LayoutInflater layoutInflater;
		private ToolBarButton modechangeBtn;
		private ToolBarButton overlaybtn;
		private ToolBarButton windowingBnt;
		private ToolBarButton presetBtn;
		private ToolBarButton thicknessBtn;
		private ToolBarButton resetBtn;
		private LinearLayout mainToolbar;
		private ToolBarButton icon_orentation_h_btn;
		private ToolBarButton icon_orentation_f_btn;
		private ToolBarButton icon_orentation_a_btn;
		private ToolBarButton icon_orentation_p_btn;
		private ToolBarButton icon_orentation_l_btn;
		private ToolBarButton icon_orentation_r_btn;
		private LinearLayout subToolbar;
		private ImageView flicking_left;
		private ImageView flicking_right;

		public PagerAdapterClass(Context c){
			super();
			context = c;

			layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toolbar = layoutInflater.inflate(R.layout.mainmenu_fragment, null);

			modechangeBtn =  (ToolBarButton)toolbar.findViewById(R.id.modechangeBtn);
			overlaybtn = 	 (ToolBarButton)toolbar.findViewById(R.id.overlay);
			windowingBnt =   (ToolBarButton)toolbar.findViewById(R.id.windowingBnt);
			presetBtn =      (ToolBarButton)toolbar.findViewById(R.id.presetBtn);
			thicknessBtn =   (ToolBarButton)toolbar.findViewById(R.id.thicknessBtn);
			resetBtn =       (ToolBarButton)toolbar.findViewById(R.id.resetBtn);
			flicking_left = (ImageView)toolbar.findViewById(R.id.flicking);

			// image slots: 0 = disabled, 1 = normal, 2 = touched
			modechangeBtn.setImage(R.drawable.icon_mode_change_dis, 0);
			modechangeBtn.setImage(R.drawable.icon_mode_change_nor, 1);
			modechangeBtn.setImage(R.drawable.icon_mode_change_touch, 2);
			overlaybtn.setImage(R.drawable.icon_overlay_dis, 0);
			overlaybtn.setImage(R.drawable.icon_overlay_nor, 1);
			overlaybtn.setImage(R.drawable.icon_overlay_touch, 2);
			// Starts pressed to match isOverlay being true.
			overlaybtn.setPressedEx(true);
			windowingBnt.setImage(R.drawable.icon_windowing_dis, 0);
			windowingBnt.setImage(R.drawable.icon_windowing_nor, 1);
			windowingBnt.setImage(R.drawable.icon_windowing_touch, 2);
			presetBtn.setImage(R.drawable.icon_wwl_preset_dis, 0);
			presetBtn.setImage(R.drawable.icon_wwl_preset_nor, 1);
			presetBtn.setImage(R.drawable.icon_wwl_preset_touch, 2);
			thicknessBtn.setImage(R.drawable.icon_thickness_dis, 0);
			thicknessBtn.setImage(R.drawable.icon_thickness_nor, 1);
			thicknessBtn.setImage(R.drawable.icon_thickness_touch, 2);
			resetBtn.setImage(R.drawable.icon_reset_dis, 0);
			resetBtn.setImage(R.drawable.icon_reset_nor, 1);
			resetBtn.setImage(R.drawable.icon_reset_touch, 2);
			
			flicking_left.setImageResource(R.drawable.icon_flicking_left);

			modechangeBtn.setOnClickListener(this);
			overlaybtn.setOnClickListener(this);
			windowingBnt.setOnClickListener(this);
			presetBtn.setOnClickListener(this);
			thicknessBtn.setOnClickListener(this);
			resetBtn.setOnClickListener(this);
			flicking_left.setOnClickListener(this);

			mainToolbar =(LinearLayout) toolbar;

			View toolbar2 = layoutInflater.inflate(R.layout.submenu_fragment, null);

			icon_orentation_h_btn = 	(ToolBarButton)toolbar2.findViewById(R.id.icon_orentation_h_btn);
			icon_orentation_f_btn = 	(ToolBarButton)toolbar2.findViewById(R.id.icon_orentation_f_btn);
			icon_orentation_a_btn = 	(ToolBarButton)toolbar2.findViewById(R.id.icon_orentation_a_btn);
			icon_orentation_p_btn = 	(ToolBarButton)toolbar2.findViewById(R.id.icon_orentation_p_btn);
			icon_orentation_l_btn = 	(ToolBarButton)toolbar2.findViewById(R.id.icon_orentation_l_btn);
			icon_orentation_r_btn = 	(ToolBarButton)toolbar2.findViewById(R.id.icon_orentation_r_btn);
			flicking_right = (ImageView)toolbar2.findViewById(R.id.flicking_right);
			
			// Orientation buttons get only the normal and touched images, with no disabled image.
			icon_orentation_h_btn.setImage(R.drawable.icon_orientation_h_nor, 1);
			icon_orentation_h_btn.setImage(R.drawable.icon_orientation_h_touch, 2);
			icon_orentation_f_btn.setImage(R.drawable.icon_orientation_f_nor, 1);
			icon_orentation_f_btn.setImage(R.drawable.icon_orientation_f_touch, 2);
			icon_orentation_a_btn.setImage(R.drawable.icon_orientation_a_nor, 1);
			icon_orentation_a_btn.setImage(R.drawable.icon_orientation_a_touch, 2);
			icon_orentation_p_btn.setImage(R.drawable.icon_orientation_p_nor, 1);
			icon_orentation_p_btn.setImage(R.drawable.icon_orientation_p_touch, 2);
			icon_orentation_l_btn.setImage(R.drawable.icon_orientation_l_nor, 1);
			icon_orentation_l_btn.setImage(R.drawable.icon_orientation_l_touch, 2);
			icon_orentation_r_btn.setImage(R.drawable.icon_orientation_r_nor, 1);
			icon_orentation_r_btn.setImage(R.drawable.icon_orientation_r_touch, 2);
			
			flicking_right.setImageResource(R.drawable.icon_flicking_right);
			
			icon_orentation_h_btn.setOnClickListener(this);
			icon_orentation_f_btn.setOnClickListener(this);
			icon_orentation_a_btn.setOnClickListener(this);
			icon_orentation_p_btn.setOnClickListener(this);
			icon_orentation_l_btn.setOnClickListener(this);
			icon_orentation_r_btn.setOnClickListener(this);
			flicking_right.setOnClickListener(this);
			
			flicking_right = (ImageView)toolbar2.findViewById(R.id.flicking_right);
			subToolbar = (LinearLayout) toolbar2;
		}

		@Override
		public int getCount() {
			// Always two pages; instantiateItem treats any position other than 0 as the second.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * Adds the prebuilt page to the pager and returns it as the key, which isViewFromObject
		 * compares by identity.
		 */
		@Override
		public Object instantiateItem(View pager, int position){
			if (position == 0) {
				((ViewPager)pager).addView(this.mainToolbar, 0);
				return this.mainToolbar;
			} else {
				((ViewPager)pager).addView(this.subToolbar, 0);
				return this.subToolbar;
			}
		}

		@Override
		public void destroyItem(View pager, int arg1, Object view) {

			((ViewPager)pager).removeView((View)pager);
		}

		@Override
		public void onClick(View v) {
			// Sizes the popup to 103 by 194 dp in pixels, with its left edge at the button's left
			// and its top offset by the parent bar's height, e.g. a button at screen (40, 0) in a
			// 60-pixel bar opens the popup at (40, 60).
			if ( v == modechangeBtn ) {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				Resources r = getResources();
				float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 103, r.getDisplayMetrics());
				float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 194, r.getDisplayMetrics());
				changeModePopup.setWidth((int)width);
				changeModePopup.setHeight((int)height);
				float xPosition = location[0];
				float yPosition = location[1] + ((View)v.getParent()).getHeight();
				changeModePopup.showAtLocation(v, Gravity.NO_GRAVITY, (int)xPosition, (int)yPosition);
				actionSheet_mode = ActionSheet_Mode_ModeChange;
			} else if (v == overlaybtn) {
				// Sends "0" to turn the overlay off while it is on and "1" to turn it on, updates
				// the button's pressed look, then flips isOverlay.
				String value = isOverlay ? "0" : "1";
				if (isOverlay) {
					overlaybtn.setPressedEx(false);
				} else {
					overlaybtn.setPressedEx(true);
				}

				sendQueueCommand("Overlay", value);

				if (view != null) {
					view.refresh();
				}

				isOverlay = isOverlay ? false : true;
			} else if (v == windowingBnt) {
				// Toggles between 0 and 1 before calling setWindowing, which does not store the
				// value itself.
				if (lastWindowing == 0) {
					lastWindowing = 1;
				} else {
					lastWindowing = 0;
				}
				setWindowing(lastWindowing);
				if (view != null) {
					view.refresh();
				}
			} else if (v == presetBtn) {
				// Rebuilds the preset list for the active tab so it highlights and scrolls to that
				// tab's remembered row.
				if (lastPresetSub1 == 1) {
					Viewer3DListAdapter presetAdapter = new Viewer3DListAdapter(context, preset2D, lastPreset2D);
					presetListView.setAdapter(presetAdapter);
					presetListView.setSelectionFromTop(lastPreset2D, 0);

					D2Btn.setBackgroundResource(R.drawable.btn_preset_select_left);
					D3Btn.setBackgroundResource(R.drawable.btn_preset_unselect_right);
				} else if (lastPresetSub1 == 2) {
					Viewer3DListAdapter presetAdapter = new Viewer3DListAdapter(context, preset3D, lastPreset3D);
					presetListView.setAdapter(presetAdapter);
					presetListView.setSelectionFromTop(lastPreset3D, 0);

					D2Btn.setBackgroundResource(R.drawable.btn_preset_unselect_left);
					D3Btn.setBackgroundResource(R.drawable.btn_preset_select_right);
				}

				int screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
				int screenHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();

				// The popup takes this view's full width and half its height, placed at the left
				// edge with its bottom on the screen bottom: a 1000-pixel-high view on a
				// 1200-pixel screen gives a 500-pixel popup at y 700.
				presetPopup.setWidth(getWidth());
				presetPopup.setHeight(getHeight()/2);
				float xPosition = 0;
				float yPosition = screenHeight - presetPopup.getHeight();

				presetPopup.showAtLocation(v, Gravity.NO_GRAVITY, (int)xPosition, (int)yPosition);
				// lastPresetSub1 of 1 or 2 equals the 2D or 3D mode constant, so the list handler
				// knows which table to use.
				actionSheet_mode = lastPresetSub1;

			} else if (v == thicknessBtn) {
				int[] location = new int [2];
				v.getLocationOnScreen(location);
				Resources r = getResources();
				float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 187, r.getDisplayMetrics());
				float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 159, r.getDisplayMetrics());
				thicknessPopup.setWidth((int)width);
				thicknessPopup.setHeight((int)height);
				// Centers the popup under the button using half the button's height as the offset
				// to its middle, e.g. x 200, height 80 and a 300-pixel popup give 200 + 40 - 150 =
				// 90.
				float xPosition = location[0] + v.getHeight()/2 - thicknessPopup.getWidth()/2;
				float yPosition = location[1] + ((View)v.getParent()).getHeight();
				thicknessPopup.showAtLocation(v, Gravity.NO_GRAVITY, (int)xPosition, (int)yPosition);
				actionSheet_mode = ActionSheet_Mode_Rendering;
			} else if (v == resetBtn) {
				// Queues a Reset command with false as its data, then resets the render view
				// locally.
				framework.getWebClient().queueCommand("Reset", false);
				view.reset();
			} else if(v == flicking_left){
				mPager.setCurrentItem(1);
			} else if(v == icon_orentation_h_btn){
				// Orientation buttons only queue commands and, unlike the other actions, do not
				// refresh the render view.
				sendQueueCommand("Orientation","Head");
			} else if(v == icon_orentation_f_btn){
				sendQueueCommand("Orientation","Foot");
			} else if(v == icon_orentation_a_btn){
				sendQueueCommand("Orientation","Anterior");
			} else if(v == icon_orentation_p_btn){
				sendQueueCommand("Orientation","Posterior");
			} else if(v == icon_orentation_r_btn){
				sendQueueCommand("Orientation","Right");
			} else if(v == icon_orentation_l_btn){
				sendQueueCommand("Orientation","Left");
			} else if(v == flicking_right){
				mPager.setCurrentItem(0);
			}
		}
		/**
		 * Value 0 selects the Selector tool and any other value the Windowing tool; it updates the
		 * button's pressed look and queues a Tool command, but callers must set lastWindowing
		 * themselves.
		 */
		public void setWindowing(int windowing) {
			String value = "";

			if (windowing == 0) {
				value = "Selector";
				windowingBnt.setPressedEx(false);
			} else {
				value = "Windowing";
				windowingBnt.setPressedEx(true);
			}

			sendQueueCommand("Tool", value);
		}
	}

	/**
	 * Shows the error code as a dialog and enables the tab bar that init disabled; with no
	 * listener nothing happens.
	 */
	@Override
	protected void mobile3DLibErrorDetected(int error){
		if(listener != null){
			listener.showDialog(error);
			listener.setTabbarbuttonEnable(true);
		}
	}
	
	/**
	 * Maps event 0 to dialog 90011 and event -20038 to dialog 20; any other event shows nothing.
	 */
	@Override
	protected void mobile3DLibShowDialog(int event){
		if(event == 0) {
			listener.showDialog(90011);
		} else if( event == -20038 ){
			listener.showDialog(20);
		}
	}
	
	/**
	 * Removes the dialog that mobile3DLibShowDialog shows for the same event.
	 */
	@Override
	protected void mobile3DLibdRemoveDialog(int event){
		if(event == 0) {
			listener.removeDialog(90011);
		} else if( event == -20038 ){
			listener.removeDialog(20);
		}
	}
	
	
	/**
	 * Sets or replaces the listener after construction; init has already run by then, so its
	 * disabling of the viewer tab is not repeated for a listener set here.
	 */
	public void setWorklistTabbarActivityListener(WorklistTabbarActivityListener lisetener){
		this.listener = lisetener;
	}
	
}
