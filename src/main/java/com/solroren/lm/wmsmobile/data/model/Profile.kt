/*
 * Holds a user's profile as nullable vars, each null until assigned, with the ids as Int? and
 * everything else as String?.
 */
package com.solroren.lm.wmsmobile.data.model

/**
 * As a plain class, equals compares identity and toString shows no field values.
 */
class Profile {
    var uAccountId: Int? = null
    var uLastLogin: String? = null
    var uId: Int? = null
    var uStatus: String? = null
    var uImage: String? = null
    var uPhone: String? = null
    var uEmail: String? = null
    var uName : String? = null
    var uAddress: String? = null
    var uDob: String? = null
    var uGender: String? = null
    var uCusId: Int? = null
    var uDepartment: String? = null
    var uDepartmentId: Int? = null
    var uMobile: String? = null
    var uPosition: String? = null
    var uNip: String? = null
}
