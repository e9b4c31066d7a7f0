/*
 * Downloads an ad's HTML on a background thread and sorts it by the server config and the list of
 * campaign bridges. execute starts a thread that runs downloadHtml on its first argument and
 * reports the resulting HtmlObject to the listener. Redirects are followed by recursion, and
 * cookies travel both ways through the shared CookieManager. The body is checked for the config's
 * no-campaign marker and for campaign ids. A matching campaign is reported through
 * onCampaignMatched before onHtmlDownloaded and injects its loading script.
 */
package com.galvovik.advantage;

import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.models.HtmlObject;
import com.galvovik.advantage.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

class HtmlDownloadTask {

    private HtmlDownloadListener listener;
    private AdServerConfig license;
    /**
     * Assigned only by execute; cancel dereferences it, so cancel requires execute to have run
     * first.
     */
    private Thread thread;
    private List<AdBridge> campaigns;
    private String userAgent;

    /**
     * @param listener HtmlDownloadListener to report the result to.
     */
    HtmlDownloadTask(AdServerConfig license, List<AdBridge> campaigns, String userAgent, HtmlDownloadListener listener) {
        this.listener = listener;
        this.license = license;
        this.campaigns = campaigns;
        this.userAgent = userAgent;
    }

    /**
     * Never throws: every failure is recorded as an error on the returned HtmlObject, which the
     * caller must check.
     */
    private HtmlObject downloadHtml(final String urlString) {
        HtmlObject htmlObject = new HtmlObject();

        try {
            // The stored URL is the decoded form, while the request itself uses the raw string.
            htmlObject.setUrl(URLDecoder.decode(urlString, "UTF-8"));
            Log.i("Start downloading ...");
            final URL url = new URL(urlString);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Automatic redirects are off, so each hop's Set-Cookie headers are stored below and
            // sent with the next request.
            connection.setInstanceFollowRedirects(false);
            if(!TextUtils.isEmpty(userAgent)) {
                // Set the given UserAgentString.
                connection.setRequestProperty("User-Agent", userAgent);
            }
            Log.d("Set cookie for request.");
            // Sends whatever cookies CookieManager holds for this exact URL.
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(urlString));
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(6000);
            connection.connect();

            // Cookies are saved before the status is checked, so they are kept even for error and
            // redirect responses.
            final Map<String, List<String>> map = connection.getHeaderFields();
            if(map != null) {
                if (map.containsKey("Set-Cookie")) {
                    final List<String> cookies = map.get("Set-Cookie");
                    if (cookies != null) {
                        for (String cookie : cookies) {
                            CookieManager.getInstance().setCookie(urlString, cookie);
                        }
                    }
                }
            }

            int responseCode = connection.getResponseCode();
            if(responseCode >= 400) {
                htmlObject.setError("WebView received an error: code " + responseCode);
                connection.disconnect();
            } else if(responseCode >= 301) {
                // Follow the redirect manually.
                connection.disconnect();
                htmlObject = downloadHtml(new URL(url, connection.getHeaderField("Location")).toString());
            } else {
                InputStream in = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder total = new StringBuilder();
                try {
                    // readLine strips line endings and each line gets "\n" back, so CRLF bodies
                    // come out with LF endings and a trailing newline.
                    for (String line; (line = reader.readLine()) != null; ) {
                        total.append(line).append("\n");
                    }
                } finally {
                    in.close();
                    connection.disconnect();
                }

                htmlObject.setSource(total.toString());

                // An empty or very short result is treated as no campaign.
                if(TextUtils.isEmpty(htmlObject.getSource()) || htmlObject.getSource().length() <= 10) {
                    htmlObject.setNoCampaign(true);
                } else {
                    // Check if a valid license is given.
                    if (license != null) {
                        // Check for no-campaign indicator, if set.
                        if(TextUtils.isEmpty(license.getNoCampaign())) {
                            Log.w("License does not have an NoCampaign String set.");
                        } else {
                            if (htmlObject.getSource().contains(license.getNoCampaign())) {
                                Log.w("WebViews content contains noCampaign string.");
                                htmlObject.setNoCampaign(true);
                            }
                        }

                        // Check for any configured campaigns.
                        if (campaigns != null) {
                            // The first campaign whose id occurs in the body wins, so list order
                            // decides when several match.
                            AdBridge adCampaign = findMatchingCampaign(htmlObject.getSource());

                            if (adCampaign != null) {
                                // Matching campaign found.
                                if (listener != null) {
                                    listener.onCampaignMatched(adCampaign);
                                }

                                // Let the matching campaign process the HTML.
                                adCampaign.injectLoadingScript(htmlObject);

                                // Returning early skips the fallback loop; a no-campaign flag set
                                // by the marker check stays on the object.
                                return htmlObject;
                            }

                            // Current has no noCampaignString indicator, so use the fallback campaigns.
                            if (!htmlObject.getNoCampaign()) {
                                for (AdBridge fallback : campaigns) {
                                    fallback.injectLoadingScript(htmlObject);
                                }
                            }
                        }
                    } else {
                        // No license has been set.
                        htmlObject.setError("Could not find a valid licence.");
                    }
                }
            }
        } catch (IOException e) {
            htmlObject.setError("IO exception occurred while downloading the HTML source. " + e.getMessage());
        } catch (Exception e) {
            htmlObject.setError("An exception occurred while downloading the HTML source. " + e.getMessage());
        }

        return htmlObject;
    }

    /**
     * Find the given campaign in the HTML content.
     * @param html String HTML source code.
     * @return AdBridge The campaign.
     */
    @Nullable
    private AdBridge findMatchingCampaign(String html) {
        try {
            // Returns null for empty HTML or no campaigns. An exception inside the loop, such as
            // one from a null id, also ends the search with null.
            if (!TextUtils.isEmpty(html) && campaigns != null) {
                for (final AdBridge item : campaigns) {
                    if (html.contains(item.getId())) {
                        return item;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }


    /**
     * Only params[0] is used. Calling with no arguments throws inside the thread, which is logged,
     * and the listener is not called. The listener runs on the download thread.
     */
    public void execute(String... params) {
        thread = new Thread(() -> {
            try {
                final HtmlObject htmlObject = downloadHtml(params[0]);

                if (listener != null) {
                    listener.onHtmlDownloaded(htmlObject);
                }
            } catch (IllegalStateException e) {
                Log.e("DownloadHtmlTask: IllegalStateException " + e.getMessage());
            } catch (Exception e) {
                Log.e("DownloadHtmlTask: " + e.getMessage());
            }
        });
        thread.start();
    }

    /**
     * Interrupts the thread started by the latest execute.
     */
    public void cancel() {
        thread.interrupt();
    }

    /**
     * Both callbacks run on the download thread; onCampaignMatched always comes before
     * onHtmlDownloaded for the same download.
     */
    interface HtmlDownloadListener {
        void onHtmlDownloaded(HtmlObject htmlObject);
        void onCampaignMatched(AdBridge campaign);
    }
}
