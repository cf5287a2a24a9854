package com.solroren.lm.wmsmobile.ui.businesstrip.list

import com.solroren.lm.wmsmobile.data.model_response.businesstrip.DataTransportation
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for a list of DataTransportation
 */
class DataTransportationListToken : TypeToken<List<DataTransportation>>()
