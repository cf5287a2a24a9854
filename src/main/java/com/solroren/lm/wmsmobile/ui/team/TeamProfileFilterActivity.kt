/*
 * Lets the user choose team filters on a screen opened for a result and sends the choice back in a
 * result Intent. It has a type list narrowed by the department field and an employee list narrowed
 * by the employee field. onCreate reads the incoming names, ids and earlier selections, then
 * builds a LeaveTypeAdapter for each list. Its checkbox listeners add or remove the ticked name in
 * the matching cache list. Apply returns the caches and the trimmed search texts, Reset returns
 * empty values, and both use RESULT_OK; the close icon finishes without setting a result.
 */
package com.solroren.lm.wmsmobile.ui.team

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.activity_filter_team_profile.*

class TeamProfileFilterActivity : AppCompatActivity() {
    // Read from the launching Intent in showItem, then worked out again from the caches when Apply
    // is pressed.
    private var isFiltered: Boolean = false

    // The names and ids shown in the type list, and the names ticked in it; the cache list is what
    // Apply returns.
    private var toAdapterTypeNames: ArrayList<String> = arrayListOf()
    private var toAdapterTypeIds: ArrayList<String> = arrayListOf()
    private var toCacheTypeNames: ArrayList<String> = arrayListOf()
    private var adapterLeaveType: LeaveTypeAdapter? = null

    private var toAdapterEmpNames: ArrayList<String> = arrayListOf()
    private var toAdapterEmpIds: ArrayList<String> = arrayListOf()
    private var toCacheEmpNames: ArrayList<String> = arrayListOf()
    private var adapterEmpType: LeaveTypeAdapter? = null

    // Only onCheckedBox and onUncheckedBox change state here. remove drops only the first equal
    // entry, so a name added twice stays once after one untick.
    private val checkboxListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            toCacheTypeNames.add(leaveType)
        }

        override fun onUncheckedBox(leaveType: String) {
            toCacheTypeNames.remove(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) {
        }

        override fun onUncheckedBoxName(apprName: String) {
        }
    }

    // Same pattern as checkboxListener, but it writes to toCacheEmpNames for the employee list.
    private val checkboxEmpListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            toCacheEmpNames.add(leaveType)
        }

        override fun onUncheckedBox(leaveType: String) {
            toCacheEmpNames.remove(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) {
        }

        override fun onUncheckedBoxName(apprName: String) {
        }
    }

    private fun applyClickListener() {
        btnApply.setOnClickListener {
            // isFiltered is set here from the current selection. An empty selection makes it
            // false.
            isFiltered = toCacheTypeNames.isNotEmpty() || toCacheEmpNames.isNotEmpty()
            val intent = Intent()
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putExtra("arg_type_cache_names", toCacheTypeNames)
            intent.putStringArrayListExtra("arg_type_cache_names_emp", toCacheEmpNames)
            // The search text is trimmed, so "  Sales " comes back as "Sales".
            intent.putExtra("arg_text_search_1", etDepartmentFilter.text.toString().trim())
            intent.putExtra("arg_text_search_2", etEmployeeFilter.text.toString().trim())

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun resetClickListener() {
        btnReset.setOnClickListener {
            // The caches are cleared before the Intent is built, so both lists go back empty and
            // the search texts go back as empty strings, not null.
            toCacheTypeNames.clear()
            toCacheEmpNames.clear()
            val intent = Intent()
            intent.putExtra("arg_is_filter", false)
            intent.putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            intent.putStringArrayListExtra("arg_type_cache_names_emp", toCacheEmpNames)
            intent.putExtra("arg_text_search_1", "")
            intent.putExtra("arg_text_search_2", "")

            // Reset also uses RESULT_OK, so the caller receives it like Apply, with arg_is_filter
            // set to false.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun setStatusBar() {
        // On API 19 and 20 the status bar can only be made see-through with the translucent window
        // flag.
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // These layout flags let the content draw behind the status bar from API 19 on.
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the translucent flag is removed again and the bar colour is set to
            // transparent directly, so the content behind it stays visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun showItem() {
        val bundle = this.intent.extras

        if (bundle != null) {
            // getBoolean gives false when the extra is absent.
            isFiltered = bundle.getBoolean("arg_is_filter")
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is swapped for the one AppInfo.getBaseContextLanguage builds before any
        // resources are read.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window flags are set before the layout is inflated.
        setStatusBar()
        setContentView(R.layout.activity_filter_team_profile)

        toCacheTypeNames.clear()
        // Missing extras fall back to empty lists, so each adapter always receives non-null lists.
        toAdapterTypeNames = intent.getStringArrayListExtra("arg_type_names") ?: arrayListOf()
        toAdapterTypeIds = intent.getStringArrayListExtra("arg_type_ids") ?: arrayListOf()
        // The incoming selection becomes the live cache: the listener edits this same list object,
        // which is also handed to the adapter.
        toCacheTypeNames = intent.getStringArrayListExtra("arg_type_cache_names") ?: arrayListOf()
        rvType.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterLeaveType = LeaveTypeAdapter(toAdapterTypeNames, toAdapterTypeNames, checkboxListener, toCacheTypeNames)
        rvType.adapter = adapterLeaveType
        rvType.isNestedScrollingEnabled = false
        adapterLeaveType?.notifyDataSetChanged()

        toCacheEmpNames.clear()
        toAdapterEmpNames = intent.getStringArrayListExtra("arg_type_names_emp") ?: arrayListOf()
        toAdapterEmpIds = intent.getStringArrayListExtra("arg_type_ids_emp") ?: arrayListOf()
        toCacheEmpNames = intent.getStringArrayListExtra("arg_type_cache_names_emp") ?: arrayListOf()
        rvEmployee.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterEmpType = LeaveTypeAdapter(toAdapterEmpNames, toAdapterEmpIds, checkboxEmpListener, toCacheEmpNames)
        rvEmployee.adapter = adapterEmpType
        rvEmployee.isNestedScrollingEnabled = false
        adapterEmpType?.notifyDataSetChanged()

        showItem()

        ivCloseWhite.setOnClickListener {
            finish()
        }

        resetClickListener()
        applyClickListener()

        // These copies are taken once at start-up and passed unchanged to every getFilter call.
        val listTypeCopyName = toAdapterTypeNames.toMutableList()
        val listTypeCopyId = toAdapterTypeNames.toMutableList()
        etDepartmentFilter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // This runs on every text change, including the setText calls at the end of
                // onCreate.
                adapterLeaveType?.getFilter("$value", listTypeCopyName, listTypeCopyId)
            }
        })

        val listTypeCopyEmpName = toAdapterEmpNames.toMutableList()
        val listTypeCopyEmpId = toAdapterEmpIds.toMutableList()
        etEmployeeFilter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // Same as the department watcher, but against the employee adapter and its
                // start-up copies.
                adapterEmpType?.getFilter("$value", listTypeCopyEmpName, listTypeCopyEmpId)
            }

        })

        // The saved search texts are restored after the watchers are attached, which fires
        // onTextChanged, so each list opens already narrowed by its saved text.
        val bundle = this.intent.extras
        if (bundle != null) {
            // A missing key gives null and leaves the field empty.
            bundle.getString("arg_text_search_1")?.let { etDepartmentFilter.setText(it) }
            bundle.getString("arg_text_search_2")?.let { etEmployeeFilter.setText(it) }
        }
    }
}
