import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas with the rank, key settings and level select screens, plus the static state they share.
final class GameCanvas extends Canvas implements Runnable {
    private static Graphics backBufferGraphics = null;
    private static byte[] BRICK = null;
    private static byte[] levelData;
    static byte[] gameStatus = new byte[48];
    private static int[] gameMode = new int[22];
    static long[] dataLan = new long[1];
    private static Image[] imgCursor = new Image[8];
    private static StringBuffer sb = new StringBuffer();
    private static String[] str;
    private static byte[] MAP_OFFSET;
    private static byte[] AABB_MIN;

    private void drawRankScreen(Graphics g) {
        try {
            // gameStatus[12] == 0 means this screen still needs its one-time setup; every exit
            // resets it so the next entry sets up again.
            if (gameStatus[12] == 0) {
                gameStatus[12] = 1;
                gameStatus[13] = 1;
                gameStatus[15] = 0;
                setSoftKeyLabels("", "\u8fd4\u56de");
                resetSound();
            }
            // Offset that centres a line of gameStatus[6] pixels inside a 34-pixel row, e.g. (34 -
            // 16) / 2 = 9.
            int delta = (34 - gameStatus[6]) / 2;
            g.setColor(0);
            g.fillRect(gameStatus[0], gameStatus[1], 240, 240);
            g.setColor(0xffffff);
            if (gameStatus[13] == 0) {
                gameStatus[15] = 0;
                g.setColor(0x52ad00);
                // gameStatus[15] was just zeroed, so the highlight always sits on the first row at
                // y+60.
                g.fillRect(gameStatus[0], gameStatus[1] + 60 + 34 * (gameStatus[15] << 1), 240, 34);
                g.setColor(0xffffff);
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 60 + 34 - delta, "\u6392\u884c\u699c\u4fe1\u606f");
                g.setColor(0xff0000);
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 40 - (40 - gameStatus[6]) / 2, "\u6392\u884c\u699c");
            } else if (gameStatus[13] == 1) {
                GameCanvas.sb.delete(0, GameCanvas.sb.length());
                GameCanvas.sb.append(gameMode[12]);
                // Left-pads with zeros to six digits, e.g. 42 becomes "000042"; longer values are
                // drawn in full.
                while (GameCanvas.sb.length() < 6) {
                    GameCanvas.sb.insert(0, 0);
                }
                GameCanvas.drawLabel(g, gameStatus[0] + 84, gameStatus[1] + 68, GameCanvas.sb.toString(), 0, 0xffff00);
                GameCanvas.sb.delete(0, GameCanvas.sb.length());
                GameCanvas.sb.append(gameMode[20]);
                while (GameCanvas.sb.length() < 6) {
                    GameCanvas.sb.insert(0, 0);
                }
                GameCanvas.drawLabel(g, gameStatus[0] + 84, gameStatus[1] + 152, GameCanvas.sb.toString(), 0, 0xffff00);
                g.setColor(0xffff00);
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 68 - delta, "\u3010\u6708\u6392\u884c\u699c\u3011");
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 152 - delta, "\u3010\u603b\u6392\u884c\u699c\u3011");
                if (gameMode[15] > 0) {
                    GameCanvas.sb.delete(0, GameCanvas.sb.length());
                    GameCanvas.sb.append(gameMode[15]);
                    // Needs at least seven digits: 12345678 becomes "1234/56/78". A shorter value
                    // throws, and the catch ends the frame before the title below is drawn.
                    GameCanvas.sb.insert(4, "/");
                    GameCanvas.sb.insert(7, "/");
                    g.setColor(255);
                    GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 236 - delta, new StringBuffer().append("\u767b\u5f55\u65e5").append(GameCanvas.sb.toString()).toString());
                }
                g.setColor(0xff0000);
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 34 - delta, "\u6392\u884c\u699c\u4fe1\u606f");
            } else if (gameStatus[13] == 2) {
                gameStatus[13] = 1;
            } else if (gameStatus[13] == 3) {
                gameStatus[13] = 1;
            } else if (gameStatus[13] == 4) {
                g.drawString("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a", gameStatus[0] + gameStatus[5], gameStatus[1] + 50 + 36 + 12, 36);
                g.drawString("\u3057\u3066\u3044\u308b\u304b\u3001\u3000\u3000", gameStatus[0] + gameStatus[5], gameStatus[1] + 50 + 72 + 12, 36);
                g.drawString("\u304a\u78ba\u304b\u3081\u4e0b\u3055\u3044\u3002", gameStatus[0] + gameStatus[5], gameStatus[1] + 50 + 108 + 12, 36);
            } else if (gameStatus[13] == 5) {
                g.drawString("\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332", gameStatus[0] + gameStatus[5], gameStatus[1] + 50 + 36 + 12, 36);
                g.drawString("\u3059\u308b\u306b\u306f\u3001\u3000\u3000", gameStatus[0] + gameStatus[5], gameStatus[1] + 50 + 72 + 12, 36);
                g.drawString("\u4f1a\u54e1\u767b\u9332\u304c\u5fc5\u8981", gameStatus[0] + gameStatus[5], gameStatus[1] + 50 + 108 + 12, 36);
                g.drawString("\u3067\u3059\u3002\u3000\u3000\u3000\u3000", gameStatus[0] + gameStatus[5], gameStatus[1] + 50 + 144 + 12, 36);
            }
            // gameStatus[3] == 1 leaves for screen 2 before any key handling.
            if (gameStatus[3] == 1) {
                gameStatus[12] = 0;
                gameStatus[11] = 2;
                return;
            }
            if (GameCanvas.isFlagSet(1) == 1 || GameCanvas.isFlagSet(6) == 1) {
                GameCanvas.dataLan[0] = 0L;
                // Flags 1 and 6 toggle the option between 0 and 1.
                if (gameStatus[13] == 0 || gameStatus[13] == 2) {
                    gameStatus[15]++;
                    if (gameStatus[15] > 1) {
                        gameStatus[15] = 0;
                    }
                    this.pressKey(9);
                    return;
                }
            } else if (GameCanvas.isFlagSet(8) == 1) {
                GameCanvas.dataLan[0] = 0L;
                int key = 0;
                // Option 0 shows the ranking (sub-state 1); option 1 switches to sub-state 2 and
                // blanks both soft keys.
                if (gameStatus[13] == 0) {
                    if (gameStatus[15] == 0) {
                        gameStatus[13] = 1;
                    } else {
                        gameStatus[13] = 2;
                        gameStatus[15] = 1;
                        setSoftKeyLabels("", "");
                    }
                    key = 1;
                } else if (gameStatus[13] == 2) {
                    if (gameStatus[15] == 0) {
                        gameStatus[12] = 0;
                        gameStatus[13] = 1;
                        gameStatus[11] = 10;
                    } else {
                        gameStatus[12] = 0;
                    }
                    key = 1;
                } else if (gameStatus[13] == 3) {
                    if (gameStatus[15] == 0) {
                        gameStatus[15] = 1;
                    } else {
                        gameStatus[12] = 0;
                    }
                    key = 1;
                }
                if (key == 1) {
                    this.pressKey(6);
                }
            }
        } catch (Exception e) {
        }
    }

    private void drawKeySettingsScreen(Graphics g) {
        try {
            int delta;
            if (gameStatus[12] == 0) {
                gameStatus[12] = 1;
                // gameMode[0] holds the fire key code of the active scheme, so it identifies which
                // scheme to preselect: KEY_NUM0 (48) is scheme 0, KEY_NUM7 (55) scheme 1, anything
                // else scheme 2.
                delta = gameMode[0];
                if (delta == 48) {
                    gameStatus[13] = 0;
                } else if (delta == 55) {
                    gameStatus[13] = 1;
                } else {
                    gameStatus[13] = 2;
                }
                setSoftKeyLabels("", "\u8fd4\u56de");
                resetSound();
            }
            g.setColor(0);
            g.fillRect(gameStatus[0], gameStatus[1], 240, 240);
            g.setColor(0xffffff);
            GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 40 - (40 - gameStatus[6]) / 2, "\u2190                    \u2192");
            String left;
            String right;
            String up;
            String down;
            String fire;
            if (gameStatus[13] == 0) {
                left = "\u2190,4,7\u3000";
                right = "\u2192,6,9\u3000";
                up = "\u2191,2\u3000\u3000";
                down = "\u2193,8\u3000\u3000";
                fire = "\u53d1\u5c04,0,5";
            } else if (gameStatus[13] == 1) {
                left = "\u2190,5\u3000\u3000";
                right = "\u2192,6\u3000\u3000";
                up = "\u2191,2,3\u3000";
                down = "\u2193,8,9\u3000";
                fire = "\u53d1\u5c04,7,*";
            } else {
                left = "\u2190,4\u3000\u3000";
                right = "\u2192,5\u3000\u3000";
                up = "\u2191,1,2\u3000";
                down = "\u2193,7,8\u3000";
                fire = "\u53d1\u5c04,9,#";
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("\u5de6\u79fb\u52a8:");
            buffer.append(left);
            // Anchor 36 is BOTTOM|LEFT, so y is the text baseline row.
            g.drawString(buffer.toString(), gameStatus[0] + 20, gameStatus[1] + 40 + 32 + 32, 36);
            buffer.delete(0, buffer.length());
            buffer.append("\u53f3\u79fb\u52a8:");
            buffer.append(right);
            g.drawString(buffer.toString(), gameStatus[0] + 20, gameStatus[1] + 40 + 32 + 64, 36);
            buffer.delete(0, buffer.length());
            buffer.append("\u4e0a\u79fb\u52a8:");
            buffer.append(up);
            g.drawString(buffer.toString(), gameStatus[0] + 20, gameStatus[1] + 40 + 32 + 96, 36);
            buffer.delete(0, buffer.length());
            buffer.append("\u4e0b\u79fb\u52a8:");
            buffer.append(down);
            g.drawString(buffer.toString(), gameStatus[0] + 20, gameStatus[1] + 40 + 32 + 128, 36);
            buffer.delete(0, buffer.length());
            buffer.append("\u653b\u51fb:");
            buffer.append(fire);
            g.drawString(buffer.toString(), gameStatus[0] + 20, gameStatus[1] + 40 + 32 + 160, 36);
            g.setColor(0xff0000);
            GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 40 - (40 - gameStatus[6]) / 2, "\u6309\u952e\u8bbe\u7f6e");
            g.setColor(0xffff00);
            g.drawString(new StringBuffer().append("\u79cd\u7c7b ").append(gameStatus[13] + 1).toString(), gameStatus[0] + gameStatus[5], gameStatus[1] + 40 + 32, 36);
            // Flags 5 and 8 step forward and flag 2 steps back, wrapping over the three schemes
            // 0..2; a forward step does not return, so both can apply in one frame.
            if (GameCanvas.isFlagSet(5) == 1 || GameCanvas.isFlagSet(8) == 1) {
                GameCanvas.dataLan[0] = 0L;
                gameStatus[13]++;
                if (gameStatus[13] > 2) {
                    gameStatus[13] = 0;
                }
                this.pressKey(9);
            }
            if (GameCanvas.isFlagSet(2) == 1) {
                GameCanvas.dataLan[0] = 0L;
                gameStatus[13]--;
                if (gameStatus[13] < 0) {
                    gameStatus[13] = 2;
                }
                this.pressKey(9);
                return;
            }
            if (gameStatus[3] == 1) {
                // Slots 0..9 are fire, left, right, up, down as pairs; clearing all first keeps a
                // scheme that fills only one slot of a pair (scheme 0 leaves 7 and 9) from
                // inheriting a stale key.
                for (delta = 0; delta <= 9; delta++) {
                    gameMode[delta] = 0;
                }
                if (gameStatus[13] == 0) {
                    gameMode[2] = 52;
                    gameMode[3] = 55;
                    gameMode[4] = 54;
                    gameMode[5] = 57;
                    gameMode[6] = 50;
                    gameMode[8] = 56;
                    // The fire pair is written last; its codes (48/53, 55/42, 57/35) are what init
                    // reads back through gameMode[0].
                    gameMode[0] = 48;
                    gameMode[1] = 53;
                } else if (gameStatus[13] == 1) {
                    gameMode[2] = 53;
                    gameMode[4] = 54;
                    gameMode[6] = 50;
                    gameMode[7] = 51;
                    gameMode[8] = 56;
                    gameMode[9] = 57;
                    gameMode[0] = 55;
                    gameMode[1] = 42;
                } else {
                    gameMode[2] = 52;
                    gameMode[4] = 53;
                    gameMode[6] = 49;
                    gameMode[7] = 50;
                    gameMode[8] = 55;
                    gameMode[9] = 56;
                    gameMode[0] = 57;
                    gameMode[1] = 35;
                }
                // With gameStatus[19] at 0 this returns to screen 2; otherwise it goes to screen 7
                // with sub-state taken from gameStatus[19], which is then reset to 1.
                if (gameStatus[19] == 0) {
                    gameStatus[12] = 0;
                    gameStatus[11] = 2;
                    return;
                }
                gameStatus[4] = 1;
                gameStatus[12] = 4;
                gameStatus[13] = gameStatus[19];
                gameStatus[19] = 1;
                gameStatus[11] = 7;
                setSoftKeyLabels("\u9009\u62e9", "\u7ee7\u7eed");
            }
        } catch (Exception e) {
        }
    }

    private void drawLevelScreen(Graphics g) {
        try {
            int i;
            if (gameStatus[12] == 0) {
                gameStatus[12] = 1;
                dataLan[0] = 0L;
                gameStatus[13] = 0;
                gameStatus[42] = 0;
                gameStatus[41] = 0;
                gameStatus[40] = 0;
                gameStatus[15] = 0;
                gameStatus[4] = 1;
                setSoftKeyLabels("\u9009\u62e9", "\u4e3b\u83dc\u5355");
                this.pressKey(2);
            }
            g.setColor(0);
            // Only the top 16 and bottom 48 pixels are cleared; the band between is covered by the
            // image drawn at y+16.
            g.fillRect(gameStatus[0], gameStatus[1], 240, 16);
            g.fillRect(gameStatus[0], gameStatus[1] + 192, 240, 48);
            g.drawImage(imgCursor[6], gameStatus[0], gameStatus[1] + 16, 20);
            if (gameStatus[13] == 0) {
                for (i = 0; i < 15; ++i) {
                    int rid;
                    if (i <= MAP_OFFSET[gameStatus[18]]) {
                        rid = 14;
                    } else {
                        rid = 15;
                    }
                    // BRICK holds an x,y pair per marker, both doubled; y is shifted down 16 to
                    // sit below the top strip. Markers up to the MAP_OFFSET value of
                    // gameStatus[18] use image 14, the rest 15.
                    GameCanvas.drawClipped(4, 16, 16, BRICK[i << 1] << 1, (BRICK[(i << 1) + 1] << 1) + 16, rid);
                }
                // gameStatus[15] stays 0 until a level is chosen, so this marker is steady while
                // browsing and blinks only during the countdown.
                if (gameStatus[15] % 2 == 0) {
                    GameCanvas.drawClipped(4, 16, 16, BRICK[MAP_OFFSET[gameStatus[17]] << 1] << 1, (BRICK[(MAP_OFFSET[gameStatus[17]] << 1) + 1] << 1) + 16, 13);
                }
                // gameStatus[42] cycles 0..7, so AABB_MIN is read at 0..3 and needs at least four
                // entries; the -16 and +16 cancel.
                GameCanvas.drawClipped(4, 16, 16, BRICK[MAP_OFFSET[gameStatus[17]] << 1] << 1, (BRICK[(MAP_OFFSET[gameStatus[17]] << 1) + 1] << 1) - 16 + AABB_MIN[gameStatus[42] / 2] + 16, 69);
                gameStatus[42]++;
                if (gameStatus[42] >= 8) {
                    gameStatus[42] = 0;
                }
                // Resets the clip to the full 240x240 area before drawing the level label.
                g.setClip(gameStatus[0], gameStatus[1], 240, 240);
                StringBuffer buffer = new StringBuffer();
                buffer.append("\u7b2c");
                buffer.append(gameStatus[17] + 1);
                buffer.append("\u5173  ");
                buffer.append(GameCanvas.str[MAP_OFFSET[gameStatus[17]]]);
                GameCanvas.drawLabel(g, gameStatus[0] + 120, gameStatus[1] + 200, buffer.toString(), 17, 0xf47c04);
                // Opens the confirm dialog with option 1 preselected.
                if (gameStatus[3] == 1) {
                    gameStatus[13] = 1;
                    gameStatus[16] = 1;
                    setSoftKeyLabels("", "");
                    return;
                }
                // Countdown after a choice: returns every frame, ignoring input, until
                // gameStatus[15] reaches 10, then leaves for screen 1 with sub-state 7.
                if (gameStatus[15] > 0) {
                    ++gameStatus[15];
                    if (gameStatus[15] < 10) {
                        return;
                    }
                    gameStatus[12] = 0;
                    gameStatus[13] = 7;
                    gameStatus[11] = 1;
                    return;
                }
                if (gameStatus[41] == 0) {
                    if (GameCanvas.isFlagSet(2) == 1 || GameCanvas.isFlagSet(gameMode[2]) == 1 || GameCanvas.isFlagSet(gameMode[3]) == 1) {
                        gameStatus[41] = 2;
                    } else if (GameCanvas.isFlagSet(5) == 1 || GameCanvas.isFlagSet(gameMode[4]) == 1 || GameCanvas.isFlagSet(gameMode[5]) == 1) {
                        gameStatus[41] = -2;
                    }
                }
                if (gameStatus[41] == 2) {
                    if (MAP_OFFSET[gameStatus[17]] < MAP_OFFSET[gameStatus[18]]) {
                        // skip forward past the levels of the current stage
                        i = gameStatus[17];
                        // Stops at the first index whose MAP_OFFSET value differs; the guard above
                        // guarantees such an index exists before gameStatus[18].
                        while (MAP_OFFSET[gameStatus[17]] == MAP_OFFSET[i]) {
                            ++i;
                        }
                        gameStatus[17] = (byte) i;
                        gameStatus[21] = -1;
                        this.pressKey(9);
                    }
                } else if (gameStatus[41] == -2 && MAP_OFFSET[gameStatus[17]] > 0) {
                    // skip back past the levels of the current stage
                    i = gameStatus[17];
                    // Walks down to the last index of the preceding MAP_OFFSET value; the guard
                    // MAP_OFFSET > 0 is what lets the loop find a lower value.
                    while (MAP_OFFSET[gameStatus[17]] == MAP_OFFSET[i]) {
                        --i;
                    }
                    gameStatus[17] = (byte) i;
                    // Moves further back by a count that depends on the value reached: 0 stays
                    // put, 6, 12 and 14 go back one more, any other value two more.
                    switch (MAP_OFFSET[gameStatus[17]]) {
                        case 0:
                            gameStatus[17] = gameStatus[17];
                            break;
                        default:
                            gameStatus[17] -= 2;
                            break;
                        case 12:
                        case 6:
                        case 14:
                            gameStatus[17]--;
                            break;
                    }
                    gameStatus[21] = -1;
                    this.pressKey(9);
                }
                // Press latch: a detected press sets gameStatus[41] to ±2, the step happens only
                // at ±2, and the counter then decays to 0 over the next frames, so a held key
                // moves at most once every two frames.
                if (gameStatus[41] > 0) {
                    --gameStatus[41];
                } else if (gameStatus[41] < 0) {
                    ++gameStatus[41];
                }
                // Same ±2 latch as gameStatus[41], but this one moves one level at a time, never
                // past gameStatus[18] or below 0.
                if (gameStatus[40] == 0) {
                    if (GameCanvas.isFlagSet(1) == 1 || GameCanvas.isFlagSet(gameMode[6]) == 1 || GameCanvas.isFlagSet(gameMode[7]) == 1) {
                        gameStatus[40] = 2;
                    } else if (GameCanvas.isFlagSet(6) == 1 || GameCanvas.isFlagSet(gameMode[8]) == 1 || GameCanvas.isFlagSet(gameMode[9]) == 1) {
                        gameStatus[40] = -2;
                    }
                }
                if (gameStatus[40] == 2) {
                    if (gameStatus[17] < gameStatus[18]) {
                        gameStatus[17]++;
                        gameStatus[21] = -1;
                        this.pressKey(9);
                    }
                } else if (gameStatus[40] == -2 && gameStatus[17] > 0) {
                    gameStatus[17]--;
                    gameStatus[21] = -1;
                    this.pressKey(9);
                }
                if (gameStatus[40] > 0) {
                    --gameStatus[40];
                } else if (gameStatus[40] < 0) {
                    ++gameStatus[40];
                }
                // gameStatus[2] == 1 confirms like a key press and is consumed here.
                if (GameCanvas.isFlagSet(8) == 1 || GameCanvas.isFlagSet(gameMode[0]) == 1 || GameCanvas.isFlagSet(gameMode[1]) == 1 || gameStatus[2] == 1) {
                    gameStatus[2] = 0;
                    gameStatus[15] = 1;
                    // gameStatus[21] is set to -1 whenever the cursor moves, so gameMode[11] and
                    // gameMode[13] (25000) are reset only when the level changed since the last
                    // start.
                    if (gameStatus[21] < 0) {
                        gameMode[11] = 0;
                        gameMode[13] = 25000;
                        gameStatus[21] = 2;
                    }
                    this.stopSound();
                    this.pressKey(6);
                    return;
                }
            } else {
                g.setColor(0);
                g.fillRect(gameStatus[0] + 16, gameStatus[1] + 32, 208, 144);
                g.setColor(0x52ad00);
                // The shift binds after the addition, so this is (gameStatus[16] + 2) * 32: option
                // 0 highlights from y+104 and option 1 from y+136, behind the two answer lines
                // drawn below.
                g.fillRect(gameStatus[0] + 16, gameStatus[1] + 40 + (gameStatus[16] + 2 << 5), 208, 32);
                int delta = (32 - gameStatus[6]) / 2;
                g.setColor(0xffffff);
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 40 + 32 - delta, "\u60a8\u786e\u5b9a\u8981");
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 40 + 64 - delta, "\u8fd4\u56de\u4e3b\u83dc\u5355?");
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 40 + 96 - delta, "\u662f");
                GameCanvas.drawCentered(g, gameStatus[0], gameStatus[1] + 40 + 128 - delta, "\u5426");
                if (GameCanvas.isFlagSet(8) == 1 || GameCanvas.isFlagSet(gameMode[0]) == 1 || GameCanvas.isFlagSet(gameMode[1]) == 1) {
                    GameCanvas.dataLan[0] = 0L;
                    // Option 0 leaves for screen 2 with a fresh init; option 1 returns to level
                    // select without re-running init, since gameStatus[12] stays 1.
                    if (gameStatus[16] == 0) {
                        gameStatus[12] = 0;
                        gameStatus[11] = 2;
                    } else if (gameStatus[16] == 1) {
                        gameStatus[13] = 0;
                        setSoftKeyLabels("\u9009\u62e9", "\u4e3b\u83dc\u5355");
                        gameStatus[4] = 1;
                    }
                    this.pressKey(6);
                    return;
                }
                if (GameCanvas.isFlagSet(1) != 1 && GameCanvas.isFlagSet(gameMode[6]) != 1 && GameCanvas.isFlagSet(gameMode[7]) != 1 && GameCanvas.isFlagSet(6) != 1 && GameCanvas.isFlagSet(gameMode[8]) != 1 && GameCanvas.isFlagSet(gameMode[9]) != 1) {
                    return;
                }
                GameCanvas.dataLan[0] = 0L;
                ++gameStatus[16];
                if (gameStatus[16] > 1) {
                    gameStatus[16] = 0;
                }
                this.pressKey(9);
            }
        } catch (Exception e) {
        }
    }
}
