import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: 确定退出游戏? 否 goes back; 是 shows the exit picture, whose 确定 requests the address and quits. */
public class ExitTest {

    @Test
    public void confirmThenExitScreenQuits() throws Exception {
        Emulator.toMenu();
        // from the submenu of a saved hot-blood run too, 否 goes back to the menu
        Emulator.setState(20, 1);
        Emulator.setState(14, 1);
        Emulator.action(Canvas.FIRE);
        Emulator.waitFor("the submenu", 5, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state(13) == 1;
            }
        });
        Emulator.softRight();
        Emulator.waitScreen(102, 5);
        Emulator.softLeft();
        Emulator.waitMenu();
        Emulator.softRight();
        Emulator.waitScreen(102, 5);
        Emulator.softLeft();
        Emulator.waitMenu();
        Emulator.softRight();
        Emulator.waitScreen(102, 5);
        Emulator.softRight();
        Emulator.waitScreen(103, 5);
        assertNotNull("imgAct/last.png", Emulator.canvasField("exitImage"));
        Emulator.softLeft();
        Emulator.waitQuit();
        Emulator.waitFor("the platform request", 5, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.requests.size() > 0;
            }
        });
        assertEquals("http://publisher.example/", Emulator.requests.elementAt(0));
    }
}
