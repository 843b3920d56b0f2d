/*
 * A TextView for table rows that applies the app typeface from its XML attributes and the shared
 * focus background. Unless it is an ErrorView, it also installs a custom accessibility delegate.
 * It stays unfocusable until a click listener is attached. When TalkBack is on, its context menu
 * is rebuilt from the "links" array in the row's raw JSON so each link can be opened through the
 * list controller.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.GardafenViewUtils;
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TDTextView extends TextView {

    private ListViewController listViewController;
    private TableRowData rowData;

    public TDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Misc.manageTextViewTypeface(context, this, attrs);
        setFocusable(false);
        GardafenViewUtils.configureBackgroundFocusedState(this);
        // ErrorView instances keep the default accessibility behaviour.
        if (!(this instanceof ErrorView)) {
            ViewCompat.setAccessibilityDelegate(this, new TDTextAccessibilityDelegate(this));
        }
    }

    /**
     * Must be called before the context menu opens for any links to be listed; the controller
     * opens the chosen url.
     */
    public void setLinkProperties(ListViewController listViewController, TableRowData rowData) {
        this.listViewController = listViewController;
        this.rowData = rowData;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        super.setOnClickListener(l);
        // A null listener leaves focusability unchanged rather than turning it off.
        if (l != null) {
            setFocusable(true);
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        if (ApiInstance.isTalkbackEnabled()) {
            TableRowData rowData = this.rowData;
            if (rowData != null) {
                JSONObject rawData = rowData.rawData;
                if (rawData != null && rawData.has("links")) {
                    ActivityBase mainActivity = MainActivity.mainActivity;
                    // Marks the menu as open on the main activity and saves the current
                    // accessibility focus view before the menu takes over.
                    mainActivity.contextMenuOpen = true;
                    mainActivity.saveAccessibilityFocusView();
                    // Drops any items added earlier, so the menu holds only the links submenu.
                    menu.clear();

                    SubMenu linkSubMenu =  menu.addSubMenu("Links");

                    // A JSONException, such as an entry missing url or string, stops adding items;
                    // items already added stay in the menu.
                    try {
                        JSONArray links = this.rowData.rawData.getJSONArray("links");
                        if (links.length() > 0) {
                            for (int i = 0; i < links.length(); i++) {
                                final String url = links.getJSONObject(i).getString("url");
                                final String string = links.getJSONObject(i).getString("string");
                                if (!url.equals("http://bold")) {
                                    linkSubMenu.add(string).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Each item captures its own url; returning false
                                            // leaves further handling of the click to the menu
                                            // system.
                                            listViewController.openUrl(url);
                                            return false;
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
        super.onCreateContextMenu(menu);
        // The announcement is made whether or not TalkBack is on and whether or not any links were
        // found.
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Menu Open"));
    }
}
