/*
 * Builds a horizontal row of equal-width text segments, one per field option. The selected segment
 * is coloured from the field's colour and the rest gray. A tap recolours the row, records that
 * option and notifies the listener, and getFieldValue returns the recorded option's value.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class SegmentedControlField extends LinearLayout implements FieldValueHandler
{
	private Field field;
	
	private SelectionChangeListener listener;
	
	private Context context;

	public interface SelectionChangeListener
	{
		public void onSelected();
	}
	
	private FieldOption selectedOption;
	
	public static String TYPE = "segmentControlField";

	
	public static boolean create(Context context, ViewGroup view, Field field, int insertPos)
	{
		// Builds the view, inserts it at insertPos and applies field layout params when the parent
		// is a ConstraintLayout; it returns true in every case.
		SegmentedControlField f = new SegmentedControlField(context, field);
		UIFactory.Helpers.addToRootView(f, view, insertPos);
		if(view instanceof ConstraintLayout)
		{
			UIFactory.Helpers.applyFieldLayoutParams(context, field);
		}
		return true;
	}
	

	public SegmentedControlField(Context context, Field fieldResource)
	{
		super(context);
		field = fieldResource;
		this.context = context;

		// set a reference of this view within the field
		field.view = this;

		float scale = getResources().getDisplayMetrics().density;
		// A 10 dp top margin in pixels, e.g. density 2 gives 20.
		field.topMargin = Math.round(10 * scale);
		int marginWidth = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
		if (field.isFooter())
			marginWidth = 0;
		// The weight sum equals the option count and each segment has weight 1, so e.g. three
		// options on 300 px get 100 px each.
		setWeightSum(field.options.size());
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(30 * scale));
		// Padding values are in dp and scaled by density; the top margin also adds
		// field.topMargin.
		ll.setMargins(marginWidth, Math.round(field.padding.top * scale) + field.topMargin, marginWidth, Math.round(field.padding.bottom * scale));
		
		setLayoutParams(ll);
		
		for (int i = 0; i < field.options.size(); ++i)
		{
			// Final copy of the index, captured by the click listener.
			final int option = i;
			FieldOption opt = field.options.get(option);
			TextView btn = new TextView(context);
			LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			btnLp.weight = 1;
			btn.setLayoutParams(btnLp);
			btn.setGravity(Gravity.CENTER);
			setTextSize(btn);
			btn.setTextColor(Color.WHITE);
			btn.setText(opt.text);
			btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selectSegment(option);
				}
			});
			// If several options are marked selected, the last one becomes selectedOption, though
			// each is coloured as selected.
			if (opt.selected)
				selectedOption = opt;
			
			setBackgroundColor(btn, opt.selected);
			addView(btn);
		}
	}
	
	private void setTextSize(TextView v)
	{
		TDFont font = TDFonts.callToActionButtonFont();
		TDFont.setFont(v, font);
	}
	
	private void setBackgroundColor(View v, boolean isSelected)
	{
		int grayColor = getResources().getColor(R.color.secondaryGrayColor);
		// Selected segments parse field.color; the others use the secondary gray.
		ColorUtils.setButtonBackground(v, isSelected ? ColorUtils.colorForColorString(context, field.color) : grayColor, false);
	}
	
	private void selectSegment(int position)
	{
		// Children are recoloured by index, which matches option order because the constructor
		// adds one child per option in order.
		for (int i = 0; i < getChildCount(); ++i)
		{
			setBackgroundColor(getChildAt(i), i == position);
		}
		selectedOption = field.options.get(position);
		if (listener != null)
			listener.onSelected();
	}
	
	public void setOnSelectionChangeListener(SelectionChangeListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public String getFieldValue() 
	{
		// Null until an option is marked selected or tapped.
		if (selectedOption == null)
			return null;
		
		return selectedOption.value;
	}
	
	@Override
	public void setFieldValue(Object value)
	{
	}

	@Override
	public void conditionalFieldAction()
	{

	}
	
	@Override
	public int getBottomMargin()
	{
		return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
	}
	
	@Override
	public Field getField()
	{
		return field;
	}
	
	@Override
	public void onConfigurationChanged()
	{
		// Reapplies the font to each text segment after a configuration change.
		for (int i = 0; i < getChildCount(); ++i)
		{
			View v = getChildAt(i);
			if (!(v instanceof TextView))
				continue;
			
			setTextSize((TextView) v);
		}
	}
}
