package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field view that loads the field's URL in a WebView and relays messages from the page to field actions.
 *
 */
public final class WebViewField extends WebView implements FieldValueHandler {

    public static String TYPE = "webViewField";

    private Field field;
    BaseViewController viewController;

    /**
     * Create a new instance of the field and add it to the view hierarchy.
     *
     * @param activity       The Activity holding this resources, to access strings and store them in the field.
     * @param rootView       The ViewGroup to add the new view to.
     * @param field          The Field model object representing this field.
     * @param viewController The BaseViewController managing this view.
     * @return Always true.
     */
    public static boolean create(Activity activity, ViewGroup rootView, final Field field, int index, BaseViewController viewController) {
        WebViewField view = new WebViewField(activity, viewController, field);
        // Apply shared UI handling to the view.
        UIFactory.Helpers.addToRootView(view, rootView, index);
        UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        return true;
    }

    /**
     * Create a new instance of the field.
     *
     * @param activity       The Activity holding this resources, to access strings and store them in the field.
     * @param viewController The BaseViewController managing this view.
     * @param field          The Field model object representing this field.
     */
    public WebViewField(Activity activity, BaseViewController viewController, Field field) {
        super(activity);

        // Lay basic framework and store references.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.field = field;
        this.field.view = this;
        this.viewController = viewController;

        // Set up WebViewClient to inject bridging code on page load, and handle resizing.
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                webview.loadUrl(
                        "javascript:(function() {" +
                                "window.parent.addEventListener (" +
                                "'message', " +
                                "function(event) { Android.receiveMessage(JSON.stringify(event.data));});" +
                                "})()");
                webview.loadUrl("javascript:Android.resize(document.documentElement.scrollHeight)");
                super.onPageFinished(webview, url);
            }
        });

        // Set up WebChromeClient to support opening URL in another tab.
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean dialog,
                    boolean userGesture,
                    Message resultMsg) {

                // Read the allowed URL list from the field data.
                Object dataProperty = WebViewField.this.field.data.get("field_data");
                if (dataProperty instanceof JSONObject) {
                    try {
                        JSONArray webViewUrls = ((JSONObject) dataProperty).getJSONArray("allow_open_external_url");
                        // Check whether the URL is allowed to open externally, and handle it accordingly.
                        if (webViewUrls instanceof JSONArray) {
                            for (int i = 0; i < webViewUrls.length(); i++) {
                                String webUrl = webViewUrls.getString(i);
                                if (view.getUrl().contains(webUrl)) {
                                    Action action = new Action();
                                    action.type = "openUrl";
                                    action.value = view.getUrl();
                                    WebViewField.this.viewController.handleAction(action, WebViewField.this.field);
                                    return false;
                                }
                            }
                        }
                    } catch (JSONException jsonException) {
                        // The field data does not contain the allowed URL list, this is not an issue.
                    }
                }
                return true;
            }
        });

        // Set up WebView.
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        this.addJavascriptInterface(new WebBridgeInterface(this), "Android");
        this.loadUrl(field.text);
    }

    // Actions configured to handle messages coming from the web page.
    private JSONArray storedActionsArray = new JSONArray();

    /**
     * Return the field model object.
     *
     * @return The field model object.
     */
    @Override
    public Field getField() {
        return field;
    }

    /**
     * Adjust string message from JS code for JSON.parsing.
     */
    private String fixTextForJsonParsing(String textFromWeb) {
        //Strip leading and trailing quotes, otherwise the JSON Parser won't parse the message.
        if (textFromWeb.startsWith("\"")) {
            textFromWeb = textFromWeb.substring(1);
            textFromWeb = textFromWeb.substring(0, textFromWeb.length() - 1);
        }
        //Remove all back slashes or the JSON Parser won't parse the quotes inside the message.
        textFromWeb = textFromWeb.replaceAll("\\\\", "");
        return textFromWeb;
    }

    /**
     * Class containing android functions that the javascript of the html uses.
     */
    private class WebBridgeInterface {

        WebViewField webViewField;

        public WebBridgeInterface(WebViewField webViewField) {
            this.webViewField = webViewField;
            storeDataActions();
        }

        /**
         * Get the webview to call this android method by calling...
         * <p>this.parent.postMessage(JSON.stringify({"key":"value"}), '*');</p>
         * Html webpages that are intentionally meant to be inside an iframe use the postMessage.
         *
         * @param message sent from javascript.
         */
        @JavascriptInterface
        public void receiveMessage(String message) {
            message = fixTextForJsonParsing(message);
            //Check if we have this action available.
            if (storedActionsArray.length() > 0 && !message.isEmpty()) {
                try {
                    JSONObject actionObject = new JSONObject(message);
                    String incomingAction = actionObject.getString("action");
                    handleActionIfPresent(incomingAction, actionObject);
                } catch (JSONException ignore) {
                }
            }
        }

        /**
         * Get the web page to call this method with the height of its html content.
         *
         * @param height of the web page.
         */
        @JavascriptInterface
        public void resize(final float height) {
            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int pixelValue = (int) (height * getResources().getDisplayMetrics().density);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixelValue);
                    int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
                    lp.leftMargin = lp.rightMargin = horizontalMargin;
                    field.view.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Find actions from our our stored actions that have values that match our action from our message,
     * then handle all actions listed in that action.
     *
     * @param incomingAction The string of the incoming action from web.
     * @param actionObject   The object associated with the action, containing data.
     */
    private void handleActionIfPresent(String incomingAction, JSONObject actionObject) throws JSONException {
        for (int arrayIndex = 0; arrayIndex < storedActionsArray.length(); arrayIndex++) {
            JSONObject currentActionObject = storedActionsArray.getJSONObject(arrayIndex);
            String value = currentActionObject.getString("value");
            if (value.equals(incomingAction)) {
                JSONArray messageActions = currentActionObject.getJSONArray("actions");
                for (int actionsIndex = 0; actionsIndex < messageActions.length(); actionsIndex++) {
                    JSONObject action = messageActions.getJSONObject(actionsIndex);
                    Action currentAction = new Action();
                    currentAction.type = action.getString("type");
                    currentAction.value = action.getString("value");
                    JSONObject data = new JSONObject();
                    data.put("action", currentAction.type);
                    data.put("data", actionObject.getJSONObject("data"));
                    JSONObject data2 = new JSONObject();
                    data2.put("data", data);
                    currentAction.data = data2;
                    viewController.handleAction(currentAction, field);
                }
            }
        }
    }

    /**
     * Populates Actions needing to be stored from the field's "message_catch" data.
     */
    private void storeDataActions() {
        Object dataProperty = field.data.get("field_data");
        if (dataProperty instanceof JSONObject) {
            try {
                storedActionsArray = ((JSONObject) dataProperty).getJSONObject("message_catch").getJSONArray("action");
            } catch (JSONException jsonException) {
            }
        }
    }

    // FieldValueHandler. This field needs no implementation, so these are all no-op methods.
    // -----------------------------------------------------------------------------------------
    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {

    }
}
