/*
 * Records an audit event on the server. auditLog builds a query from the session key, a fixed
 * event text and the optional series, study, patient id and patient name, then fetches the reply
 * through CorePACSManager.getXMLData. pasingXMLData returns the integer found in the reply's
 * error_code element. A result of -1 means no session, no stream, no error_code, or a parse
 * failure before the code was read.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientAuditLog
{
    private static final String TAG = "PACSClientAuditLog";

    /**
     * flag is 1 from an error_code start tag until the next end tag, and text in that span is read
     * with Integer.parseInt; non-numeric text throws, the catch ends parsing, and the value read
     * so far (initially -1) is returned.
     */
    private int pasingXMLData(InputStream _data)
    {
        int messageCode = -1;
        int flag = 0;
        
        if (_data == null)
        {
            Util.HLog("error", "pasingXMLData :: InputStream == null!!");
        }
        else
        {
            try
            {
                XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserCreator.newPullParser();
    
                parser.setInput(_data, null);
                
                int parserEvent = parser.getEventType();
                while (parserEvent != XmlPullParser.END_DOCUMENT)
                {   
                    switch(parserEvent)
                    {
                           case XmlPullParser.START_TAG:

                               String tag = parser.getName();
                               
                               if ( tag.compareTo("error_code") == 0 )
                               {
                                   flag = 1;
                               }

                               break;
                               
                           case XmlPullParser.TEXT: 
                               String value = parser.getText();
                               switch(flag)
                               {
                                case 1:
                                    messageCode = Integer.parseInt(value);
                                    break;
                               }
                            break;

                           case XmlPullParser.END_TAG:
                                // The name is read and discarded; only the flag reset below
                                // affects the result.
                                parser.getName();
                                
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
        
        return messageCode;
    }


    public int auditLog(String _seriesKey, String _studyKey, String _ptid, String _ptName)
    {
        int res = -1;
        CorePACSManager cm = CorePACSManager.getInstance();

        // Without a manager or a session key no request is sent and -1 is returned.
        if (cm == null || cm.getSessionKey() == null)
        {
            Util.HLog("error", "login :: WADOClientManager == null!!");
        }
        else
        {
            String sessionKey = null;
            String ptid = null;
            String ptName = null;
            String seriesKey = null;
            String studyKey = null;
            String eventMsg = null;
            String message = null;

            // An optional argument is encoded only when it is non-null and has a positive length;
            // otherwise its local stays null and its parameter is left out of the URL below.
            try
            {
                sessionKey = URLEncoder.encode(cm.getSessionKey(), "UTF-8");
                eventMsg = URLEncoder.encode("MyFolder download", "UTF-8");
                message = URLEncoder.encode("Series key", "UTF-8"); 
                if(_seriesKey != null && _seriesKey != "" &&  _seriesKey.length() > 0)
                {
                    seriesKey = URLEncoder.encode(_seriesKey, "UTF-8");
                }
                if(_studyKey != null && _studyKey != "" &&  _studyKey.length() > 0)
                {
                    studyKey = URLEncoder.encode(_studyKey, "UTF-8");
                }
                if(_ptid != null && _ptid != "" &&  _ptid.length() > 0)
                {
                    ptid = URLEncoder.encode(_ptid, "UTF-8");
                }
                if(_ptName != null && _ptName != "" &&  _ptName.length() > 0)
                {
                    ptName = URLEncoder.encode(_ptName, "UTF-8"); 
                }
            }
            catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }

            // URLEncoder turns spaces into '+': session key "a b" gives
            // "AuditLog?session_key=a+b&eventmsg=MyFolder+download".
            String URL = new String("AuditLog?session_key=" + sessionKey + "&eventmsg=" + eventMsg);
            if(seriesKey != null && seriesKey.length() != 0)
            {
                // The series is sent inside the message parameter after a literal '=', e.g. series
                // "1.2" adds "&message=Series+key=1.2".
                URL += "&message=" + message + "=" + seriesKey; 
            }
            if(studyKey != null && studyKey.length() != 0)
            {
                URL += "&study_key=" + studyKey; 
            }
            if(ptid != null && ptid.length() != 0)
            {
                URL += "&ptid=" + ptid;
            }
            if(ptName != null && ptName.length() != 0)
            {
                URL += "&patient_name=" + ptName; 
            }
            
            InputStream is = cm.getXMLData(URL);

            res = pasingXMLData(is);
        }

        return res;
    }

}
