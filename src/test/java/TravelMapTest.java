/*
 * Unlocks levels up to 5 by setting state 18, opens the travel map and checks each key's limits.
 * DOWN and UP step one level between 0 and the furthest reached, and RIGHT and LEFT jump to the
 * first level of the previous or next area. The right soft key brings up the return-to-menu
 * question: FIRE on 否 dismisses it, and at the end UP then FIRE leads to the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 11: the travel map moves by level within the unlocked ones and by area; select loads a level. */
public class TravelMapTest {

    @Test
    public void movesWithinUnlockedLevelsAndAreasThenLoadsTheChosenLevel() throws Exception {
        Emulator.toMenu();
        Emulator.setState(18, 5);
        Emulator.toMap();
        Emulator.softRight();
        assertEquals("返回主菜单?", 1, Emulator.state(13));
        Emulator.action(Canvas.FIRE);
        assertEquals("否 goes back to the map", 0, Emulator.state(13));
        Emulator.tap(Emulator.canvas.getKeyCode(Canvas.DOWN));
        assertEquals("no level below the first", 0, Emulator.state(17));
        for (int i = 0; i < 6; i++) {
            Emulator.tap(Emulator.canvas.getKeyCode(Canvas.UP));
        }
        assertEquals("up to the furthest reached", 5, Emulator.state(17));
        Emulator.tap(Emulator.canvas.getKeyCode(Canvas.RIGHT));
        // The test expects consecutive areas to start at levels 0, 1 and 4, so level 5 lies in the
        // area starting at 4 and RIGHT from it lands on 1.
        assertEquals("back to the first level of the area before", 1, Emulator.state(17));
        Emulator.tap(Emulator.canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(0, Emulator.state(17));
        Emulator.tap(Emulator.canvas.getKeyCode(Canvas.LEFT));
        Emulator.tap(Emulator.canvas.getKeyCode(Canvas.LEFT));
        assertEquals("on to the first level of area 3", 4, Emulator.state(17));
        Emulator.tap(Emulator.canvas.getKeyCode(Canvas.LEFT));
        // LEFT stays on 4 because the next area's first level lies past the unlocked level 5.
        assertEquals("no area past the furthest level", 4, Emulator.state(17));
        Emulator.action(Canvas.FIRE);
        Emulator.waitPlaying();
        assertEquals(4, Emulator.state(17));
        // A level loaded from the map starts with state 21 at 2, the count TravelRulesTest sees
        // drop to 1 after a lost life.
        assertEquals(2, Emulator.state(21));
        Emulator.toMap();
        Emulator.softRight();
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        Emulator.waitMenu();
    }
}
