package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityFile
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.LikeDeleteCommentPayload
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Most actions here need mActivity. While it is null, the dialogs, pickers and image viewer do
 * nothing.
 */
class TaskDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {
    private var mActivity: Activity? = null

    private var dialogDelete: AlertDialog? = null

    private var dialogEditBoard: AlertDialog? = null

    private var dialogLink: AlertDialog? = null

    private lateinit var bottomMoreDialog: BottomSheetDialog

    var sendCommentType: String? = null
    private var tagFind: Tag? = null

    /**
     * cancel() also fires any cancel listener, unlike dismiss().
     */
    private fun cancelDeleteDialog(holder: TaskDetailViewHolder, view: View) {
        holder.dialogDelete?.cancel()
    }

    /**
     * Closes the confirmation first, then runs the action picked by tag. Every server call is
     * posted 100 ms after the dismissal. The !! reads throw if the token, the customer id or the
     * needed ids are null, and a non-numeric cusId throws on toInt().
     */
    private fun confirmDelete(holder: TaskDetailViewHolder, tag: String, view: View) {
        holder.dialogDelete?.dismiss()
        when (tag) {
            "delete_file" -> {
                Handler().postDelayed({
                    val payload = DeleteActivityFile(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), holder.sendFileId!!, holder.taskIdVal!!, holder.projectId!!)
                    holder.presenter.deleteFileActivity(payload)
                }, 100L)
            }
            "delete_task" -> {
                // The activity's result is set to code 9 with the item position before the delete
                // request is posted. The caller receives it only when the activity finishes.
                val returnIntent = Intent()
                returnIntent.putExtra("position", holder.position_2)
                holder.mActivity?.setResult(9, returnIntent)
                Handler().postDelayed({
                    val payload = DeleteActivityPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), holder.projectId!!, holder.taskIdVal!!, holder.columnId!!)
                    holder.presenter.deleteActivity(payload)
                }, 100L)
            }
            "delete_comment" -> {
                // sendCommentType must be set before a "delete_comment" confirmation. "MESSAGE"
                // goes through deleteComment. Any other value is deleted as a file, with the
                // comment id passed as the file id.
                val sendCommentType = holder.sendCommentType!!
                if (sendCommentType == "MESSAGE") {
                    Handler().postDelayed({
                        val payload = LikeDeleteCommentPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), holder.sendCommentId!!, holder.projectId!!)
                        holder.presenter.deleteComment(payload)
                    }, 100L)
                } else {
                    Handler().postDelayed({
                        val payload = DeleteActivityFile(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), holder.sendCommentId!!, holder.taskIdVal!!, holder.projectId!!)
                        holder.presenter.deleteFileActivity(payload)
                    }, 100L)
                }
            }
            "delete_tag" -> {
                // Passes the stored tag to addTag. If tagFind is null, nothing happens.
                holder.tagFind?.let { holder.addTag(it) }
            }
        }
    }

    /**
     * A tag of 0 asks for images, and any other value asks for documents. Several files may be
     * picked, and the result comes back to the activity under request code 126.
     */
    private fun openFilePicker(tag: Int) {
        if (itemView != null) {
            val mActivity = mActivity
            if (mActivity != null) {
                val intent: Intent

                intent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Files.getContentUri("internal"))
                intent.addCategory(Intent.CATEGORY_OPENABLE)

                val mimeTypes = if (tag == 0) {
                    arrayOf("image/png", "image/jpg", "image/jpeg")
                } else {
                    arrayOf("application/pdf",
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                        "application/vnd.ms-powerpoint",
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                        "application/zip",
                        "text/plain")
                }

                // From KitKat on, the intent gets a broad type and EXTRA_MIME_TYPES limits the
                // choices. Older builds get all types joined in one string, e.g.
                // "image/png|image/jpg|image/jpeg". The substring drops the trailing "|", which is
                // safe because both arrays are non-empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (tag == 0) {
                        intent.type = "image/*"
                    } else {
                        intent.type = "application/octet-stream"
                    }
                    if (mimeTypes.isNotEmpty()) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    }
                } else {
                    val mimeTypesStr = StringBuilder()
                    for (mimeType in mimeTypes) {
                        mimeTypesStr.append(mimeType).append("|")
                    }
                    intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                // 126 must match the request code the activity checks in onActivityResult.
                mActivity.startActivityForResult(intent, 126)
            }
        }
    }

    private fun openImageDialog(url: String) {
        val mActivity = mActivity
        if (mActivity != null) {
            val intent = Intent(mActivity, LeaveAttachmentImage::class.java)
            intent.putExtra("URL_IMAGE", url)
            mActivity.startActivity(intent)
            // Passing 0 for both animations shows the image screen with no transition.
            mActivity.overridePendingTransition(0, 0)
        }
    }

    @SuppressLint("RestrictedApi", "InflateParams")
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun openLinkDialog() {
        if (itemView != null) {
            val mActivity = mActivity
            if (mActivity != null) {
                val builder = AlertDialog.Builder(mActivity)

                val inflater: LayoutInflater = mActivity.layoutInflater
                val dialogLayout: View = inflater.inflate(R.layout.dialog_add_link, null)
                val btnLink = dialogLayout.findViewById<Button>(R.id.btn_add_link)
                val linkName = dialogLayout.findViewById<EditText>(R.id.et_link_name)
                val linkUrl = dialogLayout.findViewById<EditText>(R.id.et_link_url)

                with(builder) {
                    setView(dialogLayout, 30, 20, 30, 20)
                }

                dialogLink = builder.create()
                dialogLink?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogLink?.show()

                // The listener is set before requestFocus so the first focus also opens the
                // keyboard. post() defers the request until the view can take input.
                linkUrl.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
                    linkUrl.post {
                        val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(linkUrl, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                linkUrl.requestFocus()

                btnLink.setOnClickListener {
                    val name: String = linkUrl.text.toString().trim()
                    val url: String = linkName.text.toString().trim()
                    if (name != "") {
                        // if link is filled
                        dialogLink?.dismiss()
                        dialogLink = null
                    } else {
                        // if empty just show toast
                        val msg = mActivity.getString(R.string.link_cant_empty)
                        showToast(msg)
                    }

                }
            }
        }
    }


    private fun openMoreDialog() {
        val mActivity = mActivity
        if (mActivity != null) {
            val view = mActivity.layoutInflater.inflate(R.layout.dialog_task_more, null)

            // A new sheet is built and assigned on every open, so the listeners always refer to
            // the current view.
            bottomMoreDialog = BottomSheetDialog(view.context)
            bottomMoreDialog.setContentView(view)

            bottomMoreDialog.show()

            view.findViewById<RelativeLayout>(R.id.btnDuplicate).setOnClickListener {
                bottomMoreDialog.dismiss()
                mClickListener.onTapDuplicate(itemView, theItem, position_2)
            }

            // The delete confirmation opens 100 ms after the sheet is dismissed, so it appears
            // once the sheet has started closing.
            view.findViewById<RelativeLayout>(R.id.btnDelete).setOnClickListener {
                bottomMoreDialog.dismiss()
                Handler().postDelayed({
                    openDeleteDialog("delete_task")
                }, 100)
            }
        }
    }

    @SuppressLint("RestrictedApi", "InflateParams")
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun openTaskTitleDialog() {
        val itemView = itemView
        if (itemView != null) {
            val mActivity = mActivity
            if (mActivity != null) {
                val builder = AlertDialog.Builder(mActivity)

                val inflater: LayoutInflater = mActivity.layoutInflater
                val dialogLayout: View = inflater.inflate(R.layout.dialog_task_board_edit, null)
                val btnNo = dialogLayout.findViewById<Button>(R.id.boardNo)
                val btnYes = dialogLayout.findViewById<Button>(R.id.boardYes)
                val editText = dialogLayout.findViewById<EditText>(R.id.boardEditText)
                val linearLayoutRemove = dialogLayout.findViewById<LinearLayout>(R.id.boardRemove)

                val title = dialogLayout.findViewById<TextView>(R.id.boardDialogTitle)
                val remaining = dialogLayout.findViewById<TextView>(R.id.boardDialogRemaining)

                title.text = mActivity.getString(R.string.task_title)
                editText.setText(itemView.findViewById<TextView>(R.id.taskTitle).text)
                // Shows 255 minus the current title length, e.g. a 40-character title reads "( 215
                // remaining )".
                remaining.text = "Maximum 255 characters ( ${255 - itemView.findViewById<TextView>(R.id.taskTitle).text.length} remaining )"
                // Places the cursor after the prefilled title.
                editText.setSelection(itemView.findViewById<TextView>(R.id.taskTitle).text.length)

                // This dialog only edits the title, so the remove option is hidden.
                linearLayoutRemove.visibility = View.GONE

                // keeps the remaining character count in sync with the input
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // A null Editable counts as empty and shows 255 remaining.
                        remaining.text = "Maximum 255 characters ( ${255 - (s?.length ?: 0)} remaining )"
                    }
                })

                with(builder) {
                    setView(dialogLayout, 30, 20, 30, 20)
                }

                dialogEditBoard = builder.create()
                dialogEditBoard?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogEditBoard?.show()

                btnYes.setOnClickListener {
                    // Blank or whitespace-only input is rejected with a toast, and the dialog
                    // stays open.
                    if (editText.text.toString().trim() != "") {
                        itemView.findViewById<TextView>(R.id.taskTitle).text = editText.text.toString().trim()
                        // taskNameVal is updated before submitEditActivity is called, and the
                        // dialog closes only after that call.
                        taskNameVal = editText.text.toString().trim()
                        submitEditActivity()
                        dialogEditBoard?.dismiss()
                        keyboardHandle()
                    } else {
                        Toast.makeText(mActivity, "Text can not be empty", Toast.LENGTH_SHORT).show()
                    }
                }

                btnNo.setOnClickListener {
                    dialogEditBoard?.dismiss()
                }
            }
        }
    }

}
