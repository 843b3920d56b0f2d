/*
 * Signs in through the OAuth web view with a wrong and then a right password, checking the login
 * screen's error, the access token kept, and logout. Because Robolectric's web view runs no pages,
 * signInOnPage acts as the browser. It fetches the authorize page and reports each load to the web
 * view client. It answers the client's textContent query from the fetched HTML, then posts the
 * credentials that the client's fill-in script carries. A page must be reported through loaded
 * before the client takes its next step, since the last loaded URL is expected to be first the
 * authorize page and then the fill-in script.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.gardafen.members.sdk.api.GardafenAPI;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's WebView loads nothing and runs no script, so this test is the browser: it fetches
 * the served pages, tells the web view each page load and answers its scripts from the page.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthLoginTest {

    @Test
    public void loginOnTheOAuthPageRefusesAWrongPasswordThenOpensHomeWithTheAccessToken() throws Exception {
        ExampleHost.start("example-oauth-host-key");

        // The error text shown must come from the server's refusal page, through the login_error
        // element that the client reads back.
        ExampleHost.logIn("test", "wrong");
        assertTrue(signInOnPage().contains("<p id=\"login_error\">Invalid username or password.</p>"));
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertEquals("Incorrect Username or Password", MainActivity.mainActivity.errorView.getText().toString());
        // No token is kept after a refusal. The error view is clicked before the second attempt.
        assertNull(ApiInstance.gardafenAPI.accessToken);
        MainActivity.mainActivity.errorView.performClick();

        ExampleHost.logIn("test", "secret1");
        // An empty reply means the server redirected, so the token came through the redirect
        // location.
        assertTrue(signInOnPage().isEmpty());
        ExampleHost.settle();
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        assertEquals("test", ApiInstance.data.currentUser().getUsername());
        assertFalse(ApiInstance.gardafenAPI.accessToken.isEmpty());
        // Once the token is held, the stored credentials are null.
        assertNull(ApiInstance.gardafenAPI.credentials);
        assertTrue(Gardafen.isLoggedIn());

        MainActivity.mainActivity.showLogoutAlertView();
        ExampleHost.clickText(MainActivity.mainActivity.alertViewInnerContainer, "Log out");
        ExampleHost.settle();
        assertFalse(Gardafen.isLoggedIn());
    }

    /**
     * Loads the login page in the OAuth web view, submits its form as the page's script fills it
     * and shows the reply: the refusal page's HTML, or "" after the redirect to the tokens.
     */
    private static String signInOnPage() throws Exception {
        WebView web = MainActivity.mainActivity.navigationController.oAuthWebView;
        String start = shadowOf(web).getLastLoadedUrl();
        assertEquals(GardafenAPI.tasBaseUrl + "/oauth/authorize", start);
        loaded(web, start, fetch(start));

        // After the load, the client loads a javascript: URL that fills both fields and clicks
        // login; the typed values are read back out of it.
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script.endsWith("document.getElementById('login_button').click();"));
        String form = "username=" + URLEncoder.encode(filled(script, "username"), StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(filled(script, "password"), StandardCharsets.UTF_8);
        HttpURLConnection post = (HttpURLConnection) new URL(GardafenAPI.tasBaseUrl + "/oauth/login").openConnection();
        // Redirects are not followed, so a 302 can be told apart from the refusal page and its
        // Location handed to the client unchanged.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() == 302) {
            String done = post.getHeaderField("Location");
            // The client gets the Location in full, fragment included. Only the fetch drops
            // everything from "#", since that part is never sent to the server.
            loaded(web, done, fetch(done.replaceAll("#.*", "")));
            return "";
        }
        String refusal = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        loaded(web, GardafenAPI.tasBaseUrl + "/oauth/login", refusal);
        return refusal;
    }

    /** The page finished loading; the web view's script asks for the error element's text. */
    private static void loaded(WebView web, String url, String html) throws Exception {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The client must evaluate exactly one getElementById(...).textContent expression;
        // matches() fails the test on any other script.
        Matcher asked = Pattern.compile("document.getElementById\\('(\\w+)'\\).textContent;").matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(asked.matches());
        Matcher element = Pattern.compile("id=\"" + asked.group(1) + "\">([^<]*)<").matcher(html);
        // Replies as evaluateJavascript would: the text as a JSON string, e.g. "\"Invalid username
        // or password.\"", or the literal null when the page has no element with that id.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(element.find() ? "\"" + element.group(1) + "\"" : "null");
        ExampleHost.settle();
    }

    private static String filled(String script, String id) {
        // Takes the single-quoted value the script assigns to the field with that id; a value
        // containing a quote would not match and fails the test.
        Matcher m = Pattern.compile("getElementById\\('" + id + "'\\).value='([^']*)'").matcher(script);
        assertTrue(m.find());
        return m.group(1);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, get.getResponseCode());
        return new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
