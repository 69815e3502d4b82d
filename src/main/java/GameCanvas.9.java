import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's canvas: touch and key input, softkey drawing, record store access,
// resource tables and palette-swapped image loading.

final class GameCanvas extends Canvas implements Runnable {

    // shared graphics context
    private static Graphics g = null;
    // game font
    private static Font font;
    // raw byte data
    private static byte[] atlas;
    // state parameters
    static byte[] params = new byte[48];
    // bitmask of pressed keys
    static long[] pressedKeys = new long[1];
    // loaded images
    private static Image[] img = new Image[8];
    // game text
    private static String[] txt;
    // table of animation for characters
    private static short[][] jumpFrames;
    // table with shifts of enemies
    private static short[][] fX;
    // per-level values compared to find identical neighbouring levels
    private static byte[] level;
    // per-level parameters
    private static byte[][] difficulty;
    // palette index per level
    private static byte[] frameSet;
    // when set, the next press of key 5 is swallowed
    private boolean blockKey = false;
    // labels of softkeys
    private String btnLeft;
    private String btnRight;

    // handles a touch press: softkey areas and the option arrows
    protected final void pointerPressed(int x, int y) {
        // left softkey area
        if (x > 0 && x < 60 && y > this.getHeight() - 30 && y < this.getHeight()) {
            this.keyPressed(-6);
            return;
        }
        // right softkey area
        if (x > this.getWidth() - 60 && x < this.getWidth() && y > this.getHeight() - 30 && y < this.getHeight()) {
            this.keyPressed(-7);
            return;
        }
        // Option arrows are handled only when params[11] is 2. Otherwise touches outside the
        // softkeys do nothing.
        switch (params[11]) {
            case 2: {
                // previous option arrow
                if (x > params[0] && x < params[0] + 30 && y > params[1] + 144 && y < params[1] + 184) {
                    // Held keys are cleared before pressKey(9).
                    pressedKeys[0] = 0;
                    // params[13] selects the option: params[14] wraps over 0..7, otherwise
                    // params[16] wraps over 0..2.
                    if (params[13] == 0) {
                        if (params[14] > 0) {
                            params[14]--;
                        } else {
                            params[14] = 7;
                        }
                    } else if (--params[16] < 0) {
                        params[16] = 2;
                    }
                    this.pressKey(9);
                    return;
                }
                // next option arrow
                if (x > params[0] + 240 - 30 && x < params[0] + 240 && y > params[1] + 144 && y < params[1] + 184) {
                    pressedKeys[0] = 0;
                    if (params[13] == 0) {
                        if (params[14] < 7) {
                            params[14]++;
                        } else {
                            params[14] = 0;
                        }
                    } else if (++params[16] > 2) {
                        params[16] = 0;
                    }
                    this.pressKey(9);
                    return;
                }
            }
            default: {
                break;
            }
        }
    }

    // handles a touch release over the softkey areas
    protected final void pointerReleased(int x, int y) {
        // left softkey area
        if (x > 0 && x < 60 && y > this.getHeight() - 30 && y < this.getHeight()) {
            this.keyReleased(-6);
            return;
        }
        // right softkey area
        if (x > this.getWidth() - 60 && x < this.getWidth() && y > this.getHeight() - 30 && y < this.getHeight()) {
            this.keyReleased(-7);
            return;
        }
    }

    // press down the key
    public final void keyPressed(int key) {
        // swallow one press of key 5 while blocked
        if (this.blockKey && key == KEY_NUM5) {
            this.blockKey = false;
            return;
        }
        // Softkey flags come from the raw code because it is replaced by the game action below.
        if (key == -6) {
            params[2] = 1;
        }
        if (key == -7) {
            params[3] = 1;
        }
        if (key < 0) {
            key = this.getGameAction(key);
        }
        // The sign bit is tested so negative codes left after mapping are dropped rather than
        // shifted.
        if ((key & 0x80000000) != 0) {
            return;
        }
        // bit mask of pressed keys
        pressedKeys[0] |= 1L << key;
    }

    // release the key
    public final void keyReleased(int key) {
        if (key < 0) {
            key = this.getGameAction(key);
        }
        if ((key & 0x80000000) != 0) {
            return;
        }
        // bit mask of pressed keys
        pressedKeys[0] &= ~(1L << key);
    }

    // draws the left and right softkey labels on a black bar
    private void drawSoftKeys(Graphics g, String l, String r) {
        // The clip is widened to the full screen so the bar can be drawn below the game area. The
        // last line restores the 240x240 clip.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, this.getHeight() - params[6], this.getWidth(), params[6]);
        g.setColor(16777215);
        if (l != null) {
            g.drawString(l, 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (r != null) {
            g.drawString(r, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setClip(params[0], params[1], 240, 240);
    }

    // sets the softkey labels and resets key state
    private void setSoftKeyLabels(String l, String r) {
        btnLeft = l;
        btnRight = r;
        // Keys and softkey flags are cleared so a press held across the label change is not
        // carried over.
        pressedKeys[0] = 0;
        params[2] = 0;
        params[3] = 0;
        params[10] = 5;
    }

    // writing to the end of the record store
    private static void appendRecord(RecordStore rs, int i) {
        try {
            String str = Integer.toString(i);
            str.length();
            // Records hold the number as decimal text, which loadRecord parses back.
            byte[] data = str.getBytes();
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    // writing to the record
    private static void saveRecord(int num, int id) {
        try {
            // The store is not created here, so it and record num must already exist. Failures are
            // ignored.
            RecordStore rs = RecordStore.openRecordStore("superpang", false);
            String str = Integer.toString(id);
            str.length();
            byte[] data = str.getBytes();
            rs.setRecord(num, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return;
    }

    // reading the record
    private static int loadRecord(int num) {
        // Returns 0 if the store or record is missing or the text is not a number.
        int id = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("superpang", false);
            byte[] data = rs.getRecord(num);
            String str = new String(data);
            id = Integer.parseInt(str);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return id;
    }

    // load the input data
    private static void loadResources() {
        // Any failure is swallowed, leaving later tables null or partly filled.
        try {
            // Load the text data
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/txt.bin"));
            String str = is.readUTF();
            txt = splitTextLines(font, str, 200);
            is.close();
            System.gc();
            // Table of animation for characters
            is = new DataInputStream("a".getClass().getResourceAsStream("/jmp.dat"));
            int i = is.readByte();
            jumpFrames = new short[i][1];
            for (int j = 0; j < i; j++) {
                int size = is.readByte();
                // Rows 1..8 hold twice the stored frames. The second half mirrors the first, so
                // stored a,b,c become a,b,c,c,b,a.
                if (j > 0 && j <= 8) {
                    jumpFrames[j] = new short[size << 1];
                } else {
                    jumpFrames[j] = new short[size];
                }
                for (int k = 0; k < size; k++) {
                    // Stored values are doubled on load. The enemy shifts below are doubled the
                    // same way.
                    jumpFrames[j][k] = (short) (is.readByte() << 1);
                }
                if (j > 0 && j <= 8) {
                    for (int k = 0; k < size; k++) {
                        jumpFrames[j][size + k] = jumpFrames[j][size - k - 1];
                    }
                }
            }
            is.close();
            // Table with shifts of enemies
            is = new DataInputStream("a".getClass().getResourceAsStream("/e_pos.dat"));
            fX = new short[i = is.readByte()][2];
            for (int j = 0; j < i; j++) {
                for (int k = 0; k < 2; k++) {
                    fX[j][k] = (short) (is.readByte() << 1);
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    // loads a PNG image and optionally swaps colors in its palette
    private int loadImage(int imageId, int num, int world) {
        try {
            System.gc();
            int indx = -1,
              offset = 16;
            // Pick which palette variant to apply (-1 keeps the original)
            if (params[14] == 1) {
                if (world == 0) {
                    indx = 2;
                } else if (world == 1) {
                    indx = -1;
                } else if (world == 2) {
                    indx = -1;
                } else if (world == 3) {
                    indx = -1;
                }
            } else if (world == 1) {
                indx = frameSet[params[17]];
            } else if (params[17] == 0 || params[17] == 17) {
                indx = 1;
            } else if (params[17] == 16) {
                indx = 0;
            } else {
                indx = -1;
                // count identical levels among the two preceding ones
                for (int j = 1; j <= 2; j++) {
                    // Level 0 is never compared. indx ends at -1 (original palette) with no
                    // identical neighbour, 0 with one and 1 with two.
                    if (params[17] - j > 0 && level[params[17]] == level[params[17] - j]) {
                        indx++;
                    }
                }
            }
            //#################################################################################
            // Read the PNG resource into memory
            //#################################################################################
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1);
            DataInputStream dis;
            if (imageId == 7) {
                dis = new DataInputStream("a".getClass().getResourceAsStream("/m" + num + ".png"));
            } else {
                dis = new DataInputStream("a".getClass().getResourceAsStream("/" + (num) + ".png"));
            }
            for (int c; (c = dis.read()) != -1;) {
                bos.write(c);
            }
            dis.close();
            byte[] bff = bos.toByteArray();
            bos.reset();
            // Walk the PNG chunks to find the PLTE chunk
            for (int j = 8;;) {
                // chunk length
                int lPLTE = ((bff[j] << 24) | (bff[j + 1] << 16) | ((bff[j + 2] & 0xFF) << 8) | (bff[j + 3] & 0xFF));
                j += 4;
                // check for "PLTE" chunk type
                if ((bff[j] & 0xFF) == 0x50 && (bff[j + 1] & 0xFF) == 0x4C && (bff[j + 2] & 0xFF) == 0x54
                  && (bff[j + 3] & 0xFF) == 0x45) {
                    // Amount of colors in the original image
                    int cl = (((bff[j - 2] & 0xFF) << 8) | (bff[j - 1] & 0xFF)) / 3;
                    // Holds the 4 type bytes plus 3 bytes per color. A chunk length of 48 gives cl
                    // 16 and a 52-byte buffer.
                    bos = new ByteArrayOutputStream(cl * 3 + 4);
                    bos.write("PLTE".getBytes());
                    for (int i = 0; i < cl * 3; i++) {
                        bos.write(bff[j + 4 + i]);
                    }
                    byte[] palette = bos.toByteArray();
                    bos.reset();
                    //#################################################################################
                    // Read data for color palette
                    //#################################################################################
                    if (indx >= 0) {
                        dis = new DataInputStream("a".getClass().getResourceAsStream("/" + world + ".pld"));
                        // skip to the selected color set
                        if (imageId == 7) {
                            // Each color set is 16 entries of 3 bytes, so 48 bytes per set.
                            dis.skipBytes(indx * 48);
                            for (int i = 0; i < 16; i++) {
                                byte r = dis.readByte();
                                byte g = dis.readByte();
                                byte b = dis.readByte();
                                // an all-zero entry keeps the original color
                                if (r != 0 || g != 0 || b != 0) {
                                    palette[4 + i * 3] = (byte) (r);
                                    palette[4 + i * 3 + 1] = (byte) (g);
                                    palette[4 + i * 3 + 2] = (byte) (b);
                                }
                            }
                        } else {
                            // imageId 3, 4 and 5 have 3, 27 and 9 entries per set. Every other
                            // imageId keeps 16.
                            if (imageId == 3) {
                                offset = 3;
                            } else if (imageId == 4) {
                                offset = 27;
                            } else if (imageId == 5) {
                                offset = 9;
                            }
                            // Operator precedence makes this (offset * indx) << 2: each set holds
                            // offset entries of 4 bytes (index, r, g, b). With imageId 4 (27
                            // entries) and indx 2, 216 bytes are skipped.
                            dis.skipBytes(offset * indx << 2);
                            // Entries name their own palette index, so only those colors change.
                            for (int i = 0; i < offset; i++) {
                                byte index = dis.readByte();
                                byte r = dis.readByte();
                                byte g = dis.readByte();
                                byte b = dis.readByte();
                                // an all-zero entry keeps the original color
                                if (r != 0 || g != 0 || b != 0) {
                                    palette[4 + index * 3] = (byte) (r);
                                    palette[4 + index * 3 + 1] = (byte) (g);
                                    palette[4 + index * 3 + 2] = (byte) (b);
                                }
                            }
                        }
                        dis.close();
                        dis = null;
                    }
                    //#################################################################################
                    // PLTE CRC update
                    //#################################################################################
                    palette = withCrc(palette, cl * 3 + 4);
                    if (indx >= 0) {
                        // PNG computes the CRC over chunk type and data but not the length. The
                        // rebuilt chunk keeps its size, so it overwrites type, data and CRC in
                        // place without moving later chunks.
                        System.arraycopy(palette, 0, bff, j, cl * 3 + 4 + 4);//+CRC
                    }
                    img[imageId] = Image.createImage(bff, 0, (bff).length);
                    System.gc();
                    break;
                } else {
                    // Skips the data, the 4 type bytes and the 4 CRC bytes to reach the next
                    // chunk's length field.
                    j += lPLTE + 4 + 4;// + CRC
                }
            }
            return 0;
        } catch (Exception e) {
        }
        return -1;
    }

    // returns a copy of the data with its CRC-32 appended
    private static byte[] withCrc(byte[] data, int lAddCrc) {
        // Standard CRC-32 (polynomial 0xEDB88320, all-ones start and final xor), written
        // big-endian as PNG expects. The result is a new array, and data is only read.
        byte[] Crc = new byte[4];
        long c;
        long[] crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            crcTable[n] = c;
        }
        byte[] b = new byte[4 + lAddCrc];
        System.arraycopy(data, 0, b, 0, lAddCrc);
        long crc = 0xffffffffL;
        for (int n = 0; n < lAddCrc; n++) {
            crc = crcTable[(int) ((crc ^ (b[n] & 0xFF)) & 0xFF)] ^ (crc >> 8);
        }
        crc = crc ^ 0xffffffffL;
        Crc[0] = (byte) ((crc >>> 24) & 0xFF);
        Crc[1] = (byte) ((crc >>> 16) & 0xFF);
        Crc[2] = (byte) ((crc >>> 8) & 0xFF);
        Crc[3] = (byte) (crc & 0xFF);
        System.arraycopy(Crc, 0, b, lAddCrc, Crc.length);
        return b;
    }
}
