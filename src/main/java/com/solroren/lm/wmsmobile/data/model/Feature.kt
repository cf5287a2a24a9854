/*
 * Mutable holder for a feature's number, name and notification text, with defaults.
 */
package com.solroren.lm.wmsmobile.data.model

class Feature {
    var featNum: Int = 0
    var featName: String = ""
    var featNotif: String = ""
}
