/*
 * Hosts the app's screen stack and layers a PIN lock, blocking screens, alerts and an error view
 * over it. onCreate picks a boot screen from the loaded screen data, wires the
 * NavigationController, the deep link adapter, the menu and three broadcast receivers, then starts
 * the root controller. onStop, onResume and onNewIntent drive the PIN lock through the shared
 * flags appStopped, pinPromptShowing and doNotShowPinPrompt, and the chained fades share the
 * single pinTransitionAnimation field. Background downloads, consult status broadcasts and
 * inactivity alarms feed back into the stack as refreshed screens, alerts, a PIN blocking view or
 * a logout.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.UpcomingConsultViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.ContentRelativeLayout;
import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.Graphics;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MCIndicatorsHelper;
import com.gardafen.members.sdk.utils.MenuHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.utils.dialogs.DialogManager;
import com.gardafen.members.sdk.utils.imageloader.ImageLoader;
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TransitionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase {
    /**
     * Set in onCreate and cleared first thing in onDestroy. Runnables, animators and HUDAPIRequest
     * use it as the Context, so they assume the activity is still alive when they run.
     */
    public static MainActivity mainActivity;
    public ContentRelativeLayout pinScreenPlaceholder;
    public View pinScreenBlockingBackground;
    public TransitionView transitionView;
    public ImageView pinScreenGardafenLogo;
    /**
     * Runs once in pinPromptPostHideActions after the PIN overlay is hidden, and is then set to
     * null. When it is null, focus goes to the top controller's best accessibility view instead.
     */
    public Runnable postPinRunnable;
    /**
     * Set to true by showPinPrompt and switchPinPromptToFingerprint. Cleared by
     * pinPromptPostHideActions and onStopPinActions, and by onPause unless the app is in
     * multi-window mode. While it is true, showPinPrompt returns at once, so a second prompt is
     * never built on top of the first.
     */
    public boolean pinPromptShowing;
    /**
     * Starts as true, so the first onResume for a user with a PIN runs the lock chain.
     * onStopPinActions sets it back to true and onResume clears it when it starts the chain, so
     * each stop and resume cycle locks only once.
     */
    public boolean appStopped = true;
    /**
     * Set by the startActivity overrides, so stopping for an activity launched from here does not
     * arm the lock in onStopPinActions. onResume clears it unless permissionFlag was set; in that
     * case it consumes permissionFlag and keeps this flag for one more cycle.
     */
    public boolean doNotShowPinPrompt;
    /**
     * Length in milliseconds of every PIN fade. startPinAnimationChain also uses it as the delay
     * before its fade when showPinBlock is true.
     */
    public static final int PIN_SCREEN_ANIM_DURATION = 500;

    public Bitmap titleBarMask;
    public Bitmap imageToBlur;
    public MCIndicatorsHelper mcIndicatorsHelper;
    /**
     * While it is true, shouldShowGardafenPinLogo returns false and onStopPinActions does not arm
     * the lock.
     */
    private boolean userOnboarding = false;
    private OnContentWidthChanged contentWidthChangedListener;
    /**
     * Last width seen by the layout listener. It stays 0 until the first layout, so the first
     * measurement notifies the width listener but skips the menu background redraw.
     */
    private int contentWidth;
    /**
     * Shared by every PIN animation. Starting a new one goes through cancelPinAnimationIfRunning,
     * which cancels the current one only while it is still running and then drops it.
     */
    private ValueAnimator pinTransitionAnimation;
    /**
     * Static so code outside this activity can check it. It is true between onResume and onPause.
     */
    public static boolean isMainActResumed;
    /**
     * Replaced each time showPinPrompt builds a prompt. It is null until the first prompt, which
     * is why onPause and onConfigurationChanged check it for null.
     */
    private PinScreenViewController pinScreenViewController;

    /**
     * Reset to -1 by logOutUser, together with imageToBlur.
     */
    public int myGardafenImageId = -1;

    @SuppressWarnings("WeakerAccess")
	public static interface MenuPostAction { void run(); }

    private NotificationManager notificationManager;
	/**
	 * Created near the end of onCreate. All delayed PIN steps are posted here, so
	 * removeCallbacksAndMessages(null) in onPause, removeTransitionView and the non-GL branch of
	 * startPinAnimationChain drops any step that is still pending.
	 */
	private Handler pinHandler;

    /**
     * Sets up the window, global density values and services, then looks up the views that later
     * methods use directly. A boot screen is chosen next, with SDK mode overriding it, and its
     * controller becomes the root of navigationController. Receivers and the menu are wired last.
     * Finishing early in SDK mode leaves the receivers unregistered and pinHandler unset, so the
     * later lifecycle methods depend on onCreate having reached its end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    boolean isProduction = getResources().getBoolean(R.bool.isProduction);
	    if (isProduction) {
		    // In production builds, FLAG_SECURE keeps the window out of screenshots and off
		    // non-secure displays.
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	    }
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.hide();
        }
        ApiInstance.density = getResources().getDisplayMetrics().density; //Density of the display
        ApiInstance.scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // backgroundDownload treats -1 as "never retrieved", so its 30-minute throttle does not
        // hold back the first download after creation.
        ApiInstance.setPref("pref_last_screens_retrieval", -1L); //Force app to download screens when created
        if (ApiInstance.activityHelper != null) {
			ApiInstance.activityHelper.initData(getApplicationContext());
            Gardafen.getInstance(this);
        }
	    ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, getClass().getSimpleName() + " | onCreate()");
        ApiInstance.backgroundDownloader = new BackgroundDownloader(this); //Create a new background downloader
        Localization.loadTranslationsFile(); //Load default translations file
        setTitleBarMask();
        // Assigned before any view or controller is built, because the runnables and inner classes
        // created below reach the activity through this static field.
        mainActivity = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

	    setContentView(R.layout.gardafen_activity_main);
	    activityRoot = (ViewGroup) findViewById(R.id.gardafen_activity_root);
	    mainLayoutContainer = (FrameLayout) findViewById(R.id.gardafen_main_layout_container);

	    // Must run after activityRoot and mainLayoutContainer are found. It adds the header to the
	    // root and pushes the container's top margin below it.
	    setCustomSDKHeader();
	    //PIN block
	    pinBlock = (RelativeLayout) findViewById(R.id.gardafen_pin_block);
	    pinScreenPlaceholder = (ContentRelativeLayout) findViewById(R.id.gardafen_pin_screen_placeholder);
	    // Making the placeholder clickable stops taps on the visible lock overlay from reaching
	    // the screens underneath.
	    pinScreenPlaceholder.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    //consume touches
		    }
	    });
	    pinScreenBlockingBackground = findViewById(R.id.gardafen_pin_screen_blocking_background);
	    pinScreenGardafenLogo = (ImageView) findViewById(R.id.gardafen_pin_screen_gardafen_logo);
	    // getIdentifier returns 0 when no drawable has that name. In that case the logo keeps
	    // whatever image the layout gave it.
	    int resId = getResources().getIdentifier(getPinLogoResourceName(), "drawable", getPackageName());
	    if (resId != 0)
		    pinScreenGardafenLogo.setImageResource(resId);

	    //Error view
	    errorView = (TextView) findViewById(R.id.gardafen_error_view);
	    errorView.setOnClickListener(view -> hideError());
	    // Refresh the error view after its layout changes
	    errorView.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> refreshErrorView());
	    if (ApiInstance.isAutomatedTesting)
		    errorView.setContentDescription(getString(R.string.testing_error_view));

	    setAlertView();
	    View dialogParent = findViewById(R.id.dialog_parent);
	    // The dialog manager receives the dialog parent frame and the main container.
	    // onBackPressed asks it for its state before falling through to the menu and the
	    // navigation stack.
	    dialogManager = new DialogManager((FrameLayout) dialogParent, mainLayoutContainer);

        Screen bootScreen;
        bootScreen = loadLaunchScreen();
        // In SDK mode the launch screen is replaced by the first entry of the consumer's screen
        // list. An empty list finishes the activity before any controller exists. Outside SDK mode
        // a null boot screen falls back to the default login screen below.
        if(Misc.isSdk()) {
            // if we're called for SDK, use its defined screen data.

            if(ApiInstance.data.screens.size() == 0) {
                finish();
                return;
            }

            bootScreen = ApiInstance.data.screens.get(0);
        }
        navigationController = new NavigationController(this, mainLayoutContainer);
        // Adapter through which DeepLinkUtils reads this activity's state. It reports the lock as
        // showing while the logo is visible or the prompt is up, and pinPromptPostHideActions
        // calls handleDeepLink with it once the lock clears.
        deepLinkController = new DeepLinkUtils.DeepLinkController() {
            @NotNull
            @Override
            public String getHomeScreenName() {
                return MainActivity.this.getHomeScreenName();
            }

            @Override
            public boolean isTopViewControllerPinScreen() {
                return navigationController.getTopController() instanceof PinScreenViewController;
            }

            @Override
            public boolean isPinLayoutShowing() {
                return pinLogoShowing() || pinPromptShowing;
            }

            @Override
            public void onHandleReceivedAction(@NotNull String actionType, @NotNull JSONObject actionParams, boolean isFromPush) {
                MainActivity.this.handleReceivedAction(actionType, actionParams, isFromPush);
            }
        };

	    menuHandler = new MenuHandler(this, activityRoot);
	    locationHandler = new LocationHandler(this);

        if (bootScreen == null) {
            if(Misc.isSdk()) {
                finish();
                return;
            }

            //We couldn't load the launch screen, so clear the user state and fall back to the default screen
            User.logOutBackgroundTasks();
            bootScreen = ApiInstance.data.getScreenByName(getDefaultScreenName());
        }

        // Controllers are looked up by the screen's osController key.
        BaseViewController bootController = viewControllers.get(bootScreen.osController); //Fetch the view controller for the screenData
        navigationController.initWithRootViewController(bootController);

        // If we're in the SDK, use the URL response set by the consumer
        if(Misc.isSdk()) {
            if(ApiInstance.sdkUrlResponse != null) {
                bootController.urlResponse = ApiInstance.sdkUrlResponse;
            }
        }

        // In SDK mode a video room boots with a transparent root and a hidden root content layout.
        // Instead of running setupScreenWithData, its fields are assigned directly. It is kept in
        // videoRoomViewController, so onResume, onPause and onBackPressed forward to it.
        if(Misc.isSdk() && bootController instanceof VideoRoomViewController) {
            findViewById(R.id.gardafen_activity_root).setBackgroundColor(Color.TRANSPARENT);
            View v = navigationController.getRootView().findViewById(R.id.gardafen_id_root_content_relative_layout);
            v.setVisibility(View.GONE);
            if(ApiInstance.isAutomatedTesting) {
                v.setContentDescription(getResources().getString(R.string.testing_root_content_frame_layout));
            }

            bootController.screenData = bootScreen;
            bootController.mainAct = this;
            bootController.activity = this;
            videoRoomViewController = (VideoRoomViewController) bootController;
        } else {
            bootController.setupScreenWithData(bootScreen);
            navigationController.setNavigationBarBackground(bootScreen);
            navigationController.setScreenBackground(bootController);
            navigationController.setNavigationBar(bootController);
        }

        // onStart runs only after the controller is set up, so it sees its screen data and views.
        // APP_INITIALIZATION tells it the start comes from activity creation.
        bootController.onStart(ScreenActivityType.APP_INITIALIZATION, null);

        if (bootController.rootScrollView != null) { // Check to see if view controller is view controller with main scroll view
            menuHandler.currentScrollView = bootController.rootScrollView;
            updateMenuBackground();
        }

        // The consult status receiver goes through LocalBroadcastManager, so only in-process
        // broadcasts reach it. The two alarm receivers use the system registry. onDestroy
        // unregisters all three the same two ways.
        LocalBroadcastManager.getInstance(this).registerReceiver(consultStatusReceiver, new IntentFilter("consult_status_intent"));
        registerReceiver(warningAlarmReceiver, new IntentFilter(INACTIVITY_WARNING_INTENT));
        registerReceiver(timeoutAlarmReceiver, new IntentFilter(INACTIVITY_TIMEOUT_INTENT));
        setLayoutResizeListener();
        // pinHandler is created only here, after loadLaunchScreen may already have called
        // onStopPinActions. That is safe because onStopPinActions uses neither pinHandler nor a
        // non-null navigationController.
        pinHandler = new Handler();

        // The menu is built from the screen named "MainMenu" when it exists. setDynamicMenu
        // returns quietly for null.
        setDynamicMenu(ApiInstance.data.getScreenByName("MainMenu"));
        mcIndicatorsHelper = new MCIndicatorsHelper(mainActivity);
    }

    /**
     * A logged-in user with a PIN boots to the home screen, and the lock is armed here so the
     * first onResume shows it. Any other case boots to getDefaultScreenName. When the name is not
     * found and this is not SDK mode, the initial screens are loaded and the lookup is tried once
     * more, so the result can still be null.
     */
    private Screen loadLaunchScreen() {
        String bootScreenName = getDefaultScreenName();
        Screen bootScreen;
        User user = ApiInstance.data.currentUser();
        if (user != null) {
            if (user.pin != null) {
                //If a user has a PIN set, always open to the home screen.
                onStopPinActions();
                bootScreenName = getHomeScreenName();
            } else {
                bootScreenName = getDefaultScreenName();
            }
        }
        bootScreen = ApiInstance.data.getScreenByName(bootScreenName);
        if (bootScreen == null && !Misc.isSdk() ) {
            ScreenParser.loadInitialScreens(this); //Load the initial login screens
            bootScreen = ApiInstance.data.getScreenByName(bootScreenName);
        }
        return bootScreen;
    }

    /**
     * Returns true when the blocking screen should cover the app. That happens when initialisation
     * is not marked done, when the device locale differs from the one stored at init, or when init
     * is more than seven days old.
     */
    private boolean shouldBlockForInit() {
        if (!ApiInstance.getPref("pref_app_init_status", false)) {
            return true;
        }

        // The locale is lowercased with a fixed English locale so the comparison does not depend
        // on the device's own casing rules, for example "en_US" becomes "en_us".
        String locale = getResources().getConfiguration().locale.toString().toLowerCase(Locale.ENGLISH);
        if (!ApiInstance.getPref("pref_app_init_locale", "").equals(locale)) {
            return true;
        }

        // Seven days:
        final int maxInitElapsedSeconds = 60 * 60 * 24 * 7;
        long timestamp = ApiInstance.getPref("pref_app_init_timestamp", 0L);
        // Example: a stored timestamp eight days ago gives 691200 seconds, which is more than
        // 604800, so the method blocks. A missing timestamp reads as 0 and gives a huge elapsed
        // time, which also blocks.
        int elapsedSeconds = Math.round((System.currentTimeMillis() - timestamp) / 1000.0F);
        if (elapsedSeconds > maxInitElapsedSeconds) {
            return true;
        }

        return false;
    }

    /**
     * Builds the menu's controller from the screen, inflates its layout using the container's
     * layout params without attaching it, and sets it up. The controller's root scroll view is
     * then moved into menuContentContainer in place of any earlier content. handleMenuScreen calls
     * it again with refreshed screens.
     */
    private void setDynamicMenu(Screen screen) {
        if (screen == null) {
            return;
        }
        Logger.TDLogI(this, "setting dynamic menu");
        BaseViewController menuController = viewControllers.get(screen.osController);
        menuController.screenData = screen;

        int resourceId = NavigationController.getScreenResource(menuController);
        View view = getLayoutInflater().inflate(resourceId, menuHandler.menuContentContainer, false);
        {
            if(ApiInstance.isAutomatedTesting && resourceId != R.layout.gardafen_screen_sticky_footer && view != null)
                view.setContentDescription(getResources().getString(R.string.testing_root_view));
        }
        menuController.setNavigationController(navigationController, view);
        menuController.setupScreenWithData(menuController.screenData);

        if (menuController instanceof MenuViewController) {
            menuHandler.setMenuController((MenuViewController) menuController);
        }

        // The scroll view still has the parent it was inflated into. Android throws
        // IllegalStateException when a view that already has a parent is added elsewhere, so it is
        // detached first.
        ViewGroup parent = (ViewGroup) menuController.rootScrollView.getParent();
        parent.removeView(menuController.rootScrollView);
        menuHandler.menuContentContainer.removeAllViews();
        menuHandler.menuContentContainer.addView(menuController.rootScrollView);
    }

    /**
     * The "Dashboard" screen is used when defined, otherwise "MyGardafen".
     */
    public String getHomeScreenName() {
        return ApiInstance.data.getScreenByName("Dashboard") != null ? "Dashboard" : "MyGardafen";
    }

    /**
     * Allows SDK to add a custom header view.
     */
    private void setCustomSDKHeader() {
        try {
            if (ApiInstance.headerResId == null) return;
            if (ApiInstance.headerHeight == 0 || ApiInstance.headerHeight < 0) return;
            //Inflate the header
            ApiInstance.headerView = getLayoutInflater().inflate(ApiInstance.headerResId, activityRoot, false);
            if (ApiInstance.headerView == null) return;
            activityRoot.addView(ApiInstance.headerView);
	        // headerHeight is in dp. For example, 56 at density 2.0 becomes 112 px, and the
	        // container's top margin gets the same value so content starts right under the header.
	        int headerHeight = Math.round(ApiInstance.headerHeight * getResources().getDisplayMetrics().density);
            ApiInstance.headerView.getLayoutParams().height = headerHeight; //Set exact height

            ViewGroup.MarginLayoutParams mainLayoutParams = (ViewGroup.MarginLayoutParams) mainLayoutContainer.getLayoutParams();
            mainLayoutParams.topMargin = headerHeight; //Set the top margin below the header

            // On Lollipop and later, the status bar takes the app's colorPrimaryDark when that
            // colour resource exists. Any exception in this method is swallowed, which leaves the
            // layout without the header.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int color = getResources().getIdentifier("colorPrimaryDark", "color", getPackageName());
                if (color != 0) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(color));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * On every layout of the main container, screenHeight is updated. Only a change in width
     * notifies the listener, redraws the menu background while the menu is open, animating or
     * dragged, and resizes the progress bar container. A rotation from 1080 to 1920 px wide runs
     * all three once.
     */
    private void setLayoutResizeListener() {
        mainLayoutContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ApiInstance.getApiInstance().screenHeight = mainLayoutContainer.getHeight();
                final int contentWidth = mainLayoutContainer.getWidth();
                if (contentWidth != MainActivity.this.contentWidth) {
                    if (contentWidthChangedListener != null) {
                        contentWidthChangedListener.onWidthChanged(contentWidth);
                    }

                    // The check against 0 skips the redraw on the very first layout, when there
                    // was no earlier width to change from.
                    if (MainActivity.this.contentWidth != 0) {
                        if (menuHandler.isMenuOpen() || menuHandler.isMenuAnimating() || menuHandler.isMenuDragged()) {
                            updateMenuBackground();
                        }
                    }
                    navigationController.resizeProgressBarIndicatorContainer();
                    MainActivity.this.contentWidth = contentWidth;
                }
            }
        });
    }

    public void setOnContentWidthChangedListener(OnContentWidthChanged listener) {
        contentWidthChangedListener = listener;
    }

    /**
     * Marks cfl with needsRedraw and invalidates it, so its next draw pass takes the flag into
     * account.
     */
    public void updateMenuBackground() {
        menuHandler.cfl.needsRedraw = true;
        menuHandler.cfl.invalidate();
    }

    public void handleMenuScreen(URLResponse response) {
        for (Screen screen : response.responseScreens) {
            if (screen.name.equals("MainMenu")) {
                setDynamicMenu(screen);
                break;
            }
        }
    }

    public void loadImage(@NonNull String url, @Nullable ImageView imageView, @Nullable OnCompleteListener listener, boolean isPublic) {
        ImageLoader.loadImage(this, url, imageView, listener, isPublic);
    }

    /**
     * The source drawable is turned into an alpha mask as wide as the screen and as tall as the
     * navigation bar.
     */
    private void setTitleBarMask() {
        Bitmap titleBarMaskSrc = BitmapFactory.decodeResource(getResources(), R.drawable.title_bar_mask);
        titleBarMask = Graphics.convertToAlphaMask(titleBarMaskSrc, getResources().getDisplayMetrics().widthPixels, pixDimen(R.dimen.gardafen_navigation_bar_height));
        // The source is recycled only when a different bitmap came back. Recycling the one now
        // held in titleBarMask would leave it unusable.
        if(titleBarMask != titleBarMaskSrc) titleBarMaskSrc.recycle();
    }

    /**
     * -1 means no waiting-room action is pending. The value is passed on as a string consult id
     * and then reset, so each pending action launches at most once per value.
     */
    private void checkWaitingRoomAction() {
        if (WaitingRoomPollingService.waitingRoomAction == -1) return;
        findAndLaunchVideoConsult(WaitingRoomPollingService.waitingRoomAction + "");
        WaitingRoomPollingService.waitingRoomAction = -1;
    }

    /**
     * Looks for the consult id among the keys of "video_auth_details" in upcoming consult screens
     * inside MyGardafenViewController. Only the first match is used, and the method returns after
     * it. Any exception ends the search without launching.
     */
    public void findAndLaunchVideoConsult(String cid) {
        Logger.TDLogI(this, "findAndLaunchVideoConsult called, consult_id: " + cid);
        try {
            for (BaseViewController vc : navigationController.controllers) {
                if (vc instanceof MyGardafenViewController) {
                    for (BaseViewController childVC : ((MyGardafenViewController) vc).childVC) {
                        if (childVC instanceof UpcomingConsultViewController) {
                            Object data = childVC.screenData.data.get("screen_data");
                            JSONObject screenData = data != null && data instanceof JSONObject ? (JSONObject) data : null;
                            if (screenData != null) {
                                JSONObject authDetails = screenData.optJSONObject("video_auth_details");
                                if (authDetails != null && authDetails.names() != null) {
                                    Logger.TDLogI(this, "findAndLaunchVideoConsult, authDetails: " + authDetails);
                                    for (int i=0; i<authDetails.names().length(); i++) {
                                        if (authDetails.names().optString(i).equals(cid)) {
                                            final VideoRoomViewController vrVC = new VideoRoomViewController();
                                            vrVC.screenData = childVC.screenData;
                                            vrVC.mainAct = this;
                                            vrVC.setActivity(this);

                                            // When a video room already exists and is not loading,
                                            // its session is disconnected first and the new
                                            // controller starts in the disconnect callback. When
                                            // it is loading, nothing starts and the new controller
                                            // is dropped.
                                            if (videoRoomViewController != null) {
                                                final VideoRoomViewController tempVC = videoRoomViewController;
                                                if (!tempVC.isLoading) {
                                                    tempVC.disconnectSession(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            videoRoomViewController = vrVC;
                                                            videoRoomViewController.onStart(ScreenActivityType.LAUNCH_VIDEO_ROOM, null);
                                                        }
                                                    });
                                                }
                                            } else {
                                                videoRoomViewController = vrVC;
                                                videoRoomViewController.onStart(ScreenActivityType.LAUNCH_VIDEO_ROOM, null);
                                            }

                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Clears the static reference before anything else. Receiver unregistering is wrapped because
     * Android throws IllegalArgumentException for a receiver that was never registered, which
     * happens when onCreate finished early. The top controller hears about the destroy after
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        mainActivity = null;
        // Shared documents are deleted even when unregistering throws, because the catch covers
        // only the three unregister calls.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(consultStatusReceiver);
            unregisterReceiver(warningAlarmReceiver);
            unregisterReceiver(timeoutAlarmReceiver);
        } catch (Exception ignored) {
        }
        Misc.deleteGardafenSharedDocuments(this);
        super.onDestroy();
        if (navigationController != null && navigationController.getTopController() != null) {
            navigationController.getTopController().onActivityDestroyed();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        navigationController.getTopController().onActivityLowMemory();
    }

    /**
     * Runs the resume work in order: the init blocking check, the PIN flags and lock chain, the
     * notification cancel, background downloads, and resume calls to the controllers. It then
     * handles a pending waiting-room launch, resets the menu, resumes location handling and reads
     * the temps.list extra from the current intent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.TDLogI(this, "Activity RESUMED");
	    ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, "Activity RESUMED");
        // A stale or missing init shows the "BlockingScreen" screen over everything, when that
        // screen exists.
        if (shouldBlockForInit()) {
            showBlockingScreen();
        }
        isMainActResumed = true;
        // permissionFlag marks a return from a flow that should not re-lock. In that case it is
        // consumed and doNotShowPinPrompt keeps its value; otherwise the skip flag is cleared for
        // the next stop.
        if (!permissionFlag) {
            doNotShowPinPrompt = false;
        } else {
            permissionFlag = false;
        }
        checkLockOut();
        if (shouldShowGardafenPinLogo()) {
            // The chain starts when the app came back from onStop with no prompt up, or when the
            // logo is still visible from an earlier lock. appStopped is cleared first, so a
            // repeated resume without a stop does not start it again.
            if ((!pinPromptShowing && appStopped) || pinLogoShowing()) {
                appStopped = false;
                startPinAnimationChain(true);
		    }
        } else {
	        pinScreenPlaceholder.setVisibility(View.GONE);
        }
        notificationManager.cancel(1);
        backgroundDownloadTasks();
        if (videoRoomViewController != null) videoRoomViewController.onActivityResumed();
        navigationController.onActivityResumed();
        activityDetected();
        checkWaitingRoomAction();
        menuHandler.menuContainer.setVisibility(View.VISIBLE);
        // The menu is made visible but moved left by the menu width plus overshoot, so it rests
        // fully off screen until it is opened.
        menuHandler.menuContainer.setTranslationX(-getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot));
        locationHandler.onActivityResumed();

        // getIntent still holds the launch intent here. The extra is removed once it has been
        // read, so later resumes do not apply it again.
        checkForKinsaData(getIntent());
    }

    private boolean pinLogoShowing() {
	    return pinScreenGardafenLogo.getVisibility() == View.VISIBLE;
    }

    /**
     * True only outside SDK mode, for a current user with a PIN, with no video consult running,
     * while not onboarding, and when the current alert is not the logged-out alert. alertViewID is
     * compared with the text of loggedOutAlertTitle.
     */
    private boolean shouldShowGardafenPinLogo() {
        boolean removePinLogo = alertViewID != null && alertViewID.equals(loggedOutAlertTitle());
	    return (!Misc.isSdk() && ApiInstance.currentUser != null &&
			    ApiInstance.currentUser.pin != null && !removePinLogo &&
			    !ApiInstance.videoConsultRunning) && !userOnboarding;
    }

    /**
     * Any modal screen is hidden first, so the action is handled by the top controller of the main
     * stack.
     */
    public void handleLinkForAction(Action action) {
        Logger.TDLogI(this, "handleLinkForAction, action: " + (action == null ? "null" : " type: " + action.type + " ,value: " + action.value));
        navigationController.hideModalScreen();
        BaseViewController topController = navigationController.getTopController();
        if (topController != null) {
            topController.handleAction(action, null, false);
        }
    }

    /**
     * Resets the logo, background and placeholder to visible and opaque, then builds the prompt,
     * which does nothing if one is already showing. With showPinBlock true the first step waits
     * 500 ms. On the non-GL path that wait is followed by a 500 ms logo fade and a 500 ms prompt
     * reveal, so AUTH_PROMPT starts about 1.5 s after the call.
     */
    private void startPinAnimationChain(boolean showPinBlock) {
	    pinScreenPlaceholder.setVisibility(View.VISIBLE);
	    pinScreenPlaceholder.setAlpha(1);
	    pinScreenGardafenLogo.setVisibility(View.VISIBLE);
	    pinScreenGardafenLogo.setAlpha(1);
	    pinScreenBlockingBackground.setVisibility(View.VISIBLE);
	    pinScreenBlockingBackground.setAlpha(1);

	    // The prompt is built before the fingerprint check because checkFingerprint is called on
	    // the pinScreenViewController that showPinPrompt creates.
	    showPinPrompt(pinActions);
	    if (pinScreenViewController.checkFingerprint()) {
		    pinScreenGardafenLogo.bringToFront();
		    pinScreenBlockingBackground.bringToFront();

		    pinScreenViewController.promptFingerprint();
		    return;
	    }

	    // A duration of 0 still posts through pinHandler, so the step runs on a later pass of the
	    // message loop rather than inline.
	    int duration = showPinBlock ? PIN_SCREEN_ANIM_DURATION : 0;

	    // The GL path is used when OpenGL ES 2.0 is detected and this is not SDK mode. It replaces
	    // the fade with a TransitionView added to pinBlock after the delay.
	    boolean usePinOpenGLAnimation = Graphics.detectGLES20(this) && !Misc.isSdk();
	    if (usePinOpenGLAnimation) {
		    pinScreenPlaceholder.setVisibility(View.VISIBLE);
		    pinScreenBlockingBackground.bringToFront();
		    pinScreenGardafenLogo.bringToFront();

		    removeTransitionView();
			pinHandler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
				    transitionView = new TransitionView(mainActivity, getPinLogoResourceName());
				    pinBlock.addView(transitionView);
				    pinScreenPlaceholder.setContentRendererView(transitionView, mainActivity);
			    }
		    }, duration);
	    } else {
		    // Any running fade is cancelled and any queued PIN step is dropped before this one is
		    // queued, so two fades never drive the logo at once.
		    cancelPinAnimationIfRunning();
		    pinHandler.removeCallbacksAndMessages(null);
			pinHandler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
				    // A one-element array lets the anonymous listener record a cancel. Android
				    // calls onAnimationEnd after onAnimationCancel, so without the flag a
				    // cancelled fade would still reveal the prompt.
				    final boolean[] animationCancelled = new boolean[1];
				    animationCancelled[0] = false;
				    pinTransitionAnimation = ValueAnimator.ofFloat(1, 0); //Fade out anim
				    pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
				    pinTransitionAnimation.setInterpolator(new AccelerateInterpolator());
				    pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					    @Override
					    public void onAnimationUpdate(ValueAnimator animation) {
						    pinScreenGardafenLogo.setAlpha((Float)animation.getAnimatedValue());
					    }
				    });
				    pinTransitionAnimation.start();

				    pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
					    @Override
					    public void onAnimationStart(Animator animator) {

					    }

					    @Override
					    public void onAnimationEnd(Animator animator) {
						    if (animationCancelled[0]) return;
						    pinPromptRevealAnimation();
					    }

					    @Override
					    public void onAnimationCancel(Animator animator) {
						    animationCancelled[0] = true;
					    }

					    @Override
					    public void onAnimationRepeat(Animator animator) {

					    }
				    });
			    }
		    }, duration);
        }
    }

    /**
     * A finished animator is left in the field. Only a running one is cancelled and cleared.
     */
    private void cancelPinAnimationIfRunning() {
        if (pinTransitionAnimation != null && pinTransitionAnimation.isRunning()) {
            pinTransitionAnimation.cancel();
            pinTransitionAnimation = null;
        }
    }

    /**
     * pref_app_lockout holds a time in milliseconds, with -1 meaning unset. Users without a PIN
     * are logged out when that time has passed, unless the login screen is already on top. The
     * pref is reset afterwards in every case, so each lockout is checked only once.
     */
    private void checkLockOut() {
        //Log the user out if they opened the app after the lockout time
        long lockOutTime = ApiInstance.getPref("pref_app_lockout", -1L);
        boolean lockOut = (lockOutTime != -1 && System.currentTimeMillis() > lockOutTime && ApiInstance.currentUser != null
			    && ApiInstance.currentUser.pin == null && !(navigationController.getTopController() instanceof LoginViewController));
	    if (lockOut) {
		    logOutUser(false);
	    }
	    // Example: a lockout set for T and a resume at T+1 ms logs out a user without a PIN, and
	    // the reset means the next resume does not check it again.
	    ApiInstance.setPref("pref_app_lockout", -1L);
    }

    /**
     * The menu and dialogs are closed and the lock is armed before super.onStop, so the app is
     * already covered when it next comes to the front.
     */
    @Override
    protected void onStop() {
	    menuHandler.setMenuHidden();
	    dismissOptionsDialog();
	    dismissDialog();
	    onStopPinActions();
	    super.onStop();
    }

    /**
     * Arms the lock rather than showing the prompt. The prompt views are dropped, the placeholder
     * is hidden, and the background and logo become opaque, so onResume starts the chain from a
     * covered screen. Nothing is armed in SDK mode, without a PIN, after a startActivity, during
     * onboarding or a video consult, or when a PIN screen already tops the stack.
     */
    private void onStopPinActions() {
        cancelPinAnimationIfRunning();
        User currentUser = ApiInstance.data.currentUser();
        if (!Misc.isSdk() && currentUser != null && currentUser.pin != null && !doNotShowPinPrompt) {
            if ((navigationController == null || !(navigationController.getTopController() instanceof PinScreenViewController))
			        && !ApiInstance.videoConsultRunning && !userOnboarding)
            {
                // Dropping the old prompt's views lets showPinPrompt build a fresh one, together
                // with pinPromptShowing being set to false below.
                pinScreenPlaceholder.removeAllViews();
                pinScreenPlaceholder.setVisibility(View.GONE);

                pinScreenBlockingBackground.setVisibility(View.VISIBLE);
                pinScreenGardafenLogo.setVisibility(View.VISIBLE);
                pinScreenBlockingBackground.setAlpha(1);
                pinScreenGardafenLogo.setAlpha(1);
                pinPromptShowing = false;
                appStopped = true;
            }
        }
    }

    private boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
    }

    /**
     * Stops PIN work while the activity is paused: running fades, queued PIN steps and any
     * TransitionView render thread. The pause is then forwarded to the PIN and video controllers,
     * navigation and location, and queued analytics events are dispatched.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.TDLogI(this, "Activity PAUSED");
	    ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, "Activity PAUSED");
        isMainActResumed = false;

        // Don't hide PIN view if multi window
        pinPromptShowing = pinPromptShowing && isInMultiWindow();

        cancelPinAnimationIfRunning();
        // Queued steps are dropped so a delayed TransitionView or fade cannot start while paused.
        pinHandler.removeCallbacksAndMessages(null);
        if (transitionView != null) { //Stop the transition view's rendering while paused
            removeTransitionView();
        }

        if (pinScreenViewController != null) pinScreenViewController.onActivityPaused();
        if (videoRoomViewController != null) videoRoomViewController.onActivityPaused();
        navigationController.onActivityPaused();
        locationHandler.onActivityPaused();
        ApiInstance.dispatchPiwikEvents();
    }

    /**
     * Queued PIN steps are dropped first, so a delayed TransitionView creation cannot add a new
     * view after this cleanup. TransitionView children found in pinBlock have their render thread
     * stopped before they are removed.
     */
    public void removeTransitionView() {
	    pinHandler.removeCallbacksAndMessages(null);
	    for (int i = 0; i < pinBlock.getChildCount(); i++) {
		    View childAt = pinBlock.getChildAt(i);
		    if (childAt instanceof TransitionView) {
			    TransitionView transitionView = (TransitionView) childAt;
			    transitionView.stopRenderThread();
			    pinBlock.removeView(childAt);
		    }
	    }
    }

    /**
     * Both launch overrides set doNotShowPinPrompt, so the onStop caused by leaving for the
     * started activity does not arm the lock.
     */
    @Override
    public void startActivity(Intent i) {
        doNotShowPinPrompt = true;
        super.startActivity(i);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        doNotShowPinPrompt = true;
        super.startActivityForResult(i, requestCode);
    }

    /**
     * Settings are requested first, even in SDK mode. The callback passes a non-empty api key to
     * safetyNetApiKeyReceived and then runs the 30-minute screen download. The logged-in screens
     * follow for a current user, throttled to one request per 30 seconds, and the result refreshes
     * the main stack.
     */
    public void backgroundDownloadTasks() {
        ApiInstance.backgroundDownloader.retrieveSettings(response -> {
            String apiKey = response.optString("safetynet_api_key");
            if (!apiKey.isEmpty()) safetyNetApiKeyReceived(apiKey);
            backgroundDownload();
        });
	    // SDK mode and a running video room skip only the logged-in download. The settings request
	    // above has already been sent.
	    if (Misc.isSdk()) { return; }
	    if (ApiInstance.videoConsultRunning && videoRoomViewController != null) { return; }
        Logger.TDLogI(this, "backgroundDownload() called");

        long lastRetrieval = ApiInstance.getPref("pref_last_screens_logged_in__retrieval", -1L);
	    // -1 means never retrieved. Example: a retrieval 20 s ago gives 20 < 30, so it is skipped,
	    // while 31 s ago downloads again.
	    boolean enoughTimeElapsed = lastRetrieval == -1 || (float) (System.currentTimeMillis() - lastRetrieval) / 1000f >= 30f;

        // Get the logged in screens
        if (ApiInstance.currentUser != null) {
            if (enoughTimeElapsed && ApiInstance.backgroundDownloader != null) {
                ApiInstance.backgroundDownloader.callLoggedInBackgroundDownload(new BackgroundDownloader.OnCompleteTask() {
                    @Override
                    public void onComplete(URLResponse urlResponse) {
                        navigationController.refreshStack(urlResponse.responseScreens, navigationController.getTopController(), null, ScreenActivityType.BACKGROUND_DOWNLOAD);
                    }
                });
            }
        }
    }

    /**
     * Downloads the general screens at most once per 30 minutes and refreshes the stack with them.
     * When the response says to show screens, the first response screen is posted through handler
     * as a blocking screen.
     */
    private void backgroundDownload() {
        long lastRetrieval = ApiInstance.getPref("pref_last_screens_retrieval", -1L);
	    // The elapsed milliseconds are divided by 60000 to get minutes. For example, 29 minutes
	    // stays throttled and 30 minutes downloads. A stored -1, set in onCreate and after a
	    // completed or cancelled consult, downloads at once.
	    boolean enoughTimeElapsed = lastRetrieval == -1 || (float) (System.currentTimeMillis() - lastRetrieval) / (60f * 1000f) >= 30f;

        if (enoughTimeElapsed && ApiInstance.backgroundDownloader != null) {
            ApiInstance.backgroundDownloader.callBackgroundDownload(new BackgroundDownloader.OnCompleteTask() {
                @Override
                public void onComplete(URLResponse urlResponse) {

                    navigationController.refreshStack(urlResponse.responseScreens, navigationController.getTopController(), null, ScreenActivityType.BACKGROUND_DOWNLOAD);
                    if (urlResponse.shouldShowScreens()) {
                        final Screen screen = urlResponse.responseScreens.get(0);
                        if (screen != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showBlockingScreen(screen);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Fades the blocking placeholder from 1 to 0 over 250 ms. Its views are removed and it is
     * hidden only when the fade ends.
     */
    public void hideBlockingScreen() {
        final FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                blockingScreenPlaceholder.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        animator.start();

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                blockingScreenPlaceholder.removeAllViews();
                blockingScreenPlaceholder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The init status pref is set to false along with showing the screen, so shouldBlockForInit
     * keeps returning true until other code marks init as done.
     */
    public void showBlockingScreen() {
        Screen screen = ApiInstance.data.getScreenByName("BlockingScreen");
        if (screen != null) {
            ApiInstance.setPref("pref_app_init_status", false);
            showBlockingScreen(screen);
        }
    }

    /**
     * Shows the screen in the blocking placeholder under its own NavigationController, so the main
     * stack underneath is left as it is. Alpha is reset to 1 because hideBlockingScreen may have
     * faded the placeholder out.
     */
    public void showBlockingScreen(Screen screen) {
        if (screen == null) return;
        Logger.TDLogI(this, "showBlockingScreen: " + screen.name + " | " + screen.osController);
        BaseViewController bootController = viewControllers.get(screen.osController);
        FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);
        blockingScreenPlaceholder.setVisibility(View.VISIBLE);
        blockingScreenPlaceholder.setAlpha(1);

        // Follows the same order as onCreate: the root is set before setupScreenWithData, and
        // onStart runs last.
        NavigationController blockingNavigationController = new NavigationController(this, blockingScreenPlaceholder);
        blockingNavigationController.initWithRootViewController(bootController);
        bootController.setupScreenWithData(screen);
        blockingNavigationController.setNavigationBarBackground(screen);
        blockingNavigationController.setScreenBackground(bootController);
        bootController.onStart(ScreenActivityType.BLOCKING_SCREEN, null);
    }

    /**
     * Posts through handler a sequence like showBlockingScreen, but for the
     * "AuthorizationInvalidSSLPin" screen, without resetting the placeholder's alpha, and starts
     * it with SSL_ERROR.
     */
    public void showInvalidSSLPinScreen() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Screen screen = ApiInstance.data.getScreenByName("AuthorizationInvalidSSLPin"); // Load the view controller from screenData.screen
                BaseViewController bootController = viewControllers.get(screen.osController);
                FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);
                blockingScreenPlaceholder.setVisibility(View.VISIBLE);
                NavigationController blockingNavigationController = new NavigationController(mainActivity, blockingScreenPlaceholder);
                blockingNavigationController.initWithRootViewController(bootController);
                bootController.setupScreenWithData(screen);
                blockingNavigationController.setNavigationBarBackground(screen);
                blockingNavigationController.setScreenBackground(bootController);
                bootController.onStart(ScreenActivityType.SSL_ERROR, null);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.navigationController != null) {
            navigationController.onWindowFocusChanged(hasFocus);
        }
    }

    public interface OnContentWidthChanged {
        void onWidthChanged(int width);
    }

    /**
     * Shows a cancelable alert as the HUD, then POSTs to the URL in action.value with params in
     * the background. action must not be null. The alert is dismissed when the request finishes.
     */
    public void showHUDView(BaseViewController controller, String title, String message, final HashMap<String, Object> params, Action action, Field field) {
        showAlertView(title, null, message, getString(android.R.string.cancel), null, true, null);
        //Perform the API request
        new HUDAPIRequest(controller, field, params).execute(action.value);
    }

    /**
     * AsyncTask that makes the POST in the background and reports to the calling controller on the
     * main thread. On success the pair holds a URLResponse; on failure it holds whatever
     * makeApiCall returned, which is cast to an Error.
     */
    public class HUDAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {

        private BaseViewController vc;
        private Field field;
        private HashMap<String, Object> data;

        public HUDAPIRequest(BaseViewController vc, Field field, final HashMap<String, Object> data) {
            super();
            this.vc = vc;
            this.field = field;
            this.data = data;
        }

        /**
         * A CallToActionButton field shows its busy indicator while the request runs. Other field
         * views are left alone.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (field != null && field.view != null && field.view instanceof CallToActionButton) {
                ((CallToActionButton) field.view).startActivityIndicatorView();
            }
        }

        /**
         * The thread is renamed with the URL so it can be told apart in thread dumps. A successful
         * response is parsed into a URLResponse here, off the main thread.
         */
        @Override
        protected Pair<Boolean, ?> doInBackground(String... strings) {
            Thread.currentThread().setName("td__HUDAPIRequest_" + strings[0]);
            Pair<Boolean, ?> requestResponse = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, strings[0],
				    data, true);
            // A failed result is returned as it came from makeApiCall, and onPostExecute casts its
            // second value to Error.
            if (requestResponse.first) {
                //The request was successful, so parse the response
                URLResponse response = new URLResponse(mainActivity, (JSONObject) requestResponse.second);
                return new Pair<Boolean, URLResponse>(true, response);
            } else {
                //The request failed, so return the error
                return requestResponse;
            }
        }

        /**
         * The HUD alert is dismissed with animation, and the controller's callback comes 300 ms
         * later on handler, after the dismiss has had time to run.
         */
        @Override
        protected void onPostExecute(final Pair<Boolean, ?> response) {
            super.onPostExecute(response);

            dismissAlertView(true);
            //Delay the post action so that the alert screen has a chance to dismiss
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (response.first) {
                        vc.actionSuccessCompletion((URLResponse) response.second);
                    } else {
                        vc.actionFailureCompletion((com.gardafen.members.sdk.api.Error) response.second);
                    }
                }
            }, 300);
        }
    }

    /**
     * Handles back in priority order: keyboard, alert, dialog, error view, menu, a modal screen,
     * the video room, then a pop of the top screen. Only when none applies does it leave, by
     * finishing in SDK mode or sending the task to the back otherwise.
     */
    @Override
    public void onBackPressed() {
        // While interaction is disabled, for example during PIN fades, back does nothing at all.
        if (!ApiInstance.userInteractionEnabled) return;
        activityDetected();
        // Hiding the keyboard uses up the press, so a second press is needed to go back.
        boolean softKeyboardHidden = Misc.hideSoftKeyboard(this);
        if (softKeyboardHidden) {
	        return;
        }

	    // Each branch handles one overlay, so a press closes only the topmost one.
	    if (alertViewShowing) {
		    dismissAlertView(false);
	    } else if (dialogManager.getState() == DialogManager.State.VISIBLE) {
			    dismissDialog();
	    } else if (errorViewShowing) {
		    hideError();
	    } else if (menuHandler.isMenuOpen()) {
		    menuHandler.hideMenu(null);
	    } else if (navigationController.showingModalScreen() && !wasModalBackPressHandle()) {
		    navigationController.onBackPressed();
	    } else if (videoRoomViewController != null) {
		    videoRoomViewController.onBackPressed();
	    } else if (checkTopControllerExists(navigationController) && navigationController.getTopController().onBackPressedHandle()){
		    if (navigationController.getTopController().backNavigationAllowed()) {
			    navigationController.popScreen(true, false, null);
		    }
	    } else {
		    if (Misc.isSdk()) {
			    finish();
		    } else {
			    moveTaskToBack(true);
		    }
	    }
    }

    /**
     * Requires more than one screen, so the root screen is never popped by back.
     */
    private Boolean checkTopControllerExists(NavigationController navController) {
	    return (navController.getScreensCount() > 1 && navController.getTopController() != null);
    }

    /**
     * Asks the presented modal's own stack whether its top controller took the press. A modal
     * without its own stack, or with only one screen, reports false, so the main navigation
     * controller handles it.
     */
    private Boolean wasModalBackPressHandle() {
	    BaseViewController modalController = navigationController.presentedViewController;
	    if(modalController.navigationController != null && checkTopControllerExists(modalController.navigationController)) {
		    return modalController.navigationController.getTopController().onBackPressedModalHandle();
	    } else {
		    return false;
	    }
    }

    /**
     * Both branches run the same steps. With the menu open, the steps wait until hideMenu
     * finishes. Dialogs close, and the current alert is dismissed before the timeout alert shows.
     * A user with a PIN gets the PIN blocking fade and anyone else is logged out.
     */
    public void timeoutTimerTasks() {
        if (menuHandler.isMenuOpen()) {
            menuHandler.hideMenu(new MenuPostAction() {
                @Override
                public void run() {
	                dismissDialog();
                    dismissAlertView(false, new MainActivity.AlertViewAction() {
                        @Override
                        public void onAlertViewDismissed() {
                            showTimeOutAlert();
                        }
                    });
	                if (ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null) {
		                showPinBlockingView(true);
                    } else {
		                logOutUser(false);
	                }
                }
            });
        } else {
            dismissDialog();
            dismissAlertView(false, new MainActivity.AlertViewAction() {
                @Override
                public void onAlertViewDismissed() {
                    showTimeOutAlert();
                }
            });

            if (ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null) {
		        showPinBlockingView(true);
            } else {
	            logOutUser(false);
            }
        }
    }

    /**
     * The single button only dismisses the alert. Its dismiss callback restarts the PIN chain with
     * no delay for a user who still has a PIN.
     */
    public void showTimeOutAlert() {
        ArrayList<Field> fields = new ArrayList<Field>();//Create continue button
        Field field = new Field();
	    field.title = ApiInstance.activityHelper.getLocalizedString("CONTINUE");
        field.color = "lightBlue";
        field.image = "icn-ok";
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                dismissAlertView(true);
            }
        };
        fields.add(field);

        // The alert title is loggedOutAlertTitle, the same text that shouldShowGardafenPinLogo and
        // showPinPrompt match against.
        showAlertView(loggedOutAlertTitle(), null, ApiInstance.activityHelper.getLocalizedString("We'll be ready whenever you are. Please Re-Authenticate to continue"), null, fields, false, new AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
                ApiInstance.data.currentUser();
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null) {
                    startPinAnimationChain(false);
                }
            }
        });
    }

	/**
	 * Fades the background and logo from 0 to 1 over 500 ms, or sets them straight to opaque when
	 * animated is false. Open drop-downs are closed first, so none stays above the overlay.
	 */
	private void showPinBlockingView(boolean animated) {
		if (animated) {
			if (navigationController != null) {
				navigationController.closeAllDropDowns();
			}
			cancelPinAnimationIfRunning();
			pinTransitionAnimation = ValueAnimator.ofFloat(0, 1);
			pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
			pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					pinScreenBlockingBackground.setVisibility(View.VISIBLE);
					pinScreenGardafenLogo.setVisibility(View.VISIBLE);
					pinScreenBlockingBackground.setAlpha((Float) animation.getAnimatedValue());
					pinScreenGardafenLogo.setAlpha((Float) animation.getAnimatedValue());
				}
			});
			pinTransitionAnimation.start();
		} else {
			pinScreenBlockingBackground.setVisibility(View.VISIBLE);
			pinScreenGardafenLogo.setVisibility(View.VISIBLE);
			pinScreenBlockingBackground.setAlpha(1);
			pinScreenGardafenLogo.setAlpha(1);
		}
	}

    public void logOutUser(boolean animated) {
	    logOutUser(animated, null);
    }

    /**
     * Closes the PIN prompt without the fingerprint-only path, the modal screen and the error
     * view. It then resets message indicators and saved field values, runs the user logout
     * background tasks and pushes the default screen. logoutCompletion is handed to
     * pushViewController.
     */
    public void logOutUser(boolean animated, @Nullable Runnable logoutCompletion) {
        if (pinPromptShowing) {
            hidePinPrompt(false);
        }
        navigationController.hideModalScreen(false);

        hideError();
        if (mcIndicatorsHelper != null) {
            mcIndicatorsHelper.resetMessageIndicators();
        }
        navigationController.savedFieldValues.clear();
        User.logOutBackgroundTasks();

        BaseViewController bootController = Screen.loadScreenByName(this, getDefaultScreenName());
        // When the push is not animated and the previous top was the home controller type searched
        // in findAndLaunchVideoConsult, the navigation bar is set again after the push for the new
        // top controller.
        boolean logoutAlreadyShowing = !animated && navigationController.controllers.peek() instanceof MyGardafenViewController;
        navigationController.pushViewController(bootController, animated, logoutCompletion, null);
        if (logoutAlreadyShowing)
            navigationController.setNavigationBar(navigationController.controllers.peek());

        myGardafenImageId = -1;
        imageToBlur = null;
    }

    /**
     * The confirm button dismisses the alert and dialog, then logs out with animation. For a user
     * with a PIN, the description warns that the PIN will be reset and adds the fingerprint text
     * when fingerprint sign-in is on. Without a PIN the description stays null.
     */
    public void showLogoutAlertView() {
        ArrayList<Field> fields;
        String description = null;
        User currentUser = ApiInstance.data.currentUser();
        String logoutWord = ApiInstance.activityHelper.getLocalizedString("Log out");
        if (currentUser != null && currentUser.pin != null) {
            description = ApiInstance.activityHelper.getLocalizedString("Due to security reasons, logging out will reset your PIN");

            boolean fsi = currentUser.getFingerprintSI() && currentUser.pin != null;
            if (fsi) {
                String append = ApiInstance.activityHelper.getLocalizedString("and deactivate fingerprint sign in");
                description += " " + append;
            }
        }

	    fields = new ArrayList<Field>();
	    Field field = new Field();
	    field.title = logoutWord;
	    field.color = navigationController.getTopController().screenData.barColor;
	    // Empty or white bar colours fall back to "lightBlue", so the button stays visible against
	    // the alert.
	    if (field.color.isEmpty() || field.color.equals("white")) {
		    field.color = "lightBlue";
	    }

        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
	            dismissAlertView(true);
	            dismissDialog();
	            logOutUser(true);
            }
        };
        fields.add(field);

        showAlertView(ApiInstance.activityHelper.getLocalizedString("Are you sure?"), null, description, getResources().getString(android.R.string.cancel), fields, false, null);
    }

    /**
     * Fades the PIN placeholder out over 500 ms while keeping the opaque background, then hides it
     * and asks the PIN controller for a fingerprint. Interaction stays disabled here. In this
     * class only pinPromptPostHideActions and the end of the reveal animation set it back to true.
     */
    public void switchPinPromptToFingerprint() {
        pinPromptShowing = true;
        pinScreenBlockingBackground.setVisibility(View.VISIBLE);
        pinScreenBlockingBackground.setAlpha(1);
        pinScreenPlaceholder.bringToFront();

        final boolean[] animationCancelled = new boolean[1];
        animationCancelled[0] = false;
	    // The animator runs from 0 to the screen height in pixels, but only its fraction is used,
	    // so the alpha goes from 1 to 0 whatever the height is.
	    pinTransitionAnimation = ValueAnimator.ofFloat(0, getResources().getDisplayMetrics().heightPixels); //Fade out anim
        pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
        pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pinScreenPlaceholder.setAlpha(1 - animation.getAnimatedFraction());
            }
        });
        // Touch and back input are turned off before the fade starts, so nothing reaches the
        // screens while the prompt is leaving.
        ApiInstance.userInteractionEnabled = false;
        pinTransitionAnimation.start();

        pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (animationCancelled[0]) return;
	            pinScreenPlaceholder.setVisibility(View.GONE);
                if (pinScreenViewController != null) {
                    pinScreenViewController.promptFingerprint();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animationCancelled[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Fades the logo, placeholder and background from 1 to 0 over 500 ms, then runs
     * pinPromptPostHideActions. A cancelled fade skips them.
     */
    public void hidePinPrompt(final boolean fingerprintOnly) {
	    cancelPinAnimationIfRunning();
	    final boolean[] animationCancelled = new boolean[1];
	    animationCancelled[0] = false;
	    pinTransitionAnimation = ValueAnimator.ofFloat(1, 0); //Fade out anim
	    pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
	    pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator animation) {
			    // With fingerprintOnly true the alphas are left untouched, yet the post-hide
			    // actions still run after the 500 ms.
			    if (!fingerprintOnly) {
				    float fraction = (float) animation.getAnimatedValue();
				    pinScreenGardafenLogo.setAlpha(fraction);
				    pinScreenPlaceholder.setAlpha(fraction);
				    pinScreenBlockingBackground.setAlpha(fraction);
			    }
		    }
	    });
	    ApiInstance.userInteractionEnabled = false;
	    pinTransitionAnimation.start();

	    pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
		    @Override
		    public void onAnimationStart(Animator animator) {

		    }

		    @Override
		    public void onAnimationEnd(Animator animator) {
			    if (animationCancelled[0]) return;
			    pinPromptPostHideActions();
		    }

		    @Override
		    public void onAnimationCancel(Animator animator) {
			    animationCancelled[0] = true;
		    }

		    @Override
		    public void onAnimationRepeat(Animator animator) {

		    }
	    });
    }

    /**
     * Brings the main content back for accessibility and focus, hides every PIN view, clears the
     * flag and drops the prompt's views. It then resets activity tracking, handles any pending
     * deep link and runs postPinRunnable if set. The deep link is handled here because the adapter
     * reports the lock as showing until these views are gone.
     */
    public void pinPromptPostHideActions() {
	    ApiInstance.userInteractionEnabled = true;
	    mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
	    mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	    pinScreenBlockingBackground.setVisibility(View.GONE);
	    pinScreenPlaceholder.setVisibility(View.GONE);
	    pinScreenGardafenLogo.setVisibility(View.GONE);
	    pinPromptShowing = false;
	    pinScreenPlaceholder.removeAllViews();

	    activityDetected();

	    DeepLinkUtils.handleDeepLink(deepLinkController, null);

	    //Run the action that was waiting for the PIN prompt to be dismissed, if any
		if (postPinRunnable != null) {
			postPinRunnable.run();
			postPinRunnable = null;
	    } else {
		    BaseViewController vc = navigationController.getTopController();
		    if (vc != null) { vc.focusBestAccessibilityView(); }
	    }
    }

    /**
     * Fades the placeholder in from 0 to 1 over 500 ms with a decelerating curve. At the end, the
     * PIN controller starts with AUTH_PROMPT and interaction is turned back on.
     */
    public void pinPromptRevealAnimation() {
	    cancelPinAnimationIfRunning();
	    final boolean[] animationCancelled = new boolean[1];
	    animationCancelled[0] = false;
	    pinTransitionAnimation = ValueAnimator.ofFloat(0, 1);
	    pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
	    pinTransitionAnimation.setInterpolator(new DecelerateInterpolator());
	    pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator animation) {
			    pinScreenPlaceholder.setAlpha((Float) animation.getAnimatedValue());
		    }
	    });
	    ApiInstance.userInteractionEnabled = false;
	    pinScreenPlaceholder.setVisibility(View.VISIBLE);
	    // Alpha is set to 0 before the view becomes visible to the animator, so the prompt does
	    // not show fully opaque for a frame before the fade.
	    pinScreenPlaceholder.setAlpha(0);
	    pinTransitionAnimation.start();

	    pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
		    @Override
		    public void onAnimationStart(Animator animator) {

		    }

		    @Override
		    public void onAnimationEnd(Animator animator) {
			    if (animationCancelled[0]) return;
			    pinScreenViewController.onStart(ScreenActivityType.AUTH_PROMPT, null);
			    ApiInstance.userInteractionEnabled = true;
		    }

		    @Override
		    public void onAnimationCancel(Animator animator) {
			    animationCancelled[0] = true;
		    }

		    @Override
		    public void onAnimationRepeat(Animator animator) {
		    }
	    });
    }

    /**
     * showPinPrompt compares the alert title against this text to close the warning when the
     * prompt opens.
     */
    public String timeoutWarningAlertTitle() {
        return ApiInstance.activityHelper.getLocalizedString("Hi! Are you still there?");
    }

    /**
     * Matched by text in showPinPrompt and shouldShowGardafenPinLogo.
     */
    public String loggedOutAlertTitle() {
        return ApiInstance.activityHelper.getLocalizedString("You were logged out due to inactivity");
    }

    /**
     * Delegate set on the PIN screen in showPinPrompt. A valid PIN hides the prompt with its fade,
     * and a logout request closes any dialog before logging out without animation.
     */
    private PinScreenViewController.PinScreenActions pinActions = new PinScreenViewController.PinScreenActions() {

        @Override
        public void pinScreenCanceledByUser() {
            //do nothing
        }

        @Override
        public void pinScreenValidatedUser() {
            hidePinPrompt(false);
        }

        @Override
        public void pinScreenLogOutUser() {
            dismissDialog();
            logOutUser(false);
        }
    };

    /**
	 * Pops open the PIN prompt, replacing the main layout view until the users uses the PIN to reauth
	 *
	 * @param pinScreenActions the PinScreenViewController's delegates, implementing this interface for this mainact
	 */
	public void showPinPrompt(PinScreenViewController.PinScreenActions pinScreenActions) {
        // The timeout warning and logged-out alerts are closed so they do not stay above the
        // prompt.
        if (pinPromptShowing) return;
        if (alertViewShowing && (alertViewTitle.getText().equals(timeoutWarningAlertTitle()) || alertViewTitle.getText().equals(loggedOutAlertTitle())))
            dismissAlertView(true);
        hideError();
        Misc.hideSoftKeyboard(this);
        Screen screen = ApiInstance.data.getScreenByName("AuthorizationPinScreen"); // Load the view controller from screenData.screen
        screen.delegate = pinScreenActions;

        // A new controller and NavigationController are built on each call inside
        // pinScreenPlaceholder, apart from the main stack.
        pinScreenViewController = new PinScreenViewController();
        pinScreenViewController.screenData = screen;
        NavigationController pinNavigationController = new NavigationController(this, pinScreenPlaceholder);
        pinNavigationController.initWithRootViewController(pinScreenViewController);
        pinScreenViewController.setupScreenWithData(screen);

        //Remove the scroll view's top margin, since there's no title bar
        ViewGroup.MarginLayoutParams spl = pinScreenViewController.swipeRefresh.getMarginLayoutParams();
        spl.topMargin = 0;
        pinScreenViewController.swipeRefresh.setMarginLayoutParams(spl);

        pinNavigationController.setProgressBarBackground(0, null);
        pinNavigationController.progressBarShade.setVisibility(View.GONE);

        pinPromptShowing = true;
	    // While the prompt is up, the main content is hidden from accessibility services and
	    // cannot take focus. pinPromptPostHideActions undoes both.
	    mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
	    mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        activityDetected();
        // With TalkBack on, focus and accessibility setup wait 900 ms, long enough for the reveal
        // fade to finish.
        if (ApiInstance.isTalkbackEnabled()) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
	                pinScreenViewController.focusBestAccessibilityView();
	                pinScreenViewController.setupAccessibility();
                }
            }, 900);
		}
	}

/*
 * Public methods
 */

    @Override
    public void onKeyboardHidden() {
        navigationController.onKeyboardHidden();
    }

    /**
     * A long back press inside a flow with progress above 0 shows the start-over prompt, unless a
     * modal screen is showing.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && navigationController.getTopController().screenData.progress > 0) {
	        if(!navigationController.showingModalScreen()) {
		        navigationController.showStartOverPrompt();
		        return true;
	        }
	    }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Arms the lock first, like onStop. A forgot-password link becomes a url action for the top
     * controller. The geofence and temps.list extras are checked for every new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Arming here means a new intent reaching a running activity is still followed by the PIN
        // chain on the next onResume.
        onStopPinActions();
        Uri intentData = intent.getData();
        Logger.TDLogW(this, "onNewIntent fired, intent data == null?: " + (intentData == null));
        if (intentData != null && intentData.getPath().contains("screens/authentication/forgot_password_token")) {
            String message = intentData.getQueryParameter("message");
            if (message == null) {
                message = ApiInstance.activityHelper.getLocalizedString("We are loading your request.");
            }

            // A missing token becomes an empty string. Example: token "abc" gives the value
            // "screens/authentication/forgot_password_token?token=abc", and the data map carries
            // the token, message and value.
            String token = intentData.getQueryParameter("token");
            if (token == null || token.isEmpty()) {
                token = "";
            }

            Action action = new Action();
            action.type = "url";
            action.value = "screens/authentication/forgot_password_token?token=" + token;
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("token", token);
            data.put("message", message);
            data.put("value", action.value);
            navigationController.getTopController().handleNotificationAction(action, data);
        }

		checkGeofenceNotificationAction(intent);
		checkForKinsaData(intent);
    }

    /**
     * Returns early when screen data is missing or the intent has no notification name. A known
     * notification is tracked when it has a label, and its action then runs on the top controller
     * with the third argument set to true.
     */
    private void checkGeofenceNotificationAction(Intent intent) {
	    String notificationName = intent.getStringExtra("intent_geofence_notification_name");
	    String eventLabel = intent.getStringExtra("intent_geofence_label");

	    if (ApiInstance.data == null || notificationName == null || notificationName.isEmpty()) {
		    return;
	    }

	    Notification notification = ApiInstance.data.getNotificationByName(notificationName);
	    if (notification != null) {

	    // Events are tracked only when a label came with the intent, and they are dispatched at
	    // once rather than queued until onPause.
	    if (ApiInstance.activityHelper != null && eventLabel != null && !eventLabel.isEmpty()) {
		    ApiInstance.activityHelper.trackEvent("Geofence notification opened", notificationName, eventLabel);
		    ApiInstance.dispatchPiwikEvents();
	    }

			if (notification.action != null) {
				Logger.TDLogI(this, "executing geofence notification action: " + notification.action);
				navigationController.getTopController().handleAction(notification.action, null, true);
			}
	    }
    }

	/**
	 * For a logged-in user, the temps.list extra is copied into a static field of the imported
	 * controller class. With no current user that field is cleared instead.
	 */
	private void checkForKinsaData(Intent intent) {
		if (intent == null) { return; }
		if (ApiInstance.currentUser != null) {
			String extra = intent.getStringExtra("temps.list");
			if (extra != null) {
				// The extra is removed after it is read, so the getIntent check in each onResume
				// does not copy it again.
				intent.removeExtra("temps.list");
				Logger.TDLogI(this, "app received Kinsa data: " + extra);
				KinsaViewController.kinsaData = extra;
			}
		} else {
			KinsaViewController.kinsaData = null;
		}
	}

	/**
	 * Handles a received action, e.g. from a push notification or a deep link
	 */
	public void handleReceivedAction(@NotNull String actionType, @NotNull JSONObject actionParams, boolean isFromPush) {

		// JSONObject.optString returns "" when mobile_url is absent, so none of the URL branches
		// below match and the action falls back to the parsed value.
		final String mobileURL = actionParams.optString("mobile_url");
		Logger.TDLogI(this, "handleReceivedAction, actionType: " + actionType + ", mobileUrl: " + mobileURL + ", actionParams: " + actionParams.toString() + ", isFromPush: " + isFromPush);

		// url actions are marked with showHUD before parsing, so the parsed action carries the
		// flag in its data.
		if (actionType.equalsIgnoreCase("url")) {
			try {
				actionParams.put("showHUD", true);
			} catch (Exception e) {
				Logger.TDLogE(this, "handleReceivedAction, error: " + e.getMessage());
			}
		}

		// The branches below change actionParams before it is parsed into the Action.
		// Forgot-password links and retail registration links log out a current user first, while
		// one-click video links only add a value and a loading message.
		if (mobileURL.contains("screens/authentication/forgot_password_token")) {
			ApiInstance.data.currentUser();
			if (ApiInstance.currentUser != null) { //The user is logged in, so log them out
				logOutUser(false);
			}
		} else if (mobileURL.contains("screens/one_click_video")) {
			try {
				actionParams.put("value", mobileURL);
				actionParams.put("message", ApiInstance.activityHelper.getLocalizedString("Loading your video visit."));
			} catch (Exception e) {
				Logger.TDLogE(this, "handleReceivedAction, error: " + e.getMessage());
			}
		} else if (mobileURL.contains("screens/retail_registration/type_selection")) {
			// ApiInstance.data.currentUser() is called before ApiInstance.currentUser is checked,
			// as in the forgot-password branch.
			ApiInstance.data.currentUser();
			if (ApiInstance.currentUser != null) { //The user is logged in, so log them out
				logOutUser(false);
				pinScreenBlockingBackground.setVisibility(View.GONE);
				pinPromptPostHideActions();

				// After the logout, the PIN background is hidden and the post-hide actions run.
				// They run again 2500 ms later, so the screen is not left covered after the
				// logout's screen push.
				final Handler handler = getHandler();
				handler.postDelayed(() -> {
					pinScreenBlockingBackground.setVisibility(View.GONE);
					pinPromptPostHideActions();
				}, 2500);

			}
			try {
				actionParams.put("value", mobileURL);
				actionParams.put("message", ApiInstance.activityHelper.getLocalizedString("Loading retail conversion."));
			} catch (JSONException e) {
				Logger.TDLogE(this, "handleReceivedAction, error: " + e.getMessage());
			}
		}

		if (!TextUtils.isEmpty(actionType)) { //If action is available process it, then make action request, if needed
			Action action = ScreenParser.parseAction(actionParams);
			// When the parsed action has no value, mobile_url is used instead. The data and type
			// are then overwritten with the edited params and the given type before dispatch.
			if (TextUtils.isEmpty(action.value) && !TextUtils.isEmpty(mobileURL)) action.value = mobileURL;
			action.data = actionParams;
			action.type = actionType;
			handleLinkForAction(action);
		}
	}

    /**
     * Reacts only to broadcasts for the consult id stored in prefs (in SDK mode, the polled one) and only when the status
     * differs, ignoring case, from the stored one. The default stored status is "Requested", so a
     * first "Requested" broadcast is ignored.
     */
    private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) return;
            Bundle bundle = intent.getExtras();
            String text = bundle.getString("status_text");
            int cid = bundle.getInt("consultation_id");
            String newConsultStatus = bundle.getString("consult_status");

            // Broadcasts without a status or text are ignored, as are those with no extras.
            if (newConsultStatus == null || text == null) return;
		    long prefConsultId = ApiInstance.getPref("pref_consult_id", -1L);
		    // SDK mode keeps no prefs: there the polled consult id is taken, as the polling service does.
		    if (Misc.isSdk() && ApiInstance.pollingConsultId != -1) prefConsultId = ApiInstance.pollingConsultId;
		    String prefConsultStatus = ApiInstance.getPref("pref_consult_status", "Requested");
            if (cid != prefConsultId) return;
            
            if (newConsultStatus.equalsIgnoreCase(prefConsultStatus)) return;
            // The new status is stored before the video check, so a status that arrives during a
            // consult is not acted on again later.
            ApiInstance.setPref("pref_consult_status", newConsultStatus);
            // While a video consult is running, only "Cancelled" goes on to the refresh and alert
            // below.
            if (ApiInstance.videoConsultRunning && !newConsultStatus.equalsIgnoreCase("Cancelled")) { return; }

            // Completed or cancelled consults reset both retrieval times to -1, so
            // backgroundDownloadTasks downloads fresh screens at once instead of waiting out its
            // throttles.
            if (newConsultStatus.equalsIgnoreCase("Completed") || newConsultStatus.equalsIgnoreCase("Cancelled")) {
			    ApiInstance.setPref("pref_last_screens_retrieval", -1L);
			    ApiInstance.setPref("pref_last_screens_logged_in__retrieval", -1L);
                backgroundDownloadTasks();
            }

		    // Every status except "Completed" opens the status alert, and "Cancelled" gets a call
		    // button there.
		    if (!newConsultStatus.equalsIgnoreCase("Completed")) {
			    showConsultStatusAlertView(cid, ApiInstance.activityHelper.getLocalizedString("No"), ApiInstance.activityHelper.getLocalizedString("Start"), ApiInstance.activityHelper.getLocalizedString("Video Visit"), newConsultStatus, text, null);
		    }
        }
    };

    // Shows the inactivity warning if an app lockout time is set
    protected BroadcastReceiver warningAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs only while a lockout time is set, so an alarm that fires after the lockout was
            // cleared shows nothing.
            if (ApiInstance.getPref("pref_app_lockout", -1L) != -1L) {
                showInactivityWarning();
            }
        }
    };

    // Runs the timeout tasks if an app lockout time is set, then clears it
    protected BroadcastReceiver timeoutAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ApiInstance.getPref("pref_app_lockout", -1L) != -1L) {
                timeoutTimerTasks();
            }
            ApiInstance.setPref("pref_app_lockout", -1L);
        }
    };

    /**
     * Builds the alert buttons. The cancel button only dismisses the alert and ends up last. For
     * "Cancelled", a call button goes first; otherwise a join button goes first when a title is
     * given. The alert replaces any current one after it is dismissed. An empty status text shows
     * nothing.
     */
    public void showConsultStatusAlertView(final int consultId, final String cancelButtonTitle, final String actionButtonTitle, final String alertTitle, String consultStatus, final String statusText, final String token) {
        if (statusText == null || statusText.isEmpty()) { return; }
        final ArrayList<Field> otherButtons = new ArrayList<Field>();

	    String cancelTitle = ((cancelButtonTitle == null || cancelButtonTitle.isEmpty()) ? ApiInstance.activityHelper.getLocalizedString("No") : cancelButtonTitle);
	    Field field = new Field();
	    field.title = cancelTitle;
	    field.color = "gray";
	    field.image = "icn-close-white";
	    field.clickActionListener = new ClickActionListener() {
		    @Override
		    public void onFieldClicked(Field field) {
			    dismissAlertView(true);
		    }
	    };
	    otherButtons.add(field);

        // consultStatus is not checked for null here. The receiver only calls this method with a
        // non-null status.
        if (consultStatus.equalsIgnoreCase("Cancelled")) {
	        Field callField = new Field();
	        callField.title = ApiInstance.activityHelper.getLocalizedString("Call %s", ApiInstance.activityHelper.getDisplayPhone());
	        callField.color = "purple";
	        callField.image = "icn-phonenumber";
	        callField.clickActionListener = new ClickActionListener() {
		        @Override
		        public void onFieldClicked(Field field) {
			        dismissAlertView(true);

			        Action action = new Action();
			        action.type = "call";
			        action.value = ApiInstance.activityHelper.getDisplayPhone();
			        navigationController.getTopController().handleAction(action, null);
		        }
	        };
	        otherButtons.add(0, callField);
        } else if (actionButtonTitle != null && !actionButtonTitle.isEmpty()) {
	        Field join = new Field();
	        join.title = actionButtonTitle;
	        join.color = "purple";
	        join.image = "icn-videocamera";
	        join.clickActionListener = new ClickActionListener() {
		        @Override
		        public void onFieldClicked(Field field) {
			        dismissAlertView(true);
			        // Without a token, join searches the loaded upcoming consults for the id. With
			        // a token, it runs a one-click video url action carrying the token.
			        if (token == null) {
				        findAndLaunchVideoConsult(consultId + "");
			        } else {
				        Action action = new Action(); //Construct the temporary action to perform
				        action.type = "url";
				        action.value = "screens/one_click_video";
				        action.data = new JSONObject();
				        try {
					        action.data.putOpt("token", token);
				        } catch (Exception ignored) {
				        }
				        navigationController.getTopController().handleAction(action, null);
			        }
		        }
	        };
	        otherButtons.add(0, join);
        }

        // The current alert is dismissed without animation, and the new one is shown in its
        // dismiss callback, so two alerts never overlap.
        dismissAlertView(false, new ActivityBase.AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
	            showAlertView(alertTitle, null, statusText, null, otherButtons, false, null);
            }
        });
    }

    /**
     * With the menu open, the warning waits until the menu is closed. Otherwise it waits until the
     * current alert is dismissed.
     */
    private void showInactivityWarning() {
        if (menuHandler.isMenuOpen()) {
            menuHandler.hideMenu(() -> showTimeOutWarningAlert());
        } else dismissAlertView(false, () -> showTimeOutWarningAlert());
    }

    /**
     * Not shown while a PIN prompt is up or a PIN screen tops the stack. The Okay button takes the
     * top screen's bar colour, with empty or white falling back to "lightBlue".
     */
    private void showTimeOutWarningAlert() {
	    if (pinPromptShowing || navigationController.getTopController() instanceof PinScreenViewController) { return; }
	    dismissDialog();
	    ArrayList<Field> fields = new ArrayList<Field>(); //Create okay button
	    Field field = new Field();
	    field.title = ApiInstance.activityHelper.getLocalizedString("Okay");
	    field.color = navigationController.getTopController().screenData.barColor;
	    if (field.color.isEmpty() || field.color.equals("white")) {
		    field.color = "lightBlue";
	    }

	    field.clickActionListener = field1 -> dismissAlertView(true);
	    fields.add(field);

	    String message = ApiInstance.activityHelper.getLocalizedString("Your session is about to time out. Tap here to extend your session.");
	    showAlertView(timeoutWarningAlertTitle(), null, message, null, fields, false, null);
    }

    /**
     * Recomputes density, and scaledDensity as the system font scale times density. For example, a
     * font scale of 1.3 at density 2.0 gives 2.6. Only when scaledDensity changes does a re-layout
     * get posted for navigation, the menu, the error and alert views, dialogs and the PIN and
     * video controllers.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ApiInstance.density = getResources().getDisplayMetrics().density;
	    // The font scale is read from system settings with 1.0 as the default, rather than taken
	    // from newConfig.
	    float fontScale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1.0F);
	    float scaledDensity = fontScale * getResources().getDisplayMetrics().density;
        boolean scaledDensityChanged = ApiInstance.scaledDensity != scaledDensity;
        ApiInstance.scaledDensity = scaledDensity;

        // Re-layout the interface if the scaled density changed
        if (scaledDensityChanged) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    navigationController.onConfigurationChanged();
                    menuHandler.onConfigurationChanged();
	                updateMenuBackground();
                    errorViewConfigurationChanged();
                    alertViewConfigurationChanged();
                    optionsDialogConfigurationChanged();
                    if (pinScreenViewController != null) { pinScreenViewController.onConfigurationChanged(); }
					if (videoRoomViewController != null) { videoRoomViewController.onConfigurationChanged(); }
	                dialogManager.onConfigurationChanged();
                }
            });
        }
    }

    /**
     * Reapplies the font and padding of the error view from resources, so text and spacing follow
     * the new scale.
     */
    private void errorViewConfigurationChanged() {
	    TDFont.setFont(errorView, TDFonts.mediumFont());
	    int padding = pixDimen(R.dimen.gardafen_error_view_padding_other);
	    errorView.setPadding(padding, padding, padding, pixDimen(R.dimen.gardafen_error_view_padding_bottom));
    }

    /**
     * Reapplies fonts in an open options dialog to its title, radio buttons and cancel text,
     * skipping any that are missing. Nothing happens when no options dialog exists.
     */
    private void optionsDialogConfigurationChanged() {
		if (optionsDialog == null) { return; }
	    TextView title = (TextView) optionsDialog.findViewById(R.id.dialog_title);
		if (title != null) {
			TDFont.setFont(title, TDFonts.fontFromString("medium_font_medium_size"));
	    }

	    RadioGroup radioGroup = (RadioGroup) optionsDialog.findViewById(R.id.dialog_radio_group);
		if (radioGroup != null) {
			for (int i=0; i<radioGroup.getChildCount(); i++) {
				View child = radioGroup.getChildAt(i);
				if (child instanceof RadioButton) {
					RadioButton radioButton = (RadioButton) child;
					TDFont.setFont(radioButton, TDFonts.regularFont().withMediumBodySize(this));
			    }
		    }
	    }

		TextView dismiss = (TextView) optionsDialog.findViewById(R.id.dialog_cancel);
		if (dismiss != null) {
			TDFont.setFont(dismiss, TDFonts.mediumFont());
	    }
    }

	public boolean isUserOnboarding() {
        return userOnboarding;
    }

    /**
     * While onboarding is set, no PIN logo is shown and onStopPinActions arms no lock.
     */
    public void setUserOnboarding(boolean onboarding) {
        this.userOnboarding = onboarding;
    }

/*
 * default values
 */

    public void appAuthAction(@NonNull Action action) {

    }

    /**
     * Screen name used for boot without a PIN user, for fallback and after logout. The method is
     * public and non-final, so a subclass can return another name.
     */
    public String getDefaultScreenName() {
        return "AuthorizationLogin";
    }

    public String getPinLogoResourceName() {
        return "gardafen_logo";
    }

    /**
     * Called from backgroundDownloadTasks with a non-empty api key from the settings response. It
     * does nothing here.
     */
    public void safetyNetApiKeyReceived(String apiKey) {
    }
}
