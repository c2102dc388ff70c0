/*
 * Plain WebView for http and https pages that keeps link navigation and form resubmission inside
 * itself. Back walks the page history and, once the history is empty, asks the listener to close
 * this view.
 */
package com.lanvelix.cbframework.webview;

import android.content.Context;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 标准UIWebView通用类
 * <P>
 * 
 */
public class CBUIWebView extends CBBaseWebView {

	public CBUIWebView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				resend.sendToTarget();
			}
		});
	}

	@Override
	public void goBack() {
		if(canGoBack()){
			super.goBack();
		}else if(listener != null){
			listener.onGoBack();
		}
	}
}
