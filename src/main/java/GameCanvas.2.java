import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
	// shared game state: offsets, input flags, screen ids, load steps and counters
	static byte[] state = new byte[48];
	private static short[][] ePos;
	private static int[] scoreValues = new int[22];

	private static String[] msgs;
	private static Image[] images = new Image[8];
	private static Graphics g = null;
	private static byte[][] easys;
	private static byte[] infoData;
	private static byte[] mapData;
	private static byte[] easyLevel;
	private static byte[] levelIndex;
	private static byte[] background;
	private static byte[][] dataTables;
	static long[] flgLoose = new long[1];
	private static Font font;
	private static String urlAdress;
	private static SuperPangQVGA ln;

	private String[] lines;
	private int scrollOffset;

	// loads the resources of the screen in state[13] over several frames
	private void resources(Graphics g) {
		try {
			// The first branch only blanks the screen, shows the loading text and silences sound.
			if (state[12] == 0) {
				state[12] = 1;
				g.setColor(0x000000);
				g.fillRect(state[0], state[1], 240, 240);
				g.setColor(0xFFFFFF);
				drawCentered(g, state[0], state[1] + 240 / 2, "\u8f7d\u5165\u4e2d");
				resetSound();
				setSoftKeyLabels("", "");
			} else if (state[12] == 1) {
				state[12] = 2;
				for (int i = 0; i < images.length; i++) {
					// Images 1, 4 and 5 stay loaded across screens; every other slot and the level
					// data is released before the next load.
					if (i != 1 && i != 4 && i != 5) {
						images[i] = null;
					}
				}
				easys = null;
				infoData = null;
				mapData = null;
				levelIndex = null;
				background = null;
				System.gc();
			} else if (state[13] == 2 || state[13] == 6) {
				images[0] = Image.createImage("/0.png");
				images[2] = Image.createImage("/2.png");
				images[6] = Image.createImage(240, 176);
				mapData = new byte[660];
				DataInputStream i = new DataInputStream("a".getClass().getResourceAsStream("/wld.m"));
				for (int j = 0; j < mapData.length; j++) {
					mapData[j] = i.readByte();
				}
				i.close();
				infoData = new byte[30];
				i = new DataInputStream("a".getClass().getResourceAsStream("/wld.i"));
				for (int j = 0; j < infoData.length; j++) {
					infoData[j] = i.readByte();
				}
				i.close();
				levelIndex = new byte[30];
				i = new DataInputStream("a".getClass().getResourceAsStream("/wld.l"));
				for (int j = 0; j < levelIndex.length; j++) {
					levelIndex[j] = i.readByte();
				}
				i.close();
				renderMap(2);
				Graphics gi = images[6].getGraphics();
				for (int j = 0; j < 14; j++) {
					gi.setColor(0xffffff);
					// levelIndex holds 15 x,y byte pairs whose values are doubled into pixels. The
					// 14 segments join point j to j+1, so j=13 reads bytes 26..29 and all 30 are
					// used. "j + 1 << 1" is (j+1)*2, since + binds tighter than <<.
					gi.drawLine(levelIndex[j << 1] << 1, levelIndex[(j << 1) + 1] << 1, levelIndex[j + 1 << 1] << 1,
							levelIndex[(j + 1 << 1) + 1] << 1);
				}
				levelIndex = null;
			} else if (state[13] == 7) {
				images[6] = Image.createImage(240, 192);
				mapData = new byte[725];
				infoData = new byte[32];
				DataInputStream i = new DataInputStream("a".getClass().getResourceAsStream("/idou.i"));
				for (int j = 0; j < infoData.length; j++) {
					infoData[j] = i.readByte();
				}
				i.close();
				easys = new byte[128][11];
				i = new DataInputStream("a".getClass().getResourceAsStream("/e.mb"));
				for (int j = 0; j < easys.length; j++) {
					for (int k = 0; k < easys[0].length; k++) {
						easys[j][k] = i.readByte();
					}
					// A compound shift narrows back to byte, so a stored value of 64 or more wraps
					// (64 becomes -128). Column 3 is doubled only when bit 0x10 of column 10 is
					// clear.
					easys[j][2] <<= 1;
					if ((easys[j][10] & 0x10) == 0)
						easys[j][3] <<= 1;
					easys[j][4] <<= 1;
					easys[j][5] <<= 1;
				}
				i.close();

				background = new byte[720];
				int level;
				// Mode 0 takes the layout from the easyLevel table. Otherwise every 10 stages step
				// one layout down from 14: stage 0 gives 14, stage 9 gives 13, stage 139 gives 0.
				if (state[14] == 0) {
					level = easyLevel[state[17]];
				} else {
					level = (state[17] + 1) / 10;
					level = 15 - level - 1;
				}
				i = new DataInputStream("a".getClass().getResourceAsStream("/bg.m"));
				// Each layout in bg.m is 660 bytes. It is copied to offset 30, so the first 30
				// bytes and the last 30 of the 720 stay zero.
				i.skipBytes(level * 660);
				for (int j = 0; j < 660; j++) {
					background[j + 30] = i.readByte();
				}
				i.close();
			} else if (state[13] == 8) {
				images[6] = Image.createImage(240, 176);
				images[3] = Image.createImage("/logo.png");
				// 20 * 495 = 9900 bytes are read from the start of bg.m.
				mapData = new byte[20 * 495];
				DataInputStream i = new DataInputStream("a".getClass().getResourceAsStream("/bg.m"));
				for (int j = 0; j < 20 * 495; j++) {
					mapData[j] = i.readByte();
				}
				i.close();
			}
			System.gc();
			state[12] = 0;
			state[11] = state[13];
		} catch (Exception ev) {
			state[47] = 1;
		}
		if (state[47] != 0) { // loading failed: fall back to screen 1
			state[47] = 0;
			state[12] = 0;
			state[11] = 1;
		}
	}

	// main menu and resume menu
	private void menu(Graphics g) {
		try {
			if (state[12] == 0) { // 载入 显示贴图后，初始化，使其不影响循环
				state[12] = 1;
				flgLoose[0] = 0;
				state[13] = 0;
				// A value of 2 opens the resume submenu with "continue" selected instead of the
				// main list.
				if (state[20] == 2) {
					state[20] = 1;
					state[13] = 1;
					state[16] = 1;
				}
				scoreValues[11] = 0;
				scoreValues[13] = 25000;
				state[21] = 2;
				state[17] = 0;
				state[19] = 0;
				state[43] = 0;
				state[44] = 0;
				setSoftKeyLabels("\u9009\u62e9", "\u9000\u51fa");
				pressKey(2);
			}
			g.setColor(0x0000305a);// background color
			g.fillRect(state[0], state[1], 240, 240);
			g.drawImage(images[0], state[0] + 8, state[1] + 6, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.fillRect(state[0], state[1] + 144, 240, 40);
			g.setColor(0xffffff);
			String label = "";
			if (state[13] == 0) {
				if (state[14] == 0) {
					label = "\u65c5\u884c\u6a21\u5f0f";
				} else if (state[14] == 1) {
					label = "\u70ed\u8840\u6a21\u5f0f";
				} else if (state[14] == 2) {
					label = "\u66f4\u591a\u6e38\u620f";
				} else if (state[14] == 3) {
					if (state[8] == 1) {
						label = "音乐:开";
					} else {
						label = "音乐:关";
					}
				} else if (state[14] == 4) {
					label = "\u6e38\u620f\u5e2e\u52a9";
				} else if (state[14] == 5) {
					label = "\u6392\u884c\u699c";
				} else if (state[14] == 6) {
					label = "\u6309\u952e\u8bbe\u5b9a";
				} else if (state[14] == 7) {
					label = "\u5173\u4e8e";
				}
				if (state[14] == 2) {
					g.setColor(0xff0000);
				} else {
					g.setColor(0xffffff);
				}
			} else {
				if (state[16] == 0) {
					label = "\u91cd\u65b0\u5f00\u59cb";
				} else if (state[16] == 1) {
					label = "继续游戏";
				} else {
					label = "返回";
				}
			}
			drawCentered(g, state[0], state[1] + 184 - (40 - state[6]) / 2, label);
			drawClipped(4, 16, 16, 4, 156, 30);
			drawClipped(4, 16, 16, 220, 156, 31);
			// state[3] is checked before any confirm key and leads to screen 102.
			if (state[3] == 1) {
				state[3] = 0;
				state[11] = 102;
			} else if (isFlagSet(8) == 1 || isFlagSet(scoreValues[0]) == 1 || isFlagSet(scoreValues[1]) == 1
					|| state[2] == 1) {
				state[2] = 0;
				flgLoose[0] = 0;
				if (state[13] == 0) {
					// The music toggle is saved as record 2 and stays on the menu without the
					// pressKey(6) below.
					if (state[14] == 3) {
						if (state[8] == 1) {
							state[8] = 0;
							stopSound();
						} else {
							state[8] = 1;
							pressKey(2);
						}
						saveRecord(2, state[8]);
						return;
					} else {
						state[12] = 0;
						if (state[14] == 0) {
							state[11] = 6;
						} else if (state[14] == 1) {
							if (state[20] == 0) {
								state[13] = 7;
								state[11] = 1;
							} else {
								// With state[20] set, hot-blood mode opens the resume submenu
								// instead of starting at once.
								state[12] = 1;
								state[13] = 1;
								state[16] = 1;
							}
						} else if (state[14] == 4) {
							state[11] = 3;
						} else if (state[14] == 5) {
							state[11] = 4;
						} else if (state[14] == 6) {
							state[11] = 5;
						} else if (state[14] == 2) {
							boolean failed;
							try {
								ln.platformRequest(urlAdress);
								failed = false;
							} catch (SecurityException e) {
								failed = true;
							}
							// The app quits only if platformRequest raised no SecurityException.
							if (!failed) {
								ln.quit();
							}
						} else if (state[14] == 7) {
							try {
								DataInputStream s = new DataInputStream(
										"".getClass().getResourceAsStream("/about.bin"));
								String allText = s.readUTF();
								lines = splitTextLines(font, allText, 200);
								// The about text starts scrolling half a screen down.
								scrollOffset = getHeight() / 2;
							} catch (Exception e) {
								e.printStackTrace();
								lines = null;
								scrollOffset = 0;
							}
							state[11] = 101;
							setSoftKeyLabels("", "返回");
						}
					}
				} else {
					if (state[16] == 0 || state[16] == 1) {
						if (state[16] == 1) {
							state[21] = (byte) loadRecord(5);
							scoreValues[11] = loadRecord(6);
							state[17] = (byte) loadRecord(7);
							// The next threshold is the first step above the saved score, e.g.
							// 65000 gives 80000.
							if (scoreValues[11] < 50000) {
								scoreValues[13] = 50000;
							} else if (scoreValues[11] < 80000) {
								scoreValues[13] = 80000;
							} else if (scoreValues[11] < 120000) {
								scoreValues[13] = 120000;
							} else if (scoreValues[11] < 160000) {
								scoreValues[13] = 160000;
							} else if (scoreValues[11] < 200000) {
								scoreValues[13] = 200000;
							} else if (scoreValues[11] < 300000) {
								scoreValues[13] = 300000;
							} else if (scoreValues[11] < 400000) {
								scoreValues[13] = 400000;
							} else if (scoreValues[11] < 600000) {
								scoreValues[13] = 600000;
							} else if (scoreValues[11] < 800000) {
								scoreValues[13] = 800000;
							} else if (scoreValues[11] < 999999) {
								scoreValues[13] = 999999;
							} else {
								scoreValues[13] = 1000000;
							}
						}
						state[20] = 0;
						// Record 7 is cleared so the saved stage is used only once.
						saveRecord(7, 0);
						// Stages 19, 39, 59 and 79 set state[44].
						if (state[17] % 20 == 19 && state[17] >= 19 && state[17] <= 79) {
							state[44] = 1;
						}
						state[12] = 0;
						state[13] = 7;
						state[11] = 1;
					} else if (state[16] == 2) {
						state[13] = 0;
					}
				}

				if (state[13] != 0 || state[14] == 3) {
					return;
				}
				pressKey(6);
			} else if (isFlagSet(2) == 1 || isFlagSet(scoreValues[2]) == 1 || isFlagSet(scoreValues[3]) == 1) {
				flgLoose[0] = 0;
				if (state[13] == 0) {
					// The main list wraps over 0..7 and the resume list over 0..2.
					if (state[14] > 0) {
						state[14]--;
					} else {
						state[14] = 7;
					}
				} else {
					if (--state[16] < 0) {
						state[16] = 2;
					}
				}
				pressKey(9);
			} else if (isFlagSet(5) == 1 || isFlagSet(scoreValues[4]) == 1 || isFlagSet(scoreValues[5]) == 1) {
				flgLoose[0] = 0;
				if (state[13] == 0) {
					if (state[14] < 7) {
						state[14]++;
					} else {
						state[14] = 0;
					}
				} else {
					if (++state[16] > 2) {
						state[16] = 0;
					}
				}
				pressKey(9);
			}
		} catch (Exception e) {
		}
	}
}
