/*
 * Renders a row of tappable star icons for a survey rating field and reports the chosen rating.
 * The constructor builds one star per entry of the field's "answers" array, or five stars when
 * that array is absent, and registers itself as field.view. A tap stores the 1-based star position
 * in selectedRating, notifies the single listener, announces the choice for TalkBack and refills
 * the stars up to that position. getFieldValue then turns selectedRating into either the matching
 * answer text or the number itself.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * The survey rating field type component implementation.
 */
@SuppressLint("ViewConstructor")
class FormSurvey constructor(context: Context, override val field: Field) : LinearLayout(context), FieldValueHandler {

    /**
     * Single callback that receives the 1-based rating after each tap; valueListener replaces any
     * earlier one, so only one listener is held at a time.
     */
    var listener: ((Int) -> Unit)? = null
    private var selectedRating = 0
    /**
     * Holds the "answers" array read in init; when it is null the row shows five stars and the
     * value is the plain rating number.
     */
    private var answerArray: JSONArray? = null


    fun valueListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    /**
     * Speaks the same localized label each star uses as its content description, wrapped in the
     * "%s selected." template, but only while TalkBack is enabled.
     */
    private fun announceSelection(selection: Int) {
        if (ApiInstance.isTalkbackEnabled()) {
            val rating = ApiInstance.activityHelper.getLocalizedString("survey_rating_icon", selection)
            val selected = ApiInstance.activityHelper.getLocalizedString("%s selected.", rating)
            announceForAccessibility(selected)
        }
    }

    /**
     * Maps the rating to the answer at index rating-1, e.g. answers [Bad, OK, Good] with rating 2
     * give "OK"; without answers, rating 4 gives "4", and before any tap the result is "0". Each
     * answer entry must be a string or the cast throws.
     */
    override fun getFieldValue(): String = answerArray?.let {
        if (selectedRating > 0) {
            it[selectedRating - 1] as String
        } else {
            selectedRating.toString()
        }
    } ?: selectedRating.toString()

    /**
     * Ignores incoming values, so the rating changes only through star taps.
     */
    override fun setFieldValue(value: Any?) {

    }

    override fun conditionalFieldAction() {
    }

    override fun getBottomMargin(): Int = 0

    override fun onConfigurationChanged() {
    }

    companion object {

        /**
         * The unique type of field this component renders.
         */
        var TYPE = "formSurvey"

        /**
         * Creates and adds this field at the specified index of provided ViewGroup.
         *
         * @param context The current Activity.
         * @param root The root ViewGroup.
         * @param field The field to represent.
         * @param position The index in the root where to add.
         *
         * @return true if the corresponding view was created successfully.
         */
        fun create(context: ActivityBase,
                   root: ViewGroup,
                   field: Field,
                   position: Int): Boolean {

            val ratingView = FormSurvey(context, field)

            val tdView = ratingView
            // Adds the view to the root first; field layout params are applied afterwards and only
            // when the root is a ConstraintLayout.
            UIFactory.Helpers.addToRootView(tdView, root, position)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    init {
        field.view = this // set this view as the field.view for this field
        orientation = HORIZONTAL
        
        // Use consistent height and margin for star ratings
        val defaultHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, resources.displayMetrics)
        val standardMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, resources.displayMetrics)
        
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, defaultHeight.toInt())
        params.setMargins(0, 0, 0, standardMargin.toInt())
        
        layoutParams = params
        setPadding(standardMargin.toInt(), standardMargin.toInt(), standardMargin.toInt(), standardMargin.toInt())
        

        // Create stars and add click listeners
        val clickListener = OnClickListener { view ->
            val index = indexOfChild(view)
            // Child index is 0-based, so tapping the third star (index 2) gives rating 3 and fills
            // stars 0 to 2 while the rest turn empty.
            selectedRating = index + 1
            listener?.invoke(selectedRating)
            announceSelection(selectedRating)

            for (starIndex in 0..<childCount) {
                val child = getChildAt(starIndex) as ImageView
                if (starIndex < selectedRating) {
                    child.setImageResource(R.drawable.ic_star_filled)
                } else {
                    child.setImageResource(R.drawable.ic_star_empty)
                }
            }
        }

        // field_data must be a JSONObject; the cast fails if it is missing or of another type.
        val answers = field.data["field_data"] as JSONObject
        answerArray = answers.optJSONArray("answers")
        val numberOfStars = answerArray?.length()?: 5
        for (i in 0..<numberOfStars){
            val star = ImageView (context).apply {
                setImageResource(R.drawable.ic_star_empty)
                setColorFilter(ColorUtils.colorForColorString(context, "purple"))
                setOnClickListener(clickListener)
                // Zero width with weight 1 gives every star an equal share of the row width.
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                contentDescription = ApiInstance.activityHelper.getLocalizedString("survey_rating_icon", i + 1)
                isClickable = true
            }
            addView(star)
        }
    }
}
