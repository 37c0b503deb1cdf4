/*
 * Asks the PACS server for the series of a study and converts the XML reply into SeriesInfo
 * objects. Both searchSeries overloads reset the public list and build a searchseries query from
 * the manager's session key and the study uid; the second overload can also add a series_key
 * filter. They pass the response stream to pasingXMLData, which opens a SeriesInfo at each
 * series_info start tag. It fills that entry from the text of the following field tags, using the
 * last start-tag code, and adds it to list when series_info closes. The returned int is the
 * reply's error_code, or a default when no reply or code is read.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.SeriesInfo;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientSearchSeries {

    private final static String TAG = "PACSClientSearchSeries";

    /**
     * Holds only the result of the latest searchSeries; getSeriesList hands out this same
     * instance.
     */
    public ArrayList<SeriesInfo> list;

    /**
     * Returns the reply's error_code, or -20038 when the stream is null or no code is read before
     * a failure. Exceptions are caught and printed, and series already added stay in list.
     */
    private int pasingXMLData(InputStream is) {

        int errorCode = -20038;

        if (is == null) {
            Util.HLog("error", "pasingXMLData :: InputStream == null!!");

        } else {

            try {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();

                parser.setInput(is, null);

                int parserEvent = parser.getEventType();
                // Code of the most recent known start tag, and 0 after any end tag. Codes 2 and 3
                // mark container tags and have no TEXT handler, so the whitespace inside them is
                // ignored.
                int tempData = 0;

                // Null outside series_info, so uid or other field tags outside an entry are
                // skipped by the null checks below.
                SeriesInfo seriesData = null;

                while (parserEvent != XmlPullParser.END_DOCUMENT) {

                    switch (parserEvent) {

                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();

                            if (tagName.compareTo("error_code") == 0)
                                tempData = 1;
                            else if (tagName.compareTo("serieslist") == 0)
                                tempData = 2;
                            else if (tagName.compareTo("series_info") == 0) {
                                tempData = 3;
                                // Each series_info start begins a fresh SeriesInfo; fields absent
                                // from the reply keep the constructor's values.
                                seriesData = new SeriesInfo();
                            } else if (tagName.compareTo("uid") == 0)
                                tempData = 4;
                            else if (tagName.compareTo("seriesno") == 0)
                                tempData = 5;
                            else if (tagName.compareTo("datetime") == 0)
                                tempData = 6;
                            else if (tagName.compareTo("modality") == 0)
                                tempData = 7;
                            else if (tagName.compareTo("bodypart") == 0)
                                tempData = 8;
                            else if (tagName.compareTo("instcnt") == 0)
                                tempData = 9;
                            else if (tagName.compareTo("desc") == 0)
                                tempData = 10;
                            else if (tagName.compareTo("wadoserver") == 0)
                                tempData = 11;
                            else if (tagName.compareTo("thumbnail_uid") == 0)
                                tempData = 12;
                            else if (tagName.compareTo("series_key") == 0)
                                tempData = 13;

                            break;

                        case XmlPullParser.TEXT:

                            String data = parser.getText();

                            switch (tempData) {

                                case 1: // error_code
                                    // Throws on non-numeric text, which ends the loop through the
                                    // catch and leaves errorCode at -20038.
                                    errorCode = Integer.parseInt(data);
                                    break;
                                case 4: // uid

                                    if (seriesData != null) {
                                        seriesData.uid = data;

                                        Util.HLog("info", "uid : " + seriesData.uid);
                                    }

                                    break;

                                case 5: // seriesno

                                    if (seriesData != null) {
                                        // seriesno and instcnt are passed as raw text to setters,
                                        // while the other fields are assigned directly.
                                        seriesData.setSeriesNo(data);

                                        Util.HLog("info", "seriesno"
                                                + seriesData.seriesno);
                                    }

                                    break;

                                case 6: // datetime

                                    if (seriesData != null) {
                                        seriesData.datetime = data;

                                        Util.HLog("info", "datetime : "
                                                + seriesData.datetime);
                                    }

                                    break;

                                case 7: // modality

                                    if (seriesData != null) {
                                        seriesData.modality = data;

                                        Util.HLog("info", "modality : "
                                                + seriesData.modality);
                                    }

                                    break;

                                case 8: // bodypart

                                    if (seriesData != null) {
                                        seriesData.bodypart = data;

                                        Util.HLog("info", "bodypart : "
                                                + seriesData.bodypart);
                                    }
                                    break;

                                case 9: // instcnt

                                    if (seriesData != null) {
                                        seriesData.setInstCount(data);

                                        Util.HLog("info", "instcnt : "
                                                + seriesData.instcnt);
                                    }
                                    break;

                                case 10: // desc

                                    if (seriesData != null) {
                                        seriesData.desc = data;

                                        Util.HLog("info", "desc : "
                                                + seriesData.desc);
                                    }
                                    break;

                                case 11: // wado server

                                    if (seriesData != null) {
                                        seriesData.wadoserver = data;

                                        Util.HLog("info", "wadoserver : "
                                                + seriesData.wadoserver);
                                    }
                                    break;

                                case 12: // thumbnail_uid

                                    if (seriesData != null) {
                                        seriesData.thumbnail_uid = data;

                                        Util.HLog("info", "thumbnail_uid : "
                                                + seriesData.thumbnail_uid);
                                    }
                                    break;

                                case 13: // series key

                                    if (seriesData != null) {
                                        seriesData.series_key = data;

                                        Util.HLog("info", "series_key : "
                                                + seriesData.series_key);
                                    }
                                    break;

                                default:
                                    break;

                            }
                            break;

                        case XmlPullParser.END_TAG:

                            if (parser.getName().compareTo("series_info") == 0) {
                                // Added only when series_info closes, after all its field tags
                                // have been read; an entry interrupted by an exception is never
                                // added.
                                list.add(seriesData);
                                seriesData = null;
                            }

                            // Cleared on every end tag so that whitespace after a closing tag,
                            // such as the newline after </uid>, cannot overwrite the field just
                            // read.
                            tempData = 0;

                            break;
                    }
                    parserEvent = parser.next();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return errorCode;

    }

    /**
     * Returns -20038 without a request when the manager or session key is missing. list is reset
     * first, so callers never see stale results.
     */
    public int searchSeries(String studyuid) {

        int errorCode = -20038;
        CorePACSManager manager = CorePACSManager.getInstance();
        list = new ArrayList<SeriesInfo>();

        if (manager != null && manager.getSessionKey()!= null) {

            // For studyuid 1.2.3 the query is searchseries?session_key=<key>&uid=1.2.3, with the
            // uid appended as given.
            String operate = new String("searchseries" + "?session_key=" + manager.getSessionKey() + "&uid=" + studyuid);
            errorCode = pasingXMLData(manager.getXMLData(operate));

        } else {
            Util.HLog("error", "login :: WADOClientManager == null!!");
        }
        return errorCode;
    }

    /**
     * Sends the same request as the one-argument overload plus an optional series_key parameter.
     * When the manager or session key is missing, it returns -1 instead of -20038.
     */
    public int searchSeries(String studyuid, String series_key) {
        int errorCode = -1;
        CorePACSManager manager = CorePACSManager.getInstance();
        list = new ArrayList<SeriesInfo>();

        if (manager != null && manager.getSessionKey()!= null) {

            String operate = new String("searchseries" + "?session_key=" + manager.getSessionKey() + "&uid=" + studyuid);
            // A null or empty series_key leaves the query identical to the one-argument overload;
            // for key 7 it ends in &uid=1.2.3&series_key=7.
            if (series_key != null && !series_key.isEmpty()) {
                operate = operate + "&series_key=" + series_key;
            }
            // A null stream from getXMLData returns -20038 here too, not the -1 default of this
            // overload.
            errorCode = pasingXMLData(manager.getXMLData(operate));

        } else {
            Util.HLog("error", "login :: WADOClientManager == null!!");
        }
        return errorCode;
    }

    /**
     * Returns the live list field, which the next searchSeries call replaces.
     */
    public ArrayList<SeriesInfo> getSeriesList() {
        return list;
    }
}
