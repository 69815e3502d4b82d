import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {

    private String[] midiFileNames = {
        "0.mid", "1.mid", "2.mid", "3.mid", "4.mid",
        "5.mid", "6.mid", "7.mid", "8.mid", "9.mid",
        "10.mid", "11.mid"
    };
    private AnimationSet logoAnimation;
    private MidiPlayer soundPlayer = new MidiPlayer(6, this.midiFileNames);
    private static SuperPangQVGA midlet;
    static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    private static Font font;
    private static short[][] sprites = new short[70][7];
    private static byte[][] spriteTable;
    private static byte[] byteBuffer;
    private static byte[] tileMap;
    private static byte[] bonusData;
    private static byte[] backgroundData;
    static byte[] state = new byte[48];
    private static int[] scoreValues = new int[22];
    static long[] bitFlags = new long[1];
    private static Image[] images = new Image[8];
    private static Image bufferImage;
    private static StringBuffer textBuffer = new StringBuffer();
    private static Random random = new Random();
    private int extraScore = 0;
    private static String[] messages;
    private static short[][] animFrames;
    private static short[][] ePos;
    private static byte[] levelIndex;
    private static byte[] bobOffsets;
    private static byte[][] enemyPatterns;
    private static byte[][] enemyCounts;
    private static byte[] frameMap;
    private static String appUrl;

    private String[] aboutLines;
    private int aboutScrollY;
    private int phase;
    private Image exitImage;
    private Player music;

    static {
        byte[][] stageGroups = {{2, 6, 7, 9}, {0, 1, 4, 5, 6, 7, 8, 9, 10, 11}, {3, 6, 9}};
        // This table has 40 entries with values 0 to 14, matching the 15 rows of enemyPatterns.
        levelIndex = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 11,
                11, 11, 12, 12, 13, 13, 13, 14, 14};
        byte[] countdownSteps = {14, 13, 12, 11, 10, 9, 8, 7, 6, 5};
        bobOffsets = new byte[]{0, -2, 0, 2};
        enemyPatterns = new byte[][]{{0, 0}, {4, 3}, {6, 5}, {8, 7}, {10, 9}, {14, 13}, {16, 15}, {44, 31}, {32, 43}, {48, 35},
                {36, 47}, {14, 14, 14}, {13, 13, 13}, {16, 10, 16, 10}, {9, 15, 9, 15}};
        // Every row holds exactly six entries.
        enemyCounts = new byte[][]{{0, 0, 0, 0, 0, 0}, {-1, -1, -1, 0, -1, 1}, {-1, -1, 0, 0, -1, 1}, {-1, -1, 0, 0, -1, 1},
                {-1, 1, 0, 0, 1, 1}, {1, 1, 0, 0, 1, 1}, {1, 2, 0, 0, 2, 1}, {2, 2, 0, 0, 2, 1}, {2, 2, 0, 0, 3, 1},
                {3, 2, 0, 0, 3, 1}, {3, 2, 0, 0, 3, 1}};
        // This table also has 40 entries. Its non-negative values run 0 to 24 in order, with -1
        // between them.
        frameMap = new byte[]{-1, -1, 0, 1, -1, 2, 3, -1, 4, 5, -1, 6, 7, -1, 8, 9, -1, 10, -1, 11, 12, -1, 13, 14, -1, 15, 16,
                -1, 17, 18, -1, 19, 20, -1, 21, -1, 22, 23, -1, 24};
    }


    public GameCanvas(SuperPangQVGA midletInstance) {
        this.setFullScreenMode(true);
        midlet = midletInstance;
        // 打开记录存储数据库
        RecordStore database;
        try {
            // On first run the store is filled with 11 default records, so every later read finds
            // a record. This must happen before the loadRecord calls below.
            if ((database = RecordStore.openRecordStore("superpang", true)).getNumRecords() == 0) {
                appendRecord(database, 0);
                appendRecord(database, 1);
                appendRecord(database, 0);
                appendRecord(database, 0);
                appendRecord(database, 0);
                appendRecord(database, 0);
                appendRecord(database, 0);
                appendRecord(database, 0);
                appendRecord(database, 0);
                appendRecord(database, 0);
                appendRecord(database, 0);
            }

            database.closeRecordStore();
        } catch (Exception e) {
        }

        // 设置字体
        font = Font.getFont(64, 0, 8);
        loadResources();
        // 设置游戏状态
        state[8] = (byte) loadRecord(2);// 音乐开关状态
        state[18] = (byte) loadRecord(4);
        state[9] = 12;
        state[12] = 0;// 当前画面的子步骤
        state[11] = -1;// 当前画面，-1 为启动标志画面
        // The 240x240 area is centred on the display, so a 320-pixel-wide screen gives an offset
        // of (320 - 240) / 2 = 40.
        state[0] = (byte) ((this.getWidth() - 240) / 2);// 240x240 区域的横向偏移
        state[1] = (byte) ((this.getHeight() - 240) / 2);// 240x240 区域的纵向偏移
        state[4] = 0;
        state[45] = 0;
        // 按键码
      scoreValues[0] = '0';
      scoreValues[1] = '5';
      scoreValues[2] = '4';
      scoreValues[3] = '7';
      scoreValues[4] = '6';
      scoreValues[5] = '9';
      scoreValues[6] = '2';
      scoreValues[7] = 0;
      scoreValues[8] = '8';
      scoreValues[9] = 0;
        // This 8x8 off-screen image only provides a Graphics object for bufferGraphics.
        bufferImage = Image.createImage(8, 8);
        bufferGraphics = bufferImage.getGraphics();

        appUrl = "http://publisher.example/";

        // 加载Logo动画
        logoAnimation = new AnimationSet("/logo.bin");
        // 初始化phase变量
        phase = 0;

        try {
            // If the intro track cannot be created, music stays null and the logo screens run
            // silently.
            music = Manager.createPlayer(getClass().getResourceAsStream("/imgAct/sound1.mid"), "audio/midi");
            music.setLoopCount(1);
        } catch (Exception e) {
            music = null;
            e.printStackTrace();
        }



    }

    /**
     * Each repaint advances the screen state machine by one step, about every 100 ms. Any
     * exception, including interruption, ends the loop silently.
     */
    public final void run() {
        try {
            while (true) {
                System.gc();
                this.repaint();
                Thread.sleep(100L);
            }
        } catch (Exception e) {
        }
    }

    public final void showNotify() {
    }

    /**
     * When the app is hidden, remember the current screen and switch to the pause screen 99.
     * Pausing twice is skipped so that savedState never becomes 99 and the screen to return to is
     * not lost.
     */
    public final void hideNotify() {
        if (this.state[11] != 99) {
            // This one in-game sub-state (screen 7 with state[19] == 1) is left running and not
            // paused.
            if (this.state[11] == 7 && this.state[19] == 1) {
                return;
            }
            savedState = this.state[11];
            this.state[11] = 99;
            skipNextKey = true;
            if (this.state[8] != 0) {
                MidiPlayer.stop();
            }

        }
    }

    private boolean skipNextKey = false;
    private int lastKey = -1;
    private byte savedState = -100; // 初始值为无效状态
    private String leftLabel; // 左键标签
    private String bottomText; // 底部标签

    /**
     * A '|' forces a line break and is not copied. Lines wrap at 200 pixels. The last line is
     * always added, so empty text yields one empty string.
     */
    private static String[] splitTextLines(Font font, String text, int maxWidth) {

        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        for (i = 0; i < text.length(); i++) {
            String tempStr = line.toString();
            if (font.stringWidth(tempStr + text.charAt(i)) <= 200 && text.charAt(i) != '|') {
                line.append(text.charAt(i));
            } else {
                // A character too wide to fit even on an empty line first emits an empty line.
                v.addElement(line.toString());
                line.delete(0, line.toString().length());

                if (text.charAt(i) != '|') {
                    line.append(text.charAt(i));
                }
            }
        }
        v.addElement(line.toString());

        String[] lines = new String[v.size()];
        v.copyInto(lines);

        return lines;
    }



    public final void paint(final Graphics g) {
        g.setFont(font);
        // Every screen is clipped to the centred 240x240 play area by default; full-screen cases
        // widen the clip themselves.
        g.setClip(this.state[0], this.state[1], 240, 240);
        switch (this.state[11]) {
            case -1: {
                // The logo uses the whole display rather than the 240x240 area.
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                switch (this.phase) {
                    case 0:
                        this.logoAnimation.drawFrame(0, g, this.getWidth() >> 1, this.getHeight() >> 1);
                        this.logoAnimation.advance(0, 1);
                        if (this.logoAnimation.isFinished(0)) {
                            this.phase = 1;
                            return;
                        }
                        break;
                    case 1:
                        // 等待选择是否开启音乐
                        this.logoAnimation.drawFrame(0, g, this.getWidth() >> 1, this.getHeight() >> 1);
                        // state[2] (left key) turns music on and state[3] (right key) turns it
                        // off. Each flag is cleared once it is consumed, so one press is handled
                        // once.
                        if (this.state[2] == 1) {
                            this.state[8] = 1;
                            this.state[2] = 0;
                            this.phase = 2;
                            if (this.music != null) {
                                try {
                                    this.music.start();
                                    return;
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            break;
                        }
                        if (this.state[3] == 1) {
                            this.state[8] = 0;
                            this.state[3] = 0;
                            this.phase = 2;
                            return;
                        }
                        break;
                    case 2:
                        this.logoAnimation.drawFrame(1, g, this.getWidth() >> 1, this.getHeight() >> 1);
                        this.logoAnimation.advance(1, 1);
                        if (this.logoAnimation.isFinished(1)) {
                            this.logoAnimation = null;
                            // The logo frames are no longer needed, so the shared cache is emptied
                            // and released. After this, AnimationSet.cache is null.
                            AnimationSet.cache.clear();
                            AnimationSet.cache = null;
                            // The logo screen is finished; the next paint starts setup on screen
                            // 0. The intro music is closed here, so it plays at most once.
                            this.state[11] = 0;
                            if (this.music != null) {
                                this.music.close();
                                this.music = null;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 99: {
                g.setColor(0);
                g.fillRect(0, 50, 240, 80);
                this.drawLabel(g, this.getWidth() >> 1, 50, "游戏暂停中", 17, 16777215);
                this.drawLabel(g, this.getWidth() >> 1, 80, "按5键继续", 17, 16777215);
                if (skipNextKey) {
                    return;
                }
                // 恢复游戏状态并继续音乐
                state[11] = savedState;

                // Music restarts only if it is enabled and the last track index is 0 to 3.
                if (this.state[8] != 0 && lastKey <= 3) {
                    this.soundPlayer.play(lastKey, -1);
                }

                return;
            }
            case 0: {
                final GameCanvas gameCanvas = this;
                // The sub-step counts paint calls. Setup runs on the first one, then resets the
                // counter and moves to screen 1 with state[13] = 2.
                ++gameCanvas.state[12];
                if (this.state[12] == 1) {
                    g.setFont(font);
                    GameCanvas.screenGraphics = g;
                    // 设置文字排版参数
                    this.state[5] = (byte) ((240 - font.stringWidth("あいうえおかくけ")) / 2);
                    this.state[6] = (byte) font.getHeight();
                    // The line height is never less than 16 pixels, even with a smaller font.
                    if (this.state[6] < 16) {
                        this.state[6] = 16;
                    }
                    this.state[7] = (byte) font.stringWidth("大");
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());

                    try {
                        images[1] = Image.createImage("/1.png");

                        loadImage(4, 4, 2);

                        loadImage(5, 5, 3);
                    } catch (Exception e) {
                    }

                    this.state[14] = 0;

                    this.state[12] = 0;
                    this.state[11] = 1;
                    this.state[13] = 2;

                }
                break;
            }
            case 1: {
                loadAssets(g);
                break;
            }
            case 2: {
                drawMenu(g);
                break;
            }
            case 3: {
                drawHelpScreen(g);

                break;
            }
            case 4: {
                drawRankScreen(g);
                break;
            }
            case 5: {
                drawKeySettingsScreen(g);

                break;
            }
            case 6: {
                drawLevelScreen(g);

                break;
            }
            case 7: {
                // 游戏模式
                drawGame(g);

                // This blanks the band above the play area, covering anything drawn there during
                // the game frame.
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.state[1]);
                break;
            }
            case 8: {
                drawLevelIntro(g);
                break;
            }
            case 9: {
                if (this.state[12] == 0) {
                    if (this.state[43] == 0) {
                        if (this.state[13] == 8) {
                            this.state[12] = 2;
                        } else {
                            this.state[12] = 3;
                        }
                    } else {
                        this.state[12] = 1;
                    }
                    // Pending key flags are cleared so that a press from the game cannot confirm
                    // this screen.
                    GameCanvas.bitFlags[0] = 0L;
                    this.state[15] = 0;
                    // Soft-key labels are blanked and sound is stopped before the record screen is
                    // drawn.
                    setSoftKeyLabels("", "");
                    stopSound();
                    break;
                }
                if (this.state[12] == 1) {
                    final int n4 = (32 - this.state[6]) / 2;
                    g.setColor(0);
                    g.fillRect(this.state[0], this.state[1], 240, 240);
                    g.setColor(16711680);
                    drawCentered(g, this.state[0], this.state[1] + 64 - n4, "新的纪录!");
                    g.setColor(16776960);
                    GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
                    GameCanvas.textBuffer.append(scoreValues[12]);
                    // The score is padded with leading zeros to six digits, so 1234 shows as
                    // "001234".
                    while (GameCanvas.textBuffer.length() < 6) {
                        GameCanvas.textBuffer.insert(0, 0);
                    }
                    this.drawLabel(g, this.state[0] + 84, this.state[1] + 160, GameCanvas.textBuffer.toString(), 0, 16776960);
                    final GameCanvas gameCanvas2 = this;
                    ++gameCanvas2.state[15];
                    // Blink counter: the prompt is visible while the counter is 2 to 5 and the
                    // counter resets at 6. That is 4 of every 6 frames, about 0.6 s per cycle at
                    // the 100 ms repaint rate.
                    if (this.state[15] > 1 && this.state[15] < 6) {
                        drawText(g, this.state[0] + 24, this.state[1] + 220, String.valueOf("按确定键"));
                    } else if (this.state[15] >= 6) {
                        this.state[15] = 0;
                    }
                    if (isFlagSet(8) == 1) {
                        GameCanvas.bitFlags[0] = 0L;
                        if (this.state[13] == 8) {
                            this.state[12] = 2;
                            break;
                        }
                        this.state[12] = 3;
                        break;
                    }
                    break;
                } else {
                    // Step 2 draws "载入中" for one frame before step 3 switches to screen 1, so the
                    // message stays on screen while loading.
                    if (this.state[12] == 2) {
                        this.state[12] = 3;
                        g.setColor(0);
                        g.fillRect(this.state[0], this.state[1], 240, 240);
                        g.setColor(16777215);
                        drawCentered(g, this.state[0], this.state[1] + 120, "载入中");
                        break;
                    }
                    if (this.state[12] == 3) {
                        this.state[12] = 0;
                        this.state[11] = 1;
                        this.state[13] = 2;
                        break;
                    }
                    break;
                }
            }
            case 10: {
                if (this.state[12] == 0) {
                    this.state[12] = 1;
                    g.setColor(0);
                    g.fillRect(this.state[0], this.state[1], 240, 240);
                    g.setColor(16777215);
                    drawCentered(g, this.state[0], this.state[1] + 100, "登录中...");
                    if (this.state[13] == 0) {
                        drawCentered(g, this.state[0], this.state[1] + 140, "会员认证中");
                        break;
                    }
                    if (this.state[13] == 1) {
                        drawCentered(g, this.state[0], this.state[1] + 140, "成绩上传");
                        break;
                    }
                    break;
                } else {
                    final GameCanvas gameCanvas3 = this;
                    if (gameCanvas3.state[13] == 0) {
                        gameCanvas3.state[12] = 0;
                        final Calendar instance = Calendar.getInstance();
                        // Calendar month is zero-based, so adding 1 stores 1 to 12.
                        saveRecord(1, instance.get(2) + 1);
                        gameCanvas3.state[12] = 10;
                        gameCanvas3.state[11] = 0;
                        break;
                    } else {
                        if (gameCanvas3.state[13] == 1) {
                            gameCanvas3.state[13] = 3;
                            gameCanvas3.state[12] = 1;
                            gameCanvas3.state[11] = 4;
                            GameCanvas.bitFlags[0] = 0L;
                            gameCanvas3.state[2] = 0;
                            gameCanvas3.state[3] = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            case 11: {
                if (this.state[12] == 0) {
                    this.state[12] = 1;
                    // This runs only on the first frame of screen 11. Pressing the key behind flag
                    // 8 then quits the app.
                    GameCanvas.bitFlags[0] = 0L;
                    setSoftKeyLabels("", "");
                    stopSound();
                }
                g.setColor(0);
                g.fillRect(this.state[0], this.state[1], 240, 240);
                g.setColor(16777215);
                if (this.state[13] == 0) {
                    g.drawString("ネットワーク接続", this.state[0] + this.state[5], this.state[1] + 60, 36);
                    g.drawString("しているか、　　", this.state[0] + this.state[5], this.state[1] + 100, 36);
                    g.drawString("お確かめ下さい。", this.state[0] + this.state[5], this.state[1] + 140, 36);
                    g.drawString("アプリ終了します", this.state[0] + this.state[5], this.state[1] + 220, 36);

                } else {
                    g.drawString("会員登録　　　　", this.state[0] + this.state[5], this.state[1] + 60, 36);
                    g.drawString("しているか、　　", this.state[0] + this.state[5], this.state[1] + 100, 36);
                    g.drawString("お確かめ下さい。", this.state[0] + this.state[5], this.state[1] + 140, 36);
                    g.drawString("アプリ終了します", this.state[0] + this.state[5], this.state[1] + 220, 36);

                }
                if (isFlagSet(8) == 1) {
                    midlet.quit();
                }
                break;
            }

            case 101: {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xFFFFFF);
                for (int i = 0; i < aboutLines.length; i++) {
                    g.drawString(aboutLines[i], 20, aboutScrollY + i * state[6], 0);
                }
                // When the last line has scrolled above the play area, the text restarts from the
                // bottom of the screen. Otherwise it moves up 2 pixels per frame.
                if (aboutScrollY + aboutLines.length * state[6] < state[1]) {
                    aboutScrollY = getHeight();
                } else {
                    aboutScrollY -= 2;
                }

                if (state[3] == 1) {
                    if (state[13] == 0) {
                        this.state[12] = 0;
                        this.state[11] = 2;
                    } else {
                        this.state[12] = 0;
                    }
                }
                break;
            }
            case 102: {
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());

                g.setColor(16777215);

                final int n6 = this.getWidth() >> 1;
                final int n7 = this.getHeight() >> 1;

                g.drawString("确定退出游戏？", n6, n7, Graphics.BOTTOM | Graphics.HCENTER);


                g.drawString("否", 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                g.drawString("是", this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);


                // On the confirm-exit screen, the left key ("否") goes back. The right key ("是")
                // loads the exit image and moves to screen 103.
                if (this.state[2] == 1) {
                    // 退到菜单
                    if (this.state[13] == 0) {
                        this.state[12] = 0;
                        this.state[11] = 2;
                    } else {
                        this.state[12] = 0;
                    }
                    this.state[2] = 0;
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    return;
                }
                if (state[3] == 1) {
                    try {
                        this.exitImage = Image.createImage("/imgAct/last.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    state[3] = 0;
                    this.state[11] = 103;
                }
                return;
            }

            case 103: {
                try {
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.drawImage(this.exitImage, 0, 0, 0);

                    g.setColor(16777215);

                    g.drawString("确定", 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                    g.drawString("退出", this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

                    if (this.state[2] == 1) {
                        this.state[2] = 0;

                        // Quit only if the platform accepted the link request. After a
                        // SecurityException the exit screen stays up and the right key can still
                        // quit.
                        boolean platformRequestFailed = false;
                        try {
                            midlet.platformRequest(appUrl);
                        } catch (java.lang.SecurityException e) {
                            platformRequestFailed = true;
                        }

                        if (!platformRequestFailed) {
                            midlet.quit();
                        }
                        return;

                    } else if (state[3] == 1) {
                        midlet.quit();
                    }
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }
        // Only cases that break, rather than return, reach this point. The logo, pause and exit
        // screens therefore never tick state[10], never clear state[47] and never draw soft keys.
        if (this.state[10] > 0) {
            final GameCanvas gameCanvas4 = this;
            --gameCanvas4.state[10];
        }
        this.state[47] = 0;
        drawSoftKeys(g, this.leftLabel, this.bottomText);


    }

}
