/*
 * Captures the generic type ArrayList<TaskMember> for Gson deserialization despite erasure.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.google.gson.reflect.TypeToken

class TaskMemberListTypeToken : TypeToken<ArrayList<TaskMember>>() {}
