package com.solroren.lm.wmsmobile.ui.overtime.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_event.FilterOvertimeEvent
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.overtime.AttachmentOvertime
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.shawnlin.numberpicker.NumberPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    companion object {
        private val DayTypes = arrayOf("AM","PM")
        private val HourTypes = arrayOf("01","02","03","04","05","06","07","08","09","10","11","12")
        /**
         * Shared by every instance of this fragment. Being a set, it ignores repeated adds, so it
         * holds exactly 60 minute labels however often initPicker runs.
         */
        private val TimeTypes = linkedSetOf<String>()

        fun newInstance() =
            OvertimeListWaitingFragment().apply {
            }

    }

    lateinit var mActivity: Activity

    private lateinit var bottomSheetDialog : BottomSheetDialog

    private var addEtStartTime : EditText? = null
    private var startTimeHour = 0
    private var startTimeMinute = 0
    /**
     * The hour is stored in 12-hour form (1..12). The type is the index into DayTypes (0 = "AM", 1
     * = "PM"). These are raw picker values, kept so the picker can be reopened at the same
     * position.
     */
    private var startTimeType = 0

    private var addEtEndTime : EditText? = null
    private var endTimeHour = 0
    private var endTimeMinute = 0
    private var endTimeType = 0

    private var currSnapshots : HashMap<String, *>? = null
    private var currDate = HashMap<String, Int>()

    private var rvEditOvt : RecyclerView? = null
    private var attachmentAdd = ArrayList<AttachmentAnnouncement>()
    private var attachmentEdit = ArrayList<AttachmentAnnouncement>()
    private var attchEditAdapter = TaskAttchAdapter()
    private var attachmentDelete = ArrayList<AttachmentOvertime>()
    private var attachmentTemp = emptyList<AttachmentOvertime>()

    private lateinit var overtime : Overtime

    @SuppressLint("SetTextI18n")
    private fun initButtons(v: View, tag : String) {
        v.findViewById<Button>(R.id.picker_choose).setOnClickListener { _ ->

            val _typeTime = v.findViewById<NumberPicker>(R.id.picker_daytype).value
            val _hourTime = toHourString(v.findViewById<NumberPicker>(R.id.picker_hour).value, _typeTime)
            val _minuteTime = toMinuteString(v.findViewById<NumberPicker>(R.id.picker_minute).value)

            if(tag == "start"){
                // The raw picker values are stored rather than the formatted text, so
                // initValuePicker can restore them directly.
                startTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                startTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                startTimeType = _typeTime
                addEtStartTime!!.setText("$_hourTime:$_minuteTime")
            }else{
                endTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                endTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                endTimeType = _typeTime
                addEtEndTime!!.setText("$_hourTime:$_minuteTime")
            }

            bottomSheetDialog.dismiss()
        }

        v.findViewById<Button>(R.id.option_1_btn).setOnClickListener { _ -> selectOpt(v, "op1") }
        v.findViewById<Button>(R.id.option_2_btn).setOnClickListener { _ -> selectOpt(v, "op2") }
        v.findViewById<Button>(R.id.option_3_btn).setOnClickListener { _ -> selectOpt(v, "op3") }
        v.findViewById<Button>(R.id.option_4_btn).setOnClickListener { _ -> selectOpt(v, "op4") }
    }

    private fun initAttachmentRvEdit() {
        // The lists are emptied before the adapter is bound, so a reopened edit dialog starts with
        // no pending adds or deletes.
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()
        rvEditOvt?.layoutManager = LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
        rvEditOvt?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)
        attchEditAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener{
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                // If no uploaded attachment matches, the item is treated as newly added and only
                // dropped from attachmentAdd.
                attachmentEdit.remove(item)
                // Already uploaded attachments are queued for deletion; new ones are just dropped
                val attDelete = attachmentTemp.find { find -> find.file_name == item.file_name_real }
                if(attDelete != null){
                    attachmentDelete.add(attDelete)
                }else{
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }
        })
        checkAttachmentEdit()
    }

    private fun initDateNow(v : View) {
        val _hour = java.util.Date().hours
        val _minute = java.util.Date().minutes
        val testTime = "$_hour and $_minute"
        // Converts the 24-hour clock to the picker's 12-hour form. For example, 15 gives type 1,
        // hour 3; 9 gives type 0, hour 9. Hours 1..12 keep their value with type 0, and 0 becomes
        // hour 12 with type 1.
        if(_hour <= 12 && _hour != 0){
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
            v.findViewById<NumberPicker>(R.id.picker_hour).value = _hour
        }else{
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
            v.findViewById<NumberPicker>(R.id.picker_hour).value = if(_hour!=0){
                when(_hour){
                    13 ->{1}
                    14 ->{2}
                    15 ->{3}
                    16 ->{4}
                    17 ->{5}
                    18 ->{6}
                    19 ->{7}
                    20 ->{8}
                    21 ->{9}
                    22 ->{10}
                    23 ->{11}
                    else -> {0}
                }
            }else{
                12
            }
        }
        v.findViewById<NumberPicker>(R.id.picker_minute).value = _minute
    }

    private fun initEndTimeEdit(v : View) {

        // Expects "HH:mm" text: the first two characters are the hour and the last two the minute.
        // Empty or non-numeric text throws NumberFormatException. For example, "18:05" gives type
        // 1, hour 6, minute 5.
        val startHour = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString().take(2).toInt()
        val startMinute = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString().takeLast(2).toInt()

        // Uses the same 24-to-12-hour mapping as initDateNow.
        if(startHour <= 12 && startHour != 0){
            endTimeType = 0
            endTimeHour = startHour
        }else{
            endTimeType = 1
            endTimeHour = if(startHour!=0){
                when(startHour){
                    13 ->{1}
                    14 ->{2}
                    15 ->{3}
                    16 ->{4}
                    17 ->{5}
                    18 ->{6}
                    19 ->{7}
                    20 ->{8}
                    21 ->{9}
                    22 ->{10}
                    23 ->{11}
                    else -> {0}
                }
            }else{
                12
            }
        }
        endTimeMinute = startMinute
    }

    private fun initPicker(v : View) {
        val font = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")
        v.findViewById<NumberPicker>(R.id.picker_daytype).typeface = font
        v.findViewById<NumberPicker>(R.id.picker_daytype).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_daytype).maxValue = 1
        // A displayedValues array must have exactly maxValue - minValue + 1 entries: 2 here, 12
        // for hours, 60 for minutes.
        v.findViewById<NumberPicker>(R.id.picker_daytype).displayedValues = DayTypes
        v.findViewById<NumberPicker>(R.id.picker_hour).typeface = font
        v.findViewById<NumberPicker>(R.id.picker_hour).minValue = 1
        v.findViewById<NumberPicker>(R.id.picker_hour).maxValue = 12
        v.findViewById<NumberPicker>(R.id.picker_hour).displayedValues = HourTypes
        v.findViewById<NumberPicker>(R.id.picker_minute).typeface = font
        v.findViewById<NumberPicker>(R.id.picker_minute).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_minute).maxValue = 59
        var size = 0
        // Builds the labels "00".."59". Values 0..9 get a leading zero so each label is two
        // digits.
        while (true) {
            if (size <= 9) {
                TimeTypes.add("0$size")
            } else {
                TimeTypes.add("$size")
            }
            size++
            if (size > 59) break
        }
        // The set prints as "[00, 01, ..., 59]". Stripping the brackets and splitting on ", "
        // gives the 60-entry label array.
        var valueTime = TimeTypes.toString()
        valueTime = valueTime.substring(1, valueTime.length - 1)
        val hourList = valueTime.split(", ").toTypedArray()
        v.findViewById<NumberPicker>(R.id.picker_minute).displayedValues = hourList
    }

    private fun initStartTimeEdit(v : View) {

        // Same "HH:mm" parsing and 12-hour mapping as initEndTimeEdit, applied to the start field.
        // For example, "14:30" gives type 1, hour 2, minute 30.
        val startHour = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString().take(2).toInt()
        val startMinute = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString().takeLast(2).toInt()

        if(startHour <= 12 && startHour != 0){
            startTimeType = 0
            startTimeHour = startHour
        }else{
            startTimeType = 1
            startTimeHour = if(startHour!=0){
                when(startHour){
                    13 ->{1}
                    14 ->{2}
                    15 ->{3}
                    16 ->{4}
                    17 ->{5}
                    18 ->{6}
                    19 ->{7}
                    20 ->{8}
                    21 ->{9}
                    22 ->{10}
                    23 ->{11}
                    else -> {0}
                }
            }else{
                12
            }
        }
        startTimeMinute = startMinute
    }

    @SuppressLint("SimpleDateFormat")
    private fun initValueCalendar() {
        // Locale.US makes English day and month names parse regardless of the device locale. Text
        // that doesn't match the pattern throws ParseException.
        val simpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
        val date = simpleDateFormat.parse(overtime.date)
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Calendar.MONTH is zero-based, so January is stored as 0.
        currDate = hashMapOf(
            "year" to calendar.get(Calendar.YEAR),
            "month" to calendar.get(Calendar.MONTH),
            "day" to calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun initValuePicker(v: View, tag: String) {
        if(tag == "start"){
            // A filled field restores the stored selection. An empty one falls back to the current
            // device time.
            if (addEtStartTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = startTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = startTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = startTimeType
            }else{
                initDateNow(v)
            }
        }else{
            if (addEtEndTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = endTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = endTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = endTimeType
            }else{
                initDateNow(v)
            }
        }
    }

    private fun listenSubmissionFirebase(){
        // Reads from the separately initialised Firebase app named "secondary". getInstance throws
        // IllegalStateException if that app was not initialised first.
        val secondaryApp = FirebaseApp.getInstance("secondary")
        val firebaseDatabase = FirebaseDatabase.getInstance(secondaryApp)
        // The path is scoped to the current customer and account, so only this account's
        // notifications are observed.
        val myRef = firebaseDatabase.getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")
        // A value listener fires once with the current data and again on every later change at
        // this path.
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.w("LISTEN", "Failed to read value.", error.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(dataSnapshot.value != null){
                    val valDataSnaps = dataSnapshot.value as HashMap<String, *>
                    realtimeDataChange(
                        valDataSnaps,
                        myRef
                    )
                }else{
                    // No data at the path resets the snapshot cache to an empty map, so later
                    // changes are handled against an empty baseline.
                    currSnapshots = HashMap<String, Any>()
                }
            }
        })
    }

    private fun listenTabChanged(){
        b(com.solroren.lm.wmsmobile.utilities.RxBus.listen(FilterOvertimeEvent::class.java).subscribe{
            when(it){
                // Calendar and process tabs reset the filter fields to empty with status
                // "process". The other tabs leave overtime unchanged. overtime must be initialised
                // before such an event arrives.
                FilterOvertimeEvent.CALENDAR, FilterOvertimeEvent.PROCESS -> {
                    overtime.date = ""
                    overtime.on_date = ""
                    overtime.off_date = ""
                    overtime.caption = ""
                    overtime.status = "process"
                    overtime.branch_branch = ""
                    true
                }
                FilterOvertimeEvent.HISTORY -> {

                }
                FilterOvertimeEvent.APPROVAL -> {

                }
                FilterOvertimeEvent.APPROVED ->{

                }
            }
        })
    }




}
