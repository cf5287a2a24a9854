/*
 * Lets the user pick employees from a list fetched for the "category" extra, and returns the picks
 * as a JSON array in the "selected_employee" result extra. onCreate seeds selectedTemp from the
 * incoming extra, then asks the presenter for the employee list and the departments. The presenter
 * answers through resolveGetListForOther and resolveGetDepartment. The department names and ids
 * gathered there go to TeamProfileFilterActivity, whose result sets fromCacheTypeNames and
 * triggers a refetch. Row taps toggle isSelected on DataList objects shared with the adapter and
 * update selectedTemp, which saveSelectedEmp serializes on save.
 */
package com.solroren.lm.wmsmobile.ui.recordother

import android.app.Activity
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
import com.solroren.lm.wmsmobile.data.model_payload.RecordOtherPayload
import com.solroren.lm.wmsmobile.data.model_response.DataList
import com.solroren.lm.wmsmobile.data.model_response.DepartmentData
import com.solroren.lm.wmsmobile.data.model_response.RecordOtherResponse
import com.solroren.lm.wmsmobile.ui.team.TeamProfileFilterActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_list_record_other.*

class ListForOtherActivity : AppCompatActivity(), RecordForOtherContract.View {

    // Mirrors the filter screen's "arg_is_filter" result; it is sent back on the next open and
    // decides whether filterSign is shown.
    private var isFiltered: Boolean = false
    companion object {
        /**
         * Request code for the filter screen; onActivityResult acts on it only together with
         * RESULT_OK.
         */
        const val EMPLOYEE_FILTER = 123
    }

    val presenter = RecordForOtherPresenter(this)
    private var listAdapter = ListForOtherAdapter(this)
    private var listData = arrayListOf<DataList>()
    // Current picks, seeded from the incoming extra and toggled by row taps; it outlives
    // refetches, so picks hidden by a department filter are still returned on save.
    private val selectedTemp = arrayListOf<DataList>()
    // saveTypeNames and saveTypeIds are parallel lists filled in resolveGetDepartment, where index
    // i of each describes the same department; they stay empty until that callback arrives.
    private var saveTypeNames = arrayListOf<String>()
    private var saveTypeIds = arrayListOf<String>()
    // Department names chosen in the filter screen; an empty list means resolveGetListForOther
    // keeps every department.
    private var fromCacheTypeNames = arrayListOf<String>()

    // Parses a JSON array into ArrayList<DataList>, passing a TypeToken so Gson knows the element
    // type.
    private inline fun <reified T: Any> Gson.fromJson(json:String): ArrayList<DataList> {
        return this.fromJson(json, object : TypeToken<ArrayList<DataList>>(){}.type)
    }

    private fun getCategory(): String? {
        val intent = intent
        return intent?.getStringExtra("category")
    }

    // Does nothing when the "category" extra is missing; otherwise the !! calls throw if the
    // customer id or token pref is null, and toInt throws if the id is not numeric.
    private fun getListEmployee() {
        getCategory()?.let {category ->
            presenter.getListForOther(
                RecordOtherPayload(
                    category,
                    PrefsHelperB.cusId!!.toInt(),
                    PrefsHelperB.token!!
                )
            )
        }
    }

    // Returns null when there is no intent or no "selected_employee" extra, and a list (possibly
    // empty) when the extra holds a JSON array; resolveGetListForOther picks its branch by this
    // null check.
    private fun getSelectedEmployee(): ArrayList<DataList>? {
        val intent = intent
        return if (intent != null) {
            val gson = intent.getStringExtra("selected_employee")?.let {
                Gson().fromJson<DataList>(it)
            }
            gson
        } else null
    }

    // Sends the current filter state and the department lists so the filter screen can show them;
    // its reply comes back in onActivityResult under EMPLOYEE_FILTER.
    private fun openFilterDialog(){
        val filterIntent = Intent(this, TeamProfileFilterActivity::class.java)
        filterIntent.putExtra("arg_is_filter", isFiltered)
        filterIntent.putExtra("arg_type_names", saveTypeNames)
        filterIntent.putExtra("arg_type_ids", saveTypeIds)
        filterIntent.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)
        startActivityForResult(filterIntent,
            EMPLOYEE_FILTER
        )
    }

    // Only stores the chosen departments and refetches; the rows are actually filtered when
    // resolveGetListForOther handles the new response.
    private fun reloadFilter(caches: ArrayList<String>) {
        fromCacheTypeNames = caches
        getListEmployee()
    }

    private fun resetFilter(){
        fromCacheTypeNames = arrayListOf()
        getListEmployee()
    }

    private fun saveSelectedEmp() {
        val intent = Intent()
        intent.putExtra("selected_employee", Gson().toJson(selectedTemp))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Runs before setContentView. API 19–20 get a translucent status bar; from 21 that flag is
    // cleared and the bar is made transparent, while the layout-fullscreen flags let content draw
    // under it.
    private fun setStatusBar() {
        val sdkInt = Build.VERSION.SDK_INT

        // KitKat (API 19-20): translucent status bar
        if(sdkInt in 19..20){
            if (Build.VERSION.SDK_INT >= 19) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        // kitkat above API 19
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (sdkInt >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun showResetFilter(){
        if (isFiltered) filterSign.visibility =  View.VISIBLE else filterSign.visibility = View.GONE
    }

    override fun dismissProgress() {
        super.dismissProgress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled filter screen leaves isFiltered, fromCacheTypeNames and the list unchanged.
        when(resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    EMPLOYEE_FILTER -> {
                        if (data != null) {
                            isFiltered = data.getBooleanExtra("arg_is_filter", false)

                            // If the result says filtered but has no "arg_type_cache_names" extra,
                            // the previous department names are kept and no refetch happens.
                            if (isFiltered) {
                                val listTypeCache = data.getStringArrayListExtra("arg_type_cache_names")
                                listTypeCache?.let {
                                    reloadFilter(it)
                                }
                            }else {
                                resetFilter()
                            }
                        }

                        // show whether reset button should be shown or not
                        showResetFilter()
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_list_record_other)

        // Copying the incoming picks into selectedTemp means save returns them even if nothing is
        // tapped here.
        val selectedEmp = getSelectedEmployee()
        selectedEmp?.let {
           for (emp in it) {
               selectedTemp.add(emp)
           }
        }

        // The two requests are independent; if the filter screen is opened before
        // resolveGetDepartment arrives, it gets empty department lists.
        getListEmployee()
        presenter.getDepartment()

        buttonSave.setOnClickListener {
            saveSelectedEmp()
        }

        iv_back.setOnClickListener {
            // Back ends with RESULT_CANCELED and no extra, discarding the taps made on this
            // screen.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        filterBoard.setOnClickListener {
            openFilterDialog()
        }
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun resolveGetDepartment(list: List<DepartmentData>) {
        saveTypeNames.clear()
        saveTypeIds.clear()
        for (data in list) {
            saveTypeNames.add(data.department_name)
            saveTypeIds.add(data.id.toString())
        }
    }

    // Rebuilds listData on every fetch. Example: with fromCacheTypeNames = [Sales] and rows from
    // Sales and IT, only the Sales rows are kept. Each kept row is marked selected when its
    // account_id matches a pick in selectedTemp.
    override fun resolveGetListForOther(list: RecordOtherResponse) {
        progressBar.visibility = View.GONE
        buttonSave.visibility = View.VISIBLE
        val data = list.data
        listData.clear()

        // Without a "selected_employee" extra, the selection starts empty, so rows start
        // unselected until tapped. An extra holding an empty JSON array is not null, so it takes the
        // filtering branch.
        if (getSelectedEmployee() != null) {
            // A null data list leaves listData empty, so the screen shows no rows.
            data?.let { its ->
                for (lis in its) {
                    if (fromCacheTypeNames.isNotEmpty()) {
                        // only keep employees of the filtered departments
                        if (fromCacheTypeNames.filter { it == lis.department_name }.isNotEmpty()) {
                            lis.isSelected = selectedTemp.filter { selected ->
                                selected.account_id == lis.account_id
                            }.isNotEmpty()
                            listData.add(lis)
                        }
                    } else {
                        lis.isSelected = selectedTemp.filter { selected ->
                            selected.account_id == lis.account_id
                        }.isNotEmpty()
                        listData.add(lis)
                    }
                }
            }
        } else data?.let {its ->
            for (lis in its) {
                // Applies the same rule as the branch above, written with contains and any: keep a
                // row when no department filter is set or its department is in the filter, and
                // mark it by account_id.
                if (fromCacheTypeNames.isEmpty() || fromCacheTypeNames.contains(lis.department_name)) {
                    lis.isSelected = selectedTemp.any { it.account_id == lis.account_id }
                    listData.add(lis)
                }
            }
        }

        rvListForOther.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // setList copies listData into the adapter, so the rows shown change only on the next
        // setList.
        listAdapter.setList(listData)
        listAdapter.setOnItemClickListener(object: ListForOtherAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataList, position: Int) {
                if (item.isSelected) {
                    // Removal uses DataList equality, while the initial marking above compares
                    // account_id.
                    selectedTemp.remove(item)
                    item.isSelected = false
                } else {
                    item.isSelected = true
                    selectedTemp.add(item)
                }
                // The adapter holds these same DataList objects, so the flag flipped here is what
                // the redraw shows.
                listAdapter.notifyDataSetChanged()
            }

        })

        rvListForOther.adapter = listAdapter
        listAdapter.notifyDataSetChanged()

        // filter the list by employee name as the user types
        search_text.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            // Each keystroke filters the adapter's full copy by name, so deleting characters
            // brings rows back.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listAdapter.getFilter(s.toString())
            }

        })

    }
}
