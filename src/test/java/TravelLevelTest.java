/*
 * Starts level 0 and drives the player by holding arrow keys for set times, reading position from
 * sprite 0 and facing from state 22. Then, while the game is paused, it moves the player, clears
 * the sprites and puts one ball above, so a held fire pops it into two smaller ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 12: in a level the player walks and turns, fires, and the rope pops a ball, which splits. */
public class TravelLevelTest {

    @Test
    public void walkTurnFireAndSplitABall() throws Exception {
        Emulator.toMenu();
        Emulator.play(0);
        // The array from sprite is read again later to see the moved x and written to place the
        // player, so it is used as the live sprite.
        short[] player = Emulator.sprite(0);
        int x = player[1];
        // A short 120 ms hold only turns the player; the longer hold after it is needed to walk.
        Emulator.hold(Emulator.canvas.getKeyCode(Canvas.LEFT), 120);
        assertEquals("the first press turns left", 1, Emulator.state(22));
        Emulator.hold(Emulator.canvas.getKeyCode(Canvas.LEFT), 450);
        assertTrue("walked left", player[1] < x);
        Emulator.hold(Emulator.canvas.getKeyCode(Canvas.RIGHT), 120);
        assertEquals("turned right", 0, Emulator.state(22));
        // The scene is rebuilt between pauseGame and resumeGame so no game frame runs on a
        // half-built layout.
        Emulator.pauseGame();
        player[1] = 104;
        Emulator.clearSprites();
        Emulator.spawn(96, 110, 3);
        Emulator.resumeGame();
        Emulator.hold(Emulator.fireCode(), 150);
        Emulator.waitFor("the ball to split", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Types 5 and 6 are summed, so the test only asks that two split balls exist,
                // whichever types they take.
                return Emulator.count(5) + Emulator.count(6) == 2;
            }
        });
        assertEquals("popped", 0, Emulator.count(3) + Emulator.count(4));
        assertEquals(20, Emulator.score(11));
        // The level total, 15 at the start of level 0 as TravelRulesTest expects after a restart,
        // drops by one for this pop.
        assertEquals("one pop off the level total", 14, Emulator.state(28));
    }
}
