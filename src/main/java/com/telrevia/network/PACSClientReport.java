/*
 * Fetches the report entries for one study from the PACS server and turns the XML reply into
 * ReportInfo objects. searchReport resets the public list and builds a getreport query from the
 * manager's session key and the study uid. It then hands the response stream to pasingXMLData,
 * which fills list and returns the reply's error_code. The parser remembers the last known start
 * tag as a number in tempData and uses it to decide which field of the current entry each piece of
 * text belongs to.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ReportInfo;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientReport {

	private final static String TAG = "PACSClientReport";

	public ArrayList<ReportInfo> list;

	/**
	 * Returns the parsed error_code, or -20038 when the stream is null, no error_code tag is read,
	 * or an exception ends parsing first. Parse and number-format exceptions are caught and
	 * printed, and entries already added stay in list.
	 */
	private int pasingXMLData(InputStream is) {

		int errorCode = -20038;
		
		if (is == null) {
			Util.HLog("error", "pasingXMLData :: InputStream == null!!");
			return errorCode;
		}

		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(is, null);

			int parserEvent = parser.getEventType();
			// Code of the field that the next TEXT event belongs to; 0 means the text is ignored.
			int tempData = 0;

			// The first entry is created before any report_info tag, so it also carries the
			// error_code; each report_info close adds it and starts the next one.
			ReportInfo reportData = new ReportInfo();

			while (parserEvent != XmlPullParser.END_DOCUMENT) {

				switch (parserEvent) {

				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String tagName = parser.getName();

					// Codes 2 and 3 are assigned but have no TEXT handler, so their text is
					// ignored.
					if (tagName.compareTo("error_code") == 0)
						tempData = 1;
					else if (tagName.compareTo("reportlist") == 0)
						tempData = 2;
					else if (tagName.compareTo("report_info") == 0)
						tempData = 3;
					else if (tagName.compareTo("ptname") == 0)
						tempData = 4;
					else if (tagName.compareTo("ptid") == 0)
						tempData = 5;
					else if (tagName.compareTo("reportername") == 0)
						tempData = 6;
					else if (tagName.compareTo("createdttm") == 0)
						tempData = 7;
					else if (tagName.compareTo("approvaldttm") == 0)
						tempData = 8;
					else if (tagName.compareTo("reporttext") == 0)
						tempData = 9;
					else if (tagName.compareTo("conclusion") == 0)
						tempData = 10;
					else if (tagName.compareTo("transcribedmessage") == 0)
						tempData = 11;
					else if (tagName.compareTo("reporttype") == 0)
						tempData = 12;
					else if (tagName.compareTo("examstatus") == 0)
						tempData = 13;
					else if (tagName.compareTo("hasreportpdf") == 0)
						tempData = 14;

					break;

				case XmlPullParser.TEXT:

					String data = parser.getText();

					switch (tempData) {

					case 1: // error_code
						// Non-numeric text throws here, which ends the loop through the catch
						// below and leaves errorCode at its default.
						errorCode = Integer.parseInt(data);
						reportData.errorCode = Integer.parseInt(data);
						break;

					case 4: // ptname

						if (reportData != null) {
							reportData.ptname = data;

							Util.HLog("info", "ptname : " + reportData.ptname);
						}

						break;

					case 5: // ptid

						if (reportData != null) {
							reportData.ptid = data;
							Util.HLog("info", "ptid" + reportData.ptid);
						}

						break;

					case 6: // reportername

						if (reportData != null) {
							reportData.reportername = data;

							Util.HLog("info", "reportername" + reportData.reportername);
						}
						break;

					case 7: // createdttm

						if (reportData != null) {
							reportData.createdttm = data;

							Util.HLog("info", "createdttm" + reportData.createdttm);
						}
						break;
						
					case 8: // approvaldttm

						if (reportData != null) {
							reportData.approvaldttm = data;

							Util.HLog("info", "approvaldttm" + reportData.approvaldttm);
						}
						break;
						

					case 9: // reporttext

						if (reportData != null) {
							reportData.reporttext = data;
							Util.HLog("info", "reporttext" + reportData.reporttext);
						}
						
						break;

					case 10: // conclusion
						
						if (reportData != null) {
							reportData.conclusion = data;

							Util.HLog("info", "conclusion" + reportData.conclusion);
						}

						break;

						
					case 11: // transcribedmessage
						if (reportData != null) {
							reportData.transcribedmessage = data;
						}
						break;
					case 12: //reporttype
						
						if (reportData != null) {
							reportData.reporttype = data;

							Util.HLog("info", "reporttype" + reportData.reporttype);
						}

						break;
					case 13: //examstatus
						
						if (reportData != null) {
							// parseInt throws on empty or non-numeric text; the catch then stops
							// the whole parse, so no later report_info is read.
							reportData.examstatus = Integer.parseInt(data);

							Util.HLog("info", "examstatus" + reportData.examstatus);
						}

						break;
						
					case 14: //hasreportpdf
						
						if (reportData != null) {
							reportData.hasreportpdf = Integer.parseInt(data);

							Util.HLog("info", "hasreportpdf" + reportData.hasreportpdf);
						}

						break;
						
						
					default:
						break;

					}
					break;

				case XmlPullParser.END_TAG:

					// Adds the current entry and starts a new one for the next report_info.
					if (parser.getName().compareTo("report_info") == 0) {
						// Fields missing from a report_info keep ReportInfo's constructor values,
						// because each entry starts as a fresh object.
						list.add(reportData);
						reportData = new ReportInfo();
					}

					// Reset on every end tag so that text after a closing tag, such as
					// indentation, falls to the default case instead of overwriting the field just
					// read.
					tempData = 0;

					break;
				}
				parserEvent = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return errorCode;
	}

	public int searchReport(String studyuid) {

		int errorCode = -20038;
		
		CorePACSManager manager = CorePACSManager.getInstance();
		// Reset before the session check, so a failed call leaves an empty list rather than the
		// previous results.
		list = new ArrayList<ReportInfo>();
		if (manager != null && manager.getSessionKey()!= null) {

			// The study uid is appended as given; for uid 1.2.3 the query ends in &uid=1.2.3.
			String operate = new String("getreport" + "?session_key=" + manager.getSessionKey() + "&uid=" + studyuid);
			// A null stream from getXMLData makes pasingXMLData return -20038 without touching
			// list.
			errorCode = pasingXMLData(manager.getXMLData(operate));

		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}
		
		return errorCode;
	}

}
