import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the real MIDlet in MicroEmulator, headless, in this JVM (once per test class JVM), presses
 * keys on its canvas and reads the game's statics through the MIDlet's own class loader.
 */
final class Emulator {

    static MIDlet midlet;
    static Canvas canvas;

    static void start() throws Exception {
        start(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "SuperPangQVGA"});
    }

    /**
     * Starts with the file record store in a new temporary home: the memory store is emptied when
     * a MIDlet starts, the file store keeps its records for the next start.
     */
    static void startWithFileStore() throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        start(new String[] {"--resizableDevice", "240", "320", "SuperPangQVGA"});
    }

    private static synchronized void start(final String[] args) throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        t.setDaemon(true);
        t.start();
        waitStarted(null);
    }

    /** the addresses the MIDlet asked the platform to handle, as the emulator logged them */
    static final Vector requests = new Vector();

    static {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                String m = event.getMessage();
                if (m != null && m.indexOf("handle the following URL") >= 0) {
                    requests.addElement(m.substring(m.lastIndexOf(' ') + 1));
                }
            }
        });
    }

    /** waits until the game MIDlet has quit and the emulator runs another (its launcher) */
    static void waitQuit() throws Exception {
        final MIDlet game = midlet;
        waitFor("the MIDlet to quit", 10, new Condition() {
            public boolean holds() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        });
    }

    /** a new start of the MIDlet, as the emulator launches it: new class loader, new statics */
    static void restart() throws Exception {
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        MIDlet old = midlet;
        ((Common) f.get(null)).initMIDlet(true);
        waitStarted(old);
    }

    private static void waitStarted(MIDlet old) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("SuperPangQVGA")
                    && Display.getDisplay(m).getCurrent() instanceof Canvas) {
                midlet = m;
                canvas = (Canvas) Display.getDisplay(m).getCurrent();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** a static field of a game class, loaded by the MIDlet's class loader */
    static Object get(String className, String field) throws Exception {
        Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** an instance field of the canvas */
    static Object canvasField(String field) throws Exception {
        Field f = canvas.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static void setCanvasField(String field, int value) throws Exception {
        Field f = canvas.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(canvas, value);
    }

    static int state(int i) throws Exception {
        return Array.getByte(get("GameCanvas", "state"), i);
    }

    static void setState(int i, int v) throws Exception {
        Array.setByte(get("GameCanvas", "state"), i, (byte) v);
    }

    static int score(int i) throws Exception {
        return Array.getInt(get("GameCanvas", "scoreValues"), i);
    }

    static void setScore(int i, int v) throws Exception {
        Array.setInt(get("GameCanvas", "scoreValues"), i, v);
    }

    static short[] sprite(int slot) throws Exception {
        return (short[]) Array.get(get("GameCanvas", "sprites"), slot);
    }

    /** calls a method of the canvas (private ones too) */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    private static void key(String method, int code) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(method, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {new Integer(code)});
    }

    /**
     * A tap for the map, which keeps a held key: 180 ms, one frame and short of the two frames
     * after which it takes a held key again.
     */
    static void tap(int code) throws Exception {
        hold(code, 180);
        Thread.sleep(120);
    }

    /** presses a key code and releases it once a screen has taken the press (or after 2 s) */
    static void press(final int code) throws Exception {
        key("keyPressed", code);
        final int bit = code < 0 ? canvas.getGameAction(code) : code;
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            boolean taken = code == -6 ? state(2) == 0 : code == -7 ? state(3) == 0
                    : (((long[]) get("GameCanvas", "bitFlags"))[0] & (1L << bit)) == 0;
            if (taken) {
                break;
            }
            Thread.sleep(20);
        }
        key("keyReleased", code);
        Thread.sleep(120);
    }

    /** holds a key down for the given time, as a player walking or climbing does */
    static void hold(int code, int millis) throws Exception {
        key("keyPressed", code);
        Thread.sleep(millis);
        key("keyReleased", code);
    }

    /** presses the key of a game action (Canvas.LEFT, FIRE, ...) */
    static void action(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    static void softLeft() throws Exception {
        press(-6);
    }

    static void softRight() throws Exception {
        press(-7);
    }

    static void touch(int x, int y) throws Exception {
        Method m = Canvas.class.getDeclaredMethod("pointerPressed", new Class[] {int.class, int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {new Integer(x), new Integer(y)});
        Thread.sleep(150);
        m = Canvas.class.getDeclaredMethod("pointerReleased", new Class[] {int.class, int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {new Integer(x), new Integer(y)});
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** polls until the condition holds, failing after the given seconds */
    static void waitFor(String what, int seconds, Condition c) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** waits until state[11] shows the screen */
    static void waitScreen(final int screen, int seconds) throws Exception {
        waitFor("screen " + screen, seconds, new Condition() {
            public boolean holds() throws Exception {
                return state(11) == screen;
            }
        });
    }

    /**
     * Goes to the travel map: from the menu by 旅行模式, from a level by 选项 / 返回地图 / 是 (a
     * hot-blood level's 返回主菜单 leads to the main menu instead).
     */
    static void toMap() throws Exception {
        waitFor("a menu, the map or a level in play", 30, new Condition() {
            public boolean holds() throws Exception {
                return state(11) == 2 && state(12) == 1 || state(11) == 6 && state(12) == 1
                        || state(11) == 7 && state(13) == 3 && state(41) == 0 && state(42) == 0;
            }
        });
        final boolean hotBlood = state(11) == 7 && state(14) == 1;
        if (state(11) == 7) {
            if (state(19) == 0) {
                softLeft();
            }
            setState(16, 3);
            action(Canvas.FIRE);
            action(Canvas.UP);
            action(Canvas.FIRE);
        } else if (state(11) == 2) {
            setState(14, 0);
            action(Canvas.FIRE);
        }
        waitFor(hotBlood ? "the main menu" : "the map", 30, new Condition() {
            public boolean holds() throws Exception {
                return hotBlood ? state(11) == 2 && state(12) == 1 : state(11) == 6 && state(12) == 1 && state(13) == 0;
            }
        });
    }

    /** selects a level on the map (the cursor set to it) and waits until it plays */
    static void play(int level) throws Exception {
        toMap();
        if (state(18) < level) {
            setState(18, level);
        }
        setState(17, level);
        setState(21, -1);
        action(Canvas.FIRE);
        waitPlaying();
    }

    static void waitPlaying() throws Exception {
        waitFor("the level to play", 30, new Condition() {
            public boolean holds() throws Exception {
                return state(11) == 7 && state(13) == 3 && state(41) == 0;
            }
        });
    }

    /**
     * Back to the main menu as a player gets there: a hot-blood clear screen goes on with fire, a
     * level leaves by 选项 / 返回..., the map by its 返回主菜单?.
     */
    static void toMainMenu() throws Exception {
        waitFor("a menu, the map, a level in play or a clear screen", 30, new Condition() {
            public boolean holds() throws Exception {
                return state(11) == 2 && state(12) == 1 || state(11) == 6 && state(12) == 1
                        || state(11) == 7 && (state(13) == 3 && state(41) == 0 && state(42) == 0
                        || state(13) == 6 && state(15) >= 20);
            }
        });
        if (state(11) == 7 && state(13) == 6) {
            action(Canvas.FIRE);
            waitPlaying();
        }
        if (state(11) == 7) {
            toMap();
        }
        if (state(11) == 6) {
            softRight();
            action(Canvas.UP);
            action(Canvas.FIRE);
        }
        waitMenu();
    }

    /** starts hot-blood mode from the main menu and waits until it plays */
    static void hotBlood() throws Exception {
        toMainMenu();
        setState(14, 1);
        action(Canvas.FIRE);
        waitPlaying();
    }

    /** places the player at x and one ball, frozen by the clock, in the path of its rope */
    static void ballOverPlayer(int playerX, int ballX, int ballY, int type, int total) throws Exception {
        pauseGame();
        clearSprites();
        sprite(0)[1] = (short) playerX;
        sprite(0)[2] = 152;
        spawn(ballX, ballY, type);
        setState(28, total);
        setCanvasField("freezeTimer", 40);
        resumeGame();
    }

    static void fire() throws Exception {
        hold(fireCode(), 150);
    }

    /** opens the in-game options: the sprites stand still while they are up */
    static void pauseGame() throws Exception {
        softLeft();
        waitFor("the options", 5, new Condition() {
            public boolean holds() throws Exception {
                return state(19) == 1;
            }
        });
    }

    /** 继续: closes the options */
    static void resumeGame() throws Exception {
        softRight();
        waitFor("play to go on", 5, new Condition() {
            public boolean holds() throws Exception {
                return state(19) == 0;
            }
        });
    }

    /** removes every sprite but the player */
    static void clearSprites() throws Exception {
        for (int i = 1; i < 70; i++) {
            sprite(i)[0] = 0;
        }
        setState(24, 0);
    }

    /** spawns a sprite through the game's spawnEntity; returns its slot */
    static int spawn(int x, int y, int type) throws Exception {
        return ((Integer) call("spawnEntity", new Class[] {int.class, int.class, int.class},
                new Object[] {new Integer(x), new Integer(y), new Integer(type)})).intValue();
    }

    /** the number of live sprites of a type */
    static int count(int type) throws Exception {
        int n = 0;
        for (int i = 1; i < 70; i++) {
            if (sprite(i)[0] == type) {
                n++;
            }
        }
        return n;
    }

    static int fireCode() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    /**
     * Starts the game and goes through the logo, with music on, to the main menu; a game that is
     * already past its logo is left where it is (the tests of one class share their MIDlet).
     */
    static void toMenu() throws Exception {
        if (midlet != null && state(11) != -1) {
            return;
        }
        start();
        waitFor("the music choice on the logo", 20, new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) canvasField("phase")).intValue() == 1 || state(11) != -1;
            }
        });
        if (state(11) == -1) {
            softLeft();
        }
        waitMenu();
    }

    /** waits until the main menu has run its first frame (labels set, menu track started) */
    static void waitMenu() throws Exception {
        waitFor("the main menu", 20, new Condition() {
            public boolean holds() throws Exception {
                return state(11) == 2 && state(12) == 1;
            }
        });
    }
}
