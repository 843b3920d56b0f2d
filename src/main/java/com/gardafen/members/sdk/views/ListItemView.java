/*
 * Draws one bulleted list entry: a fixed-width, right-aligned text view holding a bullet, and the
 * option's text to its right in a separate label. The option's text and links are copied into a
 * new Field so the label can render them with the given controller. updateLayout sets both widths
 * in dp from iconWidth and listItemPadding.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;

public final class ListItemView extends FrameLayout {
    FormTextLabelTextView listItemText;
    FormTextLabelTextView listItemIcon;

    public ListItemView(@NonNull ActivityBase context, FieldOption optionData, IFieldControllerActions vc) {
        super(context);
        listItemIcon = new FormTextLabelTextView(getContext());
        listItemIcon.setText("•");
        listItemIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.addView(listItemIcon);
        Field field = new Field();
        field.title = optionData.text;
        field.links = optionData.links;
        listItemText = new FormTextLabelTextView(context, field, vc);

        this.addView(listItemText);
        updateLayout();
    }

    public void updateLayout() {
        LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The text starts after the bullet column and the gap, 40dp in all, which is 80px at
        // density 2.
        textLayoutParams.leftMargin = Math.round(getResources().getDisplayMetrics().density * (iconWidth() + listItemPadding()));
        listItemText.setLayoutParams(textLayoutParams);
        LayoutParams iconLayoutParams = new LayoutParams(Math.round(getResources().getDisplayMetrics().density * (iconWidth())), LayoutParams.WRAP_CONTENT);
        listItemIcon.setLayoutParams(iconLayoutParams);
        listItemIcon.setGravity(Gravity.RIGHT);
        if(listItemIcon.getText().equals("•")) {
            // A bullet column is narrowed by 3dp, from 60px to 54px at density 2, so the
            // right-aligned bullet sits 3dp further from the text.
            listItemIcon.getLayoutParams().width -= Math.round(getResources().getDisplayMetrics().density * 3);
        }
    }

    /**
     * Width of the bullet column in dp.
     */
    public float iconWidth() {
        return 30f;
    }

    /**
     * Gap between the bullet column and the text in dp.
     */
    public float listItemPadding() {
        return 10f;
    }
}
