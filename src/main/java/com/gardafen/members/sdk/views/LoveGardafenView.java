package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * <p/>
 * This is an custom View that actually has 3 items inside a horizontal layout, one text view
 * saying People, an image view for a heart and a text view with the brand name.
 */
public final class LoveGardafenView extends LinearLayout implements FieldValueHandler {
	/**
	 * Used to reference this view type through the layout file.
	 */
	public static String TYPE = "loveGardafen";

	/**
	 * Left text view.
	 */
	private TextView peopleLabel;

	/**
	 * Right text view.
	 */
	private TextView gardafenLabel;

	/**
	 * Data for this field.
	 */
	protected Field field;

	/**
	 * <p>
	 * Inflates the view based on the data object.
	 * </p>
	 *
	 * @return This method will return true if the view works as expected or false if the view
	 * doesn't work as expected and the user can not see it.
	 */
	public static boolean create(Context context, ViewGroup rootView, Field field, int currentIndex) {
		// Always reports success; the view has no condition under which it is skipped.
		LoveGardafenView loveGardafenView = new LoveGardafenView(context, field);
		UIFactory.Helpers.addToRootView(loveGardafenView, rootView, currentIndex);
		UIFactory.Helpers.applyFieldLayoutParams(context, field);
		return true;
	}

	/**
	 * Constructor
	 *
	 * @param field Everything we need to know about this field can be gotten from here.
	 */
	public LoveGardafenView(final Context activity, final Field field) {
		super(activity);

		this.field = field;
		field.view = this;

		// Density of this view's resources, used to turn the heart's dp margins into pixels.
		float density = getResources().getDisplayMetrics().density;

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// WRAP_CONTENT with horizontal-center gravity keeps the three items grouped in the middle
		// of the parent.
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		setLayoutParams(layoutParams);

		setOrientation(LinearLayout.HORIZONTAL);
		// Bottom gravity lines the labels and the heart up on their lower edge, and the heart's
		// bottom margin raises it from there.
		setGravity(Gravity.BOTTOM);

		peopleLabel = new TextView(activity);
		peopleLabel.setTextColor(Color.BLACK);
		peopleLabel.setText(ApiInstance.activityHelper.getLocalizedString("People"));
		// setLetterSpacing exists only from API 21, so older devices keep the default spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			peopleLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
		}

		addView(peopleLabel);
		setLabelFor(peopleLabel.getId());

		ImageView heartImageView = new ImageView(activity);

		LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// At density 2.0 these are 30px left, 22px right and 17px bottom.
		imageParams.leftMargin = Math.round(15 * density);
		imageParams.rightMargin = Math.round(11 * density);
		imageParams.bottomMargin = Math.round(8.5f * density);

		heartImageView.setLayoutParams(imageParams);
		heartImageView.setScaleType(ImageView.ScaleType.CENTER);
		heartImageView.setImageResource(R.drawable.icn_heart);

		addView(heartImageView);
		setLabelFor(heartImageView.getId());

		gardafenLabel = new TextView(activity);
		gardafenLabel.setTextColor(Color.BLACK);
		gardafenLabel.setText(ApiInstance.activityHelper.getDisplayBrand() + "!");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			gardafenLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
		}

		addView(gardafenLabel);
		setLabelFor(gardafenLabel.getId());

		setTextSize();

		// The whole row is one accessibility node, so TalkBack reads this single combined phrase.
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

		setContentDescription(ApiInstance.activityHelper.getLocalizedString("People Love %s!", ApiInstance.activityHelper.getDisplayBrand())); //$NON-NLS-1$
	}

	/**
	 * Both labels use the header font. This is called again on configuration changes.
	 */
	private void setTextSize() {
		TDFont.setFont(gardafenLabel, TDFonts.fieldHeaderFont());
		TDFont.setFont(peopleLabel, TDFonts.fieldHeaderFont());
	}

	// Field related
	public Field getField() {
		return field;
	}

	public int getBottomMargin() {
		return 0;
	}

	public String getFieldValue() {
		return null;
	}

	public void setFieldValue(Object value) {
	}

	public void conditionalFieldAction() {
	}

	/**
	 * <p>
	 * Reapplies the fonts of both labels.
	 * </p>
	 */
	public void onConfigurationChanged() {
		setTextSize();
	};
}
