package com.telrevia.viewer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import calrinor.client.CalriNorPoint;
import com.telrevia.LoginFlow;
import com.telrevia.R;
import com.telrevia.Screens;
import com.telrevia.WorklistTabbarActivity;
import com.telrevia.core.CorePACSManager;
import com.telrevia.core.dummy.CorePACS3DViewer;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.view.PACSImageTabView;
import com.telrevia.view.PACSImageTabViewEX;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pacs.PacsServer;
import tcs.TcsServer;

/** A CT series in 3D through calrinor against the TCS stand-in, after a login as "doctor". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThreeDTest {

	private TcsServer tcs;
	private PacsServer pacs;
	private Activity main;

	@Before
	public void up() throws Exception {
		tcs = TcsServer.start(0);
		pacs = PacsServer.start(0, "http://127.0.0.1:" + tcs.port() + "/");
	}

	@After
	public void down() {
		// the viewer's background downloads end as when its screen is destroyed
		if (main != null && main.findViewById(R.id.PACSImageTabView) != null)
			((PACSImageTabView) main.findViewById(R.id.PACSImageTabView)).onDestroy();
		else if (main != null)
			((PACSImageTabViewEX) main.findViewById(R.id.serverImageTabView2)).onDestroy();
		pacs.stop();
		tcs.stop();
	}

	/** Runs the looper, with its clock, until the condition holds (the app's threads talk to the stand-ins). */
	private static void until(BooleanSupplier condition) {
		Screens.waitFor(() -> {
			Screens.idle(20);
			return condition.getAsBoolean();
		}, 20000);
	}

	private static void click(ListView l, int pos) {
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
	}

	/** Clicks the first row whose item the test accepts, once the list shows one. */
	private static void click(Supplier<ListView> list, Predicate<Object> row) {
		int[] at = { -1 };
		until(() -> {
			ListView l = list.get();
			for (int i = 0; l != null && l.getAdapter() != null && at[0] < 0 && i < l.getAdapter().getCount(); i++)
				if (row.test(l.getAdapter().getItem(i)))
					at[0] = i;
			return at[0] >= 0;
		});
		click(list.get(), at[0]);
	}

	/** A touch on a tool button (ToolBarButton acts on touch down and up). */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static ListView popupList(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null)
				return t;
		}
		return null;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Logs in and opens the first series of STK0001 (CT CHEST) in the viewer; its TCS check has enabled 3D. */
	private void openCtSeries(boolean tablet) {
		RuntimeEnvironment.getApplication().getSharedPreferences("defaultserver", 0).edit().putBoolean("usedefault", false).commit();
		main = LoginFlow.loginAndStart(tablet, pacs, "doctor", "password123");
		View list = tablet ? main.getWindow().getDecorView() : ((ViewFlipper) main.findViewById(R.id.worklistViewFlipper)).getCurrentView();
		click((ListView) ((ViewFlipper) list.findViewById(tablet ? R.id.viewSwitcher1 : R.id.viewSwitcher)).getChildAt(0), 1); // filter CT
		Supplier<ListView> studies = tablet ? () -> main.findViewById(R.id.studyListView)
				: () -> ((ViewFlipper) main.findViewById(R.id.worklistViewFlipper)).getCurrentView().findViewById(R.id.list);
		click(studies, s -> s instanceof StudyInfo && "STK0001".equals(((StudyInfo) s).study_key));
		click(tablet ? () -> main.findViewById(R.id.seriesListView) : studies, s -> s instanceof SeriesInfo);
		View viewer = main.findViewById(tablet ? R.id.serverImageTabView2 : R.id.PACSImageTabView);
		until(() -> viewer.isShown() && (tablet ? shadowOf(viewer.findViewById(R.id.viewerBtn).getBackground()).getCreatedFromResId() == R.drawable.viewer3dtabbtnselector
				: ((PACSImageTabView) viewer).getEnable3d()));
	}

	/** Asks for 3D as the user does: phone, the viewer tab again; tablet, the viewer's 3D button, turned to landscape. */
	private CalriNorView open3D(boolean tablet) {
		if (tablet) {
			shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
			main.findViewById(R.id.serverImageTabView2).findViewById(R.id.viewerBtn).performClick();
		} else {
			main.findViewById(R.id.viewerBtn).performClick();
		}
		until(() -> find(main.getWindow().getDecorView(), CorePACS3DViewer.class) != null);
		return find(main.getWindow().getDecorView(), CalriNorView.class);
	}

	/** Waits until the render view shows, pixel for pixel, the stand-in's newest frame, drawn at the view's size. */
	private void frameShown(int framesBefore) {
		CorePACS3DViewer view = find(main.getWindow().getDecorView(), CorePACS3DViewer.class);
		until(() -> {
			byte[] jpeg = tcs.lastFrame();
			if (tcs.frames() <= framesBefore || jpeg == null)
				return false;
			Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			if (frame.getWidth() != view.getWidth() || frame.getHeight() != view.getHeight())
				return false;
			Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(shown));
			int[] a = new int[frame.getWidth() * frame.getHeight()], b = new int[a.length];
			frame.getPixels(a, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
			shown.getPixels(b, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
			return Arrays.equals(a, b);
		});
	}

	/** The progress and connecting dialogs are gone and no launch failure was shown (ids of both main screens). */
	private void closedDialogs() {
		for (int id : new int[] { 1, 20, 90004 })
			assertNull("dialog " + id, shadowOf(main).getDialogById(id));
	}

	/** Exit → Yes closes the screens; once destroyed, the 3D session is gone. */
	private void exitCloses3D(View exit, CalriNorView v) {
		exit.performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(main::isFinishing);
		Screens.destroy(main);
		main = null; // its viewer ended with it
		until(() -> tcs.sessions() == 0 && !v.framework.getWebClient().isConnected());
	}

	private Map<String, String> last(String type) {
		List<Map<String, String>> c = tcs.commands();
		for (int i = c.size() - 1; i >= 0; i--)
			if (type.equals(c.get(i).get("__Type")))
				return c.get(i);
		throw new AssertionError("no " + type);
	}

	@Test
	public void phoneOpensCtSeriesIn3DFromTheViewerTab() throws Exception {
		openCtSeries(false);
		open3D(false);
		frameShown(0);
		Screens.shot(main, new File("target/screens/phone-3d.png"));
		// a frame of another shape is fitted and centred: a view point goes to the image and back
		CorePACS3DViewer view = find(main.getWindow().getDecorView(), CorePACS3DViewer.class);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(view.getWidth() / 2, view.getHeight() / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		view.loadBytes("image/jpeg", jpeg.toByteArray(), new HashMap<>());
		CalriNorPoint p = view.imageToView(view.viewToImage(new CalriNorPoint(10, 30)));
		assertEquals(10, p.getX(), 0.01);
		assertEquals(30, p.getY(), 0.01);
		CorePACSManager m = CorePACSManager.getInstance();
		Map<String, String> launch = last("LaunchApplication");
		assertEquals(m.getSeriesInfo().uid + "@" + m.getCurrentStudyInfo().uid + "@localhost@openstudy", launch.get("DataSource"));
		assertEquals(m.getSessionKey(), launch.get("SessionKey"));
		assertTrue(tcs.state().contains("<ApplicationStatus>LaunchApplication</ApplicationStatus>"));
		closedDialogs();
		// the tab bar stays on screen under the 3D view, and its Images tab leaves 3D
		View images = main.findViewById(R.id.viewerBtn);
		until(images::isEnabled);
		assertTrue(Screens.inWindow(images) && Screens.inWindow(main.findViewById(R.id.exitBtn111)));
		images.performClick();
		assertNull(find(main.getWindow().getDecorView(), CalriNorView.class));
		assertTrue(main.findViewById(R.id.PACSImageTabView).isShown());
	}

	@Test
	public void tabletOpensCtSeriesIn3DOnRotation() throws Exception {
		openCtSeries(true);
		CalriNorView v = open3D(true);
		frameShown(0);
		Screens.shot(main, new File("target/screens/tablet-3d.png"));
		assertEquals("RenderViewP", last("ResizeView").get("Path"));
		closedDialogs();
		int n = tcs.frames();
		tap(v.findViewById(R.id.modechangeBtn));
		click(popupList(R.id.listView), 4); // VR/MIP
		frameShown(n);
		assertEquals("VRMIP", last("RenderingType").get("Value"));
		v.findViewById(R.id.viewerBtn).performClick(); // back to the 2D viewer
		until(() -> tcs.sessions() == 0 && main.findViewById(R.id.serverImageTabView2).isShown());
		CalriNorView again = open3D(true);
		frameShown(tcs.frames());
		exitCloses3D(again.findViewById(R.id.exitBtn), again);
	}

	@Test
	public void modePresetThicknessAndScribbleColourSendTheirCommandAndANewFrameComesBack() {
		openCtSeries(false);
		CalriNorView v = open3D(false);
		frameShown(0);
		int n = tcs.frames();
		tap(v.findViewById(R.id.modechangeBtn));
		click(popupList(R.id.listView), 1);
		frameShown(n);
		assertEquals("1", last("Layout").get("Value"));
		n = tcs.frames();
		tap(v.findViewById(R.id.presetBtn));
		click(popupList(R.id.listView), 2);
		frameShown(n);
		assertEquals("2D/CT/Bone", last("Preset").get("Value"));
		assertEquals("Windowing", last("Tool").get("Value"));
		n = tcs.frames();
		tap(v.findViewById(R.id.thicknessBtn));
		click(popupList(R.id.listView1), 2); // 5mm
		frameShown(n);
		assertEquals("5", last("Thickness").get("Value"));
		n = tcs.frames();
		v.framework.getState().setValue("/ScribbleColor", "Red");
		frameShown(n);
		assertTrue(last("ChangeState").get("DiffScript").contains("<Path>/ScribbleColor</Path><Value>Red</Value>"));
		assertTrue(tcs.state().contains("<ScribbleColor>Red</ScribbleColor>"));
		exitCloses3D(main.findViewById(R.id.exitBtn111), v);
	}

	@Test
	public void backCloses3DAndDisconnects() {
		openCtSeries(false);
		CalriNorView v = open3D(false);
		frameShown(0);
		assertEquals(1, tcs.sessions());
		main.onBackPressed();
		assertNull(find(main.getWindow().getDecorView(), CalriNorView.class));
		assertTrue(main.findViewById(R.id.PACSImageTabView).isShown());
		until(() -> tcs.sessions() == 0 && !v.framework.getWebClient().isConnected()); // DELETE of the session
	}

	@Test
	public void seriesWithout3DDataIsRefusedWithTheServersMessage() {
		openCtSeries(false);
		tcs.unload(CorePACSManager.getInstance().getSeriesInfo().uid); // the TCS no longer holds its volume
		main.findViewById(R.id.viewerBtn).performClick();
		until(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
		assertEquals("The 3D server has no data for this series.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		assertNull(find(main.getWindow().getDecorView(), CalriNorView.class));
		assertNull(shadowOf(main).getDialogById(1));
		assertEquals(0, tcs.sessions());
	}

	@Test
	public void launchFailureIsShownAndA3DRequestNotAllowedClosesItsProgress() {
		openCtSeries(false);
		// a TCS address that answers the data check but runs no 3D application
		CorePACSManager.getInstance().getServerStoredInfo().tcs_server = LoginFlow.url(pacs) + "/";
		main.findViewById(R.id.viewerBtn).performClick();
		until(() -> shadowOf(main).getDialogById(90004) != null);
		assertEquals(main.getString(R.string.FailedtolaunchThinClientApplicationonserver),
				((TextView) shadowOf(main).getDialogById(90004).findViewById(android.R.id.message)).getText().toString());
		assertNull(shadowOf(main).getDialogById(20));
		// a profile without 3D: the request is not allowed and leaves no progress dialog
		CorePACSManager.getInstance().getUserProfile().use3D = false;
		((WorklistTabbarActivity) main).show3DViewer();
		assertNull(shadowOf(main).getDialogById(1));
	}
}
