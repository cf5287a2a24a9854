/*
 * Captures the generic list type so Gson can parse a list of ExceptionalType.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.google.gson.reflect.TypeToken

class ExceptionalTypeListToken : TypeToken<ArrayList<ExceptionalType>>()
