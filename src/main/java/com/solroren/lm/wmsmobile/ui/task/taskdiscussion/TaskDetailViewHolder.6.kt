package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.StrictMode
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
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
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberCollabAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskCommentAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.CustomAutoCompleteAdapter
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RoundedBackgroundSpan
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.wang.avi.AVLoadingIndicatorView
import java.text.SimpleDateFormat
import java.util.Locale

class TaskDetailViewHolder (itemView : View) :
    RecyclerView.ViewHolder(itemView), TaskContract.View,
    OnStartDragListener{
    //declare var
    private var mActivity : Activity? = itemView.context as Activity

    private var assigedImage : String?= null
    private var commentId : Int?= null
    private var position : Int?= null
    private var taskDesc : String?= null
    private var taskPriorityVal : Int?= null
    private var taskStatusVal : String ?= null
    private var projectId : Int?= null
    private lateinit var currentStatusTask : String

    private lateinit var tempTags : ArrayList<Tag>

    private lateinit var collaborators: ArrayList<Collaborator>
    private lateinit var comments: ArrayList<TaskComment>
    private lateinit var commentAdapter: TaskCommentAdapter

    private fun handleAddTagClick(
        applyView: View,
        arrayValue: ArrayList<Tag>,
        holder: TaskDetailViewHolder,
        view: View,
        adapter: CustomAutoCompleteAdapter,
        getTaskTag: View
    ) {
        val trim = applyView.findViewById<InstantAutoComplete>(R.id.taskEditText).text.trim().toString()
        if (trim != "") {
            val tag = arrayValue.find { it.tag == trim }
            if (tag == null) {
                val find = tempTags.find { it.tag == trim }
                if (find == null) {
                    val randomColor = AppInfo.randomColor
                    Tag(trim, randomColor, null, null, null, null, false).apply {
                        tempTags.add(this)
                        holder.setChipGroup(view, this.tag, this.color, this, adapter)
                    }
                }
            } else {
                if (tempTags.isNotEmpty()){
                    val findEl = tempTags.find { it.tag == tag.tag }
                    if (findEl == null) {
                        tempTags.add(tag)
                        holder.setChipGroup(view, tag.tag, tag.color, tag, adapter)
                    }
                } else {
                    tempTags.add(tag)
                    holder.setChipGroup(view, tag.tag, tag.color, tag, adapter)
                }
                adapter.removeList(tag!!)
            }
            //resetEditText
            applyView.findViewById<InstantAutoComplete>(R.id.taskEditText).setText("")
            holder.checkChipGroup(applyView)
        } else {
            showToast("Text can not be empty")
        }
    }

    private fun setAddTagsGone() {
        if (itemView != null && mActivity != null){
            itemView.findViewById<TextView>(R.id.addTags).visibility = View.GONE
        }
    }

    private fun setChipGroup(view: View?, title: String,
                             color: String, item: Tag,
                             adapter: CustomAutoCompleteAdapter){
        if (itemView != null){
            val mActivity = this.mActivity
            if (mActivity != null && view != null){
               val createChip = LayoutInflater.from(mActivity).inflate(R.layout.row_chip_item_entry, null, false) as Chip
                createChip.apply {
                    isCheckable = false
                    text = title
                    setTextColor(Color.parseColor(color))
                    val replace = "#55"+(color.replace("#",""))
                    val parsedColor = Color.parseColor(replace)
                    val colorState = setChipBackgroundColor(parsedColor, parsedColor)
                    chipBackgroundColor = colorState
                    setOnCloseIconClickListener {
                        handleChipCloseClick(item, adapter, view, createChip, this@TaskDetailViewHolder, it)
                    }
                }
                view.findViewById<ChipGroup>(R.id.chipGroupTag).addView(createChip)
            }
        }
    }

    private fun handleChipCloseClick(
        item: Tag,
        adapter: CustomAutoCompleteAdapter,
        v: View,
        chip: Chip,
        holder: TaskDetailViewHolder,
        view: View
    ) {
        if (item.id != null) {
            adapter.addList(item)
        }
        v.findViewById<ChipGroup>(R.id.chipGroupTag).removeView(chip)
        holder.tempTags.remove(item)
        holder.checkChipGroup(v)
        val taskEditText = v.findViewById<InstantAutoComplete>(R.id.taskEditText)
        taskEditText.clearFocus()
        taskEditText.requestFocus()
    }

    private fun setCommentCount(count : Int){
        if (itemView != null){
            val mActivity = this.mActivity
            if (mActivity != null){
                if (count > 0){
                    val textComments = SpannableString(
                        mActivity!!.getString(R.string.comments)+"    $count  "
                    )

                    textComments.setSpan(
                        RoundedBackgroundSpan(mActivity!!, R.color.red),
                        mActivity!!.getString(R.string.comments).length+2,
                        textComments.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    textComments.setSpan(RelativeSizeSpan(0.88f),
                        mActivity!!.getString(R.string.comments).length+1,
                        textComments.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    itemView.findViewById<TextView>(R.id.task_comments_tv).text = textComments
                } else {
                    val textComments = SpannableString(
                        mActivity!!.getString(R.string.comments)
                    )
                    itemView.findViewById<TextView>(R.id.task_comments_tv).text = textComments
                }
            }
        }
    }

    private fun setCompleteTask() {
        if (taskStatusVal == "Y") {
            itemView.findViewById<ImageView>(R.id.completeTaskIcon).setBackgroundResource(R.drawable.ic_check_green)
        } else {
            itemView.findViewById<ImageView>(R.id.completeTaskIcon).setBackgroundResource(R.drawable.ic_check_grey)
        }
    }

    /**
     * Set desc code function to webview
     */
    private fun setDescriptionTask() {
        val mActivity = this.mActivity
        if (mActivity != null){
            try {
                val descriptionMain = if (getTaskDesc() != "") {
                    getTaskDesc()!!
                } else {
                    mActivity!!.getString(R.string.no_description_tap_edit)
                }

                val descBuild = buildString {
                    append("<html><head><style type=\"text/css\">")
                    append("@font-face {")
                    append("font-family: MyFont;")
                    append("src: url(\"file:///android_asset/fonts/OpenSans-Regular.ttf\")")
                    append("}body {")
                    append("font-family: MyFont; font-size: 14px; margin:0px; padding:0px 1px;}")
                    append("</style></head><body>")
                    append("$descriptionMain</body></html>")
                }

                val descriptionTask: String = descBuild
                itemView.findViewById<WebView>(R.id.wv_description).loadDataWithBaseURL(null, descriptionTask,
                    "text/html", "utf-8", null)
                itemView.findViewById<WebView>(R.id.wv_description).settings
                itemView.findViewById<WebView>(R.id.wv_description).setBackgroundColor(
                    mActivity!!.layoutInflater.context.resources
                        .getColor(R.color.transparent)
                )
            } catch (e: Exception) {
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setDurationTask(endTime: String?) {
        val mActivity = this.mActivity
        if (mActivity != null) {
            itemView.findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.taskStartedAt).text = AppInfo.getLocalTime(endTime,
                "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMM yyyy HH:mm")

            val d1 = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale(AppInfo.getLanguage(mActivity))
            ).parse(endTime)

            d1?.let {
                val d2 = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale(AppInfo.getLanguage(mActivity))
                ).parse(AppInfo.getGMTNow(mActivity!!))
                d2?.let {
                    itemView.findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.taskDuration).text = AppInfo.getDiffTime(d1, d2)
                }
            }
        }
    }

    private fun setImageAssigned(name : String?) {
        val parent = itemView
        try {
            setAssigedImage(name)
            if (getAssigedImage()!!.isNotEmpty()) {
                Glide.with(parent).load(getAssigedImage()).apply(RequestOptions()
                    .circleCrop()
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .priority(Priority.HIGH)
                ).listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        parent.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
                        parent.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        parent.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
                        return false
                    }
                }).into(parent.findViewById<ImageView>(R.id.imageAssign))

            } else {
                parent.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                parent.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
            }
        } catch (e: Exception) {
            parent.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
            parent.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
        }
    }

    private fun setPRDownloader(){
        val mActivity = this.mActivity
        if (mActivity != null) {
            //setup download manager
            val config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30000)
                .setConnectTimeout(30000)
                .build()
            PRDownloader.initialize(mActivity, config)
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }
    }

    private fun setPlayPause() {
        if (currentStatusTask == "PAUSE") {
            itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).setBackgroundResource(R.drawable.cornerfull_green_5dp)
            itemView.findViewById<ImageView>(R.id.iv_play_pause).setImageResource(R.drawable.ic_play)
        } else {
            itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).setBackgroundResource(R.drawable.cornerfull_grey4)
            itemView.findViewById<ImageView>(R.id.iv_play_pause).setImageResource(R.drawable.ic_pause)
        }
    }

    private fun setPriorityTask() {
        when (taskPriorityVal) {
            1 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_high)
                itemView.findViewById<TextView>(R.id.taskPriority).text = "High"
            }
            2 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_medium)
                itemView.findViewById<TextView>(R.id.taskPriority).text = "Medium"
            }
            3 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_low)
                itemView.findViewById<TextView>(R.id.taskPriority).text = "Low"
            }
        }
    }

    private fun setRecyclerCollaborator() {
        val parent = itemView
        if (parent != null && mActivity != null){
            if (collaborators.isNotEmpty()){
                parent.findViewById<RecyclerView>(R.id.listCollaboratorRv).visibility = View.VISIBLE
                parent.findViewById<TextView>(R.id.addCollaborator).visibility = View.GONE
                val adapter = StackMemberCollabAdapter(collaborators,
                    collaborators.size)
                val mLayoutManager = LinearLayoutManager(itemView.context,
                    LinearLayoutManager.HORIZONTAL, false)
                mLayoutManager.apply {
                    reverseLayout = true
                    stackFromEnd = true
                }
                parent.findViewById<RecyclerView>(R.id.listCollaboratorRv).layoutManager = mLayoutManager
                parent.findViewById<RecyclerView>(R.id.listCollaboratorRv).adapter = adapter
            } else {
                //show add collaborator text
                parent.findViewById<TextView>(R.id.addCollaborator).visibility = View.VISIBLE
                parent.findViewById<RecyclerView>(R.id.listCollaboratorRv).visibility = View.GONE
            }
        }
    }

    private fun setRecyclerComments() {
        if (itemView != null){
            val mActivity = this.mActivity
            if (mActivity != null){
                val mLayoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
                itemView.findViewById<RecyclerView>(R.id.rvTaskComment).layoutManager = mLayoutManager
                itemView.findViewById<RecyclerView>(R.id.rvTaskComment).adapter = commentAdapter
                commentAdapter.setList(comments)
                commentAdapter.setOnItemClickListener(object : TaskCommentAdapter.OnItemClickListener {
                    override fun onClickComment(view: View, item: TaskComment, position: Int) {}
                    override fun onClickDelete(view: View, item: TaskComment, position: Int) {
                        //delete commend dialog
                        setSendCommentId(item.commentId)
                        setSendCommentType(item.type)
                        openDeleteDialog("delete_comment")
                    }

                    override fun onClickMember(view: View, item: TaskComment, position: Int) {
                    }

                    override fun onClickAttachment(view: View, item: TaskComment, position: Int) {
                        requestDownload(item.commentAttachment, view)
                    }
                    override fun onClickImage(view: View, item: TaskComment, position: Int) {
                        openImageDialog(item.commentAttachment)
                    }

                    override fun onClickLike(view: View, item: TaskComment, position: Int) {
                        val payloadLike = LikeDeleteCommentPayload(
                            token = PrefsHelperB.getToken()!!,
                            userId = PrefsHelperB.getCusId()!!.toInt(),
                            commentId = item.commentId,
                            projectId = getProjectId()!!
                        )
                        getPresenter().likeComment(payloadLike)
                        commentAdapter.setLikedMessage(position)
                    }
                })
                commentAdapter.setOnLongClickListener(object : TaskCommentAdapter.OnLongClickListener {
                    override fun onLongClick(view: View, item: TaskComment, position: Int) {}
                })
            }
        }
    }

}
