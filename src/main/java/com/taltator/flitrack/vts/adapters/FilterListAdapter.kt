/*
 * Base for filter lists whose rows carry a check state. Subclasses say how to read and write that
 * state, and the constructor's idOf and nameOf say how a row is identified and named. Every change
 * (row tap, selectAll, addItems, clearItems) ends in selectionChanged. That method recomputes the
 * checked ids and hands them to the LiveData, the count listener and the selection listener, in
 * that order. BaseListAdapter holds the items and inflates the rows; the text mapper is set to
 * each row's name.
 */
package com.taltator.flitrack.vts.adapters

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem
import com.taltator.flitrack.vts.models.BranchItem
import com.taltator.flitrack.vts.models.CompanyItem
import com.taltator.flitrack.vts.models.GroupItem
import com.taltator.flitrack.vts.widgets.BaseListAdapter

/**
 * A list of a filter section: each row is checked or not. The selection is the checked rows'
 * ids, comma separated, or null when none is checked; the listeners hear of each change.
 * Rows are told apart by id: added rows replace those of the same id.
 */
abstract class FilterListAdapter<T>(private val idOf: (T) -> Any, private val nameOf: (T) -> String) : BaseListAdapter<T>() {

    /** Told the new selection whenever it changes. */
    interface SelectionListener {
        /**
         * The empty default body lets an implementer leave the method out.
         */
        fun onSelectionChanged(ids: String?) {}
    }

    private var selectionListener: SelectionListener? = null
    private var countListener: ((String) -> Unit)? = null
    /**
     * Holds no value until the first change; it is set with setValue, so changes must be made on
     * the main thread.
     */
    private val selection = MutableLiveData<String?>()

    init {
        setTextMapper { nameOf(it) }
    }

    abstract fun isChecked(item: T): Boolean

    abstract fun setChecked(item: T, checked: Boolean)

    fun setSelectionListener(listener: SelectionListener) {
        selectionListener = listener
    }

    /** Told the number of checked rows whenever it changes. */
    fun setOnCountChangeListener(listener: (String) -> Unit) {
        countListener = listener
    }

    fun getSelection(): LiveData<String?> = selection

    fun selectAll(select: Boolean) {
        // State is written through setChecked for every row, then the rows are redrawn and the new
        // selection is reported.
        getItems().forEach { setChecked(it, select) }
        notifyDataSetChanged()
        selectionChanged()
    }

    override fun addItems(list: List<T>) {
        // Ids are compared with equals. Example: rows with ids 1 and 2 plus added rows 2 and 3
        // give 1, 2 and 3, and the new row 2, with its own check state, replaces the old one.
        val ids = list.map { idOf(it) }
        getItems().removeAll { idOf(it) in ids }
        super.addItems(list)
        // Reported again because added rows may arrive already checked.
        selectionChanged()
    }

    override fun clearItems() {
        super.clearItems()
        selectionChanged()
    }

    override fun getLayoutResId(): Int = R.layout.lay_object_item

    override fun bindView(itemView: View, item: T, position: Int) {
        itemView.findViewById<TextView>(R.id.tvObjectName).text = nameOf(item)
        val box = itemView.findViewById<CheckBox>(R.id.chkObject)
        box.isChecked = isChecked(item)
        // The row and its box go to the same handler, so a tap anywhere on the row toggles the
        // state once.
        itemView.setOnClickListener { onRowTapped(item, box) }
        box.setOnClickListener { onRowTapped(item, box) }
    }

    protected open fun onRowTapped(item: T, box: CheckBox) {
        setChecked(item, !isChecked(item))
        // The box is set from the stored state rather than toggled, so it agrees with the model
        // even after the box's own click has already flipped it.
        box.isChecked = isChecked(item)
        selectionChanged()
    }

    private fun selectionChanged() {
        val checked = getItems().filter { isChecked(it) }
        // Example: rows 4 and 7 checked give "4,7" and a count of "2"; no checked rows give null
        // and "0".
        val ids = if (checked.isEmpty()) null else checked.joinToString(",") { idOf(it).toString() }
        selection.value = ids
        countListener?.invoke(checked.size.toString())
        selectionListener?.onSelectionChanged(ids)
    }
}

/**
 * Company, branch and group rows keep their state in each item's isChecked, so a re-added row
 * brings its own state.
 */
class CompanyFilterAdapter : FilterListAdapter<CompanyItem>({ it.companyId }, { it.companyName }) {
    override fun isChecked(item: CompanyItem) = item.isChecked
    override fun setChecked(item: CompanyItem, checked: Boolean) { item.isChecked = checked }
}

class BranchFilterAdapter : FilterListAdapter<BranchItem>({ it.branchId }, { it.branchName }) {
    override fun isChecked(item: BranchItem) = item.isChecked
    override fun setChecked(item: BranchItem, checked: Boolean) { item.isChecked = checked }
}

class GroupFilterAdapter : FilterListAdapter<GroupItem>({ it.groupId }, { it.groupName }) {
    override fun isChecked(item: GroupItem) = item.isChecked
    override fun setChecked(item: GroupItem, checked: Boolean) { item.isChecked = checked }
}

/** What a report is based on (1 distance, 2 duration): every choice starts checked. */
class BasedOnFilterAdapter : FilterListAdapter<AddDeviceSpinnerItem>({ it.id }, { it.name }) {
    // State lives in the adapter and is keyed by id rather than stored on the item, so any new id
    // counts as checked and re-adding an id keeps its state; clearItems does not empty this set.
    private val unchecked = HashSet<Int>()
    override fun isChecked(item: AddDeviceSpinnerItem) = item.id !in unchecked
    override fun setChecked(item: AddDeviceSpinnerItem, checked: Boolean) {
        if (checked) unchecked.remove(item.id) else unchecked.add(item.id)
    }
}
