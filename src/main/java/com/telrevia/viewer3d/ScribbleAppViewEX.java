/*
 * Builds a touch screen for viewing a 3D medical volume on top of a remote-rendering base view. It
 * inflates a layout with a two-page toolbar pager, fills a Mobile3DParameters object from the
 * server, study and session data held by the CorePACSManager singleton, and then connects. Toolbar
 * buttons and three popup lists turn user choices into key/value commands, which sendQueueCommand
 * queues on the inherited framework's web client; the render view is then refreshed. The render
 * view exists only after onConnected, so it is null until then. Several "last…" fields hold
 * selection state shared by the outer class, the pager adapter and the list listeners, and
 * actionSheet_mode, set when a popup opens, decides which branch a list click takes.
 */
package com.telrevia.viewer3d;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.telrevia.FlipsideActivityListener;
import com.telrevia.R;
import com.telrevia.adapter.Viewer3DListAdapter;
import com.telrevia.core.CorePACSManager;
import com.telrevia.core.dummy.CorePACS3DViewer;
import com.telrevia.network.PACSClient3DViewer;
import com.telrevia.network.PACSClientGetUserProfile;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;
import com.telrevia.view.ToolBarButton;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import calrinor.CalriNorKnownColor;
import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;

/**
 * Serves as the click listener for the 2D and 3D tab buttons of the preset popup;
 * PagerAdapterClass handles every other toolbar button.
 */
public class ScribbleAppViewEX extends CalriNorView implements View.OnClickListener {

    private String TAG = "ScribbleAppViewEX";

    /**
     * The url of the CalriNor server
     */
    private static final String CALRINOR_SERVER_URL = "http://203.0.113.10:8080/calrinor/app?name=Xelis";

    /**
     * Created in onConnected and null before it, which is why most click handlers check it before
     * calling refresh.
     */
    private CorePACS3DViewer view;

    /**
     * Index into CalriNorKnownColor.values() of the current scribble color, kept up to date by
     * ColorChangedHandler.
     */
    private int lastColor = 0;
    /**
     * Row of the mode list shown as selected; starting at 3 makes the mode popup first highlight
     * and scroll to the row that sends Layout "3".
     */
    private int lastMenu = 3;
    /**
     * 0 selects the "Selector" tool and 1 the "Windowing" tool; the windowing button toggles it
     * and any preset pick forces it to 1.
     */
    private int lastWindowing = 0;
    /**
     * Visible preset tab, 1 for 2D and 2 for 3D; these values equal ActionSheet_Mode_WWLPreSet2D
     * and ActionSheet_Mode_WWLPreSet3D, so the preset button copies it straight into
     * actionSheet_mode.
     */
    private int lastPresetSub1 = 1;
    /**
     * Remembered row of the 2D preset list, used to preselect and scroll to it when the list is
     * rebuilt.
     */
    private int lastPreset2D = 0;
    /**
     * Remembered row of the 3D preset list, used in the same way as lastPreset2D.
     */
    private int lastPreset3D = 0;
    /**
     * Remembered thickness row for each rendering type, indexed by lastRenderingType, so each
     * rendering type keeps its own thickness choice; it has slots for rendering rows 0 to 2.
     */
    private int lastThickness[] = new int[3];
    /**
     * Row last picked in the rendering-type list; it selects which lastThickness slot the
     * thickness list reads and writes.
     */
    private int lastRenderingType = 0;
    /**
     * Tracks whether the overlay is on; it starts true to match the overlay button, which the
     * pager adapter creates already pressed.
     */
    private boolean isOverlay = true;

    /**
     * Label arrays loaded from resources in init; a list row index is also the index into the
     * matching array.
     */
    private String[] mode;
    private String[] preset2D;
    private String[] preset3D;
    /**
     * Entries are sent unchanged as the "RenderingType" value.
     */
    private String[] rendering;
    /**
     * Entries are parsed down to the text before the first 'm' before being sent as "Thickness".
     */
    private String[] Thickness;

    /**
     * Pages between the main toolbar (page 0) and the orientation toolbar (page 1).
     */
    private ViewPager mPager;
    private PagerAdapterClass pagerAdapterClass;
    private Button D2Btn, D3Btn;
    private Spinner presetSpinner;
    private LinearLayout mainToolbar;

    /**
     * fullScrnBtn hides the top toolbar and shows fullScrnBtn1; fullScrnBtn1 brings the toolbar
     * back and hides itself.
     */
    private ToolBarButton fullScrnBtn, fullScrnBtn1;
    private ImageButton myfolderBtn;
    private ImageButton viewerBtn;
    private ImageButton helpBtn;
    private ImageButton exitBtn;

    /**
     * Only the three-argument constructor sets this; the other two constructors leave it null.
     */
    private FlipsideActivityListener listener;

    private LinearLayout viewer;

    private PopupWindow changeModePopup;
    private ListView changeModeListview;
    private PopupWindow presetPopup;
    private PopupWindow thicknessPopup;

    private ListView thicknessViewListView;
    private ListView thicknessSubListview;
    ListView presetListView;

    /**
     * Values for actionSheet_mode; the mode and preset list listeners switch on it to choose how a
     * row index is read.
     */
    private static final int ActionSheet_Mode_ModeChange = 0; // 0
    private static final int ActionSheet_Mode_WWLPreSet2D = 1; // 1
    private static final int ActionSheet_Mode_WWLPreSet3D = 2; // 2
    private static final int ActionSheet_Mode_Rendering = 3; // 3
    private static final int ActionSheet_Mode_Thickness = 4; // 4

    /**
     * Set when the mode or preset popup is opened or a preset tab is tapped, so a later row click
     * is read against the table of the popup the user last opened.
     */
    private int actionSheet_mode = 0;

    int res;

    /**
     * Each constructor ends in init, which builds the UI and starts the connection.
     */
    public ScribbleAppViewEX(Context context) {
        super(context);

        init(context);
    }

    public ScribbleAppViewEX(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    /**
     * Keeps the activity callback that the viewer, help and exit buttons, and the dialog hooks,
     * call into.
     */
    public ScribbleAppViewEX(Context context, FlipsideActivityListener lisetener) {
        super(context);
        this.listener = lisetener;
        init(context);
    }

    /**
     * Inflates and wires the layout, connects using the session's server data, then builds the
     * three popups and their list listeners. The viewer container and the four top buttons, which
     * onConnected touches, are assigned before connect is called, so they are ready whenever
     * onConnected runs.
     */
    private void init(Context context) {
        this.context = context;

        // Starts the remembered thickness rows at the first list entry.
        for (int i = 0; i < lastThickness.length - 1; i++) {
            lastThickness[i] = 0;
        }

        /* ClientCommandFiltering */
        framework.getState().setValue("/CalriNor/ClientCommandFiltering", true);

        // The layout is inflated without attaching it, so it can be wired fully before addView
        // puts it into this view.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.main3d, this, false);

        // Empty container that receives the render view in onConnected.
        viewer = (LinearLayout) v.findViewById(R.id.viewer);

        mPager = (ViewPager) v.findViewById(R.id.pager);
        // The adapter builds both toolbar pages in its constructor, so every page button exists
        // before the first page is shown.
        pagerAdapterClass = new PagerAdapterClass(context);
        mPager.setAdapter(pagerAdapterClass);

        mainToolbar = (LinearLayout) v.findViewById(R.id.toolbar);
        fullScrnBtn = (ToolBarButton) v.findViewById(R.id.fullScrnBtn);
        // Fills the button's three image slots, in order, with the _dis, _normal and _touch
        // drawables.
        fullScrnBtn.setImage(R.drawable.full_screen_dis1, 0);
        fullScrnBtn.setImage(R.drawable.full_screen_normal1, 1);
        fullScrnBtn.setImage(R.drawable.full_screen_touch1, 2);
        // The listener reads fullScrnBtn1 when it is clicked, so that field may be assigned below,
        // after this listener is set.
        fullScrnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainToolbar.setVisibility(View.GONE);
                fullScrnBtn1.setVisibility(View.VISIBLE);
            }
        });

        fullScrnBtn1 = (ToolBarButton) v.findViewById(R.id.fullScrnBtn1);
        fullScrnBtn1.setImage(R.drawable.full_screen_dis, 0);
        fullScrnBtn1.setImage(R.drawable.full_screen_normal, 1);
        fullScrnBtn1.setImage(R.drawable.full_screen_touch, 2);
        fullScrnBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainToolbar.setVisibility(View.VISIBLE);
                fullScrnBtn1.setVisibility(View.GONE);
            }
        });

        myfolderBtn = (ImageButton) v.findViewById(R.id.myfolderBtn);
        // The four top buttons stay disabled until onConnected, or a library error, enables them.
        myfolderBtn.setEnabled(false);
        viewerBtn = (ImageButton) v.findViewById(R.id.viewerBtn);
        viewerBtn.setEnabled(false);
        viewerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showPACSViewerNOChange();
            }
        });

        helpBtn = (ImageButton) v.findViewById(R.id.helpBtn);
        helpBtn.setEnabled(false);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showHelpViewer();
            }
        });
        exitBtn = (ImageButton) v.findViewById(R.id.exitBtn);
        exitBtn.setEnabled(false);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showDialog(5);
            }
        });

        mainToolbar = (LinearLayout) v.findViewById(R.id.toolbar);

        addView(v);

        // Process-wide singleton holding the current server settings, user profile, session and
        // selected study and series.
        CorePACSManager manager = CorePACSManager.getInstance();
        Mobile3DParameters parameters = new Mobile3DParameters();
        PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
        PACSClientGetUserProfile UserProfile = manager.getUserProfile();

        new PACSClient3DViewer();

        String url = null;

        // The server address gets a trailing slash only when it lacks one, so "host/" and "host"
        // both lead to "host/calrinor/app?name=Xelis".
        if (serverInfo.tcs_server != null && !serverInfo.tcs_server.isEmpty()) {
            // Reads the final encoded byte to tell whether the address already ends in a slash.
            byte[] data = serverInfo.tcs_server.getBytes();
            if (data[(data.length - 1)] == '/')
                url = serverInfo.tcs_server;
            else
                url = serverInfo.tcs_server + "/";
        }

        parameters.thinClientServerAddress = url + "calrinor/app?name=Xelis";

        Util.HLog("info", "jdoe tcsserver " +parameters.thinClientServerAddress);

        // Internal and external license servers are passed as-is; the base view decides how they
        // are used.
        parameters.internallicenseServerAddress = serverInfo.license_server;
        parameters.externallicenseServerAddress = serverInfo.external_license_server;

        parameters.xwadoServerAddress = manager.getServerURL();
        // Series and study UIDs say which data set the remote side renders.
        parameters.seriesInstanceUid = manager.getSeriesInfo().uid;
        parameters.studyInstanceUid = manager.getCurrentStudyInfo().uid;
        parameters.userKey = UserProfile.user_key;
        parameters.sessionKey = manager.getSessionKey();
        parameters.runtimeLicenseKey = serverInfo.runtime_license_code;
        parameters.productCode = serverInfo.license_product_code;
        // Requests a fixed 1280 by 1280 render size, whatever the screen size.
        parameters.width = 1280;
        parameters.height = 1280;

        // Starts the base view's connection; success is reported through onConnected and library
        // failures through mobile3DLibErrorDetected.
        connect(parameters);

        // Loaded after connect, but the list listeners that read these arrays only run on user
        // taps, once init has returned.
        mode = getResources().getStringArray(R.array.modes);
        preset2D = getResources().getStringArray(R.array.preset_2d);
        preset3D = getResources().getStringArray(R.array.preset_3d);
        rendering = getResources().getStringArray(R.array.rendering_type);
        Thickness = getResources().getStringArray(R.array.thickness);

        // Registers ColorChangedHandler to run whenever the shared state value "/ScribbleColor"
        // changes.
        framework.getState().getStateManager()
                .addValueChangedHandler("/ScribbleColor", new ColorChangedHandler());

        Util.HLog("info", "IN onCreate");

        // Builds the mode-change popup: a list of mode labels with lastMenu preselected and
        // scrolled into view.
        changeModePopupView = inflater.inflate(R.layout.modechangepopup, null);
        changeModeListview = (ListView) changeModePopupView.findViewById(R.id.listView);
        changeModeListview.setHorizontalFadingEdgeEnabled(false);
        changeModeListview.setHorizontalScrollBarEnabled(false);
        Viewer3DListAdapter adapter = new Viewer3DListAdapter(context,
                mode, lastMenu);
        changeModeListview.setAdapter(adapter);
        changeModeListview.setSelectionFromTop(lastMenu, 0);
        changeModePopup = new PopupWindow(context);
        // A background drawable is set so that, with outside touch enabled, a tap outside the
        // popup dismisses it.
        changeModePopup.setBackgroundDrawable(new BitmapDrawable());
        changeModePopup.setContentView(changeModePopupView);
        changeModePopup.setTouchable(true);
        // Focusable, so the popup takes key input and the back key closes it before reaching the
        // screen.
        changeModePopup.setFocusable(true);
        changeModePopup.setOutsideTouchable(true);

        // The preset list gets no adapter here; the preset button and the 2D or 3D tab install one
        // for the active tab.
        presetPopupView = inflater.inflate(R.layout.presetactionsheet, null);
        presetListView = (ListView) presetPopupView
                .findViewById(R.id.listView);
        presetListView.setHorizontalFadingEdgeEnabled(false);
        presetListView.setHorizontalScrollBarEnabled(false);

        // The 2D and 3D tab buttons are handled by this class's onClick.
        D2Btn = (Button) presetPopupView.findViewById(R.id.D2Btn);
        D3Btn = (Button) presetPopupView.findViewById(R.id.D3Btn);
        D2Btn.setOnClickListener(this);
        D3Btn.setOnClickListener(this);
        presetPopup = new PopupWindow(context);
        presetPopup.setBackgroundDrawable(new BitmapDrawable());
        presetPopup.setContentView(presetPopupView);
        presetPopup.setTouchable(true);
        presetPopup.setFocusable(true);
        presetPopup.setOutsideTouchable(true);

        // The thickness popup shows two lists side by side: rendering types in listView and
        // thickness values in listView1.
        thicknessView = inflater.inflate(R.layout.thicknesspopup, null);
        thicknessViewListView = (ListView) thicknessView
                .findViewById(R.id.listView);
        thicknessSubListview = (ListView) thicknessView
                .findViewById(R.id.listView1);
        thicknessViewListView.setHorizontalFadingEdgeEnabled(false);
        thicknessViewListView.setHorizontalScrollBarEnabled(false);
        thicknessSubListview.setHorizontalFadingEdgeEnabled(false);
        thicknessSubListview.setHorizontalScrollBarEnabled(false);

        Viewer3DListAdapter adapter1 = new Viewer3DListAdapter(context,
                rendering, lastRenderingType);
        // Preselects the thickness row remembered for the current rendering type, which is row 0
        // at start.
        Viewer3DListAdapter adapter2 = new Viewer3DListAdapter(context,
                Thickness, lastThickness[lastRenderingType]);
        adapter1.isTransparentBG = true;
        adapter2.isTransparentBG = true;
        adapter1.isThickness = true;
        thicknessViewListView.setAdapter(adapter1);
        thicknessSubListview.setAdapter(adapter2);
        thicknessPopup = new PopupWindow(context);
        thicknessPopup.setBackgroundDrawable(new BitmapDrawable());
        thicknessPopup.setContentView(thicknessView);
        thicknessPopup.setTouchable(true);
        thicknessPopup.setFocusable(true);
        thicknessPopup.setOutsideTouchable(true);

        // Sends the chosen layout or rendering mode and moves the highlight to the picked row.
        changeModeListview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0,
                                            View arg1, int arg2, long arg3) {

                        String Key = null;
                        String Value = null;

                        // Acts only while the mode popup is the last opened action sheet; in any
                        // other mode a click here does nothing.
                        switch (actionSheet_mode) {
                            case ActionSheet_Mode_ModeChange:
                                lastMenu = arg2;

                                // Rows 0 to 3 send the same number as "Layout", row 4 sends
                                // RenderingType "VRMIP", and row 5 sends Layout "4". Any other row
                                // leaves Key null, so sendQueueCommand drops it while the
                                // highlight still moves.
                                switch (arg2) {
                                    case 0:
                                        Key = "Layout";
                                        Value = "0";
                                        break;
                                    case 1:
                                        Key = "Layout";
                                        Value = "1";
                                        break;
                                    case 2:
                                        Key = "Layout";
                                        Value = "2";
                                        break;
                                    case 3:
                                        Key = "Layout";
                                        Value = "3";
                                        break;
                                    case 4:
                                        Key = "RenderingType";
                                        Value = "VRMIP";
                                        break;
                                    case 5:
                                        Key = "Layout";
                                        Value = "4";
                                        break;
                                }

                                sendQueueCommand(Key, Value);
                                if (view != null)
                                    view.refresh();
                                lastMenu = arg2;

                                // The adapter draws the highlight from selectedIndex, so it is
                                // updated and the list is redrawn.
                                Viewer3DListAdapter adapter = (Viewer3DListAdapter) arg0
                                        .getAdapter();
                                adapter.selectedIndex = arg2;
                                adapter.notifyDataSetChanged();
                                break;
                        }
                    }
                });

        // Reads a row as a 2D or 3D preset name, depending on the tab set in actionSheet_mode.
        presetListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0,
                                            View arg1, int arg2, long arg3) {
                        String Value = null;

                        switch (actionSheet_mode) {
                            case ActionSheet_Mode_WWLPreSet2D:
                                // Choosing a preset also switches to the windowing tool:
                                // setWindowing queues Tool "Windowing" before the preset command
                                // and presses the windowing button.
                                lastWindowing = 1;
                                pagerAdapterClass
                                        .setWindowing(lastWindowing);

                                lastPreset2D = arg2;

                                // Maps rows 0 to 9 to 2D CT preset paths; for example row 6 sends
                                // "2D/CT/Lung". A row with no case leaves Value null, so nothing
                                // is queued.
                                switch (arg2) {
                                    case 0:
                                        Value = "2D/CT/Abdomen";
                                        break;
                                    case 1:
                                        Value = "2D/CT/Angio";
                                        break;
                                    case 2:
                                        Value = "2D/CT/Bone";
                                        break;
                                    case 3:
                                        Value = "2D/CT/Brain";
                                        break;
                                    case 4:
                                        Value = "2D/CT/Crane";
                                        break;
                                    case 5:
                                        Value = "2D/CT/Extremity";
                                        break;
                                    case 6:
                                        Value = "2D/CT/Lung";
                                        break;
                                    case 7:
                                        Value = "2D/CT/Mediastinum";
                                        break;
                                    case 8:
                                        Value = "2D/CT/Pelvis";
                                        break;
                                    case 9:
                                        Value = "2D/CT/Spine";
                                        break;
                                }

                                sendQueueCommand("Preset", Value);
                                if (view != null)
                                    view.refresh();

                                Viewer3DListAdapter adapter = (Viewer3DListAdapter) arg0
                                        .getAdapter();
                                adapter.selectedIndex = arg2;
                                adapter.notifyDataSetChanged();
                                lastPreset2D = arg2;

                                break;
                            case ActionSheet_Mode_WWLPreSet3D:
                                lastWindowing = 1;
                                pagerAdapterClass
                                        .setWindowing(lastWindowing);

                                lastPreset3D = arg2;

                                // Maps rows 0 to 13 to 3D preset paths; rows 3 and 10 both send
                                // "3D/CT/Cardiac/Heart Default". An unmapped row leaves Value null
                                // and is dropped.
                                switch (lastPreset3D) {
                                    case 0:
                                        Value = "3D/CT/Abdomen/Abdomen VR";
                                        break;
                                    case 1:
                                        Value = "3D/CT/Extremities/artery+calcium2";
                                        break;
                                    case 2:
                                        Value = "3D/CT/Brain/Brain CTA";
                                        break;
                                    case 3:
                                        Value = "3D/CT/Cardiac/Heart Default";
                                        break;
                                    case 4:
                                        Value = "3D/CT/Cardiac/Heart2";
                                        break;
                                    case 5:
                                        Value = "3D/CT/Colon/VR-TTP";
                                        break;
                                    case 6:
                                        Value = "3D/CT/Cardiac/Lung+Cardiac";
                                        break;
                                    case 7:
                                        Value = "3D/CT/Colon/Colon-VR-Normal";
                                        break;
                                    case 8:
                                        Value = "3D/CT/Bone/Pelvic_Bone";
                                        break;
                                    case 9:
                                        Value = "3D/CT/Bone/Ankle Implant";
                                        break;
                                    case 10:
                                        Value = "3D/CT/Cardiac/Heart Default";
                                        break;
                                    case 11:
                                        Value = "3D/CT/Bone/Varicose Vein";
                                        break;
                                    case 12:
                                        Value = "3D/CT/Bronchoscopy/Brochoscopy";
                                        break;
                                    case 13:
                                        Value = "3D/MR/Unfiled/MRA_Golden";
                                        break;
                                }

                                Util.HLog("info", "Preset = " + Value);

                                sendQueueCommand("Preset", Value);
                                if (view != null)
                                    view.refresh();

                                Viewer3DListAdapter adapter3d = (Viewer3DListAdapter) arg0
                                        .getAdapter();
                                adapter3d.selectedIndex = arg2;
                                adapter3d.notifyDataSetChanged();
                                break;
                        }

                    }
                });

        // Choosing a rendering type sends its label, then points the thickness list at the row
        // remembered for that type. For example, if row 2 was picked earlier under type 1,
        // choosing type 1 again highlights and scrolls to thickness row 2.
        thicknessViewListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0,
                                            View arg1, int arg2, long arg3) {
                        // The label itself is the command value, so the rendering_type strings
                        // must be names the renderer accepts.
                        String Value = rendering[arg2];
                        sendQueueCommand("RenderingType", Value);
                        if (view != null)
                            view.refresh();

                        lastRenderingType = arg2;

                        Viewer3DListAdapter adapter = (Viewer3DListAdapter) arg0
                                .getAdapter();
                        adapter.selectedIndex = arg2;
                        adapter.notifyDataSetChanged();

                        Viewer3DListAdapter adapter1 = (Viewer3DListAdapter) thicknessSubListview
                                .getAdapter();
                        // Reads the slot only after lastRenderingType is updated, so the thickness
                        // list shows the new type's remembered row.
                        adapter1.selectedIndex = lastThickness[lastRenderingType];
                        adapter1.notifyDataSetChanged();
                        thicknessSubListview.setSelectionFromTop(
                                lastThickness[lastRenderingType], 0);
                    }
                });

        // Sends the numeric part of the chosen thickness label and stores the row for the current
        // rendering type.
        thicknessSubListview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0,
                                            View arg1, int arg2, long arg3) {
                        Util.HLog(
                                "info",
                                "thicknessSubListview.setOnItemClickListener(new OnItemClickListener() {");
                        // StringTokenizer treats "mm" as the delimiter set {'m'}, so the first
                        // token is the text before the first 'm'; a label such as "5mm" gives "5".
                        StringTokenizer st1 = new StringTokenizer(
                                Thickness[arg2], "mm");
                        String Value = st1.nextToken();

                        sendQueueCommand("Thickness", Value);
                        if (view != null)
                            view.refresh();
                        // Stored per rendering type, so changing the type later restores this row
                        // only for the same type.
                        lastThickness[lastRenderingType] = arg2;

                        Viewer3DListAdapter adapter1 = (Viewer3DListAdapter) arg0
                                .getAdapter();
                        adapter1.selectedIndex = arg2;
                        adapter1.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Changes the toolbar buttons' right margin by orientation and asks the render view to resize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            Util.HLog("info", "IN onConfigurationChanged");

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // One LayoutParams object, taken from fullScrnBtn, is given to all five buttons,
                // so they share the margin; the values are raw pixels, 9 in portrait and 25 in
                // landscape.
                LinearLayout.LayoutParams Params2 = (LinearLayout.LayoutParams) fullScrnBtn
                        .getLayoutParams();
                Params2.rightMargin = 9;
                fullScrnBtn.setLayoutParams(Params2);
                myfolderBtn.setLayoutParams(Params2);
                viewerBtn.setLayoutParams(Params2);
                helpBtn.setLayoutParams(Params2);
                exitBtn.setLayoutParams(Params2);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout.LayoutParams Params2 = (LinearLayout.LayoutParams) fullScrnBtn
                        .getLayoutParams();
                Params2.rightMargin = 25;
                fullScrnBtn.setLayoutParams(Params2);
                myfolderBtn.setLayoutParams(Params2);
                viewerBtn.setLayoutParams(Params2);
                helpBtn.setLayoutParams(Params2);
                exitBtn.setLayoutParams(Params2);
            }

            // The resize is posted so it runs in a later pass of the UI thread's message queue,
            // after this callback returns, rather than inside the configuration change.
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.resize();
                    }
                });
            }

        } catch (Exception e) {
        }
    }

    /**
     * Not a framework callback; the owner must call it to close the base view's connection.
     */
    public void onDestroy() {
        Util.HLog("info", "IN onDestroy");
        disconnect();
    }

    /**
     * Wraps the value in a map under "Value" and queues it under Key. A null key or value returns
     * without queuing, which is how unmapped list rows are ignored.
     */
    private void sendQueueCommand(String Key, String Value) {
        if (Key == null || Value == null)
            return;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Value", Value);
        framework.getWebClient().queueCommand(Key, map);
    }

    /**
     * Runs once the base view reports a connection: it creates the render view, adds it to the
     * viewer container and enables the top buttons.
     */
    @Override
    protected void onConnected() {

        Util.HLog("info", "jdoe onConnected ");
        // The same filtering flag is set again now that the connection is up, matching the value
        // set in init.
        framework.getState().setValue("/CalriNor/ClientCommandFiltering", true);
        // The view field stays null until this point, so the click handlers check it before
        // view.refresh().
        view = new CorePACS3DViewer(context, this.framework);
        // The render view is bound by the name "RenderViewP" on the framework side.
        view.setViewName("RenderViewP");
        viewer.addView(view);
        myfolderBtn.setEnabled(true);
        viewerBtn.setEnabled(true);
        helpBtn.setEnabled(true);
        exitBtn.setEnabled(true);

    }

    /**
     * Popup content views, inflated in init and kept so their child lists and buttons stay
     * reachable.
     */
    View changeModePopupView = null;

    View presetPopupView = null;

    private View thicknessView = null;

    /**
     * Switching tabs installs a fresh adapter for that tab's presets with its remembered row, and
     * sets lastPresetSub1 and actionSheet_mode so later row clicks use that tab's table.
     */
    @Override
    public void onClick(View v) {
        if (v == D2Btn) {
            lastPresetSub1 = 1;
            actionSheet_mode = ActionSheet_Mode_WWLPreSet2D;
            Viewer3DListAdapter adapter = new Viewer3DListAdapter(
                    context, preset2D, lastPreset2D);
            presetListView.setAdapter(adapter);
            D2Btn.setBackgroundResource(R.drawable.btn_preset_select_left);
            D3Btn.setBackgroundResource(R.drawable.btn_preset_unselect_right);
        } else if (v == D3Btn) {
            lastPresetSub1 = 2;
            actionSheet_mode = ActionSheet_Mode_WWLPreSet3D;
            Viewer3DListAdapter adapter = new Viewer3DListAdapter(
                    context, preset3D, lastPreset3D);
            presetListView.setAdapter(adapter);
            D2Btn.setBackgroundResource(R.drawable.btn_preset_unselect_left);
            D3Btn.setBackgroundResource(R.drawable.btn_preset_select_right);
        }

    }

    /**
     * Shows the error through the activity, then enables the top buttons so the user can leave the
     * screen even without a connection.
     */
    @Override
    protected void mobile3DLibErrorDetected(int errorCode) {
        listener.showDialog(errorCode);
        myfolderBtn.setEnabled(true);
        viewerBtn.setEnabled(true);
        helpBtn.setEnabled(true);
        exitBtn.setEnabled(true);
    }

    /**
     * Only codes 0 and -20038 show a dialog, each with its own fixed dialog id; any other code is
     * ignored.
     */
    @Override
    protected void mobile3DLibShowDialog(int errorCode) {

        if (errorCode == 0) {
            listener.showDialog(90011);
        } else if (errorCode == -20038) {
            listener.showDialog(20);
        }
    }

    /**
     * Removes the same dialog id that mobile3DLibShowDialog showed for that code.
     */
    @Override
    protected void mobile3DLibdRemoveDialog(int errorCode) {
        if (errorCode == 0) {
            listener.removeDialog(90011);
        } else if (errorCode == -20038) {
            listener.removeDialog(20);
        }
    }

    /**
     * Keeps lastColor as the index of the CalriNorKnownColor whose name matches the new
     * "/ScribbleColor" value, ignoring case; an unknown name leaves lastColor unchanged.
     */
    private class ColorChangedHandler implements
            EventHandler<ValueChangedEventArgs> {
        /*
         * @see calrinor.event.EventHandler#invoke(java.lang.Object,
		 * calrinor.EventArgs)
		 */
        @Override
        public void invoke(Object sender, ValueChangedEventArgs e) {
            // The loop has no break, so if several names match case-insensitively the last one
            // wins.
            CalriNorKnownColor[] myColor_Array = CalriNorKnownColor.values();
            for (int i = 0; i < myColor_Array.length; i++) {
                if (myColor_Array[i].name().equalsIgnoreCase(
                        e.getNewValue())) {
                    lastColor = i;
                }
            }
        }
    }

    /**
     * Supplies the two toolbar pages. Both pages are inflated once in the constructor and reused;
     * instantiateItem only adds the ready-made view. It also handles every click on either page.
     */
    public class PagerAdapterClass extends PagerAdapter implements
            View.OnClickListener {

        private ToolBarButton modechangeBtn;
        private ToolBarButton windowingBnt;
        private ToolBarButton overlaybtn;
        private ToolBarButton presetBtn;
        private ToolBarButton resetBtn;
        private ToolBarButton thicknessBtn;
        private ToolBarButton icon_orentation_h_btn;
        private ToolBarButton icon_orentation_f_btn;
        private ToolBarButton icon_orentation_a_btn;
        private ToolBarButton icon_orentation_p_btn;
        private ToolBarButton icon_orentation_l_btn;
        private ToolBarButton icon_orentation_r_btn;

        private ImageView flicking_left;
        private ImageView flicking_right;

        private Context context;
        private LayoutInflater layoutInflater;
        /**
         * These shadow the outer mainToolbar; here they hold the two page layouts, not the top
         * toolbar.
         */
        private LinearLayout mainToolbar;
        private LinearLayout subToolbar;

        /**
         * Inflates page 0 (mode, overlay, windowing, preset, thickness, reset, flick-left) and
         * page 1 (six orientation buttons, flick-right), setting this as the click listener
         * throughout.
         */
        public PagerAdapterClass(Context context) {
            this.context = context;

            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = null;

            v = layoutInflater.inflate(R.layout.mainmenu_fragment, null);
            v.setBackgroundColor(Color.TRANSPARENT);

            modechangeBtn = (ToolBarButton) v.findViewById(R.id.modechangeBtn);
            overlaybtn = (ToolBarButton) v.findViewById(R.id.overlay);

            windowingBnt = (ToolBarButton) v.findViewById(R.id.windowingBnt);
            presetBtn = (ToolBarButton) v.findViewById(R.id.presetBtn);
            thicknessBtn = (ToolBarButton) v.findViewById(R.id.thicknessBtn);
            resetBtn = (ToolBarButton) v.findViewById(R.id.resetBtn);
            flicking_left = (ImageView) v.findViewById(R.id.flicking);
            modechangeBtn.setImage(R.drawable.icon_mode_change_dis, 0);
            modechangeBtn.setImage(R.drawable.icon_mode_change_nor, 1);
            modechangeBtn.setImage(R.drawable.icon_mode_change_touch, 2);

            overlaybtn.setImage(R.drawable.icon_overlay_dis, 0);
            overlaybtn.setImage(R.drawable.icon_overlay_nor, 1);
            overlaybtn.setImage(R.drawable.icon_overlay_touch, 2);
            // Starts pressed to match isOverlay, which starts true.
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

            // The page's root view must be a LinearLayout, since it is cast here and returned as
            // the page.
            mainToolbar = (LinearLayout) v;

            v = layoutInflater.inflate(R.layout.submenu_fragment, null);

            icon_orentation_h_btn = (ToolBarButton) v
                    .findViewById(R.id.icon_orentation_h_btn);
            icon_orentation_f_btn = (ToolBarButton) v
                    .findViewById(R.id.icon_orentation_f_btn);
            icon_orentation_a_btn = (ToolBarButton) v
                    .findViewById(R.id.icon_orentation_a_btn);
            icon_orentation_p_btn = (ToolBarButton) v
                    .findViewById(R.id.icon_orentation_p_btn);
            icon_orentation_l_btn = (ToolBarButton) v
                    .findViewById(R.id.icon_orentation_l_btn);
            icon_orentation_r_btn = (ToolBarButton) v
                    .findViewById(R.id.icon_orentation_r_btn);
            flicking_right = (ImageView) v.findViewById(R.id.flicking_right);

            // Orientation buttons only get the normal and touched image slots, 1 and 2.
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
            flicking_right = (ImageView) v.findViewById(R.id.flicking_right);

            subToolbar = (LinearLayout) v;
        }

        /**
         * 0 selects "Selector" and releases the windowing button; any other value selects
         * "Windowing" and presses it. The Tool command is queued either way.
         */
        public void setWindowing(int windowing) {

            String Value;
            if (windowing == 0) {
                Value = "Selector";
                windowingBnt.setPressedEx(false);
            } else {
                Value = "Windowing";
                windowingBnt.setPressedEx(true);
            }
            sendQueueCommand("Tool", Value);
        }

        @Override
        public int getCount() {
            // Always two pages: main toolbar and orientation toolbar.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its view, so a view matches only itself.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) pager);
        }

        @Override
        public Object instantiateItem(View container, int position) {

            // Position 0 yields the main toolbar and any other position the orientation toolbar;
            // the prebuilt view is added at index 0 of the pager.
            if (position == 0) {
                ((ViewPager) container).addView(mainToolbar, 0);
                return mainToolbar;
            } else {
                ((ViewPager) container).addView(subToolbar, 0);
                return subToolbar;
            }
        }

        @Override
        public void onClick(View v) {
            // Opens the mode popup centred under the button. For example, at density 2.0 the 121
            // dp width is 242 px; for a button at x=400 that is 80 px wide, offsetX = 400 - 121 +
            // 40 = 319, and offsetY is the button's bottom edge on screen.
            if (v == modechangeBtn) {

                int[] location = new int[2];
                v.getLocationOnScreen(location);

                Resources res = getResources();
                int px_width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 121.0f,
                        res.getDisplayMetrics());
                int px_height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 321.0f,
                        res.getDisplayMetrics());

                changeModePopup.setWidth(px_width);
                changeModePopup.setHeight(px_height);

                // Both halvings use integer division before the float conversion, so odd widths
                // round down.
                float offsetX = location[0] - changeModePopup.getWidth() / 2
                        + v.getWidth() / 2;
                float offsetY = location[1] + v.getHeight();

                changeModePopup.showAtLocation(v, Gravity.NO_GRAVITY,
                        (int) offsetX, (int) offsetY);

                // Set after the popup is shown, so the mode list listener will accept the next row
                // click.
                actionSheet_mode = ActionSheet_Mode_ModeChange;
            } else if (v == overlaybtn) {

                String Value;
                // The command sends the new state, "0" to turn the overlay off when it is on, and
                // isOverlay flips only after the command is queued.
                if (isOverlay) {
                    Value = "0";
                    ((ToolBarButton) overlaybtn).setPressedEx(false);
                } else {
                    Value = "1";
                    ((ToolBarButton) overlaybtn).setPressedEx(true);
                }

                sendQueueCommand("Overlay", Value);
                if (view != null)
                    view.refresh();
                isOverlay = !isOverlay;
            } else if (v == windowingBnt) {
                // Flips between Selector (0) and Windowing (1) and applies it through
                // setWindowing.
                if (lastWindowing == 0)
                    lastWindowing = 1;
                else
                    lastWindowing = 0;
                setWindowing(lastWindowing);
                if (view != null)
                    view.refresh();
            } else if (v == presetBtn) {

                // Rebuilds the list for the last used tab with its remembered row highlighted and
                // scrolled into view, and redraws the tab buttons to match.
                if (lastPresetSub1 == 1) {
                    Viewer3DListAdapter adapter = new Viewer3DListAdapter(
                            context, preset2D, lastPreset2D);
                    presetListView.setAdapter(adapter);
                    presetListView.setSelectionFromTop(lastPreset2D, 0);
                    D2Btn.setBackgroundResource(R.drawable.btn_preset_select_left);
                    D3Btn.setBackgroundResource(R.drawable.btn_preset_unselect_right);
                } else if (lastPresetSub1 == 2) {
                    Viewer3DListAdapter adapter = new Viewer3DListAdapter(
                            context, preset3D, lastPreset3D);
                    presetListView.setAdapter(adapter);
                    presetListView.setSelectionFromTop(lastPreset3D, 0);
                    D2Btn.setBackgroundResource(R.drawable.btn_preset_unselect_left);
                    D3Btn.setBackgroundResource(R.drawable.btn_preset_select_right);
                }

                int[] location = new int[2];
                v.getLocationOnScreen(location);

                Resources res = getResources();
                // The preset popup is 308 by 255 dp, placed with the same centring as the mode
                // popup.
                int px_width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 308.0f,
                        res.getDisplayMetrics());
                int px_height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 255.0f,
                        res.getDisplayMetrics());

                presetPopup.setWidth(px_width);
                presetPopup.setHeight(px_height);

                float offsetX = location[0] - presetPopup.getWidth() / 2
                        + v.getWidth() / 2;
                float offsetY = location[1] + v.getHeight();

                presetPopup.showAtLocation(v, Gravity.NO_GRAVITY, (int) offsetX,
                        (int) offsetY);
                // lastPresetSub1 is 1 or 2, which equals the 2D or 3D preset mode, so the list
                // listener reads rows against the visible tab.
                actionSheet_mode = lastPresetSub1;

            } else if (v == thicknessBtn) {

                // The thickness popup uses the same size and placement as the preset popup.
                int[] location = new int[2];
                v.getLocationOnScreen(location);

                Resources res = getResources();
                int px_width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 308.0f,
                        res.getDisplayMetrics());
                int px_height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 255.0f,
                        res.getDisplayMetrics());

                thicknessPopup.setWidth(px_width);
                thicknessPopup.setHeight(px_height);

                float offsetX = location[0] - thicknessPopup.getWidth() / 2
                        + v.getWidth() / 2;
                float offsetY = location[1] + v.getHeight();

                thicknessPopup.showAtLocation(v, Gravity.NO_GRAVITY,
                        (int) offsetX, (int) offsetY);
                // Recorded for consistency; the two thickness-popup list listeners do not check
                // actionSheet_mode.
                actionSheet_mode = ActionSheet_Mode_Rendering;
            } else if (v == resetBtn) {
                // Reset is queued with a Boolean argument directly rather than through
                // sendQueueCommand's "Value" map, and the local view is reset as well.
                framework.getWebClient().queueCommand("Reset", false);
                view.reset();
            } else if (v == flicking_left) {
                // The two flick arrows switch the pager between the main page (0) and the
                // orientation page (1).
                mPager.setCurrentItem(1);
            } else if (v == icon_orentation_h_btn) {
                // Each orientation button sends a fixed direction name as the "Orientation" value.
                sendQueueCommand("Orientation", "Head");
            } else if (v == icon_orentation_f_btn) {
                sendQueueCommand("Orientation", "Foot");
            } else if (v == icon_orentation_a_btn) {
                sendQueueCommand("Orientation", "Anterior");
            } else if (v == icon_orentation_p_btn) {
                sendQueueCommand("Orientation", "Posterior");
            } else if (v == icon_orentation_r_btn) {
                sendQueueCommand("Orientation", "Right");
            } else if (v == icon_orentation_l_btn) {
                sendQueueCommand("Orientation", "Left");
            } else if (v == flicking_right) {
                mPager.setCurrentItem(0);
            }

        }
    }

}
