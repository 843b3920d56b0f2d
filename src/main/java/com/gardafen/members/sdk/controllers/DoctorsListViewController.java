/*
 * Turns a JSON array of doctor records from the screen data into Doctor objects and list rows, and
 * builds each doctor's styled sub-label from specialties, work phone and primary-care flag. It
 * also lets a doctor be removed and opens a modal for adding one. setDataRows parses
 * recentDataArray and rebuilds doctorsList and tableRows together, so row order matches doctor
 * order. removeDoctor, hasMoreResults and the header text all read doctorsList. The footer button
 * has text only when a "DoctorNew" screen exists, and tapping it makes this controller that
 * screen's delegate.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.DoctorSpecialty;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorsListViewController extends ListViewController {

    public static final String NAME = "DoctorsListViewController";

    /**
     * Parsed doctors, in the same order as tableRows; setDataRows clears and refills it, and
     * removeDoctor shrinks it in place.
     */
    ArrayList<Doctor> doctorsList = new ArrayList<Doctor>();

    @Override
    public void setDataRows() {
        // Re-parses first so the loop below iterates fresh doctors; tableRows is then cleared so a
        // second call doesn't append rows on top of the first call's rows.
        setDoctorsList(recentDataArray);

        tableRows.clear();

        for (Doctor doc : doctorsList) {

            // The full name is the title and the spannable sub-label is the detail; the raw JSON
            // is kept on the row so the doctor can be identified later.
            TableRowData doctorDataRow = new TableRowData(
                    doc.fullName,
                    doc.subLabel,doc.rawData,
                    this);

            tableRows.add(doctorDataRow);
        }
    }

    private void setDoctorsList(JSONArray doctorsArray) {
        // Cleared before the null check, so a null array leaves an empty list rather than the
        // previous doctors.
        doctorsList.clear();

        if (doctorsArray == null) {
            return;
        }

        for (int i = 0; i < doctorsArray.length(); i++) {
            JSONObject docRaw = doctorsArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so doctorsList can be shorter than
            // the array.
            if (docRaw == null) {
                continue;
            }

            doctorsList.add(getDoctorFromJson(mainAct, docRaw));
        }
    }

    /**
     * Static so other controllers can reuse it with their own context. Missing keys fall back to
     * optString's empty string and optInt's 0, so a record without "provider" still yields a
     * Doctor with its relation id and primary flag, but with no name, specialty or phone.
     */
    public static Doctor getDoctorFromJson(Context context, JSONObject docRaw) {
        Doctor doctor = new Doctor();

        doctor.rawData = docRaw;

        JSONObject providerJson = docRaw.optJSONObject("provider");
        if (providerJson!=null) {
            doctor.firstName = providerJson.optString("first_nm");
            doctor.lastName = providerJson.optString("last_nm");
            // A missing name part becomes an empty string, so a provider with only "first_nm"
            // "Ann" gets the full name "Ann " with a trailing space.
            doctor.fullName = doctor.firstName +" "+ doctor.lastName;
            // Each specialty name is followed by one space, e.g. "Cardiology" and "Oncology" give
            // "Cardiology Oncology " with a trailing space.
            StringBuilder specialityBuilder = new StringBuilder();
            JSONArray specs = providerJson.optJSONArray("provider_specialties");
            if (specs != null && specs.length() > 0) {
                for (int s = 0; s < specs.length(); s++) {
                    JSONObject spec = specs.optJSONObject(s);
                    if (spec != null) {
                        DoctorSpecialty specialty = new DoctorSpecialty(spec);
                        specialityBuilder.append(specialty.getSpecialtyName());
                        specialityBuilder.append(" ");
                        doctor.specialities.add(specialty);
                        // Only the first parsed specialty sets primarySpecialityID, using -1 as
                        // the unset marker; later specialties join the list without overriding it.
                        if (doctor.primarySpecialityID == -1) {
                            doctor.primarySpecialityID = specialty.getProviderSpecialtyId();
                        }
                    }
                }
                doctor.speciality = specialityBuilder.toString();
            }
            // Appended whether or not any specialty was found; speciality is only reassigned when
            // the specialties array has entries.
            doctor.subLabel.append(doctor.speciality);
            JSONArray providerPhoneFaxes = providerJson.optJSONArray("party_phone_faxes");
            if (providerPhoneFaxes != null && providerPhoneFaxes.length() > 0) {
                for (int p = 0; p < providerPhoneFaxes.length(); p++) {
                    JSONObject phoneFax = providerPhoneFaxes.optJSONObject(p);
                    // Only work phone and work fax entries are used. If several work phones are
                    // present, each later one overwrites the stored number and is also appended to
                    // the sub-label on its own line.
                    if (phoneFax.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORK")) {
                        doctor.formattedPhoneNumber = phoneFax.optString("formatted_phone_number");
                        doctor.extensionPhoneNumber = phoneFax.optString("extension");
                        doctor.phoneNumberID = phoneFax.optString("party_phone_fax_id");
                        // The newline is added only when text already exists, so a doctor without
                        // specialties shows the phone on the first line.
                        if (!doctor.subLabel.toString().isEmpty()) {
                            doctor.subLabel.append("\n");
                        }
                        doctor.subLabel.append(doctor.formattedPhoneNumber);
                    } else if (phoneFax.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX")) {
                        doctor.formattedFaxNumber = phoneFax.optString("formatted_phone_number");
                        doctor.extensionFaxNumber = phoneFax.optString("extension");
                        doctor.faxNumberID = phoneFax.optString("party_phone_fax_id");
                    }
                }
            }
            doctor.providerId = providerJson.optInt("provider_id");
        }

        String pcpFlg = docRaw.optString("pcp_flg");
        if (pcpFlg.equals("Y")) {
            doctor.isPrimary = true;
            // Start offset of the appended text, so the spans below cover only the newline and
            // title and leave the specialty and phone text unstyled.
            int oldSubLblLength = doctor.subLabel.length();

            // Picks one of two localized titles depending on a check on the context.
            String doctorTitle = Misc.isCVS(context) ? ApiInstance.activityHelper.getLocalizedString("Primary Care Provider") :
                    ApiInstance.activityHelper.getLocalizedString("Primary Care Physician");
            // Always preceded by a newline, even when the sub-label was empty, so an empty
            // sub-label becomes a blank first line followed by the title.
            doctor.subLabel.append("\n").append(doctorTitle);

            // EXCLUSIVE_EXCLUSIVE stops text inserted later at either boundary from picking up the
            // black colour or the bold typeface.
            doctor.subLabel.setSpan(new ForegroundColorSpan(Color.BLACK), oldSubLblLength, doctor.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            doctor.subLabel.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), oldSubLblLength, doctor.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Key that removeDoctor matches on; it is 0 when the record lacks it.
        doctor.memberProviderRelationId = docRaw.optInt("member_provider_relation_id");

        return doctor;
    }

    public void removeDoctor(final JSONObject rawData) {
        recentDataArray = getListData();
        final int memberProviderRelationId = rawData.optInt("member_provider_relation_id");

        // Only the first doctor whose relation id matches is removed, and then all rows are
        // rebuilt from the remaining list; if none matches, the table is left as it was.
        for (int i = 0; i < doctorsList.size(); i++) {
            if (memberProviderRelationId == doctorsList.get(i).memberProviderRelationId) {
                doctorsList.remove(i);
                tableRows.clear();
                for (Doctor doc : doctorsList) {

                    TableRowData doctorDataRow = new TableRowData(doc.fullName, doc.subLabel, doc.rawData, this);

                    tableRows.add(doctorDataRow);
                }
                // The pop is handed to reloadTable as a callback instead of being called directly.
                reloadTable(() -> mainAct.navigationController.popScreen(true, false, screenData.name));
                break;
            }
        }
        // Once the last doctor is gone, the header switches to the empty-list title.
        if (doctorsList.size() == 0) {
            header.setText(listTitle(true));
        }
    }

    public boolean hasMoreResults() {
        // For example, 7 parsed doctors with numberOfRows 5 gives true.
        return (doctorsList.size() > numberOfRows);
    }

    public String listTitle(boolean empty) {
        // The "DoctorsList" screen always uses its configured title, empty or not; other screens
        // use the parent's empty and non-empty logic.
        if (screenData.name.equals("DoctorsList")) {
            return screenData.title;
        }
        return super.listTitle(empty);
    }

    @Override
    public JSONArray getListData() {
        // Returns null when screen_data is absent or not a JSONObject; optJSONArray also yields
        // null when "doctors" is missing.
        Object screenDataObj = screenData.data.containsKey("screen_data") ? screenData.data.get("screen_data") : null;
        if (screenDataObj instanceof JSONObject) {
            JSONObject screenDataJson = (JSONObject) screenDataObj;
            return screenDataJson.optJSONArray("doctors");
        }

        return null;
    }

    @Override
    public String footerAddText() {
        Screen newDoctorScreen = ApiInstance.data.getScreenByName("DoctorNew");

        // Without a "DoctorNew" screen the footer text is empty; otherwise a String "footer_text"
        // in the screen data takes precedence over the localized default.
        if (newDoctorScreen != null) {
            Object o = Misc.screenDataObject(screenData, "footer_text");
            if (o instanceof String) {
                return (String) o;
            }

            return ApiInstance.activityHelper.getLocalizedString("Add a Doctor");
        }

        return "";
    }

    @Override
    public void onFooterButtonTapped() {
        Screen podScreen = ApiInstance.data.getScreenByName("DoctorNew");
        // Same screen lookup as footerAddText. The new-doctor modal reports back to this list and
        // reuses its URL request.
        podScreen.delegate = this;
        BaseViewController controller = new DoctorNewViewController();
        controller.screenData = podScreen;
        controller.urlRequest = this.urlRequest;

        navigationController.showModalScreen(controller, null);
    }
}
