package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.StrictMode
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model_payload.LikeDeleteCommentPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberCollabAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.CustomAutoCompleteAdapter
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RoundedBackgroundSpan
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TaskDetailActivity : AppCompatActivity(),
    TaskContract.View,
    OnStartDragListener {

    private var collaborators = java.util.ArrayList<Collaborator>()
        private var comments = java.util.ArrayList<TaskComment>()
    private var commentAdapter = TaskCommentAdapter()
        private var files = java.util.ArrayList<AttachmentAnnouncement>()
    private var attchAdapter = TaskAttchAdapter2()
    private var taskPriorityVal: Int? = null
    private var assigedImage: String? = null
    private var currentStatusTask = "ON"
    private var taskDesc: String? = null
    private var taskStatusVal: String? = null
    var projectId: Int? = null
        private var position: Int? = null
    var commentId: Int? = null
    private var tempTags = java.util.ArrayList<Tag>()

    private fun setChipGroup(v: View?, tag: String, tagColor: String, taskTag: Tag, adapter: CustomAutoCompleteAdapter) {
        if (v != null) {
            val mychip = LayoutInflater.from(this).inflate(R.layout.row_chip_item_entry, null, false) as Chip
            mychip.isCheckable = false

            fun addChipToGroup(person: String, chip: Chip, chipGroup: ChipGroup, color: String) {
                chip.text = person
                chip.setTextColor(Color.parseColor(color))

                // Only a six-digit "#RRGGBB" color works here: prefixing "55" makes an ARGB value
                // at about 33% alpha (0x55 = 85 of 255), so "#FF0000" becomes "#55FF0000". An
                // eight-digit input would give ten digits, which Color.parseColor rejects.
                val bgColor = "#55" + color.replace("#", "")
                chip.chipBackgroundColor = setChipBackgroundColor(Color.parseColor(bgColor), Color.parseColor(bgColor))
                chip.setOnCloseIconClickListener {
                    // Handle the removal of the chip
                    // Remember to remove the chip view from the chip group
                    if (taskTag.id != null) {
                        // Only tags that have an id go back into the suggestion list. A tag
                        // without an id is dropped when its chip is removed.
                        adapter.addList(taskTag)
                    }
                    v.findViewById<ChipGroup>(R.id.chipGroupTag).removeView(chip)

                    // This removes the first element equal to taskTag.
                    tempTags.remove(taskTag)
                    checkChipGroup(v)

                    v.findViewById<InstantAutoComplete>(R.id.taskEditText).clearFocus()
                    v.findViewById<InstantAutoComplete>(R.id.taskEditText).requestFocus()

                }

                chipGroup.addView(chip as View)
            }

            addChipToGroup(tag, mychip, v.findViewById(R.id.chipGroupTag), tagColor)
        }

    }

    private fun setCommentCount(count: Int) {
        if (count > 0) {
            // The text is the label, four spaces, the count and two trailing spaces. For an
            // 8-character label and a count of 5, the length is 15. The background span covers
            // offsets 10 to 15, which is the last two gap spaces, the count and the padding. The
            // size span starts one earlier, at 9.
            val str = SpannableString(getString(R.string.comments)+"    "+count+"  ")
            str.setSpan(RoundedBackgroundSpan(this,R.color.red),
                getString(R.string.comments).length + 2, str.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            );
            str.setSpan(RelativeSizeSpan(0.88f), getString(R.string.comments).length + 1, str.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            );
            findViewById<TextView>(R.id.task_comments_tv).text = str
        } else {
            val str = SpannableString(getString(R.string.comments))
            findViewById<TextView>(R.id.task_comments_tv).text = str
        }

    }

    private fun setCompleteTask() {
        // Only "Y" counts as complete. Null and every other value show the grey icon.
        if (taskStatusVal == "Y") {
            findViewById<ImageView>(R.id.completeTaskIcon).setBackgroundResource(R.drawable.ic_check_green)
        } else {
            findViewById<ImageView>(R.id.completeTaskIcon).setBackgroundResource(R.drawable.ic_check_grey)
        }
    }

    private fun setDescriptionTask() {

        try {

            // An empty string shows the placeholder. A null taskDesc takes the first branch,
            // throws at !!, and the empty catch leaves the WebView as it was.
            val description = if (taskDesc != "") {
                taskDesc!!
            } else {
                getString(R.string.no_description_tap_edit)
            }

            // The description goes into the body unescaped, so any markup in it is rendered as
            // HTML. The font comes from the app's assets folder.
            val text = ("<html><head>"
                    + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/OpenSans-Regular.ttf\")}body {font-family: MyFont; font-size: 14px; margin:0px; padding:0px 1px;}"
                    + "</style></head>"
                    + "<body>"
                    + description
                    + "</body></html>")


            findViewById<WebView>(R.id.wv_description).loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
            findViewById<WebView>(R.id.wv_description).settings
            findViewById<WebView>(R.id.wv_description).setBackgroundColor(layoutInflater.context.resources.getColor(R.color.transparent))
        } catch (e: Exception) {
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setDurationTask(dueDate: String) {
        findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.VISIBLE
        findViewById<TextView>(R.id.taskStartedAt).text = AppInfo.getLocalTime(dueDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMM yyyy HH:mm")

        // Elapsed time from the start time to the current GMT time
        var tglMasuk: Date? = null

        // The 'Z' is quoted, so it is matched as a literal letter and no zone is applied. Both
        // this parser and the one for the current time use the device's default zone, so the
        // difference between the two dates does not depend on that zone's offset.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(this)))
        tglMasuk = sdf.parse(dueDate)

        if (tglMasuk != null) {
            var tglNow: Date? = null
            val sdfNow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this)))
            tglNow = sdfNow.parse(AppInfo.getGMTNow(this))

            if (tglNow != null) {
                findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.VISIBLE
                findViewById<TextView>(R.id.taskDuration).text = AppInfo.getDiffTime(tglMasuk, tglNow)
            }

        }
    }

    private fun setImageAssigned(url: String) {
        try {
            assigedImage = url
            // url is non-null, so !! cannot throw here. An empty url skips the request and shows
            // the placeholder.
            if (assigedImage!!.isNotEmpty()) {
                Glide.with(this)
                    .load(assigedImage) // image url
                    .apply(
                        RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .priority(Priority.HIGH)
                    )
                    .listener(object : RequestListener<Drawable?> {

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                            findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
                            // Returning false lets Glide go on to apply the error result to the
                            // ImageView itself.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.GONE
                            findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
                            // Returning false lets Glide set the loaded drawable on the ImageView.
                            return false
                        }
                    })
                    .into(findViewById<ImageView>(R.id.imageAssign))

            } else {
                findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
            }
        } catch (ex: Exception) {
            findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
            findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
        }
    }

    private fun setPRDownloader() {
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        PRDownloader.initialize(applicationContext, config)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    private fun setPlayPause() {

        // Every status other than "PAUSE", including the default "ON", shows the pause icon on
        // grey.
        if (currentStatusTask == "PAUSE") {
            findViewById<RelativeLayout>(R.id.wrapperPlayPause).setBackgroundResource(R.drawable.cornerfull_green_5dp)
            findViewById<ImageView>(R.id.iv_play_pause).setImageResource(R.drawable.ic_play)
        } else {
            findViewById<RelativeLayout>(R.id.wrapperPlayPause).setBackgroundResource(R.drawable.cornerfull_grey4)
            findViewById<ImageView>(R.id.iv_play_pause).setImageResource(R.drawable.ic_pause)
        }
    }

    private fun setPriorityTask() {
        // Any value outside 1 to 3, including null, leaves the previous background and text in
        // place.
        when (taskPriorityVal) {
            1 -> {

                findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_high)
                findViewById<TextView>(R.id.taskPriority).text = "High"
            }
            2 -> {
                findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_medium)
                findViewById<TextView>(R.id.taskPriority).text = "Medium"
            }
            3 -> {
                findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_low)
                findViewById<TextView>(R.id.taskPriority).text = "Low"
            }
        }
    }

    private fun setRecyclerCollaborator() {

        if (collaborators.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.listCollaboratorRv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.addCollaborator).visibility = View.GONE
            val dataAdapter =
                StackMemberCollabAdapter(collaborators, collaborators.size)
            val linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            // reverseLayout together with stackFromEnd lays the horizontal row out from the end,
            // with the first collaborator placed last.
            linearLayoutManager.reverseLayout = true
            linearLayoutManager.stackFromEnd = true
            findViewById<RecyclerView>(R.id.listCollaboratorRv).layoutManager = linearLayoutManager
            findViewById<RecyclerView>(R.id.listCollaboratorRv).adapter = dataAdapter

        } else {
            findViewById<TextView>(R.id.addCollaborator).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.listCollaboratorRv).visibility = View.GONE
        }
    }

    private fun setRecyclerComments() {
        findViewById<RecyclerView>(R.id.rvTaskComment).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvTaskComment).adapter = commentAdapter
        commentAdapter.setList(comments)
        commentAdapter.setOnItemClickListener(object : TaskCommentAdapter.OnItemClickListener {
            override fun onClickMember(v: View, taskComment: TaskComment, position: Int) {
            }

            override fun onClickAttachment(v: View, taskComment: TaskComment, position: Int) {
                requestDownload(taskComment.commentAttachment, v)
            }

            override fun onClickImage(v: View, taskComment: TaskComment, position: Int) {
                openImageDialog(taskComment.commentAttachment)
            }

            override fun onClickLike(v: View, taskComment: TaskComment, commentPosition: Int) {

                // This needs token, cusId and projectId to be non-null. The !! operators throw
                // otherwise.
                val likeComment = LikeDeleteCommentPayload(
                    PrefsHelperB.token!!,
                    PrefsHelperB.cusId!!.toInt(),
                    taskComment.commentId,
                    projectId!!.toInt()
                )
                presenter.likeComment(likeComment)
                // The like is shown locally right after the request is sent, without waiting for
                // the presenter's result.
                commentAdapter.setLikedMessage(commentPosition)
            }

            override fun onClickComment(v: View, taskComment: TaskComment, position: Int) {
            }

            override fun onClickDelete(v: View, taskComment: TaskComment, position: Int) {
                // The id and type are stored before the dialog opens so the confirm action can
                // read them.
                setSendCommentId(taskComment.commentId)
                setSendCommentType(taskComment.type)
                openDeleteDialog("delete_comment")
            }

        })
        commentAdapter.setOnLongClickListener(CommentLongClickListener())

    }

    private fun setRecyclerFiles() {
        // The grid has two columns.
        findViewById<RecyclerView>(R.id.rvTaskFiles).layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvTaskFiles).adapter = attchAdapter
        attchAdapter.setList(files)
        attchAdapter?.setOnItemClickListener(object : TaskAttchAdapter2.OnItemClickListener {
            override fun onClickRemove(v: View, taskAttachment: AttachmentAnnouncement, position: Int) {
                // The file id is stored first so the "delete_file" confirmation knows which
                // attachment to delete.
                setSendFileId(taskAttachment.id)
                openDeleteDialog("delete_file")
            }

            override fun onClickAttachment(v: View, taskAttachment: AttachmentAnnouncement, position: Int) {
                requestDownload(taskAttachment.url, v)
            }

            override fun onClickImage(v: View, taskAttachment: AttachmentAnnouncement, position: Int) {
                val intent = Intent(applicationContext, ImageSliderActivity::class.java)

                val images = ArrayList<String>()

                // Only image files go to the slider, and index is the tapped file's position among
                // the images. indexOf returns the first match when URLs repeat, and -1 when the
                // tapped file is not classed as an image.
                files.map {
                    if (checkFileType(it.url) == "image") {
                        images.add(it.url)
                    }
                }
                val index = images.indexOf(taskAttachment.url)
                // The list is passed as a JSON string, so the receiving activity has to decode it
                // with the same shape.
                intent.putExtra("images", Gson().toJson(images))
                intent.putExtra("index", index)
                startActivity(intent)
                // Passing 0 for both animations turns off the transition into the slider.
                overridePendingTransition(0,  0)
            }


        })
    }
}
