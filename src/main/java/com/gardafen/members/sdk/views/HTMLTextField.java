/*
 * Shows a field's HTML text in a WebView that sits inside a form and keeps the keyboard-focused
 * element visible in an enclosing ScrollView. Building the view cleans the field's text, writes
 * the cleaned text back to the field, wraps it with a font style and loads it as base64 HTML. Once
 * attached, the nearest ScrollView ancestor and a focus helper are stored. Tab, Shift+Tab and
 * D-pad up/down key releases then scroll that ScrollView to the focused element's rect. Detaching
 * clears the stored ScrollView, which turns this scrolling off.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.GardafenViewUtils;
import com.gardafen.members.sdk.utils.WebViewFocusHelper;

import java.io.UnsupportedEncodingException;

public final class HTMLTextField extends WebView implements FieldValueHandler {

    public static String TYPE = "htmlTextField";

    private ScrollView parentScrollView;
    private WebViewFocusHelper focusHelper;
    /**
     * 16dp in pixels from the system display density; at density 2 this is 32px, used both to
     * shrink the visible window and as the gap kept after scrolling.
     */
    private final int scrollInset = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * Both rects are reused on every scroll check, so key handling allocates nothing.
     */
    private final Rect focusedRect = new Rect();
    private final Rect parentScrollBounds = new Rect();


    private String htmlTextData;
    private Field f;

    /**
     * Builds the view, inserts it into rootView at position and applies the field's layout params;
     * it always returns true.
     */
    public static boolean create(Context ctx, ViewGroup rootView, Field f, int position) {
        HTMLTextField htmlTextField = new HTMLTextField(ctx, f);

        UIFactory.Helpers.addToRootView(htmlTextField, rootView, position);
        UIFactory.Helpers.applyFieldLayoutParams(ctx, f);
        return true;
    }

    public HTMLTextField(Context context, Field f) {
        super(context);
        this.f = f;
        f.view = this;

        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        this.getSettings().setDefaultTextEncodingName("utf-8");
        this.setWebChromeClient(new WebChromeClient());

        // Runs during construction, so f.text already holds the cleaned text once the constructor
        // returns.
        setWebViewData();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The focus helper is created only once and is kept across detach and reattach, while the
        // parent lookup is redone on every attach.
        parentScrollView = GardafenViewUtils.findParentOfType(this, ScrollView.class);
        if (parentScrollView != null && focusHelper == null) {
            focusHelper = new WebViewFocusHelper(this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The web view handles the key first; only key-up events can scroll the parent, forward
        // for Tab, Down and Up the other way, with Shift+Tab backward.
        boolean result = super.dispatchKeyEvent(event);
        if (parentScrollView != null && event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_TAB:
                    if (event.hasNoModifiers()) {
                        scrollParentToFocusedRect(true);
                    } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        scrollParentToFocusedRect(false);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.hasNoModifiers()) {
                        scrollParentToFocusedRect(true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.hasNoModifiers()) {
                        scrollParentToFocusedRect(false);
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Any layer type or layer paint requested for this view is ignored.
     */
    @Override
    public void setLayerType(int layerType, Paint paint) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // With no parent stored, dispatchKeyEvent and scrollParentToFocusedRect do nothing until
        // the view is attached again.
        parentScrollView = null;
    }

    public void setHtmlData(String data) {
        // A null value keeps the current field text and page unchanged.
        if(data == null) { return; }

        this.f.text = data;
        setWebViewData();
    }

    private void setWebViewData() {
        htmlTextData = this.f.text;
        cleanHtmlTextData();
        this.f.text = htmlTextData;

        // The body content comes first and is followed by a style block that sets the page font
        // and a 15px size.
        String clientData = "<body>" + this.f.text + "</body>" + "<style>body{font-family:'Effra-Regular'; font-size: 15px;}</style>";

        try {
            // Base64 keeps characters such as '#' and '%' in the markup from being read as URL
            // syntax by loadData; UTF-8 is always supported, so the catch branch is not reached in
            // practice.
            String base64Data = Base64.encodeToString(clientData.getBytes("UTF-8"), Base64.DEFAULT);
            this.loadData(base64Data, "text/html; charset=utf-8", "base64");
        } catch (UnsupportedEncodingException e) {
            this.loadData(clientData, "text/html", "utf-8");

        }
    }

    private void cleanHtmlTextData() {
        htmlTextData = htmlTextData.replaceAll("‘", "'");
        htmlTextData = htmlTextData.replaceAll("’", "'");
        htmlTextData = htmlTextData.replaceAll(Character.toString('\u00A0'), " "); // Character.toString('\u00A0') hexcode is C2 A0
        htmlTextData = htmlTextData.replaceAll(Character.toString('\u00A9'), "&copy;"); // Character.toString('\u00A9') hexcode is c2 a9
        htmlTextData = htmlTextData.replaceAll("<img src=\"../../graphics/global/hdr_ftrAdamlogo.gif\" width=\"77\" height=\"15\" border=\"0\" alt=\"adam.com\" />", "");

        htmlTextData = htmlTextData.replace("E\"));\n", "\n");

        // Since em show italic fonts, replacing with b tags shows bold fonts
        htmlTextData = htmlTextData.replaceAll("<em>", "<b>");
        htmlTextData = htmlTextData.replaceAll("</em>", "</b>");
    }

    @Override
    public void setFieldValue(Object result) {
        // Do nothing
    }

    @Override
    public Object getFieldValue() {
        // An empty text counts as no value and returns null.
        if(f.text.isEmpty()) { return null; }

        return f.text;
    }

    @Override
    public Field getField() {
        return f;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void conditionalFieldAction() {
        // No operation for HTMLTextField
    }

    /**
     * parentScrollView is set only in onAttachedToWindow, which also creates focusHelper, so
     * focusHelper is not null past this check.
     */
    private void scrollParentToFocusedRect(boolean forward) {
        if (parentScrollView == null) {
            return;
        }

        focusedRect.set(focusHelper.getFocusedRectSync());

        // Shifts the focused rect by this view's top inside its parent so it is compared with the
        // ScrollView's scroll offsets.
        focusedRect.offset(0, getTop());
        parentScrollBounds.set(
                parentScrollView.getScrollX(),
                parentScrollView.getScrollY(),
                parentScrollView.getScrollX() + parentScrollView.getWidth(),
                parentScrollView.getScrollY() + parentScrollView.getHeight());
        // Example: scrollY 100 and height 800 give 100..900, and the 32px inset shrinks this to
        // 132..868, a height of 736.
        parentScrollBounds.inset(0, scrollInset);

        // A rect that is already inside the inset window causes no scroll.
        if (parentScrollBounds.contains(focusedRect)) {
            return;
        }

        // Forward aligns the rect's bottom with the inset window's bottom and backward aligns its
        // top; with bottom 1000 and the 736 height above, forward gives y = 264.
        int y = forward ? focusedRect.bottom - parentScrollBounds.height() : focusedRect.top;

        // Subtracting the inset scrolls to 232, so the window 232..1032 has inset bounds 264..1000
        // and the rect's bottom sits exactly on the inset edge.
        parentScrollView.smoothScrollTo(0, y - scrollInset);
    }
}
