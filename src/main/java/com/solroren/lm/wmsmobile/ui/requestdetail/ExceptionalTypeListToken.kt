/*
 * Gives Gson the full ArrayList<ExceptionalType> type for deserializing JSON lists.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class ExceptionalTypeListToken : TypeToken<ArrayList<ExceptionalType>>()
