/*
 * Runs a scripted OAuth login inside a hidden WebView. It loads a start URL, injects the stored
 * username and password into the page form after each page load, and checks each resulting URL
 * against configured substring lists until one carries the tokens in its fragment. Those tokens
 * are saved, and the result is reported through the OnOauthLogin callback. A 20-second handler
 * timeout is restarted on every page finish. Most failures go through onFailure, which stops
 * loading, detaches the view and reports a fallback flag. A change-password page pauses the flow
 * so the caller can submit a new password through changePassword.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OAuthWebView extends WebView {

  private boolean                 showErrors                                              = true;
  /**
   * Set once the current URL matches the change-password substring; it is never reset here.
   */
  public  boolean                 stateChangePassword;
  private ViewGroup               rootView;
  /**
   * Shared timeout queue. Every removeCallbacksAndMessages(null) clears everything on it, so it
   * must only ever hold the timeout action.
   */
  private Handler                 hl;
  private MainActivity            mainAct;
  private OnOauthLogin            completionFunc;
  private int                     maxRedirects                                            = -1;
  /**
   * Counts onPageFinished calls. changePassword decrements it so the submit round trip does not
   * use up the redirect budget.
   */
  private int                     redirectsCount;
  /**
   * Once true, later page loads are ignored by onPageFinished.
   */
  private boolean                 failed;
  /**
   * If any of these substrings appears in a page URL, the login is aborted.
   */
  private JSONArray               stopConditions;
  /**
   * When all of these substrings appear in a page URL, that URL is treated as the token redirect.
   */
  private JSONArray               conditions;
  private String                  formElementUsername                                     = "";
  private String                  formElementPassword                                     = "";
  private String                  formElementLoginButton                                  = "";
  private String                  formElementError                                        = "";
  private String                  formElementChangePasswordUrlMatch                       = "";
  private String                  formElementChangePassword                               = "";
  private String                  formElementChangePasswordConfirm                        = "";
  private String                  formElementChangePasswordSubmit                         = "";
  private String                  formElementChangePasswordErrorClass                     = "";
  private String                  username                                                = "";
  private String                  password                                                = "";
  private Runnable      timeoutAction                                           = () -> {
    this.stopLoading();
    onFailure("webview loading timeout", true);
  };
  
  /**
   * Clearing first means each call restarts the 20-second countdown instead of stacking timeouts.
   */
  private void setTimeOutAction() {
    hl.removeCallbacksAndMessages(null);
    hl.postDelayed(timeoutAction, 20000);
  }

  // Escapes a value for use inside a single-quoted JavaScript string literal
  private static String escapeJs(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped; in the other order, the backslash added
    // for a quote would be doubled again. Example: a'b\ becomes a\'b\\.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
  
  /**
   * Reads the config, and either reports failure at once or configures, attaches and loads the
   * page. hl is assigned before the validation, so onFailure can use it from here.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public OAuthWebView(
      MainActivity activity, String url, JSONObject oauth, ViewGroup rootView, boolean showErrors,
      OnOauthLogin completionFunc) {
    super(activity);
    this.rootView = rootView;
    this.completionFunc = completionFunc;
    this.mainAct = activity;
    this.showErrors = showErrors;

    // The no-argument Handler binds to the calling thread's Looper, so the view must be built on a
    // thread that has one, such as the UI thread.
    hl = new Handler();
    // A 0x0 size keeps the view invisible while it is attached to rootView and loading.
    this.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    
    this.username = oauth.optString("username");
    this.password = oauth.optString("password");
    this.formElementUsername = oauth.optString("form_element_username");
    this.formElementPassword = oauth.optString("form_element_password");
    this.formElementLoginButton = oauth.optString("form_element_login_button");
    this.formElementError = oauth.optString("form_element_error");
    this.formElementChangePasswordUrlMatch = oauth.optString("oauth_change_password_url_match");
    this.formElementChangePassword = oauth.optString("form_element_change_password");
    this.formElementChangePasswordConfirm = oauth.optString("form_element_change_password_confirm");
    this.formElementChangePasswordSubmit = oauth.optString("form_element_change_password_submit");
    this.formElementChangePasswordErrorClass =
        oauth.optString("form_element_change_password_error_class");
    this.maxRedirects = oauth.optInt("max_redirects", -1);
    this.stopConditions = oauth.optJSONArray("stop_conditions");
    this.conditions = oauth.optJSONArray("conditions");

    // conditions must be non-empty, because allConditionsMet returns true for an empty array and
    // would accept the first page as the token redirect. stopConditions may be empty but not null.
    if (this.username.isEmpty() || this.password.isEmpty() || this.formElementUsername.isEmpty() ||
        this.formElementPassword.isEmpty() || this.formElementLoginButton.isEmpty() ||
        this.conditions == null || this.conditions.length() == 0 || this.stopConditions == null ||
        this.maxRedirects == -1) {
      onFailure("error processing oauth params", true);
    } else {
      // Clears SSL decisions, cache, form data and cookies so each attempt starts without a
      // session from an earlier one.
      this.setWebChromeClient(new WebChromeClient());
      clearSslPreferences();
      clearCache(true);
      clearFormData();
      getSettings().setJavaScriptEnabled(true);
      getSettings().setDomStorageEnabled(true);
      getSettings().setAppCacheEnabled(false);
      getSettings().setLoadsImagesAutomatically(false);
      getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
      getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
      clearCookies(mainAct);
      this.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String currentUrl) {
          super.onPageFinished(view, currentUrl);
          if (currentUrl == null || failed) {
            return;
          }
          // Every finished page restarts the timeout, so only a stall of more than 20 seconds
          // between pages triggers it.
          setTimeOutAction();
          Logger.TDLogI(this, "oauth redirect, url: " + currentUrl);
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // evaluateJavascript returns the result as JSON, so a missing element or null text
            // arrives as the string "null".
            evaluateJavascript("document.getElementById('" + formElementError + "').textContent;",
                value -> onJSEvaluated(value, currentUrl));
          } else {
            // Below KitKat the error element is not read and the page is treated as error-free.
            onJSEvaluated(null, currentUrl);
          }
          // On KitKat and above the evaluation callback runs after this increment, so
          // onJSEvaluated there sees the count including the current page.
          ++redirectsCount;
        }

        @Override
        public boolean shouldOverrideUrlLoading(
            WebView view, WebResourceRequest request) {
          // Returning false lets the WebView follow every redirect itself, so each hop reaches
          // onPageFinished.
          return false;
        }

        @Override
        public void onReceivedError(
            WebView view,
            WebResourceRequest request,
            WebResourceError error) {
          super.onReceivedError(view, request, error);
          // Errors in subresources are ignored; only a main-frame failure aborts the login.
          if (request.isForMainFrame()) {
            onFailure("web resource error", true);
          }
        }

        @Override
        public void onReceivedSslError(
            WebView view, SslErrorHandler handler, SslError error) {
          super.onReceivedSslError(view, handler, error);
          onFailure("ssl error", true);
        }
      });
        
      this.rootView.addView(this);
      this.loadUrl(url);
      setTimeOutAction();
    }
  }
  
  private void clearCookies(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      CookieManager.getInstance().removeAllCookies(null);
      CookieManager.getInstance().flush();
    } else {
      CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
      cookieSyncMngr.startSync();
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
      cookieManager.removeSessionCookie();
      cookieSyncMngr.stopSync();
      cookieSyncMngr.sync();
    }
  }

  /**
   * Checks run in a fixed order: error text, redirect limit, stop conditions, change-password
   * page, then either form filling or token extraction.
   */
  private void onJSEvaluated(String value, String currentUrl) {
    if (value != null && !value.equals("null")) {
      if (showErrors) {
        mainAct.showError(ApiInstance.activityHelper
            .getLocalizedString("Incorrect Username or Password"));
      }
      // Rejected credentials are reported with fallback false, unlike the other failures.
      onFailure(value, false);
      return;
    }
    // Example: with max_redirects 3 on KitKat or later, the third page finish raises the count to
    // 3 before this check, so the login fails there.
    if (redirectsCount >= maxRedirects) {
      onFailure("oauth max redirects count reached", true);
      return;
    }
    if (anyConditionMet(currentUrl, stopConditions)) {
      onFailure("oauth stop condition detected", true);
      return;
    }
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
        !formElementChangePasswordUrlMatch.isEmpty() &&
        currentUrl.contains(formElementChangePasswordUrlMatch)) {
      stateChangePassword = true;
      // The timeout is cancelled, so the view waits on this page for changePassword.
      hl.removeCallbacksAndMessages(null);
      evaluateJavascript(
          "document.getElementsByClassName('" + formElementChangePasswordErrorClass
              + "')[0].textContent;",
          value1 -> {
            Logger.TDLogI(OAuthWebView.this,
                formElementChangePasswordErrorClass + " element value: " + value1);
            // Any non-empty value other than "null" is taken as the page's error message.
            if (value1 != null && !value1.isEmpty() && !value1.equals("null")) {
              ApiInstance.activityHelper.logException(new Exception("OAuthFailed: " + value1));
              if (showErrors) {
                // Strips the JSON quotes around the returned string.
                mainAct.showError(value1.replace("\"", ""));
              }
              if (completionFunc != null) {
                completionFunc.onCompletion(false, false);
              }
            } else {
                // (false, true) signals that the change-password form is ready for a new password.
                completionFunc.onCompletion(false, true);
            }
          });
      return;
    }
    if (!allConditionsMet(currentUrl, conditions)) {
      // Each page that is not the token redirect gets the login form filled and submitted.
      // Characters such as % are escaped as %25 because a javascript: URL is percent-decoded
      // before it runs, so 50%off arrives intact.
      this.loadUrl("javascript:" +
          "var eUsername = document.getElementById('" + formElementUsername + "').value='" +
          escapeJs(username).replace("%", "%25") + "'; " +
          "var ePassword = document.getElementById('" + formElementPassword + "').value='" +
          escapeJs(password).replace("%", "%25") + "'; " +
          "var eLoginButton = document.getElementById('" + formElementLoginButton + "').click();");
    } else {
      hl.removeCallbacksAndMessages(null);
      String accessToken = "", refreshToken = "";
      try {
        // Tokens are returned in the URL fragment
        URI uri = new URI(currentUrl);
        // A URL without a fragment makes getFragment return null, and the resulting exception is
        // caught below as a parse error. Example: a fragment of access_token=abc&refresh_token=def
        // yields abc and def.
        for (String param : uri.getFragment().split("&")) {
          if (param.startsWith("refresh_token=")) {
            refreshToken = param.replace("refresh_token=", "");
          } else if (param.startsWith("access_token=")) {
            accessToken = param.replace("access_token=", "");
          }
        }
        if (accessToken.isEmpty() || refreshToken.isEmpty()) {
          onFailure("error retrieving oauth tokens", true);
        } else {
          ApiInstance.setPref("pref_did_log_in", true);
          Logger.TDLogI(this, "oauth login success");
          JSONObject response = new JSONObject();
          response.put("jwt_token", accessToken);
          response.put("refresh_token", refreshToken);
          ApiInstance.gardafenAPI.saveCredentialWithOauth(response);
          completionFunc.onCompletion(true, false);
        }
      } catch (Exception e) {
        onFailure("error parsing oauth response", true);
      }
    }
  }

  /**
   * Logs and tracks the reason, cancels the timeout, marks the flow failed, stops loading, removes
   * the first OAuthWebView child of rootView, then calls the callback with (fallback, false).
   */
  private void onFailure(String reason, boolean fallback) {
    Logger.TDLogE(this, "oauthFallback, reason: " + reason);
    ActivityHelper activityHelper = ApiInstance.activityHelper;
    if (activityHelper != null) {
      activityHelper.trackEvent("Oauth login fallback", reason, "");
    }
    hl.removeCallbacksAndMessages(null);
    failed = true;
    this.stopLoading();
    for (int i = 0; i < rootView.getChildCount(); i++) {
      if (rootView.getChildAt(i) instanceof OAuthWebView) {
        this.rootView.removeViewAt(i);
        break;
      }
    }
    if (completionFunc != null) {
      completionFunc.onCompletion(fallback, false);
    }
  }

  /**
   * Returns true for an empty array.
   */
  private boolean allConditionsMet(String currentUrl, JSONArray conditions) {
    for (int i = 0; i < conditions.length(); i++) {
      if (!currentUrl.contains(conditions.optString(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false for an empty array, so an empty stop list never aborts the login.
   */
  private boolean anyConditionMet(String currentUrl, JSONArray conditions) {
    for (int i = 0; i < conditions.length(); i++) {
      if (currentUrl.contains(conditions.optString(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Meant for use once the callback has reported (false, true). It swaps in a new callback, fills
   * both password fields, fires a keyup on the confirm field, and clicks submit once that script
   * has run. The next onPageFinished restarts the timeout and re-runs the checks.
   */
  @SuppressLint("NewApi")
  public void changePassword(String password, OnOauthLogin completionFunc) {
    this.completionFunc = completionFunc;
    this.evaluateJavascript("document.getElementById('" + formElementChangePassword
        + "').value='" + escapeJs(password) + "';" +
        "document.getElementById('" + formElementChangePasswordConfirm
        + "').value='" + escapeJs(password) + "';" +
        "document.getElementById('" + formElementChangePasswordConfirm
        + "').dispatchEvent(new KeyboardEvent('keyup',{'key':'Enter'}));",
        value -> this.loadUrl("javascript:var Submit = document.getElementById('"
            + formElementChangePasswordSubmit + "').click();"));
    redirectsCount--;
  }

  /**
   * Sets none of the handler, config or callbacks that the login flow uses.
   */
  public OAuthWebView(Context context) {
    super(context);        
  }
}
