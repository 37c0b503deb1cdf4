package com.telrevia.scratch;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import com.telrevia.Screens;
import com.telrevia.view.PACSImageTabView;
import com.telrevia.view.PACSImageTabViewEX;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InflateScratch {
	void run(boolean tablet) throws Exception {
		Screens.device(tablet);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		com.telrevia.core.CorePACSManager.createInstance(a);
		View v = tablet ? new PACSImageTabViewEX(a) : new PACSImageTabView(a);
		a.setContentView(v);
		Screens.idle(100);
		Screens.shot(a, new java.io.File("target/scratch/inflate-" + tablet + ".png"));
	}
	@Test public void phone() throws Exception { run(false); }
	@Test public void tablet() throws Exception { run(true); }
}
