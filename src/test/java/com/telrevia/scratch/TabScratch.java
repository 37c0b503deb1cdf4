package com.telrevia.scratch;

import static com.telrevia.ViewerFlow.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import com.telrevia.*;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.view.PACSImageTabViewEX;
import pacs.PacsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabScratch {
	static Object f(Object o, String n) throws Exception { java.lang.reflect.Field x = o.getClass().getDeclaredField(n); x.setAccessible(true); Object v = x.get(o); if (v != null && v.getClass().isArray()) return java.util.Arrays.toString(v instanceof int[] ? (int[]) v : null) + java.util.Arrays.toString(v instanceof boolean[] ? (boolean[]) v : null); return v; }
	@Test public void tablet() throws Exception {
		PacsServer s = PacsServer.start(0, null);
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("defaultserver", 0).edit().putBoolean("useRawDownload", true).commit();
			Activity a = open(true, s, "CT", "STK0001", 0);
			CorePACSImageView left = a.findViewById(R.id.pacsImgView);
			PACSImageTabViewEX ex = (PACSImageTabViewEX) a.findViewById(R.id.serverImageTabView2);
			Screens.waitFor(() -> a.findViewById(R.id.exam_btn).isEnabled(), 20000);
			tap(a.findViewById(R.id.comparebtn));
			waitText(a, R.id.imgNoLbl2, "Img : 1/8");
			System.err.println("A vm " + f(ex, "viewMode") + " uw " + f(ex, "isUseingWindowing") + " play " + f(ex, "isPlay"));
			a.findViewById(R.id.sync_wwl).performClick();
			tap(a.findViewById(R.id.windowingBtn));
			drag(left, 300, 200, 260, 230);
			tap(a.findViewById(R.id.windowingBtn));
			tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.discard));
			System.err.println("B vm " + f(ex, "viewMode") + " uw " + f(ex, "isUseingWindowing") + " play " + f(ex, "isPlay") + " sel " + f(ex, "selectedIndex"));
			a.findViewById(R.id.sync_img).performClick();
			drag(left, left.getWidth() * 0.8f, 200, left.getWidth() * 0.2f, 200);
			Screens.idle(1000);
			System.err.println("D vm " + f(ex, "viewMode") + " uw " + f(ex, "isUseingWindowing") + " play " + f(ex, "isPlay") + " sel " + f(ex, "selectedIndex") + " cmp " + f(ex, "isCompare"));
			System.err.println("C " + text(a, R.id.imgNoLbl) + " " + text(a, R.id.imgNoLbl2) + " w " + left.getWidth());
		} finally { s.stop(); }
	}
}
