/*
 * Request fields for fetching activities by id list; filters may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetActivitiesPayload (
  val token: String,
  val cus_id: Int,
  val column_id: Int,
  val limit: Int,
  val activities_id: List<Int>,
  val filters: ProjectDetailFilter?
)
