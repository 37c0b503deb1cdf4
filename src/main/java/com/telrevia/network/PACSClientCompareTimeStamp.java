/*
 * Sends a timestamp to the server's compareTimestamp request together with the current session
 * key. It returns the integer in the reply's error_code element, or -1 when there is no session,
 * no stream, or no readable code.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.utils.Util;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientCompareTimeStamp
{
    private static final String TAG = "PACSClientCompareTimeStamp";

    String comments;
    
    /**
     * flag is 1 between an error_code start tag and the next end tag, and that text goes through
     * Integer.parseInt; a non-number is caught and leaves the earlier value, and the last
     * error_code read wins.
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
                                // The name is discarded; resetting flag keeps whitespace after the
                                // closing tag out of parseInt.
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


    public int compareTimestamp(String _timeStamp)
    {
        int res = -1;
        CorePACSManager cm = CorePACSManager.getInstance();

        // Without a manager or a session key no request is made and -1 is returned.
        if (cm == null || cm.getSessionKey() == null)
        {
            Util.HLog("error", "login :: WADOClientManager == null!!");
        }
        else
        {
            // Both values are inserted without URL encoding; session key "k1" and timestamp "20"
            // give "compareTimestamp?session_key=k1&value=20".
            String URL = new String("compareTimestamp?session_key=" + cm.getSessionKey() + "&value=" + _timeStamp);
            
            InputStream is = cm.getXMLData(URL);

            res = pasingXMLData(is);
        }

        return res;
    }

}
