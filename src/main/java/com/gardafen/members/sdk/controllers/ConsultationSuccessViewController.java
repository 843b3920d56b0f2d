package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDCalendarUtility;

import org.json.JSONObject;

/**
 * Screen shown once a consult request is sent. Its calendar button puts the visit of the screen
 * data's consult_info on the device's calendar.
 */
public final class ConsultationSuccessViewController extends BaseViewController {

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        View view = fields.get("calendarButton");
        if (view instanceof FieldValueHandler) {
            Field field = ((FieldValueHandler) view).getField();
            field.clickActionListener = clicked -> {
                TDCalendarUtility calendar = new TDCalendarUtility();
                calendar.init(this, clicked.action, () -> calendar.createCalendarEventWithConsultation((JSONObject) Misc.screenDataObject(screenData, "consult_info")));
            };
        }
    }
}
