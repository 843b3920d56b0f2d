/*
 * Part of the stand-in for the ActiveAndroid ORM (see com.activeandroid.Model): a query on one model's
 * table. The caller's clauses stay as written; their arguments are bound as parameters.
 */
package com.activeandroid.query;

import android.database.DatabaseUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private String where;
    private String[] args = new String[0];
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String clause, Object... args) {
        where = clause;
        this.args = Set.toArgs(args);
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** All matching rows; an empty list when none match. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) Model.load(type, sql("SELECT *", ""), args);
    }

    /** The first matching row, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<T> rows = (List<T>) Model.load(type, sql("SELECT *", " LIMIT 1"), args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        return DatabaseUtils.longForQuery(Cache.openDatabase(), "SELECT EXISTS(" + sql("SELECT 1", "") + ")", args) != 0;
    }

    private String sql(String select, String limit) {
        String table = Model.tableName(type);
        return select + " FROM \"" + table + "\"" + (where != null ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "") + limit;
    }
}
