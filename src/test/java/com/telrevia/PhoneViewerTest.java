package com.telrevia;

import static com.telrevia.ViewerFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.app.AlertDialog;
import android.widget.ListView;
import android.graphics.Bitmap;
import android.view.View;

import com.telrevia.core.CoreColorMap;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.core.CorePACSManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import pacs.PacsServer;

/** The image viewer on a phone (PACSImageTabView), against the PACS stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneViewerTest {

	private PacsServer server;

	@Before
	public void start() throws Exception {
		server = PacsServer.start(0, null);
	}

	@After
	public void stop() throws Exception {
		settle();
		server.stop();
	}

	/** The CT series shows the stand-in's 16-bit images at their window; swipe, scroll bar and seek bar page. */
	@Test
	public void opensSeriesAndPages() throws Exception {
		Activity a = open(false, server, "CT", "STK0001", 0);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		Bitmap b = iv.MainImage;
		assertEquals(512, b.getWidth());
		// W400/L40: heart (45 HU) mid grey, lung (-850 HU) black, air outside black, spine (700 HU) white
		near(130, gray(b, 256, 256));
		near(0, gray(b, 358, 243));
		near(255, gray(b, 256, 371));
		assertEquals("Img : 1/8", text(a, R.id.imgNoLbl));
		Screens.shot(a, new File("target/screens/viewer-phone.png"));

		// A leftward swipe over 60% of the width moves to the next image.
		drag(iv, iv.getWidth() * 0.8f, 200, iv.getWidth() * 0.2f, 200);
		waitText(a, R.id.imgNoLbl, "Img : 2/8");
		// A drag down the right edge moves the scroll bar from top to bottom, which is the last
		// image.
		drag(iv, iv.getWidth() - 10, 0, iv.getWidth() - 10, iv.getHeight() - 1);
		waitText(a, R.id.imgNoLbl, "Img : 8/8");
		View seek = a.findViewById(R.id.seekBar);
		// halfway along the bar's track (its width less the handle's 6 px overhang at each end): image 1 + 7 * 0.5
		touch(seek, android.view.MotionEvent.ACTION_DOWN, (seek.getWidth() - 12) / 2f, seek.getHeight() / 2f);
		// 1 + 3.5 = 4.5 shows as 4, so the position rounds down.
		waitText(a, R.id.imgNoLbl, "Img : 4/8");
	}

	/** With "Use Raw Download" on, the 16-bit samples come raw and are windowed on the phone; HU needs no second fetch. */
	@Test
	public void rawSixteenBitSeries() throws Exception {
		// Saved before the viewer opens, so it is read on start.
		RuntimeEnvironment.getApplication().getSharedPreferences("defaultserver", 0).edit().putBoolean("useRawDownload", true).commit();
		Activity a = open(false, server, "CT", "STK0001", 0);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		File[] cached = new File(a.getExternalFilesDir(null), "TELREVIA/Folder").listFiles()[0].listFiles();
		// The first image's samples are cached as a .raw file named after its UID.
		assertTrue(java.util.Arrays.stream(cached).anyMatch(f -> f.getName().equals("fi0w512h512" + "1.2.3.4.1.1.1.1.raw")));
		// heart (45 HU) exactly at W400/L40: (45 + 160) / (400 / 256)
		assertEquals(131, gray(iv.MainImage, 256, 256));
		tap(a.findViewById(R.id.huBtn));
		// A one-pixel drag is enough to update the reading at the cross.
		drag(iv, 100, 100, 101, 101);
		assertEquals("Hounsfield Unit Value = 45", text(a, R.id.hu));
	}

	/** Cine steps through the series at the chosen speed; first, last, pause. */
	@Test
	public void cineWithSpeed() {
		Activity a = open(false, server, "CT", "STK0001", 0);
		tap(a.findViewById(R.id.cineModeBtn));
		a.findViewById(R.id.cine_last).performClick();
		waitText(a, R.id.imgNoLbl, "Img : 8/8");
		a.findViewById(R.id.cine_first).performClick();
		waitText(a, R.id.imgNoLbl, "Img : 1/8");
		a.findViewById(R.id.speed).performClick();
		View bar = a.findViewById(R.id.speed_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// halfway along the bar (200 px, handle 16 px, 2 px ends): speed 0.5, one image per 515 ms
		touch(bar, android.view.MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 100);
		a.findViewById(R.id.cine_play).performClick();
		Screens.idle(300);
		assertEquals("Img : 1/8", text(a, R.id.imgNoLbl));
		Screens.idle(300); // 600 ms: the first step (515 ms) is due, the slowest speed's (1000 ms) not
		waitText(a, R.id.imgNoLbl, "Img : 2/8");
		// A second press pauses.
		a.findViewById(R.id.cine_play).performClick();
		// Lets any step already due land before the paused image is read; then 3 s must change
		// nothing.
		Screens.idle(1000);
		String paused = text(a, R.id.imgNoLbl);
		Screens.idle(3000);
		assertEquals(paused, text(a, R.id.imgNoLbl));
	}

	/** Dragging changes width (x) and level (y); Discard restores, Apply keeps, Apply All carries on, Reset returns to the image's own. */
	@Test
	public void windowingByDrag() {
		Activity a = open(false, server, "CT", "STK0001", 0);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		View wl = a.findViewById(R.id.windowingBtn);
		startWindowing(wl, iv);
		// Moving 40 px left widens W 400 to 440; moving 30 px down lowers L 40 to 10.
		drag(iv, 200, 100, 160, 130);
		assertEquals("W:440", text(a, R.id.windowWidth));
		assertEquals("L:10", text(a, R.id.windowLevel));
		// heart (45 HU) at W440/L10
		near(148, gray(iv.MainImage, 256, 256));
		tap(wl);
		tap(popup().getContentView().findViewById(R.id.discard));
		waitText(a, R.id.windowWidth, "W:400");
		assertEquals("L:40", text(a, R.id.windowLevel));

		startWindowing(wl, iv);
		drag(iv, 200, 100, 160, 130);
		tap(wl);
		tap(popup().getContentView().findViewById(R.id.apply));
		assertEquals("W:440", text(a, R.id.windowWidth));
		// Apply keeps the window for this image only; the next image is back at W400.
		drag(iv, iv.getWidth() * 0.8f, 200, iv.getWidth() * 0.2f, 200);
		waitText(a, R.id.imgNoLbl, "Img : 2/8");
		waitText(a, R.id.windowWidth, "W:400");

		startWindowing(wl, iv);
		drag(iv, 200, 100, 160, 130);
		tap(wl);
		tap(popup().getContentView().findViewById(R.id.appall));
		// After Apply All, the next image keeps W440/L10.
		drag(iv, iv.getWidth() * 0.8f, 200, iv.getWidth() * 0.2f, 200);
		waitText(a, R.id.imgNoLbl, "Img : 3/8");
		waitText(a, R.id.windowWidth, "W:440");
		assertEquals("L:10", text(a, R.id.windowLevel));

		tap(a.findViewById(R.id.resetBtn));
		waitText(a, R.id.windowWidth, "W:400");
		assertEquals("L:40", text(a, R.id.windowLevel));
	}

	/** The W/L button; a 16-bit image is then fetched as samples (without raw download), which the drag waits for. */
	private static void startWindowing(View button, CorePACSImageView iv) {
		Bitmap shown = iv.MainImage;
		tap(button);
		Screens.waitFor(() -> iv.MainImage != shown, 20000);
	}

	private static android.widget.PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The preset dialog offers the server's CT presets; Lung sets W1500/L-600. */
	@Test
	public void presetsForModality() {
		Activity a = open(false, server, "CT", "STK0001", 0);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		// all five of the server's presets are kept (CT: Lung, Abdomen, Bone, Brain; MR: Brain)
		assertEquals(5, CorePACSManager.getInstance().getServerStoredInfo().presetList.size());
		tap(a.findViewById(R.id.wwlPresetBtn));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView l = d.getListView();
		// Only the four CT presets are offered; the MR one is left out for this modality.
		assertEquals(4, l.getCount());
		assertEquals("Lung", l.getItemAtPosition(0));
		l.performItemClick(null, 0, 0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(100);
		assertEquals("W:1500", text(a, R.id.windowWidth));
		assertEquals("L:-600", text(a, R.id.windowLevel));
		// the lung (-850 HU) shows at the preset: (-850 + 1350) / (1500 / 256)
		Screens.waitFor(() -> Math.abs(85 - gray(iv.MainImage, 358, 243)) <= 3, 20000);
	}

	/** The 26 colour maps; a pick recolours the image by its map, Cancel returns to the previous one. */
	@Test
	public void colourMaps() throws Exception {
		Activity a = open(false, server, "CT", "STK0001", 0);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		int g = gray(iv.MainImage, 256, 256);
		tap(a.findViewById(R.id.colormap));
		ListView l = popup().getContentView().findViewById(R.id.listView);
		assertEquals(26, l.getAdapter().getCount());
		// The row position is the map's type constant, so the list order follows the type numbers.
		l.performItemClick(null, CoreColorMap.ColorMap_Type_Rainbow, 0);
		// The raw map has 256 entries of 4 bytes: entry g is at g * 4, with red, green and blue
		// first; & 255 undoes Java's signed bytes.
		byte[] map = new byte[1024];
		try (java.io.InputStream in = a.getResources().openRawResource(R.raw.rainbow)) {
			assertEquals(1024, in.read(map));
		}
		assertEquals(android.graphics.Color.rgb(map[g * 4] & 255, map[g * 4 + 1] & 255, map[g * 4 + 2] & 255), iv.MainImage.getPixel(256, 256));
		popup().getContentView().findViewById(R.id.cancelBtn).performClick();
		assertEquals(g, gray(iv.MainImage, 256, 256));
		// Grey again: blue equals the grey level.
		assertEquals(g, android.graphics.Color.blue(iv.MainImage.getPixel(256, 256)));
	}

	/** The last angle drawn on the view ("@60.00(300.00)"). */
	private static float angleDrawn(View v) {
		float angle = Float.NaN;
		for (String t : drawnTexts(v))
			if (t.startsWith("@"))
				angle = Float.parseFloat(t.substring(1, t.indexOf('(')));
		return angle;
	}

	/** Caliper in mm from the pixel spacing (0.7 mm), HU from the 16-bit samples, 2D and Cobb angles. */
	@Test
	public void measurements() {
		Activity a = open(false, server, "CT", "STK0001", 0);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		// View pixels per image pixel when the 512-pixel image fits the shorter side.
		float scale = Math.min(iv.getWidth(), iv.getHeight()) / 512f;

		tap(a.findViewById(R.id.caliperBtn));
		drag(iv, 50, 150, 250, 150);
		// 200 view pixels / scale gives image pixels, times 0.7 mm; at scale 2 that is 100 px, or
		// 70.00 mm.
		assertTrue(drawnTexts(iv).contains(String.format("%.2f mm", 200 / scale * 0.7f)));

		tap(a.findViewById(R.id.angle2DBtn));
		drag(iv, 100, 150, 250, 150);
		// second arm, started away from the first arm's handles: 60 degrees at (100, 150)
		drag(iv, 300, 400, 175, 150 + 150 * (float) Math.sin(Math.PI / 3));
		assertEquals(60, angleDrawn(iv), 0.5);

		tap(a.findViewById(R.id.coddAngleBtn));
		drag(iv, 50, 100, 250, 100);
		// The second line rises 200 * tan 30 over 200 px, so the lines meet at 30 degrees.
		drag(iv, 50, 300, 250, 300 - 200 * (float) Math.tan(Math.PI / 6));
		assertEquals(30, angleDrawn(iv), 0.5);

		// Turns the Cobb tool off before HU is chosen.
		tap(a.findViewById(R.id.coddAngleBtn));
		Bitmap jpeg = iv.MainImage;
		tap(a.findViewById(R.id.huBtn));
		Screens.waitFor(() -> iv.MainImage != jpeg, 20000);
		// the cross starts at the view's centre, over the image's centre: the heart, 45 HU
		drag(iv, 100, 100, 101, 101);
		assertEquals("Hounsfield Unit Value = 45", text(a, R.id.hu));
		// Moves the cross from the centre (256, 256) by (102, -13) image pixels to (358, 243), the
		// lung point.
		drag(iv, 100, 100, 100 + 102 * scale, 100 - 13 * scale);
		assertEquals("Hounsfield Unit Value = -850", text(a, R.id.hu));
	}

	/** The overlay hides and shows the texts; a pinch doubles the zoom. */
	@Test
	public void overlayAndZoom() {
		Activity a = open(false, server, "CT", "STK0001", 0);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		// The fitted zoom: 100% times the shorter side over 512.
		int fit = (int) (100f * Math.min(iv.getWidth(), iv.getHeight()) / 512f);
		assertEquals(fit + "%", text(a, R.id.zoom1));
		tap(a.findViewById(R.id.overlayBtn));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ptNameLbl).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.windowWidth).getVisibility());
		tap(a.findViewById(R.id.overlayBtn));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ptNameLbl).getVisibility());
		pinch(iv, 100, 200);
		// A pinch from 100 to 200 px doubles the fitted zoom.
		assertEquals((int) (200f * Math.min(iv.getWidth(), iv.getHeight()) / 512f) + "%", text(a, R.id.zoom1));
	}

	/** A study with comments shows the button; it fetches and shows them, Close hides them. */
	@Test
	public void studyComments() {
		Activity a = open(false, server, "CT", "STK0003", 0);
		View button = a.findViewById(R.id.commentBtn);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// Visibility is set on the panel's parent, not on the root view itself.
		View panel = (View) a.findViewById(R.id.study_comment_rootVeiw).getParent();
		Screens.waitFor(() -> panel.getVisibility() == View.VISIBLE, 20000);
		assertEquals("Headache after a fall. Please compare with the outside MR.", text(a, R.id.comment));
		a.findViewById(R.id.studyCommentsCloseBtn).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	/** An interface call with UseCapture opens the viewer; Capture and Confirm send the shown image to the caller's socket. */
	@Test
	public void captureToCallersSocket() throws Exception {
		// Loopback with a backlog of one; readAllBytes returns once the app closes its connection.
		try (ServerSocket caller = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Future<byte[]> sent = Executors.newSingleThreadExecutor().submit(() -> {
				try (Socket s = caller.accept()) {
					return s.getInputStream().readAllBytes();
				}
			});
			Screens.device(false);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Intent call = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), mobilepacsviewer.class.getName())
					.putExtra("ServerUrl", LoginFlow.url(server)).putExtra("PatientID", "P0001").putExtra("AccessionNo", "ACC0001")
					.putExtra("CallType", "image").putExtra("UseCapture", true)
					.putExtra("SocketAddress", "127.0.0.1:" + caller.getLocalPort());
			Screens.start(call);
			// The interface activity starts the viewer; that is the next screen started.
			Activity a = Screens.start(started());
			CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
			Screens.waitFor(() -> iv.isShown() && iv.MainImage != null, 20000);
			// The colour map button is hidden in capture mode.
			assertEquals(View.GONE, a.findViewById(R.id.colormap).getVisibility());
			tap(a.findViewById(R.id.captureBtn));
			tap(a.findViewById(R.id.comfirmBtn));
			Screens.waitFor(sent::isDone, 20000);
			byte[] jpeg = sent.get();
			Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// The capture is view-sized, not the image's 512 pixels.
			assertEquals(iv.getWidth(), b.getWidth());
			assertEquals(iv.getHeight(), b.getHeight());
			// the view's centre is the heart of the CT chest image (45 HU at W400/L40)
			near(130, gray(b, b.getWidth() / 2, b.getHeight() / 2));
		}
	}

	/** E-mail asks whether to include the report, then offers the image through the FileProvider with the report text. */
	@Test
	public void emailImage() throws Exception {
		Activity a = open(false, server, "CT", "STK0001", 0);
		tap(a.findViewById(R.id.eMailBtn));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		android.net.Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.test.android.test.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith(".jpg"));
		Bitmap b;
		try (java.io.InputStream in = a.getContentResolver().openInputStream(uri)) {
			b = BitmapFactory.decodeStream(in);
		}
		// The mailed file is the whole 512-pixel image, not the view.
		assertEquals(512, b.getWidth());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Both lungs are clear."));
	}
}
