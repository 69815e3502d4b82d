/*
 * Loads an animation set from a binary resource: first a table of source rectangles with image
 * names, then sequences of frames built from positioned parts. While parsing, each part gets a
 * reference back to this set and its image from a cache shared by all sets. After loading, callers
 * pick a sequence by index to advance it, draw its current frame or ask whether it has stopped.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSet {

    private String resourcePath;
    long[] frameData;
    /**
     * Shared by every set and keyed by image name, so an image used by several sets or parts is
     * created once.
     */
    public static Hashtable imageCache = new Hashtable();
    private AnimationSequence sequences[];

    /**
     * A read error stops parsing where it happened, leaving later arrays unfilled or null, and is
     * only printed.
     */
    public AnimationSet(String resourcePath) {
        this.resourcePath = resourcePath;
        // The suffix is added only when ".bin" appears nowhere in the path, so "walk" becomes
        // "walk.bin" and "walk.bin" stays unchanged.
        if (this.resourcePath.indexOf(".bin") == -1) {
            this.resourcePath = this.resourcePath + ".bin";
        }
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath));
            // The header is an unsigned byte count, so there are at most 255 rectangle entries,
            // each a packed long followed by an int-length UTF-8 image name.
            int frameCount = dataInputStream.readUnsignedByte();
            frameData = new long[frameCount];
            String[] imageNames = new String[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameData[i] = dataInputStream.readLong();
                byte[] nameBytes = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(nameBytes);
                imageNames[i] = new String(nameBytes, "UTF-8");
            }
            int sequenceCount = dataInputStream.readUnsignedByte();
            sequences = new AnimationSequence[sequenceCount];
            for (int seqIdx = 0; seqIdx < sequenceCount; seqIdx++) {
                sequences[seqIdx] = new AnimationSequence();
                int partCount = dataInputStream.readUnsignedByte();
                sequences[seqIdx].frames = new AnimationFrame[partCount];
                for (int frameIdx = 0; frameIdx < partCount; frameIdx++) {
                    sequences[seqIdx].frames[frameIdx] = new AnimationFrame();
                    // Duration in milliseconds, read as a signed short and compared with elapsed
                    // wall-clock time in AnimationSequence.
                    sequences[seqIdx].frames[frameIdx].duration = dataInputStream.readShort();
                    // This long is read only to move past it; its value is not kept.
                    dataInputStream.readLong();
                    int elemCount = dataInputStream.readUnsignedByte();
                    sequences[seqIdx].frames[frameIdx].parts = new FramePart[elemCount];
                    for (int elemIdx = 0; elemIdx < elemCount; elemIdx++) {
                        // One index selects both the image name here and the packed rectangle in
                        // frameData that FramePart reads when drawing.
                        int nameIndex = dataInputStream.readUnsignedByte();
                        sequences[seqIdx].frames[frameIdx].parts[elemIdx] = new FramePart();
                        sequences[seqIdx].frames[frameIdx].parts[elemIdx].index = nameIndex;
                        sequences[seqIdx].frames[frameIdx].parts[elemIdx].x = dataInputStream.readShort();
                        sequences[seqIdx].frames[frameIdx].parts[elemIdx].y = dataInputStream.readShort();
                        sequences[seqIdx].frames[frameIdx].parts[elemIdx].transform = dataInputStream.readByte();
                        sequences[seqIdx].frames[frameIdx].parts[elemIdx].sheet = this;
                        sequences[seqIdx].frames[frameIdx].parts[elemIdx].image = loadImage(imageNames[nameIndex]);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception closeEx) {
            }
        }
    }

    /**
     * A failed load is cached too, as null, so the same name is not retried.
     */
    private static Image loadImage(String name) {
        Image img = null;
        if (imageCache.containsKey(name)) {
            img = (Image) imageCache.get(name);
        } else {
            try {
                img = Image.createImage("/imgAct/" + name + ".png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            imageCache.put(name, img);
        }
        return img;
    }

    public final void advance(int sequenceIndex, int repeatCount) {
        // Out-of-range indexes are ignored here and in drawFrame, while isFinished reports them as
        // finished.
        if (sequenceIndex < 0 || sequenceIndex > sequences.length - 1) {
            return;
        }
        sequences[sequenceIndex].play(repeatCount);
    }

    public final void drawFrame(int sequenceIndex, Graphics graphics, int offsetX, int offsetY) {
        if (sequenceIndex < 0 || sequenceIndex > sequences.length - 1) {
            return;
        }
        sequences[sequenceIndex].draw(graphics, offsetX, offsetY);
    }

    public final boolean isFinished(int sequenceIndex) {
        if (sequenceIndex < 0 || sequenceIndex > sequences.length - 1) {
            return true;
        }
        AnimationSequence sequence = sequences[sequenceIndex];
        return !sequence.playing;
    }

}
