/*
 * Builds a collapsible section row: a header with a title, an arrow and a separator, over a
 * vertical container of sub-rows made from the section's row data. The constructor builds the
 * header, then the sub-rows, adding up their measured heights into expandedHeight. onMeasure
 * forces the row's height to currentHeight, and expand and contract animate currentHeight between
 * the collapsed and expanded heights. While the row is expanded, a listener on the nearest
 * ScreenScrollView ancestor moves the header with setTranslationY so that it stays at the scroll
 * view's top edge while the section scrolls past.
 */
package com.gardafen.members.sdk.views.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;

@SuppressLint("ViewConstructor")
public final class SectionRowView extends TableRow {

    /**
     * Height when fully open: starts at the collapsed height and grows by each sub-row's measured
     * height plus one separator in setSubRows.
     */
    private int expandedHeight;
    /**
     * Height that onMeasure enforces; it moves between init_height and expandedHeight during
     * animation.
     */
    private int currentHeight;
    private static final int ANIM_DURATION = 250;
    /**
     * Static, so it is shared by every instance and overwritten by each full constructor with 55dp
     * in pixels, for example 110 at density 2.
     */
    private static int init_height;
    public TextView headerLabel;
    private SectionTableRowData rowData;
    private LinearLayout optionsContainer;
    private float density;
    private RelativeLayout header;
    private int headerHeight;
    /**
     * Set only when an animation ends, or at construction when the data starts expanded.
     */
    private boolean isExpanded;
    /**
     * Blocks a second expand or contract from starting while one is running.
     */
    private boolean isAnimating;
    private ImageView arrowImage;
    private Context context;
    private int counter;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    /**
     * Width seen at the last layout; 0 until the first layout.
     */
    private int width;
    /**
     * Found lazily by walking up the parents, because the row has no parent while its constructor
     * runs.
     */
    private ScreenScrollView screenScrollView;

    public SectionRowView(Context context) {
        super(context);
    }

    /**
     * Recurses up the parent chain and returns the first ScreenScrollView, or null on reaching the
     * top.
     */
    private ScreenScrollView getScreenScrollView(ViewParent parent) {
        if (parent == null)
            return null;
        else if (parent instanceof ScreenScrollView) {
            return (ScreenScrollView) parent;
        } else {
            return getScreenScrollView(parent.getParent());
        }
    }

    // Keeps the header pinned to the top of the scroll view while the expanded section scrolls past it
    private ScrollChangeListener scrollChangeListener = new ScrollChangeListener() {
        @Override
        public void onScroll() {
            if (!isExpanded) {
                header.setTranslationY(0);
                return;
            }
            if (screenScrollView == null) {
                return;
            }
            // Both positions are in screen coordinates, so the row's offset inside nested
            // containers cancels out when they are compared.
            int[] viewLocation = {0, 0};
            getLocationOnScreen(viewLocation);

            int[] scrollViewLocation = {0, 0};
            screenScrollView.getLocationOnScreen(scrollViewLocation);

            // True only when the section straddles the scroll view's top edge: its top is at or
            // above that edge and its bottom is at or below it.
            if (viewLocation[1] <= scrollViewLocation[1]
                    && (viewLocation[1] + currentHeight)
                    >= scrollViewLocation[1]) {
                // While at least headerHeight of the section is still visible, pin the header to
                // the scroll view's top; e.g. scroll view top 300, row top 100 gives a translation
                // of 200. Otherwise park it at currentHeight - headerHeight, the bottom of the row,
                // so it leaves with the section.
                if (((viewLocation[1] + currentHeight) - headerHeight) >= scrollViewLocation[1]) {
                    header.setTranslationY(scrollViewLocation[1]
                            - viewLocation[1]);
                } else {
                    header.setTranslationY(currentHeight - headerHeight);
                }
            } else {
                header.setTranslationY(0);
            }
        }
    };

    public SectionRowView(MainActivity context, SectionTableRowData rowData,
                          ListViewController listViewController,
                          LinearLayout showMoreViewsContainer,
                          int counter) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        // Collapsed height of 55dp, rounded to whole pixels.
        int initHeight = Math.round(55 * density);
        init_height = initHeight;
        this.currentHeight = init_height;
        this.expandedHeight = init_height;
        // Without row data or raw data, nothing is built and the row stays an empty row of
        // collapsed height.
        if (rowData != null && rowData.rawData != null) {
            this.context = context;
            // Header height adds the separator thickness so the separator sits just below the 55dp
            // label area.
            headerHeight = init_height + context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
            this.rowData = rowData;
            this.listViewController = listViewController;
            this.showMoreViewsContainer = showMoreViewsContainer;
            this.counter = counter;
            rowView = this;
            // Order matters: setHeaderView must run before setSubRows, which reads headerHeight
            // for the container's top margin. The header is added after the options container so
            // that it is drawn above the sub-rows when translated over them.
            setHeaderView(context);
            setSubRows();
            addView(header);

            performSetup();

            // A section that starts open gets its full height at once, with no animation; the
            // scroll listener is attached later in onLayout.
            if (rowData.expanded) {
                isExpanded = true;
                currentHeight = expandedHeight;
                arrowImage.setRotation(0);
            }
        }
    }

    private void setHeaderView(Context cx) {
        header = new RelativeLayout(cx);

        header.setBackgroundColor(0xfff8f8f8);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                headerHeight);
        header.setLayoutParams(layoutParams);

        int padding = cx.getResources()
                .getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The horizontal padding goes on the row itself, not on the header, so it also insets the
        // sub-row container.
        setPadding(padding, 0, padding, 0);

        headerLabel = new TextView(cx);
        TDFont.setFont(headerLabel, TDFonts.fieldTitleLabelFont());
        headerLabel.setMaxLines(3);
        headerLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The 70dp right padding keeps up to three lines of title text clear of the arrow on the
        // right.
        headerLabel.setPadding(Math.round(10 * density), 0, Math.round(70 * density), 0);
        LayoutParams headerLabelParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, init_height);
        headerLabel.setLayoutParams(headerLabelParams);
        headerLabel.setEllipsize(TextUtils.TruncateAt.END);
        headerLabel.setTextColor(0xFF000000);

        headerLabel.setText(rowData.headerTitle);

        header.addView(headerLabel);

        arrowImage = new ImageView(cx);
        arrowImage.setImageResource(R.drawable.icn_carrot_down);
        LayoutParams arrowParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        arrowParams.rightMargin = Math.round(density * 20);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.topMargin = Math.round(density * 22);
        arrowImage.setLayoutParams(arrowParams);
        // 180 degrees marks the collapsed state; expand rotates it to 0 and contract brings it
        // back to 180.
        arrowImage.setRotation(180);
        arrowImage.setColorFilter(0xffBBBBBB);
        header.addView(arrowImage);

        header.setOnClickListener(clickedView -> {
            if (!isExpanded) {
                expand();
            } else {
                contract();
            }
        });

        View separator = new View(cx);
        separator.setBackgroundColor(cx.getResources().getColor(R.color.menu_separator));
        LayoutParams separatorParams =
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        cx.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        // The top margin puts the separator just under the 55dp label area, inside the taller
        // header.
        separatorParams.topMargin = init_height;
        separator.setLayoutParams(separatorParams);

        header.addView(separator);
    }

    /**
     * Builds a two-part text in the given view: the raw data's filter_header in black, then, if
     * text is non-empty, a space and the text in the brand colour. Both parts use the field body
     * typeface. With null or empty text only the header part is shown.
     */
    public void setSecondaryText(String text, TextView textView) {
        SpannableStringBuilder message = new SpannableStringBuilder();
        String header = rowData.rawData.optString("filter_header");
        message.append(header);
        message.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()),
                0,
                header.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new ForegroundColorSpan(0xFF000000),
                0,
                message.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (text != null && !text.isEmpty()) {
            // The space is part of the coloured range, because the span start is measured back
            // from the end by the prefixed text's length.
            text = " " + text;
            message.append(text);
            message.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()),
                    message.length() - text.length(),
                    message.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            message.setSpan(new ForegroundColorSpan(detailColor()),
                    message.length() - text.length(),
                    message.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(message);
    }

    private int detailColor() {
        return getResources().getColor(R.color.brandPurpleColor);
    }

    /**
     * Picks the view class for one sub-row from the type and flags of its data and returns it, or
     * null when data is null or no branch makes a view. nextData is the following item, or null
     * for the last one, and is read only to decide the extra-options flag.
     */
    private TableRow addNextCell(TableRowData data, TableRowData nextData, int counter) {
        TableRow row = null;
        if (data != null) {
            if (data instanceof FilterTableRowData) {
                FilterRowView filterRowView =
                        new FilterRowView(MainActivity.mainActivity,
                                (FilterTableRowData) data, listViewController,
                                showMoreViewsContainer, counter);
                row = filterRowView;
                ((FilterTableRowData) data).filterRowView = filterRowView;
                // The filter view is linked back into its data and recorded in the controller's
                // filter list, so the controller can find it later.
                listViewController.filterRows.add((FilterTableRowData) data);
                if (filterRowView.hasSuperHeader) {
                    new FilterHeaderCellView(MainActivity.mainActivity,
                            (FilterTableRowData) data, listViewController, showMoreViewsContainer, counter);
                }
            } else if (data instanceof ProviderTableRowData) {
                row = new BHProviderCellView(MainActivity.mainActivity, data,
                        listViewController, showMoreViewsContainer, counter);
            } else if (data.useMessageCell) {
                // Message cells are built only on the MessageCenter and MessageCenterDetail
                // screens; on any other screen this branch leaves row null.
                if (listViewController.screenData.name.equals("MessageCenter")) {
                    row = new MessageCenterInboxCellView(MainActivity.mainActivity, data,
                            listViewController, showMoreViewsContainer, counter, false);
                } else if (listViewController.screenData.name.equals("MessageCenterDetail")) {
                    row = new MessageDetailGenericCellView(MainActivity.mainActivity, data,
                            listViewController, showMoreViewsContainer, counter);
                    listViewController.checkExpandOrCollapseRow(row, data);
                }
            } else if (data.useMessageHeaderExtraCell
                    || (data.subLabelLower != null
                    && !data.subLabelLower.toString().isEmpty())) {
                // This cell type is made only when there is a following item, so a last item of
                // this kind produces no view.
                if (nextData != null) {
                    row = new MessageHeaderExtraOptionsCellView(MainActivity.mainActivity,
                            data, listViewController, showMoreViewsContainer, counter,
                            listViewController.isExtraOptionsCell(nextData));
                }
                listViewController.checkExpandOrCollapseRow(row, data);
            } else {
                row = new CommonCellView(MainActivity.mainActivity, data,
                        listViewController, showMoreViewsContainer, counter);
                listViewController.checkExpandOrCollapseRow(row, data);
            }
            if (row != null) {
                Logger.TDLogI(this,
                        "Adding row of type: " + row.getClass().getSimpleName());
                return row;
            }
        }
        return null;
    }

    private void setSubRows() {
        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The top margin of headerHeight starts the sub-rows just below the header and its
        // separator.
        params.topMargin = headerHeight;
        optionsContainer.setLayoutParams(params);
        addView(optionsContainer);

        if (rowData.rowData.size() > 0) {
            for (int i = 0; i < rowData.rowData.size(); ++i) {
                RelativeLayout subCell = null;
                // Passes the next item as lookahead and offsets the counter by the index, for
                // example counter 4 gives 4, 5 and 6 for three items.
                if ((i + 1) != rowData.rowData.size()) {
                    subCell =
                            addNextCell(rowData.rowData.get(i),
                                    rowData.rowData.get(i + 1), i + counter);
                } else {
                    subCell = addNextCell(rowData.rowData.get(i),
                            null, i + counter);
                }
                // Items without a view add no height and no separator.
                if (subCell == null) {
                    continue;
                }
                optionsContainer.addView(subCell);

                View separator = listViewController.getSeparatorView(false, false);
                optionsContainer.addView(separator);
                expandedHeight += getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

                // Each sub-row is measured at exactly the root controller's width with no height
                // limit (mode 0 is UNSPECIFIED), so its natural height can be added. For example,
                // with a collapsed height of 110, a separator of 2 and two sub-rows of 150 each,
                // expandedHeight ends at 414.
                subCell.measure(View.MeasureSpec.makeMeasureSpec(getRootVCWidth(),
                        View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, 0));
                expandedHeight += subCell.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height request is ignored; the row is always exactly currentHeight tall,
        // which is how the animation shows or hides the sub-rows below the header.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Returns the width of the navigation controller's top controller, or 0 if the controller, the
     * navigation controller or the top controller is missing.
     */
    private int getRootVCWidth() {
        int width = 0;

        if (listViewController != null &&
                listViewController.navigationController != null &&
                (listViewController.navigationController.getTopController() != null)) {
            width = listViewController.navigationController.getTopController().width;
        }

        return width;
    }

    private void expand() {
        if (!isExpanded && !isAnimating) {

            // The scroll listener is attached before the animation starts. onScroll does nothing
            // but reset the header until isExpanded becomes true at the end of the animation.
            if (screenScrollView == null) {
                screenScrollView = getScreenScrollView(getParent());
            }

            if (screenScrollView != null) {
                screenScrollView.addOnScrollChangeListener(scrollChangeListener);
            }

            // Each frame sets currentHeight from the animated value and calls requestLayout, which
            // runs onMeasure with the new height, while the arrow turns from 180 to 0 degrees.
            ValueAnimator animator = ValueAnimator.ofFloat(init_height, expandedHeight);
            animator.setDuration(ANIM_DURATION);
            animator.addUpdateListener(animation -> {
                arrowImage.setRotation(180 - (animation.getAnimatedFraction() * 180));
                currentHeight = Math.round((Float) animation.getAnimatedValue());
                requestLayout();
            });

            isAnimating = true;
            animator.start();

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The state changes only here, so clicks made during the 250ms animation are
                    // ignored by the guards.
                    isExpanded = true;
                    isAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    private void contract() {
        // isExpanded stays true while the section shrinks, so the header keeps its pinned position
        // until the animation ends.
        if (isExpanded && !isAnimating) {
            ValueAnimator animator = ValueAnimator.ofFloat(expandedHeight, init_height);
            animator.setDuration(ANIM_DURATION);
            animator.addUpdateListener(animation -> {
                arrowImage.setRotation(animation.getAnimatedFraction() * 180);
                currentHeight = Math.round((Float) animation.getAnimatedValue());
                requestLayout();
            });

            isAnimating = true;
            animator.start();

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // After collapsing, the header is put back in place and the listener is
                    // removed, so a closed section no longer reacts to scrolling.
                    isExpanded = false;
                    isAnimating = false;
                    header.setTranslationY(0);
                    if (screenScrollView != null) {
                        screenScrollView.removeOnScrollChangeListener(scrollChangeListener);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Covers a section built already expanded, whose scroll view can only be found once the
        // row is attached and laid out.
        if (isExpanded && screenScrollView == null) {
            screenScrollView = getScreenScrollView(getParent());
            if (screenScrollView != null) {
                screenScrollView.addOnScrollChangeListener(scrollChangeListener);
            }
        }
        int newWidth = getWidth();
        // After a width change the header position is worked out again, because the row's height
        // and screen position may have changed. The first layout, when width is still 0, is
        // skipped.
        if (newWidth != width) {
            if (width != 0) {
                scrollChangeListener.onScroll();
            }
            width = newWidth;
        }
    }

    @Override
    protected void performSetup() {
        // Runs the shared row setup helpers with this section's data and position counter.
        setRowClickListener(listViewController, rowData, this);
        handleBackgroundColor(listViewController, rowData, counter);
        handleViewFinalizingTasks(listViewController, rowData, counter,
                showMoreViewsContainer);
    }
}
