/*
 * Mutable board state whose generated equality and copy include its TaskItem list and expanded
 * flag.
 */
package com.solroren.lm.wmsmobile.data.model

import java.util.ArrayList

data class TaskBoard(
    var boardId: Int,
    var boardName: String,
    var boardItem: ArrayList<TaskItem>,
    var boardLimit: Int,
    var boardTotal: Int,
    var isExpanded: Boolean

)
