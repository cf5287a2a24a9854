package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.os.Build
import android.os.Environment
import android.text.Editable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.downloader.OnCancelListener
import com.downloader.OnPauseListener
import com.downloader.OnProgressListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model_payload.AddCommentPayload
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.TaskCommentAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.CustomAutoCompleteAdapter
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class TaskDetailViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {

  // region ----------------------------- INITIALIZE ------------------------------------
  private var commentId: Int? = -1
  private var dialogAddSubTask: AlertDialog? = null
  private var dialogAddTag: AlertDialog? = null
  /**
   * While this is null, download, focus, scroll and send do nothing.
   */
  private var mActivity: Activity? = null
  private var projectId: Int? = null
  private var taskIdVal: Int? = null
      
  /**
   * These lateinit lists must be assigned before setAddTag or sendComment runs. Reading them
   * earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var tags: ArrayList<Tag>
      
  private lateinit var comments: ArrayList<TaskComment>
  private lateinit var commentAdapter: TaskCommentAdapter
  private lateinit var titleSubtask: String
  private lateinit var suggestionTags: ArrayList<Tag>
  private lateinit var tempTags: ArrayList<Tag>

  // endregion
  // region ----------------------------- FUNCTIONS -------------------------------------
  private fun requestDownload(
      url: String,
      v: View
  ) {
      mActivity?.let {
          // This holds the last path segment, which is the file name itself. It is used both as
          // the saved name and as the notification title: ".../files/a.pdf" gives "a.pdf".
          val extension: String = url.substringAfterLast("/")
          val dirPath =
                  File(
                          getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                          "WMS"
                  )
          // The directory is created when missing, and the path string is the same in both
          // branches.
          val filePath: String =
                  if (!dirPath.exists()) {
              dirPath.mkdirs()
              getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() +
                      "/WMS"
          } else {
              getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() +
                      "/WMS"
          }

          v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
          v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
          v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
          v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

          // Notification
          val notificationID = System.currentTimeMillis().toInt()
          val tempFilePath =
                  File(
                          getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                          "WMS"
                  )
          // The authority string must match the FileProvider declared for the app, or
          // getUriForFile throws IllegalArgumentException. The URI can be built before the file
          // exists.
          val contentUri =
                  FileProvider.getUriForFile(
                          it,
                          "com.solroren.lm.wmsmobile_file",
                          File(tempFilePath, extension)
                  )
          val mimeType = it.contentResolver.getType(contentUri)

          val toLaunch = Intent()
          toLaunch.action = Intent.ACTION_VIEW
          toLaunch.setDataAndType(contentUri, mimeType)
          // Without this grant, the app chosen for ACTION_VIEW cannot read the content URI.
          toLaunch.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

          val intentAction: PendingIntent =
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                          // FLAG_IMMUTABLE is required for apps targeting API 31+. With request
                          // code 0, a later download of the same file reuses and updates this
                          // PendingIntent, because intents with equal data match.
                          PendingIntent.getActivity(it, 0, toLaunch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                  else PendingIntent.getActivity(it, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT)

          // Create Notification Builder
          val builder: NotificationCompat.Builder =
                  NotificationCompat.Builder(
                          it,
                          "com.solroren.lm.wmsmobile"
                  )
                          .setSmallIcon(R.mipmap.ic_axdif)
                          .setContentTitle(extension)
                          .setContentText("Download in progress")
                          .setAutoCancel(true)
                          .setContentIntent(intentAction)
          val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(it)
          notificationManager.notify(notificationID, builder.build())

          val downloadId: Int =
                  PRDownloader.download(url, filePath, extension)
                          .build()
                          .setOnStartOrResumeListener(OnStartOrResumeListener { requestDownloadStart() })
                          .setOnPauseListener(OnPauseListener { requestDownloadPause() })
                          .setOnCancelListener(OnCancelListener { requestDownloadCancel() })
                          .setOnProgressListener(OnProgressListener { progress: Progress -> requestDownloadProgress(progress) })
                          .start(
                                  DownloadIdListener(
                                          builder,
                                          it,
                                          notificationID,
                                          v,
                                          toLaunch
                                  )
                          )

          // Create the NotificationChannel, but only on API 26+ because
          // the NotificationChannel class is new and not in the support library
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              val nameRes = R.string.app_name
              val descriptionRes = R.string.description
              val name = it.getString(nameRes)
              val descriptionText: String = it.getString(descriptionRes)
              val importance = NotificationManager.IMPORTANCE_DEFAULT
              val channel =
                      NotificationChannel(
                              "com.solroren.lm.wmsmobile",
                              name,
                              importance
                      )
              channel.description = descriptionText

              // Register the channel with the system; you can't change the importance
              // or other notification behaviors after this.
              val notificationManagerAd: NotificationManager? =
                      it.getSystemService(NotificationManager::class.java)
              notificationManagerAd?.createNotificationChannel(channel)
          }
      }
  }

  private fun requestFocusEditor() {
    val v = itemView
    mActivity?.let {
        v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).requestFocus()
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        val keyboard = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.toggleSoftInputFromWindow(
                v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).windowToken, InputMethodManager.SHOW_IMPLICIT, 0)
    }
  }

  private fun rotateImage(
      source: Bitmap,
      angle: Float
  ): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(angle)
    // This returns a new bitmap and leaves source untouched. With 90 or 270 degrees, width and
    // height swap, so 400x300 becomes 300x400.
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
  }

  private fun scrollToBottom() {
    val v = itemView
    mActivity?.let {
        // commentId starts at -1, and setting it to 0 afterwards makes this a one-shot. The scroll
        // listeners are added only once until commentId becomes nonzero again.
        if (getCommentId() != 0) {
            v.findViewById<RecyclerView>(R.id.rvTaskHistory).viewTreeObserver.addOnGlobalLayoutListener(
                            ScrollToBottomHistoryListener(v, this)
            )
            val vto = v.findViewById<RecyclerView>(R.id.rvTaskComment).viewTreeObserver
            vto.addOnGlobalLayoutListener(ScrollToBottomCommentListener(v, this))
            setCommentId(0)
        }
    }
  }

  private fun scrollToView(
      scrollViewParent: NestedScrollView,
      view: View
  ) {
    // Get deep child offset.
    val o = Point()
    // The deep offset is measured through nested parents, and the scroll stops 300 px above the
    // child so some context stays visible.
    getDeepChildOffset(scrollViewParent, view.parent, view, o)

    // Scroll to child.
    scrollViewParent.smoothScrollTo(0, o.y - 300)
  }

  private fun sendComment() {
    val v = itemView
    mActivity?.let {
      if (v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).text != null) {
        val text: Editable = v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).text
        val trimmedText: CharSequence = text.trim()
        if (trimmedText != "") {
            val rawComment: String = v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).text.toString()
            var postedComment = rawComment.trim().replace("<br>", "</p><p>")
            postedComment =
                    postedComment
                            .replace(
                                    "<a",
                                    "<a rel=\"noopener noreferrer\" target=\"_blank\""
                            )
                            .replace("href=\"http://", "href=\"")
                            .replace("href=\"https://", "href=\"")
                            .replace("href=\"", "href=\"http://")

            if (v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).hyperlinks.isNotEmpty()) {
                for (link in
                        v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).hyperlinks) {
                    val linkHttp = link.indexOf("http://")
                    val linkHttps = link.indexOf("https://")
                    val replaceWith =
                            if (linkHttp == -1 && linkHttps == -1) {
                                "http://"
                            } else {
                                ""
                            }

                    postedComment =
                            postedComment.replace(
                                    link,
                                    "<a href=\"" +
                                            replaceWith +
                                            link +
                                            "\" " +
                                            "target=\"_blank\" class=\"text-detail\">" +
                                            link +
                                            "</a>"
                            )
                }
            }

            // Together with the earlier "<br>" replace, lines become paragraphs: "a<br>b" becomes
            // "<p>a</p><p>b</p>".
            val updatedComment = "<p>" + postedComment + "</p>"

            if (updatedComment == "" || updatedComment == "<p></p>") {
                Toast.makeText(it, it.getString(R.string.comment_cant_empty), Toast.LENGTH_SHORT)
                        .show()
            } else {
                // The !! operators throw NullPointerException if a preference is unset, and toInt
                // throws NumberFormatException on a non-numeric customer id. Either way the
                // comment is neither sent nor shown.
                val payload: AddCommentPayload =
                        AddCommentPayload(
                                token = PrefsHelperB.getToken()!!,
                                cus_id = PrefsHelperB.getCusId()!!.toInt(),
                                task_id = getTaskIdVal()!!,
                                body = updatedComment,
                                entity_id =
                                        getProjectId()!!)
                getPresenter().addComment(payload)

                // The comment is appended locally with id 0 right after the request, without
                // waiting for the server's reply.
                comments.add(
                        TaskComment(
                                id = 0,
                                body = updatedComment,
                                fileName = "",
                                fileType = "MESSAGE",
                                addedBy = PrefsHelperB.getAccountId()!!.toInt(),
                                userName = PrefsHelperB.getUserFullname()!!,
                                userEmail = PrefsHelperB.getEmail()!!,
                                userImage = PrefsHelperB.getUserImage()!!,
                                addedDate =
                                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date()),
                                false,
                                false,
                                0
                        )
                )

                commentAdapter.setList(comments)
                v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setText("")

                val vto =
                        v.findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver
                // This is registered after setList and the cleared editor, so it runs on the
                // layout pass that includes the new row.
                vto.addOnGlobalLayoutListener(SendCommentLayoutListener(v))
            }
        } else showToast("Message can't be empty")
      } else showToast("Message can't be empty")
    }
  }

  // endregion
  // region ---------------------------- SET ADAPTER ------------------------------------
  private fun setAddSubtask(v: View?) {
    if (itemView != null && mActivity != null && v != null) {
        v
                .findViewById<TextView>(R.id.taskDialogTitle)
                .setText( mActivity!!.getString(R.string.add_subtask))

        v.findViewById<LinearLayout>(R.id.attributeWrapper).visibility = View.GONE

        v.findViewById<Button>(R.id.taskYes).setOnClickListener {
            setAddSubtaskYes(this, v, it)
        }

        v.findViewById<Button>(R.id.taskNo).setOnClickListener {
            setAddSubtaskNo(this, it)
        }
    }
  }

  private fun setAddSubtaskYes(holder: TaskDetailViewHolder, thisApply: View, view: View) {
      with (thisApply) {
          holder.titleSubtask =
                  findViewById<InstantAutoComplete>(R.id.taskEditText)
                          .text
                          .trim()
                          .toString()

          // A title that is blank after trimming is rejected, and the dialog stays open.
          if (holder.titleSubtask.isNotEmpty()) {
              holder.addActivity()
              holder.dialogAddSubTask?.dismiss()
          } else {
              holder.showToast("Text can not be empty")
          }
      }
  }

  private fun setAddSubtaskNo(holder: TaskDetailViewHolder, view: View) {
      holder.dialogAddSubTask?.dismiss()
  }

  @SuppressLint("ClickableViewAccessibility")
  private fun setAddTag(v: View?) {
    if (itemView != null && mActivity != null && v != null) {
        // Chips picked in an earlier opening of the dialog are dropped, so each dialog starts with
        // an empty selection.
        tempTags.clear()

        v
                .findViewById<TextView>(R.id.taskDialogTitle)
                .setText(mActivity!!.getString(R.string.add_tag))

        // Suggestions already on the task are excluded by tag name. With suggestions {a, b, c} and
        // task tags {b}, the dropdown offers {a, c}.
        var tagTemp = ArrayList<Tag>()
        if (suggestionTags.isNotEmpty()) {
            for (tag in suggestionTags) {
                if (tags.isNotEmpty()) {
                    if (tags.find { it.tag == tag.tag } == null) {
                        tagTemp.add(tag)
                    }
                } else {
                    tagTemp.add(tag)
                }
            }
        }

        val tagAdapter = CustomAutoCompleteAdapter(v.context, tagTemp)
        v.findViewById<InstantAutoComplete>(R.id.taskEditText)
                .setAdapter(tagAdapter)
        v.findViewById<InstantAutoComplete>(R.id.taskEditText).setOnTouchListener { _, _ ->
            v.findViewById<InstantAutoComplete>(R.id.taskEditText).showDropDown()
            // Returning false lets the field still handle the touch itself (focus and cursor)
            // after the dropdown opens.
            false
        }
        v.findViewById<InstantAutoComplete>(R.id.taskEditText).setOnItemClickListener {
            parent,
            view,
            position,
            id ->
            setAddTagItemClick(this, v, tagAdapter, v, parent, view, position, id)
        }

        v.findViewById<Button>(R.id.taskYes).setOnClickListener { setAddTagYes(this, it) }

        v.findViewById<Button>(R.id.taskNo).setOnClickListener { setAddTagNo(this, it) }

        v.findViewById<TextView>(R.id.chipGroupAdd).setOnClickListener {
            setAddTagChipAdd(v, tagTemp, this, v, tagAdapter, it)
        }
    }
  }

    private fun setAddTagItemClick(
        holder: TaskDetailViewHolder,
        v: View,
        tagAdapter: CustomAutoCompleteAdapter,
        thisApply: View,
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long,
    ) {
        // The picked tag is deduplicated by tag name and then removed from the adapter, so it
        // cannot be offered or chipped twice.
        val tagItem = (parent.getItemAtPosition(position) as Tag)

        if (holder.tempTags.isNotEmpty()) {
            if (holder.tempTags.find { it.tag == tagItem.tag } == null) {
                holder.tempTags.add(tagItem)
                holder.setChipGroup(v, tagItem.tag, tagItem.color, tagItem, tagAdapter)
            }
        } else {
            holder.tempTags.add(tagItem)
            holder.setChipGroup(v, tagItem.tag, tagItem.color, tagItem, tagAdapter)
        }

        tagAdapter.removeList(tagItem)

        with (thisApply) {
            findViewById<InstantAutoComplete>(R.id.taskEditText)
                .setText("")
        }

        holder.checkChipGroup(v)
    }

  private fun setAddTagYes(holder: TaskDetailViewHolder, view: View) {
      with (view) {
          // At least one chip is required. Otherwise the dialog stays open with a toast.
          if (holder.tempTags.isNotEmpty()) {
              holder.addTag(null)
              holder.dialogAddTag?.dismiss()
              holder.setAddTagsGone()
              holder.keyboardHandle()
          } else {
              holder.showToast("Tags can not be empty")
          }
      }
  }

  private fun setAddTagNo(holder: TaskDetailViewHolder, view: View) {
      holder.dialogAddTag?.dismiss()
  }

  // endregion
}
