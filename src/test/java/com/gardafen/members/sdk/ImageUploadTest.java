/*
 * Runs the image-upload flow end to end: a small photo written to the cache directory is handed
 * back as the gallery's answer to the pick intent, named in the photo modal and sent. The test
 * then reads the fake server's store.json and uploads folder to check what was kept, and opens the
 * files list. It taps the file there twice, first with no activity able to view JPEG and then
 * after one is registered with the shadow package manager. pickFromGallery is static and
 * package-visible, so other tests can reach the photo modal the same way. ExampleHost.settle
 * follows each action before any screen state is read.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RadioGroup;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {

    /** Taps the button, then Choose Existing Photo; the gallery answers with a small red photo of that name. Returns the modal shown. */
    static BaseViewController pickFromGallery(View button, String name) throws Exception {
        // The photo is a real file in the app's cache directory, so the file URI returned below
        // points at readable bytes, and its name becomes the upload's name (rash.png is stored as
        // rash.jpg).
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // An 8 by 8 bitmap filled with one color is enough for the upload to have image bytes to
        // decode and re-encode.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // try-with-resources closes the stream, so the PNG is fully written before the picker
        // hands back its URI.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The click opens a choice dialog whose radio group is read from ShadowDialog's latest
        // dialog, and child 1 is the existing-photo option.
        button.performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_group)).getChildAt(1).performClick();
        // The intent the app started for a result is checked to be a pick, so the test fails if
        // the camera path was taken instead.
        Intent pick = shadowOf(MainActivity.mainActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The same pick intent is passed back so the shadow can match the result to the request
        // that started it, with RESULT_OK and the photo's file URI as data.
        shadowOf(MainActivity.mainActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ExampleHost.settle();
        // The modal is read from the navigation controller's presentedViewController, since it is
        // presented over the current screen.
        return MainActivity.mainActivity.navigationController.presentedViewController;
    }

    @Test
    public void pickedPhotoIsUploadedStoredAndListedInFiles() throws Exception {
        // Camera and storage permissions are granted before the SDK starts, so the flow runs with
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gardafen sdk = ExampleSdkHost.sdkLogIn();
        // sdkRoute takes the SDK's imageUpload as a method reference, so the flow is opened
        // through the SDK's public entry point rather than by tapping through home.
        ExampleSdkHost.sdkRoute(sdk::imageUpload);
        assertEquals("ImageUploadInfo", ExampleHost.top().screenData.name);

        // Add image, then Choose Existing Photo: the gallery answers with the URI of a small photo
        BaseViewController modal = pickFromGallery(ExampleHost.top().fields.get("addImageButton"), "rash.png");
        // The modal returned by pickFromGallery must be the photo modal, which holds the photoName
        // field filled next.
        assertEquals("PhotoModal", modal.screenData.name);

        ((FormTextFieldContainer) modal.fields.get("photoName")).setTextValue("Rash");
        // After the title is set, addToConsultButton sends the upload, and the flow ends on
        // ImageUploadComplete.
        modal.fields.get("addToConsultButton").performClick();
        ExampleHost.settle();
        assertEquals("ImageUploadComplete", ExampleHost.top().screenData.name);

        // the server keeps the photo re-encoded as JPEG under its name, with the given title
        JsonObject stored = JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json")))
                .getAsJsonObject().getAsJsonArray("uploads").get(0).getAsJsonObject();
        // The stored name keeps the base name and takes the new extension: rash.png becomes
        // rash.jpg.
        assertEquals("rash.jpg", stored.get("filename").getAsString());
        assertEquals("Rash", stored.get("title").getAsString());
        // The uploaded bytes sit in the uploads folder beside the server log, in a file named by
        // the record's uuid.
        byte[] sent = Files.readAllBytes(ExampleHost.serverLog.resolveSibling("uploads").resolve(stored.get("uuid").getAsString()));
        // Only the first two bytes are compared, against the two-byte JPEG prefix, so any JPEG
        // encoder output passes.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, java.util.Arrays.copyOf(sent, 2));

        // The completion screen's files field opens the list in which the new upload must appear
        // by its stored name.
        ExampleHost.top().fields.get("files").performClick();
        ExampleHost.settle();
        assertEquals("FilesList", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("rash.jpg"));

        // tapped, the file is written to the shared documents; with no app for JPEG the "can't open" error shows
        ExampleHost.clickText(ExampleHost.top().rootView, "rash.jpg");
        ExampleHost.settle();
        // The file written to the shared documents directory must equal byte for byte what the
        // server holds, so the download passed the bytes through unchanged.
        assertArrayEquals(sent, Files.readAllBytes(new File(Misc.getSharedDocumentsDir(MainActivity.mainActivity), "rash.jpg").toPath()));
        // AccountTest.error gives the error text shown; with no matching activity the open fails
        // with this message.
        assertEquals("No app on this device can open jpg files.", AccountTest.error());
        // with an image viewer on the device, it opens there
        ComponentName viewer = new ComponentName("org.example.images", "org.example.images.Viewer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter jpeg = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT is needed because Android adds it to implicit intents passed to
        // startActivity, and a filter without it would not match.
        jpeg.addCategory(Intent.CATEGORY_DEFAULT);
        jpeg.addDataType("image/jpeg");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, jpeg);
        ExampleHost.clickText(ExampleHost.top().rootView, "rash.jpg");
        ExampleHost.settle();
        // The second tap must start a view intent whose MIME type is image/jpeg, which is what the
        // new filter matches.
        Intent opened = shadowOf(MainActivity.mainActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("image/jpeg", opened.getType());
    }
}
