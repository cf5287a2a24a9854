package com.solroren.lm.wmsmobile.data.model

/**
 * One attendance day. Filled field by field from the monthly list JSON; every field starts null.
 */
class Monthly {
    var attIdToken: String? = null
    var attDepartment: String? = null
    var timezoneFirst: String? = null
    var timezoneLast: String? = null
    var attDate: String? = null
    var attDay: String? = null
    var timeIn: String? = null
    var timeOut: String? = null
    var locationFirst: String? = null
    var locationLast: String? = null
    var totalWorkingHour: String? = null
    var remarkFirst: String? = null
    var remarkLast: String? = null
    var imageFirst: String? = null
    var imageLast: String? = null
    var status: String? = null
    var isTeam: Boolean? = null
    var attAccount: String? = null
    var firstHalf: String? = null
    var lateHour: String? = null
}
