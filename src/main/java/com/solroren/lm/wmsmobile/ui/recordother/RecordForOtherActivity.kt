/*
 * Records one attendance event (clock in, start or end of a break, clock out, or an activity
 * record) for several other employees at once, one server request per employee. Employees come
 * back from ListForOtherActivity as JSON, and checkSelected turns them into RecordSelected rows,
 * keeping any photo or attachment already set on a row. The current position is matched against
 * offices loaded from the local database: a position inside an office radius takes that office's
 * site as the address with inArea "Y", and otherwise the presenter's reverse lookup supplies it
 * with "N". sendData fires every request, and the presenter's success and error callbacks mark
 * rows until checkSubmitDone has counted a reply for each, then shows Resend or Done. isClickable
 * keeps the employee picker closed while a batch is in flight.
 */
package com.solroren.lm.wmsmobile.ui.recordother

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
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Office
import com.solroren.lm.wmsmobile.data.model.RecordSelected
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.DataList
import com.solroren.lm.wmsmobile.data.model_response.TimezoneResponse
import com.solroren.lm.wmsmobile.service.GPSTracker
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import id.zelory.compressor.Compressor

import kotlinx.android.synthetic.main.activity_record_other.*

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.text.Charsets

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

/**
 * Screen side of RecordForOtherContract: the presenter reports back through the resolve* methods,
 * which all update this activity's fields and views.
 */
class RecordForOtherActivity : AppCompatActivity(), RecordForOtherContract.View {

    /**
     * Built with the activity as its view during construction, before onCreate; onDestroy passes
     * the teardown on to it.
     */
    val presenter: RecordForOtherPresenter = RecordForOtherPresenter(this)

    private var dialogClear: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    /**
     * Kept as a field so the camera result and the photo deletion can dismiss the options dialog
     * that started them.
     */
    private var dialogPhoto: AlertDialog? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Set once in initData, and sendData formats this same instant, so every record carries the
     * time the screen was opened rather than the time Send was pressed.
     */
    private var date: Date? = null
    /**
     * Both stay null until the location callback runs; getLocation and the timezone request use
     * them only when both are set.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * One row per selected employee, in the order of selectedEmployee after checkSelected; this is
     * the list handed to the adapter.
     */
    private var selectedRecord: ArrayList<RecordSelected> = arrayListOf()
    /**
     * The employees chosen in ListForOtherActivity; they travel there and back as JSON under the
     * "selected_employee" key.
     */
    private var selectedEmployee: ArrayList<DataList> = arrayListOf()
    private var selectedAdapter: RecordForOtherAdapter = RecordForOtherAdapter()
    /**
     * Row whose photo, attachment or remove button was tapped last; activity results and dialogs
     * find the row to change by matching its accountId.
     */
    private var currentSelected: RecordSelected? = null
    /**
     * Non-empty means multi-select mode: item taps then toggle membership, and photo and
     * attachment taps are ignored.
     */
    private var toDeleteRecord: ArrayList<RecordSelected> = arrayListOf()
    private var offices: ArrayList<Office> = arrayListOf()
    /**
     * One-element output array: Location.distanceBetween writes the distance in metres into index
     * 0, and the array is reused for each office.
     */
    private var resultApi: FloatArray = FloatArray(1)
    /**
     * sendData refuses to run until both address and inArea are non-null; inArea is "Y" after an
     * office match and "N" after the reverse lookup.
     */
    private var address: String? = null
    private var inArea: String? = null
    /**
     * Server code of the chosen type, set by setTypeLayout; the default matches the "Clock In"
     * button that initTypeButtons highlights first.
     */
    private var category: String = "CLOCK_IN"
    /**
     * Empty until resolveGetTimezone receives response code 200; sendData sends whatever these
     * hold at that moment.
     */
    private var timezoneID: String = ""
    private var timezoneGMT: String = ""
    /**
     * Replies received in the current batch, and how many of them were errors; both are reset by
     * sendData.
     */
    private var counter: Int = 0
    private var failedCounter: Int = 0
    /**
     * Adapter position of the row whose text field last got focus; the keyboard handling in
     * initPaddingBottom scrolls to it.
     */
    private var currentPosition: Int = 0
    /**
     * Cleared by sendData and set again once every reply is in, or when the list becomes empty;
     * while false the employee picker does not open.
     */
    private var isClickable: Boolean = true

    /**
     * Request codes for startActivityForResult and the permission requests; the camera uses
     * AppInfo.CAMERA_RECORD instead.
     */
    companion object {
        const val LIST_RESULT: Int = 100
        const val LOCATION_PERMISSION: Int = 102
        const val CAMERA_PERMISSION: Int = 103
        const val SELECT_MULTI_FILE: Int = 123
    }

    /**
     * Status bar flags are set before the layout is inflated. getOffices only starts a background
     * load, so getLocation works with whatever offices holds when the location arrives. The final
     * checkSelected shows the empty state because no employee is chosen yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_record_other)
        initButtons()
        getOffices()
        initData()
        checkSelected()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    /**
     * Handles three results: the employee picker, the camera capture, and the file picker. Any
     * other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LIST_RESULT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val getValue = data.getStringExtra("selected_employee")
                if (getValue != null) {
                    // Goes through the reified extension below, so Gson sees the full
                    // ArrayList<DataList> type and not a raw list.
                    val selectedJson =
                        Gson().fromJson<ArrayList<DataList>>(getValue)
                    // The list is refilled in place instead of being replaced; checkSelected then
                    // rebuilds the rows from it.
                    selectedEmployee.clear()
                    selectedJson.iterator().forEach {
                        selectedEmployee.add(it)
                    }
                    checkSelected()
                }
            }
        } else if (requestCode == AppInfo.CAMERA_RECORD) {
            // Result of the camera capture started in takePhoto()
            if (resultCode == Activity.RESULT_OK) {
                // takePhoto had the camera write record.jpg into this app-specific pictures
                // directory, so that file is looked up here by name.
                val path: String = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                val directory = File(path)
                val files = directory.listFiles()
                if (files != null) {
                    var fileCamera = directory

                    for (file in files) {
                        if (file.name == "record.jpg") {
                            fileCamera = file
                            break
                        }
                    }
                    if (!fileCamera.exists()) {
                        Toast.makeText(
                            baseContext, "Error while capturing image",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }

                    val originalFilePath = fileCamera.absolutePath
                    val file = File(originalFilePath)
                    try {
                        // The capture is compressed into a new file first. On the newer branch,
                        // the orientation and the bitmap both come from that compressed copy.
                        val compressorFile = Compressor(this).compressToFile(file)
                        val stream = contentResolver.openInputStream(Uri.fromFile(compressorFile))
                        var bitmap: Bitmap
                        // Above API 23 the EXIF data is read from a stream. Otherwise the bitmap
                        // is compressed directly from the original, and EXIF is read from the
                        // original path. In both branches only the 90, 180 and 270 tags rotate the
                        // bitmap; every other orientation value leaves it unchanged.
                        if (Build.VERSION.SDK_INT > 23) {
                            // use closes the stream once the orientation tag has been read.
                            val orientation = stream!!.use {
                                ExifInterface(it).getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED
                                )
                            }
                            bitmap = BitmapFactory.decodeFile(compressorFile.absolutePath)
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(bitmap, 90f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(bitmap, 180f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateImage(bitmap, 270f)
                            }
                        } else {
                            stream?.close()
                            bitmap = Compressor(this)
                                .compressToBitmap(file)
                            val ei = ExifInterface(originalFilePath)
                            val orientation = ei.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(
                                    bitmap,
                                    90f
                                )
                                ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(
                                    bitmap,
                                    180f
                                )
                                ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateImage(
                                    bitmap,
                                    270f
                                )
                            }
                        }
                        // A null URI ends the handler early, leaving the row unchanged and the
                        // photo dialog open.
                        val tempUri = ImageUtils.getImageUri(this, bitmap)
                            ?: return
                        val realPath = ImageUtils.getRealPathFromUri(this, tempUri)
                        // Every row with the same accountId as currentSelected receives the new
                        // path.
                        selectedRecord.iterator().forEach { item ->
                            if (item.accountId == currentSelected?.accountId) {
                                item.image = realPath
                            }
                        }
                        selectedAdapter.notifyDataSetChanged()
                        dialogPhoto?.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else if (requestCode == SELECT_MULTI_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // clipData wins when present; data.data is read only when there is no clipData,
                // which is how a single pick arrives.
                if (data?.clipData != null) {
                    // Pick Multiple Files
                    val count: Int? = data.clipData?.itemCount

                    var currentItem = 0
                    val fileList = arrayListOf<AttachmentSummary>()
                    if (count != null) {
                        // Logic for "Select Multiple Files" from Folder.
                        while (currentItem < count) {
                            //get the uri of the selected file
                            val imageUri: Uri? = data.clipData?.getItemAt(currentItem)?.uri

                            // The !! means a URI that FilePathUtils cannot resolve to a path
                            // throws here and ends the handler.
                            val realPath: String = FilePathUtils.getPath(this, imageUri)!!
                            val fileName = File(realPath).name
                            val attachment =
                                AttachmentSummary(fileName, realPath)

                            fileList.add(attachment)
                            currentItem += 1
                        }
                        // addAll appends to the row's existing attachments, so picks add up:
                        // picking two files and then one more leaves three.
                        selectedRecord.iterator().forEach { item ->
                            if (item.accountId == currentSelected?.accountId) {
                                item.attachment.addAll(fileList)
                            }
                        }
                        selectedAdapter.notifyDataSetChanged()
                    }
                } else if (data?.data != null) {
                    // Pick a Single File
                    val fileUri: Uri? = data.data
                    // Same path resolution as the multi-pick branch; an unresolvable URI throws
                    // here as well.
                    val realPath = FilePathUtils.getPath(this, fileUri)!!
                    val fileName = File(realPath).name
                    val ar = arrayListOf<AttachmentSummary>()
                    val attach = AttachmentSummary(fileName, realPath)
                    ar.add(attach)

                    selectedRecord.iterator().forEach { item ->
                        if (item.accountId == currentSelected?.accountId) {
                            item.attachment.addAll(ar)
                        }
                    }
                    selectedAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Rotates about the origin with a matrix and creates a new bitmap, with filtering on. At 90 or
     * 270 degrees the width and height swap, so a 1200x1600 source becomes 1600x1200.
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
     * Starts the camera with EXTRA_OUTPUT set to a FileProvider URI for record.jpg. The file name
     * is fixed, so each capture replaces the previous file, and the CAMERA_RECORD branch above
     * looks for exactly that name.
     */
    private fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera-facing extra is added only below API 22.
        if (Build.VERSION.SDK_INT < 22) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
        }
        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "record.jpg")
        intent.run {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(
                    applicationContext,
                    "com.solroren.lm.wmsmobile_file",
                    file
                )
            )
        }
        startActivityForResult(intent, AppInfo.CAMERA_RECORD)
    }

    /**
     * Shown only while rows are marked for deletion, with the count appended to the label: three
     * marked rows give the label followed by " (3)".
     */
    @SuppressLint("SetTextI18n")
    private fun checkClearButton() {
        if (toDeleteRecord.isNotEmpty()) {
            buttonClear.visibility = View.VISIBLE
            buttonClear.text = getString(R.string.delete_selected)+" (${toDeleteRecord.size})"
        } else {
            buttonClear.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the rows from selectedEmployee and reuses existing rows by accountId, so photos and
     * attachments survive a new pick. For example, with rows A and B and a new pick of B and C, B
     * is kept as it was, C is created, and A is dropped.
     */
    private fun checkSelected() {
        if (selectedEmployee.size > 0) {
            tvNoEmployee.visibility = View.GONE
            wrapperListEmployee.visibility = View.VISIBLE
            buttonSend.visibility = View.VISIBLE
            // The old rows are copied out first, because selectedRecord is cleared and then
            // refilled from them.
            val localSelected = arrayListOf<RecordSelected>()
            selectedRecord.iterator().forEach {item ->
                localSelected.add(item)
            }
            selectedRecord.clear()

            selectedEmployee.iterator().forEach { item ->
                val getSelected = localSelected.filter {
                    it.accountId == item.account_id
                }
                if (getSelected.isEmpty()) {
                    val data = RecordSelected().apply {
                        accountId = item.account_id
                        name = item.u_name
                        // The new row's remark is the label of the current category;
                        // ACTIVITY_RECORD and any other code fall into the else branch.
                        val getRemark = when (category) {
                            "CLOCK_IN" -> "Clock In"
                            "BREAK_IN" -> "Start Break"
                            "BREAK_OUT" -> "End Break"
                            "CLOCK_OUT" -> "Clock Out"
                            else -> "Activity Record"
                        }
                        remark = getRemark.toString()
                        isActivityRecord = category == "ACTIVITY_RECORD"
                    }
                    selectedRecord.add(data)
                } else {
                    // If several old rows share an accountId, only the first is kept.
                    selectedRecord.add(getSelected[0])
                }
            }
        } else {
            // With nobody selected, the send, resend and done buttons are all hidden, and the
            // picker is unlocked again.
            selectedRecord.clear()
            wrapperListEmployee.visibility = View.GONE
            buttonSend.visibility = View.GONE
            buttonResend.visibility = View.GONE
            buttonDone.visibility = View.GONE
            tvNoEmployee.visibility = View.VISIBLE
            isClickable = true
        }

        // The adapter is always given selectedRecord itself.
        selectedAdapter.setList(selectedRecord)
    }

    /**
     * Runs once every reply is in: one or more failures show Resend, and none shows Done.
     */
    private fun checkFailedCounter() {
        if (failedCounter > 0) {
            buttonResend.visibility = View.VISIBLE
        } else {
            buttonDone.visibility = View.VISIBLE
        }
    }

    /**
     * Called once per reply. When the count reaches the number of rows, the rows are sorted by
     * messageResponse in natural string order, so "failed" comes before "loading", which comes
     * before "success". With three rows, two successes and one failure, the third call sorts the
     * failed row to the top and shows Resend.
     */
    private fun checkSubmitDone() {
        counter += 1
        if (selectedRecord.size == counter) {
            val sorted = selectedRecord.sortedWith(compareBy { item -> item.messageResponse })
            selectedRecord.clear()
            sorted.iterator().forEach { sort ->
                selectedRecord.add(sort)
            }
            selectedAdapter.setList(selectedRecord)
            checkFailedCounter()
            isClickable = true
        }
    }

    /**
     * Because the function is inline and reified, the anonymous TypeToken subclass records the
     * full generic type from the call site for Gson.
     */
    private inline fun <reified T> Gson.fromJson(json: String): T =
        fromJson(json, object : TypeToken<T>() {}.type)

    /**
     * Measures the distance from the current position to each office, keeps the offices whose
     * distance is below their radius, and uses the nearest of them. With no office in range, or
     * with no offices or coordinates at all, the address is left to the presenter's lookup.
     */
    private fun getLocation() {
        if (offices.isNotEmpty() && latitude != null && longitude != null) {
            val listDistance: ArrayList<Office> = arrayListOf()
            offices.iterator().forEach { off ->
                val officeLat = off.officeLat.toDouble()
                val officeLong = off.officeLong.toDouble()
                val receivedDistance = off.officeRadius.toDouble()
                latitude?.let { lat ->
                    longitude?.let { lng ->
                        Location.distanceBetween(
                            lat,
                            lng,
                            officeLat, officeLong, resultApi
                        )
                    }
                }
                // The float goes through a String so the double keeps the printed digits: 153.27f
                // becomes 153.27 instead of a long binary tail. The value is also stored on the
                // office for the nearest-office search.
                val realDistance = resultApi[0].toString().toDouble()
                off.officeDistance = realDistance
                // The comparison is strict, so an office with radius 100 and distance exactly
                // 100.0 counts as out of range.
                if (realDistance < receivedDistance) {
                    listDistance.add(off)
                }
            }

            if (listDistance.isNotEmpty()) {
                buttonSend.isClickable = true
                progressBar.visibility = View.GONE
                tvAddress.visibility = View.VISIBLE

                // Linear minimum search over the offices in range. Because the comparison is a
                // strict greater-than, a tie keeps the office that was listed first.
                val iterator = listDistance.iterator()
                var nearest = if (iterator.hasNext()) iterator.next() else null
                if (nearest != null && iterator.hasNext()) {
                    var minDist: Double = nearest.officeDistance
                    do {
                        val w = iterator.next()
                        val wMin: Double = w.officeDistance
                        if (minDist > wMin) {
                            nearest = w
                            minDist = wMin
                        }
                    } while (iterator.hasNext())
                }
                address = nearest?.officeSite
                tvAddress.text = address
                // Marks the record as taken at an office; resolveGetLocation sets "N" for
                // positions outside every office.
                inArea = "Y"
            } else {
                // No office in range, so the address will come from resolveGetLocation.
                val places = getString(R.string.map_api)
                presenter.getLocation(latitude, longitude, places)
            }
        } else {
            // Also reached when offices has not loaded yet or a coordinate is null; the
            // coordinates are passed on as they are.
            val places = getString(R.string.map_api)
            presenter.getLocation(latitude, longitude, places)
        }

    }

    private fun getOffices() {
        // Reads offices from the local database off the main thread into a list of its own, which
        // then replaces offices on the main thread. The context is held weakly so a finished activity is not kept alive by
        // the task.
        class GetListOffice(context: Context?) : AsyncTask<Any?, Any?, Any?>() {

            var contextRef = WeakReference(context)
            /**
             * Filled on the background thread and handed over in onPostExecute, which AsyncTask
             * runs on the main thread after doInBackground has finished.
             */
            private val loaded = arrayListOf<Office>()
            override fun doInBackground(vararg params: Any?): Any? {
                contextRef.get()?.let {
                    loaded.clear()
                    val dbHandler = SqlDatabaseOpenHelper(it, null)
                    val cursor = dbHandler.getAllOffice()!!
                    try {
                    if (cursor.count > 0) {
                        // The first row is read before the loop because moveToNext would otherwise
                        // skip it. The cursor and the helper are closed in the finally block.
                        cursor.moveToFirst()
                        val site: String = cursor.getString(cursor.getColumnIndex("office_site"))
                        val lat: String = cursor.getString(cursor.getColumnIndex("office_lat"))
                        val lon: String = cursor.getString(cursor.getColumnIndex("office_long"))
                        val rad: String = cursor.getString(cursor.getColumnIndex("office_radius"))
                        val id: String = cursor.getString(cursor.getColumnIndex("office_id"))
                        // officeDistance starts at 0.0; getLocation overwrites it for each office
                        // it measures.
                        val off = Office(site, lat, lon, rad, id, 0.0)
                        loaded.add(off)

                        while (cursor.moveToNext()) {
                            val tsite: String =
                                cursor.getString(cursor.getColumnIndex("office_site"))
                            val tlat: String = cursor.getString(cursor.getColumnIndex("office_lat"))
                            val tlon: String = cursor.getString(cursor.getColumnIndex("office_long"))
                            val trad: String =
                                cursor.getString(cursor.getColumnIndex("office_radius"))
                            val tid: String = cursor.getString(cursor.getColumnIndex("office_id"))
                            val toff = Office(tsite, tlat, tlon, trad, tid, 0.0)
                            loaded.add(toff)
                        }
                        cursor.close()
                    }
                    } finally {
                        cursor.close()
                        dbHandler.close()
                    }
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                // Replaces the reference, so getLocation calls made before this point still see
                // the earlier list.
                offices = loaded
            }
        }

        GetListOffice(this).execute()
    }

    /**
     * Wires the header and bottom buttons. Send and Resend both end in sendData; Clear opens the
     * multi-delete confirmation.
     */
    private fun initButtons() {
        tvSelectEmployee.setOnClickListener {
            // Blocked while a batch is in flight, so the selection cannot change under pending
            // replies.
            if (isClickable) {
                val intent = Intent(this, ListForOtherActivity::class.java)
                intent.putExtra("category", category)
                // The current selection is sent under the same key that the result is read from in
                // onActivityResult.
                intent.putExtra("selected_employee", Gson().toJson(selectedEmployee))
                startActivityForResult(intent, LIST_RESULT)
            }
        }
        iv_back.setOnClickListener {
            finish()
        }
        buttonSend.setOnClickListener {
            sendData()
        }
        // Keeps only rows whose reply was "failed" or empty, narrows selectedEmployee to those
        // accounts, and sends again. For example, with A succeeded and B and C failed, the list
        // becomes B and C and two new requests go out, so rows that succeeded leave the screen.
        buttonResend.setOnClickListener {
            val failedAccountId = arrayListOf<RecordSelected>()
            selectedRecord.iterator().forEach { selected ->
                if (selected.messageResponse == "failed" || selected.messageResponse == "") {
                    failedAccountId.add(selected)
                }
            }
            val changeSelected = arrayListOf<DataList>()
            selectedEmployee.iterator().forEach { lastData ->
                val last = failedAccountId.any {
                    it.accountId == lastData.account_id
                }
                if (last) {
                    changeSelected.add(lastData)
                }
            }
            selectedEmployee.clear()
            changeSelected.iterator().forEach {
                selectedEmployee.add(it)
            }
            selectedRecord.clear()
            failedAccountId.iterator().forEach {
                selectedRecord.add(it)
            }
            selectedAdapter.setList(selectedRecord)
            sendData()
        }
        buttonDone.setOnClickListener {
            finish()
        }
        buttonClear.setOnClickListener {
            showDialogDelete("delete_several_list")
        }
    }

    /**
     * Without either location permission, it asks for both and returns before the date, type
     * buttons and list are set up; onRequestPermissionsResult calls it again after a grant.
     * Holding only one of the two permissions is enough to continue.
     */
    @SuppressLint("SetTextI18n")
    private fun initData() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        val permissionLocation = Manifest.permission.ACCESS_FINE_LOCATION
        val permissionCoarse = Manifest.permission.ACCESS_COARSE_LOCATION
        var accessLocation = ContextCompat.checkSelfPermission(this, permissionLocation)
        var accessCoarseLocation = ContextCompat.checkSelfPermission(this, permissionCoarse)
        if (accessLocation != PackageManager.PERMISSION_GRANTED &&
            accessCoarseLocation != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), LOCATION_PERMISSION
            )
            return
        } else {
            // Shared by both location sources. A null location leaves both coordinates null, so
            // getLocation takes the presenter path and the timezone request is skipped.
            val onLocation = { location: Location? ->
                latitude = location?.latitude
                longitude = location?.longitude
                tvLatLong.text = "$latitude, $longitude"
                getLocation()
                if (latitude != null && longitude != null) {
                    // Each Double is turned into a Float by way of its String form.
                    presenter.getTimezone(latitude.toString().toFloat(), longitude.toString().toFloat())
                }
            }
            if (AppInfo.isGMS(this)) {
                // lastLocation answers asynchronously, so the rest of initData runs before this
                // callback does.
                fusedLocationClient.lastLocation.addOnSuccessListener { location -> onLocation(location) }
            } else {
                // Without Google Play services the fused client never answers: the device's own
                // last fix (LocationManager) stands in, as on the other record screens.
                val gps = GPSTracker(this)
                onLocation(Location(LocationManager.GPS_PROVIDER).also {
                    it.latitude = gps.latitude
                    it.longitude = gps.longitude
                })
            }
        }

        val dateFormat =
            SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault())
        // Captured once here; sendData later formats this same instant.
        date = Date()
        tvDateTime.text = dateFormat.format(date)
        initTypeButtons()
        initRecylerView()
        initPaddingBottom()
    }

    /**
     * Detects the soft keyboard by comparing the root height with the visible window frame. For
     * example, a root of 2000 and a frame with top 0 and bottom 1200 give heightDiff 800, so 800
     * of bottom padding is added and the view scrolls to the focused row's y plus 400.
     */
    private fun initPaddingBottom() {
        rootRecordOther.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                val r = Rect()
                this@RecordForOtherActivity.window?.decorView?.getWindowVisibleDisplayFrame(r)
                val heightDiff: Int = rootRecordOther.height - (r.bottom + r.top)
                if (heightDiff > 0) {
                    wrapperListEmployee.setPadding(40, 0, 40, heightDiff)

                    // post waits until the padding change has been laid out before measuring the
                    // row.
                    rvListEmployee.post {
                        // getChildAt returns null when there is no child at that index, and then
                        // no scroll happens.
                        val top: Float? = rvListEmployee.getChildAt(currentPosition)?.let {
                            rvListEmployee.y.plus(it.y).plus(heightDiff / 2)
                        }
                        top?.let { svRecordOther.smoothScrollTo(0, it.toInt()) }
                    }
                } else if (heightDiff < 0) {
                    // A negative difference resets the padding; exactly zero leaves it unchanged.
                    wrapperListEmployee.setPadding(40, 0, 40, 0)
                }
            }
        })
    }

    /**
     * Sets up the vertical list and its listeners. Tap, long press and remove drive the delete
     * selection, while photo and attachment taps set currentSelected first, so the activity result
     * knows which row to update.
     */
    private fun initRecylerView() {
        rvListEmployee.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvListEmployee.adapter = selectedAdapter
        selectedAdapter.setOnItemClickListener(object : RecordForOtherAdapter.OnItemClickListener {
            override fun onClickItem(view: View, record: RecordSelected, position: Int) {
                // Taps toggle a row only in multi-select mode. Removing the last marked row
                // empties toDeleteRecord and so ends that mode.
                if (toDeleteRecord.isNotEmpty()) {
                    record.isSelected = !record.isSelected
                    if (record.isSelected) {
                        toDeleteRecord.add(record)
                    } else {
                        toDeleteRecord.remove(record)
                    }
                    selectedAdapter.notifyDataSetChanged()
                    checkClearButton()
                }
            }

            override fun onClickAttachment(view: View, record: RecordSelected, position: Int) {
                if (toDeleteRecord.isEmpty()) {
                    currentSelected = record
                    openFilePicker()
                }
            }

            override fun onClickPhoto(view: View, record: RecordSelected, position: Int) {
                if (toDeleteRecord.isEmpty()) {
                    currentSelected = record
                    // A row without a photo goes straight to the camera; a row that has one opens
                    // the options dialog instead.
                    if (record.image == null || record.image == "") {
                        checkPermissionCamera()
                    } else {
                        showDialogPhoto()
                    }
                }
            }

            // Remove works even in multi-select mode, since it does not check toDeleteRecord.
            override fun onClickRemove(view: View, record: RecordSelected, position: Int) {
                currentSelected = record
                showDialogDelete("delete_list")
            }
        })
        selectedAdapter.setOnFocusListener(object :
            RecordForOtherAdapter.OnItemFocusListener {
            override fun onFocusEditText(view: View, position: Int) {
                currentPosition = position
            }
        })
        selectedAdapter.setOnLongClickListener(object : RecordForOtherAdapter.OnItemLongClickListener {
            // A long press enters multi-select mode with this row. Once in that mode, long presses
            // are ignored and taps are used instead.
            override fun onLongClickItem(view: View, record: RecordSelected, position: Int) {
                if (toDeleteRecord.isEmpty()) {
                    record.isSelected = !record.isSelected
                    toDeleteRecord.add(record)
                    selectedAdapter.notifyDataSetChanged()
                    checkClearButton()
                }
            }
        })
    }

    /**
     * Starts on "Clock In", matching the default category, and routes every type button through
     * checkCategory.
     */
    private fun initTypeButtons() {
        setTypeLayout("Clock In")
        typeClockIn.setOnClickListener {
            checkCategory("Clock In")
        }

        typeStartBreak.setOnClickListener {
            checkCategory("Start Break")
        }

        typeEndBreak.setOnClickListener {
            checkCategory("End Break")
        }

        typeClockOut.setOnClickListener {
            checkCategory("Clock Out")
        }

        typeActivityRecord.setOnClickListener {
            checkCategory("Activity Record")
        }
    }

    /**
     * While rows exist, a type change needs confirmation because it empties the list; each row's
     * remark was fixed from the category in force when the row was created.
     */
    private fun checkCategory(value: String) {
        if (selectedRecord.size == 0) {
            setTypeLayout(value)
        } else {
            showDialogClear(value)
        }
    }

    /**
     * API 19 and 20 get the translucent status flag. From 19 the layout is drawn behind the status
     * bar, and from 21 the translucent flag is cleared and the status bar is coloured transparent
     * instead.
     */
    private fun setStatusBar() {
        val versi = Build.VERSION.SDK_INT
        if ((Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH).contains(versi)) {

            if (versi >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        if (versi >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (versi >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setNotSelected(tv: TextView) {
        tv.setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        tv.setTextColor(Color.parseColor("#005A92"))
    }

    private fun setSelected(tv: TextView) {
        tv.setBackgroundResource(R.drawable.cornerfull_select_bg)
        tv.setTextColor(Color.parseColor("#E8EAF6"))
    }

    /**
     * Maps the button label to the server code, with any unknown label giving ACTIVITY_RECORD. All
     * five buttons are reset first, then the matching one is highlighted.
     */
    private fun setTypeLayout(value: String) {
        val getCategory = when (value) {
            "Clock In" -> "CLOCK_IN"
            "Start Break" -> "BREAK_IN"
            "End Break" -> "BREAK_OUT"
            "Clock Out" -> "CLOCK_OUT"
            else -> "ACTIVITY_RECORD"
        }
        category = getCategory
        setNotSelected(typeClockIn)
        setNotSelected(typeStartBreak)
        setNotSelected(typeEndBreak)
        setNotSelected(typeClockOut)
        setNotSelected(typeActivityRecord)

        when (value) {
            "Clock In" -> {
                setSelected(typeClockIn)
            }
            "Start Break" -> {
                setSelected(typeStartBreak)
            }
            "End Break" -> {
                setSelected(typeEndBreak)
            }
            "Clock Out" -> {
                setSelected(typeClockOut)
            }
            "Activity Record" -> {
                setSelected(typeActivityRecord)
            }
        }
    }

    /**
     * Non-cancelable confirmation. Cancel keeps the old type; Clear All applies the new type,
     * empties both lists, and checkSelected shows the empty state.
     */
    @SuppressLint("RestrictedApi")
    private fun showDialogClear(value: String) {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_record_clear, null)

        builder.setView(view, 25, 20, 25, 20)
        dialogClear = builder.create()
        dialogClear?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogClear?.setCancelable(false)
        dialogClear?.show()

        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        val btnClearAll = view.findViewById<Button>(R.id.btn_clear_all)

        btnCancel.setOnClickListener {
            dialogClear?.dismiss()
            dialogClear = null
        }
        btnClearAll.setOnClickListener {
            dialogClear?.dismiss()
            dialogClear = null
            setTypeLayout(value)
            selectedEmployee.clear()
            selectedRecord.clear()
            checkSelected()
        }
    }

    /**
     * The tag picks the action on Yes. "delete_list" removes one employee, "delete_photo" clears
     * the current row's image, and "delete_several_list" removes every marked row and ends
     * multi-select mode. Both list deletions finish with checkSelected, so rows and
     * selectedEmployee stay in step.
     */
    @SuppressLint("RestrictedApi")
    private fun showDialogDelete(tag: String) {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_delete, null)

        val right_btn: Button = view.findViewById(R.id.btn_yes)
        val left_btn: Button = view.findViewById(R.id.btn_no)

        builder.setView(view, 25, 20, 25, 20)
        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.setCancelable(false)
        dialogDelete?.show()

        left_btn.setOnClickListener() { v ->
            dialogDelete?.cancel()
        }
        right_btn.setOnClickListener {

            when (tag) {
                "delete_list" -> {
                    val remainingEmployee = arrayListOf<DataList>()
                    selectedEmployee.iterator().forEach { item ->
                        if (item.account_id != currentSelected?.accountId) {
                            remainingEmployee.add(item)
                        }
                    }
                    selectedEmployee.clear()
                    remainingEmployee.iterator().forEach {
                        selectedEmployee.add(it)
                    }

                    // The adapter drops the row directly, and checkSelected then rebuilds from the
                    // shortened selectedEmployee.
                    currentSelected?.let { current -> selectedAdapter.removeItem(current) }
                    checkSelected()
                }
                "delete_photo" -> {
                    selectedRecord.iterator().forEach { item ->
                        if (item.accountId == currentSelected?.accountId) {
                            item.image = null
                        }
                    }
                    selectedAdapter.notifyDataSetChanged()
                    dialogPhoto?.dismiss()
                }
                "delete_several_list" -> {
                    val remainingEmployee = arrayListOf<RecordSelected>()

                    // Rows are matched to toDeleteRecord by accountId rather than by identity.
                    selectedRecord.iterator().forEach { item ->
                        val check = toDeleteRecord.filter {
                            it.accountId == item.accountId
                        }.isNotEmpty()
                        if (!check) {
                            remainingEmployee.add(item)
                        }
                    }

                    val changeSelectedEmployee = arrayListOf<DataList>()
                    selectedEmployee.iterator().forEach { selectedData ->
                        val check = remainingEmployee.any {
                            it.accountId == selectedData.account_id
                        }
                        if (check) {
                            changeSelectedEmployee.add(selectedData)
                        }
                    }
                    selectedEmployee.clear()
                    changeSelectedEmployee.iterator().forEach {
                        selectedEmployee.add(it)
                    }

                    selectedRecord.clear()
                    remainingEmployee.iterator().forEach { re ->
                        selectedRecord.add(re)
                    }
                    selectedAdapter.setList(selectedRecord)
                    toDeleteRecord.clear()
                    checkClearButton()
                    checkSelected()
                }
            }

            // Closes the dialog after every tag; an unknown tag only closes it.
            dialogDelete?.cancel()
        }
    }

    /**
     * Options for a row that already has a photo: retake, preview, remove, or cancel. Retaking
     * keeps the dialog open until the camera result dismisses it.
     */
    @SuppressLint("RestrictedApi")
    private fun showDialogPhoto() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_take_photo, null)

        view.findViewById<LinearLayout>(R.id.takePhotoBtn).setOnClickListener {
            checkPermissionCamera()
        }
        view.findViewById<LinearLayout>(R.id.previewPhotoBtn).setOnClickListener {
            val intent = Intent(this, LeaveAttachmentImage::class.java)
            // The preview screen receives the row's stored image path.
            intent.putExtra("URL_IMAGE", currentSelected?.image)
            intent.putExtra("TEXT_TITLE", getString(R.string.preview_photo))
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
        view.findViewById<LinearLayout>(R.id.removePhotoBtn).setOnClickListener {
            showDialogDelete("delete_photo")
        }
        view.findViewById<LinearLayout>(R.id.cancelBtn).setOnClickListener {
            dialogPhoto?.cancel()
        }

        builder.setView(view, 25, 20, 25, 20)
        dialogPhoto = builder.create()
        dialogPhoto?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogPhoto?.show()
    }

    /**
     * With the camera permission granted the photo starts at once; otherwise the request result
     * continues in onRequestPermissionsResult.
     */
    private fun checkPermissionCamera() {
        val permissionStorage = arrayOf(
            Manifest.permission.CAMERA
        )
        if (!AppInfo.hasPermissions(this, *permissionStorage)) {
            ActivityCompat.requestPermissions(
                this, permissionStorage,
                CAMERA_PERMISSION
            )
        } else {
            takePhoto()
        }
    }

    /**
     * Only the first grant result is checked, and 0 is PackageManager.PERMISSION_GRANTED. A denied
     * location permission closes the screen, while a granted one reruns initData, which checks the
     * permissions again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_PERMISSION -> {
                if (grantResults[0] == 0) {
                    takePhoto()
                } else {
                    Toast.makeText(
                        this,
                        "Please allow camera permission to start record",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            LOCATION_PERMISSION -> {
                if (grantResults[0] != 0) {
                    Toast.makeText(
                        this,
                        "Please allow access to get location",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                } else {
                    initData()
                }
            }
        }
    }

    private fun openFilePicker(){
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/*", "application/*", "video/*")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(
            Intent.createChooser(intent, "Choose a file"),
            SELECT_MULTI_FILE
        )
    }

    /**
     * Sends one request per row, all with the same location, time and category. The replies arrive
     * through resolveListSuccess and resolveListError, which count toward checkSubmitDone, so the
     * counters are reset first and the picker is locked.
     */
    private fun sendData() {
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timeSelect = dateFormat.format(date)
        // Both values come from getLocation or resolveGetLocation; until then nothing is sent and
        // the counters are left alone.
        if (address == null || inArea == null) {
            Toast.makeText(this, "Location is not ready yet", Toast.LENGTH_SHORT).show()
            return
        }
        failedCounter = 0
        counter = 0
        isClickable = false

        selectedRecord.iterator().forEach { item ->
            item.isLoading = true
            item.message = "Loading"
            item.messageResponse = "loading"
            // The token and the remark are force-unwrapped, so a missing value throws before that
            // row's request is made.
            presenter.submitRecordForOther(
                PrefsHelperB.token!!,
                address!!,
                timezoneGMT,
                timezoneID,
                inArea!!,
                item.remark!!,
                latitude.toString(),
                longitude.toString(),
                timeSelect,
                category,
                item.accountId.toString(),
                item.attachment,
                item.image
            )
        }
        selectedAdapter.notifyDataSetChanged()
        buttonSend.visibility = View.GONE
    }

    /**
     * Does nothing when the body is null, so address stays null and sendData keeps refusing.
     * Otherwise it uses the first result's formatted_address and marks the position as outside
     * every office.
     */
    override fun resolveGetLocation(response: Response<ResponseBody>) {
        if (response.body() != null) {
            buttonSend.isClickable = true
            progressBar.visibility = View.GONE
            tvAddress.visibility = View.VISIBLE

            // The body bytes are decoded as UTF-8 and parsed as a JSON object.
            val cloneResp = JSONObject(response.body()?.bytes()?.toString(Charsets.UTF_8))
            // An empty or missing "results" array leaves address null even though inArea becomes
            // "N", so sending stays blocked.
            address = cloneResp.optJSONArray("results")
                ?.optJSONObject(0)
                ?.optString("formatted_address")

            tvAddress.text = address
            inArea = "N"
        }
    }

    /**
     * Only response code 200 updates the timezone; any other code leaves the previous values,
     * which are empty at the start.
     */
    override fun resolveGetTimezone(response: TimezoneResponse) {
        if (response.response_code == 200) {
            timezoneID = response.timezone_id
            timezoneGMT = response.timezone
        }
    }

    /**
     * Marks the matching row as failed with the server message, counts the failure, and then
     * counts the reply. The row match parses accountId to Int, so a value that is not numeric
     * throws NumberFormatException.
     */
    override fun resolveListError(accountId: String, message: String) {
        val id = accountId.toString()
        val messages = message.toString()
        failedCounter += 1
        selectedRecord.iterator().forEach { item ->
            if (item.accountId == id.toInt()) {
                item.messageResponse = "failed"
                item.message = message
            }
        }
        selectedAdapter.notifyDataSetChanged()
        checkSubmitDone()
    }

    /**
     * Same row matching as the error path; marks the row "success" and counts the reply without
     * touching failedCounter.
     */
    override fun resolveListSuccess(accountId: String, message: String) {
        val id = accountId.toString()
        val messages = message.toString()

        selectedRecord.iterator().forEach { item ->
            if (item.accountId == id.toInt()) {
                item.messageResponse = "success"
                item.message = message
            }
        }
        selectedAdapter.notifyDataSetChanged()
        checkSubmitDone()
    }
}
