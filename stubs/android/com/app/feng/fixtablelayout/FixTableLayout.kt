// Stand-in for fixtablelayout's FixTableLayout (the library is not served by any registry here):
// a table built through an IDataAdapter. The first column (its title, then each row's left data)
// stays on the left; the other columns scroll sideways, and the whole table scrolls down.
package com.app.feng.fixtablelayout

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.app.feng.fixtablelayout.inter.IDataAdapter

open class FixTableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    private val leftTable = TableLayout(context)
    private val rightTable = TableLayout(context)

    init {
        addView(LinearLayout(context).apply {
            addView(leftTable)
            addView(HorizontalScrollView(context).apply { addView(rightTable) })
        })
    }

    fun setAdapter(adapter: IDataAdapter) {
        leftTable.removeAllViews()
        rightTable.removeAllViews()
        val count = adapter.getTitleCount()
        if (count == 0) return
        val titles = List(count) { cell(true).apply { text = adapter.getTitleAt(it) } }
        // The title row goes into the scrolled tables, so here it scrolls away with the rows,
        // while the library keeps its title row fixed above them.
        addRow(titles)
        for (position in 0 until adapter.getItemCount()) {
            val cells = MutableList(count) { cell(false) }
            adapter.convertData(position, cells)
            cells[0] = cell(false).also { adapter.convertLeftData(position, it) }
            addRow(cells)
        }
    }

    private fun addRow(cells: List<TextView>) {
        leftTable.addView(TableRow(context).apply { addView(cells[0]) })
        rightTable.addView(TableRow(context).apply { cells.drop(1).forEach { addView(it) } })
    }

    // Single-line cells, so that the left and right rows keep the same height.
    private fun cell(title: Boolean) = TextView(context).apply {
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        isSingleLine = true
        if (title) {
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundColor(Color.LTGRAY)
        }
    }
}
