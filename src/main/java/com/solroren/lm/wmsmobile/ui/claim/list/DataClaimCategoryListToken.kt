/*
 * Gson type token used to read a JSON array of claim categories.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import com.solroren.lm.wmsmobile.data.model_response.claim.DataClaimCategory
import com.google.gson.reflect.TypeToken

class DataClaimCategoryListToken: TypeToken<List<DataClaimCategory>>() {}
