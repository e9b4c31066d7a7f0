/*
 * Looks up the device's advertising ID info through Google Play services on a new background
 * thread and passes it to the listener. The listener runs on that worker thread, not on the
 * caller's thread. It is called only when the lookup returns; every failure is logged and the
 * listener hears nothing.
 */
package com.galvovik.advantage;

import android.content.Context;

import androidx.annotation.Nullable;

import com.galvovik.advantage.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdFetcher {

    private Context context;
    private AdvertisingInfoListener listener;

    /**
     * Callback for the fetched advertising info.
     */
    protected interface AdvertisingInfoListener {
        /**
         * The info may be null, so implementations must check it before reading the ID or the
         * tracking flag.
         */
        void onAdvertisingInfoFetched(@Nullable AdvertisingIdClient.Info info);
    }

    /**
     * Constructor.
     * @param context Context
     * @param listener AdvertisingInfoListener to report the result to
     */
    AdvertisingIdFetcher(Context context, AdvertisingInfoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Fetch the advertising ID info in a background thread.
     */
    public void fetch() {
        // Each call starts its own thread and keeps no handle to it, so a fetch cannot be
        // cancelled or joined once started.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // A null listener is allowed; the info is then fetched and dropped.
                if(listener != null) {
                    listener.onAdvertisingInfoFetched(adInfo);
                }
            } catch (IllegalStateException e) {
                Log.e("AdvertisingGoogleInfo: IllegalStateException " + e.getMessage());
            } catch (GooglePlayServicesRepairableException e) {
                Log.e("AdvertisingGoogleInfo: GooglePlayServicesRepairableException" + e.getMessage());
            } catch (IOException e) {
                Log.e("AdvertisingGoogleInfo: IOException" + e.getMessage());
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.e("AdvertisingGoogleInfo: GooglePlayServicesNotAvailableException" + e.getMessage());
            } catch (Exception e) {
                Log.e("AdvertisingGoogleInfo: " + e.getMessage());
            }
        }).start();
    }
}
