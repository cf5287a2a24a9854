/*
 * Holds token, cus_id and id, plus a list of file_id integers.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteFileOvtRequisitionPayload(
    val token : String,
    val cus_id : Int,
    val id : Int,
    val file_id : List<Int>
)
