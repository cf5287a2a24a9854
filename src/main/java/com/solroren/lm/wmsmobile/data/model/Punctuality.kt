/*
 * Holds three nullable strings named ontime, latetime and month, each null until assigned.
 */
package com.solroren.lm.wmsmobile.data.model

class Punctuality {
    var ontime: String? = null
    var latetime: String? = null
    var month: String? = null
}
