/*
 * Mutable holder for one activity record. Every field is nullable and starts as null, so the
 * no-argument constructor gives an empty object that is filled one field at a time.
 */
package com.solroren.lm.wmsmobile.data.model_payload

class DataActivityFirebasePayload {
    var account_id: Int? = null
    /**
     * Each entry carries only an id and an order.
     */
    var activities: List<DataActivityPayload>? = null
    var assignee: Int? = null
    var assignee_name: String? = null
    var assignee_photo: String? = null
    var attachment: List<Any>? = null
    var code: String? = null
    var column_id: Int? = null
    var column_log: List<Any>? = null
    var complete: Boolean? = null
    var complete_date: String? = null
    var created_at: String? = null
    var desc: String? = null
    var description: String? = null
    /**
     * This sits beside due_date. It is a list of nullable strings, while due_date is a single
     * string.
     */
    var dueDate: List<String?>? = null
    var due_date: String? = null
    var endDate: Any? = null
    var files: Any? = null
    var histories: List<Any>? = null
    var id: Int? = null
    var order: Int? = null
    var priority: String? = null
    /**
     * This is a Long, while start_date holds a String.
     */
    var startDate: Long? = null
    var start_date: String? = null
    var started_at: String? = null
    var title: String? = null
    var total_comment: Int? = null
    var total_file: Int? = null
    var type: String? = null
}
