package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.EditProjectPayload
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import kotlinx.android.synthetic.main.dialog_task_filter.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Task board screen. It holds the filter dialog's state in fields, where null means a filter is
 * unset. The filter dialog reads and writes these fields directly.
 */
class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    private var projectId: String? = null
    private var projectImageName: String? = null
    private var dialogFilterProject: AlertDialog? = null
    private var sendProjectName = ""
    private var sendProjectDesc = ""
    private var sendPrivacy: String = ""
    private var sendProjectDueDate = ""

    private var collaborators: ArrayList<Collaborator> = ArrayList()
    private var tags: ArrayList<Tag> = ArrayList()

    /**
     * This decides whether openFilterProject refills the dialog from the saved fields or calls
     * resetFilter instead.
     */
    private var isFiltered = false

    /**
     * When the dialog refills, the due, created and complete date filters are parsed as yyyy-MM-dd
     * text.
     */
    private var filterTitle: String? = null
    internal var filterAssignName: String? = null
    private var filterDateFrom: String? = null
    private var filterDateTo: String? = null
    private var filterCreatedDateFrom: String? = null
    private var filterCreatedDateTo: String? = null
    private var filterCompleteDateFrom: String? = null
    private var filterCompleteDateTo: String? = null
    internal var filterPriorityName: String? = null
    private var filterStatus: String? = null
    private var filterSummary: String? = null

    private var isCalendarView = false

    private var isDueSoon = false
    private var isCreatedToday = false

    /**
     * A blank name stops here with a toast and sends nothing. Otherwise the customer id, token and
     * projectId must be present and numeric. If any is missing, !! throws; if any is not numeric,
     * toInt throws NumberFormatException.
     */
    private fun saveEditedProject() {
        if (sendProjectName == "") {
            Toast.makeText(this, "Please fill project name", Toast.LENGTH_SHORT).show()
        } else {
            // The description is sent as HTML, with line breaks turned into <br>
            val projectDesc = "<p>$sendProjectDesc</p>".replace("\n", "<br>")
            // The arguments are positional, so their order must follow EditProjectPayload's
            // constructor. With sendProjectDesc "a\nb", the description sent is "<p>a<br>b</p>".
            val payload = EditProjectPayload(
                PrefsHelperB.getCusId()!!.toInt(),
                projectDesc,
                sendPrivacy,
                sendProjectName,
                PrefsHelperB.getToken()!!,
                projectId!!.toInt(),
                projectImageName,
                sendProjectDueDate
            )
            presenter.editProject(payload)
            initImageHeader()
        }
    }

    /**
     * The picked file comes back through onActivityResult with request code 15, so that code must
     * match the handler.
     */
    private fun openFilePicker() {
        val mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Intent.EXTRA_MIME_TYPES exists from API 19. From that level the type is the wildcard and
        // the extra narrows the choice to the listed types.
        if (Build.VERSION.SDK_INT >= 19) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            // This drops the trailing separator, giving "image/png|image/jpg|image/jpeg".
            // mimeTypes is never empty, so the length is at least 1 here.
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        startActivityForResult(intent, 15)
    }

    @SuppressLint("InflateParams", "SimpleDateFormat")
    private fun openFilterProject() {
        val dialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_task_filter, null)
        dialogBuilder.setView(dialogView)

        dialogFilterProject = dialogBuilder.create()
        // A window feature has to be requested before the dialog's content is installed, so this
        // must stay ahead of show().
        dialogFilterProject?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The keyboard stays hidden when the dialog opens. When the keyboard does appear, the
        // window pans instead of resizing.
        dialogFilterProject?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        dialogFilterProject?.show()
        setStatusBar(dialogFilterProject)

        if (isFiltered) {
            dialogView.etTitleFilter.setText(filterTitle)
            dialogView.etAssignFilter.setText(filterAssignName)
            dialogView.etPriorityFilter.setText(filterPriorityName)

            showStatusAble(filterStatus, dialogView)

            // Saved filter dates are yyyy-MM-dd. They are shown as dd MMM yyyy, with month names
            // in the app language. parse throws ParseException if a saved value is in any other
            // form.
            val outFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this)))
            val originalFormat = SimpleDateFormat("yyyy-MM-dd")

            if (filterDateFrom != null) {
                val dateFilterFrom = outFormat.format(originalFormat.parse(filterDateFrom))
                dialogView.etDueDateFilterFrom.setText(dateFilterFrom)
            } else {
                dialogView.etDueDateFilterFrom.setText(null)
            }

            if (filterDateTo != null) {
                val dateFilterTo = outFormat.format(originalFormat.parse(filterDateTo))
                dialogView.etDueDateFilterTo.setText(dateFilterTo)
            } else {
                dialogView.etDueDateFilterTo.setText(null)
            }

            if (filterCreatedDateFrom != null) {
                val dateFilterFrom = outFormat.format(originalFormat.parse(filterCreatedDateFrom))
                dialogView.etCreatedDateFilterFrom.setText(dateFilterFrom)
            } else {
                dialogView.etCreatedDateFilterFrom.setText(null)
            }

            if (filterCreatedDateTo != null) {
                val dateFilterTo = outFormat.format(originalFormat.parse(filterCreatedDateTo))
                dialogView.etCreatedDateFilterTo.setText(dateFilterTo)
            } else {
                dialogView.etCreatedDateFilterTo.setText(null)
            }

            if (filterCompleteDateFrom != null) {
                val dateFilterFrom = outFormat.format(originalFormat.parse(filterCompleteDateFrom))
                dialogView.etCompleteDateFilterFrom.setText(dateFilterFrom)
            } else {
                dialogView.etCompleteDateFilterFrom.setText(null)
            }

            if (filterCompleteDateTo != null) {
                val dateFilterTo = outFormat.format(originalFormat.parse(filterCompleteDateTo))
                dialogView.etCompleteDateFilterTo.setText(dateFilterTo)
            } else {
                dialogView.etCompleteDateFilterTo.setText(null)
            }

            // ArrayList.toString gives "[x, y]", and stripping the brackets leaves "x, y". A null
            // u_name appears as "null", and any bracket inside a name is removed too.
            if (!collaborators.isEmpty()) {
                val collaboratorList: ArrayList<String?> = ArrayList()
                for (collaborator in collaborators) {
                    collaboratorList.add(collaborator.u_name)
                }

                dialogView.etCollaboratorFilter.setText(
                    collaboratorList.toString().replace("[", "").replace("]", "")
                )
            }

            if (!tags.isEmpty()) {
                val tagList: ArrayList<String?> = ArrayList()
                for (tag in tags) {
                    tagList.add(tag.tag)
                }

                dialogView.etTagFilter.setText(
                    tagList.toString().replace("[", "").replace("]", "")
                )
            }
            showSummaryAble(filterSummary, dialogView)

            checkSorting(dialogView)

        } else {
            resetFilter()
        }

        // These run after either branch, so they see the restored or the reset values.
        checkDueSoon(dialogView, false)
        checkCreatedToday(dialogView, false)
        checkCompleteToday(dialogView, false)
        checkFilterRemove(dialogView)

        dialogView.etTitleFilter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // An emptied field is stored as null, so the title counts as unset. The remove
                // icons are refreshed on every keystroke.
                filterTitle = if (s.toString() == "") {
                    null
                } else {
                    s.toString()
                }
                checkFilterRemove(dialogView)
            }

        })

        dialogView.etAssignFilter.setOnClickListener { showMemberBottom(dialogView, true) }

        // In calendar view the due-date fields are disabled. No click or remove listeners are
        // attached for the due, created or complete dates.
        if (!isCalendarView) {
            dialogView.etDueDateFilterFrom.isEnabled = true
            dialogView.etDueDateFilterTo.isEnabled = true

            dialogView.etDueDateFilterFrom.setOnClickListener {
                // The manual due-date range and the due soon toggle exclude each other. A date can
                // only be picked once due soon is unchecked.
                if (isDueSoon) {
                    showToast("Please uncheck due soon filter.")
                } else {
                    showDateBottom(dialogView, "from", true)
                }
            }

            dialogView.etDueDateFilterTo.setOnClickListener {
                if (isDueSoon) {
                    showToast("Please uncheck due soon filter.")
                } else {
                    showDateBottom(dialogView, "to", true)
                }
            }

            dialogView.etCreatedDateFilterFrom.setOnClickListener {
                // The same exclusion applies between the created-date range and the created today
                // toggle.
                if (isCreatedToday) {
                    showToast("Please uncheck today filter.")
                } else {
                    showDateBottom(dialogView, "created_from", true)
                }
            }

            dialogView.etCreatedDateFilterTo.setOnClickListener {
                if (isCreatedToday) {
                    showToast("Please uncheck today filter.")
                } else {
                    showDateBottom(dialogView, "created_to", true)
                }
            }

            dialogView.etCompleteDateFilterFrom.setOnClickListener {
                showDateBottom(dialogView, "complete_from", true)
            }

            dialogView.etCompleteDateFilterTo.setOnClickListener {
                showDateBottom(dialogView, "complete_to", true)
            }
        } else {
            dialogView.etDueDateFilterFrom.isEnabled = false
            dialogView.etDueDateFilterTo.isEnabled = false
        }

        dialogView.etPriorityFilter.setOnClickListener { showPriorityBottom(dialogView, true) }

        dialogView.etStsComplete.setOnClickListener {
            showStatusAble("2", dialogView)
            showStatusAble("1", dialogView)
        }

        dialogView.etStsIncomplete.setOnClickListener {
            showStatusAble("1", dialogView)
            showStatusAble("2", dialogView)
        }

        dialogView.etCollaboratorFilter.setOnClickListener {
            showCollaboratorBottom(dialogView, true)
        }

        dialogView.etTagFilter.setOnClickListener {
            showTagBottom(dialogView, true)
        }

        dialogView.etSummaryOverdue.setOnClickListener {
            showSummaryAble("Overdue", dialogView)
            showSummaryAble("Unscheduled", dialogView)
        }

        dialogView.etSummaryUnscheduled.setOnClickListener {
            showSummaryAble("Unscheduled", dialogView)
            showSummaryAble("Overdue", dialogView)
        }

        dialogView.etTitleFilterRemove.setOnClickListener {
            filterTitle = null
            dialogView.etTitleFilter.setText(filterTitle)
            checkFilterRemove(dialogView)
        }

        // Clearing the assignee also empties the collaborators list.
        dialogView.etAssignFilterRemove.setOnClickListener {
            filterAssignName = null

            collaborators.clear()
            dialogView.etAssignFilter.setText(null)
            checkFilterRemove(dialogView)
        }

        if (!isCalendarView) {
            dialogView.etDueDateFilterFromRemove.setOnClickListener {
                filterDateFrom = null
                dialogView.etDueDateFilterFrom.setText(filterDateFrom)
                checkFilterRemove(dialogView)
            }

            dialogView.etDueDateFilterToRemove.setOnClickListener {
                filterDateTo = null
                dialogView.etDueDateFilterTo.setText(filterDateTo)

                checkFilterRemove(dialogView)
            }

            dialogView.etCreatedDateFilterFromRemove.setOnClickListener {
                filterCreatedDateFrom = null
                dialogView.etCreatedDateFilterFrom.setText(filterCreatedDateFrom)

                checkFilterRemove(dialogView)
            }

            dialogView.etCreatedDateFilterToRemove.setOnClickListener {
                filterCreatedDateTo = null
                dialogView.etCreatedDateFilterTo.setText(filterCreatedDateTo)

                checkFilterRemove(dialogView)
            }

            dialogView.etCompleteDateFilterFromRemove.setOnClickListener {
                filterCompleteDateFrom = null
                dialogView.etCompleteDateFilterFrom.setText(filterCompleteDateFrom)

                checkFilterRemove(dialogView)
            }

            dialogView.etCompleteDateFilterToRemove.setOnClickListener {
                filterCompleteDateTo = null
                dialogView.etCompleteDateFilterTo.setText(filterCompleteDateTo)

                checkFilterRemove(dialogView)
            }
        }

        dialogView.etPriorityFilterRemove.setOnClickListener {
            filterPriorityName = null
            dialogView.etPriorityFilter.setText(null)
            checkFilterRemove(dialogView)
        }

        dialogView.etStsFilterRemove.setOnClickListener {
            filterStatus = null
            dialogView.etStsFilter.text = null
            checkFilterRemove(dialogView)
        }

        dialogView.etCollaboratorFilterRemove.setOnClickListener {
            this.collaborators.clear()
            dialogView.etCollaboratorFilter.setText(null)
            checkFilterRemove(dialogView)
        }

        dialogView.etTagFilterRemove.setOnClickListener {
            this.tags.clear()
            dialogView.etTagFilter.setText(null)
            checkFilterRemove(dialogView)
        }

        dialogView.etSummaryFilterRemove.setOnClickListener {
            filterSummary = null
            dialogView.etStsFilter.text = null
            checkFilterRemove(dialogView)
        }

        // The eight sort icons act as one group. A tap flips the tapped icon and deselects the
        // other seven. The sort key is saved through AppInfo whether the tap selected or
        // deselected it.
        dialogView.ivTitleSort.setOnClickListener {
            AppInfo.setFilterSort("title")
            it.isSelected = !it.isSelected
            dialogView.ivAssignSort.isSelected = false
            dialogView.ivDueDateSort.isSelected = false
            dialogView.ivCreatedDateSort.isSelected = false
            dialogView.ivCompleteDateSort.isSelected = false
            dialogView.ivPrioritySort.isSelected = false
            dialogView.ivStatusSort.isSelected = false
            dialogView.ivCollaboratorSort.isSelected = false
        }

        dialogView.ivAssignSort.setOnClickListener {
            AppInfo.setFilterSort("assignment")
            it.isSelected = !it.isSelected
            dialogView.ivTitleSort.isSelected = false
            dialogView.ivDueDateSort.isSelected = false
            dialogView.ivCreatedDateSort.isSelected = false
            dialogView.ivCompleteDateSort.isSelected = false
            dialogView.ivPrioritySort.isSelected = false
            dialogView.ivStatusSort.isSelected = false
            dialogView.ivCollaboratorSort.isSelected = false
        }

        dialogView.ivDueDateSort.setOnClickListener {
            AppInfo.setFilterSort("due_date")
            it.isSelected = !it.isSelected
            dialogView.ivTitleSort.isSelected = false
            dialogView.ivAssignSort.isSelected = false
            dialogView.ivCreatedDateSort.isSelected = false
            dialogView.ivCompleteDateSort.isSelected = false
            dialogView.ivPrioritySort.isSelected = false
            dialogView.ivStatusSort.isSelected = false
            dialogView.ivCollaboratorSort.isSelected = false
        }

        dialogView.ivCreatedDateSort.setOnClickListener {
            AppInfo.setFilterSort("created_date")
            it.isSelected = !it.isSelected
            dialogView.ivTitleSort.isSelected = false
            dialogView.ivAssignSort.isSelected = false
            dialogView.ivDueDateSort.isSelected = false
            dialogView.ivCompleteDateSort.isSelected = false
            dialogView.ivPrioritySort.isSelected = false
            dialogView.ivStatusSort.isSelected = false
            dialogView.ivCollaboratorSort.isSelected = false
        }

        dialogView.ivCompleteDateSort.setOnClickListener {
            AppInfo.setFilterSort("complete_date")
            it.isSelected = !it.isSelected
            dialogView.ivTitleSort.isSelected = false
            dialogView.ivAssignSort.isSelected = false
            dialogView.ivDueDateSort.isSelected = false
            dialogView.ivCreatedDateSort.isSelected = false
            dialogView.ivPrioritySort.isSelected = false
            dialogView.ivStatusSort.isSelected = false
            dialogView.ivCollaboratorSort.isSelected = false
        }

        dialogView.ivPrioritySort.setOnClickListener {
            AppInfo.setFilterSort("priority")
            it.isSelected = !it.isSelected
            dialogView.ivTitleSort.isSelected = false
            dialogView.ivAssignSort.isSelected = false
            dialogView.ivDueDateSort.isSelected = false
            dialogView.ivCreatedDateSort.isSelected = false
            dialogView.ivCompleteDateSort.isSelected = false
            dialogView.ivStatusSort.isSelected = false
            dialogView.ivCollaboratorSort.isSelected = false
        }

        dialogView.ivStatusSort.setOnClickListener {
            AppInfo.setFilterSort("status")
            it.isSelected = !it.isSelected
            dialogView.ivTitleSort.isSelected = false
            dialogView.ivAssignSort.isSelected = false
            dialogView.ivDueDateSort.isSelected = false
            dialogView.ivCreatedDateSort.isSelected = false
            dialogView.ivCompleteDateSort.isSelected = false
            dialogView.ivPrioritySort.isSelected = false
            dialogView.ivCollaboratorSort.isSelected = false
        }

        dialogView.ivCollaboratorSort.setOnClickListener {
            AppInfo.setFilterSort("collaborator")
            it.isSelected = !it.isSelected
            dialogView.ivTitleSort.isSelected = false
            dialogView.ivAssignSort.isSelected = false
            dialogView.ivDueDateSort.isSelected = false
            dialogView.ivCreatedDateSort.isSelected = false
            dialogView.ivCompleteDateSort.isSelected = false
            dialogView.ivPrioritySort.isSelected = false
            dialogView.ivStatusSort.isSelected = false
        }

        if (!isCalendarView) {
            // Due soon and created today exclude each other. Turning either on or off clears the
            // other's flag and icon.
            dialogView.ivDueSoonBtn.setOnClickListener {
                it.isSelected = !it.isSelected
                isDueSoon = it.isSelected

                if (it.isSelected) {
                    var outFormat: SimpleDateFormat
                    var currentTg = ""
                    outFormat =
                        SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this)))

                    val c = Calendar.getInstance()

                    // This moves c forward by the number of days in the current month. In a 30-day
                    // month, for example, it adds 30 days. monthEnd and dayNow are read from c
                    // after this shift, while the year is read from a fresh Calendar.
                    c.add(Calendar.DATE, c.getActualMaximum(Calendar.DATE));

                    val monthEnd: Int = c.get(Calendar.MONTH) + 1
                    val dayNow = c.get(Calendar.DAY_OF_MONTH)
                    val monthNow: String = if (AppInfo.getLanguage(this) == "en") {
                        SimpleDateFormat("MMMM", Locale.ENGLISH).format(Calendar.getInstance().time)
                    } else {
                        SimpleDateFormat("MMMM", Locale("ms")).format(Calendar.getInstance().time)
                    }

                    val yearNow = Calendar.getInstance().get(Calendar.YEAR)

                    // The pattern contains only digits and spaces, which SimpleDateFormat copies
                    // as literal text. format() therefore returns this string whatever time is
                    // passed. With dayNow 7 and monthEnd 4, it yields "7 04 " followed by the
                    // year. Only the month gets a leading zero.
                    if (monthEnd < 10) {
                        outFormat = SimpleDateFormat("$dayNow 0$monthEnd $yearNow", Locale("ms"))
                        currentTg = outFormat.format(Calendar.getInstance().time)
                    } else {
                        outFormat = SimpleDateFormat("$dayNow $monthEnd $yearNow", Locale("ms"))
                        currentTg = outFormat.format(Calendar.getInstance().time)
                    }
                    dialogView.etDueDateFilterFrom.setText(currentTg)
                    dialogView.etDueDateFilterTo.setText(currentTg)
                    // outFormat is still the literal-digit pattern, so both filter values receive
                    // the same text as the fields.
                    filterDateFrom = outFormat.format(Date())
                    filterDateTo = outFormat.format(Date())
                }

                isCreatedToday = false
                dialogView.ivCreatedTodayBtn.isSelected = false

                isCalendarView = false
                checkFilterRemove(dialogView)
            }

            dialogView.ivCreatedTodayBtn.setOnClickListener {
                it.isSelected = !it.isSelected
                isCreatedToday = it.isSelected
                if (it.isSelected) {
                    var outFormat: SimpleDateFormat
                    var dayTg: String
                    if (AppInfo.getLanguage(this) == "en") {
                        outFormat = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                        dayTg = ""
                    } else {
                        outFormat = SimpleDateFormat("dd MM yyyy", Locale("ms"))
                        dayTg = ""
                    }

                    val cal: Calendar = Calendar.getInstance()
                    cal.add(Calendar.DATE, -0)

                    val day: Int = cal.get(Calendar.DAY_OF_MONTH)
                    val month: Int = cal.get(Calendar.MONTH) + 1

                    val year: Int = cal.get(Calendar.YEAR)

                    val monthNow: String = if (AppInfo.getLanguage(this) == "en") {
                        SimpleDateFormat("MMMM", Locale.ENGLISH).format(Calendar.getInstance().time)
                    } else {
                        SimpleDateFormat("MMMM", Locale("ms")).format(Calendar.getInstance().time)
                    }

                    // This uses the same literal-digit pattern as the due soon branch. Day 7 in
                    // month 4 shows as "7 04 " followed by the year.
                    if (month < 10) {
                        outFormat =
                            SimpleDateFormat("$day 0$month $year", Locale(AppInfo.getLanguage(this)))
                        dayTg = outFormat.format(Calendar.getInstance().time)
                    } else {
                        outFormat =
                            SimpleDateFormat("$day $month $year", Locale(AppInfo.getLanguage(this)))
                        dayTg = outFormat.format(Calendar.getInstance().time)
                    }

                    dialogView.etCreatedDateFilterFrom.setText(dayTg)
                    dialogView.etCreatedDateFilterTo.setText(dayTg)
                    // The fields show the literal day-month-year text, but the stored filter
                    // values are today's date in yyyy-MM-dd.
                    filterCreatedDateFrom =
                        SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(this))).format(
                            Date()
                        )
                    filterCreatedDateTo =
                        SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(this))).format(
                            Date()
                        )
                }

                isDueSoon = false
                dialogView.ivDueSoonBtn.isSelected = false

                checkFilterRemove(dialogView)
            }

            // Complete today clears the due soon flag and icon. It leaves created today untouched.
            dialogView.ivCompleteTodayBtn.setOnClickListener {
                it.isSelected = !it.isSelected
                isCompleteToday = it.isSelected
                if (it.isSelected) {
                    var outFormat: SimpleDateFormat
                    var dayTg: String
                    if (AppInfo.getLanguage(this) == "en") {
                        outFormat = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                        dayTg = ""
                    } else {
                        outFormat = SimpleDateFormat("dd MM yyyy", Locale("ms"))
                        dayTg = ""
                    }

                    val cal: Calendar = Calendar.getInstance()
                    cal.add(Calendar.DATE, -0)

                    val day: Int = cal.get(Calendar.DAY_OF_MONTH)
                    val month: Int = cal.get(Calendar.MONTH) + 1

                    val year: Int = cal.get(Calendar.YEAR)

                    val monthNow: String = if (AppInfo.getLanguage(this) == "en") {
                        SimpleDateFormat("MMMM", Locale.ENGLISH).format(Calendar.getInstance().time)
                    } else {
                        SimpleDateFormat("MMMM", Locale("ms")).format(Calendar.getInstance().time)
                    }

                    if (month < 10) {
                        outFormat =
                            SimpleDateFormat("$day 0$month $year", Locale(AppInfo.getLanguage(this)))
                        dayTg = outFormat.format(Calendar.getInstance().time)
                    } else {
                        outFormat =
                            SimpleDateFormat("$day $month $year", Locale(AppInfo.getLanguage(this)))
                        dayTg = outFormat.format(Calendar.getInstance().time)
                    }

                    dialogView.etCompleteDateFilterFrom.setText(dayTg)
                    dialogView.etCompleteDateFilterTo.setText(dayTg)
                    // As with created today, the stored values are today's date in yyyy-MM-dd,
                    // while the fields show the literal text.
                    filterCompleteDateFrom =
                        SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(this))).format(
                            Date()
                        )
                    filterCompleteDateTo =
                        SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(this))).format(
                            Date()
                        )
                }

                isDueSoon = false
                dialogView.ivDueSoonBtn.isSelected = false

                checkFilterRemove(dialogView)
            }
        }

        // This sets the assignee, due-date and priority filters to empty strings, not null, and
        // empties tags before closing. The other filter fields keep their values.
        dialogView.findViewById<LinearLayout>(R.id.filterNo).setOnClickListener {
            filterAssignName = ""
            filterDateFrom = ""
            filterDateTo = ""
            filterPriorityName = ""

            tags.clear()

            dialogFilterProject!!.dismiss()
        }

        // resetFilter runs before dismiss, so the fields are cleared by the time the dialog
        // closes.
        dialogView.filterReset.setOnClickListener {
            resetFilter()
            dialogFilterProject!!.dismiss()
        }

        // Values are read back from the field text, so an empty field is stored as "" rather than
        // null.
        dialogView.filterYes.setOnClickListener {
            filterTitle = dialogView.etTitleFilter.text.toString()
            filterAssignName = dialogView.etAssignFilter.text.toString()

            // In calendar view the date fields are not read, so the previous date filters stay as
            // they were.
            if (!isCalendarView) {
                filterDateFrom = dialogView.etDueDateFilterFrom.text.toString()
                filterDateTo = dialogView.etDueDateFilterTo.text.toString()

                filterCreatedDateFrom = dialogView.etCreatedDateFilterFrom.text.toString()
                filterCreatedDateTo = dialogView.etCreatedDateFilterTo.text.toString()

                filterCompleteDateFrom = dialogView.etCompleteDateFilterFrom.text.toString()
                filterCompleteDateTo = dialogView.etCompleteDateFilterTo.text.toString()
            }

            filterPriorityName = dialogView.etPriorityFilter.text.toString()

            isStatusCompleted = isStatusUncompleted && isStatusCompleted
            checkFilterRemove(dialogView)
            dialogFilterProject!!.dismiss()
        }
    }

}
