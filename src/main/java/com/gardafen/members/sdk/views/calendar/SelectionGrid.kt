/*
 * Lays out tappable time labels in a grid where at most one label is selected. setSelections
 * replaces all the labels and clears the selection. Each label takes its margins from setMargins
 * at the time it is created, so margins must be set first. Column width is worked out on the first
 * layout that changes the bounds, applied to all existing labels, and then a relayout is posted.
 * Taps and select(value) both go through onItemSelected, which fades out the old label and fades
 * in the new one.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import com.gardafen.members.sdk.ApiInstance
import kotlin.math.roundToInt

class SelectionGrid : GridLayout
{
    // Always either null or one of the current child labels.
    private var currentlySelected: SelectableTextview? = null
    private var horizontalMargin = 0
    private var verticalMargin = 0
    private var selectionWidth = 0
    private val padding = (10 * ApiInstance.density).roundToInt()

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs, defStyleAttr)

    fun setSelections(selections: List<String>)
    {
        removeAllViews()
        // The old labels are gone, so a selection kept from before would point at a removed view.
        currentlySelected = null

        for (i in 0 until selections.size)
        {
            val selectionButton = SelectableTextview(context)
            selectionButton.text = selections[i]

            selectionButton.setOnClickListener { onItemSelected((it as SelectableTextview)) }

            // Width is whatever selectionWidth holds at this moment; it is only computed in
            // onLayout, which gives options added before the first layout that width.
            selectionButton.layoutParams = calculateParams(i)
            selectionButton.gravity = Gravity.CENTER
            selectionButton.setPadding(0, padding, 0, padding)
            selectionButton.setTextColor(Color.BLACK)
            addView(selectionButton)
        }
    }

    // Values are in dp and stored in pixels. For example, 10 at density 2 becomes 20 px.
    fun setMargins(horizontal: Int, vertical: Int) {
        verticalMargin = (vertical * ApiInstance.density).roundToInt()
        horizontalMargin = (horizontal * ApiInstance.density).roundToInt()
    }

    // null when nothing is selected
    fun selectedOption(): String?
    {
        return currentlySelected?.text?.toString()
    }

    // Matches on the exact label text. If no label matches, the current selection stays as it is.
    fun select(value: String)
    {
        if (childCount > 0)
        {
            for (i in 0 until childCount)
            {
                val option = getChildAt(i) as SelectableTextview
                if (option.text.toString() == value)
                {
                    onItemSelected(option)
                    break
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
    {
        super.onLayout(changed, left, top, right, bottom)
        // Runs only once, while selectionWidth is still 0. For example, a width of 1000 with 3
        // columns and a 30 px horizontal margin gives (1000 - 60) / 3 = 313 px per label.
        if (changed && selectionWidth == 0)
        {
            val totalMargin = (columnCount - 1) * horizontalMargin
            selectionWidth = (width - totalMargin) / columnCount
            for (i in 0 until childCount) getChildAt(i).layoutParams.width = selectionWidth
            // Posted rather than called directly, because a layout request made during onLayout
            // would be missed by the current pass.
            post { requestLayout() }
        }
    }

    // Each cell gets half the horizontal margin on each side, except the first column (no left)
    // and the last column (no right). With 3 columns, position 4 is in the middle column and gets
    // both halves.
    private fun calculateParams(position: Int): MarginLayoutParams
    {
        var left = horizontalMargin / 2
        var right = horizontalMargin / 2
        if (position % columnCount == 0)
        {
            left = 0
        }
        else if (position % columnCount == columnCount - 1)
        {
            right = 0
        }
        val layoutParams = MarginLayoutParams(
            selectionWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(left, verticalMargin / 2, right, verticalMargin / 2)

        return layoutParams
    }

    private fun onItemSelected(item: SelectableTextview)
    {
        // Tapping the label that is already selected does nothing, so it is not animated again.
        if (item != currentlySelected)
        {
            currentlySelected?.deselect()
            currentlySelected = item
            item.select()
        }
    }
}
