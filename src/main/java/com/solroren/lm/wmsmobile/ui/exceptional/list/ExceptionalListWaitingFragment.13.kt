package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalApprover
import com.solroren.lm.wmsmobile.data.model_payload.Filters
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalData
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import kotlinx.android.synthetic.main.dialog_more_list.view.*
import kotlinx.android.synthetic.main.fragment_list_exceptional.view.*

class ExceptionalListWaitingFragment : BaseFragment(),
        ExceptionalListContract.MyView {

    private lateinit var rootView: View
    private var sortingStatus: String = ""
    private var sendOrderValue: String = ""
    private var modelExc: Exceptional? = null

    private var isApproval: Boolean = false
    private var exceptionalID: String? = null
    private var exceptionalToken: String? = null
    private var exceptionalStatusApproval: Int? = null
    private var isChat:Boolean = false

    private var adapterExceptional: ExceptionalAdapter? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var filterSubmission: Filters? = null
    lateinit var mActivity: Activity
    private var skip: Int? = null
    private var exceptionals = ArrayList<Exceptional>()
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()
    private var multiExceptional = ArrayList<Exceptional>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         rootView = inflater.inflate(R.layout.fragment_list_exceptional, container, false)

        val bundle = arguments
        if (bundle != null) {
            // Both flags stay false when no arguments are supplied.
            isApproval = bundle.getBoolean("IS_APPROVAL")
            isChat = bundle.getBoolean("IS_CHAT")
        }

           // mActivity is lateinit and must be assigned before this view is created, otherwise
           // this line throws.
           rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        adapterExceptional = ExceptionalAdapter(exceptionals, mActivity)
        adapterExceptional!!.setOnItemClickListener(object : ExceptionalAdapter.OnItemClickListener {
            override fun onClickMore(view: View, item: Exceptional, position: Int) {


                val viewDialog = layoutInflater.inflate(R.layout.dialog_more_list, null)

                // The row is read from exceptionals by position, and its id, token and approval
                // status are kept for the delete and edit actions started from this sheet.
                modelExc = exceptionals[position]
                exceptionalID = modelExc?.excId
                exceptionalToken = modelExc?.excToken
                exceptionalStatusApproval = modelExc?.excStatusApproval


                viewDialog.ivTypeMore.text = modelExc?.type
                viewDialog.ivDateMore.text = modelExc?.date




                viewDialog.removeBtn.setOnClickListener {
                    showDialogDelete(false)
                }

                viewDialog.editBtn.setOnClickListener {
                    showEditDialog()
                    dismissButtonDialog()
                }

                bottomSheetDialog = BottomSheetDialog(viewDialog.context)
                bottomSheetDialog.setContentView(viewDialog)

                bottomSheetDialog.show()
            }

            override fun onClickApprove(view: View, item: Exceptional, position: Int) {
                // Approve, reject and revise on a single row only work while no rows are
                // multi-selected, so a tap during selection does not act on just one record.
                if (multiExceptional.size == 0){
                    modelExc = exceptionals[position]
                    showDialogApprove(false)
                }
            }

            override fun onClickReject(view: View, item: Exceptional, position: Int) {
                if (multiExceptional.size == 0){
                    modelExc = exceptionals[position]
                    showDialogReject(false)
                }
            }

            override fun onClickRevise(view: View, item: Exceptional, position: Int) {
                if (multiExceptional.size == 0){
                    modelExc = exceptionals[position]
                    showDialogRevise()
                }
            }

            override fun onClickEdit(view: View, item: Exceptional, position: Int) {
                modelExc = exceptionals[position]
                exceptionalID = modelExc?.excId
                exceptionalToken = modelExc?.excToken
                exceptionalStatusApproval = modelExc?.excStatusApproval
                showEditDialog()
            }

            override fun onClickRemove(view: View, item: Exceptional, position: Int) {
                modelExc = exceptionals[position]
                exceptionalID = modelExc?.excId
                exceptionalToken = modelExc?.excToken
                exceptionalStatusApproval = modelExc?.excStatusApproval
                showDialogDelete(false)
            }

            override fun onClickItem(view: View, item: Exceptional, position: Int) {
                // In chat mode, tapping hands the row back to the host. The cast throws if the
                // host is not an ExceptionalActivity.
                if (isChat){
                    (activity as ExceptionalActivity).backToRoom(item)
                }else{
                    // With no selection active, a tap opens the detail screen. Once something is
                    // selected, a tap toggles that row's selection instead.
                    if (multiExceptional.size == 0){
                        val intents = Intent(activity, RequestDetailActivity::class.java)
                        intents.putExtra("type","exceptional")
                        intents.putExtra("position", position)
                        intents.putExtra("tab","waiting")
                        // The detail screen receives the current sort order, sort status and
                        // filter along with the position.
                        intents.putExtra("sendOrderValue",sendOrderValue)
                        intents.putExtra("sortingStatus",sortingStatus)
                        intents.putExtra("filterSubmission",filterSubmission)
                        intents.putExtra("isApproval",isApproval)
                        startActivityForResult(intents,30)
                    }else{
                        // The isSelected flag is flipped first, and the row is then added to or
                        // removed from multiExceptional to match, so the flag and the list stay in
                        // step.
                        exceptionals[position].isSelected =  !exceptionals[position].isSelected
                        adapterExceptional!!.notifyDataSetChanged()

                        if (exceptionals[position].isSelected){
                            multiExceptional.add(item)
                        }else{
                            multiExceptional.remove(item)
                        }
                        checkSelectedMode()
                    }

                }

            }

        })

        // A long click on an item starts multi-select mode.
        adapterExceptional!!.setOnLongClickListener(object :  ExceptionalAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: Exceptional, position: Int) {
                // Only the first long click starts selection mode. Later long clicks are ignored
                // while any row is selected, so a row cannot be added twice.
                if (multiExceptional.size == 0){
                    exceptionals[position].isSelected =  !exceptionals[position].isSelected
                    adapterExceptional!!.notifyDataSetChanged()
                    multiExceptional.add(item)
                    showMultipleButtons()
                }
            }
        })

        rootView.recyclerView.adapter = adapterExceptional

        rootView.swipeLayout.setOnRefreshListener {
            onSwipeRefresh(this)
        }

        registerForContextMenu(rootView.recyclerView)


        // The approval view sorts by "id" and never shows the add button. The user's own list
        // sorts by "created_at" and shows the add button only when PrefsHelperB.menuExceptional is
        // set.
        if (isApproval){
            sendOrderValue = "id"
            refreshApproval("cleared")
            rootView.tvAddExceptional.hide()

        }else{
            sendOrderValue = "created_at"
            refreshList("cleared")
            if (!PrefsHelperB.menuExceptional){
                rootView.tvAddExceptional.hide()
            }
        }



        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the pending request so its result is not delivered to a destroyed fragment.
        currentDisposable()?.dispose()
    }



    override fun onFetchListSuccess(datas: List<ExceptionalData>,approvers: List<Approvers>? , status: String) {

            // "cleared" means a fresh load that replaces the list. Any other status appends the
            // new page to the rows already shown.
            if (status == "cleared"){
                exceptionals.clear()
            }

            // A null approver list leaves the saved preferences untouched. An empty list clears
            // the local name and id lists but still does not overwrite the preferences.
            if (approvers != null){
                saveTypeNames.clear()
                saveTypeIds.clear()
                if (approvers.isNotEmpty()){
                    for (approver in approvers){
                        saveTypeNames.add(approver.u_name)
                        saveTypeIds.add(approver.account_id.toString())
                    }
                    PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                    PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
                }
            }

            for (exceptional in datas.iterator()) {

            // A new list is built for each record so records never share approvers.
            var approvers = ArrayList<ExceptionalApprover>()
            approvers.clear()

            for (approver in exceptional.approver){
           approvers.add(ExceptionalApprover(approver.name, approver.accountId, approver.approvedDate,
                   approver.approvedStatus, approver.approvedNote))
                   }


            exceptional.toString()



            exceptionals.add(
                Exceptional(
                    exceptional.excId.toString(), exceptional.uName,
                    exceptional.excDescription, approvers, exceptional.excTypeName, exceptional.excDate,
                    exceptional.excStart, exceptional.excEnd, exceptional.excApprovalStatus.toString(),
                    exceptional.excToken, exceptional.excApprovalStatus, exceptional.createdAt, exceptional.approvedBy,
                    exceptional.approvedLevel,
                    isApproval,false,
                    exceptional.excStartLocation,
                    exceptional.excEndLocation
                )
            )
        adapterExceptional?.notifyDataSetChanged()
    }

        if (exceptionals.isEmpty()){
            showMesssageEmpty()
            exceptionals.clear()
            adapterExceptional?.notifyDataSetChanged()
        }


        // Every load ends any multi-selection, because the selected rows may no longer be in the
        // list.
        if (multiExceptional.size != 0){
            multiExceptional.clear()
            checkSelectedMode()
        }


        if (rootView.swipeLayout.isRefreshing){
            rootView.swipeLayout.isRefreshing = false
        }

        // Records how many rows are loaded so far, e.g. 20 after one page of 20 and 40 after the
        // next appended page.
        skip = exceptionals.size
    }



}
