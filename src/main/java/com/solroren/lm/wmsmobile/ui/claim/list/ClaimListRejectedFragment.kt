/*
 * Shows the rejected claims, or the rejected approval claims when the IS_APPROVAL argument is set,
 * as a paged RecyclerView list and acts as the ClaimContract.View for a ClaimPresenter. Sort and
 * filter choices live in fields, and callApiList or callApprovalList turns them into a
 * FilterClaims plus a payload of up to 10 rows starting at skip. fetchDataList receives each page
 * with the status string passed along with the request, so "cleared" replaces the list and
 * "scrolled" appends to it. Each refresh path (swipe, reset link, filter-screen result, first time
 * visible) resets skip and the paging flags before asking for a "cleared" page, while reaching the
 * bottom of the list asks for a "scrolled" one. A row's download button calls apiGeneratePdf, then
 * resolveGeneratePdf hands the returned URL to requestDownload, which downloads the file with
 * PRDownloader, reports progress in a notification and opens the file.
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
import android.widget.LinearLayout
import android.widget.ProgressBar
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

import kotlinx.android.synthetic.main.fragment_list_claim.view.*

import java.io.File
import java.lang.ref.WeakReference

/**
 * Keeps filter, paging and download state in plain fields, so it only lasts while this fragment
 * instance lives.
 */
class ClaimListRejectedFragment : BaseFragment(), ClaimContract.View {

    private lateinit var rootView: View
    lateinit var mActivity: Activity
    /**
     * Row offset sent as skip. It stays null until a refresh sets it to 0, and fetchDataList then
     * sets it to the number of rows held, so three pages of 10, 10 and 3 rows leave skip at 23 for
     * the next request.
     */
    private var skip: Int? = null
    private var listClaim = ArrayList<Claim>()
    private var adapter: ClaimAdapter? = null
    /**
     * Built when the fragment is constructed, with this fragment as its view, so it exists before
     * any lifecycle callback runs.
     */
    private var presenter: ClaimPresenter = ClaimPresenter(this)
    private var myProgressBar: AVLoadingIndicatorView? = null
    private var dialogAvi: AlertDialog? = null
    /**
     * Written by the background task in generateClaimPdf as the target path of the locally
     * generated PDF.
     */
    private var claimPath: String = ""
    private var isApproval = false
    private var isChat = false
    /**
     * The default ordering is by id, descending, and resetFilter restores both of these values.
     */
    private var sendOrderValue: String = "id"
    private var sortingStatus: String = "DESC"
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var isSorted = false
    private var isFiltered = false
    /**
     * The filters most recently sent to the server. They are also handed to RequestDetailActivity,
     * so the detail screen sees the same filtered and sorted set as the list.
     */
    private var filterSubmission: FilterClaims? = null
    /**
     * Row view whose download button was tapped last. It is shared between onDownloadPdf and
     * resolveGeneratePdf and holds only one row at a time.
     */
    private var currView: View? = null

    /**
     * An empty string means the filter is off, and the request builders then send null for it.
     */
    private var uNameFilter = ""
    private var verifiedFilter = ""
    private var receiptFilter = ""

    /**
     * Approver names and ids picked in ClaimListFilterActivity. Only the names go into the
     * request, while the ids are just passed back to the filter screen to prefill it.
     */
    private var claimApprName = ArrayList<String>()
    private var claimApprIds = ArrayList<String>()
    /**
     * Filled from the approvers that come with a page and saved to PrefsHelperB as JSON arrays.
     */
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()

    /**
     * Set on the first time the fragment becomes visible, so later tab switches do not reload the
     * list.
     */
    private var hasLoadedOnce = false
    /**
     * isLoadingPage blocks a second scroll request while one is in flight. isLastPage stops paging
     * once a page comes back with fewer than 10 rows.
     */
    private var isLoadingPage = false
    private var isLastPage = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an Activity, because the cast throws otherwise. mActivity is then used
        // for intents, dialogs, files and notifications.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_list_claim, container, false)
        // With no arguments, both flags stay false and the fragment shows the plain rejected list.
        arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }
        myProgressBar = rootView.findViewById(R.id.myProgressBar)
        rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        // The adapter wraps listClaim itself, so every change to listClaim needs a
        // notifyDataSetChanged call to show up.
        adapter = ClaimAdapter(listClaim)
        adapter?.apply {
            setOnItemClickListener(object : ClaimAdapter.OnItemClickListener {
                override fun onClickItem(v: View, obj: Claim, pos: Int) {
                    // In chat mode the tapped claim goes back to the host, which must then be a
                    // ClaimActivity for the cast to succeed.
                    if (isChat) {
                        (activity as ClaimActivity).backToRoom(obj)
                    } else {
                        // go to detail history
                        val i = Intent(activity, RequestDetailActivity::class.java)
                        // The detail screen gets the tapped row's position, the tab name and the
                        // current sort and filter, so it can work on the same ordered set.
                        i.putExtra("type", "claim")
                        i.putExtra("position",pos)
                        i.putExtra("tab","rejected")
                        i.putExtra("sendOrderValue",sendOrderValue)
                        i.putExtra("sortingStatus",sortingStatus)
                        i.putExtra("filterSubmission",filterSubmission)
                        i.putExtra("isApproval",isApproval)
                        startActivity(i)
                    }
                }

                override fun onDownloadPdf(v: View, obj: Claim, pos: Int) {
                    currView = v
                    // Swaps the row's download icon for a spinner until resolveGeneratePdf or the
                    // download callbacks swap it back. toInt throws if the id string is not
                    // numeric.
                    currView?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.VISIBLE
                    currView?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.GONE
                    presenter.apiGeneratePdf(obj.id.toInt())
                }

                // These row actions are left empty, so tapping them does nothing in this list.
                override fun onClickMore(v: View, obj: Claim, pos: Int) {
                }

                override fun onClickRemove(v: View, obj: Claim, pos: Int) {
                }

                override fun onClickEdit(v: View, obj: Claim, pos: Int) {
                }

                override fun onClickRevise(v: View, obj: Claim, pos: Int) {
                }

                override fun onClickApprove(v: View, obj: Claim, pos: Int) {

                }

                override fun onClickReject(v: View, obj: Claim, pos: Int) {
                }

            })
            setOnLongClickListener(object : ClaimAdapter.OnItemLongClickListener {
                override fun onLongClickItem(v: View, obj: Claim, pos: Int) {
                }
            })
        }

        rootView.recyclerView.adapter = adapter
        // Pull-to-refresh drops every sort and filter choice, loads the first page again and hides
        // the reset link.
        rootView.swipeLayout.setOnRefreshListener {
            resetFilter()
            if (isApproval) {
                refreshApprovalClaim("cleared")
            } else {
                refreshListClaim("cleared")
            }
            // Runs only after onCreateView, so the fragment view exists by then.
            view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }

        // This list offers no add-claim button.
        rootView.rl_add_claim.hide()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Placed here rather than in onCreateView because sortFilterClickListener reads view with
        // !!, which is only set once onCreateView has returned.
        sortFilterClickListener()
        hideMessageEmpty()
        onScrolled()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the event-bus subscription, if any, so it cannot act on a destroyed fragment.
        currentDisposable()?.dispose()
    }

    private fun onScrolled() {
        rootView.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false only once the last row is fully visible.
                if (!recyclerView.canScrollVertically(1)) {
                    // At least 10 rows means at least one full page was loaded. With 7 rows the
                    // first page was already the last, so nothing more is asked for.
                    if (listClaim.size >= 10 && !isLoadingPage && !isLastPage) {
                        isLoadingPage = true
                        if (isApproval) {
                            callApprovalList("scrolled")
                        } else {
                            callApiList("scrolled")
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds the filters and the request for the user's own rejected claims from the current field
     * values.
     */
    private fun callApiList(status: String) {
        val indexStatus = listOf("0")
        // The date filter sends the pair [dateStart, dateEnd] but is only used when dateStart is
        // set, so the end date can still be null inside it.
        val filter = ClaimDateFilter(matchMode = "contains", value = listOf(dateStart ,dateEnd))
        val filterAppr = ExcDateFilter(matchMode= "in", value = claimApprName)
        val filterUsername = ExcUnameFilter(matchMode= "contains", value = uNameFilter)
        val filterVerified = ExcDateFilter(matchMode= "in", value = listOf(verifiedFilter))
        val filterReceipted = ExcDateFilter(matchMode= "in", value = listOf(receiptFilter))

        // Each filter becomes null when its value is empty, so only active filters reach
        // FilterClaims.
        val dateFilter = if(dateStart.isNullOrEmpty()) null else filter
        val apprFilter = if(claimApprName.isNullOrEmpty()) null else filterAppr
        val usernameFilter = if(uNameFilter == "") null else filterUsername
        val verifiedVilter = if(verifiedFilter == "") null else filterVerified
        val receiptedFilter = if(receiptFilter == "") null else filterReceipted

        // Kept in a field because the row click listener also passes it to the detail screen.
        filterSubmission = FilterClaims(claimDate = dateFilter,approverName = apprFilter,uName = usernameFilter,claimVerified = verifiedVilter, transferReceipt = receiptedFilter)
        // limit 10 must match the page size checked in onScrolled and fetchDataList, or paging
        // would stop early or ask again for a short page.
        val payload = ClaimListPayload(
                cus_id = PrefsHelperB.cusId, filters = filterSubmission, index_status = indexStatus, limit = 10,
                order = sendOrderValue, skip = skip, sortOrder = sortingStatus, token = PrefsHelperB.token,
                is_waiting_verification = false)
        val params = hashMapOf(
                "token" to PrefsHelperB.token, "cus_id" to PrefsHelperB.cusId, "index_status[0]" to "0",
                "limit" to "10", "skip" to 0, "order" to "", "sortOrder" to "DESC")

        // status is passed through unchanged so that fetchDataList knows whether to replace or
        // append.
        presenter.apiListRejected(payload, status)
    }

    /**
     * Does the same for the approval list, with a ClaimApprovalPayload and without the
     * waiting-verification flag.
     */
    private fun callApprovalList(status: String) {
        val indexStatus = listOf("0")
        val filter = ClaimDateFilter(matchMode = "contains", value = listOf(dateStart ,dateEnd))
        val filterAppr = ExcDateFilter(matchMode= "in", value = claimApprName)
        val filterUsername = ExcUnameFilter(matchMode= "contains", value = uNameFilter)
        val filterVerified = ExcDateFilter(matchMode= "in", value = listOf(verifiedFilter))
        val filterReceipted = ExcDateFilter(matchMode= "in", value = listOf(receiptFilter))

        val dateFilter = if(dateStart.isNullOrEmpty()) null else filter
        val apprFilter = if(claimApprName.isNullOrEmpty()) null else filterAppr
        val usernameFilter = if(uNameFilter == "") null else filterUsername
        val verifiedVilter = if(verifiedFilter == "") null else filterVerified
        val receiptedFilter = if(receiptFilter == "") null else filterReceipted

        filterSubmission = FilterClaims(claimDate = dateFilter,approverName = apprFilter,uName = usernameFilter,claimVerified = verifiedVilter, transferReceipt = receiptedFilter)
        val payload = ClaimApprovalPayload(
                filters = filterSubmission, index_status = indexStatus, limit = 10,
                order = sendOrderValue, skip = skip, sortOrder = sortingStatus, token = PrefsHelperB.token,
                cus_id = PrefsHelperB.cusId)
        presenter.apiApprovalRejected(payload, status)
    }

    /**
     * Makes the PDF on the device instead of on the server. It shows the row spinner, writes the
     * file in a background task and then opens it.
     */
    private fun generateClaimPdf(c: View, b: Claim) {
        c.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.GONE
        c.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.VISIBLE

        // An AsyncTask that also receives GenerateClaimPdf's close callback. onPDFDocumentClose
        // records the written file, and onPostExecute reads it afterwards.
        class GeneratingPdf(context: Context?) : AsyncTask<Any, Any, Any?>(), GenerateClaimPdf.OnDocumentClose {

            /**
             * Background work only runs if the context passed in is still reachable through this
             * weak reference.
             */
            var contextRef: WeakReference<Context> = WeakReference<Context>(context)
            var fileDocument: File? = null

            override fun doInBackground(vararg params: Any?): Any? {
                if (contextRef.get() != null) {
                    // The file is written to the app's external Documents/WMS folder and named
                    // after the claim code.
                    claimPath = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS/" + b.claimCode + ".pdf"
                    try {
                        mActivity.applicationContext?.let { GenerateClaimPdf.createPdf(it, this, b, claimPath, true) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // publishProgress is used as the error signal, so onProgressUpdate shows
                        // the error toast on the main thread.
                        publishProgress("")
                    }
                }

                return null
            }

            override fun onPDFDocumentClose(file: File?) {
                fileDocument = file
            }

            override fun onPostExecute(result: Any?) {
                c.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
                c.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE

                // If no file was reported, the URI and MIME type stay null and the view intent has
                // no data.
                val uriPdf: Uri? = fileDocument?.let { FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", it) }
                val type = uriPdf?.let { this@ClaimListRejectedFragment.activity?.contentResolver?.getType(it) }
                val intent = Intent().also {
                    it.action = Intent.ACTION_VIEW
                    it.setDataAndType(uriPdf, type)
                    it.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }

                // Both notify calls below use this id, so the second one replaces the first
                // instead of adding a new notification.
                val notificationID = System.currentTimeMillis().toInt()
                val pIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                var builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
                        .setSmallIcon(R.mipmap.ic_axdif)
                        .setContentTitle(fileDocument?.name) // title
                        .setContentText("Download in progress")
                        .setAutoCancel(true)
                        .setContentIntent(pIntent)
                NotificationManagerCompat.from(mActivity).notify(notificationID, builder.build()) // post notif to status bar

                // Updates the same notification in place to the finished text.
                builder.setContentText("Download complete")
                NotificationManagerCompat.from(mActivity).notify(notificationID, builder.build())
                startActivity(intent)
            }

            override fun onProgressUpdate(vararg values: Any?) {
                super.onProgressUpdate(*values)
                Toast.makeText(mActivity.applicationContext, "Error Creating Pdf", Toast.LENGTH_SHORT).show()
            }

        }
        GeneratingPdf(mActivity).execute()
    }

    private fun listenTabChanged() {
        // Disposes any earlier subscription first, so only one FilterClaimEvent listener is ever
        // active.
        currentDisposable()?.run {
            dispose()
        }
        // Each FilterClaimEvent clears the filters, reloads the first page and updates the reset
        // link.
        addDisposable(RxBus.listen(FilterClaimEvent::class.java).subscribe {
            resetFilter()
            if (isApproval) {
                refreshApprovalClaim("cleared")
            } else {
                refreshListClaim("cleared")
            }
            showResetFilter()
        })
    }

    private fun onItemClick() {
        rootView.recyclerView.addOnItemTouchListener(
                RecyclerItemClickListener(mActivity, rootView.recyclerView, object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemLongClick(view: View?, position: Int) {
                        // do nothing
                    }

                    override fun onItemClick(view: View, position: Int) {
                        val item = listClaim[position]
                        val i = Intent(activity, ClaimDetailActivity::class.java)
                        i.putExtra("model", item)
                        startActivity(i)
                    }
                })
        )
    }

    // reset all filter and sorting
    private fun resetFilter() {
        // Restores the default sort and clears every filter but leaves skip alone, so each caller
        // follows this with a refresh that resets skip to 0.
        sortingStatus = "DESC"
        dateEnd = null
        dateStart = null
        sendOrderValue = "id"
        isSorted = false
        isFiltered = false
        uNameFilter = ""
        verifiedFilter = ""
        receiptFilter = ""
        // Clears the approver lists in place instead of replacing them.
        claimApprName.clear()
        claimApprIds.clear()
    }

    private fun showResetFilter() {
        // The reset link shows as long as either a filter or a custom sort is active.
        if (!isFiltered && !isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        }
    }

    /**
     * Opens the filter screen prefilled with the current state, and wires the reset link to clear
     * everything and reload.
     */
    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        view!!.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            val i = Intent(mActivity,ClaimListFilterActivity::class.java)
            i.putExtra("arg_is_sorting", isSorted)
            i.putExtra("arg_sorting_status", sortingStatus)
            i.putExtra("arg_date_start", dateStart)
            i.putExtra("arg_date_end", dateEnd)
            i.putExtra("arg_is_filter", isFiltered)
            i.putStringArrayListExtra("arg_type_cache_ids", claimApprIds)
            i.putStringArrayListExtra("arg_type_cache_names", claimApprName)
            i.putExtra("isApproval", isApproval)
            i.putExtra("arg_username", uNameFilter)
            i.putExtra("arg_verified", verifiedFilter)
            i.putExtra("arg_receipt", receiptFilter)
            // The result comes back to onActivityResult under REQ_CLAIM_CODE.
            startActivityForResult(i, REQ_CLAIM_CODE)
        }
        view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()
            if (isApproval) {
                refreshApprovalClaim("cleared")
            } else {
                refreshListClaim("cleared")
            }
            view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * On RESULT_OK, copies the chosen values back into the fields and reloads the first page. If
     * data is null the old values stay but the list still reloads. A cancelled result does
     * nothing, and any other request code only shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_CLAIM_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A missing sort status becomes an empty string, not DESC, while a missing
                    // order falls back to id.
                    sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                    sendOrderValue = data.getStringExtra("arg_order_value") ?: "id"
                    isSorted = data.getBooleanExtra("arg_is_sorting",false)
                    isFiltered = data.getBooleanExtra("arg_is_filter",false)
                    dateStart = data.getStringExtra("arg_date_start")
                    dateEnd = data.getStringExtra("arg_date_end")
                    claimApprName = data.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                    claimApprIds = data.getStringArrayListExtra("arg_type_cache_ids") ?: ArrayList()
                    uNameFilter = data.getStringExtra("arg_username") ?: ""
                    verifiedFilter = data.getStringExtra("arg_verified") ?: ""
                    receiptFilter = data.getStringExtra("arg_receipt") ?: ""
                }
                if (isApproval) {
                    refreshApprovalClaim("cleared")
                } else {
                    refreshListClaim("cleared")
                }
                showResetFilter()
            }
        } else {
            showToast("Something went wrong with the file, please try again")
        }
    }

    /**
     * Receives one page. "cleared" empties the list before adding the new rows, and any other
     * status appends them.
     */
    override fun fetchDataList(data: List<ClaimData>, approvers: List<Approvers>?, status: String) {
        if(status == "cleared") listClaim.clear()
        isLoadingPage = false
        // A page of 10 rows leaves paging open, while 4 rows marks this as the last page.
        isLastPage = data.size < 10
        // A null approver list leaves the saved lists and preferences untouched. An empty one
        // clears the in-memory lists but writes nothing to the preferences.
        if (approvers != null) {
            saveTypeNames.clear()
            saveTypeIds.clear()
            if (approvers.isNotEmpty()) {
                approvers.forEach {
                    saveTypeNames.add(it.u_name)
                    saveTypeIds.add(it.account_id.toString())
                }
                // Saved as JSON arrays of strings, with the ids converted from numbers to strings.
                PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
            }
        }

        // Each ClaimData becomes a Claim, with its approvers copied into ClaimApprover objects and
        // isApproval taken from this fragment's mode.
        data.forEach {
            val approvers = ArrayList<ClaimApprover>()
            approvers.clear()
            val approvals = it.approvers
            val verified = it.verifyData
            if (approvals.isNotEmpty()) {
                approvals.forEach { data ->
                    approvers.add(ClaimApprover(data.name, data.accountId, data.approvedDate, data.approvedStatus, data.approvedNote))
                }
            }
            // A null claimToken is stored as an empty string, and every row starts unselected and
            // outside verification mode.
            val m = Claim(
                    id = it.id.toString(),
                    claimToken = it.claimToken ?: "",
                    nameUser = it.uName,
                    listApprovers = approvers,
                    listVerify = verified,
                    claimDetail = it.claimDetail,
                    claimCode = it.claimCode,
                    date = it.claimDate,
                    approvalStatus = it.approvalStatus,
                    currency = it.currency,
                    totalAmountIDR = it.totalAmountIDR,
                    totalAmountUSD = it.totalAmountUSD,
                    approvedBy = it.approvedBy,
                    approvedLevel = it.approvedLevel,
                    claimVerified = it.claimVerified,
                    isApproval = isApproval,
                    isSelected = false,
                    isVerification = false
            )
            listClaim.add(m)
            // The adapter is refreshed once for every row added.
            rootView.recyclerView.adapter?.notifyDataSetChanged()
        }
        // An empty result, whether from a "cleared" page or an empty list before appending, shows
        // the no-data message.
        if (listClaim.isEmpty()) {
            showMesssageEmpty()
            listClaim.clear()
            rootView.recyclerView.adapter?.notifyDataSetChanged()
        }
        // Stops the pull-to-refresh spinner if this page came from a swipe.
        if (rootView.swipeLayout.isRefreshing) {
            rootView.swipeLayout.isRefreshing = false
        }
        // The next scroll request starts right after the rows already held.
        skip = listClaim.size
    }

    override fun hideLoadingDialog() {
        // Only dismisses the dialog if showLoadingDialog created it and it is still showing.
        if (dialogAvi != null && dialogAvi!!.isShowing) {
            dialogAvi!!.dismiss()
        }
    }

    override fun hideMessageEmpty() {
        rootView.tvNoData.visibility = View.GONE
    }

    override fun hideProgress() {
        rootView.progressBar.visibility = View.GONE
        // Also clears the in-flight flag, so scrolling to the bottom can ask for the page again
        // after this is called.
        isLoadingPage = false
    }

    override fun clearList() {
        listClaim.clear()
        adapter?.notifyDataSetChanged()
    }

    override fun refreshApprovalClaim(status: String) {
        // Resets the paging state so the request starts at row 0 and scrolling is allowed again.
        skip = 0
        isLoadingPage = false
        isLastPage = false
        callApprovalList(status)
    }

    override fun refreshListClaim(status: String) {
        skip = 0
        isLoadingPage = false
        isLastPage = false
        callApiList(status)
    }

    override fun showLoadingDialog() {
        // Builds a transparent, non-cancellable progress dialog. The dialog is only shown while
        // the host activity is not finishing.
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        val dialogAvi: AVLoadingIndicatorView = dialogView.findViewById(R.id.progressBar)
        builder.setView(dialogView)
        this.dialogAvi = builder.create()
        this.dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.dialogAvi?.setCancelable(false)
        if (!mActivity.isFinishing) {
            this.dialogAvi?.show()
        }

        dialogAvi.show()
    }

    override fun showMesssageEmpty() {
        rootView.tvNoData.visibility = View.VISIBLE
    }

    override fun showProgress() {
        rootView.progressBar.visibility = View.VISIBLE
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun dismissButtonDialog() {
        // nothing do here, this is from child adapter claim
    }

    /**
     * Builds a view intent for Documents/WMS/fileName through the app FileProvider and posts an
     * in-progress notification. It then downloads url into dirPath, and on success updates the
     * notification, restores the row button and opens the file.
     */
    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View?) {
        //Create notification manager compact
        val notificationID = System.currentTimeMillis().toInt()
        // This path has to match dirPath plus fileName as passed by resolveGeneratePdf, so that
        // the view intent points at the file being downloaded.
        val downloadFile = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "WMS/$fileName")
        val uriPdf = FileProvider.getUriForFile(mActivity,
                "com.solroren.lm.wmsmobile_file", downloadFile)
        val type = this.activity?.contentResolver?.getType(uriPdf)
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            setDataAndType(uriPdf, type)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        val pIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        var builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName) // title
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pIntent)

        // Add notification channel on Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registers the channel under the same id that the notification builder uses, and from
            // Android O onward notifications are only shown through a channel.
            val name = this.activity?.getString(R.string.app_name)
            val descriptionText = this.activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager? = this.activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
        NotificationManagerCompat.from(mActivity).notify(notificationID, builder.build()) // post notif to status bar

        //start downloading the url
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
                    // On success the notification changes to the finished text, the row's icon
                    // comes back, and the file opens in a viewer. If no app handles the MIME type,
                    // the exception message is shown as a toast.
                    override fun onDownloadComplete() {
                        builder.setContentText("Download complete")
                        NotificationManagerCompat.from(mActivity).notify(notificationID, builder.build())
                        v?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                        v?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE
                        try {
                            this@ClaimListRejectedFragment.activity?.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            showToast(e.message.toString())
                        }
                    }

                    // On failure the notification shows an error and the row's icon comes back,
                    // but nothing is opened.
                    override fun onError(error: Error?) {
                        builder.setContentText("Download Error")
                        NotificationManagerCompat.from(mActivity).notify(notificationID, builder.build())
                        v?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                        v?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE
                    }
                })
    }

    /**
     * Set new flag to populate data only once!
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Only acts while the fragment is already visible. The first time it becomes visible to
        // the user, it loads the first page in the current mode and sets hasLoadedOnce.
        super.setUserVisibleHint(isVisibleToUser)

        // Make sure that we are currently visible
        if (this.isVisible) {
            // If we are becoming invisible, then...
            if (!isVisibleToUser) {

            } else {


                if (!hasLoadedOnce) {
                    hasLoadedOnce = true
                    if (isApproval) {
                        refreshApprovalClaim("cleared")
                    } else {
                        refreshListClaim("cleared")
                    }
                }

            }

        }
    }

    /**
     * A null response does nothing, so the row spinner keeps spinning. Any code other than 200
     * restores the row button and shows "code: message" as a toast.
     */
    override fun resolveGeneratePdf(response: GeneratePdfResponse?) {
        if (response != null) {
            if (response.response_code == 200) {
                currView?.apply {
                    val pathUrl = response.data.url
                    // The name and extension come from the last URL segment, so a URL ending in
                    // /docs/report.pdf gives report.pdf and pdf.
                    val filename = pathUrl.substringAfterLast("/")
                    val extension = filename.substringAfterLast(".")
                    val dirDownload: String
                    val file = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                            "WMS")
                    // Creates the WMS folder if it is missing. Both branches return the same
                    // Documents/WMS path.
                    dirDownload = if (!file.exists()) { // check if file is exists or not
                        file.mkdirs() // create folder wms
                        mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                    } else {
                        mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                    }
                    requestDownload(pathUrl, dirDownload, filename, extension, currView)

                }

            } else {
                currView?.let {
                    it.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE
                    it.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
                    val msg = "${response.response_code}: ${response.message}"
                    showToast(msg)
                }

            }
        }

    }

    companion object {
        /**
         * Request code that ties the filter screen's result back to onActivityResult.
         */
        const val REQ_CLAIM_CODE = 12
    }
}
