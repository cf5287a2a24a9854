package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_payload.DuplicatePayload
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Screen for a project's task board. The send* fields hold the project detail that the edit dialog
 * reads on open and writes back as the user edits.
 */
class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    private var dialogDuplicate: AlertDialog? = null

    private var dialogEditProject: AlertDialog? = null
    private var projectId: String? = null
    private lateinit var bottomDateDialog: BottomSheetDialog

    private lateinit var coverImageBtn: RelativeLayout
    private lateinit var coverImageFill: RelativeLayout
    private lateinit var coverImage: ImageView
    private lateinit var coverImageChange: LinearLayout
    private lateinit var coverImageRemove: LinearLayout

    private var summaryAll: Int? = null
    private var summaryComplete: Int? = null
    private var summaryIncomplete: Int? = null
    private var summaryOverdue: Int? = null
    private var projectOwnerName: String? = null
    private var sendPrivacy = ""
    private var sendProjectName = ""
    private var sendProjectCover = ""
    private var sendProjectDesc = ""
    private var sendProjectDueDate = ""


    /**
     * Asks for confirmation before duplicating a task. Only the OK button starts the request.
     */
    @SuppressLint("RestrictedApi")
    private fun openDuplicateTask(item: TaskItem) {

        val dialogBuilder = AlertDialog.Builder(this)

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_approve, null)

        val cancelButton = dialogView.findViewById<Button>(R.id.btnCancel)
        val approveButton = dialogView.findViewById<Button>(R.id.btnOk)
        val content = dialogView.findViewById<TextView>(R.id.content)

        content.text = getString(R.string.alert_duplicate)


        // This setView overload with spacing is restricted API, which is why RestrictedApi is
        // suppressed. It pads the custom layout inside the dialog.
        dialogBuilder.setView(dialogView, 30, 20, 30, 20)
        dialogDuplicate = dialogBuilder.create()
        // A transparent window lets the layout's own background show instead of the default dialog
        // frame.
        dialogDuplicate?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Back and outside taps do nothing, so the dialog closes only through its buttons.
        dialogDuplicate?.setCancelable(false)
        dialogDuplicate?.show()

        cancelButton.setOnClickListener {
            dialogDuplicate?.cancel()
        }

        approveButton.setOnClickListener{
            dialogDuplicate?.dismiss()

            val token = PrefsHelperB.token

            // The request is sent only when both token and cusId are stored; otherwise approving
            // does nothing. parseInt throws if cusId is not numeric.
            token?.let { tokenNonNull ->
                PrefsHelperB.cusId?.let { cusIdNonNull ->
                    val duplicatePayload = DuplicatePayload(
                        Integer.parseInt(cusIdNonNull),
                        item.taskId,
                        tokenNonNull,
                        projectId
                    )
                    presenter.duplicateActivity(duplicatePayload)
                }
            }

        }
    }

    /**
     * Full-screen project detail dialog. Admins can edit and submit; other roles see it read-only.
     */
    @SuppressLint("RestrictedApi", "InflateParams", "SetTextI18n")
    private fun openEditProject() {
        val dialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = layoutInflater
        val v = inflater.inflate(R.layout.dialog_add_project, null)

        val headerTitle = v.findViewById<TextView>(R.id.tv_detail_title)
        val publicBtn = v.findViewById<LinearLayout>(R.id.public_wrapper)
        val privateBtn = v.findViewById<LinearLayout>(R.id.private_wrapper)
        val projectName = v.findViewById<EditText>(R.id.etProjectName)
        val projectDesc = v.findViewById<EditText>(R.id.etDescription)
        val projectOwnerWrapper = v.findViewById<LinearLayout>(R.id.ownerWrapper)
        val projectOwner = v.findViewById<TextView>(R.id.tvProjectOwner)
        val addProjectSubmit = v.findViewById<Button>(R.id.add_project_submit)
        val summaryCompleteTxt = v.findViewById<TextView>(R.id.ivComplete)
        val summaryIncompleteTxt = v.findViewById<TextView>(R.id.ivInComplete)
        val summaryOverdueTxt = v.findViewById<TextView>(R.id.ivOverdue)
        val summaryAllTxt = v.findViewById<TextView>(R.id.ivTotal)

        coverImageBtn = v.findViewById(R.id.cover_image_wrapper)
        coverImageFill = v.findViewById(R.id.cover_image_fill_wrapper)
        coverImage = v.findViewById(R.id.cover_image_fill)
        coverImageChange = v.findViewById(R.id.cover_image_change)
        coverImageRemove = v.findViewById(R.id.cover_image_remove)
        coverImageWrapper = v.findViewById(R.id.cover_image_wrapper_all)


        dialogBuilder.setView(v)
        dialogEditProject = dialogBuilder.create()
        // A window feature must be requested before the dialog's content is created, so this has
        // to come before show().
        dialogEditProject?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The keyboard stays hidden on open, and the window pans rather than resizes when it
        // appears.
        dialogEditProject?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        dialogEditProject?.show()

        setStatusBar(dialogEditProject)

        headerTitle.text = getString(R.string.project_detail)
        addProjectSubmit.text = getString(R.string.update)

        // Highlights the current sendPrivacy choice.
        checkPrivacy(v)

        // set name
        sendProjectName = sendProjectName
        projectName.setText(sendProjectName)
        // Places the cursor at the end of the existing name.
        projectName.setSelection(sendProjectName.length)

        // cover image
        sendProjectCover = sendProjectCover
        setImageCover(sendProjectCover)

        // set project desc
        sendProjectDesc = sendProjectDesc

        // Raw newlines would collapse in HTML, so they become <br> before parsing. The rendered,
        // trimmed text then replaces sendProjectDesc, so a submit sends plain text rather than
        // markup.
        val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                sendProjectDesc.trim().replace("\n", "<br>"),
                Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
            ).trim()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(sendProjectDesc.trim().replace("\n", "<br>")).trim()
        }

        projectDesc.setText(text)
        sendProjectDesc = text.toString()

        // set duedate
        sendProjectDueDate = sendProjectDueDate

        // An empty value or the zero timestamp counts as no deadline, and sendProjectDueDate is
        // cleared to "".
        if (sendProjectDueDate.isNotEmpty() && sendProjectDueDate != "0001-01-01T00:00:00Z") {

            // The stored value is yyyy-MM-dd; the field shows dd MMMM yyyy.
            val dateTime =
                DateUtils.parse(sendProjectDueDate, "yyyy-MM-dd", "dd MMMM yyyy")
            v.findViewById<EditText>(R.id.et_deadline).setText(dateTime, TextView.BufferType.EDITABLE)
            sendProjectDueDate = sendProjectDueDate
        } else {
            sendProjectDueDate = ""
        }

        projectOwner.text = projectOwnerName
        // A null summary leaves the layout's default text in place.
        summaryAll?.let { item -> summaryAllTxt.text = item.toString() }
        summaryComplete?.let { item -> summaryCompleteTxt.text = item.toString() }
        summaryIncomplete?.let { item -> summaryIncompleteTxt.text = item.toString() }
        summaryOverdue?.let { item -> summaryOverdueTxt.text = item.toString() }



        v.findViewById<TextView>(R.id.iv_deadline).visibility = View.VISIBLE
        v.findViewById<LinearLayout>(R.id.ll_deadline_wrapper).visibility = View.VISIBLE
        projectOwnerWrapper.visibility = View.VISIBLE

        coverImageWrapper.visibility = View.VISIBLE


        v.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            dialogEditProject?.dismiss()
        }

        v.findViewById<EditText>(R.id.et_deadline).setOnClickListener {
            val dialogView = layoutInflater.inflate(R.layout.dialog_date_leave, null)
            val dialog = BottomSheetDialog(dialogView.context)
            bottomDateDialog = dialog

            dialog.setContentView(dialogView)
            dialog.show()


            // Uses the app language locale so month names match the text already shown in the
            // deadline field.
            val lang = AppInfo.getLanguage(this)
            val initDateInfo = SimpleDateFormat("dd MMMM yyyy", Locale(lang))
            val initNormalDate = SimpleDateFormat("yyyy-MM-dd", Locale(lang))

            val date = v.findViewById<EditText>(R.id.et_deadline).text.toString()

            // preselect the calendar with the deadline already shown
            if (date.trim().isNotEmpty() && date.trim() != "0001-01-01T00:00:00Z") {
                // If the shown text can't be parsed back, the calendar keeps its default day.
                val convertInitialDate = DateUtils.parse(date.trim(), "dd MMMM yyyy", "yyyy-MM-dd")

                var calendarSet: Calendar
                if (convertInitialDate != null) {
                    val explodeDate = convertInitialDate.split("-")
                    val yearExplode = Integer.parseInt(explodeDate[0])
                    val monthExplode = Integer.parseInt(explodeDate[1])
                    val dayExplode = Integer.parseInt(explodeDate[2])

                    calendarSet = Calendar.getInstance()
                    calendarSet.set(Calendar.YEAR, yearExplode)
                    // Calendar months are zero-based, so month 3 is stored as 2.
                    calendarSet.set(Calendar.MONTH, monthExplode - 1)
                    calendarSet.set(Calendar.DAY_OF_MONTH, dayExplode)
                    val milliTime = calendarSet.timeInMillis

                    dialogView.findViewById<CalendarView>(R.id.calendarLeave).setDate(
                        milliTime,
                        true,
                        true
                    )
                }
            }

            dialogView.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { view, year, monthOfYear, dayOfMonth ->

                val mLeaveDateBase2 =
                    year.toString() + "-" + (if (monthOfYear + 1 < 10) "0" + (monthOfYear + 1) else (monthOfYear + 1).toString()) + "-" + dayOfMonth

                // Stored before parsing, so the raw picked value is kept even if formatting fails.
                sendProjectDueDate = mLeaveDateBase2

                val dateFind =
                    initNormalDate.parse(mLeaveDateBase2)

                if (dateFind != null) {
                    v.findViewById<EditText>(R.id.et_deadline).setText(
                        initDateInfo.format(dateFind),
                        TextView.BufferType.EDITABLE
                    )
                }

                // Picking a day closes the sheet immediately.
                bottomDateDialog.dismiss()

            }
        }

        val getProjectTemp = PrefsHelperB.taskProjectRoleTemp
        // Only the ADMIN role gets editing, cover actions and submit.
        if(getProjectTemp == "ADMIN") {

            addProjectSubmit.visibility = View.VISIBLE
            projectName.isFocusable = true
            projectName.isFocusableInTouchMode = true
            projectDesc.isFocusable = true
            projectDesc.isFocusableInTouchMode = true

            coverImageChange.visibility = View.VISIBLE
            coverImageRemove.visibility = View.VISIBLE


            coverImageBtn.setOnClickListener {
                // Clears any earlier task position before picking, so it does not carry over into
                // this pick.
                taskPositionTemp = null
                startDialogGalleryCamera()
            }

            coverImageChange.setOnClickListener {
                taskPositionTemp = null
                startDialogGalleryCamera()
            }

            coverImageRemove.setOnClickListener {
                openDeleteDialog("delete_project_image")
            }


            projectName.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Kept in sync on every keystroke, so a submit reads the current text without
                // querying the view.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val searchText = s.toString()
                    sendProjectName = searchText

                }
            })

            projectDesc.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val searchText = s.toString()
                    sendProjectDesc = searchText

                }
            })


            // Records the choice, then redraws the highlight.
            publicBtn.setOnClickListener {
                sendPrivacy = "PUBLIC"
                checkPrivacy(v)

            }

            privateBtn.setOnClickListener {
                sendPrivacy = "PRIVATE"
                checkPrivacy(v)
            }

            addProjectSubmit.setOnClickListener {
                openEditProjectSubmit(it)
            }

        } else {
            addProjectSubmit.visibility = View.GONE
            projectName.isFocusable = false
            projectName.isFocusableInTouchMode = false
            projectDesc.isFocusable = false
            projectDesc.isFocusableInTouchMode = false
            // A disabled field takes no clicks, so the date picker can't open for non-admins.
            v.findViewById<EditText>(R.id.et_deadline).isEnabled = false

            coverImageChange.visibility = View.GONE
            coverImageRemove.visibility = View.GONE
        }

    }

}
