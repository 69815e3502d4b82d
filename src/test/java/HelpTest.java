/*
 * Steps through the four help entries and each one's sub-pages, checking the wrap at both ends
 * with state(15) and the open entry with state(13). Right soft goes back to the list and then to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: help lists four entries with wrap; each page flips its sub-pages; right soft goes back. */
public class HelpTest {

    @Test
    public void entriesPagesAndBack() throws Exception {
        Emulator.toMenu();
        // Four RIGHT presses from entry 0 reach entry 4, 游戏帮助.
        for (int i = 0; i < 4; i++) {
            Emulator.action(Canvas.RIGHT);
        }
        Emulator.action(Canvas.FIRE);
        Emulator.waitScreen(3, 5);
        Emulator.action(Canvas.UP);
        assertEquals("wraps to 道具介绍", 3, Emulator.state(15));
        Emulator.action(Canvas.DOWN);
        assertEquals(0, Emulator.state(15));
        // These are the sub-page counts of each entry. For example, entry 3 has 8 pages: seven
        // RIGHT presses give pages 1 to 7, an eighth wraps to 0, and LEFT wraps back to 7.
        int[] pages = {1, 3, 3, 8};
        for (int entry = 0; entry < 4; entry++) {
            Emulator.action(Canvas.FIRE);
            assertEquals(entry + 1, Emulator.state(13));
            for (int page = 1; page < pages[entry]; page++) {
                Emulator.action(Canvas.RIGHT);
                assertEquals(page, Emulator.state(15));
            }
            // For a one-page entry the loop runs zero times and no key is pressed, so the page
            // stays 0 in both wrap assertions.
            if (pages[entry] > 1) {
                Emulator.action(Canvas.RIGHT);
            }
            assertEquals("wraps to the first page", 0, Emulator.state(15));
            if (pages[entry] > 1) {
                Emulator.action(Canvas.LEFT);
            }
            assertEquals("wraps to the last page", pages[entry] - 1, Emulator.state(15));
            Emulator.softRight();
            assertEquals("back on the entry that opened it", entry, Emulator.state(15));
            assertEquals(0, Emulator.state(13));
            // DOWN moves to the next entry, which the next loop round opens.
            Emulator.action(Canvas.DOWN);
        }
        Emulator.softRight();
        Emulator.waitMenu();
    }
}
