/*
 * Shows a filter screen with two checkbox lists, projects and owners, each with a search box, plus
 * PUBLIC and PRIVATE toggles. onCreate reads list contents and earlier selections from the
 * launching Intent's extras and builds one LeaveTypeAdapter per list. Each adapter gets its own
 * listener, which adds or removes ids in the selection lists as boxes change. Apply returns the
 * selections through setResult and finishes; reset returns them cleared. The text watchers must be
 * registered before the saved search text is restored, so that restoring it also filters the
 * lists.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.activity_task_project_filter.*

class TaskProjectFilterActivity : AppCompatActivity() {
    // One adapter per list; both are created in onCreate and are null until then.
    private var adapterOwner: LeaveTypeAdapter? = null
    private var adapterProject: LeaveTypeAdapter? = null
    // Toggle flags for the privacy buttons, kept in step with the strings in toCachePrivacy.
    private var btnPrivate: Boolean = false
    private var btnPublic: Boolean = false
    private var isFiltered: Boolean = false

    // Names and ids for each list are passed to the adapter together as a pair of lists.
    private var toAdapterProjectNames = arrayListOf<String>()
    private var toAdapterProjectIds = arrayListOf<String>()
    // Selected ids go back to the caller as Ints, while the String copy is the list handed to the
    // adapter; the listeners update both.
    private var toCacheProjectIds = arrayListOf<Int>()
    private var toCacheProjectIdsString = arrayListOf<String>()
    private var toAdapterOwnerNames = arrayListOf<String>()
    private var toAdapterOwnerIds = arrayListOf<String>()
    private var toCacheOwnerIds = arrayListOf<Int>()
    private var toCacheOwnerIdsString = arrayListOf<String>()
    private var toCachePrivacy = arrayListOf<String>()

    // Wraps the base context with the one returned by AppInfo.getBaseContextLanguage before the
    // activity uses it.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    // Leaves without calling setResult, so the caller gets the default canceled result; the zero
    // transition disables the animation.
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_project_filter)

        toCacheProjectIds.clear()
        // A missing extra falls back to an empty list, which gives an empty adapter.
        toAdapterProjectNames = intent.getStringArrayListExtra("arg_type_names") ?: arrayListOf()
        toAdapterProjectIds = intent.getStringArrayListExtra("arg_type_ids") ?: arrayListOf()
        toCacheProjectIds = intent.getIntegerArrayListExtra("arg_type_cache_names") ?: arrayListOf()
        toCacheProjectIdsString.clear()
        // Converts the selected ids for the adapter, for example [3, 17] becomes ["3", "17"].
        if (toCacheProjectIds.isNotEmpty()) {
            for (item in toCacheProjectIds) {
                toCacheProjectIdsString.add(item.toString())
            }
        }

        // init start project list
        rvProjectList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // This String list is never reassigned afterwards, so the adapter and
        // checkboxProjectListener share the same instance.
        adapterProject = LeaveTypeAdapter(
            toAdapterProjectNames, toAdapterProjectIds, checkboxProjectListener, toCacheProjectIdsString
        )
        rvProjectList.adapter = adapterProject
        rvProjectList.isNestedScrollingEnabled = false
        adapterProject?.notifyDataSetChanged()
        // init end project list

        toCacheOwnerIds.clear()
        toAdapterOwnerNames = intent.getStringArrayListExtra("arg_type_names_emp") ?: arrayListOf()
        toAdapterOwnerIds = intent.getStringArrayListExtra("arg_type_ids_emp") ?: arrayListOf()
        toCacheOwnerIds = intent.getIntegerArrayListExtra("arg_type_cache_names_emp") ?: arrayListOf()
        toCacheOwnerIdsString.clear()
        if (toCacheOwnerIds.isNotEmpty()) {
            for (item in toCacheOwnerIds) {
                toCacheOwnerIdsString.add(item.toString())
            }
        }

        // init start owner list
        rvOwnerList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapterOwner = LeaveTypeAdapter(
            toAdapterOwnerNames, toAdapterOwnerIds, checkboxOwnerListener, toCacheOwnerIdsString
        )
        rvOwnerList.adapter = adapterOwner
        rvOwnerList.isNestedScrollingEnabled = false
        adapterOwner?.notifyDataSetChanged()
        // init end owner list

        val projectNames = toAdapterProjectNames.toMutableList()
        val projectIds = toAdapterProjectIds.toMutableList()
        this.etProjectFilter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(value: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Runs on every edit, including the setText calls that restore saved search text
            // below.
            override fun onTextChanged(value: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterProject?.getFilter(value.toString(), projectNames, projectIds)
            }
        })

        val ownerNames = toAdapterOwnerNames.toMutableList()
        val ownerIds = toAdapterOwnerIds.toMutableList()
        this.etOwnerFilter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(value: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(value: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterOwner?.getFilter(value.toString(), ownerNames, ownerIds)

            }
        })

        // Restores the search text from the previous session; the watchers above then filter the
        // lists at once.
        intent.getStringExtra("arg_text_search_1")?.let { etProjectFilter.setText(it) }
        intent.getStringExtra("arg_text_search_2")?.let { etOwnerFilter.setText(it) }

        // show selected privacy filter
        showItem()

        // Like back, this closes without a result.
        ivCloseWhite.setOnClickListener {
            finish()
            overridePendingTransition(0, 0)
        }

        // Each tap flips the flag and adds or removes "PUBLIC", so the list holds the value only
        // while the button is on.
        etStsPublic.setOnClickListener {

            if (btnPublic) {
                btnPublic = false
                toCachePrivacy.remove("PUBLIC")
            } else {
                btnPublic = true
                toCachePrivacy.add("PUBLIC")
            }

            setPublicPrivacy()
        }

        etStsPrivate.setOnClickListener {

            if (btnPrivate) {
                btnPrivate = false
                toCachePrivacy.remove("PRIVATE")
            } else {
                btnPrivate = true
                toCachePrivacy.add("PRIVATE")
            }

            setPrivatePrivacy()
        }

        // Both buttons end the activity with RESULT_OK; the caller tells them apart by
        // arg_is_filter and the contents of the lists.
        resetClickListener()
        applyClickListener()
    }

    private fun applyClickListener() {
        btnApply.setOnClickListener {
            // Only checked items or privacy toggles count as a filter; for example, typed search
            // text with nothing checked gives false, though the text is still returned.
            isFiltered = toCacheProjectIds.isNotEmpty() || toCacheOwnerIds.isNotEmpty() || toCachePrivacy.isNotEmpty()

            val intentResult = Intent()
            intentResult.putExtra("arg_is_filter", isFiltered)
            intentResult.putExtra("arg_text_search_1", etProjectFilter.text.toString().trim())
            intentResult.putExtra("arg_text_search_2", etOwnerFilter.text.toString().trim())
            // The same keys as the incoming extras, so the caller can pass this result straight
            // back on the next launch.
            intentResult.putIntegerArrayListExtra("arg_type_cache_names", toCacheProjectIds) // cache
            intentResult.putIntegerArrayListExtra("arg_type_cache_names_emp", toCacheOwnerIds) // cache
            intentResult.putStringArrayListExtra("arg_privacy", toCachePrivacy) // cache
            setResult(Activity.RESULT_OK, intentResult)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    private fun resetClickListener() {
        btnReset.setOnClickListener {
            // Clearing before building the Intent makes the three returned lists empty.
            toCacheProjectIds.clear()
            toCacheOwnerIds.clear()
            toCachePrivacy.clear()

            val intentResult = Intent()
            intentResult.putExtra("arg_is_filter", false)
            intentResult.putExtra("arg_text_search_1", "")
            intentResult.putExtra("arg_text_search_2", "")
            intentResult.putIntegerArrayListExtra("arg_type_cache_names", toCacheProjectIds)
            intentResult.putIntegerArrayListExtra("arg_type_cache_names_emp", toCacheOwnerIds)
            intentResult.putStringArrayListExtra("arg_privacy", toCachePrivacy)
            setResult(Activity.RESULT_OK, intentResult)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    // Sets the PUBLIC button's background and text colour from btnPublic; it is called after each
    // toggle and from showItem.
    private fun setPublicPrivacy() {
        if (btnPublic) {
            etStsPublic.setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            etStsPublic.setTextColor(resources.getColor(R.color.white))
        } else {
            etStsPublic.setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
            etStsPublic.setTextColor(resources.getColor(R.color.mainSolroren))
        }
    }

    // Same styling as setPublicPrivacy, driven by btnPrivate.
    private fun setPrivatePrivacy() {
        if (btnPrivate) {
            etStsPrivate.setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            etStsPrivate.setTextColor(resources.getColor(R.color.white))
        } else {
            etStsPrivate.setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
            etStsPrivate.setTextColor(resources.getColor(R.color.mainSolroren))
        }
    }

    private fun showItem() {
        // With no extras nothing runs, so both flags stay false and the buttons keep their layout
        // styling.
        intent.extras?.let { it ->
            isFiltered = it.getBoolean("arg_is_filter")
            toCachePrivacy.clear()
            // Strings other than "PUBLIC" or "PRIVATE" set no flag but stay in the list and are
            // returned on apply.
            toCachePrivacy = intent.getStringArrayListExtra("arg_privacy") ?: arrayListOf()
            if(toCachePrivacy.isNotEmpty()) {
                for (privacy in toCachePrivacy) {
                    if (privacy == "PUBLIC") {
                        btnPublic = true
                    } else if(privacy == "PRIVATE") {
                        btnPrivate = true
                    }
                }
            }
            setPublicPrivacy()
            setPrivatePrivacy()
        }
    }

    // Listener for checkbox project item
    private val checkboxProjectListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        // The id must parse as an Int, or toInt throws NumberFormatException; checking the same id
        // again adds a duplicate.
        override fun onCheckedBox(leaveType: String) {
            toCacheProjectIds.add(leaveType.toInt())
            toCacheProjectIdsString.add(leaveType)
        }

        override fun onUncheckedBox(leaveType: String) {
            // On a list of Int this removes the first equal element, not the item at that index,
            // so one duplicate can remain.
            toCacheProjectIds.remove(leaveType.toInt())
            toCacheProjectIdsString.remove(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) {

        }

        override fun onUncheckedBoxName(apprName: String) {

        }
    }

    // Listener for checkbox owner item
    private val checkboxOwnerListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        // Same id rules as the project listener, applied to the owner selection lists.
        override fun onCheckedBox(leaveType: String) {
            toCacheOwnerIds.add(leaveType.toInt())
            toCacheOwnerIdsString.add(leaveType)
        }

        override fun onUncheckedBox(leaveType: String) {
            toCacheOwnerIds.remove(leaveType.toInt())
            toCacheOwnerIdsString.remove(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) {

        }

        override fun onUncheckedBoxName(apprName: String) {

        }
    }
}
