/*
 * Starts hot-blood mode and checks that a ball drops in, that two shots live together, and that
 * one pop moves the bar and the scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: hot-blood mode drops balls in, fires two shots at once, counts pops and the best score. */
public class HotBloodTest {

    @Test
    public void ballsDropInTwoShotsAtOnceAndTheBarCountsPops() throws Exception {
        Emulator.toMenu();
        Emulator.hotBlood();
        assertEquals("等级01", 0, Emulator.state(46));
        Emulator.waitFor("a ball to drop in", 10, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(28) > 0;
            }
        });
        Emulator.fire();
        Emulator.fire();
        // Two holds of 150 ms each must leave two live type 51 sprites.
        assertEquals("two shots at once", 2, Emulator.count(51));
        // The player is set at x 104 with one type 5 ball at 116,120, frozen by the clock, so the
        // next shot pops it and the bar goes from 0 to 1.
        Emulator.ballOverPlayer(104, 116, 120, 5, 7);
        Emulator.fire();
        Emulator.waitFor("the pop", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(29) == 1;
            }
        });
        assertTrue(Emulator.score(11) > 0);
        // The best score, score(14), must equal the current score, score(11).
        assertEquals("高分 follows the score", Emulator.score(11), Emulator.score(14));
    }
}
