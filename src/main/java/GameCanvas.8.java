import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable  {
	private MidiPlayer soundPlayer = new MidiPlayer(6, soundNames);
	private static SuperPangQVGA midlet;

	static Graphics screenGraphics = null;
	private static Graphics bufferGraphics = null;

	private static Font font;

	private static short[][] sprites = new short[70][7];		// sprite datas
	private static byte[][] spriteTable;

	private static byte[] byteBuffer;
	private static byte[] tileMap;

	private static byte[] bonusData;

	static byte[] state = new byte[48];
	private static int[] scoreValues = new int[22];

	static long[] bitFlags = new long[1];

	private static Random random = new Random();

	private int extraScore = 0;

	private static String[] messages;

	private static short[][] animFrames;
	private static byte[] flags;

	private static byte[][] enemyPatterns;
	private static byte[][] enemyCounts;

	private int lastKey = -1;

	private void updateSprite(int i, int mode) {

		short type = sprites[i][0];
		int score = 0;

		if (state[44] == 0) {
			if (mode == 0) {
				// Consecutive hits on the same width build a combo in state[39]. The bonus is 100
				// x combo, capped at 400 from the third repeat on.
				if (state[38] != spriteTable[type][4]) {
					state[38] = spriteTable[type][4];
					state[39] = 0;
				}
				else
					state[39]++;
			}

			if (state[14] == 0) {
				if (mode == 1 && spriteTable[type][4] == 8)
					return;
			}

			// state[28] is the running total of hits left on screen. Each pop subtracts what
			// spawnEnemy added: 15 for types 21 and 22, otherwise 1.
			if (type == 21 || type == 22)
				state[28] -= 15;
			else
				state[28] -= 1;
			if (state[28] <= 0) {
				state[28] = 0;
				if (state[14] == 0) {
					state[42] = 1;
					setSoftKeyLabels("", "");
					stopSound();
				}
			}

			if (spriteTable[type][4] == 8) {
				if (mode == 0) {
					if (state[39] == 0)
						scoreValues[11] += 50;
					else
						scoreValues[11] += (state[39] >= 3 ? 4 : state[39]) * 100;
				}

				if (type >= 23 && type <= 26 && mode == 0) {
					extraScore += 15;
				}
			}
			else {
				if (spriteTable[type][4] == 48)
					score = 10;
				else if (spriteTable[type][4] == 32)
					score = 20;
				else if (spriteTable[type][4] == 24)
					score = 30;
				else if (spriteTable[type][4] == 16)
					score = 40;

				if (mode == 0) {
					if (state[39] != 0)
						score = (state[39] >= 3 ? 4 : state[39]) * 100;
				}
				else if (mode == 1) {
					if (state[14] == 0) {
						if (state[39] != -2) {
							state[39] = -2;
						}
						else
							score = 300;
					}
					else
						score = 0;
				}
				else
					score = 0;

				scoreValues[11] += score;

				if (spriteTable[type][6] != 0) {
					if (type >= 17 && type <= 20) {
						byte elem = spriteTable[type][6];
						for (int j = 0; j < enemyPatterns[elem].length; j++) {
							for (int k = 0; k < 2; k++) {
								// Pieces are centred in a 48 px span: (48 - n * w) / 2 + j * w.
								// With n = 4 and w = 8, that gives 8, 16, 24, 32. The second row
								// sits 8 px lower.
								final int index = spawnEntity(sprites[i][1] + (48 - enemyPatterns[elem].length * spriteTable[enemyPatterns[elem][0]][4]) / 2 + j * spriteTable[enemyPatterns[elem][0]][4], sprites[i][2] + 16 + (k << 3), enemyPatterns[elem + k][j]);

								// The animation phase is staggered by column, and the second row
								// is staggered in reverse.
								if (k == 0)
									sprites[index][4] -= j;
								else
									sprites[index][4] -= enemyPatterns[elem].length - 1 - j;

								sprites[index][3] = (short) ((sprites[index][2]) - animFrames[sprites[index][5]][sprites[index][4]]);
							}
						}
					}
					else {
						byte subtype = enemyPatterns[spriteTable[type][6]][0];
						if (sprites[i][6] == 1) {
							if (subtype == 10) subtype = 24;
							else if (subtype == 16) subtype = 26;
						}
						int index = spawnEntity(sprites[i][1], sprites[i][2], subtype);
						sprites[index][1] = sprites[i][1];
						// This centres the child vertically on the parent. The second child is
						// also aligned to the parent's right edge.
						sprites[index][2] += (spriteTable[type][5] - spriteTable[subtype][5]) / 2;
						if (state[14] == 1) {
							if (subtype == 8 || subtype == 14) {
								sprites[index][6] = 1;
							}
						}

						subtype = enemyPatterns[spriteTable[type][6]][1];
						index = spawnEntity(sprites[i][1], sprites[i][2], subtype);
						sprites[index][1] = (short) (sprites[i][1] + spriteTable[type][4] - spriteTable[subtype][4]);
						sprites[index][2] += (spriteTable[type][5] - spriteTable[subtype][5]) / 2;
					}
				}
				else {
					if (type == 21 || type == 22) {
						if (sprites[i][6] == 5) {
							extraScore += 47;
						}
						else
							state[37] = 1;
					}
				}
			}

			if (state[14] == 0) {
				state[30]++;

				if (spriteTable[type][4] != 8)
					state[29]++;

				// bonusData[0] is a cursor into pairs: [cursor - 1] is the item and [cursor] is
				// the pop count that fires it. The cursor moves by 2 even when the item is not
				// positive, and scanning stops once it reaches the array length.
				if (bonusData[0] < bonusData.length && state[29] == (int) bonusData[bonusData[0]]) {
					if (bonusData[bonusData[0] - 1] > 0) {
						final int index = spawnEntity(sprites[i][1] + ((spriteTable[type][4] - 16) / 2), sprites[i][2], 59);
						sprites[index][5] = bonusData[bonusData[0] - 1];

						// This pushes the item out of a solid tile onto the 8 px grid. It is then
						// clamped so that its 16 px bottom stays above 176.
						if (tileAt(sprites[index][2] + 16 - 1, sprites[index][1] + 4) == 1)
							sprites[index][1] = (short) ((((sprites[index][1] + 4) / 8 + 1) << 3) - 4);
						else if (tileAt(sprites[index][2] + 16 - 1, sprites[index][1] + 16 - 1 - 4) == 1)
							sprites[index][1] = (short) ((((sprites[index][1] + 16 - 1 - 4) / 8) << 3) - 16 + 4);

						if (sprites[index][2] + 16 >= 176) {
							sprites[index][2] = 160;
						}
					}

					bonusData[0] += 2;
				}

				// Fixed bonus trigger bytes sit after the 24 x 30 = 720 map cells. Byte 724 is the
				// pop count that fires it, and 722/723 are halved coordinates. Zeroing it makes it
				// fire once per map.
				if (state[30] == (int) tileMap[724]) {
					final int index = spawnEntity(tileMap[722] << 1, tileMap[723] << 1, 59);
					sprites[index][5] = 105;	// animFrames
					tileMap[724] = 0;
				}
			}
			else {
				if (mode == 0)
					state[30]++;

				state[29]++;

				// Every 17 pops advances state[17]. The stage ends instead when the next number
				// would end in 9 or equal 99.
				if (state[29] >= 17) {
					if (((state[17] + 1) % 10) == 9 || state[17] + 1 == 99) {
						state[42] = 1;
						setSoftKeyLabels("", "");
						stopSound();
					}
					else {
						state[29] = 0;
						state[17]++;
						state[46] = state[17];
					}
				}

				state[4] = 2;

				// Every 50 counted hits forces a mode-1 spawn.
				if (state[30] >= 50) {
					state[30] = 0;
					spawnEnemy(1);
				}
			}
		}
		else {
			if (sprites[i][6] == 0) {
				// state[21] stops at 9. After that, each further pickup scores 10000 instead.
				if (++state[21] >= 10) {
					state[21] = 9;
					scoreValues[11] += 10000;
				}
			}
			else
				scoreValues[11] += sprites[i][6] * 100;

			if (scoreValues[11] > 999999) {
				scoreValues[11] = 999999;
			}

			updateHiScore();

			state[42] = 1;
			setSoftKeyLabels("", "");
			stopSound();
		}

		// The family counter is decremented here to match the increment in spawnEnemy, e.g. types
		// 1 and 2 map to slot 0.
		if (spriteTable[type][9] == 0)
			removeEntity(i);
		else {
			int elem = -1;
			if (type == 1 || type == 2) {
				elem = 0;
			}
			else if (type == 3 || type == 4) {
				elem = 1;
			}
			else if (type == 5 || type == 6) {
				elem = 2;
			}
			else if (type == 11 || type == 12) {
				elem = 3;
			}
			else if (type >= 39 && type <= 42) {
				elem = 4;
			}
			else if (type >= 27 && type <= 30) {
				elem = 5;
			}

			if (elem >= 0 && enemyCounts[0][elem] > 0) {
				enemyCounts[0][elem]--;
			}

			setEntityType(i, 9);

			if (spriteTable[type][4] == 48) {
				sprites[i][1] += 8;
				sprites[i][2] += 8;
			}
		}
	}

	private void spawnEnemy(int mode) {

		int type;

		// Types 0 to 5 are capped per level by row lv + 1 of enemyCounts, where 0 means no cap.
		// Once a cap is reached, the pick falls back to types 6 to 9. For example, state[17] = 14
		// gives lv 1 and uses row 2.
		if ((type = randomInt(10)) < 6) {
			final int lv = (state[17] + 1) / 10;

			if (enemyCounts[lv + 1][type] == 0 || enemyCounts[0][type] < enemyCounts[lv + 1][type]) {
				++enemyCounts[0][type];
			}
			else if (enemyCounts[lv + 1][type] == -1 || enemyCounts[0][type] >= enemyCounts[lv + 1][type]) {
				type = 6 + randomInt(4);
			}
		}

		int normal;
		if (type == 0)
			normal = 1;
		else if (type == 1)
			normal = 3;
		else if (type == 2)
			normal = 5;
		else if (type == 3)
			normal = 11;
		else if (type == 4)
			normal = 41;
		else if (type == 5)
			normal = 29;
		else if (type == 6)
			normal = 7;
		else if (type == 7)
			normal = 13;
		else if (type == 8)
			normal = 45;
		else
			normal = 33;

		if (mode != 0) {
			type = 2;
			normal = 21;
		}

		// Each type has a fixed offset of 0, 4 or 6, plus one of five lanes 24 px apart. For
		// example, type 2 in lane 3 gives 6 + 72 = 78.
		int x = (type == 0 ? 0 : (type != 1 && (type >= 2 && type <= 5 || type == 8 || type == 9) ? 6 : 4)) + (randomInt(5)) * 24;

		int index;

		// The hit budget grows by the new sprite's weight: 31, 15, 7 or 3 by width, or 15 for
		// normal 21. It is only kept under 24 + 4 * level, so level 1 allows 28. A nonzero mode
		// skips the limit.
		int hp = (int) state[28];

		if (normal == 21)
			hp += 15;
		else if (spriteTable[normal][4] == 48)
			hp += 31;
		else if (spriteTable[normal][4] == 32)
			hp += 15;
		else
			if (spriteTable[normal][4] == 24)
				hp += 7;
			else if (spriteTable[normal][4] == 16)
				hp += 3;

		int subtype = normal + randomInt(2);

		// Only slots below 58 are kept for enemies, and any other slot returned is freed again.
		if ((index = spawnEntity(x, -spriteTable[subtype][5], subtype)) >= 0 && index < 58) {
			if (hp <= 24 + (((state[17] + 1) / 10) << 2) || mode != 0) {
				if (subtype > 0 && subtype <= 26) {

					sprites[index][5] = 1;
					sprites[index][4] = (short) ((animFrames[sprites[index][5]].length / 2) - 1);
					sprites[index][3] = sprites[index][2];

					if (subtype == 7 || subtype == 8 || subtype == 13 || subtype == 14) {
						sprites[index][6] = 1;
					}

					if (subtype == 21 || subtype == 22) {
						sprites[index][6] = 5;
					}
				}

				state[28] = (byte) hp;
			}
			else {
				removeEntity(index);
			}
		}
		else if (index >= 0)
			removeEntity(index);
	}

	private void pressKey(int key) {

		if (state[8] == 0)
			return;

		try {
			// A looping track that is already playing is not restarted. Keys 0 to 3 loop, and
			// higher keys play once.
			if (key <= 3 && key == state[9])
				return;

			if (key <= 3)
				stopSound();

			if (key <= 3) {
				if (state[8] == 2 && key != 3)
					return;

				soundPlayer.play(key, -1);
				lastKey = key;
				state[9] = (byte) key;
			}
			else {
				if (state[8] == 1 && (key != 4 && key != 5))
					return;

				soundPlayer.play(key, 1);
				lastKey = key;
			}

		} catch (Exception e)  {
			 // Resetting state[9] stops a failed track from blocking later retries.
			 if (key <= 3)
				 state[9] = 12;
		}
	}

	private void stopSound() {
		MidiPlayer.stop();
		lastKey = -1;
		state[9] = 12;
	}

	private void resetSound() {
		MidiPlayer.stop();
		lastKey = -1;
		state[9] = 12;
	}

	private static void drawLabel(Graphics g, int x, int y, String str, int align, int color) {
		g.setClip(state[0], state[1], 240, 240);

		int vertAlign = x;
		int fontSize = font.stringWidth(str);
		if (align != 0) {
			vertAlign = x - fontSize / 2;
		}

		g.setColor(0);
		// The black box behind the text is the string width by state[6] in height.
		g.fillRect(vertAlign, y, fontSize, state[6]);
		g.setColor(color);
		g.drawString(str, vertAlign, y, 0);
	}

	private static void drawCentered(Graphics g, int x, int y, String str) {
		g.drawString(str, x + (240 - font.stringWidth(str)) / 2, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static void drawText(Graphics g, int x, int y, String str) {
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawRedText(Graphics g, int x, int y, String str) {
		g.setColor(255, 0, 0);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// collision type of the map tile under the given pixel position
	private static int tileAt(int x, int y) {
		if (y < 0 || y >= 240 || x < 0 || x >= 192)
			return 0;

		byte tile;

		// The map is column-major with 30 rows. For example, x = 20 and y = 100 gives 2 * 30 + 12
		// = 72. Negative values and tile 32 are empty, and tiles 33 to 42 are always solid.
		if ((tile = tileMap[(x / 8) * 30 + (y / 8)]) < 0 || tile == 32)
			return 0;

		if (tile >= 33 && tile <= 42)
			return 1;

		return byteBuffer[tile];
	}

	// walks a sprite edge over the given distance in 8-pixel steps and returns
	// the step number of the last blocking tile found, or 0 if none
	private static int countHits(int type, int step, int x, int left, int right, int width, int choose) {
		int hit = 0;
		int y;
		int offset;

		int dimW = spriteTable[type][4];
		int dimH = spriteTable[type][5];

		if (width < 0)
			width *= -1;

		if (type == 51 || type == 56)
			dimW = 4;

		if (choose <= 1) {
			for (y = 0; y <= width; y += 8) {
				offset = (choose == 0 ? (dimW - left - y) : (left + y));

				if (tileAt(x + right, step + offset) == 1)
					hit = y / 8 + 1;

				if (tileAt(x + dimH - 1 - right, step + offset) == 1)
					hit = y / 8 + 1;

				int g;
				for (g = 8; g < dimH - 8; g += 8) {
					if (tileAt(x + g, step + offset) == 1)
						hit = y / 8 + 1;
				}

				if (g <= dimH - 8) {
					if (tileAt(x + dimH - 8 - 1, step + offset) == 1)
						hit = y / 8 + 1;
				}
			}
		}
		else {
			for (y = 0; y <= width; y += 8) {
				if (choose != 3 && choose != 4)
					offset = right + y;
				else
					offset = dimH - right - y;

				if (choose == 4 && state[27] == 0) {
					for (int g = 8; g <= dimW - 8; g += 8) {
						int tile;
						if ((tile = tileAt(x + offset, step + g)) == 1 || (tile == 2 && tileAt(x + offset - 8, step + g) == 0)) {
							hit = y / 8 + 1;
						}
					}
				}
				else {
					if (tileAt(x + offset, step + left) == 1) {
						hit = y / 8 + 1;
					}

					if (tileAt(x + offset, step + dimW - 1 - left) == 1) {
						hit = y / 8 + 1;
					}

					int g;
					for (g = 8; g < dimW - 8; g += 8) {
						if (tileAt(x + offset, step + g) == 1)
							hit = y / 8 + 1;
					}

					if (g <= dimW - 8) {
						if (tileAt(x + offset, step + (dimW - 8) - 1) == 1)
							hit = y / 8 + 1;
					}
				}
			}
		}

		return hit;
	}

	private static int findExitDirection(int row, int col) {
		int dir = -1;

		byte[] tiles = tileMap;
		// Later matches override earlier ones, so the order of precedence is 4, 3, 1, 0, and 6 is
		// returned when none match. Neighbours on every side must be inside the map.
		if (tiles[row + 1 + col * 30] == 1 || tiles[row + 1 + col * 30] == 2)
			dir = 0;
		if (tiles[row - 1 + col * 30] == 0)
			dir = 1;
		if (tiles[row + ((col + 1) * 30)] == 4 || tiles[row + ((col + 1) * 30)] == 5)
			dir = 3;
		if (tiles[row + ((col - 1) * 30)] == 3)
			dir = 4;

		if (dir == -1)
			dir = 6;

		return dir;
	}

	private static void updateHiScore() {
		if (scoreValues[11] >= scoreValues[13]) {
			if (++state[21] > 9)
				state[21] = 9;

			// The next threshold is the first step above the score, so 85000 moves it to 120000.
			if (scoreValues[11] < 50000)
				scoreValues[13] = 50000;
			else if (scoreValues[11] < 80000)
				scoreValues[13] = 80000;
			else if (scoreValues[11] < 120000)
				scoreValues[13] = 120000;
			else if (scoreValues[11] < 160000)
				scoreValues[13] = 160000;
			else if (scoreValues[11] < 200000)
				scoreValues[13] = 200000;
			else if (scoreValues[11] < 300000)
				scoreValues[13] = 300000;
			else if (scoreValues[11] < 400000)
				scoreValues[13] = 400000;
			else if (scoreValues[11] < 600000)
				scoreValues[13] = 600000;
			else if (scoreValues[11] < 800000)
				scoreValues[13] = 800000;
			else if (scoreValues[11] < 999999)
				scoreValues[13] = 999999;
			else
				scoreValues[13] = 1000000;

			state[4] = 2;
		}
	}

	private static int randomInt(int val) {
		// The unsigned shift clears the sign bit, so the result is 0..val-1. A val of 0 throws
		// ArithmeticException.
		return (random.nextInt() >>> 1) % val;
	}

	private static int isFlagSet(int val) {
		if (val == 0)
			return 0;

		// The shift count is taken mod 64. Flag 0 is never reported as set.
		if ((1L << val & bitFlags[0]) != 0)
			return 1;

		return 0;
	}

}
