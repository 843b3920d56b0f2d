/*
 * Shows a modal for naming, typing and submitting the Photo found under "photo_data" in the screen
 * data. Before the base setup it turns the preview field into a web icon for files that are not
 * images; after it, it binds image files into the preview, finds the submit button and adds or
 * reuses a progress overlay inside it. Submitting, through the "/photo_uploads" action or the
 * "addPhotoToConsult" selector, either starts a FileUploadTask or hands the photo back to the
 * PhotoModalViewControllerAction stored under "photo_modal_action_data". If the photo has no
 * usable location, the modal closes after 500 ms and shows an error.
 */
package com.gardafen.members.sdk.controllers;

import android.os.Build;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FileUploadTask;
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormImagePreview;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class PhotoModalViewController extends BaseViewController {

    public static final String NAME = "PhotoModalViewController";
    /**
     * Localized once, when the class is initialized, so ApiInstance.activityHelper must already be
     * set by then.
     */
    public static final String PHOTO_UPLOAD_ERROR = ApiInstance.activityHelper.getLocalizedString("Upload Error");

    /**
     * dontUpload and photoUuid decide in addPhotoToConsult whether an upload runs; a photoUuid set
     * before setupScreenWithData also relabels the submit button.
     */
    public boolean dontUpload;
    private Field nameField;
    private Field typeField;
    public Photo photo;
    public CallToActionButton submitButton;
    public BaseViewController callingController;
    public String photoUuid;
    public View progressOverlay;

    @Override
    public void setupScreenWithData(Screen screen) {
        this.photo = (Photo) screen.data.get("photo_data");

        // Set photo name and type fields
        this.nameField = Field.getFieldByName(screen.fields, "photoName");
        if (this.photo != null && this.nameField != null) {
            this.nameField.text = this.photo.title;
            this.nameField.color = screen.barColor;
        }
        this.typeField = Field.getFieldByName(screen.fields, "ref_attachment_type_cd");

        ResponseFile.Extensions photoExt = this.photo != null ? this.photo.getFileExtension(mainAct) : null;
        // False when there is no photo or no recognised extension; true only for a known extension
        // other than PNG, GIF, JPG or JPEG.
        boolean useIcon = photoExt != null && !(photoExt == ResponseFile.Extensions.PNG
                || photoExt == ResponseFile.Extensions.GIF
                || photoExt == ResponseFile.Extensions.JPG
                || photoExt == ResponseFile.Extensions.JPEG);

        Field previewField = Field.getFieldByName(screen.fields, "photoPreview");
        if (previewField != null && useIcon) {
            previewField.type = "webImage";
            previewField.params.add("TDFieldOptionTextAlignCenter");
            // The icon path comes from the extension text, e.g. getExt() returning "doc" gives
            // "/api/v2/images/doc_icon.png"; these field changes are made before
            // super.setupScreenWithData runs.
            previewField.image = "/api/v2/images/" + photoExt.getExt() + "_icon.png";
            previewField.text  = "{400,400}";
        }

        super.setupScreenWithData(screen);

        // Image files get a preview of the photo itself; other files show an icon instead.
        if (!useIcon && this.photo != null && previewField != null && (previewField.view instanceof FormImagePreview)) {
            ((FormImagePreview) previewField.view).setPhoto(this.photo);
            previewField.view.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Image Preview"));
        }

        final Field buttonField = Field.getFieldByName(screen.fields, "addToConsultButton");
        if (buttonField != null && buttonField.view instanceof CallToActionButton) {
            submitButton = (CallToActionButton) buttonField.view;
            // An existing photoUuid means an already stored photo, so the button reads "Save
            // changes".
            if (this.photoUuid != null) {
                submitButton.setText(ApiInstance.activityHelper.getLocalizedString("Save changes"));
            }
            this.submitButton.setBackgroundColor(this.barColor);

            //add view for progress indicator
            if (submitButton.getField().view.findViewWithTag("image_upload_progress_indicator") == null) {
                this.progressOverlay = new RelativeLayout(activity);
                int height = activity.pixDimen(R.dimen.gardafen_call_to_action_button_height);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height);
                this.progressOverlay.setLayoutParams(layoutParams);
                this.progressOverlay.setTag("image_upload_progress_indicator");
                this.progressOverlay.setBackgroundColor(this.barColor);
                submitButton.addView(this.progressOverlay, 0);
            } else {
                this.progressOverlay = submitButton.getField().view.findViewWithTag("image_upload_progress_indicator");
            }
        }

        // Runs after all setup and closes the modal 500 ms later, showing "Download Error".
        if (!isValidFile(this.photo)) {
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.navigationController.hideModalScreen();
                    activity.showError(ApiInstance.activityHelper.getLocalizedString("Download Error"));
                }
            }, 500);
        }
    }

    /**
     * On Android 10 (Q) and later only a uri counts; on older versions a non-empty pathTo or a uri
     * is enough.
     */
    public boolean isValidFile(Photo photo) {
        if (photo == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return photo.uri != null;
        } else {
            return photo.pathTo != null && !photo.pathTo.isEmpty() || photo.uri != null;
        }
    }

    /**
     * Null unless the name field has a view that is a FormTextFieldContainer.
     */
    public FormTextFieldContainer getNameFieldView() {
        return this.nameField != null && this.nameField.view != null && this.nameField.view instanceof FormTextFieldContainer ? (FormTextFieldContainer) this.nameField.view : null;
    }

    private FormTextFieldContainer getTypeFieldView() {
        return this.typeField != null && this.typeField.view != null && this.typeField.view instanceof FormTextFieldContainer ? (FormTextFieldContainer) this.typeField.view : null;
    }

    @Override
    public void handleAction(Action action, Field field) {
        // Only the "/photo_uploads" action value is handled here; every other action goes to the
        // base class.
        if (action.value.equals("/photo_uploads")) {
            addPhotoToConsult();
        } else {
            super.handleAction(action, field);
        }
    }

    @Override
    public void invokeSelector(String selector) {
        if (selector.equals("addPhotoToConsult")) {
            addPhotoToConsult();
        } else {
            super.invokeSelector(selector);
        }
    }

    private void addPhotoToConsult() {
        if (getTypeFieldView() != null) {
            // The chosen attachment type is copied onto the photo before either path below uses
            // it.
            this.photo.type = getTypeFieldView().getFieldValue();
        }
        // Because && binds tighter than ||, this uploads when the photo has no uuid and uploads
        // are allowed, or whenever the stored action data is not a FormPhotoPicker; e.g. photoUuid
        // "abc", dontUpload false and a FormPhotoPicker go to the else branch without uploading.
        if (this.photoUuid == null && !dontUpload || !(this.screenData.data.get("photo_modal_action_data") instanceof FormPhotoPicker)) {
            if (screenData.name.equals("PhotoModal")) {
                // Request parameters are added only on the screen named "PhotoModal".
                this.addParamsToUrlRequest(this.urlRequest);
            }
            new FileUploadTask(this).execute();

        } else {
            // Reached only when the action data is a FormPhotoPicker, which the cast then treats
            // as a PhotoModalViewControllerAction.
            PhotoModalViewControllerAction photoAction = (PhotoModalViewControllerAction) this.screenData.data.get("photo_modal_action_data");
            this.photo.uuid = this.photoUuid;
            if (getNameFieldView() != null) {
                this.photo.title = getNameFieldView().getFieldValue();
            }
            // The callback gets the photo with its uuid and edited title, then the back press
            // closes the modal.
            photoAction.photoModalDidFinishWithImage(this.photo, this.dontUpload);
            activity.onBackPressed();
        }
    }

    @Override
    public void setLastFieldActionGo() {
        if (getNameFieldView() != null && getNameFieldView().editTextView != null) {
            // Sets the name field's keyboard action to Done.
            getNameFieldView().editTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

}
