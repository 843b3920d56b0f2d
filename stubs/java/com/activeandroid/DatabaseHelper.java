/*
 * Part of the stand-in for the ActiveAndroid ORM (see Model): opens the database through SQLCipher
 * with Cache.dbk as the key, named and versioned by the manifest's AA_DB_NAME and AA_DB_VERSION
 * meta-data, and notes the version it upgraded from.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public final class DatabaseHelper {
    /** The version the database had before this process upgraded it, or -1 when none ran. */
    public static int upgradedFrom = -1;

    private DatabaseHelper() {}

    static SQLiteDatabase open(Context context) {
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (meta == null) meta = new Bundle();
        String name = meta.getString("AA_DB_NAME", "Application.db");
        int version = meta.getInt("AA_DB_VERSION", 1);

        SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), Cache.dbk);
        int old = db.getVersion();
        if (old != version) {
            if (old != 0 && old < version) upgradedFrom = old;
            db.setVersion(version);
        }
        return db;
    }
}
