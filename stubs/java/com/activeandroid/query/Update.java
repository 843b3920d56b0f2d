/* Part of the stand-in for the ActiveAndroid ORM (see com.activeandroid.Model): starts an UPDATE. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Set set(String set) {
        return new Set(type, set);
    }
}
