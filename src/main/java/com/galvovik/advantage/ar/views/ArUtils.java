/*
 * Static helpers that hand AR content to other apps or ping a tracking URL. shareFile exposes a
 * local file through a FileProvider content URI and opens a share chooser. openLandingPage opens a
 * link in a viewing app and reports whether that worked. trackEvent sends a request on a
 * background thread. Failures inside each helper are caught and logged rather than thrown to the
 * caller.
 */
package com.galvovik.advantage.ar.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.galvovik.advantage.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

class ArUtils {

    static void shareFile(@NonNull Context context, @NonNull File file) {
        try {
            // The authority is the package name plus a fixed suffix and must match a FileProvider
            // declared with that authority. If it does not, or the file lies outside that
            // provider's paths, getUriForFile throws and the share is only logged.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".advantage.fileprovider", file);
            if (uri != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI without holding a
                // storage permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from the provider for this URI, and the chooser uses it to
                // pick suitable target apps.
                intent.setDataAndType(uri, context.getContentResolver().getType(uri));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                context.startActivity(Intent.createChooser(intent, null));
            }
        } catch (Exception e) {
            Log.e("Couldn't share the content due to: " + e);
        }
    }

    /**
     * Returns true only when a non-empty link reached startActivity without an exception. A null
     * or empty link, or no app able to handle it, returns false.
     */
    static boolean openLandingPage(@NonNull Context context, String landingPage) {
        try {
            if (TextUtils.isEmpty(landingPage)) {
                return false;
            }
            else {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(landingPage)));
                return true;
            }
        } catch (Exception e) {
            Log.e("Couldn't show the landing page due to: " + e);
            return false;
        }
    }

    /**
     * A null or empty URL returns at once, so no thread is started.
     */
    static void trackEvent(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Runs on its own thread because Android rejects network calls on the main thread.
        // getResponseCode sends the request; the response body is never read, and the connection
        // is released afterwards.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setDoInput(true);
                    Log.d("AR tracking finished with response code: " + connection.getResponseCode());
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.e("Couldn't track the given AR event due to: " + e);
            }
        }).start();
    }
}
