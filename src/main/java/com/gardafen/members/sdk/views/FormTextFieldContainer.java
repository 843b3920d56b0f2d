/*
 * Builds one form input row from a Field description. The row holds a label, a bordered content
 * strip and a status box on the right for clear, error, progress, validation, card-logo and arrow
 * icons. The strip holds one input variant: a plain editor, an autocomplete editor, a dropdown, a
 * read-only picker-styled editor, or a tappable day-and-time text that opens a wheel dialog. The
 * Field's params strings steer layout, input variant, formatting and validation. Typed text passes
 * through one TextWatcher that applies per-type formatting and ends in setText, which stores the
 * shared text value, notifies listeners, debounces server validation and updates the character
 * counter. isValid, errorExplanation and getFieldValue then read that text, or the selected
 * option, while onMeasure and onDraw paint rounded borders that stack with neighbouring rows.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.AsyncValidationListener;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldContainerAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.ValidationExtensionsKt;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form field class to contain simple text editing
 */
public final class FormTextFieldContainer extends LinearLayout implements FieldValueHandler {

  /**
   * Created only by setDropdownSelector, which runs when field.options is non-empty; it stays null
   * for every other variant, so outside code must null-check it.
   */
  public ObservableSpinner dropDown;
  public FormTextLabelTextView labelView;
  /**
   * Progress indicator in the status box, created for every variant near the end of the
   * constructor; startLoading shows it and validateFieldAsync shows it for the duration of a
   * request.
   */
  private TDProgressSpinner spinner;
  /**
   * Main-thread handler that exists only when async validation is on; setText cancels its pending
   * callbacks and posts a new check, so only the last edit within 750 ms sends a request.
   */
  private Handler asyncValidationHandler;
  /**
   * Incremented once per validation request; a server reply is applied only while its call id
   * still equals this counter, so replies to older requests are dropped.
   */
  private long asyncValidationCount;
  /**
   * Last value sent for server validation. Every setText clears it so the next check is not
   * skipped, and validateFieldIfNeeded compares against it so the same value is not sent twice.
   */
  private String asyncValidationValue = "";
  /**
   * Server error text from the latest applied reply, or null when that reply had none; isValid
   * treats a non-null value as invalid and the error icon shows it when tapped.
   */
  private String asyncValidationError;
  /**
   * Set only for rows with the autocomplete param and no options; null otherwise.
   */
  public FormAutoCompleteEditTextView autoCompleteEditTextView;

  /**
   * Plain editor used by the default, calendar-picker and time-picker variants; null for dropdown,
   * date-picker and autocomplete rows.
   */
  public FormTextFieldEditText editTextView;
  private ImageView closeButton;
  /**
   * Together with iconDone, created only when async validation is on; every use of the two async
   * icons sits behind hasAsyncValidation() or inside validateFieldAsync.
   */
  private ImageView iconAsyncValidationError;
  private DoneIcon iconDone;
  public ImageView downArrow;
  private ImageView creditCardIcon;
  public ImageView leftIcon;

  /**
   * Index into field.options of the chosen dropdown entry, or -1 when nothing is chosen;
   * getFieldValue returns that option's value when the value is non-empty.
   */
  private int selectedOption = -1;
  /**
   * Display texts of field.options in list order, backing the dropdown adapter; setTextValue uses
   * it to map a text back to its position.
   */
  public ArrayList<String> dropDownItems = new ArrayList<>();
  private View topLine;
  private View bottomLine;
  private ImageView calenderIcon;
  private ImageView timePickerIcon;

  /**
   * Current value as shown to the user, formatted, for example "(555) 123-4567". It is written
   * mostly through setText and read by validation, getFieldValue and the formatters, which treat
   * it as the previous accepted value.
   */
  public String text = "";

  // Time picker
  private ObservableNumberPicker daySpinner, hourSpinner, minuteSpinner, amPmSpinner;
  /**
   * Raw choice strings that build the stored value and set each wheel's range, 0 to length - 1. In
   * next-available mode the hour, minute and AM/PM arrays start with a blank entry and the day
   * array starts with "ASAP", so wheel positions shift by one.
   */
  private String[] dayChoices, hourChoices, minuteChoices, amPmChoices;
  /**
   * Localized labels shown on the day and AM/PM wheels, index-aligned with dayChoices and
   * amPmChoices; hour and minute wheels show their raw strings.
   */
  private String[] dayChoicesLabels, amPmChoicesLabels;

  private TextView datePickerOkButton;
  private TextView datePickerTitle;
  private FormTextLabelTextView datePickerTextView;
  /**
   * Title text of the picker dialog, taken from action data or built from the default hours in
   * setDatePicker.
   */
  private String instructionString;
  public Field field;
  public TextWatcher editTextViewTextWatcher;
  private ActivityBase mainAct;
  private BaseViewController controller;
  private float density;
  /**
   * Set by setCalendarView and setTimePickerView; stopEditing uses these flags to decide whether
   * to reset the border styling as well.
   */
  private boolean isCalendar = false;
  private boolean isTimePicker = false;

  /**
   * Raw date string from field.text or setFieldValue. setInitialValue parses it into wheel
   * indices, or computes the next allowed slot when it is null or empty.
   */
  private String initialValue;
  /**
   * Saved wheel positions, -1 meaning not chosen. refreshDateDisplayText overwrites them from live
   * wheels once a dialog has created those wheels, and showDatePicker restores them when a new
   * dialog opens.
   */
  private int daySpinnerSelectedIndex = -1;
  private int hourSpinnerSelectedIndex = -1;
  private int minuteSpinnerSelectedIndex = -1;
  private int amPmSpinnerSelectedIndex = -1;
  private DropDownSelectedListener dropDownSelectedListener;

  // If next available is allowed
  private boolean hasNextAvailable;

  //min and max hours allowed for selection
  private int minHour;
  /**
   * Together with minHour, hours of the day in 24-hour form bounding the selectable times; optInt
   * yields 0 for a missing key.
   */
  private int maxHour;
  // The interval between now and first allowed option in seconds. It can be set to 0 for no interval
  private float timeInterval;
  /**
   * Notified each time the row enters edit mode, for picker rows as well as text rows.
   */
  private EditTextActionListener editTextActionListener;
  /**
   * Chooses the active or passive border in onDraw; set by setInEditMode and cleared by
   * resetEditTextView.
   */
  boolean inEditMode;
  /**
   * Set by the row above while that row is being edited, so onDraw paints this row's shared top
   * edge in the active color.
   */
  boolean highlightTopBorder;
  /**
   * Together with removeBotCorners, squares off corners for stacked rounded rows; buildPaths picks
   * one of four outline shapes from the two flags.
   */
  private boolean removeTopCorners;
  private boolean removeBotCorners;
  /**
   * 4 dp in pixels, for example 8 px at density 2; set only for rounded rows.
   */
  private float cornerRadius;
  private Paint borderPaintActive;
  private Paint borderPaintPassive;
  /**
   * Last measured size in pixels, used to build the border paths. During construction width also
   * carries the requested layout width, and onLayout stores its computed width here.
   */
  private int width;
  private int height;
  /**
   * Cached border outlines; null means rebuild on the next draw. They are nulled whenever the size
   * or the corner flags change.
   */
  private Path pathPassive;
  private Path pathActive;
  private static final int SECONDARY_GRAY_COLOR = 0xFF979797; //#979797
  private boolean isLocked;
  /**
   * Also used as the span color of the phone helper mask in setLabelView, so it must be set before
   * the label is built.
   */
  private int textFieldBackgroundColor;
  public FrameLayout statusContainer;
  public ImageView errorView;
  /**
   * Exists only when the character-counter param is present; setText and setTextSize check for
   * null.
   */
  private CharacterCounter characterCounter;
  private AsyncValidationListener asyncValidationListener;
  /**
   * Type string given to the synthetic fields built by getNewFieldData.
   */
  public static String TYPE = "formTextField";
  /**
   * When true, an empty text counts as valid in isValid; it starts from the optional param and can
   * be changed through setBypassIsValid.
   */
  private boolean bypassIsValid;
  private ItemChangedListener itemChangedListener;
  /**
   * Reference to this row for the anonymous listeners, where this refers to the listener object.
   */
  private FormTextFieldContainer thisFormTextFieldContainer;

  // Formats the typed text according to the field type
  private TextWatcher textWatcher = new TextWatcher() {
    // The first matching format param wins, so a field carrying both the phone and zip params is
    // formatted as a phone number. Each formatter rewrites the editor with this watcher removed
    // and returns the stored text, which setText then stores again.
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // While user interaction is disabled globally the change is ignored, so the editor and the
      // stored text can differ until the next accepted change.
      if (!ApiInstance.userInteractionEnabled) {
        return;
      }

      if (field.params.contains("TDFieldOptionDateOfBirth")) {
        setText(dobTextField(s.toString(), start, count));
      } else if (field.params.contains("TDFieldOptionPhoneNumber")) {
        setText(phoneTextField(s.toString(), start, count));
      } else if (field.params.contains("TDFieldOptionZipCode")) {
        setText(zipCodeTextField(s.toString(), start, count));
      } else if (field.params.contains("TDFieldOptionMonth")) {
        setText(monthTextField(s.toString(), start, count));
      } else if (field.params.contains("TDFieldOptionYear")) {
        setText(yearTextField(s.toString(), start, count));
      } else if (field.params.contains("TDFieldOptionCreditCard")) {
        setText(creditCardTextField(s.toString(), start, count));
      } else {
        setText(s.toString());
      }

      // The clear button follows the stored text rather than the editor content.
      if (text.length() == 0) {
        closeButton.setVisibility(GONE);
      } else {
        setCloseButtonVisible();
      }

      // Any edit invalidates the previous server verdict, so the done and error icons are hidden;
      // setText above has already scheduled the next debounced check.
      if (hasAsyncValidation()) {
        iconDone.setVisibility(GONE);
        iconAsyncValidationError.setVisibility(GONE);
        if (asyncValidationListener != null) {
          asyncValidationListener.onInputChanged();
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      if (editTextView != null) {
        setText(editTextView.getText().toString());
      } else if (autoCompleteEditTextView != null) {
        setText(autoCompleteEditTextView.getText().toString());
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
      if (autoCompleteEditTextView != null) {
        autoCompleteEditTextView.filterField();
      }
    }
  };

  /**
   * Callback fired from setInEditMode whenever this row becomes the active input.
   */
  public interface EditTextActionListener {
    void onEditTextActivated();
  }

  /**
   * Called on a row stacked under another rounded row; nulling both paths makes the next onDraw
   * rebuild them with square top corners.
   */
  public void removeTopCorners() {
    removeTopCorners = true;
    pathPassive = null;
    pathActive = null;
  }

  /**
   * Called on the row above a stacked rounded row; nulling both paths makes the next onDraw
   * rebuild them with square bottom corners.
   */
  public void removeBotCorners() {
    removeBotCorners = true;
    pathPassive = null;
    pathActive = null;
  }

  /**
   * Static factory used by the form builder. It builds the row, records it as the controller's
   * input-on-demand when the field asks to be first responder, inserts it at position through
   * UIFactory, and applies layout rules only for a ConstraintLayout parent. It returns what
   * addFieldWithParams reports.
   */
  public static boolean create(final ActivityBase main, ViewGroup parent, Field field, int position, BaseViewController controller) {

    FormTextFieldContainer formTextFieldContainer = new FormTextFieldContainer(main, controller, field);

    if (field.params.contains("TDFieldOptionFirstResponder")) {
      controller.inputOnDemand = formTextFieldContainer;
    }

    boolean success = UIFactory.Helpers.addFieldWithParams(main, parent, position, formTextFieldContainer, field);

    // Apply the layout rules
    if (parent instanceof ConstraintLayout) {

      UIFactory.Helpers.applyFieldLayoutParams(main, field);
    }

    return success;
  }

  /**
   * @param mainAct        - The main Activity
   * @param controller     - The screen controller
   * @param additionalText - The information to display in this text field
   * @param hint           - The hint to go with the text field
   */
  public FormTextFieldContainer(ActivityBase mainAct, BaseViewController controller, String additionalText, String hint) {
    // Builds a synthetic field named "additionalValue" of this TYPE from the given text and hint,
    // then runs the main constructor.
    this(mainAct, controller, getNewFieldData(additionalText, hint));
  }

  /**
   * Falls back to the title "Please Describe" when hint is null or empty.
   */
  private static Field getNewFieldData(String additionalText, String hint) {
    Field data = new Field();
    data.name = "additionalValue";
    data.type = FormTextFieldContainer.TYPE;

    data.title = (hint != null && !hint.isEmpty()) ? hint : "Please Describe";
    data.text = additionalText;
    return data;
  }

  // Main field constructor
  public FormTextFieldContainer(final ActivityBase mainAct, BaseViewController controller, final Field field) {
    super(mainAct);

    // Every dp value below is converted with this density; for example 7.5 dp becomes 15 px at
    // density 2 through Math.round(7.5f * 2).
    this.density = (mainAct.getResources().getDisplayMetrics().density);
    thisFormTextFieldContainer = this;
    this.mainAct = mainAct;
    this.controller = controller;
    this.field = field;
    // Links the model back to this view, so code holding the Field can reach the row.
    field.view = this;
    bypassIsValid = field.params.contains("TDFieldOptionIsOptional");

    setOrientation(VERTICAL);

    // Used as the row's bottom margin, not as padding; one conditional case below sets it to 0.
    int paddingBottom = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);

    // Defaults to full width. The size params switch to width 0 with a weight so a LinearLayout
    // parent shares the space: 0.5 for half, 1/3 for third, 2/3 for two thirds.
    this.width = LayoutParams.MATCH_PARENT;
    int paddingTop = 0;
    int fieldMarginStart = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    int fieldMarginEnd = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    float weight = 0;

    //choose between half and quarter size sizing
    for (String option : field.params) {
      // Params apply in list order, so a later size option overrides an earlier one. An indent has
      // no effect alongside a size option in either order, because size options set the side
      // margins to 0 and doubling 0 still gives 0.
      switch (option) {
        case "TDFieldOptionHalfSize":
          this.width = 0;
          fieldMarginStart = 0;
          fieldMarginEnd = 0;
          weight = 0.5f;
          break;
        case "TDFieldOptionThirdSize":
          this.width = 0;
          fieldMarginStart = 0;
          fieldMarginEnd = 0;
          weight = 1f / 3;
          break;
        case "TDFieldOptionTwoThirdsSize":
          this.width = 0;
          fieldMarginStart = 0;
          fieldMarginEnd = 0;
          weight = (float) 2 / 3;
          break;
        case "TDFieldOptionIndent":
          fieldMarginStart *= 2;
          fieldMarginEnd *= 2;
          break;
      }

      if (option.equals("TDFieldOptionLocked")) {
        isLocked = true;
      }

      // Conditional-dropdown rows sit flush under their dropdown unless they carry the
      // dropdown-first param; for single conditionals, two specific screens drop the bottom margin
      // or the top margin.
      if (option.equals("TDFieldOptionDropdownConditional")) {
        if (!field.params.contains("TDFieldOptionDropdownFirst")) {

          field.topMargin = 0;
        } else {
          field.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
        }
        if (field.params.contains("TDFieldOptionSingleConditional")) {
          if (field.screen.name.equals("ConsultationDermIntake")) {
            paddingBottom = 0;
          }
        }
        if (field.params.contains("TDFieldOptionSingleConditional")) {
          if (field.screen.name.equals("AccountProfileEdit")) {
            field.topMargin = 0;
          }
        }
      }
    }

    // Margins combine the resource margins, the field's dp padding scaled by density, and
    // field.topMargin; for example, padding.left of 8 dp at density 2 plus a 16 px start margin
    // gives a 32 px left margin.
    LayoutParams params = new LayoutParams(this.width, LayoutParams.WRAP_CONTENT);

    params.weight = weight;

    params.setMargins(fieldMarginStart + Math.round(field.padding.left * density),
        Math.round(field.padding.top * density) + paddingTop + field.topMargin,
        fieldMarginEnd + Math.round(field.padding.right * density),
        paddingBottom + Math.round(field.padding.bottom * density));

    setLayoutParams(params);
    setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_YES);

    // The label exists only with a non-empty title and without the hide-title param; otherwise
    // labelView stays null and later code checks for that.
    if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")) {
      setLabelView();
    }

    // Child order of this vertical layout: optional label, top separator, content strip, bottom
    // separator.
    topLine = getSeparatorView(mainAct);
    addView(topLine);
    topLine.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);

    int contentConatinerHeight = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_height);

    // Rounded rows use a white strip 32 dp high, for example 64 px at density 2, instead of the
    // resource height.
    if (field.params.contains("TDFieldOptionRoundCorners")) {
      textFieldBackgroundColor = Color.WHITE;
      contentConatinerHeight = Math.round(32 * density);
    } else {
      textFieldBackgroundColor = getResources().getColor(R.color.text_field_background);
    }

    // Horizontal strip holding the left icon, then the input view with weight 1, then the status
    // box at the right end.
    LinearLayout contentConatiner = new LinearLayout(mainAct);
    contentConatiner.setId(R.id.gardafen_form_text_field_content_container);
    contentConatiner.setOrientation(LinearLayout.HORIZONTAL);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, contentConatinerHeight);
    if (field.params.contains("TDFieldOptionRoundCorners")) {
      layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
      layoutParams.rightMargin = Math.round(2.5f * density);
      layoutParams.bottomMargin = Math.round(2.5f * density);
    }
    contentConatiner.setLayoutParams(layoutParams);

    contentConatiner.setBackgroundColor(textFieldBackgroundColor);
    addView(contentConatiner);
    setLabelFor(contentConatiner.getId());

    //////////////////////////////////////////////
    statusContainer = new FrameLayout(mainAct);
    // The status box is built before the input view because setDownArrow, setCalendarView,
    // setTimePickerView and setCreditCardView add icons into it. It is attached to the strip only
    // after the input view, so it lands on the right; its icons share one FrameLayout and are
    // switched by visibility.
    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
        getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width),
        ViewGroup.LayoutParams.MATCH_PARENT);
    statusContainer.setLayoutParams(containerParams);

    statusContainer.setFocusable(false);

    // Close Button
    closeButton = new ImageView(mainAct);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_VERTICAL;
    lp.leftMargin = Math.round(7.5f * density);
    closeButton.setLayoutParams(lp);
    // Hidden until there is text; the text watcher and setInEditMode show it and resetEditTextView
    // hides it.
    closeButton.setVisibility(GONE);
    closeButton.setColorFilter(0xFFC8C8C8);
    closeButton.setImageResource(R.drawable.ic_edit_text_close);

    // In automated test runs the clear button gets no accessibility label or importance.
    if (!ApiInstance.isAutomatedTesting) {
      closeButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Clear field."));
      closeButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    statusContainer.addView(closeButton);
    setLabelFor(statusContainer.getId());

    // Clearing an editor also passes through the text watcher, so formatters and async icons
    // react; the final setText("") empties the stored value even when the watcher returned early.
    closeButton.setOnClickListener(v -> {
      if (editTextView != null) {
        editTextView.setText("");
      }

      if (autoCompleteEditTextView != null) {
        autoCompleteEditTextView.setText("");
      }

      setText("");
    });

    // Make done icon
    if (hasAsyncValidation()) {
      // Done Icon
      iconDone = new DoneIcon(mainAct);
      // Both async icons are created only in this branch; every later use of them sits behind
      // hasAsyncValidation() or inside validateFieldAsync.
      iconDone.setVisibility(GONE);
      statusContainer.addView(iconDone);
      setLabelFor(iconDone.getId());
      // The cast relies on the icon carrying FrameLayout params, which addView supplies when a
      // child has none of its own.
      lp = (FrameLayout.LayoutParams) iconDone.getLayoutParams();
      lp.gravity = Gravity.CENTER_VERTICAL;
      lp.leftMargin = Math.round(7.5f * density);

      // Error Icon
      iconAsyncValidationError = new ImageView(mainAct);
      lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER_VERTICAL;
      lp.leftMargin = Math.round(7 * density);
      iconAsyncValidationError.setLayoutParams(lp);
      iconAsyncValidationError.setVisibility(GONE);
      iconAsyncValidationError.setImageResource(R.drawable.icn_error);
      statusContainer.addView(iconAsyncValidationError);
      setLabelFor(iconAsyncValidationError.getId());

      // Create error handler
      iconAsyncValidationError.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {

          // Show error show
          if (asyncValidationError != null) {
            mainAct.showError(asyncValidationError);
          }
        }
      });
    }

    // Error a dot error icon
    errorView = new ImageView(mainAct);
    // The error dot is shown by setErrorStatus and hidden again by setInEditMode, by opening the
    // dropdown and by a successful server check.
    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_VERTICAL;
    lp.leftMargin = Math.round(9.5f * density);
    errorView.setLayoutParams(lp);
    errorView.setVisibility(GONE);
    errorView.setImageResource(R.drawable.icn_error_dot);
    errorView.setColorFilter(ColorUtils.errorYellowColor(mainAct));
    statusContainer.addView(errorView);
    setLabelFor(errorView.getId());

    // Locked rows get white backgrounds on the status box and on the whole row.
    if (field.params.contains("TDFieldOptionLocked")) {
      statusContainer.setBackgroundColor(Color.WHITE);
      setBackgroundColor(Color.WHITE);
    }

    //////////////////////////////////////////////
    setLeftIcon(contentConatiner);

    // Options take priority over every param; then the date-picker, calendar-picker, time-picker
    // and autocomplete params are tried in that order, and a plain editor is the fallback. Only
    // the dropdown and date-picker variants get the down arrow, while calendar and time rows reuse
    // the plain editor with keyboard input switched off.
    if (field.options.size() > 0) {
      setDropdownSelector(contentConatiner);
      setDownArrow(statusContainer);
    } else if (field.params.contains("TDFieldOptionDatePicker")) {
      setDatePicker(contentConatiner);
      setDownArrow(statusContainer);
    } else if (field.params.contains("TDFieldOptionCalendarPicker")) {
      setEditTextView(contentConatiner, statusContainer);
      setCalendarView();
    } else if (field.params.contains("TDFieldOptionTimePicker")) {
      setEditTextView(contentConatiner, statusContainer);
      setTimePickerView();
    } else if (field.params.contains("TDFieldOptionAutocomplete")) {
      setAutocompleteView(contentConatiner, statusContainer);
    } else {
      setEditTextView(contentConatiner, statusContainer);
    }

    if (ApiInstance.isAutomatedTesting) {
      // Identifiers for automated tests: "_FormTextField_" + field name (+ "|" + hint for text fields)

      String placeholder = "";

      if (editTextView != null && field.name != null) {
        if (editTextView.getHint() != null && editTextView.getHint().length() > 0) {
          placeholder = "|" + editTextView.getHint();
        }
        // Only the plain editor gets the hint suffix; for example, name "email" with hint "Email"
        // gives "_FormTextField_email|Email".
        editTextView.setContentDescription("_" + "FormTextField" + "_" + field.name + placeholder);
      }

      if (dropDown != null && field.name != null) {
        dropDown.setContentDescription("_" + "FormTextField" + "_" + field.name);
      }

      if (autoCompleteEditTextView != null && field.name != null) {
        autoCompleteEditTextView.setContentDescription("_" + "FormTextField" + "_" + field.name);
      }
    }
    ///////////////////////////////////////////////
    // Setting up progress container
    spinner = new TDProgressSpinner(mainAct);
    int spinnerSize = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
    FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
    sp.gravity = Gravity.CENTER_VERTICAL;
    spinner.setLayoutParams(sp);
    spinner.setVisibility(GONE);
    // Added to the status box last, so when visible it draws above the other status icons in the
    // FrameLayout.
    statusContainer.addView(spinner);
    setLabelFor(spinner.getId());

    // Attached after the input view so the status box sits at the right end of the strip.
    contentConatiner.addView(statusContainer);

    ///////////////////////////////////////////////
    bottomLine = getSeparatorView(mainAct);
    bottomLine.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);

    addView(bottomLine);

    // Setup character counter
    if (field.params.contains("TDFieldOptionShowCharacterCounter")) {
      characterCounter = new CharacterCounter(mainAct, field);
    }

    // Runs after the label and counter exist; onConfigurationChanged reruns it.
    setTextSize();

    // Async validation handler
    if (hasAsyncValidation()) {
      // Handler() binds to the looper of the thread running this constructor. Earlier setText
      // calls ran before the handler existed and skipped the debounce, so a prefilled value is
      // checked here 750 ms after construction.
      asyncValidationHandler = new Handler();
      if (!field.text.isEmpty()) {
        asyncValidationHandler.postDelayed(new Runnable() {

          @Override
          public void run() {
            validateFieldIfNeeded();
          }
        }, 750);
      }
    }

    // Rounded rows draw their own outline in onDraw, so the separators are hidden, and
    // setWillNotDraw(false) lets onDraw run for this LinearLayout.
    if (field.params.contains("TDFieldOptionRoundCorners")) {
      setWillNotDraw(false);
      cornerRadius = 4 * density;
      borderPaintActive = new Paint();
      borderPaintActive.setAntiAlias(true);
      borderPaintActive.setStyle(Paint.Style.STROKE);
      borderPaintActive.setStrokeWidth(density); //1dp
      // The later setStrokeWidth call wins, leaving a 2 dp active stroke in the border color; the
      // passive paint below is a 1 dp gray stroke.
      borderPaintActive.setColor(getBorderColor());
      borderPaintActive.setStrokeWidth(2 * density); //2dp

      borderPaintPassive = new Paint();
      borderPaintPassive.setAntiAlias(true);
      borderPaintPassive.setStyle(Paint.Style.STROKE);
      borderPaintPassive.setStrokeWidth(density); //1dp
      borderPaintPassive.setColor(SECONDARY_GRAY_COLOR);
      borderPaintPassive.setStrokeWidth(density); //1dp

      topLine.setVisibility(GONE);
      bottomLine.setVisibility(GONE);

      // When the previous row is also a full-width rounded row not marked last, the two rows share
      // one edge. The previous row loses its bottom corners and gets a bottom margin of -1 dp (for
      // example -2 px at density 2) so it overlaps this row, and this row loses its top corners.
      Pair<Field, View> prevCellPair = Misc.getPreviousField(field);
      if (shouldStackBelowView(prevCellPair.first, prevCellPair.second)) {
        if (prevCellPair.second instanceof FormTextFieldContainer) {
          ((FormTextFieldContainer) prevCellPair.second).removeBotCorners();
          // overlap the previous field so the shared border is drawn once
          if (prevCellPair.second.getLayoutParams() instanceof MarginLayoutParams) {
            ((MarginLayoutParams) prevCellPair.second.getLayoutParams()).bottomMargin = Math.round(-density);
          }
        }
        removeTopCorners();
      }
    }

    statusContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The delegate decides how the row is announced; the status box itself is hidden from
    // accessibility.
    ViewCompat.setAccessibilityDelegate(this, new FormTextFieldContainerAccessibilityDelegate(this, field));
  }

  /**
   * Cached border paths depend on the size, so they are dropped only when the measured size
   * changes rather than on every measure pass.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
      width = getMeasuredWidth();
      height = getMeasuredHeight();

      //paths nullification in order to create proper border
      pathPassive = null;
      pathActive = null;
    }
  }

  /**
   * Draws only for rounded rows. In a ViewGroup, onDraw runs before the children are drawn, so the
   * outline sits under the child views.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    if (field.params.contains("TDFieldOptionRoundCorners")) {

      //if paths is null then build its depending on view sizes and if view has a borders or not
      if (pathPassive == null || pathActive == null) {
        buildPaths();
      }

      // Edit mode uses the 2 dp active outline inset by 1 dp; otherwise the 1 dp gray outline
      // inset by half a dp is used.
      Path path = inEditMode ? pathActive : pathPassive;
      Paint pathPaint = inEditMode ? borderPaintActive : borderPaintPassive;
      canvas.drawPath(path, pathPaint);
      // Draws the shared edge at y = 0 with the active paint, over the row above's overlap, while
      // that row is being edited.
      if (highlightTopBorder) {
        canvas.drawLine(0, 0, getWidth(), 0, borderPaintActive);
      }
    }
  }

  /**
   * Each outline is inset by half its stroke width (density / 2 for the 1 dp passive stroke,
   * density for the 2 dp active one) because a stroke straddles its path; without the inset, part
   * of the line would be clipped at the view edge.
   */
  private void buildPaths() {
    //build paths in passive and active state according to borders
    if (removeTopCorners && removeBotCorners) {
      pathPassive = FormTextFieldContainer.buildPathNoCorners(width, height, density / 2f);
      pathActive = FormTextFieldContainer.buildPathNoCorners(width, height, density);
    } else if (removeTopCorners) {
      pathPassive = FormTextFieldContainer.buildPathNoTopCorners(width, height, density / 2f, cornerRadius);
      pathActive = FormTextFieldContainer.buildPathNoTopCorners(width, height, density, cornerRadius);
    } else if (removeBotCorners) {
      pathPassive = FormTextFieldContainer.buildPathNoBotCorners(width, height, density / 2f, cornerRadius);
      pathActive = FormTextFieldContainer.buildPathNoBotCorners(width, height, density, cornerRadius);
    } else {
      pathPassive = FormTextFieldContainer.buildDefaultPath(width, height, density / 2f, cornerRadius);
      pathActive = FormTextFieldContainer.buildDefaultPath(width, height, density, cornerRadius);
    }
  }

  /**
   * Traces clockwise from the top edge through four quarter arcs; arcTo joins each arc to the
   * previous point with a straight line, and those lines form the edges. For width 300, height 64,
   * border 1 and radius 8, the top-right arc box is (283, 1, 299, 17).
   */
  public static Path buildDefaultPath(int width, int height, float borderWidth, float cornerRadius) {
    final float cd = 2f * cornerRadius;
    Path path = new Path();
    path.moveTo(cornerRadius, borderWidth);
    path.arcTo(new RectF(width - borderWidth - cd, borderWidth, width - borderWidth, borderWidth + cd), 270, 90);
    path.arcTo(new RectF(width - borderWidth - cd, height - borderWidth - cd, width - borderWidth, height - borderWidth), 360, 90);
    path.arcTo(new RectF(borderWidth, height - borderWidth - cd, borderWidth + cd, height - borderWidth), 90, 90);
    path.arcTo(new RectF(borderWidth, borderWidth, borderWidth + cd, borderWidth + cd), 180, 90);
    return path;
  }

  /**
   * Straight top edge and rounded bottom corners; the final left edge runs up to y = 0 so it meets
   * the row above.
   */
  public static Path buildPathNoTopCorners(int width, int height, float borderWidth, float cornerRadius) {
    final float cd = 2f * cornerRadius;
    Path path = new Path();
    path.moveTo(borderWidth, borderWidth);
    path.lineTo(width - borderWidth, borderWidth);
    path.arcTo(new RectF(width - borderWidth - cd, height - borderWidth - cd, width - borderWidth, height - borderWidth), 360, 90);
    path.arcTo(new RectF(borderWidth, height - borderWidth - cd, borderWidth + cd, height - borderWidth), 90, 90);
    path.lineTo(borderWidth, 0);
    return path;
  }

  /**
   * Rounded top corners with a square bottom, for a row that has another rounded row stacked
   * beneath it.
   */
  public static Path buildPathNoBotCorners(int width, int height, float borderWidth, float cornerRadius) {
    final float cd = 2f * cornerRadius;
    Path path = new Path();
    path.moveTo(cornerRadius, borderWidth);
    path.arcTo(new RectF(width - borderWidth - cd, borderWidth, width - borderWidth, borderWidth + cd), 270, 90);
    path.lineTo(width - borderWidth, height - borderWidth);
    path.lineTo(borderWidth, height - borderWidth);
    path.arcTo(new RectF(borderWidth, borderWidth, borderWidth + cd, borderWidth + cd), 180, 90);
    return path;
  }

  /**
   * Closed plain rectangle, for a row stacked both above and below.
   */
  public static Path buildPathNoCorners(int width, int height, float borderWidth) {
    Path path = new Path();
    path.moveTo(borderWidth, borderWidth);
    path.lineTo(width - borderWidth, borderWidth);
    path.lineTo(width - borderWidth, height - borderWidth);
    path.lineTo(borderWidth, height - borderWidth);
    path.close();
    return path;
  }

  /**
   * Every value change funnels through here; the item listener fires even when the new value
   * equals the old one.
   */
  private void setText(String text) {
    this.text = text;
    if (itemChangedListener != null) {
      itemChangedListener.onItemChanged();
    }
    // Any change clears the last-checked value and cancels pending checks. A non-empty value
    // schedules validateFieldIfNeeded 750 ms later, so typing "abc" quickly sends one request for
    // "abc"; an empty value schedules nothing.
    if (hasAsyncValidation() && asyncValidationHandler != null) {
      asyncValidationValue = "";

      if (this.getFieldValue() == null || this.getFieldValue().isEmpty()) {
        asyncValidationHandler.removeCallbacksAndMessages(null);
      } else {
        asyncValidationHandler.removeCallbacksAndMessages(null);
        asyncValidationHandler.postDelayed(new Runnable() {

          @Override
          public void run() {
            validateFieldIfNeeded();
          }
        }, 750);
      }
    }

    // The counter receives the stored text's length, including formatting characters such as
    // brackets and spaces.
    if (characterCounter != null) {
      characterCounter.updateCount(text.length());
    }
  }

  /**
   * Normalizes an empty controller time zone to null.
   */
  public String getTimeZone() {
    if (controller.getTimeZone() != null && !controller.getTimeZone().isEmpty()) {
      return controller.getTimeZone();
    } else {
      return null;
    }
  }

  /**
   * Builds both the stored value and the shown label from four wheel indices. Live wheels, once a
   * dialog has created them, override the saved indices; -1 or an out-of-range index falls back to
   * the first choice.
   */
  private void refreshDateDisplayText() {
    // Day
    if (daySpinner != null) {
      daySpinnerSelectedIndex = daySpinner.getValue();
    }
    String day;
    try {
      day = (daySpinnerSelectedIndex == -1) ? dayChoices[0] : dayChoices[daySpinnerSelectedIndex];
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      day = dayChoices[0];
    }

    // Hour
    if (hourSpinner != null) {
      hourSpinnerSelectedIndex = hourSpinner.getValue();
    }
    String hour;
    try {
      hour = (hourSpinnerSelectedIndex == -1) ? hourChoices[0] : hourChoices[hourSpinnerSelectedIndex];
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      hour = hourChoices[0];
    }

    // Minute
    if (minuteSpinner != null) {
      minuteSpinnerSelectedIndex = minuteSpinner.getValue();
    }
    String minute;
    try {
      minute = (minuteSpinnerSelectedIndex == -1) ? minuteChoices[0] : minuteChoices[minuteSpinnerSelectedIndex];
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      minute = minuteChoices[0];
    }

    // AM/PM
    if (amPmSpinner != null) {
      amPmSpinnerSelectedIndex = amPmSpinner.getValue();
    }
    String amPM;
    try {
      amPM = (amPmSpinnerSelectedIndex == -1) ? amPmChoices[0] : amPmChoices[amPmSpinnerSelectedIndex];
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      amPM = amPmChoices[0];
    }

    // If there is a next availible and a now has been selected make text "As soon as possible"
    if (hasNextAvailable && day.equals(dayChoices[0])) {
      // When ASAP is chosen, both the stored value and the label are the fixed phrase. Otherwise
      // the stored value is raw English such as "Tomorrow, 9:15 AM" while the label localizes the
      // day and AM/PM parts; getFieldValue converts the stored text back to a raw date.
      setText("As soon as possible");
      datePickerTextView.setText(ApiInstance.activityHelper.getLocalizedString("As soon as possible"));

    } else {
      setText(day + ", " + hour + ":" + minute + " " + amPM);

      datePickerTextView.setText(ApiInstance.activityHelper.getLocalizedString(day) + ", " + hour + ":" + minute + " " +
          ApiInstance.activityHelper.getLocalizedString(amPM));
    }
  }

  // DATE PICKER
  private void setDatePicker(LinearLayout container) {

    // Next-available mode puts ASAP in front of the day choices and a blank in front of each time
    // wheel.
    if (field.params.contains("TDFieldOptionNextAvailable")) {
      hasNextAvailable = true;
    }

    // Check to get time interval and durations from action data information.
    if (field.action != null && field.action.data != null) {
      // Action data, when present, supplies the hour window, the lead time and the instructions;
      // missing keys become 0 or an empty string.
      minHour = field.action.data.optInt("minHour");
      maxHour = field.action.data.optInt("maxHour");
      timeInterval = field.action.data.optInt("schedule_delay");
      instructionString = field.action.data.optString("instruction_text");
    } else {
      //7am - 9pm
      minHour = 7;
      // Defaults: 7 to 21 with a lead of 3600 seconds, one hour, which matches the default
      // instruction text.
      maxHour = 21;
      timeInterval = 3600;

      instructionString = (hasNextAvailable ? ApiInstance.activityHelper.getLocalizedString("ASAP visits are 24/7.") + " " : "") +
          ApiInstance.activityHelper.getLocalizedString("Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.");
    }

    Logger.TDLogI(this, "FormDatePicker, minHour: " + minHour + ", maxHour: " + maxHour + ", timeInterval: " + timeInterval);

    // Initial Value
    if (!field.text.isEmpty()) {
      // Stored for setInitialValue; an empty field.text leaves initialValue null.
      this.initialValue = field.text;
    }

    datePickerTextView = new FormTextLabelTextView(mainAct);
    datePickerTextView.setGravity(Gravity.CENTER_VERTICAL);

    // The choice arrays must exist before refreshDateDisplayText indexes into them.
    setDatePickerOptions();

    // Set display text
    refreshDateDisplayText();

    datePickerTextView.setPadding(Math.round(12 * density), 0, 0, 0);
    // Tapping the day-and-time text opens the wheel dialog through fieldClicker.
    datePickerTextView.setOnClickListener(fieldClicker);

    LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
    params.weight = 1.0f;
    datePickerTextView.setLayoutParams(params);

    container.addView(datePickerTextView);
    setLabelFor(datePickerTextView.getId());
  }

  // Raw choices build the stored value, labels are the localized display texts
  private void setDatePickerOptions() {

    // Next is allowed then ASAP comes in to the picture
    if (hasNextAvailable) {
      // The blanks let ASAP show no time. They shift minute and AM/PM positions by one, which
      // dateWasSelected handles with asapOffset; hour positions need no shift because hours are
      // always looked up by value.
      dayChoices = new String[]{"ASAP", "Today", "Tomorrow"};
      dayChoicesLabels = new String[]{
          ApiInstance.activityHelper.getLocalizedString("ASAP"),
          ApiInstance.activityHelper.getLocalizedString("Today"),
          ApiInstance.activityHelper.getLocalizedString("Tomorrow")
      };
      hourChoices = new String[]{" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
      minuteChoices = new String[]{" ", "00", "15", "30", "45"};
      amPmChoices = new String[]{" ", "AM", "PM"};
      amPmChoicesLabels = new String[]{" ", ApiInstance.activityHelper.getLocalizedString("AM"), ApiInstance.activityHelper.getLocalizedString("PM")};

    } else {
      // Without ASAP, index 0 is Today and each array holds exactly the selectable values.
      dayChoices = new String[]{"Today", "Tomorrow"};
      dayChoicesLabels = new String[]{
          ApiInstance.activityHelper.getLocalizedString("Today"),
          ApiInstance.activityHelper.getLocalizedString("Tomorrow")
      };

      hourChoices = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
      minuteChoices = new String[]{"00", "15", "30", "45"};
      amPmChoices = new String[]{"AM", "PM"};
      amPmChoicesLabels = new String[]{ApiInstance.activityHelper.getLocalizedString("AM"), ApiInstance.activityHelper.getLocalizedString("PM")};
    }
  }

  /**
   * The listener receives the new position after the stored text has been updated.
   */
  public void setDropDownSelectedListener(DropDownSelectedListener listener) {
    this.dropDownSelectedListener = listener;
  }

  /**
   * Fired from setText on every value write.
   */
  public void setItemChangedListener(ItemChangedListener listener) {
    this.itemChangedListener = listener;
  }

  /**
   * Callback type for setItemChangedListener.
   */
  public interface ItemChangedListener {
    void onItemChanged();
  }

  /**
   * Hidden placeholder at the start of the strip, tinted black; setLeftIconDrawable shows it and
   * setHighlighted recolors it.
   */
  private void setLeftIcon(LinearLayout contentConatiner) {
    leftIcon = new ImageView(mainAct);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_VERTICAL;

    leftIcon.setVisibility(GONE);
    leftIcon.setLayoutParams(lp);
    leftIcon.setColorFilter(Color.BLACK);
    contentConatiner.addView(leftIcon);
    setLabelFor(leftIcon.getId());
    leftIcon.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  /**
   * Detaches the arrow but keeps the field reference, so later calls such as setHighlighted still
   * act on the detached view.
   */
  public void removeDownArrow() {
    if (downArrow != null) {
      statusContainer.removeView(downArrow);
    }
  }

  /**
   * The whole status box becomes the tap target. On locked rows the arrow is INVISIBLE, keeping
   * its space, and no click listener is set.
   */
  private void setDownArrow(FrameLayout statusContainer) {
    downArrow = new ImageView(mainAct);
    FrameLayout.LayoutParams dpLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dpLp.gravity = Gravity.CENTER_VERTICAL;
    dpLp.leftMargin = Math.round(7.5f * density);
    downArrow.setLayoutParams(dpLp);
    downArrow.setColorFilter(getResources().getColor(R.color.text_field_border));
    downArrow.setImageResource(R.drawable.icn_carrot_down);
    statusContainer.addView(downArrow);
    setLabelFor(downArrow.getId());
    downArrow.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);
    downArrow.setFocusable(false);
    if (field.params.contains("TDFieldOptionLocked")) {
      //if field is locked for touch and have the arrow down pictures shown empty and touch prohibited.
      downArrow.setVisibility(INVISIBLE);
    } else {
      statusContainer.setOnClickListener(fieldClicker);
    }
  }

  /**
   * Affects later calls to getAllowedDateTime; values already shown are not recomputed.
   */
  public void setTimeInterval(float timeInterval) {
    this.timeInterval = timeInterval;
  }

  // Checks out initial the value by parsing it and getting the corresponding display text and position
  public void setInitialValue() {
    // Three cases. With no stored value and ASAP available, nothing is preselected and the display
    // falls back to the first choices. With no stored value and no ASAP, the earliest allowed slot
    // is picked. A stored value is parsed into wheel indices.
    if (initialValue == null || initialValue.isEmpty()) {
      if (hasNextAvailable) {
        refreshDateDisplayText();

      } else {
        // Getting allowed date conficed by next available
        DateTime availableDateTime = getAllowedDateTime(new DateTime(System.currentTimeMillis()));

        // get next available item
        int hour = availableDateTime.getHourOfDay();
        // The minute of the earliest allowed moment, used below to round up to a quarter hour.
        int minute = availableDateTime.getMinuteOfHour();
        // Example with the defaults (7 to 21, 3600 s) at 14:20 local time: the earliest moment is
        // 15:20, which is PM, with 12-hour value 3 at index 2, minuteIndex ceil(20 / 15) = 2
        // ("30") and amPMIndex 1. maxHour 21 gives maxHourIndex 8 in PM, so there is no rollover
        // and the row shows "Today, 3:30 PM". Before 7:00 the hour jumps to minHour with minute 0.
        if (hour < minHour) {
          hour = minHour;
          minute = 0;
        }

        String amPM;
        if (hour >= 12) {
          amPM = "PM";
        } else {
          amPM = "AM";
        }

        // Converting to 12h display clock
        hour = hour % 12;
        hour = (hour == 0) ? 12 : hour;

        // get closest index for each item
        int hourIndex = getIndexOfArrayObject(hour, hourChoices);
        // Rounds the minute up to the next quarter: 20 gives 2 ("30") and 0 gives 0; minutes of 45
        // or more are handled by the bump below.
        int minuteIndex = (int) Math.ceil(minute / 15f);
        int amPMIndex = (amPM.equals("AM")) ? 0 : 1;

        // We do the above process to calculate the max index for each item
        int maxHourAdjusted = (maxHour >= 12) ? 12 : 0;
        // maxHour goes through the same 12-hour mapping; for example 21 becomes 9, so maxHourIndex
        // is the index of "9" and maxAMPMIndex is 1.
        int maxHourDisplay = maxHour % 12;
        maxHourDisplay = (maxHourDisplay == 0) ? 12 : maxHourDisplay;
        int maxHourIndex = getIndexOfArrayObject(maxHourDisplay, hourChoices);
        int maxAMPMIndex = (maxHourAdjusted == 0) ? 0 : 1;

        // check if this is today
        if (maxAMPMIndex == amPMIndex && hour != 12) {
          // check if we need to reset back to min hour
          if ((hourIndex == maxHourIndex && minute != 0) || maxHourIndex < hourIndex) {

            // The earliest slot is past the last one today. For example, 21:30 with maxHour 21 has
            // hourIndex equal to maxHourIndex and a non-zero minute, so the time jumps to
            // minHour:00 tomorrow. The hour != 12 test above uses the 12-hour value.
            hour = minHour;
            amPM = (hour < 12) ? "AM" : "PM";

            hour %= 12;
            hour = (hour == 0) ? 12 : hour;

            // reset back to defaults
            minute = 0;
            minuteIndex = 0;
            hourIndex = getIndexOfArrayObject(hour, hourChoices);
            amPMIndex = (amPM.equals("AM")) ? 0 : 1;
            // reset day to tomorrow
            this.daySpinnerSelectedIndex = getIndexOfArrayObject("Tomorrow", dayChoices);
          }
        }

        // check if we need to bump up
        if (minute >= 45) {
          // A minute of 45 or more moves to the next hour at ":00"; the hour wraps from "12" back
          // to "1", and 11 flips AM/PM, moving to tomorrow when it was PM.
          hourIndex += 1;
          hourIndex = (hourIndex == hourChoices.length) ? getIndexOfArrayObject(1, hourChoices) : hourIndex;

          // 11:45 rolls over to the other half of the day
          if (hour == 11) {
            if (!amPM.equals("AM")) {
              this.daySpinnerSelectedIndex = getIndexOfArrayObject("Tomorrow", dayChoices);
            }
            amPMIndex = (amPM.equals("AM")) ? 1 : 0;
          }

          minuteIndex = 0;
        }

        // Saved so showDatePicker and refreshDateDisplayText start from this slot.
        this.hourSpinnerSelectedIndex = hourIndex;
        this.minuteSpinnerSelectedIndex = minuteIndex;
        this.amPmSpinnerSelectedIndex = amPMIndex;

        refreshDateDisplayText();
      }
    } else {
      // A stored ASAP value leaves the saved indices as they are and only rebuilds the display.
      if (this.initialValue.equals("As soon as possible")) {
        refreshDateDisplayText();
        return;
      }

      try {

        // Parses the raw date, then converts it to the controller's zone; an id that DateTimeZone
        // rejects falls back to the device default zone.
        DateTime dateEntered = Misc.dateFromRawFormat(this.initialValue);
        DateTimeZone timezone;
        String timezoneString = controller.getTimeZone();
        try {
          timezone = DateTimeZone.forID(timezoneString);
        } catch (Exception e) {
          timezone = DateTimeZone.getDefault();
        }
        dateEntered = dateEntered.withZone(timezone);

        // current time
        long currentTime = System.currentTimeMillis();
        DateTime currentDate = new DateTime(currentTime);
        // The day index is the day-of-year difference, 0 for today and 1 for tomorrow, plus one
        // when ASAP is in front.
        int dayIndex = dateEntered.getDayOfYear() - currentDate.getDayOfYear();
        dayIndex = (hasNextAvailable) ? dayIndex + 1 : dayIndex;

        // get minutes
        int minuteIndex = getIndexOfArrayObject("00", minuteChoices);
        // Non-zero minutes are looked up by numeric value, so 30 finds "30"; zero uses the string
        // lookup of "00".
        if (dateEntered.getMinuteOfHour() != 0) {
          minuteIndex = getIndexOfArrayObject(dateEntered.getMinuteOfHour(), minuteChoices);
        }

        // Get AM/PM
        int hourDisplay = dateEntered.getHourOfDay();
        String amPmString = (hourDisplay < 12) ? "AM" : "PM";

        // Display and get index
        hourDisplay %= 12;
        hourDisplay = (hourDisplay == 0) ? 12 : hourDisplay;
        // Hour and AM/PM are looked up by value in the current arrays, so the leading blank in
        // ASAP mode is already counted in these positions.
        int hourIndex = getIndexOfArrayObject(hourDisplay, hourChoices);
        int amPmIndex = getIndexOfArrayObject(amPmString, amPmChoices);

        this.daySpinnerSelectedIndex = dayIndex;
        this.hourSpinnerSelectedIndex = hourIndex;
        this.minuteSpinnerSelectedIndex = minuteIndex;
        this.amPmSpinnerSelectedIndex = amPmIndex;
      } catch (Exception exc) {
      }
      // A parse failure leaves the saved indices as they were, and the display is rebuilt either
      // way.
      refreshDateDisplayText();
    }
  }

  // adjust the dateTime to meet with our "next available" allowances
  private DateTime getAllowedDateTime(DateTime currentDT) {
    // Converts to the controller's zone when it resolves, then adds timeInterval seconds,
    // truncated to int; for example, 14:20 plus 3600 gives 15:20, the earliest selectable moment.
    String timezoneString = controller.getTimeZone();
    if (timezoneString != null) {
      DateTimeZone timezone = null;
      try {
        timezone = DateTimeZone.forID(timezoneString);
      } catch (Exception exc) {
      }
      if (timezone != null) {
        currentDT = currentDT.withZone(timezone);
      }
    }
    DateTime result = currentDT.plusSeconds((int) timeInterval);
    return result;
  }

  // Compares new date, and adjust scroll to minimum allowed date
  private void dateWasSelected() {

    // reset time to default values if "ASAP" is selected
    if (this.hasNextAvailable && daySpinner.getValue() == 0) {

      // ASAP carries no time, so each time wheel returns to its blank first entry. This path needs
      // all four wheels, which exist only after showDatePicker.
      if (hourSpinner.getValue() != 0) {
        hourSpinner.setPosition(0);
      }
      if (minuteSpinner.getValue() != 0) {
        minuteSpinner.setPosition(0);
      }
      if (amPmSpinner.getValue() != 0) {
        amPmSpinner.setPosition(0);
      }

    } else {
      // Otherwise the method computes the earliest allowed hour and minute for the chosen day and
      // the minimum wheel positions, then pushes any wheel that sits before its minimum forward.
      int hour;
      int minute;
      int minDayIndex;

      // check if have ToDay selected
      if ((this.hasNextAvailable && (daySpinner.getValue() == 1)) || (!this.hasNextAvailable && daySpinner.getValue() == 0)) {

        // get next available item for TODAY
        DateTime currentDateTime = new DateTime(System.currentTimeMillis());
        // For today the earliest slot is now plus the interval, raised to minHour:00 when it falls
        // earlier.
        DateTime availableDateTime = getAllowedDateTime(currentDateTime);

        hour = availableDateTime.getHourOfDay();
        minute = availableDateTime.getMinuteOfHour();
        if (hour < minHour) {
          hour = minHour;
          minute = 0;
        }

        // the first allowed time has already moved into tomorrow
        if (availableDateTime.getDayOfWeek() != currentDateTime.getDayOfWeek()) {
          // Once the interval has carried the earliest moment into another day, Today is no longer
          // selectable and the day wheel's minimum becomes Tomorrow.
          minDayIndex = getIndexOfArrayObject("Tomorrow", dayChoices);
        } else {
          minDayIndex = 0;
        }

      } else {
        // Tomorrow starts at the min hour
        if ((this.hasNextAvailable && (daySpinner.getValue() == 2)) || (!this.hasNextAvailable && daySpinner.getValue() == 1)) {
          // Tomorrow starts at minHour:00 with no day minimum.
          hour = minHour;
          minDayIndex = 0;
        } else {
          minDayIndex = 0;
          hour = 0;
        }
        minute = 0;
      }

      String amPM;
      if (hour >= 12) {
        amPM = "PM";
      } else {
        amPM = "AM";
      }

      // Converting to 12h display clock
      int hourDisplay = hour % 12;
      hourDisplay = (hourDisplay == 0) ? 12 : hourDisplay;

      // get closest index for each item
      int hourIndex = getIndexOfArrayObject(hourDisplay, hourChoices);
      // The same quarter-hour rounding as setInitialValue. minuteIndex and amPMIndex here are raw
      // positions without the ASAP shift, while hourIndex already includes it.
      int minuteIndex = (int) Math.ceil(minute / 15f);
      int amPMIndex = (amPM.equals("AM")) ? 0 : 1;

      // We do the above process to calculate the max index for each item
      String maxAmPM = (maxHour >= 12) ? "PM" : "AM";
      // maxHour in 12-hour form, for example 21 gives "9" in the PM half.
      int maxHourDisplay = maxHour % 12;
      int maxHourIndex = getIndexOfArrayObject((maxHourDisplay == 0) ? 12 : maxHourDisplay, hourChoices);

      // AM/PM wheel position of the max hour, shifted by one for the blank "asap" entry
      int maxAMPMIndex = ((maxAmPM.equals("AM")) ? 0 : 1) + ((this.hasNextAvailable) ? 1 : 0);

      // bump up minute/hour if above conditions hold
      if (minute >= 45) {
        // Rounds up past 45 minutes. At an 11 display hour this crosses noon (AM becomes 12 PM) or
        // midnight (PM moves the day wheel to tomorrow at minHour), and the hour index, AM/PM and
        // minute are recomputed for that new hour.
        hourIndex += 1;
        hourIndex = (hourIndex == hourChoices.length) ? getIndexOfArrayObject(1, hourChoices) : hourIndex;

        if (hourDisplay == 11) {
          if (amPM.equals("AM")) {
            amPM = "PM";
            hour = 12;
          } else {
            daySpinner.setPosition(getIndexOfArrayObject("Tomorrow", dayChoices));
            hour = minHour;
            if (hour > 0) {
              amPM = "AM";
            } else {
              amPM = "AM";
              hour = 0;
            }
          }

          hourDisplay = hour % 12;
          hourDisplay = (hourDisplay == 0) ? 12 : hourDisplay;

          // get closest index for each item
          hourIndex = getIndexOfArrayObject(hourDisplay, hourChoices);
          minuteIndex = (int) Math.ceil(0 / 15f);
          amPMIndex = (amPM.equals("AM")) ? 0 : 1;
          minute = 0;
        } else {
          minuteIndex = 0;
        }
      }

      // 1 when blanks occupy the first wheel entries, otherwise 0; it is added to raw minute and
      // AM/PM positions.
      int asapOffset = (this.hasNextAvailable) ? 1 : 0;

      // PM is selected while the first allowed time is in the AM: every hour is allowed
      if (amPmSpinner.getValue() == ((asapOffset != 0) ? 2 : 1) && amPMIndex == 0) {
        // The PM wheel is chosen while the earliest slot is in the AM, so every PM time is
        // allowed: the hour minimum resets to the first real hour entry and the minute minimum to
        // the first real minute.
        hourIndex = asapOffset;
        minuteIndex = 0;
      }

      // Noon and midnight are special because "12" is the last hour entry yet the first hour of
      // its half-day; these branches relax the hour and minute minimums. The tests on zero
      // positions skip them while every wheel still sits on its blank in ASAP mode.
      if (hourDisplay == 12) {
        if (hourSpinner.getValue() != 0 || minuteSpinner.getValue() != 0 || amPmSpinner.getValue() != 0 || !this.hasNextAvailable) {
          if (hour == 0) {
            if (amPmSpinner.getValue() != getIndexOfArrayObject("PM", amPmChoices)) {
              hourIndex = (this.hasNextAvailable) ? 1 : 0;
            }
          } else if (hour == 12 && amPmSpinner.getValue() != getIndexOfArrayObject("AM", amPmChoices)) {
            hourIndex = (this.hasNextAvailable) ? 1 : 0;
          }
        }
        if (hourSpinner.getValue() != getIndexOfArrayObject(12, hourChoices)
            && (hourSpinner.getValue() != 0 || minuteSpinner.getValue() != 0 || amPmSpinner.getValue() != 0 || !this.hasNextAvailable)
            && (!amPM.equals("PM") || amPmSpinner.getValue() != getIndexOfArrayObject("AM", amPmChoices))) {
          minuteIndex = 0;
        }
      } else if (hourSpinner.getValue() > hourIndex) {
        // a later hour is selected, so every minute is allowed
        minuteIndex = 0;
      }

      // Minimum wheel positions, shifted by one for the blank "asap" entry
      int minMinuteIndex = minuteIndex + asapOffset;
      // Turns the raw minimums into wheel positions. For example, an earliest slot of 3:30 PM in
      // ASAP mode gives minuteIndex 2, so position 3 ("30" after the blank), and amPMIndex 1, so
      // position 2 ("PM").
      int minAMPMIndex = amPMIndex + asapOffset;

      // If we exceeded max hour for today, move to tomorrow @ min hour
      if (maxAMPMIndex == minAMPMIndex && hourDisplay != 12
          && ((hourIndex == maxHourIndex && minute != 0) || maxHourIndex < hourIndex)) {

        // Same test as in setInitialValue: when the earliest slot lies past maxHour in the same
        // half-day, all wheels jump to tomorrow at minHour:00 and the method returns after
        // refreshing. The hour position comes from a value lookup and already counts the blank,
        // while the AM/PM position adds asapOffset.
        String minAmPM = (minHour < 12) ? "AM" : "PM";
        int minHourDisplay = minHour % 12;
        minHourDisplay = (minHourDisplay == 0) ? 12 : minHourDisplay;

        // reset day to tomorrow
        daySpinner.setPosition(getIndexOfArrayObject("Tomorrow", dayChoices));
        int minHourIndex = getIndexOfArrayObject(minHourDisplay, hourChoices);
        int minHourAMPMIndex = (minAmPM.equals("AM")) ? 0 : 1;
        hourSpinner.setPosition(minHourIndex);
        minuteSpinner.setPosition(asapOffset + 0);
        amPmSpinner.setPosition(minHourAMPMIndex + asapOffset);
        refreshDateDisplayText();
        return;
      }

      // going backwards .. move up to proper bounds
      if (hourSpinner.getValue() < hourIndex) {
        // An hour earlier than allowed jumps to the minimum hour, with the minute on its first
        // real entry.
        hourSpinner.setPosition(hourIndex);
        minuteSpinner.setPosition(asapOffset);

        // We are on an hour alt period (ie AM -> PM, PM -> AM)
      } else if (hourSpinner.getValue() == hourChoices.length - 1) {

        // The last hour entry ("12") is selected. From an AM earliest slot, an AM wheel is moved
        // to PM; from a PM earliest slot other than a 12 PM one, the hour wheel is pulled back to
        // maxHour.
        if (amPM.equals("AM")) {
          if ((hour != 0 || minute >= 45) && amPmSpinner.getValue() == getIndexOfArrayObject("AM", amPmChoices)) {
            amPmSpinner.setPosition(getIndexOfArrayObject("PM", amPmChoices));
          }

        } else if (amPM.equals("PM") && (hour != 12 || minute >= 45)) {
          hourSpinner.setPosition(maxHourIndex);
          minuteSpinner.setPosition(asapOffset);
        }

      } else if (hourSpinner.getValue() >= maxHourIndex && amPmSpinner.getValue() == maxAMPMIndex) {
        // we are past the last hour .. set to max hour selection now
        hourSpinner.setPosition(maxHourIndex);
        minuteSpinner.setPosition(asapOffset);
      }

      // Edge case adjustments, we reset the scrolling wheels if we hit them
      if (minuteSpinner.getValue() < minMinuteIndex) {
        // Final clamps keep each wheel at or after its minimum; the day clamp holds Tomorrow once
        // today has no slot left.
        minuteSpinner.setPosition(minMinuteIndex);
      }
      if (amPmSpinner.getValue() < minAMPMIndex) {
        amPmSpinner.setPosition(minAMPMIndex);
      }
      if (daySpinner.getValue() < minDayIndex) {
        daySpinner.setPosition(minDayIndex);
      }
    }

    // Every path ends by rebuilding the stored text from the wheels, so the row reflects whatever
    // the clamps left.
    refreshDateDisplayText();
  }

  /**
   * Matches numerically through Misc.parseInt, so 0 matches "00" and 9 matches "9"; returns the
   * first matching index or -1.
   */
  private int getIndexOfArrayObject(int object, String[] ary) {

    for (int i = 0; i < ary.length; i++) {
      if (Misc.parseInt(ary[i]) == object) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Exact string match, skipping null entries; returns the first match or -1.
   */
  private int getIndexOfArrayObject(String object, String[] ary) {

    for (int i = 0; i < ary.length; i++) {
      if (ary[i] != null) {
        if (ary[i].equals(object)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Shared by the day-and-time text, the status box and the dropdown container. Date-picker rows
   * open the dialog. Each other view it is attached to belongs to a dropdown row, so dropDown
   * exists on that path.
   */
  private View.OnClickListener fieldClicker = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Logger.TDLogD(this, "Field clicked " + field.name);

      if (field.params.contains("TDFieldOptionDatePicker")) {
        showDatePicker();
      } else {
        dropDown.performClick();
      }
    }
  };

  /**
   * Creates a new dialog and new wheels on each call and replaces the wheel fields, so
   * refreshDateDisplayText keeps reading the newest dialog's wheels even after it closes.
   */
  private void showDatePicker() {
    final Dialog dialog = new Dialog(mainAct, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    dialog.setContentView(R.layout.gardafen_time_picker);
    // Accessibility focus moves to the title 500 ms after the dialog shows and back to the form
    // 500 ms after it is dismissed.
    dialog.setOnShowListener(d -> {
      getHandler().postDelayed(new Runnable() {

        @Override
        public void run() {
          View view = dialog.findViewById(R.id.datepicker_title);
          view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
      }, 500);

    });
    dialog.setOnDismissListener(d -> {
      getHandler().postDelayed(new Runnable() {

        @Override
        public void run() {
          controller.focusBestAccessibilityView();
        }
      }, 500);
    });

    dialog.show();

    datePickerOkButton = (TextView) dialog.findViewById(R.id.dialog_ok);
    // OK only dismisses; each wheel change has already been applied through dateWasSelected.
    datePickerOkButton.setOnClickListener(v -> dialog.dismiss());

    datePickerTitle = (TextView) dialog.findViewById(R.id.datepicker_title);
    datePickerTitle.setText(instructionString);

    daySpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_day);
    Misc.setNumberPickerDividerColor(daySpinner, 0xFFE5E5E5);
    // Range runs 0 to length - 1 over the raw choices, while the displayed labels are the
    // localized strings at the same indices.
    daySpinner.setMinValue(0);
    daySpinner.setDisplayedValues(dayChoicesLabels);
    daySpinner.setMaxValue(dayChoices.length - 1);
    daySpinner.setWrapSelectorWheel(false);

    // Block the inline text editor of the picker
    daySpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    // Each wheel change reruns the clamping in dateWasSelected, which can move the other wheels.
    daySpinner.setOnNumberPickerActionListener(() -> dateWasSelected());

    // Restores the saved position; -1 leaves the wheel at 0.
    if (this.daySpinnerSelectedIndex != -1) {
      daySpinner.setPosition(this.daySpinnerSelectedIndex);
    }

    //hour picker
    hourSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_hour);
    Misc.setNumberPickerDividerColor(hourSpinner, 0xFFE5E5E5);
    hourSpinner.setMinValue(0);
    hourSpinner.setMaxValue(hourChoices.length - 1);
    hourSpinner.setDisplayedValues(hourChoices);
    hourSpinner.setWrapSelectorWheel(false);

    hourSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    hourSpinner.setOnNumberPickerActionListener(() -> dateWasSelected());

    if (this.hourSpinnerSelectedIndex != -1) {
      hourSpinner.setPosition(this.hourSpinnerSelectedIndex);
    }

    minuteSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_minute);
    Misc.setNumberPickerDividerColor(minuteSpinner, 0xFFE5E5E5);
    minuteSpinner.setMinValue(0);
    minuteSpinner.setMaxValue(minuteChoices.length - 1);
    minuteSpinner.setDisplayedValues(minuteChoices);
    minuteSpinner.setWrapSelectorWheel(false);

    // Block the inline text editor of the picker
    minuteSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    minuteSpinner.setOnNumberPickerActionListener(() -> dateWasSelected());

    if (this.minuteSpinnerSelectedIndex != -1) {
      minuteSpinner.setPosition(this.minuteSpinnerSelectedIndex);
    }

    amPmSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_amPm);
    Misc.setNumberPickerDividerColor(amPmSpinner, 0xFFE5E5E5);
    amPmSpinner.setMinValue(0);
    amPmSpinner.setMaxValue(amPmChoices.length - 1);
    amPmSpinner.setDisplayedValues(amPmChoicesLabels);
    amPmSpinner.setWrapSelectorWheel(false);

    // Block the inline text editor of the picker
    amPmSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    amPmSpinner.setOnNumberPickerActionListener(() -> dateWasSelected());

    if (this.amPmSpinnerSelectedIndex != -1) {
      amPmSpinner.setPosition(this.amPmSpinnerSelectedIndex);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    // Only under a RelativeLayout parent, where weights do not apply, is the width computed from
    // the parent. margin is 1.5 times a resource margin; with a 900 px parent and a 24 px margin,
    // a third gets 276 px, two thirds get 576 px (900 / 1.5 = 600) and a half gets 426 px.
    super.onLayout(changed, left, top, right, bottom);

    if (getParent() != null && getLayoutParams() != null && getLayoutParams() instanceof RelativeLayout.LayoutParams && field != null) {

      // Get entire parent container width
      int parentWidth = ((View) getParent()).getWidth();

      // Cells of FormCellWithCheckMultiple use the inner side margin; other parents use the
      // general horizontal margin.
      int margin = Math.round(
          (this.getParent() instanceof FormCellWithCheckMultiple
              ? mainAct.pixDimen(R.dimen.gardafen_cell_inner_side_margin)
              : mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin)) * 1.5f);

      if (field.params.contains("TDFieldOptionThirdSize")) {
        int newWidth = Math.round(parentWidth / 3f) - margin;

        if (newWidth != width) { // changed
          getLayoutParams().width = newWidth;
          width = newWidth;
        }

      } else if (field.params.contains("TDFieldOptionTwoThirdsSize")) {
        int newWidth = Math.round(parentWidth / 1.5f) - margin;

        if (newWidth != width) { // changed
          getLayoutParams().width = newWidth;
          width = newWidth;
        }

      } else if (field.params.contains("TDFieldOptionHalfSize")) {
        int newWidth = Math.round(parentWidth / 2f) - margin;

        if (newWidth != width) { // changed
          getLayoutParams().width = newWidth;
          width = newWidth;
        }
      }
    }
  }

  // The dropdown selector
  private void setDropdownSelector(LinearLayout container) {

    // Swap out the options
    boolean hasSelectedOption = false;
    // Collects the display texts; if several options are flagged selected, the last one becomes
    // the chosen option and the stored text.
    for (int i = 0; i < field.options.size(); i++) {
      FieldOption fieldOption = field.options.get(i);
      dropDownItems.add(fieldOption.text);

      if (fieldOption.selected) {
        this.selectedOption = i;
        this.setText(fieldOption.text);
        hasSelectedOption = true;
      }
    }

    // If there is only one field option it is the only option
    if (field.options.size() == 1) {
      // A single option with non-empty text is chosen even when not flagged. With two or more
      // options and none flagged, the first is chosen, so a blank first option leaves the text
      // empty.
      FieldOption fieldOption = field.options.get(0);
      if (!fieldOption.text.isEmpty()) {
        this.selectedOption = 0;
        this.setText(fieldOption.text);
      }
      // Else the button has a default which is the first option
    } else if (field.options.size() > 1 && !hasSelectedOption) {
      this.selectedOption = 0;
      this.setText(field.options.get(0).text);
    }

    // Create Drop Down
    dropDown = new ObservableSpinner(mainAct, Spinner.MODE_DROPDOWN, field);

    // On API 26 and up, autofill is turned off and the default focus highlight is removed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      dropDown.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
      dropDown.setDefaultFocusHighlightEnabled(false);
    }

    // Set background color to white if the field has params: "TDFieldOptionLocked"
    if (field.params.contains("TDFieldOptionLocked")) {
      dropDown.setBackgroundColor(Color.WHITE);
    } else {
      dropDown.setBackgroundColor(Color.TRANSPARENT);
    }
    // Clicking the container opens the dropdown
    setOnClickListener(fieldClicker);

    // Opening highlights the row, swaps a visible error dot back to the arrow, hides the keyboard
    // and announces the dropdown. Closing clears the highlight in touch mode, where keyboard focus
    // would otherwise keep it, and announces the result 100 ms later.
    dropDown.setSpinnerEventsListener(new ObservableSpinner.OnSpinnerEventsListener() {

      @Override
      public void onSpinnerOpened() {
        setHighlighted(true);

        // Switch error icon if opened
        if (errorView.getVisibility() == View.VISIBLE) {
          errorView.setVisibility(View.GONE);
          downArrow.setVisibility(VISIBLE);
        }
        Misc.hideSoftKeyboard(mainAct);

        // For accesibility announcement
        dropDown.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        dropDown.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Dropdown Open"));

      }

      @Override
      public void onSpinnerClosed() {

        if (dropDown.isInTouchMode()) {
          setHighlighted(false);
        }

        mainAct.getHandler().postDelayed(new Runnable() {

          @Override
          public void run() {
            if (!text.isEmpty()) {
              dropDown.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Option selected.") + " " + ApiInstance.activityHelper.getLocalizedString("Dropdown Closed."));
            } else {
              dropDown.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Nothing selected.") + " " + ApiInstance.activityHelper.getLocalizedString("Dropdown Closed."));
            }
          }
        }, 100);
      }
    });

    // Losing focus always clears the highlight; gaining focus highlights only outside touch mode,
    // that is, during keyboard or accessibility navigation.
    dropDown.setOnFocusChangeListener((v, hasFocus) -> {
      Misc.hideSoftKeyboard(mainAct);

      if (!hasFocus) {
        setHighlighted(false);
      } else if (!v.isInTouchMode()) {
        setHighlighted(true);
      }
    });

    // Set the dropdown selector to fill the container
    LayoutParams layoutParams = new LayoutParams(0,
        LayoutParams.MATCH_PARENT);
    layoutParams.weight = 1.0f;
    dropDown.setLayoutParams(layoutParams);

    // Set the options for the dropdown selector
    ArrayAdapter<String> adapter = new DropDownAdapter(mainAct, R.layout.gardafen_spinner_item, dropDownItems);
    // The adapter wraps the dropDownItems list object itself; DropDownAdapter disables entries
    // with empty text.
    adapter.setDropDownViewResource(R.layout.gardafen_spinner_dropdown_item);
    dropDown.setAdapter(adapter);

    // The initial selection is applied before the item listener is attached below.
    if (this.selectedOption != -1) {
      dropDown.setSelection(this.selectedOption);
    }

    if (field.options.size() > 0) {
      dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        // This is the callback to any change in drop down selection
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // selectedOption is updated first, so getFieldValue already returns the new option while
          // the listeners below run.
          selectedOption = position;

          String text = dropDownItems.get(position);
          setTextValue(text);
          // An empty entry gets a spoken "No option selected" description.
          if (TextUtils.isEmpty(text)) {
            view.setContentDescription(ApiInstance.activityHelper.getLocalizedString("No option selected"));
          }

          if (dropDownSelectedListener != null) {
            dropDownSelectedListener.onItemSelected(position);
          }

          if (controller != null) {
            controller.dropDownItemSelected(thisFormTextFieldContainer, text, position);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
          // Not used
        }
      });
    }

    // Locked dropdowns are disabled; their arrow was already made invisible by setDownArrow.
    if (field.params.contains("TDFieldOptionLocked")) {
      dropDown.setEnabled(false);
    }

    // Add to the passed in container
    container.addView(dropDown);

    if (labelView != null) {
      labelView.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    if (dropDown != null) {
      dropDown.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    // For two specific field names, the container's click replaces fieldClicker and opens the
    // dropdown only while TalkBack is on.
    if (field.name.equalsIgnoreCase("alternative_to_gardafen") || field.name.equalsIgnoreCase("caseType")) {
      setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ApiInstance.isTalkbackEnabled()) {
            dropDown.performClick();
          }
        }
      });
    }
  }

  /**
   * True only when an input view exists and the field is neither ignored nor locked; date-picker
   * rows have none of the three input views, so they report false.
   */
  public boolean isEditable() {
    if ((dropDown != null || editTextView != null || autoCompleteEditTextView != null) &&
        field != null &&
        !field.params.contains("TDFieldOptionIgnore") &&
        !field.params.contains("TDFieldOptionLocked")) {
      return true;
    }
    return false;
  }

  /**
   * Array adapter that disables blank entries and gives a blank first entry a spoken description.
   */
  private static class DropDownAdapter extends ArrayAdapter<String> {
    DropDownAdapter(@NonNull Context context, int resource, @NonNull ArrayList<String> objects) {
      super(context, resource, objects);
    }

    @Override
    public View getDropDownView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
      View v = super.getDropDownView(position, convertView, parent);

      if (position == 0 && v instanceof TextView && TextUtils.isEmpty(((TextView) v).getText())) {
        v.setContentDescription(ApiInstance.activityHelper.getLocalizedString("No option selected"));
      }

      return v;
    }

    @Override
    public boolean isEnabled(int position) {
      // Blank rows cannot be picked from the popup list.
      return (!TextUtils.isEmpty(getItem(position)));
    }
  }

  /**
   * Builds the title label with helper text matched to the field's format; rounded rows get no
   * bottom padding and their own top and left margins.
   */
  private void setLabelView() {

    labelView = new FormTextLabelTextView(mainAct);
    labelView.setText(field.title);

    int bottomPadding;
    if (field.params.contains("TDFieldOptionRoundCorners")) {
      bottomPadding = 0;
    } else {
      bottomPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_padding);
    }

    labelView.setPadding(0, 0, 0, bottomPadding);

    // The date-of-birth helper follows day/month order. The US phone helper is a mask whose spans
    // 1–4, 6–9 and 10–14 color the three digit groups of "(000) 000-0000" with
    // textFieldBackgroundColor, while the brackets, space and dash keep the label's text color.
    if (field.params.contains("TDFieldOptionDateOfBirth")) {
      if (field.params.contains("TDFieldOptionInternationalFormat")) {
        labelView.setHelperText(ApiInstance.activityHelper.getLocalizedString("DD/MM/YYYY"));
      } else {
        labelView.setHelperText(ApiInstance.activityHelper.getLocalizedString("MM/DD/YYYY"));
      }
    } else if (field.params.contains("TDFieldOptionPhoneNumber") && !field.params.contains("TDFieldOptionPhoneInternationalFormat")) {
      SpannableStringBuilder helperText = new SpannableStringBuilder("(000) 000-0000");
      helperText.setSpan(new ForegroundColorSpan(textFieldBackgroundColor), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      helperText.setSpan(new ForegroundColorSpan(textFieldBackgroundColor), 6, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      helperText.setSpan(new ForegroundColorSpan(textFieldBackgroundColor), 10, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      labelView.setHelperText(helperText);
    } else if (field.params.contains("TDFieldOptionMonth")) {
      labelView.setHelperText("MM");
    } else if (field.params.contains("TDFieldOptionYear")) {
      labelView.setHelperText("YYYY");
    } else {
      labelView.setHelperText(field.placeholder);
    }
    labelView.setTextColor(Color.BLACK);
    addView(labelView);
    setLabelFor(labelView.getId());

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    if (field.params.contains("TDFieldOptionRoundCorners")) {
      lp.topMargin = Math.round(12 * density);
      lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    }
    labelView.setLayoutParams(lp);
  }

  /**
   * Full-width line of the separator dimension in the border color; setInEditMode, setHighlighted,
   * setErrorStatus and resetEditTextView recolor it.
   */
  private View getSeparatorView(Context c) {
    View v = new View(c);
    v.setBackgroundColor(getResources().getColor(R.color.text_field_border));
    int height = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
    v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    return v;
  }

  /**
   * Creates the plain editor, loads field.text into it, applies keyboard type, padding and
   * listeners by params, then adds it to the strip.
   */
  private void setEditTextView(LinearLayout container, FrameLayout statusContainer) {

    editTextView = new FormTextFieldEditText(mainAct, controller, this);

    if (labelView != null) {
      labelView.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    // Picker variants take no keyboard input.
    if (field.params.contains("TDFieldOptionCalendarPicker") || field.params.contains("TDFieldOptionTimePicker")) {

      // no text input for picker fields
      editTextView.setInputType(InputType.TYPE_NULL);

      // Otherwise the keyboard comes up
      editTextView.setMovementMethod(null);
      // super.setFocusable bypasses this class's override, so only the container becomes
      // unfocusable while the editor keeps its own setting.
      super.setFocusable(false);

    }

    editTextView.setCursorVisible(false);
    editTextView.setSingleLine(true);

    if (field.params.contains("TDFieldOptionRoundCorners") || field.params.contains("TDFieldOptionLocked")) {
      editTextView.setBackgroundColor(Color.WHITE);
    } else {
      editTextView.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }

    // The editor shows a transformed copy, uppercased or with a zip hyphen ("123456789" shows as
    // "12345-6789"), while setText below stores field.text unchanged.
    String text = field.text;
    if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
      text = text.toUpperCase();
    } else if (field.params.contains("TDFieldOptionZipCode")) {
      if (text.length() == 9) {
        text = text.substring(0, 5) + "-" + text.substring(5);
      }
    }
    editTextView.setText(text);
    editTextView.setSelection(TextUtils.isEmpty(text) ? 0 : text.length());

    // setInputType replaces the whole value, so a format param below overrides this no-suggestions
    // setting.
    if (field.params.contains("TDFieldOptionAutoCorrectNone")) {
      editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    setText(field.text);

    // setting margins
    LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);

    layoutParams.weight = 1.0f;
    editTextView.setLayoutParams(layoutParams);
    int paddingEnd = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding);
    int paddingStart = field.params.contains("TDFieldOptionRoundCorners") ? Math.round(2 * density) : paddingEnd;
    editTextView.setPadding(paddingStart, 0, paddingEnd, 0);

    // Locked editors are disabled and get no watcher or focus listeners, so their text stays as
    // loaded.
    if (isLocked) {
      editTextView.setEnabled(false);
    } else {
      editTextView.addTextChangedListener(textWatcher);
      editTextViewTextWatcher = textWatcher;
      // Locked rows report the touch as not consumed. Otherwise super refers to the container's
      // LinearLayout.onTouchEvent, since this is a lambda, and on finger up with focus the row
      // enters edit mode.
      editTextView.setOnTouchListener((view, motionEvent) -> {
        if (field != null && field.params.contains("TDFieldOptionLocked")) {
          return false;
        }
        boolean result = super.onTouchEvent(motionEvent);

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          if (editTextView.hasFocus()) {
            setInEditMode();
          }
        }

        return result;
      });

      // Deactivation and focus loss restore the passive styling and run an immediate server check
      // when the value changed since the last one.
      editTextView.setOnDeactivatedListener(() -> {
        resetEditTextView();
        if (hasAsyncValidation()) {
          validateFieldIfNeeded();
        }
      });

      editTextView.setOnFocusChangeListener((view, hasFocus) -> {
        if (!hasFocus) {
          resetEditTextView();
          if (hasAsyncValidation()) {
            validateFieldIfNeeded();
          }

        } else {
          setInEditMode();
        }
      });
      // The first matching param chooses the keyboard type; the credit-card param also adds the
      // card-logo icon.
      if (field.params.contains("TDFieldOptionDateOfBirth")) {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (field.params.contains("TDFieldOptionPassword")) {
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      } else if (field.params.contains("TDFieldOptionEmail")) {
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      } else if (field.params.contains("TDFieldOptionPhoneNumber")) {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (field.params.contains("TDFieldOptionZipCode")) {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (field.params.contains("TDFieldOptionMonth")) {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (field.params.contains("TDFieldOptionYear")) {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (field.params.contains("TDFieldOptionCreditCard")) {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        setCreditCardView();
      } else if (field.params.contains("TDFieldOptionNumber")) {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (field.params.contains("TDFieldOptionCapitalizeWords")) {
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
      }
    }

    container.addView(editTextView);

    // The container is hidden from accessibility so the editor is the element that gets focus.
    setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);
    editTextView.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * Entry point for server checks from the debounce, focus loss and construction.
   */
  private void validateFieldIfNeeded() {
    // Based on the parameter we need to do an Async check to see if the field is valid
    String value = getFieldValue();

    // Skips empty values and the value already sent; setText clears asyncValidationValue, so any
    // edit re-enables a check.
    if (value == null || value.isEmpty() || asyncValidationValue.equals(value)) { // already checked or empty value
      return;
    }
    validateFieldAsync(value);
  }

  /**
   * False when there is no field.
   */
  public boolean hasAsyncValidation() {
    return field != null && field.params.contains("TDFieldOptionAsyncValidation");
  }

  /**
   * Posts the field value to the validation endpoint on a new thread and applies the reply on the
   * main thread, ignoring stale replies.
   */
  private void validateFieldAsync(final String value) {
    iconDone.setVisibility(GONE);
    startLoading();
    // The call id ties the reply to this request; a newer call or an edit makes the reply stale.
    final long callId = ++asyncValidationCount;

    if (asyncValidationListener != null) {
      asyncValidationListener.onValidationStarted(callId, value);
    }

    // Run in a thread
    new Thread(new Runnable() {

      @Override
      public void run() {
        // Generate Parameters
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The request body holds the field name, value and type, the screen name when present, the
        // logged-in member id, the controller request's member id, and the entries of action data.
        params.put("field_name", field.name);
        params.put("value", value);
        params.put("type", field.type);
        Screen screen = field.screen;
        if (screen != null) {
          params.put("screen_name", screen.name);
        }
        User currentUser = ApiInstance.currentUser;

        if (currentUser != null) {
          params.put("logged_in_member_id", currentUser.getMemberID());
        }
        if (controller != null && controller.urlRequest.params.containsKey("member_id")) {
          params.put("member_id", controller.urlRequest.params.get("member_id"));
        }

        // Expects JSON, add member id and any other information as data
        if (field.action != null && field.action.data != null) {
          Misc.addEntriesFromJson(params, field.action.data);
        }
        // Recorded before the call, so validateFieldIfNeeded will not resend it; an edit during
        // the call clears it, and the check below then drops the reply.
        asyncValidationValue = value;

        // Default to standard call and we'll override with the action endpoint
        String endPoint = "/field_validation";

        // An action of type "url" sends the request to action.value instead of the default
        // endpoint.
        if (field.action != null && field.action.type.equals("url")) {
          endPoint = field.action.value;
        }

        // Execute the server call
        Pair serverResponse = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, endPoint, params, false);

        // If the screen has moved on the result is no longer needed
        if (controller != null && controller.navigationController != null
            && controller.navigationController.getTopController() != null
            && controller.navigationController.getTopController() != controller) {
          // The reply is discarded, with the spinner left as it is, when another controller is on
          // top of the navigation stack.
          return;
        }

        // Value has already changed or the server has since called out for a value to check
        if (!asyncValidationValue.isEmpty() && asyncValidationValue.equals(value) && asyncValidationCount == callId) {

          // Applied only while the value is still current and no newer request has started; UI
          // changes are posted to the main handler because this code runs on the worker thread.
          mainAct.getHandler().post(new Runnable() {

            @Override
            public void run() {
              stopLoading();
            }
          });

          // See if we got a valid response
          if ((Boolean) serverResponse.first) {
            // A true first element means the call completed; an error string in the response marks
            // the value invalid, and none marks it valid. isValid reads asyncValidationError,
            // which is written here on the worker thread.
            asyncValidationError = GardafenAPI.getResponseErrorString(serverResponse);
            if (asyncValidationError != null) {
              mainAct.getHandler().post(new Runnable() {

                @Override
                public void run() {
                  iconAsyncValidationError.setVisibility(VISIBLE);

                  if (asyncValidationListener != null) {
                    asyncValidationListener.onValidationCompleted(callId, asyncValidationError);
                    announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Validation Failed"));
                  }
                }
              });

              // No error response
            } else {
              // A pass shows the done icon and clears the error dot.
              mainAct.getHandler().post(new Runnable() {

                @Override
                public void run() {
                  iconDone.reveal();
                  errorView.setVisibility(GONE);

                  if (asyncValidationListener != null) {
                    asyncValidationListener.onValidationCompleted(callId, null);
                    announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Validated Successfully."));
                  }
                }
              });
            }

            // Did not really return properly
          } else {
            // A failed call stores a generic retry message, so isValid stays false until a later
            // check succeeds.
            mainAct.getHandler().post(new Runnable() {

              @Override
              public void run() {
                iconAsyncValidationError.setVisibility(VISIBLE);
                asyncValidationError = ApiInstance.activityHelper.getLocalizedString("Your request could not be completed. Please try again.");

                if (asyncValidationListener != null) {
                  asyncValidationListener.onValidationCompleted(callId, asyncValidationError);
                  announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Validation Failed."));
                }
              }
            });
          }
        }
      }
    }).start();
  }

  /**
   * Receives input-changed, started and completed events; announcements on completion happen only
   * while a listener is set.
   */
  public void setOnAcyncValidationListener(AsyncValidationListener listener) {
    asyncValidationListener = listener;
  }

  /**
   * Creates the autocomplete editor, styles it by params, wires listeners unless locked, and adds
   * it to the strip.
   */
  private void setAutocompleteView(LinearLayout container, FrameLayout statusContainer) {

    autoCompleteEditTextView = new FormAutoCompleteEditTextView(mainAct, controller, field, this);

    if (labelView != null) {
      labelView.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    if (field.params.contains("TDFieldOptionCalendarPicker") || field.params.contains("TDFieldOptionTimePicker")) {
      autoCompleteEditTextView.setHintTextColor(ColorUtils.colorForColorString(mainAct, "darkGray"));
    }

    autoCompleteEditTextView.setCursorVisible(false);
    autoCompleteEditTextView.setSingleLine(true);

    if (field.params.contains("TDFieldOptionLocked") || field.params.contains("TDFieldOptionRoundCorners")) {
      autoCompleteEditTextView.setBackgroundColor(Color.WHITE);
    } else {
      autoCompleteEditTextView.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }

    if (field.params.contains("TDFieldOptionAutoCorrectNone")) {
      autoCompleteEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
    layoutParams.weight = 1.0f;

    int paddingEndStart = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding);
    autoCompleteEditTextView.setPadding(paddingEndStart, 0, paddingEndStart, 0);

    autoCompleteEditTextView.setLayoutParams(layoutParams);

    // Locked autocomplete rows are deactivated but not disabled, and get no watcher or listeners.
    if (isLocked) {
      autoCompleteEditTextView.setActivated(false);
    } else {

      autoCompleteEditTextView.addTextChangedListener(textWatcher);
      editTextViewTextWatcher = textWatcher;

      autoCompleteEditTextView.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

          int action = motionEvent.getAction();
          // Returns false so the editor still handles the touch itself.
          if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            setInEditMode();
          }

          return false;
        }
      });

      autoCompleteEditTextView.setOnDeactivatedListener(new FormAutoCompleteEditTextView.DeactivationListener() {

        @Override
        public void onDeactivate() {
          resetEditTextView();
        }
      });

      autoCompleteEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (!hasFocus) {
            resetEditTextView();
          } else {
            setInEditMode();
          }
        }
      });
    }

    // The placeholder is written as real text after the watcher is attached, so it passes through
    // the watcher and becomes the stored value while interaction is enabled.
    if (field.placeholder != null && !field.placeholder.isEmpty()) {
      autoCompleteEditTextView.setText(field.placeholder);
    }

    container.addView(autoCompleteEditTextView);
    setLabelFor(autoCompleteEditTextView.getId());

  }

  /**
   * Both rows must be rounded and full width, and the previous one must not be marked last. The
   * instanceof test comes first, so prevField is read only when the previous view is one of these
   * rows.
   */
  private boolean shouldStackBelowView(Field prevField, View prevCell) {
    return (
        prevCell instanceof FormTextFieldContainer &&
            !prevField.params.contains("TDFieldOptionIsLast") &&
            !prevField.params.contains("TDFieldOptionHalfSize") &&
            !prevField.params.contains("TDFieldOptionThirdSize") &&
            !prevField.params.contains("TDFieldOptionTwoThirdsSize") &&
            prevField.params.contains("TDFieldOptionRoundCorners") &&
            !field.params.contains("TDFieldOptionHalfSize") &&
            !field.params.contains("TDFieldOptionThirdSize") &&
            !field.params.contains("TDFieldOptionTwoThirdsSize") &&
            field.params.contains("TDFieldOptionRoundCorners")
    );
  }

  /**
   * The calendar icon fills the status box, tinted gray; touching it enters edit mode, which tints
   * it with the screen color through activateCalendarTimeView.
   */
  private void setCalendarView() {
    isCalendar = true;
    calenderIcon = new ImageView(mainAct);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    lp.gravity = Gravity.CENTER_VERTICAL;
    calenderIcon.setLayoutParams(lp);
    calenderIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    calenderIcon.setVisibility(VISIBLE);

    if (field.params.contains("TDFieldOptionRoundCorners")) {
      calenderIcon.setBackgroundColor(Color.WHITE);
    } else {
      calenderIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }

    calenderIcon.setImageResource(R.drawable.icn_calendar);
    calenderIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
    calenderIcon.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        setInEditMode();
        return false;
      }
    });
    statusContainer.addView(calenderIcon);
    setLabelFor(calenderIcon.getId());
  }

  /**
   * Same as setCalendarView, with the clock icon; startLoading hides it and stopLoading shows it
   * again.
   */
  private void setTimePickerView() {

    isTimePicker = true;

    timePickerIcon = new ImageView(mainAct);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.CENTER_VERTICAL;
    timePickerIcon.setLayoutParams(lp);
    timePickerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    timePickerIcon.setVisibility(VISIBLE);

    if (field.params.contains("TDFieldOptionRoundCorners")) {
      timePickerIcon.setBackgroundColor(Color.WHITE);
    } else {
      timePickerIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }
    timePickerIcon.setImageResource(R.drawable.icn_clock);
    timePickerIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
    timePickerIcon.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        setInEditMode();
        return false;
      }
    });
    statusContainer.addView(timePickerIcon);
    setLabelFor(timePickerIcon.getId());
  }

  /**
   * Hidden until checkCCType recognizes a prefix.
   */
  private void setCreditCardView() {
    creditCardIcon = new ImageView(mainAct);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.CENTER_VERTICAL;
    creditCardIcon.setLayoutParams(lp);
    creditCardIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    creditCardIcon.setVisibility(GONE);

    if (field.params.contains("TDFieldOptionRoundCorners")) {
      creditCardIcon.setBackgroundColor(Color.WHITE);
    } else {
      creditCardIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }

    statusContainer.addView(creditCardIcon);
    setLabelFor(creditCardIcon.getId());
  }

  /**
   * Widens the status box to the card-logo width and pads the logo by paddingVal dp.
   */
  private void setCCImage(int resource, float paddingVal) {
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statusContainer.getLayoutParams();
    lp.width = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_credit_card_box_width);

    creditCardIcon.setVisibility(VISIBLE);
    creditCardIcon.setPadding(Math.round(paddingVal * density), 0, 0, 0);
    creditCardIcon.setImageResource(resource);

  }

  /**
   * Picks the logo from the leading digits and returns the number regrouped; input shorter than 2
   * characters returns unchanged with no logo.
   */
  public String checkCCType(String txt) {

    clearCCImage();

    boolean isAmex = false;
    boolean isUnrecognizedType = false;

    // "4123 4567 8" starts with 4 and takes the 4-4-4-4 grouping. "1234" sets the unrecognized
    // flag and stays as typed. "12" and "123" match no branch and set no flag, so they get the
    // default grouping, which leaves them unchanged at that length.
    if (txt.length() >= 2) {
      int firstTwo = Misc.parseInt(txt.substring(0, 2));
      if (Misc.parseInt(txt.substring(0, 1)) == 4) { // Visa
        setCCImage(R.drawable.cardlogo_visa, 9.5f);

      } else if (firstTwo >= 51 && firstTwo <= 55) { // MC
        setCCImage(R.drawable.cardlogo_master, 11);

      } else if (firstTwo == 34 || firstTwo == 37) { // Amex, formatted 4-6-5
        isAmex = true;
        setCCImage(R.drawable.cardlogo_amex, 11);
      } else if (firstTwo == 65) {
        setCCImage(R.drawable.cardlogo_discover, 8);

      } else if (txt.length() >= 3) {

        int threeDigits = Misc.parseInt(txt.substring(0, 3));

        if (threeDigits >= 644 && threeDigits <= 649) {
          setCCImage(R.drawable.cardlogo_discover, 8);

        } else if (txt.length() >= 4) {
          int fourDigits = Misc.parseInt(txt.substring(0, 4));

          if (fourDigits == 6011) {
            setCCImage(R.drawable.cardlogo_discover, 8);

          } else if (txt.length() >= 6) {
            int sixDigits = Misc.parseInt(txt.substring(0, 6));
            if (sixDigits >= 622126 && sixDigits <= 622925) {
              setCCImage(R.drawable.cardlogo_discover, 8);
            } else {
              isUnrecognizedType = true;
            }
          } else {
            isUnrecognizedType = true;
          }
        }
      }

      // The grouping depends on the flags set above.
      txt = formatCreditCardNum(txt, isAmex, isUnrecognizedType);
    }

    return txt;
  }

  /**
   * The 4-6-5 grouping turns "341234567890123" into "3412 345678 90123", capped at 17 characters
   * (15 digits plus 2 spaces). The default turns "4123456789012345" into "4123 4567 8901 2345",
   * capped at 19 characters, so extra digits are cut. Unrecognized numbers come back with spaces
   * removed.
   */
  private String formatCreditCardNum(String number, boolean AMEX, boolean isUnrecognizedCC) {
    String result = number;
    int numLen = 0;
    number = number.replaceAll(" ", "");
    numLen = number.length();

    if (AMEX) {
      if (numLen > 10) {
        result = number.substring(0, 4) + " " + number.substring(4, 10) + " " + number.substring(10);
      } else if (numLen > 4) {
        result = number.substring(0, 4) + " " + number.substring(4);
      }

      if (result.length() > 17) {
        result = result.substring(0, 17);
      }

    } else if (isUnrecognizedCC) {
      result = number;
    } else {
      if (numLen > 12) {
        result = number.substring(0, 4) + " " + number.substring(4, 8) + " " + number.substring(8, 12) + " " + number.substring(12);

      } else if (numLen > 8) {
        result = number.substring(0, 4) + " " + number.substring(4, 8) + " " + number.substring(8);

      } else if (numLen > 4) {
        result = number.substring(0, 4) + " " + number.substring(4);

      }

      if (result.length() > 19) {
        result = result.substring(0, 19);
      }
    }
    return result;
  }

  /**
   * Restores the normal status-box width; called at the start of every checkCCType and when the
   * error state shows.
   */
  private void clearCCImage() {
    creditCardIcon.setVisibility(GONE);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statusContainer.getLayoutParams();
    lp.width = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width);

  }

  /**
   * Async-validated rows do not show the clear button, since their status box holds the validation
   * icons.
   */
  private void setCloseButtonVisible() {
    if (!hasAsyncValidation()) {
      closeButton.setVisibility(VISIBLE);
    }
  }

  /**
   * Entered from touch, focus and picker-icon touches. Picker rows return early after tinting,
   * skipping the cursor, close-button, separator and border handling and the keyboardOpen flag.
   */
  public void setInEditMode() {
    inEditMode = true;

    errorView.setVisibility(GONE);
    spinner.setVisibility(GONE);

    if (editTextView != null) {
      editTextView.setCursorVisible(true);
      if (field.params.contains("TDFieldOptionCalendarPicker") || field.params.contains("TDFieldOptionTimePicker")) {

        activateCalendarTimeView();
        if (editTextActionListener != null) {
          editTextActionListener.onEditTextActivated();
        }

        mainAct.hideError();
        return;

      } else if (editTextView.getText().toString().length() > 0) {

        setCloseButtonVisible();
        if (field.params.contains("TDFieldOptionCreditCard")) {
          checkCCType(editTextView.getText().toString());
        }
      }
    } else if (autoCompleteEditTextView != null) {
      autoCompleteEditTextView.setCursorVisible(true);

      if (autoCompleteEditTextView.getText().toString().length() > 0) {
        setCloseButtonVisible();
      }
    }
    // Separators take the accent color unless the configuration reports keyboardHidden as YES.
    if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES) {
      int lineColor = getBorderColor();
      topLine.setBackgroundColor(lineColor);
      bottomLine.setBackgroundColor(lineColor);
    }
    // Rounded rows redraw with the active outline and ask the next row to paint the shared top
    // edge.
    if (field.params.contains("TDFieldOptionRoundCorners")) {
      invalidate();
      highlightViewBelow(true);
    }

    if (editTextActionListener != null) {
      editTextActionListener.onEditTextActivated();
    }
    mainAct.keyboardOpen = true;
    mainAct.hideError();
  }

  /**
   * Affects only the next sibling in the same parent; does nothing when the parent is not a
   * ViewGroup or the next child is not a text row.
   */
  private void highlightViewBelow(boolean highlight) {
    if (!(getParent() instanceof ViewGroup)) {
      return;
    }
    ViewGroup viewGroup = (ViewGroup) getParent();
    int position = viewGroup.indexOfChild(this);
    if (position == -1) {
      return;
    }
    View nextChild = viewGroup.getChildAt(position + 1);
    if (nextChild instanceof FormTextFieldContainer) {
      FormTextFieldContainer nextFormTextField = (FormTextFieldContainer) nextChild;
      nextFormTextField.highlightTopBorder(highlight);
    }
  }

  /**
   * Ignored for rows without rounded corners.
   */
  private void highlightTopBorder(boolean highlight) {
    if (!field.params.contains("TDFieldOptionRoundCorners")) {
      return;
    }
    this.highlightTopBorder = highlight;
    invalidate();
  }

  /**
   * Used by the dropdown variant, where downArrow exists: the accent color on open or keyboard
   * focus, the default colors on close.
   */
  private void setHighlighted(boolean highlighted) {
    int textColor;
    int lineColor;
    if (highlighted) {
      lineColor = getBorderColor();
      textColor = lineColor;
    } else {
      lineColor = getResources().getColor(R.color.text_field_border);
      textColor = Color.BLACK;
    }

    topLine.setBackgroundColor(lineColor);
    bottomLine.setBackgroundColor(lineColor);

    downArrow.setColorFilter(lineColor);

    leftIcon.setColorFilter(textColor);
  }

  /**
   * Precedence: the screen's bar color, then the controller's tint, then the light green resource
   * color.
   */
  private int getBorderColor() {
    Field field = this.field;
    if (field != null) {
      Screen screen = field.screen;
      if (screen != null) {
        return ColorUtils.colorForColorString(mainAct, screen.barColor);
      }
    }
    BaseViewController controller = this.controller;
    if (controller != null) {
      return controller.fieldTintColor();
    }
    return getResources().getColor(R.color.lightGreenColor);
  }

  /**
   * Tints the separators and the matching picker icon with the screen's bar color and clears any
   * shown error.
   */
  public void activateCalendarTimeView() {
    {
      int color = ColorUtils.colorForColorString(mainAct, field.screen.barColor);
      topLine.setBackgroundColor(color);
      bottomLine.setBackgroundColor(color);

      if (field.params.contains("TDFieldOptionTimePicker") && timePickerIcon != null) {
        timePickerIcon.setColorFilter(color);
        timePickerIcon.setVisibility(VISIBLE);

      } else if (field.params.contains("TDFieldOptionCalendarPicker")) {
        if (calenderIcon != null) {
          calenderIcon.setColorFilter(color);
          calenderIcon.setVisibility(VISIBLE);
        }
      }

      mainAct.hideError();
    }
  }

  // Formats the credit card number and shows the matching card logo
  private String creditCardTextField(String s, int start, int count) {

    // Reads the editor rather than s, so the whole content is regrouped. The watcher is removed
    // while rewriting to avoid re-entering onTextChanged, and the cursor moves to the end.
    String newText = editTextView.getText().toString();
    newText = checkCCType(newText);

    editTextView.removeTextChangedListener(textWatcher);
    editTextView.setText(newText);
    setText(newText);
    editTextView.setSelection(newText.length());
    editTextView.addTextChangedListener(textWatcher);

    return text;
  }

  /**
   * Only limits length. Once the stored value holds 4 digits, insertions restore it; deletions and
   * shorter values pass through as typed.
   */
  private String yearTextField(String s, int start, int count) {
    // count == 0 means characters were removed
    boolean isDeleting = (count == 0);

    // What is the current length
    int textLength = getLength(text);

    // What is the incoming length
    String entryText = editTextView.getText().toString();
    int entryLength = getLength(entryText);

    // Reject input once the field is full, unless deleting
    boolean allowDelegation = !(textLength == 4 && !isDeleting);

    // The watcher is removed so rewriting the editor does not re-enter onTextChanged.
    editTextView.removeTextChangedListener(textWatcher);

    // Var checks
    if (allowDelegation) {
      // Allow deletion with paste in etc
      editTextView.setText(entryText);
      setText(entryText);
      editTextView.setSelection(entryText.length());

    } else {
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }

    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Pads a single leading digit above 1, so "3" becomes "03", and refuses a two-digit value over
   * 12: typing "3" after "1" restores "1". Once 2 digits are stored, insertions are rejected.
   */
  private String monthTextField(String s, int start, int count) {
    // count == 0 means characters were removed
    boolean isDeleting = (count == 0);

    // What is the current length
    int textLength = getLength(text);

    // What is the incoming length
    String entryText = editTextView.getText().toString();
    int entryLength = getLength(entryText);

    // Reject input once the field is full, unless deleting
    boolean allowDelegation = !(textLength == 2 && !isDeleting);

    editTextView.removeTextChangedListener(textWatcher);

    // Var checks
    if (allowDelegation) {
      // formatNumber strips brackets, spaces, dashes and plus signs and keeps at most 10
      // characters.
      entryText = formatNumber(entryText);

      // Handle first entry
      if (entryLength == 1) {
        if (Misc.parseInt(entryText) > 1) {
          entryText = "0" + entryText;
        }

        // Handle showing the second number correctly
      } else {
        if (Misc.parseInt(entryText) > 12) {
          entryText = text;
        }
      }

      // Allow deletion with paste in etc
      editTextView.setText(entryText);
      setText(entryText);
      editTextView.setSelection(entryText.length());

    } else {
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }

    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Digits only, full at 9 stored digits, with a hyphen after the fifth digit once six are
   * present.
   */
  private String zipCodeTextField(String s, int start, int count) {
    // count == 0 means characters were removed
    boolean isDeleting = (count == 0);

    // What is the current length
    int textLength = getLength(this.text);

    // What is the incoming length
    String entryText = editTextView.getText().toString();
    int entryLength = getLength(entryText);

    // Reject input once the field is full, unless deleting
    boolean allowDelegation = !(textLength == 9 && !isDeleting);

    editTextView.removeTextChangedListener(textWatcher);

    // Var checks
    if (allowDelegation) {
      entryText = formatNumber(entryText);

      // For example, "123456" becomes "12345-6" and "123456789" becomes "12345-6789".
      if (entryLength >= 6) {
        entryText = entryText.substring(0, 5) + "-" + entryText.substring(5, entryText.length());
      }

      // Allow deletion with paste in etc
      editTextView.setText(entryText);
      setText(entryText);
      editTextView.setSelection(entryText.length());

    } else {
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }

    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Full at 10 digits, or at 8 in international format; insertions then restore the stored value.
   */
  private String phoneTextField(String s, int start, int count) {
    // count == 0 means characters were removed
    boolean isDeleting = (count == 0);

    // What is the current length
    int textLength = getLength(this.text);

    // What is the incoming length
    String entryText = editTextView.getText().toString();
    int entryLength = getLength(entryText);

    // Reject input once the field is full (10 digits, 8 for international format), unless deleting
    boolean allowDelegation = !((textLength == 10 || (field.params.contains("TDFieldOptionPhoneInternationalFormat") && textLength == 8)) && !isDeleting);

    // The watcher is removed so rewriting the editor does not re-enter onTextChanged.
    editTextView.removeTextChangedListener(textWatcher);

    // Var checks
    if (allowDelegation) {
      entryText = formatNumber(entryText);

      // International format pairs the digits with spaces: "123" becomes "12 3" and "12345678"
      // becomes "12 34 56 78".
      if (field.params.contains("TDFieldOptionPhoneInternationalFormat")) {
        if (entryLength > 2) {
          if (entryLength <= 4) {
            entryText = entryText.substring(0, 2) + " " + entryText.substring(2, entryText.length());
          } else if (entryLength <= 6) {
            entryText = entryText.substring(0, 2) + " " + entryText.substring(2, 4) + " " + entryText.substring(4, entryText.length());
          } else {
            entryText = entryText.substring(0, 2) + " " + entryText.substring(2, 4) + " " + entryText.substring(4, 6) + " " + entryText.substring(6, entryText.length());
          }
        }
      } else { // US phone formatting
        // US format: "555" becomes "(555", "55512" becomes "(555) 12", and "5551234567" becomes
        // "(555) 123-4567".
        if (entryLength == 0) {
          entryText = "";
        } else if (entryLength < 4) {
          entryText = "(" + entryText;
        } else if (entryLength < 7) {
          entryText = "(" + entryText.substring(0, 3) + ") " + entryText.substring(3, entryText.length());
        } else {
          entryText = "(" + entryText.substring(0, 3) + ") " + entryText.substring(3, 6) + "-" + entryText.substring(6, entryText.length());
        }
      }

      // Allow deletion with paste in etc
      editTextView.setText(entryText);
      setText(entryText);
      editTextView.setSelection(entryText.length());

    } else {
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }

    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /*specifies the count of digits in a formatted number, ignoring "(", ")", " ", "-" and "+"*/
  private int getLength(String mobileNumber) {
    // "(555) 123-4567" counts as 10.
    return mobileNumber.replace("(", "")
        .replace(")", "")
        .replace(" ", "")
        .replace("-", "")
        .replace("+", "")
        .length();
  }

  /**
   * Removes the same characters as getLength and keeps the first 10 that remain; other characters
   * are kept.
   */
  private String formatNumber(String mobileNumber) {
    mobileNumber = mobileNumber
        .replace("(", "")
        .replace(")", "")
        .replace(" ", "")
        .replace("-", "")
        .replace("+", "");
    // Pasted longer input is cut to 10 characters.
    if (mobileNumber.length() > 10) {
      mobileNumber = mobileNumber.substring(0, 10);
    }
    return mobileNumber;
  }

  /**
   * Inserts slashes while typing, undoes a slash together with the digit before it on backspace,
   * and rejects edits that make a date part impossible.
   */
  private String dobTextField(String s, int start, int count) {
    // The inserted text; empty means characters were removed.
    String enteredChar = s.substring(start, count + start);
    boolean isDeleting = enteredChar.isEmpty();

    // Generate comparator
    StringBuilder newText = new StringBuilder(editTextView.getText().toString());

    // Delete field if new string is deleting a slash
    if (isDeleting) {
      // Reads the old text, kept current by beforeTextChanged, from the deletion point.
      // Backspacing over an auto-inserted slash also removes the digit before it, so "12/" becomes
      // "1".
      String compareString = text.substring(start);
      if (compareString.equals("/") && newText.length() > 0) {
        newText.deleteCharAt(newText.length() - 1);
      }
      // Add to new string is we're on slash entry
    } else if (newText.length() == 2 || newText.length() == 5) {
      // "12" becomes "12/" and "12/34" becomes "12/34/".
      newText.append("/");
    }

    // Is everything still valid still
    String month = null;
    String day = null;
    String year = null;
    boolean isValid = true;
    // split drops trailing empty parts, so "12/34/" yields two parts and the year is checked only
    // once a digit follows its slash.
    String[] stringComponents = newText.toString().split("/");
    // Calculate current year
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);

    // Assigning string components
    if (stringComponents.length >= 1) {
      // The first part is the day in international format and the month otherwise.
      if (field.params.contains("TDFieldOptionInternationalFormat")) {
        day = stringComponents[0].trim();
      } else {
        month = stringComponents[0].trim();
      }
    }

    if (stringComponents.length >= 2) {
      if (field.params.contains("TDFieldOptionInternationalFormat")) {
        month = stringComponents[1].trim();
      } else {
        day = stringComponents[1].trim();
      }
    }

    // Handle Month
    if (month != null) {

      // Handle first entry
      if (month.length() == 1) {

        // No leading number can be higher than 1
        if (Misc.parseInt(month) > 1) {
          // A first month digit above 1 is refused; two digits must be 01–12, and more than two
          // are refused.
          isValid = false;
        }

        // If we have at least 2 character don't allow
      } else if (month.length() > 2 || (month.length() == 2 && (Misc.parseInt(month) > 12 || Misc.parseInt(month) < 1))) {
        isValid = false;

      }
    }

    // Handle Day
    if (day != null && !day.isEmpty()) {

      // Handle first entry
      if (day.length() == 1) {

        // No leading number can be higher than 3
        if (Misc.parseInt(day) > 3) {
          // A first day digit above 3 is refused; two digits must be 01–31, and more than two are
          // refused.
          isValid = false;
        }

        // If we have at least 2 characters don't allow or that would by 3+ digits
      } else if (day.length() > 2 || Misc.parseInt(day) > 31 || Misc.parseInt(day) < 1) {
        isValid = false;
      }
    }

    // Handle Year
    if (stringComponents.length >= 3) {
      // Each partial year is compared with the same-length prefix of the current year, so leading
      // digits larger than the current year's are refused; five digits or a value below 1 are
      // refused too.
      year = stringComponents[2].trim();

      if (!year.isEmpty()) {

        // See if comparatible to currentYear
        if ((year.length() > 4) ||
            (Misc.parseInt(year) > Misc.parseInt(("" + currentYear).substring(0, year.length()))) ||
            (Misc.parseInt(year) < 1)) {
          isValid = false;
        }
      }
    }

    // Var checks
    editTextView.removeTextChangedListener(textWatcher);

    // A valid edit stores the new text; an invalid one puts the editor back to the last stored
    // value. Either way the return value is text.
    if (isValid) {
      // Allow deletion with paste in etc
      editTextView.setText(newText);
      setText(newText.toString());
      editTextView.setSelection(newText.length());

    } else {

      // Restore the previous valid text
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }

    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Leaves edit mode: default separator colors, hidden clear button and cursor, gray picker icon,
   * passive outline and no highlight on the next row.
   */
  private void resetEditTextView() {
    inEditMode = false;

    topLine.setBackgroundColor(getResources().getColor(R.color.text_field_border));
    bottomLine.setBackgroundColor(getResources().getColor(R.color.text_field_border));
    closeButton.setVisibility(GONE);

    if (editTextView != null) {
      editTextView.setCursorVisible(false);

    } else if (autoCompleteEditTextView != null) {
      autoCompleteEditTextView.setCursorVisible(false);
    }

    // Calendar and time rows have their icon from construction, so these calls find it.
    if (field.params.contains("TDFieldOptionCalendarPicker")) {
      calenderIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));

    } else if (field.params.contains("TDFieldOptionTimePicker")) {
      timePickerIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
    }
    if (field.params.contains("TDFieldOptionRoundCorners")) {
      invalidate();
      highlightViewBelow(false);
    }
  }

  /**
   * Needs a plain editor.
   */
  public void setOnDeactivatedListener(FormTextFieldEditText.DeactivationListener listener) {
    this.editTextView.deactivationListener = listener;
  }

  public void setEditTextActionListener(EditTextActionListener listener) {
    this.editTextActionListener = listener;
  }

  /**
   * Needs a plain editor; calendar and time rows also get their border styling reset.
   */
  public void stopEditing() {
    closeButton.setVisibility(GONE);
    editTextView.setCursorVisible(false);

    if (isCalendar || isTimePicker) {
      resetEditTextView();
    }
  }

  // Free text view from status
  public void onRootWindowFocusChanged(boolean hasFocus) {

    // When the window regains focus after the dropdown popup, the dropdown's closed event is
    // fired; plain editor rows return to passive styling.
    if (dropDown != null && dropDown.hasBeenOpened() && hasFocus) {
      dropDown.performClosedEvent();

      // Normal text field
    } else if (editTextView != null) {
      resetEditTextView();
    }
  }

  /**
   * Acts only when the dropdown has been opened.
   */
  public void forceCloseDropDown() {
    if (dropDown != null && dropDown.hasBeenOpened()) {
      dropDown.forceCloseDropdown();
    }
  }

  /**
   * Stores the plain string but shows the styled text; the watcher is removed so formatters do not
   * rewrite the spans.
   */
  public void setDecoratedText(SpannableStringBuilder spb) {
    if (editTextView == null) {
      return;
    }
    setTextValue(spb.toString());
    editTextView.removeTextChangedListener(textWatcher);
    editTextView.setText(spb);
    editTextView.addTextChangedListener(textWatcher);
  }

  /**
   * Syncs every variant to newText: the dropdown position and autocomplete text when the items
   * contain it, and the plain editor's shown text, with the clear button hidden.
   */
  public void setTextValue(String newText) {
    setText(newText);
    if (dropDown != null && dropDownItems.contains(newText)) {
      dropDown.setSelection(dropDownItems.indexOf(newText));
    }
    if (autoCompleteEditTextView != null && dropDownItems.contains(newText)) {
      autoCompleteEditTextView.setText(newText);
    }
    if (editTextView != null) {
      editTextView.removeTextChangedListener(textWatcher);
      editTextView.setText(text);
      editTextView.addTextChangedListener(textWatcher);
      closeButton.setVisibility(GONE);
    }
  }

  /**
   * Enables or disables only the plain editor; other variants and the container itself are left
   * untouched.
   */
  @Override
  public void setEnabled(boolean val) {
    if (editTextView == null) {
      return;
    }
    if (val) {
      editTextView.setEnabled(true);
    } else {
      editTextView.setEnabled(false);
    }
  }

  /**
   * Hides the icons that share the status box with the spinner.
   */
  public void startLoading() {
    closeButton.setVisibility(GONE);
    if (downArrow != null) {
      downArrow.setVisibility(GONE);
    }
    if (timePickerIcon != null) {
      timePickerIcon.setVisibility(GONE);
    }
    spinner.setVisibility(VISIBLE);
  }

  /**
   * True while the spinner is visible.
   */
  public boolean isLoading() {
    if (spinner == null) {
      return false;
    }
    return spinner.getVisibility() == VISIBLE;
  }

  /**
   * Restores the clear button (not on async rows) and the clock icon; the down arrow stays hidden,
   * which stopLoadingDownArrow handles for dropdown rows.
   */
  public void stopLoading() {
    setCloseButtonVisible();
    if (timePickerIcon != null) {
      timePickerIcon.setVisibility(VISIBLE);
    }
    spinner.setVisibility(GONE);
  }

  public void stopLoadingOnly() {
    spinner.setVisibility(GONE);
  }

  /**
   * Needs a down arrow, which dropdown and date-picker rows have.
   */
  public void stopLoadingDownArrow() {
    downArrow.setVisibility(VISIBLE);
    spinner.setVisibility(GONE);
  }

  // bypass the check for isValid
  public void setBypassIsValid(boolean bypassIsValid) {
    // Overrides the starting value taken from the optional param.
    this.bypassIsValid = bypassIsValid;
  }

  public boolean getBypassIsValid() {
    return bypassIsValid;
  }

  // Just determine is the value input is of the right format
  public boolean isValid() {
    //If would submit empty field, mark it as true
    if (bypassIsValid && text.equals("")) {
      return true;
    }

    // The check for each present param is ANDed into the result, so all must pass, and empty text
    // is invalid at the end unless the bypass above applied.
    boolean isValid = true;
    // Credit card validations
    if (field.params.contains("TDFieldOptionCreditCard") && !isValidCreditCard()) {
      isValid &= false;
    }
    if (field.params.contains("TDFieldOptionYear")) {
      isValid &= (isValidYear()) ? true : false;
    }
    if (field.params.contains("TDFieldOptionMonth")) {
      isValid &= (isValidMonth()) ? true : false;
    }
    if (field.params.contains("TDFieldOptionEmail")) {
      isValid &= (isValidEmail()) ? true : false;
    }
    if (field.params.contains("TDFieldOptionZipCode")) {
      isValid &= (isValidZipCode()) ? true : false;
    }
    if (field.params.contains("TDFieldOptionDateOfBirth")) {
      isValid &= (isValidDOB()) ? true : false;
    }
    if (field.params.contains("TDFieldOptionPhoneNumber")) {
      // The default accepts exactly what the US formatter produces, such as "(555) 123-4567", with
      // a non-zero first digit; field_data may supply phonePattern, and a missing key falls back
      // to the default.
      String phonePatern = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$";
      Object fieldData = field.data.get("field_data");
      if (fieldData != null && fieldData instanceof JSONObject) {
        JSONObject fieldDataJSON = (JSONObject) fieldData;
        phonePatern = fieldDataJSON.optString("phonePattern", null);
      }
      if (phonePatern == null) {
        phonePatern = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$"; // default phone format
      }

      isValid &= (isValidPhoneNumber(phonePatern)) ? true : false;
      Logger.TDLogI(this, "Phone pattern" + phonePatern);
    }
    // Invalid while the last server error is non-null; a value never checked counts as valid here.
    if (field.params.contains("TDFieldOptionAsyncValidation")) {
      isValid &= (asyncValidationStatus()) ? true : false;
    }
    if (field.params.contains("TDFieldOptionRegexValidation")) {
      isValid &= (ValidationExtensionsKt.validateRegex(field, text).first) ? true : false;
    }

    // Uses only the flag of validateDateRange; errorExplanation reads its message.
    if (field.params.contains("TDFieldOptionDateRangeValidation")) {
      isValid = isValid && validateDateRange().first;
    }

    return (!text.isEmpty() && isValid);
  }

  /**
   * Validate date range if params contains fields_options > date_range_validation
   * by comparing user-entered age with upper / bound range values
   *
   * @return isValid, errorString to display
   */
  private Pair<Boolean, String> validateDateRange() {
    // Parses text in the field's day/month order. Age is whole years times 365, so someone 20
    // years and 11 months old counts as 7300 days. With the sample lower of 1095, anyone under 3
    // whole years fails, and reaching upper fails too, since the test is >=.
    boolean isValid = true;
    String error = null;

    //{"fields_options":{"date_range_validation":{"invalid_date_error":"Invalid date","future_date_error":"Wait, aren't you from the future ?","lower":1095,"upper":38325,"lower_error":"Age is too low","upper_error":"Wait, are you still alive ?"}}}
    JSONObject fieldOptions = null;
    Object fieldData = field.data.get("field_data");
    if (fieldData instanceof JSONObject) {
      JSONObject fieldDataJSON = (JSONObject) fieldData;
      fieldOptions = fieldDataJSON.optJSONObject("date_range_validation");
    }

    try {
      DateTimeFormatter formatter = DateTimeFormat.forPattern(field.params.contains("TDFieldOptionInternationalFormat") ? "dd/MM/yyyy" : "MM/dd/yyyy");
      LocalDate parsed = formatter.parseDateTime(text).toLocalDate();
      LocalDate now = LocalDate.now();

      int age = Years.yearsBetween(parsed, now).getYears() * 365; // converted to days

      if (fieldOptions != null) {
        if (fieldOptions.has("lower") && age < fieldOptions.optInt("lower")) {
          isValid = false;
          error = fieldOptions.optString("lower_error");

        } else if (fieldOptions.has("upper") && age >= fieldOptions.optInt("upper")) {
          isValid = false;
          error = fieldOptions.optString("upper_error");

        } else if (field.params.contains("TDFieldOptionPastDate") && Days.daysBetween(parsed, now).isLessThan(Days.ZERO)) {
          // The future-date test runs only when options exist and neither bound failed;
          // daysBetween is negative when the parsed date lies after today.
          isValid = false;

          if (fieldOptions.has("future_date_error")) {
            error = fieldOptions.optString("future_date_error");
          }
        }
      }

    } catch (Exception e) {
      // Any parse failure is invalid. The invalid-date message applies only when the exception's
      // upper bound is 28 to 30, such as day 31 in a 30-day month; other failures return a null
      // error.
      isValid = false;

      // Handling error of invalid date
      if (fieldOptions != null && fieldOptions.has("invalid_date_error") && e instanceof IllegalFieldValueException) {
        int upperBound = ((IllegalFieldValueException) e).getUpperBound().intValue();
        if (upperBound >= 28 && upperBound <= 30) {
          error = fieldOptions.optString("invalid_date_error");
        }
      }
    }

    return new Pair<>(isValid, error);
  }

  /**
   * True when the last applied server reply had no error, or no reply has been applied yet.
   */
  private boolean asyncValidationStatus() {
    return (asyncValidationError == null);
  }

  /**
   * Both patterns need a two-digit month and day, one of "-", space, "/" or "." as separators, and
   * a year from 1900 to 2099.
   */
  private boolean isValidDOB() {
    String USDOBFORMAT = "^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d$";
    String internationalDOBFORMAT = "^(0[1-9]|[12][0-9]|3[01])[- \\/.](0[1-9]|1[012])[- \\/.](19|20)\\d\\d$";
    String DOBFORMAT = (field.params.contains("TDFieldOptionInternationalFormat")) ? internationalDOBFORMAT : USDOBFORMAT;
    final Pattern pattern = Pattern.compile(DOBFORMAT);
    return pattern.matcher(text).matches();

  }

  private boolean isValidPhoneNumber(String phonePatern) {
    Pattern phone = Pattern.compile(phonePatern);
    return phone.matcher(text).matches();
  }

  /**
   * Five digits, or five digits, a hyphen and four digits.
   */
  private boolean isValidZipCode() {
    Pattern pattern = Pattern.compile("^\\d{5}$|^\\d{5}-\\d{4}$");
    boolean response = pattern.matcher(text).matches();

    return response;
  }

  /**
   * Android's email pattern on the stored text; empty text fails.
   */
  private boolean isValidEmail() {
    boolean response = !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    return response;
  }

  /**
   * Exactly two digits from "00" to "12", so "3" alone fails; monthTextField pads it to "03".
   */
  private boolean isValidMonth() {
    Pattern pattern = Pattern.compile("^(00|01|02|03|04|05|06|07|08|09|10|11|12)$");
    return pattern.matcher(text).matches();
  }

  /**
   * Four digits starting with 2.
   */
  private boolean isValidYear() {
    Pattern pattern = Pattern.compile("^2[0-9]{3}$");
    return pattern.matcher(text).matches();
  }

  /**
   * Spaces are removed before Misc.validateCreditCard judges the number.
   */
  private boolean isValidCreditCard() {
    return Misc.validateCreditCard(text.replaceAll(" ", ""));
  }

  // Common set error status
  public void setErrorStatus() {
    // Clearing the logo shrinks the status box back; the error dot then replaces the clear, picker
    // and arrow icons, and the separators take the error color. setInEditMode hides the dot again.
    if (creditCardIcon != null && creditCardIcon.getVisibility() == View.VISIBLE) {
      clearCCImage();
    }

    errorView.setVisibility(View.VISIBLE);
    closeButton.setVisibility(View.GONE);

    int lineColor = ColorUtils.errorYellowColor(mainAct);

    if (topLine != null) {
      topLine.setBackgroundColor(lineColor);
    }
    if (bottomLine != null) {
      bottomLine.setBackgroundColor(lineColor);
    }

    if (calenderIcon != null) {
      calenderIcon.setVisibility(GONE);
    }

    if (timePickerIcon != null) {
      timePickerIcon.setVisibility(GONE);
    }

    if (downArrow != null) {
      downArrow.setVisibility(GONE);
    }
  }

  // The errror that generated by isValid()
  public String errorExplanation() {

    // Returns null for valid values. Otherwise precedence is the regex message, then the server
    // error, then the date-of-birth year checks, the date-range message and the phone hint; other
    // failures give null.
    if (!isValid()) {

      if (field.params.contains("TDFieldOptionRegexValidation")) {
        return ValidationExtensionsKt.validateRegex(field, text).second;

      } else if (hasAsyncValidation()) {
        return asyncValidationError;

      } else {

        String innerText = getFieldValue();

        // Handling year missing
        if (field.params.contains("TDFieldOptionDateOfBirth")) {

          // If we have two slashes
          if (Misc.countStringMatches(innerText, "/") == 2) {
            // "12/31/" gives "Year is missing" and "12/31/19" gives "Year must have 4 digits".
            String year = innerText.substring(innerText.lastIndexOf("/") + 1);

            if (year == null || year.isEmpty()) {
              return ApiInstance.activityHelper.getLocalizedString("Year is missing");

            } else if (year.trim().length() != 4) {
              return ApiInstance.activityHelper.getLocalizedString("Year must have 4 digits");
            }
          }
        }

        if (field.params.contains("TDFieldOptionDateRangeValidation")) {
          return validateDateRange().second;
        }

        if (field.params.contains("TDFieldOptionPhoneNumber")) {
          // The editor's hint is formatted into the message.
          return ApiInstance.activityHelper.getLocalizedString("Expected format %s.", editTextView.getHint());
        }
      }
    }
    return null;
  }

  /**
   * False for dropdown, calendar-picker and date-picker rows.
   */
  public boolean isTextField() {
    return !isPicker() &&
        !field.params.contains("TDFieldOptionCalendarPicker") &&
        !field.params.contains("TDFieldOptionDatePicker");
  }

  /**
   * A row is a picker exactly when its field has options.
   */
  public boolean isPicker() {
    return field.options.size() > 0;
  }

  @Override
  public String getFieldValue() {
    // Precedence: a selected option with a non-empty value, then the date-picker text converted to
    // raw form in the controller's zone, then editor content (spaces removed for cards), else the
    // stored text.
    String value;

    // Is this a drop down (return event field)?
    if ((selectedOption != -1) && (field.options.size() > 0) && (field.options.size() >= selectedOption) && (!field.options.get(selectedOption).value.isEmpty())) {
      value = field.options.get(selectedOption).value;
    } else if (field.params.contains("TDFieldOptionDatePicker")) {
      value = Misc.rawFormatFromReadableFormat(this.text, controller.getTimeZone());
    } else if (editTextView != null) {
      if (field.params.contains("TDFieldOptionCreditCard")) {
        value = editTextView.getText().toString().replaceAll(" ", "");
      } else {
        value = editTextView.getText().toString();
      }
    } else {
      value = this.text;
    }

    if (this.text != null) {
      // Setup special Fields...
      if (field.params.contains("TDFieldOptionSearch")) {
        // Removes the localized current-location suffix from the stored text itself, then maps
        // that text to a value through search_data; the first entry whose text matches exactly
        // wins.
        this.text = this.text.replace(" " + ApiInstance.activityHelper.getLocalizedString("current_location"), "");
        Object matched_arrays_obj = Misc.fieldDataObject(field, "search_data");
        if (matched_arrays_obj != null && matched_arrays_obj instanceof JSONArray) {
          JSONArray arrayOfPostalCodes = (JSONArray) matched_arrays_obj;
          for (int i = 0; i < arrayOfPostalCodes.length(); i++) {
            JSONObject temp = arrayOfPostalCodes.optJSONObject(i);
            if (temp != null) {
              String temp_text = temp.optString("text");
              if (!temp_text.isEmpty()) {
                if (this.text.equals(temp_text)) {
                  String temp_val = temp.optString("value");
                  value = temp_val;
                  // element found in list, so no need to continue looping.
                  break;

                }
              }
            }
          }
        }
      }
    }
    // With the include-if-not-empty param, an empty value becomes null.
    if (value != null && value.isEmpty() && field.params.contains("TDFieldOptionIncludeIfNotEmpty")) {
      value = null;
    }
    return value;
  }

  @Override
  public void setFieldValue(Object value) {

    // Values that are not Strings are ignored.
    if (!(value instanceof String)) {
      return;
    }

    // Date-picker values are parsed into wheel positions and the display.
    if (field.params.contains("TDFieldOptionDatePicker")) {
      initialValue = (String) value;
      // Set up the date for proper use
      setInitialValue();

    } else if (dropDown != null && field.options != null) {
      // An option matches by value or by text; when several match, the last one wins, and no match
      // keeps the previous selection.
      for (int i = 0; i < field.options.size(); i++) {
        FieldOption fieldOption = field.options.get(i);
        String val = fieldOption.value;
        String txt = fieldOption.text;

        if (val != null && !val.isEmpty() && val.equals(value)) {
          this.selectedOption = i;

        } else if (txt != null && !txt.isEmpty() && txt.equals(value)) {
          this.selectedOption = i;
        }
      }

      if (selectedOption != -1) {
        setDropdownSelection(this.selectedOption);
      }

    } else if (editTextView != null) {
      String stringValue = (String) value;

      // Card numbers are grouped and the logo updated before display.
      if (field.params.contains("TDFieldOptionCreditCard")) {
        stringValue = checkCCType(stringValue);
      }

      // The watcher is removed so the value is stored as given, without the per-type formatters
      // running.
      editTextView.removeTextChangedListener(textWatcher);
      editTextView.setText(stringValue);
      setText(stringValue);
      editTextView.setSelection(stringValue.length());
      editTextView.addTextChangedListener(textWatcher);
    }
  }

  /**
   * Shows the left icon with the given margins in pixels; when Misc.isSdk() is true, the end
   * margin is forced to 8 dp.
   */
  public void setLeftIconDrawable(int resource, int startMargin, int endMargin) {
    if (Misc.isSdk()) {
      endMargin = Math.round(8 * density);
    }
    leftIcon.setVisibility(VISIBLE);
    leftIcon.setImageResource(resource);

    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftIcon.getLayoutParams();

    lp.leftMargin = startMargin;
    lp.rightMargin = endMargin;
    leftIcon.setLayoutParams(lp);
  }

  @Override
  public Field getField() {
    return field;
  }

  /**
   * Marks the chosen option as selected, clears the others, stores its text, and moves the
   * spinner; out-of-range positions and rows without a dropdown are ignored.
   */
  public void setDropdownSelection(int option) {

    if (dropDown == null || field.options == null || option >= field.options.size()) {
      return;
    }

    FieldOption fieldOption = field.options.get(option);
    if (fieldOption != null) {
      // Rewrite flags
      for (int i = 0; i < field.options.size(); i++) {
        FieldOption temp = field.options.get(i);

        if (i == option) {
          temp.selected = true;
          this.selectedOption = option;
          this.setText(fieldOption.text);

        } else {
          temp.selected = false;
        }
      }
      // Animated selection; the spinner's item listener runs when the position changes, which
      // updates the value through setTextValue.
      dropDown.setSelection(option, true);
    }
  }

  /**
   * String.matches treats the localized "Current Location" as a pattern that must cover the whole
   * option text; the last match wins.
   */
  public void setDropdownCurrentLocation() {
    if (dropDown != null) {
      int locationIndex = -1;
      for (int i = 0; i < field.options.size(); i++) {
        FieldOption fieldOption = field.options.get(i);
        if (fieldOption.text.matches(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
          locationIndex = i;
        }
      }

      if (locationIndex > -1) {
        setDropdownSelection(locationIndex);
      }
    }
  }

  public ImageView getCloseButton() {
    return closeButton;
  }

  /**
   * Reports focus of the input view rather than of the container.
   */
  @Override
  public boolean hasFocus() {
    if (editTextView != null) {
      return editTextView.hasFocus();
    } else if (dropDown != null) {
      return dropDown.hasFocus();
    } else {
      return super.hasFocus();
    }
  }

  /**
   * Clears focus on the inputs first, then on the container.
   */
  @Override
  public void clearFocus() {
    if (editTextView != null) {
      editTextView.clearFocus();
    }
    if (dropDown != null) {
      dropDown.clearFocus();
    }
    super.clearFocus();
  }

  /**
   * Locked rows refuse to become focusable, though they can still be made unfocusable; the flag is
   * passed on to the editor and the dropdown.
   */
  @Override
  public void setFocusable(boolean focusable) {
    if (focusable && field.params.contains("TDFieldOptionLocked")) {
      return;
    }
    if (editTextView != null) {
      editTextView.setFocusable(focusable);
    }
    if (dropDown != null) {
      dropDown.setFocusable(focusable);
    }
    super.setFocusable(focusable);
  }

  /**
   * Same rule as setFocusable; the dropdown receives setFocusable with the same flag.
   */
  @Override
  public void setFocusableInTouchMode(boolean focusableInTouchMode) {
    if (focusableInTouchMode && field.params.contains("TDFieldOptionLocked")) {
      return;
    }
    if (editTextView != null) {
      editTextView.setFocusableInTouchMode(focusableInTouchMode);
    }
    if (dropDown != null) {
      dropDown.setFocusable(focusableInTouchMode);
    }
    super.setFocusableInTouchMode(focusableInTouchMode);
  }

  /**
   * Locked rows are skipped. Editor focus is posted to the editor's queue, and the cursor goes to
   * the stored text's length.
   */
  public void forceFocus() {
    if (field.params.contains("TDFieldOptionLocked")) {
      return;
    }
    if (editTextView != null) {
      editTextView.post(new Runnable() {
        @Override
        public void run() {
          editTextView.requestFocus();
          editTextView.setSelection(text.length());
        }
      });
    } else if (autoCompleteEditTextView != null) {
      autoCompleteEditTextView.post(() -> {
        autoCompleteEditTextView.requestFocus();
        autoCompleteEditTextView.setSelection(text.length());
      });
    } else if (dropDown != null) {
      dropDown.requestFocus();
    }
  }

  public String getAsyncValidationError() {
    return asyncValidationError;
  }

  /**
   * Replaces the list reference, with null becoming an empty list; setTextValue's membership
   * checks then use the new list.
   */
  public void setAutocompleteFieldData(ArrayList<String> data) {
    dropDownItems = (data != null) ? data : new ArrayList<String>();
  }

  /**
   * Reapplies fonts after a configuration change.
   */
  @Override
  public void onConfigurationChanged() {
    setTextSize();
  }

  @Override
  public void conditionalFieldAction() {
    // No action for FormTextFieldContainer
  }

  @Override
  public int getBottomMargin() {
    // No extra bottom margin for FormTextFieldContainer
    return 0;
  }

  /**
   * Rounded rows use the round title font unless Misc.isGardafen reports true; labels inside
   * FormCellWithCheckMultiple use that class's locked regular font. Dialog views and wheels are
   * updated only after a dialog has created them.
   */
  private void setTextSize() {
    if (labelView != null) {
      if (field.params.contains("TDFieldOptionRoundCorners") && !Misc.isGardafen(getContext())) {
        TDFont.setFont(labelView, TDFonts.roundTextFieldTitleFont());
      } else if (getParent() instanceof FormCellWithCheckMultiple) {
        FormCellWithCheckMultiple.setRegularFontLocked(labelView);
      } else {
        TDFont.setFont(labelView, TDFonts.fieldTitleLabelFont());
      }
    }
    if (characterCounter != null) {
      characterCounter.setFont();
    }
    if (datePickerOkButton != null) {
      TDFont.setFont(datePickerOkButton, TDFonts.mediumFont());
    }
    if (datePickerTitle != null) {
      TDFont.setFont(datePickerTitle, TDFonts.lightFont());
    }
    if (daySpinner != null) {
      daySpinner.onConfigurationChanged();
    }
    if (hourSpinner != null) {
      hourSpinner.onConfigurationChanged();
    }
    if (minuteSpinner != null) {
      minuteSpinner.onConfigurationChanged();
    }
    if (amPmSpinner != null) {
      amPmSpinner.onConfigurationChanged();
    }
  }
}
