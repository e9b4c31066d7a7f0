/*
 * Holds the ad server settings read from a JSON string, with defaults for every key that is
 * missing. fromJson builds an instance, and authenticate or isLicenseValid then decide whether it
 * can be used. A non-empty error blocks both checks, and authenticate also records an error when
 * the URL is empty. The flag fields hold "Y"/"N" strings that the boolean getters interpret.
 */
package com.galvovik.advantage;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galvovik.advantage.util.Log;

import org.json.JSONObject;

class AdServerConfig {

  private String                  adServerUrl;
  private String                  separator;
  private String                  noCampaign;
  private String                  appId;
  private String                  keyPrefix;
  private String                  error;
  private String                  encodeTargeting;
  private String                  allowSocialUrl;
  private String                  isQueryString;

  /**
   * Starts from the no-argument defaults and then replaces the error, so any non-empty message
   * makes both checks fail.
   */
  AdServerConfig(String pError) {
    this();
    error = pError;
  }

  /**
   * Empty error means "no problem", so this instance passes authenticate as long as the URL is not
   * empty.
   */
  AdServerConfig(String pAdServerUrl, String pAdServerSeparator) {
    adServerUrl = pAdServerUrl;
    separator = pAdServerSeparator;
    noCampaign = "";
    appId = "";
    keyPrefix = "";
    error = "";
    encodeTargeting = "N";
    allowSocialUrl = "N";
    isQueryString = "Y";
  }

  AdServerConfig() {
    adServerUrl = "";
    separator = "";
    noCampaign = "";
    appId = "";
    keyPrefix = "";
    // A fresh default instance is unusable until an error-free config replaces it.
    error = "not_initialized";
    encodeTargeting = "N";
    allowSocialUrl = "N";
    isQueryString = "Y";
  }

  private AdServerConfig(String pAdServerUrl, String pAdServerSeparator, String pAppId, String pNoCampaign,
                        String pKeyPrefix, String pError, String pEncodeTargeting, String pAllowSocialUrl, String pIsQueryString) {
    adServerUrl = pAdServerUrl;
    separator = pAdServerSeparator;
    noCampaign = pNoCampaign;
    appId = pAppId;
    keyPrefix = pKeyPrefix;
    error = pError;
    encodeTargeting = pEncodeTargeting;
    allowSocialUrl = pAllowSocialUrl;
    isQueryString = pIsQueryString;
  }
  /**
   * Returns null for null or empty input, or when parsing or reading a value throws. Missing keys
   * get the same defaults as the two-argument constructor. A missing "ERROR" key gives an empty
   * error, which counts as success.
   */
  static AdServerConfig fromJson(String pAdServerJson){
    try{
      if(!TextUtils.isEmpty(pAdServerJson)){
        JSONObject obj = AdvantageHelper.parseJson(pAdServerJson);
        String adServerUrl = obj.has("adserver_url") ? obj.getString("adserver_url") : "";
        String separator = obj.has("adserver_separator") ? obj.getString("adserver_separator") : "";
        String noCampaign = obj.has("nocampaign") ? obj.getString("nocampaign") : "";
        String appId = obj.has("advantage_appid") ? obj.getString("advantage_appid") : "";
        String keyPrefix = obj.has("keyprefix") ? obj.getString("keyprefix") : "";
        String error = obj.has("ERROR") ? obj.getString("ERROR") : "";
        String encodeTargeting = obj.has("encodeTargeting") ? obj.getString("encodeTargeting") : "N";
        String allowSocialUrl = obj.has("allowSocialUrl") ? obj.getString("allowSocialUrl") : "N";
        String isQueryString = obj.has("isQueryString") ? obj.getString("isQueryString") : "Y";

        return new AdServerConfig(adServerUrl,separator,appId,noCampaign,keyPrefix,error,encodeTargeting,allowSocialUrl,isQueryString);
      }
    }catch(Exception e){
      Log.e("Could not convert the JSON string to an object!");
    }
      return null;
  }

  /**
   * Only checks that the URL is not empty, not that it is well formed. On an empty URL it stores
   * an error, so a later isLicenseValid also returns false.
   */
  boolean authenticate() {

    if (TextUtils.isEmpty(error)) {
      if (TextUtils.isEmpty(adServerUrl)) {
        error = "AdServerURL is empty";
        Log.l("Authentication failed!");
        return false;
      }
      else {
        Log.i("Authentication succeeded!");
        return true;
      }
    }
    else {
      Log.l("Authentication failed!");
      return false;
    }
  }

  /**
   * Matching is exact and case-sensitive, so "Y" allows social URLs and "y" does not.
   */
  boolean isSocialUrlAllowed() {
    try{
      return allowSocialUrl.equals("Y");
    }catch (Exception e){
      Log.w("Could not parse the 'Social ad URL'");
      return false;
    }
  }

  /**
   * Stricter than authenticate: the URL must also pass URLUtil.isValidUrl. For example,
   * "ads.example" with no scheme fails.
   */
  boolean isLicenseValid(){
    try {

      if(!TextUtils.isEmpty(this.getError())){
        return false;
      }

      if(TextUtils.isEmpty(this.getAdServerUrl())){
        return false;
      }

      return URLUtil.isValidUrl(this.getAdServerUrl());


    }catch (Exception e){
      Log.e("Could not validate the License!");
    }
    return false;
  }

  String getAdServerUrl() {
    return adServerUrl;
  }

  void setAdServerUrl(String pAdServerUrl) {
    adServerUrl = pAdServerUrl;
  }

  String getSeparator() {
    return separator;
  }

  String getNoCampaign() {
    return noCampaign;
  }

  String getAppId() {
    return appId;
  }

  String getKeyPrefix() {
    return keyPrefix;
  }

  protected String getError() {
    return error;
  }

  protected void setError(String pValue) {
    this.error = pValue;
  }

  String getEncodeTargeting() { return encodeTargeting; }

  /**
   * Anything other than "N" or "n" counts as true, so an empty string or "Y" both give true.
   */
  boolean isQueryString() {return !"N".equalsIgnoreCase(isQueryString);}

}
