/*
 * Gson type token for decoding a JSON array into ArrayList<String>.
 */
package com.solroren.lm.wmsmobile.ui.overtime.list

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class StringListTypeToken: TypeToken<ArrayList<String>>()
