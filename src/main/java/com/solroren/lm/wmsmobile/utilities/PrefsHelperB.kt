/*
 * Stores the app's per-user values (login flag, token, profile fields, leave figures, menu and
 * approval flags, task and visit drafts and an error log) in one private SharedPreferences file,
 * shared by every caller through this singleton. init must run once before any other member,
 * because every accessor goes through the same prefs handle. Each value lives under one key, with
 * a set function that writes it with apply and a get function that reads it with a fixed default.
 * The properties near the end wrap those same functions, so reading or writing either form touches
 * the same key.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.content.SharedPreferences

object PrefsHelperB {

    /**
     * lateinit with no guard, so calling any accessor before init throws
     * UninitializedPropertyAccessException rather than returning a default.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Used only as the name of the preferences file, not as a key inside it.
     */
    private var PREFS_LOGIN = "login"
    /**
     * Key for the boolean read by getLogged and written by setLogged.
     */
    private var PREFS_LOGGED = "logged"

    /**
     * getSharedPreferences hands back the same instance for the same name within a process, so
     * calling init again from another component re-points prefs at the same file and keeps its
     * contents.
     */
    fun init(context: Context){
        prefs = context.getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE)
    }

    /**
     * Wipes every key in the file at once, including menu flags, leave figures and error logs, so
     * afterwards each getter returns its default: "" for most strings, "0" for leave figures,
     * false for booleans, 0 for totalUnread and null for the string set.
     */
    fun clear(){
        prefs.edit().clear().apply()
    }


    // Email
    fun setEmail(value: String?) = prefs.edit().putString("email", value).apply()
    /**
     * Passing null to setEmail removes the key, since putString with null acts as remove, so this
     * then returns the "" default instead of null.
     */
    fun getEmail() = prefs.getString("email", "")

    // Password: never kept on the device (the session runs on the token); setting it drops any stored copy
    fun setPassword(value: String?) = prefs.edit().remove("password").apply()
    /**
     * Reads the key that setPassword removes, so after setPassword or clear has run this returns
     * the "" default.
     */
    fun getPassword() = prefs.getString("password", "")

    // Token
    fun setToken(value: String?) = prefs.edit().putString("token", value).apply()
    /**
     * Returns the raw stored string with no format check; callers that need a non-null value use
     * the token property below.
     */
    fun getToken() = prefs.getString("token", "")

    // Account ID
    fun setAccountId(value: String?) = prefs.edit().putString("account_id", value).apply()
    fun getAccountId() = prefs.getString("account_id", "")

    // CusId
    fun setCusId(value: String?) = prefs.edit().putString("cusId", value).apply()
    fun getCusId() = prefs.getString("cusId", "")

    // Name
    fun setName(value: String?) = prefs.edit().putString("name", value).apply()
    fun getName() = prefs.getString("name", "")

    // Logged
    fun setLogged(value: Boolean) = prefs.edit().putBoolean(PREFS_LOGGED, value).apply()
    /**
     * An absent key reads as false, so a fresh install or a cleared file counts as not logged in.
     */
    fun getLogged() = prefs.getBoolean(PREFS_LOGGED, false)

    // Total Unread
    fun setTotalUnread(value: Int) = prefs.edit().putInt("totalUnread", value).apply()
    /**
     * Stored as an Int, so reading the same key back through getString would throw
     * ClassCastException.
     */
    fun getTotalUnread() = prefs.getInt("totalUnread", 0)

    // Quote Splash
    fun setQuoteSplash(value: String?) = prefs.edit().putString("quoteSplash", value).apply()
    fun getQuoteSplash() = prefs.getString("quoteSplash", "")

    // Title Splash
    fun setTitleSplash(value: String?) = prefs.edit().putString("titleSplash", value).apply()
    fun getTitleSplash() = prefs.getString("titleSplash", "")

    // Ref Splash
    fun setRefSplash(value: String?) = prefs.edit().putString("refSplash", value).apply()
    fun getRefSplash() = prefs.getString("refSplash", "")

    // User Type
    fun setUserType(value: String?) = prefs.edit().putString("user_type", value).apply()
    fun getUserType() = prefs.getString("user_type", "")

    // Contract Active
    fun setContractActive(value: Boolean) = prefs.edit().putBoolean("contractActive", value).apply()
    fun getContractActive() = prefs.getBoolean("contractActive", false)

    // Username
    fun setUsername(value: String?) = prefs.edit().putString("user_name", value).apply()
    fun getUsername() = prefs.getString("user_name", "")

    // User Image
    fun setUserImage(value: String?) = prefs.edit().putString("user_image", value).apply()
    fun getUserImage() = prefs.getString("user_image", "")

    // User Fullname
    fun setUserFullname(value: String?) = prefs.edit().putString("user_fullname", value).apply()
    fun getUserFullname() = prefs.getString("user_fullname", "")

    // Leave Entitlement
    fun setLeaveEntitle(value: String) = prefs.edit().putString("leaveEntitle", value).apply()
    /**
     * Starts from "0" and keeps it if the read throws. For example, an absent key yields the
     * default "0", and a key stored as another type makes getString throw ClassCastException,
     * which is caught, so "0" is returned. The !! can only fail if the stored value is null, and
     * that also ends in "0".
     */
    fun getLeaveEntitle() : String {
        var returning = "0"
        try {
            returning = prefs.getString("leaveEntitle", "0")!!
        } catch (e: Exception) {

        }
        return returning
    }

    /**
     * Leave figures are written as strings, not numbers, so any arithmetic on them has to parse
     * the text first.
     */
    fun setLeaveQuota(value: String) = prefs.edit().putString("leaveQuota", value).apply()
    /**
     * Same fallback as getLeaveEntitle: any exception during the read leaves the result at "0".
     */
    fun getLeaveQuota() : String {
        var returning = "0"
        try {
            returning = prefs.getString("leaveQuota", "0")!!
        } catch (e: Exception) {

        }
        return returning
    }

    fun setLeaveTaken(value: String) = prefs.edit().putString("leaveTaken", value).apply()
    /**
     * Same fallback as getLeaveEntitle, under the key "leaveTaken".
     */
    fun getLeaveTaken() : String {
        var returning = "0"
        try {
            returning = prefs.getString("leaveTaken", "0")!!
        } catch (e: Exception) {

        }
        return returning
    }

    fun setLeaveBalance(value: String) = prefs.edit().putString("leaveBalance", value).apply()
    /**
     * Same fallback as getLeaveEntitle, under the key "leaveBalance".
     */
    fun getLeaveBalance() : String {
        var returning = "0"
        try {
            returning = prefs.getString("leaveBalance", "0")!!
        } catch (e: Exception) {

        }
        return returning
    }

    // Authorization
    fun setAuthorization(value: String?) = prefs.edit().putString("authorization", value).apply()
    fun getAuthorization() = prefs.getString("authorization", "")


    // -----------------------------------------------SETTING MENU PERMISSION------------------------------------------------- //

    fun setMenuCalendar(value: Boolean) = prefs.edit().putBoolean("menuCalendar", value).apply()
    /**
     * Every menu flag below follows this pattern: an unset key reads as false, so a menu stays off
     * until its setter stores true.
     */
    fun getMenuCalendar() = prefs.getBoolean("menuCalendar", false)

    fun setMenuComDoc(value: Boolean) = prefs.edit().putBoolean("menuComDoc", value).apply()
    fun getMenuComDoc() = prefs.getBoolean("menuComDoc", false)

    fun setMenuGoal(value: Boolean) = prefs.edit().putBoolean("menuGoal", value).apply()
    fun getMenuGoal() = prefs.getBoolean("menuGoal", false)

    fun setMenuTask(value: Boolean) = prefs.edit().putBoolean("menuTask", value).apply()
    fun getMenuTask() = prefs.getBoolean("menuTask", false)

    fun setMenuAnnouncement(value: Boolean) = prefs.edit().putBoolean("menuAnnouncement", value).apply()
    fun getMenuAnnouncement() = prefs.getBoolean("menuAnnouncement", false)

    fun setMenuChat(value: Boolean) = prefs.edit().putBoolean("menuChat", value).apply()
    fun getMenuChat() = prefs.getBoolean("menuChat", false)

    fun setMenuApproval(value: Boolean) = prefs.edit().putBoolean("menuApproval", value).apply()
    fun getMenuApproval() = prefs.getBoolean("menuApproval", false)

    fun setMenuLeave(value: Boolean) = prefs.edit().putBoolean("menuLeave", value).apply()
    fun getMenuLeave() = prefs.getBoolean("menuLeave", false)

    fun setMenuClaim(value: Boolean) = prefs.edit().putBoolean("menuClaim", value).apply()
    fun getMenuClaim() = prefs.getBoolean("menuClaim", false)

    fun setMenuBusinessTrip(value: Boolean) = prefs.edit().putBoolean("menuBusinessTrip", value).apply()
    fun getMenuBusinessTrip() = prefs.getBoolean("menuBusinessTrip", false)

    fun setMenuExceptional(value: Boolean) = prefs.edit().putBoolean("menuExceptional", value).apply()
    fun getMenuExceptional() = prefs.getBoolean("menuExceptional", false)

    fun setMenuVisit(value: Boolean) = prefs.edit().putBoolean("menuVisit", value).apply()
    fun getMenuVisit() = prefs.getBoolean("menuVisit", false)

    fun setMenuWorkShift(value: Boolean) = prefs.edit().putBoolean("menuWorkShift", value).apply()
    fun getMenuWorkShift() = prefs.getBoolean("menuWorkShift", false)

    fun setMenuTeam(value: Boolean) = prefs.edit().putBoolean("menuTeam", value).apply()
    fun getMenuTeam() = prefs.getBoolean("menuTeam", false)

    fun setMenuAttendance(value: Boolean) = prefs.edit().putBoolean("menuAttendance", value).apply()
    fun getMenuAttendance() = prefs.getBoolean("menuAttendance", false)

    fun setMenuOvertime(value: Boolean) = prefs.edit().putBoolean("menuOvertime", value).apply()
    fun getMenuOvertime() = prefs.getBoolean("menuOvertime", false)

    fun setMenuOvtRequisition(value: Boolean) = prefs.edit().putBoolean("menuOvtRequisition", value).apply()
    fun getMenuOvtRequisition() = prefs.getBoolean("menuOvtRequisition", false)

    fun setMenuOvtRequisitionRequest(value: Boolean) = prefs.edit().putBoolean("menuOvtRequisitionRequest", value).apply()
    fun getMenuOvtRequisitionRequest() = prefs.getBoolean("menuOvtRequisitionRequest", false)

    fun setMenuOvtRequisitionApproval(value: Boolean) = prefs.edit().putBoolean("menuOvtRequisitionApproval", value).apply()
    fun getMenuOvtRequisitionApproval() = prefs.getBoolean("menuOvtRequisitionApproval", false)


    // Granular permission
    fun setLeaveApproval(value: Boolean) = prefs.edit().putBoolean("leaveApproval", value).apply()
    /**
     * These approval flags sit apart from the menu flags, so a menu can be on while its approval
     * flag is still false, or the other way round.
     */
    fun getLeaveApproval() = prefs.getBoolean("leaveApproval", false)

    fun setBusinessTripApproval(value: Boolean) = prefs.edit().putBoolean("businessTripApproval", value).apply()
    fun getBusinessTripApproval() = prefs.getBoolean("businessTripApproval", false)

    fun setClaimApproval(value: Boolean) = prefs.edit().putBoolean("claimApproval", value).apply()
    fun getClaimApproval() = prefs.getBoolean("claimApproval", false)

    fun setOvertimeApproval(value: Boolean) = prefs.edit().putBoolean("overtimeApproval", value).apply()
    fun getOvertimeApproval() = prefs.getBoolean("overtimeApproval", false)

    fun setExceptionalApproval(value: Boolean) = prefs.edit().putBoolean("exceptionalApproval", value).apply()
    fun getExceptionalApproval() = prefs.getBoolean("exceptionalApproval", false)

    /**
     * Unlike the other approval entries, this one is a string, with "" as the unset value rather
     * than false.
     */
    fun setVerifyClaimApproval(value: String?) = prefs.edit().putString("verify_claim_approval", value).apply()
    fun getVerifyClaimApproval() = prefs.getString("verify_claim_approval", "")


    // Task
    fun setTaskProjectRoleTemp(value: String?) = prefs.edit().putString("taskProjectRoleTemp", value).apply()
    fun getTaskProjectRoleTemp() = prefs.getString("taskProjectRoleTemp", "")

    /**
     * A null set removes the key, which is why getTaskFileMulti then falls back to its null
     * default.
     */
    fun setTaskFileMulti(value: Set<String>?) = prefs.edit().putStringSet("taskFileMulti", value).apply()
    /**
     * Defaults to null, not an empty set, so callers must tell "never set" apart from "set to
     * empty".
     */
    fun getTaskFileMulti() = prefs.getStringSet("taskFileMulti", null)

    fun setTaskFileTemp(value: String?) = prefs.edit().putString("taskFileTemp", value).apply()
    fun getTaskFileTemp() = prefs.getString("taskFileTemp", "")


    // Approval
    fun setApproverIds(value: String?) = prefs.edit().putString("approverIds", value).apply()
    fun getApproverIds() = prefs.getString("approverIds", "")

    fun setApproverNames(value: String?) = prefs.edit().putString("approverNames", value).apply()
    fun getApproverNames() = prefs.getString("approverNames", "")


    // Visit
    fun setRemarkClockIn(value: String) = prefs.edit().putString("remark_clock_in", value).apply()
    /**
     * The elvis operator turns a null result into "", so all five remark getters always return a
     * non-null String.
     */
    fun getRemarkClockIn(): String {
        return prefs.getString("remark_clock_in", "")?:""
    }

    fun setRemarkStartBreak(value: String) = prefs.edit().putString("remark_start_break", value).apply()
    fun getRemarkStartBreak(): String {
        return prefs.getString("remark_start_break", "")?:""
    }

    fun setRemarkEndBreak(value: String) = prefs.edit().putString("remark_end_break", value).apply()
    fun getRemarkEndBreak(): String {
        return prefs.getString("remark_end_break", "")?:""
    }

    fun setRemarkClockOut(value: String) = prefs.edit().putString("remark_clock_out", value).apply()
    fun getRemarkClockOut(): String {
        return prefs.getString("remark_clock_out", "")?:""
    }


    /**
     * Activity-record remarks follow the same string pattern as the clock and break remarks above.
     */
    fun setRemarkActivityRecord(value: String) = prefs.edit().putString("remark_activity_record", value).apply()
    fun getRemarkActivityRecord(): String {
        return prefs.getString("remark_activity_record", "")?:""
    }


    // error log
    fun setErrorLogs(value: String){

        // A non-empty value appends to the log, while an empty value overwrites the whole log with
        // "", which is how the log is reset.
        if (value != ""){

            // Reads the current log first so the new entry can be added after it; this read and
            // the write below are separate steps.
            val logs=prefs.getString("error_logs", "")

            // The first entry is stored on its own so the log does not start with a separator.
            if (logs == ""){
                prefs.edit().putString("error_logs", value).apply()

            }else{
                // Entries are joined with "@". For example, with a stored log of "a",
                // setErrorLogs("b") stores "a@b", and a later setErrorLogs("c") stores "a@b@c";
                // text that itself contains "@" will look like two entries.
                prefs.edit().putString("error_logs", "$logs@$value").apply()

            }
        }else{
            // Storing "" here makes the next non-empty call take the first-entry branch again.
            prefs.edit().putString("error_logs", value).apply()

        }


    }

    /**
     * Returns the joined log in one string; splitting it on "@" yields the entries in the order
     * they were added.
     */
    fun getErrorLogs(): String{
        return prefs.getString("error_logs", "")?:""
    }

    // Property forms of the accessors above, as most callers use them (JVM names kept apart from get/set).
    val accountId: String
        @JvmName("accountId") get() = getAccountId() ?: ""
    var approverIds: String?
        @JvmName("approverIds") get() = getApproverIds()
        /**
         * The setter can share the JVM name approverIds with the getter because it takes a
         * parameter, so the two compile to different overloads.
         */
        @JvmName("approverIds") set(value) = setApproverIds(value)
    var approverNames: String?
        @JvmName("approverNames") get() = getApproverNames()
        @JvmName("approverNames") set(value) = setApproverNames(value)
    /**
     * Read-only view; writes still go through setAuthorization.
     */
    val authorization: String?
        @JvmName("authorization") get() = getAuthorization()
    var businessTripApproval: Boolean
        @JvmName("businessTripApproval") get() = getBusinessTripApproval()
        @JvmName("businessTripApproval") set(value) = setBusinessTripApproval(value)
    var claimApproval: Boolean
        @JvmName("claimApproval") get() = getClaimApproval()
        @JvmName("claimApproval") set(value) = setClaimApproval(value)
    var contractActive: Boolean
        @JvmName("contractActive") get() = getContractActive()
        @JvmName("contractActive") set(value) = setContractActive(value)
    val cusId: String
        @JvmName("cusId") get() = getCusId() ?: ""
    val email: String?
        @JvmName("email") get() = getEmail()
    /**
     * Assigning goes through setErrorLogs, so errorLogs = "x" appends "x" to the log instead of
     * replacing it, and only errorLogs = "" clears it.
     */
    var errorLogs: String
        @JvmName("errorLogs") get() = getErrorLogs()
        @JvmName("errorLogs") set(value) = setErrorLogs(value)
    var exceptionalApproval: Boolean
        @JvmName("exceptionalApproval") get() = getExceptionalApproval()
        @JvmName("exceptionalApproval") set(value) = setExceptionalApproval(value)
    var leaveApproval: Boolean
        @JvmName("leaveApproval") get() = getLeaveApproval()
        @JvmName("leaveApproval") set(value) = setLeaveApproval(value)
    /**
     * Reads share getLeaveBalance's fallback to "0", and writes store the string unchanged.
     */
    var leaveBalance: String
        @JvmName("leaveBalance") get() = getLeaveBalance()
        @JvmName("leaveBalance") set(value) = setLeaveBalance(value)
    var leaveEntitle: String
        @JvmName("leaveEntitle") get() = getLeaveEntitle()
        @JvmName("leaveEntitle") set(value) = setLeaveEntitle(value)
    var leaveQuota: String
        @JvmName("leaveQuota") get() = getLeaveQuota()
        @JvmName("leaveQuota") set(value) = setLeaveQuota(value)
    var leaveTaken: String
        @JvmName("leaveTaken") get() = getLeaveTaken()
        @JvmName("leaveTaken") set(value) = setLeaveTaken(value)
    var menuAnnouncement: Boolean
        @JvmName("menuAnnouncement") get() = getMenuAnnouncement()
        @JvmName("menuAnnouncement") set(value) = setMenuAnnouncement(value)
    var menuApproval: Boolean
        @JvmName("menuApproval") get() = getMenuApproval()
        @JvmName("menuApproval") set(value) = setMenuApproval(value)
    var menuAttendance: Boolean
        @JvmName("menuAttendance") get() = getMenuAttendance()
        @JvmName("menuAttendance") set(value) = setMenuAttendance(value)
    var menuBusinessTrip: Boolean
        @JvmName("menuBusinessTrip") get() = getMenuBusinessTrip()
        @JvmName("menuBusinessTrip") set(value) = setMenuBusinessTrip(value)
    var menuCalendar: Boolean
        @JvmName("menuCalendar") get() = getMenuCalendar()
        @JvmName("menuCalendar") set(value) = setMenuCalendar(value)
    var menuChat: Boolean
        @JvmName("menuChat") get() = getMenuChat()
        @JvmName("menuChat") set(value) = setMenuChat(value)
    var menuClaim: Boolean
        @JvmName("menuClaim") get() = getMenuClaim()
        @JvmName("menuClaim") set(value) = setMenuClaim(value)
    var menuComDoc: Boolean
        @JvmName("menuComDoc") get() = getMenuComDoc()
        @JvmName("menuComDoc") set(value) = setMenuComDoc(value)
    var menuExceptional: Boolean
        @JvmName("menuExceptional") get() = getMenuExceptional()
        @JvmName("menuExceptional") set(value) = setMenuExceptional(value)
    var menuGoal: Boolean
        @JvmName("menuGoal") get() = getMenuGoal()
        @JvmName("menuGoal") set(value) = setMenuGoal(value)
    var menuLeave: Boolean
        @JvmName("menuLeave") get() = getMenuLeave()
        @JvmName("menuLeave") set(value) = setMenuLeave(value)
    var menuOvertime: Boolean
        @JvmName("menuOvertime") get() = getMenuOvertime()
        @JvmName("menuOvertime") set(value) = setMenuOvertime(value)
    var menuOvtRequisition: Boolean
        @JvmName("menuOvtRequisition") get() = getMenuOvtRequisition()
        @JvmName("menuOvtRequisition") set(value) = setMenuOvtRequisition(value)
    var menuOvtRequisitionApproval: Boolean
        @JvmName("menuOvtRequisitionApproval") get() = getMenuOvtRequisitionApproval()
        @JvmName("menuOvtRequisitionApproval") set(value) = setMenuOvtRequisitionApproval(value)
    var menuOvtRequisitionRequest: Boolean
        @JvmName("menuOvtRequisitionRequest") get() = getMenuOvtRequisitionRequest()
        @JvmName("menuOvtRequisitionRequest") set(value) = setMenuOvtRequisitionRequest(value)
    var menuTask: Boolean
        @JvmName("menuTask") get() = getMenuTask()
        @JvmName("menuTask") set(value) = setMenuTask(value)
    var menuTeam: Boolean
        @JvmName("menuTeam") get() = getMenuTeam()
        @JvmName("menuTeam") set(value) = setMenuTeam(value)
    var menuVisit: Boolean
        @JvmName("menuVisit") get() = getMenuVisit()
        @JvmName("menuVisit") set(value) = setMenuVisit(value)
    var menuWorkShift: Boolean
        @JvmName("menuWorkShift") get() = getMenuWorkShift()
        @JvmName("menuWorkShift") set(value) = setMenuWorkShift(value)
    val name: String?
        @JvmName("name") get() = getName()
    var overtimeApproval: Boolean
        @JvmName("overtimeApproval") get() = getOvertimeApproval()
        @JvmName("overtimeApproval") set(value) = setOvertimeApproval(value)
    var quoteSplash: String?
        @JvmName("quoteSplash") get() = getQuoteSplash()
        @JvmName("quoteSplash") set(value) = setQuoteSplash(value)
    var refSplash: String?
        @JvmName("refSplash") get() = getRefSplash()
        @JvmName("refSplash") set(value) = setRefSplash(value)
    /**
     * Passes the stored set straight through, or null when the key is absent.
     */
    val taskFileMulti: Set<String>?
        @JvmName("taskFileMulti") get() = getTaskFileMulti()
    val taskFileTemp: String?
        @JvmName("taskFileTemp") get() = getTaskFileTemp()
    val taskProjectRoleTemp: String?
        @JvmName("taskProjectRoleTemp") get() = getTaskProjectRoleTemp()
    var titleSplash: String?
        @JvmName("titleSplash") get() = getTitleSplash()
        @JvmName("titleSplash") set(value) = setTitleSplash(value)
    /**
     * Like accountId and cusId, this never yields null: a missing token reads as "".
     */
    val token: String
        @JvmName("token") get() = getToken() ?: ""
    /**
     * Goes straight to the Int key, so the default of 0 applies when nothing has been stored.
     */
    var totalUnread: Int
        @JvmName("totalUnread") get() = getTotalUnread()
        @JvmName("totalUnread") set(value) = setTotalUnread(value)
    var userFullname: String?
        @JvmName("userFullname") get() = getUserFullname()
        @JvmName("userFullname") set(value) = setUserFullname(value)
    var userImage: String?
        @JvmName("userImage") get() = getUserImage()
        @JvmName("userImage") set(value) = setUserImage(value)
    /**
     * Nullable in both directions: assigning null removes the key, and reading it back then gives
     * "", not null.
     */
    var verifyClaimApproval: String?
        @JvmName("verifyClaimApproval") get() = getVerifyClaimApproval()
        @JvmName("verifyClaimApproval") set(value) = setVerifyClaimApproval(value)

    // Task discussion: the file picked for a thread reply
    var threadFile: String?
        get() = prefs.getString("threadFile", null)
        set(value) = prefs.edit().putString("threadFile", value).apply()
}
