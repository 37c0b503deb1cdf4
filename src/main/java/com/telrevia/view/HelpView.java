package com.telrevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * The phone's help screen: the web help from the assets in a WebView whose links load in place, so
 * that Back can step through its history.
 */
public class HelpView extends LinearLayout {

	public WebView webview;

	public HelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		webview = new WebView(context);
		addView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in the same WebView and returning true keeps tapped links out of
				// other apps and adds each page to the back history.
				view.loadUrl(url);
				return true;
			}
		});
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl("file:///android_asset/index_t.html");
	}
}
