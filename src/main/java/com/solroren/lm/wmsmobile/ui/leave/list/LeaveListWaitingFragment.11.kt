package com.solroren.lm.wmsmobile.ui.leave.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.DetailLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterLeaves
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.dialog_more_list.view.*
import kotlinx.android.synthetic.main.fragment_list_leave.view.*
import java.io.File

/**
 * The adapter callbacks below act on the `leave` field and on `multiListLeaves`. While
 * `multiListLeaves` is non-empty, the list is in multi-select mode.
 */
class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {

    /**
     * This must be assigned before onCreateView runs, because the layout manager and the download
     * directory both use it.
     */
    lateinit var mActivity: Activity
    private var adapterLeave: LeaveAdapter? = null

    // Leave
    private var leave: Leave? = null

    private var filterSubmission: FilterLeaves? = null

    // Adapter
    private var listLeaves = arrayListOf<Leave>()
    private var multiListLeaves = arrayListOf<Leave>()

    private var sortingStatus: String = ""
    private var sendOrderValue: String = ""

    private var saveTypeNames : ArrayList<String> = arrayListOf()
    private var saveTypeIds : ArrayList<String> = arrayListOf()

    private var isApproval = false

    private var isChat = false

    private lateinit var bottomSheetDialog: BottomSheetDialog

    private lateinit var rootView: View


    /**
     * Item ids 0 and 1 are reused across both modes. onContextItemSelected tells the actions apart
     * by title, so these strings must match there exactly.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View,
                                     menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle("Menu")
        if (isApproval) {
            menu.add(0, 0, 0, "Approve")
            menu.add(0, 1, 0, "Reject")
        } else {
            menu.add(0, 0, 0, "Edit")
            menu.add(0, 1, 0, "Delete")
        }


    }

    /**
     * Matching is by exact title text. A renamed menu entry falls through and is still consumed,
     * because this returns true.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.title == "Edit") {
            val payload = DetailLeavePayload(
                token = PrefsHelperB.token,
                lmXId = leave?.leaveId,
                cusId = PrefsHelperB.cusId!!
            )
            presenter.apiDetailOfLeave(payload)

        }else if( item.title == "Delete"){
            showDeleteDialog(false)
        }else if( item.title == "Approve"){
            showDialogApprove(false)
        }else if( item.title == "Reject"){
            showDialogReject(false)
        }
        return true
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView =
            inflater.inflate(R.layout.fragment_list_leave, container, false)

        // Approve value pass
        arguments?.run {
            isApproval = getBoolean("IS_APPROVAL")
            isChat = getBoolean("IS_CHAT")
            // When arguments exist, both lists are required and a missing one throws. Without
            // arguments, the empty defaults stay.
            saveTypeNames = getStringArrayList("arg_type_names")!!
            saveTypeIds = getStringArrayList("arg_type_ids")!!
        }

        rootView.apply {
            recyclerView.layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            adapterLeave = LeaveAdapter(listLeaves)

            adapterLeave!!.setOnItemClickListener(object : LeaveAdapter.OnItemClickListener {
                override fun onClickItem(view: View, item: Leave, position: Int) {
                    if (isChat) {
                        (activity as LeaveActivity).backToRoom(item)
                    } else {
                        // With nothing selected, a tap opens the detail screen. Once selection
                        // mode is on, a tap toggles the row instead.
                        if (multiListLeaves.size == 0) {
                            val intent = Intent(activity, RequestDetailActivity::class.java)

                            // Type
                            intent.putExtra("type", "leave")
                            intent.putExtra("position", position)
                            intent.putExtra("tab", "waiting")

                            // Pass Sorting Method
                            intent.putExtra("sendOrderValue", sendOrderValue)
                            intent.putExtra("sortingStatus", sortingStatus)

                            // Filter Submission
                            intent.putExtra("filterSubmission", filterSubmission)

                            //Approval
                            intent.putExtra("isApproval", isApproval)
                            // Request code 30 identifies the result coming back from the detail
                            // screen.
                            startActivityForResult(intent, 30)

                        } else {
                            // The flag and `multiListLeaves` must change together. Removal relies
                            // on `Leave` equality to find the item.
                            listLeaves[position].isSelected = !listLeaves[position].isSelected
                            adapterLeave!!.notifyDataSetChanged()

                            if (listLeaves[position].isSelected) {
                                multiListLeaves.add(item)
                            } else {
                                multiListLeaves.remove(item)
                            }

                            // Deselecting the last item empties the list and so ends selection
                            // mode.
                            checkSelectedMode()
                        }
                    }
                }

                override fun onClickFile(view: View, item: Leave, position: Int) {
                    val leave = listLeaves[position]
                    val url = leave.fileUrl
                    val type = leave.leaveDocFile

                    val dir = File(this@LeaveListWaitingFragment.mActivity.getExternalFilesDir(
                        Environment.DIRECTORY_DOCUMENTS), "WMS")
                    if (!dir.exists()) {
                        dir.mkdirs()
                        var pathDownload = ""
                        pathDownload = this@LeaveListWaitingFragment.mActivity.getExternalFilesDir(
                            Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                        // Everything after the last dot is taken, so a name with no dot yields the
                        // whole name. The comparison is case-sensitive, so "JPG" goes to the
                        // download path.
                        val ext = type.substringAfterLast(".")

                        // Images are shown in place, and any other file type is downloaded into
                        // the WMS documents folder.
                        if (ext == "jpg" || ext == "png" || ext == "jpeg"){
                            openImageDialog(view,url)
                        }else{
                            presenter.requestDownload(
                                url = url,
                                path = pathDownload,
                                type = type,
                                ext = ext,
                                img = view,
                                context = this@LeaveListWaitingFragment.mActivity
                            )
                        }
                    } else {
                        // This is the same path as `dir`. This branch only skips creating it.
                        var pathDownload = ""
                        pathDownload = this@LeaveListWaitingFragment.mActivity.getExternalFilesDir(
                            Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                        val ext = type.substringAfterLast(".")

                        if (ext == "jpg" || ext == "png" || ext == "jpeg"){
                            openImageDialog(view,url)
                        }else{
                            presenter.requestDownload(
                                url = url,
                                path = pathDownload,
                                type = type,
                                ext = ext,
                                img = view,
                                context = this@LeaveListWaitingFragment.mActivity
                            )
                        }
                    }
                }

                override fun onClickLeaveSummary(view: View, item: Leave, position: Int) {
                    getLeaveSummary(item.leaveBy)
                }

                override fun onClickApprove(view: View, item: Leave, position: Int) {
                    // Approve, reject and revise are ignored while items are multi-selected.
                    // Remove and edit are not gated this way.
                    if (multiListLeaves.size == 0) {
                        leave = listLeaves[position]
                        showDialogApprove(false)
                    }
                }

                override fun onClickReject(view: View, item: Leave, position: Int) {
                    if (multiListLeaves.size == 0) {
                        leave = listLeaves[position]
                        showDialogReject(false)
                    }
                }

                override fun onClickRemove(view: View, item: Leave, position: Int) {
                    leave = listLeaves[position]
                    showDeleteDialog(false)
                }

                override fun onClickEdit(view: View, item: Leave, position: Int) {
                    showLoadingDialog()
                    leave = listLeaves[position]

                    val payload = DetailLeavePayload(
                        token = PrefsHelperB.token,
                        lmXId = leave?.leaveId,
                        cusId = PrefsHelperB.cusId!!
                    )
                    presenter.apiDetailOfLeave(payload)

                }

                override fun onClickRevise(view: View, item: Leave, position: Int) {
                    if (multiListLeaves.size == 0) {
                        leave = listLeaves[position]
                        showDialogRevise()
                    }
                }

                override fun onClickMore(view: View, item: Leave, position: Int) {
                    val dialogView = layoutInflater.inflate(R.layout.dialog_more_list, null)
                    leave = listLeaves[position]

                    dialogView.ivTypeMore.text = leave?.leaveType
                    dialogView.ivDateMore.text = leave?.leaveDateStartEnd
                    // Both listeners read the `leave` field at click time, not the value captured
                    // when the sheet opened.
                    dialogView.removeBtn.setOnClickListener {

                        showDeleteDialog(false)

                    }
                    dialogView.editBtn.setOnClickListener {
                        val payload = DetailLeavePayload(
                            token = PrefsHelperB.token,
                            lmXId = leave?.leaveId,
                            cusId = PrefsHelperB.cusId!!
                        )
                        presenter.apiDetailOfLeave(payload)

                        bottomSheetDialog.dismiss()

                    }

                    // The listeners above reference `bottomSheetDialog`, but it is only needed
                    // once a click happens, so assigning it after them is fine.
                    bottomSheetDialog = BottomSheetDialog(dialogView.context)
                    bottomSheetDialog.setContentView(dialogView)
                    bottomSheetDialog.show()
                }

            })
            adapterLeave!!.setOnLongClickListener(object : LeaveAdapter.OnItemLongClickListener {
                override fun onLongClickItem(view: View, item: Leave, position: Int) {
                    // A long press only starts selection mode. While it is already active, long
                    // presses do nothing.
                    if (multiListLeaves.size == 0) {
                        listLeaves[position].isSelected = !listLeaves[position].isSelected
                        adapterLeave!!.notifyDataSetChanged()

                        multiListLeaves.add(item)
                        showMultipleButtons()
                    }
                }


            })
            recyclerView.adapter = adapterLeave
            // The context menu attaches to the whole list, so it carries no row position of its
            // own.
            registerForContextMenu(recyclerView)

            // Refresh
            swipeLayout.setOnRefreshListener {
                // The spinner is stopped at once. Reload progress is not tied to it.
                swipeLayout.isRefreshing = false
                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }
            }

            if (isApproval) {
                // The add button only shows outside approval mode, and only when the leave menu is
                // enabled.
                rl_add_leave.hide()
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
                // Hide the add button when the leave menu is not enabled
                if (!PrefsHelperB.menuLeave) {
                    rl_add_leave.hide()
                }
            }
        }


        // The downloader must be set up before any file click reaches requestDownload.
        presenter.setPRDownloader(mActivity)
        return rootView

    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions are disposed before the presenter is torn down.
        disposable?.dispose()
        presenter.onDestroy()
    }
}
