/*
 * Turns timestamp strings into display text for a message inbox and a message room, using
 * Joda-Time and localized strings from ApiInstance.activityHelper. The public inbox formatter
 * parses with Misc.dateTimeFromRawFormatMCV2 and passes the DateTime to a private overload that
 * picks a label from the day, minute and hour gaps to now; the room formatter prints a clock time.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ApiInstance
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat

const val SENT_PREFIX = "Sent:"

/**
 * Input date should be formatted like "YYYY-MM-dd'T'HH:mm:ssZ"
 */
fun formatDateForMessageInbox(dateString: String): String {
    return formatDateForMessageInbox(Misc.dateTimeFromRawFormatMCV2(dateString))
}

fun formatDateForMessageRoom(dateString:String? = null, format:String? = null, attachPrefix:Boolean = true): String {
    val prefix = ApiInstance.activityHelper.getLocalizedString(SENT_PREFIX)
    // The localized prefix is wrapped in single quotes so Joda prints it as literal text, e.g.
    // "'Sent:' hh:mm a" gives "Sent: 03:07 PM"; without the prefix the pattern keeps its leading
    // space.
    val resultDatePattern = "${if(attachPrefix) "'$prefix'" else ""} hh:mm a"
    if(dateString.isNullOrEmpty()) return DateTime.now().toString(resultDatePattern)
    // If parsing with the given format throws for any reason, the string is parsed again with
    // Misc.dateTimeFromRawFormatMCV2.
    val dateParsed: DateTime = try {
        val inputFormat = DateTimeFormat.forPattern(format)
        inputFormat.parseDateTime(dateString)
    }catch (e:Exception){
        Misc.dateTimeFromRawFormatMCV2(dateString)
    }
    return dateParsed.toString(resultDatePattern)
}

/**
 * Formats date due to next rules:
 *  less than minute ago - "Just now"
 *  less than hour ago - "_ minutes ago"
 *  same day - "_ hours ago"
 *  yesterday - "Yesterday"
 *  current week - day name
 *  other - "MM/dd/YYYY"
 */
private fun formatDateForMessageInbox(updated: DateTime?, now: DateTime = DateTime.now()): String {
    if (updated == null) return ""
    // Days.daysBetween counts whole 24-hour spans, not calendar days: updated 23:00 and now 08:00
    // the next morning give 0 days and 9 hours, so "9 hours ago", not "Yesterday".
    val inboxDate = when (Days.daysBetween(updated, now).days) {
        0  -> {
            val minutes = Minutes.minutesBetween(updated, now).minutes
            when(minutes) {
                0 -> ApiInstance.activityHelper.getLocalizedString("Just now")
                in 1..59 -> ApiInstance.activityHelper.getLocalizedString("%s minutes ago", minutes)
                else -> ApiInstance.activityHelper.getLocalizedString("%s hours ago", Hours.hoursBetween(updated, now).hours)
            }
        }
        1  -> ApiInstance.activityHelper.getLocalizedString("Yesterday")
        in 2..7 -> {
            // Within 2 to 7 days the short day name is shown only when both dates have the same
            // week-of-weekyear number; otherwise the numeric date is used.
            if (updated.weekOfWeekyear() == now.weekOfWeekyear()) {
                ApiInstance.activityHelper.getLocalizedString(updated.dayOfWeek().asShortText)
            } else updated.toString("MM/dd/YYYY")
        }
        else -> updated.toString("MM/dd/YYYY")
    }
    return inboxDate
}
