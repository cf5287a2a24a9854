/*
 * Shows a screen listing leave types with their figures, and fetches them through the API itself
 * rather than through LeavePresenter. onCreate inflates the layout, wires the back button and
 * binds an empty list to the adapter before starting the request, so the recycler view is ready
 * before any data arrives. A successful response refills leaveTypes and passes it to
 * LeaveSummaryAdapter, which keeps its own copy. The progress bar stays visible until the request
 * completes or fails, or until credentials turn out to be missing. The request's disposable is
 * registered in onSubscribe, and onDestroy disposes whatever currentDisposable returns.
 */
package com.solroren.lm.wmsmobile.ui.leave

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse
import com.solroren.lm.wmsmobile.ui.BaseActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_leave_summary.*

class LeaveSummaryActivity : BaseActivity() {

    private var leavSummaryAdapter = LeaveSummaryAdapter()
    // The adapter copies this list in setList, so changes made here show only after another
    // setList call.
    private var leaveTypes = arrayListOf<LeaveTypeData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave_summary)
        initButtons()
        initRecyclerView()
        getLeaveType()
    }

    private fun getLeaveType() {
        loadProgress.visibility = View.VISIBLE
        PrefsHelperB.run {
            // Because run is inline, this return leaves getLeaveType itself, so no request is made
            // without both values.
            if(token==null || cusId == null) {
                loadProgress.visibility = View.GONE
                return
            }
        }
        val data = LeaveTypePayload(PrefsHelperB.token, true, PrefsHelperB.cusId, true, null)
        ApiClient().apiService.listLeaveType(data)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveTypeResponse> {
                // Only this callback hides the spinner after a response, so a non-200 reply still
                // clears it here.
                override fun onComplete() {
                    loadProgress.visibility = View.GONE
                }
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }
                override fun onNext(t: LeaveTypeResponse) {
                    // Responses with any other code leave the current list untouched and show no
                    // message.
                    if (t.responseCode == 200) {
                        // Clearing first keeps a repeated response from appending duplicate rows.
                        leaveTypes.clear()
                        t.data.let {
                            if(it.isNotEmpty()) {
                                for(d in it) {
                                    leaveTypes.add(d)
                                }
                            }
                        }
                        leavSummaryAdapter.setList(leaveTypes)
                    }
                }
                override fun onError(e: Throwable) {
                    loadProgress.visibility = View.GONE
                    // localizedMessage can be null, so the exception's toString is shown instead.
                    Toast.makeText(this@LeaveSummaryActivity, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun initButtons() {
        iv_back.setOnClickListener {
            finish()
        }
    }

    private fun initRecyclerView() {
        leaveTypes.clear()
        rv_leave_type.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL,
            false
        )
        rv_leave_type.adapter = leavSummaryAdapter
        leavSummaryAdapter.setList(leaveTypes)
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops callbacks from reaching views that are being torn
        // down.
        currentDisposable()?.dispose()
        super.onDestroy()
    }

}
