/*
 * Runs the attendance check-in screen. It finds the device's position, decides whether that
 * position lies inside the radius of a known office, and then starts the photo-and-summary flow
 * that records the attendance. Offices are read from a local SQLite table at creation, and
 * retrofitListSite can replace them from the server. Positions come from fused location updates
 * when AppInfo.isGMS reports true, and otherwise from DeviceLocationTracker and GPSTracker. Each
 * evaluation writes shared state (inArea, siteName, siteId, siteLat, siteLong) and rebinds the
 * check-in button, and startRecord and gotoSummary read those fields when they run. Location
 * updates start in onResume and stop in onPause and onDestroy, and a mock location hides the
 * buttons and is reported instead of being evaluated.
 */
package com.solroren.lm.wmsmobile.ui.attendancerecord

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model.Office
import com.solroren.lm.wmsmobile.data.model_payload.TimezonePayload
import com.solroren.lm.wmsmobile.data.model_response.MenuAccessResponse
import com.solroren.lm.wmsmobile.data.model_response.MenuData
import com.solroren.lm.wmsmobile.data.model_response.RecordValidationResponse
import com.solroren.lm.wmsmobile.data.model_response.TimezoneResponse
import com.solroren.lm.wmsmobile.service.GPSTracker
import com.solroren.lm.wmsmobile.ui.RecordSummaryActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.ui.recordother.RecordForOtherActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView

import id.zelory.compressor.Compressor

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import com.solroren.lm.wmsmobile.service.DeviceLocationTracker

class RecordTimeActivity : AppCompatActivity(), OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    DeviceLocationTracker.DeviceLocationListener, OnMapsSdkInitializedCallback {

    /**
     * Request codes for startActivityForResult, requestPermissions and the location-settings
     * resolution; onActivityResult and onRequestPermissionsResult branch on these values to tell
     * the results apart.
     */
    companion object {
        const val SUMMARY_DONE = 5
        const val PERMISSION_CODE_CAMERA = 100
        const val REQUEST_CHECK_SETTINGS = 102
        val TAG: String = RecordTimeActivity::class.java.simpleName

        /**
         * The office filter of locationChanged as a static test (OfficeDistancePredicate): stores
         * the office's distance from the point in distance and on the office, its radius in
         * officeRadius, and passes the office when the point lies strictly inside that radius.
         */
        fun filterOffice(officeRadius: Ref.DoubleRef, latitude: Double, longitude: Double,
                         activity: RecordTimeActivity, distance: Ref.DoubleRef, office: Office): Boolean {
            officeRadius.element = office.officeRadius.toDouble()
            // The distance in metres lands in resultApi[0] of the given activity, the same
            // one-slot buffer that setMarker writes into, and the next line reads it straight back
            // out.
            Location.distanceBetween(latitude, longitude, office.officeLat.toDouble(),
                office.officeLong.toDouble(), activity.resultApi)
            distance.element = activity.resultApi[0].toDouble()
            // Keeping the distance on the Office lets a caller rank the passing offices by
            // officeDistance, the way the Rx observers do with minByOrNull.
            office.officeDistance = distance.element
            return distance.element < officeRadius.element
        }
    }

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * Built lazily on first use so it is created with the attached activity as context; logout
     * calls clear on it.
     */
    private val prefs: PrefsHelper by lazy {
        PrefsHelper(this)
    }
    /**
     * Overwritten by every onSubscribe, so it refers only to the latest subscription. It is
     * lateinit, which is why onDestroy checks isInitialized before disposing it.
     */
    private lateinit var disposable: Disposable
    /**
     * Collects every subscription made by the network and Rx calls so that onDestroy can dispose
     * them together.
     */
    private val disposables = CompositeDisposable()
    /**
     * Loading spinner. showLoadingDialog builds a new one on each call and replaces this
     * reference; dismissLoadingDialog only hides it and leaves the reference set.
     */
    private var dialogAvi: AlertDialog? = null
    private var dialogDeactive: AlertDialog? = null
    /**
     * For dialogGetPosition, dialogMenuAccess and dialogOK, a non-null value means the dialog is
     * up. Their show functions do nothing while it is set, and their dismiss paths reset it to
     * null so the next request builds a fresh dialog.
     */
    private var dialogGetPosition: AlertDialog? = null
    private var dialogMenuAccess: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var dialogRemark: AlertDialog? = null
    /**
     * Stays null until onMapReady runs, which only happens on the GMS path; every map call uses ?.
     * so it is skipped while the map is null.
     */
    private var map: GoogleMap? = null
    /**
     * Created only on the GMS path in onCreate; requestLocationUpdates, stopLocationUpdates,
     * onPause and onDestroy all test it for null before use.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Created only when isGMS is false, which is why onDestroy guards stopUpdate with
     * isInitialized.
     */
    private lateinit var deviceLocationTracker: DeviceLocationTracker
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Assigned in onResume. requestLocationUpdates and stopLocationUpdates dereference it with !!,
     * so neither may run before onResume has set it.
     */
    private var mLocationCallback: LocationCallback? = null
    private var mapFragment: SupportMapFragment? = null

    /**
     * URI of the processed photo saved by onActivityResult; gotoSummary sends it as the photoURI
     * extra when it is non-null.
     */
    private var bitmapURI: Uri? = null
    /**
     * Set once the deactivated-account dialog is shown, so that repeated site-list replies do not
     * stack more copies of it.
     */
    private var isDialogDeactive: Boolean = false
    /**
     * Set by retrofitListSite when the server reports no workshift; startRecord then shows the
     * no-shift message instead of recording.
     */
    private var isNoShift: Boolean = false
    /**
     * Latest batch from the fused location callback. setMarker and locationChanged read it, and
     * both return early while it is null.
     */
    private var locResult: LocationResult? = null
    /**
     * Seeded from GPSTracker in onCreate and overwritten by each fused result. Used by the non-GMS
     * evaluation, the remark dialog and the gotoSummary coordinate fallback.
     */
    private var myLat: Double = 0.0
    private var myLong: Double = 0.0
    /**
     * Assigned once in onCreate from the GPSTracker point; onMapReady and the my-location button
     * centre the camera on it.
     */
    private var myLatLong: LatLng? = null
    private var selectedImagePath: String? = null

    /**
     * Filled by getOffices' onPostExecute or by retrofitListSite. Every evaluation and every
     * marker pass writes officeDistance into these entries in place.
     */
    private var offices = arrayListOf<Office>()
    // the device tracker's fix, judged again once the offices are read from SQLite
    private var deviceLocation: Location? = null
    /**
     * One-slot output buffer for Location.distanceBetween, shared by setMarker, setMarkerNotGMS
     * and filterOffice.
     */
    private var resultApi = FloatArray(1)
    /**
     * Last formatted_address read by retrofitGoogleGeocoding; it keeps its old value when a reply
     * has no results.
     */
    private var jFormattedAddress: String = ""
    /**
     * "Y" inside an office radius, "N" outside, and empty until the first evaluation. An empty
     * value falls into startRecord's else branch, so a photo is asked for.
     */
    private var inArea = ""
    /**
     * Fixed in onCreate. It selects the fused/map path or the DeviceLocationTracker/GPSTracker
     * path in onCreate, onResume and onPause.
     */
    private var isGMS = false

    /**
     * The chosen office, or the geocoded address. An empty siteName after filtering means outside;
     * gotoSummary substitutes myLat/myLong when siteLat or siteLong is empty.
     */
    private var siteId = ""
    private var siteName = ""
    private var siteLat = ""
    private var siteLong = ""

    /**
     * Filled by getTimezone or retrofitGoogleTimezone just before retrofitAddCheckin sends them.
     */
    private var timezoneGMT = ""
    private var timezoneID = ""

    /**
     * Copied from PREFS_PROFILE by isAllowedCheck, where missing keys default to "N"; only the
     * value "Y" enables a feature.
     */
    private var allowOut: String? = ""
    private var allowCamera: String? = ""
    private var allowRecordOther: String? = ""
    /**
     * Taken from the launching intent's current_shift extra in initButtons and forwarded unchanged
     * to the summary screen.
     */
    private var currentShift = ""

    /**
     * Blocking notice shown when the Attendance menu is no longer granted. It cannot be cancelled,
     * and its OK button closes this activity; while one is up, further calls are ignored.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogMenu(title: String) {
        if (dialogMenuAccess == null) {
            val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
            val inflater = layoutInflater
            val mView: View = inflater.inflate(R.layout.dialog_ok, null)
            // The padded setView overload is restricted API in AppCompat, which is what the
            // @SuppressLint covers; the four numbers are the left, top, right and bottom spacing
            // around the view.
            builder.setView(mView, 25, 20, 25, 20)
            dialogMenuAccess = builder.create()
            dialogMenuAccess?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogMenuAccess?.setCancelable(false)
            dialogMenuAccess?.show()

            val message = mView.findViewById<TextView>(R.id.tvMessage)
            val btnOK = mView.findViewById<Button>(R.id.btn_yes)
            message.text = title

            btnOK.setOnClickListener {
                dialogMenuAccess?.dismiss()
                dialogMenuAccess = null
                finish()
            }
        }
    }

    /**
     * Single message dialog. While one is showing, later calls are dropped along with their text.
     * When finished is true, OK also returns RESULT_OK to the caller and closes the activity, as
     * after a successful check-in.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogOK(message: String, finished: Boolean) {
        if (dialogOK == null) {
            val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
            val inflater = layoutInflater
            val mView: View = inflater.inflate(R.layout.dialog_ok, null)
            builder.setView(mView, 25, 20, 25, 20)
            dialogOK = builder.create()
            dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogOK?.setCancelable(false)
            dialogOK?.show()

            val tvMessage = mView.findViewById<TextView>(R.id.tvMessage)
            val btnOK = mView.findViewById<Button>(R.id.btn_yes)
            tvMessage.text = message

            btnOK.setOnClickListener {
                dialogOK?.dismiss()
                dialogOK = null
                if (finished) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Hides the spinner only if it is showing, so it can be called on any error or success path
     * without checking first.
     */
    private fun dismissLoadingDialog() {
        if (null != dialogAvi) {
            if (dialogAvi?.isShowing ?: false) {
                dialogAvi?.dismiss()
            }
        }
    }

    /**
     * Nulling the reference lets the next showPositionDialog build a new dialog.
     */
    private fun dismissPositionDialog() {
        dialogGetPosition?.dismiss()
        dialogGetPosition = null
    }

    /**
     * Closes the remark dialog if it is up; retrofitAddCheckin and the timezone error paths call
     * it once the submission has ended.
     */
    private fun dismissRemarkDialog() {
        if (null != dialogRemark) {
            if (dialogRemark?.isShowing ?: false) {
                dialogRemark?.dismiss()
            }
        }
    }

    /**
     * True only for the pair allowCamera "N" and inArea "Y". For example, "N" with inArea "N"
     * gives false.
     */
    private fun getNotAllowCamera(): Boolean {
        return allowCamera == "N" && inArea == "Y"
    }

    /**
     * Reads the offices table off the main thread with an AsyncTask. The local class reaches into
     * the activity's fields, hence the StaticFieldLeak suppression; only the context is held
     * weakly.
     */
    @SuppressLint("StaticFieldLeak")
    private fun getOffices() {
        class GetListOffice(context: Context?) : AsyncTask<Any, Any, Any?>() {
            var contextRef: WeakReference<Context> = WeakReference(context)
            var officeList = arrayListOf<Office>()

            @SuppressLint("Range")
            override fun doInBackground(vararg params: Any): Any? {
                // If the context has already been collected, the background step reads nothing and
                // onPostExecute clears offices to an empty list.
                val context = contextRef.get()

                if (context != null) {

                    officeList.clear()

                    val sqLiteHelper = SqlDatabaseOpenHelper(context, null)
                    // The !! makes a null cursor throw inside doInBackground rather than yield an
                    // empty list.
                    val data = sqLiteHelper.getAllOffice()!!

                    // The first row is read before the loop and moveToNext walks the rest, so
                    // every row becomes one Office whose distance starts at 0.0.
                    if (data.count > 0) {
                        data.moveToFirst()
                        val strSite = data.getString(data.getColumnIndex("office_site"))
                        val strLat = data.getString(data.getColumnIndex("office_lat"))
                        val strLong = data.getString(data.getColumnIndex("office_long"))
                        val strRadius =
                            data.getString(data.getColumnIndex("office_radius"))
                        val strId = data.getString(data.getColumnIndex("office_id"))
                        officeList.add(Office(strSite, strLat, strLong, strRadius, strId, 0.0))
                        while (data.moveToNext()) {
                            val site =
                                data.getString(data.getColumnIndex("office_site"))
                            val lat =
                                data.getString(data.getColumnIndex("office_lat"))
                            val long =
                                data.getString(data.getColumnIndex("office_long"))
                            val radius =
                                data.getString(data.getColumnIndex("office_radius"))
                            val id =
                                data.getString(data.getColumnIndex("office_id"))
                            officeList.add(
                                Office(
                                    site,
                                    lat,
                                    long,
                                    radius,
                                    id,
                                    0.0
                                )
                            )
                        }
                    }
                    // The cursor and the helper are closed only after all rows have been copied
                    // into officeList.
                    data.close()
                    sqLiteHelper.close()
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
                // Replaces rather than appends, so a second load does not duplicate offices.
                offices.clear()

                for (office in officeList) {
                    offices.add(office)
                }
                // A tracker fix may arrive before the offices are loaded; it is judged again here
                // now that there are offices to compare it with. On the GMS path deviceLocation
                // stays null and nothing runs.
                deviceLocation?.let { locationGoogleNotAvailable(it) }
            }
        }

        val getOffices = GetListOffice(this)
        getOffices.execute()
    }

    /**
     * Request body for the fake-GPS report; it carries only the session token.
     */
    private fun getParamsFakeGPS(): HashMap<String, String?> {
        val params: HashMap<String, String?> = HashMap()
        params["token"] = PrefsHelperB.getToken()
        return params
    }

    /**
     * Asks the timezone endpoint for the coordinates and, on code 200, stores the zone and chains
     * into retrofitAddCheckin. The loading dialog opened here is closed by retrofitAddCheckin, or
     * here on a non-200 reply or an error.
     */
    private fun getTimezone(lat: Double, long: Double, remark: String) {
        showLoadingDialog()
        val internetService = ApiClientGolang()
        val apiService = internetService.getApiServiceGolang()
        // The coordinates are narrowed to Float for the payload, which keeps roughly seven
        // significant digits.
        val payload = TimezonePayload(lat.toFloat(), long.toFloat())
        apiService.getTimezone(payload).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(object : Observer<TimezoneResponse> {
            override fun onComplete() {

            }

            override fun onSubscribe(d: Disposable) {
                disposable = d
                disposables.add(d)
            }

            // A failure closes both the spinner and the remark dialog so the user can try again,
            // and the error text is shown in a dialog that does not finish the activity.
            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                dismissRemarkDialog()
                dialogOK(e.message.toString(), false)
            }

            override fun onNext(response: TimezoneResponse) {
                if (response.response_code == 200) {
                    timezoneID = response.timezone_id
                    timezoneGMT = response.timezone
                    retrofitAddCheckin(remark)
                } else {
                    dismissLoadingDialog()
                    setToast("TIMEZONE_STATUS ${response.message_detail}")
                    response.message_detail
                }
            }

        })
    }

    /**
     * Packs the check-in context into extras and opens RecordSummaryActivity for result. The time
     * stamped here is the device's local clock, and the summary's RESULT_OK comes back through
     * onActivityResult under SUMMARY_DONE.
     */
    private fun gotoSummary(imageURI: Uri?, remarkStatus: String) {
        try {
            val date = Date()
            val fmtDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val serverDateTime = fmtDateTime.format(date)

            val newIntent = Intent(this, RecordSummaryActivity::class.java)
            newIntent.putExtra("siteId", siteId)
            newIntent.putExtra("siteName", siteName)
            newIntent.putExtra("inArea", inArea)
            newIntent.putExtra("remarkStatus", remarkStatus)
            newIntent.putExtra("timezoneGMT", timezoneGMT)
            newIntent.putExtra("timezoneID", timezoneID)
            // Both URI keys default to empty strings, so the summary always receives them even
            // when there is no photo.
            newIntent.putExtra("imageURI", "")
            newIntent.putExtra("photoURI", "")
            newIntent.putExtra("current_shift", currentShift)

            if (null != imageURI) {
                newIntent.putExtra("imageURI", imageURI.toString())
            }

            if (null != bitmapURI) {
                newIntent.putExtra("photoURI", bitmapURI.toString())
            }

            // Worked case: outside every office, siteLat is empty, so the device's myLat is sent
            // as siteLat instead.
            if (siteLat != "") {
                newIntent.putExtra("siteLat", siteLat)
            } else {
                newIntent.putExtra("siteLat", myLat.toString())
            }

            if (siteLong != "") {
                newIntent.putExtra("siteLng", siteLong)
            } else {
                newIntent.putExtra("siteLng", myLong.toString())
            }

            // The same stamp is reformatted twice, once into a weekday-and-date pattern and once
            // into a time-only pattern.
            val realDate = DateUtils.parse(serverDateTime, "yyyy-MM-dd HH:mm:ss", "EEEE, dd MMM yyyy")
            val realTime = DateUtils.parse(serverDateTime, "yyyy-MM-dd HH:mm:ss", "HH:mm:ss")

            newIntent.putExtra("realDate", realDate)
            newIntent.putExtra("realTime", realTime)
            newIntent.putExtra("serverTime", serverDateTime)
            newIntent.putExtra("offline", false)

            startActivityForResult(newIntent, SUMMARY_DONE)
        } catch (e: Exception) {
            dialogOK(e.toString(), false)
        }
    }

    private fun hideButtonCheckin() {
        val btnCheckin = findViewById<Button>(R.id.buttonCheckin)
        btnCheckin.visibility = View.GONE
    }

    private fun hideProgressbarBottom() {
        val progressbar = findViewById<ProgressBar>(R.id.progressBarBottom)
        progressbar.visibility = View.GONE
    }

    /**
     * Wires the back button, the refresh and my-location buttons and the record-for-other button,
     * and reads the shift extra from the launching intent.
     */
    private fun initButtons() {
        findViewById<LinearLayout>(R.id.backBtn).setOnClickListener {
            finish()
        }

        findViewById<FloatingActionButton>(R.id.fabRefresh).setOnClickListener {
            // finish followed by startActivity(intent) relaunches the screen with the same intent,
            // so current_shift and any other extras carry over.
            finish()
            startActivity(intent)
        }

        findViewById<FloatingActionButton>(R.id.fabMyLocation).setOnClickListener {
            // Centres on myLatLong, the GPSTracker point from onCreate, and zooms to 17. On API 23
            // and later this happens only when fine location permission has been granted.
            mapFragment?.getMapAsync { googleMap ->
                map = googleMap
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        if (myLatLong != null) {
                            map?.moveCamera(CameraUpdateFactory.newLatLng(myLatLong!!))
                        }
                        map?.animateCamera(CameraUpdateFactory.zoomTo(17f))
                    }
                } else {
                    if (myLatLong != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLong!!))
                    }
                    map?.animateCamera(CameraUpdateFactory.zoomTo(17f))
                }
            }

        }

        findViewById<FloatingActionButton>(R.id.fabRecordOther).setOnClickListener {
            startActivity(Intent(this, RecordForOtherActivity::class.java))
        }

        currentShift = intent.getStringExtra("current_shift") ?: ""
    }

    /**
     * Re-reads the permission flags that retrofitRecordValidation stores; because it runs in both
     * onCreate and onResume, changed flags take effect on the next resume. The record-for-other
     * button is shown only for "Y".
     */
    private fun isAllowedCheck() {

        val prefsProfile = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
        allowOut = prefsProfile.getString("isAllowedOutside", "N")
        allowCamera = prefsProfile.getString("isAllowedCamera", "N")
        allowRecordOther = prefsProfile.getString("allowRecordOther", "N")

        if (allowRecordOther == "Y") {
            findViewById<FloatingActionButton>(R.id.fabRecordOther).visibility = View.VISIBLE
        } else {
            findViewById<FloatingActionButton>(R.id.fabRecordOther).visibility = View.GONE
        }
    }

    /**
     * On API 18 and later the Location itself reports whether it came from a mock provider. Older
     * versions fall back to the global allow-mock setting and treat any value other than "0" as
     * mock.
     */
    private fun isMock(location: Location): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            location.isFromMockProvider
        } else {
            !Settings.Secure.getString(contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION)
                .equals("0")
        }
    }

    /**
     * Judges each fix of the latest fused batch against the offices, then marks the user inside or
     * outside or handles a mock location. If no batch has arrived yet, it asks the user to
     * calibrate GPS instead.
     */
    private fun locationChanged() {
        if (locResult === null) {
            dismissLoadingDialog()
            dialogOK("Please calibrate your GPS", false)
            return
        }

        locResult!!.lastLocation.latitude
        locResult!!.lastLocation.longitude

        // Declared once for the whole call, so the nearest-office choice spans the results of
        // every location in the batch.
        val officesListCheck = arrayListOf<Office>()

        // Every location gets its own Observable, so onComplete, and with it conditionInside or
        // conditionOutside, runs once per location. Whichever completes last leaves its inArea
        // value behind.
        for (location in locResult!!.locations) {
            val locLatitude = location.latitude
            val locLongitude = location.longitude

            var distance = 0.0
            var officeRadius = 0.0

            if (offices.isNotEmpty()) {
                // The filter runs on a new thread and writes officeDistance there; the matches are
                // delivered back on the main thread.
                Observable.fromIterable(offices)
                    .subscribeOn(Schedulers.newThread())
                    .filter { x ->
                        val latOffice = x.officeLat.toDouble()
                        val longOffice = x.officeLong.toDouble()
                        officeRadius = x.officeRadius.toDouble()
                        val distanceResult = FloatArray(1)
                        Location.distanceBetween(
                            locLatitude,
                            locLongitude,
                            latOffice,
                            longOffice,
                            distanceResult
                        )
                        // distanceBetween writes the distance in metres into index 0 of
                        // distanceResult, which is why the array has length 1.
                        distance = distanceResult[0].toString().toDouble()
                        x.officeDistance = distance
                        // An office passes only when the point lies strictly inside its radius;
                        // for example, 100.0 m from an office with radius "100" fails.
                        distance < officeRadius
                    }
                    .defaultIfEmpty(Office("", "", "", "", "", 0.0))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<Office> {
                        override fun onSubscribe(d: Disposable) {
                            disposable = d
                            disposables.add(d)
                        }

                        // Runs once per passing office. When none pass, defaultIfEmpty emits one
                        // placeholder whose fields are all empty, which blanks siteName so
                        // onComplete takes the outside branch. Example: A at 40 m (radius 100) and
                        // B at 80 m (radius 150) both pass, and after both, the site fields hold
                        // A.
                        override fun onNext(result: Office) {
                            officesListCheck.add(result)

                            val theClosest = officesListCheck.minByOrNull { it.officeDistance }!!

                            siteName = theClosest.officeSite
                            siteId = theClosest.officeId
                            siteLat = theClosest.officeLat
                            siteLong = theClosest.officeLong
                        }

                        override fun onError(e: Throwable) {
                            setToast("onError locationChanged(): ${e.message}")
                        }

                        // The mock test comes before the area decision, so a mock fix never
                        // rebinds the check-in button through processNoMock.
                        override fun onComplete() {
                            if (isMock(location)) {
                                processTheMock()
                                return
                            }

                            // IN SIDE AREA
                            if (siteName.isNotEmpty()) {
                                conditionInside(locLatitude, locLongitude)
                            } else {
                                // OUT SIDE AREA
                                conditionOutside(locLatitude, locLongitude)
                            }
                        }
                    })
            } else if (isMock(location)) {
                processTheMock()
            } else {
                conditionOutside(locLatitude, locLongitude)
            }
        }
    }

    /**
     * Same office test as locationChanged, but for the single point myLat/myLong. There is no mock
     * check because no Location object exists on this path.
     */
    private fun locationChangedNotGMS() {
        val officesListCheck = arrayListOf<Office>()

        val locLatitude = myLat
        val locLongitude = myLong

        // Written from inside the filter on the worker thread; the area decision reads the site
        // fields, not these.
        var distance = 0.0
        var officeRadius = 0.0

        if (offices.isNotEmpty()) {
            Observable.fromIterable(offices)
                .subscribeOn(Schedulers.newThread())
                .filter { x ->
                    val latOffice = x.officeLat.toDouble()
                    val longOffice = x.officeLong.toDouble()
                    officeRadius = x.officeRadius.toDouble()
                    val distanceResult = FloatArray(1)
                    Location.distanceBetween(
                        locLatitude,
                        locLongitude,
                        latOffice,
                        longOffice,
                        distanceResult
                    )
                    distance = distanceResult[0].toString().toDouble()
                    x.officeDistance = distance
                    distance < officeRadius
                }
                .defaultIfEmpty(Office("", "", "", "", "", 0.0))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Office> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        disposables.add(d)
                    }

                    override fun onNext(result: Office) {
                        officesListCheck.add(result)
                        val officeClosest = officesListCheck.minByOrNull { it.officeDistance }!!
                        siteName = officeClosest.officeSite
                        siteId = officeClosest.officeId
                        siteLat = officeClosest.officeLat
                        siteLong = officeClosest.officeLong
                    }

                    override fun onError(e: Throwable) {
                        setToast("onError locationChanged(): ${e.message}")
                    }

                    override fun onComplete() {
                        if (siteName.isNotEmpty()) {
                            // IN SIDE AREA
                            conditionInside(locLatitude, locLongitude)
                        } else {
                            // OUT SIDE AREA
                            conditionOutside(locLatitude, locLongitude)
                        }
                    }

                })
        } else {
            // OUT SIDE AREA
            conditionOutside(locLatitude, locLongitude)
        }
    }

    /**
     * Office test for a fix from DeviceLocationTracker. It runs from onDeviceLocationStatic and
     * again from getOffices once offices are loaded, and it includes the mock check.
     */
    private fun locationGoogleNotAvailable(location: Location) {
        val locLatitude = location.latitude
        val locLongitude = location.longitude

        val officesListCheck = arrayListOf<Office>()

        var distance = 0.0
        var officeRadius = 0.0

        if (offices.isNotEmpty()) {
            Observable.fromIterable(offices)
                .subscribeOn(Schedulers.newThread())
                .filter { x ->
                    val latOffice = x.officeLat.toDouble()
                    val longOffice = x.officeLong.toDouble()
                    officeRadius = x.officeRadius.toDouble()
                    val distanceResult = FloatArray(1)
                    Location.distanceBetween(
                        locLatitude,
                        locLongitude,
                        latOffice,
                        longOffice,
                        distanceResult
                    )
                    distance = distanceResult[0].toString().toDouble()
                    x.officeDistance = distance
                    distance < officeRadius

                }
                .defaultIfEmpty(Office("", "", "", "", "", 0.0))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Office> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        disposables.add(d)
                    }

                    override fun onNext(result: Office) {
                        officesListCheck.add(result)

                        val theClosest = officesListCheck.minByOrNull { it.officeDistance }!!

                        siteName = theClosest.officeSite
                        siteId = theClosest.officeId
                        siteLat = theClosest.officeLat
                        siteLong = theClosest.officeLong

                        // handle if siteLat empty
                        if (siteLat == "") {
                            siteLat = locLatitude.toString()
                        }
                        if (siteLong == "") {
                            siteLong = locLongitude.toString()
                        }
                    }

                    override fun onError(e: Throwable) {
                        setToast("onError locationChanged(): ${e.message}")
                    }

                    override fun onComplete() {
                        // GET MOCK
                        if (isMock(location)) {
                            processTheMock()
                            return
                        }

                        if (siteName.isNotEmpty()) {
                            // IN SIDE AREA
                            conditionInside(locLatitude, locLongitude)
                        } else {
                            // OUT SIDE AREA
                            conditionOutside(locLatitude, locLongitude)
                        }
                    }
                })
        } else if (isMock(location)) {
            processTheMock()
        } else {
            // OUT SIDE AREA
            conditionOutside(locLatitude, locLongitude)
        }
    }

    /**
     * Marks the user inside, rebinds the check-in button with these coordinates and closes the
     * waiting dialog. conditionOutside does the same with "N".
     */
    fun conditionInside(locLatitude: Double, locLongitude: Double) {
        inArea = "Y"
        processNoMock(locLatitude, locLongitude)
        dismissPositionDialog()
    }

    fun conditionOutside(locLatitude: Double, locLongitude: Double) {
        inArea = "N"
        processNoMock(locLatitude, locLongitude)
        dismissPositionDialog()
    }

    /**
     * Clears the stored prefs and opens the login screen with CLEAR_TASK and NEW_TASK, which
     * removes this activity and the rest of its task from the back stack.
     */
    private fun logout() {
        prefs.clear()
        dialogDeactive?.dismiss()

        val loginAct = Intent(this, LoginActivity::class.java)
        loginAct.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(loginAct)
    }

    /**
     * Replaces the check-in click handler, so the handler from the latest evaluation is the one a
     * tap runs.
     */
    private fun processNoMock(locLatitude: Double?, locLongitude: Double?) {
        findViewById<Button>(R.id.buttonCheckin).setOnClickListener {
            startRecord(locLatitude, locLongitude)
        }
    }

    /**
     * Shows a snackbar that stays up indefinitely, hides both record buttons so no check-in can
     * start from this screen, and sends the fake-GPS report.
     */
    private fun processTheMock() {
        Snackbar.make(
            findViewById<RelativeLayout>(R.id.rootViewRecord),
            "We detected the use of fake GPS application. We will report this illegal action to HR to be processed accordingly.",
            Snackbar.LENGTH_INDEFINITE
        ).show()

        val btnCheckin = findViewById<Button>(R.id.buttonCheckin)
        btnCheckin.visibility = View.GONE

        val btnOutRadius = findViewById<Button>(R.id.buttonOutRadius)
        btnOutRadius.visibility = View.GONE
        retrofitReportFakeGPS()
    }

    /**
     * Requests high-accuracy fused updates every 10 s, and no faster than every 5 s, after the
     * location settings check passes. Without fine location permission nothing is requested and no
     * prompt is shown here.
     */
    private fun requestLocationUpdates() {
        val request = LocationRequest()
        request.interval = 10000
        request.fastestInterval = 5000
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        val grant = ContextCompat.checkSelfPermission(this, permission)
        if (grant == PackageManager.PERMISSION_GRANTED) {
            val builder = LocationSettingsRequest.Builder().addLocationRequest(request)
            val settingsClient = LocationServices.getSettingsClient(this)
            val locationSettingsResponseTask = settingsClient.checkLocationSettings(
                builder.build()
            )
            locationSettingsResponseTask.addOnSuccessListener(
                OnSuccessListener<LocationSettingsResponse> {
                    // Looper.myLooper() is the looper of the thread running this success listener,
                    // which is where the callback results will be delivered.
                    if (mFusedLocationClient != null) {
                        mFusedLocationClient!!.requestLocationUpdates(
                            request,
                            mLocationCallback!!,
                            Looper.myLooper()
                        )
                    }
                })
            // If the settings check fails with a resolvable error, the system dialog is launched
            // and its answer returns to onActivityResult under REQUEST_CHECK_SETTINGS; other
            // failures only close the waiting dialog.
            locationSettingsResponseTask.addOnFailureListener { exception ->
                dismissPositionDialog()
                if (exception is ResolvableApiException) {
                    try {
                        exception.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
                    } catch (sendEx: IntentSender.SendIntentException) {
                    }
                }
            }
        }
    }

    /**
     * Sends the check-in without a photo, using the site, area and timezone state filled earlier.
     * On code 200 it saves the clock time and shows a success dialog that finishes the activity
     * with RESULT_OK.
     */
    private fun retrofitAddCheckin(remark: String) {

        val dateTime = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Captured before the request goes out, so the stored HH:mm is the moment the check-in was
        // sent, not the moment the reply arrived.
        val lastClockTime: String = dateTime.format(Date())

        val params = HashMap<String, String?>()
        params["token"] = PrefsHelperB.getToken()
        params["location"] = siteName
        params["timezone"] = timezoneGMT
        params["timezone_id"] = timezoneID
        params["in_area"] = inArea
        params["remark"] = remark
        params["site_id"] = siteId
        params["lat"] = siteLat
        params["long"] = siteLong
        // The phone, visit and file fields are sent empty on this no-photo request.
        params["phone_number1"] = ""
        params["phone_number2"] = ""
        params["visit_id"] = ""
        params["file"] = ""

        val retrofit = ApiClient()
        val apiService = retrofit.getApiService()
        apiService.recordNoPhoto(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: ResponseBody) {
                    dismissLoadingDialog()
                    val bodyString = response.string()
                    val jObject = JSONObject(bodyString)
                    val respCode = jObject.getString("response_code")
                    val respMessage = jObject.getString("message")

                    // response_code is read as a string, so it is compared with "200" rather than
                    // with a number.
                    if (respCode == "200") {
                        setPrefsFristLastClock(lastClockTime)
                        val status = getString(R.string.record_successful)
                        dialogOK(status, true)
                    } else {
                        setToast("code: $respCode message: $respMessage")
                    }
                }

                // Every error toasts its message; an HTTP 500 adds a second, retry-oriented toast.
                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    dismissRemarkDialog()
                    setToast("onError addCheckin: ${e.message}")
                    if (e is HttpException) {
                        if (e.code() == 500) {
                            setToast("500 Internal server error, please try again")
                        }
                    } else {
                        setToast("onError addCheckin: ${e.message}")
                    }
                }

                // The remark dialog is closed only when the stream completes; on failure, onError
                // closes it instead.
                override fun onComplete() {
                    dismissRemarkDialog()
                }
            })
    }

    /**
     * Asks the elevation endpoint about the point; a status other than OK is shown as a toast.
     */
    private fun retrofitGoogleElevation(lat: Double, long: Double) {
        val latLng = "$lat,$long"
        val googleMapKey = getString(R.string.map_api)
        val retrofit = ApiClient()
        val apiService = retrofit.getApiService()
        apiService.cekElevation(latLng, googleMapKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: ResponseBody) {
                    val jsonObject = JSONObject(response.string())
                    val elStatus = jsonObject.getString("status")
                    if (elStatus == "OK") {
                        val array = JSONArray(jsonObject.getString("results"))
                        val objects = JSONObject(array[0].toString())
                        objects.getString("elevation")
                    } else {
                        setToast("Elevation $elStatus")
                    }
                }

                override fun onError(e: Throwable) {
                    setToast("onError retrofitGoogleElevation: ${e.message}")
                }

                override fun onComplete() {}
            })
    }

    /**
     * Reverse-geocodes the point, stores the resulting address as siteName along with these
     * coordinates, and binds the check-in button. Retrofit's enqueue delivers the callbacks on the
     * Android main thread.
     */
    private fun retrofitGoogleGeocoding(lat: Double, long: Double) {
        val latLng = "$lat,$long"
        val googleMapKey = getString(R.string.map_api)
        val retrofit = ApiClient()
        val apiService = retrofit.getApiService()
        apiService.cekLocationName(latLng, googleMapKey)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {

                    if (response.body() != null) {
                        val responseBody = response.body()
                        val responseBodyString = String(responseBody!!.bytes())
                        val jObject = JSONObject(responseBodyString)
                        val aJsonArray = jObject.getJSONArray("results")

                        var i = 0
                        val len = aJsonArray.length()

                        // The loop leaves jFormattedAddress set to the first result's address;
                        // with zero results it keeps whatever value it had before.
                        if (len > 0) {
                            do {
                                val obj = aJsonArray.getJSONObject(0)
                                jFormattedAddress = obj.getString("formatted_address")
                                i++
                            } while (i < len)
                        }

                        siteName = jFormattedAddress
                        siteLat = lat.toString()
                        siteLong = long.toString()
                        processNoMock(lat, long)
                    } else {
                        // A reply without a body is reported through its error body, which the !!
                        // assumes to be present.
                        val errorBody = response.errorBody()!!
                        setToast("GEOCODING_STATUS $errorBody")
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    setToast("ON_ERROR_GEOCODING ${t.message}")
                }
            })
    }

    /**
     * Timezone lookup that takes the current time stamp from AppInfo. It stores timeZoneId and the
     * rawOffset converted by checkTimezoneGMT, then chains into retrofitAddCheckin, which closes
     * the loading dialog opened here.
     */
    private fun retrofitGoogleTimezone(lat: Double, long: Double, remark: String) {
        showLoadingDialog()
        val latLng = "$lat,$long"
        val googleMapKey = getString(R.string.map_api)
        val retrofit = ApiClient()
        val apiService = retrofit.getApiService()
        apiService.cekTimeZone(latLng, AppInfo.getTimeStamp(), googleMapKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: ResponseBody) {
                    val bodyUntrim = response.string()
                    val jsonObject = (JSONObject(bodyUntrim))
                    val tzStatus = jsonObject["status"].toString()

                    if (tzStatus == "OK") {
                        timezoneID = jsonObject["timeZoneId"].toString()
                        timezoneGMT = jsonObject["rawOffset"].toString()
                        timezoneGMT = checkTimezoneGMT(timezoneGMT)
                        retrofitAddCheckin(remark)
                    } else {
                        dismissLoadingDialog()
                        setToast("TIMEZONE_STATUS $tzStatus")
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    dismissRemarkDialog()
                    dialogOK(e.message.toString(), false)
                }

                override fun onComplete() {}
            })
    }

    /**
     * Loads the user's sites from the server into offices. Error replies are matched by exact
     * message text: an inactive account opens the logout dialog once, no workshift sets isNoShift,
     * and anything else shows the message.
     */
    private fun retrofitListSite() {
        val retrofit = ApiClient()
        val apiService = retrofit.getApiService()
        apiService.siteList(PrefsHelperB.getToken()!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: ResponseBody) {
                    val bodyString = response.string()
                    val jObject = JSONObject(bodyString)
                    val respCode = jObject.getString("response_code")
                    val msg = jObject.getString("message")
                    if (respCode == "200") {
                        val jArray = jObject.getJSONArray("data")

                        // Cleared only on success, so a failed reply leaves the previously loaded
                        // offices in place.
                        offices.clear()

                        for (i in 0 until jArray.length()) {
                            val obj = jArray.getJSONObject(i)
                            val strLat = obj.getString("lat")
                            val strLong = obj.getString("long")
                            val strRadius = obj.getString("radius")
                            val strName = obj.getString("site_name")
                            val strId = obj.getString("site_id")

                            val office =
                                Office(strName, strLat, strLong, strRadius, strId, 0.0)

                            offices.add(office)
                        }
                    } else {
                        val messageDetail = jObject.getString("message_detail")
                        if (messageDetail == "Your account is not active!") {
                            if (!isDialogDeactive) {
                                showUserDeactiveDialog()
                            }
                        } else if (messageDetail == "No workshift") {
                            isNoShift = true
                            dialogOK(
                                "Sorry, you don’t have any work shift yet. Please contact your Administrator.",
                                false
                            )
                        } else {
                            dialogOK(msg, false)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    setToast("onError ListSite: ${e.message}")
                }

                override fun onComplete() {}
            })
    }

    /**
     * Fetches the user's outside-area and photo permissions and saves them in PREFS_PROFILE, where
     * isAllowedCheck reads them. Non-200 replies change nothing.
     */
    private fun retrofitRecordValidation(lat: Double?, long: Double?) {
        val retrofit = ApiClient()
        val apiService = retrofit.getApiService()
        apiService.recordValidation(PrefsHelperB.getToken()!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<RecordValidationResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: RecordValidationResponse) {
                    if (response.response_code == 200) {
                        val prefsProfile = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
                        val prefEditor = prefsProfile.edit()
                        prefEditor.putString("isAllowedOutside", response.data.is_outsite_allowed)
                        prefEditor.putString("isAllowedCamera", response.data.allow_photos_access)
                        prefEditor.apply()
                    }
                }

                override fun onError(e: Throwable) {
                    // A socket timeout gets its own retry message; other errors show their text.
                    if (e is SocketTimeoutException) {
                        setToast("Timeout / Please try again")
                    } else {
                        setToast("onError Validation:${e.message}")
                    }
                }

                override fun onComplete() {}
            })
    }

    /**
     * Reports a detected mock location with the user's token; the reply body is read, and errors
     * are ignored.
     */
    private fun retrofitReportFakeGPS() {
        val retrofit = ApiClient()
        val apiService = retrofit.getApiService()
        apiService.fakeGPS(getParamsFakeGPS())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: ResponseBody) {
                    try {
                        "retrofitReportFakeGPS onNext: ${response.string()}"
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {}
            })
    }

    /**
     * Returns a new rotated bitmap with filtering on, leaving source as it is. Example: a
     * 4000x3000 image turned 90 degrees comes back 3000x4000.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    /**
     * Redraws the map for the latest fused fix. It centres the camera, sets a marker-tap handler
     * and draws every office within 500 m with its radius circle and marker.
     */
    private fun setMarker() {
        if (locResult === null) {
            return
        }
        // Clearing first removes the previous pass's circles and markers, since this runs on every
        // location update.
        map?.clear()

        val locLatitude = locResult!!.lastLocation.latitude
        val locLongitude = locResult!!.lastLocation.longitude

        val officesListCheck = arrayListOf<Office>()

        // Target is the batch's last location at zoom 17, animated over 200 ms.
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(locLatitude, locLongitude))
            .zoom(17f)
            .build()

        if (map != null) {
            map?.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition),
                200,
                object : GoogleMap.CancelableCallback {
                    override fun onCancel() {
                    }

                    override fun onFinish() {
                    }
                }
            )
        }

        if (map != null) {
            // Returning true consumes the tap, so the map's default marker handling is replaced by
            // showing the info window and zooming to the marker at 17.
            map?.setOnMarkerClickListener { marker ->
                marker.showInfoWindow()
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        map?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(marker.position, 17f), 200,
                            object : GoogleMap.CancelableCallback {
                                override fun onCancel() {
                                }

                                override fun onFinish() {
                                }
                            }
                        )
                    }
                } else {
                    map?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(marker.position, 17f), 200,
                        object : GoogleMap.CancelableCallback {
                            override fun onCancel() {
                            }

                            override fun onFinish() {
                            }
                        }
                    )
                }
                true
            }
        }

        // len is the last index and i++ is post-increment. With 3 offices, len is 2, and indices
        // 0, 1 and 2 are each drawn once before the test 2 < 2 ends the loop. An empty list gives
        // len of -1 and skips the loop.
        var i = 0
        val len = offices.size - 1

        if (len >= 0) {
            do {
                val office = offices[i]
                val latOffice = office.officeLat.toDouble()
                val longOffice = office.officeLong.toDouble()
                val radius = office.officeRadius.toDouble()
                Location.distanceBetween(
                    locLatitude,
                    locLongitude,
                    latOffice,
                    longOffice,
                    resultApi
                )
                val distance = resultApi[0].toString().toDouble()
                office.officeDistance = distance
                // The 500 m limit only decides what is drawn and is separate from each office's
                // radius. An office with radius 800 that is 600 m away counts as inside for
                // check-in but is not drawn.
                if (distance < 500) {
                    val latLng = LatLng(latOffice, longOffice)
                    val circleStroke = resources.getColor(R.color.orange_stroke)
                    map?.addCircle(
                        CircleOptions().center(latLng).radius(radius).fillColor(
                            0x44f26f31
                        ).strokeWidth(2f).strokeColor(circleStroke)
                    )
                    officesListCheck.add(office)
                    // The nearest among the offices seen so far in the loop gets its info window
                    // opened, so the earlier an office comes in the list, the more likely it is to
                    // be marked.
                    val theClosest = officesListCheck.minByOrNull { it.officeDistance }
                    if (theClosest!!.officeId == office.officeId) {
                        val myMarker = map?.addMarker(
                            MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                .title(office.officeSite)
                        )
                        myMarker?.showInfoWindow()
                    } else {
                        map?.addMarker(
                            MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                .title(office.officeSite)
                        )
                    }
                }
            } while (i++ < len)
        }
    }

    /**
     * Same drawing pass as setMarker for the point myLat/myLong, with no null check on a location
     * batch. Every map call is null-safe, so while map is null only the officeDistance updates
     * take effect.
     */
    private fun setMarkerNotGMS() {
        map?.clear()

        val locLatitude = myLat
        val locLongitude = myLong
        val officesListCheck = arrayListOf<Office>()

        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(locLatitude, locLongitude))
            .zoom(17f)
            .build()

        if (map != null) {
            map?.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition),
                200,
                object : GoogleMap.CancelableCallback {
                    override fun onCancel() {
                    }

                    override fun onFinish() {
                    }
                }
            )
        }

        if (map != null) {
            map?.setOnMarkerClickListener { marker ->
                marker.showInfoWindow()
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        map?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(marker.position, 17f), 200,
                            object : GoogleMap.CancelableCallback {
                                override fun onCancel() {
                                }

                                override fun onFinish() {
                                }
                            }
                        )
                    }
                } else {
                    map?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(marker.position, 17f), 200,
                        object : GoogleMap.CancelableCallback {
                            override fun onCancel() {
                            }

                            override fun onFinish() {
                            }
                        }
                    )
                }
                true
            }
        }

        var i = 0
        val len = offices.size - 1

        if (len >= 0) {
            do {
                val office = offices[i]
                val latOffice = office.officeLat.toDouble()
                val longOffice = office.officeLong.toDouble()
                val radius = office.officeRadius.toDouble()
                Location.distanceBetween(
                    locLatitude,
                    locLongitude,
                    latOffice,
                    longOffice,
                    resultApi
                )
                val distance = resultApi[0].toString().toDouble()
                office.officeDistance = distance
                if (distance < 500) {
                    val latLng = LatLng(latOffice, longOffice)
                    val circleStroke = resources.getColor(R.color.orange_stroke)
                    map?.addCircle(
                        CircleOptions().center(latLng).radius(radius).fillColor(
                            0x44f26f31
                        ).strokeWidth(2f).strokeColor(circleStroke)
                    )
                    officesListCheck.add(office)
                    val theClosest = officesListCheck.minByOrNull { it.officeDistance }!!
                    if (theClosest.officeId == office.officeId) {
                        val myMarker = map?.addMarker(
                            MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                .title(office.officeSite)
                        )
                        myMarker?.showInfoWindow()
                    } else {
                        map?.addMarker(
                            MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                .title(office.officeSite)
                        )
                    }
                }
            } while (i++ < len)
        }
    }

    /**
     * Saves the HH:mm of the last successful check-in under firstLastClock in PREFS_PROFILE.
     */
    private fun setPrefsFristLastClock(currTime: String) {
        val prefsProfile = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
        val prefEditor = prefsProfile.edit()
        prefEditor.putString("firstLastClock", currTime)
        prefEditor.apply()
    }

    /**
     * Draws the layout behind the status bar. On API 19 and 20 the translucent flag stays set;
     * from API 21 it is cleared again and the bar is painted transparent instead.
     */
    private fun setStatusBar() {
        val version = Build.VERSION.SDK_INT
        if (version in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (version >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (version >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun showButtonCheckin() {
        val btnCheckin = findViewById<Button>(R.id.buttonCheckin)
        btnCheckin.visibility = View.VISIBLE
    }

    /**
     * Non-cancelable prompt that opens the system location-source settings; Cancel just closes it.
     */
    private fun showGPSDisabledDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("GPS is disabled in your device. Would you like to enable it?")
            .setCancelable(false)
            .setPositiveButton(
                "Go to Settings"
            ) { dialog, id ->
                startActivity(
                    Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    )
                )
            }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, id -> dialog.cancel() }
        val alert: Dialog = builder.create()
        alert.show()
    }

    /**
     * Builds a fresh spinner dialog each time, and shows it only while the activity is not
     * finishing, to avoid showing a window for a closing activity.
     */
    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val mView = layoutInflater.inflate(R.layout.dialog_progress, null)
        builder.setView(mView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!isFinishing) {
            dialogAvi?.show()
        }

        val progressBar = mView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        progressBar.show()
    }

    /**
     * Waiting dialog shown while a position is being obtained; it is closed by conditionInside,
     * conditionOutside or a failed settings check.
     */
    private fun showPositionDialog() {
        if (null == dialogGetPosition) {
            val builder = AlertDialog.Builder(this)
            val view = layoutInflater.inflate(R.layout.dialog_get_position, null)
            builder.setView(view)
            dialogGetPosition = builder.create()
            dialogGetPosition?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogGetPosition?.setCancelable(false)
            dialogGetPosition?.show()
        }
    }

    private fun showProgressbarBottom() {
        val progressbar = findViewById<ProgressBar>(R.id.progressBarBottom)
        progressbar.visibility = View.VISIBLE
    }

    /**
     * Asks for a remark whose hint says whether it is required or optional. Yes starts getTimezone
     * with the typed note, and the dialog stays open until retrofitAddCheckin or an error closes
     * it.
     */
    @SuppressLint("RestrictedApi")
    private fun showRemarkDialog(remark: String) {
        val builder = AlertDialog.Builder(this)
        val mView = layoutInflater.inflate(R.layout.dialog_confirm, null)

        val btnNo = mView.findViewById<Button>(R.id.rl_dialogconfirm_no)
        val btnYes = mView.findViewById<Button>(R.id.rl_dialogconfirm_yes)
        val note = mView.findViewById<EditText>(R.id.et_dialogconfirm_remark)

        builder.setView(mView, 25, 20, 25, 20)
        dialogRemark = builder.create()
        dialogRemark?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRemark?.show()

        note.hint = remark

        btnNo.setOnClickListener { dialogRemark?.cancel() }
        btnYes.setOnClickListener {
            getTimezone(myLat, myLong, note.text.toString())
        }
    }

    /**
     * Non-cancelable notice for a deactivated account; its only button logs the user out.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showUserDeactiveDialog() {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_user_deactive, null)

        val btnAck = dialogView.findViewById<Button>(R.id.btn_logout)
        builder.setCancelable(false)
        builder.setView(dialogView, 25, 0, 25, 20)
        dialogDeactive = builder.create()
        dialogDeactive!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDeactive!!.show()
        isDialogDeactive = true

        btnAck.setOnClickListener {
            logout()
        }
    }

    /**
     * Decision table: no shift shows a message. Inside with camera "Y" asks for a photo. Inside
     * without camera goes straight to the summary marked required. Outside, or with inArea still
     * empty, always asks for a photo.
     */
    private fun startRecord(locLatitude: Double?, locLongitude: Double?) {
        if (isNoShift) {
            dialogOK(
                "Sorry, you don’t have any work shift yet. Please contact your Administrator.",
                false
            )
        } else {
            if (inArea == "Y") {
                if (allowCamera == "Y") {
                    checkPermissionCamera()
                } else {
                    val ok = getString(R.string.required)
                    gotoSummary(null, ok)
                }
            } else {
                checkPermissionCamera()
            }
        }
    }

    /**
     * Detaches the callback registered in requestLocationUpdates, so no more batches reach
     * locationChanged.
     */
    private fun stopLocationUpdates() {
        if (mFusedLocationClient != null) {
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
        }
    }

    /**
     * Opens the camera app and asks it to write into record.jpg in the app's pictures directory,
     * so each capture overwrites the previous file. The front-camera extras are hints that a
     * camera app may ignore.
     */
    private fun takePhoto() {

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (Build.VERSION.SDK_INT >= 22) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
        } else {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
        }

        val file = File(
            this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            "record.jpg"
        )

        // Lets the camera app write through the content URI, whose authority must match the app's
        // declared FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", file)
        )
        // Request code CAMERA_RECORD is matched in onActivityResult to handle the captured photo.
        startActivityForResult(intent, AppInfo.CAMERA_RECORD)
    }

    /**
     * Opens the remark dialog with the required hint when outside and the optional hint otherwise.
     */
    private fun takeRecord() {
        if (inArea == "N") {
            val message = getString(R.string.required)
            showRemarkDialog(message)
        } else {
            val message = getString(R.string.optional)
            showRemarkDialog(message)
        }
    }

    /**
     * Requests camera and storage permissions together when any one of them is missing; takePhoto
     * runs right away only when all three are already granted.
     */
    private fun checkPermissionCamera() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (!AppInfo.hasPermissions(this, *permissions)) {
            ActivityCompat.requestPermissions(
                this, permissions,
                PERMISSION_CODE_CAMERA
            )
        } else {
            takePhoto()
        }
    }

    /**
     * Converts an offset in seconds to whole hours with a sign. "25200" gives "+7", "-18000" gives
     * "-5", "0" gives "0", and "19800" gives "+5" because integer division drops the half hour.
     * Empty input returns "".
     */
    private fun checkTimezoneGMT(timeZoneGMT: String): String {
        var retVal = ""
        if (timeZoneGMT != "") {
            val timeZoneGMTPositive = (timeZoneGMT.toInt() / 3600)

            retVal = if (timeZoneGMTPositive > 0) {
                "+$timeZoneGMTPositive"
            } else {
                timeZoneGMTPositive.toString()
            }
        }
        return retVal
    }

    /**
     * Shows the waiting dialog when the GPS provider is on; otherwise it closes the spinner and
     * offers the settings prompt.
     */
    private fun checkingGPSEnabled() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showPositionDialog()
        } else {
            dismissLoadingDialog()
            showGPSDisabledDialog()
        }

    }

    /**
     * Connects a GoogleApiClient with the location API. The connection callbacks below are empty,
     * so location updates are driven only from onResume.
     */
    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(this).addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addApi(LocationServices.API).build()
        mGoogleApiClient!!.connect()
    }

    /**
     * Checks on each resume that the server still lists an Attendance menu for the user. If it is
     * gone, a blocking dialog closes the screen; if it is back, any such dialog is removed. Errors
     * are written to PrefsHelperB's error log.
     */
    private fun checkMenuAccess() {

        val retrofit = ApiClient()
        val apiService = retrofit.getApiService()
        apiService.menuAccessNew(PrefsHelperB.getToken()!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<MenuAccessResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: MenuAccessResponse) {
                    if (response.responseCode == 200) {
                        // The match is on the exact title "Attendance".
                        val attendanceMenu: MenuData? = response.data.find { x ->
                            x.title == "Attendance"
                        }

                        if (attendanceMenu != null) {
                            if (dialogMenuAccess != null) {
                                dialogMenuAccess?.dismiss()
                                dialogMenuAccess = null
                            }
                        } else {
                            dialogMenu("Your attendance access has changed!")
                        }
                    } else {
                        setToast(response.message)
                    }
                }

                override fun onError(e: Throwable) {
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: menu/index-new / Payload : ${Gson().toJson(PrefsHelperB.getToken())}")
                }

                override fun onComplete() {}
            })
    }

    /**
     * Wraps the base context with the language context from AppInfo before the activity uses it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * Handles the captured photo, a crop result, the summary result and the settings resolution.
     * Only the camera branch reads the file system.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared on every result, whatever the request code.
        selectedImagePath = null
        if (resultCode == Activity.RESULT_OK && requestCode == AppInfo.CAMERA_RECORD) {
            // Starts as the pictures directory and is replaced by record.jpg when the listing
            // contains it.
            var file = File(
                this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
            )

            // listFiles returns null when the directory is missing or cannot be read, which leads
            // to the "List file is null" dialog.
            if (file.listFiles() != null) {
                val listFile: Array<File>? = file.listFiles()
                for (temp in listFile!!) {
                    if (temp.name == "record.jpg") {
                        file = temp
                        break
                    }
                }

                if (!file.exists()) {
                    Toast.makeText(baseContext, "Error while capturing image", Toast.LENGTH_LONG)
                        .show()
                    return
                }

                val realFilePath = file.absolutePath
                val originalImage = File(realFilePath)
                var bitmapCompress: Bitmap? = null

                try {
                    val compressedFile = Compressor(this)
                        .compressToFile(originalImage)

                    val iStream = contentResolver.openInputStream(Uri.fromFile(compressedFile))

                    // Above API 23 the EXIF orientation is read from the compressed file and the
                    // bitmap is decoded from it as stored, with no rotation step. On older
                    // versions the bitmap is rotated by the original file's orientation tag.
                    if (Build.VERSION.SDK_INT > 23) {
                        val ei = iStream!!.use { ExifInterface(it) }
                        val orientation =
                            ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                        bitmapCompress = BitmapFactory.decodeFile(compressedFile.absolutePath)
                    } else {
                        iStream?.close()
                        bitmapCompress = Compressor(this).compressToBitmap(originalImage)
                        val exif = ExifInterface(realFilePath)
                        val orientation: Int =
                            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

                        // Example: an image tagged ORIENTATION_ROTATE_90 is passed to rotateImage
                        // with 90f, while NORMAL and unknown tags keep the bitmap as it is.
                        when (orientation) {
                            ExifInterface.ORIENTATION_NORMAL -> {

                            }
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                bitmapCompress = bitmapCompress?.let {
                                    rotateImage(
                                        it,
                                        90f
                                    )
                                }
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                bitmapCompress = bitmapCompress?.let {
                                    rotateImage(
                                        it,
                                        180f
                                    )
                                }
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                bitmapCompress = bitmapCompress?.let {
                                    rotateImage(
                                        it,
                                        270f
                                    )
                                }
                            }
                            else -> {

                            }
                        }
                    }

                    if (null != bitmapCompress) {

                        // The processed bitmap is saved through ImageUtils, and its URI becomes
                        // the photo sent to the summary.
                        bitmapURI = ImageUtils.getImageUri(this, bitmapCompress)

                        if (bitmapURI != null) {
                            val newImagePath = ImageUtils.getRealPathFromUri(this, bitmapURI!!)

                            // An empty or missing resolved path stops the flow with a dialog
                            // before the summary opens.
                            if (newImagePath == null || newImagePath == "") {
                                dialogOK("Image path is null, Please try again", false)
                                return
                            }

                            if (!File(newImagePath).exists()) {
                                dialogOK("File is not exist, Please try again", false)
                                return
                            }
                            val photoUri = bitmapURI

                            // The remark is marked required when outside and optional inside.
                            if (inArea == "N") {
                                val msg = getString(R.string.required)
                                gotoSummary(photoUri, msg)
                            } else {
                                val msg = getString(R.string.optional)
                                gotoSummary(photoUri, msg)
                            }
                        } else {
                            // If the bitmap could not be saved, the original camera file is used
                            // as the photo and the remark is marked required.
                            bitmapURI = Uri.fromFile(File(realFilePath))
                            val imgUri = Uri.fromFile(File(realFilePath))

                            val msg = getString(R.string.required)
                            gotoSummary(imgUri, msg)
                        }

                    } else {
                        dialogOK("Bitmap compressor is null, Please try again", false)
                        return
                    }
                } catch (e: Exception) {
                    dialogOK(e.toString(), false)
                    e.printStackTrace()
                }
            } else {
                dialogOK("List file is null, Please try again", false)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && data != null) {
            val result = CropImage.getActivityResult(data)

            if (resultCode == RESULT_OK) {
                val resultUri = result.uri
                if (inArea == "N") {
                    val msg = getString(R.string.required)
                    gotoSummary(resultUri, msg)
                } else {
                    val msg = getString(R.string.optional)
                    gotoSummary(resultUri, msg)
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Toast.makeText(this, "Cropped error: $error", Toast.LENGTH_LONG).show()
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SUMMARY_DONE) {
            setResult(Activity.RESULT_OK)
            finish()
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHECK_SETTINGS) {
        }
    }

    /**
     * Order matters: the layout must exist before initButtons looks up views. The offices load
     * starts before any fix can arrive, and the GPSTracker seed gives myLat and myLong a value
     * before the first callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        // Requests the latest map renderer and reports the choice to onMapsSdkInitialized on this
        // activity.
        MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST, this)

        setContentView(R.layout.activity_record_time)

        initButtons()
        getOffices()

        isGMS = AppInfo.isGMS(this)

        val gpsPros = GPSTracker(this)
        myLat = gpsPros.getLatitude()
        myLong = gpsPros.getLongitude()
        myLatLong = LatLng(myLat, myLong)

        // Bound before any evaluation, so a tap at this point sees inArea empty and follows
        // startRecord's photo branch.
        findViewById<Button>(R.id.buttonCheckin).setOnClickListener {
            startRecord(myLat, myLong)
        }

        // The GMS path uses the map fragment and fused updates; the other path shows a notice and
        // relies on DeviceLocationTracker callbacks.
        if (isGMS) {
            findViewById<TextView>(R.id.tv_does_not_have_google_api).visibility = View.GONE

            mapFragment = supportFragmentManager
                .findFragmentById(R.id.fragmentMap) as SupportMapFragment
            mapFragment?.getMapAsync(this)
            mFusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this)
            buildGoogleApiClient()
        } else {
            findViewById<TextView>(R.id.tv_does_not_have_google_api).visibility = View.VISIBLE
            deviceLocationTracker = DeviceLocationTracker(this, this)
        }

        isAllowedCheck()
    }

    /**
     * Stops fused updates, clears the map, disposes all subscriptions, disconnects the API client
     * and stops the device tracker if one was created.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mFusedLocationClient != null) {
            stopLocationUpdates()
        }

        if (map != null) {
            map!!.clear()
        }

        // Every subscription is also kept in disposables, and all of them are disposed here.
        if (::disposable.isInitialized) {
            disposable.dispose()
        }
        disposables.dispose()

        mGoogleApiClient?.disconnect()

        if (::deviceLocationTracker.isInitialized) {
            deviceLocationTracker.stopUpdate()
        }

    }

    /**
     * The result list may be null or empty; firstOrNull then yields null and the let block is
     * skipped.
     */
    override fun onDeviceLocationChanged(results: List<Address>?) {
        val address = results?.firstOrNull()
        address?.let {
            "longitude: ${it.longitude}"
        }
    }

    /**
     * Kept so that getOffices can judge the fix again once the offices have loaded.
     */
    override fun onDeviceLocationStatic(location: Location) {
        deviceLocation = location
        locationGoogleNotAvailable(location)
    }

    /**
     * Stores the map, adds 200 px of bottom padding that moves the map's centre and controls up,
     * and, when either location permission is granted, enables the my-location layer and centres
     * on myLatLong at zoom 17.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.map = googleMap
        googleMap.setPadding(0, 0, 0, 200)

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            map?.uiSettings?.isZoomControlsEnabled = false
            map?.uiSettings?.isMapToolbarEnabled = false
            map?.uiSettings?.isMyLocationButtonEnabled = false

            map?.isMyLocationEnabled = true

            if (map != null) {
                myLatLong?.let { map?.moveCamera(CameraUpdateFactory.newLatLng(it)) }
                map?.animateCamera(CameraUpdateFactory.zoomTo(17f))
            }

        }
    }

    /**
     * Both renderer branches are no-ops; the callback exists because onCreate passes this activity
     * to MapsInitializer.
     */
    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        when (renderer) {
            MapsInitializer.Renderer.LATEST -> {

            }
            MapsInitializer.Renderer.LEGACY -> {

            }
        }

    }

    /**
     * On the GMS path, updates stop and the map is cleared while the screen is hidden; onResume
     * registers a new callback and requests updates again.
     */
    override fun onPause() {
        super.onPause()

        if (isGMS) {
            if (mFusedLocationClient != null) {
                stopLocationUpdates()
            }

            if (map != null) {
                map!!.clear()
            }
        }
    }

    /**
     * Only the first grant result, the camera, is checked before takePhoto runs; a denial shows a
     * toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CODE_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto()
            } else {
                Toast.makeText(this, "Please allow permission to start record", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Reloads the permission flags, starts or rebuilds location tracking, runs the non-GMS
     * evaluation, and checks menu access on every resume.
     */
    override fun onResume() {
        super.onResume()

        isAllowedCheck()

        if (isGMS) {
            // A new callback is created on every resume before requestLocationUpdates needs it.
            // Each batch refreshes myLat and myLong, redraws the map, evaluates the area and
            // rebinds the check-in button.
            mLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)
                    locResult = locationResult
                    myLat = locResult!!.lastLocation.latitude
                    myLong = locResult!!.lastLocation.longitude
                    setMarker()
                    locationChanged()
                    val button = findViewById<Button>(R.id.buttonCheckin)
                    button.setOnClickListener {
                        startRecord(myLat, myLong)
                    }
                }
            }

            // After onCreate on the GMS path both objects exist, so the first resume goes straight
            // to requestLocationUpdates.
            if (mGoogleApiClient == null || mFusedLocationClient == null) {
                buildGoogleApiClient()
            } else {
                requestLocationUpdates()
            }
        } else {

            // Draws and evaluates with the GPSTracker coordinates captured in onCreate.
            setMarkerNotGMS()
            locationChangedNotGMS()

            val button = findViewById<Button>(R.id.buttonCheckin)
            button.setOnClickListener {
                startRecord(myLat, myLong)
            }
        }

        checkMenuAccess()

    }

    /**
     * The GoogleApiClient connection callbacks are empty, so connecting, suspending or failing
     * triggers nothing on this screen.
     */
    override fun onConnected(bundle: Bundle?) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    override fun onConnectionSuspended(i: Int) {}

}
