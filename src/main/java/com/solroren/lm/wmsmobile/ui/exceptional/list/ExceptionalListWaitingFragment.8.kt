package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimesheetRevisePayload
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.SelectFromMapActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.shawnlin.numberpicker.NumberPicker

/**
 * Fragment that lists waiting exceptional requests.
 */
class ExceptionalListWaitingFragment : BaseFragment(),
    ExceptionalListContract.MyView {

    private var exceptionalTypeIds: ArrayList<Int> = ArrayList()
    private var sortingStatus: String = "DESC"
    private var sendOrderValue: String = "created_at"
    private var uNameFilter: String = ""
    private var multiExceptional: ArrayList<Exceptional> = ArrayList()
    private var whichLocation: String = ""
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var locationNameStart: String? = ""
    private var locationNameEnd: String? = ""
    private var etStartLocation: EditText? = null
    private var etEndLocation: EditText? = null
    var modelExc: Exceptional? = null
    private var isSorted: Boolean = false
    private var isFiltered: Boolean = false
    private var exceptionalApprName: ArrayList<String> = ArrayList()
    private var exceptionalApprIds: ArrayList<String> = ArrayList()
    private var dateStart: String? = null
    private var dateEnd: String? = null

    private var isApproval: Boolean = false

    lateinit var mActivity: Activity

    private val presenter: ExceptionalListPresenter by lazy {
        ExceptionalListPresenter(this)
    }


    private fun resetFilter() {
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        // Approval lists sort by "id" by default and other lists by "created_at", so isApproval
        // must already be set when this runs.
        sendOrderValue = if (isApproval) "id" else "created_at"
        isSorted = false
        isFiltered = false
        exceptionalTypeIds.clear()
        uNameFilter = ""
        exceptionalApprName.clear()
        exceptionalApprIds.clear()
    }

    private fun resetFilterClickListener() {
        (view?.findViewById<View>(R.id.tvTextResetAll) as LinearLayout).setOnClickListener {
            // Filters are cleared before the reload, so the refresh is built from the default
            // values.
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            (view?.findViewById<View>(R.id.tvTextResetAll) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * This returns a new bitmap and leaves the source untouched. A 90-degree turn of a 400x300
     * image gives 300x400; the filter flag smooths the resampling.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    @SuppressLint("InflateParams")
    private fun selectFromMap() {
        // The picked location comes back through onActivityResult under request code 1899.
        startActivityForResult(Intent(mActivity, SelectFromMapActivity::class.java), 1899)
    }

    /**
     * All four buttons are first reset to the unselected style, then only the chosen one is
     * highlighted. An unknown tag leaves none selected and the pickers unchanged.
     */
    private fun selectOpt(v: View, tag: String) {
        v.findViewById<Button>(R.id.option_1_btn)
            .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_2_btn)
            .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_3_btn)
            .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_4_btn)
            .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_1_btn)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_2_btn)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_3_btn)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_4_btn)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        when (tag) {
            "op1" -> {
                // op1 presets 8:00 with day type 0; op2 presets 5:00, op3 6:00 and op4 8:00, each
                // with day type 1.
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 8
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
                v.findViewById<Button>(R.id.option_1_btn)
                    .setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_1_btn)
                    .setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op2" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 5
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_2_btn)
                    .setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_2_btn)
                    .setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op3" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 6
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_3_btn)
                    .setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_3_btn)
                    .setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op4" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 8
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_4_btn)
                    .setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_4_btn)
                    .setTextColor(resources.getColor(R.color.purple_bg))
            }
        }

    }


    /**
     * The enabled state and the background always change together, so a disabled button also looks
     * disabled.
     */
    private fun setButtonToggle(bt: Button?, isAble: Boolean) {
        if (isAble) {
            bt?.isEnabled = true
            bt?.setBackgroundResource(R.drawable.cornerfull_blue)
        } else {
            bt?.isEnabled = false
            bt?.setBackgroundResource(R.drawable.cornerfull_blue_secondary_40dp)
        }
    }

    /**
     * isMulti sends every entry in multiExceptional; otherwise only modelExc is sent. A null
     * excToken or type throws. A null approvedBy or approvedLevel is sent as the text "null"
     * through the string template.
     */
    private fun setDataExceptional(note: String, status: Int, isMulti: Boolean) {
        val excArray = ArrayList<ExcDataPayload>()
        if (isMulti) {
            multiExceptional.forEach { it ->
                excArray.add(
                    ExcDataPayload(
                        "${it.approvedBy}",
                        "${it.approvedLevel}",
                        it.excToken!!,
                        it.type!!
                    )
                )
            }
        } else {
            excArray.add(
                ExcDataPayload(
                    "${modelExc?.approvedBy}", "${modelExc?.approvedLevel}",
                    modelExc?.excToken!!,
                    modelExc?.type!!
                )
            )
        }
        excArray.toString()

        // Only the exceptional list is filled; the leave, overtime and claim lists stay empty.
        // cusId must parse as an Int, or toInt throws NumberFormatException.
        val data = ChangeStatusPayload(
            "Workforce Management Systems",
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            excArray ,
            ArrayList<LeaveDataPayload>(),
            ArrayList<OvertimeDataPayload>(),
            ArrayList<ClaimDataPayload>(),
            note,
            status,
            PrefsHelperB.token!!
        )
        presenter.apiApproval(data)
    }

    private fun setDataRevise(note: String) {


        // modelExc, its approvedBy and its excToken, plus the stored cusId and token, must all be
        // non-null, or this throws before any request is made.
        val data = TimesheetRevisePayload(
            "Workforce Management Systems",
            modelExc?.approvedBy!!,
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            modelExc?.excToken!!,
            note,
            PrefsHelperB.token!!
        )
        presenter.apiRevision(data)

    }


    private fun setEditTextAble(et: EditText?) {
        et?.isEnabled = true
        et?.setBackgroundResource(R.drawable.bg_input_text_grey)
        // Enabling the field also clears any earlier text.
        et?.setText("")
    }

    private fun setEditTextDisable(et: EditText?, tag: String) {
        et?.isEnabled = false
        et?.setBackgroundResource(R.drawable.cornerfull_grey4)
        // The error is cleared so a disabled field shows no stale validation message. Tags other
        // than st, sl, et and el get an empty hint.
        et?.error = null

        et?.hint = when (tag) {
            "st" -> mActivity.getString(R.string.start_time)
            "sl" -> mActivity.getString(R.string.start_location)
            "et" -> mActivity.getString(R.string.end_time)
            "el" -> mActivity.getString(R.string.end_location)
            else -> ""
        }

        et?.setHintTextColor(resources.getColor(R.color.grey5))


    }

    /**
     * Any whichLocation other than "start" writes to the end field. The matching EditText must be
     * non-null, and bottomSheetDialog must already be initialised.
     */
    private fun setLocationText(address: String) {
        if (whichLocation == "start") {
            locationNameStart = address
            etStartLocation!!.setText(address)
            etStartLocation!!.error = null
        } else {
            locationNameEnd = address
            etEndLocation!!.setText(address)
            etEndLocation!!.error = null
        }
        if (bottomSheetDialog.isShowing) {
            bottomSheetDialog.dismiss()
        }
    }

    private fun setStatusBar(dialog: AlertDialog) {
        val currentVersion = Build.VERSION.SDK_INT
        // API 19 and 20 have no statusBarColor, so a translucent status bar is the only way to
        // draw under it there.
        if (currentVersion >= Build.VERSION_CODES.KITKAT && currentVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
            val window = dialog.window
            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (currentVersion >= Build.VERSION_CODES.KITKAT) {
            val window = dialog.window
            val view: View? = window?.decorView
            view?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // From API 21 the translucent flag is cleared so that the transparent statusBarColor takes
        // effect; the layout flags set above keep the dialog content drawn beneath the bar.
        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            val window = dialog.window
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val window1 = dialog.window
            window1?.statusBarColor = Color.TRANSPARENT
        }
        // On API 27 and 28 the translucent-status flag cleared above is set again, so on those
        // versions the status bar ends up translucent rather than just transparent.
        if (currentVersion >= Build.VERSION_CODES.O_MR1 && currentVersion <= Build.VERSION_CODES.P) {
            val window = dialog.window
            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }




}
