/*
 * Builds request parameters holding the stored token from PrefsHelperB and an empty id.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

class ExceptionalListRepository : ExceptionalListContract.Repository {
    private val tag = ExceptionalListRepository::class.java.simpleName

    override fun getParamShowExceptional(): HashMap<String, String> {
        //Request parameters
        val map: HashMap<String, String> = hashMapOf(
                "token" to PrefsHelperB.token,
                "id" to ""
        )
        return map

    }
}
