/*
 * Stores offline records and office entries in a local SQLite file, RecordOffline.db at version 6,
 * as two tables whose columns are all text. onCreate builds both tables. onUpgrade adds the later
 * record columns one at a time and rebuilds the office table, so stored records survive an upgrade
 * but office rows do not. Writes go through the try helpers, which catch SQLiteException and carry
 * on, so a failing statement gives callers no error. Records are matched for update and delete by
 * their date_time text, and the query methods return raw cursors over whole tables.
 */
package com.solroren.lm.wmsmobile.ui.offline

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.solroren.lm.wmsmobile.data.model.OfficeSchema

class SqlDatabaseOpenHelper(
    context: Context, factory: SQLiteDatabase.CursorFactory?
) : SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    // Database creation sql statement
    private val CREATE_RECORD = ("CREATE TABLE " + RECORD_TABLE_NAME + "("
        + COLUMN_BITMAP_URI + " TEXT, "
        + LANGITUDE + " TEXT, "
        + LONGITUDE + " TEXT, "
        + REMARK + " TEXT, "
        + DATE_TIME + " TEXT, "
        + COLUMN_PHOTO_URI + " TEXT, "
        + TIMEZONE_GMT + " TEXT, "
        + TIMEZONE_ID + " TEXT, "
        + LOCATION_NAME + " TEXT, "
        + CATEGORY + " TEXT, "
        + ATTACHMENT + " TEXT)")
    /**
     * There is no key or unique constraint, so calling addOffice twice with the same office_id
     * stores two rows.
     */
    private val CREATE_OFFICE = ("CREATE TABLE " + OFFICE_TABLE_NAME + "("
        + OFFICE_SITE + " TEXT, "
        + OFFICE_LAT + " TEXT, "
        + OFFICE_LONG + " TEXT, "
        + OFFICE_RADIUS + " TEXT, "
        + OFFICE_ID + " TEXT)"
    )

    // Database Alter sql statement
    private val ALTER_COLUMN_PHOTO_URI = "ALTER TABLE $RECORD_TABLE_NAME ADD COLUMN $COLUMN_PHOTO_URI TEXT"
    private val ALTER_TIMEZONE_GMT = "ALTER TABLE $RECORD_TABLE_NAME ADD COLUMN $TIMEZONE_GMT TEXT"
    private val ALTER_TIMEZONE_ID = "ALTER TABLE $RECORD_TABLE_NAME ADD COLUMN $TIMEZONE_ID TEXT"
    private val ALTER_LOCATION_NAME = "ALTER TABLE $RECORD_TABLE_NAME ADD COLUMN $LOCATION_NAME TEXT"
    private val ALTER_CATEGORY = "ALTER TABLE $RECORD_TABLE_NAME ADD COLUMN $CATEGORY TEXT"
    private val ALTER_ATTACHMENT = "ALTER TABLE $RECORD_TABLE_NAME ADD COLUMN $ATTACHMENT TEXT"

    /**
     * IF EXISTS lets the drop succeed even when the office table was never created.
     */
    private val DROP_OFFICE = "DROP TABLE IF EXISTS $OFFICE_TABLE_NAME"

    /**
     * SQLiteOpenHelper runs this only when the database file doesn't exist yet, so both tables get
     * their full current columns and no ALTER is needed.
     */
    override fun onCreate(db: SQLiteDatabase) {
        tryExecute(db, CREATE_RECORD)
        tryExecute(db, CREATE_OFFICE)
    }

    /**
     * Every upgrade runs all six ALTERs, whatever the old version was. An ALTER for a column that
     * already exists fails with a duplicate-column error, and tryExecute swallows it. For example,
     * if only attachment is missing, the first five statements fail quietly and only the sixth
     * changes the table.
     */
    override fun onUpgrade(
        db: SQLiteDatabase, oldVersion: Int,
        newVersion: Int
    ) {
        val info = "OLD: $oldVersion, NEW: $newVersion"
        if (newVersion > oldVersion) {
            tryExecute(db, ALTER_COLUMN_PHOTO_URI)
            tryExecute(db, ALTER_TIMEZONE_GMT)
            tryExecute(db, ALTER_TIMEZONE_ID)
            tryExecute(db, ALTER_LOCATION_NAME)
            tryExecute(db, ALTER_CATEGORY)
            tryExecute(db, ALTER_ATTACHMENT)

            // Dropping and recreating the table removes every stored office row. It stays empty
            // after any upgrade until addOffice is called again.
            tryExecute(db, DROP_OFFICE)
            tryExecute(db, CREATE_OFFICE)

        }

    }

    // Runs the provided SQL, ignoring SQLite errors.
    private fun tryExecute(db: SQLiteDatabase, query: String) {
        // Only SQLiteException is caught here; any other exception still reaches the caller.
        try {
            db.execSQL(query)
        } catch (exception: SQLiteException) {
            val error = exception.message
        }
    }

    // Runs the provided SQL with bound arguments, ignoring SQLite errors.
    private fun tryExecute(db: SQLiteDatabase, query: String, bindArgs: Array<Any?>) {
        try {
            db.execSQL(query, bindArgs)
        } catch (exception: SQLiteException) {
            val error = exception.message
        }
    }

    /**
     * This method is to insert data in database
     */
    private fun tryInsert(
        db: SQLiteDatabase, table: String,
        values: ContentValues
    ) {
        // SQLiteDatabase.insert usually reports failure by returning -1 rather than throwing, and
        // that return value is dropped here.
        try {
            db.insert(table, null, values)
        } catch (exception: SQLiteException) {
            val error = exception.message
        }
    }

    /**
     * This method is to update data in database
     */
    private fun tryUpdate(
        db: SQLiteDatabase, table: String,
        values: ContentValues, whereClause: String,
        whereArgs: Array<String>
    ) {
        try {
            // The count of updated rows is dropped, so a where clause that matches nothing changes
            // nothing and gives no signal.
            db.update(table, values, whereClause, whereArgs)
        } catch (exception: SQLiteException) {
            val error = exception.message
        }
    }

    /**
     * Each call opens the writable database, inserts one row and closes the database again.
     */
    fun addOffice(office: OfficeSchema) {
        val values = ContentValues()
        values.put(OFFICE_SITE, office.officeSite)
        values.put(OFFICE_LAT, office.officeLat)
        values.put(OFFICE_LONG, office.officeLong)
        values.put(OFFICE_RADIUS, office.officeRadius)
        values.put(OFFICE_ID, office.officeId)

        val db = writableDatabase
        tryInsert(db, OFFICE_TABLE_NAME, values)
        db.close()
    }

    /**
     * This method is for adding data in our database
     */
    fun addRecord(record: RecordOfflineSchema) {

        // Each value is put under its column name, so the order of columns in the table doesn't
        // matter for this insert.
        val values = ContentValues()
        values.put(COLUMN_BITMAP_URI, record.bitmapUri)
        values.put(COLUMN_PHOTO_URI, record.photoUri)
        values.put(LANGITUDE, record.langitude)
        values.put(LONGITUDE, record.longitude)
        values.put(REMARK, record.remark)
        values.put(DATE_TIME, record.dateTime)
        values.put(TIMEZONE_GMT, record.timezoneGmt)
        values.put(TIMEZONE_ID, record.timezoneId)
        values.put(LOCATION_NAME, record.locationName)
        values.put(CATEGORY, record.category)
        values.put(ATTACHMENT, record.attachment)

        val db = writableDatabase
        tryInsert(db, RECORD_TABLE_NAME, values)
        db.close()
    }
    /**
     * The database is left open because the returned cursor reads from it. The caller gets every
     * office row in table order.
     */
    fun getAllOffice(): Cursor? {
        val db = readableDatabase
        return db.rawQuery("SELECT * FROM $OFFICE_TABLE_NAME"
            , null)
    }

    /**
     * Columns come back in the table's order, which differs from the field order of
     * RecordOfflineSchema.
     */
    fun getAllRecord(): Cursor? {
        val db = readableDatabase
        return db.rawQuery("SELECT * FROM $RECORD_TABLE_NAME"
            , null
        )
    }

    /**
     * Removes every office row through tryExecute, so an SQLite error leaves the rows in place
     * without being reported.
     */
    fun deleteAllOffice(){
        val db = readableDatabase
        tryExecute(db, "DELETE FROM $OFFICE_TABLE_NAME")

    }



    /**
     * Rows are matched on date_time equal to it.dateTime. Every record sharing that timestamp is
     * overwritten with these values, and date_time is rewritten to the same value it was matched
     * on.
     */
    fun updateRecord(it: RecordOfflineSchema) {

        val values = ContentValues()
        values.put(COLUMN_BITMAP_URI, it.bitmapUri)
        values.put(COLUMN_PHOTO_URI, it.photoUri)
        values.put(LANGITUDE, it.langitude)
        values.put(LONGITUDE, it.longitude)
        values.put(REMARK, it.remark)
        values.put(DATE_TIME, it.dateTime)
        values.put(TIMEZONE_GMT, it.timezoneGmt)
        values.put(TIMEZONE_ID, it.timezoneId)
        values.put(LOCATION_NAME, it.locationName)
        values.put(CATEGORY, it.category)
        values.put(ATTACHMENT, it.attachment)

        val db= writableDatabase

        tryUpdate( db,RECORD_TABLE_NAME, values, "$DATE_TIME = ?"
            , arrayOf(it.dateTime) )


        db.close()

    }

    /**
     * Deletes every record whose date_time equals dateParams. The value is bound as an argument
     * rather than joined into the SQL text.
     */
    fun deleteRecord(dateParams: String) {
        val db = readableDatabase
        tryExecute(db, "DELETE FROM $RECORD_TABLE_NAME WHERE $DATE_TIME = ?", arrayOf(dateParams))
    }

    /**
     * Empties the record table; the table itself and its columns remain.
     */
    fun deleteAllRecord(){
        val db = readableDatabase
        tryExecute(db, "DELETE FROM $RECORD_TABLE_NAME")

    }

    /**
     * The column constants are public so that code reading the returned cursors can look columns
     * up by name.
     */
    companion object {
        // defining table name
        const val RECORD_TABLE_NAME = "record_offline"
        const val OFFICE_TABLE_NAME = "office"
        // defining all columns
        const val COLUMN_BITMAP_URI = "bitmap_uri"
        const val COLUMN_PHOTO_URI = "photo_uri"
        const val LANGITUDE = "langitude"
        const val LONGITUDE = "longitude"
        const val REMARK = "remark"
        const val DATE_TIME = "date_time"
        const val TIMEZONE_GMT = "timezone_gmt"
        const val TIMEZONE_ID = "timezone_id"
        const val LOCATION_NAME = "location_name"
        const val CATEGORY = "category"
        const val ATTACHMENT = "attachment"
        // Database Information
        private const val DATABASE_NAME = "RecordOffline.db"

        // database version
        private const val DATABASE_VERSION = 6


        /**
         * These office column names are shared by CREATE_OFFICE and addOffice, so renaming one
         * here changes both.
         */
        const val OFFICE_SITE = "office_site"
        const val OFFICE_LAT = "office_lat"
        const val OFFICE_LONG = "office_long"
        const val OFFICE_RADIUS = "office_radius"
        const val OFFICE_ID = "office_id"

    }

}
