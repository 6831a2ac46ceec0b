// Stand-in for gcssloop's pager grid snap helper (not served by any registry): snaps PagerGridLayoutManager to whole pages.
package com.gcssloop.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

class PagerGridSnapHelper : SnapHelper() {
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val lm = layoutManager as PagerGridLayoutManager
        return intArrayOf(lm.getPosition(targetView) / lm.perPage * lm.width - lm.offset, 0)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val lm = layoutManager as PagerGridLayoutManager
        return lm.findViewByPosition(lm.page * lm.perPage)
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val lm = layoutManager as PagerGridLayoutManager
        if (lm.itemCount == 0 || lm.width == 0) return RecyclerView.NO_POSITION
        val page = lm.offset / lm.width + if (velocityX > 0) 1 else 0
        return page.coerceAtMost(lm.pages - 1) * lm.perPage
    }
}
