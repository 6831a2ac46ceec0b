/*
 * Lists videos as thumbnails, one per MediaModel, each loaded by Glide from the file at the
 * model's path.
 */
package com.jalrovio.pomelo.video.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.entity.MediaModel
import java.io.File

class VideoAdapter(items: MutableList<MediaModel>) : BaseQuickAdapter<MediaModel, QuickViewHolder>(items) {

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int) =
        QuickViewHolder(R.layout.item_video, parent)

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: MediaModel?) {
        // Glide loads asynchronously and ties the request to the adapter's context. into replaces
        // any earlier request on the view, so a recycled holder shows the new item.
        Glide.with(context).load(File(item!!.path)).into(holder.getView<ImageView>(R.id.iv_thumb))
    }
}
