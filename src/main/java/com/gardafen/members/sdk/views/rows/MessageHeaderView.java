/*
 * Builds a message-detail header row: an inflated header whose subject line joins a title and
 * subtitle in different styles, followed by title/value label pairs for each message detail.
 * Construction inflates the header as child 0, then reads the field's JSON field data and appends
 * a top label, a bottom label and, for details that are not full-line, a hidden separator.
 * onMeasure computes every child's bounds by hand and stores them in a per-view tag, placing a
 * non-full-line block beside the previous one when it fits the width. onLayout then only applies
 * those stored bounds.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.MessageDetail;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MessageHeaderView extends TableRow {

    private final int MARGIN_GENERAL		= getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    /**
     * Half the general margin, rounded; e.g. a 15px margin gives 7.5, which rounds to 8. Used as
     * each top label's top margin.
     */
    private final int MARGIN_TOP			= Math.round((MARGIN_GENERAL / 2.0f));
    private final int SEPARATOR_WIDTH		= this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

    private Field field;
    private ListViewController listViewController;

    public TDTextView consultNameTV;

    /**
     * Holds the bounds onMeasure computes for one child; it is kept in a view tag rather than in
     * the view's layout params and read back by onLayout.
     */
    class MessageHeaderLayoutParams {
        int left;
        int top;
        int right;
        int bottom;

        public void setDimens(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    private MainActivity mainActivity;
    public MessageHeaderView(MainActivity a, Field field, ListViewController listViewController) {
        super(a);
        this.mainActivity = a;
        this.field = field;
        field.view = this;
        this.listViewController = listViewController;
        // initView must run first: performSetup reads rowView, and the detail labels must come
        // after the header so that child 0 is the header row onMeasure skips.
        initView();
        this.performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow tablerow = (TableRow) inflater.inflate(R.layout.gardafen_row_list_view_message_detail_header, null);
        // Bottom padding is cleared so the first detail block's top margin alone sets the gap
        // below the header.
        tablerow.setPadding(tablerow.getPaddingLeft(), tablerow.getPaddingTop(), tablerow.getPaddingRight(), 0);
        int grayColor = ColorUtils.colorForColorString(mainActivity, "messageCellGray");
        tablerow.setBackgroundColor(grayColor);
        setBackgroundColor(grayColor);
        rowView = tablerow;
        setLayoutParamsTag(tablerow);
        addView(tablerow);
    }

    @Override
    protected void performSetup() {
        consultNameTV = (TDTextView) rowView.findViewById(R.id.message_detail_header_subject);
        // If field_data is missing or not a JSONObject, the subject text is left alone and no
        // detail views are added.
        Object obj = field.data.get("field_data");
        if (obj != null && obj instanceof JSONObject) {
            FieldData fieldData = new FieldData((JSONObject)obj, field);
            SpannableStringBuilder headerTextSpanStringBuilder = new SpannableStringBuilder();
            headerTextSpanStringBuilder.append(fieldData.headerTitle);
            headerTextSpanStringBuilder.append(" ");
            headerTextSpanStringBuilder.append(fieldData.headerSubtitle);
            // Apply the font using a custom Span
            headerTextSpanStringBuilder.setSpan(new CustomTypefaceSpan(TDFonts.messageHeaderTitleFont().getTypeface()), 0, headerTextSpanStringBuilder.length() - fieldData.headerSubtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The font span above ends where the subtitle starts, so it covers the title and the
            // space: title "Visit" and subtitle "Dr" give "Visit Dr", font over 0–6, colour over
            // 6–8. An empty subtitle gets no colour span.
            if(!fieldData.headerSubtitle.isEmpty()){
                headerTextSpanStringBuilder.setSpan(new ForegroundColorSpan(mainActivity.getResources().getColor(R.color.message_dark_gray_text)), headerTextSpanStringBuilder.length() - fieldData.headerSubtitle.length(), headerTextSpanStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            consultNameTV.setText(headerTextSpanStringBuilder);
            setupDetailViews(fieldData);
        }
    }

    /**
     * super.onMeasure runs first so every child has a measured size; the loop then turns those
     * sizes into stored bounds, keeping a running top that starts just below the header.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = rowView.getMeasuredHeight();
        int top = measuredHeight;

        // The header row sits at the origin with its own measured size.
        setLayoutParams(rowView, 0, 0, rowView.getMeasuredWidth(), measuredHeight);

        View bottomView = null;

        // Children after the header row come as top label, bottom label and an optional separator
        for (int i=1; i<this.getChildCount(); i+=2) {
            View topView = this.getChildAt(i);
            bottomView = this.getChildAt(i + 1);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topView.getLayoutParams();
            int left = params.leftMargin;
            boolean isFullLine = true;
            Object obj = topView.getTag(R.id.gardafen_message_center_detail_is_full_line);
            if (obj != null) {
                isFullLine = (Boolean)obj;
            }
            // Once any detail exists the child count is at least 3, so in practice this is simply
            // the opposite of the full-line flag.
            boolean hasSeparator = (!isFullLine && this.getChildCount()-3 >= 0);
            // True only when the previous block ended with a separator, i.e. was not full-line;
            // its top label is then at i-3 and its bottom label at i-2.
            boolean isNewLine = (hasSeparator && i!=1 && getChildAt(i-1).getTag(R.id.gardafen_separator_no_print) != null);
            if (isNewLine) {
                int rightTopView = topView.getMeasuredWidth();
                int rightBottomView = bottomView.getMeasuredWidth();
                int blockRight = ((rightTopView > rightBottomView) ? rightTopView : rightBottomView);
                // Side-by-side placement needs room: with the previous block ending at 300, a
                // widest new label of 200 and a margin of 16, 300+200+32 = 532 fits a 1000px
                // width; more than the width stacks the block instead.
                if (getBlockRight(i) + blockRight + MARGIN_GENERAL*2 > width) {
                    isNewLine = false;
                }
            }
            if (isNewLine) {
                // Aligns this block's top with the previous block's top label so the two sit on
                // one line.
                top = getLayoutParamsTop(getChildAt(i-3));
                int bottom = top + topView.getMeasuredHeight();
                left = getBlockRight(i) + params.leftMargin;
                int right = left + topView.getMeasuredWidth();
                setLayoutParams(topView, left, top, right, bottom);
                top += topView.getMeasuredHeight();

                params = (RelativeLayout.LayoutParams)bottomView.getLayoutParams();
                top += params.topMargin;
                bottom = top + bottomView.getMeasuredHeight();
                setLayoutParams(bottomView, left, top, left + bottomView.getMeasuredWidth(), bottom);
                // The separator between the two blocks was hidden when the previous block was
                // placed, so it shows only between side-by-side blocks.
                getChildAt(i-1).setVisibility(View.VISIBLE);
                top += bottomView.getMeasuredHeight() + params.topMargin;
            } else {
                // Stacked case: the block starts at the left margin below everything placed so
                // far.
                top += params.topMargin;
                int bottom = top + topView.getMeasuredHeight();
                left = params.leftMargin;
                int right = left + topView.getMeasuredWidth();
                setLayoutParams(topView, left, top, right, bottom);
                top += topView.getMeasuredHeight();

                params = (RelativeLayout.LayoutParams)bottomView.getLayoutParams();
                // addBottomLabel sets no top margin, so the value label sits directly under its
                // title label.
                top += params.topMargin;
                bottom = top + bottomView.getMeasuredHeight();
                left = params.leftMargin;
                right = left + bottomView.getMeasuredWidth();
                setLayoutParams(bottomView, left, top, right, bottom);
                top += bottomView.getMeasuredHeight() + params.topMargin;
            }

            if (hasSeparator) {
                View separatorView = this.getChildAt(i + 2);
                separatorView.setVisibility(View.INVISIBLE);
                // The separator goes at the right edge of this block's wider label plus its right
                // margin, the same x a following side-by-side block is measured from, and spans
                // from the top label's top to the bottom label's bottom.
                left = getBlockRight(i + 3);
                setLayoutParams(separatorView, left, getLayoutParamsTop(getChildAt(i)), left + SEPARATOR_WIDTH, getLayoutParamsBottom(getChildAt(i + 1)));
                // Together with the loop's step of 2, this skips the separator so the next block
                // starts at i+3.
                i++;
            }
        }

        // Height is the last bottom label's bottom plus one general margin; with no details the
        // size from super.onMeasure is kept.
        if (bottomView != null) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getLayoutParamsBottom(bottomView) + MARGIN_GENERAL);
        }
    }

    @Override protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        // Children are repositioned on every layout pass with the bounds computed in onMeasure.
        for (int i=0; i<this.getChildCount(); i++) {
            applyLayoutParams(this.getChildAt(i));
        }
    }

    /**
     * Returns the larger of right edge plus right margin of the children at index-3 and index-2.
     * Called with a block's index these are the previous block's two labels; called with i+3 they
     * are block i's own labels.
     */
    private int getBlockRight(int index) {
        View view = this.getChildAt(index - 2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        int blockRight = getLayoutParamsRight(view) + params.rightMargin;
        view = this.getChildAt(index - 3);
        params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        int w = getLayoutParamsRight(view) + params.rightMargin;
        if (w > blockRight) {
            blockRight = w;
        }
        return blockRight;
    }

    private void setupDetailViews(FieldData fieldData) {
        // With no details, the subject's bottom padding is dropped and only the header row is
        // shown.
        if (fieldData == null || fieldData.details == null || fieldData.details.size() <= 0) {
            consultNameTV.setPadding(consultNameTV.getPaddingLeft(), consultNameTV.getPaddingTop(), consultNameTV.getPaddingRight(), 0);
            return;
        }

        // Children are appended in the order onMeasure expects: top label, bottom label, then a
        // separator only for non-full-line details.
        for (int i=0; i<fieldData.details.size(); i++) {
            MessageDetail messageDetail = fieldData.details.get(i);
            addTopLabel(messageDetail, i);
            addBottomLabel(messageDetail);
            if (!messageDetail.isFullLine)
            {
                addSeparatorView();
            }
        }
    }

    private void addSeparatorView() {
        View separatorView = new View(mainActivity);
        // Starts hidden; onMeasure makes it visible only when the following block is placed beside
        // this one.
        separatorView.setVisibility(View.INVISIBLE);
        separatorView.setBackgroundColor(getResources().getColor(R.color.menu_separator));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SEPARATOR_WIDTH, RelativeLayout.LayoutParams.MATCH_PARENT);
        separatorView.setLayoutParams(params);
        // onMeasure uses this tag to recognise that the previous block ended with a separator.
        separatorView.setTag(R.id.gardafen_separator_no_print, Boolean.valueOf(true));
        setLayoutParamsTag(separatorView);
        addView(separatorView);
    }

    private void addBottomLabel(MessageDetail messageDetail) {
        Field field = new Field();
        field.links = messageDetail.links;
        if((messageDetail.value == null) || messageDetail.value.isEmpty()){
            // A null or empty value is shown as a single space.
            field.title = " ";
        } else {
            field.title = messageDetail.value;
        }
        field.params = new ArrayList<>();
        if (messageDetail.links.size() > 0) {
            for (Link link : field.links) {
                // Each link is pointed at the new field built for this label.
                link.field = field;
            }
        }
        field.topMargin = 1;
        FormTextLabelTextView label = new FormTextLabelTextView(listViewController.activity, field, listViewController);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = MARGIN_GENERAL;
        params.rightMargin = MARGIN_GENERAL;
        label.setLayoutParams(params);
        label.setTypeface(TDFonts.regularFont().getTypeface());
        // Non-full-line values are kept to one line so blocks can sit side by side; full-line
        // values may wrap up to 500 lines.
        if (!messageDetail.isFullLine()) {
            label.setMaxLines(1);
        } else {
            label.setMaxLines(500);
        }
        setLayoutParamsTag(label);
        addView(label);
    }

    private void addTopLabel(MessageDetail messageDetail, int index) {
        TextView label = new FormTextLabelTextView(listViewController.activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = MARGIN_GENERAL;
        params.rightMargin = MARGIN_GENERAL;
        params.topMargin = MARGIN_TOP;
        label.setLayoutParams(params);
        // A null or empty title is shown as a single space.
        if((messageDetail.title == null) || messageDetail.title.isEmpty()){
            label.setText(" ");
        } else {
            label.setText(messageDetail.title);
        }
        label.setTypeface(TDFonts.regularFont().getTypeface());
        label.setTextColor(ColorUtils.colorForColorString(mainActivity, "darkGray"));
        label.setMaxLines(1);
        // onMeasure reads this flag; a top label without it is treated as full-line.
        label.setTag(R.id.gardafen_message_center_detail_is_full_line, Boolean.valueOf(messageDetail.isFullLine));
        setLayoutParamsTag(label);
        addView(label);
    }

    /**
     * Each child gets a fresh bounds holder; without it setLayoutParams ignores the view and the
     * getters return 0.
     */
    private void setLayoutParamsTag(View view) {
        view.setTag(R.id.gardafen_message_header_layout_params, new MessageHeaderLayoutParams());
    }

    /**
     * Views without a bounds tag are left where they are.
     */
    private static void applyLayoutParams(View view) {
        Object obj = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(obj instanceof MessageHeaderLayoutParams)) {
            return;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams)obj;
        view.layout(params.left, params.top, params.right, params.bottom);
    }

    private static void setLayoutParams(View view, int left, int top, int right, int bottom) {
        Object obj = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(obj instanceof MessageHeaderLayoutParams)) {
            return;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams)obj;
        params.setDimens(left, top, right, bottom);
    }

    private static int getLayoutParamsRight(View view) {
        Object obj = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(obj instanceof MessageHeaderLayoutParams)) {
            return 0;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams)obj;
        return params.right;
    }

    private static int getLayoutParamsTop(View view) {
        Object obj = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(obj instanceof MessageHeaderLayoutParams)) {
            return 0;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams)obj;
        return params.top;
    }

    private static int getLayoutParamsBottom(View view) {
        Object obj = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(obj instanceof MessageHeaderLayoutParams)) {
            return 0;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams)obj;
        return params.bottom;
    }

    @Override
    public void onConfigurationChanged() {
        if(consultNameTV != null){
            TDFont.setFont(consultNameTV,TDFonts.messageHeaderTitleFont());
        }
        for (int i = 0; i<getChildCount(); i++) {
            if (getChildAt(i) instanceof FieldValueHandler) {
                FieldValueHandler handler = (FieldValueHandler)getChildAt(i);
                handler.onConfigurationChanged();
            }
        }
    }
}
