package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_event.FilterExceptionalEvent
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File

class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {
    lateinit var mActivity: Activity
    private lateinit var rootView: View
    private var isApproval = false
    private var exceptionals = ArrayList<Exceptional>()
    private var attachmentEdit = ArrayList<AttachmentAnnouncement>()
    private var modelExc: Exceptional? = null
    private var exceptionalID: String? = null
    private var exceptionalStatusApproval: Int? = null
    private var exceptionalToken: String? = null
    private var currSnapshots: HashMap<String, *>? = null

    private fun listenSubmissionFirebase() {
        // FIREBASE INITIALIZATION
        val secondaryFirebaseApp = FirebaseApp.getInstance("secondary")
        val firebaseSubmission = FirebaseDatabase.getInstance(secondaryFirebaseApp)
        val myRef = firebaseSubmission.getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    // This assumes the notifications node holds keyed children. Any other shape
                    // fails this cast.
                    val valDataSnaps = dataSnapshot.value as HashMap<String, *>
                    realtimeDataChange(
                        valDataSnaps,
                        myRef
                    )
                } else {
                    // An empty node stores an empty map rather than null, so the next non-empty
                    // snapshot counts as a change and is handled instead of becoming a silent
                    // baseline.
                    currSnapshots = HashMap()
                }
            }

            override fun onCancelled(error: DatabaseError) { Log.w("LISTEN", "Failed to read value.", error.toException()) }
        })
    }

    private fun listenTabChanged() {
        // Each filter event resets the filters and reloads whichever list matches the current
        // mode.
        addDisposable(RxBus.listen(FilterExceptionalEvent::class.java).subscribe {
            this.resetFilter()
            if (this.isApproval) {this.refreshApproval("cleared")} else {this.refreshList("cleared")}
            this.showResetFilter()
        })
    }

    private fun onCreateViewLambda1(fragment: ExceptionalListWaitingFragment) {
        fragment.resetFilter()
        if (fragment.isApproval) {fragment.refreshApproval("cleared")} else {fragment.refreshList("cleared")}
        // This throws if the fragment has no view or the layout lacks tvTextResetAll.
        fragment.view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.visibility = View.GONE
    }

    private fun onItemClickListener() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(
            RecyclerItemClickListener(mActivity, rootView.findViewById<RecyclerView>(R.id.recyclerView), object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    val exceptional = exceptionals[position]
                }

                override fun onItemLongClick(view: View?, position: Int) {
                    // In approval mode only modelExc is updated. The id, token and status fields
                    // keep values from an earlier long press.
                    if (isApproval) {
                        modelExc = exceptionals[position]
                        view?.showContextMenu()
                    } else {
                        modelExc = exceptionals[position]
                        exceptionalID = modelExc?.excId
                        exceptionalToken = modelExc?.excToken
                        exceptionalStatusApproval = modelExc?.excStatusApproval
                        view?.showContextMenu()
                    }
                }
            })
        )
    }

    private fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // canScrollVertically(1) is false at the bottom edge. Every scroll event there
                    // triggers another load call.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (isApproval) {
                            // load more once the list holds at least 10 items
                            if (exceptionals.size >= 10) {callApiApproval("scrolled")}
                        } else {
                            // load more once the list holds at least 10 items
                            if (exceptionals.size >= 10) {callApiList("scrolled")}
                        }
                    }
                }
            })
    }

    private fun openAttachment(item: AttachmentAnnouncement, view: View) {
        // For "add" items, url is a local file path, opened through FileProvider. The authority
        // must match the provider declared for the app.
        if (item.file_name == "add") {
            val url = item.url
            val photoURI = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", File(url))
            val mimtype = activity?.contentResolver?.getType(photoURI)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(photoURI, mimtype)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        } else {
            // This keeps the text before the first "/", for example "report.pdf/x" becomes
            // "report.pdf". A name without "/" is kept whole.
            val fileName = item.file_name_real.substringBefore("/")
            val url = item.url
            val folder = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            var dirPath: String
            if (!folder.exists()) {
                folder.mkdirs()
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            } else {
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            }
            // With no dot in the name, the whole name is returned as the extension.
            val fileExt = fileName.substringAfterLast(".")
            requestDownload(url, dirPath, fileName, fileExt, view)
        }
    }

    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, view: View) {
        val downloadInfo = "$url, $dirPath, $fileName, $ext"
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // This keeps only the low 32 bits of the millisecond clock, so the id can be negative. It
        // stays unique only while downloads start in different milliseconds.
        val notificationId: Int = System.currentTimeMillis().toInt()
        val fileDestination = File(File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), fileName)
        val photoURI = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", fileDestination)

        // The type is null when the fragment is detached. The intent then carries only the URI.
        val mimetype = activity?.let { it.contentResolver?.getType(photoURI) }
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(photoURI, mimetype)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // PendingIntent matching ignores the request code here because it is always 0. The file
        // URI decides the match, so FLAG_CANCEL_CURRENT replaces only an earlier intent for the
        // same file.
        val pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        NotificationManagerCompat.from(mActivity).notify(notificationId, builder.build())

        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener { println("PRDownloader: Downloading started") }
            .setOnPauseListener { println("PRDownloader: Downloading paused") }
            .setOnCancelListener { println("PRDownloader: Downloading canceled") }
            .setOnProgressListener { progress: Progress -> requestDownloadLambda60(progress)
            }
            .start(RequestDownloadListener(builder, this, notificationId, view, intent))

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = activity?.getString(R.string.app_name)
            val description = activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // This id must equal the channel id passed to the builder above, or the notification
            // is posted to a channel that does not exist.
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun requestDownloadLambda60(progress: Progress) {
        println("PRDownloader: Downloading progress: ${progress.currentBytes} / ${progress.totalBytes}")
    }

    /**
     * This listener holds the fragment, the row view and the intent until the download ends. Both
     * callbacks update that view directly.
     */
    private class RequestDownloadListener(val builder: NotificationCompat.Builder, val fragment: ExceptionalListWaitingFragment, val notificationId: Int, val view: View, val intent: Intent) : OnDownloadListener {
        override fun onDownloadComplete() {
            // Progress values of 0 and 0 remove the progress bar from the notification.
            builder.setContentText("Download complete").setProgress(0,0,false)
            NotificationManagerCompat.from(fragment.mActivity).notify(notificationId, builder.build())
            println("PRDownloader: Downloading complete")
            println("PRDownloader: Intent: $intent")
            view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
            // A completed download opens the file at once through the same intent as the
            // notification.
            fragment.startActivity(intent)
        }
        override fun onError(error: Error?) {
            builder.setContentText("Download error").setProgress(0, 0, false)
            NotificationManagerCompat.from(fragment.mActivity).notify(notificationId, builder.build())
            view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
            println("PRDownloader: Downloading error: $error")
            fragment.toast("Downloading error: $error", 1)
        }
    }

    private fun openImage(item: AttachmentAnnouncement) {
        val intentImage = Intent(mActivity, ImageSliderActivity::class.java)
        val listUrl = ArrayList<String>()
        for (i in attachmentEdit.indices) {
            val itemImg = attachmentEdit[i]
            // Remote URLs get spaces encoded as %20, and local paths are left as they are. The
            // selected item gets the same treatment below so indexOf can find it.
            val url = if (item.file_name == "add") {itemImg.url} else {itemImg.url.replace(" ", "%20")}
            if (checkFileType(url) == "image") {listUrl.add(url)}
        }
        // This is -1 when the selected item is not counted as an image.
        val indexImage = listUrl.indexOf(if (item.file_name == "add") {item.url} else {item.url.replace(" ", "%20")})
        intentImage.putExtra("images", Gson().toJson(listUrl))
        intentImage.putExtra("index", indexImage)
        startActivity(intentImage)
        activity?.overridePendingTransition(0, 0)
    }

    private fun openFilePicker() {
        val intentPickerFile = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/png","image/jpg","image/jpeg","application/pdf")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentPickerFile.type = "*/*"
            intentPickerFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {mimeTypesStr += "$mimeType|"}
            // This joins the types with "|" and drops the trailing one, giving
            // "image/png|image/jpg|image/jpeg|application/pdf".
            intentPickerFile.type = mimeTypesStr.substring(0,mimeTypesStr.length - 1)
        }
        intentPickerFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true)
        // The picked files come back under request code 12.
        startActivityForResult(intentPickerFile, 12)
    }

    /**
     * The first non-null snapshot only records a baseline, so existing notifications do not
     * trigger a refresh when listening starts. After that, a refresh is considered only when the
     * whole map differs from the last one seen. HashMap equality compares contents, not identity.
     */
    private fun realtimeDataChange(valDataSnaps: HashMap<String, *>, myRef: DatabaseReference) {
        if (currSnapshots == null) {
            currSnapshots = valDataSnaps
        } else {
            if (currSnapshots != valDataSnaps) {
                currSnapshots = valDataSnaps
                // Ordered by key and limited to one, the query yields only the newest
                // notification. The loop below therefore keeps that entry's title and type.
                val query = myRef.orderByKey().limitToLast(1)
                query.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) { Log.w("QUERY", "Failed to read value.", error.toException()) }
                    override fun onDataChange(snap: DataSnapshot) {
                        if (snap.value != null) {
                            val valSnap = snap.value as HashMap<*, *>
                            var titleNoti: String = ""
                            var typeNoti: String = ""
                            for ((_, notification) in valSnap) {
                                val gsonTxt = Gson().toJson(notification)
                                val objNotif = JSONObject(gsonTxt)
                                // getString throws JSONException if the notification lacks "title"
                                // or "type", which ends this callback without a refresh.
                                titleNoti = objNotif.getString("title")
                                typeNoti = objNotif.getString("type")
                            }
                            val notifInfo = "TITLE: $titleNoti, TYPE: $typeNoti"

                            // A pending Timesheet notification refreshes only the approval list.
                            // Any other Timesheet notification refreshes only the user's own list.
                            // Other titles are ignored.
                            if (typeNoti == "Pending" && titleNoti == "Timesheet" && isApproval) {refreshApproval("cleared")
                            } else if (typeNoti != "Pending" && titleNoti == "Timesheet" && !isApproval) {refreshList("cleared")}
                        }
                    }

                })
            }
        }
    }

    private fun requestContent(content: String) : RequestBody {
        // The body is sent as JSON with an explicit UTF-8 charset.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content)
    }
}
