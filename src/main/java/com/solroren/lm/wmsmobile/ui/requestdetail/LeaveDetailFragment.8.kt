package com.solroren.lm.wmsmobile.ui.requestdetail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailPresenter
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryAdapter
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils2
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.fragment_detail_leave.view.*
import okhttp3.ResponseBody
import org.json.JSONObject

class LeaveDetailFragment : BaseFragment(), LeaveDetailContract.View {

    @SuppressLint("NewApi")
    override fun sendEmail(payload: EmailPayload) {

        ApiClientEmail().getApiServiceEmail()?.sendEmail(payload)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :Observer<ResponseBody>{
                override fun onComplete() { }

                override fun onSubscribe(d: Disposable) {
                    // Registered so onDestroy can dispose it and no callback reaches a destroyed
                    // fragment.
                    addDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    t.toString()
                    // string() reads the body once, so it must not be called again. The body must
                    // be JSON with an int "response_code" and a string "message"; if either is
                    // missing, getInt or getString throws JSONException.
                    val jsonRESULTS = JSONObject(t.string())
                    val responseCode = jsonRESULTS.getInt("response_code")
                    val message = jsonRESULTS.getString("message")

                    // A 200 code is silent success; any other code is shown to the user with the
                    // server message.
                    if (responseCode!=200){
                        showToast("Send Email: $message, Response: $responseCode")
                    }
                }

                override fun onError(e: Throwable) {
                    // On a network or parse error the loading dialog is closed so the screen is
                    // not left blocked.
                    hideLoadingDialog()
                    showToast("Send Email onError: ${e.message}")
                }

            })

    }
    @SuppressLint("NewApi")
    override fun sendNotif(payload: NotifPayload) {

        ApiClient().getApiService()?.sendNotif(payload)
            ?. subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    t.toString()
                    // Same response contract as sendEmail: a single read of the body, then
                    // "response_code" and "message" are required.
                    val jsonRESULTS = JSONObject(t.string())
                    val responseCode = jsonRESULTS.getInt("response_code")
                    val message = jsonRESULTS.getString("message")

                    if (responseCode!=200){
                        showToast("SendNotif: $message, Response: $responseCode")
                    }
                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: ${e.message}")
                }

            })

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // setUserVisibleHint can arrive before the view exists; isVisible is false until the
        // fragment is added with a view, which keeps rootView from being read too early.
        // hasLoadedOnce stops a second load when onViewCreated already ran.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            rootView.wrapperTimeDuration.setVisibility(View.GONE)
            setPRDownloader()
            refreshDetail()
        }
    }
    override fun refreshDetail() {
        // The first argument is passed as null; the detail is looked up by leaveId alone.
        presenter.apiDetailOfLeave(null, leaveId)
        presenter.apiDetailRevision(leaveId)
    }
    override fun finishApprovalLeave() {
        refreshDetail()
        // RESULT_OK lets the host activity's caller know an approval action finished, while the
        // detail reloads in place.
        activity?.setResult(Activity.RESULT_OK)
    }
    override fun showProgress() {
        val dialogAviBuilder = AlertDialog.Builder(mActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressBar = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        dialogAviBuilder.setView(dialogView)
        dialogAvi = dialogAviBuilder.create()
        // The transparent window background leaves only the loading indicator visible.
        dialogAvi?.window?.setBackgroundDrawable( ColorDrawable(Color.TRANSPARENT))
        // Not cancelable, so it blocks input until hideLoadingDialog dismisses it.
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        progressBar.show()
    }

    override fun showLoadingDialog() {
        val dialogAviBuilder = AlertDialog.Builder(mActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressBar = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        dialogAviBuilder.setView(dialogView)
        dialogAvi = dialogAviBuilder.create()
        dialogAvi?.window?.setBackgroundDrawable( ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        progressBar.show()
    }

    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing){
            dialogAvi!!.dismiss()
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun fetchRevisionResponse(response: RevisionResponse) {
        if (response.data.isNotEmpty()){
            // Cleared first so each refresh replaces the history instead of appending duplicates.
            listRevision.clear()
            rootView.revisionWrapper.visibility = View.VISIBLE
            for (revision in response.data!!){
                // Every revision row gets the claim label as its position and is flagged
                // last_position.
                listRevision.add(ApproverData(position = getString(R.string.claim), date = revision.created_at,
                    note = revision.approved_note, status = revision.approved_status, name = revision.name,
                    account_id = revision.account_id , last_position = true))
                if (revision.approved_status!=0 && revision.approved_status!=4 ) {
                    revision.approved_status
                }
            }
            rootView.rv_revision.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            // A new adapter is built on each response, bound to the freshly filled list.
            adapterRevision = ApprovalHistoryAdapter(listRevision, 0, mActivity)
            rootView.rv_revision.adapter = adapterRevision
            adapterRevision?.notifyDataSetChanged()
        }else{
            // With no revisions the whole section is hidden.
            rootView.revisionWrapper.visibility = View.GONE
        }

    }
    override fun hideEditDialog() {
        dialogEditLeave?.dismiss()
    }

    override fun hideDialogReject() {
        dialogReject?.dismiss()
    }
    override fun hideDialogApprove() {
        dialogApprove?.dismiss()
    }
    override fun hideDialogRevise() {
        dialogRevise?.dismiss()
    }
    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Same first-load step as the visibility-hint path. Whichever runs first sets
        // hasLoadedOnce, so the detail is fetched once per fragment instance.
        if (isFirst == true && !hasLoadedOnce) {
            hasLoadedOnce = true
            rootView.wrapperTimeDuration.setVisibility(View.GONE)
            setPRDownloader()
            refreshDetail()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_detail_leave, container, false)
        // leaveId stays null when no arguments were supplied.
        arguments?.let { leaveId = it.getString("leaveId") }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are disposed before the presenter is torn down.
        if (disposable()!=null){
            disposable()!!.dispose()
        }
        presenter.onDestroy()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity; any other context throws ClassCastException here.
        mActivity = context as Activity
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for request code 123 that returned RESULT_OK are handled.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            val selectedFile = data?.data //The uri with the location of the file
            if (selectedFile != null) {
                val path = FileUtils2.getPath(mActivity, selectedFile)
                val fileSelect: File = File(path)
                // Files over 5 MB are rejected with a toast; for example, a 5.2 MB file is refused
                // and one of exactly 5 MB is accepted.
                if (FileUtils.getFileSizeInMB(fileSelect) > 5) {
                    showToast("Maksimum file upload is 5 MB")
                } else {
                    // The accepted file is added to both lists, with its path as both attachment
                    // and title, before the edit view is refreshed.
                    attachmentAdd.add(AttachmentSummary(attachment = path,
                        title = path))
                    attachmentEdit.add(AttachmentSummary(attachment = path,
                        title = path))
                    checkAttachmentEdit()
                }
            }
        }
    }

    // Shows an attachment image in a full-screen activity without transition animation
    private fun openImageDialog(view: View, url: String) {
        val intent = Intent(view.context, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Created with the fragment, so its view callbacks target this instance from construction on.
     */
    val presenter: LeaveDetailPresenter = LeaveDetailPresenter(this)
    private lateinit var rootView: View
    private var leaveId: String? = null
    private var dialogAvi: AlertDialog? = null
    private lateinit var mActivity: Activity
    private var isFirst: Boolean? = true
    private var dialogEditLeave : AlertDialog? = null
    private var dialogRevise : AlertDialog? = null
    private var dialogReject : AlertDialog? = null
    private var dialogApprove : AlertDialog? = null
    private var adapterRevision: ApprovalHistoryAdapter? = null
    private var listRevision: ArrayList<ApproverData> = ArrayList<ApproverData>()
    private var attachmentAdd: ArrayList<AttachmentSummary> = ArrayList()
    private var attachmentEdit: ArrayList<AttachmentSummary> = ArrayList()
    private var hasLoadedOnce = false
    var leaveTypes : ArrayList<LeaveTypeData> = ArrayList()

    var leaveSummaryAdapter: LeaveSummaryAdapter = LeaveSummaryAdapter()

    companion object
}
