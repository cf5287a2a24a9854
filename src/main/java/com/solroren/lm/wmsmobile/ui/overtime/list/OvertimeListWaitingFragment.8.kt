package com.solroren.lm.wmsmobile.ui.overtime.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model.OvertimeApprover
import com.solroren.lm.wmsmobile.data.model_payload.FilterOvertimes
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeData
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.android.synthetic.main.dialog_more_list.view.*
import kotlinx.android.synthetic.main.fragment_list_overtime.view.*

class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    private lateinit var rootView: View
    // Must be assigned before onCreateView runs, because the layout manager is built from it.
    lateinit var mActivity: Activity
    private var listOvertime = ArrayList<Overtime>()
    private var multiListOvertime = ArrayList<Overtime>()
    private var adapterOvertime: OvertimeAdapter? = null
    private var myProgressBar: AVLoadingIndicatorView? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var overtime: Overtime
    private var skip: Int? = null

    private var isApproval: Boolean = false
    private var isChat: Boolean = false

    // Built when the fragment is constructed and bound to this view for the fragment's whole life.
    private var presenter: OvertimePresenter = OvertimePresenter(this)

    private var saveTypeNames: ArrayList<String> = arrayListOf()
    private var saveTypeIds: ArrayList<String> = arrayListOf()

    private var sendOrderValue = "id"
    private var sortingStatus = "DESC"
    private var filterSubmission: FilterOvertimes? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_list_overtime, container, false)
        arguments?.let {
            // Missing arguments leave both flags false, so the list opens in normal mode with no
            // chat return.
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }
        myProgressBar = rootView.findViewById(R.id.myProgressBar)
        rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        adapterOvertime = OvertimeAdapter(listOvertime)
        adapterOvertime!!.setOnItemClickListener(object : OvertimeAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: Overtime, position: Int) {

                if (isChat) {
                    (activity as OvertimeActivity).backToRoom(item)
                } else {

                    // An empty multiListOvertime means no multi-selection is active, so a tap
                    // opens the detail screen; otherwise the tap toggles the row's selection.
                    if (multiListOvertime.size == 0) {
                        val intent = Intent(activity, RequestDetailActivity::class.java)
                        intent.putExtra("type", "overtime")
                        intent.putExtra("position", position)
                        intent.putExtra("tab", "waiting")
                        intent.putExtra("sendOrderValue", sendOrderValue)
                        intent.putExtra("sortingStatus", sortingStatus)
                        // The current sort order and filter travel with the position, so the
                        // position refers to the list as it is sorted and filtered right now.
                        intent.putExtra("filterSubmission", filterSubmission)
                        intent.putExtra("isApproval", isApproval)
                        startActivityForResult(intent, 30)
                    } else {
                        // The row's selected flag and multiListOvertime are changed together so
                        // they stay in step.
                        listOvertime[position].setSelected(!listOvertime[position].isSelected())
                        adapterOvertime!!.notifyDataSetChanged()
                        if (listOvertime[position].isSelected()) multiListOvertime.add(item)
                        else multiListOvertime.remove(item)
                        checkSelectedMode()
                    }
                }
            }

            override fun onClickRemove(view: View, item: Overtime, position: Int) {
                // The overtime field holds the target item for whichever dialog is opened next.
                overtime = listOvertime[position]
                showDeleteDialog(false)
            }

            override fun onClickRevise(view: View, item: Overtime, position: Int) {
                // Single-item revise, approve and reject are ignored while a multi-selection is
                // active.
                if (multiListOvertime.size == 0) {
                    overtime = listOvertime[position]
                    showDialogRevise()
                }
            }

            override fun onClickEdit(view: View, item: Overtime, position: Int) {
                overtime = listOvertime[position]
                showEditDialog()
            }

            override fun onClickApprove(view: View, item: Overtime, position: Int) {
                if (multiListOvertime.size == 0) {
                    overtime = listOvertime[position]
                    showDialogApprove(false)
                }
            }

            override fun onClickReject(view: View, item: Overtime, position: Int) {
                if (multiListOvertime.size == 0) {
                    overtime = listOvertime[position]
                    showDialogReject(false)
                }
            }

            override fun onClickMore(view: View, item: Overtime, position: Int) {
                val editTemplateView = layoutInflater.inflate(R.layout.dialog_more_list, null)

                overtime = listOvertime[position]
                editTemplateView.ivTypeMore.text = overtime.getType()
                editTemplateView.ivDateMore.text = overtime.getDate()

                editTemplateView.removeBtn.setOnClickListener {
                    showDeleteDialog(false)
                }

                editTemplateView.editBtn.setOnClickListener {
                    showEditDialog()
                    dismissBottom()
                }

                bottomSheetDialog = BottomSheetDialog(editTemplateView.context)
                bottomSheetDialog.setContentView(editTemplateView)
                bottomSheetDialog.show()
            }
        })

        adapterOvertime!!.setOnLongClickListener(object :
                OvertimeAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: Overtime, position: Int) {
                // A long press only starts a selection when none exists; later rows are added by
                // tapping.
                if (multiListOvertime.size == 0) {
                    listOvertime[position].setSelected(!listOvertime[position].isSelected())
                    adapterOvertime!!.notifyDataSetChanged()
                    multiListOvertime.add(item)
                    showMultipleButtons()
                }
            }
        })
        rootView.recyclerView.adapter = adapterOvertime
        rootView.swipeLayout.setOnRefreshListener {
            refreshList()
        }
        updateList(rootView)
        registerForContextMenu(rootView.recyclerView)
        return rootView
    }

    override fun onDestroy() {
        // The subscription is disposed before the presenter is torn down, so no result reaches the
        // fragment after it is destroyed.
        disposable?.dispose()
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onFetchListSuccessOvt(data: List<OvertimeData>, approvers: List<Approvers>?, status: String) {
        // A "cleared" status replaces the list, while any other status appends, so later pages add
        // onto earlier ones.
        if (status == "cleared") listOvertime.clear()
        // A null approvers list keeps both the in-memory lists and the saved preferences; an empty
        // one clears the lists but leaves the preferences as they were.
        approvers?.let {
            saveTypeNames.clear()
            saveTypeIds.clear()
            if (it.isNotEmpty()) {
                for (i in it) {
                    saveTypeNames.add(i.u_name)
                    saveTypeIds.add("${i.account_id}")
                }
                // Names and ids are added in the same loop, so index i of one JSON array matches
                // index i of the other.
                PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
            }
        }
        data.forEach {
            val approvers: ArrayList<OvertimeApprover> = arrayListOf()
            approvers.clear()
            if (it.approver.isNotEmpty())
                it.approver.forEach { account ->
                    approvers.add(
                        OvertimeApprover(
                            account.name,
                            account.accountId,
                            account.approvedDate,
                            account.approvedStatus,
                            account.approvedNote
                        )
                    )
                }
            // A null reason is shown as an empty string.
            val reason = it.otReason ?: ""
            listOvertime.add(
                    Overtime(
                            it.otId.toString(),
                            it.otToken,
                            it.uName,
                            reason,
                            approvers,
                            "Overtime",
                            it.otDate,
                            it.otStartTime,
                            it.otEndTime,
                            it.otStatus.toString(),
                            it.duration,
                            it.createdAt,
                            it.approvedBy,
                            it.approvedLevel,
                            isApproval,
                            false
                    )
            )
            adapterOvertime?.notifyDataSetChanged()
        }
        // An empty result, including an empty first page, shows the empty message.
        if(listOvertime.isEmpty()){
            showMesssageEmpty()
            listOvertime.clear()
            adapterOvertime?.notifyDataSetChanged()
        }
        if (rootView.swipeLayout.isRefreshing) rootView.swipeLayout.isRefreshing = false
        // Any multi-selection is dropped after each load, so no stale selected items survive a
        // reload.
        if (multiListOvertime.size != 0) {
            multiListOvertime.clear()
            checkSelectedMode()
        }
        // The next page starts where this one ended, so after 20 rows are loaded the next request
        // skips 20.
        skip = listOvertime.size

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideMessageEmpty()
        showResetFilter()
        sortFilterClickListener()
        addOvertimeClicked()
        onScrolled()
        listenSubmissionFirebase()
    }

    override fun refreshApproval(status:String) {
        // Resetting skip makes the approval fetch start again from the first row.
        skip = 0
        callApiApproval(status)
    }
}
