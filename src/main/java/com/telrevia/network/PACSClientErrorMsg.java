/*
 * Loads a table of error descriptions into errorMessageList, either from a server request sent
 * through CorePacketTool or from the bundled ErrorMessages.xml asset. Both paths replace the list
 * and run pasingXMLData, a flag-driven pull parser that builds one ErrorInfo per error element.
 * Each ErrorInfo holds a code, level and section and one ErrorMsgInfo per message element, with
 * its language, regional, title and description. Parser state lives in fields, so an instance must
 * parse only one stream at a time. After a server reply the callback also calls
 * CorePACSManager.setServerErrorMessage.
 */
package com.telrevia.network;

import android.content.Context;

import com.telrevia.core.CorePACSManager;
import com.telrevia.core.CorePacketTool;
import com.telrevia.data.ErrorInfo;
import com.telrevia.data.ErrorMsgInfo;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientErrorMsg
{
    private static final String TAG = "PACSClientErrorMsg";

    /**
     * Tells the next text event which field to fill. A start tag sets it and every end tag clears
     * it to 0; values 3, 4 and 9 have no text case, so text directly inside errors, error or
     * message is ignored.
     */
    int flag = 0;

    /**
     * Holds the element name at tags and the element text at text events.
     */
    String tag;
    
    public String version;

    /**
     * The error and message currently being built; each is created at its start tag, then attached
     * to its parent and cleared at its end tag.
     */
    ErrorInfo errInfo;
    ErrorMsgInfo errMsgInfo;
    /**
     * Each load assigns a new list instead of clearing this one, so a reference taken before a
     * load keeps its old contents.
     */
    public ArrayList<ErrorInfo> errorMessageList = new ArrayList<ErrorInfo>();
    
    /**
     * Returns the error_code value, or -20038 when there is no stream, no error_code, or parsing
     * fails before one is read.
     */
    private int pasingXMLData(InputStream _data)
    {
        int res = -20038;
        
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
                           // A start tag not in this chain leaves flag unchanged, so in <code><x>5
                           // the text 5 is still read as the code.
                           case XmlPullParser.START_TAG:

                               tag = parser.getName();
                               
                               if ( tag.compareTo("error_code") == 0 )
                               {
                                   flag = 1;
                               }
                               else
                               {
                                   if ( tag.compareTo("version") == 0 )
                                   {
                                       flag = 2;
                                   }
                                   else
                                   {
                                       if ( tag.compareTo("errors") == 0 )
                                       {
                                           flag = 3;
                                       }
                                       else
                                       {
                                           if ( tag.compareTo("error") == 0 )
                                           {
                                               flag = 4;
                                               errInfo = new ErrorInfo();
                                           }
                                           else
                                           {
                                               if ( tag.compareTo("code") == 0 )
                                               {
                                                   flag = 5;
                                               }
                                               else
                                               {
                                                   if ( tag.compareTo("level") == 0 )
                                                   {
                                                       flag = 6;
                                                   }
                                                   else
                                                   {
                                                       if ( tag.compareTo("section") == 0 )
                                                       {
                                                           flag = 7;
                                                       }
                                                       else
                                                       {
                                                           if ( tag.compareTo("message") == 0 )
                                                           {
                                                               flag = 9;
                                                               errMsgInfo = new ErrorMsgInfo();
                                                           }
                                                           else
                                                           {
                                                               if ( tag.compareTo("language") == 0 )
                                                               {
                                                                   flag = 10;
                                                               }
                                                               else
                                                               {
                                                                   if ( tag.compareTo("regional") == 0 )
                                                                   {
                                                                       flag = 11;
                                                                   }
                                                                   else
                                                                   {
                                                                       if ( tag.compareTo("title") == 0 )
                                                                       {
                                                                           flag = 12;
                                                                       }
                                                                       else
                                                                       {
                                                                           if ( tag.compareTo("description") == 0 )
                                                                           {
                                                                               flag = 13;
                                                                           }
                                                                       }
                                                                   }
                                                               }
                                                           }
                                                       }
                                                   }
                                               }
                                           }
                                       }
                                   }
                               }

                               break;
                               
                           case XmlPullParser.TEXT: 
                               tag = parser.getText();
                               switch(flag)
                               {
                                case 1:
                                    // Integer.parseInt throws on non-numeric text (also in the
                                    // code and level cases); the catch ends parsing, but errors
                                    // already added stay in errorMessageList.
                                    res = Integer.parseInt(tag);
                                    break;
                                case 2:
                                    version = tag;
                                    Util.HLog("info", "version : " + tag);
                                    break;
                                case 5:
                                    // The null checks ignore code, level and section text that
                                    // appears outside an error element; the message fields below
                                    // work the same way.
                                    if(errInfo != null)
                                    {
                                        errInfo.code = Integer.parseInt(tag);
                                        Util.HLog("info", "code" + errInfo.code); 
                                    }
                                    break;
                                case 6:
                                    if(errInfo != null)
                                    {
                                        errInfo.level = Integer.parseInt(tag);
                                        Util.HLog("info", "level : " + errInfo.level); 
                                    }
                                    break;
                                case 7:
                                    if(errInfo != null)
                                    {
                                        errInfo.section = tag;
                                        Util.HLog("info", "section : " + tag);
                                    }
                                    break;
                                case 10:
                                    if(errMsgInfo != null)
                                    {
                                        errMsgInfo.language = tag;
                                        Util.HLog("info", "language : " + tag);
                                    }
                                    break;
                                case 11:
                                    if(errMsgInfo != null)
                                    {
                                        errMsgInfo.regional = tag; 
                                        Util.HLog("info", "regional : " + tag);
                                    }
                                    break;
                                case 12:
                                    if(errMsgInfo != null)
                                    {
                                        errMsgInfo.title = tag; 
                                        Util.HLog("info", "title : " + tag);
                                    }
                                    break;
                                case 13:
                                    if(errMsgInfo != null)
                                    {
                                        errMsgInfo.description = tag; 
                                        Util.HLog("info", "description : " + tag);
                                    }
                                    break;
                               }
                            break;

                           case XmlPullParser.END_TAG:
                                tag = parser.getName();
                               
                                // Each closing error appends the finished ErrorInfo to the public
                                // list; a closing message appends to the current error's list, so
                                // message elements must sit inside an error element.
                                if ( tag.compareTo("error") == 0 )
                                {
                                    errorMessageList.add(errInfo);
                                    errInfo = null;
                                }
                                else
                                {
                                    if ( tag.compareTo("message") == 0 )
                                    {
                                        errInfo.errorMsgList.add(errMsgInfo);
                                        errMsgInfo = null;
                                    }
                                }
                                
                                // Resetting on every end tag keeps whitespace between elements
                                // from overwriting the last field read.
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


    /**
     * Returns without a result: the list is filled when CompleteRequestion parses the reply, and
     * the listener is registered before requestURL so the reply has a handler.
     */
    public void getErrorMasseges(String _hasversion)
    {
        final CorePACSManager cm = CorePACSManager.getInstance();
        CorePacketTool cpt = new CorePacketTool();
        
        cpt.setOnExecuteRequestListener(new CorePacketTool.OnExecuteRequestListener()
        {

            @Override
            public void CompleteRequestion(InputStream _data)
            {
                final CorePACSManager cm = CorePACSManager.getInstance();
                
                int res = pasingXMLData(_data);
                
                cm.setServerErrorMessage();
                
                Util.HLog("info", "getErrorMasseges :: " + res);
            }
        });
        
        // The list is replaced before the request, so a caller reading it before the reply is
        // handled sees it empty.
        errorMessageList = new ArrayList<ErrorInfo>();
        
        // A missing manager is only logged; the request below is still sent.
        if (cm == null)
        {
            Util.HLog("error", "login :: WADOClientManager == null!!");
        }

        String hasversion = null;
        
        try
        {
            // URLEncoder.encode throws NullPointerException for a null _hasversion; "1 2" is sent
            // as "1+2".
            hasversion = URLEncoder.encode(_hasversion, "UTF-8");
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
        
        String url = new String("geterrormessages?hasversion=" + hasversion);

        cpt.requestURL(url);
    }


    /**
     * Reads the asset ErrorMessages.xml synchronously and returns its error_code, or -20038 when
     * the asset cannot be opened or read.
     */
    public int getErrorMassegesFromFile(String _path, Context _context)
    {
        final CorePACSManager cm = CorePACSManager.getInstance();

        int res = -20038;
       
        errorMessageList = new ArrayList<ErrorInfo>();
        
        try
        {
            InputStream is = _context.getResources().getAssets().open("ErrorMessages.xml");
            
            res = pasingXMLData(is);
        }
        catch(Exception e)
        {
            // getStackTrace only returns the trace and prints nothing, so a failure shows up only
            // as the -20038 in the log line below.
            e.getStackTrace();
        }
        
        Util.HLog("info", "getErrorMassegesFromFile :: " + res);
        
        return res;
    }

}
