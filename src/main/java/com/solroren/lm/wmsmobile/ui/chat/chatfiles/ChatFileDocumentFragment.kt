/*
 * Shows a room's shared documents as a list that loads on first view, then can be searched,
 * refreshed and extended by scrolling. Requests go through the presenter, and the results come
 * back in resolveGetDocument, which replaces the whole shared list. Paging never moves the offset:
 * each scroll to the bottom raises limitDoc by 10 and reloads from offset 0. Tapping an entry
 * either returns to its chat room, opens a link or Google Drive file in a browser, or downloads
 * the file into app storage with a notification and then opens it.
 */
package com.solroren.lm.wmsmobile.ui.chat.chatfiles

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Error
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.GetPinnedPayload
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMessageResponse
import com.solroren.lm.wmsmobile.ui.chat.ChatContract
import com.solroren.lm.wmsmobile.ui.chat.ChatPinnedAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatPresenter
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.hendraanggrian.appcompat.widget.SocialView

import java.io.File

/**
 * Acts as the presenter's view, so the presenter reports document results back through
 * resolveGetDocument.
 */
class ChatFileDocumentFragment : Fragment(), ChatContract.View {

    /**
     * Read from the "room_id" argument; when it is null, goToChatRoom starts a new
     * ChatRoomActivity instead of returning to an existing room.
     */
    private var roomId: String? = null
    val presenter = ChatPresenter(this)
    private var chatDocAdapter: ChatPinnedAdapter? = null

    private lateinit var rootView: View
    /**
     * Captured in onAttach and used as the Context for launching intents, downloads and
     * notifications.
     */
    private var mActivity: Activity? = null
    private var docLists = arrayListOf<DataMessage>()
    /**
     * Makes sure the list setup and the first fetch happen only once, however often the visibility
     * hint changes.
     */
    private var hasLoadedOnce = false
    private var searchTerm = ""
    /**
     * The number of documents requested, always from offset 0. It grows in steps of 10 while
     * scrolling and goes back to 10 on pull-to-refresh.
     */
    private var limitDoc = 10

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            roomId = it.getString("room_id")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_chat_file_document, container, false)
        return rootView
    }

    /**
     * Does nothing when PrefsHelperB.cusId is null. An empty cusId is sent as 0.
     */
    private fun getDocList(tag: String) {
        PrefsHelperB.cusId?.let {
            val payload = GetPinnedPayload(
                cus_id = if (it != "") it.toInt() else 0,
                limit = limitDoc,
                offset = 0,
                search = searchTerm,
                room_id = roomId,
                message_response = null
            )
            presenter.getDocument(payload, null)
        }
    }

    /**
     * Loads lazily: the first time the fragment is both attached to a view (isVisible) and marked
     * visible, it builds the list, fetches documents and wires up pull-to-refresh. Later calls do
     * nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            initRVDocument()
            getDocList("cleared")
            // Refresh resets the limit so the list shrinks back to the first 10 documents.
            rootView.findViewById<SwipeRefreshLayout>(R.id.chat_files_doc_refresh).setOnRefreshListener {
                limitDoc = 10
                getDocList("cleared")
            }
        }
    }

    /**
     * Handles both first loads and scroll loads. It hides both loading indicators and stops the
     * refresh spinner before it rebuilds the list.
     */
    override fun resolveGetDocument(response: GetMessageResponse, viewDialog: View?) {

        rootView.findViewById<RelativeLayout>(R.id.chat_files_load).visibility = View.GONE
        rootView.findViewById<RelativeLayout>(R.id.load_new_files).visibility = View.GONE
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.chat_files_doc_refresh).isRefreshing) rootView.findViewById<SwipeRefreshLayout>(
            R.id.chat_files_doc_refresh
        ).isRefreshing = false

        // The list is cleared and refilled on every response. Because each request starts at
        // offset 0, the response already holds every document up to limitDoc.
        docLists.clear()
        if (response.response_code == 200) {
            if (response.data.isNotEmpty()) {
                rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_doc).visibility = View.GONE
                for (dat in response.data) {
                    docLists.add(dat)
                }
            } else {
                rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_doc).visibility = View.VISIBLE
            }
            chatDocAdapter?.setList(docLists)
        } else {
            rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_doc).visibility = View.VISIBLE
            chatDocAdapter?.setList(docLists)
        }
    }

    /**
     * Picks a target by how the screen was opened. If there is a roomId, the host
     * ChatFilesActivity is asked to go back to the message. Otherwise a new chat room screen is
     * launched.
     */
    private fun goToChatRoom(item: DataMessage) {
        if (roomId != null) {
            item?.message_id?.let {
                (activity as ChatFilesActivity).backToRoom(
                    messageId = it,
                    parentId = if (item.parent_id != null) item.parent_id!! else "",
                    to = item.to,
                    roomId = if (item.room_id != null) item.room_id!! else ""
                )
            }
        } else {
            mActivity?.let {
                val i = Intent(it, ChatRoomActivity::class.java).apply {
                    putExtra("chat_id", item.room_id)
                    // A top-level message opens as a direct message. A reply opens its parent's
                    // thread, so the parent id becomes the target message.
                    if (item.parent_id.isNullOrEmpty()) {
                        putExtra("chat_message_id", item.message_id)
                        putExtra("is_direct", true)
                    } else {
                        putExtra("chat_message_id", item.parent_id)
                        putExtra("is_thread", true)
                    }
                }.run {
                    // `to` is only forwarded when the message names a recipient.
                    item.to?.let { to -> this.putExtra("chat_acc_id", to) }

                    it.startActivity(this)
                }
            }
        }
    }

    /**
     * Must run before the first getDocList, because resolveGetDocument fills docLists through
     * chatDocAdapter.
     */
    private fun initRVDocument() {
        docLists.clear()

        chatDocAdapter = ChatPinnedAdapter()
        chatDocAdapter?.apply {
            setOnItemClickListener(object : ChatPinnedAdapter.OnItemClickListener {
                override fun onClickShow(view: View, item: DataMessage, position: Int) {
                    goToChatRoom(item)
                }

                override fun onClickUrl(view: SocialView, url: String, position: Int) {
                    openLink(null, url)
                }

                override fun onClickDocument(view: View, item: DataMessage, position: Int) {
                    // Only is_gdrive == 0 is downloaded. Any other value, including a null
                    // document, opens the URL in a browser.
                    if (item.document?.is_gdrive == 0) {
                        requestDownload(item.document?.url ?: "", view)
                    } else {
                        openBrowser(item.document?.url)
                    }
                }
            })
        }

        rootView.findViewById<RecyclerView>(R.id.chat_files_doc_rv).layoutManager =
            LinearLayoutManager(this.mActivity, RecyclerView.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.chat_files_doc_rv).adapter = chatDocAdapter

        rootView.findViewById<RecyclerView>(R.id.chat_files_doc_rv).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Fires when the list can no longer scroll down. A full page (size >= limit)
                // suggests there may be more. For example, 10 items with limit 10 trigger a
                // request with limit 20, while 7 items with limit 10 stop paging.
                if (!recyclerView.canScrollVertically(1)) {
                    if (docLists.size >= limitDoc) {
                        limitDoc += 10
                        rootView.findViewById<RelativeLayout>(R.id.load_new_files).visibility = View.VISIBLE
                        getDocList("scrolled")
                    }
                }
            }
        })
        chatDocAdapter?.setList(docLists)
    }

    private fun openBrowser(url: String?) {
        mActivity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun openLink(messageData: DataMessage?, str: String?) {
        mActivity?.let {
            try {
                str?.let { lnk ->
                    if (lnk.indexOf("http://", ignoreCase = true) != 0 && lnk.indexOf("https://", ignoreCase = true) != 0)
                        it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://$lnk")))
                    else
                        it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(lnk)))
                } ?: kotlin.run {
                    messageData?.let { msd ->
                        msd.link?.get(0).let { ms ->
                            if (ms != null) {
                                if (ms.indexOf("http://", ignoreCase = true) != 0 && ms.indexOf("https://", ignoreCase = true) != 0)
                                    it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://$ms")))
                                else it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ms)))
                            }
                        }
                    }
                }
            } catch (ne: Exception) {
                showToast(ne.toString())
            }
        }
    }

    private fun requestDownload(msgUrl: String, v: View) {
        mActivity?.let {
            // The file name is the last URL segment, so ".../files/report.pdf" is saved as
            // "report.pdf".
            val f = msgUrl.substringAfterLast("/")

            val dir: String
            val tempDir =
                File(it.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

            // Both branches give the same path. The if only creates the WMS folder when it is
            // missing.
            dir = if (!tempDir.exists()) {
                tempDir.mkdirs()
                "${it.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()}/WMS"
            } else {
                "${it.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()}/WMS"
            }

            // Swaps the tapped row's icon for a spinner until the download finishes or fails.
            v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
            v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

            // Milliseconds truncated to Int, used as the id so that the progress, completion and
            // error updates replace one notification.
            val notificationId = System.currentTimeMillis().toInt()

            // Points at where the download will be written, so the viewer intent and its
            // FileProvider URI can be built before the file exists.
            val simulatedFile = File(
                File(it.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), f
            )
            val contentUri =
                FileProvider.getUriForFile(it, "com.solroren.lm.wmsmobile_file", simulatedFile)
            val mime: String? = it.contentResolver.getType(contentUri)


            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(contentUri, mime)
            // Lets the receiving viewer app read the FileProvider URI without storage permission.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            val pendingIntent: PendingIntent? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Pending intent with mutability flag for Android M and above
                    PendingIntent.getActivity(
                        it, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    // Pending intent for devices below Android M
                    PendingIntent.getActivity(
                        it, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(it.applicationContext, "com.solroren.lm.wmsmobile")
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(f)
                    .setContentText("Download in progress")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

            val notificationManager: NotificationManagerCompat =
                NotificationManagerCompat.from(it.applicationContext)

            // The download runs asynchronously, and the code below still runs right away. The
            // channel setup and first notify therefore happen while the download is in progress.
            PRDownloader.download(
                msgUrl,
                dir,
                f
            ).build()
                .setOnStartOrResumeListener {
                }
                .setOnPauseListener { }
                .setOnCancelListener { }
                .setOnProgressListener {
                }
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        notificationBuilder.setContentText("Download complete")


                        notificationManager.notify(notificationId, notificationBuilder.build())

                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.VISIBLE

                        // Opens the downloaded file in a viewer, using the intent prepared before
                        // the download.
                        it.startActivity(intent)
                    }

                    override fun onError(error: Error?) {
                        showToast("Download Error")
                        notificationBuilder.setContentText("Download Error")


                        notificationManager.notify(notificationId, notificationBuilder.build())
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.VISIBLE
                    }
                })

            // On Android O and later, notifications need a registered channel. This channel id
            // matches the one given to the builder above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name: CharSequence = it.getString(R.string.app_name)
                val description: String = it.getString(R.string.description)
                val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
                val channel: NotificationChannel =
                    NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
                channel.description = description
                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                val systemNotificationManager = it.getSystemService(
                    NotificationManager::class.java
                )
                systemNotificationManager.createNotificationChannel(channel)
            }
            // Posts the "Download in progress" notification. The completion or error callbacks
            // later overwrite it under the same id.
            notificationManager.notify(notificationId, notificationBuilder.build())

        }

    }

    /**
     * Keeps the current limitDoc and reloads from offset 0 with the new filter.
     */
    fun searchFileList(query: String) {
        searchTerm = query
        getDocList("cleared")
    }

    /**
     * Drops the filter and reloads, again keeping the current limit.
     */
    fun clearFileList() {
        searchTerm = ""
        getDocList("cleared")
    }


}
