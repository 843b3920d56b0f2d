/*
 * Runs the side menu. Setup marks the first MenuButton active and appends a hidden "Close Menu"
 * text button, which is shown only when TalkBack is on. A MenuButton tap hides the menu first, and
 * the base action runs from the hide callback; other actions run directly.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Color;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.MenuButton;

public final class MenuViewController extends BaseViewController {

    public final static String NAME = "MenuViewController";
    private TextView closeMenuButton;

    @Override
    public void setupScreenWithData(Screen screenData) {
        super.setupScreenWithData(screenData);

        // Picks the first MenuButton among the container's children; later selections go through
        // setMenuButtonActive.
        setFirstMenuButtonActive();

        // The close button starts hidden and is added after the other children, so it is last in
        // the container. focusFirstMenuButton shows it for TalkBack users.
        closeMenuButton = new TextView(activity);
        closeMenuButton.setText(ApiInstance.activityHelper.getLocalizedString("Close Menu button."));
        closeMenuButton.setTextColor(Color.WHITE);
        closeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                    @Override
                    public void run() {
                        // Nothing to do here
                    }
                });
            }
        });
        closeMenuButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        closeMenuButton.setVisibility(View.GONE);
        screenItemsContainer.addView(closeMenuButton);
    }

    private void setFirstMenuButtonActive() {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View v = screenItemsContainer.getChildAt(i);
            if (v instanceof MenuButton){
                ((MenuButton)v).setActive(true);
                break;
            }
        }
    }

    @Override
    public void handleAction(final Action action, final Field field) {
        // Only actions from a MenuButton wait for the menu to hide; any other field or a null
        // field goes straight to the base handler.
        if (field != null && field.view != null && field.view instanceof MenuButton) {
            if (ApiInstance.activityHelper != null){
                // Events are tracked only for non-empty titles, using the title as the event name.
                if (!field.title.isEmpty()){
                    ApiInstance.activityHelper.trackEvent(field.title, "Menu","");
                }
            }
            //Passing a runnable to be executed once the menu has been hidden
            mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                @Override
                public void run() {
                    // Runs after the menu has been hidden, so the action's navigation happens with
                    // the menu closed.
                    MenuViewController.super.handleAction(action, field);
                }
            }
            );
        }
        else {
            super.handleAction(action, field);
        }
    }

    /**
     * Makes the given view the only active MenuButton; views that are not MenuButtons are left
     * alone.
     */
    public void setMenuButtonActive(View view) {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View v = screenItemsContainer.getChildAt(i);
            if (v instanceof MenuButton){

                if (v == view){
                    ((MenuButton)v).setActive(true);
                }
                else{
                    ((MenuButton)v).setActive(false);
                }
            }
        }
    }

    /**
     * Does nothing unless TalkBack is on. It then reveals the close button and sends a focus event
     * to the first MenuButton.
     */
    public void focusFirstMenuButton(){
        if (ApiInstance.isTalkbackEnabled()) {

            if (closeMenuButton!=null){
                closeMenuButton.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                View v = screenItemsContainer.getChildAt(i);
                if (v instanceof MenuButton) {
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
            }
        }
    }

}
