package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A named part of a screen layout, listing the names of the fields placed in it.
 */
@Table(name = "sections")
public final class Section extends Model {
    @Column(name = "screenLayout")
    public ScreenLayout screenLayout;

    @Column(name = "name")
    public String name;

    /**
     * Not a column; only the '|'-joined dbFields is stored.
     */
    public List<String> fields = new ArrayList<>();

    @Column(name = "fields")
    public String dbFields;

    public Section() {
        super();
    }

    @Override
    public String toString() {
        return "Section{name='" + name + "', fields=" + fields + '}';
    }
}
