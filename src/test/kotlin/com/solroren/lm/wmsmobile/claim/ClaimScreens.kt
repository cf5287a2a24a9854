package com.solroren.lm.wmsmobile.claim

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.widget.CalendarView
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import android.app.Activity
import android.content.Intent
import android.view.View
import java.time.Duration
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Feature
import com.solroren.lm.wmsmobile.ui.LandingPageActivity
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Area helpers for the claim and business-trip tests: the landing tile, the tab fragments and their rows. */
abstract class ClaimScreens : BackendTestBase() {

    /** Taps a request tile of the landing page and returns the intent it starts. */
    fun tile(page: LandingPageActivity, name: Int): Intent {
        val grid = page.findViewById<GridView>(R.id.grid_request)
        val position = (0 until grid.adapter.count).indexOfFirst { (grid.adapter.getItem(it) as Feature).featName == page.getString(name) }
        grid.adapter.getView(position, null, grid).performClick()
        return shadowOf(page).nextStartedActivity
    }

    /** The fragment of the given tab class, after switching the pager to it. */
    fun <F : Fragment> tab(activity: AppCompatActivity, cls: Class<F>): F {
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val adapter = pager.adapter as FragmentPagerAdapter
        val position = (0 until adapter.count).first { adapter.getItem(it).javaClass == cls }
        val f = adapter.getItem(position)
        pager.currentItem = position
        shadowOf(android.os.Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return f as F
    }

    fun list(f: Fragment): RecyclerView = f.requireView().findViewById(R.id.recyclerView)

    /** Waits for the list to hold the count and returns it laid out. */
    fun rows(f: Fragment, count: Int): RecyclerView {
        val rv = list(f)
        waitUntil { rv.adapter?.itemCount == count }
        return laidOut(rv)
    }

    fun laidOut(rv: RecyclerView): RecyclerView {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv
    }

    fun row(rv: RecyclerView, position: Int): View = rv.findViewHolderForAdapterPosition(position)!!.itemView

    /** The newest dialog still showing that holds the view (the landing page may show its own too). */
    fun dialogWith(id: Int): View =
        ShadowDialog.getShownDialogs().last { it.isShowing && it.window!!.decorView.findViewById<View>(id) != null }.window!!.decorView

    /** A tap at a person's pace: the rows ignore a tap that follows the list's load too closely. */
    fun click(root: View, id: Int): Boolean {
        Thread.sleep(350)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return root.findViewById<View>(id).performClick()
    }

    /** Waits for a screen to close itself; if it stays, says what it showed instead. */
    fun finished(activity: Activity) {
        try {
            waitUntil { activity.isFinishing }
        } catch (e: AssertionError) {
            val texts = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }
            throw AssertionError("still open; toast ${ShadowToast.getTextOfLatestToast()}, dialogs $texts")
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is android.widget.TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** A day picked on the calendar sheet now showing, as the user's tap reports it to the view's listener. */
    fun pickDay(date: LocalDate) {
        val calendar = dialogWith(R.id.calendarLeave).findViewById<CalendarView>(R.id.calendarLeave)
        val delegate = CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(calendar)
        var cls: Class<*>? = delegate.javaClass
        while (cls != null && cls.declaredFields.none { it.name == "mOnDateChangeListener" }) cls = cls.superclass
        val listener = cls!!.getDeclaredField("mOnDateChangeListener").apply { isAccessible = true }.get(delegate) as CalendarView.OnDateChangeListener
        listener.onSelectedDayChange(calendar, date.year, date.monthValue - 1, date.dayOfMonth)
    }

    /**
     * Chooses "Explore" on the upload sheet and answers the file picker as Android does: a PNG the
     * user picked, handed back as a content Uri. Returns the file's bytes.
     */
    fun pickFile(activity: Activity, name: String): ByteArray {
        click(dialogWith(R.id.btnGallery), R.id.btnGallery)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(activity, "com.solroren.lm.wmsmobile_file", file)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        return file.readBytes()
    }

    companion object {
        const val BUDI = "budi@solroren.example"
        const val BUDI_PASSWORD = "Budi#2024"
    }
}
