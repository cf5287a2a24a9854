/*
 * Shows the details of one overtime requisition, lets the assigned approver approve or reject it,
 * and downloads or previews its attachments. onCreate reads the requisition id from the launching
 * intent, sets up the downloader and calls refreshDetail, which asks the presenter for the detail
 * and the approval history. The presenter answers through fetchDetailResponse and
 * fetchHistoryResponse, which fill the views and share listApprover with the approval adapter. Row
 * 0 of that list is the requisition's own entry, built from approvalStatus, createdAt and
 * userName, which fetchDetailResponse sets. A confirmed approval or rejection goes to the
 * presenter, and dialogOK with tag true reloads the screen and marks the result as OK.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataHistoryOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DetailOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.EmpOvtRequisitionResponse
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import java.io.File

import kotlinx.android.synthetic.main.activity_detail_ovt_requisition.*

class OvtRequisitionDetailActivity : AppCompatActivity(), OvtRequisitionContract.View {
    // Stays null when the launching intent carries no "ovtReqId" string extra, and is then passed
    // to the presenter as null.
    private var ovtReqId: Int? = null

    // Cached from the detail response so fetchHistoryResponse can rebuild row 0 of listApprover.
    // Until the detail arrives these are null, and the rows fall back to 0 or "".
    private var approvalStatus: Int? = null
    private var createdAt: String? = null
    private var userName: String? = null

    private val presenter: OvtRequisitionPresenter by lazy {
        OvtRequisitionPresenter(this)
    }

    // Refilled from scratch on every detail response and handed to attchAdapter, so a refresh
    // never duplicates attachments.
    private var detailAttachment: ArrayList<AttachmentAnnouncement> = arrayListOf()
    private var attchAdapter: TaskAttchAdapter = TaskAttchAdapter()
    private var adapterApproval: ApprovalHistoryAdapter? = null
    // Backs adapterApproval directly. Changes made here are shown only after the matching notify
    // call on the adapter.
    private var listApprover: ArrayList<ApproverData> = arrayListOf()

    private var dialogAvi: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    // Starts at construction time, so taps on approve or reject within 300 ms of the activity
    // being created are ignored too.
    private var mLastClickTime: Long = System.currentTimeMillis()
    // Minimum delay between two taps on the approve/reject buttons
    private val CLICK_TIME_INTERVAL: Long = 300

    // Gives the top-level MIME type of a URL, e.g. ".../a.jpg" gives extension "jpg", then
    // "image/jpeg", then "image". It returns null when the extension is empty or unknown. Callers
    // encode spaces as %20 first, because the extension lookup only handles URL-safe file names.
    private fun checkFileType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mime = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        return mime?.substringBefore("/")
    }

    // Both requests use the same id. Called at start-up and again after a confirmed action in
    // dialogOK, so the screen shows the new status.
    private fun refreshDetail() {
        presenter.getOvtRequisitionDetail(ovtReqId)
        presenter.getOvtRequisitionHistory(ovtReqId)
    }

    // Binds listApprover to a vertical list. Adapter calls elsewhere are null-safe, so a callback
    // that comes before this runs only changes the list.
    private fun initRv() {
        rv_approval.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapterApproval = ApprovalHistoryAdapter(listApprover, 0, this)
        adapterApproval?.setOnItemClickListener( object : ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {

            }

        })
        rv_approval.adapter = adapterApproval
    }

    // Swaps the attachment row's icon for a spinner, posts a "Download in progress" notification,
    // then downloads url into dirPath/fileName. file is built from the same Documents/WMS folder
    // that the click handler passes as dirPath, so the FileProvider URI points at the file being
    // downloaded.
    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, view: View) {
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // The current time in milliseconds, cut to Int, gives each download its own notification
        // id. The later updates reuse it so they replace the same notification.
        val notifyId = System.currentTimeMillis().toInt()
        val directory = File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        val file = File(directory,fileName)
        val fileUri = FileProvider.getUriForFile(
                this,
                "com.solroren.lm.wmsmobile_file",
                file
        )
        // The MIME type comes from the provider for this URI, so the viewer intent can be built
        // before the file exists.
        val mime = contentResolver?.getType(fileUri)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(fileUri, mime)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // From API 23 the pending intent is also marked immutable. Request code 0 with
        // FLAG_UPDATE_CURRENT means later downloads update the intent that earlier notifications
        // point to.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        else {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val builder = NotificationCompat.Builder(this, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // From API 26 a notification needs a channel. The channel id must match the one given to
        // the builder, and creating a channel that already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.app_name)
            val channelDescription = getString(R.string.description)
            val notificationChannel = NotificationChannel("com.solroren.lm.wmsmobile", channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = channelDescription
            }
            val notificationManager = getSystemService(NotificationManager::class.java)

            notificationManager?.createNotificationChannel(notificationChannel)
        }

        NotificationManagerCompat.from(this).notify(notifyId, builder.build())
        PRDownloader.download(url, dirPath, fileName)
                .build()
                .setOnStartOrResumeListener {  }
                .setOnPauseListener {  }
                .setOnCancelListener {  }
                .setOnProgressListener {  }
                .start(object: OnDownloadListener {
                    // Reuses notifyId so the progress notification turns into "Download complete".
                    // It then opens the file with the same ACTION_VIEW intent that the
                    // notification carries.
                    override fun onDownloadComplete() {
                        builder.setContentText("Download complete")
                        NotificationManagerCompat.from(this@OvtRequisitionDetailActivity.applicationContext).notify(notifyId, builder.build())
                        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                        this@OvtRequisitionDetailActivity.startActivity(intent)
                    }

                    // The spinner is replaced by the error icon. The notification keeps its
                    // content intent, even though the file may be missing.
                    override fun onError(error: com.downloader.Error?) {
                        builder.setContentText("Download Error")
                        NotificationManagerCompat.from(this@OvtRequisitionDetailActivity.applicationContext).notify(notifyId, builder.build())
                        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                    }
                })

    }

    // Sends status 3 for an approval with no remark, and status 0 for a rejection with the remark
    // typed in the reject dialog.
    private fun setApproval(isReject: Boolean, remark: String?) {
        var sts = 3
        if (isReject) {
            sts = 0
        }

        presenter.getOvtRequisitionApproval(ovtReqId, sts, remark)
    }

    // Must run before requestDownload, so onCreate calls it first. Both timeouts are 30 seconds.
    // The VM policy is replaced with an empty one, so StrictMode VM checks are no longer applied
    // in this process.
    private fun setPRDownloader() {
        val config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30_000)
                .setConnectTimeout(30_000)
                .build()

        PRDownloader.initialize(this, config)

        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
    }

    // Not cancelable by touching outside, so the user must pick a button. "Yes" sends the approval
    // and closes the dialog, and the result arrives later through the presenter's callbacks.
    private fun showDialogApprove() {
        val builder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnCancel = view.findViewById<Button>(R.id.btn_no)
        val btnYes = view.findViewById<Button>(R.id.btn_yes)
        val loading = view.findViewById<ProgressBar>(R.id.loading_yes)
        builder.setView(view)
        builder.setCancelable(false)
        dialogApprove = builder.create()
        dialogApprove?.run {
            window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        dialogApprove?.show()

        btnCancel.setOnClickListener {
            dialogApprove?.cancel()
        }

        btnYes.setOnClickListener {
            setApproval(false, null)
            dialogApprove?.dismiss()
        }
    }

    // The remark is trimmed and must not be blank. Otherwise a toast is shown and the dialog stays
    // open, so the rejection is sent only with a remark.
    private fun showDialogReject() {
        val builder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.dialog_reject, null)
        val btnCancel = view.findViewById<Button>(R.id.btn_no)
        val btnYes = view.findViewById<Button>(R.id.btn_yes)
        val loading = view.findViewById<ProgressBar>(R.id.loading_yes)
        val remarkReject = view.findViewById<EditText>(R.id.remark_reject)

        builder.setView(view)
        builder.setCancelable(false)
        dialogReject = builder.create()
        dialogReject?.run {
            window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        dialogReject?.show()

        btnCancel.setOnClickListener {
            dialogReject?.cancel()
        }

        btnYes.setOnClickListener {
            val remark: String = remarkReject.text.toString().trim()
            if (remark.isNotBlank()) {
                setApproval(true, remark)
                dialogReject?.dismiss()
            } else {
                showToast("Remark can't be empty")
            }
        }
    }

    // Wraps the base context before the activity is created, so resources resolve in the language
    // chosen by AppInfo.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    // Shows a one-button message dialog that can't be dismissed by touching outside. It is skipped
    // while the activity is finishing, to avoid showing a window for a dying activity. When tag is
    // true, the OK button reloads the detail and history and sets RESULT_OK, so the screen that
    // opened this one can reload.
    @SuppressLint("RestrictedApi", "InflateParams")
    override fun dialogOK(message: String, tag: Boolean) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)

        //Inflate the dialog layout
        val view = layoutInflater.inflate(R.layout.dialog_ok, null)
        val iv_ok_wrapper = view.findViewById<RelativeLayout>(R.id.iv_ok_wrapper)
        builder.setCancelable(false)

        // The dialog view gets 25 px of inset on the left and right and 20 px on the top and
        // bottom.
        builder.setView(view, 25, 20, 25, 20)

        dialogOK = builder.create()
        dialogOK?.let { dialog ->
            dialog.window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        if (!isFinishing) {
            dialogOK?.show()
        }

        view.run {
            findViewById<TextView>(R.id.tvMessage).text = message
            iv_ok_wrapper.visibility = View.GONE
            findViewById<Button>(R.id.btn_yes).setOnClickListener {
                dialogOK?.dismiss()
                if (tag){
                    refreshDetail()
                    setResult(Activity.RESULT_OK)
                }
            }
        }
    }

    override fun dismissButtonDialog() {
        super.dismissButtonDialog()
    }

    // A null response changes nothing. Empty description, reason or impact text is shown as "-".
    // This method also sets approvalStatus, createdAt and userName for the approver rows, and
    // decides whether the approve/reject bar is shown.
    @SuppressLint("SetTextI18n")
    override fun fetchDetailResponse(b: DetailOvtRequisitionResponse?) {
        if (b != null) {
            tvRequestedBy.text = b.data.created_by_name
            tvRequestedFor.text = b.data.u_name
            tvDate.text = DateUtils.parse(b.data.overtime_date, "yyyy-MM-dd", "EEEE, dd MMMM yyyy")
            tvDescription.text = if(b.data.description == "") "-" else b.data.description
            tvReason.text = if(b.data.reason == "") "-" else b.data.reason
            tvImpact.text = if(b.data.negative_impact != "") b.data.negative_impact else "-"
            tvSubmitDate.text = DateUtils.parse(b.data.created_at, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy")

            approvalStatus = b.data.approval_status
            createdAt = DateUtils.parse(b.data.created_at, "yyyy-MM-dd HH:mm:ss", "E, dd MMM yyyy")
            userName = b.data.created_by_name

            // maximum_hour is expected as "HH:mm", e.g. "02:30" gives "02 hour 30 minutes". A
            // value without ":" makes calcHour[1] throw, which is caught, and the duration text is
            // left unchanged.
            try {
                val calcHour = b.data.maximum_hour.split(":")
                tvDuration.text = calcHour[0] + " hour " + calcHour[1] + " minutes"
            }catch (e:Exception) {

            }


            // Each attachment gets its URL from base_img_url plus its file name. The click
            // listener is set again on every response, so it always reads the newest response.
            if(b.attachments.isNotEmpty()) {
                tv_ovt_req_attachment.visibility = View.VISIBLE
                rv_ovt_req_attachment.visibility = View.VISIBLE

                detailAttachment.clear()
                b.attachments.forEach {
                    detailAttachment.run {
                        add(
                                AttachmentAnnouncement(
                                        getString(R.string.see_attachment),
                                        it.file_name,
                                        it.id,
                                        b.base_img_url + it.file_name,
                                        false
                                )
                        )
                    }
                }
                rv_ovt_req_attachment.visibility = View.VISIBLE
                rv_ovt_req_attachment.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                rv_ovt_req_attachment.adapter = attchAdapter
                attchAdapter.setList(detailAttachment)
                attchAdapter.notifyDataSetChanged()
                attchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                    override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                        // The local file name is the part before the first "/", e.g. "scan.pdf"
                        // stays "scan.pdf". The Documents/WMS folder is created if it is missing,
                        // and both branches give the same path.
                        val filename = item.file_name_real.substringBefore("/")
                        val urlFile = item.url
                        val file = File(this@OvtRequisitionDetailActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                        val path = if (!file.exists()) {
                            file.mkdirs()
                            "${this@OvtRequisitionDetailActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                        }
                        else
                            "${this@OvtRequisitionDetailActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"

                        val ext = filename.substringAfterLast(".")
                        requestDownload(urlFile, path, filename, ext, view)
                    }

                    // Collects the image-type URLs among all attachments, with spaces encoded,
                    // then finds the tapped one. If the tapped item is not in that list, indexOf
                    // gives -1. The list goes to the slider as JSON.
                    override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                        val intentImage =
                                Intent(this@OvtRequisitionDetailActivity, ImageSliderActivity::class.java)

                        val listImage = mutableListOf<String>()
                        if (b.attachments.isNotEmpty()) {
                            b.attachments.forEach { attachment ->
                                val ext = checkFileType((b.base_img_url + attachment.file_name).replace(" ", "%20"))
                                if (ext == "image")
                                    listImage.add((b.base_img_url + attachment.file_name).replace(" ", "%20"))
                            }
                        }
                        val index = listImage.indexOf(item.url.replace(" ", "%20"))
                        intentImage.putExtra("images", Gson().toJson(listImage))
                        intentImage.putExtra("index", index)
                        this@OvtRequisitionDetailActivity.startActivity(intentImage)
                        overridePendingTransition(0, 0)

                    }

                    override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {}

                })
            } else {
                tv_ovt_req_attachment.visibility = View.GONE
                rv_ovt_req_attachment.visibility = View.GONE
            }

            // Row 0 always holds the requisition's own entry. If history rows already exist it is
            // overwritten in place. Otherwise it is inserted, so a later history response still
            // finds it first.
            if(listApprover.isNotEmpty()) {
                listApprover[0] = ApproverData(
                    getString(R.string.overtime_requisition),
                    createdAt ?: "",
                    "",
                    approvalStatus ?: 0,
                    userName ?: "",
                    PrefsHelperB.accountId!!.toInt(),
                    false
                )
                adapterApproval?.notifyItemChanged(0)
            } else {
                listApprover.add(ApproverData(
                    getString(R.string.overtime_requisition),
                    createdAt ?: "",
                    "",
                    approvalStatus ?: 0,
                    userName ?: "",
                    PrefsHelperB.accountId!!.toInt(),
                    false
                ))
                adapterApproval?.notifyItemInserted(0)
            }

            // Approval view
            if(b.data.approval_status == 1 && b.data.approve_by.toString() == PrefsHelperB.accountId!!) {
                approvalContainer.visibility = View.VISIBLE
                // Converts 100 dp to pixels, rounded, so the bar doesn't cover the end of the
                // scroll content. For example, density 2.0 gives 200.5, which becomes 200.
                val height = (100 * resources.displayMetrics.density + 0.5f).toInt()
                linearScroll.setPadding(0,0,0, height)
                // Both buttons share mLastClickTime. A second tap on either within 300 ms of the
                // last accepted one is ignored, so two quick taps open only one dialog.
                approvedButton.setOnClickListener {
                    val actualTime = System.currentTimeMillis()
                    if (actualTime - mLastClickTime < CLICK_TIME_INTERVAL){
                        return@setOnClickListener
                    }
                    mLastClickTime = actualTime

                    showDialogApprove()
                }

                rejectButton.setOnClickListener {
                    val actualTime = System.currentTimeMillis()
                    if (actualTime - mLastClickTime < CLICK_TIME_INTERVAL){
                        return@setOnClickListener
                    }
                    mLastClickTime = actualTime

                    showDialogReject()
                }
            }
            else {
                approvalContainer.visibility = View.GONE
                linearScroll.setPadding(0,0,0,0)
            }



        }
    }

    override fun fetchEmployeeResponse(response: EmpOvtRequisitionResponse?) {
        super.fetchEmployeeResponse(response)
    }

    // A null or empty history leaves the list as it is. Otherwise the list is rebuilt as the
    // requisition row followed by one row per history entry, in the order received. For example,
    // two entries give three rows. Missing fields become "" or 0.
    override fun fetchHistoryResponse(dataHistory: List<DataHistoryOvtRequisition>?) {
        if (!dataHistory.isNullOrEmpty()) {
            listApprover.clear()

            // Uses the values cached by fetchDetailResponse. If the history arrives first, this
            // row shows the fallbacks until the detail response replaces row 0.
            listApprover.add(ApproverData(
                getString(R.string.overtime_requisition),
                createdAt ?: "",
                "",
                approvalStatus ?: 0,
                userName ?: "",
                PrefsHelperB.accountId!!.toInt(),
                false
            ))

            // History rows pass true as the last argument, while the requisition row passes false.
            dataHistory.forEach { data ->
                listApprover.add(
                    ApproverData(
                        getString(R.string.overtime),
                        data.created_at ?: "",
                        data.reason ?: "",
                        data.approval_status ?: 0,
                        data.u_name ?: "",
                        data.created_by ?: 0,
                        true
                    )
                )

                if (data.approval_status == 0 || data.approval_status == 4 || data.approval_status == null) {
                }
            }
            adapterApproval?.notifyDataSetChanged()
        }

    }

    override fun fetchIndexResponse(list: List<DataOvtRequisition>, code: String) {
        super.fetchIndexResponse(list, code)
    }

    override fun fetchValidateOTLimit(data: Any) {
        super.fetchValidateOTLimit(data)
    }

    // Dismisses only the dialog most recently stored in dialogAvi, and only while it is showing.
    override fun hideLoadingDialog() {
        dialogAvi?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    override fun hideProgress() {
        super.hideProgress()
    }

    // The id comes as a String extra and is turned into an Int. The downloader is configured
    // before any attachment can be tapped. The detail and history are requested before initRv
    // attaches the adapter.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_ovt_requisition)
        if (intent != null && intent.extras != null) {
            if (intent.extras?.getString("ovtReqId")?.toInt() != null) {
                ovtReqId = intent.extras?.getString("ovtReqId")?.toInt()
            }
        }
        detail_buttonBack.setOnClickListener {
            finish()
        }

        setPRDownloader()
        refreshDetail()
        initRv()
    }


    // Builds a new progress dialog on every call and stores it in dialogAvi. The dialog is not
    // cancelable, and it is not shown once the activity is finishing.
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        val avi = view.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(view)

        dialogAvi = builder.create()
        dialogAvi?.run {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialogAvi?.setCancelable(false)

        if (!isFinishing) {
            dialogAvi?.show()
        }

        // Starts the indicator's animation inside the dialog.
        avi?.show()
    }

    override fun showProgress() {
        super.showProgress()
    }

    // Short toasts, used here for the empty-remark warning.
    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun snackLong(msg: String) {
        super.snackLong(msg)
    }
}
