/*
 * Prefills a card and billing form from request parameters, binds its controls under either of two
 * field-name schemes, and can add a card-scan button. setupScreenWithData writes default text into
 * the Field models before the base class builds the screen. setScreenData then binds each
 * container, trying the billing/addresses.2 name first and the cc_info or bare exp_ name second.
 * The scan button asks for camera permission above API 22, and an activity-result callback writes
 * the scanned number and expiry into the bound containers. onPushTransitionStart also fills the
 * built controls, but only on its first call.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextLabel;

public class CreditCardController extends BaseViewController
{
    public static final String NAME = "CreditCardController";

    /**
     * A bound container stays null when neither name exists on the screen, and every use in this
     * class checks for null first.
     */
    protected FormTextFieldContainer firstName;
    protected FormTextFieldContainer lastName;
    protected FormTextFieldContainer creditCardNumber;
    protected FormTextFieldContainer creditCardMonth;
    protected FormTextFieldContainer creditCardYear;
    protected FormTextFieldContainer address1;
    protected FormTextFieldContainer address2;
    protected FormTextFieldContainer city;
    protected FormTextFieldContainer state;
    protected FormTextFieldContainer postal;

    /**
     * Set at the end of onPushTransitionStart, so the fill runs on the first push transition only
     * and later transitions leave the user's edits alone.
     */
    boolean didAutoPopulate;

    /**
     * Writes defaults into the models so the views are built already filled. Only fields with
     * empty text are changed, except state. For example, a cc_info.city field with empty text,
     * where the params hold addresses.0.city = "Austin", gets the text "Austin".
     */
    @Override
    public void setupScreenWithData(Screen data)
    {
        for (Field f : data.fields)
        {
            // Each block maps both naming schemes onto one request parameter. A field name matches
            // at most one block because the names are all distinct.
            if (f.name.equals("billing.first_name") || f.name.equals("cc_info.first_nm"))
            {
                if (f.text.isEmpty())
                {
                    Object val = urlRequest.params.get("first_name");
                    if (val != null)
                    {
                        f.text = val.toString();
                    }
                }
            }

            if (f.name.equals( "billing.last_name" ) || f.name.equals("cc_info.last_nm"))
            {
                if (f.text.isEmpty())
                {
                    Object val = urlRequest.params.get("last_name");
                    if (val != null)
                    {
                        f.text = val.toString();
                    }
                }
            }

            // Address values are read from the addresses.0.* parameters and written into the
            // addresses.2.* or cc_info.* fields.
            if (f.name.equals("addresses.2.address_line_1") || f.name.equals("cc_info.address1"))
            {
                if (f.text.isEmpty())
                {
                    Object zip = urlRequest.params.get("addresses.0.address_line_1");
                    if (zip != null)
                    {
                        f.text = zip.toString();
                    }
                }
            }

            if (f.name.equals("addresses.2.address_line_2") || f.name.equals("cc_info.address2"))
            {
                if (f.text.isEmpty())
                {
                    Object zip = urlRequest.params.get("addresses.0.address_line_2");
                    if (zip != null)
                    {
                        f.text = zip.toString();
                    }
                }
            }

            if (f.name.equals("addresses.2.city") || f.name.equals("cc_info.city"))
            {
                if (f.text.isEmpty())
                {
                    Object zip = urlRequest.params.get("addresses.0.city");
                    if (zip != null)
                    {
                        f.text = zip.toString();
                    }
                }
            }

            // State is a choice field, so the option whose value equals the parameter is marked
            // selected instead of text being set. Unlike the other blocks, this runs even when the
            // field already has content. Options that don't match keep their current selected
            // flag.
            if (f.name.equals("addresses.2.state") || f.name.equals("cc_info.state"))
            {
                Object zip = urlRequest.params.get("addresses.0.state");
                if (zip != null)
                {
                    for (FieldOption option : f.options)
                    {
                        if (option.value.equals(zip.toString()))
                        {
                            option.selected = true;
                        }
                    }
                }
            }

            // The postal text is copied unchanged here. The nine-digit hyphen format is applied
            // only in onPushTransitionStart.
            if (f.name.equals("addresses.2.postal") || f.name.equals("cc_info.zip"))
            {
                if (f.text.isEmpty())
                {
                    Object zip = urlRequest.params.get("addresses.0.postal");
                    if (zip != null)
                    {
                        f.text = zip.toString();
                    }
                }
            }

        }
        // The model changes above must come before super, so that the controls it builds reflect
        // them.
        super.setupScreenWithData(data);
        setScreenData(data);
    }

    /**
     * Calls the base class first and then reads this.fields. Each lookup is cast to
     * FormTextFieldContainer, so a view found under one of these names must be of that type.
     */
    @Override
    public void setScreenData(Screen screenData) {
        super.setScreenData(screenData);
        this.firstName = (FormTextFieldContainer)this.fields.get("billing.first_name");
        if (this.firstName == null)
        {
            this.firstName = (FormTextFieldContainer)this.fields.get("cc_info.first_nm");
        }

        this.lastName = (FormTextFieldContainer)this.fields.get( "billing.last_name" );
        if (this.lastName == null)
        {
            this.lastName = (FormTextFieldContainer)this.fields.get("cc_info.last_nm");
        }

        // The card number falls back to the masked-number field. The scan button and the scan
        // result then attach to whichever of the two exists.
        this.creditCardNumber = (FormTextFieldContainer)this.fields.get("billing.card_number");
        if (this.creditCardNumber == null)
        {
            this.creditCardNumber = (FormTextFieldContainer)this.fields.get("cc_info.masked_card_number");
        }

        // The expiry fallbacks use the bare names exp_month and exp_year, not a cc_info prefix.
        this.creditCardMonth = (FormTextFieldContainer)this.fields.get("billing.exp_month");
        if (this.creditCardMonth == null)
        {
            this.creditCardMonth = (FormTextFieldContainer)this.fields.get("exp_month");
        }

        this.creditCardYear = (FormTextFieldContainer)this.fields.get("billing.exp_year");
        if (this.creditCardYear == null)
        {
            this.creditCardYear = (FormTextFieldContainer)this.fields.get("exp_year");
        }

        this.address1 = (FormTextFieldContainer)this.fields.get("addresses.2.address_line_1");
        if (this.address1 == null)
        {
            this.address1 = (FormTextFieldContainer)this.fields.get("cc_info.address1");
        }

        this.address2 = (FormTextFieldContainer)this.fields.get("addresses.2.address_line_2");
        if (this.address2 == null)
        {
            this.address2 = (FormTextFieldContainer)this.fields.get("cc_info.address2");
        }

        this.city = (FormTextFieldContainer)this.fields.get("addresses.2.city");
        if (this.city == null)
        {
            this.city = (FormTextFieldContainer)this.fields.get("cc_info.city");
        }

        this.state = (FormTextFieldContainer)this.fields.get("addresses.2.state");
        if (this.state == null)
        {
            this.state = (FormTextFieldContainer)this.fields.get("cc_info.state");
        }

        this.postal = (FormTextFieldContainer)this.fields.get("addresses.2.postal");
        if (this.postal == null)
        {
            this.postal = (FormTextFieldContainer)this.fields.get("cc_info.zip");
        }

        // Runs after binding because the button is placed inside the creditCardNumber container
        // when one exists.
        this.setScanCCButton();

    }

    /**
     * Returns at once when CardIO is absent, or when the helper reports it cannot read cards and
     * the API level is 22 or lower. Above API 22, canReadCardWithCardIO is not consulted.
     * Otherwise it builds a synthetic Field for a bold label with a camera icon, places it, and
     * registers the scan-result handler.
     */
    @SuppressWarnings("ExtractMethodRecommender")
    protected void setScanCCButton()
    {
        // Verify whether CardIO should be run on current device
        if (!Misc.doesHaveCardIO() || (!ApiInstance.activityHelper.canReadCardWithCardIO() && Build.VERSION.SDK_INT <= 22))
        {
            return;
        }

        Field scanCCBtn = new Field();
        scanCCBtn.params.add("TDFieldOptionBold");
        scanCCBtn.name = "scanCardButton";
        scanCCBtn.title = ApiInstance.activityHelper.getLocalizedString("SCAN CARD");
        // The button takes the screen's bar color, or "lightBlue" when the bar color is empty.
        if (!this.screenData.barColor.isEmpty())
        {
            scanCCBtn.color = this.screenData.barColor;
        }
        else
        {
            scanCCBtn.color = "lightBlue";
        }
        scanCCBtn.image = "icn-camera";

        scanCCBtn.clickActionListener = new ClickActionListener()
        {
            @Override
            public void onFieldClicked(Field f)
            {
                if (ApiInstance.activityHelper != null)
                {
                    ApiInstance.activityHelper.trackEvent("Scan Credit Card", screenData.name, "");
                }

                // The camera permission is checked at run time only above API 22. At 22 or lower
                // the scan starts directly.
                if (Build.VERSION.SDK_INT > 22)
                {
                    if (mainAct.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    {
                        runCardIOIntent();
                    }
                    else {
                        // The result callback is registered before requestPermissions so the
                        // result reaches it. Request code 23456 ties the result to this request,
                        // and any other code is ignored.
                        mainAct.setOnRequestPermissionResultCallback(
                            new RequestPermissionResultCallback() {
                                @Override
                                public void onPermissionRequestResult(
                                    int requestCode, String[] permissions, int[] grantResults)
                                {
                                    // doNotShowPinPrompt is set true before the dialog is
                                    // requested and reset here when the result arrives. It stays
                                    // true only when the permission was granted and the scan is
                                    // about to launch.
                                    mainAct.doNotShowPinPrompt = false;
                                    // A denial or an empty grantResults array ends here without
                                    // starting a scan.
                                    if (requestCode == 23456 && grantResults.length > 0 &&
                                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                    {
                                        mainAct.doNotShowPinPrompt = true;
                                        mainAct.permissionFlag = true;
                                        runCardIOIntent();
                                    }
                                }
                            }
                        );
                        mainAct.doNotShowPinPrompt = true;
                        mainAct.requestPermissions(
                            new String[]{Manifest.permission.CAMERA}, 23456
                        );
                    }
                }
                else {
                    runCardIOIntent();
                }
            }
        };

        // When the label has an image, the image gets an 8 dp left margin scaled by density (16 px
        // at density 2.0), and the label's parent hides its children from accessibility.
        FormTextLabel ctrl = new FormTextLabel(this.mainAct, scanCCBtn);
        if (ctrl.image != null)
        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Math.round(ApiInstance.density * 8f);
            ctrl.image.setLayoutParams(lp);

            View v = (View)ctrl.label.getParent();
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // With a card-number container present, the button is right-aligned in a new
        // RelativeLayout inserted at index 0. The container's label view is moved into that same
        // row, so the label and the button share one line.
        if (this.creditCardNumber != null)
        {
            RelativeLayout innerRl = new RelativeLayout(this.mainAct);
            innerRl.setId(R.id.gardafen_cell_multiple_relative_layout);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            innerRl.setLayoutParams(llp);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            ctrl.setLayoutParams(rllp);
            innerRl.addView(ctrl);

            this.creditCardNumber.addView(innerRl, 0);
            if (this.creditCardNumber.labelView != null)
            {
                // The label is removed from the container before it is added to innerRl, because
                // Android throws if a view being added already has a parent.
                this.creditCardNumber.removeView(this.creditCardNumber.labelView);
                innerRl.addView(this.creditCardNumber.labelView);
            }
        }

        // Registered whether or not a card-number container exists. A result is used only when the
        // request code is 67890, the helper is present and creditCardNumber is bound.
        mainAct.setActivityResultCallback(
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data)
                {
                    // The keyboard is hidden for every activity result, before the request code is
                    // checked.
                    Misc.hideSoftKeyboard(mainAct);
                    if (requestCode == 67890 &&
                        ApiInstance.activityHelper != null && creditCardNumber != null)
                    {
                        CreditCardScanInfo ccInfo = ApiInstance.activityHelper.getCreditCardInfo(data);
                        // A null scan info leaves all fields unchanged.
                        if (ccInfo == null)
                        {
                            return;
                        }

                        // The formatted number passes through checkCCType, and what it returns is
                        // what gets written into the field.
                        creditCardNumber.setTextValue(
                            creditCardNumber.checkCCType(ccInfo.formattedCardNumber));
                        if (ccInfo.isExpiryValid)
                        {
                            // The expiry is written only when the scan marks it valid and both
                            // containers are bound. The month is zero-padded, so 3 becomes "03",
                            // and the year is written as its plain decimal digits.
                            if (creditCardMonth != null && creditCardYear != null)
                            {
                                creditCardMonth.setTextValue(
                                    String.format("%02d", ccInfo.expiryMonth));
                                creditCardYear.setTextValue("" + ccInfo.expiryYear);
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * Fills each bound control from first_name, last_name or the addresses.0.* parameters. A
     * parameter is used only if its value is a String and the matching short-named parameter
     * (first_nm, last_nm, address1, address2, city, state, zip) is absent. It writes straight into
     * the views without checking whether they already hold text.
     */
    @Override
    public void onPushTransitionStart() {
        super.onPushTransitionStart();

        if (this.didAutoPopulate)
        {
            return;
        }

        if (this.firstName != null &&
            !this.urlRequest.params.containsKey("first_nm") &&
            this.urlRequest.params.containsKey("first_name"))
        {
            if (this.urlRequest.params.get("first_name") instanceof String)
            {
                this.firstName.setTextValue((String)this.urlRequest.params.get("first_name"));
            }
        }

        if (this.lastName != null &&
            !this.urlRequest.params.containsKey("last_nm") &&
            this.urlRequest.params.containsKey("last_name"))
        {
            if (this.urlRequest.params.get("last_name") instanceof String)
            {
                this.lastName.setTextValue((String)this.urlRequest.params.get("last_name"));
            }
        }

        if (this.address1 != null &&
            !this.urlRequest.params.containsKey("address1") &&
            this.urlRequest.params.containsKey("addresses.0.address_line_1"))
        {
            if (this.urlRequest.params.get("addresses.0.address_line_1") instanceof String)
            {
                this.address1.setTextValue((String)this.urlRequest.params.get("addresses.0.address_line_1"));
            }
        }

        if (this.address2 != null &&
            !this.urlRequest.params.containsKey("address2") &&
            this.urlRequest.params.containsKey("addresses.0.address_line_2"))
        {
            if (this.urlRequest.params.get("addresses.0.address_line_2") instanceof String)
            {
                this.address2.setTextValue((String)this.urlRequest.params.get("addresses.0.address_line_2"));
            }
        }

        if (this.city != null &&
            !this.urlRequest.params.containsKey("city") &&
            this.urlRequest.params.containsKey("addresses.0.city"))
        {
            if (this.urlRequest.params.get("addresses.0.city") instanceof String)
            {
                this.city.setTextValue((String)this.urlRequest.params.get("addresses.0.city"));
            }
        }

        if (this.state != null &&
            !this.urlRequest.params.containsKey("state") &&
            this.urlRequest.params.containsKey("addresses.0.state"))
        {
            if (this.urlRequest.params.get("addresses.0.state") instanceof String)
            {
                this.state.setTextValue((String)this.urlRequest.params.get("addresses.0.state"));
            }
        }

        if (this.postal != null &&
            !this.urlRequest.params.containsKey("zip") &&
            this.urlRequest.params.containsKey("addresses.0.postal"))
        {
            if (this.urlRequest.params.get("addresses.0.postal") instanceof String)
            {
                String value = (String)this.urlRequest.params.get("addresses.0.postal");
                // A nine-character postal value is split as ZIP+4, so 123456789 becomes
                // 12345-6789. Values of any other length are written unchanged.
                if (value.length() == 9)
                {
                    value = value.substring(0, 5) + "-" + value.substring(5, 9);
                }
                this.postal.setTextValue(value);
            }
        }

        // Set even when nothing was filled, so every later call returns at the top.
        this.didAutoPopulate = true;
    }
}
