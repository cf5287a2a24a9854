/*
 * Pairs a nullable category with a nullable date string, both mutable.
 */
package com.solroren.lm.wmsmobile.data.model

data class SubClaim(var category:String?, var date:String?)
