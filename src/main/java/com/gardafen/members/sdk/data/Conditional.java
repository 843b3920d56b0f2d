package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields of a screen that show only when the field named fieldName meets type and value.
 */
@Table(name = "conditionals")
public final class Conditional extends Model {
    @Column(name = "screen")
    public Screen screen;

    @Column(name = "fieldName")
    public String fieldName;

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    /**
     * Not a column; the fields are rows whose "conditional" column points here.
     */
    public List<Field> fields = new ArrayList<>();

    public List<Field> dbFields() {
        return getMany(Field.class, "conditional");
    }

    public Conditional() {
        super();
    }

    /**
     * The copied fields keep the new screen as their owner, as the parser gives them.
     */
    public Conditional deepCopy(Screen newScreen) {
        Conditional copy = new Conditional();
        copy.screen = newScreen;
        copy.fieldName = fieldName;
        copy.type = type;
        copy.value = value;
        for (Field f : fields) {
            copy.fields.add(f.deepCopy(copy.fields, newScreen, null, null, copy));
        }
        return copy;
    }
}
