/*
 * Builds the MRAID JavaScript bridge for an ad web view and injects it with the device's
 * advertising details. The constructor passes the superclass one script string. That script sends
 * console output to AdWebView.log and defines window.mraid_init, which builds window.mraid: a
 * listener registry, ad state, placement, viewability, expand/resize/orientation properties and
 * geometry, with native actions forwarded to AdWebView. The script initializes only when
 * window.mraid does not yet exist, then calls AdWebView.mraidLoaded. injectLoadingScript runs the
 * base injection first, then injects a formatted copy of the script that carries the advertising
 * info.
 */
package com.galvovik.advantage;

import com.galvovik.advantage.models.HtmlObject;
import com.galvovik.advantage.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Pairs the MRAID script with two helper objects, each built from this injector once the
 * superclass holds the script.
 */
class MraidScriptInjector extends com.galvovik.advantage.bridge.AdBridge {

    /**
     * Event kinds that mirror the keys of mraid.EVENTS defined inside the injected script.
     */
    protected enum MraidEventType {
        READY,
        ERROR,
        STATE_CHANGE,
        VIEWABLE_CHANGE,
        SIZE_CHANGE,
        EXPOSURE_CHANGE,
        AUDIO_VOLUME_CHANGE;

        /**
         * Gives a JavaScript expression rather than the event string. For example, STATE_CHANGE
         * yields "mraid.EVENTS.STATE_CHANGE", which the script resolves to 'stateChange'. The
         * value only works once window.mraid exists.
         */
        @Override
        public String toString() {
            return "mraid.EVENTS." + super.name();
        }
    }

    /**
     * The script calls native code through a global named AdWebView, the same name given as the
     * third superclass argument.
     */
    MraidScriptInjector(ToolBox sharedToolBox) {
        // Rules of the script. Listeners are stored per event without duplicates.
        // removeEventListener with no listener clears the whole event. returnInfo turns an object
        // into encoded pairs, so {width:320,height:50} becomes "width=320&height=50". setState
        // fires stateChange on a change, and again when RESIZED is set twice. setCurrentPosition
        // fires sizeChange only when width or height changes. setExpandProperties skips its fields
        // when isModal is false. storePicture and createCalendarEvent run only for features
        // enabled through setSupports. The string's one %s is filled by String.format, so it must
        // hold no other bare percent sign.
        super(sharedToolBox, "mraid.js", "AdWebView", "mraid",
                "" +
                " console.log=function(log){AdWebView.log(log)};" +
                "console.debug=console.log;" +
                "console.info=console.log;" +
                "console.warn=console.log;" +
                "console.error=console.log;" +
                "window.MRAID_ENV=%s;" +
                "window.mraid_init=function(){"+
                "var mraid=window.mraid={};"+
                "mraid.returnResult=function(call){return call().toString()};"+
                "mraid.returnInfo=function(call){var info='';var result=call();for(property in result){"+
                  "if(info){info+='&'}info+=encodeURIComponent(property)+'='+encodeURIComponent(result[property])}return info};"+
                  "var EVENTS=mraid.EVENTS={READY:'ready',ERROR:'error',STATE_CHANGE:'stateChange',VIEWABLE_CHANGE:'viewableChange'," +
                  "SIZE_CHANGE:'sizeChange',EXPOSURE_CHANGE:'exposureChange',AUDIO_VOLUME_CHANGE:'audioVolumeChange'};"+
                  "var listeners={};" +
                  "mraid.addEventListener=function(event,listener){console.log('addEventListener '+event);"+
                  " var handlers=listeners[event];if(!handlers){listeners[event]=[];handlers=listeners[event]}for(var i=0;i<handlers.length;++i){"+
                  "if(listener===handlers[i]){return}}handlers.push(listener); if(event == EVENTS.AUDIO_VOLUME_CHANGE){AdWebView.startVolumeObserver();} };"+
                  " mraid.removeEventListener=function(event,listener){console.log('removeEventListener');"+
                  "var handlers=listeners[event];if(handlers){var idx=handlers.indexOf(listener);"+
                  "if(idx!=-1){handlers.splice(idx,1)}else{if(!listener){listeners[event]=[]}}}};"+
                  "mraid.fireChangeEvent=function(event,newValue){console.log('fireChangeEvent handler:'+event+' new value:'+newValue);"+
                  "var handlers=listeners[event];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i](newValue);}}};"+
                  "mraid.fireSizeChangeEvent=function(width,height){console.log('fireSizeChangeEvent, with:'+width+', '+height);"+
                  "var handlers=listeners[EVENTS.SIZE_CHANGE];if(handlers){for(var i=0;i<handlers.length;++i){"+
                  "handlers[i](width,height)}}};"+
                  "mraid.fireErrorEvent=function(message,action){console.log('fireErrorEvent handler:'+message+' action:'+action);"+
                  "var handlers=listeners[EVENTS.ERROR];if(handlers){for(var i=0;i<handlers.length;++i){"+
                  "handlers[i](message,action)}}};"+
                  "mraid.fireEvent=function(event){console.log('fireEvent handler:'+event);var handlers=listeners[event];if(handlers){for(var i=0;i<handlers.length;++i){"+
                  "handlers[i]()}}};"+
                  "mraid.getVersion=function(){console.log('getVersion');return('3.0')};"+
                  "var FEATURES=mraid.FEATURES={SMS:'sms',PHONE:'tel',EMAIL:'email',CALENDAR:'calendar',STORE_PICTURE:'storePicture',"+
                  "INLINE_VIDEO:'inlineVideo',VPAID:'vpaid',LOCATION:'location'};"+
                  "var supportedFeatures={};mraid.setSupports=function(feature,supported){supportedFeatures[feature]=supported};"+
                  "mraid.supports=function(feature){console.log('supports:'+feature);return supportedFeatures[feature]};"+
                  "var STATES=mraid.STATES={LOADING:'loading',DEFAULT:'default',EXPANDED:'expanded',RESIZED:'resized',HIDDEN:'hidden'};"+
                  "var state=STATES.LOADING;"+
                  "mraid.setState=function(newState){var diff=state!=newState;state=newState;if(diff){mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)}"+
                  "else if(state===STATES.RESIZED){mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)}};"+
                  "mraid.getState=function(){console.log('getState: value='+state);return state};"+
                  "var PLACEMENT_TYPES=mraid.PLACEMENT_TYPES={INLINE:'inline',INTERSTITIAL:'interstitial'};"+
                  "var placementType=PLACEMENT_TYPES.INLINE;"+
                  "mraid.setPlacementType=function(newPlacementType){placementType=newPlacementType};"+
                  "mraid.getPlacementType=function(){console.log('getPlacementType');return placementType};"+
                  "var isViewable=false;"+
                  "mraid.setViewable=function(viewable){var diff=isViewable!=viewable;isViewable=viewable;"+
                  "if(diff){mraid.fireChangeEvent(EVENTS.VIEWABLE_CHANGE,'true'==isViewable)}};"+
                  "mraid.isViewable=function(){console.log('isViewable: '+isViewable);return isViewable};"+
                  "mraid.open=function(url){console.log('open');AdWebView.open(url)};"+
                  "mraid.close=function(){console.log('close');AdWebView.close()};"+
                  "var ORIENTATION_PROPERTIES_FORCE_ORIENTATION=mraid.ORIENTATION_PROPERTIES_FORCE_ORIENTATION={PORTRAIT:'portrait'," +
                  "LANDSCAPE:'landscape',NONE:'none'};"+
                  "var orientationProperties={allowOrientationChange:true,forceOrientation:ORIENTATION_PROPERTIES_FORCE_ORIENTATION.NONE};"+
                  "mraid.setOrientationProperties=function(properties){console.log('setOrientationProperties');"+
                  "if(mraid.getState()==mraid.STATES.DEFAULT)"+
                  "if((properties.forceOrientation=='landscape'&&currentPosition.height>currentPosition.width)||(properties.forceOrientation=='portrait'&&currentPosition.height<currentPosition.width)){var temp=currentPosition.width;currentPosition.width=currentPosition.height;"+
                  "currentPosition.height=temp};var writableFields=['allowOrientationChange','forceOrientation'];for(wf in writableFields){"+
                  "var field=writableFields[wf];if(properties[field]!==undefined){orientationProperties[field]=properties[field]}}AdWebView.setOrientationProperties(mraid.returnInfo(mraid.getOrientationProperties))};"+
                  "mraid.getOrientationProperties=function(){console.log('getOrientationProperties');return orientationProperties};"+
                  "var expandProperties={width:0,height:0,useCustomClose:false,isModal:true};"+
                  "mraid.setExpandProperties=function(properties){console.log('setExpandProperties');"+
                  "if(properties['isModal']!==false){"+
                  "var writableFields=['width','height','useCustomClose'];"+
                  "for(wf in writableFields){var field=writableFields[wf];if(properties[field]!==undefined){"+
                  "expandProperties[field]=properties[field]}}}AdWebView.setExpandProperties(mraid.returnInfo(mraid.getExpandProperties))};"+
                  "mraid.getExpandProperties=function(){console.log('getExpandProperties');return expandProperties};"+
                  "mraid.useCustomClose=function(useCustomClose){console.log('useCustomClose');var property={useCustomClose:useCustomClose};mraid.setExpandProperties(property)};"+
                  "mraid.expand=function(url){console.log('expand');AdWebView.expand(url)};"+
                  "var RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION=mraid.RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION={TOP_LEFT:'top-left'," +
                  "TOP_RIGHT:'top-right',CENTER:'center',BOTTOM_LEFT:'bottom-left',BOTTOM_RIGHT:'bottom-right'};"+
                  "var resizeProperties={width:0,height:0,customClosePosition:RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION.TOP_RIGHT,offsetX:0,offsetY:0,allowOffscreen:false};"+
                  "mraid.setResizeProperties=function(properties){console.log('setResizeProperties');"+
                  "var writableFields=['width','height','customClosePosition','offsetX','offsetY','allowOffscreen'];"+
                  "for(wf in writableFields){var field=writableFields[wf];if(properties[field]!==undefined){resizeProperties[field]=properties[field]}}AdWebView.setResizeProperties(mraid.returnInfo(mraid.getResizeProperties))};"+
                  "mraid.getResizeProperties=function(){console.log('getResizeProperties');return resizeProperties};"+
                  "mraid.resize=function(toWidth,toHeight){"+
                  "if(typeof toWidth!='undefined'){if(typeof toHeight!='undefined'){console.log('resize with width/height: '+toWidth+', '+toHeight);var rp={width:toWidth,height:toHeight};"+
                  "mraid.setResizeProperties(rp,'true')}else{console.log('resize with width/height: '+toWidth);var rp={width:toWidth};mraid.setResizeProperties(rp,'true')}}else{console.log('mraid style resize')}AdWebView.resize()};"+
                  "var currentPosition={x:0,y:0,width:0,height:0};"+
                  "var maxSize={width:0,height:0};"+
                  "var defaultPosition={x:0,y:0,width:0,height:0};"+
                  "var screenSize={width:0,height:0};"+
                  "var currentOrientation=0;"+
                  "mraid.setCurrentPosition=function(position){var previousSize=mraid.getSize();currentPosition=position;var currentSize=mraid.getSize();if((previousSize.width===currentSize.width)&&(previousSize.height===currentSize.height)){return}"+
                  "mraid.fireSizeChangeEvent(currentPosition.width,currentPosition.height)};"+
                  "mraid.getCurrentPosition=function(){console.log('getCurrentPosition');return currentPosition};"+
                  "mraid.getSize=function(){console.log('getSize');var size={width:currentPosition.width,height:currentPosition.height};return size};"+
                  "mraid.setMaxSize=function(size){maxSize=size};"+
                  "mraid.getMaxSize=function(){console.log('getMaxSize'+maxSize.width+' '+maxSize.height);return maxSize};"+
                  "mraid.setDefaultPosition=function(position){defaultPosition=position};"+
                  "mraid.getDefaultPosition=function(){console.log('getDefaultPosition');return defaultPosition};"+
                  "mraid.setScreenSize=function(size){screenSize=size};"+
                  "mraid.getScreenSize=function(){console.log('getScreenSize');return screenSize};"+
                  "mraid.setOrientation=function(orientation){currentOrientation=orientation};"+
                  "mraid.storePicture=function(url){if(mraid.supports(FEATURES.STORE_PICTURE)){console.log('store picture: '+url);AdWebView.storePicture(url)}else{console.log('store picture: requested but not supported')}};"+
                  "mraid.createCalendarEvent=function(parameters){if(mraid.supports(FEATURES.CALENDAR)){AdWebView.createCalendarEntry(JSON.stringify(parameters))}else{console.log('create calendar event: requested but not supported')}};"+
                  "mraid.playVideo=function(url){console.log('play video: '+url);AdWebView.playVideo(url)};"+
                  "mraid.unload=function(){console.log('unload');AdWebView.unload()};"+
                  "mraid.getLocation=function(){console.log('getLocation');return AdWebView.getLocation()}"+
                 "};"+
                "if(!window.mraid){window.mraid_init();AdWebView.mraidLoaded()};");
        setHolder(new MraidPluginJSBridge(this));
        setListener(new MraidPluginFunctions(this));
    }

  /**
   * The MRAID script is injected after the base loading script. Every failure is logged, and the
   * page is left without the MRAID script.
   */
  @Override
    public void injectLoadingScript(HtmlObject htmlObject) {
    super.injectLoadingScript(htmlObject);


    try {
      // Without the shared functions there is no SDK version, package name or advertising info, so
      // nothing is injected.
      if(getAdvantage() != null) {
        AdvertisingIdClient.Info info = getAdvantage().getGoogleAdvertisingInfo();
        AdvertisingIdInfo advertisingIdInfo;
        // The Google advertising info is used when present. Otherwise the Huawei advertising info
        // fills the same slot.
        if(info != null) {
          advertisingIdInfo = new AdvertisingIdInfo(getAdvantage().getSdkVersion(), getAdvantage().getPackageName(), info);
        } else {
          advertisingIdInfo = new AdvertisingIdInfo(getAdvantage().getSdkVersion(), getAdvantage().getPackageName(), getAdvantage().getHuaweiAdvertisingInfo());
        }
        // getHtml() is used as a format string. The info object's toString text replaces %s
        // verbatim as the right side of window.MRAID_ENV=, so that text must be a valid JavaScript
        // expression.
        this.injectScript(htmlObject, String.format(getHtml(), advertisingIdInfo.toString()));
      } else {
        Log.e("Shared functions are not initialized yet, Could not inject MRAID loader script!");
      }
    } catch (Exception e) {
      Log.e("Could not inject MRAID loader script");
    }
  }
}
