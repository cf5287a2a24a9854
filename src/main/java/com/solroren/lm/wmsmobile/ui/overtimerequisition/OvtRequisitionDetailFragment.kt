/*
 * Shows one overtime requisition in detail and lets the assigned approver approve or reject it.
 * Both setup paths call refreshDetail once, which asks the presenter for the detail and the
 * history; the presenter answers through fetchDetailResponse and fetchHistoryResponse. Those two
 * callbacks fill the labels, the attachment strip and the shared listApprover, whose row 0 always
 * stands for the request itself. Tapping an attachment either opens image URLs in
 * ImageSliderActivity or downloads the file with PRDownloader and reports progress in a
 * notification. Approve or reject goes through a dialog to setApproval, and the presenter's result
 * comes back through dialogOK.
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
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataHistoryOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DetailOvtRequisitionResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.android.synthetic.main.dialog_ok.view.btn_yes
import kotlinx.android.synthetic.main.fragment_detail_ovt_requisition.view.*

import java.io.File

@Suppress("PopupMenuXml", "MemberVisibilityCanBePrivate")
class OvtRequisitionDetailFragment : BaseFragment(), OvtRequisitionContract.View {

    private lateinit var rootView: View
    /**
     * Read from the "ovtReqId" argument in onCreateView; passed unchanged to every presenter call.
     */
    private var ovtReqId: Int? = null

    private var dialogAvi: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    /**
     * approvalStatus, createdAt and userName are cached from the detail response so that
     * fetchHistoryResponse can rebuild row 0 even though it receives only history entries.
     */
    private var approvalStatus: Int? = null
    private var createdAt: String? = null
    private var userName: String? = null
    /**
     * Shared guard for onViewCreated and setUserVisibleHint, so setup runs only once, whichever of
     * the two fires first.
     */
    private var hasLoadedOnce = false

    lateinit var mActivity: Activity

    private val presenter: OvtRequisitionPresenter by lazy {
        OvtRequisitionPresenter(this)
    }

    private var isFirst: Boolean? = true
    /**
     * Reused across detail refreshes: it is cleared before being refilled, so attachments are not
     * duplicated.
     */
    private var detailAttachment: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attchAdapter = TaskAttchAdapter()
    /**
     * Backing list owned by adapterApproval. Row 0 is the request itself and the later rows are
     * history entries, so changes must be followed by the matching notify call.
     */
    private var listApprover = ArrayList<ApproverData>()

    // Debounce for the approve/reject buttons
    private var mLastClickTime: Long = System.currentTimeMillis()
    /**
     * One timestamp serves both buttons. A tap on either button within 300 ms of the last accepted
     * tap is dropped. Because mLastClickTime starts at construction time, taps in the first 300 ms
     * are also dropped.
     */
    private val CLICK_TIME_INTERVAL: Long = 300

    private var adapterApproval: ApprovalHistoryAdapter? = null


    /**
     * Maps a URL's extension to the top-level MIME type. For example, ".../photo.jpg" gives "jpg",
     * then "image/jpeg", then "image". An unknown extension gives null.
     */
    private fun checkFileType(url: String): String? {

        val mimeType: String?
        mimeType = if (MimeTypeMap.getFileExtensionFromUrl(url) != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(url)
            )
        } else {
            null
        }

        return mimeType?.substringBefore("/")
    }

    /**
     * Fires both requests back to back. Their responses may arrive in either order, which is why
     * row 0 is built defensively in both callbacks.
     */
    private fun refreshDetail() {
        presenter.getOvtRequisitionDetail(ovtReqId)
        presenter.getOvtRequisitionHistory(ovtReqId)
    }

    @SuppressLint("SetTextI18n")
    override fun fetchDetailResponse(b: DetailOvtRequisitionResponse?) {
        // A null response leaves every view as it was.
        if (b != null) {
            rootView.tvRequestedBy.text = b.data.created_by_name
            rootView.tvRequestedFor.text = b.data.u_name
            rootView.tvDate.text =
                DateUtils.parse(b.data.overtime_date, "yyyy-MM-dd", "EEEE, dd MMMM yyyy")
            // An empty string is shown as "-". A null value is not caught by this comparison.
            rootView.tvDescription.text =
                if (b.data.description == "") "-" else b.data.description
            rootView.tvReason.text =
                if (b.data.reason == "") "-" else b.data.reason
            rootView.tvImpact.text =
                if (b.data.negative_impact != "") b.data.negative_impact else "-"
            rootView.tvSubmitDate.text = DateUtils.parse(
                b.data.created_at,
                "yyyy-MM-dd HH:mm:ss",
                "dd MMM yyyy"
            )

            approvalStatus = b.data.approval_status
            // A different pattern from tvSubmitDate: the weekday is kept here for the approval
            // history row.
            createdAt = DateUtils.parse(b.data.created_at, "yyyy-MM-dd HH:mm:ss", "E, dd MMM yyyy")
            userName = b.data.created_by_name

            // "02:30" gives "02 hour 30 minutes". A value without a colon throws IndexOutOfBounds,
            // which is swallowed, so tvDuration keeps its previous text.
            try {
                val hhmm = b.data.maximum_hour.split(":")
                rootView.tvDuration.text = "${hhmm[0]} hour ${hhmm[1]} minutes"

            } catch (e: Exception) {

            }



            if (b.attachments.isNotEmpty()
            ) {
                rootView.tv_ovt_req_attachment.visibility = View.VISIBLE
                rootView.rv_ovt_req_attachment.visibility = View.VISIBLE

                detailAttachment.clear()

                // Each attachment URL is base_img_url joined to the file name with no separator,
                // so base_img_url must end with a slash.
                for (o in b.attachments) {
                    detailAttachment.add(
                        AttachmentAnnouncement(
                            activity?.getString(R.string.see_attachment),
                            o.file_name,
                            o.id,
                            b.base_img_url+o.file_name,
                            false
                        )
                    )
                }

                rootView.rv_ovt_req_attachment.visibility = View.VISIBLE
                rootView.rv_ovt_req_attachment.layoutManager =
                    LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
                rootView.rv_ovt_req_attachment.adapter = attchAdapter
                attchAdapter.setList(detailAttachment)
                attchAdapter.notifyDataSetChanged()
                // The listener is replaced on every refresh. It captures this response b, so taps
                // always use the latest attachment list.
                attchAdapter.setOnItemClickListener(object :
                    TaskAttchAdapter.OnItemClickListener {

                    override fun onClickImage(
                        view: View,
                        item: AttachmentAnnouncement,
                        position: Int
                    ) {
                        val intentImg = Intent(mActivity, ImageSliderActivity::class.java)
                        val list = ArrayList<String>()

                        // Builds the slider list from image attachments only. Spaces become %20
                        // both here and in the indexOf lookup below, so the two strings match.
                        if (b.attachments.isNotEmpty()) {
                            for (onAttachment in b.attachments) {
                                if (checkFileType((b.base_img_url+onAttachment.file_name).replace(" ","%20")) == "image") {
                                    list.add((b.base_img_url+onAttachment.file_name).replace(" ","%20"))

                                }
                            }
                        }

                        // A non-image item gives -1, and -1 is passed as the index unchanged.
                        val imageAt = list.indexOf(item.url.replace(" ", "%20"))

                        intentImg.putExtra("images", Gson().toJson(list))
                        intentImg.putExtra("index", imageAt)
                        startActivity(intentImg)

                        activity?.overridePendingTransition(0, 0)
                    }

                    override fun onClickAttachment(
                        view: View,
                        item: AttachmentAnnouncement,
                        position: Int
                    ) {
                        var attachmentName = item.file_name_real
                        // Keeps only the text before the first slash; a name with no slash is kept
                        // whole.
                        attachmentName = attachmentName.substringBefore("/")
                        val url = item.url
                        var dirPath = ""

                        // "report.pdf" gives "pdf". A name without a dot is returned whole.
                        val extension = attachmentName.substringAfterLast(".")

                        val dir = File(
                            mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                            "WMS"
                        )
                        // Both branches set the same path; the branch only decides whether the
                        // folder must be created first.
                        if (!dir.exists()) {
                            dir.mkdirs()
                            dirPath =
                                "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                        } else {
                            dirPath =
                                "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                        }

                        requestDownload(url, dirPath, attachmentName, extension, view)

                    }

                    override fun onClickRemove(
                        view: View,
                        item: AttachmentAnnouncement,
                        position: Int
                    ) {
                    }

                })
            } else {
                rootView.tv_ovt_req_attachment.visibility = View.GONE
                rootView.rv_ovt_req_attachment.visibility = View.GONE
            }

            // If history already arrived, row 0 is overwritten in place so history rows are kept.
            // Otherwise the request row is inserted first. The `?.` calls allow for the adapter
            // not existing yet.
            if(listApprover.isNotEmpty()){
                // PrefsHelperB.accountId must be a non-null numeric string, or the `!!` or toInt
                // throws.
                listApprover.set(0, ApproverData(activity?.getString(R.string.overtime_requisition), createdAt?:"", "", approvalStatus?:0, userName?:"", PrefsHelperB.accountId!!.toInt(), false))
                adapterApproval?.notifyItemChanged(0)
            }else{
                listApprover.add(ApproverData(activity?.getString(R.string.overtime_requisition), createdAt?:"", "", approvalStatus?:0, userName?:"", PrefsHelperB.accountId!!.toInt(), false))
                adapterApproval?.notifyItemInserted(0)

            }

            // The action bar appears only while approval_status is 1 and approve_by equals the
            // logged-in account id, compared as strings.
            if(b.data.approval_status == 1) {
                if (b.data.approve_by.toString() == PrefsHelperB.accountId!!) {
                    rootView.approvalContainer.visibility = View.VISIBLE
                    // Adds bottom padding of 100 dp in pixels so the content can scroll clear of
                    // the bar. At density 2.0 this is 100*2+0.5 = 200.5, truncated to 200 px.
                    rootView.linearScroll.setPadding(
                        0,
                        0,
                        0,
                        (100 * resources.displayMetrics.density + 0.5f).toInt()
                    )

                    rootView.approvedButton.setOnClickListener {
                        val currentClickTime = System.currentTimeMillis()
                        if (currentClickTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                            return@setOnClickListener
                        }
                        mLastClickTime = currentClickTime

                        showDialogApprove()
                    }
                    rootView.rejectButton.setOnClickListener {
                        val currentClickTime = System.currentTimeMillis()
                        if (currentClickTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                            return@setOnClickListener
                        }
                        mLastClickTime = currentClickTime

                        showDialogReject()

                    }
                    // Returns early so the hide branch below does not undo the bar.
                    return
                }
            }

            // Reached for any other status or approver, and also clears padding left by an earlier
            // refresh.
            rootView.approvalContainer.visibility = View.GONE
            rootView.linearScroll.setPadding(0, 0, 0, 0)




        }

    }

    private fun initRv() {
        rootView.rv_approval.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        // Wraps the same listApprover instance, so later list edits only need notify calls, not a
        // new adapter.
        adapterApproval = ApprovalHistoryAdapter(listApprover, 0, mActivity)
        adapterApproval?.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {
            }
        })
        rootView.rv_approval.adapter = adapterApproval

    }

    private fun requestDownload(
        url: String,
        dirPath: String,
        fileName: String,
        ext: String,
        view: View
    ) {
        val debugPri = url + ", " + dirPath + ", " + fileName + ", " + ext
        val progressBar = view.findViewById<ProgressBar>(R.id.fileDownloadLoading)
        val progressBarSuccess = view.findViewById<ImageView>(R.id.fileDownloadSuccess)
        val progressBarError = view.findViewById<ImageView>(R.id.fileDownloadError)
        val icon = view.findViewById<ImageView>(R.id.fileAttachmentIcon)

        progressBar.visibility = View.VISIBLE
        progressBarSuccess.visibility = View.GONE
        progressBarError.visibility = View.GONE
        icon.visibility = View.GONE

        // Notification id comes from the low 32 bits of the current time, so successive downloads
        // usually post separate notifications.
        val id = System.currentTimeMillis().toInt()
        lateinit var builder: NotificationCompat.Builder

        val dir = File(
            mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
            "WMS"
        )
        val i = File(dir, fileName)

        // The authority string must match a FileProvider declared for it, or getUriForFile throws
        // IllegalArgumentException. The file need not exist yet.
        val photoURI: Uri = FileProvider.getUriForFile(
            mActivity,
            "com.solroren.lm.wmsmobile_file",
            i
        )

        // The type is resolved from the file name before the download has written anything.
        val fileType = activity?.contentResolver?.getType(photoURI)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(photoURI, fileType)
        // Grants the opening app read access to the content URI; without it the viewer cannot read
        // the file.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION


        // Request code 0 is shared by every download, and FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same request.
        val pendingIntent = PendingIntent.getActivity(
            mActivity, 0,
            intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The channel id here must equal the id of the channel created below for the notification
        // to show on API 26+.
        builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName.toString())
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = activity?.getString(R.string.app_name)
            val descriptionText = activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Creating a channel that already exists with the same id is allowed, so repeated
            // downloads do not fail here.
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager? =
                activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        // Posts the "in progress" notification before the download starts; both callbacks below
        // re-post under the same id to update it.
        with(NotificationManagerCompat.from(mActivity)) {
            notify(id, builder.build())
        }

        // Files are saved under the same WMS folder that the FileProvider URI points to, so the
        // finished file can be opened by intent.
        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {
            }
            .setOnPauseListener {
            }
            .setOnCancelListener {
            }
            .setOnProgressListener {
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    builder.setContentText("Download complete")
                    with(NotificationManagerCompat.from(mActivity)) {
                        notify(id, builder.build())
                    }
                    // These views belong to the tapped item view captured when the download
                    // started. If the list is rebound, they may now show another item.
                    progressBar.visibility = View.GONE
                    progressBarSuccess.visibility = View.VISIBLE

                    // Opens the file only while the fragment is attached, because startActivity on
                    // a detached fragment throws.
                    if (isAdded) {
                        startActivity(intent)
                    }
                }

                override fun onError(error: Error?) {
                    builder.setContentText("Download Error")
                    with(NotificationManagerCompat.from(mActivity)) {
                        notify(id, builder.build())
                    }
                    progressBar.visibility = View.GONE
                    progressBarError.visibility = View.VISIBLE
                }
            })
    }

    /**
     * Reject sends action 0 and approve sends action 3. The remark is null for approvals.
     */
    private fun setApproval(
        isReject: Boolean, remark: String?
    ) {
        var u_action = 3
        if (isReject) {
            u_action = 0
        }
        presenter.getOvtRequisitionApproval(ovtReqId, u_action, remark)
    }

    override fun fetchHistoryResponse(dataHistory: List<DataHistoryOvtRequisition>?) {
        // Null or empty history leaves the list as it is, keeping the single request row from the
        // detail response.
        if (!dataHistory.isNullOrEmpty()) {
            listApprover.clear()

            //add first item
            listApprover.add(ApproverData(activity?.getString(R.string.overtime_requisition), createdAt?:"", "", approvalStatus?:0, userName?:"", PrefsHelperB.accountId!!.toInt(), false))

            for (i in dataHistory) {
                listApprover.add(
                    ApproverData(
                        activity?.getString(R.string.overtime),
                        i.created_at?:"",
                        i.reason?:"",
                        i.approval_status?:0,
                        i.u_name?:"",
                        i.created_by?:0,
                        true
                    )
                )

            }

            // A full refresh is needed because the row count may have changed.
            adapterApproval?.notifyDataSetChanged()

        }
    }


    private fun setPRDownloader() {
        // Timeouts are 30 seconds for both connect and read.
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30_000)
            .setConnectTimeout(30_000)
            .build()
        // Runs once per fragment through the hasLoadedOnce guard, before any download can start.
        PRDownloader.initialize(mActivity, config)

        // Replaces the process-wide VM policy with one built from an empty builder.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
    }

    @Suppress("SENSELESS_COMPARISON")
    private fun showDialogApprove() {
        val builder = AlertDialog.Builder(mActivity)
        val view: View = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnNo: Button = view.findViewById(R.id.btn_no)
        val btnYes: Button = view.findViewById(R.id.btn_yes)
        val loadingYes: ProgressBar = view.findViewById(R.id.loading_yes)

        builder.setView(view)
        builder.setCancelable(false)
        dialogApprove = builder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Cancelable is false, so the dialog closes only through its two buttons.
        dialogApprove?.show()
        btnNo.setOnClickListener {
            dialogApprove?.cancel()

        }
        btnYes.setOnClickListener {

            // Closes at once after requesting approval; the result is reported later through
            // dialogOK.
            setApproval(false, null)

            dialogApprove?.dismiss()

        }
    }
    
    private fun showDialogReject() {
        val builder = AlertDialog.Builder(mActivity)
        val view: View = layoutInflater.inflate(R.layout.dialog_reject, null)
        val btnNo: Button = view.findViewById(R.id.btn_no)
        val btnYes: Button = view.findViewById(R.id.btn_yes)
        val loadingYes: ProgressBar = view.findViewById(R.id.loading_yes)
        val remark: EditText = view.findViewById(R.id.remark_reject)

        builder.setView(view)
        builder.setCancelable(false)
        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogReject?.show()
        btnNo.setOnClickListener {
            dialogReject?.cancel()

        }
        btnYes.setOnClickListener {

            // The trimmed remark is required. The dialog stays open on empty input so the user can
            // fix it.
            if(remark.text.toString().trim().isNotBlank()){

                setApproval(true, remark.text.toString().trim())

                dialogReject?.dismiss()

            }else{
                showToast("Remark can't be empty")
            }

        }
    }


    @SuppressLint("RestrictedApi", "InflateParams")
    override fun dialogOK(message: String, tag: Boolean) {
        val builder = AlertDialog.Builder(mActivity, R.style.ActionThemeDialog)
        val view: View = layoutInflater.inflate(R.layout.dialog_ok, null)
        val wrapper: RelativeLayout = view.findViewById(R.id.iv_ok_wrapper)

        builder.setCancelable(false)
        // Inset of 25 and 20 pixels around the custom view.
        builder.setView(view, 25, 20, 25, 20)

        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Shows only while the host activity is not finishing. The message is still set on the
        // view below either way.
        if (activity?.isFinishing() == false) {
            dialogOK?.show()
        }

        view.findViewById<TextView>(R.id.tvMessage).text = message
        wrapper.visibility = View.GONE
        view.btn_yes.setOnClickListener {
            dialogOK?.dismiss()
            // A true tag refreshes the detail and history. It also marks the host activity's
            // result as RESULT_OK for whoever started it.
            if (tag) {
                refreshDetail()
                activity?.setResult(Activity.RESULT_OK)
            }
        }
    }

    override fun showToast(message: String) {
        // No toast when detached, because there is no context to use.
        activity?.let {
            Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
        }
    }



    /**
     * Each call builds a new dialog and overwrites dialogAvi, so hideLoadingDialog dismisses only
     * the most recent one.
     */
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(mActivity)
        val view: View = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressBar: AVLoadingIndicatorView = view.findViewById(R.id.progressBar)

        builder.setView(view)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)

        if (activity?.isFinishing() == false) {
            dialogAvi?.show()
        }
        progressBar.show()

    }

    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi?.isShowing() == true) {
            if (dialogAvi != null) {
                dialogAvi?.dismiss()
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the host context is not an Activity. Other methods rely on
        // mActivity being set from here on.
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =
            inflater.inflate(R.layout.fragment_detail_ovt_requisition, container, false)

        val bundle = this.arguments
        if (bundle != null) {
            // getInt returns 0 when the key is missing, so a missing id is sent as 0.
            ovtReqId = bundle.getInt("ovtReqId")
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // isFirst is initialised to true, so only hasLoadedOnce actually limits this to one run.
        if (isFirst == true) {
            if (!hasLoadedOnce) {
                hasLoadedOnce = true
                setPRDownloader()
                refreshDetail()
                initRv()
            }
        }
    }

    /**
     * Covers pager hosts that set visibility hints. isVisible requires the view to be attached, so
     * rootView is ready when setup runs here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisible && isVisibleToUser) {
            if (!hasLoadedOnce) {
                hasLoadedOnce = true
                setPRDownloader()
                refreshDetail()
                initRv()
            }
        }
    }
}
