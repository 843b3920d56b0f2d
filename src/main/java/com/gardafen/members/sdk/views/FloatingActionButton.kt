/*
 * Builds a round button that floats at the bottom end corner of its parent, shows either an image
 * or a loading spinner, and runs the field's action when tapped. The factory first copies the
 * FAB_FIELD JSON into the field and stores the margins as a map under "margins" in field.data. The
 * constructor reads that map back when sizing the button, so parsing has to happen before
 * construction. The spinner and the image are stacked children of one FrameLayout, and the
 * indicator callbacks swap them by fading alpha. The button starts fully transparent and shows
 * only once fadeIn is called.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.BottomElevationCalculator
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner

import java.math.BigDecimal
import java.util.Locale

import org.json.JSONObject

/**
 * A custom FAB which floats above all fields.
 */
@SuppressLint("ViewConstructor")
class FloatingActionButton : FrameLayout, IndicatorViewActions, BottomElevationCalculator.ElevationCallback {
    /**
     * field is assigned before any setup call because setupLayoutParams, setUpImage and
     * setUpAccessibility all read it. The spinner is added before the image, so the image is drawn
     * above it.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, field: Field): super(context, attrs, defStyleAttr) {
        this.field = field
        setupLayoutParams()
        spinner = setUpSpinner(TDProgressSpinner(context))
        imageView = setUpImage(ImageView(context))
        setUpAccessibility()
        // Links the field back to this view, so code holding the field can reach the button.
        field.view = this
    }

    constructor(context: Context, field: Field): this(context, null, 0, field)

    constructor(context: Context, attrs: AttributeSet?, field: Field): this(context, attrs, 0, field)

    private val field: Field
    private val spinner: TDProgressSpinner
    private val imageView: ImageView

    /* Companion
     *****************************************************************************************/

    companion object Factory {
        const val TYPE = "FAB"
        const val FAB_FIELD = "FAB_FIELD"

        /**
         * Factory function
         *
         * @param activity Parent Activity
         * @param rootView Root View for Hierarchy
         * @param field Field object to inforce
         * @param controllerActions Controller for field
         * @return boolean whether rendering view was successful
         */
        fun create(activity: MainActivity, rootView: ViewGroup, field: Field, controllerActions: IFieldControllerActions): Boolean {
            // Read static screen data
            val fieldData = field.data?.get(FAB_FIELD) as? JSONObject
            // Without FAB_FIELD data the field keeps its current values, and the layout falls back
            // to the default margin dimension.
            if (fieldData != null) {
                parseData(field, fieldData)
            }
            // Setup a floating action button
            val fabButton = FloatingActionButton(activity, field)
            // Add the floating action button to coordination layout
            UIFactory.Helpers.addToRootView(fabButton, rootView, rootView.childCount)
            // Handle fab clicks
            fabButton.setOnClickListener {
                // A tap does nothing when the field has no action. Otherwise any open dialog is
                // dismissed before the action is handed to the controller.
                field.action?.let {
                    activity.dismissDialog()
                    controllerActions.handleAction(field.action, field)
                }
            }
            // The button is attached invisible, and fadeIn later animates alpha to 1.
            fabButton.alpha = 0f

            return true
        }

        /**
         * Parse passed JSONObject data, and enforce it to field object
         */
        private fun parseData(field: Field, data: JSONObject): Field {

            field.name = data.optString("name", "")
            field.image = data.optString("image")
            field.action = ScreenParser.parseAction(data.optJSONObject("action"))

            // Setting Accesibility
            val accesData = data.optJSONObject("accessibility")
            // optString on a present object returns a string even when the key is missing, so a
            // null label arises only when the accessibility object itself is absent.
            field.accessibilityLabel = accesData?.optString("label")

            // Setting Data
            val fieldData = data.optJSONObject("data")
            val fieldDataMargins = fieldData?.optJSONObject("margins")
            // This value is read from the "right" key and later becomes the end margin. A margins
            // object without it yields NaN from optDouble, which is treated as no margin.
            val marginLeft = if (fieldDataMargins == null) {
                null
            } else {
                // Example: {"right": 16.5} gives 16.5f through BigDecimal, while a non-numeric
                // value or a missing key gives NaN and so null.
                fieldDataMargins.optDouble("right").takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() }
            }
            val marginBottom = if (fieldDataMargins == null) {
                null
            } else {
                fieldDataMargins.optDouble("bottom").takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() }
            }
            // Stores a map keyed "right" and "bottom" whose values may be null. Nothing is stored
            // when field.data is null.
            field.data?.put("margins", mapOf("right" to marginLeft, "bottom" to marginBottom))

            return field
        }
    }

    override fun startActivityIndicatorView() {
        showSpinner()
    }

    override fun stopActivityIndicatorView() {
        hideSpinner()
    }

    /**
     * Animates a vertical shift to the given offset. With a null duration, the animator's default
     * duration is used.
     */
    override fun moveView(height: Float, duration: Long?) {
        animate().translationY(height).apply { duration?.let { setDuration(it) } }.start()
    }

    fun fadeIn() {
        fadeInView(this)
    }

    fun fadeOut() {
        fadeOutView(this)
    }

    fun showSpinner() {
        // The image is hidden at once, and the spinner starts at alpha 0 and fades in. The
        // announcement lets screen reader users hear the change.
        imageView.visibility = View.GONE
        spinner.alpha = 0f
        spinner.visibility = View.VISIBLE
        fadeInView(spinner)
        fadeOutView(imageView)
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Loading"))
    }

    fun hideSpinner() {
        // Mirrors showSpinner: the spinner disappears immediately and the image fades back in from
        // alpha 0.
        spinner.visibility = View.GONE
        imageView.alpha = 0f
        imageView.visibility = View.VISIBLE
        fadeInView(imageView)
        fadeOutView(spinner)
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Stop loading"))
    }

    /**
     * Set new image for FloatingActionButton
     */
    fun setImage(@DrawableRes imageId: Int) { imageView.setImageResource(imageId) }

    /**
     * Setup floatingActionButton layout params
     */
    private fun setupLayoutParams() {
        // Size of our rounded view
        val fabSize = context.resources.getDimension(R.dimen.gardafen_fab_size).toInt()
        // Margin from layout box
        val fabMarginDimension = context.resources.getDimension(R.dimen.gardafen_fab_margin).toInt()

        // Fetch data from recieved object
        val fieldData = field.data?.get("margins") as? Map<String?, Float?>
        val marginLeft = fieldData?.get("right")
        val marginBottom = fieldData?.get("bottom")

        // Creating LayoutParams
        val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Width and height are both the fab size, which gives a square box that gravity anchors to
        // the bottom end corner.
        layoutParams.height = fabSize
        layoutParams.width = fabSize
        // Set margin
        layoutParams.marginEnd = marginLeft?.let{ DimensionUtils.dpToPx(context, it) }?: fabMarginDimension
        layoutParams.bottomMargin = marginBottom?.let{ DimensionUtils.dpToPx(context, marginBottom) }?: fabMarginDimension
        // Set gravity
        layoutParams.gravity = Gravity.BOTTOM or Gravity.END
        this.layoutParams = layoutParams
    }

    /**
     * Fade view
     */
    private fun fadeInView(view: View) {
        // Both fades use the animator's default duration and leave visibility untouched, so
        // callers set visibility themselves.
        view.animate().alpha(1f).start()
    }

    private fun fadeOutView(view: View) {
        view.animate().alpha(0f).start()
    }

    /**
     * Set image for FAB
     */
    private fun setUpImage(imageView: ImageView): ImageView {
        addView(imageView)
        // Size of our rounded view
        val fabSize = context.resources.getDimension(R.dimen.gardafen_fab_size).toInt()
        // Creating LayoutParams
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.height = fabSize
        layoutParams.width = fabSize
        layoutParams.gravity = Gravity.CENTER
        imageView.layoutParams = layoutParams
        imageView.visibility = View.VISIBLE

        // Setup imageView
        val resourceId = Misc.getImageResourceId(imageView.context, field.image)
        // A zero id means no drawable matched field.image, so the bundled health_assistant
        // drawable is shown instead.
        if (resourceId != 0){
            imageView.setImageResource(resourceId)
        } else {
            imageView.setImageResource(R.drawable.health_assistant)
        }
        return imageView
    }

    /**
     * Set loading spinner for FAB
     */
    private fun setUpSpinner(spinner: TDProgressSpinner): TDProgressSpinner {
        addView(spinner)
        // Size of our rounded view
        val fabSpinnerSize = spinner.context.resources.getDimension(R.dimen.gardafen_spinner_size).toInt()
        // Creating LayoutParams
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.height = fabSpinnerSize
        layoutParams.width = fabSpinnerSize
        layoutParams.gravity = Gravity.CENTER
        spinner.layoutParams = layoutParams
        // The spinner starts hidden, and showSpinner is the only shown code that makes it visible.
        spinner.visibility = View.GONE
        return spinner
    }

    /* Accessibility
 *****************************************************************************************/

    /**
     * Setup Accessibility
     */
    private fun setUpAccessibility() {
        setupContentDescription()
        // Make the button reachable by accessibility services
        isFocusable = true
        // isFocusable and IMPORTANT_FOR_ACCESSIBILITY_YES make the whole FrameLayout one focus
        // target, described by the content description set just before.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }


    private fun setupContentDescription(){
        // The label is uppercased with the device locale. When it is null, the localized "Floating
        // action button" string is used instead.
        val label = field.accessibilityLabel?.toUpperCase(Locale.getDefault())
        contentDescription = label?: ApiInstance.activityHelper.getLocalizedString("Floating action button")
    }
}
