/*
 * Looks up the Huawei advertising ID info away from the calling thread and passes the result to an
 * optional listener.
 */
package com.galvovik.advantage

import android.content.Context
import com.galvovik.advantage.util.Log
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import java.io.IOException

class HuaweiAdvertisingIdFetcher(
    private val context: Context, private val listener: AdvertisingInfoListener?
) {
    fun fetchAdvertisingInfo() {
        // Each call starts a new thread, and the listener runs on that thread rather than the
        // caller's.
        Thread {
            try {
                val advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                listener?.onAdvertisingInfoFetched(advertisingInfo)
            } catch (e: IllegalStateException) {
                Log.e("AdvertisingHuaweiInfo: IllegalStateException " + e.message)
            } catch (e: IOException) {
                Log.e("AdvertisingHuaweiInfo: IOException" + e.message)
            } catch (e: Exception) {
                // On any exception the error is only logged and the listener is never called.
                Log.e("AdvertisingHuaweiInfo: " + e.message)
            }
        }.start()
    }

    interface AdvertisingInfoListener {
        fun onAdvertisingInfoFetched(advertisingIdInfo: AdvertisingIdClient.Info?)
    }
}
