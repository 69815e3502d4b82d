/*
 * Starts the midlet without the file store and follows the boot. The logo animation runs until the
 * canvas phase field reaches 1, and then the game must wait for the music choice. The left soft
 * key picks music on, after which setup and loading end at the menu. The final checks read private
 * fields by reflection: the player, the freed logo frames, two loaded menu images and the soft key
 * labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;

import org.junit.Test;

/** Job 1: the logo, the music choice on the left soft key, setup and loading, the main menu. */
public class StartTest {

    @Test
    public void logoWaitsForMusicChoiceThenMenuComesUpWithItsPicture() throws Exception {
        Emulator.start();
        Emulator.waitFor("logo sequence 0 to end", 20, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emulator.canvasField("phase")).intValue() == 1;
            }
        });
        // The sleep shows the logo really waits: after 600 ms with no key, the screen state is
        // still -1.
        Thread.sleep(600);
        assertEquals("the logo waits for the choice", -1, Emulator.state(11));
        Emulator.softLeft();
        Emulator.waitMenu();
        assertEquals("music on", 1, Emulator.state(8));
        Emulator.waitFor("the menu track", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(9) == 2;
            }
        });
        assertNotNull("a player started", Emulator.get("MidiPlayer", "currentPlayer"));
        assertNull("the logo frames are released", Emulator.get("AnimationSet", "imageCache"));
        // images is an array field, so its entries are read with java.lang.reflect.Array. Slot 0
        // must hold the title picture and slot 4 the sprite sheet.
        assertNotNull("title picture", Array.get(Emulator.get("GameCanvas", "images"), 0));
        assertNotNull("sprite sheet", Array.get(Emulator.get("GameCanvas", "images"), 4));
        assertEquals("选择", Emulator.canvasField("leftLabel"));
        assertEquals("退出", Emulator.canvasField("rightLabel"));
    }
}
