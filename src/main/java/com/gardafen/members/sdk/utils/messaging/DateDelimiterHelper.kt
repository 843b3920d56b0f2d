/*
 * Keeps day-separator views in a chat container in step with the message bubbles around them.
 * updateDateDelimiterViews walks the children in order. It inserts a delimiter before the first
 * bubble of each new day and drops delimiters that repeat a day or are directly followed by
 * another delimiter. Delimiters are created as "dateDelimiter" Fields through the view controller,
 * titled relative to today, and removeDateDelimiterFields strips such fields from a Screen.
 */
package com.gardafen.members.sdk.utils.messaging

import android.view.ViewGroup

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.isAtLeastADayAfter
import com.gardafen.members.sdk.utils.isCurrentWeek
import com.gardafen.members.sdk.utils.isTheSameDay
import com.gardafen.members.sdk.utils.isToday
import com.gardafen.members.sdk.utils.isYesterday
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.MessagingBubble

import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

object DateDelimiterHelper {
    private const val dateDelimiterPattern = "MM/dd/yy"
    /**
     * Timestamps are parsed with this pattern first, and with Misc.dateTimeFromRawFormatMCV2 only
     * if this parse throws.
     */
    private val timestampFormatter = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ")

    /**
     * The value is truncated to the start of the day, so every comparison here is by calendar day.
     */
    private fun MessagingBubble.getDateTime(): DateTime? =
        chatMessage.data.timestamp?.run {
            parseDate(this)?.withTimeAtStartOfDay()
        }

    /**
     * Reads the day that createFieldForDate stored under "dateTime". It is null if that entry is
     * missing or not a DateTime.
     */
    private fun DateDelimiterView.getDateTime(): DateTime? =
        ((field.data["dateTime"] as? DateTime))

    fun removeDateDelimiterFields(screen: Screen) {
        screen.fields.removeAll { it.type == "dateDelimiter" }
    }

    /**
     * curentViewPos is adjusted whenever views are added or removed. It steps back after a removal
     * before or at the current index and steps forward past an inserted delimiter, so each
     * remaining child is visited once.
     */
    fun updateDateDelimiterViews(vc: BaseViewController, containerView: ViewGroup) {
        var currentDateDelimiter: DateDelimiterView? = null
        var shouldRemoveEmptyDelimiters = false
        var curentViewPos = 0
        while (curentViewPos < containerView.childCount) {
            when (val currentView = containerView.getChildAt(curentViewPos)) {
                is MessagingBubble -> {
                    shouldRemoveEmptyDelimiters = false
                    val msgTime = currentView.chatMessage.data.timestamp?.run {
                        parseDate(this)?.withTimeAtStartOfDay()
                    }
                    val currentDelimiterTime = currentDateDelimiter?.getDateTime()
                    when {
                        msgTime == null -> {}
                        // A delimiter dated after this bubble's day is dropped. For example, with
                        // children [D(5th), M(3rd)]: D is removed, the index drops to 0, and a new
                        // 3rd-day delimiter is inserted before M.
                        currentDelimiterTime != null && currentDelimiterTime.isAtLeastADayAfter(
                            msgTime
                        ) -> {
                            containerView.removeView(currentDateDelimiter)
                            curentViewPos--
                        }
                    }
                    // A delimiter is inserted when the bubble has a parsed day and the current
                    // delimiter is missing or belongs to another day. A bubble without a usable
                    // timestamp leaves delimiters untouched.
                    if (msgTime == null || (currentDelimiterTime != null &&
                                currentDelimiterTime.isTheSameDay(msgTime))
                    ) {
                    } else {
                        currentDateDelimiter =
                            insertDelimiterView(msgTime, vc, containerView, curentViewPos)
                        // This steps over the freshly inserted delimiter, back onto the bubble.
                        curentViewPos++
                    }
                }
                is DateDelimiterView -> {
                    currentDateDelimiter?.run {
                        val previousDelimiterTime = getDateTime()
                        val nextDelimiterTime = currentView.getDateTime()
                        // The earlier delimiter is removed when no bubble appeared after it; otherwise
                        // the later one is removed when it repeats the previous day.
                        if ((previousDelimiterTime != null && nextDelimiterTime != null &&
                                    previousDelimiterTime.isTheSameDay(nextDelimiterTime))
                            || shouldRemoveEmptyDelimiters
                        ) {
                            // The removed view sits at or before curentViewPos, so stepping back
                            // one keeps the following child next in turn.
                            if (shouldRemoveEmptyDelimiters) containerView.removeView(this)
                            else containerView.removeViewAt(curentViewPos)
                            curentViewPos--
                        }
                    }
                    currentDateDelimiter = currentView
                    shouldRemoveEmptyDelimiters = true
                }
            }
            curentViewPos++
        }
    }

    /**
     * Returns the new view only when createViewForField reports success and the child now at pos
     * is a DateDelimiterView; otherwise it returns null, so the caller has no current delimiter.
     */
    private fun insertDelimiterView(
        dateTime: DateTime,
        vc: BaseViewController,
        root: ViewGroup,
        pos: Int
    ): DateDelimiterView? {
        val delimeterField = createFieldForDate(dateTime)
        val result = vc.createViewForField(root, pos, delimeterField)
        return if (result) root.getChildAt(pos) as? DateDelimiterView else null
    }

    private fun parseDate(stringDate: String): DateTime? {
        return try {
            timestampFormatter.parseDateTime(stringDate)
        } catch (e: Exception) {
            Misc.dateTimeFromRawFormatMCV2(stringDate)
        }
    }

    /**
     * The field type matches what removeDateDelimiterFields removes. Title and name both hold the
     * label, and the day is kept in data for later comparisons.
     */
    private fun createFieldForDate(dateTime: DateTime): Field {
        val delimiterTitle = getDelimiterTitleForDate(dateTime)
        return Field().apply {
            title = delimiterTitle
            type = "dateDelimiter"
            name = delimiterTitle
            params.add("TDFieldOptionBold")
            data["dateTime"] = dateTime
        }
    }

    /**
     * The label is chosen in this order: today, yesterday, the weekday name in the default locale
     * for the current week, or otherwise a two-digit month/day/year. orEmpty turns a null label
     * into an empty string.
     */
    private fun getDelimiterTitleForDate(dateTime: DateTime) =
        if (dateTime.isToday()) {
            StringUtils.localized("TODAY")
        } else if (dateTime.isYesterday()) {
            StringUtils.localized("YESTERDAY")
        } else if (dateTime.isCurrentWeek()) {
            dateTime.dayOfWeek().getAsText(Locale.getDefault())
        } else {
            dateTime.toString(dateDelimiterPattern)
        }.orEmpty()
}
