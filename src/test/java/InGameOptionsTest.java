/*
 * Plays level 0, pauses it, and works through the in-game options one entry at a time: music, help
 * and key settings. Each of these returns to screen 7 with the options still up in state(19). The
 * test then checks that 否 on 返回地图? returns to the options, and that 是 leads to the map.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 13: 选项 in play: music, help and key settings back into the paused level, 返回地图, 继续. */
public class InGameOptionsTest {

    @Test
    public void optionsReturnIntoTheLevelAndLeaveForTheMap() throws Exception {
        Emulator.toMenu();
        Emulator.play(0);
        Emulator.pauseGame();
        // FIRE on the first entry toggles music in state(8): off, then on again.
        Emulator.action(Canvas.FIRE);
        assertEquals("音乐:关", 0, Emulator.state(8));
        Emulator.action(Canvas.FIRE);
        assertEquals("音乐:开", 1, Emulator.state(8));
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        Emulator.waitScreen(3, 5);
        Emulator.softRight();
        // Leaving help returns to the paused level, not to the main menu.
        Emulator.waitScreen(7, 5);
        assertEquals("back in the paused options", 1, Emulator.state(19));
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        Emulator.waitScreen(5, 5);
        Emulator.softRight();
        Emulator.waitScreen(7, 5);
        assertEquals(1, Emulator.state(19));
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        // The fourth entry opens a confirmation, shown by 2 in state(19). FIRE on its first
        // choice, 否, sets it back to 1.
        assertEquals("返回地图?", 2, Emulator.state(19));
        Emulator.action(Canvas.FIRE);
        assertEquals("否 goes back to the options", 1, Emulator.state(19));
        Emulator.resumeGame();
        // The level must reach state(9) == 0 before it is paused again.
        Emulator.waitFor("the stage track", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(9) == 0;
            }
        });
        Emulator.pauseGame();
        // Emulator.toMap writes 3 into state(16) before its FIRE. Here the entry is reached with
        // the UP key, and the second UP and FIRE pick 是.
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        Emulator.waitFor("the map", 20, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(11) == 6;
            }
        });
    }
}
