package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: paint draws the screen of the current state and drives its transitions.
 * It also runs the main loop on its own thread. Each pass reads input for the current state,
 * repaints, then sleeps to fill an 80 ms frame. Most flags are static and are shared with the
 * other classes: the party table, reward handling, camera panning and title-screen drawing.
 * Game progress and settings are saved to RecordStores. Every store name ends in loadStage, so
 * each save slot has its own set of stores.
 */
public final class GameState extends Canvas implements Runnable {
    private byte stripHeight = 10;
    private byte blinkCounter = 0;
    private byte slideSpeed = 15;
    /**
     * The slide runs between two offsets of equal size and opposite sign, so a full slide spans
     * 480 pixels.
     */
    private short slideLeftX = -240;
    private short slideRightX = 240;
    private boolean slideDone = false;

	// Static
    private static MIDlet midlet = null;
    public static GameState instance = null;

    // Game thread control
    public Thread gameThread = null;
    private long frameTime = 0;

    // Screen dimensions
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    // Font
    public static Font font = null;
    private static int cjkCharWidth = 0;
    public static int lineHeight = 0;

    // 状态
    private static byte state = 0;
    private static byte subState = 0; // 子状态

    private Image logoImage = null;
    private int logoIndex = 0;
    private Image backImage = null;
    private Image cursorImage = null;

    private static int keyBits = 0;
    private static int counter = 0;
    public static boolean gameRunning = false;
    public static short chapter = 0;
    public static short chapterId = 0;
    public static boolean paused = false;
    public static boolean bossMode = false;
    public static short[][] actionTable = new short[4][2];
    public Cursor level;
    public static byte currentChapter = 0;
    public static boolean detailsOpen = false;
    ThingManager thingManager;
    public static byte animPhase = 0;
    public static short pendingKey = -1;
    public static short lastKey = -1;
    public static boolean inputLocked = false;
    public static boolean itemMenuOpen = false;
    public static boolean saveMenuOpen = false;
    public static boolean helpOpen = false;
    public static boolean aboutOpen = false;
    private static boolean confirmPending = false;
    private static boolean keyPressed = false;
    public static short dialogState = 0;
    public static byte stageStep = 0;
    public static byte selectedRow = 0;
    public static byte cooldown = 0;
    public Thread loaderThread = null;
    public boolean loadDone = false;
    private boolean firstFrame = true;
    public static int encounterSteps = 0;
    /**
     * The bar lengths ascend, from 40 up to 240.
     */
    private short[] barLimits = new short[]{40, 90, 140, 180, 240};
    public int levelStep = 0;
    private int barIndex = 0;
    private Image overlayImage = null;
    private short creditsScrollY = 0;
    private static boolean creditsDone = false;
    private int fadeX = 0;
    public static byte activeMenuItem = 0;
    public byte exitCode = 0;
    private byte fadeDir = 0;
    private short itemIndex = -1;
    private short endX = -1;
    private short equipIndex = -1;
    private short slot1Kind = -1;
    private short endY = -1;
    private short optionIndex = -1;
    private byte[] flags = new byte[4];
    
    /**
     * These per-enemy arrays, like bonusCounts, enemyMp and partyStats, have four rows, one per
     * slot.
     */
    public short[][] enemyPositions = new short[4][4];
    public int[][] enemyStats = new int[4][3];
    
    public static boolean bonusActive = false;
    public short[] bonusCounts = new short[4];
    public short[] enemyMp = new short[4];
    private int seedA = -1;
    private int seedB = -1;
    private int seedC = -1;
    public static byte maxCount = 40;

    private long[] frameTimers = new long[1];

    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int mapWidth = 0;
    private static int mapHeight = 0;

    public static int moveSpeed = 5;
    public static boolean vibrate = true;
    public static boolean musicOn = false;
    private BetScreen commandList;
    public static boolean loadRequested = false;
    private String[] menuLabels = new String[] {
        "新的冒险",
        "读取存档",
        "游戏设置",
        "游戏帮助",
        "关于",
        "退出游戏"
    };

    private int introFrame = 0;
    private byte menuIndex2 = 0;
    private byte confirmState = 0;
    public byte battleResult = 0;
    public static short lastEnemyIndex = 0;

    // 地点名称
    public String[] locationNames = new String[] {
        "城阳谷林",
        "城阳谷潭",
        "城阳谷",
        "城阳谷墓地",
        "部落西郊",
        "姬水部落",
        "部落东郊",
        "百鬼井一",
        "百鬼井二",
        "强盗巢穴",
        "鬼魂牢",
        "昌意城",
        "常羊山麓",
        "常羊山",
        "常羊山顶",
        "迷幻云阶一",
        "迷幻云阶二",
        "凌霄殿",
        "云中仙城",
        "玉竹林一",
        "玉竹林二",
        "奈何桥",
        "噬血迷宫",
        "地狱一层",
        "地狱二层",
        "死或生",
        "海太渊渠",
        "台前深渊一层",
        "台前深渊二层",
        "血枫林",
        "人族豪宅",
        "人族豪宅",
        "人族普宅",
        "人族普宅",
        "人族普宅",
        "人族普宅",
        "仙族普宅",
        "仙族普宅",
        "仙族普宅",
        "仙族普宅",
        "仙族普宅",
        "旅馆",
        "旅馆",
        "旅馆",
        "城阳谷林"
    };
    public byte chapterIndex = 0;
    /**
     * Entries 0 and 1 are empty. From index 2 on they come in pairs: an even index holds the
     * chapter label and the next odd index holds its title, e.g. 2 "序章" with 3 "城阳谷的杀戮". The array
     * has 16 entries.
     */
    private String[] chapterTitles = new String[] {
        "", "", "序章", "城阳谷的杀戮", "第一章", "猎户村的少年", "第二章", "将军的援助", "第三章", "战斗在通天之路", "第四章", "岚和雨", "第五章", "修罗界的公主", "最终章", "显圣封魔"
    };
    public static short[] configValues = new short[4];
    public static short[][] entryTable = null;
    public static Vector dialogLines = null;
    public static boolean cardSelecting = false;
    public static byte cardPhase = 0;
    private int pageOffset = 0;
    private int pageLimit = 0;
    private byte direction = 0;
    public boolean musicOn2 = true;
    public static int loadStage= 0;
    public static String[] saveNames = new String[3];
    public boolean hasSaveA = false;
    public boolean hasSaveB = false;
    public boolean hasSaveC = false;
    public boolean hasSaveD = false;
    public int[][] partyStats = new int[4][15];
    /**
     * The table is jagged: its four groups hold 6, 9, 6 and 9 pairs. Code walking it must use each
     * group's own length. All values start at 0.
     */
    public short[][][] encounterTable = new short[][][] {
        {
            {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }
        }, {
            {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }
        }, {
            {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }
        }, {
            {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }, {
                0,
                0
            }
        }
    };
    // 游戏内容
    private String[] helpTexts = new String[] {
        "　　因故乡被突如其来的袭击毁灭，少年凌风踏上了复仇之路。随着谜底的逐渐揭开，毁灭世界的真相终于浮出水面……",
        "　　控制主角一行遭遇战斗、破解机关、推动剧情。",
        "系统界面\n方向键上(或数字键２)：向上移动\n方向键下(或数字键８)：向下移动\n方向键左(或数字键４)：向左移动\n方向键右(或数字键６)：向右移动\n左软键(或数字键５或五向操纵杆的中间键)：确定\n右软键：返回\n \n游戏界面\n方向键上(或数字键２)：向上移动\n方向键下(或数字键８)：向下移动\n方向键左(或数字键４)：向左移动\n方向键右(或数字键６)：向右移动\n五向操纵杆的中间键(或数字键５)：确定\n＃键：重置机关\n左软键：调出系统菜单或者确认\n右软键：调出角色菜单或者返回"
    };

    private String helpText = "方向键左键（4键）、方向键右键（6键）开启/关闭，方向键上键（2键）、方向键下键（8键）选择";
    private String creditsText = "\n \n \n游戏开发商：示例工作室\n客服电话：0000-00000000";
    private boolean exitPending = false;
    private int initialWidth = screenWidth;

    private boolean exitRequested = false;

    private boolean savedActive = false;
    private int hoverIndex = 0;
    private int maxPage = 0;
    private int pageIndex = 0;
    private String[] wrappedLines = null;
    private short angle = 0;
    private short camY = 0;
    private short camZ = 0;

    private int p0x, p1x;

    private int battleCount, itemCount, p0y, p1y;
    private int hpTotal, mpTotal, atkTotal, defTotal;
    private int q2x, expTotal;

    private int q0y, loadCount, q2y, optionCount;

    // ---- Constructor ----

    public GameState(MIDlet midlet) {
        super();
        String[] helpTexts = new String[] {
            "游戏简介",
            "游戏规则",
            "操作说明"
        };
        // Full-screen mode is switched on before the size is read, so getWidth and getHeight
        // report the full-screen area rather than the smaller area left around a title and
        // softkeys.
        this.setFullScreenMode(true);

        // The static handles are assigned before any load step runs, so they are already set if
        // those steps reach GameState.instance or the MIDlet. A later construction overwrites
        // both.
        instance = this;
        GameState.midlet = midlet;

        // Get actual screen size
        GameState.screenWidth = this.getWidth();
        GameState.screenHeight = this.getHeight();

        // Setup font - use default system font
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The width of one full-width CJK character depends on the device's font, so it is
        // measured at run time rather than fixed.
        cjkCharWidth = font.charWidth('\u56fd');
        lineHeight = font.getHeight();

        (new SoundManager()).initTracks();

        // Initial load steps, run once for each load stage 0 to 2
        GameState.loadStage = 0;
        // Each group of four load calls has loadStage set first and runs in the order options,
        // story, skills, inventory. A step added to one group needs adding to all three.
        this.loadOptions();
        this.loadStory();
        this.loadSkills();
        this.loadInventory();
        GameState.loadStage = 1;
        this.loadOptions();
        this.loadStory();
        this.loadSkills();
        this.loadInventory();
        GameState.loadStage = 2;
        this.loadOptions();
        this.loadStory();
        this.loadSkills();
        this.loadInventory();
        // State 3 is entered only after all three stages have finished loading.
        GameState.setState((byte) 3);
    }

    protected final void paint(Graphics g) {
        g.setFont(font);
        // State 7 skips the clear because it either repaints the whole scene, or, with the overlay
        // open, leaves the last scene as the backdrop.
        if (state != 7) {
            clearScreen(g);
        }
        switch (state) {
            // State 2 shows only the cleared screen.
            case 2:
                return;
            case 3:
                // logo splash: each logo stays for its delay or until a key is pressed
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                }
                // logoIndex has already been advanced when the delay is checked. logo_0
                // therefore stays 1000 ms and logo_1 stays 1800 ms. The value-0 case only occurs
                // on the very first frame, when the timer is still 0 and already expired.
                int delay = (logoIndex == 0) ? 1000 : (logoIndex == 1) ? 1000 : 1800;
                if (frameTimers[0] + delay > System.currentTimeMillis()) {
                    // A key press skips the rest of the current logo's delay.
                    if (!this.consumeAnyKey()) {
                        return;
                    }
                } else {
                    frameTimers[0] = 0L;
                }
                // After logo_1, state 4 is entered with logo_1 still loaded. State 4 drops it once
                // sound is chosen.
                if (logoIndex >= 2) {
                    logoIndex = 0;
                    logoImage = SoundManager.loadImage("/logo_1.png");
                    setState((byte) 4);
                    return;
                } else {
                    frameTimers[0] = System.currentTimeMillis();
                    logoImage = SoundManager.loadImage(new StringBuffer().append("/logo_").append(logoIndex).append(".png").toString());
                    logoIndex++;
                    return;
                }
            case 4:
                if (backImage == null) {
                    // Images load on the first frame they are missing and are drawn from the next
                    // frame on, so the first frame shows only the background.
                    backImage = SoundManager.loadImage("/Prodata/shengyinkaiqi.gxz");
                } else {
                    g.drawImage(backImage, screenWidth >> 1, (screenHeight >> 1) - backImage.getHeight(), 17);
                    g.setColor(14978141);
                    g.drawString("开启声音？", (screenWidth >> 1), (screenHeight >> 1) + 10, 17);
                }
                if (cursorImage == null) {
                    cursorImage = SoundManager.loadImage("/Prodata/shengyinkaiqikey.gxz");
                } else {
                    // The key image holds two 13x9 cells side by side. The left cell is drawn in
                    // the bottom-left corner and the right cell in the bottom-right corner.
                    SoundManager.drawTransformed(g, cursorImage, 0, 0, 13, 9, 0, screenHeight - 9, 0);
                    SoundManager.drawTransformed(g, cursorImage, 13, 0, 13, 9, screenWidth - 13, screenHeight - 9, 0);
                }
                // Both answers drop the three images, since they are only used here.
                // lastEnemyIndex is reset because state 15 uses it as its step counter.
                if (consumeKeyAndReset(17) || isConfirmPressed()) {
                    musicOn2 = true;
                    lastEnemyIndex = 0;
                    logoIndex = 0;
                    logoImage = null;
                    backImage = null;
                    cursorImage = null;
                    setState((byte) 15);
                    clearKeys();
                    return;
                }
                if (consumeKeyAndReset(18)) {
                    musicOn2 = false;
                    lastEnemyIndex = 0;
                    logoIndex = 0;
                    logoImage = null;
                    backImage = null;
                    cursorImage = null;
                    setState((byte) 15);
                    clearKeys();
                }
                return;
            case 6:
                this.paintMenu(g);
                return;
            case 7:
                // firstFrame lets the scene be drawn once even if the overlay is already open.
                // After that the scene is frozen while aboutOpen is set.
                if (!aboutOpen || firstFrame) {
                    firstFrame = false;
                    if (loadRequested) {
                        commandList.paint(g);
                    } else if (activeMenuItem != 0) {
                        switch (activeMenuItem) {
                            case 2:
                                if (lastEnemyIndex < 11) {
                                    this.paintStage(g);
                                }
                                this.updateGame(g);
                                break;
                            case 3:
                                BattleController.getInstance().render(g);
                                level.drawPanel(g);
                                // The effect returns true when it has finished. exitCode then
                                // selects panel 4 or the exit panel 100, and each resets the frame
                                // counter.
                                if (this.drawRotatingPolygon(g, 1)) {
                                    if (exitCode == 0) {
                                        activeMenuItem = 4;
                                        lastEnemyIndex = 0;
                                    } else {
                                        activeMenuItem = 100;
                                        lastEnemyIndex = 0;
                                    }
                                }
                                break;
                            case 4:
                                BattleController.getInstance().render(g);
                                if (!aboutOpen) {
                                    level.drawPanel(g);
                                    if (paused) {
                                        level.paint(g);
                                    }
                                }
                                break;
                            case 5:
                                BattleController.getInstance().render(g);
                                level.drawPanel(g);
                                level.drawScrollArrows(g, lastEnemyIndex);
                                // Slot counts are cleared on every frame of this panel.
                                for (int x = 0; x < Cursor.slotCounts.length; x++) {
                                    Cursor.slotCounts[x] = 0;
                                }
                                clearKeys();
                                break;
                            case 6:
                                Cursor.iconDrawCount = 0;
                                level.drawExpBars(g);
                                clearKeys();
                                break;
                            case 8:
                                Cursor.iconDrawCount = 0;
                                level.drawRewardDialog(g);
                                break;
                            case 9:
                                Cursor.iconDrawCount = 0;
                                level.drawSkillLearnDialog(g);
                                break;
                            case 20:
                                if (lastEnemyIndex < 10) {
                                    BattleController.getInstance().render(g);
                                    level.drawPanel(g);
                                } else {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                }
                                level.drawTimedHint(g, lastEnemyIndex);
                                break;
                            case 30:
                                BattleController.getInstance().render(g);
                                level.drawPanel(g);
                                break;
                            case 100:
                                BattleController.getInstance().render(g);
                                level.drawPanel(g);
                                level.drawFrameIcons(g, lastEnemyIndex, exitCode);
                                break;
                            default:
                                break;
                        }
                    } else {
                        this.paintStage(g);
                        if (!aboutOpen) {
                            if (chapterId < 2517) {
                                level.drawBottomRightIcon(g);
                            }
                            if ((Player2.getInstance().questStep == 3)) {
                                level.drawStatusIcon(g);
                            }
                            // while the letterbox is shown, the panels below are drawn only in its state 3
                            boolean showPanels = true;
                            // The letterbox overrides the paused and reward panels except in its
                            // state 3.
                            if ((Cursor.cursorState > 0)) {
                                Cursor.drawLetterbox(g);
                                showPanels = Cursor.cursorState == 3;
                            }
                            if (showPanels) {
                                if (paused) {
                                    level.paint(g);
                                } else if (detailsOpen) {
                                    level.drawRewardPopup(g);
                                }
                            }
                        }
                        // Closing wipe: selectedRow drops by 3 each frame, except while the
                        // overlay menu is open. The BetScreen is built when selectedRow reaches 15
                        // and opened when it reaches 0. Both cases are hit only if selectedRow
                        // starts at a multiple of 3, for example 30.
                        if (cooldown == 1) {
                            if (!aboutOpen) {
                                switch (selectedRow -= 3) {
                                    case 0:
                                        BetScreen.setState((byte) 1);
                                        loadRequested = true;
                                        cooldown = 0;
                                        clearKeys();
                                        break;
                                    case 15:
                                        commandList = new BetScreen(240, 320, cjkCharWidth, lineHeight);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            for (int x = 0; x < (screenWidth / 16); x++) {
                                // Each 16-pixel column x gets a black bar 31 - selectedRow - x
                                // wide. With selectedRow 15, column 0 is fully covered (16) and
                                // column 5 gets 11. A zero or negative width draws nothing, so the
                                // bars sweep in diagonally from the left as selectedRow falls.
                                g.fillRect((x << 4), 0, 1 * 16 + 15 - selectedRow - x, screenHeight);
                            }
                        } else if (cooldown == 2) {
                            if (!aboutOpen) {
                                switch (selectedRow += 3) {
                                    case 15:
                                        commandList.reset();
                                        break;
                                    case 30:
                                        commandList = null;
                                        cooldown = 0;
                                        clearKeys();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            for (int x = 0; x < (screenWidth / 16); x++) {
                                g.fillRect((x << 4), 0, 1 * 16 + 15 - selectedRow - x, screenHeight);
                            }
                        } else if ((level.subPhase == 2) || (level.subPhase == 10)) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            for (int x = 0; x < (screenWidth / 16); x++) {
                                g.fillRect((x << 4), 0, 1 * 16 + 15 - fadeX - x, screenHeight);
                            }
                            if (!aboutOpen) {
                                fadeX -= 5;
                                if (fadeX < 0) {
                                    fadeX = 0;
                                    level.subPhase = 10;
                                }
                            }
                        } else if ((level.subPhase == 12) || (level.subPhase == 20)) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            for (int x = 0; x < (screenWidth / 16); x++) {
                                g.fillRect((x << 4), 0, 1 * 16 + 15 - fadeX - x, screenHeight);
                            }
                            if (!aboutOpen) {
                                fadeX += 5;
                                if (fadeX > 30) {
                                    fadeX = 30;
                                    level.subPhase = 20;
                                }
                            }
                        } else if (cardSelecting) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            switch (cardPhase) {
                                case 0:
                                    cardPhase = 1;
                                    lastEnemyIndex = 0;
                                    clearKeys();
                                    break;
                                case 1:
                                    g.setColor(11898450);
                                    g.drawString("休息中", (screenWidth >> 1), (screenHeight - lineHeight) / 2, 17);
                                    break;
                                case 2:
                                    cardSelecting = false;
                                    cardPhase = 0;
                                    lastEnemyIndex = 0;
                                    clearKeys();
                                    break;
                                default:
                                    break;
                            }
                        }
                        switch (subState) {
                            case 4:
                                level.drawCurrentScreen(g);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The overlay is drawn over the frozen scene. The settings page takes priority
                // over the help page, and each shows its own footer.
                if (aboutOpen) {
                    this.drawMainMenu(g);
                    if (confirmPending) {
                        drawSettings(g);
                        Cursor.drawFooter(g, 0);
                    } else if (keyPressed) {
                        this.drawHelpPage(g);
                        Cursor.drawFooter(g, 2);
                    } else {
                        Cursor.drawFooter(g, 0);
                    }
                } else if (activeMenuItem != 6 && activeMenuItem != 8 && activeMenuItem != 9 && activeMenuItem != 2
                        && activeMenuItem != 11 && activeMenuItem != 21 && activeMenuItem != 31 && activeMenuItem != 42
                        && !inputLocked && !BattleController.drawingEnabled && !BattleController.paused2 && !loadRequested) {
                    level.drawBottomLeftIcon(g);
                }
                break;
            case 9:
                try {
                    clearScreen(g);
                    g.setColor(14594641);
                    g.drawRect(18, screenHeight - 40, 203, 8);
                    // Chapter 7 loads nothing. The bar is just lastEnemyIndex pixels and grows by
                    // 20 per frame; after 11 frames it passes 200 and the title card follows. The
                    // percent divides by 75, so it reads 100% from 80 pixels on.
                    if ((chapterIndex == 7)) {
                        g.setColor(16711680);
                        g.fillRect(20, screenHeight - 38, lastEnemyIndex, 5);
                        g.setColor(14059336);
                        if (((lastEnemyIndex * 100) / 75) < 100) {
                            g.drawString(new StringBuffer().append("加载中 ").append(((lastEnemyIndex * 100) / 75)).append("%").toString(), (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                        } else {
                            g.drawString("加载中 100%", (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                        }
                        if ((lastEnemyIndex += 20) > 200) {
                            battleResult = 0;
                            lastEnemyIndex = 0;
                            setState((byte) 22);
                            clearKeys();
                        }
                        return;
                    } else {
                        g.setColor(16711680);
                        // The bar and the percent both cap at 120 ticks of lastEnemyIndex; at 60
                        // the bar is 100 pixels and the text shows 50%.
                        if (((lastEnemyIndex * 200) / 120) < 200) {
                            g.fillRect(20, screenHeight - 38, ((lastEnemyIndex * 200) / 120), 5);
                        } else {
                            g.fillRect(20, screenHeight - 38, 200, 5);
                        }
                        g.setColor(14059336);
                        if (((lastEnemyIndex * 100) / 120) < 100) {
                            g.drawString(new StringBuffer().append("加载中 ").append(((lastEnemyIndex * 100) / 120)).append("%").toString(), (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                        } else {
                            g.drawString("加载中 100%", (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                        }
                        // lastEnemyIndex 0 means the loader thread is not started yet. Setting it
                        // to 1 keeps the thread from being started again on the next frame.
                        if (lastEnemyIndex == 0) {
                            lastEnemyIndex = 1;
                            SoundManager.stopAll();
                            loadDone = false;
                            loaderThread = null;
                            loaderThread = new GameLoopThread(this);
                            loaderThread.start();
                        }
                        // loadDone is only read here. Where loading goes next: battleResult 1
                        // leads to the credits, chapter 0 to the game, and any other chapter to
                        // its title card.
                        if (loadDone) {
                            loaderThread = null;
                            System.gc();
                            if (battleResult == 1) {
                                // Credits start 5 pixels below the bottom edge so that they scroll
                                // in from off screen.
                                creditsScrollY = ((short) (screenHeight + 5));
                                setState((byte) 21);
                            } else if (chapterIndex == 0) {
                                setState((byte) 7);
                            } else {
                                setState((byte) 22);
                            }
                            battleResult = 0;
                            lastEnemyIndex = 0;
                            clearKeys();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            case 10:
                g.setClip(5, 0, screenWidth - 10, screenHeight - 27);
                this.drawPanel(g, 5, 0, screenWidth - 10, screenHeight - 27);
                Cursor.drawHeaderBar(g, 5, lineHeight + 9 - 3, screenWidth - 10);
                g.setColor(5389363);
                g.drawString("游戏设置", screenWidth >> 1, 8, 17);
                if (savedActive) {
                    g.drawString("声音：开启", (screenWidth - (5 * cjkCharWidth)) >> 1, 116, 0);
                } else {
                    g.drawString("声音：关闭", (screenWidth - (5 * cjkCharWidth)) >> 1, 116, 0);
                }
                if (exitRequested) {
                    g.drawString("地图：开启", (screenWidth - (5 * cjkCharWidth)) >> 1, 116 + lineHeight, 0);
                } else {
                    g.drawString("地图：关闭", (screenWidth - (5 * cjkCharWidth)) >> 1, 116 + lineHeight, 0);
                }
                // The pointer sits left of the option column, one lineHeight lower per row.
                g.drawImage(Cursor.cursorImage7, ((screenWidth - (5 * cjkCharWidth)) >> 1) - Cursor.cursorImage7.getWidth() - 5, 116 + (lineHeight * hoverIndex), 0);
                // scrolling hint text wraps around once it has left the screen
                initialWidth -= 1;
                if ((initialWidth + (helpText.length() * font.charWidth('正'))) < 0) {
                    initialWidth = screenWidth;
                }
                g.setColor(0);
                g.drawString(helpText,
                        initialWidth,
                        32, 0);
                Cursor.drawFooter(g, 0);
                // Confirm applies both toggles, starts or stops the music to match, and saves. Key
                // 18 below leaves without applying, so the edits on this screen are lost.
                if (consumeKeyAndReset(17) || isConfirmPressed()) {
                    GameState.musicOn = exitRequested;
                    musicOn2 = savedActive;
                    if (musicOn2) {
                        SoundManager.playTrack(0, -1);
                    } else {
                        SoundManager.stopAll();
                    }
                    saveOptions();
                    confirmPending = false;
                    setState((byte) 6);
                    clearKeys();
                }
                // Any of the four keys flips the option under the cursor. The two other key pairs
                // move the cursor, wrapping between rows 0 and 1.
                if (consumeKeyAndReset(10) || consumeKeyAndReset(12) || consumeKeyAndReset(4) || consumeKeyAndReset(6)) {
                    switch (hoverIndex) {
                        case 0:
                            savedActive = !savedActive;
                            break;
                        case 1:
                            exitRequested = !exitRequested;
                            break;
                        default:
                            break;
                    }
                    clearKeys();
                } else if (consumeKeyAndReset(18)) {
                    confirmPending = false;
                    setState((byte) 6);
                    clearKeys();
                } else if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                    hoverIndex--;
                    if (hoverIndex < 0) {
                        hoverIndex = 1;
                    }
                    clearKeys();
                } else if (consumeKeyAndReset(13) || consumeKeyAndReset(8)) {
                    hoverIndex++;
                    if (hoverIndex > 1) {
                        hoverIndex = 0;
                    }
                    clearKeys();
                }
                return;
            case 11:
                drawHelp(g);
                return;
            case 12:
                g.setClip(5, 0, screenWidth - 10, screenHeight - 27);
                this.drawPanel(g, 5, 0, screenWidth - 10, screenHeight - 27);
                Cursor.drawHeaderBar(g, 5, lineHeight + 9 - 3, screenWidth - 10);
                g.setColor(5389363);
                g.drawString("关于", screenWidth >> 1, 8, 17);
                Cursor.drawFooter(g, 2);
                drawTextLines(g, wrappedLines, (screenWidth - (cjkCharWidth * 10)) / 2, 50, (cjkCharWidth * 10), (lineHeight * 10), (cjkCharWidth * 10), 5389363);
                drawScrollBar(g, screenWidth - (10 * 2), 56, (lineHeight * 10));
                Cursor.drawFooter(g, 2);
                if (consumeKeyAndReset(18)) {
                    maxPage = 0;
                    pageIndex = 0;
                    setState((byte) 6);
                    clearKeys();
                    return;
                }
                if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                    // Paging is clamped to the range 0 to maxPage. Leaving the page resets both
                    // values so it reopens at the first page.
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                    clearKeys();
                    return;
                }
                if (consumeKeyAndReset(13) || consumeKeyAndReset(8)) {
                    if (pageIndex < maxPage) {
                        pageIndex++;
                    }
                    clearKeys();
                    return;
                }
                return;
            case 13:
                this.quit();
                return;
            case 14:
                this.paintCredits(g);
                // The main menu and its sub-pages are drawn over the credits only once they have
                // finished.
                if (creditsDone) {
                    this.drawMainMenu(g);
                    if (confirmPending) {
                        drawSettings(g);
                        Cursor.drawFooter(g, 0);
                    } else if (keyPressed) {
                        this.drawHelpPage(g);
                        Cursor.drawFooter(g, 2);
                    } else {
                        Cursor.drawFooter(g, 0);
                    }
                }
                break;
            case 15:
                // loads the game resources one step per frame
                try {
                    clearScreen(g);
                    g.setColor(14594641);
                    g.drawRect(18, screenHeight - 40, 203, 8);
                    g.setColor(16711680);
                    // Progress is scaled to 48 steps although loading ends at 50. Step 24 gives a
                    // 100-pixel bar and 50%, and steps 48 and 49 already show the full bar and
                    // 100%.
                    if (((lastEnemyIndex * 200) / 48) < 200) {
                        g.fillRect(20, screenHeight - 38, ((lastEnemyIndex * 200) / 48), 5);
                    } else {
                        g.fillRect(20, screenHeight - 38, 200, 5);
                    }
                    g.setColor(14059336);
                    if (((lastEnemyIndex * 100) / 48) < 100) {
                        g.drawString(new StringBuffer().append("加载中 ").append(((lastEnemyIndex * 100) / 48)).append("%").toString(), (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                    } else {
                        g.drawString("加载中 100%", (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                    }
                    // The order matters: the singletons come first, the Cursor is built before
                    // level.tick() uses it, and the tile table is allocated before its slices
                    // load.
                    switch (lastEnemyIndex) {
                        case 0:
                            ActorRegistry.getInstance();
                            StoryScript.getInstance();
                            SkillManager.getInstance();
                            lastEnemyIndex = 1;
                            break;
                        case 1:
                            level = new Cursor(screenWidth, screenHeight, cjkCharWidth, lineHeight);
                            lastEnemyIndex = 2;
                            break;
                        // Steps 2 to 46 do not advance lastEnemyIndex here. Loading moves past
                        // them only if the called method changes it; otherwise the same step
                        // repeats every frame.
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            level.tick();
                            break;
                        case 26:
                            GameMap.getInstance().allocTileImages();
                            break;
                        case 27:
                            GameMap.getInstance().loadTileImages0To19();
                            break;
                        case 28:
                            GameMap.getInstance().loadTileImages20To39();
                            break;
                        case 29:
                            GameMap.getInstance().loadTileImages40To59();
                            break;
                        case 30:
                            GameMap.getInstance().loadTileImages60To79();
                            break;
                        case 31:
                            GameMap.getInstance().loadTileImages80To99();
                            break;
                        case 32:
                            GameMap.getInstance().loadTileImages100To119();
                            break;
                        case 33:
                            GameMap.getInstance().loadTileImages120To139();
                            break;
                        case 34:
                            GameMap.getInstance().loadTileImages140To159();
                            break;
                        case 35:
                            GameMap.getInstance().loadTileImages160To179();
                            break;
                        case 36:
                            GameMap.getInstance().loadTileImages180To199();
                            break;
                        case 37:
                            GameMap.getInstance().loadTileImages200To219();
                            break;
                        case 38:
                            GameMap.getInstance().loadTileImages220To239();
                            break;
                        case 39:
                            GameMap.getInstance().loadTileImages240To259();
                            break;
                        case 40:
                            GameMap.getInstance().loadTileImages260To279();
                            break;
                        case 41:
                            GameMap.getInstance().loadTileImages280To299();
                            break;
                        case 42:
                            GameMap.getInstance().loadTileImages300To319();
                            break;
                        case 43:
                            GameMap.getInstance().loadTileImages320To339();
                            break;
                        case 44:
                            GameMap.getInstance().loadTileImages340To359();
                            break;
                        case 45:
                            GameMap.getInstance().loadTileImages360To379();
                            break;
                        case 46:
                            GameMap.getInstance().loadTileImages380To394();
                            break;
                        case 47:
                            Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
                            Cursor.bgImage2 = SoundManager.loadImage("/Prodata/menu2.gxz");
                            lastEnemyIndex = 48;
                            break;
                        case 48:
                            lastEnemyIndex = 49;
                            break;
                        case 49:
                            lastEnemyIndex = 50;
                            break;
                        default:
                            break;
                    }
                    // Once every step has run, memory is collected and the counter is reset before
                    // the next screen reuses it.
                    if (lastEnemyIndex >= 50) {
                        System.gc();
                        lastEnemyIndex = 0;
                        setState((byte) 16);
                    }
                    clearKeys();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            case 16:
                this.drawSplash(g);
                return;
            case 17:
                this.drawRecordList(g);
                return;
            case 19:
                // releases the game resources one step per frame, then returns to the main menu
                try {
                    clearScreen(g);
                    g.setColor(14594641);
                    g.drawRect(18, screenHeight - 40, 203, 8);
                    g.setColor(16711680);
                    if (((lastEnemyIndex * 200) / 17) < 200) {
                        g.fillRect(20, screenHeight - 38, ((lastEnemyIndex * 200) / 17), 5);
                    } else {
                        g.fillRect(20, screenHeight - 38, 200, 5);
                    }
                    g.setColor(14059336);
                    if (((lastEnemyIndex * 100) / 17) < 100) {
                        g.drawString(new StringBuffer().append("加载中 ").append(((lastEnemyIndex * 100) / 17)).append("%").toString(), (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                    } else {
                        g.drawString("加载中 100%", (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                    }
                    // Unloading takes 19 frames (steps 0 to 18), with work only at steps 0, 6, 10
                    // and 15. The percent divides by 17, so 100% shows from step 17.
                    switch (lastEnemyIndex) {
                        case 0:
                            // Step 0 ends a running battle and releases the BetScreen, resetting
                            // its wipe state so the next game starts without it.
                            if (activeMenuItem > 0) {
                                BattleController.getInstance();
                                BattleController.finishBattle();
                                BattleController.paused = false;
                            }
                            if (loadRequested) {
                                commandList.reset();
                                commandList = null;
                                cooldown = 0;
                                selectedRow = 0;
                            }
                            System.gc();
                            break;
                        case 6:
                            GameMap.getInstance().resetTiles();
                            System.gc();
                            break;
                        case 10:
                            ActorRegistry.getInstance().releaseAll();
                            System.gc();
                            break;
                        case 15:
                            Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
                            Cursor.bgImage2 = SoundManager.loadImage("/Prodata/menu2.gxz");
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    lastEnemyIndex++;
                    // After the last step, the menu flags are cleared before returning, so the
                    // main menu reopens in its base state.
                    if (lastEnemyIndex > 18) {
                        clearKeys();
                        lastEnemyIndex = 0;
                        menuIndex2 = 0;
                        creditsDone = false;
                        aboutOpen = false;
                        exitPending = false;
                        setState((byte) 6);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            case 20:
                this.drawIntro(g);
                return;
            case 21:
                this.paintCredits2(g);
                return;
            case 22:
                // lastEnemyIndex counts title-card frames. Frame 0 draws nothing and frames 1 to 3
                // show the title. In frames 4 to 7 the underline grows by 35 pixels per frame (35,
                // 70, 105, 140). From frame 8 the subtitle shows; frames 9 and 22 to 24 recolour
                // it.
                switch (lastEnemyIndex) {
                    case 1:
                    case 2:
                    case 3:
                        // chapterTitles holds two entries per chapter: the title at 2 *
                        // chapterIndex and the subtitle right after it.
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 37000, 16777215);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 37000, 16777215);
                        g.setColor(37000);
                        g.fillRect(50, 100 + 5 + (lineHeight), ((lastEnemyIndex - 3) * 35), 3);
                        g.setColor(16777215);
                        g.fillRect(50, 100 + 6 + (lineHeight), ((lastEnemyIndex - 3) * 35), 1);
                        break;
                    case 8:
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 37000, 16777215);
                        g.setColor(37000);
                        g.fillRect(50, 100 + 5 + (lineHeight), 140, 3);
                        g.setColor(16777215);
                        g.fillRect(50, 100 + 6 + (lineHeight), 140, 1);
                        drawOutlinedText(g, chapterTitles[(chapterIndex << 1) + 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1) + 1])) >> 1, 100 + 13 + (lineHeight), 75811, 5524807);
                        break;
                    case 9:
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 37000, 16777215);
                        g.setColor(37000);
                        g.fillRect(50, 100 + 5 + (lineHeight), 140, 3);
                        g.setColor(16777215);
                        g.fillRect(50, 100 + 6 + (lineHeight), 140, 1);
                        drawOutlinedText(g, chapterTitles[(chapterIndex << 1) + 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1) + 1])) >> 1, 100 + 13 + (lineHeight), 289118, 11053739);
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 37000, 16777215);
                        g.setColor(37000);
                        g.fillRect(50, 100 + 5 + (lineHeight), 140, 3);
                        g.setColor(16777215);
                        g.fillRect(50, 100 + 6 + (lineHeight), 140, 1);
                        drawOutlinedText(g, chapterTitles[(chapterIndex << 1) + 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1) + 1])) >> 1, 100 + 13 + (lineHeight), 37000, 16777215);
                        break;
                    case 22:
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 289118, 12566463);
                        g.setColor(289118);
                        g.fillRect(50, 100 + 5 + (lineHeight), 140, 3);
                        g.setColor(12566463);
                        g.fillRect(50, 100 + 6 + (lineHeight), 140, 1);
                        drawOutlinedText(g, chapterTitles[(chapterIndex << 1) + 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1) + 1])) >> 1, 100 + 13 + (lineHeight), 289118, 12566463);
                        break;
                    case 23:
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 217669, 8355968);
                        g.setColor(217669);
                        g.fillRect(50, 100 + 5 + (lineHeight), 140, 3);
                        g.setColor(8355968);
                        g.fillRect(50, 100 + 6 + (lineHeight), 140, 1);
                        drawOutlinedText(g, chapterTitles[(chapterIndex << 1) + 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1) + 1])) >> 1, 100 + 13 + (lineHeight), 217669, 8355968);
                        break;
                    case 24:
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 75811, 4406070);
                        g.setColor(75811);
                        g.fillRect(50, 100 + 5 + (lineHeight), 140, 3);
                        g.setColor(4406070);
                        g.fillRect(50, 100 + 6 + (lineHeight), 140, 1);
                        drawOutlinedText(g, chapterTitles[(chapterIndex << 1) + 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1) + 1])) >> 1, 100 + 13 + (lineHeight), 75811, 4406070);
                        break;
                    default:
                        break;
                }
                // The pre-increment ends the card after frames 0 to 25 have been shown.
                if (++lastEnemyIndex > 25) {
                    if (chapterIndex > 1) {
                        lastEnemyIndex = 0;
                        chapterIndex = 0;
                        currentChapter = 1;
                        // For later chapters the purchase is started only when record [0][0] is 0.
                        // The record is then checked again, so the game is entered only if it is
                        // now non-zero; otherwise play returns to the menu.
                        if (SmsPromoForm.purchaseRecords[0][0] == 0) {
                            SmsPromoForm promoForm = new SmsPromoForm();
                            promoForm.startPurchase(0);
                        }
                        if (SmsPromoForm.purchaseRecords[0][0] == 0) {
                            Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
                            Cursor.bgImage2 = SoundManager.loadImage("/Prodata/menu2.gxz");
                            setState((byte) 6);
                        } else {
                            setState((byte) 7);
                        }
                    } else {
                        // The first chapter enters the game directly with the scene already set
                        // up: the fade is at its last colour, the cursor index is 67, the story
                        // state is 21, and the letterbox is in state 3.
                        lastEnemyIndex = 0;
                        chapterIndex = 0;
                        setState((byte) 7);
                        animPhase = 6;
                        GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
                        Cursor.setCurrentIndex(67);
                        bossMode = true;
                        StoryScript.getInstance().setState((byte) 21);
                        Cursor.cursorState = 3;
                        Cursor.confirmState = 10;
                    }
                }
                clearKeys();
                return;
            default:
                // Any state without its own case shows a centred wait message.
                g.setColor(16777215);
                g.drawString("请稍候...", screenWidth >> 1, screenHeight >> 1, 17);
                break;
        }
    }

   public final void run() {
      // The loop runs until gameThread is set to null. The check happens once per frame, so the
      // frame in progress still finishes.
      while(this.gameThread != null) {
         long startTime = System.currentTimeMillis();
         // Frame counter that wraps at 10000. Because 10000 is even, the odd/even alternation that
         // drives the bar drain carries on unbroken across the wrap (9999 is followed by 0).
         if (++encounterSteps >= 10000) {
            encounterSteps = 0;
         }

         stateSwitch:
         switch(state) {
         case 7:
            // help pages
            if (keyPressed && aboutOpen) {
               // Help pages. Key 18 goes back to state 7. 10/4 and 12/6 step backward or forward
               // through three texts, wrapping over 0 to 2; each step resets paging and re-wraps
               // the text at cjkCharWidth * 10. 11/2 and 13/8 page within the text, bounded to 0 to
               // maxPage.
               if (consumeKeyAndReset(18)) {
                  this.firstFrame = true;
                  keyPressed = false;
                  setState((byte)7);
               } else if (!consumeKeyAndReset(10) && !consumeKeyAndReset(4)) {
                  if (!consumeKeyAndReset(12) && !consumeKeyAndReset(6)) {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        if (this.pageIndex > 0) {
                           --this.pageIndex;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     if (this.pageIndex < this.maxPage) {
                        ++this.pageIndex;
                     }
                  } else {
                     this.maxPage = 0;
                     this.pageIndex = 0;
                     ++this.hoverIndex;
                     if (this.hoverIndex > 2) {
                        this.hoverIndex = 0;
                     }

                     this.wrappedLines = Cursor.wrapText(this.helpTexts[this.hoverIndex], cjkCharWidth * 10, 0);
                  }
               } else {
                  this.maxPage = 0;
                  this.pageIndex = 0;
                  --this.hoverIndex;
                  if (this.hoverIndex < 0) {
                     this.hoverIndex = 2;
                  }

                  this.wrappedLines = Cursor.wrapText(this.helpTexts[this.hoverIndex], cjkCharWidth * 10, 0);
               }

               clearKeys();
               break;
            }

            // options screen
            if (confirmPending && aboutOpen) {
               // Options screen. Confirm copies savedActive and exitRequested into the live
               // settings and saves them; key 18 leaves without copying. 10/12/4/6 flip the
               // hovered setting, and 11/2 and 13/8 cycle hoverIndex over 0 to 1.
               if (consumeKeyAndReset(17) || isConfirmPressed()) {
                  this.musicOn2 = this.savedActive;
                  musicOn = this.exitRequested;
                  this.firstFrame = true;
                  confirmPending = false;
                  this.saveOptions();
                  setState((byte)7);
                  clearKeys();
               }

               if (!consumeKeyAndReset(10) && !consumeKeyAndReset(12) && !consumeKeyAndReset(4) && !consumeKeyAndReset(6)) {
                  if (consumeKeyAndReset(18)) {
                     this.firstFrame = true;
                     confirmPending = false;
                     setState((byte)7);
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.hoverIndex;
                        if (this.hoverIndex < 0) {
                           this.hoverIndex = 1;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.hoverIndex;
                     if (this.hoverIndex > 1) {
                        this.hoverIndex = 0;
                     }
                  }

                  clearKeys();
                  break;
               }

               // hoverIndex 0 flips the saved-active copy and 1 the music copy. Any other value,
               // such as 2 left over from the help pages, flips nothing.
               switch(this.hoverIndex) {
               case 0:
                  this.savedActive = !this.savedActive;
                  break;
               case 1:
                  this.exitRequested = !this.exitRequested;
                  break;
               default:
                  break;
               }

               clearKeys();
               break;
            }

            // pause menu
            if (aboutOpen) {
               // exitPending takes precedence over any key. The counter is cleared before moving
               // to state 19.
               if (this.exitPending) {
                  lastEnemyIndex = 0;
                  setState((byte)19);
                  break;
               }

               // 17 or confirm acts on menuIndex2. Key 18 first sets menuIndex2 to 0, so back
               // behaves like choosing entry 0. Up and down wrap over 0 to 3.
               if (!consumeKeyAndReset(17) && !isConfirmPressed()) {
                  if (consumeKeyAndReset(18)) {
                     this.menuIndex2 = 0;
                     this.updateMenuState();
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.menuIndex2;
                        if (this.menuIndex2 < 0) {
                           this.menuIndex2 = 3;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.menuIndex2;
                     if (this.menuIndex2 > 3) {
                        this.menuIndex2 = 0;
                     }
                  }
               } else {
                  this.updateMenuState();
               }

               clearKeys();
               break;
            }

            if (loadRequested) {
               // The pause key is checked first; when it opens the menu, commandList is not
               // updated that frame.
               if (!aboutOpen && consumeKeyAndReset(17)) {
                  SoundManager.stopAll();
                  this.firstFrame = true;
                  aboutOpen = true;
                  this.menuIndex2 = 0;
                  break;
               }

               this.commandList.update();
               break;
            }

            if (activeMenuItem != 0) {
               // The pause menu cannot open during the listed transition items or while either
               // battle flag is set. The key test comes last, so the key is read only when every
               // other condition allows the menu. Settings are copied into savedActive and
               // exitRequested so the options screen edits copies.
               if (!aboutOpen && activeMenuItem != 6 && activeMenuItem != 8 && activeMenuItem != 9 && activeMenuItem != 2 && activeMenuItem != 11 && activeMenuItem != 21 && activeMenuItem != 31 && activeMenuItem != 42 && !BattleController.paused2 && !BattleController.drawingEnabled && consumeKeyAndReset(17)) {
                  this.savedActive = this.musicOn2;
                  this.exitRequested = musicOn;
                  SoundManager.stopAll();
                  this.firstFrame = true;
                  aboutOpen = true;
                  this.menuIndex2 = 0;
                  break;
               }

               switch(activeMenuItem) {
               case 4:
                  if (paused) {
                     this.level.advanceText();
                     break;
                  }

                  // Player units update before enemy units, then the controller. While paused,
                  // only the text advances.
                  for(int i = 0; i < BattleController.playerUnits.size(); ++i) {
                     ((MapSprite)BattleController.playerUnits.elementAt(i)).onUpdate();
                  }

                  for(int i = 0; i < BattleController.enemyUnits.size(); ++i) {
                     ((MapSprite)BattleController.enemyUnits.elementAt(i)).onUpdate();
                  }

                  BattleController.getInstance().update();
                  break;
               case 5:
                  // Track 4 starts only on the first frame. The battle finishes on the 21st frame,
                  // about 1.7 s at 80 ms a frame.
                  if (lastEnemyIndex == 0) {
                     SoundManager.playTrack(4, 1);
                  }

                  if (++lastEnemyIndex > 20) {
                     BattleController.getInstance();
                     BattleController.finishBattle();
                     lastEnemyIndex = 0;
                     activeMenuItem = 6;
                  }

                  clearKeys();
                  break;
               case 6:
                  ++lastEnemyIndex;
                  break;
               case 11: {
                  // The count is read after startLevel, so the loop covers the actor list as it
                  // stands after the restart.
                  this.startLevel();
                  int count = ActorRegistry.getInstance().actors.size();

                  for(int i = 0; i < count; ++i) {
                     MapSprite sprite;
                     // Sprites matching one of three stored (roleId, spriteType) pairs are marked
                     // defeated and hidden: itemIndex/slot1Kind, endX/endY and equipIndex/optionIndex.
                     // After that, fixed chapter and chapterId pairs set up particular sprites. Null
                     // entries are skipped.
                     if ((sprite = (MapSprite)ActorRegistry.getInstance().actors.elementAt(i)) != null && sprite.getRoleId() == this.itemIndex && sprite.getSpriteType() == this.slot1Kind) {
                        sprite.defeated = true;
                        sprite.setVisible(false);
                     }

                     if (sprite != null && sprite.getRoleId() == this.endX && sprite.getSpriteType() == this.endY) {
                        sprite.defeated = true;
                        sprite.setVisible(false);
                     }

                     if (sprite != null && sprite.getRoleId() == this.equipIndex && sprite.getSpriteType() == this.optionIndex) {
                        sprite.defeated = true;
                        sprite.setVisible(false);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1005 && sprite.getRoleId() == 2 && chapter == 0 && chapterId == 309) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)2);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 8 && chapter == 8 && chapterId == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(31, 4);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 9 && chapter == 8 && chapterId == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(33, 4);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 10) {
                        if (chapter == 8 && chapterId == 1003) {
                           sprite.setVisible(true);
                           sprite.setTileAndRefresh(34, 5);
                           sprite.setFacing((byte)3);
                           sprite.setMode(0);
                        } else if (chapter == 9 && chapterId == 1103) {
                           sprite.setVisible(true);
                           sprite.setMode(0);
                        }
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 11 && chapter == 8 && chapterId == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(34, 7);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1010 && sprite.getRoleId() == 11 && chapter == 9 && chapterId == 1103) {
                        sprite.setVisible(true);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1005 && sprite.getRoleId() <= 3 && chapter == 14 && chapterId == 1501) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1011 && sprite.getRoleId() == 4 && chapter == 14 && chapterId == 1503) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(20, 14);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1012 && sprite.getRoleId() == 9 && chapter == 26 && chapterId == 2403) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1013 && sprite.getRoleId() == 2 && chapter == 29 && chapterId == 2503) {
                        sprite.setVisible(true);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1009 && sprite.getRoleId() <= 1 && chapter == 29 && chapterId == 2503) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1015 && sprite.getRoleId() == 5 && chapter == 44) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }
                  }

                  GameMap.getInstance();
                  GameMap.clearEffects();
                  activeMenuItem = 0;
                  lastEnemyIndex = 0;
                  clearKeys();
                  System.gc();
                  resumeMusic();
                  break;
               }
               case 20:
                  if (lastEnemyIndex == 0) {
                     SoundManager.stopAll();
                  }

                  // lastEnemyIndex counts frames for the teardown. Frame 0 stops sound, 12
                  // finishes the battle, 16 resets tiles and 20 releases actors, each followed by
                  // gc so the freeing is spread over several frames. Wrapping from 100 back to 30
                  // keeps the counter above 25 and past every teardown step, so none of them
                  // repeats while waiting for confirm.
                  if (++lastEnemyIndex >= 100) {
                     lastEnemyIndex = 30;
                  }

                  if (lastEnemyIndex == 12) {
                     BattleController.getInstance();
                     BattleController.finishBattle();
                     System.gc();
                  }

                  if (lastEnemyIndex == 16) {
                     GameMap.getInstance().resetTiles();
                     System.gc();
                  }

                  if (lastEnemyIndex == 20) {
                     ActorRegistry.getInstance().releaseAll();
                     System.gc();
                  }

                  if (lastEnemyIndex > 25 && isConfirmPressed()) {
                     aboutOpen = false;
                     gameRunning = false;
                     BattleController.paused = false;
                     // Menu images are reloaded before returning to state 6.
                     Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
                     Cursor.bgImage2 = SoundManager.loadImage("/Prodata/menu2.gxz");
                     System.gc();
                     activeMenuItem = 0;
                     lastEnemyIndex = 0;
                     setState((byte)6);
                     clearKeys();
                  }
                  break;
               case 30:
                  // Sound stops here, and the battle finish and level restart in case 31 run on
                  // the next frame.
                  SoundManager.stopAll();
                  activeMenuItem = 31;
                  lastEnemyIndex = 0;
                  break;
               case 31: {
                  BattleController.getInstance();
                  BattleController.finishBattle();
                  this.startLevel();
                  int count = ActorRegistry.getInstance().actors.size();

                  for(int i = 0; i < count; ++i) {
                     MapSprite sprite;
                     // The cast to ChaseEnemy is made only when the stored type is within 1000 to
                     // 1009; other types are left alone.
                     if ((sprite = (MapSprite)ActorRegistry.getInstance().actors.elementAt(i)) != null && sprite.getRoleId() == this.itemIndex && sprite.getSpriteType() == this.slot1Kind && this.slot1Kind >= 1000 && this.slot1Kind <= 1009) {
                        ((ChaseEnemy)sprite).graceTicks = 30;
                     }

                     if (sprite != null && sprite.getRoleId() == this.endX && sprite.getSpriteType() == this.endY && this.endY >= 1000 && this.endY <= 1009) {
                        ((ChaseEnemy)sprite).graceTicks = 30;
                     }

                     if (sprite != null && sprite.getRoleId() == this.equipIndex && sprite.getSpriteType() == this.optionIndex && this.optionIndex >= 1000 && this.optionIndex <= 1009) {
                        ((ChaseEnemy)sprite).graceTicks = 30;
                     }

                     if (sprite != null && sprite.getSpriteType() == 1015 && sprite.getRoleId() == 5 && chapter == 44) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }
                  }

                  GameMap.getInstance();
                  GameMap.clearEffects();
                  System.gc();
                  activeMenuItem = 0;
                  lastEnemyIndex = 0;
                  clearKeys();
                  resumeMusic();
                  break;
               }
               case 100:
                  // The battle starts after 17 frames, about 1.4 s.
                  if (++lastEnemyIndex > 16) {
                     activeMenuItem = 4;
                     lastEnemyIndex = 0;
                  }
                  break;
               default:
                  break;
               }
               break;
            }

            // final chapter: bar-filling sequence
            if (chapter == 29 && chapterId >= 2519) {
               if (!aboutOpen && consumeKeyAndReset(17)) {
                  this.firstFrame = true;
                  aboutOpen = true;
                  this.menuIndex2 = 0;
                  break;
               }

               // Steps that end with "break stateSwitch" skip the normal subState update below.
               // The waiting steps -2, 2, 5, 8 and 11 end with a plain break, as do step 12 and
               // unknown steps, so the script and actors keep updating while those steps wait for
               // chapterId to change.
               switch(this.levelStep) {
               // Failure path: step -1 waits for animPhase 2, then sets chapterId 2520. Step -2
               // waits for chapterId 2521, then leaves for state 19.
               case -2:
                  if (chapterId == 2521) {
                     lastEnemyIndex = 0;
                     setState((byte)19);
                     clearKeys();
                     break stateSwitch;
                  }
                  break;
               case -1:
                  if (animPhase == 2) {
                     chapterId = 2520;
                     this.levelStep = -2;
                  }
                  break stateSwitch;
               case 0:
                  this.barIndex = 0;
                  // Worked numbers: the drain is 5 per two 80 ms frames, about 31 units a second,
                  // so holding level needs about 6 presses a second. At most one press counts per
                  // frame, so the best net gain is about 31 a second and a 50-unit stage takes at
                  // least 1.6 s.
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (encounterSteps % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= 0) {
                     this.levelStep = -1;
                     this.barLimits[this.barIndex] = 0;
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  // The fill is clamped to the target, so stage i ends with barLimits[i] equal to
                  // barLimits[i+1]. The reset at the following wait step undoes this.
                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.overlayImage = SoundManager.loadImage("/Prodata/last1.gxz");
                     this.levelStep = 1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 1:
                  if (animPhase == 5) {
                     chapterId = 2522;
                     this.levelStep = 2;
                  }
                  break stateSwitch;
               case 2:
                  if (chapterId == 2523) {
                     this.levelStep = 13;
                     animPhase = 8;
                     GameMap.getInstance().fadeStep = 0;
                     // Restore the limits the last stage overwrote, so the next stage gets its own
                     // start, floor and target again.
                     this.barLimits[0] = 40;
                     this.barLimits[1] = 90;
                     this.barLimits[2] = 140;
                     this.barLimits[3] = 190;
                     this.barLimits[4] = 240;
                     break stateSwitch;
                  }
                  break;
               case 3:
                  this.barIndex = 1;
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (encounterSteps % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.levelStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.levelStep = 4;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 4:
                  if (animPhase == 5) {
                     chapterId = 2524;
                     this.levelStep = 5;
                  }
                  break stateSwitch;
               case 5:
                  if (chapterId == 2525) {
                     this.levelStep = 14;
                     animPhase = 8;
                     GameMap.getInstance().fadeStep = 0;
                     this.barLimits[0] = 40;
                     this.barLimits[1] = 90;
                     this.barLimits[2] = 140;
                     this.barLimits[3] = 190;
                     this.barLimits[4] = 240;
                     break stateSwitch;
                  }
                  break;
               case 6:
                  this.barIndex = 2;
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (encounterSteps % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.levelStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.overlayImage = SoundManager.loadImage("/Prodata/last2.gxz");
                     this.levelStep = 7;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 7:
                  if (animPhase == 5) {
                     chapterId = 2526;
                     this.levelStep = 8;
                  }
                  break stateSwitch;
               case 8:
                  if (chapterId == 2527) {
                     this.levelStep = 15;
                     animPhase = 8;
                     GameMap.getInstance().fadeStep = 0;
                     this.barLimits[0] = 40;
                     this.barLimits[1] = 90;
                     this.barLimits[2] = 140;
                     this.barLimits[3] = 190;
                     this.barLimits[4] = 240;
                     break stateSwitch;
                  }
                  break;
               case 9:
                  this.barIndex = 3;
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (encounterSteps % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.levelStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  // The last stage switches animPhase to 6 and then waits for 7, where the earlier
                  // stages use 3 and 5.
                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.levelStep = 10;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 6;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 10:
                  if (animPhase == 7) {
                     chapterId = 2528;
                     this.levelStep = 11;
                  }
                  break stateSwitch;
               case 11:
                  // Drop the finale image and start creditsScrollY just below the screen (screenHeight +
                  // 5) before moving to state 14.
                  if (chapterId == 2529) {
                     this.levelStep = 12;
                     this.overlayImage = null;
                     this.creditsScrollY = (short)(screenHeight + 5);
                     lastEnemyIndex = 0;
                     setState((byte)14);
                     break stateSwitch;
                  }
                  break;
               case 13:
                  if (animPhase == 0) {
                     this.levelStep = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 14:
                  if (animPhase == 0) {
                     this.levelStep = 6;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 15:
                  if (animPhase == 0) {
                     this.levelStep = 9;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               default:
                  break;
               }
            }

            switch(subState) {
            case 0:
            case 4:
               if (!aboutOpen && !inputLocked && consumeKeyAndReset(17)) {
                  this.savedActive = this.musicOn2;
                  this.exitRequested = musicOn;
                  SoundManager.stopAll();
                  this.firstFrame = true;
                  aboutOpen = true;
                  this.menuIndex2 = 0;
                  break;
               }

               // Nothing in this block runs while cooldown is above 0, and this loop never
               // decrements it.
               if (cooldown <= 0) {
                  if (Cursor.cursorState != 1 && Cursor.cursorState != 2) {
                     // currentChapter runs screen fades. 1 starts animPhase 6 with fadeStep at the
                     // last colour; 2 waits for animPhase 4 and then clears. 3 starts animPhase 7
                     // from step 0; 4 waits until fadeStep reaches fadeOutColors.length and then
                     // switches to state 9.
                     switch(currentChapter) {
                     case 1:
                        animPhase = 6;
                        GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
                        currentChapter = 2;
                        break;
                     case 2:
                        if (animPhase == 4) {
                           GameMap.getInstance().fadeStep = 0;
                           animPhase = 0;
                           currentChapter = 0;
                        }
                        break;
                     case 3:
                        animPhase = 7;
                        GameMap.getInstance().fadeStep = 0;
                        currentChapter = 4;
                        break;
                     case 4:
                        if (GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
                           GameMap.getInstance().fadeStep = 0;
                           animPhase = 0;
                           currentChapter = 0;
                           setState((byte)9);
                        }
                        break;
                     default:
                        // The first flag that is true wins, so only one of these updates runs per
                        // frame.
                        if (inputLocked) {
                           this.level.update2();
                        } else if (paused) {
                           this.level.advanceText();
                        } else if (bossMode) {
                           this.level.updateSequence();
                        } else if (detailsOpen) {
                           this.level.update();
                        } else if (cardSelecting) {
                           switch(cardPhase) {
                           case 1:
                              if (lastEnemyIndex == 0) {
                                 // Runs only on the first frame of phase 1, walking the table
                                 // backwards. Rows with -1 in column 0 are skipped. Codes 0 to 3
                                 // pick which of four singletons has its hp and mp refilled to
                                 // their maximum; other codes do nothing.
                                 for(int i = actionTable.length - 1; i >= 0; --i) {
                                    if (actionTable[i][0] != -1) {
                                       switch(actionTable[i][0]) {
                                       case 0:
                                          Player2.getInstance().setHp(Player2.getInstance().getMaxHp());
                                          Player2.getInstance().setMp(Player2.getInstance().getMaxMp());
                                          break;
                                       case 1:
                                          SkillSprite.getInstance().setHp(SkillSprite.getInstance().getMaxHp());
                                          SkillSprite.getInstance().setMp(SkillSprite.getInstance().getMaxMp());
                                          break;
                                       case 2:
                                          PlayerSkills.getInstance().setHp(PlayerSkills.getInstance().getMaxHp());
                                          PlayerSkills.getInstance().setMp(PlayerSkills.getInstance().getMaxMp());
                                          break;
                                       case 3:
                                          HeroSprite.getInstance().setHp(HeroSprite.getInstance().getMaxHp());
                                          HeroSprite.getInstance().setMp(HeroSprite.getInstance().getMaxMp());
                                          break;
                                       default:
                                          break;
                                       }
                                    }
                                 }
                              }

                              // Phase 1 lasts two frames, then moves to phase 2 with an idle timer
                              // of 1.
                              if (++lastEnemyIndex >= 2) {
                                 lastEnemyIndex = 0;
                                 cardPhase = 2;
                                 this.setIdleTimer(1);
                                 clearKeys();
                              }
                              break;
                           default:
                              break;
                           }
                        } else {
                           // advance the script once every listed action is done
                           if (StoryScript.getInstance().getState() >= 5 && StoryScript.getInstance().getState() <= 7) {
                              boolean allDone = true;

                              for(int i = 0; i < actionTable.length && actionTable[i][0] != -1; ++i) {
                                 if (actionTable[i][1] == 0) {
                                    allDone = false;
                                    break;
                                 }
                              }

                              if (allDone) {
                                 for(int i = 0; i < actionTable.length && actionTable[i][0] != -1; ++i) {
                                    actionTable[i][1] = 0;
                                 }

                                 switch(StoryScript.getInstance().getState()) {
                                 case 5:
                                    StoryScript.getInstance().setState((byte)8);
                                    break;
                                 case 6:
                                    StoryScript.getInstance().setState((byte)9);
                                    break;
                                 case 7:
                                    StoryScript.getInstance().setState((byte)10);
                                    break;
                                 default:
                                    break;
                                 }
                              }
                           } else if (StoryScript.getInstance().getState() == 23 || StoryScript.getInstance().getState() == 31) {
                              boolean allDone = true;

                              // The check starts at row 1, so row 0's flag is not required for
                              // states 23 and 31, though it is still cleared below. A -1 in row 0
                              // does not end this check.
                              for(int i = 1; i < actionTable.length && actionTable[i][0] != -1; ++i) {
                                 if (actionTable[i][1] == 0) {
                                    allDone = false;
                                    break;
                                 }
                              }

                              if (allDone) {
                                 for(int i = 0; i < actionTable.length && actionTable[i][0] != -1; ++i) {
                                    actionTable[i][1] = 0;
                                 }

                                 if (StoryScript.getInstance().getState() == 23) {
                                    StoryScript.getInstance().setState((byte)21);
                                 } else if (StoryScript.getInstance().getState() == 31) {
                                    StoryScript.getInstance().setState((byte)0);
                                    StoryScript.getInstance().applyOutcome(false);
                                 }
                              }
                           }

                           // Key 18, when input is allowed, opens the command menu. It resets the
                           // selection, moves to subState 4 and sets inputLocked, so on later
                           // frames the update2 branch runs and the pause key is ignored.
                           if (consumeKeyAndReset(18) && isInputAllowed()) {
                              this.level.resetSelection();
                              this.level.resetHighlight();
                              this.level.resetScroll();
                              subState = 4;
                              Cursor.setMode((byte)0);
                              inputLocked = true;
                           }

                           ActorRegistry.getInstance().updateAll();
                           // updateThings is static; thingManager only decides whether it is called.
                           if (this.thingManager != null) {
                              ThingManager.updateThings();
                           }

                           StoryScript.getInstance().update();
                           openStageScene();
                           // state is read after the script update, so a switch to 9 made this
                           // frame stops the music at once. Otherwise the chapter 44 or chapter 1
                           // track is requested every frame with -1.
                           if (state == 9) {
                              SoundManager.stopAll();
                           } else if (chapter == 44) {
                              SoundManager.playTrack(1, -1);
                           } else if (chapter == 1) {
                              SoundManager.playTrack(2, -1);
                           }
                        }
                        break;
                     }
                  } else {
                     Cursor.toggleFade();
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 14:
            // help pages
            if (keyPressed && creditsDone) {
               // In state 14, back only closes the help pages; the state is unchanged.
               if (consumeKeyAndReset(18)) {
                  keyPressed = false;
               } else if (!consumeKeyAndReset(10) && !consumeKeyAndReset(4)) {
                  if (!consumeKeyAndReset(12) && !consumeKeyAndReset(6)) {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        if (this.pageIndex > 0) {
                           --this.pageIndex;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     if (this.pageIndex < this.maxPage) {
                        ++this.pageIndex;
                     }
                  } else {
                     this.maxPage = 0;
                     this.pageIndex = 0;
                     ++this.hoverIndex;
                     if (this.hoverIndex > 2) {
                        this.hoverIndex = 0;
                     }

                     this.wrappedLines = Cursor.wrapText(this.helpTexts[this.hoverIndex], cjkCharWidth * 10, 0);
                  }
               } else {
                  this.maxPage = 0;
                  this.pageIndex = 0;
                  --this.hoverIndex;
                  if (this.hoverIndex < 0) {
                     this.hoverIndex = 2;
                  }

                  this.wrappedLines = Cursor.wrapText(this.helpTexts[this.hoverIndex], cjkCharWidth * 10, 0);
               }

               clearKeys();
               break;
            }

            // options screen
            if (confirmPending && creditsDone) {
               if (consumeKeyAndReset(17) || isConfirmPressed()) {
                  this.musicOn2 = this.savedActive;
                  musicOn = this.exitRequested;
                  this.firstFrame = true;
                  confirmPending = false;
                  this.saveOptions();
                  clearKeys();
               }

               if (!consumeKeyAndReset(10) && !consumeKeyAndReset(12) && !consumeKeyAndReset(4) && !consumeKeyAndReset(6)) {
                  if (consumeKeyAndReset(18)) {
                     confirmPending = false;
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.hoverIndex;
                        if (this.hoverIndex < 0) {
                           this.hoverIndex = 1;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.hoverIndex;
                     if (this.hoverIndex > 1) {
                        this.hoverIndex = 0;
                     }
                  }

                  clearKeys();
                  break;
               }

               switch(this.hoverIndex) {
               case 0:
                  this.savedActive = !this.savedActive;
                  break;
               case 1:
                  this.exitRequested = !this.exitRequested;
                  break;
               default:
                  break;
               }

               clearKeys();
               break;
            }

            if (creditsDone) {
               if (this.exitPending) {
                  lastEnemyIndex = 0;
                  setState((byte)19);
                  break;
               }

               if (!consumeKeyAndReset(17) && !isConfirmPressed()) {
                  if (consumeKeyAndReset(18)) {
                     this.menuIndex2 = 0;
                     this.updateMenuState();
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.menuIndex2;
                        // Here the menu index is clamped to 0 to 3 instead of wrapping as it does
                        // in state 7.
                        if (this.menuIndex2 < 0) {
                           this.menuIndex2 = 0;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.menuIndex2;
                     if (this.menuIndex2 > 3) {
                        this.menuIndex2 = 3;
                     }
                  }
               } else {
                  this.updateMenuState();
               }

               clearKeys();
            }
            break;
         default:
            break;
         }

         // serviceRepaints blocks until paint returns, so the frame time measured below includes
         // drawing.
         repaint();
         serviceRepaints();
         // keep each frame at about 80 ms
         this.frameTime = System.currentTimeMillis() - startTime;

         // Sleep only for what is left of 80 ms, about 12.5 frames a second. A frame over budget
         // gets no sleep, so the game slows down rather than skipping frames. An interrupt is
         // swallowed; only clearing gameThread ends the loop.
         try {
            if (this.frameTime < 80L) {
               Thread.sleep(80L - this.frameTime);
            }
         } catch (Exception e) {
         }
      }

   }

	/**
	 * Saves musicOn2 and musicOn, stops sound in the playing states, then drops all keys so
	 * nothing stays held across the interruption.
	 */
	protected final void hideNotify() {
		savedActive = musicOn2;
		exitRequested = musicOn;
		switch (state) {
		case 6:
		case 10:
		case 11:
		case 12:
		case 17:
			SoundManager.stopAll();
			break;
		case 7:
			firstFrame = true;
			SoundManager.stopAll();
			// aboutOpen is set only when no other overlay flag or listed menu item is already
			// active.
			if (!aboutOpen && !inputLocked && activeMenuItem != 6 && activeMenuItem != 8
					&& activeMenuItem != 9 && activeMenuItem != 2 && activeMenuItem != 11 && activeMenuItem != 21
					&& activeMenuItem != 31 && activeMenuItem != 42 && !BattleController.paused2
					&& !BattleController.drawingEnabled) {
				aboutOpen = true;
				menuIndex2 = 0;
			}
			break;
		case 14:
			// Setting creditsDone freezes the credits scroll until it is cleared.
			if (!creditsDone) {
				creditsDone = true;
				menuIndex2 = 0;
			}
			break;
		}

		clearKeys();
		stopThread();
		return;
	}

	/**
	 * Starts a new thread only if stopThread left gameThread null.
	 */
	protected final void showNotify() {
		startThread();
		switch (state) {
		case 7:
			firstFrame = true;
			if (!aboutOpen)
				resumeMusic();
			break;
		case 10:
		case 11:
		case 12:
		case 17:
			// Music resumes here only when no about overlay is open; state 6 always resumes it.
			if (!aboutOpen)
				SoundManager.playTrack(0, -1);
			break;
		case 6:
			SoundManager.playTrack(0, -1);
			break;
		}
		clearKeys();
		return;
	}

	protected final void keyPressed(int keyCode) {
		// Code -10 is ignored for both press and release.
		if (keyCode != -10) {
			switch (keyCode) {
			case 48:
				keyBits |= 1;
				break;
			case 49:
				keyBits |= 2;
				break;
			case 50:
				keyBits |= 4;
				break;
			case 51:
				keyBits |= 8;
				break;
			case 52:
				keyBits |= 16;
				break;
			case 53:
				keyBits |= 32;
				break;
			case 54:
				keyBits |= 64;
				break;
			case 55:
				keyBits |= 128;
				break;
			case 56:
				keyBits |= 256;
				break;
			case 57:
				keyBits |= 512;
				break;
			case 35:
				keyBits |= 65536;
				break;
			case 42:
				keyBits |= 32768;
				break;
			case -8:
				keyBits |= 1048576;
				break;
			case -7:
				keyBits |= 262144;
				break;
			case -6:
				keyBits |= 131072;
				break;
			}
			// soft keys and the numeric direction keys are not mapped to game actions
			if (keyCode != -6 && keyCode != -7 && keyCode != 50 && keyCode != 52 && keyCode != 54
					&& keyCode != 56 && keyCode != 53) {
				switch (getGameAction(keyCode)) {
				case 1:
					keyBits |= 2048;
					break;
				case 2:
					keyBits |= 1024;
					break;
				case 5:
					keyBits |= 4096;
					break;
				case 6:
					keyBits |= 8192;
					break;
				case 8:
					keyBits |= 16384;
					break;
				}
			}
			// Pending bits are replaced by the whole held set on each press, so keys still held
			// from earlier become pending again.
			counter = keyBits;
		}
		return;
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode != -10) {
			switch (keyCode) {
			case 48:
				keyBits &= -2;
				break;
			case 49:
				keyBits &= -3;
				break;
			case 50:
				keyBits &= -5;
				break;
			case 51:
				keyBits &= -9;
				break;
			case 52:
				keyBits &= -17;
				break;
			case 53:
				keyBits &= -33;
				break;
			case 54:
				keyBits &= -65;
				break;
			case 55:
				keyBits &= -129;
				break;
			case 56:
				keyBits &= -257;
				break;
			case 57:
				keyBits &= -513;
				break;
			case 35:
				keyBits &= -65537;
				break;
			case 42:
				keyBits &= -32769;
				break;
			case -8:
				keyBits &= -1048577;
				break;
			case -7:
				keyBits &= -262145;
				break;
			case -6:
				keyBits &= -131073;
				break;
			}
			// Unlike keyPressed, game-action bits are cleared for every key, including the numeric
			// direction keys and soft keys.
			switch (getGameAction(keyCode)) {
			case 1:
				keyBits &= -2049;
				break;
			case 2:
				keyBits &= -1025;
				break;
			case 5:
				keyBits &= -4097;
				break;
			case 6:
				keyBits &= -8193;
				break;
			case 8:
				keyBits &= -16385;
				break;
			}
		}
		return;
	}

	public final void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		return;
	}

	/**
	 * Only clears the reference; startThread relies on null to create a fresh thread.
	 */
	public final synchronized void stopThread() {
		gameThread = null;
		return;
	}

	/**
	 * The clip is reset first so the fill covers the whole screen, whatever clip was left set.
	 */
	private static void clearScreen(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		return;
	}

	/**
	 * state is set before the side effects, so code they reach sees the new value.
	 */
	public static void setState(final byte newState) {
		state = newState;
		switch (newState) {
		case 6:
			// The cover image is loaded once and kept; entering state 7 releases the reference.
			if (Cursor.bgImage == null)
				Cursor.bgImage = SoundManager.loadImage("/Prodata/cover.gxz");
			SoundManager.playTrack(0, -1);
			break;
		case 7:
			Cursor.bgImage = null;
			if (!aboutOpen)
				resumeMusic();
			break;
		case 9:
			SoundManager.randomPositive();
			break;
		case 19:
			SoundManager.randomPositive();
			break;
		}
		return;
	}

	public static byte getState() {
		return state;
	}

	public static void setSubState(final byte subState_) {
		subState = subState_;
		return;
	}

	private void quit() {
		// The thread reference is dropped before the MIDlet is destroyed.
		stopThread();
		midlet.notifyDestroyed();
		return;
	}

	public static void clearKeys() {
		counter = 0;
		keyBits = 0;
		return;
	}

	/**
	 * Returns true once per press via the pending bit, then keeps returning true every poll while
	 * the key is still held.
	 */
	public static boolean consumeKey(final int keyId) {
		if ((counter >>> keyId & 0x1) == 1) {
			// Shift binds tighter than XOR, so this clears only bit keyId; for keyId 14 it clears
			// 16384.
			counter &= 1 << keyId ^ 0xFFFFFFFF;
			return true;
		}

		if ((keyBits >>> keyId & 0x1) == 1)
			return true;
		return false;
	}

	/**
	 * Like consumeKey, but a hit also drops every pending and held key, so one press can't trigger
	 * two actions.
	 */
	public static boolean consumeKeyAndReset(final int keyId) {
		if ((counter >>> keyId & 0x1) == 1) {
			counter &= 1 << keyId ^ 0xFFFFFFFF;
			clearKeys();
			return true;
		}

		if ((keyBits >>> keyId & 0x1) == 1) {
			clearKeys();
			return true;
		}

		return false;
	}

	/**
	 * True and clears all keys if anything is pending or held.
	 */
	private static boolean consumeAnyKey() {
		if (counter == 0 && keyBits == 0)
			return false;

		clearKeys();
		return true;
	}

	public static boolean isConfirmPressed() {
		// Bit 14 is the FIRE game action (16384) and bit 5 is numeric key 5 (32).
		if (consumeKeyAndReset(14) || consumeKeyAndReset(5))
			return true;

		return false;
	}

	private void paintStage(final Graphics g) {
		// Special sequence: the circle is centred at (53,121) with radius barLimits[barIndex];
		// index 0 gives an 80x80 box at (13,81).
		if (chapter == 29 && chapterId >= 2517) {
			clearScreen(g);
			// The circle is drawn in this part only on levelStep 0, 3, 6 and 9.
			if (levelStep == 0 || levelStep == 3 || levelStep == 6 || levelStep == 9) {
				g.setColor(16777215);
				g.fillArc(53 - barLimits[barIndex], 121 - barLimits[barIndex],
						barLimits[barIndex] << 1, barLimits[barIndex] << 1, 0,
						360);
			}

			switch (animPhase) {
			case 0: {
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						sprite.chooseIdlePose();
						if (sprite.getSpriteType() == 3)
							HeroSprite.getInstance().chooseCastPose();
						sprite.paint(g);
					}
				}
				break;
			}
			case 1: {
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						sprite.chooseIdlePose();
						if (sprite.getSpriteType() == 3)
							HeroSprite.getInstance().chooseCastPose();
						sprite.paint(g);
					}
				}

				if (!aboutOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
					animPhase = 2;
				}
				break;
			}
			case 8: {
				if (overlayImage != null)
					g.drawImage(overlayImage, 0, 100, 0);

				if (!aboutOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
					animPhase = 0;
				}
				break;
			}
			case 3: {
				g.setColor(16777215);
				g.fillArc(53 - barLimits[barIndex], 121 - barLimits[barIndex],
						barLimits[barIndex] << 1,
						barLimits[barIndex] << 1, 0, 360);
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						sprite.chooseIdlePose();
						if (sprite.getSpriteType() == 3)
							HeroSprite.getInstance().chooseCastPose();
						sprite.paint(g);
					}
				}

				if (!aboutOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
					animPhase = 4;
				}
				break;
			}
			case 4: {
				if (overlayImage != null)
					g.drawImage(overlayImage, 0, 100, 0);

				if (!aboutOpen
						&& --GameMap.getInstance().fadeStep < 0) {
					GameMap.getInstance().fadeStep = 0;
					animPhase = 5;
				}
				break;
			}
			case 5: {
				if (overlayImage != null) {
					g.drawImage(overlayImage, 0, 100, 0);
				}
				break;
			}
			case 6: {
				g.setColor(16777215);
				g.fillArc(53 - barLimits[barIndex], 121 - barLimits[barIndex],
						barLimits[barIndex] << 1,
						barLimits[barIndex] << 1, 0, 360);
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						sprite.chooseIdlePose();
						if (sprite.getSpriteType() == 3)
							HeroSprite.getInstance().chooseCastPose();
						sprite.paint(g);
					}
				}

				if (!aboutOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeInColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeInColors.length - 1;
					animPhase = 7;
				}
				break;
			}
			case 7: {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
			}
			case 2: {
				break;
			}
			default:
				break;
			}
		} else {
			GameMap.getInstance().render(g);
		}
		return;
	}

	private void paintCredits(final Graphics g) {
		clearScreen(g);
		final String[] array = new String[] { "\u6e38\u620f\u8bbe\u8ba1", "Wanderer", "",
				"\u7a0b\u5e8f\u8bbe\u8ba1", "Pebble",
				"Lantern", "", "\u5de5\u5177\u5f00\u53d1", "2.5D\u5730\u56fe\u5f15\u64ce",
				"\u4eba\u7269\u7f16\u8f91\u5668", "", "\u7f8e\u672f\u8bbe\u8ba1", "Maple",
				"Comet", "", "\u6e38\u620f\u6d4b\u8bd5",
				"\u6d4b\u8bd5A", "\u6d4b\u8bd5B", "",
				"\u97f3\u4e50\u97f3\u6548\u5236\u4f5c", "Harbor", "", "\u76d1\u5236", "Falcon", "",
				"\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406", "Orbit", "", "\u5236\u4f5c\u4eba",
				"Maple" };
		g.setColor(13021581);
		for (int i = 0; i < array.length; ++i) {
			// A line is drawn if any part of it may show: top between -lineHeight and
			// screenHeight.
			if (creditsScrollY + i * lineHeight >= -lineHeight
					&& creditsScrollY + i * lineHeight <= screenHeight) {
				// Anchor 17 is TOP|HCENTER, centring each line horizontally.
				g.drawString(array[i], screenWidth >> 1, creditsScrollY
						+ i * lineHeight, 17);
			}
		}

		// scroll up; once the last line has left the screen, go to the menu
		if (!creditsDone && (creditsScrollY -= 3) + array.length * lineHeight < 0) {
			Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
			Cursor.bgImage2 = SoundManager.loadImage("/Prodata/menu2.gxz");
			System.gc();
			creditsScrollY = 0;
			lastEnemyIndex = 0;
			setState((byte) 6);
		}
		// Keys are cleared every frame, so input cannot skip the credits.
		clearKeys();
		return;
	}

	public final void setIdleTimer(final int frames) {
		// A value of 0 sets fadeX to 30; any other value sets it to 0.
		if (frames == 0)
			fadeX = 30;
		else
			fadeX = 0;
		return;
	}

	/**
	 * Arms the loading sequence: activeMenuItem 2 selects it and the step counter restarts at 0;
	 * the arguments are used at steps 4 and 11.
	 */
	public final void startPhase(final int direction, final short itemIndex_, final short slot1Kind_, final short endX_, final short endY_, final short equipIndex_, final short optionIndex_, final int seedA_, final int seedB_, final int seedC_) {
		seedA = seedA_;
		seedB = seedB_;
		seedC = seedC_;
		activeMenuItem = 2;
		lastEnemyIndex = 0;
		resetSpin(0);
		fadeDir = (byte) direction;
		itemIndex = itemIndex_;
		endX = endX_;
		equipIndex = equipIndex_;
		slot1Kind = slot1Kind_;
		endY = endY_;
		optionIndex = optionIndex_;
		bonusActive = false;
		// All four per-slot arrays share this length of 4, so they are reset together.
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = -1;
			enemyPositions[i][0] = 0;
			enemyPositions[i][1] = 0;
			enemyPositions[i][2] = 0;
			enemyPositions[i][3] = 0;
			enemyStats[i][0] = -1;
			bonusCounts[i] = -1;
			enemyMp[i] = -1;
			enemyStats[i][1] = 0;
			enemyStats[i][2] = 0;
		}
	}

	// loads the battle one step per frame; finishes after step 15 once the animation is done
	private void updateGame(final Graphics g) {
		try {
			final boolean ready = drawRotatingPolygon(g, 0);
			switch (lastEnemyIndex) {
			case 0: {
				clearKeys();
				BattleController.getInstance().resetState();
				break;
			}
			case 2: {
				if (chapter == 44) {
					BattleController.getInstance().registerUnit(HeroActor
							.getInstance());
					BattleController.getInstance().registerUnit(
							AltSkillDb.getInstance());
				} else {
					// Slots are read from index 1 up to the first kind of -1; a kind other than
					// 1-3 leaves level 0 in flags.
					for (int i = 1; i < actionTable.length
							&& actionTable[i][0] != -1; ++i) {
						byte level = 0;
						switch (actionTable[i][0]) {
						case 1:
							level = SkillSprite.getInstance().getMode();
							break;
						case 2:
							level = PlayerSkills.getInstance().getMode();
							break;
						case 3:
							level = HeroSprite.getInstance().getMode();
							break;
						}
						this.flags[i] = level;
					}
					// Player2 fills slot 0 and is registered before the other slots.
					this.flags[0] = Player2.getInstance().getMode();
					BattleController.getInstance().registerUnit(Player2.getInstance());
					// Called for all three slots; bindSlot registers nothing for a kind of -1.
					bindSlot(1);
					bindSlot(2);
					bindSlot(3);
				}
				break;
			}
			case 4: {
				BattleController.getInstance().arrangeUnits(itemIndex, slot1Kind, endX, endY, equipIndex, optionIndex);
				break;
			}
			case 8: {
				BattleController.getInstance().computeRewards();
				break;
			}
			case 11: {
				gameRunning = true;
				BattleController.getInstance().layoutUnits();
				// The seeds are cut to short here; 70000 becomes 4464.
				BattleController.getInstance().setupBattle((short) seedA, (short) seedB, (short) seedC);
				break;
			}
			case 14: {
				SoundManager.playTrack(3, -1);
				break;
			}
			case 6: {
				BattleController.getInstance();
				BattleController.rollDrops();

				break;
			}
			case 12: {
				GameMap.getInstance();
				GameMap.clearEffects();
				GameMap.getInstance();
				// Entities are hidden only while the background is drawn, then shown again.
				GameMap.showEntities = false;
				BattleController.getInstance();
				BattleController.drawBackground();
				GameMap.getInstance();
				GameMap.showEntities = true;
				break;
			}
			case 13: {
				BattleController.paused = true;
				GameMap.getInstance();
				GameMap.resetEffects();
				System.gc();
				break;
			}
			}

			// Loading ends only when more than 15 steps have run and the animation reports ready;
			// until then the counter keeps rising past 15 and runs no further steps.
			if (++lastEnemyIndex > 15 && ready) {
				clearKeys();
				activeMenuItem = 3;
				lastEnemyIndex = (short) 0;
				resetSpin(1);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	private static void bindSlot(final int k) {
		// Kinds 1-3 choose a singleton to register; any other kind registers nothing.
		switch (actionTable[k][0]) {
		case 2:
			BattleController.getInstance().registerUnit(PlayerSkills.getInstance());
			break;
		case 1:
			BattleController.getInstance()
					.registerUnit(SkillSprite.getInstance());
			break;
		case 3:
			BattleController.getInstance()
					.registerUnit(HeroSprite.getInstance());
		}
		return;
	}

	/**
	 * Applies pending rewards: experience per row, money, items, and the fixed unlocks of a few
	 * chapters.
	 */
	public final void applyPendingMoves() {
		final GameState self = this;
		byte moveCount = 0;

		// Row layout is type, amount, level-up flag; a type below 0 marks an empty row.
		for (int i = 0; i < self.enemyStats.length; i++) {
			if (self.enemyStats[i][0] > -1) {
				if (self.enemyStats[i][2] == 1) {
					moveCount++;
					self.applyMove(self.enemyStats[i][0], self.enemyStats[i][1], true);
				} else {
					self.applyMove(self.enemyStats[i][0], self.enemyStats[i][1], false);
				}
			}
		}

		// Column 0 of each row is money; columns 1 to 3 are item ids.
		final int bonusMoney = self.enemyPositions[0][0] + self.enemyPositions[1][0]
				+ self.enemyPositions[2][0] + self.enemyPositions[3][0];

		final int totalMoney = Player2.getInstance().getMoney() + bonusMoney;

		Player2.getInstance().setMoney(totalMoney);

		for (int x = 0; x < self.enemyPositions.length; x++) {
			for (int y = 1; y < self.enemyPositions[x].length; y++) {
				DataManager.getInstance().addItem(self.enemyPositions[x][y]);
			}
		}

		// Only these three chapters grant fixed unlocks; every other chapter returns here, before
		// any marking.
		switch (chapterId) {
		case 1202:
		case 1503:
		case 2403:
			bonusActive = true;
			break;
		default:
			bonusActive = false;
			return;
		}

		switch (chapterId) {
		case 1202:
			bonusCounts[0] = 6041;
			break;
		case 1503:
			bonusCounts[0] = 6002;
			bonusCounts[1] = 6124;
			bonusCounts[2] = 6202;
			break;
		case 2403:
			bonusCounts[1] = 6111;
			break;
		default:
			break;
		}

		// 设置关卡特殊道具（道具 ID）为 1
		markCollected(0, self.bonusCounts[0]);
		// Slots left at 0 are ignored, because markCollected skips ids below 6000.
		markCollected(1, self.bonusCounts[1]);
		markCollected(2, self.bonusCounts[2]);
		markCollected(3, self.bonusCounts[3]);
	}

	/**
	 * Adds amount to one character's experience-like value, then raises the level if flag is set.
	 * Cases 1 to 3 repeat case 0 on another character.
	 */
	private void applyMove(final int type, final int amount, boolean flag) {
		switch (type) {
		// 更新玩家数据
		case 0: {
			final short level = Player2.getInstance().getLevel();

			// At the cap nothing is added, not even experience.
			if (level >= maxCount) {
				return;
			}

			final int exp = Player2.getInstance().getExp();

			// The cap is cumulativeScore(40) = 1,066,000, which fits an int.
			if (exp + amount > this.cumulativeScore(maxCount)) {
				Player2.getInstance()
						.setExp(this.cumulativeScore(maxCount));
			}

			else {
				Player2.getInstance().setExp(exp + amount);
			}

			if (flag) {
				int by = 0;

				// Counts every level whose threshold the new total reaches. Level 1 with 0 plus
				// 450 passes 100 and 400 but not 1000, so it gains 2.
				for (int nextLevel = level + 1; nextLevel < maxCount + 10
						&& (exp + amount) >= this.cumulativeScore(nextLevel); by++, ++nextLevel) {
					;
				}

				// The loop tests the uncapped total and may run to level 49, so this clamp keeps
				// the result at maxCount.
				if (by + level > maxCount) {
					by = maxCount - level;
				}

				Player2.getInstance().setLevel((short) (level + by));

				Player2.getInstance().applyLevelStats();
			}

			break;
		}
			// 更新 skillsprite 数据
		case 1: {
			final short level = SkillSprite.getInstance().getLevel();
			if (level >= maxCount) {
				return;
			}

			final int rank = SkillSprite.getInstance().getExp();

			if (rank + amount > this.cumulativeScore(maxCount)) {
				SkillSprite.getInstance()
						.setExp(this.cumulativeScore(maxCount));
			}

			else {
				SkillSprite.getInstance().setExp(rank + amount);
			}

			if (flag) {
				int by2 = 0;

				for (int nextLevel = level + 1; nextLevel < maxCount + 10
						&& (rank + amount) >= this.cumulativeScore(nextLevel); by2++, ++nextLevel) {
					;
				}

				if (by2 + level > maxCount) {
					by2 = maxCount - level;
				}

				SkillSprite.getInstance().setLevel((short) (level + by2));

				SkillSprite.getInstance().applyLevelStats();
			}

			break;
		}
			// 更新 playerskills 数据
		case 2: {
			final short level = PlayerSkills.getInstance().getLevel();
			if (level >= maxCount) {
				return;
			}

			final int points = PlayerSkills.getInstance().getExp();

			if (points + amount > this.cumulativeScore(maxCount)) {
				PlayerSkills.getInstance().setExp(
						this.cumulativeScore(maxCount));
			}

			else {
				PlayerSkills.getInstance().setExp(points + amount);
			}

			if (flag) {
				int by3 = 0;

				for (int nextLevel = level + 1; nextLevel < maxCount + 10
						&& (points + amount) >= this.cumulativeScore(nextLevel); by3++, ++nextLevel) {
					;
				}

				if (by3 + level > maxCount) {
					by3 = maxCount - level;
				}

				PlayerSkills.getInstance().setLevel((short) (level + by3));

				PlayerSkills.getInstance().applyLevel();
			}

			break;
		}
			// 更新 herosprite 数据
		case 3: {
			final short level = HeroSprite.getInstance().getLevel();
			if (level >= maxCount) {
				return;
			}

			final int tier = HeroSprite.getInstance().getExp();

			if (tier + amount > this.cumulativeScore(maxCount)) {
				HeroSprite.getInstance().setExp(this.cumulativeScore(maxCount));
			}

			else {
				HeroSprite.getInstance().setExp(tier + amount);
			}

			if (flag) {
				int by4 = 0;

				for (int nextLevel = level + 1; nextLevel < maxCount + 10
						&& (tier + amount) >= this.cumulativeScore(nextLevel); by4++, ++nextLevel) {
					;
				}

				if (by4 + level > maxCount) {
					by4 = maxCount - level;
				}

				HeroSprite.getInstance().setLevel((short) (level + by4));

				HeroSprite.getInstance().computeStats();
			}

			break;
		}
		}// switch
	} // applyMove

	/**
	 * Returns 100 * n(n+1)/2, so n = 3 gives 300 + 200 + 100 = 600. Zero or negative n gives 0.
	 */
	public static int scoreForLevel(final int n) {
		int score = 0;

		for (int i = 0; i < n; i++) {
			score += (n - i) * 100;
		}

		return score;
	}

	/**
	 * Total needed to reach level: the sum of scoreForLevel(1..level-1). Level 3 needs 100 + 300 =
	 * 400; level 1 or below needs 0.
	 */
	public final int cumulativeScore(final int level) {
		int total = 0;

		for (int i = level - 1; i > 0; --i) {
			total += scoreForLevel(i);
		}

		return total;
	}

	// 初始化玩家（npc）的位置和朝向，设定摄像头
	private void startLevel() {
		BattleController.paused = false;

		gameRunning = false;

		// Chapter 44 places its own two actors and the cursor, and ignores the party table.
		if (chapter == 44)
		{
			AltSkillDb.getInstance().setMode((byte) 3);
			AltSkillDb.getInstance().setSkillState((byte) 0);
			AltSkillDb.getInstance().chooseIdlePose();

			HeroActor.getInstance().setMode((byte) 3);
			HeroActor.getInstance().setSkillState((byte) 0);
			HeroActor.getInstance().chooseIdlePose();

			Cursor.moveToCell(26, 19);
		}

		else {
			// Stops at the first -1 row, so slots after it are never placed.
			for (int index = 0; index < actionTable.length
			&& actionTable[index][0] != -1; index++) {
				switch (actionTable[index][0]) {
				case 0: // player
					Player2.getInstance().setMode(flags[index]);

					// Status 3 (knocked out) also sets hp and mp to 1.
					if (Player2.getInstance().getSkillState() == 3) {
						Player2.getInstance().setHp(1);

						Player2.getInstance().setMp(1);
					}

					Player2.getInstance().setSkillState((byte) 0);

					Player2.getInstance().chooseIdlePose();

					if (chapter == 2 && chapterId == 202)
					{
						Player2.getInstance().setTileAndRefresh(12, 19);
						// chooseIdlePose is called again after the override mode, so the pose
						// matches it.
						Player2.getInstance().setMode((byte) 3);
						Player2.getInstance().chooseIdlePose();
					}

					else if (chapter == 8 && chapterId == 1003)
					{
						Player2.getInstance().setTileAndRefresh(29, 6);
						Player2.getInstance().setMode((byte) 1);
						Player2.getInstance().chooseIdlePose();
					}

					else if (chapter == 14 && chapterId == 1503)
					{
						Player2.getInstance().setTileAndRefresh(22, 12);
						Player2.getInstance().setMode((byte) 3);
						Player2.getInstance().chooseIdlePose();
					}

					else if (chapter == 24 && chapterId == 2210)
					{
						Player2.getInstance().setTileAndRefresh(48, 12);
						Player2.getInstance().setMode((byte) 2);
						Player2.getInstance().chooseIdlePose();
					}

					else if (chapter == 26 && chapterId == 2403)
					{
						Player2.getInstance().setTileAndRefresh(22, 20);
						Player2.getInstance().setMode((byte) 0);
						Player2.getInstance().chooseIdlePose();
					}

					break;
				case 1: // skillsprite
					SkillSprite.getInstance().setMode(flags[index]);

					if (SkillSprite.getInstance().getSkillState() == 3) {
						SkillSprite.getInstance().setHp(1);

						SkillSprite.getInstance().setMp(1);
					}

					SkillSprite.getInstance().setSkillState((byte) 0);

					SkillSprite.getInstance().chooseIdlePose();

					if (chapter == 8 && chapterId == 1003)
					{
						SkillSprite.getInstance().setTileAndRefresh(29, 8);
						SkillSprite.getInstance().setMode((byte) 1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (chapter == 14 && chapterId == 1503)
					{
						SkillSprite.getInstance().setTileAndRefresh(24, 12);
						SkillSprite.getInstance().setMode((byte) 3);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (chapter == 24 && chapterId == 2210)
					{
						SkillSprite.getInstance().setTileAndRefresh(49, 15);
						SkillSprite.getInstance().setMode((byte) 1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (chapter == 26 && chapterId == 2403)
					{
						SkillSprite.getInstance().setTileAndRefresh(20, 20);
						SkillSprite.getInstance().setMode((byte) 1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					break;
				case 2: // playerskills
					PlayerSkills.getInstance().setMode(flags[index]);
					if (PlayerSkills.getInstance().getSkillState() == 3) {
						PlayerSkills.getInstance().setHp(1);
						PlayerSkills.getInstance().setMp(1);
					}
					PlayerSkills.getInstance().setSkillState((byte) 0);
					PlayerSkills.getInstance().chooseIdlePose();

					if (chapter == 14 && chapterId == 1503)
					{
						PlayerSkills.getInstance().setTileAndRefresh(22, 10);
						PlayerSkills.getInstance().setMode((byte) 3);
						PlayerSkills.getInstance().chooseIdlePose();
					}

					break;
				case 3: // herosprite
					HeroSprite.getInstance().setMode(flags[index]);
					if (HeroSprite.getInstance().getSkillState() == 3) {
						HeroSprite.getInstance().setHp(1);
						HeroSprite.getInstance().setMp(1);
					}
					HeroSprite.getInstance().setSkillState((byte) 0);
					HeroSprite.getInstance().chooseIdlePose();

					if (chapter == 24 && chapterId == 2210)
					{
						HeroSprite.getInstance().setTileAndRefresh(51, 13);
						HeroSprite.getInstance().setMode((byte) 3);
						HeroSprite.getInstance().chooseIdlePose();

						// Both event queues are emptied so no queued movement runs after the
						// forced placement.
						EventQueue linkedSpriteEventQueue = HeroSprite.getInstance()
								.leader.stepQueue;
						linkedSpriteEventQueue.removeAllElements();

						EventQueue ownEventQueue = HeroSprite.getInstance()
								.stepQueue;
						ownEventQueue.removeAllElements();
					}

					else if (chapter == 26 && chapterId == 2403)
					{
						HeroSprite.getInstance().setTileAndRefresh(23, 17);
						HeroSprite.getInstance().setMode((byte) 3);
						HeroSprite.getInstance().chooseIdlePose();
					}

					break;
				default:
					break;
				}
			} // for

			// Chapter 29 moves the cursor and leaves the camera where it is.
			if (chapter == 29) {
				Cursor.moveToCell(21, 17);
				return;
			}

			GameMap.getInstance();

			GameMap.centerCamera(Player2.getInstance().pixelX,
					((MapSprite) Player2.getInstance()).screenY);
		} // else
	} // startLevel

	/**
	 * Marks the first row of the character whose id matches and whose column 10 is still 0. A
	 * second call with the same id marks the next such row. Indexes above 3 and ids below 6000 are
	 * ignored.
	 */
	public static void markCollected(final int characterIndex, final int itemId) {
		if (characterIndex > 3 || itemId < 6000) {
			return;
		}

		switch (characterIndex) {
		case 0:
			for (int i = 0; i < Player2.getInstance().skillTable.length; ++i) {
				if (Player2.getInstance().skillTable[i][0] == itemId
				&& Player2.getInstance().skillTable[i][10] == 0) {
					Player2.getInstance().skillTable[i][10] = 1;
					return;
				}
			}

			break;
		case 1:
			for (int j = 0; j < SkillSprite.getInstance().skillTable.length; ++j) {
				if (SkillSprite.getInstance().skillTable[j][0] == itemId
				&& SkillSprite.getInstance().skillTable[j][10] == 0) {
					SkillSprite.getInstance().skillTable[j][10] = 1;
					return;
				}
			}

			break;
		case 2:
			for (int k = 0; k < PlayerSkills.getInstance().skillTable.length; ++k) {
				if (PlayerSkills.getInstance().skillTable[k][0] == itemId
				&& PlayerSkills.getInstance().skillTable[k][10] == 0) {
					PlayerSkills.getInstance().skillTable[k][10] = 1;
					return;
				}
			}

			break;
		case 3:
			for (int l = 0; l < HeroSprite.getInstance().skillTable.length; ++l) {
				if (HeroSprite.getInstance().skillTable[l][0] == itemId
				&& HeroSprite.getInstance().skillTable[l][10] == 0) {
					HeroSprite.getInstance().skillTable[l][10] = 1;
					return;
				}
			}

			break;
		}
	}

	/**
	 * Tests run in order; the first one that matches decides.
	 */
	public static boolean isInputAllowed() {
		if (chapter == 29 || chapter == 44) {
			return false;
		}

		else if (Player2.getInstance().questStep == 3) {
			return false;
		}

		else if (StoryScript.getInstance().getState() > 0) {
			return false;
		}

		else if (StoryScript.getInstance().eventTable == null
				|| StoryScript.getInstance().getState() != 0) {
			// Reached only when the state is 0 or below, so a negative state or a missing table
			// allows input.
			return true;
		}

		else {
			StoryScript.getInstance().findRow();

			short currentRow = StoryScript.getInstance().frameId;

			if (currentRow == -1) {
				return true;
			} else if (StoryScript.getInstance().eventTable[currentRow][1] == 2
					|| StoryScript.getInstance().eventTable[currentRow][1] == 4) {
				// Event types 2 and 4 in the current row block input.
				return false;
			} else {
				return true;
			}
		}
	} // isInputAllowed

	/**
	 * Links each listed sprite to the one in the slot before it; slot 0 gets no link.
	 */
	public final void linkPlayers() {
		for (int i = 1;
		i < GameState.actionTable.length && GameState.actionTable[i][0] != -1;
		i++)
		{
			MapSprite player1 = getPlayer(i - 1);
			MapSprite player2 = getPlayer(i);

			(player2).leader = player1;
		}
	} // linkPlayers

	// 标记对应角色并返回其实例
	public static MapSprite getPlayer(int n) {
		// Also sets a static flag for types 1 to 3, so each lookup has a side effect. Returns null
		// for -1 or an unknown type.
		switch (GameState.actionTable[n][0]) {
		case 0: // player
			return Player2.getInstance();
		case 1: // skillsprite
			SkillSprite.following = true;
			return SkillSprite.getInstance();
		case 2: // playerskills
			PlayerSkills.following = true;
			return PlayerSkills.getInstance();
		case 3: // herosprite
			HeroSprite.following = true;
			return HeroSprite.getInstance();
		default:
			return null;
		}
	} // getPlayer

	// 摄像机定位到当前坐标
	private static void centerView() {
		GameMap.getInstance();

		GameMap.centerCamera(cameraX, cameraY);
	}

	// 摄像机逐步移向目标坐标，到达后返回 true
	public static boolean moveCamera(final boolean flag) {
		// Steps each axis by moveSpeed per call. From 100 toward 112 at speed 5 it goes 105, 110,
		// then snaps to 112.
		boolean b = false;

		if (Math.abs(mapWidth - cameraX) > moveSpeed) {
			if (mapWidth > cameraX) {
				cameraX += moveSpeed;
			} else {
				cameraX -= moveSpeed;
			}
		}

		if (Math.abs(mapHeight - cameraY) > moveSpeed) {
			if (mapHeight > cameraY) {
				cameraY += moveSpeed;
			} else {
				cameraY -= moveSpeed;
			}
		}

		centerView();

		// Snaps only when both axes are close; an axis already close waits unmoved until then.
		if (Math.abs(mapWidth - cameraX) <= moveSpeed
				&& Math.abs(mapHeight - cameraY) <= moveSpeed) {
			cameraX = mapWidth;
			cameraY = mapHeight;

			// With flag set the view is redrawn at the exact target; without it the view stays one
			// step short until the next call.
			if (flag) {
				centerView();
			}

			b = true;
		}
		return b;
	}

	// 设置摄像机移动的目标坐标，起点为当前屏幕中心
	public static void setCameraTarget(final int targetX, final int targetY) {
		mapWidth = targetX;
		mapHeight = targetY;
		// Adds half the screen so the start uses the same centre coordinates that centerCamera is
		// given.
		cameraX = GameMap.getCameraX() + screenWidth / 2;
		cameraY = GameMap.getCameraY() + screenHeight / 2;
	}

	/**
	 * Title screen: strips slide in from both sides, then a blinking prompt shows and any key
	 * moves on. Draws nothing until both images exist.
	 */
	private void drawSplash(final Graphics graphics) {
		if (Cursor.bgImage2 == null || Cursor.bgImage == null) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (!this.slideDone) {
			this.slideLeftX += this.slideSpeed;
			this.slideRightX -= this.slideSpeed;
		}

		// After 16 frames of 15 px the offsets reach 0 and stay pinned.
		if (this.slideLeftX >= 0 || this.slideRightX <= 0) {
			this.slideRightX = 0;
			this.slideLeftX = 0;
			this.slideDone = true;
		}

		// Strips are 10 px tall; any rows left over below the last whole strip are not drawn.
		for (int row = 0; row < Cursor.bgImage.getHeight() / this.stripHeight; row++) {
			if (row % 2 == 0) {
				graphics.drawRegion(Cursor.bgImage, 0, row * this.stripHeight,
						screenWidth, this.stripHeight, 0,
						this.slideLeftX, row * this.stripHeight, 20);
			} else {
				graphics.drawRegion(Cursor.bgImage, 0, row * this.stripHeight,
						screenWidth, this.stripHeight, 0, this.slideRightX,
						row * this.stripHeight, 20);
			}
		}

		graphics.setColor(16773578);

		if (this.slideDone) {
			// Twelve-frame cycle: the text shows while the counter is 6 to 11, half of the time.
			if (this.blinkCounter++ > 10) {
				this.blinkCounter = 0;
			}

			if (this.blinkCounter > 5) {
				final int textX = screenWidth / 2;
				final int textY = 240 + (Cursor.bgImage2.getHeight() - lineHeight >> 1);
				final String text = "按任意键开始";

				// 白色描边，黑色文字
				graphics.setColor(-1);
				// White copies at offsets of 1 and 2 px form the outline around the black text.
				graphics.drawString(text, textX, textY - 2, 17);
				graphics.drawString(text, textX, textY + 2, 17);
				graphics.drawString(text, textX - 2, textY, 17);
				graphics.drawString(text, textX + 2, textY, 17);
				graphics.drawString(text, textX, textY - 1, 17);
				graphics.drawString(text, textX, textY + 1, 17);
				graphics.drawString(text, textX - 1, textY, 17);
				graphics.drawString(text, textX + 1, textY, 17);
				graphics.setColor(0);
				graphics.drawString(text, textX, textY, 17);
			}

			// Keys are read only after the slide ends, so an early press is not taken.
			if (consumeAnyKey()) {
				setState((byte) 20);
			}
		}
	} // drawSplash

	private void drawMenuItem(final Graphics graphics, final String label,
			final int y, final int index) {
		// Grey-brown when not selected and light yellow when selected.
		graphics.setColor(10916732);

		if (index == this.menuIndex2) {
			graphics.setColor(16773578);
		}

		// When all three saves read "空", grey overrides even the selected colour. Every saveNames
		// entry must be non-null here.
		if (index == 1 && GameState.saveNames[0].equals("空")
				&& GameState.saveNames[1].equals("空")
				&& GameState.saveNames[2].equals("空")) {
			graphics.setColor(98, 98, 98);
		}

		if (Cursor.bgImage2 == null) {
			return;
		}

		graphics.drawImage(Cursor.bgImage2, GameState.screenWidth / 2, y, 17);

		graphics.drawString(label, GameState.screenWidth / 2,
				y + 2 + (Cursor.bgImage2.getHeight() - GameState.lineHeight >> 1), 17);
	}

	/**
	 * Dims the title image and slides the menu into place, then switches to state 6 once more than
	 * 8 frames have passed.
	 */
	private void drawIntro(final Graphics graphics) {
		graphics.drawImage(Cursor.bgImage, 0, 0, 0);

		final int[] rgbData = new int[GameState.screenWidth
		                              * GameState.screenHeight];

		for (int i = 0; i < rgbData.length; i++) {
			// Alpha 100 of 255 with black RGB, so about 39 percent dark over the background.
			rgbData[i] = 100 << 24;
		}

		graphics.drawRGB(rgbData, 0, GameState.screenWidth, 0, 0,
				GameState.screenWidth, GameState.screenHeight, true);

		this.introFrame++;

		// Item k sits at 240 - frame*(200-40k)/3. At frame 3 each reaches its fixed y of 40 to
		// 200; from frame 4 on those values are drawn directly.
		if (this.introFrame < 4) {
			this.drawMenuItem(graphics, this.menuLabels[0], 240
					- (this.introFrame * 200 / 3), 0);
			this.drawMenuItem(graphics, this.menuLabels[1], 240
					- (this.introFrame * 160 / 3), 1);
			this.drawMenuItem(graphics, this.menuLabels[2], 240
					- (this.introFrame * 120 / 3), 2);
			this.drawMenuItem(graphics, this.menuLabels[3], 240
					- (this.introFrame * 80 / 3), 3);
			this.drawMenuItem(graphics, this.menuLabels[4], 240
					- (this.introFrame * 40 / 3), 4);
			this.drawMenuItem(graphics, this.menuLabels[5], 240, 5);
		} else if (introFrame >= 4) {
			this.drawMenuItem(graphics, this.menuLabels[0], 40, 0);
			this.drawMenuItem(graphics, this.menuLabels[1], 80, 1);
			this.drawMenuItem(graphics, this.menuLabels[2], 120, 2);
			this.drawMenuItem(graphics, this.menuLabels[3], 160, 3);
			this.drawMenuItem(graphics, this.menuLabels[4], 200, 4);
			this.drawMenuItem(graphics, this.menuLabels[5], 240, 5);
		}

		if (this.introFrame > 8) {
			setState((byte) 6);
		}
	}

    private void paintMenu(Graphics graphics) {
        graphics.drawImage(Cursor.bgImage, 0, 0, 0);
        // translucent black overlay over the background
        int[] overlay = new int[screenWidth * screenHeight];
        for (int i = 0; i < overlay.length; ++i) {
            overlay[i] = 100 << 24;
        }
        graphics.drawRGB(overlay, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int index = 0; index < this.menuLabels.length; ++index) {
            // Items sit 40 px apart, from y 40 for index 0 to y 240 for index 5.
            drawMenuItem(graphics, this.menuLabels[index], 280 - (6 - index) * 40, index);
        }

        if (confirmState == 0) {
            if (consumeKeyAndReset(17) || isConfirmPressed()) {
                clearKeys();
                switch (this.menuIndex2) {
                    case 0:
                        Cursor.bgImage = null;
                        Cursor.bgImage2 = null;
                        SoundManager.stopAll();
                        // Setting battleResult to 1 makes the next reset() skip releaseSounds.
                        this.battleResult = 1;
                        lastEnemyIndex = 0;

                        GameState.setState((byte) 9);
                        return;
                    case 1:
                        if (SmsPromoForm.purchaseRecords[0][0] == 0) {
                            SmsPromoForm form;
                            (form = new SmsPromoForm()).startPurchase(0);
                        }

                        // Checked again after startPurchase. The load screen opens only if the
                        // record is nonzero by then, otherwise the menu stays.
                        if (SmsPromoForm.purchaseRecords[0][0] != 0) {
                            loadStage = 0;
                            GameState.setState((byte) 17);
                            return;
                        }
                        return;
                    case 2:
                        // Snapshots the two music flags before entering the settings state.
                        this.exitRequested = musicOn;
                        this.savedActive = musicOn2;
                        this.hoverIndex = 0;

                        GameState.setState((byte) 10);
                        return;
                    case 3:
                        this.hoverIndex = 0;
                        this.pageIndex = 0;
                        // The help page starts at the first text and is wrapped to ten CJK
                        // characters wide.
                        this.wrappedLines = Cursor.wrapText(this.helpTexts[this.hoverIndex], cjkCharWidth * 10, 0);
                        GameState.setState((byte) 11);
                        return;
                    case 4:
                        this.maxPage = 0;
                        this.pageIndex = 0;
                        this.wrappedLines = Cursor.wrapText(this.creditsText, cjkCharWidth * 10, 0);
                        GameState.setState((byte) 12);
                        return;
                    case 5:
                        // Starts a five-frame countdown before quitting. The sound is stopped now
                        // so it does not play during the delay.
                        confirmState = 5;
                        SoundManager.stopAll();
                        return;
                    default:
                        return;
                }
            } else if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                clearKeys();
                --this.menuIndex2;
                // skip the load entry while all save slots are empty
                if (this.menuIndex2 == 1 && saveNames[0].equals("空") && saveNames[1].equals("空") && saveNames[2].equals("空")) {
                    --this.menuIndex2;
                }
                if (this.menuIndex2 < 0) {
                    this.menuIndex2 = (byte) (this.menuLabels.length - 1);
                    return;
                }
            } else {
                //下
                if (consumeKeyAndReset(13) || consumeKeyAndReset(8)) {
                    clearKeys();
                    ++this.menuIndex2;
                    if (this.menuIndex2 == 1 && saveNames[0].equals("空") && saveNames[1].equals("空") && saveNames[2].equals("空")) {
                        ++this.menuIndex2;
                    }
                    if (this.menuIndex2 > this.menuLabels.length - 1) {
                        this.menuIndex2 = 0;
                    }
                }
            }
        } else {
            // count down the exit delay, then quit
            confirmState--;
            if (confirmState < 1) {
                // Holding the value at 1 means every later frame reaches zero again and calls quit
                // once more.
                confirmState = 1;
                quit();
            }
        }
    }

    private void paintCredits2(Graphics graphics) {

        String[] lines = new String[]{"诸神创世以来", "修罗界妄图统治世界", "引发了与天人界的战争", "", "历经四次天劫大战", "修罗界被赶回地下最深处", "世界迎来了珍贵的和平", "", "百年之后……"};
        graphics.setColor(13021581);

        for (int index = 0; index < lines.length; ++index) {
            // Only lines whose top lies between one line above the screen and the bottom edge are
            // drawn.
            if (creditsScrollY + index * lineHeight >= -lineHeight && creditsScrollY + index * lineHeight <= screenHeight) {
                graphics.drawString(lines[index], screenWidth >> 1, creditsScrollY + index * lineHeight, 17);
            }
        }

        // Five one-pixel columns of height 1, 3, 5, 7 and 9, all centred on screenHeight - 6, form
        // a small right-pointing arrow at the right edge.
        graphics.fillRect(screenWidth - 1, screenHeight - 6, 1, 1);
        graphics.fillRect(screenWidth - 2, screenHeight - 7, 1, 3);
        graphics.fillRect(screenWidth - 3, screenHeight - 8, 1, 5);
        graphics.fillRect(screenWidth - 4, screenHeight - 9, 1, 7);
        graphics.fillRect(screenWidth - 5, screenHeight - 10, 1, 9);
        if (!aboutOpen) {
            // Scrolls 3 px per frame unless aboutOpen. The scene moves on once the last line has
            // passed above the top.
            creditsScrollY -= 3;
            if (creditsScrollY + lines.length * lineHeight < 0) {
                creditsScrollY = 0;
                lastEnemyIndex = 0;
                GameState.setState((byte) 22);
            } else if (consumeKeyAndReset(18)) {
                creditsScrollY = 0;
                lastEnemyIndex = 0;
                GameState.setState((byte) 22);
            }
        }
        // Keys are cleared every frame, even while paused, so presses never queue up.
        clearKeys();
    }

    /**
     * The four one-pixel offsets draw the outline first. The text is drawn last so it stays on
     * top. Anchor 0 is top-left.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 0);
    }

    public final void reset() {
        this.firstFrame = true;
        if (this.battleResult == 0) {
            releaseSounds(false);
        }

        Cursor.phase = -1;
        Cursor.activeSequence = -1;
        bossMode = false;
        this.menuIndex2 = 0;
        Cursor.frameCounter = 0;
        Cursor.selectedTab = 0;
        paused = false;
        inputLocked = false;
        Cursor.indicatorState = 0;
        detailsOpen = false;
        animPhase = 0;
        stageStep = 0;
        selectedRow = 0;
        cooldown = 0;
        dialogState = 0;
        gameRunning = false;
        activeMenuItem = 0;
        loadRequested = false;
        this.exitPending = false;
        creditsDone = false;
        aboutOpen = false;
        itemMenuOpen = false;
        saveMenuOpen = false;
        helpOpen = false;
        confirmPending = false;
        this.creditsScrollY = 0;
        cardSelecting = false;
        cardPhase = 0;
        this.levelStep = 0;
        this.barIndex = 0;
        this.barLimits[0] = 40;
        this.barLimits[1] = 90;
        this.barLimits[2] = 140;
        this.barLimits[3] = 190;
        this.barLimits[4] = 240;
        this.overlayImage = null;
        currentChapter = 0;
        Cursor.cursorState = 0;
        Cursor.confirmState = 0;

        // chapter is taken from the first value passed to setSceneParams.
        chapter = configValues[0];
        if (chapter == 5) {
            // For chapter 5 at id 600, every action slot is cleared to -1, then slots 0 and 1 are
            // refilled with ids 0 and 1.
            if (chapterId == 600) {
                int i;
                for (i = 0; i < actionTable.length; ++i) {
                    actionTable[i][0] = -1;
                    actionTable[i][1] = 0;
                }
                actionTable[0][0] = 0;
                actionTable[0][1] = 0;
                actionTable[1][0] = 1;
                actionTable[1][1] = 0;
            }
        }
    }

    /**
     * Fall-through is deliberate. Each id in the first group is set to -1 and then drops into the
     * shared return, so it yields -1 just like an unlisted id. Only the second group comes back
     * unchanged.
     */
    public static int clampMenuId(int id) {
        switch (id) {
            case 12:
            case 22:
            case 23:
            case 27:
            case 28:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
                id = -1;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 33:
            case 34:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                return id;
            default:
                return -1;
        }
    }

    /**
     * Id 0 passes only while chapterId is below 400. The first case group is set to -1 and falls
     * into the break, so both it and unlisted ids return -1.
     */
    public static int checkOptionId(int id) {
        switch (id) {
            case 0:
                if (chapterId >= 400) {
                    id = -1;
                }
                break;
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
            case 15:
            case 21:
            case 22:
            case 23:
            case 27:
            case 28:
            case 32:
            case 37:
                id = -1;
            case 2:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 31:
            case 33:
            case 34:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                break;
            default:
                return -1;
        }

        return id;
    }

    /**
     * Same fall-through pattern as clampMenuId. 3, 5, 11, 17 and 22 become -1, and so does
     * anything not listed.
     */
    public static int checkSceneId(int id) {
        switch (id) {
            case 3:
            case 5:
            case 11:
            case 17:
            case 22:
                id = -1;
            case 0:
            case 1:
            case 2:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 44:
                return id;
            default:
                return -1;
        }
    }

    /**
     * Inverted from the other checks. Unlisted ids land in default and pass unchanged. Only the
     * listed group, and id 0 once chapterId exceeds 300, become -1.
     */
    public static int checkStepId(int id) {
        switch (id) {
            case 14:
            case 29:
            case 30:
            case 31:
            case 33:
            case 35:
            case 38:
            case 39:
            case 40:
            case 43:
                id = -1;
            default:
                return id;
            case 0:
                if (chapterId > 300) {
                    id = -1;
                }

                return id;
        }
    }

    public static void setSceneParams(short first, short second, short third, short fourth) {
        configValues[0] = first;
        configValues[1] = second;
        configValues[2] = third;
        configValues[3] = fourth;
    }

    public static void openStageScene() {
        // Picks the camera target by chapter and id range. Chapter 2 with 201/202, chapter 8 with
        // 1002/1003, chapter 24 with 2201 to 2204, and chapter 29 use fixed cells. Chapter 24 with
        // 2205 to 2208 follows PlayerSkills, and everything else centres on Player2.
        if (chapter == 44) {
            if (chapterId == 0) {
                Cursor.moveToCell(13, 32);
            } else {
                Cursor.moveToCell(26, 19);
            }
        } else {
            if (chapterId != 201 && chapterId != 202 || chapter != 2) {
                if (chapterId != 1002 && chapterId != 1003 || chapter != 8) {
                    if ((chapterId < 2201 || chapterId > 2204) || chapter != 24) {
                        if ((chapterId < 2205 || chapterId > 2208) || chapter != 24) {
                            if (chapter == 29) {
                                Cursor.moveToCell(21, 17);
                            } else {
                                GameMap.getInstance();
                                GameMap.centerCamera(Player2.getInstance().getScreenX(), Player2.getInstance().getScreenY());
                            }
                        } else {
                            GameMap.getInstance();
                            GameMap.centerCamera(PlayerSkills.getInstance().screenX, ((MapSprite) PlayerSkills.getInstance()).screenY);
                        }
                    } else {
                        Cursor.moveToCell(48, 16);
                    }
                } else {
                    Cursor.moveToCell(32, 7);
                }
            } else {
                Cursor.moveToCell(8, 18);
            }
        }

    }

    /**
     * True when the list is empty. dialogLines must already be non-null.
     */
    public static boolean allEntriesCompleted() {
        for (int i = 0; i < dialogLines.size(); ++i) {
            QuadBlock block = (QuadBlock) dialogLines.elementAt(i);
            if (!block.isAligned()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only the element at index target is checked. A target outside the list returns true.
     */
    public static boolean otherEntriesCompleted(int target) {
        for (int i = 0; i < dialogLines.size(); ++i) {
            if (target == i) {
                QuadBlock block = (QuadBlock) dialogLines.elementAt(i);
                if (!block.isAligned()) {
                    return false;
                }
                break;
            }
        }

        return true;
    }

    public final void loadEntries(short[][] rows, int mode) {
        int firstRow = -1;
        int count = 0;

        int i;
        // Rows marked with -1 in column 0 are counted. They are assumed to sit in one contiguous
        // run starting at firstRow, because the copy loop below reads count consecutive rows from
        // there. With no marked rows, count stays 0 and nothing is copied.
        for (i = 0; i < rows.length; ++i) {
            if (rows[i][0] == -1) {
                ++count;
                if (firstRow == -1) {
                    firstRow = i;
                }
            }
        }

        // Mode 0 allocates fresh tables. Mode 1 reuses the existing entryTable, so the new count
        // must not exceed its length. Any other mode appends to the current dialogLines.
        if (mode == 0) {
            dialogLines = null;
            entryTable = null;
            dialogLines = new Vector();
            entryTable = new short[count][2];
        } else if (mode == 1) {
            if (chapter == 16) {
                Cursor.placeUnit(Player2.getInstance(), 35, 18, (byte) 0);
                Player2.getInstance().chooseIdlePose();
                GameMap.getInstance();
                GameMap.centerCamera(Player2.getInstance().screenX, ((MapSprite) Player2.getInstance()).screenY);
            }

            i = 0;

            // drop gate tiles (type 3000) from the actor list
            for (int size = ActorRegistry.getInstance().actors.size(); i < size && i < ActorRegistry.getInstance().actors.size(); ++i) {
                MapSprite sprite;
                if ((sprite = (MapSprite) ActorRegistry.getInstance().actors.elementAt(i)) != null && sprite.getSpriteType() == 3000) {
                    ((GateTile) sprite).refreshTile();
                    ActorRegistry.getInstance().actors.removeElementAt(i);
                    --i;
                }
            }

            dialogLines.removeAllElements();
        }

        for (i = 0; i < count; ++i) {
            // entryTable always keeps columns 6 and 7. Each block is built from either columns 4/5
            // or 6/7 depending on chapter and id, so rows need at least eight columns.
            entryTable[i][0] = rows[i + firstRow][6];
            entryTable[i][1] = rows[i + firstRow][7];
            QuadBlock block = null;
            if (chapter == 16 && chapterId > 1700) {
                block = new QuadBlock(rows[i + firstRow][6], rows[i + firstRow][7]);
            } else if (chapter == 22) {
                // The chapterId branches cover every value, so block is never null here. For 2151
                // only the first row uses columns 6/7, for 2152 the first two do, and from 2153 on
                // all of them do. Each of these also opens the matching menu flags.
                if (chapterId <= 2150) {
                    block = new QuadBlock(rows[i + firstRow][4], rows[i + firstRow][5]);
                } else if (chapterId == 2151) {
                    if (i == 0) {
                        itemMenuOpen = true;
                        block = new QuadBlock(rows[i + firstRow][6], rows[i + firstRow][7]);
                    } else {
                        block = new QuadBlock(rows[i + firstRow][4], rows[i + firstRow][5]);
                    }
                } else if (chapterId == 2152) {
                    if (i > 1) {
                        block = new QuadBlock(rows[i + firstRow][4], rows[i + firstRow][5]);
                    } else {
                        itemMenuOpen = true;
                        saveMenuOpen = true;
                        block = new QuadBlock(rows[i + firstRow][6], rows[i + firstRow][7]);
                    }
                } else if (chapterId >= 2153) {
                    itemMenuOpen = true;
                    saveMenuOpen = true;
                    helpOpen = true;
                    block = new QuadBlock(rows[i + firstRow][6], rows[i + firstRow][7]);
                }
            } else {
                block = new QuadBlock(rows[i + firstRow][4], rows[i + firstRow][5]);
            }

            dialogLines.addElement(block);
        }

    }

    public static String currentTimestamp() {
        try {
            Date date;
            (date = new Date()).getTime();
            Calendar calendar;
            (calendar = Calendar.getInstance()).setTime(date);
            String year = new StringBuffer().append("").append(calendar.get(1)).toString();
            String month = new StringBuffer().append("").append(calendar.get(2) + 1).toString();
            // Calendar month is zero-based, so index 2 prints as "03". Months 1 to 9 get a leading
            // zero. Hours, minutes and seconds are appended unpadded, so a minute of 5 shows as
            // "5".
            if (calendar.get(2) < 9) {
                month = new StringBuffer().append("0").append(month).toString();
            }

            String yearMonth = new StringBuffer().append(year).append("/").append(month).toString();
            String day = new StringBuffer().append("").append(calendar.get(5)).toString();
            if (calendar.get(5) < 10) {
                day = new StringBuffer().append("0").append(calendar.get(5)).toString();
            }

            String datePart = new StringBuffer().append(yearMonth).append("/").append(day).toString();
            return new StringBuffer().append(datePart).append("  ").append(calendar.get(11)).append(":")
                    .append(calendar.get(12)).append(":").append(calendar.get(13)).toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure this returns "空", the same text the menu treats as an empty save slot.
            return "空";
        }
    }

    public static void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;
        byte[] data = null;

        try {
            // Each save slot is its own store, named "story" plus loadStage, so loadStage picks
            // the slot. The record is written as record 1.
            store = RecordStore.openRecordStore(new StringBuffer().append("story").append(loadStage).toString(), true);
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            // Field order is the save format. Chapter and id come first, then the triggered and
            // unlocked flags, then column 0 of each actionTable row, then the player's tile row and
            // column (read back as pageOffset and pageLimit) and facing, the slots and effects row
            // by row, and finally activeCount. Any reader must consume them
            // in exactly this order and with the same array lengths.
            out.writeShort(chapter);
            out.writeShort(chapterId);
            int length = StoryScript.getInstance().triggered.length;

            int i;
            for (i = 0; i < length; ++i) {
                out.writeBoolean(StoryScript.getInstance().triggered[i]);
            }

            length = StoryScript.getInstance().unlocked.length;

            for (i = 0; i < length; ++i) {
                out.writeBoolean(StoryScript.getInstance().unlocked[i]);
            }

            for (i = 0; i < actionTable.length; ++i) {
                out.writeShort(actionTable[i][0]);
            }

            out.writeInt(Player2.getInstance().getTileY());
            out.writeInt(Player2.getInstance().getTileX());
            out.writeByte(Player2.getInstance().facing);
            i = SkillManager.getInstance().slots.length;

            int rowLength;
            int row;
            for (row = 0; row < i; ++row) {
                rowLength = SkillManager.getInstance().slots[row].length;

                for (int col = 0; col < rowLength; ++col) {
                    out.writeShort(SkillManager.getInstance().slots[row][col]);
                }
            }

            i = SkillManager.getInstance().effects.length;

            for (row = 0; row < i; ++row) {
                rowLength = SkillManager.getInstance().effects[row].length;

                for (int col = 0; col < rowLength; ++col) {
                    out.writeShort(SkillManager.getInstance().effects[row][col]);
                }
            }

            out.writeByte(SkillManager.getInstance().activeCount);
            data = buffer.toByteArray();
            store.setRecord(1, data, 0, data.length);
            out.close();
            buffer.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }

    }

	/**
	 * Reads the story record of the current slot, first writing a default record if the store is
	 * new. The field order written and read here is the record format, so both lists must change
	 * together.
	 */
	public final void loadStory() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("story" + loadStage,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				// ---------初始化写入-----------------------
				chapter = 0;
				chapterId = 0;
				for (int i0 = 0; i0 < actionTable.length; i0++) {
					actionTable[i0][0] = -1;
					actionTable[i0][1] = 0;
				}
				// Only row 0 starts with a real value; the other rows start at -1.
				actionTable[0][0] = 0;
				dos.writeShort(chapter);
				dos.writeShort(chapterId);
				for (int i1 = 0; i1 < StoryScript.getInstance().triggered.length; i1++) {
					dos.writeBoolean(StoryScript.getInstance().triggered[i1]);
				}
				for (int i11 = 0; i11 < StoryScript.getInstance().unlocked.length; i11++) {
					dos.writeBoolean(StoryScript.getInstance().unlocked[i11]);
				}
				for (int i2 = 0; i2 < actionTable.length; i2++) {
					dos.writeShort(actionTable[i2][0]);
				}
				// Seeds pageOffset, pageLimit and direction as 0, 0, 0 regardless of their current
				// values.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeByte(0);
				for (int i3 = 0; i3 < SkillManager.getInstance().slots.length; i3++) {
					for (int j = 0; j < SkillManager.getInstance().slots[i3].length; j++) {
						dos.writeShort(SkillManager.getInstance().slots[i3][j]);
					}
				}
				for (int i4 = 0; i4 < SkillManager.getInstance().effects.length; i4++) {
					for (int j = 0; j < SkillManager.getInstance().effects[i4].length; j++) {
						dos.writeShort(SkillManager.getInstance().effects[i4][j]);
					}
				}
				dos.writeByte(SkillManager.getInstance().activeCount);
				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}
			// Record ID 1 is the first one added to a new store, so it exists once the seeding
			// branch above has run.
			byte[] data = recordStore.getRecord(1);
			// ---------读取数据初始化-----------------------
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			// Fields are assigned as they are read. If the record is shorter than expected, the
			// fields already read keep their new values and the rest keep their old ones.
			chapter = dis.readShort();
			chapterId = dis.readShort();
			for (int i5 = 0; i5 < StoryScript.getInstance().triggered.length; i5++) {
				StoryScript.getInstance().triggered[i5] = dis.readBoolean();
			}
			for (int i51 = 0; i51 < StoryScript.getInstance().unlocked.length; i51++) {
				StoryScript.getInstance().unlocked[i51] = dis.readBoolean();
			}
			for (int i6 = 0; i6 < actionTable.length; i6++) {
				actionTable[i6][0] = dis.readShort();
				actionTable[i6][1] = 0;
			}
			pageOffset = dis.readInt();
			pageLimit = dis.readInt();
			direction = dis.readByte();
			for (int i7 = 0; i7 < SkillManager.getInstance().slots.length; i7++) {
				for (int j = 0; j < SkillManager.getInstance().slots[i7].length; j++) {
					SkillManager.getInstance().slots[i7][j] = dis.readShort();
				}
			}
			for (int i8 = 0; i8 < SkillManager.getInstance().effects.length; i8++) {
				for (int j = 0; j < SkillManager.getInstance().effects[i8].length; j++) {
					SkillManager.getInstance().effects[i8][j] = dis.readShort();
				}
			}
			SkillManager.getInstance().activeCount = dis.readByte();
			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites record 1, so the store must already hold it; loadOptions creates it for a new
	 * slot. The field order must match loadOptions.
	 */
	public final void saveOptions() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("option" + loadStage,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeBoolean(musicOn);
			dos.writeBoolean(hasSaveA);

			dos.writeBoolean(hasSaveB);

			dos.writeBoolean(hasSaveC);

			dos.writeBoolean(hasSaveD);

			// writeUTF throws on a null name, and the encoded string is limited to 65535 bytes.
			dos.writeUTF(saveNames[loadStage]);

			byte[] record = baos.toByteArray();
			recordStore.setRecord(1, record, 0, record.length);
			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new slot starts with music on, all four hasSave flags true and the name "空".
	 */
	public final void loadOptions() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("option" + loadStage,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				musicOn = true;
				hasSaveA = true;
				hasSaveB = true;
				hasSaveC = true;
				hasSaveD = true;
				saveNames[loadStage] = "空";

				dos.writeBoolean(musicOn);
				dos.writeBoolean(hasSaveA);
				dos.writeBoolean(hasSaveB);
				dos.writeBoolean(hasSaveC);
				dos.writeBoolean(hasSaveD);
				dos.writeUTF(saveNames[loadStage]);

				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}
			byte[] data = recordStore.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			musicOn = dis.readBoolean();
			hasSaveA = dis.readBoolean();
			hasSaveB = dis.readBoolean();
			hasSaveC = dis.readBoolean();
			hasSaveD = dis.readBoolean();
			saveNames[loadStage] = dis.readUTF();

			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes partyStats, as allocated 4 x 15 ints (240 bytes), followed by two shorts per
	 * encounterTable cell. loadSkills reads the same order and creates record 1, which this
	 * overwrite needs.
	 */
	public final void saveSkills() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("proskill" + loadStage,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (int i = 0; i < partyStats.length; i++) {
				for (int j = 0; j < partyStats[i].length; j++) {
					dos.writeInt(partyStats[i][j]);
				}
			}
			for (int i4 = 0; i4 < encounterTable.length; i4++) {
				for (int j = 0; j < encounterTable[i4].length; j++) {
					dos.writeShort(encounterTable[i4][j][0]);
					dos.writeShort(encounterTable[i4][j][1]);
				}
			}
			byte[] record = baos.toByteArray();
			recordStore.setRecord(1, record, 0, record.length);
			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new slot is seeded with the in-memory values, so whatever partyStats and encounterTable
	 * hold at that moment becomes the slot's starting state. For example, after clearSkills that
	 * state is all zeros. The values are then read straight back.
	 */
	public final void loadSkills() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("proskill" + loadStage,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				for (int i = 0; i < partyStats.length; i++) {
					for (int j = 0; j < partyStats[i].length; j++) {
						dos.writeInt(partyStats[i][j]);
					}
				}
				for (int i5 = 0; i5 < encounterTable.length; i5++) {
					for (int j = 0; j < encounterTable[i5].length; j++) {
						dos.writeShort(encounterTable[i5][j][0]);
						dos.writeShort(encounterTable[i5][j][1]);
					}
				}
				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}
			byte[] data = recordStore.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			for (int i = 0; i < partyStats.length; i++) {
				for (int j = 0; j < partyStats[i].length; j++) {
					partyStats[i][j] = dis.readInt();
				}
			}
			for (int i6 = 0; i6 < encounterTable.length; i6++) {
				for (int j = 0; j < encounterTable[i6].length; j++) {
					encounterTable[i6][j][0] = dis.readShort();
					encounterTable[i6][j][1] = dis.readShort();
				}
			}
			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Each player is touched only if hasInstance reports one, and it is disabled before release.
	 */
	public static void releaseSounds(boolean flag){
			if(Player2.hasInstance()){
				Player2.getInstance().saveRole(false);
				Player2.getInstance().restoreSkills();
			}
			if(SkillSprite.hasInstance()){
				SkillSprite.getInstance().saveState(false);
				SkillSprite.getInstance().saveSkillLevels();
			}
			if(PlayerSkills.hasInstance()){
				PlayerSkills.getInstance().save(false);
				PlayerSkills.getInstance().storeSkillStates();
			}
			if(HeroSprite.hasInstance()){
				HeroSprite.getInstance().saveToProgress(false);
				HeroSprite.getInstance().saveSkillState();
        	}
		}
	
	/**
	 * Zeroes the same data saveSkills writes, in memory only. Nothing is stored until saveSkills
	 * runs.
	 */
	public final void clearSkills(){
    	for (int i = 0; i < partyStats.length; i++) {
			for (int j = 0; j < partyStats[i].length; j++) {
				partyStats[i][j]=0;
			}
		}
    	for (int i = 0; i < encounterTable.length; i++) {
			for (int j = 0; j < encounterTable[i].length; j++) {
				encounterTable[i][j][0]=0;
				encounterTable[i][j][1]=0;
			}
		}
    }
	
	/**
	 * Clears first so the calls below make up the whole starting inventory. The second argument
	 * runs from 0 to 3 with five items each, and 1501 is added under 0, 1 and 2.
	 */
	public static void initItems(){
	    	DataManager.getInstance().clearSlots();
	    	DataManager.getInstance().setEquipped((short) 1101, (short) 0);
	    	DataManager.getInstance().setEquipped((short) 1201, (short) 0);
	    	DataManager.getInstance().setEquipped((short) 1301, (short) 0);
	    	DataManager.getInstance().setEquipped((short) 1401, (short) 0);
	    	DataManager.getInstance().setEquipped((short) 1501, (short) 0);
	    	DataManager.getInstance().setEquipped((short) 1109, (short) 1);
	    	DataManager.getInstance().setEquipped((short) 1208, (short) 1);
	    	DataManager.getInstance().setEquipped((short) 1308, (short) 1);
	    	DataManager.getInstance().setEquipped((short) 1408, (short) 1);
	    	DataManager.getInstance().setEquipped((short) 1501, (short) 1);
	    	DataManager.getInstance().setEquipped((short) 1108, (short) 2);
	    	DataManager.getInstance().setEquipped((short) 1205, (short) 2);
	    	DataManager.getInstance().setEquipped((short) 1305, (short) 2);
	    	DataManager.getInstance().setEquipped((short) 1405, (short) 2);
	    	DataManager.getInstance().setEquipped((short) 1501, (short) 2);
	    	DataManager.getInstance().setEquipped((short) 1112, (short) 3);
	    	DataManager.getInstance().setEquipped((short) 1211, (short) 3);
	    	DataManager.getInstance().setEquipped((short) 1311, (short) 3);
	    	DataManager.getInstance().setEquipped((short) 1411, (short) 3);
	    	DataManager.getInstance().setEquipped((short) 1504, (short) 3);
	    }

	/**
	 * Every section is written from its last row to its first and, within a row, from column 2
	 * down to 0. loadInventory reads in exactly that order, so both loops must change together.
	 * Each of the six sections takes 6 bytes per row and pairSection takes 4 bytes per row. This
	 * overwrites record 1, which loadInventory creates for a new slot.
	 */
	public static void saveInventory() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("beibao" + loadStage,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// ------------写入-从尾开始---------------
			for (int i = DataManager.getInstance().weaponSlots.length - 1; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().weaponSlots[i][j]);
				}
			}
			for (int i1 = DataManager.getInstance().armorSlots.length - 1; i1 >= 0; i1--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().armorSlots[i1][j]);
				}
			}
			for (int i2 = DataManager.getInstance().helmetSlots.length - 1; i2 >= 0; i2--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().helmetSlots[i2][j]);
				}
			}
			for (int i3 = DataManager.getInstance().shoeSlots.length - 1; i3 >= 0; i3--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().shoeSlots[i3][j]);
				}
			}
			for (int i4 = DataManager.getInstance().ornamentSlots.length - 1; i4 >= 0; i4--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().ornamentSlots[i4][j]);
				}
			}
			for (int i5 = DataManager.getInstance().bagItems.length - 1; i5 >= 0; i5--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().bagItems[i5][j]);
				}
			}
			for (int i6 = DataManager.getInstance().equippedSlots.length - 1; i6 >= 0; i6--) {
				for (int j = 1; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().equippedSlots[i6][j]);
				}
			}
			byte[] record = baos.toByteArray();
			recordStore.setRecord(1, record, 0, record.length);
			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadInventory() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("beibao" + loadStage,
					true);
			// Unlike the other loaders, a new slot is only seeded from the current inventory and
			// nothing is read back, so the in-memory inventory stays as it is.
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				for (int i = DataManager.getInstance().weaponSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().weaponSlots[i][j]);
					}
				}
				for (int i1 = DataManager.getInstance().armorSlots.length - 1; i1 >= 0; i1--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().armorSlots[i1][j]);
					}
				}
				for (int i2 = DataManager.getInstance().helmetSlots.length - 1; i2 >= 0; i2--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().helmetSlots[i2][j]);
					}
				}
				for (int i3 = DataManager.getInstance().shoeSlots.length - 1; i3 >= 0; i3--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().shoeSlots[i3][j]);
					}
				}
				for (int i4 = DataManager.getInstance().ornamentSlots.length - 1; i4 >= 0; i4--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().ornamentSlots[i4][j]);
					}
				}
				for (int i5 = DataManager.getInstance().bagItems.length - 1; i5 >= 0; i5--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().bagItems[i5][j]);
					}
				}
				for (int i6 = DataManager.getInstance().equippedSlots.length - 1; i6 >= 0; i6--) {
					for (int j = 1; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().equippedSlots[i6][j]);
					}
				}

				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}else {
				byte[] data = recordStore.getRecord(1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				// Cleared before reading, then every cell is overwritten from the record.
				DataManager.getInstance().clearSlots();
				for (int i = DataManager.getInstance().weaponSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().weaponSlots[i][j] = dis.readShort();
					}
				}
				for (int i1 = DataManager.getInstance().armorSlots.length - 1; i1 >= 0; i1--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().armorSlots[i1][j] = dis.readShort();
					}
				}
				for (int i2 = DataManager.getInstance().helmetSlots.length - 1; i2 >= 0; i2--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().helmetSlots[i2][j] = dis.readShort();
					}
				}
				for (int i3 = DataManager.getInstance().shoeSlots.length - 1; i3 >= 0; i3--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().shoeSlots[i3][j] = dis.readShort();
					}
				}
				for (int i4 = DataManager.getInstance().ornamentSlots.length - 1; i4 >= 0; i4--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().ornamentSlots[i4][j] = dis.readShort();
					}
				}
				for (int i5 = DataManager.getInstance().bagItems.length - 1; i5 >= 0; i5--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().bagItems[i5][j] = dis.readShort();
					}
				}
				for (int i6 = DataManager.getInstance().equippedSlots.length - 1; i6 >= 0; i6--) {
					for (int j = 1; j >= 0; j--) {
						DataManager.getInstance().equippedSlots[i6][j] = dis.readShort();
					}
				}
				dis.close();
				bais.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Draws a framed panel as nested fills inset by 1, 2, 3, 5 and 7 px. Width and height must be
     * at least 14 or the innermost fill gets a negative size.
     */
    public static void drawPanel(Graphics graphics, int left, int top, int width, int height) {
        // The fills are clipped to the inner area, then the clip is reset to the full screen. Any
        // clip the caller set before this call is gone afterwards.
        graphics.setClip(left + 1, top + 1, width - 2, height - 2);
        graphics.setColor(16502153);
        graphics.fillRect(left + 1, top + 1, width - 2, height - 2);
        graphics.setColor(11364864);
        graphics.fillRect(left + 2, top + 2, width - 4, height - 4);
        graphics.setColor(14462075);
        graphics.fillRect(left + 3, top + 3, width - 6, height - 6);
        graphics.setColor(16773070);
        graphics.fillRect(left + 5, top + 5, width - 10, height - 10);
        graphics.setColor(14602158);
        graphics.fillRect(left + 7, top + 7, width - 14, height - 14);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(197120);
        // The edge lines stop 7 px short of each end so the 7x7 corner images can cover the
        // corners.
        graphics.drawLine(left + 7, top, left + width - 7, top);
        graphics.drawLine(left + 7, top + height - 1, left + width - 7, top + height - 1);
        graphics.drawLine(left, top + 7, left, top + height - 7);
        graphics.drawLine(left + width - 1, top + 7, left + width - 1, top + height - 7);
        // the same corner image is mirrored/rotated for the other three corners
        graphics.drawImage(Cursor.bianjiaoxiaImage, left, top, 0);
        SoundManager.drawTransformed(graphics, Cursor.bianjiaoxiaImage, 
                0, 0, 7, 7, left + width - 7, top, SoundManager.flipHorizontal);
        SoundManager.drawTransformed(graphics, Cursor.bianjiaoxiaImage, 
                0, 0, 7, 7, left, top + height - 7, SoundManager.flipVertical);
        SoundManager.drawTransformed(graphics, Cursor.bianjiaoxiaImage, 
                0, 0, 7, 7, left + width - 7, top + height - 7, SoundManager.rotate180);
    }
    
    private void drawMainMenu(Graphics graphics) {
        String[] baseY;
        // The panel is six character widths wide and four rows plus 20 px tall. For example,
        // lineHeight 16 gives a height of 84. Anchor 17 below is HCENTER|TOP.
        int textWidth  = cjkCharWidth * 6;
        int panelHeight = (lineHeight << 2) + 20;
        int panelX = (screenWidth  - textWidth)  / 2;
        int panelY = (screenHeight - panelHeight) / 2;
        drawPanel(graphics, panelX, panelY, textWidth, panelHeight);
        baseY = new String[] {"\u7ee7\u7eed\u6e38\u620f",
                                           "\u6e38\u620f\u8bbe\u7f6e",
                                           "\u6e38\u620f\u5e2e\u52a9",
                                           "\u56de\u4e3b\u83dc\u5355"};
        graphics.setColor(10916732);
        graphics.drawString(baseY[0], screenWidth    >> 1, panelY + 10,                17);
        graphics.drawString(baseY[1], screenWidth    >> 1, panelY + 10  +  lineHeight * 1, 17);
        graphics.drawString(baseY[2], screenWidth    >> 1, panelY + 10  +  lineHeight * 2, 17);
        graphics.drawString(baseY[3], screenWidth    >> 1, panelY + 10  +  lineHeight * 3, 17);
        // The selected entry is drawn again over itself in the highlight color. menuIndex2 must
        // stay within 0..3 or the array index fails.
        graphics.setColor(   5389363);
        graphics.drawString(baseY[menuIndex2], screenWidth    >> 1, panelY + 10  +  lineHeight * menuIndex2, 17);
    }
    
    /**
     * Runs the action of the selected main-menu entry. Cases 1 and 2 reset hoverIndex before using
     * it, so the submenu opens on its first row.
     */
    private void updateMenuState() {
        switch (menuIndex2) {
        case 0: 
            resumeMusic();
            if (creditsDone) {
                creditsDone = false;
            }
            if (aboutOpen) {
                aboutOpen = false;
            }
            break;
        case 1: 
            firstFrame = true;
            hoverIndex = 0;
            confirmPending = true;
            break;
        case 2: 
            firstFrame = true;
            hoverIndex = 0;
            keyPressed = true;
            pageIndex = 0;
            // The help text is wrapped to ten character widths, the same width drawHelp uses.
            wrappedLines = Cursor.wrapText(
                    helpTexts[hoverIndex], cjkCharWidth * 10, 0);
            break;
        case 3: 
            exitPending = true;
            break;
        default:
            break;
        }
    }
    
    /**
     * Picks the music track from activeMenuItem and chapter. Values outside the listed ranges, and
     * other chapters, leave the music unchanged.
     */
    private static void resumeMusic() {
        if (activeMenuItem == 3 
                || activeMenuItem == 4 
                || activeMenuItem == 100) {
            SoundManager.playTrack(3, -1);
        } else if ((activeMenuItem < 5 || activeMenuItem >= 11)
                && activeMenuItem != 20) {
            if (chapter == 44) {
                SoundManager.playTrack(1, -1);
            } else if (chapter == 1) {
                SoundManager.playTrack(2, -1);
            }
        }
    }
    
    private void drawRecordList(Graphics graphics) {
        int nameX = (screenWidth >> 1) - (cjkCharWidth << 1);
        graphics.setClip(5, 0, screenWidth - 10, screenHeight - 27);
        drawPanel(graphics, 5, 0, screenWidth - 10, screenHeight - 27);
        Cursor.drawHeaderBar(graphics, 5, lineHeight + 9 - 3, screenWidth - 10);
        Cursor.drawHeaderBar(graphics, 5, screenHeight - 90, screenWidth - 10);
        graphics.setColor(5389363);
        graphics.drawString("\u8bfb\u53d6\u8bb0\u5f55", screenWidth >> 1, 8, 17);
        Cursor.drawFooter(graphics, 0);
        if (saveNames[loadStage].equals("\u7a7a")) {
            graphics.drawImage(Cursor.buyButtonPressedImage, 
                    (Cursor.footerImage.getWidth() - Cursor.buyButtonPressedImage.getWidth()) / 2, 
                    screenHeight - Cursor.footerImage.getHeight()
                    + (Cursor.footerImage.getHeight() - Cursor.buyButtonPressedImage.getHeight()) / 2, 0);
        }
        // Rows start at y=100, spaced lineHeight+10 apart.
        for (int iter = 0; iter < 3; iter++) {
            if (iter == loadStage) {
                // blinking cursor next to the selected slot
                if (encounterSteps / 2 % 2 == 0) {
                    graphics.drawImage(Cursor.cursorImage7, nameX - Cursor.cursorImage7.getWidth(), 
                            100 + iter * (10 + lineHeight) + 7, 6);
                } else {
                    graphics.drawImage(Cursor.cursorImage7, nameX + 2 - Cursor.cursorImage7.getWidth(), 
                            100 + iter * (10 + lineHeight) + 7, 6);
                }
            }
            graphics.drawString(Cursor.expLabels[iter], nameX, 
                    100 + iter * (10 + lineHeight), 0);
        }
        graphics.drawString(saveNames[loadStage], screenWidth >> 1, screenHeight - 75, 17);
        if (consumeKeyAndReset(17)
                || isConfirmPressed()) {
            clearKeys();
            // A slot whose name equals the marker string compared here is not loaded. The confirm
            // key is still consumed.
            if (!saveNames[loadStage].equals("\u7a7a")) {
                // Drops the menu images and stops sound before switching to state 9 with
                // battleResult 2.
                Cursor.bgImage = null;
                Cursor.bgImage2 = null;
                SoundManager.stopAll();
                battleResult = 2;
                lastEnemyIndex = 0;
                setState((byte) 9);
            }
        } else {
            if (consumeKeyAndReset(18)) {
                loadStage = 0;
                setState((byte) 6);
                clearKeys();
                return;
            }
            // Slot selection wraps within 0..2 in both directions.
            if (consumeKeyAndReset(13) || consumeKeyAndReset(8)) {
                loadStage++;
                if (loadStage > 2) {
                    loadStage = 0;
                }
                clearKeys();
            } else if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                loadStage--;
                if (loadStage < 0) {
                    loadStage = 2;
                }
                clearKeys();
            }
        }
    }
    
    private void drawSettings(Graphics graphics) {
        graphics.setClip(5, 0, screenWidth - 10, screenHeight - 27);
        drawPanel(graphics, 5, 0, screenWidth - 10, screenHeight - 27);
        Cursor.drawHeaderBar(graphics, 5, lineHeight + 9 - 3, screenWidth - 10);
        graphics.setColor(5389363);
        graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", screenWidth >> 1, 8, 17);
        if (savedActive) {
            // The x position centers a label five character widths wide.
            graphics.drawString("声音：开启", (screenWidth - cjkCharWidth * 5) >> 1, 116, 0);
        } else {
            graphics.drawString("声音：关闭", (screenWidth - cjkCharWidth * 5) >> 1, 116, 0);
        }
        if (exitRequested) {
            graphics.drawString("地图：开启", 
                    (screenWidth - cjkCharWidth * 5) >> 1, 116 + lineHeight * 1, 0);
        } else {
            graphics.drawString("地图：关闭", 
                    (screenWidth - cjkCharWidth * 5) >> 1, 116 + lineHeight * 1, 0);
        }
        // scrolling text line, wraps around once it has left the screen
        initialWidth--;
        // The text moves 1 px left per frame. Its width is estimated as length times the width of
        // one fixed character. Example: 20 characters at 12 px restart at screenWidth once x drops
        // below -240.
        if (initialWidth + helpText.length() * font.charWidth('\u6b63') < 0) {
            initialWidth = screenWidth;
        }
        graphics.setColor(0);
        graphics.drawString(helpText, initialWidth, 32, 0);
        // hoverIndex 0 or 1 selects the row. The cursor sits 5 px left of the labels.
        graphics.drawImage(Cursor.cursorImage7, 
                ((screenWidth - cjkCharWidth * 5) >> 1) - Cursor.cursorImage7.getWidth() - 5, 
                116 + lineHeight * hoverIndex, 0);
    }
    
    private void drawHelp(Graphics graphics) {
        graphics.setClip(5, 0, screenWidth - 10, screenHeight - 27);
        drawPanel(graphics, 5, 0, screenWidth - 10, screenHeight - 27);
        int boxY = lineHeight + 6 - 2;
        Cursor.drawHeaderBar(graphics, 5, boxY, screenWidth - 10);
        Cursor.drawHeaderBar(graphics, 5, boxY + 12 + 11, screenWidth - 10);
        graphics.setColor(5389363);
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", screenWidth / 2, 8, 17);
        // The tab strip keeps a 36 px margin on each side. helpImage is cut into three equal
        // slices, each drawn from a 47x11 source area. Example: screen 240 and image 141 give
        // spacing (240-72-141)/2 = 13.
        int spacing = (screenWidth - 72 - Cursor.helpImage.getWidth()) / 2;
        for (int iter = 0; iter < 3; iter++) {
            SoundManager.drawTransformed(graphics, Cursor.helpImage,
                    iter * (Cursor.helpImage.getWidth() / 3), 0, 47, 11,
                    36 + iter * (Cursor.helpImage.getWidth() / 3 + spacing), boxY + 10, 0);
            if (hoverIndex == iter) {
                graphics.drawImage(Cursor.cursorImage7, 
                        36 + iter * (Cursor.helpImage.getWidth() / 3 + spacing),
                        boxY + 10 + Cursor.cursorImage7.getHeight() / 2, 10);
            }
        }
        drawTextLines(graphics, wrappedLines, (screenWidth - cjkCharWidth * 10) / 2, 66,
                cjkCharWidth * 10 , lineHeight * 10, cjkCharWidth * 10, 5389363);
        drawScrollBar(graphics, screenWidth - 20, 66, lineHeight * 10);
        Cursor.drawFooter(graphics, 2);
        if (consumeKeyAndReset(18)) {
            maxPage = 0;
            pageIndex = 0;
            setState((byte) 6);
        } else if (consumeKeyAndReset(10) || consumeKeyAndReset(4)) {
            maxPage = 0;
            pageIndex = 0;
            hoverIndex--;
            if (hoverIndex < 0) {
                hoverIndex = 2;
            }
            wrappedLines = Cursor.wrapText(helpTexts[hoverIndex], 
                    cjkCharWidth * 10 , 0);
        } else if (consumeKeyAndReset(12) || consumeKeyAndReset(6)) {
            maxPage = 0;
            pageIndex = 0;
            hoverIndex++;
            if (hoverIndex > 2) {
                hoverIndex = 0;
            }
            wrappedLines = Cursor.wrapText(helpTexts[hoverIndex], 
                    cjkCharWidth * 10 , 0);
        } else if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
            if (pageIndex > 0) {
                pageIndex--;
            }
            clearKeys();
            return;
        } else if (consumeKeyAndReset(13) || consumeKeyAndReset(8)) {
            if (pageIndex < maxPage) {
                pageIndex++;
            }
        } else {
            // With no recognised key, the keys are left uncleared.
            return;
        }
        clearKeys();
    }
    
    private void drawHelpPage(Graphics graphics) {
        graphics.setClip(5, 0, screenWidth - 10, screenHeight - 27);
        drawPanel(graphics, 5, 0, screenWidth - 10, screenHeight - 27);
        int boxY = lineHeight + 6 - 2;
        Cursor.drawHeaderBar(graphics,5, boxY, screenWidth - 10);
        Cursor.drawHeaderBar(graphics,5, boxY + 12 + 11, screenWidth - 10);
        graphics.setColor(5389363);
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", screenWidth / 2, 8, 17);
        int spacing = (screenWidth - 72 - Cursor.helpImage.getWidth()) / 2;
        for (int iter = 0; iter < 3; iter++) {
            SoundManager.drawTransformed(graphics, Cursor.helpImage, 
                    iter * (Cursor.helpImage.getWidth()
                    / 3), 0, 47, 11, 36 + iter * (Cursor.helpImage.getWidth()
                    / 3 + spacing), boxY + 10, 0);
            if (hoverIndex == iter) {
                graphics.drawImage(Cursor.cursorImage7, 
                        36 + iter * (Cursor.helpImage.getWidth() / 3 + spacing), 
                        boxY + 10 + Cursor.cursorImage7.getHeight() / 2, 10);
            }
        }
        drawTextLines(graphics, wrappedLines, 
                (screenWidth - cjkCharWidth * 10) / 2, 55, cjkCharWidth * 10, 
                lineHeight * 10, cjkCharWidth * 10, 5389363);
        drawScrollBar(graphics, screenWidth - 20, 66, lineHeight * 10);
    }
    
    /**
     * Reads maxPage and pageIndex, so it must run after drawTextLines in the same frame. maxPage 0
     * means everything fits and nothing is drawn.
     */
    private void drawScrollBar(Graphics graphics, int left, int top, int height) {
        if (maxPage == 0) {
            return;
        }
        int barHeight = height ;
        // The track is split into maxPage+1 equal steps, and the thumb is one step tall. Example:
        // height 160 and maxPage 3 give stepH 39 and trackH 158, centered 1 px below top.
        int stepH  = (height  - 2) / (maxPage  + 1);
        int thumbOffset = stepH  * pageIndex;
        int trackH = stepH  * (maxPage + 1) + 2;
        int trackY = top + (barHeight - trackH) / 2;
        graphics.setClip(left, trackY, 5, trackH);
        graphics.setColor(11364864);
        graphics.fillRect(left, trackY, 5, trackH);
        graphics.setClip(left + 1, trackY + 1, 3, trackH - 2);
        graphics.setColor(3550763);
        graphics.fillRect(left + 1, trackY + 1, 3, trackH - 2);
        graphics.setClip(left + 1, trackY + 1 + thumbOffset, 
                3, stepH);
        graphics.setColor(14462075);
        graphics.fillRect(left + 1, trackY + 1 + thumbOffset,
                3, stepH);
        graphics.setClip(left + 2, trackY + 1 + thumbOffset  + 1,
                1, stepH - 2);
        graphics.setColor(16773070);
        graphics.fillRect(left + 2, trackY + 1 + thumbOffset  + 1,
                1, stepH - 2);
        SoundManager.drawTransformed(graphics, Cursor.cornerImage2, 0, 0,
                5, 7, left - 1 - Cursor.cornerImage2.getHeight() / 2 + 2, 
                trackY - 9 + 1, SoundManager.rotate270);
        SoundManager.drawTransformed(graphics, Cursor.cornerImage2, 0, 0, 5, 7,
                left - 1, trackY + trackH, SoundManager.rotate90);
    }

    /**
     * Draws as many rows as fit starting at pageIndex, and stores how far paging can go in
     * maxPage. Leftover height is split above and below the rows.
     */
    private void drawTextLines(Graphics graphics, String[] text, int left, int top, 
            int width, int height, int textWidth, int color) {
        int textX = left + (width - textWidth) / 2;
        int rowHeight = GameState.lineHeight;
        int rowCount = height / rowHeight;
        int textY = top + (height - rowCount * rowHeight) / 2;
        // maxPage is the number of lines beyond the visible rows, never below 0.
        maxPage = text.length - rowCount ;
        if (maxPage < 0) {
            maxPage = 0;
        }
        graphics.setColor(color);
        for (int iter = 0; iter < rowCount && iter < text.length ; iter++) {
            graphics.drawString(text[iter + pageIndex], textX, 
                    textY + iter * rowHeight, 0);
            // In state 12, the first two text lines get a centered heading drawn over them.
            if (state == 12 && iter + pageIndex == 0) {
                graphics.drawString("\u4fee\u7f57\u4e4b\u6b87", screenWidth >> 1, textY + iter * rowHeight, 17);
            }
            if (state == 12 && iter + pageIndex == 1) {
                graphics.drawString("软件版本V1.0.0", screenWidth >> 1, textY + iter * rowHeight, 17);
            }
        }
    }
    
    /**
     * An inner radius of 0 collapses the four inner points onto the screen center. The outer ring
     * gets radius 400.
     */
    private void resetSpin(int ring) {
        angle = 0;
        camY = 0;
        camZ = 400;
        computeVertices(angle, ring);
    }
    
    // angles in degrees are converted to fixed-point radians (2 * pi * 4096 = 25736)
    private void computeVertices(int spinAngle, int ring) {
        int centerX = screenWidth / 2;
        int centerY   = screenHeight / 2;
        int offX0 = camY * FixedMath.cosDegrees(25736 * (spinAngle + 45) / 360) / 4096;
        int offY0 = camY * FixedMath.sinDegrees(25736 * (spinAngle + 45) / 360) / 4096;
        p0x = centerX + offX0;
        p0y = centerY + offY0;
        int offX1 = camY * FixedMath.cosDegrees(25736 * (spinAngle + 135) / 360) / 4096;
        int offY1 = camY * FixedMath.sinDegrees(25736 * (spinAngle + 135) / 360) / 4096;
        p1x = centerX + offX1;
        p1y = centerY + offY1;
        int offX2 = camY * FixedMath.cosDegrees(25736 * (spinAngle + 225) / 360) / 4096;
        int offY2 = camY * FixedMath.sinDegrees(25736 * (spinAngle + 225) / 360) / 4096;
        battleCount = centerX + offX2;
        hpTotal = centerY + offY2;
        int offX3 = camY * FixedMath.cosDegrees(25736 * (spinAngle + 315) / 360) / 4096;
        int offY3 = camY * FixedMath.sinDegrees(25736 * (spinAngle + 315) / 360) / 4096;
        itemCount = centerX + offX3;
        mpTotal = centerY + offY3;
        // The outer ring at 60, 120, 240 and 300 degrees with radius camZ is only computed for
        // shape 1. Shape 0 leaves those fields unchanged.
        if (ring == 1) {
            int offX4 = camZ * FixedMath.cosDegrees(25736 * (spinAngle + 60) / 360) / 4096;
            int offY4 = camZ * FixedMath.sinDegrees(25736 * (spinAngle + 60) / 360) / 4096;
            atkTotal = centerX + offX4;
            q0y = centerY + offY4;
            int offX5 = camZ * FixedMath.cosDegrees(25736 * (spinAngle + 120) / 360) / 4096;
            int offY5 = camZ * FixedMath.sinDegrees(25736 * (spinAngle + 120) / 360) / 4096;
            defTotal = centerX + offX5;
            loadCount = centerY + offY5;
            int offX6 = camZ * FixedMath.cosDegrees(25736 * (spinAngle + 240) / 360) / 4096;
            int offY6 = camZ * FixedMath.sinDegrees(25736 * (spinAngle + 240) / 360) / 4096;
            q2x = centerX + offX6;
            q2y = centerY + offY6;
            int offX7 = camZ * FixedMath.cosDegrees(25736 * (spinAngle + 300) / 360) / 4096;
            int offY7 = camZ * FixedMath.sinDegrees(25736 * (spinAngle + 300) / 360) / 4096;
            expTotal = centerX + offX7;
            optionCount = centerY + offY7;
        }
    }
    
    /**
     * Each call fills the current shape, then rotates by -72 degrees and grows the inner radius by
     * 26. After ten calls angle reaches -720 and the call returns true. At that point camY has
     * grown from 0 to 260. The frame drawn always uses the vertices from the previous step.
     */
    private boolean drawRotatingPolygon(Graphics graphics, int shape) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        switch (shape) {
        case 0: 
            graphics.fillTriangle(p0x, p0y, p1x, p1y, battleCount, hpTotal);
            graphics.fillTriangle(p0x, p0y, itemCount, mpTotal, battleCount, hpTotal);
            break;
        case 1: 
            // The eight triangles fill the area between the inner square and the outer points.
            graphics.fillTriangle(p0x, p0y, p1x, p1y, atkTotal, q0y);
            graphics.fillTriangle(p1x, p1y, atkTotal, q0y, defTotal, loadCount);
            graphics.fillTriangle(p1x, p1y, battleCount, hpTotal, defTotal, loadCount);
            graphics.fillTriangle(battleCount, hpTotal, defTotal, loadCount, q2x, q2y);
            graphics.fillTriangle(battleCount, hpTotal, itemCount, mpTotal, q2x, q2y);
            graphics.fillTriangle(itemCount, mpTotal, q2x, q2y, expTotal, optionCount);
            graphics.fillTriangle(p0x, p0y, itemCount, mpTotal, expTotal, optionCount);
            graphics.fillTriangle(p0x, p0y, atkTotal, q0y, expTotal, optionCount);
            break;
        default:
            break;
        }
        if (angle > -720) {
            // While aboutOpen is set the animation holds still and keeps returning false.
            if (!aboutOpen) {
                angle -= 72 ;
                camY += 26 ;
                computeVertices(angle, shape);
            } else {
                return false;
            }
        } else {
            return true;
        }
        return false;
    }
    
    /**
     * The game argument is not used. Only the static configValues are set.
     */
    static void initConfig(GameState game) {
        configValues[0] = 44;
        configValues[1] = 16;
        configValues[2] = 0;
        configValues[3] = 3;
    }
    static int getPageLimit(GameState game) { return game.pageLimit; }
    static int getPageOffset(GameState game) { return game.pageOffset; }
    static byte getDirection(GameState game) { return game.direction; }

}
