/* Part of the stand-in for the ActiveAndroid ORM (see com.activeandroid.Model): the SET and WHERE of an UPDATE. */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Set {
    private final Class<? extends Model> type;
    private final String set;
    private String where;
    private String[] args = new String[0];

    Set(Class<? extends Model> type, String set) {
        this.type = type;
        this.set = set;
    }

    public Set where(String clause, Object... args) {
        where = clause;
        this.args = toArgs(args);
        return this;
    }

    public void execute() {
        Cache.openDatabase().execSQL("UPDATE \"" + Model.tableName(type) + "\" SET " + set
                + (where != null ? " WHERE " + where : ""), args);
    }

    static String[] toArgs(Object[] args) {
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) result[i] = String.valueOf(args[i]);
        return result;
    }
}
