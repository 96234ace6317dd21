/*
 * Decides how an ad WebView handles page starts, link navigations and page finishes. Navigations
 * go, in order, to debug logging, display and autoplay gating, custom-ad listeners, system
 * intents, an external browser, or loading in place. The webview's loaded flag is set at the end
 * of the first real page finish. From then on it switches link handling from initial loading to
 * gated interaction, and it keeps the one-time finish steps from repeating.
 */
package com.mobclix.android.sdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

/**
 * MobclixWebViewClient is used by an WebViews in AdViews to listen for various 
 * events.
 * @hide
 */
public class MobclixWebViewClient extends WebViewClient {
    private static final String TAG = "MobclixWebViewClient";
    /**
     * The ad WebView whose loaded, displayed and touched flags and parent creative drive every
     * decision below; the constructor sets it once.
     */
    protected MobclixWebView webview;
    
    MobclixWebViewClient (MobclixWebView webview) {
        this.webview = webview;
    }
    
    @Override
    public void onPageStarted (WebView view, String url, Bitmap favicon) {
        // Script URLs are not pages, so no stub is injected in response to them, including the
        // javascript: URL loaded just below.
        if (url.contains("javascript:")) return;
        
        int currentapiVersion = Integer.parseInt(Build.VERSION.SDK); 
        // Request interception for serving mraid.js only exists from API 11, so on older platforms
        // the stub is run directly in the page once the ad is displayed.
        if (currentapiVersion < 11 && this.webview.displayed) {
            this.webview.loadUrl("javascript:" + this.webview.getMRAIDStub());
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url) {
        // Returning false lets the WebView load about:blank itself.
        if (url.equals("about:blank")) {
            return false;
        }
        
        // jsdebug://
        try {
            Uri uri = Uri.parse(url);
            if (uri.getScheme().equals("jsdebug")) {
                try {
                    Log.v("jsdebug", url.split("jsdebug://")[1]);
                } catch (Exception ex) {
                    
                }
                return true;
            }
            
            // After the first page has finished, navigations are gated: they are dropped while the
            // ad is not displayed, and an untouched creative may only navigate as an autoplay.
            if (this.webview.loaded) {
                // Not displayed yet, so don't load the url
                if (!this.webview.displayed) {
                    return true;
                }
                // AUTOPLAY
                if (!this.webview.touched && this.webview.parentCreative != null) {
                    // An untouched navigation counts as autoplay only if the ad view allows it and
                    // the interval for this ad size has passed. It then simulates a click and
                    // records the time for that size; otherwise the navigation is dropped.
                    if (this.webview.parentCreative.parentAdView.allowAutoplay() && Mobclix.getInstance().hasBeenIntervalSinceLastAutoplay(this.webview.parentCreative.parentAdView.getSize())) {
                        this.webview.parentCreative.hasAutoplayed = true;
                        this.webview.onClick(webview);
                        MobclixAdView.lastAutoplayTime.put(this.webview.parentCreative.parentAdView.getSize(), System.currentTimeMillis());
                    }
                    else {
                        return true;
                    }
                }
            }
            
            // Customish Ad
            String[] urlArray;
            if ( (urlArray = url.split("mobclix://")).length > 1 || (urlArray = url.split("mobclix%3A%2F%2F")).length > 1) {
                String cd = urlArray[1];
                
                // Fire the tracking request
                Thread trackingThread = new Thread(new Mobclix.FetchImageThread(url, new Mobclix.BitmapHandler()));
                // The whole URL is requested on a separate thread as a tracking hit, so the
                // listener calls below do not wait for it.
                trackingThread.start();
                
                for (MobclixAdViewListener listener: this.webview.parentCreative.parentAdView.listeners) {
                    if (listener != null) {
                        listener.onCustomAdTouchThrough(this.webview.parentCreative.parentAdView, URLDecoder.decode(cd));
                    }
                }
                return true;
            }
            
            // Allow phone calls, mailto
            if (uri.getScheme().equals("tel") || uri.getScheme().equals("mailto")) {
                if (this.webview.parentCreative != null) {
                    this.webview.parentCreative.action.type = "null";
                }
                
                // The expander activity is flagged before another app's activity is started, as in
                // every external branch below.
                if (this.webview.getJavascriptInterface().expanderActivity != null) {
                    this.webview.getJavascriptInterface().expanderActivity.wasAdActivity = true;
                }
                Intent i = new android.content.Intent("android.intent.action.VIEW", uri);
                this.webview.getContext().startActivity(i);
                return true;
            }
            // SMS Support
            else if (uri.getScheme().equals("sms")) {
                if (this.webview.parentCreative != null) {
                    this.webview.parentCreative.action.type = "null";
                }
                if (this.webview.getJavascriptInterface().expanderActivity != null) {
                    this.webview.getJavascriptInterface().expanderActivity.wasAdActivity = true;
                }
                String[] urlsplit = url.split(":");
                String smsUrl = urlsplit[0]+"://";
                for (int i = 1; i < urlsplit.length; i++) {
                    smsUrl += urlsplit[i];
                }
                uri = Uri.parse(smsUrl);
                String body = uri.getQueryParameter("body");
                
                // The intent gets only the part before '?', here sms:5551234, with the body
                // carried separately as the sms_body extra.
                uri = Uri.parse(url.split("\\?")[0]);
                Intent mIntent = new android.content.Intent("android.intent.action.VIEW", uri);
                mIntent.putExtra("sms_body", body);
                this.webview.getContext().startActivity(mIntent);
                return true;
            }
            
            // Exceptions here, such as a URL without a host, are swallowed so the URL falls
            // through to the browser decision below.
            try {
                if (uri.getHost().equals("market.android.com") || uri.getScheme().equals("market") ) {
                    if (this.webview.getJavascriptInterface().expanderActivity != null) {
                        this.webview.getJavascriptInterface().expanderActivity.wasAdActivity = true;
                    }
                    Intent i = new android.content.Intent("android.intent.action.VIEW", uri);
                    this.webview.getContext().startActivity(i);
                    if (this.webview.parentCreative != null) {
                        this.webview.parentCreative.action.type = "null";
                    }
                    return true;
                }
            }
            catch (Exception ex) {};
            
            
            String shouldOpenInNewWindowString = uri.getQueryParameter("shouldOpenInNewWindow");
            // A missing parameter becomes "", which counts as neither yes nor no.
            shouldOpenInNewWindowString = (shouldOpenInNewWindowString == null ? "" : shouldOpenInNewWindowString.toLowerCase());
            // Outside the expander activity the URL opens externally unless the parameter says no;
            // inside it, only an explicit yes opens it externally.
            if ( (this.webview.getJavascriptInterface().expanderActivity == null && !shouldOpenInNewWindowString.equals("no")) || shouldOpenInNewWindowString.equals("yes")) {
                if (this.webview.getJavascriptInterface().expanderActivity != null) {
                    this.webview.getJavascriptInterface().expanderActivity.wasAdActivity = true;
                }
                
                // Launch Intent back into the browser
                Intent i = new android.content.Intent("android.intent.action.VIEW", uri);
                this.webview.getContext().startActivity(i);
                if (this.webview.parentCreative != null) {
                    this.webview.parentCreative.action.type = "null";
                }
                return true;
            }
            
            // Load the url in this webview
            this.webview.loadUrl(url);
            // Returning true after loading the URL here stops the WebView from loading it a second
            // time.
            return true;
        } catch (Exception ex) {
            // Any failure, such as a URL with no scheme, returns false so the WebView loads the
            // URL normally.
            return false;
        }
    }
    
    @Override
    public void onLoadResource (WebView view, String url) {
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        // about:blank finishes are ignored and never mark the page loaded.
        if (url.equals("about:blank")) {
            return;
        }
        CookieSyncManager.getInstance().sync();
        
        // Everything below runs once, for the first real page; later pages only sync cookies.
        if (this.webview.loaded) return; // Already Loaded
        
        if (this.webview.parentCreative != null) { 
            // Message 0 tells the parent creative that its page has finished loading.
            this.webview.parentCreative.handler.sendEmptyMessage(0);
        }
        
        if (this.webview.fullScreenAdView != null) {
            this.webview.fullScreenAdView.onPageFinished(this.webview);
        }
        if (this.webview.fullScreen != null) {
            // The helper is defined in the page before the meta tag check runs. It returns the
            // content of the first meta tag whose name matches case-insensitively, or null.
            this.webview.loadUrl("javascript:" + "function mAdViewObjectGetMetaContents(name) {" +
                                                       "name = name.toLowerCase();" +
                                                       "var m = document.getElementsByTagName('meta');" +
                                                       "for (var i in m) {" +
                                                           "if (m[i].name != null && m[i].name.toLowerCase() == name) {" +
                                                               "return m[i].content;" +
                                                           "}" +
                                                       "}" +
                                                       "return null;" +
                                                   "}");
            this.webview.fullScreen.checkCloseWidgetButtonMetaTags();
        }
        // Set last; this also switches shouldOverrideUrlLoading into its gated mode.
        this.webview.loaded = true;
    }

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);        
    }
}
