/*
 * Asks a server whether 3D data exists for a study or a single series. checkDataInTCSServer builds
 * a data-source key from the UIDs and requests an XML page through CorePACSManager.getXMLDataEx.
 * pasingXMLData then maps the text of the HasURL element to a result code. The constants form a
 * consecutive block of codes, of which only Mobile3D_Success and NotFoundDataFile are returned
 * here.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClient3DViewer
{
    /**
     * Each code after FailedInitialize is one above the one before it, so FailedInitialize is
     * 90000, NotFoundDataFile 90014 and FailedToParsingTCSData 90015; inserting a constant shifts
     * every later value.
     */
    public static final int Mobile3D_Success                    = 0;
    public static final int FailedInitialize                    = Mobile3D_Success + 90000;
    public static final int FailedConnectSession                = FailedInitialize + 1;
    public static final int FailedConnect                       = FailedConnectSession + 1;
    public static final int ApplicationStatusClosed             = FailedConnect + 1;
    public static final int ApplicationStatusFailedToLaunch     = ApplicationStatusClosed + 1;
    public static final int SessionTimeout                      = ApplicationStatusFailedToLaunch + 1;
    public static final int ProxyStatus_Closed                  = SessionTimeout + 1;
    public static final int FailedImageLoading                  = ProxyStatus_Closed + 1;
    public static final int FailedMake3DVolume                  = FailedImageLoading + 1;
    public static final int MaximumSession                      = FailedMake3DVolume + 1;
    public static final int InvalidLicense                      = MaximumSession + 1;
    public static final int Disconnected                        = InvalidLicense + 1;
    public static final int FailedXwadoConnect                  = Disconnected + 1;
    public static final int FailedConnectTCSServer              = FailedXwadoConnect + 1;
    public static final int NotFoundDataFile                    = FailedConnectTCSServer + 1;
    public static final int FailedToParsingTCSData              = NotFoundDataFile + 1;
    
    /**
     * Returns -20038 without a request when the URL or study UID is null, and the same value when
     * no stream, no HasURL text or a parse failure leaves the parser's default in place.
     */
    public int checkDataInTCSServer(String _XwadoURL, String _StudyInstanceUID, String _SeriesInstanceUID)
    {
        int resValue = -20038;
        
        CorePACSManager cm = CorePACSManager.getInstance();
        if(_XwadoURL == null || _StudyInstanceUID == null)
            return resValue;

        String seriesKey = "";
        if(_SeriesInstanceUID != null)
        {
            seriesKey = _SeriesInstanceUID + "@" + _StudyInstanceUID + "@localhost@openstudy";
        }
        else
        {
            seriesKey = _StudyInstanceUID + "@localhost@openstudy";
        }
        
        String strURL = " ";
        strURL = _XwadoURL;
        
        // The key is appended without URL encoding, so UIDs are sent as given; a server address
        // with or without a trailing slash gives one slash before the page name.
        strURL = strURL + (strURL.endsWith("/") ? "" : "/") + "CheckDataInTCSServer.jsp?DataSource=" + seriesKey;

        InputStream is = cm.getXMLDataEx(strURL);
        resValue = pasingXMLData(is);

        return resValue;
    }

    /**
     * flag becomes 1 at a HasURL start tag and returns to 0 at the next end tag, so only text
     * inside HasURL is judged; if several HasURL elements occur, the last one decides.
     */
    private int pasingXMLData(InputStream _data)
    {
        int res = -20038;
        if (_data != null)
        {
            try
            {
                XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserCreator.newPullParser();
    
                parser.setInput(_data, null);
                
                int flag = 0;
                
                int parserEvent = parser.getEventType();
                while (parserEvent != XmlPullParser.END_DOCUMENT)
                {   
                    switch(parserEvent)
                    {
                           case XmlPullParser.START_TAG:

                               String tag = parser.getName();
                               
                               if ( tag.compareTo("HasURL") == 0 )
                               {
                                   flag = 1;
                               }

                               break;
                               
                           case XmlPullParser.TEXT: 
                               String value = parser.getText();
                               switch(flag)
                               {
                                case 1:
                                    // The comparison ignores case but not spaces: "yes" gives 0,
                                    // while " YES " or "NO" gives NotFoundDataFile.
                                    if(value.equalsIgnoreCase("YES"))
                                    {
                                        res = Mobile3D_Success;
                                    }
                                    else
                                    {
                                        res = NotFoundDataFile;
                                    }
                                    break;
                               }
                            break;

                           // Clearing flag at every end tag keeps text after the closing HasURL,
                           // such as whitespace between elements, from overwriting the result.
                           case XmlPullParser.END_TAG:
                                flag = 0;
                                break;
                    }

                    parserEvent = parser.next();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
    
        return res;
    }

}
