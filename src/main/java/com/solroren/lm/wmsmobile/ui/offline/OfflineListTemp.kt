/*
 * An activity that reads every stored offline record from a local SQLite helper and shows the
 * records as a list. onCreate styles the status bar, inflates the layout, attaches an adapter
 * around listItem, loads all rows into offlineSqlList and then turns each row into a
 * RecordOfflineItem appended to listItem. The adapter holds this same list object, so the items
 * appended in onCreate are the ones it reports.
 */
package com.solroren.lm.wmsmobile.ui.offline

import android.database.Cursor
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_offline_list.*

class OfflineListTemp : AppCompatActivity() {

    private var offlineAdapter: OfflineListAdapter? = null
    // This holds the raw rows read from the database. getOfflineList clears it and refills it.
    private var offlineSqlList = ArrayList<RecordOfflineSchema>()
    // This exact list object is handed to the adapter, so it must be changed in place, never
    // replaced.
    private var listItem = ArrayList<RecordOfflineItem>()

    // Returns the column's string, or "" when the cursor is null or the stored value is SQL NULL,
    // so schema fields never receive null.
    private fun cursorString(c: Cursor?, tag: String): String {
        return if (c?.getString(c.getColumnIndex(tag)) != null) {
            c.getString(c.getColumnIndex(tag))
        } else {
            ""
        }
    }


    // Clearing first keeps repeated calls from duplicating rows. The !! throws
    // NullPointerException if getAllRecord returns null.
    private fun getOfflineList() {

        offlineSqlList.clear()
        val sqlite = SqlDatabaseOpenHelper(this, null)
        val res = sqlite.getAllRecord()
        // With zero rows the reads are skipped, but the cursor and helper are still closed below.
        if (res!!.count > 0) {
            // The first row is read after moveToFirst and the rest by moveToNext until it returns
            // false. For example, 3 rows give one read here and two loop passes.
            res.moveToFirst()
            // Arguments are positional, so their order must match the RecordOfflineSchema
            // constructor. Column names are used as stored, including "langitude".
            var data = RecordOfflineSchema(
                cursorString(res, "bitmap_uri"),
                cursorString(res, "bitmap_uri"),
                cursorString(res, "langitude"),
                cursorString(res, "longitude"),
                cursorString(res, "remark"),
                cursorString(res, "date_time"),
                cursorString(res, "timezone_gmt"),
                cursorString(res, "timezone_id"),
                cursorString(res, "location_name"),
                cursorString(res, "category"),
                cursorString(res, "attachment"),
                )
            offlineSqlList.add(data)
            while (res.moveToNext()) {
                data = RecordOfflineSchema(
                    cursorString(res, "bitmap_uri"),
                    cursorString(res, "bitmap_uri"),
                    cursorString(res, "langitude"),
                    cursorString(res, "longitude"),
                    cursorString(res, "remark"),
                    cursorString(res, "date_time"),
                    cursorString(res, "timezone_gmt"),
                    cursorString(res, "timezone_id"),
                    cursorString(res, "location_name"),
                    cursorString(res, "category"),
                    cursorString(res, "attachment"),
                )
                offlineSqlList.add(data)
            }
        }
        res.close()
        sqlite.close()
    }

    private fun initRecyclerView() {
        rv_offline_item.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter is built around listItem itself, not a copy.
        offlineAdapter = OfflineListAdapter(listItem, applicationContext)
        // Both listeners are set before the adapter is attached, because its lateinit listener
        // fields would throw on the first touch otherwise.
        offlineAdapter!!.setOnLongClickListener(object :
            OfflineListAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: RecordOfflineItem, position: Int) {

            }
        })

        offlineAdapter!!.setOnItemClickListener(object : OfflineListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: RecordOfflineItem, position: Int) {

            }
        })
        rv_offline_item.adapter = offlineAdapter
        offlineAdapter?.notifyDataSetChanged()
    }


    // Copies the schema fields onto a fresh item, then fixes status to "Pending" and isLoading to
    // false. These make the adapter use its regular row and pending label.
    private fun pushItemList(item: RecordOfflineItem, it: RecordOfflineSchema) {

        val data = ": " + Gson().toJson(it)

        item.lat = it.langitude
        item.long = it.longitude
        item.remark = it.remark
        item.uri = it.bitmapUri
        item.datetime = it.dateTime
        item.timezone_gmt = it.timezoneGmt
        item.timezone_id = it.timezoneId
        item.location_name = it.locationName
        item.category = it.category
        item.attachment = it.attachment
        item.status = "Pending"
        item.isLoading = false
        item.isSelected = false
        item.isErrorMsg = ""
        item.isViewOffline = true

        listItem.add(item)
    }


    // On API 19–20 a translucent status bar is requested. On 19 and above the layout is drawn full
    // screen behind the bar. On 21 and above the translucent flag is cleared again and the bar
    // colour is set transparent instead. For example, API 23 gets the layout flags, the cleared
    // flag and the transparent colour.
    private fun setStatusBar() {
        val android_os_Build_VERSION_CODES_KITKAT = 19
        val android_os_Build_VERSION_CODES_KITKAT_WATCH = 20
        val android_os_Build_VERSION_CODES_LOLLIPOP = 21

        val currentApiVersion = Build.VERSION.SDK_INT

        if (currentApiVersion in android_os_Build_VERSION_CODES_KITKAT..android_os_Build_VERSION_CODES_KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (currentApiVersion >= android_os_Build_VERSION_CODES_KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        if (currentApiVersion >= android_os_Build_VERSION_CODES_LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.apply {
                statusBarColor = Color.TRANSPARENT
            }
        }
    }


    // setContentView must come before initRecyclerView and the click setup, because both use views
    // from the inflated layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_offline_list)

        initRecyclerView()

        getOfflineList()

        iv_back.setOnClickListener {
            finish()
        }
        // Each stored row becomes one appended item, in cursor order.
        for (itemOffline in offlineSqlList) {
            pushItemList(RecordOfflineItem(), itemOffline)
        }
    }
}
