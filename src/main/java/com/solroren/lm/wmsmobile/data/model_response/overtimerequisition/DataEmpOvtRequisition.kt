/*
 * Holds one employee entry: a numeric id plus email, name, image and url strings.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

data class DataEmpOvtRequisition(
    val id: Int,
    val u_email: String,
    val u_image: String,
    val u_name: String,
    val url: String
)
