/*
 * The AdBridge for the "advantage" plugin. The constructor registers the plugin's names and a
 * JavaScript template whose %s is the ADvantageSDK constructor body, plus a holder and a listener
 * that both refer back to this plugin. When a page loads, injectLoadingScript fills that %s with
 * the statements SdkInitScript renders and injects the result into the HtmlObject.
 */
package com.galvovik.advantage;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.models.HtmlObject;
import com.galvovik.advantage.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvantagePlugin extends AdBridge {

	AdvantagePlugin(ToolBox toolBox) {
		super(toolBox, "new Advantage", "AdvantagePlugin", "advantage",
				"function ADvantageSDK(){%s}" +
				"ADvantageSDK.prototype.setVisibilityInterval=function(newVisibilityInterval){if(!isNaN(newVisibilityInterval)){this._visibilityInterval=newVisibilityInterval;this._sendMessageToSDK('setVisibilityInterval',newVisibilityInterval)}};" +
				"ADvantageSDK.prototype.getVisibilityInterval=function(){if(this._visibilityInterval != undefined) return this._visibilityInterval; else return this.DEFAULT_VISIBILITY_INTERVAL;};" +
				"ADvantageSDK.prototype.resetVisibilityInterval=function(){this.setVisibilityInterval(this.DEFAULT_VISIBILITY_INTERVAL)};" +
				"ADvantageSDK.prototype._sendMessageToSDK=function(func,msg){CoreJSBridge[func](msg)};" +
				"ADvantageSDK.prototype.fireEvent=function(evtStatus,object){try{var e=document.createEvent('Event');e.initEvent('ADvantage',true,false);e" +
				".status=evtStatus;e.data=(object!=undefined)?object:'';e.id='ADvantageSDK';document.dispatchEvent(e)}catch(event){}};" +
				"var _ADvantageSDK=new ADvantageSDK();var ADvantage_fireEvent=_ADvantageSDK.fireEvent;"
		);
		// The JavaScript-side bridge and the function handler both receive this plugin.
		setHolder(new AdvantagePluginJSBridge(this));
		setListener(new AdvantagePluginFunctions(this));
	}

	@Override public void injectLoadingScript(HtmlObject htmlObject) {
		// The base class's injection runs first; the SDK script is added after it.
		super.injectLoadingScript(htmlObject);
		try {
			if (getAdvantage() != null) {
				AdvertisingIdClient.Info advInfo = getAdvantage().getGoogleAdvertisingInfo();
				SdkInitScript sdkScript;

				// Google advertising info is preferred, with Huawei's used when Google's is null.
				// If both are null, the id becomes "unknown".
				if (null != advInfo) {
					sdkScript =
							new SdkInitScript(getAdvantage().getSdkVersion(), getAdvantage().getPackageName(), advInfo);
				} else {
					sdkScript =
							new SdkInitScript(getAdvantage().getSdkVersion(), getAdvantage().getPackageName(),
									getAdvantage().getHuaweiAdvertisingInfo());
				}
				// The %s becomes property assignments, so each new ADvantageSDK gets its version,
				// app, id and default interval. The script then creates the _ADvantageSDK instance
				// and the global ADvantage_fireEvent.
				String script = String.format("function ADvantageSDK(){%s}" +
						"ADvantageSDK.prototype.setVisibilityInterval=function(newVisibilityInterval){if(!isNaN(newVisibilityInterval)){this._visibilityInterval=newVisibilityInterval;this._sendMessageToSDK('setVisibilityInterval',newVisibilityInterval)}};" +
						"ADvantageSDK.prototype.getVisibilityInterval=function(){if(this._visibilityInterval != undefined) return this._visibilityInterval; else return this.DEFAULT_VISIBILITY_INTERVAL;};" +
						"ADvantageSDK.prototype.resetVisibilityInterval=function(){this.setVisibilityInterval(this.DEFAULT_VISIBILITY_INTERVAL)};" +
						"ADvantageSDK.prototype._sendMessageToSDK=function(func,msg){CoreJSBridge[func](msg)};" +
						"ADvantageSDK.prototype.fireEvent=function(evtStatus,object){try{var e=document.createEvent('Event');e.initEvent('ADvantage',true,false);e" +
						".status=evtStatus;e.data=(object!=undefined)?object:'';e.id='ADvantageSDK';document.dispatchEvent(e)}catch(event){}};" +
						"var _ADvantageSDK=new ADvantageSDK();var ADvantage_fireEvent=_ADvantageSDK.fireEvent;",
						sdkScript.toString());
				injectScript(htmlObject, script);
			} else {
				// Failures are only logged, and the page then loads without the SDK object.
				Log.e("Shared functions are not initialized yet, Could not inject Advantage loader script!");
			}
		} catch (Exception e) {
			Log.e("Could not inject Advantage loader script");
		}
	}
}
