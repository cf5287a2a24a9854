/*
 * Shows the offline records kept in the local SQLite table as a list, fills in missing timezone
 * and place-name data over the network, and uploads the records to the server one at a time.
 * Loading starts only from the connectivity receiver or the refresh button, both of which reach
 * baseFunction. baseFunction reads the rows into offlineSqlList and turns each row into a
 * RecordOfflineItem in listItem, either straight away or after the timezone and geocoding
 * callbacks. pushItemList then counts the rows still pending and enables submit after the last
 * one. Submitting checks every item, queues valid payloads in listRecord and sends them in order,
 * while isDoneSubmit tallies the outcomes to choose which buttons to show. The date_time value
 * acts as the record key in the list, the database and the upload results.
 */
package com.solroren.lm.wmsmobile.ui.offline

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.DataOfflinePayload
import com.solroren.lm.wmsmobile.data.model_payload.TimezonePayload
import com.solroren.lm.wmsmobile.data.model_response.TimezoneResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_offline_list.*
import kotlinx.android.synthetic.main.dialog_ok.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OfflineList : AppCompatActivity() {
    /**
     * Rows shown on screen. The same instance is handed to OfflineListAdapter, so changes here
     * show after notifyDataSetChanged. While loading, its last element may be a placeholder with
     * isLoading set.
     */
    private var listItem = ArrayList<RecordOfflineItem>()
    /**
     * Snapshot of the database rows. getOfflineList rebuilds it, and its size is the count
     * pushItemList waits for before the list is complete.
     */
    private var offlineSqlList = ArrayList<RecordOfflineSchema>()
    private var offlineAdapter: OfflineListAdapter? = null
    /**
     * Items picked for deletion. A non-empty list means selection mode, where a tap toggles an
     * item instead of being ignored.
     */
    private var multiListItem : ArrayList<RecordOfflineItem> = ArrayList()
    private var dialogOK: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    /**
     * Upload queue built by getPayloadRecord. sendRecordData always sends element 0 and removes it
     * once that call ends.
     */
    private var listRecord : ArrayList<DataOfflinePayload> = ArrayList()
    private var disposable: Disposable? = null
    /**
     * Holds every Rx subscription made here, so onDestroy can stop timezone and upload callbacks
     * together.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Geocoding calls made with Retrofit rather than Rx. They are kept so onDestroy can cancel
     * them.
     */
    private val geocodingCalls = ArrayList<Call<ResponseBody>>()
    /**
     * Rows not yet passed through pushItemList. The submit button does nothing until it is back to
     * 0.
     */
    private var dataCounter = 0
    private var dataLength = 0 //total data
    private var submitCounter = 0 //total offline submit for get all
    private var notFailedCounter = 0 //total offline submit not failed for get all
    /**
     * Items that failed the checks in getPayloadRecord. Any value above 0 stops the whole submit.
     */
    private var missingSomethingCounter = 0
    /**
     * Set after a submit where some records failed. While it is set, long press, tap selection and
     * the delete mode in checkButtonClear are all blocked.
     */
    private var isReload = false
    /**
     * Set once every record came back as success or not allowed. After that, long press no longer
     * starts selection.
     */
    private var isAllDone = false
    private var isSelectAll = false
    /**
     * Recounted from zero on every pushItemList call. It holds the number of non-placeholder items
     * in listItem.
     */
    private var doneCounter = 0



    /**
     * Nothing is loaded here directly. The first load comes from the connectivity broadcast
     * handled by networkChangeReceiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_offline_list)

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Each connectivity broadcast reloads the whole list through connectionCheckFirst. The
        // receiver is unregistered in onDestroy.
        registerReceiver(networkChangeReceiver, intentFilter)

        buttonRefresh.setOnClickListener {
            connectionCheck()
        }
        buttonRecord.setOnClickListener {
            gotoRecordOffline()
        }
    }

    /**
     * Swaps in the context returned by AppInfo.getBaseContextLanguage before the activity uses it,
     * so resources such as getString are resolved through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * This can run many times, once per broadcast or refresh, and each run builds a new adapter
     * and sets the listeners again. initRecyclerView must come first, because getTimezoneAndSite
     * and pushItemList call notifyDataSetChanged on offlineAdapter.
     */
    private fun baseFunction(){
        if (progressBarOffline.visibility == View.GONE) {
            progressBarOffline.visibility = View.VISIBLE
            submit_offline_btn.visibility = View.GONE
        }
        initRecyclerView()
        getOfflineList()
        getTimezoneAndSite()

        submit_offline_btn.text = getString(R.string.submit)
        submit_offline_btn.setOnClickListener {
            // Submitting while rows are still being resolved would upload an incomplete list, so
            // clicks are ignored until dataCounter has counted down to 0.
            if (dataCounter == 0){
                sendOfflineRecord()
            }
        }
        reload_offline_btn.setOnClickListener {
            // Clears the failed-submit state so selection works again. Records that were accepted
            // were already deleted in updateListSuccess, so the reload brings back only the
            // remaining rows.
            isReload = false
            if (progressBarOffline.visibility == View.GONE) {
                progressBarOffline.visibility = View.VISIBLE
            }
            reload_offline_btn.visibility = View.GONE
            getOfflineList()
            getTimezoneAndSite()
        }

        clear_offline_btn.setOnClickListener {
            if (progressBarOffline.visibility == View.GONE) {
                progressBarOffline.visibility = View.VISIBLE
            }
            clear_offline_btn.visibility = View.GONE
            iv_select_all.visibility = View.GONE
            // deleteSelected runs synchronously, so the database rows are gone before
            // getOfflineList reads the table again. checkSelectAll then sees an empty selection.
            deleteSelected()
            getOfflineList()
            getTimezoneAndSite()
            checkSelectAll()
        }

        iv_select_all.setOnClickListener {
            selectAll()
        }

        iv_back.setOnClickListener { finish() }
        ok_offline_btn.setOnClickListener { finish() }
    }

    /**
     * Switches between two button sets. With items selected and no pending reload, only the delete
     * button (labelled with the count, for example " (3)" for three items) and select-all are
     * shown. Otherwise only submit is shown.
     */
    @SuppressLint("SetTextI18n")
    private fun checkButtonClear() {
        if (multiListItem.size > 0 && !isReload) {
            clear_offline_btn.text = getString(R.string.delete_selected) + " (${multiListItem.size})"
            clear_offline_btn.visibility = View.VISIBLE
            iv_select_all.visibility = View.VISIBLE
            submit_offline_btn.visibility = View.GONE
            reload_offline_btn.visibility = View.GONE
            ok_offline_btn.visibility = View.GONE
        } else {
            submit_offline_btn.visibility = View.VISIBLE
            clear_offline_btn.visibility = View.GONE
            iv_select_all.visibility = View.GONE
            reload_offline_btn.visibility = View.GONE
            ok_offline_btn.visibility = View.GONE
        }
        checkSelectAll()
    }

    /**
     * Compares only the list sizes. With 2 of 2 selected, isSelectAll becomes true and the label
     * offers to unselect. An empty list with an empty selection also counts as all selected.
     */
    private fun checkSelectAll() {
        if (multiListItem.size != listItem.size) {
            isSelectAll = false
            tv_select_all.text = getString(R.string.select_all)
        } else {
            isSelectAll = true
            tv_select_all.text = getString(R.string.unselect_all)
        }
    }

    /**
     * Turns an offset given in seconds into a signed hour string using integer division. "25200"
     * gives "+7", "-18000" gives "-5", "19800" is truncated to "+5", "0" gives "0" and "" gives
     * "". Text that is not a number throws NumberFormatException.
     */
    private fun checkTimezoneGMT(rawOffset : String) : String{
        var results = ""

        if (rawOffset != ""){
            val rawTime = rawOffset.toInt()
            val secToHours = rawTime/3600
            results = if (secToHours > 0){
                "+$secToHours"
            }else{
                "$secToHours"
            }
        }
        return results
    }



    /**
     * Shows the loading indicator for 500 ms before checking connectivity. The Handler posts to
     * the looper of the calling thread, which here is the click listener's main thread.
     */
    private fun connectionCheck(){
        buttonLoading.visibility = View.VISIBLE
        buttonRefresh.visibility = View.GONE
        Handler().postDelayed({
            buttonLoading.visibility = View.GONE
            buttonRefresh.visibility = View.VISIBLE
            val isConnected  = AppInfo.isOnline(this)
            if (isConnected){
                relativeDisabled.visibility = View.GONE
                baseFunction()
            }else{
                relativeDisabled.visibility = View.VISIBLE
            }
        }, 500)
    }

    /**
     * Same check as connectionCheck, without the delay. It runs on every connectivity broadcast.
     */
    private fun connectionCheckFirst(){
        val isConnected  = AppInfo.isOnline(this)
        if (isConnected){
            relativeDisabled.visibility = View.GONE
            baseFunction()
        }else{
            relativeDisabled.visibility = View.VISIBLE
        }
    }

    private var networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            connectionCheckFirst()
        }
    }

    /**
     * Returns "" both for a null cursor and for a null column value, so RecordOfflineSchema never
     * receives null fields.
     */
    private fun cursorString(c: Cursor?, tag: String): String {
        if (c == null){
            return ""
        }else{
            return c.getString(c.getColumnIndex(tag))?: ""
        }
    }

    /**
     * Deletes by datetime, so every stored row with the same date_time as a selected item is
     * removed. The selection is cleared afterwards so the next checks see no selected items.
     */
    private fun deleteSelected(){
        for (p in multiListItem){
            deleteSingleList(p.datetime)
        }
        multiListItem.clear() //clear multi list
    }

   /**
    * Walks all rows, and for each row whose date_time matches, deletes its photo_uri and
    * bitmap_uri media through the ContentResolver when the resolved file exists. Only after that
    * does it delete the database rows with that datetime.
    */
   private fun deleteSingleList(datetime: String){
       val sqlite = SqlDatabaseOpenHelper(this, null)
       val allData = sqlite.getAllRecord()!!
       if (allData.count > 0 ){
           allData.moveToFirst()

           // The first row is checked on its own, because moveToFirst places the cursor on it and
           // the while loop below starts with moveToNext.
           if (allData.getString(allData.getColumnIndex("date_time")) == datetime){
               val currentPicture = Uri.parse(allData.getString(allData.getColumnIndex("bitmap_uri")))
               val currentBitmap = Uri.parse(allData.getString(allData.getColumnIndex("photo_uri")))
               try {
                   // If getRealPathFromUri returns null, File(null) throws. The catch then skips
                   // the rest of this block, so the bitmap_uri media is not tried either, but the
                   // database row is still deleted.
                   val filePhoto = File( getRealPathFromUri(currentBitmap))
                   if(filePhoto.exists())
                   {
                       this.contentResolver.delete(currentBitmap, null, null)
                   }
                   val fileBitmap = File( getRealPathFromUri(currentPicture))
                   if(fileBitmap.exists())
                   {
                       this.contentResolver.delete(currentPicture, null, null)
                   }
               }catch (e : Exception){
               }
           }
           // Unlike the first-row block, both File objects are built before either delete. One
           // unresolvable path therefore skips both deletions for that row.
           while (allData.moveToNext()){
               if (allData.getString(allData.getColumnIndex("date_time")) == datetime){
                   val currentPicture = Uri.parse(allData.getString(allData.getColumnIndex("bitmap_uri")))
                   val currentBitmap = Uri.parse(allData.getString(allData.getColumnIndex("photo_uri")))
                   try {
                       val filePhoto = File( getRealPathFromUri(currentBitmap))
                       val fileBitmap = File( getRealPathFromUri(currentPicture))

                       if(filePhoto.exists())
                       {
                           this.contentResolver.delete(currentBitmap, null, null)
                       }
                       if(fileBitmap.exists())
                       {
                           this.contentResolver.delete(currentPicture, null, null)
                       }
                   }catch (e : Exception){
                   }
               }
           }
       }
       // The cursor is closed before deleteRecord changes the table it was reading.
       allData.close()
       sqlite.deleteRecord(datetime)
       sqlite.close()
   }

    /**
     * A modal message dialog that cannot be cancelled. Its yes button is the only way out, and it
     * also clears the dialogOK field.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogOK(message: String){
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)

        val view = layoutInflater.inflate(R.layout.dialog_ok,null)
        builder.setView(view,25,20,25,20)

        dialogOK = builder.create()
        // The transparent window background leaves only the inflated dialog_ok layout visible.
        dialogOK!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogOK?.setCancelable(false)
        dialogOK!!.show()

        view.tvMessage.text = message

        view.btn_yes.setOnClickListener {
            dialogOK!!.dismiss()
            dialogOK = null
        }
    }

    /**
     * Decodes the file at the resolved path, re-encodes it as JPEG at quality 100, and returns it
     * as Base64 with DEFAULT flags, which wrap lines. Any failure, including an unresolvable path
     * that makes decodeFile return null, returns "".
     */
    private fun getBase64( uri : String): String {
        return try {
            val imageUri = Uri.parse( uri )
            val bitmap = BitmapFactory.decodeFile( getRealPathFromUri(imageUri))
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val b: ByteArray = baos.toByteArray()

            val encodedImage: String = Base64.encodeToString(b, Base64.DEFAULT)
            encodedImage
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Reads the "_data" column of the first row matching the query. It returns null when there is
     * no row, and the cursor is closed on every path. A null uri throws at the !! before any query
     * runs.
     */
    private fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(index)
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Clears the list first so repeated loads never duplicate rows. It then copies every table row
     * into a RecordOfflineSchema, with missing values turned into "".
     */
    private fun getOfflineList(){
        offlineSqlList.clear()

        val sqlite = SqlDatabaseOpenHelper(this, null)
        val allRecord = sqlite.getAllRecord()!!
        if (allRecord.count > 0){
            allRecord.moveToFirst()
            this.offlineSqlList.add(
                RecordOfflineSchema(
                   cursorString(allRecord,"bitmap_uri"),
                   cursorString(allRecord,"photo_uri"),
                   cursorString(allRecord,"langitude"),
                   cursorString(allRecord,"longitude"),
                   cursorString(allRecord,"remark"),
                   cursorString(allRecord,"date_time"),
                   cursorString(allRecord,"timezone_gmt"),
                   cursorString(allRecord,"timezone_id"),
                   cursorString(allRecord,"location_name"),
                   cursorString(allRecord,"category"),
                   cursorString(allRecord,"attachment"))
            )
            while (allRecord.moveToNext()){
                this.offlineSqlList.add(
                      RecordOfflineSchema(
                        cursorString(allRecord,"bitmap_uri"),
                        cursorString(allRecord,"photo_uri"),
                        cursorString(allRecord,"langitude"),
                        cursorString(allRecord,"longitude"),
                        cursorString(allRecord,"remark"),
                        cursorString(allRecord,"date_time"),
                        cursorString(allRecord,"timezone_gmt"),
                        cursorString(allRecord,"timezone_id"),
                        cursorString(allRecord,"location_name"),
                        cursorString(allRecord,"category"),
                        cursorString(allRecord,"attachment"))
                )
            }
        }
        allRecord.close()
        sqlite.close()
    }

    /**
     * Checks each item in a fixed order: photo uri, then both timezone fields, then location name.
     * The first failed check sets the item's error text. Only items that pass become payloads. For
     * example, 3 items with one missing its location give a counter of 1 and two payloads, yet
     * sendOfflineRecord then sends nothing. The counter is not reset here; sendOfflineRecord
     * resets it.
     */
    private fun getPayloadRecord(){

        listRecord.clear()
        for( i in listItem){
            if ( i.uri == "") {
                missingSomethingCounter++
                i.isErrorMsg = getString(R.string.could_not_find_photo)
            }else if( i.timezone_id == "" || i.timezone_gmt == ""){
                missingSomethingCounter++
                i.isErrorMsg = getString(R.string.could_not_find_timezone)
            }else if( i.location_name == ""){
                missingSomethingCounter++
                i.isErrorMsg = getString(R.string.could_not_find_location)
            }else{
                listRecord.add(DataOfflinePayload(
                    i.timezone_gmt,
                    i.timezone_id,
                    i.remark,
                    i.location_name,
                    i.lat,
                    i.long,
                    i.datetime,
                    i.uri,
                    i.category,
                    i.attachment
                ))
                i.isErrorMsg = ""
            }
        }

        // Refreshes the list so the isErrorMsg texts set above appear on their rows.
        offlineAdapter?.notifyDataSetChanged()
    }

    /**
     * Turns a content, document or file URI into a filesystem path and returns null when no branch
     * applies. Both deleteSingleList and the upload rely on it to find the files.
     */
    private fun getRealPathFromUri(uri: Uri): String? {
        val sdkVersion = Build.VERSION.SDK_INT
        var contentUri: Uri? = null

        // From KitKat on, document URIs are resolved per provider
        if (sdkVersion >= 19 && DocumentsContract.isDocumentUri(this, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id such as "primary:Pictures/a.jpg" splits into "primary" and
                // "Pictures/a.jpg". Only the primary volume is handled. Any other volume falls
                // through and returns null.
                val split = docId.split((":").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (split[0].equals("primary", ignoreCase = true)) {
                    // The path returned is under this app's external Documents directory, not the
                    // root of the shared volume.
                    return getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                // DownloadsProvider
                val id = DocumentsContract.getDocumentId(uri)
                // The downloads document id must be numeric. Anything else makes Long.valueOf
                // throw NumberFormatException.
                contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id))
                return getDataColumn(this, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                // MediaProvider
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split((":").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                // From Android Q on, collection URIs are requested per volume through
                // getContentUri. Before that, the EXTERNAL_CONTENT_URI constants are used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    when (type) {
                        "audio" -> {
                            contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                        }

                        "image" -> {
                            contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                        }

                        "video" -> {
                            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                        }

                        "document" -> {
                            contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
                        }
                    }
                } else {
                    when (type) {
                        "audio" -> {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }

                        "image" -> {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }

                        "video" -> {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        }

                        "document" -> {
                            contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
                        }
                    }
                }
                // An id like "image:42" queries the images collection with _id=42. A type not
                // listed above leaves contentUri null, and getDataColumn then throws at its !!.
                return getDataColumn(this, contentUri, "_id=?", arrayOf(split[1]))
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // Google Photos content URIs get no "_data" query. Their last path segment is returned
            // as the path.
            return if (isGooglePhotosUri(uri))
                uri.lastPathSegment
            else
                getDataColumn(this, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        return null
    }

    /**
     * Rows with both coordinates get the timezone from the API and then a place name from
     * geocoding. Rows without coordinates are saved and listed as they are, with no network call.
     * The coordinates must parse as floats.
     */
    private fun getTimezone( item: RecordOfflineItem, schema : RecordOfflineSchema) {
        if (schema.langitude != "" && schema.longitude != ""){
            val lat = schema.langitude.toFloat()
            val long = schema.longitude.toFloat()
            val payload = TimezonePayload(lat, long)

            ApiClientGolang().getApiServiceGolang().getTimezone(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                    Observer<TimezoneResponse> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        compositeDisposable.add(d)
                    }
                    override fun onNext(t: TimezoneResponse) {
                        if(t.response_code==200){
                            // The timezone is written only to the in-memory schema here. It
                            // reaches the database later, through updateItemDatabase after a
                            // geocoding response with a body.
                            schema.timezoneId = t.timezone_id
                            schema.timezoneGmt = t.timezone
                        }else{
                            Snackbar.make(
                                findViewById<LinearLayout>(R.id.rootOfflineLayout),
                                "Timezone ${t.message_detail}",
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    }

                    override fun onError(e: Throwable) {
                        Snackbar.make(
                            findViewById<LinearLayout>(R.id.rootOfflineLayout),
                            "onError getTimezone: ${e.message}",
                            Snackbar.LENGTH_LONG
                        ).show()

                        // Logs the exception together with the coordinate payload before falling
                        // back to geocoding, so a failed timezone lookup still produces a listed
                        // item.
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: getTimezone / Payload : ${Gson().toJson(payload)}")
                        retrofitGoogleGeocoding(item, schema)
                    }

                    // Geocoding starts from onComplete whether or not the timezone response was
                    // 200. onError ends the stream without onComplete, so it starts geocoding
                    // itself.
                    override fun onComplete() {
                        retrofitGoogleGeocoding(item, schema)
                    }
                })
        }else{
            // Saves the row unchanged and lists it without a location. getPayloadRecord will then
            // flag it as missing a location or a timezone.
            updateItemDatabase(schema)
            pushItemList(item, schema)
        }
    }

    /**
     * dataLength is set to the row count, which isDoneSubmit later compares against. dataCounter
     * starts at the same value and is counted down by each pushItemList.
     */
    private fun getTimezoneAndSite () {
        val total = offlineSqlList.size
        dataLength = total
        if (offlineSqlList.size > 0){
            var items : RecordOfflineItem
            listItem.clear()
            dataCounter = offlineSqlList.size
            for (i in offlineSqlList) {
                items = RecordOfflineItem()
                // Only rows where both timezone fields are empty get looked up. A row with just
                // one of them filled goes straight to the list and fails the timezone check at
                // submit, and a row that already has a timezone is never geocoded.
                if (i.timezoneGmt == "" && i.timezoneId == ""){
                    getTimezone(items, i)
                }else{
                    pushItemList(items, i)
                }
            }
        }else{
            // With no rows there is nothing to wait for, so the list is cleared and the no-data
            // state shown right away.
            listItem.clear()
            offlineAdapter?.notifyDataSetChanged()
            progressBarOffline.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
            clear_offline_btn.visibility = View.GONE
            submit_offline_btn.visibility = View.GONE
            reload_offline_btn.visibility = View.GONE
            ok_offline_btn.visibility = View.GONE
        }

    }

    private fun gotoRecordOffline(){
        val i = Intent(this, RecordOffline::class.java)
        startActivity(i)
    }
    
    /**
     * Builds a new adapter over listItem each time, which is why baseFunction calls it before
     * loading.
     */
    private fun initRecyclerView() {
        rv_offline_item.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        offlineAdapter = OfflineListAdapter(listItem, applicationContext)
        offlineAdapter!!.setOnLongClickListener (object :
            OfflineListAdapter.OnItemLongClickListener{
            override fun onLongClickItem(view: View, items: RecordOfflineItem, position: Int) {
                // A long press only starts selection when nothing is selected yet and no reload or
                // finished state is active. Later items are added or removed with taps.
                if ( multiListItem.size == 0 && !isReload && !isAllDone) {
                    listItem[position].isSelected = !listItem[position].isSelected
                    multiListItem.add(items)
                    offlineAdapter!!.notifyDataSetChanged()
                    checkButtonClear()
                }
            }
        })

        offlineAdapter!!.setOnItemClickListener (object :
            OfflineListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, items: RecordOfflineItem, position: Int) {
                // Taps do nothing outside selection mode. Inside it, each tap flips the item and
                // keeps multiListItem in step with the flag.
                if ( multiListItem.size > 0 && !isReload) {
                    listItem[position].isSelected = !listItem[position].isSelected
                    if (listItem[position].isSelected) {
                        multiListItem.add(items)
                    } else {
                        multiListItem.remove(items)
                    }
                    offlineAdapter!!.notifyDataSetChanged()
                    checkButtonClear()
                }
            }
        })
        rv_offline_item.adapter = offlineAdapter
        offlineAdapter?.notifyDataSetChanged()
    }

    /**
     * Called once for every record sent, with the server message on a 200 response or with
     * "Failed". The check ignores case. For 3 records returning success, Failed and not allowed,
     * notFailedCounter ends at 2 and submitCounter at 3, so the reload button appears.
     */
    private fun isDoneSubmit (status: String) {
        val msg = status.toLowerCase()
        if (msg == "success" || msg == "not allowed" ){
            notFailedCounter++
        }

        submitCounter++
        if (dataLength == submitCounter && notFailedCounter != 0) {
            // Every record counted as not failed, so only the OK button remains and selection is
            // locked through isAllDone.
            if (dataLength == notFailedCounter) { //check is all status success
                submit_offline_btn.visibility = View.GONE
                ok_offline_btn.visibility = View.VISIBLE
                isAllDone = true
            } else {
                submit_offline_btn.visibility = View.GONE
                reload_offline_btn.visibility = View.VISIBLE
                isReload = true
            }
        }else if (dataLength == submitCounter && notFailedCounter == 0){
            submit_offline_btn.isEnabled = true
            submit_offline_btn.visibility = View.VISIBLE
            submit_offline_btn.text = getString(R.string.resubmit)
        }

    }

    /**
     * These authority checks choose the branch in getRealPathFromUri. A document URI whose
     * authority matches none of the three used there resolves to null.
     */
    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Marks every item as "Loading" and hides the submit button. It comes back only through
     * isDoneSubmit when all records failed, or through a later reload.
     */
    private fun loadingPararel(){
        for( i in listItem){
            i.status = "Loading"
        }

        offlineAdapter?.notifyDataSetChanged()
        submit_offline_btn.isEnabled = false
        submit_offline_btn.visibility = View.GONE
    }

    /**
     * Replaces the trailing placeholder with the finished item and adds a new placeholder while
     * rows are still pending. With 3 rows the list goes from [i1, L] to [i1, i2, L] to [i1, i2,
     * i3]. The size > 1 test holds only when a placeholder was added by an earlier call.
     */
    @SuppressLint("SimpleDateFormat")
    internal fun pushItemList(
        items: RecordOfflineItem,
        schema: RecordOfflineSchema)
    {
        if (listItem.size > 1 ){
            listItem.removeAt(listItem.size - 1 )
        }
        items.lat = schema.langitude
        items.long = schema.longitude
        items.remark = schema.remark
        items.uri = schema.bitmapUri
        items.datetime = schema.dateTime
        items.timezone_gmt = schema.timezoneGmt
        items.timezone_id = schema.timezoneId
        items.location_name = schema.locationName
        items.category = schema.category
        items.attachment = schema.attachment
        items.status = "Pending"
        items.isLoading = false
        items.isSelected = false
        items.isErrorMsg = ""

        listItem.add(items)
        // The progress bar is hidden as soon as the first row arrives. Later rows show only as the
        // trailing placeholder.
        if (progressBarOffline.visibility == View.VISIBLE) {
            progressBarOffline.visibility = View.GONE
        }

        // Counts down the rows still pending. At 0 no placeholder is added, so the list ends with
        // real items only.
        dataCounter -= 1
        if (dataCounter != 0){
            val loadingItems = RecordOfflineItem()
            loadingItems.isLoading = true
            listItem.add(loadingItems)
        }

        offlineAdapter?.notifyDataSetChanged()

        //check if all done loading
        doneCounter = 0
        for (x in listItem){
            if (!x.isLoading){
                doneCounter++
            }
        }
        // Sorting and enabling submit happen only once, when the number of real items equals the
        // number of database rows, which is after the last pending callback.
        if (doneCounter == offlineSqlList.size){
            // Sorts oldest first using the "yyyy-MM-dd HH:mm:ss" format. An empty datetime on
            // either side compares as equal. A datetime in any other format makes parse throw.
            val comparator = Comparator<RecordOfflineItem> { a, b ->
                if(a.datetime == "" || b.datetime == "")0
                else {
                    val dateA = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(a.datetime)
                    val dateB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(b.datetime)
                    if (dateA.after(dateB)) 1
                    else if (dateA.before(dateB)) -1
                    else 0
                }
            }
            listItem.sortWith(comparator)
            offlineAdapter?.notifyDataSetChanged()
            submit_offline_btn.isEnabled = true
            submit_offline_btn.visibility = View.VISIBLE
            reload_offline_btn.visibility = View.GONE
            ok_offline_btn.visibility = View.GONE
        }
    }

    /**
     * Wraps a string as a request part with the multipart/form-data media type, for the text
     * fields of recordWithPhoto.
     */
    private fun requestContent(content: String) : RequestBody{
        val requestFile: RequestBody = RequestBody.create(
            MediaType.parse("multipart/form-data"), content
        )
        return requestFile
    }

    /**
     * Looks up a place name for the row's coordinates, joined as for example "1.5,2.5", using the
     * API key from the map_api string. Every outcome except a cancelled call ends in pushItemList,
     * so the pending row count still reaches 0 when geocoding fails.
     */
    private fun retrofitGoogleGeocoding( items: RecordOfflineItem, schema: RecordOfflineSchema) {
        val latLong = schema.langitude +","+ schema.longitude
        val geocodingCall = ApiClient().getApiService().cekLocationName(latLong, getString(R.string.map_api))
        geocodingCalls.add(geocodingCall)
        geocodingCall
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // A call cancelled in onDestroy returns here without touching views or the
                    // list.
                    if (call.isCanceled) return
                    Snackbar.make(
                        findViewById<LinearLayout>(R.id.rootOfflineLayout),
                        "onFailure: Geocoding -> ${t.message}",
                        Snackbar.LENGTH_LONG
                    ).show()
                    pushItemList(items, schema)
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Only a non-null body saves the record; otherwise it is listed without a
                    // location.
                    if (response.body() != null) {
                        val rb = response.body()!!.bytes()
                        val s = String(rb, Charsets.UTF_8)

                        val jsonObj = JSONObject(s)
                        // The JSON must hold a "results" array. When it is empty, locationName is
                        // left as it was, but the row is still saved and listed.
                        val datar = jsonObj.getJSONArray("results")

                        val len = datar.length()
                        // Loop through the array elements
                        if (len > 0){
                            // Each pass of the loop assigns the same first result, so the outcome
                            // does not depend on len.
                            for (i in 0 until len){
                                // Always takes the first result
                                val dataObj = datar.getJSONObject(0)

                                val address = dataObj.getString("formatted_address")
                                schema.locationName = address
                            }
                        }
                        // Saves any timezone and location gathered for this row, so the next load
                        // skips both lookups.
                        updateItemDatabase(schema)
                        pushItemList(items, schema)
                    } else {
                        Snackbar.make(
                            findViewById<LinearLayout>(R.id.rootOfflineLayout),
                            "onResponse: Geocoding -> ${response.errorBody()!!}",
                            Snackbar.LENGTH_LONG
                        ).show()
                        pushItemList(items, schema)
                    }
                }
            })
    }

    /**
     * Selects or clears every item depending on isSelectAll. Only items whose flag actually
     * changes are added or removed, so the selection never holds duplicates.
     */
    private fun selectAll(){
        if (!isSelectAll) {
            for (a in listItem) {
                if (!a.isSelected) {
                    a.isSelected = true
                    multiListItem.add(a)
                }
            }
        } else {
            for (a in listItem) {
                if (a.isSelected) {
                    a.isSelected = false
                    multiListItem.remove(a)
                }
            }
        }

        offlineAdapter?.notifyDataSetChanged()
        checkButtonClear()
    }

    /**
     * Resets the counters left over from the previous submit before checking. If any item is
     * invalid, nothing is sent and the errors stay visible on the rows.
     */
    private fun sendOfflineRecord(){
        submitCounter = 0
        notFailedCounter = 0
        missingSomethingCounter = 0
        getPayloadRecord()
        if (missingSomethingCounter <= 0){
            loadingPararel()
            // When the list is empty, there are no payloads and no invalid items, so only the
            // error dialog is shown.
            if (!listRecord.isEmpty()){
                sendRecordData()
            }else{
                val msg = getString(R.string.something_wrong)
                dialogOK(msg)
            }

        }
    }

    /**
     * Uploads one record at a time: listRecord[0] is sent, and once its call ends it is removed and
     * the method recurses, so the next upload starts after the previous one finishes. The recursion ends when
     * listRecord is empty.
     */
    private fun sendRecordData(){
        if (!listRecord.isEmpty()) {
            val payload: DataOfflinePayload = listRecord[0]

            val uri = Uri.parse(payload.file)
            var imagePart: MultipartBody.Part? = null
            // If the photo path cannot be resolved, imagePart stays null and the record is sent
            // without an image.
            val filePath = getRealPathFromUri(uri)
            if (filePath != null) {
                val file = File(filePath)
                val requestFile: RequestBody = RequestBody.create(
                    MediaType.parse("multipart/form-data"), file
                )
                imagePart = MultipartBody.Part.createFormData("images", file.name, requestFile)
            }

            //get attachment
            val files : ArrayList<MultipartBody.Part> = arrayListOf()
            var attachmentIndex = 0

            try {
                if( payload.attachment != "" && payload.attachment != "[]" ) {
                    val rawAttachment = payload.attachment.replace("[","").replace("]","").replace(" ","")
                    val attachmentList = rawAttachment.split(",")
                    for( i in attachmentList )
                    {
                        val pathRaw = FilePathUtils.getPath(this, Uri.parse(i))
                        val pathFile = File(pathRaw)
                        val requestFileAttachment: RequestBody = RequestBody.create(
                            MediaType.parse("multipart/form-data"), pathFile)

                        files.add(MultipartBody.Part.createFormData("attachment[$attachmentIndex]", pathFile.name, requestFileAttachment))
                        attachmentIndex ++
                    }

                }

            }catch(e : Exception) {
                // Any attachment that cannot be read marks this record as failed and counts it in
                // isDoneSubmit. The queue then moves on, and the return keeps this record from
                // being uploaded without its attachments.
                updateListError(payload.datetime, e.message.toString())
                isDoneSubmit("Failed")
                listRecord.removeAt(0)
                sendRecordData()
                return

            }

            // The fields are positional and must follow the order of recordWithPhoto's parameters.
            // Fields this screen does not collect are sent as empty strings. The token must be
            // set, because the !! throws when it is null. A 300-second timeout ends the call
            // through onError.
            ApiClient().getApiService()
                .recordWithPhoto(requestContent(PrefsHelperB.token!!) ,
                    requestContent(payload.location),
                    requestContent(payload.timezone),
                    requestContent(payload.timezone_id),
                    requestContent(""),
                    requestContent(payload.remark),
                    requestContent(""),
                    requestContent(payload.lat),
                    requestContent(payload.long),
                    requestContent(""),
                    requestContent(""),
                    requestContent(""),
                    requestContent(payload.datetime),
                    requestContent(""),
                    requestContent(""),
                    requestContent(""),
                    requestContent(payload.category),
                    true,
                    files,
                    imagePart)
                .subscribeOn(Schedulers.io()).timeout(300L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        compositeDisposable.add(d)
                    }
                    // The body must be JSON with response_code and message. A 200 response passes
                    // the server message on, so isDoneSubmit counts it as not failed only if that
                    // message is success or not allowed.
                    override fun onNext(response: ResponseBody) {
                        val stringResponse: String = response.string()
                        val data = JSONObject(stringResponse)
                        val response_code = data.getInt("response_code")
                        val message = data.getString("message")

                        if (response_code == 200) {
                            updateListSuccess(payload.datetime,  message)
                            isDoneSubmit(message)
                        } else {
                            updateListError(payload.datetime, message)
                            isDoneSubmit("Failed")
                        }
                    }
                    // In RxJava onError is terminal and onComplete is not called, so the head of
                    // listRecord is removed here and the chain continues.
                    override fun onError(e: Throwable) {
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attCheckin")

                        updateListError(payload.datetime, e.message.toString())
                        isDoneSubmit("Failed")
                        if (listRecord.isNotEmpty()) listRecord.removeAt(0)
                        sendRecordData()
                    }

                    override fun onComplete() {
                        try {
                            // The try block keeps an empty queue from crashing. Either way the
                            // next record is sent, and the recursion stops once listRecord is
                            // empty.
                            listRecord.removeAt(0)
                        } catch (e: java.lang.Exception) {

                        }
                        sendRecordData()
                    }
                })
        }
    }

    /**
     * On API 19 and 20 the translucent status flag is set. From 19 on, the layout flags let the
     * content draw under the status bar. From Lollipop on, that flag is cleared again and the bar
     * colour set to transparent.
     */
    private fun setStatusBar(){
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility= View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        //make fully Android Transparent Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Opens a helper for this single update and closes it right away. Both getTimezone and the
     * geocoding callback call this before pushItemList.
     */
    internal fun updateItemDatabase(schema: RecordOfflineSchema){
        val sqlite = SqlDatabaseOpenHelper(this, null)
        sqlite.updateRecord(schema)
        sqlite.close()
    }

    /**
     * Every item with this datetime is marked "Failed", with the error text kept in
     * status_message.
     */
    private fun updateListError( datetime : String , errMsg: String) {
        for (a in listItem){
            if (a.datetime == datetime){
                a.status = "Failed"
                a.status_message = errMsg
            }
        }
        offlineAdapter?.notifyDataSetChanged()
    }

    /**
     * The lowercased server message becomes the item's status. Only success or not allowed deletes
     * the stored row and its media, so these records do not return on reload while others stay for
     * a resubmit.
     */
    private fun updateListSuccess( datetime : String , msg: String) {

        val status = msg.toLowerCase()

        for (a in listItem){
            if (a.datetime == datetime){
                a.status = status
                a.status_message = status
            }
        }
        offlineAdapter?.notifyDataSetChanged()

        if (status == "success" || status == "not allowed" ){
            deleteSingleList(datetime)
        }
    }

    /**
     * The order does not matter here. Disposing stops all timezone and upload callbacks, and
     * cancelling makes every pending geocoding call end in onFailure, which returns early.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
        compositeDisposable.dispose()
        for (c in geocodingCalls) c.cancel()
    }
}
