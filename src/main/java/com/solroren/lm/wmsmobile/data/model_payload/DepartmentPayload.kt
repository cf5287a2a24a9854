package com.solroren.lm.wmsmobile.data.model_payload

/**
 *  การจับคู่รูปแบบ JSON ของ department ในระบบ
 */
data class DepartmentPayload(
    val cus_id:     Int,
    val filters:    Any,
    val is_export:  Boolean,
    val limit:      Int,
    val order:      String,
    val skip:       Int,
    val sortOrder:  String,
    val token:      String
)
