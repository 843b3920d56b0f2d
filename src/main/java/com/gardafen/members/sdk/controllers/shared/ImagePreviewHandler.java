package com.gardafen.members.sdk.controllers.shared;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardafen.members.sdk.utils.imageloader.ImageLoader;

/**
 * Full-screen preview of a chat attachment image over a controller's screen. A tap or the back
 * button closes it.
 */
public final class ImagePreviewHandler {

    private final BaseViewController controller;
    private ImageView preview;

    ImagePreviewHandler(BaseViewController controller) {
        this.controller = controller;
    }

    public boolean isPreviewVisible() {
        return preview != null && preview.getParent() != null;
    }

    /** Covers the screen with the image at url, loaded with the member's credentials. */
    public void showImagePreview(String url) {
        if (url == null || url.isEmpty() || controller.mainAct == null || !(controller.rootView instanceof ViewGroup)) return;
        closeImagePreview();
        preview = new ImageView(controller.mainAct);
        preview.setBackgroundColor(Color.BLACK);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setOnClickListener(v -> closeImagePreview());
        ((ViewGroup) controller.rootView).addView(preview,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.loadImage(controller.mainAct, url, preview, null, false);
    }

    /** Returns whether a preview was open and got closed. */
    public boolean closeImagePreview() {
        if (!isPreviewVisible()) return false;
        ((ViewGroup) preview.getParent()).removeView(preview);
        preview = null;
        return true;
    }
}
