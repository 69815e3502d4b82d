/*
 * Draws one animation frame by drawing each of its parts in array order, all shifted by the same
 * offset.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationFrame {

    FramePart[] parts;
    int duration;

    protected final void draw(Graphics graphics, int offsetX, int offsetY) {
        for (int i = 0; i < parts.length; i++) {
            parts[i].draw(graphics, offsetX, offsetY);
        }
    }

}
