/*
 * Drives the main menu to the about screen and checks that its text scrolls up and then starts
 * again from the bottom. It reads and writes the canvas fields aboutLines and aboutScrollY by
 * reflection, and waits on frames the game draws on its own. Moving LEFT from entry 0 wraps to
 * entry 7, which MainMenuTest asserts is 关于.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: the text of about.bin scrolls up, starts again from the bottom; right soft goes back. */
public class AboutTest {

    @Test
    public void textScrollsAndRestarts() throws Exception {
        Emulator.toMenu();
        Emulator.action(Canvas.LEFT);
        Emulator.action(Canvas.FIRE);
        Emulator.waitScreen(101, 5);
        String[] lines = (String[]) Emulator.canvasField("aboutLines");
        assertTrue(lines.length > 5);
        assertEquals("关于本游戏", lines[0]);
        final int start = ((Integer) Emulator.canvasField("aboutScrollY")).intValue();
        Emulator.waitFor("the text to scroll up", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // The offset must fall at least five below the value read at the start; a move of
                // four or fewer does not end the wait.
                return ((Integer) Emulator.canvasField("aboutScrollY")).intValue() < start - 4;
            }
        });
        // let the last line reach the top of the play area
        java.lang.reflect.Field f = Emulator.canvas.getClass().getDeclaredField("aboutScrollY");
        f.setAccessible(true);
        // The offset is state(1) minus the line count times state(6), plus 2. The next wait passes
        // only once the game has set the offset back above 300.
        f.setInt(Emulator.canvas, Emulator.state(1) - lines.length * Emulator.state(6) + 2);
        Emulator.waitFor("the text to start again at the bottom", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emulator.canvasField("aboutScrollY")).intValue() > 300;
            }
        });
        Emulator.softRight();
        Emulator.waitMenu();
    }
}
