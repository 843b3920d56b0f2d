/*
 * Provides a combined date-and-time form field made of two child text inputs, each of which opens
 * a picker dialog: a calendar for the date and a scrolling list for the time. The chosen date
 * lives in calendarPickerView, and the chosen time lives in selectedTimeString, selectedTime and
 * the timeSpinner index. updateTimeViewOptions rebuilds the time list in timesDisplayed, either by
 * filtering local times against the selected date or, with TDFieldOptionGetTimeAfterDateSelection,
 * by posting the date to a server through GardafenAPIRequest. getFieldValue merges date and time
 * into one formatted string shifted by the configured zone's offset, and setFieldValue parses such
 * a string back and reverses the shift. Picking a date runs dateSelectionChanged and then the time
 * refresh; confirming a time runs timeSelectionChanged.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.timessquare.CalendarPickerView;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.CalendarUtils;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;

public final class FormDateTimePickerContainer extends LinearLayout implements FieldValueHandler {

    /**
     * Pattern for parsing time option strings into hour and minute, with a 12-hour clock and an
     * AM/PM marker.
     */
    private static final String TIME_FORMAT = "hh:mm aa";
    /**
     * The quoted 'T' and 'Z' are literal text, so SimpleDateFormat reads and writes these
     * timestamps in the formatter's own zone rather than in UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Display pattern: abbreviated weekday, abbreviated month, two-digit day and four-digit year;
     * used for date-only values and as the fallback output format.
     */
    private static final String DATE_ONLY_FORMAT = "EEE MMM dd, yyyy";
    private static final String DATE_NUMBERS_ONLY_FORMAT = "yyyy-MM-dd";

    public static String TYPE = "formDateTimePicker";

    private Field field;

    /**
     * Child inputs; each is created only when useDate or useTime is true, so either may stay null.
     */
    private FormTextFieldContainer dateView;
    private FormTextFieldContainer timeView;

    /**
     * useDate and useTime are fixed in the constructor and decide which children exist and which
     * parts getFieldValue writes.
     */
    CalendarUtils calendarUtils;
    boolean useDate;
    boolean useTime;

    /**
     * Field initializers run after super(activity), so getResources() is usable here; with a
     * density of 2.0 the 125 dp divider becomes 250 px.
     */
    private float density = getResources().getDisplayMetrics().density;
    private int divider_height = Math.round(density * 125);

    /**
     * Replaced by every calendar dialog that is built. Its selected date is the only source for
     * the date part, and checkAllowedMinDateForTimezone sets it back to null.
     */
    private TDCalendarPicker calendarPickerView;

    /**
     * selectedTime keeps only hour and minute, parsed from a time string, and is passed to
     * CalendarUtils as the lower bound for min dates and time checks.
     */
    private GregorianCalendar selectedDate;
    private GregorianCalendar selectedTime;
    private String selectedTimeString;

    /**
     * Index-aligned with timeSpinner values. When useTime is set, the constructor fills it through
     * updateTimeViewOptions, so it is non-null before any dialog opens.
     */
    private String[] timesDisplayed;
    private ObservableNumberPicker timeSpinner;
    private Dialog timePickerDialog;
    /**
     * Set by the OK button just before dismiss so the dismiss listener can tell a confirmed choice
     * from a cancel, which clears the time.
     */
    private boolean didDismissTimePickerWithButton = false;

    private ActivityBase activity;
    private BaseViewController controller;
    private Screen screen;

    /**
     * True when the field carries TDFieldOptionIsOptional; isValid then accepts an empty value.
     */
    private boolean bypassIsValid;

    /**
     * Builds the container, inserts it at insertAt and, under a ConstraintLayout parent, applies
     * the field's layout params; it returns true in every case.
     */
    public static boolean create(ActivityBase activity, ViewGroup parentContainer, Field field, int insertAt, BaseViewController controller) {
        FormDateTimePickerContainer newTimePickerView;
        newTimePickerView = new FormDateTimePickerContainer(activity, controller, field);
        UIFactory.Helpers.addToRootView(newTimePickerView, parentContainer, insertAt);

        if (parentContainer instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        }

        return true;
    }

    public FormDateTimePickerContainer(final ActivityBase activity, final BaseViewController controller, final Field field) {
        super(activity);
        this.activity = activity;
        this.field = field;
        this.controller = controller;
        screen = controller.getScreen();
        calendarUtils = new CalendarUtils(activity, controller, field);

        field.view = this;
        bypassIsValid = false;
        // An optional field can be left empty; isValid checks this flag first.
        if (this.field.params.contains("TDFieldOptionIsOptional")) {
            bypassIsValid = true;
        }

        setOrientation(LinearLayout.HORIZONTAL);
        // Because the half-size option is added here, every later HalfSize check takes its true
        // branch: both outer margins are set and the two children split the gap between them.
        this.field.params.add("TDFieldOptionHalfSize");
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        int leftMargin = 0;
        int rightMargin = 0;
        this.field.padding.left = 0;
        this.field.padding.right = 0;
        this.field.padding.bottom = 0;
        if (this.field.params.contains("TDFieldOptionHalfSize")) {
            leftMargin = horizontalMargin;
            rightMargin = horizontalMargin;
        }

        // Add settings to the view to make the layout work correctly
        LinearLayout.LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example: with a 16 px horizontal margin and the padding zeroed above, left and right are
        // 16, top is padding.top scaled by density plus field.topMargin, and bottom is 0.
        params.setMargins(
                leftMargin + Math.round(this.field.padding.left * density),
                0 + Math.round(this.field.padding.top * density) + field.topMargin,
                rightMargin + Math.round(this.field.padding.right * density),
                0 + Math.round(this.field.padding.bottom * density));
        setLayoutParams(params);

        // Date is shown unless only the time option is present. Tracing the two flags: neither
        // option gives date and time, only CalendarPicker gives date only, only TimePicker gives
        // time only, and both give date and time.
        useDate = this.field.params.contains("TDFieldOptionCalendarPicker") || !(this.field.params.contains("TDFieldOptionTimePicker"));
        // useTime is false only when CalendarPicker is present and TimePicker is absent.
        useTime = !this.field.params.contains("TDFieldOptionTimePicker") && this.field.params.contains("TDFieldOptionCalendarPicker") ? false : true;

        if (useDate) {
           // Date field
            String dateTitle = ApiInstance.activityHelper.getLocalizedString("Date");
            // A placeholder such as "Start %@" becomes a title with the localized word "Date" in
            // place of %@.
            if (field.placeholder != null && !field.placeholder.isEmpty()) {
                dateTitle = field.placeholder.replace("%@", dateTitle);
            }

            ArrayList<String> dateFieldParams = new ArrayList<>();
            dateFieldParams.add("TDFieldOptionCalendarPicker");
            if (this.field.params.contains("TDFieldOptionHalfSize")) {
                dateFieldParams.add("TDFieldOptionHalfSize");
            }
            if (this.field.params.contains("TDFieldOptionLocked")) {
                dateFieldParams.add("TDFieldOptionLocked");
            }
            // A synthetic child field drives a plain text-field container; locked and half-size
            // options are copied to it from the parent.
            Field dateField = new Field();
            dateField.params = dateFieldParams;
            dateField.name = "date";
            dateField.title = dateTitle;
            dateField.placeholder = ApiInstance.activityHelper.getLocalizedString("Select a date");
            dateField.type = "formTextField";
            dateField.screen = this.screen;
            dateField.padding.bottom = 0;

            dateView = new FormTextFieldContainer(activity, controller, dateField);
            final FormTextFieldContainer.EditTextActionListener dateActionListener = new FormTextFieldContainer.EditTextActionListener() {
                @Override
                public void onEditTextActivated() {
                    // Clears the global interaction flag and restores it 500 ms later while the
                    // calendar dialog is being opened.
                    ApiInstance.userInteractionEnabled = false;
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiInstance.userInteractionEnabled = true;
                        }
                    }, 500);
                    showCalendarPicker();
                }
            };
            dateView.setEditTextActionListener(dateActionListener);
            dateView.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
                @Override
                public void onDeactivate() {
                    dateView.stopEditing();
                    dateView.setFocusableInTouchMode(true);
                }
            });
            // The original focus listener is kept and wrapped. Focus that arrives without touch
            // mode (keyboard or D-pad) activates the calendar view, and every other focus change
            // goes to the original listener.
            final View.OnFocusChangeListener dateOldFocus = dateView.editTextView.getOnFocusChangeListener();
            dateView.editTextView.setOnFocusChangeListener((view, didFocus) -> {
                if (didFocus && !view.isInTouchMode()) {
                    dateView.activateCalendarTimeView();
                } else {
                    dateOldFocus.onFocusChange(view, didFocus);
                }
            });
            // Space or Enter with no modifiers is consumed on both key down and key up, but it
            // acts only on key up, so one press opens one dialog.
            dateView.editTextView.setOnKeyListener((view, i, keyEvent) -> {
                if (keyEvent.hasNoModifiers() &&
                        (i == KeyEvent.KEYCODE_SPACE || i == KeyEvent.KEYCODE_ENTER)) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        dateActionListener.onEditTextActivated();
                    }
                    return true;
                }
                return false;
            });
            if (this.field.params.contains("TDFieldOptionHalfSize")) {
                // Half of the margin on each inner side leaves one full margin between the date
                // and time inputs.
                ViewGroup.MarginLayoutParams dateParams = (ViewGroup.MarginLayoutParams)dateView.getLayoutParams();
                dateParams.rightMargin = Math.round(horizontalMargin / (float)2);
            }
            addView(dateView);
        }

        if (useTime) {
            String timeTitle = ApiInstance.activityHelper.getLocalizedString("Time");
            if (field.placeholder != null && !field.placeholder.isEmpty()) {
                timeTitle = field.placeholder.replace("%@", timeTitle);
            }

            ArrayList<String> timeFieldParams = new ArrayList<>();
            if (this.field.params.contains("TDFieldOptionHalfSize")) {
                timeFieldParams.add("TDFieldOptionHalfSize");
            }
            timeFieldParams.add("TDFieldOptionTimePicker");
            if (this.field.params.contains("TDFieldOptionLocked")) {
                timeFieldParams.add("TDFieldOptionLocked");
            }
            Field timeField = new Field();
            timeField.params = timeFieldParams;
            timeField.name = "time";
            timeField.title = timeTitle;
            timeField.placeholder = ApiInstance.activityHelper.getLocalizedString("Select a time");
            timeField.type = "formTextField";
            timeField.screen = screen;
            timeField.padding.bottom = 0;

            timeView = new FormTextFieldContainer(activity, controller, timeField);
            timeView.setEditTextActionListener(new FormTextFieldContainer.EditTextActionListener() {
                @Override
                public void onEditTextActivated() {
                    ApiInstance.userInteractionEnabled = false;
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiInstance.userInteractionEnabled = true;
                        }
                    }, 500);
                    showTimePicker();
                }
            });
            timeView.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
                @Override
                public void onDeactivate() {
                    timeView.stopEditing();
                    timeView.setFocusableInTouchMode(true);
                }
            });
            if (this.field.params.contains("TDFieldOptionHalfSize")) {
                ViewGroup.MarginLayoutParams timeParams = (ViewGroup.MarginLayoutParams)timeView.getLayoutParams();
                timeParams.leftMargin = Math.round(horizontalMargin / (float)2);
            }

            addView(timeView);
            // Runs before any date is picked, so in local mode it lists every time unfiltered and
            // in server mode it sets an empty list.
            updateTimeViewOptions();
        }

        // Runs last because setFieldValue needs the child views and the time list built above.
        setInitialValues();
    }

    /**
     * Applies only to date-only fields: it parses field.text in the display format, sets the hour
     * to 12 and passes the result in DATE_FORMAT to setFieldValue. With a noon hour, a zone shift
     * in setFieldValue of up to 11 hours either way stays on the same day. Parse errors are
     * swallowed, and the field then stays empty.
     */
    private void setInitialValues() {
        if (this.field.text != null && !this.field.text.isEmpty()) {
            try {
                if (this.useDate && !this.useTime) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH);
                    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                    Date date = dateFormat.parse(field.text);
                    date.setHours(12);
                    this.setFieldValue(format.format(date));
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Each string from calendarUtils.timesStringArray becomes one option with identical name,
     * value and text, in the same order.
     */
    public ArrayList<FieldOption> getTimeOptions() {
        ArrayList<FieldOption> timeOptions = new ArrayList<>();
        String[] timesList = calendarUtils.timesStringArray();

        for (String time : timesList) {
            FieldOption option = new FieldOption();
            option.name = time;
            option.value = time;
            option.text = time;
            timeOptions.add(option);
        }

        return timeOptions;
    }

    @Override
    public Object getFieldValue() {
        GregorianCalendar cal = new GregorianCalendar();
        SimpleDateFormat format = null;

        if ((calendarPickerView != null && calendarPickerView.getSelectedDate() != null) || (calendarUtils.getTimeFromString(selectedTimeString) != null && timeSpinner != null)) {
            if (calendarPickerView != null && calendarPickerView.getSelectedDate() != null && useDate) {
                cal.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());
            }

            if (selectedTimeString == null) {
                selectedTimeString = "00:00";
            }

            if (calendarUtils.getTimeFromString(selectedTimeString) != null && useTime) {
                // Adds the negated raw offset of the configured zone in whole hours. Example: 9:00
                // in a zone at -5 h gives 9 + 5 = 14. Integer division truncates, so a +5:30 zone
                // shifts by -5, not -5.5. Hours past 23 roll into the next day because the
                // calendar is lenient.
                cal.set(Calendar.HOUR_OF_DAY, calendarUtils.getTimeFromString(selectedTimeString).get(Calendar.HOUR_OF_DAY) + (TimeZone.getTimeZone(calendarUtils.getTimeZone()).getRawOffset() * -1) / 1000 / 60 / 60);
                cal.set(Calendar.MINUTE, calendarUtils.getTimeFromString(selectedTimeString).get(Calendar.MINUTE));

                // If that zone observes daylight time at the resulting instant, one more hour is
                // removed. Continuing the example, 14 becomes 13.
                if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).useDaylightTime() && TimeZone.getTimeZone(calendarUtils.getTimeZone()).inDaylightTime(cal.getTime())) {
                    cal.setTimeInMillis(cal.getTimeInMillis() - 3600000);
                }
            }

            format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            // Date-only fields use the display pattern. A custom output_format from the action
            // data overrides both choices, and any exception while reading or compiling it falls
            // back to the display pattern.
            if (useDate && !useTime) {
                format = new SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH);
            }

            if (field.params.contains("TDFieldOptionCustomFormat")) {
                try {
                    String formatString = this.field.action.data.getString("output_format");
                    format = new SimpleDateFormat(formatString, Locale.ENGLISH);
                } catch (Exception e) {
                    format = new SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH);
                }
            }

            return format.format(cal.getTime());
        }
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
        if (!(value instanceof String)) {
            return;
        }

        if (useTime) {
            updateTimeViewOptions();

            // If no times are left, rebuild the list with useMinDateHack set
            if (timesDisplayed.length == 0) {
                updateTimeViewOptions(true);
            }
        }

        Date date = null;
        SimpleDateFormat sdf = null;

        // A value that does not parse leaves date null and returns below, after the time list has
        // already been refreshed.
        try {
            sdf = CalendarUtils.dateFormatWithLocale((String)value, DATE_FORMAT);
            date = sdf.parse((String)value);
            selectedDate = new GregorianCalendar();
            selectedDate.setTimeInMillis(date.getTime());
        } catch (ParseException e) {

        }

        if (date == null) {
            return;
        }

        // The dialog is never shown. It only hosts a new calendar picker and spinner so that a
        // selection exists without user interaction, and it is also stored as the activity's
        // optionsDialog.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        activity.optionsDialog = dialog;

        if (useTime) {
            dialog.setContentView(R.layout.gardafen_bh_time_picker_small);
            timeSpinner = (ObservableNumberPicker)dialog.findViewById(R.id.datepicker_hour);
            if (timesDisplayed.length > 0) {
                timeSpinner.setDisplayedValues(timesDisplayed);
                timeSpinner.setMinValue(0);
                timeSpinner.setMaxValue(timesDisplayed.length - 1);
            } else {
                timeSpinner.setDisplayedValues(new String[] {" "});
            }
        }

        // This layout replaces the dialog content, yet timeSpinner keeps the reference found
        // above, and later reads of timeSpinner.getValue() see the index set below.
        dialog.setContentView(R.layout.gardafen_calendar_dialog);
        calendarPickerView = (TDCalendarPicker)dialog.findViewById(R.id.dialog_calendar_view);
        calendarPickerView.init(activity, field, calendarUtils.minDate(this.selectedTime), calendarUtils.maxDate());

        // Reverses the shift in getFieldValue. Example: 13 minus 5 gives 8, and since the zone is
        // in daylight time, adding one hour gives 9, the originally chosen time.
        selectedDate.set(Calendar.HOUR_OF_DAY, selectedDate.get(Calendar.HOUR_OF_DAY) - (TimeZone.getTimeZone(calendarUtils.getTimeZone()).getRawOffset() * -1) / 1000 / 60 / 60);
        if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).useDaylightTime() && TimeZone.getTimeZone(calendarUtils.getTimeZone()).inDaylightTime(selectedDate.getTime())) {
            selectedDate.setTimeInMillis(selectedDate.getTimeInMillis() + 3600000);
        }

        if (useTime) {
            // Produces text such as "9:00 AM" with no leading zero on the hour. The spinner moves
            // only if an entry equals this text exactly, otherwise it keeps its position, but the
            // text and selectedTimeString are set either way.
            SimpleDateFormat format = new SimpleDateFormat("h:mm aa", Locale.ENGLISH);
            String formattedDate = format.format(selectedDate.getTime());
            timeView.setTextValue(formattedDate);

            for (int i = 0; i < timesDisplayed.length; i++) {
                if (timesDisplayed[i].equals(formattedDate)) {
                    timeSpinner.setPosition(i);
                    break;
                }
            }
            selectedTimeString = formattedDate;
        }

        // Selecting the date and then running dateSelectionChanged updates the date text. In
        // server mode this also clears the time and starts a request whose reply opens the time
        // dialog.
        calendarPickerView.selectDate(selectedDate.getTime());
        dateSelectionChanged();
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * Each call builds a fresh dialog and picker bounded by minDate(selectedTime) and maxDate, so
     * the picker's selection is lost when the dialog is reopened.
     */
    private void showCalendarPicker() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        dialog.setContentView(R.layout.gardafen_calendar_dialog);
        activity.optionsDialog = dialog;

        calendarPickerView = (TDCalendarPicker)dialog.findViewById(R.id.dialog_calendar_view);
        calendarPickerView.init(activity, field, calendarUtils.minDate(this.selectedTime), calendarUtils.maxDate());

        TextView okButton = dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedDate is replaced on OK, but only a non-null picker selection copies its
                // millis and triggers dateSelectionChanged.
                dialog.dismiss();
                selectedDate = new GregorianCalendar();
                if (calendarPickerView != null && calendarPickerView.getSelectedDate() != null) {
                    selectedDate.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());
                    dateSelectionChanged();
                }
            }
        });

        final TextView title = dialog.findViewById(R.id.datepicker_title);
        // dateView is non-null here because only the date input's listener opens this dialog.
        title.setText(dateView.getField().placeholder);
        title.setTextColor(ColorUtils.colorForColorString(activity, field.screen.barColor));

        ImageView nextButton = dialog.findViewById(R.id.calendar_next_button);
        ImageView previousButton = dialog.findViewById(R.id.calendar_previous_button);
        calendarPickerView.setupButtons(previousButton, nextButton);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs for OK, back and outside taps. With no date selected, the date text is
                // cleared, and in server mode the time text is cleared too, since its list depends
                // on the date.
                if (calendarPickerView.getSelectedDate() == null) {
                    dateView.setTextValue("");
                    if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
                        timeView.setTextValue("");
                    }
                }
                dateView.stopEditing();

                // Without touch mode, focus returns to the date input so that keyboard navigation
                // continues from it.
                if (!FormDateTimePickerContainer.this.isInTouchMode()) {
                    dateView.activateCalendarTimeView();
                }

                if (ApiInstance.isTalkbackEnabled()) {
                    FormDateTimePickerContainer.this.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dateView.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Sizing waits until the dialog is shown. After sizing, the list scrolls back to
                // its first entry.
                calendarPickerView.setDatePickerHeightToLargestPossibleChild();
                calendarPickerView.setDividerHeight(divider_height);
                calendarPickerView.setSelection(0);

                if (ApiInstance.isTalkbackEnabled()) {
                    FormDateTimePickerContainer.this.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            title.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });

        dialog.show();
    }

    /**
     * Returns early while a time dialog is already showing, so repeated activations cannot stack
     * dialogs.
     */
    private void showTimePicker() {

        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        dialog.setContentView(R.layout.gardafen_bh_time_picker_small);
        this.timePickerDialog = dialog;
        activity.optionsDialog = dialog;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal not caused by OK clears the text, selectedTime and
                // selectedTimeString, so cancelling removes an earlier choice.
                if (!didDismissTimePickerWithButton) {
                    timeView.setTextValue("");
                    selectedTime = null;
                    selectedTimeString = null;
                } else {
                    didDismissTimePickerWithButton = false;
                }
                timeView.stopEditing();

                if (!FormDateTimePickerContainer.this.isInTouchMode()) {
                    timeView.activateCalendarTimeView();
                }

                FormDateTimePickerContainer.this.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timeView.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 500);
            }
        });

        final TextView title = dialog.findViewById(R.id.datepicker_title);
        TextView okButton = dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before dismiss so the dismiss listener keeps the value;
                // timeSelectionChanged then commits the spinner entry.
                didDismissTimePickerWithButton = true;
                dialog.dismiss();
                timeSelectionChanged();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Resets the flag for each showing so that a cancel after an earlier OK still
                // clears the time.
                didDismissTimePickerWithButton = false;
                title.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });

        dialog.show();

        // These views are available right after show, because setContentView already inflated the
        // layout.
        title.setText(timeView.getField().placeholder);
        title.setTextColor(ColorUtils.colorForColorString(activity, field.screen.barColor));
        TDFont.setFont(title, TDFonts.fieldBodyFont());

        timeSpinner = (ObservableNumberPicker)dialog.findViewById(R.id.datepicker_hour);
        Misc.setNumberPickerDividerColor(timeSpinner, -1710619);

        // In server mode the list already holds the reply that opened this dialog, so it is kept.
        // Otherwise it is rebuilt and retried with useMinDateHack when empty.
        if (!field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            updateTimeViewOptions();

            // If no times are left, rebuild the list with useMinDateHack set
            if (timesDisplayed.length == 0) {
                updateTimeViewOptions(true);
            }
        }

        // An empty list shows one blank entry and leaves the spinner range unset, and
        // timeSelectionChanged then ignores OK.
        if (timesDisplayed.length > 0) {
            timeSpinner.setDisplayedValues(timesDisplayed);
            timeSpinner.setMinValue(0);
            timeSpinner.setMaxValue(timesDisplayed.length - 1);
        } else {
            timeSpinner.setDisplayedValues(new String[] {" "});
        }
        timeSpinner.setWrapSelectorWheel(false);
        timeSpinner.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Scrolling updates the visible text at once, but selectedTimeString and selectedTime
        // change only when OK is pressed.
        timeSpinner.setOnNumberPickerActionListener(new ObservableNumberPicker.NumberPickerActionListener() {
            @Override
            public void onValueSelected() {
                timeView.setTextValue(timesDisplayed[timeSpinner.getValue()]);

            }
        });

        // Preselects the entry that equals the current text. No break is used, so with duplicates
        // the last match wins.
        if (timeView.getFieldValue() != null && !timeView.getFieldValue().isEmpty() && timesDisplayed != null) {
            for (int i = 0; i < timesDisplayed.length; i++) {
                if (timesDisplayed[i].equals(timeView.getFieldValue())) {
                    timeSpinner.setPosition(i);
                }
            }
        }
    }

    /**
     * Converts the server's JSON array to strings with optString, keeping the server order.
     */
    private void setTimeViewOptions(JSONArray updatedTimeOptions) {
        ArrayList<String> times = new ArrayList<>();
        String currentTime = timeView.getFieldValue();

        if (currentTime != null && !currentTime.isEmpty()) {

        }

        for (int i = 0; i < updatedTimeOptions.length(); i++) {
            times.add(updatedTimeOptions.optString(i));
        }

        timesDisplayed = times.toArray(new String[times.size()]);
    }

    public void updateTimeViewOptions() {
        updateTimeViewOptions(false);
    }

    // useMinDateHack is passed through to CalendarUtils.isValidDate when filtering the times
    public void updateTimeViewOptions(boolean useMinDateHack) {
        ArrayList<FieldOption> timeOptions = this.getTimeOptions();
        GregorianCalendar selectedDate = getSelectedDate();

        // Server mode: with no date, the list is emptied and no request is made. Otherwise the
        // date is printed in UTC, so local midnight in a +2 h zone is sent as 22:00 of the
        // previous day.
        if (this.field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            if (selectedDate == null) {
                timesDisplayed = new String[0];
                return;
            }

            String formattedDateString = new DateTime(selectedDate).toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC());
            Logger.TDLogI(this, "formattedDateString: " + formattedDateString);
            if (field.params.contains("TDFieldOptionInternationalFormat")) {

            }

            if (formattedDateString == null) {
                timesDisplayed = new String[0];
                return;
            }

            // Later putAll calls overwrite earlier keys, so a field or request param named "date"
            // replaces the formatted date, and patient_files is always removed.
            HashMap<String, Object> params = new HashMap<>();
            params.put("date", formattedDateString);
            params.putAll(controller.getFieldValues());
            params.putAll(controller.urlRequest.params);
            params.remove("patient_files");

            // The request runs asynchronously, so timesDisplayed still holds the old list when
            // this method returns; onPostExecute replaces it and opens the time dialog.
            GardafenAPIRequest postCall = new GardafenAPIRequest(params);
            postCall.execute(field.action.value);

        } else {
            // Local mode: the option equal to selectedTimeString is marked selected, and the full
            // option list is handed to the time input.
            if (selectedTimeString != null && !selectedTimeString.isEmpty()) {
                for (FieldOption option : timeOptions) {
                    if (option.value != null && option.value.equals(selectedTimeString)) {
                        option.selected = true;
                        break;
                    }
                }
            }

            timeView.field.options = timeOptions;
            ArrayList<String> validTimes = new ArrayList<String>();

            for (FieldOption option: timeOptions) {
                boolean shouldAddData = true;

                // Each time is put on the selected day (hour and minute from the option, seconds
                // 0) and checked by isValidDate against selectedTime. getSelectedDate returns a
                // fresh copy, so changing newDate never touches the picker. A time that fails to
                // parse keeps shouldAddData true and stays in the list.
                if (selectedDate != null) {
                    selectedDate.set(Calendar.SECOND, 0);
                    GregorianCalendar newDate = this.getSelectedDate();
                    SimpleDateFormat sdf = CalendarUtils.dateFormatWithLocale(option.value, TIME_FORMAT);
                    try {
                        Date parsedDate = sdf.parse(option.value);

                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTimeInMillis(parsedDate.getTime());

                        newDate.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                        newDate.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                        newDate.set(Calendar.SECOND, 0);

                        shouldAddData = calendarUtils.isValidDate(selectedTime, newDate, useMinDateHack);

                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }

                if (shouldAddData) {
                    validTimes.add(option.value);
                }
            }

            timesDisplayed = validTimes.toArray(new String[validTimes.size()]);
        }
    }

    /**
     * Does nothing on an empty list. Otherwise the spinner entry becomes both the visible text and
     * selectedTimeString.
     */
    public void timeSelectionChanged() {
        if (timesDisplayed.length == 0) {
            return;
        }

        timeView.setTextValue(timesDisplayed[timeSpinner.getValue()]);
        selectedTimeString = timesDisplayed[timeSpinner.getValue()];

        // If the combined date and time is missing or lies outside the open range from
        // minDate(selectedTime) to maxDate, local mode also clears the date text when it is not
        // after minDate(null).
        if (getDateTimeFromFields() == null ||
                !getDateTimeFromFields().getTime().after(calendarUtils.minDate(this.selectedTime)) ||
                !getDateTimeFromFields().getTime().before(calendarUtils.maxDate())) {

            if (!field.params.contains("TDFieldOptionGetTimeAfterDateSelection") &&
                    (getDateTimeFromFields() == null || !getDateTimeFromFields().getTime().after(calendarUtils.minDate(null)))) {
                dateView.setTextValue("");
            }
        }

        // Parsing a time-only string yields that time on the epoch day, so selectedTime carries
        // just hour and minute, with seconds set to 0.
        try {
            SimpleDateFormat df = CalendarUtils.dateFormatWithLocale(selectedTimeString, TIME_FORMAT);
            Date date = df.parse(selectedTimeString);
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(date.getTime());
            cal.set(Calendar.SECOND, 0);
            selectedTime = cal;
        } catch (ParseException e) {
            Logger.TDLogE(this, "timeSelectionChanged exception: " + e.getMessage());
        }
    }

    /**
     * Without a picker nothing changes. In server mode the time text is cleared, because the
     * available times depend on the chosen day.
     */
    public void dateSelectionChanged() {
        if (calendarPickerView == null) {
            return;
        }

        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            timeView.setTextValue("");
        }

        if (calendarPickerView.getSelectedDate() != null) {
            long millis = calendarPickerView.getSelectedDate().getTime();
            // The weekday abbreviation is joined to the medium date style, for example "Tue"
            // followed by that style's date text.
            String dayString = DateTimeFormat.forPattern("EEE").print(millis);
            String fullDate = DateTimeFormat.mediumDate().print(millis);

            dateView.setTextValue(dayString + " " + fullDate);

            if (useTime) {
                updateTimeViewOptions();
            }
        }
    }

    /**
     * Only server-mode fields react. With TDFieldOptionAdjustForTimezone, a date before the
     * allowed minimum is first cleared, which also nulls the picker so dateSelectionChanged then
     * returns early. Otherwise the time is cleared and refetched.
     */
    @Override
    public void conditionalFieldAction() {
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            if (field.params.contains("TDFieldOptionAdjustForTimezone")) {
                if (calendarPickerView != null && calendarPickerView.getSelectedDate() != null) {
                    checkAllowedMinDateForTimezone();
                }
            }
            dateSelectionChanged();
        }
    }

    private void checkAllowedMinDateForTimezone()
    {
        LocalDate allowedMinDate = calendarUtils.getAllowedMinDateForTimezone().first;
        LocalDate selectedLocalDate = new LocalDate(calendarPickerView.getSelectedDate());
        Logger.TDLogI(this, "date range check, allowed: " + allowedMinDate + ", selected: " + selectedLocalDate);

        // A positive count means the allowed minimum is after the selected day (selected on day 10
        // and allowed from day 11 gives 1), so both values and texts are cleared.
        if (Days.daysBetween(selectedLocalDate, allowedMinDate).getDays() > 0) {
            calendarPickerView = null;
            selectedDate = null;
            dateView.setTextValue("");
            timeView.setTextValue("");
        }
    }

    /**
     * Needs a picked date, a spinner and non-empty time text. Hour and minute come from the
     * spinner's current entry rather than from the text, and a parse failure returns null.
     */
    private GregorianCalendar getDateTimeFromFields() {
        GregorianCalendar cal = new GregorianCalendar();

        if (calendarPickerView != null && calendarPickerView.getSelectedDate() != null && timeSpinner != null && timeView.getFieldValue() != null && !timeView.getFieldValue().isEmpty()) {
            cal.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());
            String timeString = timesDisplayed[timeSpinner.getValue()];
            SimpleDateFormat sdf = CalendarUtils.dateFormatWithLocale(timeString, TIME_FORMAT);

            try {
                Date parsedDate = sdf.parse(timeString);

                GregorianCalendar cal2 = new GregorianCalendar();
                cal2.setTimeInMillis(parsedDate.getTime());

                cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                cal.set(Calendar.SECOND, 0);
                return cal;
            } catch (ParseException pe) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a new calendar each call, so callers can change it freely; it is null when no date
     * is picked.
     */
    private GregorianCalendar getSelectedDate() {
        GregorianCalendar cal = new GregorianCalendar();
        if (calendarPickerView != null && calendarPickerView.getSelectedDate() != null) {
            cal.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());
            return cal;
        }
        return null;
    }

    /**
     * Fetches the allowed times for one date. onPreExecute and onPostExecute run on the UI thread
     * around the background POST.
     */
    public class GardafenAPIRequest extends AsyncTask<String, Void, JSONArray> {
        HashMap<String, Object> requestParams;

        GardafenAPIRequest(HashMap<String, Object> params) {
            requestParams = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Interaction stays disabled and the time input shows loading until onPostExecute
            // runs.
            ApiInstance.userInteractionEnabled = false;
            timeView.startLoading();
        }

        @Override
        protected JSONArray doInBackground(String... strings) {
            String url = strings[0];

            // The first element of the pair is read as a success flag; only a successful reply
            // whose payload is a JSONArray is returned, and anything else becomes null.
            Pair response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, requestParams, false);
            if ((Boolean) response.first) {
                if (response.second instanceof JSONArray) {
                    return (JSONArray) response.second;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray response) {
            super.onPostExecute(response);
            ApiInstance.userInteractionEnabled = true;
            timeView.stopLoading();
            String timeErrorText = ApiInstance.activityHelper.getLocalizedString("There are no times available for this day. Please select another day.");

            // A failed request and an empty list show the same localized error. A non-empty list
            // opens the time dialog straight away.
            if (response != null) {
                setTimeViewOptions(response);
                if (timesDisplayed.length == 0) {
                    activity.showError(timeErrorText);
                } else {
                    showTimePicker();
                }
            } else {
                activity.showError(timeErrorText);
            }
        }
    }

    /**
     * An optional field with no value passes. Otherwise each active child needs either a field
     * value or non-empty edit text, and the merged value from getFieldValue must also be non-null.
     */
    public boolean isValid() {
        if (bypassIsValid && getFieldValue() == null) {
            return true;
        }

        if (useTime && timeView != null &&
                (timeView.getFieldValue() == null || timeView.getFieldValue().isEmpty()) &&
                (timeView.editTextView.getText() == null || timeView.editTextView.getText().toString().isEmpty())) {
            return false;
        }
        if (useDate && dateView != null &&
                (dateView.getFieldValue() == null || dateView.getFieldValue().isEmpty()) &&
                (dateView.editTextView.getText() == null || dateView.editTextView.getText().toString().isEmpty())) {
            return false;
        }

        return getFieldValue() != null;
    }

    /**
     * Marks only the children whose value is missing or empty.
     */
    public void setErrorStatus() {
        if (dateView != null && (dateView.getFieldValue() == null || dateView.getFieldValue().isEmpty())) {
            dateView.setErrorStatus();
        }
        if (timeView != null && (timeView.getFieldValue() == null || timeView.getFieldValue().isEmpty())) {
            timeView.setErrorStatus();
        }
    }

    /**
     * Checks the date first, so when both children are invalid the date title is returned; the
     * result is an empty string when both are valid.
     */
    public String getErrorFieldTitle() {
        if (dateView != null && !dateView.isValid()) {
            return dateView.field.title;
        } else if (timeView != null && !timeView.isValid()) {
            return timeView.field.title;
        }
        return "";
    }

    @Override
    public void onConfigurationChanged() {
        if (dateView != null) {
            dateView.onConfigurationChanged();
        }
        if (timeView != null) {
            timeView.onConfigurationChanged();
        }
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
