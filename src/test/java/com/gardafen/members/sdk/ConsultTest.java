/*
 * Runs the visit flows under Robolectric: requesting a visit from a home card, then listing,
 * detailing, rescheduling, rating, paying for and exporting it, plus the SDK's consult calls. The
 * static helpers chain together. homeButton finds a card's button, startRequest presses it,
 * searchRequest fills ConsultSearch, generalIntake fills the reason and phone, and
 * requestGeneralVisit goes on to the confirmation screen, leaving the submit to each test. Screens
 * are checked through ExampleHost's top screen and description. What the backend kept is read by
 * parsing the store.json file that sits beside the server log.
 */
package com.gardafen.members.sdk;

import static com.gardafen.members.sdk.AccountTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.widget.NumberPicker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import backend.ProviderSide;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.ConsultationListViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.google.gson.JsonObject;
import com.squareup.timessquare.CalendarPickerView;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J6/J7 and S8: visits requested from the home screen's card, listed with their history, read and cancelled through the SDK. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest {

    /**
     * Runs before each test; the property is set for the whole JVM and is not cleared afterwards.
     */
    @Before
    public void realSpinners() {
        // the flow's dropdowns need Android's own spinner selection (see PharmacySearchTest)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** The home screen's card button with the given field name. */
    static View homeButton(String name) {
        // Cards are searched in the order of the top screen's child controllers, and the first one
        // holding the field wins, so with two visit cards the first card's button comes back.
        for (BaseViewController card : ExampleHost.top().childVC) {
            if (card.fields.containsKey(name)) return card.fields.get(name);
        }
        // The failure carries the screen's description, showing what was on screen instead.
        throw new AssertionError("no " + name + " on " + ExampleHost.describe());
    }

    /** Taps the field's button, then checks the screen that shows. */
    static void tap(String field, String nextScreen) throws Exception {
        // Settling before the check lets the next screen be built; the description becomes the
        // failure message.
        ExampleHost.top().fields.get(field).performClick();
        ExampleHost.settle();
        assertEquals(ExampleHost.describe(), nextScreen, ExampleHost.top().screenData.name);
    }

    /** From the home card: the state and the specialty, then that specialty's intake. */
    static void startRequest(String specialty, String intake) throws Exception {
        // The default is the request card's own button; other cards, such as HomeCardKinsaButton,
        // pass their own.
        startRequest("requestConsultButton", specialty, intake);
    }

    static void startRequest(String button, String specialty, String intake) throws Exception {
        homeButton(button).performClick();
        ExampleHost.settle();
        searchRequest(specialty, intake);
    }

    /** On ConsultSearch: the state and the specialty, then that specialty's intake. */
    static void searchRequest(String specialty, String intake) throws Exception {
        assertEquals("ConsultSearch", ExampleHost.top().screenData.name);
        // the state: tapped and typed, then picked from the results, which then give way to the other fields
        SearchViewController search = (SearchViewController) ExampleHost.top();
        ((FormTextFieldContainer) search.fields.get("state")).editTextView.requestFocus();
        ((FormTextFieldContainer) search.fields.get("state")).editTextView.setText("Illi");
        // Settling lets the typed text run the state search and fill the results adapter.
        ExampleHost.settle();
        // Each result row is built fresh from the adapter with no recycled view and clicked if it
        // mentions the state; the loop does not stop at a match.
        for (int i = 0; i < search.searchResultsAdapter.getCount(); i++) {
            View row = search.searchResultsAdapter.getView(i, null, null);
            if (ExampleHost.texts(row).contains("Illinois")) row.performClick();
        }
        // After the pick, the results give way to the other fields, so specialty_name is read only
        // now.
        ExampleHost.settle();
        FormTextFieldContainer specialties = (FormTextFieldContainer) search.fields.get("specialty_name");
        specialties.setTextValue(specialty);
        ExampleHost.settle();
        // The field must hold the specialty after settling, which confirms that the option was
        // taken.
        assertEquals(specialty, specialties.getFieldValue());
        tap("continue", intake);
    }

    /** A general visit, as soon as possible, from the home card to the success screen. */
    static void requestGeneralVisit() throws Exception {
        requestGeneralVisit("requestConsultButton");
    }

    static void requestGeneralVisit(String button) throws Exception {
        // Without pickPcp, the doctor step is passed over.
        requestGeneralVisit(button, false);
    }

    /** pickPcp: the PCP added on the visit's pick list (the member has none yet), then picked there. */
    static void requestGeneralVisit(String button, boolean pickPcp) throws Exception {
        startRequest(button, "General Medical", "ConsultationIntake");
        generalIntake();
        if (pickPcp) {
            // A new member has no doctors, so one is added on the pick list and then picked from
            // it.
            BaseViewController doctors = pcpPick();
            addDoctor("Alice", "Grant", "(217) 555-0189");
            // The list is asserted through shown(), as it was presented rather than pushed.
            assertEquals("ConsultationPcpDoctors", ExampleHost.shown().screenData.name);
            assertTrue(ExampleHost.texts(doctors.rootView).contains("Alice Grant"));
            ExampleHost.clickText(doctors.rootView, "Alice Grant");
            ExampleHost.settle();
            // Picking fills the intake's pcp fields: the second phone entry, index 1, is the
            // number addDoctor was given as fax.
            assertEquals("(217) 555-0189", ((FormTextFieldContainer) ExampleHost.top().fields.get("pcp.phone_faxes.1.phone_number")).text);
        }
        tap("continue", "ConsultationSchedule");
        // a free visit skips the payment step
        tap("continue", "ConsultationConfirmation");
    }

    /** The general visit's reason and phone, up to its photos and doctor. */
    static void generalIntake() throws Exception {
        type("reason", "Sore throat");
        // Each continue is checked against the screen it must reach, so a refused field fails
        // right here.
        tap("continue", "ConsultationContactInfo");
        type("phone_number", "(217) 555-0100");
        tap("continue", "ConsultationImagesPcp");
    }

    /** "Choose your doctor": the member's doctors, presented. */
    private static BaseViewController pcpPick() throws Exception {
        ExampleHost.top().fields.get("pcpPick").performClick();
        ExampleHost.settle();
        // The list comes up as a modal, so it is taken from the presented controller.
        BaseViewController doctors = MainActivity.mainActivity.navigationController.presentedViewController;
        assertEquals("ConsultationPcpDoctors", doctors.screenData.name);
        return doctors;
    }

    /** On a doctors list: "Add a Doctor", its form filled in and saved. */
    private static void addDoctor(String first, String last, String fax) throws Exception {
        ExampleHost.clickText(ExampleHost.shown().rootView, "Add a Doctor");
        ExampleHost.settle();
        assertEquals("DoctorNew", ExampleHost.shown().screenData.name);
        PharmacyTest.type("first_nm", first);
        PharmacyTest.type("last_nm", last);
        // Index 0 gets a fixed number and index 1 the given one, which the intake later shows.
        PharmacyTest.type("phone_faxes.0.phone_number", "(217) 555-0123");
        PharmacyTest.type("phone_faxes.1.phone_number", fax);
        ExampleHost.clickText(ExampleHost.shown().rootView, "Save");
        ExampleHost.settle();
    }

    /** The id of the member's first stored visit. */
    static String visitId() throws Exception {
        // The id is read from what the backend stored, not from the screens.
        return storedConsult(0).get("consultation_id").getAsString();
    }

    /** The member's stored visit, as the backend keeps it. */
    static JsonObject storedConsult(int index) throws Exception {
        // The file is read on every call, so it reflects the latest writes; an index past the
        // stored visits throws.
        return JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json")))
                .getAsJsonObject().getAsJsonArray("consults").get(index).getAsJsonObject();
    }

    private static JSONArray getConsults(Gardafen sdk) throws Exception {
        List<Object> results = new ArrayList<>();
        // Both callbacks append to the list, a failure as a string, so the assertion below shows
        // whatever arrived.
        sdk.getConsults(new Gardafen.OnCompleteWithJSONArrayListener() {
            @Override
            public void onSuccess(JSONArray consults) {
                results.add(consults);
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                results.add("failure " + code + " " + errorMessage);
            }
        });
        ExampleHost.settle();
        // Exactly one answer must come, and it must be the array; the list's text is the failure
        // message.
        assertTrue(results.toString(), results.size() == 1 && results.get(0) instanceof JSONArray);
        return (JSONArray) results.get(0);
    }

    @Test
    public void generalVisitFromTheCardIsListedWithItsDetailsAndHistory() throws Exception {
        // a new member, who never opened My doctors, adds the doctor on the visit's pick list
        ExampleHost.startAndLogIn();
        // pickPcp is on, so the doctor is added and picked during this request.
        requestGeneralVisit("requestConsultButton", true);
        String shown = ExampleHost.describe();
        assertTrue(shown, shown.contains("Test User, in IL") && shown.contains("General Medical: Sore throat") && shown.contains("By VIDEO, reached at (217) 555-0100"));
        tap("submit", "ConsultationSuccess");
        // The success text is matched against the id the backend stored.
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Your visit #" + visitId() + " is Requested."));

        JsonObject stored = storedConsult(0);
        assertEquals("Sore throat", stored.get("reason").getAsString());
        assertEquals("IL", stored.get("state").getAsString());
        assertEquals("OND", stored.get("mode").getAsString());
        // The picked doctor is kept on the visit under flat, dotted keys.
        assertEquals("Alice", stored.get("pcp.first_nm").getAsString());
        assertEquals("N", stored.get("send_ccr_to_pcp_flg").getAsString());

        // Done: home shows the upcoming visit's card; "Your visits" lists it
        tap("home", "MyGardafen");
        // The home screen now has the visit's card with its status.
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Your visit #" + visitId() + ": Requested"));
        homeButton("HomeCardConsultsButton").performClick();
        ExampleHost.settle();
        // The cast holds only if the list screen is a ConsultationListViewController; otherwise
        // the test fails with a ClassCastException.
        ConsultationListViewController list = (ConsultationListViewController) ExampleHost.top();
        // One visit has been requested, so there is one row.
        assertEquals(1, list.tableRows.size());
        assertEquals("Sore throat", list.tableRows.get(0).rawData.getString("reason"));

        // its row opens the details, whose case status shows the history
        ExampleHost.clickText(list.rootView, "General Medical");
        ExampleHost.settle();
        assertEquals("ConsultationDetail", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Visit #" + visitId() + ": Requested"));
        // caseStatus opens CaseDetails, which must show the Requested step.
        tap("caseStatus", "CaseDetails");
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Requested"));

        // the list's footer starts another request, for the member picked
        for (int i = 0; i < 4 && ExampleHost.top() != list; i++) {
            // At most four presses return to the list; the bound makes a stuck screen fail the
            // next step instead of looping forever.
            MainActivity.mainActivity.onBackPressed();
            ExampleHost.settle();
        }
        ExampleHost.clickText(list.rootView, "Speak to a Doctor");
        ExampleHost.settle();
        assertEquals("ConsultationMembers", ExampleHost.top().screenData.name);
        // The member is already picked on ConsultationMembers, so continue goes straight to
        // ConsultSearch.
        tap("continue", "ConsultSearch");
        // whose pick lists the member's doctors: the one saved on the first visit
        searchRequest("General Medical", "ConsultationIntake");
        generalIntake();
        // The doctor saved on the first visit appears on the second visit's pick list, so it was
        // stored on the member.
        assertTrue(ExampleHost.texts(pcpPick().rootView).contains("Alice Grant"));
    }

    @Test
    public void sdkListsAndCancelsVisitsAndReportsFailures() throws Exception {
        ExampleHost.startAndLogIn();
        Gardafen sdk = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        // The visit is made by posting to the request endpoint directly, with no screens involved.
        ApiInstance.gardafenAPI.makeApiCall(com.gardafen.members.sdk.api.GardafenAPI.HTTPMethod.POST, "/screens/request_consult/new",
                new java.util.HashMap<>(java.util.Map.of("reason", "Sore throat")), false);

        JSONArray consults = getConsults(sdk);
        assertEquals(1, consults.length());
        assertEquals("Requested", consults.getJSONObject(0).getString("consult_status"));
        List<String> results = new ArrayList<>();
        // recordInto turns each outcome into a string in the list: "success", or "failure"
        // followed by the code and message.
        sdk.cancelConsult(consults.getJSONObject(0).getString("consultation_id"), ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success"), results);
        // The list is fetched again to see the new status.
        assertEquals("Cancelled", getConsults(sdk).getJSONObject(0).getString("consult_status"));

        // an unknown visit is reported, not left unanswered
        results.clear();
        // An id the store does not hold must still produce exactly one callback, a 404 failure.
        sdk.cancelConsult("999", ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("failure 404 Record not found."), results);

        // logged out: one failure, and no request is made
        sdk.logout();
        ExampleHost.settle();
        results.clear();
        // The log's size is taken before the call; an unchanged size shows that no request reached
        // the server.
        long logSize = Files.size(ExampleHost.serverLog);
        sdk.rescheduleConsult(consults.getJSONObject(0).getString("consultation_id"), ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("failure 401 User not logged in."), results);
        assertEquals(logSize, Files.size(ExampleHost.serverLog));
    }

    /** A requested visit, its card on the home screen; camera and microphone allowed. */
    private static void upcomingVisitOnHome() throws Exception {
        // Both grants come before the app starts, so the visit flow already holds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ExampleHost.startAndLogIn();
        requestGeneralVisit();
        tap("submit", "ConsultationSuccess");
        tap("home", "MyGardafen");
    }

    @Test
    public void joinOnTheUpcomingVisitCardOpensItsVideoRoom() throws Exception {
        upcomingVisitOnHome();

        homeButton("join").performClick();
        ExampleHost.settle();
        VideoRoomViewController room = MainActivity.mainActivity.videoRoomViewController;
        assertEquals("VideoConsultRoom", room.screenData.name);
        // The room's consultId is a long, so the stored string id is parsed for the comparison.
        assertEquals(Long.parseLong(visitId()), room.consultId);
    }

    @Test
    public void statusAlertRelaunchFindsTheVisitByTheCardsVideoCredentials() throws Exception {
        upcomingVisitOnHome();

        // The relaunch takes the visit id as a string, as a status alert would hold it.
        MainActivity.mainActivity.findAndLaunchVideoConsult(visitId());
        ExampleHost.settle();
        VideoRoomViewController room = MainActivity.mainActivity.videoRoomViewController;
        // The room's screen data is the home card's own, HomeCardUpcomingConsult, showing that the
        // launch went through the card's video credentials.
        assertEquals("HomeCardUpcomingConsult", room.screenData.name);
        assertEquals(Long.parseLong(visitId()), room.consultId);
    }

    @Test
    public void finishedVisitIsRatedFromItsHomeCard() throws Exception {
        ExampleHost.startAndLogIn();
        requestGeneralVisit();
        tap("submit", "ConsultationSuccess");
        // The server marks the visit Completed before home is built again, so the card offers the
        // rating.
        ProviderSide.setStatus(ExampleHost.server, visitId(), "Completed");
        tap("home", "MyGardafen");

        ViewGroup rating = (ViewGroup) homeButton("rating");
        // The rating view's first child holds the stars and its second holds the buttons.
        ViewGroup stars = (ViewGroup) rating.getChildAt(0), buttons = (ViewGroup) rating.getChildAt(1);
        // Child index 3 is the fourth star, which is why the stored rating is 4; the second button
        // is pressed before the store is read.
        stars.getChildAt(3).performClick();
        buttons.getChildAt(1).performClick();
        ExampleHost.settle();
        assertEquals(4, storedConsult(0).get("rating").getAsInt());
    }

    /** The texts of the alert on show (none when it is hidden). */
    private static String alert() {
        return ExampleHost.texts(MainActivity.mainActivity.alertView);
    }

    @Test
    public void visitIsRescheduledFromItsHomeCard() throws Exception {
        ExampleHost.startAndLogIn();
        requestGeneralVisit();
        tap("submit", "ConsultationSuccess");
        tap("home", "MyGardafen");
        // a second visit, whose card follows the first one's
        requestGeneralVisit();
        tap("submit", "ConsultationSuccess");
        tap("home", "MyGardafen");

        // the first card's button acts on its own visit, the second stays as it was
        homeButton("reschedule").performClick();
        ExampleHost.settle();
        assertEquals("ConsultationReschedule", ExampleHost.top().screenData.name);
        // The date field takes the label text typed into it.
        type("request_date", "Tomorrow, 10:00 AM");
        tap("save", "ConsultationSuccess");
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Your visit #" + visitId() + " is Scheduled."));
        JsonObject stored = storedConsult(0);
        // The expected value is tomorrow's UTC date at 10:00, in the same text form the store
        // holds.
        String tomorrow = java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(1) + "T10:00:00Z";
        assertEquals(tomorrow, stored.get("request_date").getAsString());
        assertEquals("SCH", stored.get("mode").getAsString());
        assertEquals("Sore throat", stored.get("reason").getAsString());
        // Two history entries for the rescheduled visit, against one for the untouched second
        // visit, show that only the first visit changed.
        assertEquals(2, stored.getAsJsonArray("status_history").size());
        assertEquals(1, storedConsult(1).getAsJsonArray("status_history").size());

        // the calendar button puts the visit on the device's calendar:
        // the app's own prompt, then the system's permission request, granted
        ExampleHost.top().fields.get("calendarButton").performClick();
        ExampleHost.settle();
        assertTrue(alert(), alert().contains("Put this on your calendar"));
        ExampleHost.clickText(MainActivity.mainActivity.alertView, "Okay");
        ExampleHost.settle();
        String[] calendar = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        // The system request must name both calendar permissions, in this order.
        assertArrayEquals(calendar, shadowOf(MainActivity.mainActivity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(calendar);
        // Robolectric does not answer permission requests, so the grant and its result are
        // delivered by hand.
        MainActivity.mainActivity.onRequestPermissionsResult(908123, calendar, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ExampleHost.settle();
        assertTrue(alert(), alert().contains("Visit event was added"));

        // the event: 30 minutes from the visit's time, with a reminder 15 minutes before
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The event is looked up by the id the app is expected to give it: the visit id with a
        // fixed suffix appended.
        Cursor event = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "dtstart", "dtend"}, "_id = ?", new String[]{visitId() + "8362"}, null);
        assertTrue(event.moveToFirst());
        assertTrue(event.getString(0), event.getString(0).endsWith("General Medical Visit"));
        // (its minute: the seconds are the device clock's)
        assertEquals(java.time.Instant.parse(tomorrow).toEpochMilli() / 60_000, event.getLong(1) / 60_000);
        // Thirty minutes is 1,800,000 ms between start and end.
        assertEquals(30 * 60 * 1000, event.getLong(2) - event.getLong(1));
        event.close();
        Cursor reminder = resolver.query(CalendarContract.Reminders.CONTENT_URI, new String[]{"minutes"}, "event_id = ?", new String[]{visitId() + "8362"}, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(15, reminder.getInt(0));
        reminder.close();

        // a second tap finds it there
        ExampleHost.clickText(MainActivity.mainActivity.alertView, "Okay");
        ExampleHost.settle();
        ExampleHost.top().fields.get("calendarButton").performClick();
        ExampleHost.settle();
        assertTrue(alert(), alert().contains("Visit already saved to calendar"));

        // with the permission denied, the failure shows
        ExampleHost.clickText(MainActivity.mainActivity.alertView, "Okay");
        ExampleHost.settle();
        // Denying the grants first, then delivering a denied result, takes the failure path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(calendar);
        ExampleHost.top().fields.get("calendarButton").performClick();
        ExampleHost.settle();
        MainActivity.mainActivity.onRequestPermissionsResult(908123, calendar, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ExampleHost.settle();
        assertTrue(alert(), alert().contains("Please grant us permission"));
    }

    @Test
    public void paidVisitIsBookedOnlyOnceItsChargeIsPaid() throws Exception {
        ExampleHost.startAndLogIn();
        List<String> errors = new ArrayList<>();
        // Every error event's message is collected, so the test can check which ones fired and in
        // what order.
        Gardafen.getInstance(RuntimeEnvironment.getApplication()).setOnErrorEventListener((error, loggedIn) -> errors.add(error));
        startRequest("Expert Medical Opinion", "ConsultationIntake");
        type("reason", "Second opinion on my knee surgery");
        tap("continue", "ConsultationContactInfo");
        type("phone_number", "(217) 555-0100");
        tap("continue", "ConsultationImagesPcp");
        tap("continue", "ConsultationSchedule");
        tap("continue", "ConsultationPayment");
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("$99.00")); // the fee, before paying

        // the card charge is declined: the member stays on the card screen and sees why
        tap("cardButton", "ConsultationCreditCard");
        type("cc_info.first_nm", "Test");
        type("cc_info.last_nm", "User");
        type("cc_info.masked_card_number", "4111 1111 1111 1111");
        type("exp_month", "12");
        type("exp_year", "2030");
        type("cc_info.address1", "12 Main Street");
        type("cc_info.city", "Springfield");
        type("cc_info.state", "IL");
        type("cc_info.zip", "62701");
        // A declined charge keeps the card screen on top.
        tap("pay", "ConsultationCreditCard");
        // Exactly one error so far: the decline.
        assertEquals(List.of("Your card was declined."), errors);
        // back to the payment step (a first press may only close the keyboard)
        for (int i = 0; i < 5 && !ExampleHost.top().screenData.name.equals("ConsultationPayment"); i++) {
            MainActivity.mainActivity.onBackPressed();
            ExampleHost.settle();
        }
        assertEquals("ConsultationPayment", ExampleHost.top().screenData.name);

        // PayPal's approval is declined by the billing service
        ExampleHost.top().fields.get("paypalButton").performClick();
        ExampleHost.settle();
        // The approval is simulated while the billing side still refuses the charge.
        payPalApproves();
        // Index 1 is the error raised after the decline.
        assertTrue(errors.toString(), errors.get(1).startsWith("Something went wrong with Paypal."));
        assertEquals("ConsultationPayment", ExampleHost.top().screenData.name);
        // No visit has been stored while the charge stayed unpaid.
        assertEquals(0, JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json")))
                .getAsJsonObject().getAsJsonArray("consults").size());

        // once the payment service marks the charge paid, the visit is booked
        ExampleHost.top().fields.get("paypalButton").performClick();
        ExampleHost.settle();
        // The server now approves charges, so the same simulated approval books the visit.
        ProviderSide.approveCharges(ExampleHost.server);
        payPalApproves();
        assertEquals("ConsultationConfirmation", ExampleHost.top().screenData.name);
        tap("submit", "ConsultationSuccess");
        assertEquals("Expert Medical Opinion", storedConsult(0).get("specialty_name").getAsString());
    }

    /** PayPal's page redirects to its success address, as it does once the member approves. */
    private static void payPalApproves() throws Exception {
        // The payment page is the first WebView found anywhere in the window.
        WebView page = ChatTest.find(MainActivity.mainActivity.getWindow().getDecorView(), WebView.class);
        // The client's override hook is called directly with the success address, as a redirect
        // would call it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/paypal/payments/success?token=EC-1&PayerID=P1");
        ExampleHost.settle();
    }

    @Test
    public void dermVisitCarriesASearchedTreatment() throws Exception {
        ExampleHost.startAndLogIn();
        // Dermatology leads to its own intake, which has body_area and treatments.
        startRequest("Dermatology", "ConsultationDermIntake");
        type("reason", "Itchy rash");
        type("body_area", "Left arm");

        // the treatment: searched, picked, completed in the modal, then listed on the intake
        ExampleHost.top().fields.get("treatments").performClick();
        ExampleHost.settle();
        SearchViewController search = (SearchViewController) MainActivity.mainActivity.navigationController.presentedViewController;
        assertEquals("SearchTreatmentModal", search.screenData.name);
        ((FormTextFieldContainer) search.fields.get("search")).editTextView.setText("ibu");
        ExampleHost.settle();
        // The first result row must show the matched drug.
        assertEquals("  Ibuprofen 200 mg\n", ExampleHost.texts(search.searchResultsAdapter.getView(0, null, null)));
        search.searchResultsAdapter.getView(0, null, null).performClick();
        ExampleHost.settle();
        // The add form is pushed on the modal's own navigation controller, so it is read from
        // there.
        BaseViewController add = search.navigationController.getTopController();
        assertEquals("AddTreatment", add.screenData.name);
        ((FormTextFieldContainer) add.fields.get("treatment_duration")).setTextValue("2 weeks");
        add.fields.get("addButton").performClick();
        ExampleHost.settle();
        assertEquals("ConsultationDermIntake", ExampleHost.top().screenData.name);
        // The intake lists the treatment in capitals, with its duration below.
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("IBUPROFEN 200 MG\n2 weeks"));

        tap("continue", "ConsultationContactInfo");
        type("phone_number", "(217) 555-0100");
        tap("continue", "ConsultationImagesPcp");
        tap("continue", "ConsultationSchedule");
        tap("continue", "ConsultationConfirmation");
        tap("submit", "ConsultationSuccess");
        JsonObject stored = storedConsult(0);
        // Treatments are stored as arrays with one entry per treatment, so a single one still
        // comes back in brackets.
        assertEquals("[\"Ibuprofen 200 mg\"]", stored.get("medication_name").toString());
        assertEquals("[\"2 weeks\"]", stored.get("treatment_duration").toString());
        assertEquals("Left arm", stored.get("body_area").getAsString());
    }

    /** Picks the option of the dropdown field. */
    private static void answer(String field, String option) throws Exception {
        ((FormTextFieldContainer) ExampleHost.top().fields.get(field)).setTextValue(option);
        ExampleHost.settle();
    }

    /** In a BH time field: the day in the calendar, then the offered time at the index. */
    private static void pickTime(String field, java.util.Date day, int time) throws Exception {
        // The picker's first child is its text field; an Enter key-up on it opens the calendar
        // dialog.
        FormDateTimePickerContainer picker = (FormDateTimePickerContainer) ExampleHost.top().fields.get(field);
        ((FormTextFieldContainer) picker.getChildAt(0)).editTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Each dialog is taken as the latest one shown, so the calendar and then the time dialog
        // are read in turn.
        Dialog calendar = ShadowDialog.getLatestDialog();
        ((CalendarPickerView) calendar.findViewById(R.id.dialog_calendar_view)).selectDate(day);
        calendar.findViewById(R.id.dialog_ok).performClick();
        ExampleHost.settle();
        Dialog times = ShadowDialog.getLatestDialog();
        ((NumberPicker) times.findViewById(R.id.datepicker_hour)).setValue(time);
        times.findViewById(R.id.dialog_ok).performClick();
        ExampleHost.settle();
    }

    @Test
    public void behavioralHealthVisitAsksForThreeTimesWithTheChosenProvider() throws Exception {
        ExampleHost.startAndLogIn();
        startRequest("Behavioral Health", "ConsultationBhIntake");
        // the follow-up shows while the two answers score 3 or more
        View details = ExampleHost.top().fields.get("mood_details");
        // The follow-up starts hidden.
        assertEquals(View.GONE, details.getVisibility());
        answer("interest", "Several days");
        answer("mood", "More than half the days");
        assertEquals(View.VISIBLE, details.getVisibility());
        answer("interest", "Not at all");
        assertEquals(View.GONE, details.getVisibility());
        type("reason", "Trouble sleeping");
        tap("continue", "ConsultationBhProviders");
        // Picking the provider moves on to scheduling.
        ExampleHost.clickText(ExampleHost.top().rootView, "Dr. Ann Lee");
        ExampleHost.settle();
        assertEquals("ConsultationBhSchedule", ExampleHost.top().screenData.name);

        // three times on a weekday a few days ahead: the same one twice is refused
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(3);
        while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1);
        // The day has already been moved past any Saturday or Sunday (day values 6 and 7), so a
        // Saturday three days ahead becomes Monday; it is then taken at noon in the device's zone.
        java.util.Date date = java.util.Date.from(day.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant());
        pickTime("requested_dates.0", date, 0);
        pickTime("requested_dates.1", date, 1);
        // The third time repeats the second's index, so the validator must refuse the pair.
        pickTime("requested_dates.2", date, 1);
        // validateFieldCompletion returns the error text, which is compared directly.
        assertEquals("Selected appointment times must be unique", ExampleHost.top().validateFieldCompletion(null));
        pickTime("requested_dates.2", date, 2);
        tap("continue", "ConsultationBhContact");
        type("phone_number", "(217) 555-0100");
        tap("continue", "ConsultationBhPharmacy");
        type("pharmacy_name", "Main Street Pharmacy");
        tap("continue", "ConsultationConfirmation");
        tap("submit", "ConsultationSuccess");
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Your visit #" + visitId() + " is Scheduled."));

        JsonObject stored = storedConsult(0);
        assertEquals("401", stored.get("provider_id").getAsString());
        assertEquals("VIDEO", stored.get("method_of_delivery").getAsString());
        assertEquals("Scheduled", stored.get("mode_of_delivery").getAsString());
        // Set.of throws on duplicate elements, so a repeated time fails here even before the size
        // check.
        assertEquals(3, java.util.Set.of(stored.get("requested_dates.0").getAsString(), stored.get("requested_dates.1").getAsString(),
                stored.get("requested_dates.2").getAsString()).size());
    }

    @Test
    public void kinsaReadingsShowTheirCardAndGoWithTheVisit() throws Exception {
        // The controller is kept so that a new intent can be delivered to the running activity.
        ActivityController<MainActivity> app = ExampleHost.startAndLogIn();
        assertEquals(View.GONE, kinsaCard().rootView.getVisibility());

        // the thermometer app hands its readings over; home shows their card when it is next built
        String readings = "[{\"temperature\":38.4,\"unit\":\"C\",\"time\":\"2026-12-17T07:30:00Z\"}]";
        // The readings come in through the temps.list extra, as the thermometer app would send
        // them.
        app.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("temps.list", readings));
        ExampleHost.settle();
        // The intent does not rebuild home, so the card stays hidden until a later visit returns
        // to it.
        assertEquals(View.GONE, kinsaCard().rootView.getVisibility());
        requestGeneralVisit();
        tap("submit", "ConsultationSuccess");
        tap("home", "MyGardafen");
        assertEquals(View.VISIBLE, kinsaCard().rootView.getVisibility());

        // its visit carries the readings
        requestGeneralVisit("HomeCardKinsaButton");
        tap("submit", "ConsultationSuccess");
        // A visit from the ordinary request button stores an empty string; only the visit from the
        // card carries the readings text, unchanged.
        assertEquals("", storedConsult(0).get("kinsa_temps").getAsString());
        assertEquals(readings, storedConsult(1).get("kinsa_temps").getAsString());
    }

    private static BaseViewController kinsaCard() {
        // The first card of that class is returned.
        for (BaseViewController card : ExampleHost.top().childVC) if (card instanceof KinsaViewController) return card;
        throw new AssertionError("no Kinsa card on " + ExampleHost.describe());
    }

    @Test
    public void aDeviceFarFromEveryKnownAddressLeavesTheStateToBePickedByHand() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GeofenceTest.moveTo sets the device's location before login, with the location
        // permission granted just above.
        GeofenceTest.moveTo(47.61, -122.33);
        ExampleHost.startAndLogIn();
        homeButton("requestConsultButton").performClick();
        ExampleHost.settle();
        // the geocoder has no address there: the field empties and the screen takes input again
        GeofenceTest.waitFor(() -> ApiInstance.userInteractionEnabled);
        assertEquals("", ((FormTextFieldContainer) ExampleHost.top().fields.get("state")).text);
        // The state is then picked by hand through the search.
        searchRequest("General Medical", "ConsultationIntake");
    }
}
