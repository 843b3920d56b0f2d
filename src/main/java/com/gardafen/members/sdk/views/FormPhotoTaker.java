/*
 * Shows a form field made of a title label and a single FormPhotoTakerItem whose height is two
 * thirds of the screen width less padding. It keeps the list of items and one active item, and
 * enableTakerItems/disableTakerItems pass the state on to every item. It registers as field.view,
 * but it reports no value and ignores any value it is given.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import java.util.ArrayList;

final public class FormPhotoTaker extends LinearLayout implements FieldValueHandler
{
    public static String TYPE = "photoTaker";
    private FormTextLabel textLabel;
    private FormPhotoTakerItem activePhotoTakerItem;
    private ArrayList<FormPhotoTakerItem> takerItems;
    Field field;

    /**
     * Always returns true, unlike the picker, whose result comes from the add call.
     */
    public static boolean create(Activity activity, ViewGroup rootView, Field field, int index)
    {
        final FormPhotoTaker taker = new FormPhotoTaker(activity, field);
        UIFactory.Helpers.addToRootView(taker, rootView, index);

        UIFactory.Helpers.applyFieldLayoutParams(activity, field);

        return true;
    }

    public FormPhotoTaker(final Activity activity, final Field field)
    {
        super(activity);
        this.field = field;

        final Resources res = getResources();
        final float scale = res.getDisplayMetrics().density;

        setOrientation(VERTICAL);

        final int photoWidth = res.getDisplayMetrics().widthPixels;
        final float photoPadding = field.padding.left * 2.0f * scale;
        // Example: width 1080px, padding.left 16, density 3.0 gives padding 96px and height
        // round(984 × 2 / 3) = 656px.
        final int imageHeight = Math.round((photoWidth - photoPadding) * 2.0f / 3.0f);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        textLabel = new FormTextLabel(activity, field);
        addView(textLabel);

        takerItems = new ArrayList<FormPhotoTakerItem>();
        // With a count of 1 the loop makes one item, and that item stays the active one.
        final int count = 1;

        for (int i = 0; i < count; i++){
            // Each item gets this view as its parent, so it can call back to switch the active
            // item or toggle the others.
            activePhotoTakerItem = new FormPhotoTakerItem(activity, field, this);
            addView(activePhotoTakerItem);
            activePhotoTakerItem.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, imageHeight));
            takerItems.add(activePhotoTakerItem);
        }

        // Assigned only after the label and items exist.
        field.view = this;
    }

    @Override
    public void conditionalFieldAction()
    {
    }

    @Override
    public Object getFieldValue() {
        // Photos taken here are not reported as a field value.
        return null;
    }

    @Override
    public void setFieldValue(Object value)
    {

    }

    @Override
    public void onConfigurationChanged()
    {
    }

    @Override
    public int getBottomMargin()
    {
        return 0;
    }

    @Override
    public Field getField()
    {
        return field;
    }

    public FormPhotoTakerItem getActivePhotoTakerItem() {
        return activePhotoTakerItem;
    }

    public void setActivePhotoTakerItem(FormPhotoTakerItem activePhotoTakerItem) {
        this.activePhotoTakerItem = activePhotoTakerItem;
    }

    public void enableTakerItems()
    {
        // An empty list does nothing; otherwise each item in turn is enabled or, below, disabled.
        if (takerItems.size() > 0){
            for (FormPhotoTakerItem item : takerItems){
                item.enable();
            }
        }
    }

    public void disableTakerItems()
    {
        if (takerItems.size() > 0){
            for (FormPhotoTakerItem item : takerItems){
                item.disable();
            }
        }
    }
}
