// Stand-in for speedviewlib's SpeedView (the library is not served by any registry here): a view
// that keeps the speed, its range and the sections, and draws a 270-degree arc of the sections,
// a needle at the speed and the speed as text. The speed and range also go into the content
// description, so they can be read without drawing.
package com.github.anastr.speedviewlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.anastr.speedviewlib.components.Section
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

open class SpeedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val sections: MutableList<Section> = ArrayList()

    // Text size in px.
    var textSize = dpTOpx(10f)
        set(value) { field = value; invalidate() }

    // Kept only: no unit text is drawn.
    var unitUnderSpeedText = false

    private var speed = 0f
    private var minSpeed = 0f
    private var maxSpeed = 100f
    private var textColor = Color.BLACK
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun dpTOpx(dp: Float): Float = dp * context.resources.displayMetrics.density

    fun addSections(vararg sections: Section) {
        this.sections.addAll(sections)
        invalidate()
    }

    /**
     * Any pair of minimum and maximum is accepted here, with speedTo clamping as if the maximum
     * were at least the minimum, while the library rejects a minimum that is not below the
     * maximum.
     */
    fun setMinSpeed(minSpeed: Float) { this.minSpeed = minSpeed; speedTo(speed) }

    fun setMaxSpeed(maxSpeed: Float) { this.maxSpeed = maxSpeed; speedTo(speed) }

    fun setTextColor(color: Int) { textColor = color; invalidate() }

    // Moves the needle at once (no animation), kept within the range.
    fun speedTo(speed: Float) {
        this.speed = speed.coerceIn(minSpeed, maxOf(minSpeed, maxSpeed))
        contentDescription = "${format(this.speed)} of ${format(minSpeed)}-${format(maxSpeed)}"
        invalidate()
    }

    private fun format(v: Float) = if (v == v.roundToInt().toFloat()) v.roundToInt().toString() else "%.2f".format(v)

    override fun onDraw(canvas: Canvas) {
        val stroke = sections.maxOfOrNull { it.width } ?: dpTOpx(12f)
        val r = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f - stroke
        if (r <= 0f) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = Color.LTGRAY
        canvas.drawArc(oval, 135f, 270f, false, paint)
        for (s in sections) {
            paint.color = s.color
            paint.strokeWidth = s.width
            canvas.drawArc(oval, 135f + 270f * s.startOffset, 270f * (s.endOffset - s.startOffset), false, paint)
        }
        val range = maxSpeed - minSpeed
        val share = if (range > 0f) (speed - minSpeed) / range else 0f
        val angle = Math.toRadians(135.0 + 270.0 * share)
        paint.color = textColor
        paint.strokeWidth = dpTOpx(3f)
        canvas.drawLine(cx, cy, cx + r * 0.8f * cos(angle).toFloat(), cy + r * 0.8f * sin(angle).toFloat(), paint)
        paint.style = Paint.Style.FILL
        paint.textSize = textSize
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(format(speed), cx, cy + r * 0.5f + textSize / 2f, paint)
    }
}
