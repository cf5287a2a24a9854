/*
 * A mutable holder for one offline record. Each field defaults to an empty string or false, so an
 * instance can be built with no arguments and filled in later.
 */
package com.solroren.lm.wmsmobile.ui.offline

data class RecordOfflineItem (
    var timezone_gmt: String = "",
    var timezone_id: String = "",
    var remark: String = "",
    var location_name: String = "",
    var lat: String = "",
    var long: String = "",
    var uri: String = "",

    var status: String = "",
    var status_message: String = "",
    var datetime: String = "",

    var isLoading: Boolean = false,
    var isSelected: Boolean = false,

    var category: String = "",
    var attachment: String = "",

    var isErrorMsg: String = "",
    var isViewOffline: Boolean = false

)
