package com.gardafen.members.sdk.views;

import android.content.Context;
import android.widget.ListView;

/**
 * Results list shown under a search field. Rows are reached one by one with a keyboard or
 * TalkBack, so the list itself takes focus and its rows do not.
 */
public class AccessibleListView extends ListView {

    public AccessibleListView(Context context) {
        super(context);
        setFocusable(true);
        setItemsCanFocus(false);
    }
}
