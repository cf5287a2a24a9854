/*
 * Loads the cancellations in the waiting statuses into a vertical RecyclerView and opens a detail
 * screen when a row is tapped. It is the View half of a presenter pair. onCreateView builds the
 * list and asks CancellationPresenter for data. The presenter then calls back with showProgress,
 * clearList, fetchData and the empty-message and toast methods. fetchData turns each response item
 * into a Cancellation with exactly three approver slots before it is shown.
 */
package com.solroren.lm.wmsmobile.ui.cancellation.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Cancellation
import com.solroren.lm.wmsmobile.data.model.CancellationApprover
import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationData
import com.solroren.lm.wmsmobile.ui.cancellation.CancellationDetailActivity
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.android.synthetic.main.fragment_list_cancellation.view.*

class CancellationListWaitingFragment : Fragment(), CancellationContract.View {

    // Created in onCreateView; until then clearList's safe call leaves the adapter untouched.
    private var adapter: CancellationAdapter? = null
    private lateinit var rootView: View
    // Rows in display order; a tapped row's position is used directly as an index here.
    private val listCancellation = arrayListOf<Cancellation>()
    // Built with this fragment as its view, so its callbacks may arrive any time after
    // apiListWaiting is called.
    private val presenter = CancellationPresenter(this)

    private var myProgressBar: AVLoadingIndicatorView? = null

    // Set in onAttach, which runs before onCreateView, so the cast in onItemClick and the layout
    // manager get a non-null context.
    private var mActivity : Activity? = null

    private fun onItemClick() {
        rootView.recyclerView.addOnItemTouchListener(
                RecyclerItemClickListener(mActivity as Activity, rootView.recyclerView, object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val models = listCancellation[position]
                        // Passes the tapped Cancellation to the detail screen under the key
                        // "model".
                        Intent(activity, CancellationDetailActivity::class.java).apply {
                            putExtra("model", models)
                            startActivity(this)
                        }
                    }

                    override fun onItemLongClick(view: View?, position: Int) {

                    }

                })
        )
    }

    // The presenter calls this before each request, so a repeated load replaces rows instead of
    // appending to them.
    override fun clearList() {
        listCancellation.clear()
        adapter?.notifyDataSetChanged()
    }

    // Appends to listCancellation rather than replacing it, so it relies on clearList having run
    // first.
    override fun fetchData(data: List<CancellationData>) {

        for (model in data) {
            val datax = model.approver
            val list = arrayListOf<CancellationApprover>()
            list.clear()

            // Pad the approver list with placeholders up to three entries
            if (datax.isNotEmpty()) {

                for (datax2 in datax) {
                    list.add(CancellationApprover(datax2.name, datax2.approvedDate, datax2.approvedStatus))
                }

                // Worked sizes: 1 approver gets 2 placeholders and 2 gets 1, so both end at 3; 3
                // or more are left as they are.
                when (list.size) {
                    1 -> {
                        var i = 1
                        do {
                            list.add(CancellationApprover("-","-",1))
                            i++
                        } while (i <= 2)
                    }

                    2 -> {
                        list.add(CancellationApprover("-","-",1))
                    }

                }

            } else {
                // No approvers: the loop runs for i = 1, 2, 3 and adds three placeholders.
                var i = 1
                do {
                    list.add(CancellationApprover("-","-",1))
                    i++
                } while (i <= 3)
            }


            // The numeric id is stored as text, and the last field is always an empty string here.
            listCancellation.add(
                Cancellation(
                    model.id.toString(),
                    model.uName,
                    list,
                    model.type,
                    model.date,
                    ""
                )
            )

            // No notify call is made in this method, so resetting the adapter is what makes the
            // RecyclerView rebind and show the appended rows.
            rootView.recyclerView.adapter = adapter


        }
    }

    override fun hideMessageEmpty() {
        rootView.tvNoData.visibility = View.GONE
    }

    override fun hideProgress() {
        rootView.progressBar.visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context is not an Activity.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The layout manager and adapter must be in place before presenter.apiListWaiting, because
        // its callbacks touch rootView and the adapter.
        rootView = inflater.inflate(R.layout.fragment_list_cancellation, container, false)
        myProgressBar = rootView.findViewById<View>(R.id.progressBar) as AVLoadingIndicatorView

        rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        adapter = CancellationAdapter(listCancellation)
        rootView.recyclerView.adapter = adapter

        // Hides the empty label until the presenter reports an empty result.
        hideMessageEmpty()
        presenter.apiListWaiting()

        onItemClick()

        return rootView
    }

    override fun showMesssageEmpty() {
        rootView.tvNoData.visibility = View.VISIBLE
    }

    override fun showProgress() {
        rootView.progressBar.visibility = View.VISIBLE
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    // Disposes the pending request before teardown, so no callback reaches this view afterwards.
    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }
}
