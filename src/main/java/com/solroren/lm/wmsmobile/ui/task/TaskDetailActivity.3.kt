package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityFile
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

// This file holds part of TaskDetailActivity: it loads the task fields from the launching intent,
// wires the screen's buttons and keyboard handling, and builds the dialogs for subtasks, other
// projects and deletion. Members used here that other parts of the class declare:
//   private fun addTag(tag: Tag)
//   private fun completeTaskUpdate()
//   private fun copyTaskProject()
//   private fun initAssigedImage(value: String?)
//   private fun initAssigedName(value: String?)
//   private fun deleteTaskAfterDelay()
//   private fun deleteMessageCommentAfterDelay()
//   private fun deleteOtherCommentAfterDelay()
//   private fun onDeleteDialogFirstButton(view: View)
//   private fun openFilePicker(tag: Int)
//   private fun openLinkDialog()
//   private fun openMoreDialog()
//   private fun openTaskTitleDialog()
//   private fun sendComment()
//   private fun setAddSubtask(view: View)
//   private fun setCompleteTask()
//   private fun setDescriptionTask()
//   private fun setPriorityTask()
//   private fun setSpinnerProject()
//   private fun showMemberBottom()
//   private fun showRangeDateBottom()
//   fun getPosition(): Int?
//   fun getPresenter(): TaskPresenter
//   fun getProjectId(): Int?
//   fun getSendCommentType(): String?
//   fun getSendFileId(): Int?
//   fun getTaskIdVal(): Int?
//   override fun onBackPressed()
//   fun setTaskDesc(taskDesc: String?)
//   override fun showToast(message: String)
class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
	private var keyboardIsOpen = false
	var isLoadingSpinner = false
	var projectId: Int? = null
	private var columnId: Int? = null
	private var assignedId: Int? = null
	private var spinnerProject: Spinner? = null
	private var spinnerColumn: Spinner? = null
	private var taskNameVal: String? = null
	private var taskCodeVal: String? = null
	private var columnName: String? = null
	private var taskPriorityVal: Int? = null
	private var taskDueDateVal: String? = null
	private var taskStartDateVal: String? = null
	private var projectNameVal: String? = null
	private var taskStatusVal: String? = null
	var sendCommentType: String? = null
	private var dialogAddSubTask: AlertDialog? = null
	private var dialogOtherProject: AlertDialog? = null
	private var dialogDelete: AlertDialog? = null
	private var members: ArrayList<TaskMember> = arrayListOf()
	private var tagFind: Tag? = null
	private var titleSubtask = ""
	
	// Pads the detail wrapper so its content stays above the soft keyboard.
	private fun adjustPaddingForKeyboard(window: Window?, root: LinearLayout) {
		val r = Rect()
		window?.decorView?.getWindowVisibleDisplayFrame(r)
		
		// The visible frame's bottom plus top is compared with the root height, so a positive gap
		// means the keyboard is covering part of the screen. For example, a root height of 2000
		// with a frame top of 60 and bottom of 1200 gives dh = 740. That is padded as 740 plus
		// 220dp. A gap of exactly zero leaves the padding unchanged.
		val dh = root.height - (r.bottom + r.top)
		
		when {
			dh > 0 -> findViewById<LinearLayout>(R.id.detail_wrapper_2).setPadding(0, 0, 0, dh + AppInfo.dpToPx(this, 220f))
			dh < 0 -> findViewById<LinearLayout>(R.id.detail_wrapper_2).setPadding(0, 0, 0, AppInfo.dpToPx(this, 200f))
		}
	}
	
	private fun initColumnName(value: String?) {
		columnName = value
		findViewById<TextView>(R.id.taskColumn).text = columnName
	}
	
	private fun initMembers(value: String?) {
		// Clearing first keeps a repeated load from duplicating members. Each member is rebuilt
		// with all three flags false.
		members.clear()
		val gson = Gson()
		// A missing "projectMember" extra throws here.
		val jsonTask = value!!
		
		val taskList = gson.fromJson<ArrayList<TaskMember>>(jsonTask, object : TypeToken<ArrayList<TaskMember>>() {}.type)
		
		taskList.forEach {
			members.add(TaskMember(it.memberId, it.memberName, it.memberEmail, it.memberPhoto, it.memberType, false, false, false))
		}
	}
	
	private fun initProjectNameVal(value: String?) {
		projectNameVal = value
		findViewById<TextView>(R.id.taskProject).text = projectNameVal
	}
	
	private fun initSetData() {
		// A missing int extra reads as 0, not null.
		projectId = intent?.getIntExtra("projectId", 0)
		columnId = intent?.getIntExtra("columnId", 0)
		assignedId = intent?.getIntExtra("assignedId", 0)
		initColumnName(intent?.getStringExtra("columnName"))
		initTaskNameVal(intent?.getStringExtra("taskName"))
		initTaskStatusVal(intent?.getStringExtra("taskStatus"))
		initTaskPriorityVal(intent?.getIntExtra("taskPriority", 0))
		initAssigedImage(intent?.getStringExtra("assigedImage"))
		initTaskDueDateVal(intent?.getStringExtra("taskDueDate"), intent?.getStringExtra("taskStartDate"))
		initAssigedName(intent?.getStringExtra("assigedName"))
		initTaskDesc(intent?.getStringExtra("taskDesc"))
		initMembers(intent?.getStringExtra("projectMember"))
	}
	
	private fun initTaskCodeVal(value: String?) {
		taskCodeVal = value
		findViewById<TextView>(R.id.taskCode).text = taskCodeVal
	}
	
	private fun initTaskDesc(value: String?) {
		if (value != null) {
			// A null value leaves taskDesc and the shown description untouched. Paragraph tags
			// become line breaks, so "<p>a</p><p>b</p>" becomes "a<br>b".
			taskDesc = if (value != "") {
				value.replace("</p><p>", "<br>").replace("<p>", "").replace("</p>", "")
			} else ""
			setDescriptionTask()
		}
	}
	
	private fun initTaskDueDateVal(valuedueDate: String?, valuestartDate: String?) {
		taskDueDateVal = valuedueDate
		taskStartDateVal = valuestartDate
		// These sentinel values and the empty string all mean no date was set, and either one
		// alone shows "No Due Date".
		if ((taskStartDateVal != "0001-01-01") && (taskStartDateVal != "0001-01-01T00:00:00Z") && (taskStartDateVal != "") && (taskDueDateVal != "0001-01-01") && (taskDueDateVal != "0001-01-01T00:00:00Z") && (taskDueDateVal != "")) {
			// The ISO form with a trailing Z is tried first. Any exception falls back to the
			// "yyyy-MM-dd HH:mm:ss" form, and a failure there is not caught.
			try {
				taskStartDateVal = AppInfo.getLocalTime(taskStartDateVal!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
				val defStart = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(this)))
				val dateStartDefault = defStart.parse(taskStartDateVal)
				
				taskDueDateVal = AppInfo.getLocalTime(taskDueDateVal!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
				val defEnd = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(this)))
				val dateEndDefault = defEnd.parse(taskDueDateVal)
				
				val displayMonthStart = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this))).format(dateStartDefault)
				val displayMonthEnd = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this))).format(dateEndDefault)
				
				// When start and end format to the same minute, only one value is shown instead of
				// a range.
				findViewById<TextView>(R.id.taskDueDate).text = if (displayMonthStart != displayMonthEnd) "$displayMonthStart - $displayMonthEnd" else displayMonthEnd
			} catch (e: Exception) {
				taskStartDateVal = AppInfo.getLocalTime(taskStartDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
				val defStart = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this)))
				val dateStartDefault = defStart.parse(taskStartDateVal)
				
				taskDueDateVal = AppInfo.getLocalTime(taskDueDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
				val defEnd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this)))
				val dateEndDefault = defEnd.parse(taskDueDateVal)
				
				val displayMonthStart = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this))).format(dateStartDefault)
				val displayMonthEnd = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this))).format(dateEndDefault)
				
				findViewById<TextView>(R.id.taskDueDate).text = if (displayMonthStart != displayMonthEnd) "$displayMonthStart - $displayMonthEnd" else displayMonthEnd
			}
		} else {
			findViewById<TextView>(R.id.taskDueDate).text = "No Due Date"
		}
	}
	
	private fun initTaskNameVal(value: String?) {
		taskNameVal = value
		findViewById<TextView>(R.id.taskTitle).text = taskNameVal
	}
	
	private fun initTaskPriorityVal(value: Int?) {
		taskPriorityVal = value
		setPriorityTask()
	}
	
	private fun initTaskStatusVal(value: String?) {
		taskStatusVal = value
		setCompleteTask()
	}
	
	private fun keyboardHandle() {
		val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		// Both branches make the same call, and it flips the keyboard's current state whatever
		// keyboardIsOpen holds.
		if (keyboardIsOpen) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
		} else {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
		}
	}
	
	@SuppressLint("RestrictedApi")
	private fun openAddSubtask() {
		// This is reset so a new subtask dialog never starts with the previous title.
		titleSubtask = ""
		val alertDialogBuilder = AlertDialog.Builder(this)
		val view = layoutInflater.inflate(R.layout.dialog_task_add, null)
		
		setAddSubtask(view)
		
		// setView with spacing is a restricted API, which is why the lint warning is suppressed.
		// The spacing is 30/20 px per side.
		alertDialogBuilder.setView(view, 30, 20, 30, 20)
		dialogAddSubTask = alertDialogBuilder.create()
		dialogAddSubTask?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		// Back presses and outside touches do not close this dialog.
		dialogAddSubTask?.setCancelable(false)
		dialogAddSubTask?.show()
	}
	
	@SuppressLint("RestrictedApi", "InflateParams")
	private fun openAddToOtherProjectDialog() {
		val alertDialogBuilder = AlertDialog.Builder(this)
		val view = layoutInflater.inflate(R.layout.dialog_copy_task_to_other_project, null)
		
		val relativeShare = view.findViewById<Button>(R.id.relative_share)
		val taskName = view.findViewById<TextView>(R.id.tv_task_name)
		spinnerProject = view.findViewById(R.id.spinnerProject)
		// The spinner fields are replaced each time, so they refer to the views of the dialog now
		// open.
		spinnerColumn = view.findViewById(R.id.spinnerColumn)
		
		alertDialogBuilder.setView(view, 30, 20, 30, 20)
		dialogOtherProject = alertDialogBuilder.create()
		dialogOtherProject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialogOtherProject?.show()
		
		setSpinnerProject()
		
		taskName.text = taskNameVal
		
		relativeShare.setOnClickListener { v ->
			dialogOtherProject?.dismiss()
			
			// The dialog is already closed at this point. While spinner data is loading, nothing
			// is copied and the dialog must be opened again.
			if (!isLoadingSpinner) {
				copyTaskProject()
			} else {
				showToast("Data fetching, please wait...")
			}
		}
	}
	
	private fun openCamera() {
		val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
		// Every capture writes to the same temp.jpg, overwriting the previous one.
		val f = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg")
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		// getUriForFile throws unless this authority and path are declared for the FileProvider.
		i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.applicationContext, "com.solroren.lm.wmsmobile_file", f))
		// The result arrives with request code 0.
		startActivityForResult(i, 0)
	}
	
	@SuppressLint("RestrictedApi")
	private fun openDeleteDialog(options: String) {
		val alertDialogBuilder = AlertDialog.Builder(this)
		val view = layoutInflater.inflate(R.layout.dialog_delete, null)
		val firstButton = view.findViewById<Button>(R.id.firstButton)
		val secondButton = view.findViewById<Button>(R.id.secondButton)
		
		alertDialogBuilder.setView(view, 30, 20, 30, 20)
		dialogDelete = alertDialogBuilder.create()
		dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialogDelete?.show()
		
		// The second button is the confirm path, and the first is handled separately.
		firstButton.setOnClickListener { v -> onDeleteDialogFirstButton(v) }
		
		secondButton.setOnClickListener { v ->
			dialogDelete?.dismiss()
			
			// An unrecognised option only dismisses the dialog.
			when (options) {
				"delete_task" -> {
					val intent = Intent()
					intent.putExtra("position", position)
					// Result code 9 carries the task's list position back to the caller.
					setResult(9, intent)
					// This runs 100 ms later, after the dialog dismiss has been issued.
					Handler().postDelayed({ deleteTaskAfterDelay() }, 100)
				}
				
				"delete_file" -> {
					Handler().postDelayed({
						// Every value is forced non-null inside the posted runnable, so an unset
						// one throws there rather than at the click. cusId must also be a numeric
						// string.
						val payload = DeleteActivityFile(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), sendFileId!!, taskIdVal!!, projectId!!)
						presenter.deleteFileActivity(payload)
					}, 100)
				}
				
				"delete_comment" -> {
					// Any type other than "MESSAGE" takes the other-comment path. A null type
					// throws.
					if (sendCommentType!! == "MESSAGE") {
						Handler().postDelayed({ deleteMessageCommentAfterDelay() }, 100)
					} else {
						Handler().postDelayed({ deleteOtherCommentAfterDelay() }, 100)
					}
				}
				
				"delete_tag" -> {
					// The tag deletion goes through addTag with the found tag, with no delay, and
					// nothing happens when no tag was found.
					if (tagFind != null)
						addTag(tagFind!!)
				}
			}
		}
	}
}
