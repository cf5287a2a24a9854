/*
 * Gson type token describing a list of DataRate for deserialization.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import com.solroren.lm.wmsmobile.data.model_response.DataRate
import com.google.gson.reflect.TypeToken

class RateListToken: TypeToken<List<DataRate>>() {}
