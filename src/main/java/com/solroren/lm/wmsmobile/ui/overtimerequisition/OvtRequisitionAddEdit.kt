/*
 * Runs the screen for creating a new overtime requisition or editing an existing one, chosen by
 * the "ovtReqId" intent extra (0 means new). On creation the presenter loads the employee list
 * and, when editing, the saved detail; both callbacks fill the form, and the submit button stays
 * blocked until both flags report loaded. Submitting validates the form, asks the presenter to
 * check the overtime limit, and only when that reply carries no message does submitData upload the
 * form and local attachments as multipart. A successful store then deletes server attachments the
 * user removed and sends the returned emails and notifications. Attachments come from the camera
 * (compressed, then cropped), the file picker, or the server, and all sit in one list shown by a
 * horizontal adapter.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileOvtRequisitionPayload
import com.solroren.lm.wmsmobile.data.model_payload.ItemOTDate
import com.solroren.lm.wmsmobile.data.model_payload.ValidateOTLimitPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataEmpOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DetailOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.EmpOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.StoreOvtRequisitionResponse
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView
import id.zelory.compressor.Compressor
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.activity_ovt_requisition_add_edit.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the View side of OvtRequisitionContract: the presenter calls back into
 * fetchEmployeeResponse, fetchDetailResponse, fetchValidateOTLimit, dialogOK, showToast and the
 * loading-dialog methods.
 */
class OvtRequisitionAddEdit : AppCompatActivity(), OvtRequisitionContract.View {

    /**
     * Created lazily on first use, which is the getOvtRequisitionEmployee call in onCreate;
     * onDestroy hands it its own cleanup.
     */
    private val presenter : OvtRequisitionPresenter by lazy{ OvtRequisitionPresenter(this) }
    private lateinit var bottomSheetDialog : BottomSheetDialog
    /**
     * Holds the upload-option dialog so that the camera, crop and picker result branches can
     * dismiss it once a file has been handled.
     */
    private var dialogGallery : AlertDialog? = null
    private var dialogAvi : AlertDialog? = null
    /**
     * Holds only the most recent Rx subscription; each sendEmail, sendNotif or submitData call
     * replaces it, and onDestroy disposes whatever is held at that time.
     */
    private var disposable : Disposable? = null
    private var dialogOK : AlertDialog? = null
    /**
     * Keys "year", "month" and "day", with the month zero-based as Calendar expects; it stays
     * empty until a date is picked or loaded, and bottomSheetCalendar preselects a date only when
     * it is filled.
     */
    private var currDate = HashMap<String, Int>()
    /**
     * Date sent to the server in yyyy-MM-dd form; the calendar pick or the loaded detail
     * overwrites it.
     */
    private var sendDate = "1990-01-01"
    /**
     * Non-null only while the leave-confirmation dialog is showing; the back button and
     * onBackPressed test it so that only one such dialog opens at a time.
     */
    private var dialogPreventBack : AlertDialog? = null
    /**
     * The submit button checks this and isLoadEmployee; for a new requisition onCreate sets it
     * true at once because no detail is fetched.
     */
    private var isLoadDetail = false
    private var isLoadEmployee = false
    /**
     * Account id of the employee stored on the loaded requisition, used to preselect that employee
     * in the spinner.
     */
    private var requestedFor : Int? = null
    /**
     * Spinner position, which doubles as an index into listEmployees because both are filled in
     * the same order and the hint entry is added last.
     */
    private var selectedPosition = 0

    /**
     * Every attachment shown on the form: local files are marked with file_name "add", and server
     * files carry their own name and id.
     */
    private val attachmentTemp = ArrayList<AttachmentAnnouncement>()
    /**
     * Ids of server attachments the user removed; they are deleted only after a successful store,
     * in deleteAttachment.
     */
    private val attachmentDelete = ArrayList<Int>()
    private val attchAddAdapter = TaskAttchAdapter()
    /**
     * Filled in the same order as the spinner adapter, so spinner positions map straight onto it.
     */
    private val listEmployees = ArrayList<DataEmpOvtRequisition>()

    companion object {
        // Request code for the file picker; the camera uses 0 and the crop screen uses the
        // library's own code, and onActivityResult branches on all three.
        const val OVT_REQ_FILE_CODE = 11
    }

    /**
     * Shows a fresh bottom-sheet calendar on each call; picking a day stores it three ways
     * (currDate, the displayed text and sendDate) and closes the sheet.
     */
    @SuppressLint("InflateParams", "SimpleDateFormat")
    private fun bottomSheetCalendar() {
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()
        // Comparing against a new empty map is true only once a date has been picked or loaded, so
        // the calendar then opens on that date and not on today.
        if (currDate != HashMap<String, Int>()) {
            val year = currDate["year"]
            val month = currDate["month"]
            val day = currDate["day"]
            val calendar = Calendar.getInstance()

            calendar.set(Calendar.YEAR, year!!)
            calendar.set(Calendar.MONTH, month!!)
            calendar.set(Calendar.DAY_OF_MONTH, day!!)

            val milliTime = calendar.timeInMillis

            dialogView.findViewById<CalendarView>(R.id.calendarLeave).setDate(milliTime, true, true)

        }
        // The month from CalendarView is zero-based, which matches both currDate and Calendar.set,
        // so no shift is needed here; only the server date parsed in fetchDetailResponse needs the
        // minus one.
        dialogView.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, year, month, day ->
            currDate = hashMapOf(
                    "year" to year,
                    "month" to month,
                    "day" to day)

            val calendar = Calendar.getInstance()
            calendar.set(year, month, day)

            val milliTime = calendar.time.time
            val date = Date(milliTime)
            // Two formats from one Date: the field shows e.g. "05 March ..." in dd MMMM yyyy form,
            // and sendDate gets the yyyy-MM-dd form that the server receives.
            et_date.setText(SimpleDateFormat("dd MMMM yyyy").format(date))
            // Clears any "can't be empty" error that validateData may have set on this field.
            et_date.error = null
            sendDate = SimpleDateFormat("yyyy-MM-dd").format(date)

            bottomSheetDialog.dismiss()

        }
    }

    /**
     * Hides the attachment strip when the list is empty, pushes the current list to the adapter
     * and scrolls to the last item so that a newly added file is visible.
     */
    private fun checkAttachment() {
        if(attachmentTemp.size > 0){
            attachment_add_ovt_requisition.visibility = View.VISIBLE
        }
        else{
            attachment_add_ovt_requisition.visibility = View.GONE
        }

        attchAddAdapter.setList(attachmentTemp)
        if(attachmentTemp.size > 0){
            attachment_add_ovt_requisition.scrollToPosition(attachmentTemp.size-1)
        }
    }

    /**
     * Returns only the top-level MIME type taken from the URL's extension, for example "image" for
     * a name ending in ".jpg" (image/jpeg); returns null when the extension is missing or unknown.
     */
    private fun checkFileType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }?.substringBefore("/")
    }

    /**
     * Called only after a successful store, so removed server files are deleted only once the
     * requisition itself was saved; with no removals, token or customer id it does nothing.
     */
    private fun deleteAttachment(){
        if(attachmentDelete.isNotEmpty()){
            val token = PrefsHelperB.getToken()
            if(token != null){
                val cusId = PrefsHelperB.getCusId()
                if(cusId != null){
                    val b = DeleteFileOvtRequisitionPayload(
                        token,
                        cusId.toInt(),
                        getOvtReqId(),
                        attachmentDelete
                    )
                    presenter.deleteFileOvtRequisition(b)
                }
            }
        }
    }

    /**
     * Builds the HH:mm:ss duration from the two fields, e.g. hours "7" with blank minutes gives
     * "07:00:00" and hours "12" with minutes "30" gives "12:30:00".
     */
    private fun getDuration(): String{
        var hour = et_hours.text.toString()
        hour = hour.trim()
        // Throws when the hours field is not a whole number; both callers run after validateData,
        // which checks only that the field is not empty.
        val hourInt = hour.toInt()

        var toDuration = if (hourInt < 10) "0$hourInt" else hourInt.toString()

        var minute = et_minutes.text.toString()
        minute = minute.trim()
        if(minute == ""){
            minute = "00"
        }

        toDuration += ":$minute:00"

        return toDuration
    }

    /**
     * 0 when the extra is absent, which the rest of the screen reads as "new requisition": no
     * detail load, and no id part in the upload.
     */
    private fun getOvtReqId(): Int{
        return intent?.getIntExtra("ovtReqId", 0) ?: 0
    }

    /**
     * Clears any previous attachments, binds the adapter, and wires remove, open and image-preview
     * handling; initButtons calls it once from onCreate.
     */
    private fun initAttachmentRv() {
        attachmentTemp.clear()
        attachment_add_ovt_requisition.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        attachment_add_ovt_requisition.adapter = attchAddAdapter
        attchAddAdapter.setList(attachmentTemp)
        attchAddAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {

            // Only server-side items are recorded for deletion; local "add" items exist only on
            // the device and are simply dropped from the list.
            override fun onClickRemove(itemView: View, item: AttachmentAnnouncement, position: Int) {
                if(item.file_name != "add"){
                    attachmentDelete.add(item.id)
                }

                attachmentTemp.remove(item)
                checkAttachment()
            }

            override fun onClickAttachment(itemView: View, item: AttachmentAnnouncement, position: Int) {
                // Local files are opened in place through the FileProvider authority, with read
                // permission granted to the viewer app.
                if(item.file_name == "add"){

                    val uri : Uri = FileProvider.getUriForFile(this@OvtRequisitionAddEdit, "com.solroren.lm.wmsmobile_file", File(item.url))

                    val mimeType = contentResolver?.getType(uri)

                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(uri, mimeType)
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    startActivity(intent)

                }
                else{
                    // Server files are first downloaded into the app's Documents/WMS folder by
                    // requestDownload, which opens them once the download finishes.
                    val fileName = item.file_name_real.substringBefore("/")
                    val url = item.url
                    var dirPath = "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"

                    val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                    // The folder is created on first use so that the downloader has a target
                    // directory.
                    if (!storageDir.exists()){
                        storageDir.mkdirs()
                        dirPath = "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                    }

                    val fileExtension = fileName.substringAfterLast(".")

                    requestDownload(url, dirPath, fileName, fileExtension, itemView)
                }

            }

            // Opens the image slider with all image attachments as a JSON list and the tapped
            // image's position in that list.
            override fun onClickImage(itemView: View, paramPhotoEvent: AttachmentAnnouncement, position: Int) {
                val i = Intent(this@OvtRequisitionAddEdit, ImageSliderActivity::class.java)

                val imageList = ArrayList<String>()

                if(attachmentTemp.isNotEmpty()){
                    for (dt in attachmentTemp) {
                        val s = if (paramPhotoEvent.file_name != "add") dt.url.replace(" ", "%20") else dt.url
                        if (checkFileType(s!!) == "image") {
                            imageList.add(s)
                        }
                    }
                }

                val s = if (paramPhotoEvent.file_name != "add") paramPhotoEvent.url.replace(" ", "%20") else paramPhotoEvent.url
                // -1 if the tapped URL is not among the collected image URLs.
                val imageIndex = imageList.indexOf(s)
                val json = Gson().toJson(imageList)

                i.putExtra("images", json)
                i.putExtra("index", imageIndex)

                startActivity(i)

                this@OvtRequisitionAddEdit.overridePendingTransition(0, 0)
            }

        })
        checkAttachment()
    }

    /**
     * Wires back, date, upload and submit buttons; submit is refused with a toast until both the
     * employee list and the detail (or the new-form flag) have loaded.
     */
    private fun initButtons() {

        btnBack.setOnClickListener{
            if(dialogPreventBack == null){
                showPreventBack()
            }
        }

        et_date.setOnClickListener {
            bottomSheetCalendar()
        }

        rl_support_document.setOnClickListener {
            startDialogGalleryCamera()
        }

        dialog_rl_add_ovt_requisition.setOnClickListener {
            // The employee check comes first, so while both are pending the user sees the employee
            // message.
            if(!isLoadEmployee){
                showToast("Waiting Employee List..")
            }
            else if(!isLoadDetail){
                showToast("Waiting Detail..")
            }
            else{
                submitOvtRequisition()
            }
        }

        initAttachmentRv()
    }

    /**
     * Opens the system picker for PNG, JPEG or PDF files, with multiple selection allowed; results
     * come back under OVT_REQ_FILE_CODE.
     */
    private fun openFilePicker() {

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/png", "image/jpg","image/jpeg" , "application/pdf")

        //show image/pdf only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat the filter is given as EXTRA_MIME_TYPES with a wildcard type.
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            // Older versions get one type string joined by "|", e.g.
            // "image/png|image/jpg|image/jpeg|application/pdf"; the substring drops the trailing
            // "|".
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

        startActivityForResult(intent, OVT_REQ_FILE_CODE)
    }

    /**
     * Wraps one text form value as a multipart body for storeOvtRequisition.
     */
    private fun requestContent(content : String) : RequestBody{
        return RequestBody.create(MediaType.parse("multipart/form-data"), content)
    }

    /**
     * Downloads a server attachment with PRDownloader, switches the list item from its icon to a
     * spinner, and reports progress in a notification whose tap opens the saved file.
     */
    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, itemView: View) {

        itemView.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
        // Current time truncated to Int, so that each download gets its own notification, which is
        // then updated in place on completion or error.
        val notificationId = System.currentTimeMillis().toInt()

        val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

        // The URI points at the file's final location before the download starts, so that the same
        // intent serves both the notification tap and the open after completion.
        val uri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(storageDir, fileName))
        val mimeType = contentResolver?.getType(uri)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mimeType)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes the extras of any matching pending intent.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // Notification channels exist only from Android O, and notifications without a channel are
        // not shown there; creating an existing channel again leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        NotificationManagerCompat.from(this).notify(notificationId, builder.build())

        // The listeners for start, pause, cancel and progress are empty; only completion and error
        // change the UI.
        PRDownloader.download(url, dirPath, fileName).build()
                .setOnStartOrResumeListener {
                }
                .setOnPauseListener {
                }
                .setOnCancelListener {
                }
                .setOnProgressListener {
                }
                .start(object : OnDownloadListener {
                    // On success the notification text is updated, the item shows its success
                    // icon, and the file opens in a viewer app.
                    override fun onDownloadComplete() {
                        builder.setContentText("Download complete")
                        NotificationManagerCompat.from(this@OvtRequisitionAddEdit).notify(notificationId, builder.build())
                        itemView.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                        startActivity(intent)
                    }

                    // On failure the item shows its error icon, and the file is not opened.
                    override fun onError(error: com.downloader.Error?) {
                        builder.setContentText("Download Error")
                        NotificationManagerCompat.from(this@OvtRequisitionAddEdit).notify(notificationId, builder.build())
                        itemView.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                    }

                })
    }

    /**
     * Returns a new bitmap rotated by the given degrees; the filter flag smooths the resampled
     * pixels.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Sends one email payload from the store response through the email API client; failures are
     * shown as a toast and written to the error log with the payload.
     */
    private fun sendEmail(b: EmailPayload){
        ApiClientEmail().getApiServiceEmail().sendEmail(b)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onError(e: Throwable) {
                        showToast("Send Email onError: ${e.message}")
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: send-mail / Payload : ${Gson().toJson(b)}")
                    }

                    override fun onComplete() {}

                    override fun onNext(t: ResponseBody) {
                        try {
                            // The body is read as JSON with "response_code" and "message"; any
                            // code other than 200 is reported as a toast, and a body that does not
                            // parse is reported through the catch.
                            val jsonObject = JSONObject(t.string())
                            val responseCode = jsonObject.getInt("response_code")
                            val message = jsonObject.getString("message")

                            if(responseCode != 200){
                                showToast("Send Email: $message, Response: $responseCode")
                            }
                        } catch (e: Exception) {
                            showToast("Send Email: " + e.message)
                        }

                    }

                })
    }

    /**
     * Same pattern as sendEmail, for one push-notification payload through the main API client.
     */
    private fun sendNotif(b: NotifPayload){

        ApiClient().getApiService().sendNotif(b)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onError(e: Throwable) {
                        showToast("SendNotif onError: ${e.message}")
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attendance/sendNotif / Payload : ${Gson().toJson(b)}")
                    }

                    override fun onComplete() {}

                    override fun onNext(t: ResponseBody) {
                        try {
                            val r = JSONObject(t.string())
                            val responseCode = r.getInt("response_code")
                            val message = r.getString("message")

                            if(responseCode != 200){
                                showToast("SendNotif: $message, Response: $responseCode")
                            }
                        } catch (e: Exception) {
                            showToast("SendNotif: " + e.message)
                        }

                    }

                })
    }

    @SuppressLint("InflateParams", "RestrictedApi")
    private fun showPreventBack(){
        val alertDialog = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_delete, null)
        val btnNo = dialogView.findViewById<Button>(R.id.btn_no)
        val btnYes = dialogView.findViewById<Button>(R.id.btn_yes)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)

        alertDialog.setView(dialogView, 25, 20, 25, 20)
        dialogPreventBack = alertDialog.create()
        dialogPreventBack?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogPreventBack?.show()
        // Cancelling from outside the dialog also resets the field, or the back button would stay
        // blocked.
        dialogPreventBack?.setOnCancelListener {
            dialogPreventBack?.cancel()
            dialogPreventBack = null
        }

        tvMessage.text = getString(R.string.lose_all_data)

        btnNo.setOnClickListener {
            dialogPreventBack?.cancel()
            dialogPreventBack = null
        }

        btnYes.setOnClickListener {
            dialogPreventBack?.cancel()
            dialogPreventBack = null

            setResult(Activity.RESULT_CANCELED)
            finish()
        }

    }

    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_change_photo, null)
        val btnCamera = dialogView.findViewById<Button>(R.id.btnCamera)
        val btnGallery = dialogView.findViewById<Button>(R.id.btnGallery)
        val titleHeader = dialogView.findViewById<TextView>(R.id.title_header)
        val titleDetail = dialogView.findViewById<TextView>(R.id.title_detail)

        titleHeader.text = "Upload File Option"
        titleDetail.text = "How do you want to upload your file?"
        btnGallery.text = "Explore"

        builder.setView(dialogView, 25, 20, 25, 20)
        dialogGallery = builder.create()
        dialogGallery!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogGallery!!.show()

        btnCamera.setOnClickListener {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera writes its full-size photo to temp.jpg in the app's Pictures folder, and
            // onActivityResult branch 0 looks for that name.
            val imagePath = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg")
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", imagePath))
            // Request code 0 routes the result to the camera branch in onActivityResult.
            startActivityForResult(cameraIntent, 0)
        }

        btnGallery.setOnClickListener {

            openFilePicker()

        }
    }

    /**
     * Uploads the form as multipart: text fields, the id only when editing, and one file part per
     * local attachment; the server response then drives the result dialog, deletion of removed
     * files and follow-up messages.
     */
    private fun submitData(token: String, cusId: Int){

        val fileToUploadList = ArrayList<MultipartBody.Part>()
        var counter = 0
        // Only local "add" entries are uploaded; the counter grows only for them, so part names
        // stay contiguous, e.g. two local files among three items give attachment[0] and
        // attachment[1].
        for(dt in attachmentTemp){
            if(dt.file_name == "add"){
                val file = File(dt.url)
                val fileToupload = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                val mPartImg = MultipartBody.Part.createFormData("attachment[$counter]", file.name, fileToupload)

                fileToUploadList.add(mPartImg)
                counter += 1
            }
        }

        val fromDuration = getDuration()

        // Stays 0 when there are no employees or when selectedPosition does not index
        // listEmployees, for example when the hint position is selected.
        var selectedEmp = 0
        if(listEmployees.isNotEmpty()){
            try{
                selectedEmp = listEmployees[selectedPosition].id
            }catch (ex: Exception){}
        }

        ApiClient().getApiService()
            .storeOvtRequisition(
                requestContent(token),
                requestContent(cusId.toString()),
                requestContent(selectedEmp.toString()),
                requestContent(sendDate),
                requestContent(fromDuration),
                requestContent(et_description.text.toString().trim()),
                requestContent(et_reason.text.toString().trim()),
                requestContent(et_impact.text.toString().trim()),
                if(getOvtReqId() != 0) requestContent(getOvtReqId().toString()) else null,
                fileToUploadList
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<StoreOvtRequisitionResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    // The loading dialog shown in submitOvtRequisition is hidden here and in
                    // onNext, which ends the wait started by the limit check.
                    e.message?.let { dialogOK(it, false) }
                }

                override fun onComplete() {}

                override fun onNext(data: StoreOvtRequisitionResponse) {
                    hideLoadingDialog()
                    if(data.response_code == 200){

                        // Passing true makes the OK button finish the screen with RESULT_OK.
                        dialogOK(data.message_detail, true)

                        // Removed server files are deleted only after the store succeeds.
                        deleteAttachment()

                        if(data.email.isNotEmpty()){
                            for(email in data.email){
                                sendEmail(email)
                            }
                        }

                        if(data.notif.isNotEmpty()){
                            for(notif in data.notif){
                                sendNotif(notif)
                            }
                        }
                    }
                    else{
                        showToast(data.message_detail)
                    }
                }

            })
    }

    /**
     * Step one of submission: after local validation it asks the presenter to validate the
     * overtime limit for the chosen date and duration, and fetchValidateOTLimit continues from
     * there.
     */
    private fun submitOvtRequisition() {
        if(validateData()){
            val token = PrefsHelperB.getToken()
            if(token != null){
                val cusId = PrefsHelperB.getCusId()
                if(cusId != null){

                    val duration = getDuration()

                    val b = ValidateOTLimitPayload(
                            cusId.toInt(),
                            listOf(ItemOTDate(sendDate)),
                            duration,
                            "0",
                            token
                    )

                    // Shown here and hidden by fetchValidateOTLimit on a refusal or by
                    // submitData's callbacks after upload.
                    showLoadingDialog()
                    presenter.validateOTLimit(b)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun validateData(): Boolean {
        var result = true

        if(et_date.text.toString().trim() == ""){
            result = false
            et_date.error = getString(R.string.cant_empty)
        }
        else{
            et_date.error = null
        }

        if(et_hours.text.toString().trim() == ""){
            result = false
            et_hours.error = getString(R.string.cant_empty)
        }
        else{
            et_hours.error = null
        }

        if(et_minutes.text.toString().trim() != ""){
            // Blank minutes are allowed and become "00" in getDuration; 60 and more are refused.
            if(et_minutes.text.toString().trim().toInt() >= 60){
                result = false
                et_minutes.error = "Sorry, Minutes can't more than 60"
            }
            else{
                et_minutes.error = null
            }
        }

        if(et_description.text.toString().trim() == ""){
            result = false
            et_description.error = getString(R.string.cant_empty)
        }
        else{
            et_description.error = null
        }

        return result
    }

    @SuppressLint("RestrictedApi", "InflateParams")
    override fun dialogOK(message: String, tag: Boolean) {
        val alertDialog = AlertDialog.Builder(this, R.style.ActionThemeDialog)

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_ok, null)

        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnYes = dialogView.findViewById<Button>(R.id.btn_yes)
        val iv_ok_wrapper = dialogView.findViewById<RelativeLayout>(R.id.iv_ok_wrapper)

        alertDialog.setCancelable(false)
        alertDialog.setView(dialogView, 25, 20, 25, 20)

        dialogOK = alertDialog.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Showing a dialog on a finishing activity fails, so the dialog is then created but not
        // shown.
        if (!isFinishing) {
            dialogOK?.show()
        }
        tvMessage.text = message
        iv_ok_wrapper.visibility = View.GONE

        btnYes.setOnClickListener {
            dialogOK?.dismiss()
            if(tag){
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Fills the form from a saved requisition and marks the detail as loaded even when nothing
     * came back; a null response or null data shows "Data not found", and that dialog's button
     * closes the screen.
     */
    override fun fetchDetailResponse(dataOvt: DetailOvtRequisitionResponse?) {
        isLoadDetail = true
        if(dataOvt != null){
            if(dataOvt.data != null){
                val data = dataOvt.data

                requestedFor = data.account_id
                // The server date is kept as sent, already in the yyyy-MM-dd form that submit
                // needs.
                sendDate = data.overtime_date

                try{
                    // Calendar months are zero-based, so a server month of 03 becomes 2 in
                    // currDate; a malformed date leaves the date field empty.
                    val currentDate = data.overtime_date.split("-")
                    currDate = hashMapOf(
                            "year" to currentDate[0].toInt(),
                            "month" to currentDate[1].toInt() - 1,
                            "day" to currentDate[2].toInt()
                    )
                    et_date.setText(DateUtils.parse(data.overtime_date,"yyyy-MM-dd","dd MMMM yyyy"))
                }catch (ex: Exception){}

                try{
                    // The stored duration is split on ":", e.g. "08:30:00" shows hours "8" and
                    // minutes "30", while "08:00:00" leaves minutes blank, which getDuration turns
                    // back into "00".
                    val duration = data.maximum_hour.split(":")
                    et_hours.setText(duration[0].toInt().toString())
                    val min = duration[1].toInt().toString()
                    et_minutes.setText(if(min == "0") "" else min)
                }catch (ex: Exception){}

                et_description.setText(data.description)
                et_reason.setText(data.reason)
                et_impact.setText(data.negative_impact)

                if(dataOvt.attachments.isNotEmpty()){
                    for(attch in dataOvt.attachments){
                        // Server attachments are added without the "add" marker, so the click
                        // handlers download them and removing one records its id for deletion.
                        attachmentTemp.add(
                                AttachmentAnnouncement(
                                        "",
                                        attch.file_name,
                                        attch.id,
                                        dataOvt.base_img_url + attch.file_name,
                                        true
                                )
                        )

                        checkAttachment()
                    }
                }

                // The employee list may arrive before or after the detail, so the preselection
                // runs here and again in fetchEmployeeResponse, and whichever finishes second
                // applies it.
                if(requestedFor != null && listEmployees.isNotEmpty()){
                    for((idx, dt) in listEmployees.withIndex()){
                        if(dt.id == requestedFor){
                            spinnerRequestedFor.setSelection(idx)
                        }
                    }
                }

            }
            else{
                dialogOK("Data not found", true)
            }
        }
        else{
            dialogOK("Data not found", true)
        }

    }

    /**
     * Fills the requested-for spinner from the employee list, with a hint entry added last and
     * hidden from the dropdown, then reapplies any preselection from the detail.
     */
    override fun fetchEmployeeResponse(dataEmployee: EmpOvtRequisitionResponse?) {
        isLoadEmployee = true
        // The font is loaded from assets and applied both to the hint view and to the selected
        // item view.
        val typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item) {
            override fun getCount(): Int {
                // Don't show the last element in the dropdown
                return super.getCount() - 1
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                // The hidden last element is shown as the hint
                if (position == count) {
                    val textView = v.findViewById<View>(android.R.id.text1) as TextView
                    textView.text = ""
                    textView.hint = getItem(count)
                    textView.typeface = typeface
                }
                return v
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Cleared before refilling so that spinner positions keep matching list indexes.
        listEmployees.clear()

        if(dataEmployee != null){
            if(dataEmployee.data.isNotEmpty()){
                for (dt in dataEmployee.data) {
                    listEmployees.add(dt)
                    adapter.add(dt.u_name)
                }
            }
        }

        // The hint is added after all employees, so it sits at the index that getCount hides; with
        // no employees it is the only entry.
        adapter.add(resources.getString(R.string.select_category))

        spinnerRequestedFor.adapter = adapter

        if(requestedFor != null && listEmployees.isNotEmpty()){
            for((idx, dt) in listEmployees.withIndex()){
                if(dt.id == requestedFor){
                    spinnerRequestedFor.setSelection(idx)
                }
            }
        }

        spinnerRequestedFor.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Stores the position that submitData later uses as an index into listEmployees.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (spinnerRequestedFor.selectedView as TextView).typeface = typeface
                selectedPosition = spinnerRequestedFor.selectedItemPosition
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Reads the limit-check reply: a non-empty "message_detail" array shows its first message and
     * a plain reply shows "message", both without submitting; when reading throws, for example
     * because "message_detail" is not an array, the form is submitted.
     */
    override fun fetchValidateOTLimit(data: Any) {
            try{
                // The reply is turned back into JSON through Gson, so that its fields can be read
                // whatever type the presenter passed in.
                val json = JSONObject(Gson().toJson(data))

                val jsonArray : JSONArray = json.getJSONArray("message_detail")
                if(jsonArray.length() > 0){
                    val listMessage = jsonArray[0]
                    listMessage as String

                    dialogOK(listMessage, false)
                }
                else{
                    val message = json.getString("message")
                    dialogOK(message, false)
                }

                // On the submit path the loading dialog stays visible; submitData's callbacks hide
                // it.
                hideLoadingDialog()
            }catch (ex: Exception){
                val token = PrefsHelperB.getToken()
                if(token != null) {
                    val cusId = PrefsHelperB.getCusId()
                    if (cusId != null) {
                        submitData(token, cusId.toInt())
                    }
                }
            }

        }

    /**
     * Safe to call when no loading dialog was ever created or it is already gone.
     */
    override fun hideLoadingDialog() {
        if(dialogAvi != null){
            if(dialogAvi!!.isShowing){
                dialogAvi!!.dismiss()
            }
        }
    }

    /**
     * Routes results by request code: 0 is the camera, OVT_REQ_FILE_CODE is the file picker, and
     * the library code is the crop screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {

            0 -> if (resultCode == Activity.RESULT_OK) {
                val folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                val f = File(folder)

                var file = f

                // Finds the temp.jpg that the camera wrote; if it is not found, file still points
                // at the folder and the isFile check below reports an error.
                f.listFiles().forEach {
                    if (it.name == "temp.jpg") {
                        file = it
                        return@forEach
                    }
                }

                if (!file.isFile) {
                    showToast("Error while capturing image")
                    return
                }

                val sourcePath = file.absolutePath
                try {

                    val waitingFile = File(sourcePath)

                    // The photo is compressed first, and the bitmap then given to the crop screen
                    // is built from the smaller file.
                    val compressedImageFile = Compressor(this).compressToFile(waitingFile)

                    val b = contentResolver.openInputStream(Uri.fromFile(compressedImageFile))
                    var bitmap: Bitmap

                    if (Build.VERSION.SDK_INT > 23) {
                        bitmap = BitmapFactory.decodeFile(compressedImageFile.absolutePath)

                        val ei = ExifInterface(b!!)
                        val rotateOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                    } else {
                        // On SDK 23 and older the EXIF orientation of the original photo is read
                        // and the bitmap is rotated to match, e.g. ORIENTATION_ROTATE_90 turns it
                        // by 90 degrees.
                        bitmap = Compressor(this).compressToBitmap(waitingFile)
                        val ei = ExifInterface(sourcePath)
                        when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(bitmap, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(bitmap, 180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateImage(bitmap, 270f)
                        }
                    }
                    b?.close()

                    // The bitmap is saved to a URI and opened in the crop screen, whose result
                    // comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(ImageUtils.getImageUri(this@OvtRequisitionAddEdit, bitmap))
                            .start(this)

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    showToast("Error while capturing image")
                }
            }

            OVT_REQ_FILE_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val clipData = data?.clipData

                    // Multiple selections arrive in clipData, and a single selection arrives only
                    // in data.data, so both are handled.
                    if(clipData != null){
                        val count = clipData.itemCount
                        if (0 < count) {
                            for(i in 0 until count){
                                val fileUri = clipData.getItemAt(i).uri

                                // From Android R the path is resolved through AppInfo, and earlier
                                // versions use FilePathUtils. When no path is found, the file is
                                // ignored.
                                val path : String? =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                                        AppInfo.getFilePath(this, fileUri)

                                    }
                                    else{
                                        FilePathUtils.getPath(this, fileUri)
                                    }

                                if(path != null){
                                    // Each file is limited to 5 MB; a larger file is skipped with
                                    // a toast while the others are still added.
                                    if(FileUtils.getFileSizeInMB(File(path)) > 5){
                                        showToast("Maksimum file upload is 5 MB")
                                    }
                                    else{
                                        attachmentTemp.add(AttachmentAnnouncement("add", path, 0, path, true))
                                        checkAttachment()
                                    }

                                }

                            }
                        }

                        // After a multiple selection the dialog is dismissed even if every file
                        // was skipped.
                        dialogGallery?.dismiss()
                    }

                    // The single-file path runs only when there was no clipData, so files are not
                    // added twice.
                    val fileUri = if (clipData == null) data?.data else null

                    if (fileUri != null) {

                        val path : String? =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                                AppInfo.getFilePath(this, fileUri)

                            }
                            else{
                                FilePathUtils.getPath(this, fileUri)
                            }

                        if(path != null){
                            if(FileUtils.getFileSizeInMB(File(path)) > 5){
                                showToast("Maksimum file upload is 5 MB")
                            }
                            else{
                                attachmentTemp.add(AttachmentAnnouncement("add", path, 0, path, true))
                                checkAttachment()
                                // In the single-file case the dialog closes only when the file was
                                // accepted, so the user can pick again after a size refusal.
                                dialogGallery?.dismiss()
                            }

                        }
                    }
                }

            }

            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                if (data != null) {
                    val result = CropImage.getActivityResult(data)

                    when (resultCode) {
                        Activity.RESULT_OK -> {

                            // The cropped image's file path is added as a local "add" attachment;
                            // a null path adds nothing but still refreshes the list.
                            val path = result.uri.path
                            if(path != null){
                                attachmentTemp.add(AttachmentAnnouncement("add", path, 0, path, true))
                            }

                            checkAttachment()

                            dialogGallery?.dismiss()
                        }
                        CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                            val error = result.error
                            showToast("Cropped error: $error")
                            dialogGallery?.dismiss()
                        }
                    }
                }
            }
        }

    }

    /**
     * Back never leaves directly; it goes through the confirmation dialog, and while that dialog
     * is showing further presses do nothing.
     */
    override fun onBackPressed() {
        if(dialogPreventBack == null){
            showPreventBack()
        }
    }

    /**
     * Layout and buttons are set up before any load, so the callbacks can fill the views; the
     * employee list is always requested, and the detail only when editing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ovt_requisition_add_edit)
        initButtons()

        presenter.getOvtRequisitionEmployee()

        if(getOvtReqId() != 0){
            tv_detail_title.text = getString(R.string.edit_overtime_requisition)
            presenter.getOvtRequisitionDetail(getOvtReqId())
        }
        else{
            tv_detail_title.text = getString(R.string.add_overtime_requisition)
            // With nothing to load in add mode, this flag is set at once so that submit waits only
            // for employees.
            isLoadDetail = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the last Rx subscription held here; the presenter cleans up its own requests.
        disposable?.dispose()
        presenter.onDestroy()
    }

    /**
     * Creates a new non-cancelable progress dialog on each call and replaces the stored reference,
     * which hideLoadingDialog then dismisses.
     */
    override fun showLoadingDialog() {
        val alertDialog = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        val avi = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)

        alertDialog.setView(dialogView)
        dialogAvi = alertDialog.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogAvi?.setCancelable(false)
        if (!isFinishing) {
            dialogAvi?.show()
        }
        avi.show()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
