/*
 * An EditText for a form text field that hands IME events to the field controller. The constructor
 * picks the IME action from the Locked option, the cursor color from the screen's bar color, and
 * autofill importance on API 26 and later; it also sets the font and an accessibility delegate.
 * Key events that arrive before the IME first go to the controller. When the controller does not
 * consume a back-key release, the field is deactivated, any deactivation listener runs, and the
 * activity's keyboard flag is cleared.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldEditTextAccessibilityDelegate;

public final class FormTextFieldEditText extends EditText {

    private FormTextFieldContainer formTextFieldContainer;
    private IFieldControllerActions controller;

    public DeactivationListener deactivationListener;
    private ActivityBase activity;

    public FormTextFieldEditText(ActivityBase activity, IFieldControllerActions fieldControllerInterface, FormTextFieldContainer formTextFieldContainer) {
        super(activity);

        this.activity = activity;

        controller = fieldControllerInterface;

        this.formTextFieldContainer = formTextFieldContainer;

        // Locked fields get no IME action key, so onEditorAction never receives Next from them.
        if (formTextFieldContainer.field.params.contains("TDFieldOptionLocked"))
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        else
            setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // The cursor takes the screen's bar color; null is passed when the field or its screen is
        // missing.
        if ((formTextFieldContainer.getField() != null)
                && (formTextFieldContainer.getField().screen != null))
            ColorUtils.setCursorColor(this, formTextFieldContainer.getField().screen.barColor);
        else
            ColorUtils.setCursorColor(this, null);

        // The autofill importance setters exist only from Android O (API 26).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (formTextFieldContainer.field.params.contains("TDFieldOptionNativeAutofill"))
                setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
            else
                setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }

        setTextColor(Color.BLACK);
        TDFont.setFont(this, TDFonts.fieldBodyFont());

        ViewCompat.setAccessibilityDelegate(this, new FormTextFieldEditTextAccessibilityDelegate(activity, formTextFieldContainer, this, formTextFieldContainer.field));
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // The controller gets the first chance at every key; when it returns true, back handling
        // and default processing are both skipped.
        if ((controller != null) && controller.onFieldKeyEvent(this.formTextFieldContainer, event))
            return true;

        // for a back press, deactivate the field and call any deactivation listener
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {

            // This runs only for the ACTION_UP of a back press, so the listener fires once per
            // press.
            this.setActivated(false);

            if (deactivationListener != null)
                deactivationListener.onDeactivate();

            // Records on the shared activity that the keyboard is now closed.
            activity.keyboardOpen = false;
        }

        // Default processing still runs after a back release, so the framework's own back handling
        // continues.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnDeactivatedListener(DeactivationListener listener) {

        this.deactivationListener = listener;
    }

    @Override
    public void onEditorAction(int imeAction) {

        // Next is forwarded to the controller before the default editor action runs.
        if (imeAction == EditorInfo.IME_ACTION_NEXT)
            controller.onFieldNextAction(this.formTextFieldContainer);

        super.onEditorAction(imeAction);
    }

    public interface DeactivationListener {

        void onDeactivate();
    }
}
