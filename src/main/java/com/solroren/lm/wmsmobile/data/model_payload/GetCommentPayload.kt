/*
 * Request fields naming the activity whose comments are fetched, plus token.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetCommentPayload (
  val token: String,
  val cus_id: Int,
  val activity_id: Int
)
