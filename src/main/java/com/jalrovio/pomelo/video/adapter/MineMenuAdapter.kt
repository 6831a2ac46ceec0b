/*
 * Shows a menu whose items are plain drawable resource ids. Each id is bound as the icon of one
 * row, so every row shows only that image.
 */
package com.jalrovio.pomelo.video.adapter

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.jalrovio.pomelo.video.R

class MineMenuAdapter(items: ArrayList<Int>) : BaseQuickAdapter<Int, QuickViewHolder>(items) {

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int) =
        QuickViewHolder(R.layout.item_mine_menu, parent)

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: Int?) {
        holder.setImageResource(R.id.iv_icon, item!!)
    }
}
