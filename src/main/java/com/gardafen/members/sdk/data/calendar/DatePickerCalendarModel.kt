/*
 * Adds a time picker to the date range: it builds the list of pickable times for a day and refuses
 * days outside the range, or a start day with no time left. Times run from minHour:00 to
 * maxHour:00, except that the start day begins at startDate's time and the end day stops at
 * endDate's time. It also reads parallel placeholder and name arrays from the selections list.
 */
package com.gardafen.members.sdk.data.calendar

import com.gardafen.members.sdk.utils.Logger
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONException
import org.json.JSONObject

class DatePickerCalendarModel(fieldData: JSONObject, timezone: TimeZone) : CalendarDataModel(fieldData, timezone) {

    val timePickerTitle: String? = fieldData.optString("time_picker_title")

    private val minHour = fieldData.optInt("min_hour", 0)
    private val maxHour = fieldData.optInt("max_hour", 23)
    private val minuteIncrement = fieldData.optInt("minute_increment", 15)

    lateinit var placeholders: Array<String>
    lateinit var nameValues: Array<String>

    /**
     * When selections is missing, the error is only logged and both arrays stay unassigned, so
     * reading them afterwards throws.
     */
    init {
        try {
            val selections = fieldData.getJSONArray("selections")
            placeholders = arrayOfNulls<String>(selections.length()) as Array<String>
            nameValues = arrayOfNulls<String>(selections.length()) as Array<String>

            for (i in 0 until selections.length()) {
                val selection = selections.getJSONObject(i)
                placeholders[i] = selection.getString("placeholder")
                nameValues[i] = selection.getString("name")
            }
        } catch (e: JSONException) {
            Logger.TDLogE(this, "Selections not found: $fieldData")
            Logger.TDLogE(this, e.message)
        }
    }

    /**
     * Steps from min to max inclusive by minuteIncrement, which must be positive. With the
     * defaults on a middle day, 0:00 to 23:00 every 15 minutes gives 93 entries. On a start day
     * beginning at 9:40, the list runs 9:40, 9:55 and so on up to 22:55. If min is after max, the
     * list is empty.
     */
    fun getTimeList(selectedDay: Calendar): Array<String> {
        val min = if (isSameDay(selectedDay, startDate))
            LocalDateTime().withHourOfDay(startDate.get(Calendar.HOUR_OF_DAY)).withMinuteOfHour(startDate.get(Calendar.MINUTE))
        else
            LocalDateTime().withHourOfDay(minHour).withMinuteOfHour(0)

        val max = if (isSameDay(selectedDay, endDate))
            LocalDateTime().withHourOfDay(endDate.get(Calendar.HOUR_OF_DAY)).withMinuteOfHour(endDate.get(Calendar.MINUTE))
        else
            LocalDateTime().withHourOfDay(maxHour).withMinuteOfHour(0)

        val timeSlots = mutableListOf<String>()
        val formatter = DateTimeFormat.shortTime()

        var currentTime = min

        while (currentTime.isBefore(max) || currentTime.isEqual(max)) {
            timeSlots.add(currentTime.toString(formatter))
            currentTime = currentTime.plusMinutes(minuteIncrement)
        }

        return timeSlots.toTypedArray()
    }

    override fun isDateSelectable(date: Date): Boolean {
        val jodaDate = DateTime(date)

        // Start and end days match by year and day of year. Days strictly between them are compared
        // by instant.
        val selectableByDateRange = ((jodaDate.dayOfYear == startDate.get(Calendar.DAY_OF_YEAR) && jodaDate.year == startDate.get(Calendar.YEAR)
                || jodaDate.dayOfYear == endDate.get(Calendar.DAY_OF_YEAR) && jodaDate.year == endDate.get(Calendar.YEAR)
                || date.after(startDate.time) && date.before(endDate.time)))

        val calendarDate = Calendar.getInstance()
        calendarDate.time = date

        //If you can select some other calendar day other than the first day that can be selected then you
        //can select it regardless of whether it has valid times or not. Otherwise the day can only be
        // selected if it has at least one valid candidate time
        val selectableByMinTime = !isSameDay(calendarDate, startDate) || (isSameDay(calendarDate, startDate) && getTimeList(calendarDate).isNotEmpty())

        // For example, a start at 23:30 with maxHour 23 yields no times, so the start day is
        // refused even though it lies in the range.
        return selectableByDateRange && selectableByMinTime
    }

    /**
     * Compares the year and day of year that each Calendar reports in its own time zone, ignoring
     * the time of day.
     */
    private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        return cal1.get(Calendar.DAY_OF_YEAR) ==
                cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) ==
                cal2.get(Calendar.YEAR)
    }
}
