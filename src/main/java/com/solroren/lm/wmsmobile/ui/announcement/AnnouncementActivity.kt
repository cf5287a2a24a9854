/*
 * Shows a paged list of announcements fetched from the API and, when one is tapped, a full-screen
 * dialog that pages through the same items. getAnnouncement requests ten items at offset skip.
 * dataProcessing appends the results to listAnnouncement, which both the RecyclerView adapter and
 * the dialog's ViewPager2 adapter read, and then advances skip. More pages load when the list is
 * scrolled to its bottom or the dialog reaches its last page, but only if the previous page came
 * back full. A blocking loading dialog covers the first page and an inline progress bar covers
 * later ones, while errors go to a Snackbar and to PrefsHelperB's error log.
 */
package com.solroren.lm.wmsmobile.ui.announcement

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.AnnouncementPayload
import com.solroren.lm.wmsmobile.data.model_response.AnnouncementListResponse
import com.solroren.lm.wmsmobile.data.model_response.DataAnnouncement
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_announcement.*
import kotlinx.android.synthetic.main.dialog_blog_detail.view.*

import org.json.JSONObject

class AnnouncementActivity : AppCompatActivity() {

    /**
     * Single backing list for both adapters; it only grows, by appending each fetched page, and is
     * never cleared in this class.
     */
    private val listAnnouncement = ArrayList<DataAnnouncement>()

    /**
     * Offset sent with each request; it starts at 0 and is set to the list size after each
     * non-empty page, so it becomes 10 after a first full page.
     */
    private var skip = 0
    /**
     * Size of the last page received; 10 or more (the requested page size) means more items may
     * exist, while 0 to 9 stops further loads.
     */
    private var dataCounter = 0
    /**
     * Set true just before each request and false in onComplete or onError; only the scroll
     * listener checks it before starting another request.
     */
    private var isLoading = false
    /**
     * Holds the subscription from the latest getAnnouncement call and is replaced by each new
     * request, so onDestroy disposes only that one.
     */
    private lateinit var disposable: Disposable

    private var annListAdapter: AnnouncementListAdapter? = null
    /**
     * Pager adapter for the detail dialog, created with the activity itself; it is kept in step
     * with listAnnouncement through setList.
     */
    private val adapterAnnDetail = AnnDetailAdapter(this)

    private var dialogAvi: AlertDialog? = null
    private var dialogAnnDetail: AlertDialog? = null

    /**
     * Wraps the base context with the one returned by AppInfo.getBaseContextLanguage, so this
     * screen resolves its resources through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_announcement)

        // Buttons and the RecyclerView are wired after setContentView so their views exist, and
        // the adapter is attached before the first page arrives so dataProcessing can notify it.
        initButtons()
        initRecyclerView()

        // The loading dialog is shown before the first request; dataProcessing's first-page branch
        // or the error paths dismiss it.
        showLoadingDialog()
        getAnnouncement()

        onScrolled()
    }

    private fun initRecyclerView() {
        rv_announcement.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // The adapter wraps listAnnouncement itself, so new rows appear by appending to that list
        // and then calling notifyDataSetChanged.
        annListAdapter = AnnouncementListAdapter(listAnnouncement)
        annListAdapter!!.setOnItemClickListener(object : AnnouncementListAdapter.OnItemClickListener {
            override fun onClickItem(v: View, obj: DataAnnouncement, position: Int) {
                showAnnDialog(obj, position)
            }

        })
        rv_announcement.adapter = annListAdapter
        annListAdapter!!.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    private fun getAnnouncement() {
        val json = JSONObject()
        // Asks for 10 items starting at skip, ordered by id descending, for the stored token and
        // customer id, with an empty JSON object as the last argument.
        val announcementPayload = AnnouncementPayload(
            PrefsHelperB.token, 10, skip, "id", "DESC", PrefsHelperB.cusId,
            json
        )
        isLoading = true
        ApiClient().apiService.listAnnouncement(announcementPayload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AnnouncementListResponse> {
                override fun onComplete() {
                    isLoading = false
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: AnnouncementListResponse) {
                    val response_code = t.response_code
                    // Only response_code 200 counts as success; any other code hides both loading
                    // indicators and shows the server's message, leaving skip and the list
                    // unchanged.
                    if (response_code == 200) {
                        dataProcessing(t.data)
                    } else {
                        hideLoadingDialog()
                        hideProgressBar()
                        Snackbar.make(rootAnnouncement, t.message, Snackbar.LENGTH_LONG)
                            .show()
                    }
                }

                // On a failure the user sees the exception message, then the error, endpoint name
                // and the payload serialized by Gson are joined into one string and passed to
                // PrefsHelperB.setErrorLogs.
                override fun onError(e: Throwable) {
                    isLoading = false
                    hideLoadingDialog()
                    hideProgressBar()
                    Snackbar.make(rootAnnouncement, e.message.toString(), Snackbar.LENGTH_LONG)
                        .show()

                    val error = "Error: $e" + " / Endpoint: announcement/index /" +
                            " Payload : " + Gson().toJson(announcementPayload)
                    (PrefsHelperB.setErrorLogs(error))
                }
            })
    }

    private fun dataProcessing(data: List<DataAnnouncement>) {
        // skip above 0 means a later page, so the inline progress bar is hidden instead of the
        // loading dialog; an empty later page changes nothing visible, whereas an empty first page
        // swaps the list for the tvNoData text.
        if (skip > 0) {
            hideProgressBar()
            dataCounter = data.size
            if (data.isNotEmpty()) {
                for (i in data.indices) listAnnouncement.add(data[i])
                annListAdapter!!.notifyDataSetChanged()
                adapterAnnDetail.setList(listAnnouncement)
                // For example, 10 items already shown plus a page of 4 gives skip = 14 and
                // dataCounter = 4, so no further page is requested.
                skip = listAnnouncement.size
                tvNoData.visibility = View.GONE
                rv_announcement.visibility = View.VISIBLE

            }
        } else {
            hideLoadingDialog()
            dataCounter = data.size
            if (data.isNotEmpty()) {
                for (i in data.indices) listAnnouncement.add(data[i])
                annListAdapter!!.notifyDataSetChanged()
                adapterAnnDetail.setList(listAnnouncement)
                skip = listAnnouncement.size
                tvNoData.visibility = View.GONE
                rv_announcement.visibility = View.VISIBLE
            } else {
                rv_announcement.visibility = View.GONE
                tvNoData.visibility = View.VISIBLE
            }
        }
    }

    private fun goToAnnouncementDetail(id: String?) {
        val i = Intent(applicationContext, AnnouncementDetailActivity::class.java)
        i.putExtra("announcement_id", id)
        startActivity(i)
    }

    private fun showAnnDialog(obj: DataAnnouncement, position: Int) {
        // The full-screen light theme makes the dialog cover the screen; the layout is inflated
        // with no parent because the dialog provides its own.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val view = layoutInflater.inflate(R.layout.dialog_blog_detail, null)
        setAnnDetail(view, obj, position)
        builder.setView(view)

        dialogAnnDetail = builder.create()
        dialogAnnDetail?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAnnDetail?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        dialogAnnDetail?.show()
        // Set after show(), this listener dismisses the dialog on a back key press and returns
        // true for every key, so the dialog consumes all key events itself.
        dialogAnnDetail?.setOnKeyListener { dialog, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> dialogAnnDetail?.dismiss()
                }
            }
            true
        }
        // Applied after show(), when the dialog's window has been created.
        setStatusBar(dialogAnnDetail)
    }

    private fun setAnnDetail(view: View?, obj: DataAnnouncement, position: Int) {
        view?.apply {
            vp_blog_detail.clipToPadding = false
            vp_blog_detail.clipChildren = false
            // Keeps three pages on each side of the current one attached, and with clipping turned
            // off their content is not cut at the padding edge.
            vp_blog_detail.offscreenPageLimit = 3
            vp_blog_detail.adapter = adapterAnnDetail
            adapterAnnDetail.setList(listAnnouncement)
            // Jumps without animation to the tapped row's index, which is the same pager position
            // because both adapters read listAnnouncement.
            vp_blog_detail.setCurrentItem(position, false)

            // Reaching the last page while the last fetch returned a full page starts the next
            // load; the new items reach the pager through setList in dataProcessing.
            vp_blog_detail.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    if (listAnnouncement.size -1 == position && dataCounter >= 10)
                        getAnnouncement()
                }
            })

            adapterAnnDetail.setOnItemClickListener(object : AnnDetailAdapter.OnItemClickListener{
                override fun onTapBack(v: View, obj: DataAnnouncement?, position: Int?) {
                    dialogAnnDetail?.dismiss()
                }

            })

            // The same check runs when the dialog opens, so tapping the last row of a full page
            // starts the next load at once.
            if (listAnnouncement.size -1 == position && dataCounter >= 10)
                getAnnouncement()
        }
    }

    private fun onScrolled() {
        rv_announcement.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                //Bottom scrolling
                if (!recyclerView.canScrollVertically(1)) {
                    // canScrollVertically(1) returning false means the list is at its bottom; the
                    // load starts only if the last page was full and no request is running.
                    if (dataCounter >= 10 && !isLoading) {
                        showProgressBar()
                        getAnnouncement()
                    }
                }
            }
        })
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    private fun initButtons() {
        back_announcement.setOnClickListener {
            finish()
        }
    }

    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressBar = view.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(view)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)

        // The dialog is only shown while the activity is not finishing; the indicator inside it is
        // started either way.
        if (!isFinishing)
            dialogAvi?.show()
        progressBar.show()
    }

    private fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing)
            dialogAvi!!.dismiss()
    }

    private fun setStatusBar() {
        val Version = Build.VERSION.SDK_INT

        // On API 19 to 20 the status bar is made translucent, from 19 up the layout extends under
        // it, and from 21 the translucent flag is cleared and the bar colour set to transparent,
        // so in each range content is drawn beneath the status bar.
        if (Version >= Build.VERSION_CODES.KITKAT && Version <= Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Version >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        if (Version >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }

    }

    private fun setStatusBar(dialogAnnDetail: AlertDialog?) {
        val Version = Build.VERSION.SDK_INT

        if (Version >= Build.VERSION_CODES.KITKAT && Version <= Build.VERSION_CODES.KITKAT_WATCH) {
            dialogAnnDetail?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Version >= Build.VERSION_CODES.KITKAT) {
            dialogAnnDetail?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        if (Version >= Build.VERSION_CODES.LOLLIPOP) {
            dialogAnnDetail?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialogAnnDetail?.window?.statusBarColor = Color.TRANSPARENT
        }

        // Unlike the activity's version, API 27 to 28 adds the translucent flag back to the dialog
        // window after the Lollipop step cleared it.
        if (Version >= Build.VERSION_CODES.O_MR1 && Version <= Build.VERSION_CODES.P) {
            dialogAnnDetail?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The lateinit field is only read if a subscription was ever made
        if (::disposable.isInitialized) disposable.dispose()
    }
}
