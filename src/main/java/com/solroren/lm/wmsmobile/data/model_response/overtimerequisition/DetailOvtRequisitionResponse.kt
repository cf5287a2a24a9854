/*
 * Wraps one requisition's detail with its attachments, a base image URL, a response code and a
 * message.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

data class DetailOvtRequisitionResponse(
    val attachments: List<Attachment>,
    val base_img_url: String,
    val data: DataDetailOvtRequisition,
    val message: String,
    val response_code: Int
)
