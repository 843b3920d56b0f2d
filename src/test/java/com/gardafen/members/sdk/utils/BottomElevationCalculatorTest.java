/*
 * Checks that the bottom offset follows the tallest view currently shown. Each show or hide
 * reports the new offset to the listener as a negative height.
 */
package com.gardafen.members.sdk.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomElevationCalculatorTest {

    @Test
    public void tallestShownViewSetsTheOffsetAndHidingFallsBackToTheNext() {
        List<Float> moves = new ArrayList<>();
        BottomElevationCalculator calculator = new BottomElevationCalculator((height, duration) -> moves.add(height));

        calculator.onShowView(1, 40f, null);
        calculator.onShowView(2, 90f, 200L);
        calculator.onShowView(1, 60f, null);   // showing again replaces, it does not stack
        calculator.onHideView(2, null);
        calculator.onHideView(1, null);

        // The trace: 40 → -40; 90 → -90; id 1 becomes 60, but 90 is still tallest → -90; hiding 2
        // → -60; hiding 1 → -0.
        assertEquals(List.of(-40f, -90f, -90f, -60f, -0f), moves);
    }
}
