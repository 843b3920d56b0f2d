/*
 * Shows a form row with a title on the left and a Switch on the right. The switch is tied to the
 * options named "Y" and "N". Its look is restyled by writing private Switch fields through
 * reflection; reflection failures are caught and do not stop construction. Every checked change
 * writes the state back to `field.options` and `field.text`, announces it, and then forwards it to
 * an optional external listener. The constructor attaches the internal listener before setting the
 * initial state, so an initially checked switch also runs that write-back.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithSwitchAccessibilityDelegate;

@SuppressLint("ViewConstructor")
public final class FormCellWithSwitch extends FormCellBase
{
	// C O N S T A N T S
	public static String TYPE = "cellWithSwitch";

	// P R I V A T E   M E M B E R   V A R I A B L E S
	private Switch aSwitch;
	private CompoundButton.OnCheckedChangeListener listener;

	// C O N S T R U C T O R S   A N D   D E S T R U C T O R S
	public static boolean create(MainActivity mainAct, ViewGroup root, Field field, int newPosition)
	{
		FormCellWithSwitch view = new FormCellWithSwitch(mainAct, field);
		UIFactory.Helpers helpers = UIFactory.Helpers;
		helpers.addToRootView(view, root, newPosition);

		if (root instanceof ConstraintLayout) {
			helpers.applyFieldLayoutParams(mainAct, field);
		}

		return true;
	}

	public FormCellWithSwitch(final MainActivity mainAct, final Field field)
	{
		super(mainAct, field);

		setLayoutParams();

		addTitleLabel();

		if (!field.title.isEmpty())
		{
			updateTitleLabel();
			// A later `setLabelFor` call replaces this one unless automated testing is on.
			setLabelFor(titleLabel.getId());
		}

		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

		aSwitch = new Switch(mainAct);
		aSwitch.setId(R.id.cell_check_switch);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(CENTER_VERTICAL);
		aSwitch.setLayoutParams(params);
		aSwitch.setTextOff("");
		aSwitch.setTextOn("");
		// The switch gets 12dp of right padding.
		aSwitch.setPadding(0, 0, Math.round(12 * density), 0);
		aSwitch.setTextColor(Color.WHITE);
		TDFont.setFont(aSwitch, TDFonts.fieldBodyFont());

		// On release, snap the switch to the side its thumb is closest to
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			// Before API 28, on release the private thumb position decides the state: for example,
			// 0.3 unchecks and 0.7 checks. `userInteractionEnabled` is cleared and then restored
			// 200ms later even if reflection fails. Returning false lets the Switch still handle
			// the touch itself.
			aSwitch.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_UP:
							ApiInstance.userInteractionEnabled = false;
							try {
								java.lang.reflect.Field mThumbPositionfield = aSwitch.getClass().getDeclaredField("mThumbPosition");
								mThumbPositionfield.setAccessible(true);
								float thumbPos = mThumbPositionfield.getFloat(aSwitch);
								if (thumbPos < 0.5) {
									Switch s = (Switch) v;
									s.setChecked(false);
								} else {
									Switch s = (Switch) v;
									s.setChecked(true);
								}
							} catch (NoSuchFieldException | IllegalAccessException e) {

							}
							mainAct.getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									ApiInstance.userInteractionEnabled = true;
								}
							}, 200);
							break;
					}
					return false;
				}
			});
		}

		// One missing field aborts the rest of this block. If `mThumbDrawable` is absent, for
		// instance, the track and minimum width keep their defaults.
		try {
			java.lang.reflect.Field mThumbDrawablefield = aSwitch.getClass().getDeclaredField("mThumbDrawable");
			mThumbDrawablefield.setAccessible(true);

			java.lang.reflect.Field mTrackDrawablefield, mSwitchMinWidthfield;

			String color = "green";
			// The screen's bar color picks the thumb style, and absent, empty or unknown values
			// fall back to green.
			if ((field.screen != null) && (field.screen.barColor != null) && !field.screen.barColor.isEmpty())
			{
				color = field.screen.barColor;
			}

			switch (color)
			{
				case "primary":
				{
					Drawable d = getResources().getDrawable(R.drawable.td_toggle_switch_white);
					// For "primary", the white drawable is tinted with the resolved color using
					// SRC_ATOP.
					d.setColorFilter(ColorUtils.colorForColorString(mainAct, color), PorterDuff.Mode.SRC_ATOP);
					mThumbDrawablefield.set(aSwitch, d);
				}
				break;

				case "purple":
				{
					mThumbDrawablefield.set(aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_purple));
				}
				break;

				case "lightBlue":
				{
					mThumbDrawablefield.set(aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_light_blue));
				}
				break;

				default: // green
				{
					mThumbDrawablefield.set(aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_green));
				}
				break;
			}

			// replace the track drawable
			mTrackDrawablefield = aSwitch.getClass().getDeclaredField("mTrackDrawable");
			mTrackDrawablefield.setAccessible(true);
			mTrackDrawablefield.set(aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_track));

			// set the min width so the track is very short
			mSwitchMinWidthfield = aSwitch.getClass().getDeclaredField("mSwitchMinWidth");
			mSwitchMinWidthfield.setAccessible(true);
			mSwitchMinWidthfield.set(aSwitch, 30); // pixels
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Scaling enlarges the drawn switch without changing its measured layout size.
		aSwitch.setScaleX(1.2f);
		aSwitch.setScaleY(1.2f);
		aSwitch.setFocusable(false);
		titleLabel.setFocusable(false);
		addView(aSwitch);

		// During automated testing, the switch stays separately accessible and the row has no
		// click handler.
		if (!ApiInstance.isAutomatedTesting)
		{
			// Remove focusable from switch and make it part of cell
			aSwitch.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

			setLabelFor(aSwitch.getId());

			setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A tap on the row goes through `performClick`, so it triggers the same
					// checked-change path as a direct toggle.
					aSwitch.performClick();
				}
			});
		}

		aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				String value = isChecked ? "Y" : "N";
				for (FieldOption option: field.options)
				{
					// Every option gets the same flag, true when checked, and `field.text` becomes
					// the literal "Y" or "N".
					option.selected = isChecked ? true : false;
				}
				field.text = value;

				ActivityHelper helper = ApiInstance.activityHelper;
				FormCellWithSwitch.this.announceForAccessibility((isChecked ? helper.getLocalizedString("selected", new Object[0]) : helper.getLocalizedString("not selected", new Object[0])));
				// The external listener runs last, after the field has been updated. It is null
				// during construction.
				if (listener != null)
				{
					listener.onCheckedChanged(buttonView, isChecked);
				}
			}
		});

		for (FieldOption option: field.options)
		{
			// The switch starts checked only if the option named "Y" has a value equal to
			// `field.text`. Otherwise it stays unchecked and no change event fires.
			if (option.value.equals(field.text) && option.name.equals("Y"))
			{
				aSwitch.setChecked(true);
				break;
			}
		}

		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams)titleLabel.getLayoutParams();
		// The title is constrained to end left of the switch so that they do not overlap.
		frame.addRule(LEFT_OF, aSwitch.getId());
		frame.addRule(ALIGN_PARENT_LEFT);

		addTopBorder();
		addBottomBorder();

		ViewCompat.setAccessibilityDelegate(this, new FormCellWithSwitchAccessibilityDelegate(this, titleLabel, aSwitch));
	}

	// P U B L I C   M E T H O D S
	public void setChecked(boolean checked)
	{
		aSwitch.setChecked(checked);
	}

	public boolean isChecked()
	{
		return aSwitch.isChecked();
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener li)
	{
		// Only one listener is stored, and each call replaces the previous one.
		listener = li;
	}

	public CompoundButton.OnCheckedChangeListener getCheckedChangeListener()
	{
		return listener;
	}

	// P R I V A T E   M E T H O D S
	private void updateTitleLabel()
	{
		if (titleLabel == null)
		{
			return;
		}

		int start = 0;
		SpannableStringBuilder span = new SpannableStringBuilder(field.title);
		span.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleLabel.setText(span);
	}

    // O V E R R I D E   M E T H O D S
    public boolean isOn()
    {
        return aSwitch.isChecked();
    }

    @Override
    public String getFieldValue()
	{
		// Maps the switch state to the option of that name and returns its value, or "" if no such
		// option exists.
		String state = isOn() ? "Y" : "N";
		for (FieldOption option: field.options)
		{
			if (option.name.equals(state))
			{
				return option.value;
			}
		}
        return "";
    }

    @Override
    public void setFieldValue(Object f)
	{
		// Non-String input is ignored. The option is matched by value, so `setChecked` may fire
		// the change listener, which rewrites every option. The matched option's flag and
		// `field.text`, set to the option name, are then applied on top.
		if ( !(f instanceof String))
		{
			return;
		}

		for (FieldOption option: field.options)
		{
			if (option.value.equals(f))
			{
				boolean state = option.name.equals("Y");
				aSwitch.setChecked(state);
				option.selected = state;
				field.text = option.name;
				break;
			}
		}
    }

    @Override
    public void conditionalFieldAction()
    {
		
	}
}
