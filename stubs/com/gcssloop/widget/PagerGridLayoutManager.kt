// Stand-in for gcssloop's pager grid layout manager (not served by any registry): pages of rows x columns, side by side.
package com.gcssloop.widget

import android.graphics.PointF
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.sign

class PagerGridLayoutManager(private val rows: Int, private val columns: Int, orientation: Int) :
    RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

    interface PageListener {
        fun onPageSizeChanged(pageSize: Int)
        fun onPageSelect(pageIndex: Int)
    }

    internal val perPage = rows * columns
    internal var offset = 0
    internal var page = -1
    private var pageCount = -1
    private var lastWidth = -1
    private var listener: PageListener? = null

    internal val pages get() = (itemCount + perPage - 1) / perPage

    fun setPageListener(l: PageListener) {
        listener = l
    }

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled() = true

    override fun canScrollHorizontally() = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // a new width keeps the current page in view
        if (width != lastWidth) {
            offset = max(page, 0) * width
            lastWidth = width
        }
        fill(recycler)
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val old = offset
        fill(recycler, offset + dx)
        return offset - old
    }

    override fun computeScrollVectorForPosition(targetPosition: Int) =
        PointF((targetPosition / perPage * width - offset).sign.toFloat(), 0f)

    // Lays out every item of the pages in view; rows are height / rows tall, or the items' own height when the height is not fixed.
    private fun fill(recycler: RecyclerView.Recycler, to: Int = offset) {
        offset = to.coerceIn(0, max(0, (pages - 1) * width))
        detachAndScrapAttachedViews(recycler)
        val w = width / columns
        val exact = heightMode == MeasureSpec.EXACTLY
        for (i in 0 until itemCount) {
            val pageLeft = i / perPage * width - offset
            if (pageLeft + width <= 0 || pageLeft >= width) continue
            val v = recycler.getViewForPosition(i)
            addView(v)
            v.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                if (exact) MeasureSpec.makeMeasureSpec(height / rows, MeasureSpec.EXACTLY) else MeasureSpec.UNSPECIFIED
            )
            val left = pageLeft + i % columns * w
            val top = i % perPage / columns * v.measuredHeight
            layoutDecorated(v, left, top, left + w, top + v.measuredHeight)
        }
        recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
        if (pages != pageCount) {
            pageCount = pages
            listener?.onPageSizeChanged(pages)
        }
        val now = if (width > 0) (offset + width / 2) / width else 0
        if (now != page) {
            page = now
            listener?.onPageSelect(now)
        }
    }
}
