package com.solroren.lm.wmsmobile.service

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.solroren.lm.wmsmobile.R
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Defining the DeviceLocationTracker which will initiate and start updating user location based on GPS
 * @property context is the weak reference of the given context instance
 * @property deviceLocationListener is the callback that receives the location and address updates
 *
 * @property deviceLocation is the user's location that you get from starting requesting location update
 *
 * Interface LocationListener is to be able to catch the location change and re-fetch the address information then send it to the listener
 * Interface CoroutineScope is to handle the asynchronous task of the location update / Make some background worker in extra thread
 *
 */
class DeviceLocationTracker(context: Context, deviceLocationListener: DeviceLocationListener) :
    LocationListener, CoroutineScope {

    /**
     * Coroutines launched by this tracker are children of this job and run on the main dispatcher
     * unless they switch context.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private var locationManager: LocationManager? = null
    private var deviceLocation: Location? = null
    /**
     * Held weakly so the tracker does not keep the context alive; get() returns null once the
     * context has been collected.
     */
    private val context = WeakReference(context)
    private var deviceLocationListener: DeviceLocationListener = deviceLocationListener

    companion object {
        private val TAG = DeviceLocationTracker::class.java.simpleName
        private const val UPDATE_FREQUENCY_DISTANCE = 1L  // 1 meter
        private const val UPDATE_FREQUENCY_TIME = 1L      // 1 millisecond
    }

    init {
        // Runs at construction, so location permissions must already be granted; otherwise nothing
        // is registered and no callback ever fires.
        initializeLocationProviders()
    }

    /**
     * Checking or re-checking whether the location permissions are granted.
     * If the GPS provider is enabled then start location update and fetch the last known location
     * otherwise ask user to enable GPS.
     * When no location is known yet, fall back to the passive provider.
     * On success getting the location coordinate then invoke onDeviceLocationStatic() from DeviceLocationListener
     */
    private fun initializeLocationProviders() {
        if (locationManager == null) {
            locationManager = context.get()
                ?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }
        val isGPS: Boolean? = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetwork: Boolean? =
            locationManager?.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
        if (ContextCompat.checkSelfPermission(
                context.get()!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context.get()!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The result is nullable, and comparing with true treats a null manager the same as a
            // disabled provider.
            if (isGPS == true) {
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    UPDATE_FREQUENCY_TIME,
                    UPDATE_FREQUENCY_DISTANCE.toFloat(),
                    this
                )
                // This is null when the GPS provider has no cached fix yet, which triggers the
                // fallback below.
                deviceLocation = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } else {
                //Show dialog and ask user to enable
                context.get()?.let { ctx ->
                    with(ctx) {
                        AlertDialog.Builder(this)
                            .setTitle(getString(R.string.title_enable_gps))
                            .setMessage(getString(R.string.desc_enable_gps))
                            .setPositiveButton(getString(R.string.btn_settings)) { _, _ ->
                                this.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }
                            .setNegativeButton(getString(R.string.btn_cancel)) { dialog, _ ->
                                dialog.cancel()
                            }
                            .show()
                    }
                }
            }

            // The fallback runs only when no location is known yet.
            if (deviceLocation == null && isNetwork == true) {
                // A zero interval and zero distance deliver every fix that any other app obtains
                // through this provider.
                locationManager?.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    0,
                    0F,
                    this
                )
                deviceLocation =
                    locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            }
            // Called at most once, synchronously inside the constructor, and only when some
            // location is already known.
            deviceLocation?.let { deviceLocationListener.onDeviceLocationStatic(it) }
        }
    }

    /**
     * Triggered from interface [LocationListener] and for every position change the system will invoke this function
     * Updating the deviceLocation = newDeviceLocation
     * Background worker for updating the address based on GPS coordinate using [Geocoder]
     *
     * On success getting the address list then make the callback invoke the onDeviceLocationChanged() from the
     * [DeviceLocationListener] implementation
     */
    override fun onLocationChanged(newDeviceLocation: Location) {
        // The location is stored before the address lookup, so it stays current even if geocoding
        // fails.
        deviceLocation = newDeviceLocation
        launch(Dispatchers.Main) {
            // The geocoder lookup blocks, so it runs on the IO dispatcher; the listener is
            // called back on the main thread.
            withContext(Dispatchers.IO) {
                try {
                    // At most one address is requested, always with English formatting.
                    val addressList: List<Address>? = Geocoder(
                        context.get(),
                        Locale.ENGLISH
                    ).getFromLocation(
                        newDeviceLocation.latitude,
                        newDeviceLocation.longitude,
                        1
                    )
                    // The list may be null or empty when no address matches the coordinates.
                    withContext(Dispatchers.Main) { deviceLocationListener.onDeviceLocationChanged(addressList) }
                } catch (e: IOException) {
                    // Address lookup failed; no update is sent
                }
            }
        }
    }

    /**
     * Required override, no action needed
     * */
    override fun onProviderDisabled(provider: String) {

    }

    /**
     * Required override, no action needed
     * */
    override fun onProviderEnabled(provider: String) {

    }

    /**
     * Required override, no action needed
     * */
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

    }

    /**
     * To stop updating the device location and remove all pending task of location update
     * */

    fun stopUpdate() {
        if (locationManager != null) {
            // Both the GPS and passive requests use this same listener, so one call removes them
            // all.
            locationManager?.removeUpdates(this)
        }
        job.cancelChildren()
    }

    /**
     * Contract for device location listener
     * onDeviceLocationChanged callback will return the address details
     * corresponding to the new location
     */
    interface DeviceLocationListener {
        fun onDeviceLocationStatic(location: Location)
        fun onDeviceLocationChanged(results: List<Address>?)
    }
}
