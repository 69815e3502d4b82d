/*
 * Tests hot-blood rules by putting the running game into set states through Emulator and then
 * watching state bytes, scores and stored records change. Each test first reaches the main menu
 * and starts hot-blood mode. The helpers pop, endStage and gameOver build on one another: endStage
 * lowers the level by one and fills the bar so that a single pop ends the stage. Stored records
 * are read back through the canvas's own loadRecord method.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules hot-blood mode rests on: spawn budget, bar, interrupt and resume, bonus stage, records. */
public class HotBloodRulesTest {

    /**
     * Calls the canvas's loadRecord by reflection and returns its result as an Object, so the
     * callers compare it with an Integer.
     */
    private static Object record(int n) throws Exception {
        return Emulator.call("loadRecord", new Class[] {int.class}, new Object[] {new Integer(n)});
    }

    /** lets the spawn counter run out many times; returns the highest level total reached */
    private static int spawnMany(int level, int budget) throws Exception {
        // Sprites stand still while the options are up, so they are cleared and the state is set
        // before play goes on.
        Emulator.pauseGame();
        Emulator.clearSprites();
        Emulator.setState(17, level);
        Emulator.setState(28, 0);
        Emulator.setState(31, 127);
        Emulator.resumeGame();
        int highest = 0;
        // Sixty rounds of 120 ms take about 7 seconds. In each round, 47 is written into
        // state(15), and the total in state(28) must stay within the budget.
        for (int i = 0; i < 60; i++) {
            Emulator.setState(15, 47);
            Thread.sleep(120);
            int total = Emulator.state(28);
            assertTrue("total " + total + " within " + budget, total <= budget);
            highest = Math.max(highest, total);
        }
        return highest;
    }

    @Test
    public void theSpawnBudgetGrowsByFourEveryTenLevels() throws Exception {
        Emulator.toMenu();
        Emulator.hotBlood();
        assertTrue(spawnMany(0, 24) > 0);
        // Level index 9 is level 10. Its highest total must pass 24 while staying within 28.
        assertTrue("level 10 takes more", spawnMany(9, 28) > 24);
    }

    /** pops a 24 ball over the player */
    private static void pop() throws Exception {
        // The bar is read before the pop. The wait ends when the bar changes or state(42) leaves
        // zero.
        final int bar = Emulator.state(29);
        Emulator.ballOverPlayer(104, 116, 120, 5, 7);
        Emulator.fire();
        Emulator.waitFor("the pop", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(29) != bar || Emulator.state(42) != 0;
            }
        });
    }

    @Test
    public void theSeventeenthPopRaisesTheLevel() throws Exception {
        Emulator.toMenu();
        Emulator.hotBlood();
        // With 16 on the bar, the next pop is the seventeenth. The level then moves from 0 to 1,
        // and the bar goes back to 0.
        Emulator.setState(29, 16);
        pop();
        assertEquals(1, Emulator.state(17));
        assertEquals("等级02", 1, Emulator.state(46));
        assertEquals("the bar starts again", 0, Emulator.state(29));
    }

    /** fills the bar at level 9 (or 19): the stage ends on its clear screen, which waits for a key */
    private static void endStage(int level) throws Exception {
        // The pop raises the level by one. For example, endStage(9) writes 8, and the pop brings
        // it to 9, which the last assertion checks.
        Emulator.setState(17, level - 1);
        Emulator.setState(29, 16);
        pop();
        Emulator.waitFor("the stage clear screen", 10, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(13) == 6 && Emulator.state(15) >= 20;
            }
        });
        assertEquals(level, Emulator.state(17));
    }

    @Test
    public void 中斷SavesTheRunAnd继续游戏ResumesIt() throws Exception {
        Emulator.toMenu();
        Emulator.hotBlood();
        Emulator.setScore(11, 4000);
        endStage(9);
        assertEquals("中斷", Emulator.canvasField("leftLabel"));
        // The score is read after the stage ends, since the pop adds to the 4000 set before.
        int score = Emulator.score(11);
        Emulator.softLeft();
        Emulator.waitMenu();
        // Records 7, 6 and 5 hold the level, the score and 2. 继续游戏 restores the same values into
        // state(17), score(11) and state(21).
        assertEquals(new Integer(9), record(7));
        assertEquals(new Integer(score), record(6));
        assertEquals(new Integer(2), record(5));
        assertEquals("重新开始 / 继续游戏 / 返回", 1, Emulator.state(13));
        assertEquals("继续游戏", 1, Emulator.state(16));
        Emulator.action(Canvas.FIRE);
        Emulator.waitPlaying();
        assertEquals(9, Emulator.state(17));
        assertEquals(score, Emulator.score(11));
        assertEquals(2, Emulator.state(21));
    }

    @Test
    public void theBonusStageBallPaysWhatItHides() throws Exception {
        Emulator.toMenu();
        Emulator.hotBlood();
        endStage(19);
        // FIRE answers the clear screen. The wait then needs state(44) to be 1 with play running.
        Emulator.action(Canvas.FIRE);
        Emulator.waitFor("选择一个球", 20, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(44) == 1 && Emulator.state(13) == 3 && Emulator.state(41) == 0;
            }
        });
        short[] ball = null;
        // Only a ball in slots 1 to 3 at x 96 is kept. If none is found, ball stays null and
        // reading ball[6] fails the test.
        for (int i = 1; i <= 3; i++) {
            if (Emulator.sprite(i)[1] == 96) {
                ball = Emulator.sprite(i);
            }
        }
        int hidden = ball[6];
        Thread.sleep(500);
        assertEquals("the balls stand still", 48, ball[2]);
        int score = Emulator.score(11);
        int lives = Emulator.state(21);
        Emulator.fire();
        Emulator.waitFor("the bonus clear", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(13) == 6;
            }
        });
        // A hidden value of 0 adds one life and no points. Any other value adds a hundred per
        // unit, so 5 adds 500.
        if (hidden == 0) {
            assertEquals("nothing: a life", lives + 1, Emulator.state(21));
            assertEquals(score, Emulator.score(11));
        } else {
            assertEquals(score + hidden * 100, Emulator.score(11));
        }
    }

    /** ends a run with the given score: the last life lost to a ball */
    private static boolean gameOver(int score) throws Exception {
        Emulator.pauseGame();
        Emulator.clearSprites();
        Emulator.setScore(11, score);
        // With state(21) at 0, the type 9 sprite spawned at 112,172 is meant to end the run.
        Emulator.setState(21, 0);
        Emulator.spawn(112, 172, 9);
        Emulator.resumeGame();
        Emulator.waitFor("游戏结束", 30, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(13) == 5 && Emulator.state(15) > 20;
            }
        });
        Emulator.action(Canvas.FIRE);
        boolean newRecord = false;
        long end = System.currentTimeMillis() + 20000;
        // FIRE is pressed on each new-record screen (screen 9) until the main menu shows or 20 s
        // pass. If the menu never shows, waitMenu then fails.
        while (!(Emulator.state(11) == 2 && Emulator.state(12) == 1) && System.currentTimeMillis() < end) {
            if (Emulator.state(11) == 9 && Emulator.state(12) == 1) {
                newRecord = true;
                Emulator.action(Canvas.FIRE);
            }
            Thread.sleep(50);
        }
        Emulator.waitMenu();
        return newRecord;
    }

    @Test
    public void aBeatenBestShowsTheNewRecordScreenAndKeepsItOtherwiseNot() throws Exception {
        Emulator.toMenu();
        Emulator.hotBlood();
        assertTrue("新的纪录!", gameOver(1234));
        assertEquals(new Integer(1234), record(3));
        assertEquals(new Integer(1234), record(11));
        // This second run does not beat 1234, so record 3 must keep its value.
        Emulator.hotBlood();
        assertFalse("no record screen", gameOver(5));
        assertEquals(new Integer(1234), record(3));
    }
}
