/*
 * Subclassing TypeToken keeps ArrayList<TaskMember> available at runtime for Gson's typed list
 * parsing.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.google.gson.reflect.TypeToken

class TaskMemberListTypeToken : TypeToken<ArrayList<TaskMember>>() {}
