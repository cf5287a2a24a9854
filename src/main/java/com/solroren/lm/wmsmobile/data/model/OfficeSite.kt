/*
 * Office fields with a nullable site plus isSelected and isIcon flags, all mutable.
 */
package com.solroren.lm.wmsmobile.data.model

data class OfficeSite(var officeSite:String?,
                      var officeLat:String,
                      var officeLong:String,
                      var officeRadius:String,
                      var officeId:String,
                      var isSelected : Boolean,
                      var isIcon:Boolean)
