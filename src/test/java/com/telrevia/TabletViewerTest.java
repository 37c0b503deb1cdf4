/*
 * Robolectric tests that drive the tablet image viewer the way a user does: ViewerFlow.open logs
 * in, picks a filter, a study and a series, and the test then checks the bitmap, the window labels
 * and the two-pane controls. A PacsServer is started before each test and stopped after it.
 * Toolbar buttons are pressed with tap, which sends touch events, while the sync switches and list
 * rows use performClick.
 */
package com.telrevia;

import static com.telrevia.ViewerFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telrevia.core.CorePACSImageView;
import com.telrevia.data.StudyInfo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pacs.PacsServer;

/** The image viewer on a tablet (PACSImageTabViewEX, two panes), against the PACS stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletViewerTest {

	/**
	 * A fresh server for each test, shared by open in the tests and by stop in teardown.
	 */
	private PacsServer server;

	@Before
	public void start() throws Exception {
		server = PacsServer.start(0, null);
	}

	@After
	public void stop() throws Exception {
		// Must run before server.stop: image loads still talk to the server, and what they post to
		// the main looper would otherwise reach the next test in the same JVM.
		settle();
		server.stop();
	}

	/** On a tablet, today's CR study shows its 8-bit JPEG, windowed on the tablet, with a thumbnail per series. */
	@Test
	public void opensEightBitSeries() throws Exception {
		// The tablet layout, the "Today" filter, study STK0004 and its first series (index 0).
		Activity a = open(true, server, "Today", "STK0004", 0);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		// gray reads single pixels, so the sampled points below must lie inside this 400x480
		// image.
		assertEquals(400, iv.MainImage.getWidth());
		assertEquals(480, iv.MainImage.getHeight());
		// W256/L128 maps the stored values 0..255 straight through: spine 210, left lung 69
		near(210, gray(iv.MainImage, 200, 240));
		// near allows a difference of 3, so any grey level from 66 to 72 passes here.
		near(69, gray(iv.MainImage, 276, 228));
		assertEquals("W:256", text(a, R.id.windowWidth));
		View thumbnails = a.findViewById(R.id.gridView);
		assertEquals(View.VISIBLE, thumbnails.getVisibility());
		// One thumbnail for each of the study's two series.
		assertEquals(2, ((AbsListView) thumbnails.findViewById(R.id.grid)).getCount());
		Screens.shot(a, new File("target/screens/viewer-tablet.png"));
	}

	/** Compare the series in two panes; sync window and images; a thumbnail and an earlier exam go to the selected pane. */
	@Test
	public void compareSyncHistoryThumbnails() throws Exception {
		// Written before open so the setting is already stored when the viewer starts loading.
		RuntimeEnvironment.getApplication().getSharedPreferences("defaultserver", 0).edit().putBoolean("useRawDownload", true).commit();
		Activity a = open(true, server, "CT", "STK0001", 0);
		CorePACSImageView left = a.findViewById(R.id.pacsImgView), right = a.findViewById(R.id.pacsImgView2);
		// Waits up to 20 s for the exam button to become enabled before any toolbar button is
		// touched.
		Screens.waitFor(() -> a.findViewById(R.id.exam_btn).isEnabled(), 20000);
		tap(a.findViewById(R.id.huBtn));
		tap(a.findViewById(R.id.huBtn)); // HU off gives the grey image its colour maps back
		assertTrue(a.findViewById(R.id.colorMapbtn).isEnabled());

		// The second pane opens on the same series at the first of its 8 images.
		tap(a.findViewById(R.id.comparebtn));
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewFrameLayout2).getVisibility());
		waitText(a, R.id.imgNoLbl2, "Img : 1/8");

		a.findViewById(R.id.sync_wwl).performClick();
		tap(a.findViewById(R.id.windowingBtn));
		// In windowing mode this drag changes the width from 400 to 440; with sync on, both panes
		// must show it.
		drag(left, 300, 200, 260, 230);
		assertEquals("W:440", text(a, R.id.windowWidth));
		assertEquals("W:440", text(a, R.id.windowWidth2));
		tap(a.findViewById(R.id.windowingBtn));
		// Discard in the popup that a second windowing tap opens puts both panes back to W:400.
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.discard));
		assertEquals("W:400", text(a, R.id.windowWidth));
		assertEquals("W:400", text(a, R.id.windowWidth2));
		tap(a.findViewById(R.id.wwlPresetBtn)); // Lung, W1500/L-600, on both panes
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.presetlist)).performItemClick(null, 0, 0);
		// The preset reaches the right pane too, because window sync is still on.
		assertEquals("W:1500", text(a, R.id.windowWidth2));
		assertEquals("L:-600", text(a, R.id.windowLevel2));
		tap(a.findViewById(R.id.windowingBtn));
		// Leaves windowing mode again with discard before the image drag below.
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.discard));

		a.findViewById(R.id.sync_img).performClick();
		// A right-to-left swipe over 60% of the left pane's width moves one image; with image sync
		// both panes go to 2 of 8.
		drag(left, left.getWidth() * 0.8f, 200, left.getWidth() * 0.2f, 200);
		waitText(a, R.id.imgNoLbl, "Img : 2/8");
		waitText(a, R.id.imgNoLbl2, "Img : 2/8");

		drag(right, 200, 200, 200, 200); // a touch selects the right pane
		((AbsListView) a.findViewById(R.id.gridView).findViewById(R.id.grid)).performItemClick(null, 1, 0);
		waitText(a, R.id.srsNoLbl2, "Srs : 2/2");
		waitText(a, R.id.windowWidth2, "W:1500");
		assertEquals("Srs : 1/2", text(a, R.id.srsNoLbl));

		a.findViewById(R.id.exam_btn2).performClick();
		ListView exams = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.presetlist);
		assertEquals(2, exams.getCount());
		// The exam is picked by its study_key, not by position, since the order of the two rows is
		// not asserted.
		for (int i = 0; i < exams.getCount(); i++)
			if (((StudyInfo) exams.getItemAtPosition(i)).study_key.equals("STK0002"))
				exams.performItemClick(null, i, 0);
		// STK0002 opens in the right pane at image 1 of 6, titled as an MR exam.
		waitText(a, R.id.imgNoLbl2, "Img : 1/6");
		assertTrue(text(a, R.id.examTitle2).startsWith("MR, 2024-03-02"));
	}
}
