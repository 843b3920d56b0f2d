/*
 * Builds and configures one list row from a TableRowData: protected handle* methods each look up
 * an optional child view by id, fill it from the row data and show or hide it, and subclasses call
 * them during setup. Links in the sub labels come from two sources. JSON "links" entries in
 * rawData become clickable, colored spans on the data's own Spannable labels. HTML anchors in the
 * lower sub label are rewritten to marker tags, recorded in linkMap, and split into separate
 * stacked TextViews. A link click either routes an in-app action URL to the list controller or
 * asks for confirmation before opening a browser intent. handleViewFinalizingTasks inserts the
 * row, and a divider right after it, into the controller's container or a show-more container.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.message.MessageTextContentAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener;
import com.gardafen.members.sdk.views.BoldClickableSpan;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For display and visual setup of table row
 */
public class TableRow extends RelativeLayout {

    /**
     * Each "<a href=" in an HTML body is replaced by this marker before Html.fromHtml runs, so the
     * href survives parsing as visible characters that can be found and cut out afterwards;
     * LINK_END_TAG stands in for "</a>" the same way.
     */
    public static final String LINK_START_TAG = "{td link}";
    public static final String LINK_END_TAG = "{link}";
    /**
     * Starts true and is changed only by expandRow and collapseRow.
     */
    public boolean collapsed = true;
    /**
     * Read by getRowData and by sendAccessibilityEvent for the spoken label; this class never
     * assigns it, so a subclass must.
     */
    protected TableRowData rowData;
    public View rowView;
    /**
     * Only consulted in onConfigurationChanged; it stays null unless a subclass assigns it.
     */
    TagLabel tagLabel;
    TextView messageThreadNumTextView;
    /**
     * The label fields are cached by their handle* methods so onConfigurationChanged can reapply
     * fonts. They stay null until those handlers run and find the view.
     */
    TextView nameLabel;
    TextView subLabelTextView;
    TextView lowerSubLabelTV;
    TextView senderNameLabel;
    TextView rightLabel;
    /**
     * Keys are the anchor text captured in getHTMLSpan (marker, quoted href, '>' and link text)
     * and values are URLs; getLinkUrl searches the keys for a link's visible text. Entries build
     * up across calls and nothing here clears them.
     */
    private HashMap<String, String> linkMap = new HashMap<>();

    /**
     * The constructors only forward to RelativeLayout and add no children. Until a subclass adds
     * the row layout, the findViewById lookups in the handlers return null and most handlers do
     * nothing.
     */
    public TableRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRow(Context context) {
        super(context);
    }

    public TableRowData getRowData() {
        return this.rowData;
    }

    /**
     * Sets up listener for row click event
     * @param aListViewController
     * @param aData
     * @param tableRowView
     */
    protected void setRowClickListener(final ListViewController aListViewController, TableRowData aData, final TableRow tableRowView){
        // A disabled row gets no listener at all. Filter and section rows get none even when
        // enabled, so they also miss the accessibility button role.
        if (aData.enabled) {
            if (aData instanceof FilterTableRowData || aData instanceof SectionTableRowData ) {
                //Don't add clickListener
            } else {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The controller receives tableRowView, which callers pass in, rather than
                        // the clicked view v.
                        aListViewController.onListRowClicked(tableRowView);
                    }
                });
                // The button role is given only to rows that actually got a click listener.
                AccessibilityUtils.defineAsButtonForAccessibility(this);
            }
        }
    }

    /**
     * Handles laying out the link in the sub label and attaching the click listener to that link.
     * @param aListViewController
     * @param aData
     */
    protected void handleLinks(final ListViewController aListViewController, TableRowData aData){

        // handle any links inside the main sublabel
        if (aData.rawData != null && aData.rawData.has("links")) {

            // V1 entries pair one "string" label with an array of URLs. Each non-empty URL is
            // applied to the next occurrence of that label, so repeated labels get successive
            // URLs. Example: the label "here" appearing twice, with two URLs, links the first
            // "here" to the first URL and the second "here" to the second.
            try {
                JSONArray array = aData.rawData.getJSONArray("links");
                // loop through each link
                if ( array.length() > 0 ) {
                    for (int i=0; i<array.length(); i++) {
                        // The search position resets for every link entry, so each label is
                        // searched from the start of the text.
                        int startingIndex = 0;
                        String linkLabelString = array.getJSONObject(i).getString("string");
                        JSONArray urlArray = array.getJSONObject(i).getJSONArray("url");
                        // loop through each url
                        for (int j=0; j<urlArray.length(); j++) {
                            String urlString = urlArray.optString(j, "");
                            // subLabel is preferred. The lower sub label is used only when
                            // subLabel lacks the label, so subLabel must be non-null here, and
                            // subLabelLower too whenever subLabel does not contain the label.
                            if ( !urlString.isEmpty() && aData.subLabel.toString().contains(linkLabelString) ) {
                                // work with link but sub label
                                startingIndex = workWithLink(urlString, aListViewController, aData.subLabel, linkLabelString, startingIndex);
                            } else if ( !urlString.isEmpty() && aData.subLabelLower.toString().contains(linkLabelString) ) {
                                // work with link but sub label lower
                                startingIndex = workWithLink(urlString, aListViewController, aData.subLabelLower, linkLabelString, startingIndex);
                            }
                        }// end of urlArray loop
                    } // end of links loop
                }
            } catch (JSONException e) {
                // problem parsing links
                Logger.TDLogE(this, "Error parsing link V1.");
            }
        }
    }

    /**
     * Handles laying out the link in the sub label and attaching the click listener to that link.
     * @param aListViewController
     * @param aData
     */
    protected void handleLinksV2(final ListViewController aListViewController, TableRowData aData){

        // handle any links inside the main sublabel
        if (aData.rawData != null && aData.rawData.has("links")) {
            // Each V2 entry has a single "url" string, a "string" label and an optional "range". A
            // missing "url" or "string" key throws JSONException, which abandons every remaining
            // entry.
            String urlString, linkLabelString, rangeString;
            // Unlike V1, the search position carries over between entries. An entry without a
            // range continues from just past the previous entry's match.
            int startingIndex = 0;

            try {
                JSONArray array = aData.rawData.getJSONArray("links");

                // loop through each link
                if ( array.length() > 0 ) {
                    for (int i=0; i<array.length(); i++) {
                        urlString = array.getJSONObject(i).getString("url");
                        linkLabelString = array.getJSONObject(i).getString("string");
                        rangeString = array.getJSONObject(i).optString("range", "");

                        if ( !rangeString.isEmpty() ) {
                            // The range is read as a bracketed pair. For "{12, 4}", stripping the
                            // first and last characters gives "12, 4", and the part before the
                            // comma, "12", becomes the search start.
                            rangeString = rangeString.substring(1, rangeString.length() - 1);
                            startingIndex = 0;
                            try {
                                // With no comma, indexOf gives -1 and substring throws. The catch
                                // then leaves the start at 0, as it does for a non-numeric value.
                                rangeString = rangeString.substring(0, rangeString.indexOf(","));
                                startingIndex = Integer.parseInt(rangeString);
                            } catch (Exception e) {
                                // range couldn't be parsed, start from the beginning
                            }
                        }

                        // Same preference as V1: subLabel first, then the lower sub label.
                        if ( !urlString.isEmpty() && aData.subLabel.toString().contains(linkLabelString) ) {
                            // work with link but sub label
                                startingIndex = workWithLink(urlString, aListViewController, aData.subLabel, linkLabelString, startingIndex);
                        } else if ( !urlString.isEmpty() && aData.subLabelLower.toString().contains(linkLabelString) ) {
                            // work with link but sub label lower
                                startingIndex = workWithLink(urlString, aListViewController, aData.subLabelLower, linkLabelString, startingIndex);
                        }

                    } // end of links loop
                }
            } catch (JSONException e) {
                // problem parsing links
                Logger.TDLogE(this, "Error parsing link V2.");
            }
        }
    }

    // helper method for the above
    private int workWithLink(final String urlString, final ListViewController aListViewController, Spannable spannableStringForLinks, final String linkLabelString, int startingIndex) {
        final String linkString = linkLabelString;
        // Searches from startingIndex and returns the offset just past the match, so the caller's
        // next search starts after it. When the label is not found it returns startingIndex
        // unchanged. Example: text "see here and here", label "here", start 0 gives a match at 4
        // and returns 8; the next call from 8 matches at 13 and returns 17.
        int start = spannableStringForLinks.toString().indexOf(linkString, startingIndex);
        int end = start >= 0 ? start + linkString.length() : startingIndex;
        // Spans are added only when a match exists.
        if ( !urlString.isEmpty() && start >= 0 ) {
            BoldClickableSpan clickableSpan = new BoldClickableSpan() {

                @Override
                public void onClick(View textView) {

                    // URLs with the in-app action prefix go straight to the controller's openUrl.
                    // Any other URL shows a confirmation alert whose single button launches an
                    // ACTION_VIEW intent for it.
                    if (urlString.startsWith("http://gardafen/action/")) {

                        // action url
                        aListViewController.openUrl(urlString);

                    } else {

                        // ask before leaving for the browser
                        ArrayList<Field> buttons = new ArrayList<>();

                        String barColor = aListViewController.screenData.barColor;
                        Field aButton = new Field();
                        aButton.title = ApiInstance.activityHelper.getLocalizedString("Okay");
                        aButton.color = barColor;
                        // The button uses the bar color unless that is empty or "white". In that
                        // case it uses "lightBlue" on white or clear backgrounds and the screen
                        // background color otherwise. Example: bar "" with background "navy" gives
                        // "navy". Both screen colors must be non-null because they are
                        // dereferenced.
                        if ( barColor.isEmpty() || barColor.equalsIgnoreCase("white")) {
                            if ( aListViewController.screenData.backgroundColor.equalsIgnoreCase("white") || aListViewController.screenData.backgroundColor.equalsIgnoreCase("clear") ) {
                                aButton.color = "lightBlue";
                            } else {
                                aButton.color = aListViewController.screenData.backgroundColor;
                            }
                        }
                        aButton.image = "icn-ok";
                        aButton.clickActionListener = new ClickActionListener() {
                            @Override
                            public void onFieldClicked(Field aField) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(urlString));
                                aListViewController.activity.startActivity(intent);
                            }
                        };
                        buttons.add(aButton);
                        // The title and message are localized, and the cancel label is the
                        // platform's android.R.string.cancel. Only the added button opens the
                        // browser.
                        aListViewController.activity.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Browser"),null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to an external webpage"), aListViewController.activity.getString(android.R.string.cancel), buttons,false,null);


                    }

                }
            };

            // The span covers exactly the matched label. EXCLUSIVE_EXCLUSIVE keeps text inserted
            // at either edge outside the link.
            spannableStringForLinks.setSpan(clickableSpan, start, start + linkString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The link color follows the same fallback as the button, except that white or clear
            // backgrounds give "purple". The spans go onto the row data's own Spannable, so
            // whichever TextView later shows that data displays them.
            String color = aListViewController.screenData.barColor;
            if ( color.isEmpty() || color.equalsIgnoreCase("white")) {
                if ( aListViewController.screenData.backgroundColor.equalsIgnoreCase("white") || aListViewController.screenData.backgroundColor.equalsIgnoreCase("clear") ) {
                    color = "purple";
                } else {
                    color = aListViewController.screenData.backgroundColor;
                }
            }
            spannableStringForLinks.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(aListViewController.activity,color)), start, start + linkString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // When nothing matched, end equals startingIndex, so the caller's position does not move.
        return end;

    }

    /**
     * Sets display options for carrot in table row
     * @param aData
     */
    protected void handleCarrot(TableRowData aData){
        // A non-empty brandColor tints the carrot. showCarrot false makes it INVISIBLE, so it
        // keeps its space. Nothing here makes it visible again, so a true value keeps the layout's
        // own visibility.
        ImageView carrot = (ImageView) findViewById(R.id.common_row_carrot);
        if(carrot != null)
        {
            if(aData.brandColor!=null && aData.brandColor.isEmpty()==false)
                carrot.setColorFilter(ColorUtils.colorForColorString(getContext(), aData.brandColor));
            if(aData.showCarrot==false)
            {
                carrot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Enables or disables the row (and its carrot) from the "selectable" flag in the cell data
     * @param aData
     */
    public void setSelectableStatus(TableRowData aData) {
        // Without rawData, enabled and showCarrot keep whatever values they already had.
        if (aData.rawData == null) {
            return;
        }
        JSONObject cellData = aData.rawData.optJSONObject("cell_data");
        if (cellData != null && cellData.has("selectable")) {
            // The same flag drives both enabled and showCarrot. A non-selectable row therefore
            // loses its click listener (setRowClickListener checks enabled) and its carrot, but
            // only if this runs before those handlers.
            aData.enabled = aData.showCarrot = cellData.optBoolean("selectable");
        }
    }

    /**
     * Displays custom thumbnail images using glide and the thumbnail url in the rowData
     * @param aListViewController
     * @param aData
     */
    protected void handleThumbnailGlide(ListViewController aListViewController, TableRowData aData){

        // An ID of -1 means there is no member attachment to show, and the thumbnail box is left
        // untouched.
        if( (aData.memberID==-1) || (aData.attachmentID==-1))
            return;

        if (findViewById(R.id.common_row_thumbnail_box) != null) {
            findViewById(R.id.common_row_thumbnail_box).setVisibility(View.VISIBLE);
            // A non-empty iconPath wins. Otherwise the URL is built from the API base URL and the
            // two IDs; memberID 5 and attachmentID 9 give base +
            // "//get_image/large?member_id=5&member_attachment_id=9".
            String url = (aData.iconPath != null) && !aData.iconPath.isEmpty() ? aData.iconPath : "" + GardafenAPI.tasBaseUrl + "//get_image/large?member_id=" + aData.memberID + "&member_attachment_id=" + aData.attachmentID;

            // The image is requested only when the context is MainActivity. Otherwise the box is
            // shown with no load started, and this method does not hide the spinner.
            if ( getContext() instanceof MainActivity) {
                ((MainActivity)getContext()).loadImage(url, (ImageView) findViewById(R.id.common_row_thumbnail), new OnCompleteListener() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        // Success and failure both hide the spinner, so it does not stay on screen
                        // after the load finishes either way.
                        stopRowSpinner();
                    }

                    @Override
                    public void onFailure() {
                        stopRowSpinner();
                    }
                }, false);
            }
        }
    }

    /**
     * GONE removes the spinner's space as well. The method does nothing when the layout has no
     * spinner.
     */
    private void stopRowSpinner() {
        View spinner = findViewById(R.id.common_row_thumbnail_spinner);
        if ( spinner != null) {
            spinner.setVisibility(GONE);
        }
    }

    /**
     * allows for ellipsize to be turned off programmatically on large labels with multiline enabled
     * @param aData
     */
    protected void handleEllipsize(TableRowData aData){
        // Ellipsizing is changed only when disableEllipsize is set; otherwise the layout's setting
        // stands.
        if(aData.disableEllipsize)
        {
            lowerSubLabelTV = (TextView)findViewById(R.id.common_row_sub_label_two);
            if(lowerSubLabelTV!=null)
            {
                lowerSubLabelTV.setEllipsize(null);

                // HTML bodies skip the 12-line cap because handleLowerSublabel gives them 99
                // lines.
                if (!aData.useHTMLBody) {
                    lowerSubLabelTV.setMaxLines(12);
                }
            }
        }
    }

    /**
     * Rows whose rawData has both "background_color" and "updated_at", and whose subject is not
     * the consult-summary text, get a solid color that is highlighted when focused. All other rows
     * use the focusable general drawable. rawData must be non-null.
     */
    protected void handleBackgroundColor(ListViewController aListViewController, TableRowData aData, int aViewHeaderCount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the platform focus highlight is turned off, because the
            // backgrounds set here supply their own focused state.
            setDefaultFocusHighlightEnabled(false);
        }

        if ( aData.rawData.has("background_color") && aData.rawData.has("updated_at") && !aData.rawData.optString("subject", "").equals("Your consult summary:")) {
            String bgColor = "white";
            // Rows marked "gray", and the first row on a screen whose name contains "detail", take
            // this branch. Only with aViewHeaderCount 0 do they become "messageCellGray";
            // otherwise they stay white. Example: "gray" with a header count of 3 gives white.
            if (aData.rawData.optString("background_color", "white").equals("gray") || (aViewHeaderCount == 0 && aListViewController.screenData.name.toLowerCase().contains("detail"))) {
                // gray section coming or top cell
                if (aViewHeaderCount == 0) {
                    bgColor = "messageCellGray";
                }
            } else {
                // use the provided background color
                bgColor = aData.rawData.optString("background_color", "white");
            }

            int colorInt = ColorUtils.colorForColorString(aListViewController.activity, bgColor);
            rowView.setBackground(getBgDrawable(colorInt));
        } else {
          rowView.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
        }

        // This runs after the main choice so that special cases override it.
        handleBackgroundColorSpecialCases(aListViewController, aData);
    }

    /**
     * Header extra cells get the gray background even when handleBackgroundColor picked another
     * color. Subclasses can override this to add their own cases.
     */
    protected void handleBackgroundColorSpecialCases(ListViewController aListViewController, TableRowData aData){
        // header extra cells always get the gray background
        if ( aData.useMessageHeaderExtraCell ) {
            int colorInt = ColorUtils.colorForColorString(aListViewController.activity,"messageCellGray");
            rowView.setBackground(getBgDrawable(colorInt));
        }
    }


    protected void handleViewFinalizingTasks(final ListViewController aListViewController, TableRowData aData, final int aViewHeaderCount, LinearLayout aShowMoreViewsContainer) {
        // Message center rows get an inset divider. The insert index is the container's current
        // last child index, so the row lands just before that existing last child.
        boolean shouldAddLeftInset = aListViewController instanceof MessageCenterListViewController;
        int lastViewChildOfScreenItemContainer = aListViewController.screenItemsContainer.getChildCount() - 1;
        handleViewFinalizingTasks(aListViewController, aData, aViewHeaderCount, aShowMoreViewsContainer, lastViewChildOfScreenItemContainer, shouldAddLeftInset);
    }

    protected void handleViewFinalizingTasks(final ListViewController aListViewController, TableRowData aData, final int aViewHeaderCount, LinearLayout aShowMoreViewsContainer, int positionToAddNewView, boolean shouldAddLeftInset){
        // A row hidden from printing gets a "noprint" description; otherwise automated testing
        // gets a searchable label. Both are skipped while TalkBack is on, so spoken descriptions
        // are not replaced. Example: header count 2 and name "Refills" give "_ListRow_2|Refills".
        if (aData != null && aData.hideFromPrinting && !ApiInstance.isTalkbackEnabled()) {
            setContentDescription("noprint" + aViewHeaderCount);
        } else if (ApiInstance.isAutomatedTesting && !ApiInstance.isTalkbackEnabled()) {
            StringBuilder label = new StringBuilder("_ListRow_").append(aViewHeaderCount);
            if (aData != null && aData.nameLabel != null && !aData.nameLabel.isEmpty()) {
                label.append("|").append(aData.nameLabel);
            }
            setContentDescription(label.toString());
        }

        // Null data still adds the row; only doNotAddView suppresses it.
        if ( (aData == null) || !aData.doNotAddView) {

            if (aShowMoreViewsContainer != null) {
                //we're adding views to the show more container, not directly onto the screen
                aShowMoreViewsContainer.addView(TableRow.this);
            } else {
                //this is the default state
                //we should add this table View above the reference position by subtracting one
                aListViewController.screenItemsContainer.addView(TableRow.this,positionToAddNewView);
            }
        }

        //finish display tasks
        if ( aData != null && !aData.doNotAddView) {
            // The divider goes one index past the row, directly after it. It is skipped for null
            // data or for rows that were not added.
            handleBottomDivider(aListViewController, aData, aShowMoreViewsContainer,positionToAddNewView+1,shouldAddLeftInset);
        }
    }

    protected void handleBottomDivider(final ListViewController aListViewController, TableRowData aData, LinearLayout aShowMoreViewsContainer){
        // Same default position as the finalizing overload, so the divider lands before the
        // container's existing last child.
        int lastViewChildOfScreenItemContainer = aListViewController.screenItemsContainer.getChildCount() - 1;
        boolean addLeftInset = aListViewController instanceof MessageCenterListViewController;
        handleBottomDivider(aListViewController, aData, aShowMoreViewsContainer,lastViewChildOfScreenItemContainer,addLeftInset);
    }

    protected void handleBottomDivider(final ListViewController aListViewController, TableRowData aData, LinearLayout aShowMoreViewsContainer,int positionToAddNewView, boolean addLeftInset){
        // Null data or hideBottomDivider means no divider.
        if((aData != null) && !aData.hideBottomDivider) {
            View separator = aListViewController.getSeparatorView(false,addLeftInset);
            // On the screen named MessageCenter, the separator's right margin is cleared and its
            // left margin set to the spinner-size dimension, overriding getSeparatorView. This
            // expects LinearLayout.LayoutParams on the separator.
            if ( aListViewController.screenData.name.equalsIgnoreCase("MessageCenter")) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)separator.getLayoutParams();
                params.rightMargin = 0;
                params.leftMargin = Math.round(aListViewController.activity.getResources().getDimension(R.dimen.gardafen_general_spinner_size));
                separator.setLayoutParams(params);
            }

            // A show-more container appends at its end and ignores positionToAddNewView.
            if (aShowMoreViewsContainer != null) {
                aShowMoreViewsContainer.addView(separator);
            } else {
                aListViewController.screenItemsContainer.addView(separator, positionToAddNewView);
            }
        }
    }

    /**
     * Lays out name label of 'sender' for messages
     * @param aData
     */
    protected void handleSenderNameLabel(TableRowData aData){
        // The sender label is cached and set only when the layout has one; a null
        // messageSenderLabel just clears it.
        senderNameLabel = (TextView)findViewById(R.id.common_row_name_sender_label);
        if (senderNameLabel!=null) {
            senderNameLabel.setText(aData.messageSenderLabel);
        }
    }

    /**
     * Shows branded flair
     * @param aData
     */
    protected void handleBranding(TableRowData aData)
    {
        View brandedFlair = findViewById(R.id.cvs_logo);
        // Branding can only show the flair; rows without isBranded keep the layout's visibility.
        if(aData.isBranded && brandedFlair!=null){
            brandedFlair.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows 24 hour flair, adjusts layout of name label
     * @param aView
     * @param show24hr
     * @param label
     */
    public static TagLabel handle24hr(View aView, boolean show24hr, String label, boolean mailOrder) {

        // The 24-hour tag takes precedence over mail order. With neither, tagText stays null,
        // nothing changes, and the flair view, possibly null, is still returned.
        String tagText = null;
        TagLabel twentyFourHourFlair = aView.findViewById(R.id.gardafen_common_row_taglabel);

        if (show24hr) {
            tagText = "24/7";
        } else if ( mailOrder ) {
            tagText = ApiInstance.activityHelper.getLocalizedString("Mail Order");
        }

        if (twentyFourHourFlair != null && tagText != null) {
            // With no color label the flair defaults to green.
            if(label == null || label.isEmpty())
            {
                label="green";
            }
            twentyFourHourFlair.setColor(ColorUtils.colorForColorString(aView.getContext(), label));
            twentyFourHourFlair.setText(tagText);
            // The tag text is also stored as the row view's tag, so callers can read which flair
            // was shown.
            aView.setTag(tagText);
            twentyFourHourFlair.setVisibility(View.VISIBLE);

            // need to label lay out under flair
            final TDTextView nameLabel = (TDTextView)aView.findViewById(R.id.common_row_name_label);
            // The name label then wraps its text and loses its LEFT_OF rule. This expects the
            // layout to hold the name label as a TDTextView with RelativeLayout params.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)nameLabel.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.removeRule(RelativeLayout.LEFT_OF);
        }
        return twentyFourHourFlair;
    }

    /**
     * Displays thumbnail
     * @param aListViewController
     * @param aData
     */
    protected void handleThumbnails(ListViewController aListViewController, TableRowData aData) {
        // first image
        if(aData.storedImageID!=-1) {//-1 is empty int in this case
            // A storedImageID of -1 means no image. The second image is considered only when the
            // first is shown and the second box exists.
            if(findViewById(R.id.common_row_thumbnail_box)!=null)
            {
                findViewById(R.id.common_row_thumbnail_box).setVisibility(View.VISIBLE);
                ImageView thumbnail = (ImageView)findViewById(R.id.common_row_thumbnail);
                // The stored IDs are drawable resource ids, loaded through the controller's
                // activity resources.
                thumbnail.setImageDrawable(aListViewController.activity.getResources().getDrawable(aData.storedImageID));

                // second image
                if(aData.storedImageID2!=-1 && findViewById(R.id.common_row_thumbnail_box_2)!=null) {
                    findViewById(R.id.common_row_thumbnail_box_2).setVisibility(View.VISIBLE);
                    ImageView thumbnail2 = (ImageView)findViewById(R.id.common_row_thumbnail2);
                    thumbnail2.setImageDrawable(aListViewController.activity.getResources().getDrawable(aData.storedImageID2));
                }
            }
        }
    }

    /**
     * Displays unread status for messages, state of unread indicator depending on row data
     * @param aListViewController
     */
    protected void addUnreadMarker(ListViewController aListViewController) {

        // The thumbnail view doubles as the unread dot. Without it the method returns before any
        // bolding.
        ImageView thumbnailImageView = (ImageView)findViewById(R.id.common_row_thumbnail);
        if(thumbnailImageView==null) {
            return;
        }

        // show unread indicator
        thumbnailImageView.setImageDrawable(aListViewController.activity.getResources().getDrawable(R.drawable.icn_newmsg_dot_dashboard));
        thumbnailImageView.setVisibility(View.VISIBLE);

        // set new bolding
        TDTextView nameLabel = (TDTextView)findViewById(R.id.common_row_name_label);
        // The name and sender fonts turn bold. onConfigurationChanged keeps the bold name font
        // because it treats a visible thumbnail as a message row.
        TDFont.setFont(nameLabel, TDFonts.messageThreadNameFont().inBold());
        TDTextView messageSenderNameLabel = (TDTextView)findViewById(R.id.common_row_name_sender_label);
        if ( messageSenderNameLabel != null ) {
            TDFont.setFont(messageSenderNameLabel, TDFonts.messageThreadSubLabelFont().inBold());
        }

    }

    /**
     * Lists sub label, handles bolding and colored rendering of tappable link sections
     * @param aData
     * @param aListViewController
     */
    protected void handleLowerSublabel(TableRowData aData,final ListViewController aListViewController){

        // Nothing happens for a null or empty lower sub label, and the view's visibility is left
        // alone.
        if(aData.subLabelLower!=null && aData.subLabelLower.toString().isEmpty()==false) {

            lowerSubLabelTV = (TextView)findViewById(R.id.common_row_sub_label_two);
            if(lowerSubLabelTV!=null) {
                lowerSubLabelTV.setVisibility(View.VISIBLE);

                // The HTML path trims trailing breaks, replaces runs of eight spaces with &emsp;,
                // turns anchors into link spans, and splits the text into stacked views around
                // those links.
                if (aData.useHTMLBody) {
                    String htmlBody = aData.subLabelLower.toString().trim();

                    // clean up trailing breaks
                    while (htmlBody.lastIndexOf(">") == (htmlBody.length()-1)) {
                        boolean foundBreak = false;
                        if ( htmlBody.endsWith("<br>") ) {
                            htmlBody = htmlBody.substring(0, htmlBody.length()-4);
                            foundBreak = true;
                        }
                        if ( htmlBody.endsWith("<br/>") ) {
                            htmlBody = htmlBody.substring(0, htmlBody.length()-5);
                            foundBreak = true;
                        }
                        if ( htmlBody.endsWith("<br />") ) {
                            htmlBody = htmlBody.substring(0, htmlBody.length()-6);
                            foundBreak = true;
                        }
                        htmlBody = htmlBody.trim();

                        if (!foundBreak) {
                            break;
                        }
                    }

                    // Each run of eight consecutive spaces becomes one &emsp; entity before HTML
                    // conversion.
                    htmlBody = htmlBody.replaceAll("        ","&emsp;").trim();
                    // HTML bodies get a 99-line cap, well above the 12 lines handleEllipsize sets
                    // for plain text.
                    lowerSubLabelTV.setMaxLines(99);
                    Spanned fixedLinksSpanned = getHTMLSpan(htmlBody, aListViewController);
                    // breakoutSpans sets the text on lowerSubLabelTV and its new siblings itself,
                    // so this branch does not call setText.
                    breakoutSpans(fixedLinksSpanned, aListViewController);

                } else {
                    lowerSubLabelTV.setText(aData.subLabelLower);
                }

                // handle tagging any links here
                if ( aData.subLabelLower.getSpans(0, aData.subLabelLower.toString().length()-1, BoldClickableSpan.class).length > 0 ) {
                    // Link movement is enabled only when the data's own subLabelLower carries
                    // BoldClickableSpans, such as those placed by handleLinks or handleLinksV2.
                    // Spans from getHTMLSpan live on a separate builder and do not count here. The
                    // view is cast to TDTextView for setLinkProperties.
                    lowerSubLabelTV.setMovementMethod(LinkMovementMethod.getInstance());
                    ((TDTextView)lowerSubLabelTV).setLinkProperties(aListViewController,aData);
                }
            }
        }
    }

    private Spanned getHTMLSpan(String htmlString, final ListViewController aListViewController) {

        // Null or empty input returns an empty builder instead of parsing.
        if ((htmlString != null) && !htmlString.isEmpty()) {
            htmlString = htmlString.replaceAll("<a href=", LINK_START_TAG);
            htmlString = htmlString.replaceAll("</a>", LINK_END_TAG);

            if (htmlString.contains(LINK_START_TAG)) {
                // Html.fromHtml keeps the markers, quotes and href as ordinary characters.
                // Example: "<a href='u'>Pay</a>" arrives here as "{td link}'u'>Pay{link}".
                SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(htmlString));

                // we have a link to deal with. Parsing based on tags is no longer going to work, so working based on url
                while (ssb.toString().contains(LINK_START_TAG)) {

                    // Working from the last remaining marker keeps the offsets of earlier links
                    // valid while text after them is deleted.
                    int start = ssb.toString().lastIndexOf(LINK_START_TAG);

                    int singleQuoteIndex = ssb.toString().indexOf("'>", start);
                    if (singleQuoteIndex <= 1) {
                        // When the single-quote form is not found, the double-quote form marks the
                        // end of the href.
                        singleQuoteIndex = ssb.toString().indexOf("\">", start); // try a double-quote instead if that is what is being used
                    }

                    // The last end marker belongs to the last start marker, since later links have
                    // already been removed.
                    int end = ssb.toString().lastIndexOf(LINK_END_TAG);
                    // In the example, start plus the 9-character marker plus 1 skips the opening
                    // quote, and the bound at '>' minus 1 drops the closing quote, giving "u".
                    String linkURL = ssb.toString().substring(start + LINK_START_TAG.length() + 1, ssb.toString().indexOf(">",start)-1);
                    String linkSubstring = ssb.subSequence(start, end).toString();

                    // The key "{td link}'u'>Pay" contains the visible text "Pay", which lets
                    // getLinkUrl find "u" from the split-out piece.
                    linkMap.put(linkSubstring,linkURL);

                    BoldClickableSpan clickableSpan = new BoldClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            // This span only marks the link range for breakoutSpans; it does
                            // nothing when tapped.
                            return;//clicks are handled by the views created in breakoutSpans
                        }
                    };

                    // The spans cover marker, href and text for now. Deleting characters inside
                    // them later shrinks them, so they end up covering only "Pay".
                    ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Link color comes from the static MainActivity.mainActivity, not the
                    // controller.
                    ssb.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(MainActivity.mainActivity, "purple")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // clean up the string so we can find the next link as needed
                    ssb.replace(end, end + LINK_END_TAG.length(), "");
                    // The end marker is removed first because it lies after start, so start and
                    // singleQuoteIndex stay valid. This call cuts through the quote and '>'
                    // (singleQuoteIndex + 2), leaving "Pay" with its spans.
                    ssb.replace(start, singleQuoteIndex + 2, "");
                }

                return ssb;
            } else {
                // Without anchors this is a plain HTML conversion with no clickable spans.
                return Html.fromHtml(htmlString);
            }
        } else {
            return new SpannableStringBuilder();
        }
    }

    /**
     * Splits the text at every link-span boundary into pieces, with plain text at even indices and
     * links at odd ones. Piece 0 reuses lowerSubLabelTV, and each later piece becomes a new
     * TDTextView placed below the previous one in the same parent. Example: "Call Pay now" with
     * "Pay" linked gives "Call ", "Pay" and " now".
     */
    private void breakoutSpans(Spanned fixedLinksSpanned, final ListViewController aListViewController) {
        ArrayList<CharSequence> strings = new ArrayList<>();
        // When a link starts at offset 0, an empty first piece keeps links on odd indices and
        // leaves lowerSubLabelTV blank.
        if (fixedLinksSpanned.getSpans(0, 0, BoldClickableSpan.class).length > 0) {
            // keep links on odd indices when the text begins with a link
            strings.add("");
        }
        int pos = 0;
        while (true) {
            // nextSpanTransition returns the next start or end of a link span, or the text length
            // when none is left. The piece ending at the length is added last and the loop stops.
            // Empty text yields a single empty piece.
            int next = fixedLinksSpanned.nextSpanTransition(pos, fixedLinksSpanned.length(), BoldClickableSpan.class);
            if ( next >= fixedLinksSpanned.length()) {
                strings.add(fixedLinksSpanned.subSequence(pos, next));
                break;
            } else {
                strings.add(fixedLinksSpanned.subSequence(pos, next));
            }
            pos = next;
        }

        // After piece 0, lastId holds lowerSubLabelTV's id, so piece 1 is placed below it.
        int lastId = 0;
        // New pieces get RelativeLayout params with a BELOW rule, so this expects a RelativeLayout
        // parent.
        ViewGroup parent = (ViewGroup) lowerSubLabelTV.getParent();
        for (int index=0; index<strings.size();index++) {
            TextView view;
            if ( index == 0 ) {
                view = lowerSubLabelTV;
            } else {
                view = new TDTextView(lowerSubLabelTV.getContext(), null);
                // The generated id gives the next piece a unique anchor for its BELOW rule.
                view.setId(View.generateViewId());
                view.setTextColor(Color.BLACK);
                view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
                RelativeLayout.LayoutParams newLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                newLayout.addRule(RelativeLayout.BELOW, lastId);
                view.setLayoutParams(newLayout);
                parent.addView(view);
                // Odd pieces are links and are tagged "collapsible_link"; even pieces are tagged
                // "collapsible".
                if (index % 2 == 1) {
                    view.setTag("collapsible_link");
                    // The URL is found by this piece's text. getLinkUrl returns the value of the
                    // first key, in HashMap iteration order, that contains that text. Pieces with
                    // no match get no click listener.
                    final String linkUrl = getLinkUrl(strings.get(index).toString());
                    Boolean isLinkable = (linkUrl != null) && !linkUrl.isEmpty();
                    if ( isLinkable ) {
                        // This follows the same decision as workWithLink, but with "Continue" and
                        // "Opening link..." labels, and the alert and intent go through the static
                        // MainActivity.mainActivity.
                        view.setOnClickListener(v -> {
                            if (linkUrl.startsWith("http://gardafen/action/")) {
                                // action url
                                aListViewController.openUrl(linkUrl);
                            } else {
                                // ask before leaving for the browser
                                ArrayList<Field> buttons = new ArrayList<>();

                                String barColor = aListViewController.screenData.barColor;
                                Field aButton = new Field();
                                aButton.title = ApiInstance.activityHelper.getLocalizedString("Continue");
                                aButton.color = barColor;
                                if (barColor.isEmpty() || barColor.equalsIgnoreCase("white")) {
                                    if (aListViewController.screenData.backgroundColor.equalsIgnoreCase("white") || aListViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                                        aButton.color = "lightBlue";
                                    } else {
                                        aButton.color = aListViewController.screenData.backgroundColor;
                                    }
                                }
                                aButton.image = "icn-ok";
                                aButton.clickActionListener = new ClickActionListener() {
                                    @Override
                                    public void onFieldClicked(Field aField) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(linkUrl));
                                        MainActivity.mainActivity.startActivity(intent);
                                    }
                                };
                                buttons.add(aButton);
                                MainActivity.mainActivity.showAlertView(ApiInstance.activityHelper.getLocalizedString("Opening link..."), null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to an external webpage"), aListViewController.activity.getString(android.R.string.cancel), buttons, false, null);
                            }
                        });
                    }

                    // In message detail cells, linked pieces get a text delegate and unlinked odd
                    // pieces a message-content delegate. Even pieces keep the default.
                    if (this instanceof MessageDetailGenericCellView) {
                        ViewCompat.setAccessibilityDelegate(view,
                                isLinkable ? new TDTextAccessibilityDelegate(view, () -> true) : new MessageTextContentAccessibilityDelegate(lowerSubLabelTV, (MessageDetailGenericCellView) this));
                    }
                } else {
                    view.setTag("collapsible");
                }
            }
            // The text is set last for every piece, including piece 0, and lastId then anchors the
            // next piece below this one.
            view.setText(strings.get(index));
            lastId = view.getId();
        }

    }

    /**
     * Returns null when no stored key contains the name, which leaves that piece unclickable.
     */
    private String getLinkUrl(String linkname) {
        for (String substring : linkMap.keySet()) {
            if ( substring.contains(linkname) ) {
                return linkMap.get(substring);
            }
        }
        return null;
    }

    /**
     * Display badge for message threads with message count
     * @param aData
     */
    protected void handleMessageThreadBadge(TableRowData aData){
        // Provider rows and the "YOU HAVE NO MESSAGES" row leave the badge untouched. Otherwise it
        // shows the count when tdMessage has more than zero threads and is hidden otherwise.
        // nameLabel must be non-null for non-provider rows.
        messageThreadNumTextView = (TDTextView)findViewById(R.id.message_inbox_row_num_threads);
        if(messageThreadNumTextView !=null) {
            if (!(aData instanceof ProviderTableRowData) && !aData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
                if ((aData.tdMessage != null) && aData.tdMessage.numThreads > 0) {
                    messageThreadNumTextView.setVisibility(View.VISIBLE);
                    messageThreadNumTextView.setText(String.format("%d", aData.tdMessage.numThreads));
                } else {
                    messageThreadNumTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Handles name label layout on most row cells
     * @param aData
     */
    protected TextView handleNameLabel(TableRowData aData){
        // A null or empty name leaves the label empty, which triggers the fallback of the display
        // brand plus a localized "Auto Response".
        nameLabel = (TextView)findViewById(R.id.common_row_name_label);
        if (nameLabel!=null) {
            nameLabel.setText(aData.nameLabel);

            if ( nameLabel.getText().toString().isEmpty() ) {
                nameLabel.setText(ApiInstance.activityHelper.getDisplayBrand() + " " + ApiInstance.activityHelper.getLocalizedString("Auto Response"));
            }

            // Header extra options cells drop the top alignment and center the name vertically.
            if(this instanceof MessageHeaderExtraOptionsCellView) {
                ((RelativeLayout.LayoutParams)nameLabel.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams)nameLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
            }

            // Provider rows not accepting new patients get a distinct name color, loaded through
            // the static MainActivity.mainActivity.
            if ( (aData instanceof ProviderTableRowData) && ((ProviderTableRowData)aData).bhNotAcceptingNewPatients) {
                nameLabel.setTextColor(MainActivity.mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text));
            }
        }
        // Returns null when the layout has no name label.
        return nameLabel;
    }

    /**
     * Handles image display for thumbnail image
     * @param aListViewController
     * @param aData
     */
    protected void handleMessageSenderThumbnail(ListViewController aListViewController, TableRowData aData) {

        // Order of precedence: a thumbnail starting with "/" is loaded as a URL; the logo keyword
        // shows the bundled logo; any other non-empty text is drawn as text in the bar color over
        // a blank bitmap; null or empty also shows the logo.
        WebImageView senderImage = (WebImageView)findViewById(R.id.message_sender_image);
        if (senderImage != null) {

            senderImage.setBorder("gray");
            senderImage.setVisibility(View.VISIBLE);

            // thumbnails and loadImage from URL
            if ((aData.thumbnail != null) && !aData.thumbnail.isEmpty() && (aData.thumbnail.startsWith("/"))) {

                senderImage.loadImageWithUrl(aData.thumbnail, false);

            } else {

                // gardafen logo
                if ((aData.thumbnail != null) && !aData.thumbnail.isEmpty() && aData.thumbnail.equals("Gardafen")) {

                    Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.plain_gardafen_logo);
                    senderImage.contentModeCenter = true;
                    senderImage.setImage(bitmap);
                    senderImage.displayImage();

                } else {

                    if ((aData.thumbnail != null) && !aData.thumbnail.isEmpty()) {
                        // A blank 1x1 bitmap gives the view an image to draw on before the text is
                        // set.
                        Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        senderImage.setImage(emptyBitmap);
                        senderImage.contentModeCenter = true;
                        senderImage.doesHaveBorder = true;
                        senderImage.setText(aData.thumbnail, aListViewController.barColor);
                        senderImage.displayImage();
                    } else {
                        // no thumbnail, fall back to the logo
                        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.plain_gardafen_logo);
                        senderImage.contentModeCenter = true;
                        senderImage.setImage(bitmap);
                        senderImage.displayImage();
                    }
                }
            }

        }
    }

    /**
     * SubLabel, used in schedule on name label
     * @param aData
     */
    protected void handleSublabel(TableRowData aData){
        // Header extra options cells always hide the sub label.
        subLabelTextView = (TextView)findViewById(R.id.common_row_sub_label);
        if(subLabelTextView != null)
        {
            if ( this instanceof MessageHeaderExtraOptionsCellView ) {
                subLabelTextView.setVisibility(View.GONE);
            } else {
                if ( aData.subLabel != null) {
                    // Provider rows and the no-messages row keep the layout's text but can still
                    // get link movement below.
                    if (!(aData instanceof ProviderTableRowData) && !aData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
                        subLabelTextView.setText(aData.subLabel);
                    }

                    if ( aData.subLabel.getSpans(0, aData.subLabel.toString().length()-1, BoldClickableSpan.class).length > 0 ) {
                        // Clickable spans placed by handleLinks respond to taps only when
                        // LinkMovementMethod is set.
                        subLabelTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
        }
    }

    protected void handleRightLabel(TableRowData aData) {

        rightLabel = (TextView)findViewById(R.id.common_row_right_label);
        if ( rightLabel != null ) {
            // A null or empty right label hides the view and frees its space.
            if ((aData.rightLabel != null) && !aData.rightLabel.isEmpty()) {
                rightLabel.setText(aData.rightLabel);
                rightLabel.setVisibility(View.VISIBLE);
            } else {
                rightLabel.setVisibility(View.GONE);
            }
        }
    }

    public void expandRow() {
        // Only the collapsed flag changes. Interaction is disabled and then re-enabled within the
        // same call, so it always ends enabled.
        ApiInstance.userInteractionEnabled = false;

        collapsed = false;

        ApiInstance.userInteractionEnabled = true;
    }

    public void collapseRow() {
        // Mirrors expandRow, setting collapsed back to true and leaving interaction enabled.
        ApiInstance.userInteractionEnabled = false;

        collapsed = true;

        ApiInstance.userInteractionEnabled = true;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    //helper for instantiating views
    protected void performSetup(){
        //Should be implemented by child views
    }

    public void onConfigurationChanged() {
        // Fonts are reapplied only to views the handlers cached; a null field means that handler
        // never found its view.
        if (rightLabel != null) {
            TDFont.setFont(rightLabel, TDFonts.listCellSubtitleFont());
        }

        boolean messageView = false;
        ImageView imageView = findViewById(R.id.common_row_thumbnail);
        // A visible thumbnail marks a message row, which keeps the bold thread-name font that
        // addUnreadMarker applied.
        if (imageView != null && imageView.getVisibility() == VISIBLE) {
            messageView = true;
        }

        if (nameLabel != null) {
            if (messageView) {
                TDFont.setFont(nameLabel, TDFonts.messageThreadNameFont().inBold());
            } else {
                TDFont.setFont(nameLabel, TDFonts.listCellTitleFont());
            }
        }

        if (subLabelTextView != null) {
            TDFont.setFont(subLabelTextView, TDFonts.fieldBodyFont());
        }

        if (tagLabel != null) {
            tagLabel.onConfigurationChanged();
        }
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // This acts only on accessibility focus, with TalkBack on and automated testing off. An
        // empty content description is filled from rowData's label at that moment, so label
        // changes made after setup are still spoken.
        if(eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                && ApiInstance.isTalkbackEnabled()
                && !ApiInstance.isAutomatedTesting){
            if(getContentDescription() == null || getContentDescription().toString().isEmpty()){
                //dynamically update the content description if the text was updated since
                if(rowData != null
                        && rowData.getAccessibilityLabel() != null
                        && !rowData.getAccessibilityLabel().isEmpty()) {
                    setContentDescription(rowData.accessibilityLabel);
                }
            }
        }
        // Every event is still passed to the superclass.
        super.sendAccessibilityEvent(eventType);
    }

    @NonNull
    protected Drawable getBgDrawable(@ColorInt int colorInt) {
        // StateListDrawable uses the first state that matches, so the focused entry comes first
        // and the empty state set, which matches everything, comes last. Example: the color for
        // "white" gets its highlight color only while focused.
        StateListDrawable stateListDrawable = new StateListDrawable();

        Drawable colorDrawableFocused = new ColorDrawable(getHighlightColor(colorInt));
        Drawable colorDrawableNormal = new ColorDrawable(colorInt);

        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, colorDrawableFocused);
        stateListDrawable.addState(new int[] {}, colorDrawableNormal);
        return stateListDrawable;
    }

    @ColorInt
    protected int getHighlightColor(@ColorInt int colorInt) {
        // Subclasses can override this to change the focused color used by getBgDrawable.
        return ColorUtils.getHighlightColor(colorInt);
    }
}
