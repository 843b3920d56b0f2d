/* Part of the stand-in for the ActiveAndroid ORM (see Model): opens the database and runs transactions. */
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {
    private ActiveAndroid() {}

    /** Opens the database; Cache.dbk must be set first. */
    public static void initialize(Context context) {
        Cache.initialize(context.getApplicationContext());
    }

    /** Transactions belong to the calling thread and nest. */
    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
