/*
 * Provides an abstract Activity base that owns shared on-screen chrome: a sliding alert panel with
 * call-to-action buttons and an optional HUD spinner, a bottom error banner, and a single-choice
 * options dialog. It also relays permission and activity results to one-shot callbacks, keeps
 * inactivity alarms running, and routes push messages. The alert and the banner are moved by
 * ValueAnimators whose update listeners write translation and alpha, and whose end listeners flip
 * the showing and animating flags that later calls check. setAlertView must run before any alert
 * method, because it binds the view fields they use. dialogManager, navigationController,
 * menuHandler, mainLayoutContainer, pinBlock, errorView and activityRoot are read here but are not
 * assigned in this class.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.ViewControllers;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MenuHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.dialogs.DialogManager;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.views.BoldClickableSpan;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply the layout and assign the shared views and helpers listed above before
 * touch events, alerts or errors arrive, since most methods here dereference them without null
 * checks.
 */
public abstract class ActivityBase extends Activity {

    public ViewControllers viewControllers = new ViewControllers();

    public FrameLayout mainLayoutContainer;
    public ViewGroup activityRoot;
    public RelativeLayout pinBlock;
    public NavigationController navigationController;
    private ActivityBase activityBase;
    public DeepLinkUtils.DeepLinkController deepLinkController;

    private ActivityResultCallback activityResultCallback;
    /**
     * Static, so one value is shared by every instance: it is true from any touch action other
     * than ACTION_UP until the next finger lift.
     */
    public static boolean userIsInteracting;
    /**
     * Never assigned in this class; setConnectedViewCallback, showDialog, showDefaultDialog and
     * both dismissDialog overloads all dereference it.
     */
    protected DialogManager dialogManager;
    /* error_view needs focus for talkback */
    TextView errorView;
    /**
     * True while a show or hide animation of the banner runs; showError and hideError both return
     * early while it is set, so overlapping requests are dropped rather than queued.
     */
    private boolean errorViewAnimating;
    /**
     * Animation phase of the banner, 0 for hidden and 100 for fully shown; the overshoot
     * interpolator in showError briefly pushes it past 100.
     */
    float errorViewCurrentPhase;
    /**
     * Last Y written by refreshErrorView; showError compares the live translation to it to tell a
     * banner at rest from one still moving.
     */
    float errorViewCurrentTranslation;
    public boolean errorViewShowing;
    Handler handler;
    /**
     * Used both as the banner animation length and as the duration reported to the connected-view
     * callback.
     */
    private final long ERROR_VIEW_ANIM_DURATION = 250;
    /**
     * Also used by AlertViewUrlRequest as the delay before running a controller completion, so
     * that the completion follows the dismiss animation.
     */
    public final int ALERT_VIEW_ANIM_DURATION = 300;
    public boolean keyboardOpen;
    public LocationHandler locationHandler;
    public String talkbackError;
    /**
     * Reapplies the alert fonts and lets each call-to-action button in the inner container refresh
     * itself; setAlertView must have run first or the fields are null.
     */
    protected void alertViewConfigurationChanged() {
        TDFont.setFont(alertViewTitle, TDFonts.fieldHeaderFont());
        TDFont.setFont(alertViewSuperTitle, TDFonts.mediumFont());
        TDFont.setFont(alertViewMessage, TDFonts.fieldBodyFont());

        for (int i = 0; i < alertViewInnerContainer.getChildCount(); i++) {
            View child = alertViewInnerContainer.getChildAt(i);
            if (child instanceof CallToActionButton) {
                ((CallToActionButton)child).onConfigurationChanged();
            }
        }
    }

    public VideoRoomViewController videoRoomViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityBase = this;
        // Obtains the SDK singleton with this activity as context before any other setup in this
        // method.
        Gardafen.getInstance(this);
        // The helper is created lazily and stored statically, so later activities reuse the first
        // instance instead of creating their own.
        if (ApiInstance.activityHelper == null) {
            ApiInstance.activityHelper = new ActivityHelper();
        }

        // Only tablet-sized configurations unlock sensor-driven rotation; on phones the manifest
        // orientation is left in place.
        if (getResources().getBoolean(R.bool.isSmallTablet) || getResources().getBoolean(R.bool.isLargeTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // A no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so runnables posted through it run on the UI thread.
        handler = new Handler();
    }

    public void setActivityResultCallback(ActivityResultCallback cb) {
        this.activityResultCallback = cb;
    }

    private RequestPermissionResultCallback requestPermissionResultCallback;

    /**
     * The callback is one-shot: onRequestPermissionsResult clears it after delivery, and
     * permissionRequestInProgress reports true until then.
     */
    public void setOnRequestPermissionResultCallback(RequestPermissionResultCallback cb) {
        this.requestPermissionResultCallback = cb;
    }

    public boolean permissionRequestInProgress() {
        return this.requestPermissionResultCallback != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result that arrives with no callback registered is dropped.
        if (this.requestPermissionResultCallback != null) {
            this.requestPermissionResultCallback.onPermissionRequestResult(requestCode,
                    permissions,
                    grantResults.length == 0 ? new int[]{PackageManager.PERMISSION_DENIED} : grantResults);
            this.requestPermissionResultCallback = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch delivers the result to the registered callback once and then clears it;
        // only the first case also resets permissionFlag, even when no callback is set, and hides
        // the soft keyboard after a delivery.
        switch (requestCode) {
            case 67890:
                this.permissionFlag = false;
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, data);
                    activityResultCallback = null;
                    Misc.hideSoftKeyboard(this);
                }
                break;

            case 908123:
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, data);
                    activityResultCallback = null;
                }

                break;

            default:
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, data);
                    activityResultCallback = null;
                }

                break;
        }
    }

    public Handler getHandler() {
        return this.handler;
    }

    @Nullable
    private ConnectedViewCallback connectedViewCallback;

    /**
     * Forwarding to dialogManager as well means show and hide events from dialogs and from the
     * error banner reach the same listener.
     */
    public void setConnectedViewCallback(@Nullable ConnectedViewCallback connectedViewCallback) {
        this.connectedViewCallback = connectedViewCallback;
        dialogManager.setConnectedViewCallback(connectedViewCallback);
    }

    /**
     * cancel() is called on a new named thread rather than the calling one, and only when a HUD
     * task exists and is not already cancelled.
     */
    public void cancelHudTask() {
        if (ApiInstance.gardafenAPI.hudTask != null && !ApiInstance.gardafenAPI.hudTask.isCanceled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiInstance.gardafenAPI.hudTask.cancel();
                }
            }, "td__hudTask.cancel").start();
        }
    }

    View alertView;
    /**
     * Holds the title of the alert currently shown; dismissAlertView clears it, even when no alert
     * was visible.
     */
    public String alertViewID;
    View alertViewShadowWrapper;
    ViewGroup alertViewInnerContainer;
    View alertViewShade;
    TextView alertViewMessage;
    TextView alertViewSuperTitle;
    View alertViewSuperTitleDivider;
    TextView alertViewTitle;
    private ValueAnimator alertViewAnimator;
    /**
     * Becomes true only in the show animation's end listener and false in
     * onAlertViewDismissComplete, so it stays false while the alert is still sliding in.
     */
    boolean alertViewShowing;
    /**
     * While true, every dismissAlertView call returns at once, including the one from onPause and
     * from the cancel button.
     */
    public boolean alertViewPersistent;
    TDProgressSpinner alertViewSpinner;
    ImageView alertViewIcon;
    /**
     * The cancel action of the current alert; it is stored when the show animation starts and run
     * at most once, on dismissal with runDismissAction set.
     */
    AlertViewAction onAlertViewDismissedAction;

    /**
     * Binds all alert views by id. A tap on the outer alert view dismisses downward and runs the
     * stored cancel action, and the super title is always announced as a heading.
     */
    protected void setAlertView() {
        alertView = findViewById(R.id.alert_view);
        alertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAlertView(false);
            }
        });

        alertViewShadowWrapper = findViewById(R.id.alert_view_shadow_wrapper);
        alertViewInnerContainer = findViewById(R.id.alert_view_inner_container);
        alertViewSuperTitle = findViewById(R.id.alert_view_super_title);
        alertViewSuperTitleDivider = findViewById(R.id.alert_view_super_title_divider);
        alertViewTitle = findViewById(R.id.alert_view_title);

        alertViewMessage = findViewById(R.id.alert_view_message);
        alertViewSpinner = findViewById(R.id.alert_view_spinner);
        alertViewShade = findViewById(R.id.alert_view_shade);
        alertViewIcon = findViewById(R.id.alert_view_icon);

        ViewCompat.setAccessibilityDelegate(alertViewSuperTitle, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });
    }

    public interface AlertViewAction {
        void onAlertViewDismissed();
    }

    /**
     * Each short overload fills in the missing arguments (no controller, no image, not persistent
     * unless given) and calls the ten-argument showAlertView.
     */
    public void showAlertView(String title,
                              String superTitle,
                              String message,
                              String cancelButtonTitle,
                              List<Field> otherFields,
                              boolean isHUD,
                              final AlertViewAction cancelAction, boolean persistent) {
        showAlertView(null, title, superTitle, message, null, cancelButtonTitle, otherFields, isHUD, cancelAction, persistent);
    }

    public void showAlertView(String title,
                              String superTitle,
                              String message,
                              String cancelButtonTitle,
                              List<Field> otherFields,
                              boolean isHUD,
                              final AlertViewAction cancelAction) {
        showAlertView(null, title, superTitle, message, null, cancelButtonTitle, otherFields, isHUD, cancelAction, false);
    }

    public void showAlertView(String title,
                              String superTitle,
                              String message,
                              String cancelButtonTitle,
                              @Nullable String image,
                              List<Field> otherFields,
                              boolean isHUD,
                              final AlertViewAction cancelAction) {
        showAlertView(null, title, superTitle, message, image, cancelButtonTitle, otherFields, isHUD, cancelAction, false);
    }

    public void showAlertView(final BaseViewController vc,
                              String title,
                              String superTitle,
                              String message,
                              String cancelButtonTitle,
                              List<Field> otherFields,
                              boolean isHUD,
                              final AlertViewAction cancelAction, boolean persistent) {
        showAlertView(vc, title, superTitle, message, null, cancelButtonTitle, otherFields, isHUD, cancelAction, persistent);
    }

    public void showDialog(BaseViewController vc, TDDialog dialog) {
        dialogManager.showDialog(vc, dialog);
    }

    public void showDefaultDialog(@NonNull BaseViewController vc, @NonNull ScreenActivityType screenActivityType) {
        dialogManager.showDefaultDialog(vc, screenActivityType);
    }

    public void showAlertView(final BaseViewController vc,
                              String title,
                              String superTitle,
                              String message,
                              @Nullable String image,
                              final String cancelButtonTitle,
                              List<Field> otherFields,
                              boolean isHUD,
                              final AlertViewAction cancelAction, boolean persistent) {
        // Focus is saved and the banner is hidden before the menu check, so even a refused alert
        // still hides the error banner.
        saveLastFocusedView(vc);
        saveAccessibilityFocusView();
        hideError();
        // While the side menu is dragged, animating or open, the alert is silently dropped and its
        // cancel action is never stored or run.
        if (this.menuHandler.isMenuDragged()
                || this.menuHandler.isMenuAnimating()
                || this.menuHandler.isMenuOpen()) {
            return;
        }

        // A new alert is refused while one is showing, unless the animator is running with a
        // negative value, as in an upward dismissal running 0 to -height; in that case the
        // dismissal is cancelled below and replaced.
        if (alertViewShowing &&
                (alertViewAnimator == null ||
                        !alertViewAnimator.isRunning() ||
                        !((((float) alertViewAnimator.getAnimatedValue()) < 0)))) {
            return;
        }

        this.alertViewID = title;
        this.alertViewPersistent = persistent;

        dismissOptionsDialog();

        if (alertViewAnimator != null && alertViewAnimator.isRunning()) {
            alertViewAnimator.cancel();
            alertViewAnimator = null;
        }

        // Removes the buttons left by the previous alert; i-- keeps the index in place after a
        // removal, e.g. for children [title, A, B], removing A at 1 shifts B to 1, and the loop
        // checks 1 again.
        for (int i = 0; i < alertViewInnerContainer.getChildCount(); i++) {
            View v = alertViewInnerContainer.getChildAt(i);
            if (v instanceof CallToActionButton) {
                alertViewInnerContainer.removeView(v);
                i--;
            }
        }

        /** set up alertView BEFORE animating so we can get its height first **/
        alertView.setVisibility(View.INVISIBLE);

        if (superTitle != null && !superTitle.isEmpty()) {
            alertViewSuperTitle.setText(superTitle);
            alertViewSuperTitle.setVisibility(View.VISIBLE);
            alertViewSuperTitleDivider.setVisibility(View.VISIBLE);
            TDFont.setFont(alertViewSuperTitle, TDFonts.fieldBodyFont().inBold());
        } else {
            alertViewSuperTitle.setVisibility(View.GONE);
            alertViewSuperTitleDivider.setVisibility(View.GONE);
        }

        // A resource id of 0 means no drawable matched the image name, so the icon is hidden.
        int imageId = Misc.getImageResourceId(this, image);
        if (imageId != 0) {
            alertViewIcon.setImageResource(imageId);
            alertViewIcon.setVisibility(View.VISIBLE);
        }
        else {
            alertViewIcon.setVisibility(View.GONE);
        }

        if (title != null) {
            alertViewTitle.setText(title);
            alertViewTitle.setVisibility(View.VISIBLE);
            TDFont.setFont(alertViewTitle, TDFonts.fieldHeaderFont());
            // The title is marked as a heading only when the super title is hidden, so TalkBack
            // announces a single heading, as the super title is always a heading.
            ViewCompat.setAccessibilityDelegate(alertViewTitle, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setHeading(alertViewSuperTitle.getVisibility() == View.GONE);
                }
            });
        } else {
            alertViewTitle.setVisibility(View.GONE);
        }

        if (message != null) {
            alertViewMessage.setText(message);
            alertViewMessage.setVisibility(View.VISIBLE);
            TDFont.setFont(alertViewMessage, TDFonts.fieldBodyFont());
        } else
            alertViewMessage.setVisibility(View.GONE);

        if (otherFields != null) {
            // Each extra field becomes a button. A default click listener is attached only when
            // the field has none, and the field objects passed in are changed in place.
            for (final Field f : otherFields) {
                // On Gardafen builds, every extra button is forced to the primary color.
                if (Misc.isGardafen(this))
                    f.color = "primary";

                alertViewInnerContainer.addView(new CallToActionButton(this, f, true));

                if (f.clickActionListener == null) {
                    f.clickActionListener = new ClickActionListener() {
                        @Override
                        public void onFieldClicked(final Field clickedField) {
                            // With no controller given, the top controller is read at click time,
                            // not at show time.
                            BaseViewController _vc = vc;
                            if (vc == null) {
                                if (navigationController != null)
                                    _vc = navigationController.getTopController();
                            }

                            final BaseViewController completionController = _vc;
                            // A url action is posted in the background while the alert stays up;
                            // any other field dismisses upward first and runs its action on the
                            // controller after the dismissal completes, followed by the stored
                            // cancel action.
                            if (f.action != null && f.action.type.equals("url")) {
                                AlertViewUrlRequest aipur = new AlertViewUrlRequest(_vc, f);
                                aipur.execute();
                            } else {
                                dismissAlertView(true, new AlertViewAction() {
                                    @Override
                                    public void onAlertViewDismissed() {
                                        if (f.action != null &&
                                                completionController != null)
                                            completionController.handleAction(f.action, null);
                                    }
                                });
                            }
                        }
                    };
                }
            }
        }

        if (cancelButtonTitle != null) {
            // The cancel button always shows the close icon and dismisses downward, which also
            // runs the cancel action passed to this method.
            Field f = new Field();
            f.title = cancelButtonTitle;

            // A HUD cancel button is purple. Otherwise Gardafen builds get a primary outline with
            // primary text, and other builds get gray.
            if (isHUD)
                f.color = "purple";
            else {
                if (Misc.isGardafen(this)) {
                    Layout l = new Layout();
                    l.borderThickness = 2.0f;
                    l.borderColor = ColorUtils.brandPrimaryColor(getBaseContext());
                    f.layout = l;
                    f.textColor = "primary";
                } else {
                    f.color = "gray";
                }
            }

            f.image = "icn-close-white";
            f.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field f) {
                    dismissAlertView(false);
                }
            };

            alertViewInnerContainer.addView(new CallToActionButton(this, f, true));
        }

        /** show the HUD spinner **/
        if (isHUD)
            alertViewSpinner.setVisibility(View.VISIBLE);
        else
            alertViewSpinner.setVisibility(View.GONE);

        /** animate the alert view up **/
        alertViewShadowWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself on its first call, so the slide-in starts once, on
                // the first layout change after the new content was set.
                alertViewShadowWrapper.removeOnLayoutChangeListener(this);

                /** accessibility block **/
                mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                // While the alert is up, the screen content and pin block are hidden from TalkBack
                // and cannot take focus; onAlertViewDismissComplete restores both settings.
                pinBlock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                pinBlock.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                /** accessibility block **/

                alertView.setVisibility(View.VISIBLE);
                alertViewShade.setVisibility(View.VISIBLE);

                // A hardware layer is used only during the animation; the end listener sets it
                // back to none.
                alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // Slides from one full height below its rest position to 0, e.g. 400 to 0 px;
                // overshoot 0.75 briefly carries it past 0, while the shade alpha follows the
                // fraction from 0 to 1.
                alertViewAnimator = ValueAnimator.ofFloat(alertView.getHeight(), 0);
                alertViewAnimator.setInterpolator(new OvershootInterpolator(0.75f));
                alertViewAnimator.setDuration(ALERT_VIEW_ANIM_DURATION);
                alertViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        float phase = (float) animation.getAnimatedValue();

                        alertViewShadowWrapper.setTranslationY(phase);
                        alertViewShade.setAlpha(animation.getAnimatedFraction());
                    }
                });

                alertViewAnimator.start();
                // The cancel action is stored only once layout has run, so a dismissal before then
                // runs no cancel action for this alert.
                onAlertViewDismissedAction = cancelAction;
                alertViewAnimator.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_NONE, null);

                        alertViewShowing = true;

                        // With TalkBack on, focus goes to the super title if visible, else the
                        // title, else the whole alert; otherwise key focus moves to the inner
                        // container.
                        if (ApiInstance.isTalkbackEnabled()) {
                            View focusView;
                            if (alertViewSuperTitle != null && alertViewSuperTitle.getVisibility() == View.VISIBLE) {
                                focusView = alertViewSuperTitle;
                            } else if (alertViewTitle != null && alertViewTitle.getVisibility() == View.VISIBLE) {
                                focusView = alertViewTitle;
                            } else {
                                focusView = alertView;
                            }
                            AccessibilityUtils.focusAccessibility(focusView);
                        } else {
                            alertViewInnerContainer.requestFocus();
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
        });
    }

    /**
     * Saves TalkBack focus on the top controller only when none is saved yet, so a focus saved
     * earlier is not overwritten by a later call.
     */
    public void saveAccessibilityFocusView () {
        BaseViewController bvc = navigationController.controllers.peek();
        if (ApiInstance.isTalkbackEnabled() && bvc.getSavedAccessibilityFocusedView() == null) {
            View accessView = AccessibilityUtils.findAccessibilityFocus(activityRoot);
            bvc.setSavedAccessibilityFocusedView(accessView);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every finger lift counts as activity and restarts the inactivity alarms.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            userIsInteracting = false;
            activityDetected();
        } else
            userIsInteracting = true;

        // While user interaction is disabled, every touch is swallowed and reported as unhandled.
        if (ApiInstance.userInteractionEnabled)
            return super.dispatchTouchEvent(ev);
        else
            return false;
    }

    public void dismissDialog() {
        // Uses a completion that does nothing.
        dialogManager.dismissDialog(() -> null);
    }

    public void dismissDialog(Function0<Unit> completion) {
        dialogManager.dismissDialog(completion);
    }

    /**
     * Overloads default to running the stored cancel action and animating; only the four-argument
     * form can skip either.
     */
    public void dismissAlertView(boolean animatedUp) {
        dismissAlertView(animatedUp, true, null, true);
    }

    public void dismissAlertView(boolean animatedUp, boolean runDismissAction) {
        dismissAlertView(animatedUp, runDismissAction, null, true);
    }

    public void dismissAlertView(boolean animateUp, final AlertViewAction avAction)  {
        dismissAlertView(animateUp, true, avAction, true);
    }

    public void dismissAlertView(boolean animateUp, final boolean runDismissAction, final AlertViewAction avAction, boolean animate) {
        // A persistent alert ignores the call completely; not even the passed action runs.
        if (alertViewPersistent) return;

        alertViewID = null;

        // Any HUD task is cancelled on every dismissal, whether or not an alert is visible.
        cancelHudTask();

        if (alertViewAnimator != null && alertViewAnimator.isRunning()) {
            alertViewAnimator.cancel();
            alertViewAnimator = null;
        }

        /** The function should be executed on return regardless of the alert view status showing or not! **/
        if (!alertViewShowing) {
            if (avAction != null)
                avAction.onAlertViewDismissed();
            return;
        }

        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The alert leaves by its own height: downward for e.g. +400 px, or upward for -400 px
        // when animateUp is set.
        float endTranslation = alertView.getHeight();
        if (animateUp)
            endTranslation = -endTranslation;

        // Without animation the teardown runs at once and the computed end translation is not
        // used.
        if (!animate) {
            onAlertViewDismissComplete(avAction, runDismissAction);
            return;
        }

        alertViewAnimator = ValueAnimator.ofFloat(0, endTranslation);
        // The anticipate interpolator first pulls the panel back before it leaves, while the shade
        // fades from 1 to 0.
        alertViewAnimator.setInterpolator(new AnticipateInterpolator(0.75f));
        alertViewAnimator.setDuration(ALERT_VIEW_ANIM_DURATION);
        alertViewAnimator.addUpdateListener ( animation -> {

            float phase = (float) animation.getAnimatedValue();

            alertViewShadowWrapper.setTranslationY(phase);
            alertViewShade.setAlpha(1 - animation.getAnimatedFraction());
        });

        alertViewAnimator.start();
        alertViewAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onAlertViewDismissComplete(avAction, runDismissAction);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Restores accessibility and focus, then runs the passed action, then the stored cancel action
     * when runDismissAction is set, and finally clears that action.
     */
    private void onAlertViewDismissComplete(AlertViewAction avAction, boolean runDismissAction) {
        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_NONE, null);

        alertViewShowing = false;
        alertView.setVisibility(View.GONE);
        alertViewShade.setVisibility(View.GONE);

        mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        pinBlock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        pinBlock.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // The top controller picks its accessibility focus first; restoreLastFocusedView runs
        // afterwards, so the saved view wins whenever one was saved.
        BaseViewController currentController = navigationController.getTopController();
        if (currentController != null) {
            currentController.focusBestAccessibilityView();
        }

        /** run the completion action passed to this call (might trigger new alert view) **/
        if (avAction != null) {
            avAction.onAlertViewDismissed();
        }

        /** runs the cancel action after avAction and will potentially overrule. **/
        if (runDismissAction && onAlertViewDismissedAction != null)
            onAlertViewDismissedAction.onAlertViewDismissed();
        onAlertViewDismissedAction = null;

        // Runs last, after the actions, which may already have shown a new alert and saved a new
        // focus.
        restoreLastFocusedView();
    }

    public void showError(String error) {
        // The error listener is notified before any early return, so it hears about errors that
        // are never shown, including empty ones.
        if (Gardafen.getErrorEventListener() != null)
            Gardafen.getErrorEventListener().onError(error, Gardafen.isLoggedIn());

        // A banner still animating ignores the new error; a banner already at rest only regains
        // focus and keeps its old text.
        if (errorViewAnimating)
            return;
        else if (this.errorViewShowing && errorView.getTranslationY() == errorViewCurrentTranslation) {
            errorView.requestFocus();
            return;
        }

        if (error.isEmpty()) {
            return;
        }

        errorView.setText(error);
        errorView.setVisibility(View.VISIBLE);

        errorView.setBackground(getErrorViewBgDrawable());
        errorView.setTextColor(ColorUtils.errorTextColor(this));
        setPhonesClickableInError(errorView, error);

        // The phase runs from 0 to 100, and overshoot 1 briefly carries it past 100, lifting the
        // banner above its rest position.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
        animator.setInterpolator(new OvershootInterpolator(1));
        animator.setDuration(ERROR_VIEW_ANIM_DURATION);
        animator.addUpdateListener(animation -> {
            errorViewCurrentPhase = (float) animation.getAnimatedValue();
            refreshErrorView();
        });

        animator.start();

        if (connectedViewCallback != null) {
            connectedViewCallback.onShowView(errorView.getId(), 100, ERROR_VIEW_ANIM_DURATION);
        }

        // Both flags are set synchronously, so a second showError right after this one is ignored
        // until the animation ends.
        this.errorViewAnimating = true;
        this.errorViewShowing = true;

        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorViewAnimating = false;

                if (ApiInstance.isTalkbackEnabled()) {
                    errorView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                    errorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                }

                errorView.requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });


        /** FOR TALKBACK **/
        if (!ApiInstance.isAutomatedTesting) { /** make sure to swallow these for test suite **/
            // A pending talkbackError is spoken instead of the shown text, and only once, since it
            // is cleared right after.
            if (talkbackError != null && !talkbackError.isEmpty()) {
                errorView.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Error") + " " + talkbackError +
                        ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to dismiss."));
                talkbackError = null;
            } else
                errorView.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Error") + " " + error
                        + ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to dismiss."));
        }

        /** FOR TALKBACK **/
    }

    /**
     * Maps the phase onto a Y offset: rest = root height - banner height + overshoot, plus one
     * hundredth of the banner height per missing phase point. E.g. root 2000, banner 120,
     * overshoot 20: phase 100 gives 1900, phase 0 gives 2020, fully below the root.
     */
    void refreshErrorView () {
        float pieceHeight = errorView.getHeight() / 100f;
        float y = activityRoot.getHeight() - errorView.getHeight() + pixDimen(R.dimen.gardafen_error_view_overshoot);
        y += pieceHeight * (100 - errorViewCurrentPhase);
        errorViewCurrentTranslation = y;

        errorView.setTranslationY(y);
    }

    public void hideError() {
        // A hide request during the show animation is dropped, so the banner stays up.
        if (errorViewAnimating || !errorViewShowing)
            return;

        // Runs the phase back from 100 to 0 with acceleration; only the end listener clears the
        // flags, the TalkBack text and the visibility.
        ValueAnimator animator = ValueAnimator.ofFloat(100, 0);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(ERROR_VIEW_ANIM_DURATION);
        animator.addUpdateListener(animation -> {
            errorViewCurrentPhase = (float) animation.getAnimatedValue();
            refreshErrorView();
        });

        if (connectedViewCallback != null) {
            connectedViewCallback.onHideView(errorView.getId(), ERROR_VIEW_ANIM_DURATION);
        }

        animator.start();

        errorViewAnimating = true;

        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorViewAnimating = false;
                errorViewShowing = false;
                talkbackError = null;
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * When the error text contains the display phone, its first occurrence is bolded, colored and
     * made tappable; tapping opens a call action through the main activity's top controller.
     */
    private void setPhonesClickableInError(final TextView tv, String error){
        if (tv == null || error == null || error.isEmpty()) {
            return;
        }

        final String phone = ApiInstance.activityHelper.getDisplayPhone();
        if (error.contains(phone)) {
            SpannableStringBuilder ss = new SpannableStringBuilder(error);
            BoldClickableSpan bcs = new BoldClickableSpan() {
                @Override
                public void onClick(View widget) {
                    MainActivity.mainActivity.navigationController.getTopController().openUrl("http://gardafen/action/call/" + phone);
                }
            };
            int start = -1;
            int end = 0;
            if (error.contains(phone)) {
                start = ss.toString().indexOf(phone);
                end = start + phone.length();
            }
            ss.setSpan(bcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.webview_button_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(ss);
            // LinkMovementMethod is what routes taps to the clickable span; without it the span is
            // only styled.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public AlarmManager alarmManager;
    public PendingIntent timeOutIntent;
    public PendingIntent warningIntent;

    /**
     * Cancels whichever alarm intents exist; alarmManager must be set whenever either intent is
     * non-null.
     */
    public void stopAllTimers(){
        if (timeOutIntent != null)
            alarmManager.cancel(timeOutIntent);

        if (warningIntent != null)
            alarmManager.cancel(warningIntent);
    }

    public int pixDimen(int d) {
        return this.getResources().getDimensionPixelSize(d);
    }

    /**
     * Cleared when the first request code in onActivityResult arrives; it is never set in this
     * class.
     */
    public boolean permissionFlag = false;
    public Dialog optionsDialog;

    /**
     * Each call builds a new dialog and replaces the reference, so dismissOptionsDialog can only
     * reach the latest one.
     */
    public Dialog createOptionsDialog() {
        optionsDialog = new Dialog(this, R.style.dialog);

        optionsDialog.setContentView(R.layout.gardafen_dialog_single_choice);
        return optionsDialog;
    }


    public void dismissOptionsDialog() {
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
    }

    /** Activity life cycle functions **/

    @Override
    protected void onStart() {
        super.onStart();

        new DateTime();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the foreground dismisses the alert upward and runs its cancel action; persistent
        // alerts stay.
        dismissAlertView(true);
    }

    /** Push notification processor. **/
    public void processPushMessage(final String alertMessage, JSONObject messageJSONObj) {
        // if there are no extras, return
        if (messageJSONObj == null)
            return;

        // optInt yields 0 when the key is absent, and 0 is treated as no id, so nothing is marked
        // as opened.
        int pushNotificationId = messageJSONObj.optInt("push_notification_id");
        if ((pushNotificationId != 0) && ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.markPushNotificationOpened(pushNotificationId);
        }

        // The alert text is copied into message_text only when the payload lacks that key; a
        // JSONException from put is ignored.
        if (!messageJSONObj.has("message_text") && alertMessage != null && !alertMessage.isEmpty())
            try { messageJSONObj.put("message_text", alertMessage); } catch (JSONException e) { }

        String action = messageJSONObj.optString("action");

        Logger.TDLogW(this,
                "processPushMessage, notification id: " + pushNotificationId + ", action: " + action + ", "+ messageJSONObj.toString());
        String showAlertMessageInPush = messageJSONObj.optString("should_show_alert");   /** indicates if the given action should display an alert message **/
        // optString gives an empty string for a missing key, so only an explicit "1" turns on the
        // alert route.
        boolean showAlert = showAlertMessageInPush.equals("1");

        /** But, any push notification for the one click video screen needs to be excluded from this. **/
        String mobile_url = messageJSONObj.optString("mobile_url");
        boolean excludeFromShowAlert = mobile_url.contains("screens/one_click_video");

        // Alert-flagged pushes go through the pushAlert action, except one-click video screens,
        // which keep their own action like any other push.
        if (showAlert && !excludeFromShowAlert)
            MainActivity.mainActivity.handleReceivedAction("pushAlert", messageJSONObj, true);
        else
            MainActivity.mainActivity.handleReceivedAction(action, messageJSONObj, true);
    }

    /**
     * The inactivity lengths are named nowhere (no constant, resource, translation or settings
     * key): plain values, a 15-minute timeout warned of a minute before.
     */
    public static final long INACTIVITY_TIMEOUT_MS = 15 * 60 * 1000, INACTIVITY_WARNING_MS = 14 * 60 * 1000;
    public static final String INACTIVITY_WARNING_INTENT = "inactivity_warning_intent", INACTIVITY_TIMEOUT_INTENT = "inactivity_timeout_intent";

    /**
     * Any activity restarts the inactivity alarms while a member is logged in and no video consult
     * runs: pref_app_lockout holds the time of the timeout, which MainActivity's receivers and
     * checkLockOut read.
     */
    public void activityDetected() {
        // Without an alarm manager nothing happens, not even the lockout preference update.
        if (alarmManager == null) return;
        // Old alarms are cancelled first, so a logged-out user or a running video consult ends up
        // with no pending alarms at all.
        stopAllTimers();
        if (ApiInstance.currentUser == null || ApiInstance.videoConsultRunning) return;
        long now = System.currentTimeMillis();
        // The preference stores a wall-clock deadline, while the alarms below use elapsed
        // realtime, which ignores clock changes and, as a non-wakeup type, does not wake the
        // device.
        ApiInstance.setPref(ApiInstance.PREF_APP_LOCKOUT, now + INACTIVITY_TIMEOUT_MS);
        // Both intents use request code 0 but differ in action, so they are separate
        // PendingIntents; FLAG_UPDATE_CURRENT reuses an existing match instead of adding one.
        warningIntent = PendingIntent.getBroadcast(this, 0, new Intent(INACTIVITY_WARNING_INTENT).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        timeOutIntent = PendingIntent.getBroadcast(this, 0, new Intent(INACTIVITY_TIMEOUT_INTENT).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        // The warning fires 14 minutes after the last activity and the timeout at 15, one minute
        // later.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INACTIVITY_WARNING_MS, warningIntent);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INACTIVITY_TIMEOUT_MS, timeOutIntent);
    }

    /**
     * Get the Version Name from the APP_VERSION string resource.
     */
    public String getBuildVersionName(Context c) {
        return c.getString(R.string.APP_VERSION);
    }

    public String getBuildVersionCode() {
        return "";
    }

    public boolean contextMenuOpen = false;

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // Only cleared here; nothing in this class sets it to true.
        contextMenuOpen = false;
    }

    public boolean isAlertViewShowing() {
        return alertViewShowing;
    }

    public MenuHandler menuHandler;

    private View lastFocusedView;

    public void clearLastFocusedView() {
        this.lastFocusedView = null;
    }

    /**
     * Chooses the view to refocus after an alert: the current focus unless it is the screen
     * placeholder, else the given controller's last control, else that of the top controller, else
     * none.
     */
    private void saveLastFocusedView(BaseViewController baseViewController) {
        View currentFocus = this.getCurrentFocus();

        if (currentFocus != null && currentFocus.getId() != R.id.screen_placeholder)
            this.lastFocusedView = currentFocus;
        else
        if (baseViewController != null)
            this.lastFocusedView = baseViewController.getLastFocusedControlView();
        else
        if (!navigationController.controllers.isEmpty())
            this.lastFocusedView = this.navigationController.controllers.peek().getLastFocusedControlView();
        else
            this.lastFocusedView = null;
    }

    private void restoreLastFocusedView() {
        if (this.lastFocusedView != null)
            this.lastFocusedView.requestFocus();
    }

    /**
     * Posts a field's url action in the background while the button shows a spinner, then
     * dismisses the alert and reports success or failure to the controller.
     */
    public class AlertViewUrlRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        private Field field;
        private BaseViewController vc;

        public AlertViewUrlRequest(BaseViewController baseViewController, Field f) {
            this.field = f;
            this.vc = baseViewController;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            View v = field.view;
            if (v != null) {
                if (v instanceof CallToActionButton)
                    ((CallToActionButton)v).startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... params) {
            // The thread is named after the action url, so it can be told apart from other
            // requests.
            Thread.currentThread().setName("td__AlertViewUrlRequest_" + field.action.value);
            HashMap<String, Object> fields = null;
            try {
                // The logged-in member id is added to the action data only when a member is logged
                // in, data exists and no id is already set; the data object is changed in place.
                if ( (ApiInstance.currentUser != null) && (field.action.data != null) && !field.action.data.has("logged_in_member_id") ) {
                    field.action.data.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }
                // If building the map fails, fields stays null and the request is still sent.
                fields = JSON.toMap(field.action.data);
            } catch (JSONException e) {
            }

            Pair responseArray = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, field.action.value, fields, true);
            // On success the raw JSON is wrapped in a URLResponse; on failure the second value is
            // passed on unchanged and later cast to the API Error type.
            if ((Boolean) responseArray.first) {
                URLResponse response = new URLResponse(activityBase, (JSONObject) responseArray.second);
                responseArray = new Pair<>(true, response);
            }
            return responseArray;
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, ?> responseArray) {
            super.onPostExecute(responseArray);

            View v = field.view;
            if (v != null) {
                if (v instanceof CallToActionButton)
                    ((CallToActionButton)v).stopActivityIndicatorView();
            }

            // Success dismisses upward and failure downward; both run the alert's stored cancel
            // action.
            dismissAlertView(responseArray.first);
            if (vc == null)
                return;
            // The delay equals the alert animation length, so the controller completion runs after
            // the dismissal has finished.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (responseArray.first)
                        vc.actionSuccessCompletion((URLResponse) responseArray.second);
                    else
                        vc.actionFailureCompletion((com.gardafen.members.sdk.api.Error) responseArray.second);
                }
            }, ALERT_VIEW_ANIM_DURATION);
        }
    }

    @NonNull
    private Drawable getErrorViewBgDrawable() {
        // States are matched in insertion order, so the focused highlight must be added before the
        // empty state set, which matches every state.
        StateListDrawable stateListDrawable = new StateListDrawable();
        int yellow = ColorUtils.errorYellowColor(this);
        int yellowPressed = ColorUtils.getHighlightColor(yellow);
        ColorDrawable yellowCD = new ColorDrawable(yellow);
        ColorDrawable yellowCDPressed = new ColorDrawable(yellowPressed);
        stateListDrawable.addState(new int[] {android.R.attr.state_focused},yellowCDPressed);
        stateListDrawable.addState(new int[] {}, yellowCD);
        return stateListDrawable;
    }

    /**
     * Does nothing here; subclasses can override it to react when the soft keyboard closes.
     */
    public void onKeyboardHidden() {

    }


}
