/*
 * updateUploadOptions builds one Runnable for each allowed source and hands them to
 * ImageUploader.showAddPhotoOptions. The chosen runnable sets an activity-result callback on
 * MainActivity and then starts the matching activity. When a result with the matching request code
 * and RESULT_OK arrives, the callback builds a Photo with its uri, extension and upload file name
 * and passes it to onReady. A file of a rejected type goes to onError instead. The static helpers
 * decode a preview bitmap and read a display name from a uri.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.data.Photo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user take a photo, choose one from the gallery or pick a file, and hands the result on
 * as a Photo.
 */
public class PhotoHandler {

    /**
     * Receives each accepted file. It is not called when the user cancels or when the request code
     * does not match.
     */
    public interface OnPhotoReady {
        void onPhotoReady(Photo photo);
    }

    public interface OnError {
        enum FileChoosingError {UNSUPPORTED_FILE_TYPE}

        void onError(FileChoosingError error);
    }

    /** Gives the configuration to use for the next upload. */
    public interface ConfigurationProvider {
        PhotoHandlerConfiguration getConfiguration();
    }

    /** Which sources are offered, and the file types accepted (null: every supported type). */
    public static class PhotoHandlerConfiguration {
        public final boolean isCameraAllowed;
        public final boolean isPhotoLibraryAllowed;
        public final boolean isFilePickerAllowed;
        /**
         * Compared with file extensions ignoring case, and also joined into the extension text
         * shown with the options.
         */
        public final List<String> allowedFileTypes;

        public PhotoHandlerConfiguration(boolean isCameraAllowed, boolean isPhotoLibraryAllowed,
                                         boolean isFilePickerAllowed, @Nullable List<String> allowedFileTypes) {
            this.isCameraAllowed = isCameraAllowed;
            this.isPhotoLibraryAllowed = isPhotoLibraryAllowed;
            this.isFilePickerAllowed = isFilePickerAllowed;
            this.allowedFileTypes = allowedFileTypes;
        }
    }

    private final MainActivity mainAct;
    private final OnPhotoReady onReady;
    private final OnError onError;

    public PhotoHandler(MainActivity mainAct, OnPhotoReady onReady) {
        this(mainAct, onReady, null);
    }

    /**
     * onError may be null, in which case a rejected file type is only logged.
     */
    public PhotoHandler(MainActivity mainAct, OnPhotoReady onReady, @Nullable OnError onError) {
        this.mainAct = mainAct;
        this.onReady = onReady;
        this.onError = onError;
    }

    /** Offers the file picker when asked; suppressPhotoOptions leaves out camera and gallery. */
    public void updateUploadOptions(boolean showFilePicker, boolean suppressPhotoOptions) {
        // Example: (true, true) turns camera and gallery off, turns the file picker on, and
        // accepts every supported type.
        updateUploadOptions(new PhotoHandlerConfiguration(!suppressPhotoOptions, !suppressPhotoOptions, showFilePicker, null));
    }

    public void updateUploadOptions(PhotoHandlerConfiguration config) {
        // Each source that is not allowed is passed on as null.
        Runnable camera = config.isCameraAllowed ? this::takePhoto : null;
        Runnable gallery = config.isPhotoLibraryAllowed ? () -> choose(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                ImageUploader.EV_GALLERY_REQUEST, config) : null;
        Runnable picker = config.isFilePickerAllowed ? () -> choose(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),
                ImageUploader.EV_PICKER_REQUEST, config) : null;
        // Example: ["pdf","png"] gives "PDF, PNG". It is null when every type is allowed.
        String allowedExtensions = config.allowedFileTypes == null ? null
                : String.join(", ", config.allowedFileTypes).toUpperCase(Locale.US);
        ImageUploader.showAddPhotoOptions(mainAct, camera, gallery, picker, allowedExtensions);
    }

    private void takePhoto() {
        File file;
        try {
            // If the file cannot be created, no callback is set and no camera is started.
            file = ImageUploader.setUpPhotoFile(mainAct);
        } catch (IOException e) {
            Logger.TDLogE(this, "could not create the photo file: " + e.getMessage());
            return;
        }
        // The camera writes into file through this content uri, which is why the write and read
        // grant flags are added below.
        Uri uri = FileProvider.getUriForFile(mainAct,
                mainAct.getPackageName() + Misc.PICTURES_FILE_PROVIDER_AUTHORITY_SUFFIX, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mainAct.setActivityResultCallback((requestCode, resultCode, data) -> {
            if (requestCode == ImageUploader.EV_CAPTURE_REQUEST && resultCode == Activity.RESULT_OK) {
                // The extension is always JPG and the upload name is that of the file created
                // here, because the capture is written to that file.
                Photo photo = new Photo(file.getAbsolutePath(), "", null);
                photo.uri = uri;
                photo.fileExtension = ResponseFile.Extensions.JPG;
                photo.uploadFilename = file.getName();
                onReady.onPhotoReady(photo);
            }
        });
        mainAct.startActivityForResult(intent, ImageUploader.EV_CAPTURE_REQUEST);
    }

    private void choose(Intent intent, int request, PhotoHandlerConfiguration config) {
        mainAct.setActivityResultCallback((requestCode, resultCode, data) -> {
            // Cancelled or empty results are dropped without calling onError.
            if (requestCode != request || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            Uri uri = data.getData();
            String fileName = getFileNameFromUri(mainAct, uri);
            // The extension is the text after the last dot, so "Report.Final.PDF" gives "PDF". A
            // name with no dot yields the whole name, because lastIndexOf returns -1 and -1 + 1 =
            // 0.
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
            if (!isSupported(ext, config.allowedFileTypes)) {
                Logger.TDLogE(this, "unsupported file type: " + fileName);
                if (onError != null) {
                    onError.onError(OnError.FileChoosingError.UNSUPPORTED_FILE_TYPE);
                }
                return;
            }
            Photo photo = new Photo(Misc.getFilePathFromIntentData(mainAct, data), "", null);
            photo.uri = uri;
            // The extension is lowercased before lookup, so "PDF" is looked up as "pdf".
            photo.fileExtension = Photo.getExtensionFromString(ext.toLowerCase(Locale.US));
            photo.uploadFilename = fileName;
            onReady.onPhotoReady(photo);
        });
        mainAct.startActivityForResult(intent, request);
    }

    private static boolean isSupported(String ext, @Nullable List<String> allowedFileTypes) {
        if (allowedFileTypes != null) {
            for (String type : allowedFileTypes) {
                // When an allowed list is given, it alone decides: with ["pdf"], "png" is rejected
                // even if ResponseFile.Extensions has it.
                if (type.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
            return false;
        }
        for (ResponseFile.Extensions type : ResponseFile.Extensions.values()) {
            if (type.getExt().equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the image at uri (or at path when uri is null) in target, decoded at about widthPx
     * wide. Returns false when there is no image to show, e.g. for a document.
     */
    public static boolean setPreviewImage(Context context, int widthPx, ImageView target, Uri uri, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and decodes no pixels. Content that is not an image
        // leaves the width or height at zero or below, so false is returned.
        options.inJustDecodeBounds = true;
        decode(context, uri, path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles while halving once more still leaves at least widthPx. Example:
        // outWidth 4000 and widthPx 900 give 2, then 4, and stop before 8 because 4000/8 = 500 <
        // 900, so the bitmap is decoded about 1000 wide. A widthPx of zero or less keeps the full
        // size.
        while (widthPx > 0 && options.outWidth / (options.inSampleSize * 2) >= widthPx) {
            options.inSampleSize *= 2;
        }
        // This decode opens the uri again, because the bounds pass read and closed its own stream.
        Bitmap bitmap = decode(context, uri, path, options);
        if (bitmap == null) {
            return false;
        }
        target.setImageBitmap(bitmap);
        return true;
    }

    private static Bitmap decode(Context context, Uri uri, String path, BitmapFactory.Options options) {
        if (uri == null) {
            // When uri is null, path is used instead. When both are null, there is no image and
            // setPreviewImage returns false.
            return path == null ? null : BitmapFactory.decodeFile(path, options);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            Logger.TDLogE(PhotoHandler.class, "could not read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /** The display name of the file at uri, or its last path segment; "" when there is none. */
    @NonNull
    public static String getFileNameFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        // Only content uris are queried for a display name. Other schemes go straight to the last
        // path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Logger.TDLogE(PhotoHandler.class, "could not query " + uri + ": " + e.getMessage());
            }
        }
        // Example: a uri ending in /IMG_1.jpg gives "IMG_1.jpg".
        String segment = uri.getLastPathSegment();
        return segment == null ? "" : segment;
    }
}
