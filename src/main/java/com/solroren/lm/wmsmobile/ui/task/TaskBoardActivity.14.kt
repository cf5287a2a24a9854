package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadData
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.woxthebox.draglistview.BoardView
import java.util.Locale

class TaskBoardActivity : AppCompatActivity(), TaskContract.View,
    OnStartDragListener {

    private var canScroll = false
    private var dialogTaskDetail: AlertDialog? = null
    internal var mBoardView: BoardView? = null
    private var selfWorkloadData: TaskWorkloadData? = null
    private var sendDuplicateItem: TaskItem? = null
    private var boards = ArrayList<TaskBoard>()
    private var fetchScroll = true
    private var orderBy = ""
    private var sortOrder = ""
    private var adapterTaskDetail = TaskDetailAdapter(this)

    @SuppressLint("SetTextI18n", "DefaultLocale")
    private fun setSelfWorkload(data: List<TaskWorkloadData>) {
        // Cleared first so a refresh that finds no matching account leaves no stale workload
        // behind; the wrapper is hidden in both fallback branches below.
        selfWorkloadData = null
        PrefsHelperB.accountId?.let { accountId ->
            findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.VISIBLE
            // The stored account id is converted to Int before matching against account_id; the
            // first match wins.
            data.find { workload -> workload.account_id == accountId.toInt() }?.let {
                findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.VISIBLE
                selfWorkloadData = it
                selfWorkloadData?.let { selfWorkloadData ->
                    findViewById<CardView>(R.id.your_task_wrapper_closed).setOnClickListener {
                        findViewById<CardView>(R.id.your_task_wrapper_opened).visibility =
                            View.VISIBLE
                        findViewById<CardView>(R.id.your_task_wrapper_closed).visibility =
                            View.GONE
                    }
                    findViewById<LinearLayout>(R.id.your_task_wrapper_toggle).setOnClickListener {
                        findViewById<CardView>(R.id.your_task_wrapper_closed).visibility =
                            View.VISIBLE
                        findViewById<CardView>(R.id.your_task_wrapper_opened).visibility = View.GONE
                    }

                    // Image assign
                    if (selfWorkloadData.name != "") {
                        findViewById<TextView>(R.id.noImageAssignText).text =
                            selfWorkloadData.name.take(1).uppercase(Locale.getDefault())
                        findViewById<TextView>(R.id.noImageAssignTextOpened).text =
                            selfWorkloadData.name.take(1).uppercase(Locale.getDefault())
                    } else {
                        findViewById<TextView>(R.id.noImageAssignText).text = "N"
                        findViewById<TextView>(R.id.noImageAssignTextOpened).text = "N"
                    }
                    try {
                        if (selfWorkloadData.image.isNotEmpty()) {
                            // The closed and opened cards each get their own load, so either
                            // avatar can fail or succeed on its own. Memory cache is skipped, so
                            // each call fetches or decodes again.
                            Glide.with(this)
                                .load(selfWorkloadData.image)
                                .apply(
                                    RequestOptions()
                                        .circleCrop()
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .priority(Priority.HIGH)
                                )
                                .listener(object : RequestListener<Drawable?> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        isFirstResource: Boolean
                                    ): Boolean {

                                        findViewById<LinearLayout>(R.id.noImageAssign).visibility =
                                            View.VISIBLE
                                        // Returning false lets Glide still apply its own failure
                                        // handling to the target; this listener only toggles the
                                        // initials fallback.
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {

                                        findViewById<LinearLayout>(R.id.noImageAssign).visibility =
                                            View.GONE
                                        // Returning false lets Glide set the drawable on the
                                        // ImageView; the listener only hides the initials.
                                        return false
                                    }
                                })
                                .into(findViewById<ImageView>(R.id.imageAssign))

                            Glide.with(this)
                                .load(selfWorkloadData.image)
                                .apply(
                                    RequestOptions()
                                        .circleCrop()
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .priority(Priority.NORMAL)
                                )
                                .listener(object : RequestListener<Drawable?> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        isFirstResource: Boolean
                                    ): Boolean {

                                        findViewById<LinearLayout>(R.id.noImageAssignOpened).visibility =
                                            View.VISIBLE
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {

                                        findViewById<LinearLayout>(R.id.noImageAssignOpened).visibility =
                                            View.GONE
                                        return false
                                    }
                                })
                                .into(findViewById<ImageView>(R.id.imageAssignOpened))
                        } else {
                            // An empty image path shows the initials on both cards without
                            // starting a request.
                            findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.noImageAssignOpened).visibility =
                                View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // Any exception while starting the loads hides both image views instead of
                        // failing the whole workload section.
                        findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
                        findViewById<ImageView>(R.id.imageAssignOpened).visibility = View.GONE
                    }
                    findViewById<TextView>(R.id.your_task_name).text = selfWorkloadData.name
                    val string = SpannableString(
                        selfWorkloadData.completed.toString() + " / " +
                                (selfWorkloadData.completed + selfWorkloadData.incomplete).toString()
                    )
                    // Only the completed count is coloured green. For completed 3 and incomplete 2
                    // the text is "3 / 5" and the span covers index 0 to 1, just the "3".
                    string.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.green_3)), 0,
                        selfWorkloadData.completed.toString().length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    findViewById<TextView>(R.id.your_task_value).text =
                        string
                    findViewById<TextView>(R.id.your_task_percentage).text =
                        selfWorkloadData.progress.toInt().toString() + "%"
                    findViewById<TextView>(R.id.your_task_name_opened).text =
                        selfWorkloadData.name
                    findViewById<TextView>(R.id.your_task_position_opened).text =
                        selfWorkloadData.position
                    findViewById<TextView>(R.id.your_task_complete_value).text =
                        selfWorkloadData.completed.toString()
                    findViewById<TextView>(R.id.your_task_total_value).text =
                        (selfWorkloadData.completed + selfWorkloadData.incomplete).toString()
                    findViewById<TextView>(R.id.your_task_percentage_value).text =
                        selfWorkloadData.progress.toInt().toString() + "%"

                    // Setup recyclerview
                    val adapter = TaskWorkloadColumnAdapter()
                    findViewById<RecyclerView>(R.id.your_task_column_rv).apply {
                        layoutManager =
                            LinearLayoutManager(
                                this@TaskBoardActivity,
                                RecyclerView.VERTICAL,
                                false
                            )
                        this.adapter = adapter
                    }
                    adapter.setList(selfWorkloadData.columns)
                    adapter.setOnItemClickListener(SelfWorkloadItemClickListener())

                    findViewById<LinearLayout>(R.id.your_task_see_more).apply {
                        setOnClickListener {
                            openTaskSummary(
                                selfWorkloadData.account_id,
                                selfWorkloadData.name,
                                selfWorkloadData.overdue,
                                selfWorkloadData.unschedule
                            )
                        }
                        // The "see more" button is disabled and greyed only when both overdue and
                        // unscheduled are zero; otherwise it is red and opens the summary.
                        if (selfWorkloadData.overdue == 0 && selfWorkloadData.unschedule == 0) {
                            this@TaskBoardActivity.findViewById<TextView>(R.id.your_task_see_more_text).apply {
                                text =
                                    "${getString(R.string.no)} ${getString(R.string.overdue)} (${selfWorkloadData.overdue}) & ${
                                        getString(
                                            R.string.unscheduled
                                        )
                                    } (${selfWorkloadData.unschedule})"
                                setTextColor(resources.getColor(R.color.grey4))
                            }
                            setBackgroundResource(R.drawable.cornerfull_grey2)
                            this@TaskBoardActivity.findViewById<ImageView>(R.id.your_task_see_more_icon)
                                .setBackgroundResource(R.drawable.ic_next_arrow_grey)

                            isEnabled = false
                            // Padding is set again after setBackgroundResource because setting a
                            // background drawable can replace the view's padding with the
                            // drawable's own padding.
                            setPadding(
                                16.toPx,
                                16.toPx,
                                16.toPx,
                                16.toPx,
                            )
                        } else {
                            this@TaskBoardActivity.findViewById<TextView>(R.id.your_task_see_more_text).apply {
                                text =
                                    "${getString(R.string.see)} ${getString(R.string.overdue)} (${selfWorkloadData.overdue}) & ${
                                        getString(
                                            R.string.unscheduled
                                        )
                                    } (${selfWorkloadData.unschedule})"
                                setTextColor(resources.getColor(R.color.red_3))
                            }
                            setBackgroundResource(R.drawable.cornerfull_red3)
                            this@TaskBoardActivity.findViewById<ImageView>(R.id.your_task_see_more_icon)
                                .setBackgroundResource(R.drawable.ic_next_arrow_red)

                            isEnabled = true
                            // Same padding restore as the disabled branch, for the red background.
                            setPadding(
                                16.toPx,
                                16.toPx,
                                16.toPx,
                                16.toPx,
                            )
                        }
                    }
                }
            } ?: run {
                findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.GONE
            }
        } ?: run {
            findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.GONE
        }
    }

    /**
     * Tapping a column cycles its sort through none, ascending, descending and back to none.
     * Tapping a different column restarts at ascending: Title, Title, then Assign gives Title desc
     * and then Assign asc.
     */
    private fun setSorting(title: String, iv: ImageView, v: View) {
        // All sort icons are reset first so only the tapped column can show an arrow.
        setSortingOff(v)
        // Clearing sortOrder here is what makes a new column start at ascending rather than
        // continuing the old column's state.
        if (orderBy != title) {
            sortOrder = ""
        }
        when (sortOrder) {
            "" -> {
                orderBy = title
                sortOrder = "asc"
                iv.setBackgroundResource(R.drawable.ic_arrow_filter_up)
                return
            }
            "asc" -> {
                orderBy = title
                sortOrder = "desc"
                iv.setBackgroundResource(R.drawable.ic_arrow_filter_down)
                return
            }
            "desc" -> {
                // Descending is the last state; clearing orderBy means no column is sorted.
                orderBy = ""
                sortOrder = ""
                iv.setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
                return
            }
        }
    }

    private fun setSortingOff(v: View) {
        v.findViewById<ImageView>(R.id.ivTitleSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivAssignSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivDueDateSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivPrioritySort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivStatusSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivCollaboratorSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
    }

    private fun setStatusBar() {
        val sdkInt = Build.VERSION.SDK_INT
        // API 19 and 20 use the translucent status flag, since a status bar colour cannot be set
        // there.
        if (sdkInt in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdkInt >= 19) {
            window.decorView.systemUiVisibility = 1280
        }
        // From Lollipop the translucent flag is cleared again, because while it is set the status
        // bar colour is not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Does nothing when either the view or the column is null. column must be a valid index into
     * boards.
     */
    private fun setTaskDetail(viewDetail: View?, column: Int?, position: Int) {
        if (viewDetail != null && column != null) {
            viewDetail.findViewById<ViewPager2>(R.id.vp_task_detail).apply {
                // Turning off clipping with one offscreen page lets the neighbouring task pages be
                // drawn into the padding.
                clipToPadding = false
                clipChildren = false
                offscreenPageLimit = 1
                adapter = adapterTaskDetail
            }
            // The list is set before setCurrentItem so the requested position exists in the
            // adapter.
            adapterTaskDetail.setList(boards[column].boardItem)
            // Jumps straight to the tapped task without a page animation.
            viewDetail.findViewById<ViewPager2>(R.id.vp_task_detail)
                .setCurrentItem(position, false)

            viewDetail.findViewById<ViewPager2>(R.id.vp_task_detail).apply {
                registerOnPageChangeCallback(object :
                    ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)

                        // Reaching the last loaded page requests more tasks, but only while fewer
                        // items are loaded than boardTotal and fetchScroll is true.
                        if (boards[column].boardItem.size - 1 == position) {
                            canScroll = boards[column].boardItem.size < boards[column].boardTotal && fetchScroll
                            if (canScroll) {
                                getActivities(column)
                            }
                        }
                    }
                })
                fitsSystemWindows = true
                // Posted so the refresh runs after the pager has been laid out.
                post { adapterTaskDetail.notifyDataSetChanged() }

                adapterTaskDetail.setOnItemClickListener(object :
                    TaskDetailAdapter.OnItemClickListener {
                    override fun onTapSubtask(view: View, item: TaskItem?, position: Int?) {
                        setTaskDetailView(view)
                        setTaskPositionTemp(position)
                    }

                    override fun onTapBack(view: View, item: TaskItem?, position: Int?) {
                        dialogTaskDetail?.dismiss()
                        // Refreshes the board column on close so changes made in the detail pages
                        // show on the board.
                        mBoardView?.run {
                            getAdapter(column)?.notifyDataSetChanged()
                        }
                    }

                    override fun onTapCamera(view: View, item: TaskItem?, position: Int?) {
                        setTaskDetailView(view)
                        setTaskPositionTemp(position)
                    }

                    override fun onTapDuplicate(view: View, item: TaskItem?, position: Int?) {
                        dialogTaskDetail?.dismiss()

                        if (item != null) {
                            // The item is kept in sendDuplicateItem before openDuplicateTask is
                            // called with it; the dialog is dismissed first.
                            sendDuplicateItem = item
                            sendDuplicateItem?.let {
                                openDuplicateTask(it)
                            }
                        }
                    }
                })
            }
            // Opening directly on the last loaded item fetches more at once, since no page change
            // will fire for it. This call does not check boardTotal or fetchScroll.
            if (boards[column].boardItem.size - 1 == position) {
                getActivities(column)
            }
        }
    }


}
