/*
 * Stand-in for the device's calendar provider (see README): CalendarContract's calendars, events and
 * reminders live in the device's calendar app, which Robolectric lacks, so its content URIs reach no
 * provider there. This one keeps the three tables in an in-memory SQLite database for the life of the
 * process, with the member's one primary calendar. The example host registers it under
 * CalendarContract's authority, as a device has it.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;

public final class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT, isPrimary INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        ContentValues primary = new ContentValues();
        primary.put(Calendars.ACCOUNT_NAME, "member");
        primary.put(Calendars.CALENDAR_DISPLAY_NAME, "Calendar");
        primary.put(Calendars.OWNER_ACCOUNT, "member");
        primary.put(Calendars.IS_PRIMARY, 1);
        db.insert("calendars", null, primary);
        return true;
    }

    /** The table is the URI's last segment: calendars, events or reminders. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
