/*
 * Adds a consultation visit to the device's primary calendar after walking the user through an
 * in-app prompt and the runtime calendar permissions. init records the view controller, its
 * activity and the Action, then shows the first-time prompt, runs the caller's Runnable at once,
 * or requests WRITE_CALENDAR and READ_CALENDAR. The prompt's Okay button stores a preference and
 * continues into that same permission request. createCalendarEventWithConsultation checks for a
 * duplicate, needs full permission and a primary calendar, and inserts the event plus an optional
 * reminder, reporting each outcome through ApiInstance.actionTrigger and an alert. init must run
 * before the instance methods, since they use mainAct, viewController and action.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

public final class TDCalendarUtility {

    /**
     * Columns read from CalendarContract.Calendars in getDefaultCalendarID; the PROJECTION_ index
     * constants below are positions in this array, so reordering it means changing them too.
     */
    public static final String[] EVENT_PROJECTION_17 = new String[]{
            "_id",                           // 0
            "account_name",                  // 1
            "calendar_displayName",          // 2
            "ownerAccount",                   // 3
            "isPrimary"                   // 4
    };

    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    private static final int PROJECTION_IS_PRIMARY = 4;

    /**
     * Time zone ID from the view controller, set in init and used here only to format the
     * scheduled date in the success message.
     */
    private String timezone;
    MainActivity mainAct;
    @NonNull private BaseViewController viewController;
    /**
     * The Action passed to the ApiInstance.actionTrigger calls; inner methods reach it as
     * TDCalendarUtility.this.action because their Runnable parameters share the name action.
     */
    @NonNull private Action action;

    @SuppressLint("NewApi")
    public static boolean hasFullPermission(MainActivity mainAct) { // need both read and write
        // True only when the first-time prompt is no longer needed and both calendar permissions
        // are granted; on API 22 and below both halves are true, since runtime permissions do not
        // apply there.
        return (!shouldDisplayCalendarFirstTimePrompt() && hasSDKWritePermission(mainAct));
    }

    private static boolean userAcceptedCalendarFirstTimePrompt() { // first time prompt
        // API 22 and below count as accepted; otherwise the answer is the stored
        // pref_calendar_allowed flag, which calendarPromptAccepted sets to true.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1||
                ApiInstance.getPref("pref_calendar_allowed", false);
    }

    private static boolean shouldDisplayCalendarFirstTimePrompt() {
        // The prompt is needed only when Misc.isSdk() is false and the user has not yet accepted
        // it.
        return(!Misc.isSdk() && userAcceptedCalendarFirstTimePrompt()==false);
    }

    /**
     * The Runnable action is the work to run once access is available, while baction only labels
     * the triggers. With no permission and a null Runnable, no request is made.
     */
    public void init(@NonNull BaseViewController viewController, @NonNull Action baction, Runnable action) {
        this.viewController = viewController;
        this.timezone = viewController.getTimeZone();
        this.mainAct = (MainActivity)viewController.activity;
        this.action = baction;

        if (TDCalendarUtility.shouldDisplayCalendarFirstTimePrompt()) {
            askForCalendarPermission(mainAct, action);
        } else {
            // have WRITE and READ allowed, no need to prompt
            if (hasSDKWritePermission(mainAct)) {
                mainAct.getHandler().post(action);
            } else {
                if (action != null) {
                    // need WRITE, ask for calendar permission
                    showCalendarPermission(action);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private static boolean hasSDKWritePermission(Context c) {
        // Below API 23 calendar permissions are granted at install time, so the runtime check is
        // skipped; from API 23 both WRITE_CALENDAR and READ_CALENDAR must be granted.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) ||
                ((c.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) ==
                        PackageManager.PERMISSION_GRANTED)&&  (c.checkSelfPermission(Manifest.permission.READ_CALENDAR) ==
                        PackageManager.PERMISSION_GRANTED));
    }

    @SuppressLint("NewApi")
    private void showCalendarPermission(final Runnable action) {
        // Nothing is requested when both permissions are already held, and the Runnable is not
        // posted on that path either.
        if (!hasSDKWritePermission(mainAct)) {
            // check permissions
            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                @Override
                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {

                    // Clears the flag set just before the request, whatever the outcome.
                    mainAct.doNotShowPinPrompt=false;

                    // The request code must match the one passed to requestPermissions below, and
                    // two results are expected because two permissions were asked for, in the
                    // order WRITE then READ.
                    if (requestCode == 908123 && grantResults.length == 2) {

                        // Both must be granted; granting only one is treated as a denial and shows
                        // the failure alert.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            // permission is granted
                            ApiInstance.actionTrigger(TDCalendarUtility.this.action, ActionTrigger.CALENDAR_PERMISSION_GRANTED, viewController);
                            if (action!=null) mainAct.getHandler().post(action);
                        } else {
                            // permission is denied
                            ApiInstance.actionTrigger(TDCalendarUtility.this.action, ActionTrigger.CALENDAR_PERMISSION_DENIED, viewController);
                            presentFailureAlertWithTitle(permissionError());
                        }
                    } else {
                        // A different request code or result count, such as the empty arrays
                        // Android returns for a cancelled request, also shows the failure alert.
                        presentFailureAlertWithTitle(permissionError());
                    }
                }
            });


            // Set while the system permission dialog is up and cleared in the callback above.
            mainAct.doNotShowPinPrompt=true;
            mainAct.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_CALENDAR}, 908123);
        }
    }

    private String permissionError() {
        return ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to your calendar. Please grant us permission to do so in settings.");
    }


    public void askForCalendarPermission(final MainActivity mainAct, final Runnable action) {
        // Any alert already on screen is dismissed first so the prompt replaces it.
        mainAct.dismissAlertView(false);

        List<Field> actionFields = new ArrayList<>();
        Field buttonField = new Field();
        buttonField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        buttonField.color = "purple";
        buttonField.image = "icn-ok";
        // Okay continues to calendarPromptAccepted with the same Runnable, which may lead straight
        // into the system permission request.
        buttonField.clickActionListener = (Field field) -> {calendarPromptAccepted(action);};
        actionFields.add(buttonField);

        // The final lambda, passed alongside the Not now label, only fires the rejection trigger
        // and stores no preference, so the prompt appears again on the next init.
        mainAct.showAlertView(
                ApiInstance.activityHelper.getLocalizedString("Put this on your calendar"),
                ApiInstance.activityHelper.getLocalizedString("Don't Forget"),
                ApiInstance.activityHelper.getLocalizedString("Enable calendar access to remind you of your visit"),
                ApiInstance.activityHelper.getLocalizedString("Not now"),
                actionFields,
                false,
                () -> {calendarPromptRejected();});
    }

    public void calendarPromptRejected() {
        // Also called by createCalendarEventWithConsultation when permission or a primary calendar
        // is missing, so this trigger does not always mean the prompt was dismissed.
        ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_INFO_PROMPT_REJECTED, viewController);
    }

    private void calendarPromptAccepted(Runnable action) {
        ApiInstance.actionTrigger(TDCalendarUtility.this.action, ActionTrigger.CALENDAR_INFO_PROMPT_ACCEPTED, viewController);
        // Stored before the permission request, so shouldDisplayCalendarFirstTimePrompt returns
        // false from now on even if the system request is then denied.
        ApiInstance.setPref("pref_calendar_allowed", true);

        mainAct.dismissAlertView(true);
        if (!hasSDKWritePermission(mainAct)) {
            showCalendarPermission(action);
        } else {
            if (action!=null) mainAct.getHandler().post(action);
        }
    }

    private void presentSuccessAlertWithTitle(String successMessage, String manualMessage) {
        // Nothing is shown while a PIN prompt is up or the PIN screen is the top controller, so
        // the result is dropped rather than covering it.
        if (mainAct.pinPromptShowing || mainAct.navigationController.getTopController() instanceof PinScreenViewController) {
            // pin prompt is showing, do not interrupt it
        } else {
            String message = "Success";
            // A null manualMessage falls back to the literal "Success" body, which is not
            // localized.
            if (manualMessage == null) {
                message = "Success";
            } else {
                message = manualMessage;
            }

            List<Field> actionFields = new ArrayList<>();
            Field buttonField = new Field();
            buttonField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            buttonField.color = "purple";
            buttonField.image = "icn-ok";
            buttonField.clickActionListener = (Field field) -> { mainAct.dismissAlertView(true); };
            actionFields.add(buttonField);
            mainAct.showAlertView(successMessage, null, message, null, actionFields, false, null);
        }
    }

    public void presentFailureAlertWithTitle(String successMessage) {
        // Same PIN-screen guard as the success alert; the parameter becomes the title, with a
        // localized Failure subtitle and a gray close button.
        if (mainAct.pinPromptShowing || mainAct.navigationController.getTopController() instanceof PinScreenViewController) {
            // pin prompt is showing, do not interrupt it
        } else {
            List<Field> actionFields = new ArrayList<>();
            Field buttonField = new Field();
            buttonField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            buttonField.color = "gray";
            buttonField.image = "icn-close-white";
            buttonField.clickActionListener = (Field field) -> { mainAct.dismissAlertView(true); };
            actionFields.add(buttonField);
            mainAct.showAlertView(successMessage, ApiInstance.activityHelper.getLocalizedString("Failure"), null, null, actionFields, false, null);
        }
    }

    public void createCalendarEventWithConsultation(JSONObject consult_info) {
        // Missing keys give defaults rather than exceptions: optInt returns 0 and optString
        // returns an empty string, so a payload without consult_id produces the event ID "08362".
        int consult_id = consult_info.optInt("consult_id");
        String consult_type = consult_info.optString("consult_type");
        String patient_name = consult_info.optString("patient_name");
        String title = ApiInstance.activityHelper.getDisplayBrand() + " " + consult_type + " Visit";
        String description = ApiInstance.activityHelper.getDisplayBrand() + " Visit #" + consult_id;
        String consultation_date = consult_info.optString("scheduled_dt");
        DateTime scheduled_dt = Misc.dateFromPlusRawFormat(consultation_date);

        boolean createReminder = true;
        // An unparsed date places the event at the current time and turns off the reminder, since
        // there is no real start time to remind about.
        if (scheduled_dt == null) {
            // to be decided later on time, put current time
            scheduled_dt = new DateTime(Calendar.getInstance().getTimeInMillis());
            createReminder = false;
        }
        Calendar timeOfConsultation = convertUTCDateTimeToLocalDate(scheduled_dt);

        Calendar endTime = Calendar.getInstance();
        // The event always lasts 30 minutes: 30 * 60 * 1000 = 1,800,000 ms added to the start.
        endTime.setTimeInMillis(timeOfConsultation.getTimeInMillis() + (30 * 60 * 1000));

        // Built from the raw scheduled_dt string and the view controller's time zone, not from the
        // converted Calendar.
        String successMessage = consult_type + "\n" +
                "Visit #" + consult_id + " for " + patient_name + "\n" +
                Misc.fullDateTimeFormatWithTimeZonePlus(timezone, consultation_date);

        // Event IDs are the consult_id with the fixed text 8362 appended, so visit 42 becomes
        // "428362"; the same string is written as _ID on insert, which lets this lookup find an
        // earlier copy.
        if (isEventInCal(mainAct, consult_id + "8362")) {
            ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_EVENT_ALREADY_EXISTS, viewController);
            mainAct.dismissAlertView(true);
            presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit already saved to calendar"));
        } else {
            // Without full permission or a primary calendar this reports
            // CALENDAR_INFO_PROMPT_REJECTED instead of showing an alert; getDefaultCalendarID
            // queries the calendars again on each call here and below.
            if (hasFullPermission(mainAct) && getDefaultCalendarID(mainAct) != -1) {
                ContentResolver cr = null;
                try {
                    cr = mainAct.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.DTSTART, timeOfConsultation.getTimeInMillis());
                    values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
                    values.put(CalendarContract.Events.TITLE, title);
                    values.put(CalendarContract.Events._ID, consult_id + "8362");
                    values.put(CalendarContract.Events.DESCRIPTION, description);
                    values.put(CalendarContract.Events.CALENDAR_ID, getDefaultCalendarID(mainAct));
                    // The calendar provider requires EVENT_TIMEZONE on insert; the device's
                    // default zone is used.
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID()); // android needs something
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    // get the event ID that is the last element in the Uri
                    long eventID = uri != null&&uri.getLastPathSegment()!=null ? Long.parseLong(uri.getLastPathSegment()) : -1;

                    if (eventID != -1) {
                        if (createReminder) {
                            ContentValues reminderValues = new ContentValues();
                            // Alerts 15 minutes before the start, for example at 9:45 for a 10:00
                            // visit.
                            reminderValues.put(CalendarContract.Reminders.MINUTES, 15);
                            reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID);
                            reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                        }

                        ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_EVENT_ADDED, viewController);
                        presentSuccessAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit event was added"), successMessage);
                    } else {
                        presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to calendar"));
                    }
                } catch (Exception e) {
                    Logger.TDLogE(this, e.getMessage());
                    presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to calendar"));
                }
            } else {
                calendarPromptRejected();
            }
        }
    }

    public boolean isEventInCal(Context c, String calmeeting_id) {
        // Stays false when the cursor is null or empty or any exception is thrown, so a failed
        // query reads as no duplicate.
        boolean result = false;
        try {
            String[] event_projection = new String[] {CalendarContract.Events._ID};
            String selection = " _id = ? ";
            String[] event_args = new String[] {calmeeting_id};
            Cursor cursor = c.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), event_projection, selection, event_args, null);
            if (cursor != null) {
                if (cursor.getCount()>0) {
                    if (cursor.moveToFirst()) {
                        result = true;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static  int getDefaultCalendarID(MainActivity mainAct) {
        int id = -1;
        // Below API 17 no calendar is returned, so createCalendarEventWithConsultation never
        // inserts there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return -1;
        } else {
            ContentResolver cr = mainAct.getContentResolver();
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            Cursor cursor = null;
            try {
                cursor = cr.query(uri,
                        EVENT_PROJECTION_17, null,
                        null, null);
                // Scans every calendar and keeps the last one whose isPrimary column is "1"; if
                // none qualifies the result stays -1. A null cursor or null isPrimary value
                // throws, is caught, and the id found so far is returned.
                while (cursor.moveToNext()) {
                    // Get the field values
                    long calID = cursor.getLong(PROJECTION_ID_INDEX);
                    Boolean primary = cursor.getString(PROJECTION_IS_PRIMARY).equals("1");
                    if (primary) {
                        // Calendar row IDs are longs narrowed to int here.
                        id = (int) calID;
                    }
                }
                return id;
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return id;
    }

    private Calendar convertUTCDateTimeToLocalDate(DateTime dateObjectScheduled) {
        if (dateObjectScheduled==null) {
            dateObjectScheduled = new DateTime(Calendar.getInstance().getTimeInMillis());
        }
        Calendar output = Calendar.getInstance();
        // Joda months run 1 to 12 and Calendar months 0 to 11, hence the -1; the fields are read
        // in the DateTime's own zone and set in the device zone.
        output.set(dateObjectScheduled.getYear(), dateObjectScheduled.getMonthOfYear() - 1,
                dateObjectScheduled.getDayOfMonth(), dateObjectScheduled.getHourOfDay(), dateObjectScheduled.getMinuteOfHour());
        // The zone's raw offset, plus the DST saving when in daylight time, is then added.
        // Example: 14:00 in a device zone of UTC-5 outside DST becomes 14:00 + (-5 h) = 09:00
        // local.
        if (output.getTimeZone().inDaylightTime(output.getTime())) {
            // currently is in day light savings time
            output.setTime(new Date(output.getTime().getTime() + output.getTimeZone().getRawOffset() + output.getTimeZone().getDSTSavings()));
        } else {
            output.setTime(new Date(output.getTime().getTime() + output.getTimeZone().getRawOffset()));
        }
        return output;
    }

    // opens the app's details screen in the system settings
    private void goToSettings() {

        Intent myAppSettings = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mainAct.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        // setFlags replaces any flags rather than adding to them; NEW_TASK lets the settings
        // screen start in its own task.
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainAct.startActivity(myAppSettings);
    }

}
