package com.solroren.lm.wmsmobile.overtime

import android.view.View
import android.widget.GridView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Feature
import com.solroren.lm.wmsmobile.ui.LandingPageActivity

/** Taps the landing page tile of the given feature number (the number featureClick dispatches on). */
fun tapTile(page: LandingPageActivity, featNum: Int) {
    val view = page.findViewById<GridView>(R.id.grid_request)
    val adapter = view.adapter
    val position = (0 until adapter.count).first { (adapter.getItem(it) as Feature).featNum == featNum }
    adapter.getView(position, null, view).performClick()
}

/** The tab page (0 pending, 1 approved, 2 rejected) of a tabbed list screen. */
fun FragmentActivity.tab(index: Int): Fragment {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    return supportFragmentManager.fragments.filter { it.view != null }[index]
}

/** Switches to a tab the way a swipe does (some tabs load on first showing). */
fun FragmentActivity.showTab(index: Int): Fragment {
    findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem = index
    return tab(index)
}

fun Fragment.rows(): RecyclerView = requireView().findViewById(R.id.recyclerView)

fun Fragment.rowCount(): Int = rows().adapter?.itemCount ?: -1

/** The row view at a position, laid out so its buttons can be clicked. */
fun Fragment.row(position: Int): View {
    val list = rows()
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The pending tab's only row bound again, as a recycled row is, to the rejected tab's only item. */
fun BackendTestBase.pendingRowReboundAsRejected(screen: FragmentActivity): View {
    waitUntil { screen.tab(0).rowCount() == 1 }
    val holder = screen.tab(0).rows().getChildViewHolder(screen.tab(0).row(0))
    val rejected = screen.showTab(2)
    waitUntil { rejected.rowCount() == 1 }
    @Suppress("UNCHECKED_CAST")
    (rejected.rows().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, 0)
    return holder.itemView
}

/** A row button: the adapters ignore taps within 300 ms of the last one (wall clock). */
fun View.tap() {
    Thread.sleep(350)
    performClick()
}

/** The showing dialog that holds the given view (confirm dialogs: btn_yes / btn_no). */
fun dialogWith(id: Int): android.app.Dialog =
    org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

/** Picks a day on the showing bottom-sheet calendar the way a tap does: through its date listener. */
fun pickDate(year: Int, month0: Int, day: Int, id: Int = R.id.calendarBottom) {
    val calendar = dialogWith(id).findViewById<android.widget.CalendarView>(id)
    val delegateField = android.widget.CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }
    val delegate = delegateField.get(calendar)
    var cls: Class<*>? = delegate.javaClass
    var listener: android.widget.CalendarView.OnDateChangeListener? = null
    while (cls != null && listener == null) {
        listener = cls.declaredFields.firstOrNull { it.name == "mOnDateChangeListener" }
            ?.apply { isAccessible = true }?.get(delegate) as android.widget.CalendarView.OnDateChangeListener?
        cls = cls.superclass
    }
    listener!!.onSelectedDayChange(calendar, year, month0, day)
}

/** Sets the showing time sheet (12-hour pickers) and presses its choose button. */
fun pickTime(hour12: Int, minute: Int, pm: Boolean) {
    val sheet = dialogWith(R.id.picker_choose)
    sheet.findViewById<com.shawnlin.numberpicker.NumberPicker>(R.id.picker_daytype).value = if (pm) 1 else 0
    sheet.findViewById<com.shawnlin.numberpicker.NumberPicker>(R.id.picker_hour).value = hour12
    sheet.findViewById<com.shawnlin.numberpicker.NumberPicker>(R.id.picker_minute).value = minute
    sheet.findViewById<View>(R.id.picker_choose).performClick()
}

/** What the backend does when a submission changes: a new child under the user's notifications. */
fun notifySubmission(title: String, type: String) {
    val db = com.google.firebase.database.FirebaseDatabase.getInstance(com.google.firebase.FirebaseApp.getInstance("secondary"))
    val cus = com.solroren.lm.wmsmobile.utilities.PrefsHelperB.getCusId()
    val account = com.solroren.lm.wmsmobile.utilities.PrefsHelperB.accountId
    db.getReference("submission/$cus/$account/notifications").push()
        .setValue(mapOf("title" to title, "type" to type))
}

/** Opens the filter screen a list's sort/filter bar starts, lets [choose] set it, applies and hands the result back. */
fun com.solroren.lm.wmsmobile.BackendTestBase.filter(host: android.app.Activity, list: Fragment, choose: (android.app.Activity) -> Unit) {
    list.requireView().findViewById<View>(R.id.inSortFilter).performClick()
    val started = org.robolectric.Shadows.shadowOf(host).nextStartedActivityForResult
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(started.intent.component!!.className) as Class<android.app.Activity>
    val screen = open(cls, started.intent)
    choose(screen)
    screen.findViewById<View>(R.id.btnApply).performClick()
    val shadow = org.robolectric.Shadows.shadowOf(screen)
    org.robolectric.Shadows.shadowOf(host).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
}

/** Picks an office on the showing location sheet (position 0 is "select from map"). */
fun pickOffice(position: Int) {
    val list = dialogWith(R.id.rv_location).findViewById<RecyclerView>(R.id.rv_location)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 2000)
    list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.dataLayout).performClick()
}

/** Whether a loading dialog (dialog_progress) is showing. */
fun loading(): Boolean =
    org.robolectric.shadows.ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.progressBarText) != null }

/** Selects the list's first two rows (a long press, then a tap) and approves them with the multi-select button. */
fun Fragment.approveFirstTwoRows() {
    row(0).findViewById<View>(R.id.dataLayout).performLongClick()
    row(1).findViewById<View>(R.id.dataLayout).tap()
    requireView().findViewById<View>(R.id.approvedMultiButton).performClick()
    dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
}

/**
 * Taps the chip of the given name on a chip list that takes taps through a RecyclerItemClickListener,
 * handing the chip to that listener. (With more than three types the adapter sizes chips from the list's
 * width, still 0 when they are made here, so a touch at a chip's centre would land on the last chip.)
 */
fun tapChip(list: RecyclerView, name: String) {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 200)
    val position = (0 until list.adapter!!.itemCount).first {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<android.widget.TextView>(R.id.typeName).text.toString() == name
    }
    @Suppress("UNCHECKED_CAST")
    val listeners = RecyclerView::class.java.getDeclaredField("mOnItemTouchListeners").apply { isAccessible = true }.get(list) as List<RecyclerView.OnItemTouchListener>
    listeners.filterIsInstance<com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener>()
        .forEach { it.mListener!!.onItemClick(list.findViewHolderForAdapterPosition(position)!!.itemView, position) }
}

/** What a pull-down does: the refresh spinner shows and the layout's refresh listener runs. */
fun pullDown(swipe: androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
    swipe.isRefreshing = true
    val listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(swipe) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    listener.onRefresh()
}

/**
 * Picks a document of [size] bytes through the gallery button of the showing upload dialog: the file
 * picker the screen started answers with a content uri of the app's FileProvider (with [alsoAsClip], as
 * some pickers do, the same uri also as the result's one clip). (Its bytes are
 * handed to the resolver as a stream: closing a real descriptor stream needs java.io opened to
 * Robolectric on this JDK.)
 */
fun pickDocument(host: android.app.Activity, name: String, size: Int, alsoAsClip: Boolean = false) {
    dialogWith(R.id.btnGallery).findViewById<View>(R.id.btnGallery).performClick()
    val pick = org.robolectric.Shadows.shadowOf(host).nextStartedActivityForResult
    org.junit.Assert.assertEquals(android.content.Intent.ACTION_GET_CONTENT, pick.intent.action)
    val file = java.io.File(host.filesDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }
    val uri = androidx.core.content.FileProvider.getUriForFile(host, "com.solroren.lm.wmsmobile_file", file)
    org.robolectric.Shadows.shadowOf(host.contentResolver).registerInputStream(uri, java.io.ByteArrayInputStream(file.readBytes()))
    val result = android.content.Intent().setData(uri)
    if (alsoAsClip) result.clipData = android.content.ClipData.newRawUri(name, uri)
    org.robolectric.Shadows.shadowOf(host).receiveResult(pick.intent, android.app.Activity.RESULT_OK, result)
}

/** Calls the list's scroll listeners as a drag at its bottom does (every row fits, so it can't scroll further). */
fun reachBottom(list: RecyclerView) {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 40000)
    @Suppress("UNCHECKED_CAST")
    val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners")
        .apply { isAccessible = true }.get(list) as List<RecyclerView.OnScrollListener>
    listeners.toList().forEach { it.onScrolled(list, 0, 10) }
}

/**
 * The tab shows a page of 10; the user reaches its bottom twice before the next page arrives. That
 * page (2 rows) must be added once: 12 rows, not 14 or 16.
 */
fun BackendTestBase.nextPageAddedOnce(tab: Fragment) {
    waitUntil { tab.rowCount() == 10 }
    reachBottom(tab.rows())
    reachBottom(tab.rows())
    waitUntil { tab.rowCount() >= 12 }
    Thread.sleep(500)
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    org.junit.Assert.assertEquals(12, tab.rowCount())
}
