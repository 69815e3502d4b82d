/*
 * Plays a list of timed frames: the first call to play starts it, and each later call moves to the
 * next frame once the current frame's duration has passed. Draw always shows whichever frame is
 * current.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationSequence {

    protected AnimationFrame[] frames;
    private int frameIndex;
    public boolean playing = false;
    private int repeatsLeft = 0;
    private long lastFrameTime;

    protected final synchronized void play(int repeatCount) {
        if (!playing) {
            // A count of zero never starts playback; a negative count keeps looping, since
            // decrementing it never reaches zero.
            if (repeatCount == 0) {
                return;
            }
            repeatsLeft = repeatCount;
            playing = true;
            frameIndex = 0;
            lastFrameTime = System.currentTimeMillis();
            return;
        }
        if (System.currentTimeMillis() - lastFrameTime >= frames[frameIndex].duration) {
            lastFrameTime = System.currentTimeMillis();
            // The test uses the index before the increment: with 3 frames, index 2 passes the
            // test, one repeat is used, and the index wraps to 0.
            if (frameIndex++ >= frames.length - 1) {
                repeatsLeft--;
                if (repeatsLeft == 0) {
                    // Steps back from the past-the-end index so the last frame stays drawable
                    // after playback stops.
                    frameIndex--;
                    playing = false;
                    return;
                }
                frameIndex = 0;
            }
        }
    }

    protected final void draw(Graphics graphics, int offsetX, int offsetY) {
        frames[frameIndex].draw(graphics, offsetX, offsetY);
    }

}
