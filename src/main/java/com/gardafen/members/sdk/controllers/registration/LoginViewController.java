/*
 * Drives the login screen. It extends the activation-code controller with a remembered username,
 * an optional OAuth web login, and post-login steps. Setup prefills and obscures a remembered
 * username, then collects the username or email field, password, login button, logo and remember
 * checkbox from the built fields and attaches listeners to them. A successful login records the
 * login, registers the device for push, fetches geo campaigns when location is allowed, and stores
 * the username when the checkbox is ticked. Outside SDK mode, requests carry the two-factor token
 * of the last stored credential. On the default screen, the main controls are narrowed and
 * centered.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginViewController extends HaveCodeViewController {

    public static final String NAME = "LoginViewController";
    private ImageView logoFieldImageView;
    /**
     * Key in screenData.data under which the remembered username is kept between launches.
     */
    private final String LOGIN_USERNAME = "login_username";
    private CallToActionButton loginButton;
    private FormTextFieldContainer usernameField;
    private FormTextFieldContainer passwordField;
    private FormCheckboxContainer rememberUserIDCheckBox;


    private LoginViewController loginViewController;

    @Override
    public void setupScreenWithData(final Screen data) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        screenData = data;
        loginViewController = this;

        // The remembered name is written into the field data before super.setupScreenWithData
        // builds the views, so the fields are created already filled and obscured.
        if(data.data.containsKey(LOGIN_USERNAME)) {
            for (Field field : screenData.fields) {
                if (field.name.equals("username") || field.name.equals("email")) {
                    field.text = (String) screenData.data.get(LOGIN_USERNAME);
                    field.params.add("TDFieldOptionPassword"); // password field for obscuring
                }
            }
        }

        super.setupScreenWithData(data);

        // Both names are looked up because a screen uses either one. "username" wins when both are
        // text fields.
        View usernameHolder = fields.get("username");
        View emailHolder = fields.get("email");

        // FieldView can be either username or email
        if (usernameHolder instanceof FormTextFieldContainer) {
            usernameField = (FormTextFieldContainer) usernameHolder;
        } else if (emailHolder instanceof FormTextFieldContainer) {
            usernameField = (FormTextFieldContainer) emailHolder;
        }

        final View passwordHolder = fields.get("password");

        if (passwordHolder != null && passwordHolder instanceof FormTextFieldContainer) {
            passwordField = (FormTextFieldContainer) passwordHolder;
        }

        final View buttonHolder = fields.get("nextButton");

        if (buttonHolder instanceof CallToActionButton) {
            loginButton = (CallToActionButton) buttonHolder;
            setRippleButtonWorkaround();
        }

        final View logoHolder = fields.get("gardafenLogo");
        if (logoHolder != null && logoHolder instanceof ImageView) {
            logoFieldImageView = (ImageView) logoHolder;
            // Only in non-production builds whose package does not end in ".inhouse.wcag" do logo
            // touches drive the server switcher. The listener consumes every touch.
            final boolean isInHouse = activity.getPackageName().endsWith(".inhouse.wcag");
            if (!activity.getResources().getBoolean(com.gardafen.members.sdk.R.bool.isProduction) && !isInHouse) {
                logoFieldImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        serverSwitcherControlTouchEvent(event);
                        return true;
                    }
                });
            }
        }

        View rememberUserIDView = fields.get("remember_user");
        if (rememberUserIDView != null && rememberUserIDView instanceof FormCheckboxContainer) {
            rememberUserIDCheckBox = (FormCheckboxContainer) rememberUserIDView;

            // On API 18 and above, unticking the box forgets the stored username and saves the
            // screen at once, rather than waiting for the next login.
            if (sdkVersion >= 18) {
                rememberUserIDCheckBox.getCheckbox().setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        if (!isChecked &&
                                screenData.data.containsKey(LOGIN_USERNAME)) {
                            screenData.data.remove(LOGIN_USERNAME);
                            screenData.dbData = null;
                            ApiInstance.data.saveScreen(screenData);
                        }
                    }
                });
            }
        }
        // This needs usernameField, so it runs only after the fields are resolved above.
        updateUsernameTextWatcher();
        // Below API 18 the remember option is hidden. Otherwise the box starts ticked when a
        // username is stored, matching the saved state.
        if (sdkVersion < 18 && rememberUserIDCheckBox != null) {
            rememberUserIDCheckBox.setVisibility(View.GONE);
        } else {
            if(screenData.data.containsKey(LOGIN_USERNAME)) {
                rememberUserIDCheckBox.getCheckbox().setChecked(true);
            }
        }
    }

    private void setRippleButtonWorkaround() {
        if (loginButton == null) {
            return;
        }
        // The button is drawn with a software layer. The same call is repeated on every onStart
        // and onActivityResumed.
        loginButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onStart(@NonNull final ScreenActivityType activityType,
                        @Nullable final HashMap<ScreenTransitionDataKey, Object> intentData) {
        setRippleButtonWorkaround();
        showFAB();
    }

    @Override
    public void onActivityResumed() {
        setRippleButtonWorkaround();
    }

    /**
     * A login screen whose data names an OAuth login page ("oauth", with the keys OAuthWebView
     * reads) signs the member in on that page first, with the typed credentials. The login action
     * then runs with the saved access token, or as the plain login after a technical failure; wrong
     * credentials end there, with the page's error shown.
     */
    @Override
    public void handleAction(final Action action, final Field field, final boolean overrideDisallowedAction) {
        final Object oauth = Misc.screenDataObject(screenData, "oauth");
        // Any of these falls back to the normal action: no "oauth" object in the screen data, a
        // field other than the login button, missing credential fields, or a validation error from
        // validateFieldCompletion.
        if (!(oauth instanceof JSONObject) || field == null || field.view != loginButton || usernameField == null
                || passwordField == null || (action.needsValidation && validateFieldCompletion(field) != null)) {
            super.handleAction(action, field, overrideDisallowedAction);
            return;
        }
        try {
            // The config is rebuilt from its string form, so adding the credentials leaves the
            // screen's own "oauth" object untouched.
            final JSONObject params = new JSONObject(oauth.toString());
            params.put("username", usernameField.getFieldValue());
            params.put("password", passwordField.getFieldValue());
            // The web view is held by navigationController. Its callback runs the login with
            // overrideDisallowedAction set to true, and does so only when the flag reports success
            // or a fallback.
            navigationController.oAuthWebView = new OAuthWebView(mainAct, params.optString("url"), params,
                    (ViewGroup) rootView, true, (loggedInOrFallback, changePassword) -> {
                        if (loggedInOrFallback) {
                            LoginViewController.super.handleAction(action, field, true);
                        }
                    });
        } catch (JSONException e) {
            // A config that cannot be parsed or extended skips OAuth and runs the plain login.
            super.handleAction(action, field, overrideDisallowedAction);
        }
    }

    @Override
    public void actionFailureCompletion(final com.gardafen.members.sdk.api.Error error) {
        super.actionFailureCompletion(error);

        // After the base handling, each login failure is also logged as an exception carrying the
        // error text.
        ApiInstance.activityHelper.logException(new Exception("Login Error: "+ error.toString()));
    }

    @Override
    public void actionSuccessCompletion(final URLResponse response) {
        super.actionSuccessCompletion(response);

        final User user = ApiInstance.data.currentUser();
        // Without a current user, none of the post-login steps below run.
        if (user == null) {
            return;
        }

        ApiInstance.setPref("pref_did_log_in", true);
        ApiInstance.activityHelper.registerDeviceInfoForPush();
        // geo campaigns need location permission, as after an SDK login
        if (LocationHandler.locationPermissionGranted(activity)) {
            ApiInstance.backgroundDownloader.retrieveGeoCampaigns();
        }

        KinsaViewController.kinsaData = null;
        // The username is saved only on API 18 or later, with the checkbox present and ticked. It
        // is taken from the logged-in user, not from the field, serialized into dbData and
        // persisted with the screen.
        boolean saveUsername = Build.VERSION.SDK_INT >= 18 && rememberUserIDCheckBox != null && rememberUserIDCheckBox.getCheckbox().isChecked();

        if (saveUsername) {
            screenData.data.put(LOGIN_USERNAME, user.getUsername());
            screenData.dbData = ApiInstance.data.serializeData(screenData.data);
            ApiInstance.data.saveScreen(screenData);
        }
    }

    /**
     * A one-time watcher for a prefilled, obscured username, added only on API 18 and above when
     * the field is not empty. On the first edit it removes itself and makes the field a plain text
     * field again.
     */
    private void updateUsernameTextWatcher() {
        final FormTextFieldContainer finalUsernameField = usernameField;
        if (finalUsernameField == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 18 && !finalUsernameField.getFieldValue().isEmpty()) {
            final EditText editTextView = finalUsernameField.editTextView;

            if (editTextView != null && editTextView.getText().length() > 0) {
                editTextView.addTextChangedListener(new TextWatcher() {
                    // Holds the text as it was just before the change, so onTextChanged can tell
                    // typing from deleting.
                    String oldText = "";

                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                        oldText = s.toString();
                    }

                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        // For example, with "jsmith" shown, typing "x" gives "jsmithx" (7 > 6),
                        // and the field keeps only "x". A deletion giving "jsmit" clears the
                        // field. When the new text is one character or empty, only the input type
                        // is restored.
                        if (s.length() > 1) {
                            editTextView.removeTextChangedListener(this);
                            if (s.length() > oldText.length()) {
                                editTextView.setText(s.toString().substring(s.length() - 1));
                            } else if (s.length() != oldText.length()) {
                                editTextView.setText("");
                            }
                            editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                            if (finalUsernameField.getField().params.contains("TDFieldOptionAutoCorrectNone")) {
                                editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            } else {
                                editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            try {
                                // The cursor moves to the end of the new text. An index error from
                                // this move is ignored.
                                Selection.setSelection(editTextView.getText(), editTextView.length());
                            } catch (IndexOutOfBoundsException ignored) {
                            }
                        } else {
                            editTextView.removeTextChangedListener(this);
                            if (finalUsernameField.getField().params.contains("TDFieldOptionAutoCorrectNone")) {
                                editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            } else {
                                editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(final Editable s) { }
                });
            }
        }
    }

    @Override
    public void onSizeChanged(final int w, final int h) {
        // The forced layout applies only to the app's default screen.
        if (!screenData.name.equals(mainAct.getDefaultScreenName())) {
            return;
        }

        // A width of 300 density-independent units is converted to pixels. At a density of 2 this
        // is 600 px.
        final int forcedWidth = Math.round(ApiInstance.density * 300);

        applyForceSizeParams(usernameField, forcedWidth);
        applyForceSizeParams(passwordField, forcedWidth);
        applyForceSizeParams(rememberUserIDCheckBox, forcedWidth);
        applyForceSizeParams(loginButton, forcedWidth);
        centerContentVertically();
    }

    @SuppressWarnings("unused")
    private void setAllFieldsVisibility(final int visibility) {
        // Applies the given visibility to every child of screenItemsContainer.
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            screenItemsContainer.getChildAt(i).setVisibility(visibility);
        }
        for (int a = 0; a < screenItemsContainer.getChildCount(); a++) {
            screenItemsContainer.getChildAt(a).setVisibility(visibility);
        }
    }

    private void applyForceSizeParams(final View view, final int forcedWidth) {
        if (view == null) {
            return;
        }
        // The view must sit in a LinearLayout, or this cast throws. It is then centered
        // horizontally at the forced width.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.width = forcedWidth;
        view.setLayoutParams(params);
    }

    @Override
    public URLRequest buildURLRequest() {
        final URLRequest request = super.buildURLRequest();
        // Outside SDK mode, all stored HTTPCredential rows are read and only the last one is used.
        // Its twoFactorToken is added as "two_factor_token" when it is non-empty.
        if (!Misc.isSdk()) {
            List<HTTPCredential> httpCredentialList = new Select().from(HTTPCredential.class).execute();
            if (httpCredentialList != null && httpCredentialList.size() > 0 && httpCredentialList.get((httpCredentialList.size() - 1)) != null) {
                HTTPCredential httpCredential = httpCredentialList.get((httpCredentialList.size() - 1));
                if (httpCredential != null
                    && httpCredential.twoFactorToken != null && !httpCredential.twoFactorToken.isEmpty()) {
                    request.params.put("two_factor_token", httpCredential.twoFactorToken);
                }
            }
        }
        return request;
    }
}
