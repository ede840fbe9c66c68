// Stand-in for daimajia AndroidSwipeLayout's SwipeLayout: no registry here serves that library.
// Written from the app's calls (the swipe row adapters). Children: the bottom (action) view,
// then the surface view last. A horizontal drag, open() or close() reveals or hides the bottom.
package com.daimajia.swipe

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

open class SwipeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Only Left and Right exist here; the library's DragEdge also has Top and Bottom.
     */
    enum class DragEdge { Left, Right }

    // PullOut slides the bottom view in beside the surface; LayDown leaves it under the surface.
    enum class ShowMode { LayDown, PullOut }

    var showMode = ShowMode.PullOut
        set(value) { field = value; place() }

    var isSwipeEnabled = true

    private val drags = LinkedHashMap<DragEdge, View>()
    private var edge = DragEdge.Right
    private var opened = false
    private var offset = 0f
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    fun addDrag(dragEdge: DragEdge, child: View) {
        drags[dragEdge] = child
        edge = dragEdge
        requestLayout()
    }

    /**
     * Here open() jumps straight to fully open and close() straight to shut, while the library's
     * open() and close() slide there smoothly.
     */
    fun open() { opened = true; offset = range(); place() }

    fun close() { opened = false; offset = 0f; place() }

    // Without addDrag, the first of several children is the bottom view (right edge).
    private fun bottom(): View? = drags[edge] ?: if (childCount > 1) getChildAt(0) else null

    private fun surface(): View? = (childCount - 1 downTo 0).map { getChildAt(it) }
        .firstOrNull { it !== bottom() && it !in drags.values }

    private fun range() = (bottom()?.width ?: 0).toFloat()

    private fun dir() = if (edge == DragEdge.Right) 1 else -1

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        bottom()?.let {
            val x = if (edge == DragEdge.Right) right - left - it.measuredWidth else 0
            it.layout(x, it.top, x + it.measuredWidth, it.bottom)
        }
        if (!dragging) offset = if (opened) range() else 0f
        place()
    }

    // Moves the surface by the offset and shows the bottom view only while any of it is revealed.
    private fun place() {
        val b = bottom() ?: return
        surface()?.translationX = -dir() * offset
        b.translationX = if (showMode == ShowMode.PullOut) dir() * (range() - offset) else 0f
        b.visibility = if (offset > 0f) View.VISIBLE else View.INVISIBLE
    }

    // A move past the touch slop, more across than down, is a swipe; others stay with the list.
    private fun isSideways(ev: MotionEvent) =
        abs(ev.x - downX) > slop && abs(ev.x - downX) > abs(ev.y - downY)

    private fun canSwipe() = isSwipeEnabled && isEnabled && bottom() != null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!canSwipe()) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; startOffset = offset; dragging = false }
            MotionEvent.ACTION_MOVE -> if (isSideways(ev)) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!canSwipe()) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; startOffset = offset }
            MotionEvent.ACTION_MOVE -> if (dragging || isSideways(ev)) {
                if (!dragging) {
                    // The press becomes a drag: the click in progress is cancelled.
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                }
                offset = (startOffset + dir() * (downX - ev.x)).coerceIn(0f, range())
                place()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // Here release opens past half the range whatever the fling speed, while the
                // library also weighs the release velocity and whether the layout was open before
                // the drag.
                if (offset * 2 > range()) open() else close()
                return true
            }
        }
        super.onTouchEvent(ev)
        return true
    }
}
