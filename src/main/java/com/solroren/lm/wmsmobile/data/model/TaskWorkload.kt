/*
 * Mutable per-user record of complete, incomplete and total counts plus progress.
 */
package com.solroren.lm.wmsmobile.data.model

data class TaskWorkload(
    var u_id : Int,
    var u_name : String,
    var u_image : String,
    var complete : Int,
    var incomplete : Int,
    var total : Int,
    var progress : Double
)
