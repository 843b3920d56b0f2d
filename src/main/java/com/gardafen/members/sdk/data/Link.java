package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A linked part of a field's or an option's text: string is the linked text, url where it goes.
 */
@Table(name = "links")
public final class Link extends Model {
    @Column(name = "field")
    public Field field;

    @Column(name = "fieldOption")
    public FieldOption fieldOption;

    @Column(name = "range")
    public String range;

    @Column(name = "string")
    public String string;

    @Column(name = "url")
    public String url;

    public Link() {
        super();
    }

    public Link deepCopy(Field newField, FieldOption newFieldOption) {
        Link copy = new Link();
        copy.field = newField;
        copy.fieldOption = newFieldOption;
        copy.range = range;
        copy.string = string;
        copy.url = url;
        return copy;
    }
}
