/*
 * A calendar form field where the user picks a day and then one time slot for that day. Tapping a
 * day writes the day title and refills the slot grid with the model's times for that date. The
 * first layout of the grid runs a one-shot listener. That listener either applies a value stored
 * by setFieldValue or selects the model's start date. getFieldValue joins the picked day with the
 * picked slot's hour and minute in targetTimeZone and returns it as an ISO 8601 string.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.TimeSlotCalendarModel
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.views.TDCalendarPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.json.JSONObject

class TimeSlotCalendarPicker(activityBase: ActivityBase, field: Field, baseViewController: IFieldControllerActions) : CalendarPickerBase<TimeSlotCalendarModel>(activityBase, field, baseViewController)
{
    /**
     * Holds a value from setFieldValue until the grid has been laid out and can show it.
     */
    private var setValue: String? = null
    private val dayFormat: SimpleDateFormat = SimpleDateFormat("EEEE, MMMM d ")

    init
    {
        // Must come before the listeners below, because it inflates the views they look up.
        loadCalendar(activityBase)
        findViewById<TDCalendarPicker>(R.id.calendar_view).setOnDateSelectedListener(
            object: CalendarPickerView.OnDateSelectedListener
            {
                override fun onDateSelected(date: Date)
                {
                    dateSelected(date)
                }

                override fun onDateUnselected(date: Date) {
                    //nothing for this calendar
                }
            })

        // Must be set before any slots are added, because setSelections copies the margins into
        // each label.
        findViewById<SelectionGrid>(R.id.time_slot_grid).setMargins(10, 10)
        findViewById<SelectionGrid>(R.id.time_slot_grid).addOnLayoutChangeListener(object : OnLayoutChangeListener
        {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            )
            {
                // Removed first so the listener runs only once, on the grid's first layout.
                findViewById<SelectionGrid>(R.id.time_slot_grid).removeOnLayoutChangeListener(this)
                if (setValue != null)
                {
                    setValue(setValue!!)
                    setValue = null
                }
                else
                {
                    findViewById<TDCalendarPicker>(R.id.calendar_view).selectDate(calendarDataModel.startDate.time)
                    dateSelected(calendarDataModel.startDate.time)
                }
            }
        })
    }

    private fun dateSelected(date: Date)
    {
        findViewById<TextView>(R.id.day_title).text = dayFormat.format(date)
        val timesForDay = calendarDataModel.getTimesForDay(date)
        // If the model has no times for this day, the grid keeps the options it already had.
        timesForDay?.let {
            findViewById<SelectionGrid>(R.id.time_slot_grid).setSelections(timesForDay)
        }
    }

    override fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): TimeSlotCalendarModel
    {
        return TimeSlotCalendarModel(fieldDataJ, timeZone)
    }

    override fun isValid() = getFieldValue() != null

    override fun getLayout() = R.layout.gardafen_calendar_picker_slots

    override fun getErrorMessageCode(): String? {
        return "calendar_error_select_option"
    }

    override fun getFieldValue(): Any?
    {
        val time = findViewById<SelectionGrid>(R.id.time_slot_grid).selectedOption()

        // A label that literally reads "null" also counts as nothing chosen.
        if (findViewById<TDCalendarPicker>(R.id.calendar_view).selectedDate == null || time == null || time == "null")
        {
            return null
        }
        else
        {
            val selectedDate = DateTime(findViewById<TDCalendarPicker>(R.id.calendar_view).selectedDate)
            val selectedCalendar = Calendar.getInstance(targetTimeZone)
            // Only the hour and minute of the parsed slot label are used below.
            selectedCalendar.time = this.calendarDataModel.timeFormat.parse(time)

            val calendar = CalendarUtils.getCleanCalendar(targetTimeZone)
            // Joda months start at 1 and Calendar months start at 0, so monthOfYear 3 becomes
            // Calendar.MONTH 2.
            calendar[Calendar.MONTH] = selectedDate.monthOfYear - 1
            calendar[Calendar.DAY_OF_MONTH] = selectedDate.dayOfMonth
            calendar[Calendar.YEAR] = selectedDate.year
            calendar[Calendar.HOUR_OF_DAY] = selectedCalendar[Calendar.HOUR_OF_DAY]
            calendar[Calendar.MINUTE] = selectedCalendar[Calendar.MINUTE]

            return calendarDataModel.iso8601Format.format(calendar.time)
        }
    }

    private fun setValue(value: String)
    {
        // Cloned so that setting UTC here does not change the time zone of the model's shared
        // formatter.
        val parseFormat = this.calendarDataModel.iso8601Format.clone() as SimpleDateFormat
        parseFormat.timeZone = TimeZone.getTimeZone("UTC")

        val valueDate = parseFormat.parse(value)
        // The time is written back through timeFormat so it matches a slot label's text exactly.
        val timeString = this.calendarDataModel.timeFormat.format(valueDate)

        findViewById<TDCalendarPicker>(R.id.calendar_view).selectDate(valueDate)
        dateSelected(valueDate)
        // Must come after dateSelected, which rebuilds the grid and clears any earlier selection.
        findViewById<SelectionGrid>(R.id.time_slot_grid).select(timeString)
    }

    override fun setFieldValue(value: Any?)
    {
        // Null, empty or non-string values are ignored. Anything else is only stored here and
        // shown by the first-layout listener.
        if (value is String && value.isNotEmpty())
        {
            setValue = value
        }
    }

    companion object
    {
        var TYPE = "formCalendarPickerSlots"

        // Always returns true. Field layout params are applied only when the root is a
        // ConstraintLayout.
        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions): Boolean
        {
            val timeSlotCalendarPicker = TimeSlotCalendarPicker(context, field, controllerActions)
            UIFactory.Helpers.addToRootView(timeSlotCalendarPicker, root, position)
            if (root is ConstraintLayout)
            {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
