/*
 * Draws a row of four PIN dots, each an outline ring plus a fill whose opacity shows whether that
 * digit has been entered. Callers drive the dot state: fillInCirclesFromBegining animates one dot
 * growing to the active size while its fill fades in, then shrinking back, and clearCircle or
 * clearCircles empty dots again. The dot sizes set in the constructor or in setSizeXL and
 * setSizeNormal feed both the measured size and the drawing positions in onDraw. When TalkBack is
 * on, the content description reports entry progress read from the PinScreenViewController.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;

import java.util.ArrayList;

public final class PinInputIcons extends View
{
	/**
	 * Durations in milliseconds for the grow phase and the following shrink phase of
	 * fillInCirclesFromBegining.
	 */
	public static final int ANIM_DURATION_GROW = 75;
    public static final int ANIM_DURATION_SHRINK = 150;

	/**
	 * The active size is 1.8 times the passive size, e.g. passive 10 px gives active round(18.0) =
	 * 18 px; each dot slot is sized for the active size so the grow animation is never clipped.
	 */
	private int dotSizeActive, dotSizePassive;
	private int dotSpace;
	private float dotStroke;

	private Paint fillPaint = new Paint();
	private Paint donutPaint = new Paint();
	
	private ArrayList<Circle> circles = new ArrayList<>();

	private Context context;
	private PinScreenViewController controller;

	/**
	 * Per-dot state read by onDraw: radius is animated between the passive and active half-sizes,
	 * and alpha (0 to 1) sets the fill opacity.
	 */
	private class Circle
	{
		public Circle(float radius)
		{
			this.radius = radius;
		}

		ValueAnimator anim;
		float alpha;
		float radius;
	}
	
	public PinInputIcons(Context context, int color, PinScreenViewController controllerTmp)
	{
		super(context);
		this.context = context;
		controller = controllerTmp;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        setLayoutParams(layoutParams);

		dotSizePassive = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size);
		dotSizeActive = Math.round(dotSizePassive * 1.8f);
		dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space);

		// Dots start at half the passive size with alpha 0, so they begin as empty rings.
		float startRadius = (dotSizePassive / 2f);

		fillPaint.setAntiAlias(true);
		fillPaint.setColor(color);

		donutPaint.setAntiAlias(true);
		donutPaint.setStyle(Paint.Style.STROKE);
		dotStroke = context.getResources().getDimension(R.dimen.gardafen_general_separator);
		donutPaint.setStrokeWidth(dotStroke);
		donutPaint.setColor(color);

		for (int i = 0; i < 4; ++i)
			circles.add(new Circle(startRadius));

		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
	}
	
	public void setSizeXL()
	{
		// Recomputes the sizes from the XL dimensions and updates the measured size at once, then
		// resets each of the four radii to the new passive half-size.
		dotSizePassive = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size_xl);
		dotSizeActive = Math.round(dotSizePassive * 1.8f);
		dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space_xl);

		setViewDimension();

		float startRadius = (dotSizePassive / 2f);
		for (int i = 0; i < 4; ++i)
		{
			circles.get(i).radius = startRadius;
		}
	}

	public void setSizeNormal()
	{
		// Mirror of setSizeXL using the normal dimensions.
		dotSizePassive = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size);
		dotSizeActive = Math.round(dotSizePassive * 1.8f);
		dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space);

		setViewDimension();

		float startRadius = (dotSizePassive / 2f);
		for (int i = 0; i < 4; ++i)
		{
			circles.get(i).radius = startRadius;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setViewDimension();
	}

	private void setViewDimension()
	{
		// Width is four active-size slots, three gaps and the stroke on both sides; e.g. active
		// 18, space 8, stroke 2 gives 4*18 + 3*8 + 4 = 100 by 18 + 4 = 22.
		setMeasuredDimension(
				circles.size() * dotSizeActive + (circles.size() - 1) * dotSpace + Math.round(dotStroke * 2),
				dotSizeActive + Math.round(dotStroke * 2));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		for (int i = 0; i < circles.size(); i++)
		{
			Circle circle = circles.get(i);
			// Centre of dot i, e.g. space 8, active 18, i = 2 gives 26*2 + 9 = 61; every dot is
			// vertically centred in the active height.
			float xPos = (dotSpace + dotSizeActive) * i + dotSizeActive / 2f;
			// The ring radius is reduced by half the stroke so the stroke's outer edge lands on
			// circle.radius.
			canvas.drawCircle(xPos, dotSizeActive / 2f, circle.radius - dotStroke / 2f, donutPaint);
			// The fill paint is shared, so its alpha is reset for each dot, mapping 0..1 to
			// 0..255.
			fillPaint.setAlpha(Math.round(circle.alpha * 255f));
			canvas.drawCircle(xPos, dotSizeActive / 2f, circle.radius, fillPaint);
		}
	}
	
	/**
	 * @param indexToClear Circles before this index stay filled in; the rest
	 *                     are cleared.
	 */
	public void clearCircle(int indexToClear)
	{
		for (int i = 0; i < circles.size(); ++i)
		{
			Circle circle = circles.get(i);
			// Cancelling first stops an animator from overwriting the values set below; a
			// cancelled grow animation also resets its radius to passive through its cancel
			// listener.
			if (circle.anim != null && circle.anim.isRunning())
				circle.anim.cancel();
			// E.g. indexToClear 2 leaves dots 0 and 1 filled and resets dots 2 and 3 to passive,
			// empty rings.
			if (i < indexToClear) {
                circle.alpha = 1;
            }
			else
			{
				circle.radius = dotSizePassive / 2f;
				circle.alpha = 0;
			}
		}

		invalidate();
	}

	/**
	 * Set the alpha to 0, keep the original radius.
	 */
	public void clearCircles()
	{
		for (Circle circle : circles)
		{
			// Only alpha changes; running animations keep going.
			circle.alpha = 0;
		}

		invalidate();
	}

	public void fillInCirclesFromBegining(int index)
	{
		// index must be 0 to 3, or ArrayList.get throws.
		final Circle c = circles.get(index);
		// Stops an earlier animation on this dot so that two animators never write the same
		// circle.
		if (c.anim != null && c.anim.isRunning())
			c.anim.cancel();
		// Grow phase: the radius goes from passive to active half-size in 75 ms while alpha
		// follows the animated fraction, so the fill fades in from 0 to 1.
		c.anim = ValueAnimator.ofFloat(dotSizePassive / 2f, dotSizeActive / 2f);
		c.anim.setDuration(ANIM_DURATION_GROW);
		
		c.anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				c.radius = (float) animation.getAnimatedValue();
				c.alpha = animation.getAnimatedFraction();
				invalidate();
			}
		});
		
		c.anim.start();

		// The end and cancel callbacks arrive after start, so attaching the listener after start
		// still receives them.
		c.anim.addListener(new Animator.AnimatorListener()
		{
			// Animator.cancel calls onAnimationCancel and then onAnimationEnd, so this flag keeps
			// a cancelled grow from starting the shrink phase.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation)
			{
				cancelled = true;
				// Puts a cancelled dot back to the passive size instead of leaving it enlarged;
				// alpha is left as the animation had it.
				c.radius = dotSizePassive / 2f;
				invalidate();
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (cancelled)
					return;
				// Shrink phase back to the passive size over 150 ms; alpha is not touched, so the
				// dot stays filled at the value the grow phase reached. Replacing c.anim lets a
				// later cancel target this animator.
				c.anim = ValueAnimator.ofFloat(dotSizeActive / 2f, dotSizePassive / 2f);
				c.anim.setDuration(ANIM_DURATION_SHRINK);
				c.anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						c.radius = (float) animation.getAnimatedValue();
						invalidate();
					}
				});
				c.anim.start();
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationStart(Animator animation)
			{
			}
		});

	}

	@SuppressLint("GetContentDescriptionOverride")
	@Override
	public CharSequence getContentDescription()
	{
		// With automated testing on or TalkBack off, the view's normal description is used.
		if (ApiInstance.isAutomatedTesting || !ApiInstance.isTalkbackEnabled())
		{
			return super.getContentDescription();
		}

		// A PIN length of 1 to 3 reports PIN progress. A length of 4 or more reports confirmation
		// progress until that reaches 4, e.g. PIN 4 and confirmation 2 gives the confirmation
		// message with 2. A PIN length of 0 falls through to the plain label.
		if(controller.getPinNumberLength() > 0 && controller.getPinNumberLength() < 4)
		{			
			return ApiInstance.activityHelper.getLocalizedString("Pin field, %s of 4 values entered", controller.getPinNumberLength());
		}
		else if(controller.getPinNumberLength() > 3 && controller.getPinConfirmationNumberLength() < 4)
		{
			return ApiInstance.activityHelper.getLocalizedString("Pin confirmation field, %s of 4 values entered", controller.getPinConfirmationNumberLength());
		}
		else
		{
			return ApiInstance.activityHelper.getLocalizedString("Pin field");
		}
	}
}
