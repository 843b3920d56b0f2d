/*
 * Runs a payment screen that reads a price from the "cost" field and makes the "paypalButton"
 * field start a PayPal flow instead of its own action. The flow has three steps: a POST to
 * paypal/payments returns a request URL and token, the URL opens in a modal web view, and
 * redirects that carry a PayerID are caught and reported to the server as success or cancel. The
 * token is kept in paypalToken between these steps and is added to the screen's outgoing request
 * by buildURLRequest. After a confirmed payment, the button's action is replayed through
 * handleAction. Responses from a message room are forwarded to message room controllers on the
 * navigation stack instead of getting the standard handling.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.MessageRoomViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

/**
 * A custom implementation to show a PayPal screen. This Screen has a custom 'paypalButton' field
 * as well as a view for the 'cost' of the service.
 */

public final class PaymentScreenViewController extends BaseViewController {
    public static final String NAME = "PaymentScreenViewController";

    /**
     * View registered under "paypalButton". It may not be a CallToActionButton, so every use
     * checks the type before starting or stopping its spinner.
     */
    private View paypalButton;
    /**
     * Field model behind paypalButton; its action is replayed after a PayPal success. It stays
     * null if the view is missing or is not a FieldValueHandler.
     */
    private Field paypalButtonField;

    /**
     * Amount sent to the payment endpoint; it stays empty unless the cost field holds a String
     * value.
     */
    private String price = "";
    /**
     * Token from the initial lookup. It is reset to empty on cancel and is sent to the cancel and
     * success calls and as paypal_token in built requests.
     */
    private String paypalToken = "";

    public void setupScreenWithData(Screen screen) {
        // Super runs first so that this.fields is filled before "cost" and "paypalButton" are
        // looked up.
        super.setupScreenWithData(screen);

        // Grab the cost view
        View costView = this.fields.get("cost");
        if (costView != null && costView instanceof FieldValueHandler) {
            Object data = ((FieldValueHandler) costView).getFieldValue();

            // Non-String values such as numbers are ignored, leaving price unchanged.
            if (data != null && data instanceof String) {
                // get the price from the data
                this.price = (String) data;
            }
        }

        // Grab the button for PayPal
        this.paypalButton = this.fields.get("paypalButton");

        if (this.paypalButton != null && this.paypalButton instanceof FieldValueHandler) {
            this.paypalButtonField = ((FieldValueHandler) this.paypalButton).getField();

            if (this.paypalButtonField != null) {
                // Replaces the field's click action, so a tap starts the PayPal lookup instead of
                // running the field's action directly.
                this.paypalButtonField.setOnActionListener(new ClickActionListener() {
                    public void onFieldClicked(Field field) {
                        showPaypal();
                    }
                });
            }
        }

        // Clears a paypal_token or masked card number left in the request params from an earlier
        // payment.
        voidPaymentKeys();
    }

    /**
     * If the user has chosen to do a paypal payment, show a modal screen with a browser and attempt to authorize it.
     */
    public void showPaypal() {
        // Placeholder callbacks, nested under popup_event in the payment body.
        HashMap tmpCB = new HashMap();
        tmpCB.put("on_start", "tmp");
        tmpCB.put("on_complete", "tmp");

        // build the request
        HashMap payment = new HashMap();
        // Flags are sent as the strings "true" and "false", not as booleans.
        payment.put("amount", this.price);
        payment.put("digital", "true");
        payment.put("mobile", "true");
        payment.put("recurring", "false");

        payment.put("popup", "false");
        payment.put("popup_event", tmpCB);

        // Copies member_id from the screen's own request params when present; logged_in_member_id
        // is added separately, only when a user is signed in.
        if (this.urlRequest.params.containsKey("member_id")) {
            payment.put("member_id", this.urlRequest.params.get("member_id"));
        }

        User tmpUser = ApiInstance.currentUser;
        if (tmpUser != null) {
            payment.put("logged_in_member_id", tmpUser.getMemberID());
        }

        // Final body shape is {"payment": {...}, "commit": "Pay"}, passed as the single map the
        // task reads as params[0].
        HashMap map = new HashMap();
        map.put("payment", payment);
        map.put("commit", "Pay");
        new InitialPaypalLookupTask().execute(new HashMap[]{map});
    }

    /**
     * If the response comes from a message room, notify the message room controllers of the billing success and
     * close the modal screen. Otherwise, do the standard success handling.
     */
    public void actionSuccessCompletion(URLResponse responseHandler) {
        // The choice rests only on the response JSON, as judged by
        // MessageRoomViewController.isFromMessageRoom.
        boolean isFromMesageRoom = MessageRoomViewController.isFromMessageRoom(responseHandler.responseJSON);

        if (isFromMesageRoom) {
            // If we are coming from a message room, notify it and close this payment screen.
            Stack<BaseViewController> tmp = this.mainAct.navigationController.controllers;

            // Each MessageRoomViewController on the stack is notified, not just the top one; the
            // modal is hidden once, after the loop.
            for (int i = 0; i < tmp.size(); i++) {
                BaseViewController tmpController = tmp.get(i);

                if (tmpController instanceof MessageRoomViewController) {
                    ((MessageRoomViewController) tmpController).onBillingSuccess(responseHandler.responseJSON);
                }
            }

            this.mainAct.navigationController.hideModalScreen();
        } else {
            // otherwise, if we aren't there, do the standard success handling
            super.actionSuccessCompletion(responseHandler);
        }
    }

    /**
     * A custom handler that is needed for this so we can stop the indicator view on the paypal button.
     */
    public void handleAction(Action action, Field f) {
        // Base handling runs first; then the spinner started by the lookup or success path is
        // stopped and the payment keys are cleared so they do not carry into the next request.
        super.handleAction(action, f);

        if (this.paypalButton != null && this.paypalButton instanceof CallToActionButton) {
            ((CallToActionButton) this.paypalButton).stopActivityIndicatorView();
        }

        voidPaymentKeys();
    }

    /**
     * This is overridden so that we add the paypal token to the params.
     */
    public URLRequest buildURLRequest() {
        URLRequest request = super.buildURLRequest();

        // Only a null token is skipped, so an empty token is still sent as paypal_token.
        if (this.paypalToken != null) {
            request.params.put("paypal_token", this.paypalToken);
        }

        return request;
    }

    /**
     * A service call to cancel an in progress payment.
     */
    private void paypalCancelPaymentWithToken() {
        // The token is captured before the thread starts, so the cancel handlers can reset
        // paypalToken right after calling this without changing the request.
        final String token = paypalToken;
        // Runs the GET on a named background thread; its result is not examined.
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, Object> payParams = new HashMap<>();
                payParams.put("token", token);

                ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "paypal/payments/cancel", payParams, false);
            }
        }, "td__paypalCancelPaymentWithToken").start();
    }

    /**
     * A helper to mark the payment with success
     */
    private void paypalSuccessPaymentWithToken(final String token) {
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, Object> payParams = new HashMap<>();
                // The field paypalToken is read when the thread runs and is sent as "token"; the
                // argument, which is the PayerID taken from the redirect, is sent as "PayerID".
                payParams.put("token", paypalToken);
                payParams.put("PayerID", token);

                final Pair result =
                        ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "paypal/payments/success", payParams, false);

                // UI work is posted back through the activity's handler because this code runs on
                // the background thread.
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The modal closes whether or not the success call worked.
                        navigationController.hideModalScreen();

                        // On success the spinner restarts and the field's action runs through this
                        // class's handleAction, which afterward stops the spinner and clears the
                        // payment keys.
                        if ((Boolean) result.first) {
                            if (paypalButton != null && paypalButton instanceof CallToActionButton) {
                                ((CallToActionButton) paypalButton).startActivityIndicatorView();
                            }

                            // run the field again
                            handleAction(paypalButtonField.action, paypalButtonField);
                        } else {
                            activity.showError(ApiInstance.activityHelper.getLocalizedString("Something went wrong with Paypal. Please try again later or select a different payment method."));
                        }
                    }
                });
            }
        }, "td__paypalSuccessPaymentWithToken").start();
    }

    /**
     * Clean up the paypal keys
     */
    private void voidPaymentKeys() {
        // Only these two keys are removed; all other request params stay.
        if (this.urlRequest.params.containsKey("paypal_token")) this.urlRequest.params.remove("paypal_token");
        if (this.urlRequest.params.containsKey("cc_info.masked_card_number")) this.urlRequest.params.remove("cc_info.masked_card_number");
    }

    /**
     * A task for making a paypal payment requests.
     */
    protected class InitialPaypalLookupTask extends AsyncTask<HashMap, Void, Pair<Boolean, ?>> {
        /**
         * Runs on the UI thread before the request and shows the spinner on the button.
         */
        protected void onPreExecute() {
            if (PaymentScreenViewController.this.paypalButton != null) {
                if (PaymentScreenViewController.this.paypalButton instanceof CallToActionButton) {
                    ((CallToActionButton) PaymentScreenViewController.this.paypalButton).startActivityIndicatorView();
                }
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(HashMap... params) {
            // The name helps identify the executor thread, and it stays on that thread after the
            // task ends.
            Thread.currentThread().setName("td__InitialPaypalLookupTask");

            // The Pair's first element is the success flag; onPostExecute treats the second as a
            // JSONObject.
            return ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "paypal/payments", params[0], false);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> response) {
            if (PaymentScreenViewController.this.paypalButton != null) {
                if (PaymentScreenViewController.this.paypalButton instanceof CallToActionButton) {
                    ((CallToActionButton) PaymentScreenViewController.this.paypalButton).stopActivityIndicatorView();
                }
            }

            // On failure only an error message is shown, and paypalToken keeps its previous value.
            if (response.first == false) {
                PaymentScreenViewController.this.activity.showError(ApiInstance.activityHelper.getLocalizedString("Something went wrong with Paypal. Please try again later or select a different payment method."));
            } else {
                JSONObject obj = (JSONObject) response.second;
                // optString gives an empty string instead of throwing when a key is missing.
                String requestUrl = obj.optString("request_url");
                PaymentScreenViewController.this.paypalToken = obj.optString("token");

                if (ApiInstance.activityHelper != null) {
                    ApiInstance.activityHelper.trackScreen("Paypal");
                }

                // The handler wires the cancel button and catches redirects; the page start and
                // finish callbacks do nothing.
                PaymentScreenViewController.this.navigationController.showWebViewModal(requestUrl, new NavigationController.WebViewHandler() {
                    @Override
                    public void onPageStarted(View v, WebView webView, String url) {

                    }

                    @Override
                    public void onPageFinished(View v, WebView webView, String url) {

                    }

                    @Override
                    public void onViewInflated(View v) {
                        // the cancel button aborts the payment and closes the modal

                        v.findViewById(com.gardafen.members.sdk.R.id.modal_webview_cancel_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel order: the server cancel with the captured token, then
                                // closing the modal, then clearing the token.
                                paypalCancelPaymentWithToken();

                                PaymentScreenViewController.this.navigationController.hideModalScreen();
                                PaymentScreenViewController.this.paypalToken = "";
                            }
                        });
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String urlRaw) {
                        try {
                            // An unparsable URL throws here; the catch below logs it and returns
                            // false, so the web view loads it normally.
                            URL url = new URL(urlRaw);

                            UrlQuerySanitizer safeParam = new UrlQuerySanitizer(urlRaw);
                            String payPalFlag = safeParam.getValue("PayerID");

                            // Returning false lets the WebView load any URL without a PayerID, so
                            // PayPal's own pages display normally.
                            if (payPalFlag == null) {
                                return false;
                            }

                            // Matching uses contains on the path. For example, a path ending in
                            // /paypal/payments/success with query PayerID=ABC calls the success
                            // helper with ABC.
                            boolean containsSuccess = url.getPath().contains("paypal/payments/success");
                            boolean containsCancel = url.getPath().contains("paypal/payments/cancel");

                            if (containsSuccess) {
                                paypalSuccessPaymentWithToken(payPalFlag);
                            } else if (containsCancel) {
                                paypalCancelPaymentWithToken();

                                PaymentScreenViewController.this.navigationController.hideModalScreen();
                                PaymentScreenViewController.this.paypalToken = "";
                            }
                        } catch (Exception e) {
                            Logger.TDLogE(this, " error in webview callback: " + e.getMessage());

                            return false;
                        }

                        // Every URL with a PayerID is consumed, including one that matches neither
                        // path, which then triggers nothing.
                        return true;
                    }
                });
            }
        }
    }
}
