/*
 * Builds a vertical container that holds a Carousel and a PageIndicatorView for one Field, with
 * the pages themselves supplied by subclasses through createPages. The constructor links the field
 * to this view and turns the field padding into margins. A subclass then calls setUpCarousel with
 * its page count, and the Carousel gets createPages as a method reference. The listener setters
 * only forward to the carousel, so they need setUpCarousel to have run with at least one page
 * first. The field value methods do nothing and return null or zero.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * This abstract view class will facilitate building the needed data structure for
 * carousels
 */
public abstract class CustomCarouselBase extends LinearLayout implements FieldValueHandler{

    private Field field;
    protected Activity activity;
    private PageIndicatorView pageIndicatorView;
    protected Carousel carousel;

    /**
     * Callback interface for banner scrolling
     */
    public interface OnPositionChangedListener {

        /**
         * Called with the movement position while the user drags the carousel.
         */
        void onPositionChange(float position);

        /**
         * Called when the user releases the carousel.
         */
        void onRelease();
    }

    /**
     * Callback interface for page switching
     */
    public interface OnPageSwitchedListener {

        void onPageSwitched(int page);
    }

    /**
     * Callback interface for carousel scrolling
     */
    public interface OnScrollListener {
        void onScroll();
    }



    /**
     * Forwards to the carousel, which stays null until setUpCarousel runs with a nonzero page
     * count; calling this any earlier throws a NullPointerException.
     */
    public  void setOnPositionChangedListener(OnPositionChangedListener onPositionChangedListener) {
        carousel.setOnPositionChangedListener(onPositionChangedListener);
    }

    public  void setOnPageSwitchedListener (OnPageSwitchedListener onPageSwitchedListener) {
        carousel.setOnPageSwitchedListener(onPageSwitchedListener);
    }

    public  void setOnScrollListener(OnScrollListener onScrollListener) {
        carousel.setOnScrollListener(onScrollListener);
    }


    /**
     * Creates the container view; the carousel and its page indicator are added by setUpCarousel
     */
    public CustomCarouselBase(final Activity activity, final Field field) {
        super(activity);

        this.activity = activity;
        this.field = field;
        // Stores this view on the field, so code that holds only the field can reach its view.
        field.view = this;

        setOrientation(LinearLayout.VERTICAL);

        float density = this.getResources().getDisplayMetrics().density;

        // Apply the field padding as margins
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin, Math.round(field.padding.right * density), Math.round(field.padding.bottom * density));
        // Padding is in dp and is scaled by density, while topMargin is added unscaled as pixels;
        // for example, padding.top 8 at density 2.0 with topMargin 10 gives a top margin of 26px.
        setLayoutParams(layoutParams);
    }


    void setUpCarousel(int numberOfPages){


        switch (numberOfPages) {
            case 0:
                // With zero pages nothing is created, so carousel and pageIndicatorView both stay
                // null.
                return;
            default:
                // The auto-scroll option flag is passed for both boolean arguments of the Carousel
                // constructor.
                boolean isAutoScroll = field.params.contains("TDFieldOptionAutoScroll");
                carousel = new Carousel(activity, isAutoScroll, isAutoScroll , this::createPages);

                addView(carousel);

                pageIndicatorView = new PageIndicatorView(activity);

                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The indicator's top margin comes from a dimension resource, which already gives
                // pixels, so it is not multiplied by density.
                int topMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_margin);
                params.topMargin = topMargin;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                pageIndicatorView.setLayoutParams(params);
                pageIndicatorView.setPagesCount(numberOfPages);
                this.addView(pageIndicatorView);

                // The indicator is handed to the carousel only after both views have been added to
                // this container.
                carousel.setPageIndicator(pageIndicatorView);

                if(numberOfPages < 2) {
                    // A single-page carousel still gets an indicator with a count of 1, but GONE
                    // hides it and also removes its space from the layout.
                    pageIndicatorView.setVisibility(GONE);
                }

                // The dot color is replaced only when the field sets a color other than "white"
                // (in any case); otherwise the indicator keeps its own default.
                if(!field.color.isEmpty() && !field.color.equalsIgnoreCase("white")){
                    pageIndicatorView.setDotColor(ColorUtils.colorForColorString(this.activity, field.color));
                }

        }
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {
        // Not yet implemented
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
        // Not yet implemented
    }

    /**
     * Holds one page's text, author and text color; a null text or author becomes an empty string,
     * so readers never see null.
     */
    public class CarouselPage {
        CharSequence text = "";
        CharSequence author = "";
        int textColor;

        CarouselPage(CharSequence text, CharSequence author, int textColor) {
            this.text = (text == null) ? "" : text;
            this.author = (author == null) ? "" : author;
            this.textColor = textColor;
        }
    }

    /**
     * The Carousel calls this through the method reference passed in setUpCarousel, and it must
     * return a non-null list.
     */
    abstract @NotNull
    ArrayList<View> createPages();
}
