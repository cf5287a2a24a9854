/*
 * Carries the generic type ArrayList<LeaveType> for Gson deserialization.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import com.solroren.lm.wmsmobile.data.model.LeaveType
import com.google.gson.reflect.TypeToken

class LeaveTypeListTypeToken : TypeToken<ArrayList<LeaveType>>() {}
