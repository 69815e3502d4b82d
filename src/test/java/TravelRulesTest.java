/*
 * Each test starts a level from the menu and reshapes it through the emulator by pausing, clearing
 * sprites, spawning by type and writing state and score slots. It then waits for the rule to show
 * in sprite counts, scores or state values. Waits are polled with timeouts because the game loop
 * runs on its own. Two helpers wrap the common waits: one for a given count of one sprite type,
 * one for a dropped item being taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules travel mode rests on: split, clear, death, time out, items, breakable run, ladder. */
public class TravelRulesTest {

    /**
     * The match is exact, so if the count skips past n between polls the wait runs out instead of
     * passing.
     */
    private static void waitFor(String what, final int type, final int n) throws Exception {
        Emulator.waitFor(what, 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.count(type) == n;
            }
        });
    }

    @Test
    public void aPopSplitsIntoTwoSmallerBallsAtItsEdges() throws Exception {
        Emulator.toMenu();
        Emulator.play(0);
        int score = Emulator.score(11);
        // Places a ball straight over the player so the next shot hits it; 88 is the parent's left
        // edge checked below.
        Emulator.ballOverPlayer(104, 88, 100, 1, 31);
        Emulator.fire();
        // Waits for one sprite of type 68, then scans slots 1 to 69 for the two child types, 4 on
        // the left and 3 on the right.
        waitFor("the children", 68, 1);
        short[] left = null;
        short[] right = null;
        for (int i = 1; i < 70; i++) {
            short[] s = Emulator.sprite(i);
            if (s[0] == 4) {
                left = s;
            } else if (s[0] == 3) {
                right = s;
            }
        }
        assertEquals("left child at the parent's left edge", 88, left[1]);
        // The right child sits flush with the parent's right edge: 88 plus the parent width 48
        // less the child width 32 gives 104.
        assertEquals("right child at its right edge", 88 + 48 - 32, right[1]);
        // The first pop adds 10, and the smaller right child's pop below adds 20.
        assertEquals(score + 10, Emulator.score(11));
        assertEquals(30, Emulator.state(28));
        Emulator.fire();
        waitFor("a 24 ball from the right child", 5, 1);
        assertEquals(score + 10 + 20, Emulator.score(11));
        assertEquals(29, Emulator.state(28));
    }

    @Test
    public void theLastPopAtTheEndOfAnAreaAddsTimeBonusKeepsRecordFourAndGoesToTheMap() throws Exception {
        Emulator.toMenu();
        Emulator.play(0);
        // Clearing state 18 makes the clear raise the furthest level to 1, which record 4 must
        // then hold.
        Emulator.setState(18, 0);
        Emulator.ballOverPlayer(104, 116, 150, 10, 1);
        int time = Emulator.score(10);
        Emulator.fire();
        Emulator.waitFor("the clear", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(13) == 6 && Emulator.state(15) > 10;
            }
        });
        // For example, 100 time left would give 50 + 5000 = 5050.
        assertEquals("50 for the smallest, then 50 x time", 50 + 50 * time, Emulator.score(11));
        assertEquals(1, Emulator.state(18));
        // loadRecord is called reflectively and returns a boxed Integer, so the expected value is
        // boxed too for assertEquals to compare the objects.
        assertEquals(new Integer(1), Emulator.call("loadRecord", new Class[] {int.class}, new Object[] {new Integer(4)}));
        Emulator.waitScreen(6, 10);
        assertEquals("the map on the next level", 1, Emulator.state(17));
    }

    @Test
    public void aClearWithinAnAreaGoesOnToItsNextLevel() throws Exception {
        Emulator.toMenu();
        Emulator.play(1);
        Emulator.ballOverPlayer(104, 116, 150, 10, 1);
        Emulator.fire();
        Emulator.waitFor("level 3 to play", 20, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Asserting inside the condition fails the test at once if screen 6 ever shows
                // between the two levels, not just at the end.
                assertTrue("no map between", Emulator.state(11) != 6);
                return Emulator.state(17) == 2 && Emulator.state(13) == 3 && Emulator.state(41) == 0;
            }
        });
        assertEquals("its balls", 31, Emulator.state(28));
    }

    @Test
    public void aBallKillsTheLevelRestartsAndTheLastLifeGoesBackToTheMap() throws Exception {
        Emulator.toMenu();
        Emulator.play(0);
        Emulator.pauseGame();
        Emulator.clearSprites();
        // A type 9 ball spawned at the player's spot hits them as soon as play resumes.
        Emulator.spawn(112, 172, 9);
        Emulator.resumeGame();
        Emulator.waitFor("the restart", 30, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(21) == 1 && Emulator.state(13) == 3 && Emulator.state(41) == 0;
            }
        });
        assertEquals("the level's balls again", 15, Emulator.state(28));
        assertEquals(1, Emulator.count(3));
        Emulator.pauseGame();
        // Setting state 21 to 0 leaves no spare life, so the next hit must end on map screen 6
        // instead of restarting.
        Emulator.setState(21, 0);
        Emulator.clearSprites();
        Emulator.spawn(112, 172, 9);
        Emulator.resumeGame();
        Emulator.waitScreen(6, 30);
        // Replaying level 0 shows the death left nothing behind: the player is back at 104, 152
        // and the time is back at 100.
        Emulator.play(0);
        assertEquals("the level starts again where it starts", 104, Emulator.sprite(0)[1]);
        assertEquals(152, Emulator.sprite(0)[2]);
        assertEquals("with its own time", 100, Emulator.score(10));
    }

    @Test
    public void theTimerSwitchesToTheHurryTrackAtTwentyAndKillsAtZero() throws Exception {
        Emulator.toMenu();
        Emulator.play(0);
        // 21 is one above the threshold, so one timer tick reaches 20 and the hurry track, state 9
        // at 1, must start.
        Emulator.setScore(10, 21);
        Emulator.waitFor("the hurry track", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.score(10) == 20 && Emulator.state(9) == 1;
            }
        });
        // With one unit left, a single tick runs the time out and gives the 时间到 screen, state 13
        // at 5, with the time at 0.
        Emulator.setScore(10, 1);
        Emulator.waitFor("时间到", 30, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(13) == 5 && Emulator.score(10) == 0;
            }
        });
        Emulator.waitPlaying();
        assertEquals("a life spent", 1, Emulator.state(21));
        assertEquals("the level's time again", 100, Emulator.score(10));
    }

    /** drops an item on the player and waits until it is taken */
    private static void take(int code) throws Exception {
        Emulator.pauseGame();
        // The item is dropped 8 right of the player's x at height 168 so it falls on them. spawn
        // gives the slot index, whose array is kept to watch.
        final short[] item = Emulator.sprite(Emulator.spawn(Emulator.sprite(0)[1] + 8, 168, 59));
        // Field 5 carries the item code that decides the effect.
        item[5] = (short) code;
        Emulator.resumeGame();
        Emulator.waitFor("item " + code + " taken", 5, new Emulator.Condition() {
            public boolean holds() {
                // Taking the item turns its type away from 59, which ends the wait.
                return item[0] != 59;
            }
        });
    }

    @Test
    public void itemsTakeEffect() throws Exception {
        Emulator.toMenu();
        Emulator.play(0);
        Emulator.pauseGame();
        Emulator.clearSprites();
        Emulator.resumeGame();
        // Sprites are cleared first so no ball gets in the way of the items or the shots.
        take(96);
        assertEquals("vulcan", 12, Emulator.state(25));
        Emulator.fire();
        // The four shot types 52 to 55 are summed, so a volley only has to total four, whichever
        // types they take.
        assertEquals("four shots a volley", 4, Emulator.count(52) + Emulator.count(53) + Emulator.count(54) + Emulator.count(55));
        take(97);
        assertEquals("double wire", 2, Emulator.state(25));
        take(98);
        assertEquals(98, Emulator.state(23));
        Emulator.waitFor("the vulcan shots to leave", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(24) == 0;
            }
        });
        Emulator.fire();
        waitFor("the power wire to stick", 57, 1);
        take(100);
        assertEquals("shield", 1, Emulator.state(31));
        take(101);
        assertTrue("hourglass", Emulator.state(35) > 40);
        take(102);
        assertTrue("clock", ((Integer) Emulator.canvasField("freezeTimer")).intValue() > 40);
        int lives = Emulator.state(21);
        take(104);
        assertEquals("extra life", lives + 1, Emulator.state(21));
        int score = Emulator.score(11);
        take(105);
        assertEquals("fruit of level 1", score + 200, Emulator.score(11));
        Emulator.pauseGame();
        // The freeze timer is set high so the two balls spawned next stay put while the bomb item
        // is taken.
        Emulator.setCanvasField("freezeTimer", 100);
        Emulator.spawn(20, 100, 1);
        Emulator.spawn(150, 100, 3);
        // Each added ball brings its full count of pops, 31 for the first and 15 for the second.
        Emulator.setState(28, 31 + 15);
        Emulator.resumeGame();
        take(103);
        Emulator.waitFor("the bomb to split every ball down to the smallest", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                for (int t = 1; t <= 8; t++) {
                    if (Emulator.count(t) > 0) {
                        return false;
                    }
                }
                // A ball worth 31 pops ends as 16 smallest balls and one worth 15 as 8, hence 24
                // across types 9 and 10.
                return Emulator.count(9) + Emulator.count(10) == 24;
            }
        });
    }

    @Test
    public void theRopeBreaksAWholeRunAndItsLetterDropsItsItem() throws Exception {
        Emulator.toMenu();
        Emulator.play(1);
        Emulator.pauseGame();
        Emulator.clearSprites();
        // Moving the player to x 136 puts the upward shot under the breakable run.
        Emulator.sprite(0)[1] = 136;
        Emulator.resumeGame();
        Emulator.fire();
        waitFor("the hidden item", 59, 1);
        byte[] map = (byte[]) Emulator.get("GameCanvas", "tileMap");
        for (int c = 16; c <= 21; c++) {
            // The map is stored 30 cells to a row, so row 8, column c is at 8 * 30 + c; every cell
            // from 16 to 21 must read 32 once broken.
            assertEquals("cell " + c + " broken", 32, map[8 * 30 + c]);
        }
        for (int i = 1; i < 70; i++) {
            if (Emulator.sprite(i)[0] == 59) {
                // The item dropped from the run's letter, 41, must carry code 104, the extra life
                // that itemsTakeEffect checks.
                assertEquals("letter 41: extra life", 104, Emulator.sprite(i)[5]);
            }
        }
    }

    @Test
    public void theLadderLeadsUpToThePlatformAndDownAgain() throws Exception {
        Emulator.toMenu();
        Emulator.play(1);
        Emulator.pauseGame();
        Emulator.clearSprites();
        // Starting at x 30 on the floor at 152 puts the player by the ladder, and climbing must
        // align them to x 32.
        Emulator.sprite(0)[1] = 30;
        Emulator.sprite(0)[2] = 152;
        Emulator.resumeGame();
        Emulator.hold(Emulator.canvas.getKeyCode(Canvas.UP), 1500);
        Thread.sleep(300);
        assertEquals("aligned on the ladder", 32, Emulator.sprite(0)[1]);
        // The platform top is at 120 and the player stands 32 above it, so y ends at 88.
        assertEquals("standing on the platform", 120 - 32, Emulator.sprite(0)[2]);
        assertEquals(0, Emulator.state(27));
        Emulator.hold(Emulator.canvas.getKeyCode(Canvas.DOWN), 1500);
        Thread.sleep(300);
        // Holding DOWN must bring the player back to the floor height 152 they started from, with
        // state 27 at 0 again.
        assertEquals("back on the floor", 152, Emulator.sprite(0)[2]);
        assertEquals(0, Emulator.state(27));
    }
}
