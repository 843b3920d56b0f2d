/*
 * Builds an expandable filter section for a list screen: a white header with the filter name and a
 * summary of the chosen options, and below it a vertical list of checkbox options built from the
 * row's JSON under filter_options. Tapping the header animates the row's measured height between
 * the collapsed header size and the full option list, and rotates the arrow; onMeasure reads
 * currentHeight, so each animation frame resizes the row. Tapping an option flips its checkbox,
 * writes the selected flag back into that option's cell_data JSON, and recomputes the header
 * summary from that same JSON. While expanded, a scroll listener on the nearest enclosing
 * ScreenScrollView shifts the header so it stays visible at the top of the scroll view.
 */
package com.gardafen.members.sdk.views.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.FilterViewController;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.TintableCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The header's accessibility text is written by setSecondaryText and then edited by the header
 * click handler, which swaps the words expand and collapse inside it, so both must keep using
 * those words.
 */
public final class FilterRowView extends TableRow {
    @Nullable
    private Context context;

    @Nullable
    private FilterTableRowData rowData;

    @Nullable
    private ArrayList<String> selectedFilter;

    @Nullable
    private ListViewController listViewController;
    @Nullable
    private LinearLayout showMoreViewsContainer;
    private int counter;

    public TextView headerLabel;
    private RelativeLayout header;
    private ImageView arrowImage;
    private LinearLayout optionsContainer;

    /**
     * Found on the first expand by walking up the parents; if none is found it stays null and the
     * search runs again on the next expand.
     */
    @Nullable
    private ScreenScrollView screenScrollView;
    /**
     * Last width seen in onLayout; zero until the first layout, and that first layout does not
     * trigger the scroll re-check.
     */
    private int width;
    public boolean hasSuperHeader = false;

    /**
     * Becomes true or false only when an animation ends, while isAnimating makes expand and
     * contract ignore taps during the 250 ms run.
     */
    private boolean isExpanded;
    private boolean isAnimating;

    private static final int ANIM_DURATION = 250;

    /**
     * Shared by every instance and overwritten by each constructor from its own density; with
     * density 2.0 they become 110, 90 and 26 px.
     */
    private static int init_height;
    private static int option_row_height;
    private static int option_row_v_padding;

    /**
     * Header label height plus the separator thickness; the options container starts at this
     * offset.
     */
    private int headerHeight;
    /**
     * Starts at init_height; setFilterOptions adds two padding spacers and one option_row_height
     * per option, so at density 2.0 three options give 110 + 2 * 26 + 3 * 90 = 432 px.
     */
    private int expandedHeight;
    /**
     * The exact height onMeasure forces; animations move it between init_height and
     * expandedHeight.
     */
    private int currentHeight;
    /**
     * Keyed by option title, so a repeated title keeps only the last option view, and options
     * without cell_data share the empty key.
     */
    public HashMap<String, View> optionsMap = new HashMap<>();

    private final float density;

    public FilterRowView(@NonNull MainActivity context, @Nullable FilterTableRowData rowData,
                         @NonNull ListViewController listViewController, @Nullable LinearLayout showMoreViewsContainer, int counter) {
        super(context);

        // density is already set here because the instance initializer runs right after
        // super(context) and before the rest of this body.
        init_height = Math.round(55 * density);
        option_row_height = Math.round(45 * density);
        option_row_v_padding = Math.round(13 * density);
        currentHeight = init_height;
        expandedHeight = init_height;

        // Without row data the row builds no header or options and keeps the collapsed height.
        if (rowData == null || rowData.rawData == null) return;

        this.context = context;
        this.selectedFilter = rowData.selectedFilter;

        headerHeight = init_height + context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        this.rowData = rowData;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        rowView = this;
        // rowData and headerHeight must be set first, because setHeaderView sizes the header from
        // headerHeight and calls setSecondaryText, which reads rowData.rawData.
        setHeaderView(context);

        // Runs after the header exists because preselected options call setSecondaryText on
        // headerLabel and set the header's content description.
        setFilterOptions();

        // The header is added after the options container, so with the default child order it is
        // drawn over the options when the scroll listener shifts it down.
        addView(this.header);
        performSetup();

        // Still false while performSetup runs, since it is set afterwards.
        if(this.rowData.rawData.has("filter_super_header")){
            this.hasSuperHeader = true;
        }
    }

    {
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Recurses up the parent chain and returns the first ScreenScrollView, or null once a parent
     * is null, which includes a row not yet attached.
     */
    @Nullable
    private ScreenScrollView getScreenScrollView(@Nullable ViewParent startingParent) {
        ViewParent parentViewGroup = startingParent;

        if (parentViewGroup == null) {
            return null;
        } else if (parentViewGroup instanceof ScreenScrollView) {
            return (ScreenScrollView) parentViewGroup;
        } else {
            return getScreenScrollView(parentViewGroup.getParent());
        }
    }

    /**
     * Only FrameLayout children are options, so the spacer Views are skipped, and each option's
     * first child is its label because the label is added before the checkbox. When setHeaderView
     * calls this, optionsContainer is still null, so only the header label is set.
     */
    private void setTextSize() {
        if (headerLabel != null) {
            TDFont.setFont(headerLabel, TDFonts.fieldBodyFont());
        }

        if (optionsContainer != null) {
            for (int i = 0; i < optionsContainer.getChildCount(); ++i) {
                if (optionsContainer.getChildAt(i) instanceof FrameLayout) {
                    FrameLayout option = (FrameLayout) optionsContainer.getChildAt(i);
                    View optionChild = option.getChildAt(0);
                    if (optionChild instanceof TextView) {
                        TDFont.setFont((TextView) optionChild, TDFonts.fieldBodyFont());
                    }
                }
            }
        }
    }

    /**
     * Registered from expand until a contraction ends, and also called from onLayout when the
     * width changes.
     */
    private ScrollChangeListener scrollChangeListener = new ScrollChangeListener() {
        @Override
        public void onScroll() {
            // A collapsed row, or one with no scroll view, keeps its header in place.
            if (!isExpanded || screenScrollView == null) {
                header.setTranslationY(0);
                return;
            }

            int[] filterLocation = new int[]{0, 0};
            getLocationOnScreen(filterLocation);
            int[] scrollLocation = new int[]{0, 0};
            screenScrollView.getLocationOnScreen(scrollLocation);

            // Keep the header pinned to the top of the scroll view while the expanded row is scrolled past it.
            if (filterLocation[1] <= scrollLocation[1] && filterLocation[1] + currentHeight >= scrollLocation[1]) {
                // With the row top at screen y 300, the scroll view top at 500, currentHeight 400
                // and headerHeight 112, 300 + 400 - 112 = 588 is at least 500, so the header moves
                // down 200 px to sit at the scroll view's top.
                if (filterLocation[1] + currentHeight - headerHeight >= scrollLocation[1]) {
                    header.setTranslationY(scrollLocation[1] - filterLocation[1]);
                } else {
                    // Offset used once the header no longer fits. With currentHeight 400 and
                    // headerHeight 112 it sits 288 px down.
                    header.setTranslationY(currentHeight - headerHeight);
                }
            } else {
                // The row lies wholly below the scroll view's top or wholly above it, so the
                // header returns to its place.
                header.setTranslationY(0);
            }
        }
    };

    private void setHeaderView(@NonNull Context context) {
        header = new RelativeLayout(context);
        header.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(headerLayout);
        int sides = context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Padding goes on the row itself, so the horizontal margin insets both the header and the
        // options.
        setPadding(sides, 0, sides, 0);

        // Header label
        headerLabel = new TextView(context);
        setTextSize();
        headerLabel.setMaxLines(3);
        headerLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The 70 dp right padding keeps wrapped or ellipsized text clear of the arrow.
        headerLabel.setPadding(Math.round(10 * density), 0, Math.round(70 * density), 0);
        RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, init_height);
        headerLabel.setLayoutParams(labelLayout);
        headerLabel.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(headerLabel);

        // An empty summary gives the Nothing selected wording and sets the first header content
        // description, which the click handler later edits.
        setSecondaryText("", headerLabel);

        // Arrow
        arrowImage = new ImageView(context);
        arrowImage.setImageResource(R.drawable.icn_carrot_down);
        RelativeLayout.LayoutParams carrotLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        carrotLayout.rightMargin = Math.round(20 * density);
        carrotLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        carrotLayout.topMargin = Math.round(22 * density);
        arrowImage.setLayoutParams(carrotLayout);
        // 180 degrees marks the collapsed state; expand turns it to 0 and contract turns it back.
        arrowImage.setRotation(180);
        arrowImage.setColorFilter(0xFFBBBBBB);

        header.addView(arrowImage);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isExpanded still holds the state from before the tap because it only changes
                // when the animation ends, while the description is edited at once.
                if (!isExpanded) {
                    expand();
                    if (!ApiInstance.isAutomatedTesting) {
                        header.setContentDescription(header.getContentDescription().toString().replace("expand", "collapse"));
                    }
                } else {
                    contract();
                    if (!ApiInstance.isAutomatedTesting) {
                        header.setContentDescription(header.getContentDescription().toString().replace("collapse", "expand"));
                    }
                }
            }
        });

        // Separator
        View separator = new View(context);
        separator.setBackgroundColor(context.getResources().getColor(R.color.menu_separator));
        RelativeLayout.LayoutParams separatorLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        // With topMargin at init_height and the header being init_height plus the separator
        // thickness, the separator fills the header's bottom strip.
        separatorLayout.topMargin = init_height;
        separator.setLayoutParams(separatorLayout);

        header.addView(separator);
    }

    /**
     * Builds the header text from filter_header plus an optional summary, and writes a matching
     * accessibility sentence to the header.
     */
    public void setSecondaryText(String secondaryTextString, @NonNull TextView textView) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String headerString = this.rowData.rawData.optString("filter_header");
        builder.append(headerString);
        int start = 0;

        // Apply the body font to the header text.
        builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), start, start + headerString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Covers only the header text, since the summary has not been appended yet; the summary
        // later gets the detail color instead.
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String talkBack = ApiInstance.activityHelper.getLocalizedString("%s filter header.", headerString) + " ";

        // Null and empty both give the Nothing selected wording and leave the label as just the
        // header text.
        if (secondaryTextString == null || secondaryTextString.isEmpty()) {
            talkBack += ApiInstance.activityHelper.getLocalizedString("Nothing selected");
        } else {
            secondaryTextString = " " + secondaryTextString;

            builder.append(secondaryTextString);

            // With header Type and summary (All), the appended text is " (All)", the builder
            // length is 10, and the span runs from 4 to 10.
            int startIndex = builder.length() - secondaryTextString.length();
            int endIndex = builder.length();

            // Apply the body font to the remaining text.
            builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Make remaining text another color.
            builder.setSpan(new ForegroundColorSpan(detailColor()), startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            talkBack += ApiInstance.activityHelper.getLocalizedString("Currently selected: %s", secondaryTextString);
        }

        // Reads isExpanded at call time; during an option click the row is expanded, so the hint
        // offers to collapse.
        if (isExpanded) {
            talkBack += ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to collapse.");
        } else {
            talkBack += ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to expand.");
        }

        // In automated testing mode the header keeps whatever description it had.
        if (!ApiInstance.isAutomatedTesting) {
            header.setContentDescription(talkBack);
        }

        textView.setText(builder);
    }

    private int detailColor() {
        return getResources().getColor(R.color.brandPurpleColor);
    }

    private void setFilterOptions() {
        // Container to hold all filter options.
        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams optionsContainerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed below the header by the same offset the header height uses.
        optionsContainerLayout.topMargin = headerHeight;
        optionsContainer.setLayoutParams(optionsContainerLayout);
        optionsContainer.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
        addView(optionsContainer);

        JSONArray filterOptions = this.rowData.rawData.optJSONArray("filter_options");
        // With no options array, expandedHeight stays init_height, so an expand animates without
        // changing the height.
        if (filterOptions == null) return;

        // Accounts for the top spacer added next and the bottom spacer added after the loop.
        expandedHeight += option_row_v_padding * 2;

        View optionsViewPadding = new View(context);
        optionsViewPadding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, option_row_v_padding));

        optionsContainer.addView(optionsViewPadding);

        for (int i = 0; i < filterOptions.length(); i++) {
            JSONObject filterObj = filterOptions.optJSONObject(i);
            // Entries that are not JSON objects get no view and add no height.
            if (filterObj == null) continue;
            FrameLayout option = new FrameLayout(context);
            option.setLayoutParams(new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, option_row_height));
            option.setPadding(Math.round(25 * density), 0, 0, 0);
            option.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            JSONObject itemJSONObject = filterObj.optJSONObject("cell_data");
            // Without cell_data the option shows an empty title, passes an empty checkbox color,
            // and starts unchecked.
            String title = itemJSONObject == null ? "" : itemJSONObject.optString("title");
            String checkboxColor = itemJSONObject == null ? "" : itemJSONObject.optString("checkbox_color");
            boolean selectedCheckBox = itemJSONObject != null && itemJSONObject.optBoolean("selected");

            // A title listed in selectedFilter checks the option even when its JSON says
            // unselected.
            if (!title.isEmpty() && this.selectedFilter != null && this.selectedFilter.contains(title)) {
                selectedCheckBox = true;
            }

            TextView optionLabel = new TextView(context);
            FrameLayout.LayoutParams optionLabelLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            optionLabelLayout.gravity = Gravity.CENTER_VERTICAL;
            optionLabel.setLayoutParams(optionLabelLayout);
            optionLabel.setPadding(Math.round(47.5f * density), 0, Math.round(8 * density), 0);
            optionLabel.setText(title);
            optionLabel.setGravity(Gravity.CENTER_VERTICAL);
            optionLabel.setTextColor(Color.BLACK);
            optionLabel.setLines(2);
            TDFont.setFont(optionLabel, TDFonts.fieldBodyFont());
            optionLabel.setEllipsize(TextUtils.TruncateAt.END);
            option.addView(optionLabel);

            final TintableCheckBox cb = new TintableCheckBox(context, checkboxColor);
            // Not clickable, so touches go to the option frame, whose listener toggles the box.
            cb.setClickable(false);
            if (selectedCheckBox) {
                cb.setChecked(true);
                optionLabel.setTextColor(detailColor());
                // Writes the flag back so the summary counts this option; the summary is rebuilt
                // for each preselected option, so after the loop it reflects all of them.
                updateCellData(itemJSONObject, true);
                setSecondaryText(headerSecondaryTextForSection(), headerLabel);
                if (!ApiInstance.isAutomatedTesting) {
                    option.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) + " " + ApiInstance.activityHelper.getLocalizedString("Checked.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                }
            }

            // Covers both options that were never selected and any box that did not end up
            // checked.
            if (!ApiInstance.isAutomatedTesting && !cb.isChecked()) {
                option.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) + " " + ApiInstance.activityHelper.getLocalizedString("Not checked.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
            }

            option.addView(cb);
            // Relies on the box holding FrameLayout.LayoutParams once added; changing gravity on
            // that object takes effect at the next layout.
            FrameLayout.LayoutParams cbLayout = (FrameLayout.LayoutParams) cb.getLayoutParams();
            cbLayout.gravity = Gravity.CENTER_VERTICAL;

            final String optionTitle = title;
            option.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the box first, then reads its new state to choose color and
                    // description.
                    cb.performClick();
                    boolean isSelected;
                    if (cb.isChecked()) {
                        isSelected = true;
                        optionLabel.setTextColor(detailColor());
                        if (!ApiInstance.isAutomatedTesting) {
                            option.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", optionTitle) + " " + ApiInstance.activityHelper.getLocalizedString("Checked.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                        }
                    } else {
                        isSelected = false;
                        optionLabel.setTextColor(Color.BLACK);
                        if (!ApiInstance.isAutomatedTesting) {
                            option.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", optionTitle) + " " + ApiInstance.activityHelper.getLocalizedString("Not checked.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                        }
                    }
                    // The JSON must be updated before the summary is rebuilt, because
                    // headerSecondaryTextForSection reads the selected flags from it.
                    updateCellData(itemJSONObject, isSelected);
                    setSecondaryText(headerSecondaryTextForSection(), headerLabel);

                    if (listViewController instanceof FilterViewController) {
                        FilterViewController fvc = (FilterViewController) listViewController;
                        fvc.checkDuplicateOptions(optionTitle, headerLabel);
                    }

                }
            });

            optionsContainer.addView(option);
            // Counts only options that got a view, matching the rows inside the container.
            expandedHeight += option_row_height;
            optionsMap.put(title, option);
        }

        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, option_row_v_padding));
        optionsContainer.addView(view);
    }

    /**
     * Replaces the selected flag in the given cell_data; any exception is printed and not
     * rethrown.
     */
    private static void updateCellData(@NonNull JSONObject cellDataObj, boolean isSelected) {
        try {
            cellDataObj.remove("selected");
            cellDataObj.put("selected", isSelected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With 5 options and only Gold selected this returns (Gold), with 3 selected (3), with all 5
     * the localized (All), and with none an empty string. An array with no cell_data entries gives
     * 0 selected of 0 and so also returns the All text.
     */
    private String headerSecondaryTextForSection() {
        String data = "";
        if (rowData == null || rowData.rawData == null)
            return data;

        JSONArray filterOptions = rowData.rawData.optJSONArray("filter_options");
        if (filterOptions == null) {
            return data;
        }

        Pair<ArrayList<String>, Integer> selectedSet = getSelectedOptions(filterOptions, "title");

        if (selectedSet.first.size() == selectedSet.second) {
            data = "(" + ApiInstance.activityHelper.getLocalizedString("All") + ")";
        } else if (selectedSet.first.size() == 1) {
            data = "(" + selectedSet.first.get(0) + ")";
        } else if (selectedSet.first.size() > 1) {
            data = "(" + selectedSet.first.size() + ")";
        }

        return data;
    }

    /**
     * Counts every option that has a cell_data object as part of the total, but only lists
     * selected ones whose value for key is non-empty, so a selected option with an empty title
     * counts toward the total yet not toward the list.
     */
    public static Pair<ArrayList<String>, Integer> getSelectedOptions(@NonNull JSONArray filterOptions, @NonNull String key) {
        ArrayList<String> selectedDataArray = new ArrayList<>();
        int totalOptions = 0;
        for (int i = 0; i < filterOptions.length(); i++) {
            JSONObject optionObject = filterOptions.optJSONObject(i);
            if (optionObject == null) continue;
            JSONObject cellDataObj = optionObject.optJSONObject("cell_data");
            if (cellDataObj == null)
                continue;
            totalOptions++;
            boolean isItemSelected = cellDataObj.optBoolean("selected");
            if (isItemSelected) {
                String titleString = cellDataObj.optString(key);
                if (titleString.isEmpty()) continue;
                selectedDataArray.add(titleString);
            }
        }

        return new Pair<>(selectedDataArray, totalOptions);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height constraint is ignored; the row is always exactly currentHeight tall,
        // and content below that falls outside its bounds.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
    }

    private void expand() {
        if (isExpanded || isAnimating) return;

        if (screenScrollView == null) {
            // Searched only while none has been found, so an earlier result is reused.
            screenScrollView = getScreenScrollView(getParent());
        }

        if (screenScrollView != null) {
            screenScrollView.addOnScrollChangeListener(scrollChangeListener);
        }

        // Floats give a smooth height; each frame rounds to whole pixels.
        ValueAnimator animator = ValueAnimator.ofFloat(init_height, expandedHeight);
        animator.setDuration(ANIM_DURATION);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
                arrowImage.setRotation(180 - (valueAnimator.getAnimatedFraction() * 180));
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                currentHeight = Math.round(animatedValue);
                // requestLayout makes onMeasure run again with the new currentHeight.
                requestLayout();
            }
        });

        // Set before start so a second tap in the same frame is ignored.
        isAnimating = true;
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
            @Override public void onAnimationCancel(Animator animation) { }

            @Override public void onAnimationEnd(Animator animation) {
                isExpanded = true;
                isAnimating = false;
            }
        });
    }

    private void contract() {
        if (!isExpanded || isAnimating) return;

        // The scroll listener stays registered while shrinking, and isExpanded stays true until
        // the end, so the header keeps being positioned during the animation.
        ValueAnimator animator = ValueAnimator.ofFloat(expandedHeight, init_height);
        animator.setDuration(ANIM_DURATION);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
                arrowImage.setRotation(valueAnimator.getAnimatedFraction() * 180);
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                currentHeight = Math.round(animatedValue);
                requestLayout();
            }
        });

        isAnimating = true;
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
            @Override public void onAnimationCancel(Animator animation) { }

            @Override public void onAnimationEnd(Animator animation) {
                isExpanded = false;
                isAnimating = false;
                // Moves the header back to its place before the listener is removed, since no
                // later scroll will reset it.
                header.setTranslationY(0);

                if (screenScrollView != null) {
                    screenScrollView.removeOnScrollChangeListener(scrollChangeListener);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // When the width changes after the first layout, the header pin is recomputed for the new
        // geometry.
        int newWidth = getWidth();
        if (newWidth != width) {
            if (width != 0) {
                scrollChangeListener.onScroll();
            }

            width = newWidth;
        }
    }

    /**
     * Runs the inherited handle steps in a fixed order with this row's data, controller and
     * counter.
     */
    @Override
    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleBranding(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSenderNameLabel(rowData);
        handleSublabel(rowData);
        handleMessageThreadBadge(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // Reapplies the body font to the header label and every option label after the inherited
        // handling.
        setTextSize();
    }
}
