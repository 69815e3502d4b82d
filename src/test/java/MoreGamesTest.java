import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: 更多游戏 hands the address to the platform and the MIDlet quits once it is accepted. */
public class MoreGamesTest {

    @Test
    public void requestsTheAddressAndQuits() throws Exception {
        Emulator.toMenu();
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.FIRE);
        Emulator.waitQuit();
        Emulator.waitFor("the platform request", 5, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.requests.size() > 0;
            }
        });
        assertEquals("http://publisher.example/", Emulator.requests.elementAt(0));
    }
}
