/*
 * A WebView that renders ad creatives for an AdvantageCore. Valid http-style URLs are fetched by
 * an HtmlDownloadTask, and the result comes back through onHtmlDownloaded. That method loads the
 * HTML with a height-measuring script appended and records a LoadingStatus, which AdWebViewClient
 * reads when the page finishes. Page JavaScript reaches Java through CoreJSBridge. Size changes
 * and touch-scroll decisions are reported to or taken from the owning core. Only one download is
 * live at a time: a new load cancels the previous task, and destroy cancels it and flushes cookies
 * before the WebView itself is destroyed.
 */
package com.galvovik.advantage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.MainThread;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.models.HtmlObject;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.util.Enum.ErrorCategory;
import com.galvovik.advantage.util.Enum.LoadingStatus;
import com.galvovik.advantage.util.Enum.States;
import com.galvovik.advantage.util.Log;

@SuppressLint({"addJavascriptInterface", "ViewConstructor"}) class AdWebView extends WebView implements
		HtmlDownloadTask.HtmlDownloadListener {
	// Set by destroy(); once true, loadUrl ignores every call.
	protected boolean destroyed = false;
	private AdvantageCore adView;
	// Kept so that a newer request or destroy() can cancel the download still running.
	private HtmlDownloadTask contentLoader = null;
	// Y of the last ACTION_DOWN, compared on ACTION_MOVE against the core's vertical scrolling
	// threshold.
	private float touchStartY;
	// The caller's chosen color, kept apart from the debug tint so updateBackgroundColor can
	// restore it.
	private int backgroundColor = Color.WHITE;
	// Outcome of the latest download result, read by AdWebViewClient.onPageFinished to report
	// onLoaded.
	private LoadingStatus loadingStatus = LoadingStatus.LOAD_WITHOUT_ERROR;

	AdWebView(Context context, AdvantageCore adView) {
		super(context);
		this.adView = adView;
		// Must run after adView is assigned, because the CoreJSBridge created here is given
		// adView.
		initSettings();
	}

	@SuppressLint("SetJavaScriptEnabled") @MainThread private void initSettings() {
		try {
			WebSettings webSettings = getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setDefaultTextEncodingName("UTF-8");
			webSettings.setSupportMultipleWindows(true);
			// Exposed as window.CoreJSBridge; the script appended in onHtmlDownloaded calls
			// setAdHeight on it.
			this.addJavascriptInterface(new CoreJSBridge(adView), "CoreJSBridge");
			this.setLongClickable(false);
			// Remote WebView debugging follows the host app's debuggable flag.
			WebView.setWebContentsDebuggingEnabled(
					(getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			setTag("ADWEBVIEW");
		} catch (Exception e) {
			// A failure is only logged; settings applied before the failing call stay in effect.
			Log.e("init():" + e.getMessage());
		}
	}

	// Cancelling first ensures only the newest URL's result reaches onHtmlDownloaded. The task
	// gets the license, the registered plugins and the platform's default user agent.
	private void downloadContent(String url) {
		if (contentLoader != null) {
			contentLoader.cancel();
		}
		try {
			String defaultUserAgent = WebSettings.getDefaultUserAgent(getContext());
			contentLoader = new HtmlDownloadTask(adView.getLicense(), adView.getRegisteredPlugin(), defaultUserAgent,
					this);
			contentLoader.execute(url);
		} catch (Exception e) {
			Log.e("downloadContent: " + e.getMessage());
		}
	}

	// Debug mode uses a translucent dark red so the ad's bounds are visible; otherwise the stored
	// color.
	private int resolveBackgroundColor(boolean isDebugging) {
		if (isDebugging) {
			return Color.argb(70, 102, 0, 0);
		} else {
			return backgroundColor;
		}
	}

	private void setLoadingStatus(LoadingStatus status) {
		this.loadingStatus = status;
	}

	@Override public void loadUrl(String url) {
		try {
			// A no-op after destroy() or without an owning core.
			if (adView == null || destroyed) {
				return;
			}

			if (url == null) {
				Log.e("loadUrl(): Invalid URL!");
				return;
			}
			invalidate();
			if (!url.startsWith("javascript:") && URLUtil.isValidUrl(url)) {
				downloadContent(url);
			} else {
				super.loadUrl(url);
			}
		} catch (Exception e) {
			Log.e("loadUrl():" + e.getMessage());
		}
	}

	protected void flushCookies() {
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.flush();
		} catch (Exception ex) {
			Log.w("Could not write the 'Cookies' into persistent storage!");
		}
	}

	// Stores the color so that after a debug tint, updateBackgroundColor can return to it.
	@Override public void setBackgroundColor(int color) {
		this.backgroundColor = color;
		super.setBackgroundColor(backgroundColor);
	}

	protected void updateBackgroundColor() {
		try {
			// Goes through super so the stored backgroundColor is never overwritten by the debug
			// tint.
			super.setBackgroundColor(resolveBackgroundColor(adView.getDebugEnabled()));
		} catch (Exception e) {
			Log.w("Could not change the WebView's background color. " + e.getMessage());
		}
	}

	protected LoadingStatus getLoadingStatus() {
		return loadingStatus;
	}

	// On a real size change, reports the size in density-independent units. For example, 1080x300
	// px at density 3.0 gives Size(360, 100); the int cast truncates fractions.
	@Override protected void onSizeChanged(final int w, final int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (w != ow || h != oh) {
			float density = adView.getHelper().getDensity();
			adView.informPluginSizeChanged(new Size((int) (w / density), (int) (h / density)));
			requestLayout();
		}
		// Inline ads that follow the aspect ratio re-measure the creative when the width changes
		// in DEFAULT state. The 150 ms delay gives the page time to reflow first. The called
		// function is the one appended in onHtmlDownloaded.
		if (!adView.interstitial && adView.followAspectRatio && adView.getState().equals(States.DEFAULT) && w != ow) {
			postDelayed(() -> {
				try {
					adView.injectScript("Android_ADvantage_GetCreativeHeight();");
				} catch (Exception e) {
					Log.i("Couldn't calculate the height of creative. " + e.getMessage());
				}
			}, 150);
		}
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			if (adView != null) {
				if (adView.interstitial) {
					// For interstitials the threshold equals the laid-out view height.
					adView.setVerticalScrollingThreshold(bottom - top);
				}
			}
		}
	}

	// Only in DEFAULT state. When the ad may handle scrolling, the parent is barred from
	// intercepting until a vertical drag exceeds the threshold; then the gesture is handed back
	// and the event is declined. For example, with threshold 200, down at y=50 and a move to y=300
	// gives a diff of 250, so the parent takes over. When the ad may not scroll, moves are
	// consumed without reaching the WebView.
	@SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent(MotionEvent event) {
		if (adView != null && adView.getState().equals(States.DEFAULT)) {
			if (adView.getAllowAdWebViewToHandleScrollEvent()) {
				requestDisallowInterceptTouchEvent(true);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if (Math.abs(event.getY() - touchStartY) > adView.getVerticalScrollingThreshold()) {
						requestDisallowInterceptTouchEvent(false);
						return false;
					} else {
						requestDisallowInterceptTouchEvent(true);
					}
					break;
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	// destroyed is set before super.destroy, and the finally block runs super.destroy even if
	// cancel or flush throws.
	@Override public void destroy() {
		try {
			if (contentLoader != null) {
				contentLoader.cancel();
			}
			flushCookies();
			destroyed = true;
		} catch (Exception e) {
			Log.w("Could not destroy the current WebView instance!");
		} finally {
			super.destroy();
			Log.i("Ad WebView Is Destroying ...");
		}
	}

	// Results that arrive while the ad is HIDDEN are dropped. Otherwise there are three outcomes:
	// no campaign, usable HTML, or error.
	@Override public void onHtmlDownloaded(HtmlObject htmlObject) {
		if (adView == null) {
			return;
		}
		if (adView.getState().equals(States.HIDDEN)) {
			return;
		}
		// No campaign: nothing is loaded, and onLoaded is told directly.
		if (htmlObject.getNoCampaign()) {
			setLoadingStatus(LoadingStatus.LOAD_WITHOUT_CAMPAIGN);
			adView.onLoaded(LoadingStatus.LOAD_WITHOUT_CAMPAIGN);
		} else if (TextUtils.isEmpty(htmlObject.getError()) && !TextUtils.isEmpty(htmlObject.getSource())) {
			try {
				setLoadingStatus(LoadingStatus.LOAD_WITHOUT_ERROR);
				// Posted so the load runs on the view's thread, with the download URL as base so
				// relative links resolve. The appended function starts from the document height.
				// It raises that to the bottom of each visible, displayed, absolutely positioned
				// leaf element, and of each visible non-absolute leaf inside an absolute
				// container. It then sends the maximum to CoreJSBridge.setAdHeight.
				post(() -> loadDataWithBaseURL(htmlObject.getUrl(), htmlObject.getSource() +
								" <script>\n" + "function Android_ADvantage_GetCreativeHeight() {\n" +
								"                try {" + "\n" +
								"                    var creativeHeight=document.documentElement.scrollTop +document" +
								".documentElement.offsetHeight;" + "\n" +
								"                    var DOMelements= Array.prototype.slice.call(" + "document.body" +
								".getElementsByTagName('*'));" + "\n" +
								"                    var DOMabsoluteElements=[];" + "\n" + "" +
								"                    DOMelements.forEach(function(entry) {" + "\n" +
								"                        style = window.getComputedStyle(entry);" + "\n" +
								"                        position= style.getPropertyValue('position');" + "\n" +
								"                        viewable=style.getPropertyValue('visibility');" + "\n" +
								"                        dsplay=style.getPropertyValue('display');" + "\n" + "\n" +
								"                        if(position=='absolute' && viewable=='visible' && " +
								"dsplay!=\"none\")" + "\n" +
								"                          {" + "\n" +
								"                             if(entry.childElementCount==0)" + "\n" +
								"                               creativeHeight=Math.max(creativeHeight,(entry" +
								".getBoundingClientRect().top+entry.offsetHeight));" + "\n" +
								"                             else" + "\n" +
								"                               DOMabsoluteElements.push(entry);" + "\n" +
								"                          }" + "\n" +
								"                    });" + "\n" + "\n" +
								"                    DOMabsoluteElements.forEach(function(entry) {" +
								"\n" + "\n" +
								"                        Array.prototype.slice.call(entry" +
								".getElementsByTagName('*')).forEach(function(element){" + "\n" +
								"                            style = window.getComputedStyle(element);" + "\n" +
								"                            position= style.getPropertyValue('position');" + "\n" +
								"                            viewable=style.getPropertyValue('visibility');" + "\n" +
								"                            dsplay=style.getPropertyValue('display');" + "\n" + "\n" +
								"                            if(position!='absolute' && viewable=='visible' && " +
								"dsplay!=\"none\" && element.childElementCount==0)" + "\n" +
								"                               creativeHeight=Math.max(creativeHeight,(element" +
								".getBoundingClientRect().top+element.offsetHeight));" + "\n" +
								"                        });" + "\n" + "\n" +
								"                    });" + "\n" + "\n" +
								"                    window.CoreJSBridge.setAdHeight(creativeHeight);" + "\n" +
								"                } catch (event) {" + "\n" +
								"                               /*do something*/" + "\n" +
								"                }" + "\n" + "}" + "\n" + "\n" + "</script>" + "\n", "text/html",
						"UTF-8", null));

			} catch (Exception e) {
				// A failed load blanks the page and reports CONTENT_LOAD_FAILED, unlike the
				// DOWNLOAD_FAILED used below.
				setLoadingStatus(LoadingStatus.LOAD_WITH_ERROR);
				post(() -> loadData("", "text/html", "UTF-8"));
				adView.onError(e.getMessage(), ErrorCategory.CONTENT_LOAD_FAILED);
			}
		} else {
			setLoadingStatus(LoadingStatus.LOAD_WITH_ERROR);
			post(() -> loadData("", "text/html", "UTF-8"));
			adView.onError(htmlObject.getError(), ErrorCategory.DOWNLOAD_FAILED);
		}
	}

	// The first matched plugin wins; later matches are ignored while one is active.
	@Override public void onCampaignMatched(AdBridge adBridge) {
		if (adBridge != null && adView.getActivePlugin() == null) {
			adView.setActivePlugin(adBridge);
		}
	}
}
