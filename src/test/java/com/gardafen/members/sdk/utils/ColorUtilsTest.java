/*
 * Checks how ColorUtils.colorForColorString turns strings into colors: "0x" hex, the names white
 * and primary, and brand names that Gardafen.setColors overrides, with any other input giving the
 * resource lightBlueColor.
 */
package com.gardafen.members.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void hexNamesAndBrandOverridesGiveTheirColorsAndAnythingElseTheDefault() {
        Context c = RuntimeEnvironment.getApplication();
        // Read before setColors runs, so it stays the resource color after lightBlue is
        // overridden.
        int fallback = c.getColor(R.color.lightBlueColor);

        assertEquals(Color.rgb(0x1A, 0x2B, 0x3C), ColorUtils.colorForColorString(c, "0x1A2B3C"));
        // Eight hex digits still give an opaque color from the first six.
        assertEquals(Color.rgb(0xFF, 0x88, 0x00), ColorUtils.colorForColorString(c, "0xff8800aa"));
        assertEquals(fallback, ColorUtils.colorForColorString(c, "0x12"));        // too short
        assertEquals(fallback, ColorUtils.colorForColorString(c, "0xZZ0000"));    // not hex
        assertEquals(fallback, ColorUtils.colorForColorString(c, "mauve"));
        assertEquals(fallback, ColorUtils.colorForColorString(c, null));
        assertEquals(Color.WHITE, ColorUtils.colorForColorString(c, "white"));
        assertEquals(c.getColor(R.color.brandPurpleColor), ColorUtils.colorForColorString(c, "primary"));

        // The overrides change the shared Gardafen instance, so they come after the checks of
        // unchanged names.
        Gardafen.getInstance(c).setColors(Color.RED, null, Color.GREEN, null);
        assertEquals(Color.RED, ColorUtils.colorForColorString(c, "purple"));
        assertEquals(Color.GREEN, ColorUtils.colorForColorString(c, "lightBlue"));
        // An empty string gives the resource color read first, not the green override.
        assertEquals(fallback, ColorUtils.colorForColorString(c, ""));
    }
}
