/*
 * Lets the user pick a location on a Google map and returns its address, latitude and longitude to
 * the calling activity. Positions come from fused location updates, from the Places autocomplete
 * search, or from where the user leaves the camera after panning. Each position then goes through
 * one shared path: the single marker is replaced, a reverse lookup is run through ApiClient, and
 * the address panel is switched between its loading, result and no-data views. Camera moves made
 * by code set isNotIdle so that the camera-idle listener skips them, and addressRequestId makes
 * sure only the newest lookup updates the panel. Without Google Play services, a position from
 * GPSTracker is used instead and the map is not needed.
 */
package com.solroren.lm.wmsmobile.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.service.GPSTracker
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

import java.util.Locale

import kotlin.text.Charsets

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectFromMapActivity : AppCompatActivity(), OnMapReadyCallback, OnMapsSdkInitializedCallback {
    /**
     * Assigned only in onMapReady, so any code that reads it has to run after the map is ready or
     * check isInitialized first.
     */
    lateinit var mLocationRequest: LocationRequest
    private var mGoogleMap: GoogleMap? = null
    internal var mFusedLocationClient: FusedLocationProviderClient? = null
    var mapFrag: SupportMapFragment? = null
    var mLastLocation: Location? = null
    /**
     * Holds the one marker on the map; each path removes it before adding a new one, so no more
     * than one is ever shown.
     */
    internal var mCurrLocationMarker: Marker? = null
    /**
     * The address and coordinates returned by the select button; they stay null until
     * setTextAddressLatLng has run at least once.
     */
    private var currAddress: String? = null
    private var currLat: Double? = null
    private var currLng: Double? = null
    /**
     * Set to true just before code moves the camera, so the next camera-idle event is taken as
     * caused by code and is used up instead of starting another reverse lookup.
     */
    private var isNotIdle: Boolean = false
    /** Identifies the latest address lookup; replies to older lookups are ignored. */
    private var addressRequestId: Int = 0

    /**
     * Receives the periodic fused updates requested in onMapReady, onResume and
     * onRequestPermissionsResult.
     */
    private var mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val locationList = locationResult.locations
            if (locationList.isNotEmpty()) {
                //The last location in the list is the newest
                isNotIdle = true
                val location = locationList.last()
                mLastLocation = location
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker?.remove()
                }

                //Place current location marker
                val latLng = LatLng(location.latitude, location.longitude)

                // The lookup is started before the marker is drawn; the reply arrives later and
                // only fills the address panel.
                getAddress(location.latitude, location.longitude)

                // Without a map nothing is drawn or moved, but mLastLocation and the lookup are
                // still updated.
                mGoogleMap?.let { map ->
                    getBitmap(R.drawable.ic_placeholder)?.let {
                        val markerOptions = MarkerOptions()
                        markerOptions.position(latLng)
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(it))
                        mCurrLocationMarker = map.addMarker(
                            markerOptions
                        )
                    }

                    //move map camera
                    map.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            latLng,
                            17.0F
                        )
                    )
                }
            }
        }
    }

    /**
     * Does nothing if fine location is already granted; otherwise the request, with or without the
     * rationale dialog first, ends in onRequestPermissionsResult under
     * MY_PERMISSIONS_REQUEST_LOCATION.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {

            // Asking user if explanation is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder(this)
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK") { _, _ ->
                        //Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            MY_PERMISSIONS_REQUEST_LOCATION
                        )
                    }
                    .create()
                    .show()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
        }
    }

    /**
     * Only hides the spinner; the caller decides whether the wrapper or the no-data view is shown
     * next.
     */
    private fun endLoad(){
        findViewById<LinearLayout>(R.id.address_load).visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    private fun getAddress(lat: Double, lng: Double) {

        startLoad()

        val strLatLng = "$lat,$lng"
        // The pre-increment gives this call a new id. Any reply whose captured id no longer
        // matches addressRequestId belongs to a superseded lookup. For example, lookups 3 and 4
        // are in flight, and 3 answers last: it is dropped, so the panel keeps the address from 4.
        val requestId = ++addressRequestId
        ApiClient().getApiService()?.cekLocationName(
            strLatLng,
            getString(
                R.string.map_api
            )
        )?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // A stale reply returns early without calling endLoad, because the newer request
                // is still running and owns the spinner; closing its body frees the OkHttp
                // connection.
                if (requestId != addressRequestId) {
                    response.body()?.close()
                    return
                }
                endLoad()
                val body: ResponseBody? = response.body()

                // The body is parsed as a geocoding-style JSON object whose results array holds
                // objects that carry formatted_address.
                if (body != null) {
                    val jsonString = body.bytes().toString(Charsets.UTF_8)
                    val jsonObject = JSONObject(jsonString)
                    val resultArray = jsonObject.getJSONArray("results")
                    val arrayLen = resultArray.length()
                    if (arrayLen > 0) {
                        for (i in 0 until arrayLen) {
                            val dataResponse = resultArray.getJSONObject(0)
                            setTextAddressLatLng( dataResponse.getString("formatted_address"), lat, lng)
                        }
                    }
                    findViewById<LinearLayout>(R.id.address_wrapper).visibility = View.VISIBLE
                } else {
                    // A reply without a body, such as an HTTP error, is shown the same way as a
                    // network failure.
                    findViewById<LinearLayout>(R.id.address_no_data).visibility = View.VISIBLE
                }


            }
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Only the latest request may change the panel, the same rule as in onResponse.
                if (requestId != addressRequestId) return
                endLoad()
                findViewById<LinearLayout>(R.id.address_no_data).visibility = View.VISIBLE
            }
        })
            }

    /**
     * Draws the drawable into a bitmap that is 20 px larger on each axis than its intrinsic size,
     * stretching it to fill: a 48×48 icon becomes a 68×68 marker image.
     */
    private fun getBitmap(drawableRes: Int): Bitmap? {
        val drawable: Drawable = resources.getDrawable(drawableRes)
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth + 20,
            drawable.intrinsicHeight + 20,
            Bitmap.Config.ARGB_8888
        )
        canvas.setBitmap(bitmap)
        drawable.setBounds(0, 0, drawable.intrinsicWidth + 20, drawable.intrinsicHeight + 20)
        drawable.draw(canvas)
        return bitmap
    }

    private fun setButtons(){
        // Returns the last set address and coordinates under the keys currAddress, currLat and
        // currLng; if no position has been resolved, the extras hold null.
        findViewById<ImageButton>(R.id.select_address_btn).setOnClickListener {
            val result = Intent()
            result.putExtra("currAddress", currAddress)
            result.putExtra("currLat", currLat)
            result.putExtra("currLng", currLng)
            setResult(Activity.RESULT_OK, result)
            finish()
        }

        findViewById<ImageButton>(R.id.select_current_position).setOnClickListener {
            // Does nothing until a first fix has arrived from the fused callback or from
            // GPSTracker.
            mLastLocation?.let { lastLocation ->
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker?.remove()
                }

                //Place current location marker
                val latLng = LatLng(lastLocation.latitude, lastLocation.longitude)

                getAddress(lastLocation.latitude, lastLocation.longitude)

                mGoogleMap?.let { map ->
                    getBitmap(R.drawable.ic_placeholder)?.let {
                        val markerOptions = MarkerOptions()
                        markerOptions.position(latLng)
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(it))
                        mCurrLocationMarker = map.addMarker(
                            markerOptions
                        )
                    }
                }

                //move map camera
                mGoogleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        latLng,
                        17.0F
                    )
                )
            }
        }

        // Cancelling returns no extras, so the caller gets RESULT_CANCELED with no data.
        findViewById<LinearLayout>(R.id.backBtn).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun setSearchPlaces(){

        // Initialize the Places SDK
        if (!Places.isInitialized()) {
            // The SDK is initialized only once per process, using the map_api string and the app's
            // language from AppInfo for results.
            Places.initialize(
                applicationContext,
                getString(R.string.map_api),
                Locale(AppInfo.getLanguage(this))
            )
        }

        // Initialize the AutocompleteSupportFragment.
        val autocompleteFragment: AutocompleteSupportFragment =
            supportFragmentManager.findFragmentById(R.id.autocomplete_fragment) as AutocompleteSupportFragment

        // Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(listOf(Place.Field.LAT_LNG, Place.Field.NAME))

        // Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                val latLng = place.latLng
                if (latLng != null) {
                    isNotIdle = true
                    // Raising the id makes any reverse lookup still in flight return early, so it
                    // cannot overwrite the chosen place; because that reply then skips endLoad,
                    // the spinner is hidden just below.
                    addressRequestId++
                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker?.remove()
                    }
                    val pos = LatLng(latLng.latitude, latLng.longitude)
                    // Handle the selected place's details, such as name and address.
                    endLoad()
                    // The place name is shown as the address, because only LAT_LNG and NAME were
                    // requested from the autocomplete fragment.
                    setTextAddressLatLng(place.name.toString(), latLng.latitude, latLng.longitude)
                    findViewById<LinearLayout>(R.id.address_wrapper).visibility = View.VISIBLE
                    mGoogleMap?.let { map ->
                        getBitmap(R.drawable.ic_placeholder)?.let {
                            val markerOptions = MarkerOptions()
                            markerOptions.position(pos)
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(it))
                            mCurrLocationMarker = map.addMarker(
                                markerOptions
                            )
                        }
                        map.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                pos,
                                17.0F
                            )
                        )
                    }
                }
            }

            // Autocomplete errors are ignored, and the panel keeps its current state.
            override fun onError(status: Status) {
            }
        })

        // Get the edit text field for the search bar
        val autocompleteEditText: EditText? = autocompleteFragment.view?.findViewById(
            R.id.places_autocomplete_search_input
        )

        // The font and text size are applied only if the search input is found inside the
        // fragment's view.
        autocompleteEditText?.let { editText ->

            val autocompleteFont =
                Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")

            // Change the font size of the search field
            editText.textSize = 16.0F

            // Change font of the search field
            editText.typeface = autocompleteFont
        }
    }

    /**
     * The only place that sets the three result fields, so the text shown and the values returned
     * by the select button always refer to the same position.
     */
    private fun setTextAddressLatLng(address: String, lat: Double, lng: Double){
        currAddress = address
        currLat = lat
        currLng = lng
        findViewById<TextView>(R.id.address_text).text = currAddress
    }

    /**
     * Hides both the result and the no-data views before the spinner is shown, so at most one of
     * the three panels is visible while a lookup runs.
     */
    private fun startLoad(){
        findViewById<LinearLayout>(R.id.address_wrapper).visibility = View.GONE
        findViewById<LinearLayout>(R.id.address_no_data).visibility = View.GONE
        findViewById<LinearLayout>(R.id.address_load).visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this as the callback routes the renderer choice to onMapsSdkInitialized.
        MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST, this)
        setContentView(R.layout.activity_select_from_map)

        setSearchPlaces()

        // The client is created here, before the map is ready, because onMapReady and the
        // permission callback use it.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

        // Without Google Play services the map never becomes ready: the buttons are wired here and
        // the device's own last fix (LocationManager) is the current position, as on
        // RecordTimeActivity.
        if (!AppInfo.isGMS(this)) {
            setButtons()
            val gps = GPSTracker(this)
            // A reading of exactly 0.0 for both latitude and longitude counts as no fix. If either
            // value is non-zero, for example 0.0 and 12.5, it is used.
            if (gps.latitude != 0.0 || gps.longitude != 0.0) {
                // Stored as mLastLocation so that select_current_position works on this path too.
                mLastLocation = Location(LocationManager.GPS_PROVIDER).also {
                    it.latitude = gps.latitude
                    it.longitude = gps.longitude
                }
                getAddress(gps.latitude, gps.longitude)
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        // Requests a balanced-power fix every 240000 ms, which is four minutes, and never faster,
        // so the fused callback fires rarely after the first update.
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = 240000
        mLocationRequest.fastestInterval = 240000
        mLocationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

        // Before Android M, permissions are granted at install time, so updates are requested
        // without a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                mFusedLocationClient?.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper()
                )
                mGoogleMap?.isMyLocationEnabled = true
            } else {
                // Updates are not requested on this path; they start from
                // onRequestPermissionsResult once the user grants the permission.
                checkLocationPermission()
            }
        } else {
            mFusedLocationClient?.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback,
                Looper.myLooper()
            )
            mGoogleMap?.isMyLocationEnabled = true
        }

        mGoogleMap?.let { map ->

            map.uiSettings.isCompassEnabled = false

            // Each camera-idle event that code did not cause moves the marker to the camera target
            // and runs a new lookup for it; idle events that code did cause only clear isNotIdle.
            map.setOnCameraIdleListener {
                if (isNotIdle){
                    isNotIdle = false
                } else {
                    // Panning has no effect until a first fix exists in mLastLocation, even though
                    // the marker position comes from the camera target and not from that fix.
                    mLastLocation?.let { lastLocation ->
                        if (mCurrLocationMarker != null) {
                            mCurrLocationMarker?.remove()
                        }

                        //Place marker at the camera position
                        val latLng = LatLng(
                            map.cameraPosition.target.latitude,
                            map.cameraPosition.target.longitude
                        )

                        getAddress(
                            map.cameraPosition.target.latitude,
                            map.cameraPosition.target.longitude
                        )

                        getBitmap(R.drawable.ic_placeholder)?.let {
                            val markerOptions = MarkerOptions()
                            markerOptions.position(latLng)
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(it))
                            mCurrLocationMarker = mGoogleMap?.addMarker(
                                markerOptions
                            )
                        }

                    }
                }
            }
        }

        // Called after the map listeners are set up; on the path without Play services it runs
        // from onCreate instead.
        setButtons()

    }

    companion object {
        /**
         * The request code sent by checkLocationPermission and matched in
         * onRequestPermissionsResult.
         */
        const val MY_PERMISSIONS_REQUEST_LOCATION = 99
    }

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        // No setup depends on the renderer; the callback is needed only because this activity is
        // passed to MapsInitializer.initialize.
        when (renderer) {
            MapsInitializer.Renderer.LATEST -> {}
            MapsInitializer.Renderer.LEGACY -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first start, onResume runs before onMapReady. The isInitialized check stops the
        // read of the unset lateinit mLocationRequest, which would throw, and onMapReady starts
        // the first updates itself.
        if (mGoogleMap != null && ::mLocationRequest.isInitialized &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
        }
    }

    /**
     * Removing the callback here pairs with the request in onResume, so updates do not pile up
     * over several pause and resume cycles.
     */
    override fun onPause() {
        // Updates are stopped here and requested again in onResume.
        super.onPause()
        //stop location updates when Activity is no longer active
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    // Check if location permission is granted -> start tracking user location
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // mLocationRequest is set by this point, because checkLocationPermission
                        // is only called from onMapReady after the request has been built.
                        mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
                        mGoogleMap?.isMyLocationEnabled = true
                    }
                } else {
                    // Permission denied
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show()
                }
                // Other request codes fall through without any action.
                return
            }
        }
    }
}
