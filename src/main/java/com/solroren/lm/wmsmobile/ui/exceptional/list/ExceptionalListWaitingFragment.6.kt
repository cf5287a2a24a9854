package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.shawnlin.numberpicker.NumberPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {

    lateinit var mActivity: Activity
    private var exceptionalTypes : ArrayList<ExceptionalType> = ArrayList()
    private var currDate: HashMap<String, Int> = HashMap()
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var modelExc: Exceptional? = null
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var adapterExceptionalType: ExceptionalTypeAdapter? = null
    private var addExceptionalTypeID: Int? = null
    private var addExceptionalTypeName: String? = null
    private var startTimeType : Int = 0
    private var startTimeHour : Int = 0
    private var startTimeMinute : Int = 0
    private var endTimeType : Int = 0
    private var endTimeHour : Int = 0
    private var endTimeMinute : Int = 0

    companion object {
        private val DayTypes = arrayOf("AM", "PM")
        private val HourTypes = arrayOf("01", "02", "03", "04", "05", "06", "07", "08","09", "10", "11", "12")
        private val TimeTypes = mutableSetOf<String>()

        // Writes the picked time into the start or end field and closes the bottom sheet.
        private val onTimePicked: (View, ExceptionalListWaitingFragment, String, View) -> Unit = { v, fragment, tag, view ->
            val dayType = v.findViewById<NumberPicker>(R.id.picker_daytype).value
            val hour = fragment.toHourString(v.findViewById<NumberPicker>(R.id.picker_hour).value, dayType)
            val minute = fragment.toMinuteString(v.findViewById<NumberPicker>(R.id.picker_minute).value)

            if (tag == "start") {
                // The raw picker values (hour 1..12, minute 0..59, day type 0 = AM, 1 = PM) are
                // kept so the picker can reopen on this time.
                fragment.startTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                fragment.startTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                fragment.startTimeType = dayType
                // addEtStartTime must be assigned before the picker is shown, or this throws.
                fragment.addEtStartTime!!.apply {
                    setText("$hour:$minute")
                    error = null
                }
            } else {
                fragment.endTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                fragment.endTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                fragment.endTimeType = dayType
                fragment.addEtEndTime!!.apply {
                    setText("$hour:$minute")
                    error = null
                }
            }
            fragment.bottomSheetDialog.dismiss()
        }

        // Option button handlers.
        private val onOption1Clicked: (ExceptionalListWaitingFragment, View, View) -> Unit = { fragment, v, view ->
            fragment.selectOpt(v,"op1")
        }

        private val onOption2Clicked: (ExceptionalListWaitingFragment, View, View) -> Unit = { fragment, v, view ->
            fragment.selectOpt(v,"op2")
        }

        private val onOption3Clicked: (ExceptionalListWaitingFragment, View, View) -> Unit = { fragment, v, view ->
            fragment.selectOpt(v,"op3")
        }

        private val onOption4Clicked: (ExceptionalListWaitingFragment, View, View) -> Unit = { fragment, v, view ->
            fragment.selectOpt(v,"op4")
        }

    }

    private fun initDateNow(v: View) {
        var currDay = 0
        // Date.hours gives local time in 0..23, which is then converted to the 12-hour pickers.
        val currHour = Date().hours
        val currMinute = Date().minutes

        val text = "$currHour and $currMinute"
        if(currHour <= 12 && currHour != 0) {
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
            v.findViewById<NumberPicker>(R.id.picker_hour).value = currHour
        } else {
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
            // Hours 13..23 become PM 1..11. Hour 0 becomes PM with hour 12, the same as midnight
            // in initStartTimeEdit.
            if(currHour != 0) when(currHour) {
                13 -> currDay = 1
                14 -> currDay = 2
                15 -> currDay = 3
                16 -> currDay = 4
                17 -> currDay = 5
                18 -> currDay = 6
                19 -> currDay = 7
                20 -> currDay = 8
                21 -> currDay = 9
                22 -> currDay = 10
                23 -> currDay = 11
            } else {
                currDay = 12
            }
            v.findViewById<NumberPicker>(R.id.picker_hour).value = currDay
        }

        v.findViewById<NumberPicker>(R.id.picker_minute).value = currMinute
    }

    private fun initEndTimeEdit() {
        // The text is read as "HH:mm": the first two characters are the hour and the last two are
        // the minute. Empty or non-numeric text throws NumberFormatException.
        val endHour = addEtEndTime?.text.toString().take(2).toInt()
        val endMinute = addEtEndTime?.text.toString().takeLast(2).toInt()
        if(endHour <= 12 && endHour != 0) {
            endTimeType = 0
            endTimeHour = endHour
        } else {
            endTimeType = 1
            // Converts a 24-hour value to the 12-hour picker. For example, 15 gives PM and hour 3,
            // 0 gives PM and hour 12, and anything outside 0..23 leaves hour 0.
            if(endHour != 0) when(endHour) {
                13 -> endTimeHour = 1
                14 -> endTimeHour = 2
                15 -> endTimeHour = 3
                16 -> endTimeHour = 4
                17 -> endTimeHour = 5
                18 -> endTimeHour = 6
                19 -> endTimeHour = 7
                20 -> endTimeHour = 8
                21 -> endTimeHour = 9
                22 -> endTimeHour = 10
                23 -> endTimeHour = 11
                else -> endTimeHour = 0
            } else {
                endTimeHour = 12
            }
        }
        endTimeMinute = endMinute
    }

    private fun initPicker(v: View) {
        val customFont: Typeface = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")
        v.findViewById<NumberPicker>(R.id.picker_daytype).typeface = customFont
        // Index 0 is AM and 1 is PM, matching DayTypes and the type fields.
        v.findViewById<NumberPicker>(R.id.picker_daytype).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_daytype).maxValue = 1
        v.findViewById<NumberPicker>(R.id.picker_daytype).displayedValues = DayTypes

        v.findViewById<NumberPicker>(R.id.picker_hour).typeface = customFont
        // The range 1..12 matches the 12 labels in HourTypes.
        v.findViewById<NumberPicker>(R.id.picker_hour).minValue = 1
        v.findViewById<NumberPicker>(R.id.picker_hour).maxValue = 12
        v.findViewById<NumberPicker>(R.id.picker_hour).displayedValues = HourTypes

        v.findViewById<NumberPicker>(R.id.picker_minute).typeface = customFont
        v.findViewById<NumberPicker>(R.id.picker_minute).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_minute).maxValue = 59

        // TimeTypes lives in the companion and is shared by every fragment. Because it is a set,
        // refilling it on each call adds no duplicates and it stays at 60 entries.
        var x = 0
        do {
            if(x <= 9) {
                TimeTypes.add("0$x")
            } else {
                TimeTypes.add("$x")
            }
            x++
        } while (x < 60)

        // Joining the set with toString and stripping the brackets before splitting on ", " gives
        // "00" to "59" in order. The picker needs exactly 60 labels to match its 0..59 range.
        v.findViewById<NumberPicker>(R.id.picker_minute).displayedValues = TimeTypes.toString()
            .substring(1, TimeTypes.toString().length - 1)
            .split(", ").toTypedArray()
    }

    private fun initStartTimeEdit() {
        // Same "HH:mm" parsing as initEndTimeEdit. Empty or non-numeric text throws
        // NumberFormatException.
        val startHour = addEtStartTime?.text.toString().take(2).toInt()
        val startMinute = addEtStartTime?.text.toString().takeLast(2).toInt()
        if(startHour <= 12 && startHour != 0) {
            startTimeType = 0
            startTimeHour = startHour
        } else {
            startTimeType = 1
            // For example, 21 gives PM and hour 9, 0 gives PM and hour 12, and values outside
            // 0..23 give hour 0.
            if(startHour != 0) when(startHour) {
                13 -> startTimeHour = 1
                14 -> startTimeHour = 2
                15 -> startTimeHour = 3
                16 -> startTimeHour = 4
                17 -> startTimeHour = 5
                18 -> startTimeHour = 6
                19 -> startTimeHour = 7
                20 -> startTimeHour = 8
                21 -> startTimeHour = 9
                22 -> startTimeHour = 10
                23 -> startTimeHour = 11
                else -> startTimeHour = 0
            } else {
                startTimeHour = 12
            }
        }
        startTimeMinute = startMinute
    }

    private fun initTypeRecycler(v: View) {
        v.findViewById<RecyclerView>(R.id.typeRecycler).layoutManager = LinearLayoutManager(
            mActivity,
            RecyclerView.HORIZONTAL,
            false
        )

        adapterExceptionalType = ExceptionalTypeAdapter(
            exceptionalTypes,
            mActivity
        )
        v.findViewById<RecyclerView>(R.id.typeRecycler).adapter = adapterExceptionalType

        v.findViewById<RecyclerView>(R.id.typeRecycler).addOnItemTouchListener(
            RecyclerItemClickListener(
                mActivity,
                v.findViewById<RecyclerView>(R.id.typeRecycler),
                object: RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        /*change selection object model*/
                        val selObj = exceptionalTypes[position]
                        selObj.toString()
                        // Only one type can be selected: all flags are cleared before the tapped
                        // one is set.
                        for(itm in exceptionalTypes) {
                            itm.isSelected = false
                        }
                        exceptionalTypes[position].isSelected = true
                        adapterExceptionalType?.notifyDataSetChanged()

                        addExceptionalTypeID = selObj.excTypeId.toInt()
                        addExceptionalTypeName = selObj.excTypeName

                        // The attendance list is reloaded after the chosen type ID and name are
                        // stored.
                        apiListAttendance()
                    }

                    override fun onItemLongClick(view: View?, position: Int) {

                    }
                }
            )
        )
    }

    @SuppressLint("SimpleDateFormat")
    private fun initValueCalendar(isAdd: Boolean) {
        if(isAdd) {
            val df = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(mActivity)))
            val formattedDate = df.format(Date())
            // Formatting and then parsing with a day-only pattern drops the time of day, so the
            // calendar holds the current date at midnight.
            val dfDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(mActivity))).parse(formattedDate)
            val calendar = Calendar.getInstance()
            calendar.time = dfDate!!
            // "month" comes from Calendar.MONTH, which is zero-based (January is 0).
            currDate = hashMapOf("year" to calendar.get(Calendar.YEAR), "month" to calendar.get(
                Calendar.MONTH), "day" to calendar.get(Calendar.DAY_OF_MONTH))
        } else {
            val df = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
            // The stored date must match "EEE, dd MMM yyyy" with English day and month names.
            // Otherwise parse throws ParseException.
            val parsedDate = df.parse(modelExc?.date)
            // The date is re-rendered in the app language and parsed back, which leaves the same
            // day at midnight.
            val formattedDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(mActivity))).format(parsedDate)
            val dfDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(mActivity))).parse(formattedDate)
            val calendar = Calendar.getInstance()
            calendar.time = dfDate!!
            currDate = hashMapOf("year" to calendar.get(Calendar.YEAR), "month" to calendar.get(
                Calendar.MONTH), "day" to calendar.get(Calendar.DAY_OF_MONTH))
        }
    }

    private fun initValuePicker(v: View, tag: String) {
        if(tag == "start") {
            // An empty field opens the picker at the current time. Otherwise the picker restores
            // the values saved from the last pick or parse.
            if(addEtStartTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = startTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = startTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = startTimeType
            } else {
                initDateNow(v)
            }
        } else {
            if(addEtEndTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = endTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = endTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = endTimeType
            } else {
                initDateNow(v)
            }
        }
    }

}
