/*
 * Drives a left-side menu panel: showMenu and hideMenu animate menuContainer's X translation
 * between a hidden offset and the open offset, and dragMenu lets a gesture set that position
 * directly. Each position change moves menuBackgroundView by the opposite amount and recomputes
 * the shade and content alpha from the shared draggedMenuPos. The flags menuIsAnimating,
 * menuIsDragged and menuIsOpen decide where an animation starts and whether a call is ignored, and
 * ApiInstance.userInteractionEnabled is off while an animation runs. It also finds the new-message
 * indicator among menu buttons and marks the button for a given screen active.
 */
package com.gardafen.members.sdk.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.MenuBackgroundView;
import com.gardafen.members.sdk.views.MenuButton;
import com.gardafen.members.sdk.views.ScreenScrollView;

final public class MenuHandler {
  private final int MENU_ANIM_DURATION = 250;  // in ms
  private MainActivity mainAct;
  private float density;
  private MenuBackgroundView menuBackgroundView;
  public ViewGroup menuContentContainer;
  public ContentRelativeLayout cfl;
  public ViewGroup menuContainer;
  private MenuViewController menuVC;
  private ValueAnimator menuAnim;
  private boolean menuIsAnimating;
  private boolean menuIsDragged;
  private boolean menuIsOpen;
  private Interpolator accelerateInterpolator = new AccelerateInterpolator(2);
  /**
   * Last X translation applied to menuContainer, written by drags and by every animation frame;
   * minus the overshoot is the open position and minus width-plus-overshoot is fully hidden.
   */
  private float draggedMenuPos;
  public boolean menuWasReset;

  public ScreenScrollView currentScrollView;

  public MenuHandler(@NonNull MainActivity mainActivity, @NonNull ViewGroup mainContent) {
    mainAct = mainActivity;
    density = mainActivity.getResources().getDisplayMetrics().density;
    menuContainer = mainContent.findViewById(R.id.main_menu);
    // The menu starts hidden at the same offset that setMenuHidden snaps to.
    menuContainer.setTranslationX(-mainActivity.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot));
    menuBackgroundView = mainContent.findViewById(R.id.main_menu_background);
    cfl = mainAct.navigationController.getRootView().findViewById(R.id.gardafen_id_root_content_relative_layout);
    cfl.setContentRendererView(menuBackgroundView, mainActivity);
    menuContentContainer = mainContent.findViewById(R.id.menu_content_container);
  }

  public void setMenuDragged(boolean draggingMenu) {
    this.menuIsDragged = draggingMenu;
  }

  public boolean isMenuAnimating() {
    return menuIsAnimating;
  }

  public boolean isMenuDragged() {
    return menuIsDragged;
  }

  public boolean isMenuOpen() {
    return menuIsOpen;
  }

  public void hideMenu(final MainActivity.MenuPostAction postAction){
    int menuWidth = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot);

    // Ignored while any menu animation runs, so a hide cannot interrupt a show, and postAction is
    // then never run.
    if (menuIsAnimating) {
      return;
    }
    float startPos;
    // A drag in progress starts the slide from the finger's position; a closed, undragged menu
    // returns early without running postAction.
    if (menuIsDragged) {
      startPos = draggedMenuPos;
    }
    else if (menuIsOpen) {
      startPos = -mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot);
    }
    else {
      return;
    }

    menuIsDragged = false;

    if (menuAnim != null && menuAnim.isRunning()) {
      menuAnim.cancel();
      menuAnim = null;
    }
    // Ends at minus width-plus-overshoot, the hidden offset.
    menuAnim = ValueAnimator.ofFloat(startPos, -menuWidth);
    menuAnim.setDuration(MENU_ANIM_DURATION);
    menuAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        draggedMenuPos = (float) animation.getAnimatedValue();
        setContentShadeAlpha();
        menuContainer.setTranslationX(draggedMenuPos);
        menuBackgroundView.setTranslationX(-draggedMenuPos);
      }
    });
    menuAnim.start();
    menuIsAnimating = true;
    // Input stays blocked until setMenuHidden restores it when the animation ends.
    ApiInstance.userInteractionEnabled = false;
    menuAnim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Flags and input are reset before postAction runs, so postAction sees the menu as closed.
        setMenuHidden();

        if (postAction != null) {
          postAction.run();
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
  }

  public boolean showMenu() {
    if (menuIsAnimating) {
      return false;
    }

    // Refused while the navigation controller animates or the activity is not resumed; false tells
    // the caller nothing started.
    if (mainAct.navigationController.isAnimating) {
      return false;
    }

    if (!MainActivity.isMainActResumed) {
      return false;
    }

    // This uses the width without overshoot, so an undragged open starts from minus menu width,
    // not from the full hidden offset.
    int menuWidth = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width);
    float startPos;
    if (menuIsDragged) {
      startPos = draggedMenuPos;
    }
    else if (!menuIsOpen) {
      startPos = -menuWidth;
    }
    else {
      return false;
    }

    menuIsDragged = false;
    // When dragged, the first animation frame moves the menu back to draggedMenuPos, so this snap
    // is only briefly visible.
    menuContainer.setTranslationX(-menuWidth);
    menuContainer.setVisibility(View.VISIBLE);
    menuContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    mainAct.navigationController.getContentShade().setVisibility(View.VISIBLE);
    mainAct.navigationController.getTopController().getRootScrollView().stopScroll();

    if (menuAnim != null && menuAnim.isRunning()) {
      menuAnim.cancel();
      menuAnim = null;
    }

    // Ends at minus the overshoot, the open position, where setContentShadeAlpha gives full shade
    // and full content alpha.
    menuAnim = ValueAnimator.ofFloat(startPos, -mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot));
    menuAnim.setInterpolator(new DecelerateInterpolator());
    menuAnim.setDuration(MENU_ANIM_DURATION);
    menuAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        draggedMenuPos = (float) animation.getAnimatedValue();
        setContentShadeAlpha();
        menuContainer.setTranslationX(draggedMenuPos);
        menuBackgroundView.setTranslationX(-draggedMenuPos);
      }
    });
    menuAnim.start();
    menuIsAnimating = true;
    ApiInstance.userInteractionEnabled = false;
    menuAnim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        menuIsAnimating = false;
        ApiInstance.userInteractionEnabled = true;
        menuIsOpen = true;
        // Hides the main layout from accessibility and blocks its focus so TalkBack and keyboard
        // focus stay inside the menu.
        mainAct.mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        mainAct.mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mainAct.navigationController.expandGestureOverlay();
        if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
          menuContainer.announceForAccessibility("Menu Open");
          // Needs setMenuController to have been called; focus is requested again after 700 ms.
          menuVC.focusFirstMenuButton(); // focus on the first menu button

          // focus again after a delay
          mainAct.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              menuVC.focusFirstMenuButton(); // focus on the first menu button
            }
          }, 700);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
    // The new-message indicator is hidden as soon as opening starts, not when the animation ends.
    if(mainAct.mcIndicatorsHelper!=null && mainAct.mcIndicatorsHelper.isNewMessageIndicatorShowing()) mainAct.mcIndicatorsHelper.hideNewMessageMenuIndicator();
    return true;
  }

  public float getDraggedMenuPos() {
    return draggedMenuPos;
  }

  private void setContentShadeAlpha() {
    // Fraction of the closing travel covered; with overshoot 30 px and width-plus-overshoot 300
    // px, position -30 gives 0 and -300 gives 270 / 300 = 0.9.
    float posFactor = (-draggedMenuPos - mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot)) / mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot);
    // A drag past the open position makes the fraction negative; clamping keeps both alphas at 1.
    if (posFactor < 0) {
      posFactor = 0;
    }
    // AccelerateInterpolator(2) raises its input to the fourth power, so content fades faster than
    // the shade: at fraction 0.9 the shade is 0.1 and content about 0.0001.
    float alpha = accelerateInterpolator.getInterpolation(1 - posFactor);
    menuContentContainer.setAlpha(alpha);
    mainAct.navigationController.getContentShade().setAlpha((1 - posFactor));
  }

  /**
   * Snaps the menu hidden without animation and resets all state; hideMenu calls it when its
   * animation ends.
   */
  public void setMenuHidden() {
    menuIsAnimating = false;
    menuIsDragged = false;
    ApiInstance.userInteractionEnabled = true;
    mainAct.mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    mainAct.mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS); // default
    menuIsOpen = false;
    int menuWidth = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot);
    menuContainer.setTranslationX(-menuWidth);
    menuBackgroundView.setTranslationX(menuWidth);
    // The hidden offset still leaves a small shade alpha through setContentShadeAlpha, so it is
    // zeroed here.
    mainAct.navigationController.getContentShade().setAlpha(0f);
    menuContainer.setVisibility(View.INVISIBLE);
    menuContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    mainAct.navigationController.getContentShade().setVisibility(View.GONE);
    mainAct.navigationController.contractGestureOverlay();

    // entirely reset scroll children state
    if (currentScrollView != null) {
      currentScrollView.scrollingBlockedByMenu = false;
    }
  }

  /**
   * dist is the drag offset measured from the open position: 0 is open, negative moves toward
   * hidden, positive pulls past open.
   */
  public void dragMenu(float dist) {
    if (!MainActivity.isMainActResumed) {
      return;
    }

    int overshoot = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot);
    dist -= overshoot;
    menuIsDragged = true;
    menuContainer.setVisibility(View.VISIBLE);
    menuContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    mainAct.navigationController.getContentShade().setVisibility(View.VISIBLE);


    // Holds minus the overshoot, the open position, despite its name.
    int menuWidth = -overshoot;

    // Past open the movement is damped: with density 2 and input dist 60 px, calcResistance(30) is
    // about 14.6 dp, so the menu sits about 29.2 px right of the open position.
    if (dist > menuWidth) {
      float resistance = density * calcResistance((overshoot + dist) / density);
      draggedMenuPos = menuWidth + resistance;
      menuContainer.setTranslationX(draggedMenuPos);
      menuBackgroundView.setTranslationX(overshoot - resistance);
    }
    else if (-dist >= mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot)) {
      draggedMenuPos = -mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot);
      menuContainer.setTranslationX(draggedMenuPos);
      menuBackgroundView.setTranslationX(-draggedMenuPos);
    }
    else {
      draggedMenuPos = dist;
      menuContainer.setTranslationX(dist);
      menuBackgroundView.setTranslationX(-draggedMenuPos);
    }
    setContentShadeAlpha();

  }

  public FormTextLabelTextView getNewMessagesLabel() {
    FormTextLabelTextView ftv = null;
    // Only searched when the menu's first child is the screen root scroll view; otherwise null.
    if (menuContentContainer.getChildCount() != 0) {
      if (menuContentContainer.getChildAt(0).getId() == R.id.gardafen_screen_root_scroll_view) {
        ftv = findMenuButtonNewMessage(menuContentContainer);
      }
    }
    return ftv;
  }

  private FormTextLabelTextView findMenuButtonNewMessage(ViewGroup vg) {
    FormTextLabelTextView ftv = null;
    for (int i = 0; i < vg.getChildCount(); i++) {
      View child = vg.getChildAt(i);
      // A MenuButton is not searched inside; if it has no indicator the search moves on to its
      // siblings.
      if (child instanceof MenuButton) {
        ftv = ((MenuButton)child).getNewMessageIndicator();
        if (ftv != null) { // found it!
          return ftv;
        }
      }
      else if (child instanceof ViewGroup) { // diggin' down
        // Nested ViewGroups are searched in order until one yields the indicator.
        ftv = findMenuButtonNewMessage((ViewGroup)child);
        if (ftv != null) {
          return ftv;
        }
      }
    }
    return null;
  }


  public void handleMenuButtons(String navigateToCorrespondingScreen) {

    if (null == menuVC)
      return;

    // Only direct children of the items container are checked.
    ViewGroup container = menuContentContainer.findViewById(R.id.gardafen_screen_items_container);

    for (int i = 0; i < container.getChildCount(); ++i) {
      View child = container.getChildAt(i);

      if (child instanceof MenuButton) {
        MenuButton button = (MenuButton)child;

        Field field = button.getField();
        if (null != field) {

          Action action = field.action;
          if (null != action) {

            // The first button whose action is a screen with a matching value is made active; with
            // no match nothing changes.
            if (action.type.equals("screen")) {

              if (field.action.value.equals(navigateToCorrespondingScreen)) {
                menuVC.setMenuButtonActive(child);
                return;
              }
            }
          }
        }
      }
    }
  }

  public void setMenuController(MenuViewController menuController) {
    menuVC = menuController;
  }

  /**
   * Forwarded only once a menu controller has been set.
   */
  public void onConfigurationChanged() {
    if (null == menuVC) {
      return;
    }

    menuVC.onConfigurationChanged();
  }

  /**
   * Rubber-band curve that starts at 0 and approaches maxStretch as dist grows; dist 30 gives (1 -
   * 1 / 1.95) × 30 ≈ 14.6.
   */
  private float calcResistance(float dist) {
    double maxStretch = 30;
    double stretchStiffness = 0.95;
    return (float) ((1 - 1 / (dist * stretchStiffness / maxStretch + 1)) * maxStretch);
  }
}
