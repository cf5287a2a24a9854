/*
 * A record of an account id, image and name that can go through Java serialization.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

import java.io.Serializable

data class ThreadFollowersData(
    val account_id: Int,
    val image: String,
    val name: String
): Serializable
