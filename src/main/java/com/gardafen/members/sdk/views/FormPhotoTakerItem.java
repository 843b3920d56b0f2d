/*
 * A tile inside a photo-taker form field that shows exactly one of three child views: an add-photo
 * icon, a progress spinner, or the captured image. Every visibility change goes through
 * setItemState, which hides all three children and then shows the one that matches the new state.
 * setPreviewImage moves the tile to the image, and reset returns it to the icon. A tap on an
 * enabled tile registers it as the owner's active item and switches it to the spinner. The
 * constructor casts its Activity to MainActivity, so it must be given one.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

/**
 * A FormPhotoTakerItem view sits inside the FormPhotoTaker view and contains the view and logic for handling each of images in the FormPhotoTaker.
 * It handles such events as user taps, the photo loading state, and when the item should display an image.
 */

public final class FormPhotoTakerItem extends RelativeLayout {

    /**
     * Visual states; each one corresponds to exactly one visible child view in setItemState.
     */
    public enum FormPhotoTakerItemState {

        FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT,
        FORM_PHOTO_TAKER_ITEM_STATE_LOADING,
        FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE
    }

    // controls

    ImageView defaultView;
    TDProgressSpinner loadingView;
    ImageView imageView;

    // data

    Field field;
    /**
     * Holds the constructor's Activity cast to MainActivity; any other Activity type throws
     * ClassCastException there.
     */
    MainActivity mainAct;
    FormPhotoTaker formPhotoTaker;
    /**
     * Current state; it is null only until the constructor's final setItemState call.
     */
    FormPhotoTakerItemState itemState;
    /**
     * Opaque object kept with the preview by the two-argument setPreviewImage; the one-argument
     * overload leaves any earlier card in place.
     */
    Object previewCard;

    /**
     * Starts false, so taps are ignored until enable() is called.
     */
    boolean enabled = false;

    // ------- init

    public FormPhotoTakerItem(final Activity activity, Field field, FormPhotoTaker formPhotoTaker) {

        super(activity);

        this.field = field;
        this.mainAct = (MainActivity) activity;
        this.formPhotoTaker = formPhotoTaker;

        // Registers with the owner before any child view exists; with a null owner, registration
        // is skipped.
        setAsCurrentPhotoTakerItem();

        int bgColor = ColorUtils.colorForColorString(activity, this.field.color);

        // setup appearance

        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        setBackgroundColor(bgColor);

        // create the views

        // default view

        defaultView = new ImageView(activity);
        LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        defaultView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icn_add_photo_white));
        defaultView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(defaultView, params);

        // loading view

        loadingView = new TDProgressSpinner(activity);
        // The spinner is a centered square of this fixed dimension rather than filling the tile
        // like the two image views.
        int divWidth = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        params = new RelativeLayout.LayoutParams(divWidth, divWidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Starts hidden; the setItemState call at the end of the constructor decides which child
        // is shown.
        loadingView.setVisibility(GONE);
        addView(loadingView, params);

        // The spinner takes its colors from the same field that sets the tile background.
        loadingView.setColorScheme(field);

        // image view

        imageView = new ImageView(activity);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(GONE);
        addView(imageView, params);

        // needed state

        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
    }

    private void setAsCurrentPhotoTakerItem() {

        if (formPhotoTaker != null)
            formPhotoTaker.setActivePhotoTakerItem(this);
    }

    private void hideAllViews() {

        defaultView.setVisibility(GONE);
        loadingView.setVisibility(GONE);
        imageView.setVisibility(GONE);

    }

    public FormPhotoTakerItemState getItemState() {

        return this.itemState;
    }

    /**
     * Hiding every child first keeps exactly one child visible; for example, going from showing
     * the image to loading hides imageView and shows only the spinner.
     */
    private void setItemState(FormPhotoTakerItemState state) {

        hideAllViews();

        if (state == FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING) {

            this.loadingView.setVisibility(VISIBLE);

            if (this.imageView.getVisibility() == VISIBLE)
                this.imageView.setVisibility(GONE);

        }
        else if (state == FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT) {

            this.defaultView.setVisibility(VISIBLE);

        }
        else {

            // default case (FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE)

            this.imageView.setVisibility(VISIBLE);
        }

        // The new state is recorded only after visibility is updated, so getItemState matches what
        // is on screen.
        this.itemState = state;
    }

    // --------------------------------------------------------------------------------
    // reset

    public void reset() {

        // Switches to the icon first, so the image view is already hidden when its bitmap is
        // cleared.
        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
        imageView.setImageBitmap(null);
    }

    // --------------------------------------------------------------------------------
    // image preview

    public void setPreviewImage(Object card, Bitmap imageBitmap) {

        // The bitmap is set before the state change, so the image view becomes visible already
        // holding its content.
        imageView.setImageBitmap(imageBitmap);
        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);

        this.previewCard = card;
    }

    public void setPreviewImage(Bitmap imageBitmap) {

        imageView.setImageBitmap(imageBitmap);
        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
    }

    public Object getPreviewCard() {
        return this.previewCard;
    }

    // --------------------------------------------------------------------------------
    // tap events

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled item neither registers as active nor changes state.
        if (this.enabled) {

            // set as the active

            setAsCurrentPhotoTakerItem();

            // change the state for the item
            switch (getItemState()) {
                // Both the icon state and the image state move to loading; a tap while already
                // loading has no case and leaves the state unchanged.
                case FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT:
                    setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                    break;
                case FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE:
                    setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                    break;
            }
        }

        // Returning false from ACTION_DOWN tells Android this view does not want the rest of the
        // gesture, so each tap reaches the switch once.
        return false;
    }

    public void enable() {

        this.enabled = true;
    }

    public void disable() {

        this.enabled = false;
    }
}
