/*
 * Shows one visit request's details and its attendance history, and lets the user check in with a
 * photo while inside the site's radius. onCreate starts two Rx requests, one for the detail and
 * one for attendance, and their main-thread callbacks fill the text views and the RecyclerView.
 * The detail result also stores the site fields, starts the map and location machinery, and wires
 * the check-in button. Check-in compares the GPS position with the radius, captures a front-camera
 * photo into a fixed file, compresses it in onActivityResult and forwards everything to
 * RecordSummaryActivity. An OK result from that screen reloads the attendance list.
 */
package com.solroren.lm.wmsmobile.ui.visit

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_response.DataVisitAttendance
import com.solroren.lm.wmsmobile.data.model_response.DataVisitDetail
import com.solroren.lm.wmsmobile.data.model_response.VisitAttendaceResponse
import com.solroren.lm.wmsmobile.data.model_response.VisitDetailResponse
import com.solroren.lm.wmsmobile.service.GPSTracker
import com.solroren.lm.wmsmobile.ui.RecordSummaryActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView

import id.zelory.compressor.Compressor

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements the map-ready and GoogleApiClient callbacks itself, so onMapReady and onConnected are
 * the two points where map drawing and location updates resume.
 */
class VisitDetailActivity : AppCompatActivity(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    /**
     * URI of the last processed camera capture, set in onActivityResult and null before any
     * capture; gotoSummary sends its toString as "photoURI".
     */
    private var bitmapURI: Uri? = null
    private lateinit var disposable: Disposable
    private val disposables = CompositeDisposable()
    /**
     * Progress dialog created by showLoadingDialog; each call replaces the reference, and
     * hideLoadingDialog dismisses only the newest one.
     */
    private var dialogAvi: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var map: GoogleMap? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationCallback: LocationCallback? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * Becomes true once the summary screen returns OK, after which every attendance reload scrolls
     * the page to the bottom.
     */
    private var summaryDone: Boolean = false
    /**
     * Check-in radius in metres from the visit detail. It is compared with
     * Location.distanceBetween output and drawn as the map circle, and it stays null until
     * setDetailVisit runs.
     */
    private var theRadius: Int? = null
    private var visitAtdAdapter: VisitAttendanceAdapter? = null

    /**
     * Same list instance the adapter was built with, so updates must clear and refill it in place
     * and then notify the adapter.
     */
    private val listVisitAttd: ArrayList<DataVisitAttendance> = ArrayList()
    /**
     * distanceBetween writes the distance into index 0; a one-element array receives only the
     * distance, not bearings.
     */
    private val resultApi = FloatArray(1)

    /**
     * "Y" or "N" from the last check-in radius test, forwarded to the summary screen.
     */
    private var inArea = ""
    /**
     * The site and visit fields start empty and are filled by setDetailVisit. The maps link and
     * gotoSummary read them at click time, so they carry server values only once the detail has
     * loaded.
     */
    private var siteId = ""
    private var siteName = ""
    private var siteLat = ""
    private var siteLong = ""
    private var visitId = ""
    private var visitTitle = ""

    /**
     * Builds and connects a client for the location API; connect is asynchronous, and onConnected
     * then calls requestLocationUpdates. setMaps calls this each time detail data arrives.
     */
    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        mGoogleApiClient!!.connect()
    }

    /**
     * Shows a non-cancelable message dialog that only its yes button closes; the field is cleared
     * on dismiss. The setView spacing values are pixels around the inflated view.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogOK(message: String) {
        val adb = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val factoryRemark = this.layoutInflater
        val viewRemark = factoryRemark.inflate(R.layout.dialog_ok, null)

        adb.setView(viewRemark, 25, 20, 25, 20)

        dialogOK = adb.create()
        dialogOK?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        dialogOK!!.show()

        val title: TextView = viewRemark.findViewById(R.id.tvMessage)
        val btnYes: Button = viewRemark.findViewById(R.id.btn_yes)

        title.text = message
        btnYes.setOnClickListener {
            dialogOK!!.dismiss()
            dialogOK = null
        }
    }

    /**
     * Returns whole days from today to a "yyyy-MM-dd" date, both taken at local midnight, so a
     * negative value means the date has passed. Example: the day after today gives 86,400,000 ms /
     * 86,400,000 = 1, and yesterday gives -1. A string without three numeric parts throws.
     */
    private fun diffDays(visitDate: String): Long {
        val currentDate = Date()
        // Date.year counts from 1900 and Date.month is already 0-based, which matches what
        // Calendar.set expects.
        val dateNow = Date(
            getCalendarData(
                (currentDate.year + 1900),
                currentDate.month,
                currentDate.date
            ).timeInMillis
        )
        val datesList = visitDate.split("-")
        val dateVisit = Date(
            getCalendarData(
                datesList[0].toInt(),
                datesList[1].toInt() - 1,
                datesList[2].toInt()
            ).timeInMillis
        )
        return (dateVisit.time - dateNow.time) / (1000 * 60 * 60 * 24)
    }

    /**
     * Builds a Calendar in the default time zone at midnight of the given day, with m 0-based.
     * Every time field is zeroed so two dates differ by exact multiples of a day.
     */
    private fun getCalendarData(y: Int, m: Int, d: Int): Calendar {
        val ourCalendar = Calendar.getInstance()
        ourCalendar.set(y, m, d)
        ourCalendar.set(Calendar.HOUR_OF_DAY, 0)
        ourCalendar.set(Calendar.MINUTE, 0)
        ourCalendar.set(Calendar.SECOND, 0)
        ourCalendar.set(Calendar.MILLISECOND, 0)

        return ourCalendar
    }

    /**
     * Loads the attendance list for the intent's visit_id and does nothing when that extra is
     * missing. It switches three rows between loading, list and empty states. Its callbacks also
     * dismiss the progress dialog opened by getVisitDetail, so whichever request finishes first
     * closes it.
     */
    @SuppressLint("SetTextI18n")
    private fun getVisitAttendance() {
        visitId()?.let {
            findViewById<LinearLayout>(R.id.rv_visit_loading).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_visit_atd).visibility = View.GONE
            findViewById<LinearLayout>(R.id.rv_visit_no_atd).visibility = View.GONE

            val visitAttdCall = ApiClient().apiService.visitRequestAttendance(
                PrefsHelperB.token!!,
                PrefsHelperB.cusId!!,
                it,
                PrefsHelperB.accountId!!
            )

            // The request runs on the IO scheduler while callbacks arrive on the main thread,
            // where they may touch views.
            visitAttdCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<VisitAttendaceResponse> {

                    // Hides the loading row without showing the empty row, then stores the error
                    // with endpoint and payload text through PrefsHelperB.
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        findViewById<LinearLayout>(R.id.rv_visit_loading).visibility = View.GONE
                        val rootView = findViewById<RelativeLayout>(R.id.rootViewVisit)
                        Snackbar.make(rootView, e.message.toString(), Snackbar.LENGTH_LONG).show()
                        PrefsHelperB.setErrorLogs(
                            "Error: $e / Endpoint: visit-request/history / Payload : ${Gson().toJson(
                                "$it, ${PrefsHelperB.accountId}, ${PrefsHelperB.cusId}"
                            )}"
                        )
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Both requests store their subscription here, and a later onSubscribe
                        // replaces the earlier one. Each is also kept in disposables.
                        disposable = d
                        disposables.add(d)
                    }

                    override fun onNext(value: VisitAttendaceResponse) {
                        hideLoadingDialog()
                        // response_code comes from the response body; a non-200 value only shows
                        // the server message.
                        if (value.response_code == 200) {
                            if (value.data.isNotEmpty()) {
                                findViewById<LinearLayout>(R.id.rv_visit_loading).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.rv_visit_no_atd).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.rv_visit_atd).visibility = View.VISIBLE

                                // A non-empty result goes to setVisitAttendance, which sizes the
                                // list and refreshes the adapter.
                                setVisitAttendance(value.data)
                            } else {
                                findViewById<LinearLayout>(R.id.rv_visit_loading).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.rv_visit_atd).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.rv_visit_no_atd).visibility = View.VISIBLE
                            }
                        } else {
                            val rootView = findViewById<RelativeLayout>(R.id.rootViewVisit)
                            Snackbar.make(rootView, value.message, Snackbar.LENGTH_LONG).show()
                        }
                    }

                    override fun onComplete() {}
                })
        }
    }

    /**
     * Loads the visit detail for visit_id behind a non-cancelable progress dialog and does nothing
     * when the extra is missing. A 200 body is handed to setDetailVisit, which also starts the map
     * and check-in logic.
     */
    @SuppressLint("SetTextI18n")
    private fun getVisitDetail() {
        visitId()?.let {
            showLoadingDialog()
            val visitDetailCall = ApiClient().apiService.visitRequestDetail(PrefsHelperB.token!!, PrefsHelperB.cusId!!, it)

            visitDetailCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<VisitDetailResponse> {

                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        val rootView = findViewById<RelativeLayout>(R.id.rootViewVisit)
                        Snackbar.make(rootView, e.message.toString(), Snackbar.LENGTH_LONG).show()
                        PrefsHelperB.setErrorLogs(
                            "Error: $e / Endpoint: visit-request/show / Payload : ${Gson().toJson(
                                "$it, ${PrefsHelperB.cusId}"
                            )}"
                        )
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        disposables.add(d)
                    }

                    override fun onNext(value: VisitDetailResponse) {
                        hideLoadingDialog()
                        if (value.response_code == 200) {
                            // Everything that depends on the site, including radius, coordinates
                            // and button state, is set from this single call.
                            setDetailVisit(value.data)
                        } else {
                            val rootView = findViewById<RelativeLayout>(R.id.rootViewVisit)
                            Snackbar.make(rootView, value.message, Snackbar.LENGTH_LONG).show()
                        }
                    }

                    override fun onComplete() {}
                })
        }
    }

    /**
     * Opens the summary screen with the captured image, the site and visit fields and the inArea
     * flag. Date and time come from the device clock formatted as text, and both timezone extras
     * are sent empty. The OK result arrives in onActivityResult under SUMMARY_DONE. Example: a
     * timestamp whose time part is 14:05:09 gives realTime "14:05:09".
     */
    private fun gotoSummary(uri: Uri, remarkStatus: String) {
        val currentServerDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date())

        val intentGoToSummary = Intent(this, RecordSummaryActivity::class.java).apply {
            putExtra("imageURI", uri.toString())
            putExtra("photoURI", bitmapURI.toString())
            putExtra("siteId", siteId)
            putExtra("siteLat", siteLat)
            putExtra("siteLng", siteLong)
            putExtra("siteName", siteName)
            putExtra("inArea", inArea)
            putExtra("remarkStatus", remarkStatus)
            putExtra("visitId", visitId)
            putExtra("visitTitle", visitTitle)
            putExtra("timezoneGMT", "")
            putExtra("timezoneID", "")

            val realDate = DateUtils.parse(
                currentServerDate,
                "yyyy-MM-dd HH:mm:ss",
                "EEEE, dd MMM yyyy"
            )
            putExtra("realDate", realDate)

            val realTime = DateUtils.parse(
                currentServerDate,
                "yyyy-MM-dd HH:mm:ss",
                "HH:mm:ss"
            )
            putExtra("realTime", realTime)

            putExtra("serverTime", currentServerDate)
            putExtra("offline", false)
        }
        startActivityForResult(intentGoToSummary, SUMMARY_DONE)
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so both request callbacks can
     * call it freely.
     */
    private fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing) {
            dialogAvi!!.dismiss()
        }
    }

    private fun initButtons() {
        // The maps link below is built from the site fields when tapped and pinned to a specific
        // maps activity by class name.
        findViewById<LinearLayout>(R.id.back_visit_detail).setOnClickListener { finish() }
        findViewById<TextView>(R.id.openGoogleMaps).setOnClickListener {
            val location = "http://maps.google.com/maps?q=loc:$siteLat,$siteLong ($siteName)"
            val gmmIntentUri = Uri.parse(location)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            startActivity(mapIntent)
        }
    }

    /**
     * Binds a vertical LinearLayoutManager and the adapter to listVisitAttd before any data
     * arrives. An item with a non-empty images value opens LeaveAttachmentImage with that URL and
     * no transition animation; otherwise it shows a toast.
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_visit_atd).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        visitAtdAdapter = VisitAttendanceAdapter(listVisitAttd)
        visitAtdAdapter?.setOnItemClickListener(object : VisitAttendanceAdapter.OnItemClickListener {
            override fun onClickItem(v: View, obj: DataVisitAttendance, pos: Int) {
                if (obj.images != "") Intent(v.context, LeaveAttachmentImage::class.java).apply {
                    putExtra("URL_IMAGE", obj.images)
                    startActivity(this)
                    overridePendingTransition(0, 0)
                }
                else Toast.makeText(baseContext, "No Image Found", Toast.LENGTH_SHORT).show()
            }
        })
        findViewById<RecyclerView>(R.id.rv_visit_atd).adapter = visitAtdAdapter
        visitAtdAdapter?.notifyDataSetChanged()
    }

    /**
     * Asks for high-accuracy updates every second, only when fine location permission is granted.
     * Updates are delivered on the calling thread's looper, which is the main thread for both
     * callers, setMaps and onConnected.
     */
    private fun requestLocationUpdates() {
        val locRequest = LocationRequest()
        locRequest.interval = 1000
        locRequest.fastestInterval = 1000
        locRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient?.requestLocationUpdates(locRequest, mLocationCallback!!, Looper.myLooper())
        }
    }

    /**
     * Returns a new bitmap rotated by angle; createBitmap with the matrix shifts the result back
     * into positive coordinates, so for 90 and 270 degrees width and height swap. The true flag
     * filters pixels while rotating.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
            matrix, true)
    }

    /**
     * Fills the detail views and copies the site and visit fields used by check-in and the
     * summary. It decides whether the check-in button is visible, starts the map, and installs the
     * check-in handler.
     */
    private fun setDetailVisit(data: DataVisitDetail) {
        val startDate = DateUtils.parse(data.start_date, "yyyy-MM-dd", "dd MMM yyyy")
        val endDate = DateUtils.parse(data.end_date, "yyyy-MM-dd", "dd MMM yyyy")
        val dateTimeGMT = DateUtils.parse(data.created_at, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy")

        findViewById<TextView>(R.id.tvWorkInstruction).text = data.work_instruction
        findViewById<TextView>(R.id.tvDetailSubmit).text = dateTimeGMT
        findViewById<TextView>(R.id.tvVisitTitle).text = data.title
        findViewById<TextView>(R.id.tvVisitLocation).text = data.site_name
        findViewById<TextView>(R.id.tvVisitEmployee).text = data.u_name
        findViewById<TextView>(R.id.tvDateStart).text = startDate
        findViewById<TextView>(R.id.tvRequester).text = data.requester_name
        theRadius = data.radius

        siteId = data.location_id.toString()
        siteName = data.site_name
        siteLat = data.lat
        siteLong = data.long
        visitId = data.id.toString()
        visitTitle = data.title

        // Status "pending" always shows the button. For "completed" the button stays only while
        // end_date is today or later: yesterday gives -1 and hides it, today gives 0 and shows it.
        // Any other status keeps the layout's visibility.
        if (visitStatus() == "pending") {
            findViewById<Button>(R.id.buttonCheckin).visibility = View.VISIBLE
        } else if (visitStatus() == "completed") {
            val days = diffDays(data.end_date)

            if (days < 0) findViewById<Button>(R.id.buttonCheckin).visibility = View.GONE
            else findViewById<Button>(R.id.buttonCheckin).visibility = View.VISIBLE
        }

        // The coordinate strings are parsed here, and a non-numeric value throws
        // NumberFormatException.
        setMaps(data.lat.toDouble(), data.long.toDouble(), data.radius)
        findViewById<Button>(R.id.buttonCheckin).setOnClickListener {
            //VALIDATE RADIUS
            val cek = GPSTracker(this)
            // The coordinates are read from GPSTracker each time the button is pressed, not from
            // the fused location updates.
            val userLat = cek.latitude
            val userLong = cek.longitude

            Location.distanceBetween(
                data.lat.toDouble(),
                data.long.toDouble(),
                userLat,
                userLong,
                resultApi
            )

            val finalResult = resultApi[0].toString().toDouble()

            // Example: radius 100 and distance 80.5 gives "Y" and opens the camera; distance 120
            // gives "N" and only shows the dialog, so the summary screen is reached only from
            // inside the radius.
            if (finalResult <= theRadius!!) {
                inArea = "Y"
                startCamera()
            } else {
                inArea = "N"
                dialogOK("You are outside radius area")
            }
        }
    }

    /**
     * Requests the map asynchronously, so onMapReady sets map later, then creates the fused client
     * and the API client. The callback draws the site marker and circle for lat/lng; the location
     * it receives only acts as a trigger.
     */
    private fun setMaps(lat: Double, lng: Double, radius: Int) {
        mapFragment = supportFragmentManager.findFragmentById(R.id.fragmentMap) as SupportMapFragment
        mapFragment?.getMapAsync(this)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        buildGoogleApiClient()

        // Assigned before any update can arrive, because requestLocationUpdates and
        // stopLocationUpdates both dereference it.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                setMarker(lat,lng, radius)
            }
        }

        if (mGoogleApiClient != null && mFusedLocationClient != null) {
            requestLocationUpdates()
        } else {
            buildGoogleApiClient()
        }
    }

    /**
     * Does nothing until onMapReady has set map.
     */
    private fun setMarker(lat: Double, lng: Double, radius: Int) {
        val map = this.map ?: return
        // Clearing first keeps repeated calls from stacking markers and circles.
        map!!.clear()

        // Centres on the site at zoom 15 with a 200 ms animation; the callback ignores both finish
        // and cancel.
        val position = CameraPosition.Builder().target(LatLng(lat, lng)).zoom(15f).build()

        map!!.animateCamera(CameraUpdateFactory.newCameraPosition(position), 200,
            object : GoogleMap.CancelableCallback {
                override fun onFinish() {}
                override fun onCancel() {}
            })

        map!!.addMarker(MarkerOptions().position(LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)))

        val strokeColor = resources.getColor(R.color.orange_stroke)
        // Circle radius uses the same metres value that the check-in test compares against.
        map!!.addCircle(CircleOptions().center(LatLng(lat, lng))
            .radius(radius.toDouble())
            .fillColor(0x44F26F31)
            .strokeWidth(2f)
            .strokeColor(strokeColor))

        // Reached only after map is set, so updates keep arriving every second until onMapReady
        // has run and then stop after the first drawing.
        stopLocationUpdates()
    }

    /**
     * Lets content draw behind the status bar. API 19–20 use the translucent flag; 21 and later
     * clear it and set a transparent status bar colour. onCreate calls it before setContentView.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Copies the result into the adapter's list and fixes the RecyclerView height at 100 dp per
     * item, rounded to pixels. Example: 3 items at density 2.0 give 100×3×2+0.5 = 600.5, so 600
     * px.
     */
    private fun setVisitAttendance(data: List<DataVisitAttendance>) {
        listVisitAttd.clear()
        val factor = resources.displayMetrics.density
        val dynamicLvSize = (100 * data.size * factor + 0.5f).toInt()
        findViewById<RecyclerView>(R.id.rv_visit_atd).layoutParams.height = dynamicLvSize
        data.forEach { listVisitAttd.add(it) }
        visitAtdAdapter?.notifyDataSetChanged()

        // Only after a completed summary does the outer ScrollView jump to its bottom.
        if (summaryDone) {
            findViewById<ScrollView>(R.id.content_wrapper).fullScroll(ScrollView.FOCUS_DOWN)
        }
    }

    /**
     * Builds a new non-cancelable transparent dialog holding the loading indicator. It is not
     * shown while the activity is finishing, since its window may already be going away.
     */
    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val view = this.layoutInflater.inflate(R.layout.dialog_progress, null)
        val avi = view.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(view)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)

        if (!isFinishing) {
            dialogAvi?.show()
        }
        avi.show()
    }

    /**
     * Starts the camera app with front-camera extras, which camera apps may or may not honour.
     * Output goes to record.jpg in the app's external pictures directory via FileProvider, so each
     * capture overwrites the last. The authority string must match a FileProvider declared for the
     * app. Request code 2 is handled in onActivityResult.
     */
    private fun startCamera() {
        val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (Build.VERSION.SDK_INT >= 22) {
            imageCaptureIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT)
            imageCaptureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            imageCaptureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
        } else {
            imageCaptureIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT)
        }

        val mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val imageToUpload = File(mediaStorageDir, "record.jpg")
        imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(applicationContext, "com.solroren.lm.wmsmobile_file", imageToUpload))
        startActivityForResult(imageCaptureIntent, 2)
    }

    /**
     * The callback is assigned in setMaps together with the client, so a non-null client implies a
     * non-null callback here.
     */
    private fun stopLocationUpdates() {
        if (mFusedLocationClient != null) {
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
        }
    }

    /**
     * Read from the launching intent; when absent, both loaders return without a request.
     */
    private fun visitId(): String? {
        return intent.getStringExtra("visit_id")
    }

    /**
     * Missing status becomes "", which matches neither branch in setDetailVisit.
     */
    private fun visitStatus(): String {
        return intent.getStringExtra("visit_status") ?: ""
    }

    companion object {
        val TAG: String = VisitDetailActivity::class.java.simpleName
        /**
         * Request code for the summary screen, distinct from the camera's 2 and CropImage's own
         * code.
         */
        const val SUMMARY_DONE = 5
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase!!))
    }

    /**
     * Handles three results: the camera capture (code 2), a CropImage result, and the summary
     * screen returning OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            val mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
            val dirFile = File(mediaStorageDir)
            var imageToUpload = File(mediaStorageDir)
            var objFile: File

            // Looks up record.jpg, the file startCamera told the camera to write, and falls back
            // to the directory itself when it is not found.
            for (f in dirFile.listFiles()) {
                if (f.name == "record.jpg") {
                    objFile = f
                    imageToUpload = objFile
                    break
                }
            }

            if (!imageToUpload.exists()) {
                Toast.makeText(baseContext, "Error while capturing image", Toast.LENGTH_LONG).show()
                return
            }

            try {
                val path = imageToUpload.absolutePath
                val actualImage = File(path)

                //COMPRESS
                val compressed = Compressor(this).compressToFile(actualImage)
                val compressedFile = compressed.absolutePath

                // This stream, opened on the compressed copy, is used only by the newer-API branch
                // and is closed after either branch.
                val inputStreamExif = contentResolver.openInputStream(compressed.toUri())
                var bitmapCapture: Bitmap

                // Above M the bitmap is decoded directly from the compressed file. At M and below,
                // Compressor builds the bitmap from the original, which is then turned according
                // to the original file's EXIF orientation.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    val ei = ExifInterface(inputStreamExif!!)
                    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                    bitmapCapture = BitmapFactory.decodeFile(compressedFile)
                } else {
                    //GENERATE BITMAP
                    bitmapCapture = Compressor(this).compressToBitmap(actualImage)

                    //ORIENTATION
                    val ei = ExifInterface(path)
                    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                    // Example: ORIENTATION_ROTATE_90 rotates the bitmap 90 degrees. Undefined,
                    // normal and flipped values leave it unchanged.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> bitmapCapture = rotateImage(bitmapCapture, 90f)!!
                        ExifInterface.ORIENTATION_ROTATE_180 -> bitmapCapture = rotateImage(bitmapCapture, 180f)!!
                        ExifInterface.ORIENTATION_ROTATE_270 -> bitmapCapture = rotateImage(bitmapCapture, 270f)!!
                    }
                }
                inputStreamExif?.close()

                // When ImageUtils returns a URI, it is sent to the summary as both imageURI and
                // photoURI.
                bitmapURI = ImageUtils.getImageUri(this, bitmapCapture)

                bitmapURI?.let {
                    //GO SUMMARY
                    val statusRemark = getString(R.string.required)
                    gotoSummary(it, statusRemark)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(baseContext, "Error while capturing image", Toast.LENGTH_LONG).show()
            }

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && data != null) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                //GO SUMMARY
                val statusRemark = getString(R.string.required)
                gotoSummary(result.uri, statusRemark)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Toast.makeText(this, "Cropped error: $error", Toast.LENGTH_LONG).show()
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SUMMARY_DONE) {
            summaryDone = true
            getVisitAttendance()
        }
    }

    /**
     * Second entry point for location updates, for when the API client finishes connecting.
     */
    override fun onConnected(connectionHint: Bundle?) {
        requestLocationUpdates()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    override fun onConnectionSuspended(cause: Int) {}

    /**
     * setStatusBar runs before inflation, and initRecyclerView runs before getVisitAttendance so
     * the adapter exists when data arrives. Both requests start together and may complete in
     * either order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_visit_detail)
        initButtons()
        initRecyclerView()
        getVisitDetail()
        getVisitAttendance()
    }

    /**
     * Stops location updates, disconnects the API client, clears the map and disposes every
     * request subscription so no callback updates views after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mFusedLocationClient != null) stopLocationUpdates()
        mGoogleApiClient?.disconnect()
        map?.clear()
        disposables.dispose()
    }

    /**
     * Stores the map, which setMarker needs before it draws anything. With either location
     * permission it hides the zoom, toolbar and my-location buttons, shows the my-location layer
     * and locks all gestures. Without permission the map keeps its defaults.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map?.setPadding(0, 0, 0, 0)
        //CHECK PERMISSION
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map?.uiSettings!!.isZoomControlsEnabled = false
                map?.uiSettings!!.isMapToolbarEnabled = false
                map?.uiSettings!!.isMyLocationButtonEnabled = false
                map?.isMyLocationEnabled = true
                map?.uiSettings!!.setAllGesturesEnabled(false)
        }
    }
}
