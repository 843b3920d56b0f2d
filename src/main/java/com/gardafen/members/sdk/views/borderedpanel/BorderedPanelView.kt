/*
 * Builds a read-only panel field: a vertical list of text rows and divider lines inside a rounded,
 * stroked background, all described by the field's data. The constructor parses that data once and
 * styles the background. It then creates one BorderedPanelItemView for each item entry and one
 * plain View for each divider entry, in data order. The FieldValueHandler methods are empty or
 * return null or zero, because the panel holds no user input. create places the panel in its root
 * and, for a ConstraintLayout root, applies the field's layout params; init has already stored the
 * panel in field.view by then.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.BorderedPanelData
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.BorderedPanelDataParser
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.Padding

class BorderedPanelView(
    context: Context,
    override val field: Field,
    private val controllerActions: IFieldControllerActions
    ) : LinearLayout(context), FieldValueHandler {

    /**
     * The panel collects no input, so it reports no value and ignores any value set on it.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) { }

    override fun onConfigurationChanged() {}

    override fun getBottomMargin() = 0

    override fun conditionalFieldAction() { }

    init {
        // Full width, with the general horizontal margin on both sides and a panel-specific top
        // margin; the bottom margin is zero, matching getBottomMargin.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT).apply {
                setMargins(
                    DimensionUtils.dpResToPx(context, R.dimen.gardafen_general_horizontal_margin),
                    DimensionUtils.dpResToPx(context, R.dimen.gardafen_bordered_panel_vertical_margin),
                    DimensionUtils.dpResToPx(context, R.dimen.gardafen_general_horizontal_margin),
                    0)
        }

        orientation = VERTICAL
        // The parsed data supplies every optional style; most null values below fall back to a
        // dimen resource or to black.
        BorderedPanelDataParser.parseData(field.data).also { borderedPanelData ->

            val background = GradientDrawable().apply {
                // A borderWidth from the data is read as dp and converted to px. With no width the
                // default dimen is used, and with no colour the stroke is black.
                shape = GradientDrawable.RECTANGLE
                (borderedPanelData.borderWidth?.let { DimensionUtils.dpToPx(context, it.toInt()) } ?:
                    DimensionUtils.dpResToPx(context, R.dimen.gardafen_bordered_panel_default_border_width)).also { width ->
                        setStroke(width,
                            borderedPanelData.borderColor?.let { ColorUtils.colorForColorString(context, it) } ?:
                                Color.BLACK
                            )
                }
                cornerRadius =  borderedPanelData.cornerRadius?.let { DimensionUtils.dpToPx(context, it.toInt()) }?.toFloat() ?:
                        DimensionUtils.dpResToPx(context, R.dimen.gardafen_border_corner_radius).toFloat()

                // Without a colour the shape gets no fill, so whatever lies behind the panel shows
                // through inside the border.
                borderedPanelData.color?.let { color ->
                    setColor(ColorUtils.colorForColorString(context, color))
                }
            }

            this.background = background

            // Items are added in list order. An entry whose type matches neither ITEM nor DIVIDER
            // is skipped without error, and a null list leaves only the empty bordered box.
            borderedPanelData.items?.forEach { borderedPanelItem ->
                when(borderedPanelItem
                    .type){
                    BorderedPanelData.BorderedPanelItemType.ITEM.value -> {
                        BorderedPanelItemView(context, controllerActions = controllerActions).apply {
                            // Title
                            borderedPanelItem.title?.also { panelTitle ->
                                setTitle(panelTitle.text)
                                // Only the exact marker "bold" in params switches the title to the
                                // medium font, kept at the medium body size that the item view
                                // already uses.
                                panelTitle.params?.let { titleParams ->
                                    if (titleParams.contains(TYPEFACE_BOLD)) {
                                        setTitleFont(TDFonts.mediumFont().withMediumBodySize(context))
                                    }
                                }
                            } ?: run {
                                // A missing title hides its view, so no empty text line takes up
                                // space.
                                setTitleVisible(false)
                            }

                            // Subtitle
                            borderedPanelItem.subtitle?.also { panelSubtitle ->
                                setSubtitle(panelSubtitle.text)
                                panelSubtitle.params?.let { titleParams ->
                                    if (titleParams.contains(TYPEFACE_BOLD)) {
                                        // Unlike the title, subtitle and details get
                                        // TDFonts.mediumFont() with no size call, replacing the
                                        // regular body-size font set by the item view.
                                        setSubtitleFont(TDFonts.mediumFont())
                                    }
                                }
                                panelSubtitle.textAlignment?.takeIf { it.isNotBlank() }?.let { textAlignment ->
                                    setSubtitleGravity(getGravity(textAlignment))
                                }
                                // A colour is always applied: a blank or absent textColor falls
                                // back to the gray panel text colour.
                                setSubtitleTextColor(panelSubtitle.textColor?.takeIf { it.isNotBlank() }?.let { ColorUtils.colorForColorString(context, it) } ?:
                                ContextCompat.getColor(context, R.color.bordered_panel_gray_text_color))

                                // The value becomes matchConstraintPercentWidth, a fraction of the
                                // parent width, so 0.4 asks for forty percent.
                                panelSubtitle.relativeWidth?.let { width ->
                                    setSubtitleRelativeWidth(width.toFloat())
                                }
                            } ?: run {
                                setSubtitleVisible(false)
                            }

                            // Details
                            borderedPanelItem.details?.also { panelDetails ->
                                setDetails(panelDetails.text)
                                panelDetails.params?.let { titleParams ->
                                    if (titleParams.contains(TYPEFACE_BOLD)) {
                                        setDetailsFont(TDFonts.mediumFont())
                                    }
                                }
                                panelDetails.textAlignment?.takeIf { it.isNotBlank() }?.let { textAlignment ->
                                    setDetailsGravity(getGravity(textAlignment))
                                }
                                setDetailsTextColor(panelDetails.textColor?.takeIf { it.isNotBlank() }?.let { ColorUtils.colorForColorString(context, it) } ?:
                                ContextCompat.getColor(context, R.color.bordered_panel_gray_text_color))

                                panelDetails.links?.takeIf { it.isNotEmpty() }?.let { links ->
                                    setDetailsLinks(links)
                                }
                            } ?: kotlin.run {
                                setDetailsVisible(false)
                            }

                            // Icon
                            borderedPanelItem.icon?.also { panelIcon ->
                                panelIcon.name?.let { name ->
                                    setIconFromResourceName(name)
                                }
                                // width is a string: "24" gives 24 dp, while "24dp" or an empty
                                // string fails toIntOrNull and leaves the layout's width in place.
                                panelIcon.width?.let { width ->
                                   width.toIntOrNull()?.let {
                                       setIconWidth(it)
                                   }
                                }
                                panelIcon.color?.takeIf { !it.isBlank() }?.let {color ->
                                    setIconColorFilter(ColorUtils.colorForColorString(context, color))
                                }
                            } ?: kotlin.run {
                                // With no icon entry the icon view is hidden. With an entry but no
                                // name it stays visible with whatever the layout shows.
                                setIconVisible(false)
                            }

                            // Padding
                            borderedPanelItem.padding?.let { panelPadding ->
                                Padding(panelPadding).also { padding ->
                                    setPadding(DimensionUtils.dpToPx(context, padding.left),
                                        DimensionUtils.dpToPx(context, padding.top),
                                        DimensionUtils.dpToPx(context, padding.right),
                                        DimensionUtils.dpToPx(context, padding.bottom))
                                }
                            }

                            // The qualified receiver is required: inside apply, a bare addView
                            // would call the item view's own addView and add the row to itself.
                            this@BorderedPanelView.addView(this)
                        }
                    }
                    BorderedPanelData.BorderedPanelItemType.DIVIDER.value -> {
                        // Divider
                        View(context).apply {
                            // A height from the data is converted from dp to px. Otherwise the
                            // default divider dimen is converted to px.
                            layoutParams = ViewGroup.LayoutParams(
                                LayoutParams.MATCH_PARENT, borderedPanelItem.height?.let { DimensionUtils.dpToPx(context, it) } ?: DimensionUtils.dpResToPx(context, R.dimen.gardafen_bordered_panel_divider_height)
                                )

                            // The divider takes the panel's border colour so separators match the
                            // outline; a blank or absent colour gives black.
                            setBackgroundColor(borderedPanelData.borderColor?.takeIf { !it.isBlank() }?.let{
                                ColorUtils.colorForColorString(context, it)} ?: Color.BLACK)

                            // View has no addView, so this call resolves to the panel's addView,
                            // while this still refers to the divider, which is appended to the
                            // panel.
                            addView(this)
                        }
                    }
                    }
                }
            }

        // This is set after all children exist, so later code that is given only the field, such
        // as the layout-params step in create, reaches the finished view.
        field.view = this
    }

    private fun getGravity(textAlignment: String) : Int
    {
        // Matching is exact and case-sensitive: "right" gives END, while "Right", "justify" or any
        // other text falls back to START, as does "left".
        return when(textAlignment)
        {
            ALIGNMENT_CENTER -> Gravity.CENTER
            ALIGNMENT_LEFT -> Gravity.START
            ALIGNMENT_RIGHT -> Gravity.END
            else -> {
                Gravity.START}

        }
    }

    companion object   {
        const val TYPE = "borderedPanel"
        private const val ALIGNMENT_LEFT = "left"
        private const val ALIGNMENT_CENTER = "center"
        private const val ALIGNMENT_RIGHT = "right"
        private const val TYPEFACE_BOLD = "bold"
        /**
         * Always returns true. The view is attached at the given position before any constraint
         * params are applied, and a root that is not a ConstraintLayout gets no extra params.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions) : Boolean {

            // create the view
            BorderedPanelView(context, field, controllerActions).also {
                //add to parent
                UIFactory.Helpers.addToRootView(it, root, position)

            }.run {
                // set the constraints for the views if the root is a constraint layout
                if (root is ConstraintLayout) {
                    UIFactory.Helpers.applyFieldLayoutParams(context, field)
                }
            }
            return true
        }
    }
}
