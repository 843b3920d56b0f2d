/*
 * Uploads one image straight to the fake server as a hand-built multipart body, then opens Files
 * and images from home. The list must show the part's name as its title, and tapping it must open
 * the preview, with the server log showing a large-image fetch.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // Eight raw bytes stand in for the image content sent in the part.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        String boundary = "b0undary";
        // ISO-8859-1 maps each byte to one char and back unchanged, so the raw bytes survive the
        // string concatenation; parts use CRLF and the body ends with the boundary followed by two
        // dashes.
        byte[] body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Rash\"; filename=\"rash.png\"\r\n\r\n"
                + new String(png, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
        // AccountTest.post sends the body to photo_uploads with the boundary in the content type,
        // so the upload exists before the app opens.
        AccountTest.post("photo_uploads", "multipart/form-data; boundary=" + boundary, body);

        ConsultTest.homeButton("HomeCardFilesButton").performClick();
        ExampleHost.settle();
        AccountTest.tap("images");
        assertEquals("ImagesList", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Rash"));
        assertTrue(Files.readString(ExampleHost.serverLog).contains("GET /get_image/large -> 200"));
        ExampleHost.clickText(ExampleHost.top().rootView, "Rash");
        ExampleHost.settle();
        // The preview handler reports the tapped image's preview as visible.
        assertTrue(ExampleHost.top().imagePreviewHandler.isPreviewVisible());
        assertTrue(Files.readString(ExampleHost.serverLog).contains("GET /get_image/large -> 200"));
    }
}
