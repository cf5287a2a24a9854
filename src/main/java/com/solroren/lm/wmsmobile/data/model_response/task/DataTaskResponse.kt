/*
 * Holds one task's fields in a plain data class, with no logic beyond what Kotlin generates for
 * data classes.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * All 33 properties are non-null Any, so callers must type-check or cast each value before use;
 * equals, hashCode and copy cover every property, and only updated_by is read-only.
 */
data class DataTaskResponse(
   var assignee: Any,
   var assignee_name: Any,
   var assignee_photo: Any,
   var attachment: Any,
   var code: Any,
   var collaborator: Any,
   var column_id: Any,
   var column_log: Any,
   var complete: Any,
   var complete_date: Any,
   var complete_percentage: Any,
   var created_at: Any,
   var created_by: Any,
   var description: Any,
   var desc: Any,
   var due_date: Any,
   var id: Any,
   var order: Any,
   var parent_id: Any,
   var priority: Any,
   var start_date: Any,
   var started_at: Any,
   var tags: Any,
   var title: Any,
   var total_comment: Any,
   var total_file: Any,
   var updated_at: Any,
   val updated_by: Any,
   var type: Any,
   var new_ticket: Any,
   var current_user_id: Any,
   var account_id: Any,
   var dueDate: Any
)
