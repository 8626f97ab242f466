/*
 * Checks that ClassManager.cleanClass, given the tag "com.quavovia.Roshan.g", zeroes two static
 * fields of MainCanvas, and that reinitClass with the same tag restores their start values, 1 and
 * 25.
 */
package calrarel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.quavovia.Roshan.MainCanvas;

public class ClassManagerTest {
    @Test
    public void cleanThenReinitBringsBackTheStartValuesByTheClassTag() {
        // The values 5 and 7 differ from both zero and the start values, so each later assertion
        // shows which call changed the fields.
        MainCanvas.noticeShownAsText = 5;
        MainCanvas.imageSize = 7;
        ClassManager.cleanClass("com.quavovia.Roshan.g");
        assertEquals(0, MainCanvas.noticeShownAsText);
        assertEquals(0, MainCanvas.imageSize);
        ClassManager.reinitClass("com.quavovia.Roshan.g");
        assertEquals(1, MainCanvas.noticeShownAsText);
        assertEquals(25, MainCanvas.imageSize);
        // A class's name is not its key: nothing happens.
        ClassManager.cleanClass("MainCanvas");
        assertEquals(25, MainCanvas.imageSize);
    }
}
