/*
 * Reloads task columns when a project is chosen: it clears the activity's column list, refreshes
 * the column spinner, sets the loading flag, then asks the presenter for the columns.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.View
import android.widget.AdapterView
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

class ProjectSpinnerListener(
    private val projects: ArrayList<DataProject>,
    private val activity: TaskDetailActivity)
    : AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(av: AdapterView<*>?) {}

    override fun onItemSelected(av: AdapterView<*>?, view: View?, i: Int, l: Long) {

        // Position i indexes projects, so the list's order must match the spinner's entries.
        val projectId = projects[i].id

        activity.columnList.clear()

        activity.setSpinnerColumn()

        activity.isLoadingSpinner = true

        // Throws if PrefsHelperB holds no token.
        activity.presenter.getTaskColumns(PrefsHelperB.token!!, projectId)
    }

}
