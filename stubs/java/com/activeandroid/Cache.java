/*
 * Part of the stand-in for the ActiveAndroid ORM (see Model): the open database, the tables made so
 * far, and the models read or saved, by table and id. Nothing here holds a lock while the database
 * works, so transactions on other threads can't deadlock with it.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    /** The database key, set by the app before ActiveAndroid.initialize opens the database with it. */
    public static String dbk;

    private static volatile SQLiteDatabase database;
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();
    private static final Map<String, WeakReference<Model>> entities = new HashMap<>();

    private Cache() {}

    static void initialize(Context context) {
        SQLiteDatabase old = database;
        if (old != null) old.close();
        tables.clear();
        synchronized (entities) {
            entities.clear();
        }
        database = DatabaseHelper.open(context);
    }

    public static SQLiteDatabase openDatabase() {
        SQLiteDatabase db = database;
        if (db == null) throw new IllegalStateException("ActiveAndroid.initialize has not run");
        return db;
    }

    /** Creates the table on first use; a table that exists already is kept as it is. */
    static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo table = tables.get(type);
        if (table == null) {
            table = new TableInfo(type);
            openDatabase().execSQL(table.createSql());
            tables.put(type, table);
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    static <T extends Model> T getEntity(Class<T> type, long id) {
        String key = getTableInfo(type).name + "@" + id;
        synchronized (entities) {
            WeakReference<Model> entity = entities.get(key);
            Model model = entity == null ? null : entity.get();
            return type.isInstance(model) ? (T) model : null;
        }
    }

    static void addEntity(Model model) {
        String key = getTableInfo(model.getClass()).name + "@" + model.getId();
        synchronized (entities) {
            entities.put(key, new WeakReference<>(model));
        }
    }

    static void removeEntity(Model model) {
        String key = getTableInfo(model.getClass()).name + "@" + model.getId();
        synchronized (entities) {
            entities.remove(key);
        }
    }
}
