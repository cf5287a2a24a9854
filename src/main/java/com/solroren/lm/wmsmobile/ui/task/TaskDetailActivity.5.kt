package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Point
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model_payload.AddCommentPayload
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.CustomAutoCompleteAdapter
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import java.text.SimpleDateFormat
import java.util.Date

// This file holds part 5 of 13 of the TaskDetailActivity class. It covers scrolling to the
// bottom of the lists, posting comments, and the subtask and tag dialogs.
// Members used here but declared in other parts:
//   private fun addActivity()
//   private fun addTag(tag: Tag?)
//   private fun checkChipGroup(view: View)
//   private fun checkScrollBottom()
//   private fun getDeepChildOffset(mainParent: ViewGroup, parent: ViewParent, child: View, accumulatedOffset: Point)
//   private fun keyboardHandle()
//   private fun setChipGroup(view: View, title: String, color: String, item: Tag, adapter: CustomAutoCompleteAdapter)
//   fun setChipBackgroundColor(checkedColor: Int = Color.GREEN, unCheckedColor: Int = Color.RED): ColorStateList
//   fun showToast(message: String)
class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    private val presenter: TaskPresenter

    private var taskIdVal: Int? = null
    private var projectId: Int? = null
    private var isCommentDone = false
    private var isHistoryDone = false
    private var commentId : Int? = null
    private var dialogAddSubTask : AlertDialog? = null
    private var dialogAddTag : AlertDialog? = null

    init {
        presenter = TaskPresenter(this)
    }

    private var commentAdapter : TaskCommentAdapter = TaskCommentAdapter()
    private var comments : ArrayList<TaskComment> = arrayListOf()
    private var tags : ArrayList<Tag> = arrayListOf()
    private var titleSubtask = ""

    private var suggestionTags : ArrayList<Tag> = arrayListOf()
    private var tempTags = arrayListOf<Tag>()

    /**
     * A commentId of 0 means the scroll already ran. The field is reset to 0 below, so a null or
     * non-zero id scrolls only once.
     */
    private fun scrollToBottom(){
        if (commentId == 0){
            return;
        }

        val rvTaskHistory = findViewById<RecyclerView>(R.id.rvTaskHistory)
        // Each list reports its first layout exactly once, because the listener removes itself. It
        // then marks itself done and lets checkScrollBottom decide whether both lists are ready.
        rvTaskHistory.viewTreeObserver.addOnGlobalLayoutListener (object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rvTaskHistory.viewTreeObserver.removeOnGlobalLayoutListener(this)
                isHistoryDone = true
                checkScrollBottom()
            }
        })

        val rvTaskComment = findViewById<RecyclerView>(R.id.rvTaskComment)
        rvTaskComment.viewTreeObserver.addOnGlobalLayoutListener (object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rvTaskComment.viewTreeObserver.removeOnGlobalLayoutListener(this)
                isCommentDone = true
                checkScrollBottom()
            }
        })
        commentId = 0
    }

    private fun scrollToView(scrollViewParent: NestedScrollView, view: View) {
        var childOffset = Point();
        val parent: ViewParent = view.getParent()
        getDeepChildOffset(scrollViewParent, parent, view, childOffset)
        // The 300 px offset leaves the view below the top edge instead of flush against it.
        scrollViewParent.smoothScrollTo(0, childOffset.y - 300);
    }

    @SuppressLint("SimpleDateFormat")
    private fun sendComment() {
        val etEditor = findViewById<SocialAutoCompleteTextView>(R.id.etEditor)
        var txtContent : String? = ""
        var message = ""
        if (etEditor.text != null){
            if (etEditor.text!!.trim() != ""){
                txtContent =  etEditor.text.toString()
                message += txtContent.trim()
                    .replace("<br>", "</p><p>")
                    .replace("<a", "<a rel=\"noopener noreferrer\" target=\"_blank\"")
                    .replace("href=\"http://", "href=\"")
                    .replace("href=\"https://", "href=\"")
                    .replace("href=\"", "href=\"http://")

            val hyperlinks = etEditor.hyperlinks
                if (hyperlinks.isNotEmpty()) {
                    for (link in etEditor.hyperlinks) {
                        val index = link.indexOf("http://")
                        val index2 = link.indexOf("https://")
                        message = message.replace(
                            link,
                            "<a href=\"" + (if (index != -1 || index2 != -1) "" else "http://") + link + "\" target=\"_blank\" class=\"text-detail\">" + link + "</a>"
                        )
                    }
                }

                txtContent = "<p>$message</p>"
                if (txtContent == "" || txtContent == "<p></p>") {
                    Toast.makeText(this, getString(R.string.comment_cant_empty), Toast.LENGTH_SHORT).show()
                    return
                }

                // The user must already have a token, customer id, task id and project id stored.
                // Any missing value throws here before the request is sent.
                val token = PrefsHelperB.token!!
                val cusId = PrefsHelperB.cusId!!

                presenter.addComment(
                    AddCommentPayload(
                        token,
                        cusId.toInt(),
                        taskIdVal!!,
                        txtContent!!,
                        projectId!!
                    )
                )

                // The comment is appended locally with id 0 so it shows at once, without waiting
                // for the presenter's result.
                comments.add(
                    TaskComment(
                        0,
                        txtContent,
                        "",
                        "MESSAGE",
                        PrefsHelperB.accountId!!.toInt(),
                        PrefsHelperB.userFullname!!,
                        PrefsHelperB.email!!,
                        PrefsHelperB.userImage!!,
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date()),
                        false,
                        false,
                        0
                    )
                )

                commentAdapter.setList(comments)
                etEditor.setText("")
                val detail_wrapper = findViewById<NestedScrollView>(R.id.detail_wrapper)
                // The listener stays attached until the scroll view has a real height. Only then
                // does it detach and scroll.
                detail_wrapper.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {
                        val height = detail_wrapper.height

                        if (height > 0){
                            detail_wrapper.viewTreeObserver.removeOnGlobalLayoutListener(this)

                            val child = detail_wrapper.getChildAt(detail_wrapper.childCount - 1)
                            // This is the distance from the current scroll position to the last
                            // child's bottom padding. With bottom 2000, padding 16, height 800 and
                            // scrollY 500, it scrolls by 716.
                            val diff = child.bottom + child.paddingBottom - height - detail_wrapper.scrollY
                            detail_wrapper.smoothScrollBy(0, diff)
                        }
                    }
                })

                // Returning here skips the empty-message toast. That toast is reached only when
                // the editor text is null or blank.
                return
            }
        }
        showToast("Message can't be empty")
    }

    private fun setAddSubtask(view: View?) {
        if (view != null) {
            view.findViewById<TextView>(R.id.taskDialogTitle).text = getString(R.string.add_subtask)
            view.findViewById<LinearLayout>(R.id.attributeWrapper).visibility = View.GONE
            view.findViewById<Button>(R.id.taskYes).setOnClickListener {
                // The title is trimmed, so whitespace-only input counts as empty and keeps the
                // dialog open.
                titleSubtask = view.findViewById<InstantAutoComplete>(R.id.taskEditText).text.trim().toString()
                if (titleSubtask.isNotEmpty()){
                    addActivity()
                    dialogAddSubTask?.dismiss()
                } else {
                    showToast("Text can not be empty")
                }
            }
            view.findViewById<Button>(R.id.taskNo).setOnClickListener { dialogAddSubTask?.dismiss() }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setAddTag(view: View?) {
        if (view != null) {
            // Pending chips start empty each time the dialog is set up.
            tempTags.clear()
            view.findViewById<TextView>(R.id.taskDialogTitle).text = getString(R.string.add_tag)
            var popupTag = arrayListOf<Tag>()
            if (suggestionTags.isNotEmpty()){
                for (sugges in suggestionTags){
                    if (tags.isNotEmpty()){
                        // Suggestions are offered only for tag names not already on the task.
                        // Matching is by exact tag string.
                        val match = tags.firstOrNull { it.tag == sugges.tag }
                        if ( match == null) popupTag.add(sugges)
                    } else {
                        popupTag.add(sugges)
                    }
                }
            }

            val adaptersB = CustomAutoCompleteAdapter(view.context,popupTag)
            val taskEditText = view.findViewById<InstantAutoComplete>(R.id.taskEditText)
            taskEditText.setAdapter(adaptersB)
            // Returning false lets the normal touch handling continue. The dropdown opens on any
            // touch, even with no text typed.
            taskEditText.setOnTouchListener { v, event ->
                taskEditText.showDropDown()
                false
            }
            taskEditText.setOnItemClickListener { parent, _, position, _ ->
                val itemSelected = parent.getItemAtPosition(position) as Tag
                // A tag name already pending is not added twice. The item is still removed from
                // the suggestion adapter below.
                if (tempTags.isNotEmpty()){
                    val match = tempTags.firstOrNull { it.tag == itemSelected.tag }
                    if ( match == null) {
                        tempTags.add(itemSelected)
                        setChipGroup(view,itemSelected.tag,itemSelected.color,itemSelected,adaptersB)
                    }
                } else {
                    tempTags.add(itemSelected)
                    setChipGroup(view,itemSelected.tag,itemSelected.color,itemSelected,adaptersB)
                }
                adaptersB.removeList(itemSelected)
                taskEditText.setText("")
                checkChipGroup(view)
            }

            // Confirming needs at least one pending chip. Otherwise the dialog stays open.
            view.findViewById<Button>(R.id.taskYes).setOnClickListener {
                if (tempTags.isNotEmpty()){
                    addTag(null)
                    dialogAddTag?.dismiss()
                    setAddTagsGone()
                    keyboardHandle()
                } else {
                    showToast("Tags can not be empty")
                }
            }
            view.findViewById<Button>(R.id.taskNo).setOnClickListener { dialogAddTag?.dismiss() }
            view.findViewById<TextView>(R.id.chipGroupAdd).setOnClickListener {
                val text: String = taskEditText.text.trim().toString()
                if (text.isNotEmpty()){
                    // Typed text that matches a suggestion reuses that Tag, keeping its color, and
                    // removes it from the suggestions. Unmatched text becomes a new Tag with a
                    // random color.
                    val match = popupTag.firstOrNull { it.tag == text }
                    if (match == null){
                        val tempMatch = tempTags.firstOrNull { it.tag == text }
                        if (tempMatch == null){
                            val tag = Tag(text,AppInfo.getRandomColor(),null,null,null,null)
                            tempTags.add(tag)
                            setChipGroup(view,tag.tag,tag.color,tag,adaptersB)
                        }
                    } else {
                        if (tempTags.isNotEmpty()){
                            val matchTemp = tempTags.firstOrNull { it.tag == match.tag }
                            if (matchTemp == null){
                                tempTags.add(match)
                                setChipGroup(view,match.tag,match.color,match,adaptersB)
                            }
                        } else {
                            tempTags.add(match)
                            setChipGroup(view,match.tag,match.color,match,adaptersB)
                        }
                        adaptersB.removeList(match)
                    }
                    taskEditText.setText("")
                    checkChipGroup(view)
                    // Returning here skips the empty-text toast.
                    return@setOnClickListener
                }
                showToast("Text can not be empty")
            }
        }
    }

    private fun setAddTagsGone() {
        findViewById<TextView>(R.id.addTags).visibility = View.GONE
    }
}
