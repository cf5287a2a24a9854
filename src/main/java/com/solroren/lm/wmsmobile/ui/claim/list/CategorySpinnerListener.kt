/*
 * Copies the category picked in the spinner into the activity's state. The selected text always
 * becomes spinnerCategoryValue. Unless it equals the select-category hint, the entry of list at
 * the selected item id is looked up. Its id, type and additional-field data are then stored on the
 * activity, the additional container is shown or hidden to match, and the activity's two checks
 * run.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.claim.DataClaimCategory

class CategorySpinnerListener(private val spinner: Spinner, private val typeface: Typeface, private val activity: ClaimAddEditActivity, private val list: List<DataClaimCategory>):
    AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(adapterView: AdapterView<*>) {
    }

    override fun onItemSelected(
        adapterView: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        val spinnerView: TextView = spinner.selectedView as TextView
        spinnerView.setTypeface(typeface)
        activity.spinnerCategoryValue =  spinner.selectedItem.toString()
        if(!activity.spinnerCategoryValue.equals(activity.getString(R.string.select_category), ignoreCase = true)){
            activity.ivErrorCategory?.visibility = View.GONE
            // The item id is used as an index into list, so list must hold the categories in the
            // spinner's order.
            val spinnerId = spinner.selectedItemId.toInt()

            try {
                activity.currentType =
                    list[spinnerId]
                activity.sendCategoryId  = list[spinnerId].claimCategoryId
                if(list[spinnerId].withAdditional == "Y"){
                    activity.additionalContainer!!.visibility = View.VISIBLE
                    activity.isAdditionalField = true
                }else{
                    activity.additionalContainer!!.visibility = View.GONE
                    activity.isAdditionalField = false
                }
                activity.additionalField = list[spinnerId].additional
                // These checks run only after every field above is set, so both see the newly
                // chosen category.
                activity.checkAdditionalField()
                activity.checkLimitType()
            }catch (ex: Exception){

            }
        }
    }
}
