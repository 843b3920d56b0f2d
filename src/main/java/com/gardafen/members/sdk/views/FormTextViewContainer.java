/*
 * Builds a form field that shows an optional title, a top and bottom separator, and either a bold
 * read-only label (when the field is locked) or a six-line EditText beside a hidden error-status
 * box. The container registers itself as field.view and implements FieldValueHandler, so form code
 * reads and writes its value, checks isValid and errorExplanation, and toggles the error display.
 * Typing goes through a TextWatcher that first clears any shown error, then copies the text into
 * field.text and updates the optional character counter. setErrorStatus narrows the EditText to
 * make room for the status box, and clearErrorStatus restores the full width.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.ValidationExtensionsKt;

import java.util.Locale;

public final class FormTextViewContainer extends LinearLayout implements FieldValueHandler {
  public static String TYPE = "formTextView";
  private Field field;

  /**
   * Builds the container for field and hands it with index to
   * UIFactory.Helpers.addFieldWithParams, which places it under root. It then applies the field's
   * layout params. The returned flag is whatever addFieldWithParams reports, not a check made
   * here.
   */
  public static boolean
  create(final Activity context, final ViewGroup root, final Field field, final int index) {
    final View view = new FormTextViewContainer(context, field);
    final boolean valid = UIFactory.Helpers.addFieldWithParams(context, root, index,
        view, field);
    UIFactory.Helpers.applyFieldLayoutParams(context, field);
    return valid;
  }

  public FormTextViewContainer(final Activity context, final Field field) {
    super(context);

    final float scale = getResources().getDisplayMetrics().density;
    this.field = field;
    // Links the field back to this container, which is what getFieldValue inspects through
    // field.view.
    field.view = this;
    // mainAct stays null for any other Activity, so error hiding does nothing and the character
    // counter receives a null activity.
    if (context instanceof MainActivity) {
      mainAct = (MainActivity) context;
    }

    setOrientation(LinearLayout.VERTICAL);

    int horizontalMargin =
        this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

    final LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    setLayoutParams(layoutParams);

    String title = field.title;
    String body = field.text;
    // Only the displayed starting text is uppercased, using a fixed English locale so the result
    // does not depend on the device language; field.text keeps its original case until the user
    // edits.
    if (field.params.contains("TDFieldOptionCapitalizeCharacters"))
      body = body.toUpperCase(Locale.ENGLISH);
    // 8 dp converted to pixels; at density 2.0 this gives 16 px, used as padding for the label and
    // the text.
    final int padding = Math.round(8 * scale);

    // An empty title adds no label, so the top separator then becomes the first child.
    if (!title.isEmpty()) {
      final TextView label = new FormTextLabelTextView(context);
      label.setText(title);
      label.setPadding(0, 0, 0, padding);
      TDFont.setFont(label, TDFonts.fieldTitleLabelFont());

      addView(label);
    }

    addView(this.getSeparatorView(context));

    // Fixed-width box that sits to the right of the EditText; it stays GONE until setErrorStatus
    // shows it.
    statusContainer = new FrameLayout(context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width),
        LinearLayout.LayoutParams.MATCH_PARENT);
    statusContainer.setLayoutParams(params);
    statusContainer.setVisibility(View.GONE);

    errorView = new ImageView(context);
    FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    layoutParams2.gravity = Gravity.CENTER_VERTICAL;
    layoutParams2.leftMargin = Math.round(9.5f * scale);
    errorView.setLayoutParams(layoutParams2);
    errorView.setVisibility(View.GONE);
    errorView.setImageResource(R.drawable.icn_error_dot);
    statusContainer.addView(errorView);

    // A locked field gets no EditText, so editTextView stays null and isValid starts from true. A
    // locked field with empty text shows nothing between the two separators.
    if (field.params.contains("TDFieldOptionLocked")) {
      if (!body.isEmpty()) {
        final FormTextLabelTextView textView = new FormTextLabelTextView(context);
        textView.setBold(true);
        textView.setText(body);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));

        addView(textView);
      }
    } else {
      final LinearLayout navLayout = new LinearLayout(context);
      final LayoutParams llParams =
          new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      navLayout.setOrientation(LinearLayout.HORIZONTAL);
      navLayout.setLayoutParams(llParams);

      final EditText editText = new EditText(context);
      final LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      editText.setLayoutParams(lpe);
      editText.setPadding(padding, padding, padding, padding);
      editText.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
      statusContainer.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));

      // Six lines with top gravity give a multi-line box whose text starts at the top edge.
      editText.setLines(6);
      editText.setTextColor(Color.BLACK);
      editText.setGravity(Gravity.TOP);
      // The text is set before the watcher is attached, so this starting value does not clear
      // errors, update field.text or update the counter.
      editText.setText(body);
      // Autofill importance exists only from API 26 (O); older devices skip this block and keep
      // the platform default.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (field.params.contains("TDFieldOptionNativeAutofill")) {
          editText.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
        } else {
          editText.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }
      }
      TDFont.setFont(editText, TDFonts.fieldBodyFont());
      // Uses the screen's bar colour for the cursor when a screen is set, otherwise passes null.
      ColorUtils.setCursorColor(editText, field.screen == null ? null : field.screen.barColor);

      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          // Runs before every change is applied, so any visible error disappears as soon as the
          // user edits.
          clearErrorStatus();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Keeps field.text in step with the box; getFieldValue falls back to field.text.
          field.text = s.toString();
          if (characterCounter != null)
            characterCounter.updateCount(s.toString().length());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });

      this.editTextView = editText;
      navLayout.addView(this.editTextView);
      navLayout.addView(statusContainer);

      addView(navLayout);

      // use field name as a testable handle to identify the TextField EditText
      if (ApiInstance.isAutomatedTesting && field.name != null) {
        // The description is _FormTextField_ plus the field name, followed by | and the hint only
        // when a non-empty hint is set. For example, a field named email with no hint gives
        // _FormTextField_email.
        String hint = "";
        if (editTextView.getHint() == null || editTextView.getHint().length() <= 0) {
        } else {
          hint = "|" + editTextView.getHint();
        }
        editTextView.setContentDescription("_FormTextField_" + field.name + hint);
      }
    }

    addView(this.getSeparatorView(context));

    // The counter is created last and only when this option is set, which is why the watcher and
    // setFieldValue check it for null.
    if (field.params.contains("TDFieldOptionShowCharacterCounter")) {
      characterCounter = new CharacterCounter(mainAct, field);
    }
  }

  private View getSeparatorView(Context context) {
    final View view = new View(context);
    view.setBackgroundColor(getResources().getColor(R.color.text_field_border));
    final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
    view.setLayoutParams(lp);
    return view;
  }

  @Override
  public void onConfigurationChanged() {}

  /**
   * Starts from whether the EditText holds non-empty text. The optional flag then forces true, and
   * regex validation can still turn the result false. For example, an optional field with empty
   * text and a regex option is valid only if validateRegex accepts the empty string.
   */
  public boolean isValid() {
    boolean valid = true;
    if (this.editTextView != null) {
      valid = !this.editTextView.getText().toString().isEmpty();
    }
    if (field.params.contains("TDFieldOptionIsOptional")) {
      valid = true;
    }
    if (field.params.contains("TDFieldOptionRegexValidation")) {
      valid =
          valid && ValidationExtensionsKt.validateRegex(field,
              (String) this.getFieldValue()).first.booleanValue();
    }
    return valid;
  }

  /**
   * Returns the message from validateRegex only when the field is invalid and has regex
   * validation. An invalid required field without regex, or any valid field, gives null.
   */
  public String errorExplanation() {
    String explanation = null;
    if (!isValid()) {
      if (field.params.contains("TDFieldOptionRegexValidation")) {
        explanation = ValidationExtensionsKt.validateRegex(field,
            (String) this.getFieldValue()).second;
      }
    }
    return explanation;
  }

  @Override
  public void conditionalFieldAction() {}

  @Override
  public Object getFieldValue() {
    if (this.field.view != null && this.field.view instanceof EditText) {
      return ((EditText) this.field.view).getText().toString();
    } else {
      return this.field.text;
    }
  }

  @Override
  public void setFieldValue(Object fieldValue) {
    if (this.editTextView != null) {
      if (fieldValue instanceof String) {
        String text = (String) fieldValue;
        this.editTextView.setText(text);
        if (characterCounter != null)
          characterCounter.updateCount(text.length());
      }
    }
  }

  @Override
  public int getBottomMargin() {
    return getResources().getDimensionPixelSize(R.dimen.gardafen_text_view_bottom_padding);
  }

  @Override
  public Field getField() {
    return this.field;
  }

  /**
   * Depends on the container having been laid out, since getWidth is 0 before layout. With a 1000
   * px container and a 120 px status box, the EditText becomes 880 px wide. editTextView must be
   * non-null, which holds only for unlocked fields.
   */
  public void setErrorStatus() {
    // on error we need to show status box and shrink editTextView to fit
    final int containerWidth = this.getWidth();
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        containerWidth
            - getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width),
        LinearLayout.LayoutParams.WRAP_CONTENT);
    this.editTextView.setLayoutParams(lp);
    if (statusContainer != null)
      statusContainer.setVisibility(VISIBLE);
    if (errorView != null)
      errorView.setVisibility(VISIBLE);
  }

  /**
   * Acts only while the status box is visible, so the watcher can call it on every keystroke at
   * little cost. It hides the box and the dot, restores full width, and asks MainActivity to hide
   * its error when one is attached.
   */
  public void clearErrorStatus() {
    if (statusContainer.getVisibility() == VISIBLE) {
      // field will be changing, so hide error status
      statusContainer.setVisibility(GONE);
      errorView.setVisibility(GONE);
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      editTextView.setLayoutParams(lp);
      if (mainAct != null)
        mainAct.hideError();
    }
  }

  /**
   * Null for locked fields, where no EditText is built.
   */
  private EditText editTextView;
  private ImageView errorView;
  /**
   * Null unless TDFieldOptionShowCharacterCounter is set.
   */
  private CharacterCounter characterCounter;
  private MainActivity mainAct;
  private FrameLayout statusContainer;
}
