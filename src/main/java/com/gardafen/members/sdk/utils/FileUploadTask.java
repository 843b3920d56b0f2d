/*
 * Uploads the photo held by a PhotoModalViewController as a multipart request and reflects the
 * upload on that controller's views. onPreExecute validates the file, checks its size and dims the
 * submit button; doInBackground makes the call and publishes percentages; onProgressUpdate widens
 * the progress overlay; onPostExecute reads the uuid from the JSON reply, notifies a listener and
 * closes the modal. The global userInteractionEnabled flag is cleared before the upload and set
 * again afterwards, and the task reads and writes the controller's photo, button and overlay
 * throughout.
 */
package com.gardafen.members.sdk.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormPhotoPicker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<HashMap, Integer, Boolean> {
    private PhotoModalViewController pmvc;
    /**
     * The first element is the call's success flag; the second is expected to be a JSONObject.
     */
    private Pair<Boolean, ?> response;
    /**
     * Starts at -1 so the first published percentage, even 0, always resizes the overlay.
     */
    private int lastUpdate = -1;
    private long totalSize;
    private int buttonSize;
    /**
     * Compared against 15 * 1024 * 1024 = 15,728,640 bytes.
     */
    private final static int FILE_SIZE_MAX_MB = 15;

    public FileUploadTask(PhotoModalViewController pmvc) {
        this.pmvc = pmvc;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (pmvc.progressOverlay == null) {
            return;
        }
        if (lastUpdate != values[0]) {
            lastUpdate = values[0];
            // The per-percent step is truncated to an int first: a 350-pixel button gives 3, so 99
            // percent is 297 pixels and 100 snaps to the full 350.
            int newWidth = lastUpdate == 100 ? this.buttonSize : lastUpdate * ((int)((double)this.buttonSize / 100));
            pmvc.progressOverlay.getLayoutParams().width = newWidth;
            pmvc.progressOverlay.setMinimumWidth(newWidth);
            pmvc.progressOverlay.invalidate();
        }
    }

    @Override
    protected void onPreExecute() {
        ApiInstance.userInteractionEnabled = false;
        super.onPreExecute();
        if (pmvc.isValidFile(pmvc.photo)) {
            if (pmvc.submitButton != null) {
                pmvc.submitButton.setClickable(false);
                // The button's width at start becomes the overlay's width at 100 percent.
                buttonSize = pmvc.submitButton.getField().view.getWidth();
                pmvc.submitButton.getField().view.setBackgroundColor(pmvc.barColor);
                pmvc.submitButton.getField().view.getBackground().setAlpha(155);
                pmvc.submitButton.startActivityIndicatorView();
            }
            else {
                // With no submit button there is no progress overlay either.
                buttonSize = 0;
            }

            if (pmvc.getNameFieldView() != null) {
                pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
            }

            this.totalSize = ImageUploader.getPhotoFileSize(pmvc.mainAct, pmvc.photo);
            if (this.totalSize > FILE_SIZE_MAX_MB * 1024 * 1024) {
                // Cancelling here means AsyncTask calls onCancelled instead of onPostExecute, and
                // doInBackground does not run.
                cancel(true);
                pmvc.activity.navigationController.hideModalScreen();
                pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("File size must be less then " + FILE_SIZE_MAX_MB +"mb"));
            }
        }
        else {
            cancel(true);
            pmvc.activity.navigationController.hideModalScreen();
            pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Boolean doInBackground(HashMap... params) {
        //set a name for the thread
        Thread.currentThread().setName("td__PhotoUploadTask");

        if (pmvc.isValidFile(pmvc.photo)) {
            // Actual url to upload image
            String url = pmvc.screenData.action.value;

            //check if the passed url is null or empty
            if (url == null || url.isEmpty()) {
                // Endpoint used when the screen action gives no URL.
                url = "photo_uploads";
            }

            Field photoTypeField = Field.getFieldByName(pmvc.screenData.fields, "attachment_type_cd");

            if (photoTypeField != null) {
                // Extra request parameters are added only when the screen has a field named
                // attachment_type_cd.
                pmvc.urlRequest.addParamsFromBaseViewController(pmvc);
            }

            // Each progress callback turns bytes sent into a percentage of totalSize, so 5 MB of
            // 10 MB publishes 50.
            response = ApiInstance.gardafenAPI.makeMultiPartApiCall(url, pmvc.photo, pmvc.urlRequest.params,
                    numTransferred -> publishProgress((int)(((float)numTransferred/(float)totalSize) * 100)));
            // True only means the call was made; success or failure of the upload is read from
            // response afterwards.
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        ApiInstance.userInteractionEnabled = true;
        if (pmvc.progressOverlay != null) {
            pmvc.progressOverlay.announceForAccessibility("Upload complete");
        }
        // This branch hands the photo back to the action wrapper stored under
        // photo_modal_action_data.
        if (result && pmvc.screenData.data.get("photo_modal_action_data") instanceof FormPhotoPicker) {
            PhotoModalViewControllerAction photoActionWrapper = (PhotoModalViewControllerAction) pmvc.screenData.data.get("photo_modal_action_data");
            if (response != null && response.first && response.second != null) {
                try {
                    JSONObject resp = (JSONObject) response.second;
                    JSONObject data = resp.getJSONObject("data");
                    pmvc.photo.uuid = data.getString("uuid");
                    if (pmvc.getNameFieldView() != null) {
                        pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
                    }
                    photoActionWrapper.photoModalDidFinishWithImage(pmvc.photo, pmvc.dontUpload);

                } catch (JSONException e) {
                    Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                    pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
                }
                // Runs even after a JSON error, so the modal closes once an error is shown.
                pmvc.activity.onBackPressed();
            }
            else {
                pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
            }

        }
        else if (result){
            if (response != null && response.first && response.second != null) {
                // A reply with a top-level data object carries the uuid directly; otherwise the
                // data of the first entry in screens is used.
                if (((JSONObject) response.second).has("data")) {
                    try {
                        JSONObject resp = (JSONObject) response.second;
                        JSONObject data = resp.getJSONObject("data");
                        pmvc.photo.uuid = data.getString("uuid");
                        if (pmvc.getNameFieldView() != null) {
                            pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
                        }
                    } catch (JSONException e) {
                        Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                        pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
                    }

                    /*
                     * if callingController listens for upload completion,
                     * extract the data part of the JSONObject and
                     * pass it to onUploadComplete
                     */
                    if (pmvc.callingController instanceof ImageUploader.OnPhotoUploadCompleteListener) {
                        try {
                            // Only an object-valued data is passed on; any other type is skipped
                            // without an error.
                            Object data = ((JSONObject) response.second).get("data");
                            if (data instanceof JSONObject) {
                                ((ImageUploader.OnPhotoUploadCompleteListener) pmvc.callingController).onUploadComplete((JSONObject) data);
                            }
                        } catch (JSONException e) {
                            Logger.TDLogE(this, e.getMessage());
                        }
                    }

                    pmvc.activity.onBackPressed();

                }
                else {
                    JSONObject uploadResponse = null;
                    try {
                        /*
                         * if callingController listens for upload completion,
                         * extract the data part of the first screen and
                         * pass it to onUploadComplete
                         */
                        if (pmvc.callingController instanceof ImageUploader.OnPhotoUploadCompleteListener) {
                            JSONObject jsonResponse = (JSONObject) response.second;
                            uploadResponse = jsonResponse.getJSONArray("screens").getJSONObject(0).getJSONObject("data");
                        }
                    } catch (Exception e ) {
                        Logger.TDLogE(this, "error uploading photo: "+e.getMessage());
                        pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
                    }
                    // When a listener received the first screen's data the modal stays open; in
                    // every other case it is closed.
                    if (uploadResponse != null) {
                        ((ImageUploader.OnPhotoUploadCompleteListener)pmvc.callingController).onUploadComplete(uploadResponse);
                    }
                    else {
                        pmvc.activity.onBackPressed();
                    }

                }
            }
            else {
                pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
            }
        }
        else {
            pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
        }
        // Restores the button to full opacity and clickability after every outcome that reaches
        // onPostExecute.
        if (pmvc.submitButton != null) {
            pmvc.submitButton.getField().view.setBackgroundColor(pmvc.barColor);
            pmvc.submitButton.getField().view.getBackground().setAlpha(255);
            pmvc.submitButton.setClickable(true);
            pmvc.submitButton.stopActivityIndicatorView();
        }
    }
}
