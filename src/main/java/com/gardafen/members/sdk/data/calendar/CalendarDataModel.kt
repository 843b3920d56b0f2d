/*
 * Parses start_date and end_date from field JSON into Calendars that bound a selectable range,
 * then reads both in the given time zone. The base class accepts every date; subclasses narrow it
 * through isDateSelectable.
 */
package com.gardafen.members.sdk.data.calendar

import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.Logger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

/**
 * Contains data necessary to implement a calendar, such as a date range that indicates which
 * dates are selectable.
 */
open class CalendarDataModel(fieldData: JSONObject, val timezone: TimeZone) {

    val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    val startDate: Calendar = parseDate(fieldData.optString("start_date"), false)
    val endDate: Calendar = parseDate(fieldData.optString("end_date"), true)

    /**
     * Both dates are already parsed when this block runs; setting a Calendar's zone keeps its
     * instant and changes only how fields such as HOUR_OF_DAY read.
     */
    init {
        iso8601Format.timeZone = TimeZone.getTimeZone("UTC")
        startDate.timeZone = timezone
        endDate.timeZone = timezone
    }

    open fun isDateSelectable(date: Date): Boolean {
        return true
    }

    private fun parseDate(date: String?, isEndDate: Boolean): Calendar {

        val calendar = Calendar.getInstance()

        // optString gives an empty string for a missing key, so a missing or blank date becomes
        // the current moment.
        if (date == null || date.isBlank()) {
            return calendar
        }

        val cleanDate = CalendarUtils.removeTimezoneSemicolon(date)

        try {
            calendar.time = iso8601Format.parse(cleanDate)!!
        } catch (e: ParseException) {
            Logger.TDLogE(this, "Failed to parse calendar date: $cleanDate")

            // An unparseable end date becomes one week from now; an unparseable start date stays
            // at now.
            if (isEndDate)
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
        }
        return calendar
    }
}
