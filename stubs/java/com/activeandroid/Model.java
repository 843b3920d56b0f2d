/*
 * Stand-in for the ActiveAndroid ORM (the fork this app was built with: SQLCipher key in Cache.dbk,
 * resetId, DatabaseHelper.upgradedFrom), which no registry serves. A small working ORM with only the
 * members the app calls: each @Table class gets its table from its @Column fields on first use, rows
 * are written and read for real with values bound as parameters, and a model column holds the row id
 * of the model it refers to. Rows read back are kept in Cache by id, so a row is one object and
 * relations that lead back to it end there.
 */
package com.activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private Long mId;

    public Model() {}

    /** The row id; null until the model is saved. */
    public final Long getId() {
        return mId;
    }

    /** Makes the next save() insert a new row. */
    public void resetId() {
        mId = null;
    }

    /** Inserts the row when it has no id yet, otherwise updates it. Returns the row id. */
    public final Long save() {
        TableInfo table = Cache.getTableInfo(getClass());
        StringBuilder sql = new StringBuilder();
        if (mId == null) {
            StringBuilder marks = new StringBuilder();
            for (String column : table.columns.keySet()) {
                sql.append(sql.length() == 0 ? "" : ", ").append('"').append(column).append('"');
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            sql.insert(0, "INSERT INTO \"" + table.name + "\" (").append(") VALUES (").append(marks).append(')');
        } else {
            for (String column : table.columns.keySet()) {
                sql.append(sql.length() == 0 ? "" : ", ").append('"').append(column).append("\" = ?");
            }
            sql.insert(0, "UPDATE \"" + table.name + "\" SET ").append(" WHERE Id = ?");
        }
        try (SQLiteStatement statement = Cache.openDatabase().compileStatement(sql.toString())) {
            int index = 1;
            for (java.lang.reflect.Field field : table.columns.values()) {
                DatabaseUtils.bindObjectToProgram(statement, index++, toSql(field.get(this)));
            }
            if (mId == null) {
                mId = statement.executeInsert();
                Cache.addEntity(this);
            } else {
                statement.bindLong(index, mId);
                statement.executeUpdateDelete();
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return mId;
    }

    /** Deletes the row and forgets the cached object; the id stays until resetId(). */
    public final void delete() {
        Cache.openDatabase().delete('"' + Cache.getTableInfo(getClass()).name + '"', "Id = ?", new String[]{String.valueOf(mId)});
        Cache.removeEntity(this);
    }

    /** The rows of type whose column foreignKey holds this row's id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new com.activeandroid.query.Select().from(type).where(foreignKey + " = ?", mId).execute();
    }

    /** The table of type, made on first use. */
    public static String tableName(Class<? extends Model> type) {
        return Cache.getTableInfo(type).name;
    }

    private static Object toSql(Object value) {
        if (value instanceof Model) return ((Model) value).mId;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Boolean) return (Boolean) value ? 1L : 0L;
        return value;
    }

    /** Runs a SELECT * query on type's table and returns its rows as models. */
    public static <T extends Model> List<T> load(Class<T> type, String sql, String[] args) {
        TableInfo table = Cache.getTableInfo(type);
        List<Object[]> rows = new ArrayList<>();
        // The cursor is read whole and closed before relations are loaded with their own queries.
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql, args)) {
            int idIndex = cursor.getColumnIndexOrThrow("Id");
            while (cursor.moveToNext()) {
                Object[] row = new Object[table.columns.size() + 1];
                row[0] = cursor.getLong(idIndex);
                int i = 1;
                for (String column : table.columns.keySet()) {
                    row[i++] = read(cursor, cursor.getColumnIndex(column));
                }
                rows.add(row);
            }
        }
        List<T> result = new ArrayList<>();
        for (Object[] row : rows) {
            long id = (Long) row[0];
            T entity = Cache.getEntity(type, id);
            if (entity == null) {
                try {
                    java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    entity = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                ((Model) entity).mId = id;
                // Cached before its relations are loaded, so a relation back to this row finds it.
                Cache.addEntity(entity);
            }
            int i = 1;
            for (java.lang.reflect.Field field : table.columns.values()) {
                Object value = fromSql(field.getType(), row[i++]);
                if (value == null && field.getType().isPrimitive()) continue;
                try {
                    field.set(entity, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            result.add(entity);
        }
        return result;
    }

    private static Object read(Cursor cursor, int index) {
        if (index < 0) return null;
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER: return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT: return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING: return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB: return cursor.getBlob(index);
            default: return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromSql(Class<?> type, Object value) {
        if (value == null) return null;
        if (Model.class.isAssignableFrom(type)) {
            long id = ((Number) value).longValue();
            Model entity = Cache.getEntity((Class<? extends Model>) type, id);
            if (entity != null) return entity;
                List<? extends Model> found = load((Class<? extends Model>) type,
                    "SELECT * FROM \"" + tableName((Class<? extends Model>) type) + "\" WHERE Id = ?", new String[]{String.valueOf(id)});
            return found.isEmpty() ? null : found.get(0);
        }
        if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, value.toString());
        if (type == String.class) return value.toString();
        if (!(value instanceof Number)) return value;
        Number number = (Number) value;
        if (type == boolean.class || type == Boolean.class) return number.longValue() != 0;
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == long.class || type == Long.class) return number.longValue();
        if (type == float.class || type == Float.class) return number.floatValue();
        if (type == double.class || type == Double.class) return number.doubleValue();
        return value;
    }
}
