/*
 * Writes two scores straight into records 3 and 11 by calling saveRecord reflectively, restarts,
 * opens the ranking from the menu and reads the shown values back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: the ranking shows the monthly and total best scores of records 3 and 11 after a restart. */
public class RankingTest {

    @Test
    public void bestScoresSurviveARestart() throws Exception {
        Emulator.startWithFileStore();
        Emulator.toMenu();
        Class[] types = {int.class, int.class};
        // saveRecord is looked up by two int parameters, so both arguments are passed boxed with
        // matching int.class types.
        Emulator.call("saveRecord", types, new Object[] {new Integer(3), new Integer(4321)});
        Emulator.call("saveRecord", types, new Object[] {new Integer(11), new Integer(98765)});
        Emulator.restart();
        Emulator.toMenu();
        for (int i = 0; i < 5; i++) {
            Emulator.action(Canvas.RIGHT);
        }
        Emulator.action(Canvas.FIRE);
        Emulator.waitScreen(4, 5);
        Thread.sleep(300);
        assertEquals(4321, Emulator.score(12));
        assertEquals(98765, Emulator.score(20));
        // After drawing, the text buffer is expected to hold the total best padded to six digits:
        // 98765 gets one leading zero.
        assertEquals("six digits", "098765", Emulator.get("GameCanvas", "textBuffer").toString());
        // The right soft key leaves the ranking and the menu must come back.
        Emulator.softRight();
        Emulator.waitMenu();
    }
}
