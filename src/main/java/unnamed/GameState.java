package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// This file is one of eight excerpts of the game's main canvas class. This excerpt declares
// its fields and its constructor, which sets up the screen and runs the initial load steps.
// Members used here, declared in other parts:
//   public static void setState(byte state)
//   public final void loadStory()
//   public final void loadOptions()
//   public final void loadSkills()
//   public static void loadInventory()
public final class GameState extends Canvas implements Runnable {
    private byte fadeStep = 10;
    private byte fadeLevel = 0;
    private byte fadeMax = 15;
    /**
     * The slide runs between two offsets of equal size and opposite sign, so a full slide spans
     * 480 pixels.
     */
    private short slideFrom = -240;
    private short slideTo = 240;
    private boolean sliding = false;

	// Static
    private static MIDlet midlet = null;
    public static GameState instance = null;

    // Game thread control
    public Thread gameThread = null;
    private long startTime = 0;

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
    private int introFrame = 0;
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
    public Dialog level;
    public static byte currentChapter = 0;
    public static boolean detailsOpen = false;
    NpcRegistry dialog;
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
    private Image[] menuImages = new Image[2];
    public Thread loaderThread = null;
    public boolean loadDone = false;
    private boolean firstFrame = true;
    public static int encounterSteps = 0;
    /**
     * The bar lengths ascend, from 40 up to 240.
     */
    private short[] barLengths = new short[]{40, 90, 140, 180, 240};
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

    private int menuIndex = 0;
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
    private String[] contentLines = new String[] {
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

    private int holdStart, holdEnd;

    private int battleCount, itemCount, goldCount, levelCount;
    private int hpTotal, mpTotal, atkTotal, defTotal;
    private int bonusSum, expTotal;

    private int scrollSum, loadCount, menuCount, optionCount;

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

}
