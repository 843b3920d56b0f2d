package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.geofencing.Notification;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a field, a screen or a geofence notification does when triggered: the type ("url",
 * "screen", "dialog", "call", ...) and its value.
 */
@Table(name = "actions")
public final class Action extends Model {
    @Column(name = "field")
    public Field field;

    @Column(name = "screen")
    public Screen screen;

    @Column(name = "notification")
    public Notification notification;

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    @Column(name = "needsValidation")
    public boolean needsValidation;

    /**
     * Not a column; DbData stores it as UTF-8 JSON text in dbData.
     */
    public JSONObject data;

    @Column(name = "data")
    public byte[] dbData;

    @Column(name = "method")
    public String method;

    @Column(name = "trackingKey")
    public String trackingKey;

    /**
     * Not columns; only the '|'-joined dbPreNavigation and dbPostNavigation are stored.
     */
    public ArrayList<String> preNavigation = new ArrayList<>();
    public ArrayList<String> postNavigation = new ArrayList<>();

    @Column(name = "preNavigation")
    public String dbPreNavigation;

    @Column(name = "postNavigation")
    public String dbPostNavigation;

    public Action() {
        super();
    }

    /**
     * The data JSON and the navigation lists are new copies; the notification is shared. The copy
     * belongs to the given screen and field.
     */
    public Action deepCopy(Screen newScreen, Field newField) {
        Action action = new Action();
        action.type = type;
        action.value = value;
        action.needsValidation = needsValidation;
        action.method = method;
        action.trackingKey = trackingKey;
        if (data != null) {
            try {
                action.data = new JSONObject(data.toString());
            } catch (JSONException ignored) {
            }
        }
        action.preNavigation = new ArrayList<>(preNavigation);
        action.postNavigation = new ArrayList<>(postNavigation);
        action.notification = notification;
        action.screen = newScreen;
        action.field = newField;
        return action;
    }

    @Override
    public String toString() {
        return "Action{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", method='" + method + '\'' +
                ", data=" + data +
                '}';
    }
}
