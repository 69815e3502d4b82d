import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas. updateSprite moves one sprite, resolves its collisions with
// tiles and other sprites, steps its animation and awards points.
final class GameCanvas extends Canvas
implements Runnable
{
    private static SuperPangQVGA midlet;
    static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    /**
     * Each row is type, x, y, then per-type counters [3]..[6]. Type 0 or less marks an unused row.
     */
    private static short[][] sprites = new short[70][7];
    private static byte[][] spriteTable;
    private static byte[] byteBuffer;
    private static byte[] tileMap;
    private static byte[] bonusData;
    private static byte[] backgroundData;
    static byte[] state = new byte[48];
    private static int[] scoreValues = new int[22];
    private static Image[] images = new Image[8];
    private int extraScore = 0;
    private static short[][] animFrames;
    private static byte[] levelIndex;
    private MidiPlayer soundPlayer = new MidiPlayer(6, midiFileNames);


    /**
     * Moves sprite spriteIndex vertically, then horizontally. It then resolves sprite hits,
     * pickups and contacts with row 0, lifetime and leaving the screen. It returns early once the
     * sprite is removed or retyped.
     */
    private void updateSprite(int spriteIndex) {
        int j = 0;
        short x = sprites[spriteIndex][1];
        short y = sprites[spriteIndex][2];
        short type = sprites[spriteIndex][0];
        short dx = (short) spriteTable[type][2];
        short dy = (short) spriteTable[type][3];
        short width = (short) spriteTable[type][4];
        short height = (short) spriteTable[type][5];
        short flags = (short) spriteTable[type][10];
        // Gives an inset of 2 below 16, 4 from 32 up, else (width/16)<<1. So 16..31 gives 2 and
        // 32..47 gives 4.
        int insetX;
        if (width < 16) {
            insetX = 2;
        } else if (width >= 48) {
            insetX = 4;
        } else {
            insetX = width / 16 << 1;
        }
        int insetY;
        if (height < 16) {
            insetY = 2;
        } else if (height >= 48) {
            insetY = 4;
        } else {
            insetY = height / 16 << 1;
        }
        // Types 51 and 56 test only a 4-pixel strip starting 6 pixels in.
        if (type == 51 || type == 56) {
            insetX = 0;
            x += 6;
            width = 4;
        } else if (type == 59) {
            insetX = 4;
        }
        // Types 53 and 54 move sideways only when state[40] % 3 is 2.
        if ((type == 53 || type == 54) && state[40] % 3 < 2) {
            dx = 0;
        } else if ((flags & 0x10) != 0 && spriteTable[type][3] >= 10) {
            dx = animFrames[spriteTable[type][3] + 1][sprites[spriteIndex][4]];
        } else if ((type == 111 || type == 113 || type == 115) && sprites[spriteIndex][3] < 6) {
            dx = 0;
            dy = 0;
        }
        if (type > 0 && type <= 50) {
            if (type >= 27 && width == 24) {
                insetX -= 2;
            }
            if (extraScore > 0 || state[44] == 1 || (state[35] > 0 && state[40] % 2 == 0)) {
                dx = 0;
                dy = 0;
            } else if (state[40] % 2 == 0) {
                if (type >= 27 && type <= 38) {
                    dx /= 2;
                } else if (type >= 39 && type <= 50) {
                    dy /= 2;
                }
            }
            // Balls use no vertical inset, so their full height meets tiles.
            insetY = 0;
        } else {
            // [6] counts down to 0 and blocks repeat hits while positive.
            if (sprites[spriteIndex][6] > 0) {
                sprites[spriteIndex][6]--;
            }
            if (spriteTable[type][6] != 0) {
                if (type >= 72 && type <= 84) {
                    // Counter [3] is read as an unsigned byte here, so -56 is compared as 200.
                    int phase;
                    if ((phase = sprites[spriteIndex][3]) < 0) {
                        phase += 256;
                    }
                    if (scoreValues[10] == phase) {
                        sprites[spriteIndex][3] = 1;
                    }
                } else if (sprites[spriteIndex][3] < spriteTable[type][6] && (extraScore == 0 || type < 72)) {
                    sprites[spriteIndex][3]++;
                }
            }
            if (extraScore > 0 && type >= 72) {
                dx = 0;
                dy = 0;
            }
        }
        if (dy != 0) {
            // A ball above y=8 moves no sideways and drops 8 pixels only when state[15] % 8 is 0.
            // Types 1..26 record the new y as their bounce anchor.
            if (sprites[spriteIndex][2] + insetY < 8 && type > 0 && type <= 50) {
                dx = 0;
                if (state[15] % 8 == 0) {
                    dy = 8;
                    y += 8;
                }
                if (type > 0 && type <= 26 && y + insetY >= 8) {
                    sprites[spriteIndex][3] = y;
                }
            } else if ((flags & 0x10) != 0) {
                // Balls 1..26 follow a bounce curve from anchor [3]: y = anchor +
                // animFrames[[5]][j]. Past either end of the table the curve continues in straight
                // steps of delta = f[0] - f[1]. For example, with frames {0,-4,-7} delta is 4, j =
                // -1 gives anchor-4, and j = 4 gives anchor-7+2*4 = anchor+1. dy is then reset to
                // the real displacement, so the tile tests below see the true direction.
                if (type > 0 && type <= 26) {
                    short anchor = sprites[spriteIndex][3];
                    j = sprites[spriteIndex][4];
                    int frameCount = animFrames[sprites[spriteIndex][5]].length;
                    int delta = animFrames[sprites[spriteIndex][5]][0] - animFrames[sprites[spriteIndex][5]][1];
                    if (j < frameCount / 2) {
                        if (j < 0) {
                            y = (short) (anchor + (animFrames[sprites[spriteIndex][5]][0] + j * delta));
                        } else {
                            y = (short) (anchor + animFrames[sprites[spriteIndex][5]][j]);
                        }
                    } else if (j >= frameCount) {
                        y = (short) (anchor + (animFrames[sprites[spriteIndex][5]][frameCount - 1] + (j - frameCount + 1) * delta));
                    } else {
                        y = (short) (anchor + animFrames[sprites[spriteIndex][5]][j]);
                    }
                    dy = (short) (y - sprites[spriteIndex][2]);
                    sprites[spriteIndex][4]++;
                } else {
                    // The index stops at the last frame, so the final dy repeats.
                    dy = animFrames[spriteTable[type][3]][sprites[spriteIndex][4]];
                    if (++sprites[spriteIndex][4] >= animFrames[spriteTable[type][3]].length) {
                        sprites[spriteIndex][4] = (short) (animFrames[spriteTable[type][3]].length - 1);
                    }
                    y += dy;
                }
            } else {
                y += dy;
            }
            int hit = 0;
            // Tile collision applies only to flag-4 sprites whose stored y plus insetY is already
            // at least 8.
            if ((flags & 4) != 0 && sprites[spriteIndex][2] + insetY >= 8) {
                if (dy < 0) {
                    // countHits direction codes as used here are 0 right, 1 left, 2 up and 3 down.
                    // A result of 0 means no tile was hit; otherwise it picks which 8-pixel cell
                    // blocked.
                    if ((hit = countHits(type, x, y, insetX, insetY, dy, 2)) == 0) {
                        // Screen edges count as hits: the top at 0, the bottom at 192, and left
                        // and right at 0 and 240 unless flag 1 is set.
                        if (y < 0) {
                            sprites[spriteIndex][2] = 0;
                            hit = 1;
                        }
                    } else {
                        // Snaps the top to the row below the blocking cell. For example, y=37,
                        // insetY=0, hit=1 gives (4+1)<<3 = 40, and each higher hit adds one more
                        // row.
                        sprites[spriteIndex][2] = (short) ((y + insetY + 8 * (hit - 1)) / 8 + 1 << 3);
                        int found = 0;
                        // Types 51..56 that reach a ceiling first look for a ball overlapping at
                        // the snapped position. If one is found the tile hit is dropped and the
                        // ball collision handles it.
                        if (type >= 51 && type <= 56) {
                            for (j = 69; j > 0; j--) {
                                if (sprites[j][0] > 0 && sprites[j][0] <= 50 && sprites[j][2] >= 8 && collides(spriteIndex, j) == 1) {
                                    y = sprites[spriteIndex][2];
                                    hit = 0;
                                    found = 1;
                                    break;
                                }
                            }
                        }
                        if ((type == 51 || type == 56) && found == 0) {
                            // Finds the first solid tile above the snapped top in 2-pixel steps.
                            // If none is found, j keeps the 0 left by the loop above, so the left
                            // column is used.
                            for (int col = 0; col <= width; col += 2) {
                                if (tileAt(sprites[spriteIndex][2] - 1, x + col) == 1) {
                                    j = col;
                                    break;
                                }
                            }
                            int col = (x + j) / 8;
                            int row = sprites[spriteIndex][2] / 8 - 1;
                            int tile;
                            // tileMap rows are 30 cells of 8 pixels, 240 pixels wide. Codes above
                            // 32 are mapped through findExitDirection before use.
                            if ((tile = tileMap[row * 30 + col]) > 32) {
                                tile = findExitDirection(col, row);
                            }
                            int span = 8;
                            byte letter = 0;
                            if (tile <= 6) {
                                scoreValues[11] += 20;
                                if (scoreValues[11] > 999999) {
                                    scoreValues[11] = 999999;
                                }
                                updateHiScore();
                                if (state[14] == 1 && scoreValues[11] > scoreValues[14]) {
                                    scoreValues[14] = scoreValues[11];
                                    state[4] = 2;
                                }
                                // Tiles 1 and 2 first walk left until a tile 0 is found, so the
                                // clearing below always starts at the head of the run.
                                if (tile == 1 || tile == 2) {
                                    do {
                                        col--;
                                        if ((tile = tileMap[row * 30 + col]) > 32) {
                                            tile = findExitDirection(col, row);
                                        }
                                    } while (tile != 0);
                                }
                                // Clears a connected run of tiles 0..6. Tiles 0 and 1 step right,
                                // 4 and 5 step up, and 2, 3 and 6 end the run after being cleared.
                                // Each cleared cell becomes 32 in tileMap and is redrawn from
                                // backgroundData into images[6]. span grows by 8 per extra cell.
                                while (tile <= 6) {
                                    if (tileMap[row * 30 + col] > 32) {
                                        letter = tileMap[row * 30 + col];
                                        // This maps the letter to bonus code 96+(letter-33). Code
                                        // 104 drops only once, guarded by spriteTable[0][7]. Later
                                        // cells give no drop.
                                        if (96 + (letter - 32 - 1) == 104) {
                                            if (spriteTable[0][7] == 0) {
                                                spriteTable[0][7] = 1;
                                            } else {
                                                letter = 0;
                                            }
                                        }
                                    }
                                    tileMap[row * 30 + col] = 32;
                                    drawTile(images[6].getGraphics(), 3, backgroundData[row * 30 + col], col << 3, row << 3);
                                    screenGraphics.setClip(state[0], state[1], 240, 240);
                                    screenGraphics.setColor(16777215);
                                    screenGraphics.fillRect(state[0] + (col << 3), state[1] + (row << 3) + 8, 8, 8);
                                    if (tile == 6 || tile == 2 || tile == 3) {
                                        break;
                                    }
                                    if (tile == 0 || tile == 1) {
                                        col++;
                                    }
                                    if (tile == 5 || tile == 4) {
                                        row--;
                                    }
                                    if ((tile = tileMap[row * 30 + col]) > 32) {
                                        tile = findExitDirection(col, row);
                                    }
                                    span += 8;
                                }
                                if (letter != 0) {
                                    int px = col << 3;
                                    int py = row << 3;
                                    // Because span = 8 * cells, px - span + 8 is the left edge of
                                    // a horizontal run. For example, cols 10..13 give span 32 and
                                    // x = 80 + (32-16)/2 = 88. Vertical runs place the drop beside
                                    // the column instead.
                                    if (tile <= 2) {
                                        hit = spawnEntity(px - span + 8 + (span - 16) / 2, py - 4, 59);
                                        sprites[hit][5] = (short) (96 + (letter - 32 - 1));
                                    } else {
                                        hit = spawnEntity(px - 4, py + (span - 16) / 2, 59);
                                        sprites[hit][5] = (short) (96 + (letter - 32 - 1));
                                    }
                                }
                                pressKey(10);
                                if (type == 56) {
                                    removeEntity(spriteIndex);
                                    return;
                                }
                            }
                        }
                    }
                } else if ((hit = countHits(type, x, y, insetX, insetY, dy, 3)) == 0) {
                    if (y + height >= 192) {
                        sprites[spriteIndex][2] = (short) (192 - height);
                        hit = 1;
                    }
                } else {
                    // Snaps the bottom onto the blocking row. For example, y=100, height=16,
                    // insetY=2, hit=1 gives (114/8<<3)-16 = 96.
                    sprites[spriteIndex][2] = (short) (((y + height - insetY - 8 * (hit - 1)) / 8 << 3) - height);
                }
            }
            if (hit == 0) {
                sprites[spriteIndex][2] = y;
            } else {
                y = sprites[spriteIndex][2];
                // Types 108 and 109 end on landing: state 8, spawn types 71 and 70, and stop this
                // update.
                if (type == 108 || type == 109) {
                    setEntityType(spriteIndex, 8);
                    spawnEntity(sprites[spriteIndex][1], sprites[spriteIndex][2], 71);
                    spawnEntity(sprites[spriteIndex][1], sprites[spriteIndex][2], 70);
                    pressKey(10);
                    return;
                }
                if ((flags & 0x10) != 0) {
                    if (dy < 0) {
                        // A ceiling hit mirrors the frame index so the ball starts coming down.
                        // With length 20 and j = 10 the new index is 19-7 = 12.
                        sprites[spriteIndex][4] = (short) (animFrames[sprites[spriteIndex][5]].length - 1 - (sprites[spriteIndex][4] - 3));
                    } else {
                        // Near the floor the curve restarts at frame 2, with the anchor set so
                        // that frame 0 matches the current y.
                        if (y + height >= 184) {
                            if (sprites[spriteIndex][5] == 1 && sprites[spriteIndex][5] == 1) {
                                sprites[spriteIndex][5] = (short) spriteTable[type][3];
                            }
                            sprites[spriteIndex][4] = 2;
                            sprites[spriteIndex][3] = (short) (y - animFrames[sprites[spriteIndex][5]][0]);
                        } else {
                            sprites[spriteIndex][4] = (short) (animFrames[sprites[spriteIndex][5]].length - 1 - (sprites[spriteIndex][4] - 3));
                        }
                        // Types 21 and 22 swap [6] between 4 and 5 on each floor bounce.
                        if (type == 21 || type == 22) {
                            if (sprites[spriteIndex][6] == 5) {
                                sprites[spriteIndex][6] = 4;
                            } else {
                                sprites[spriteIndex][6] = 5;
                            }
                        }
                    }
                } else if (spriteTable[type][8] != 0) {
                    // Sprites with spriteTable[type][8] set change state on a tile hit. Types
                    // 27..50 go to state 7 and keep updating; all others go to state 8 and stop.
                    if (type < 27 || type > 50) {
                        setEntityType(spriteIndex, 8);
                        return;
                    }
                    setEntityType(spriteIndex, 7);
                }
            }
        }
        if (dx != 0) {
            x += dx;
            int hit = 0;
            if ((flags & 4) != 0 && sprites[spriteIndex][2] + insetY >= 8) {
                if (dx < 0) {
                    if ((hit = countHits(type, x, y, insetX, insetY, dx, 1)) == 0) {
                        if (x < 0 && (flags & 1) == 0) {
                            sprites[spriteIndex][1] = 0;
                            hit = 1;
                        }
                    } else {
                        // Types 72 and up climb a one-cell step. This happens only when the
                        // blocked cell is at the foot row and the cells at aligned-1 and at head
                        // height are clear. checkY holds an x coordinate, because tileAt takes y
                        // first.
                        if (type >= 72) {
                            int checkY;
                            if (hit == 1) {
                                checkY = x + insetX;
                            } else {
                                checkY = x + insetX + 8;
                            }
                            int aligned = (y + height - 1) / 8 << 3;
                            if (tileAt(y + height - 1, checkY) == 1 && tileAt(aligned - 1, checkY) == 0 && tileAt(aligned - height, checkY) == 0) {
                                y = (short) (aligned - height);
                                sprites[spriteIndex][2] = y;
                                hit = 0;
                            }
                        }
                        if (hit != 0) {
                            // For example, x=37, insetX=2, hit=1 snaps to (39/8+1)<<3 = 40, just
                            // right of the blocking cell.
                            sprites[spriteIndex][1] = (short) ((x + insetX + 8 * (hit - 1)) / 8 + 1 << 3);
                        }
                    }
                } else if ((hit = countHits(type, x, y, insetX, insetY, dx, 0)) == 0) {
                    if (x + width >= 240 && (flags & 1) == 0) {
                        sprites[spriteIndex][1] = (short) (240 - width);
                        hit = 1;
                    }
                } else {
                    if (type >= 72) {
                        int checkY;
                        if (hit == 1) {
                            checkY = x + width - insetX;
                        } else {
                            checkY = x + width - insetX - 8;
                        }
                        int aligned = (y + height - 1) / 8 << 3;
                        if (tileAt(y + height - 1, checkY) == 1 && tileAt(aligned - 1, checkY) == 0 && tileAt(aligned - height, checkY) == 0) {
                            y = (short) (aligned - height);
                            sprites[spriteIndex][2] = y;
                            hit = 0;
                        }
                    }
                    if (hit != 0) {
                        sprites[spriteIndex][1] = (short) (((x + width - insetX - 8 * (hit - 1)) / 8 << 3) - width);
                    }
                }
            }
            if (hit == 0) {
                sprites[spriteIndex][1] = x;
                // Types 118/119 become 120/121 when the foot edge is over tile 24 or 25, and
                // switch back when it leaves them.
                if (type >= 118 && type <= 121) {
                    byte tileValue;
                    if (dx > 0) {
                        tileValue = tileMap[(y + height) / 8 * 30 + (x + width - insetX) / 8];
                    } else {
                        tileValue = tileMap[(y + height) / 8 * 30 + (x + insetX) / 8];
                    }
                    if (type <= 119) {
                        if (tileValue == 24 || tileValue == 25) {
                            sprites[spriteIndex][0] += 2;
                            return;
                        }
                    } else if (tileValue != 24 && tileValue != 25) {
                        sprites[spriteIndex][0] -= 2;
                        return;
                    }
                }
            } else {
                if ((x = sprites[spriteIndex][1]) == 0 || x == 240 - width) {
                    if (type == 104 || type == 105) {
                        // Types 104 and 105 lose one from [5] per wall contact. At 1 or less they
                        // are drawn one last time and removed.
                        if (--sprites[spriteIndex][5] <= 1) {
                            short bulletX;
                            if (type == 104) {
                                bulletX = (short) (x + width / 3);
                            } else {
                                bulletX = (short) (x - width / 3);
                            }
                            drawClipped(4 + (spriteTable[type][0] & 0x3f), width, height, bulletX, y + 8, spriteTable[type][1]);
                            removeEntity(spriteIndex);
                            return;
                        }
                    } else if (type == 120 || type == 121) {
                        // Types 120 and 121 lose 4 per wall contact and become 127 or 126 at 0,
                        // depending on spriteTable[type][0].
                        sprites[spriteIndex][5] -= 4;
                        if (sprites[spriteIndex][5] <= 0) {
                            if (spriteTable[type][0] == 0) {
                                sprites[spriteIndex][0] = 127;
                                return;
                            }
                            sprites[spriteIndex][0] = 126;
                            return;
                        }
                    }
                }
                if (type != 108 && type != 109 && spriteTable[type][8] != 0) {
                    setEntityType(spriteIndex, 8);
                    // Types 104 and 105 go on to sprite collision after the state change.
                    if (type != 104 && type != 105) {
                        return;
                    }
                }
            }
        }
        if ((spriteTable[type][10] & 0x40) != 0) {
            for (int other = 69; other > 0; other--) {
                // Row 0 is never a target, since the scan stops above it. Attackers of type 85 and
                // up hit only balls, and only when their own [6] is 0. Type 59 is hit only with
                // code 105. The first match ends the scan, except for types 116..127.
                if (spriteIndex != other && sprites[other][0] > 0 && (spriteTable[sprites[other][0]][10] & 8) == 0 && sprites[other][2] + insetY >= 8
                        && (type < 85 || sprites[spriteIndex][6] <= 0 && sprites[other][0] > 0 && sprites[other][0] <= 50)
                        && (sprites[other][0] != 59 || sprites[other][5] == 105) && (sprites[other][0] < 85 || sprites[other][6] <= 0)
                        && collides(spriteIndex, other) == 1) {
                    short otherType;
                    // Balls and type 59 have [5] zeroed so they always go. Types 102..110 take no
                    // health loss.
                    if ((otherType = sprites[other][0]) > 0 && otherType <= 50 || otherType == 59) {
                        sprites[other][5] = 0;
                    } else if (otherType < 102 || otherType > 110) {
                        sprites[other][5] -= 4;
                    }
                    // The attacker's cost depends on the target width: 8 gives 1, 24 gives 2, 32
                    // gives 4, any other gives 8.
                    byte weight = spriteTable[otherType][4];
                    int damage;
                    if (otherType >= 111 && otherType <= 115 && sprites[other][4] == -1 && type >= 56 && type <= 58) {
                        damage = 0;
                    } else if (weight == 8) {
                        damage = 1;
                    } else if (weight == 24) {
                        damage = 2;
                    } else if (weight == 32) {
                        damage = 4;
                    } else {
                        damage = 8;
                    }
                    if (type < 85 || (spriteTable[type][10] & 0x80) != 0) {
                        sprites[spriteIndex][5] -= damage;
                    }
                    // A surviving target gets 8 steps in [6] before it can be hit again.
                    if (sprites[other][5] > 0) {
                        if (spriteTable[otherType][9] != 0) {
                            setEntityType(other, 9);
                        }
                        sprites[other][6] = 8;
                    } else if (otherType > 0 && otherType <= 50) {
                        if (type >= 51 && type <= 58) {
                            popBall(other, 0);
                        } else {
                            popBall(other, 2);
                        }
                        pressKey(6);
                    } else {
                        if (otherType != 59 && (otherType < 85 || otherType > 87)) {
                            int points = 100;
                            // For types 111..115, the first kill of a chain pays 20, then 40 and
                            // 80, then 200 each. A target whose [4] is not -1 resets the chain.
                            if (otherType >= 111 && otherType <= 115) {
                                if (state[38] != -1) {
                                    state[38] = -1;
                                    state[39] = 0;
                                    points = 20;
                                } else {
                                    state[39]++;
                                    if (state[39] >= 3) {
                                        points = 200;
                                    } else {
                                        points = state[39] * 40;
                                    }
                                }
                                if (sprites[other][4] != -1) {
                                    state[38] = 0;
                                }
                            }
                            // Types 116..127 pay nothing and are retyped rather than removed, and
                            // the scan continues.
                            if (otherType >= 116 && otherType <= 127) {
                                points = 0;
                            } else {
                                pressKey(10);
                            }
                            scoreValues[11] += points;
                            if (otherType >= 116 && otherType <= 127) {
                                if (spriteTable[otherType][0] == 0) {
                                    sprites[other][0] = 127;
                                    continue;
                                }
                                sprites[other][0] = 126;
                                continue;
                            }
                            // Subtracting 32 and halving centres the spawned type 68 on the
                            // target; a 48-wide target gives +8.
                            spawnEntity(sprites[other][1] + (spriteTable[sprites[other][0]][4] - 32) / 2, sprites[other][2] + (spriteTable[sprites[other][0]][5] - 32) / 2,
                                    68);
                            if (otherType >= 111 && otherType <= 115 && sprites[other][4] == 1) {
                                int spawned = spawnEntity(sprites[other][1], sprites[other][2], 59);
                                sprites[spawned][5] = (short) (97 + randomInt(2));
                            }
                        } else {
                            int points;
                            if (otherType == 59) {
                                points = (state[17] + 1) * 200;
                            } else {
                                int spawned = spawnEntity(sprites[other][1], sprites[other][2], 59);
                                if (otherType == 85) {
                                    sprites[spawned][5] = 100;
                                    points = 20000;
                                } else if (otherType == 86) {
                                    sprites[spawned][5] = 100;
                                    points = 10000;
                                } else {
                                    if (spriteTable[0][8] == 0) {
                                        sprites[spawned][5] = 104;
                                        spriteTable[0][8] = 1;
                                    } else {
                                        sprites[spawned][5] = 100;
                                    }
                                    points = 5000;
                                }
                            }
                            scoreValues[11] += points;
                            int spawned = spawnEntity(sprites[other][1], sprites[other][2], 67);
                            // The type-67 sprite carries points/100, so 5000 gives 50.
                            sprites[spawned][5] = (short) (points / 100);
                            pressKey(9);
                        }
                        removeEntity(other);
                    }
                    // Score is capped at 999999 after every award.
                    if (scoreValues[11] > 999999) {
                        scoreValues[11] = 999999;
                    }
                    updateHiScore();
                    if (state[14] == 1 && scoreValues[11] > scoreValues[14]) {
                        scoreValues[14] = scoreValues[11];
                        state[4] = 2;
                    }
                    if (sprites[spriteIndex][5] <= 0) {
                        if (type >= 85) {
                            spawnEntity(sprites[spriteIndex][1] + (width - 32) / 2, sprites[spriteIndex][2] + (height - 32) / 2, 68);
                        }
                        removeEntity(spriteIndex);
                        return;
                    }
                    if ((spriteTable[type][10] & 0x80) != 0) {
                        if (spriteTable[type][9] != 0) {
                            setEntityType(spriteIndex, 9);
                        }
                        sprites[spriteIndex][6] = 8;
                        return;
                    }
                    break;
                }
            }
        }
        if (type == 59) {
            short bonus = sprites[spriteIndex][5];
            if (collides(0, spriteIndex) == 1) {
                if (bonus == 96) {
                    state[23] = 96;
                    state[25] = 12;
                } else if (bonus == 97) {
                    state[23] = 97;
                    state[25] = 2;
                } else if (bonus == 98) {
                    state[23] = 98;
                    state[25] = 1;
                } else if (bonus == 99) {
                    state[23] = 99;
                    state[25] = 1;
                } else if (bonus == 100) {
                    state[31] = 1;
                } else if (bonus == 101) {
                    // Code 101 does not restart while state[35] is still nonzero.
                    if (state[35] == 0) {
                        state[35] = 47;
                        state[36] = 1;
                    }
                } else if (bonus == 102) {
                    extraScore = 47;
                } else if (bonus == 103) {
                    state[37] = 1;
                }
                int points;
                if (bonus >= 105 && bonus <= 114) {
                    points = (state[17] + 1) * 200;
                } else {
                    points = 100;
                    // From the tenth code-104 pickup on, each one pays 10100, because the count is
                    // held at 9.
                    if (bonus == 104 && ++state[21] >= 10) {
                        state[21] = 9;
                        points += 10000;
                    }
                }
                scoreValues[11] += points;
                int spawned = spawnEntity(sprites[spriteIndex][1], sprites[spriteIndex][2], 67);
                sprites[spawned][5] = (short) (points / 100);
                state[4] = 2;
                if (scoreValues[11] > 999999) {
                    scoreValues[11] = 999999;
                }
                updateHiScore();
                if (state[14] == 1 && scoreValues[11] > scoreValues[14]) {
                    scoreValues[14] = scoreValues[11];
                }
                removeEntity(spriteIndex);
                pressKey(9);
                return;
            }
        } else if (extraScore == 0 && (spriteTable[type][10] & 0x80) != 0 && collides(0, spriteIndex) == 1) {
            if (type > 0 && type <= 50) {
                // While state[31] is set, a touching ball is popped instead. This happens only
                // when state[31] is exactly 1, which is then raised to 30.
                if (state[31] > 0) {
                    if (state[31] == 1) {
                        popBall(spriteIndex, 2);
                        pressKey(6);
                        state[31] = 30;
                    }
                } else {
                    sprites[0][6] = 0;
                    sprites[0][4] = 0;
                    state[27] = 1;
                    state[41] = 1;
                    setSoftKeyLabels("", "");
                    stopSound();
                }
            } else if (sprites[0][6] == 0) {
                // Types 106 and 107 turn into 108 + state[22] and pay 100.
                if (type == 106 || type == 107) {
                    sprites[spriteIndex][0] = (short) (108 + state[22]);
                    sprites[spriteIndex][4] = 0;
                    sprites[spriteIndex][3] = 0;
                    scoreValues[11] += 100;
                    state[4] = 2;
                    if (scoreValues[11] > 999999) {
                        scoreValues[11] = 999999;
                    }
                    updateHiScore();
                    if (state[14] == 1 && scoreValues[11] > scoreValues[14]) {
                        scoreValues[14] = scoreValues[11];
                    }
                    return;
                }
                if (state[41] == 0) {
                    sprites[0][6] = 30;
                }
                sprites[spriteIndex][5] -= 4;
                sprites[spriteIndex][6] = 8;
                if (sprites[spriteIndex][5] <= 0) {
                    spawnEntity(sprites[spriteIndex][1] + (width - 32) / 2, sprites[spriteIndex][2] + (height - 32) / 2, 68);
                    removeEntity(spriteIndex);
                    pressKey(10);
                } else if (spriteTable[type][9] != 0) {
                    setEntityType(spriteIndex, 9);
                    return;
                }
            }
        }
        // End of lifetime for non-balls: go to state 7 if the table has one. Otherwise type 59
        // gets 10 more steps once, marked by [6] = 30, and everything else is removed.
        if (spriteTable[type][6] != 0 && (type <= 0 || type > 50) && sprites[spriteIndex][3] == spriteTable[type][6]) {
            if (spriteTable[type][7] != 0) {
                setEntityType(spriteIndex, 7);
                return;
            }
            sprites[spriteIndex][3] = 0;
            if (spriteTable[type][7] == 0) {
                if (type == 59 && sprites[spriteIndex][6] == 0) {
                    sprites[spriteIndex][3] = (short) (spriteTable[type][6] - 10);
                    sprites[spriteIndex][6] = 30;
                    return;
                }
                removeEntity(spriteIndex);
                return;
            }
        }
        // Flag-1 sprites are removed once their centre leaves the left, right or top of the
        // screen.
        if ((flags & 1) != 0 && (x + width / 2 < 0 || x + width / 2 > 240 || y + height / 2 < 0)) {
            if (type >= 111 && type <= 115 && state[38] == -1) {
                state[38] = 0;
            }
            removeEntity(spriteIndex);
        }
        int wallHit;
        // Flag-2 sprites with nothing solid one pixel below go to state 7.
        if ((flags & 2) != 0 && (wallHit = countHits(type, x, y, insetX, 0, 1, 3)) == 0 && spriteTable[type][7] != 0) {
            setEntityType(spriteIndex, 7);
        }
        // Flag-0x20 walkers go to state 7 when the foot cell ahead of them is empty.
        if ((flags & 0x20) != 0 && (dx < 0 && tileAt(y + height, x + insetX) == 0 || dx > 0 && tileAt(y + height, x + width - 1 - insetX) == 0)) {
            setEntityType(spriteIndex, 7);
        }
    }
}
