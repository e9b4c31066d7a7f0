/*
 * Decides what happens to navigations inside the ad WebView and runs the steps after a page load.
 * URL handling goes in order: the scheme-to-package table, then custom protocols, then opening the
 * URL externally when no plugin is active. Last, the URL is parsed into a command and parameters
 * for handleCallback. When a page finishes, it shows the view and starts or looks up the plugin.
 * It also removes loading placeholders, schedules the interstitial close area and reports the
 * stored LoadingStatus.
 */
package com.galvovik.advantage;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvovik.advantage.util.Enum.ErrorCategory;
import com.galvovik.advantage.util.Enum.States;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;
import java.util.Map;

class AdWebViewClient extends WebViewClient {
	final AdvantageCore adView;

	AdWebViewClient(AdvantageCore adView) {
		this.adView = adView;
	}


	/**
	 * Returning true stops the WebView from navigating, and the first matching scheme entry
	 * decides. A mapped package that is not installed swallows the link. tel: links need the TEL
	 * feature to be permitted. Other matches open with ACTION_VIEW, where NEW_TASK is required
	 * because the context need not be an Activity.
	 */
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		Log.l("Override thr URL: " + url);
		for (Map.Entry<String, String> entry : AdvantageHelper.getSchemePackages().entrySet()) {
			if (url.startsWith(entry.getKey())) {
				if (!TextUtils.isEmpty(entry.getValue()) &&
						!AdvantageHelper.isPackageInstalled(webView.getContext(), entry.getValue())) {
					return true;
				} else if (url.startsWith("tel:") &&
						(adView.getHelper() == null || adView.getHelper()
								.getPermissions() == null || !adView.getHelper()
								.getPermissions()
								.isSupported(PermittedAndSupportedFeatures.Features.TEL))) {
					Log.w("shouldOverrideUrlLoading(): protocol tel: Action is not permitted " +
							"(either by user setting or native permission).");
					return true;
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						adView.getContext().startActivity(intent);
					} catch (Exception e) {
						Log.e("Task could not be performed for '" + url + "'. " + e.getMessage());
					}
					return true;
				}
			}
		}

		// Custom protocol URLs are consumed here without navigation.
		if (adView.isCustomProtocol(url)) {
			return true;
		}

		// Without an active plugin, every remaining link opens outside the ad.
		if (null == adView.getActivePlugin()) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				adView.getContext().startActivity(intent);
			} catch (Exception e) {
				Log.e("Couldn't launch the native browser for this Unknown plugin. " + e.getMessage());
			}
			return true;
		}

		// With a plugin, a URL lacking a protocol or a command returns false, so the WebView loads
		// it itself.
		if (TextUtils.isEmpty(AdvantageHelper.getProtocol(url))) {  //return false for invalid protocols and no ://
			Log.e("shouldOverrideUrlLoading(): The URL does not contain a proper protocol or \"://\". url=" + url);
			return false;
		}

		String command = AdvantageHelper.getCommand(url);
		if (TextUtils.isEmpty(command)) {
			Log.e("shouldOverrideUrlLoading(): url does not contain a properly formated command. url=" + url);
			return false;
		}

		HashMap<String, String> params = AdvantageHelper.getParameters(url);
		return adView.handleCallback(command, params);
	}


	/**
	 * In HIDDEN, ERROR or OFFLINE state the method returns at once, so placeholders stay and
	 * onLoaded is not called.
	 */
	@Override public void onPageFinished(final WebView view, String url) {
		switch (adView.getState()) {
		case HIDDEN:
		case ERROR:
		case OFFLINE:
			super.onPageFinished(view, url);
			return;
		default:
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
			if (adView.getActivePlugin() != null) {
				adView.getActivePlugin().init();
			} else {
				// With no plugin, LOADING moves to DEFAULT, and the page's markup is passed to
				// CoreJSBridge.findActivePlugin.
				if (null != adView.getState() && adView.getState().equals(States.LOADING)) {
					adView.setState(States.DEFAULT);
				}
				adView.injectScript("window.CoreJSBridge.findActivePlugin(document.getElementsByTagName('html')[0]" +
						".innerHTML);");
			}
			break;
		}

		if (null != adView.getLoadingAnimationImageView()) {
			try {
				adView.getLoadingAnimationImageView().setVisibility(View.GONE);
				adView.removeView(adView.getLoadingAnimationImageView());
			} catch (Exception e) {
				Log.w("Hide animation: " + e.getMessage());
			}
		}

		if (null != adView.findViewWithTag("DEFAULT_BG")) {
			adView.removeView(adView.findViewWithTag("DEFAULT_BG"));
		}

		// The close area appears 3 s after load, and only if the dialog is still shown then.
		if (adView.interstitial) {
			view.postDelayed(() -> {
				if (null != adView.getCloseArea() && adView.dialogShown) {
					adView.getCloseArea().showCloseArea();
				}
			}, 3000);
		}
		// onLoaded fires only when the last hit test has no recognized target, and only for an
		// AdWebView, using the status set in onHtmlDownloaded.
		if (view.getHitTestResult() == null
				|| view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
			if (view instanceof AdWebView) {
				adView.onLoaded(((AdWebView) view).getLoadingStatus());
			}
		}
	}


	/**
	 * The older callback blanks the page and reports WEBVIEW_RECEIVED_ERROR to the core.
	 */
	@SuppressWarnings("deprecation") @Override public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		try {
			view.loadData("", "text/html", "UTF-8");
			String sMessage = "WebView received an error: " + "code=" + errorCode + ", " + "description=" +
					description + ", " + "failingUrl=" + failingUrl;

			Log.l(sMessage);
			if (adView != null) {
				adView.onError(sMessage, ErrorCategory.WEBVIEW_RECEIVED_ERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request-based callback only logs; the core is not told.
	 */
	@TargetApi(Build.VERSION_CODES.M) @Override public void onReceivedError(WebView view, WebResourceRequest request,
			WebResourceError error) {
		super.onReceivedError(view, request, error);
		try {
			String sMessage = "WebView received an error: " + "code=" + error.getErrorCode() + ", " + "description=" +
					error.getDescription() + ", " + "failingUrl=" + request.getUrl();
			Log.w(sMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
