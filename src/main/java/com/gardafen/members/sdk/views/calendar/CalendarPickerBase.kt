/*
 * Hosts a date-picker calendar inside a frame and leaves the layout, data model, validation and
 * error code to subclasses. A subclass calls loadCalendar first. It inflates the subclass layout
 * and builds the model from the field's "field_data" JSON. It then wires the picker's
 * selectable-date filter and range to that model and sets up the navigation buttons. Later layout
 * passes resize the picker to its largest child. The calendar works in targetTimeZone, which is
 * taken from the controller when the view is constructed.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.CalendarDataModel
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.TDCalendarPicker
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

abstract class CalendarPickerBase<T: CalendarDataModel>(activityBase: ActivityBase, override val field: Field, baseViewController: IFieldControllerActions) : FrameLayout(activityBase), FieldValueHandler
{
    protected val targetTimeZone: TimeZone = CalendarUtils.getTimeZone(baseViewController)
    // Set only by loadCalendar, so reading it before that call throws.
    protected lateinit var calendarDataModel: T

    fun loadCalendar(activityBase: ActivityBase)
    {
        // Links the field back to this view before anything else is built.
        field.view = this
        LayoutInflater.from(activityBase).inflate(getLayout(), this)
        val picker: TDCalendarPicker = findViewById(R.id.calendar_view)

        // The cast throws if "field_data" is missing or is not a JSONObject.
        val o = this.field.data["field_data"] as JSONObject
        calendarDataModel = initDataModel(o, targetTimeZone)
        val calendarView = findViewById<TDCalendarPicker>(R.id.calendar_view)
        // The filter reads calendarDataModel on every check, so the model must be assigned above
        // before the picker is initialised.
        calendarView.setDateSelectableFilter( CalendarPickerView.DateSelectableFilter {
            date: Date -> calendarDataModel.isDateSelectable(date)
        })
        // The model's start and end dates bound the months the picker shows.
        picker.init(activityBase, field, this.calendarDataModel.startDate.time,
                this.calendarDataModel.endDate.time, targetTimeZone)

        picker.setupButtons(
            findViewById<View>(R.id.calendar_previous_button) as ImageView,
            findViewById<View>(R.id.calendar_next_button) as ImageView
        )

        //divider height scaled by screen density
        picker.setDividerHeight(Math.round(125 * resources.displayMetrics.density))

        //scroll the calendar to its first month
        picker.setSelection(0)

    }

    override fun onConfigurationChanged() {
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Only resizes when the bounds changed, which avoids re-measuring the picker on every
        // layout pass.
        if (changed) {
            val picker: TDCalendarPicker = findViewById(R.id.calendar_view)
            picker.setDatePickerHeightToLargestPossibleChild()
        }
    }

    override fun conditionalFieldAction()
    {
    }

    protected abstract fun getLayout(): Int

    // Called once from loadCalendar with the field's JSON data and targetTimeZone.
    protected abstract fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): T

    abstract fun isValid(): Boolean

    abstract fun getErrorMessageCode(): String?

    override fun getBottomMargin() = 0
}
