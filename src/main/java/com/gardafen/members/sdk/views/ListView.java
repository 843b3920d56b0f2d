package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

/**
 * <p/>
 * Vertical list of ListItemView entries built from the field options, optionally numbered.
 */
public final class ListView extends LinearLayout implements FieldValueHandler {
	/**
	 * Used to reference this view type through the layout file.
	 */
	public static String TYPE = "list";

	/**
	 * List of ListItemView in this list.
	 */
	private ArrayList listItems = new ArrayList();

	/**
	 * Data for this field.
	 */
	private Field field;

	/**
	 * Layout params of this list.
	 */
	private LayoutParams layoutParams;

	/**
	 * Field title
	 */
	private FormTextLabelTextView titleTextField;

	/**
	 * <p>
	 * Inflates the view based on the data object.
	 * </p>
	 *
	 * @return This method will return true if the view works as expected or false if the view
	 * doesn't work as expected and the user can not see it.
	 */
	public static boolean create(ActivityBase activityBase, ViewGroup rootView, Field field,
								 int currentIndex, IFieldControllerActions vc) {
		// Always reports success, so a list with no options and no title is still added as an
		// empty view.
		ListView listView = new ListView(activityBase, field, vc);
		UIFactory.Helpers.addToRootView(listView, rootView, currentIndex);
		UIFactory.Helpers.applyFieldLayoutParams(activityBase, field);
		return true;
	}

	/**
	 * Constructor
	 *
	 * @param field Everything we need to know about this field can be gotten from here.
	 * @param vc    View controller.
	 */
	public ListView(ActivityBase activityBase, Field field, IFieldControllerActions vc) {
		super(activityBase);
		this.field = field;
		field.view = this;
		setOrientation(VERTICAL);
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		applyLayoutParams();

		// field.title and field.textColor must be non-null here. When the title is empty,
		// titleTextField stays null, which onConfigurationChanged checks for. The title is added
		// first so it sits above the items.
		if (!field.title.isEmpty()) {
			titleTextField = new FormTextLabelTextView(activityBase);

			addView(titleTextField);

			titleTextField.setText(field.title);

			if (!field.textColor.isEmpty()) {
				titleTextField.setTextColor(ColorUtils.colorForColorString(activityBase, field.textColor));
			}
		}

		for (FieldOption option : field.options) {

			ListItemView listItem = new ListItemView(activityBase, option, vc);
			// The bold and numbering flags are independent and can both apply. Each calls
			// updateLayout after changing the item's content.
			if (field.params.contains("TDFieldOptionBold")) {
				TDFont.setFont(listItem.listItemText, TDFonts.boldFont());
				listItem.updateLayout();
			}
			if (field.params.contains("TDFieldOptionNumber")) {
				// Numbers are 1-based, e.g. the third option shows "3.".
				listItem.listItemIcon.setText(String.format("%d.", field.options.indexOf(option) + 1));
				listItem.updateLayout();
			}

			if (!field.textColor.isEmpty()) {
				listItem.listItemIcon.setTextColor(ColorUtils.colorForColorString(activityBase, field.textColor));
				listItem.listItemText.setTextColor(ColorUtils.colorForColorString(activityBase, field.textColor));
			}

			addView(listItem);

			// Read only after addView, so the params belong to this LinearLayout. The margin is
			// changed in place and the first layout pass applies it.
			LayoutParams listItemParams = (LayoutParams) listItem.getLayoutParams();
			listItemParams.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_list_item_view_bottom_padding);

			listItems.add(listItem);
		}
	}

	public int getBottomMargin() {
		return getResources().getDimensionPixelSize(R.dimen.gardafen_list_view_bottom_padding);
	};

	// Field related
	public Field getField() {
		return field;
	}

	/**
	 * A list carries no value: this always returns null, and setFieldValue ignores its input.
	 */
	public Object getFieldValue() {
		return null;
	}

	public void setFieldValue(Object value) {
	}

	public void conditionalFieldAction() {
	}

	/**
	 * <p>
	 * Reapplies the fonts of the title and the items and the item margins.
	 * </p>
	 */
	public void onConfigurationChanged() {
		if(titleTextField != null) {
			if (field.params.contains("TDFieldOptionBold")) {
				TDFont.setFont(titleTextField, TDFonts.boldFont());
			}
			else {
				TDFont.setFont(titleTextField, TDFonts.fieldTitleLabelFont());
			}
		}
		// Walks the children rather than listItems. The instanceof check skips the title label.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ListItemView) {
				ListItemView listItem = (ListItemView) child;
				if (listItem.listItemText != null) {

					if (field.params.contains("TDFieldOptionBold")) {
						TDFont.setFont(listItem.listItemText, TDFonts.boldFont());
					}
					else {
						listItem.listItemText.onConfigurationChanged();
					}

					// Unlike the constructor, this calls setLayoutParams so a changed dimension
					// triggers a new layout.
					final MarginLayoutParams mlp = (MarginLayoutParams) listItem.getLayoutParams();
					mlp.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_list_item_view_bottom_padding);
					listItem.setLayoutParams(mlp);
					listItem.updateLayout();
				}
			}
		}
	};

	private void applyLayoutParams() {
		int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
		// Padding is in dp and is scaled by ApiInstance.density. The horizontal margin is added
		// only on the left and right. E.g. a left padding of 8 at density 2.0 with a 16px margin
		// gives 32px.
		layoutParams.setMargins(Math.round(field.padding.left * ApiInstance.density) + horizontalMargin,
				Math.round(field.padding.top * ApiInstance.density),
				Math.round(field.padding.right * ApiInstance.density) + horizontalMargin,
				Math.round(field.padding.bottom * ApiInstance.density));

		setLayoutParams(layoutParams);
	}
}
