/*
 * Shows one business trip request and lets the assigned approver approve it, reject it or send it
 * back for revision. Loading runs once, from onViewCreated or setUserVisibleHint, and asks the
 * presenter for the request detail and its revision history by bitId. The contract callbacks
 * resolveApiShow and resolveApiHistory then fill the layout, the lists and their adapters, and
 * store the ids, status and currentData that later actions read. Approve, reject and revise build
 * payloads from currentData and the stored prefs, send them through the presenter, and on success
 * reload the detail and set RESULT_OK on the host activity. Attachments open in an image screen or
 * download into the app's Documents/WMS folder with a notification, and the PDF button renders the
 * shown response into that folder on a background task.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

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
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.HistoryBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ShowBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.VerifyDataBusinessTrip
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentAdapter
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripDetailAdapter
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

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds the state of the shown request between the show callback and the later user actions: ids,
 * status, names and currentData are overwritten on each successful show result and read by the
 * approve, reject, revise and edit paths, so those actions always work on the last loaded copy.
 */
@SuppressLint("DefaultLocale")
class BusinessTripDetailFragment : BaseFragment(), BusinessTripContract.View {

    /**
     * Rows for the approval list: the requester row comes first, then one row per approver.
     * setApprover clears and rebuilds it on every show result, so it never holds rows from an
     * earlier load.
     */
    private var listApprover = ArrayList<ApproverData>()
    /**
     * The request's bit_status from the last show result, null before the first one. It decides
     * whether the approve, reject and revise buttons appear and whether verification rows pass the
     * requester id for editing.
     */
    private var approvalStatus: Int? = null
    private var createdAt: String? = null
    private var userName: String? = null
    /**
     * Starts as the "bitId" argument and is replaced by data.id on each show result; refreshDetail
     * sends nothing while it is null.
     */
    private var bitId: Int? = null
    /**
     * Read from the "isApproval" argument; true hides the PDF download button in onCreateView.
     */
    private var isApproval = false
    private var adapter: BusinessTripDetailAdapter? = null
    /**
     * Checked with hasLoadedOnce in onViewCreated; nothing in this class sets it to anything but
     * true, so hasLoadedOnce alone decides whether loading runs there.
     */
    private var isFirst: Boolean? = true
    /**
     * Built with this fragment as its view, and used for the show, history, status change and
     * revision requests.
     */
    private val presenter = BusinessTripPresenter(this)
    private lateinit var rootView: View
    /**
     * Rows for the revision history list, cleared and rebuilt by resolveApiHistory when the
     * history has entries.
     */
    private var listRevision = ArrayList<ApproverData>()
    /**
     * Rows for the verification list, cleared and rebuilt by setVerifyData when verify_data has
     * entries.
     */
    private var listVerifyData = ArrayList<ApproverData>()
    /**
     * Adapter for the verification attachments; it is reused across loads and fed from
     * verAttachment, which is cleared before each refill.
     */
    private var attchAdapter = AttachmentAdapter()
    private var verAttachment = ArrayList<AttachmentAnnouncement>()
    /**
     * Adapter for the supporting documents, fed from supAttachment in the same clear-and-refill
     * way as the verification attachments.
     */
    private var supportDocumentAdapter = AttachmentAdapter()
    private var supAttachment = ArrayList<AttachmentAnnouncement>()
    /**
     * Only the most recent loading dialog is kept, so each showLoadingProgress call must be paired
     * with a hideLoadingProgress before the next one.
     */
    private var dialogAvi: AlertDialog? = null
    private var adapterApproval: ApprovalHistoryAdapter? = null
    private var adapterRevision: ApprovalHistoryAdapter? = null
    private var adapterVerifyData: ApprovalHistoryAdapter? = null
    /**
     * Shared by the approve, reject and revise buttons, so a tap on any of them blocks the others
     * for CLICK_TIME_INTERVAL; it starts at construction time, so taps within 300 ms of creation
     * are ignored too.
     */
    private var mLastClickTime = System.currentTimeMillis()
    /**
     * Minimum gap in milliseconds between two accepted taps on the approval buttons.
     */
    private val CLICK_TIME_INTERVAL: Long = 300
    /**
     * bit_by of the shown request; handed to the approval adapter, and to the verification adapter
     * only when the status allows editing.
     */
    private var accIdRequest: Int? = null
    /**
     * Set by whichever of onViewCreated or setUserVisibleHint runs the first load, so the
     * requests, downloader setup and layout manager happen once per fragment instance.
     */
    private var hasLoadedOnce = false
    /**
     * Set in onAttach; every method that uses it assumes the fragment is attached.
     */
    lateinit var mActivity: Activity
    /**
     * The last successful show data; changeStatusBusinessTrip and revisionBusinessTrip read
     * approver, level and token from it and send nothing while it is null.
     */
    private var currentData: DataBusinessTrip? = null
    /**
     * The reject, approve and revise dialogs are kept so hideDialogReject, hideDialogApprove and
     * hideDialogRevise can dismiss them; each show call replaces the held reference.
     */
    private var dialogReject: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null

    /**
     * Request code 10 is the one addEditBusinessTrip starts the edit screen with, so only a
     * RESULT_OK from that screen reloads the detail; other codes and cancelled results are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                refreshDetail()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the fragment is attached to a context that is not an Activity.
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_detail_business_trip, container, false)

        // Bundle.getInt returns 0 for a missing key, so whenever arguments exist bitId becomes
        // non-null, at worst 0; without arguments it stays null and refreshDetail sends no
        // request.
        arguments?.let {
            bitId = it.getInt("bitId")
            isApproval = it.getBoolean("isApproval")
        }

        // The PDF button is hidden for the approval view and shown otherwise; its click handler is
        // only attached later in resolveApiShow.
        if (isApproval) {
            rootView.findViewById<LinearLayout>(R.id.btnDownloadPdfDetail).visibility = View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.btnDownloadPdfDetail).visibility = View.VISIBLE

        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Guarded by hasLoadedOnce so that, if setUserVisibleHint already ran the load, this path
        // returns without requesting again.
        isFirst?.let {
            if (!it || hasLoadedOnce) return

            hasLoadedOnce = true

            // The downloader is set up before the requests go out so any download tapped from the
            // loaded content finds it initialized; the horizontal layout manager for rv_bit is set
            // here because resolveApiShow only attaches the adapter and its scroll listener casts
            // this layout manager to LinearLayoutManager.
            setPRDownloader()
            refreshDetail()
            rootView.findViewById<RecyclerView>(R.id.rv_bit).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // isVisible can only be true once the view exists, so rootView is initialized whenever
        // this branch runs; hasLoadedOnce keeps it from repeating the load already done by
        // onViewCreated or an earlier visible hint.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            setPRDownloader()
            refreshDetail()
            rootView.findViewById<RecyclerView>(R.id.rv_bit).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    /**
     * Downloads url into dirPath under the last path segment of fileName, shows progress on the
     * tapped row v when one is given, and posts a notification whose tap opens the file through
     * the FileProvider.
     */
    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View?) {
        // File(fileName).name keeps only the last segment, so "docs/report.pdf" becomes
        // "report.pdf"; the canonical check then requires the target to sit directly in dirPath,
        // so an empty name or ".." (which resolves to the parent of dirPath) is refused and the
        // row shows the error icon instead.
        val localName = File(fileName).name
        if (localName.isEmpty() ||
            File(dirPath, localName).canonicalFile.parentFile != File(dirPath).canonicalFile
        ) {
            v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
            v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.VISIBLE
            return
        }
        // Row state while downloading: spinner on, success, error and type icons off; the row view
        // is nullable, so each change is skipped when no view was passed.
        v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.VISIBLE
        v?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.GONE
        v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.GONE
        v?.findViewById<ImageView>(R.id.fileAttachmentIcon)?.visibility = View.GONE
        // Taken from the low 32 bits of the current time; the same id is handed to the download
        // listener so later updates can target this notification.
        val notificationId = System.currentTimeMillis().toInt()

        // The Uri is built for Documents/WMS/localName; the attachment click handlers in this
        // class pass that same folder as dirPath, so it points at the file being downloaded.
        val externalDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val wmsDir = File(externalDir, "WMS")
        val file = File(wmsDir, localName)
        val fileUri = FileProvider.getUriForFile(
            mActivity, "com.solroren.lm.wmsmobile_file", file
        )

        // The type is asked from the content resolver for the FileProvider Uri, and the intent
        // grants the viewer read access to it; mime stays null if the fragment is detached.
        val contentResolver = activity?.contentResolver
        val mime = contentResolver?.getType(fileUri)
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            setDataAndType(fileUri, mime)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        // With FLAG_CANCEL_CURRENT, a previous pending intent that matches this one, such as one
        // for the same file Uri, is cancelled and replaced.
        val pendingIntent = PendingIntent.getActivity(
            mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
        )
        // The channel id here matches the channel created just below, which Android 8 and later
        // require before the notification can show.
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(localName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Creating a channel with an existing id does not add a second channel, so running this on
        // every download is harmless; below Android 8 channels do not exist and the step is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel("com.solroren.lm.wmsmobile", activity?.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = activity?.getString(R.string.description)
                }
            val notificationManagerS =
                activity?.getSystemService(NotificationManager::class.java)
            notificationManagerS?.createNotificationChannel(notificationChannel)
        }

        val notificationManager: NotificationManagerCompat =
            NotificationManagerCompat.from(mActivity)
        // The notification is posted before the download starts, so it shows the in-progress text
        // even for fast downloads.
        notificationManager.notify(notificationId, builder.build())

        // The start, pause, cancel and progress listeners are left empty; completion and errors go
        // to BusinessTripDownloadListener, which receives the notification builder, its id, the
        // row view and the view intent built above.
        PRDownloader.download(url, dirPath, localName)
            .build().setOnStartOrResumeListener {
            }.setOnPauseListener {
            }.setOnCancelListener {
            }.setOnProgressListener { progress ->
            }.start(BusinessTripDownloadListener(builder, this, notificationId, v, intent))
    }

    /**
     * Sends both the detail and the history request for the current bitId; the two results arrive
     * in separate callbacks and each fills its own part of the screen.
     */
    private fun refreshDetail() {
        bitId?.let {
            presenter.apiShow(it.toString())
            presenter.apiHistory(it.toString())
        }
    }

    /**
     * Sets 30000 ms read and connect timeouts for PRDownloader; it runs once per first load.
     */
    private fun setPRDownloader() {
        var config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        PRDownloader.initialize(mActivity, config)
        // An empty VmPolicy.Builder enables no checks, so this replaces any VM policy set earlier
        // in the process with one that detects nothing.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    /**
     * Shows a non-cancellable reject dialog; a non-blank remark sends status 0, while a blank one
     * only shows a toast and leaves the dialog open.
     */
    @SuppressLint("CommitPrefEdits")
    override fun showDialogReject() {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_reject, null)

        val text_yes: Button = dialogView.findViewById(R.id.btn_yes)
        val text_no: Button = dialogView.findViewById(R.id.btn_no)
        val remark: EditText = dialogView.findViewById(R.id.remark_reject)

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        // Each call builds a new dialog and overwrites dialogReject, so hideDialogReject only
        // reaches the latest one.
        dialogReject = dialogBuilder.create()

        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogReject?.show()

        text_no!!.setOnClickListener {
            dialogReject?.cancel()
        }

        text_yes!!.setOnClickListener {
            // The remark is trimmed first, so input of only spaces counts as blank and is refused.
            val notesUpdateStatus = remark.text.toString().trim()

            if (notesUpdateStatus.isNotBlank()) {
                // The dialog is not dismissed here; it stays open until hideDialogReject is
                // called.
                changeStatusBusinessTrip(notesUpdateStatus, 0)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Same flow as the reject dialog, but a non-blank remark is sent as a revision request instead
     * of a status change.
     */
    override fun showDialogRevise() {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_revise, null)

        val text_yes: Button = dialogView.findViewById(R.id.btn_yes)
        val text_no: Button = dialogView.findViewById(R.id.btn_no)
        val progress: ProgressBar = dialogView.findViewById(R.id.loading_yes)
        val remark: EditText = dialogView.findViewById(R.id.remark_revise)

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        dialogRevise = dialogBuilder.create()

        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogRevise?.show()

        text_no!!.setOnClickListener {
            dialogRevise?.cancel()
        }

        // The remark is trimmed and must be non-blank; the dialog stays open after sending until
        // hideDialogRevise is called.
        text_yes!!.setOnClickListener {
            val notesUpdateStatus = remark.text.toString().trim()

            if (notesUpdateStatus.isNotBlank()) {
                revisionBusinessTrip(notesUpdateStatus)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Shows a non-cancellable confirmation dialog with no remark field; confirming sends status 3.
     */
    override fun showDialogApprove() {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_approve, null)

        val text_yes: Button = dialogView.findViewById(R.id.btn_yes)
        val text_no: Button = dialogView.findViewById(R.id.btn_no)
        val progress: ProgressBar = dialogView.findViewById(R.id.loading_yes)

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        dialogApprove = dialogBuilder.create()

        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogApprove?.show()

        text_no!!.setOnClickListener {
            dialogApprove?.cancel()
        }

        // Status 3 with an empty remark; the same value 3 is one of the two statuses for which
        // resolveApiShow hides the approval buttons after reload.
        text_yes!!.setOnClickListener {
            changeStatusBusinessTrip("", 3)
        }
    }

    /**
     * Dismisses the held dialog if there is one; safe to call when no dialog was shown because of
     * the null check.
     */
    override fun hideDialogApprove() {
        dialogApprove?.dismiss()
    }

    override fun hideDialogReject() {
        dialogReject?.dismiss()
    }

    override fun hideDialogRevise() {
        dialogRevise?.dismiss()
    }

    /**
     * Fills the whole detail screen from one show result: header fields, approval buttons,
     * verification block, trip items, allowance breakdown, approver list, supporting documents and
     * the PDF button handler.
     */
    override fun resolveApiShow(response: ShowBusinessTripResponse) {
        val data = response.data

        // Only status "Y" is shown as a live request; any other value shows the deleted banner and
        // leaves the rest of the screen unchanged.
        if (data.status == "Y") {
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.GONE

            // These fields are stored before setApprover runs below, which reads createdAt,
            // approvalStatus and userName with non-null assertions.
            currentData = data
            bitId = data.id
            createdAt = data.bit_date
            approvalStatus = data.bit_status
            userName = data.u_name
            accIdRequest = data.bit_by

            // Buttons show only when the current account is the request's approver and the status
            // is not 3 or 0, the two values sent by approve and reject; for example status 1 shows
            // them, status 3 hides them. A null accountId in prefs throws here.
            if (data.approved_by == PrefsHelperB.accountId!!.toInt() &&
                (approvalStatus == null || !(
                            approvalStatus == 3 ||
                                    approvalStatus == 0)
                        )
            ) {
                rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility =
                    View.VISIBLE

                // Display density, or 0 when the fragment is detached, which makes the padding
                // below 0.
                val scale: Float =
                    (activity?.resources?.displayMetrics?.density
                        ?: 0).toFloat()
                // 100 dp converted to pixels with rounding, leaving room for the approval bar; at
                // density 2.75 this is 100 * 2.75 + 0.5 = 275.5, so 275 px.
                val paddingDp = (80 + 20)
                rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(
                    0,
                    0,
                    0,
                    (paddingDp * scale + 0.5f).toInt()
                )

                // Each button ignores a tap within CLICK_TIME_INTERVAL of the last accepted tap on
                // any of the three buttons, then records the new time.
                rootView.findViewById<TextView>(R.id.approvedButton).setOnClickListener {
                    val currentTime = System.currentTimeMillis()

                    if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                        return@setOnClickListener
                    } else {
                        mLastClickTime = currentTime
                    }

                    showDialogApprove()
                }

                rootView.findViewById<TextView>(R.id.rejectButton).setOnClickListener {
                    val currentTime = System.currentTimeMillis()

                    if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                        return@setOnClickListener
                    } else {
                        mLastClickTime = currentTime
                    }

                    showDialogReject()
                }

                rootView.findViewById<TextView>(R.id.reviseButton).setOnClickListener {
                    val currentTime = System.currentTimeMillis()

                    if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                        return@setOnClickListener
                    } else {
                        mLastClickTime = currentTime
                    }

                    showDialogRevise()
                }
            } else {
                // Without the approval bar the bottom padding is cleared, so a status change after
                // reload removes the space the buttons used.
                rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility =
                    View.GONE

                rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(
                    0,
                    0,
                    0,
                    0
                )
            }

            // Dates are shown through getDate, which expects a yyyy-MM-dd string.
            rootView.findViewById<TextView>(R.id.tv_bit_submit_date).text =
                getDate(data.bit_date)
            rootView.findViewById<TextView>(R.id.tvRequestedBy).text = data.u_name
            rootView.findViewById<TextView>(R.id.tvBitCode).text = data.code
            rootView.findViewById<TextView>(R.id.tvRoute).text = data.bit_route
            rootView.findViewById<TextView>(R.id.tvTravelDate).text =
                getDate(data.bit_start)
            rootView.findViewById<TextView>(R.id.tvReturnDate).text =
                getDate(data.bit_end)
            rootView.findViewById<TextView>(R.id.tvDescription).text =
                data.bit_description

            // The verification block shows only when show_verify is true; the verification rows,
            // status text and attachments are all filled inside it.
            if (data.show_verify) {
                rootView.findViewById<LinearLayout>(R.id.verifStatusWrapper).visibility =
                    View.VISIBLE

                setVerifyData(data.verify_data)
                // The status code becomes readable text: "WAITING_VERIFICATION" lowercases to
                // "waiting_verification", underscores become spaces and the first letter is
                // capitalized, giving "Waiting verification".
                rootView.findViewById<TextView>(R.id.tvVerificationStatus).text =
                    data.show_status.toLowerCase().replace("_", " ").capitalize()

                // Picks the icon for known statuses; an unknown status keeps the previous icon and
                // replaces the text with the no-data string.
                when (data.show_status) {
                    "WAITING_VERIFICATION", "PENDING_APPROVAL" -> {
                        rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                            .setBackgroundResource(R.drawable.ic_hourglass)
                    }

                    "VERIFIED" -> {
                        rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                            .setBackgroundResource(R.drawable.ic_check_green)
                    }

                    "NEED_REVISION" -> {
                        rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                            .setBackgroundResource(R.drawable.ic_edit)

                    }

                    "REJECTED" -> {
                        rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                            .setBackgroundResource(R.drawable.ic_reject)
                    }
                    else -> {
                        rootView.findViewById<TextView>(R.id.tvVerificationStatus).text =
                            activity?.getString(R.string.no_data)
                    }
                }

                // Rebuilds verAttachment from the response each time; an empty list hides the list
                // view but leaves verAttachment with its previous entries.
                if (data.verified_attachment.isNotEmpty()) {
                    verAttachment.clear()
                    data.verified_attachment.forEach {
                        verAttachment.add(
                            AttachmentAnnouncement(
                                activity?.getString(R.string.see_attachment),
                                it.file, it.id, it.file_url, false
                            )
                        )
                    }

                    rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).visibility =
                        View.VISIBLE
                    rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).layoutManager =
                        LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
                    rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment)
                        .adapter = attchAdapter
                    // The list is handed over and the adapter notified before the click listener
                    // is set; the listener is replaced on every load.
                    attchAdapter.setList(verAttachment)
                    attchAdapter.notifyDataSetChanged()
                    attchAdapter.setOnItemClickListener(object :
                        AttachmentAdapter.OnItemClickListener {
                        @SuppressLint("MissingPermission")
                        override fun onClickItem(
                            view: View,
                            item: AttachmentAnnouncement,
                            position: Int
                        ) {
                            // For verification attachments the download url is item.url with
                            // item.file_name_real appended, while the supporting documents below
                            // use item.url alone.
                            val url = item.url + item.file_name_real
                            val fileName = item.file_name_real
                            // The WMS folder is created on first use; both branches give the same
                            // path string, so the result only differs in whether mkdirs runs.
                            val wmsDirPath = if (!File(
                                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                                    "WMS"
                                ).exists()
                            ) {
                                File(
                                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                                    "WMS"
                                ).mkdirs()
                                "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                            } else {
                                "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                            }

                            // Only the exact lowercase extensions jpg, png and jpeg open in the
                            // image screen; "PHOTO.JPG" gives "JPG" and is downloaded, and a name
                            // without a dot yields the whole name and is downloaded too.
                            when (fileName.substringAfterLast(".")) {
                                "jpg", "png", "jpeg" -> {
                                    openImageDialog(url)
                                }

                                else -> {
                                    requestDownload(
                                        url,
                                        wmsDirPath,
                                        fileName,
                                        fileName.substringAfterLast("."),
                                        view
                                    )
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

                    // The list gets a fixed height of 35 dp per attachment; with 3 attachments at
                    // density 2 this is 105 * 2 + 0.5 = 210.5, so 210 px.
                    val size = (35) * (data.verified_attachment.size)
                    val scale: Float =
                        (activity?.resources?.displayMetrics?.density
                            ?: 0).toFloat()
                    val paddingDp = size
                    rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).layoutParams.height =
                        (paddingDp * scale + 0.5f).toInt()
                } else {
                    rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).visibility =
                        View.GONE
                }
            } else {
                rootView.findViewById<LinearLayout>(R.id.verifStatusWrapper).visibility =
                    View.GONE
            }

            // More than one trip item uses the horizontal list; exactly one uses the single-item
            // layout; an empty detail leaves both untouched.
            if (response.detail.isNotEmpty()) {
                if (response.detail.size > 1) {
                    rootView.findViewById<RecyclerView>(R.id.rv_bit).visibility =
                        View.VISIBLE
                    // A new adapter replaces the field on each load; it gets this fragment and
                    // BusinessTripItemClickListener for its rows.
                    adapter = BusinessTripDetailAdapter(response.detail, this)
                    adapter?.setOnItemClickListener(BusinessTripItemClickListener())
                    rootView.findViewById<RecyclerView>(R.id.rv_bit).adapter = adapter

                    // A new scroll listener is added on each load with more than one item, so
                    // repeated loads stack listeners on rv_bit.
                    rootView.findViewById<RecyclerView>(R.id.rv_bit).addOnScrollListener(
                        object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(
                                recyclerView: RecyclerView,
                                newState: Int
                            ) {
                                // When scrolling stops, the first visible item and the one after
                                // it are rebound; at the last position only that item is rebound,
                                // so the range never passes the end of the list.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    val currentPosition =
                                        (rootView.findViewById<RecyclerView>(R.id.rv_bit).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                                    if (currentPosition != adapter!!.itemCount - 1) {
                                        adapter?.notifyItemRangeChanged(
                                            currentPosition,
                                            2
                                        )
                                    } else {
                                        adapter?.notifyItemChanged(currentPosition)
                                    }
                                }
                            }
                        }
                    )
                    adapter?.notifyDataSetChanged()
                } else {
                    // The single item is shown inline: departure, destination, transport, travel
                    // and return dates, and its attachments.
                    rootView.findViewById<LinearLayout>(R.id.singleBitItem).visibility =
                        View.VISIBLE

                    val item = response.detail[0]
                    rootView.findViewById<TextView>(R.id.tvDeparture).text =
                        item.bit_departure
                    rootView.findViewById<TextView>(R.id.tvDestination).text =
                        item.bit_destination
                    // Bolds only the transport name; the type follows in brackets, lowercased and
                    // capitalized, so a type "ABC" shows as "Abc".
                    val transportSpannable =
                        SpannableString("${item.transportation_name} (${item.bit_type.toLowerCase().capitalize()})")
                    transportSpannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        item.transportation_name.length,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    rootView.findViewById<TextView>(R.id.tvTransportType).text =
                        transportSpannable

                    val travelDateSpannable =
                        SpannableString("${activity?.getString(R.string.travel_date)} : ${item.bit_travel_date}")
                    // The bold span covers the label text only; if the label cannot be read
                    // because the fragment is detached, the span length is 0 and nothing is
                    // bolded.
                    travelDateSpannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        activity?.getString(R.string.travel_date)?.length ?: 0,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    rootView.findViewById<TextView>(R.id.tvTravelDateItem).text =
                        travelDateSpannable

                    val returnDateSpannable =
                        SpannableString("${activity?.getString(R.string.return_date)} : ${item.bit_return_date}")
                    returnDateSpannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        activity?.getString(R.string.return_date)?.length ?: 0,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    rootView.findViewById<TextView>(R.id.tvReturnDateItem).text =
                        returnDateSpannable

                    // A local adapter that shadows the adapter field; it is used only for this
                    // item's attachments.
                    val adapter = TaskAttchAdapter()
                    rootView.findViewById<RecyclerView>(R.id.attachment_rv_bit).layoutManager =
                        LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
                    rootView.findViewById<RecyclerView>(R.id.attachment_rv_bit).adapter = adapter

                    val list = ArrayList<AttachmentAnnouncement>()

                    // Spaces in attachment urls are turned into "%20"; other characters are passed
                    // through unchanged.
                    if (item.attachments.isNotEmpty()) {
                        item.attachments.forEach {
                            list.add(
                                AttachmentAnnouncement(
                                    it.file_name,
                                    it.file_name,
                                    it.id,
                                    it.url.replace(" ", "%20"),
                                    false
                                )
                            )
                        }
                    }

                    adapter.setList(list)

                    adapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                        override fun onClickAttachment(
                            view: View,
                            item: AttachmentAnnouncement,
                            position: Int
                        ) {
                            // Downloads any tapped attachment into the WMS folder; an item with a
                            // null file name is skipped.
                            val fileName = item.file_name
                            val url = item.url

                            val wmsDirPath = if (!File(
                                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                                    "WMS"
                                ).exists()
                            ) {
                                File(
                                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                                    "WMS"
                                ).mkdirs()
                                "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                            } else {
                                "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                            }

                            if (fileName != null) {
                                requestDownload(
                                    url,
                                    wmsDirPath,
                                    fileName,
                                    fileName.substringAfterLast("."),
                                    view
                                )
                            }
                        }

                        // Opens the image slider over all image attachments of the single item,
                        // starting at the tapped one.
                        override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                            val intent = Intent(mActivity, ImageSliderActivity::class.java)

                            val listImage = ArrayList<String>()
                            if (response.detail[0].attachments.isNotEmpty()) {
                                response.detail[0].attachments.forEach {
                                    // Spaces are swapped for "%20" before checking, since
                                    // MimeTypeMap.getFileExtensionFromUrl gives no extension for
                                    // names containing characters such as spaces.
                                    if (checkFileType(it.url.replace(" ", "%20")) == "image") {
                                        listImage.add(it.url.replace(" ", "%20"))
                                    }
                                }
                            }

                            // The same "%20" swap is applied to the tapped url so it can match the
                            // list entries; if it is not an image entry, indexOf gives -1 and that
                            // is what is sent as "index".
                            val startPos = listImage.indexOf(item.url.replace(" ", "%20"))
                            intent.putExtra("images", Gson().toJson(listImage))
                            intent.putExtra("index", startPos)
                            startActivity(intent)
                            activity?.overridePendingTransition(0, 0)
                        }

                        override fun onClickRemove(
                            view: View,
                            item: AttachmentAnnouncement,
                            position: Int
                        ) {

                        }
                    })
                }
            }

            // The total adds the domestic and international day and night values; for example 300
            // + 0 + (200 + 0) gives 500, shown with the default currency through
            // AppInfo.calculateAmount.
            val allowance = response.total_allowance
            val total =
                allowance.day_value + allowance.international_day_value + (allowance.night_value + allowance.international_night_value)

            rootView.findViewById<TextView>(R.id.tvTotalAllowance).text =
                AppInfo.calculateAmount(total, allowance.default_currency)
            rootView.findViewById<LinearLayout>(R.id.wrapper_allowance_total).visibility =
                View.VISIBLE

            // The domestic block shows only when count_day is above 0; nights are shown inside it
            // and are not checked on their own.
            if (allowance.count_day > 0) {
                rootView.findViewById<LinearLayout>(R.id.wrapper_domestic).visibility =
                    View.VISIBLE

                rootView.findViewById<TextView>(R.id.tv_type_domestic).text =
                    setSpannable(
                        activity?.getString(R.string.type),
                        activity?.getString(R.string.domestic)
                    )
                rootView.findViewById<TextView>(R.id.tv_total_day_domestic).text =
                    setSpannable(
                        activity?.getString(R.string.total_day),
                        allowance.count_day.toString()
                    )
                rootView.findViewById<TextView>(R.id.tv_allowance_day_domestic).text =
                    setSpannable(
                        activity?.getString(R.string.allowance_per_day),
                        AppInfo.calculateAmount(
                            allowance.allowance_day,
                            allowance.allowance_day_currency
                        )
                    )
                // Each total row is the per-unit allowance times the count, for example an
                // allowance of 150 over 3 days gives 450 in allowance_day_currency.
                rootView.findViewById<TextView>(R.id.tv_total_allowance_day_domestic).text =
                    setSpannable(
                        activity?.getString(R.string.allowance_total_per_day),
                        AppInfo.calculateAmount(
                            (allowance.allowance_day * allowance.count_day),
                            allowance.allowance_day_currency
                        )
                    )

                rootView.findViewById<TextView>(R.id.tv_total_night_domestic).text =
                    setSpannable(
                        activity?.getString(R.string.total_night),
                        allowance.count_night.toString()
                    )
                rootView.findViewById<TextView>(R.id.tv_allowance_night_domestic).text =
                    setSpannable(
                        activity?.getString(R.string.allowance_per_night),
                        AppInfo.calculateAmount(
                            allowance.allowance_night,
                            allowance.allowance_night_currency
                        )
                    )
                rootView.findViewById<TextView>(R.id.tv_total_allowance_night_domestic).text =
                    setSpannable(
                        activity?.getString(R.string.allowance_total_per_day),
                        AppInfo.calculateAmount(
                            (allowance.allowance_night * allowance.count_night),
                            allowance.allowance_night_currency
                        )
                    )
            } else {
                rootView.findViewById<LinearLayout>(R.id.wrapper_domestic).visibility =
                    View.GONE
            }

            // Same layout as the domestic block, using the international fields, and shown only
            // when international_count_day is above 0.
            if (allowance.international_count_day > 0) {
                rootView.findViewById<LinearLayout>(R.id.wrapper_intl).visibility =
                    View.VISIBLE

                rootView.findViewById<TextView>(R.id.tv_type_intl).text = setSpannable(
                    activity?.getString(R.string.type),
                    activity?.getString(R.string.international)
                )
                rootView.findViewById<TextView>(R.id.tv_total_day_intl).text =
                    setSpannable(
                        activity?.getString(R.string.total_day),
                        allowance.international_count_day.toString()
                    )
                rootView.findViewById<TextView>(R.id.tv_allowance_day_intl).text =
                    setSpannable(
                        activity?.getString(R.string.allowance_per_day),
                        AppInfo.calculateAmount(
                            allowance.international_allowance_day,
                            allowance.international_allowance_day_currency
                        )
                    )
                rootView.findViewById<TextView>(R.id.tv_total_allowance_day_intl).text =
                    setSpannable(
                        activity?.getString(R.string.allowance_total_per_day),
                        AppInfo.calculateAmount(
                            (allowance.international_allowance_day * allowance.international_count_day),
                            allowance.international_allowance_day_currency
                        )
                    )

                rootView.findViewById<TextView>(R.id.tv_total_night_intl).text =
                    setSpannable(
                        activity?.getString(R.string.total_night),
                        allowance.international_count_night.toString()
                    )
                rootView.findViewById<TextView>(R.id.tv_allowance_night_intl).text =
                    setSpannable(
                        activity?.getString(R.string.allowance_per_night),
                        AppInfo.calculateAmount(
                            allowance.international_allowance_night,
                            allowance.international_allowance_night_currency
                        )
                    )
                rootView.findViewById<TextView>(R.id.tv_total_allowance_night_intl).text =
                    setSpannable(
                        activity?.getString(R.string.allowance_total_per_day),
                        AppInfo.calculateAmount(
                            (allowance.international_allowance_night * allowance.international_count_night),
                            allowance.international_allowance_night_currency
                        )
                    )

            } else {
                rootView.findViewById<LinearLayout>(R.id.wrapper_intl).visibility =
                    View.GONE
            }

            // Runs after the fields above were stored, because setApprover builds the requester
            // row from them.
            setApprover(response.approver)

            // Supporting documents rebuild supAttachment from the response; an empty list hides
            // the whole section.
            if (response.attachment.isNotEmpty()) {
                rootView.findViewById<LinearLayout>(R.id.supportDocWrapper).visibility =
                    View.VISIBLE

                supAttachment.clear()

                // Each row gets id 0, since these items are only opened or downloaded from here.
                response.attachment.forEach {
                    supAttachment.add(
                        AttachmentAnnouncement(
                            activity?.getString(R.string.see_attachment),
                            it.file_name, 0, it.file_url, false
                        )
                    )
                }

                rootView.findViewById<RecyclerView>(R.id.rv_support_document).visibility =
                    View.VISIBLE
                rootView.findViewById<RecyclerView>(R.id.rv_support_document).layoutManager =
                    LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
                rootView.findViewById<RecyclerView>(R.id.rv_support_document).adapter =
                    supportDocumentAdapter
                supportDocumentAdapter.setList(supAttachment)
                supportDocumentAdapter.notifyDataSetChanged()
                supportDocumentAdapter.setOnItemClickListener(object :
                    AttachmentAdapter.OnItemClickListener {
                    @SuppressLint("MissingPermission")
                    override fun onClickItem(
                        view: View,
                        item: AttachmentAnnouncement,
                        position: Int
                    ) {
                        // The url is used as given, without appending the file name as the
                        // verification list does.
                        val url = item.url
                        val fileName = item.file_name_real

                        val wmsDirPath = if (!File(
                                mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                                "WMS"
                            ).exists()
                        ) {
                            File(
                                mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                                "WMS"
                            ).mkdirs()
                            "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                        } else {
                            "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                        }

                        when (fileName.substringAfterLast(".")) {
                            "jpg", "png", "jpeg" -> {
                                openImageDialog(url)
                            }

                            else -> {
                                requestDownload(
                                    url,
                                    wmsDirPath,
                                    fileName,
                                    fileName.substringAfterLast("."),
                                    view
                                )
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

                // Same fixed height rule as the verification list: 35 dp per document, converted
                // with density and rounded.
                val size = 35 * (response.attachment.size)
                val scale: Float =
                    (activity?.resources?.displayMetrics?.density ?: 0).toFloat()
                val paddingDp = size
                rootView.findViewById<RecyclerView>(R.id.rv_support_document).layoutParams.height =
                    (paddingDp * scale + 0.5f).toInt()
            } else {
                rootView.findViewById<LinearLayout>(R.id.supportDocWrapper).visibility =
                    View.GONE
            }

            // The click captures this response, so the PDF is built from the data of the load that
            // set the handler; each load replaces the handler.
            rootView.findViewById<LinearLayout>(R.id.btnDownloadPdfDetail).setOnClickListener {
                generateBusinessTripPdf(response)
            }

        } else {
            // A non-"Y" status shows the deleted banner over the screen; nothing else is filled or
            // cleared.
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility =
                View.VISIBLE
        }
    }

    /**
     * Builds "title : value" with the title in bold, for example "Total day : 3" with "Total day"
     * bold; if either part is null it returns an empty string.
     */
    private fun setSpannable(title: String?, value: String?): SpannableString {
        return if (title != null && value != null) {
            val labelSpannable = SpannableString("$title : $value")
            labelSpannable.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                title.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )

            labelSpannable
        } else {
            SpannableString("")
        }
    }

    /**
     * Reformats a yyyy-MM-dd string into the "EEE, dd MMM yyyy" pattern in the app language; a
     * null parse result keeps the input, but a string that does not match makes parse throw a
     * ParseException.
     */
    private fun getDate(date: String): String {
        var getDate = date
        val lang = AppInfo.getLanguage(mActivity)
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale(lang)).parse(date)
        if (dateFormat != null) {
            getDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale(lang)).format(
                dateFormat
            )
        }
        return getDate
    }

    /**
     * Builds the approval list: a first row for the request itself from the stored fields, then
     * one row per approver with the flag true, and binds it to a new ApprovalHistoryAdapter.
     */
    private fun setApprover(approver: List<ApproverBusinessTrip>) {
        listApprover.clear()

        // The first row uses createdAt, approvalStatus and userName from the current show result
        // and the account id from prefs, with the flag false; any of them being null throws.
        listApprover.add(
            ApproverData(
                activity?.getString(R.string.business_trip),
                createdAt!!,
                "",
                approvalStatus!!,
                userName!!,
                PrefsHelperB.accountId!!.toInt(),
                false
            )
        )

        approver.forEach {
            listApprover.add(
                ApproverData(
                    activity?.getString(R.string.business_trip),
                    it.approved_date, it.approved_note, it.approved_status,
                    it.name, it.account_id, true
                )
            )

            // The branch on the status has an empty body, so every approver gets a row regardless
            // of status.
            if (it.approved_status != 0 && it.approved_status != 4) {

            }
        }

        rootView.findViewById<RecyclerView>(R.id.rv_approval).layoutManager =
            LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        // The adapter receives accIdRequest; its edit tap opens the edit screen for the current
        // bitId.
        adapterApproval =
            ApprovalHistoryAdapter(listApprover, accIdRequest, mActivity)
        adapterApproval?.setOnItemClickListener(object :
            ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                addEditBusinessTrip(bitId)
            }
        })
        rootView.findViewById<RecyclerView>(R.id.rv_approval).adapter = adapterApproval
        adapterApproval?.notifyDataSetChanged()
    }

    /**
     * Opens the add/edit screen for the given id as a string under "BIT_ID"; a null id does
     * nothing, and request code 10 ties the result back to onActivityResult.
     */
    private fun addEditBusinessTrip(id: Int?) {
        id?.let {
            val intent = Intent(mActivity, BusinessTripAddEditActivity::class.java)
            intent.putExtra("BIT_ID", id.toString())
            startActivityForResult(intent, 10)
        }
    }

    /**
     * Builds a new non-cancellable loading dialog each call and replaces dialogAvi with it, then
     * starts the indicator animation.
     */
    override fun showLoadingProgress() {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val layoutView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val indicatorView: AVLoadingIndicatorView = layoutView.findViewById(R.id.progressBar)
        dialogBuilder.setView(layoutView)
        dialogAvi = dialogBuilder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        indicatorView.show()
    }

    override fun hideLoadingProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * Opens a single image by url in LeaveAttachmentImage with no transition animation.
     */
    override fun openImageDialog(url: String) {
        val intent = Intent(mActivity, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Maps a verification status string to the number ApprovalHistoryAdapter receives: REJECTED
     * gives 0, the same value the reject dialog sends, and both "REVISION" and "NEED_REVISION"
     * give 4; any unknown string gives 1.
     */
    @Suppress("NAME_SHADOWING")
    private fun getStatusVerifyData(sts: String): Int {
        return when (sts) {
            "WAITING_VERIFICATION" -> {
                6
            }

            "PENDING_APPROVAL" -> {
                7
            }

            "VERIFIED" -> {
                5
            }

            "REJECTED" -> {
                0
            }

            "REVISION", "NEED_REVISION" -> {
                4
            }

            else -> {
                1
            }
        }
    }

    /**
     * Fills the verification list from verify_data, converting each status string with
     * getStatusVerifyData; an empty list hides the section and keeps the previous rows in
     * listVerifyData.
     */
    private fun setVerifyData(data: List<VerifyDataBusinessTrip>) {
        if (data.isNotEmpty()) {
            listVerifyData.clear()
            rootView.findViewById<LinearLayout>(R.id.verificationWrapper).visibility =
                View.VISIBLE

            data.forEach {
                listVerifyData.add(
                    ApproverData(
                        activity?.getString(R.string.business_trip),
                        it.created_at, it.remark, getStatusVerifyData(it.status),
                        it.u_name, it.created_by, true
                    )
                )
            }

            // A new adapter replaces the previous one on each call, and its edit tap opens the
            // edit screen for the current bitId.
            rootView.findViewById<RecyclerView>(R.id.rv_verification).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            // Only a request that needs revision can be edited by its requester
            adapterVerifyData =
                ApprovalHistoryAdapter(
                    listVerifyData, if (approvalStatus != null && approvalStatus == 4
                    ) accIdRequest else 0, mActivity
                )
            adapterVerifyData?.setOnItemClickListener(object :
                ApprovalHistoryAdapter.OnItemClickListener {
                override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                    addEditBusinessTrip(bitId)
                }
            })
            rootView.findViewById<RecyclerView>(R.id.rv_verification).adapter =
                adapterVerifyData
            adapterVerifyData!!.notifyDataSetChanged()
        } else {
            rootView.findViewById<LinearLayout>(R.id.verificationWrapper).visibility =
                View.GONE
        }
    }

    /**
     * Fills the revision history list from the history result; an empty result hides the section.
     */
    override fun resolveApiHistory(response: HistoryBusinessTripResponse) {
        if (response.data.isNotEmpty()) {
            listRevision.clear()
            rootView.findViewById<LinearLayout>(R.id.revisionWrapper).visibility =
                View.VISIBLE

            response.data.forEach {
                listRevision.add(
                    ApproverData(
                        activity?.getString(R.string.business_trip),
                        it.created_at, it.approved_note, it.approved_status,
                        it.name, it.account_id, true
                    )
                )
            }

            rootView.findViewById<RecyclerView>(R.id.rv_revision).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            // This adapter gets 0 as the account id and no click listener.
            adapterRevision =
                ApprovalHistoryAdapter(listRevision, 0, mActivity)
            rootView.findViewById<RecyclerView>(R.id.rv_revision).adapter =
                adapterRevision
            adapterRevision?.notifyDataSetChanged()
        } else {
            rootView.findViewById<LinearLayout>(R.id.revisionWrapper).visibility =
                View.GONE
        }

    }

    /**
     * After a status change the detail and history are reloaded, and RESULT_OK is set on the host
     * activity so the screen that opened it knows the request changed.
     */
    override fun resolveApiChangeStatus(response: CommonResponse) {
        refreshDetail()
        activity?.setResult(Activity.RESULT_OK)
    }

    /**
     * Sends a status change for the shown request; it needs a token, a customer id and
     * currentData, and silently does nothing if any of them is null.
     */
    private fun changeStatusBusinessTrip(remark: String, status: Int) {
        PrefsHelperB.token?.let { token ->

            PrefsHelperB.cusId?.let { cusId ->
                currentData?.let {
                    // A single entry built from the approver, level and token of the last show
                    // result; the level goes through toString().toInt(), which throws if its text
                    // is not a whole number.
                    val statusOption =
                        listOf(
                            DataStatusBit(
                                it.approved_by,
                                it.approved_level.toString().toInt(),
                                it.bit_token
                            )
                        )

                    // cusId.toInt() throws if the stored customer id is not numeric.
                    val statusData =
                        ChangeStatusBusinessTripPayload(
                            "Workforce Management Systems",
                            cusId.toInt(),
                            statusOption,
                            "wms",
                            remark,
                            status,
                            token
                        )

                    presenter.apiChangeStatus(statusData)
                }
            }
        }
    }

    /**
     * Sends a revision request with the remark, using the approver and token of the last show
     * result; like changeStatusBusinessTrip it needs a token, a customer id and currentData.
     */
    private fun revisionBusinessTrip(remark: String) {
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { cusId ->
                if (currentData != null) {
                    val reviseData =
                        RevisionBusinessTripPayload(
                            "Workforce Management Systems",
                            currentData!!.approved_by,
                            currentData!!.bit_token,
                            cusId.toInt(),
                            "wms",
                            remark,
                            token
                        )

                    presenter.apiRevision(reviseData)
                }
            }
        }
    }

    /**
     * Same follow-up as a status change: reload the detail and history and report RESULT_OK to the
     * host activity.
     */
    override fun resolveApiRevision(response: CommonResponse) {
        refreshDetail()
        activity?.setResult(Activity.RESULT_OK)
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the top-level MIME type for a url's extension, for example ".../photo.png" gives
     * "png", then "image/png", then "image"; an unknown or missing extension gives null.
     */
    private fun checkFileType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mime = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        val type = mime?.substringBefore("/")

        return type
    }

    /**
     * Swaps the PDF button's icon for a spinner, then builds the PDF for the given response on a
     * background task and restores the button when the task ends.
     */
    private fun generateBusinessTripPdf(response: ShowBusinessTripResponse) {
        rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.GONE
        rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.VISIBLE

        // A local AsyncTask that also serves as the PDF generator's close callback; it carries the
        // finished file from that callback to onPostExecute.
        class GeneratingPdf(context: Context) : AsyncTask<Any?, Any?, Any?>(),
            GenerateBusinessTripPdf.OnDocumentClose {
            var fileDocument: File? = null
            /**
             * The weak reference only decides whether the work runs; the path and the generator
             * call use mActivity.
             */
            private var contextRef: WeakReference<Context> = WeakReference(context)

            /**
             * Runs off the main thread; the PDF is written to Documents/WMS named after the
             * request code, and an exception is reported with publishProgress so the toast shows
             * on the main thread.
             */
            override fun doInBackground(vararg p0: Any?): Any? {
                val context = contextRef.get()
                if (context != null) {
                    val path =
                        "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS/${response.data.code}.pdf"

                    try {
                        mActivity.applicationContext?.let {
                            GenerateBusinessTripPdf.createPdf(
                                it,
                                this,
                                response,
                                path,
                                true
                            )
                        }
                    } catch (e: Exception) {
                        // The stack trace is printed and an empty progress value is published,
                        // which onProgressUpdate turns into the error toast.
                        e.printStackTrace()
                        publishProgress("")
                    }
                }

                return null
            }

            /**
             * Runs on the main thread, so showing the toast here is allowed; it fires only for the
             * error path.
             */
            override fun onProgressUpdate(vararg values: Any?) {
                super.onProgressUpdate(*values)

                Toast.makeText(
                    mActivity.applicationContext,
                    "Error Creating Pdf",
                    Toast.LENGTH_SHORT
                ).show()
            }

            /**
             * createPdf reports the finished file through this callback. If it never fires, for
             * example after an exception, fileDocument stays null and nothing is posted or opened.
             */
            override fun onPDFDocumentClose(file: File?) {
                fileDocument = file

            }

            @SuppressLint("MissingPermission")
            override fun onPostExecute(result: Any?) {
                rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
                rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE

                // Without a file from onPDFDocumentClose nothing is posted or opened.
                if (fileDocument == null) return
                val context = mActivity
                val notificationId = System.currentTimeMillis().toInt()
                val file = fileDocument?.let {
                    FileProvider.getUriForFile(
                        context, "com.solroren.lm.wmsmobile_file", it
                    )
                }

                val contentResolver = activity?.contentResolver
                val mime = if (file != null && contentResolver != null) {
                    contentResolver.getType(file)
                } else null
                val intent = Intent().apply {
                    action = Intent.ACTION_VIEW
                    setDataAndType(file, mime)
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                val pendingIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
                )
                val builder = NotificationCompat.Builder(context, "com.solroren.lm.wmsmobile")
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(fileDocument?.name)
                    .setContentText("Download in progress")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

                val notificationManager: NotificationManagerCompat =
                    NotificationManagerCompat.from(context)
                // The notification is posted with the in-progress text and then at once with the
                // complete text under the same id, so the second replaces the first.
                notificationManager.notify(notificationId, builder.build())

                builder.setContentText("Download complete")
                notificationManager.notify(notificationId, builder.build())

                // The viewer opens only while the fragment is still added, since startActivity
                // needs a host; the notification tap still works after that.
                if (isAdded) startActivity(intent)
            }
        }

        // Started with the attached activity; each button tap starts a new task.
        val generatePdf = GeneratingPdf(mActivity)
        generatePdf.execute()
    }


}
