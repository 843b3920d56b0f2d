/*
 * Turns a DatePickerCalendarModel into a picker of several timed selections. The init block stacks
 * the SelectionHolder above the calendar and wires picker, holder and grid together. A tapped day
 * goes to dateSelected, which refills grid with that day's times. A tapped time goes to
 * timeSelected, which builds a Calendar and hands it to holder. The holder's calendars are the
 * shared state that getFieldValue reads and setFieldValue fills.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.DatePickerCalendarModel
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.views.TDCalendarPicker
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

/**
 * Calendar that fills several date-and-time selections in turn (field_data.selections). The
 * user picks a day, then one of that day's times, which fills the current selection and moves on
 * to the next. The value maps each selection's name to its ISO 8601 date.
 */
class FormCalendarPicker(activityBase: ActivityBase, field: Field, baseViewController: IFieldControllerActions) : CalendarPickerBase<DatePickerCalendarModel>(activityBase, field, baseViewController)
{
    private val holder = SelectionHolder(activityBase)
    private val picker: TDCalendarPicker
    private val grid: SelectionGrid
    private var selectedDate: Date? = null

    init
    {
        // The view lookups and getChildAt(0) below rely on the content that exists once
        // loadCalendar has run, so it comes first.
        loadCalendar(activityBase)
        picker = findViewById(R.id.calendar_view)
        grid = findViewById(R.id.time_slot_grid)
        // The selections go above the inflated calendar layout.
        val content = getChildAt(0)
        // The content is detached before it is re-added inside a vertical LinearLayout, since a
        // view can have only one parent; holder is added first so it sits above the calendar.
        removeView(content)
        addView(LinearLayout(activityBase).apply {
            orientation = LinearLayout.VERTICAL
            addView(holder)
            addView(content)
        })
        holder.setTimezone(targetTimeZone)
        holder.setSelections(calendarDataModel.placeholders)
        // Going back to a filled selection shows its day again.
        holder.setOnSelectListener { _, calendar -> calendar?.let { picker.selectDate(it.time); dateSelected(it.time) } }
        picker.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener
        {
            override fun onDateSelected(date: Date) = dateSelected(date)

            override fun onDateUnselected(date: Date) {}
        })
        grid.setMargins(10, 10)
        // The grid sizes its options only once it has a width, so the first day is shown then.
        grid.addOnLayoutChangeListener(object : OnLayoutChangeListener
        {
            override fun onLayoutChange(v: android.view.View?, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int)
            {
                // Removing the listener inside its first call makes the start date get selected
                // once; later relayouts would otherwise reset the user's day to startDate.
                grid.removeOnLayoutChangeListener(this)
                picker.selectDate(calendarDataModel.startDate.time)
                dateSelected(calendarDataModel.startDate.time)
            }
        })
    }

    /**
     * Records the day for timeSelected, then rebuilds the grid from the model's times for that day
     * in targetTimeZone. Click listeners are attached after setSelections because the option
     * children exist only then. Each click marks its option and fills the current selection with
     * the option's text.
     */
    private fun dateSelected(date: Date)
    {
        selectedDate = date
        findViewById<TextView>(R.id.day_title).text = calendarDataModel.timePickerTitle
        val day = Calendar.getInstance(targetTimeZone)
        day.time = date
        val times = calendarDataModel.getTimeList(day)
        grid.setSelections(times.toList())
        for (i in 0 until grid.childCount)
        {
            val option = grid.getChildAt(i) as TextView
            option.setOnClickListener {
                grid.select(option.text.toString())
                timeSelected(option.text.toString())
            }
        }
    }

    /**
     * The picked day at the picked time, in targetTimeZone, fills the current selection.
     */
    private fun timeSelected(time: String)
    {
        // With no day picked there is nothing to join the time to, so the tap is ignored.
        val day = DateTime(selectedDate ?: return)
        // Joda's short time format follows the default locale, so the option text must be written
        // in that same format to parse.
        val localTime = DateTimeFormat.shortTime().parseLocalTime(time)
        val calendar = CalendarUtils.getCleanCalendar(targetTimeZone)
        calendar[Calendar.YEAR] = day.year
        // Joda counts months from 1 and Calendar from 0, so March is 3 in monthOfYear and 2 in
        // Calendar.MONTH.
        calendar[Calendar.MONTH] = day.monthOfYear - 1
        calendar[Calendar.DAY_OF_MONTH] = day.dayOfMonth
        calendar[Calendar.HOUR_OF_DAY] = localTime.hourOfDay
        calendar[Calendar.MINUTE] = localTime.minuteOfHour
        holder.updateSelection(calendar)
    }

    override fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone) = DatePickerCalendarModel(fieldDataJ, timeZone)

    override fun getLayout() = R.layout.gardafen_calendar_picker_slots

    override fun isValid() = getFieldValue() != null

    override fun getErrorMessageCode(): String? = "calendar_error_select_option"

    /**
     * Null until every selection is filled.
     */
    override fun getFieldValue(): Any?
    {
        val calendars = holder.calendars
        // One null calendar means a selection is still open, which also makes isValid false.
        if (calendars.any { it == null }) return null
        val value = HashMap<String, Any>()
        // The i-th calendar is stored under the i-th name of nameValues, so the holder's order and
        // the model's name order must match.
        calendars.forEachIndexed { i, calendar -> value[calendarDataModel.nameValues[i]] = calendarDataModel.iso8601Format.format(calendar.time) }
        return value
    }

    /**
     * A map of selection name to ISO 8601 date fills the selections in order.
     */
    override fun setFieldValue(value: Any?)
    {
        if (value !is Map<*, *>) return
        for (name in calendarDataModel.nameValues)
        {
            // Filling stops at the first name whose date is missing, empty or unparsable; earlier
            // selections stay filled and later names are not read.
            val date = (value[name] as? String)?.takeIf { it.isNotEmpty() } ?: return
            val calendar = Calendar.getInstance(targetTimeZone)
            calendar.time = calendarDataModel.iso8601Format.parse(date) ?: return
            holder.updateSelection(calendar)
        }
    }

    companion object
    {
        var TYPE = "formCalendarPicker"

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions): Boolean
        {
            val formCalendarPicker = FormCalendarPicker(context, field, controllerActions)
            UIFactory.Helpers.addToRootView(formCalendarPicker, root, position)
            // Field layout params are applied only when the root is a ConstraintLayout.
            if (root is ConstraintLayout)
            {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
