/*
 * Mutable state for one selectable record entry, holding display text, owner id, selection and
 * loading flags, and attachment summaries.
 */
package com.solroren.lm.wmsmobile.data.model

import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import java.util.ArrayList

class RecordSelected {
    var name: String? =null
    var remark: String? =null
    var isSelected:Boolean = false
    var image: String? =null
    var accountId: Int? =null
    var isActivityRecord:Boolean = false
    var isLoading:Boolean = false
    var messageResponse:String = ""
    var message:String = "Loading"
    /**
     * Each instance gets its own new empty list, so entries never share attachments.
     */
    var attachment:ArrayList<AttachmentSummary> = arrayListOf()
}
