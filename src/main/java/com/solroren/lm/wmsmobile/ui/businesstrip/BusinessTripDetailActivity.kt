/*
 * Shows one business-trip request in full and lets an allowed approver approve, reject or send it
 * back for revision. On create it reads the request id from the launching intent and asks
 * BusinessTripPresenter for two loads, the request and its revision history; the presenter calls
 * back into resolveApiShow and resolveApiHistory, which fill the views and cache the request
 * fields that later actions need. Approve, reject and revise build payloads from the cached
 * currentData plus the token and customer id in PrefsHelperB; when the presenter answers, the
 * screen reloads and marks RESULT_OK. Attachments are either opened as images or downloaded with
 * PRDownloader, with a notification that opens the file through the FileProvider. The requester
 * can also build a PDF of the trip on a background AsyncTask.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.ChangeStatusBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.DataStatusBit
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.RevisionBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ApproverBusinessTrip
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.DataBusinessTrip
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.DetailBusinessTrip
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.HistoryBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ShowBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.VerifyDataBusinessTrip
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentAdapter
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripAddEditActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripContract
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripPresenter
import com.solroren.lm.wmsmobile.ui.generatepdf.GenerateBusinessTripPdf
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import kotlinx.android.synthetic.main.activity_detail_business_trip.*

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Acts as the view side of BusinessTripContract, so the presenter drives the loading dialog, the
 * three action dialogs, the toasts and every resolveApi callback shown here.
 */
class BusinessTripDetailActivity : AppCompatActivity(),BusinessTripContract.View {

    /**
     * The presenter receives this activity as its view and reports results back through the
     * resolveApi methods.
     */
    private val presenter = BusinessTripPresenter(this)

    /**
     * Starts as the id from the intent extras and is then replaced by the id in each show
     * response; refreshDetail and the edit screen both read it.
     */
    private var bitId : Int ?= null

    /**
     * The latest request data from resolveApiShow. Approve, reject and revise take approved_by,
     * approved_level and bit_token from it, so they do nothing until a show response has arrived.
     */
    private var currentData : DataBusinessTrip?=null

    private var adapter: BusinessTripDetailAdapter?=null

    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogOK: AlertDialog? = null

    /**
     * Cached by resolveApiShow so that setApprover can build the first history row, which
     * describes the request itself.
     */
    private var createdAt : String?=null
    private var approvalStatus : Int?=null
    private var userName : String?=null
    private var accIdRequest : Int? = null

    /**
     * Each history list keeps one backing ArrayList for the life of the activity; it is cleared
     * and refilled on every reload, and a new adapter is then built around it.
     */
    private var adapterApproval: ApprovalHistoryAdapter? =null
    private val listApprover = arrayListOf<ApproverData>()

    private var adapterRevision: ApprovalHistoryAdapter? =null
    private val listRevision = arrayListOf<ApproverData>()

    private var adapterVerifyData: ApprovalHistoryAdapter? =null
    private val listVerifyData = arrayListOf<ApproverData>()

    /**
     * Both attachment adapters are created once and reused across reloads; only their lists and
     * click listeners are replaced.
     */
    private val attchAdapter = AttachmentAdapter()
    private val verAttachment = arrayListOf<AttachmentAnnouncement>()

    private val supportDocumentAdapter = AttachmentAdapter()
    private val supAttachment = arrayListOf<AttachmentAnnouncement>()

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context in the language that AppInfo chooses, so string resources and the
        // locale follow the app setting rather than the system.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_detail_business_trip)
        setPRDownloader()
        // getInt gives 0 when the extras exist but hold no "bitId", and the safe call gives null
        // when there are no extras; in the null case refreshDetail sends no request.
        bitId = intent?.extras?.getInt("bitId")
        refreshDetail()

        // Only the horizontal layout manager is set here; the adapter is attached in
        // resolveApiShow, and only when the response has more than one detail row.
        rv_bit.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        setOnClickListener()
    }

    /**
     * Lets the layout draw behind a transparent status bar: API 19–20 use the translucent flag,
     * and from API 21 that flag is cleared again and the bar colour is set to transparent instead.
     */
    private fun setStatusBar() {
        //make full transparent statusBar
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            // From API 19 these flags lay the content out full-screen behind the status bar, so
            // the layout has to leave room for it.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 10 is the code addEditBusinessTrip uses, so a successful save on the edit
        // screen reloads this detail.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            refreshDetail()
        }
    }

    /**
     * Builds a new dialog that cannot be cancelled on every call and keeps only the latest one in
     * dialogAvi, which is the dialog hideLoadingProgress dismisses.
     */
    override fun showLoadingProgress() {
        val mAlertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        val aviLoad = view.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        mAlertDialogBuilder.setView(view)
        dialogAvi = mAlertDialogBuilder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        aviLoad.show()
    }

    override fun hideLoadingProgress() {
        dialogAvi?.let {
            it.dismiss()
        }
    }

    /**
     * Fills the screen from one show response. A data.status other than "Y" is treated as a
     * deleted request: nothing is filled, and a dialog appears whose OK button closes the
     * activity.
     */
    override fun resolveApiShow(response: ShowBusinessTripResponse) {
        val data = response.data
        if (data.status == "Y"){
            // These cached values must be set before setApprover and setVerifyData run further
            // down, because both read them.
            currentData = data
            bitId = data.id
            createdAt = data.bit_date
            approvalStatus = data.bit_status
            userName = data.u_name
            accIdRequest = data.bit_by

            // The action bar appears only when the server allows approval and the status is
            // neither 3 (the value the approve button sends) nor 0 (the value reject sends); a
            // null status still shows it.
            if (data.is_allow_approve){
                if (approvalStatus == null || approvalStatus != 3){
                    if (approvalStatus == null || approvalStatus != 0){
                        approvalContainer.visibility = View.VISIBLE
                        val metrics: DisplayMetrics? = resources?.displayMetrics
                        // Converts 100 dp to pixels and rounds, for example density 2.0 gives 100
                        // × 2.0 + 0.5 = 200.5, so 200 px. This bottom padding keeps the last
                        // content from being hidden under the action bar.
                        val dp = metrics?.density?.let { (100 * it + 0.5f).toInt() }
                        linearScroll.setPadding(0,0,0,dp?:0)

                        // Each action ignores taps that come too quickly after the previous one
                        approvedButton.setOnClickListener {
                            val currentTime = System.currentTimeMillis()
                            if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                            mLastClickTime = currentTime
                            showDialogApprove()
                        }
                        rejectButton.setOnClickListener {
                            val currentTime = System.currentTimeMillis()
                            if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                            mLastClickTime = currentTime
                            showDialogReject()
                        }
                        reviseButton.setOnClickListener {
                            val currentTime = System.currentTimeMillis()
                            if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                            mLastClickTime = currentTime
                            showDialogRevise()
                        }
                    }else{
                        approvalContainer.visibility = View.GONE
                        linearScroll.setPadding(0,0,0,0)
                    }
                }else{
                    approvalContainer.visibility = View.GONE
                    linearScroll.setPadding(0,0,0,0)
                }
            }else{
                approvalContainer.visibility = View.GONE
                linearScroll.setPadding(0,0,0,0)
            }

            // getDate expects yyyy-MM-dd strings here; one it cannot parse makes
            // SimpleDateFormat.parse throw.
            tv_bit_submit_date.text = getDate(data.bit_date)
            tvRequestedBy.text = data.u_name
            tvBitCode.text = data.code
            tvRoute.text = data.bit_route
            tvTravelDate.text = getDate(data.bit_start)
            tvReturnDate.text = getDate(data.bit_end)
            tvDescription.text = data.bit_description

            // The verification block is shown only when show_verify is true, and it lists the
            // verification entries, a status with an icon, and any verified attachments.
            if (data.show_verify){
                verifStatusWrapper.visibility = View.VISIBLE

                setVerifyData(data.verify_data)

                // Turns the status code into readable text: "WAITING_VERIFICATION" becomes
                // "waiting_verification", then "waiting verification", then "Waiting
                // verification".
                tvVerificationStatus.text = data.show_status.toLowerCase().replace("_"," ").capitalize()
                // An unknown status keeps the icon from an earlier load and replaces the text with
                // the no-data string.
                when (data.show_status) {
                    "REJECTED" -> tvVerificationIcon.setBackgroundResource(R.drawable.ic_reject)

                    "VERIFIED" -> tvVerificationIcon.setBackgroundResource(R.drawable.ic_check_green)

                    "WAITING_VERIFICATION" -> tvVerificationIcon.setBackgroundResource(R.drawable.ic_hourglass)

                    "NEED_REVISION" -> tvVerificationIcon.setBackgroundResource(R.drawable.ic_edit)

                    "PENDING_APPROVAL" -> tvVerificationIcon.setBackgroundResource(R.drawable.ic_hourglass)

                    else -> tvVerificationStatus.text = getString(R.string.no_data)
                }

                // Rows are rebuilt from scratch on each load. The title of every row is the same
                // "see attachment" label, and the real file name goes in the second field.
                if (data.verified_attachment.isNotEmpty()) {
                    verAttachment.clear()
                    for (i in data.verified_attachment){
                        verAttachment.add(
                            AttachmentAnnouncement(
                                getString(R.string.see_attachment),
                                i.file,
                                i.id,
                                i.file_url,
                                false
                            )
                        )
                    }

                    rv_verification_attachment.visibility = View.VISIBLE
                    rv_verification_attachment.layoutManager =
                        LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                    rv_verification_attachment.adapter = attchAdapter

                    attchAdapter.setList(verAttachment)
                    attchAdapter.notifyDataSetChanged()

                    attchAdapter.setOnItemClickListener(object :
                        AttachmentAdapter.OnItemClickListener {
                        override fun onClickItem(
                            view: View,
                            item: AttachmentAnnouncement,
                            position: Int
                        ) {
                            // The full URL here is the attachment's file_url with the real file
                            // name appended, unlike the support documents further down, where
                            // file_url is used as it is.
                            val url = item.url + item.file_name_real
                            val fileName = item.file_name_real
                            val file =
                                File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

                            // Makes sure the WMS folder under the app's external Documents
                            // directory exists before PRDownloader writes into it; both branches
                            // give the same path.
                            val destPath =
                                if (!file.exists()) {
                                    file.mkdirs()
                                    getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                                } else {
                                    getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                                }
                            // The extension check is case-sensitive: "photo.jpg" opens the image
                            // viewer, while "photo.JPG" or a PDF goes to requestDownload.
                            val ext = fileName.substringAfterLast(".")
                            when (ext) {
                                "jpg", "png", "jpeg" -> {
                                    openImageDialog(url)
                                }
                                else -> {
                                    requestDownload(url, destPath, fileName, ext, view)
                                }
                            }

                        }

                        override fun onClickDelete(
                            view: View,
                            item: AttachmentAnnouncement,
                            position: Int
                        ) {
                        }
                    })
                    // Gives the list a fixed height of 35 dp per attachment, converted and rounded
                    // to pixels; three files at density 3.0 give 105 × 3.0 + 0.5 = 315.5, so 315
                    // px.
                    val h = data.verified_attachment.size * 35
                    val metrics: DisplayMetrics? = resources?.displayMetrics
                    val dp = metrics?.density?.let { (h * it + 0.5f).toInt() }
                    rv_verification_attachment.layoutParams.height = dp ?: 0
                } else {
                    rv_verification_attachment.visibility = View.GONE
                }
            }
            else{
                verifStatusWrapper.visibility = View.GONE
            }

            // Two or more detail rows go to the horizontal list; exactly one row is shown inline
            // in singleBitItem, and no rows leaves both hidden.
            if (response.detail.isNotEmpty()){
                if (response.detail.size > 1){
                    rv_bit.visibility = View.VISIBLE

                    adapter = BusinessTripDetailAdapter(response.detail, this)
                    adapter?.setOnItemClickListener(object:BusinessTripDetailAdapter.OnItemClickListener{
                        override fun onClickFile(view: View, item: DetailBusinessTrip, position: Int) {

                        }
                    })
                    rv_bit.adapter = adapter
                    // Each time scrolling stops, it refreshes the first visible item and the one
                    // after it, or only that item when it is the last one.
                    rv_bit.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                val layoutManager = rv_bit.layoutManager as LinearLayoutManager
                                val lastItemPosition = layoutManager.findFirstVisibleItemPosition()
                                val itemCount = adapter?.itemCount
                                if (lastItemPosition != itemCount!! - 1) {
                                    adapter?.notifyItemRangeChanged(lastItemPosition, 2)
                                } else {
                                    adapter?.notifyItemChanged(lastItemPosition)
                                }
                            }
                        }
                    })
                    adapter?.notifyDataSetChanged()
                }else{
                    // Only detail[0] is read here, which the size check above guarantees exists.
                    singleBitItem.visibility = View.VISIBLE
                    val singleBit = response.detail[0]

                    tvDeparture.text = singleBit.bit_departure
                    tvDestination.text = singleBit.bit_destination

                    // Bolds only the transport name, for example "Train (Economy)" with characters
                    // 0–5 bold when the name is "Train" and bit_type is "ECONOMY".
                    val transportType =
                        SpannableString("${singleBit.transportation_name} (${singleBit.bit_type.toLowerCase().capitalize()})")
                    transportType.setSpan(StyleSpan(Typeface.BOLD), 0, singleBit.transportation_name.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    tvTransportType.text = transportType

                    // The label part up to the string resource's length is bold, and the date
                    // after " : " is shown as the server sent it, with no getDate formatting.
                    val travelDate =
                        SpannableString("${getString(R.string.travel_date)} : ${singleBit.bit_travel_date}")
                    travelDate.setSpan(StyleSpan(Typeface.BOLD), 0, getString(R.string.travel_date).length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    tvTravelDateItem.text = travelDate

                    val returnDate =
                        SpannableString("${getString(R.string.return_date)} : ${singleBit.bit_return_date}")
                    returnDate.setSpan(StyleSpan(Typeface.BOLD), 0, getString(R.string.return_date).length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    tvReturnDateItem.text = returnDate

                    val attachmentAdapter = TaskAttchAdapter()
                    attachment_rv_bit.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                    attachment_rv_bit.adapter = attachmentAdapter

                    val list = arrayListOf<AttachmentAnnouncement>()
                    if (singleBit.attachments.isNotEmpty()){
                        for (i in singleBit.attachments){
                            // Spaces in attachment URLs are replaced with %20 so that the
                            // downloader and the image slider get a usable URL; the same
                            // replacement is repeated in onClickImage so the URLs match.
                            list.add(AttachmentAnnouncement(i.file_name,i.file_name,i.id,i.url.replace(" ","%20"),false))
                        }
                    }
                    attachmentAdapter.setList(list)

                    attachmentAdapter.setOnItemClickListener(object: TaskAttchAdapter.OnItemClickListener{
                        override fun onClickAttachment(
                            view: View,
                            item: AttachmentAnnouncement,
                            position: Int,
                        ) {
                            val fileName = item.file_name
                            val url = item.url

                            val file = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

                            val destPath =
                                if (!file.exists()) {
                                    file.mkdirs()
                                    getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                                } else {
                                    getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                                }

                            // A null file name skips the download completely, with no message to
                            // the user.
                            if (fileName != null) {
                                requestDownload(url, destPath, fileName, fileName.substringAfterLast("."), view)
                            }
                        }

                        override fun onClickImage(
                            view: View,
                            item: AttachmentAnnouncement,
                            position: Int,
                        ) {
                            val intent = Intent(this@BusinessTripDetailActivity,ImageSliderActivity::class.java)

                            val listImageUrl = arrayListOf<String>()

                            // The slider gets only attachments whose MIME type starts with
                            // "image", passed as a JSON array plus the position of the tapped
                            // image in it; indexOf gives -1 if the tapped URL is not in that
                            // filtered list.
                            if (singleBit.attachments.isNotEmpty()){
                                singleBit.attachments.filter { checkFileType(it.url.replace(" ","%20")) == "image" }.forEach { i ->
                                    listImageUrl.add(i.url.replace(" ","%20"))
                                }
                            }
                            val index = listImageUrl.indexOf(item.url.replace(" ","%20"))

                            intent.apply {
                                putExtra("images", Gson().toJson(listImageUrl))
                                putExtra("index", index)
                            }
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }

                        override fun onClickRemove(
                            view: View,
                            item: AttachmentAnnouncement,
                            position: Int,
                        ) {

                        }
                    })
                }
            }

            // Adds the domestic and international parts, for example day 100 + 50 and night 30 + 0
            // give a grand total of 180, formatted in default_currency.
            val totalAllowance = response.total_allowance

            var dayTotal = 0f
            var nightTotal = 0f
            var grandTotal = 0f

            dayTotal += totalAllowance.day_value
            dayTotal += totalAllowance.international_day_value

            nightTotal += totalAllowance.night_value
            nightTotal += totalAllowance.international_night_value

            grandTotal += dayTotal + nightTotal

            tvTotalAllowance.text = AppInfo.calculateAmount(grandTotal,totalAllowance.default_currency)


            wrapper_allowance_total.visibility = View.VISIBLE

            // The domestic block appears only when count_day is above zero, even if a night count
            // or night value is set; the international block below follows the same rule with its
            // own counts.
            if (totalAllowance.count_day > 0) {
                wrapper_domestic.visibility = View.VISIBLE

                tv_type_domestic.text = setSpannable(getString(R.string.type), getString(R.string.domestic))
                tv_total_day_domestic.text = setSpannable(getString(R.string.total_day), "${totalAllowance.count_day}")
                tv_allowance_day_domestic.text =
                    setSpannable(getString(R.string.allowance_per_day), AppInfo.calculateAmount(totalAllowance.allowance_day,totalAllowance.allowance_day_currency))
                tv_total_allowance_day_domestic.text =
                    setSpannable(getString(R.string.allowance_total_per_day),AppInfo.calculateAmount(totalAllowance.day_value,totalAllowance.allowance_day_currency))
                tv_total_night_domestic.text = setSpannable(getString(R.string.total_night), "${totalAllowance.count_night}")
                tv_allowance_night_domestic.text =
                    setSpannable(getString(R.string.allowance_per_night), AppInfo.calculateAmount(totalAllowance.allowance_night,totalAllowance.allowance_night_currency))
                tv_total_allowance_night_domestic.text =
                    setSpannable(getString(R.string.allowance_total_per_night),AppInfo.calculateAmount(totalAllowance.night_value,totalAllowance.allowance_night_currency))
            } else {
                wrapper_domestic.visibility = View.GONE
            }

            if (totalAllowance.international_count_day > 0) {
                wrapper_intl.visibility = View.VISIBLE

                tv_type_intl.text = setSpannable(getString(R.string.type), getString(R.string.international))
                tv_total_day_intl.text = setSpannable(getString(R.string.total_day), "${totalAllowance.international_count_day}")
                tv_allowance_day_intl.text =
                    setSpannable(getString(R.string.allowance_per_day), AppInfo.calculateAmount(totalAllowance.international_allowance_day,totalAllowance.international_allowance_day_currency))
                tv_total_allowance_day_intl.text =
                    setSpannable(getString(R.string.allowance_total_per_day),AppInfo.calculateAmount(totalAllowance.international_day_value,totalAllowance.international_allowance_day_currency))
                tv_total_night_intl.text = setSpannable(getString(R.string.total_night), "${totalAllowance.international_count_night}")
                tv_allowance_night_intl.text =
                    setSpannable(getString(R.string.allowance_per_night), AppInfo.calculateAmount(totalAllowance.international_allowance_night,totalAllowance.international_allowance_night_currency))
                tv_total_allowance_night_intl.text =
                    setSpannable(getString(R.string.allowance_total_per_night),AppInfo.calculateAmount(totalAllowance.international_night_value,totalAllowance.international_allowance_night_currency))
            } else {
                wrapper_intl.visibility = View.GONE
            }

            // Must run after the cached fields above are set, since it reads them with non-null
            // assertions.
            setApprover(response.approver)

            // Support documents use id 0 for every row and open file_url as it is, so file_url
            // must already point at the file itself.
            if (response.attachment.isNotEmpty()) {
                supportDocWrapper.visibility = View.VISIBLE
                supAttachment.clear()
                for (i in response.attachment){
                    supAttachment.add(
                        AttachmentAnnouncement(
                            getString(R.string.see_attachment),
                            i.file_name,
                            0,
                            i.file_url,
                            false
                        )
                    )
                }

                rv_support_document.visibility = View.VISIBLE
                rv_support_document.layoutManager =
                    LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                rv_support_document.adapter = supportDocumentAdapter

                supportDocumentAdapter.setList(supAttachment)
                supportDocumentAdapter.notifyDataSetChanged()

                supportDocumentAdapter.setOnItemClickListener(object : AttachmentAdapter.OnItemClickListener {
                    override fun onClickItem(view: View, item: AttachmentAnnouncement, position: Int) {
                        val url = item.url
                        val fileName = item.file_name_real

                        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

                        val destPath =
                            if (!file.exists()) {
                                file.mkdirs()
                                getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                            } else {
                                getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                            }
                        val ext = fileName.substringAfterLast(".")
                        when (ext) {
                            "jpg", "png", "jpeg" -> {
                                openImageDialog(url)
                            }
                            else -> {
                                requestDownload(url, destPath, fileName, ext, view)
                            }
                        }

                    }

                    override fun onClickDelete(view: View, item: AttachmentAnnouncement, position: Int) {
                    }
                })

                val h = response.attachment.size * 35
                val metrics: DisplayMetrics? = resources?.displayMetrics
                val dp = metrics?.density?.let { (h * it + 0.5f).toInt() }
                rv_support_document.layoutParams.height = dp ?: 0
            } else {
                supportDocWrapper.visibility = View.GONE
            }

            // The PDF button is shown only when the signed-in account id matches the requester id
            // (bit_by). If the ids differ, nothing here hides a button made visible by an earlier
            // load.
            val accId = PrefsHelperB.accountId?.toInt()
            if (accId != null){
                if (accIdRequest != null && accIdRequest == accId){
                    btnDownloadPdfDetail.visibility = View.VISIBLE
                    btnDownloadPdfDetail.setOnClickListener {
                        generateBusinessTripPdf(response)
                    }
                }
            }
        }
        else{
            // A status other than "Y" is reported as already deleted, and the dialog's OK button
            // finishes the screen.
            val message = getString(R.string.already_deleted)
            dialogOK(message)
        }
    }

    /**
     * Builds the approval history with the request itself as the first row, followed by one row
     * per approver in the order the server sent them. It requires resolveApiShow to have set
     * createdAt, approvalStatus, userName and a stored account id; the non-null assertions throw
     * if any is missing.
     */
    private fun setApprover(approver: List<ApproverBusinessTrip>) {
        listApprover.clear()

        listApprover.add(
            ApproverData(
                getString(R.string.business_trip),
                createdAt!!,
                "",
                approvalStatus!!,
                userName!!,
                PrefsHelperB.accountId!!.toInt(),
                false
            )
        )

        for (i in approver) {
            listApprover.add(
                ApproverData(
                    getString(R.string.business_trip),
                    i.approved_date,
                    i.approved_note,
                    i.approved_status,
                    i.name,
                    i.account_id,
                    true
                )
            )
        }

        // accIdRequest lets the adapter decide who may edit; tapping edit opens the add/edit
        // screen for bitId with request code 10.
        rv_approval.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterApproval =
            ApprovalHistoryAdapter(listApprover, accIdRequest, this)
        adapterApproval?.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                addEditBusinessTrip(bitId)
            }
        })
        rv_approval.adapter = adapterApproval
        adapterApproval?.notifyDataSetChanged()
    }

    /**
     * After a revision request succeeds, both the detail and the history are reloaded, and
     * RESULT_OK tells the caller that the request changed.
     */
    override fun resolveApiRevision(response: CommonResponse) {
        refreshDetail()
        setResult(Activity.RESULT_OK)
    }

    fun setOnClickListener() {

        detail_buttonBack.setOnClickListener {
            finish()
        }

    }

    /**
     * Starts at construction time, so a tap on an action button within 300 ms of the activity
     * being created is also ignored.
     */
    private var mLastClickTime = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL = 300L

    /**
     * Every call builds and shows a new dialog that cannot be cancelled; "yes" sends status 3 with
     * an empty remark, and the dialog is left open for the presenter to close through
     * hideDialogApprove.
     */
    override fun showDialogApprove() {
        val mAlertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnCancelYesNo = view.findViewById<Button>(R.id.btn_no)
        val btnBlockYesNo = view.findViewById<Button>(R.id.btn_yes)
        val loadingYes = view.findViewById<ProgressBar>(R.id.loading_yes)
        mAlertDialogBuilder.setView(view)
        mAlertDialogBuilder.setCancelable(false)
        dialogApprove = mAlertDialogBuilder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        btnCancelYesNo.setOnClickListener { dialogApprove?.cancel() }
        btnBlockYesNo.setOnClickListener {
            changeStatusBusinessTrip("", 3)
        }
    }

    override fun hideDialogApprove() {
        dialogApprove?.let {
            it.dismiss()
        }
    }

    /**
     * Rejecting needs a remark: the text is trimmed, and blank input such as "   " shows a toast
     * and leaves the dialog open; otherwise status 0 is sent with the trimmed remark.
     */
    override fun showDialogReject() {
        val mAlertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_reject, null)
        val btnCancelYesNo = view.findViewById<Button>(R.id.btn_no)
        val btnBlockYesNo = view.findViewById<Button>(R.id.btn_yes)
        val remark = view.findViewById<EditText>(R.id.remark_reject)
        mAlertDialogBuilder.setView(view)
        mAlertDialogBuilder.setCancelable(false)
        dialogReject = mAlertDialogBuilder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        btnCancelYesNo.setOnClickListener { dialogReject?.cancel() }
        btnBlockYesNo.setOnClickListener {

            val mRemark = remark.text.toString()

            if (mRemark.trim().isNotBlank()){
                changeStatusBusinessTrip(mRemark.trim(), 0)
            }else{
                val message = "Remark can't be empty"
                showToast(message)
            }

        }
    }

    override fun hideDialogReject() {
        dialogReject?.let {
            it.dismiss()
        }
    }

    /**
     * Works like the reject dialog, but a non-blank trimmed remark goes to the revision endpoint
     * instead of a status change.
     */
    override fun showDialogRevise() {
        val mAlertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_revise, null)
        val btnCancelYesNo = view.findViewById<Button>(R.id.btn_no)
        val btnBlockYesNo = view.findViewById<Button>(R.id.btn_yes)
        val loadingYes = view.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = view.findViewById<EditText>(R.id.remark_revise)
        mAlertDialogBuilder.setView(view)
        mAlertDialogBuilder.setCancelable(false)
        dialogRevise = mAlertDialogBuilder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        btnCancelYesNo.setOnClickListener { dialogRevise?.cancel() }
        btnBlockYesNo.setOnClickListener {

            val mRemark = remark.text.toString()

            if (mRemark.trim().isNotBlank()){
                revisionBusinessTrip(mRemark.trim())
            }else{
                val message = "Remark can't be empty"
                showToast(message)
            }

        }
    }

    override fun hideDialogRevise() {
        dialogRevise?.let {
            it.dismiss()
        }
    }

    /**
     * Sends an approve or reject as a list with one DataStatusBit built from the current request.
     * If the token, the customer id or currentData is missing, it returns without calling the
     * presenter and without any message.
     */
    private fun changeStatusBusinessTrip(remark : String,status : Int){

        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        val data = currentData
        if (token != null && cusId != null && data != null){
            val dataStatusBit = listOf(
                DataStatusBit(
                    data.approved_by,
                    data.approved_level.toString().toInt(),
                    data.bit_token
                )
            )
            val body = ChangeStatusBusinessTripPayload(
                "Workforce Management Systems",
                cusId.toInt(),
                dataStatusBit,
                "wms",
                remark,
                status,
                token
            )

            presenter.apiChangeStatus(body)
        }
    }

    /**
     * Builds the revision payload from the current request's approver and token; like
     * changeStatusBusinessTrip, it quietly does nothing when the token, the customer id or
     * currentData is missing.
     */
    private fun revisionBusinessTrip(remark : String){

        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        val data = currentData
        if (token != null && cusId != null && data != null){
            val body = RevisionBusinessTripPayload(
                "Workforce Management Systems",
                data.approved_by,
                data.bit_token,
                cusId.toInt(),
                "wms",
                remark,
                token
            )

            presenter.apiRevision(body)
        }
    }

    /**
     * Reloads after an approve or reject, and sets RESULT_OK so the screen that opened this one
     * can refresh its list.
     */
    override fun resolveApiChangeStatus(response: CommonResponse) {
        refreshDetail()
        setResult(Activity.RESULT_OK)
    }

    /**
     * Asks for both the show data and the revision history; each answers through its own callback,
     * and nothing here sets their order.
     */
    private fun refreshDetail() {

        bitId?.let {
            presenter.apiShow(it.toString())
            presenter.apiHistory(it.toString())
        }
    }

    /**
     * An empty history hides the whole revision section. Otherwise the rows are rebuilt, and
     * passing account id 0 to the adapter means no entry is given the requester's id.
     */
    override fun resolveApiHistory(response: HistoryBusinessTripResponse) {
        if (response.data.isNotEmpty()){

            listRevision.clear()

            revisionWrapper.visibility = View.VISIBLE

            for (i in response.data){
                listRevision.add(
                    ApproverData(
                        getString(R.string.business_trip),
                        i.created_at,
                        i.approved_note,
                        i.approved_status,
                        i.name,
                        i.account_id,
                        true)
                )
            }

            rv_revision.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapterRevision = ApprovalHistoryAdapter(listRevision, 0, this)
            rv_revision.adapter = adapterRevision
            adapterRevision?.notifyDataSetChanged()
        }else{
            revisionWrapper.visibility = View.GONE
        }
    }

    /**
     * Turns verification entries into history rows and maps each status string to a number with
     * getStatusVerifyData. The edit tap opens the add/edit screen the same way as in the approval
     * list.
     */
    private fun setVerifyData(data : List<VerifyDataBusinessTrip>) {
        if (data.isNotEmpty()) {

            listVerifyData.clear()

            verificationWrapper.visibility = View.VISIBLE

            for (i in data) {
                listVerifyData.add(
                    ApproverData(
                        getString(R.string.business_trip),
                        i.created_at,
                        i.remark,
                        getStatusVerifyData(i.status),
                        i.u_name,
                        i.created_by,
                        true
                    )
                )
            }

            rv_verification.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            // Only a request that needs revision lets the requester edit from the verification list
            val accId: Int? = if (approvalStatus == 4) accIdRequest else 0
            adapterVerifyData =
                ApprovalHistoryAdapter(listVerifyData, accId, this)
            adapterVerifyData?.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
                override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                    addEditBusinessTrip(bitId)
                }
            })
            rv_verification.adapter = adapterVerifyData
            adapterVerifyData?.notifyDataSetChanged()
        } else {
            verificationWrapper.visibility = View.GONE
        }
    }

    /**
     * Opens one image URL in a separate screen with no transition animation; the
     * verified-attachment and support-document lists use it for jpg, png and jpeg files.
     */
    override fun openImageDialog(url: String) {
        val intent = Intent(this, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Downloads one file into dirPath. The row's progress, success and error icons track the
     * download, a notification shows the state, and the file opens in a viewer when the download
     * finishes. v may be null, in which case only the notification and the viewer take part.
     */
    override fun requestDownload(
        url: String,
        dirPath: String,
        fileName: String,
        ext: String,
        v: View?,
    ) {
        val loading = v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)
        loading?.visibility = View.VISIBLE
        val iconSuccess = v?.findViewById<ImageView>(R.id.fileDownloadSuccess)
        iconSuccess?.visibility = View.GONE
        val iconErr = v?.findViewById<ImageView>(R.id.fileDownloadError)
        iconErr?.visibility = View.GONE
        val iconAttach = v?.findViewById<ImageView>(R.id.fileAttachmentIcon)
        iconAttach?.visibility = View.GONE

        // The millisecond clock is cut down to its low 32 bits, so the id can be negative; it only
        // has to differ between downloads so that each gets its own notification.
        val notificationId = System.currentTimeMillis().toInt()

        val file =
            File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // The URI is built before the download, for the path the file will have once PRDownloader
        // writes it into the WMS folder; the authority must match the FileProvider declared for
        // the app.
        val documentFile = File(file, fileName)

        val uri = FileProvider.getUriForFile(
            this,
            "com.solroren.lm.wmsmobile_file",
            documentFile
        )

        val contenResolver = contentResolver
        // The MIME type comes from the provider for the file name, which decides which app can
        // open the viewer intent.
        val mimeType: String? = contenResolver?.getType(uri)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mimeType)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent that matches
        // this one, so the newest notification's tap target is the active one.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(this, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // From Android O a notification is shown only on a channel that exists, so the channel is
        // created here with the same id the builder uses; creating it again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, builder.build())
        }

        // Only completion and error are handled; start, pause, cancel and progress events are
        // ignored, so the notification does not show progress.
        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener { }
            .setOnPauseListener { }
            .setOnCancelListener { }
            .setOnProgressListener { }
            .start(object : OnDownloadListener {

                // Changes the same notification to "complete", swaps the row's spinner for the
                // success icon and opens the file in a viewer straight away.
                override fun onDownloadComplete() {
                    builder.setContentText("Download complete")
                    NotificationManagerCompat.from(this@BusinessTripDetailActivity)
                        .notify(notificationId, builder.build())

                    val icnLoading = v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)
                    icnLoading?.visibility = View.GONE
                    val icnSuccess = v?.findViewById<ImageView>(R.id.fileDownloadSuccess)
                    icnSuccess?.visibility = View.VISIBLE

                    startActivity(intent)
                }

                // The error reaches the user only through the notification text and the row's
                // error icon; the attachment icon hidden at the start stays hidden.
                override fun onError(error: com.downloader.Error?) {
                    builder.setContentText("Download Error")
                    NotificationManagerCompat.from(this@BusinessTripDetailActivity)
                        .notify(notificationId, builder.build())

                    val icnLoading = v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)
                    icnLoading?.visibility = View.GONE
                    val icnError = v?.findViewById<ImageView>(R.id.fileDownloadError)
                    icnError?.visibility = View.VISIBLE
                }
            })
    }

    /**
     * Runs on every onCreate and sets 30-second read and connect timeouts before any download
     * starts.
     */
    private fun setPRDownloader() {
        val config =
            PRDownloaderConfig.newBuilder()
                .setReadTimeout(30000)
                .setConnectTimeout(30000)
                .build()
        PRDownloader.initialize(this, config)
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .build()
        )
    }

    /**
     * setView with spacing is a restricted AppCompat method, hence the suppression. The dialog
     * cannot be cancelled, so OK is the only way out, and it also finishes the activity.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(message : String){
        val mAlertDialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_ok, null)
        val btnOK = view?.findViewById<Button>(R.id.btn_yes)

        mAlertDialogBuilder.setView(view,25,20,25,20)
        dialogOK = mAlertDialogBuilder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        dialogOK?.show()

        view.findViewById<TextView>(R.id.tvMessage).text = message

        btnOK?.setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
            finish()
        }
    }

    /**
     * Swaps the download icon for a spinner and creates the PDF off the main thread. The spinner
     * is swapped back in onPostExecute whatever the result.
     */
    private fun generateBusinessTripPdf(b : ShowBusinessTripResponse) {
        btnDownloadIcon.visibility = View.GONE
        btnDownloadLoading.visibility = View.VISIBLE

        // A local AsyncTask that holds only a weak reference to the activity, and skips the work
        // if the activity has been garbage-collected before it runs.
        @SuppressLint("StaticFieldLeak")
        class GeneratingPdf(context: Context?) : AsyncTask<Any?, Any?, Any?>(),
            GenerateBusinessTripPdf.OnDocumentClose {
            var contextRef: WeakReference<Context?> = WeakReference(context)
            var fileDocument: File? = null

            override fun doInBackground(vararg params: Any?): Any? {
                if (contextRef.get() != null) {
                    // The PDF is named after the trip code and written into the same WMS Documents
                    // folder that downloads use.
                    val fileName = "${b.data.code}.pdf"
                    val filePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS/$fileName"
                    try {
                        applicationContext?.let { context ->
                            GenerateBusinessTripPdf.createPdf(context, this, b, filePath, true)
                        }
                    } catch (e: Exception) {
                        // An exception while creating the file is logged, and publishProgress
                        // passes the failure to onProgressUpdate, which shows a toast on the main
                        // thread.
                        e.printStackTrace()
                        publishProgress("")
                    }
                }
                return null
            }

            /**
             * If the callback is never called, onPostExecute neither notifies nor opens anything.
             */
            override fun onPDFDocumentClose(file: File?) {
                // Set by createPdf through the callback. If it is never called, fileDocument stays
                // null, and onPostExecute neither notifies nor opens anything.
                fileDocument = file
            }

            /**
             * Runs on the main thread. It restores the download button first, so the button comes
             * back even when no file was produced.
             */
            override fun onPostExecute(result: Any?) {
                btnDownloadIcon.visibility = View.VISIBLE
                btnDownloadLoading.visibility = View.GONE

                val notificationId = System.currentTimeMillis().toInt()
                val documentFile = fileDocument
                if (documentFile == null) return
                val uri = documentFile?.let { fileDocument ->
                    FileProvider.getUriForFile(
                        this@BusinessTripDetailActivity,
                        "com.solroren.lm.wmsmobile_file",
                        fileDocument
                    )
                }

                val mimeType: String? = uri?.let { it -> this@BusinessTripDetailActivity.contentResolver?.getType(it) }

                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, mimeType)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                val pendingIntent = PendingIntent.getActivity(this@BusinessTripDetailActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

                val builder = NotificationCompat.Builder(
                    this@BusinessTripDetailActivity,
                    "com.solroren.lm.wmsmobile"
                )
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(fileDocument?.name)
                    .setContentText("Download in progress")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

                // Posts the same notification id twice, so "Download in progress" is replaced at
                // once by "Download complete"; after that the PDF opens in a viewer.
                with(NotificationManagerCompat.from(this@BusinessTripDetailActivity)) {
                    notify(notificationId, builder.build())

                    builder.setContentText("Download complete")
                    notify(notificationId, builder.build())
                }

                startActivity(intent)
            }

            /**
             * Only the failure path calls publishProgress, so any progress update is taken to mean
             * the PDF could not be created.
             */
            override fun onProgressUpdate(vararg values: Any?) {
                super.onProgressUpdate(*values)
                Toast.makeText(
                    this@BusinessTripDetailActivity.applicationContext,
                    "Error Creating Pdf",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        GeneratingPdf(this).execute()
    }

    /**
     * The id is passed as a string extra under "BIT_ID", and request code 10 makes
     * onActivityResult reload this screen when the edit returns RESULT_OK.
     */
    private fun addEditBusinessTrip(bitId: Int?) {
        bitId?.toString()?.let { id ->
            Intent(this, BusinessTripAddEditActivity::class.java).also { intent ->
                intent.putExtra("BIT_ID", id)
                startActivityForResult(intent, 10)
            }
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the top-level MIME type from the URL's extension, for example ".../a.png" gives
     * "png", then "image/png", then "image"; an unknown or missing extension gives null.
     */
    private fun checkFileType(url: String) : String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        return mimeType?.substringBefore("/")
    }

    /**
     * Reformats a yyyy-MM-dd string as a weekday, day, month and year in the app's language.
     * SimpleDateFormat.parse throws on text it cannot read, so the fallback to the raw string only
     * covers a null result.
     */
    private fun getDate(date : String):String
    {
        val lang = AppInfo.getLanguage(this)
        val inputFormatVal = SimpleDateFormat("yyyy-MM-dd", Locale(lang))
        val valDate = inputFormatVal.parse(date)
        val simpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy", Locale(lang))
        return if (valDate != null)
            simpleDateFormat.format(valDate)
        else
            date
    }

    /**
     * Maps a verification status string to the number used by the history adapter. "REVISION" and
     * "NEED_REVISION" both give 4, and any unknown string gives 1.
     */
    private fun getStatusVerifyData(sts : String) : Int{

        return when (sts) {
            "REJECTED" -> 0
            "REVISION" -> 4
            "VERIFIED" -> 5
            "WAITING_VERIFICATION" -> 6
            "PENDING_APPROVAL" -> 7
            "NEED_REVISION" -> 4
            else -> 1
        }

    }

    /**
     * Produces "title : value" with only the title bold, for example "Type : Domestic" with its
     * first four characters bold; a null title or value gives an empty string.
     */
    private fun setSpannable(title : String?,value : String?) : SpannableString {
        var spanString = SpannableString("")
        if (title != null && value != null){
            spanString = SpannableString("$title : $value")
            spanString.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }

        return spanString
    }

}
