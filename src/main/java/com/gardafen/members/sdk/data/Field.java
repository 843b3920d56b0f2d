/*
 * ActiveAndroid model for one field of a screen. Plain values are kept in columns, and the related
 * links, options, rules and field layouts are queried from their tables by the field column. Other
 * state lives only in memory: the View, the click listener, parsed padding and params, and the
 * data map. deepCopy builds a detached copy whose child objects point back at the new field, with
 * the owning screen, footer, hidden-fields screen and conditional supplied by the caller.
 * getFieldByName looks a field up by name in a list.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Table(name = "fields")
public final class Field extends Model {
    // ------------------------------------------------------------
    // Public vars
    // ------------------------------------------------------------
    public HashMap<String, Object> data;
    public static final String FIELD_DATA_KEY = "field_data";

    // The Database relationships
    @Column(name = "screen")
    public Screen screen;
    /**
     * Each call queries the database for rows whose field column refers to this field; these
     * results are separate from the in-memory lists further down, which deepCopy copies.
     */
    public List<Link> dblinks() { return getMany(Link.class, "field"); }
    public List<FieldOption> dbOptions() { return getMany(FieldOption.class, "field"); }
    public List<Rule> dbRules() { return getMany(Rule.class, "field"); }
    public List<FieldLayout> dbFieldLayouts() { return getMany(FieldLayout.class, "field"); }


    /**
     * Set when the field belongs to a screen's footer; isFooter tests only whether this reference
     * is non-null.
     */
    @Column(name = "screenFooter")
    public Screen screenFooter;

    @Column(name = "screenHiddenFields")
    public Screen screenHiddenFields;

    @Column(name = "conditional")
    public Conditional conditional;


    // ------------------------------------------------------------
    // Columns in database
    @Column(name = "color")
    public String color = "";

    /**
     * Byte column kept apart from the data map, which has no column and is not saved.
     */
    @Column(name = "data")
    public byte[] dbData;

    @Column(name = "image")
    public String image = "";

    @Column(name = "name")
    public String name = "";

    @Column(name = "osController")
    public String osController = "";

    /**
     * Padding and params each have a string column and a parsed in-memory form; deepCopy carries
     * only the parsed forms, so the copy's dbPadding and dbParams stay empty.
     */
    @Column(name = "padding")
    public String dbPadding = "";

    public Padding padding = new Padding();

    @Column(name = "params")
    public String dbParams = "";

    public ArrayList<String> params = new ArrayList<>();

    @Column(name = "placeholder")
    public String placeholder = "";

    @Column(name = "text")
    public String text = "";

    @Column(name = "textColor")
    public String textColor = "";

    @Column(name = "requestKey")
    public String requestKey = "";

    @Column(name = "title")
    public String title = "";

    @Column(name = "type")
    public String type = "";

    @Column(name = "accessibilityLabel")
    public String accessibilityLabel;


    @Column(name = "action")
    public Action action;

    @Column(name = "layout")
    public Layout layout;

    @Column(name = "dialog")
    public TDDialog dialog;

    @Column(name = "fieldLayout")
    public FieldLayout fieldLayout;

    // ----------------------------------------
    // Remaining public vars
    public List<Link> links = new ArrayList<>();
    public List<FieldOption> options = new ArrayList<>();

    public List<Rule> rules = new ArrayList<>();
    public List<FieldLayout> fieldLayouts = new ArrayList<>();

    public View view;
    public List<Field> fields; // this stores all of the reference to fields

    public int topMargin;

    public boolean addedToRoot;

    public ClickActionListener clickActionListener;

    // ------------------------------------------------------------
    public Field() {
        super();

        // Every Field built through this constructor starts with its own empty data map.
        this.data = new HashMap<>();
    }


    // ------------------------------------------------------------
    @Override
    public String toString() {
        return "Field{" +
                "color='" + color + '\'' +
                ", image='" + image + '\'' +
                ", name='" + name + '\'' +
                ", params=" + params +
                ", placeholder='" + placeholder + '\'' +
                ", text='" + text + '\'' +
                ", textColor='" + textColor + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", action=" + action +
                ", data=" + data +
                '}';
    }


    public void setOnActionListener(ClickActionListener clickActionListener) {
        this.clickActionListener = clickActionListener;
    }

    public boolean isFooter() {
        return screenFooter != null;
    }


    /**
     * Creates an unsaved Field. Strings and padding are shared by reference, params and data get
     * new containers, and links, options, rules, field layouts, action and layout are copied with
     * the new field as their owner. The view, listener, addedToRoot and topMargin carry over, so
     * the copy refers to the same View. dbData, dialog and fieldLayout are not copied and keep
     * their defaults.
     */
    public Field deepCopy(List<Field> newFieldsList, Screen newScreen, Screen newFooter, Screen newScreenHiddenFields, Conditional newConditional) {
        Field field = new Field();

        field.color = this.color;
        field.image = this.image;
        field.name = this.name;
        field.osController =  this.osController;
        field.padding = this.padding;
        field.params =  new ArrayList<>(this.params);
        field.placeholder = this.placeholder;
        field.text = this.text;
        field.textColor = this.textColor;
        field.title = this.title;
        field.type = this.type;
        field.requestKey = this.requestKey;
        for (Link link : this.links) {
            field.links.add(link.deepCopy(field,null));
        }

        for (FieldOption fieldOption : this.options) {
            field.options.add(fieldOption.deepCopy(field));
        }

        for (Rule rule : this.rules) {
            field.rules.add(rule.deepCopy(field));
        }

        for (FieldLayout fieldLayout : this.fieldLayouts) {
            field.fieldLayouts.add(fieldLayout.deepCopy(field));
        }

        // The action copy also receives the new screen; when there is no action, the copy has none
        // either.
        field.action = (this.action == null) ? null : this.action.deepCopy(newScreen, field);

        field.screen = newScreen;
        field.screenFooter = newFooter;
        field.screenHiddenFields = newScreenHiddenFields;
        field.conditional = newConditional;
        field.accessibilityLabel = this.accessibilityLabel;
        field.addedToRoot = this.addedToRoot;
        field.view = this.view;
        field.fields = newFieldsList;
        field.clickActionListener = this.clickActionListener;
        field.topMargin = this.topMargin;
        field.layout = (this.layout == null) ? null : this.layout.deepCopy(field, null);
        // The map itself is new, but its values are the same objects as in the source.
        field.data = new HashMap<>(this.data);

        return field;
    }

    /**
     * Returns the first field whose name equals the given one, or null when the name is null or
     * nothing matches; it calls equals on field.name, so each listed field needs a non-null name.
     */
    public static Field getFieldByName(@NonNull List<Field> fields, @Nullable String name){
        if (name == null){
            return null;
        }
        for(Field field : fields){
            if(field.name.equals(name)){
                return field;
            }
        }

        return null;
    }

}
