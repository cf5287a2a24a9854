package com.solroren.lm.wmsmobile.ui

/**
 * Every method is a no-op by default, so implementers override only what they use.
 */
interface BaseView {
    fun showLoadingDialog() {}
    fun hideLoadingDialog() {}

    /* custom dialog*/

    fun showProgress() {}
    fun hideProgress() {}

    /* toast message */
    fun showToast(message: String) {}

    /* snack bar message */
    fun snackLong(message: String) {}

    fun dismissButtonDialog() {}

}
