/*
 * Draws one positioned piece of a frame by cutting a rectangle out of its image and placing it
 * relative to the given offset. The rectangle comes from the owning set's packed frameData entry,
 * and the clip is narrowed to the piece during drawing and then restored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FramePart {

    AnimationSet sheet;
    int index;
    int x;
    int y;
    int transform;
    Image image;

    protected final void draw(Graphics graphics, int offsetX, int offsetY) {
        // Each frame entry packs source x, source y, width and height as 16-bit values
        short srcX = (short) ((sheet.frameData[index] & 0xFFFF000000000000L) >> 48);
        short srcY = (short) ((sheet.frameData[index] & 0x0000FFFF00000000L) >> 32);
        short width = (short) ((sheet.frameData[index] & 0x00000000FFFF0000L) >> 16);
        short height = (short) (sheet.frameData[index] & 0x000000000000FFFFL);
        int drawX = offsetX + x;
        int drawY = offsetY + y;
        int regionTransform = transform;
        // Values above 7 fall outside the Sprite transform range and are drawn without any
        // transform.
        if (regionTransform > 7) {
            regionTransform = 0;
        }
        // The caller's clip is saved so it can be restored once the region has been drawn.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Transforms from 4 upward swap the region's width and height
        if (regionTransform < 4) {
            graphics.setClip(drawX, drawY, width, height);
        } else {
            graphics.setClip(drawX, drawY, height, width);
        }
        graphics.drawRegion(image, srcX, srcY, width, height, regionTransform, drawX, drawY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
