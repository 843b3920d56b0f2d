package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of a field (radio, checkbox, picker, slider ...).
 */
@Table(name = "field_options")
public final class FieldOption extends Model {
    @Column(name = "field")
    public Field field;

    @Column(name = "text")
    public String text = "";

    @Column(name = "value")
    public String value = "";

    @Column(name = "name")
    public String name;

    @Column(name = "selected")
    public boolean selected;

    @Column(name = "score")
    public int score;

    /**
     * Not a column; the links are rows whose "fieldOption" column points here.
     */
    public List<Link> links = new ArrayList<>();

    /**
     * The view that shows this option, when one is on screen.
     */
    public View view;

    public FieldOption() {
        super();
    }

    public List<Link> dbLinks() {
        return getMany(Link.class, "fieldOption");
    }

    public FieldOption deepCopy(Field newField) {
        FieldOption copy = new FieldOption();
        copy.field = newField;
        copy.text = text;
        copy.value = value;
        copy.name = name;
        copy.selected = selected;
        copy.score = score;
        for (Link link : links) {
            copy.links.add(link.deepCopy(null, copy));
        }
        return copy;
    }
}
