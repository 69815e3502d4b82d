/*
 * Opens the key settings, flips between the three schemes with wrap, and applies the second one.
 * It then checks the applied keys, which are stored as characters in score(0) to score(4), by
 * driving the main menu with them.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: three key schemes flip with wrap; right soft applies the shown one, whose keys then work. */
public class KeySettingsTest {

    @Test
    public void schemeAppliedAndItsKeysDriveTheMenu() throws Exception {
        Emulator.toMenu();
        // Two LEFT presses from entry 0 wrap to entry 6, key settings (screen 5).
        Emulator.action(Canvas.LEFT);
        Emulator.action(Canvas.LEFT);
        Emulator.action(Canvas.FIRE);
        Emulator.waitScreen(5, 5);
        assertEquals("scheme 1 shown first", 0, Emulator.state(13));
        Emulator.action(Canvas.LEFT);
        assertEquals("wraps to scheme 3", 2, Emulator.state(13));
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.RIGHT);
        assertEquals(1, Emulator.state(13));
        Emulator.softRight();
        Emulator.waitMenu();
        // The char is widened to its int value before the comparison.
        assertEquals('7', Emulator.score(0));
        assertEquals('*', Emulator.score(1));
        assertEquals('5', Emulator.score(2));
        assertEquals('6', Emulator.score(4));
        // With this scheme, '6' moves right from 6 to 7 and '5' moves left back to 6. '7' then
        // opens the entry, the key settings.
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals(7, Emulator.state(14));
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(6, Emulator.state(14));
        Emulator.press(Canvas.KEY_NUM7);
        Emulator.waitScreen(5, 5);
        assertEquals("the applied scheme is shown", 1, Emulator.state(13));
    }
}
