/*
 * Lists the member's past consultations. getListData returns the "consultations" array from the
 * screen data, and setDataRows turns recentDataArray into Consult objects and then into table
 * rows. Each row shows the localized specialty, the diagnosis text and the formatted date on the
 * right. getConsultFromJson also builds the patient and doctor names and a dashed prescription
 * list, and it marks an available excuse note with a bold green label. The footer button opens the
 * "ConsultationMembers" screen through the normal action handling.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultationListViewController extends ListViewController {
    public static final String NAME = "ConsultationListViewController";
    /**
     * Rebuilt from scratch on each setDataRows call.
     */
    private ArrayList<Consult> consultsList = new ArrayList<>();

    @Override
    public void setDataRows() {
        JSONArray jsonData = recentDataArray;
        setConsultsList(jsonData);
        // Rows are cleared before being re-added, so a repeated call does not duplicate entries.
        tableRows.clear();
        for (Consult c : consultsList) {
            TableRowData d = new TableRowData(c.specialtyName, c.diagnosis, c.rawData, this);
            d.rightLabel = c.formattedDate;
            tableRows.add(d);
        }
    }

    private void setConsultsList(JSONArray consults) {
        consultsList.clear();
        // A null array leaves an empty consult list and so no rows.
        if (consults == null) {
            return;
        }
        for (int i = 0; i < consults.length(); i++) {
            JSONObject consultJson = consults.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (consultJson != null) {
                consultsList.add(getConsultFromJson(mainAct, consultJson));
            }
        }
    }

    public static Consult getConsultFromJson(Context context, JSONObject json) {
        Consult c = new Consult();
        c.rawData = json;
        // The localized name is used for display, while doctorsSpecialty below keeps the raw
        // "specialty_name".
        c.specialtyName = ApiInstance.activityHelper.getLocalizedString(json.optString("specialty_name"));

        c.hasExcuse = json.optBoolean("excuse_note_present");

        String diagnoseTitle = json.optString("diagnosis_name");
        c.diagnosis.append(diagnoseTitle);

        // A newline is added only when a diagnosis exists, so the label never starts with a blank
        // line.
        if (c.hasExcuse) {
            if (!diagnoseTitle.isEmpty()) {
                c.diagnosis.append("\n");
            }

            // Append the excuse note label in bold green
            int index = c.diagnosis.length();
            c.diagnosis.append(ApiInstance.activityHelper.getLocalizedString("Authorized Excuse Note Available"));
            // Both spans cover only the label, from the saved start index to the current end.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from taking the color or the bold
            // typeface.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.lightGreenColor));
            c.diagnosis.setSpan(colorSpan, index, c.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface());
            c.diagnosis.setSpan(typefaceSpan, index, c.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // optString gives "" for a missing key, so a member with no names becomes a single space.
        c.patientName = json.optString("member_first_name") + " " + json.optString("member_last_name");
        c.doctorsName = json.optString("provider_first_name") + " " + json.optString("provider_last_name");
        c.doctorsSpecialty = json.optString("specialty_name");
        c.formattedDate = Misc.shortStyleDateFormatWithTimeZone(json.optString("time_zone"), json.optString("request_date"));

        JSONArray prescriptions = json.optJSONArray("prescriptions");
        // Each non-empty entry becomes "- name", with entries separated by newlines. For example,
        // ["A", "", "B"] gives "- A\n- B".
        if (prescriptions != null && prescriptions.length() > 0) {
            for (int i = 0; i < prescriptions.length(); i++) {
                String prescription = prescriptions.optString(i);
                if (!prescription.isEmpty()) {
                    if (!c.rxPrescribed.isEmpty()) {
                        c.rxPrescribed += "\n";
                    }
                    c.rxPrescribed += ("- " + prescription);
                }
            }
        }
        return c;
    }

    @Override
    public String footerAddText() {
        return ApiInstance.activityHelper.getLocalizedString("Speak to a Doctor");
    }

    @Override
    public String listTitle(boolean isEmpty) {
        // The screen's own title is used only on the "ConsultationList" screen, and any other
        // screen gets the base list title.
        return screenData.name.equals("ConsultationList") ? screenData.title : super.listTitle(isEmpty);
    }

    @Override
    public void onFooterButtonTapped() {
        Action talkToDoctor = new Action();
        talkToDoctor.type = "screen";
        talkToDoctor.value = "ConsultationMembers";

        // The footer goes through handleAction with no field, so opening the screen follows the
        // same path as any configured screen action.
        this.handleAction(talkToDoctor, null);
    }

    @Override
    public JSONArray getListData() {
        JSONArray ret = null;
        // Returns null when "screen_data" is missing, is not a JSONObject, or has no
        // "consultations" array.
        if (screenData.data.containsKey("screen_data")) {
            Object screenData = this.screenData.data.get("screen_data");
            if (screenData instanceof JSONObject) {
                ret = ((JSONObject) screenData).optJSONArray("consultations");
            }
        }
        return ret;
    }
}
