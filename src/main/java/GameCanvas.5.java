import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas runs the game screen from static arrays. Sprite slot 0 is the player and slots 1..69
 * are entities. The play area is 240×240 px at (state[0], state[1]): an 8-px strip, then 192 px of
 * tile map, then the HUD.
 */
final class GameCanvas extends Canvas implements Runnable {

    /**
     * This is the tile size in pixels. A 30 × 24 map covers 240 × 192 px, and tileMap holds those
     * 720 tiles plus 5 tail bytes.
     */
    private static final int TILE = 8;

    private static final int MAP_WIDTH_TILES = 30;
    private static final int MAP_HEIGHT_TILES = 24;

    private static SuperPangQVGA midlet;
    static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    private static Font font;
    private static short[][] sprites = new short[70][7];
    private static byte[][] spriteTable;
    private static byte[] byteBuffer;
    private static byte[] tileMap;
    private static byte[] bonusData;
    /**
     * All game state is stored as bytes, so every counter kept here must stay within −128..127.
     */
    static byte[] state = new byte[48];
    private static int[] scoreValues = new int[22];
    /**
     * This holds one bit per key code n, tested with isFlagSet(n). Handlers clear it so that one
     * press acts once.
     */
    static long[] bitFlags = new long[1];
    private static Image[] images = new Image[8];
    private static StringBuffer textBuffer = new StringBuffer();
    private int extraScore = 0;
    private static String[] messages;
    private static short[][] animFrames;
    private static short[][] ePos;
    private static byte[] levelIndex;
    private static byte[] bobOffsets;
    private static byte[][] enemyCounts;

    /**
     * Draws and advances one frame. Level loading runs in phases state[12] = 0..3, one per call,
     * each returning before the next. A failure sets state[12] back to 0, restarting the load. Any
     * exception skips the rest of the frame.
     */
    private void drawGame(Graphics g) {
        try {
            // level loading is spread over several frames
            if (state[12] == 0) {
                state[12] = 1;
                if (state[14] == 0 && state[17] == 39) {
                    state[13] = 2;
                } else {
                    state[13] = 1;
                }
                g.setColor(0x000000);
                g.fillRect(state[0], state[1], 240, 240);
                if (state[14] == 0) {
                    drawText(g, state[0] + 66, state[1] + 80, "旅行模式");
                } else {
                    if (state[44] == 0) {
                        drawText(g, state[0] + 60, state[1] + 80, "热血模式");
                    } else {
                        drawText(g, state[0] + 54, state[1] + 80, "奖励关");
                    }
                }
                if (state[44] == 0) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("第");
                    textBuffer.append(state[17] + 1);
                    textBuffer.append("关");
                    drawLabel(g, state[0] + 120, state[1] + 144, textBuffer.toString(), 17, 0xf47c04);
                }
                setSoftKeyLabels("", "");
                stopSound();
                return;
            }
            if (state[12] == 1) {
                state[12] = 2;
                try {
                    // Dropping the old images before System.gc() lets their memory be reclaimed
                    // before the new images load.
                    images[3] = null;
                    images[7] = null;
                    images[4] = null;
                    images[5] = null;
                    System.gc();
                    int i = 0;
                    i += loadImage(4, 4, 2);
                    i += loadImage(5, 5, 3);
                    i += loadImage(3, 3, 0);
                    // In mode 1 the image index drops by one every ten levels, using the displayed
                    // level state[17] + 1. For example, state[17] = 0 gives 15 − 0 − 1 = 14,
                    // state[17] = 9 gives 13, and state[17] = 98 gives 15 − 9 − 1 = 5.
                    i += loadImage(7, state[14] == 0 ? levelIndex[state[17]] : (15 - (state[17] + 1) / 10 - 1), 1);
                    // A nonzero sum means a load failed, so loading restarts from phase 0 on the
                    // next frame.
                    if (i != 0) {
                        state[12] = 0;
                    }
                    System.gc();
                } catch (Exception e) {
                    state[12] = 0;
                }
                System.gc();
                return;
            }
            if (state[12] == 2) {
                state[12] = 3;
                try {
                    System.gc();
                    if (state[14] == 0) {
                        // Each "/stN.m" file holds four level records of 725 bytes: 720 tile bytes
                        // plus 5 tail bytes. N is state[17] / 4 + 1. For example, state[17] = 6
                        // opens "/st2.m" and skips 725 × 2 = 1450 bytes to reach the third record.
                        DataInputStream myData = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer().append("/st").append((state[17] / 4) + 1).append(".m").toString()));
                        myData.skipBytes(725 * (state[17] % 4));
                        System.gc();
                        for (int j = 0; j < 720; j++) {
                            tileMap[j] = myData.readByte();
                        }
                        // The tail bytes, including the start position at tileMap[720] and [721],
                        // are read only while bonusData is null. Line 559 clears bonusData once a
                        // level is left for good. On a retry of the same level, bonusData is kept,
                        // so tileMap[720..724] keep the values from the first load.
                        if (bonusData == null) {
                            for (int j = 0; j < 5; j++) {
                                tileMap[j + 720] = myData.readByte();
                            }
                            spriteTable[0][7] = 0;
                            spriteTable[0][8] = 0;
                        }
                        myData.close();
                    } else {
                        for (int row = 0; row < MAP_HEIGHT_TILES; row++) {
                            for (int col = 0; col < MAP_WIDTH_TILES; col++) {
                                int tile;
                                if (row == 0 || row == (MAP_HEIGHT_TILES - 1)) {
                                    tile = 22;
                                } else {
                                    tile = (state[44] == 1) ? 26 : 32;
                                }
                                tileMap[(row * MAP_WIDTH_TILES) + col] = (byte) tile;
                            }
                        }
                        tileMap[720] = 52;
                        tileMap[721] = 76;
                    }
                    System.gc();
                    renderMap(3);
                    // Clears every entity slot. Slot 0 keeps the player.
                    for (int j = 1; j < 70; j++) {
                        sprites[j][0] = 0;
                    }
                    state[28] = 0;
                    if (state[14] == 1) {
                        if (state[44] == 1) {
                            // The three bonus balls sit at x = 32, 96, 160 with rewards 0, 50 and
                            // 100. These are shown ×100 at line 411 as nothing, 5000 and 10000.
                            // The swap loop below works on slots 1..3, so it relies on spawnEntity
                            // having placed the balls there after the clear at line 130.
                            for (int k = 0; k < 3; k++) {
                                int j = spawnEntity(32 + (k * 64), 48, 1);
                                sprites[j][6] = (short) (k * 50);
                            }
                            // shuffle the rewards behind the three balls
                            for (int k = 1; k <= 3; k++) {
                                for (int j = 1; j <= 3; j++) {
                                    if (k != j && randomInt(2) == 0) {
                                        short swap = sprites[k][6];
                                        sprites[k][6] = sprites[j][6];
                                        sprites[j][6] = swap;
                                    }
                                }
                            }
                        }
                        for (int j = 0; j < 6; j++) {
                            enemyCounts[0][j] = 0;
                        }
                        return;
                    }
                    int j;
                    int p = 69;
                    DataInputStream myData2 = new DataInputStream("a".getClass().getResourceAsStream("/e.eb"));
                    // Each "/e.eb" record is four bytes: type, level, x, y. The record's x and y
                    // are stored halved and doubled on load. Matching records fill sprite slots
                    // downward from 69, leaving the low slots for entities spawned during play.
                    while ((j = myData2.read()) >= 0) {
                        // the record's level, x and y are read into the player slot
                        for (int k = 1; k <= 3; k++) {
                            sprites[0][k] = (short) myData2.read();
                        }
                        if (sprites[0][1] == state[17] + 1) {
                            sprites[p][0] = (short) j;
                            sprites[p][1] = (short) (sprites[0][2] << 1);
                            sprites[p][2] = (short) (sprites[0][3] << 1);
                            sprites[p][3] = 0;
                            sprites[p][4] = 0;
                            sprites[p][5] = 4;
                            sprites[p][6] = 0;
                            // state[28] sums a fixed weight per enemy: 31, 15, 7, 3 and 1 for
                            // widths 48, 32, 24, 16 and 8, which is 2^k − 1 for k = 5 down to 1.
                            // Types 17/18 add 19, and types 19/20 add 9. state[28] is a byte, so a
                            // total above 127 wraps negative.
                            if (j > 0 && j <= 50) {
                                if (j == 17 || j == 18) {
                                    state[28] += 19;
                                } else {
                                    if (j == 19 || j == 20) {
                                        state[28] += 9;
                                    } else {
                                        if (spriteTable[j][4] == 48) {
                                            state[28] += 31;
                                        } else if (spriteTable[j][4] == 32) {
                                            state[28] += 15;
                                        } else if (spriteTable[j][4] == 24) {
                                            state[28] += 7;
                                        } else if (spriteTable[j][4] == 16) {
                                            state[28] += 3;
                                        } else if (spriteTable[j][4] == 8) {
                                            state[28] += 1;
                                        }
                                    }
                                }
                                if (j > 0 && j <= 26) {
                                    sprites[p][5] = 1;
                                    sprites[p][4] = (short) ((animFrames[sprites[p][5]].length / 2) - 1);
                                    sprites[p][3] = sprites[p][2];
                                }
                            } else if (!(j < 72 || j > 84)) {
                                if ((j >= 73 && j <= 76) || j >= 83 && j <= 84) {
                                    sprites[p][5] = 8;
                                }
                                sprites[p][3] = sprites[0][3];
                                sprites[p][1] = ePos[j - 72][0];
                                sprites[p][2] = ePos[j - 72][1];
                            }
                            p--;
                        }
                    }
                    myData2.close();
                    System.gc();
                    // "/i.eb" is a stream of byte pairs. A pair whose first byte is 0 opens the
                    // block of the next level, counting from level 0. For the block matching
                    // state[17], the output is 3, that pair's second byte, and then every
                    // following pair up to the next 0 marker or end of file. All other pairs are
                    // skipped by the read below.
                    if (bonusData == null) {
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1);
                        DataInputStream myInput = new DataInputStream("a".getClass().getResourceAsStream("/i.eb"));
                        int level = 0;
                        int k;
                        while ((k = myInput.read()) != -1) {
                            if (k == 0) {
                                if (level == state[17]) {
                                    byteOut.write(3);
                                    byteOut.write(myInput.read());
                                    while ((k = myInput.read()) != 0 && k != -1) {
                                        byteOut.write(k);
                                        byteOut.write(myInput.read());
                                    }
                                    break;
                                }
                                level++;
                            }
                            // This consumes the second byte of a pair outside the wanted block, so
                            // the reader stays aligned on pair boundaries.
                            myInput.read();
                        }
                        bonusData = byteOut.toByteArray();
                        myInput.close();
                        byteOut.reset();
                    }
                    System.gc();
                    return;
                } catch (Exception e2) {
                    state[12] = 0;
                    return;
                }
            }
            if (state[12] == 3) {
                state[12] = 4;
                // Phase 3 resets the per-level state. state[4] = 1 forces a full HUD repaint on
                // the next draw.
                bitFlags[0] = 0L;
                state[15] = 0;
                spriteTable[0][1] = 34;
                // The tile bytes are signed, so a stored value above 127 doubles to a negative
                // number, and adding 256 folds it back. For example, a byte of -96 gives -192 and
                // then 64. The result is 2 × byte mod 256.
                sprites[0][1] = (short) (tileMap[720] << 1);
                sprites[0][2] = (short) (tileMap[721] << 1);
                if (sprites[0][1] < 0) {
                    sprites[0][1] += 256;
                }
                if (sprites[0][2] < 0) {
                    sprites[0][2] += 256;
                }
                sprites[0][6] = 0;
                state[22] = 0;
                state[23] = 0;
                state[24] = 0;
                if (state[14] == 0) {
                    state[25] = 1;
                } else {
                    state[25] = 2;
                }
                state[26] = 0;
                state[27] = 0;
                state[31] = 0;
                state[29] = 0;
                state[38] = 0;
                state[39] = 0;
                state[30] = 0;
                state[37] = 0;
                state[32] = 0;
                state[33] = 0;
                extraScore = 0;
                state[35] = 0;
                state[36] = 0;
                state[37] = 0;
                if (state[14] == 0) {
                    // Slot 0 is rewritten to 3. Slot 1 is taken as an unsigned value (0..255) and
                    // becomes the level timer in scoreValues[10]. Mode 1 always starts the timer
                    // at 100.
                    bonusData[0] = 3;
                    scoreValues[10] = bonusData[1];
                    if (scoreValues[10] < 0) {
                        scoreValues[10] += 256;
                    }
                } else {
                    scoreValues[10] = 100;
                }
                state[40] = 0;
                state[19] = 0;
                state[41] = 1;
                state[42] = 0;
                scoreValues[14] = scoreValues[12];
                // This snapshot keeps the HUD showing the level being played after line 1247 has
                // already advanced state[17].
                state[46] = state[17];
                state[4] = 1;
                setSoftKeyLabels("选项", "");
            }
            if (state[13] == 7) {
                state[12] = 0;
                if ((state[14] == 0 && state[17] >= 40) || (state[14] == 1 && state[17] >= 99)) {
                    state[13] = 8;
                    state[11] = 1;
                    return;
                }
                if (state[14] == 0) {
                    // Mode 0 leaves the level loop only when levelIndex changes between the
                    // finished level and the next one. Otherwise state[12] = 0 makes the next
                    // frame load the next level directly. This needs state[17] ≥ 1, which holds
                    // after the increment at line 1247.
                    if (levelIndex[state[17] - 1] != levelIndex[state[17]]) {
                        state[13] = 6;
                        state[11] = 1;
                    }
                    return;
                }
                if (state[44] == 0) {
                    // A bonus stage is inserted after state[17] reaches 19, 39, 59 or 79. Line
                    // 1246 does not advance state[17] during a bonus stage, so the level loaded
                    // after it uses the same state[17].
                    if (state[17] % 20 == 19 && state[17] >= 19 && state[17] <= 79) {
                        state[44] = 1;
                        return;
                    }
                } else {
                    state[44] = 0;
                }
                state[13] = 7;
                state[11] = 1;
                return;
            }
            if (state[13] == 8) {
                g.setClip(state[0], state[1], 240, 240);
                g.setColor(0x000000);
                g.fillRect(state[0], state[1], 240, 240);
                drawPanel(30, 12, 0, 16);
                drawClipped(4, 32, 32, 104, 120, state[15] < 20 ? 55 : 40);
                drawClipped(4, 16, 16, 12, 56, 104);
                g.setClip(state[0], state[1], 240, 240);
                drawLabel(g, state[0] + 12, state[1] + 32, "奖励", 0, 0xf47c04);
                drawLabel(g, state[0] + 12 + 156, state[1] + 32, "50000", 0, 0xffff00);
                drawLabel(g, state[0] + 12 + (state[7] + 4), state[1] + 32 + (state[6] + TILE), new StringBuffer().append(" X ").append(state[21]).toString(), 0, 0xffff00);
                int x = 156;
                // From state[21] = 9 the bonus has six digits ((9 + 1) × 10000 = 100000), so the
                // label moves left by one digit width to keep it right-aligned.
                if (state[21] >= 9) {
                    x -= font.stringWidth("0");
                }
                drawLabel(g, state[0] + 12 + x, state[1] + 32 + (state[6] + TILE), new StringBuffer().append(state[21] + 1).append("0000").toString(), 0, 0xffff00);
                drawLabel(g, state[0] + 12, state[1] + 32 + (state[6] + TILE << 1), "得分", 0, 0xf47c04);
                x = 144;
                // Scores below 100000 have at most five digits and shift right by one digit width.
                // Scores are capped at 999999 (line 502).
                if (scoreValues[11] < 100000) {
                    x += font.stringWidth("0");
                }
                drawLabel(g, state[0] + 12 + x, state[1] + 32 + (state[6] + TILE << 1), new StringBuffer().append("").append(scoreValues[11]).toString(), 0, 0xffff00);
                drawLabel(g, state[0] + 12 + 18, state[1] + 128 + 32, "恭喜", 0, 0xf47c04);
                drawLabel(g, state[0] + 12 + 54, state[1] + 128 + 56, "通关", 0, 0xf47c04);
                if (++state[15] > 40) {
                    state[13] = 7;
                }
                return;
            }
            // The background is drawn every frame. The HUD strips are repainted only when state[4]
            // is nonzero.
            g.drawImage(images[6], state[0], state[1] + 8, 20);
            if (state[4] != 0) {
                g.setColor(0x000000);
                g.fillRect(state[0], state[1], 240, 8);
                g.fillRect(state[0], state[1] + 192 + 8, 240, 40);
                if (state[44] == 0) {
                    if (state[14] == 0) {
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append("第");
                        textBuffer.append(state[46] + 1);
                        textBuffer.append("关");
                        drawLabel(g, state[0] + 144, state[1] + 192 + state[6] + TILE, textBuffer.toString(), 0, 0xf47c04);
                        drawLabel(g, state[0] + 156, state[1] + 192 + TILE, "时间:", 0, 0xf47c04);
                        if (state[23] != 0) {
                            drawClipped(4, 16, 16, 132, 200, state[23]);
                        }
                        g.setClip(state[0], state[1], 240, 240);
                    } else {
                        drawLabel(g, state[0] + 12, state[1] + 192 + state[6] + TILE, "高分", 0, 0xf47c04);
                        // Right-aligns to 7 digits. For example, 12345 is padded by two widths of
                        // "0".
                        int i = (7 - String.valueOf(scoreValues[14]).length()) * font.stringWidth("0");
                        drawLabel(g, state[0] + 36 + i, state[1] + 192 + state[6] + TILE, new StringBuffer().append("").append(scoreValues[14]).toString(), 0, 0xffff00);
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append("等级");
                        if (state[46] < 9) {
                            textBuffer.append(0);
                        }
                        textBuffer.append(state[46] + 1);
                        drawLabel(g, state[0] + 144, state[1] + 192 + TILE, textBuffer.toString(), 0, 0xf47c04);
                        drawStatusBar(1, 72, 16, 160, 192 + state[6] + TILE, 0, 32);
                        g.setClip(state[0], state[1], 240, 240);
                        // Fills the part of the 64-px bar beyond state[29] × 4, with state[29]
                        // clamped to 16. For example, 10 starts 40 px in and fills 24 px.
                        g.fillRect(state[0] + 160 + 2 + (((state[29] < 17) ? state[29] : 16) << 2), state[1] + 192 + state[6] + TILE + 2, 64 - ((state[29] < 17 ? state[29] : 16) * 4), 12);
                    }
                    int lives = state[21];
                    // state[21] reaches −1 on the last death (line 464), so the display clamps it
                    // to 0.
                    drawLabel(g, state[0] + 12, state[1] + 192 + TILE, new StringBuffer().append(" X ").append(lives < 0 ? 0 : lives).toString(), 0, 0xffff00);
                    drawClipped(4, 16, 16, 0, 200, 104);
                }
                g.setClip(state[0], state[1], 240, 240);
                state[4] = 0;
            }
            if (state[44] == 0) {
                int i = (7 - String.valueOf(scoreValues[11]).length()) * font.stringWidth("0");
                drawLabel(g, state[0] + 36 + i, state[1] + 192 + TILE, new StringBuffer().append("").append(scoreValues[11]).toString(), 0, 0xf47c04);
                if (state[14] == 0) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(scoreValues[10]);
                    // Zero-pads the timer to three digits, so 7 shows as "007".
                    while (textBuffer.length() < 3) {
                        textBuffer.insert(0, 0);
                    }
                    drawLabel(g, state[0] + 204, state[1] + 192 + TILE, textBuffer.toString(), 0, 0xf47c04);
                }
            } else {
                if (state[19] == 0) {
                    drawRedText(g, 32, 32, "奖励关");
                    g.setClip(state[0], state[1], 240, 240);
                    drawLabel(g, state[0] + 42, state[1] + 128, "选择一个球", 0, 0xf47c04);
                    for (int i = 1; i <= 3; i++) {
                        if (sprites[i][0] != 1) {
                            if (sprites[i][6] == 0) {
                                drawClipped(4, 16, 16, sprites[i][1] + TILE, sprites[i][2] + TILE + TILE, 0x68);
                            } else {
                                textBuffer.delete(0, textBuffer.length());
                                // The value is drawn as 8-px digit frames, where frame 3 plus the
                                // digit value gives the image, centred over the 32-px ball. For
                                // example, 5000 has four digits and starts at an offset of 0.
                                textBuffer.append(sprites[i][6] * 100);
                                int startX = sprites[i][1] + (32 - TILE * textBuffer.length()) / 2;
                                for (int digit = 0; digit < textBuffer.length(); digit++) {
                                    drawClipped(4, 16, 16, startX + (digit << 3), sprites[i][2] + TILE + TILE, 3 + textBuffer.charAt(digit) - 48);
                                }
                            }
                        } else {
                            drawClipped(4, 48, 48, sprites[i][1], sprites[i][2] + TILE, 0);
                        }
                    }
                }
            }
            // When the timer is at or below 20, the border rows flash between frames 22 and 23
            // with the parity of state[40]. Tile 690 is row 23, column 0. A value of 24 there
            // means the bottom row is not drawn.
            if (scoreValues[10] <= 20) {
                int lineFrame;
                if (state[40] % 2 == 0) {
                    lineFrame = 22;
                } else {
                    lineFrame = 23;
                }
                for (int i = 29; i >= 0; i--) {
                    drawClipped(3, 8, 8, i << 3, 8, lineFrame);
                    if (tileMap[690] != 24) {
                        drawClipped(3, 8, 8, i << 3, 192, lineFrame);
                    }
                }
                g.setClip(state[0], state[1], 240, 240);
            }
            if ((state[13] == 3 || state[13] == 5) && state[41] > 0) {
                if (state[41] < 3) {
                    g.setColor(0xffffff);
                    g.fillRect(state[0], state[1] + 8, 240, 8);
                    if (tileMap[690] != 24) {
                        g.fillRect(state[0], state[1] + 192 - 8 + 8, 240, 8);
                    }
                } else if (state[41] >= 3) {
                    for (int i = 29; i >= 0; i--) {
                        drawClipped(3, 8, 8, i << 3, 8, 23);
                        if (tileMap[690] != 24) {
                            drawClipped(3, 8, 8, i << 3, 192, 23);
                        }
                    }
                }
            }
            if (state[13] == 5) {
                state[15]++;
                if (scoreValues[10] <= 0) {
                    drawRedText(g, 48, 88, "时间到");
                }
                // Without a time-out, the death screen jumps straight to frame 20. A time-out
                // shows its message for 20 frames first.
                if (!(scoreValues[10] <= 0 || state[15] >= 20)) {
                    state[15] = 20;
                }
                if (state[15] >= 20) {
                    // At exactly frame 20 a life is spent. If lives remain, the level reloads.
                    // Otherwise later frames lead to the map in mode 0, or to game over in mode 1
                    // after frame 60 or a key.
                    if (state[15] == 20) {
                        if (--state[21] >= 0) {
                            state[12] = 0;
                        }
                        return;
                    }
                    if (state[14] == 0) {
                        state[12] = 0;
                        state[13] = 6;
                        state[11] = 1;
                        return;
                    }
                    drawRedText(g, 48, 88, "游戏结束");
                    if (state[15] >= 60 || isFlagSet(8) == 1) {
                        state[12] = 0;
                        state[13] = 7;
                        state[11] = 9;
                    }
                }
                return;
            }
            if (state[13] == 6) {
                if (state[2] == 1) {
                    saveRecord(5, state[21]);
                    saveRecord(6, scoreValues[11]);
                    saveRecord(7, state[17]);
                    state[20] = 2;
                    state[12] = 0;
                    state[13] = 2;
                    state[11] = 1;
                    stopSound();
                    return;
                }
                drawClipped(4, 32, 32, sprites[0][1], sprites[0][2] + 8, 40);
                if (state[44] == 0) {
                    // The time bonus is added once, on frame 10: timer × 50, capped at 999999. For
                    // example, a timer of 120 adds 6000.
                    if (state[15] >= 10) {
                        if (state[14] == 0) {
                            if (state[15] == 10) {
                                scoreValues[11] += scoreValues[10] * 50;
                                if (scoreValues[11] > 999999) {
                                    scoreValues[11] = 999999;
                                }
                                updateHiScore();
                                if (!(state[14] != 1 || scoreValues[11] <= scoreValues[14])) {
                                    scoreValues[14] = scoreValues[11];
                                    state[4] = 2;
                                }
                            }
                            drawPanel(24, 8, 24, 104);
                            g.setClip(state[0], state[1], 240, 240);
                            StringBuffer dst = new StringBuffer();
                            dst.append("50 X ");
                            dst.append(scoreValues[10]);
                            dst.append(" = ");
                            dst.append(scoreValues[10] * 50);
                            drawLabel(g, state[0] + 48, state[1] + 128, dst.toString(), 0, 0xf47c04);
                            drawRedText(g, state[0] + 40, state[1] + 112, "时间奖励");
                        } else if (state[17] != 99) {
                            g.setClip(state[0], state[1], 240, 240);
                            g.setColor(0x000000);
                            g.fillRect(state[0], state[1] + 110, 240, 20);
                            // The prompt shows on 2 of every 4 frames.
                            if (state[15] % 4 < 2) {
                                drawLabel(g, state[0] + 24, state[1] + 112, "按中键", 0, 0xf47c04);
                            }
                        } else {
                            // Reaching 100 routes the next check at line 534 to the ending screen.
                            state[17]++;
                            state[15] = 0;
                        }
                    }
                }
                // Precedence is A && ((B && C) || D). After 20 frames, the key behind flag 8
                // leaves at once. Otherwise, mode 0 and the bonus stage leave after 40 frames, and
                // mode 1 regular levels wait for the key.
                if (state[15] >= 20 && ((state[14] == 0 || state[44] == 1) && state[15] >= 40 || isFlagSet(8) == 1)) {
                    // state[17] = 40 ends mode 0, and state[17] = 100 (set at line 528) ends mode
                    // 1. Both go to the ending screen with 50000 plus 10000 per life counted from
                    // state[21] + 1, matching the figures drawn at lines 330–336.
                    if ((state[17] != 40 && state[17] <= 99)) {
                        state[13] = 7;
                    } else {
                        state[13] = 8;
                        state[15] = 0;
                        images[3] = null;
                        System.gc();
                        images[3] = Image.createImage("/3.png");
                        scoreValues[11] += 50000;
                        scoreValues[11] += (state[21] + 1) * 10000;
                        if (!(state[14] != 1 || scoreValues[11] <= scoreValues[12])) {
                            scoreValues[12] = scoreValues[11];
                            saveRecord(3, scoreValues[12]);
                            scoreValues[16] = 0;
                            saveRecord(9, 0);
                            state[43] = 1;
                            if (scoreValues[12] > scoreValues[20]) {
                                scoreValues[20] = scoreValues[12];
                                saveRecord(11, scoreValues[12]);
                                scoreValues[19] = 0;
                                saveRecord(10, 0);
                                state[43] = 2;
                            }
                        }
                    }
                    // Clearing this makes the next level read its tail bytes and its "/i.eb"
                    // block.
                    bonusData = null;
                    System.gc();
                }
                // Holds state[15] within 40..50 so the byte never overflows while this screen
                // waits. The blink at line 524 keeps running because 40..50 still passes through
                // every phase of % 4.
                if (++state[15] > 50) {
                    state[15] = 40;
                }
                return;
            }
            if (state[19] != 0) {
                // On resume, the timer picks the sound: 0 above 20 and 1 at or below 20, the same
                // choice as at lines 817 and 839.
                if (state[3] == 1) {
                    state[19] = 0;
                    state[4] = 1;
                    setSoftKeyLabels("选项", "");
                    if (state[41] == 0 && state[42] == 0 && state[44] == 0) {
                        if (scoreValues[10] > 20) {
                            pressKey(0);
                        } else {
                            pressKey(1);
                        }
                    }
                    System.gc();
                    return;
                }
                g.setColor(0x000000);
                g.fillRect(state[0] + 16, state[1] + 16, 208, 176);
                if (state[19] == 1) {
                    g.setColor(0x52ad00);
                    g.fillRect(state[0] + 16, state[1] + 24 + (state[16] * 40), 208, 40);
                    // Vertically centres a text line of height state[6] in a 40-px row.
                    int i = (40 - state[6]) / 2;
                    g.setColor(0xffffff);
                    if (state[8] == 0) {
                        drawCentered(g, state[0], state[1] + 24 + 40 - i, "音乐:关");
                    } else if (state[8] == 1) {
                        drawCentered(g, state[0], state[1] + 24 + 40 - i, "音乐:开");
                    } else {
                        drawCentered(g, state[0], state[1] + 24 + 40 - i, "效果音");
                    }
                    drawCentered(g, state[0], state[1] + 24 + 80 - i, "游戏帮助");
                    drawCentered(g, state[0], state[1] + 24 + 120 - i, "按键设定");
                    if (state[14] == 0) {
                        drawCentered(g, state[0], state[1] + 24 + 160 - i, "返回地图");
                    } else {
                        drawCentered(g, state[0], state[1] + 24 + 160 - i, "返回主菜单");
                    }
                    // Confirm is key 8 or the keys in scoreValues[0]/[1]. Up is key 1 or [6]/[7],
                    // and down is key 6 or [8]/[9].
                    if (isFlagSet(8) == 1 || isFlagSet(scoreValues[0]) == 1 || isFlagSet(scoreValues[1]) == 1 || state[2] == 1) {
                        state[2] = 0;
                        bitFlags[0] = 0L;
                        if (state[16] == 0) {
                            // The toggle cycles only between 0 and 1. A stored 2 becomes 0 on the
                            // next press.
                            if (++state[8] > 1) {
                                state[8] = 0;
                            }
                            saveRecord(2, state[8]);
                        } else if (state[16] == 1) {
                            state[19] = state[13];
                            state[12] = 0;
                            state[11] = 3;
                        } else if (state[16] == 2) {
                            state[19] = state[13];
                            state[12] = 0;
                            state[11] = 5;
                        } else {
                            // The confirm rows are highlighted at (state[16] + 2) × 40, so 1
                            // preselects the second answer.
                            state[19] = 2;
                            state[16] = 1;
                        }
                        if (state[16] != 0) {
                            pressKey(6);
                        }
                    } else if (isFlagSet(1) == 1 || isFlagSet(scoreValues[6]) == 1 || isFlagSet(scoreValues[7]) == 1) {
                        bitFlags[0] = 0L;
                        // Menu selection wraps within 0..3.
                        if (--state[16] < 0) {
                            state[16] = 3;
                        }
                        pressKey(9);
                    } else if (isFlagSet(6) == 1 || isFlagSet(scoreValues[8]) == 1 || isFlagSet(scoreValues[9]) == 1) {
                        bitFlags[0] = 0L;
                        if (++state[16] > 3) {
                            state[16] = 0;
                        }
                        pressKey(9);
                    }
                } else if (state[19] == 2) {
                    g.setColor(0x52ad00);
                    g.fillRect(state[0] + 16, state[1] + 24 + ((state[16] + 2) * 40), 208, 40);
                    int i = (40 - state[6]) / 2;
                    g.setColor(0xffffff);
                    if (state[14] == 0) {
                        drawCentered(g, state[0], state[1] + 24 + 80 - i, "返回地图?");
                    } else {
                        drawCentered(g, state[0], state[1] + 24 + 80 - i, "返回主菜单?");
                    }
                    drawCentered(g, state[0], state[1] + 24 + 40 - i, "您确定要");
                    drawCentered(g, state[0], state[1] + 24 + 120 - i, "是");
                    drawCentered(g, state[0], state[1] + 24 + 160 - i, "否");
                    if (!(isFlagSet(8) == 1 || isFlagSet(scoreValues[0]) == 1 || isFlagSet(scoreValues[1]) == 1) && state[2] != 1) {
                        // With only two answers, up and down both toggle between them.
                        if (isFlagSet(1) == 1 || isFlagSet(scoreValues[6]) == 1 || isFlagSet(scoreValues[7]) == 1 || isFlagSet(6) == 1 || isFlagSet(scoreValues[8]) == 1 || isFlagSet(scoreValues[9]) == 1) {
                            bitFlags[0] = 0L;
                            if (++state[16] > 1) {
                                state[16] = 0;
                            }
                            pressKey(9);
                        }
                    } else {
                        state[2] = 0;
                        bitFlags[0] = 0L;
                        if (state[16] == 0) {
                            state[12] = 0;
                            state[11] = 1;
                            if (state[14] == 0) {
                                state[21] = -1;
                                state[13] = 6;
                            } else {
                                state[13] = 2;
                            }
                        } else if (state[16] == 1) {
                            state[19] = 1;
                            // Returning from the confirm view puts the cursor back on the last
                            // menu entry.
                            state[16] = 3;
                        }
                        pressKey(6);
                    }
                }
                return;
            }
            if (state[2] == 1) {
                state[19] = 1;
                state[16] = 0;
                setSoftKeyLabels("选择", "继续");
                stopSound();
                return;
            }
            // Entities update only while neither dying (state[41]) nor clearing (state[42]). The
            // type is read again afterwards because the update may clear the slot.
            for (int p = 69; p > 0; p--) {
                if (sprites[p][0] > 0) {
                    if (state[41] == 0 && state[42] == 0) {
                        updateSprite(p);
                    }
                    short type;
                    if ((type = sprites[p][0]) > 0 && (type != 59 || sprites[p][6] % 2 == 0)) {
                        if (type == 51 || type == 56 || type == 57 || type == 58) {
                            drawEntity(p);
                        }
                        int drawFrame = 0;
                        // while the freeze timer runs, sprites blink
                        if (type > 50 || extraScore / 8 > 1 || extraScore % 2 != 1) {
                            if (type != 21 && type != 22) {
                                if (type >= 111 && type <= 115) {
                                    if (sprites[p][3] < 6) {
                                        continue;
                                    }
                                    if (sprites[p][4] == 1) {
                                        drawFrame = 1;
                                    }
                                } else if ((type >= 68 && type <= 71) || type == 88 || type == 95) {
                                    drawFrame = sprites[p][3] / 2;
                                } else if (type == 59) {
                                    short baseFrame = sprites[p][5];
                                    spriteTable[type][1] = (byte) baseFrame;
                                    if (baseFrame == 105) {
                                        spriteTable[type][1] += state[17] % 10;
                                    }
                                } else if (state[40] % 2 == 1) {
                                    // In spriteTable[type][0], bit 0x40 selects an alternate frame
                                    // and bit 0x80 hides the sprite on odd state[40]. The low 6
                                    // bits add to image sheet 4.
                                    if ((spriteTable[type][0] & 0x40) != 0) {
                                        if (type != 23 && type != 24 && (type < 27 || type > 30) && (type < 39 || type > 42)
                                                && (type < 35 || type > 38) && (type < 47 || type > 50)) {
                                            if (type != 25 && type != 26) {
                                                drawFrame = 1;
                                            } else {
                                                drawFrame = -2;
                                            }
                                        } else {
                                            drawFrame = 2;
                                        }
                                    } else if ((spriteTable[type][0] & 0x80) != 0) {
                                        continue;
                                    }
                                }
                            } else if (sprites[p][6] == 5) {
                                drawFrame = 1;
                            }
                            // y is shifted by TILE because the map starts 8 px below the top of
                            // the play area.
                            drawClipped(4 + (spriteTable[type][0] & 0x3f), spriteTable[type][4], spriteTable[type][5], sprites[p][1], sprites[p][2] + TILE, spriteTable[type][1] + drawFrame);
                            if (type == 21 || type == 22) {
                                int overlayFrame;
                                if (sprites[p][6] == 5) {
                                    overlayFrame = 291;
                                } else {
                                    overlayFrame = 59;
                                }
                                drawClipped(4, 16, 16, sprites[p][1] + TILE, sprites[p][2] + TILE + TILE, overlayFrame);
                            }
                        }
                    }
                }
            }
            // The player is drawn only while its 32-px height lies inside 0..240.
            if (sprites[0][2] > 0 && sprites[0][2] + 32 < 240) {
                if (state[31] % 2 == 1) {
                    int shieldFrame = state[40] % 2 == 0 ? 41 : 67;
                    drawClipped(4, 32, 32, sprites[0][1], sprites[0][2] + 8, shieldFrame);
                }
                if (sprites[0][6] % 2 == 0) {
                    int j = spriteTable[0][1];
                    int i = 0;
                    if (j == 32 && state[33] == 0) {
                        i = state[40] % 2;
                    } else if (j == 37 && state[40] % 2 == 1) {
                        j += 42;
                    }
                    // state[22] = 1 selects the frame set 42 entries later.
                    if (j <= 36 && state[22] == 1) {
                        j += 42;
                    }
                    drawClipped(4, 32, 32, sprites[0][1], sprites[0][2] + 8, j + i);
                }
            }
            int petSpriteId = 0;
            for (int p = 69; p > 0; p--) {
                short type;
                if ((type = sprites[p][0]) == 67) {
                    int points;
                    // The stored points are unsigned and shown ×100. For example, 5 gives "500",
                    // and (3 − 16) / 2 truncates to −6.
                    if ((points = sprites[p][5]) < 0) {
                        points += 256;
                    }
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(points * 100);
                    int startX = sprites[p][1] + (textBuffer.length() - TILE * 2) / 2;
                    for (int digit = 0; digit < textBuffer.length(); digit++) {
                        drawClipped(4, 16, 16, startX + (digit << 3), sprites[p][2] + TILE, 3 + textBuffer.charAt(digit) - 48);
                    }
                } else if ((type == 111 || type == 113 || type == 115) && sprites[p][4] == 0) {
                    petSpriteId = p;
                    sprites[p][4] = 1;
                }
            }
            if (petSpriteId != 0) {
                for (int k = 0; k < 3; k++) {
                    int p2 = spawnEntity(sprites[petSpriteId][1], sprites[petSpriteId][2], sprites[petSpriteId][0]);
                    sprites[p2][3] = (short) ((k + 1) << 1);
                    sprites[p2][5] = 4;
                    // Setting [4] to −1 keeps the copies from matching the check at line 783
                    // again.
                    sprites[p2][4] = -1;
                }
            }
            if (state[13] == 2) {
                drawRedText(g, 32, 64, "最后关卡");
                if (++state[15] > 10) {
                    state[13] = 1;
                    state[15] = 0;
                }
                return;
            }
            // The intro shows 10 frames before play starts. In mode 1, state[15] starts at 48 so a
            // spawn follows immediately.
            if (state[13] == 1) {
                if (++state[15] > 10) {
                    state[13] = 3;
                    state[41] = 0;
                    if (state[14] == 0) {
                        state[15] = 0;
                    } else {
                        state[15] = 48;
                    }
                    // -257 is ~0x100, which clears flag 8. -1 - (1L << n) is ~(1L << n). Clearing
                    // these stops a fire key held during the intro from firing on the first
                    // playable frame.
                    bitFlags[0] &= -257;
                    bitFlags[0] &= -1 - (1L << scoreValues[0]);
                    bitFlags[0] &= -1 - (1L << scoreValues[1]);
                    if (state[44] == 0) {
                        pressKey(0);
                    }
                }
                return;
            }
            if (state[47] == 1) {
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(state[0], state[1], 240, 240);
                state[4] = 1;
            }
            if (state[41] == 0 && state[42] == 0) {
                // In mode 0, state[15] cycles 0..8, so the timer loses one unit every 9 frames.
                // While extraScore runs, the clock stops. At exactly 20 the sound switches. At 0
                // the dying sequence starts through state[41] = 1.
                state[15]++;
                if (state[14] == 0) {
                    if (state[15] > 8) {
                        state[15] = 0;
                    }
                    if (state[15] == 0 && extraScore == 0) {
                        scoreValues[10]--;
                        if (scoreValues[10] == 20) {
                            pressKey(1);
                        } else if (scoreValues[10] <= 0) {
                            sprites[0][6] = 0;
                            sprites[0][4] = 0;
                            state[27] = 1;
                            state[41] = 1;
                            setSoftKeyLabels("", "");
                            stopSound();
                            return;
                        }
                    }
                } else if (state[15] >= 48 - ((state[17] / 10) << 1)) {
                    state[15] = 0;
                    if (state[44] == 0 && extraScore == 0) {
                        spawnEnemy(0);
                    }
                }
                // Firing needs the cooldown state[26] at 0 and fewer live shots (state[24]) than
                // the limit state[25]. The limit is 1 in mode 0 and 2 in mode 1, as set at line
                // 259.
                if ((isFlagSet(8) == 1 || isFlagSet(scoreValues[0]) == 1 || isFlagSet(scoreValues[1]) == 1) && state[26] == 0 && state[24] < state[25]) {
                    bitFlags[0] &= -257;
                    bitFlags[0] &= -1 - (1L << scoreValues[0]);
                    bitFlags[0] &= -1 - (1L << scoreValues[1]);
                    if (state[27] != 2) {
                        spriteTable[0][1] = 35;
                    }
                    if (sprites[0][6] == 0) {
                        state[26] = (byte) (state[23] == 96 ? 3 : 1);
                        // state[23] selects the shot. A value of 96 gives type 52 with companions
                        // 53..55 and a 3-frame cooldown. A value of 98 gives type 56. Anything
                        // else gives type 51. The shot is centred on the 32-px player: x + (32 −
                        // width) / 2.
                        int shotType = state[23] == 96 ? 52 : state[23] == 98 ? 56 : 51;
                        int j = spawnEntity(sprites[0][1] + ((32 - spriteTable[shotType][4]) / 2), sprites[0][2], shotType);
                        if (shotType == 52 && j > 0) {
                            for (int k = 1; k < 4; k++) {
                                spawnEntity(sprites[j][1], sprites[j][2], shotType + k);
                            }
                        }
                        // The extra type 65 entity goes 16 px above the player, and only when that
                        // y is still ≥ 0.
                        if (sprites[0][2] - TILE * 2 >= 0) {
                            spawnEntity(sprites[0][1] + ((32 - spriteTable[shotType][4]) / 2), sprites[0][2] - TILE * 2, 65);
                        }
                        pressKey(7);
                    } else {
                        pressKey(11);
                    }
                }
                if (isFlagSet(1) != 1 && isFlagSet(scoreValues[6]) != 1 && isFlagSet(scoreValues[7]) != 1) {
                    if (isFlagSet(6) != 1 && isFlagSet(scoreValues[8]) != 1 && isFlagSet(scoreValues[9]) != 1) {
                        if (state[27] == 2) {
                            if (spriteTable[0][1] != 39) {
                                spriteTable[0][1] = 38;
                            }
                            if (isFlagSet(2) == 1 || isFlagSet(scoreValues[2]) == 1 || isFlagSet(scoreValues[3]) == 1 || isFlagSet(5) == 1
                                    || isFlagSet(scoreValues[4]) == 1 || isFlagSet(scoreValues[5]) == 1) {
                                state[27] = 1;
                            }
                        }
                    } else if (state[27] == 2) {
                        // climbing down
                        sprites[0][2] += 12;
                        spriteTable[0][1] = 37;
                        int hit;
                        if ((hit = countHits(0, sprites[0][1], sprites[0][2], 12, 0, 12, 3)) != 0) {
                            // This snaps the feet to a tile boundary: the bottom edge y + 32,
                            // moved up by 8 × (hit − 1), is rounded down to a multiple of 8. For
                            // example, y = 100 with hit = 1 gives 132 / 8 × 8 − 32 = 96.
                            sprites[0][2] = (short) (((sprites[0][2] + 32 - TILE * (hit - 1)) / TILE << 3) - 32);
                            hit = 1;
                        }
                        if (hit == 0 && tileAt(sprites[0][2] + 32 - 16, sprites[0][1] + TILE) == 0) {
                            sprites[0][2] = (short) (((sprites[0][2] + 32 - 16 + 8) / TILE << 3) - 32);
                            hit = 1;
                        }
                        if (hit == 1) {
                            spriteTable[0][1] = 34;
                            state[27] = 0;
                        }
                    } else if (state[27] == 0) {
                        if (spriteTable[0][1] != 39) {
                            boolean found = false;
                            // This checks the three columns under the player's 32-px body at x +
                            // 8, x + 16 and x + 24. The first tile of 18..21 found is used, and x
                            // is realigned to it: 8 px back for tiles 18 and 20, and 16 px back
                            // for the others.
                            for (int xoff = TILE; xoff <= TILE * 3; xoff += TILE) {
                                byte tile = tileMap[(sprites[0][2] + 32) / TILE * MAP_WIDTH_TILES + (sprites[0][1] + xoff) / TILE];
                                if (tile < 18 || tile > 21) {
                                    continue;
                                }
                                sprites[0][1] = (short) ((sprites[0][1] + xoff) / TILE << 3);
                                if (tile != 18 && tile != 20) {
                                    sprites[0][1] -= 16;
                                } else {
                                    sprites[0][1] -= 8;
                                }
                                found = true;
                                break;
                            }
                            if (found) {
                                sprites[0][2] += TILE * 2;
                                spriteTable[0][1] = 39;
                                state[27] = 2;
                                state[32] = 0;
                            }
                        } else {
                            sprites[0][2] += TILE;
                            spriteTable[0][1] = 38;
                        }
                    }
                } else if (state[27] == 2) {
                    // climbing up
                    if (spriteTable[0][1] == 39) {
                        if (countHits(0, sprites[0][1], sprites[0][2] - 16, 8, 2, 16, 2) == 0) {
                            sprites[0][2] -= 16;
                            spriteTable[0][1] = 34;
                            state[27] = 0;
                        }
                    } else {
                        sprites[0][2] -= 12;
                        spriteTable[0][1] = 37;
                        int hit;
                        if ((hit = countHits(0, sprites[0][1], sprites[0][2], 12, 0, 12, 2)) != 0) {
                            int row = (sprites[0][2] + TILE * (hit - 1)) / TILE;
                            byte tile;
                            if ((tile = tileMap[row * MAP_WIDTH_TILES + (sprites[0][1] + 12) / TILE]) != 20 && tile != 21) {
                                sprites[0][2] = (short) ((row << 3) + 8);
                            }
                        }
                        boolean reachedTop = false;
                        if (tileAt(sprites[0][2] + 6 + 16, sprites[0][1] + TILE) == 0) {
                            sprites[0][2] = (short) (((sprites[0][2] + 6 + 16 + 8) / TILE << 3) - 32);
                            reachedTop = true;
                        } else if (tileAt(sprites[0][2] + 6 + 8, sprites[0][1] + TILE) == 0) {
                            sprites[0][2] = (short) (((sprites[0][2] + 6 + 8 + 8) / TILE << 3) - 32);
                            reachedTop = true;
                        }
                        if (reachedTop) {
                            sprites[0][2] += TILE * 2;
                            spriteTable[0][1] = 39;
                        }
                    }
                } else if (state[27] == 0) {
                    boolean found = false;
                    for (int xoff = TILE; xoff <= TILE * 3; xoff += TILE) {
                        byte tile = tileMap[(sprites[0][2] + TILE) / TILE * MAP_WIDTH_TILES + (sprites[0][1] + xoff) / TILE];
                        if (tile != 18 && tile != 19) {
                            continue;
                        }
                        sprites[0][1] = (short) ((sprites[0][1] + xoff) / TILE << 3);
                        if (tile == 18) {
                            sprites[0][1] -= 8;
                        } else {
                            sprites[0][1] -= 16;
                        }
                        found = true;
                        break;
                    }
                    if (found) {
                        spriteTable[0][1] = 38;
                        state[27] = 2;
                        state[32] = 0;
                        state[33] = 0;
                    }
                }
                if (state[27] != 2) {
                    // state[33] ≥ 0 with right not held, or ≤ 0 with left not held, leads to the
                    // idle branch. A held key or an active slide moves the player.
                    if (state[33] >= 0 && isFlagSet(2) != 1 && isFlagSet(scoreValues[2]) != 1 && isFlagSet(scoreValues[3]) != 1) {
                        if (state[33] <= 0 && isFlagSet(5) != 1 && isFlagSet(scoreValues[4]) != 1 && isFlagSet(scoreValues[5]) != 1) {
                            // standing still: on slippery tiles the last step slides on
                            boolean onIce = false;
                            for (int col = 1; col <= 3; col++) {
                                byte tile;
                                if ((tile = tileMap[(sprites[0][2] + 32) / TILE * MAP_WIDTH_TILES + (sprites[0][1] + col * TILE) / TILE]) == 24 || tile == 25) {
                                    onIce = true;
                                }
                            }
                            // On tiles 24/25 a player who was walking slides on with a counter of
                            // ±3, unless state[23] is 99.
                            if (onIce && state[27] == 0 && state[32] != 0 && state[23] != 99) {
                                if (state[32] > 0) {
                                    state[33] = 3;
                                } else if (state[32] < 0) {
                                    state[33] = -3;
                                }
                            } else if (state[26] == 0) {
                                spriteTable[0][1] = 34;
                            }
                            state[32] = 0;
                        } else {
                            // Moving right. A positive state[33] is a slide counter, giving steps
                            // of 2 × counter, so 3 gives 6, 4, 2. A walk step is 4 px on the first
                            // frame and 12 px after that. While facing left (state[22] = 1), the
                            // first press only turns the player.
                            int step = 0;
                            if (state[33] > 0) {
                                step = state[33] << 1;
                                state[33]--;
                            } else {
                                if (state[22] == 0) {
                                    if (state[32] == 0) {
                                        step = 4;
                                    } else {
                                        step = 12;
                                    }
                                    state[32] = 1;
                                    state[33] = 0;
                                } else {
                                    state[22] = 0;
                                }
                                if (state[26] != 1 && state[26] != 3) {
                                    spriteTable[0][1] = 32;
                                }
                            }
                            sprites[0][1] += step;
                            int j;
                            if (step == 0) {
                                j = 0;
                            } else {
                                j = countHits(0, sprites[0][1], sprites[0][2], 8, 2, step, 0);
                            }
                            if (j != 0 && state[27] == 0) {
                                // This is a step-up. If the hit is at foot level only and the two
                                // 8-px rows above the foot row are free, the player is lifted onto
                                // the step instead of being pushed back.
                                int k = j == 1 ? (sprites[0][1] + 32 - 8) : (sprites[0][1] + 32 - 8 - 8);
                                int k2 = (sprites[0][2] + 32 - 1) / TILE << 3;
                                if (tileAt(sprites[0][2] + 32 - 1, k) == 1 && tileAt(k2 - TILE - 1, k) != 1 && tileAt(k2 - 1, k) != 1) {
                                    state[33] = 0;
                                    sprites[0][2] = (short) (k2 - 32);
                                    if (j != 1) {
                                        sprites[0][1] -= 8;
                                    }
                                    j = 0;
                                }
                            }
                            if (j == 1) {
                                sprites[0][1] = (short) (((sprites[0][1] + 32 - 8) / TILE << 3) - 32 + 7);
                            } else if (j == 2) {
                                sprites[0][1] = (short) (((sprites[0][1] + 32 - 8 - 8) / TILE << 3) - 32 + 7);
                            } else if (sprites[0][1] + 32 >= 248) {
                                sprites[0][1] = 216;
                            }
                        }
                    } else {
                        // This mirrors the right-move block. A negative state[33] slides left, and
                        // while facing right (state[22] = 0), the first press only turns the
                        // player.
                        int step = 0;
                        if (state[33] < 0) {
                            step = state[33] * -2;
                            state[33]++;
                        } else {
                            if (state[22] == 1) {
                                if (state[32] == 0) {
                                    step = 4;
                                } else {
                                    step = 12;
                                }
                                state[32] = -1;
                                state[33] = 0;
                            } else {
                                state[22] = 1;
                            }
                            if (state[26] != 1 && state[26] != 3) {
                                spriteTable[0][1] = 32;
                            }
                        }
                        sprites[0][1] -= step;
                        int j;
                        if ((j = countHits(0, sprites[0][1], sprites[0][2], 8, 2, step, 1)) != 0 && state[27] == 0) {
                            int k = j == 1 ? (sprites[0][1] + 8) : (sprites[0][1] + 8 + 8);
                            int k2 = (sprites[0][2] + 32 - 1) / TILE << 3;
                            if (tileAt(sprites[0][2] + 32 - 1, k) == 1 && tileAt(k2 - TILE - 1, k) != 1 && tileAt(k2 - 1, k) != 1) {
                                state[33] = 0;
                                sprites[0][2] = (short) (k2 - 32);
                                if (j != 1) {
                                    sprites[0][1] += 8;
                                }
                                j = 0;
                            }
                        }
                        // −8 is the left limit, matching the 216 limit on the right.
                        if (sprites[0][1] < -8) {
                            sprites[0][1] = -8;
                        } else if (j == 1) {
                            sprites[0][1] = (short) (((sprites[0][1] + 8) / TILE << 3) + 8 - 7);
                        } else if (j == 2) {
                            sprites[0][1] = (short) (((sprites[0][1] + 8 + 8) / TILE << 3) + 8 - 7);
                        }
                    }
                }
                if (state[26] > 0) {
                    state[26]--;
                }
                if (sprites[0][6] > 0) {
                    sprites[0][6]--;
                }
                // state[40] cycles 0..5, and its parity drives the blinking and alternate frames.
                if (++state[40] == 6) {
                    state[40] = 0;
                }
                if (extraScore > 0) {
                    extraScore--;
                    int seconds;
                    // Each 8 frames of extraScore shows as one second, capped at 7.
                    if ((seconds = extraScore / 8) > 7) {
                        seconds = 7;
                    }
                    StringBuffer dstPauseText = new StringBuffer();
                    dstPauseText.append("暂停");
                    dstPauseText.append(seconds);
                    dstPauseText.append("秒");
                    g.setClip(state[0], state[1], 240, 240);
                    g.setColor(0xff0000);
                    g.drawString(dstPauseText.toString(), 120, 80, 17);
                }
                if (state[35] > 0) {
                    state[35]--;
                }
                // Only values above 1 count down. A count that reaches 1 ends as 0, while a value
                // set to exactly 1 stays and keeps the shield at line 751 drawn steadily. During a
                // countdown the shield blinks on odd values.
                if (state[31] > 1 && --state[31] == 1) {
                    state[31] = 0;
                }
                // Every 3 frames this damages each enemy of type 1..50 whose spriteTable[type][6]
                // is nonzero, or every such enemy in mode 1. The repeat stops as soon as a pass
                // hits nothing.
                if (state[37] > 0 && --state[37] <= 0) {
                    state[37] = 3;
                    boolean anyHit = false;
                    for (int p = 69; p > 0; p--) {
                        short type;
                        if ((type = sprites[p][0]) > 0 && type <= 50 && (spriteTable[type][6] != 0 || state[14] == 1)) {
                            damageSprite(p, 1);
                            anyHit = true;
                        }
                    }
                    if (anyHit) {
                        pressKey(6);
                    } else {
                        state[37] = 0;
                    }
                }
            }
            // The dying sequence runs through state[41]. Values 1..4 freeze the player, and 5
            // knocks it 36 px sideways and 12 px up. At 6 it follows animFrames[0] with 12 px
            // sideways per frame, bouncing off a wall by flipping state[22]. Once the player drops
            // below y + 32 = 240, the value becomes 10.
            if (state[27] != 2) {
                short fallSpeed = 0;
                if (state[41] > 0) {
                    if (state[41] >= 5 && state[41] < 10) {
                        if (sprites[0][2] + 32 < 240) {
                            if (state[41] == 5) {
                                fallSpeed = -12;
                                boolean hitWall = false;
                                if (state[22] == 0) {
                                    sprites[0][1] -= 36;
                                    if (sprites[0][1] < 0) {
                                        sprites[0][1] = 0;
                                        hitWall = true;
                                    }
                                } else {
                                    sprites[0][1] += 36;
                                    if (sprites[0][1] + 32 >= 240) {
                                        sprites[0][1] = 208;
                                        hitWall = true;
                                    }
                                }
                                if (hitWall) {
                                    if (++state[22] > 1) {
                                        state[22] = 0;
                                    }
                                    state[41] = 6;
                                }
                            } else if (state[41] == 6) {
                                fallSpeed = animFrames[0][sprites[0][4]];
                                if (sprites[0][4] != animFrames[0].length - 1) {
                                    sprites[0][4]++;
                                }
                                if (state[22] == 0) {
                                    sprites[0][1] -= 12;
                                } else {
                                    sprites[0][1] += 12;
                                }
                            }
                            // A player overlapping the HUD strips forces a full HUD repaint.
                            if (sprites[0][2] < TILE || sprites[0][2] + 32 >= 192) {
                                state[4] = 2;
                            }
                        } else {
                            state[41] = 10;
                        }
                    }
                } else {
                    fallSpeed = 16;
                }
                sprites[0][2] += fallSpeed;
                int j = 0;
                if (fallSpeed > 0) {
                    // Level index 15 with the player past the left edge forces the falling state.
                    // Level 18 tests with a narrower foot width there.
                    if (state[17] == 15 && sprites[0][1] < 0) {
                        state[27] = 1;
                    }
                    int width = (state[17] == 18 && sprites[0][1] < 0) ? 6 : TILE;
                    j = countHits(0, sprites[0][1], sprites[0][2], width, 0, fallSpeed, 4);
                }
                if (j != 0) {
                    if (state[41] == 0) {
                        // Landing snaps to a tile boundary with the same formula as line 897.
                        sprites[0][2] = (short) (((sprites[0][2] + 32 - (TILE * (j - 1))) / TILE << 3) - 32);
                        state[27] = 0;
                    }
                } else {
                    state[27] = 1;
                }
            }
            if (state[41] > 0) {
                if (state[41] < 10) {
                    // Four frames after death starts, sound 5 plays and the knockback begins.
                    if (state[41] < 5 && ++state[41] == 5) {
                        pressKey(5);
                        spriteTable[0][1] = 36;
                    }
                    return;
                }
                // After 10 frames at state[41] ≥ 10, the game switches to the death screen
                // (state[13] = 5). A new mode 1 high score is saved first.
                if (++state[41] >= 20) {
                    bitFlags[0] = 0L;
                    state[13] = 5;
                    state[15] = 0;
                    if (state[14] == 1 && scoreValues[11] > scoreValues[12]) {
                        scoreValues[12] = scoreValues[11];
                        saveRecord(3, scoreValues[12]);
                        scoreValues[16] = 0;
                        saveRecord(9, 0);
                        state[43] = 1;
                        if (scoreValues[12] > scoreValues[20]) {
                            scoreValues[20] = scoreValues[12];
                            saveRecord(11, scoreValues[12]);
                            scoreValues[19] = 0;
                            saveRecord(10, 0);
                            state[43] = 2;
                        }
                    }
                }
                return;
            }
            // The clear sequence runs state[42] from 1 to 5. At 5 the level advances, except in a
            // bonus stage, and progress is saved. In mode 0 this stores the furthest level below
            // 40 in record 4. In mode 1 it stores a new high score while state[17] < 99.
            if (state[42] > 0 && state[42] < 5 && ++state[42] == 5) {
                if (state[44] == 0) {
                    state[17]++;
                }
                if (state[14] == 0) {
                    if (state[17] < 40 && state[17] > state[18]) {
                        state[18] = state[17];
                        saveRecord(4, state[18]);
                    }
                } else if (state[17] < 99 && scoreValues[11] > scoreValues[12]) {
                    scoreValues[12] = scoreValues[11];
                    saveRecord(3, scoreValues[12]);
                    scoreValues[16] = 0;
                    saveRecord(9, 0);
                    state[43] = 1;
                    if (scoreValues[12] > scoreValues[20]) {
                        scoreValues[20] = scoreValues[12];
                        saveRecord(11, scoreValues[12]);
                        scoreValues[19] = 0;
                        saveRecord(10, 0);
                        state[43] = 2;
                    }
                }
                state[13] = 6;
                state[15] = 0;
                pressKey(4);
                if (state[14] == 1 && state[44] == 0 && state[17] < 99) {
                    setSoftKeyLabels("中斷", "");
                }
            }
        } catch (Exception e3) {
        }
    }
}
