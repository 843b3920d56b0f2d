/*
 * Shows a form field where the user attaches up to a limited number of photos, laid out as rows of
 * three tappable picker views, and reports them as the field's value. The constructor works out
 * the limit and builds every row and picker up front. Tapping an empty picker asks PhotoHandler
 * for upload options, and PhotoHandler hands the chosen photo back to presentPhotoEditScreen. That
 * method opens a modal that reports back through photoModalDidFinishWithImage. photosArray is the
 * shared state: replacePhoto, the remove option and setFieldValue change it, and updatePhotos
 * redraws previews and row visibility from it.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction;
import com.gardafen.members.sdk.utils.TDFonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The field's value, its photo list and its picker views all live on this view, and the
 * constructor registers it as field.view.
 */
final public class FormPhotoPicker extends LinearLayout implements FieldValueHandler, PhotoModalViewControllerAction
{
    /**
     * Used when the screen does not allow more images, or gives no limit; the default title is
     * also only shown at this value.
     */
    public static int DEFAULT_PHOTO_LIMIT = 3;
    public static String TYPE = "photoPicker";

    private MainActivity mainAct;
    private Field field;
    private PhotoHandler photoHandler;
    private FormTextLabelTextView titleLabel;

    private LinearLayout layoutsContainer;
    /**
     * Rows in top-to-bottom order; each holds up to three pickers, so a picker's overall index is
     * row × 3 + position.
     */
    private ArrayList<LinearLayout> layoutRowsArray = new ArrayList<>();
    private int photoLimit = DEFAULT_PHOTO_LIMIT;

    private ArrayList<Photo> photosArray = new ArrayList<>();
    /**
     * All pickers across rows in creation order; updatePhotos pairs picker i with photosArray
     * entry i.
     */
    private ArrayList<PhotoPickerImageView> pickersArray = new ArrayList<>();
    /**
     * Lets the recursive call from setTestingImage get past the automated-testing redirect in
     * presentPhotoEditScreen instead of looping.
     */
    private boolean presentingTestingImage = false;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each row holds three pickers; derive the overall picker index from row and position.
            int tag = -1;
            // Example: a tap on the third picker (position 2) of the second row (o = 1) gives 1 ×
            // 3 + 2 = 5; a view found in no row leaves -1.
            for (int o = 0; o < layoutRowsArray.size(); o++)
            {
                LinearLayout secLayout = layoutRowsArray.get(o);
                if (secLayout.indexOfChild(v) != -1)
                {
                    tag = o * 3 + secLayout.indexOfChild(v);
                    break;
                }
            }
            mainAct.hideError();

            PhotoPickerImageView imageView = (PhotoPickerImageView) v;

            // A picker with a preview shows a photo already chosen, so it offers remove/edit; an
            // empty one starts a new upload.
            if (imageView.isPreviewImageSet())
            {
                showEditPhotoOptions(tag);
            }
            else
            {
                photoHandler.updateUploadOptions(field.params.contains("TDFieldOptionShowFilePicker"),
                        field.params.contains("TDFieldOptionSuppressPhotoOptions"));
            }
        }
    };

    /**
     * Returns whether UIFactory added the picker to rootView; layout params are applied either
     * way.
     */
    public static boolean create(final MainActivity mainAct, ViewGroup rootView, final Field field, final int index)
    {
        final FormPhotoPicker picker = new FormPhotoPicker(mainAct, field);

        boolean added = UIFactory.Helpers.addFieldWithParams(mainAct, rootView, index, picker, field);
        UIFactory.Helpers.applyFieldLayoutParams(mainAct, field);

        return added;
    }

   public FormPhotoPicker(final MainActivity mainAct, final Field field) {
        super(mainAct);
        this.mainAct = mainAct;
        this.field = field;
        field.view = this;
        // PhotoHandler calls presentPhotoEditScreen with each photo the user picks, which links
        // the upload flow to the edit modal.
        photoHandler = new PhotoHandler(mainAct, this::presentPhotoEditScreen);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        Field field1 = Field.getFieldByName(field.screen.hiddenFields, "photo_upload_limit");
        // A custom limit is read from the screen's hidden "photo_upload_limit" field only when the
        // field also has TDFieldOptionAllowMoreImages.
        if (field1 != null && !field1.text.isEmpty() && field.params.contains("TDFieldOptionAllowMoreImages"))
        {
            photoLimit = Integer.parseInt(field1.text);
        }
        else
        {
            photoLimit = DEFAULT_PHOTO_LIMIT;
        }

        String title = ApiInstance.activityHelper.getLocalizedString("Share up to %s photos with the doctor", photoLimit);
        if (field.title != null && field.title.length() > 0)
        {
            title = field.title;
        }

        titleLabel = new FormTextLabelTextView(mainAct);
        titleLabel.setText(title);

        // && binds tighter than ||, so the label is added when a non-empty title equals
        // field.title, or whenever the limit is the default.
        if (title.length() > 0 && field.title.equals(title) || photoLimit == DEFAULT_PHOTO_LIMIT)
        {
            setTextSize();
            titleLabel.setTextColor(ColorUtils.colorForColorString(mainAct, "darkGray"));
            addView(titleLabel);
        }

        layoutsContainer = new LinearLayout(mainAct);
        layoutsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layoutsContainer.setOrientation(VERTICAL);
        // One weight per row: a limit of 7 gives ceil(7 / 3.0) = 3 rows.
        layoutsContainer.setWeightSum((float) Math.ceil(photoLimit / 3.0));
        addView(layoutsContainer);

        int photoLimitTemp = photoLimit;

        String color = field.color;

        // An empty field colour falls back to the screen's bar colour, which then tints every
        // picker.
        if (color.isEmpty() && field.screen != null)
        {
            color = field.screen.barColor;
        }

        int barColor = ColorUtils.colorForColorString(mainAct, color);

        for (int i = 0; i < (int) Math.ceil(photoLimit / 3.0); i++)
        {
            LinearLayout photoRowLayout = new LinearLayout(mainAct);

            LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Converts 10dp to pixels; at density 3.0 the gap between rows is 30px.
            int topMarginPixels = Math.round(10 * mainAct.getResources().getDisplayMetrics().density);
            layoutParams2.topMargin = topMarginPixels;
            photoRowLayout.setWeightSum(3f);

            photoRowLayout.setLayoutParams(layoutParams2);
            layoutRowsArray.add(photoRowLayout);
            layoutsContainer.addView(photoRowLayout);

            // photosArray is still empty while the constructor runs, so every row after the first
            // starts hidden until updatePhotos shows it.
            if (i > 0 && photosArray.size() < 3)
            {
                photoRowLayout.setVisibility(View.GONE);
            }

            // Fills each row with up to three pickers until the limit runs out; a limit of 5 gives
            // rows of 3 and 2.
            while (photoRowLayout.getChildCount() < 3 && photoLimitTemp > 0)
            {
                PhotoPickerImageView pickerView = addPhotoPickerViewToLayout(photoRowLayout, barColor);
                pickersArray.add(pickerView);
                // Computed after the picker is added, so the first picker of row 0 is tagged 1.
                int index = i * 3 + photoRowLayout.getChildCount();
                if (ApiInstance.isAutomatedTesting)
                {
                    pickerView.setTag(R.integer.photo_picker_index, index);
                }
                photoLimitTemp--;
            }
        }
    }

    @Override
    public void photoModalDidFinishWithImage(Photo p, boolean dontUpload)
    {
        // With dontUpload the photo is first Base64-encoded on a background thread, which blocks
        // until the encoding is done.
        if (dontUpload)
        {
            // Encoding runs on its own thread, and p.base64 and p.base64hashCode are set only when
            // it finishes; the matching photo is then replaced on the main thread.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    getBase64string(p);
                    // replacePhoto updates views, so it is posted back to the main looper rather
                    // than run on the encoding thread.
                    new Handler(Looper.getMainLooper()).post(() -> replacePhoto(p, true));
                }
            }, "td__getBase64String");

            thread.start();
            return;
        }
        replacePhoto(p, false);
    }

    private void replacePhoto(Photo p, boolean dontUpload)
    {
        // Walks backwards so that removing an entry does not shift the ones still to be checked.
        for (int i = photosArray.size() - 1; i >= 0; i--)
        {
            Photo pAtIndex = photosArray.get(i);
            if (dontUpload)
            {
                // Without an upload the photo is matched by the hash of its Base64 text; otherwise
                // by uuid. Any match is dropped and the new photo is appended at the end.
                if (pAtIndex.base64hashCode == p.base64hashCode)
                {
                    photosArray.remove(pAtIndex);
                }
            }
            else if (pAtIndex.uuid.equals(p.uuid))
            {
                photosArray.remove(pAtIndex);
            }
        }
        photosArray.add(p);
        updatePhotos();
    }

    private void setTextSize()
    {
        if (titleLabel != null)
        {
            TDFont.setFont(titleLabel, TDFonts.fieldTitleLabelFont());
        }
    }

    public PhotoPickerImageView addPhotoPickerViewToLayout(LinearLayout layout, int barColor)
    {
        PhotoPickerImageView pickImageView;
        // The third picker in a row (two children already) is built with the flag false; the first
        // two get true.
        if (layout.getChildCount() == 2)
        {
            pickImageView = new PhotoPickerImageView(mainAct, false, barColor);
            pickImageView.setOnClickListener(clickListener);
            layout.addView(pickImageView);
        }
        else
        {
            pickImageView = new PhotoPickerImageView(mainAct, true, barColor);
            pickImageView.setOnClickListener(clickListener);
            layout.addView(pickImageView);
        }
        return pickImageView;
    }

    private void updatePhotos()
    {
        int imgWidthPixels = 0;
        // Picker i shows photosArray[i]; pickers past the photo count are reset to empty.
        for (PhotoPickerImageView pickerItem : pickersArray)
        {
            if (pickersArray.indexOf(pickerItem) < photosArray.size())
            {
                Photo photo = photosArray.get(pickersArray.indexOf(pickerItem));
                // A picker not yet measured reports width 0, so the last non-zero width seen is
                // reused for its preview.
                imgWidthPixels = pickerItem.getWidth() == 0 ? imgWidthPixels : pickerItem.getWidth();
                PhotoHandler.setPreviewImage(this.getContext(), imgWidthPixels, pickerItem, photo.uri, photo.pathTo);
            }
            else
            {
                pickerItem.resetPreviewPhoto();
            }
        }

        int photoRow = 0;

        // Show rows for every selected photo plus one empty slot; hide the remaining rows.
        for ( int count = photosArray.size() + 1; count > 0 && photoRow < layoutRowsArray.size(); photoRow++)
        {
            layoutRowsArray.get(photoRow).setVisibility(View.VISIBLE);

            // Only the last row that is shown (count under 4) needs to show just part of its
            // pickers: count % 3 of them.
            if (count < 4)
            {
                for (int j = 0; j < count % 3; j++)
                {
                    layoutRowsArray.get(photoRow).getChildAt(j).setVisibility(View.VISIBLE);
                }
            }

            // Row 0 is never trimmed here, so the first row always shows all its pickers.
            if (photoRow > 0 && layoutRowsArray.get(photoRow).getChildCount() == 3)
            {
                if (count == 1)
                {
                    layoutRowsArray.get(photoRow).getChildAt(2).setVisibility(View.INVISIBLE);
                    layoutRowsArray.get(photoRow).getChildAt(1).setVisibility(View.INVISIBLE);
                }
                else if (count == 2)
                {
                    layoutRowsArray.get(photoRow).getChildAt(2).setVisibility(View.INVISIBLE);
                }
                else if (count == 3)
                {
                    layoutRowsArray.get(photoRow).getChildAt(2).setVisibility(View.VISIBLE);
                }
            }
            count -= 3;
        }
        for (int k = photoRow; k < layoutRowsArray.size(); k++)
        {
            layoutRowsArray.get(k).setVisibility(View.GONE);
        }
    }

    private void presentPhotoEditScreen(Photo p)
    {
        // Under automated testing the first call swaps in a bundled image; the recursive call from
        // setTestingImage sees presentingTestingImage set and goes on to open the modal.
        if (ApiInstance.isAutomatedTesting && !presentingTestingImage)
        {
            setTestingImage();
            return;
        }
        Screen screen = ApiInstance.data.getScreenByName(getPhotoModalScreenName());
        if (screen == null)
        {
            return;
        }

        // The screen's own data map gets the photo and this view as the action target, so the
        // modal reports back through photoModalDidFinishWithImage.
        HashMap modalMap = screen.data;
        modalMap.put("photo_data", p);
        modalMap.put("photo_modal_action_data", this);

        PhotoModalViewController controller = new PhotoModalViewController();
        controller.screenData = screen;
        controller.photoUuid = p.uuid;

        // With TDFieldOptionSendBase64 the modal returns the photo with dontUpload set, so it is
        // encoded and kept locally.
        controller.dontUpload = field.params.contains("TDFieldOptionSendBase64");
        String barColor = field.screen.barColor;
        if (barColor != null)
        {
            controller.screenData.barColor = barColor;
        }

        NavigationController navController = mainAct.navigationController;
        // When another controller is already presented with its own navigation stack, the modal
        // opens on that stack instead of the root one.
        if (navController.presentedViewController != null &&
            navController.presentedViewController.navigationController != null)
        {
            navController.presentedViewController.navigationController.showModalScreen(controller, null);
        }
        else
        {
            navController.showModalScreen(controller, null);
        }
    }

    private String getPhotoModalScreenName()
    {
        Object modalPhotoObj = Misc.screenDataObject(field.screen, "modal_screen");
        // Any non-String value for "modal_screen", including a missing one, falls back to
        // "ConsultationPhotoModal".
        return (modalPhotoObj instanceof String) ?
                ((String) modalPhotoObj) : "ConsultationPhotoModal";
    }

    @SuppressLint("WrongThread")
    private void setTestingImage()
    {
        Bitmap bmp = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.plain_gardafen_logo);
        try
        {
            File dir = getTestingDir();
            File file = new File(dir, "testingimage.png");

            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 85 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.flush();
            fOut.close();
            presentingTestingImage = true;
            // The flag is set only for the nested call and cleared in finally, even if opening the
            // modal throws.
            try
            {
                presentPhotoEditScreen(new Photo(file.getAbsolutePath(), "", null));
            }
            finally
            {
                presentingTestingImage = false;
            }
        }
        catch (IOException e)
        {
        }
    }

    private void showEditPhotoOptions(int indexOfPhoto)
    {
        Dialog optionsDialog = mainAct.createOptionsDialog();

        // The dialog is shown before its views are looked up and filled in.
        optionsDialog.show();
        // The index is captured when the dialog opens; both options act on that position in
        // photosArray.
        final int photoIndex = indexOfPhoto;

        TextView titleLabel = optionsDialog.findViewById(R.id.dialog_title);
        titleLabel.setVisibility(GONE);

        TextView cancelLabel = optionsDialog.findViewById(R.id.dialog_cancel);
        cancelLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = optionsDialog.findViewById(R.id.dialog_radio_group);

        RadioButton deletePhotoRadioButton = Misc.createRadioButton(mainAct);
        deletePhotoRadioButton.setText(ApiInstance.activityHelper.getLocalizedString("Remove Photo"));

        deletePhotoRadioButton.setTextColor(getResources().getColor(R.color.radio_button_red));

        deletePhotoRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removal shifts later photos down one place, and updatePhotos then redraws every
                // picker and row.
                photosArray.remove(photoIndex);
                updatePhotos();
                mainAct.dismissOptionsDialog();
            }
        });

        radioGroup.addView(deletePhotoRadioButton);
        // The edit option is left out when the field has TDFieldOptionDisableEdit; remove is
        // always offered.
        if (!field.params.contains("TDFieldOptionDisableEdit"))
        {
            RadioButton editPhotoRadioButton = Misc.createRadioButton(mainAct);
            editPhotoRadioButton.setText(ApiInstance.activityHelper.getLocalizedString("Edit Photo"));

            editPhotoRadioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    presentPhotoEditScreen(photosArray.get(photoIndex));
                    mainAct.dismissOptionsDialog();
                }
            });

            radioGroup.addView(editPhotoRadioButton);
        }
    }

    public void getBase64string(Photo photo)
    {
        try (InputStream in = ImageUploader.getCompressedInputStreamFromPhoto(mainAct, photo))
        {
            // Reads the compressed image in 10 KiB chunks and streams each into the Base64
            // encoder.
            byte[] inputData = new byte[10 * 1024];
            int bytesRead;

            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            // Base64.DEFAULT inserts line breaks into the output, and those are kept in
            // photo.base64.
            Base64OutputStream base64OutputStream = new Base64OutputStream(arrayOut, Base64.DEFAULT);
            while ((bytesRead = in.read(inputData)) != -1)
            {
                base64OutputStream.write(inputData, 0, bytesRead);
            }
            // Closing the encoder writes the final bytes and padding; reading arrayOut before this
            // would cut off the end.
            base64OutputStream.close();

            photo.base64 = arrayOut.toString();
            // replacePhoto uses this hash to find the earlier copy of the same image.
            photo.base64hashCode = photo.base64.hashCode();
        }
        catch (Exception e)
        {
            // On any failure base64 and base64hashCode keep their previous values and only a log
            // entry is written.
            Logger.TDLogE(this, "error encoding base64");
        }
    }

    @Override
    public void conditionalFieldAction()
    {

    }

    @Override
    public Object getFieldValue()
    {
        return getFieldValue(false);
    }

    /**
     * Builds { field.name: [photo maps] } in photosArray order; uuid and description become ""
     * when null.
     */
    public HashMap getFieldValue(boolean isForSend)
    {

        ArrayList<Object> photos = new ArrayList<>();
        for (Photo photo : photosArray)
        {
            HashMap<String, Object> photoMap = new HashMap<>();
            photoMap.put("uuid", photo.uuid != null ? photo.uuid : "");
            photoMap.put("description", photo.title != null ? photo.title : "");
            if (photo.uri != null)
            {
                photoMap.put("uri", photo.uri);
            }
            // The local image path is sent only when isForSend is true; the plain getFieldValue()
            // leaves it out.
            if (isForSend)
            {
                photoMap.put("image", photo.pathTo);
            }
            if (field.params.contains("TDFieldOptionSendBase64"))
            {
                // Base64 data appears only when the option is set and encoding has already
                // finished.
                if (photo.base64 != null)
                {
                    photoMap.put("image_base64", photo.base64);
                }
            }
            photos.add(photoMap);
        }

        HashMap fieldValueMap = new HashMap<>();
        fieldValueMap.put(field.name, photos);

        return fieldValueMap;
    }

    @Override
    public void setFieldValue(Object value)
    {
        if (!(value instanceof HashMap))
        {
            return;
        }
        HashMap model = (HashMap) value;

        // Photos are read from "attached_images", not from field.name, and are appended to any
        // photos already held.
        Object photoValues = model.get("attached_images");

        if (!(photoValues instanceof ArrayList<?>))
        {
            return;
        }

        for (HashMap photo : (ArrayList<HashMap>) photoValues)
        {
            Photo photoObj = new Photo((String)photo.get("image"), (String)photo.get("description"), (String)photo.get("uuid"));
            Object uri = photo.get("uri");
            if (uri instanceof Uri)
            {
                photoObj.uri = (Uri) uri;
            }
            photosArray.add(photoObj);
        }

        // Previews need a measured width, so refresh once the container has been laid out.
        layoutsContainer.addOnLayoutChangeListener(new OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom)
            {
                // The first layout can report width 0; the listener waits for a real width, then
                // removes itself so it runs only once.
                if (layoutsContainer.getWidth() != 0)
                {
                    updatePhotos();
                    layoutsContainer.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    public ArrayList<Photo> getPhotosArray()
    {
        return photosArray;
    }

    @Override
    public void onConfigurationChanged()
    {
        setTextSize();
    }

    @Override
    public int getBottomMargin()
    {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_form_photo_picker_bottom_margin);
    }

    @Override
    public Field getField()
    {
        return field;
    }

    public static File getTestingDir()
    {
        // Uses the public Documents folder from KitKat on, Downloads before, with a "<brand>
        // Documents" subfolder.
        String dir = Environment.DIRECTORY_DOWNLOADS;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            dir = Environment.DIRECTORY_DOCUMENTS;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), ApiInstance.activityHelper.getDisplayBrand() + " Documents");
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // mkdirs returns false when the folder already exists, so exists() tells that case
            // apart from a real failure; both failure and unmounted storage return null.
            if (!file.mkdirs() && !file.exists())
            {
                return null;
            }
        }
        else
        {
            return null;
        }
        return file;
    }
}
