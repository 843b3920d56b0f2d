/*
 * Shows a form row with an uppercased title, an optional subtitle below it, and a dot on the right
 * that marks whether the entry is active. The constructor derives `isActive` from the options and
 * then builds the label, dot and accessibility delegate. Tapping the row opens an options dialog
 * with two radio buttons. The chosen button sets `isActive` and flips the "Y"/"N" option flags,
 * which `getFieldValue` later reads. `isActive` drives the dot, the title's alpha and whether
 * medicine entries may be edited.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithSubtitleAccessibilityDelegate;

@SuppressLint("ViewConstructor")
public final class FormCellWithSubtitle extends FormCellBase
{
	// C O N S T A N T S
	public static String TYPE = "cellWithSubtitle";

	// P R I V A T E   M E M B E R   V A R I A B L E S
	private ImageView greenDot;
	private boolean isActive = true;
	private final FormCellWithSubtitleAccessibilityDelegate accessibilityDelegate;

	// C O N S T R U C T O R S   A N D   D E S T R U C T O R S
	public static boolean create(MainActivity mainAct, ViewGroup root, Field field, int newPosition)
	{
		// Builds the cell, inserts it into `root` at `newPosition`, and applies extra layout
		// params only for ConstraintLayout parents; it returns true on every path.
		FormCellWithSubtitle view = new FormCellWithSubtitle(mainAct, field);
		UIFactory.Helpers helpers = UIFactory.Helpers;
		helpers.addToRootView(view, root, newPosition);

		if (root instanceof ConstraintLayout) {
			helpers.applyFieldLayoutParams(mainAct, field);
		}

		return true;
	}

	public FormCellWithSubtitle(final MainActivity mainAct, final Field field)
	{
		super(mainAct, field);

		for (FieldOption option: field.options)
		{
			// The cell starts inactive if any option with value "N" is selected. Here the match is
			// on `value`, while the dialog handlers match on `name`.
			if (option.value.equals("N") && option.selected)
			{
				// This runs before `accessibilityDelegate` is assigned, which is why `setActive`
				// null-checks the delegate.
				setActive(false);
			}
		}

		setLayoutParams();

		addTitleLabel();
		updateTitleLabel();

		greenDot = new ImageView(mainAct);
		int greenDotDiameter = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_dot_size);
		LayoutParams params = new LayoutParams(greenDotDiameter, greenDotDiameter);
		// The right margin equals the diameter, so the dot sits one dot-width in from the right
		// edge.
		params.rightMargin = greenDotDiameter;
		params.addRule(CENTER_VERTICAL);
		params.addRule(ALIGN_PARENT_RIGHT);
		greenDot.setLayoutParams(params);
		addView(greenDot);
		updateGreenDot();

		addTopBorder();
		addBottomBorder();

		setOnClickListener(v ->
		{
			if (!isEditStatusEnabled())
			{
				return;
			}
			editStatus();
		});

		// The delegate receives the edit-enabled flag as it stands at construction time. After
		// that it is refreshed only through `setActive`.
		accessibilityDelegate = new FormCellWithSubtitleAccessibilityDelegate(this, titleLabel, isEditStatusEnabled());
		accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
		ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
	}

	// O V E R R I D E   M E T H O D S
	@Override
	public Object getFieldValue()
	{
		// A treatment field with an action returns the action data. If the action is null, it
		// falls through to the option scan. If no option is selected, the result is "Y".
		if (field.params.contains("TDFieldOptionIsTreatment"))
		{
			if (field.action != null)
			{
				return field.action.data;
			}
		}
		for (FieldOption option: field.options)
		{
			if (option.selected)
			{
				return option.value;
			}
		}
		return "Y";
	}

	@Override
	public void setFieldValue(Object option) {

	}

	@Override
	public void conditionalFieldAction() {

	}

	// P R I V A T E   M E T H O D S
	private void setActive(boolean active)
	{
		isActive = active;
		if (accessibilityDelegate != null) {
			accessibilityDelegate.setShouldAnnounceActionDescription(isEditStatusEnabled());
		}
	}

	private boolean isEditStatusEnabled()
	{
		// Editing is blocked only for inactive medicine entries. For example, `isActive` false
		// plus "TDFieldOptionIsMedicine" gives false, and every other combination gives true.
		return isActive || !field.params.contains("TDFieldOptionIsMedicine");
	}

	private String getCurrentSelectedOption()
	{
		// This defaults to the localized "Unknown status". If several options are selected, the
		// last one's text wins.
		String selected = ApiInstance.activityHelper.getLocalizedString("Unknown status");

		for (FieldOption option: field.options)
		{
			if (option.selected)
				selected = option.text;
		}

		return selected;
	}

	private void updateGreenDot()
	{
		if (isActive && !field.title.isEmpty())
		{
			greenDot.setImageResource(R.drawable.gardafen_circle_green);
		}
		else
		{
			greenDot.setImageResource(android.R.color.transparent);
		}
	}

	private void updateTitleLabel()
	{
		if (titleLabel == null)
		{
			return;
		}

	    SpannableStringBuilder span = new SpannableStringBuilder(field.title.toUpperCase());
		span.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	    if (!field.text.isEmpty())
        {
            int start = span.length();
            String subtitle = "\n" + field.text;
            // A start of 0 means the title is empty, so the newline is dropped and the subtitle
            // starts at offset 0. For example, with title "" and text "Rash", the span "Rash"
            // covers 0..4.
            if (start == 0)
            {
                subtitle = subtitle.replace("\n", "");
            }
            span.append(subtitle);
            span.setSpan(new CustomTypefaceSpan(TDFonts.formCellSubtitleFont().getTypeface()), start, start + subtitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // This assumes the cell's layout params are `LinearLayout.LayoutParams`; other types
            // throw ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getLayoutParams();
            if (field.title.isEmpty())
			{
				// Subtitle-only rows get a fixed 40dp height, and titled rows wrap their content.
				layoutParams.height = Math.round(40 * density);
			}
            else
			{
				layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
        }

		if (isActive && !field.title.isEmpty())
		{
			titleLabel.setAlpha(1);
		}
		else
		{
			titleLabel.setAlpha(0.5f);
		}
        // The base font is applied to the whole label, and the spans set above override it per
        // range.
        TDFont.setFont(titleLabel, TDFonts.formCellSubtitleFont());
	    titleLabel.setText(span);
	}

	private void editStatus()
	{
		// There is no dialog for untitled rows. Any option not named "Y" overwrites
		// `pastOptionText`, so the last such option wins.
		if (field.title.isEmpty())
		{
			return;
		}

		String activeOptionText = "";
		String pastOptionText = "";
		for (FieldOption option: field.options)
		{
			if (option.name.equals("Y"))
			{
				activeOptionText = option.text;
			}
			else
			{
				pastOptionText = option.text;
			}
		}

		if (activeOptionText.isEmpty() || pastOptionText.isEmpty())
		{
			return;
		}

		// The dialog is shown first, so its views exist before the `findViewById` lookups.
		final Dialog optionsDialog = mainAct.createOptionsDialog();
		optionsDialog.show();

		{
			TextView title = optionsDialog.findViewById(R.id.dialog_title);
			title.setText(editStatusTitle());
		}

		{
			TextView superTitleTextView = (TextView)optionsDialog.findViewById(R.id.dialog_super_title);
			String superTitle = editStatusSuperTitle();

			// The super title appears only for allergy or medicine fields, and it is exposed to
			// accessibility as a heading.
			if ((superTitleTextView != null) && (superTitle != null))
			{
				superTitleTextView.setVisibility(VISIBLE);
				superTitleTextView.setText(superTitle);

				ViewCompat.setAccessibilityDelegate(superTitleTextView, new AccessibilityDelegateCompat()
				{
					@Override
					public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
						super.onInitializeAccessibilityNodeInfo(host, info);
						info.setHeading(true);
					}
				});
			}
		}

		TextView cancelButton = (TextView)optionsDialog.findViewById(R.id.dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				mainAct.dismissOptionsDialog();
			}
		});

		String finalActiveOptionText = activeOptionText;
		String finalPastOptionText = pastOptionText;

		RadioGroup radioGroup = (RadioGroup)optionsDialog.findViewById(R.id.dialog_radio_group);

		final RadioButton checkboxPast = Misc.createRadioButton(mainAct);
		checkboxPast.setText(finalPastOptionText);
		checkboxPast.setTextColor(getResources().getColor(R.color.radio_button_red));
		radioGroup.addView(checkboxPast);

		final RadioButton checkboxActive = Misc.createRadioButton(mainAct);
		checkboxActive.setText(finalActiveOptionText);
		checkboxActive.setTextColor(getResources().getColor(R.color.dialog_button_text));
		radioGroup.addView(checkboxActive);

		// With TalkBack on, picking a radio button only reveals OK, and the choice is applied when
		// OK is pressed. Without TalkBack, tapping a radio button applies it at once.
		if (ApiInstance.isTalkbackEnabled())
		{
			final TextView okButton = optionsDialog.findViewById(R.id.dialog_ok);

			radioGroup.setOnCheckedChangeListener((group, checkedId) ->
			{
				if (checkedId != -1)
				{
					okButton.setVisibility(VISIBLE);
				}
				else
				{
					okButton.setVisibility(GONE);
				}
			});

			okButton.setOnClickListener(view ->
			{
				if (checkboxPast.isChecked())
				{
					pastButtonClicked();
				}
				else
				{
					activeButtonClicked();
				}
				mainAct.dismissOptionsDialog();
			});
		}
		else
		{
			checkboxPast.setOnClickListener(view -> pastButtonClicked());
			checkboxActive.setOnClickListener(view -> activeButtonClicked());
		}

		// The current state is pre-checked after the listeners are attached. In TalkBack mode this
		// fires the checked-change listener, so OK is visible immediately. Click listeners do not
		// fire on `setChecked`, so nothing is applied here.
		if (isActive)
		{
			checkboxActive.setChecked(true);
		}
		else
		{
			checkboxPast.setChecked(true);
		}
	}

	/**
	 * Marks the entry inactive, redraws the label and dot, and closes the dialog. It then sets "N"
	 * selected and "Y" unselected; options with other names are left unchanged. Finally it
	 * refreshes the text the delegate announces.
	 */
	private void pastButtonClicked()
	{
		setActive(false);
		updateTitleLabel();
		updateGreenDot();
		mainAct.dismissOptionsDialog();

		for (FieldOption option: field.options)
		{
			if (option.name.equals("Y"))
			{
				option.selected = false;
			}
			if (option.name.equals("N"))
			{
				option.selected = true;
			}
		}

		accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
	}

	/**
	 * Mirrors `pastButtonClicked`: it selects "Y", deselects "N", and redraws and closes in the
	 * same order.
	 */
	private void activeButtonClicked()
	{
		isActive = true;
		updateTitleLabel();
		updateGreenDot();
		mainAct.dismissOptionsDialog();

		for (FieldOption option: field.options)
		{
			if (option.name.equals("Y"))
			{
				option.selected = true;
			}
			if (option.name.equals("N"))
			{
				option.selected = false;
			}
		}

		accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
	}

	private String editStatusSuperTitle()
	{
		// Allergy is checked before medicine. Other fields return null, which leaves the
		// super-title view untouched.
		if (field.params.contains("TDFieldOptionIsAllergy"))
		{
			return ApiInstance.activityHelper.getLocalizedString("Update Allergy");
		}

		if (field.params.contains("TDFieldOptionIsMedicine"))
		{
			return ApiInstance.activityHelper.getLocalizedString("Update Medication");
		}

		return null;
	}

	private String editStatusTitle()
	{
		String title;

		if (field.params.contains("TDFieldOptionIsAllergy"))
		{
			// For allergies, the title gives the name and then "Reaction: " followed by the full
			// subtitle text.
			title = field.title + "\n" + ApiInstance.activityHelper.getLocalizedString("Reaction") + ": " + field.text;
		}
		else
		{
			// For example, text "2 tablets, daily" gives "Quantity: 2 tablets" and "Frequency:
			// daily". Text with fewer than two parts yields an empty title, and any parts beyond
			// the second are ignored.
			String[] components = field.text.split(", ");

			title = "";
			if (components.length > 1)
			{
				title =
						field.title + "\n" +
						ApiInstance.activityHelper.getLocalizedString("Quantity") + ": " + components[0] + "\n" +
						ApiInstance.activityHelper.getLocalizedString("Frequency") + ": " + components[1];
			}
		}

		return title;
	}
}
