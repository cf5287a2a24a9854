/*
 * Office fields without distance; a plain class, so equality is identity.
 */
package com.solroren.lm.wmsmobile.data.model

class OfficeSchema(
    var officeSite:String,
    var officeLat:String,
    var officeLong:String,
    var officeRadius:String,
    var officeId:String
)
