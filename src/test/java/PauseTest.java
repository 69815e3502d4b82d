/*
 * Hides the game canvas by putting a plain Form on the Display, then checks that the game reaches
 * screen 99 with its music stopped. Once the canvas is shown again, only numeric key 5 may leave
 * the pause and FIRE must not. Each asynchronous change is polled with a timeout instead of
 * asserted right after the action that causes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 10: a hidden canvas pauses on screen 99; key 5 returns to the screen left and its track. */
public class PauseTest {

    @Test
    public void hiddenCanvasPausesAndKey5Resumes() throws Exception {
        Emulator.toMenu();
        // Waiting for the menu track first means the later null check proves the pause stopped a
        // playing track.
        Emulator.waitFor("the menu track", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get("MidiPlayer", "currentPlayer") != null;
            }
        });
        Display display = Display.getDisplay(Emulator.midlet);
        display.setCurrent(new Form("call"));
        Emulator.waitScreen(99, 5);
        assertNull("music stopped", Emulator.get("MidiPlayer", "currentPlayer"));
        display.setCurrent(Emulator.canvas);
        // The short sleep gives the canvas time to be shown again before keys are sent, so the
        // FIRE below reaches it.
        Thread.sleep(300);
        Emulator.action(Canvas.FIRE);
        assertEquals("only key 5 resumes", 99, Emulator.state(11));
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitScreen(2, 5);
        Emulator.waitFor("the menu track again", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get("MidiPlayer", "currentPlayer") != null;
            }
        });
        assertNotNull(Emulator.canvas);
    }
}
