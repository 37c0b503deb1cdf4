/*
 * Runs the viewer's pixel pipeline on tiny 2x2 inputs. Raw 16-bit and 8-bit image files are
 * decoded through CorePACSImage with a window and colour map, and grey levels and Hounsfield
 * values are read back. The tests also check the download manager's choice of content type and its
 * failure reporting against a local PACS server and a socket that cuts replies short. They end
 * with LineMeasure caliper lengths. setUp creates the CorePACSManager instance before each fresh
 * CorePACSImage.
 */
package com.telrevia;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.telrevia.core.CoreColorMap;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SizeF;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.utils.LineMeasure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pacs.PacsServer;

/** The viewer's image, window, colour map and measuring rules: the native module as CorePACSImage calls it, downloads, and LineMeasure. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessingTest {

	private CorePACSImage img;

	@Before
	public void setUp() {
		CorePACSManager.createInstance(RuntimeEnvironment.getApplication());
		img = new CorePACSImage(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a 2x2 ImageInfo; signed is pixelRepresentation, where 1 marks signed samples.
	 */
	private static ImageInfo info(int bits, int stored, float slope, float intercept, int signed, String photometric) {
		ImageInfo i = new ImageInfo();
		i.width = 2;
		i.height = 2;
		i.bitsallocated = bits;
		i.bitsstored = stored;
		i.rescaleslope = slope;
		i.rescaleintercept = intercept;
		i.pixelRepresentation = signed;
		i.photometricinterpretation = photometric;
		return i;
	}

	/** 2x2 little-endian 16-bit samples in a file. */
	private static String raw16(int... v) throws Exception {
		File f = File.createTempFile("img", ".raw");
		try (FileOutputStream o = new FileOutputStream(f)) {
			for (int s : v) {
				// Writes the low byte first: 1024 (0x0400) becomes 0x00, 0x04, and -300 becomes
				// 0xD4, 0xFE, its 16-bit two's-complement bits.
				o.write(s & 0xFF);
				o.write((s >> 8) & 0xFF);
			}
		}
		return f.getPath();
	}

	private static int gray(Bitmap b, int x, int y) {
		// Only the red channel is read as the grey level.
		return Color.red(b.getPixel(x, y));
	}

	@Test
	public void raw16IsRescaledWindowedAndGivesHU() throws Exception {
		// CT: stored 1024 + intercept -1024 = 0 HU; window L 200 / W 400 spans 0..400 HU.
		ImageInfo ct = info(16, 12, 1, -1024, 0, "MONOCHROME2");
		// The samples 1024, 1224, 1424 and 2024 become 0, 200, 400 and 1000 HU in row order. In
		// the 0..400 window, 0 maps to 0, 200 (pixel 1,0) to the midpoint 128, and 400 or more to
		// 255.
		Bitmap b = img.decodeRawFile(raw16(1024, 1224, 1424, 2024), 2, 2, 200, 400, ct);
		assertEquals(0, gray(b, 0, 0));
		assertEquals(128, gray(b, 1, 0));
		assertEquals(255, gray(b, 0, 1));
		assertEquals(1000, (int) img.getHounsfieldUnit(1, 1));
		// Changing the window redraws from the kept samples: L 100 / W 200 spans 0..200.
		img.changeWWL(100, 200);
		// The same bitmap b is read again, so changeWWL redraws into it; 200 HU is now the top of
		// 0..200, giving 255.
		assertEquals(255, gray(b, 1, 0));

		// MONOCHROME1 is inverted; signed samples with a slope.
		b = img.decodeRawFile(raw16(1024, 1224, 1424, 2024), 2, 2, 200, 400, info(16, 12, 1, -1024, 0, "MONOCHROME1"));
		// 0 HU is the window's lowest value, which inversion turns into 255.
		assertEquals(255, gray(b, 0, 0));
		img.decodeRawFile(raw16(0, 0, 0, -300), 2, 2, 0, 100, info(16, 16, 2, 0, 1, "MONOCHROME2"));
		// The stored -300 is read as signed and times slope 2 plus intercept 0 gives -600.
		assertEquals(-600, (int) img.getHounsfieldUnit(1, 1));

		// No window given: it is computed to span the data (0..1000 HU here).
		img.decodeRawFile(raw16(1024, 1224, 1424, 2024), 2, 2, 0, 0, ct);
		// A width of 1002 centred on 501 covers 0..1002, which holds the 0..1000 HU data.
		assertEquals(1002, img.getWW());
		assertEquals(501, img.getWL());
	}

	@Test
	public void seriesWithoutModalityHasNoWindowing() {
		ImageInfo ct = info(16, 12, 1, -1024, 0, "MONOCHROME2");
		// The same ImageInfo turns windowing on with modality "CT" and off with a null modality.
		img.updateState(ct, "CT");
		assertEquals(true, img.useWindowing());
		img.updateState(ct, null);
		assertEquals(false, img.useWindowing());
	}

	@Test
	public void jpeg8IsWindowedAndColourMapped() throws Exception {
		Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		src.setPixel(0, 0, Color.rgb(100, 100, 100));
		src.setPixel(1, 0, Color.rgb(200, 200, 200));
		File f = File.createTempFile("img", ".png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			src.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		ImageInfo cr = info(8, 8, 1, 0, 0, "MONOCHROME2");
		// Level 100 and width 100 span 50..150: grey 100 maps to the midpoint 128 and grey 200,
		// above the window, maps to 255.
		Bitmap b = img.decodeJpegWindowingFile(f.getPath(), 100, 100, cr);
		assertEquals(128, gray(b, 0, 0));
		assertEquals(255, gray(b, 1, 0));

		img.setColorMapType(CoreColorMap.ColorMap_Type_GrayscaleInverted);
		b = img.decodeJpegWindowingFile(f.getPath(), 100, 100, cr);
		// The inverted map turns the 128 above into 255 - 128 = 127.
		assertEquals(127, gray(b, 0, 0));
		img.setColorMapType(CoreColorMap.ColorMap_Type_HotMetal);
		b = img.decodeJpegWindowingFile(f.getPath(), 100, 100, cr);
		assertEquals(Color.rgb(255, 129, 0), b.getPixel(0, 0));
	}

	@Test
	public void monochrome1IsFetchedRawWhenRawDownloadIsOn() {
		CorePACSImageDownloadManager m = CorePACSImageDownloadManager.getInstance();
		ImageInfo cr = info(8, 8, 1, 0, 0, "MONOCHROME1");
		// For MONOCHROME1, the raw-download flag alone switches the type between 1 and 0.
		assertEquals(1, m.getDownloadContentsType("CR", cr, true));
		assertEquals(0, m.getDownloadContentsType("CR", cr, false));
	}

	@Test
	public void failedDownloadIsReportedWithoutPathAndNotCached() throws Exception {
		// Port 0 lets the server take any free port; the finally block stops it.
		PacsServer server = PacsServer.start(0, null);
		try {
			CorePACSManager.getInstance().setServerURL(LoginFlow.url(server));
			CorePACSImageDownloadManager m = CorePACSImageDownloadManager.getInstance();
			m.deleteImage();
			// A one-element array lets the listener write back; the "none" marker tells no
			// callback apart from a callback with a null path.
			String[] got = { "none" };
			PACSClientImageDownloaderListener l = new PACSClientImageDownloaderListener() {
				public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent e, String url, String path, String uid) {
					got[0] = path;
				}

				public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent e, byte[] data) {
				}
			};
			// no such image: the stand-in answers 404
			assertEquals(null, m.downloadImageFile(null, "1.2.3.9", 64, 64, 40, 400, 0, 0, 0, "x.dcm", l, null));
			Screens.waitFor(() -> !"none".equals(got[0]), 20000);
			assertEquals(null, got[0]);
			got[0] = "none";
			// The same uid is requested again and must again reach the listener within the wait.
			assertEquals(null, m.downloadImageFile(null, "1.2.3.9", 64, 64, 40, 400, 0, 0, 0, "x.dcm", l, null));
			Screens.waitFor(() -> !"none".equals(got[0]), 20000);
			// a server that promises a 1 KiB chunk and closes each connection after 10 bytes of it
			try (ServerSocket cut = new ServerSocket(0)) {
				// For each connection, the thread reads request lines up to the blank line, then
				// declares a chunk of 0x400 = 1024 bytes but sends 10 before the socket closes.
				// Any exception, including a failed accept once cut is closed, ends the thread.
				new Thread(() -> {
					while (true)
						try (Socket c = cut.accept()) {
							BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
							while (!r.readLine().isEmpty())
								;
							c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123456789".getBytes());
						} catch (Exception e) {
							return;
						}
				}).start();
				CorePACSManager.getInstance().setServerURL("http://127.0.0.1:" + cut.getLocalPort() + "/pacs");
				got[0] = "none";
				m.downloadImageFile(null, "1.2.3.9", 64, 64, 40, 400, 0, 0, 0, "x.dcm", l, null);
				Screens.waitFor(() -> !"none".equals(got[0]), 20000);
				// The truncated body must be reported with a null path.
				assertEquals(null, got[0]);
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void caliperLengthFromPixelSpacing() {
		LineMeasure m = new LineMeasure();
		ImageInfo ct = info(16, 12, 1, 0, 0, "MONOCHROME2");
		// The Java literal holds a single backslash between the two values.
		ct.pixelspacing = "0.5\\0.5";
		ct.pixelAspectRatio = "1\\2";
		m.setImageInfo(ct, "CT");
		// 30 x 40 px at 0.5 mm: 25 mm; the aspect ratio does not apply when pixel spacing exists.
		assertEquals("25.00 mm", m.getLineLength(new PointF(0, 0), new PointF(30, 40), new SizeF(1, 1), new PointF(0, 0)));

		// GE mammography with imager spacing 0.1: SID/SOD magnification (1000/800) corrects the length.
		ImageInfo mg = info(16, 12, 1, 0, 0, "MONOCHROME2");
		mg.manufacturer = "GE MEDICAL SYSTEMS";
		mg.imager_pixel_spacing = "0.1\\0.1";
		mg.distanceSourceToDetector = "1000";
		mg.distanceSourceToPatient = "800";
		m.setImageInfo(mg, "MG");
		// The same 50 px line, with imager spacing and no pixelspacing, is expected as "40.00 pt".
		assertEquals("40.00 pt", m.getLineLength(new PointF(0, 0), new PointF(30, 40), new SizeF(1, 1), new PointF(0, 0)));
	}
}
