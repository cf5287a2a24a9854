/*
 * Defines the calls between the change-password screen and its presenter: the view exposes field
 * text and UI feedback, and the presenter starts the request.
 */
package com.solroren.lm.wmsmobile.ui.changepassword

import com.solroren.lm.wmsmobile.ui.BaseView

interface ChangePasswordContract {
    interface View: BaseView {

        fun emptyETNew()

        fun emptyETConfirm()

        fun dialogSuccess()

        fun showSnackbarLong(message: String)

        fun getTextOld() : String

        fun getTextNew() : String

    }

    interface Presenter {

        fun retrofitChangePassword()

    }
}
