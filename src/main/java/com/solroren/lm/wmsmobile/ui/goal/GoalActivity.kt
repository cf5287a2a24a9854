/*
 * Shows a sortable, growing list of goals and opens a goal's detail screen when one is tapped.
 * Every load builds a TaskGoalListPayload from the stored token and cusId plus the current limit,
 * sort and sortDir, and hands it to TaskPresenter. The result comes back through
 * resolveGetGoalList, which replaces the whole list. Scrolling to the bottom raises limit by 10
 * and asks again for everything up to the new limit rather than for a separate page. Choosing an
 * option in the sort sheet changes sort and sortDir, resets limit to 10 and reloads with a
 * full-screen loader.
 */
package com.solroren.lm.wmsmobile.ui.goal

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.TaskGoalListPayload
import com.solroren.lm.wmsmobile.data.model_response.task.DataGoalList
import com.solroren.lm.wmsmobile.data.model_response.task.TaskGoalListResponse
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.activity_goal.*
import kotlinx.android.synthetic.main.dialog_goal_sort.view.*

class GoalActivity : AppCompatActivity(), TaskContract.View {
    // The activity passes itself as the TaskContract.View, so goal list results come back through
    // resolveGetGoalList.
    val presenter = TaskPresenter(this)

    private var goalLists = arrayListOf<DataGoalList>()
    private var goalAdapter : GoalListAdapter? = null

    // The total number of goals requested, not a page size; it grows in steps of 10 while
    // scrolling and returns to 10 when the sort changes.
    private var limit : Int = 10
    // These defaults match the updated_at option in the sort sheet, so its check mark shows the
    // first time the sheet opens.
    private var sort : String = "updated_at"
    private var sortDir : String = "desc"
    private lateinit var bottomSheetDialog : BottomSheetDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBar()
        setContentView(R.layout.activity_goal)

        initRecyclerView()
        initButtons()
    }

    override fun onResume() {
        super.onResume()
        // This reloads on every return to the screen with the current limit and sort, so changes
        // made in the detail screen appear when the user comes back.
        refreshList(isChange = false, isScroll = false)
    }

    private fun initRecyclerView(){
        rv_goals.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        goalAdapter = GoalListAdapter()
        goalAdapter?.setOnItemClickListener(object : GoalListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataGoalList, position: Int) {
                startActivity(Intent(applicationContext, GoalDetailActivity::class.java).apply {
                    putExtra("goalId", item.id)
                })
            }
        })
        rv_goals.adapter = goalAdapter
        goalAdapter?.setList(goalLists)
        rv_goals.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Reached the bottom with a full page loaded: request the next page
                if(!recyclerView.canScrollVertically(1)){
                    // The list fills limit only if the last reply held a full batch. For example,
                    // 10 goals with limit 10 raises limit to 20 and loads again. After that, 10 <
                    // 20 stops repeated scroll events from sending more requests until a larger
                    // reply arrives. A reply of 7 goals means nothing more is loaded.
                    if(goalLists.size >= limit){
                        limit += 10
                        refreshList(isChange = false, isScroll = true)
                    }
                }
            }
        })
    }
    private fun initButtons(){
        iv_back.setOnClickListener { finish() }
        filter_goal_btn.setOnClickListener {
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_goal_sort, null)
            setSortGoal(dialogView)
            // A new sheet is built on each tap, after setSortGoal has wired the option buttons, so
            // bottomSheetDialog is always set before any option calls the no-argument refreshList
            // that dismisses it.
            bottomSheetDialog = BottomSheetDialog(dialogView.context)
            bottomSheetDialog.setContentView(dialogView)
            bottomSheetDialog.show()
        }
    }
    private fun refreshList(isChange: Boolean, isScroll: Boolean){

        // A sort change hides the current rows and the empty message behind the main loader; a
        // scroll load keeps the rows visible and shows only the bottom loader.
        if(isChange){
            rv_goals.visibility = View.GONE
            tvNoData.visibility = View.GONE
            load_goal_list.visibility = View.VISIBLE
        }
        if(isScroll) {
            load_goal_list_more.visibility = View.VISIBLE
        }
        // Without both a token and a cusId no request is sent, and the loaders shown above are not
        // hidden here.
        val token = PrefsHelperB.token ?: return
        val id = PrefsHelperB.cusId?.toInt() ?: return
        val payload = TaskGoalListPayload(id, listOf(), limit, sort, sortDir, token)
        presenter.getGoalList(payload)

    }
    private fun setSortGoal(view : View?){
        if(view != null){
            checkSelectedView(view)
            view.btnUpdated.setOnClickListener {
                sort = "updated_at"
                sortDir = "desc"
                refreshList()
            }
            view.btnName.setOnClickListener {
                sort = "title"
                sortDir = "asc"
                refreshList()
            }
            view.btnDueDateAZ.setOnClickListener {
                sort = "end_date"
                sortDir = "asc"
                refreshList()
            }
            view.btnDueDateZA.setOnClickListener {
                sort = "end_date"
                sortDir = "desc"
                refreshList()
            }
            view.btnProgressAZ.setOnClickListener {
                sort = "progress"
                sortDir = "asc"
                refreshList()
            }
            view.btnProgressZA.setOnClickListener {
                sort = "progress"
                sortDir = "desc"
                refreshList()
            }
        }
    }

    // All six check marks are hidden first, and then at most one is shown for the current sort.
    // updated_at and title ignore sortDir, while progress and end_date choose the mark by
    // direction.
    private fun checkSelectedView(view : View?){
        if(view != null){
            view.findViewById<ImageView>(R.id.checkUpdated).visibility = View.GONE
            view.findViewById<ImageView>(R.id.checkName).visibility = View.GONE
            view.findViewById<ImageView>(R.id.checkDueDateAZ).visibility = View.GONE
            view.findViewById<ImageView>(R.id.checkDueDateZA).visibility = View.GONE
            view.findViewById<ImageView>(R.id.checkProgressAZ).visibility = View.GONE
            view.findViewById<ImageView>(R.id.checkProgressZA).visibility = View.GONE
            when(sort){
                "updated_at" -> {
                    view.findViewById<ImageView>(R.id.checkUpdated).visibility = View.VISIBLE
                }
                "title" -> {
                    view.findViewById<ImageView>(R.id.checkName).visibility = View.VISIBLE
                }
                "progress" -> {
                    if(sortDir == "asc"){
                        view.findViewById<ImageView>(R.id.checkProgressAZ).visibility = View.VISIBLE
                    }else if(sortDir == "desc"){
                        view.findViewById<ImageView>(R.id.checkProgressZA).visibility = View.VISIBLE
                    }
                }
                "end_date" -> {
                    if(sortDir == "asc"){
                        view.findViewById<ImageView>(R.id.checkDueDateAZ).visibility = View.VISIBLE
                    }else if(sortDir == "desc"){
                        view.findViewById<ImageView>(R.id.checkDueDateZA).visibility = View.VISIBLE
                    }
                }
            }
        }
    }
    // Reloads from the first page after a new sort order is picked
   private fun refreshList(){
        // Limit goes back to one batch, because a new order makes goals loaded beyond the first 10
        // irrelevant.
        limit = 10
        bottomSheetDialog.dismiss()
        refreshList(isChange = true, isScroll = false)
    }

    override fun resolveGetGoalList(response: TaskGoalListResponse) {
        rv_goals.visibility = View.VISIBLE
        load_goal_list.visibility = View.GONE
        load_goal_list_more.visibility = View.GONE
        // A missing code counts as 0 and is handled like any non-200 code: the loaders are hidden
        // but the current rows and empty message stay as they are.
        val code = response.response_code ?: 0
        if(code == 200){
            // Each reply holds every goal up to limit, so the list is cleared and refilled rather
            // than appended to. This avoids duplicating the goals already shown.
            goalLists.clear()
            val list = response.data
            if(list != null){
                if(list.isNotEmpty()){
                    tvNoData.visibility = View.GONE
                    list.forEach {
                        goalLists.add(it)
                    }
                }else{
                    tvNoData.visibility = View.VISIBLE
                }
            }else{
                tvNoData.visibility = View.VISIBLE
            }
            goalAdapter?.setList(goalLists)
        }
    }

    private fun setStatusBar() {
        // On the KitKat versions the status bar is made translucent. The layout flags below then
        // let the content draw beneath it.
        if (Build.VERSION.SDK_INT in (Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH)) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // From Lollipop on, the translucent flag is dropped in favour of a transparent status bar
        // colour, which keeps the same edge-to-edge look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            this.window.statusBarColor = Color.TRANSPARENT
        }
    }
}
