/*
 * A text label that draws a rounded, brand-coloured outline and can fade a filled background in or
 * out. Its border always shows. Its fill starts fully transparent, so nothing is filled until
 * select runs. select and deselect run a 200 ms animation that raises or lowers the fill alpha.
 * The same animation blends the text colour between black and white, and each frame triggers a
 * redraw.
 */
package com.gardafen.members.sdk.views.calendar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.ColorUtils
import kotlin.math.roundToInt

class SelectableTextview : TextView
{
    private val fillPaint: Paint = Paint()
    private val borderPaint: Paint = Paint()

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    init
    {
        fillPaint.isAntiAlias = true
        fillPaint.color = ColorUtils.brandPrimaryColor(context)
        // Alpha 0 keeps the fill hidden until select animates it in.
        fillPaint.alpha = 0
        fillPaint.style = Paint.Style.FILL

        borderPaint.isAntiAlias = true
        borderPaint.color = ColorUtils.brandPrimaryColor(context)
        borderPaint.style = Paint.Style.STROKE
        // A stroke of one density-independent pixel, for example 3 px at density 3.
        borderPaint.strokeWidth = 1 * ApiInstance.density
    }

    override fun onDraw(canvas: Canvas)
    {
        val radius = 10 * ApiInstance.density
        // The rectangle is inset by half the stroke width so the top and left strokes are not cut
        // off at the view's edge.
        canvas.drawRoundRect(
            borderPaint.strokeWidth / 2,
            borderPaint.strokeWidth / 2,
            this.width.toFloat() - borderPaint.strokeWidth,
            this.height.toFloat() - borderPaint.strokeWidth,
            radius, radius, borderPaint)
        if (fillPaint.alpha > 0)
        {
            canvas.drawRoundRect(borderPaint.strokeWidth / 2, borderPaint.strokeWidth / 2,
                this.width.toFloat() - borderPaint.strokeWidth,
                this.height.toFloat() - borderPaint.strokeWidth, radius, radius, fillPaint)
        }

        // The text is drawn last so it sits on top of the fill.
        super.onDraw(canvas)
    }

    fun select()
    {
        animateBlend(true)
    }

    fun deselect()
    {
        animateBlend(false)
    }

    // Each run starts from the animation's end state, not the current alpha. A select on a label
    // that is already selected fades the fill in again from 0.
    private fun animateBlend(selected: Boolean)
    {
        val blendAnimator = ValueAnimator.ofFloat(0f, 1f)
        blendAnimator.duration = 200
        blendAnimator.addUpdateListener { animator ->
            val value = animator.animatedValue as Float
            if (selected)
            {
                // At value 0.5 the alpha is 128 and the text is a mid grey.
                fillPaint.alpha = (value * 255).roundToInt()
                this.setTextColor(androidx.core.graphics.ColorUtils.blendARGB(Color.BLACK, Color.WHITE, value))
            }
            else
            {
                fillPaint.alpha = ((1 - value) * 255).roundToInt()
                this.setTextColor(androidx.core.graphics.ColorUtils.blendARGB(Color.WHITE, Color.BLACK, value))
            }

            invalidate()
        }
        blendAnimator.start()
    }
}
