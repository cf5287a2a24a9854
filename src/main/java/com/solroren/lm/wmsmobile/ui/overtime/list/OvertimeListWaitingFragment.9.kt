package com.solroren.lm.wmsmobile.ui.overtime.list

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.downloader.Progress
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.FilterOvertimes
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * View for the waiting overtime list. It keeps the filter and paging state, builds the list
 * payload and passes it to the presenter.
 */
class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    private var dialogAvi: androidx.appcompat.app.AlertDialog? = null
    private lateinit var rootView: View
    lateinit var mActivity: Activity

    private var presenter = OvertimePresenter(this)

    override fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().getApiServiceEmail()
            .sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: ${e.message}")
                }
                override fun onSubscribe(d: Disposable) {
                    // Tracked so the subscription can be disposed with the composite. If the
                    // composite is null, it is not tracked.
                    myCompositeDisposable?.add(d)
                }
                override fun onNext(t: ResponseBody) {
                    t.toString()
                    // The body can be read only once, so it is parsed a single time here.
                    val resp = JSONObject(t.string())
                    val rCode = resp.getInt("response_code")
                    val rMessage = resp.getString("message")

                    // A 200 code shows nothing. Only onError hides the loading dialog.
                    if(rCode != 200) {
                        showToast("Send Email: $rMessage, Response: $rCode")
                    }
                }
                override fun onComplete() {}
            })
    }
    override fun sendNotif(payload: NotifPayload) {
        ApiClient().getApiService()
            .sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: ${e.message}")
                }
                override fun onSubscribe(d: Disposable) {
                    myCompositeDisposable?.add(d)
                }
                override fun onNext(t: ResponseBody) {
                    t.toString()
                    val resp = JSONObject(t.string())
                    val rCode = resp.getInt("response_code")
                    val rMessage = resp.getString("message")

                    if(rCode != 200) {
                        showToast("SendNotif: $rMessage, Response: $rCode")
                    }
                }
                override fun onComplete() {}
            })
    }
    private var hasLoadedOnce= true

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can arrive before the view exists, so it only acts while the fragment is
        // visible.
        if (this.isVisible()) {
            if (isVisibleToUser && !hasLoadedOnce) {
                hasLoadedOnce = true
            }
        }
    }

    override fun showLoadingDialog() {
        // Each call builds a new dialog and overwrites dialogAvi, so only the latest one can be
        // reached.
        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val viewInflated: View = layoutInflater.inflate(R.layout.dialog_progress, null)
        val avi = viewInflated.findViewById<AVLoadingIndicatorView>(R.id.avi)
        builder.setView(viewInflated)
        dialogAvi = builder.create()
        // A transparent window shows only the indicator, not a dialog frame.
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The user cannot dismiss it, so hideLoadingDialog must close it.
        dialogAvi?.setCancelable(false)
        // Showing a dialog on a finishing activity throws, so the dialog is skipped then.
        if(!mActivity.isFinishing) {
            dialogAvi?.show()
        }
        avi.show()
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

    private var skip: Int?= null
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var uNameFilter = ""
    private var overtimeApprName = arrayListOf<String>()
    private var filterSubmission: FilterOvertimes? = null
    /**
     * By default the list is sorted by id, newest first.
     */
    private var sortingStatus = "DESC"
    private var sendOrderValue= "id"

    override fun callApiList(status: String) {
        // These statuses are always sent. The status argument only goes to the presenter.
        val statusList = listOf("1", "2", "4")
        // dateEnd can still be null here when only dateStart is set.
        val postDateTimeList = listOf(dateStart, dateEnd)
        val postDateTimeFilter = OvertimeDateFilter("contains", postDateTimeList)
        val overtimeApprNameFilter = ExcDateFilter("in", overtimeApprName)
        val uNameContainsFilter = ExcUnameFilter("contains", uNameFilter)

        // Each filter is only sent when its criterion is set
        val dateFilter = if (dateStart == null || dateStart == "") null else postDateTimeFilter
        val uNameFilter1= if(overtimeApprName.isEmpty()) null else overtimeApprNameFilter
        val uNameFilter2 = if (uNameFilter == "") null else uNameContainsFilter

        filterSubmission = FilterOvertimes(
            dateFilter,
            uNameFilter1,
            uNameFilter2
        )

        val submitData = OvertimeListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            statusList,
            10,
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission)

        presenter.apiListWaiting(submitData, status)
    }
    override fun refreshList(status: String) {
        // Resets paging so the first page is requested again.
        skip = 0
        callApiList(status)
    }

    private fun requestDownloadLambda35() {
    }
    private fun requestDownloadLambda36() {
    }
    private fun requestDownloadLambda37() {
    }
    private fun requestDownloadLambda38(it: Progress) {
    }

    companion object

}
