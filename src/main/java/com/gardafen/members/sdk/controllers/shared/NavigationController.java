/*
 * Drives a stack of screen controllers inside one inflated navigation layout. It pushes and pops
 * screens with staggered per-view animations, lets a finger drag a pop back, presents nested modal
 * controllers and web-view modals over a shade, and keeps the top bar's buttons, progress
 * indicator, logo and colors in step with each transition. A single value, transitionAnimValue,
 * runs from 0 to 100 on push and from 100 to 0 on pop; setExitingViews and setEnteringViews tag
 * every view with a start and end on that scale, and the refresh methods map the current value
 * onto those tags on every animation frame. The controllers stack and the children of
 * screenPlaceholder are kept in the same order, so removing the top view by index and popping the
 * stack must always happen together. Modal controllers get their own NavigationController whose
 * parentNavController points back here, and several calls recurse into it.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.healthassistant.HealthAssistantViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenActivityTypeKt;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.utils.TDAccessibilityDelegate;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.NavBarOverlayLayout;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * Implementing the touch-event handler lets TouchEvent trim the shared touchEvents list through
 * removeEventsOverLimit while it computes gesture velocity for the side-menu drag.
 */
public final class NavigationController implements TouchEvent.TouchEventHandler {
    /**
     * Milliseconds for the slide up or down of a modal screen and the matching fade of the content
     * shade, used by every show and hide path.
     */
    private static final int MODAL_SCREEN_ANIM_DURATION = 250;
    /**
     * Milliseconds for the bar title fade in showTitle and hideTitle.
     */
    private static final int PROGRESS_BAR_TITLE_ANIM_DURATION = 250;
    /**
     * Tolerance on the 0-100 scale added around each view's window in push refreshes and the bar
     * color blend, so a frame landing just outside a window still updates that view; a window of
     * 38.64 to 65.91 is refreshed from 37.14 to 67.41.
     */
    private final float REFRESHING_VIEWS_OVER_MARGIN = 1.5f;
    /**
     * Screen controllers of this navigation level: index 0 is the root and peek() is the visible
     * screen. Many methods call peek() and get(size() - 2) directly, so they expect at least one
     * and two entries respectively.
     */
    public Stack<BaseViewController> controllers;
    /**
     * Field values keyed by screen name, written by checkAndSaveFieldValues when a screen carrying
     * TDScreenOptionSaveFieldValues leaves the stack; a later screen with the same name overwrites
     * the earlier entry.
     */
    public HashMap<String, HashMap> savedFieldValues;
    /**
     * Host activity; it also owns the handler used to post deferred work, the error view and the
     * video room reference.
     */
    public ActivityBase activity;
    /**
     * Touch strip that receives drag gestures; its width switches between full width and a
     * dimension width in expandGestureOverlay and contractGestureOverlay.
     */
    public View gestureOverlay;
    /**
     * Identity-hash text used only to tell navigation levels apart in log lines.
     */
    public String id;
    /**
     * True while a push, pop, drag completion or drag release animation runs; pushViewController,
     * popScreen and isActionDisallowed refuse to act while it is set, and each animation's end
     * clears it.
     */
    public boolean isAnimating;
    public ImageView progressBarShade;
    public ImageView menuButtonNewMessagesIndicator;
    public OAuthWebView oAuthWebView;
    /**
     * Current transition position on a 0-100 scale: on push 0 shows the old screen at rest and 100
     * the new one; pops run from 100 down to 0. It starts at 100 so a freshly built controller
     * renders its screen at rest.
     */
    float transitionAnimValue;

    /**
     * Reference to this instance so anonymous listeners can reach it; push and pop copy it into a
     * local named nc.
     */
    private NavigationController thisNavController;
    /**
     * Ordered views of the incoming screen for the current transition; after setEnteringViews each
     * one carries its ViewTransition as its view tag.
     */
    ArrayList<View> enteringViews;
    /**
     * Ordered views of the outgoing screen; setExitingViews may reverse this list in place before
     * tagging.
     */
    ArrayList<View> exitingViews;

    // Main view of the Navigation Controller
    private View rootView;
    /**
     * Set only when the host activity is a MainActivity; the menu, alert, error and scroll-view
     * paths all dereference it, so they require that host.
     */
    private MainActivity mainAct;

    /**
     * Container whose descendant focus and accessibility are blocked while a modal is presented
     * and restored by hideModalScreen.
     */
    private RelativeLayout rootContentContainer;
    // Contains all screens in memory
    private FrameLayout screenPlaceholder;
    // Contains all modals screens in memory
    private FrameLayout modalScreenPlaceholder;
    // Shadow displayed under modal screens
    private View contentShade;
    // Whole top bar
    private RelativeLayout progressBar;
    // Buttons
    private TDImageButton menuButton;
    /**
     * Left-side button that pops one screen on tap and offers a start-over prompt on long press.
     */
    private TDImageButton backButton;
    /**
     * Close button for screens without progress, parked off screen on the right when not used.
     */
    private TDImageButton closeButton;
    /**
     * Close button of the alternate style chosen by TDScreenOptionNavBarType2; setProgressBar puts
     * at most one of the two close buttons at rest position 0.
     */
    private TDImageButton closeButtonType2;
    /**
     * Logo faded in by setNavBarLogo when a screen sets TDScreenOptionNavBarLogo, replacing the
     * progress indicator container.
     */
    private ImageView navBarLogo;
    /**
     * Indicator inside the progress container; its layout weight is the unfilled share, so
     * progress 40 gives weight 0.6.
     */
    private View progressBarIndicator;
    /**
     * Holder of the progress indicator; its margins and width are interpolated between screens
     * during transitions, and width 0 hides it.
     */
    private LinearLayout progressBarIndicatorContainer;
    /**
     * Running title fade, kept so a new fade can cancel the previous one before starting.
     */
    private ValueAnimator progressBarTitleAnim;
    // Dimensions and margins
    private int progressBarActiveMargin;
    /**
     * Standard horizontal margin, used as the progress container's side margin on screens without
     * the back button.
     */
    private int normalHorizontalMargin;
    /**
     * Pixel distance each view slides during push and pop transitions.
     */
    private float animDistance;
    /**
     * Overlay layout on the bar that hosts the chat-style button and its intro bubble; its alpha
     * follows chatButtonAlpha of each screen.
     */
    private NavBarOverlayLayout navBarOverlayLayout;
    /**
     * Off-screen translation for bar buttons, stored negative: left-side buttons park at this
     * value and close buttons at its negation on the right.
     */
    private int buttonOffScreenTranslateDistance;
    /**
     * Eases entering views so they slow as they arrive.
     */
    private Interpolator decelerateInterpolator;
    /**
     * Eases exiting views so they speed up as they leave.
     */
    private Interpolator accelerateInterpolator;
    /**
     * Eases the bar buttons, indicator and colors between the two screens' rest values.
     */
    private Interpolator progressBarInterpolator;
    /**
     * Tallest screen placeholder height seen so far, returned by getScreenPlaceholderHeight.
     */
    private int screenPlaceholderHeight;
    /**
     * Push and pop length in milliseconds, set by calcTransitionDuration.
     */
    long transitionDuration;
    /**
     * Total frame count of the staggered timeline; frame offsets are divided by it to get
     * fractions of the whole transition.
     */
    private int totalFrames;
    /**
     * End of the last exiting view's window on the 0-100 scale; once a push passes it, all items
     * of the previous screen are hidden.
     */
    private float lastExitingViewTransitionEnd;
    /**
     * Fraction of the timeline at which exiting views finish, computed by setExitingViews;
     * setEnteringViews schedules the first entering view after it.
     */
    private float lastDelayPlusDuration;
    /**
     * Recent touch samples used by TouchEvent to compute drag velocity; trimmed through
     * removeEventsOverLimit.
     */
    private LinkedList<TouchEvent> touchEvents;
    // Parent navigation controller when this one is presented modally
    private NavigationController parentNavController;
    /**
     * Entering views followed by exiting views, walked on every frame by both refresh methods;
     * rebuilt by setViewsInTransition for each transition.
     */
    private ArrayList<View> viewsInTransition;
    /**
     * Four values sent to the progress status listener: navigation depth, flow progress, back
     * button presence and close button presence, each clamped to 0-1 before sending.
     */
    private float[] status;
    /**
     * Bar title text; setTitleText sets its text and color and the fade methods change its alpha
     * and visibility.
     */
    public TextView progressBarTitle;

    // Back button that is not changed, but holds a fixed values for Snapshot building
    private TDImageButton backButtonDefault;
    // Used for snapshot building only
    private RelativeLayout.LayoutParams progressBarDefaultParams;
    /**
     * Set once the previous screen's items have been hidden during a push, so that loop runs only
     * once per push; pushViewController clears it before each transition.
     */
    private boolean exitingTransitionsCompleted;

    /**
     * Construtor. Entry point of the Navigation Controller
     * */
    @SuppressWarnings("unchecked")
    public NavigationController(final ActivityBase activity, ViewGroup vg) {
        // Keeps a self reference for listeners, then creates the stack, interpolators and buffers
        // before any view work.
        this.thisNavController = this;
        this.controllers = new Stack<BaseViewController>();
        // Starting at 100 means the first refreshProgressBar and setNavigationBar see the screen
        // at its rest state.
        this.transitionAnimValue = 100;
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.accelerateInterpolator = new AccelerateInterpolator();
        this.progressBarInterpolator = new AccelerateDecelerateInterpolator();
        this.touchEvents = new LinkedList<>();
        this.viewsInTransition = new ArrayList<>();
        this.savedFieldValues = new HashMap<>();
        // Four slots, one per value reported to the progress status listener.
        this.status = new float[4];

        // Only a MainActivity host fills mainAct; other hosts leave it null.
        if (activity instanceof MainActivity) {
            this.mainAct = (MainActivity) activity;
        }
        this.activity = activity;
        // Hex identity hash, e.g. a hash of 255 logs as "ff", so logs from nested modal
        // controllers can be told apart.
        this.id = Integer.toHexString(this.hashCode());

        // Setup root view
        this.rootView = activity.getLayoutInflater().inflate(R.layout.gardafen_navigation_controller, vg, false);
        // The root container is later blocked from focus and accessibility while modals are shown.
        this.rootContentContainer = rootView.findViewById(R.id.gardafen_id_root_content_relative_layout);

        // Automated test runs get fixed content descriptions from resources instead of spoken
        // labels.
        if (ApiInstance.isAutomatedTesting) {
            rootContentContainer.setContentDescription(
                    mainAct.getResources().getString(R.string.testing_root_content_frame_layout)
            );
        }

        // Screens are stacked as children of screenPlaceholder in the same order as controllers;
        // modal navigation controllers inflate into modalScreenPlaceholder.
        this.screenPlaceholder = rootView.findViewById(R.id.screen_placeholder);
        this.modalScreenPlaceholder = rootView.findViewById(R.id.modal_screen_placeholder);
        this.contentShade = rootView.findViewById(R.id.content_shade);
        // Returning true consumes every touch so screens under a modal shade can never receive it.
        this.contentShade.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Prevent touches from being passed to views underneath.
                return true;
            }
        });
        // An empty click listener also makes the shade clickable, so it acts as a click target
        // that does nothing.
        this.contentShade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Don't do anything.
            }
        });
        // The shade is kept out of accessibility and focus so screen readers and keyboard focus
        // skip it.
        this.contentShade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.contentShade.setFocusable(false);


        // Setup header view
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        // Hiding the header if the flag is set
        if (Gardafen.hideGardafenHeader()) {
            // Zero height and GONE together make the header take no space when the host asks for
            // it hidden.
            this.progressBar.getLayoutParams().height = 0;
            this.progressBar.setVisibility(View.GONE);
        }
        if (ApiInstance.isAutomatedTesting) {
            progressBar.setContentDescription(mainAct.getString(R.string.testing_progress_bar));
        }
        // Shade under the bar, tinted with the bar color and hidden on screens without a bar.
        this.progressBarShade = rootView.findViewById(R.id.progress_bar_shade);
        this.menuButton = rootView.findViewById(R.id.progress_bar_menu_button);
        this.backButton = rootView.findViewById(R.id.progress_bar_back_button);
        this.closeButton = rootView.findViewById(R.id.progress_bar_close_button);
        this.closeButtonType2 = rootView.findViewById(R.id.progress_bar_close_button_type2);
        this.progressBarIndicator = rootView.findViewById(R.id.progress_bar_indicator);
        this.progressBarIndicatorContainer = rootView.findViewById(R.id.progress_bar_indicator_container);
        this.menuButtonNewMessagesIndicator = rootView.findViewById(R.id.menu_button_new_message_indicator);
        this.progressBarTitle = rootView.findViewById(R.id.progress_bar_title);
        this.navBarLogo = rootView.findViewById(R.id.gardafen_id_nav_bar_logo);
        this.navBarOverlayLayout = rootView.findViewById(R.id.gardafen_id_nav_bar_overlay);

        // Letter spacing is only available from Lollipop on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing needs API 21 or later, so older devices keep the default spacing.
            this.progressBarTitle.setLetterSpacing(Misc.getDefaultLetterSpacing(activity));
        }

        // Add Navigation Controller view to parent's view
        vg.addView(rootView);

        // Setup the gesture overlay view.
        setGestureOverlay();

        // Setup last used dimensions
        setDimensionValues();

        // Set a11 labels and toggle SDK elements
        if (ApiInstance.isAutomatedTesting && this.menuButton != null) {
            // Test runs get a fixed label; otherwise the menu button gets a localized spoken label
            // and a custom accessibility delegate.
            this.menuButton.setContentDescription("_button_menu");
        } else if (this.menuButton != null) {
            menuButton.setContentDescription(
                    ApiInstance.activityHelper.getLocalizedString(
                            "Menu Button. Double tap to open menu."
                    )
            );
            // Custom delegate for the menu button's accessibility behaviour.
            menuButton.setAccessibilityDelegate(new TDAccessibilityDelegate());
        }
        // Outside SDK mode the menu button toggles the side menu; in SDK mode it is hidden and
        // never reacts.
        if (!Misc.isSdk()) {
            this.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a gesture is dragging the menu, so a drag and a tap
                    // can't fight over its state.
                    if (mainAct.menuHandler.isMenuDragged())
                        return;

                    if (NavigationController.this.mainAct.menuHandler.isMenuOpen()) {
                        NavigationController.this.mainAct.menuHandler.hideMenu(null);
                    } else {
                        // The menu background is refreshed only when showMenu reports it actually
                        // opened.
                        if (NavigationController.this.mainAct.menuHandler.showMenu()) {
                            mainAct.updateMenuBackground();
                        }
                    }
                }
            });
        } else {
            // Hidden in SDK mode; setProgressBar still computes its rest position.
            this.menuButton.setVisibility(View.GONE);
        }
        // Setup the back button.
        if (ApiInstance.isAutomatedTesting && this.backButton != null) {
            // Test label for the back button; otherwise a localized label describing both tap and
            // long press.
            this.backButton.setContentDescription("_button_back");
        } else if (this.backButton != null) {
            this.backButton.setContentDescription(
                    ApiInstance.activityHelper.getLocalizedString(
                            "Back Button. Double tap to go back. Double tap and hold to return to start."
                    )
            );
        }

        // Back tap. Each guard below returns early, in order: keyboard open, back vetoed by the
        // top screen, then error cleanup before popping or prompting.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that only closes the soft keyboard does nothing else.
                if (Misc.hideSoftKeyboard(mainAct)) {
                    return;
                }

                // With somewhere to go back to, the top screen may veto back navigation through
                // backNavigationAllowed.
                if ((controllers.size() > 1) && (!controllers.peek().backNavigationAllowed())) {
                    return;
                }
                if (mainAct.errorViewShowing) {
                    // A showing error view is hidden before navigating.
                    mainAct.hideError();
                }
                // In SDK mode, or once the tip has been acknowledged (promptBackButtonTip sets the
                // preference), pops one screen; otherwise the first tap shows the tip and its Okay
                // button pops.
                if (Misc.isSdk() || ApiInstance.getPref("pref_alert_view", false)) {
                    popScreen(true, false, null);
                } else {
                    promptBackButtonTip();
                }
            }
        });

        // Long press offers to return to the root; the return value of showStartOverPrompt decides
        // whether the press is consumed.
        this.backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mainAct.errorViewShowing) {
                    mainAct.hideError();
                }
                return showStartOverPrompt();
            }
        });

        // Setup the close buttons.
        if (ApiInstance.isAutomatedTesting) {
            // Test labels for both close buttons; otherwise both share one localized label.
            this.closeButton.setContentDescription("_button_close");
            this.closeButtonType2.setContentDescription("_button_close_type_2");
        } else {
            String contentDesc = StringUtils.localized("Close Button. Double tap to dismiss current screen.");
            this.closeButton.setContentDescription(contentDesc);
            this.closeButtonType2.setContentDescription(contentDesc);
        }

        // Calling the same code for both buttons
        View.OnClickListener closeButtonsOnClickListener = view -> {
            // Logged with this level's id, so nested modal levels are distinguishable.
            Logger.TDLogI(this, " " + id + " close button tapped");
            NavigationController nc = parentNavController;
            if (nc != null && nc.showingModalScreen()) {
                // If we are presenting a modal screen we fire the closeButton event and close afterwards
                if (controllers.size() > 0 && controllers.peek() != null) {
                    // The screen may do work before the callback hides the parent's modal; the
                    // callback is required to actually close it.
                    controllers.peek().onCloseButtonPressed(() -> nc.hideModalScreen());
                }
            } else {
                if (Misc.isSdk()) {
                    activity.finish();
                    // The fade-in and still animations replace the default exit transition after
                    // finishing.
                    activity.overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                } else {
                    // If not showing any modal screen, we simulate pressing the hardware back button
                    activity.onBackPressed();
                }
            }
        };

        // Both close styles run the same handler.
        this.closeButton.setOnClickListener(closeButtonsOnClickListener);
        this.closeButtonType2.setOnClickListener(closeButtonsOnClickListener);

        // TAB from a navigation button moves the focus down into the screen content when the
        // next focusable view is the screen placeholder itself
        View.OnKeyListener buttonsOnKeyListener = (v, keyCode, event) -> {
            // Only plain TAB presses are handled; other keys, modified keys or key-up return false
            // so default focus handling continues.
            if (event.hasNoModifiers() && event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_TAB) {
                // When the next focus target in forward order is the screen placeholder itself,
                // focus is sent down into the screen's content instead.
                View viewForward = v.focusSearch(View.FOCUS_FORWARD);
                if (viewForward != null && viewForward.getId() == R.id.screen_placeholder) {
                    // Downward search finds a view inside the content; if none exists the key
                    // falls through to default handling.
                    View viewDown = v.focusSearch(View.FOCUS_DOWN);
                    if (viewDown != null) {
                        viewDown.requestFocus();
                        return true;
                    }
                }
            }
            // False leaves the key to the default focus logic.
            return false;
        };
        // The same TAB handling is installed on all four bar buttons.
        this.menuButton.setOnKeyListener(buttonsOnKeyListener);
        this.closeButton.setOnKeyListener(buttonsOnKeyListener);
        this.closeButtonType2.setOnKeyListener(buttonsOnKeyListener);
        this.backButton.setOnKeyListener(buttonsOnKeyListener);
    }

    /**
     * Reads every dimension the transitions use; called from the constructor and again from
     * applyLayoutParams after a configuration change so values follow the new resources.
     */
    private void setDimensionValues() {
        // Menu width decides whether a drag on the home screen started inside the menu area.
        this.menuWidth = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width);
        // Half of this width is the snap threshold when a menu drag is released.
        this.menuWidthPlusOvershoot = activity.getResources().getDimension(R.dimen.gardafen_menu_width_plus_overshoot);
        this.animDistance = activity.getResources().getDimension(R.dimen.gardafen_transition_distance);
        this.normalHorizontalMargin = activity.getResources().getDimensionPixelSize(
                R.dimen.gardafen_general_horizontal_margin);
        this.progressBarActiveMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_progress_bar_active_margin);
        // Read as a positive size and negated, e.g. 120 px becomes -120, so left buttons slide out
        // to the left and close buttons use the positive value to park on the right.
        this.buttonOffScreenTranslateDistance = -activity.getResources().getDimensionPixelSize(
                R.dimen.gardafen_button_off_screen_translate_distance
        );
    }

    public View getRootView() {
        return rootView;
    }

    public RelativeLayout getRootContentContainer() {
        return rootContentContainer;
    }

    /**
     * The color string is resolved to an int through ColorUtils before applying.
     */
    public void setTitleText(String value, String barColor) {
        progressBarTitle.setText(value);
        progressBarTitle.setTextColor(ColorUtils.colorForColorString(this.activity, barColor));
    }

    /**
     * Returns false and shows nothing when the call only closed the keyboard; otherwise shows an
     * alert whose Okay button dismisses it and pops to the root, and returns true.
     */
    public boolean showStartOverPrompt() {
        // Check if there is any keyboard opened
        if (Misc.hideSoftKeyboard(mainAct)) {
            return false;
        }

        final ArrayList<Field> fields = new ArrayList<>();
        Field field = new Field();
        field.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        // Button color follows the top screen's bar color string.
        field.color = controllers.peek().screenData.barColor;
        // Empty or "white" bar colors fall back to "lightBlue" for the button.
        if (field.color.isEmpty() || field.color.equals("white")) {
            field.color = "lightBlue";
        }

        field.image = "icn-ok";
        // Okay dismisses the alert and pops straight to the root screen with animation.
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                popScreen(true, true, null);
            }
        };
        fields.add(field);

        // Cancel uses the platform's localized cancel string.
        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Start over?"), null,
                ApiInstance.activityHelper.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded"),
                activity.getString(android.R.string.cancel), fields, false, null);
        // True tells the long-click listener the press was consumed.
        return true;
    }

    /**
     * Shown on the first back tap outside SDK mode; Okay stores the preference that skips this tip
     * and then pops one screen.
     */
    private void promptBackButtonTip() {
        final ArrayList<Field> fields = new ArrayList<>();
        Field field = new Field();
        field.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        // Same color rule as the start-over prompt: the top screen's bar color, with empty or
        // "white" replaced by "lightBlue".
        field.color = controllers.peek().screenData.barColor;
        if (field.color.isEmpty() || field.color.equals("white")) {
            field.color = "lightBlue";
        }

        field.image = "icn-ok";
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                // Once this preference is true, the back button pops directly without the tip.
                ApiInstance.setPref("pref_alert_view", true);
                popScreen(true, false, null);
            }
        };
        fields.add(field);

        // This alert passes null for the cancel text and a header line, unlike the start-over
        // prompt.
        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Hold down the back button to start over"),
                ApiInstance.activityHelper.getLocalizedString("HERE'S A TIP"),
                ApiInstance.activityHelper.getLocalizedString("It's just that simple."),
                null, fields, false, null);
    }

    /**
     * Returns the tallest placeholder height seen: a current height of 1800 followed later by 1200
     * still returns 1800.
     */
    public int getScreenPlaceholderHeight() {
        if (screenPlaceholder.getHeight() > screenPlaceholderHeight) {
            screenPlaceholderHeight = screenPlaceholder.getHeight();
        }
        return screenPlaceholderHeight;
    }

    // Extra Classes
    public class ViewTransition {
        /**
         * Window of one view on the 0-100 scale; push tags have start below end, pop tags have
         * start above end because the value decreases during a pop.
         */
        public float start;
        public float end;
        /**
         * Chooses the movement applied in the refresh methods.
         */
        TransitionDirection direction;

        /**
         * Built only by setEnteringViews and setExitingViews.
         */
        private ViewTransition(float start, float end, TransitionDirection direction) {
            this.start = start;
            this.end = end;
            this.direction = direction;
        }
    }

    /**
     * True while a pop drag, a transition animation or a menu drag is in progress; callers use it
     * to refuse new actions.
     */
    public boolean isActionDisallowed() {
        return this.isDragged || this.isAnimating || this.mainAct.menuHandler.isMenuDragged();
    }

    /**
     * Checks that the navigation controller is the top one (default) or not (modal screen showing)
     */
    public boolean isTopNavController() {
        // A modal's own NavigationController is not the activity's main one, so it returns false.
        return this == mainAct.navigationController;
    }

    /**
     * The top controller on this NavigationController's stack
     */
    public BaseViewController getTopController() {
        // Returns null for an empty stack instead of throwing, unlike the many direct peek()
        // calls.
        return controllers.isEmpty() ? null : controllers.peek();
    }

    ////////////////////////////////////////Dragging animation////////////////////////////////////////
    private float velocity; // Movement velocity of the current gesture
    /**
     * X position of ACTION_DOWN, subtracted on every move to get the drag offset.
     */
    private float menuDragStartPos; // Initial touch position of the current gesture
    /**
     * Release threshold is half this value, rounded.
     */
    private float menuWidthPlusOvershoot;
    /**
     * True while a finger drags a pop transition; push and pop refuse to start while it is set and
     * the drag's end animation clears it.
     */
    private boolean isDragged;

    /**
     * Drags that start left of this width open the menu from its closed position.
     */
    private int menuWidth;
    // Used to store last value for button and progress bar indicator translationX.
    // Float comparison with the current values for those may result in not triggering call to
    // SDK listener of progress change
    private float lastBackButtonPosition = -1.f;
    /**
     * Starting at -1 makes the first refresh report a change for most real positions.
     */
    private float lastCloseButtonPosition = -1.f;
    /**
     * Last reported translation of the alternate close button, compared separately from the other
     * close button.
     */
    private float lastCloseButtonNewPosition = -1.f;
    /**
     * Last reported indicator weight; a change triggers a listener call.
     */
    private float lastProgressBarIndicatorWeight = -1.f;
    /**
     * Weight last applied by refreshProgressBar, read by updateSDKProgressStatusListener.
     */
    private float progressBarIndicatorWeight;

    /**
     * The type of animation to apply to each view has some logic obligations, which is irrelevant to
     * the Controly's data structure (Views only have alpha values) so the direction is stored in the
     * view's Tag, along with the start and end values for that animation.
     */
    enum TransitionDirection {
        /**
         * ANIM_FROM_RIGHT and ANIM_FROM_BOTTOM are push-entering, ANIM_TO_LEFT and ANIM_TO_BOTTOM
         * push-exiting; ANIM_TO_RIGHT and ANIM_FROM_LEFT are the pop directions. The bottom pair
         * is chosen when the new top screen has progress 0.
         */
        ANIM_FROM_RIGHT,
        ANIM_TO_LEFT,
        ANIM_TO_RIGHT,
        ANIM_FROM_LEFT,
        ANIM_TO_BOTTOM,
        ANIM_FROM_BOTTOM
    }

    /**
     * Handles two gestures on the overlay. On the home screen outside SDK mode it drags the side
     * menu; elsewhere, with two or more screens and no modal, it drags a pop transition. Returning
     * false lets the touch pass to views underneath.
     */
    private void setGestureOverlay() {
        this.gestureOverlay = rootView.findViewById(R.id.gesture_overlay);
        gestureOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a video consult room is running, touches pass through untouched.
                if (ApiInstance.videoConsultRunning &&
                        mainAct.videoRoomViewController != null)
                    return false;

                // An open intro bubble on the nav bar overlay takes precedence over gestures.
                if (NavigationController.this.navBarOverlayLayout.isBubbleOpen()) {
                    return false;
                }
                // Check if we are in the home screen
                if (NavigationController.this.isHome() && !Misc.isSdk()) {
                    // Home screen behavior
                    // Do nothing if menu is animating or controller is being presented
                    if (mainAct.menuHandler.isMenuAnimating()
                            || NavigationController.this.presentedViewController != null
                            || NavigationController.this.isAnimating)
                        return false;

                    // Velocity is recomputed from every event; a null result keeps the previous
                    // value, which ACTION_UP then uses.
                    Float value = TouchEvent.calculateGestureVelocity(event, touchEvents, thisNavController, ApiInstance.density);
                    if (value != null)
                        velocity = value;

                    // ACTION_DOWN records the start position, refreshes the menu background when
                    // the menu is closed and stops any fling of the current screen.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Save x axis
                        menuDragStartPos = event.getX();
                        if (!mainAct.menuHandler.isMenuOpen()) {
                            mainAct.updateMenuBackground();
                        }
                        // Stop any ongoing scroll of the current screen
                        NavigationController.this.controllers.peek().getRootScrollView().stopScroll();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // pushViewController sets menuWasReset, so moves from a drag that started
                        // before a push are ignored; the next ACTION_UP clears the flag.
                        if (mainAct.menuHandler.menuWasReset)
                            return false;

                        // menuDragStartPos is value of initial touch
                        if ((menuDragStartPos < menuWidth) && !mainAct.menuHandler.isMenuOpen()) {
                            // Starting inside the menu area while closed, the offset is shifted by
                            // the menu width: width 800, start 50, raw x 350 passes 350 - 50 - 800
                            // = -500.
                            mainAct.menuHandler.dragMenu(event.getRawX()
                                    - menuDragStartPos - menuWidth);
                        } else {
                            // Otherwise the raw finger movement since ACTION_DOWN is the offset.
                            mainAct.menuHandler.dragMenu(event.getRawX()
                                    - menuDragStartPos);
                        }
                        // Stop any ongoing scroll of the current screen
                        NavigationController.this.controllers.peek().getRootScrollView().stopScroll();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The first release after a reset only clears the flag and leaves the menu
                        // as it is.
                        if (mainAct.menuHandler.menuWasReset) {
                            mainAct.menuHandler.menuWasReset = false;
                            return false;
                        }
                        // Velocity greater than threshold. Open menu
                        if (velocity > 10) {
                            // A fast swipe right above 10 opens regardless of position.
                            mainAct.menuHandler.showMenu();

                            //Velocity lower than threshold. Close menu
                        } else if (velocity < -10) {
                            // A fast swipe left below -10 closes regardless of position.
                            mainAct.menuHandler.hideMenu(null);

                            // If the menu was dragged closed past half of its width, hide it
                        } else if (-(mainAct.menuHandler.getDraggedMenuPos())
                                > Math.round(menuWidthPlusOvershoot / 2)) {
                            // With a slow release, a menu pulled more than half closed is hidden:
                            // overshoot width 900 gives threshold 450, so a dragged position of
                            // -500 hides and -300 shows.
                            mainAct.menuHandler.hideMenu(null);
                        } else {
                            mainAct.menuHandler.showMenu();
                        }
                        // The drag ends here whichever way the menu snapped.
                        mainAct.menuHandler.setMenuDragged(false);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Hide menu
                        mainAct.menuHandler.setMenuHidden();
                    } else {
                        // Do nothing!
                        return false;
                    }
                } else if (NavigationController.this.isAnimating
                        || NavigationController.this.controllers.size() <= 1
                        || NavigationController.this.presentedViewController != null) {
                    // No drag pop while animating, with a single screen, or with a modal
                    // presented; the touch passes through.
                    return false;
                } else {
                    // Pop transition behavior
                    BaseViewController from = NavigationController.this.controllers.peek();
                    // The pop target is always the screen directly below the top.
                    BaseViewController to = NavigationController.this.controllers.get(NavigationController.this.controllers.size() - 2);

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A touch that only closes the keyboard doesn't start the drag.
                        if (Misc.hideSoftKeyboard(NavigationController.this.activity)) {
                            return false;
                        }
                        // Start of touch event
                        NavigationController.this.isDragged = true;

                        // Sets up the same timeline as popScreen with push=false, so drag and
                        // button pops animate identically.
                        NavigationController.this.enteringViews = to.getOrderedViews();
                        NavigationController.this.exitingViews = from.getOrderedViews();
                        NavigationController.this.calcTransitionDuration();
                        NavigationController.this.setExitingViews(false);
                        NavigationController.this.setEnteringViews(false);
                        NavigationController.this.setViewsInTransition(from, to);

                        // Both screens stop scrolling while their views are moved.
                        to.getRootScrollView().disableScroll();
                        from.getRootScrollView().disableScroll();

                        // completePushScreen hid screens below the top, so the target is made
                        // visible for the drag.
                        to.getRootView().setVisibility(View.VISIBLE);

                        // The value follows the finger from the start, so a touch at x=270 on a
                        // 1080-px screen begins at 75.
                        NavigationController.this.transitionAnimValue = getAnimValueFromTouch(event.getRawX());

                        // The bar color starts blending toward the target's.
                        NavigationController.this.setNavigationBarColor(to);
                        NavigationController.this.refreshViewsInPopTransition();
                        // Render color transition of screen background image(url)
                        from.rootView.setBackgroundColor(Color.TRANSPARENT);
                        // The leaving screen's color was cleared to transparent above, and this
                        // repaints the blend on the target's root.
                        NavigationController.this.refreshScreenBackgroundInTransition(to, from);
                        // Notify VC that the transition api just started
                        from.onStartPopTransition();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moves update the transition only while back navigation is allowed;
                        // otherwise the views keep their state.
                        if (NavigationController.this.controllers.size() > 1
                                && NavigationController.this.controllers.peek().backNavigationAllowed()) {
                            // Touch event in progress
                            NavigationController.this.isDragged = true;
                            NavigationController.this.transitionAnimValue = getAnimValueFromTouch(event.getRawX());
                            // Any visible error is hidden as soon as the drag moves.
                            activity.hideError();
                            NavigationController.this.refreshViewsInPopTransition();
                            // Render background image(url) color transition
                            NavigationController.this.refreshScreenBackgroundInTransition(to, from);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // End of touch event
                        if (NavigationController.this.transitionAnimValue < 50) {

                            // Below 50 the finger is past the middle of the width and the pop
                            // completes; at 50 or above the screen springs back to 100.
                            NavigationController.this.completeDraggedPopTransition();
                        } else {

                            NavigationController.this.releaseDraggedPopTransition();
                        }
                    } else {
                        return false;
                    }
                }
                // Every handled event is consumed so views underneath don't also react.
                return true;
            }

        });
    }

    /**
     * Animates linearly from the current value to 0 for a time proportional to what is left: 1300
     * ms times value/100, so 30 takes 390 ms. The end runs the same stack cleanup as popScreen.
     */
    private void completeDraggedPopTransition() {
        // A finger past the right edge makes the value negative; clamping keeps the duration from
        // going negative.
        if (this.transitionAnimValue < 0) {
            this.transitionAnimValue = 0;
        }

        final long animLength = (long) ((this.transitionDuration / 100f) * this.transitionAnimValue);
        final BaseViewController toController = this.controllers.get(this.controllers.size() - 2);
        final BaseViewController fromController = this.controllers.peek();

        // The leaving screen is stopped before the finishing animation starts.
        fromController.onStop();

        ValueAnimator animator = ValueAnimator.ofFloat(this.transitionAnimValue, 0);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(animLength);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame feeds the animated value back into the shared transition value before
                // both refresh calls read it.
                NavigationController.this.transitionAnimValue = (float) animation.getAnimatedValue();
                NavigationController.this.refreshViewsInPopTransition();
                NavigationController.this.refreshScreenBackgroundInTransition(toController, fromController);
            }
        });

        animator.start();
        // Blocks new pushes and pops until the end listener clears it.
        this.isAnimating = true;
        animator.addListener(new ValueAnimator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                NavigationController.this.isAnimating = false;

                // Releases the hardware layers that setEnteringViews turned on for smoother
                // animation.
                for (View vw : NavigationController.this.enteringViews) {
                    vw.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                for (View vw : NavigationController.this.exitingViews) {
                    vw.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                // Removal by index relies on the placeholder children matching the stack order, so
                // it must happen before pop().
                View topScreenView = NavigationController.this.screenPlaceholder.getChildAt(getScreensCount() - 1);
                NavigationController.this.screenPlaceholder.removeView(topScreenView);
                // Values are saved while the leaving controller is still reachable.
                NavigationController.this.checkAndSaveFieldValues(fromController);
                NavigationController.this.controllers.pop();
                // Called after pop() so it resets alpha and X translation of the newly revealed
                // screen's items and footer.
                NavigationController.this.setDefaultViewsState();
                // The revealed screen's form fields regain focus, which completePushScreen removed
                // when it was covered.
                NavigationController.this.setViewsFocusable(
                        NavigationController.this.controllers.peek().fields,
                        true
                );
                // The revealed screen learns it became visible through a pop and which controller
                // left.
                NavigationController.this.controllers.peek().onStart(ScreenActivityType.POP_SCREEN,
                        ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER, fromController));
                NavigationController.this.controllers.peek().getRootScrollView().enableScroll();
                //SwipeRefresh must be enabled only after the Views are reset to the default values
                NavigationController.this.manageSwipeRefresh(NavigationController.this.controllers.peek(), true);
                // Changing the current displayed scrollview at the bottom of the stack and its
                // current Y scroll value
                if (NavigationController.this.parentNavController == null
                        && NavigationController.this.controllers.peek().rootScrollView != null) {
                    // Only the top-level controller drives which scroll view the side menu
                    // watches; modal levels leave it.
                    mainAct.menuHandler.currentScrollView = NavigationController.this.controllers.peek().rootScrollView;
                    mainAct.updateMenuBackground();
                }
                // Cleared last so a new push or pop can't start mid cleanup.
                NavigationController.this.isDragged = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Restores full alpha and zero X translation for every item and footer child of the top
     * screen, undoing leftover transition state; Y translation is not reset here.
     */
    private void setDefaultViewsState() {
        View child;
        for (int i = 0; i < this.controllers.peek().screenItemsContainer.getChildCount(); i++) {
            child = this.controllers.peek().screenItemsContainer.getChildAt(i);
            child.setAlpha(1);
            child.setTranslationX(0.0f);
        }

        for (int i = 0; i < this.controllers.peek().footerItemsContainer.getChildCount(); i++) {
            child = this.controllers.peek().footerItemsContainer.getChildAt(i);
            child.setAlpha(1);
            child.setTranslationX(0.0f);
        }
    }

    private void releaseDraggedPopTransition() {
        // Time to return to 100 is proportional to the distance left: value 75 gives 1300 / 100 *
        // 25 = 325 ms.
        final long animLength = (long) (this.transitionDuration / 100f * (100 - this.transitionAnimValue));
        // At 100 or above nothing is left to animate, so cleanup runs immediately.
        if (animLength <= 0) {
            releaseDraggedPopTransitionEnd();
            return;
        }

        final BaseViewController toController = this.controllers.get(this.controllers.size() - 2);
        final BaseViewController fromController = this.controllers.peek();
        // Animates back up to 100 with the same per-frame refresh as the completing path.
        ValueAnimator animator = ValueAnimator.ofFloat(this.transitionAnimValue, 100.f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(animLength);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                NavigationController.this.transitionAnimValue = (float) animation.getAnimatedValue();
                NavigationController.this.refreshViewsInPopTransition();
                NavigationController.this.refreshScreenBackgroundInTransition(toController, fromController);
            }
        });
        animator.start();
        // Blocks push and pop until releaseDraggedPopTransitionEnd clears it.
        this.isAnimating = true;
        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end listener delegates to the same cleanup as the zero-length case.
                NavigationController.this.releaseDraggedPopTransitionEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Restores the top screen after a cancelled drag: scrolling, its background color (cleared to
     * transparent at ACTION_DOWN) and background image, then hides the screen below again.
     */
    private void releaseDraggedPopTransitionEnd() {
        this.isAnimating = false;
        // Drops hardware layers set for the cancelled transition.
        for (View vw : this.enteringViews) {
            vw.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        for (View vw : this.exitingViews) {
            vw.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        BaseViewController vc = this.controllers.peek();
        vc.getRootScrollView().enableScroll();
        // The top screen is told its pop was abandoned.
        vc.onCancelTransition();
        vc.rootView.setBackgroundColor(vc.backgroundColor);
        ScreenBackgroundImageView iv = vc.backgroundImage;
        if (iv != null) {
            iv.setVisibility(View.VISIBLE);
        }
        // Cleared before hiding the lower screen so gestures are accepted again.
        this.isDragged = false;
        vc = this.controllers.get(this.controllers.size() - 2);
        // The lower screen returns to GONE, as completePushScreen leaves every screen but the top.
        vc.getRootView().setVisibility(View.GONE);
    }

    private float getAnimValueFromTouch(float x) {
        // Maps finger x to the pop scale: x=0 gives 100 and x=width gives 0; on a 1080-px root,
        // x=270 gives 100 - 270 / 10.8 = 75.
        return 100 - (x / (this.rootView.getWidth() / 100.f));
    }

    //This function is needed to implement the TouchEventHandler Interface
    @Override
    public void removeEventsOverLimit() {
        // Delegates trimming of old samples to TouchEvent.
        TouchEvent.removeEventsOverLimit(this.touchEvents);
    }

    public void expandGestureOverlay() {
        // Full width lets the gesture handler see touches anywhere on the screen;
        // contractGestureOverlay returns it to the dimension width.
        FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) gestureOverlay.getLayoutParams();
        glp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        gestureOverlay.setLayoutParams(glp);
    }

    public void contractGestureOverlay() {
        FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) gestureOverlay.getLayoutParams();
        // Same dimension width that applyLayoutParams reapplies after configuration changes.
        glp.width = activity.getResources().
                getDimensionPixelSize(R.dimen.gardafen_gesture_overlay_width);
        gestureOverlay.setLayoutParams(glp);
    }

    public void onKeyboardHidden() {
        // Forwarded to the visible screen only.
        controllers.peek().onKeyboardHidden();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // With a modal shown, the event goes to the modal's nested controller and never to this
        // level's screens; a modal without a nested controller drops it.
        if (presentedViewController != null) {
            // Modal window controller is displayed.
            if (presentedViewController.navigationController != null) {
                presentedViewController.navigationController.onWindowFocusChanged(hasFocus);
            }
            return;
        }

        // An empty stack has no fields to notify.
        if (controllers.size() == 0) {
            // This is transient state when Controly starts. Elements are not created yet.
            return;
        }

        // Only form text field containers on the top screen receive the focus change.
        for (Field field : controllers.peek().screenData.fields) {
            if (field.view != null && field.view instanceof FormTextFieldContainer) {
                ((FormTextFieldContainer) field.view).onRootWindowFocusChanged(hasFocus);
            }
        }
    }

    public void closeAllDropDowns() {
        // Same routing as onWindowFocusChanged: the deepest modal handles it, otherwise the top
        // screen's form fields.
        if (presentedViewController != null) {
            // Modal window controller is displayed.
            if (presentedViewController.navigationController != null) {
                presentedViewController.navigationController.closeAllDropDowns();
            }
            return;
        }

        if (controllers.size() == 0) {
            // This is transient state when Controly starts. Elements are not created yet.
            return;
        }

        for (Field field : controllers.peek().screenData.fields) {
            // Each form text field container on the top screen closes its drop-down.
            if (field.view != null && field.view instanceof FormTextFieldContainer) {
                ((FormTextFieldContainer) field.view).forceCloseDropDown();
            }
        }
    }

    public void disableAllFormTextFieldContainers() {
        // Disables every form text field container on the top screen; needs a non-empty stack.
        for (Field field : controllers.peek().screenData.fields) {
            if (field.view != null && field.view instanceof FormTextFieldContainer) {
                field.view.setEnabled(false);
            }
        }
    }

    public void enableAllFormTextFieldContainers() {
        // Re-enables the same set disabled by disableAllFormTextFieldContainers.
        for (Field field : controllers.peek().screenData.fields) {
            if (field.view != null && field.view instanceof FormTextFieldContainer) {
                field.view.setEnabled(true);
            }
        }
    }

    public View getContentShade() {
        View contentShade = this.contentShade;
        // Recurses through nested modals and returns the shade of the deepest level that has one.
        if (showingModalScreen() && this.presentedViewController.navigationController != null) {
            // We resolve the last modal view controller.
            contentShade = this.presentedViewController.navigationController.getContentShade();
        }
        return contentShade;
    }

    /**
     * Animated: cancels a running fade, fades alpha 1 to 0 over 250 ms and sets GONE at the end.
     * Not animated: GONE at once.
     */
    public void hideTitle(boolean animated) {
        final NavigationController navCont = this.thisNavController;
        if (animated) {
            if (this.progressBarTitleAnim != null && this.progressBarTitleAnim.isRunning()) {
                this.progressBarTitleAnim.cancel();
            }

            // Always starts from full alpha, whatever alpha a cancelled fade left.
            this.progressBarTitleAnim = ValueAnimator.ofFloat(1.f, 0.f);
            this.progressBarTitleAnim.setDuration(PROGRESS_BAR_TITLE_ANIM_DURATION);
            this.progressBarTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    navCont.progressBarTitle.setAlpha((float) animation.getAnimatedValue());
                }
            });
            this.progressBarTitleAnim.start();

            // GONE is applied only after the fade ends so the title remains laid out while fading.
            this.progressBarTitleAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    navCont.progressBarTitle.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        } else {
            navCont.progressBarTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the title visible at full alpha at once; an animated call then restarts the alpha from
     * 0 to 1 over 250 ms.
     */
    public void showTitle(boolean animated) {
        final NavigationController navCont = this.thisNavController;
        navCont.progressBarTitle.setVisibility(View.VISIBLE);
        navCont.progressBarTitle.setAlpha(1);
        if (!animated) {
            return;
        }

        // Cancels any running fade before starting the new one.
        if (this.progressBarTitleAnim != null && this.progressBarTitleAnim.isRunning()) {
            this.progressBarTitleAnim.cancel();
        }

        navCont.progressBarTitleAnim = ValueAnimator.ofFloat(0.f, 1.f);
        navCont.progressBarTitleAnim.setDuration(PROGRESS_BAR_TITLE_ANIM_DURATION);
        navCont.progressBarTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                navCont.progressBarTitle.setAlpha((float) animation.getAnimatedValue());
            }
        });

        navCont.progressBarTitleAnim.start();
    }

    public void setNavigationBarBackground(Screen screen) {
        // The screen's background color string sets the bar color; an empty string falls back to
        // white.
        if (!screen.backgroundColor.isEmpty()) {
            this.setProgressBarBackground(ColorUtils.colorForColorString(activity, screen.backgroundColor),
                    screen.backgroundImage);
        } else {
            this.setProgressBarBackground(Color.WHITE, screen.backgroundImage);
        }
    }

    public void onBackPressed() {
        // Called only with a modal shown. No nested controller closes the modal; a nested modal of
        // its own defers back to it; more than one screen pops; otherwise the modal's screen
        // handles back and closes through the callback.
        NavigationController curModal = presentedViewController.navigationController;
        if (curModal == null) {
            // Close the modal screen
            this.hideModalScreen();
        } else if (curModal.presentedViewController != null) {
            // Defer event to child modal screen.
            curModal.onBackPressed();
        } else if (curModal.getScreensCount() > 1) {
            // Pop screen behavior
            presentedViewController.navigationController.popScreen(true, false, null);
        } else {
            // Close modal.
            presentedViewController.onBackButtonPressed(this::hideModalScreen);
        }
    }

    /**
     * Current view controller to be presented modally on screen
     */
    public BaseViewController presentedViewController;

    /**
     * Set the initial view controller once the Navigation Controller is instantiated.
     *
     * @param viewController view controller.
     */
    @SuppressWarnings("ConstantConditions")
    public void initWithRootViewController(final BaseViewController viewController) {
        // Adds the first screen without animation: its view goes into the placeholder and its
        // controller onto the stack, keeping both in the same order.
        final int screenResource = getScreenResource(viewController);
        // Inflated without a parent, so the placeholder supplies default layout params when the
        // view is added.
        final View screenView = this.activity.getLayoutInflater().inflate(screenResource,
                null);
        this.screenPlaceholder.addView(screenView);
        viewController.setNavigationController(this, screenView);
        // Sticky-footer layouts don't get the test description.
        if (ApiInstance.isAutomatedTesting
                && screenResource != R.layout.gardafen_screen_sticky_footer
                && screenView != null) {
            screenView.setContentDescription(activity.getResources()
                    .getString(R.string.testing_root_view));
        }
        this.controllers.add(viewController);
    }

    /**
     * Return the resource id of the screen for the given BaseScreenViewController.
     * Returns regular or sticky footer layout.
     */
    public static int getScreenResource(final BaseViewController viewController) {
        // The sticky footer option wins over the SDK or app choice; without screen data the plain
        // layout is used.
        boolean hasStickyFooter = viewController.screenData != null
                && viewController.screenData.params.contains("TDScreenOptionStickyFooter");
        int resourceId = Misc.isSdk() ? R.layout.gardafen_sdk_screen :
                R.layout.gardafen_screen;
        if (hasStickyFooter) {
            resourceId = R.layout.gardafen_screen_sticky_footer;
        }
        return resourceId;
    }

    /**
     * Stops any running refresh; refreshable=false disables pull to refresh, true enables it only
     * for screens with TDScreenOptionPullToRefresh.
     */
    private void manageSwipeRefresh(BaseViewController vc, boolean refreshable) {
        if (vc.swipeRefresh == null) {
            return;
        }
        // Make sure that swipe refresh is not refreshing on navigation
        if (vc.swipeRefresh.isRefreshing()) {
            vc.swipeRefresh.setRefreshing(false);
        }
        // Disabling ignores screen data, so a covered screen always stops refreshing.
        if (!refreshable) {
            vc.swipeRefresh.setRefreshEnabled(false);
            return;
        }
        if (vc.screenData == null) {
            return;
        }
        // Without the option the current enabled state is left unchanged.
        if (vc.screenData.params.contains("TDScreenOptionPullToRefresh")) {
            vc.swipeRefresh.setRefreshEnabled(true);
        }
    }

    /**
     * Push view controller
     *
     * @param viewController view controller.
     * @param animated       set to true to animate transition.
     */
    public void pushViewController(final BaseViewController viewController,
                                   boolean animated) {
        // Convenience overload with no completion callback and no forwarded params.
        this.pushViewController(viewController, animated, null, null);
    }

    /**
     * Pushes a screen on top of the stack. A video room controller is handed to
     * loadVideoRoomViewController instead and never joins the stack; every other controller gets a
     * view, a request and a staggered or instant transition.
     */
    public void pushViewController(final BaseViewController viewController, boolean animated,
                                   @Nullable Runnable onComplete,
                                   @Nullable HashMap<String, Object> forwardedParams) {
        // Ignored while another transition, a drag or a null controller would break the stack and
        // placeholder alignment.
        if (this.isAnimating || this.isDragged || viewController == null) {
            return;
        }

        // Hides the side menu and flags the gesture handler to ignore a drag already in progress.
        this.mainAct.menuHandler.setMenuHidden();
        mainAct.menuHandler.menuWasReset = true;
        Logger.TDLogI(this, " " + this.id + " pushViewController: " +
                viewController.screenData.name + " | " + viewController.screenData.osController + " | " + this.controllers.size());
        URLResponse urlResponse = viewController.urlResponse;
        // The view that sent the request, if any, stops its activity indicator once the push is
        // under way.
        final IndicatorViewActions sender = urlResponse != null ? (IndicatorViewActions) urlResponse.sender.get() : null;

        // The menu updates its buttons for the incoming screen's name.
        if (mainAct != null)
            mainAct.menuHandler.handleMenuButtons(viewController.screenData.name);

        if (viewController instanceof VideoRoomViewController) {
            // Video room controllers skip the stack and return before isAnimating is set.
            loadVideoRoomViewController(viewController, sender);
            return;
        }

        // From here until completePushScreen, push, pop and drags are refused and user interaction
        // is switched off.
        this.isAnimating = true;
        // Prevent any user interation during the push transition
        ApiInstance.userInteractionEnabled = false;
        final NavigationController nc = this.thisNavController;
        // Create new screen.
        final int screenResource = getScreenResource(viewController);
        // Inflated with the placeholder as parent for layout params but not attached, so addView
        // below attaches it exactly once.
        final View screenView = this.activity.getLayoutInflater().inflate(screenResource,
                this.screenPlaceholder, false);

        if (ApiInstance.isAutomatedTesting
                && screenResource != R.layout.gardafen_screen_sticky_footer
                && screenView != null) {
            screenView.setContentDescription(activity.getResources().getString(R.string.testing_root_view));
        }
        // The view is added before the controller is pushed onto the stack, keeping both in the
        // same order.
        this.screenPlaceholder.addView(screenView);
        // Disable swipe refresh for current view controller
        final BaseViewController currentController = this.controllers.peek();
        // The covered screen can't start a refresh during or after the push.
        manageSwipeRefresh(currentController, false);
        // An open nav bar overlay bubble from the covered screen is closed.
        closeBubbleOverlayIfNeeded(currentController);
        viewController.setNavigationController(nc, screenView);
        // Views are built before the transition, so getOrderedViews can list them.
        viewController.setupScreenWithData(viewController.screenData);
        // TDScreenOptionStartNewFlow starts an empty request with no response; otherwise the
        // request is built from the covered screen, its response carried over, and its hidden
        // response fields added.
        if (viewController.screenData.params.contains("TDScreenOptionStartNewFlow")) {
            viewController.urlRequest = new URLRequest();
            viewController.urlResponse = null;
        } else {
            // Build the new request from the current controller
            viewController.urlRequest = currentController.buildURLRequest();
            // Sets url response coming from the backend.
            viewController.urlResponse = currentController.urlResponse;

            if (currentController.responseHiddenFields != null) {
                // Hidden fields are read from the top screen, which is still the covered one here.
                viewController.urlRequest.populateParams(this.controllers.peek().responseHiddenFields);
            }
        }

        // If progress is 0 then we reset to home screen
        if (viewController.screenData.progress == 0) {
            // Progress 0 always starts a fresh request; the response is kept only when either
            // screen is a PinScreenViewController.
            viewController.urlRequest = new URLRequest();

            // We don't reset urlResponse in VCs that listen for PIN resets.
            if (!(viewController instanceof PinScreenViewController)
                    && !(currentController instanceof PinScreenViewController)) {
                viewController.urlResponse = null;
            }
        }

        // Add the screen.
        this.controllers.add(viewController);
        // Pushing clears the do-not-show-PIN-prompt flag of the main activity.
        if (this.mainAct != null) {
            this.mainAct.doNotShowPinPrompt = false;
        }
        // Lets refreshViewsInPushTransition hide the covered screen's items once during this push.
        exitingTransitionsCompleted = false;

        // The transition needs laid-out views, so it starts on the first layout pass with nonzero
        // width and the listener then removes itself.
        if (animated) {
            // Creating a view transition
            screenView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // If the screen View's width is zero it hasn't been laid out yet.
                    if ((v.getWidth() == 0)) {
                        return;
                    }

                    // Ordered views are read now, after layout, since they determine frame counts
                    // and tags.
                    nc.enteringViews = viewController.getOrderedViews();
                    nc.exitingViews = currentController.getOrderedViews();
                    nc.calcTransitionDuration();
                    // Exiting views are tagged first because setEnteringViews starts from
                    // lastDelayPlusDuration, which setExitingViews computes.
                    nc.setExitingViews(true);
                    nc.setEnteringViews(true);
                    // Must follow both tagging calls, as companion views copy an existing tag and
                    // join one of the lists.
                    nc.setViewsInTransition(currentController, viewController);
                    // Disable scrolling of both screens while they are being animated
                    currentController.getRootScrollView().disableScroll();
                    viewController.getRootScrollView().disableScroll();

                    // Starting the transition
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
                    // Linear timing; per-view easing is applied inside
                    // refreshViewsInPushTransition.
                    animator.setInterpolator(new LinearInterpolator());
                    // 1300 ms whatever the number of views.
                    animator.setDuration(transitionDuration);

                    // Each frame stores the value, then updates views, bar and background from it.
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            nc.transitionAnimValue = (float) animation.getAnimatedValue();
                            // Refreshing the views position and transparency
                            nc.refreshViewsInPushTransition();
                            // Refresh the screen background image/color
                            nc.refreshScreenBackgroundInTransition(currentController, viewController);
                        }
                    });

                    // Notify both VCs that the transition has started.
                    currentController.onStartPopTransition();
                    // Both screens are told the transition began before the first frame runs.
                    viewController.onPushTransitionStart();
                    animator.start();
                    // The end listener does all cleanup; cancellation is not handled.
                    animator.addListener(new ValueAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Completing the push transition.
                            nc.completePushScreen(currentController, onComplete, true, forwardedParams);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                    });

                    // Stops the indicator once the animation has started.
                    if (sender != null) {
                        sender.stopActivityIndicatorView();
                    }

                    // Removing itself keeps later layout passes from starting another transition.
                    v.removeOnLayoutChangeListener(this);
                }
            });

        } else {
            // Complete push transition without any animation
            this.transitionAnimValue = 100;
            // Instant pushes render the final state at value 100 before cleanup.
            this.refreshViewsInPushTransition();
            currentController.onStartPopTransition();
            viewController.onPushTransitionStart();

            // Cleanup without an animation frame; completion still runs through the handler.
            completePushScreen(currentController, onComplete, false, forwardedParams);

            if (sender != null) {
                sender.stopActivityIndicatorView();
            }
        }
    }

    private void closeBubbleOverlayIfNeeded(BaseViewController baseViewController) {
        // Closes the bubble only for screens using TDScreenOptionNavBarOverlay.
        if (baseViewController.screenData != null
                && baseViewController.screenData.params.contains("TDScreenOptionNavBarOverlay")){
            navBarOverlayLayout.hideIntroBubble();
        }
    }

    /**
     * Animates the background color of the screen while 2 different view controllers are transitioning
     */
    final void refreshScreenBackgroundInTransition(BaseViewController current, final BaseViewController next) {
        // Blends backgrounds between two screens from the current value. Images are handled only
        // when their URLs differ and at least one is set; the color blend runs whenever the ints
        // differ. popScreen passes the destination as current, so as the value falls from 100 to 0
        // the color moves toward the destination.
        String bgUrlCurrent = current.screenData.backgroundImage;
        String bgUrlNext = next.screenData.backgroundImage;
        // Render only if one of background image(url) are exist
        if ((!bgUrlCurrent.isEmpty() || !bgUrlNext.isEmpty()) &&
                !bgUrlCurrent.equalsIgnoreCase(bgUrlNext)) {
            if (current.backgroundImage != null) {
                // Transparacy transition of the IMAGE background (if exists)
                if (!bgUrlCurrent.isEmpty()) {
                    // Start transparency change for current image
                    if (this.transitionAnimValue < 45) {
                        // Below 45 the current image's white filter alpha grows with the value,
                        // e.g. 20 gives round(20 * 5.6) = 112; from 45 on it stays at 255.
                        int visibilityRate = Math.round(this.transitionAnimValue * 5.6f);
                        current.backgroundImage.setColorFilter(Color.argb(visibilityRate, 255, 255, 255));
                    } else {
                        current.backgroundImage.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                } else {
                    // Without its own URL the current image gets the full white filter.
                    current.backgroundImage.setColorFilter(Color.argb(255, 255, 255, 255));
                }

            }
            if (next.backgroundImage != null) {
                if (!bgUrlNext.isEmpty()) {
                    // Start transparency change for next controller
                    if (this.transitionAnimValue > 55) {
                        int visibilityRate = Math.round((55 - this.transitionAnimValue) * 5.6f);
                        next.backgroundImage.setColorFilter(
                                Color.argb(visibilityRate, 255, 255, 255));
                        if (next.backgroundImage.getVisibility() != View.VISIBLE) {
                            // Visibility is set in a posted runnable, so it takes effect after
                            // this frame's refresh returns.
                            next.backgroundImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    next.backgroundImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        next.backgroundImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Without its own URL the next image stays INVISIBLE throughout.
                    next.backgroundImage.setVisibility(View.INVISIBLE);
                }

            }
        }

        // Blend ratio is value/100: at 25 the color is a quarter of the way from current to next.
        if (current.backgroundColor != next.backgroundColor) {
            // Transition between the two colors based on the transition value
            int calculatedColor = androidx.core.graphics.ColorUtils.blendARGB(
                    current.backgroundColor,
                    next.backgroundColor,
                    this.transitionAnimValue / 100.f);
            // Only the current screen's root gets the blended color.
            current.rootView.setBackgroundColor(calculatedColor);
        }
    }

    /**
     * Cleans everything up once the push transition has ended
     */
    final void completePushScreen(final BaseViewController fromController, final @Nullable Runnable completed,
                                  boolean animated, final @Nullable HashMap<String, Object> forwardedParams) {
        // Ends the push: releases animation flags, resets view state, may collapse the stack to a
        // new root, starts the new screen and pauses the covered one, then posts the completion
        // callback.
        this.isAnimating = false;
        ApiInstance.userInteractionEnabled = true;
        //Restoring the View elements to its correct position
        if (this.enteringViews != null) {
            // Entering views return to their laid-out position and full alpha; their hardware
            // layers are released.
            for (View vw : this.enteringViews) {
                vw.setTranslationX(0);
                vw.setTranslationY(0);
                vw.setAlpha(1);
                vw.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        // Exiting views keep their transition state; only layers are released, and the covered
        // screen is hidden below.
        if (this.exitingViews != null) {
            for (View vw : this.exitingViews) {
                vw.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        final BaseViewController toController = this.controllers.peek();

        // If progress is 0 then we reset to home screen
        if (toController.screenData.progress == 0) {
            // A progress-0 screen becomes the only screen. Its request is reset as in
            // pushViewController, the stack keeps just it, and all placeholder children but the
            // last are removed: 4 children means removeViews(0, 3).
            toController.urlRequest = new URLRequest();

            // We don't reset urlResponse in VCs that listen for PIN resets.
            if (!(fromController instanceof PinScreenViewController)
                    && !(toController instanceof PinScreenViewController)) {
                toController.urlResponse = null;
            }

            // Remove all except for the last recent screen
            this.controllers.clear();
            // The stack and the placeholder both end with one entry, keeping their alignment.
            this.controllers.add(toController);
            // Remove all screen views but the last one.
            if (this.screenPlaceholder.getChildCount() > 1) {
                this.screenPlaceholder.removeViews(0, this.screenPlaceholder.getChildCount() - 1);
            }

        }

        if (forwardedParams != null) {
            // Forwarded params are merged after any progress-0 reset, so they survive it.
            toController.urlRequest.params.putAll(forwardedParams);
        }
        // Clears transition colors and filters and shows the new screen's image.
        this.setScreenBackground(toController);

        // The new screen hears the transition ended before onStart tells it how it became visible.
        toController.onPushTransitionEnd();
        toController.onStart(ScreenActivityType.PUSH_SCREEN, ScreenActivityTypeKt.transitionMetadata(
                ScreenTransitionDataKey.FROM_CONTROLLER, fromController));

        // The covered screen's form fields stop taking focus, except when the new screen is the
        // video consult room.
        if (toController.screenData != null && toController.screenData.name != null &&
                !toController.screenData.name.equals("VideoConsultRoom"))
            setViewsFocusable(fromController.fields, false);
        fromController.onPause();
        // Both screens scroll again; disabling happened when the transition was built.
        toController.getRootScrollView().enableScroll();
        fromController.getRootScrollView().enableScroll();

        // Changing the current displayed scrollview at the bottom of the stack and its
        // current Y scroll value
        if (this.parentNavController == null && toController.rootScrollView != null) {
            // Only the top-level controller updates the side menu's scroll view.
            mainAct.menuHandler.currentScrollView = toController.rootScrollView;
            mainAct.updateMenuBackground();
        }

        // Hide all screens below the top one
        for (int i = 0; i < this.screenPlaceholder.getChildCount() - 1; i++) {
            // Every screen view but the last is GONE, which the pop paths undo for the target
            // screen.
            this.screenPlaceholder.getChildAt(i).setVisibility(View.GONE);
        }
        // The gesture handler accepts menu drags again.
        mainAct.menuHandler.menuWasReset = false;
        if (completed != null) {
            // Posted so the callback runs after this method and the current frame finish.
            this.mainAct.getHandler().post(completed);
        }
    }

    public void setScreenBackground(BaseViewController currentController) {
        // Set background
        currentController.rootView.setBackgroundColor(currentController.backgroundColor);

        // Set image background (if any)
        FrameLayout backgroundImageLayout = currentController.backgroundImage;
        if (backgroundImageLayout != null) {
            // The image may have been left INVISIBLE by a transition.
            backgroundImageLayout.setVisibility(View.VISIBLE);
        }
        if (currentController.backgroundImage != null) {
            // Filter 0 removes the white overlay applied during transitions.
            currentController.backgroundImage.setColorFilter(0);
        }
    }

    /**
     * Sets the focusable state of the FormTextFieldContainer fields
     *
     * @param fieldViews Fields
     * @param focusable  Manage their focusable/editable state
     */
    private void setViewsFocusable(HashMap<String, View> fieldViews, boolean focusable) {
        // Only FormTextFieldContainer views change; both focusable and focusable-in-touch-mode
        // follow the flag.
        for (Map.Entry<String, View> fieldViewEntry : fieldViews.entrySet()) {
            if (!(fieldViewEntry.getValue() instanceof FormTextFieldContainer)) {
                continue;
            }

            fieldViewEntry.getValue().setFocusable(focusable);
            fieldViewEntry.getValue().setFocusableInTouchMode(focusable);
        }
    }

    public void resizeProgressBarIndicatorContainer() {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();
        // Resizes only when the width is an explicit pixel value: root 1080, margins 48 and 96,
        // progressBar 1 gives round(936 * 1) = 936; MATCH_PARENT and 0 are left alone.
        if (rlp.width != ViewGroup.LayoutParams.MATCH_PARENT && rlp.width != 0) {
            rlp.width = Math.round((this.rootView.getWidth() - rlp.leftMargin - rlp.rightMargin) * controllers.peek().progressBar);
            // Requesting layout on the parent makes the new width take effect.
            progressBarIndicatorContainer.getParent().requestLayout();
        }
        if (presentedViewController != null && presentedViewController.navigationController != null) {
            //Recursively schedule modal screen indicator to be resized
            presentedViewController.navigationController.resizeProgressBarIndicatorContainer();
        }
    }

    public void setNavBarOverlayFields(ArrayList<Field> fields, BaseViewController viewController) {
        // The overlay builds its content from these fields for the given screen.
        navBarOverlayLayout.setFields(mainAct, fields,
                viewController);
    }

    public void setNavBarGlobalAction(Action action) {
        navBarOverlayLayout.setGlobalAction(action);
    }

    public NavBarOverlayLayout getNavBarOverlayLayout() {
        return navBarOverlayLayout;
    }

    public void setNavBarIconResource(int resourseId) {
        navBarOverlayLayout.setIconResource(resourseId);
    }

    public void setNavBarIconColor(int navBarIconColor) {
        navBarOverlayLayout.setIconColor(navBarIconColor);
    }

    public void onActivityPaused() {
        // A presented screen with data takes the pause instead of this level's top screen; video
        // room controllers are never notified here.
        if (presentedViewController != null && presentedViewController.screenData != null
                && !(presentedViewController instanceof VideoRoomViewController)) {
            presentedViewController.onActivityPaused();
            return;
        }
        // Without such a modal, the top screen is paused unless it is a video room.
        if (getTopController() != null && !(getTopController() instanceof VideoRoomViewController)) {
            getTopController().onActivityPaused();
        }
    }

    public void onActivityResumed() {
        // Same routing as onActivityPaused.
        if (presentedViewController != null && presentedViewController.screenData != null
                && !(presentedViewController instanceof VideoRoomViewController)) {
            presentedViewController.onActivityResumed();
            return;
        }
        if (getTopController() != null && !(getTopController() instanceof VideoRoomViewController)) {
            getTopController().onActivityResumed();
        }
    }

    /**
     * Tags each entering view with its window. Entering views begin two steps after the exiting
     * ones end, each starts 5 frames after the previous and lasts 12 frames. With 3 exiting and 4
     * entering views (44 frames) the first push window is 50 to 77.27 and the last 84.09 to
     * 111.36, then all are shifted down by 11.36.
     */
    final void setEnteringViews(boolean push) {
        if (push) {
            // On push the new screen's content is INVISIBLE until the first entering window
            // starts.
            controllers.peek().getRootScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
        }
        // Entering views start after the exiting ones. Each view starts 5 frames after the
        // previous one and takes 12 frames to complete its transition
        float delay = this.lastDelayPlusDuration;
        // With 44 frames, one step is 5/44 = 0.1136 and a window is 12/44 = 0.2727 of the
        // timeline.
        float timeStep = 5f / this.totalFrames;
        float velocityDist = 12f / this.totalFrames;
        // View start and end position for the movement
        float start;
        float end = 0;
        // Two empty steps separate the last exiting view from the first entering one: 0.2727
        // becomes 0.5 in the example.
        delay += 2 * timeStep;
        for (int i = 0; i < this.enteringViews.size(); i++) {
            View enteringView = this.enteringViews.get(i);
            // Hardware layers during animation; end listeners reset them to none.
            enteringView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Entering views start fully transparent, so nothing shows before their windows.
            enteringView.setAlpha(0);
            // Screens with progress 0 enter from the bottom, the others from the right
            if (push) {
                // Progress-0 screens enter from below; others from the right, by the same
                // distance.
                if (this.controllers.peek().getScreen().progress == 0) {
                    enteringView.setTranslationY(this.animDistance);
                } else {
                    enteringView.setTranslationX(this.animDistance);
                }
            }
            // Calculate percentile start and end based on frames start and end
            start = 100 * delay;
            // Windows are percentages of the timeline: delay 0.5 gives start 50 and end 77.27.
            end = 100 * (delay + velocityDist);
            if (push) {
                TransitionDirection dir = TransitionDirection.ANIM_FROM_RIGHT;
                if (this.controllers.peek().getScreen().progress == 0) {
                    dir = TransitionDirection.ANIM_FROM_BOTTOM;
                }
                // Push windows are stored as computed, with start below end.
                enteringView.setTag(new ViewTransition(start, end, dir));
            } else {
                // Pop windows are mirrored for the falling value: 50 to 77.27 becomes 50 to 22.73.
                enteringView.setTag(new ViewTransition(100 - start, 100 - end, TransitionDirection.ANIM_FROM_LEFT));
            }

            delay += timeStep;
        }
        float tooMuch;
        // The last views may end later than 100%, which would never be reached.
        // We calculate how much it will be over and shift all the enteringViews transitions
        if (push) {
            // The last push window may end past 100, which the value never reaches: 111.36 shifts
            // every window down by 11.36, so the last becomes 72.73 to 100.
            tooMuch = end - 100;
            if (tooMuch > 0) {
                for (int j = 0; j < this.enteringViews.size(); j++) {
                    ViewTransition vt = ((ViewTransition) this.enteringViews.get(j).getTag());
                    vt.start -= tooMuch;
                    vt.end -= tooMuch;
                }
            }
        } else {
            // For pops the unmirrored end decides the overshoot too: 111.36 shifts every window up
            // by 11.36, moving the last from 15.91 to -11.36 onto 27.27 to 0.
            tooMuch = -(100 - end);
            if (tooMuch > 0) {
                for (int j = 0; j < this.enteringViews.size(); j++) {
                    ViewTransition vt = ((ViewTransition) this.enteringViews.get(j).getTag());
                    vt.start += tooMuch;
                    vt.end += tooMuch;
                }
            }
        }
    }

    /**
     * Tags each exiting view: each starts 2 frames after the previous and lasts 6 frames, after
     * two empty steps. With 44 frames and 3 views the push windows are 9.09-22.73, 13.64-27.27 and
     * 18.18-31.82.
     */
    final void setExitingViews(boolean push) {
        // Each exiting view starts 2 frames after the previous one and takes 6 frames
        // to complete its transition
        float timeStep;
        //If going to the home section
        if (this.controllers.peek().getScreen().progress == 0) {
            // When the top screen has progress 0, the list is reversed in place on push and pop
            // alike, changing the exit order.
            Collections.reverse(this.exitingViews);
        }
        // With 44 frames one step is 2/44 = 0.0455 and a window 6/44 = 0.1364.
        timeStep = 2f / this.totalFrames;
        float velocityDist = 6f / this.totalFrames;

        // View start and end position for the movement
        float start, end = 0;
        float delay = 0;
        // The first exiting view waits two steps, giving start 9.09 in the example.
        delay += 2 * timeStep;
        for (int i = 0; i < this.exitingViews.size(); i++) {
            View exitingView = this.exitingViews.get(i);
            if (push) {
                TransitionDirection dir = TransitionDirection.ANIM_TO_LEFT;
                //If going to the home section
                if (this.controllers.peek().getScreen().progress == 0) {
                    // Progress-0 targets send exiting views downward instead of to the left.
                    dir = TransitionDirection.ANIM_TO_BOTTOM;
                }
                // Calculate percentile start and end based on frames start and end
                start = delay * 100;
                end = start + (velocityDist * 100);
                exitingView.setTag(new ViewTransition(start, end, dir));
            } else {
                TransitionDirection dir = TransitionDirection.ANIM_TO_RIGHT;
                // Calculate percentile start and end based on frames start and end
                start = delay * 100;
                // Pop windows are mirrored: start 9.09 with width 13.64 becomes 90.91 down to
                // 77.27.
                end = (100 - (start + (velocityDist * 100)));
                exitingView.setTag(new ViewTransition(100 - start, end, dir));
            }
            delay += timeStep;
        }
        // In the last view we store the end that we use for the opacity transition
        this.lastExitingViewTransitionEnd = end;
        // The last view's end marks when the old screen is done (31.82 on push, 68.18 on pop); the
        // entering start point removes the two extra steps: 0.2273 + 0.1364 - 0.0909 = 0.2727.
        this.lastDelayPlusDuration = delay + velocityDist - (timeStep * 2);
    }

    final void setViewsInTransition(BaseViewController current, BaseViewController next) {
        // Collects the entering and exiting views into the list of views in transition
        this.viewsInTransition.clear();

        // MyGardafenViewController screens have a companion container that joins the transition
        // with the tag of a container child.
        if (next instanceof MyGardafenViewController) {
            // Add dependent-user image into exiting and entering views
            MyGardafenViewController vc = (MyGardafenViewController) next;
            addHomeScreenCompanionView(next.screenItemsContainer, vc.companionContainer);
        }

        if (current instanceof MyGardafenViewController) {
            // Add dependent-user image into exiting and entering views
            MyGardafenViewController vc = (MyGardafenViewController) current;
            addHomeScreenCompanionView(current.screenItemsContainer, vc.companionContainer);
        }

        // Companions are added to the lists before this union, so they are refreshed with the
        // others.
        this.viewsInTransition.addAll(this.enteringViews);
        this.viewsInTransition.addAll(this.exitingViews);
    }

    private void addHomeScreenCompanionView(ViewGroup container, View companionContainer) {
        // Nothing happens without a companion, a container or any child.
        if (companionContainer == null || container == null ||
                container.getChildCount() == 0) {
            return;
        }

        // Add the companion view to the transitioning views, reusing the transition
        // of the first child of the container that takes part in the transition.
        View child;
        Object tag;
        // Walks the container's children until one belongs to the entering or exiting list; the
        // companion copies its tag and joins the same list.
        for (int i = 0; i < container.getChildCount(); i++) {
            child = container.getChildAt(i);
            tag = child.getTag();
            if (!(tag != null && this.enteringViews.contains(child) || this.exitingViews.contains(child))) {
                continue;
            }

            companionContainer.setTag(tag);
            if (this.enteringViews.contains(child)) {
                this.enteringViews.add(companionContainer);
                return;
            }

            if (this.exitingViews.contains(child)) {
                this.exitingViews.add(companionContainer);
                return;
            }

            return;
        }

    }

    /**
     * Refreshes all the Views required fot the push transition
     */
    final void refreshViewsInPushTransition() {
        // Needs a covered screen to interpolate from.
        if (this.controllers.size() < 2) {
            return;
        }

        BaseViewController currentController = this.controllers.peek();
        float animVal;
        // Ensures setNavigationBar runs at most once per frame.
        boolean navBarSet = false;

        // Bar buttons, indicator and colors are updated before the screen views.
        this.refreshProgressBar();

        for (int i = 0; i < this.viewsInTransition.size(); i++) {
            View vw = this.viewsInTransition.get(i);
            ViewTransition vwt = (ViewTransition) vw.getTag();

            // Here we calculate the phase for the view transition between RANGE 0-100 (transitionValue percent)
            if (this.transitionAnimValue >= vwt.start - REFRESHING_VIEWS_OVER_MARGIN
                    && this.transitionAnimValue <= vwt.end + REFRESHING_VIEWS_OVER_MARGIN) {
                // Set the navigation bar once, when the first entering view is in range
                if (!navBarSet && this.enteringViews.contains(vw)) {
                    // The new screen's margins and bar color are set as soon as the first entering
                    // view is within its window.
                    this.setNavigationBar(currentController);
                    navBarSet = true;
                }

                float vwTransValue = this.transitionAnimValue;
                float transitionWidth = vwt.end - vwt.start;
                // Normalize transition width value to 100 value to have the same scale as the dynamic transition value (0-100)
                float transitionWidthPercentage;
                transitionWidthPercentage = transitionWidth / 100;
                // A view's own progress is its distance into its window scaled to 0-100: window
                // 38.64 to 65.91 at value 52.27 gives 13.63 / 0.2727 = 50.
                float from = vwTransValue - vwt.start;
                // Negative distances inside the tolerance count as the window start.
                if (from < 0) from = 0;
                // currentTransitionPercentage represents the progress of this view's own transition
                float currentTransitionPercentage = from / transitionWidthPercentage;
                switch (vwt.direction) {
                    case ANIM_FROM_RIGHT:
                        // Decelerate easing: 50 maps to 1 - 0.5² = 0.75, so the view sits at a
                        // quarter of the distance to the right with alpha 0.75.
                        animVal = this.decelerateInterpolator.getInterpolation(currentTransitionPercentage / 100) * 100;
                        vw.setTranslationX(this.animDistance - getInterpolatedValue(0, this.animDistance, animVal));
                        vw.setAlpha(getInterpolatedValue(0, 1, animVal));
                        break;
                    case ANIM_TO_LEFT:
                        animVal = this.accelerateInterpolator.getInterpolation(currentTransitionPercentage / 100) * 100;
                        // Accelerate easing: 50 maps to 0.25, so the view is a quarter of the way
                        // left with alpha 0.75.
                        vw.setTranslationX(-getInterpolatedValue(0, this.animDistance, animVal));
                        vw.setAlpha(getInterpolatedValue(1, 0, animVal));
                        break;

                    case ANIM_TO_BOTTOM:
                        animVal = this.accelerateInterpolator.getInterpolation(currentTransitionPercentage / 100) * 100;
                        // Same easing as leaving to the left, applied on Y.
                        vw.setTranslationY(getInterpolatedValue(0, this.animDistance, animVal));
                        vw.setAlpha(getInterpolatedValue(1, 0, animVal));
                        break;

                    case ANIM_FROM_BOTTOM:
                        animVal = this.decelerateInterpolator.getInterpolation(
                                currentTransitionPercentage / 100) * 100;
                        // Entering from below also covers the top margin offset, so views land at
                        // the screen's offset position.
                        vw.setTranslationY(this.animDistance + currentController.topMarginOffset
                                - getInterpolatedValue(0, this.animDistance +
                                currentController.topMarginOffset, animVal));
                        vw.setAlpha(getInterpolatedValue(0, 1, animVal));
                        break;

                    default:
                        break;
                }
            } else if (this.exitingViews.contains(vw)
                    && this.transitionAnimValue >= vwt.end) {
                // An exiting view past its end is forced transparent in case a frame skipped over
                // its window.
                vw.setAlpha(0);

            }
        }

        if ((this.enteringViews != null) && this.enteringViews.size() > 0) {
            // The content of the new screen appears once the value passes the first entering
            // start.
            float startTime = ((ViewTransition) this.enteringViews.get(0).getTag()).start;
            // When the transition reaches the start of the first entering view, the screen content becomes visible
            if (this.transitionAnimValue > startTime
                    && currentController.getRootScrollView().getChildAt(0).getVisibility() == View.INVISIBLE) {
                currentController.getRootScrollView().getChildAt(0).setVisibility(View.VISIBLE);
            }
        }
        // Once the last exiting view is done, hide all the views of the previous screen
        if ((this.transitionAnimValue > this.lastExitingViewTransitionEnd)
                && !exitingTransitionsCompleted) {

            // Once the value passes the last exiting end (31.82 in the example), every item of the
            // covered screen is made transparent.
            BaseViewController prevViewCont = this.controllers.get(this.controllers.size() - 2);
            // Hide the views in the previous screen
            for (int i = 0; i < prevViewCont.screenItemsContainer.getChildCount(); i++) {
                prevViewCont.screenItemsContainer.getChildAt(i).setAlpha(0);
            }
            // Prevents the hiding loop from running again in this push.
            exitingTransitionsCompleted = true;
        }
        // Calling the refresh method on the view controllers, to allow them to modify their views accordingly to the progress
        currentController.onRefreshViewsInPushTransition(this.transitionAnimValue);
    }

    /**
     * Set the current navigation bar
     *
     * @param viewController view controller.
     */
    public void setNavigationBar(BaseViewController viewController) {
        // Sets bar color, then the screen's top margin. Screens with no bar shrink their margin
        // with the transition: height 168 at value 25 gives (75 / 100) * 168 = 126 px.
        int navigationBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);
        final ViewGroup.MarginLayoutParams mlp = viewController.swipeRefresh.getMarginLayoutParams();
        // Sets the correct color and image for progress bar.
        this.setNavigationBarColor(viewController);

        // Hide the header if flag set
        if (Gardafen.hideGardafenHeader())
            return;

        if (viewController instanceof MyGardafenViewController ||
                viewController.screenData.params.contains("TDScreenOptionNoBar")) {
            // The margin between screen and the navbar is animated with the transition
            viewController.topMarginOffset = (100 - this.transitionAnimValue) / 100 * navigationBarHeight;
            mlp.topMargin = Math.round(viewController.topMarginOffset);
        } else {
            viewController.topMarginOffset = 0;
            // Screens with a bar sit fully below it with no extra offset.
            mlp.topMargin = navigationBarHeight;
        }

        // Writing the params back applies the margin.
        viewController.swipeRefresh.setMarginLayoutParams(mlp);
    }

    public void setNavigationBarColor(BaseViewController toController) {
        // Screens without a bar and screens with a background image resource get a transparent bar
        // and no shade.
        if (toController instanceof MyGardafenViewController ||
                toController.screenData.params.contains("TDScreenOptionNoBar")) {
            // Screens without a bar get a transparent navigation bar background
            this.progressBarShade.setVisibility(View.INVISIBLE);
            this.setProgressBarBackground(Color.TRANSPARENT, null);
        } else if (toController.backgroundImageResource != 0) {
            this.setProgressBarBackground(Color.TRANSPARENT, null);
            this.progressBarShade.setVisibility(View.INVISIBLE);
        } else {
            int barColor = controllerNavBarColor(toController);
            // During a transition the color blends from the covered screen's bar color to the new
            // one; requires enteringViews to be tagged.
            if ((this.controllers.size() > 1) && (this.enteringViews.size() > 0)) {

                int backgroundColor = controllerNavBarColor(toController);
                BaseViewController previousControlly = this.controllers.get(this.controllers.size() - 2);

                // The color transition starts slightly before the first entering view starts
                float transitionStart = ((ViewTransition) this.enteringViews.get(0).getTag()).start - REFRESHING_VIEWS_OVER_MARGIN;
                // The blend starts 1.5 before the first entering view and is scaled over what
                // remains: first start 38.64 gives 37.14, so value 70 gives 32.86 * 100 / 62.86 =
                // 52.27, a blend ratio of 0.5227.
                float currentTransitionPercentage = this.transitionAnimValue - transitionStart;
                float remainingPercentage = 100 - (transitionStart);
                currentTransitionPercentage *= (100 / remainingPercentage);

                barColor = androidx.core.graphics.ColorUtils.blendARGB(
                        controllerNavBarColor(previousControlly),
                        backgroundColor,
                        currentTransitionPercentage / 100);

            }

            // Without a transition the target color is applied directly and the shade shown.
            this.setProgressBarBackground(barColor, null);
            this.progressBarShade.setVisibility(View.VISIBLE);
        }

    }

    private int controllerNavBarColor(BaseViewController viewController) {
        int backgroundColor = viewController.backgroundColor;
        // Logo screens always report a white bar color.
        if (viewController.screenData.params.contains("TDScreenOptionNavBarLogo")) {
            backgroundColor = Color.WHITE;
        }

        return backgroundColor;
    }

    /**
     * Each view controller can define its own progress bar transitions
     * This method refresh each view on the progresas bar individually
     */
    private void refreshProgressBar() {
        // Positions bar buttons, indicator and colors. With one screen it applies the top screen's
        // rest values; with two it interpolates from the covered screen's values, eased by the bar
        // interpolator; either way it then reports to the progress listener.
        float animVal;
        BaseViewController currentController = this.controllers.peek();
        LinearLayout.LayoutParams progressBarIndicatorParams = (LinearLayout.LayoutParams) progressBarIndicator.getLayoutParams();

        // With a single screen no transition exists, so rest values are applied directly.
        if (this.controllers.size() < 2) {
            // In this case we're entering into the app/flow, we do not need to iterate through any transitions
            // So we can just set each value for its position without moving the element around.
            this.backButton.setTranslationX(currentController.backButtonPos);
            this.closeButton.setTranslationX(currentController.closeButtonPos);
            this.closeButtonType2.setTranslationX(currentController.closeButtonType2Pos);
            this.menuButton.setTranslationX(currentController.menuButtonPos);
            if (this.mainAct != null && this.mainAct.mcIndicatorsHelper != null) {
                // The new-message indicator follows the menu button only when the activity has the
                // indicators helper.
                this.menuButtonNewMessagesIndicator.setTranslationX(currentController.menuButtonPos);
            }
            progressBarIndicatorParams.weight = currentController.progressBarIndicator;
            // Stored so updateSDKProgressStatusListener can compare it.
            progressBarIndicatorWeight = progressBarIndicatorParams.weight;
            this.progressBarIndicator.setLayoutParams(progressBarIndicatorParams);

            RelativeLayout.LayoutParams progressBarIndicatorContainerParams = (RelativeLayout.LayoutParams) this.progressBarIndicatorContainer.getLayoutParams();
            progressBarIndicatorContainerParams.setMargins(currentController.progressBarLeft, 0, currentController.progressBarRight, 0);

            // progressBar 0 collapses the container to width 0; otherwise it fills between its
            // margins.
            if (currentController.progressBar == 0) {
                progressBarIndicatorContainerParams.width = 0;
            } else {
                progressBarIndicatorContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            this.progressBarIndicatorContainer.setLayoutParams(progressBarIndicatorContainerParams);
            // The overlay is shown only when the screen's chat button alpha is above 0.
            if (currentController.chatButtonAlpha() > 0) {
                this.navBarOverlayLayout.setVisibility(View.VISIBLE);
                this.navBarOverlayLayout.setAlpha(currentController.chatButtonAlpha());
            } else {
                this.navBarOverlayLayout.setVisibility(View.GONE);
            }

            setProgressBarColor(currentController.barColor);
            setNavBarLogo(currentController.navBarLogoAlpha);
        } else {
            // Elements now have position and have to be moved around.
            BaseViewController previousControlly = this.controllers.get(this.controllers.size() - 2);

            // Back button and close button transition
            animVal = progressBarInterpolator.getInterpolation(this.transitionAnimValue / 100) * 100;

            // Buttons move between the two screens' rest positions: value 25 eases to about 14.64,
            // so a back button going from -120 to 0 sits at -120 + 1.2 * 14.64 ≈ -102.4.
            this.backButton.setTranslationX(
                    getInterpolatedValue(previousControlly.backButtonPos,
                            currentController.backButtonPos, animVal));
            // Animating the CloseButton
            this.closeButton.setTranslationX(
                    getInterpolatedValue(previousControlly.closeButtonPos,
                            currentController.closeButtonPos, animVal));
            this.closeButtonType2.setTranslationX(
                    getInterpolatedValue(previousControlly.closeButtonType2Pos,
                            currentController.closeButtonType2Pos, animVal));
            this.menuButton.setTranslationX(
                    getInterpolatedValue(previousControlly.menuButtonPos,
                            currentController.menuButtonPos, animVal));
            // Same helper condition as the single-screen branch.
            if (this.mainAct != null && this.mainAct.mcIndicatorsHelper != null) {
                this.menuButtonNewMessagesIndicator.setTranslationX(
                        getInterpolatedValue(previousControlly.menuButtonPos,
                                currentController.menuButtonPos, animVal));
            }
            // bar indicator animation
            progressBarIndicatorParams.weight =
                    getInterpolatedValue(previousControlly.progressBarIndicator,
                            currentController.progressBarIndicator, animVal);
            // Stored after interpolation so the listener sees intermediate progress.
            progressBarIndicatorWeight = progressBarIndicatorParams.weight;
            this.progressBarIndicator.setLayoutParams(progressBarIndicatorParams);

            RelativeLayout.LayoutParams prbIndCont = (RelativeLayout.LayoutParams) this.progressBarIndicatorContainer.getLayoutParams();
            // Margins are interpolated before the width, since the width uses the space left
            // between them.
            int progressBarLeft = Math.round(
                    getInterpolatedValue(previousControlly.progressBarLeft,
                            currentController.progressBarLeft, animVal));
            int progressBarRight = Math.round(
                    getInterpolatedValue(previousControlly.progressBarRight,
                            currentController.progressBarRight, animVal));

            // Width minus margins is the space available for the progress bar
            float progressBarIndicatorPercWidth = this.rootView.getWidth() - progressBarLeft - progressBarRight;
            // Width is the free space times each screen's progressBar, interpolated: 936 free px
            // from 0 to 1 at animVal 50 gives 468 px.
            int progressBarIndicatorWidth =
                    Math.round(getInterpolatedValue(
                            progressBarIndicatorPercWidth * previousControlly.progressBar,
                            progressBarIndicatorPercWidth * currentController.progressBar, animVal));
            prbIndCont.width = progressBarIndicatorWidth;
            prbIndCont.setMargins(progressBarLeft, 0, progressBarRight, 0);
            // Requesting layout on the parent applies the width and margins set above.
            this.progressBarIndicatorContainer.getParent().requestLayout();

            // The overlay fades between the two screens' chat alpha.
            this.refreshChatOverlayLayout(previousControlly.chatButtonAlpha(), currentController.chatButtonAlpha());

            // Setting background color
            setProgressBarColor(androidx.core.graphics.ColorUtils.blendARGB(
                    previousControlly.barColor, currentController.barColor, animVal / 100));

            // Logo and indicator cross-fade through setNavBarLogo.
            setNavBarLogo(getInterpolatedValue(previousControlly.navBarLogoAlpha, currentController.navBarLogoAlpha, animVal));
        }
        // Reported on every refresh; the listener is called only when a value changed.
        this.updateSDKProgressStatusListener();
    }

    private void setNavBarLogo(float value) {
        // At 0 only the indicator shows. Below 0.5 the indicator fades out: 0.25 gives alpha 0.5.
        // From 0.5 the logo fades in: 0.75 gives logo alpha 0.5 with the indicator hidden.
        if (value == 0) {
            // Not displaying logo. Show indicator container
            this.navBarLogo.setVisibility(View.GONE);
            this.progressBarIndicatorContainer.setAlpha(1);
        } else if (value < 0.5) {
            // Pushing out logo. Hide indicator container.
            this.navBarLogo.setVisibility(View.GONE);
            this.progressBarIndicatorContainer.setAlpha(1 - (value * 2));
        } else {
            // Showing logo. Hide indicator container.
            this.navBarLogo.setVisibility(View.VISIBLE);
            this.navBarLogo.setAlpha((value * 2) - 1);
            this.progressBarIndicatorContainer.setAlpha(0);
        }
    }

    private void refreshChatOverlayLayout(float currAlpha, float nextAlpha) {
        // Hidden when neither screen shows the button; otherwise its alpha is interpolated using
        // transitionAnimValue as the 0-100 position.
        if (!(currAlpha > 0) && !(nextAlpha > 0)) {
            this.navBarOverlayLayout.setVisibility(View.GONE);
        } else {
            this.navBarOverlayLayout.setVisibility(View.VISIBLE);
            this.navBarOverlayLayout.setAlpha(getInterpolatedValue(currAlpha, nextAlpha, this.transitionAnimValue));
        }
    }

    /**
     * Callbacks for web-view modals: showWebViewModal calls all four methods,
     * showWebViewModalWithController calls only onViewInflated and shouldOverrideUrlLoading.
     */
    public interface WebViewHandler {
        public void onViewInflated(View rootView);

        public void onPageStarted(View rootView, WebView webView, String url);

        public void onPageFinished(View rootView, WebView webView, String url);

        public boolean shouldOverrideUrlLoading(WebView webView, final String url);
    }

    private void updateSDKProgressStatusListener() {
        // Exposing button and indicator position.
        if (Gardafen.getProgressStatusListener() == null) {
            return;
        }

        boolean navigationChanged = false;
        // Depth is the number of parent levels: a modal inside a modal reports 2.
        float currNavLevel = getNavigationLevel(0);
        // The last depth is kept on ApiInstance, shared by every navigation level.
        if (currNavLevel != ApiInstance.lastNavLevel) {
            ApiInstance.lastNavLevel = currNavLevel;
            this.status[0] = currNavLevel;
            navigationChanged = true;
        }

        // Calculate progress from progress bar indicator width.
        if (this.progressBarIndicatorWeight != this.lastProgressBarIndicatorWeight) {
            this.lastProgressBarIndicatorWeight = this.progressBarIndicatorWeight;
            // Progress is the filled share: weight 0.6 for 40% reports 0.4.
            this.status[1] = 1.f - this.lastProgressBarIndicatorWeight;
            navigationChanged = true;
        }

        // Calculate progress button values to invert value when going in reverse direction.
        if (this.backButton.getTranslationX() != this.lastBackButtonPosition) {
            this.lastBackButtonPosition = this.backButton.getTranslationX();
            // A back button at rest (0) reports 1, fully out (-120) reports 0, halfway (-60)
            // reports 0.5.
            this.status[2] = (1.f - (this.lastBackButtonPosition / this.buttonOffScreenTranslateDistance));
            navigationChanged = true;
        }
        boolean closeButtonsChanged = false;
        if (this.closeButton.getTranslationX() != this.lastCloseButtonPosition) {
            this.lastCloseButtonPosition = this.closeButton.getTranslationX();
            // Either close button moving triggers a new slot-3 value.
            closeButtonsChanged = true;
        }

        // The last button to animate could be the closeButtonType2, so its translation is checked too
        if (this.closeButtonType2.getTranslationX() != this.lastCloseButtonNewPosition) {
            // Each close button is compared against its own last position.
            this.lastCloseButtonNewPosition = this.closeButtonType2.getTranslationX();
            closeButtonsChanged = true;
        }
        if (closeButtonsChanged) {
            // Close buttons park at the opposite sign (a positive distance), so 0 reports 1 and
            // fully off screen reports 1 + (-1) = 0. Slot 3 reports the button closest to place.
            this.status[3] = Math.max(
                    1.f + (this.lastCloseButtonPosition / this.buttonOffScreenTranslateDistance),
                    1.f + (this.lastCloseButtonNewPosition / this.buttonOffScreenTranslateDistance));
            navigationChanged = true;
        }
        // Prevent numbers from going out of range just in case.
        if (navigationChanged) {
            // Clamping covers eased or overshooting positions outside 0-1.
            for (int i = 0; i < this.status.length; i++) {
                if (this.status[i] > 1.f) {
                    this.status[i] = 1.f;
                } else if (this.status[i] < 0.f) {
                    this.status[i] = 0;
                }
            }
            // The listener receives the shared header view and the same status array each time.
            Gardafen.getProgressStatusListener().onChange(ApiInstance.headerView, this.status);
        }
    }

    private int getNavigationLevel(int currLevel) {
        // The top level returns the count gathered on the way up.
        if (parentNavController == null) {
            return currLevel;
        }

        return this.parentNavController.getNavigationLevel(currLevel + 1);
    }

    /**
     * Refreshes all the Views required for the pop transition
     */
    private void refreshViewsInPopTransition() {
        // Moves views during a pop, where the value falls from 100 to 0 and each window runs from
        // start down to end. Views outside their window are set to their resting state; views
        // inside are eased by their own progress.
        if (this.controllers.size() < 2) {
            return;
        }

        float animVal;
        BaseViewController currentController = this.controllers.peek();
        // Animating the views involved on the transition

        this.refreshProgressBar();
        for (int i = 0; i < this.viewsInTransition.size(); i++) {
            View vw = this.viewsInTransition.get(i);
            ViewTransition vwt = (ViewTransition) vw.getTag();
            // Here we must calculate the phase for the view transition between RANGE 0-100
            if (!((this.transitionAnimValue <= vwt.start) && (this.transitionAnimValue >= vwt.end))) {
                // Outside of the view's own transition range: set its resting state
                if (this.exitingViews.contains(vw)
                        && this.transitionAnimValue < vwt.start) {
                    // An exiting view whose window is already passed stays transparent.
                    vw.setAlpha(0);
                } else if (this.enteringViews.contains(vw)
                        && this.transitionAnimValue > vwt.end) {
                    // An entering view whose window has not been reached stays transparent.
                    vw.setAlpha(0);
                } else if (this.enteringViews.contains(vw)
                        && this.transitionAnimValue <= vwt.end) {
                    // An entering view past its window rests in place, fully visible.
                    vw.setTranslationX(0);
                    vw.setAlpha(1);
                } else if (this.exitingViews.contains(vw)
                        && this.transitionAnimValue >= vwt.start) {
                    // An exiting view not yet reached stays in place, fully visible.
                    vw.setAlpha(1);
                    vw.setTranslationX(0);
                }
            } else {

                // Duration of the current view transition on a 0-100 range
                float transitionWidth = (vwt.start - vwt.end) / 100;
                // Own progress counts down from the window start: window 90.91 to 77.27 at value
                // 84.09 gives 6.82 / 0.1364 = 50.
                float from = vwt.start - this.transitionAnimValue;
                if (from < 0) {
                    from = 0;
                }
                // Progress of this view's own transition in percentage
                float navbarTransValue = from / transitionWidth;

                switch (vwt.direction) {
                    case ANIM_TO_RIGHT:
                        // Accelerate easing: 50 becomes 25, so the view moves a quarter of the
                        // distance right with alpha 0.75.
                        animVal = this.accelerateInterpolator.getInterpolation(navbarTransValue / 100) * 100;
                        vw.setTranslationX(getInterpolatedValue(0, this.animDistance, animVal));
                        vw.setAlpha(getInterpolatedValue(1, 0, animVal));
                        break;
                    case ANIM_FROM_LEFT:
                        animVal = this.decelerateInterpolator.getInterpolation(navbarTransValue / 100) * 100;
                        // Entering from the left: decelerated 50 becomes 75, so the view starts a
                        // quarter of the distance to the left with alpha 0.75.
                        vw.setTranslationX(-this.animDistance + getInterpolatedValue(0, this.animDistance, animVal));
                        vw.setAlpha(getInterpolatedValue(0, 1, animVal));
                        break;
                    default:
                        break;
                }
            }
        }

        // Calculate the point when the transition ends depending on the last transition value
        float animationEnd = 100.f;
        // Without exiting views the end point stays at 100.
        if (this.exitingViews.size() > 0) {
            // The end of the transition will be defined by the point where the last exiting view ends
            int exitingViewIdx = this.exitingViews.size() - 1;
            // The last exiting view's pop end, 68.18 in the example, decides when the leaving
            // screen's content hides.
            animationEnd = ((ViewTransition) this.exitingViews.get(exitingViewIdx).getTag()).end;
        }
        // Hide the content of the exiting screen once its last view has ended
        if (this.transitionAnimValue < animationEnd) {
            // Below that point the leaving screen's content is INVISIBLE; above it the content is
            // restored, which matters when a drag springs back.
            currentController.getRootScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
            currentController.getRootScrollView().getChildAt(0).setVisibility(View.VISIBLE);
        }
        // Calling the refresh method on the view controllers, to allow them to modify their
        // views accordingly to the progress
        currentController.onRefreshViewsInPopTransition(this.transitionAnimValue);
    }

    public boolean isHome() {
        // Reads the top screen, so it needs a non-empty stack.
        return this.controllers.peek().screenData.params.contains("TDScreenOptionIsHome");
    }

    /**
     * Computes a screen's rest values for every bar element and stores them on the controller, so
     * transitions can interpolate between screens. Cases: progress -1 (or the SDK home screen)
     * shows a close button, 0 shows the menu on home screens, and positive values show the back
     * button with a partly filled indicator.
     */
    public void setProgressBar(BaseViewController viewController) {
        viewController.barColor =
                ColorUtils.colorForColorString(this.activity, viewController.screenData.barColor);

        // Only home screens keep the menu button at rest; the branches below may still move it.
        if (!(viewController.isHome())) {
            viewController.menuButtonPos = buttonOffScreenTranslateDistance;
        }

        // The progress bar is not important for accessibility unless it shows progress
        this.progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // In the SDK, the home screen uses the layout of screens without progress
        int progress = viewController.screenData.progress;
        // In SDK mode the home screen uses this no-progress layout.
        if (progress == -1 || (Misc.isSdk() && viewController.screenData.params
                .contains("TDScreenOptionIsHome"))) {
            // This VC doesn't have progress bar
            viewController.backButtonPos = buttonOffScreenTranslateDistance;
            viewController.menuButtonPos = buttonOffScreenTranslateDistance;
            // TDScreenOptionNavBarType2 shows the alternate close button with the indicator empty;
            // otherwise the standard close button is shown.
            if (viewController.screenData.params.contains("TDScreenOptionNavBarType2")) {
                viewController.closeButtonPos =
                        -buttonOffScreenTranslateDistance;
                viewController.closeButtonType2Pos = 0;
                viewController.progressBar = 0;
                viewController.progressBarIndicator = 1;
            } else {
                viewController.closeButtonPos = 0;
                viewController.closeButtonType2Pos = -buttonOffScreenTranslateDistance;
                viewController.progressBar = 1;
                viewController.progressBarIndicator = 0;
            }
            viewController.progressBarLeft = normalHorizontalMargin;
            viewController.progressBarRight = progressBarActiveMargin;
        } else if (progress == 0) {
            // Progress 0 hides back and both close buttons, with the indicator container empty.
            viewController.backButtonPos = buttonOffScreenTranslateDistance;
            viewController.closeButtonPos = -buttonOffScreenTranslateDistance;
            viewController.closeButtonType2Pos = -buttonOffScreenTranslateDistance;
            viewController.progressBarIndicator = 0;
            if (viewController.isHome()) {
                viewController.menuButtonPos = 0;
                // A hidden bar sets progressBar 0, which collapses the container width in
                // refreshProgressBar.
                if (viewController.isBarHidden()) {
                    viewController.progressBarLeft = progressBarActiveMargin;
                    viewController.progressBarRight = normalHorizontalMargin;
                    viewController.progressBarIndicator = 0;
                    viewController.progressBar = 0;
                } else {
                    viewController.progressBarLeft = progressBarActiveMargin;
                    viewController.progressBarRight = normalHorizontalMargin;
                    viewController.progressBarIndicator = 0;
                    viewController.progressBar = 1;
                }
            } else {
                if (viewController.isBarHidden()) {
                    viewController.progressBarLeft = normalHorizontalMargin;
                    viewController.progressBarRight = normalHorizontalMargin;
                    viewController.progressBar = 0;
                } else {
                    viewController.progressBarLeft = normalHorizontalMargin;
                    viewController.progressBarRight = normalHorizontalMargin;
                    viewController.progressBar = 1;
                }
            }
        } else if (progress > 0) {
            // Announce the flow progress for accessibility
            this.progressBar.setContentDescription(
                    ApiInstance.activityHelper.getLocalizedString(
                            "Flow Progress: %s percent", progress
                    )
            );
            // Only screens with progress are announced to accessibility, with the spoken
            // percentage set above.
            this.progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            viewController.backButtonPos = 0;
            viewController.closeButtonPos = -buttonOffScreenTranslateDistance;
            viewController.closeButtonType2Pos = -buttonOffScreenTranslateDistance;
            viewController.progressBarLeft = progressBarActiveMargin;
            viewController.progressBarRight = normalHorizontalMargin;
            // Weight is the unfilled share: progress 40 gives 1 - 0.4 = 0.6.
            viewController.progressBarIndicator = 1 - (viewController.getScreen().progress / 100f);
            viewController.progressBar = 1;
        }

        if (viewController.screenData.params.contains("TDScreenOptionNavBarLogo")) {
            // Logo alpha 1 replaces the indicator container in setNavBarLogo.
            viewController.navBarLogoAlpha = 1;
        } else {
            viewController.navBarLogoAlpha = 0;
        }

        // With one screen no transition will apply these values, so the bar is refreshed now.
        if (this.controllers.size() < 2) {
            refreshProgressBar();
        }

        updateNavigationButtonsFocusability(viewController);
    }

    private void updateNavigationButtonsFocusability(BaseViewController viewController) {
        // The first button resting at 0, checked in the order menu, back, close, alternate close,
        // is the only focusable one; each setter runs only when the state changes.
        if (viewController.menuButtonPos == 0) {
            if (!menuButton.isFocusable()) menuButton.setFocusable(true);
            if (backButton.isFocusable()) backButton.setFocusable(false);
            if (closeButton.isFocusable()) closeButton.setFocusable(false);
            if (closeButtonType2.isFocusable()) closeButtonType2.setFocusable(false);
        } else if (viewController.backButtonPos == 0) {
            if (menuButton.isFocusable()) menuButton.setFocusable(false);
            if (!backButton.isFocusable()) backButton.setFocusable(true);
            if (closeButton.isFocusable()) closeButton.setFocusable(false);
            if (closeButtonType2.isFocusable()) closeButtonType2.setFocusable(false);
        } else if (viewController.closeButtonPos == 0) {
            if (menuButton.isFocusable()) menuButton.setFocusable(false);
            if (backButton.isFocusable()) backButton.setFocusable(false);
            if (!closeButton.isFocusable()) closeButton.setFocusable(true);
            if (closeButtonType2.isFocusable()) closeButtonType2.setFocusable(false);
        } else if (viewController.closeButtonType2Pos == 0) {
            if (menuButton.isFocusable()) menuButton.setFocusable(false);
            if (backButton.isFocusable()) backButton.setFocusable(false);
            if (closeButton.isFocusable()) closeButton.setFocusable(false);
            if (!closeButtonType2.isFocusable()) closeButtonType2.setFocusable(true);
        }
    }

    public void setProgressBarColor(int color) {
        // All bar buttons and the indicator container share one color.
        this.closeButton.setButtonColor(color);
        this.closeButtonType2.setButtonColor(color);
        this.menuButton.setButtonColor(color);
        this.backButton.setButtonColor(color);
        this.progressBarIndicatorContainer.setBackgroundColor(color);
    }

    public void setProgressBarBackground(int color, String imageBgUrl) {
        // The bar's background color is set only when no image resource matches the given name;
        // the shade is tinted either way.
        if (Misc.getImageResourceId(activity, imageBgUrl) == 0) {
            this.progressBar.setBackgroundColor(color);
        }
        this.progressBarShade.setColorFilter(color);
    }

    public int getScreensCount() {
        return this.controllers.size();
    }

    public boolean showingModalScreen() {
        return this.presentedViewController != null;
    }

    public void hideModalScreen() {
        // Overloads default to animated with no callback.
        this.hideModalScreen(true);
    }

    public void hideModalScreenAnimated(Runnable completed) {
        this.hideModalScreen(true, completed);
    }

    public void hideModalScreen(boolean animated) {
        this.hideModalScreen(animated, null);
    }

    /**
     * Closes the current modal controller.
     *
     * @param animated  hide animation
     * @param completed callback to execute after modal screen is hidden
     */
    public void hideModalScreen(boolean animated, final Runnable completed) {
        // Dismisses the presented modal. The presented reference is cleared and the root
        // container's focus and accessibility restored first, then the placeholder slides down (or
        // jumps), is emptied, and the screen beneath is restarted before the callback and focus
        // restore.
        if (this.presentedViewController == null) {
            return;
        }

        Logger.TDLogI(this, " " + this.id + " hideModalScreen | "
                + this.controllers.size());

        //Getting the screen name
        String screenName = null;
        if (this.presentedViewController.screenData != null) {
            screenName = this.presentedViewController.screenData.name;
        }

        // Notify to VC that it will be dismissed.
        final String modalScreenName = screenName;
        // The modal screen hears its pop before the reference is dropped.
        this.presentedViewController.onStartPopTransition();

        // Saving a reference
        final HashMap transitionMetadata =
                ScreenActivityTypeKt.transitionMetadata(
                        ScreenTransitionDataKey.FROM_CONTROLLER,
                        this.presentedViewController
                );

        // Cleared before the animation, so showingModalScreen turns false at once.
        this.presentedViewController = null;
        if (this.mainAct != null) {
            this.mainAct.doNotShowPinPrompt = false;
        }

        // Focus and accessibility return to the content beneath, undoing the block set when the
        // modal was shown.
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        getRootContentContainer()
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        if (animated) {
            this.modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Slides from 0 down to its full height while the shade fades from 1 to 0.
            ValueAnimator animator = ValueAnimator.ofFloat(0, this.modalScreenPlaceholder.getHeight());
            animator.setDuration(MODAL_SCREEN_ANIM_DURATION);
            // Run transition animation.
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    modalScreenPlaceholder.setTranslationY((float) animation.getAnimatedValue());
                    contentShade.setAlpha(1 - animation.getAnimatedFraction());
                }
            });
            animator.start();
            // Interaction is off until the end listener switches it back on.
            ApiInstance.userInteractionEnabled = false;
            animator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Remove view controller from memory.
                    modalScreenPlaceholder.removeAllViews();
                    // The shade is removed from layout once the modal is gone.
                    contentShade.setVisibility(View.GONE);
                    modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);

                    // Without a video consult, the screen beneath regains field focus and
                    // restarts; with a video room it is told which modal closed instead.
                    if (!ApiInstance.videoConsultRunning &&
                        mainAct.videoRoomViewController == null) {
                        setViewsFocusable(controllers.peek().fields, true);
                        controllers.peek().onStart(ScreenActivityType.MODAL_DISMISSED, transitionMetadata);
                    } else if (mainAct.videoRoomViewController != null) {
                        mainAct.videoRoomViewController.onModalDismissed(modalScreenName);
                    }
                    // Depth changed, so the listener gets updated values.
                    updateSDKProgressStatusListener();
                    ApiInstance.userInteractionEnabled = true;
                    if (completed != null) {
                        // The callback runs after all cleanup.
                        completed.run();
                    }

                    // Required for TalkBack
                    restoreTopControllerFocus();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        } else {
            // Run transition w/o animation.
            this.modalScreenPlaceholder.setTranslationY(this.modalScreenPlaceholder.getHeight());
            // The instant path empties the placeholder right away.
            this.modalScreenPlaceholder.removeAllViews();

            contentShade.setVisibility(View.GONE);
            // The screen beneath restarts with the closed modal as metadata.
            this.controllers.peek().onStart(ScreenActivityType.MODAL_DISMISSED, transitionMetadata);
            if (completed != null) {
                completed.run();
            }
            // Focus returns to the top screen on both paths.
            restoreTopControllerFocus();
        }

        // Disable listener in UI to prevent clicks from propagating.
        if (ApiInstance.isTalkbackEnabled()) {
            // Removes the click listener that toggleModalScreenListener(true) added for TalkBack.
            this.toggleModalScreenListener(false);
        }
    }

    private void restoreTopControllerFocus() {
        // An empty stack has no screen to focus.
        if (!this.controllers.isEmpty()) {
            this.controllers.peek().restoreFocus();
        }
    }

    /**
     * Shows a web page in a modal tied to a given controller. A null or empty URL shows nothing;
     * otherwise the layout is inflated into the modal placeholder, the page loads, and if no modal
     * is presented the placeholder slides up over the shade.
     */
    public void showWebViewModalWithController(final String urlString,
                                               final BaseViewController toController,
                                               final WebViewHandler wvHandler) {
        if (urlString == null || urlString.isEmpty()) return;

        Logger.TDLogI(this, " " + this.id + " showWebViewModal | "
                + this.controllers.size());

        this.mainAct.doNotShowPinPrompt = false;
        // Create modal screen.
        final View rootView = this.activity.getLayoutInflater().inflate(
                R.layout.gardafen_webview_modal, this.modalScreenPlaceholder);
        // Let the handler configure the inflated view
        wvHandler.onViewInflated(rootView);

        // Configure WebView
        WebView wv = rootView.findViewById(R.id.modal_webview);
        final TextView wvTv = rootView.findViewById(R.id.modal_webview_title);
        final View wvProg = rootView.findViewById(R.id.modal_webview_progress);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                wvProg.setVisibility(View.GONE);
                // The title is taken from the page only when the handler left it empty, and
                // announced to TalkBack outside test runs.
                if (wvTv.getText().toString().isEmpty()) {
                    // Unless the title has already been set, set it to the web page's title.
                    wvTv.setText(view.getTitle());
                    if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                        wvTv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
                // Sets instance of controller finished loading so background processing
                // can be executed without risking race conditions.
                if (toController instanceof AgreementViewController) {
                    ((AgreementViewController) toController).setDidFinishLoading(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Logger.TDLogI(this, " webView loading url: " + url);
                // Return value rules Webview on how to handle URL.
                return wvHandler.shouldOverrideUrlLoading(view, url);
            }
        });
        WebSettings ws = wv.getSettings();
        // Pages in this modal run JavaScript.
        ws.setJavaScriptEnabled(true);

        // Loading starts before the already-presented check below, so that check skips only the
        // presentation steps.
        wv.loadUrl(urlString);
        if (this.presentedViewController != null) {
            //Already animating
            return;
        }

        // The given controller becomes the presented one, so showingModalScreen reports true.
        this.presentedViewController = toController;
        this.contentShade.setVisibility(View.VISIBLE);
        this.modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The content beneath is blocked from focus and accessibility while the modal is shown.
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer()
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Slides from full height to 0 while the shade fades in; interaction is off until
                // the end.
                ValueAnimator animator = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                animator.setDuration(MODAL_SCREEN_ANIM_DURATION);

                //Run transition
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        modalScreenPlaceholder.setTranslationY(
                                (float) animation.getAnimatedValue());
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });

                ApiInstance.userInteractionEnabled = false;
                animator.start();

                animator.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        ApiInstance.userInteractionEnabled = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                // Removing itself keeps later layouts from replaying the slide.
                modalScreenPlaceholder.removeOnLayoutChangeListener(this);

            }
        };
        this.modalScreenPlaceholder.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * Same flow as showWebViewModalWithController, but without a given controller and with page
     * start and finish also forwarded to the handler.
     */
    public void showWebViewModal(final String urlString,
                                 final WebViewHandler wvHandler) {
        if (urlString == null || urlString.isEmpty()) return;

        Logger.TDLogI(this, " " + this.id + " showWebViewModal | "
                + this.controllers.size());

        this.mainAct.doNotShowPinPrompt = false;
        // Create modal screen.
        final View rootView = this.activity.getLayoutInflater().inflate(
                R.layout.gardafen_webview_modal, this.modalScreenPlaceholder);
        // Let the handler configure the inflated view
        wvHandler.onViewInflated(rootView);

        // Configure WebView
        WebView wv = rootView.findViewById(R.id.modal_webview);
        final TextView wvTv = rootView.findViewById(R.id.modal_webview_title);
        final View wvProg = rootView.findViewById(R.id.modal_webview_progress);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The handler sees each page start with the modal root view.
                wvHandler.onPageStarted(rootView, view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                wvProg.setVisibility(View.GONE);
                if (wvTv.getText().toString().isEmpty()) {
                    // Unless the title has already been set, set it to the web page's title.
                    wvTv.setText(view.getTitle());
                    if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                        wvTv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
                // Called after the title logic, so the handler sees the updated title.
                wvHandler.onPageFinished(rootView, view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Logger.TDLogI(this, " webView loading url: " + url);
                // Return value rules Webview on how to handle URL.
                return wvHandler.shouldOverrideUrlLoading(view, url);
            }
        });
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);

        wv.loadUrl(urlString);
        if (this.presentedViewController != null) {
            //Already animating
            return;
        }

        // A new BaseViewController becomes the presented one so showingModalScreen reports true
        // while the page is shown.
        this.presentedViewController = new BaseViewController();
        this.contentShade.setVisibility(View.VISIBLE);
        this.modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer()
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ValueAnimator animator = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                animator.setDuration(MODAL_SCREEN_ANIM_DURATION);

                //Run transition
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        modalScreenPlaceholder.setTranslationY(
                                (float) animation.getAnimatedValue());
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });

                ApiInstance.userInteractionEnabled = false;
                animator.start();

                animator.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        ApiInstance.userInteractionEnabled = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                modalScreenPlaceholder.removeOnLayoutChangeListener(this);

            }
        };
        this.modalScreenPlaceholder.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * Displays a modal screen on screen.
     *
     * @param viewController view controller.
     * @param urlResponse    URL Response to set in viewController.
     */
    public void showModalScreen(final BaseViewController viewController, URLResponse urlResponse) {
        // Only one modal is presented at a time; a second call while presenting does nothing.
        if (viewController == null || this.presentedViewController != null) {
            return;
        }

        Logger.TDLogI(this, " " + this.id + " showModalScreen: " +
                viewController.screenData.name + " | " + viewController.screenData.osController + " | " + this.controllers.size());

        URLResponse vcUrlResponse = viewController.urlResponse;
        // The view that sent the request stops its indicator once the modal's slide-in ends.
        final IndicatorViewActions sender = vcUrlResponse != null ? (IndicatorViewActions) vcUrlResponse.sender.get() : null;
        // An open intro bubble closes before any modal.
        this.navBarOverlayLayout.hideIntroBubble();

        // Check if the viewController is VideoRoom
        if (viewController instanceof VideoRoomViewController) {
            // Video room controllers bypass the modal and use their own path.
            loadVideoRoomViewController(viewController, sender);
            return;
        }

        // Prepare view controller
        NavigationController nc =
                new NavigationController(this.activity, this.modalScreenPlaceholder);
        // A child controller inflates into the modal placeholder and points back here, which
        // routes close buttons, refreshStack and depth reporting through this level.
        nc.parentNavController = this;
        nc.initWithRootViewController(viewController);
        // A given response supplies both the hidden fields and the response of the new screen.
        if (urlResponse != null) {
            viewController.responseHiddenFields = urlResponse.responseHiddenFields;
            viewController.urlResponse = urlResponse;
        }
        viewController.setupScreenWithData(viewController.screenData);
        // Bar background, screen background and bar margins are set before the slide so the first
        // frame is correct.
        nc.setNavigationBarBackground(viewController.screenData);
        nc.setScreenBackground(viewController);
        // Sets precise color and image for progress bar
        nc.setNavigationBar(viewController);

        // From here showingModalScreen is true and the content beneath is blocked.
        this.presentedViewController = viewController;
        this.contentShade.setVisibility(View.VISIBLE);
        this.modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (mainAct != null) {
            mainAct.doNotShowPinPrompt = false;
        }
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer()
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        final IndicatorViewActions fSender = sender;
        View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Slides from full height to 0 while the shade fades in, over 250 ms.
                ValueAnimator animator = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                animator.setDuration(MODAL_SCREEN_ANIM_DURATION);

                //Run transition
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        modalScreenPlaceholder.setTranslationY((float) animation.getAnimatedValue());
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });

                ApiInstance.userInteractionEnabled = false;
                // Notify the viewController is push transition started
                viewController.onPushTransitionStart();
                animator.start();
                animator.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Prevent accessibility focus from leaving modal view.
                        if (viewController.screenData != null && viewController.screenData.name != null &&
                                !viewController.screenData.name.equals("VideoConsultRoom")) {
                            // The screen beneath loses field focus, except when the modal is the
                            // video consult room.
                            setViewsFocusable(controllers.peek().fields, false);
                        }

                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        // The metadata names this level's top screen as the origin.
                        viewController.onStart(ScreenActivityType.MODAL_PRESENTED,
                                ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER,
                                        controllers.peek())
                        );

                        if (fSender != null)
                            fSender.stopActivityIndicatorView();

                        ApiInstance.userInteractionEnabled = true;
                        // With TalkBack on, a blocking click listener keeps accessibility focus
                        // inside the modal.
                        if (ApiInstance.isTalkbackEnabled())
                            toggleModalScreenListener(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                // Removing itself keeps later layouts from replaying the slide.
                modalScreenPlaceholder.removeOnLayoutChangeListener(this);
            }
        };

        this.modalScreenPlaceholder.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * Loads VideoRoomViewController
     *
     * @param viewController
     * @param sender
     */
    private void loadVideoRoomViewController(final BaseViewController viewController,
                                             final IndicatorViewActions sender) {
        // Dismiss the dialog if the current screen asks for it
        if (this.controllers.size() > 0) {
            // The current screen can ask for an open dialog to be dismissed before the video room
            // opens.
            BaseViewController currentVC = controllers.get(controllers.size() - 1);
            Screen screen = currentVC.screenData;
            if (screen != null && screen.params.contains("TDScreenOptionDismissDialogOnTransition"))
                mainAct.dismissDialog();
        }

        // Handle Video Room
        VideoRoomViewController vRoomVC = (VideoRoomViewController) viewController;
        // The room gets the main activity and the sender whose indicator it may stop.
        vRoomVC.mainAct = this.mainAct;
        vRoomVC.setActivity(vRoomVC.mainAct);
        vRoomVC.sender = sender;

        // The content beneath is blocked while the room is shown.
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer()
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Saving a reference
        final HashMap transitionMetadata = ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER,
                this.controllers.peek());

        // An existing room is replaced only when it is not loading: its session is disconnected
        // first, and the new room is stored and started in the callback; a loading room leaves the
        // request ignored.
        if (this.activity.videoRoomViewController != null) {
            if (!this.activity.videoRoomViewController.isLoading) {
                this.activity.videoRoomViewController.disconnectSession(new Runnable() {
                    @Override
                    public void run() {
                        NavigationController.this.activity.videoRoomViewController = vRoomVC;
                        viewController.onStart(ScreenActivityType.LAUNCH_VIDEO_ROOM, transitionMetadata);
                    }
                });
            }
        } else {
            this.activity.videoRoomViewController = vRoomVC;
            viewController.onStart(ScreenActivityType.LAUNCH_VIDEO_ROOM, transitionMetadata);
        }
    }

    public MainActivity getMainAct() {
        return this.mainAct;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Removes view controllers from memory.
     *
     * @param animated   set to true to animate transition.
     * @param toRoot     pop to root view controller.
     * @param targetName target view controller name, may be null. If not null, the stack will
     *                   be cleared until the first VC with name is found.
     */
    @SuppressWarnings("unchecked")
    public void popScreen(boolean animated, final boolean toRoot, String targetName) {
        // Pops the top screen, or pops back to the root or to the first screen with a given name.
        // Intermediate screens are removed at once; only the top screen animates out, and its view
        // and controller are removed in the end listener.
        if (this.isAnimating || this.isDragged) {
            return;
        }

        // With fewer than two screens nothing can be popped.
        if (this.controllers.size() < 2) {
            // Could be trying to pop after restore.
            return;
        }

        Misc.hideSoftKeyboard(this.activity);

        Logger.TDLogI(this, " " + this.id + " popScreen, tooRoot: " + toRoot
                + " ,target: " + targetName + " | "
                + this.controllers.size());
        // Push, pop and drags are refused and interaction is off until the end listener.
        this.isAnimating = true;
        // Prevent any user interation during the pop transition
        ApiInstance.userInteractionEnabled = false;
        // Clear PIN prompt flag.

        if (this.mainAct != null) {
            this.mainAct.doNotShowPinPrompt = false;
        }

        // Without animation the transition below runs with zero duration.

        final NavigationController nc = this.thisNavController;

        // Look for the correct controller to animate back to.
        BaseViewController toController = null;
        // Walks the stack from the root. The first name match becomes the target; screens above it
        // are removed except those named like the top screen. For [A, B, C, D] and target B, C
        // goes and D stays to animate out.
        if (targetName != null) {
            // Search for the first occurring viewController with given name and pop to that one.
            boolean found = false;
            for (Iterator<BaseViewController> it = this.controllers.iterator(); it.hasNext(); ) {
                BaseViewController bvc = it.next();
                if (!found) {
                    if (bvc.screenData.name.equals(targetName)) {
                        toController = bvc;
                        found = true;
                    }
                    continue;
                }

                // Screens with the top screen's name survive the removal.
                if (!(this.controllers.peek().screenData.name.equals(bvc.screenData.name))) {
                    // Don't remove the current view controller.
                    it.remove();
                    this.screenPlaceholder.removeView(bvc.getRootView());
                }
            }
        } else if (toRoot) {
            // Removes everything between the root and the top: [A, B, C, D] loses B, then C,
            // ending as [A, D] because i is decremented after each removal.
            toController = this.controllers.get(0);
            for (int i = 1; i < this.controllers.size() - 1; i++) {
                this.screenPlaceholder.removeView(this.controllers.get(i).getRootView());
                // Intermediate screens save their field values as they are removed.
                this.checkAndSaveFieldValues(this.controllers.get(i));
                this.controllers.removeElementAt(i);
                i--;
            }
        } else {
            // A plain pop targets the screen below the top.
            toController = this.controllers.get(this.controllers.size() - 2);
        }

        // An unmatched name restores the flags and pops nothing.
        if (toController == null) {
            this.isAnimating = false;
            ApiInstance.userInteractionEnabled = true;
            return;
        }

        // The bar color is set for the target before the animation.
        this.setNavigationBarColor(toController);

        // Make the target screen visible for the transition.
        toController.getRootView().setVisibility(View.VISIBLE);

        // Target fields regain focus before it reappears.
        setViewsFocusable(toController.fields, true);
        final BaseViewController fromController = this.controllers.peek();
        this.enteringViews = toController.getOrderedViews();
        this.exitingViews = fromController.getOrderedViews();

        // The leaving screen stops before its views start moving.
        this.controllers.peek().onStop();
        // Same order as a push: duration and frame count first, then exiting before entering tags,
        // then the transition list.
        this.calcTransitionDuration();
        this.setExitingViews(false);
        this.setEnteringViews(false);
        this.setViewsInTransition(fromController, toController);

        //We need to disable scrolling for views being transitioned. This should be done after setting the entering and exiting views
        toController.getRootScrollView().disableScroll();
        // Both screens stop scrolling during the pop.
        fromController.getRootScrollView().disableScroll();

        // Clear previous screens background colors
        fromController.rootView.setBackgroundColor(Color.TRANSPARENT);

        final BaseViewController vc = toController;
        // Starting the transition
        ValueAnimator animator = ValueAnimator.ofFloat(100, 0);
        animator.setInterpolator(new LinearInterpolator());
        // Without animation the duration is 0, so the cleanup still runs through the same end
        // listener.
        animator.setDuration(animated ? this.transitionDuration : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the value, then moves views and blends the background.
                nc.transitionAnimValue = (float) animation.getAnimatedValue();
                nc.refreshViewsInPopTransition();
                // Render the screen background image/color
                nc.refreshScreenBackgroundInTransition(vc, fromController);
            }
        });
        animator.start();
        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                nc.isAnimating = false;
                ApiInstance.userInteractionEnabled = true;
                for (View vw : nc.enteringViews) {
                    vw.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                for (View vw : nc.exitingViews) {
                    vw.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                // Removal by index relies on the placeholder children matching the stack, so it
                // precedes pop().
                View topScreenView = screenPlaceholder.getChildAt(getScreensCount() - 1);
                screenPlaceholder.removeView(topScreenView);
                // Values are saved while the leaving controller is still known.
                nc.checkAndSaveFieldValues(fromController);
                nc.controllers.pop();
                nc.setDefaultViewsState();
                // The target scrolls again and gets pull to refresh back if its screen allows.
                vc.getRootScrollView().enableScroll();
                nc.manageSwipeRefresh(vc, true);
                // Restore accessibility of the revealed screen
                vc.getRootScrollView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                // The target learns it became visible through a pop and which screen left.
                vc.onStart(ScreenActivityType.POP_SCREEN,
                        ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER, fromController));
                // Focus moves to whichever bar button rests at 0 on the target.
                updateNavigationButtonsFocusability(vc);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    public void calcTransitionDuration() {
        // Frames are fixed by view counts: 3 exiting and 4 entering give 3 * 2 + 6 = 12 and 4 * 5
        // + 12 = 32, totalling 44; the duration stays 1300 ms, so more views only shorten each
        // step.
        int exitFrameCount = this.exitingViews.size() * 2 + 6;
        int enterFrameCount = this.enteringViews.size() * 5 + 12;
        this.totalFrames = exitFrameCount + enterFrameCount;
        this.transitionDuration = 1300;
    }

    public void showError(String error) {
        // Delegates error display to the host activity.
        this.activity.showError(error);
    }

    /**
     * Rebuilds stack screens that match returned screens by name. Posted to the handler; first the
     * request is forwarded to the parent level, then every controller here is compared with every
     * returned screen.
     */
    public void refreshStack(final ArrayList<Screen> responseScreens,
                             final BaseViewController currentVC,
                             final BaseViewController.PostRefreshStackTask postTask,
                             final ScreenActivityType transitionType) {

        this.activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Forward to parent controller.
                if (NavigationController.this.parentNavController != null) {
                    // The parent runs its own posted refresh, so this level and its parents are
                    // all checked.
                    NavigationController.this.parentNavController.refreshStack(
                            responseScreens, currentVC, postTask, transitionType);
                }

                BaseViewController fLastFoundVC = null;
                for (int i = 0; i < NavigationController.this.controllers.size(); i++) {
                    BaseViewController bvc = NavigationController.this.controllers.get(i);
                    for (Screen s : responseScreens) {
                        // Screens match by name only.
                        if (!s.name.equals(bvc.screenData.name)) {
                            continue;
                        }

                        // Outside SDK mode an equal hash means the screen is unchanged and is
                        // skipped.
                        if (!Misc.isSdk() && s.hashCode == bvc.screenData.hashCode) {
                            continue;
                        }

                        Logger.TDLogI(this, " " + NavigationController.this.id
                                + " refreshing screen on stack: "
                                + bvc.screenData.name + " | " + bvc.screenData.osController);

                        Screen duplicatedScreen = s;
                        // When data is held in memory, the stored screen with the same identifier
                        // replaces the returned one.
                        if (ApiInstance.dataManager.dataInMemory) {
                            duplicatedScreen = ApiInstance.data
                                    .getScreenByIdentifier(duplicatedScreen.identifier);
                        }
                        // A controller of the screen's type, looked up by osController, receives
                        // the request, selection and new data; it is used only when the top screen
                        // is replaced by a push.
                        BaseViewController b = NavigationController.this.activity.viewControllers
                                .get(duplicatedScreen.osController);
                        // Carry the request and selection over to the new controller
                        b.urlRequest = bvc.urlRequest;
                        b.selectedData = bvc.selectedData;
                        b.screenData = duplicatedScreen;

                        // For these two screen types the current screen is replaced by pushing the
                        // new controller; other matches update their data in place.
                        if ((bvc instanceof MyGardafenViewController) && bvc.screenData != null){
                            if (bvc == currentVC) {
                                //Screen layout has changed
                                NavigationController.this.pushViewController(b, true);
                            } else {
                                //only update screenData.
                                bvc.screenData = duplicatedScreen;
                                ((MyGardafenViewController) bvc).setupChildScreens();
                            }
                        } else if ((bvc instanceof MessageCenterListViewController)
                                && !(bvc instanceof MessageCenterDetailViewController)
                                && bvc.screenData != null) {
                            if (bvc == currentVC) {
                                NavigationController.this.pushViewController(b, true);
                            } else {
                                bvc.screenData = duplicatedScreen;
                                ((MessageCenterListViewController) bvc).screenDataWasUpdated();
                            }
                        } else if (bvc instanceof HealthAssistantViewController){
                            ((HealthAssistantViewController) bvc).refreshMessages(duplicatedScreen);
                        } else {
                            // A hidden screen is made visible to rebuild it, and hidden again afterwards
                            boolean refreshInSequentialOrder = bvc.getRootView().getVisibility() == View.GONE;
                            // Make visible to re-inflate.
                            bvc.getRootView().setVisibility(View.VISIBLE);
                            // Replace the screen data
                            bvc.screenData = duplicatedScreen;
                            // Prune current view tree
                            bvc.screenItemsContainer.removeAllViews();
                            // Other screens are rebuilt in place: both containers are cleared,
                            // views rebuilt from the new data, and onStart called with the given
                            // type. A screen that was GONE is shown for the rebuild and hidden
                            // again in a posted runnable.
                            bvc.footerItemsContainer.removeAllViews();
                            // Reinflate screen
                            bvc.setupScreenWithData(duplicatedScreen);
                            // Notify screen it should refresh
                            bvc.onStart(transitionType, null);
                            //The screen should be scrolled to top of the view
                            if (duplicatedScreen.params.contains("TDScreenOptionRefreshScrollToTop")) {
                                // TDScreenOptionRefreshScrollToTop scrolls smoothly to the top
                                // after the rebuild.
                                if (bvc.getRootScrollView() != null) {
                                    //Smart scroll to top
                                    NavigationController.this.activity.getHandler().post(() ->
                                            bvc.getRootScrollView().smoothScrollTo(0, 0));
                                }
                            }
                            // Hide view on next loop to invoke refresh action
                            if (refreshInSequentialOrder) {
                                // Hiding is posted so it runs after this rebuild.
                                bvc.getRootView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bvc.getRootView().setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        // Recalculate the size dependent layout of the screen
                        NavigationController.this.mainAct.getHandler().post(
                                () -> bvc.onSizeChanged(bvc.width, bvc.height));
                        // The last match receives the post task once it is laid out.
                        fLastFoundVC = bvc;
                    }
                }

                // The post task waits for a layout pass with nonzero width on the last rebuilt
                // screen.
                if (fLastFoundVC != null && postTask != null) {
                    final BaseViewController fFfLastFoundVC = fLastFoundVC;
                    fFfLastFoundVC.getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Zero width means not laid out yet, so it waits for the next layout
                            // change.
                            if (v.getWidth() == 0) {
                                // Not laid out yet, wait for the next layout change.
                                return;
                            }

                            // The task is posted so it runs after the layout pass finishes.
                            NavigationController.this.activity.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    postTask.execute();
                                }
                            });
                            // The task has been scheduled, so the listener can be removed
                            fFfLastFoundVC.getRootView().removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        });
    }

    public NavigationController getParentNavController() {
        return parentNavController;
    }

    private void checkAndSaveFieldValues(BaseViewController viewController) {
        // Only screens with TDScreenOptionSaveFieldValues store values; a later save with the same
        // name replaces the earlier one.
        if (viewController.screenData.params.contains("TDScreenOptionSaveFieldValues")) {
            HashMap vcFieldValues = viewController.getFieldValues();
            this.savedFieldValues.put(viewController.screenData.name, vcFieldValues);
        }
    }

    /******************************************************************************************/
    /********************************** Configuration Changes *********************************/
    /******************************************************************************************/

    public void onConfigurationChanged() {
        // Reapplies fonts, forwards the change to every stacked screen and to a presented modal,
        // then rebuilds bar dimensions.
        TDFont.setFont(this.progressBarTitle, TDFonts.mediumFont());

        for (BaseViewController vc : this.controllers){
            vc.onConfigurationChanged();
        }
        // A modal without a nested controller is treated as a web-view modal.
        if (this.presentedViewController != null){
            if (this.presentedViewController.navigationController != null){
                this.presentedViewController.navigationController.onConfigurationChanged();
            } else {
                this.webViewModalConfigurationChanged();
            }
        }
        // Bar sizes are re-read after the screens are updated.
        this.applyLayoutParams();
    }

    /**
     * This will take care of the web view modal screen when the device is rotated
     */
    private void webViewModalConfigurationChanged(){
        // Refonts the web modal's buttons and title and resets its nav bar height from the new
        // resources.
        TextView wvModalCancelBtnTv = this.modalScreenPlaceholder.findViewById(R.id.modal_webview_cancel_button);
        TDFont.setFont(wvModalCancelBtnTv, TDFonts.lightFont().inMedium());
        TextView wvModalDoneBtnTv = this.modalScreenPlaceholder.findViewById(R.id.modal_webview_done_button);
        TDFont.setFont(wvModalDoneBtnTv, TDFonts.mediumFont().inMedium());
        TextView wvModalTitleTv = this.modalScreenPlaceholder.findViewById(R.id.modal_webview_title);
        TDFont.setFont(wvModalTitleTv, TDFonts.mediumFont().inMedium());
        View wvModalNavbar = this.modalScreenPlaceholder.findViewById(R.id.modal_webview_navbar);
        ViewGroup.LayoutParams wvModalNavbarLayoutParams = wvModalNavbar.getLayoutParams();
        wvModalNavbarLayoutParams.height = this.mainAct.pixDimen(R.dimen.gardafen_webview_modal_navbar_height);
        wvModalNavbar.setLayoutParams(wvModalNavbarLayoutParams);
    }

    private void applyLayoutParams(){
        // Dimensions are re-read first, since setProgressBar uses the new margins and off-screen
        // distance.
        setDimensionValues();

        ViewGroup.LayoutParams progressBarParams = this.progressBar.getLayoutParams();
        progressBarParams.height = this.mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height);
        this.progressBar.setLayoutParams(progressBarParams);

        this.progressBarIndicatorContainer.setTranslationY(this.mainAct.pixDimen(R.dimen.gardafen_progress_bar_indicator_container_y_translation));
        ViewGroup.MarginLayoutParams progressIndicatorContainerLayoutParams = (ViewGroup.MarginLayoutParams)this.progressBarIndicatorContainer.getLayoutParams();
        progressIndicatorContainerLayoutParams.height = this.mainAct.pixDimen(R.dimen.gardafen_progress_bar_height);
        this.progressBarIndicatorContainer.setLayoutParams(progressIndicatorContainerLayoutParams);

        ViewGroup.LayoutParams progressBarShadeParams = this.progressBarShade.getLayoutParams();
        progressBarShadeParams.height = this.mainAct.pixDimen(R.dimen.gardafen_navigation_bar_shade);
        this.progressBarShade.setLayoutParams(progressBarShadeParams);

        ViewGroup.LayoutParams gestureOverlayParams = this.gestureOverlay.getLayoutParams();
        gestureOverlayParams.width = this.mainAct.pixDimen(R.dimen.gardafen_gesture_overlay_width);
        this.gestureOverlay.setLayoutParams(gestureOverlayParams);

        // Each button gets its icon and margins from current resources again.
        this.backButton.setImageResource(R.drawable.ic_back);
        ViewGroup.MarginLayoutParams backButtonLayoutParams = (ViewGroup.MarginLayoutParams)this.backButton.getLayoutParams();
        backButtonLayoutParams.leftMargin = this.mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        backButtonLayoutParams.topMargin = this.mainAct.pixDimen(R.dimen.gardafen_navigation_buttons_margin_top);
        this.backButton.setLayoutParams(backButtonLayoutParams);

        this.closeButton.setImageResource(R.drawable.ic_close);
        ViewGroup.MarginLayoutParams closeButtonLayoutParams = (ViewGroup.MarginLayoutParams)this.closeButton.getLayoutParams();
        closeButtonLayoutParams.rightMargin = this.mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        closeButtonLayoutParams.topMargin = this.mainAct.pixDimen(R.dimen.gardafen_navigation_buttons_margin_top);
        this.closeButton.setLayoutParams(closeButtonLayoutParams);

        this.closeButtonType2.setImageResource(R.drawable.icn_error);
        ViewGroup.MarginLayoutParams closeButtonType2LayoutParams = (ViewGroup.MarginLayoutParams)this.closeButtonType2.getLayoutParams();
        closeButtonType2LayoutParams.width = this.mainAct.pixDimen(R.dimen.gardafen_navigation_button_size);
        closeButtonType2LayoutParams.height = this.mainAct.pixDimen(R.dimen.gardafen_navigation_button_size);
        this.closeButtonType2.setLayoutParams(closeButtonType2LayoutParams);

        this.menuButton.setImageResource(R.drawable.ic_menu);
        ViewGroup.MarginLayoutParams menuButtonLayoutParams = (ViewGroup.MarginLayoutParams)this.menuButton.getLayoutParams();
        menuButtonLayoutParams.width = this.mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_width);
        menuButtonLayoutParams.height = this.mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_height);
        menuButtonLayoutParams.leftMargin = this.mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_margin_left);
        menuButtonLayoutParams.topMargin = this.mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_margin_top);
        this.menuButton.setLayoutParams(menuButtonLayoutParams);

        // Recomputes the top screen's rest values and applies them to the bar.
        this.setProgressBar(this.controllers.peek());
        this.refreshProgressBar();
    }

    /******************************************************************************************/
    /********************************** ACCESSIBILITY *****************************************/
    /******************************************************************************************/

    /**
     * This field is to allow TalkBack users to leave accessibility focus
     * and return to the previous state of the app.
     */
    private void toggleModalScreenListener(boolean activate) {
        // With TalkBack on, an empty click listener on the modal placeholder keeps accessibility
        // focus from leaving the modal; hideModalScreen removes it.
        if (activate) {
            // Adding a onClick listener to prevent accessibility focus from leaving modal view.
            this.modalScreenPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
        } else {
            // Removing it once it has been closed.
            this.modalScreenPlaceholder.setOnClickListener(null);
        }
    }

    /******************************************************************************************/
    /***************************************** Getters ****************************************/
    /******************************************************************************************/

    public void setProgressBarIndicatorVisibility(int visibility) {
        // Visibility of the indicator container, separate from its width and alpha handling.
        this.progressBarIndicatorContainer.setVisibility(visibility);
    }

    public RelativeLayout getProgressBar() {
        return progressBar;
    }

    public TDImageButton getCloseButton() {
        return closeButton;
    }

    public TDImageButton getBackButton() {
        return backButton;
    }

    public TDImageButton getCloseButtonType2() {
        return closeButtonType2;
    }

    public View getProgressBarShade() {
        return progressBarShade;
    }


    /******************************************************************************************/
    /*************************************SnapShots********************************************/
    /******************************************************************************************/

    /**
     * In order to set the SnapShot, it's being required to keep a second copy of the elements that are going to be
     * modified
     */
    public void createSnapshot() {
        // Stores the progress bar's current layout params object and builds a detached back button
        // copy; revertChanges restores from both.
        this.progressBarDefaultParams = (RelativeLayout.LayoutParams) this.progressBar.getLayoutParams();
        this.copyImageButton(this.backButton);
    }

    private void copyImageButton(TDImageButton original) {
        // The copy's layout params come from the MarginLayoutParams copy constructor, while the
        // drawable is shared with the original.
        this.backButtonDefault = new TDImageButton(this.mainAct);
        // Restoring references so we don't have to regenerate the UI.
        this.backButtonDefault
                .setLayoutParams(new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) original.getLayoutParams()));
        this.backButtonDefault.setImageDrawable(original.getDrawable());
    }

    /**
     * In order to set the snapShot apparence, first we restore the default elements
     */
    public void revertChanges() {
        //Resetting the backButtonDefault image (from reference)
        this.backButton.setImageDrawable(this.backButtonDefault.getDrawable());
        // Needs createSnapshot first; the back button gets the stored drawable and new
        // RelativeLayout params built from the copy, and the bar gets its stored params back.
        this.backButton
                .setLayoutParams(new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) this.backButtonDefault.getLayoutParams()));
        // Restoring the progress bar default params
        this.progressBar.setLayoutParams(this.progressBarDefaultParams);
    }

    /*Returns the in-between value on a 0-100 scale
     * This is a comon function involving two values, that can animate in opossite senses
     * It will always animate from a to b, it's up to you to indicate which one comes first
     */
    public static float getInterpolatedValue(float a, float b, float x) {
        // Returns the point x percent of the way from a to b, with x clamped to 0-100: a = 0, b =
        // 200, x = 25 gives 50; x = 130 is treated as 100 and gives 200. Reversing a and b
        // reverses the direction.
        if (x > 100) {
            x = 100;
        } else if (x < 0) {
            x = 0;
        }
        return a + ((((b - a) / 100f) * x));
    }
}
