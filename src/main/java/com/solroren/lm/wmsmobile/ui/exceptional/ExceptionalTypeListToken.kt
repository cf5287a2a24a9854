/*
 * Carries the generic type ArrayList<ExceptionalType> so that Gson can deserialize a JSON array
 * into that list.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class ExceptionalTypeListToken : TypeToken<ArrayList<ExceptionalType>>()
