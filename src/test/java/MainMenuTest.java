/*
 * Checks that the main menu index in state(14) wraps both ways, under the arrows and under number
 * keys. It also checks that help, entered from the menu, brings the cursor back to the entry it
 * was opened from.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the main menu cycles its 8 entries both ways with wrap, with the arrows and the scheme's keys. */
public class MainMenuTest {

    @Test
    public void entriesWrapBothWaysAndFireSelects() throws Exception {
        Emulator.toMenu();
        assertEquals(0, Emulator.state(14));
        for (int i = 1; i <= 8; i++) {
            Emulator.action(Canvas.RIGHT);
            // On the eighth press, i % 8 is 0, so the index wraps from 7 to 0.
            assertEquals(i % 8, Emulator.state(14));
        }
        Emulator.action(Canvas.LEFT);
        assertEquals("wraps back to 关于", 7, Emulator.state(14));
        // From 7, KEY_NUM4 moves to 6, KEY_NUM9 to 7, and KEY_NUM6 wraps to 0.
        Emulator.press(Canvas.KEY_NUM4);
        assertEquals(6, Emulator.state(14));
        Emulator.press(Canvas.KEY_NUM9);
        assertEquals(7, Emulator.state(14));
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals(0, Emulator.state(14));
        for (int i = 0; i < 4; i++) {
            Emulator.action(Canvas.RIGHT);
        }
        Emulator.action(Canvas.FIRE);
        Emulator.waitScreen(3, 5);
        Emulator.softRight();
        Emulator.waitMenu();
        assertEquals("back on 游戏帮助", 4, Emulator.state(14));
    }
}
