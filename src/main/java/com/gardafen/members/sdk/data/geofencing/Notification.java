/*
 * ActiveAndroid row in geo_notifications, tied to its campaign through the campaign column. The
 * full constructor fills every column except action and dbData. The in-memory data map is separate
 * from dbData, and nothing here copies one into the other.
 */
package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.Action;

import java.util.HashMap;

/**
 * A notification of a geofencing campaign, shown when one of its geofences is entered, left or
 * dwelt in (type "enter", "exit" or "dwell").
 */
@Table(name = "geo_notifications")
public final class Notification extends Model {
    @Column(name = "campaign")
    public GeoCampaign campaign;

    @Column(name = "name")
    public String name;

    @Column(name = "title")
    public String title;

    @Column(name = "message")
    public String message;

    @Column(name = "type")
    public String type;

    /** Minutes. */
    @Column(name = "delay")
    public int delay;

    /**
     * Stored as given; this class applies no limit itself.
     */
    @Column(name = "weekLimit")
    public int weekLimit;

    /** Seconds. */
    @Column(name = "minimumRepeatDelay")
    public int minimumRepeatDelay;

    @Column(name = "titleDynamic")
    public String titleDynamic;

    @Column(name = "messageDynamic")
    public String messageDynamic;

    @Column(name = "action")
    public Action action;

    /** The data map, serialized by Data. */
    @Column(name = "data")
    public byte[] dbData;

    /**
     * Not a column; it starts empty until setData replaces it.
     */
    private HashMap<String, Object> data = new HashMap<>();

    /**
     * ActiveAndroid needs the no-argument constructor to build the rows it loads.
     */
    public Notification() {
        super();
    }

    /**
     * The data map stays empty and action unset; set them afterwards, before save if they should
     * be stored.
     */
    public Notification(GeoCampaign campaign, String name, String title, String message, String type, int delay,
                        int weekLimit, int minimumRepeatDelay, String titleDynamic, String messageDynamic) {
        super();
        this.campaign = campaign;
        this.name = name;
        this.title = title;
        this.message = message;
        this.type = type;
        this.delay = delay;
        this.weekLimit = weekLimit;
        this.minimumRepeatDelay = minimumRepeatDelay;
        this.titleDynamic = titleDynamic;
        this.messageDynamic = messageDynamic;
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes to that map show up here.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    /**
     * Returns the live map, so changes made through it change this notification's data.
     */
    public HashMap<String, Object> getData() {
        return data;
    }
}
