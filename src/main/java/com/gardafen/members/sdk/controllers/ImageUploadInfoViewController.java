/*
 * Lets the user pick a photo through a PhotoHandler, opens a photo modal to edit it, and after the
 * upload completes replaces this screen with the "ImageUploadComplete" screen. setupScreenWithData
 * creates the handler and hooks the "addImageButton" click to showPhotoPicker, where the field's
 * options decide which picker choices appear. The picked photo and this controller are stored in
 * the "PhotoModal" screen data so the modal can reach them, and onUploadComplete then runs
 * showUploadCompleteScreen.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.PhotoHandler;

import org.json.JSONObject;

public final class ImageUploadInfoViewController extends BaseViewController implements ImageUploader.OnPhotoUploadCompleteListener {

    public static final String NAME = "ImageUploadInfoViewController";

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        final ImageUploadInfoViewController controller = this;
        // Created before the button is wired because showPhotoPicker calls it; a chosen photo is
        // passed back to presentPhotoEditScreen.
        photoHandler = new PhotoHandler(mainAct, photo -> controller.presentPhotoEditScreen(photo));

        View view = fields.get("addImageButton");
        if (view instanceof FieldValueHandler) {
            Field field = ((FieldValueHandler) view).getField();

            field.clickActionListener = fieldClicked -> showPhotoPicker(field);
        }
    }

    private void showPhotoPicker(final Field field) {
        // Both flags come from the field's params and are passed to the handler unchanged.
        boolean showPhotoOptions = field.params.contains("TDFieldOptionShowFilePicker");
        boolean suppressPhotoOptions = field.params.contains("TDFieldOptionSuppressPhotoOptions");

        photoHandler.updateUploadOptions(showPhotoOptions, suppressPhotoOptions);
    }

    private void showUploadCompleteScreen() {
        String paramScreenName = "ImageUploadComplete";

        BaseViewController upcomingController = Screen.loadScreenByName(activity, paramScreenName);
        // When the completion screen is missing, the error is logged and this screen still closes;
        // otherwise it closes and the completion screen is pushed.
        if (upcomingController == null) {
            Logger.TDLogE(this, "showUploadCompleteScreen error: " + paramScreenName + " not found");
            activity.onBackPressed();
            return;
        }

        activity.onBackPressed();
        navigationController.pushViewController(upcomingController, true);
    }

    private void presentPhotoEditScreen(Photo photo) {
        Screen photoScreen = ApiInstance.data.getScreenByName("PhotoModal");
        if (photoScreen == null) {
            return;
        }

        // The photo and this controller are handed to the modal through the shared PhotoModal
        // screen data, which the modal also uses for this screen's bar colour and params.
        photoScreen.data.put("photo_data", photo);
        photoScreen.data.put("photo_modal_action_data", this);
        PhotoModalViewController photoModalViewController = new PhotoModalViewController();
        photoModalViewController.screenData = photoScreen;
        photoModalViewController.screenData.barColor = screenData.barColor;
        photoModalViewController.callingController = this;
        photoScreen.params = screenData.params;

        // Only member_id is copied from this screen's request to the modal's request.
        if (buildURLRequest().params.containsKey("member_id")) {
            Logger.TDLogI(this, "adding, member_id to params: " + buildURLRequest().params.get("member_id"));
            photoModalViewController.urlRequest.params.put("member_id", buildURLRequest().params.get("member_id"));
        }

        // The modal goes on the navigation controller of any controller already presented, so it
        // opens above an existing modal; without mainAct nothing is shown.
        if (mainAct != null) {
            NavigationController topController = mainAct.navigationController;
            BaseViewController presentedController = topController.presentedViewController;
            if (presentedController != null && presentedController.navigationController != null) {
                topController = presentedController.navigationController;
            }
            topController.showModalScreen(photoModalViewController, null);
        }
    }

    @Override
    public void onUploadComplete(JSONObject rawData) {
        showUploadCompleteScreen();
    }
}
