package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject

class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {

    lateinit var mActivity: Activity

    private var exceptionals: ArrayList<Exceptional> = ArrayList()
    private lateinit var rootView: View

    private var adapterExceptional: ExceptionalAdapter? = null
    private var modelExc: Exceptional? = null

    private var skip: Int? = null
    private var dialogAvi: AlertDialog? = null
    private var hasLoadedOnce = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Only the first time the page is both attached and shown to the user flips the flag;
        // later visibility changes leave it set.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {

            hasLoadedOnce = true

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hideMessageEmpty()
        showResetFilter()

        onScrolled()
        addExceptionalClickListener()
        sortFilterClickListener()
        resetFilterClickListener()
        listenSubmissionFirebase()
    }

    override fun showLoadingDialog() {

        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val v = layoutInflater.inflate(R.layout.dialog_progress, null)
        val avi: AVLoadingIndicatorView = v.findViewById(R.id.avi)

        builder.setView(v)

        dialogAvi = builder.create()

        // The background is transparent so only the loading indicator is visible.
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)

        // Showing a dialog on a finishing activity throws a window token error, so the dialog is
        // only shown while the activity is alive.
        if (!mActivity.isFinishing) {
            dialogAvi?.show()
        }

        avi.show()

    }

    override fun refreshApproval(status: String) {
        // Resets the offset to 0 so the reload starts from the first page instead of appending
        // after the old results.
        skip = 0

        callApiApproval(status)

    }

    override fun refreshList(status: String) {
        // Same reset as refreshApproval, so the list is rebuilt from the start.
        skip = 0

        callApiList(status)
    }

    override fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().getApiServiceEmail().sendEmail(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // Closes any open loading dialog and keeps the failing payload in the error
                    // log.
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()

                        showToast("Send Email onError: " + e.message)
                        PrefsHelperB.setErrorLogs("Error: " + e + " / Endpoint: send-mail / Payload : " + Gson().toJson(payload))

                    }

                    override fun onSubscribe(d: Disposable) {
                        // Hands the subscription to the base fragment so it is tracked along with
                        // the others.
                        addDisposable(d)
                    }

                    override fun onNext(t: ResponseBody) {

                        val arr = t.toString()
                        // string() reads the body stream and can only be called once. JSONObject
                        // and getInt throw if the body is not JSON or lacks response_code.
                        val myResponse = JSONObject(t.string())
                        val status = myResponse.getInt("response_code")
                        val msg = myResponse.getString("message")

                        // A non-200 response_code inside a successful HTTP reply is shown to the
                        // user; a 200 passes silently.
                        if (status != 200) {
                            showToast("Send Email: $msg, Response: $status")

                        }
                    }

                    override fun onComplete() {

                    }

                })
    }

    override fun sendNotif(payload: NotifPayload) {
        ApiClient().apiService.sendNotif(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()

                        showToast("SendNotif onError: " + e.message)
                        PrefsHelperB.setErrorLogs("Error: " + e + " / Endpoint: attendance/sendNotif / Payload : " + Gson().toJson(payload))

                    }

                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(t: ResponseBody) {

                        val myResponse = JSONObject(t.string())

                        val res = myResponse.toString()

                        val status = myResponse.getInt("response_code")
                        val msg = myResponse.getString("message")

                        // Same rule as sendEmail: only a non-200 response_code is reported.
                        if (status != 200) {
                            showToast("SendNotif: $msg, Response: $status")

                        }
                    }

                    override fun onComplete() {

                    }

                })
    }

    override fun showMesssageEmpty() {

        val emptyText: LinearLayout = rootView.findViewById(R.id.tvNoData)

        emptyText.visibility = View.VISIBLE
    }

    override fun showProgress() {

        val progress: AVLoadingIndicatorView = rootView.findViewById(R.id.progressBar)

        progress.visibility = View.VISIBLE
    }

    override fun showDetailDialog(model: Exceptional) {

        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)

        val view = layoutInflater.inflate(R.layout.dialog_detail_exceptional, null)

        builder.setView(view)

        val dialog = builder.create()

        // Must be called before show(), because window features cannot be requested after content
        // is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.show()

        setStatusBar(dialog)

        presenter.apiShowExceptional(view, model)

        val buttonBack = view.findViewById<LinearLayout>(R.id.detail_buttonBack)

        buttonBack.setOnClickListener { v -> closeDetailDialog(dialog, v) }
    }

    override fun updateList() {
        // Removes the item last stored in modelExc, matched by equals(); if it is null or no
        // longer in the list, nothing is removed.
        modelExc?.let { exceptionals.remove(it) }
        adapterExceptional?.notifyDataSetChanged()

        // Once the last item is gone, the empty message replaces the list; otherwise it stays
        // hidden.
        if (exceptionals.isEmpty()) {
            showMesssageEmpty()
            exceptionals.clear()
            adapterExceptional?.notifyDataSetChanged()
        } else {
            hideMessageEmpty()
        }
    }

    companion object
}
