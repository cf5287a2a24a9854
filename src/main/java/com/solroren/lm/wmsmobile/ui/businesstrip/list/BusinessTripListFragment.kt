/*
 * Drives a paged list through BusinessTripPresenter. callList builds a FilterBusinessTrips from
 * the sort and filter fields, adds the subclass's indexStatus, a page size of 10 and the skip
 * offset, and calls apiList or apiApproval depending on isApproval. resolveApiList then replaces
 * the rows (status "cleared") or appends them, and moves skip forward. The sort and filter fields
 * are shared by callList, the filter-screen round trip in onActivityResult and the detail intent,
 * so all three see the same query. Row actions store the tapped trip in currItem before a dialog
 * opens, and the dialog buttons read it back to build the approve, reject, revise or delete
 * payload.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BitApproverName
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BitName
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BitRoute
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BitSubmitDate
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BusinessTripListPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.ChangeStatusBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.DataStatusBit
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.DeleteBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.FilterBusinessTrips
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.RevisionBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BitData
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripListResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ShowBusinessTripResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripActivity
import com.solroren.lm.wmsmobile.ui.generatepdf.GenerateBusinessTripPdf
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import java.io.File
import java.lang.ref.WeakReference

/**
 * One tab of the business trip screen: the user's own trips, or (IS_APPROVAL) the trips this user
 * approves, 10 per page, with sort and filter, detail, and the row actions the tab offers (add,
 * edit, delete and PDF for the requester; approve, reject and revise for the approver). The tabs
 * differ only in the statuses they ask for.
 */
@Suppress("DEPRECATION")
abstract class BusinessTripListFragment : BaseFragment(), BusinessTripContract.View {

    /** Statuses sent as index_status; the approver's rejected tab sends a bare 0. */
    protected abstract fun indexStatus(): Any

    /** The tab name RequestDetailActivity pages by. */
    protected abstract val detailTab: String

    /** Only approved trips whose verification is still open. */
    protected open val isWaitingVerification = false

    /** The requester adds trips from the pending tab only. */
    protected open val canAdd = false

    /**
     * Read from the IS_APPROVAL argument in onCreateView. It is protected so a subclass's
     * indexStatus can branch on it; that works because indexStatus is only called from callList,
     * after the arguments have been read.
     */
    protected var isApproval = false
    /**
     * When set, a row tap hands the trip to BusinessTripActivity.backToRoom instead of opening the
     * detail screen, and the add button is hidden.
     */
    private var isChat = false
    /**
     * Built together with the fragment; onDestroy passes the teardown on to it.
     */
    private val presenter = BusinessTripPresenter(this)
    /**
     * Set by whichever of onViewCreated or setUserVisibleHint runs the first load, so that load
     * happens once. Later loads come only from swipe, reset, filter, add/edit or action results.
     */
    private var hasLoadedOnce = false
    private lateinit var mActivity: Activity
    private lateinit var rootView: View

    private var adapter: BusinessTripAdapter? = null
    /**
     * The adapter is given this same list object, so any change here shows once
     * notifyDataSetChanged runs.
     */
    private val listBusinessTrip = ArrayList<BitData>()
    /**
     * Offset of the next page. It is 0 on every refresh and afterwards equals the number of rows
     * held, e.g. 20 after two full pages.
     */
    private var skip: Int? = null
    /**
     * Set in callList and cleared in hideProgress. It stops the scroll listener from starting a
     * second page request while one is already pending.
     */
    private var isLoading = false
    /**
     * True once a response brought back fewer than 10 rows, which stops further scroll loading
     * until the next refresh.
     */
    private var isLastPage = false

    /**
     * Sort field and direction. They are sent both to the server and to the detail screen;
     * resetFilter and the fallbacks in onActivityResult restore these same defaults.
     */
    private var sendOrderValue = "created_at"
    private var sortingStatus = "DESC"
    /**
     * These two flags only decide whether the reset-all link shows, and are handed back to the
     * filter screen so it reopens in the same state.
     */
    private var isSorted = false
    private var isFiltered = false
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var routeFilter = ""
    private var usernameFilter = ""
    /**
     * Approver names and ids chosen on the filter screen, kept side by side. Only the names go
     * into the query, as an "in" match.
     */
    private var apprNames = ArrayList<String>()
    private var apprIds = ArrayList<String>()
    /**
     * The filter last sent, rebuilt on every callList and forwarded to the detail screen.
     */
    private var filterSubmission: FilterBusinessTrips? = null

    /**
     * The trip a dialog acts on. Each row action sets it just before opening its dialog.
     */
    private var currItem: BitData? = null
    /**
     * Row whose download spinner is on. resolveApiShow builds the PDF into the row set last, so a
     * second download tap before the first answer redirects it.
     */
    private var currView: View? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null

    companion object {
        // Request codes: the sort and filter screen, and the add / edit screen.
        const val REQ_FILTER_CODE = 12
        const val REQ_ADD_EDIT_CODE = 10
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for dialogs, toasts, intents and the PDF notification; it is set before
        // onCreateView runs.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_list_business_trip, container, false)
        arguments?.let {
            // Without arguments both flags stay false: the requester's list with ordinary row
            // taps.
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        // The adapter shares listBusinessTrip rather than copying it.
        adapter = BusinessTripAdapter(listBusinessTrip)
        adapter?.setOnItemClickListener(object : BusinessTripAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: BitData, position: Int) {
                if (isChat) {
                    (activity as BusinessTripActivity).backToRoom(item)
                } else {
                    // Besides the row position, the detail screen receives the tab, the
                    // verification flag, the sort and the filter last sent, which is everything
                    // callList used to build this list.
                    startActivity(Intent(activity, RequestDetailActivity::class.java)
                        .putExtra("type", "business_trip")
                        .putExtra("position", position)
                        .putExtra("tab", detailTab)
                        .putExtra("isVerification", isWaitingVerification)
                        .putExtra("sendOrderValue", sendOrderValue)
                        .putExtra("sortingStatus", sortingStatus)
                        .putExtra("filterSubmission", filterSubmission)
                        .putExtra("isApproval", isApproval))
                }
            }

            override fun onClickEdit(view: View, item: BitData, position: Int) {
                // The edit screen's result comes back as REQ_ADD_EDIT_CODE and reloads the list.
                gotoAddEdit(item.id.toString())
            }

            override fun onClickRemove(view: View, item: BitData, position: Int) {
                currItem = item
                showDeleteDialog()
            }

            override fun onClickApprove(view: View, item: BitData, position: Int) {
                currItem = item
                showDialogApprove()
            }

            override fun onClickReject(view: View, item: BitData, position: Int) {
                currItem = item
                showDialogReject()
            }

            override fun onClickRevise(view: View, item: BitData, position: Int) {
                currItem = item
                showDialogRevise()
            }

            override fun onDownloadPdf(view: View, item: BitData, position: Int) {
                // The PDF is built here from the trip's full detail, fetched first.
                currView = view
                // Swaps the row's download icon for a spinner; onPostExecute in generatePdf swaps
                // them back.
                view.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.GONE
                presenter.apiShow(item.id.toString())
            }
        })
        adapter?.setOnLongClickListener(object : BusinessTripAdapter.OnItemLongClickListener {
            // Long presses do nothing.
            override fun onLongClickItem(view: View, item: BitData, position: Int) {}
        })
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // load the next page once the list hits the bottom and holds at least one full page
                if (!isLoading && !isLastPage && !recyclerView.canScrollVertically(1) && listBusinessTrip.size >= 10) callList("scrolled")
            }
        })

        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            // Pulling to refresh also drops every sort and filter choice, not only the loaded
            // rows.
            resetFilter()
            refresh()
            showResetFilter()
        }

        val addButton = rootView.findViewById<FloatingActionButton>(R.id.rl_add_business_trip)
        // Shown only for a tab with canAdd, for the requester, and outside chat; in every other
        // case the button is hidden.
        if (canAdd && !isApproval && !isChat) addButton.setOnClickListener { gotoAddEdit(null) } else addButton.hide()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sortFilterClickListener()
        hideMessageEmpty()
        // The first tab is visible from the start, so it loads without waiting for a tab switch.
        if (userVisibleHint && !hasLoadedOnce) {
            // Set before refresh so a visibility change arriving during the load cannot start a
            // second one.
            hasLoadedOnce = true
            refresh()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is false until the view is attached. A hint that arrives earlier leaves
        // loading to onViewCreated, because refresh needs rootView.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            refresh()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    private fun refresh() {
        // Both branches reset skip to 0 and go through callList; which presenter call runs is
        // decided there, again by isApproval.
        if (isApproval) refreshApprovalBusinessTrip("cleared") else refreshListBusinessTrip("cleared")
    }

    override fun refreshListBusinessTrip(status: String) {
        // "cleared" makes callList show the spinner and resolveApiList drop the old rows.
        skip = 0
        callList(status)
    }

    override fun refreshApprovalBusinessTrip(status: String) {
        skip = 0
        callList(status)
    }

    /**
     * Without an end date the submit-date pair becomes [start, start].
     */
    private fun callList(status: String) {
        // Each criterion is sent only when set; the submit date only with a start date.
        filterSubmission = FilterBusinessTrips(
            approver_name = if (apprNames.isEmpty()) null else BitApproverName("in", apprNames),
            bit_description = null,
            bit_end = null,
            bit_route = if (routeFilter == "") null else BitRoute("contains", routeFilter),
            bit_start = null,
            name = if (usernameFilter == "") null else BitName("contains", usernameFilter),
            submit_date = if (dateStart.isNullOrEmpty()) null else BitSubmitDate("contains", listOf(dateStart!!, dateEnd ?: dateStart!!))
        )
        // toInt throws if the stored customer id is not a number. The page size of 10 matches the
        // 10 used by the scroll trigger and by isLastPage.
        val payload = BusinessTripListPayload(
            PrefsHelperB.cusId.toInt(),
            filterSubmission,
            indexStatus(),
            isWaitingVerification,
            10,
            sendOrderValue,
            skip,
            sortingStatus,
            PrefsHelperB.token
        )
        // Raised before the request is sent, so the scroll listener sees it at once.
        isLoading = true
        // Only a fresh load shows the list spinner; pages appended by scrolling load without it.
        if (status == "cleared") showProgress()
        if (isApproval) presenter.apiApproval(payload, status) else presenter.apiList(payload, status)
    }

    override fun resolveApiList(response: BusinessTripListResponse, status: String) {
        hideProgress()
        // Old rows are cleared only when the answer arrives, so they stay visible while a reload
        // is running.
        if (status == "cleared") listBusinessTrip.clear()

        // The approvers feed the approver checklist of the filter screen.
        response.approver?.let { approvers ->
            if (approvers.isNotEmpty()) {
                // Stored as JSON string arrays. An empty or missing approver list leaves the
                // previously stored arrays in place.
                PrefsHelperB.approverIds = Gson().toJson(approvers.map { it.account_id.toString() })
                PrefsHelperB.approverNames = Gson().toJson(approvers.map { it.u_name })
            }
        }

        response.data.forEach {
            // Each row carries the tab's mode, so the adapter can tell requester rows from
            // approver rows.
            it.isApproval = isApproval
            listBusinessTrip.add(it)
        }
        adapter?.notifyDataSetChanged()
        if (listBusinessTrip.isEmpty()) showMesssageEmpty() else hideMessageEmpty()

        val swipeLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        if (swipeLayout.isRefreshing) swipeLayout.isRefreshing = false
        // Example: a first page of 10 rows gives skip 10; a second answer of 4 rows gives skip 14
        // and sets isLastPage.
        skip = listBusinessTrip.size
        // An exactly full last page leaves isLastPage false, so the next bottom scroll asks once
        // more and gets an empty page.
        isLastPage = response.data.size < 10
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        // isLoading is only cleared here, so every path that ends a list request has to pass
        // through hideProgress; showToast does.
        isLoading = false
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun clearList() {
        listBusinessTrip.clear()
        adapter?.notifyDataSetChanged()
    }

    override fun showToast(message: String) {
        // Failed list requests report here, so the list spinner stops too.
        hideProgress()
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingProgress() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        // Not cancelable, so it stays until hideLoadingProgress dismisses it.
        dialogAvi = AlertDialog.Builder(mActivity).setView(dialogView).setCancelable(false).create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A finishing activity cannot show a dialog, so showing is skipped then.
        if (!mActivity.isFinishing) dialogAvi?.show()
        dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }

    override fun hideLoadingProgress() {
        dialogAvi?.dismiss()
    }

    // ---------- sort and filter ----------

    private fun sortFilterClickListener() {
        rootView.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            // The current state is passed along so the filter screen opens preset. The screen
            // returns the full set, read in onActivityResult.
            startActivityForResult(Intent(mActivity, BusinessTripListFilterActivity::class.java)
                .putExtra("arg_is_sorting", isSorted)
                .putExtra("arg_sorting_status", sortingStatus)
                .putExtra("arg_date_start", dateStart)
                .putExtra("arg_date_end", dateEnd)
                .putExtra("arg_is_filter", isFiltered)
                .putExtra("arg_route", routeFilter)
                .putExtra("arg_username", usernameFilter)
                .putStringArrayListExtra("arg_type_cache_ids", apprIds)
                .putStringArrayListExtra("arg_type_cache_names", apprNames)
                .putExtra("isApproval", isApproval),
                REQ_FILTER_CODE)
        }
        rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()
            refresh()
            showResetFilter()
        }
    }

    private fun resetFilter() {
        // The same defaults as the field initializers.
        sendOrderValue = "created_at"
        sortingStatus = "DESC"
        isSorted = false
        isFiltered = false
        dateStart = null
        dateEnd = null
        routeFilter = ""
        usernameFilter = ""
        apprNames.clear()
        apprIds.clear()
    }

    private fun showResetFilter() {
        // The link shows only while a sort or filter is active.
        rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility =
            if (isFiltered || isSorted) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled filter or add/edit screen changes nothing and causes no reload.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQ_FILTER_CODE -> {
                data?.let {
                    // Each missing extra falls back to its default, so a result that carries none
                    // of them acts like a reset.
                    sortingStatus = it.getStringExtra("arg_sorting_status") ?: "DESC"
                    sendOrderValue = it.getStringExtra("arg_order_value") ?: "created_at"
                    isSorted = it.getBooleanExtra("arg_is_sorting", false)
                    isFiltered = it.getBooleanExtra("arg_is_filter", false)
                    dateStart = it.getStringExtra("arg_date_start")
                    dateEnd = it.getStringExtra("arg_date_end")
                    routeFilter = it.getStringExtra("arg_route") ?: ""
                    usernameFilter = it.getStringExtra("arg_username") ?: ""
                    apprNames = it.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                    apprIds = it.getStringArrayListExtra("arg_type_cache_ids") ?: ArrayList()
                }
                // Every confirmed filter result reloads from offset 0.
                refresh()
                showResetFilter()
            }
            // After an add or an edit, the list reloads with the current filter kept.
            REQ_ADD_EDIT_CODE -> refresh()
        }
    }

    // ---------- requester actions ----------

    private fun gotoAddEdit(bitId: String?) {
        val intent = Intent(mActivity, BusinessTripAddEditActivity::class.java)
        // No BIT_ID opens the add screen instead of the edit screen.
        if (bitId != null) intent.putExtra("BIT_ID", bitId)
        startActivityForResult(intent, REQ_ADD_EDIT_CODE)
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun showDeleteDialog() {
        // Without a selected trip no dialog opens.
        val item = currItem ?: return
        val v = layoutInflater.inflate(R.layout.dialog_delete, null)
        v.findViewById<TextView>(R.id.tvMessage).text = "Are you sure want to remove ${item.code}?"
        dialogDelete = AlertDialog.Builder(mActivity).setView(v).create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()
        v.findViewById<Button>(R.id.btn_no).setOnClickListener { dialogDelete?.cancel() }
        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            // Deletes by the trip id, with the current token and customer id.
            presenter.apiDelete(DeleteBusinessTripPayload(item.id, PrefsHelperB.token, PrefsHelperB.cusId.toInt()))
        }
    }

    override fun hideDeleteDialog() {
        dialogDelete?.dismiss()
    }

    override fun resolveApiDelete(response: CommonResponse) {
        response.messageDetail?.let { showToast(it) }
        // Reloads the requester's list from offset 0 after showing the server message.
        refreshListBusinessTrip("cleared")
    }

    override fun resolveApiShow(response: ShowBusinessTripResponse) {
        // No recorded row means no PDF is built.
        currView?.let { generatePdf(it, response) }
    }

    /**
     * Builds the trip's PDF into Documents/WMS/<code>.pdf off the main thread, then posts a
     * notification and opens it.
     */
    @SuppressLint("StaticFieldLeak")
    private fun generatePdf(row: View, response: ShowBusinessTripResponse) {
        // A local class, so it can reach row, response and the fragment's mActivity and getString.
        class GeneratingPdf(context: Context) : AsyncTask<Any?, Any?, Any?>(), GenerateBusinessTripPdf.OnDocumentClose {
            /**
             * A weak reference; doInBackground ends without work if the context is gone.
             */
            val contextRef = WeakReference(context)
            var fileDocument: File? = null

            override fun doInBackground(vararg params: Any?): Any? {
                val context = contextRef.get() ?: return null
                // The path is inside the app's own external documents folder, e.g. a trip with
                // code X is written to Documents/WMS/X.pdf.
                val filePath = "${context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS/${response.data.code}.pdf"
                try {
                    // This task is passed as the OnDocumentClose listener; fileDocument stays null
                    // unless onPDFDocumentClose is called.
                    GenerateBusinessTripPdf.createPdf(context, this, response, filePath, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // publishProgress moves to the main thread, where onProgressUpdate shows the
                    // error toast; its values are ignored.
                    publishProgress("")
                }
                return null
            }

            override fun onPDFDocumentClose(file: File?) {
                fileDocument = file
            }

            override fun onProgressUpdate(vararg values: Any?) {
                Toast.makeText(mActivity.applicationContext, "Error Creating Pdf", Toast.LENGTH_SHORT).show()
            }

            override fun onPostExecute(result: Any?) {
                // The row's icon comes back whether or not a file was made.
                row.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE
                row.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                // Without a file there is no notification and no viewer.
                val file = fileDocument ?: return
                // The authority string has to match the FileProvider declared in the manifest. The
                // read grant lets the viewer app open the content URI.
                val uri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", file)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, mActivity.contentResolver.getType(uri))
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                // Notification channels exist from Android O on; older versions post without one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel("com.solroren.lm.wmsmobile", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
                    channel.description = getString(R.string.description)
                    mActivity.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
                }
                // Request code 0 with FLAG_CANCEL_CURRENT: each new PDF cancels the previous
                // pending intent and creates one for this file.
                val pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(file.name)
                    .setContentText("Download complete")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                // A time-based id gives each download its own notification instead of replacing
                // the last one.
                NotificationManagerCompat.from(mActivity).notify(System.currentTimeMillis().toInt(), builder.build())
                // Besides posting the notification, the PDF is opened right away.
                startActivity(intent)
            }
        }
        // The application context keeps the weak reference from pointing at the activity.
        GeneratingPdf(mActivity.applicationContext).execute()
    }

    // ---------- approver actions ----------

    @SuppressLint("InflateParams")
    private fun decisionDialog(layout: Int): Pair<View, AlertDialog> {
        // Shared by approve, reject and revise. It shows a non-cancelable dialog whose no button
        // cancels it; the caller wires the yes button.
        val v = layoutInflater.inflate(layout, null)
        val dialog = AlertDialog.Builder(mActivity).setView(v).setCancelable(false).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        v.findViewById<Button>(R.id.btn_no).setOnClickListener { dialog.cancel() }
        return Pair(v, dialog)
    }

    override fun showDialogApprove() {
        val (v, dialog) = decisionDialog(R.layout.dialog_approve)
        // Kept so hideDialogApprove can dismiss it.
        dialogApprove = dialog
        // Status 3 means approve and is sent with an empty remark.
        v.findViewById<Button>(R.id.btn_yes).setOnClickListener { changeStatus("", 3) }
    }

    override fun showDialogReject() {
        val (v, dialog) = decisionDialog(R.layout.dialog_reject)
        dialogReject = dialog
        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            val remark = v.findViewById<EditText>(R.id.remark_reject).text.toString().trim()
            // A reject needs a non-blank remark and is sent as status 0; a blank remark only shows
            // a toast and keeps the dialog open.
            if (remark.isNotBlank()) changeStatus(remark, 0) else showToast("Remark can't be empty")
        }
    }

    override fun showDialogRevise() {
        val (v, dialog) = decisionDialog(R.layout.dialog_revise)
        dialogRevise = dialog
        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            val remark = v.findViewById<EditText>(R.id.remark_revise).text.toString().trim()
            if (remark.isNotBlank()) {
                // With no selected trip the tap does nothing.
                val item = currItem ?: return@setOnClickListener
                // The revision goes to the trip's approver with its bit_token and the trimmed
                // remark.
                presenter.apiRevision(RevisionBusinessTripPayload(
                    "Workforce Management Systems", item.approved_by, item.bit_token,
                    PrefsHelperB.cusId.toInt(), "wms", remark, PrefsHelperB.token))
            } else showToast("Remark can't be empty")
        }
    }

    private fun changeStatus(remark: String, status: Int) {
        val item = currItem ?: return
        // One DataStatusBit for the selected trip; a null approved_level is sent as 0.
        presenter.apiChangeStatus(ChangeStatusBusinessTripPayload(
            "Workforce Management Systems",
            PrefsHelperB.cusId.toInt(),
            listOf(DataStatusBit(item.approved_by, item.approved_level ?: 0, item.bit_token)),
            "wms",
            remark,
            status,
            PrefsHelperB.token
        ))
    }

    override fun hideDialogApprove() {
        dialogApprove?.dismiss()
    }

    override fun hideDialogReject() {
        dialogReject?.dismiss()
    }

    override fun hideDialogRevise() {
        dialogRevise?.dismiss()
    }

    override fun resolveApiChangeStatus(response: CommonResponse) {
        // The server message is shown, then the approver list reloads from offset 0.
        response.messageDetail?.let { showToast(it) }
        refreshApprovalBusinessTrip("cleared")
    }

    override fun resolveApiRevision(response: CommonResponse) {
        response.messageDetail?.let { showToast(it) }
        refreshApprovalBusinessTrip("cleared")
    }
}
