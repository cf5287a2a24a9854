package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivityFirebase
import com.solroren.lm.wmsmobile.data.model_response.task.DataFirebaseChange
import com.solroren.lm.wmsmobile.data.model_response.task.DataFirebaseNew
import com.solroren.lm.wmsmobile.data.model_response.task.DataMovementFirebase
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.woxthebox.draglistview.BoardView
import org.json.JSONObject

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    private var adapterExpandTask = TaskExpandableAdapter(this, this)
    var mBoardView: BoardView? = null
    private var projectId: String? = null
    private var boards = ArrayList<TaskBoard>()
    private var members = ArrayList<TaskMember>()
    private var tags = ArrayList<Tag>()
    private var projectCusId: Int? = null

    // Applies a realtime change message (new, changed, moved or deleted task)
    // to the board data, the column headers and the board views.
    private fun refreshData(objSnap: JSONObject) {
        // getString throws if "type" is missing; unknown types fall through with no change.
        when (objSnap.getString("type")) {
            "NEW" -> {
                val model = Gson().fromJson<DataFirebaseNew>(objSnap.toString(), object : TypeToken<DataFirebaseNew>() {}.type)

                // Only top-level tasks get a card; a new subtask arrives with a nonzero parent_id
                // and is not added here.
                if (model.parent_id == 0) {
                    // Ids are compared as strings so numeric and text forms of the same id match.
                    val list = boards.find { it.boardId.toString() == model.column_id.toString() }

                    if (list != null) {
                        val pos = boards.indexOf(list)

                        if (pos != -1) {
                            val item = TaskItem(
                                model.code ?: "",
                                model.id,
                                "",
                                "N",
                                "",
                                "",
                                0,
                                "",
                                "",
                                "",
                                0,
                                projectCusId!!,
                                projectId!!.toInt(),
                                "",
                                list.boardId,
                                list.boardName,
                                0,
                                0,
                                members.sortedWith(MemberOrder()),
                                null,
                                0,
                                0,
                                0,
                                isOffline = false,
                                isNew = true,
                                createdAt = model.created_at ?: ""
                            )

                            // The card goes to the front of both boards and the adapter list so
                            // their indexes keep matching, and the header shows the new total.
                            boards[pos].boardItem.add(0, item)
                            boards[pos].boardTotal++

                            mBoardView?.getHeaderView(pos)?.findViewById<TextView>(R.id.text)?.text = boards[pos].boardName
                            mBoardView?.getHeaderView(pos)?.findViewById<TextView>(R.id.title)?.text = boards[pos].boardTotal.toString()
                            mBoardView?.getAdapter(pos)?.getItemList()?.add(0, item)
                            mBoardView?.getAdapter(pos)?.notifyDataSetChanged()
                            mBoardView?.getRecyclerView(pos)?.scrollToPosition(0)

                            // The expandable list gets the same front position as the board.
                            adapterExpandTask.addListItem(0)
                        }
                    }
                }
            }
            "CHANGE_DATA" -> {
                val model = Gson().fromJson<DataFirebaseChange>(objSnap.toString(), object : TypeToken<DataFirebaseChange>() {}.type)
                val list = boards.find { it.boardId.toString() == model.column_id.toString() }

                if (list != null) {
                    val pos = boards.indexOf(list)

                    if (pos != -1) {
                        // A positive parent_id means the change concerns a subtask, so the parent
                        // card is looked up instead and only its subtask count changes.
                        val item = if (model.parent_id > 0) {
                            list.boardItem.find { it.taskId.toString() == model.parent_id.toString() }
                        } else {
                            list.boardItem.find { it.taskId.toString() == model.id.toString() }
                        }

                        if (item != null) {
                            val index = list.boardItem.indexOf(item)

                            if (index != -1) {
                                // The adapter list is read at the index found in boardItem, so
                                // both lists must stay in the same order; NEW and DELETE change
                                // them together for that reason.
                                val card = mBoardView?.getAdapter(pos)?.itemList?.get(index) as TaskItem

                                if (model.parent_id > 0) {
                                    card.totalSubtask = card.totalSubtask?.plus(1)
                                } else {
                                    if (model.title != null) {
                                        card.taskName = model.title
                                    }

                                    if (model.created_at != null) {
                                        card.taskCreatedAt = model.created_at
                                    }

                                    if (model.priority != null) {
                                        // Priority maps High to 1, Medium to 2 and Low to 3; any
                                        // other text gives 0.
                                        card.taskPriority =
                                            when (model.priority) {
                                                "Medium" -> 2
                                                "High" -> 1
                                                "Low" -> 3
                                                else -> 0
                                            }
                                    }

                                    if (model.dueDate != null) {
                                        // dueDate holds the start date at [0] and the due date at
                                        // [1]; a one-entry list throws on [1], which is swallowed,
                                        // so only the start date is updated.
                                        if (model.dueDate.toString() != "" && !model.dueDate.isEmpty()) {
                                            try {
                                                card.taskStartDate = model.dueDate[0].toString()
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }

                                    if (model.dueDate != null) {
                                        if (model.dueDate.toString() != "" && !model.dueDate.isEmpty()) {
                                            try {
                                                card.taskDueDate = model.dueDate[1].toString()
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }

                                    if (model.desc != null) {
                                        card.taskDesc = model.desc
                                    }

                                    if (model.complete != null) {
                                        // Status "1" becomes "Y", "0" or empty becomes "N", and
                                        // any other value is stored as sent.
                                        card.taskStatus =
                                            when(model.complete) {
                                                "0" -> "N"
                                                "1" -> "Y"
                                                "" -> "N"
                                                else -> model.complete
                                            }
                                    }

                                    if (model.assignee_name != null) {
                                        card.assignedName = model.assignee_name
                                    }

                                    if (model.assignee_photo != null) {
                                        card.assignedImage = model.assignee_photo
                                    }

                                    // Assignee id, file total and comment total are always
                                    // overwritten, even with null, unlike the guarded fields
                                    // above.
                                    card.assignedId = model.assignee

                                    card.totalFile = model.total_file

                                    card.totalComment = model.total_comment

                                    if (model.childs != null) {
                                        card.totalSubtask = model.childs!!.size
                                    }

                                    if (model.tags != null) {
                                        card.totalTag = model.tags.size
                                    }
                                }

                                mBoardView?.getAdapter(pos)?.notifyDataSetChanged()

                                adapterExpandTask.updateListItem(pos)
                            }
                        }
                    }
                }
            }
            "MOVEMENT" -> {
                val model = Gson().fromJson<DataMovementFirebase>(objSnap.toString(), object : TypeToken<DataMovementFirebase>() {}.type)
                var indexOfColumnFrom: Int? = null
                var indexOfItemFrom: Int? = null

                // Every column is scanned, and if the id appears more than once the last match
                // wins.
                boards.forEachIndexed { key, it ->
                    it.boardItem.forEachIndexed { index, item ->
                        if (item.taskId.toString() == model.id) {
                            indexOfColumnFrom = key
                            indexOfItemFrom = index
                        }
                    }
                }

                if (indexOfColumnFrom != null && indexOfItemFrom != null) {
                    val indexofColumnTo = boards.indexOfFirst { it.boardId.toString() == model.column_id }
                    var indexOfItemTo = 0

                    // The card's position in the activities list is its destination row; it stays
                    // 0 when the list is null or empty.
                    model.activities?.let { activities ->
                        if (activities.isNotEmpty()) {
                            indexOfItemTo = activities.indexOfFirst { it.id.toString() == model.id }
                        }
                    }

                    // The view moves first without scrolling; changeArray then applies the same
                    // move to boards using the source indices taken before either change.
                    mBoardView?.moveItem(indexOfColumnFrom!!, indexOfItemFrom!!, indexofColumnTo, indexOfItemTo, false)
                    changeArray(indexOfColumnFrom!!, indexOfItemFrom!!, indexofColumnTo, indexOfItemTo)
                    changeItemAdapterUI(indexofColumnTo, indexOfItemTo)
                }
            }
            "DELETE" -> {
                val model = Gson().fromJson<DataActivityFirebase>(objSnap.toString(), object : TypeToken<DataActivityFirebase>() {}.type)
                
                // Both ids go through toInt() before comparing, so "05" matches 5; a non-numeric
                // or null id throws.
                val list = boards.find { it.boardId.toString() == model.column_id!!.toInt().toString() }

                if (list != null) {
                    val pos = boards.indexOf(list)

                    if (pos != -1) {
                        val item = list.boardItem.find { it.taskId.toString() == model.id!!.toInt().toString() }

                        if (item != null) {
                            val index = list.boardItem.indexOf(item)

                            if (index != -1) {
                                // index is read before removal so the adapter list drops the same
                                // row.
                                boards[pos].boardItem.remove(item)
                                boards[pos].boardTotal--

                                mBoardView?.getHeaderView(pos)?.findViewById<TextView>(R.id.text)?.text = boards[pos].boardName
                                mBoardView?.getHeaderView(pos)?.findViewById<TextView>(R.id.title)?.text = boards[pos].boardTotal.toString()
                                mBoardView?.getAdapter(pos)?.getItemList()?.removeAt(index)
                                mBoardView?.getAdapter(pos)?.notifyDataSetChanged()

                                adapterExpandTask.updateListItem(pos)
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun resetBoard() {
        // Clearing removes every column, so drag items are set again before the columns are
        // rebuilt.
        mBoardView?.clearBoard()
        mBoardView?.setCustomDragItem(MyDragItem(applicationContext, R.layout.column_item))
        mBoardView?.setCustomColumnDragItem(MyColumnDragItem(applicationContext, R.layout.column_drag_layout))

        // Columns are added in boards order, so column index equals the boards index used by
        // refreshData.
        boards.forEach {
            addColumn(it)
        }

        // The add-column entry comes after the real columns so it never shifts their indexes.
        addNewColumn("Add New Column..")

        setRecyclerView(0)
    }
}
