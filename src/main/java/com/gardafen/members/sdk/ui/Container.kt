/*
 * Renders a form container as a ConstraintLayout that holds child field views. It paints its own
 * background, border, drop shadow and wireframe around those children, and passes values between a
 * map and them. The companion's create builds the view, attaches it to the root and has the
 * UIFactory lay out the inner fields from the first field layout. The init block turns the field's
 * layout settings into paints, padding, elevation and an outline once. Drawing reads that state,
 * and borderRect and clippingPath are rebuilt on the first draw after each layout pass.
 */
package com.gardafen.members.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.Spinner
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner
import kotlin.math.roundToInt

/**
 * Container view fields.
 */
@SuppressLint("ViewConstructor")
class Container(context: Context, private val tdField: Field) : ConstraintLayout(context), FieldValueHandler,
    IndicatorViewActions {
    companion object {
        /**
         * Type of a container field.
         */
        var TYPE = "container"

        /**
         * Creates a container containing native views, native or dynamic container views.
         *
         * @param context activity to add the container view to
         * @param root view to add the container view to
         * @param field container to create
         * @param position index in the root view to insert the created container
         * @param uiFactory the factory for creating views
         */
        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, uiFactory: UIFactory): Boolean {
            val view = Container(context, field)
            UIFactory.Helpers.addToRootView(view, root, position)
            // Snapshots the container's constraints right after it is attached; the lazy spinner
            // and shade later add their constraints to this same set and apply it back to the
            // container.
            view.constraintSet.clone(view)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            try {
                // Only the first field layout is read; an empty list or any failure in
                // setContainerLayout is only logged, and create still returns true.
                val containerFields = field.fieldLayouts[0].containerFields
                uiFactory.setContainerLayout(view, field, containerFields)
            } catch (e: Exception) {
                Logger.TDLogE(this, "setContainerLayout error: ${e.message}")
            }

            return true
        }
    }

    override val field get() = this.tdField
    /**
     * Lazy so it is read from resources on first use; paintWireframe's initializer below is that
     * first use, which gives a wireframe line one dp wide.
     */
    private val density by lazy { resources.displayMetrics.density }
    private val paintStroke =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
        }
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintWireframe =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = density
        }
    /**
     * borderRect and clippingPath are emptied in onLayout and refilled by setBorderRect on the
     * next dispatchDraw or drawChild.
     */
    private val borderRect = RectF()
    private val clippingPath = Path()
    /**
     * Set only when the layout asks for a drop shadow and gives no elevation.
     */
    private var dropShadowPaint: Paint? = null
    private var cornerRadius: Float = 0.0F

    val constraintSet = ConstraintSet()

    /**
     * Created on the first start or stop indicator call: it is added as a child, sized to the
     * spinner size and centred between all four parent edges by applying constraintSet.
     */
    private val progressSpinner: TDProgressSpinner by lazy {
        TDProgressSpinner(context).apply {
            id = View.generateViewId()
            this@Container.addView(this)
            this@Container.constraintSet.apply {
                constrainWidth(id, Spinner.sizePx(context))
                constrainHeight(id, Spinner.sizePx(context))
                connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                applyTo(this@Container)
            }
        }
    }

    /**
     * MATCH_CONSTRAINT against all four parent edges makes it cover the whole container, and so
     * the children, while the indicator shows.
     */
    private val progressShade: View by lazy {
        View(context).apply {
            id = View.generateViewId()
            this.setBackgroundColor(0xDFFFFFFF.toInt())
            this@Container.addView(this)
            this@Container.constraintSet.apply {
                constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
                connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                applyTo(this@Container)
            }
        }
    }

    init {
        // Registers this view on the field, so the field and its view refer to each other.
        tdField.view = this

        // Before Android P, hardware-accelerated canvases ignore shadow layers on shapes, so the
        // drop shadow paint needs a software layer.
        if (hasDropShadow() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // Without a layout, no paint is configured and willNotDraw keeps its default.
        tdField.layout?.let { containerLayout ->
            // Container might draw stuff (strokes etc)
            setWillNotDraw(false)

            if (drawFill()) {
                paintFill.color = ColorUtils.colorForColorString(context, tdField.layout.backgroundColor)
            }

            containerLayout.borderThickness?.let {
                val borderThicknessPx = it * density
                paintStroke.strokeWidth = borderThicknessPx
                containerLayout.borderColor?.let { borderColor ->
                    paintStroke.color = borderColor.toInt()
                }
                // Example: borderThickness 1.5 at density 2 gives a 3px stroke and 3px padding on
                // every side; with a drop shadow the bottom padding adds bottomOffset, giving 3 +
                // 30 = 33px.
                val borderThicknessInt = borderThicknessPx.toInt()
                setPadding(borderThicknessInt, borderThicknessInt, borderThicknessInt, borderThicknessInt + bottomOffset())

                // Dash and gap are each five dp, for example 15px at density 3; dashes apply only
                // when a border thickness is given.
                if (containerLayout.backgroundStyle === BackgroundStyle.DASHED_BORDER) {
                    val pathStripeLength = 5 * density
                    paintStroke.pathEffect = DashPathEffect(floatArrayOf(pathStripeLength, pathStripeLength), 0.0f)
                }
            }

            // An elevation uses the platform shadow over a white background, and hasDropShadow is
            // false then, so the two shadow styles never combine.
            if (containerLayout.elevation != null) {
                setBackgroundColor(Color.WHITE)
                elevation = containerLayout.elevation * density
            } else if (hasDropShadow()) {
                // Define a custom shadow paint to be able to shift its vertical anchor
                dropShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    setShadowLayer(10.0f * density, 0.0f, 3.25f * density, 0x30000000)
                }
            }

            containerLayout.cornerRadius?.let {
                cornerRadius = it * density.toFloat()
                // Set outline provider only for views with elevation -- this will change clipping
                if (containerLayout.elevation != null) {
                    this@Container.outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, this@Container.cornerRadius)
                        }
                    }
                    this@Container.clipToOutline = true
                }
            }
        }
    }

    private fun drawFill() = tdField.layout != null && tdField.layout.backgroundColor != null
    private fun drawStroke() = tdField.layout != null && tdField.layout.borderThickness != null && tdField.layout.borderThickness != 0.0f
    /**
     * Extra bottom space kept for the drop shadow: 15 dp rounded to whole pixels, for example 30px
     * at density 2.
     */
    private fun bottomOffset() = if (hasDropShadow()) (15 * density).roundToInt() else 0
    private fun hasDropShadow() = tdField.layout != null && tdField.layout.backgroundStyle === BackgroundStyle.DROP_SHADOW && tdField.layout.elevation == null
    private fun hasWireframe() = tdField.layout != null && !tdField.layout.wireframe.isNullOrEmpty()

    /**
     * Overridden in order to customize painting according to inner container layout.
     */
    override fun dispatchDraw(canvas: Canvas) {
        // Set bounds lazily for the case of clipping
        if (borderRect.isEmpty) setBorderRect()

        dropShadowPaint?.let {
            // The shadow body is inset by 10 dp on each side, for example 20px at density 2, so
            // the blur, moved down by its offset, shows mostly under the bottom edge.
            canvas.drawRoundRect(borderRect.left + 10 * density, borderRect.top, borderRect.right - 10 * density, borderRect.bottom, cornerRadius, cornerRadius, it)
        }

        // Container might have fill but no stroke
        if (drawFill()) {
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paintFill)
        }
        // Children are drawn after the fill and before the stroke, so the border lies over any
        // child content that reaches it.
        super.dispatchDraw(canvas)

        // Container might have stroke but no fill
        if (drawStroke()) {
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paintStroke)
        }

        if (hasWireframe()) drawWireframe(canvas)
    }

    private fun drawWireframe(canvas: Canvas) {
        // Outlines the bounds of every child, including the spinner and shade once they exist.
        paintWireframe.color = ColorUtils.colorForColorString(context, tdField.layout.wireframe)
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            canvas.drawRect(childView.left.toFloat(), childView.top.toFloat(), childView.right.toFloat(), childView.bottom.toFloat(), paintWireframe)
        }
    }

    /**
     * Example: a 4px stroke and a 200x100 view with no shadow give the rect (2,2,198,98), so the
     * outer edge of the stroke lands on the view's bounds.
     */
    private fun setBorderRect() {
        // Inset the stroke bounding rect by half the stroke width
        val hpos = paintStroke.strokeWidth / 2.0f
        borderRect.set(hpos, hpos, width.toFloat() - hpos, height.toFloat() - hpos - bottomOffset())

        // Make sure the clipping path is always rounded
        clippingPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    /**
     * Each child is clipped to the rounded border rect, even with a zero corner radius, so any
     * part of a child outside it is cut off.
     */
    override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
        // Set bounds lazily for the case of clipping
        if (borderRect.isEmpty) setBorderRect()

        // Clip children with rounded corners
        canvas.clipPath(clippingPath)
        return super.drawChild(canvas, child, drawingTime)
    }

    /**
     *  Fetch values from inner container views (and nested containers).
     */
    override fun getFieldValue(): HashMap<String, Any> {
        // Keys are the children's field names, so a later child with the same name overwrites an
        // earlier one; a child with no field or a null value is skipped, and a nested Container
        // adds its own map.
        val values = HashMap<String, Any>()
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView is FieldValueHandler && childView.field != null) {
                val fieldValue = childView.getFieldValue()
                if (fieldValue != null) {
                    values[(childView.field.name)] = fieldValue
                }
            }
        }
        return values
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    /**
     * Send updated field values to inner container views and nested containers.
     */
    override fun setFieldValue(value: Any?) {
        // Anything but a HashMap is ignored; a child whose name is not a key keeps its value,
        // while a key mapped to null passes null on.
        if (value !is HashMap<*, *>) return

        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView is FieldValueHandler && childView.field != null && value.containsKey((childView.field.name))) {
                childView.setFieldValue(value[childView.field.name])
            }
        }
    }

    override fun conditionalFieldAction() { }

    /**
     * Forwards the change to every FieldValueHandler child, so nested containers pass it further
     * down.
     */
    override fun onConfigurationChanged() {
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView is FieldValueHandler) {
                childView.onConfigurationChanged()
            }
        }
    }

    /**
     * Invalidate clipping bounds
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Emptying the rect makes the next draw rebuild both at the new size; the path must be
        // reset because setBorderRect adds to it rather than replacing it.
        borderRect.setEmpty()
        clippingPath.reset()

        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * Forces the software layer that the drop shadow needs on pre-P devices, whatever type the
     * caller asks for.
     */
    override fun setLayerType(layerType: Int, paint: Paint?) {
        super.setLayerType(if (hasDropShadow() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            LAYER_TYPE_SOFTWARE else layerType, paint)
    }

    override fun startActivityIndicatorView() {
        // Touching the shade first makes it the earlier child, so the spinner, added after it, is
        // drawn on top.
        progressShade.visibility = View.VISIBLE
        progressSpinner.visibility = View.VISIBLE
    }

    override fun stopActivityIndicatorView() {
        // Calling this before start still creates both views, then hides them.
        progressShade.visibility = View.GONE
        progressSpinner.visibility = View.GONE
    }
}
