/*
 * Drives the menu with key actions to flip the music entry twice, checking slot 8 and whether
 * MidiPlayer holds a current player after each flip. It then restarts to see the last choice read
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: the menu's 音乐 entry flips the music, stops or restarts the menu track, record 2 keeps it. */
public class MusicToggleTest {

    @Test
    public void togglesTrackAndNextStartReadsTheChoiceBack() throws Exception {
        // The file store is started before the menu so the restart further down can read back what
        // this run saved.
        Emulator.startWithFileStore();
        Emulator.toMenu();
        // Three RIGHT actions move the menu cursor from the entry the menu opens on to the music
        // entry.
        for (int i = 0; i < 3; i++) {
            Emulator.action(Canvas.RIGHT);
        }
        Emulator.action(Canvas.FIRE);
        assertEquals("音乐:关", 0, Emulator.state(8));
        assertNull("the menu track stopped", Emulator.get("MidiPlayer", "currentPlayer"));
        Emulator.action(Canvas.FIRE);
        assertEquals("音乐:开", 1, Emulator.state(8));
        // The menu track comes back asynchronously, so this check is polled for up to 5 instead of
        // asserted at once. It needs both state 9 at 2 and a live player.
        Emulator.waitFor("the menu track again", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(9) == 2 && Emulator.get("MidiPlayer", "currentPlayer") != null;
            }
        });
        // A third FIRE leaves music off, which is the 0 the restarted game must read back, and the
        // screen stays 2.
        Emulator.action(Canvas.FIRE);
        assertEquals(2, Emulator.state(11));
        Emulator.restart();
        assertEquals("a new start reads record 2", 0, Emulator.state(8));
        assertNotNull(Emulator.canvas);
    }
}
