package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.CompleteMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StoreCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.task.UploadImageProjectResponse
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.Utility
import com.google.gson.Gson
import com.woxthebox.draglistview.BoardView
import java.text.SimpleDateFormat
import java.util.Date

/**
 * View side of TaskContract: the presenter is built with this activity at construction, and each
 * resolve method handles one server result, mostly showing messageDetail on failure.
 */
class TaskBoardActivity : AppCompatActivity(), TaskContract.View,
    OnStartDragListener {

    private var boards: ArrayList<TaskBoard> = ArrayList()
    private val presenter: TaskPresenter = TaskPresenter(this)
    /**
     * Holds the item being added until the server returns its id in resolveAddActivity.
     */
    private var sendAddItem: TaskItem? = null

    private lateinit var coverImageBtn: RelativeLayout;
    private lateinit var coverImageFill: RelativeLayout;

    var mBoardView: BoardView? = null
    private var projectId: String? = null

    private var displayStartDate: String? = null
    private var displayEndDate: String? = null
    private var dateStart: String? = null
    private var dateEnd: String? = null

    private var sendProjectCover: String = ""
    private var projectImageName: String? = null

    /**
     * Compared with "end" in resolveAddActivity to pick the target board.
     */
    private var isEndAdd: String = ""

    @SuppressLint("SimpleDateFormat")
    override fun resolveAddActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            // When isEndAdd is "end" the new activity goes to the first board, otherwise to the
            // column focused in mBoardView; focusedColumn must index into boards or this lookup
            // throws.
            var it = if (isEndAdd == "end") {
                boards[0].boardId
            } else boards[mBoardView?.focusedColumn!!].boardId
            // The add call only yields an id, so the remaining fields follow in an edit built from
            // sendAddItem; sendAddItem, projectId, token and cusId must be set, and projectId and
            // cusId must be numeric, or this throws.
            var editAct = EditActivityPayload(
                PrefsHelperB.token!!,
                PrefsHelperB.cusId!!.toInt(),
                it,
                response.id,
                sendAddItem!!.taskName,
                sendAddItem!!.taskPriority,
                sendAddItem!!.assignedId,
                sendAddItem!!.assignedName,
                sendAddItem!!.assignedImage,
                sendAddItem!!.taskDesc,
                dateEnd,
                projectId!!.toInt(),
                "N",
                dateStart,
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date())
            )

            ": " + Gson().toJson(editAct)

            presenter.editActivity(editAct, true)
        } else if (response.message_detail != null) {
            // A failure without message_detail is dropped with no message.
            showOK(response.message_detail, "error")
        }
    }

    override fun resolveAddColumn(response: CommonResponse) {
        if (response.responseCode == 200) {
            // Column changes reload the full project detail rather than patching boards locally.
            getProjectDetail("cleared")
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveAddComment(response: StoreCommentResponse) {
        super.resolveAddComment(response)
    }

    override fun resolveAddFileActivity(response: LeaveUploadResponse?) {
        super.resolveAddFileActivity(response)
    }

    override fun resolveAddImageProject(response: UploadImageProjectResponse, fileName: String) {
        super.resolveAddImageProject(response, fileName)
    }

    override fun resolveAddMember(response: CommonResponse) {
        super.resolveAddMember(response)
    }

    override fun resolveAddProject(response: CommonResponse) {
        super.resolveAddProject(response)
    }

    override fun resolveAddTag(response: CommonResponse) {
        super.resolveAddTag(response)
    }

    override fun resolveCompleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            // Completing, deleting or editing an activity each refresh the completion message.
            getCompleteMessage()
        } else if (response.message_detail != null) {
            showOK(response.message_detail, "error")
        }
    }

    @SuppressLint("SetTextI18n")
    override fun resolveCompleteMessage(response: CompleteMessageResponse) {
        if (response.response_code == 200) {
            if (response.data.created_task_today > 0) {
                findViewById<TextView>(R.id.created_task_text).visibility = View.VISIBLE
                var wordtoSpan = SpannableString("We have created ${response.data.created_task_today} tasks today")

                // The count is highlighted at its first occurrence in the text; for 3 in "We have
                // created 3 tasks today" that gives start 16 and end 17.
                val start =
                    wordtoSpan.indexOf(response.data.created_task_today.toString(), 0, false)
                val end = start + response.data.created_task_today.toString().length

                wordtoSpan.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.orange)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                wordtoSpan.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                findViewById<TextView>(R.id.created_task_text).text = wordtoSpan
                // Tapping shows the whole line as plain text in an alert.
                findViewById<TextView>(R.id.created_task_text).setOnClickListener {
                    Utility().alert(this, (it as TextView).text.toString())
                }
            } else {
                findViewById<TextView>(R.id.created_task_text).visibility = View.GONE
            }

            if (response.data.other_complete_today > 0) {
                findViewById<TextView>(R.id.other_complete_text).visibility = View.VISIBLE
                var wordtoSpan = SpannableString(response.data.other_message)

                // other_message must contain the count as digits; otherwise indexOf returns -1 and
                // setSpan rejects the negative start.
                val start =
                    wordtoSpan.indexOf(response.data.other_complete_today.toString(), 0, false)
                val end = start + response.data.other_complete_today.toString().length

                wordtoSpan.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.green)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                wordtoSpan.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.other_complete_text).text = wordtoSpan
                findViewById<TextView>(R.id.other_complete_text).setOnClickListener {
                    Utility().alert(this, (it as TextView).text.toString())
                }
            } else if (response.data.self_message == "") {
                if (response.data.other_complete_date != "") {
                    findViewById<TextView>(R.id.other_complete_text).visibility = View.VISIBLE

                    // If the date cannot be parsed the suffix is empty, indexOf finds it at 0 and
                    // the span is empty, so the message shows with nothing highlighted.
                    var otherDateEndMessage = DateUtils.parse(
                        response.data.other_complete_date,
                        "yyyy-MM-dd", "EEE, dd MMM yyyy"
                    )?:""

                    var wordtoSpan =
                        SpannableString(response.data.other_message + otherDateEndMessage)

                    // The search starts at 0, so if the date text already appears inside the
                    // message, that earlier copy is highlighted instead of the appended one.
                    val start =
                        wordtoSpan.indexOf(otherDateEndMessage, 0, false)
                    val end = start + otherDateEndMessage.length

                    wordtoSpan.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.yellow_stroke)),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    wordtoSpan.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )

                    findViewById<TextView>(R.id.other_complete_text).text = wordtoSpan
                    findViewById<TextView>(R.id.other_complete_text).setOnClickListener {
                        Utility().alert(this, (it as TextView).text.toString())
                    }
                } else {
                    findViewById<TextView>(R.id.other_complete_text).visibility = View.GONE
                }
            } else {
                findViewById<TextView>(R.id.other_complete_text).visibility = View.GONE
            }

            if (response.data.self_complete_today > 0) {
                findViewById<TextView>(R.id.self_complete_text).visibility = View.VISIBLE
                // self_message must contain self_complete_today as digits, for the same reason as
                // the other counts.
                var wordtoSpan = SpannableString(response.data.self_message)

                val start =
                    wordtoSpan.indexOf(response.data.self_complete_today.toString(), 0, false)
                val end = start + response.data.self_complete_today.toString().length

                wordtoSpan.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.green)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                wordtoSpan.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.self_complete_text).text = wordtoSpan
                findViewById<TextView>(R.id.self_complete_text).setOnClickListener {
                    Utility().alert(this, (it as TextView).text.toString())
                }
            } else if (response.data.self_message != "") {
                // For this exact text the self line shows other_complete_date instead of
                // self_complete_date, and with no date the whole self_complete_wrapper is hidden,
                // not just the text.
                if (response.data.other_message == "Last task completed on ") {
                    if (response.data.other_complete_date != "") {
                        findViewById<TextView>(R.id.self_complete_text).visibility = View.VISIBLE

                        var selfDateEndMessage = DateUtils.parse(
                            response.data.other_complete_date,
                            "yyyy-MM-dd", "EEE, dd MMM yyyy"
                        )?:""

                        var wordtoSpan =
                            SpannableString(response.data.other_message + selfDateEndMessage)

                        val start =
                            wordtoSpan.indexOf(selfDateEndMessage, 0, false)
                        val end = start + selfDateEndMessage.length

                        wordtoSpan.setSpan(
                            ForegroundColorSpan(resources.getColor(R.color.yellow_stroke)),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        wordtoSpan.setSpan(
                            StyleSpan(Typeface.BOLD),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )

                        findViewById<TextView>(R.id.self_complete_text).text = wordtoSpan
                        // Unlike the other lines, the alert shows only the message, without the
                        // date.
                        findViewById<TextView>(R.id.self_complete_text).setOnClickListener {
                            Utility().alert(this, response.data.other_message)
                        }
                    } else {
                        findViewById<HorizontalScrollView>(R.id.self_complete_wrapper).visibility = View.GONE
                    }
                } else {
                    findViewById<TextView>(R.id.self_complete_text).visibility = View.VISIBLE
                    var selfDateEndMessage = DateUtils.parse(
                        response.data.self_complete_date,
                        "yyyy-MM-dd", "EEE, dd MMM yyyy"
                    )?:""

                    var wordtoSpan =
                        SpannableString(response.data.self_message + selfDateEndMessage)

                    val start =
                        wordtoSpan.indexOf(selfDateEndMessage, 0, false)
                    val end = start + selfDateEndMessage.length

                    wordtoSpan.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.yellow_stroke)),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    wordtoSpan.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )

                    findViewById<TextView>(R.id.self_complete_text).text = wordtoSpan
                    findViewById<TextView>(R.id.self_complete_text).setOnClickListener {
                        Utility().alert(this, response.data.self_message)
                    }
                }
            } else findViewById<TextView>(R.id.self_complete_text).visibility = View.GONE
        } else {
            // Unlike the other handlers, a failure here always reports the code and message.
            showOK("${response.response_code}: ${response.message}", "error")
        }
    }

    override fun resolveCopyTaskProject(response: CommonResponse) {
        super.resolveCopyTaskProject(response)
    }

    override fun resolveDeleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            getCompleteMessage()
        } else if (response.message_detail != null) {
            showOK(response.message_detail, "error")
        }
    }

    override fun resolveDeleteColumn(response: CommonResponse) {
        if (response.responseCode == 200) {
            getProjectDetail("cleared")
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveDeleteComment(response: CommonResponse) {
        super.resolveDeleteComment(response)
    }

    override fun resolveDeleteDiscussion(response: CommonResponse) {
        super.resolveDeleteDiscussion(response)
    }

    override fun resolveDeleteFileActivity(response: CommonResponse) {
        super.resolveDeleteFileActivity(response)
    }

    override fun resolveDeleteFileDiscussion(response: CommonResponse) {
        super.resolveDeleteFileDiscussion(response)
    }

    /**
     * Only a 200 resets the cover; any other result leaves the image and stored names as they are,
     * with no message.
     */
    override fun resolveDeleteImageProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            coverImageBtn.visibility = View.VISIBLE
            coverImageFill.visibility = View.GONE

            sendProjectCover = ""
            // Cleared to an empty string, not null.
            projectImageName = ""

            initImageHeader()
        }
    }

    override fun resolveDeleteMember(response: CommonResponse) {
        super.resolveDeleteMember(response)
    }

    override fun resolveDeleteProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            // A success without messageDetail shows nothing.
            if (response.messageDetail != null) {
                showOK(response.messageDetail!!, "delete_project")
            }
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveDuplicateActivity(response: CommonResponse) {
        when (response.responseCode) {
            200 -> {

            }
            else -> {
            }
        }
    }

    override fun resolveEditActivity(response: AddEditActivityResponse) {
        // Picked dates are cleared before the result is checked, so even a failed edit leaves the
        // next add or edit without dates.
        displayStartDate = null
        dateStart = null
        displayEndDate = null
        dateEnd = null

        if (response.response_code == 200) {
            getCompleteMessage()
        } else if (response.message_detail != null) {
            showOK(response.message_detail, "error")
        }
    }

    override fun resolveEditColumn(response: CommonResponse) {
        if (response.responseCode == 200) {
            getProjectDetail("cleared")
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveEditImageProject(response: UploadImageProjectResponse, path: String) {
        // The cover and file name change only on a 200; initImageHeader runs before
        // projectImageName takes the new file name.
        if (response.response_code == 200) {
            setImageCover(path)
            initImageHeader()
            projectImageName = response.file_name
        }
    }

    override fun resolveEditMember(response: CommonResponse) {
        super.resolveEditMember(response)
    }

    override fun resolveEditProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            if (response.messageDetail != null) {
                showOK(response.messageDetail!!, "edit_project")
            }
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveFavoriteProject(response: CommonResponse) {
        super.resolveFavoriteProject(response)
    }

}
