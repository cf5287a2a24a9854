/*
 * A claim record with its approvers, verification entries, detail lines that may be null, and
 * totals in both IDR and USD.
 */
package com.solroren.lm.wmsmobile.data.model

import com.solroren.lm.wmsmobile.data.model_response.claim.Detail
import com.solroren.lm.wmsmobile.data.model_response.claim.VerifyData
import java.io.Serializable

/**
 * The three flags are var, so they can change after construction; as constructor fields they still
 * count in equals and hashCode.
 */
data class Claim(

    val id: String,
    val claimToken: String,
    val nameUser: String,
    val listApprovers: List<ClaimApprover>,
    val listVerify: List<VerifyData>,
    val claimDetail: List<Detail>?,

    val claimCode : String,
    val date: String,
    val approvalStatus: Int,
    val currency: String,
    val totalAmountIDR: Double,
    val totalAmountUSD: Double,
    val approvedBy : Int,
    val approvedLevel : Int,
    val claimVerified : String,

    var isApproval : Boolean,
    var isSelected : Boolean,
    var isVerification : Boolean

    ) : Serializable
