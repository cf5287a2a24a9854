/*
 * Background task that replaces every stored office row with the entries of a JSON site array. The
 * context is held weakly; when it is gone by the time doInBackground runs, nothing is written.
 * Each array object is read as strings and stored through SqlDatabaseOpenHelper, which is closed
 * at the end.
 */
package com.solroren.lm.wmsmobile.ui

import android.content.Context
import android.os.AsyncTask

import com.solroren.lm.wmsmobile.data.model.OfficeSchema
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONObject

class SaveListOffice (private val listsite: JSONArray, context: Context?) : AsyncTask<Any, Any, Any?>() {
    /**
     * Weak, so a pending task does not keep the passed context alive.
     */
    var contextRef =  WeakReference(context)

    /**
     * Replaces the stored offices with the ones in the site list
     */
    override fun doInBackground(vararg objects: Any): Any? {
        val context = contextRef.get()
        if (context != null) {
            //update database
            val dataHelper = SqlDatabaseOpenHelper(context, null)
            // Deleting first makes the table hold exactly this list afterwards, and nothing at all
            // for an empty array.
            dataHelper.deleteAllOffice()

            for (i in 0 until listsite.length()) {
                val mObjOffice: JSONObject = listsite.getJSONObject(i)
                // getString throws JSONException when a key is missing, which ends the task after
                // the table has already been emptied.
                val siteName: String = mObjOffice.getString("site_name")
                val lat: String = mObjOffice.getString("lat")
                val longitude: String = mObjOffice.getString("long")
                val radius: String = mObjOffice.getString("radius")
                val siteId: String = mObjOffice.getString("site_id")
                dataHelper.addOffice(OfficeSchema(siteName, lat, longitude, radius, siteId))
            }
            dataHelper.close()
        }
        return null
    }

    /**
     * when the task is complete, this function will be called
     */
    override fun onPostExecute(aVoid: Any?) {
    }
}
