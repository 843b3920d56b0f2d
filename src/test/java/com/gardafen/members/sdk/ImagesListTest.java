package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesListTest {

    @Test
    public void imagesListShowsTheUploadedImagesAndOpensOne() throws Exception {
        ExampleHost.startAndLogIn();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        String boundary = "b0undary";
        byte[] body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Rash\"; filename=\"rash.png\"\r\n\r\n"
                + new String(png, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
        AccountTest.post("photo_uploads", "multipart/form-data; boundary=" + boundary, body);

        for (BaseViewController card : AccountTest.top().childVC) {
            if (card.fields.containsKey("HomeCardFilesButton")) card.fields.get("HomeCardFilesButton").performClick();
        }
        ExampleHost.settle();
        AccountTest.tap("images");
        assertEquals("ImagesList", AccountTest.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Rash"));
        ExampleHost.clickText(AccountTest.top().rootView, "Rash");
        ExampleHost.settle();
        assertTrue(AccountTest.top().imagePreviewHandler.isPreviewVisible());
        assertTrue(Files.readString(ExampleHost.serverLog).contains("GET /get_image/large -> 200"));
    }
}
