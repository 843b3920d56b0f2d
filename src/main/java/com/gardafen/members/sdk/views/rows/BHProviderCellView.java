/*
 * Builds one list row for a behavioral-health provider: it inflates the provider row layout, fills
 * the capability icons, location, language, photo, profile button, specialties, availability and
 * VPCP label from a ProviderTableRowData, then runs the shared row handlers for click handling,
 * carrot, thumbnails, labels, background and insertion into the list. The constructor fixes the
 * order: fields are stored, the layout is inflated into rowView, the row data is tagged onto this
 * view, and only then does performSetup run, because every step looks up children inside rowView.
 * Some steps depend on earlier ones: the VPCP label view found first decides which layout rules
 * the image step adds, and the specialties step can clear showCarrot and enabled on the shared row
 * data before the shared handlers run. onConfigurationChanged later reapplies fonts and sizes to
 * the child views this class keeps references to.
 */
package com.gardafen.members.sdk.views.rows;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TooltipManager;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;

@SuppressLint("ViewConstructor")
@SuppressWarnings({"deprecation", "NonConstantFieldWithUpperCaseName"})
public final class BHProviderCellView extends TableRow {
    // References to children of rowView, assigned during setup; the three icons and the profile
    // button are found whenever provider data is present, while the language, availability and
    // VPCP views stay null when their data is empty, which onConfigurationChanged and
    // handleProviderImage check for.
    private ImageView iconAcceptsPhone;
    private ImageView iconCanPrescribe;
    private ImageView iconAcceptsVideo;
    private TextView providerProfileButton;
    private TextView providerLanguageView;
    private TextView providerLocationView;
    private TextView providerAvailableNow;
    private TextView providerVpcpLabelView;
    private MainActivity mainActivity;
    // Position of this row in the list, handed on unchanged to handleBackgroundColor and
    // handleViewFinalizingTasks.
    private int counter;
    // Container handed to handleViewFinalizingTasks when the row is placed in the list; it is
    // stored here only to be passed through.
    private LinearLayout showMoreViewsContainer;
    private ListViewController listViewController;

    // Every field is stored before initView and performSetup run, since both read them.
    public BHProviderCellView(MainActivity activity, TableRowData cellData, ListViewController controller,
                              LinearLayout container, int index) {

        super(activity);
        rowData = cellData;
        mainActivity = activity;
        listViewController = controller;
        showMoreViewsContainer = container;
        counter = index;

        initView();

        // The row data is attached under R.id.table_row_key so code holding only the view can get
        // back to the data it was built from.
        setTag(R.id.table_row_key, rowData);

        performSetup();
    }


    private void initView() {
        LayoutInflater layoutInflater =
                (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // this row; the content is attached by the addView call below.
        rowView = layoutInflater.inflate(R.layout.gardafen_row_list_view_bh_provider, null);
        // Lets the inflated content mirror this row's pressed and selected state, so state-based
        // drawables inside it react when the row is tapped.
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    // rowData must be a ProviderTableRowData or null; any other row type makes the cast throw
    // ClassCastException. The provider steps run only for non-null data, while the shared handlers
    // from setRowClickListener onward always run.
    protected void performSetup() {
        // Runs first because it assigns the icon fields that handleProviderCapabilities uses.
        setIconsBHIcons();
        ProviderTableRowData tableRowData = (ProviderTableRowData) rowData;
        if (tableRowData != null) {
            // Must come before handleProviderImage, which reads providerVpcpLabelView to choose
            // between two sets of layout rules.
            initProviderVpcpLabel(tableRowData.vpcpLabel);
            handleProviderCapabilities(tableRowData);
            handleProviderLocation(tableRowData);
            handleProviderImage(tableRowData);
            handleProviderLanguage(tableRowData);
            handleProfileButton();
            // Runs before the shared handlers below, so any change it makes to showCarrot and
            // enabled is already in place when they run.
            handleProviderSpecialties(tableRowData);
            handleProviderAvailability(tableRowData);
            handleProviderVpcpLabel(tableRowData);
        }

        setRowClickListener(listViewController, rowData, this);

        handleCarrot(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSublabel(rowData);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    // Tints each capability icon with the brand primary color; showing or hiding them is left to
    // handleProviderCapabilities.
    private void setIconsBHIcons() {
        int toolbarColor = ColorUtils.brandPrimaryColor(mainActivity);
        iconAcceptsVideo = rowView.findViewById(R.id.bh_row_accepts_video);
        iconAcceptsVideo.setColorFilter(toolbarColor);
        iconAcceptsPhone = rowView.findViewById(R.id.bh_row_accepts_phone);
        iconAcceptsPhone.setColorFilter(toolbarColor);
        iconCanPrescribe = rowView.findViewById(R.id.bh_row_can_prescribe);
        iconCanPrescribe.setColorFilter(toolbarColor);
    }

    // The label text is localized at runtime, and a tap opens the detail view for the row's
    // rawData through the list controller.
    private void handleProfileButton() {
        providerProfileButton = findViewById(R.id.bh_row_profile);
        providerProfileButton.setTextColor(ColorUtils.brandPrimaryColor(mainActivity));
        providerProfileButton.setText(ApiInstance.activityHelper
                .getLocalizedString("Profile"));
        providerProfileButton.setOnClickListener(v -> listViewController.openDetailView(rowData.rawData));
    }

    // Only switches icons on; an icon whose flag is false keeps whatever visibility the layout
    // gives it.
    private void handleProviderCapabilities(ProviderTableRowData tableRowData) {
        if (tableRowData.bhAcceptsVideo)
            iconAcceptsVideo.setVisibility(View.VISIBLE);

        if (tableRowData.bhCanPrescribe)
            iconCanPrescribe.setVisibility(View.VISIBLE);
    }

    // When availableNow is set, its localized text is shown bold and green over its full length at
    // the small body size, and the sub label is moved below it by adding a BELOW rule to the sub
    // label's existing layout params.
    private void handleProviderAvailability(ProviderTableRowData tableRowData) {
        final String available = tableRowData.availableNow;
        if (available != null) {
            CustomTypefaceSpan typeface = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface());
            SpannableStringBuilder availableNowSpannable = new SpannableStringBuilder(ApiInstance.activityHelper
                    .getLocalizedString(available));

            availableNowSpannable.setSpan(typeface, 0, availableNowSpannable.length(), 0);
            availableNowSpannable.setSpan(new ForegroundColorSpan(
                            ColorUtils.colorForColorString(MainActivity.mainActivity,
                                                           "greenAccessible")), 0,
                    availableNowSpannable.length(), 0);

            providerAvailableNow = findViewById(R.id.availability_label);
            providerAvailableNow.setText(availableNowSpannable);
            // getDimension returns a value already converted to pixels, so the size is applied
            // with COMPLEX_UNIT_PX to avoid scaling it a second time.
            providerAvailableNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.tdfont_small_body_size));
            providerAvailableNow.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ((TextView) findViewById(R.id.common_row_sub_label)).getLayoutParams();
            param.addRule(RelativeLayout.BELOW, providerAvailableNow.getId());
        }
    }

    // For a provider not accepting new patients the localized notice is put in front of the
    // trimmed specialties with a blank line between, for example "Not accepting new
    // patients\n\nAnxiety, Depression"; an empty or null subLabel leaves the sub label untouched.
    private void handleProviderSpecialties(ProviderTableRowData tableRowData) {
        Spannable tableRowSubtitle = tableRowData.subLabel;
        if (tableRowSubtitle != null && !tableRowSubtitle.toString().isEmpty()) {
            String subLabelText = tableRowSubtitle.toString().trim();
            //for override text if unable to accept new patients
            if (tableRowData.bhNotAcceptingNewPatients) {
                subLabelText = ApiInstance.activityHelper
                        .getLocalizedString("Not accepting new patients") + "\n\n" + subLabelText;
            }
            SpannableStringBuilder subLabelSpannableString = new SpannableStringBuilder(
                    ApiInstance.activityHelper.getLocalizedString(subLabelText));

            Misc.applyBoldToPrefix(subLabelSpannableString, subLabelText);

            // gray out text if unable to accept new patients
            String notAcceptingPatients = ApiInstance.activityHelper
                    .getLocalizedString("Not accepting new patients");
            // The phrase is searched for in the text itself, so the gray styling and disabling
            // below also apply when subLabel already contains the phrase, even with
            // bhNotAcceptingNewPatients false.
            int start = subLabelText.indexOf(notAcceptingPatients);
            // The gray span covers the whole text and the black span is added afterwards over the
            // phrase alone, so the phrase is drawn black and bold on a gray rest.
            if (start != -1) {
                //mark all text gray and disable the row
                subLabelSpannableString.setSpan(new ForegroundColorSpan(
                        mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text)), 0,
                        subLabelText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //special marking for this specific phrase
                subLabelSpannableString.setSpan(new ForegroundColorSpan(
                                ColorUtils.colorForColorString(MainActivity.mainActivity, "black")), start,
                        start + notAcceptingPatients.length(), 0);
                CustomTypefaceSpan typeface = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface());
                subLabelSpannableString.setSpan(typeface, start,
                        start + notAcceptingPatients.length(), 0);

                // These flags live on the shared row data, so the carrot and click handlers that
                // run later in performSetup see the row as disabled.
                rowData.showCarrot = false;
                rowData.enabled = false;
            }

            TextView subLabelTextView = findViewById(R.id.common_row_sub_label);
            subLabelTextView.setText(subLabelSpannableString);
        }
    }

    // With a profile image URL the image and the location view are shown and the image is loaded
    // without forcing a refetch; a 2-wide green border marks providers available now. Without a
    // URL the image view is hidden and the name label is aligned to the parent's left edge.
    private void handleProviderImage(ProviderTableRowData tableRowData) {
        if (tableRowData.profileImage != null && !tableRowData.profileImage.isEmpty()) {
            TextView subLabel = findViewById(R.id.common_row_sub_label);
            // locationView holds the language view (bh_row_language) and locationTitle holds the
            // location view (bh_row_location).
            TextView locationView = findViewById(R.id.bh_row_language);
            TextView locationTitle = findViewById(R.id.bh_row_location);
            WebImageView imageViewBH = findViewById(R.id.bh_row_provider_image);
            // This runs after handleProviderLocation, so the location view is made visible here
            // even when that step set it INVISIBLE for an empty location.
            locationTitle.setVisibility(View.VISIBLE);
            imageViewBH.setVisibility(View.VISIBLE);
            boolean forceFetch = false;
            imageViewBH.loadImageWithUrl(tableRowData.profileImage, forceFetch);

            if (tableRowData.availableNow != null) {
                int borderWidth = 2;
                imageViewBH.setBorder("green", borderWidth);
            }

            RelativeLayout.LayoutParams locParam = null;
            if (providerVpcpLabelView != null) {
                locParam = (RelativeLayout.LayoutParams) providerVpcpLabelView.getLayoutParams();
            }
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) subLabel.getLayoutParams();

            // On small or large tablets the VPCP label, sub label and language view are placed to
            // the right of the image; on other devices they stack below it.
            boolean shouldRealignForLanguage = listViewController.activity.getResources().getBoolean(R.bool.isSmallTablet);
            boolean shouldRealignForLargeTablet = listViewController.activity.getResources().getBoolean(R.bool.isLargeTablet);
            if (shouldRealignForLanguage || shouldRealignForLargeTablet) {
/*
                 *  change default layout rules specifically so
                 *  provider name, language, and contact buttons match the framed image width
 */
                if (locParam != null)
                    locParam.addRule(RelativeLayout.RIGHT_OF, imageViewBH.getId());
                param.addRule(RelativeLayout.RIGHT_OF, imageViewBH.getId());
                RelativeLayout.LayoutParams languageParams =
                        (RelativeLayout.LayoutParams) locationView.getLayoutParams();
                languageParams.addRule(RelativeLayout.RIGHT_OF, imageViewBH.getId());
                RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imageViewBH.getLayoutParams();
                // The bottom margin is 20 scaled by ApiInstance.density and rounded, for example
                // 20 × 2.0 gives 40.
                imgParams.bottomMargin = Math.round(20 * ApiInstance.density);
            } else {
                // With a VPCP label, that label goes under the image and the sub label under the
                // label; otherwise the sub label goes directly under the image.
                if (locParam != null) {
                    locParam.addRule(RelativeLayout.BELOW, imageViewBH.getId());
                    param.addRule(RelativeLayout.BELOW, providerVpcpLabelView.getId());
                } else {
                    param.addRule(RelativeLayout.BELOW, imageViewBH.getId());
                }
            }
        } else {

            /*
            if no image, move provider title back to left
             */
            WebImageView webImage = findViewById(R.id.bh_row_provider_image);
            if (webImage != null)
                webImage.setVisibility(View.GONE);

            TDTextView title = findViewById(R.id.common_row_name_label);
            if (title != null) {
                RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }
    }

    // An empty or null location hides the view with INVISIBLE, which keeps its space in the
    // layout, and removes its padding; otherwise the text and subtitle font are set, and the text
    // turns gray for providers not accepting new patients.
    private void handleProviderLocation(ProviderTableRowData tableRowData) {
        providerLocationView = findViewById(R.id.bh_row_location);
        String location = tableRowData.locationSubtitle;
        if (location != null && !location.isEmpty()) {
            providerLocationView.setVisibility(View.VISIBLE);
            providerLocationView.setText(tableRowData.locationSubtitle);
            TDFont.setFont(providerLocationView, TDFonts.listCellSubtitleFont());

            //gray out location if not accepting new patients
            if (tableRowData.bhNotAcceptingNewPatients)
                providerLocationView.setTextColor(
                        mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text));
        } else {
            providerLocationView.setVisibility(View.INVISIBLE);
            providerLocationView.setPadding(0, 0, 0, 0);
        }
    }

    // providerLanguageView is assigned only when there is text, so it stays null otherwise and
    // onConfigurationChanged skips it.
    private void handleProviderLanguage(ProviderTableRowData tableRowData) {
        String graySubtitle = tableRowData.graySubtitle;
        if (graySubtitle != null && !graySubtitle.isEmpty()) {
            providerLanguageView = findViewById(R.id.bh_row_language);
            providerLanguageView.setVisibility(View.VISIBLE);
            providerLanguageView.setText(tableRowData.graySubtitle);
            TDFont.setFont(providerLanguageView, TDFonts.fieldBodyFont());
        }
    }

    // The view is looked up only when the label has text; a null providerVpcpLabelView later tells
    // handleProviderImage and handleProviderVpcpLabel that there is no label.
    private void initProviderVpcpLabel(String vpcpLabel) {
        if (vpcpLabel != null && !vpcpLabel.isEmpty()) {
            providerVpcpLabelView = findViewById(R.id.bh_row_vpcp_label);
        }
    }

    private void handleProviderVpcpLabel(ProviderTableRowData tableRowData) {
        if (providerVpcpLabelView != null) {
            providerVpcpLabelView.setVisibility(View.VISIBLE);
            providerVpcpLabelView.setText(tableRowData.vpcpLabel);

            // Tint the label's compound drawables gray
            TextViewCompat.setCompoundDrawableTintMode(providerVpcpLabelView, PorterDuff.Mode.SRC_IN);
            TextViewCompat.setCompoundDrawableTintList(providerVpcpLabelView, ColorStateList.valueOf(
                    ContextCompat.getColor(mainActivity, R.color.secondaryGrayColor)));

            String vpcpTooltip = tableRowData.vpcpTooltip;
            if (vpcpTooltip != null && !vpcpTooltip.isEmpty()) {
                // One TooltipManager is created per label and shared by every tap, so
                // isTooltipShowing stops a second tooltip being opened over the first.
                TooltipManager tooltipManager = new TooltipManager(mainActivity, null);
                providerVpcpLabelView.setOnClickListener((v) -> {
                    // With TalkBack on, the tooltip text is spoken instead of shown.
                    if (ApiInstance.isTalkbackEnabled()) {
                        announceForAccessibility(vpcpTooltip);
                    } else if (!tooltipManager.isTooltipShowing()) {
                        tooltipManager.showToolTip(providerVpcpLabelView, vpcpTooltip, false, true);
                    }
                });
            }
        }
    }

    /**
     * Special case if provider is not accepting new patients, we gray the Cell
     * background.
     *
     * @param controller - the list view controller
     * @param tableRow   - the row being handled
     */
    protected void handleBackgroundColorSpecialCases(ListViewController controller, TableRowData tableRow) {
        // Rows that are not provider rows, or providers still accepting patients, are left
        // unchanged here.
        if (tableRow instanceof ProviderTableRowData) {
            ProviderTableRowData providerRow = (ProviderTableRowData) tableRow;
            if (providerRow.bhNotAcceptingNewPatients) {
                int hex = ColorUtils.colorForColorString(controller.activity, "messageCellGray");
                rowView.setBackground(getBgDrawable(hex));
            }
        }
    }

    // Fonts and the availability label's pixel text size are reapplied only to views that were
    // assigned and are visible; null or hidden views are skipped.
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        if (providerLanguageView != null && providerLanguageView.getVisibility() == View.VISIBLE)
            TDFont.setFont(providerLanguageView, TDFonts.fieldBodyFont());

        if (providerLocationView != null && providerLocationView.getVisibility() == View.VISIBLE)
            TDFont.setFont(providerLocationView, TDFonts.listCellSubtitleFont());

        if (providerProfileButton != null && providerProfileButton.getVisibility() == View.VISIBLE)
            TDFont.setFont(providerProfileButton, TDFonts.fieldBodyFont().inBold());

        if (providerAvailableNow != null && providerAvailableNow.getVisibility() == View.VISIBLE) {
            providerAvailableNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources()
                    .getDimension(R.dimen.tdfont_small_body_size));
        }
    }
}
