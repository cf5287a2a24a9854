/*
 * Shows approved claims as a paged list that can be filtered and sorted, and it runs one of two
 * presenter queries depending on the IS_APPROVAL argument. Filter and sort state lives in fields,
 * is edited on ClaimListFilterActivity through startActivityForResult, and is rebuilt into a
 * FilterClaims payload for every page request; a reset sets it back to defaults and reloads from
 * offset 0. fetchDataList adds each page to listClaim, the list the adapter shows, then moves skip
 * to the list size so that scrolling to the bottom asks for the next page. The download button
 * asks the presenter for a server PDF, then requestDownload saves it with PRDownloader, posts a
 * notification and opens it.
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
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import java.io.File
import java.lang.ref.WeakReference

/**
 * Covers the deprecated AsyncTask, startActivityForResult, onActivityResult and setUserVisibleHint
 * APIs used below.
 */
@Suppress("DEPRECATION")
class ClaimListApprovedFragment : BaseFragment(), ClaimContract.View {

    /**
     * Comes from the IS_CHAT argument; when true, tapping a row hands the claim to
     * ClaimActivity.backToRoom instead of opening the detail screen.
     */
    private var isChat = false
    /**
     * The presenter is created with this fragment as its view, so it exists before any view
     * callback can run.
     */
    private var presenter: ClaimPresenter = ClaimPresenter(this)
    /**
     * Makes setUserVisibleHint load data only the first time the tab becomes visible.
     */
    private var hasLoadedOnce = false
    /**
     * Order field sent with every page; "id" is the default that resetFilter restores and that
     * onActivityResult falls back to.
     */
    private var sendOrderValue = "id"
    private var sortingStatus = "DESC"
    /**
     * Assigned in onAttach; reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity
    /**
     * Written by the PDF background task with the target path of the generated file.
     */
    private var claimPath = ""
    /**
     * Comes from the IS_APPROVAL argument and picks callApprovalList or callApiList on every
     * reload and scroll.
     */
    private var isApproval = false

    /**
     * An empty string in these three filters means "not applied", and the payload then carries
     * null for that criterion.
     */
    private var uNameFilter = ""
    private var verifiedFilter = ""
    private var receiptFilter = ""

    private var adapter: ClaimAdapter? = null
    /**
     * The adapter is built on this same instance, so it must be cleared and appended in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private var listClaim =  ArrayList<Claim>()
    /**
     * Holds only the most recent dialog, because each showLoadingDialog call creates a new one and
     * overwrites the reference.
     */
    private var dialogAvi: androidx.appcompat.app.AlertDialog? = null
    /**
     * Together with isFiltered, this decides whether the "reset all" link is visible.
     */
    private var isSorted = false
    private var isFiltered = false
    /**
     * Only dateStart decides whether a date filter is sent; dateEnd goes along as it is, even if
     * null.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * The names become the approver filter; the ids are only passed to and from the filter screen.
     */
    private var claimApprName = ArrayList<String>()
    private var claimApprIds = ArrayList<String>()
    /**
     * Last filter built by a list call; it is also handed to RequestDetailActivity when a row is
     * opened.
     */
    private var filterSubmission: FilterClaims? = null
    /**
     * Paging offset: null until the first refresh, 0 on each refresh, and the list size after each
     * page arrives.
     */
    private var skip:Int?= null
    /**
     * Set when a scroll starts a page load and cleared by hideProgress or a refresh, so one bottom
     * reach gives one request.
     */
    private var isLoadingMore = false
    /**
     * True once a page returns fewer than ten rows, which stops further scroll loads until a
     * refresh.
     */
    private var isLastPage = false
    private var myProgressBar: AVLoadingIndicatorView? = null
    /**
     * Row view whose download button was tapped last; a second tap replaces it, so only that row's
     * spinner is restored.
     */
    private var currView: View? = null

    private lateinit var rootView: View

    /**
     * Approver names and ids from the latest response, kept in matching order before they are
     * saved to preferences.
     */
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()

    companion object {
        // Request code used to recognise the filter screen's result in onActivityResult.
        const val REQ_CLAIM_CODE = 12
    }

    /**
     * Dismisses only a dialog that is showing.
     */
    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing)
            dialogAvi?.dismiss()

    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    /**
     * Also clears isLoadingMore, so the next bottom scroll can request another page.
     */
    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
        isLoadingMore = false
    }

    /**
     * Builds a new dialog each call with a transparent window that cannot be cancelled by the
     * user.
     */
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(mActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val loadingView = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(dialogView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.let {
            // Showing a dialog on a finishing activity fails with a bad window token, so the show
            // is skipped then; the indicator is still started.
            if (!mActivity.isFinishing) {
                it.show()
            }
        }
        loadingView.show()
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing; this list has no button dialog.
     */
    override fun dismissButtonDialog() {
    }

    /**
     * Empties the shared list and redraws so the adapter shows no rows.
     */
    override fun clearList() {
        listClaim.clear()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the filter from the current fields, then sends one page of ten claims with index
     * status "3", the current order, sort direction and skip; the status tag goes to the presenter
     * with the payload.
     */
    private fun callApiList(status: String) {

        // Start and end dates go in one list, nulls included.
        val dateFilter : List<String?> = listOf(dateStart,dateEnd)

        // Each unset criterion becomes null; for example claimApprName ["A","B"] gives
        // approverName ExcDateFilter("in", ["A","B"]), and verifiedFilter "" gives claimVerified
        // null.
        filterSubmission = FilterClaims(
            claimDate = if(dateStart == null || dateStart == "") null else ClaimDateFilter("contains",dateFilter),
            approverName =  if(claimApprName.isEmpty()) null else ExcDateFilter("in",claimApprName),
            uName = if(uNameFilter == "") null else ExcUnameFilter("contains",uNameFilter),
            claimVerified = if(verifiedFilter == "") null else ExcDateFilter("in",listOf(verifiedFilter)),
            transferReceipt = if(receiptFilter == "") null else ExcDateFilter("in",listOf(receiptFilter))
        )

        val payloadOld : HashMap<String,Any> = hashMapOf(
            "token" to PrefsHelperB.token,
            "cus_id" to PrefsHelperB.cusId,
            "index_status[0]" to "3",
            "limit" to "10",
            "skip" to 0,
            "order" to "",
            "sortOrder" to "DESC"
        )

        // The list payload also sets is_waiting_verification to false.
        val payload = ClaimListPayload(
            cus_id = PrefsHelperB.cusId,
            filters = filterSubmission,
            index_status = listOf("3"),
            limit = 10,
            order = sendOrderValue,
            skip = skip,
            sortOrder = sortingStatus,
            token = PrefsHelperB.token,
            is_waiting_verification = false
        )

        presenter.apiListApproved(
            payload,status
        )
    }

    /**
     * Same filter rules as callApiList, but it sends a ClaimApprovalPayload, which has no
     * is_waiting_verification field, through apiApprovalApproved.
     */
    private fun callApprovalList(status: String) {

        val dateFilter : List<String?> = listOf(dateStart,dateEnd)

        filterSubmission = FilterClaims(
            claimDate = if(dateStart == null || dateStart == "") null else ClaimDateFilter("contains",dateFilter),
            approverName =  if(claimApprName.isEmpty()) null else ExcDateFilter("in",claimApprName),
            uName = if(uNameFilter == "") null else ExcUnameFilter("contains",uNameFilter),
            claimVerified = if(verifiedFilter == "") null else ExcDateFilter("in",listOf(verifiedFilter)),
            transferReceipt = if(receiptFilter == "") null else ExcDateFilter("in",listOf(receiptFilter))
        )

        val payload = ClaimApprovalPayload(
            cus_id = PrefsHelperB.cusId,
            filters = filterSubmission,
            index_status = listOf("3"),
            limit = 10,
            order = sendOrderValue,
            skip = skip,
            sortOrder = sortingStatus,
            token = PrefsHelperB.token
        )

        presenter.apiApprovalApproved(
            payload,status
        )
    }

    /**
     * Swaps the row's download icon for a spinner and builds the claim PDF on the device in an
     * AsyncTask.
     */
    @SuppressLint("StaticFieldLeak")
    private fun generateClaimPdf(view: View,item: Claim) {

        view.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.VISIBLE

        // Declared inside the method so it can reach view and item; it implements OnDocumentClose
        // so createPdf can report the written file to onPostExecute.
        class GeneratingPdf(context: Context?) : AsyncTask<Any, Any, Any?>(), GenerateClaimPdf.OnDocumentClose {

            /**
             * The weak reference is only checked, to skip the work if the context has already been
             * collected.
             */
            var contextRef: WeakReference<Context?> = WeakReference(context)
            var fileDocument : File? = null
            @SuppressLint("WrongThread")
            override fun doInBackground(vararg params: Any): Any? {
                if (contextRef.get() != null){

                    // The file goes into the app's external documents folder under WMS and is
                    // named by claim code.
                    claimPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS/${item.claimCode}.pdf"

                    try {
                        // If applicationContext is null, no PDF is created and fileDocument stays
                        // null.
                        mActivity.applicationContext?.let {
                            GenerateClaimPdf.createPdf(it,this,item, claimPath, true)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Runs on a worker thread, where a toast cannot be shown, so
                        // publishProgress sends the error to onProgressUpdate on the main thread.
                        publishProgress("")
                    }

                }
                return null
            }

            /**
             * Keeps the finished file for onPostExecute.
             */
            override fun onPDFDocumentClose(fileDocument: File?) {
                this.fileDocument = fileDocument
            }

            /**
             * Runs on the main thread after doInBackground. It restores the icon, wraps the file
             * in a content URI and posts a notification that opens it, then opens the file at
             * once.
             */
            override fun onPostExecute(result: Any?) {

                view.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
                view.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE

                val mContext: Context? = mActivity
                // Milliseconds cut to Int give the notification id; both notify calls use the same
                // id, so the second one replaces the first text.
                val id = System.currentTimeMillis().toInt()
                val file = fileDocument
                var fileUri : Uri? = null
                // With no file, fileUri and fileType stay null and the view intent carries no
                // data.
                if (file != null) {
                    fileUri = FileProvider.getUriForFile(mContext!!,
                        "com.solroren.lm.wmsmobile_file", file)
                }

                val fileType = fileUri?.let { activity?.contentResolver?.getType(it) }

                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(fileUri,fileType)
                // Lets the receiving viewer read the content URI without access to the app's
                // storage.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                // FLAG_CANCEL_CURRENT replaces any pending intent with request code 0, so the
                // notification opens this file and not an earlier one.
                val pendingIntent = PendingIntent.getActivity(mContext,0,intent, PendingIntent.FLAG_CANCEL_CURRENT)
                val builder = NotificationCompat.Builder(mContext!!, "com.solroren.lm.wmsmobile")
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(fileDocument?.name)
                    .setContentText("Download in progress")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                NotificationManagerCompat.from(mContext).notify(id, builder.build())

                builder.setContentText("Download complete")
                NotificationManagerCompat.from(mContext).notify(id, builder.build())
                startActivity(intent)
            }

            /**
             * Used only as an error signal from doInBackground; the values are ignored.
             */
            override fun onProgressUpdate(vararg values: Any?) {
                super.onProgressUpdate(*values)
                Toast.makeText(mActivity.applicationContext, "Error Creating Pdf", Toast.LENGTH_SHORT).show()
            }

        }
        GeneratingPdf(mActivity).execute()
    }

    /**
     * Drops the previous bus subscription held by BaseFragment, then on each FilterClaimEvent
     * resets the filters and reloads the first page.
     */
    private fun listenTabChanged() {
        currentDisposable()?.dispose()
        setCurrentDisposable(RxBus.listen(FilterClaimEvent::class.java).subscribe { event ->
            resetFilter()
            if(isApproval){
                refreshApprovalClaim("cleared")
            }else{
                refreshListClaim("cleared")
            }
            showResetFilter()
        })
    }

    /**
     * Adds a touch listener that opens ClaimDetailActivity with the tapped claim as the "model"
     * extra.
     */
    private fun onItemClick(){
        rootView.findViewById<RecyclerView>(R.id.recyclerView)
            .addOnItemTouchListener(
                RecyclerItemClickListener(
                    mActivity,
                    rootView.findViewById(R.id.recyclerView),
                    object : RecyclerItemClickListener.OnItemClickListener {
                        override fun onItemClick(view: View, position: Int) {

                            // The adapter position is used directly as an index into listClaim.
                            val detail = listClaim[position]
                            startActivity(
                                Intent(activity, ClaimDetailActivity::class.java)
                                    .putExtra("model",detail))

                        }

                        override fun onItemLongClick(view: View?, position: Int) {}
                    })
            )
    }

    private fun onScrolled(){

        rootView.findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // load the next page once the list hits the bottom and holds at least one full page
                    if (!recyclerView.canScrollVertically(1) && listClaim.size >= 10 && !isLoadingMore && !isLastPage) {
                        // Set before the call so that scroll events during the request do not ask
                        // for the same page again.
                        isLoadingMore = true
                        if (isApproval){
                            callApprovalList("scrolled")
                        }else{
                            callApiList("scrolled")
                        }
                    }
                }
            })
    }

    /**
     * Takes one page of results: "cleared" replaces the list and any other status appends to it.
     * Each ClaimData becomes a Claim, and the paging state is updated at the end.
     */
    override fun fetchDataList(
        data: List<ClaimData>,
        approvers: List<Approvers>?,
        status: String
    ) {

        if (status == "cleared") {
            listClaim.clear()
        }

        // A null approvers list leaves the saved names and preferences unchanged; an empty one
        // clears the local lists but leaves preferences as they were.
        if (approvers != null) {

            saveTypeNames.clear()
            saveTypeIds.clear()

            if(approvers.isNotEmpty()){

                // map is used only for its side effects; names and ids are added in step, so index
                // i is the same approver in both.
                approvers.map {
                    saveTypeNames.add(it.u_name)
                    saveTypeIds.add(it.account_id.toString())
                }

                // Both are stored as JSON string arrays.
                PrefsHelperB.approverIds =  Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)

            }

        }

        data.map { claim ->

            var listClaimAppr = ArrayList<ClaimApprover>()

            listClaimAppr.clear()
            val currentList = claim.approvers
            val verifyData = claim.verifyData

            if (currentList.isNotEmpty()){
                currentList.map {
                    listClaimAppr.add(
                        ClaimApprover(
                            it.name,
                            it.accountId,
                            it.approvedDate,
                            it.approvedStatus,
                            it.approvedNote))
                }
            }

            // A missing claim token becomes an empty string.
            val list = claim.claimToken ?: ""

            // Each claim records the current isApproval mode and starts unselected and not marked
            // for verification.
            listClaim.add(Claim(
                claim.id.toString(),
                list,
                claim.uName,
                listClaimAppr,
                verifyData,
                claim.claimDetail,
                claim.claimCode,
                claim.claimDate,
                claim.approvalStatus,
                claim.currency,
                claim.totalAmountIDR,
                claim.totalAmountUSD,
                claim.approvedBy,
                claim.approvedLevel,
                claim.claimVerified,
                isApproval,
                isSelected = false,
                isVerification = false
            ))

            // Redraws after every row added, inside the loop.
            rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()

        }

        // An empty list after merging shows the no-data message; hideMessageEmpty is not called
        // here when rows exist.
        if(listClaim.isEmpty()){
            showMesssageEmpty()
            listClaim.clear()
            rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        // Stops the pull-to-refresh spinner once data has arrived.
        if(rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing){
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        }

        // For example, a first page of 10 rows sets skip to 10 and isLastPage to false; a next
        // page of 4 sets skip to 14 and isLastPage to true because 4 < 10.
        skip = listClaim.size
        isLastPage = data.size < 10

    }

    /**
     * Reads the filter screen's result back into the fields, reloads from the first page and
     * updates the reset link; a cancelled result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if(requestCode == REQ_CLAIM_CODE){
            if(resultCode == Activity.RESULT_OK){

                if(data != null){

                    // A missing sort status becomes "", not the "DESC" default.
                    sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                    sendOrderValue = data.getStringExtra("arg_order_value") ?: "id"
                    isSorted = data.getBooleanExtra("arg_is_sorting",false)
                    isFiltered = data.getBooleanExtra("arg_is_filter",false)
                    dateStart = data.getStringExtra("arg_date_start")
                    dateEnd = data.getStringExtra("arg_date_end")
                    // Missing lists become new empty lists, so the filter then sends no approver
                    // criterion.
                    claimApprName = data.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                    claimApprIds = data.getStringArrayListExtra("arg_type_cache_ids") ?: ArrayList()
                    uNameFilter = data.getStringExtra("arg_username") ?: ""
                    verifiedFilter = data.getStringExtra("arg_verified") ?: ""
                    receiptFilter = data.getStringExtra("arg_receipt") ?: ""

                }

                if(isApproval){
                    refreshApprovalClaim("cleared")
                }else{
                    refreshListClaim("cleared")
                }

                showResetFilter()

            }
        }else{
            // Runs for any request code other than REQ_CLAIM_CODE.
            showToast("Something went wrong with the file, please try again")
        }

    }

    /**
     * Restores every filter and sort field to its default; the approver lists are cleared in
     * place.
     */
    private fun resetFilter(){
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        sendOrderValue = "id"
        isSorted = false
        isFiltered = false
        uNameFilter = ""
        verifiedFilter = ""
        receiptFilter = ""
        claimApprName.clear()
        claimApprIds.clear()
    }

    /**
     * The reset link shows whenever a filter or a sort is active.
     */
    private fun showResetFilter(){
        if(isFiltered || isSorted){
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        }else{
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * Uses the fragment's view, so it must run after onCreateView; onViewCreated calls it.
     */
    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {

        view!!.findViewById<View>(R.id.inSortFilter).setOnClickListener {

            // Sends the current state so the filter screen opens filled in; its result comes back
            // through onActivityResult with REQ_CLAIM_CODE.
            startActivityForResult(Intent(mActivity,ClaimListFilterActivity::class.java)
                .putExtra("arg_is_sorting",isSorted)
                .putExtra("arg_sorting_status",sortingStatus)
                .putExtra("arg_date_start",dateStart)
                .putExtra("arg_date_end",dateEnd)
                .putExtra("arg_is_filter",isFiltered)
                .putStringArrayListExtra("arg_type_cache_ids",claimApprIds)
                .putStringArrayListExtra("arg_type_cache_names",claimApprName)
                .putExtra("isApproval",isApproval)
                .putExtra("arg_username",uNameFilter)
                .putExtra("arg_verified",verifiedFilter)
                .putExtra("arg_receipt",receiptFilter)
                ,REQ_CLAIM_CODE)

        }

        // Reset clears all criteria, reloads the first page and hides the link.
        view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {

            resetFilter()

            if(isApproval){
                refreshApprovalClaim("cleared")
            }else{
                refreshListClaim("cleared")
            }

            view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE

        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity, otherwise this cast throws ClassCastException.
        mActivity = context as Activity
    }

    /**
     * Inflates the list, reads the mode flags, attaches the adapter to the shared listClaim and
     * wires the row callbacks and pull-to-refresh.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_list_claim, container, false)

        // Without arguments both isApproval and isChat stay false.
        val bundle = arguments
        if (bundle != null) {
            isApproval = bundle.getBoolean("IS_APPROVAL")
            isChat = bundle.getBoolean("IS_CHAT")
        }

        myProgressBar = rootView.findViewById(R.id.progressBar)

        rootView.findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        }

        adapter = ClaimAdapter(listClaim)
        adapter?.setOnItemClickListener(object : ClaimAdapter.OnItemClickListener {

            override fun onClickItem(view: View, item: Claim, position: Int) {

                // Chat mode casts the host to ClaimActivity, so it needs that activity as host.
                if (isChat) {
                    (activity as ClaimActivity).backToRoom(item)
                } else {
                    // The detail screen gets the row position and the current order, sort and
                    // filter, marked as the "approved" tab.
                    startActivity(Intent(
                        activity,
                        RequestDetailActivity::class.java
                    ).putExtra("type", "claim")
                        .putExtra("position", position)
                        .putExtra("tab", "approved")
                        .putExtra("sendOrderValue", sendOrderValue)
                        .putExtra("sortingStatus", sortingStatus)
                        .putExtra("filterSubmission", filterSubmission)
                        .putExtra("isApproval", isApproval)
                    )
                }

            }

            // Reject, approve, edit, revise, more, remove and long press do nothing on this tab.
            override fun onClickReject(view: View, item: Claim, position: Int) {

            }

            override fun onClickApprove(view: View, item: Claim, position: Int) {

            }

            override fun onClickEdit(view: View, item: Claim, position: Int) {

            }

            // Remembers the row, shows its spinner and asks the server for the claim's PDF;
            // item.id must parse as an Int or toInt throws NumberFormatException.
            override fun onDownloadPdf(view: View, item: Claim, position: Int) {

                currView = view
                currView?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.VISIBLE
                currView?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.GONE
                presenter.apiGeneratePdf(item.id.toInt())

            }

            override fun onClickRevise(view: View, item: Claim, position: Int) {

            }

            override fun onClickMore(view: View, item: Claim, position: Int) {

            }

            override fun onClickRemove(view: View, item: Claim, position: Int) {

            }
        })
        adapter?.setOnLongClickListener(object  : ClaimAdapter.OnItemLongClickListener{
            override fun onLongClickItem(view: View, item: Claim, position: Int) {

            }

        })
        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Pull-to-refresh also drops all filters before it reloads, and then hides the reset link.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
            .setOnRefreshListener {
                resetFilter()
                if(isApproval){
                    refreshApprovalClaim("cleared")
                }else{
                    refreshListClaim("cleared")
                }
                view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
            }

        // This tab offers no button for adding claims.
        rootView.findViewById<FloatingActionButton>(R.id.rl_add_claim).hide()

        return rootView
    }

    /**
     * A refresh starts paging at offset 0 and allows the next scroll load again.
     */
    override fun refreshListClaim(status: String) {
            skip = 0
            isLoadingMore = false
            callApiList(status)

    }

    override fun refreshApprovalClaim(status: String) {

        skip = 0
        isLoadingMore = false
        callApprovalList(status)

    }

    /**
     * Builds the viewer intent and notification first, then downloads url into dirPath/fileName
     * and updates the row and notification when it finishes.
     */
    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View?) {

        val id = System.currentTimeMillis().toInt()
        val contextReference: Context? = mActivity
        val path = contextReference?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val dir = File(path, "WMS")
        val file = File(dir, fileName)
        // The URI is built from the target path before the file exists; the authority must match a
        // FileProvider the app registers, or getUriForFile throws IllegalArgumentException.
        val mUri = FileProvider.getUriForFile(contextReference!!, "com.solroren.lm.wmsmobile_file", file)

        val mType = activity?.contentResolver?.getType(mUri)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(mUri,mType)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val pendingIntent = PendingIntent.getActivity(contextReference,0,intent,PendingIntent.FLAG_CANCEL_CURRENT)

        // Notification channels exist from API 26 on; creating one that already exists only
        // updates its name and description.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = activity?.getString(R.string.app_name)
            val description = activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            notificationChannel.description = description
            val notificationManager = activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(notificationChannel)
        }

        // This channel id must match the one created above.
        val builder = NotificationCompat.Builder(contextReference, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        NotificationManagerCompat.from(contextReference).notify(id, builder.build())

        // Only the completion and error callbacks do anything; start, pause, cancel and progress
        // are ignored.
        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {}
            .setOnPauseListener{}
            .setOnCancelListener{}
            .setOnProgressListener {}
            .start(object : OnDownloadListener {
                // Marks the notification complete, restores the row button and opens the saved
                // file.
                override fun onDownloadComplete() {
                    builder.setContentText("Download complete")
                    NotificationManagerCompat.from(contextReference).notify(id, builder.build())

                    v?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE

                    // With no app able to view the file type, the exception message is shown as a
                    // toast.
                    try {
                        activity?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        showToast(e.message.toString())
                    }
                }
                // On failure the same notification shows an error and the row button comes back.
                override fun onError(error: com.downloader.Error?) {
                    builder.setContentText("Download Error")
                    NotificationManagerCompat.from(contextReference).notify(id, builder.build())

                    v?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE
                }
            })

    }

    /**
     * A null response is ignored. On code 200 the file name is the part of the URL after the last
     * "/", for example ".../docs/C-12.pdf" gives "C-12.pdf" and ext "pdf"; other codes restore the
     * button and show "code: message".
     */
    override fun resolveGeneratePdf(response: GeneratePdfResponse?) {
        response?.let { res ->

            if(res.response_code == 200){

                // Without a remembered row nothing is downloaded.
                currView?.let {
                    val urlFile = res.data.url
                    val fileName = urlFile.substringAfterLast("/")
                    val ext = fileName.substringAfterLast(".")
                    val contextReference: Context? = mActivity
                    val path = contextReference?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    val dir = File(path, "WMS")
                    // Creates the WMS folder, if missing, before the downloader writes into it.
                    if(!dir.exists()) {
                        dir.mkdirs()
                    }

                    requestDownload(urlFile,"${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS",fileName,ext,it)

                }

            } else{
                currView?.let {
                    it.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE
                    it.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
                    showToast("${res.response_code}: ${res.message}")
                }
            }

        }
    }

    /**
     * Ends the bus subscription so events stop reaching a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentDisposable()?.dispose()
    }

    /**
     * Wires the filter and scroll listeners once the view exists, and starts with the no-data
     * message hidden.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sortFilterClickListener()
        hideMessageEmpty()
        onScrolled()
    }

    /**
     * In a pager the first load waits until the tab is actually shown: the first visible call
     * loads the first page, and later visibility changes load nothing because hasLoadedOnce is
     * set.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (isApproval){
                refreshApprovalClaim("cleared")
            }else{
                refreshListClaim("cleared")
            }
        }
    }

}
