/*
 * Checks the terms box of the activation account form. Sign-up is refused until the terms are
 * accepted. The link in the box's label opens the agreement modal, and cancelling closes it with
 * the box still unchecked. Reading and then accepting through ActivationTest.readAndAcceptTerms
 * checks the box, after which sign-up reaches the permissions step with no error showing.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Test
    public void termsLinkOpensTheAgreementCancelLeavesTheBoxAndReadingThenAcceptingChecksIt() throws Exception {
        ActivationTest.startAtFilledAccountForm();

        ExampleHost.top().fields.get("signUpButton").performClick();
        ExampleHost.settle();
        assertEquals("Please read and accept the Terms of Use.", AccountTest.error());

        FormCheckboxContainer terms = (FormCheckboxContainer) ExampleHost.top().fields.get("terms");
        // Child 1 of the checkbox view is its label. Its text is a Spanned, and its first
        // ClickableSpan is the terms link, whose onClick is called directly.
        TextView label = (TextView) ((ViewGroup) terms.getCheckbox()).getChildAt(1);
        Spanned text = (Spanned) label.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(label);
        ExampleHost.settle();
        assertEquals("Terms of Use", ((TextView) MainActivity.mainActivity.findViewById(R.id.modal_webview_title)).getText().toString());
        MainActivity.mainActivity.findViewById(R.id.modal_webview_cancel_button).performClick();
        ExampleHost.settle();
        assertFalse(MainActivity.mainActivity.navigationController.showingModalScreen());
        assertFalse(terms.getCheckbox().isChecked());

        ActivationTest.readAndAcceptTerms();
        assertFalse(MainActivity.mainActivity.navigationController.showingModalScreen());
        ExampleHost.top().fields.get("signUpButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationPermissions", ExampleHost.top().screenData.name);
        assertFalse(MainActivity.mainActivity.errorViewShowing);
    }
}
