package com.gardafen.members.sdk.utils;

/**
 * Events of an action that can be tracked; the key names the entry in the action's
 * "actionTracking" data.
 */
public enum ActionTrigger {
    CALENDAR_PERMISSION_GRANTED("calendarPermissionGranted"),
    CALENDAR_PERMISSION_DENIED("calendarPermissionDenied"),
    CALENDAR_INFO_PROMPT_REJECTED("calendarInfoPromptRejected"),
    CALENDAR_INFO_PROMPT_ACCEPTED("calendarInfoPromptAccepted"),
    CALENDAR_EVENT_ALREADY_EXISTS("calendarEventAlreadyExists"),
    CALENDAR_EVENT_ADDED("calendarEventAdded");

    private final String key;

    ActionTrigger(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
