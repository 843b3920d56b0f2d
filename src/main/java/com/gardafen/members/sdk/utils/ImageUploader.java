/*
 * Builds and shows a dialog that lets the user take a photo, choose an existing photo or pick a
 * file, and turns a chosen Photo into a stream ready for upload. showAddPhotoOptions adds the
 * dialog's radio options only once camera and storage permission are known, either at once or in
 * the permission callback. It also sets MainActivity's doNotShowPinPrompt so the PIN prompt stays
 * away while the dialog or a system screen is up. setUpPhotoFile makes a timestamped JPG file for
 * capture, and getCompressedInputStreamFromPhoto reads a photo from its path or content URI,
 * re-encoding photos as JPEG; getPhotoFileSize measures that same stream.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Photo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class ImageUploader {
    public static final String PHOTO_DATA_KEY = "photo_data";
    public static final String PHOTO_MODAL_ACTION_KEY = "photo_modal_action_data";
    public static final int EV_GALLERY_REQUEST = 33331,
            EV_CAPTURE_REQUEST = 33332, EV_PICKER_REQUEST = 33334;
    static final String JPEG_FILE_SUFFIX = ".JPG";
    static final private String JPEG_FILE_PREFIX = "IMG_";
    /**
     * JPEG quality from 0 to 100 passed to Bitmap.compress; it is neither final nor private, so a
     * change applies to every later compression in the process.
     */
    static int MAINTAIN_QUALITY_PERCENT = 70;
    private final static String DEFAULT_ALLOWED_EXTENSIONS = "JPG, JPEG, PNG, GIF, PDF, DOCX, DOC, XLSX, XLS";
    /**
     * The %s receives either the caller's extension list or DEFAULT_ALLOWED_EXTENSIONS; the 15 MB
     * figure is display text only and nothing here checks a size.
     */
    private final static String ACCEPTABLE_FILE_TYPES_TITLE = "Acceptable file types: %s. 15 MB max per file.";

    /**
     * Photo-only form with a null picker, so the dialog keeps the photo title and can offer only
     * Take Photo and Choose Existing Photo.
     */
    @SuppressLint("NewApi")
    public static void showAddPhotoOptions(final ActivityBase activity, final Runnable takePhotoAction, final Runnable galleryAction) {
        showAddPhotoOptions(activity, takePhotoAction, galleryAction, null, null);
    }

    /**
     * The radio buttons are created up front but added to the group only after permissions are
     * settled, so an option appears only when its action is non-null and, for Take Photo, when
     * camera access is granted. A non-null pickerAction switches to the attachment layout with a
     * centered super title and an extensions line. The dialog is shown either directly or from the
     * permission callback, not both in one call.
     */
    @SuppressLint("NewApi")
    public static void showAddPhotoOptions(final ActivityBase activity, final Runnable takePhotoAction, final Runnable galleryAction, final Runnable pickerAction, final String allowedExtensions) {
        final Dialog addPhoto = activity.createOptionsDialog();
        final boolean isMainActivity = activity instanceof MainActivity;
        // Set before any prompt so the PIN prompt does not appear over the dialog or the system
        // permission screen; cancel and the permission callback set it back to false.
        if (isMainActivity) {
            //Don't show the pin prompt.
            ((MainActivity)activity).doNotShowPinPrompt = true;
        }

        TextView dialogTitle = (TextView) addPhoto.findViewById(R.id.dialog_title);

        // Example: allowedExtensions "PDF, PNG" gives "Acceptable file types: PDF, PNG. 15 MB max
        // per file."; null or empty uses the default list. The formatted text is then used as the
        // key passed to getLocalizedString.
        final String dynamicTitle = allowedExtensions == null || allowedExtensions.isEmpty() ? String.format(ACCEPTABLE_FILE_TYPES_TITLE, DEFAULT_ALLOWED_EXTENSIONS) : String.format(ACCEPTABLE_FILE_TYPES_TITLE, allowedExtensions);
        if (null != pickerAction) {
            //first, make dialog top title visible
            TextView dialogSuperTitle = (TextView) addPhoto.findViewById(R.id.dialog_super_title);
            dialogSuperTitle.setVisibility(View.VISIBLE);
            //then, center it
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialogSuperTitle.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            dialogSuperTitle.setLayoutParams(params);
            dialogSuperTitle.setText(ApiInstance.activityHelper.getLocalizedString("Upload attachments"));
            //we show the dialog sub title (e.g. acceptable file types)
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(ApiInstance.activityHelper.getLocalizedString(dynamicTitle));
            dialogTitle.setTypeface(TDFonts.mediumFont().inLight().getTypeface());
            dialogTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            // Reassigned so that the super title, not the extensions line, becomes the view marked
            // as a heading below.
            dialogTitle = dialogSuperTitle;
        } else {
            dialogTitle.setText(ApiInstance.activityHelper.getLocalizedString("Add Existing Photo or Take New Photo"));
        }

        ViewCompat.setAccessibilityDelegate(dialogTitle, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo (View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });
        final TextView cancel = (TextView) addPhoto.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof MainActivity) {
                    //we want to show the PIN prompt if necessary because they are CANCLING out.
                    ((MainActivity)activity).doNotShowPinPrompt = false;
                }
                activity.dismissOptionsDialog();
            }
        });

        final RadioGroup radioGroup = (RadioGroup) addPhoto.findViewById(R.id.dialog_radio_group);

        final RadioButton takePhotoRadio = Misc.createRadioButton(activity);
        takePhotoRadio.setText(ApiInstance.activityHelper.getLocalizedString("Take Photo"));
        final RadioButton galleryRadio = Misc.createRadioButton(activity);
        galleryRadio.setText(ApiInstance.activityHelper.getLocalizedString("Choose Existing Photo"));
        final RadioButton pickerRadio = Misc.createRadioButton(activity);
        if (null != pickerAction) {
            pickerRadio.setText(ApiInstance.activityHelper.getLocalizedString("Choose File"));
        }

        // With TalkBack on, tapping a radio only selects it and a separate OK button runs the
        // chosen action, so a user can hear each choice before acting; OK is visible only while
        // some radio is checked. Otherwise a radio click runs its action and closes the dialog at
        // once.
        if (ApiInstance.isTalkbackEnabled()) {
            final TextView okBtn = (TextView) addPhoto.findViewById(R.id.dialog_ok);
            radioGroup.setOnCheckedChangeListener((RadioGroup checkedGroup, int checkedId) -> {
                if (-1 != checkedId) {
                    okBtn.setVisibility(View.VISIBLE);
                } else {
                    okBtn.setVisibility(View.GONE);
                }
            });
            okBtn.setOnClickListener((View v) -> {
                if (takePhotoRadio.isChecked()) {
                    if (takePhotoAction != null)
                        takePhotoAction.run();
                } else if (galleryRadio.isChecked()) {
                    if (galleryAction != null)
                        galleryAction.run();
                } else if (pickerAction != null) {
                    pickerAction.run();
                }
                activity.dismissOptionsDialog();
            });
        } else {
            if (takePhotoAction != null) {
                takePhotoRadio.setOnClickListener((View v) -> {
                    takePhotoAction.run();
                    activity.dismissOptionsDialog();
                });
            }

            if (galleryAction != null) {
                galleryRadio.setOnClickListener((View v) -> {
                    galleryAction.run();
                    activity.dismissOptionsDialog();
                });
            }

            if (pickerAction != null) {
                pickerRadio.setOnClickListener((View v) -> {
                    if (pickerAction != null)
                        pickerAction.run();
                    activity.dismissOptionsDialog();
                });
            }
        }
        // setButtonTintList needs API 21; only radios whose action exists get the tint, matching
        // the ones that can be added to the group.
        if (Build.VERSION.SDK_INT >= 21) {

            // ColorStateList uses the first state set that matches, so pressed must come before
            // enabled or the pressed color would never apply.
            int[][] states = new int[][] {
                    new int[]{android.R.attr.state_pressed}, //pressed
                    new int[] {-android.R.attr.state_enabled}, // disabled
                    new int[] {android.R.attr.state_enabled} // enabled
            };

            int[] colors = new int[] {
                    activity.getResources().getColor(R.color.brandPurpleColorPressed),
                    activity.getResources().getColor(R.color.brandPurpleColor),
                    activity.getResources().getColor(R.color.brandPurpleColor)
            };

            ColorStateList myList = new ColorStateList(states, colors);
            if (takePhotoAction != null) {
                takePhotoRadio.setButtonTintList(myList);
                takePhotoRadio.invalidate();
            }
            if (galleryAction != null) {
                galleryRadio.setButtonTintList(myList);
                galleryRadio.invalidate();
            }
            if (pickerAction != null) {
                pickerRadio.setButtonTintList(myList);
                pickerRadio.invalidate();
            }
        }

        // Runtime permissions apply above LOLLIPOP_MR1, from API 23; older versions skip prompting
        // and add every option whose action exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            boolean isStorageAllowed = activity.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean isCameraAllowed = activity.checkSelfPermission(permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            List<String> permissionsNeeded = new ArrayList<>();
            if (!isCameraAllowed)
                permissionsNeeded.add(permission.CAMERA);

            if (!isStorageAllowed)
                permissionsNeeded.add(permission.WRITE_EXTERNAL_STORAGE);

            // Holds only the permissions not yet granted, so an empty array means no system prompt
            // is needed.
            String[] permissions = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);

            // Runs after the system permission screen and rechecks both permissions itself instead
            // of reading grantResult. Storage denied shows an error and no dialog; camera denied
            // shows the dialog without Take Photo; both granted shows every option with a non-null
            // action.
            RequestPermissionResultCallback permissionsCallback = (requestCode, permissionses, grantResult) -> {
                if (activity instanceof MainActivity) {
                    //the permission prompt is over, so the PIN prompt may show again.
                    ((MainActivity)activity).doNotShowPinPrompt = false;
                }
                // Must equal the request code passed to requestPermissions below, or the callback
                // does nothing.
                if (requestCode == 23456) {
                    boolean grantedDiskPermission = activity.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    boolean grantedCameraPermission = activity.checkSelfPermission(permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if(!grantedDiskPermission) {
                        activity.showError(ApiInstance.activityHelper.getLocalizedString("Permission denial error"));
                    } else if (!grantedCameraPermission) {
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).doNotShowPinPrompt = true;
                        }
                        //remove camera option.
                        if (galleryAction != null) {
                            radioGroup.addView(galleryRadio);
                        }
                        if (pickerAction != null) {
                            radioGroup.addView(pickerRadio);
                        }
                        addPhoto.show();
                    } else {
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).doNotShowPinPrompt = true;
                        }
                        //we're good. they gave both camara and disk access
                        if (takePhotoAction != null) {
                            radioGroup.addView(takePhotoRadio);
                        }
                        if (galleryAction != null) {
                            radioGroup.addView(galleryRadio);
                        }
                        if (pickerAction != null) {
                            radioGroup.addView(pickerRadio);
                        }
                        addPhoto.show();
                    }
                }
            };

            if(permissions.length == 0){
                if (isMainActivity) {
                    //don't show PIN prompt when taking a photo.
                    ((MainActivity)activity).doNotShowPinPrompt = true;
                }
                //already have camera and disk access, no prompt!
                if (takePhotoAction != null) {
                    radioGroup.addView(takePhotoRadio);
                }
                if (galleryAction != null) {
                    radioGroup.addView(galleryRadio);
                }
                if (pickerAction != null) {
                    radioGroup.addView(pickerRadio);
                }
                addPhoto.show();
            } else {
                if (isMainActivity) {
                    //don't show PIN prompt if the user was prompted for permissions.
                    ((MainActivity)activity).doNotShowPinPrompt = true;
                }
                // Registered before the request so the activity has the callback in place when it
                // forwards the permission result.
                activity.setOnRequestPermissionResultCallback(permissionsCallback);
                activity.requestPermissions(permissions, 23456);

            }
        } else {
            if (isMainActivity) {
                //we're going to show a camera or gallery picker. Don't show the PIN prompt.
                ((MainActivity)activity).doNotShowPinPrompt = true;
            }
            if (takePhotoAction != null) {
                radioGroup.addView(takePhotoRadio);
            }
            if (galleryAction != null) {
                radioGroup.addView(galleryRadio);
            }
            if (pickerAction != null) {
                radioGroup.addView(pickerRadio);
            }
            addPhoto.show();
        }
    }
    /**
     * Gives IMG_ followed by the local time as yyyyMMdd_HHmmss, so two calls in the same second
     * return the same name; createTempFile then adds random characters, keeping the files
     * distinct.
     */
    public static String getPhotoFileName() {
        String timeStamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss").format(new Date()
        );
        return JPEG_FILE_PREFIX + timeStamp;
    }

    /**
     * File name is the prefix, random characters from createTempFile and .JPG; if getAlbumDir
     * returns null, createTempFile uses the system temp directory instead. Throws IOException when
     * the file cannot be created.
     */
    public static File setUpPhotoFile(Activity context) throws IOException {
        File f = File.createTempFile(
                getPhotoFileName(),
                JPEG_FILE_SUFFIX,
                getAlbumDir(context)
        );

        return f;
    }

    /**
     * Returns the app-named folder under the public Pictures directory; when storage is not
     * mounted it only logs and still returns that path, so a later file creation there can fail.
     */
    private static File getAlbumDir(Activity context) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.getString(R.string.gardafen_app_name));

        if ("mounted".equals(Environment.getExternalStorageState())) {
            // mkdirs returns false both when creation fails and when the folder already exists, so
            // exists() tells the two apart; null is returned only when the folder is truly
            // missing.
            if (!storageDir.mkdirs()) {
                if (!storageDir.exists()){
                    Logger.TDLogE(ImageUploader.class, "failed to create directory");
                    return null;
                }
            }
        } else {
            Logger.TDLogE(ImageUploader.class, "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * Uses available() on the same stream an upload would read, so a photo reports its
     * recompressed JPEG length; for the in-memory stream that is the full byte count, while for
     * file or resolver streams it is what the stream reports as readable. Stores the result in
     * photo.fileSize; on any error it logs and returns 0 without updating the field.
     */
    public static long getPhotoFileSize(@NonNull Context activity, @NonNull Photo photo) {
        long fileSize = 0;
        try {
            InputStream inputStream = getCompressedInputStreamFromPhoto(activity, photo);
            try {
                fileSize = inputStream.available();
            } finally {
                inputStream.close();
            }
            photo.fileSize = fileSize;
        } catch (Exception e) {
            String u = String.valueOf(photo.uri);
            Logger.TDLogE(ImageUploader.class, "error getting file size for uri: " + u);
        }

        return fileSize;
    }

    /**
     * Encodes the whole bitmap into memory and wraps the bytes, so memory use grows with the
     * encoded size.
     */
    public static InputStream compressBitmapToInputStream(Bitmap bm) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, MAINTAIN_QUALITY_PERCENT, bos);
        byte[] bitmapData = bos.toByteArray();
        return new ByteArrayInputStream(bitmapData);
    }

    public static InputStream compressInputStreamToInputStream(InputStream is) {
        // If the data cannot be decoded, decodeStream returns null and the compress call that
        // follows throws.
        Bitmap bm = BitmapFactory.decodeStream(is);
        return compressBitmapToInputStream(bm);
    }

    public static InputStream getCompressedInputStreamFromPhoto(Context activity, Photo photo) throws FileNotFoundException {
        InputStream inputStream;
        // Below Android 10 with a known path, the file is opened directly and its bytes are
        // returned without recompression; from Android 10, or with no path, the content URI is
        // read instead.
        boolean returnCompressedJpg = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && photo.pathTo != null;
        if (returnCompressedJpg) {
            //read the photo straight from its file path
            File file = new File(photo.pathTo);
            inputStream = new FileInputStream(file);
        } else {

            final boolean fileTypeIsAPhoto = isAPhotoFile(photo);
            final ContentResolver contentResolver = activity.getContentResolver();

            // Only JPG, JPEG and PNG are recompressed; other types such as PDF stream unchanged
            // from the resolver.
            if (fileTypeIsAPhoto) {
                final InputStream photoStream = contentResolver.openInputStream(photo.uri);
                try {
                    inputStream = compressInputStreamToInputStream(photoStream);
                } finally {
                    // Compression has already copied the data into memory, so the resolver stream
                    // can be closed here whether or not compression succeeded.
                    closeQuietly(photoStream);
                }
            } else {
                inputStream = contentResolver.openInputStream(photo.uri);
            }
        }

        // The caller owns the returned stream and must close it, as getPhotoFileSize does.
        return inputStream;
    }

    public static boolean isAPhotoFile(Photo photo) {
        final String fileExtension = photo.fileExtension.getExt();
        // Case-insensitive, so "PNG" also counts; GIF is not treated as a photo and is passed
        // through without recompression.
        final boolean fileTypeIsAPhoto = fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg") || fileExtension.equalsIgnoreCase("png");
        return fileTypeIsAPhoto;
    }

    /**
     * Used in finally blocks, where a failing close must not hide the result or an exception
     * already in flight.
     */
    private static void closeQuietly(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException ignored) {
        }
    }

    public interface OnPhotoUploadCompleteListener {
        void onUploadComplete(JSONObject attachment);
    }
}
