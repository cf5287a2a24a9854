/*
 * Shows one goal, whose id comes from the launching intent: a header with progress, due date and
 * stacked member avatars, then two tabs listing the goal's targets and its activities. onCreate
 * wires the buttons and sends the first requests through TaskPresenter, and the answers come back
 * through the TaskContract.View resolve callbacks, which refill the backing lists and push them
 * into the adapters. Owners and members are fetched by two chained calls: the owner answer
 * switches memberType to MEMBER and requests again, and member entries already listed as owners
 * are dropped. Paging grows a limit by ten when the scroll view hits bottom and asks again from
 * the start, each answer replacing the whole list. Every request needs a non-empty goalId plus a
 * stored token and customer id, otherwise nothing is sent.
 */
package com.solroren.lm.wmsmobile.ui.goal

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.TargetListPayload
import com.solroren.lm.wmsmobile.data.model_payload.TargetTaskPayload
import com.solroren.lm.wmsmobile.data.model_payload.TargetTimelinePayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskGoalDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskGoalUserPayload
import com.solroren.lm.wmsmobile.data.model_response.task.DataGoalList
import com.solroren.lm.wmsmobile.data.model_response.task.DataGoalUser
import com.solroren.lm.wmsmobile.data.model_response.task.DataTargetList
import com.solroren.lm.wmsmobile.data.model_response.task.DataTargetMember
import com.solroren.lm.wmsmobile.data.model_response.task.DataTargetTimeline
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import com.solroren.lm.wmsmobile.data.model_response.task.TargetListResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TargetTaskResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TargetTimelineResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskGoalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskGoalUserResponse
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskMemberAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RoundedBackgroundSpan
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Serves as the presenter's view, so every network answer for this screen lands in one of the
 * resolve methods at the end of this class.
 */
class GoalDetailActivity : AppCompatActivity(), TaskContract.View {

    /**
     * Built as a field initializer with this, so it exists before onCreate sends any request.
     */
    val presenter = TaskPresenter(this)
    /**
     * Stays empty when the intent carries no goalId extra, and each request method then does
     * nothing.
     */
    private var goalId = ""
    private var targetLists = ArrayList<DataTargetList>()
    private var activitiesLists = ArrayList<DataTargetTimeline>()
    /**
     * Either "target" or "activities"; it picks the visible tab and which list the scroll listener
     * pages.
     */
    private var currentTab = "target"
    /**
     * Starts as OWNER; resolveGetGoalUser switches it to MEMBER after the owner answer so the
     * second request fetches plain members.
     */
    private var memberType = "OWNER"
    /**
     * How many items the next request asks for; starts at 10 and each bottom scroll adds 10,
     * always counting from the first item.
     */
    private var limitTarget = 10
    private var limitActivities = 10
    /**
     * Owners from the OWNER answer, kept only to filter those accounts out of the MEMBER answer.
     */
    private var memberLists = ArrayList<DataGoalUser>()

    /**
     * One adapter reused for every opening of the goal member sheet and fed from members.
     */
    private var memberAdapter = TaskMemberAdapter()
    /**
     * Owners followed by members, each group sorted by name, shown in the goal member sheet.
     */
    private var members = ArrayList<TaskMember>()
    private var targetAdapter : TargetListAdapter ?= null
    private var activitiesAdapter : ActivitiesListAdapter ?= null
    private lateinit var bottomMemberTarget: BottomSheetDialog
    private lateinit var bottomMemberDialog: BottomSheetDialog
    /**
     * Any value other than "target" shows the activities tab.
     */
    private fun checkCurrentTab() {
        if(currentTab == "target"){
            setTabActivities(View.GONE)
            setTabTarget(View.VISIBLE)
        }else{
            setTabTarget(View.GONE)
            setTabActivities(View.VISIBLE)
        }
    }

    /**
     * The wrapper and indicator icon follow the given visibility, while the label stays visible
     * and only switches between the brand color and grey.
     */
    private fun setTabTarget(visibility : Int){
        findViewById<LinearLayout>(R.id.targets_tab_wrapper).visibility = visibility
        findViewById<ImageView>(R.id.goal_targets_iv).visibility = visibility
        if(visibility == View.VISIBLE){
            findViewById<TextView>(R.id.goal_targets_tv).setTextColor(resources.getColor(R.color.mainSolroren))
        }else{
            findViewById<TextView>(R.id.goal_targets_tv).setTextColor(resources.getColor(R.color.grey2))
        }
    }

    private fun setTabActivities(visibility : Int){
        findViewById<LinearLayout>(R.id.activities_tab_wrapper).visibility = visibility
        findViewById<ImageView>(R.id.goal_activities_iv).visibility = visibility
        if(visibility == View.VISIBLE){
            findViewById<TextView>(R.id.goal_activities_tv).setTextColor(resources.getColor(R.color.mainSolroren))
        }else{
            findViewById<TextView>(R.id.goal_activities_tv).setTextColor(resources.getColor(R.color.grey2))
        }
    }

    // region METHOD
    private fun getTargets(isScroll : Boolean){
        // The loader is shown only for scroll loads; resolveGetTargetList hides it again whatever
        // the answer.
        if(isScroll){
            findViewById<RelativeLayout>(R.id.load_goal_target_more).visibility = View.VISIBLE
        }
        if(goalId != ""){
            if(PrefsHelperB.token != null && PrefsHelperB.cusId != null){
                // Asks for the first limitTarget targets of this goal, with the same ordering
                // arguments as getActivities and an empty list argument.
                val payload = TargetListPayload(
                    PrefsHelperB.cusId!!.toInt(),
                    goalId,
                    listOf(),
                    limitTarget,
                    "created_at",
                    "desc",
                    PrefsHelperB.token!!
                )
                // The answer arrives in resolveGetTargetList.
                presenter.getTargetList(payload)
            }
        }
    }

    private fun getActivities(isScroll : Boolean){
        if(isScroll){
            // Uses the same loader view as the target tab; resolveGetTargetTimeline hides it.
            findViewById<RelativeLayout>(R.id.load_goal_target_more).visibility = View.VISIBLE
        }
        if(goalId != ""){
            if(PrefsHelperB.token != null && PrefsHelperB.cusId != null){
                val payload = TargetTimelinePayload(
                    PrefsHelperB.cusId!!.toInt(),
                    goalId,
                    listOf(),
                    limitActivities,
                    "created_at",
                    "desc",
                    PrefsHelperB.token!!
                )
                // The answer arrives in resolveGetTargetTimeline.
                presenter.getTargetTimeline(payload)
            }
        }
    }

    private fun getGoalDetail(){
        if(goalId != ""){
            if(PrefsHelperB.token != null && PrefsHelperB.cusId != null){
                val payload = TaskGoalDetailPayload(
                    PrefsHelperB.cusId!!.toInt(),
                    goalId,
                    PrefsHelperB.token!!
                )
                // The answer arrives in resolveGetGoalDetail, which also reveals the scroll view.
                presenter.getGoalDetail(payload)
            }
        }
    }

    /**
     * Runs twice per screen: first with OWNER from onCreate, then with MEMBER from
     * resolveGetGoalUser.
     */
    private fun getGoalOwnerAndMember(){
        if(goalId != ""){
            if(PrefsHelperB.token != null && PrefsHelperB.cusId != null){
                val payload = TaskGoalUserPayload(
                    PrefsHelperB.cusId!!.toInt(),
                    goalId,
                    PrefsHelperB.token!!,
                    memberType
                )
                presenter.getGoalUser(payload)
            }
        }
    }

    /**
     * The row position travels through the presenter so the answer can expand the right target
     * row.
     */
    private fun getTasks(targetId : String, position: Int){
        if(goalId != ""){
            if(PrefsHelperB.token != null && PrefsHelperB.cusId != null){
                val payload = TargetTaskPayload(
                    PrefsHelperB.cusId!!.toInt(),
                    goalId,
                    targetId,
                    PrefsHelperB.token!!
                )
                // The answer and the same position arrive in resolveGetTargetTask.
                presenter.getTargetTask(payload, position)
            }
        }
    }
    // endregion

    // region SETUP UI
    @SuppressLint("UseCompatLoadingForDrawables", "SimpleDateFormat", "SetTextI18n")
    private fun setDetail(data : DataGoalList){
        findViewById<TextView>(R.id.goal_title).text = data.title
        // Progress is truncated, not rounded: 99.9 shows as 99%.
        findViewById<TextView>(R.id.goal_percentage).text = data.progress.toInt().toString() + "%"
        findViewById<TextView>(R.id.goal_desc_text).text = if(data.description != "")
            data.description else getString(R.string.no_description)

        // The tint uses the truncated value: 100 or more is green, 50 to 99 yellow, anything lower
        // red, so 49.9 becomes 49 and shows red.
        when {
            data.progress.toInt() >= 100 -> {
                findViewById<ProgressBar>(R.id.goal_progress).progressTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.green_3))
            }
            data.progress.toInt() in 50..99 -> {
                findViewById<ProgressBar>(R.id.goal_progress).progressTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.yellow_stroke))
            }
            else -> {
                findViewById<ProgressBar>(R.id.goal_progress).progressTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.red_2))
            }
        }
        findViewById<ProgressBar>(R.id.goal_progress).progress = data.progress.toInt()
        // Completed over total targets, for example 3 of 5 shows "3/5".
        findViewById<TextView>(R.id.goal_target_value).text = data.total_complete_target.toString() + "/" + data.total_target.toString()

        // PUBLIC goals get a group icon after the title; every other type gets a lock icon.
        if(data.type == "PUBLIC"){
            findViewById<TextView>(R.id.goal_title).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_group_green_14dp, 0);
        }else{
            findViewById<TextView>(R.id.goal_title).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_lock_green_14dp, 0);
        }
        setTargetCount(data.total_target)
        setActivitiesCount(data.total_activities)
        // A non-empty end date is reformatted as day, short month and year in the app's language;
        // a null or empty one shows the no-due-date text, and a null parse result leaves the old
        // text.
        if(data.end_date != null && data.end_date != ""){
            val simpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            val dateTemp = simpleDateFormat.parse(data.end_date)
            if(dateTemp!= null){
                // The output locale comes from AppInfo.getLanguage rather than the device default.
                val date =
                    SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this)))
                val formattedDate = date.format(dateTemp)
                findViewById<TextView>(R.id.goal_due_date).text = formattedDate
            }
        }else{
            findViewById<TextView>(R.id.goal_due_date).text = getString(R.string.no_due_date)
        }

        // The stack is shown when the goal has any owners or members. If both lists are
        // empty, the "no member" view is shown instead.
        if(data.members.isNotEmpty() || data.owners.isNotEmpty()){
            findViewById<RecyclerView>(R.id.goal_member_rv).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.goal_no_member).visibility = View.GONE
            val dataTemp = ArrayList<DetailMember>()
            val tempMember = ArrayList<DetailMember>()
            val tempOwner = ArrayList<DetailMember>()
            // Members and owners are copied into DetailMember the same way; zeros and an empty
            // string fill the fields the source items do not have.
            data.members.forEach{
                tempMember.add(
                    DetailMember(
                        it.account_id,
                        0,
                        it.created_at,
                        it.created_by,
                        0,
                        0,
                        "",
                        it.created_by_image,
                        it.created_by_name
                    )
                )
            }

            data.owners.forEach{
                tempOwner.add(
                    DetailMember(
                        it.account_id,
                        0,
                        it.created_at,
                        it.created_by,
                        0,
                        0,
                        "",
                        it.created_by_image,
                        it.created_by_name
                    )
                )
            }

            // Sorting is by lower-cased u_name; the size check only skips lists of zero or one
            // entry.
            if(tempOwner.size > 1){
                tempOwner.sortBy{it.u_name.lowercase(Locale.getDefault())}
            }

            // Owners go in first, members after them.
            tempOwner.forEach{
                dataTemp.add(it)
            }

            if(tempMember.size > 1){
                tempMember.sortBy{it.u_name.lowercase(Locale.getDefault())}
            }

            tempMember.forEach{
                dataTemp.add(it)
            }

            // Reversing plus reverseLayout puts the first entries at the left. With seven entries
            // A to G, the reversed list is G to A, takeLast(5) keeps E, D, C, B, A, and the
            // reversed layout draws them left to right as A to E.
            dataTemp.reverse()
            // The adapter also receives the full count and 5, while its list holds at most five
            // entries.
            val adapter = StackMemberAdapter(if(dataTemp.size >= 5) dataTemp.takeLast(5) else dataTemp,dataTemp.size,5)
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // reverseLayout places position 0 at the end edge; stackFromEnd anchors the row to
            // that edge.
            layoutManager.reverseLayout = true
            layoutManager.stackFromEnd = true
            findViewById<RecyclerView>(R.id.goal_member_rv).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.goal_member_rv).adapter = adapter

        }else{
            findViewById<LinearLayout>(R.id.goal_no_member).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.goal_member_rv).visibility = View.GONE
        }
    }

    private fun setStatusBar() {
        // On API 19 and 20 the status bar is made translucent; from 19 the layout is drawn behind
        // it; from 21 the translucent flag is dropped in favor of a transparent status bar color.
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }
    // endregion

    // region SETUP BUTTON
    private fun initButtons(){
        // Back simply closes the screen.
        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // Tab clicks only switch visibility; both lists are already loaded from onCreate.
        findViewById<LinearLayout>(R.id.goal_targets_tab).setOnClickListener {
            currentTab = "target"
            checkCurrentTab()
        }

        findViewById<LinearLayout>(R.id.goal_activities_tab).setOnClickListener {
            currentTab = "activities"
            checkCurrentTab()
        }

        findViewById<LinearLayout>(R.id.goal_member_btn).setOnClickListener {
            showMemberGoal()
        }

        // Paging only asks for more when the current list is full. With limit 10 and 10 targets, a
        // bottom scroll raises the limit to 20 and reloads; if only 14 come back, 14 is below 20
        // and further scrolls send nothing.
        findViewById<NestedScrollView>(R.id.goal_nsw).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
            // Load the next page once scrolled to the bottom
            if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {

                if(currentTab == "target"){
                    if(targetLists.size >= limitTarget){
                        limitTarget += 10
                        getTargets(true)
                    }
                }else{
                    if(activitiesLists.size >= limitActivities){
                        limitActivities += 10
                        getActivities(true)
                    }
                }
            }

        })
    }
    // endregion

    // region SETUP RECYCLERVIEW TARGET
    private fun initRVTarget(){
        findViewById<RecyclerView>(R.id.targets_rv).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        targetAdapter = TargetListAdapter()
        // Plain row clicks do nothing; only the member and task buttons react.
        targetAdapter?.setOnItemClickListener(object : TargetListAdapter.OnItemClickListener{
            override fun onClickItem(view: View, item: DataTargetList, position: Int) {

            }

            override fun onClickMember(view: View, item: DataTargetList, position: Int) {
                showMemberTarget(item.members)
            }

            // isTaskShow acts as a toggle: "close" marks the row as loading in the adapter and
            // fetches its tasks, "open" collapses it without a request, and any other value is
            // ignored.
            override fun onClickTask(view: View, item: DataTargetList, position: Int) {
                if(item.isTaskShow == "close"){
                    targetAdapter?.loadTasks(position)
                    getTasks(item.id, position)
                }else if(item.isTaskShow == "open"){
                    targetAdapter?.closeTasks(position)
                }

            }

        })

        findViewById<RecyclerView>(R.id.targets_rv).adapter = targetAdapter
        // The adapter gets the same targetLists instance that resolveGetTargetList later clears,
        // refills and passes again.
        targetAdapter?.setList(targetLists)


    }

    /**
     * For a label of length 7 and count 12 the text is the label, four spaces, "12" and two
     * spaces. The badge span starts at index 9, covering the last two spaces before the count plus
     * the trailing ones, and the 0.88 size span starts one index earlier. A count of zero or less
     * shows the bare label.
     */
    private fun setTargetCount(count : Int){
        if(count > 0){
            val s = SpannableString(getString(R.string.targets) + "    " + count + "  ")
            val drawableRp = RoundedBackgroundSpan(this, R.color.red)
            s.setSpan(drawableRp, getString(R.string.targets).length + 2, s.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            s.setSpan(RelativeSizeSpan(0.88f), getString(R.string.targets).length + 1, s.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            findViewById<TextView>(R.id.goal_targets_tv).text = s
        }else{
            val s = SpannableString(getString(R.string.targets))
            findViewById<TextView>(R.id.goal_targets_tv).text = s
        }
    }
    // endregion

    // region SETUP RECYCLERVIEW ACTIVITIES
    private fun initRVActivities(){
        findViewById<RecyclerView>(R.id.activities_rv).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        activitiesAdapter = ActivitiesListAdapter()
        // Activity rows ignore clicks.
        activitiesAdapter?.setOnItemClickListener(object : ActivitiesListAdapter.OnItemClickListener{
            override fun onClickItem(view: View, item: DataTargetTimeline, position: Int) {

            }

        })

        findViewById<RecyclerView>(R.id.activities_rv).adapter = activitiesAdapter
        // The adapter shares activitiesLists with resolveGetTargetTimeline, which clears and
        // refills it.
        activitiesAdapter?.setList(activitiesLists)


    }

    /**
     * Builds the activities label with the same layout and badge offsets as setTargetCount.
     */
    private fun setActivitiesCount(count : Int){
        if(count > 0){
            val s = SpannableString(getString(R.string.activities) + "    " + count + "  ")
            val drawableRp = RoundedBackgroundSpan(this, R.color.red)
            s.setSpan(drawableRp, getString(R.string.activities).length + 2, s.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            s.setSpan(RelativeSizeSpan(0.88f), getString(R.string.activities).length + 1, s.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            findViewById<TextView>(R.id.goal_activities_tv).text = s
        }else{
            val s = SpannableString(getString(R.string.activities))
            findViewById<TextView>(R.id.goal_activities_tv).text = s
        }
    }
    // endregion

    // region DIALOG MEMBER GOAL
    private fun showMemberGoal(){
        // A new sheet is built on every click, but it reuses memberAdapter and the members list.
        // If opened before both user answers arrive, it shows only the entries received so far.
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomMemberDialog = BottomSheetDialog(view.context)
        bottomMemberDialog.setContentView(view)
        bottomMemberDialog.show()
        bottomMemberDialog.setCanceledOnTouchOutside(true)
        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = memberAdapter
        // Passes null as the adapter's second argument.
        memberAdapter.setList(members, null)
        // Both handlers are empty, so rows in this sheet do not respond to clicks.
        memberAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener{
            override fun onClickItem(view: View, itemMember: TaskMember, position: Int) {

            }

            override fun onClickMore(view: View, itemMember: TaskMember, position: Int) {

            }

        })
        view.findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(memberAdapter.getPositionSelected())
        // The search field of the shared dialog layout is hidden because this sheet only lists
        // names.
        view.findViewById<EditText>(R.id.search_text).visibility = View.GONE
    }

    /**
     * Unlike the goal sheet, this one uses a fresh adapter each time, built from the clicked
     * target's members.
     */
    private fun showMemberTarget(targetMember : List<DataTargetMember>){
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomMemberTarget = BottomSheetDialog(view.context)
        bottomMemberTarget.setContentView(view)
        bottomMemberTarget.show()
        bottomMemberTarget.setCanceledOnTouchOutside(true)
        val taskMemberAdapter  = TaskMemberAdapter()
        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = taskMemberAdapter
        val tempMember = ArrayList<TaskMember>()
        if(targetMember.isNotEmpty()){
            targetMember.forEach{
                // Only account id, name and image are carried over; the other text fields are
                // empty and every flag is false.
                tempMember.add(TaskMember(it.account_id, it.created_by_name, "", it.created_by_image, "", false, false, false))
            }
        }
        taskMemberAdapter.setList(tempMember, null)
        taskMemberAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener{
            override fun onClickItem(view: View, itemMember: TaskMember, position: Int) {

            }

            override fun onClickMore(view: View, itemMember: TaskMember, position: Int) {

            }

        })
        // Scrolls to whatever position the adapter reports as selected.
        view.findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(taskMemberAdapter.getPositionSelected())
        view.findViewById<EditText>(R.id.search_text).visibility = View.GONE
    }
    // endregion

    // region LIFECYCLE
    override fun onCreate(savedInstanceState: Bundle?) {
        // setStatusBar runs before setContentView; buttons and tab state need the inflated layout,
        // and each list's adapter is created before that list's first request is sent.
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_goal_detail)

        // A missing extra gives an empty id, which stops every request.
        goalId = intent.getStringExtra("goalId") ?: ""
        initButtons()
        checkCurrentTab()
        getGoalDetail()
        getGoalOwnerAndMember()
        initRVTarget()
        getTargets(false)
        initRVActivities()
        getActivities(false)
    }
    // endregion

    // region PRESENTER
    override fun resolveGetGoalDetail(response: TaskGoalDetailResponse) {
        if (response.response_code == 200){
            findViewById<NestedScrollView>(R.id.goal_nsw).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.load_goal_target).visibility = View.GONE
            setDetail(response.data)
        }
    }

    /**
     * The OWNER answer clears both lists, stores the owners and adds them sorted; the MEMBER
     * answer adds sorted members not already owners. With owner 1 and members 1 and 2, the sheet
     * lists owner 1, then member 2.
     */
    override fun resolveGetGoalUser(response: TaskGoalUserResponse) {
        if(response.response_code == 200){
            // Clearing happens only on the owner pass, so the member pass appends after the
            // owners.
            if(memberType == "OWNER"){
                members.clear()
                memberLists.clear()
            }
            if (response.data.isNotEmpty()) {
                val temp = ArrayList<TaskMember>()
                response.data.forEach { user ->
                    if(memberType == "OWNER"){
                        memberLists.add(user)
                        temp.add(TaskMember(user.account_id,user.created_by_name,"",user.created_by_image,memberType, false, false, false))
                    }else{
                        // Skip members that are already listed as owners
                        val check = memberLists.mapNotNull { members ->
                            members.takeIf { members.account_id == user.account_id }
                        }
                        if (check.isEmpty()) temp.add(TaskMember(user.account_id,user.created_by_name,"",user.created_by_image,memberType, false, false, false))
                    }
                }
                if(temp.size > 1){
                    temp.sortBy { it.memberName.lowercase(Locale.getDefault()) }
                }
                temp.forEach {
                    members.add(it)
                }
            }

            // Chains the member request; a non-200 owner answer ends the chain, so no members are
            // fetched.
            if(memberType == "OWNER"){
                memberType = "MEMBER"
                getGoalOwnerAndMember()
            }
        }
    }

    override fun resolveGetTargetList(response: TargetListResponse) {
        // The paging loader is hidden before the code check, so it disappears even when the call
        // fails.
        findViewById<RelativeLayout>(R.id.load_goal_target_more).visibility = View.GONE
        if(response.response_code == 200){
            // Each answer replaces the whole list, because paging re-requests everything up to the
            // limit.
            targetLists.clear()
            if(response.data != null){
                if(response.data.isNotEmpty()){
                    findViewById<LinearLayout>(R.id.tvNoDataTarget).visibility = View.GONE
                    response.data.forEach{
                        // Every target is reset to closed, so a reload collapses any expanded task
                        // rows.
                        it.isTaskShow = "close"
                        targetLists.add(it)
                    }
                }else{
                    // Null or empty data shows the no-data view, while the cleared list is still
                    // handed to the adapter.
                    findViewById<LinearLayout>(R.id.tvNoDataTarget).visibility = View.VISIBLE
                }
            }else{
                findViewById<LinearLayout>(R.id.tvNoDataTarget).visibility = View.VISIBLE
            }
            targetAdapter?.setList(targetLists)
        }
    }

    override fun resolveGetTargetTimeline(response: TargetTimelineResponse) {
        // Mirrors resolveGetTargetList; an empty result also hides the card around the activities
        // list.
        findViewById<RelativeLayout>(R.id.load_goal_target_more).visibility = View.GONE
        if(response.response_code == 200){
            activitiesLists.clear()
            if(response.data != null){
                if(response.data.isNotEmpty()){
                    findViewById<LinearLayout>(R.id.tvNoDataActivities).visibility = View.GONE
                    findViewById<CardView>(R.id.activities_rv_wrapper).visibility = View.VISIBLE
                    response.data.forEach{
                        activitiesLists.add(it)
                    }
                }else{
                    findViewById<LinearLayout>(R.id.tvNoDataActivities).visibility = View.VISIBLE
                    findViewById<CardView>(R.id.activities_rv_wrapper).visibility = View.GONE
                }
            }else{
                findViewById<LinearLayout>(R.id.tvNoDataActivities).visibility = View.VISIBLE
                findViewById<CardView>(R.id.activities_rv_wrapper).visibility = View.GONE
            }
            activitiesAdapter?.setList(activitiesLists)
        }
    }

    override fun resolveGetTargetTask(response: TargetTaskResponse, position: Int) {
        if(response.response_code == 200){
            // Only a 200 answer expands the row; otherwise it stays in the loading state that
            // loadTasks put it in.
            targetAdapter?.openTasks(response.data, position)
        }
    }
    // endregion
}
