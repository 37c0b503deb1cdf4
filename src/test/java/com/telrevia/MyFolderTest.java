package com.telrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.MyFolder_DBImage;
import com.telrevia.database.MyFolder_DBSeries;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.view.PassCodeView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My Folder (J33-J37): encrypted local studies, passcode, download, offline browse, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyFolderTest {

	private static Activity serverList(boolean tablet) {
		Screens.device(tablet);
		Screens.launch();
		Screens.start(Screens.nextStarted());
		Screens.idle(3100);
		return Screens.start(Screens.nextStarted());
	}

	private static String dbText(String name) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		return new String(Files.readAllBytes(c.getDatabasePath(name).toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Rows are encrypted at rest (no patient field in plain text) and read back whole, counts as integers. */
	@Test
	public void databaseRoundTrip() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		MyFolder_DBStudy st = MyFolder_DBStudy.createInstance(c);
		MyFolder_DBSeries se = MyFolder_DBSeries.createInstance(c);
		MyFolder_DBImage im = MyFolder_DBImage.createInstance(c);
		StudyInfo s = new StudyInfo();
		s.uid = "1.2.3.4.1.1"; s.ptname = "HONG^GILDONG"; s.ptid = "P0001"; s.accessno = "ACC0001";
		s.datetime = "2024-03-05 09:10:00"; s.modalities = "CT"; s.bodyparts = "CHEST"; s.desc = "CT CHEST";
		s.sex = "M"; s.age = "040Y"; s.study_key = "STK0001"; s.instcnt = 16; s.seriescnt = 2;
		assertTrue(st.insertStudy(s) > 0);
		s.hasStudyComments = true;
		assertTrue(st.updateStudyInfo(s));
		SeriesInfo r = new SeriesInfo();
		r.uid = "1.2.3.4.1.1.1"; r.modality = "CT"; r.desc = "AXIAL"; r.series_key = "SRK0101"; r.instcnt = 8;
		se.insertSeries(r, s.uid);
		assertTrue(se.updateSuccessCnt(r.uid, 8));
		ImageInfo i = new ImageInfo();
		i.uid = "1.2.3.4.1.1.1.1"; i.imageno = "1"; i.bitsallocated = 16; i.photometricinterpretation = "MONOCHROME2";
		im.insertImageInfo(i, r.uid, s.uid);

		String all = dbText("myfolder_study.db") + dbText("MyFolder_DBSeries.db") + dbText("myFoler_Image.db");
		for (String plain : new String[] { "HONG", "P0001", "ACC0001", "040Y", "STK0001", "1.2.3.4.1", "SRK0101", "MONOCHROME" })
			assertFalse(plain, all.contains(plain));

		StudyInfo back = st.myFolderCursorToList(st.searchStudyList("HONG^GILDONG", "P0001", "CT", null, null, null)).get(0);
		assertEquals("HONG^GILDONG", back.ptname);
		assertEquals("040Y", back.age);
		assertTrue(back.hasStudyComments);
		SeriesInfo rb = se.myFolderCursorToList(se.selectSeriesByStudyUID(s.uid)).get(0);
		assertEquals("SRK0101", rb.series_key);
		assertEquals(8, se.getSuccessCnt(r.uid));
		ImageInfo ib = im.myFolderCursorToList(im.selectImageInfoSeriesUID(r.uid)).get(0);
		assertEquals(i.uid, ib.uid);
		assertEquals("MONOCHROME2", ib.photometricinterpretation);
	}

	private static void type(PassCodeView p, String digits) {
		int[] ids = { R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9 };
		for (char d : digits.toCharArray())
			p.findViewById(ids[d - '0']).performClick();
	}

	/** J34: set the passcode on first use, a wrong code says so, open My Folder with it, change it. */
	@Test
	public void passcode() {
		Activity a = serverList(false);
		ListView rows = a.findViewById(R.id.list);
		PassCodeView p = a.findViewById(R.id.passcode);
		TextView prompt = p.findViewById(R.id.title_txt);
		rows.performItemClick(null, 0, 0); // My Folder, no passcode yet
		assertEquals(a.getString(R.string.NEWPASSCODE), prompt.getText().toString());
		type(p, "1234");
		type(p, "1235");
		assertEquals(a.getString(R.string.WRONGPASSCODE), prompt.getText().toString());
		type(p, "1234");
		Intent worklist = Screens.nextStarted();
		assertEquals(WorklistTabbarActivity.class.getName(), worklist.getComponent().getClassName());
		assertTrue(com.telrevia.core.CorePACSManager.getInstance().getIsMyFolder());

		rows.performItemClick(null, 1, 0); // Set My Passcode
		type(p, "1234"); // old
		type(p, "9876");
		type(p, "9876");
		rows.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.ENTERPASSCODE), prompt.getText().toString());
		type(p, "1234");
		assertEquals(a.getString(R.string.WRONGPASSCODE), prompt.getText().toString());
		assertEquals(null, Screens.nextStarted());
		type(p, "9876");
		assertEquals(WorklistTabbarActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}
}
