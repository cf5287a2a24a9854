/*
 * Maps job tags to jobs; only NoteJobSync.TAG yields a job, and any other tag gives null.
 */
package com.solroren.lm.wmsmobile.utilities

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class NoteJobCreator : JobCreator {

    override fun create(tag: String): Job? = when (tag) {
        NoteJobSync.TAG -> NoteJobSync()
        else -> null
    }
}
