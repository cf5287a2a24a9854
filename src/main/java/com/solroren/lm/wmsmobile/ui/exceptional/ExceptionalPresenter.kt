/*
 * Binds an ExceptionalRepository to a BasePresenter typed on an empty BaseView sub-interface,
 * adding no behaviour.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import com.solroren.lm.wmsmobile.ui.BasePresenter
import com.solroren.lm.wmsmobile.ui.BaseView

class ExceptionalPresenter(private val repository: ExceptionalRepository):
    BasePresenter<ExceptionalPresenter.View>() {

    interface View: BaseView {

    }
}
