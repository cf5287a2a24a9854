package com.solroren.lm.wmsmobile.ui.task

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model.TaskProjectInfo
import com.solroren.lm.wmsmobile.data.model_payload.DataActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.DataColumn
import com.solroren.lm.wmsmobile.data.model_payload.MoveActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveColumnPayload
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.SimpleItemTouchHelperCallback
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONArray

class TaskBoardActivity : AppCompatActivity(),
    TaskContract.View,
    OnStartDragListener {

    val presenter = TaskPresenter(this)
    private var membersTemp = ArrayList<TaskMember>()

    private var projectId: String? = null

    private var boards: ArrayList<TaskBoard> = ArrayList()
    private var sendProjectName: String = ""
    private var sendProjectCover: String = ""

    private var canScroll = false
    private var fetchScroll = true

    private var mItemTouchHelper: ItemTouchHelper? = null

    private var adapterExpandTask: TaskExpandableAdapter = TaskExpandableAdapter(this, this)

    //dashboard
    private var projectInfoAdapter: TaskProjectInfoAdapter = TaskProjectInfoAdapter()
    private var taskDasboardData: ArrayList<TaskProjectInfo> = ArrayList()

    private lateinit var taskListener: ValueEventListener
    /**
     * Null means no snapshot has arrived yet, which marks the next one as the baseline.
     */
    private var currSnapshots: HashMap<String, *>? = null
    private var taskQuery: Query? = null

    private fun initDashboard() {
        val projectInfoViewPager = findViewById<ViewPager2>(R.id.project_info_view_pager)
        // Turning off clipping lets neighbouring pages draw into the padding, and a limit of 1
        // keeps one page on each side laid out.
        projectInfoViewPager.clipToPadding = false
        projectInfoViewPager.clipChildren = false
        projectInfoViewPager.offscreenPageLimit = 1
        projectInfoViewPager.adapter = projectInfoAdapter
        projectInfoViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val pagerOne = findViewById<View>(R.id.pager_one)
                val pagerTwo = findViewById<View>(R.id.pager_two)
                val pagerThree = findViewById<View>(R.id.pager_three)
                pagerOne.setBackgroundResource(R.drawable.cornerfull_grey6)
                pagerTwo.setBackgroundResource(R.drawable.cornerfull_grey6)
                pagerThree.setBackgroundResource(R.drawable.cornerfull_grey6)

                // Only three indicator dots exist; a position beyond 2 leaves all of them grey.
                when(position){
                    0 -> pagerOne.setBackgroundResource(R.drawable.cornerfull_blue_10dp)
                    1 -> pagerTwo.setBackgroundResource(R.drawable.cornerfull_blue_10dp)
                    2 -> pagerThree.setBackgroundResource(R.drawable.cornerfull_blue_10dp)
                }
            }
        })

        projectInfoAdapter.setOnItemClickListener(object: TaskProjectInfoAdapter.OnItemClickListener{
            override fun onClickSeeAll(view: View, item: TaskProjectInfo, position: Int) {
                // Missing summary counts are passed as 0.
                openTaskSummary(null, sendProjectName, item.summary_item?.total_overdue ?: 0, item.summary_item?.total_untracked ?: 0)
            }
        })

        projectInfoAdapter.setList(taskDasboardData)
    }

    private fun initHeaderName(){
        val textProjectName = findViewById<TextView>(R.id.textProjectName)
        val noImageText = findViewById<TextView>(R.id.noImageText)

        sendProjectName = intent.getStringExtra("projectTitle") ?: ""

        if (title == "" || title == null) {
            noImageText.text = textProjectName.text.take(1).toString().toUpperCase()

        } else {
            textProjectName.text = sendProjectName
            noImageText.text = sendProjectName?.take(1)?.toUpperCase()
        }

        val dateTrial =  intent.getStringExtra("projectColor") ?: ""

        // Color.parseColor throws on a malformed color string, and this call sits outside any try.
        if (dateTrial != "") {
            findViewById<ImageView>(R.id.noImageTaskBg).setBackgroundColor(Color.parseColor(dateTrial))
        } else {
            findViewById<ImageView>(R.id.noImageTaskBg).setBackgroundColor(Color.parseColor("#F9A825"))
        }

        sendProjectCover = intent.getStringExtra("projectImage") ?: ""

        initImageHeader()

        // If the member JSON fails to parse, the exception skips presenter.getListEmployee() as
        // well. Without the extra, membersTemp stays empty because it was cleared first.
        try {
            membersTemp.clear()
            var memberStringFromIntent = intent.getStringExtra("projectMember")
            if (memberStringFromIntent != null) {
                val gson = Gson()
                val listType = object : TypeToken<ArrayList<TaskMember?>?>() {}.type
                var membersTempAtInit: ArrayList<TaskMember> = gson.fromJson(memberStringFromIntent, listType) as ArrayList<TaskMember>
                membersTemp = membersTempAtInit
            }

            presenter.getListEmployee()
        }catch (e: Exception) {
        }

    }

    private fun initImageHeader() {
        try {
            if (sendProjectCover.isNotEmpty()) {

                // Both listener callbacks return false, so Glide still places the drawable into
                // imageTask; they only switch the spinner and the fallback card. CenterCrop runs
                // before RoundedCorners(16), so the corners are rounded on the cropped image.
                val thumbnail = Glide.with(this@TaskBoardActivity).load(sendProjectCover)
                    .apply(RequestOptions()
                        .dontAnimate()
                        .skipMemoryCache(true)
                        .transforms(CenterCrop(), RoundedCorners(16))
                        .priority(Priority.HIGH)
                    )
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<AVLoadingIndicatorView>(R.id.loadImageTask).visibility = View.GONE
                            findViewById<CardView>(R.id.noImageTask).visibility = View.VISIBLE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<AVLoadingIndicatorView>(R.id.loadImageTask).visibility = View.GONE
                            findViewById<CardView>(R.id.noImageTask).visibility = View.GONE
                            return false
                        }

                    }).into(findViewById<ImageView>(R.id.imageTask))

            } else {
                // With no cover URL, the initial-letter card is shown in place of the image.
                findViewById<AVLoadingIndicatorView>(R.id.loadImageTask).visibility = View.GONE
                findViewById<CardView>(R.id.noImageTask).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }

    }

    private fun initRVListView() {
        val listItemRv = findViewById<RecyclerView>(R.id.list_item_rv)
        listItemRv.layoutManager = LinearLayoutManager(applicationContext)
        listItemRv.adapter = adapterExpandTask
        adapterExpandTask.setList(boards)

        adapterExpandTask.setOnItemClickListener(object:
            TaskExpandableAdapter.OnItemClickListener {
            override fun onClickEdit(view: View, item: TaskBoard, position: Int) {
                // Only the exact role string "ADMIN" may edit a board; every other role, including
                // null, gets the toast.
                if(PrefsHelperB.taskProjectRoleTemp == "ADMIN"){
                    openAddEditBoardDialog(item.boardName, item.boardTotal, null, "edit", position)

                } else {
                    showToast(getString(R.string.you_re_not_a_project_admin))

                }

            }

            override fun onClickItemList(
                view: View,
                item: TaskItem,
                position: Int,
                column: Int,
                adapter: TaskExpandableItemAdapter?,
            ) {
                // The tapped view and its adapter are kept so the detail dialog's result can
                // update that row later.
                tempListView = view
                tempAdapterList = adapter
                showTaskDetailDialog(item, column, position)


            }

            override fun onClickLoadList(
                view: View,
                item: TaskItem,
                position: Int,
                column: Int,
                adapter: TaskExpandableItemAdapter?,
            ) {

                tempListView = view
                tempAdapterList = adapter

                // Both scroll flags are cleared before getActivities so that further fetches wait
                // until the load finishes.
                canScroll = false
                fetchScroll = false

                getActivities(column)

            }

            override fun onClickMoreList(
                view: View,
                item: TaskItem,
                position: Int,
                column: Int,
                adapter: TaskExpandableItemAdapter?,
            ) {

                openMoreTask(view, item, position, column)
            }


            // Ranks are 1-based and follow the dragged order; three boards are sent as ranks 1, 2
            // and 3. The token, customer id and project id must be non-null numeric strings, or
            // the `!!` or parseInt throws before anything is sent.
            override fun onDragEnd(view: View, items: List<TaskBoard>, position: Int) {
                var rank = 0
                val payload = ArrayList<DataColumn>()

                items.forEach {
                    rank++
                    payload.add(DataColumn(it.boardId, rank))
                }

                presenter.moveColumn(MoveColumnPayload(
                    PrefsHelperB.token!!,
                    Integer.parseInt(PrefsHelperB.cusId!!),
                    Integer.parseInt(projectId!!),
                    payload
                ))


            }

            override fun onDragEndList(
                item: TaskItem,
                items: List<TaskItem>,
                position: Int,
                column: Int,
            ) {
                // from is looked up in the local boards before they are reordered, and to in the
                // adapter's already reordered list. The local array is moved only when both are
                // found, but the new order is sent to the server either way.
                val from = boards[column].boardItem.indexOf(item)
                val to = items.indexOf(item)

                if(to >= 0 && from >= 0){
                    changeArray(column, from, column, to)
                    changeItemAdapterUI(column, to)

                }

                var rank = 0
                val payload = ArrayList<DataActivityPayload>()
                items.forEach {
                    rank++
                    payload.add(DataActivityPayload(it.taskId, rank))
                }

                presenter.moveActivity(
                    MoveActivityPayload(
                        PrefsHelperB.token!!,
                        Integer.parseInt(PrefsHelperB.cusId!!),
                        boards[column].boardId,
                        item.taskId,
                        payload,
                        Integer.parseInt(projectId!!)
                    )
                )
            }

        })

        // The touch helper is driven by the same adapter that was set on listItemRv, so drag
        // callbacks act on that adapter's data.
        val callback = SimpleItemTouchHelperCallback(adapterExpandTask)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(listItemRv)
    }

    /**
     * The query keeps only the newest child under task/<projectId>, ordered by key, so each
     * snapshot holds at most one entry. The first snapshot is stored as a baseline and never
     * triggers a refresh; only later snapshots that differ from it call refreshData.
     */
    private fun listenTaskFirebase(){
        val firebaseDB = FirebaseApp.getInstance("secondary")

        val taskPath = FirebaseDatabase.getInstance(firebaseDB).getReference("task/$projectId")
        taskQuery = taskPath.orderByKey().limitToLast(1)

        taskListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(dataSnapshot.value != null){
                    val value = dataSnapshot.value as HashMap<String, *>

                    if (currSnapshots == null) {
                        currSnapshots = value
                    } else if (currSnapshots != null && currSnapshots != value) {
                        // a changed snapshot triggers a refresh from its first entry
                        currSnapshots = value
                        val objSnap = JSONArray(currSnapshots?.values).getJSONObject(0)

                        // Any failure in refreshData is swallowed, and currSnapshots has already
                        // been updated, so the same snapshot will not be retried.
                        try {
                            refreshData(objSnap)
                        } catch (e: Exception) {
                            "Exception: $e"
                            "message: ${e.message}"
                        }
                    }

                } else {
                    // An empty task path stores an empty map rather than null, so the next
                    // non-empty snapshot differs from it and triggers a refresh instead of
                    // becoming a new silent baseline.
                    currSnapshots = HashMap<String, Any>()
                }

            }

            override fun onCancelled(error: DatabaseError) {
                error.toException()
            }
        }
        taskQuery?.addValueEventListener(taskListener)

    }

    /**
     * toRow must be a valid index into boards[toColumn].boardItem, or the taskId lookup throws.
     * Every item in the target column is re-ranked from 1, not only the moved one.
     */
    private fun moveActivity(toRow: Int, toColumn: Int) {
        changeItemAdapterUI(toColumn, toRow)

        var rank = 0
        val payload = ArrayList<DataActivityPayload>()
        boards[toColumn].boardItem.forEach {
            rank++
            payload.add(DataActivityPayload(it.taskId, rank))
        }

        presenter.moveActivity(
            MoveActivityPayload(
                PrefsHelperB.token!!,
                Integer.parseInt(PrefsHelperB.cusId!!),
                boards[toColumn].boardId,
                boards[toColumn].boardItem[toRow].taskId,
                payload,
                Integer.parseInt(projectId!!)
            )
        )
    }
}
