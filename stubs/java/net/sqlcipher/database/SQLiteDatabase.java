/*
 * Stand-in for SQLCipher's SQLiteDatabase: the served AAR's native engine can't load on the JVM that
 * hosts the tests. It opens the database through Android's own SQLite (android.database.sqlite), so
 * the key is left unused and the file is not encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public final class SQLiteDatabase {
    private SQLiteDatabase() {}

    /** Nothing to load: Android's SQLite is part of the platform. */
    public static void loadLibs(Context context) {}

    /** Opens or creates the database file; the key is unused (see above). */
    public static android.database.sqlite.SQLiteDatabase openOrCreateDatabase(File file, String key) {
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        return android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
    }
}
