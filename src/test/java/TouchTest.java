import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: the bottom corners act as the soft keys, the arrows beside the menu entry cycle it. */
public class TouchTest {

    @Test
    public void cornersAreSoftKeysAndMenuArrowsCycle() throws Exception {
        Emulator.toMenu();
        Emulator.touch(230, 200);
        assertEquals(1, Emulator.state(14));
        Emulator.touch(10, 200);
        Emulator.touch(10, 200);
        assertEquals("wraps to the last entry", 7, Emulator.state(14));
        Emulator.touch(235, 315);
        Emulator.waitScreen(102, 5);
        Emulator.touch(5, 315);
        Emulator.waitMenu();
        assertEquals(7, Emulator.state(14));
    }
}
