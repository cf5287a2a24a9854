/*
 * Carries one module message: module_id, module_name and title are required, and every other field
 * may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import java.io.Serializable

/**
 * Serializable, so its nested MessageModuleDetail must also be Serializable, which it is.
 */
data class MessageModule(
    val module_id: Int,
    val module_name: String,
    val title: String,
    val created_at: String?,
    val created_by: Int?,
    val message: String?,
    val message_id: String?,
    val name: String?,
    val url: String?,
    val detail: MessageModuleDetail?,
) : Serializable
