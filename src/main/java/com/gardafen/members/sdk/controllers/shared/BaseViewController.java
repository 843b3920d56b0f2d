package com.gardafen.members.sdk.controllers.shared;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.FieldParams;
import com.gardafen.members.sdk.utils.FieldRulesManager;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.ScreenTrigger;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FloatingActionButton;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextViewContainer;
import com.gardafen.members.sdk.views.HeaderLabel;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.spinner.TDSwipeRefreshLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen controller. It binds the inflated screen layout, builds the screen's fields
 * through UIFactory, carries out the actions of the screen and its fields, and shows the screens
 * that a reply brings. Subclasses override the hooks below.
 */
public class BaseViewController implements IFieldControllerActions {

    /** Extra top padding in dp, for screens whose first field sits under a hidden bar. */
    public static final int DEFAULT_TOP_PADDING = 16;

    /** Milliseconds between two automatic refreshes (TDScreenOptionAutoRefresh, activateRefreshTimer). */
    private static final long REFRESH_INTERVAL = 30000;

    /** Logo touches that open the server switcher. */
    private static final int SERVER_SWITCHER_TOUCHES = 3;

    /** Run once the refreshed stack has been laid out again. */
    public interface PostRefreshStackTask {
        void execute();
    }

    public MainActivity mainAct;
    public ActivityBase activity;
    public NavigationController navigationController;
    public Screen screenData;
    public URLRequest urlRequest = new URLRequest();
    public URLResponse urlResponse;
    public JSONObject responseHiddenFields;
    public HashMap<String, View> fields = new HashMap<>();
    public HashMap<String, Object> selectedData = new HashMap<>();

    public View rootView;
    public ScreenScrollView rootScrollView;
    public DrawableLinearLayout screenItemsContainer;
    public LinearLayout footerItemsContainer;
    public TextView header;
    public TDSwipeRefreshLayout swipeRefresh;
    public ImagePreviewHandler imagePreviewHandler = new ImagePreviewHandler(this);
    public ScreenBackgroundImageView backgroundImage;
    public int backgroundImageResource;
    public int backgroundColor = Color.WHITE;
    public int barColor;

    // Navigation bar state, written and read by NavigationController during transitions.
    public int backButtonPos;
    public int closeButtonPos;
    public int closeButtonType2Pos;
    public int menuButtonPos;
    public float navBarLogoAlpha;
    public float progressBar;
    public float progressBarIndicator;
    public int progressBarLeft;
    public int progressBarRight;
    public float topMarginOffset;

    public Rect scrollBounds = new Rect();
    public FormTextFieldContainer inputOnDemand;
    public int width;
    public int height;
    public ArrayList<BaseViewController> childVC = new ArrayList<>();
    public PhotoHandler photoHandler;
    /** Set by the first onStart; cleared to run the screen's first-start work again. */
    public boolean isInitialized;

    private UIFactory uiFactory;
    private View savedAccessibilityFocusedView;
    private IndicatorViewActions pendingSender;
    private int serverSwitcherTouches;
    private final Runnable refreshTimer = new Runnable() {
        @Override
        public void run() {
            refreshWasPulled(false);
            if (activity != null) activity.getHandler().postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public BaseViewController() {
    }

    // region Wiring and screen building ----------------------------------------------------------

    /**
     * Takes the activity from the navigation controller and binds the views of the inflated screen
     * layout. Layouts without some of the views (child screens) leave those fields null.
     */
    public void setNavigationController(NavigationController nc, View screenView) {
        navigationController = nc;
        setActivity(nc.activity);
        rootView = screenView;
        if (screenView == null) return;

        rootScrollView = screenView.findViewById(R.id.gardafen_screen_root_scroll_view);
        screenItemsContainer = screenView.findViewById(R.id.gardafen_screen_items_container);
        footerItemsContainer = screenView.findViewById(R.id.gardafen_screen_footer_items_container);
        swipeRefresh = screenView.findViewById(R.id.gardafen_screen_swipe_refresh);
        backgroundImage = screenView.findViewById(R.id.gardafen_screen_background_image);

        // Size-dependent layouts (login, PIN) are recalculated whenever the screen size changes.
        screenView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (v.getWidth() == width && v.getHeight() == height) return;
            width = v.getWidth();
            height = v.getHeight();
            onSizeChanged(width, height);
        });
    }

    public void setActivity(ActivityBase activityBase) {
        activity = activityBase;
        if (activityBase instanceof MainActivity) {
            mainAct = (MainActivity) activityBase;
        }
    }

    public void setScreenData(Screen screen) {
        screenData = screen;
        if (screen == null) return;
        backgroundColor = (screen.backgroundColor == null || screen.backgroundColor.isEmpty() || activity == null)
                ? Color.WHITE : ColorUtils.colorForColorString(activity, screen.backgroundColor);
        backgroundImageResource = activity == null ? 0 : Misc.getImageResourceId(activity, screen.backgroundImage);
    }

    /**
     * Builds the views of the screen's fields, title, background and refresh control. Runs again on
     * the same instance when the stack is refreshed, after the containers were emptied.
     */
    public void setupScreenWithData(Screen screen) {
        setScreenData(screen);
        if (screen == null) return;
        if (activity == null && navigationController != null) setActivity(navigationController.activity);

        fields.clear();
        header = null;
        if (navigationController != null && screen.params.contains(Screen.TDScreenOptionClearSavedFieldValues)) {
            navigationController.savedFieldValues.clear();
        }
        uiFactory = new UIFactory(mainAct, this);

        if (screenItemsContainer != null) {
            if (!screen.params.contains(Screen.TDScreenOptionHideTitle)
                    && screen.title != null && !screen.title.isEmpty()) {
                HeaderLabel label = new HeaderLabel(activity);
                label.setText(screen.title);
                screenItemsContainer.addView(label);
                header = label;
            }
            for (Field field : screen.fields) {
                createViewForField(screenItemsContainer, -1, field);
            }
        }
        // Without a footer container (child screens) the footer fields follow the others.
        ViewGroup footerRoot = footerItemsContainer != null ? footerItemsContainer : screenItemsContainer;
        if (footerRoot != null) {
            for (Field field : screen.footerFields) {
                createViewForField(footerRoot, -1, field);
            }
        }
        if (screenItemsContainer != null) {
            setScreenItemsContainerBottomPadding();
            uiFactory.resolveScreenLayout();
        }

        if (backgroundImage != null && backgroundImageResource != 0) {
            backgroundImage.setImageResource(backgroundImageResource);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshEnabled(screen.params.contains(Screen.TDScreenOptionPullToRefresh));
            swipeRefresh.setOnRefreshListener(this::swipeRefreshActivated);
        }
        if (navigationController != null && screen.params.contains(Screen.TDScreenOptionNavBarOverlay)) {
            navigationController.setNavBarGlobalAction(screen.action);
        }

        observeFieldsWithConditionals(screen);
        setLastFieldActionGo();
    }

    /**
     * Creates the view of a field at position (null or -1 appends) through UIFactory, which also
     * registers it in fields and wires its action.
     */
    public boolean createViewForField(ViewGroup root, Integer position, Field field) {
        if (root == null || field == null || field.params.contains(FieldParams.TDFieldOptionIgnore)) return false;
        if (uiFactory == null) uiFactory = new UIFactory(mainAct, this);
        return uiFactory.createFieldView(root, position, field);
    }

    public void removeField(String fieldName) {
        View view = fields.remove(fieldName);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Creates fieldToAdd's view right below afterField's view. */
    public void insertField(Field fieldToAdd, Field afterField) {
        View anchor = afterField == null ? null : afterField.view;
        ViewGroup parent = anchor != null && anchor.getParent() instanceof ViewGroup
                ? (ViewGroup) anchor.getParent() : screenItemsContainer;
        int index = anchor != null && anchor.getParent() == parent ? parent.indexOfChild(anchor) + 1 : -1;
        createViewForField(parent, index, fieldToAdd);
    }

    /** Puts back the value the field had when its screen was last left (TDScreenOptionSaveFieldValues). */
    public void applySavedValueToFieldView(Field field) {
        if (screenData == null || field == null || !(field.view instanceof FieldValueHandler)) return;
        Object value = savedFieldValueForFieldName(field.name, screenData.name);
        if (value != null) ((FieldValueHandler) field.view).setFieldValue(value);
    }

    public Object savedFieldValueForFieldName(String fieldName, String screenName) {
        if (navigationController == null || navigationController.savedFieldValues == null) return null;
        HashMap values = navigationController.savedFieldValues.get(screenName);
        return values == null ? null : values.get(fieldName);
    }

    /**
     * Shows the fields of each conditional whose field holds the conditional's value, below that
     * field, and removes them otherwise. A field with rules shows while they pass (FieldRulesManager).
     */
    public void observeFieldsWithConditionals(Screen screen) {
        if (screen == null) return;
        ArrayList<Field> inserted = new ArrayList<>();
        for (Conditional conditional : screen.conditionals) {
            View view = fields.get(conditional.fieldName);
            if (!(view instanceof FieldValueHandler)) continue;
            Object value = ((FieldValueHandler) view).getFieldValue();
            boolean show = value != null && value.toString().equals(conditional.value);
            Field anchor = ((FieldValueHandler) view).getField();
            for (int i = conditional.fields.size() - 1; i >= 0; i--) {
                Field field = conditional.fields.get(i);
                boolean shown = field.view != null && field.view.getParent() != null;
                if (show && !shown) {
                    insertField(field, anchor);
                    inserted.add(0, field);
                } else if (!show && shown) {
                    fields.remove(field.name);
                    ((ViewGroup) field.view.getParent()).removeView(field.view);
                }
            }
        }
        if (!inserted.isEmpty()) onDropDownFieldsInserted(inserted);
        ArrayList<Field> existing = new ArrayList<>();
        for (Field field : screen.fields) if (fields.containsKey(field.name)) existing.add(field);
        FieldRulesManager rulesManager = new FieldRulesManager(screen.fields, existing);
        for (Field field : existing) {
            if (!field.rules.isEmpty()) field.view.setVisibility(rulesManager.checkRules(field.name) ? View.VISIBLE : View.GONE);
        }
    }

    /** Keeps the last field clear of the bottom edge or the footer. */
    public void setScreenItemsContainerBottomPadding() {
        if (screenItemsContainer == null || activity == null) return;
        screenItemsContainer.setPadding(screenItemsContainer.getPaddingLeft(), screenItemsContainer.getPaddingTop(),
                screenItemsContainer.getPaddingRight(), activity.getResources().getDimensionPixelSize(R.dimen.gardafen_field_vertical_margin));
    }

    /** Moves the fields to the vertical middle of the scroll view when they are shorter than it. */
    public void centerContentVertically() {
        if (rootScrollView == null || screenItemsContainer == null) return;
        rootScrollView.post(() -> {
            int free = rootScrollView.getHeight() - screenItemsContainer.getHeight();
            screenItemsContainer.setTranslationY(free > 0 ? free / 2f : 0);
        });
    }

    /** Fades in the screen's floating action buttons, which UIFactory creates transparent. */
    public void showFAB() {
        for (View view : fields.values()) {
            if (view instanceof FloatingActionButton) ((FloatingActionButton) view).fadeIn();
        }
    }

    public View getRootView() {
        return rootView;
    }

    public ScreenScrollView getRootScrollView() {
        return rootScrollView;
    }

    /** The views that take part in a transition, top to bottom: the fields, then the footer. */
    public ArrayList<View> getOrderedViews() {
        ArrayList<View> views = new ArrayList<>();
        addChildren(screenItemsContainer, views, null);
        addChildren(footerItemsContainer, views, null);
        return views;
    }

    /** The entering views inside scrollBounds, or null while the screen is not laid out yet. */
    public ArrayList<View> getEnteringPushOrderedViews() {
        if (rootView == null || rootView.getWidth() == 0 || scrollBounds.isEmpty()) return null;
        ArrayList<View> views = new ArrayList<>();
        addChildren(screenItemsContainer, views, scrollBounds);
        addChildren(footerItemsContainer, views, null);
        return views;
    }

    private static void addChildren(ViewGroup group, ArrayList<View> views, Rect bounds) {
        if (group == null) return;
        Rect hit = new Rect();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            child.getHitRect(hit);
            if (bounds == null || Rect.intersects(bounds, hit)) views.add(child);
        }
    }

    public int fieldTintColor() {
        if (screenData != null && screenData.barColor != null && !screenData.barColor.isEmpty() && activity != null) {
            return ColorUtils.colorForColorString(activity, screenData.barColor);
        }
        return barColor;
    }

    public boolean isHome() {
        return screenData != null && screenData.params.contains(Screen.TDScreenOptionIsHome);
    }

    public boolean isBarHidden() {
        return screenData != null && screenData.params.contains(Screen.TDScreenOptionNoBar);
    }

    /** 1 shows the nav-bar overlay (chat button) over this screen, 0 hides it. */
    public float chatButtonAlpha() {
        return screenData != null && screenData.params.contains(Screen.TDScreenOptionNavBarOverlay) ? 1f : 0f;
    }

    // endregion

    // region IFieldControllerActions ---------------------------------------------------------------

    @Override
    public void focusBestAccessibilityView() {
        View best = header;
        if (best == null && screenItemsContainer != null && screenItemsContainer.getChildCount() > 0) {
            best = screenItemsContainer.getChildAt(0);
        }
        if (best != null) best.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    @Override
    public HashMap<String, Object> getFieldValues() {
        HashMap<String, Object> values = new HashMap<>();
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            if (entry.getValue() instanceof FieldValueHandler) {
                values.put(entry.getKey(), ((FieldValueHandler) entry.getValue()).getFieldValue());
            }
        }
        return values;
    }

    @Override
    public Screen getScreen() {
        return screenData;
    }

    /** The time zone of the screen's data, or of the request; empty means the device's own. */
    @Override
    public String getTimeZone() {
        Object timeZone = Misc.screenDataObject(screenData, "time_zone");
        if (timeZone == null) timeZone = urlRequest.params.get("time_zone");
        return timeZone == null ? "" : timeZone.toString();
    }

    @Override
    public void handleAction(Action action, Field field) {
        handleAction(action, field, false);
    }

    /**
     * Carries out an action of the screen or of one of its fields. Unless overrideDisallowedAction
     * is set, nothing happens during a transition or a drag.
     */
    @Override
    public void handleAction(Action action, Field field, boolean overrideDisallowedAction) {
        if (action == null || action.type == null) return;
        if (!overrideDisallowedAction && navigationController != null && navigationController.isActionDisallowed()) return;
        Logger.TDLogI(this, " handleAction: " + action.type + " : " + action.value);

        if (action.needsValidation) {
            String error = validateFieldCompletion(field);
            if (error != null) {
                showError(error);
                return;
            }
        }
        switch (action.type) {
            case "url":
                performUrlAction(action, field);
                break;
            case "screen":
                showScreen(action.value, action.data);
                break;
            case "dismiss":
                dismiss();
                break;
            case "dialog":
                if ("dismiss".equals(action.value)) {
                    activity.dismissDialog();
                } else if (screenData != null) {
                    for (TDDialog dialog : screenData.dialogs) {
                        if (dialog.getName().equals(action.value)) activity.showDialog(this, dialog);
                    }
                }
                break;
            case "call":
                startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Misc.removeSpecialPhoneNumberCharacters(action.value))));
                break;
            case "openUrl":
                openUrl(action.value);
                break;
            case "webview":
                if (field != null && field.params.contains("TDFieldOptionIsAgreement") && field.view instanceof FormCheckboxContainer) {
                    showAgreement(action, (FormCheckboxContainer) field.view);
                } else {
                    showWebView(action.value);
                }
                break;
            case "pushAlert":
                pushAlert(action);
                break;
            case "alert":
                activity.showAlertView(this, null, null, action.value,
                        ApiInstance.activityHelper.getLocalizedString("Close"), null, false, null, false);
                break;
            case "document":
                handleDocumentAction(action, field, null);
                break;
            case "selector":
                invokeSelector(action.value);
                break;
            case "preview":
                imagePreviewHandler.showImagePreview(action.value);
                break;
            case "chatAgentTyping":
                chatAgentTypingAction(action);
                break;
            // No code names the action that starts polling: the plainest name beside chatPollingStop.
            case "chatPollingStart":
                startChatPollingService(action);
                break;
            case "chatPollingStop":
                stopChatPollingService();
                break;
            default:
                Logger.TDLogE(this, " handleAction: unknown action type " + action.type);
        }
    }

    /** Keyboard "next": moves to the next text field, or hands the last one to handleInput. */
    @Override
    public void onFieldNextAction(FormTextFieldContainer formTextFieldContainer) {
        ArrayList<View> views = getOrderedViews();
        boolean found = false;
        for (View view : views) {
            if (found && view instanceof FormTextFieldContainer && view.isEnabled()
                    && ((FormTextFieldContainer) view).editTextView != null) {
                ((FormTextFieldContainer) view).editTextView.requestFocus();
                return;
            }
            if (view == formTextFieldContainer) found = true;
        }
        if (!handleInput(formTextFieldContainer)) Misc.hideSoftKeyboard(activity);
    }

    /** A hardware Enter acts like the keyboard's "next". */
    @Override
    public boolean onFieldKeyEvent(FormTextFieldContainer formTextFieldContainer, KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) onFieldNextAction(formTextFieldContainer);
        return true;
    }

    /** Opens the address in the browser. */
    @Override
    public void openUrl(String url) {
        if (url == null || url.isEmpty()) return;
        startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openUrl(String url, Field field) {
        openUrl(url);
    }

    // endregion

    // region Actions, requests and responses -------------------------------------------------------

    public void screenActionRequested() {
        if (screenData != null && screenData.action != null) {
            handleAction(screenData.action, null);
        }
    }

    /** The request of the next screen: this screen's request, its field values and the picked data. */
    public URLRequest buildURLRequest() {
        URLRequest request = urlRequest.copy();
        if (screenData != null && !screenData.params.contains(Screen.TDScreenOptionDontSendParams)) {
            request.addParamsFromBaseViewController(this);
        }
        request.params.putAll(selectedData);
        addParamsToUrlRequest(request);
        return request;
    }

    /** Hook for subclasses that add their own params. */
    public void addParamsToUrlRequest(URLRequest request) {
    }

    /**
     * Checks every field of the screen; field is the one whose action asked for it. Returns null
     * when all are valid, else the first error, and marks that field.
     */
    public String validateFieldCompletion(Field field) {
        for (View view : getOrderedViews()) {
            if (view.getVisibility() != View.VISIBLE) continue;
            String error = null;
            if (view instanceof FormTextFieldContainer && !((FormTextFieldContainer) view).isValid()) {
                FormTextFieldContainer textField = (FormTextFieldContainer) view;
                textField.setErrorStatus();
                error = textField.errorExplanation();
                if (error == null) error = invalidFieldText(textField.getField());
            } else if (view instanceof FormTextViewContainer && !((FormTextViewContainer) view).isValid()) {
                error = ((FormTextViewContainer) view).errorExplanation();
                if (error == null) error = invalidFieldText(((FormTextViewContainer) view).getField());
            }
            if (error != null) return error;
        }
        return null;
    }

    private static String invalidFieldText(Field field) {
        return ApiInstance.activityHelper.getLocalizedString("%s field is invalid", field == null ? "" : field.title);
    }

    /** Sends the action's endpoint (by its method, else POST) the screen's request, the action data and the member id. */
    private void performUrlAction(Action action, Field field) {
        URLRequest request = buildURLRequest();
        request.url = action.value;
        request.populateParams(action.data);
        if (ApiInstance.currentUser != null && !request.params.containsKey("logged_in_member_id")) {
            request.params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        }
        if (mainAct != null && action.data != null && action.data.optBoolean("showHUD")) {
            mainAct.showHUDView(this, null, action.data.optString("message", null), request.params, action, field);
            return;
        }
        IndicatorViewActions sender = field != null && field.view instanceof IndicatorViewActions
                ? (IndicatorViewActions) field.view : null;
        new ActionRequest(request, sender, action).execute();
    }

    /** Runs a url action's request off the main thread and hands the reply to the completions. */
    private class ActionRequest extends AsyncTask<Void, Void, Pair<Boolean, ?>> {
        private final URLRequest request;
        private final IndicatorViewActions sender;
        private final Action action;

        ActionRequest(URLRequest request, IndicatorViewActions sender, Action action) {
            this.request = request;
            this.sender = sender;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            pendingSender = sender;
            if (sender != null) sender.startActivityIndicatorView();
            if (navigationController != null) navigationController.disableAllFormTextFieldContainers();
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(Void... voids) {
            Thread.currentThread().setName("td__ActionRequest_" + request.url);
            GardafenAPI.HTTPMethod method = TextUtils.isEmpty(action.method)
                    ? GardafenAPI.HTTPMethod.POST : GardafenAPI.HTTPMethod.valueOf(action.method.toUpperCase(Locale.US));
            Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(method, request.url, request.params, false);
            if (!result.first) return result;
            URLResponse response = new URLResponse(activity, result.second instanceof JSONObject ? (JSONObject) result.second : null);
            response.setUrl(request.url);
            response.sender = new SoftReference<>(sender);
            return new Pair<Boolean, URLResponse>(true, response);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> result) {
            if (navigationController != null) navigationController.enableAllFormTextFieldContainers();
            if (result.first) {
                actionSuccessCompletion((URLResponse) result.second);
                if (!TextUtils.isEmpty(action.trackingKey)) {
                    ApiInstance.activityHelper.trackEvent(action.trackingKey, screenData == null ? "" : screenData.name, "", true);
                }
                // Each postNavigation entry is an action type, e.g. "dismiss", run once the reply is handled.
                for (String type : action.postNavigation) {
                    Action next = new Action();
                    next.type = type;
                    handleAction(next, null, true);
                }
            } else {
                actionFailureCompletion((com.gardafen.members.sdk.api.Error) result.second);
            }
        }
    }

    public void actionSuccessCompletion(URLResponse response) {
        actionSuccessCompletion(response, null);
    }

    /**
     * A login reply's member becomes the current user. The reply's screens are shown when it asks
     * for it; otherwise they replace the same-named screens on the stack, and postTask runs after.
     */
    public void actionSuccessCompletion(URLResponse response, PostRefreshStackTask postTask) {
        if (response == null) return;
        if (response.hasMember()) {
            ApiInstance.data.saveUser(User.createUserWithData(response.responseMember));
            activity.activityDetected();
        }
        if (response.hasError()) showError(response.responseErrors.get(0).errorString);
        for (Action action : response.responseActions) {
            handleAction(action, null, true);
        }
        if (response.shouldShowScreens()) {
            configureResponseScreen(response);
            return;
        }
        stopSender();
        if (response.hasScreens() && navigationController != null) {
            boolean pulled = swipeRefresh != null && swipeRefresh.isRefreshing();
            navigationController.refreshStack(response.responseScreens, this, postTask,
                    pulled ? ScreenActivityType.USER_SWIPE_REFRESH : ScreenActivityType.REFRESH_STACK);
        } else {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            if (postTask != null) postTask.execute();
        }
    }

    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        stopSender();
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        showError(error == null || error.errorString == null || error.errorString.isEmpty()
                ? Localization.defaultNetworkError() : error.errorString);
    }

    /**
     * Shows the first screen of the reply: pushed on this stack, or presented modally with
     * TDScreenOptionForceModalScreen. The reply becomes this screen's response, so the pushed
     * screen gets its hidden fields.
     */
    public void configureResponseScreen(URLResponse response) {
        Screen screen = response.responseScreens.get(0);
        BaseViewController vc = activity.viewControllers.get(screen.osController);
        vc.screenData = screen;
        vc.urlResponse = response;
        urlResponse = response;
        responseHiddenFields = response.responseHiddenFields;
        present(vc, response);
    }

    private void present(BaseViewController vc, URLResponse response) {
        NavigationController nc = navigationController != null ? navigationController : mainAct.navigationController;
        // The request is set before the screen's setup runs; the screen's own params (url_request_data) win.
        URLRequest request = buildURLRequest();
        request.populateParams(responseHiddenFields);
        request.params.putAll(vc.urlRequest.params);
        vc.urlRequest = request;
        if (vc.screenData.params.contains(Screen.TDScreenOptionForceModalScreen)) {
            vc.screenData.modalDelegate = this;
            vc.screenData.delegate = this;
            nc.showModalScreen(vc, response);
        } else {
            nc.pushViewController(vc, true);
        }
    }

    /** Opens the stored screen, its screen_data merged with the action's data. */
    private void showScreen(String screenName, JSONObject data) {
        BaseViewController vc = Screen.loadScreenByIdentifier(activity, screenName, null, null, data);
        if (vc == null) {
            Logger.TDLogE(this, " showScreen: no screen named " + screenName);
            return;
        }
        present(vc, null);
    }

    /** Closes the modal this screen is in, or else pops it. */
    private void dismiss() {
        if (navigationController == null) return;
        NavigationController parent = navigationController.getParentNavController();
        if (parent != null) {
            parent.hideModalScreen();
        } else {
            navigationController.popScreen(true, false, null);
        }
    }

    private void stopSender() {
        if (pendingSender != null) pendingSender.stopActivityIndicatorView();
        pendingSender = null;
    }

    private void showError(String error) {
        if (navigationController != null) navigationController.showError(error);
        else if (activity != null) activity.showError(error);
    }

    private void startIntent(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.TDLogE(this, " no activity for " + intent.getData());
        }
    }

    /** A web modal's handler that sets up its buttons alone: the pages load as they come. */
    private abstract static class ModalButtonsHandler implements NavigationController.WebViewHandler {
        @Override
        public void onPageStarted(View root, WebView webView, String pageUrl) {
        }

        @Override
        public void onPageFinished(View root, WebView webView, String pageUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String pageUrl) {
            return false;
        }
    }

    private void showWebView(String url) {
        NavigationController nc = navigationController != null ? navigationController : mainAct.navigationController;
        nc.showWebViewModal(url, new ModalButtonsHandler() {
            @Override
            public void onViewInflated(View root) {
                root.findViewById(R.id.modal_webview_cancel_button).setOnClickListener(v -> nc.hideModalScreen());
                root.findViewById(R.id.modal_webview_done_button).setOnClickListener(v -> nc.hideModalScreen());
            }

        });
    }

    /**
     * An agreement checkbox's document in AgreementViewController: Accept (once read, when reading
     * is required) checks and enables the box; Cancel leaves it as it was.
     */
    private void showAgreement(Action action, FormCheckboxContainer checkbox) {
        NavigationController nc = navigationController != null ? navigationController : mainAct.navigationController;
        AgreementViewController agreement = new AgreementViewController();
        agreement.presentingVC = this;
        agreement.agreementField = checkbox.getField().name;
        try {
            agreement.setAgreementData(JSON.toMap(action.data != null ? action.data : new JSONObject()));
        } catch (JSONException e) {
            Logger.TDLogE(this, " showAgreement: " + e.getMessage());
            return;
        }
        nc.showWebViewModalWithController((String) agreement.agreementData.get("file_url"), agreement, new ModalButtonsHandler() {
            @Override
            public void onViewInflated(View root) {
                agreement.inflatedView = root;
                agreement.setActivity(activity);
                agreement.setupScreenWithData(null);
                root.findViewById(R.id.modal_webview_cancel_button).setOnClickListener(v -> nc.hideModalScreen());
                root.findViewById(R.id.modal_webview_done_button).setOnClickListener(v -> {
                    nc.hideModalScreen();
                    checkbox.getCheckbox().setEnabled(true);
                    checkbox.getCheckbox().setChecked(true);
                });
            }

        });
    }

    /**
     * The alert of a push notification or a pushAlert field: its message_text, and a button for the
     * notification's own action when it has one.
     */
    private void pushAlert(Action action) {
        JSONObject data = action.data != null ? action.data : new JSONObject();
        ArrayList<Field> buttons = new ArrayList<>();
        String nextType = data.optString("action");
        if (!nextType.isEmpty() && !nextType.equals("pushAlert")) {
            Field button = new Field();
            button.title = ApiInstance.activityHelper.getLocalizedString("Continue");
            button.action = new Action();
            button.action.type = nextType;
            button.action.value = action.value;
            button.action.data = data;
            buttons.add(button);
        }
        activity.showAlertView(this, null, null, data.optString("message_text"),
                ApiInstance.activityHelper.getLocalizedString("Close"), buttons, false, null, false);
    }

    /** Named local actions of a screen; subclasses handle theirs and pass the rest on. "logOutPressed" asks the member to confirm logging out. */
    public void invokeSelector(String selector) {
        if (selector.equals("logOutPressed") && mainAct != null) mainAct.showLogoutAlertView();
        else Logger.TDLogE(this, " invokeSelector: no handler for " + selector);
    }

    /** Downloads the document the action names and opens it; runs fallbackErrorSelector on failure. */
    public void handleDocumentAction(Action action, Field field, Runnable fallbackErrorSelector) {
        final Runnable onError = () -> {
            showError(Localization.defaultNetworkError());
            if (fallbackErrorSelector != null) fallbackErrorSelector.run();
        };
        new Thread(() -> {
            HashMap<String, Object> params = new HashMap<>();
            try {
                if (action.data != null) params = JSON.toMap(action.data);
            } catch (Exception ignored) {
            }
            Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, action.value, params, false);
            activity.runOnUiThread(() -> {
                if (result.first && result.second instanceof ResponseFile && mainAct != null) {
                    ResponseFile file = (ResponseFile) result.second;
                    Misc.actionViewIntent(mainAct, file.file, file.mediaType, onError);
                } else {
                    onError.run();
                }
            });
        }, "td__DocumentAction").start();
    }

    /** Runs on the top screen when a push notification is tapped. */
    public void handleNotificationAction(Action action, HashMap<String, Object> data) {
        if (action == null) return;
        if (data != null) {
            try {
                action.data = (JSONObject) JSON.toJSON(data);
            } catch (Exception e) {
                Logger.TDLogE(this, " handleNotificationAction: " + e.getMessage());
            }
        }
        handleAction(action, null, true);
    }

    /** Live chat: the agent is typing. Only the chat screen shows it. */
    protected void chatAgentTypingAction(Action action) {
    }

    /** Hook: sets the keyboard action of the last text field, for screens that submit from it. */
    public void setLastFieldActionGo() {
    }

    /** A dropdown choice may show or hide the fields that depend on it. */
    public void dropDownItemSelected(FormTextFieldContainer dropDownField, String text, int position) {
        observeFieldsWithConditionals(screenData);
    }

    /** Keyboard "go" on the last text field; true when the screen handled it. */
    public boolean handleInput(FormTextFieldContainer field) {
        Misc.hideSoftKeyboard(activity);
        return false;
    }

    /** Hook: fields that a dropdown choice just inserted. */
    public void onDropDownFieldsInserted(List<Field> addedFields) {
    }

    public void displayNoInternetError() {
        showError(Localization.defaultNetworkError());
    }

    /** Starts the card scanner of the host app; CreditCardController reads its result. */
    public void runCardIOIntent() {
        ApiInstance.activityHelper.runCardIOIntent(mainAct);
    }

    /** Starts ChatPollingService for this chat screen; the action's data is the service's payload. */
    public void startChatPollingService(Action action) {
        if (activity == null) return;
        if (this instanceof ChatViewController) ChatPollingService.chatViewController = (ChatViewController) this;
        Intent intent = new Intent(activity, ChatPollingService.class)
                .putExtra(ChatPollingService.INTENT_CHAT_POLLING_SERVICE, String.valueOf(action.data));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent);
        else activity.startService(intent);
    }

    public void stopChatPollingService() {
        if (activity == null) return;
        activity.stopService(new Intent(activity, ChatPollingService.class));
        ChatPollingService.chatViewController = null;
    }

    /** Touches on the logo of a non-production build: every third one opens the server switcher. */
    public void serverSwitcherControlTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || ++serverSwitcherTouches < SERVER_SWITCHER_TOUCHES) return;
        serverSwitcherTouches = 0;
        Screen screen = new Screen();
        screen.name = "SwitchServer";
        screen.title = "";
        screen.osController = "SwitchServerViewController";
        BaseViewController vc = activity.viewControllers.get(screen.osController);
        vc.screenData = screen;
        present(vc, null);
    }

    /** Pull to refresh, or the refresh timer: runs the screen's action again. */
    public void refreshWasPulled(boolean manual) {
        screenActionRequested();
    }

    public void swipeRefreshActivated() {
        refreshWasPulled(true);
    }

    public void activateRefreshTimer() {
        if (activity == null) return;
        activity.getHandler().removeCallbacks(refreshTimer);
        activity.getHandler().postDelayed(refreshTimer, REFRESH_INTERVAL);
    }

    private void stopRefreshTimer() {
        if (activity != null) activity.getHandler().removeCallbacks(refreshTimer);
    }

    public String locationAlertMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Required permission denied");
    }

    /** Hooks called by LocationHandler. */
    public void onLocationPermissionGranted() {
    }

    public void onLocationPermissionDenied() {
    }

    public void onLocationReceived(android.location.Location location) {
    }

    // endregion

    // region Lifecycle -----------------------------------------------------------------------------

    public void onStart(ScreenActivityType activityType, HashMap<ScreenTransitionDataKey, Object> metaData) {
        if (screenData == null) return;
        ApiInstance.screenTrigger(screenData, ScreenTrigger.ON_APPEAR, this);
        if (!isInitialized && activity != null && screenData.params.contains(Screen.TDScreenOptionShowDefaultDialog)) {
            activity.showDefaultDialog(this, activityType);
        }
        isInitialized = true;
        if (screenData.params.contains(Screen.TDScreenOptionAutoRefresh)) activateRefreshTimer();
        // A stored deep link whose launch screen (else the home screen) this is runs now.
        if (activity != null && activity.deepLinkController != null) {
            DeepLinkUtils.handleDeepLink(activity.deepLinkController, screenData.name);
        }
    }

    public void onPause() {
        stopRefreshTimer();
    }

    public void onStop() {
        stopRefreshTimer();
        if (screenData != null) ApiInstance.screenTrigger(screenData, ScreenTrigger.ON_DISAPPEAR, this);
    }

    public void onActivityResumed() {
    }

    public void onActivityPaused() {
    }

    public void onActivityDestroyed() {
        stopRefreshTimer();
    }

    public void onActivityLowMemory() {
    }

    /** Re-applies the fonts and sizes of the field views after a configuration change. */
    public void onConfigurationChanged() {
        for (View view : fields.values()) {
            if (view instanceof FieldValueHandler) ((FieldValueHandler) view).onConfigurationChanged();
        }
    }

    public void onSizeChanged(int w, int h) {
    }

    public void onKeyboardHidden() {
    }

    public void onPushTransitionStart() {
    }

    public void onPushTransitionEnd() {
    }

    public void onStartPopTransition() {
        stopRefreshTimer();
    }

    public void onCancelTransition() {
    }

    public void onRefreshViewsInPushTransition(float percent) {
    }

    public void onRefreshViewsInPopTransition(float percent) {
    }

    public boolean backNavigationAllowed() {
        return true;
    }

    /** Back on a stacked screen: true lets MainActivity pop it, false sends the app to the background. */
    public boolean onBackPressedHandle() {
        return true;
    }

    /** Back on a modal's top screen: true when the screen handled it itself. */
    public boolean onBackPressedModalHandle() {
        return false;
    }

    public void onBackButtonPressed(Runnable action) {
        if (action != null) action.run();
    }

    public void onCloseButtonPressed(Runnable action) {
        if (action != null) action.run();
    }

    // endregion

    // region Focus ---------------------------------------------------------------------------------

    public void restoreFocus() {
        View view = savedAccessibilityFocusedView;
        savedAccessibilityFocusedView = null;
        if (view != null && view.isAttachedToWindow()) {
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        } else {
            focusBestAccessibilityView();
        }
    }

    public View getLastFocusedControlView() {
        return rootView == null ? null : rootView.findFocus();
    }

    public View getSavedAccessibilityFocusedView() {
        return savedAccessibilityFocusedView;
    }

    public void setSavedAccessibilityFocusedView(View view) {
        savedAccessibilityFocusedView = view;
    }

    // endregion
}
