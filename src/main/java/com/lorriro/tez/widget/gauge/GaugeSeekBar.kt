/*
 * Draws a half-circle gauge whose filled part follows progress. Setting progress clamps it and
 * requests a redraw, and onDraw sizes everything from the view's width on each pass.
 */
package com.lorriro.tez.widget.gauge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A half-circle gauge: a grey track with the progress (0 to 1) drawn over it in green.
 */
class GaugeSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var progress: Float = 0f
        set(value) {
            // Out-of-range values are clamped; for example, 1.3 becomes 1 and -0.2 becomes 0.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    /**
     * One paint is reused for both arcs, and only its colour changes between them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Example: width 600 gives stroke 50 and a square from 50 to 550, so the arc's size
        // follows the width only, whatever the height.
        val stroke = width / 12f
        paint.strokeWidth = stroke
        bounds.set(stroke, stroke, width - stroke, width - stroke)
        paint.color = Color.LTGRAY
        // Angles run clockwise from three o'clock, so start 180 with sweep 180 draws the upper
        // half from left to right.
        canvas.drawArc(bounds, 180f, 180f, false, paint)
        paint.color = Color.rgb(46, 125, 50)
        // The filled sweep is 180 times progress; 0.5 gives 90 degrees, ending at the top.
        canvas.drawArc(bounds, 180f, 180f * progress, false, paint)
    }
}
