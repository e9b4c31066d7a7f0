/*
 * Makes JavaScript alerts fail soft: if the default handler throws, the alert counts as unhandled.
 * Requests to open a new window are answered with a fresh WebView that is never shown.
 */
package com.galvovik.advantage;

import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvovik.advantage.util.Log;

class AdWebChromeClient extends WebChromeClient {
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean handled = false;
        try {
            // If super throws, handled stays false, which tells WebView that no custom handling
            // took place.
            handled = super.onJsAlert(view, url, message, result);
        } catch (Exception e) {
            Log.e("onJsAlert(): context might not be from type \"Activity\". Exception=" + e.getMessage());
        }
        return handled;
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Handle new window
        WebView dummyWebView = new WebView(view.getContext());
        // Completes the request by placing a WebView in the framework's transport and sending
        // resultMsg. Returning true reports that a window was supplied.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(dummyWebView);
        resultMsg.sendToTarget();
        return true;
    }
}
