// Stand-in for the ad SDK: the web view an ad shows its creative in. It loads no creative; its
// links and requests go through the project's web view client, and the fields that client reads
// start as a freshly created ad's would.
package com.mobclix.android.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

public class MobclixWebView extends WebView {
	static class Creative {
		static class Action {
			String type;
		}

		MobclixAdView parentAdView;
		boolean hasAutoplayed;
		Action action = new Action();
		Handler handler = new Handler();
	}

	static class FullScreenAdView {
		void onPageFinished(WebView webView) {
		}
	}

	static class FullScreen {
		void checkCloseWidgetButtonMetaTags() {
		}
	}

	static class ExpanderActivity {
		boolean wasAdActivity;
	}

	static class JavascriptInterface {
		ExpanderActivity expanderActivity;
	}

	boolean displayed;
	boolean loaded;
	boolean touched;
	Creative parentCreative;
	FullScreenAdView fullScreenAdView;
	FullScreen fullScreen;
	private final JavascriptInterface javascriptInterface = new JavascriptInterface();

	public MobclixWebView(Context context) {
		super(context);
		setWebViewClient(Build.VERSION.SDK_INT >= 11 ? new MobclixWebViewClientSdk11(this) : new MobclixWebViewClient(this));
	}

	JavascriptInterface getJavascriptInterface() {
		return javascriptInterface;
	}

	String getMRAIDStub() {
		return "window.mraid = {getVersion: function() { return '1.0'; }, getState: function() { return 'default'; }, isViewable: function() { return true; }, " +
		       "addEventListener: function() {}, removeEventListener: function() {}, close: function() {}, open: function(url) { window.location = url; }};";
	}

	void onClick(View view) {
		touched = true;
	}
}
