/*
 * Wraps a single update time, kept as an unparsed String.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DataUpdateTime(val UpdateTime: String)
