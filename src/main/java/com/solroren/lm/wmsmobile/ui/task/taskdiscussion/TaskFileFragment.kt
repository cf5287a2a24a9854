/*
 * Hosts the project's file list as a TaskContract.View: each request goes through presenter, and
 * the answer comes back in one of the resolve methods. getDiscussionFile sends the current limit,
 * and resolveGetDiscussionFile replaces files, which the adapter's row positions index into.
 * Sharing runs in two steps: the chosen file is held in shareFile while the members load, then
 * resolveGetMembers opens the member sheet, and a pick there sends the share. A successful delete
 * reloads the list. Downloads go through PRDownloader, with a notification that opens the saved
 * file. mActivity is set in onAttach and must be set before any dialog, toast or download.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.downloader.PRDownloader
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.FilterTaskFile
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionFilePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMembersPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataDiscussionFile
import com.solroren.lm.wmsmobile.data.model_response.task.GetDiscussionFileResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetMembersResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.task.TaskFileAttchAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskMemberAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.wang.avi.AVLoadingIndicatorView
import java.io.File

/**
 * The Files tab of a project's discussion: lists the files posted there, downloads or shows them,
 * shares one with a project member and deletes the user's own. Paging grows limit and reloads
 * from the start, like the pinned tab.
 */
class TaskFileFragment : BaseFragment(), TaskContract.View {

    /**
     * Set in onAttach from the host context; every dialog, toast, notification and download uses
     * it as its context.
     */
    internal lateinit var mActivity: Activity
    private lateinit var rootView: View
    /**
     * Number of files asked for in each request. It starts at 20, goes back to 20 on "cleared",
     * grows by 20 on "scrolled" and stays as it is on "current"; two scrolls from a fresh load ask
     * for 60.
     */
    private var limit = 20
    /**
     * Worked out again on every scroll event from files.size >= limit. A reply shorter than limit
     * means the server has no more rows.
     */
    private var canScroll = false
    private var projectId = 0
    private var dialogAvi: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var bottomMemberDialog: BottomSheetDialog

    /**
     * Kept in the same order as the adapter's rows, so click handlers can use the row position as
     * an index. resolveGetDiscussionFile refills it in place.
     */
    private var files = ArrayList<DataDiscussionFile>()
    private var fileAdapter = TaskFileAttchAdapter()
    private var members = ArrayList<TaskMember>()
    private var memberAdapter = TaskMemberAdapter()
    /**
     * The file picked for sharing. It is kept from the share tap until a member is picked, because
     * the member list comes back later through resolveGetMembers. It is not cleared after the
     * share is sent.
     */
    private var shareFile: DataDiscussionFile? = null
    val presenter: TaskPresenter = TaskPresenter(this)

    /**
     * Each call builds a new dialog and stores it in dialogAvi, so dismissProgress closes only the
     * latest one.
     */
    override fun showProgress() {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        val avi = view.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(view)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog can't be cancelled, so it closes only through dismissProgress.
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        avi.show()
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast needs the host to be an Activity; any other context throws here.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_task_file, container, false)
        arguments?.let {
            // Stays 0 when there are no arguments, and getInt also gives 0 when the key is
            // missing.
            projectId = it.getInt("projectId")
        }
        // This spinner stays up until the first resolveGetDiscussionFile hides it.
        rootView.findViewById<ProgressBar>(R.id.rv_discussion_file_load).visibility = View.VISIBLE
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is in place before the first request, so a reply always has a list to fill.
        initRecyclerView()
        getDiscussionFile("cleared")
    }

    /**
     * The pager can call this before the view exists. isVisible is false then, so no request is
     * sent before rootView is ready.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Files posted in the discussion tab show up when this tab comes back into view.
        if (this.isVisible && isVisibleToUser) {
            // "current" keeps limit, so the reload returns as many rows as were already paged in.
            getDiscussionFile("current")
        }
    }

    /**
     * type picks how limit changes and is passed on to the presenter as the status. Any string
     * other than "cleared" or "scrolled" leaves limit unchanged.
     */
    private fun getDiscussionFile(type: String) {
        when (type) {
            "cleared" -> limit = 20
            "scrolled" -> limit += 20
        }
        // The customer id and token use !!, so missing stored values throw here. The filter is
        // always an empty list.
        val payload = GetDiscussionFilePayload(
            PrefsHelperB.getCusId()!!.toInt(),
            projectId,
            PrefsHelperB.getToken()!!,
            FilterTaskFile(listOf()),
            limit
        )
        presenter.getDiscussionFile(payload, type)
    }

    private fun initRecyclerView() {
        val rv = rootView.findViewById<RecyclerView>(R.id.rv_discussion_file)
        rv.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        // All three handlers look up the full DataDiscussionFile by position in files. Opening or
        // tapping the image shows the same sheet; remove goes straight to the delete dialog.
        fileAdapter.setOnItemClickListener(object : TaskFileAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                // The row view is passed on so requestDownload can switch that row's download
                // indicators.
                openMoreDialog(view, files[position])
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openMoreDialog(view, files[position])
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                openDeleteDialog(files[position])
            }
        })
        rv.adapter = fileAdapter
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With limit 20, a reply of 20 files makes this true and a reply of 13 makes it
                // false.
                canScroll = files.size >= limit
                if (!recyclerView.canScrollVertically(1) && canScroll) {
                    // What really stops repeat requests is the limit increase inside
                    // getDiscussionFile. Until the reply arrives, files.size (20) is below the new
                    // limit (40), so later scroll events work out canScroll as false.
                    canScroll = false
                    getDiscussionFile("scrolled")
                }
            }
        })
        // A pull to refresh goes back to the first 20 files.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_discussion_file).setOnRefreshListener {
            getDiscussionFile("cleared")
        }
    }

    @SuppressLint("InflateParams")
    private fun openMoreDialog(row: View, item: DataDiscussionFile) {
        val sheetView = layoutInflater.inflate(R.layout.dialog_file_more, null)
        bottomSheetDialog = BottomSheetDialog(sheetView.context)
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()

        sheetView.findViewById<RelativeLayout>(R.id.file_open_btn).setOnClickListener {
            bottomSheetDialog.dismiss()
            // The extension is the text after the last dot, lower-cased: "photo.JPG" gives "jpg"
            // and opens in the in-app viewer, and "report.pdf" is downloaded. A url with no dot
            // yields the whole string and so is downloaded.
            when (item.url.substringAfterLast(".").lowercase()) {
                "jpg", "png", "jpeg" -> {
                    val i = Intent(mActivity, LeaveAttachmentImage::class.java)
                    i.putExtra("URL_IMAGE", item.url)
                    startActivity(i)
                }
                else -> requestDownload(item.url, row)
            }
        }
        sheetView.findViewById<RelativeLayout>(R.id.file_share_btn).setOnClickListener {
            bottomSheetDialog.dismiss()
            // shareFile is stored before the request, because the member sheet that uses it opens
            // only from resolveGetMembers.
            shareFile = item
            presenter.getMembers(GetMembersPayload(PrefsHelperB.getCusId()!!.toInt(), projectId, PrefsHelperB.getToken()!!))
        }
        val deleteBtn = sheetView.findViewById<RelativeLayout>(R.id.file_delete_btn)
        // Only the one who posted a file may delete it.
        deleteBtn.visibility = if (isOwnFile(item)) View.VISIBLE else View.GONE
        deleteBtn.setOnClickListener {
            bottomSheetDialog.dismiss()
            openDeleteDialog(item)
        }
    }

    /**
     * Compares created_by as text with the stored account id; a null account id never matches. The
     * same check marks rows as removable in the adapter.
     */
    private fun isOwnFile(item: DataDiscussionFile): Boolean =
        item.created_by.toString() == PrefsHelperB.getAccountId()

    @SuppressLint("InflateParams")
    private fun openDeleteDialog(item: DataDiscussionFile) {
        val view = layoutInflater.inflate(R.layout.dialog_delete, null)
        dialogDelete = AlertDialog.Builder(mActivity).setView(view).create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()
        view.findViewById<Button>(R.id.btn_no).setOnClickListener { dialogDelete?.dismiss() }
        view.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogDelete?.dismiss()
            presenter.deleteFileDiscussion(PrefsHelperB.getToken()!!, projectId.toString(), item.id.toString())
        }
    }

    @SuppressLint("InflateParams")
    private fun showMemberBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomMemberDialog = BottomSheetDialog(view.context)
        bottomMemberDialog.setContentView(view)
        bottomMemberDialog.show()

        val rvList = view.findViewById<RecyclerView>(R.id.rv_list)
        rvList.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        rvList.adapter = memberAdapter
        memberAdapter.setList(members, null)
        memberAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                bottomMemberDialog.dismiss()
                // If no file is held, picking a member sends nothing.
                shareFile?.let {
                    presenter.shareFileDiscussion(PrefsHelperB.getToken()!!, projectId, it.id, item.memberId)
                }
            }
        })
        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                memberAdapter.getFilter(s.toString())
            }
        })
    }

    /**
     * Saves into the app's own external Documents/WMS folder under the url's last path segment;
     * any query string stays in the name.
     */
    private fun requestDownload(url: String, v: View) {
        val fileName = url.substringAfterLast("/")
        val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        if (!dir.exists()) dir.mkdirs()

        // Resets the row's indicators to the in-progress state before the download starts.
        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE

        // The current time cut to an Int serves as both the notification id and the PendingIntent
        // request code, so each download gets its own intent.
        val notificationId = System.currentTimeMillis().toInt()
        // This authority has to match a FileProvider declared for the app, otherwise getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", File(dir, fileName))
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, mActivity.contentResolver.getType(uri))
        // The read grant lets the viewing app open the file through the content uri.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // From Android 12 on a mutability flag is required, so the immutable flag is set wherever
        // it exists.
        val pendingIntent = PendingIntent.getActivity(mActivity, notificationId, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        // This channel id is the same as the channel created just below, on Android O and later.
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = getString(R.string.description)
            mActivity.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        // The notification is posted before the download starts, and tapping it opens the saved
        // file through intent.
        NotificationManagerCompat.from(mActivity).notify(notificationId, builder.build())

        PRDownloader.download(url, dir.path, fileName)
            .build()
            .start(TaskDownloadListener(builder, mActivity, notificationId, v, intent))
    }

    /**
     * Both loaders are hidden whatever the outcome; status is not used. Because paging reloads
     * from the start, each reply holds the whole list, so it replaces the old one.
     */
    override fun resolveGetDiscussionFile(response: GetDiscussionFileResponse, status: String) {
        rootView.findViewById<ProgressBar>(R.id.rv_discussion_file_load).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_discussion_file).isRefreshing = false
        if (response.response_code == 200) {
            // Clearing and refilling keep the same list object that the click handlers index.
            files.clear()
            files.addAll(response.data)
            fileAdapter.setList(files.map {
                // file_name fills both text fields, and the last flag shows the remove button only
                // on the user's own files.
                AttachmentAnnouncement(it.file_name, it.file_name, it.id, it.url, isOwnFile(it))
            })
            rootView.findViewById<LinearLayout>(R.id.rv_no_data_file).visibility =
                if (files.isEmpty()) View.VISIBLE else View.GONE
        } else {
            showToast(response.message)
        }
    }

    override fun resolveDeleteFileDiscussion(response: CommonResponse) {
        if (response.responseCode == 200) {
            // "current" keeps limit, so the list stays as long as it was after the delete.
            getDiscussionFile("current")
        } else {
            // When messageDetail is null, a failure is silent.
            response.messageDetail?.let { showToast(it) }
        }
    }

    override fun resolveShareFileDiscussion(response: CommonResponse) {
        if (response.responseCode == 200) {
            // Falls back to "File shared" when the server sends no detail.
            showToast(response.messageDetail ?: "File shared")
        } else {
            response.messageDetail?.let { showToast(it) }
        }
    }

    override fun resolveGetMembers(response: GetMembersResponse) {
        if (response.response_code == 200) {
            // The list is rebuilt from scratch on each reply, and the three extra flags always
            // start false.
            members.clear()
            response.member_detail.forEach {
                members.add(TaskMember(it.account_id, it.u_name, it.u_email, it.u_image, it.type, false, false, false))
            }
            members.sortWith(MemberNameComparator())
            // The sheet opens only after members is filled and sorted.
            showMemberBottom()
        } else {
            showToast(response.message)
        }
    }
}
