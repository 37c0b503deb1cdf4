package com.telrevia;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would and saves a PNG of each screen it reaches in target/screens/.
 * Not part of the test run; started by the README's command. -Dtablet=true gives a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		boolean tablet = Boolean.getBoolean("tablet");
		Screens.device(tablet);
		Activity screen = Screens.launch();
		// At most ten screens are shot; the loop stops early when a screen starts no further
		// activity.
		for (int n = 1; screen != null && n <= 10; n++) {
			// Four seconds of idle time lets delayed starts and drawing finish before the shot.
			Screens.idle(4000);
			// The step number in the name keeps shots from different steps apart and sorts them in
			// order.
			File png = new File("target/screens/" + (tablet ? "tablet" : "phone") + "-" + n + "-"
					+ screen.getClass().getSimpleName() + ".png");
			Screens.shot(screen, png);
			System.out.println("screen " + n + ": " + screen.getClass().getSimpleName() + " -> " + png);
			Intent next = Screens.nextStarted();
			screen = next == null ? null : Screens.start(next);
		}
	}
}
