/*
 * Reads the on-screen bounds of the element focused inside a WebView, blocking the caller until
 * the page answers or a timeout passes. getFocusedRectSync injects a script that calls back into
 * FocusJsInterface, which scales the page coordinates by the display density, stores them and
 * signals a Condition shared with the helper under one ReentrantLock.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class WebViewFocusHelper {
    /**
     * The global name FocusJsInterface must match the name registered in the constructor via
     * getSimpleName, so renaming the class breaks the callback.
     */
    private final static String UPDATE_FOCUSED_RECT_SCRIPT =
            "javascript:(function() { " +
                    "  let active = window.document.activeElement; " +
                    "  let rect = active.getBoundingClientRect(); " +
                    "  FocusJsInterface.updateFocusedRect(rect.left, rect.top, rect.right, rect.bottom);" +
                    "})()";
    private final WebView webView;
    private final ReentrantLock lock;
    private final Condition condition;
    private final FocusJsInterface focusJsInterface;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewFocusHelper(final WebView webView) {
        this.webView = webView;
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();
        this.focusJsInterface = new FocusJsInterface(
                lock,
                condition,
                Resources.getSystem().getDisplayMetrics().density
        );
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(focusJsInterface, FocusJsInterface.class.getSimpleName());
    }

    public Rect getFocusedRectSync() {
        // Taking the lock before loadUrl means the callback, which needs the same lock to signal,
        // cannot signal before await has started waiting; await releases the lock meanwhile.
        lock.lock();
        try {
            webView.loadUrl(UPDATE_FOCUSED_RECT_SCRIPT);
            // Waits at most one second; on timeout or interrupt the previous, or initially empty,
            // rect is returned.
            condition.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.TDLogE(this, "Getting the focused rect from a web page was interrupted. "
                    + e.getMessage());
        }
        lock.unlock();
        // Returns the bridge's single Rect instance, which later calls overwrite.
        return focusJsInterface.getFocusedRect();
    }

    private static final class FocusJsInterface {
        private final Rect focusedRect;
        private final ReentrantLock lock;
        private final Condition condition;
        private final float density;

        public FocusJsInterface(
                final ReentrantLock lock,
                final Condition condition,
                final float density
        ) {
            this.focusedRect = new Rect();
            this.lock = lock;
            this.condition = condition;
            this.density = density;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void updateFocusedRect(
                final String left,
                final String top,
                final String right,
                final String bottom
        ) {
            lock.lock();
            try {
                // Page CSS pixels times density: a left of 10.5 at density 2.0 becomes 21.
                focusedRect.set(
                        (int) (Float.parseFloat(left) * density),
                        (int) (Float.parseFloat(top) * density),
                        (int) (Float.parseFloat(right) * density),
                        (int) (Float.parseFloat(bottom) * density)
                );
            } catch (NumberFormatException e) {
                Logger.TDLogE(this, "The received bounds of the focused rect can't be parsed. "
                        + e.getMessage());
                // Unparsable values give an empty rect, and the waiting caller is still signalled.
                focusedRect.setEmpty();
            }
            condition.signalAll();
            lock.unlock();
        }

        public Rect getFocusedRect() {
            return focusedRect;
        }
    }
}
