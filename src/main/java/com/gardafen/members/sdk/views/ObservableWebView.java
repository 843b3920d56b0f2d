package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells a callback when the user has scrolled to the end of the page, e.g. to accept
 * an agreement only after reading it.
 */
public class ObservableWebView extends WebView {

    public interface ScrollCallback {
        void onBottomReached();
    }

    private ScrollCallback scrollCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Content height is in CSS pixels; one CSS pixel is one dp. A pixel of slack covers
        // rounding.
        float contentHeight = getContentHeight() * getResources().getDisplayMetrics().density;
        if (scrollCallback != null && t + getHeight() >= contentHeight - 1) {
            scrollCallback.onBottomReached();
        }
    }
}
