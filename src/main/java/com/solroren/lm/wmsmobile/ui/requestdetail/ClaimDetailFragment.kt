/*
 * Shows the detail screen for one claim. It reads the claim id and an approval flag from its
 * arguments, asks ClaimDetailPresenter once for the claim detail and its revision history, and
 * fills the header, approval history, verification, revision and item sections from the responses.
 * fetchDetailResponse stores the approval fields that setApprover and getModel later read with !!,
 * so both depend on it having run first. When the server allows approval, the approve, reject and
 * revise buttons pass a Claim built by getModel to ClaimPresenter dialogs. Attachments open in
 * image viewers, or are downloaded with PRDownloader into the app's Documents/WMS folder, shown in
 * a notification and then opened.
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
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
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

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.GeneratePdfResponse
import com.solroren.lm.wmsmobile.data.model_response.GetRateResponse
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ApproverDetail
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimData
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.Data
import com.solroren.lm.wmsmobile.data.model_response.claim.DataClaimCategory
import com.solroren.lm.wmsmobile.data.model_response.claim.LimitData
import com.solroren.lm.wmsmobile.data.model_response.claim.VerifyData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.WebViewActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentAdapter
import com.solroren.lm.wmsmobile.ui.claim.ClaimDetailAdapter
import com.solroren.lm.wmsmobile.ui.claim.ClaimDetailContract
import com.solroren.lm.wmsmobile.ui.claim.ClaimDetailPresenter
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimAddEditActivity
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimContract
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimPresenter
import com.solroren.lm.wmsmobile.ui.generatepdf.GenerateClaimPdf
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import java.io.File
import java.lang.ref.WeakReference

/**
 * Implements two view contracts: ClaimDetailContract.View for this screen's own loads, and
 * ClaimContract.View for the approval dialogs and the PDF request made through presenterList. Most
 * ClaimContract callbacks here only forward to their inherited bodies.
 */
class ClaimDetailFragment : BaseFragment(), ClaimDetailContract.View, ClaimContract.View {

    /**
     * Inflated layout, set in onCreateView and read by nearly every later method, so none of them
     * may run before the view exists.
     */
    lateinit var rootView: View

    /**
     * Host activity captured in onAttach. The cast throws ClassCastException if the fragment is
     * attached to a context that is not an Activity. It serves as the Context for intents,
     * dialogs, adapters and downloads.
     */
    lateinit var mActivity: Activity

    private var adapter: ClaimDetailAdapter? = null
    /**
     * The three history lists share ApprovalHistoryAdapter. They differ only in their data source
     * and in the account id passed as the adapter's second argument.
     */
    private var adapterApproval: ApprovalHistoryAdapter? = null
    private var adapterRevision: ApprovalHistoryAdapter? = null
    private var adapterVerifyData: ApprovalHistoryAdapter? = null


    /**
     * Both presenters are created with the fragment itself at construction. presenter serves the
     * detail and revision loads; presenterList serves the approve, reject, revise and PDF actions.
     */
    private val presenter = ClaimDetailPresenter(this)
    private val presenterList = ClaimPresenter(this)

    /**
     * Approval fields copied from the last detail response. They stay null until
     * fetchDetailResponse runs on a non-deleted claim, and getModel and setApprover dereference
     * them with !!.
     */
    private var approvalStatus: Int? = null
    private var approvedBySend: Int? = null
    private var approvedLevelSend: Int? = null
    private var claimTokenSend: String? = null
    private var accIdRequest: Int? = null
    private var userName: String? = null
    private var createdAt: String? = null
    private var isApproval = false
    /**
     * Starts as the argument value; fetchDetailResponse later overwrites it with the server's id.
     */
    private var claimId: String? = null



    /**
     * Time of the last accepted action-button click. Because it starts at construction time, a tap
     * within 300 ms of the fragment's creation is also ignored.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    /**
     * Minimum gap in milliseconds between two accepted action-button clicks. For example, with
     * taps at 1000, 1200 and 1350 ms, the 1000 ms tap is accepted, the 1200 ms tap is dropped (200
     * < 300), and the 1350 ms tap is accepted (350 ≥ 300).
     */
    private val CLICK_TIME_INTERVAL: Long = 300

    /**
     * onAttach runs before onCreateView, so mActivity is set before any other method here uses it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_detail_claim, container, false)

        // Arguments are optional here, but refreshDetail reads claimId with !!, so a missing
        // "claimId" fails at the first load. A missing "isApproval" reads as false.
        arguments?.let {
            claimId = it.getString("claimId")
            isApproval = it.getBoolean("isApproval")
        }

        // In approval mode the PDF download button is hidden. Otherwise it is shown, and
        // fetchDetailResponse wires its click handler.
        if (isApproval) {
            rootView.findViewById<LinearLayout>(R.id.btnDownloadPdfDetail).visibility =
                View.GONE

        } else {
            rootView.findViewById<LinearLayout>(R.id.btnDownloadPdfDetail).visibility =
                View.VISIBLE
        }


        return rootView
    }

    /**
     * Guards the one-time load. Whichever of onViewCreated or setUserVisibleHint passes its check
     * first sets this flag and starts the load, so the other one does not repeat it.
     */
    private var hasLoadedOnce = false
    private var isFirst: Boolean? = true


    /**
     * Initializes the PRDownloader singleton with 30-second read and connect timeouts; this must
     * happen before requestDownload runs. It also installs a VM policy built with no detections,
     * replacing the process-wide StrictMode VM policy.
     */
    private fun setPRDownloader() {
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30_000)
            .setConnectTimeout(30_000)
            .build()
        PRDownloader.initialize(mActivity, config)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    /**
     * Requests both the claim detail and the revision history; claimId must be non-null or !!
     * throws. Called for the first load, after a successful edit returns with request code 102,
     * and from finishActivityDetail.
     */
    private fun refreshDetail() {
        presenter.apiDetail(null, this.claimId!!)
        presenter.apiDetailRevision(this.claimId!!)
    }

    /**
     * Backing lists owned by the fragment. Each is cleared and refilled in place by its setter
     * before a new adapter is attached to it.
     */
    private var listApprover = ArrayList<ApproverData>()
    private var listRevision = ArrayList<ApproverData>()
    private var listVerifyData = ArrayList<ApproverData>()


    /**
     * Rebuilds the approval history. The first row is the requester's own entry, built from
     * createdAt, userName and approvalStatus stored by fetchDetailResponse, plus the signed-in
     * account id, with the last flag false. Every approver then follows with the flag true. A null
     * in any of those stored values, or in PrefsHelperB.accountId, throws through !!. Each call
     * attaches a new adapter with accIdRequest as its account argument, and an edit tap opens
     * ClaimAddEditActivity.
     */
    private fun setApprover(approver: List<ApproverDetail>) {

        // Cleared first, so a reload replaces the rows instead of appending to them.
        listApprover.clear()

        // Requester row: the title is the claim string, the date and name come from the stored
        // response, and the id is the signed-in account from PrefsHelperB.
        listApprover.add(
            ApproverData(
                activity?.getString(R.string.claim),
                createdAt!!,
                "",
                approvalStatus!!,
                userName!!,
                PrefsHelperB.accountId!!.toInt(),
                false
            )
        )

        // Approver rows keep the server's order, and each carries its own date, note, status and
        // account id.
        for (st in approver) {

            listApprover.add(
                ApproverData(
                    activity?.getString(R.string.claim),
                    st.approvedDate,
                    st.approvedNote,
                    st.approvedStatus,
                    st.name,
                    st.accountId,
                    true
                )
            )

            if (st.approvedStatus != 0) {
                if (st.approvedStatus != 4) {

                } else {

                }
            }
        }

        rootView.findViewById<RecyclerView>(R.id.rv_approval).layoutManager =
            LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        adapterApproval =
            ApprovalHistoryAdapter(listApprover, accIdRequest, mActivity)
                .apply {
                    setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
                        override fun onTapEdit(
                            view: View,
                            item: ApproverData,
                            position: Int
                        ) {

                            addEditClaimPage(claimId)
                        }
                    })
                }

        rootView.findViewById<RecyclerView>(R.id.rv_approval).adapter = adapterApproval
        adapterApproval!!.notifyDataSetChanged()
    }

    /**
     * Fills the verification history and shows its wrapper only when entries exist. An empty list
     * hides the wrapper and leaves the previous rows untouched. Each entry's status string is
     * converted by getStatusVerifyData into the integer status the adapter reads.
     */
    private fun setVerifyData(data: List<VerifyData>) {
        if (data.isNotEmpty()) {
            listVerifyData.clear()

            rootView.findViewById<LinearLayout>(R.id.verificationWrapper).visibility = View.VISIBLE

            for (st in data) {
                listVerifyData.add(
                    ApproverData(
                        activity?.getString(R.string.claim),
                        st.createdAt,
                        st.remark,
                        getStatusVerifyData(st.status),
                        st.username,
                        st.createdBy,
                        true
                    )
                )

            }

            rootView.findViewById<RecyclerView>(R.id.rv_verification).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

            adapterVerifyData =
                ApprovalHistoryAdapter(
                    listVerifyData,
                    if (approvalStatus != null && approvalStatus == 4) accIdRequest else 0,
                    mActivity
                )
                    .apply {
                        setOnItemClickListener(object :
                            ApprovalHistoryAdapter.OnItemClickListener {
                            override fun onTapEdit(
                                view: View,
                                item: ApproverData,
                                position: Int
                            ) {

                                // Edit taps here open the same add/edit screen as the approval
                                // list does, with request code 102.
                                addEditClaimPage(claimId)
                            }
                        })
                    }

            rootView.findViewById<RecyclerView>(R.id.rv_verification).adapter = adapterVerifyData
            adapterVerifyData!!.notifyDataSetChanged()
        } else {
            rootView.findViewById<LinearLayout>(R.id.verificationWrapper).visibility =
                View.GONE
        }
    }

    /**
     * Opens the claim edit screen for the given id. Request code 102 is matched in
     * onActivityResult, which reloads the detail on RESULT_OK.
     */
    private fun addEditClaimPage(id: String?) {
        val intent = Intent(mActivity, ClaimAddEditActivity::class.java)
        intent.putExtra("CLAIM_ID", id)
        startActivityForResult(intent, 102)
    }

    /**
     * Created empty and passed as the list argument to the approve and reject dialogs, alongside
     * the single model from getModel.
     */
    private var multiModel = ArrayList<Claim>()

    /**
     * Renders a detail response, and the order of steps matters. A claim whose claimStatus is not
     * "Y" shows the deleted banner and returns before any field is stored or section filled.
     * Otherwise it stores the approval fields, sets up the action bar, and records createdAt and
     * userName before setApprover reads them. It then fills verification, items and the PDF
     * button. detail must hold at least one entry, because a single-entry list is read at index 0.
     */
    @SuppressLint("ResourceAsColor")
    override fun fetchDetailResponse(response: ClaimDetailResponse) {


        // Closes the dialog opened by showProgress before anything else, including the
        // deleted-claim early return.
        dismissProgress()
        val data: Data = response.data
        val detail = response.detail

        // Server flag that gates the approve, reject and revise bar together with approvalStatus.
        val approverAlert = data.isAllowApprove


        if (data.claimStatus == "Y") {
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.GONE
        } else {
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.VISIBLE
            return
        }

        approvalStatus = data.approvalStatus
        approvedBySend = data.approvedBy
        approvedLevelSend = data.approvedLevel
        claimTokenSend = data.claimToken
        accIdRequest = data.claimBy
        // Replaces the argument value, so later refreshes and the edit screen use the id exactly
        // as the server returns it.
        claimId = data.id.toString()

        // The action bar appears only when the server allows approval and approvalStatus is
        // neither 3 nor 0. A null approvalStatus passes both checks.
        if (approverAlert && approvalStatus != 3 && approvalStatus != 0) {
            rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE

            val scale = activity?.resources?.displayMetrics?.density
            // Converts 100 dp to pixels, rounded to nearest. For example, density 2.75 gives 100 ×
            // 2.75 + 0.5 = 275.5, truncated to 275. A detached fragment has a null density and
            // gets 0.
            val dpAsPixels = if (scale == null) 0 else (100 * scale + 0.5f).toInt()

            rootView.findViewById<LinearLayout>(R.id.linearScroll)
                .setPadding(0, 0, 0, dpAsPixels)

            // All three buttons apply the same 300 ms guard against the shared mLastClickTime, so
            // a tap on any one of them blocks the other two for that interval as well.
            rootView.findViewById<TextView>(R.id.approvedButton).setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) {

                } else {

                    mLastClickTime = currentTime

                    // getModel reads claimTokenSend, approvedBySend and approvedLevelSend with !!.
                    // They are set earlier in this method, before this listener can fire.
                    presenterList.showDialogApprove(mActivity, getModel(), multiModel, false)

                }
            }

            rootView.findViewById<TextView>(R.id.rejectButton).setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) {

                } else {

                    mLastClickTime = currentTime

                    presenterList.showDialogReject(mActivity, getModel(), multiModel, false)

                }
            }

            rootView.findViewById<TextView>(R.id.reviseButton).setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) {

                } else {

                    mLastClickTime = currentTime

                    presenterList.showDialogRevise(mActivity, getModel())

                }
            }
        } else {
            // Without the bar, the bottom padding goes back to 0, so a reload that hides the bar
            // also removes the extra space.
            rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.linearScroll)
                .setPadding(0, 0, 0, 0)
        }

        // Must be stored before setApprover below, which builds the requester row from these
        // values with !!.
        createdAt = data.claimDate
        userName = data.uName

        rootView.findViewById<TextView>(R.id.claim_date).text = data.claimDate
        rootView.findViewById<TextView>(R.id.tvRequestedBy).text = data.uName
        rootView.findViewById<TextView>(R.id.tvClaimCode).text = data.claimCode
        // The total is formatted by AppInfo.calculateAmount from the response-level amount and
        // default currency, not from the item rows.
        rootView.findViewById<TextView>(R.id.tvTotalAmount).text =
            AppInfo.calculateAmount(response.totalAmount, response.defaultCurrency)

        setApprover(response.approver)

        // Set Verification Claim
        if(data.showVerify) {
            rootView.findViewById<LinearLayout>(R.id.verifStatusWrapper).visibility = View.VISIBLE
            setVerifyData(data.verifyData)

            // Turns the status code into a label: "NEED_REVISION" becomes "need revision" and then
            // "Need revision". showStatus must be non-null whenever showVerify is true, or !!
            // throws.
            rootView.findViewById<TextView>(R.id.tvVerificationStatus).text =
                data.showStatus!!.lowercase().replace("_", " ").capitalize()

            // PENDING_APPROVAL and WAITING_VERIFICATION share the hourglass icon. Any other status
            // overwrites the label just set with the no-data text and leaves the icon unchanged.
            when (data.showStatus) {
                "VERIFIED" -> {
                    rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                        .setBackgroundResource(R.drawable.ic_check_green)
                }
                "NEED_REVISION" -> {
                    rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                        .setBackgroundResource(R.drawable.ic_edit)
                }
                "WAITING_VERIFICATION" -> {
                    rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                        .setBackgroundResource(R.drawable.ic_hourglass)
                }
                "PENDING_APPROVAL" -> {
                    rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                        .setBackgroundResource(R.drawable.ic_hourglass)
                }
                "REJECTED" -> {
                    rootView.findViewById<ImageView>(R.id.tvVerificationIcon)
                        .setBackgroundResource(R.drawable.ic_reject)
                }
                else -> {
                    rootView.findViewById<TextView>(R.id.tvVerificationStatus).text = activity?.getString(R.string.no_data)
                }
            }

            // Verification Attachment
            if (data.verifiedAttachment.isNotEmpty()) {
                // Verified attachments reuse the single attchAdapter. Its backing list is cleared
                // and refilled, with every entry pointing at data.fileBaseUrl.
                verAttachment.clear()
                for (st in data.verifiedAttachment) {
                    verAttachment.add(
                        AttachmentAnnouncement(
                            activity?.getString(R.string.see_attachment),
                            st.file,
                            st.id,
                            data.fileBaseUrl,
                            false
                        )
                    )
                }

                rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).visibility = View.VISIBLE
                rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).layoutManager =
                    LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

                rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).adapter = attchAdapter
                attchAdapter.setList(verAttachment)
                attchAdapter?.notifyDataSetChanged()
                attchAdapter?.setOnItemClickListener(object : AttachmentAdapter.OnItemClickListener {
                    override fun onClickItem(view: View, item: AttachmentAnnouncement, position: Int) {
                        val fullUrl = item.url + item.file_name_real
                        val filenameLast = item.file_name_real
                        // Creates Documents/WMS under the app's external files directory if it is
                        // missing, and yields that folder's path either way. The same block is
                        // repeated in the item attachment handler and in resolveGeneratePdf.
                        val fileDir = if (!File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").exists()) {
                            File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").mkdirs()
                            mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                        }else{
                            mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                        }
                        // The extension is the text after the last dot, compared case-sensitively.
                        // "receipt.jpeg" opens the image viewer, while "receipt.JPG", or a name
                        // with no dot (which returns the whole name), goes to requestDownload.
                        val extension = filenameLast.substringAfterLast(".")

                        when (extension) {
                            "jpg", "png", "jpeg" -> {
                                openImageDialog(fullUrl)
                            }
                            else -> requestDownload(
                                url = fullUrl,
                                dirPath = fileDir,
                                fileName = filenameLast,
                                ext = extension,
                                view = view
                            )
                        }
                    }

                    override fun onClickDelete(view: View, item: AttachmentAnnouncement, position: Int) {
                    }

                })
                // Fixes the list height at 35 dp per attachment. For example, three attachments at
                // density 3 give 105 × 3 + 0.5 = 315.5, which is set as 315 px.
                val listSize = data.verifiedAttachment.size * 35
                val scale = activity?.resources?.displayMetrics?.density
                val dpAsPixels = if (scale == null) 0 else (listSize * scale + 0.5f).toInt()
                rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).layoutParams.height = dpAsPixels
            } else {
                rootView.findViewById<RecyclerView>(R.id.rv_verification_attachment).visibility = View.GONE
            }
        } else {
            rootView.findViewById<LinearLayout>(R.id.verifStatusWrapper).visibility = View.GONE
        }

        // More than one item goes into the rv_claim list; exactly one fills the single-item card
        // instead. An empty detail list reaches detail[0] and throws.
        if (detail.size > 1) {
            rootView.findViewById<RecyclerView>(R.id.rv_claim).visibility = View.VISIBLE
            adapter = ClaimDetailAdapter(detail,this)
                .apply {
                    setOnItemClickListener(
                        ClaimDetailItemClickListener(
                            detail, this@ClaimDetailFragment
                        )
                    )
                }
            rootView.findViewById<RecyclerView>(R.id.rv_claim).adapter = adapter
            rootView.findViewById<RecyclerView>(R.id.rv_claim).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                // When scrolling stops (state 0, idle), the first visible item and the one after
                // it are rebound; if the first visible item is the last one, only it is rebound.
                // With five items, position 2 rebinds items 2 and 3, while position 4 rebinds just
                // item 4.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == 0) {
                        val linearLayoutManager = rootView.findViewById<RecyclerView>(R.id.rv_claim).layoutManager as LinearLayoutManager
                        val pos = linearLayoutManager.findFirstVisibleItemPosition()
                        if (pos != adapter?.itemCount!! - 1) {
                            adapter?.notifyItemRangeChanged(pos, 2)
                        } else {
                            adapter?.notifyItemChanged(pos)
                        }
                    }
                }
            })
            adapter?.notifyDataSetChanged()
        } else {
            rootView.findViewById<LinearLayout>(R.id.singleClaimItem).visibility = View.VISIBLE

            val item = detail[0]
            rootView.findViewById<TextView>(R.id.categoryName).setText(item.claimCategory)
            rootView.findViewById<TextView>(R.id.tv_item_date).setText(item.detailDate)
            rootView.findViewById<TextView>(R.id.tv_item_actual).setText(
                AppInfo.calculateAmount(
                    item.detailValue,
                    item.currencyCode
                )
            )
            rootView.findViewById<TextView>(R.id.tv_item_default).setText(
                AppInfo.calculateAmount(
                    item.detailValueDefault,
                    item.defaultCurrency
                )
            )
            // The additional fields are read by fixed position: 0 venue, 1 address, 2 name, 3
            // position, 4 company, 5 industry. A non-empty list must therefore hold at least six
            // DataAdditional entries, or indexing throws.
            if (item.additional.isNotEmpty()) {
                if (item.additional[0].show == "Y") {
                    rootView.findViewById<LinearLayout>(R.id.container_venue).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.tv_venue).text = item.addVenue
                } else {
                    rootView.findViewById<LinearLayout>(R.id.container_venue).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tv_venue).text = "-"
                }
                if (item.additional[1].show == "Y") {
                    rootView.findViewById<LinearLayout>(R.id.container_address).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.tv_address).text = item.addAddress
                } else {
                    rootView.findViewById<LinearLayout>(R.id.container_address).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tv_address).text = "-"
                }
                if (item.additional[2].show == "Y") {
                    rootView.findViewById<LinearLayout>(R.id.container_name).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.tv_name).text = item.addName
                } else {
                    rootView.findViewById<LinearLayout>(R.id.container_name).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tv_name).text = "-"
                }
                if (item.additional[3].show == "Y") {
                    rootView.findViewById<LinearLayout>(R.id.container_position).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.tv_position).text = item.addPosition
                } else {
                    rootView.findViewById<LinearLayout>(R.id.container_position).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tv_position).text = "-"
                }
                if (item.additional[4].show == "Y") {
                    rootView.findViewById<LinearLayout>(R.id.container_company).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.tv_company).text = item.addCompany
                } else {
                    rootView.findViewById<LinearLayout>(R.id.container_company).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tv_company).text = "-"
                }
                if (item.additional[5].show == "Y") {
                    rootView.findViewById<LinearLayout>(R.id.container_industry).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.tv_industry).text = item.addIndustry
                } else {
                    rootView.findViewById<LinearLayout>(R.id.container_industry).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tv_industry).text = "-"
                }
            }
            // A null or empty description shows the no-description text instead.
            if (item.detailDescription == null || item.detailDescription == "") {
                rootView.findViewById<TextView>(R.id.tv_item_desc).text = activity?.getString(R.string.no_description)
            } else {
                rootView.findViewById<TextView>(R.id.tv_item_desc).text = item.detailDescription
            }

            // A fresh TaskAttchAdapter is created on each load for the single item, laid out
            // horizontally.
            val attchAdapterDetail = TaskAttchAdapter()
            rootView.findViewById<RecyclerView>(R.id.attachment_rv_claim).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL,false)
            rootView.findViewById<RecyclerView>(R.id.attachment_rv_claim).adapter = attchAdapterDetail
            val list = ArrayList<AttachmentAnnouncement>()
            // Temporary attachments take precedence. The single detailDocFile is used only when
            // that list is empty and the file name is non-empty. Spaces in URLs become %20, the
            // same form onClickImage builds when it matches the tapped link.
            if (item.attachmentsTemp.isNotEmpty()) {
                for (attach in item.attachmentsTemp) {
                    list.add(
                        com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement(
                            attach.file_name,
                            attach.file_name,
                            attach.id,
                            attach.url.replace(" ", "%20"),
                            false
                        )
                    )
                }
            } else {
                if (item.detailDocFile.isNotEmpty())
                    list.add(
                        com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement(
                            item.detailDocFile,
                            item.detailDocFileReal,
                            item.id,
                            item.fileUrl.replace(" ", "%20"),
                            false
                        )
                    )
            }
            attchAdapterDetail.setList(list)
            attchAdapterDetail.setOnItemClickListener(object :
                TaskAttchAdapter.OnItemClickListener {
                override fun onClickAttachment(
                    view: View,
                    item: AttachmentAnnouncement,
                    position: Int
                ) {
                    // Here item is the tapped AttachmentAnnouncement parameter; a null file name
                    // skips the download.
                    val name = item.file_name
                    val fileUrl = item.url
                    val fileDir = if (!File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").exists()) {
                        File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").mkdirs()
                        mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                    }else{
                        mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                    }

                    if (name != null) {
                        requestDownload(fileUrl, fileDir, name, name.substringAfterLast("."), view)
                    }
                }
                // Inside this handler, item refers to the outer claim detail row, because the
                // parameter is named obj. The slider receives every image link of that row (or the
                // single fileUrl) as a JSON array, plus the tapped link's index. If the tapped URL
                // is not in that list, the index is -1.
                override fun onClickImage(view: View, obj: AttachmentAnnouncement, position: Int) {
                    val intent = Intent(mActivity, ImageSliderActivity::class.java)
                    val linksImage = ArrayList<String>()
                    if (item.attachmentsTemp.isNotEmpty()) {
                        for (attach in item.attachmentsTemp) {
                            if (checkFileType(attach.url.replace(" ", "%20")) == "image") {
                                linksImage.add(attach.url.replace(" ", "%20"))
                            }
                        }
                    } else {
                        linksImage.add(item.fileUrl.replace(" ", "%20"))
                    }
                    val index = linksImage.indexOf(obj.url.replace(" ", "%20"))
                    intent.putExtra("images", Gson().toJson(linksImage))
                    intent.putExtra("index", index)
                    startActivity(intent)
                    activity?.overridePendingTransition(0, 0)
                }
                override fun onClickRemove(
                    view: View,
                    item: AttachmentAnnouncement,
                    position: Int
                ) {}
            })
        }

        // Hides the icon and shows the spinner until resolveGeneratePdf restores them; the id sent
        // is the server claim id from this response. The listener is set only for non-deleted
        // claims, since deleted ones return earlier.
        rootView.findViewById<LinearLayout>(R.id.btnDownloadPdfDetail).setOnClickListener {
            rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.GONE
            rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.VISIBLE
            presenterList.apiGeneratePdf(data.id)
        }

    }

    /**
     * Returns the top-level MIME type for a link's extension. For example, a link ending in
     * files/receipt.png gives "png", then "image/png", then "image". An extension that MimeTypeMap
     * does not know yields null.
     */
    private fun checkFileType(link: String?): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(link)
        var type: String? = null
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.substringBefore("/")
        }
        return type
    }

    /**
     * Builds the claim PDF on the device rather than through the server. GeneratingPdf writes
     * Documents/WMS/<claimCode>.pdf on a background thread via GenerateClaimPdf.createPdf, which
     * reports the written file through onPDFDocumentClose. onPostExecute then restores the button.
     * If a file was reported, it posts a notification whose tap opens the file, and also opens it
     * directly while the fragment is attached. A thrown exception goes through publishProgress, so
     * the error toast appears on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private fun generateClaimPdf(b: Claim) {


        rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.GONE
        rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.VISIBLE

        class GeneratingPdf(context: Context?) :
            AsyncTask<Any?, Any?, Any?>(),
            GenerateClaimPdf.OnDocumentClose {
            var contextRef = WeakReference<Context>(context)
            var fileDocument: File? = null

            override fun doInBackground(vararg p0: Any?): Any? {

                // The weak reference only gates the work; the path and context used inside still
                // come from mActivity.
                if (contextRef.get() != null) {
                    try {
                        val path = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS/${b.claimCode}.pdf"
                        mActivity.applicationContext?.let {
                            GenerateClaimPdf.createPdf(
                                it,
                                this,
                                b,
                                path,
                                true
                            )
                        }
                    } catch (t: Exception) {
                        t.printStackTrace()
                        publishProgress("")
                    }
                }

                return null
            }

            override fun onPDFDocumentClose(file: File?) {
                fileDocument = file
            }

            override fun onPostExecute(result: Any?) {

                rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
                rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE

                // If no file was reported there is nothing to open; the button has already been
                // restored above.
                if (fileDocument == null) return
                val context: Context = mActivity
                // The millisecond clock, truncated to Int, serves as the notification id, so
                // separate runs get separate notifications unless they land in the same
                // millisecond.
                val id = System.currentTimeMillis().toInt()
                val uri = if (fileDocument == null) null
                else FileProvider.getUriForFile(
                    context,
                    "com.solroren.lm.wmsmobile_file",
                    fileDocument!!
                )
                val contentResolver = activity?.contentResolver
                var mimeType: String? = null

                if (uri != null && contentResolver != null) mimeType =
                    contentResolver.getType(uri)

                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, mimeType)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                val pendingIntent =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

                val builder = NotificationCompat.Builder(
                    context,
                    "com.solroren.lm.wmsmobile"
                )
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(fileDocument?.name ?: null)
                    .setContentText("Download in progress")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                // Posts twice under the same id, so "Download complete" immediately replaces
                // "Download in progress".
                NotificationManagerCompat.from(context).apply {
                    notify(id, builder.build())
                }

                builder.setContentText("Download complete")
                NotificationManagerCompat.from(context).apply {
                    notify(id, builder.build())
                }

                if (isAdded) startActivity(intent)
            }

            /**
             * Runs on the main thread after publishProgress in doInBackground, which happens only
             * when PDF creation throws.
             */
            override fun onProgressUpdate(vararg values: Any?) {
                super.onProgressUpdate(*values)
                Toast.makeText(
                    mActivity.applicationContext,
                    "Error Creating Pdf",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        GeneratingPdf(mActivity).execute()

    }

    /**
     * Handles the apiGeneratePdf result: it restores the download button, then on code 200
     * downloads the returned file into Documents/WMS. The file name is the URL's last path
     * segment; for example, ".../claim_12.pdf" gives "claim_12.pdf" with extension "pdf". No
     * attachment row is passed, so progress shows only in the notification. A null response only
     * restores the button.
     */
    override fun resolveGeneratePdf(response: GeneratePdfResponse?) {
        rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
        rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE
        if (response != null) {
            // Any response code other than 200 shows the code with the server message.
            if(response.response_code == 200 ){
                val itemUrl = response.data.url
                val itemName = itemUrl.substringAfterLast("/")
                val fileDir = if (!File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").exists()) {
                    File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").mkdirs()
                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                }else{
                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                }
                requestDownload(
                    url = itemUrl,
                    dirPath = fileDir,
                    fileName = itemName,
                    ext = itemName.substringAfterLast("."),
                    view = null
                )
            }else{
                rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
                rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE
                showToast(response.response_code.toString() + ": " + response.message)
            }
        }
    }

    /**
     * One adapter instance for the fragment's lifetime. It is declared here but used from
     * fetchDetailResponse, which runs after construction, so the instance already exists by then.
     */
    private var attchAdapter: AttachmentAdapter = AttachmentAdapter()
    private var verAttachment: ArrayList<AttachmentAnnouncement> = ArrayList()

    /**
     * Shows the revision history only when entries exist; an empty response hides the wrapper.
     * Rows are cleared and rebuilt, and the adapter gets 0 as its account argument and no click
     * listener, unlike the approval and verification lists.
     */
    override fun fetchRevisionResponse(response: RevisionResponse) {

        if (response.data.isNotEmpty()) {
            listRevision.clear()
            rootView.findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.VISIBLE
            for (st in response.data) {
                listRevision.add(
                    ApproverData(
                        activity?.getString(R.string.claim),
                        st.created_at,
                        st.approved_note,
                        st.approved_status,
                        st.name,
                        st.account_id,
                        true
                    )
                )

                if (st.approved_status != 0) {
                    if (st.approved_status != 4) {

                    } else {

                    }
                }
            }

            rootView.findViewById<RecyclerView>(R.id.rv_revision).layoutManager =
                LinearLayoutManager(
                    mActivity,
                    LinearLayoutManager.VERTICAL, false
                )
            adapterRevision = ApprovalHistoryAdapter(listRevision, 0, mActivity)

            rootView.findViewById<RecyclerView>(R.id.rv_revision).adapter = adapterRevision
            adapterRevision!!.notifyDataSetChanged()
        } else {
            rootView.findViewById<LinearLayout>(R.id.revisionWrapper).visibility =
                View.GONE
        }
    }

    /**
     * Load path when the fragment is shown directly. setPRDownloader runs before refreshDetail, so
     * PRDownloader is initialized before any download the loaded data can trigger. The horizontal
     * layout manager for rv_claim is set here, not in fetchDetailResponse.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isFirst == true && !hasLoadedOnce) {
            hasLoadedOnce = true
            setPRDownloader()
            refreshDetail()
            rootView.findViewById<RecyclerView>(R.id.rv_claim).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    /**
     * Load path for hosts that report visibility hints. isVisible is false before the view exists,
     * so a hint that arrives earlier is ignored and rootView is not touched before onCreateView.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            setPRDownloader()
            refreshDetail()
            rootView.findViewById<RecyclerView>(R.id.rv_claim).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    /**
     * Opens WebViewActivity with the file URL and a title as extras.
     */
    private fun gotoWebView(url: String?, fileName: String?) {
        val intent = Intent(mActivity, WebViewActivity::class.java)
        intent.putExtra("URL_FILE", url)
        intent.putExtra("TEXT_TITLE", fileName)
        startActivity(intent)
    }

    /**
     * Opens a single image in LeaveAttachmentImage with no transition animation.
     */
    override fun openImageDialog(url: String) {
        val intent = Intent(mActivity, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    //Download Function
    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, view: View?) {
        // When a list row is given, its icons switch to the spinner until the download ends.
        // resolveGeneratePdf passes null and so gets no row feedback.
        if (view != null) {
            view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
        }

        // The millisecond clock, truncated to Int, is the notification id; onDownloadComplete
        // reuses it to update this same notification.
        val id = System.currentTimeMillis().toInt()

        // The content URI is computed before the file exists. It points at Documents/WMS/fileName,
        // and the resolver derives the MIME type from that name's extension.
        val imagePathFile =
            File(File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), fileName)

        val fileDocument: Uri = FileProvider.getUriForFile(
            mActivity,
            "com.solroren.lm.wmsmobile_file",
            imagePathFile
        )

        val contentResolver = activity?.contentResolver
        var mimeType: String? = null
        if (contentResolver != null) mimeType = contentResolver.getType(fileDocument)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(fileDocument, mimeType)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // From Android 8.0, a notification shows only on an existing channel, so the channel
        // matching the builder's id is created here before the first notify. Creating it again
        // with the same id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = activity?.getString(R.string.app_name)
            val descriptionText = activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager = activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        NotificationManagerCompat.from(mActivity).apply {
            notify(id, builder.build())
        }

        // PRDownloader writes to dirPath/fileName. Only completion and error are handled; the
        // other listeners are empty.
        val downloadId = PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener { }
            .setOnPauseListener { }
            .setOnCancelListener { }
            .setOnProgressListener { }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    builder.setContentText("Download complete")
                        .setProgress(0, 0, false)

                    NotificationManagerCompat.from(mActivity).apply {
                        notify(id, builder.build())
                    }

                    if (view != null) {
                        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
                    }

                    // Once the download finishes, the file opens through the read-granted
                    // ACTION_VIEW intent prepared above while the fragment is still attached.
                    if (isAdded) startActivity(intent)
                }

                // On failure the row shows the error icon, and no viewer is opened.
                override fun onError(error: Error?) {
                    if (view != null) {
                        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
                    }
                }
            })
    }

    /**
     * Builds the minimal Claim the approval dialogs need: only the token, approver id, approval
     * level and isApproval flag carry values, and the rest are blanks or zeros. The !! reads
     * require fetchDetailResponse to have stored those fields; this holds because only the buttons
     * it wires call this method.
     */
    private fun getModel(): Claim {
        return Claim(
            "",
            this.claimTokenSend!!,
            "",
            emptyList(),
            emptyList(),
            emptyList(),
            "",
            "",
            0,
            "",
            0.toDouble(),
            0.toDouble(),
            this.approvedBySend!!,
            this.approvedLevelSend!!,
            "",
            this.isApproval,
            false,
            false
        )
    }

    /**
     * Maps a verification status to the integer status ApprovalHistoryAdapter reads for each row.
     * "REVISION" and "NEED_REVISION" both give 4, "REJECTED" gives 0, and null or any unlisted
     * string gives 1.
     */
    private fun getStatusVerifyData(sts: String?): Int {
        return when(sts) {
            "WAITING_VERIFICATION" -> 6
            "PENDING_APPROVAL" -> 7
            "VERIFIED" -> 5
            "REVISION" -> 4
            "NEED_REVISION" -> 4
            "REJECTED" -> 0
            else -> 1
        }
    }

    /**
     * This override and the following ones through hideBottomSheet only call the inherited bodies
     * unchanged.
     */
    override fun dialogOK(message: String) {
        super.dialogOK(message)
    }

    override fun finishActivityAdd() {
        super.finishActivityAdd()
    }

    override fun fetchDataCurrency(data: List<String>) {
        super.fetchDataCurrency(data)
    }

    override fun saveDataCurrency(data: List<String>) {
        super.saveDataCurrency(data)
    }

    override fun saveDataCategory(data: List<DataClaimCategory>) {
        super.saveDataCategory(data)
    }

    override fun fetchDataCategory(data: List<DataClaimCategory>) {
        super.fetchDataCategory(data)
    }

    override fun saveDefaultCurrency(data: String) {
        super.saveDefaultCurrency(data)
    }

    override fun saveLimitClaim(data: LimitData) {
        super.saveLimitClaim(data)
    }

    override fun getRString(id: Int): String {
        return super.getRString(id)
    }

    override fun refreshListClaim(code: String) {
        super.refreshListClaim(code)
    }

    override fun refreshApprovalClaim(code: String) {
        super.refreshApprovalClaim(code)
    }

    override fun fetchDataList(
        data: List<ClaimData>,
        approver: List<Approvers>?,
        defaultCurrencyCode: String
    ) {
        super.fetchDataList(data, approver, defaultCurrencyCode)
    }

    override fun addEditResponseError() {
        super.addEditResponseError()
    }

    override fun resolveGetRate(response: GetRateResponse?) {
        super.resolveGetRate(response)
    }

    override fun showFileName(file: String?) {
        super.showFileName(file)
    }

    override fun dismissFirstClick() {
        super.dismissFirstClick()
    }

    override fun fetchDetail(response: ClaimDetailResponse) {
        super.fetchDetail(response)
    }

    override fun showMesssageEmpty() {
        super.showMesssageEmpty()
    }

    override fun hideMessageEmpty() {
        super.hideMessageEmpty()
    }

    override fun hideDeleteDialog() {
        super.hideDeleteDialog()
    }

    override fun hideSubDetailDialog() {
        super.hideSubDetailDialog()
    }

    override fun clearList() {
        super.clearList()
    }

    override fun hideAddDialog() {
        super.hideAddDialog()
    }

    override fun hideBottomSheet() {
        super.hideBottomSheet()
    }

    /**
     * Reloads the detail and sets the host activity's result to RESULT_OK, so its starter receives
     * that result when it finishes; the activity itself stays open.
     */
    override fun finishActivityDetail() {
        refreshDetail()
        activity?.setResult(Activity.RESULT_OK)
    }

    // BaseFragment and ClaimContract.View both give these a body; the fragment's loading dialog is BaseFragment's.
    override fun showLoadingDialog() {
        super<BaseFragment>.showLoadingDialog()
    }

    override fun hideLoadingDialog() {
        super<BaseFragment>.hideLoadingDialog()
    }

    private var dialogAvi: AlertDialog? = null

    /**
     * Builds a new non-cancelable dialog with a transparent window and starts its indicator. Each
     * call replaces dialogAvi, so dismissProgress closes only the most recent dialog.
     */
    override fun showProgress() {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_progress, null)

        dialogBuilder.setView(dialogView)
        dialogAvi = dialogBuilder.create()
        if (dialogAvi != null) {
            dialogAvi!!.window
                ?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialogAvi?.setCancelable(false)

        dialogAvi?.show()

        val img = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        img.show()
    }

    /**
     * Only request code 102 from addEditClaimPage is handled. A RESULT_OK return reloads the
     * detail; any other result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            102 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        refreshDetail()
                    }
                }
            }
        }
    }

    /**
     * Notifies the detail presenter before the base fragment teardown runs.
     */
    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    // BaseView and ClaimContract.View both give this a body; it closes the dialog showProgress opened.
    override fun hideProgress() {
        dismissProgress()
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    private fun dismissProgress() {
        if (dialogAvi != null) dialogAvi!!.dismiss()
    }

    /**
     * Short toast on the host activity, used here for the PDF error message.
     */
    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }
}
