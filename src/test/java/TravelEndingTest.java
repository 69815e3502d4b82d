/*
 * Plays the last level by index 39 and puts one ball over the player so a single shot clears it.
 * It then follows what comes after: the bonus tally, a preview for each of the 15 areas, the
 * ending picture with its track, and finally the menu. Previews are detected by watching image
 * slot 7 change while state 17 steps through the areas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 15: clearing level 40 shows the bonus, the 15 area previews, the ending picture, the menu. */
public class TravelEndingTest {

    @Test
    public void bonusPreviewsPictureThenMenu() throws Exception {
        Emulator.toMenu();
        Emulator.play(39);
        Emulator.ballOverPlayer(104, 116, 150, 10, 1);
        // The remaining time is read before firing because the bonus pays 50 per unit of it.
        final int time = Emulator.score(10);
        Emulator.fire();
        Emulator.waitFor("the bonus screen", 20, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(13) == 8 && Emulator.state(11) == 7 && Emulator.state(15) >= 1;
            }
        });
        // Expected total: 50 for the pop, 50 times the time left, 50000 bonus and 10000 for each
        // of three lives. With 100 left, for example, that is 50 + 5000 + 50000 + 30000 = 85050.
        assertEquals("pop, time bonus, 奖励 50000, lives x 10000", 50 + 50 * time + 50000 + 3 * 10000, Emulator.score(11));
        Emulator.waitScreen(8, 20);
        // keyPressed is protected on Canvas, so it is fetched reflectively and made accessible to
        // send the fire key code straight to the canvas.
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        pressed.setAccessible(true);
        pressed.invoke(Emulator.canvas, new Object[] {new Integer(Emulator.fireCode())});
        // A one-element array lets the anonymous Condition remember the previous image across
        // polls, since captured locals must be final.
        final Object[] sheet = new Object[1];
        for (int area = 0; area < 15; area++) {
            final int a = area;
            Emulator.waitFor("the preview of area " + area + " with m" + area + ".png", 10, new Emulator.Condition() {
                public boolean holds() throws Exception {
                    Object image = Array.get(Emulator.get("GameCanvas", "images"), 7);
                    // Requiring a different object from the previous area's image keeps one
                    // preview from being counted for two areas while slot 7 is not yet reloaded.
                    if (Emulator.state(17) == a && image != null && image != sheet[0]) {
                        sheet[0] = image;
                        return true;
                    }
                    return false;
                }
            });
        }
        Emulator.waitFor("the ending picture", 10, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(11) == 8 && Emulator.state(13) == 1;
            }
        });
        assertEquals("the ending track", 3, Emulator.state(9));
        assertNotNull("logo.png", Array.get(Emulator.get("GameCanvas", "images"), 3));
        Emulator.waitMenu();
    }
}
