/*
 * Builds one menu entry as a RelativeLayout. It adds a hidden colored left bar, an optional tinted
 * icon, a label and an optional new-message badge in that order, then a top separator and, for the
 * last entry, a bottom separator. The order matters: setLabel places the label right of the icon
 * only if setIcon has already set iconViewId. A click hands the field to its clickActionListener,
 * setActive shows or hides the left bar, and the accessibility override builds a spoken message
 * from the title, the bar's visibility and the badge text.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;

/**
 * <p/>
 * Button that is only used in the menu of the app.
 */
public final class MenuButton extends RelativeLayout implements FieldValueHandler {
	/**
	 * Used to reference this view type through the layout file.
	 */
	public static String TYPE = "menuButton";

	/**
	 * Data for this field.
	 */
	private Field field;

	/**
	 * All menu buttons will have this layout params.
	 */
	protected LinearLayout.LayoutParams layoutParams;

	/**
	 * Used to highlight this menu button has been selected.
	 */
	private View leftBar;

	/**
	 * Optional icon shown to the left of the label.
	 */
	private ImageView icon;

	/**
	 * Title of the button.
	 */
	private TextView label;

	/**
	 * Id of the icon view, -1 when there is no icon.
	 */
	private int iconViewId = -1;

	/**
	 * Color of the field, used for the icon and the left bar.
	 */
	private int fieldColor;

	/**
	 * Context used to create the child views.
	 */
	private Context context;

	/**
	 * This indicates that there are new messages that have not been read yet.
	 */
	private FormTextLabelTextView newMessageIndicator;

	/**
	 * <p>
	 * Inflates the view based on the data object.
	 * </p>
	 *
	 * @return This method will return true if the view works as expected or false if the view
	 * doesn't work as expected and the user can not see it.
	 */
	public static boolean create(Context context, ViewGroup rootView, final Field field, int currentIndex) {
		MenuButton menuButton = new MenuButton(context, field);

		UIFactory.Helpers.addToRootView(menuButton, rootView, currentIndex);

		// Only ConstraintLayout parents get the shared field layout params; other parents keep the
		// LinearLayout params set by applyLayoutParams.
		if (rootView instanceof ConstraintLayout) {
			UIFactory.Helpers.applyFieldLayoutParams(context, field);
		}
		return true;
	}

	/**
	 * Constructor
	 *
	 * @param field Everything we need to know about this field can be gotten from here.
	 */
	public MenuButton(Context context, final Field field) {
		super(context);
		this.context = context;
		this.field = field;
		field.view = this;
		// Resolved once and reused by setLeftBar and setIcon, so it must be set before they run.
		fieldColor = ColorUtils.colorForColorString(context, field.color);

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		applyLayoutParams();

		setBackgroundResource(R.drawable.gardafen_menu_button);

		// setLeftBar and setIcon read fieldColor, and setLabel reads iconViewId set by setIcon, so
		// these calls must stay in this order.
		setLeftBar();
		setIcon();
		setLabel();
		setNewMessageIndicator();

		// Every button gets a top separator, and only a field with TDFieldOptionIsLast also gets a
		// bottom one. A stacked menu therefore draws one line between neighbours and closes off
		// the last entry.
		addView(getSeparatorView(ALIGN_PARENT_TOP));

		if (field.params.contains("TDFieldOptionIsLast")) {
			addView(getSeparatorView(ALIGN_PARENT_BOTTOM));
		}

		setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A field with no listener makes the click do nothing.
				if (field.clickActionListener != null) {
					field.clickActionListener.onFieldClicked(field);
				}
			}
		});

		AccessibilityUtils.defineAsButtonForAccessibility(this);
	}

	private void setNewMessageIndicator() {
		// Without this param newMessageIndicator stays null, so getNewMessageIndicator returns
		// null and the accessibility text leaves out any unread count.
		if (!field.params.contains("TDFieldOptionNewMessageIndicator")) {
			return;
		}

		newMessageIndicator = new FormTextLabelTextView(context);

		int indicatorDimension = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_new_message_indicator_size);

		// A square badge of the indicator size, pinned to the right edge and centered vertically.
		LayoutParams indicatorLayoutParams = new LayoutParams(indicatorDimension, indicatorDimension);
		indicatorLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		indicatorLayoutParams.addRule(CENTER_VERTICAL);
		indicatorLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_text_view_bottom_padding);
		newMessageIndicator.setLayoutParams(indicatorLayoutParams);

		newMessageIndicator.setBackgroundResource(R.drawable.gardafen_textview_circle_design);

		// Starts hidden; its text and visibility are set from outside through
		// getNewMessageIndicator.
		newMessageIndicator.setVisibility(View.GONE);

		newMessageIndicator.setGravity(Gravity.CENTER);

		addView(newMessageIndicator);
	}

	public FormTextLabelTextView getNewMessageIndicator() {
		return newMessageIndicator;
	}

	private void setIcon() {
		int iconResourceId = Misc.getImageResourceId(context, field.image);

		// A zero id leaves icon null and iconViewId at -1, so setLabel falls back to the plain
		// left padding.
		if (iconResourceId == 0) {
			return;
		}

		icon = new ImageView(context);
		icon.setImageResource(iconResourceId);
		icon.setColorFilter(fieldColor);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		// The icon is a 25 dp square: at density 2.0 it is 50 px.
		int size = Math.round(25.0f * density);

		LayoutParams iconLayoutParams = new LayoutParams(size, size);
		iconLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
		iconLayoutParams.addRule(ALIGN_PARENT_LEFT);
		iconLayoutParams.addRule(CENTER_VERTICAL);

		icon.setLayoutParams(iconLayoutParams);

		// The generated id is what the label's RIGHT_OF rule refers to.
		iconViewId = View.generateViewId();
		icon.setId(iconViewId);

		addView(icon);
	}

	/**
	 * placement is a RelativeLayout rule such as ALIGN_PARENT_TOP. The line is inset on both sides
	 * by the menu button padding and is as thick as the general separator dimension.
	 */
	private View getSeparatorView(int placement) {
		View separatorView = new View(context);
		separatorView.setBackgroundColor(getResources().getColor(R.color.menu_separator));
		final int separatorHeight = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
		LayoutParams separatorLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
		separatorLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
		separatorLayoutParams.rightMargin = separatorLayoutParams.leftMargin;
		separatorLayoutParams.addRule(placement);
		separatorView.setLayoutParams(separatorLayoutParams);

		return separatorView;
	}

	private void setLabel() {
		label = new TextView(context);

		if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
			label.setText(field.title.toUpperCase());
		} else {
			label.setText(field.title);
		}

		// setTextSize works on label, so it can only run after label is created above.
		setTextSize();

		label.setTextColor(Color.BLACK);

		LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(CENTER_VERTICAL);

		// With an icon, the label sits 12 dp to its right (24 px at density 2.0). Without one, it
		// takes the same left padding the icon would have used.
		if (iconViewId != -1) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float density = metrics.density;
			textLayoutParams.leftMargin = Math.round(12.0f * density);
			textLayoutParams.addRule(RIGHT_OF, iconViewId);
		} else {
			textLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
		}

		label.setLayoutParams(textLayoutParams);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			label.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
		}

		addView(label);
	}

	private void setTextSize() {
		TDFont.setFont(label, TDFonts.callToActionButtonFont());
	}

	private void setLeftBar() {
		leftBar = new View(context);
		// Full height minus one separator thickness at top and bottom, so the bar stays clear of
		// the separator lines.
		LayoutParams leftBarParams = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_bar_width), ViewGroup.LayoutParams.MATCH_PARENT);
		leftBarParams.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
		leftBarParams.bottomMargin = leftBarParams.topMargin;
		leftBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftBar.setLayoutParams(leftBarParams);
		leftBar.setBackgroundColor(fieldColor);

		// Hidden until setActive(true); sendAccessibilityEvent reads this visibility as the
		// selected state.
		leftBar.setVisibility(View.INVISIBLE);

		addView(leftBar);
	}

	public void conditionalFieldAction() {
	}

	public int getBottomMargin() {
		return 0;
	}

	public Object getFieldValue() {
		return null;
	}

	public void setFieldValue(Object fieldValue) {
	}

	public void onConfigurationChanged() {
		// Reapplies the font and recomputes height and margins from resources, since dimension
		// values can change with the configuration.
		setTextSize();
		applyLayoutParams();
	}

	private void applyLayoutParams() {
		layoutParams.height = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_height);
		// Padding is in dp and scaled by ApiInstance.density, while field.topMargin is added to
		// the top unscaled. Example: padding.top 4 at density 2.0 with topMargin 10 gives an 18 px
		// top margin.
		layoutParams.setMargins(Math.round(field.padding.left * ApiInstance.density),
				Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
				Math.round(field.padding.right * ApiInstance.density),
				Math.round(field.padding.bottom * ApiInstance.density));

		setLayoutParams(layoutParams);
	}

	public Field getField() {
		return field;
	}

	/**
	 * <p>
	 * Unhighlights / highlights this button.
	 * </p>
	 *
	 * @param active Whether this button should be highlighted or not.
	 */
	public void setActive(boolean active) {
		leftBar.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
	}

	/*
        Overridden so that when Talkback focuses this view it announces the title, the selection
        state and the unread message count instead of the default event.
     */
	@Override
	public void sendAccessibilityEvent(int eventType) {
		// Only a focus event with Talkback on and outside automated testing is replaced by a
		// custom announcement; every other event goes to the default handling.
		if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
			if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
				String title = field.title.toUpperCase();

				String unreadCountDescription = "";
				// An unread phrase is added only when the badge exists and its content description
				// contains "unread".
				if (newMessageIndicator != null &&
						newMessageIndicator.getContentDescription() != null &&
						newMessageIndicator.getContentDescription().toString().contains("unread")) {
					int unreadMessageCount = -1;
					try {
						// Badge text that is not a whole number leaves the count at -1, which
						// selects the generic "New messages." phrase.
						unreadMessageCount = Integer.parseInt(newMessageIndicator.getText().toString());
					} catch (NumberFormatException e) {
					}

					if (unreadMessageCount != -1) {
						// Any parsed count below 2 uses the singular phrase; a count of 5 gives "5
						// unread messages.".
						if (unreadMessageCount < 2) {
							unreadCountDescription = "\n" + ApiInstance.activityHelper.getLocalizedString("1 unread message.") + " ";
						} else {
							unreadCountDescription = "\n" + ApiInstance.activityHelper.getLocalizedString("%s unread messages.", unreadMessageCount) + " ";
						}
					} else {
						unreadCountDescription = "\n" + ApiInstance.activityHelper.getLocalizedString("New messages.") + " ";
					}
				}

				// A visible left bar marks this button as the selected one, so the message adds
				// "Selected." and asks the user to return rather than activate.
				String message = leftBar.getVisibility() == VISIBLE ?
						ApiInstance.activityHelper.getLocalizedString("%s button.", title) + " " + ApiInstance.activityHelper.getLocalizedString("Selected.") + " " + unreadCountDescription + ApiInstance.activityHelper.getLocalizedString("Double tap to return.") :
						ApiInstance.activityHelper.getLocalizedString("%s button.", title) + " " + unreadCountDescription + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");

				announceForAccessibility(message);
			}
		} else {
			super.sendAccessibilityEvent(eventType);
		}
	}
}
