package com.gardafen.members.sdk.views;

import android.content.Context;

/**
 * TintableCheckBox with a radio button's look; like a radio button, a tap checks it but never
 * unchecks it. The group it belongs to unchecks the others.
 */
public class TintableRadioButton extends TintableCheckBox {

    public TintableRadioButton(Context context, String colorString) {
        super(context, colorString);
        setButtonDrawable(android.R.drawable.btn_radio);
    }

    @Override
    public void toggle() {
        if (!isChecked()) {
            super.toggle();
        }
    }
}
