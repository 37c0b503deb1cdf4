package com.telrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevia.core.CorePACSImageView;
import com.telrevia.data.SearchFilterInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowLooper;

import pacs.PacsServer;

/**
 * Test helper for the viewer tests: opens a series from the app's start as a user does (log in,
 * run a search filter, tap the study, tap the series) and touches views with finger events.
 */
public class ViewerFlow {

	/** Logs in as doctor, runs the filter, opens the study and its series; returns the main screen with the first image shown. */
	public static Activity open(boolean tablet, PacsServer server, String filter, String studyKey, int series) {
		Activity a = LoginFlow.loginAndStart(tablet, server, "doctor", "password123");
		Screens.waitFor(() -> clickRow(a, SearchFilterInfo.class, f -> f.name.equals(filter)), 20000);
		Screens.waitFor(() -> clickRow(a, StudyInfo.class, s -> studyKey.equals(s.study_key)), 20000);
		// The predicate counts each SeriesInfo row it is asked about, so series is the zero-based
		// position of the row to tap.
		int[] n = { 0 };
		Screens.waitFor(() -> clickRow(a, SeriesInfo.class, s -> n[0]++ == series), 20000);
		CorePACSImageView iv = a.findViewById(R.id.pacsImgView);
		// The screen counts as open only once the first image has loaded into MainImage, not just
		// when the view is shown.
		Screens.waitFor(() -> iv.isShown() && iv.MainImage != null, 20000);
		return a;
	}

	/**
	 * Lets the viewer finish its background work (image downloads and what their results post)
	 * while the stand-in still runs, so none of it reaches the next test of the same JVM.
	 */
	public static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// At most 300 rounds; the method returns without failing if the app never goes quiet.
		for (int i = 0; i < 300; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs one task at a time, in order, so this no-op runs only after
			// every AsyncTask queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			// After 20 s await returns false rather than throwing, and the round goes on.
			done.await(20, TimeUnit.SECONDS);
			// Runs on the main thread whatever those tasks posted.
			main.idle();
			Duration next = main.getNextScheduledTaskTime();
			// Stops only when no task is scheduled on the main looper and it is idle; otherwise it
			// goes another round.
			if (next.isZero() && main.isIdle())
				return;
			Screens.idle(100);
		}
	}

	/**
	 * Depth first, each parent before its children.
	 */
	private static void all(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), out);
	}

	/** Taps the first row of any list on the screen whose item passes the test; false if none yet. */
	public static <T> boolean clickRow(Activity a, Class<T> type, Predicate<T> which) {
		List<View> views = new ArrayList<>();
		all(a.getWindow().getDecorView(), views);
		for (View v : views) {
			// A list without an adapter has no rows to test yet.
			if (!(v instanceof ListView) || ((ListView) v).getAdapter() == null)
				continue;
			ListView l = (ListView) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				Object o = l.getAdapter().getItem(i);
				if (type.isInstance(o) && which.test(type.cast(o))) {
					// No row view is passed; the list's listener gets the position and an id of 0.
					l.performItemClick(null, i, 0);
					return true;
				}
			}
		}
		return false;
	}

	/** The next activity the app starts; the clock runs on meanwhile (the app posts the start with a delay). */
	public static android.content.Intent started() throws InterruptedException {
		// At most 400 rounds before the method fails.
		for (int i = 0; i < 400; i++) {
			Screens.idle(50);
			android.content.Intent in = Screens.nextStarted();
			if (in != null)
				return in;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	/** A finger down and up (toolbar buttons react to touches, not to performClick). */
	public static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
		Screens.idle(100);
	}

	/** One finger from (x0, y0) to (x1, y1) in ten steps; waits first so it is never read as a double tap. */
	public static void drag(View v, float x0, float y0, float x1, float y1) {
		try {
			Thread.sleep(450);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++)
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1); // the finger rests at the end
		touch(v, MotionEvent.ACTION_UP, x1, y1);
		Screens.idle(100);
	}

	public static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, so each event looks like a new gesture that
		// started at that moment.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event goes back to the pool once it has been dispatched.
		e.recycle();
	}

	/** Two fingers moving apart on the horizontal line through the view's centre, from gap0 to gap1 px. */
	public static void pinch(View v, float gap0, float gap1) {
		try {
			Thread.sleep(450);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[0].id = 0;
		p[1].id = 1;
		long t = SystemClock.uptimeMillis();
		// The first finger goes down alone, at the left point of the starting gap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - gap0 / 2, cy, 0));
		// i = 0 puts the second finger down, 1 to 10 move it, and 11 lifts it. min(i, 10) keeps
		// the last two at gap1; for example, gap0 = 100 and gap1 = 300 give a gap of 200 at i = 5.
		for (int i = 0; i <= 11; i++) {
			float g = gap0 + (gap1 - gap0) * Math.min(i, 10) / 10;
			MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			c[0].x = cx - g / 2;
			c[0].y = cy;
			c[1].x = cx + g / 2;
			c[1].y = cy;
			// The pointer index 1 is shifted into the action, so the second finger goes down and
			// up.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: i == 11 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The first finger lifts where the last move left it.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx - gap1 / 2, cy, 0));
		Screens.idle(100);
	}

	/** The texts the view draws (measurements are drawn on the image, not put in labels). */
	public static List<String> drawnTexts(View v) {
		List<String> out = new ArrayList<>();
		// createBitmap throws on a width or height of 0, which a view has before layout.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b) {
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				out.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		return out;
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the label shows the text (the image loads in the background). */
	public static void waitText(Activity a, int id, String expected) {
		try {
			Screens.waitFor(() -> expected.equals(text(a, id)), 20000);
		} catch (AssertionError e) {
			// On a timeout the failure reports the expected and the actual text, not just the
			// timeout.
			assertEquals(expected, text(a, id));
		}
	}

	/** A grey level within 3 of the one expected. */
	public static void near(int expected, int actual) {
		assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 3);
	}

	public static int gray(Bitmap b, int x, int y) {
		// The red channel stands for the grey level; it is equal to green and blue in a grey
		// pixel.
		return Color.red(b.getPixel(x, y));
	}
}
