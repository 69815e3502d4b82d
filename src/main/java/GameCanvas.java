import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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

    /**
     * Pixel size of one map tile. Pixel-to-tile conversions divide or shift by this value, e.g. x
     * 100 lies in column 100 / 8 = 12.
     */
    private static final int TILE = 8;

    /**
     * Size of the in-game map: 30 columns by 24 rows is 720 tile bytes, the part of tileMap that
     * drawGame fills before the five trailing bytes at 720..724.
     */
    private static final int MAP_WIDTH_TILES = 30;
    private static final int MAP_HEIGHT_TILES = 24;

	/**
	 * Size of one background or map-screen layout: 30 by 22 is 660 bytes, the stride used when
	 * skipping through /bg.m and when drawEnding picks one of the 15 stored areas.
	 */
	private static final int LEVEL_WIDTH=30;
	private static final int LEVEL_HEIGHT=22;

	/**
	 * Row count of sprites. Slot 0 is the player, spawnEntity hands out slots 1..69, and a type of
	 * 0 marks a slot as free.
	 */
	private static final int NUM_SPRITES=70;
	/**
	 * Column indices into a sprites row. SI_FLOOR holds the bottom edge for shots (y + 32 at
	 * spawn) and a frame index into an animation table for bouncing types.
	 */
	private static final int SI_TYPE=0;
	private static final int SI_XPOS=1;
	private static final int SI_YPOS=2;
	private static final int SI_COUNTER=3;
	private static final int SI_FLOOR=4;

	private static final int TILE_WIDTH=8;
	private static final int TILE_HEIGHT=8;

	/**
	 * The tile sheets are 256 pixels wide, so a row holds 32 tiles of 8 pixels; drawTile and
	 * drawClipped wrap frame numbers past the first row with these widths.
	 */
	private static final int NUM_TILES_PER_ROW=32;
	private static final int TILESET_IMAGE_WIDTH=256;
	private static final int SPRITE_WIDTH=16;
	private static final int SPRITE_HEIGHT=16;

	/**
	 * Image slot that drawTile switches to for tile indices of 32 and up. It holds the per-level
	 * tiles that loadImage reads from /m<n>.png.
	 */
	private static final int I_BUFFER=7;

	/**
	 * Sprite types of the player's shots. Types 51..58 are counted in state[24] while alive:
	 * spawnEntity increments the count, and removeEntity or setEntityType decrement it.
	 */
	private static final int SPR_ROPE=51;
	private static final int SPR_VULCAN=52;
	private static final int SPR_VULCAN_END=55;
	private static final int SPR_POWER_WIRE=56;
	private static final int SPR_STUCK_WIRE=57;
	private static final int SPR_FADING_WIRE=58;
	/**
	 * Type of dropped items. Its sprites[...][5] holds the item code, which is also the frame
	 * drawn and the code updateSprite reacts to on pickup.
	 */
	private static final int SPR_ITEM=59;

    /**
     * Twelve track names. pressKey treats indices 0..3 as looping tracks and 4 and up as one-shot
     * effects.
     */
    private String[] midiFileNames = {
        "0.mid", "1.mid", "2.mid", "3.mid", "4.mid",
        "5.mid", "6.mid", "7.mid", "8.mid", "9.mid",
        "10.mid", "11.mid"
    };
    /**
     * Splash animations 0 and 1, used only on screen -1 and dropped once animation 1 ends.
     */
    private AnimationSet logoAnimation;
    private MidiPlayer soundPlayer = new MidiPlayer(6, this.midiFileNames);
    /**
     * Set by the constructor; used to quit and to issue the platform request from the menu and
     * exit screens.
     */
    private static SuperPangQVGA midlet;
    /**
     * Graphics that drawClipped, drawStatusBar, drawPanel and parts of updateSprite draw through.
     * It is set on the first frame of screen 0, so no game drawing may run before that screen.
     */
    static Graphics screenGraphics = null;
    /**
     * Graphics of the 8 by 8 bufferImage. drawTile paints a whole sheet into it at a negative
     * offset so that only one tile lands in the cell.
     */
    private static Graphics bufferGraphics = null;
    private static Font font;
    /**
     * One row per sprite: [0] type, [1] x, [2] y, [3] counter or bounce anchor, [4] floor or frame
     * index, [5] animation table, hit points or item code, [6] timer or flag. Coordinates are
     * relative to the map, which is drawn 8 pixels below the top of the 240 area, so drawing adds
     * 8 to y.
     */
    private static short[][] sprites = new short[70][7];
    /**
     * Per-type data read from /e.mb, 11 bytes per type: [0] image offset in the low six bits plus
     * the blink flags 0x40 and 0x80, [1] base frame, [2] dx, [3] dy or an animation table number,
     * [4] width, [5] height, [6] counter limit or split pattern, [7]..[9] follow-up types, [10]
     * behaviour flags. Row 0 belongs to the player: [1] is its current frame, and [7] and [8]
     * serve as once-per-level flags.
     */
    private static byte[][] spriteTable;
    /**
     * Holds two different tables. On the map screen it has the 30 marker coordinate bytes from
     * /wld.i; in play it has the 32 collision classes from /idou.i, which tileAt returns for tiles
     * 0..31.
     */
    private static byte[] byteBuffer;
    /**
     * Tile codes. On the map screen 660 bytes; in play 725 bytes (the 720-tile map, the player
     * start at 720..721, a hidden item's position at 722..723 and its trigger count at 724); on
     * the ending screen 15 stored layouts of 660 bytes each.
     */
    private static byte[] tileMap;
    /**
     * Item drop list of the current mode-0 level, built in drawGame: [0] is a cursor that starts
     * at 3, [1] the time limit, then pairs of item code and pop count. Null means the list is
     * rebuilt on the next level load.
     */
    private static byte[] bonusData;
    /**
     * Background layout used under empty map cells. Bytes 30..689 come from /bg.m, so the first
     * row stays 0. renderMap draws it for tile 32, and updateSprite paints it back where a block
     * is broken.
     */
    private static byte[] backgroundData;
    /**
     * Other slots: [2]/[3] left/right soft key pressed, [4] HUD redraw request, [5]-[7] text
     * metrics, [8] sound setting, [9] looping track, [13] sub-mode, [14] menu option or game mode,
     * [15] frame counter, [16] cursor, [17] level, [18] highest unlocked level, [19] in-game menu,
     * [21] lives, [22] facing, [23] weapon, [24]/[25] live shots and limit, [27] player motion,
     * [28] pops left, [41]/[42] death and clear sequences, [44] bonus stage.
     */
    static byte[] state = new byte[48];    // state[0], state[1] = X 坐标, Y 坐标
    							   // state[11] = 界面状态
    							   // state[12] = 状态
    private static int[] scoreValues = new int[22];
    /**
     * Bit n is set while key code or game action n is held. Screens test bits with isFlagSet and
     * often zero the whole word after acting, so that one press triggers one action.
     */
    static long[] bitFlags = new long[1];
    /**
     * Image slots: 0 menu picture, 1 status bar, 2 map-screen tiles, 3 level tiles or ending
     * pictures, 4 and 5 sprite sheets (drawClipped moves to 5 past row 256 of sheet 4), 6 the
     * off-screen map, 7 per-level tiles.
     */
    private static Image[] images = new Image[8];
    private static Image bufferImage;
    /**
     * Shared scratch text, cleared before each use by the drawing code.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    private static Random random = new Random();
    /**
     * Frames left of the time stop. While it is above 0 the mode-0 timer, ball movement, enemy
     * spawning and the counters of types 72 and up stop, and balls blink during its last 16
     * frames.
     */
    private int freezeTimer = 0;
    /**
     * Lines of /txt.bin. Indices 0..14 give the area names shown on the map and ending screens.
     */
    private static String[] messages;
    /**
     * Bounce and jump offsets from /jmp.dat, doubled to pixels. Tables 1..8 are stored as half a
     * curve and mirrored on load; table 0 drives the player's knock-back arc.
     */
    private static short[][] animFrames;
    /**
     * Fixed x,y positions for sprite types 72 and up, indexed by type minus 72, doubled to pixels.
     */
    private static short[][] ePos;
    /**
     * Maps each level 0..39 to one of 15 areas.
     */
    private static byte[] levelIndex;
    private static byte[] bobOffsets;
    /**
     * Split results: a ball's spriteTable[...][6] picks a row whose first two entries are the two
     * smaller types it splits into. For types 17..20 two consecutive rows give the upper and lower
     * line of a formation.
     */
    private static byte[][] enemyPatterns;
    /**
     * Row 0 counts live balls of spawn groups 0..5; rows 1..10 are the caps per ten-level band. A
     * cap of 0 means no limit, and -1 means the group is never chosen.
     */
    private static byte[][] enemyCounts;
    /**
     * Palette variant of image 7 for each mode-0 level; -1 keeps the original colours.
     */
    private static byte[] frameMap;
    private static String appUrl;
    /**
     * Fifteen x,y route points from /wld.l, kept only while the route is drawn.
     */
    private static byte[] levelData;
    private static byte[][] dataTables;
    private static byte[] byteData;
	private static byte plotFlags[];
	private static byte[] flags;
    // shared graphics context
    private static Graphics g = null;
    // raw byte data
    private static byte[] atlas;
    // per-level parameters
    private static byte[][] difficulty;

    /**
     * Lines of the about screen and the y of its first line, which moves up 2 pixels per frame.
     */
    private String[] aboutLines;
    private int aboutScrollY;
    /**
     * Splash step: 0 first animation, 1 waiting for the music choice, 2 second animation.
     */
    private int phase;
    private Image exitImage;
    /**
     * Splash jingle; null if it could not be created, which paint checks before each use.
     */
    private Player music;

    static {
        byte[][] stageGroups = {{2, 6, 7, 9}, {0, 1, 4, 5, 6, 7, 8, 9, 10, 11}, {3, 6, 9}};
        // Area 0 has one level, areas 6, 12 and 14 two, and the others three; the step-back switch
        // in drawLevelScreen depends on these group sizes.
        levelIndex = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 11,
                11, 11, 12, 12, 13, 13, 13, 14, 14};
        byte[] countdownSteps = {14, 13, 12, 11, 10, 9, 8, 7, 6, 5};
        // Vertical offsets that make the level-select ship bob, one entry per two frames.
        bobOffsets = new byte[]{0, -2, 0, 2};
        enemyPatterns = new byte[][]{{0, 0}, {4, 3}, {6, 5}, {8, 7}, {10, 9}, {14, 13}, {16, 15}, {44, 31}, {32, 43}, {48, 35},
                {36, 47}, {14, 14, 14}, {13, 13, 13}, {16, 10, 16, 10}, {9, 15, 9, 15}};
        enemyCounts = new byte[][]{{0, 0, 0, 0, 0, 0}, {-1, -1, -1, 0, -1, 1}, {-1, -1, 0, 0, -1, 1}, {-1, -1, 0, 0, -1, 1},
                {-1, 1, 0, 0, 1, 1}, {1, 1, 0, 0, 1, 1}, {1, 2, 0, 0, 2, 1}, {2, 2, 0, 0, 2, 1}, {2, 2, 0, 0, 3, 1},
                {3, 2, 0, 0, 3, 1}, {3, 2, 0, 0, 3, 1}};
        // Indexed by level: the first level of each area keeps the original palette (-1), and the
        // following ones take successive variant numbers.
        frameMap = new byte[]{-1, -1, 0, 1, -1, 2, 3, -1, 4, 5, -1, 6, 7, -1, 8, 9, -1, 10, -1, 11, 12, -1, 13, 14, -1, 15, 16,
                -1, 17, 18, -1, 19, 20, -1, 21, -1, 22, 23, -1, 24};
    }


    /**
     * Opens storage, loads the shared data and sets the splash as the first screen.
     */
    public GameCanvas(SuperPangQVGA midletInstance) {
        this.setFullScreenMode(true);
        midlet = midletInstance;
        // 打开记录存储数据库
        RecordStore database;
        try {
            // A new store gets eleven records, IDs 1..11, all "0" except record 2, the music
            // switch, set to "1". Records used below: 1 month of last login, 2 music, 3 best
            // score, 4 highest unlocked level, 5..7 saved lives, score and level, 9 and 10 zeroed
            // when a record is beaten, 11 overall best.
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
        // Must follow the font assignment above, because splitTextLines measures with font; that
        // font is proportional, plain and small (face 64, style 0, size 8), and every width and
        // line height below comes from it.
        loadResources();
        // 设置游戏状态
        state[8] = (byte) loadRecord(2);// 音乐开关状态
        state[18] = (byte) loadRecord(4);
        scoreValues[12] = loadRecord(3);
        scoreValues[20] = loadRecord(11);
        // 12 is outside the track range 0..3, so it marks that no looping track is playing and the
        // next pressKey of a track starts it.
        state[9] = 12;
        state[12] = 0;// 当前画面的子步骤
        state[11] = -1;// 当前画面，-1 为启动标志画面
        // Both offsets are stored as bytes; on a 240 by 320 display they are 0 and 40.
        state[0] = (byte) ((this.getWidth() - 240) / 2);// 240x240 区域的横向偏移
        state[1] = (byte) ((this.getHeight() - 240) / 2);// 240x240 区域的纵向偏移
        state[4] = 0;
        state[45] = 0;
        // 按键码
      scoreValues[0] = '0';
      // With slot 0 set to '0' above, these make scheme 0 of the key settings screen: fire 0/5,
      // left 4/7, right 6/9, up 2, down 8. A 0 entry never matches, because isFlagSet ignores key
      // 0.
      scoreValues[1] = '5';
      scoreValues[2] = '4';
      scoreValues[3] = '7';
      scoreValues[4] = '6';
      scoreValues[5] = '9';
      scoreValues[6] = '2';
      scoreValues[7] = 0;
      scoreValues[8] = '8';
      scoreValues[9] = 0;
        // Scratch cell for drawTile, one tile in size.
        bufferImage = Image.createImage(8, 8);
        bufferGraphics = bufferImage.getGraphics();

        appUrl = "http://publisher.example/";

        // 加载Logo动画
        logoAnimation = new AnimationSet("/logo.bin");
        // 初始化phase变量
        phase = 0;

        try {
            // On failure music stays null and the splash runs without the jingle.
            music = Manager.createPlayer(getClass().getResourceAsStream("/imgAct/sound1.mid"), "audio/midi");
            music.setLoopCount(1);
        } catch (Exception e) {
            music = null;
            e.printStackTrace();
        }



    }

    /**
     * Drives the game: every 100 ms it asks for a repaint, and all logic runs inside paint, so
     * every per-frame counter counts these ticks, at most ten per second. An InterruptedException
     * or any other exception ends the loop quietly.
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
     * Pauses when the canvas is hidden: the current screen is parked in savedState, and screen 99
     * shows until a KEY_NUM5 press clears skipNextKey. Nothing happens when already paused or when
     * the game's own menu is open (screen 7 with state[19] 1).
     */
    public final void hideNotify() {
        if (this.state[11] != 99) {
            if (this.state[11] == 7 && this.state[19] == 1) {
                return;
            }
            savedState = this.state[11];
            this.state[11] = 99;
            skipNextKey = true;
            // Stops the MIDI player directly and leaves lastKey set, so screen 99 can resume the
            // same track.
            if (this.state[8] != 0) {
                MidiPlayer.stop();
            }

        }
    }

    /**
     * Set on hide. Screen 99 keeps showing until keyPressed swallows one KEY_NUM5 and clears it.
     */
    private boolean skipNextKey = false;
    /**
     * Index of the last track or effect started by pressKey; -1 after stopSound or resetSound.
     */
    private int lastKey = -1;
    /**
     * Screen number restored when the pause ends.
     */
    private byte savedState = -100; // 初始值为无效状态
    private String leftLabel; // 左键标签
    private String rightLabel; // 右键标签

    /**
     * Wraps text character by character: a character is appended while the line stays within 200
     * pixels, and a wider line or a '|' ends the line, with the '|' itself dropped. "ab|cd" gives
     * two lines; "||" yields an empty line between its neighbours.
     */
    private static String[] splitTextLines(Font font, String text, int maxWidth) {

        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        for (i = 0; i < text.length(); i++) {
            String tempStr = line.toString();
            // font.stringWidth measures the candidate line with the next character added, so a
            // line never exceeds 200 pixels unless one character alone is wider.
            if (font.stringWidth(tempStr + text.charAt(i)) <= 200 && text.charAt(i) != '|') {
                line.append(text.charAt(i));
            } else {
                v.addElement(line.toString());
                line.delete(0, line.toString().length());

                if (text.charAt(i) != '|') {
                    line.append(text.charAt(i));
                }
            }
        }
        // The last line is always added, so an empty text gives one empty line.
        v.addElement(line.toString());

        String[] lines = new String[v.size()];
        v.copyInto(lines);

        return lines;
    }



    /**
     * Runs one frame of the screen named by state[11]. Handlers change state[11], state[12] and
     * state[13] to move on, and the new screen runs from the next frame. The clip starts on the
     * 240 by 240 area at state[0], state[1].
     */
    public final void paint(final Graphics g) {
        g.setFont(font);
        g.setClip(this.state[0], this.state[1], 240, 240);
        switch (this.state[11]) {
            // Splash screen: clears the whole display, not just the 240 area.
            case -1: {
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                switch (this.phase) {
                    case 0:
                        // Draws at the display centre and steps the animation one frame per paint.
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
                        // Left soft key turns music on and starts the jingle, right soft key turns
                        // it off; either clears its flag and moves to step 2. This choice replaces
                        // the music setting loaded from storage.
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
                        // When the second animation ends, screen 0 takes over on the next frame
                        // and the jingle player is closed.
                        this.logoAnimation.drawFrame(1, g, this.getWidth() >> 1, this.getHeight() >> 1);
                        this.logoAnimation.advance(1, 1);
                        if (this.logoAnimation.isFinished(1)) {
                            this.logoAnimation = null;
                            // The logo frames are no longer needed, so the shared cache is emptied
                            // and released. After this, AnimationSet.imageCache is null.
                            AnimationSet.imageCache.clear();
                            AnimationSet.imageCache = null;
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
            // Pause screen entered from hideNotify. While skipNextKey is set only the message is
            // drawn; once keyPressed clears it, the saved screen is restored and a looping track
            // restarts when music is on.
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

                // lastKey at most 3 means a looping track; effects are not replayed.
                if (this.state[8] != 0 && lastKey <= 3) {
                    this.soundPlayer.play(lastKey, -1);
                }

                return;
            }
            // One-time setup after the splash: state[12] is incremented every frame and the work
            // runs when it first reaches 1. It stores g for the static drawing helpers and
            // measures the font.
            case 0: {
                ++this.state[12];
                if (this.state[12] == 1) {
                    g.setFont(font);
                    GameCanvas.screenGraphics = g;
                    // 设置文字排版参数
                    this.state[5] = (byte) ((240 - font.stringWidth("あいうえおかくけ")) / 2);
                    // Line height, raised to at least 16 so rows laid out 16 or more pixels apart
                    // never overlap.
                    this.state[6] = (byte) font.getHeight();
                    if (this.state[6] < 16) {
                        this.state[6] = 16;
                    }
                    // Width of one wide character, used to centre lines measured in characters.
                    this.state[7] = (byte) font.stringWidth("大");
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());

                    try {
                        // Images 1, 4 and 5 survive every loader pass, because loadAssets keeps
                        // slots 1, 4 and 5, so they are loaded once here. Failures are ignored.
                        images[1] = Image.createImage("/1.png");

                        loadImage(4, 4, 2);

                        loadImage(5, 5, 3);
                    } catch (Exception e) {
                    }

                    // Menu option 0, then the loader screen 1 with target 2, the main menu.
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

                // The strip above the 240 area, state[1] pixels high, is painted black after every
                // game frame.
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.state[1]);
                break;
            }
            case 8: {
                drawEnding(g);
                break;
            }
            // Result screen after a game ends or after the ending (state[13] 8). Step 0 goes to
            // step 1 when a record was set (state[43] non-zero); otherwise it skips to step 2 or
            // 3.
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
                    GameCanvas.bitFlags[0] = 0L;
                    this.state[15] = 0;
                    setSoftKeyLabels("", "");
                    stopSound();
                    break;
                }
                if (this.state[12] == 1) {
                    // Offset that centres a state[6]-high line in a 32-pixel row, e.g. (32 - 16) /
                    // 2 = 8.
                    final int n4 = (32 - this.state[6]) / 2;
                    g.setColor(0);
                    g.fillRect(this.state[0], this.state[1], 240, 240);
                    g.setColor(16711680);
                    drawCentered(g, this.state[0], this.state[1] + 64 - n4, "新的纪录!");
                    g.setColor(16776960);
                    GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
                    GameCanvas.textBuffer.append(scoreValues[12]);
                    // Pads the score with leading zeros to six digits, e.g. 4200 becomes 004200.
                    while (GameCanvas.textBuffer.length() < 6) {
                        GameCanvas.textBuffer.insert(0, 0);
                    }
                    this.drawLabel(g, this.state[0] + 84, this.state[1] + 160, GameCanvas.textBuffer.toString(), 0, 16776960);
                    // The prompt shows while state[15] is 2..5, and the counter wraps at 6, so it
                    // blinks with a six-frame period.
                    ++this.state[15];
                    if (this.state[15] > 1 && this.state[15] < 6) {
                        drawText(g, this.state[0] + 24, this.state[1] + 220, "按确定键");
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
                    // Step 2 shows a loading message for one frame before step 3 hands off to the
                    // loader.
                    if (this.state[12] == 2) {
                        this.state[12] = 3;
                        g.setColor(0);
                        g.fillRect(this.state[0], this.state[1], 240, 240);
                        g.setColor(16777215);
                        drawCentered(g, this.state[0], this.state[1] + 120, "载入中");
                        break;
                    }
                    // Back to the loader with target 2, which rebuilds the main menu.
                    if (this.state[12] == 3) {
                        this.state[12] = 0;
                        this.state[11] = 1;
                        this.state[13] = 2;
                        break;
                    }
                    break;
                }
            }
            // Login screen: step 0 draws the message and the next frame acts on state[13]. State 0
            // returns to screen 0, state 1 opens the ranking screen with sub-mode 3.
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
                    if (this.state[13] == 0) {
                        this.state[12] = 0;
                        // Calendar months are zero-based, so 1 is added before the month is saved
                        // to record 1.
                        final Calendar instance = Calendar.getInstance();
                        saveRecord(1, instance.get(2) + 1);
                        this.state[12] = 0;
                        this.state[11] = 0;
                        break;
                    } else {
                        if (this.state[13] == 1) {
                            this.state[13] = 3;
                            this.state[12] = 1;
                            this.state[11] = 4;
                            GameCanvas.bitFlags[0] = 0L;
                            this.state[2] = 0;
                            this.state[3] = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            // Error screen: clears input and sound once, shows a fixed message, and quits the
            // midlet on fire.
            case 11: {
                if (this.state[12] == 0) {
                    this.state[12] = 1;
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

            // About screen: lines are spaced state[6] apart and scroll up 2 pixels per frame. When
            // the last line passes above state[1], the block restarts from the bottom of the
            // display.
            case 101: {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xFFFFFF);
                for (int i = 0; i < aboutLines.length; i++) {
                    g.drawString(aboutLines[i], 20, aboutScrollY + i * state[6], 0);
                }
                // With 10 lines of 16 pixels, the block restarts once aboutScrollY + 160 drops
                // below state[1].
                if (aboutScrollY + aboutLines.length * state[6] < state[1]) {
                    aboutScrollY = getHeight();
                } else {
                    aboutScrollY -= 2;
                }

                // The right soft key returns to the main menu only when state[13] is 0.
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
            // Exit confirmation over the whole display: the left soft key returns to the main
            // menu, the right one loads the exit picture and goes to screen 103.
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


                // Both branches lead to screen 2 with a fresh init step.
                if (this.state[2] == 1) {
                    // 退到菜单
                    if (this.state[13] == 0) {
                        this.state[12] = 0;
                        this.state[11] = 2;
                    } else {
                        this.state[12] = 0;
                        this.state[11] = 2;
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

            // Exit picture: the left soft key issues the platform request and quits when it is
            // accepted; a SecurityException keeps the app on this screen. The right soft key quits
            // directly.
            case 103: {
                try {
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.drawImage(this.exitImage, 0, 0, 0);

                    g.setColor(16777215);

                    g.drawString("确定", 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                    g.drawString("退出", this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

                    if (this.state[2] == 1) {
                        this.state[2] = 0;

                        // A SecurityException means the request was refused, and the midlet keeps
                        // running.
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
        // Only screens that break out of the switch reach this shared tail; screens -1, 99, 102
        // and 103 return earlier and draw no soft keys. state[10] counts down from the 5 that
        // setSoftKeyLabels sets.
        if (this.state[10] > 0) {
            --this.state[10];
        }
        // state[47] is cleared every frame, so a flag set during a screen lasts only until the end
        // of that frame.
        this.state[47] = 0;
        drawSoftKeys(g, this.leftLabel, this.rightLabel);


    }


	// loads the resources of the screen in state[13] over several frames
	private void loadAssets(Graphics g) {
		// Each pass returns, so the loading message painted by pass 0 is on screen before the slow
		// work of later passes starts.
		try {
			// Pass 0 paints the loading message and stops sound, pass 1 frees images and level
			// arrays, and pass 2 loads for the target in state[13] and then switches to it.
			if (state[12] == 0) {
				state[12] = 1;
				g.setColor(0x000000);
				g.fillRect(state[0], state[1], 240, 240);
				g.setColor(0xFFFFFF);
				drawCentered(g, state[0], state[1] + 240 / 2, "\u8f7d\u5165\u4e2d");
				resetSound();
				setSoftKeyLabels("", "");
				return;
			} else if (state[12] == 1) {
				state[12] = 2;
				// Slots 1, 4 and 5 are kept; drawGame reloads 4 and 5 itself with the level's
				// palette.
				for (int i = 0; i < images.length; i++) {
					if (i != 1 && i != 4 && i != 5) {
						images[i] = null;
					}
				}
				spriteTable = null;
				byteBuffer = null;
				tileMap = null;
				levelData = null;
				backgroundData = null;
				bonusData = null;
				System.gc();
				return;
			} else if (state[13] == 2 || state[13] == 6) {
				// Map-screen target (2 for the menu, 6 for level select): menu picture, map tiles,
				// a 240 by 176 buffer and the three map files.
				images[0] = Image.createImage("/0.png");
				images[2] = Image.createImage("/2.png");
				images[6] = Image.createImage(240, 176);
				tileMap = new byte[660];
				DataInputStream i = new DataInputStream("a".getClass().getResourceAsStream("/wld.m"));
				for (int j = 0; j < tileMap.length; j++) {
					tileMap[j] = i.readByte();
				}
				i.close();
				byteBuffer = new byte[30];
				i = new DataInputStream("a".getClass().getResourceAsStream("/wld.i"));
				for (int j = 0; j < byteBuffer.length; j++) {
					byteBuffer[j] = i.readByte();
				}
				i.close();
				levelData = new byte[30];
				i = new DataInputStream("a".getClass().getResourceAsStream("/wld.l"));
				for (int j = 0; j < levelData.length; j++) {
					levelData[j] = i.readByte();
				}
				i.close();
				// Paints tileMap into images[6] with the map tiles of image 2 before the route
				// lines are drawn over it.
				renderMap(2);
				Graphics gi = images[6].getGraphics();
				for (int j = 0; j < 14; j++) {
					gi.setColor(0xffffff);
					// levelData holds 15 x,y byte pairs whose values are doubled into pixels. The
					// 14 segments join point j to j+1, so j=13 reads bytes 26..29 and all 30 are
					// used. "j + 1 << 1" is (j+1)*2, since + binds tighter than <<.
					gi.drawLine(levelData[j << 1] << 1, levelData[(j << 1) + 1] << 1, levelData[j + 1 << 1] << 1,
							levelData[(j + 1 << 1) + 1] << 1);
				}
				levelData = null;
			} else if (state[13] == 7) {
				// Game target: tileMap is only allocated here, because drawGame fills it per
				// level. The buffer is 24 tile rows high.
				images[6] = Image.createImage(240, 192);
				tileMap = new byte[725];
				byteBuffer = new byte[32];
				DataInputStream i = new DataInputStream("a".getClass().getResourceAsStream("/idou.i"));
				for (int j = 0; j < byteBuffer.length; j++) {
					byteBuffer[j] = i.readByte();
				}
				i.close();
				// Each of the 128 type rows is doubled to pixels: dx, width and height, and dy
				// unless flag 0x10 says column 3 holds an animation table number.
				spriteTable = new byte[128][11];
				i = new DataInputStream("a".getClass().getResourceAsStream("/e.mb"));
				for (int j = 0; j < spriteTable.length; j++) {
					for (int k = 0; k < spriteTable[0].length; k++) {
						spriteTable[j][k] = i.readByte();
					}
					spriteTable[j][2] <<= 1;
					if ((spriteTable[j][10] & 0x10) == 0)
						spriteTable[j][3] <<= 1;
					spriteTable[j][4] <<= 1;
					spriteTable[j][5] <<= 1;
				}
				i.close();

				backgroundData = new byte[720];
				int level;
				// Mode 0 takes the layout from the levelIndex table. Otherwise every 10 stages step
				// one layout down from 14: stage 0 gives 14, stage 9 gives 13, stage 139 gives 0.
				if (state[14] == 0) {
					level = levelIndex[state[17]];
				} else {
					level = (state[17] + 1) / 10;
					level = 15 - level - 1;
				}
				i = new DataInputStream("a".getClass().getResourceAsStream("/bg.m"));
				// Skips to the chosen 660-byte layout and stores it one row down, from index 30.
				i.skipBytes(level * 660);
				for (int j = 0; j < 660; j++) {
					backgroundData[j + 30] = i.readByte();
				}
				i.close();
			} else if (state[13] == 8) {
				// Ending target: the logo picture and all 15 stored layouts (20 * 495 = 15 * 660
				// bytes).
				images[6] = Image.createImage(240, 176);
				images[3] = Image.createImage("/logo.png");
				tileMap = new byte[20 * 495];
				DataInputStream i = new DataInputStream("a".getClass().getResourceAsStream("/bg.m"));
				for (int j = 0; j < 20 * 495; j++) {
					tileMap[j] = i.readByte();
				}
				i.close();
			}
			// The target screen number equals state[13], so 2 opens the menu, 6 level select, 7
			// the game and 8 the ending.
			System.gc();
			state[12] = 0;
			state[11] = state[13];
		} catch (Exception ev) {
			state[47] = 1;
		}
		if (state[47] != 0) { // loading failed: fall back to screen 1
			// state[13] is unchanged, so the loader restarts at pass 0 and retries the same
			// target.
			state[47] = 0;
			state[12] = 0;
			state[11] = 1;
		}
	}

	// main menu and resume menu
	private void drawMenu(Graphics g) {
		// Every exception is swallowed, so a failing frame simply draws nothing more and the next
		// frame tries again.
		try {
			if (state[12] == 0) { // 载入 显示贴图后，初始化，使其不影响循环
				// Init: state[13] 0 shows the main menu, 1 the resume menu. Score, lives 2, level
				// 0 and the first extra-life score of 25000 are reset for a new game, and
				// pressKey(2) starts the menu track.
				state[12] = 1;
				bitFlags[0] = 0;
				state[13] = 0;
				// state[20] 2 is set when play was suspended from the clear screen; it drops to 1,
				// so the resume menu shows once on entry and stays reachable through option 1.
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
			// Main-menu options 0..7 lead to: 0 level select, 1 play in mode 1, 2 the platform
			// request, 3 the music switch, 4 help, 5 ranking, 6 key settings, 7 about.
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
				// Option 2 is drawn in red, the others in white.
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
			// Centres the label on the black band at y+144..184, the same band whose ends the
			// touch arrows in pointerPressed cover.
			drawCentered(g, state[0], state[1] + 184 - (40 - state[6]) / 2, label);
			// Arrow frames 30 and 31 at both ends of the band.
			drawClipped(4, 16, 16, 4, 156, 30);
			drawClipped(4, 16, 16, 220, 156, 31);
			// The right soft key opens the exit confirmation.
			if (state[3] == 1) {
				state[3] = 0;
				state[11] = 102;
			} else if (isFlagSet(8) == 1 || isFlagSet(scoreValues[0]) == 1 || isFlagSet(scoreValues[1]) == 1
					|| state[2] == 1) {
				// Fire, either fire key code or the left soft key confirms; all input is cleared
				// first.
				state[2] = 0;
				bitFlags[0] = 0;
				if (state[13] == 0) {
					if (state[14] == 3) {
						// Option 3 toggles between 0 and 1, stops or restarts the menu track, and
						// saves record 2; the menu stays open.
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
							// Without a suspended game, mode 1 loads straight into play; otherwise
							// the resume menu opens with entry 1 preselected and the init step
							// skipped.
							if (state[20] == 0) {
								state[13] = 7;
								state[11] = 1;
							} else {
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
								midlet.platformRequest(appUrl);
								failed = false;
							} catch (SecurityException e) {
								failed = true;
							}
							if (!failed) {
								midlet.quit();
							}
						} else if (state[14] == 7) {
							// The about text is one UTF string split into lines; on failure
							// aboutLines becomes null.
							try {
								DataInputStream s = new DataInputStream(
										"".getClass().getResourceAsStream("/about.bin"));
								String allText = s.readUTF();
								s.close();
								aboutLines = splitTextLines(font, allText, 200);
								aboutScrollY = getHeight() / 2;
							} catch (Exception e) {
								e.printStackTrace();
								aboutLines = null;
								aboutScrollY = 0;
							}
							state[11] = 101;
							setSoftKeyLabels("", "返回");
						}
					}
				} else {
					// Resume menu: entry 0 starts mode 1 from the init defaults, entry 1 restores
					// lives, score and level from records 5..7, entry 2 goes back to the main
					// menu.
					if (state[16] == 0 || state[16] == 1) {
						if (state[16] == 1) {
							state[21] = (byte) loadRecord(5);
							scoreValues[11] = loadRecord(6);
							state[17] = (byte) loadRecord(7);
							// Recomputes the next extra-life score for the restored score with the
							// same ladder as updateHiScore, e.g. 65000 gives 80000.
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
						// The suspended game is consumed: the flag clears and record 7 is reset to
						// level 0.
						state[20] = 0;
						saveRecord(7, 0);
						// Resuming at level 19, 39, 59 or 79 enters the bonus stage, the same rule
						// drawGame uses after a clear.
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

				// The confirm sound plays only for main-menu choices other than the music switch.
				if (state[13] != 0 || state[14] == 3) {
					return;
				}
				pressKey(6);
			} else if (isFlagSet(2) == 1 || isFlagSet(scoreValues[2]) == 1 || isFlagSet(scoreValues[3]) == 1) {
				// Left (game action 2 or the left key codes) moves back, wrapping 0 to 7 in the
				// main menu and 0 to 2 in the resume menu; right mirrors it.
				bitFlags[0] = 0;
				if (state[13] == 0) {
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
				bitFlags[0] = 0;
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


    /** 游戏帮助：帮助菜单、各模式说明与道具介绍，以及翻页按键处理 */
    private void drawHelpScreen(Graphics g) {
        // Every exception is swallowed, as on the other menu screens.
        try {
			// Init: the index page (state[13] 0) with the cursor state[15] on its first entry.
			if (state[12] == 0) {
				state[12] = 1;
				state[13] = 0;
				state[15] = 0;
				setSoftKeyLabels("选择","返回");
				resetSound();
			}
			// corr centres a line in a 40-pixel row, e.g. (40 - 16) / 2 = 12.
			int tHeight = 40-state[6];
			int corr = tHeight/2;

			g.setColor(0x000000);
			g.fillRect(state[0], state[1], 240, 240);
			g.setColor(0xFFFFFF);

			if (state[13] == 0) {
				g.setColor(0xFF0000);
				drawCentered(g, state[0], state[1]+40-corr, "游戏帮助");
				// 高亮当前选中的菜单项
				g.setColor(0x52AD00);
				// Highlight bar behind the selected entry: entry n spans y+60+40n to y+100+40n.
				g.fillRect(state[0], state[1]+60+40*state[15], 240, 40);
				g.setColor(0xFFFFFF);

				drawCentered(g, state[0], state[1]+60+40-corr, "游戏方法");
				drawCentered(g, state[0], state[1]+60+80-corr, "旅行模式");
				drawCentered(g, state[0], state[1]+60+120-corr, "热血模式");
				drawCentered(g, state[0], state[1]+60+160-corr, "道具介绍");

				// Up and down (game actions 1 and 6) move the cursor, wrapping over 0..3.
				if (isFlagSet(1)==1) {
					bitFlags[0] = 0;
					state[15]--;
					if (state[15]<0) {
						state[15]=3;
					}
					pressKey(9);
				}
				else if (isFlagSet(6)==1) {
					bitFlags[0] = 0;
					state[15]++;
					if (state[15]>3) {
						state[15]=0;
					}
					pressKey(9);
				}
			}
			else { 
				// Pages 1..4. Within a page state[15] is the sub-page: page 1 has one, pages 2 and
				// 3 have three, page 4 has eight.
				if (state[13] == 1) {
					if (state[15]==0) {

						drawCentered(g, state[0], state[1]+8+32, "击中气球会分裂为");
						drawCentered(g, state[0], state[1]+8+64, "二个。再次击中还");
						drawCentered(g, state[0], state[1]+8+96, "会再分裂。直到变");
						drawCentered(g, state[0], state[1]+8+128, "成最小的气球再击");
						drawCentered(g, state[0], state[1]+8+160, "中将会消失。将画");
						drawCentered(g, state[0], state[1]+8+192, "面中所有的气球消");
						drawCentered(g, state[0], state[1]+8+224, "除即过关！！");

					}																	 
				}	
				else if (state[13] == 2) {
					drawCentered(g, state[0], state[1]+40-corr, "\u2190                    \u2192");
	
					if (state[15]==0) {
						drawCentered(g, state[0], state[1]+40+4+32, "透过上下左右键在");
						drawCentered(g, state[0], state[1]+40+4+64, "地图上选择一个关");
						drawCentered(g, state[0], state[1]+40+4+96, "卡并且开始游戏。");
						drawCentered(g, state[0], state[1]+40+4+128, "");
						drawCentered(g, state[0], state[1]+40+4+160, "");						
					}
					else if (state[15]==1) {
						// Left edge of a 19-character line centred in 240 pixels; the text starts
						// 6 characters in.
						int tmp = (240-state[7]*19)/2;	
						g.drawString("左键：下个区域",state[0]+tmp+state[7]*6,state[1]+40+4+64, Graphics.LEFT|Graphics.BOTTOM);
						g.drawString("右键：上个区域",state[0]+tmp+state[7]*6,state[1]+40+4+96, Graphics.LEFT|Graphics.BOTTOM);
						g.drawString("上键：加一关",state[0]+tmp+state[7]*6,state[1]+40+4+128, Graphics.LEFT|Graphics.BOTTOM);
						g.drawString("下键：减一关",state[0]+tmp+state[7]*6,state[1]+40+4+160, Graphics.LEFT|Graphics.BOTTOM);
       					g.setColor(0xFFFF00);						
						drawCentered(g, state[0], state[1]+40+4+32, "地图画面操作方法");
					}
					else if (state[15]==2) {
						drawCentered(g, state[0], state[1]+40+4+32, "当您过关飞船会自");
						drawCentered(g, state[0], state[1]+40+4+64, "动开往下个区域。");
						drawCentered(g, state[0], state[1]+40+4+96, "您也可自行将飞船");
						drawCentered(g, state[0], state[1]+40+4+128, "开往已清除的关卡");
						drawCentered(g, state[0], state[1]+40+4+160, "并开始游戏，但得");
						drawCentered(g, state[0], state[1]+40+4+192, "分将会清零计算。");
					}
					g.setColor(0xFF0000);
					drawCentered(g, state[0], state[1]+40-corr, "旅行模式");
				}
				else if (state[13] == 3) {
					drawCentered(g, state[0], state[1]+40-corr, "\u2190                    \u2192");
	
					if (state[15]==0) {
						drawCentered(g, state[0], state[1]+40+4+32, "气球会接连不断的");
						drawCentered(g, state[0], state[1]+40+4+64, "自上方落下。在本");
						drawCentered(g, state[0], state[1]+40+4+96, "模式中您所得到的");
						drawCentered(g, state[0], state[1]+40+4+128, "最高分将会记录在");
						drawCentered(g, state[0], state[1]+40+4+160, "排行榜中。");
					}
					else if (state[15]==1) {	
						drawCentered(g, state[0], state[1]+40+4+32, "在过关画面时游戏");
						drawCentered(g, state[0], state[1]+40+4+64, "可以暂时中断。您");
						drawCentered(g, state[0], state[1]+40+4+96, "可以在主菜单中选");
						drawCentered(g, state[0], state[1]+40+4+128, "择“继续游戏”选项");
						drawCentered(g, state[0], state[1]+40+4+160, "继续中断前的游戏");
						drawCentered(g, state[0], state[1]+40+4+192, "进度。");

					}
					else if (state[15]==2) {	
						drawCentered(g, state[0], state[1]+40+4+32, "游戏被中断后，除");
						drawCentered(g, state[0], state[1]+40+4+64, "了“继续游戏”之外");
						drawCentered(g, state[0], state[1]+40+4+96, "您也可选择“重新");
						drawCentered(g, state[0], state[1]+40+4+128, "开始”选项，之前");
						drawCentered(g, state[0], state[1]+40+4+160, "的记录将清除，游");
						drawCentered(g, state[0], state[1]+40+4+192, "戏会重新开始。");
					}
					g.setColor(0xFF0000);					
					drawCentered(g, state[0], state[1]+40-corr, "热血模式");					
				}
				else if (state[13] == 4) {
					// str is the icon frame of the described item. The numbers are the item codes
					// 96..103 that updateSprite handles when a type-59 item is picked up; sub-page
					// 7 has no icon.
					int str = 0;
					drawCentered(g, state[0], state[1]+40-corr, "\u2190                    \u2192");
    				g.setColor(0xFF0000);
					if (state[15]<7) {
						drawCentered(g, state[0], state[1]+40-corr, "道具NO."+(state[15]+1));
					}
					else {
						drawCentered(g, state[0], state[1]+40-corr, "道具NO.?");						
					}
					g.setColor(0xFFFF00);
					if (state[15]==0) { 
						drawCentered(g, state[0], state[1]+76-corr, "巴尔干炮");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "可进行连射的枪，");
						drawCentered(g, state[0], state[1]+76+64, "好好利用它的话可");
						drawCentered(g, state[0], state[1]+76+96, "从气球下方一口气");
						drawCentered(g, state[0], state[1]+76+128, "将它们全部消除！");
						str = 96;	
					}
					else if (state[15]==1) { 
						drawCentered(g, state[0], state[1]+76-corr, "双重绳枪");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "可二连发的绳枪，");
						drawCentered(g, state[0], state[1]+76+64, "简单上手又可以有");
						drawCentered(g, state[0], state[1]+76+96, "效攻击的武器。控");
						drawCentered(g, state[0], state[1]+76+128, "制好节奏击发。");
						str = 97;	
					}
					else if (state[15]==2) { 
						drawCentered(g, state[0], state[1]+76-corr, "强力绳枪");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "可固定在墙上的绳");
						drawCentered(g, state[0], state[1]+76+64, "枪，在狭窄的场所");
						drawCentered(g, state[0], state[1]+76+96, "也十分的好用。插");
						drawCentered(g, state[0], state[1]+76+128, "入墙后只要连按发");
						drawCentered(g, state[0], state[1]+76+160, "射键可加快消失。");		
						str = 98;	
					}				
					else if (state[15]==3) { 
						drawCentered(g, state[0], state[1]+76-corr, "防护罩");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "保护主角的防护罩");
						drawCentered(g, state[0], state[1]+76+64, "可承受气球一次的");
						drawCentered(g, state[0], state[1]+76+96, "伤害。闪躲时就不");
						drawCentered(g, state[0], state[1]+76+128, "必害怕慌乱！");	
						str = 100;	
					}
					else if (state[15]==4) { 
						drawCentered(g, state[0], state[1]+76-corr, "炸弹");					
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "将气球引爆的炸弹");
						drawCentered(g, state[0], state[1]+76+64, "获得后所有的气球");
						drawCentered(g, state[0], state[1]+76+96, "一口气完全分裂。");
						drawCentered(g, state[0], state[1]+76+128, "获得高分好机会！");
						str = 103;	
					}	
					else if (state[15]==5) { 
						drawCentered(g, state[0], state[1]+76-corr, "沙漏");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "可让气球在一定的");
						drawCentered(g, state[0], state[1]+76+64, "时间内速度变慢。");
						drawCentered(g, state[0], state[1]+76+96, "利用变慢的时机将");
						drawCentered(g, state[0], state[1]+76+128, "气球击破！");
						str = 101;	
					}					
					else if (state[15]==6) { 
						drawCentered(g, state[0], state[1]+76-corr, "时钟");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "将时间暂停的时钟");
						drawCentered(g, state[0], state[1]+76+64, "暂停期间不会被气");
						drawCentered(g, state[0], state[1]+76+96, "球击中。利用这时");
						drawCentered(g, state[0], state[1]+76+128, "一口气消除它们！");
						str = 102;	
					}	
					else if (state[15]== 7) { 
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "还有其它各式各样");
						drawCentered(g, state[0], state[1]+76+64, "的道具隐藏在游戏");
						drawCentered(g, state[0], state[1]+76+96, "中，等待您自行发");
						drawCentered(g, state[0], state[1]+76+128, "现哦！");
					}	

					// The icon goes 32 pixels from the display's right edge at y 12.
					if (str!=0) {
						int len = getWidth();
						drawClipped(4,16,16,len-32,12,str);
					}				
				}
			}

			// Right soft key on the index: back to the main menu, or back into a paused game when
			// help was opened from the in-game menu (state[19] holds the game's sub-mode). The
			// game resumes at step 4, skipping the level load, with its menu reopened and the HUD
			// redrawn.
			if (state[13] == 0) {
				if (state[3] == 1) {
					if (state[19] == 0) {
						state[12] = 0;
						state[11] = 2;
						return;
					}
					state[4] = 1;
    	    		state[12] = 4;
					state[13] = state[19];
					state[19] = 1;
					state[11] = 7;
					setSoftKeyLabels("选择","继续");
					return;
				}
				else if (isFlagSet(8)==1 || state[2]==1) {
					state[2] = 0;
					bitFlags[0] = 0;
					// Index entry n opens page n + 1 at its first sub-page.
					if (state[15]==0) {
						state[13] = 1;	
					}
					else if (state[15]==1) {
						state[13] = 2;					
					}
					else if (state[15]==2) {
						state[13] = 3;					
					}
					else if (state[15]==3) {
						state[13] = 4;					
					}
					state[15] = 0;					
					setSoftKeyLabels("","返回");
					pressKey(6);
					return;		
				}
			}
			else {	
				// The right soft key returns to the index with the cursor on the page just left.
				if (state[3] == 1) {
					state[15] = (byte)(state[13]-1);
					state[13] = 0;
					setSoftKeyLabels("选择","返回");
					return;
				}
				else if (isFlagSet(5)==1 || isFlagSet(8)==1) {
					bitFlags[0] = 0;
					state[15]++;	
					// Right or fire advances and wraps past the last sub-page; page 1 wraps at
					// once and plays no sound.
					if ((state[13]==1&&state[15]>0)||(state[13]==2&&state[15]>=3)||(state[13]==3&&state[15]>=3)||(state[13]==4&&state[15]>=8)) {
						state[15] = 0;		
					}
					if (state[13]!=1) { 
						pressKey(9);
						return;
					}
				}
				else if (isFlagSet(2)==1) {
					bitFlags[0] = 0;
					state[15]--;		
					// Stepping back below 0 wraps to the last sub-page, the same limits as going
					// forward.
					if (state[15]<0) {
						if (state[13]==1) {
							state[15]=0;
						}
						else if (state[13]==2) {
							state[15]=2;
						}
						else if (state[13]==3) {
							state[15]=2;
						}
						else if (state[13]==4) {
							state[15]=7;
						}
					}				
					if (state[13]!=1) { 
						pressKey(9);
					}
				}
			}
		}
		catch (Exception e) {
		}
    }


    /**
     * Shows the stored best scores. Its sub-modes 2 and 3 fall back to 1 on the next frame, and 4
     * and 5 show fixed messages. The right soft key returns to the main menu.
     */
    private void drawRankScreen(Graphics g) {
        try {
            // state[12] == 0 means this screen still needs its one-time setup; every exit
            // resets it so the next entry sets up again.
            if (state[12] == 0) {
                state[12] = 1;
                state[13] = 1;
                state[15] = 0;
                setSoftKeyLabels("", "\u8fd4\u56de");
                resetSound();
            }
            // Offset that centres a line of state[6] pixels inside a 34-pixel row, e.g. (34 -
            // 16) / 2 = 9.
            int delta = (34 - state[6]) / 2;
            g.setColor(0);
            g.fillRect(state[0], state[1], 240, 240);
            g.setColor(0xffffff);
            if (state[13] == 0) {
                state[15] = 0;
                g.setColor(0x52ad00);
                // state[15] was just zeroed, so the highlight always sits on the first row at
                // y+60.
                g.fillRect(state[0], state[1] + 60 + 34 * (state[15] << 1), 240, 34);
                g.setColor(0xffffff);
                GameCanvas.drawCentered(g, state[0], state[1] + 60 + 34 - delta, "\u6392\u884c\u699c\u4fe1\u606f");
                g.setColor(0xff0000);
                GameCanvas.drawCentered(g, state[0], state[1] + 40 - (40 - state[6]) / 2, "\u6392\u884c\u699c");
            } else if (state[13] == 1) {
                // Monthly best (scoreValues[12]) and overall best (scoreValues[20]), each padded
                // to six digits.
                GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
                GameCanvas.textBuffer.append(scoreValues[12]);
                while (GameCanvas.textBuffer.length() < 6) {
                    GameCanvas.textBuffer.insert(0, 0);
                }
                GameCanvas.drawLabel(g, state[0] + 84, state[1] + 68, GameCanvas.textBuffer.toString(), 0, 0xffff00);
                GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
                GameCanvas.textBuffer.append(scoreValues[20]);
                while (GameCanvas.textBuffer.length() < 6) {
                    GameCanvas.textBuffer.insert(0, 0);
                }
                GameCanvas.drawLabel(g, state[0] + 84, state[1] + 152, GameCanvas.textBuffer.toString(), 0, 0xffff00);
                g.setColor(0xffff00);
                GameCanvas.drawCentered(g, state[0], state[1] + 68 - delta, "\u3010\u6708\u6392\u884c\u699c\u3011");
                GameCanvas.drawCentered(g, state[0], state[1] + 152 - delta, "\u3010\u603b\u6392\u884c\u699c\u3011");
                // A date stored as a number gets slashes after the fourth and sixth digit, e.g.
                // 12345678 becomes 1234/56/78.
                if (scoreValues[15] > 0) {
                    GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
                    GameCanvas.textBuffer.append(scoreValues[15]);
                    GameCanvas.textBuffer.insert(4, "/");
                    GameCanvas.textBuffer.insert(7, "/");
                    g.setColor(255);
                    GameCanvas.drawCentered(g, state[0], state[1] + 236 - delta, new StringBuffer().append("\u767b\u5f55\u65e5").append(GameCanvas.textBuffer.toString()).toString());
                }
                g.setColor(0xff0000);
                GameCanvas.drawCentered(g, state[0], state[1] + 34 - delta, "\u6392\u884c\u699c\u4fe1\u606f");
            } else if (state[13] == 2) {
                // Sub-modes 2 and 3 fall back to 1 on the next frame.
                state[13] = 1;
            } else if (state[13] == 3) {
                state[13] = 1;
            } else if (state[13] == 4) {
                g.drawString("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a", state[0] + state[5], state[1] + 50 + 36 + 12, 36);
                g.drawString("\u3057\u3066\u3044\u308b\u304b\u3001\u3000\u3000", state[0] + state[5], state[1] + 50 + 72 + 12, 36);
                g.drawString("\u304a\u78ba\u304b\u3081\u4e0b\u3055\u3044\u3002", state[0] + state[5], state[1] + 50 + 108 + 12, 36);
            } else if (state[13] == 5) {
                g.drawString("\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332", state[0] + state[5], state[1] + 50 + 36 + 12, 36);
                g.drawString("\u3059\u308b\u306b\u306f\u3001\u3000\u3000", state[0] + state[5], state[1] + 50 + 72 + 12, 36);
                g.drawString("\u4f1a\u54e1\u767b\u9332\u304c\u5fc5\u8981", state[0] + state[5], state[1] + 50 + 108 + 12, 36);
                g.drawString("\u3067\u3059\u3002\u3000\u3000\u3000\u3000", state[0] + state[5], state[1] + 50 + 144 + 12, 36);
            }
            // state[3] == 1 leaves for screen 2 before any key handling.
            if (state[3] == 1) {
                state[12] = 0;
                state[11] = 2;
                return;
            }
            // Up or down toggles state[15] between 0 and 1, but only in sub-modes 0 and 2.
            if (GameCanvas.isFlagSet(1) == 1 || GameCanvas.isFlagSet(6) == 1) {
                GameCanvas.bitFlags[0] = 0L;
                if (state[13] == 0 || state[13] == 2) {
                    state[15]++;
                    if (state[15] > 1) {
                        state[15] = 0;
                    }
                    this.pressKey(9);
                    return;
                }
            } else if (GameCanvas.isFlagSet(8) == 1) {
                // Fire: in sub-mode 0, entry 0 shows the scores; in sub-mode 2, entry 0 opens
                // login screen 10 with state[13] 1; the other entries restart this screen's init.
                GameCanvas.bitFlags[0] = 0L;
                int key = 0;
                if (state[13] == 0) {
                    if (state[15] == 0) {
                        state[13] = 1;
                    } else {
                        state[13] = 2;
                        state[15] = 1;
                        setSoftKeyLabels("", "");
                    }
                    key = 1;
                } else if (state[13] == 2) {
                    if (state[15] == 0) {
                        state[12] = 0;
                        state[13] = 1;
                        state[11] = 10;
                    } else {
                        state[12] = 0;
                    }
                    key = 1;
                } else if (state[13] == 3) {
                    if (state[15] == 0) {
                        state[15] = 1;
                    } else {
                        state[12] = 0;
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

    /**
     * Shows the three control schemes and applies the shown one when the right soft key leaves the
     * screen.
     */
    private void drawKeySettingsScreen(Graphics g) {
        try {
            int delta;
            if (state[12] == 0) {
                state[12] = 1;
                // scoreValues[0] holds the fire key code of the active scheme, so it identifies which
                // scheme to preselect: KEY_NUM0 (48) is scheme 0, KEY_NUM7 (55) scheme 1, anything
                // else scheme 2.
                delta = scoreValues[0];
                if (delta == 48) {
                    state[13] = 0;
                } else if (delta == 55) {
                    state[13] = 1;
                } else {
                    state[13] = 2;
                }
                setSoftKeyLabels("", "\u8fd4\u56de");
                resetSound();
            }
            g.setColor(0);
            g.fillRect(state[0], state[1], 240, 240);
            g.setColor(0xffffff);
            GameCanvas.drawCentered(g, state[0], state[1] + 40 - (40 - state[6]) / 2, "\u2190                    \u2192");
            String left;
            String right;
            String up;
            String down;
            String fire;
            // Labels of the three schemes; only the right soft key below writes a scheme into
            // scoreValues.
            if (state[13] == 0) {
                left = "\u2190,4,7\u3000";
                right = "\u2192,6,9\u3000";
                up = "\u2191,2\u3000\u3000";
                down = "\u2193,8\u3000\u3000";
                fire = "\u53d1\u5c04,0,5";
            } else if (state[13] == 1) {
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
            g.drawString(buffer.toString(), state[0] + 20, state[1] + 40 + 32 + 32, 36);
            buffer.delete(0, buffer.length());
            buffer.append("\u53f3\u79fb\u52a8:");
            buffer.append(right);
            g.drawString(buffer.toString(), state[0] + 20, state[1] + 40 + 32 + 64, 36);
            buffer.delete(0, buffer.length());
            buffer.append("\u4e0a\u79fb\u52a8:");
            buffer.append(up);
            g.drawString(buffer.toString(), state[0] + 20, state[1] + 40 + 32 + 96, 36);
            buffer.delete(0, buffer.length());
            buffer.append("\u4e0b\u79fb\u52a8:");
            buffer.append(down);
            g.drawString(buffer.toString(), state[0] + 20, state[1] + 40 + 32 + 128, 36);
            buffer.delete(0, buffer.length());
            buffer.append("\u653b\u51fb:");
            buffer.append(fire);
            g.drawString(buffer.toString(), state[0] + 20, state[1] + 40 + 32 + 160, 36);
            g.setColor(0xff0000);
            GameCanvas.drawCentered(g, state[0], state[1] + 40 - (40 - state[6]) / 2, "\u6309\u952e\u8bbe\u7f6e");
            g.setColor(0xffff00);
            g.drawString(new StringBuffer().append("\u79cd\u7c7b ").append(state[13] + 1).toString(), state[0] + state[5], state[1] + 40 + 32, 36);
            // Right or fire cycles the scheme forward; left cycles back and ends the frame.
            if (GameCanvas.isFlagSet(5) == 1 || GameCanvas.isFlagSet(8) == 1) {
                GameCanvas.bitFlags[0] = 0L;
                state[13]++;
                if (state[13] > 2) {
                    state[13] = 0;
                }
                this.pressKey(9);
            }
            if (GameCanvas.isFlagSet(2) == 1) {
                GameCanvas.bitFlags[0] = 0L;
                state[13]--;
                if (state[13] < 0) {
                    state[13] = 2;
                }
                this.pressKey(9);
                return;
            }
            if (state[3] == 1) {
                // All ten slots are zeroed first, so slots a scheme does not use stay 0 and never
                // match in isFlagSet.
                for (delta = 0; delta <= 9; delta++) {
                    scoreValues[delta] = 0;
                }
                if (state[13] == 0) {
                    scoreValues[2] = 52;
                    scoreValues[3] = 55;
                    scoreValues[4] = 54;
                    scoreValues[5] = 57;
                    scoreValues[6] = 50;
                    scoreValues[8] = 56;
                    // The fire pair is written last; its codes (48/53, 55/42, 57/35) are what init
                    // reads back through scoreValues[0].
                    scoreValues[0] = 48;
                    scoreValues[1] = 53;
                } else if (state[13] == 1) {
                    scoreValues[2] = 53;
                    scoreValues[4] = 54;
                    scoreValues[6] = 50;
                    scoreValues[7] = 51;
                    scoreValues[8] = 56;
                    scoreValues[9] = 57;
                    scoreValues[0] = 55;
                    scoreValues[1] = 42;
                } else {
                    scoreValues[2] = 52;
                    scoreValues[4] = 53;
                    scoreValues[6] = 49;
                    scoreValues[7] = 50;
                    scoreValues[8] = 55;
                    scoreValues[9] = 56;
                    scoreValues[0] = 57;
                    scoreValues[1] = 35;
                }
                // With state[19] at 0 this returns to screen 2; otherwise it goes to screen 7
                // with sub-state taken from state[19], which is then reset to 1.
                if (state[19] == 0) {
                    state[12] = 0;
                    state[11] = 2;
                    return;
                }
                state[4] = 1;
                state[12] = 4;
                state[13] = state[19];
                state[19] = 1;
                state[11] = 7;
                setSoftKeyLabels("\u9009\u62e9", "\u7ee7\u7eed");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Level select for mode 0 over the map drawn by the loader, with a confirmation dialog in
     * sub-mode 1.
     */
    private void drawLevelScreen(Graphics g) {
        try {
            int i;
            if (state[12] == 0) {
                // Init: clears both movement latches, the bob phase and the countdown, and starts
                // the menu track.
                state[12] = 1;
                bitFlags[0] = 0L;
                state[13] = 0;
                state[42] = 0;
                state[41] = 0;
                state[40] = 0;
                state[15] = 0;
                state[4] = 1;
                setSoftKeyLabels("\u9009\u62e9", "\u4e3b\u83dc\u5355");
                this.pressKey(2);
            }
            g.setColor(0);
            // The map image sits at y+16 between a 16-pixel top strip and a 48-pixel bottom strip.
            g.fillRect(state[0], state[1], 240, 16);
            g.fillRect(state[0], state[1] + 192, 240, 48);
            g.drawImage(images[6], state[0], state[1] + 16, 20);
            if (state[13] == 0) {
                for (i = 0; i < 15; ++i) {
                    int rid;
                    if (i <= levelIndex[state[18]]) {
                        rid = 14;
                    } else {
                        rid = 15;
                    }
                    // byteBuffer holds an x,y pair per marker, both doubled; y is shifted down 16 to
                    // sit below the top strip. Markers up to the levelIndex value of
                    // state[18] use image 14, the rest 15.
                    GameCanvas.drawClipped(4, 16, 16, byteBuffer[i << 1] << 1, (byteBuffer[(i << 1) + 1] << 1) + 16, rid);
                }
                // state[15] stays 0 until a level is chosen, so this marker is steady while
                // browsing and blinks only during the countdown.
                if (state[15] % 2 == 0) {
                    GameCanvas.drawClipped(4, 16, 16, byteBuffer[levelIndex[state[17]] << 1] << 1, (byteBuffer[(levelIndex[state[17]] << 1) + 1] << 1) + 16, 13);
                }
                // state[42] cycles 0..7, so bobOffsets is read at 0..3 and needs at least four
                // entries; the -16 and +16 cancel.
                GameCanvas.drawClipped(4, 16, 16, byteBuffer[levelIndex[state[17]] << 1] << 1, (byteBuffer[(levelIndex[state[17]] << 1) + 1] << 1) - 16 + bobOffsets[state[42] / 2] + 16, 69);
                state[42]++;
                if (state[42] >= 8) {
                    state[42] = 0;
                }
                g.setClip(state[0], state[1], 240, 240);
                StringBuffer buffer = new StringBuffer();
                buffer.append("\u7b2c");
                buffer.append(state[17] + 1);
                buffer.append("\u5173  ");
                buffer.append(GameCanvas.messages[levelIndex[state[17]]]);
                GameCanvas.drawLabel(g, state[0] + 120, state[1] + 200, buffer.toString(), 17, 0xf47c04);
                // The right soft key opens the back-to-menu dialog with entry 1 preselected.
                if (state[3] == 1) {
                    state[13] = 1;
                    state[16] = 1;
                    setSoftKeyLabels("", "");
                    return;
                }
                // Countdown after a choice: returns every frame, ignoring input, until
                // state[15] reaches 10, then leaves for screen 1 with sub-state 7.
                if (state[15] > 0) {
                    ++state[15];
                    if (state[15] < 10) {
                        return;
                    }
                    state[12] = 0;
                    state[13] = 7;
                    state[11] = 1;
                    return;
                }
                // Left and right (state[41]) move between areas, up and down (state[40]) between
                // single levels; state[18] is the highest unlocked level.
                if (state[41] == 0) {
                    if (GameCanvas.isFlagSet(2) == 1 || GameCanvas.isFlagSet(scoreValues[2]) == 1 || GameCanvas.isFlagSet(scoreValues[3]) == 1) {
                        state[41] = 2;
                    } else if (GameCanvas.isFlagSet(5) == 1 || GameCanvas.isFlagSet(scoreValues[4]) == 1 || GameCanvas.isFlagSet(scoreValues[5]) == 1) {
                        state[41] = -2;
                    }
                }
                if (state[41] == 2) {
                    if (levelIndex[state[17]] < levelIndex[state[18]]) {
                        // skip forward past the levels of the current stage
                        i = state[17];
                        // Stops at the first index whose levelIndex value differs; the guard above
                        // guarantees such an index exists before state[18].
                        while (levelIndex[state[17]] == levelIndex[i]) {
                            ++i;
                        }
                        state[17] = (byte) i;
                        state[21] = -1;
                        this.pressKey(9);
                    }
                } else if (state[41] == -2 && levelIndex[state[17]] > 0) {
                    // skip back past the levels of the current stage
                    i = state[17];
                    // Walks down to the last index of the preceding levelIndex value; the guard
                    // levelIndex > 0 is what lets the loop find a lower value.
                    while (levelIndex[state[17]] == levelIndex[i]) {
                        --i;
                    }
                    state[17] = (byte) i;
                    // After the walk-back, state[17] is the last level of the previous area;
                    // subtracting that area's size minus one lands on its first level. From level
                    // 7 the walk stops at 6 in area 2, and 6 - 2 = 4 is area 2's first level.
                    switch (levelIndex[state[17]]) {
                        case 0:
                            break;
                        default:
                            state[17] -= 2;
                            break;
                        case 12:
                        case 6:
                        case 14:
                            state[17]--;
                            break;
                    }
                    state[21] = -1;
                    this.pressKey(9);
                }
                // Press latch: a detected press sets state[41] to ±2, the step happens only
                // at ±2, and the counter then decays to 0 over the next frames, so a held key
                // moves at most once every two frames.
                if (state[41] > 0) {
                    --state[41];
                } else if (state[41] < 0) {
                    ++state[41];
                }
                // Same ±2 latch as state[41], but this one moves one level at a time, never
                // past state[18] or below 0.
                if (state[40] == 0) {
                    if (GameCanvas.isFlagSet(1) == 1 || GameCanvas.isFlagSet(scoreValues[6]) == 1 || GameCanvas.isFlagSet(scoreValues[7]) == 1) {
                        state[40] = 2;
                    } else if (GameCanvas.isFlagSet(6) == 1 || GameCanvas.isFlagSet(scoreValues[8]) == 1 || GameCanvas.isFlagSet(scoreValues[9]) == 1) {
                        state[40] = -2;
                    }
                }
                if (state[40] == 2) {
                    if (state[17] < state[18]) {
                        state[17]++;
                        state[21] = -1;
                        this.pressKey(9);
                    }
                } else if (state[40] == -2 && state[17] > 0) {
                    state[17]--;
                    state[21] = -1;
                    this.pressKey(9);
                }
                if (state[40] > 0) {
                    --state[40];
                } else if (state[40] < 0) {
                    ++state[40];
                }
                // state[2] == 1 confirms like a key press and is consumed here.
                if (GameCanvas.isFlagSet(8) == 1 || GameCanvas.isFlagSet(scoreValues[0]) == 1 || GameCanvas.isFlagSet(scoreValues[1]) == 1 || state[2] == 1) {
                    state[2] = 0;
                    state[15] = 1;
                    // state[21] is set to -1 whenever the cursor moves, so scoreValues[11] and
                    // scoreValues[13] (25000) are reset only when the level changed since the last
                    // start.
                    if (state[21] < 0) {
                        scoreValues[11] = 0;
                        scoreValues[13] = 25000;
                        state[21] = 2;
                    }
                    this.stopSound();
                    this.pressKey(6);
                    return;
                }
            } else {
                // Dialog asking whether to leave for the main menu; up and down toggle state[16].
                g.setColor(0);
                g.fillRect(state[0] + 16, state[1] + 32, 208, 144);
                g.setColor(0x52ad00);
                // The shift binds after the addition, so this is (state[16] + 2) * 32: option
                // 0 highlights from y+104 and option 1 from y+136, behind the two answer lines
                // drawn below.
                g.fillRect(state[0] + 16, state[1] + 40 + (state[16] + 2 << 5), 208, 32);
                int delta = (32 - state[6]) / 2;
                g.setColor(0xffffff);
                GameCanvas.drawCentered(g, state[0], state[1] + 40 + 32 - delta, "\u60a8\u786e\u5b9a\u8981");
                GameCanvas.drawCentered(g, state[0], state[1] + 40 + 64 - delta, "\u8fd4\u56de\u4e3b\u83dc\u5355?");
                GameCanvas.drawCentered(g, state[0], state[1] + 40 + 96 - delta, "\u662f");
                GameCanvas.drawCentered(g, state[0], state[1] + 40 + 128 - delta, "\u5426");
                // Fire or either fire key code answers the dialog.
                if (GameCanvas.isFlagSet(8) == 1 || GameCanvas.isFlagSet(scoreValues[0]) == 1 || GameCanvas.isFlagSet(scoreValues[1]) == 1) {
                    GameCanvas.bitFlags[0] = 0L;
                    // Option 0 leaves for screen 2 with a fresh init; option 1 returns to level
                    // select without re-running init, since state[12] stays 1.
                    if (state[16] == 0) {
                        state[12] = 0;
                        state[11] = 2;
                    } else if (state[16] == 1) {
                        state[13] = 0;
                        setSoftKeyLabels("\u9009\u62e9", "\u4e3b\u83dc\u5355");
                        state[4] = 1;
                    }
                    this.pressKey(6);
                    return;
                }
                // Only up or down keys change the answer; anything else ends the frame.
                if (GameCanvas.isFlagSet(1) != 1 && GameCanvas.isFlagSet(scoreValues[6]) != 1 && GameCanvas.isFlagSet(scoreValues[7]) != 1 && GameCanvas.isFlagSet(6) != 1 && GameCanvas.isFlagSet(scoreValues[8]) != 1 && GameCanvas.isFlagSet(scoreValues[9]) != 1) {
                    return;
                }
                GameCanvas.bitFlags[0] = 0L;
                ++state[16];
                if (state[16] > 1) {
                    state[16] = 0;
                }
                this.pressKey(9);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Runs play: steps 0..3 load a level over four frames, then state[13] selects intro, play,
     * death, clear or end-of-game handling each frame.
     */
    private void drawGame(Graphics g) {
        try {
            // level loading is spread over several frames
            if (state[12] == 0) {
                // Step 0: chooses the intro (state[13] 2 adds a banner before the usual intro 1 on
                // level 39 of mode 0) and draws the title card with the level number, except on
                // bonus stages.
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
            // Step 1: reloads the sprite sheets and tiles with this level's palette. A failed load
            // returns -1, and a non-zero sum restarts at step 0, so the whole load is retried.
            if (state[12] == 1) {
                state[12] = 2;
                try {
                    images[3] = null;
                    images[7] = null;
                    images[4] = null;
                    images[5] = null;
                    System.gc();
                    int i = 0;
                    i += loadImage(4, 4, 2);
                    i += loadImage(5, 5, 3);
                    i += loadImage(3, 3, 0);
                    // Image 7 comes from /m<n>.png, where n is the area in mode 0 or, in mode 1,
                    // the layout number that loadAssets computes the same way.
                    i += loadImage(7, state[14] == 0 ? levelIndex[state[17]] : (15 - (state[17] + 1) / 10 - 1), 1);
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
            // Step 2: builds the map, places sprites and counts the pops needed to clear the
            // level.
            if (state[12] == 2) {
                state[12] = 3;
                try {
                    System.gc();
                    if (state[14] == 0) {
                        // Mode-0 levels are stored four to a file in 725-byte records: level 9
                        // reads /st3.m after skipping 725 bytes.
                        DataInputStream myData = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer().append("/st").append((state[17] / 4) + 1).append(".m").toString()));
                        myData.skipBytes(725 * (state[17] % 4));
                        System.gc();
                        for (int j = 0; j < 720; j++) {
                            tileMap[j] = myData.readByte();
                        }
                        // The tail bytes, including the start position at tileMap[720] and [721],
                        // are read only while bonusData is null. A clear and the loading screen
                        // clear bonusData once a level is left for good. On a retry of the same
                        // level, bonusData is kept,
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
                        // Mode 1 builds a room: rows 0 and 23 are tile 22 and every other cell
                        // tile 32, or 26 on a bonus stage. The player starts at bytes 52, 76, i.e.
                        // pixel 104, 152.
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
                    // Paints the finished map into images[6] with the tiles of image 3.
                    renderMap(3);
                    // Every slot but the player's is freed before the level's sprites are placed.
                    for (int j = 1; j < 70; j++) {
                        sprites[j][0] = 0;
                    }
                    // state[28] becomes the number of pops left. A ball of width 8, 16, 24, 32 or
                    // 48 takes 1, 3, 7, 15 or 31 pops, since each split makes two balls of the
                    // next smaller width.
                    state[28] = 0;
                    if (state[14] == 1) {
                        if (state[44] == 1) {
                            // The three bonus balls sit at x = 32, 96, 160 with rewards 0, 50 and
                            // 100. These are shown ×100 below as nothing, 5000 and 10000.
                            // The swap loop below works on slots 1..3, so it relies on spawnEntity
                            // having placed the balls there after the clear above.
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
                        // Mode 1 resets the live counts used as spawn caps; its balls come from
                        // spawnEnemy, not from files.
                        for (int j = 0; j < 6; j++) {
                            enemyCounts[0][j] = 0;
                        }
                        return;
                    }
                    int j;
                    int p = 69;
                    DataInputStream myData2 = new DataInputStream("a".getClass().getResourceAsStream("/e.eb"));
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
                bitFlags[0] = 0L;
                state[15] = 0;
                spriteTable[0][1] = 34;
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
                freezeTimer = 0;
                state[35] = 0;
                state[36] = 0;
                state[37] = 0;
                if (state[14] == 0) {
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
                // This snapshot keeps the HUD showing the level being played after the clear has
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
                    // after the increment when a level is cleared.
                    if (levelIndex[state[17] - 1] != levelIndex[state[17]]) {
                        state[13] = 6;
                        state[11] = 1;
                    }
                    return;
                }
                if (state[44] == 0) {
                    // A bonus stage is inserted after state[17] reaches 19, 39, 59 or 79. The
                    // clear does not advance state[17] during a bonus stage, so the level loaded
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
                if (state[21] >= 9) {
                    x -= font.stringWidth("0");
                }
                drawLabel(g, state[0] + 12 + x, state[1] + 32 + (state[6] + TILE), new StringBuffer().append(state[21] + 1).append("0000").toString(), 0, 0xffff00);
                drawLabel(g, state[0] + 12, state[1] + 32 + (state[6] + TILE << 1), "得分", 0, 0xf47c04);
                x = 144;
                // Scores below 100000 have at most five digits and shift right by one digit width.
                // Scores are capped at 999999.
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
                        g.fillRect(state[0] + 160 + 2 + (((state[29] < 17) ? state[29] : 16) << 2), state[1] + 192 + state[6] + TILE + 2, 64 - ((state[29] < 17 ? state[29] : 16) * 4), 12);
                    }
                    int lives = state[21];
                    // state[21] reaches −1 on the last death, so the display clamps it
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
                if (!(scoreValues[10] <= 0 || state[15] >= 20)) {
                    state[15] = 20;
                }
                if (state[15] >= 20) {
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
                            if (state[15] % 4 < 2) {
                                drawLabel(g, state[0] + 24, state[1] + 112, "按中键", 0, 0xf47c04);
                            }
                        } else {
                            // Reaching 100 routes the next check below to the ending screen.
                            state[17]++;
                            state[15] = 0;
                        }
                    }
                }
                if (state[15] >= 20 && ((state[14] == 0 || state[44] == 1) && state[15] >= 40 || isFlagSet(8) == 1)) {
                    // state[17] = 40 ends mode 0, and state[17] = 100 (set above) ends mode
                    // 1. Both go to the ending screen with 50000 plus 10000 per life counted from
                    // state[21] + 1, matching the figures of the bonus screen.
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
                    bonusData = null;
                    System.gc();
                }
                // Holds state[15] within 40..50 so the byte never overflows while this screen
                // waits. The 按中键 blink above keeps running because 40..50 still passes through
                // every phase of % 4.
                if (++state[15] > 50) {
                    state[15] = 40;
                }
                return;
            }
            if (state[19] != 0) {
                // On resume, the timer picks the sound: 0 above 20 and 1 at or below 20, the same
                // choice as when play starts and when the timer reaches 20.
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
                    if (isFlagSet(8) == 1 || isFlagSet(scoreValues[0]) == 1 || isFlagSet(scoreValues[1]) == 1 || state[2] == 1) {
                        state[2] = 0;
                        bitFlags[0] = 0L;
                        if (state[16] == 0) {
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
                            state[19] = 2;
                            state[16] = 1;
                        }
                        if (state[16] != 0) {
                            pressKey(6);
                        }
                    } else if (isFlagSet(1) == 1 || isFlagSet(scoreValues[6]) == 1 || isFlagSet(scoreValues[7]) == 1) {
                        bitFlags[0] = 0L;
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
                        if (type > 50 || freezeTimer / 8 > 1 || freezeTimer % 2 != 1) {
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
                    // Setting [4] to −1 keeps the copies from matching the check above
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
            if (state[13] == 1) {
                if (++state[15] > 10) {
                    state[13] = 3;
                    state[41] = 0;
                    if (state[14] == 0) {
                        state[15] = 0;
                    } else {
                        state[15] = 48;
                    }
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
                // While freezeTimer runs, the clock stops. At exactly 20 the sound switches. At 0
                // the dying sequence starts through state[41] = 1.
                state[15]++;
                if (state[14] == 0) {
                    if (state[15] > 8) {
                        state[15] = 0;
                    }
                    if (state[15] == 0 && freezeTimer == 0) {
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
                    if (state[44] == 0 && freezeTimer == 0) {
                        spawnEnemy(0);
                    }
                }
                // Firing needs the cooldown state[26] at 0 and fewer live shots (state[24]) than
                // the limit state[25]. The limit is 1 in mode 0 and 2 in mode 1, as set when the
                // level loads.
                if ((isFlagSet(8) == 1 || isFlagSet(scoreValues[0]) == 1 || isFlagSet(scoreValues[1]) == 1) && state[26] == 0 && state[24] < state[25]) {
                    bitFlags[0] &= -257;
                    bitFlags[0] &= -1 - (1L << scoreValues[0]);
                    bitFlags[0] &= -1 - (1L << scoreValues[1]);
                    if (state[27] != 2) {
                        spriteTable[0][1] = 35;
                    }
                    if (sprites[0][6] == 0) {
                        state[26] = (byte) (state[23] == 96 ? 3 : 1);
                        int shotType = state[23] == 96 ? 52 : state[23] == 98 ? 56 : 51;
                        int j = spawnEntity(sprites[0][1] + ((32 - spriteTable[shotType][4]) / 2), sprites[0][2], shotType);
                        if (shotType == 52 && j > 0) {
                            for (int k = 1; k < 4; k++) {
                                spawnEntity(sprites[j][1], sprites[j][2], shotType + k);
                            }
                        }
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
                if (++state[40] == 6) {
                    state[40] = 0;
                }
                if (freezeTimer > 0) {
                    freezeTimer--;
                    int seconds;
                    // Each 8 frames of freezeTimer shows as one second, capped at 7.
                    if ((seconds = freezeTimer / 8) > 7) {
                        seconds = 7;
                    }
                    StringBuffer dstPauseText = new StringBuffer();
                    dstPauseText.append("暂停");
                    dstPauseText.append(seconds);
                    dstPauseText.append("秒");
                    g.setClip(state[0], state[1], 240, 240);
                    g.setColor(0xff0000);
                    g.drawString(dstPauseText.toString(), state[0] + 120, state[1] + 80, 17);
                }
                if (state[35] > 0) {
                    state[35]--;
                }
                // Only values above 1 count down. A count that reaches 1 ends as 0, while a value
                // set to exactly 1 stays and keeps the shield drawn steadily. During a
                // countdown the shield blinks on odd values.
                if (state[31] > 1 && --state[31] == 1) {
                    state[31] = 0;
                }
                if (state[37] > 0 && --state[37] <= 0) {
                    state[37] = 3;
                    boolean anyHit = false;
                    for (int p = 69; p > 0; p--) {
                        short type;
                        if ((type = sprites[p][0]) > 0 && type <= 50 && (spriteTable[type][6] != 0 || state[14] == 1)) {
                            popBall(p, 1);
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
                    if (state[17] == 15 && sprites[0][1] < 0) {
                        state[27] = 1;
                    }
                    int width = (state[17] == 18 && sprites[0][1] < 0) ? 6 : TILE;
                    j = countHits(0, sprites[0][1], sprites[0][2], width, 0, fallSpeed, 4);
                }
                if (j != 0) {
                    if (state[41] == 0) {
                        // Landing snaps to a tile boundary with the same formula as climbing down.
                        sprites[0][2] = (short) (((sprites[0][2] + 32 - (TILE * (j - 1))) / TILE << 3) - 32);
                        state[27] = 0;
                    }
                } else {
                    state[27] = 1;
                }
            }
            if (state[41] > 0) {
                if (state[41] < 10) {
                    if (state[41] < 5 && ++state[41] == 5) {
                        pressKey(5);
                        spriteTable[0][1] = 36;
                    }
                    return;
                }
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


  // state[12] is the ending's step, state[17] the area currently shown
  private void  drawEnding(Graphics screenGraphics)
  {
	try{
    if(state[12]==0)
    {
      state[12]=1;
      state[13]=0;
      state[17]=0;
      setSoftKeyLabels("", "");
      pressKey(3);
    }
    else if(state[12]==1)
    {
      state[12]=2;
      state[15]=0;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(state[0], state[1], 240, 240);
      if(state[17]>=15)
      {
        state[12]=3;
        state[13]=1;
      }
    }
    else if(state[12]==2)
    {
      state[12]=3;
      images[7]=Image.createImage("/m"+ state[17] +".png");
      Graphics tempGraphics=images[6].getGraphics();
      int x,y;
      for(x=0; x<LEVEL_WIDTH; x++)
      {
        for( y=0; y<LEVEL_HEIGHT; y++)
        {
          drawTile(tempGraphics, 3, tileMap[LEVEL_WIDTH*LEVEL_HEIGHT*state[17] +x+y*LEVEL_WIDTH], x<<3, y<<3);
        }
      }
    }
    else if(state[13]!=0)
    {
      if(state[13]==1)
      {
        screenGraphics.drawImage(images[3], state[0]+26, state[1]+110, Graphics.LEFT | Graphics.TOP);
        if(++state[15]>=60)
        {
          state[12]=0;
          state[13]=8;
          state[11]=9;
        }
      }
    }
    else
    {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(state[0], state[1], 240, 16);
      screenGraphics.fillRect(state[0], state[1]+192, 240, 48);
      screenGraphics.drawImage(images[6], state[0], state[1]+16, Graphics.LEFT | Graphics.TOP);
      drawLabel(screenGraphics, state[0] + 120, state[1] + 192 + 16, messages[state[17]], 17, 0xF47C04);
      if (isFlagSet(8)==1)
      {
        state[15] +=6;
      }
      else
      {
        state[15]++;
      }

      if(state[15] < 30)
      {
        return;
      }
      state[17]++;
      state[12]=1;
    }
	}catch(Exception e){};
   }

  private static void drawTile(Graphics screenGraphics, int image, int tileIndex, int x, int y)
  {
    tileIndex=(tileIndex<0)?tileIndex+256:tileIndex;
    if(tileIndex>=NUM_TILES_PER_ROW && image!=I_BUFFER)
    {
      image=I_BUFFER;
      tileIndex-=NUM_TILES_PER_ROW;
    }
    int tileX=tileIndex<<3,tileY=0;
    if(tileX>=TILESET_IMAGE_WIDTH)
    {
      tileY=(tileIndex/NUM_TILES_PER_ROW)<<3;
      tileX=(tileIndex%NUM_TILES_PER_ROW)<<3;
    }
    bufferGraphics.drawImage(images[image], -tileX, -tileY, Graphics.LEFT | Graphics.TOP);
    screenGraphics.drawImage(bufferImage, x, y, Graphics.LEFT | Graphics.TOP);
  }


  private void renderMap(int imageIndex)
  {
    int mapWidth=images[6].getWidth()/TILE_WIDTH;
    int mapHeight=images[6].getHeight()/TILE_HEIGHT;
    Graphics g=images[6].getGraphics();
    int index, xPos, yPos;
    for(xPos=mapWidth-1; xPos>=0; xPos--)
    {
      for(yPos=mapHeight-1; yPos>=0; yPos--)
      {
        index=tileMap[xPos+yPos*LEVEL_WIDTH];
        if(index==NUM_TILES_PER_ROW)
        {
          index=backgroundData[xPos+yPos*LEVEL_WIDTH];
        }
        else if(index>NUM_TILES_PER_ROW)
        {
          index=findExitDirection(xPos, yPos);
        }
        else if(imageIndex==3 && (index==18 || index==19))
        {
          drawTile(g, imageIndex, backgroundData[xPos+yPos*LEVEL_WIDTH], xPos<<3, yPos<<3); // background tile first, underneath
        }
        drawTile(g, imageIndex, index, xPos<<3, yPos<<3);
      }
    }
  }


  private static void drawStatusBar(int image, int width, int height, int x, int y, int frame, int sourceY)
  {
    try
    {
      screenGraphics.setClip(state[0]+160, state[1]+y, 72, 16);
      screenGraphics.drawImage(images[1], state[0]+160, state[1]+(y-32), Graphics.LEFT | Graphics.TOP);
    }
    catch(Exception e){ }
  }



  private static void drawClipped(int spriteIndex, int width, int height, int x, int y, int frame)
  {
	  try{
    int index=spriteIndex, tempX=x, tempY=y, tempWidth=width, tempHeight=height, sourceX=frame*width, sourceY=0;
    if(frame>=TILESET_IMAGE_WIDTH/width)
    {
      sourceY=(frame/(TILESET_IMAGE_WIDTH/width))*height;
      sourceX=(frame%(TILESET_IMAGE_WIDTH/width))*width;
    }
    if(spriteIndex==4 && sourceY >= 256)
    {
      sourceY-=256;
      index=5;
    }
    if(x<0)
    {
      tempX=0;
      tempWidth=width+x;
    }
    else if(x+width>=240)
    {
      tempWidth=240-x;
    }

    if(y<8)
    {
      tempY=8;
      tempHeight=height-((8)-y);
    }
    else if(y+height>=240)
    {
      tempHeight=240-y;
    }
    if((x+width>0) && (x<240) && ((y+height)>(8)) && (y<240))
    {
      screenGraphics.setClip(state[0]+tempX, state[1]+tempY, tempWidth, tempHeight);
      screenGraphics.drawImage(images[index], (state[0]+x)-sourceX, (state[1]+y)-sourceY, Graphics.LEFT | Graphics.TOP);
    }
    }catch(Exception e){}
  }

  private void drawEntity(int character)
  {
    int frame=0;
    if(sprites[character][SI_TYPE]==SPR_ROPE)
    {
      frame=118+(state[40]%2);
    }
    else if(sprites[character][SI_TYPE]==SPR_POWER_WIRE || sprites[character][SI_TYPE]==SPR_STUCK_WIRE)
    {
      frame=121;
    }
    else if(sprites[character][SI_TYPE]==SPR_FADING_WIRE)
    {
      frame=123;
    }

    // The triggering flags are cleared here, so one trigger raises SI_COUNTER by only 15, capped at
    // the type's column 6.
    if((sprites[character][SI_TYPE]==SPR_STUCK_WIRE || sprites[character][SI_TYPE]==SPR_FADING_WIRE)
    && (isFlagSet(8)==1 || isFlagSet(scoreValues[0])==1 || isFlagSet(scoreValues[1])==1))
    {
      bitFlags[0]&=~0x100L;
      bitFlags[0]&=~(1L<<scoreValues[0] );
      bitFlags[0]&=~(1L<<scoreValues[1] );

      sprites[character][SI_COUNTER]+=15;
      if(sprites[character][SI_COUNTER]>spriteTable[sprites[character][0]][6])
      {
        sprites[character][SI_COUNTER]=(short)spriteTable[sprites[character][0]][6];
      }
    }

    int counter=sprites[character][SI_YPOS]+spriteTable[sprites[character][0]][5];
    boolean done=false;
    do
    {
      if(counter+SPRITE_HEIGHT >= sprites[character][SI_FLOOR])
      {
        counter=sprites[character][SI_FLOOR]-SPRITE_HEIGHT;
        done=true;
      }
      drawClipped(4, SPRITE_WIDTH, SPRITE_HEIGHT, sprites[character][SI_XPOS], counter+8,frame);
      counter+=SPRITE_HEIGHT;
    }while(!done);
  }

  private void drawPanel(int panelWidth, int panelHeight, int panelX, int panelY)
  {
    screenGraphics.setClip(state[0], state[1], 240, 240);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(state[0]+panelX+8, state[1]+panelY+8, ((panelWidth-2)<<3), ((panelHeight-2)<<3));
    int height=0;
    for(height=0; height<panelWidth-2; height++)
    {
      drawClipped(3, 8, 8, panelX+8+(height<<3), panelY, 8);
      drawClipped(3, 8, 8, panelX+8+(height<<3), panelY+((panelHeight-1)<<3), 8);
    }
    for(height=0; height<panelHeight-2; height++)
    {
      drawClipped(3, 8, 8, panelX, panelY+8+(height<<3), 11);
      drawClipped(3, 8, 8, panelX+((panelWidth-1)<<3), panelY+8+(height<<3), 11);
    }
    drawClipped(3, 8, 8, panelX, panelY, 14);
    drawClipped(3, 8, 8, panelX, panelY+((panelHeight-1)<<3), 16);
    drawClipped(3, 8, 8, panelX+((panelWidth-1)<<3), panelY, 15);
    drawClipped(3, 8, 8, panelX+((panelWidth-1)<<3), panelY+((panelHeight-1)<<3), 17);
  }

  private static void removeEntity(int character)
  {
    if(sprites[character][SI_TYPE]>=SPR_ROPE && sprites[character][SI_TYPE]<=SPR_FADING_WIRE && state[24]>0 )
    {
      state[24]--;
    }
    sprites[character][SI_TYPE]=0;
  }

  private void setEntityType(int character, int column)
  {
    // The next type is the current type's sprite table entry at the given column. The
    // checks below read the old type, so it is stored only at the end.
    int nextType=spriteTable[sprites[character][ SI_TYPE]][column];
    if((((spriteTable[sprites[character][SI_TYPE]][10]&0x10)==0)
      || ((spriteTable[nextType][10]&0x10)==0)
      || (spriteTable[sprites[character][SI_TYPE]][3]!=spriteTable[nextType][3]))
      && ((nextType<=0) || (nextType>26 )) && (nextType!=112) && (nextType!=114))
    {
      if(sprites[character][SI_TYPE]>=SPR_ROPE && sprites[character][SI_TYPE]<=SPR_FADING_WIRE)
      {
        if((sprites[character][SI_TYPE]==SPR_ROPE
        || sprites[character][SI_TYPE]==SPR_FADING_WIRE
        || (sprites[character][SI_TYPE]>=SPR_VULCAN
        && sprites[character][SI_TYPE]<=SPR_VULCAN_END)) && state[24]>0)
        {
          state[24]--;
        }
      }
      else
      {
        sprites[character][SI_FLOOR]=0;
      }
    }
    // Types 1..26, 112 and 114 keep their SI_COUNTER.
    if(((nextType<=0) || (nextType>26)) && (nextType!=112) && (nextType!=114))
    {
      sprites[character][SI_COUNTER]=0;
    }
    if(sprites[character][SI_TYPE]>=SPR_VULCAN
    && sprites[character][SI_TYPE]<=SPR_VULCAN_END
    || sprites[character][SI_TYPE]==SPR_POWER_WIRE)
    {
      pressKey(8);
    }
    sprites[character][SI_TYPE]=(short)nextType;
  }



  private int spawnEntity(int x, int y, int entity)
  {
    int character=1;
    while(sprites[character][SI_TYPE]>0)
    {
      character++;
      if(character==NUM_SPRITES)
      {
        character=-1;
        break;
      }
    }
    if(character==-1)
    {
      return 0;
    }
    sprites[character][0]=(short)entity;
    sprites[character][1]=(short)x;
    sprites[character][2]=(short)y;
    sprites[character][3]=0;
    sprites[character][4]=0;
    sprites[character][5]=1;
    sprites[character][6]=0;

    if(entity>=SPR_ROPE && entity<=SPR_FADING_WIRE)
    {
      state[24]++;
      sprites[character][4]=(short)(sprites[character][2]+32);
    }
    else if(entity==SPR_ITEM)
    {
      sprites[character][3]-=(176-y)/4;
    }
    else if(entity >0 && entity<=26)
    {
      sprites[character][5]=1;
      sprites[character][4]=(short)(animFrames[sprites[character][5]].length/2-1-3);
      sprites[character][3]=(short)(sprites[character][2]-animFrames[sprites[character][5]][sprites[character][4]]);
    }
    return character;
  }

  private static int collides(int character, int target)
  {
    int health, sourceX, sourceY, sourceWidth, sourceHeight, targetX, targetY, targetWidth, targetHeight;
    health=sprites[character][0];
    if(character==0)
    {
      sourceX=sprites[character][1]+8;
      sourceY=sprites[character][2]+16;
      sourceWidth=SPRITE_WIDTH;
      sourceHeight=SPRITE_HEIGHT;
    }
    else
    {
      sourceX=sprites[character][1]+((spriteTable[health][4]/SPRITE_WIDTH)<<1);
      sourceY=sprites[character][2]+((spriteTable[health][5]/SPRITE_HEIGHT)<<1);
      sourceWidth=spriteTable[health][4]-(((spriteTable[health][4]/SPRITE_WIDTH)<<1)<<1);
      if(health==SPR_ROPE || health==SPR_POWER_WIRE || health==SPR_STUCK_WIRE || health==SPR_FADING_WIRE)
      {
        sourceX=sprites[character][1]+4;
        sourceY=sprites[character][2]+4;
        sourceWidth=spriteTable[health][4]-4;
        sourceHeight=sprites[character][SI_FLOOR]-(sprites[character][2]+4);
      }
      else if(health>=SPR_VULCAN && health<=SPR_VULCAN_END)
      {
        sourceHeight=(spriteTable[health][5]<<1)-(((spriteTable[health][5]/SPRITE_HEIGHT)<<1)<<1);
      }
      else
      {
        sourceHeight=spriteTable[health][5]-(((spriteTable[health][5]/SPRITE_HEIGHT)<<1)<<1);
      }
    }
    int offset=0;
    health=sprites[target][0];
    if(health >0 && health<=50)
    {
      offset=(spriteTable[health][4]/(TILE_WIDTH))<<1;
    }
    else
    {
      offset=(spriteTable[health][4]/SPRITE_WIDTH)<<1;
    }
    targetX=sprites[target][1]+offset;
    targetY=sprites[target][2]+offset;
    targetWidth=spriteTable[health][4]-(offset<<1);
    targetHeight=spriteTable[health][5]-(offset<<1);
    return (sourceX+sourceWidth>targetX
    && sourceX<targetX+targetWidth
    && sourceY+sourceHeight>targetY
    && sourceY<targetY+targetHeight) ? 1 : 0;
  }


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
        if (type == 51 || type == 56) {
            insetX = 0;
            x += 6;
            width = 4;
        } else if (type == 59) {
            insetX = 4;
        }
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
            if (freezeTimer > 0 || state[44] == 1 || (state[35] > 0 && state[40] % 2 == 0)) {
                dx = 0;
                dy = 0;
            } else if (state[40] % 2 == 0) {
                if (type >= 27 && type <= 38) {
                    dx /= 2;
                } else if (type >= 39 && type <= 50) {
                    dy /= 2;
                }
            }
            insetY = 0;
        } else {
            if (sprites[spriteIndex][6] > 0) {
                sprites[spriteIndex][6]--;
            }
            if (spriteTable[type][6] != 0) {
                if (type >= 72 && type <= 84) {
                    int phase;
                    if ((phase = sprites[spriteIndex][3]) < 0) {
                        phase += 256;
                    }
                    if (scoreValues[10] == phase) {
                        sprites[spriteIndex][3] = 1;
                    }
                } else if (sprites[spriteIndex][3] < spriteTable[type][6] && (freezeTimer == 0 || type < 72)) {
                    sprites[spriteIndex][3]++;
                }
            }
            if (freezeTimer > 0 && type >= 72) {
                dx = 0;
                dy = 0;
            }
        }
        if (dy != 0) {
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
            if ((flags & 4) != 0 && sprites[spriteIndex][2] + insetY >= 8) {
                if (dy < 0) {
                    if ((hit = countHits(type, x, y, insetX, insetY, dy, 2)) == 0) {
                        if (y < 0) {
                            sprites[spriteIndex][2] = 0;
                            hit = 1;
                        }
                    } else {
                        sprites[spriteIndex][2] = (short) ((y + insetY + 8 * (hit - 1)) / 8 + 1 << 3);
                        int found = 0;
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
                            for (int col = 0; col <= width; col += 2) {
                                if (tileAt(sprites[spriteIndex][2] - 1, x + col) == 1) {
                                    j = col;
                                    break;
                                }
                            }
                            int col = (x + j) / 8;
                            int row = sprites[spriteIndex][2] / 8 - 1;
                            int tile;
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
                                if (tile == 1 || tile == 2) {
                                    do {
                                        col--;
                                        if ((tile = tileMap[row * 30 + col]) > 32) {
                                            tile = findExitDirection(col, row);
                                        }
                                    } while (tile != 0);
                                }
                                while (tile <= 6) {
                                    if (tileMap[row * 30 + col] > 32) {
                                        letter = tileMap[row * 30 + col];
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
                    sprites[spriteIndex][2] = (short) (((y + height - insetY - 8 * (hit - 1)) / 8 << 3) - height);
                }
            }
            if (hit == 0) {
                sprites[spriteIndex][2] = y;
            } else {
                y = sprites[spriteIndex][2];
                if (type == 108 || type == 109) {
                    setEntityType(spriteIndex, 8);
                    spawnEntity(sprites[spriteIndex][1], sprites[spriteIndex][2], 71);
                    spawnEntity(sprites[spriteIndex][1], sprites[spriteIndex][2], 70);
                    pressKey(10);
                    return;
                }
                if ((flags & 0x10) != 0) {
                    if (dy < 0) {
                        sprites[spriteIndex][4] = (short) (animFrames[sprites[spriteIndex][5]].length - 1 - (sprites[spriteIndex][4] - 3));
                    } else {
                        if (y + height >= 184) {
                            if (sprites[spriteIndex][5] == 1) {
                                sprites[spriteIndex][5] = (short) spriteTable[type][3];
                            }
                            sprites[spriteIndex][4] = 2;
                            sprites[spriteIndex][3] = (short) (y - animFrames[sprites[spriteIndex][5]][0]);
                        } else {
                            sprites[spriteIndex][4] = (short) (animFrames[sprites[spriteIndex][5]].length - 1 - (sprites[spriteIndex][4] - 3));
                        }
                        if (type == 21 || type == 22) {
                            if (sprites[spriteIndex][6] == 5) {
                                sprites[spriteIndex][6] = 4;
                            } else {
                                sprites[spriteIndex][6] = 5;
                            }
                        }
                    }
                } else if (spriteTable[type][8] != 0) {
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
                    if (type != 104 && type != 105) {
                        return;
                    }
                }
            }
        }
        if ((spriteTable[type][10] & 0x40) != 0) {
            for (int other = 69; other > 0; other--) {
                if (spriteIndex != other && sprites[other][0] > 0 && (spriteTable[sprites[other][0]][10] & 8) == 0 && sprites[other][2] + insetY >= 8
                        && (type < 85 || sprites[spriteIndex][6] <= 0 && sprites[other][0] > 0 && sprites[other][0] <= 50)
                        && (sprites[other][0] != 59 || sprites[other][5] == 105) && (sprites[other][0] < 85 || sprites[other][6] <= 0)
                        && collides(spriteIndex, other) == 1) {
                    short otherType;
                    if ((otherType = sprites[other][0]) > 0 && otherType <= 50 || otherType == 59) {
                        sprites[other][5] = 0;
                    } else if (otherType < 102 || otherType > 110) {
                        sprites[other][5] -= 4;
                    }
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
                            sprites[spawned][5] = (short) (points / 100);
                            pressKey(9);
                        }
                        removeEntity(other);
                    }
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
                    if (state[35] == 0) {
                        state[35] = 47;
                        state[36] = 1;
                    }
                } else if (bonus == 102) {
                    freezeTimer = 47;
                } else if (bonus == 103) {
                    state[37] = 1;
                }
                int points;
                if (bonus >= 105 && bonus <= 114) {
                    points = (state[17] + 1) * 200;
                } else {
                    points = 100;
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
        } else if (freezeTimer == 0 && (spriteTable[type][10] & 0x80) != 0 && collides(0, spriteIndex) == 1) {
            if (type > 0 && type <= 50) {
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
                    return;
                } else if (spriteTable[type][9] != 0) {
                    setEntityType(spriteIndex, 9);
                    return;
                }
            }
        }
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
        if ((flags & 1) != 0 && (x + width / 2 < 0 || x + width / 2 > 240 || y + height / 2 < 0)) {
            if (type >= 111 && type <= 115 && state[38] == -1) {
                state[38] = 0;
            }
            removeEntity(spriteIndex);
            return;
        }
        int wallHit;
        if ((flags & 2) != 0 && (wallHit = countHits(type, x, y, insetX, 0, 1, 3)) == 0 && spriteTable[type][7] != 0) {
            setEntityType(spriteIndex, 7);
        }
        if ((flags & 0x20) != 0 && (dx < 0 && tileAt(y + height, x + insetX) == 0 || dx > 0 && tileAt(y + height, x + width - 1 - insetX) == 0)) {
            setEntityType(spriteIndex, 7);
        }
    }


	private void popBall(int i, int mode) {

		short type = sprites[i][0];
		int score = 0;

		if (state[44] == 0) {
			if (mode == 0) {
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
					freezeTimer += 15;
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
								final int index = spawnEntity(sprites[i][1] + (48 - enemyPatterns[elem].length * spriteTable[enemyPatterns[elem][0]][4]) / 2 + j * spriteTable[enemyPatterns[elem][0]][4], sprites[i][2] + 16 + (k << 3), enemyPatterns[elem + k][j]);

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
							freezeTimer += 47;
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

				if (bonusData[0] < bonusData.length && state[29] == (int) bonusData[bonusData[0]]) {
					if (bonusData[bonusData[0] - 1] > 0) {
						final int index = spawnEntity(sprites[i][1] + ((spriteTable[type][4] - 16) / 2), sprites[i][2], 59);
						sprites[index][5] = bonusData[bonusData[0] - 1];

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

				if (state[30] >= 50) {
					state[30] = 0;
					spawnEnemy(1);
				}
			}
		}
		else {
			if (sprites[i][6] == 0) {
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
		int counted = -1;

		if ((type = randomInt(10)) < 6) {
			final int lv = (state[17] + 1) / 10;

			if (enemyCounts[lv + 1][type] == 0 || enemyCounts[0][type] < enemyCounts[lv + 1][type]) {
				counted = type;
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
			counted = -1;
		}

		int x = (type == 0 ? 0 : (type != 1 && (type >= 2 && type <= 5 || type == 8 || type == 9) ? 6 : 4)) + (randomInt(5)) * 24;

		int index;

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
				// A type is counted against its cap only once its enemy is really spawned.
				if (counted >= 0)
					++enemyCounts[0][counted];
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
	private static int tileAt(int y, int x) {
		if (x < 0 || x >= 240 || y < 0 || y >= 192)
			return 0;

		byte tile;

		// The map is row-major with 30 columns. For example, y = 20 and x = 100 gives 2 * 30 + 12
		// = 72. Negative values and tile 32 are empty, and tiles 33 to 42 are always solid.
		if ((tile = tileMap[(y / 8) * 30 + (x / 8)]) < 0 || tile == 32)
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

	private static int findExitDirection(int col, int row) {
		int dir = -1;

		if (tileMap[col + 1 + row * 30] == 1 || tileMap[col + 1 + row * 30] == 2)
			dir = 0;
		if (tileMap[col - 1 + row * 30] == 0)
			dir = 1;
		if (tileMap[col + ((row + 1) * 30)] == 4 || tileMap[col + ((row + 1) * 30)] == 5)
			dir = 3;
		if (tileMap[col + ((row - 1) * 30)] == 3)
			dir = 4;

		if (dir == -1)
			dir = 6;

		return dir;
	}

	private static void updateHiScore() {
		if (scoreValues[11] >= scoreValues[13]) {
			if (++state[21] > 9)
				state[21] = 9;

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
		return (random.nextInt() >>> 1) % val;
	}

	private static int isFlagSet(int val) {
		if (val == 0)
			return 0;

		if ((1L << val & bitFlags[0]) != 0)
			return 1;

		return 0;
	}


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
        // Option arrows are handled only when state[11] is 2. Otherwise touches outside the
        // softkeys do nothing.
        switch (state[11]) {
            case 2: {
                // previous option arrow
                if (x > state[0] && x < state[0] + 30 && y > state[1] + 144 && y < state[1] + 184) {
                    bitFlags[0] = 0;
                    // state[13] selects the option: state[14] wraps over 0..7, otherwise
                    // state[16] wraps over 0..2.
                    if (state[13] == 0) {
                        if (state[14] > 0) {
                            state[14]--;
                        } else {
                            state[14] = 7;
                        }
                    } else if (--state[16] < 0) {
                        state[16] = 2;
                    }
                    this.pressKey(9);
                    return;
                }
                // next option arrow
                if (x > state[0] + 240 - 30 && x < state[0] + 240 && y > state[1] + 144 && y < state[1] + 184) {
                    bitFlags[0] = 0;
                    if (state[13] == 0) {
                        if (state[14] < 7) {
                            state[14]++;
                        } else {
                            state[14] = 0;
                        }
                    } else if (++state[16] > 2) {
                        state[16] = 0;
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
        if (this.skipNextKey && key == KEY_NUM5) {
            this.skipNextKey = false;
            return;
        }
        if (key == -6) {
            state[2] = 1;
        }
        if (key == -7) {
            state[3] = 1;
        }
        if (key < 0) {
            key = this.getGameAction(key);
        }
        if ((key & 0x80000000) != 0) {
            return;
        }
        // bit mask of pressed keys
        bitFlags[0] |= 1L << key;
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
        bitFlags[0] &= ~(1L << key);
    }

    // draws the left and right softkey labels on a black bar
    private void drawSoftKeys(Graphics g, String l, String r) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, this.getHeight() - state[6], this.getWidth(), state[6]);
        g.setColor(16777215);
        if (l != null) {
            g.drawString(l, 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (r != null) {
            g.drawString(r, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setClip(state[0], state[1], 240, 240);
    }

    // sets the softkey labels and resets key state
    private void setSoftKeyLabels(String l, String r) {
        leftLabel = l;
        rightLabel = r;
        bitFlags[0] = 0;
        state[2] = 0;
        state[3] = 0;
        state[10] = 5;
    }

    // writing to the end of the record store
    private static void appendRecord(RecordStore rs, int i) {
        try {
            String str = Integer.toString(i);
            byte[] data = str.getBytes();
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    // writing to the record
    private static void saveRecord(int num, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("superpang", false);
            String str = Integer.toString(id);
            byte[] data = str.getBytes();
            rs.setRecord(num, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // reading the record
    private static int loadRecord(int num) {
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
        try {
            // Load the text data
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/txt.bin"));
            String str = is.readUTF();
            messages = splitTextLines(font, str, 200);
            is.close();
            System.gc();
            // Table of animation for characters
            is = new DataInputStream("a".getClass().getResourceAsStream("/jmp.dat"));
            int i = is.readByte();
            animFrames = new short[i][1];
            for (int j = 0; j < i; j++) {
                int size = is.readByte();
                if (j > 0 && j <= 8) {
                    animFrames[j] = new short[size << 1];
                } else {
                    animFrames[j] = new short[size];
                }
                for (int k = 0; k < size; k++) {
                    animFrames[j][k] = (short) (is.readByte() << 1);
                }
                if (j > 0 && j <= 8) {
                    for (int k = 0; k < size; k++) {
                        animFrames[j][size + k] = animFrames[j][size - k - 1];
                    }
                }
            }
            is.close();
            // Table with shifts of enemies
            is = new DataInputStream("a".getClass().getResourceAsStream("/e_pos.dat"));
            ePos = new short[i = is.readByte()][2];
            for (int j = 0; j < i; j++) {
                for (int k = 0; k < 2; k++) {
                    ePos[j][k] = (short) (is.readByte() << 1);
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
            if (state[14] == 1) {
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
                indx = frameMap[state[17]];
            } else if (state[17] == 0 || state[17] == 17) {
                indx = 1;
            } else if (state[17] == 16) {
                indx = 0;
            } else {
                indx = -1;
                // count identical levels among the two preceding ones
                for (int j = 1; j <= 2; j++) {
                    if (state[17] - j > 0 && levelIndex[state[17]] == levelIndex[state[17] - j]) {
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
                            if (imageId == 3) {
                                offset = 3;
                            } else if (imageId == 4) {
                                offset = 27;
                            } else if (imageId == 5) {
                                offset = 9;
                            }
                            dis.skipBytes(offset * indx << 2);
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
                        System.arraycopy(palette, 0, bff, j, cl * 3 + 4 + 4);//+CRC
                    }
                    images[imageId] = Image.createImage(bff, 0, (bff).length);
                    System.gc();
                    break;
                } else {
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
