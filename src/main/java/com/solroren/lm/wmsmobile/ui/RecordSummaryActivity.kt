/*
 * Work runs from readExtras, which fills every text field with an empty-string default, through
 * showSummary and the category chips, to submit. submit checks the remark, then either calls
 * saveOffline, or calls getTimezone when either timezone field is empty, or goes straight to
 * retrofitRecord. getTimezone fills both timezone fields before handing over to retrofitRecord,
 * and the two network calls share one disposable and one loading dialog. attachments and
 * attachmentUris are parallel lists kept at the same indexes. recordDone stores the clock and
 * opens the closing dialog, whose button returns RESULT_OK.
 */
package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.TimezonePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.TimezoneResponse
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.solroren.lm.wmsmobile.ui.offline.RecordOfflineSchema
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The record summary: the photo, date, time, place and in-area state handed over by the record
 * screens (RecordTimeActivity, RecordOffline, VisitDetailActivity), with a remark, a category and,
 * for activity records, attachments. Online it posts attCheckin; offline it queues the record in
 * SQLite for OfflineList. A saved record stores its time as firstLastClock for the landing page
 * and returns RESULT_OK.
 */
class RecordSummaryActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code of the file chooser, checked again in onActivityResult.
         */
        const val SELECT_MULTI_FILE = 123
        val TAG: String = RecordSummaryActivity::class.java.simpleName
    }

    /**
     * Holds only the latest subscription. When getTimezone leads into retrofitRecord, the upload's
     * subscription replaces the lookup's, and onDestroy disposes whichever is current.
     */
    private var disposable: Disposable? = null
    private var dialogAvi: AlertDialog? = null
    /**
     * At most one message dialog is kept, because dialogOK dismisses the previous one before it
     * builds a new one.
     */
    private var dialogOK: AlertDialog? = null

    private var imageURI = ""
    private var photoURI = ""
    private var siteId = ""
    private var siteName = ""
    private var siteLat = ""
    private var siteLng = ""
    /**
     * "Y" or "N" from the record screen, sent unchanged to attCheckin. Any other value, including
     * empty, hides the in-area line.
     */
    private var inArea = ""
    private var remarkStatus = ""
    private var timezoneGMT = ""
    private var timezoneID = ""
    private var realDate = ""
    private var realTime = ""
    private var serverTime = ""
    private var isOffline = false
    private var currentShift = ""
    private var visitId = ""
    private var visitTitle = ""

    /**
     * Starts as CLOCK_IN, which initCategory highlights when the screen opens.
     */
    private var category = "CLOCK_IN"
    /**
     * attachments and attachmentUris are always added to and removed from together, so the same
     * index means the same file in both lists.
     */
    private val attachments = arrayListOf<AttachmentSummary>()
    private val attachmentUris = arrayListOf<Uri>()
    private val attachmentAdapter = AttachmentListAdapter()

    override fun attachBaseContext(newBase: Context) {
        // The base context is swapped before anything reads resources, so strings and the
        // required-remark text follow the context that AppInfo.getBaseContextLanguage returns.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_summary)

        // readExtras must run first, because every later step reads the fields it fills.
        readExtras()
        showSummary()
        initCategory()
        initAttachments()

        findViewById<LinearLayout>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<Button>(R.id.buttonSubmit).setOnClickListener { submit() }

        // A record made away from any office arrives without a place name: the address of its
        // coordinates stands in for it.
        if (siteName == "" && !isOffline && siteLat != "" && siteLng != "") {
            // The lookup runs without a loading dialog. A failure only shows a toast, and the
            // summary keeps the no-site text.
            retrofitGoogleGeocoding()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops an upload or timezone lookup still in flight from calling back into this
        // finished activity.
        disposable?.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_MULTI_FILE && resultCode == Activity.RESULT_OK && data != null) {
            // A multi-select pick arrives in clipData and a single pick in data.
            val picked = arrayListOf<Uri>()
            val clip = data.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) picked.add(clip.getItemAt(i).uri)
            } else {
                data.data?.let { picked.add(it) }
            }
            for (uri in picked) {
                // A URI that FilePathUtils cannot turn into a path is dropped, so neither list
                // gets an entry for it.
                val path = FilePathUtils.getPath(this, uri) ?: continue
                attachments.add(AttachmentSummary(File(path).name, path))
                attachmentUris.add(uri)
            }
            refreshAttachments()
        }
    }

    private fun readExtras() {
        imageURI = intent.getStringExtra("imageURI") ?: ""
        photoURI = intent.getStringExtra("photoURI") ?: ""
        siteId = intent.getStringExtra("siteId") ?: ""
        siteName = intent.getStringExtra("siteName") ?: ""
        siteLat = intent.getStringExtra("siteLat") ?: ""
        siteLng = intent.getStringExtra("siteLng") ?: ""
        inArea = intent.getStringExtra("inArea") ?: ""
        remarkStatus = intent.getStringExtra("remarkStatus") ?: ""
        timezoneGMT = intent.getStringExtra("timezoneGMT") ?: ""
        timezoneID = intent.getStringExtra("timezoneID") ?: ""
        realDate = intent.getStringExtra("realDate") ?: ""
        realTime = intent.getStringExtra("realTime") ?: ""
        serverTime = intent.getStringExtra("serverTime") ?: ""
        isOffline = intent.getBooleanExtra("offline", false)
        currentShift = intent.getStringExtra("current_shift") ?: ""
        visitId = intent.getStringExtra("visitId") ?: ""
        visitTitle = intent.getStringExtra("visitTitle") ?: ""
        // "null" is the text the URIs carry when the record screen had none
        if (imageURI == "null") imageURI = ""
        if (photoURI == "null") photoURI = ""
    }

    @SuppressLint("SetTextI18n")
    private fun showSummary() {
        val photo = findViewById<ImageView>(R.id.ivPhoto)
        // The photo is loaded with neither memory nor disk cache, so a file rewritten under the
        // same URI shows its new content.
        if (imageURI != "") {
            Glide.with(this)
                .load(Uri.parse(imageURI))
                .apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(photo)
        } else {
            findViewById<LinearLayout>(R.id.photoWrapper).visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvDate).text = realDate
        findViewById<TextView>(R.id.tvTime).text = realTime
        showLocation()
        // The raw strings are shown, so with both coordinates missing this reads ", ".
        findViewById<TextView>(R.id.tvLatLng).text = "$siteLat, $siteLng"

        val tvInArea = findViewById<TextView>(R.id.tvInArea)
        when (inArea) {
            "Y" -> {
                tvInArea.text = getString(R.string.att_inside_area)
                tvInArea.setTextColor(resources.getColor(R.color.green))
            }
            "N" -> {
                tvInArea.text = getString(R.string.att_outside_area)
                tvInArea.setTextColor(resources.getColor(R.color.red))
            }
            else -> tvInArea.visibility = View.GONE
        }

        // current_shift is the landing page's shift object as JSON, or "null" without a shift.
        val tvShift = findViewById<TextView>(R.id.tvShift)
        try {
            // Any failure hides the shift line: the text "null", an empty string or a missing key.
            // With start "08:00:00" and end "17:00:00", take(5) gives for example "A1 (08:00 -
            // 17:00)".
            val shift = JSONObject(currentShift)
            tvShift.text = "${shift.getString("shift_code")} (${shift.getString("start").take(5)} - ${shift.getString("end").take(5)})"
        } catch (e: Exception) {
            findViewById<LinearLayout>(R.id.shiftWrapper).visibility = View.GONE
        }

        if (visitTitle != "") {
            findViewById<TextView>(R.id.tvVisit).text = visitTitle
        } else {
            findViewById<LinearLayout>(R.id.visitWrapper).visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvRemarkStatus).text = remarkStatus
        // The same status text also becomes the remark hint, so the user sees whether a remark is
        // required before typing.
        findViewById<EditText>(R.id.etRemark).hint = remarkStatus
    }

    private fun showLocation() {
        findViewById<TextView>(R.id.tvLocation).text =
            if (siteName != "") siteName else getString(R.string.att_no_site)
    }

    private fun initCategory() {
        // Maps each chip view to the category value that is sent to attCheckin or stored in the
        // offline row.
        val chips = mapOf(
            R.id.typeClockIn to "CLOCK_IN",
            R.id.typeStartBreak to "BREAK_IN",
            R.id.typeEndBreak to "BREAK_OUT",
            R.id.typeClockOut to "CLOCK_OUT",
            R.id.typeActivityRecord to "ACTIVITY_RECORD"
        )
        for ((id, value) in chips) {
            findViewById<TextView>(id).setOnClickListener { setCategory(value, chips) }
        }
        // Applies the first highlight and the attachment visibility for the starting category.
        setCategory(category, chips)
    }

    private fun setCategory(value: String, chips: Map<Int, String>) {
        // Exactly one chip is highlighted, the one whose value equals the choice. All the others
        // get the secondary style.
        category = value
        for ((id, chipValue) in chips) {
            val chip = findViewById<TextView>(id)
            if (chipValue == value) {
                chip.setBackgroundResource(R.drawable.cornerfull_select_bg)
                chip.setTextColor(Color.parseColor("#E8EAF6"))
            } else {
                chip.setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
                chip.setTextColor(Color.parseColor("#005A92"))
            }
        }
        // attCheckin takes attachments with activity records only
        val isActivity = value == "ACTIVITY_RECORD"
        findViewById<TextView>(R.id.tvAttachBtn).visibility = if (isActivity) View.VISIBLE else View.GONE
        // Leaving ACTIVITY_RECORD only hides the attachments. They stay in both lists and show
        // again on return, but retrofitRecord and saveOffline use them only under ACTIVITY_RECORD.
        findViewById<RecyclerView>(R.id.rvAttachment).visibility =
            if (isActivity && attachments.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun initAttachments() {
        val rv = findViewById<RecyclerView>(R.id.rvAttachment)
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rv.adapter = attachmentAdapter
        attachmentAdapter.setOnItemClickListener(object : AttachmentListAdapter.OnItemClickListener {
            override fun onDeleteItem(view: View, item: AttachmentSummary, position: Int) {
                // The item is found by equality, not by the adapter position. indexOf takes the
                // first equal entry, and the same index is removed from both lists. An item not
                // found changes nothing but still refreshes.
                val index = attachments.indexOf(item)
                if (index >= 0) {
                    attachments.removeAt(index)
                    attachmentUris.removeAt(index)
                }
                refreshAttachments()
            }
        })
        findViewById<TextView>(R.id.tvAttachBtn).setOnClickListener { openFilePicker() }
    }

    private fun refreshAttachments() {
        // Sends the whole list to the adapter again after each add or delete.
        attachmentAdapter.setList(attachments)
        findViewById<RecyclerView>(R.id.rvAttachment).visibility =
            if (attachments.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/*", "video/*"))
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), SELECT_MULTI_FILE)
    }

    /**
     * The remark is required when the record screen said so (outside an area, or no photo
     * choice); an empty one stops here with a message.
     */
    private fun submit() {
        val remark = findViewById<EditText>(R.id.etRemark).text.toString().trim()
        // The check compares against the localized R.string.required text, so remarkStatus must
        // carry exactly that string for the remark to be enforced.
        if (remarkStatus == getString(R.string.required) && remark.isEmpty()) {
            dialogOK(getString(R.string.att_remark_required), false)
            return
        }

        if (isOffline) {
            saveOffline(remark)
        } else if (timezoneGMT == "" || timezoneID == "") {
            getTimezone(remark)
        } else {
            retrofitRecord(remark)
        }
    }

    private fun saveOffline(remark: String) {
        val isActivity = category == "ACTIVITY_RECORD"
        // One row is inserted per submit, and the helper is closed right after the insert.
        val sqlite = SqlDatabaseOpenHelper(this, null)
        sqlite.addRecord(
            RecordOfflineSchema(
                imageURI,
                photoURI,
                siteLat,
                siteLng,
                remark,
                serverTime,
                timezoneGMT,
                timezoneID,
                siteName,
                category,
                // OfflineList reads the list back from its "[uri, uri]" text
                if (isActivity && attachmentUris.isNotEmpty()) attachmentUris.toString() else ""
            )
        )
        sqlite.close()
        recordDone(getString(R.string.att_saved_offline))
    }

    private fun getTimezone(remark: String) {
        // If either coordinate does not parse, the lookup is skipped and the record is sent with
        // the timezone fields as they are, which may be empty.
        val lat = siteLat.toFloatOrNull()
        val lng = siteLng.toFloatOrNull()
        if (lat == null || lng == null) {
            retrofitRecord(remark)
            return
        }
        // The dialog stays up through retrofitRecord on success. retrofitRecord's own
        // showLoadingDialog returns early because this one is still showing.
        showLoadingDialog()
        val payload = TimezonePayload(lat, lng)
        ApiClientGolang().getApiServiceGolang().getTimezone(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TimezoneResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(response: TimezoneResponse) {
                    // Only code 200 supplies the timezone values and goes on to send the record.
                    // Any other code shows message_detail and sends nothing.
                    if (response.response_code == 200) {
                        timezoneID = response.timezone_id
                        timezoneGMT = response.timezone
                        retrofitRecord(remark)
                    } else {
                        dismissLoadingDialog()
                        dialogOK(response.message_detail, false)
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    dialogOK(e.message.toString(), false)
                    // The failed payload is logged along with the error, so the coordinates that
                    // failed can be seen later.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: getTimezone / Payload : ${Gson().toJson(payload)}")
                }

                override fun onComplete() {}
            })
    }

    private fun requestContent(content: String): RequestBody {
        // Each text field becomes its own multipart part with this media type. An empty string
        // still makes a part.
        return RequestBody.create(MediaType.parse("multipart/form-data"), content)
    }

    private fun retrofitRecord(remark: String) {
        showLoadingDialog()

        var imagePart: MultipartBody.Part? = null
        if (imageURI != "") {
            // A photo URI that gives no file path sends the record without an image part.
            FilePathUtils.getPath(this, Uri.parse(imageURI))?.let { path ->
                val file = File(path)
                imagePart = MultipartBody.Part.createFormData(
                    "images", file.name,
                    RequestBody.create(MediaType.parse("multipart/form-data"), file)
                )
            }
        }

        val files = arrayListOf<MultipartBody.Part>()
        if (category == "ACTIVITY_RECORD") {
            // Part names follow list order from 0: two files go as attachment[0] and
            // attachment[1].
            attachments.forEachIndexed { index, item ->
                val file = File(item.filepath)
                files.add(
                    MultipartBody.Part.createFormData(
                        "attachment[$index]", file.name,
                        RequestBody.create(MediaType.parse("multipart/form-data"), file)
                    )
                )
            }
        }

        // The arguments are positional, so their order must match the recordWithPhoto declaration,
        // with the empty strings and false filling the slots this screen leaves blank. The
        // 300-second timeout ends a stalled upload through onError.
        ApiClient().getApiService()
            .recordWithPhoto(
                requestContent(PrefsHelperB.token),
                requestContent(siteName),
                requestContent(timezoneGMT),
                requestContent(timezoneID),
                requestContent(inArea),
                requestContent(remark),
                requestContent(siteId),
                requestContent(siteLat),
                requestContent(siteLng),
                requestContent(""),
                requestContent(""),
                requestContent(visitId),
                requestContent(serverTime),
                requestContent(""),
                requestContent(""),
                requestContent(""),
                requestContent(category),
                false,
                files,
                imagePart
            )
            .subscribeOn(Schedulers.io()).timeout(300L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(response: ResponseBody) {
                    dismissLoadingDialog()
                    // The body is parsed as JSON, and only response_code 200 counts as success. A
                    // missing code reads as 0 and falls to the error branch.
                    val data = JSONObject(response.string())
                    if (data.optInt("response_code") == 200) {
                        recordDone(getString(R.string.record_successful))
                    } else {
                        val detail = data.optString("message_detail")
                        // message_detail is preferred, and message is shown when the detail is
                        // empty.
                        dialogOK(if (detail != "") detail else data.optString("message"), false)
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    dialogOK(e.message.toString(), false)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attCheckin")
                }

                override fun onComplete() {}
            })
    }

    /**
     * The landing page's clock card shows firstLastClock: the record's own time as HH:mm.
     */
    private fun recordDone(message: String) {
        // serverTime must match yyyy-MM-dd HH:mm:ss, and only its time part is kept: a time of
        // 07:45:30 becomes "07:45".
        val clock = DateUtils.parse(serverTime, "yyyy-MM-dd HH:mm:ss", "HH:mm")
        // apply updates the in-memory preferences at once, so the value is there when the landing
        // page reads it after this screen closes.
        getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE).edit()
            .putString("firstLastClock", clock)
            .apply()
        dialogOK(message, true)
    }

    private fun retrofitGoogleGeocoding() {
        ApiClient().getApiService().cekLocationName("$siteLat,$siteLng", getString(R.string.map_api))
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // A response without a body, as for an unsuccessful status, is ignored without
                    // any message.
                    val body = response.body() ?: return
                    try {
                        val results = JSONObject(body.string()).getJSONArray("results")
                        // siteName is checked again because the reply arrives later. Only the
                        // first result's formatted_address is used.
                        if (results.length() > 0 && siteName == "") {
                            siteName = results.getJSONObject(0).getString("formatted_address")
                            showLocation()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Toast.makeText(this@RecordSummaryActivity, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    @SuppressLint("RestrictedApi")
    private fun dialogOK(message: String, finished: Boolean) {
        // Dismissing the earlier dialog keeps messages from stacking on top of each other.
        dialogOK?.dismiss()
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_ok, null)
        builder.setView(view, 25, 20, 25, 20)
        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        dialogOK?.show()

        view.findViewById<TextView>(R.id.tvMessage).text = message
        view.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
            // Only a dialog opened with finished set to true, as recordDone does, ends the screen
            // with RESULT_OK. Error dialogs just close.
            if (finished) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun showLoadingDialog() {
        // This guard lets getTimezone and retrofitRecord call it one after the other without
        // stacking a second dialog.
        if (dialogAvi?.isShowing == true) return
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        builder.setView(view)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        // The dialog is not shown while the activity is finishing.
        if (!isFinishing) {
            dialogAvi?.show()
        }
        view.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }

    private fun dismissLoadingDialog() {
        // Does nothing when no dialog was made or it is already hidden.
        if (dialogAvi?.isShowing == true) {
            dialogAvi?.dismiss()
        }
    }
}
