/*
 * Gathers app-wide helpers in one singleton object: currency and date formatting, time-zone
 * conversion, connectivity and signal checks, unit conversion, file copying, dialogs and social
 * sharing. The language code stored under "my_lang" in the "Settings" preferences is written by
 * changeLanguage and read by getLanguage, which in turn sets the locale in getBaseContextLanguage
 * and getGMTNow. getMonthYearBottom and openShareOption share one bottomSheetDialog field, and
 * each assigns it before showing its own sheet. Sharing flows from openShareOption to shareButton,
 * which loads the image with Glide and passes the saved image URI to one of the shareFileTo
 * methods. Most methods hold no state and take the Context or Activity they need as a parameter.
 */
package com.solroren.lm.wmsmobile.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.text.format.DateUtils.getRelativeTimeSpanString
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.ContextWrapper
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.shawnlin.numberpicker.NumberPicker
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object AppInfo {
    const val typeDevice = "1"
    const val BLOG_DETAIL_URL = "https://company.example/blog/"
    const val EMAIL_URL = "wms"
    const val BLOG_URL = "https://app.company.example/wms-api-ktm/public/documents/blog/"
    /**
     * Both document URLs are built once, when the object is first initialized, from the
     * PrefsHelperB.cusId value at that moment; because they are var, callers can reassign them
     * after the customer id changes.
     */
    var BUSINESS_TRIP_DOC_URL= "https://app.company.example/wms-api-ktm/public/documents/"+PrefsHelperB.cusId+"/business-trip/"
    var CLAIM_DOC_URL= "https://app.company.example/wms-api-ktm/public/documents/"+PrefsHelperB.cusId+"/claim/"
    const val APP_NAME = "Workforce Management Systems"
    var user_fullname: String? = null
    const val limitList = 10
    const val paramOtDateValue = "ot_date"
    const val paramStartTimeValue = "leave_start_time"
    var position: String? = null
    const val CURRENT = "current"
    const val CLAIM_ADD_EDIT = 102

    const val SCROLLED = "scrolled"
    const val CLEARED = "cleared"

    const val CAMERA_REQUEST = 0
    const val GALLERY_PICTURE = 1
    const val CAMERA_RECORD = 2

    /**
     * Maps the stored language to its row in the changeLanguage dialog: "en" gives 0, "in" gives
     * 1, "th" gives 2. Any other code gives 99, which matches none of the three rows.
     */
    private fun getPositionLanguage(context: Context): Int {
        return when {
            getLanguage(context)=="en" -> {
                0
            }
            getLanguage(context)=="in" -> {
                1
            }
            getLanguage(context)=="th" -> {
                2
            }
            else -> {
                99
            }
        }
    }

    /**
     * Puts the text on the system clipboard under the label "Share", so the user can paste a
     * caption into an app that receives only the image.
     */
    private fun copyToClipboard(act: Activity, text: String){
        val clipboard = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Share",text)
        clipboard.setPrimaryClip(clip)//set text ke clipboard
    }

    /**
     * Formats an amount with Indonesian currency grouping, then rewrites it with a caller-given
     * currency code. Whole numbers lose the ",00" suffix. Fractional amounts format the integer
     * part the same way and append up to two fractional digits after a dot.
     */
    fun calculateAmount(amount: Double, currency: String):String{
        var textResult: String
        // True only when the value has no fractional part, e.g. 2500.0 but not 2500.5.
        if (amount == Math.floor(amount)) { // to check the decimal
            var formatIDR = NumberFormat.getCurrencyInstance(Locale("id","ID")).format(amount.toInt())
            // The Indonesian format groups thousands with dots and marks decimals with a comma.
            // The steps drop the zero decimals, swap the "Rp" symbol for the currency code and
            // turn dots into commas, so a grouping like 1.500.000 reads 1,500,000.
            formatIDR = formatIDR.replace(",00","")
            formatIDR = formatIDR.replace("Rp", "$currency ")
            formatIDR = formatIDR.replace(".",",")
            textResult = formatIDR

        } else {
            // The amount is split through its decimal string so the fractional digits are exactly
            // those Double.toString prints, e.g. 1234.567 splits into "1234" and "567".
            val bd = BigDecimal(amount.toString()).toString()
            val split = bd.split(".")
            val number = split[0].toInt()
            val decimal = split[1]
            var formatIDR = NumberFormat.getCurrencyInstance(Locale("id","ID")).format(number)
            formatIDR = formatIDR.replace(",00","")
            formatIDR = formatIDR.replace("Rp", "$currency ")
            formatIDR = formatIDR.replace(".",",")
            textResult = formatIDR
            // Fractional digits are truncated, not rounded: "567" becomes "56", so 1234.567 ends
            // with "1,234.56". A single digit such as "5" from 10.5 stays "5".
            val dec = decimal.take(if (decimal.length <= 2) decimal.length else 2)
            textResult += ".$dec"
        }
        return textResult
    }

    /**
     * Going through toString keeps the digits the Float prints. 1.1f becomes 1.1 rather than the
     * 1.100000023841858 a direct widening to Double would give.
     */
    fun calculateAmount(amount: Float, currency: String): String = calculateAmount(amount.toString().toDouble(), currency)

    @JvmName("calculateAmountOf")
    fun Double.calculateAmount(currency: String): String = calculateAmount(this, currency)

    /**
     * Splits on single spaces and upper-cases the first character of each piece, so "hello world"
     * becomes "Hello World"; the other characters are left unchanged.
     */
    fun String.capitalizeEachWords() = split(" ").map { it.capitalize() }.joinToString(" ")

    /**
     * Counts calendar days between two instants, each read in its own calendar's time zone. The
     * argument order does not matter because the difference is absolute. For example, 23:00 on one
     * day and 01:00 on the next both reset to midnight, which gives 1 day.
     */
    fun calendarDaysBetween(startCal: Calendar, endCal: Calendar): Long {
        // Create copies so we don't update the original calendars.
        val start = Calendar.getInstance()
        start.timeZone = startCal.timeZone
        start.timeInMillis = startCal.timeInMillis

        val end = Calendar.getInstance()
        end.timeZone = endCal.timeZone
        end.timeInMillis = endCal.timeInMillis

        // Set the copies' fields to be the same time, so that when we subtract
        // milliseconds they only differ by the time period we want to count days for.
        start.set(Calendar.HOUR_OF_DAY, 0)
        start.set(Calendar.MINUTE, 0)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        end.set(Calendar.HOUR_OF_DAY, 0)
        end.set(Calendar.MINUTE, 0)
        end.set(Calendar.SECOND, 0)
        end.set(Calendar.MILLISECOND, 0)

        // Get the represented date in milliseconds.
        val startMillis = start.timeInMillis
        val endMillis = end.timeInMillis

        // Calculate difference in milliseconds.
        val diffMillis = Math.abs(endMillis - startMillis)

        // Convert milliseconds to days.
        return Math.round(diffMillis / TimeUnit.DAYS.toMillis(1).toDouble())
    }

    /**
     * Shows a single-choice language dialog with the current language pre-selected. Picking a
     * different row stores its code under "my_lang" and calls recreating, so the caller can
     * rebuild the screen in the new locale.
     */
    @SuppressLint("CommitPrefEdits")
    fun changeLanguage(context: Context, recreating:()->Unit){
        val settings = context.getSharedPreferences("Settings", 0)
        val editor = settings.edit()
        val items = arrayOf("English", "Bahasa Indonesia", "Thailand")
        val selection = getPositionLanguage(context)

        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(context.getString(R.string.choose_language))
        dialog.setSingleChoiceItems(items, selection) { di, pos ->
            when (pos){
                0 -> {
                    // Re-selecting the current language writes nothing and does not recreate; the
                    // dialog just closes.
                    if (pos!=selection){
                        editor.putString("my_lang","en").apply()
                        recreating()
                    }
                }
                1 -> {
                    if (pos!=selection){
                        editor.putString("my_lang","in").apply()
                        recreating()
                    }
                }
                2 -> {
                    if (pos!=selection){
                        editor.putString("my_lang","th").apply()
                        recreating()
                    }
                }
            }
            // The dialog closes on every tap, whether or not the language changed.
            di.dismiss()
        }

        val alert = dialog.create()
        alert.show()
    }

    /**
     * Sets up the month and year pickers in the given view with a font loaded from the app's
     * assets.
     */
    private fun initPicker(act: Activity,v: View) {
        val typeface: Typeface? = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")
        val ss = arrayOf(
            act.getString(R.string.january),
            act.getString(R.string.february),
            act.getString(R.string.march),
            act.getString(R.string.april),
            act.getString(R.string.may),
            act.getString(R.string.june),
            act.getString(R.string.july),
            act.getString(R.string.august),
            act.getString(R.string.september),
            act.getString(R.string.october),
            act.getString(R.string.november),
            act.getString(R.string.december))

        v.findViewById<NumberPicker>(R.id.picker_month).typeface = typeface
        v.findViewById<NumberPicker>(R.id.picker_month).minValue = 0
        // The months run 0 to 11, matching Calendar.MONTH, so the picker value can be written
        // straight into a Calendar.
        v.findViewById<NumberPicker>(R.id.picker_month).maxValue = 11
        v.findViewById<NumberPicker>(R.id.picker_month).displayedValues = ss
        v.findViewById<NumberPicker>(R.id.picker_month).value = Calendar.getInstance().get(Calendar.MONTH)

        v.findViewById<NumberPicker>(R.id.picker_year).typeface = typeface
        // The years run from 30 years before the current year up to the current year. For example,
        // if the current year is Y, the range is Y-30 to Y, and the picker starts at Y.
        v.findViewById<NumberPicker>(R.id.picker_year).minValue = Calendar.getInstance().get(Calendar.YEAR) - 30
        v.findViewById<NumberPicker>(R.id.picker_year).maxValue = Calendar.getInstance().get(Calendar.YEAR)
        v.findViewById<NumberPicker>(R.id.picker_year).value = Calendar.getInstance().get(Calendar.YEAR)
    }

    /**
     * Shared by getMonthYearBottom and openShareOption. Each assigns it before showing its sheet,
     * and the month picker's choose button dismisses whatever sheet the field holds at click time.
     */
    private lateinit var bottomSheetDialog : BottomSheetDialog

    /**
     * Opens a bottom sheet with month and year pickers. On "choose" it moves the CalendarView
     * inside v to the first day of the picked month, keeping the current time of day.
     */
    fun getMonthYearBottom(act: Activity, v: View) {
        val inflater = act.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_month_year_bottom, null)
        initPicker(act,dialogView)

        dialogView.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            val month = dialogView.findViewById<NumberPicker>(R.id.picker_month).value
            val year = dialogView.findViewById<NumberPicker>(R.id.picker_year).value

            val c = Calendar.getInstance()
            c[Calendar.YEAR] = year
            c[Calendar.MONTH] = month
            // Setting the day to 1 avoids overflow: keeping day 31 while switching to a 30-day
            // month would roll the date into the next month.
            c[Calendar.DATE] = 1
            val milli: Long = c.timeInMillis // time in milliseconds

            // The two true flags ask the CalendarView to animate the move and to center the new
            // date.
            v.findViewById<CalendarView>(R.id.calendarNew).setDate(milli, true, true)
            bottomSheetDialog.dismiss()

        }

        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()
    }

    /**
     * Takes a zero-based month, as used by Calendar.MONTH, and returns its English name, so 0
     * gives "January". Values outside 0..11 return an empty string.
     */
    fun getMonthName(monthInt: Int): String {
        return when (monthInt) {
            0 -> "January"
            1 -> "February"
            2 -> "March"
            3 -> "April"
            4 -> "May"
            5 -> "June"
            6 -> "July"
            7 -> "August"
            8 -> "September"
            9 -> "October"
            10 -> "November"
            11 -> "December"
            else -> ""
        }
    }

    /**
     * Returns the Wi-Fi connection details only when the active network is Wi-Fi. It returns null
     * when there is no active network or the active network is any other type.
     */
    fun getWifiInfo(context: Context): WifiInfo?{
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val wifiInfo: WifiInfo? = if (activeNetwork?.type == ConnectivityManager.TYPE_WIFI) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.connectionInfo
        } else {
            null
        }

        return wifiInfo
    }

    /**
     * Converts dp to pixels with the system display density and truncates the result. At density
     * 2.0, 10.px() is 20; at 1.5, 3.px() is 4.5, which truncates to 4.
     */
    fun Int.px(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * The inverse of px, also truncating: at density 2.0, 10.dp() is 5, and 3.dp() is 1.
     */
    fun Int.dp(): Int = (this / Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Reads the battery level as a whole percentage.
     */
    fun getBatteryPercentage(context: Context): Int {

        val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without keeping a receiver registered.
        val batteryStatus = context.registerReceiver(null, iFilter)

        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

        // For example, a level of 45 on a scale of 100 gives 0.45, which becomes 45.
        val batteryPct = level / scale.toFloat()

        return (batteryPct * 100).toInt()

    }

    /**
     * Returns the current signal strength in dBm. On Wi-Fi it uses the RSSI of the Wi-Fi
     * connection. Otherwise it uses the first cell from the telephony service, but only when that
     * cell is WCDMA. Below API 18 on mobile, it returns 0.
     */
    @SuppressLint("MissingPermission")
    fun getDBM(context: Context) : Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isWiFi = activeNetwork?.type == ConnectivityManager.TYPE_WIFI

        var dbm = 0
        if (isWiFi) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            dbm = wifiInfo.rssi
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val cellInfo = telephonyManager.allCellInfo

                // this approach only works for wcdma cells! check cellinfo.class for other types and their 'dbm' variables
                val x = cellInfo?.firstOrNull() as? CellInfoWcdma
                val wcdma = x?.cellSignalStrength
                // The method reports 0 when there is no cell list, when the first cell is not
                // WCDMA, or when it has no signal strength.
                dbm = wcdma?.dbm ?: 0
            }
        }

        return dbm
    }

    /**
     * Returns a context that reports the stored language's locale, with the wrapping done by
     * ContextWrapper.wrap.
     */
    fun getBaseContextLanguage(newBase: Context): Context {
        val language = getLanguage(newBase)
        return ContextWrapper.wrap(newBase, Locale(language))
    }

    @JvmName("getLanguageOf")
    fun Context.getLanguage(): String = getLanguage(this)

    /**
     * Reads the language code saved by changeLanguage and defaults to "en" when nothing is stored.
     */
    fun getLanguage(context: Context): String{
        val settings = context.getSharedPreferences("Settings", 0)
        return settings.getString("my_lang", "en")!!
    }

    /**
     * Formats the current instant in GMT as "yyyy-MM-dd HH:mm:ss", using the stored language's
     * locale for the formatting symbols.
     */
    fun getGMTNow(ctx: Context): String {
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(getLanguage(ctx)))
        df.timeZone = TimeZone.getTimeZone("gmt")
        return df.format(Date())
    }

    /**
     * Converts a local time string to GMT by parsing it in the device's zone and formatting it in
     * GMT. With pattern "HH:mm" on a +07:00 device, "10:00" becomes "03:00". A string that does
     * not match inputPattern throws ParseException to the caller.
     */
    fun getGMTTime(date: String, inputPattern: String, outputPattern: String): String {
        val inputFormat = SimpleDateFormat(inputPattern)
        inputFormat.timeZone = TimeZone.getTimeZone(getLocalTimezone())
        val outputFormat = SimpleDateFormat(outputPattern)
        outputFormat.timeZone = TimeZone.getTimeZone("GMT")
        val parsed = inputFormat.parse(date)
        return outputFormat.format(parsed)
    }

    /**
     * The reverse of getGMTTime: it parses in GMT and formats in the device's zone, so on a +07:00
     * device "03:00" becomes "10:00".
     */
    fun getLocalTime(date: String, inputPattern: String, outputPattern: String): String {
        val inputFormat = SimpleDateFormat(inputPattern)
        inputFormat.timeZone = TimeZone.getTimeZone("GMT")
        val outputFormat = SimpleDateFormat(outputPattern)
        outputFormat.timeZone = TimeZone.getTimeZone(getLocalTimezone())
        val parsed = inputFormat.parse(date)
        return outputFormat.format(parsed)
    }

    // the device's own zone id, else the first time zone id whose raw offset matches the device's current zone offset
    fun getLocalTimezone(): String? {
        // ZONE_OFFSET is the zone's raw offset without daylight saving, so it is compared with
        // rawOffset values, not with the current total offset.
        val offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
        val local = TimeZone.getDefault()
        if (local.rawOffset == offset) return local.id
        val ids = TimeZone.getAvailableIDs()
        for (id in ids) {
            if (TimeZone.getTimeZone(id).rawOffset == offset) {
                return id
            }
        }
        return null
    }

    /**
     * Returns the text after the last dot of the file name: "report.pdf" gives "pdf" and
     * "archive.tar.gz" gives "gz". A name with no dot, such as "notes", or with only a leading
     * dot, such as ".hidden", gives an empty string.
     */
    fun getFileExtension(file: File): String {
        val fileName = file.name
        return if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
            fileName.substring(fileName.lastIndexOf(".") + 1)
        } else {
            ""
        }
    }

    /**
     * Deletes the content behind the URI through the content resolver, but only when ImageUtils
     * resolves the URI to a path that exists on disk. A null URI does nothing, and any exception
     * is ignored.
     */
    fun deleteLocalFileFromUri(ctx:Context,uri: Uri?){
        try{
            if(uri!=null){
                val filePath = ImageUtils.getRealPathFromUri(ctx, uri)
                if(filePath!=null){
                    val file = File(filePath)
                    if(file.exists()){
                        ctx.contentResolver.delete(uri, null, null)
                    }
                }
            }
        }catch (e: Exception){
        }
    }

    /**
     * Copies the content behind a URI into the app cache, under the display name reported by the
     * provider, and returns the copy's absolute path. It returns null when the query yields no
     * cursor or when any step throws.
     */
    fun getFilePath(context: Context, contentUri: Uri): String? {
        try {
            val returnCursor = context.contentResolver.query(contentUri, arrayOf(
                "_id",
                "title",
                "_size",
                "date_added",
                "_display_name"), null, null, null) ?: return null
            val displayName = returnCursor.use {
                // Only the first row is read; the query is expected to describe a single item.
                returnCursor.moveToFirst()
                returnCursor.getString(returnCursor.getColumnIndexOrThrow("_display_name"))
            }
            // keep only the last path segment so the copy stays inside the cache directory
            val file = File(context.cacheDir, File(displayName).name)

            val inputStream: InputStream? = context.contentResolver.openInputStream(contentUri)
            val fileOutputStream = FileOutputStream(file)
            try {
                val bytesAvailable = inputStream!!.available()
                // a stream may report nothing available; an empty buffer would never reach end of stream
                val bufferSize = if (bytesAvailable > 0) Math.min(bytesAvailable, 1024 * 1024) else 1024 * 1024
                val buffers = ByteArray(bufferSize)
                var read: Int = -1
                while (inputStream.read(buffers).also({ read = it }) != -1) {
                    fileOutputStream.write(buffers, 0, read)
                }
            } finally {
                inputStream?.close()
                fileOutputStream.close()
            }
            // Any earlier file with the same name in the cache directory is overwritten, because
            // FileOutputStream truncates it.
            return file.absolutePath
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Switches the process default locale and this context's resources to the given language code.
     * Only resources reached through this context pick up the change.
     */
    fun setLocate(Lang: String, context: Context) {
        val locale = Locale(Lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        val resources = context.resources
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Shows a dialog that cannot be cancelled and that offers only logout. Logging out clears the
     * stored preferences and restarts at LoginActivity in a fresh task. A null activity does
     * nothing.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    fun showUserDeactive(activity: Activity?) {
        activity?.let {
            // The preferences helper is created lazily, so nothing is built unless the user
            // presses logout.
            val prefs = lazy { PrefsHelper(activity) }
            val builder = AlertDialog.Builder(activity,R.style.ActionThemeDialog)
            val dialogView: View = activity.layoutInflater.inflate(R.layout.dialog_user_deactive, null)

            val buttonLogout = dialogView.findViewById<Button>(R.id.btn_logout)

            builder.apply {
                setCancelable(false)
                setView(dialogView, 25, 0, 25, 20)
            }

            val alertDialog: AlertDialog = builder.create()
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Showing a dialog on a finishing activity would fail, so it is shown only while the
            // activity is alive.
            if(!activity.isFinishing){
                alertDialog.show()
            }

            buttonLogout.setOnClickListener {
                prefs.value.clear()
                alertDialog.dismiss()
                val intent=Intent(activity, LoginActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes the whole back stack, so Back cannot return to
                // a signed-in screen after logout.
                intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
            }
        }
    }

    // the sort key last chosen on the task board's sort sheet
    var filterSort: String? = null
        private set

    /**
     * The only way to change filterSort from outside, since its setter is private.
     */
    @JvmName("saveFilterSort")
    fun setFilterSort(sort: String) {
        filterSort = sort
    }

    // the app's Documents folder, where downloads go under WMS/
    fun getAppDataPathDocument(context: Context): String =
        context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()

    /**
     * True when there is an active network and it reports itself connected. It does not check that
     * the internet is actually reachable.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    /**
     * Combines isOnline's check with isConnectionFast, using the active network's type and the
     * telephony network type.
     */
    fun isConnectedFast(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return info != null && info.isConnected && isConnectionFast(info.type, manager.networkType)
    }

    /**
     * Wi-Fi always counts as fast. Mobile counts as fast only for the listed 3G and 4G subtypes,
     * so GPRS or EDGE return false. Any other network type also returns false.
     */
    fun isConnectionFast(type: Int, subType: Int): Boolean {
        var result = false // Assume all is bad
        when (type) {
            ConnectivityManager.TYPE_WIFI -> result = true
            ConnectivityManager.TYPE_MOBILE ->
                when (subType) {
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> result = true
                    else -> result = false
                }
        }
        return result
    }

    /**
     * Recomputed on every read, so a change to the device time zone shows up on the next access.
     */
    val timezoneIdOffset: HashMap<String, String>
        @JvmName("timezoneIdOffset") get() = getTimezoneIdOffset()

    /**
     * Returns the default zone's id and its raw offset in whole hours, e.g. "+7" or "-5".
     */
    fun getTimezoneIdOffset(): HashMap<String, String> {
        val c = GregorianCalendar()
        val timeZone: TimeZone = c.timeZone
        val offset: Int = timeZone.rawOffset
        // Integer division drops the minutes, so a +5:30 zone reports "+5". The raw offset also
        // excludes daylight saving.
        val h = offset / (60*60*1000)
        val signedOffset: String = if (h < 0) "$h" else "+$h"
        return hashMapOf("timezone_id" to timeZone.id,"timezone" to signedOffset)
    }

    /**
     * Current Unix time in whole seconds, as a string.
     */
    fun getTimeStamp(): String {
        return (System.currentTimeMillis()/1000).toString()
    }

    /**
     * Splits the gap from date1 to date2 into days, hours and minutes, and drops the seconds. For
     * example, 90,061,000 ms gives "1 day(s), 1 hour(s), 1 minute(s)". If date2 is earlier, every
     * part comes out negative.
     */
    fun getDiffTime(date1: Date, date2: Date): String {
        //milliseconds
        var different = date2.time - date1.time

        val secondsInMilli: Long = 1000
        val minutesInMilli = secondsInMilli * 60
        val hoursInMilli = minutesInMilli * 60
        val daysInMilli = hoursInMilli * 24

        val elapsedDays = different / daysInMilli
        // Each remainder step removes the part already counted, so the hours and minutes count
        // only what is left over.
        different %= daysInMilli

        val elapsedHours = different / hoursInMilli
        different %= hoursInMilli

        val elapsedMinutes = different / minutesInMilli
        different %= minutesInMilli

        return ("$elapsedDays day(s), $elapsedHours hour(s), $elapsedMinutes minute(s)")
    }

    /**
     * Before API 23, or when the context is null, it returns true without checking. Otherwise it
     * returns false at the first permission that is not granted.
     */
    fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null
            ) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context,
                        permission
                    )!= PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * True only when Google Play services reports SUCCESS. Any other result, such as missing or
     * out of date, returns false.
     */
    fun isGMS(context: Context): Boolean {
        val googleApi = GoogleApiAvailability.getInstance()
        val result = googleApi.isGooglePlayServicesAvailable(context)
        return result == ConnectionResult.SUCCESS
    }

    /**
     * Turns a date string into relative text such as "5 minutes ago", with one-second resolution.
     * If the string does not match the pattern, it returns the input unchanged.
     */
    fun getTimeAgo(dateInput: String,pattern:String): String {
        var sDate = dateInput
        try {
            val nowTime = System.currentTimeMillis()
            val sdf = SimpleDateFormat(pattern)
            val convTime = sdf.parse(sDate)?.time
            sDate = getRelativeTimeSpanString(convTime!!, nowTime, 1000).toString()

        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return sDate
    }

    /**
     * Sets margins in dp, but only when the view's layout params support margins. A side passed as
     * null keeps its current margin.
     */
    fun View.setMarginLayout(left: Float? = null, top: Float? = null, right: Float? = null, bottom: Float? = null){
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            val p = layoutParams as ViewGroup.MarginLayoutParams
            left?.let { p.leftMargin = dpToPx(left) }
            top?.let { p.topMargin = dpToPx(top) }
            right?.let { p.rightMargin = dpToPx(right) }
            bottom?.let { p.bottomMargin = dpToPx(bottom) }
        }
    }

    fun View.dpToPx(dp: Float): Int = context.dpToPx(dp)

    @JvmName("dpToPxOfView")
    fun dpToPx(view: View, dp: Float): Int = view.dpToPx(dp)

    @JvmName("dpToPxOfContext")
    fun dpToPx(context: Context, dp: Float): Int = context.dpToPx(dp)

    /**
     * Converts dp to pixels with this context's display metrics and truncates the result. At
     * density 2.75, 10dp is 27.5, which becomes 27.
     */
    fun Context.dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, resources.displayMetrics).toInt()
    }

    val randomColor: String
        @JvmName("randomColor") get() = getRandomColor()

    /**
     * Returns a random color as "#" followed by six lowercase hex digits, zero-padded, so 0x00ff00
     * gives "#00ff00".
     */
    fun getRandomColor(): String {
        val rnd = Random()
        return String.format("#%06x", rnd.nextInt(0xffffff + 1))
    }

    /**
     * Rounds half-up to the given number of decimal places by scaling with a power of ten. For
     * example, 3.14159.round(2) scales to 314.159, rounds to 314 and divides back to 3.14. Zero or
     * negative decimals round to a whole number.
     */
    fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        (1..decimals).forEach { _ ->
            multiplier *= 10
        }
        return Math.round(this * multiplier) / multiplier
    }

    /**
     * Runs the block only when the view's layout params are of type T. Otherwise it does nothing,
     * which avoids a failed cast.
     */
    inline fun <reified T : ViewGroup.LayoutParams> View.layoutParams(block: T.() -> Unit) {
        if (layoutParams is T) block(layoutParams as T)
    }

    /**
     * Opens the share sheet. Every target receives the text with a fixed set of hashtags appended.
     * The Twitter-without-image and "other" paths also append a fixed link.
     */
    fun openShareOption(act: Activity, text: String, image: String){
        val share = "$text #SoEasy #WFH #KerjadiRumah #WMSforWFH"
        val inflater = act.layoutInflater
        var dialogView = inflater.inflate(R.layout.dialog_share, null)
        // Instagram and Facebook are shown only when there is an image to share, since those paths
        // are built around sending an image.
        if(image.isNotEmpty()){
            dialogView.findViewById<RelativeLayout>(R.id.btnInstagram).visibility = View.VISIBLE
            dialogView.findViewById<RelativeLayout>(R.id.btnFacebook).visibility = View.VISIBLE
        }else{
            dialogView.findViewById<RelativeLayout>(R.id.btnInstagram).visibility = View.GONE
            dialogView.findViewById<RelativeLayout>(R.id.btnFacebook).visibility = View.GONE
        }
        dialogView.findViewById<RelativeLayout>(R.id.btnInstagram).setOnClickListener {
            shareButton(act,share,image,"com.instagram.android")
        }
        dialogView.findViewById<RelativeLayout>(R.id.btnTwitter).setOnClickListener {
            if (image.isNotEmpty()) {
                shareButton(act, share,image, "com.twitter.android")
            } else {
                // getApplicationInfo throws NameNotFoundException when Twitter is not installed,
                // which shows the install toast instead of sending a text-only share.
                try {
                    act.packageManager.getApplicationInfo("com.twitter.android", 0)
                    shareFileToTwitter(act, null,"$share https://company.example/")
                } catch (e: PackageManager.NameNotFoundException) {
                    Toast.makeText(act, "Please Install Twitter", Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialogView.findViewById<RelativeLayout>(R.id.btnFacebook).setOnClickListener {
            shareButton(act, share,image, "com.facebook.katana")
        }
        dialogView.findViewById<RelativeLayout>(R.id.btnOther).setOnClickListener {
            shareFileToOther(act, "$share https://company.example/")
        }

        // Replaces the shared bottomSheetDialog field, so the month picker's dismiss would now act
        // on this sheet.
        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)

        bottomSheetDialog.show()
    }

    /**
     * Strips every "<...>" tag non-greedily, so "<b>Hi</b>" becomes "Hi". Null or empty input is
     * returned as is.
     */
    fun removeHtmlTags(string: String?): String? {
        return if (string == null || string.isEmpty()) {
            string
        } else REMOVE_TAGS.matcher(string).replaceAll("")
    }
    private val REMOVE_TAGS = Pattern.compile("<.+?>")

    /**
     * Checks that the target app is installed, then loads the image as a Bitmap with Glide. On
     * success it saves the bitmap through ImageUtils.getImageUri and shares that URI. On failure
     * it shares with a null URI.
     */
    fun shareButton(act: Activity, text: String, image: String, tag: String) {
        try {
            // Throws NameNotFoundException when the package is missing, which skips the load and
            // goes straight to the toast.
            act.packageManager.getApplicationInfo(tag, 0)
            Glide.with(act)
                .asBitmap()
                .load(image)
                .into(object : SimpleTarget<Bitmap>() {
                    // When the load fails, the share still goes ahead with a null URI, so the
                    // target app receives only the text.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        when (tag) {
                            "com.instagram.android" -> {
                                shareFileToInstagram(act,null,text,false)
                            }
                            "com.twitter.android" -> {
                                shareFileToTwitter(act,null,text)
                            }
                            "com.facebook.katana" -> {
                                shareFileToFacebook(act,null,text)
                            }
                            "com.linkedin.android" -> {
                                shareFileToLinkedin(act,null,text)
                            }
                        }
                    }

                    // The Glide callback runs once the image has loaded, so the share intent
                    // starts only after loading finishes.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val bitmapNow = resource
                        val bmpUri = ImageUtils.getImageUri(act, bitmapNow)
                        when (tag) {
                            "com.instagram.android" -> {
                                shareFileToInstagram(act,bmpUri,text,false)
                            }
                            "com.twitter.android" -> {
                                shareFileToTwitter(act,bmpUri,text)
                            }
                            "com.facebook.katana" -> {
                                shareFileToFacebook(act,bmpUri,text)
                            }
                            "com.linkedin.android" -> {
                                shareFileToLinkedin(act,bmpUri,text)
                            }
                        }
                    }
                })
        } catch (e: PackageManager.NameNotFoundException) {
            // LinkedIn has no toast here, so a missing LinkedIn app gives no feedback.
            when (tag) {
                "com.instagram.android" -> {
                    Toast.makeText(act, "Please Install Instagram", Toast.LENGTH_SHORT).show()
                }
                "com.twitter.android" -> {
                    Toast.makeText(act, "Please Install Twitter", Toast.LENGTH_SHORT).show()
                }
                "com.facebook.katana" -> {
                    Toast.makeText(act, "Please Install Facebook", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Offers two Instagram targets through one chooser: a regular send, as the main intent, and an
     * add-to-story intent, as an extra initial choice. The caption is copied to the clipboard
     * first.
     */
    fun shareFileToInstagram(act:Activity,uri: Uri?,text: String,isVideo: Boolean) {
        copyToClipboard(act, text)

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = if (isVideo) "video/*" else "image/*"
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        sendIntent.setPackage("com.instagram.android");

        // The story intent carries the URI as its data and is granted read access, both by flag
        // and through grantUriPermission for the Instagram package.
        val storyIntent = Intent("com.instagram.share.ADD_TO_STORY")
        storyIntent.setDataAndType(uri, if (isVideo) "mp4" else "jpg")
        storyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        storyIntent.setPackage("com.instagram.android")
        act.grantUriPermission(
            "com.instagram.android", uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        val intents: MutableList<Intent> = ArrayList()
        intents.add(storyIntent)

        // EXTRA_INITIAL_INTENTS adds the story intent to the chooser alongside the apps that match
        // sendIntent.
        val chooserIntent = Intent.createChooser(sendIntent, "Share to Instagram")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
        act.startActivity(chooserIntent)
    }

    /**
     * Sends the image and caption directly to the Facebook app, and also copies the caption to the
     * clipboard.
     */
    fun shareFileToFacebook(act:Activity,uri: Uri?,text: String) {
        copyToClipboard(act, text)

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        // The second type assignment replaces "text/plain", so the intent goes out as "image/jpeg"
        // with the text still attached as EXTRA_TEXT.
        sendIntent.type = "image/jpeg"
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        sendIntent.setPackage("com.facebook.katana");
        act.startActivity(sendIntent)
    }

    /**
     * Sends the text, and the image when the URI is not null, directly to the Twitter app, with
     * the final type "image/jpeg".
     */
    fun shareFileToTwitter(act:Activity,uri: Uri?,text: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        sendIntent.type = "image/jpeg"
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        sendIntent.setPackage("com.twitter.android");
        act.startActivity(sendIntent)
    }

    /**
     * Sends only the text to LinkedIn; the URI parameter is not used.
     */
    fun shareFileToLinkedin(act:Activity,uri: Uri?,text: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        sendIntent.setPackage("com.linkedin.android");
        act.startActivity(sendIntent)
    }

    /**
     * Sends plain text without naming a package, so the system lets the user pick any app that
     * accepts text.
     */
    fun shareFileToOther(act:Activity,text: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        act.startActivity(sendIntent)
    }
}
