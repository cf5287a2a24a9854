/*
 * Shows a paged list of android version entries from the version list endpoint, ten per request,
 * highest id first. onCreate builds the RecyclerView and its scroll listener, then asks for the
 * first page in "cleared" mode. Reaching the bottom of the list raises skip by 10 and asks for the
 * next page in "scrolled" mode. Both paths run getVersionList, which calls the service on the io
 * scheduler, handles the result on the main thread and fills listVersion, the list given to the
 * adapter. The isLoading flag is set before each call and cleared in onNext or onError, so only
 * one page request runs at a time.
 */
package com.solroren.lm.wmsmobile.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.VersionListPayload
import com.solroren.lm.wmsmobile.data.model_response.DataVersion
import com.solroren.lm.wmsmobile.data.model_response.VersionListResponse
import com.solroren.lm.wmsmobile.ui.adapter.ChangeLogAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ChangeLogActivity : AppCompatActivity() {
    /**
     * Passed to the adapter in initButton and only changed in place with clear and add, never
     * reassigned, so the object the adapter got stays the one being filled.
     */
    private var listVersion: ArrayList<DataVersion> = arrayListOf()
    /**
     * Offset sent as skip in the payload; it moves in steps of 10 to match limit and is set back
     * by 10 when a scrolled request fails.
     */
    private var skip: Int = 0
    private var versionListAdapter: ChangeLogAdapter? = null
    private var disposable: Disposable? = null
    private var isLoading: Boolean = false

    private fun getVersionList(mode: String) {
        findViewById<LinearLayout>(R.id.tv_no_data_change_load).visibility = View.GONE
        // Set before the call so the scroll listener does not start another page while this one is
        // pending.
        isLoading = true
        val payloadVersionList = VersionListPayload(
            type = "android",
            limit = 10,
            order = "id",
            skip = skip,
            sort_order = "DESC"
        )
        ApiClientGolang().getApiServiceGolang()
            .versionList(payloadVersionList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :Observer<VersionListResponse>{
                override fun onSubscribe(d: Disposable) {
                    // Holds the latest subscription so onDestroy can dispose it.
                    disposable = d
                }

                override fun onNext(response: VersionListResponse) {
                    isLoading = false
                    findViewById<RelativeLayout>(R.id.load_bottom_change_log).visibility = View.GONE
                    if (response.response_code == 200) {
                        // A "cleared" load replaces the list, while a "scrolled" load appends to
                        // it.
                        if (mode == "cleared") {
                            listVersion.clear()
                        }
                        if (response.data.versions.isNotEmpty()) {
                            for (item in response.data.versions) {
                                listVersion.add(item)
                            }
                        } else if (mode == "cleared") {
                            findViewById<LinearLayout>(R.id.tv_no_data_change_load).visibility = View.VISIBLE
                        }
                    } else {
                        // Any response code other than 200 empties the list, in either mode.
                        listVersion.clear()
                    }
                    versionListAdapter?.notifyDataSetChanged()
                }

                override fun onError(e: Throwable) {
                    // Failures are written to the error log, together with the payload that
                    // was sent, and a failed further page can be requested again.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: general/version/list / Payload : ${Gson().toJson(payloadVersionList)}")
                    isLoading = false
                    findViewById<RelativeLayout>(R.id.load_bottom_change_log).visibility = View.GONE
                    if (mode != "cleared") {
                        skip -= 10
                    }
                }

                override fun onComplete() {

                }
            })

    }

    private fun initButton() {
        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener { finish() }
        val mContext = this
        findViewById<RecyclerView>(R.id.rv_change_log).apply {
            setLayoutManager(LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false))
            versionListAdapter = ChangeLogAdapter(listVersion)
            versionListAdapter?.setOnItemClickListener(object : ChangeLogAdapter.OnItemClickListener {
                override fun onClickItem(v: View, item: DataVersion, position: Int) {

                }
            })
            setAdapter(versionListAdapter)
            addOnScrollListener( object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // load the next page once the bottom of the list is reached
                    if(!isLoading && !recyclerView.canScrollVertically(1) && listVersion.size >= skip) {
                        // With pages of 10, 10 and 5 rows, skip moves 0 to 10 to 20 and the list
                        // reaches 25 rows; the next scroll still passes (25 >= 20), sets skip to
                        // 30 and gets an empty page, after which 25 >= 30 fails and no more
                        // requests are sent.
                        skip += 10
                        this@ChangeLogActivity.findViewById<RelativeLayout>(R.id.load_bottom_change_log).visibility = View.VISIBLE
                        getVersionList(mode = "scrolled")
                    }
                }
            } )
        }
        versionListAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_log)
        // The adapter and scroll listener are attached before the first request, which uses skip 0
        // and clears the list.
        initButton()
        getVersionList("cleared")
    }

    override fun onDestroy() {
        // Ends the latest request so its callbacks do not run against this destroyed activity's
        // views.
        disposable?.dispose()
        super.onDestroy()
    }
}
