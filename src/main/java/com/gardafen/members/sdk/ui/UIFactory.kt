/*
 * Builds Android views for form fields described by Field objects and places them into a
 * ViewGroup. createFieldView dispatches on field.type to a create function, then styles whatever
 * ended up in field.view, registers it in the view controller's fields map and wires its action.
 * The Helpers companion decides placement: size options group fields into horizontal LinearLayout
 * rows, TDFieldOptionSingleLine wraps a field in a RelativeLayout container, and other fields go
 * straight into the parent. For a Container, setContainerLayout creates every child first and then
 * turns each child's Layout into one ConstraintSet that is applied at the end.
 */
package com.gardafen.members.sdk.ui

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.views.CallToActionButton

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.FormRatingWithButtons
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Section
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.FormFields
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.factory.MessageViewFactory
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.ContainerCarousel
import com.gardafen.members.sdk.views.ContainerSpacer
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.CustomCarousel
import com.gardafen.members.sdk.views.Divider
import com.gardafen.members.sdk.views.FloatingActionButton
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormBullet
import com.gardafen.members.sdk.views.FormCellWithCheck
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple
import com.gardafen.members.sdk.views.FormCellWithSubtitle
import com.gardafen.members.sdk.views.FormCellWithSwitch
import com.gardafen.members.sdk.views.FormCheckboxContainer
import com.gardafen.members.sdk.views.FormDateTimePickerContainer
import com.gardafen.members.sdk.views.FormImagePreview
import com.gardafen.members.sdk.views.FormPhotoPicker
import com.gardafen.members.sdk.views.FormPhotoTaker
import com.gardafen.members.sdk.views.FormRadioButtons
import com.gardafen.members.sdk.views.FormSlider
import com.gardafen.members.sdk.views.FormSortedList
import com.gardafen.members.sdk.views.FormSurvey
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextLabel
import com.gardafen.members.sdk.views.FormTextLabelContainer
import com.gardafen.members.sdk.views.FormTextLabelTextView
import com.gardafen.members.sdk.views.FormTextViewContainer
import com.gardafen.members.sdk.views.HTMLTextField
import com.gardafen.members.sdk.views.IconButton
import com.gardafen.members.sdk.views.ListView
import com.gardafen.members.sdk.views.LoveGardafenView
import com.gardafen.members.sdk.views.MapViewField
import com.gardafen.members.sdk.views.MenuButton
import com.gardafen.members.sdk.views.PersonThumbnailView
import com.gardafen.members.sdk.views.SegmentedControlField
import com.gardafen.members.sdk.views.SettingsButton
import com.gardafen.members.sdk.views.Spinner
import com.gardafen.members.sdk.views.SuggestionChips
import com.gardafen.members.sdk.views.SystemServiceMessage
import com.gardafen.members.sdk.views.TDImage
import com.gardafen.members.sdk.views.TabBar
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.views.WebViewField
import com.gardafen.members.sdk.views.borderedpanel.BorderedPanelView
import com.gardafen.members.sdk.views.calendar.FormCalendarPicker
import com.gardafen.members.sdk.views.calendar.TimeSlotCalendarPicker
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.ParticipantJoinView

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Tag value put under R.id.container_key on rows and single-line containers; addFieldWithParams
 * only checks that this tag is non-null, never its value.
 */
private const val CONTAINER_VALUE = 1100

/**
 * Applies a Layout's font, size, alignment, letter spacing and line height to a TextView, or to
 * the label of a CallToActionButton; any other view is left unchanged. Each property is applied
 * only when it is non-null.
 */
public fun setFontStyle(fieldView: View, layout: Layout) {
    val lView = when(fieldView) {
            is TextView -> fieldView
            is CallToActionButton -> fieldView.label
            else -> return
        }

    layout.font?.apply {
        lView.typeface = this.toTypeface()
    }
    layout.fontSize?.run {
        val textSize = this.toFloat()
        // Without fontSizeMax the size is set in sp and follows the system font scale without
        // limit; with it, the pixel size is computed here so the scale can be capped.
        val textSizeMax = layout.fontSizeMax
        if (textSizeMax != null ) {
            val textSizeMaxF = textSizeMax.toFloat()
            // maxedTextSizeF is never below textSize, so the ratio computed next is at least 1.
            val maxedTextSizeF = if (textSizeMaxF < textSize) textSize else textSizeMaxF

            val resources = lView.context.resources
            val displayMetrics = resources.displayMetrics
            // Example: fontSize 16 and fontSizeMax 20 allow a ratio of 1.25; a system scale
            // (scaledDensity / density) of 1.5 is cut to 1.25, giving 16 * density * 1.25 px,
            // which is 20 dp.
            var fontScale = (maxedTextSizeF / textSize)
            val scaledDensity = displayMetrics.scaledDensity
            val density = displayMetrics.density
            val densityRelation =  scaledDensity / density
            // The system font scale is capped by the ratio allowed through fontSizeMax
            fontScale = if (densityRelation > fontScale) fontScale else densityRelation

            // Pixels are used because COMPLEX_UNIT_SP would apply the system font scale a second
            // time on top of the capped one.
            lView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * density * fontScale )
        } else {
            lView.run {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            }
        }
    }
    layout.textAlign?.apply {
        when(this) {
            // Assigning gravity replaces the whole value, so any vertical gravity set earlier is
            // dropped; CENTER centres on both axes.
            TextAlign.LEFT -> lView.gravity = Gravity.LEFT
            TextAlign.CENTER -> lView.gravity = Gravity.CENTER
            TextAlign.RIGHT -> lView.gravity = Gravity.RIGHT
        }
    }
    layout.letterSpacing?.run {
        // TextView takes letterSpacing in ems.
        lView.letterSpacing = this.toFloat()
    }
    layout.lineHeight?.run {
        // lineHeight is the multiplier argument with no added pixels, so 1.5 gives one and a half
        // times the normal line spacing.
        lView.setLineSpacing(0F, this.toFloat())
    }
}

/**
 *  @param  activity used as context for the created views
 */
class UIFactory(
    val activity: MainActivity,
    val viewController: BaseViewController
) :
    IUIFactory {

    /**
     * The controller seen through IFieldControllerActions, handed to the create functions that
     * take that type.
     */
    private val controllerActions: IFieldControllerActions = viewController

    companion object Helpers {
        /**
         * Field type strings built inside this class by getBarView and textField instead of by a
         * view class.
         */
        const val BAR_TYPE = "bar"
        const val TEXT_TYPE = "text"

        /**
         * Overwrites all four margins of field.view from the general horizontal margin,
         * field.topMargin and field.padding scaled by density, discarding margins set earlier.
         * Views whose layout params are not MarginLayoutParams are left alone.
         */
        fun applyFieldLayoutParams(context: Context, field: Field) {
            if (field.view.layoutParams !is ViewGroup.MarginLayoutParams) return
            val layoutParams = field.view.layoutParams as ViewGroup.MarginLayoutParams

            // Footers, TDFieldOptionEdgeToEdge fields and children of a ConstraintLayout get no
            // side margin. Example: padding.left 8 at density 2 adds 16 px to the normal margin;
            // the bottom margin comes from padding only.
            val normalMargin = if (
                field.isFooter()
                || field.params.contains("TDFieldOptionEdgeToEdge")
                || layoutParams is ConstraintLayout.LayoutParams
            ) {
                0
            } else {
                context.run {
                    resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
                }
            }

            var topMargin = field.topMargin
            val density = context.resources.displayMetrics.density
            layoutParams.setMargins(
                normalMargin + (field.padding.left * density).roundToInt(),
                topMargin + (field.padding.top * density).roundToInt(),
                normalMargin + (field.padding.right * density).roundToInt(),
                (field.padding.bottom * density).roundToInt()
            )

            // Reassigning layoutParams makes the view request a new layout with the changed
            // margins.
            field.view.layoutParams = layoutParams
        }

        /**
         * Adds view to viewGroup at position, where -1 appends. Size-option fields join or open a
         * horizontal LinearLayout row; TDFieldOptionSingleLine fields get their own RelativeLayout
         * container; any other field fills the second slot of a trailing single-line container or
         * goes straight into viewGroup. Returns true, and stores it in field.addedToRoot, when the
         * view or a new row went directly into viewGroup; returns false when the view sits in an
         * existing row or in any single-line container.
         */
        fun addFieldWithParams(
            context: Context,
            viewGroup: ViewGroup,
            position: Int,
            view: View,
            field: Field
        ): Boolean {
            // Gives the view an id before it is placed, since RelativeLayout rules and other
            // lookups refer to views by id.
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }
            var realPosition = if (position != -1) position else -1
            var addedToRoot = true

            if (field.params.contains("TDFieldOptionHalfSize") ||
                field.params.contains("TDFieldOptionThirdSize") ||
                field.params.contains("TDFieldOptionTwoThirdsSize")
            ) {
                // The candidate row is the child just before the insertion point: the last child
                // when appending, else position - 1. At position 0 the index is -1, getChildAt
                // returns null, and no previous row is found.
                var lastContainerIndex = viewGroup.childCount - 1
                if (position != -1) {
                    lastContainerIndex = position - 1
                }
                var hasPreviousContainer = false
                var previousHorizontalContainer: LinearLayout? = null
                // Any LinearLayout counts here; isHorizontalContainerAdded checks the orientation
                // later.
                if (viewGroup.getChildAt(lastContainerIndex) is LinearLayout) {
                    hasPreviousContainer = true
                    previousHorizontalContainer =
                        viewGroup.getChildAt(lastContainerIndex) as LinearLayout
                }

                // maxChildrenInContainer is the row limit. If it stays -1, an existing row's
                // childCount >= -1 is always true, so a new row is opened.
                var maxChildrenInContainer = -1
                //if the will be two fields in the container
                if (field.params.contains("TDFieldOptionHalfSize")) {
                    // For a half-size field, a previous row with one child accepts it as the
                    // second and a row with two children is closed, whatever sizes are already in
                    // it.
                    maxChildrenInContainer = 2
                } else if (hasPreviousContainer) {

                    // A one-child row takes another field only when that child is a
                    // FieldValueHandler with TDFieldOptionTwoThirdsSize; any other single child
                    // leaves the limit at -1 and a new row starts.
                    when (previousHorizontalContainer!!.childCount) {
                        1 -> {
                            //get has field
                            if (previousHorizontalContainer.getChildAt(0) is FieldValueHandler) {
                                val fieldValueHandler = previousHorizontalContainer.getChildAt(
                                    0
                                ) as FieldValueHandler

                                // next to a TDFieldOptionTwoThirdsSize field there is room for one field of another size
                                if (fieldValueHandler.field.params.contains("TDFieldOptionTwoThirdsSize")) {
                                    // Two-thirds next to two-thirds gives a limit of 1, so the
                                    // one-child row counts as full; any other size gives 2 and
                                    // joins it.
                                    maxChildrenInContainer = if (field.params.contains(
                                            "TDFieldOptionTwoThirdsSize"
                                        )
                                    ) {
                                        1
                                    } else {
                                        2
                                    }
                                }
                            }
                        }
                        // A third view fits only when both views in the row and the new field are
                        // all third-size; every other mix caps the row at two. Both children are
                        // cast to FieldValueHandler here.
                        2 -> {
                            //get first field
                            if (previousHorizontalContainer.getChildAt(0) is FieldValueHandler) {
                                val formTextFieldContainer = previousHorizontalContainer.getChildAt(
                                    0
                                ) as FieldValueHandler
                                //get second field
                                if (previousHorizontalContainer.getChildAt(1) is FieldValueHandler) {
                                    val formSecondTextFieldContainer =
                                        previousHorizontalContainer.getChildAt(
                                            1
                                        ) as FieldValueHandler
                                    val firstParams = formTextFieldContainer.field.params
                                    val secondParams = formSecondTextFieldContainer.field.params
                                    // a third field fits only after two TDFieldOptionThirdSize fields
                                    maxChildrenInContainer = if (
                                        firstParams.contains("TDFieldOptionTwoThirdsSize") && secondParams.contains("TDFieldOptionThirdSize") ||
                                        firstParams.contains("TDFieldOptionThirdSize") && secondParams.contains("TDFieldOptionTwoThirdsSize") ||
                                        !firstParams.contains("TDFieldOptionThirdSize") ||
                                        !secondParams.contains("TDFieldOptionThirdSize") ||
                                        !field.params.contains("TDFieldOptionThirdSize")
                                    ) {
                                        // Example: third plus third in the row with a new third
                                        // field gives 3, and the field joins; third plus
                                        // two-thirds gives 2, so the row counts as full.
                                        2
                                    } else {
                                        3
                                    }
                                }
                            }
                        }
                        else -> {
                            // An empty row gets a limit of 3 and accepts the field; a row already
                            // holding three or more is full.
                            maxChildrenInContainer = 3
                        }
                    }
                }

                // A new row is needed when the child before the insertion point is not a
                // horizontal LinearLayout or the row has reached its limit; the !! only runs once
                // hasPreviousContainer is true.
                if (!isHorizontalContainerAdded(viewGroup, position) ||
                    !hasPreviousContainer ||
                    previousHorizontalContainer!!.childCount >= maxChildrenInContainer
                ) {
                    val newHorizontalContainer = LinearLayout(context)
                    // The tag lets the single-line check in the last branch recognise containers
                    // made here.
                    newHorizontalContainer.setTag(R.id.container_key, CONTAINER_VALUE)
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    params.gravity = Gravity.BOTTOM
                    newHorizontalContainer.gravity = Gravity.BOTTOM
                    // The row carries the top spacing and a LinearLayout view's own top margin is
                    // set to 0, so the gap comes only from the row.
                    var topMargin = FormFields.getFieldTopMargin(viewGroup, position)
                    params.topMargin = topMargin

                    if (view.layoutParams is LinearLayout.LayoutParams) {
                        val linearLayoutParams =
                            view.layoutParams as LinearLayout.LayoutParams
                        linearLayoutParams.topMargin = 0
                    }
                    newHorizontalContainer.orientation = LinearLayout.HORIZONTAL
                    newHorizontalContainer.layoutParams = params
                    viewGroup.addView(newHorizontalContainer, realPosition)

                    //add left and right margin for the first child
                    if (field.params.contains("TDFieldOptionHalfSize") ||
                        field.params.contains("TDFieldOptionThirdSize") ||
                        field.params.contains("TDFieldOptionTwoThirdsSize")
                    ) {
                        // The first child of a row gets a full horizontal margin on its left and
                        // half of one on its right; a second child gets the mirror image, so two
                        // neighbours are one full margin apart. Example: a 16 px margin gives 16/8
                        // and then 8/16. The margins are added to existing ones, a third child
                        // gets none, and the layout params must be MarginLayoutParams or the cast
                        // throws.
                        val marginLayoutParams =
                            view.layoutParams as ViewGroup.MarginLayoutParams
                        marginLayoutParams.leftMargin += context.resources.getDimensionPixelSize(
                            R.dimen.gardafen_general_horizontal_margin
                        )
                        marginLayoutParams.rightMargin += (
                                context.resources.getDimension(R.dimen.gardafen_general_horizontal_margin) / 2f
                                ).roundToInt()
                    }

                    // True because the row, which holds the view, is now a direct child of
                    // viewGroup.
                    newHorizontalContainer.addView(view)
                    addedToRoot = true
                } else {
                    //if the horizontal container has another child, then add the current view to this
                    previousHorizontalContainer = viewGroup.getChildAt(
                        lastContainerIndex
                    ) as LinearLayout?
                    //add left and right margin
                    if (previousHorizontalContainer!!.childCount == 1 && (field.params.contains(
                            "TDFieldOptionHalfSize"
                        ) || field.params.contains(
                            "TDFieldOptionTwoThirdsSize"
                        ) || field.params.contains(
                            "TDFieldOptionThirdSize"
                        ))
                    ) {
                        val marginLayoutParams =
                            view.layoutParams as ViewGroup.MarginLayoutParams
                        marginLayoutParams.leftMargin += (
                                context.resources.getDimension(R.dimen.gardafen_general_horizontal_margin) / 2f
                                ).roundToInt()
                        marginLayoutParams.rightMargin += context.resources.getDimensionPixelSize(
                            R.dimen.gardafen_general_horizontal_margin
                        )
                    }

                    if (view.layoutParams is LinearLayout.LayoutParams) {
                        val linearLayoutParams =
                            view.layoutParams as LinearLayout.LayoutParams
                        linearLayoutParams.topMargin = 0
                    }
                    previousHorizontalContainer.addView(view)
                    // Only the existing row is a child of viewGroup, so the view is not counted as
                    // added to the root.
                    addedToRoot = false
                }
            } else if (field.params.contains("TDFieldOptionSingleLine")) {
                //create container
                val container = RelativeLayout(context)
                container.gravity = Gravity.BOTTOM
                container.setTag(R.id.container_key, CONTAINER_VALUE)

                // Footers leave the container's layoutParams null, so applyPaddingToFieldView
                // returns at once and viewGroup.addView supplies default params.
                if (!field.isFooter()) {
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    val normalMargin = context.run {
                        resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
                    }
                    params.setMargins(
                        normalMargin,
                        FormFields.getFieldTopMargin(viewGroup), normalMargin, 0
                    )
                    container.layoutParams = params
                }

                // Runs after the params above are set, because it adds padding (dp times density)
                // and field.topMargin onto the existing margins.
                applyPaddingToFieldView(container, field)
                viewGroup.addView(container, realPosition)

                // viewGroup receives the container, not the view itself.
                addedToRoot = false
                // Existing RelativeLayout params are reused so the view's own rules survive;
                // otherwise wrap-content params replace whatever the view had.
                val lp = if (view.layoutParams is RelativeLayout.LayoutParams) {
                    view.layoutParams as RelativeLayout.LayoutParams
                } else {
                    RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }

                // Leaves a 10 dp gap, converted with ApiInstance.density, to the right of the
                // first view so a second view can sit beside it.
                lp.rightMargin = Math.round(ApiInstance.density * 10f)

                view.layoutParams = lp

                container.addView(view)

            } else {
                // Joins only when the last child of viewGroup (not the child at position) is a
                // tagged RelativeLayout with fewer than two children, meaning a single-line
                // container that still has room. The first test keeps an empty viewGroup from
                // being indexed.
                if (viewGroup.childCount - 1 != -1 && viewGroup.getChildAt(
                        viewGroup.childCount - 1
                    ).getTag(R.id.container_key) != null && viewGroup.getChildAt(
                        viewGroup.childCount - 1
                    ) is RelativeLayout && (viewGroup.getChildAt(viewGroup.childCount - 1) as RelativeLayout).childCount < 2
                ) {
                    val hasContainer: RelativeLayout = viewGroup.getChildAt(
                        viewGroup.childCount - 1
                    ) as RelativeLayout
                    // Unless the field has TDFieldOptionRight, the existing first child receives
                    // the fixed id container_first_view and the new view gets fresh params placing
                    // it RIGHT_OF that child. With TDFieldOptionRight the view keeps its own
                    // layout params.
                    if (hasContainer.childCount != 0 && !field.params.contains(
                            "TDFieldOptionRight"
                        )
                    ) {
                        hasContainer.getChildAt(0).id = R.id.container_first_view
                        val params = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.addRule(RelativeLayout.RIGHT_OF, R.id.container_first_view)
                        view.layoutParams = params
                    }

                    hasContainer.addView(view)
                    addedToRoot = false
                } else {
                    viewGroup.addView(view, realPosition)
                    addedToRoot = true
                }
            }
            // Records where the view went; the return value is the same flag.
            field.addedToRoot = addedToRoot
            return addedToRoot
        }

        /**
         * True when the child before the insertion point (the last child when appending) is a
         * horizontal LinearLayout. An empty group returns false before any child is read.
         */
        private fun isHorizontalContainerAdded(layout: ViewGroup, position: Int): Boolean {
            val lastContainerIndex = if (position != -1) position - 1 else layout.childCount - 1
            return layout.childCount != 0 &&
                    layout.getChildAt(lastContainerIndex) is LinearLayout &&
                    (layout.getChildAt(lastContainerIndex) as LinearLayout).orientation == LinearLayout.HORIZONTAL
        }

        /**
         * Adds field padding scaled by ApiInstance.density, plus field.topMargin on top, onto the
         * margins already present, unlike applyFieldLayoutParams, which replaces them. Example:
         * top margin 8 with padding.top 4 at density 2 and topMargin 12 gives 28.
         */
        private fun applyPaddingToFieldView(v: View, f: Field) {
            if (v.layoutParams !is ViewGroup.MarginLayoutParams) return
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            val padding = f.padding
            lp.setMargins(
                lp.leftMargin + (padding.left * ApiInstance.density).roundToInt(),
                lp.topMargin + (padding.top * ApiInstance.density).roundToInt() + f.topMargin,
                lp.rightMargin + (padding.right * ApiInstance.density).roundToInt(),
                lp.bottomMargin + (padding.bottom * ApiInstance.density).roundToInt()
            )
        }

        /**
         * Gives the view an id and adds it directly at position, where -1 appends, with no row or
         * container handling.
         */
        fun addToRootView(fieldView: View, viewGroup: ViewGroup, position: Int) {
            if (fieldView.id == View.NO_ID) {
                fieldView.id = View.generateViewId()
            }

            viewGroup.addView(fieldView, position)
        }
    }

    /**
     *  Creates the field based on the .type and adds it to the `root: ViewGroup`
     *  @return true if created a view
     */
    override fun createFieldView(root: ViewGroup, position: Int?, field: Field): Boolean {
        // A null position becomes -1, the append value used by the placement helpers.
        var pos = position ?: -1
        var didCreateView = false

        // Top spacing is measured from the root's current children before the new view is added;
        // dropdown-conditional fields get no top spacing or vertical padding.
        field.topMargin = FormFields.getFieldTopMargin(root)
        if (field.params.contains("DropdownConditional") ||
            field.params.contains("DropdownConditionalSwitch")
        ) {
            field.padding.top = 0F
            field.padding.bottom = 0F
            field.topMargin = 0
        }
        val type = field.type

        // Dispatches on the type string; an unknown type returns false and builds nothing. The
        // steps after this work on field.view, whatever the create call left there.
        didCreateView = when (type) {
            CallToActionButton.TYPE           -> CallToActionButton.create(activity, root, field, pos)
            FormTextFieldContainer.TYPE       -> FormTextFieldContainer.create(activity, root, field, pos, viewController)
            TEXT_TYPE                         -> textField(field, root, pos)
            FormTextLabelContainer.TYPE       -> FormTextLabelContainer.create(activity, root, field, pos, controllerActions)
            FormCheckboxContainer.TYPE        -> FormCheckboxContainer.create(activity, root, field, pos, controllerActions)
            FormRadioButtons.TYPE             -> FormRadioButtons.create(activity, root, field, pos, controllerActions)
            FooterIconButton.TYPE             -> FooterIconButton.create(activity, root, field, pos)
            FormBullet.TYPE                   -> FormBullet.create(activity, root, field, pos)
            FormPhotoPicker.TYPE              -> FormPhotoPicker.create(activity, root, field, pos)
            FormTextViewContainer.TYPE        -> FormTextViewContainer.create(activity, root, field, pos)
            FormImagePreview.TYPE             -> FormImagePreview.create(activity, root, field, pos)
            FormSurvey.TYPE                   -> FormSurvey.create(activity, root, field, pos)
            FormRatingWithButtons.TYPE        -> FormRatingWithButtons.create(activity, root, field, pos, controllerActions)
            FormCellWithSubtitle.TYPE         -> FormCellWithSubtitle.create(activity, root, field, pos)
            FormCellWithSwitch.TYPE           -> FormCellWithSwitch.create(activity, root, field, pos)
            FormCellWithCheck.TYPE            -> FormCellWithCheck.create(activity, root, field, pos)
            FormCellWithCheckMultiple.TYPE    -> FormCellWithCheckMultiple.create(activity, root, field, pos, viewController)
            BAR_TYPE                          -> getBarView(field, root, pos)
            CustomButton.TYPE                 -> CustomButton.create(activity, root, field, pos)
            CustomCarousel.TYPE               -> CustomCarousel.create(activity, root, field, pos)
            WebImageView.TYPE                 -> WebImageView.create(activity, root, field, pos)
            TDImage.TYPE                      -> TDImage.create(activity, root, field, pos)
            LoveGardafenView.TYPE              -> LoveGardafenView.create(activity, root, field, pos)
            SettingsButton.TYPE               -> SettingsButton.create(activity, root, field, pos)
            HTMLTextField.TYPE                -> HTMLTextField.create(activity, root, field, pos)
            MapViewField.TYPE                 -> MapViewField.create(activity, root, field, pos)
            WebViewField.TYPE                 -> WebViewField.create(activity, root, field, pos, viewController)
            FormSlider.TYPE                   -> FormSlider.create(activity, root, field, pos)
            SegmentedControlField.TYPE        -> SegmentedControlField.create(activity, root, field, pos)
            FormDateTimePickerContainer.TYPE  -> FormDateTimePickerContainer.create(activity, root, field, pos, viewController)
            FormPhotoTaker.TYPE               -> FormPhotoTaker.create(activity, root, field, pos)
            FormSortedList.TYPE               -> FormSortedList.create(activity, root, field, pos, viewController)
            TabBar.TYPE                       -> TabBar.create(activity, root, field, pos, controllerActions)
            Divider.TYPE                      -> Divider.create(activity, root, field, pos)

            // MessageRooms
            MenuButton.TYPE                   -> MenuButton.create(activity, root, field, pos)
            ListView.TYPE                     -> ListView.create(activity, root, field, pos, controllerActions)
            IconButton.TYPE                   -> IconButton.create(activity, root, field, pos)
            ChatBubble.TYPE                   -> ChatBubble.create(activity, root, field, pos, controllerActions)
            "messageRoomBubble"               -> MessageViewFactory.createMessageBubble(activity, root, field, pos, viewController)
            SuggestionChips.TYPE              -> SuggestionChips.create(activity, root, field, pos, controllerActions)
            FormCalendarPicker.TYPE           -> FormCalendarPicker.create(activity, root, field, pos, controllerActions)
            TimeSlotCalendarPicker.TYPE       -> TimeSlotCalendarPicker.create(activity, root, field, pos, controllerActions)
            Spinner.TYPE                      -> Spinner.create(activity, root, field, pos, controllerActions)
            "dateDelimiter"                   -> DateDelimiterView.create(activity, root, field, pos, controllerActions)
            "unread_message"                  -> UnreadMessageView.create(activity, root, field, pos)
            "personThumbnail"                 -> PersonThumbnailView.create(activity, root, field, pos)
            "borderedPanel"                   -> BorderedPanelView.create(activity, root, field, pos, controllerActions)

            // Container and ContainerCarousel receive this factory itself.
            Container.TYPE                    -> Container.create(activity, root, field, pos, this)
            ContainerSpacer.TYPE              -> ContainerSpacer.create(activity, root, field, pos)
            ContainerCarousel.TYPE            -> ContainerCarousel.create(activity, root, field, pos, this)
            "systemServiceMessage"            -> SystemServiceMessage.Factory.create(activity, root, field)
            "FAB"                             -> FloatingActionButton.Factory.create(activity, root, field, controllerActions)
            "participantJoin"                 -> ParticipantJoinView.create(activity, root, field, pos)
            else   -> false
        }

        val fieldView = field.view

        // Post-processing runs whenever field.view is set, even when the create call returned
        // false.
        if (fieldView != null) {
            if (fieldView.id == View.NO_ID) {
                fieldView.id = View.generateViewId()
            }

            // Font styling applies only to the view kinds setFontStyle handles, and only when the
            // field has a Layout.
            if (isTextField(fieldView)) {
                field.layout?.let { layout ->
                    setFontStyle(fieldView, layout)
                }
            }

            // SettingsButton and Container fields keep their own background even when the layout
            // names a colour.
            field.layout?.backgroundColor?.let {
                if (   field.type != SettingsButton.TYPE
                    && field.type != Container.TYPE) {
                    fieldView.setBackgroundColor(ColorUtils.colorForColorString(activity, it))
                }
            }

            /// apply saved values to the fields
            viewController.applySavedValueToFieldView(field)

            // In automated-testing mode the content description is "_" + type with its first
            // letter uppercased + "_" + name; e.g. type "picker" and name "age" give
            // "_Picker_age". Types shorter than two characters, call-to-action, settings and
            // footer icon buttons, and formTextField types with options are skipped.
            if (ApiInstance.isAutomatedTesting &&
                field.name != null &&
                field.type != null && field.type.length >= 2 &&
                field.type != "callToActionButton" &&
                !field.type.contains("settingsButton") &&
                !field.type.contains("footerIconButton") &&
                !(field.type.contains("formTextField") && field.options.size > 0)
            ) {
                fieldView.contentDescription = "_${field.type.substring(0, 1).uppercase(Locale.getDefault())}${field.type.substring(1)}_${field.name}"
            }

            // Only fields outside Container and ContainerCarousel are registered by name; a later
            // field with the same name replaces the earlier map entry.
            if (root !is Container && root !is ContainerCarousel) {
                viewController.fields[field.name] = field.view
            }

            // A field's own action takes precedence, and a callToActionButton without one uses the
            // screen-level action. Both listeners read the action when triggered, not when they
            // are set.
            if (field.action?.type?.isNotEmpty() == true) {
                field.setOnActionListener {
                    viewController.handleAction(field.action, field)
                }
            } else if (field.type == "callToActionButton" &&
                viewController.screenData.action != null
            ) {
                Logger.TDLogI(
                    this,
                    " setting screen action, type: ${
                        viewController.screenData.action.type
                    } : ${
                        viewController.screenData.action.value
                    } for button: ${field.name}"
                )
                field.setOnActionListener {
                    viewController.handleAction(viewController.screenData.action, field)
                }
            }
        }

        // The keyboard is hidden after each such field is processed, including when no view was
        // made.
        if (field.params.contains("TDFieldOptionDismissKeyboard")) {
            Misc.hideSoftKeyboard(activity)
        }

        return didCreateView
    }

    private fun isTextField(fieldView: View) = fieldView is TextView || fieldView is CallToActionButton

    /**
     * Read from the activity's resources on each access; the constraint helpers use it to turn dp
     * into pixels.
     */
    private val density: Float get() = activity.resources.displayMetrics.density

    /**
     * Builds every child view first, so each has an id before any constraint refers to it, then
     * adds the click layer, then sets each child's constraints in list order on
     * container.constraintSet, which is applied once at the end. Children without a view are
     * skipped, and children without a layout keep only the default top-left constraints.
     * createFieldView does not register these children in the controller's fields map, because
     * root is a Container.
     */
    fun setContainerLayout(container: Container, field: Field, containerFields: List<Field>) {
        container.id = View.generateViewId()

        containerFields.forEach { createFieldView(container, null, it) }

        setContainerClickHandler(field, container)

        val containerFieldByName = containerFieldByName(containerFields)

        containerFields.forEach { field ->
            val fieldView = field.view ?: return@forEach

            // Every child starts pinned to the parent's top-left with a wrap-constrained size;
            // later steps override parts of this.
            applyChildDefaultConstraints(fieldView.id, container.constraintSet)

            val layout = field.layout ?: return@forEach

            layout.width?.let { size ->
                setChildWidth(size, fieldView.id, container.constraintSet)
            }

            layout.height?.let { size ->
                setChildHeight(size, fieldView.id, container.constraintSet)
            }

            setFieldLayout(layout, fieldView, container.constraintSet, containerFieldByName)

            setFieldMargins(fieldView, container.constraintSet, field)

            // INVISIBLE keeps the view's space, so children anchored to it keep their positions.
            if (!layout.visible) {
                fieldView.visibility = View.INVISIBLE
            }
        }

        // Constraints take effect only here, so every child's constraints must already be in the
        // set; changes made to the set afterwards need another applyTo.
        container.constraintSet.applyTo(container)
    }

    /**
     * Adds an empty view, added after the children, that fills the container and serves as its
     * click target, with a menu-button background and an accessibility delegate. A click listener
     * is set only when the field has an action, and it calls the field's clickActionListener if
     * one is present at click time.
     */
    private fun setContainerClickHandler(field: Field, container: Container) {
        val hitSpaceId = View.generateViewId()

        val hitSpaceView = View(activity).apply {
            id = hitSpaceId
            container.addView(this)
            setBackgroundResource(R.drawable.gardafen_menu_button)
            ViewCompat.setAccessibilityDelegate(this, ContainerClickHandlerAccessibilityDelegate(this, container))
        }

        val constraintSet = container.constraintSet

        constraintSet.apply {
            // MATCH_CONSTRAINT with all four edges tied to the parent makes the layer cover the
            // whole container.
            constrainWidth(hitSpaceId, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(hitSpaceId, ConstraintSet.MATCH_CONSTRAINT)
            connect(hitSpaceId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            connect(hitSpaceId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            connect(hitSpaceId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(hitSpaceId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }

        field.action?.let {
            hitSpaceView.setOnClickListener { field.clickActionListener?.onFieldClicked(field) }
        }
    }

    /**
     * Copies the view's non-zero margins into the constraint set so they survive
     * ConstraintSet.applyTo, which writes margins from the set. Zero margins are skipped, and a
     * margin acts only on a side that has a connection.
     */
    private fun setFieldMargins(fieldView: View, constraintSet: ConstraintSet, f: Field) {
        if (fieldView.layoutParams !is ViewGroup.MarginLayoutParams) return

        val lp = fieldView.layoutParams as ViewGroup.MarginLayoutParams

        if (lp.leftMargin != 0) {
            constraintSet.setMargin(fieldView.id, ConstraintSet.LEFT, lp.leftMargin)
        }

        if (lp.rightMargin != 0) {
            constraintSet.setMargin(fieldView.id, ConstraintSet.RIGHT, lp.rightMargin)
        }

        if (lp.topMargin != 0) {
            constraintSet.setMargin(fieldView.id, ConstraintSet.TOP, lp.topMargin)
        }

        if (lp.bottomMargin != 0) {
            constraintSet.setMargin(fieldView.id, ConstraintSet.BOTTOM, lp.bottomMargin)
        }
    }

    private fun applyChildDefaultConstraints(viewId: Int, constraintSet: ConstraintSet) {
        constraintSet.apply {
            // MATCH_CONSTRAINT_WRAP lets the size wrap the content without exceeding its
            // constraints.
            constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT_WRAP)
            constrainDefaultHeight(viewId, ConstraintSet.MATCH_CONSTRAINT_WRAP)
            connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }
    }

    /**
     * PARENT stretches between the container's top and bottom; PERCENT sets a fraction of the
     * parent, e.g. 25 gives 0.25; DP converts to pixels, e.g. 48 at density 2.5 gives 120. CONTENT
     * leaves the default wrap in place.
     */
    private fun setChildHeight(height: Size, viewId: Int, constraintSet: ConstraintSet) {
        when (height.type) {
            SizeType.PARENT -> {
                constraintSet.apply {
                    constrainDefaultHeight(viewId, ConstraintSet.UNSET)
                    constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                    connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    connect(
                        viewId,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                    )
                }
            }
            SizeType.PERCENT -> {
                constraintSet.apply {
                    constrainDefaultHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                    constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                    constrainPercentHeight(viewId, height.value / 100F)
                }
            }
            SizeType.DP -> {
                constraintSet.apply {
                    constrainDefaultHeight(viewId, ConstraintSet.UNSET)
                    constrainHeight(viewId, (height.value * density).roundToInt())
                }
            }
            else -> {}
        }
    }

    /**
     * Horizontal counterpart of setChildHeight, using the left and right edges.
     */
    private fun setChildWidth(width: Size, viewId: Int, constraintSet: ConstraintSet) {
        when (width.type) {
            SizeType.PARENT -> {
                constraintSet.apply {
                    constrainDefaultWidth(viewId, ConstraintSet.UNSET)
                    constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                    connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                    connect(
                        viewId,
                        ConstraintSet.RIGHT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.RIGHT
                    )
                }
            }
            SizeType.PERCENT -> {
                constraintSet.apply {
                    constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                    constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                    constrainPercentWidth(viewId, width.value / 100F)
                }
            }
            SizeType.DP -> {
                constraintSet.apply {
                    constrainDefaultWidth(viewId, ConstraintSet.UNSET)
                    constrainWidth(viewId, (width.value * density).roundToInt())
                }
            }
            else -> {}
        }
    }

    /**
     * Replaces the horizontal parent constraints: LEFT pins the left edge and clears the right,
     * RIGHT does the reverse, and CENTER connects both edges so the view is centred. Parent-width
     * views are skipped because both of their edges are already connected.
     */
    private fun setAlignXParent(layout: Layout, viewId: Int, constraintSet: ConstraintSet) {
        layout.alignXParent?.let { alignXParent ->
            val width = layout.width
            if (width?.type == SizeType.PARENT) return

            when (alignXParent) {
                AlignXParent.LEFT -> {
                    constraintSet.apply {
                        connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                        clear(viewId, ConstraintSet.RIGHT)
                    }
                }
                AlignXParent.CENTER -> {
                    constraintSet.apply {
                        connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                        connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    }
                }
                AlignXParent.RIGHT -> {
                    constraintSet.apply {
                        clear(viewId, ConstraintSet.LEFT)
                        connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    }
                }
            }
        }
    }

    /**
     * Vertical counterpart of setAlignXParent, skipped for parent-height views.
     */
    private fun setAlignYParent(layout: Layout, viewId: Int, constraintSet: ConstraintSet) {
        layout.alignYParent?.let { alignYParent ->
            val height = layout.height
            if (height?.type == SizeType.PARENT) return

            when (alignYParent) {
                AlignYParent.TOP -> {
                    constraintSet.apply {
                        connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                        clear(viewId, ConstraintSet.BOTTOM)
                    }
                }
                AlignYParent.CENTER -> {
                    constraintSet.apply {
                        connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                        connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    }
                }
                AlignYParent.BOTTOM -> {
                    constraintSet.apply {
                        clear(viewId, ConstraintSet.TOP)
                        connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    }
                }
            }
        }
    }

    /**
     * Positions the view against the sibling named by anchorXTo: RIGHTWARD places it just right of
     * the anchor, LEFTWARD just left, LEFT and RIGHT align matching edges, and CENTER centres it
     * over the anchor. Both horizontal edges are cleared first, so this replaces what
     * setAlignXParent set. Nothing changes when the name is not found or the view has parent
     * width.
     */
    private fun setAnchorX(
        layout: Layout,
        viewId: Int,
        constraintSet: ConstraintSet,
        fieldByName: (name: String) -> Field?
    ) {
        layout.anchorXAlign?.let { anchorXAlign ->
            val width = layout.width
            if (width?.type == SizeType.PARENT) return

            fieldByName(layout.anchorXTo)?.let { anchorField ->
                val anchorId = anchorField.view.id

                constraintSet.apply {
                    clear(viewId, ConstraintSet.LEFT)
                    clear(viewId, ConstraintSet.RIGHT)
                }

                when (anchorXAlign) {
                    AnchorXAlign.RIGHTWARD -> {
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.LEFT,
                            anchorId,
                            ConstraintSet.RIGHT
                        )
                    }
                    AnchorXAlign.RIGHT -> {
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.RIGHT,
                            anchorId,
                            ConstraintSet.RIGHT
                        )
                    }
                    AnchorXAlign.CENTER -> {
                        constraintSet.apply {
                            connect(viewId, ConstraintSet.LEFT, anchorId, ConstraintSet.LEFT)
                            connect(viewId, ConstraintSet.RIGHT, anchorId, ConstraintSet.RIGHT)
                        }
                    }
                    AnchorXAlign.LEFT -> {
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.LEFT,
                            anchorId,
                            ConstraintSet.LEFT
                        )
                    }
                    AnchorXAlign.LEFTWARD -> {
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.RIGHT,
                            anchorId,
                            ConstraintSet.LEFT
                        )
                    }
                }
            }
        }
    }

    /**
     * Vertical counterpart of setAnchorX: ABOVE and BELOW put the view outside the anchor's top or
     * bottom, TOP and BOTTOM align edges, and CENTER centres it on the anchor.
     */
    private fun setAnchorY(
        layout: Layout,
        viewId: Int,
        constraintSet: ConstraintSet,
        fieldByName: (name: String) -> Field?
    ) {
        layout.anchorYAlign?.let { anchorYAlign ->
            val height = layout.height
            if (height?.type == SizeType.PARENT) return

            fieldByName(layout.anchorYTo)?.let { anchorField ->
                val anchorId = anchorField.view.id
                constraintSet.apply {
                    clear(viewId, ConstraintSet.TOP)
                    clear(viewId, ConstraintSet.BOTTOM)
                }
                when (anchorYAlign) {
                    AnchorYAlign.ABOVE -> {
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.BOTTOM,
                            anchorId,
                            ConstraintSet.TOP
                        )
                    }
                    AnchorYAlign.TOP -> {
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.TOP,
                            anchorId,
                            ConstraintSet.TOP
                        )
                    }
                    AnchorYAlign.CENTER -> {
                        constraintSet.apply {
                            connect(viewId, ConstraintSet.TOP, anchorId, ConstraintSet.TOP)
                            connect(viewId, ConstraintSet.BOTTOM, anchorId, ConstraintSet.BOTTOM)
                        }
                    }
                    AnchorYAlign.BOTTOM -> {
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.BOTTOM,
                            anchorId,
                            ConstraintSet.BOTTOM
                        )
                    }
                    AnchorYAlign.BELOW -> {
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.TOP,
                            anchorId,
                            ConstraintSet.BOTTOM
                        )
                    }
                }
            }
        }
    }

    /**
     * MATCH_CONSTRAINT width makes the view span between whatever left and right connections it
     * ends up with.
     */
    private fun setWidthConstrain(constraintSet: ConstraintSet, id: Int) {
        constraintSet.apply {
            constrainDefaultWidth(id, ConstraintSet.UNSET)
            constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
        }
    }

    /**
     * Ties single edges to the parent (only for leftToLeft and rightToRight with "parent") or to a
     * named sibling's edge, and switches the width to match constraints. These run after
     * setAnchorX, so they overwrite connections on the same side. Example: anchorLeftToRight "a"
     * with anchorRightToLeft "b" stretches the view across the gap between a and b.
     */
    private fun setAnchorLeftRight(
        layout: Layout,
        viewId: Int,
        constraintSet: ConstraintSet,
        fieldByName: (name: String) -> Field?
    ) {
        layout.anchorLeftToLeft?.let { anchorLeftToLeft ->
            if (anchorLeftToLeft == "parent") {
                setWidthConstrain(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            } else {
                fieldByName(anchorLeftToLeft)?.let { anchorField ->
                    setWidthConstrain(constraintSet, viewId)
                    constraintSet.connect(viewId, ConstraintSet.LEFT, anchorField.view.id, ConstraintSet.LEFT)
                }
            }
        }
        layout.anchorLeftToRight?.let { anchorLeftToRight ->
            fieldByName(anchorLeftToRight)?.let { anchorField ->
                setWidthConstrain(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.LEFT, anchorField.view.id, ConstraintSet.RIGHT)
            }
        }
        layout.anchorRightToRight?.let { anchorRightToRight ->
            if (anchorRightToRight == "parent") {
                setWidthConstrain(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            } else {
                setWidthConstrain(constraintSet, viewId)
                fieldByName(anchorRightToRight)?.let { anchorField ->
                    constraintSet.connect(viewId, ConstraintSet.RIGHT, anchorField.view.id, ConstraintSet.RIGHT)
                }
            }
        }
        layout.anchorRightToLeft?.let { anchorRightToLeft ->
            fieldByName(anchorRightToLeft)?.let { anchorField ->
                setWidthConstrain(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, anchorField.view.id, ConstraintSet.LEFT)
            }
        }
    }

    /**
     * ContainerSpacer children stretch between their vertical anchors; other views keep
     * wrap-content height.
     */
    private fun setHeightConstrain(constraintSet: ConstraintSet, id: Int, fieldView: View) {
        constraintSet.apply {
            constrainDefaultHeight(id, ConstraintSet.UNSET)
            constrainHeight(id, if (fieldView is ContainerSpacer) ConstraintSet.MATCH_CONSTRAINT else ConstraintSet.WRAP_CONTENT)
        }
    }

    /**
     * Vertical counterpart of setAnchorLeftRight; the height change goes through
     * setHeightConstrain, so only spacers stretch.
     */
    private fun setAnchorTopBottom(
        layout: Layout,
        fieldView: View,
        constraintSet: ConstraintSet,
        fieldByName: (name: String) -> Field?
    ) {

        val id = fieldView.id

        layout.anchorTopToTop?.let { anchorTopToTop ->
            if (anchorTopToTop == "parent") {
                setHeightConstrain(constraintSet, id, fieldView)
                constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            } else {
                setHeightConstrain(constraintSet, id, fieldView)
                fieldByName(anchorTopToTop)?.let { anchorField ->
                    constraintSet.connect(id, ConstraintSet.TOP, anchorField.view.id, ConstraintSet.TOP)
                }
            }
        }
        layout.anchorTopToBottom?.let { anchorTopToBottom ->
            fieldByName(anchorTopToBottom)?.let { anchorField ->
                setHeightConstrain(constraintSet, id, fieldView)
                constraintSet.connect(id, ConstraintSet.TOP, anchorField.view.id, ConstraintSet.BOTTOM)
            }
        }
        layout.anchorBottomToBottom?.let { anchorBottomToBottom ->
            if (anchorBottomToBottom == "parent") {
                setHeightConstrain(constraintSet, id, fieldView)
                constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            } else {
                setHeightConstrain(constraintSet, id, fieldView)
                fieldByName(anchorBottomToBottom)?.let { anchorField ->
                    constraintSet.connect(
                        id,
                        ConstraintSet.BOTTOM,
                        anchorField.view.id,
                        ConstraintSet.BOTTOM
                    )
                }
            }
        }
        layout.anchorBottomToTop?.let { anchorBottomToTop ->
            fieldByName(anchorBottomToTop)?.let { anchorField ->
                setHeightConstrain(constraintSet, id, fieldView)
                constraintSet.connect(id, ConstraintSet.BOTTOM, anchorField.view.id, ConstraintSet.TOP)
            }
        }
    }

    /**
     * Places the view's top below the lowest bottom edge of several named siblings by way of a new
     * Barrier. Names that are not found are dropped, and each call creates a barrier with a fresh
     * id.
     */
    private fun setBelowMultiple(
        layout: Layout,
        viewId: Int,
        constraintSet: ConstraintSet,
        fieldByName: (name: String) -> Field?
    ) {
        val targetIds = layout.belowMultiple ?: return

        val anchorableViewIds = targetIds.mapNotNull { targetId ->
            fieldByName(targetId)?.let { field -> field.view.id }
        }

        val barrierId = View.generateViewId()

        constraintSet.createBarrier(
            barrierId,
            Barrier.BOTTOM,
            0,
            *anchorableViewIds.toIntArray()
        )

        constraintSet.connect(viewId, ConstraintSet.TOP, barrierId, ConstraintSet.BOTTOM)
    }

    /**
     * Order matters: parent alignment first, then setAnchorX and setAnchorY, which clear and
     * replace those edges, then single-edge anchors and the barrier, each later step overwriting
     * connections on the same side.
     */
    private fun setFieldLayout(
        f: Layout,
        fieldView: View,
        constraintSet: ConstraintSet,
        fieldByName: (name: String) -> Field?
    ) {
        setAlignXParent(f, fieldView.id, constraintSet)
        setAlignYParent(f, fieldView.id, constraintSet)
        setAnchorX(f, fieldView.id, constraintSet, fieldByName)
        setAnchorY(f, fieldView.id, constraintSet, fieldByName)
        setAnchorLeftRight(f, fieldView.id, constraintSet, fieldByName)
        setAnchorTopBottom(f, fieldView, constraintSet, fieldByName)
        setBelowMultiple(f, fieldView.id, constraintSet, fieldByName)
    }

    /**
     *  {
     *      'type': String,
     *      'title': String
     *      'image': String
     *  }
     */
    private fun textField(field: Field, root: ViewGroup, position: Int): Boolean {
        // An empty title is replaced by a single space before the view is built; a field with an
        // image gets FormTextLabel, otherwise FormTextLabelTextView.
        if (field.title.isEmpty()) {
            field.title = " "
        }
        val newField: View = if (field.image.isEmpty()) {
            FormTextLabelTextView(activity, field, controllerActions)
        } else {
            FormTextLabel(activity, field)
        }

        // When the view went directly into root, top spacing becomes 12 dp, or 0 for a non-footer
        // field on a screen without a title whose items container holds exactly one child, or 0
        // inside a Container; the margins are then rewritten. Views placed in a row or container
        // keep their margins.
        return Helpers.addFieldWithParams(activity, root, position, newField, field).also {
            if (it) {
                field.topMargin = (ApiInstance.density * 12f).roundToInt()

                if (viewController.screenData.title.isEmpty() && !field.isFooter()) {
                    // No title
                    viewController.screenItemsContainer?.let {
                        if (it.childCount == 1) {
                            field.topMargin = 0
                        }
                    }
                }
                if (root is Container) {
                    // Is running inside of a container
                    field.topMargin = 0
                }

                applyFieldLayoutParams(activity, field)
            }
        }
    }

    /**
     *  {
     *      'type': String,
     *      'image': String,
     *      'color': Color!
     *  }
     */
    private fun getBarView(field: Field, root: ViewGroup, position: Int): Boolean {
        // With an image, a horizontal LinearLayout holds the tinted image and then the bar;
        // without one, the bar alone gets the field's left, top and right padding added to its
        // margins. The result is added straight to root and the method always returns true.
        val newBar: View = if (field.image.isNotEmpty()) {
            val frameLayout = LinearLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.CENTER_VERTICAL
            }

            // If no image view is returned, the row is still added, with no children.
            FormFields.getBarImageViewForResourceName(activity, field)
                ?.let { imageView ->
                    (imageView.layoutParams as LinearLayout.LayoutParams).apply {
                        leftMargin = activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_side_padding)
                    }
                    imageView.setColorFilter(ColorUtils.colorForColorString(activity, field.color))
                    frameLayout.addView(imageView)
                    getInnerBarView(field).also {
                        (it.layoutParams as LinearLayout.LayoutParams).apply {
                            // Inside the row the bar's vertical margins are cleared, dropping the
                            // field.topMargin that getInnerBarView set.
                            bottomMargin = 0
                            topMargin = 0
                        }
                    }.also {
                        frameLayout.addView(it)
                    }
                }

            frameLayout

        } else {
            getInnerBarView(field).also {
                (it.layoutParams as LinearLayout.LayoutParams).setMargins(
                    it.layoutParams.let { lp -> if (lp is ViewGroup.MarginLayoutParams) lp.leftMargin else 0 } + Math.round(field.padding.left * ApiInstance.density),
                    it.layoutParams.let { lp -> if (lp is ViewGroup.MarginLayoutParams) lp.topMargin else 0 } + Math.round(field.padding.top * ApiInstance.density),
                    it.layoutParams.let { lp -> if (lp is ViewGroup.MarginLayoutParams) lp.rightMargin else 0 } + Math.round(field.padding.right * ApiInstance.density),
                    0
                )
            }
        }

        addToRootView(newBar, root, position)

        return true
    }

    /**
     * Full-width view of the bar height dimension with side margins and field.topMargin on top; it
     * is filled with field.color only when that string is non-empty.
     */
    private fun getInnerBarView(field: Field): View {
        val newBar = View(activity)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_field_height)
        )
        val sideMargin = activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_side_padding)
        params.setMargins(sideMargin, field.topMargin, sideMargin, 0)
        newBar.layoutParams = params
        val color = field.color
        if (color.isNotEmpty()) {
            newBar.setBackgroundColor(ColorUtils.colorForColorString(activity, field.color))
        }

        return newBar
    }

    /**
     * Reorders the screen's field views to match the "main" section of the layout whose minWidth
     * is 0. Field views are collected in child order; if the section's names, filtered to those
     * present, differ from that order, all children are removed and re-added in section order.
     * Children that are not FieldValueHandler views are not re-added.
     */
    override fun resolveScreenLayout() {
        val screenOptions = viewController.screenData.params

        if (screenOptions.contains("TDScreenOptionIgnoreScreenLayout")) return

        val viewGroup = viewController.screenItemsContainer

        val section = getBaselineSection()
        if (section != null) {
            val fields = ArrayList<Pair<String, View>>()
            viewGroup.fieldsObservedOrder(fields)
            val orderedFieldNames = fields.map { (fieldName, _) -> fieldName }
            // Example: children a, b, c with section [c, x, a, b] filter to [c, a, b], which
            // differs, so the views are re-added as c, a, b.
            val sectionFieldNames = ArrayList(
                section.fields.filter { orderedFieldNames.contains(it) }
            )

            // Lists compare element by element, so the same names in the same order leave the
            // views untouched.
            val shouldRearrange = sectionFieldNames != orderedFieldNames

            Logger.TDLogI(this, "shouldRearrange on width(${viewController.width}) change: $shouldRearrange, section fields: ${section.fields}")

            if (shouldRearrange) {
                viewGroup.removeAllViews()
                section.fields.forEach { fieldName ->
                    fields.find { (eachFieldName) -> fieldName == eachFieldName }?.second?.let {
                        try {
                            viewGroup.addView(it)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when no layout has minWidth 0 or that layout has no section named "main"; the
     * first match wins in each search.
     */
    private fun getBaselineSection(): Section? {
        val baselineLayout = viewController.screenData.screenLayouts.find {
            it.minWidth == 0
        } ?: return null

        return baselineLayout.sections.find { it.name == "main" }
    }

    /**
     * Appends (field name, view) for each direct child that is a FieldValueHandler with a field,
     * top to bottom; other children are skipped.
     */
    private fun ViewGroup.fieldsObservedOrder(result: ArrayList<Pair<String, View>>) {
        val topDown = 0
        var i = topDown

        var childCount = childCount
        while(i < childCount) {
            val child = getChildAt(i++)
            val handler = child as? FieldValueHandler ?: continue
            handler.field?.let { f ->
                result.add(f.name to child)
            }
        }
    }


}

/**
 * Lookup over one container's own fields, so anchor names resolve only among siblings; with
 * duplicate names the first field wins, and an unknown name gives null.
 */
private fun containerFieldByName(containerFields: List<Field>): (String) -> Field? {
    return { name: String ->
        containerFields.firstOrNull { it.name == name }
    }
}
