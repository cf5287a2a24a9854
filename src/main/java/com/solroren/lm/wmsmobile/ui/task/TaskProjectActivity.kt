/*
 * Shows the user's task projects and lets them switch between all projects and favourites with
 * tabs, and between a list and a two-column grid. Both views read the same projects list. Loading
 * is paged through limit: "cleared" resets it to 20, "scrolled" adds 20 and "current" keeps it.
 * resolveGetProject then replaces the whole list with the answer. Filter choices go to
 * TaskProjectFilterActivity and come back as intent extras, then become the GetProjectFilters that
 * every later request carries. Adding a project keeps its privacy and template choice in
 * sendPrivacy and sendTemplateId until submit, and a successful add or favourite toggle reloads
 * the list.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model.TaskProject
import com.solroren.lm.wmsmobile.data.model_payload.AddProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.FavoriteProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectFilters
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataOwnerList
import com.solroren.lm.wmsmobile.data.model_response.task.DataProjectList
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetTemplateListResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskTemplateData
import com.solroren.lm.wmsmobile.ui.adapter.TaskProjectAdapter
import com.solroren.lm.wmsmobile.ui.adapter.TaskProjectGridAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.wang.avi.AVLoadingIndicatorView

/**
 * The project list and the entry to task management: all projects or the favourites, as a list
 * or a grid; filters them, marks favourites, adds a project from a template and opens a
 * project's board.
 */
class TaskProjectActivity : AppCompatActivity(), TaskContract.View {

    /**
     * Results come back through the resolve* callbacks below, and onDestroy hands the presenter
     * its own onDestroy before the activity's.
     */
    private val presenter: TaskPresenter = TaskPresenter(this)

    // read by TaskTemplateItemSelectedListener
    internal var templates: List<TaskTemplateData> = listOf()
    /**
     * 0 means no template is chosen, and submit then sends null; openAddProject resets it to 0
     * each time the dialog opens.
     */
    internal var sendTemplateId: Int = 0

    /**
     * Adapters hold this same ArrayList, so resolveGetProject clears and refills it in place
     * rather than assigning a new list, which would leave the adapter showing stale items.
     */
    private var projects = ArrayList<TaskProject>()
    /**
     * The selected tab position: 0 for all projects, 1 for favourites; it is sent with each
     * request and checked against the answer.
     */
    private var favorite = 0
    /**
     * The number of projects requested. Two scroll loads take it from 20 to 60, and a refresh or a
     * tab change puts it back to 20.
     */
    private var limit = 20
    private var isGrid = false
    private var isNavigation = false
    private var dialogAvi: AlertDialog? = null
    private var dialogAddProject: AlertDialog? = null
    /**
     * Either "PUBLIC" or "PRIVATE", set by the add dialog's two option wrappers.
     */
    private var sendPrivacy = "PUBLIC"

    // the filter screen's choices and the lists it offers
    private var filter: GetProjectFilters? = null
    /**
     * Options offered on the filter screen; each successful response replaces them only when it
     * carries the list.
     */
    private var projectList: List<DataProjectList> = listOf()
    private var ownerList: List<DataOwnerList> = listOf()
    /**
     * Sent back to the filter screen on the next open so it shows the current selection.
     */
    private var filterProjectIds = ArrayList<Int>()
    private var filterOwnerIds = ArrayList<Int>()
    private var filterPrivacy = ArrayList<String>()
    private var filterSearchProject = ""
    private var filterSearchOwner = ""
    /**
     * Decides whether filter is built at all and whether filterProjectSign is shown.
     */
    private var isFiltered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_project)
        isNavigation = intent.getBooleanExtra("isNavigation", false)

        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<RelativeLayout>(R.id.addProject).setOnClickListener { openAddProject() }
        findViewById<RelativeLayout>(R.id.btnFilterProject).setOnClickListener { openFilter() }
        findViewById<RelativeLayout>(R.id.btnViewMode).setOnClickListener {
            // The mode toggle rebuilds the adapter over the already loaded projects, so no request
            // is made.
            isGrid = !isGrid
            setAdapter()
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeProject).setOnRefreshListener { getProject("cleared") }

        val tabs = findViewById<TabLayout>(R.id.tabProject)
        // The tabs are added before the listener is registered, so selecting the first tab on
        // creation triggers no load; the first load comes from onResume.
        tabs.addTab(tabs.newTab().setText(getString(R.string.task_all_projects)))
        tabs.addTab(tabs.newTab().setText(getString(R.string.task_favourites)))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab position becomes the favourite flag directly, and a tab change starts
                // again from a first page of 20.
                favorite = tab.position
                getProject("cleared")
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        val rv = findViewById<RecyclerView>(R.id.rvProject)
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // More are asked for only when the last page came back full.
                if (!recyclerView.canScrollVertically(1) && projects.size >= limit) {
                    // canScrollVertically(1) is false at the bottom. With 20 loaded and limit 20
                    // this asks for 40; an answer of 35 then fails the size check and stops
                    // further paging.
                    getProject("scrolled")
                }
            }
        })
        setAdapter()
        // Templates arrive asynchronously; an add dialog opened before the answer lists only the
        // hint.
        presenter.getTemplateList()
    }

    override fun onResume() {
        super.onResume()
        // The board may have renamed, emptied or deleted a project.
        getProject("current")
    }

    override fun onBackPressed() {
        // Back closes an open add dialog first, without leaving the screen.
        if (dialogAddProject?.isShowing == true) {
            dialogAddProject?.dismiss()
            return
        }
        super.onBackPressed()
        // A zero animation here matches openBoard and openFilter.
        overridePendingTransition(0, 0)
    }

    private fun getProject(type: String) {
        when (type) {
            "cleared" -> limit = 20
            "scrolled" -> limit += 20
        }
        // The boolean is false only for scroll loads; favorite and limit go with every request, as
        // does filter, which is null when no filter is applied.
        presenter.getProject(type != "scrolled", filter, favorite, limit, null)
    }

    /**
     * Each call builds a new adapter over projects; only the grid adapter offers the favourite
     * toggle.
     */
    private fun setAdapter() {
        val rv = findViewById<RecyclerView>(R.id.rvProject)
        if (isGrid) {
            rv.layoutManager = GridLayoutManager(this, 2)
            val adapter = TaskProjectGridAdapter(this, projects)
            adapter.setOnItemClickListener(object : TaskProjectGridAdapter.OnItemClickListener {
                override fun onClickItem(view: View, item: TaskProject) {
                    openBoard(item)
                }

                override fun onClickFavorite(view: View, item: TaskProject) {
                    // Needs a stored token, since !! throws when getToken returns null.
                    presenter.favoriteProject(FavoriteProjectPayload(item.projectId, PrefsHelperB.getToken()!!))
                }
            })
            rv.adapter = adapter
        } else {
            rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            val adapter = TaskProjectAdapter(projects)
            adapter.setOnItemClickListener(object : TaskProjectAdapter.OnItemClickListener {
                override fun onClickItem(view: View, item: TaskProject, position: Int) {
                    openBoard(item)
                }
            })
            rv.adapter = adapter
        }
        // The mode icon is swapped to match isGrid after each rebuild.
        findViewById<ImageView>(R.id.ivViewMode).setImageResource(
            if (isGrid) R.drawable.ic_task_management else R.drawable.ic_more_feature
        )
    }

    /**
     * Opens the board with the extras TaskBoardActivity reads.
     */
    private fun openBoard(item: TaskProject) {
        // Each project member becomes a TaskMember with an empty third field and three false
        // flags; null members yield an empty JSON array.
        val members = ArrayList<TaskMember>()
        item.members?.forEach {
            members.add(TaskMember(it.account_id, it.u_name, "", it.u_image, it.type, false, false, false))
        }
        val intent = Intent(this, TaskBoardActivity::class.java)
        // The id is passed as a String rather than an Int.
        intent.putExtra("projectId", item.projectId.toString())
        intent.putExtra("projectTitle", item.projectName)
        intent.putExtra("projectColor", item.projectColor)
        intent.putExtra("projectImage", item.projectImage)
        intent.putExtra("projectMember", Gson().toJson(members))
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun openFilter() {
        val intent = Intent(this, TaskProjectFilterActivity::class.java)
        // Names and ids go as parallel string lists in the same order, while the saved selections
        // are integer lists.
        intent.putStringArrayListExtra("arg_type_names", ArrayList(projectList.map { it.title }))
        intent.putStringArrayListExtra("arg_type_ids", ArrayList(projectList.map { it.id.toString() }))
        intent.putIntegerArrayListExtra("arg_type_cache_names", filterProjectIds)
        intent.putStringArrayListExtra("arg_type_names_emp", ArrayList(ownerList.map { it.name }))
        intent.putStringArrayListExtra("arg_type_ids_emp", ArrayList(ownerList.map { it.id.toString() }))
        intent.putIntegerArrayListExtra("arg_type_cache_names_emp", filterOwnerIds)
        intent.putStringArrayListExtra("arg_privacy", filterPrivacy)
        intent.putExtra("arg_text_search_1", filterSearchProject)
        intent.putExtra("arg_text_search_2", filterSearchOwner)
        intent.putExtra("arg_is_filter", isFiltered)
        startActivityForResult(intent, TASK_PROJECT_FILTER)
        overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled filter screen or a result without data leaves the current filter untouched.
        if (requestCode == TASK_PROJECT_FILTER && resultCode == Activity.RESULT_OK && data != null) {
            isFiltered = data.getBooleanExtra("arg_is_filter", false)
            filterProjectIds = data.getIntegerArrayListExtra("arg_type_cache_names") ?: arrayListOf()
            filterOwnerIds = data.getIntegerArrayListExtra("arg_type_cache_names_emp") ?: arrayListOf()
            filterPrivacy = data.getStringArrayListExtra("arg_privacy") ?: arrayListOf()
            filterSearchProject = data.getStringExtra("arg_text_search_1") ?: ""
            filterSearchOwner = data.getStringExtra("arg_text_search_2") ?: ""
            // Empty choices become null rather than empty lists. Choosing only PRIVATE gives
            // GetProjectFilters(null, ["PRIVATE"], null, null).
            filter = if (isFiltered) {
                GetProjectFilters(
                    filterProjectIds.ifEmpty { null },
                    filterPrivacy.ifEmpty { null },
                    filterOwnerIds.ifEmpty { null },
                    null
                )
            } else null
            findViewById<View>(R.id.filterProjectSign).visibility = if (isFiltered) View.VISIBLE else View.GONE
            // A new filter always reloads from the first page.
            getProject("cleared")
        }
    }

    @SuppressLint("InflateParams")
    private fun openAddProject() {
        val v = layoutInflater.inflate(R.layout.dialog_add_project, null)
        dialogAddProject = AlertDialog.Builder(this, android.R.style.Theme_Light).setView(v).create()
        // The window feature is requested before show, because a window feature can no longer be
        // requested once the content is set.
        dialogAddProject?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAddProject?.show()

        // A new project starts without a cover, an owner summary or a deadline.
        v.findViewById<LinearLayout>(R.id.cover_image_wrapper_all).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.ownerWrapper).visibility = View.GONE
        v.findViewById<TextView>(R.id.tv_detail_title).text = getString(R.string.task_add_project)
        v.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener { dialogAddProject?.dismiss() }

        // The choice is reset on each open, and checkPrivacy paints that starting state before any
        // tap.
        sendPrivacy = "PUBLIC"
        sendTemplateId = 0
        checkPrivacy(v)
        v.findViewById<LinearLayout>(R.id.public_wrapper).setOnClickListener {
            sendPrivacy = "PUBLIC"
            checkPrivacy(v)
        }
        v.findViewById<LinearLayout>(R.id.private_wrapper).setOnClickListener {
            sendPrivacy = "PRIVATE"
            checkPrivacy(v)
        }

        // The template list ends with a hint the spinner shows but does not list.
        val typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        val spinnerAdapter = TaskTemplateSpinnerAdapter(typeface, this)
        // Entries follow the order of templates, and the hint is added last.
        templates.forEach { spinnerAdapter.add(it.position) }
        spinnerAdapter.add(getString(R.string.task_choose_template))
        val spinner = v.findViewById<Spinner>(R.id.spinner_template)
        spinner.adapter = spinnerAdapter
        spinner.setSelection(spinnerAdapter.count)
        spinner.onItemSelectedListener = TaskTemplateItemSelectedListener(v, typeface, this)

        v.findViewById<Button>(R.id.add_project_submit).setOnClickListener {
            val name = v.findViewById<EditText>(R.id.etProjectName).text.toString().trim()
            val description = v.findViewById<EditText>(R.id.etDescription).text.toString().trim()
            // The name is trimmed first, so a name made only of spaces is rejected.
            if (name.isEmpty()) {
                Toast.makeText(this, "Please fill project name", Toast.LENGTH_SHORT).show()
            } else {
                // The description is wrapped as HTML, so "a\nb" becomes "<p>a<br>b</p>" and an
                // empty one "<p></p>". The customer id must be present and numeric. Each new
                // project gets AppInfo.randomColor.
                val payload = AddProjectPayload(
                    PrefsHelperB.getCusId()!!.toInt(),
                    "<p>$description</p>".replace("\n", "<br>"),
                    sendPrivacy,
                    name,
                    PrefsHelperB.getToken()!!,
                    AppInfo.randomColor,
                    null,
                    if (sendTemplateId != 0) sendTemplateId else null,
                    null
                )
                // The dialog stays open until resolveAddProject sees code 200.
                presenter.addProject(payload)
            }
        }
    }

    /**
     * The two options are always painted as opposites, so exactly one looks selected.
     */
    private fun checkPrivacy(v: View) {
        val isPublic = sendPrivacy == "PUBLIC"
        v.findViewById<LinearLayout>(R.id.public_wrapper).setBackgroundResource(
            if (isPublic) R.drawable.cornerfull_blue_5dp else R.drawable.cornerfull_blue_secondary2)
        v.findViewById<ImageView>(R.id.public_icon).setBackgroundResource(
            if (isPublic) R.drawable.ic_globe_white else R.drawable.ic_globe_blue)
        v.findViewById<TextView>(R.id.public_text).setTextColor(
            resources.getColor(if (isPublic) R.color.white else R.color.mainSolroren))
        v.findViewById<LinearLayout>(R.id.private_wrapper).setBackgroundResource(
            if (!isPublic) R.drawable.cornerfull_blue_5dp else R.drawable.cornerfull_blue_secondary2)
        v.findViewById<ImageView>(R.id.private_icon).setBackgroundResource(
            if (!isPublic) R.drawable.ic_lock_white else R.drawable.ic_lock_blue)
        v.findViewById<TextView>(R.id.private_text).setTextColor(
            resources.getColor(if (!isPublic) R.color.white else R.color.mainSolroren))
    }

    override fun resolveGetProject(response: GetProjectResponse, favorite: Int) {
        findViewById<SwipeRefreshLayout>(R.id.swipeProject).isRefreshing = false
        // An answer for the other tab, sent before the user switched, is dropped.
        if (favorite != this.favorite) return
        // On any other code the old list stays on screen and only the message is shown.
        if (response.response_code == 200) {
            response.project_list?.let { projectList = it }
            response.owner_list?.let { ownerList = it }
            projects.clear()
            response.data.forEach {
                projects.add(TaskProject(it.id, it.title, it.total_member, it.privacy, it.image, it.image_name,
                    it.description, it.color, it.favorite, it.created_at, it.created_by_name,
                    it.completed_total, it.incompleted_total, it.overdue_total, it.task_total, it.members, it.due_date))
            }
            // The safe call notifies whichever adapter setAdapter installed last.
            findViewById<RecyclerView>(R.id.rvProject).adapter?.notifyDataSetChanged()
            findViewById<TextView>(R.id.tvNoProject).visibility = if (projects.isEmpty()) View.VISIBLE else View.GONE
        } else {
            showToast(response.message)
        }
    }

    override fun resolveAddProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            dialogAddProject?.dismiss()
            getProject("cleared")
        } else {
            // The detailed message is preferred when present, and the plain message is used when
            // it is null.
            showToast(response.messageDetail ?: response.message)
        }
    }

    override fun resolveFavoriteProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            // "current" keeps limit, so toggling a favourite keeps the number of rows already
            // loaded.
            getProject("current")
        } else {
            showToast(response.messageDetail ?: response.message)
        }
    }

    override fun resolveGetTemplateList(response: GetTemplateListResponse) {
        // A failed template call keeps the previous templates.
        if (response.response_code == 200) templates = response.data
    }

    override fun showLoading() = showProgress()

    override fun dismissLoading() = dismissProgress()

    @SuppressLint("InflateParams")
    override fun showProgress() {
        // The guard stops a second progress dialog from stacking on one already showing, and
        // setCancelable(false) keeps taps and back from closing it.
        if (dialogAvi?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        dialogAvi = AlertDialog.Builder(this).setView(view).create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        view.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    companion object {
        /**
         * The request code that onActivityResult matches to recognise the filter screen's answer.
         */
        const val TASK_PROJECT_FILTER = 16
    }
}
