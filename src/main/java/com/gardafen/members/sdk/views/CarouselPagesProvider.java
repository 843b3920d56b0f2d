package com.gardafen.members.sdk.views;

import android.view.View;

import java.util.ArrayList;

/**
 * Builds the page views of a Carousel, one view per page; asked again whenever the carousel's
 * width changes.
 */
public interface CarouselPagesProvider {
    ArrayList<View> getPages();
}
