/*
 * Provides a TextView for form labels that keeps the logical text (originalText) apart from what
 * is shown on screen. The shown text may carry a helper suffix in parentheses, bold or clickable
 * link spans, and letter spacing. Every setText records the original, builds the shown string,
 * then runs applyKerning to rebuild the link spans and setAppearance to reapply color and font.
 * The field-bound constructors read options for bold, caps, alignment and markup, and set up
 * layout and click handling; the controller version also makes links open URLs. Touch handling
 * highlights and clicks tappable fields, and in TalkBack mode links are offered through a context
 * menu.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.ui.UIFactoryKt;
import com.gardafen.members.sdk.utils.AutoSelectLinkMovementMethod;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextLabelAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.calendar.SelectionHolder;

import java.util.ArrayList;
import java.util.List;

public class FormTextLabelTextView extends TextView implements FieldValueHandler {
    /**
     * Kept for color lookups, and cast to ActivityBase when the links menu opens.
     */
    private Context context;
    private Field field;
    /**
     * Set only by the three-argument constructor; link spans and URL opening depend on it.
     */
    private IFieldControllerActions vc;
    private boolean isBold;
    /**
     * Text from the last setText call, after uppercasing and without the helper suffix; getText
     * returns this.
     */
    private CharSequence originalText = "";
    /**
     * Shown after the original text in parentheses when not empty.
     */
    private CharSequence helperText;
    /**
     * Defaults to opaque black and is replaced by field.textColor in setAppearance. It is the
     * color restored after a touch highlight and the color given to link spans.
     */
    private int labelColor = 0xFF000000;
    private boolean allCaps;

    /**
     * With no field, the appearance falls back to black text in the body font.
     */
    public FormTextLabelTextView(final Context context) {
        super(context);
        this.context = context;
        setAppearance();
        ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibilityDelegate(this, field));
    }

    public FormTextLabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibilityDelegate(this, field));
    }

    public FormTextLabelTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibilityDelegate(this, field));
    }

    public FormTextLabelTextView(final Context context, final Field field) {
        super(context);
        this.context = context;
        this.field = field;
        // Links the field back to this view so code that holds the field can reach it.
        field.view = this;

        if (field.params.contains("TDFieldOptionBold")) {
            isBold = true;
        }

        setAppearance();
        setFieldParams();

        if (field.params.contains("TDFieldOptionTextAlignCenter")) {
            setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // Footer fields get no horizontal margins.
        int margin = 0;
        if (!field.isFooter()) {
            margin = context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        }
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(margin, 0, margin, 0);
        setLayoutParams(llp);

        // May replace the LinearLayout params just set with RelativeLayout params.
        handlePositionParams();

        // A field click listener takes priority. Otherwise, in TalkBack mode a fully linkable
        // field opens its first link through the controller.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (field.clickActionListener != null) {
                    field.clickActionListener.onFieldClicked(field);
                } else if (isTappableForTalkback() && FieldUtils.isFullyLinkable(field)) {
                    vc.openUrl(field.links.get(0).url);
                }
            }
        });

        // Goes through the overridden setText, so caps, helper text, spans and appearance all
        // apply.
        if (field.params.contains("TDFieldOptionMarkdown")) {
            Misc.setTextWithMarkdown(context, this, field.title);
        } else if (field.params.contains("TDFieldOptionHTML")) {
            this.setText(Html.fromHtml(field.title));
        } else {
            this.setText(field.title);
        }

        setFocusable(FieldUtils.isFocusable(field));
        setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
        // On API 26+ the default focus highlight is turned off, leaving the background drawable to
        // show focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
        ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibilityDelegate(this, field));
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // For markdown fields, layer type requests are dropped and the current layer type stays.
        if (!field.params.contains("TDFieldOptionMarkdown")) {
            super.setLayerType(layerType, paint);
        }
    }

    private void setTextSize() {
        setAppearance();
    }

    /**
     * SingleLine and SameLine fields get wrap-content RelativeLayout params, aligned to the
     * parent's right edge when TDFieldOptionRight is set. These replace the margins set earlier.
     */
    private void handlePositionParams() {
        if (field.params.contains("TDFieldOptionSingleLine") || field.params.contains("TDFieldOptionSameLine")) {
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (field.params.contains("TDFieldOptionRight")) {
                rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            setLayoutParams(rllp);
        }
    }

    /**
     * The delegated constructor has already set the text while vc was still null, so the text is
     * set again here to let applyKerning build clickable spans. Then, when the field has links,
     * the return value of Misc.setLinks becomes the stored original text.
     */
    public FormTextLabelTextView(final ActivityBase context, final Field field, final IFieldControllerActions vc) {
        this(context, field);

        this.vc = vc;

        if (field.params.contains("TDFieldOptionMarkdown")) {
            Misc.setTextWithMarkdown(context, this, field.title);
        } else if (field.params.contains("TDFieldOptionHTML")) {
            this.setText(Html.fromHtml(field.title));
        } else {
            this.setText(field.title);
        }

        if (field.links.size() > 0) {
            originalText = Misc.setLinks(field, this, labelColor, vc, context);
        }

        handlePositionParams();
    }

    /**
     * Applies the color first. An external font style returns early after applying the layout
     * font. Otherwise the body font is the default: pharmacy switches to the list subtitle font,
     * and header or medium header to the header font. Large body and bold are then applied to it.
     */
    private void setAppearance() {
        if (field != null && !field.textColor.isEmpty()) {
            labelColor = ColorUtils.colorForColorString(context, field.textColor);
        }

        // Set color according to field properties
        this.setTextColor(labelColor);

        // Handle external font styles
        if (Font.isExternalFontStyle(field)) {
            UIFactoryKt.setFontStyle(this, field.layout);
            return;
        }

        TDFont font = TDFonts.fieldBodyFont();


        if (field != null && field.params.contains("TDFieldOptionFontPharmacy")) {
            font = TDFonts.listCellSubtitleFont();
        } else if (field != null && (field.params.contains("TDFieldOptionFontHeader") || field.params.contains("TDFieldOptionFontMediumHeader"))) {
            font = TDFonts.fieldHeaderFont();
        }

        if (field != null && field.params.contains("TDFieldOptionLargeBody")) {
            font.withLargeBodySize(getContext());
        }

        if (isBold) {
            font = font.inBold();
        }

        // When TDFont.limitFontScale(field) holds, the font is set through the overload that takes
        // 1.2f.
        if (TDFont.limitFontScale(field)) {
            TDFont.setFont(this, font, 1.2f);
        } else {
            TDFont.setFont(this, font);
        }
    }

    public void setDefaultKerning() {
        applyKerning();
    }

    /**
     * For non-empty text, caps are applied, the result is stored, and "original (helper)" is shown
     * when helper text exists, e.g. "Phone" with helper "optional" shows "Phone (optional)".
     * Uppercasing or adding the suffix turns the text into a plain String without spans. Empty or
     * null text is stored as is.
     */
    @Override
    public void setText(CharSequence text, final BufferType type) {
        if (!TextUtils.isEmpty(text)) {
            if (allCaps) {
                text = text.toString().toUpperCase();
            }

            originalText = text;

            if (!TextUtils.isEmpty(helperText)) {
                text = String.format("%s (%s)", originalText, helperText);
            } else {
                text = originalText;
            }
        } else {
            originalText = text;
        }

        super.setText(text, type);

        applyKerning();
        setAppearance();
    }

    /**
     * Rebuilds the shown text from the stored original; if there is no original yet, the helper is
     * only stored and appears on the next setText.
     */
    public void setHelperText(final CharSequence text) {
        helperText = text;

        if (!TextUtils.isEmpty(originalText)) {
            setText(originalText);
        }
    }

    public CharSequence getHelperText() {
        return helperText;
    }

    /**
     * Returns the logical text without the helper suffix or spans; getFullText returns what is
     * actually shown.
     */
    @Override
    public CharSequence getText() {
        return originalText;
    }

    public CharSequence getFullText() {
        return super.getText();
    }

    /**
     * Rebuilds spans over the shown text, one link at a time. Bold-marker links get a bold
     * typeface at their first occurrence. Action call or screen links reset the text and return
     * early. A sole link whose field is a link field replaces the text with a clickable span.
     * Other links with a field get a clickable span at their first occurrence. Each span calls
     * super.setText, so the override does not run again.
     */
    private void applyKerning() {
        if (originalText == null) {
            return;
        }

        // Apply links
        SpannableString spannableString = new SpannableString(getFullText());
        // Empty text returns here, so no letter spacing is applied.
        if (spannableString.toString().length() == 0) {
            return;
        }
        if (field != null && field.links != null) {
            for (final Link link : field.links) {
                if (link.url != null) {
                    if (link.url.equals("http://bold") && field.title.contains(link.string)) {
                        this.setMovementMethod(LinkMovementMethod.getInstance());
                        final int startIndexOfLink = spannableString.toString().indexOf(link.string);
                        if (startIndexOfLink != -1) {
                            spannableString.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), startIndexOfLink, startIndexOfLink + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else if (link.url.startsWith("http://gardafen/action/call") || link.url.startsWith("http://gardafen/action/screen")) {
                        // This early return shows originalText without the helper suffix, skips
                        // any remaining links, and applies no letter spacing.
                        this.setMovementMethod(AutoSelectLinkMovementMethod.getInstance());
                        if (originalText != null) {
                            super.setText(originalText, BufferType.SPANNABLE);
                        }
                        return;
                    } else if (link.field != null && link.field.params.contains("TDFieldOptionIsLink") && vc != null && field.links.size() == 1) {
                        this.setMovementMethod(new LinkTouchMovementMethod());
                        // The shown text becomes only the link string, dropping any helper suffix,
                        // and the span covers all of it from index 0.
                        spannableString = new SpannableString(link.string);
                        BoldClickableSpan boldClickableSpan = new BoldClickableSpan(labelColor) {
                            public void onClick(View textView) {
                                // Span taps do nothing in TalkBack mode; there, links open through
                                // the click listener or the context menu.
                                if (!isTappableForTalkback()) {
                                    vc.openUrl(link.url);
                                }
                            }
                        };
                        final int startIndexOfLink = spannableString.toString().indexOf(link.string);
                        spannableString.setSpan(boldClickableSpan, startIndexOfLink, startIndexOfLink + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (link.field != null && vc != null) {
                        if (field.title.contains(link.string)) {
                            this.setMovementMethod(new LinkTouchMovementMethod());
                            BoldClickableSpan boldClickableSpan = new BoldClickableSpan(labelColor) {
                                public void onClick(View textView) {
                                    if (!isTappableForTalkback()) {
                                        vc.openUrl(link.url);
                                    }
                                }
                            };
                            final int startIndexOfLink = spannableString.toString().indexOf(link.string);
                            if (startIndexOfLink != -1) {
                                spannableString.setSpan(boldClickableSpan, startIndexOfLink, startIndexOfLink + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }
        }

        super.setText(spannableString, BufferType.SPANNABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        }
    }

    /**
     * Takes effect on the next setAppearance, which runs on setText or on a configuration change.
     */
    public void setBold(final boolean bold) {
        isBold = bold;
    }

    /**
     * Returns false, leaving the event unconsumed, when the view is disabled or not tappable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !isTappableField()) {
            return false;
        }
        // The view handles the touch itself only with no field, or with a click listener and no
        // links, and only when the parent is not one of these containers. In that case it
        // highlights on down or move, restores labelColor otherwise, clicks on up, and consumes
        // the event; all other cases use TextView's handling.
        if ((field == null || (field.links.size() <= 0 && field.clickActionListener != null)) &&
                !(getParent() instanceof FormTextFieldContainer) &&
                !(getParent() instanceof FormTextLabelContainer) &&
                !(getParent() instanceof RelativeLayout && ((RelativeLayout) getParent()).getId() == R.id.gardafen_cell_multiple_relative_layout)) {

            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                setTextColor(ColorUtils.getHighlightColor(labelColor));
            } else {
                setTextColor(labelColor);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.callOnClick();
            }

            // Passes the event on so a FormTextLabel or FooterIconButton parent can react to the
            // same touch.
            if (this.getParent() instanceof FormTextLabel) {
                ((FormTextLabel) this.getParent()).onTouchEvent(event, false);
            } else if (this.getParent() instanceof FooterIconButton) {
                ((FooterIconButton) this.getParent()).onTouchEvent(event);
            }

            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * A tappable field is one with a click listener, TalkBack links, any links, or a parent of one
     * of the listed container types or ids.
     */
    private boolean isTappableField() {
        if ((field != null && field.clickActionListener != null) || isTappableForTalkback()) {
            return true;
        } else if ((field != null && field.links.size() > 0) ||
                getParent() instanceof FormTextFieldContainer ||
                getParent() instanceof FormTextLabelContainer ||
                getParent() instanceof FormTextLabel ||
                getParent() instanceof FooterIconButton ||
                getParent() instanceof SelectionHolder ||
                (getParent() instanceof RelativeLayout && ((RelativeLayout) getParent()).getId() == R.id.gardafen_cell_multiple_relative_layout) ||
                (getParent() instanceof LinearLayout && ((LinearLayout) getParent()).getId() == R.id.gardafen_form_text_field_content_container)) {
            return true;
        }

        return false;
    }

    /**
     * True only when TalkBack is on and the field has a title and at least one link.
     */
    public boolean isTappableForTalkback() {
        if (ApiInstance.isTalkbackEnabled() && field != null && field.title != null && field.links != null && field.links.size() > 0) {
            return true;
        }

        return false;
    }

    private void setFieldParams() {
        for (final String param : field.params) {
            if (param.equals("TDFieldOptionBold")) {
                isBold = true;
            }
            if (param.equals("TDFieldOptionCapitalizeCharacters")) {
                allCaps = true;
            }
        }
    }

    @Override
    public void setFieldValue(Object value) {}

    /**
     * Labels carry no input value.
     */
    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
    }

    @Override
    public void conditionalFieldAction() {}

    @Override
    public Field getField() {
        return field;
    }

    /**
     * Reapplies the font and color, e.g. after the font scale changes.
     */
    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // Only acts in TalkBack mode when the field has links. The activity is marked as having a
        // menu open and its accessibility focus view is saved. The menu is then cleared and filled
        // with one item per link plus Close.
        if (ApiInstance.isTalkbackEnabled() && field.links.size() > 0) {
            ((ActivityBase) context).contextMenuOpen = true;
            ((ActivityBase) context).saveAccessibilityFocusView();

            menu.clear();

            List<Link> links = new ArrayList<>();
            for (final Link link : field.links) {
                // Bold-marker links only style the text, so they get no menu item.
                if (!link.url.equals("http://bold")) {
                    links.add(link);
                }
            }

            if (!links.isEmpty()) {
                menu.setHeaderTitle(StringUtils.localized("Links"));

                for (final Link link : links) {
                    menu.add(link.string)
                        .setOnMenuItemClickListener(menuItem -> {
                            vc.openUrl(link.url);
                            return true;
                        });
                }

                menu.add(StringUtils.localized("Close"))
                    .setOnMenuItemClickListener(menuItem -> {
                        menu.close();
                        return true;
                    });
            }

            // The announcement is made even when every link was a bold marker and no items were
            // added.
            announceForAccessibility(StringUtils.localized("Links menu open"));
        }

        super.onCreateContextMenu(menu);
    }
}
