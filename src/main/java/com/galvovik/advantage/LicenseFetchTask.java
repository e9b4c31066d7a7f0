/*
 * Asks the licence service whether the app's licence key, and optionally a plugin, is authorised,
 * and turns the answer into an AdServerConfig. fetchLicense starts a thread running
 * requestLicense3. That method checks the INTERNET permission and URL-encodes the position, site
 * and package name. requestAuthorization then sends a GET to the authorize or authorizePlugin
 * endpoint and maps the JSON reply. Failures become an AdServerConfig carrying an error message
 * instead of an exception, so the listener receives a config for every outcome except a thread
 * failure.
 */
package com.galvovik.advantage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.exceptions.AdvantageConfigException;
import com.galvovik.advantage.exceptions.AdvantageException;
import com.galvovik.advantage.exceptions.AdvantageLoadException;
import com.galvovik.advantage.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the licence in a background thread.
 */
class LicenseFetchTask {

    private boolean secure;
    private Context context;
    private String licenseKey;
    private String siteId;
    /**
     * After requestLicense3 runs, this holds the URL-encoded form, or "" when it was empty or
     * null.
     */
    private String adPositionId;
    private LicenseListener listener;
    private AdBridge plugin;

    /**
     * LicenseListener to report back a valid ad-server url.
     */
    interface LicenseListener {
        /**
         * Called on the worker thread with the plugin passed to the constructor, which may be
         * null.
         */
        void onLicenseReceived(AdServerConfig adServerConfig, @Nullable AdBridge plugin);
    }

    /**
     * Initialize the task.
     * @param context Context of the calling app.
     * @param licenseKey String
     * @param plugin AdBridge
     * @param secure Boolean
     * @param adPositionId String
     * @param siteId String
     * @param listener LicenseListener to return the identified ad-server url.
     */
    LicenseFetchTask(Context context, String licenseKey, AdBridge plugin, boolean secure, String adPositionId, String siteId, LicenseListener listener) {
        setContext(context);
        setLicenseKey(licenseKey);
        setPlugin(plugin);
        setSecure(secure);
        setAdPositionId(adPositionId);
        setSiteId(siteId);
        setListener(listener);
    }

    /**
     * Get license via GET.
     * @return AdServerConfig
     */
    private AdServerConfig requestLicense3() {
        AdServerConfig result = new AdServerConfig();
        try {
            // Check for permissions first.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                result.setError("requestLicense(): NO android.permission.INTERNET set.");
                return result;
            }

            // An empty or null ID becomes "" so the query reads "cpos=" instead of "cpos=null",
            // which String.format would produce for null.
            if(TextUtils.isEmpty(getAdPositionId())) {
                setAdPositionId("");
            } else {
                try {
                    // Form encoding turns, for example, "top banner" into "top+banner" so it fits
                    // in a query parameter.
                    setAdPositionId(URLEncoder.encode(adPositionId, "UTF-8"));
                } catch(UnsupportedEncodingException ue) {
                    Log.w("Could not encode the current ad position ID: " + getAdPositionId() +".");
                }
            }

            if(TextUtils.isEmpty(getSiteId())) {
                setSiteId("");
            } else {
                try {
                    setSiteId(URLEncoder.encode(siteId, "UTF-8"));
                } catch(UnsupportedEncodingException ue) {
                    Log.w("Could not encode the current ad site ID: " + getSiteId() +".");
                }
            }

            // Get the app's package name.
            String appName = getContext().getPackageName();
            if(!TextUtils.isEmpty(appName)) {
                try {
                    appName = URLEncoder.encode(appName, "UTF-8");
                } catch (UnsupportedEncodingException ue) {
                    Log.w("Could not encode the application name: " + appName + ". ");
                }
            }

            // The OS name is fixed to "android"; the version string comes from
            // AdvantageHelper.formatVersion.
            return requestAuthorization(appName, "android", AdvantageHelper.formatVersion((String) null));
        } catch (Exception exception) {
            Log.e("Could not authenticate the given license!");
            result.setError("Could not execute the authentication task!");
        }
        return result;
    }

    /**
     * Request authorization.
     * @param appName String
     * @param osName String
     * @param sdkVersion String
     * @return AdServerConfig
     */
    private AdServerConfig requestAuthorization(final String appName, final String osName, final String sdkVersion) {
        try {
            // Make a HTTP GET...
            String url;

            if (getPlugin() != null) {
                // The check is on getId(), while the plugin_id parameter below is filled from
                // getSource().
                if (TextUtils.isEmpty(getPlugin().getId())) {
                    throw new AdvantageLoadException("Could not validate license since pluginId is not set.");
                }
                // authorizePlugin
                url = String.format("%sget/authorizePlugin?app_name=%s&license_key=%s&os_name=%s&sdk_version=%s&cpos=%s&csiteid=%s&plugin_id=%s",
                        getBaseUrl(), appName, getLicenseKey(), osName, sdkVersion, getAdPositionId(), getSiteId(), getPlugin().getSource());
            } else {
                // authorize
                url = String.format("%sget/authorize?app_name=%s&license_key=%s&os_name=%s&cpos=%s&csiteid=%s&sdk_version=%s",
                        getBaseUrl(), appName, getLicenseKey(), osName, getAdPositionId(), getSiteId(), sdkVersion);
            }

            // No status check is made here. HttpURLConnection throws IOException from
            // getInputStream on error codes, which becomes an "IOException: ..." config.
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

            con.setConnectTimeout(5000);
            con.setReadTimeout(6000);
            con.setDoInput(true);


            con.connect();

            final InputStream in = con.getInputStream();
            // The reply is decoded as ISO-8859-1 through an 8-character buffer, and lines are
            // joined with "\n".
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 8);
            final StringBuilder response = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                response.append(line).append("\n");
            }

            // A null parse result is reported as "response is empty" through the JSONException
            // branch.
            final JSONObject result = AdvantageHelper.parseJson(response.toString());
            in.close();

            if (result != null) {
                if(getPlugin() == null) {
                    // Without a plugin, the whole JSON reply is handed to AdServerConfig.fromJson
                    // unchanged.
                    return AdServerConfig.fromJson(result.toString());
                } else {
                    final boolean valid;
                    try {
                        // parseBoolean gives true only for "true" in any letter case; for example,
                        // "yes" yields false and an invalid-licence config. A missing key becomes
                        // a JSONException.
                        valid = Boolean.parseBoolean(result.getString("valid"));
                    } catch (Exception ex) {
                        throw new JSONException("Could not create JSONObject, or find a valid [\"valid\"=\"boolean\"] token. SubException=" + ex.getMessage());
                    }
                    if (valid) {
                        // A valid plugin licence builds the config from the plugin's getError()
                        // value with "&"; an empty value is reported as an error instead.
                        if (TextUtils.isEmpty(getPlugin().getError())) {
                            throw new AdvantageException("License valid, but Plugin has invalid adserver url.");
                        }
                        return new AdServerConfig(getPlugin().getError(), "&");
                    } else {
                        throw new AdvantageConfigException("License for Plugin is invalid.");
                    }
                }
            } else {
                throw new JSONException("requestLicense(): response is empty.");
            }
        } catch (IOException e) {
            return new AdServerConfig("IOException: " + e.getMessage());
        } catch (JSONException e) {
            return new AdServerConfig("JSONException: " + e.getMessage());
        } catch (AdvantageLoadException e) {
            return new AdServerConfig("NoPluginUniqueIdException: " + e.getMessage());
        } catch (AdvantageException e) {
            return new AdServerConfig("NoPluginAdServerUrlException: " + e.getMessage());
        } catch (AdvantageConfigException e) {
            // No separator follows this prefix, so the message runs directly after it.
            return new AdServerConfig("PluginLicenseInvalidException" + e.getMessage());
        } catch (Exception e) {
            return new AdServerConfig(e.getMessage());
        }
    }

    /**
     * The licence service's base address. The system property "advantage.license.url" replaces it,
     * e.g. to point runs and tests at a service on this machine.
     * @return String
     */
    private String getBaseUrl() {
        return System.getProperty("advantage.license.url",
                isSecure() ? "https://auth-api.example/" : "http://auth.api.example/");
    }

    /**
     * Get the defined context.
     * @return Context
     */
    private Context getContext() {
        return context;
    }

    /**
     * Set the context.
     * @param context Context
     */
    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Get the defined siteId.
     * @return String
     */
    private String getSiteId() {
        return siteId;
    }

    /**
     * Set the siteId.
     * @param siteId String
     */
    private void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    /**
     * Get the defined ad position ID.
     * @return String
     */
    private String getAdPositionId() {
        return adPositionId;
    }

    /**
     * Set the ad position ID.
     * @param adPositionId String
     */
    private void setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
    }

    /**
     * Get if SSL (secured communication with the AdServer config service) is enabled.
     * @return boolean
     */
    private boolean isSecure() {
        return secure;
    }

    /**
     * Set to true if SSL encryption has to get used.
     * @param secure Boolean
     */
    private void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Get the defined AdBridge / plugin.
     * @return AdBridge
     */
    private AdBridge getPlugin() {
        return plugin;
    }

    /**
     * Set the plugin / AdBridge.
     * @param plugin AdBridge
     */
    private void setPlugin(AdBridge plugin) {
        this.plugin = plugin;
    }

    /**
     * Get the defined license key.
     * @return String
     */
    private String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Set the licence key.
     * @param licenseKey String
     */
    private void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Get the licence listener.
     * @return LicenseListener
     */
    private LicenseListener getListener() {
        return listener;
    }

    /**
     * Set the LicenseListener.
     * @param listener LicenseListener
     */
    private void setListener(LicenseListener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a new untracked thread. Exceptions that escape are only logged, and the
     * listener is then not called.
     */
    public void fetchLicense() {
        new Thread(() -> {
            try {
                AdServerConfig config = requestLicense3();
                if(getListener() != null) {
                    getListener().onLicenseReceived(config, getPlugin());
                }
            } catch (IllegalStateException e) {
                Log.e("FetchLicenseTask: IllegalStateException " + e.getMessage());
            } catch (Exception e) {
                Log.e("FetchLicenseTask: " + e.getMessage());
            }
        }).start();
    }
}
