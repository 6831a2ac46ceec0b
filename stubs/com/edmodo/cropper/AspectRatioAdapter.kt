// Stand-in for the cropper fork's aspect-ratio list (cropper 1.0.1 lacks it): the chosen ratio is shown in the selected colour and handed to the listener; free has no fixed ratio.
package com.edmodo.cropper

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AspectRatio(internal val label: String, val x: Int, val y: Int) {
    val isFixed get() = x > 0
}

class AspectRatioAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = listOf(AspectRatio("自由", 0, 0), AspectRatio("1:1", 1, 1), AspectRatio("3:4", 3, 4), AspectRatio("4:3", 4, 3), AspectRatio("9:16", 9, 16), AspectRatio("16:9", 16, 9))
    private var chosen = 0
    private var color = Color.WHITE
    private var listener: ((AspectRatio) -> Unit)? = null

    fun setSelectedColor(color: Int) {
        this.color = color
    }

    fun setOnRatioSelectedListener(listener: (AspectRatio) -> Unit) {
        this.listener = listener
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val padding = (12 * parent.resources.displayMetrics.density).toInt()
        return object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(padding, padding, padding, padding) }) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as TextView
        view.text = items[position].label
        view.setTextColor(if (position == chosen) color else Color.GRAY)
        view.setOnClickListener {
            notifyItemChanged(chosen)
            chosen = position
            notifyItemChanged(position)
            listener?.invoke(items[position])
        }
    }
}
