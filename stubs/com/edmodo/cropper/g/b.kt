// Stand-in for the cropper fork's aspect-ratio list (cropper 1.0.1 lacks it), with the caller's names: b = the list adapter (g = colour of the chosen item, h = listener of the chosen ratio); a = a ratio (e = fixed, false for free; a = x; b = y).
package com.edmodo.cropper.g

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class a(internal val label: String, private val x: Int, private val y: Int) {
    fun e() = x > 0
    fun a() = x
    fun b() = y
}

class b : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = listOf(a("自由", 0, 0), a("1:1", 1, 1), a("3:4", 3, 4), a("4:3", 4, 3), a("9:16", 9, 16), a("16:9", 16, 9))
    private var chosen = 0
    private var color = Color.WHITE
    private var listener: ((a) -> Unit)? = null

    fun g(color: Int) {
        this.color = color
    }

    fun h(listener: (a) -> Unit) {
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
