/*
 * Mutable holder for one record's text fields, all of which start null until set.
 */
package com.solroren.lm.wmsmobile.data.model

class Record {
    var category:String? = null
    var recordDate:String? = null
    var recordTime:String? = null
    var recordLocation:String? = null
    var recordAttachment:String? = null
    var recordRemark:String? = null
    var recordImage:String? = null
    /**
     * Nullable, so unset stays distinct from false.
     */
    var isSelf:Boolean? = null
}
