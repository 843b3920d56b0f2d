/*
 * Shows one message-center thread as a list: each action of the message header becomes a clickable
 * row, each message becomes a read-only row, and a header view is inserted above them.
 * setupScreenWithData runs the parent setup and then adds the header. setDataRows rebuilds
 * tableRows from the list data, with action rows first and message rows after. Pull-to-refresh
 * requests the thread-details URL, and actionSuccessCompletion swaps in the returned
 * "MessageCenterDetail" screen and rebuilds. selectedRow is shared by the click, failure and
 * lifecycle handlers, which stop its spinner. The "printData" selector renders the container into
 * a one-page PDF and opens it.
 */
package com.gardafen.members.sdk.controllers;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageHeaderView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageCenterDetailViewController extends MessageCenterListViewController {
    @SuppressWarnings("WeakerAccess")
    public static final String NAME = "MessageCenterDetailViewController";

    /**
     * Pattern for the "updated_at" values: a date, a literal T, a time, then a numeric zone
     * offset. fullDateTimeFormatStringWithTimeZoneMCV2 parses it in UTC.
     */
    private static final String messageCenterDateInputFormat = "YYYY-MM-dd'T'HH:mm:ssZ";


    /**
     * Label taken from the header view. It stays null when the screen has no "messageHeaderView"
     * field, and onStart checks for that before sending it focus.
     */
    private TDTextView subjectHeader;


    /**
     * maxRows and the footer are changed before super runs, so the parent builds the screen with
     * the raised row limit and without the print button on devices where the KitKat-only printPage
     * could not run.
     */
    @Override
    public void setupScreenWithData(Screen screenFromData) {
        // make sure there is a large number of rows allowed
        maxRows = 9999;
        // remove the email print button if this is lower than android 4.4
        Field printEmailButton = Field.getFieldByName(screenFromData.footerFields, "emailPrintButton");
        if (printEmailButton != null && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            screenFromData.footerFields.remove(printEmailButton);
        }
        // The header is added after the parent setup because setupHeaderView inserts at index 0,
        // above whatever the parent has already put in the container.
        super.setupScreenWithData(screenFromData);
        setupHeaderView(screenFromData);
        if (swipeRefresh != null) {
            // this is to enable pull-to-refresh
            swipeRefresh.setRefreshEnabled(true);
        }
    }


    /**
     * Each view is inserted at index 0, so the last one inserted ends up on top. The container
     * goes from [sep] to [header, sep] to [topSep, header, sep], followed by the earlier content.
     * actionSuccessCompletion also calls this after a refresh.
     */
    private void setupHeaderView(Screen screen) {
        Field consultHeader = Field.getFieldByName(screen.fields, "messageHeaderView");
        if (consultHeader != null) {
            MessageHeaderView headerView = new MessageHeaderView(mainAct, consultHeader, this);
            screenItemsContainer.addView(getSeparatorView(false, true), 0);
            screenItemsContainer.addView(headerView, 0);
            View topSeparator = getSeparatorView(false, true);
            ((LinearLayout.LayoutParams)topSeparator.getLayoutParams()).topMargin = Math.round(4 * ApiInstance.density);
            screenItemsContainer.addView(topSeparator, 0);

            // pick out header subject for accessibility
            subjectHeader = headerView.consultNameTV;
        }
    }


    @Override
    public void setDataRows() {
        // Clearing first keeps repeated calls, such as those after a refresh, from duplicating
        // rows. Action rows come first because handleHeaderActionButtons runs before the message
        // loop.
        tableRows.clear();
        JSONArray list = getListData();
        handleHeaderActionButtons();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject messageItem = list.optJSONObject(i);
                decideMessageTypeV2(messageItem);
            }
        }
    }



    /**
     * Builds one read-only row per message: the sender is the first text, the long timestamp is
     * the title and the body is the detail. The row has no chevron, is disabled, is marked viewed
     * and is not ellipsized, so the whole body shows.
     */
    private TableRowData decideMessageTypeV2(JSONObject messageItem) {
        String fromName = messageItem.optString("sender_name");


        String highlightBody = messageItem.optString("body");
        // optString gives the text "null" for a JSON null, which is why that string is checked
        // along with the empty one.
        if (highlightBody.isEmpty() || highlightBody.equals("null")) {
            // replace nulls and empties with single space
            highlightBody = " ";
        }

        //getting date of message
        String sentDate = messageItem.optString("updated_at","");
        // A missing "updated_at" becomes "" and gives an empty title. In a US locale and US
        // Eastern zone, "2017-07-15T19:42:00+0000" yields "3:42 PM EDT on Jul 15, 2017" here and
        // "7/15/17" for rightLabel.
        String detailDate = formatDateForMessageDetailHeader(sentDate);

        String itemTitle = detailDate;
        SpannableString spanTitle = new SpannableString(itemTitle);
        SpannableString spanHighlightBody = new SpannableString(highlightBody);
        TableRowData newRow = new TableRowData(fromName, spanTitle,  spanHighlightBody, messageItem, true, this);
        newRow.showCarrot = false;
        newRow.enabled = false;
        newRow.viewed = true;
        newRow.disableEllipsize = true;
        newRow.rightLabel = shortDateForMessageDetail(sentDate);
        // When the message has no "html" flag, the body is shown as plain text.
        newRow.useHTMLBody = messageItem.optBoolean("html", false);
        tableRows.add(newRow);
        return newRow;
    }





    /**
     * Only runs when the header field's "field_data" is a JSONObject. Each ConsultationAction
     * becomes an enabled row with a chevron that carries its action as cellAction.
     * hideFromPrinting and useMessageHeaderExtraCell mark it apart from the message rows.
     */
    private void handleHeaderActionButtons() {
        // add a row for each action of the message header, if any
        Field messageHeaderView = Field.getFieldByName(screenData.fields,"messageHeaderView");
        if (messageHeaderView != null) {
            Object fieldData = messageHeaderView.data.get("field_data");
            if (fieldData != null && fieldData instanceof JSONObject) {
                FieldData hvFieldData = new FieldData((JSONObject)fieldData, messageHeaderView);
                if (hvFieldData.actions != null && hvFieldData.actions.size() > 0) {
                    for (FieldData.ConsultationAction cAction : hvFieldData.actions) {
                        // add rows for each action
                        String actionTitle = cAction.getTitle();
                        TableRowData actionRowData = new TableRowData(actionTitle, "", cAction.getJsonObject(), this);
                        actionRowData.showCarrot = true;
                        actionRowData.enabled = true;
                        actionRowData.useMessageHeaderExtraCell = true;
                        actionRowData.hideFromPrinting = true;
                        if (cAction.getLeftImage() != null && !cAction.getLeftImage().isEmpty()) {
                            // Finds a drawable by name after lowercasing and turning hyphens into
                            // underscores, so "Icon-Chat" looks up "icon_chat". getIdentifier
                            // returns 0 when no such drawable exists.
                            actionRowData.storedImageID =
                                    activity.getResources().getIdentifier(cAction.getLeftImage().toLowerCase().replace("-", "_"), "drawable", activity.getPackageName());
                        }
                        actionRowData.cellAction = cAction.getAction();
                        tableRows.add(actionRowData);
                    }
                }
            }
        }
    }


    @Override
    public void onListRowClicked (final TableRow rowView) {
        // Taps are ignored while an earlier async row action has turned interaction off.
        if (!ApiInstance.userInteractionEnabled) {
            return;
        }
        // Stop any spinners for any rows on screen
        stopActivityIndicatorViewForAllRows();
        selectedRow = rowView;

        TableRowData rowData = (TableRowData)rowView.getTag(R.id.table_row_key);
        // Only rows with rawData respond. Rows with a cellAction run it here, and the others go to
        // the parent handling.
        if (rowData.rawData != null) {
            if (rowData.cellAction != null) {
                // Interaction is turned off and the spinner started before handleAction, so a
                // second tap can't start another request. The spinner is later stopped by the
                // failure, fallback, pause or start handlers through selectedRow.
                if (ListViewController.isAsyncRowAction(rowData.cellAction)) {
                    // start waiting so no other click is allowed
                    ApiInstance.userInteractionEnabled = false;
                    ListViewController.startRowActivityIndicatorView(rowView);
                }
                handleAction(rowData.cellAction, null);
            } else {
                super.onListRowClicked(rowView);
            }
        }
    }


    @Override
    public void refreshWasPulled(boolean userAction) {
        // Pull-to-refresh builds a URL action for the thread-details path and sends it through the
        // normal action handling.
        Action detailAction = new Action();
        detailAction.type = "url";
        detailAction.value = "/screens/message_center/thread_details_for_consult";
        handleAction(detailAction, null);
        // The refresh timer starts only when a user triggered the refresh.
        if (userAction) {
            activateRefreshTimer();
        }
    }


    @Override
    public void actionSuccessCompletion(URLResponse responseHandler) {
        // A refresh response is told apart from other responses by the spinner still running. If
        // no screen is named "MessageCenterDetail", screenData keeps its old value, and if several
        // are, the last one wins.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            for (Screen screen : responseHandler.responseScreens) {
                if (screen.name.equals("MessageCenterDetail")) {
                    screenData = screen;
                }
            }
            // setup again for new information (should call setup screen with Data)
            screenDataWasUpdated();
            // The header is rebuilt from the new screen data, which also updates subjectHeader.
            setupHeaderView(screenData);
        } else {
            super.actionSuccessCompletion(responseHandler);
        }
    }



    @Override
    public void handleDocumentAction(Action action, Field field, Runnable fallbackErrorSelector) {
        // Replaces the caller's fallback with one that only stops the spinner. It reads
        // selectedRow when it runs, not when it is created, so it stops the row that is selected
        // at that moment.
        Runnable newFallbackErrorSelector = new Runnable() {
            @Override
            public void run() {
                TableRow row = selectedRow;
                if (row != null) {
                    ListViewController.stopRowActivityIndicatorView(row);
                }
            }
        };
        super.handleDocumentAction(action, field, newFallbackErrorSelector);
    }


    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        // The spinner is stopped before the parent handles the error.
        if (selectedRow != null) {
            ListViewController.stopRowActivityIndicatorView(selectedRow);
        }
        super.actionFailureCompletion(error);
    }


    @Override
    public void onActivityPaused() {
        // Stops the spinner so it is not left running while the activity is paused.
        if (selectedRow != null) {
            ListViewController.stopRowActivityIndicatorView(selectedRow);
        }
        super.onActivityPaused();
    }


    @Override
    public void onPause() {
        // Stops the spinner so it is not left running while the screen is paused.
        if (selectedRow != null) {
            ListViewController.stopRowActivityIndicatorView(selectedRow);
        }
        super.onPause();
    }


    @Override
    public void onStart(@NonNull ScreenActivityType previousActivity, @Nullable HashMap<ScreenTransitionDataKey, Object> localTransitionData) {
        super.onStart(previousActivity, localTransitionData);
        if (swipeRefresh != null) {
            // this is to enable pull-to-refresh
            swipeRefresh.setRefreshEnabled(true);
        }
        // Clears any spinner left from an action that was still running when the screen was
        // paused.
        if (selectedRow != null) {
            ListViewController.stopRowActivityIndicatorView(selectedRow);
        }

        // setup for accessibility if needed
        if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled() && subjectHeader != null) {
            subjectHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }


    /**
     * Renders the whole item container to one US Letter page: monochrome, 600 dpi, with 5-mil
     * margins. Views tagged as not for printing are hidden, the PDF is written, and the file is
     * then opened in a viewer. Any failure is only logged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printPage() {
        FileOutputStream outStream = null;
        PrintedPdfDocument document = null;
        // collects the views tagged as not to be printed
        List<View> noPrintViews = new ArrayList<>();
        try {
            // The file has a fixed name in the shared documents folder and is overwritten each
            // time.
            File writeFile = new File(Misc.getSharedDocumentsDir(activity), "consult_details.pdf");
            if (writeFile.exists()) {
                writeFile.delete();
            }
            outStream = new FileOutputStream(writeFile);

            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMinMargins(new PrintAttributes.Margins(5,5,5,5))
                    .setResolution(new PrintAttributes.Resolution("blank", "blank", 600, 600))
                    .build();

            int childCount = screenItemsContainer.getChildCount();


            document = new PrintedPdfDocument(mainAct, attributes);

            for (int idx = 0; idx < childCount; idx++) {
                View childView = screenItemsContainer.getChildAt(idx);
                boolean gardafenSeparatorNoPrint = false;
                // The tag holds a Boolean, and an untagged view is treated as printable.
                Object itemToFindTDSeparator = childView.getTag(R.id.gardafen_separator_no_print);
                if (itemToFindTDSeparator != null) {
                    gardafenSeparatorNoPrint = (Boolean) itemToFindTDSeparator;
                }
                // Only views that are visible now are collected, so the finally block can't reveal
                // a view that was already hidden.
                if (gardafenSeparatorNoPrint && childView.getVisibility() == View.VISIBLE) {
                    noPrintViews.add(childView);
                }
            }
            for (View noPrintView : noPrintViews) {
                // INVISIBLE, unlike GONE, keeps the layout and the container height unchanged, so
                // the scale worked out below still fits.
                noPrintView.setVisibility(View.INVISIBLE);
            }

            // Draws exactly one page, with index 0.
            for (int idx = 0; idx < 1; idx++) {

                int pageNumber = idx;
                PdfDocument.Page page = document.startPage(pageNumber);

                page.getCanvas().setDensity(page.getCanvas().getDensity()*4);
                View mainView = screenItemsContainer;
                // Scales by the smaller ratio so the whole container fits while keeping its shape.
                // A 612x792 point Letter page and a 1080x3000 px container give hRatio 0.264 and
                // wRatio 0.567, so the scale is 0.264.
                float hRatio = (float) page.getCanvas().getHeight() /  (float) mainView.getHeight();
                float wRatio = (float) page.getCanvas().getWidth() /  (float) mainView.getWidth();
                // Choose the smallest ratio to scale your view by in order to fit in your canvas
                float canvasRatio = hRatio <= wRatio ? hRatio : wRatio;
                Canvas pageCanvas = page.getCanvas();
                pageCanvas.scale(canvasRatio, canvasRatio);
                mainView.draw(pageCanvas);
                document.finishPage(page);
            }

            document.writeTo(outStream);
            document.close();
            // document is set to null so the finally block does not close it a second time after a
            // normal run.
            document = null;
            outStream.close();

            // The stream is closed before the viewer opens the file, so the file is complete on
            // disk.
            Misc.actionViewIntent(mainAct, writeFile, "application/pdf", null);
        } catch (Exception exp) {
            Logger.TDLogE(this, "Error creating message PDF");
        } finally {
            // Restores the hidden views whether the PDF succeeded or failed.
            for (View noPrintView : noPrintViews) {
                noPrintView.setVisibility(View.VISIBLE);
            }
            if (document != null) {
                try {
                    document.close();
                } catch (IllegalStateException e) {
                    Logger.TDLogE(this, "Error closing message PDF");
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Logger.TDLogE(this, "Error closing message PDF");
                }
            }
        }
    }

    @Override
    public void invokeSelector(String action) {
        // "printData" is handled here, and every other selector goes to the parent.
        if (action.equals("printData")) {
            printPage();
        } else {
            super.invokeSelector(action);
        }
    }

    /**
     * A null or empty date returns "" without parsing. Otherwise it gives the long form, the time
     * and zone followed by "on" and the date.
     */
    private static String formatDateForMessageDetailHeader(String sentDate) {
        String pdfDate = "";
        if (sentDate != null && !sentDate.isEmpty()) {
            // the header in the detail view always has a time followed by date
            pdfDate = fullDateTimeFormatStringWithTimeZoneMCV2(sentDate, false);
        }
        return pdfDate;
    }

    /**
     * A null or empty date returns "" without parsing. Otherwise it gives the locale's short date,
     * used as the right label of each message row.
     */
    private static String shortDateForMessageDetail(String sentDate) {
        String shortDate = "";
        if (sentDate != null && !sentDate.isEmpty()) {
            // this is the same for the right side label of every cell in the message CENTER detail view
            shortDate = fullDateTimeFormatStringWithTimeZoneMCV2(sentDate, true);
        }
        return shortDate;
    }

    /**
     * Geocodes the text with an English locale and asks for at most one result. It returns true
     * only when that result has both a latitude and a longitude. Empty input, no geocoder or an
     * IOException all return false.
     */
    private boolean canFindPharmacyOnMap(String locToFind) {
        boolean locIsOnMap = false;
        if (locToFind != null && !locToFind.isEmpty()) {
            if (Geocoder.isPresent()) {
                Geocoder geoCoder = new Geocoder(activity, java.util.Locale.ENGLISH);
                try {
                    List addressList = geoCoder.getFromLocationName(locToFind, 1);
                    if (addressList.size() > 0) {
                        Address anAddress = (Address)addressList.get(0);
                        if (anAddress.hasLatitude() && anAddress.hasLongitude()) {
                            locIsOnMap = true;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return locIsOnMap;
    }

    private static String fullDateTimeFormatStringWithTimeZoneMCV2(String date, boolean shortVersion) {
        String retDateString = date;
        try {
            DateTimeZone utcZone = DateTimeZone.UTC;
            DateTimeFormatter formatter = DateTimeFormat.forPattern(messageCenterDateInputFormat);
            // The text is read as UTC and then moved to the device's default zone, so every label
            // shows local time.
            DateTime setDate1 = formatter.withZone(utcZone).parseDateTime(date).withZone(DateTimeZone.getDefault());
            if (shortVersion) {
                DateTimeFormatter formatter1 = DateTimeFormat.shortDate();
                retDateString = formatter1.print(setDate1);
            } else {
                // date format for this should be "time tz on date" (3:42 pm EST on 7/15/17)
                DateTimeFormatter formatter1 = DateTimeFormat.shortTime();
                retDateString = formatter1.print(setDate1);
                // Adds the zone's name key for that instant, such as EST or EDT, so daylight time
                // is reflected.
                retDateString += " " + DateTimeZone.getDefault().getNameKey(setDate1.getMillis());
                retDateString += " " + ApiInstance.activityHelper.getLocalizedString("on");
                retDateString += " " + DateTimeFormat.mediumDate().print(setDate1);
            }
        } catch (Exception ex) {
            Logger.TDLogE(MessageCenterDetailViewController.class, "Failed to parse MCV2 date.");
        }
        return retDateString;
    }
}
