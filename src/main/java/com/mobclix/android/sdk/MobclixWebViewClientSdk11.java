/*
 * Extends the base WebView client so that pages loading mraid.js receive the in-memory MRAID stub.
 */
package com.mobclix.android.sdk;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

public class MobclixWebViewClientSdk11 extends MobclixWebViewClient {
    static final String TAG = "MobclixWebChromeClientSdk7";
    
    public MobclixWebViewClientSdk11(MobclixWebView webview) {
        super(webview);
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        // Serve the MRAID stub in place of mraid.js
        if (url.endsWith("/mraid.js")) {
            // Any request ending in /mraid.js is answered from memory with the stub; returning
            // null lets other requests load normally.
            WebResourceResponse response = new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream(this.webview.getMRAIDStub().getBytes()));
            return response;
        }
        
        return null;
    }
}
