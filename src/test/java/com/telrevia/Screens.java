package com.telrevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ViewAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test helper: plays Android's part for the app under Robolectric. It starts the launcher activity,
 * starts each activity that the app asks for, and lets the main looper's time pass.
 */
public class Screens {

	/**
	 * Each started activity's controller is kept so destroy() can drive that activity's later
	 * lifecycle.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** Picks the tablet screen family (layouts of sw600dp) when asked, else a phone's. */
	public static void device(boolean tablet) {
		// Tablet: smallest width 800dp, which is at least 600, so sw600dp layouts apply. Phone:
		// 360dp, so they do not. This must run before an activity is created.
		RuntimeEnvironment.setQualifiers(tablet ? "w1280dp-h800dp-land-mdpi" : "w360dp-h640dp-port-mdpi");
	}

	/** Starts mobilepacsviewer as the home screen's launcher does. */
	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), mobilepacsviewer.class.getName());
		return start(main);
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			// Only explicit intents work here; a null component fails. setup() runs create, start
			// and resume.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
			controllers.put(c.get(), c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Destroys a started activity that has finished, as Android does after finish(). */
	public static void destroy(Activity finished) {
		// This works only for activities started through start(); any other activity has no
		// controller here.
		controllers.get(finished).pause().stop().destroy();
	}

	/** Whether the view shows and lies whole inside its window. */
	public static boolean inWindow(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View w = v.getRootView();
		// getWidth() > 0 rules out views not yet laid out. Example: a 100-wide view at x=300 in a
		// 360-wide window ends at 400 and fails.
		return v.isShown() && v.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
				&& at[0] + v.getWidth() <= w.getWidth() && at[1] + v.getHeight() <= w.getHeight();
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		// Each call takes one intent off the queue, so a second call returns the next intent or
		// null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets the main looper's clock run on, with what it posts. */
	public static void idle(long millis) {
		// Delayed posts fall due as the clock advances.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper until the condition holds, giving the app's worker threads (network
	 * calls to the stand-in servers) real time; fails after the timeout.
	 */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// idle() runs only what is already due. The sleep gives worker threads real time
			// between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is checked before the deadline, so one last check always follows the
			// final idle.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Saves a PNG of the activity's window. */
	public static void shot(Activity activity, File file) throws Exception {
		View v = activity.getWindow().getDecorView();
		// Before layout the width and height are 0, and createBitmap rejects 0, hence at least 1.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/**
	 * Robolectric's own ViewAnimator shadow keeps the shown child apart from the real one, so a
	 * ViewFlipper that has a child removed (the phone's back through the worklist) shows none. With
	 * this shadow ({@code @Config(shadows = Screens.RealViewAnimator.class)}) the framework's code runs.
	 */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}
}
