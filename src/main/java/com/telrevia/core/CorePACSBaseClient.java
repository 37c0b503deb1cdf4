/*
 * Hands the result of a packet tool request back to the thread that built the client, through a
 * Handler bound to that thread's looper. The tool's listener wraps the stream in a message and
 * handleMessage passes it to ReceiveExecuteRequest, which subclasses override; the base version
 * ignores it.
 */
package com.telrevia.core;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.telrevia.utils.Util;

import java.io.InputStream;

public class CorePACSBaseClient {
	
	@SuppressLint("HandlerLeak")
	private Handler m_ExecuteHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {	
			super.handleMessage(msg);
    		ReceiveExecuteRequest((InputStream)msg.obj);
		};
	};

	private CorePacketTool m_tool = new CorePacketTool();
	
	public CorePACSBaseClient() {
		m_tool.setOnExecuteRequestListener(new CorePacketTool.OnExecuteRequestListener() {
			
			@Override
			public void CompleteRequestion(InputStream _data) {
				Util.HLog("info", "CorePACSBaseClient : 통신 결과 메인스레드로 전달");
				Message noti = Message.obtain(m_ExecuteHandler, 0, _data);
				m_ExecuteHandler.sendMessage(noti);
			}
		});
	}
	
	/**
	 * Runs on the handler's thread with the stream from the request; the stream is passed on as
	 * is, without being read or closed here.
	 */
	protected void ReceiveExecuteRequest(InputStream _data) 
	{
		
	}
}
