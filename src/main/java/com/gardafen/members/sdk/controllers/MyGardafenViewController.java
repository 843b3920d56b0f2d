/*
 * Builds a home screen from stacked child screens. One child may be a top card whose background
 * image drives a blurred title bar, and whose call-to-action button gets a sticky copy that docks
 * into the title bar on scroll. setupScreenWithData sets up the children, then a layout listener
 * builds the blur and companion containers and the shadow button, and computes the scroll
 * thresholds pos0 and pos1 from the laid-out card. On each scroll, onRootViewScrolled compares
 * scrollY with those thresholds and picks one of three bands. Each band moves the shadow button
 * between containers and sets its margins, colors and label offsets, plus the title bar blur
 * level. The bitmap copied from the card background is kept on the activity as imageToBlur and
 * rebuilt when the content width or configuration changes.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.BlurredTitleBarView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.HomeScreenShadingContainer;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.TitleBarMaskingImageView;

import java.util.HashMap;

public final class MyGardafenViewController extends BaseViewController {
	public final static String NAME = "MyGardafenViewController";
	/**
	 * Built in the layout listener and added to this screen's rootView, not to the card. It holds
	 * companionImageView, and the shadow button once scrollY passes pos1, so both stay visible
	 * while the card itself is hidden.
	 */
	public FrameLayout companionContainer;
	
	/**
	 * Created in the layout listener inside blurViewContainer. Redrawn with the current scrollY at
	 * the end of each scroll that reaches the docking logic.
	 */
	private TitleBarMaskingImageView maskingView;
	/**
	 * Created only when the top card has a background image, and given companionImageView as its
	 * companion.
	 */
	private BlurredTitleBarView blurViewBackground;
	private ImageView companionImageView;
	/**
	 * Attached to the top card's root view. It is shifted down by scrollY on each scroll, so it
	 * stays at the top of the visible area while the card scrolls up.
	 */
	private HomeScreenShadingContainer blurViewContainer;

	// Sticky button state variables
	private BaseViewController topCardVC;

	/**
	 * stickyButton is the card's own requestConsultButton view. stickyButtonShadow is a second
	 * button built from the same Field, and it is the one that moves and fades.
	 */
	private CallToActionButton stickyButton;
	private CallToActionButton stickyButtonShadow;
	/**
	 * navBarBlurLevel is the last blur level applied; 0 means none, so the next entry into the
	 * blur zone applies one again.
	 */
	private int stickyButtonColor, navBarBlurLevel, stickyButtonTextColor;
	/**
	 * pos0 is the scrollY where docking starts and pos1 where it ends. All three stay 0 until the
	 * listener runs with a laid-out top card.
	 */
	private float originalTopCardHeight, pos0, pos1;

	@Override
	public void setupScreenWithData(Screen data) {
		super.setupScreenWithData(data);

		// If there are no footer fields, remove the bottom padding.
		if (screenData.footerFields.size() == 0) {
			footerItemsContainer.setPadding(0, 0, 0, 0);
			// The override below zeroes every padding of screenItemsContainer, not just the bottom
			// one.
			setScreenItemsContainerBottomPadding();
		}

		// Runs before the listener is added, so topCardVC and stickyButton are already set when
		// the first layout pass arrives.
		setupChildScreens();

		rootScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Runs on every layout pass until the top card has a non-zero height, or once when there is
		// no top card. It then removes itself, so the setup below completes once.
		rootScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			                           int oldRight, int oldBottom) {
				// A height of 0 means the card is not laid out yet. Nothing is built and the listener
				// stays attached for the next pass.
				if (topCardVC != null && topCardVC.rootView.getHeight() == 0) {
					return;
				}

				blurViewContainer = new HomeScreenShadingContainer(mainAct);
				blurViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				companionContainer = new FrameLayout(mainAct);
				companionContainer.setVisibility(View.INVISIBLE);

				companionImageView = new ImageView(mainAct);
				companionImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// The image is exactly as tall as the blur start margin.
				companionImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin)));

				// Example: with a blur start margin of 200px and a navigation bar of 56px,
				// extraMargin is 144. Shifting the image up 144px puts its bottom edge at 56px,
				// the bottom of the navigation bar.
				int extraMargin =
						mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin) -
						                mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);
				companionImageView.setTranslationY(-extraMargin);

				companionContainer.addView(companionImageView);

				if (topCardVC != null && topCardVC.rootView != null) {
					((ViewGroup) (topCardVC.rootView)).addView(blurViewContainer);
				}
				
				if (rootView != null) {
					((ViewGroup) (rootView)).addView(companionContainer);
				}

				blurViewContainer.removeAllViews();
				// Kept transparent until the first scroll sets alpha to 1.
				blurViewContainer.setAlpha(0.0f);

				maskingView = new TitleBarMaskingImageView(mainAct);
				blurViewContainer.addView(maskingView);

				// With no top card, only the masking view is built, pos0 and pos1 stay 0, and the
				// listener is dropped at once.
				if (topCardVC == null) {
					rootScrollView.removeOnLayoutChangeListener(this);
					return;
				}

				if (topCardVC.backgroundImage != null) {
					blurViewBackground = new BlurredTitleBarView(mainAct);
					blurViewBackground.setSource(topCardVC.backgroundImage);
					blurViewBackground.setCompanionImageView(companionImageView);
					blurViewContainer.addView(blurViewBackground);
				}

				if (topCardVC.rootView.getHeight() != 0) {
					// Captured once, while the card still has its full height, and used for both
					// thresholds below.
					originalTopCardHeight = topCardVC.rootView.getHeight();

					// If several fields are named requestConsultButton, the last one leaves its
					// view in stickyButton and its colors in the color fields.
					for (Field field : topCardVC.screenData.fields) {
						if (field.name.equals("requestConsultButton")) {
							if (field.view != null && field.view instanceof CallToActionButton) {
								stickyButton = (CallToActionButton) field.view;
								stickyButtonColor = stickyButton.getColor();
								stickyButtonTextColor = ColorUtils.colorForColorString(mainAct, field.textColor);
									// Added to blurViewContainer first and left invisible;
									// scrolling later decides its parent and visibility.
									stickyButtonShadow = new CallToActionButton(mainAct, field);
									blurViewContainer.addView(stickyButtonShadow);
									FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.MATCH_PARENT, stickyButton.getHeight());
									params.rightMargin = params.leftMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);

									params.topMargin = 0;
									// The height from stickyButton is overridden here by the fixed
									// button height dimension.
									params.height = mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_height);

									stickyButtonShadow.setLayoutParams(params);

									if (stickyButtonShadow.label != null) {
										// Puts the label at the left padding, centered vertically.
										// The label translations in onRootViewScrolled start from
										// this spot.
										RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
										relParams.leftMargin = mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_padding);
										relParams.addRule(RelativeLayout.CENTER_VERTICAL);
										stickyButtonShadow.label.setLayoutParams(relParams);
									}
								stickyButtonShadow.setVisibility(View.INVISIBLE);
							}
						}
					}
					// Without a card background, the activity's existing imageToBlur is reused as
					// the mask source.
					if (topCardVC.backgroundImage != null) {
						setUpTitleBarMaskingBitmap();
					} else {
						maskingView.setBitmap(mainAct.imageToBlur);
					}
					rootScrollView.removeOnLayoutChangeListener(this);
				}

				// pos1 is reached when the card bottom meets the bottom of the navigation bar plus
				// separator. Example: card 1000, bar 56, separator 2 gives pos1 942.
				pos1 = originalTopCardHeight - mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height) - mainAct.pixDimen(R.dimen.gardafen_general_separator);
				if (stickyButton != null) {
					// This works out to the button's top minus the bar and separator, when its
					// parent starts at the card top. Example: button height 48 with bottom 900
					// gives pos0 = 942 - 48 - 100 = 794.
					pos0 = pos1 - stickyButton.getHeight() - (originalTopCardHeight - stickyButton.getBottom());
				}
			}
		});
		
		navigationController.setTitleText(data.title, data.barColor);

		navigationController.setProgressBarBackground(Color.TRANSPARENT, null);
		navigationController.progressBarShade.setVisibility(View.INVISIBLE);

		rootScrollView.setOnScrollChangeListener(new ScrollChangeListener() {
			@Override
			public void onScroll() {
				onRootViewScrolled();
			}
		});

		// A width change invalidates the copied bitmap, so it is rebuilt from the card as it is
		// now.
		mainAct.setOnContentWidthChangedListener(newWidth -> titleBarSourceChanged());

		addAccessibilityPostPinAction();
	}

	/**
	 * Resets the activity's cached image id to -1 and the card's resource id to 0. The old copy is
	 * recycled before the reference is dropped, then a new copy is taken from the card. The scroll
	 * returns to the top, into the undocked band.
	 */
	private void titleBarSourceChanged() {
		if (topCardVC != null) {
			topCardVC.backgroundImageResource = 0;
		}
		mainAct.myGardafenImageId = -1;
		if(mainAct.imageToBlur != null && !mainAct.imageToBlur.isRecycled())
			mainAct.imageToBlur.recycle();
		mainAct.imageToBlur = null;
		setUpTitleBarMaskingBitmap();
		rootScrollView.scrollTo(0, 0);
	}

	private void setUpTitleBarMaskingBitmap() {
		if (topCardVC == null) {
			return;
		}
		// The drawing cache is copied because it is only valid while enabled. The copy, made
		// non-mutable, survives the cache being disabled below.
		topCardVC.backgroundImage.setDrawingCacheEnabled(true);
			topCardVC.backgroundImage.buildDrawingCache();
			Bitmap bitmap = topCardVC.backgroundImage.getDrawingCache();
		// When no cache bitmap comes back, imageToBlur and myGardafenImageId keep whatever this
		// screen or titleBarSourceChanged last left in them.
		if(bitmap != null) {
			mainAct.imageToBlur = bitmap.copy(bitmap.getConfig(), false);
			maskingView.setBitmap(mainAct.imageToBlur);
			topCardVC.backgroundImage.setDrawingCacheEnabled(false);
			// Records which resource the stored bitmap came from.
			mainAct.myGardafenImageId = topCardVC.backgroundImageResource;
		}
	}

	private void onRootViewScrolled() {
		blurViewContainer.setAlpha(1.0f);
		blurViewContainer.setVisibility(View.VISIBLE);
		blurViewContainer.setTranslationX(0);
		// Example: at scrollY 300 the container moves down 300px inside a card that has scrolled
		// up 300px, so it stays fixed on screen.
		blurViewContainer.setTranslationY(rootScrollView.getScrollY());

		// Without a sticky button, only the container is placed, and the mask is not redrawn.
		if (stickyButtonShadow == null) {
			return;
		}

		// Sticky button movement
		int yPos;

		int labelWidth = stickyButtonShadow.label.getWidth();
		int iconWidth = stickyButtonShadow.icon.getWidth();
		// half of the horizontal space left beside the label and icon
		int halfWidth = Math.round((rootScrollView.getWidth() - (labelWidth + iconWidth + Math.round(10 * ApiInstance.density))) / 2f);
		// translation of the label and icon once the button is fully docked past pos1
		int labelTranslationStart = halfWidth - mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_padding);
		// Exactly at pos0, this first band is taken rather than the next one.
		if (rootScrollView.getScrollY() >= pos0 && rootScrollView.getScrollY() <= pos1) {
			// On between the 2 limits, we have a progressively going up button/shadow with progressively disappearing label/icon and budged.
			companionContainer.setVisibility(View.INVISIBLE);
			if (topCardVC != null && topCardVC.rootView != null) {
				topCardVC.rootView.setVisibility(View.VISIBLE);
			}

			// Coming back from past pos1, the shadow is moved back under blurViewContainer so it
			// scrolls with the card again.
			if (stickyButtonShadow.getParent() == companionContainer) {
				companionContainer.removeView(stickyButtonShadow);
				blurViewContainer.addView(stickyButtonShadow);
			}

			navigationController.hideTitle(false);
			stickyButton.setVisibility(View.INVISIBLE);
			stickyButtonShadow.setVisibility(View.VISIBLE);

			// Example: pos0 794, pos1 942 and scrollY 868 give a ratio of 0.5.
			float budgeProgressRatio = (rootScrollView.getScrollY() - pos0) / (pos1 - pos0);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
			yPos = Math.round((mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding) * budgeProgressRatio));
			// The container is already shifted by scrollY, so subtracting it keeps the shadow at
			// card offset pos0 + button height + yPos. yPos grows from 0 to the maximum bottom
			// padding as the ratio goes from 0 to 1.
			params.topMargin = -rootScrollView.getScrollY() + (int) pos0 + stickyButton.getHeight() + yPos;

			// parallax
			yPos = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin) - Math.round(mainAct.getResources().getDimension(R.dimen.gardafen_general_horizontal_margin) * budgeProgressRatio);
			params.leftMargin = yPos;
			params.rightMargin = yPos;
			stickyButtonShadow.setLayoutParams(params);

			// Only the alpha fades. Example: alpha 255 at ratio 0.5 rounds to 128, and at ratio 1
			// the background is fully transparent, as in the past-pos1 band.
			int toColor = Color.argb(Math.round((1 - budgeProgressRatio) * Color.alpha(stickyButtonColor)),
					Color.red(stickyButtonColor), Color.green(stickyButtonColor), Color.blue(stickyButtonColor));
			stickyButtonShadow.setBackgroundColor(toColor);
			// At ratio 1 the margin is about 0, so the label and icon reach
			// ±labelTranslationStart, the offsets used past pos1.
			stickyButtonShadow.label.setTranslationX((labelTranslationStart - yPos) * budgeProgressRatio);
			stickyButtonShadow.icon.setTranslationX((-labelTranslationStart - yPos) * budgeProgressRatio);
			stickyButtonShadow.label.setTranslationY(5 * ApiInstance.density * budgeProgressRatio);
			stickyButtonShadow.icon.setTranslationY(5 * ApiInstance.density * budgeProgressRatio);

			// The text starts at the field's text color and becomes white at ratio 1, matching the
			// past-pos1 band.
			toColor = ColorUtils.blendColor(stickyButtonTextColor, Color.WHITE, budgeProgressRatio);
			stickyButtonShadow.label.setTextColor(toColor);
			stickyButtonShadow.icon.setColorFilter(toColor);

			// Applies when less of the card than the blur start margin is still visible.
			if ((topCardVC.rootView.getHeight() - rootScrollView.getScrollY()) <
							mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin)) {
				float overlap =
									(topCardVC.rootView.getHeight() - rootScrollView.getScrollY() -
												 mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin));
				// One blur step per 3dp of overlap, at least 1. Example: card 1000, scrollY 900,
				// margin 200 gives overlap -100; at density 3, floor(100 / 3 / 3) = 11, and level
				// 10 is applied.
				int blurLevel = (int) Math.floor(-overlap / ApiInstance.density / 3);
				if (blurLevel < 1)
					blurLevel = 1;
				// Re-blurs only when the level changes or the zone is entered again. The translation
				// below is updated on every scroll.
				if (navBarBlurLevel != blurLevel) {
					navBarBlurLevel = blurLevel;
					blurViewBackground.setBlurLevel(navBarBlurLevel - 1);
					blurViewBackground.setVisibility(View.VISIBLE);
					maskingView.setVisibility(View.GONE);
				}
				// Moving the blurred view by the overlap keeps it lined up with the card image
				// that has scrolled under the bar.
				blurViewBackground.setTranslationY(overlap);
			} else {
				// Resetting to 0 makes the next entry into the zone apply a blur level again.
				navBarBlurLevel = 0;
				blurViewBackground.setVisibility(View.INVISIBLE);
				maskingView.setVisibility(View.VISIBLE);
			}
		} else if (rootScrollView.getScrollY() <= pos0) {
			companionContainer.setVisibility(View.INVISIBLE);
			if (topCardVC != null && topCardVC.rootView != null) {
				topCardVC.rootView.setVisibility(View.VISIBLE);
			}

			if (stickyButtonShadow.getParent() == companionContainer) {
				companionContainer.removeView(stickyButtonShadow);
				blurViewContainer.addView(stickyButtonShadow);
			}

			// The original button is shown in place, so the shadow's margins are cleared and it is
			// hidden.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
			params.topMargin = 0;
			params.bottomMargin = 0;
			stickyButtonShadow.setLayoutParams(params);

			// In the paging window, we have the progress bar and the title showing.
			// The scroll container beneath the sticky button will have the card view with all of its contents.
			navigationController.showTitle(false);
			stickyButton.setVisibility(View.VISIBLE);
			stickyButtonShadow.setVisibility(View.INVISIBLE);
			navBarBlurLevel = 0;
			blurViewBackground.setVisibility(View.INVISIBLE);
			maskingView.setVisibility(View.VISIBLE);
		} else {
			// Past pos1 the button sits in the companion container over the fully blurred title bar,
			// with a transparent background and white label and icon.

			companionContainer.setVisibility(View.VISIBLE);
			if (topCardVC != null && topCardVC.rootView != null) {
				topCardVC.rootView.setVisibility(View.INVISIBLE);
			}

			if (stickyButtonShadow.getParent() == blurViewContainer) {
				blurViewContainer.removeView(stickyButtonShadow);
				companionContainer.addView(stickyButtonShadow);
			}

			navigationController.hideTitle(false);

			stickyButton.setVisibility(View.INVISIBLE);
			stickyButtonShadow.setVisibility(View.VISIBLE);
			navBarBlurLevel = 0;
			blurViewBackground.setBlurLevel(blurViewBackground.getMaxBlurLevel());
			blurViewBackground.setVisibility(View.VISIBLE);
			maskingView.setVisibility(View.GONE);

			// The same upward shift as companionImageView (minus extraMargin), so the fully
			// blurred image lines up with the companion image.
			blurViewBackground.setTranslationY(-mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin) +
							                                   mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height));

			stickyButtonShadow.setBackgroundColor(Color.TRANSPARENT);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
			// A fixed 4dp drop below the companion container's top, with no side margins.
			params.topMargin = Math.round(4*ApiInstance.density);
			params.leftMargin = 0;
			params.rightMargin = 0;
			stickyButtonShadow.setLayoutParams(params);
			stickyButtonShadow.label.setTranslationX(labelTranslationStart);
			stickyButtonShadow.icon.setTranslationX(-labelTranslationStart);
			stickyButtonShadow.label.setTranslationY(0f);
			stickyButtonShadow.icon.setTranslationY(0f);
			stickyButtonShadow.label.setTextColor(Color.WHITE);
			stickyButtonShadow.icon.setColorFilter(Color.WHITE);
		}
		// The mask follows the scroll position after the band's visibility changes are applied.
		maskingView.redraw(rootScrollView.getScrollY());
	}
	
	/**
	 * Rebuilds all child screens from scratch. Each controller comes from the activity's map by
	 * osController, starts from an empty request of its own, as this progress-0 screen does (during
	 * a push this screen still holds the request built from the screen before it), and shares this
	 * screen's response. If several children are marked top card, the last one wins.
	 */
	public void setupChildScreens() {
		// Clearing both the views and childVC lets this run again without duplicating children.
		screenItemsContainer.removeAllViews();
		childVC.clear();
		for (int i = 0; i < screenData.childScreens.size(); i++) {
			Screen childScreen = screenData.childScreens.get(i);
			// Inflated without attaching, then added by hand so the separator can be placed before
			// the child is set up.
			FrameLayout childScreenRoot = (FrameLayout)mainAct.getLayoutInflater().inflate(R.layout.gardafen_child_screen, screenItemsContainer, false);

			if (ApiInstance.isAutomatedTesting) {
				childScreenRoot.setContentDescription(mainAct.getString(R.string.testing_root_view));
			}

			screenItemsContainer.addView(childScreenRoot);
		    // Every child except the first gets a light gray separator in its own items container.
		    if (i != 0) {
				addChildScreenSeparator(childScreenRoot);
	        }

			// Controllers come from a shared map keyed by osController, so two children with the
			// same key share one controller instance.
			BaseViewController vc = mainAct.viewControllers.get(childScreen.osController);
			childVC.add(vc);
	        vc.setNavigationController(navigationController, childScreenRoot);
			vc.urlRequest = new URLRequest();
			vc.urlResponse = urlResponse;
			vc.setupScreenWithData(childScreen);
			
			FrameLayout rootFrame = childScreenRoot;
			// The root frame takes the background color the controller has after its setup call.
			rootFrame.setBackgroundColor(vc.backgroundColor);

			if (vc.screenData.params.contains("TDScreenOptionIsTopCard")) {
				topCardVC = vc;
				// blurViewBackground already exists only when this runs again after the layout
				// listener. In that case the blur source is switched to the new card's image.
				if (blurViewBackground != null && topCardVC.backgroundImage != null) {
					blurViewBackground.setSource(topCardVC.backgroundImage);
				}
				// Only the button view is taken here. Its colors are read in the layout listener.
				for (Field field : topCardVC.screenData.fields) {
					if (field.name.equals("requestConsultButton")) {
						if (field.view != null && field.view instanceof CallToActionButton) {
							stickyButton = (CallToActionButton) field.view;
						}
					}
				}
			}

			if (i == 0) {
				// The first child's content is pulled up 25dp when it has no title and pushed down
				// 90dp when it has one. At density 3 that is -75px or 270px.
				int topMargin = Math.round((vc.screenData.title.isEmpty() ? -25 : 90) * ApiInstance.density);
				vc.screenItemsContainer.setPadding(0, topMargin, 0, vc.screenItemsContainer.getPaddingBottom());
			}
	    }
	}
	
	private void addChildScreenSeparator(FrameLayout childScreenRoot) {
		View v = new View(mainAct);
		// As tall as the separator dimension used in pos0 and pos1, and appended to the child's
		// items container.
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainAct.pixDimen(R.dimen.gardafen_general_separator)));
		v.setBackgroundColor(mainAct.getResources().getColor(R.color.lightGrayColor));
		((ViewGroup)childScreenRoot.findViewById(R.id.gardafen_screen_items_container)).addView(v);
	}
	
	@Override
	public void onStartPopTransition() { navigationController.hideTitle(true); }

	@Override
	public void actionSuccessCompletion(URLResponse responseHandler) {
		// The refresh spinner stops before the base class handles the result. The failure path
		// below does the same.
		swipeRefresh.setRefreshing(false);
		super.actionSuccessCompletion(responseHandler);
	}

	@Override
	public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
		swipeRefresh.setRefreshing(false);
		super.actionFailureCompletion(error);
	}

	@Override
	public void onStart(@NonNull ScreenActivityType screenActType, @Nullable HashMap<ScreenTransitionDataKey, Object> transitionData) {
		super.onStart(screenActType, transitionData);
		// Uses the same pos0 rule as the scroll bands: the title shows only while the button is
		// undocked.
		if (rootScrollView.getScrollY() <= pos0) {
			navigationController.showTitle(false);
		} else {
			navigationController.hideTitle(false);
		}
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshEnabled(true);
			swipeRefresh.setBackgroundDark();
			// Pulling to refresh starts this screen's action request. Success and failure both end
			// the spinner.
			swipeRefresh.setOnRefreshListener(() -> MyGardafenViewController.this.screenActionRequested());
		}
		// Focus goes to the progress bar title only when no PIN prompt or video consult is
		// showing, this screen is on top and actions are allowed. The event is sent a second time
		// if focus did not land.
		if (!mainAct.pinPromptShowing && !ApiInstance.videoConsultRunning  && (navigationController.getTopController() == this) &&
				            !navigationController.isActionDisallowed()){
			navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			if (!navigationController.progressBarTitle.isFocused()) {
				navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}
	}

	@Override
	public void onConfigurationChanged() {
		super.onConfigurationChanged();
		// A configuration change rebuilds the mask bitmap and resets the scroll, the same as a
		// content width change.
		titleBarSourceChanged();
	}

	private void addAccessibilityPostPinAction() {
		if (!ApiInstance.isAutomatedTesting) {
			// Gives the activity a runnable that sends the same double focus event as onStart. No
			// runnable is set during automated testing.
			mainAct.postPinRunnable = new Runnable() {
				@Override
				public void run() {
					navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					if (!navigationController.progressBarTitle.isFocused()) {
						navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				}
			};
		}
	}

	@Override
	public void onActivityResumed() {
		super.onActivityResumed();
		// The runnable is stored again on each resume, so the activity holds this screen's
		// version.
		addAccessibilityPostPinAction();
	}

	@Override
	public void setScreenItemsContainerBottomPadding() {
		// Zeroes all four paddings, not just the bottom one.
		screenItemsContainer.setPadding(0, 0, 0, 0);
	}
}
