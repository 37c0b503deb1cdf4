/*
 * Checks app start-up on a phone and on a tablet configuration. The launcher's first started
 * screen must be SplashActivity, which must start nothing within 2900 ms of idle time and must
 * start ServerListActivity by 3100 ms. The isPhone extra must be the inverse of the tablet flag.
 * The server list is then started and must show exactly three rows in a fixed order. A third test
 * pauses and resumes the splash partway through and expects the same hand-off.
 */
package com.telrevia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher opens the splash, which opens the server list after three seconds. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private void startsServerList(boolean tablet) {
		Screens.device(tablet);
		Screens.launch();
		Intent splash = Screens.nextStarted();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		Screens.start(splash);
		Screens.idle(2900);
		// The 2900 ms and 3100 ms checks bracket the three-second delay: 2900 ms of idle must
		// leave nothing started, and 200 ms more must start the list.
		assertEquals(null, Screens.nextStarted());
		Screens.idle(200);
		Intent list = Screens.nextStarted();
		assertEquals(ServerListActivity.class.getName(), list.getComponent().getClassName());
		// The default is the tablet flag itself, so a missing extra fails on both devices: on a
		// phone the default false is not the expected true.
		assertEquals(!tablet, list.getBooleanExtra("isPhone", tablet));
		Activity servers = Screens.start(list);
		ListView rows = servers.findViewById(R.id.list);
		assertEquals(3, rows.getAdapter().getCount());
		String[] texts = { "My Folder", "Set My Passcode", "Add Server" };
		for (int i = 0; i < 3; i++) {
			android.view.View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(texts[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		}
	}

	@Test
	public void phoneStartsServerList() {
		startsServerList(false);
	}

	@Test
	public void tabletStartsServerList() {
		startsServerList(true);
	}

	/** A window over the splash pauses it without stopping it; once resumed, it still opens the server list. */
	@Test
	public void pausedSplashStillOpensServerList() {
		Screens.device(false);
		Screens.launch();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, Screens.nextStarted()).setup();
		Screens.idle(1000);
		splash.pause().resume();
		// 1000 + 3100 = 4100 ms in all, which passes three seconds even if the delay restarts at
		// the resume (1000 + 3000 = 4000).
		Screens.idle(3100);
		assertEquals(ServerListActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}
}
