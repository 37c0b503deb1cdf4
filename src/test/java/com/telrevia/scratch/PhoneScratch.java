package com.telrevia.scratch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import com.telrevia.*;
import com.telrevia.data.*;
import com.telrevia.view.*;
import pacs.PacsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScratch {
	static void all(View v, List<View> out) { out.add(v); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out); }
	static <T> T find(Activity a, Class<T> c) { List<View> l = new ArrayList<>(); all(a.getWindow().getDecorView(), l); for (View v : l) if (c.isInstance(v)) return c.cast(v); return null; }
	static <T> boolean click(Activity a, Class<T> item, Predicate<T> p) {
		List<View> l = new ArrayList<>(); all(a.getWindow().getDecorView(), l);
		for (View v : l) if (v instanceof ListView) { ListView lv = (ListView) v; if (lv.getAdapter() == null) continue;
			for (int i = 0; i < lv.getAdapter().getCount(); i++) { Object o = lv.getAdapter().getItem(i); if (item.isInstance(o) && p.test(item.cast(o))) { lv.performItemClick(null, i, 0); return true; } } }
		return false;
	}
	@Test public void tablet() throws Exception {
		PacsServer s = PacsServer.start(0, null);
		try {
			Activity a = LoginFlow.loginAndStart(true, s, "doctor", "password123");
			Screens.idle(2000);
			Screens.waitFor(() -> click(a, SearchFilterInfo.class, f -> f.name.equals("CT")), 10000);
			Screens.waitFor(() -> click(a, StudyInfo.class, st -> "STK0001".equals(st.study_key)), 10000);
			Screens.waitFor(() -> click(a, SeriesInfo.class, se -> true), 10000);
			PACSImageTabViewEX v = find(a, PACSImageTabViewEX.class);
			for (int i = 0; i < 40; i++) { Screens.waitFor(() -> true, 100); Thread.sleep(100);} 
			Screens.shot(a, new java.io.File("target/scratch/tablet-viewer.png"));
		} finally { s.stop(); }
	}
	@Test public void phone() throws Exception {
		PacsServer s = PacsServer.start(0, null);
		try {
			Activity a = LoginFlow.loginAndStart(false, s, "doctor", "password123");
			Screens.idle(2000);
			Screens.waitFor(() -> click(a, SearchFilterInfo.class, f -> f.name.equals("CT")), 10000);
			Screens.waitFor(() -> click(a, StudyInfo.class, st -> "STK0001".equals(st.study_key)), 10000);
			Screens.waitFor(() -> click(a, SeriesInfo.class, se -> true), 10000);
			PACSImageTabView v = find(a, PACSImageTabView.class);
			Screens.waitFor(() -> v.getVisibility() == View.VISIBLE, 10000);
			for (int i = 0; i < 40; i++) { Screens.waitFor(() -> true, 100); Thread.sleep(100);} 
			Screens.shot(a, new java.io.File("target/scratch/phone-viewer.png"));
		} finally { s.stop(); }
	}
}
