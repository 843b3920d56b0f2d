/* Part of the stand-in for the ActiveAndroid ORM (see com.activeandroid.Model): starts a query. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
