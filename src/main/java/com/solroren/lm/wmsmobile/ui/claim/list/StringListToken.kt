/*
 * Gson type token describing a list of strings for deserialization.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import com.google.gson.reflect.TypeToken

class StringListToken: TypeToken<List<String>>() {}
