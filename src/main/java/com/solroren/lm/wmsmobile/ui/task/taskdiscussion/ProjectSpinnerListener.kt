/*
 * When a project is chosen in the spinner, empties the holder's column list, calls
 * setSpinnerColumn, marks the spinner as loading and asks the presenter for that project's
 * columns.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.view.View
import android.widget.AdapterView
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

class ProjectSpinnerListener(
    private val projects: ArrayList<DataProject>,
    private val holder: TaskDetailViewHolder
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(av: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes projects directly, so the list must hold the spinner's items in the
        // same order.
        val project = projects[position]

        val projectId = project.id

        holder.columnList.clear()
        holder.setSpinnerColumn()
        holder.isLoadingSpinner = true
        // The !! throws if no token is stored.
        holder.presenter.getTaskColumns(PrefsHelperB.token!!, projectId)
    }

    override fun onNothingSelected(av: AdapterView<*>?) {

    }
}
