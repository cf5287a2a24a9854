/*
 * Carries DataComment entries plus a DataWithFile list that may be null.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetCommentResponse(
    val data : List<DataComment>,
    val data_with_files : List<DataWithFile>?,
    val message : String,
    val response_code: Int
)
