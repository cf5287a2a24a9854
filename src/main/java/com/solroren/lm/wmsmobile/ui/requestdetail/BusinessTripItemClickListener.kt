/*
 * Provides the file-click callback for business trip detail rows; onClickFile ignores its view,
 * item and position arguments.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.view.View
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.DetailBusinessTrip
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripDetailAdapter

class BusinessTripItemClickListener : BusinessTripDetailAdapter.OnItemClickListener {
    override fun onClickFile(view: View, item: DetailBusinessTrip, position: Int) {

    }
}
