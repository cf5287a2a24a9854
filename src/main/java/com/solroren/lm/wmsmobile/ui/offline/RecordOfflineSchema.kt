/*
 * Holds the eleven text values of one offline record, which SqlDatabaseOpenHelper inserts into and
 * updates in the record_offline table.
 */
package com.solroren.lm.wmsmobile.ui.offline

class RecordOfflineSchema(

    var bitmapUri: String,

    var photoUri: String,

    var langitude: String,

    var longitude: String,

    var remark: String,

    var dateTime: String,

    var timezoneGmt: String,

    var timezoneId: String,

    var locationName: String,

    var category: String,

    var attachment: String
) {
}
