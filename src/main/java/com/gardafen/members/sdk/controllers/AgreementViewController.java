package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ObservableWebView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.HashMap;

public final class AgreementViewController extends BaseViewController {

    TDTextView acceptButton;
    View cancelButton;
    public BaseViewController presentingVC;
    private ObservableWebView webView;
    private TextView webViewTitle;
    private boolean webViewDidLoad;

    /**
     * Run when the pop transition starts, after the superclass handling.
     */
    public Runnable onCancel = null;

    public HashMap agreementData;
    public String agreementField;
    public String readRequiredHelpText;

    public View inflatedView;

    // OVERRIDES -----------------------------------------------------------------------------------

    @Override
    public void onStartPopTransition() {
        super.onStartPopTransition();
        mainAct.hideError();

        if (onCancel != null) {
            onCancel.run();
        }
    }

    @Override
    public void setupScreenWithData(Screen screen) {

        super.setupScreenWithData(screen);

        // Find all views
        if (inflatedView != null) {
            cancelButton = inflatedView.findViewById(R.id.modal_webview_cancel_button);
            acceptButton = inflatedView.findViewById(R.id.modal_webview_done_button);
            // Accept stays disabled until enableAcceptButton runs.
            acceptButton.setEnabled(false);
            webView = inflatedView.findViewById(R.id.modal_webview);
            webViewTitle = inflatedView.findViewById(R.id.modal_webview_title);
        }

        // Also runs again from setDidFinishLoading(true), so the read-required setup happens only
        // once the page has loaded.
        useAgreementData();
    }

    // PUBLIC METHODS ------------------------------------------------------------------------------

    public String readRequiredHelpText() {
        if (readRequiredHelpText != null && !readRequiredHelpText.isEmpty()) {
            return readRequiredHelpText;
        }

        // Default message
        return ApiInstance.activityHelper.getLocalizedString("Please review the agreement completely before accepting");
    }

    public void setAgreementData(HashMap agreementData) {
        // New data resets the load flag, so read-required handling waits for the new page. Passing
        // false does not call useAgreementData.
        setDidFinishLoading(false);
        this.agreementData = agreementData;
    }

    public void useAgreementData() {
        if (agreementData != null) {
            String fileUrl = null;

            // Update the views
            if (inflatedView != null) {

                if (webView != null) {

                    // The grey text is applied on every pass. Each enable path below sets the
                    // active colour again.
                    acceptButton.setTextColor(mainAct.getResources().getColor(R.color.gray_80p));

                    // If we are required to read the agreement setup the views
                    if (isReadRequired()) {
                        // Wait until we finish loading the page to do this
                        if (isWebViewDidLoad()) {
                            // Make sure any errors are hidden from WebView actually loading
                            mainAct.hideError();

                            // If the parent is taller than the webview the whole agreement is visible,
                            // so no scroll callback is needed to enable the accept button
                            View parentView = (View) webView.getParent();
                            // If the parent is taller, the whole agreement is already visible, so
                            // accept is enabled without waiting for a scroll to the bottom.
                            if (parentView.getHeight() > webView.getHeight()) {
                                enableAcceptButton();
                            } else {
                                webView.setScrollCallback(new ObservableWebView.ScrollCallback() {
                                    @Override
                                    public void onBottomReached() {
                                        enableAcceptButton();
                                    }
                                });
                            }

                            // Show the message
                            mainAct.showError(readRequiredHelpText());
                        }
                    } else {
                        // We don't need to read, so just enable the button
                        enableAcceptButton();
                    }
                }
            }

            // Try to get the fileUrl
            if (agreementData.containsKey("file_url")) {
                fileUrl = (String) agreementData.get("file_url");
            }

            // With no file_url, the error is shown and accept is still enabled.
            if (fileUrl == null || fileUrl.isEmpty()) { // No URL available
                mainAct.showError(ApiInstance.activityHelper.getLocalizedString("File not found"));
                enableAcceptButton();
            }

            if (agreementData.containsKey("agreement_name")) {
                String agreementName = (String) agreementData.get("agreement_name");
                // The title keeps its existing text when the name is missing or empty.
                if (agreementName != null && !agreementName.isEmpty() && webViewTitle != null)
                    webViewTitle.setText(agreementName);
            }

        }
    }

    /**
     * Returns a boolean stating whether this agreement requires a user to read it to accept it
     */
    public boolean isReadRequired() {
        if (agreementData != null && agreementData.containsKey("action_code")) {
            String actionCode = (String) agreementData.get("action_code");

            // Both substrings must appear, case-sensitive and in any order. For example,
            // "ReadRequired" qualifies but "Read" alone does not.
            return (actionCode.contains("Read") && actionCode.contains("Required"));
        }

        return false;
    }

    /**
     * Sets whether or not the webview finished loading the agreement
     * <p>
     * If this is false, that means that we don't know if we are looking at the current agreement
     */
    public void setDidFinishLoading(boolean webViewDidFinishLoading) {
        this.webViewDidLoad = webViewDidFinishLoading;

        // Reapply the agreement data once loading has finished
        if (webViewDidFinishLoading) {
            // Reapplies the agreement data so the read-required branch can run now that the page
            // height is known.
            useAgreementData();
        }
    }

    public boolean isWebViewDidLoad() {
        return webViewDidLoad;
    }

    private void enableAcceptButton() {
        acceptButton.setTextColor(mainAct.getResources().getColor(R.color.webview_button_color));
        acceptButton.setEnabled(true);

    }

}
