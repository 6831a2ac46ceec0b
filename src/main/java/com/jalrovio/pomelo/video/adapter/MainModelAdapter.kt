/*
 * Binds each MainModel to a row layout, setting its icon resource and its title. The list passed
 * in becomes the adapter's item list.
 */
package com.jalrovio.pomelo.video.adapter

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.entity.MainModel

class MainModelAdapter(items: ArrayList<MainModel>) : BaseQuickAdapter<MainModel, QuickViewHolder>(items) {

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int) =
        QuickViewHolder(R.layout.item_main_model, parent)

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: MainModel?) {
        // Items are assumed non-null; a null item throws here.
        holder.setImageResource(R.id.iv_icon, item!!.icon).setText(R.id.tv_title, item.title)
    }
}
