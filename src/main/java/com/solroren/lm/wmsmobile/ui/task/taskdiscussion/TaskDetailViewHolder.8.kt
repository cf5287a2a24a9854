package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_response.task.Column
import com.solroren.lm.wmsmobile.ui.task.TaskColumnAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskCommentAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskMemberAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import jp.wasabeef.richeditor.RichEditor
import java.util.Calendar

class TaskDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {

	companion object {
		/**
		 * Indexed 0..11 like Calendar.MONTH; the month picker displays these by index.
		 */
		private val Months = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
	}

	private lateinit var bottomColumnDialog: BottomSheetDialog
	private lateinit var bottomMemberDialog: BottomSheetDialog
	private var dialogDesc: AlertDialog? = null
	private var mActivity: Activity? = null
	var taskDesc: String? = null
	private lateinit var memberAdapter: TaskMemberAdapter
	private lateinit var members: ArrayList<TaskMember>
	private lateinit var histories: ArrayList<TaskComment>
	private lateinit var historyAdapter: TaskCommentAdapter
	private lateinit var columnsAdapter: TaskColumnAdapter
	private lateinit var columns: ArrayList<Column>

	private fun showColumnBottom() {
		val b: View = itemView ?: return
		val mActivity = this.mActivity ?: return

		var view: View = mActivity.layoutInflater.inflate(R.layout.dialog_list_search, null)
		bottomColumnDialog = BottomSheetDialog(view.context)
		bottomColumnDialog.setContentView(view)
		bottomColumnDialog.show()
		bottomColumnDialog.setCancelable(false)
		bottomColumnDialog.setCanceledOnTouchOutside(true)

		view.findViewById<EditText>(R.id.search_text).visibility = View.GONE
		view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
		view.findViewById<RecyclerView>(R.id.rv_list).adapter = columnsAdapter
		// The selected column is matched by the title currently shown on the card, and
		// positionSelected depends on it.
		columnsAdapter.setList(columns, b.findViewById<TextView>(R.id.taskColumn).text.toString())
		columnsAdapter.setOnItemClickListener(object:TaskColumnAdapter.OnItemClickListener{
			override fun onClickItem(view: View, item: Column, position: Int) {
				// columnId must be updated before submitMoveActivity so the move targets the
				// chosen column.
				columnId = item.id
				initColumnName(item.title)
				submitMoveActivity()
				bottomColumnDialog.dismiss()
			}
		})
		// Runs after setList so positionSelected reflects the current column.
		view.findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(columnsAdapter.positionSelected)
	}

	private fun showDescriptionDialog() {
		if (itemView == null) return
		val mActivity = mActivity ?: return
		var firstLoad = true
		val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
		val view: View = mActivity.layoutInflater.inflate(R.layout.dialog_description, null)
		// Starts as the current description, so saving without typing keeps the existing text;
		// empty when there is none.
		var sendDesc = taskDesc ?: ""

		view.findViewById<RichEditor>(R.id.description_text).html = taskDesc
		view.findViewById<RichEditor>(R.id.description_text).setOnTextChangeListener(RichEditor.OnTextChangeListener {
			sendDesc = it.toString()
		})
		view.findViewById<RichEditor>(R.id.description_text).setOnInitialLoadListener{ isReady ->
			if (isReady && firstLoad) {
				// Cleared on the first ready callback, so the keyboard is toggled only once even
				// if the editor reports loading again. A second toggle would hide it.
				firstLoad = false
				val inputManager: InputMethodManager = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
			}
		}
		view.findViewById<RichEditor>(R.id.description_text).focusEditor()

		// Let the dialog window take focus so the keyboard can reach the editor
		view.post(Runnable {
			// Posted because dialogDesc is only assigned further down this method; by the time the
			// runnable runs, the dialog has been created.
			dialogDesc?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
		})

		view.findViewById<LinearLayout>(R.id.mEditorBold).setOnClickListener {
			view.findViewById<RichEditor>(R.id.description_text).setBold()
		}
		view.findViewById<LinearLayout>(R.id.mEditorItalic).setOnClickListener {
			view.findViewById<RichEditor>(R.id.description_text).setItalic()
		}
		view.findViewById<LinearLayout>(R.id.mEditorUnderline).setOnClickListener {
			view.findViewById<RichEditor>(R.id.description_text).setUnderline()
		}
		view.findViewById<LinearLayout>(R.id.mEditorStrike).setOnClickListener {
			view.findViewById<RichEditor>(R.id.description_text).setStrikeThrough()
		}
		view.findViewById<LinearLayout>(R.id.mEditorBullet).setOnClickListener {
			view.findViewById<RichEditor>(R.id.description_text).setBullets()
		}
		view.findViewById<LinearLayout>(R.id.mEditorNumber).setOnClickListener {
			view.findViewById<RichEditor>(R.id.description_text).setNumbers()
		}

		view.findViewById<TextView>(R.id.save_desc_btn).setOnClickListener {
			// Stored trimmed before it is submitted and displayed.
			taskDesc = sendDesc.trim()
			submitEditActivity()
			setDescriptionTask()
			dialogDesc?.dismiss()
			keyboardHandle()
		}
		view.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
			dialogDesc?.dismiss()
		}
		builder.setView(view)
		dialogDesc = builder.create()

		// Window features must be requested before show() installs the dialog content.
		dialogDesc?.requestWindowFeature(Window.FEATURE_NO_TITLE)
		// The keyboard stays hidden when the window opens and is shown by the initial-load
		// listener once the editor is ready. ADJUST_RESIZE shrinks the window above the keyboard.
		dialogDesc?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
		dialogDesc?.show()
		setStatusBar(dialogDesc)
	}

	private fun showMemberBottom() {
		val b: View = itemView ?: return
		val mActivity = this.mActivity ?: return
		var view: View = mActivity.layoutInflater.inflate(R.layout.dialog_list_search, null)
		bottomMemberDialog = BottomSheetDialog(view.context)
		bottomMemberDialog.setContentView(view)
		bottomMemberDialog.show()
		bottomMemberDialog.setCancelable(false)
		bottomMemberDialog.setCanceledOnTouchOutside(true)
		view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
		view.findViewById<RecyclerView>(R.id.rv_list).adapter = memberAdapter
		// Clears every member's more flag each time the sheet opens.
		members.forEach {
			it.setMore(false)
		}
		// Sorting is skipped for an empty or single-member list.
		if (members.size > 1) members.sortWith(MemberComparator())
		memberAdapter.setList(members, assigedName)
		memberAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener{
			override fun onClickItem(view: View, item: TaskMember, position: Int) {
				assigedName = item.memberName
				b.findViewById<TextView>(R.id.assignName).text = assigedName
				setImageAssigned(item.memberPhoto)
				// assignedId is set before submitEditActivity so the edit carries the new
				// assignee.
				assignedId = item.memberId
				submitEditActivity()
				bottomMemberDialog.dismiss()
			}
			override fun onClickMore(view: View, item: TaskMember, position: Int) {}
		})
		// Scrolls only after setList has marked the current assignee.
		view.findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(memberAdapter.positionSelected)
		view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
	            // Filters the member list on every keystroke.
	            memberAdapter.getFilter(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
	}

	/**
	 * currMonth is a zero-based month index; currYear should lie within startYear..endYear, which
	 * bound the year picker inclusively.
	 */
	private fun showMonthYearDialog(startYear: Int, endYear: Int, viewDateRange: View, currMonth: Int, currYear: Int) {
		if (itemView == null) return
		val mActivity = this.mActivity ?: return
		val builder = AlertDialog.Builder(mActivity, R.style.ActionThemeDialog)
		val view = mActivity.layoutInflater.inflate(R.layout.dialog_month_picker, null)

		val picker_month = view.findViewById<NumberPicker>(R.id.picker_month)
		val picker_year = view.findViewById<NumberPicker>(R.id.picker_year)
		val btnCancel = view.findViewById<RelativeLayout>(R.id.relative_cancel)
		val btnChoose = view.findViewById<RelativeLayout>(R.id.relative_choose)

		var calendar = Calendar.getInstance()

		val font = Typeface.createFromAsset(mActivity.assets, "fonts/OpenSans-Regular.ttf")
		picker_month.typeface = font
		picker_year.typeface = font
		// Indices 0..11 match both the Months array and the zero-based Calendar month used when
		// the date is chosen.
		picker_month.minValue = 0
		picker_month.maxValue = Months.size - 1
		picker_month.wrapSelectorWheel = true
		picker_month.displayedValues = Months
		picker_month.value = currMonth
		picker_month.setFormatter { index -> Months[index] }
		picker_year.minValue = startYear
		picker_year.maxValue = endYear
		picker_year.value = currYear

		builder.setView(view)
		val dialog = builder.create()
		dialog.show()

		btnChoose.setOnClickListener {
			// A fresh instance, so only year, month and day are taken from the pickers and the
			// time of day is the current one.
			calendar = Calendar.getInstance()
			// Day 28 exists in every month, so this date never rolls over into the following
			// month, whatever month is picked.
			calendar.set(picker_year.value, picker_month.value, 28)
			val date = calendar.time
			viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).scrollToDate(date)
			dialog.dismiss()
		}
		btnCancel.setOnClickListener {
			dialog.dismiss()
		}
	}

	private fun showMoreHistory() {
		val b: View = itemView ?: return
		val mActivity = this.mActivity ?: return
		// Hides the show-more link, then hands the adapter the full history list.
		b.findViewById<TextView>(R.id.taskHistoryShowMore).visibility = View.GONE
		historyAdapter.setList(histories)
	}
}
