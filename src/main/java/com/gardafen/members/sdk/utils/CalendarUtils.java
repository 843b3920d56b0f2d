/*
 * Works out the time window a timer field may be scheduled in and the times its picker offers,
 * reading the limits from the field's action data and the time zone from the controller. minDate
 * and maxDate give the earliest and latest instants, and isValidDate checks a chosen calendar
 * against both. minDate uses the hour limits from getMaxHour, getMinHour and getMinMinute.
 * timesStringArray builds half-hour labels between those same limits, and getTimeFromString parses
 * such a label back into a calendar that minDate and isValidDate can take. The static helpers
 * remove an offset colon, choose a parsing locale and return midnight calendars.
 */
package com.gardafen.members.sdk.utils;

import android.util.Pair;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONObject;

/**
 * Class that handles the calculations of times for the timer fields
 */

public final class CalendarUtils {


    private static final String TIME_FORMAT = "hh:mm aa";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Supplies the action data that holds the hour and interval limits, and the params list of
     * option flags. Several methods dereference it without a null check, so it must be set.
     */
    Field field;
    ActivityBase activity;
    /**
     * Source of the configured time-zone ID read by getTimeZone.
     */
    IFieldControllerActions controller;

    public CalendarUtils(ActivityBase mainAct, IFieldControllerActions controller, Field field)
    {
        this.field = field;
        this.controller = controller;
        activity = mainAct;

    }


    /**
     * Gets the delay in milliseconds that is added to the current time to find the earliest time
     * that can be scheduled. Defaults to three days when the action does not set it.
     * @return the delay in milliseconds
     */
    private int allowedScheduleDelay()
    {
        // Without action data there is no delay, so the earliest time is the current time.
        if (field.action==null ||field.action.data==null)
            return 0;
        // The value is in seconds. A String is parsed and an Integer is used as is, so "3600"
        // gives 3,600,000 ms, one hour. Any other type gets the three-day default of 259,200,000
        // ms.
        if (field.action.data.has("allow_schedule_delay"))
        {
            Object obj = field.action.data.opt("allow_schedule_delay");

            int schedDelay;

            if (obj instanceof  String)
                schedDelay = Misc.parseInt((String)obj);
            else if (obj instanceof  Integer)
                schedDelay = ((Integer)obj).intValue();
            else
                return 1000 * 60 * 60 * 24 * 3;

            return 1000 * schedDelay;
        }
        else
            return 1000 * 60 * 60 * 24 * 3; //default allows for 3 day delay
    }

    private int getMaxHour()
    {
        // Gives 24 without action data and 18 when the key is missing. The value must be
        // whole-number text, because Integer.parseInt throws on text such as "18.5".
        if (field.action==null ||field.action.data==null)
            return 24;
        String maxHour = field.action.data.optString("max_hour", "18");
        return Integer.parseInt(maxHour);
    }

    private int getMinMinute()
    {
        if (field!=null && field.action!=null &&  field.action.data!=null)
        {
            String minHour = field.action.data.optString("min_hour", "0");
            // The half hour is read from the text of min_hour: "9.5" and "9:30" both give 30
            // minutes, and anything else gives 0.
            if (minHour.contains("30") || minHour.contains(".5"))
            {
                return 30;
            }
        }
        return 0;
    }
    public int getMinHour()

    {
        int minHourInt = 0;
        if (field!=null && field.action!=null &&  field.action.data!=null)
        {

            String minHour = field.action.data.optString("min_hour", "0");
            // Keeps only the whole-hour part, so "9.5" becomes 9. A result of 0, whether set or
            // missing, is replaced by 9.
            if (minHour.contains("."))
            {
                minHour = minHour.split("\\.")[0];
            }

            minHourInt =  Integer.parseInt(minHour);
        }
        if (minHourInt==0) //default
            minHourInt= 9;
        return minHourInt;
    }

    public Pair<LocalDate, Date> getAllowedMinDateForTimezone()
    {
        // Takes the current instant in the configured zone, so the local date is the date there.
        // Near midnight this can differ from the device's date.
        DateTime nowTzDateTime = new DateTime().withZone(Misc.timeZone(getTimeZone()));
        LocalDate nowTzLocalDate = nowTzDateTime.toLocalDate();
        // Pairs that local date with the start of the same day as a Date.
        Pair<LocalDate, Date> res = new Pair<>(nowTzLocalDate, nowTzLocalDate.toDate());
        return res;
    }
    public Date minDate(GregorianCalendar selcTime)
    {
        // With time-zone adjustment the minimum is the start of today in the configured zone. The
        // schedule delay, the hour limits and selcTime are all ignored.
        if (field.params.contains("TDFieldOptionAdjustForTimezone"))
        {
            Pair<LocalDate, Date>minAllowedDt = getAllowedMinDateForTimezone();
            return minAllowedDt.second;
        }
        final GregorianCalendar cal = new GregorianCalendar();

        final GregorianCalendar compare = new GregorianCalendar();
        // The earliest instant is now plus the delay. compare starts there and is returned as is,
        // apart from seconds and milliseconds, when no rollover applies.
        Date minDate = new Date(cal.getTimeInMillis() + allowedScheduleDelay());
        final GregorianCalendar limitCal = new GregorianCalendar();
        limitCal.setTime(minDate);
        compare.setTime(minDate);

        boolean tomorrow = false;
        boolean currTimeAfterSelectedTime = false;
        // Moves to the next day when the current hour is past the max hour, or equal to it with
        // minutes on the clock. With a max of 18, 18:05 rolls over and 18:00 does not.
        if (compare.before(limitCal) || cal.get(Calendar.HOUR_OF_DAY) > getMaxHour() || (cal.get(Calendar.HOUR_OF_DAY) == getMaxHour() && cal.get(Calendar.MINUTE) > 0))
            tomorrow = true;
        // Also rolls over when the current clock time is later than the selected clock time. Only
        // hour and minute are compared, because the calendar from getTimeFromString carries no
        // useful date. For example, now 14:20 and selected 14:10 gives the next day.
        if (selcTime!=null &&  (cal.get(Calendar.HOUR_OF_DAY) > selcTime.get(Calendar.HOUR_OF_DAY)
                || (cal.get(Calendar.HOUR_OF_DAY) == selcTime.get(Calendar.HOUR_OF_DAY) && cal.get(Calendar.MINUTE) > selcTime.get(Calendar.MINUTE))))
            currTimeAfterSelectedTime = true;
        if (tomorrow || currTimeAfterSelectedTime)
        {
            // Counts the next day from the delayed minimum and sets the opening time. With a
            // three-day delay from day 100 and min_hour "9.5", the result is day 104 at 9:30.
            int dayOfYear = limitCal.get(Calendar.DAY_OF_YEAR) + 1;
            compare.set(Calendar.DAY_OF_YEAR, dayOfYear);
            compare.set(Calendar.HOUR_OF_DAY, getMinHour());
            compare.set(Calendar.MINUTE, getMinMinute());
        }
        // Clears seconds and milliseconds so that comparisons with the minute-truncated calendars
        // in isValidDate are exact to the minute.
        compare.set(Calendar.SECOND, 0);
        compare.set(Calendar.MILLISECOND, 0);


        return compare.getTime();
    }

    public Date maxDate() {
        // end_date_interval is in seconds and is multiplied as a long, so 86400 puts the maximum
        // one day ahead. Zero, negative or missing values keep the 365-day default.
        long maxInterval = (1000L * 60 * 60 * 24 * 365); //default 365 days

        if (field != null && field.action != null && field.action.data != null) {
            long endDateInterval = field.action.data.optLong("end_date_interval");
            if (endDateInterval > 0) {
                maxInterval = 1000 * endDateInterval; //seconds to millis
            }
        }
        Calendar cal = new GregorianCalendar();
        long currentTime = cal.getTimeInMillis();
        // The current time is truncated to the minute before the interval is added.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new Date(cal.getTimeInMillis() + maxInterval);
    }

    /**
     * Get the string array of the times that will be in the picker, in half-hour steps
     * from the min hour up to the max hour
     */
    public String[] timesStringArray() {

        List<String> list = new ArrayList<String>();

        // Hours are floats that step by 0.5. Half values are exact in binary, so the i - l == 0.5
        // test is reliable. With min 9 and max 18 this gives "9:00 AM" through "6:00 PM", 19
        // labels, with the max hour included.
        float i = getMinHour();
        float max = getMaxHour();
        if (getMinMinute() != 0){
            i = (float)(i + 0.5);
        }
        while (i<=max)
        {
            String amPm;
            if (i>=12)
            {
                amPm = " PM";
            }
            else
            {
                amPm = " AM";
            }


            int l = (int)i;
            // Converts to a 12-hour clock: 12 becomes 0 and then "12:00 PM", and 13.5 gives "1:30
            // PM".
            float hour = l%12;

            if (hour == 0)
                hour = 12;
            String time = (int)hour + ":" + ((i-l==0.5) ? "30":"00") + amPm;
            list.add(time);

            i= (float)(i+0.5);
        }

        return list.toArray(new String[list.size()]);
    }


    public boolean isValidDate(GregorianCalendar selcTime, GregorianCalendar d, boolean useAltMin)
    {
        // Changes the caller's calendar in place.
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);

        // useAltMin passes null, so the selected time plays no part and only the delay and the
        // hour limits count. Both bounds are inclusive.
        if (useAltMin)
            return  (d.getTimeInMillis() >= minDate(null).getTime() && d.getTimeInMillis() <= maxDate().getTime());
        return (d.getTimeInMillis() >= minDate(selcTime).getTime() && d.getTimeInMillis() <= maxDate().getTime());
    }

    public GregorianCalendar getTimeFromString(String dateString)
    {
        // Parses 12-hour labels such as "9:30 AM" with English AM/PM markers, or "21:30" when the
        // international option is set. Because no date fields are parsed, the result falls on 1
        // January 1970. Unparseable text returns null, which minDate treats as no selection.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
	    if (field.params.contains("TDFieldOptionInternationalFormat"))
        {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        }

        try {
            Date parsedDate = dateFormat.parse(dateString);
            Calendar c= new GregorianCalendar();
            c.setTimeInMillis(parsedDate.getTime());
            return (GregorianCalendar) c;

        } catch (Exception e) {
            return null;
        }
    }

    public String getTimeZone() {
        // Falls back to the device zone ID when the controller gives null or an empty string.
        String timeZone = controller.getTimeZone();
        if (timeZone == null || timeZone.isEmpty()) {
            timeZone = TimeZone.getDefault().getID();
        }
        return timeZone;
    }

    /**
     * Returns a TimeZone rather than an ID. TimeZone.getTimeZone gives GMT for an ID it does not
     * recognise.
     */
    public static TimeZone getTimeZone(IFieldControllerActions controller) {
        String timeZone = controller.getTimeZone();
        if (timeZone == null || timeZone.isEmpty()) {
            return TimeZone.getDefault();
        }
        return TimeZone.getTimeZone(timeZone);
    }

    /**
     * Removes the last colon of the datetime, so a timezone offset like `+02:00` becomes `+0200`
     * @param datetime datetime in format +00:00
     * @return datetime in format +0000
     */
    public static String removeTimezoneSemicolon(String datetime) {
        // Only the last colon is removed, so "10:15+02:00" becomes "10:15+0200". Text with no
        // colon is returned unchanged.
        int semicolonIndex = datetime.lastIndexOf(":");
        if (semicolonIndex == -1) {
            return datetime;
        }
        return datetime.substring
                (0, semicolonIndex)
                .concat(datetime.substring(semicolonIndex + 1));
    }


    // region: Util methods

    public static SimpleDateFormat dateFormatWithLocale(String dateText, String pattern) {
        // Dots are dropped so that "a.m." and "p.m." count as AM/PM. The English locale is then
        // chosen so those markers parse whatever the device language; any other text uses the
        // default locale.
        String upperCased = dateText.toUpperCase()
                .replace(".", "");
        if ((!upperCased.isEmpty()) && (upperCased.contains("AM") || upperCased.contains("PM"))) {
            Locale en_US = Locale.ENGLISH;
            return new SimpleDateFormat(pattern, en_US);
        } else {
            return new SimpleDateFormat(pattern);
        }
    }

    public static Calendar getCleanCalendar(TimeZone timezone) {
        // Gives midnight of the current day in the given zone.
        Calendar clean = Calendar.getInstance(timezone);
        clean.set(Calendar.HOUR_OF_DAY, 0);
        clean.set(Calendar.MINUTE, 0);
        clean.set(Calendar.SECOND, 0);
        clean.set(Calendar.MILLISECOND, 0);
        return clean;
    }



}
