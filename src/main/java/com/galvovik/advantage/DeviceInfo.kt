/*
 * Reports device facts to an AdvantageHelper's callers: connection type, screen size, density and
 * diagonal, whether Google or Huawei mobile services are usable, and the most accurate last known
 * location. Most functions are extensions that read the helper's context and fall back to a
 * default (UNKNOWN, empty Size, density 1, null) when that context is absent or a call throws.
 * Connection type takes one of two paths by API level: capabilities of the active network on N and
 * above, and legacy type and subtype codes below that. Both paths map cellular radio codes onto
 * the same 2G/3G/4G/CELL buckets.
 */
package com.galvovik.advantage

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import com.galvovik.advantage.models.Size
import com.galvovik.advantage.util.Enum
import com.galvovik.advantage.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability
import kotlin.math.pow
import kotlin.math.roundToInt

@SuppressLint("MissingPermission")
fun AdvantageHelper.getConnectionType(): String {
    // Stays UNKNOWN when the context is null, there is no active network, or any step below
    // throws.
    var connectionType = Enum.ConnectionType.UNKNOWN.name
    context?.let {
        val connectivityManager =
            it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // All network types, included Wi-Fi and ETHERNET
                // With no active network this yields null, the cast throws, and the generic catch
                // leaves UNKNOWN.
                val capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) as NetworkCapabilities
                connectionType = resolveConnectionTypeFromCapabilities(capabilities)
            } else { // Legacy NetworkInfo API, for Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                val activeNetwork = connectivityManager.activeNetworkInfo ?: return connectionType
                connectionType = resolveConnectionType(activeNetwork.type, activeNetwork.subtype)
            }
        } catch (se: SecurityException) {
            Log.e("getConnectionType(): not permitted. SecurityException=$se")
        } catch (e: Exception) {
            Log.e("getConnectionType(): " + e.message)
        }
    }
    return connectionType
}

/**
 * Maps legacy type and subtype codes to a label; the subtype matters only for TYPE_MOBILE, and any
 * unlisted mobile subtype (for example HSPA+ or NR) falls to the generic CELL.
 */
private fun resolveConnectionType(type: Int, subType: Int): String {
    return when (type) {
        // Returns the literal "WiFi" rather than an enum name, the same as the capabilities path.
        ConnectivityManager.TYPE_WIFI -> "WiFi"
        ConnectivityManager.TYPE_ETHERNET -> Enum.ConnectionType.ETHERNET.name
        ConnectivityManager.TYPE_MOBILE -> {
            when (subType) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE -> {
                    Enum.ConnectionType.CELL_2G.name
                }

                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA -> {
                    Enum.ConnectionType.CELL_3G.name
                }

                TelephonyManager.NETWORK_TYPE_LTE -> {
                    Enum.ConnectionType.CELL_4G.name
                }

                else -> {
                    Enum.ConnectionType.CELL.name
                }
            }
        }

        else -> {
            Enum.ConnectionType.UNKNOWN.name
        }
    }
}


@SuppressLint("MissingPermission")
@RequiresApi(api = Build.VERSION_CODES.N)
private fun AdvantageHelper.resolveConnectionTypeFromCapabilities(capabilities: NetworkCapabilities): String {
    // Transports are tested in the order Wi-Fi, cellular, Ethernet, so a network that reports both
    // Wi-Fi and cellular is labeled WiFi.
    return if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        "WiFi"
    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        val telephonyManager =
            context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Reading dataNetworkType needs phone-state permission; a SecurityException propagates to
        // getConnectionType, which logs it and returns UNKNOWN.
        when (telephonyManager.dataNetworkType) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE -> {
                Enum.ConnectionType.CELL_2G.name
            }

            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA -> {
                Enum.ConnectionType.CELL_3G.name
            }

            TelephonyManager.NETWORK_TYPE_LTE -> {
                Enum.ConnectionType.CELL_4G.name
            }

            else -> {
                Enum.ConnectionType.CELL.name
            }
        }
    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        Enum.ConnectionType.ETHERNET.name
    } else {
        Enum.ConnectionType.UNKNOWN.name
    }
}

fun AdvantageHelper.getScreenSize(measures: Enum.SizeMeasures?): Size {
    return try {
        val resources = context!!.resources
        // Only PX selects pixels; any other value, including null, gives dp from the
        // configuration.
        if (measures == Enum.SizeMeasures.PX) {
            val displayMetrics = resources.displayMetrics
            Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
        } else {
            val configuration = resources.configuration
            Size(configuration.screenWidthDp, configuration.screenHeightDp)
        }
    } catch (e: Exception) {
        Log.w("Could not calculate the device's screen size!")
        // Any failure, such as a null context, yields a default-constructed Size.
        Size()
    }
}

fun AdvantageHelper.getScreenDensity(): Float {
    // Means one pixel per dp, and is returned when the context is null or reading the metrics
    // fails.
    var density = 1f
    try {
        density = context!!.resources.displayMetrics.density
    } catch (e: Exception) {
        Log.e("getDensity(): " + e.message)
    }
    return density
}

fun getScreenDiagonalInches(activity: Activity): Double {
    val dm = activity.applicationContext.resources.displayMetrics
    // Physical width and height in inches come from pixel counts divided by the per-axis dpi.
    val x = dm.widthPixels / dm.xdpi
    val y = dm.heightPixels / dm.ydpi
    val diagonalSize = Math.sqrt(x.toDouble().pow(2.0) + y.toDouble().pow(2.0))
    // Rounds to one decimal. For example, 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(30.33) ≈
    // 5.507, which becomes 5.5.
    return (diagonalSize * 10.0).roundToInt() / 10.0
}

fun AdvantageHelper.checkGoogleServices(): Boolean {
    val status =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
    return isServiceStatusAvailable(status)
}

fun AdvantageHelper.checkHuaweiServices(): Boolean {
    val status =
        HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
    return isServiceStatusAvailable(status)
}

/**
 * True for every status except SERVICE_MISSING and SERVICE_INVALID, so a status such as an update
 * being required still counts as available.
 */
private fun isServiceStatusAvailable(status: Int): Boolean {
    return status == ConnectionResult.SUCCESS || status != ConnectionResult.SERVICE_MISSING && status != ConnectionResult.SERVICE_INVALID
}

@SuppressLint("MissingPermission")
fun AdvantageHelper.getLastKnownLocation(): Location? {
    var bestLocation: Location? = null
    try {
        // Either fine or coarse permission is enough; with neither granted, null is returned
        // before any provider is queried.
        if (context!!.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            context!!.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        )
            return null

        // Even with the OS permission granted, a location is returned only when permissions
        // supports the LOCATION feature.
        if(!permissions.isSupported(PermittedAndSupportedFeatures.Features.LOCATION)){
            Log.i("Location feature is disabled by this publisher!")
            return null
        }

        val locationManager =
            context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Passing true limits the list to enabled providers.
        val locationProviders = locationManager.getProviders(true)

        for (providerName in locationProviders) {
            val location = locationManager.getLastKnownLocation(providerName)
            // Keeps the fix with the smallest accuracy radius, so gps at 5 m beats network at 30
            // m; providers with no cached fix return null and are skipped.
            if (location != null && (bestLocation == null || location.accuracy < bestLocation.accuracy)) {
                bestLocation = location
            }
        }
        return bestLocation
    } catch (e: Throwable) {
        // Any Throwable, including one from a null context, is logged and the function returns
        // null.
        Log.d("Could not fetch the location!")
    }
    return null
}
