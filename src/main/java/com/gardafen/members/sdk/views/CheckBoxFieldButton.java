/*
 * Builds one checkbox or radio-button option as a horizontal row: a tintable button followed by a
 * text label. When the option has links, each link's first occurrence in the label becomes a bold
 * clickable span; otherwise the whole row toggles the button. Every checked change from the user
 * passes through one internal listener, which calls the single listener, then the registered list,
 * clears any error, and tells the owning FormCheckboxContainer when the button is checked.
 * setChecked sets disableCheckedChangeListener around its change, so changes made in code reach
 * none of these listeners. With TalkBack on, focus announcements are built by hand and a
 * long-press context menu lists the links.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkbox/Radiobutton view.
 */
public final class CheckBoxFieldButton extends LinearLayout {
    /**
     * Title of the submenu that onCreateContextMenu fills with links.
     */
    private static final String LINKS_MENU_KEY = "Links";
    private MainActivity mainActivity;
    private IFieldControllerActions vc;
    private FieldOption fieldOption;
    private FormCheckboxContainer formCheckboxContainer;

    private TextView label;
    private TintableCheckBox checkBox;
    /**
     * Controls whether clicks and touch highlighting are acted on. setEnabled changes it, and the
     * agreement setup clears it; the agreement listener reads it when deciding whether a check may
     * stay.
     */
    private boolean enabled = true;
    private Mode mode;
    /**
     * True only while setChecked is running, so the internal listener returns at once for changes
     * made in code.
     */
    boolean disableCheckedChangeListener;

    /**
     * Called before the listeners in checkedChangeListeners.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Called in the order they were added; null entries are skipped when they are called.
     */
    private List<CompoundButton.OnCheckedChangeListener> checkedChangeListeners =
            new ArrayList<>();

    private int labelColor = Color.BLACK;

    /**
     * Constructor.
     *
     * @param fieldOption Field option.
     * @param vc Field controller actions.
     * @param mode Mode to show either Checkbox or Radiobutton.
     */
    public CheckBoxFieldButton(FormCheckboxContainer formCheckboxContainer,
                               final MainActivity mainActivity,
                               final IFieldControllerActions vc,
                               final FieldOption fieldOption,
                               Mode mode) {
        super(mainActivity);

        this.fieldOption = fieldOption;
        this.formCheckboxContainer = formCheckboxContainer;
        this.mainActivity = mainActivity;
        this.vc = vc;
        this.mode = mode;

        //-- Container
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerParams.bottomMargin = getBottomMargin(fieldOption);
        this.setLayoutParams(containerParams);
        this.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);

        //-- Checkbox
        String colorString = fieldOption.field.color;
        // The radio button is stored in a TintableCheckBox field, so it must be a subclass of
        // TintableCheckBox; the rest of the class treats both the same way.
        if(mode == Mode.MODE_CHECKBOX) {
            checkBox = new TintableCheckBox(mainActivity, colorString);
        } else {
            checkBox = new TintableRadioButton(mainActivity, colorString);
        }
        // setLabelFor keeps a single id, so each later setLabelFor call replaces this value.
        setLabelFor(checkBox.getId());
        addView(checkBox);

        //-- Content Description/ID
        if (ApiInstance.isAutomatedTesting)
            checkBox.setContentDescription("_CheckBoxFieldButton_FieldOption|" + fieldOption.text);

        //-- Set checked if field option is selected
        if (fieldOption.selected) {
            // Runs before the internal checked listener is attached, so an option that starts
            // selected fires no listener and does not notify the container.
            checkBox.setChecked(true);
        }

        //-- Text
        label = new TextView(mainActivity);
        label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        label.setTextColor(labelColor);
        label.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
        setTextSize();

        addView(label);
        setLabelFor(label.getId());

        //-- Links
        if (fieldOption.links.size() > 0) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(fieldOption.text);

            //-- Clickable Link
            for (final Link link : fieldOption.links) {

                if (!link.string.isEmpty() && fieldOption.text.contains(link.string)) {
                    int start = fieldOption.text.indexOf(link.string);
                    BoldClickableSpan clickableSpan = new BoldClickableSpan(labelColor) {

                        @Override
                        public void onClick(View view) {

                            // TalkBack - Don't trigger click if the context menu is open
                            if (!mainActivity.contextMenuOpen) {
                                // TalkBack - Don't trigger click if multiple links and TB is enabled
                                if (!ApiInstance.isTalkbackEnabled() || fieldOption.links.size() <= 1) {
                                    if (fieldOption.field != null &&
                                            fieldOption.field.action != null &&
                                            fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
                                        vc.handleAction(fieldOption.field.action, fieldOption.field);
                                    } else {
                                        vc.openUrl(link.url);
                                    }
                                }
                            }
                        }
                    };

                    //-- Checkbox (listener registered once; enabled is cleared after the first)
                    if (enabled && fieldOption.field.params.contains("TDFieldOptionIsAgreement") &&
                            fieldOption.field.params.contains("TDFieldOptionReadRequired") &&
                            fieldOption.field != null && fieldOption.field.action != null) {
                        enabled = false;
                        // While enabled is false, a user check is undone at once and the field's
                        // action runs in its place. The box stays unchecked until setEnabled(true)
                        // allows checks to stick.
                        this.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (enabled && isChecked)  {
                                    // Calling setChecked inside a checked listener calls the
                                    // listeners again with the new state. The undo therefore
                                    // passes through this listener once more with isChecked false,
                                    // which only sets false again.
                                    buttonView.setChecked(true);
                                } else {
                                    buttonView.setChecked(false);
                                    if (!enabled && isChecked) {
                                        if (fieldOption.field != null) {
                                            Action action = fieldOption.field.action;
                                            if(action != null && action.type != null) {
                                                vc.handleAction(action, fieldOption.field);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }

                    // Exclusive on both sides, so text next to the link is not part of the
                    // clickable span.
                    spannableStringBuilder.setSpan(clickableSpan, start, start + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            label.setText(spannableStringBuilder);
            // A TextView delivers touches to ClickableSpans only when it has a movement method
            // like this one.
            label.setMovementMethod(new LinkTouchMovementMethod());

            setLabelFor(label.getId());
            setLabelFor(checkBox.getId());
            // The button already toggles itself when clicked. This listener also calls the row's
            // own click handler while enabled, and in radio mode only if the button is not checked
            // after the click.
            checkBox.setOnClickListener(view -> {

                            if (enabled) {
                                // Check the radiobutton only if it is not checked
                                if (mode == Mode.MODE_RADIOBUTTON) {
                                    if(!isChecked()) {
                                        callOnClick();
                                    }
                                } else {
                                    callOnClick();
                                }
                            }
            });

        } else {
            //-- No links - fill text
            label.setText(fieldOption.text);
            // The whole row forwards a tap to the button. In radio mode an already-selected row
            // ignores the tap, so a radio option cannot be unselected from its row.
            setOnClickListener(view -> {

                            if (enabled) {
                                // Check the radiobutton only if it is not checked
                                if (mode == Mode.MODE_RADIOBUTTON) {
                                    if(!isChecked()) {
                                        checkBox.performClick();
                                    }
                                } else {
                                    checkBox.performClick();
                                }
                            }
            });
        }

        //-- CheckedChangeListener for checkbox
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Returns before every other step, including the error reset and the container
                // notification.
                if (disableCheckedChangeListener)
                    return;

                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                }

                //-- Call subscribed checked listeners
                for (int i = 0; i < checkedChangeListeners.size(); i++) {
                    CompoundButton.OnCheckedChangeListener listener = checkedChangeListeners.get(i);
                    if (listener != null)
                        listener.onCheckedChanged(buttonView, isChecked);
                }

                //-- Hide error status
                if (checkBox.getErrorStatus()) {
                    checkBox.setErrorStatus(false);
                    mainActivity.hideError();
                }

                //-- Tell the group: a radio group unchecks its other options
                if (isChecked) didSelectCheckbox();
            }
        });

        // Set important for accessibility
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Get bottom margin (only one between checkbox field options).
     *
     * @param fo Field option.
     * @return Margin for checkbox field option.
     */
    protected int getBottomMargin(@NonNull FieldOption fo) {

        // Options in a list with dividers get the larger divider margin; all others get the
        // standard field padding.
        if (fo.field.params.contains("TDFieldOptionShowDividerBetweenItems")) {
            return getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin);
        } else {
            return getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_field_padding);
        }
    }

    /**
     * Set font size.
     */
    private void setTextSize() {
        // Starts from the body font, then applies the field layout's typeface and size where they
        // are set. The size is multiplied by scaledDensity, so 14 with a scaledDensity of 3 gives
        // 42.
        TDFont textFont = TDFonts.fieldBodyFont();

        Layout fieldLayout = fieldOption.field.layout;

        if (fieldLayout != null) {
            Font layoutFont = fieldLayout.font;
            if (layoutFont != null) {
               textFont.setTypeface(layoutFont.toTypeface());
            }

            Float layoutSize = fieldLayout.fontSize;
            if (layoutSize != null) {
                textFont.setSize(layoutSize * ApiInstance.scaledDensity);
            }
        }

        TDFont.setFont(label, textFont);
    }

    /**
     * Set accessibility labels for agreement checkboxes.
     * Also called on configuration changes.
     */
    public void setLabels() {

        // No need to add labels to checkboxes if we are doing automated testing
        if (!ApiInstance.isAutomatedTesting) {
            // Only agreement options get these descriptions. Other options keep the platform's
            // default TalkBack reading.
            if (fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {

                label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                checkBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                //-- Label talkback
                String contentDesc = fieldOption.text;
                if (fieldOption.text != null) {
                    if (fieldOption.links != null && fieldOption.links.size() > 0) {
                        //-- If just one link and the link string is the same as the
                        //-- checkbox text, then do not mention the menu
                        if (fieldOption.links.size() == 1 && fieldOption.links.get(0).string.equalsIgnoreCase(fieldOption.text)) {
                            contentDesc += ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                        } else {
                            contentDesc += ". " + ApiInstance.activityHelper.getLocalizedString("Double tap and hold for links menu.");
                        }
                    }
                }
                label.setContentDescription(contentDesc);

                //-- Checkbox talkback
                contentDesc = ApiInstance.activityHelper.getLocalizedString("%s Agreement.", label.getText()) + " " +
                        ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                checkBox.setContentDescription(contentDesc);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With no links, the row takes every touch itself: the label is highlighted on down and
        // move, its color is restored on any other action such as up or cancel, and the click
        // fires on up. With links, touches also go to the normal handler, and the click still
        // fires on up.
        if (enabled && fieldOption.links.size() <= 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                label.setTextColor(ColorUtils.getHighlightColor(labelColor));
            } else {
                label.setTextColor(labelColor);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                callOnClick();
            }

            return true;
        } else {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                callOnClick();
            }

            return super.onTouchEvent(event);
        }
    }

    /**
     * Set checkbox/radiobutton checked listener.
     *
     * @param checkedChangeListener Checked listener.
     */
    public void setCheckedChangeListenerSingle(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * Set checkbox/radiobutton checked listener.
     *
     * @param checkedChangeListener Checked listener.
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        //-- Multiple listeners
        if (!checkedChangeListeners.contains(checkedChangeListener)) {
            checkedChangeListeners.add(checkedChangeListener);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The button and the row's focusability follow the new state, and the flag that gates
        // clicks and touches is updated to match.
        checkBox.setEnabled(enabled);
        this.setFocusable(enabled);
        this.enabled = enabled;
    }

    /**
     * Set checked checkbox/radiobutton.
     *
     * @param checked Checked/not checked.
     */
    public void setChecked(boolean checked) {
        // CompoundButton calls its listener during setChecked, so setting the flag just before and
        // clearing it just after silences exactly this one change.
        disableCheckedChangeListener = true;
        checkBox.setChecked(checked);
        disableCheckedChangeListener = false;
    }

    /**
     * Is view selected?
     *
     * @return Selected/not selected.
     */
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Set error status for checkbox/radiobutton.
     */
    public void setErrorStatus() {
        checkBox.setErrorStatus(true);
    }

    /**
     * Check if checkbox is valid.
     *
     * @return Valid/not valid.
     */
    public boolean isValid() {
        // An option counts as valid only when it is checked.
        return isChecked();
    }

    /**
     * Reapplies the font and the TalkBack descriptions, which both depend on configuration.
     */
    public void onConfigurationChanged() {
        setTextSize();
        setLabels();
    }

    /**
     * Send accessibility event.
     *
     * @param eventType Event type.
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {

        // Replaces the accessibility-focus event with a spoken summary of the label, its type, its
        // state and whether it can be activated. Untranslated, a checked, enabled option reads
        // "Terms, checkbox.Checked." followed by a new line and "Double tap to activate.".
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED &&
                ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {

            //-- Announce for accessibility what it was needed
            StringBuilder splitEvenSpeech = new StringBuilder();

            splitEvenSpeech.append(label.getText());
            splitEvenSpeech.append(localize(", checkbox."));

            //-- State of the checkbox
            if (isChecked()) {
                splitEvenSpeech.append(localize("Checked."));
            } else {
                splitEvenSpeech.append(localize("Not checked."));
            }

            splitEvenSpeech.append("\n");

            //-- Clickable or not
            if (enabled) {
                splitEvenSpeech.append(localize("Double tap to activate."));
            } else {
                splitEvenSpeech.append(localize("Not active."));
            }

            announceForAccessibility(splitEvenSpeech.toString());
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }

    /**
     * On create context menu.
     *
     * @param menu Accessibility menu.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {

        // Builds the links menu only when TalkBack is on and there are links. The contextMenuOpen
        // flag set here stops link spans from reacting to clicks while the menu is open.
        if (ApiInstance.isTalkbackEnabled() && this.fieldOption.links.size() > 0) {

            mainActivity.contextMenuOpen = true;  // Set context menu as open
            mainActivity.saveAccessibilityFocusView();  // Save a11y focus view

            menu.clear();  // Remove existing menu items

            // Add links to the menu
            SubMenu subMenu = menu.addSubMenu(LINKS_MENU_KEY);
            for (final Link link : fieldOption.links) {

                // Do not add links with 'http://bold' url
                if (!link.url.equals("http://bold")) {
                    MenuItem item = subMenu.add(link.string);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Loading"));
                            vc.openUrl(link.url); //call open url method
                            // Returning false leaves the item click unconsumed, so the menu
                            // system's default handling still runs after the URL is opened.
                            return false;
                        }
                    });
                }
            }
        }

        // The "Menu Open" announcement follows in every case, including when no links menu was
        // built.
        super.onCreateContextMenu(menu);

        // Announce menu open
        this.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Menu Open"));
    }

    /**
     * Did select Checkbox.
     */
    public void didSelectCheckbox() {
        // The container decides what a selection means for the group; radio groups uncheck their
        // other options there.
        formCheckboxContainer.didSelectCheckbox(this);
    }

    /**
     * Is error showing.
     * @return error is showing
     */
    public boolean isErrorShowing() {
        return checkBox.getErrorStatus();
    }

    /**
     * Dismiss checkbox error.
     */
    public void dismissErrorStatus() {
        checkBox.setErrorStatus(false);
    }

    /**
     * Localize string.
     *
     * @param str String to be localized.
     *
     * @return String localized or untouched if there is no localized string.
     */
    private String localize(String str) {
        return StringUtils.localized(str);
    }

    /************************* ENUMS AND INNER CLASSES *************************/

    /**
     * Mode enum.
     * Mode to either show Checkbox or Radiobutton.
     */
    enum Mode {
        /**
         * Selects TintableCheckBox for checkboxes and TintableRadioButton for radio buttons in the
         * constructor.
         */
        MODE_CHECKBOX,
        MODE_RADIOBUTTON
    }
}
