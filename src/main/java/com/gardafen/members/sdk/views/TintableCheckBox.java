package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckBox;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * CheckBox tinted with the field's colour when checked, grey when not, and red while it is marked
 * as being in error.
 */
public class TintableCheckBox extends CheckBox {

    private final int tintColor;
    private boolean errorStatus;

    public TintableCheckBox(Context context, String colorString) {
        super(context);
        // Callers point labels at this id right after construction.
        setId(View.generateViewId());
        tintColor = ColorUtils.colorForColorString(context, colorString);
        applyTint();
    }

    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
        applyTint();
    }

    public boolean getErrorStatus() {
        return errorStatus;
    }

    private void applyTint() {
        int unchecked = getResources().getColor(errorStatus ? R.color.radio_button_red : R.color.secondaryGrayColor);
        setButtonTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
                new int[] {errorStatus ? unchecked : tintColor, unchecked}));
    }
}
