/*
 * Holds one task's values as a data class, whose equality, hashCode, copy and toString are built
 * from every constructor property, including the member list and optional upload file.
 */
package com.solroren.lm.wmsmobile.data.model

import java.io.File

/**
 * Most properties are var, so changing one in place also changes the item's hashCode.
 */
data class TaskItem(
    var taskCode: String,
    var taskId: Int,
    var taskName: String,
    var taskStatus: String,
    var taskDueDate: String,
    var taskStartDate: String,
    var taskPriority: Int,
    var taskDesc: String,
    var assignedImage: String,
    var assignedName: String,
    var assignedId: Int,
    var projectCusId: Int,
    val projectId: Int,
    val projectName: String,
    var columnId: Int,
    var columnName: String,
    var totalComment: Int,
    var totalFile: Int,
    val members: List<TaskMember>,
    var taskFileUpload: File?,
    var totalSubtask: Int?,
    var totalTag: Int?,
    var totalCollaborator: Int?,
    var isLoadItem: Boolean,
    var needHandle: Boolean,
    var taskCreatedAt: String
)
