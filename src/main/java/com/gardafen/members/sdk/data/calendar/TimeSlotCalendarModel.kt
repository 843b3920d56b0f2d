/*
 * Turns a time_slots list into a map from each entry's date string to its times. The times are
 * parsed with the base ISO pattern and reformatted as short times in the given zone. A day is
 * selectable exactly when its formatted date has an entry, even an empty one.
 */
package com.gardafen.members.sdk.data.calendar

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

class TimeSlotCalendarModel(fieldData: JSONObject, timezone: TimeZone) : CalendarDataModel(fieldData, timezone) {

    val timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    private val timesMap = mutableMapOf<String, MutableList<String>>()

    init {
        timeFormat.timeZone = timezone
        dateFormat.timeZone = timezone

        // A missing key or an unparseable time throws out of the constructor; nothing is caught
        // here.
        val days = fieldData.getJSONArray("time_slots")
        for (i in 0 until days.length()) {

            val dayObj = days.getJSONObject(i)
            val timeList = mutableListOf<String>()

            val jsonTimeList = dayObj.getJSONArray("times")
            for (j in 0 until jsonTimeList.length()) {
                val jsonTime = jsonTimeList.getString(j)

                val isoTime = iso8601Format.parse(jsonTime)
                val formattedTime = timeFormat.format(isoTime)
                timeList.add(formattedTime)
            }

            val day = dayObj.getString("date")
            // A repeated date replaces the earlier list.
            timesMap[day] = timeList
        }
    }

    /**
     * Returns null for a day without an entry.
     */
    fun getTimesForDay(date: Date): List<String>? {
        val dateStr = dateFormat.format(date)
        return timesMap[dateStr]
    }

    override fun isDateSelectable(date: Date): Boolean {
        val dateStr = dateFormat.format(date)
        return timesMap.containsKey(dateStr)
    }
}
