/*
 * Starts the game as a MIDlet: it shows the canvas and runs it on its own thread, and each
 * startApp clears the screen to black and sets entries in the canvas's shared state arrays.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SuperPangQVGA extends MIDlet {

    private GameCanvas gameCanvas = new GameCanvas(this);

    public SuperPangQVGA() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        (new Thread(gameCanvas)).start();
    }

    protected final void startApp() {
        if (GameCanvas.screenGraphics != null) {
            GameCanvas.screenGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
            GameCanvas.screenGraphics.setColor(0);
            // Also fills, in black, a 240 by 240 square placed at the coordinates held in the
            // first two state entries.
            GameCanvas.screenGraphics.fillRect(GameCanvas.state[0], GameCanvas.state[1], 240, 240);
        }
        GameCanvas.bitFlags[0] = 0L;
        GameCanvas.state[4] = 1;
        GameCanvas.state[47] = 1;
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean flag) {
    }

    /**
     * Requests garbage collection, then tells the application manager that the MIDlet has ended.
     */
    final void quit() {
        System.gc();
        notifyDestroyed();
    }

}
