/*
 * Joda-Time DateTime checks that compare whole days or weeks after moving both dates to the start
 * of their day, so the time of day never matters.
 */
@file:JvmName("DateTimeUtils")

package com.gardafen.members.sdk.utils

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Weeks

fun DateTime.isToday():Boolean {
    val today   = DateTime.now()
    return daysBetweenAtStartOfDay(this,today) == Days.ZERO
}

fun DateTime.isYesterday():Boolean {
    val today   = DateTime.now()
    return daysBetweenAtStartOfDay(this,today).days == 1
}

fun DateTime.isCurrentWeek():Boolean {
    val today   = DateTime.now()
    // weeksBetween counts whole 7-day spans, so any date up to six days before or after today
    // counts as the current week.
    return weeksBetweenAtStartOfDay(this, today) == Weeks.ZERO
}

fun DateTime.isTheSameDay(dateTime: DateTime):Boolean {
    return daysBetweenAtStartOfDay(this,dateTime) == Days.ZERO
}

fun DateTime.isAtLeastADayAfter(dateTime: DateTime):Boolean {
    // daysBetween(this, other) is negative when this is the later day; e.g. this on the 5th and
    // other on the 3rd gives -2, so the result is true.
    return daysBetweenAtStartOfDay(this,dateTime).days < 0
}

private fun daysBetweenAtStartOfDay(date1: DateTime, date2: DateTime): Days {
    return Days.daysBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())
}

private fun weeksBetweenAtStartOfDay(date1: DateTime, date2: DateTime): Weeks {
    return Weeks.weeksBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())
}
