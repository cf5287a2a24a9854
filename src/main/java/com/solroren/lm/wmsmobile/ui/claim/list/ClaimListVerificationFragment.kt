/*
 * Shows a paged list of claims waiting for verification, loading either the regular claim list or
 * the approval list depending on the IS_APPROVAL argument. Filter and sort state lives in this
 * fragment's fields: it is sent to ClaimListFilterActivity, read back in onActivityResult, and
 * turned into a payload for ClaimPresenter (built with this fragment as its view) on every load.
 * Results come back through the ClaimContract.View overrides, where fetchDataList either replaces
 * or appends rows and then advances the skip offset and the last-page flag that the scroll
 * listener checks before asking for more. A PDF download starts with a request to the presenter,
 * continues in resolveGeneratePdf, and ends in requestDownload, with currView carrying the tapped
 * row between those steps. The first load runs only once, when the fragment first becomes visible
 * to the user.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model.ClaimApprover
import com.solroren.lm.wmsmobile.data.model_event.FilterClaimEvent
import com.solroren.lm.wmsmobile.data.model_payload.ClaimApprovalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ClaimListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.FilterClaims
import com.solroren.lm.wmsmobile.data.model_response.GeneratePdfResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.claim.ClaimActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimDetailActivity
import com.solroren.lm.wmsmobile.ui.generatepdf.GenerateClaimPdf
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import kotlinx.android.synthetic.main.fragment_list_claim.*
import kotlinx.android.synthetic.main.fragment_list_claim.view.*

import java.io.File
import java.lang.ref.WeakReference

/**
 * Implements ClaimContract.View so the presenter can push list data, progress state and PDF
 * results back into this screen.
 */
class ClaimListVerificationFragment : BaseFragment(), ClaimContract.View {
    /**
     * An empty string means no filter for uNameFilter, verifiedFilter and receiptFilter; the list
     * builders leave the matching FilterClaims slot null in that case.
     */
    private var uNameFilter = ""
    private var verifiedFilter = ""
    private var receiptFilter = ""
    /**
     * isFiltered and isSorted only decide whether the reset-all link is visible; the payload
     * builders do not read them.
     */
    private var isFiltered = false
    private var isSorted = false
    /**
     * The date range filter is sent only when dateStart is non-empty, so a dateEnd with no
     * dateStart is ignored.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * The approver names are sent to the server as an "in" filter, while the ids only make the
     * round trip to the filter screen so it can restore the user's selection.
     */
    private var claimApprName: ArrayList<String> = ArrayList()
    private var claimApprIds: ArrayList<String> = ArrayList()
    /**
     * These lists are rebuilt from the approvers in each response and saved to preferences as JSON
     * arrays in matching order, so index i of the names list belongs to index i of the ids list.
     */
    private val saveTypeIds : MutableList<String> = mutableListOf()
    private val saveTypeNames : MutableList<String> = mutableListOf()

    /**
     * Paging offset; it stays null until a refresh sets it to 0 and then holds the number of rows
     * already loaded.
     */
    private var skip: Int? = null
    /**
     * Sort column and direction defaults, which resetFilter restores.
     */
    private var sendOrderValue = "id"
    private var sortingStatus = "DESC"
    private var isApproval = false
    private var isChat = false

    private lateinit var mActivity: Activity
    private lateinit var rootView: View
    /**
     * Holds the most recent dialog from showLoadingDialog so hideLoadingDialog can dismiss it.
     */
    private var dialogAvi: AlertDialog? = null
    private var listClaim = ArrayList<Claim>()
    private var adapter: ClaimAdapter? = null
    /**
     * The last filter object that was built; it is forwarded to RequestDetailActivity so the
     * detail screen can page through the same filtered set.
     */
    private var filterSubmission : FilterClaims? = null
    /**
     * The row view whose download button was tapped, shared between onDownloadPdf and
     * resolveGeneratePdf; a second tap before the first response arrives replaces it.
     */
    private var currView : View? = null
    private var claimPath: String = ""

    private val presenter = ClaimPresenter(this)
    /**
     * Makes sure the visibility-triggered first load happens at most once.
     */
    private var hasLoadedOnce = false
    /**
     * isLoadingMore blocks duplicate page requests while one is in flight, and isLastPage stops
     * paging after a short page.
     */
    private var isLoadingMore = false
    private var isLastPage = false
    private var myProgressBar: AVLoadingIndicatorView? = null

    /**
     * Builds every candidate filter and then keeps only those whose source field is set. For
     * example, with uNameFilter "ana" and all other filters empty, the result is
     * FilterClaims(null, null, contains "ana", null, null). The page size of 10 must match the
     * checks in onScrolled and fetchDataList.
     */
    private fun callApiList(status: String, ) {
        val indexStatus = listOf("3")
        // dateEnd may be null inside this list; the whole date filter is dropped only when
        // dateStart is empty.
        val tempDatePayload = listOf(dateStart, dateEnd)
        val tempDateFilter = ClaimDateFilter(
                "contains",
                tempDatePayload
        )
        val tempApprFilter = ExcDateFilter(
                "in",
                claimApprName
        )
        val tempUnameFilter =  ExcUnameFilter(
                "contains",
                uNameFilter
        )
        val tempVerifiedFilter = ExcDateFilter(
                "in",
                listOf(verifiedFilter)
        )
        val tempReceiptFilter = ExcDateFilter(
                "in",
                listOf(receiptFilter)
        )
        // Slots are positional: date, approver, username, verified, receipt.
        filterSubmission = FilterClaims(
                if (dateStart.isNullOrEmpty()) null else tempDateFilter,
                if (claimApprName.isEmpty()) null else tempApprFilter,
                if (uNameFilter == "") null else tempUnameFilter,
                if (verifiedFilter == "") null else tempVerifiedFilter,
                if (receiptFilter == "") null else tempReceiptFilter
        )
        // This list payload also sets is_waiting_verification, which the approval payload below
        // does not carry.
        val payload = ClaimListPayload(
                cus_id = PrefsHelperB.cusId,
                filters = filterSubmission,
                index_status = indexStatus,
                limit = 10,
                order = sendOrderValue,
                skip = skip,
                sortOrder = sortingStatus,
                token = PrefsHelperB.token,
                is_waiting_verification = true
        )

        val queries: HashMap<String, Any?> = hashMapOf(
                "token" to PrefsHelperB.token,
                "cus_id" to PrefsHelperB.cusId,
                "index_status[0]" to "3",
                "limit" to "10",
                "skip" to 0,
                "order" to "",
                "sortOrder" to "DESC"
        )
        // Passing status through lets the result handler tell a fresh load ("cleared") from an
        // appended page ("scrolled").
        presenter.apiListApproved(payload, status)
    }

    /**
     * Uses the same filter assembly as callApiList, but wraps it in ClaimApprovalPayload and asks
     * the presenter for the approval list.
     */
    private fun callApprovalList(status: String) {
        val indexStatus = listOf("3")
        val tempDatePayload = listOf(dateStart, dateEnd)
        val tempDateFilter = ClaimDateFilter(
                "contains",
                tempDatePayload
        )
        val tempApprFilter = ExcDateFilter(
                "in",
                claimApprName
        )
        val tempUnameFilter =  ExcUnameFilter(
                "contains",
                uNameFilter
        )
        val tempVerifiedFilter = ExcDateFilter(
                "in",
                listOf(verifiedFilter)
        )
        val tempReceiptFilter = ExcDateFilter(
                "in",
                listOf(receiptFilter)
        )
        filterSubmission = FilterClaims(
                if (dateStart.isNullOrEmpty()) null else tempDateFilter,
                if (claimApprName.isEmpty()) null else tempApprFilter,
                if (uNameFilter == "") null else tempUnameFilter,
                if (verifiedFilter == "") null else tempVerifiedFilter,
                if (receiptFilter == "") null else tempReceiptFilter
        )
        // Unlike the list payload, this one has no is_waiting_verification field.
        val payload = ClaimApprovalPayload(
                cus_id=PrefsHelperB.cusId,
                filters=filterSubmission,
                index_status=indexStatus,
                limit=10,
                order=sendOrderValue,
                skip=skip,
                sortOrder = sortingStatus,
                token= PrefsHelperB.token
        )

        presenter.apiApprovalApproved(payload, status)
    }

    /**
     * Builds a claim PDF on the device in a local AsyncTask, at
     * getExternalFilesDir(Documents)/WMS/<claimCode>.pdf. While it runs, the row's download icon
     * is swapped for a spinner; afterwards the icon comes back, a notification is posted and the
     * file is opened. The weak reference is used only as a non-null check; the work itself goes
     * through mActivity.
     */
    private fun generateClaimPdf(view: View, claim: Claim) {
        view.findViewById<ImageView>(com.solroren.lm.wmsmobile.R.id.btnDownloadIcon).visibility =
                View.GONE
        view.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.VISIBLE
        class GeneratingPdf(context: Context?) : AsyncTask<Any, Any, Any>(), GenerateClaimPdf.OnDocumentClose {
            var contextRef: WeakReference<Context>
            var fileDocument : File? = null

            init {
                contextRef = WeakReference(context)
            }

            override fun doInBackground(vararg params: Any?): Any? {

                if (contextRef.get() != null) {
                    // For example, claimCode "CL-01" gives a path ending in
                    // Documents/WMS/CL-01.pdf. The result is stored in the shared field claimPath.
                    claimPath = "" + mActivity.getExternalFilesDir(
                            Environment.DIRECTORY_DOCUMENTS
                    ) + "/WMS/" + claim.claimCode + ".pdf"
                    try {
                        mActivity.applicationContext?.let {
                            // This task is passed in as the OnDocumentClose listener, so the file
                            // only reaches onPostExecute if createPdf reports it through
                            // onPDFDocumentClose.
                            GenerateClaimPdf.createPdf(
                                    it,
                                    this,
                                    claim,
                                    claimPath,
                                    true,
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // doInBackground runs off the main thread, so it raises a progress update
                        // to show the error toast, because onProgressUpdate runs on the UI thread.
                        publishProgress("")

                    }
                }
                return null
            }

            override fun onPDFDocumentClose(file: File?) {
                fileDocument = file
            }

            /**
             * Runs on the main thread after generation. If no file was reported, uri and type stay
             * null and the intent carries no data.
             */
            override fun onPostExecute(result: Any?) {
                view.findViewById<ImageView>(com.solroren.lm.wmsmobile.R.id.btnDownloadIcon).visibility =
                        View.VISIBLE
                view.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE

                val content = mActivity
                // The millisecond clock truncated to Int serves as the notification id; both
                // notify calls below use it, so the second replaces the first.
                val notificationId = System.currentTimeMillis().toInt()
                val uri: Uri? = fileDocument?.let {
                    FileProvider.getUriForFile(
                            content,
                            "com.solroren.lm.wmsmobile_file",
                            it
                    )
                }
                val type = if (uri != null) activity?.contentResolver?.getType(uri) else null
                val intent = Intent().apply {
                    setAction(Intent.ACTION_VIEW)
                    setDataAndType(uri, type)
                    // Gives the viewer app read access to the content URI; without this flag it
                    // could not open the file.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0, so
                // the notification opens the newest file.
                val pendingIntent = PendingIntent.getActivity(content, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT)
                val builder = NotificationCompat.Builder(content, "com.solroren.lm.wmsmobile")
                        .setSmallIcon(R.mipmap.ic_axdif)
                        .setContentTitle(fileDocument?.name)
                        .setContentText("Download in progress")
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                val notificationManager =
                        NotificationManagerCompat.from(content)
                // Posts "Download in progress" and immediately overwrites it with "Download
                // complete", because the file already exists at this point.
                notificationManager.notify(notificationId, builder.build())
                builder.setContentText("Download complete")
                notificationManager.notify(notificationId, builder.build())
                startActivity(intent)
            }

            override fun onProgressUpdate(vararg p: Any?) {
                super.onProgressUpdate(*p)
                Toast.makeText(mActivity.applicationContext,
                        "Error Creating Pdf",
                        Toast.LENGTH_SHORT).show()
            }

        }
        GeneratingPdf(
                mActivity
        ).execute()
    }

    /**
     * On each FilterClaimEvent, clears all filters, reloads the first page of the active list and
     * updates the reset link. The existing disposable is disposed before the new subscription is
     * added.
     */
    private fun listenTabChanged(){
        disposable?.dispose()
        addDisposable(RxBus.listen(FilterClaimEvent::class.java).subscribe {
            resetFilter()
            if (isApproval){
                refreshApprovalClaim("cleared")
            } else {
                refreshListClaim("cleared")
            }
            showResetFilter()
        })
    }

    /**
     * Maps a touched position to listClaim and opens ClaimDetailActivity with that Claim as the
     * "model" extra. The position must lie inside listClaim.
     */
    private fun onItemClick(){
        rootView.recyclerView.addOnItemTouchListener(RecyclerItemClickListener(
            this.mActivity,
            rootView.recyclerView,
            object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemLongClick(view: View?, position: Int) {
                }

                override fun onItemClick(view: View, position: Int) {
                    val selectedItem = listClaim[position]
                    Intent(activity, ClaimDetailActivity::class.java).apply {
                        putExtra("model", selectedItem)
                    }.let {
                        startActivity(it)
                    }
                }
            }
        ))
    }


    /**
     * Loads the next page when the list can no longer scroll down. The size check of at least 10
     * keeps a first page shorter than a full page from triggering a request. isLoadingMore is set
     * before the call so repeated scroll events during the request do not fire duplicates;
     * fetchDataList or hideProgress clears it again.
     */
    private fun onScrolled(){
        rootView.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(1) && listClaim.size >= 10 && !isLoadingMore && !isLastPage) {
                    isLoadingMore = true
                    if (isApproval){
                        callApprovalList("scrolled")
                    } else {
                        callApiList("scrolled")
                    }
                }
            }
        })
    }

    /**
     * Restores every filter and sort field to its default but does not reload or touch any views;
     * each caller follows it with a "cleared" refresh.
     */
    private fun resetFilter(){
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        sendOrderValue = "id"
        isSorted = false
        isFiltered = false
        receiptFilter = ""
        verifiedFilter = ""
        uNameFilter = ""
        claimApprName.clear()
        claimApprIds.clear()
    }

    /**
     * The reset link shows whenever any filter or sort is active.
     */
    private fun showResetFilter(){
        if (isFiltered || isSorted){
            rootView.tvTextResetAll.visibility = View.VISIBLE
        } else {
            rootView.tvTextResetAll.visibility = View.GONE
        }
    }


    /**
     * Sends the current filter state to ClaimListFilterActivity under keys that onActivityResult
     * reads back. The order column is not sent, but it is read back as arg_order_value.
     */
    @SuppressLint("InflateParams")
    private fun sortFilterClickListener(){
        inSortFilter.setOnClickListener {
            Intent(mActivity, ClaimListFilterActivity::class.java).apply {
                putExtra("arg_is_sorting", isSorted)
                putExtra("arg_sorting_status", sortingStatus)
                putExtra("arg_date_start", dateStart)
                putExtra("arg_date_end", dateEnd)
                putExtra("arg_is_filter", isFiltered)
                putStringArrayListExtra("arg_type_cache_ids", claimApprIds)
                putStringArrayListExtra("arg_type_cache_names", claimApprName)
                putExtra("isApproval", isApproval)
                putExtra("arg_username", uNameFilter)
                putExtra("arg_verified", verifiedFilter)
                putExtra("arg_receipt", receiptFilter)
                startActivityForResult(this, REQ_CLAIM_CODE)
            }


        }

        // Resets everything, reloads from the first page and hides the link right away instead of
        // calling showResetFilter.
        tvTextResetAll.setOnClickListener {
            resetFilter()
            if (isApproval){
                refreshApprovalClaim("cleared")
            } else {
                refreshListClaim("cleared")
            }
            tvTextResetAll.visibility = View.GONE
        }
    }

    override fun clearList() {
        listClaim.clear()
        adapter?.notifyDataSetChanged()
    }

    /**
     * A "cleared" status replaces the rows; any other status appends them. A null approvers list
     * leaves the saved approvers untouched, while an empty list clears the in-memory lists without
     * writing to preferences. Each ClaimData becomes a Claim marked as a verification item with
     * the current isApproval flag. Afterwards skip becomes the row count and isLastPage is set
     * when the page was short. For example, a first page of 10 gives skip 10 and more paging; a
     * next page of 4 gives skip 14 and stops paging.
     */
    override fun fetchDataList(data: List<ClaimData>, approvers: List<Approvers>?, status: String) {
        if (status == "cleared"){
            listClaim.clear()
        }

        if (approvers != null){
            saveTypeNames.clear()
            saveTypeIds.clear()
            if (approvers.isNotEmpty()){
                approvers.forEach {appr ->
                    saveTypeNames.add(appr.u_name)
                    saveTypeIds.add(appr.account_id.toString())
                }
                // Stored as JSON arrays so that other screens can restore the approver choices.
                PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
            }
        }

        data.forEach {
            val claimApproverList = arrayListOf<ClaimApprover>()
            claimApproverList.clear()
            val tempApprovers = it.approvers
            val verifyData = it.verifyData

            if (tempApprovers.isNotEmpty()){
                tempApprovers.forEach { apr ->
                    claimApproverList.add(
                            ClaimApprover(
                                    apr.name,
                                    apr.accountId,
                                    apr.approvedDate,
                                    apr.approvedStatus,
                                    apr.approvedNote
                            )
                    )
                }
            }

            listClaim.add(
                    Claim(
                            it.id.toString(),
                            it.claimToken ?: "",
                            it.uName,
                            claimApproverList,
                            verifyData,
                            it.claimDetail,
                            it.claimCode,
                            it.claimDate,
                            it.approvalStatus,
                            it.currency,
                            it.totalAmountIDR,
                            it.totalAmountUSD,
                            it.approvedBy,
                            it.approvedLevel,
                            it.claimVerified,
                            isApproval,
                            isSelected = false,
                            isVerification = true
                    )
            )
            rootView.recyclerView.adapter?.notifyDataSetChanged()
        }

        // An empty list after the merge shows the no-data message.
        if (listClaim.isNullOrEmpty()){
            showMesssageEmpty()
            listClaim.clear()
            rootView.recyclerView.adapter?.notifyDataSetChanged()
        }

        // Stops the pull-to-refresh spinner once data has arrived.
        if (rootView.swipeLayout.isRefreshing) rootView.swipeLayout.isRefreshing = false
        isLoadingMore = false
        // The next page starts after all rows already shown, so appended pages do not overlap.
        skip = listClaim.size
        // A page with fewer than 10 rows means the server has nothing more, and onScrolled then
        // stops asking.
        isLastPage = data.size < 10
    }

    /**
     * Dismisses only a dialog that is currently showing; a null or hidden dialog is left alone.
     */
    override fun hideLoadingDialog() {
        dialogAvi?.let {
            if (it.isShowing){
                it.dismiss()
            }
        }
    }

    override fun hideMessageEmpty() {
        rootView.tvNoData.visibility = View.GONE
    }

    /**
     * Also clears isLoadingMore so the next scroll to the bottom can request a page again.
     */
    override fun hideProgress() {
        rootView.progressBar.visibility = View.GONE
        isLoadingMore = false
    }

    /**
     * Only a RESULT_OK reply to REQ_CLAIM_CODE applies new filters, followed by a reload of the
     * first page. A missing sort direction becomes an empty string, not "DESC".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQ_CLAIM_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                        sendOrderValue = it.getStringExtra("arg_order_value") ?: "id"
                        isSorted = it.getBooleanExtra("arg_is_sorting", false)
                        isFiltered = it.getBooleanExtra("arg_is_filter", false)
                        dateStart= it.getStringExtra("arg_date_start")
                        dateEnd = it.getStringExtra("arg_date_end")
                        // The cached lists are replaced with new instances rather than changed in
                        // place; missing extras give empty lists.
                        claimApprName = it.getStringArrayListExtra("arg_type_cache_names") ?: arrayListOf()
                        claimApprIds = it.getStringArrayListExtra("arg_type_cache_ids") ?: arrayListOf()
                        uNameFilter = it.getStringExtra("arg_username") ?: ""
                        verifiedFilter = it.getStringExtra("arg_verified") ?: ""
                        receiptFilter = it.getStringExtra("arg_receipt") ?: ""
                    }
                    if (isApproval){
                        refreshApprovalClaim("cleared")
                    } else {
                        refreshListClaim("cleared")
                    }
                    showResetFilter()
                }
            }
            else -> showToast("Something went wrong with the file, please try again")
        }
    }

    /**
     * The context is cast to Activity and kept in mName, which every method uses, including the
     * PDF background task.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    /**
     * Inflates the list, reads the mode flags, wires the adapter and click callbacks, and hides
     * the add-claim button, since this screen only verifies claims.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(
                R.layout.fragment_list_claim,
                container,
                false
        )

        val bundle = arguments
        bundle?.let {
            // Missing arguments leave both flags false, which selects the regular list mode.
            isApproval = bundle.getBoolean("IS_APPROVAL")
            isChat = bundle.getBoolean("IS_CHAT")
        }

        myProgressBar = rootView.findViewById<View>(R.id.progressBar) as AVLoadingIndicatorView
        val layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        rootView.recyclerView.layoutManager = layoutManager
        // The adapter shares the same listClaim instance, which is never reassigned, so clearing
        // or adding rows plus notifyDataSetChanged updates the screen.
        adapter = ClaimAdapter(listClaim)
        adapter?.setOnItemClickListener(object : ClaimAdapter.OnItemClickListener {
            override fun onClickApprove(view: View, item: Claim, position: Int) {
            }

            override fun onClickReject(view: View, item: Claim, position: Int) {
            }

            override fun onClickMore(view: View, item: Claim, position: Int) {
            }

            override fun onClickItem(view: View, item: Claim, position: Int) {
                if (isChat){
                    (activity as ClaimActivity).backToRoom(item)
                } else {
                    // Passes the current position, sort and filter so RequestDetailActivity can
                    // load the same ordered, filtered set.
                    val localIntent = Intent(activity, RequestDetailActivity::class.java)
                    localIntent.putExtra("type", "claim");
                    localIntent.putExtra("position", position)
                    localIntent.putExtra("tab", "approved")
                    localIntent.putExtra("sendOrderValue", sendOrderValue)
                    localIntent.putExtra("sortingStatus", sortingStatus)
                    localIntent.putExtra("filterSubmission", filterSubmission)
                    localIntent.putExtra("isApproval", isApproval)
                    localIntent.putExtra("isVerification", true)
                    startActivity(localIntent)
                }
            }

            override fun onClickEdit(view: View, item: Claim, position: Int) {
            }

            // Stores the tapped row, swaps its icon for a spinner and asks the presenter to
            // generate the PDF on the server. The claim id string must parse as an Int, or toInt
            // throws.
            override fun onDownloadPdf(view: View, item: Claim, position: Int) {
                //this is what happens when Download Pdf is selected
                currView = view
                currView?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.VISIBLE
                currView?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.GONE
                presenter.apiGeneratePdf(item.id.toInt())
            }

            override fun onClickRemove(view: View, item: Claim, position: Int) {
            }

            override fun onClickRevise(view: View, item: Claim, position: Int) {
            }

        })

        adapter?.setOnLongClickListener(object: ClaimAdapter.OnItemLongClickListener{
            override fun onLongClickItem(view: View, item: Claim, position: Int) {

            }
        })
        rootView.recyclerView.adapter = adapter

        // A pull-to-refresh clears all filters and sorting before reloading.
        rootView.swipeLayout.setOnRefreshListener {
            resetFilter()
            if (isApproval){
                refreshApprovalClaim("cleared")
            } else {
                refreshListClaim("cleared")
            }
            tvTextResetAll.visibility = View.GONE
        }
        rootView.rl_add_claim.hide()

        return rootView
    }

    /**
     * Disposes the event subscription when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    /**
     * The listeners and the empty-state reset are wired here because they need the created view;
     * the first data load waits for setUserVisibleHint.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sortFilterClickListener()
        hideMessageEmpty()
        onScrolled()
    }

    /**
     * Starts again from the first page; the "cleared" status makes fetchDataList replace the
     * current rows.
     */
    override fun refreshApprovalClaim(status: String) {
        skip = 0
        isLoadingMore = false
        callApprovalList(status)
    }

    override fun refreshListClaim(status: String) {
        skip = 0
        isLoadingMore = false
        callApiList(status)
    }

    /**
     * Builds the viewer intent for WMS/fileName under the app's Documents directory before the
     * file exists, then posts an "in progress" notification and starts PRDownloader into dirPath.
     * resolveGeneratePdf builds dirPath from the same directory, so the downloaded file matches
     * the URI. When the download finishes, the notification is updated, the row button comes back
     * and the viewer opens; if no app can handle the type, a toast shows instead. A download error
     * also restores the button.
     */
    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View?) {
        val builder: NotificationCompat.Builder
        var pendingIntent: PendingIntent
        var intent: Intent

        val notificationId = System.currentTimeMillis().toInt()
        val content = mActivity
        val fileURI = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val claimFolder = File(fileURI, "WMS")
        val fileViewURI = File(claimFolder, fileName)
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val uri = FileProvider.getUriForFile(content, "com.solroren.lm.wmsmobile_file", fileViewURI)
        val type = activity?.contentResolver?.getType(uri)
        intent = Intent().apply {
            setAction(Intent.ACTION_VIEW)
            setDataAndType(uri, type)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        pendingIntent = PendingIntent.getActivity(content, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT)

        builder = NotificationCompat.Builder(
                content, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // From Android O on, a notification only appears if its channel exists, so the channel is
        // created with the same id the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence? = getActivity()?.getString(R.string.app_name)
            val description: String? = getActivity()?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description
            val notificationManager: NotificationManager? = getActivity()?.getSystemService(
                    NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        val notificationManager =
                NotificationManagerCompat.from(content)
        notificationManager.notify(notificationId, builder.build())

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
                        notificationManager.notify(notificationId, builder.build())
                        v?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                        v?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE
                        try {
                            getActivity()?.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            showToast(e.message.toString())
                        }

                    }

                    override fun onError(error: com.downloader.Error?) {
                        builder.setContentText("Download Error")
                        notificationManager.notify(notificationId, builder.build())
                        v?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                        v?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE
                    }

                })

    }

    /**
     * On code 200, takes the file name and extension from the last URL segment, makes sure the WMS
     * folder exists, and hands off to requestDownload for the current row. Any other code restores
     * the row button and shows the code with the server message. A null response does nothing.
     */
    override fun resolveGeneratePdf(response: GeneratePdfResponse?) {
        response?.let {
            if (response.response_code == 200) {
                currView?.let {
                    val pdfUrl = response.data.url
                    // For example, a url ending in "files/claim_12.pdf" gives the fileName
                    // "claim_12.pdf" and the ext "pdf".
                    val ext = pdfUrl.substringAfterLast("/").substringAfterLast(".")
                    val fileName = pdfUrl.substringAfterLast("/")
                    val fileURI = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    val claimFolder = File(fileURI, "WMS")
                    var dirPath = ""

                    // The folder has to exist before the downloader writes into it; dirPath ends
                    // up the same in both branches.
                    if (!claimFolder.exists()) {
                        claimFolder.mkdirs()
                        dirPath = "" + mActivity.getExternalFilesDir(
                                Environment.DIRECTORY_DOCUMENTS
                        ) + "/WMS"
                    } else {
                        dirPath = "" + mActivity.getExternalFilesDir(
                                Environment.DIRECTORY_DOCUMENTS
                        ) + "/WMS"
                    }
                    requestDownload(pdfUrl, dirPath, fileName, ext,  currView)
                }
            } else {
                currView?.let { view ->
                    view.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
                    showToast(response.response_code.toString() + ": " + response.message)
                }
            }
        }
    }

    /**
     * The first load happens only when the fragment is visible and selected by the user.
     * hasLoadedOnce stops reloads on every return to this page, so later loads come only from
     * refresh, filters or scrolling.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce){
            hasLoadedOnce = true
            if (isApproval){
                refreshApprovalClaim("cleared")
            } else {
                refreshListClaim("cleared")
            }
        }
    }

    /**
     * Creates a new non-cancelable dialog on each call and replaces dialogAvi. It is not shown
     * over a finishing activity, because showing a dialog there can throw a window token error.
     */
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(mActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val myProgressBar = dialogView.findViewById<View>(R.id.progressBar) as AVLoadingIndicatorView
        builder.setView(dialogView)
        dialogAvi = builder.create()
        dialogAvi?.let { dialog ->
            dialog.window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT))
            dialogAvi!!.setCancelable(false)
            if (!mActivity.isFinishing){
                dialogAvi!!.show()
            }
            myProgressBar.show()
        }
    }

    override fun showMesssageEmpty() {
        rootView.tvNoData.visibility = View.VISIBLE
    }

    override fun showProgress() {
        rootView.progressBar.visibility = View.VISIBLE
    }

    override fun showToast(message: String) {
        Toast.makeText(this.mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun dismissButtonDialog() {

    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognize replies from the filter screen.
         */
        const val REQ_CLAIM_CODE = 12
    }

}
