/*
 * Lists cancellation requests with an approved status. onCreateView sets up a vertical
 * RecyclerView whose adapter shares listCancellation, hides the empty message, asks
 * CancellationPresenter for approved data and registers row clicks, in that order. The presenter
 * updates the screen through the contract's View methods. fetchData reshapes each CancellationData
 * into a Cancellation with at least three approvers so the adapter can index slots 0 to 2. A
 * tapped row opens CancellationDetailActivity with its model.
 */
package com.solroren.lm.wmsmobile.ui.cancellation.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Cancellation
import com.solroren.lm.wmsmobile.data.model.CancellationApprover
import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationData
import com.solroren.lm.wmsmobile.ui.cancellation.CancellationDetailActivity
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.wang.avi.AVLoadingIndicatorView

import kotlinx.android.synthetic.main.fragment_list_cancellation.view.*

class CancellationListApprovedFragment : Fragment(), CancellationContract.View {

    // Set in onAttach, which runs before onCreateView, so the layout manager, toasts and click
    // listener get a non-null context.
    private var mActivity : Activity?= null

    private lateinit var rootView: View

    private var adapter : CancellationAdapter?= null

    // The same list object is given to the adapter; clearList and fetchData change it in place
    // rather than replacing it.
    private var listCancellation = arrayListOf<Cancellation>()

    private var myProgressBar : AVLoadingIndicatorView?= null

    // Created with the fragment instance, so it exists before any view; its View callbacks need
    // rootView, which is set only in onCreateView.
    private var presenter = CancellationPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_list_cancellation, container, false)

        myProgressBar = rootView.findViewById(R.id.progressBar)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        adapter = CancellationAdapter(listCancellation)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        //Hide message empty data
        hideMessageEmpty()

        //Fetch data cuti / dinas berdasarkan status approval approved
        presenter.apiListApproved()

        onItemClick()

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }


    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    override fun clearList() {
        listCancellation.clear()
        adapter?.notifyDataSetChanged()
    }

    // Appends without clearing, so clearList must run first to avoid duplicates. Approver lists
    // are padded to three: 1 real approver gets 2 placeholders, 2 get 1, and none gets 3 through
    // generateNormalApprover(…, 2); 3 or more stay as they are.
    override fun fetchData(data: List<CancellationData>) {
        for (cuti in data) {
            val listApprover = arrayListOf<CancellationApprover>()
            listApprover.clear()

            if (cuti.approver.isNotEmpty()) {
                for (approver in cuti.approver) {
                    listApprover.add(CancellationApprover(approver.name, approver.approvedDate, approver.approvedStatus))
                }

                when (listApprover.size) {
                    1 -> generateNormalApprover(listApprover, 1)
                    2 -> listApprover.add(CancellationApprover(
                            "-", "-", 1
                    ))
                }

            } else {
                generateNormalApprover(listApprover, 2)
            }

            listCancellation.add(
                    Cancellation(
                            cuti.id.toString(),
                            cuti.uName,
                            listApprover,
                            cuti.type,
                            cuti.date,
                            cuti.statusApproval.toString()
                    )
            )

            // No notify call is made here; reassigning the adapter makes the RecyclerView drop and
            // rebind its rows, and this runs once per item.
            rootView.recyclerView.adapter = adapter
        }
    }

    // The do-while adds count + 1 placeholders: count 1 adds two (index 1, then 2), and count 2
    // adds three.
    private fun generateNormalApprover(listApprover: ArrayList<CancellationApprover>, count: Int) {
        var index = 0
        do  {
            index++
            listApprover.add(
                CancellationApprover(
                    "-", "-", 1
                )
            )
        } while (index <= count)
    }

    private fun onItemClick() {
        rootView.recyclerView.addOnItemTouchListener(
                RecyclerItemClickListener(mActivity as Activity, rootView.recyclerView, object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // position indexes listCancellation directly; it lines up with the row
                        // because the adapter shows the same list.
                        val model = listCancellation[position]
                        val intent = Intent(activity, CancellationDetailActivity::class.java).apply {
                            // Passing the model as an extra requires Cancellation to be Parcelable
                            // or Serializable.
                            putExtra("model", model)
                        }
                        startActivity(intent)
                    }

                    override fun onItemLongClick(view: View?, position: Int) {}
                })
        )
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
    }

    // The presenter is told first, while the fragment is still intact.
    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }
}
