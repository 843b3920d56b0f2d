package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A container field's layout ("layout-id") for screens at least minWidth wide, with the fields it
 * holds.
 */
@Table(name = "field_layouts")
public final class FieldLayout extends Model {
    @Column(name = "field")
    public Field field;

    @Column(name = "layoutId")
    public String layoutId;

    @Column(name = "minWidth")
    public int minWidth;

    /**
     * Not a column; the fields are rows whose "fieldLayout" column points here.
     */
    public List<Field> containerFields = new ArrayList<>();

    public FieldLayout() {
        super();
    }

    public List<Field> dbContainerFields() {
        return getMany(Field.class, "fieldLayout");
    }

    public FieldLayout deepCopy(Field newField) {
        FieldLayout copy = new FieldLayout();
        copy.field = newField;
        copy.layoutId = layoutId;
        copy.minWidth = minWidth;
        for (Field f : containerFields) {
            Field fieldCopy = f.deepCopy(copy.containerFields, null, null, null, null);
            fieldCopy.fieldLayout = copy;
            copy.containerFields.add(fieldCopy);
        }
        return copy;
    }
}
