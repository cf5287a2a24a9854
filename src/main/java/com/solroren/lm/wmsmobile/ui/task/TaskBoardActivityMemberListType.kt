/*
 * TypeToken that captures ArrayList<TaskMember> so Gson can deserialize a member list despite type
 * erasure.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class TaskBoardActivityMemberListType : TypeToken<ArrayList<TaskMember>>()
