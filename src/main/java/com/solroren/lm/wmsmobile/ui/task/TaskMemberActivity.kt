/*
 * Shows a project's members and lets the user add people from a candidate list, switch a member's
 * admin role, or remove a member, then returns the updated list when leaving. onCreate parses the
 * intent extras into two lists: memberList holds the project members, with admins first, and
 * members holds candidates who are not yet in the project. Every add, role change and removal goes
 * through the presenter. On success, the matching resolve callback refetches the project detail,
 * which rebuilds memberList, and updates the candidate list. sendMember and deleteMember hold the
 * tapped item until its response arrives, so each callback acts on whichever item was set last.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.AddMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectDetailPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectDetailResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wang.avi.AVLoadingIndicatorView

@Suppress("DEPRECATION")
class TaskMemberActivity : AppCompatActivity(), TaskContract.View {
    /**
     * The presenter reports results back through the TaskContract.View callbacks below, and
     * onDestroy forwards the activity's teardown to it.
     */
    val presenter = TaskPresenter(this)
    /**
     * Kept as the raw string extra and converted with toInt() at every request, so a missing or
     * non-numeric id throws at that point rather than here.
     */
    private var projectId: String? = null
    /**
     * getIntExtra returns 0 when the extra is absent, so the value is never null after onCreate.
     */
    private var projectCusId: Int? = null

    /**
     * Adapter and backing list for rvMember, the current project members, ordered admins first and
     * then everyone else, each group sorted by lowercase name.
     */
    private var memberListAdapter: TaskMemberAdapter = TaskMemberAdapter()
    private var memberList = ArrayList<TaskMember>()

    /**
     * Adapter for the search sheet's candidate list. members holds people who can be added, and
     * membersToRemove is scratch space used only while onCreate filters out people who are already
     * in the project.
     */
    private var memberAdapter: TaskMemberAdapter = TaskMemberAdapter()
    private var members = ArrayList<TaskMember>()
    private var membersToRemove = ArrayList<TaskMember>()
    /**
     * sendMember is set when a candidate is tapped in the add sheet, and deleteMember when the
     * delete dialog opens. Their resolve callbacks read them with !!, so each request must follow
     * its assignment.
     */
    private var sendMember: TaskMember? = null
    private var deleteMember: TaskMember? = null
    private var deleteMemberPosition: Int? = null

    private var dialogAvi: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    /**
     * A fresh sheet is created every time one opens, and these fields are only touched inside that
     * sheet's own listeners, after it exists.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var bottomMemberDialog: BottomSheetDialog

    /**
     * Returns memberList as JSON under "projectMember". It is sorted by memberName with a
     * case-sensitive comparison, so the admins-first display order is not kept in the result.
     * setResult runs before super so the result is attached before the activity finishes.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("projectMember", Gson().toJson(memberList.sortedWith(compareBy { it.memberName })))
        setResult(TaskBoardActivity.TASK_MEMBER_UPDATE, intent)
        super.onBackPressed()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_task_member)

//        GET PROJECT ID
        try {
            projectId = intent.getStringExtra("projectId")
        } catch (e: Exception) {
        }

//        GET CUSTOMER ID
        try {
            projectCusId = intent.getIntExtra("projectCusId", 0)
        } catch (e: Exception) {
        }

//        GET PROJECT MEMBER
        try {
            // Any failure, such as a missing extra making value!! throw or malformed JSON, is
            // swallowed and leaves memberList empty.
            memberList.clear()
            val value = intent.getStringExtra("projectMember")
            val gson = Gson()
            val json = gson.fromJson<ArrayList<TaskMember>>(value!!)
            if (json.isNotEmpty()) {
                val admins = ArrayList<TaskMember>()
                // This local list shadows the members field inside this block only.
                val members = ArrayList<TaskMember>()
                // Entries of type ADMIN go to admins and every other type goes to members. For
                // example, [ben MEMBER, Amy ADMIN, al MEMBER] becomes Amy, al, ben.
                for (data in json) {
                    if (data.memberType == "ADMIN") {
                        admins.add(data)
                    } else {
                        members.add(data)
                    }
                }
                if (admins.isNotEmpty()) {
                    if (admins.size > 1) {
                        admins.sortBy { it.memberName.toLowerCase() }
                    }
                    for (data in admins) {
                        memberList.add(data)
                    }
                }
                if (members.isNotEmpty()) {
                    if (members.size > 1) {
                        members.sortBy { it.memberName.toLowerCase() }
                    }
                    for (data in members) {
                        memberList.add(data)
                    }
                }
            }
        } catch (e: Exception) {
        }

//        GET TEMPORARY MEMBER
        try {
            // In this block members is the field. It is replaced by the parsed list, and then
            // anyone whose memberId already appears in memberList is dropped. For example,
            // candidate ids [3, 5, 7] with project member 5 leave [3, 7].
            members.clear()
            membersToRemove.clear()
            val value = intent.getStringExtra("projectMemberTemp")
            val gson = Gson()
            val json = gson.fromJson<ArrayList<TaskMember>>(value!!)
            members = json
            if (members.isNotEmpty()) {
                for (data in members) {
                    val match = memberList.firstOrNull { it.memberId == data.memberId }
                    if (match != null) {
                        membersToRemove.add(data)
                    }
                }
            }
            // Matches are collected first and removed in a second loop, because removing from
            // members while iterating it would throw ConcurrentModificationException.
            if (membersToRemove.isNotEmpty()) {
                for (data in membersToRemove) {
                    members.remove(data)
                }
            }
        } catch (e: Exception) {
        }

        // Runs after both lists are filled, so the first setList call shows the parsed members.
        initRecyclerView()


        findViewById<RelativeLayout>(R.id.addMember).setOnClickListener {
            showMemberBottom()
        }

        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            onBackPressed()
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Toggles the role: an ADMIN is sent as "MEMBER" and any other type as "ADMIN". This payload
     * uses projectCusId from the intent, while add and delete use PrefsHelperB.cusId.
     */
    private fun editMember(item: TaskMember) {
        val payload = EditMemberPayload(
                item.memberId,
                projectCusId!!,
                projectId!!.toInt(),
                PrefsHelperB.token!!,
                if (item.memberType == "ADMIN") "MEMBER" else "ADMIN"
        )
        presenter.editMember(payload)
    }

    /**
     * On 200, refreshes the project members and drops the added person from the candidate list. On
     * any other code, a dialog appears only when the response carries a messageDetail.
     */
    override fun resolveAddMember(response: CommonResponse) {
        if (response.responseCode == 200) {
            getProjectDetail()
            sendMember?.memberType = ""
            members.remove(sendMember!!)
            memberAdapter?.let {
                it.setList(members, "")
            }
        } else {
            if (response.messageDetail != null) {
                showOK(response.messageDetail!!)
            }
        }
    }

    /**
     * The removed member is put back among the candidates. Inserting at 0 is followed by a sort by
     * lowercase name, so the final position depends only on the name.
     */
    override fun resolveDeleteMember(response: CommonResponse) {
        if (response.responseCode == 200) {
            getProjectDetail()
            deleteMember?.memberType = ""
            members.add(0, deleteMember!!)
            if (members.size > 1) {
                members.sortBy { it.memberName.toLowerCase() }
            }
            memberAdapter.setList(members, "")
         } else {
            if (response.messageDetail != null) {
                showOK(response.messageDetail!!)
            }
        }
    }

    /**
     * Only a 200 response is handled, and its message is shown if present. Failures produce no
     * feedback here.
     */
    override fun resolveEditMember(response: CommonResponse) {
        if (response.responseCode == 200) {
            getProjectDetail()
            response.messageDetail?.let { showOK(it) }
        }
    }

    /**
     * Does nothing when no token is stored, so the member list is then left unrefreshed.
     */
    private fun getProjectDetail() {
        PrefsHelperB.token?.let {
            val payload = GetProjectDetailPayload(it, projectCusId!!, projectId!!.toInt(), 10, null, "", "")
            presenter.getProjectDetail(payload, "cleared")
        }
    }

    /**
     * A non-200 response leaves memberList untouched. On 200 the list is cleared and rebuilt from
     * the server members, grouped and sorted as in onCreate but keyed on data.type. A member's
     * flag is true only for the account whose id equals created_by. An empty server list clears
     * the display.
     */
    override fun resolveGetProjectDetail(response: GetProjectDetailResponse, status: String) {
        if (response.response_code == 200) {
            memberList.clear()
            if (response.data.members.isNotEmpty()) {
                val admins = ArrayList<TaskMember>()
                val members = ArrayList<TaskMember>()
                for (data in response.data.members) {
                    if (data.type == "ADMIN") {
                        val member = TaskMember(data.account_id, data.u_name, "", data.u_image, data.type, false,
                                data.account_id == response.data.created_by, true)
                        admins.add(member)
                    } else {
                        val member = TaskMember(data.account_id, data.u_name, "", data.u_image, data.type, false,
                                data.account_id == response.data.created_by, true)
                        members.add(member)
                    }
                }
                if (admins.isNotEmpty()) {
                    if (admins.size > 1) {
                        admins.sortBy { it.memberName.toLowerCase() }
                    }
                    for (data in admins) {
                        memberList.add(data)
                    }
                }
                if (members.isNotEmpty()) {
                    if (members.size > 1) {
                        members.sortBy { it.memberName.toLowerCase() }
                    }
                    for (data in members) {
                        memberList.add(data)
                    }
                }
            }
            memberListAdapter?.let {
                it.setList(memberList, "")
            }
        }
    }

    /**
     * Only the more button reacts. Tapping a row itself does nothing on this screen.
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.rvMember).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvMember).adapter = memberListAdapter
        memberListAdapter?.let { it.setList(memberList, "") }
        memberListAdapter?.let {
            it.setOnItemClickListener(object :
                    TaskMemberAdapter.OnItemClickListener {
                override fun onClickMore(view: View, item: TaskMember, position: Int) {
                    openMoreDialog(item)
                }
                override fun onClickItem(view: View, item: TaskMember, position: Int) {}
            })
        }
    }

    @SuppressLint("RestrictedApi")
    private fun openDeleteDialog(item: TaskMember) {
        // Stored as soon as the dialog opens, before the user confirms, so resolveDeleteMember
        // re-adds whichever item was opened last.
        deleteMember = item
        val builder = AlertDialog.Builder(this)
        val layout = layoutInflater.inflate(R.layout.dialog_delete, null)
        val cancel = layout.findViewById(R.id.btn_no) as Button
        val delete = layout.findViewById(R.id.btn_yes) as Button

        builder.setView(layout, 30, 20, 30, 20)
        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()

        // Cancel closes the dialog without sending anything. Only the yes button issues the delete
        // request.
        cancel.setOnClickListener { dialogDelete?.cancel() }

        delete.setOnClickListener {
            dialogDelete?.dismiss()
            presenter.deleteMember(DeleteMemberPayload(
                    PrefsHelperB.token!!,
                    PrefsHelperB.cusId!!.toInt(),
                    projectId!!.toInt(),
                    item.memberId
                )
            )
        }
    }

    @SuppressLint("InflateParams")
    private fun openMoreDialog(item: TaskMember) {
        // The sheet's wording depends on the role, and the remove option is hidden for admins, so
        // an admin must be dismissed as admin before they can be removed.
        val view: View = layoutInflater.inflate(R.layout.dialog_member_more, null)

        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        view.findViewById<TextView>(R.id.tv_set_admin).text = getString(if (item.memberType == "ADMIN")
            R.string.dismiss_as_admin else R.string.make_project_admin)
        // The action is posted 100 ms after the dismiss, so the request or next dialog starts
        // after the sheet has begun closing.
        view.findViewById<RelativeLayout>(R.id.wrapper_set_admin).setOnClickListener {
            bottomSheetDialog.dismiss()
            Handler().postDelayed({
                editMember(item)
            }, 100)
        }

        view.findViewById<RelativeLayout>(R.id.wrapper_remove_member).visibility = if (item.memberType == "ADMIN")
            View.GONE else View.VISIBLE
        view.findViewById<RelativeLayout>(R.id.wrapper_remove_member).setOnClickListener {
            bottomSheetDialog.dismiss()
            Handler().postDelayed({
                openDeleteDialog(item)
            }, 100)
        }

    }

    /**
     * API 19–20 uses a translucent status bar. From 19 onward, content is laid out behind the
     * status bar. From 21 onward, the translucent flag is cleared and the bar is painted
     * transparent instead.
     */
    private fun setStatusBar() {
        val sdk = Build.VERSION.SDK_INT
        if (sdk in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdk >= 19) {
            window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (sdk >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Builds a new sheet, and a new search listener, each time it opens, reusing the shared
     * memberAdapter and members list.
     */
    private fun showMemberBottom() {
        val view: View = layoutInflater.inflate(R.layout.dialog_list_search, null)

        bottomMemberDialog = BottomSheetDialog(view.context)
        bottomMemberDialog.setContentView(view)
        bottomMemberDialog.show()
        bottomMemberDialog.setCancelable(false)
        bottomMemberDialog.setCanceledOnTouchOutside(true)

        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = memberAdapter
        // Clears isMore on every candidate before it is shown.
        members.forEach { it.isMore = false }
        memberAdapter?.let { it.setList(members, "") }
        memberAdapter?.let { it.setOnItemClickListener(object :
                TaskMemberAdapter.OnItemClickListener {
            override fun onClickMore(view: View, item: TaskMember, position: Int) {

            }
            // The sheet closes right after the request is sent, without waiting for the response.
            // The candidate is removed later, in resolveAddMember.
            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                sendMember = item
                presenter.addMember(AddMemberPayload(
                    PrefsHelperB.token!!,
                    PrefsHelperB.cusId!!.toInt(),
                    projectId!!.toInt(),
                    item.memberId
                ))
                bottomMemberDialog.dismiss()
            }
        })}
        memberAdapter?.notifyDataSetChanged()
        // Scrolls to the adapter's selected position. The !! throws if getPositionSelected returns
        // null.
        view.findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(memberAdapter?.getPositionSelected()!!)
        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Every text change passes the whole current query to the adapter's filter.
                memberAdapter?.let { it.getFilter(p0.toString()) }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    /**
     * The message text is set after show(); it still appears because the dialog displays this same
     * layout object.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showOK(msg: String) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val layout = layoutInflater.inflate(R.layout.dialog_ok, null)
        builder.setView(layout, 25, 20, 25, 20)
        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (!isFinishing) {
            dialogOK?.show()
        }
        layout.findViewById<TextView>(R.id.tvMessage).text = msg
        layout.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
        }
    }

    /**
     * Creates a new non-cancelable dialog on every call and keeps only the latest in dialogAvi, so
     * dismissProgress closes only that one.
     */
    override fun showProgress() {
        val builderAvi = AlertDialog.Builder(this)
        val customLayout = layoutInflater.inflate(R.layout.dialog_progress, null)
        val animView = customLayout.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builderAvi.setView(customLayout)
        dialogAvi = builderAvi.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!isFinishing) {
            dialogAvi?.show()
        }
        animView.show()
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * The reified type builds a TypeToken carrying the full generic type, so Gson creates
     * TaskMember objects rather than generic maps for the list elements.
     */
    private inline fun <reified T> Gson.fromJson(json: String) = fromJson<T>(json, object: TypeToken<T>() {}.type)

    override fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

}
