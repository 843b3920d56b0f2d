/* Part of the stand-in for the ActiveAndroid ORM (see Model): a model class's table and columns. */
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.LinkedHashMap;
import java.util.Map;

final class TableInfo {
    final String name;
    /** Column name to field, from the class's and its superclasses' @Column fields. */
    final Map<String, java.lang.reflect.Field> columns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        // A class without @Table throws a NullPointerException here, unlike ActiveAndroid, which
        // falls back to the class's simple name.
        name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || columns.containsKey(column.name())) continue;
                field.setAccessible(true);
                columns.put(column.name(), field);
            }
        }
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, java.lang.reflect.Field> column : columns.entrySet()) {
            sql.append(", \"").append(column.getKey()).append("\" ").append(sqlType(column.getValue().getType()));
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) return "TEXT";
        if (type == byte[].class) return "BLOB";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }
}
