/*
 * A two-thumb range bar measured in value units from 0 to maxValue. setThumb is the single path
 * for code and touch alike. It clamps each thumb so the right stays at least minDiff above the
 * left, redraws, and reports both values. onDraw maps values to pixels through xOf, and
 * onTouchEvent maps pixels back.
 */
package com.jalrovio.pomelo.video.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.jalrovio.pomelo.video.R
import kotlin.math.abs

class VideoSliceSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun interface SeekBarChangeListener {
        fun SeekBarValueChanged(leftThumb: Int, rightThumb: Int)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val accent = ContextCompat.getColor(context, R.color.colorPrimary)
    private val radius = 10 * resources.displayMetrics.density
    private var listener: SeekBarChangeListener? = null
    private var maxValue = 0
    private var minDiff = 0
    private var leftValue = 0
    private var rightValue = 0
    private var draggingLeft = true

    fun setSeekBarChangeListener(l: SeekBarChangeListener) {
        listener = l
    }

    fun setMaxValue(value: Int) {
        maxValue = value
        invalidate()
    }

    fun setProgressMinDiff(value: Int) {
        minDiff = value
    }

    fun setLeftProgress(value: Int) = setThumb(true, value)

    fun setRightProgress(value: Int) = setThumb(false, value)

    private fun setThumb(left: Boolean, value: Int) {
        // With maxValue 4000, minDiff 1000 and right at 3000, asking for left 2500 gives 2000.
        // Asking for right 500 with left at 0 gives 1000. maxOf and minOf keep each lower bound at
        // or below its upper bound.
        if (left) leftValue = value.coerceIn(0, maxOf(0, rightValue - minDiff))
        else rightValue = value.coerceIn(minOf(maxValue, leftValue + minDiff), maxValue)
        invalidate()
        listener?.SeekBarValueChanged(leftValue, rightValue)
    }

    /**
     * Thumb centres stay one radius inside each edge. With width 400, radius 20 and maxValue 4000,
     * value 1000 lands at 20 + 0.25 × 360 = 110.
     */
    private fun xOf(value: Int) =
        radius + if (maxValue > 0) value.toFloat() / maxValue * (width - 2 * radius) else 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((radius * 3).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        val lx = xOf(leftValue)
        val rx = xOf(rightValue)
        paint.strokeWidth = radius / 2
        paint.color = Color.LTGRAY
        canvas.drawLine(radius, cy, width - radius, cy, paint)
        paint.color = accent
        canvas.drawLine(lx, cy, rx, cy, paint)
        canvas.drawCircle(lx, cy, radius, paint)
        canvas.drawCircle(rx, cy, radius, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val span = width - 2 * radius
        if (span <= 0) return false
        // Touches past an end give values outside 0..maxValue, which setThumb clamps.
        val value = ((event.x - radius) / span * maxValue).toInt()
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The nearer thumb follows the finger until it is lifted.
            draggingLeft = abs(value - leftValue) < abs(value - rightValue) || value < leftValue
            // Keeps a scrolling parent from taking over the drag.
            parent.requestDisallowInterceptTouchEvent(true)
        }
        setThumb(draggingLeft, value)
        return true
    }
}
