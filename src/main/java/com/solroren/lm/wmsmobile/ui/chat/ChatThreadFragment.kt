/*
 * Shows a list of pinned or threaded chat messages and sends each tap on an item to the right
 * place: a chat room, a task or submission screen, the browser, an image dialog or a file
 * download. getThreadList builds a GetPinnedPayload from the stored cusId, the current limit and
 * searchTerm and hands it to the presenter. The presenter calls back into resolveGetThread, which
 * refills threadLists and passes it to the adapter. Paging never appends: reaching the bottom
 * raises limit by 10 and fetches again from offset 0. rootView must be inflated in onCreateView
 * before any callback touches it, and mActivity comes from onAttach.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.GetPinnedPayload
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMessageResponse
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.SubmissionDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.hendraanggrian.appcompat.widget.SocialView
import kotlinx.android.synthetic.main.dialog_chat_image.view.*
import kotlinx.android.synthetic.main.fragment_chat_thread.view.*

import java.io.File

class ChatThreadFragment : Fragment(), ChatContract.View {

  /**
   * The presenter holds this fragment as its view, and fetch results come back through
   * resolveGetThread.
   */
  val presenter = ChatPresenter(this)
  private lateinit var rootView: View

  private var chatThreadAdapter: ChatPinnedAdapter? = null
  private var mActivity: Activity? = null
  /**
   * This same list instance is given to the adapter through setList, then cleared and refilled on
   * every response.
   */
  private var threadLists = ArrayList<DataMessage>()
  /**
   * Sets how many items a request asks for, always from offset 0. It starts at 10, grows by 10 on
   * each bottom-of-list load and goes back to 10 only on pull-to-refresh. For example, after two
   * scroll loads a request asks for 30 items.
   */
  private var limit = 10
  /**
   * Holds the tag of the latest getThreadList call.
   */
  private var tagFetch = ""
  /**
   * Sent with every request; searchPinnedList sets it and clearPinnedList empties it.
   */
  private var searchTerm = ""
  private var dialogImage: androidx.appcompat.app.AlertDialog? = null
  /**
   * Makes sure setUserVisibleHint starts the first fetch only once.
   */
  private var hasLoadedOnce = false

  companion object {
    /**
     * Request code for the chat room launch, matched again in onActivityResult.
     */
    const val CHAT_THREAD = 110
  }

  /**
   * A null cusId means no request is sent at all. An empty cusId is sent as 0, and any other value
   * goes through toInt. The offset is always 0, so each response is the first `limit` items that
   * match searchTerm.
   */
  private fun getThreadList(tag: String) {
    tagFetch = tag
    val cusId = PrefsHelperB.cusId
    if (cusId != null) {
      presenter.getThread(
        GetPinnedPayload(
          if (cusId != "") cusId.toInt() else 0, limit, 0, searchTerm,
          null, null
        ), null
      )
    }
  }

  /**
   * The intent is built only while attached. The tag sets the two flags: onClickShow passes
   * "direct" and onClickItem passes "thread". chat_acc_id is added only when item.to is non-null.
   * The screen is started for a result so that RESULT_OK can trigger a refetch.
   */
  private fun goToChatRoom(item: DataMessage, tag: String) {
    var intent: Intent? = null
    if (mActivity != null) {
      intent = Intent(mActivity, ChatRoomActivity::class.java)
      intent.putExtra("chat_id", item.room_id)
      intent.putExtra("chat_message_id", item.message_id)
      intent.putExtra("is_direct", (tag == "direct"))
      intent.putExtra("is_thread", (tag == "thread"))
      item.to?.let { intent.putExtra("chat_acc_id", it) }
    }

    if (intent != null) {
      startActivityForResult(intent, CHAT_THREAD)
    }
  }

  /**
   * Only the first module is looked at. Two module names show just a toast. Every other name opens
   * SubmissionDetailActivity with the module id as a string, plus a "type" label for the names
   * listed. An unlisted name opens the screen with no "type" extra.
   */
  private fun goToSubmission(item: DataMessage) {
    if (mActivity != null) {
      if (!item.modules.isNullOrEmpty()) {
        when (item.modules?.get(0)?.module_name) {
          "CASH_ADVANCE" -> {
            showToast("You can open Cash Advance on website app.portal.example!")
          }
          "MONTHLY_APPROVAL" -> {
            showToast("You can open Monthly Approval on website app.portal.example!")
          }
          else -> {
            val intent = Intent(mActivity, SubmissionDetailActivity::class.java)
            intent.putExtra("id", item.modules?.get(0)?.module_id.toString())
            when (item.modules?.get(0)?.module_name) {
              "BUSINESS_TRIP" -> {
                intent.putExtra("type", getString(R.string.business_trip))
              }
              "CLAIM" -> {
                intent.putExtra("type", getString(R.string.claim))
              }
              "EXCEPTIONAL" -> {
                intent.putExtra("type", getString(R.string.timesheet))
              }
              "LEAVE" -> {
                intent.putExtra("type", getString(R.string.leave))
              }
              "OVERTIME" -> {
                intent.putExtra("type", getString(R.string.overtime))
              }
              "OVERTIME_REQ" -> {
                intent.putExtra("type", getString(R.string.overtime_requisition))
              }
              else -> {
              }
            }
            mActivity?.startActivity(intent)
            // Passing 0 for both animations turns off the transition when the screen opens.
            mActivity?.overridePendingTransition(0, 0)
          }
        }
      }
    }
  }

  /**
   * Does something only when the first module is a TASK. A module_id of zero or less shows a toast
   * instead of opening the task.
   */
  private fun goToTask(item: DataMessage) {
    if (mActivity != null) {
      if (!item.modules.isNullOrEmpty() && item.modules!![0].module_name == "TASK") {
        if (item.modules!![0].module_id > 0) {
          val i = Intent(mActivity, TaskDetailActivity::class.java)
          i.putExtra("taskId", item.modules!![0].module_id)
          // An empty cusId is sent as 0, as getThreadList does.
          i.putExtra("projectCusId", PrefsHelperB.cusId.let { if (it != "") it.toInt() else 0 })
          // commentId is always 0, so the task opens without pointing at a specific comment.
          i.putExtra("commentId", 0)
          mActivity?.startActivity(i)
        } else {
          showToast("Module ID is empty")
        }
      }
    }
  }

  private fun initRecyclerView() {
    chatThreadAdapter = ChatPinnedAdapter()
    // Each click callback hands the tapped DataMessage, or the tapped URL, to one of the
    // navigation helpers in this fragment.
    chatThreadAdapter?.setOnItemClickListener(object : ChatPinnedAdapter.OnItemClickListener {
      override fun onClickLink(view: View, item: DataMessage, position: Int) {
        openLink(item, null)
      }

      override fun onClickUrl(view: SocialView, url: String, position: Int) {
        openLink(null, url)
      }

      override fun onClickMedia(view: View, item: DataMessage, position: Int) {
        // Media with is_gdrive 0 opens in the in-app image dialog. Any other value, including a
        // null media, goes to openBrowser with the media url.
        if (item.media?.is_gdrive == 0) {
          showImage(item, null)
        } else {
          openBrowser(item.media?.url)
        }
      }

      override fun onClickTask(view: View, item: DataMessage, position: Int) {
        goToTask(item)
      }

      override fun onClickSubmission(view: View, item: DataMessage, position: Int) {
        goToSubmission(item)
      }

      override fun onClickDocument(view: View, item: DataMessage, position: Int) {
        // A document with is_gdrive 0 is downloaded into app storage, using an empty string when
        // the url is null. Any other value opens the url in the browser.
        if (item.document?.is_gdrive == 0) {
          requestDownload(item.document?.url ?: "", view)
        } else {
          openBrowser(item.document?.url)
        }
      }

      override fun onClickShow(view: View, item: DataMessage, position: Int) {
        goToChatRoom(item, "direct")
      }

      override fun onClickItem(view: View, item: DataMessage, position: Int) {
        goToChatRoom(item, "thread")
      }
    })

    // set to the recycler view
    rootView.chat_thread_rv.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
    rootView.chat_thread_rv.adapter = chatThreadAdapter
    // Hands over the live threadLists reference, so later resolveGetThread calls refill the same
    // list the adapter holds.
    chatThreadAdapter?.setList(threadLists)
    // add event load more data
    rootView.chat_thread_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // canScrollVertically(1) is false once the list is at its bottom. A new page is asked for
        // only when the last response filled the whole limit. With limit 10 and 10 items, limit
        // becomes 20 and a fetch starts. While that fetch is pending, size 10 is below 20, so
        // further scroll events send no duplicate requests. If only 7 items came back, nothing
        // more is fetched.
        if (!recyclerView.canScrollVertically(1)) {
          if (threadLists.size >= limit) {
            limit += 10
            // This spinner is hidden again in resolveGetThread.
            rootView.findViewById<RelativeLayout>(R.id.load_new_thread).visibility = View.VISIBLE
            getThreadList("scrolled")
          }
        }
      }
    })
  }

  private fun openBrowser(url: String?) {
    if (mActivity != null) {
      mActivity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
  }

  private fun openLink(item: DataMessage?, url: String?) {
    if (mActivity != null) {
      try {
        if (url != null) {
          if (!(url.indexOf("http://", ignoreCase = true) == 0 || url.indexOf("https://", ignoreCase = true) == 0)) { //check if url doesn't start with http
            mActivity?.startActivity(
              Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://$url")
              )
            )
          } else {
            mActivity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))


          }
        } else if (item?.link != null) {
          // An empty link list throws here inside the try, so the user sees the toast.
          val link = item.link?.get(0)
          if (link != null) {
            if (!(link.indexOf("http://", ignoreCase = true) == 0 || link.indexOf("https://", ignoreCase = true) == 0)) { //check if url doesn't start with http
              mActivity?.startActivity(
                Intent(
                  Intent.ACTION_VIEW,
                  Uri.parse("http://$link")
                )
              )
            } else {
              mActivity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }
          }
        }
      } catch (e: Exception) {
        showToast(e.toString())
      }
    }
  }

  /**
   * The file name is whatever follows the last "/" of the url, so ".../files/report.pdf" is saved
   * as "report.pdf". The WMS folder under the app's external Documents directory is created if it
   * is missing. Both branches give the same path string.
   */
  private fun requestDownload(url: String, v: View) {
    mActivity?.let { activity ->

      val fileName: String = url.substringAfterLast("/")
      val stringPath: String?
      val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

      stringPath = if (!dir.exists()) {
        dir.mkdirs()
        "${activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
      } else {
        "${activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
      }

       // Switches the tapped row to its loading state until one of the download callbacks changes
       // it back.
       v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
       v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
       v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
       v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

      /* push notification */

      val channelId = "com.solroren.lm.wmsmobile"
      // Derived from the current time and cut to an Int, so each download gets its own
      // notification id. The same id is reused later to update that notification.
      val notificationId: Int = System.currentTimeMillis().toInt()
      val f = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
      // The content URI points at the destination file before the file exists. Its MIME type is
      // looked up from this URI, and the result is used to open the file later.
      val fileUri: Uri = FileProvider.getUriForFile(activity, "com.solroren.lm.wmsmobile_file", File(f, fileName))
      val mimeType = activity.contentResolver.getType(fileUri)

      val intent = Intent()
      intent.action = Intent.ACTION_VIEW
      intent.setDataAndType(fileUri, mimeType)
      // Read permission on the URI lets the viewing app open a file that lives in this app's
      // private storage.
      intent.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION)


      /* Create pending Intent */
      val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // FLAG_IMMUTABLE is added from API 23 on, and FLAG_UPDATE_CURRENT is used on every
        // version.
        PendingIntent.getActivity(
          activity, 0, intent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      } else {
        PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
      }

      val builder = NotificationCompat.Builder(activity.applicationContext, channelId)
        .setSmallIcon(R.mipmap.ic_axdif)
        .setContentTitle(fileName)
        .setContentText("Download in progress")
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)

      // check api level notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name: CharSequence = activity.getString(R.string.app_name)
        val description = activity.getString(R.string.description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = description
        val notificationManagers = activity.getSystemService(NotificationManager::class.java)
        notificationManagers.createNotificationChannel(channel)
      }
      val notificationManager = NotificationManagerCompat.from(activity.applicationContext)
      // Posts the "Download in progress" notification before the transfer starts.
      notificationManager.notify(notificationId, builder.build())


      // Saves the file under stringPath/fileName, the same file the FileProvider URI points at.
      val downloadId = PRDownloader.download(url, stringPath, fileName)
        .build()
        .setOnStartOrResumeListener {
          // Download Start
        }
        .setOnPauseListener {
          // On pause listener
        }
        .setOnCancelListener {
          // On cancel listener
        }
        .setOnProgressListener {

        }
        .start(object : OnDownloadListener {
          // Updates the same notification, shows the success icon and then opens the file directly
          // with the view intent.
          override fun onDownloadComplete() {
            builder.setContentText("Download complete")
            notificationManager.notify(notificationId, builder.build())
            v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
            v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
            /* Open Downloaded File */
            activity.startActivity(intent)
          }

          // On error the row shows the error icon, and the attachment icon, hidden at the start,
          // stays hidden.
          override fun onError(error: com.downloader.Error?) {
            builder.setContentText("Download Error")
            notificationManager.notify(notificationId, builder.build())
            v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
            v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
          }
        })
    }
  }


  /**
   * Hides the detail and more controls, and the back button dismisses whichever dialog is in
   * dialogImage when it is clicked. The URL comes from the item's media url when an item is given,
   * otherwise from url, otherwise it is empty. An empty URL starts no load, so the loading view
   * stays as inflated.
   */
  private fun setDialogImage(view: View?, item: DataMessage?, url: String?) {
    if (view != null) {
      view.detail_chat_image.visibility = View.GONE
      view.moreBtn.visibility = View.GONE
      view.iv_back.setOnClickListener {
        dialogImage?.dismiss()
      }

      val finalUrl: String

      if (item != null) {
        finalUrl = if (item.media?.url != null) {
          item.media?.url ?: ""
        } else {
          ""
        }
      } else {
        finalUrl = if (url != null) {
          url
        } else {
          ""
        }
      }

      try {
        if (finalUrl.isNotEmpty()) {

          // Skips the memory cache and loads at high priority. Both listener methods return false,
          // so Glide still places the result or the error into imageZoom itself.
          Glide.with(this)
            .load(finalUrl)
            .apply(RequestOptions().dontAnimate().skipMemoryCache(true).priority(Priority.HIGH))
            .listener(object : RequestListener<Drawable?> {
              override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                view.loadImageAttachment.visibility = View.GONE
                view.noImageAttachment.visibility = View.VISIBLE
                return false
              }

              override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                view.loadImageAttachment.visibility = View.GONE
                return false
              }

            })
            .into(view.imageZoom)
        }
      } catch (e: Exception) {
        // If starting the load throws, the image view is hidden.
        view.imageZoom.visibility = View.GONE
      }
    }
  }

  /**
   * Meant to be called after show(), once the dialog window exists. The version bands overlap on
   * purpose: on API 27–28 the transparent color set for 21 and up is replaced by the app color,
   * because that check runs last.
   */
  private fun setStatusBar(dialog: androidx.appcompat.app.AlertDialog?) {
    if (Build.VERSION.SDK_INT in 19..20) {
      dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
    if (Build.VERSION.SDK_INT >= 19) { // 19 means apis 4.4
      dialog?.window?.decorView?.systemUiVisibility = 1280
    }
    if (Build.VERSION.SDK_INT >= 21) {
      dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
      dialog?.window?.statusBarColor = Color.TRANSPARENT
    }
    if (Build.VERSION.SDK_INT in 27..28) {
      dialog?.window?.statusBarColor = resources.getColor(R.color.mainSolroren)
    }
  }

  private fun showImage(item: DataMessage?, url: String?) {
    if (mActivity != null) {

      // Uses the full-screen device default theme, with the view inflated without a parent.
      val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity!!, android.R.style.Theme_DeviceDefault)
      val view = mActivity!!.layoutInflater.inflate(R.layout.dialog_chat_image, null)
      // Runs before dialogImage is assigned. Its back listener still works because it reads
      // dialogImage only when clicked.
      setDialogImage(view, item, url)
      builder.setView(view)
      dialogImage = builder.create()

      // Must come before show(), since window features cannot be requested after the content is
      // set up.
      dialogImage?.requestWindowFeature(Window.FEATURE_NO_TITLE)

      dialogImage?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
      dialogImage?.show()
      // Runs after show() so the window and decor view already exist.
      setStatusBar(dialogImage)
    }
  }

  /* Public methode */
  fun clearPinnedList() {
    // Keeps the current limit, so the list reloads at its present page size without a search term.
    searchTerm = ""
    getThreadList("cleared")
  }

  fun searchPinnedList(query: String) {
    searchTerm = query
    getThreadList("cleared")
  }

  /* Override methode */
  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Every navigation helper checks this reference, so nothing is launched before attach.
    mActivity = activity
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_chat_thread, container, false)
    // Needs rootView, so it must run after the inflate.
    initRecyclerView()
    rootView.chat_thread_refresh.setOnRefreshListener {
      // Pull-to-refresh is the only place that resets paging to the first 10 items.
      limit = 10
      getThreadList("cleared")
    }
    return rootView
  }

  /**
   * Hides both loading views and stops the refresh spinner whatever the result. threadLists is
   * cleared before the response code is checked. On a non-200 code only a toast is shown, and
   * setList is not called.
   */
  override fun resolveGetThread(response: GetMessageResponse, viewDialog: View?) {
    rootView.findViewById<RelativeLayout>(R.id.chat_thread_load).visibility = View.GONE
    rootView.findViewById<RelativeLayout>(R.id.load_new_thread).visibility = View.GONE
    if (rootView.chat_thread_refresh.isRefreshing == true) {
      rootView.chat_thread_refresh.isRefreshing = false
    }
    threadLists.clear()
    if (response.response_code == 200) {
      // An empty data array shows the no-data view, and the adapter gets the now empty list.
      if (response.data.isNotEmpty()) {
        rootView.findViewById<LinearLayout>(R.id.chat_thread_no_data).visibility = View.GONE
        for (data in response.data) {
          threadLists.add(data)
        }
      } else {
        rootView.findViewById<LinearLayout>(R.id.chat_thread_no_data).visibility = View.VISIBLE
      }

      chatThreadAdapter?.setList(threadLists)
    } else {
      showToast("msg: ${response.message}, code: ${response.response_code}")
    }
  }

  /**
   * Only a chat room that returns RESULT_OK triggers a refetch, which keeps the current limit and
   * search term.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when (requestCode) {
      CHAT_THREAD -> {
        if (resultCode == Activity.RESULT_OK) {
          getThreadList("current")
        }
      }
    }
  }

  /**
   * The paging container drives this. The first time the fragment is visible with the hint true,
   * the list is fetched once. After that, every call made while the fragment is not visible
   * refetches with the current limit and search term.
   */
  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)


    // isVisible is the fragment's own on-screen state, which can differ from isVisibleToUser.
    if (isVisible) {
      // Fragment is now visible to the user
      if (isVisibleToUser && !hasLoadedOnce) {
        // Fetch data for the first time only
        hasLoadedOnce = true
        getThreadList("cleared")
      }
    } else {
      // Fragment is no longer visible
      if (hasLoadedOnce) {
        getThreadList("current")
      }
    }
  }
}
