package com.gardafen.members.sdk.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;

/**
 * Shows the unread message count of the message center: a dot on the menu button and the count
 * beside the message center entry in the menu.
 */
public class MCIndicatorsHelper {

    private final MainActivity mainAct;
    private int currentUnreadMessages;

    public MCIndicatorsHelper(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void updateUnreadMessages(int count) {
        mainAct.runOnUiThread(() -> {
            currentUnreadMessages = Math.max(count, 0);
            boolean show = currentUnreadMessages > 0;
            setVisible(getMenuButtonIndicator(), show);
            TextView label = getNewMessagesLabel();
            if (label != null) {
                label.setText(String.valueOf(currentUnreadMessages));
                // The menu button reads the count from this text when the description says
                // "unread".
                label.setContentDescription(currentUnreadMessages + " unread messages");
                setVisible(label, show);
            }
        });
    }

    /** Clears the count and hides both indicators, e.g. on log out. */
    public void resetMessageIndicators() {
        updateUnreadMessages(0);
    }

    public boolean isNewMessageIndicatorShowing() {
        ImageView indicator = getMenuButtonIndicator();
        return indicator != null && indicator.getVisibility() == View.VISIBLE;
    }

    public int getCurrentUnreadMessages() {
        return currentUnreadMessages;
    }

    /** Hides the dot on the menu button once the menu, which shows the count, is open. */
    public void hideNewMessageMenuIndicator() {
        setVisible(getMenuButtonIndicator(), false);
    }

    private ImageView getMenuButtonIndicator() {
        return mainAct.navigationController == null ? null : mainAct.navigationController.menuButtonNewMessagesIndicator;
    }

    private TextView getNewMessagesLabel() {
        return mainAct.menuHandler == null ? null : mainAct.menuHandler.getNewMessagesLabel();
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
