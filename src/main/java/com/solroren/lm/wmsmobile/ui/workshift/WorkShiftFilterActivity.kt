/*
 * Shows a checklist of type names for filtering the work-shift list and returns the chosen names
 * to the caller. The names, their ids and the names already chosen come in as intent extras and
 * are given to LeaveTypeAdapter. Its checkbox callbacks add or remove names in toCacheTypeNames.
 * Apply returns RESULT_OK with that list and a flag that is true only if it is non-empty. Reset
 * returns an empty list with the flag false, and close finishes without a result.
 */
package com.solroren.lm.wmsmobile.ui.workshift

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter
import kotlinx.android.synthetic.main.activity_filter_workshift.*

class WorkShiftFilterActivity: AppCompatActivity() {

    private var adapterLeaveType: LeaveTypeAdapter? = null
    private var toAdapterTypeNames: ArrayList<String> = arrayListOf()
    private var toAdapterTypeIds: ArrayList<String> = arrayListOf()

    private var isFiltered = false
    // Names currently checked; starts from the caller's earlier choice and is sent back on apply
    // or reset.
    private var toCacheTypeNames: ArrayList<String> = arrayListOf()

    private fun applyClickListener() {
        btnApply.setOnClickListener {
            // The filter flag is set only when at least one type is selected.
            isFiltered = toCacheTypeNames.isNotEmpty()

            val returnIntent = Intent()
            // These extra keys must match the ones the calling screen reads from the result.
            returnIntent.putExtra("arg_is_filter", isFiltered)
            returnIntent.putExtra("arg_type_cache_names", toCacheTypeNames)
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun getStringExtra(tag: String): ArrayList<String> {
        // A missing extra gives an empty list, so the adapter and the result never receive null.
        return intent.getStringArrayListExtra(tag) ?: arrayListOf()
    }

    private fun resetClickListener() {
        btnReset.setOnClickListener {
            // Clearing before putting the list in the result sends the caller an empty selection.
            toCacheTypeNames.clear()

            val returnIntent = Intent()
            returnIntent.putExtra("arg_is_filter", false)
            returnIntent.putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun setStatusBar() {
        val currentApiVersion = Build.VERSION.SDK_INT
        // API 19–20 only: makes the status bar translucent.
        if (currentApiVersion in 19..20) window.addFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Lays the content out behind the status bar.
        if (currentApiVersion >= 19) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (currentApiVersion >= 21) {
            // From API 21 the translucent flag is replaced by a plain transparent status-bar
            // colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showItem() {
        intent?.extras?.let {
            // This value is replaced on apply, where the flag is worked out again from the
            // selection.
            isFiltered = it.getBoolean("arg_is_filter")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_filter_workshift)

        toCacheTypeNames.clear()

        /** get cache item */
        toAdapterTypeNames = getStringExtra("arg_type_names")
        toAdapterTypeIds = getStringExtra("arg_type_ids")
        // Read before the adapter is built, because the adapter receives this list as its starting
        // selection.
        toCacheTypeNames = getStringExtra("arg_type_cache_names")

        rvType.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterLeaveType = LeaveTypeAdapter(toAdapterTypeNames, toAdapterTypeIds, checkboxListener, toCacheTypeNames)
        rvType.adapter = adapterLeaveType
        rvType.isNestedScrollingEnabled = false
        adapterLeaveType?.notifyDataSetChanged()

        showItem()

        ivCloseWhite.setOnClickListener {
            // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
            // keeps its current filter.
            finish()
        }

        resetClickListener()
        applyClickListener()
    }

    // A property initializer runs when the activity is constructed, so this object already exists
    // when onCreate passes it to the adapter.
    private val checkboxListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            // add does not check for duplicates, so a name reported as checked twice appears twice
            // in the result.
            toCacheTypeNames.add(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) { }

        override fun onUncheckedBox(leaveType: String) {
            // remove drops only the first matching name.
            toCacheTypeNames.remove(leaveType)
        }

        // The name callbacks are not used by this screen.
        override fun onUncheckedBoxName(apprName: String) { }
    }
}
