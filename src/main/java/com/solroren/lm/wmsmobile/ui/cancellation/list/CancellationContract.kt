/*
 * Pairs a cancellation list view with its presenter: the presenter loads waiting, approved or
 * rejected entries, and the view exposes list, empty-message, progress and toast updates to it.
 */
package com.solroren.lm.wmsmobile.ui.cancellation.list

import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationData

interface CancellationContract {

    interface View {

        fun clearList()

        fun fetchData(data: List<CancellationData>)

        fun showMesssageEmpty()

        fun hideMessageEmpty()

        fun showProgress()

        fun hideProgress()

        fun showToast(message: String)
    }

    interface Presenter {

        fun apiListWaiting()

        fun apiListApproved()

        fun apiListRejected()

        fun onDestroy()
    }
}
