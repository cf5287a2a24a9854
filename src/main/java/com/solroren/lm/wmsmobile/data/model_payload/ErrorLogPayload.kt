/*
 * Carries an error message and a device string together with a token.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ErrorLogPayload (
    val token: String,
    val message: String,
    val device: String
)
