/*
 * Runs the game as a single Canvas state machine. The static state picks what paint draws, and for
 * most states paint also reads keys and calls setState; run only updates play (7) and credits (14)
 * before a synchronous repaint. Key events set bits in heldKeys and pendingKeys, and the consume
 * methods test those bits and usually clear them, so each press acts once. Resource loading,
 * battle setup and teardown advance one step per frame on the shared stepCounter. Each save slot
 * has four stores (option, story, proskill, beibao). A load creates record 1 when it is missing,
 * and a save overwrites it.
 */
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
 * Game progress and settings are saved to RecordStores. Every store name ends in saveSlot, so
 * each save slot has its own set of stores.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * Used by drawSplash in state 16. The title background is cut into strips stripHeight pixels
     * tall: even strips slide in from slideLeftX and odd ones from slideRightX, slideSpeed pixels
     * per frame. Starting at -240 and 240 and moving 15 px per frame, they meet at 0 after 16
     * frames, when slideDone latches and the strips stop.
     */
    private byte stripHeight = 10;
    /**
     * Blink timer for the start prompt. drawSplash post-increments it and sets it back to 0 once
     * the tested value exceeds 10, so it cycles through 12 values and the prompt is drawn on the 6
     * frames where it is above 5.
     */
    private byte blinkCounter = 0;
    private byte slideSpeed = 15;
    private short slideLeftX = -240;
    private short slideRightX = 240;
    private boolean slideDone = false;

	// Static
    private static MIDlet midlet = null;
    /**
     * The canvas built by the constructor, reachable from other classes without passing a
     * reference.
     */
    public static GameState instance = null;

    // Game thread control
    public Thread gameThread = null;
    /**
     * Milliseconds the last loop pass took, including the synchronous paint; run sleeps for
     * whatever is left of 80 ms.
     */
    private long frameTime = 0;

    // Screen dimensions
    public static int screenWidth = 0;
    /**
     * Both sizes are read once, after full-screen mode is switched on in the constructor. Some
     * layouts use fixed 240 and 320 values instead, for example the BetScreen size and the menu
     * button positions.
     */
    public static int screenHeight = 0;

    // Font
    public static Font font = null;
    /**
     * Width of one CJK glyph in the small system font, used as the layout unit: text boxes are 10
     * glyphs wide, the pause panel is 6, and settings rows are centred on 5.
     */
    private static int cjkCharWidth = 0;
    /**
     * Font height in pixels. Line spacing, the 10-line text boxes, panel heights and credit
     * scrolling are all multiples of it.
     */
    public static int lineHeight = 0;

    // 状态
    private static byte state = 0;
    /**
     * Only 0 and 4 are acted on. run updates the play scene for both, and paint draws the command
     * menu over the scene only for 4. Key 18 in free play sets it to 4; setSubState is the public
     * setter.
     */
    private static byte subState = 0; // 子状态

    /**
     * Logo splash, state 3: logoImage is the logo on screen, logoIndex counts logos already
     * loaded, and logoTimer[0] holds the time the current logo appeared.
     */
    private Image logoImage = null;
    private int logoIndex = 0;
    /**
     * Sound prompt images for state 4. Each is loaded on the first frame it is null and drawn from
     * the next frame on, and both are dropped when the prompt is answered.
     */
    private Image soundPromptImage = null;
    private Image softKeyImage = null;

    /**
     * Key bit masks, indexed by the keyId the consume methods take. Bits 0 to 9 are number keys 0
     * to 9, 10 is LEFT, 11 UP, 12 RIGHT, 13 DOWN, 14 FIRE, 15 star, 16 pound, 17 key code -6, 18
     * key code -7 and 20 key code -8. heldKeys follows presses and releases.
     */
    private static int heldKeys = 0;
    /**
     * Copy of heldKeys taken on every press. Consuming a key clears its bit here, so a tap
     * released before the next frame is still seen exactly once.
     */
    private static int pendingKeys = 0;
    /**
     * Set at battle load step 11 and cleared on return from battle, on confirming a defeat and in
     * reset. BattleController keeps its own inBattle flag, which is set two steps later.
     */
    public static boolean inBattle = false;
    /**
     * Current map number. It is saved first in the story record, compared throughout for
     * map-specific behaviour (29 for the finale, 44 for the opening map), and replaced by
     * nextScene[0] in reset.
     */
    public static short mapId = 0;
    /**
     * Story position, stored right after mapId. Many branches compare it with exact values, so
     * each number's meaning lives in those comparisons.
     */
    public static short storyProgress = 0;
    public static boolean dialogOpen = false;
    public static boolean openingShot = false;
    /**
     * Four party rows. Column 0 is a member code: -1 for an empty row, and 0 to 3 for Player2,
     * SkillSprite, PlayerSkills and HeroSprite. Most loops stop at the first -1, so members must
     * fill rows from 0. Column 1 is a done flag that script states 5 to 7, 23 and 31 wait on.
     */
    public static short[][] partySlots = new short[4][2];
    /**
     * Built at resource step 1 of state 15 and used by nearly every later state, so nothing that
     * touches it may run before that step.
     */
    public Cursor hud;
    /**
     * Fade request used in play. It is set to 1 by the chapter title card; while it is between 1
     * and 4, run's sceneFade switch handles the fade instead of the normal play updates.
     */
    public static byte sceneFade = 0;
    public static boolean eventPopupOpen = false;
    /**
     * Only checked for null before the static ThingManager.updateThings is called each play frame;
     * this class never assigns it.
     */
    ThingManager thingManager;
    /**
     * Stage of the scripted fades. paintStage advances it on map 29 as fadeStep runs out,
     * sceneFade and the first chapter's start also set it, and the finale steps in run wait for
     * particular values.
     */
    public static byte animPhase = 0;
    public static short trackedRoleId = -1;
    public static short trackedSpriteType = -1;
    /**
     * Set when key 18 opens the command menu. While it is set, the pause key is ignored and run
     * calls hud.updateMenu instead of the other play updates.
     */
    public static boolean hudMenuOpen = false;
    /**
     * Puzzle flags for map 22. loadBlocks sets them from storyProgress 2151, 2152 and 2153 onward,
     * and reset clears them.
     */
    public static boolean puzzleEvent1Done = false;
    public static boolean puzzleEvent2Done = false;
    public static boolean puzzleEvent3Done = false;
    /**
     * Pause overlay in play. While it is set the scene is frozen, fades and wipes stop advancing,
     * the rotating polygon holds still, the prologue stops scrolling, and run sends keys to the
     * pause menu or its pages.
     */
    public static boolean pauseMenuOpen = false;
    /**
     * Settings and help sub-pages of the pause or credits menu. run handles them only together
     * with pauseMenuOpen or creditsMenuOpen.
     */
    private static boolean settingsOpen = false;
    private static boolean helpPageOpen = false;
    public static short dialogAction = 0;
    public static byte stageStep = 0;
    /**
     * Bet-screen wipe. betWipe 1 closes toward the BetScreen and 2 opens back to play, with
     * betWipeOffset running between 30 and 0 in steps of 3.
     */
    public static byte betWipeOffset = 0;
    public static byte betWipe = 0;
    /**
     * Thread that state 9 starts to load a chapter. loadDone is set to false just before it
     * starts, and state 9 waits for it to become true.
     */
    public Thread loaderThread = null;
    public boolean loadDone = false;
    /**
     * Forces one scene draw while the pause overlay is up, so the frozen background shows the
     * latest state. It is set whenever an overlay opens or closes.
     */
    private boolean redrawScene = true;
    /**
     * Counts loop passes and wraps to 0 at 10000. Only its parity and frameCount / 2 % 2 are read,
     * for the finale bar decay and the blinking save-slot pointer, and the wrap from the odd 9999
     * to 0 keeps the alternation.
     */
    public static int frameCount = 0;
    /**
     * Finale circle radii. barLimits[barIndex] is the radius the player pumps up; the next entry
     * is the goal, and the previous one (0 in round 0) is the failure floor. reset and the finale
     * steps restore 40, 90, 140, 190, 240.
     */
    private short[] barLimits = new short[]{40, 90, 140, 180, 240};
    /**
     * Finale step, read by run on map 29 from storyProgress 2519 on. Steps 0, 3, 6 and 9 are the
     * four pumping rounds, the other steps wait on animPhase or the script, and -1 and -2 are the
     * failure path.
     */
    public int finaleStep = 0;
    private int barIndex = 0;
    /**
     * Image shown between finale rounds. last1 is loaded when round 0 succeeds and stays for round
     * 3, last2 is loaded after round 6, and the image is dropped before the credits.
     */
    private Image finaleImage = null;
    /**
     * Y of the first scrolling line, shared by the prologue (state 21) and the credits (state 14).
     * Both start at screenHeight + 5 and subtract 3 per frame.
     */
    private short creditsScrollY = 0;
    /**
     * Pause menu over the credits, opened by hideNotify in state 14. It freezes the scroll and is
     * handled in run's state 14 branch.
     */
    private static boolean creditsMenuOpen = false;
    /**
     * Offset of the rest wipe drawn while hud.restPhase is 2/10 or 12/20. 30 leaves the screen
     * uncovered and 0 covers it; it moves 5 per frame.
     */
    private int wipeOffset = 0;
    /**
     * Battle sub-state of play, 0 when there is no battle: 2 loading, 3 opening, 4 active, 5
     * victory, 6/8/9 result panels, 11 return, 20 defeat, 30/31 return without defeat marks, 100
     * banner. The values 21 and 42 appear only in the pause-blocking lists.
     */
    public static byte battlePhase = 0;
    /**
     * After the opening effect, 0 goes straight to the active battle. Any other value first shows
     * the phase-100 banner for 17 frames, drawn with this value.
     */
    public byte encounterType = 0;
    private byte waveId = 0;
    /**
     * (roleId, spriteType) pairs of the map sprites that started the battle. After the battle they
     * are matched against ActorRegistry: phase 11 hides them as defeated, phase 31 gives chasing
     * ones grace ticks.
     */
    private short enemyRole1 = -1;
    private short enemyRole2 = -1;
    private short enemyRole3 = -1;
    private short enemyType1 = -1;
    private short enemyType2 = -1;
    private short enemyType3 = -1;
    /**
     * Mode of each party row, saved at battle load step 2 and written back by returnFromBattle.
     * startBattle fills it with -1.
     */
    private byte[] partyModes = new byte[4];
    
    /**
     * These per-slot arrays, like learnedSkills, enemyTypes and partyStats, have four rows, one per
     * slot.
     */
    public short[][] battleDrops = new short[4][4];
    /**
     * Per-row experience award: column 0 is a member code (-1 for no award), column 1 the amount,
     * and column 2 is 1 when the award may also raise the level. battleDrops above holds money in
     * column 0 and item ids in columns 1 to 3.
     */
    public int[][] expRewards = new int[4][3];
    
    /**
     * True when applyBattleRewards granted one of the fixed skill unlocks; false otherwise and at
     * battle start.
     */
    public static boolean skillLearned = false;
    /**
     * Skill id unlocked for each member by the last reward, set to -1 by startBattle. learnSkill
     * ignores values below 6000.
     */
    public short[] learnedSkills = new short[4];
    public short[] enemyTypes = new short[4];
    /**
     * Battle end parameters, passed to setupBattle at load step 11 and cut to short there.
     */
    private int endRule = -1;
    private int watchedEnemy = -1;
    private int endHpPercent = -1;
    /**
     * Level cap. addExp gives nothing to a member at the cap and clamps experience to
     * cumulativeScore(40), which is 1,066,000.
     */
    public static byte maxLevel = 40;

    /**
     * Start time of the logo on screen, held in a one-element array. 0 means no logo has been
     * timed yet, so the first check finds the delay already over.
     */
    private long[] logoTimer = new long[1];

    /**
     * Camera pan state in map pixels. cameraX/Y is the current screen centre and cameraTargetX/Y
     * the goal set by setCameraTarget; moveCamera steps from one toward the other.
     */
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int cameraTargetX = 0;
    private static int cameraTargetY = 0;

    /**
     * Pixels per axis per moveCamera call; within this distance the final step snaps onto the
     * target.
     */
    public static int cameraSpeed = 5;
    public static boolean showTiles = true;
    /**
     * Stored in the option record. The settings screens edit minimapChoice and copy it here only
     * on confirm.
     */
    public static boolean minimapOn = false;
    /**
     * Created when the closing wipe passes offset 15. It is dropped when the opening wipe reaches
     * 30 or the teardown state releases it.
     */
    private BetScreen betScreen;
    public static boolean betScreenOpen = false;
    /**
     * Main-menu labels in the order paintMenu's cases act on them: 0 starts a new game, 1 loads
     * (grey and skipped while all three saveNames are the empty marker), 2 settings, 3 help, 4
     * about, 5 exit.
     */
    private String[] menuLabels = new String[] {
        "新的冒险",
        "读取存档",
        "游戏设置",
        "游戏帮助",
        "关于",
        "退出游戏"
    };

    /**
     * Frame count of the menu slide-in (state 20). It is never reset, so the slide plays only on
     * the first visit.
     */
    private int introFrame = 0;
    /**
     * Selected entry, shared by the main menu (0 to 5) and the pause and credits menus (0 to 3).
     * drawPauseMenu indexes its four labels with it, so every code that opens a pause menu sets it
     * to 0 first.
     */
    private byte menuIndex = 0;
    /**
     * Frames left before the exit entry quits; 0 means the menu takes input.
     */
    private byte exitCountdown = 0;
    /**
     * Why state 9 was entered: 0 for a chapter change, 1 for a new game (which leads to the
     * prologue), 2 for a load from the save list. reset stores party state only while it is 0, and
     * state 9 sets it back to 0 when done.
     */
    public byte loadMode = 0;
    /**
     * Frame counter shared by many states and battle phases: loading steps, the title card,
     * victory and defeat timers, the inn rest and the banner. Each transition sets it to 0 for the
     * next user.
     */
    public static short stepCounter = 0;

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
    /**
     * Picks a pair in chapterTitles: entry 2k is the heading and 2k+1 the subtitle. State 9 shows
     * the card only when this is non-zero, and the card sets it back to 0.
     */
    public byte chapterIndex = 0;
    /**
     * Sixteen entries in heading/subtitle pairs, so chapterIndex can run from 0 to 7.
     */
    private String[] chapterTitles = new String[] {
        "", "", "序章", "城阳谷的杀戮", "第一章", "猎户村的少年", "第二章", "将军的援助", "第三章", "战斗在通天之路", "第四章", "岚和雨", "第五章", "修罗界的公主", "最终章", "显圣封魔"
    };
    /**
     * Destination of the next scene, filled by setSceneParams or setNewGameScene in the order map,
     * tile row, tile column, facing.
     */
    public static short[] nextScene = new short[4];
    /**
     * Target cell of each quad block, copied from columns 6 and 7 of the marked rows. Mode 1 of
     * loadBlocks reuses this array without reallocating it.
     */
    public static short[][] blockTargets = null;
    public static Vector quadBlocks = null;
    /**
     * Inn rest sequence: paint moves innRestPhase from 0 to 1, run refills the party and moves it
     * to 2 after two frames, and paint ends the rest at 2.
     */
    public static boolean innResting = false;
    public static byte innRestPhase = 0;
    /**
     * Player position read from the story record; in this class only the package-level getters at
     * the end read them.
     */
    private int savedTileY = 0;
    private int savedTileX = 0;
    private byte savedFacing = 0;
    /**
     * Chosen at the start-up prompt and changed by the settings screens; the option record does
     * not store it.
     */
    public boolean soundOn = true;
    /**
     * Active save slot, 0 to 2. Every store name is built from it, so it must be set before any
     * load or save call.
     */
    public static int saveSlot= 0;
    /**
     * Display name of each slot from the option record. The literal 空 marks an empty slot; menus
     * compare against it, and currentTimestamp returns it on failure.
     */
    public static String[] saveNames = new String[3];
    /**
     * Four flags kept in the option record: written true for a new slot and otherwise passed
     * through load and save unchanged here.
     */
    public boolean freshStartLei = false;
    public boolean freshStartJing = false;
    public boolean freshStartLan = false;
    public boolean freshStartHuaiYu = false;
    /**
     * Saved party numbers, 4 rows of 15 ints, stored together with skillStates in the proskill
     * record.
     */
    public int[][] partyStats = new int[4][15];
    /**
     * Skill pairs per member, with 6, 9, 6 and 9 rows. The 30 pairs of two shorts take 120 bytes,
     * so a proskill record is 240 + 120 = 360 bytes.
     */
    public short[][][] skillStates = new short[][][] {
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

    /**
     * Scrolls right to left one pixel per frame along the top of both settings screens.
     */
    private String settingsHint = "方向键左键（4键）、方向键右键（6键）开启/关闭，方向键上键（2键）、方向键下键（8键）选择";
    /**
     * Text of the about page (state 12). drawTextLines draws two fixed centred strings over its
     * first two rows.
     */
    private String aboutText = "\n \n \n游戏开发商：示例工作室\n客服电话：0000-00000000";
    /**
     * Set by pause-menu entry 3. The next pass of run sees it and switches to the teardown state
     * 19, which clears it.
     */
    private boolean quitToMenu = false;
    /**
     * X of the scrolling hint. Each settings frame decrements it and sends it back to screenWidth
     * once the whole string, measured as its length times one glyph width, is past the left edge.
     */
    private int hintX = screenWidth;

    /**
     * Working copies edited on the settings screens. They reach minimapOn and soundOn only on
     * confirm, so leaving with key 18 drops the edits.
     */
    private boolean minimapChoice = false;

    private boolean soundChoice = false;
    /**
     * Hovered row, shared by the settings screens (0 sound, 1 minimap) and the help tabs (0 to 2).
     * Every code that opens one of them resets it.
     */
    private int hoverIndex = 0;
    /**
     * Text paging: drawTextLines sets maxPage to the number of lines that do not fit, pageIndex is
     * the first line shown, and the key handlers keep pageIndex within 0 to maxPage.
     */
    private int maxPage = 0;
    private int pageIndex = 0;
    private String[] wrappedLines = null;
    /**
     * Rotating polygon state: angle in degrees, innerRadius of the growing square, and outerRadius
     * of the outer quad that only shape 1 uses.
     */
    private short angle = 0;
    private short innerRadius = 0;
    private short outerRadius = 0;

    /**
     * Vertices written by computeVertices: p0 to p3 form the inner square and q0 to q3 the outer
     * quad.
     */
    private int p0x, p1x;

    private int p2x, p3x, p0y, p1y;
    private int p2y, p3y, q0x, q1x;
    private int q2x, q3x;

    private int q0y, q1y, q2y, q3y;

    // ---- Constructor ----

    public GameState(MIDlet midlet) {
        // Sets up the screen, font and sound, loads all three slots so the save list can show
        // every slot's name, and starts the logo splash. The game thread is started by showNotify,
        // not here.
        super();
        // Full-screen mode is switched on before the size is read, so that getWidth and getHeight
        // report the full-screen area.
        this.setFullScreenMode(true);

        // Published before any load call runs, so code reached from those calls can already use
        // GameState.instance.
        instance = this;
        GameState.midlet = midlet;

        // Get actual screen size
        GameState.screenWidth = this.getWidth();
        GameState.screenHeight = this.getHeight();

        // Setup font - use default system font
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The glyph measured is a CJK character, matching the UI text, and its width becomes the
        // layout unit used throughout.
        cjkCharWidth = font.charWidth('\u56fd');
        lineHeight = font.getHeight();

        (new SoundManager()).initTracks();

        // Initial load steps, run once for each save slot 0 to 2
        GameState.saveSlot = 0;
        // Each group of four load calls has saveSlot set first and runs in the order options,
        // story, skills, inventory. A step added to one group needs adding to all three.
        this.loadOptions();
        this.loadStory();
        this.loadSkills();
        this.loadInventory();
        GameState.saveSlot = 1;
        this.loadOptions();
        this.loadStory();
        this.loadSkills();
        this.loadInventory();
        // Every load writes into shared fields: mapId, storyProgress, partySlots, party stats, the
        // inventory and minimapOn. After the last group they hold slot 2's values and saveSlot
        // stays 2. Only saveNames keeps a separate entry per slot.
        GameState.saveSlot = 2;
        this.loadOptions();
        this.loadStory();
        this.loadSkills();
        this.loadInventory();
        // State 3 is entered only after all three slots have finished loading.
        GameState.setState((byte) 3);
    }

    /**
     * Called for every repaint that run requests. Besides drawing, most states read keys and
     * change state here, so paint is the update step for every state except 7 and 14, which run
     * updates before painting.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        // State 7 is not cleared, so while the scene is frozen under the pause overlay the
        // previous frame's pixels stay underneath.
        if (state != 7) {
            clearScreen(g);
        }
        // States: 2 blank, 3 logos, 4 sound prompt, 6 main menu, 7 play, 9 chapter load, 10
        // settings, 11 help, 12 about, 13 quit, 14 credits, 15 resource load, 16 title splash, 17
        // save list, 19 teardown to menu, 20 menu slide-in, 21 prologue, 22 chapter title. Any
        // other value shows the wait text.
        switch (state) {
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
                // Within the delay, a key press skips the rest of it. Without a key the frame ends
                // here and the same logo stays.
                if (logoTimer[0] + delay > System.currentTimeMillis()) {
                    if (!this.consumeAnyKey()) {
                        return;
                    }
                } else {
                    logoTimer[0] = 0L;
                }
                // Reached once logo_1's delay is over. logo_1 is loaded again and stays in
                // logoImage until the sound prompt is answered and drops it.
                if (logoIndex >= 2) {
                    logoIndex = 0;
                    logoImage = SoundManager.loadImage("/logo_1.png");
                    setState((byte) 4);
                    return;
                } else {
                    // The new logo's timer starts now, and logoIndex moves on before the next
                    // frame computes that logo's delay.
                    logoTimer[0] = System.currentTimeMillis();
                    logoImage = SoundManager.loadImage(new StringBuffer().append("/logo_").append(logoIndex).append(".png").toString());
                    logoIndex++;
                    return;
                }
            case 4:
                // Each image appears one frame after it is loaded; the prompt text is drawn only
                // together with the image.
                if (soundPromptImage == null) {
                    soundPromptImage = SoundManager.loadImage("/Prodata/shengyinkaiqi.gxz");
                } else {
                    // Anchor 17 is TOP | HCENTER, so the image's bottom edge sits on the vertical
                    // centre and the question text starts 10 pixels below it.
                    g.drawImage(soundPromptImage, screenWidth >> 1, (screenHeight >> 1) - soundPromptImage.getHeight(), 17);
                    g.setColor(14978141);
                    g.drawString("开启声音？", (screenWidth >> 1), (screenHeight >> 1) + 10, 17);
                }
                if (softKeyImage == null) {
                    softKeyImage = SoundManager.loadImage("/Prodata/shengyinkaiqikey.gxz");
                } else {
                    SoundManager.drawTransformed(g, softKeyImage, 0, 0, 13, 9, 0, screenHeight - 9, 0);
                    SoundManager.drawTransformed(g, softKeyImage, 13, 0, 13, 9, screenWidth - 13, screenHeight - 9, 0);
                }
                // Both answers drop the three images, since they are only used here.
                // stepCounter is reset because state 15 uses it as its step counter.
                if (consumeKeyAndReset(17) || isConfirmPressed()) {
                    // Key 17 (key code -6) or confirm (FIRE or key 5) turns sound on; key 18 (key
                    // code -7) below turns it off. Both answers lead to state 15 with the same
                    // resets.
                    soundOn = true;
                    stepCounter = 0;
                    logoIndex = 0;
                    logoImage = null;
                    soundPromptImage = null;
                    softKeyImage = null;
                    setState((byte) 15);
                    clearKeys();
                    return;
                }
                if (consumeKeyAndReset(18)) {
                    soundOn = false;
                    stepCounter = 0;
                    logoIndex = 0;
                    logoImage = null;
                    soundPromptImage = null;
                    softKeyImage = null;
                    setState((byte) 15);
                    clearKeys();
                }
                return;
            case 6:
                this.paintMenu(g);
                return;
            case 7:
                // redrawScene lets the scene be drawn once even if the overlay is already open.
                // After that the scene is frozen while pauseMenuOpen is set.
                if (!pauseMenuOpen || redrawScene) {
                    redrawScene = false;
                    // Precedence: the BetScreen replaces everything, then an active battle, then
                    // the field scene with its panels and wipes.
                    if (betScreenOpen) {
                        betScreen.paint(g);
                    } else if (battlePhase != 0) {
                        switch (battlePhase) {
                            // Loading phase: for stepCounter below 11 the field is still painted
                            // under the growing black square. From step 12 loadBattleStep prepares
                            // the battle background, and the field is no longer painted.
                            case 2:
                                if (stepCounter < 11) {
                                    this.paintStage(g);
                                }
                                this.loadBattleStep(g);
                                break;
                            case 3:
                                // Opening phase: the battle is drawn, then the shape-1 black band
                                // is painted over it around a hole that widens each frame.
                                BattleController.getInstance().render(g);
                                hud.drawBattlePanel(g);
                                // The effect returns true when it has finished. encounterType then
                                // selects panel 4 or the banner panel 100, and each resets the frame
                                // counter.
                                if (this.drawRotatingPolygon(g, 1)) {
                                    if (encounterType == 0) {
                                        battlePhase = 4;
                                        stepCounter = 0;
                                    } else {
                                        battlePhase = 100;
                                        stepCounter = 0;
                                    }
                                }
                                break;
                            case 4:
                                // Active battle: the battle panel and dialog are left out while
                                // paused, so only the frozen battle shows under the overlay.
                                BattleController.getInstance().render(g);
                                if (!pauseMenuOpen) {
                                    hud.drawBattlePanel(g);
                                    if (dialogOpen) {
                                        hud.paint(g);
                                    }
                                }
                                break;
                            case 5:
                                BattleController.getInstance().render(g);
                                hud.drawBattlePanel(g);
                                // Victory: drawVictory receives the frame count that run advances
                                // to 20.
                                hud.drawVictory(g, stepCounter);
                                // levelUpArrows is cleared on every frame of this panel.
                                for (int x = 0; x < Cursor.levelUpArrows.length; x++) {
                                    Cursor.levelUpArrows[x] = 0;
                                }
                                clearKeys();
                                break;
                            case 6:
                                // Result panels 6, 8 and 9 draw only the hud panel. Because state
                                // 7 is not cleared, whatever the previous frame left stays
                                // underneath.
                                Cursor.rowsDrawn = 0;
                                hud.drawExpBars(g);
                                clearKeys();
                                break;
                            case 8:
                                Cursor.rowsDrawn = 0;
                                hud.drawRewardDialog(g);
                                break;
                            case 9:
                                Cursor.rowsDrawn = 0;
                                hud.drawSkillLearnDialog(g);
                                break;
                            case 20:
                                // Defeat: the battle stays visible for 10 frames, then the screen
                                // turns black, before run frees the battle at frame 12 and the
                                // tiles at frame 16.
                                if (stepCounter < 10) {
                                    BattleController.getInstance().render(g);
                                    hud.drawBattlePanel(g);
                                } else {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                }
                                hud.drawDefeat(g, stepCounter);
                                break;
                            case 30:
                                BattleController.getInstance().render(g);
                                hud.drawBattlePanel(g);
                                break;
                            case 100:
                                BattleController.getInstance().render(g);
                                hud.drawBattlePanel(g);
                                hud.drawEncounterBanner(g, stepCounter, encounterType);
                                break;
                            default:
                                break;
                        }
                    } else {
                        this.paintStage(g);
                        if (!pauseMenuOpen) {
                            // Below storyProgress 2517 the bottom-right icon is drawn; from 2517
                            // on, the map-29 finale owns the screen.
                            if (storyProgress < 2517) {
                                hud.drawBottomRightIcon(g);
                            }
                            if ((Player2.getInstance().questStep == 3)) {
                                hud.drawPuzzleHint(g);
                            }
                            // while the letterbox is shown, the panels below are drawn only in its state 3
                            boolean showPanels = true;
                            // The letterbox overrides the dialog and reward panels except in its
                            // state 3.
                            if ((Cursor.letterboxState > 0)) {
                                Cursor.drawLetterbox(g);
                                showPanels = Cursor.letterboxState == 3;
                            }
                            if (showPanels) {
                                if (dialogOpen) {
                                    hud.paint(g);
                                } else if (eventPopupOpen) {
                                    hud.drawEventPopup(g);
                                }
                            }
                        }
                        // Closing wipe: betWipeOffset drops by 3 each frame, except while the
                        // overlay menu is open. The BetScreen is built when betWipeOffset reaches 15
                        // and opened when it reaches 0. Both cases are hit only if betWipeOffset
                        // starts at a multiple of 3, for example 30.
                        if (betWipe == 1) {
                            if (!pauseMenuOpen) {
                                switch (betWipeOffset -= 3) {
                                    case 0:
                                        BetScreen.setState((byte) 1);
                                        betScreenOpen = true;
                                        betWipe = 0;
                                        clearKeys();
                                        break;
                                    case 15:
                                        betScreen = new BetScreen(240, 320, cjkCharWidth, lineHeight);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            for (int x = 0; x < (screenWidth / 16); x++) {
                                // Each 16-pixel column x gets a black bar 31 - betWipeOffset - x
                                // wide. With betWipeOffset 15, column 0 is fully covered (16) and
                                // column 5 gets 11. A zero or negative width draws nothing, so the
                                // bars sweep in diagonally from the left as betWipeOffset falls.
                                g.fillRect((x << 4), 0, 1 * 16 + 15 - betWipeOffset - x, screenHeight);
                            }
                        } else if (betWipe == 2) {
                            // Opening wipe after the BetScreen closes: betWipeOffset climbs from 0
                            // in steps of 3. At 15 the BetScreen is reset, and at 30 it is dropped
                            // and the wipe ends.
                            if (!pauseMenuOpen) {
                                switch (betWipeOffset += 3) {
                                    case 15:
                                        betScreen.reset();
                                        break;
                                    case 30:
                                        betScreen = null;
                                        betWipe = 0;
                                        clearKeys();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            for (int x = 0; x < (screenWidth / 16); x++) {
                                g.fillRect((x << 4), 0, 1 * 16 + 15 - betWipeOffset - x, screenHeight);
                            }
                        } else if ((hud.restPhase == 2) || (hud.restPhase == 10)) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            for (int x = 0; x < (screenWidth / 16); x++) {
                                g.fillRect((x << 4), 0, 1 * 16 + 15 - wipeOffset - x, screenHeight);
                            }
                            if (!pauseMenuOpen) {
                                wipeOffset -= 5;
                                if (wipeOffset < 0) {
                                    wipeOffset = 0;
                                    hud.restPhase = 10;
                                }
                            }
                        } else if ((hud.restPhase == 12) || (hud.restPhase == 20)) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            for (int x = 0; x < (screenWidth / 16); x++) {
                                g.fillRect((x << 4), 0, 1 * 16 + 15 - wipeOffset - x, screenHeight);
                            }
                            if (!pauseMenuOpen) {
                                wipeOffset += 5;
                                if (wipeOffset > 30) {
                                    wipeOffset = 30;
                                    hud.restPhase = 20;
                                }
                            }
                        } else if (innResting) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            switch (innRestPhase) {
                                case 0:
                                    innRestPhase = 1;
                                    stepCounter = 0;
                                    clearKeys();
                                    break;
                                case 1:
                                    g.setColor(11898450);
                                    g.drawString("休息中", (screenWidth >> 1), (screenHeight - lineHeight) / 2, 17);
                                    break;
                                case 2:
                                    innResting = false;
                                    innRestPhase = 0;
                                    stepCounter = 0;
                                    clearKeys();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The command menu is drawn over the scene when subState is 4. It is
                        // skipped on frames where the scene is frozen.
                        switch (subState) {
                            case 4:
                                hud.drawMenu(g);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The overlay is drawn every frame even when the scene below is frozen; the
                // settings or help page goes over the menu panel.
                if (pauseMenuOpen) {
                    this.drawPauseMenu(g);
                    if (settingsOpen) {
                        drawSettings(g);
                        Cursor.drawFooter(g, 0);
                    } else if (helpPageOpen) {
                        this.drawHelpPage(g);
                        Cursor.drawFooter(g, 2);
                    } else {
                        Cursor.drawFooter(g, 0);
                    }
                } else if (battlePhase != 6 && battlePhase != 8 && battlePhase != 9 && battlePhase != 2
                        && battlePhase != 11 && battlePhase != 21 && battlePhase != 31 && battlePhase != 42
                        && !hudMenuOpen && !BattleController.skillMenuShown && !BattleController.itemMenuShown && !betScreenOpen) {
                    // The bottom-left icon is hidden in the same battle phases and menus in which
                    // run refuses to open the pause menu; the two lists have to stay in step.
                    hud.drawBottomLeftIcon(g);
                }
                break;
            // Chapter load: chapter 7 only animates the bar. Any other chapter starts the loader
            // thread once and waits for loadDone.
            case 9:
                try {
                    clearScreen(g);
                    g.setColor(14594641);
                    // The 203x8 outline surrounds the 200-pixel bar drawn at x 20.
                    g.drawRect(18, screenHeight - 40, 203, 8);
                    // Chapter 7 loads nothing. The bar is just stepCounter pixels and grows by
                    // 20 per frame; after 11 frames it passes 200 and the title card follows. The
                    // percent divides by 75, so it reads 100% from 80 pixels on.
                    if ((chapterIndex == 7)) {
                        g.setColor(16711680);
                        g.fillRect(20, screenHeight - 38, stepCounter, 5);
                        g.setColor(14059336);
                        if (((stepCounter * 100) / 75) < 100) {
                            g.drawString(new StringBuffer().append("加载中 ").append(((stepCounter * 100) / 75)).append("%").toString(), (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                        } else {
                            g.drawString("加载中 100%", (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                        }
                        if ((stepCounter += 20) > 200) {
                            loadMode = 0;
                            stepCounter = 0;
                            setState((byte) 22);
                            clearKeys();
                        }
                        return;
                    } else {
                        g.setColor(16711680);
                        // The bar and the percent both cap at 120 ticks of stepCounter; at 60
                        // the bar is 100 pixels and the text shows 50%.
                        if (((stepCounter * 200) / 120) < 200) {
                            g.fillRect(20, screenHeight - 38, ((stepCounter * 200) / 120), 5);
                        } else {
                            g.fillRect(20, screenHeight - 38, 200, 5);
                        }
                        g.setColor(14059336);
                        if (((stepCounter * 100) / 120) < 100) {
                            g.drawString(new StringBuffer().append("加载中 ").append(((stepCounter * 100) / 120)).append("%").toString(), (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                        } else {
                            g.drawString("加载中 100%", (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                        }
                        // stepCounter 0 means the loader thread is not started yet. Setting it
                        // to 1 keeps the thread from being started again on the next frame.
                        if (stepCounter == 0) {
                            stepCounter = 1;
                            SoundManager.stopAll();
                            loadDone = false;
                            loaderThread = null;
                            loaderThread = new GameLoopThread(this);
                            loaderThread.start();
                        }
                        // loadDone is only read here. Where loading goes next: loadMode 1
                        // leads to the prologue, chapter 0 to the game, and any other chapter to
                        // its title card.
                        if (loadDone) {
                            // The thread reference is dropped and gc is requested before the next
                            // scene starts allocating.
                            loaderThread = null;
                            System.gc();
                            if (loadMode == 1) {
                                // Lines start 5 pixels below the bottom edge so that they scroll
                                // in from off screen.
                                creditsScrollY = ((short) (screenHeight + 5));
                                setState((byte) 21);
                            } else if (chapterIndex == 0) {
                                setState((byte) 7);
                            } else {
                                setState((byte) 22);
                            }
                            loadMode = 0;
                            stepCounter = 0;
                            clearKeys();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            // Main-menu settings. The rows are the same as on the pause version, but input is
            // handled here, and confirm also starts or stops the menu music at once.
            case 10:
                g.setClip(5, 0, screenWidth - 10, screenHeight - 27);
                this.drawPanel(g, 5, 0, screenWidth - 10, screenHeight - 27);
                Cursor.drawDivider(g, 5, lineHeight + 9 - 3, screenWidth - 10);
                g.setColor(5389363);
                g.drawString("游戏设置", screenWidth >> 1, 8, 17);
                // Rows start at y 116, left-aligned at a point that centres a five-glyph label.
                if (soundChoice) {
                    g.drawString("声音：开启", (screenWidth - (5 * cjkCharWidth)) >> 1, 116, 0);
                } else {
                    g.drawString("声音：关闭", (screenWidth - (5 * cjkCharWidth)) >> 1, 116, 0);
                }
                if (minimapChoice) {
                    g.drawString("地图：开启", (screenWidth - (5 * cjkCharWidth)) >> 1, 116 + lineHeight, 0);
                } else {
                    g.drawString("地图：关闭", (screenWidth - (5 * cjkCharWidth)) >> 1, 116 + lineHeight, 0);
                }
                g.drawImage(Cursor.pointerImage, ((screenWidth - (5 * cjkCharWidth)) >> 1) - Cursor.pointerImage.getWidth() - 5, 116 + (lineHeight * hoverIndex), 0);
                // scrolling hint text wraps around once it has left the screen
                hintX -= 1;
                if ((hintX + (settingsHint.length() * font.charWidth('正'))) < 0) {
                    hintX = screenWidth;
                }
                g.setColor(0);
                g.drawString(settingsHint,
                        hintX,
                        32, 0);
                Cursor.drawFooter(g, 0);
                // Checked first. consumeKeyAndReset clears every key when it hits, so once one
                // test succeeds, every later test in this frame fails.
                if (consumeKeyAndReset(17) || isConfirmPressed()) {
                    GameState.minimapOn = minimapChoice;
                    soundOn = soundChoice;
                    if (soundOn) {
                        SoundManager.playTrack(0, -1);
                    } else {
                        SoundManager.stopAll();
                    }
                    saveOptions();
                    settingsOpen = false;
                    setState((byte) 6);
                    clearKeys();
                }
                // Bits 10 and 4 are LEFT and key 4, bits 12 and 6 are RIGHT and key 6. Either
                // direction just flips the hovered setting.
                if (consumeKeyAndReset(10) || consumeKeyAndReset(12) || consumeKeyAndReset(4) || consumeKeyAndReset(6)) {
                    switch (hoverIndex) {
                        case 0:
                            soundChoice = !soundChoice;
                            break;
                        case 1:
                            minimapChoice = !minimapChoice;
                            break;
                        default:
                            break;
                    }
                    clearKeys();
                } else if (consumeKeyAndReset(18)) {
                    settingsOpen = false;
                    setState((byte) 6);
                    clearKeys();
                } else if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                    // Up is bit 11 or key 2, down is bit 13 or key 8. With two rows both wrap
                    // between 0 and 1.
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
            // About page: the text box is 10 glyphs wide and 10 lines tall, centred, starting at y
            // 50, with the scroll bar 20 pixels from the right edge.
            case 12:
                g.setClip(5, 0, screenWidth - 10, screenHeight - 27);
                this.drawPanel(g, 5, 0, screenWidth - 10, screenHeight - 27);
                Cursor.drawDivider(g, 5, lineHeight + 9 - 3, screenWidth - 10);
                g.setColor(5389363);
                g.drawString("关于", screenWidth >> 1, 8, 17);
                Cursor.drawFooter(g, 2);
                drawTextLines(g, wrappedLines, (screenWidth - (cjkCharWidth * 10)) / 2, 50, (cjkCharWidth * 10), (lineHeight * 10), (cjkCharWidth * 10), 5389363);
                drawScrollBar(g, screenWidth - (10 * 2), 56, (lineHeight * 10));
                Cursor.drawFooter(g, 2);
                // Key 18 resets paging before returning to the main menu, so the next text starts
                // at its top.
                if (consumeKeyAndReset(18)) {
                    maxPage = 0;
                    pageIndex = 0;
                    setState((byte) 6);
                    clearKeys();
                    return;
                }
                if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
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
            // Quit: the loop stops and the MIDlet is destroyed.
            case 13:
                this.quit();
                return;
            case 14:
                // The credits are drawn every frame; paintCredits keeps the scroll still while
                // creditsMenuOpen is set.
                this.paintCredits(g);
                // The pause menu and its sub-pages are drawn over the credits only once they have
                // finished.
                if (creditsMenuOpen) {
                    this.drawPauseMenu(g);
                    if (settingsOpen) {
                        drawSettings(g);
                        Cursor.drawFooter(g, 0);
                    } else if (helpPageOpen) {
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
                    // The bar counts 48 steps: at stepCounter 24 it is 100 pixels wide and reads
                    // 50%. Steps 48 and 49 only advance the counter, so 100% shows for two frames
                    // before state 16.
                    g.setColor(14594641);
                    g.drawRect(18, screenHeight - 40, 203, 8);
                    g.setColor(16711680);
                    if (((stepCounter * 200) / 48) < 200) {
                        g.fillRect(20, screenHeight - 38, ((stepCounter * 200) / 48), 5);
                    } else {
                        g.fillRect(20, screenHeight - 38, 200, 5);
                    }
                    g.setColor(14059336);
                    if (((stepCounter * 100) / 48) < 100) {
                        g.drawString(new StringBuffer().append("加载中 ").append(((stepCounter * 100) / 48)).append("%").toString(), (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                    } else {
                        g.drawString("加载中 100%", (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                    }
                    // The order matters: the singletons come first, the Cursor is built before
                    // hud.loadStep() uses it, and the tile table is allocated before its slices
                    // load.
                    switch (stepCounter) {
                        // Step 0 creates the three singletons by calling getInstance and
                        // discarding the result.
                        case 0:
                            ActorRegistry.getInstance();
                            StoryScript.getInstance();
                            SkillManager.getInstance();
                            stepCounter = 1;
                            break;
                        case 1:
                            // The Cursor is built with the measured screen and font sizes; steps 2
                            // to 25 then call its loadStep.
                            hud = new Cursor(screenWidth, screenHeight, cjkCharWidth, lineHeight);
                            stepCounter = 2;
                            break;
                        // Steps 2 to 46 do not advance stepCounter here. Loading moves past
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
                            hud.loadStep();
                            break;
                        // The tile table is allocated first; the following steps fill it in
                        // slices, one slice per frame, so no single frame does all of the loading.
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
                            // The title images are loaded last; drawSplash in state 16 draws
                            // nothing until both are present.
                            Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
                            Cursor.menuButtonImage = SoundManager.loadImage("/Prodata/menu2.gxz");
                            stepCounter = 48;
                            break;
                        case 48:
                            stepCounter = 49;
                            break;
                        case 49:
                            stepCounter = 50;
                            break;
                        default:
                            break;
                    }
                    // Reached after step 49. gc runs before the title splash takes over.
                    if (stepCounter >= 50) {
                        System.gc();
                        stepCounter = 0;
                        setState((byte) 16);
                    }
                    // Keys are dropped on every loading frame, so presses made during loading do
                    // not carry over into the splash.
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
                    if (((stepCounter * 200) / 17) < 200) {
                        g.fillRect(20, screenHeight - 38, ((stepCounter * 200) / 17), 5);
                    } else {
                        g.fillRect(20, screenHeight - 38, 200, 5);
                    }
                    g.setColor(14059336);
                    if (((stepCounter * 100) / 17) < 100) {
                        g.drawString(new StringBuffer().append("加载中 ").append(((stepCounter * 100) / 17)).append("%").toString(), (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                    } else {
                        g.drawString("加载中 100%", (screenWidth >> 1), (screenHeight - 43) - lineHeight, 17);
                    }
                    // Teardown runs 19 frames, stepCounter 0 to 18. Frame 0 ends any battle and
                    // BetScreen, 6 resets the tiles, 10 releases the actors and 15 reloads the
                    // menu images. The bar divides by 17, so it is full from frame 17.
                    switch (stepCounter) {
                        case 0:
                            if (battlePhase > 0) {
                                BattleController.getInstance();
                                BattleController.finishBattle();
                                BattleController.inBattle = false;
                            }
                            // An open BetScreen is reset and dropped together with its wipe, so no
                            // wipe is active when play starts again.
                            if (betScreenOpen) {
                                betScreen.reset();
                                betScreen = null;
                                betWipe = 0;
                                betWipeOffset = 0;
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
                            Cursor.menuButtonImage = SoundManager.loadImage("/Prodata/menu2.gxz");
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    stepCounter++;
                    if (stepCounter > 18) {
                        clearKeys();
                        stepCounter = 0;
                        // Every flag that could have led here (menu index, credits menu, pause
                        // menu, quit request) is cleared before the main menu takes over.
                        menuIndex = 0;
                        creditsMenuOpen = false;
                        pauseMenuOpen = false;
                        quitToMenu = false;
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
                this.paintPrologue(g);
                return;
            case 22:
                // stepCounter counts title-card frames. Frame 0 draws nothing and frames 1 to 3
                // show the title. In frames 4 to 7 the underline grows by 35 pixels per frame (35,
                // 70, 105, 140). From frame 8 the subtitle shows; frames 9 and 22 to 24 recolour
                // it.
                switch (stepCounter) {
                    case 1:
                    case 2:
                    case 3:
                        // Headings are centred by measuring the string. The heading sits at y 100
                        // and the subtitle at y 113 plus one line.
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 37000, 16777215);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        drawOutlinedText(g, chapterTitles[chapterIndex << 1], (screenWidth - font.stringWidth(chapterTitles[(chapterIndex << 1)])) >> 1, 100, 37000, 16777215);
                        g.setColor(37000);
                        g.fillRect(50, 100 + 5 + (lineHeight), ((stepCounter - 3) * 35), 3);
                        g.setColor(16777215);
                        g.fillRect(50, 100 + 6 + (lineHeight), ((stepCounter - 3) * 35), 1);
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
                // The card lasts 26 frames, stepCounter 0 to 25, a little over 2 seconds at 80 ms
                // per frame.
                if (++stepCounter > 25) {
                    // Chapters above 1 enter play through sceneFade 1, which runs a fade on the
                    // first play frames.
                    if (chapterIndex > 1) {
                        stepCounter = 0;
                        chapterIndex = 0;
                        sceneFade = 1;
                        // purchaseRecords[0][0] is checked, startPurchase(0) is called while it is
                        // 0, and it is checked again afterwards. If it is still 0, the game
                        // returns to the main menu with its images reloaded; any other value
                        // enters play.
                        if (SmsPromoForm.purchaseRecords[0][0] == 0) {
                            SmsPromoForm promoForm = new SmsPromoForm();
                            promoForm.startPurchase(0);
                        }
                        if (SmsPromoForm.purchaseRecords[0][0] == 0) {
                            Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
                            Cursor.menuButtonImage = SoundManager.loadImage("/Prodata/menu2.gxz");
                            setState((byte) 6);
                        } else {
                            setState((byte) 7);
                        }
                    } else {
                        // The first chapter enters the game directly with the scene already set
                        // up: the fade is at its last colour, the opening shot holds 67 frames, the story
                        // state is 21, and the letterbox is in state 3.
                        stepCounter = 0;
                        chapterIndex = 0;
                        setState((byte) 7);
                        animPhase = 6;
                        GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
                        Cursor.startSequence(67);
                        openingShot = true;
                        StoryScript.getInstance().setState((byte) 21);
                        Cursor.letterboxState = 3;
                        Cursor.letterboxSize = 10;
                    }
                }
                clearKeys();
                return;
            // Any state without a case, such as 0, shows the wait text centred in white.
            default:
                g.setColor(16777215);
                g.drawString("请稍候...", screenWidth >> 1, screenHeight >> 1, 17);
                break;
        }
    }

   /**
    * Loops until stopThread clears gameThread: update state 7 or 14, repaint synchronously, then
    * sleep out the rest of the 80 ms frame.
    */
   public final void run() {
      while(this.gameThread != null) {
         long startTime = System.currentTimeMillis();
         if (++frameCount >= 10000) {
            frameCount = 0;
         }

         // break stateSwitch leaves the whole state switch at once and skips the subState update
         // that follows the finale switch. A plain break inside a nested switch leaves only that
         // switch.
         stateSwitch:
         switch(state) {
         // Play: the first matching handler takes the keys for this frame, in the order help page,
         // settings page, pause menu, BetScreen, battle, finale, normal play.
         case 7:
            // help pages
            if (helpPageOpen && pauseMenuOpen) {
               // Help pages. Key 18 goes back to state 7. 10/4 and 12/6 step backward or forward
               // through three texts, wrapping over 0 to 2; each step resets paging and re-wraps
               // the text at cjkCharWidth * 10. 11/2 and 13/8 page within the text, bounded to 0 to
               // maxPage.
               if (consumeKeyAndReset(18)) {
                  // redrawScene is set so the scene is painted once more over the help panel;
                  // state 7 is never cleared, so without it the panel's pixels would stay.
                  this.redrawScene = true;
                  helpPageOpen = false;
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

                     // Switching tab re-wraps the new text and resets paging; the next draw
                     // recomputes maxPage for it.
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
            if (settingsOpen && pauseMenuOpen) {
               // Options screen. Confirm copies soundChoice and minimapChoice into the live
               // settings and saves them; key 18 leaves without copying. 10/12/4/6 flip the
               // hovered setting, and 11/2 and 13/8 cycle hoverIndex over 0 to 1.
               if (consumeKeyAndReset(17) || isConfirmPressed()) {
                  // Only confirm copies the edited values and saves the option record. Unlike the
                  // main-menu version it starts no track; music is left to resumeMusic when the
                  // pause menu closes with continue.
                  this.soundOn = this.soundChoice;
                  minimapOn = this.minimapChoice;
                  this.redrawScene = true;
                  settingsOpen = false;
                  this.saveOptions();
                  setState((byte)7);
                  clearKeys();
               }

               // After a confirm above, all keys are already cleared, so these tests fail and the
               // pass ends at the plain break below.
               if (!consumeKeyAndReset(10) && !consumeKeyAndReset(12) && !consumeKeyAndReset(4) && !consumeKeyAndReset(6)) {
                  if (consumeKeyAndReset(18)) {
                     this.redrawScene = true;
                     settingsOpen = false;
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

               // hoverIndex 0 flips the sound copy and 1 the minimap copy. Any other value,
               // such as 2 left over from the help pages, flips nothing.
               switch(this.hoverIndex) {
               case 0:
                  this.soundChoice = !this.soundChoice;
                  break;
               case 1:
                  this.minimapChoice = !this.minimapChoice;
                  break;
               default:
                  break;
               }

               clearKeys();
               break;
            }

            // pause menu
            if (pauseMenuOpen) {
               // quitToMenu takes precedence over any key. The counter is cleared before moving
               // to state 19.
               if (this.quitToMenu) {
                  stepCounter = 0;
                  setState((byte)19);
                  break;
               }

               // Key 17 or confirm runs the highlighted entry. Key 18 first selects entry 0, so it
               // acts as continue.
               if (!consumeKeyAndReset(17) && !isConfirmPressed()) {
                  if (consumeKeyAndReset(18)) {
                     this.menuIndex = 0;
                     this.selectPauseMenuItem();
                  } else {
                     // Up and down wrap over the four entries 0 to 3.
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                           this.menuIndex = 3;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.menuIndex;
                     if (this.menuIndex > 3) {
                        this.menuIndex = 0;
                     }
                  }
               } else {
                  this.selectPauseMenuItem();
               }

               clearKeys();
               break;
            }

            if (betScreenOpen) {
               // The pause key is checked first; when it opens the menu, betScreen is not
               // updated that frame.
               if (!pauseMenuOpen && consumeKeyAndReset(17)) {
                  // Sound stops when the pause menu opens over the BetScreen. Unlike the play and
                  // battle paths, the option working copies are not refreshed here.
                  SoundManager.stopAll();
                  this.redrawScene = true;
                  pauseMenuOpen = true;
                  this.menuIndex = 0;
                  break;
               }

               this.betScreen.update();
               break;
            }

            if (battlePhase != 0) {
               // The pause menu cannot open during the listed battle phases or while either
               // battle flag is set. The key test comes last, so the key is read only when every
               // other condition allows the menu. Settings are copied into soundChoice and
               // minimapChoice so the options screen edits copies.
               if (!pauseMenuOpen && battlePhase != 6 && battlePhase != 8 && battlePhase != 9 && battlePhase != 2 && battlePhase != 11 && battlePhase != 21 && battlePhase != 31 && battlePhase != 42 && !BattleController.itemMenuShown && !BattleController.skillMenuShown && consumeKeyAndReset(17)) {
                  this.soundChoice = this.soundOn;
                  this.minimapChoice = minimapOn;
                  SoundManager.stopAll();
                  this.redrawScene = true;
                  pauseMenuOpen = true;
                  this.menuIndex = 0;
                  break;
               }

               switch(battlePhase) {
               // Active battle: while a dialog is open only its text advances, so units and the
               // controller stand still.
               case 4:
                  if (dialogOpen) {
                     this.hud.advanceText();
                     break;
                  }

                  // Player units update before enemy units, then the controller. While dialogOpen,
                  // only the text advances.
                  for(int i = 0; i < BattleController.playerUnits.size(); ++i) {
                     ((MapSprite)BattleController.playerUnits.elementAt(i)).onUpdate();
                  }

                  for(int i = 0; i < BattleController.enemyUnits.size(); ++i) {
                     ((MapSprite)BattleController.enemyUnits.elementAt(i)).onUpdate();
                  }

                  // The controller updates after every unit has updated this frame.
                  BattleController.getInstance().update();
                  break;
               case 5:
                  // Frame 0 starts track 4. After 21 frames (0 to 20) the battle is finished and
                  // the experience panel, phase 6, begins.
                  if (stepCounter == 0) {
                     SoundManager.playTrack(4, 1);
                  }

                  if (++stepCounter > 20) {
                     BattleController.getInstance();
                     BattleController.finishBattle();
                     stepCounter = 0;
                     battlePhase = 6;
                  }

                  // Keys pressed during the victory frames are dropped.
                  clearKeys();
                  break;
               // This switch never leaves phase 6; it only counts frames while the experience
               // panel shows.
               case 6:
                  ++stepCounter;
                  break;
               case 11: {
                  // The count is read after returnFromBattle, so the loop covers the actor list as it
                  // stands after the restart.
                  this.returnFromBattle();
                  int count = ActorRegistry.getInstance().actors.size();

                  for(int i = 0; i < count; ++i) {
                     MapSprite sprite;
                     // Sprites matching one of three stored (roleId, spriteType) pairs are marked
                     // defeated and hidden: enemyRole1/enemyType1, enemyRole2/enemyType2 and enemyRole3/enemyType3.
                     // After that, fixed mapId and storyProgress pairs set up particular sprites. Null
                     // entries are skipped.
                     if ((sprite = (MapSprite)ActorRegistry.getInstance().actors.elementAt(i)) != null && sprite.getRoleId() == this.enemyRole1 && sprite.getSpriteType() == this.enemyType1) {
                        sprite.defeated = true;
                        sprite.setVisible(false);
                     }

                     if (sprite != null && sprite.getRoleId() == this.enemyRole2 && sprite.getSpriteType() == this.enemyType2) {
                        sprite.defeated = true;
                        sprite.setVisible(false);
                     }

                     if (sprite != null && sprite.getRoleId() == this.enemyRole3 && sprite.getSpriteType() == this.enemyType3) {
                        sprite.defeated = true;
                        sprite.setVisible(false);
                     }

                     // The remaining tests each pair a sprite type and role id with an exact mapId
                     // and storyProgress and place that sprite again. For example, type 1002 roles
                     // 8 to 11 on map 8 at 1003 go back to fixed tiles facing 3.
                     if (sprite != null && sprite.getSpriteType() == 1005 && sprite.getRoleId() == 2 && mapId == 0 && storyProgress == 309) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)2);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 8 && mapId == 8 && storyProgress == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(31, 4);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 9 && mapId == 8 && storyProgress == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(33, 4);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 10) {
                        if (mapId == 8 && storyProgress == 1003) {
                           sprite.setVisible(true);
                           sprite.setTileAndRefresh(34, 5);
                           sprite.setFacing((byte)3);
                           sprite.setMode(0);
                        } else if (mapId == 9 && storyProgress == 1103) {
                           sprite.setVisible(true);
                           sprite.setMode(0);
                        }
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 11 && mapId == 8 && storyProgress == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(34, 7);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1010 && sprite.getRoleId() == 11 && mapId == 9 && storyProgress == 1103) {
                        sprite.setVisible(true);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1005 && sprite.getRoleId() <= 3 && mapId == 14 && storyProgress == 1501) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1011 && sprite.getRoleId() == 4 && mapId == 14 && storyProgress == 1503) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(20, 14);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1012 && sprite.getRoleId() == 9 && mapId == 26 && storyProgress == 2403) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1013 && sprite.getRoleId() == 2 && mapId == 29 && storyProgress == 2503) {
                        sprite.setVisible(true);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1009 && sprite.getRoleId() <= 1 && mapId == 29 && storyProgress == 2503) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     // Unlike the others, this test has no storyProgress condition, so on map 44
                     // the type-1015 role-5 sprite is shown facing 1 after every such return.
                     if (sprite != null && sprite.getSpriteType() == 1015 && sprite.getRoleId() == 5 && mapId == 44) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }
                  }

                  // The scroll buffer is invalidated so the map is rebuilt after the battle
                  // screen, then the map's music resumes.
                  GameMap.getInstance();
                  GameMap.invalidateScrollBuffer();
                  battlePhase = 0;
                  stepCounter = 0;
                  clearKeys();
                  System.gc();
                  resumeMusic();
                  break;
               }
               case 20:
                  if (stepCounter == 0) {
                     SoundManager.stopAll();
                  }

                  // stepCounter counts frames for the teardown. Frame 0 stops sound, 12
                  // finishes the battle, 16 resets tiles and 20 releases actors, each followed by
                  // gc so the freeing is spread over several frames. Wrapping from 100 back to 30
                  // keeps the counter above 25 and past every teardown step, so none of them
                  // repeats while waiting for confirm.
                  if (++stepCounter >= 100) {
                     stepCounter = 30;
                  }

                  if (stepCounter == 12) {
                     BattleController.getInstance();
                     BattleController.finishBattle();
                     System.gc();
                  }

                  if (stepCounter == 16) {
                     GameMap.getInstance().resetTiles();
                     System.gc();
                  }

                  if (stepCounter == 20) {
                     ActorRegistry.getInstance().releaseAll();
                     System.gc();
                  }

                  // After frame 25 a confirm leaves for the main menu. By then the frees at frames
                  // 12, 16 and 20 have all run.
                  if (stepCounter > 25 && isConfirmPressed()) {
                     pauseMenuOpen = false;
                     inBattle = false;
                     BattleController.inBattle = false;
                     Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
                     Cursor.menuButtonImage = SoundManager.loadImage("/Prodata/menu2.gxz");
                     System.gc();
                     battlePhase = 0;
                     stepCounter = 0;
                     setState((byte)6);
                     clearKeys();
                  }
                  break;
               case 30:
                  // Sound stops here, and the battle finish and party restore in case 31 run on
                  // the next frame.
                  SoundManager.stopAll();
                  battlePhase = 31;
                  stepCounter = 0;
                  break;
               case 31: {
                  BattleController.getInstance();
                  BattleController.finishBattle();
                  this.returnFromBattle();
                  int count = ActorRegistry.getInstance().actors.size();

                  for(int i = 0; i < count; ++i) {
                     MapSprite sprite;
                     // The ChaseEnemy cast is applied to sprite types 1000 to 1009, so sprites in
                     // that range must be ChaseEnemy instances or the cast throws. They get 30
                     // grace ticks instead of being hidden as in phase 11.
                     if ((sprite = (MapSprite)ActorRegistry.getInstance().actors.elementAt(i)) != null && sprite.getRoleId() == this.enemyRole1 && sprite.getSpriteType() == this.enemyType1 && this.enemyType1 >= 1000 && this.enemyType1 <= 1009) {
                        ((ChaseEnemy)sprite).graceTicks = 30;
                     }

                     if (sprite != null && sprite.getRoleId() == this.enemyRole2 && sprite.getSpriteType() == this.enemyType2 && this.enemyType2 >= 1000 && this.enemyType2 <= 1009) {
                        ((ChaseEnemy)sprite).graceTicks = 30;
                     }

                     if (sprite != null && sprite.getRoleId() == this.enemyRole3 && sprite.getSpriteType() == this.enemyType3 && this.enemyType3 >= 1000 && this.enemyType3 <= 1009) {
                        ((ChaseEnemy)sprite).graceTicks = 30;
                     }

                     if (sprite != null && sprite.getSpriteType() == 1015 && sprite.getRoleId() == 5 && mapId == 44) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }
                  }

                  GameMap.getInstance();
                  GameMap.invalidateScrollBuffer();
                  System.gc();
                  battlePhase = 0;
                  stepCounter = 0;
                  clearKeys();
                  resumeMusic();
                  break;
               }
               case 100:
                  // The banner shows for 17 frames (stepCounter 0 to 16), then the active battle
                  // starts.
                  if (++stepCounter > 16) {
                     battlePhase = 4;
                     stepCounter = 0;
                  }
                  break;
               default:
                  break;
               }
               break;
            }

            // final chapter: bar-filling sequence
            if (mapId == 29 && storyProgress >= 2519) {
               // The pause key is still honoured in the finale; when it opens the menu, the finale
               // steps are skipped for that frame.
               if (!pauseMenuOpen && consumeKeyAndReset(17)) {
                  this.redrawScene = true;
                  pauseMenuOpen = true;
                  this.menuIndex = 0;
                  break;
               }

               // Steps that end with "break stateSwitch" skip the normal subState update below.
               // The waiting steps -2, 2, 5, 8 and 11 end with a plain break, as do step 12 and
               // unknown steps, so the script and actors keep updating while those steps wait for
               // storyProgress to change.
               switch(this.finaleStep) {
               // Failure path: step -1 waits for animPhase 2, then sets storyProgress 2520. Step -2
               // waits for storyProgress 2521, then leaves for state 19.
               case -2:
                  if (storyProgress == 2521) {
                     stepCounter = 0;
                     setState((byte)19);
                     clearKeys();
                     break stateSwitch;
                  }
                  break;
               case -1:
                  if (animPhase == 2) {
                     storyProgress = 2520;
                     this.finaleStep = -2;
                  }
                  break stateSwitch;
               case 0:
                  // Round 0: confirm adds 5 to the radius, otherwise the radius shrinks by 5 on
                  // even frames. From 40 it must reach barLimits[1] = 90, which takes 10 presses
                  // without decay. Falling to 0 fails and starts the failure fade.
                  this.barIndex = 0;
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (frameCount % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= 0) {
                     this.finaleStep = -1;
                     this.barLimits[this.barIndex] = 0;
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  // Success clamps the radius to the goal, loads the first finale image and sets
                  // animPhase 3, which paintStage carries on to 5.
                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.finaleImage = SoundManager.loadImage("/Prodata/last1.gxz");
                     this.finaleStep = 1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 1:
                  // Waits for paintStage to reach animPhase 5, then sets storyProgress 2522 for
                  // the script to act on.
                  if (animPhase == 5) {
                     storyProgress = 2522;
                     this.finaleStep = 2;
                  }
                  break stateSwitch;
               case 2:
                  // Step 2 waits for the script to set 2523. The radii are then restored, and
                  // animPhase 8 fades out the image before step 13 starts round 3.
                  if (storyProgress == 2523) {
                     this.finaleStep = 13;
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
               case 3:
                  // Rounds 3, 6 and 9 work like round 0 on the next radius, but the failure floor
                  // is the radius below instead of 0. In round 3 the radius starts at 90, the
                  // floor is 40 and the goal 140.
                  this.barIndex = 1;
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (frameCount % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.finaleStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.finaleStep = 4;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 4:
                  if (animPhase == 5) {
                     storyProgress = 2524;
                     this.finaleStep = 5;
                  }
                  break stateSwitch;
               case 5:
                  if (storyProgress == 2525) {
                     this.finaleStep = 14;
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
                  } else if (frameCount % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.finaleStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.finaleImage = SoundManager.loadImage("/Prodata/last2.gxz");
                     this.finaleStep = 7;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 7:
                  if (animPhase == 5) {
                     storyProgress = 2526;
                     this.finaleStep = 8;
                  }
                  break stateSwitch;
               case 8:
                  if (storyProgress == 2527) {
                     this.finaleStep = 15;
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
                  } else if (frameCount % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.finaleStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.finaleStep = 10;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     // The last round ends with animPhase 6, the white fade, instead of the image
                     // flash; step 10 waits for it to reach 7.
                     animPhase = 6;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 10:
                  if (animPhase == 7) {
                     storyProgress = 2528;
                     this.finaleStep = 11;
                  }
                  break stateSwitch;
               case 11:
                  // Drop the finale image and start creditsScrollY just below the screen (screenHeight +
                  // 5) before moving to state 14.
                  if (storyProgress == 2529) {
                     this.finaleStep = 12;
                     this.finaleImage = null;
                     this.creditsScrollY = (short)(screenHeight + 5);
                     stepCounter = 0;
                     setState((byte)14);
                     break stateSwitch;
                  }
                  break;
               case 13:
                  // Steps 13, 14 and 15 wait for the animPhase 8 fade to end at 0, then start
                  // rounds 3, 6 and 9 respectively.
                  if (animPhase == 0) {
                     this.finaleStep = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 14:
                  if (animPhase == 0) {
                     this.finaleStep = 6;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 15:
                  if (animPhase == 0) {
                     this.finaleStep = 9;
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
               // Opening the pause menu refreshes the working copies of the options and stops
               // sound; the rest of this frame's update is skipped.
               if (!pauseMenuOpen && !hudMenuOpen && consumeKeyAndReset(17)) {
                  this.soundChoice = this.soundOn;
                  this.minimapChoice = minimapOn;
                  SoundManager.stopAll();
                  this.redrawScene = true;
                  pauseMenuOpen = true;
                  this.menuIndex = 0;
                  break;
               }

               // Nothing in this block runs while betWipe is above 0, and this loop never
               // decrements it.
               if (betWipe <= 0) {
                  // While the letterbox is in state 1 or 2 only the letterbox steps; the script,
                  // actors and camera wait until it settles.
                  if (Cursor.letterboxState != 1 && Cursor.letterboxState != 2) {
                     // sceneFade runs screen fades. 1 starts animPhase 6 with fadeStep at the
                     // last colour; 2 waits for animPhase 4 and then clears. 3 starts animPhase 7
                     // from step 0; 4 waits until fadeStep reaches fadeOutColors.length and then
                     // switches to state 9.
                     switch(sceneFade) {
                     case 1:
                        animPhase = 6;
                        GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
                        sceneFade = 2;
                        break;
                     case 2:
                        if (animPhase == 4) {
                           GameMap.getInstance().fadeStep = 0;
                           animPhase = 0;
                           sceneFade = 0;
                        }
                        break;
                     case 3:
                        animPhase = 7;
                        GameMap.getInstance().fadeStep = 0;
                        sceneFade = 4;
                        break;
                     case 4:
                        if (GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
                           GameMap.getInstance().fadeStep = 0;
                           animPhase = 0;
                           sceneFade = 0;
                           setState((byte)9);
                        }
                        break;
                     default:
                        // Only one play activity updates per frame, in the order command menu,
                        // dialog, opening shot, event popup, inn rest, free play.
                        if (hudMenuOpen) {
                           this.hud.updateMenu();
                        } else if (dialogOpen) {
                           this.hud.advanceText();
                        } else if (openingShot) {
                           this.hud.updateSequence();
                        } else if (eventPopupOpen) {
                           this.hud.updateEventPopup();
                        } else if (innResting) {
                           switch(innRestPhase) {
                           case 1:
                              if (stepCounter == 0) {
                                 // Runs only on the first frame of phase 1, walking the table
                                 // backwards. Rows with -1 in column 0 are skipped. Codes 0 to 3
                                 // pick which of four singletons has its hp and mp refilled to
                                 // their maximum; other codes do nothing.
                                 for(int i = partySlots.length - 1; i >= 0; --i) {
                                    if (partySlots[i][0] != -1) {
                                       switch(partySlots[i][0]) {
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

                              // Phase 1 lasts two frames, then moves to phase 2 with the wipe preset
                              // to covered.
                              if (++stepCounter >= 2) {
                                 stepCounter = 0;
                                 innRestPhase = 2;
                                 this.presetWipe(1);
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

                              // Rows are read while column 0 is not -1, and a 0 in column 1 means
                              // that member has not finished. Once all have finished, the flags
                              // are cleared and script states 5, 6 and 7 move on to 8, 9 and 10.
                              for(int i = 0; i < partySlots.length && partySlots[i][0] != -1; ++i) {
                                 if (partySlots[i][1] == 0) {
                                    allDone = false;
                                    break;
                                 }
                              }

                              if (allDone) {
                                 for(int i = 0; i < partySlots.length && partySlots[i][0] != -1; ++i) {
                                    partySlots[i][1] = 0;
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

                              // States 23 and 31 start the check at row 1, so the leader's flag is
                              // not needed, but all flags are still cleared. 23 moves on to 21,
                              // while 31 ends the script at 0 and removes the letterbox.
                              for(int i = 1; i < partySlots.length && partySlots[i][0] != -1; ++i) {
                                 if (partySlots[i][1] == 0) {
                                    allDone = false;
                                    break;
                                 }
                              }

                              if (allDone) {
                                 for(int i = 0; i < partySlots.length && partySlots[i][0] != -1; ++i) {
                                    partySlots[i][1] = 0;
                                 }

                                 if (StoryScript.getInstance().getState() == 23) {
                                    StoryScript.getInstance().setState((byte)21);
                                 } else if (StoryScript.getInstance().getState() == 31) {
                                    StoryScript.getInstance().setState((byte)0);
                                    StoryScript.getInstance().applyLetterbox(false);
                                 }
                              }
                           }

                           // Key 18, when input is allowed, opens the command menu. It resets the
                           // selection, moves to subState 4 and sets hudMenuOpen, so on later
                           // frames the updateMenu branch runs and the pause key is ignored.
                           if (consumeKeyAndReset(18) && isInputAllowed()) {
                              this.hud.resetSelection();
                              this.hud.resetHighlight();
                              this.hud.resetScroll();
                              subState = 4;
                              Cursor.setMode((byte)0);
                              hudMenuOpen = true;
                           }

                           // Update order: actors move, things update, the script reacts, and then
                           // the camera follows the positions reached this frame.
                           ActorRegistry.getInstance().updateAll();
                           // updateThings is static; thingManager only decides whether it is called.
                           if (this.thingManager != null) {
                              ThingManager.updateThings();
                           }

                           StoryScript.getInstance().update();
                           focusCamera();
                           // state is read after the script update, so a switch to 9 made this
                           // frame stops the music at once. Otherwise the map 44 or map 1
                           // track is requested every frame with -1.
                           if (state == 9) {
                              SoundManager.stopAll();
                           } else if (mapId == 44) {
                              SoundManager.playTrack(1, -1);
                           } else if (mapId == 1) {
                              SoundManager.playTrack(2, -1);
                           }
                        }
                        break;
                     }
                  } else {
                     Cursor.stepLetterbox();
                  }
               }
               break;
            default:
               break;
            }
            break;
         // Credits: handled like the pause menu, except that closing help or settings stays in
         // state 14 and the selection stops at 0 and 3 instead of wrapping.
         case 14:
            // help pages
            if (helpPageOpen && creditsMenuOpen) {
               // Key 18 only closes the help page; tabs and paging work as on the play help page.
               if (consumeKeyAndReset(18)) {
                  helpPageOpen = false;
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
            if (settingsOpen && creditsMenuOpen) {
               // Confirm saves the options here as well; no track is started until the menu is
               // closed.
               if (consumeKeyAndReset(17) || isConfirmPressed()) {
                  this.soundOn = this.soundChoice;
                  minimapOn = this.minimapChoice;
                  this.redrawScene = true;
                  settingsOpen = false;
                  this.saveOptions();
                  clearKeys();
               }

               if (!consumeKeyAndReset(10) && !consumeKeyAndReset(12) && !consumeKeyAndReset(4) && !consumeKeyAndReset(6)) {
                  if (consumeKeyAndReset(18)) {
                     // Key 18 closes the settings page without copying the edits.
                     settingsOpen = false;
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
                  this.soundChoice = !this.soundChoice;
                  break;
               case 1:
                  this.minimapChoice = !this.minimapChoice;
                  break;
               default:
                  break;
               }

               clearKeys();
               break;
            }

            // Until this menu opens, nothing in state 14 reads keys; paintCredits drops them every
            // frame.
            if (creditsMenuOpen) {
               if (this.quitToMenu) {
                  stepCounter = 0;
                  setState((byte)19);
                  break;
               }

               // Key 17 or confirm runs the highlighted entry, and key 18 runs entry 0, which
               // closes the menu and resumes the scroll.
               if (!consumeKeyAndReset(17) && !isConfirmPressed()) {
                  if (consumeKeyAndReset(18)) {
                     this.menuIndex = 0;
                     this.selectPauseMenuItem();
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                           this.menuIndex = 0;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.menuIndex;
                     if (this.menuIndex > 3) {
                        this.menuIndex = 3;
                     }
                  }
               } else {
                  this.selectPauseMenuItem();
               }

               clearKeys();
            }
            break;
         default:
            break;
         }

         // serviceRepaints blocks until paint has run, so paint's state changes finish within this
         // pass and frameTime includes the drawing.
         repaint();
         serviceRepaints();
         // keep each frame at about 80 ms
         this.frameTime = System.currentTimeMillis() - startTime;

         // For example, a 30 ms pass sleeps 50 ms, while a pass longer than 80 ms starts the next
         // one at once.
         try {
            if (this.frameTime < 80L) {
               Thread.sleep(80L - this.frameTime);
            }
         } catch (Exception e) {
         }
      }

   }

	/**
	 * Saves soundOn and minimapOn, stops sound in the playing states, then drops all keys so
	 * nothing stays held across the interruption.
	 */
	protected final void hideNotify() {
		// The working copies are refreshed from the live settings before anything else.
		soundChoice = soundOn;
		minimapChoice = minimapOn;
		// Menu screens only stop the sound; showNotify restarts the menu track for them.
		switch (state) {
		case 6:
		case 10:
		case 11:
		case 12:
		case 17:
			SoundManager.stopAll();
			break;
		case 7:
			// In play the scene is redrawn once, and the pause menu opens unless another overlay
			// or a listed battle phase already holds the keys; the exclusions mirror those run
			// applies to the pause key.
			redrawScene = true;
			SoundManager.stopAll();
			// pauseMenuOpen is set only when no other overlay flag or listed battle phase is already
			// active.
			if (!pauseMenuOpen && !hudMenuOpen && battlePhase != 6 && battlePhase != 8
					&& battlePhase != 9 && battlePhase != 2 && battlePhase != 11 && battlePhase != 21
					&& battlePhase != 31 && battlePhase != 42 && !BattleController.itemMenuShown
					&& !BattleController.skillMenuShown) {
				pauseMenuOpen = true;
				menuIndex = 0;
			}
			break;
		case 14:
			// Setting creditsMenuOpen freezes the credits scroll until it is cleared.
			if (!creditsMenuOpen) {
				creditsMenuOpen = true;
				menuIndex = 0;
			}
			break;
		}

		// The loop ends after its current pass because gameThread is cleared.
		clearKeys();
		stopThread();
		return;
	}

	/**
	 * startThread makes a new thread, since hideNotify cleared the old reference.
	 */
	protected final void showNotify() {
		startThread();
		switch (state) {
		// Play restarts its music only when no pause menu is open; otherwise the continue entry
		// does it.
		case 7:
			redrawScene = true;
			if (!pauseMenuOpen)
				resumeMusic();
			break;
		case 10:
		case 11:
		case 12:
		case 17:
			// Music resumes here only when no pause menu is open; state 6 always resumes it.
			if (!pauseMenuOpen)
				SoundManager.playTrack(0, -1);
			break;
		case 6:
			SoundManager.playTrack(0, -1);
			break;
		}
		clearKeys();
		return;
	}

	/**
	 * Key code -10 is ignored. Number, star and pound keys and key codes -6, -7 and -8 set their
	 * own bits, and any other key may also set a direction or FIRE bit through getGameAction.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode != -10) {
			switch (keyCode) {
			case KEY_NUM0:
				heldKeys |= 1;
				break;
			case KEY_NUM1:
				heldKeys |= 2;
				break;
			case KEY_NUM2:
				heldKeys |= 4;
				break;
			case KEY_NUM3:
				heldKeys |= 8;
				break;
			case KEY_NUM4:
				heldKeys |= 16;
				break;
			case KEY_NUM5:
				heldKeys |= 32;
				break;
			case KEY_NUM6:
				heldKeys |= 64;
				break;
			case KEY_NUM7:
				heldKeys |= 128;
				break;
			case KEY_NUM8:
				heldKeys |= 256;
				break;
			case KEY_NUM9:
				heldKeys |= 512;
				break;
			case KEY_POUND:
				heldKeys |= 65536;
				break;
			case KEY_STAR:
				heldKeys |= 32768;
				break;
			case -8:
				heldKeys |= 1048576;
				break;
			case -7:
				heldKeys |= 262144;
				break;
			case -6:
				heldKeys |= 131072;
				break;
			}
			// soft keys and the numeric direction keys are not mapped to game actions
			if (keyCode != -6 && keyCode != -7 && keyCode != KEY_NUM2 && keyCode != KEY_NUM4 && keyCode != KEY_NUM6
					&& keyCode != KEY_NUM8 && keyCode != KEY_NUM5) {
				switch (getGameAction(keyCode)) {
				case UP:
					heldKeys |= 2048;
					break;
				case LEFT:
					heldKeys |= 1024;
					break;
				case RIGHT:
					heldKeys |= 4096;
					break;
				case DOWN:
					heldKeys |= 8192;
					break;
				case FIRE:
					heldKeys |= 16384;
					break;
				}
			}
			// pendingKeys is replaced by all held bits, so keys still held from earlier presses
			// become pending again as well.
			pendingKeys = heldKeys;
		}
		return;
	}

	/**
	 * Clears the bits a press set. Game-action bits are cleared for any key whose getGameAction
	 * matches, without the exclusions keyPressed applies. pendingKeys is left alone, so a tap
	 * released before the next frame is still consumed once.
	 */
	protected final void keyReleased(int keyCode) {
		if (keyCode != -10) {
			switch (keyCode) {
			case KEY_NUM0:
				heldKeys &= -2;
				break;
			case KEY_NUM1:
				heldKeys &= -3;
				break;
			case KEY_NUM2:
				heldKeys &= -5;
				break;
			case KEY_NUM3:
				heldKeys &= -9;
				break;
			case KEY_NUM4:
				heldKeys &= -17;
				break;
			case KEY_NUM5:
				heldKeys &= -33;
				break;
			case KEY_NUM6:
				heldKeys &= -65;
				break;
			case KEY_NUM7:
				heldKeys &= -129;
				break;
			case KEY_NUM8:
				heldKeys &= -257;
				break;
			case KEY_NUM9:
				heldKeys &= -513;
				break;
			case KEY_POUND:
				heldKeys &= -65537;
				break;
			case KEY_STAR:
				heldKeys &= -32769;
				break;
			case -8:
				heldKeys &= -1048577;
				break;
			case -7:
				heldKeys &= -262145;
				break;
			case -6:
				heldKeys &= -131073;
				break;
			}
			switch (getGameAction(keyCode)) {
			case UP:
				heldKeys &= -2049;
				break;
			case LEFT:
				heldKeys &= -1025;
				break;
			case RIGHT:
				heldKeys &= -4097;
				break;
			case DOWN:
				heldKeys &= -8193;
				break;
			case FIRE:
				heldKeys &= -16385;
				break;
			}
		}
		return;
	}

	/**
	 * Starts a thread only when none is recorded; run keeps looping while gameThread is not null.
	 */
	public final void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		return;
	}

	/**
	 * Only clears the reference; the running loop sees this at its next check and ends.
	 */
	public final synchronized void stopThread() {
		gameThread = null;
		return;
	}

	/**
	 * The clip is reset first so an earlier clip does not limit the fill.
	 */
	private static void clearScreen(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		return;
	}

	/**
	 * Changes state at once and applies the side effects of entering some states. It does not
	 * reset stepCounter; callers do that.
	 */
	public static void setState(final byte newState) {
		state = newState;
		switch (newState) {
		case 6:
			// The cover image is loaded only when no background is set, so callers that loaded
			// menu1 first keep menu1 as the menu background.
			if (Cursor.bgImage == null)
				Cursor.bgImage = SoundManager.loadImage("/Prodata/cover.gxz");
			SoundManager.playTrack(0, -1);
			break;
		case 7:
			// Entering play drops the menu background image.
			Cursor.bgImage = null;
			if (!pauseMenuOpen)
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

	/**
	 * Clears the loop's thread reference, then tells the platform the MIDlet has finished.
	 */
	private void quit() {
		stopThread();
		midlet.notifyDestroyed();
		return;
	}

	public static void clearKeys() {
		// Clears both masks, so a key still held registers again only after it is released and
		// pressed anew.
		pendingKeys = 0;
		heldKeys = 0;
		return;
	}

	public static boolean consumeKey(final int keyId) {
		// A pending bit is cleared on its own: 1 << keyId ^ 0xFFFFFFFF parses as ~(1 << keyId), so
		// keyId 14 clears only 16384. Otherwise a held key returns true on every frame without
		// being consumed.
		if ((pendingKeys >>> keyId & 0x1) == 1) {
			pendingKeys &= 1 << keyId ^ 0xFFFFFFFF;
			return true;
		}

		if ((heldKeys >>> keyId & 0x1) == 1)
			return true;
		return false;
	}

	public static boolean consumeKeyAndReset(final int keyId) {
		// Like consumeKey, but any hit clears all keys, so a held key counts only once and at most
		// one such test succeeds per frame.
		if ((pendingKeys >>> keyId & 0x1) == 1) {
			pendingKeys &= 1 << keyId ^ 0xFFFFFFFF;
			clearKeys();
			return true;
		}

		if ((heldKeys >>> keyId & 0x1) == 1) {
			clearKeys();
			return true;
		}

		return false;
	}

	private static boolean consumeAnyKey() {
		// True for any pending or held key, and then all keys are cleared.
		if (pendingKeys == 0 && heldKeys == 0)
			return false;

		clearKeys();
		return true;
	}

	public static boolean isConfirmPressed() {
		// Confirm is FIRE (bit 14) or number key 5 (bit 5).
		if (consumeKeyAndReset(14) || consumeKeyAndReset(5))
			return true;

		return false;
	}

	/**
	 * Draws the play scene: normally the map, or on map 29 from storyProgress 2517 on a black
	 * screen with the finale circle, the actors and the animPhase fades.
	 */
	private void paintStage(final Graphics g) {
		// Special sequence: the circle is centred at (53,121) with radius barLimits[barIndex];
		// index 0 gives an 80x80 box at (13,81).
		if (mapId == 29 && storyProgress >= 2517) {
			// The finale replaces the map with a black screen; the circle and the actors are drawn
			// on it.
			clearScreen(g);
			// The circle is drawn here only on finaleStep 0, 3, 6 and 9.
			if (finaleStep == 0 || finaleStep == 3 || finaleStep == 6 || finaleStep == 9) {
				g.setColor(16777215);
				g.fillArc(53 - barLimits[barIndex], 121 - barLimits[barIndex],
						barLimits[barIndex] << 1, barLimits[barIndex] << 1, 0,
						360);
			}

			// animPhase drives the fades. 1 runs fadeStep up through fadeOutColors and moves to 2,
			// 3 does the same and moves to 4, 4 counts back to 0 and moves to 5, 8 counts up and
			// moves to 0, 6 runs up through fadeInColors to 7, and 7 fills white. Counting stops
			// while paused.
			switch (animPhase) {
			case 0: {
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						// Sprite type 3 gets HeroSprite's cast pose after its idle pose.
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

				if (!pauseMenuOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
					animPhase = 2;
				}
				break;
			}
			case 8: {
				if (finaleImage != null)
					g.drawImage(finaleImage, 0, 100, 0);

				if (!pauseMenuOpen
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

				if (!pauseMenuOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
					animPhase = 4;
				}
				break;
			}
			case 4: {
				if (finaleImage != null)
					g.drawImage(finaleImage, 0, 100, 0);

				if (!pauseMenuOpen
						&& --GameMap.getInstance().fadeStep < 0) {
					GameMap.getInstance().fadeStep = 0;
					animPhase = 5;
				}
				break;
			}
			case 5: {
				if (finaleImage != null) {
					g.drawImage(finaleImage, 0, 100, 0);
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

				if (!pauseMenuOpen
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

	/**
	 * Draws and scrolls the credits, and goes to the main menu once the last line has left the
	 * top.
	 */
	private void paintCredits(final Graphics g) {
		clearScreen(g);
		// Thirty lines; the blank strings leave a gap between groups.
		final String[] lines = new String[] { "\u6e38\u620f\u8bbe\u8ba1", "Wanderer", "",
				"\u7a0b\u5e8f\u8bbe\u8ba1", "Pebble",
				"Lantern", "", "\u5de5\u5177\u5f00\u53d1", "2.5D\u5730\u56fe\u5f15\u64ce",
				"\u4eba\u7269\u7f16\u8f91\u5668", "", "\u7f8e\u672f\u8bbe\u8ba1", "Maple",
				"Comet", "", "\u6e38\u620f\u6d4b\u8bd5",
				"\u6d4b\u8bd5A", "\u6d4b\u8bd5B", "",
				"\u97f3\u4e50\u97f3\u6548\u5236\u4f5c", "Harbor", "", "\u76d1\u5236", "Falcon", "",
				"\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406", "Orbit", "", "\u5236\u4f5c\u4eba",
				"Maple" };
		g.setColor(13021581);
		for (int i = 0; i < lines.length; ++i) {
			// Only lines whose top lies between one line above the screen and the bottom edge are
			// drawn.
			if (creditsScrollY + i * lineHeight >= -lineHeight
					&& creditsScrollY + i * lineHeight <= screenHeight) {
				g.drawString(lines[i], screenWidth >> 1, creditsScrollY
						+ i * lineHeight, 17);
			}
		}

		// scroll up; once the last line has left the screen, go to the menu
		if (!creditsMenuOpen && (creditsScrollY -= 3) + lines.length * lineHeight < 0) {
			// With 30 lines of 16 pixels on a 320-pixel screen, the scroll starts at 325 and ends
			// once it passes -480, after about 269 frames or 21 seconds.
			Cursor.bgImage = SoundManager.loadImage("/Prodata/menu1.gxz");
			Cursor.menuButtonImage = SoundManager.loadImage("/Prodata/menu2.gxz");
			System.gc();
			creditsScrollY = 0;
			stepCounter = 0;
			setState((byte) 6);
		}
		// run handles the credits menu keys before this paint, so clearing here only drops keys
		// left unused this frame.
		clearKeys();
		return;
	}

	public final void presetWipe(final int covered) {
		// A value of 0 sets wipeOffset to 30; any other value sets it to 0.
		if (covered == 0)
			wipeOffset = 30;
		else
			wipeOffset = 0;
		return;
	}

	/**
	 * Arms the loading sequence: battlePhase 2 selects it and the step counter restarts at 0;
	 * the arguments are used at steps 4 and 11.
	 */
	public final void startBattle(final int waveId_, final short enemyRole1_, final short enemyType1_, final short enemyRole2_, final short enemyType2_, final short enemyRole3_, final short enemyType3_, final int endRule_, final int watchedEnemy_, final int endHpPercent_) {
		// The battle parameters are stored for loadBattleStep, which paint calls while battlePhase
		// is 2.
		endRule = endRule_;
		watchedEnemy = watchedEnemy_;
		endHpPercent = endHpPercent_;
		battlePhase = 2;
		stepCounter = 0;
		// Shape 0 starts with radius 0, so the square grows out of the screen centre.
		resetSpin(0);
		waveId = (byte) waveId_;
		enemyRole1 = enemyRole1_;
		enemyRole2 = enemyRole2_;
		enemyRole3 = enemyRole3_;
		enemyType1 = enemyType1_;
		enemyType2 = enemyType2_;
		enemyType3 = enemyType3_;
		skillLearned = false;
		// Each of the four rows is cleared: no mode, no drops, no experience award (-1), no skill,
		// no enemy type.
		for (int i = 0; i < partyModes.length; ++i) {
			partyModes[i] = -1;
			battleDrops[i][0] = 0;
			battleDrops[i][1] = 0;
			battleDrops[i][2] = 0;
			battleDrops[i][3] = 0;
			expRewards[i][0] = -1;
			learnedSkills[i] = -1;
			enemyTypes[i] = -1;
			expRewards[i][1] = 0;
			expRewards[i][2] = 0;
		}
	}

	// loads the battle one step per frame; finishes after step 15 once the animation is done
	private void loadBattleStep(final Graphics g) {
		try {
			// The square is drawn before the step so the animation advances every frame. It
			// returns true from the 11th call on.
			final boolean ready = drawRotatingPolygon(g, 0);
			// Steps run by stepCounter value, not by case order: 0 reset, 2 units, 4 enemy
			// placement, 6 drops, 8 rewards, 11 setup, 12 background, 13 scroll buffer, 14 music.
			// Other values do nothing.
			switch (stepCounter) {
			case 0: {
				clearKeys();
				BattleController.getInstance().resetState();
				break;
			}
			case 2: {
				if (mapId == 44) {
					BattleController.getInstance().registerUnit(HeroActor
							.getInstance());
					BattleController.getInstance().registerUnit(
							AltSkillDb.getInstance());
				} else {
					// Slots are read from index 1 up to the first kind of -1; a kind other than
					// 1-3 leaves mode 0 in partyModes.
					for (int i = 1; i < partySlots.length
							&& partySlots[i][0] != -1; ++i) {
						byte mode = 0;
						switch (partySlots[i][0]) {
						case 1:
							mode = SkillSprite.getInstance().getMode();
							break;
						case 2:
							mode = PlayerSkills.getInstance().getMode();
							break;
						case 3:
							mode = HeroSprite.getInstance().getMode();
							break;
						}
						this.partyModes[i] = mode;
					}
					// Row 0 is always Player2 here, and it is registered before the other members.
					this.partyModes[0] = Player2.getInstance().getMode();
					BattleController.getInstance().registerUnit(Player2.getInstance());
					// Slots 1 to 3 are registered in order; a code of -1 or 0 matches no case and
					// registers nothing.
					bindSlot(1);
					bindSlot(2);
					bindSlot(3);
				}
				break;
			}
			case 4: {
				BattleController.getInstance().arrangeUnits(enemyRole1, enemyType1, enemyRole2, enemyType2, enemyRole3, enemyType3);
				break;
			}
			case 8: {
				BattleController.getInstance().computeRewards();
				break;
			}
			case 11: {
				inBattle = true;
				BattleController.getInstance().layoutUnits();
				// The values are cut to short here; 70000 becomes 4464.
				BattleController.getInstance().setupBattle((short) endRule, (short) watchedEnemy, (short) endHpPercent);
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
				GameMap.invalidateScrollBuffer();
				GameMap.getInstance();
				// showEntities is off only while drawBackground runs, and is set back right after.
				GameMap.showEntities = false;
				BattleController.getInstance();
				BattleController.drawBackground();
				GameMap.getInstance();
				GameMap.showEntities = true;
				break;
			}
			case 13: {
				// BattleController's own inBattle is set here, two steps after the GameState flag.
				BattleController.inBattle = true;
				GameMap.getInstance();
				GameMap.refreshScrollBuffer();
				System.gc();
				break;
			}
			}

			// Both 16 frames and the finished square are needed. The square is ready from the 11th
			// call, so the frame count decides.
			if (++stepCounter > 15 && ready) {
				clearKeys();
				battlePhase = 3;
				stepCounter = 0;
				resetSpin(1);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	private static void bindSlot(final int slot) {
		// Codes 0 and -1 register nothing; Player2 is registered separately.
		switch (partySlots[slot][0]) {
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
	 * events.
	 */
	public final void applyBattleRewards() {
		for (int i = 0; i < this.expRewards.length; i++) {
			// Rows with code -1 are skipped, and column 2 equal to 1 lets the award raise the
			// level.
			if (this.expRewards[i][0] > -1) {
				if (this.expRewards[i][2] == 1) {
					this.addExp(this.expRewards[i][0], this.expRewards[i][1], true);
				} else {
					this.addExp(this.expRewards[i][0], this.expRewards[i][1], false);
				}
			}
		}

		// Money is the sum of column 0 over the four rows; for example 10, 0, 25 and 0 add 35.
		final int droppedMoney = this.battleDrops[0][0] + this.battleDrops[1][0]
				+ this.battleDrops[2][0] + this.battleDrops[3][0];

		final int totalMoney = Player2.getInstance().getMoney() + droppedMoney;

		Player2.getInstance().setMoney(totalMoney);

		// Every item cell, including those left at 0 by startBattle, is passed to addItem.
		for (int x = 0; x < this.battleDrops.length; x++) {
			for (int y = 1; y < this.battleDrops[x].length; y++) {
				DataManager.getInstance().addItem(this.battleDrops[x][y]);
			}
		}

		// Only these three events grant fixed unlocks; every other event returns here, before
		// any marking.
		switch (storyProgress) {
		case 1202:
		case 1503:
		case 2403:
			skillLearned = true;
			break;
		default:
			skillLearned = false;
			return;
		}

		switch (storyProgress) {
		case 1202:
			learnedSkills[0] = 6041;
			break;
		case 1503:
			learnedSkills[0] = 6002;
			learnedSkills[1] = 6124;
			learnedSkills[2] = 6202;
			break;
		case 2403:
			learnedSkills[1] = 6111;
			break;
		default:
			break;
		}

		// Marks each learned skill in its member's skillTable (column 10 becomes 1).
		learnSkill(0, this.learnedSkills[0]);
		// Slots left at 0 are ignored, because learnSkill skips ids below 6000.
		learnSkill(1, this.learnedSkills[1]);
		// Entries still at -1 from startBattle are skipped by the same test.
		learnSkill(2, this.learnedSkills[2]);
		learnSkill(3, this.learnedSkills[3]);
	}

	/**
	 * Adds amount to one character's experience-like value, then raises the level if levelUp is set.
	 * Cases 1 to 3 repeat case 0 on another character.
	 */
	private void addExp(final int member, final int amount, boolean levelUp) {
		switch (member) {
		// 更新玩家数据
		case 0: {
			// A member already at the cap gets nothing, not even experience.
			final short level = Player2.getInstance().getLevel();

			if (level >= maxLevel) {
				return;
			}

			final int exp = Player2.getInstance().getExp();

			// Experience is capped at cumulativeScore(maxLevel), which is 1,066,000 for level 40.
			if (exp + amount > this.cumulativeScore(maxLevel)) {
				Player2.getInstance()
						.setExp(this.cumulativeScore(maxLevel));
			}

			else {
				Player2.getInstance().setExp(exp + amount);
			}

			if (levelUp) {
				int levelsGained = 0;

				// Counts how many thresholds the new total passes. At level 1 a total of 450
				// passes cumulativeScore(2) = 100 and cumulativeScore(3) = 400 but not
				// cumulativeScore(4) = 1000, so the level rises by 2 to 3.
				for (int nextLevel = level + 1; nextLevel < maxLevel + 10
						&& (exp + amount) >= this.cumulativeScore(nextLevel); levelsGained++, ++nextLevel) {
					;
				}

				// The loop tests the uncapped total and may run to level 49, so this clamp keeps
				// the result at maxLevel.
				if (levelsGained + level > maxLevel) {
					levelsGained = maxLevel - level;
				}

				Player2.getInstance().setLevel((short) (level + levelsGained));

				// Stats are recomputed only when the level step runs; for member 0 applyLevelStats
				// does it.
				Player2.getInstance().applyLevelStats();
			}

			break;
		}
			// 更新 skillsprite 数据
		case 1: {
			final short level = SkillSprite.getInstance().getLevel();
			if (level >= maxLevel) {
				return;
			}

			final int rank = SkillSprite.getInstance().getExp();

			if (rank + amount > this.cumulativeScore(maxLevel)) {
				SkillSprite.getInstance()
						.setExp(this.cumulativeScore(maxLevel));
			}

			else {
				SkillSprite.getInstance().setExp(rank + amount);
			}

			if (levelUp) {
				int levelsGained = 0;

				for (int nextLevel = level + 1; nextLevel < maxLevel + 10
						&& (rank + amount) >= this.cumulativeScore(nextLevel); levelsGained++, ++nextLevel) {
					;
				}

				if (levelsGained + level > maxLevel) {
					levelsGained = maxLevel - level;
				}

				SkillSprite.getInstance().setLevel((short) (level + levelsGained));

				SkillSprite.getInstance().applyLevelStats();
			}

			break;
		}
			// 更新 playerskills 数据
		case 2: {
			final short level = PlayerSkills.getInstance().getLevel();
			if (level >= maxLevel) {
				return;
			}

			final int points = PlayerSkills.getInstance().getExp();

			if (points + amount > this.cumulativeScore(maxLevel)) {
				PlayerSkills.getInstance().setExp(
						this.cumulativeScore(maxLevel));
			}

			else {
				PlayerSkills.getInstance().setExp(points + amount);
			}

			if (levelUp) {
				int levelsGained = 0;

				for (int nextLevel = level + 1; nextLevel < maxLevel + 10
						&& (points + amount) >= this.cumulativeScore(nextLevel); levelsGained++, ++nextLevel) {
					;
				}

				if (levelsGained + level > maxLevel) {
					levelsGained = maxLevel - level;
				}

				PlayerSkills.getInstance().setLevel((short) (level + levelsGained));

				// Member 2 recomputes through applyLevel and member 3 through computeStats;
				// members 0 and 1 use applyLevelStats.
				PlayerSkills.getInstance().applyLevel();
			}

			break;
		}
			// 更新 herosprite 数据
		case 3: {
			final short level = HeroSprite.getInstance().getLevel();
			if (level >= maxLevel) {
				return;
			}

			final int tier = HeroSprite.getInstance().getExp();

			if (tier + amount > this.cumulativeScore(maxLevel)) {
				HeroSprite.getInstance().setExp(this.cumulativeScore(maxLevel));
			}

			else {
				HeroSprite.getInstance().setExp(tier + amount);
			}

			if (levelUp) {
				int levelsGained = 0;

				for (int nextLevel = level + 1; nextLevel < maxLevel + 10
						&& (tier + amount) >= this.cumulativeScore(nextLevel); levelsGained++, ++nextLevel) {
					;
				}

				if (levelsGained + level > maxLevel) {
					levelsGained = maxLevel - level;
				}

				HeroSprite.getInstance().setLevel((short) (level + levelsGained));

				HeroSprite.getInstance().computeStats();
			}

			break;
		}
		}// switch
	} // addExp

	/**
	 * Sum of (n - i) * 100 for i from 0 to n - 1, that is 100 * n(n + 1) / 2: 1 gives 100, 2 gives
	 * 300, 3 gives 600.
	 */
	public static int scoreForLevel(final int n) {
		int score = 0;

		for (int i = 0; i < n; i++) {
			score += (n - i) * 100;
		}

		return score;
	}

	/**
	 * Total needed to reach level: scoreForLevel of every lower level from level - 1 down to 1.
	 * Level 1 needs 0, 2 needs 100, 3 needs 400 and 4 needs 1000.
	 */
	public final int cumulativeScore(final int level) {
		int total = 0;

		for (int i = level - 1; i > 0; --i) {
			total += scoreForLevel(i);
		}

		return total;
	}

	// 初始化玩家（npc）的位置和朝向，设定摄像头
	private void returnFromBattle() {
		// Restores the field after a battle. The flags are cleared, each party member gets its
		// saved mode back and is revived and posed, some story points move members to fixed tiles,
		// and finally the camera is placed.
		BattleController.inBattle = false;

		inBattle = false;

		// Map 44 places its own two actors, centres the camera on a fixed tile and ignores the
		// party table.
		if (mapId == 44)
		{
			AltSkillDb.getInstance().setMode(3);
			AltSkillDb.getInstance().setSkillState((byte) 0);
			AltSkillDb.getInstance().chooseIdlePose();

			HeroActor.getInstance().setMode(3);
			HeroActor.getInstance().setSkillState((byte) 0);
			HeroActor.getInstance().chooseIdlePose();

			Cursor.moveToCell(26, 19);
		}

		else {
			// Rows are read up to the first -1, the same range partyModes was filled for at load
			// step 2.
			for (int index = 0; index < partySlots.length
			&& partySlots[index][0] != -1; index++) {
				switch (partySlots[index][0]) {
				case 0: // player
					// partyModes[index] was taken at load step 2; for row 0 it came from Player2's
					// mode.
					Player2.getInstance().setMode(partyModes[index]);

					// Status 3 (knocked out) also sets hp and mp to 1.
					if (Player2.getInstance().getSkillState() == 3) {
						Player2.getInstance().setHp(1);

						Player2.getInstance().setMp(1);
					}

					Player2.getInstance().setSkillState((byte) 0);

					Player2.getInstance().chooseIdlePose();

					// Story-specific placement: exact mapId and storyProgress pairs move the
					// member to a fixed tile and mode, overriding the mode just restored.
					if (mapId == 2 && storyProgress == 202)
					{
						Player2.getInstance().setTileAndRefresh(12, 19);
						Player2.getInstance().setMode(3);
						Player2.getInstance().chooseIdlePose();
					}

					else if (mapId == 8 && storyProgress == 1003)
					{
						Player2.getInstance().setTileAndRefresh(29, 6);
						Player2.getInstance().setMode(1);
						Player2.getInstance().chooseIdlePose();
					}

					else if (mapId == 14 && storyProgress == 1503)
					{
						Player2.getInstance().setTileAndRefresh(22, 12);
						Player2.getInstance().setMode(3);
						Player2.getInstance().chooseIdlePose();
					}

					else if (mapId == 24 && storyProgress == 2210)
					{
						Player2.getInstance().setTileAndRefresh(48, 12);
						Player2.getInstance().setMode(2);
						Player2.getInstance().chooseIdlePose();
					}

					else if (mapId == 26 && storyProgress == 2403)
					{
						Player2.getInstance().setTileAndRefresh(22, 20);
						Player2.getInstance().setMode(0);
						Player2.getInstance().chooseIdlePose();
					}

					break;
				case 1: // skillsprite
					SkillSprite.getInstance().setMode(partyModes[index]);

					if (SkillSprite.getInstance().getSkillState() == 3) {
						SkillSprite.getInstance().setHp(1);

						SkillSprite.getInstance().setMp(1);
					}

					SkillSprite.getInstance().setSkillState((byte) 0);

					SkillSprite.getInstance().chooseIdlePose();

					if (mapId == 8 && storyProgress == 1003)
					{
						SkillSprite.getInstance().setTileAndRefresh(29, 8);
						SkillSprite.getInstance().setMode(1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (mapId == 14 && storyProgress == 1503)
					{
						SkillSprite.getInstance().setTileAndRefresh(24, 12);
						SkillSprite.getInstance().setMode(3);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (mapId == 24 && storyProgress == 2210)
					{
						SkillSprite.getInstance().setTileAndRefresh(49, 15);
						SkillSprite.getInstance().setMode(1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (mapId == 26 && storyProgress == 2403)
					{
						SkillSprite.getInstance().setTileAndRefresh(20, 20);
						SkillSprite.getInstance().setMode(1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					break;
				case 2: // playerskills
					PlayerSkills.getInstance().setMode(partyModes[index]);
					if (PlayerSkills.getInstance().getSkillState() == 3) {
						PlayerSkills.getInstance().setHp(1);
						PlayerSkills.getInstance().setMp(1);
					}
					PlayerSkills.getInstance().setSkillState((byte) 0);
					PlayerSkills.getInstance().chooseIdlePose();

					if (mapId == 14 && storyProgress == 1503)
					{
						PlayerSkills.getInstance().setTileAndRefresh(22, 10);
						PlayerSkills.getInstance().setMode(3);
						PlayerSkills.getInstance().chooseIdlePose();
					}

					break;
				case 3: // herosprite
					HeroSprite.getInstance().setMode(partyModes[index]);
					if (HeroSprite.getInstance().getSkillState() == 3) {
						HeroSprite.getInstance().setHp(1);
						HeroSprite.getInstance().setMp(1);
					}
					HeroSprite.getInstance().setSkillState((byte) 0);
					HeroSprite.getInstance().chooseIdlePose();

					if (mapId == 24 && storyProgress == 2210)
					{
						HeroSprite.getInstance().setTileAndRefresh(51, 13);
						HeroSprite.getInstance().setMode(3);
						HeroSprite.getInstance().chooseIdlePose();

						// The step queues of this sprite and its leader are both emptied, so
						// neither keeps queued steps after the jump.
						HeroSprite.getInstance().leader.stepQueue.removeAllElements();

						HeroSprite.getInstance().stepQueue.removeAllElements();
					}

					else if (mapId == 26 && storyProgress == 2403)
					{
						HeroSprite.getInstance().setTileAndRefresh(23, 17);
						HeroSprite.getInstance().setMode(3);
						HeroSprite.getInstance().chooseIdlePose();
					}

					break;
				default:
					break;
				}
			} // for

			// Map 29 centres the camera on a fixed tile rather than on the player.
			if (mapId == 29) {
				Cursor.moveToCell(21, 17);
				return;
			}

			GameMap.getInstance();

			// Otherwise the camera centres on Player2's pixelX and screenY fields.
			GameMap.centerCamera(Player2.getInstance().pixelX,
					Player2.getInstance().screenY);
		} // else
	} // returnFromBattle

	public static void learnSkill(final int member, final int skillId) {
		if (member > 3 || skillId < 6000) {
			return;
		}

		switch (member) {
		case 0:
			for (int i = 0; i < Player2.getInstance().skillTable.length; ++i) {
				if (Player2.getInstance().skillTable[i][0] == skillId
				&& Player2.getInstance().skillTable[i][10] == 0) {
					Player2.getInstance().skillTable[i][10] = 1;
					return;
				}
			}

			break;
		case 1:
			for (int j = 0; j < SkillSprite.getInstance().skillTable.length; ++j) {
				if (SkillSprite.getInstance().skillTable[j][0] == skillId
				&& SkillSprite.getInstance().skillTable[j][10] == 0) {
					SkillSprite.getInstance().skillTable[j][10] = 1;
					return;
				}
			}

			break;
		case 2:
			for (int k = 0; k < PlayerSkills.getInstance().skillTable.length; ++k) {
				if (PlayerSkills.getInstance().skillTable[k][0] == skillId
				&& PlayerSkills.getInstance().skillTable[k][10] == 0) {
					PlayerSkills.getInstance().skillTable[k][10] = 1;
					return;
				}
			}

			break;
		case 3:
			for (int l = 0; l < HeroSprite.getInstance().skillTable.length; ++l) {
				if (HeroSprite.getInstance().skillTable[l][0] == skillId
				&& HeroSprite.getInstance().skillTable[l][10] == 0) {
					HeroSprite.getInstance().skillTable[l][10] = 1;
					return;
				}
			}

			break;
		}
	}

	public static boolean isInputAllowed() {
		if (mapId == 29 || mapId == 44) {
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
			return true;
		}

		else {
			StoryScript.getInstance().findRow();

			short currentRow = StoryScript.getInstance().currentRow;

			if (currentRow == -1) {
				return true;
			} else if (StoryScript.getInstance().eventTable[currentRow][1] == 2
					|| StoryScript.getInstance().eventTable[currentRow][1] == 4) {
				return false;
			} else {
				return true;
			}
		}
	} // isInputAllowed

	public final void linkPlayers() {
		for (int i = 1;
		i < GameState.partySlots.length && GameState.partySlots[i][0] != -1;
		i++)
		{
			MapSprite leader = getPlayer(i - 1);
			MapSprite follower = getPlayer(i);

			(follower).leader = leader;
		}
	} // linkPlayers

	// 标记对应角色并返回其实例
	public static MapSprite getPlayer(int slot) {
		switch (GameState.partySlots[slot][0]) {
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
	public static boolean moveCamera(final boolean redrawAtTarget) {
		// Steps each axis by cameraSpeed per call. From 100 toward 112 at speed 5 it goes 105, 110,
		// then snaps to 112.
		boolean arrived = false;

		if (Math.abs(cameraTargetX - cameraX) > cameraSpeed) {
			if (cameraTargetX > cameraX) {
				cameraX += cameraSpeed;
			} else {
				cameraX -= cameraSpeed;
			}
		}

		if (Math.abs(cameraTargetY - cameraY) > cameraSpeed) {
			if (cameraTargetY > cameraY) {
				cameraY += cameraSpeed;
			} else {
				cameraY -= cameraSpeed;
			}
		}

		centerView();

		if (Math.abs(cameraTargetX - cameraX) <= cameraSpeed
				&& Math.abs(cameraTargetY - cameraY) <= cameraSpeed) {
			cameraX = cameraTargetX;
			cameraY = cameraTargetY;

			// With redrawAtTarget set the view is redrawn at the exact target; without it the view stays one
			// step short until the next call.
			if (redrawAtTarget) {
				centerView();
			}

			arrived = true;
		}
		return arrived;
	}

	// 设置摄像机移动的目标坐标，起点为当前屏幕中心
	public static void setCameraTarget(final int targetX, final int targetY) {
		cameraTargetX = targetX;
		cameraTargetY = targetY;
		cameraX = GameMap.getCameraX() + screenWidth / 2;
		cameraY = GameMap.getCameraY() + screenHeight / 2;
	}

	private void drawSplash(final Graphics graphics) {
		if (Cursor.menuButtonImage == null || Cursor.bgImage == null) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (!this.slideDone) {
			this.slideLeftX += this.slideSpeed;
			this.slideRightX -= this.slideSpeed;
		}

		if (this.slideLeftX >= 0 || this.slideRightX <= 0) {
			this.slideRightX = 0;
			this.slideLeftX = 0;
			this.slideDone = true;
		}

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
			if (this.blinkCounter++ > 10) {
				this.blinkCounter = 0;
			}

			if (this.blinkCounter > 5) {
				final int textX = screenWidth / 2;
				final int textY = 240 + (Cursor.menuButtonImage.getHeight() - lineHeight >> 1);
				final String text = "按任意键开始";

				// 白色描边，黑色文字
				graphics.setColor(-1);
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

			if (consumeAnyKey()) {
				setState((byte) 20);
			}
		}
	} // drawSplash

	private void drawMenuItem(final Graphics graphics, final String label,
			final int y, final int index) {
		graphics.setColor(10916732);

		if (index == this.menuIndex) {
			graphics.setColor(16773578);
		}

		if (index == 1 && GameState.saveNames[0].equals("空")
				&& GameState.saveNames[1].equals("空")
				&& GameState.saveNames[2].equals("空")) {
			graphics.setColor(98, 98, 98);
		}

		if (Cursor.menuButtonImage == null) {
			return;
		}

		graphics.drawImage(Cursor.menuButtonImage, GameState.screenWidth / 2, y, 17);

		graphics.drawString(label, GameState.screenWidth / 2,
				y + 2 + (Cursor.menuButtonImage.getHeight() - GameState.lineHeight >> 1), 17);
	}

	private void drawIntro(final Graphics graphics) {
		graphics.drawImage(Cursor.bgImage, 0, 0, 0);

		final int[] rgbData = new int[GameState.screenWidth
		                              * GameState.screenHeight];

		for (int i = 0; i < rgbData.length; i++) {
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
            drawMenuItem(graphics, this.menuLabels[index], 280 - (6 - index) * 40, index);
        }

        if (exitCountdown == 0) {
            if (consumeKeyAndReset(17) || isConfirmPressed()) {
                clearKeys();
                switch (this.menuIndex) {
                    case 0:
                        Cursor.bgImage = null;
                        Cursor.menuButtonImage = null;
                        SoundManager.stopAll();
                        // Setting loadMode to 1 makes the next reset() skip storePartyState.
                        this.loadMode = 1;
                        stepCounter = 0;

                        GameState.setState((byte) 9);
                        return;
                    case 1:
                        if (SmsPromoForm.purchaseRecords[0][0] == 0) {
                            SmsPromoForm form;
                            (form = new SmsPromoForm()).startPurchase(0);
                        }

                        if (SmsPromoForm.purchaseRecords[0][0] != 0) {
                            saveSlot = 0;
                            GameState.setState((byte) 17);
                            return;
                        }
                        return;
                    case 2:
                        // Snapshots the two option flags before entering the settings state.
                        this.minimapChoice = minimapOn;
                        this.soundChoice = soundOn;
                        this.hoverIndex = 0;

                        GameState.setState((byte) 10);
                        return;
                    case 3:
                        this.hoverIndex = 0;
                        this.pageIndex = 0;
                        this.wrappedLines = Cursor.wrapText(this.helpTexts[this.hoverIndex], cjkCharWidth * 10, 0);
                        GameState.setState((byte) 11);
                        return;
                    case 4:
                        this.maxPage = 0;
                        this.pageIndex = 0;
                        this.wrappedLines = Cursor.wrapText(this.aboutText, cjkCharWidth * 10, 0);
                        GameState.setState((byte) 12);
                        return;
                    case 5:
                        exitCountdown = 5;
                        SoundManager.stopAll();
                        return;
                    default:
                        return;
                }
            } else if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                clearKeys();
                --this.menuIndex;
                // skip the load entry while all save slots are empty
                if (this.menuIndex == 1 && saveNames[0].equals("空") && saveNames[1].equals("空") && saveNames[2].equals("空")) {
                    --this.menuIndex;
                }
                if (this.menuIndex < 0) {
                    this.menuIndex = (byte) (this.menuLabels.length - 1);
                    return;
                }
            } else {
                //下
                if (consumeKeyAndReset(13) || consumeKeyAndReset(8)) {
                    clearKeys();
                    ++this.menuIndex;
                    if (this.menuIndex == 1 && saveNames[0].equals("空") && saveNames[1].equals("空") && saveNames[2].equals("空")) {
                        ++this.menuIndex;
                    }
                    if (this.menuIndex > this.menuLabels.length - 1) {
                        this.menuIndex = 0;
                    }
                }
            }
        } else {
            // count down the exit delay, then quit
            exitCountdown--;
            if (exitCountdown < 1) {
                exitCountdown = 1;
                quit();
            }
        }
    }

    private void paintPrologue(Graphics graphics) {

        String[] lines = new String[]{"诸神创世以来", "修罗界妄图统治世界", "引发了与天人界的战争", "", "历经四次天劫大战", "修罗界被赶回地下最深处", "世界迎来了珍贵的和平", "", "百年之后……"};
        graphics.setColor(13021581);

        for (int index = 0; index < lines.length; ++index) {
            if (creditsScrollY + index * lineHeight >= -lineHeight && creditsScrollY + index * lineHeight <= screenHeight) {
                graphics.drawString(lines[index], screenWidth >> 1, creditsScrollY + index * lineHeight, 17);
            }
        }

        graphics.fillRect(screenWidth - 1, screenHeight - 6, 1, 1);
        graphics.fillRect(screenWidth - 2, screenHeight - 7, 1, 3);
        graphics.fillRect(screenWidth - 3, screenHeight - 8, 1, 5);
        graphics.fillRect(screenWidth - 4, screenHeight - 9, 1, 7);
        graphics.fillRect(screenWidth - 5, screenHeight - 10, 1, 9);
        if (!pauseMenuOpen) {
            // Scrolls 3 px per frame unless pauseMenuOpen. The scene moves on once the last line has
            // passed above the top.
            creditsScrollY -= 3;
            if (creditsScrollY + lines.length * lineHeight < 0) {
                creditsScrollY = 0;
                stepCounter = 0;
                GameState.setState((byte) 22);
            } else if (consumeKeyAndReset(18)) {
                creditsScrollY = 0;
                stepCounter = 0;
                GameState.setState((byte) 22);
            }
        }
        clearKeys();
    }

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
        this.redrawScene = true;
        if (this.loadMode == 0) {
            storePartyState(false);
        }

        Cursor.menuMode = -1;
        Cursor.sequenceLength = -1;
        openingShot = false;
        this.menuIndex = 0;
        Cursor.frameCounter = 0;
        Cursor.selectedTab = 0;
        dialogOpen = false;
        hudMenuOpen = false;
        Cursor.popupEventId = 0;
        eventPopupOpen = false;
        animPhase = 0;
        stageStep = 0;
        betWipeOffset = 0;
        betWipe = 0;
        dialogAction = 0;
        inBattle = false;
        battlePhase = 0;
        betScreenOpen = false;
        this.quitToMenu = false;
        creditsMenuOpen = false;
        pauseMenuOpen = false;
        puzzleEvent1Done = false;
        puzzleEvent2Done = false;
        puzzleEvent3Done = false;
        settingsOpen = false;
        this.creditsScrollY = 0;
        innResting = false;
        innRestPhase = 0;
        this.finaleStep = 0;
        this.barIndex = 0;
        this.barLimits[0] = 40;
        this.barLimits[1] = 90;
        this.barLimits[2] = 140;
        this.barLimits[3] = 190;
        this.barLimits[4] = 240;
        this.finaleImage = null;
        sceneFade = 0;
        Cursor.letterboxState = 0;
        Cursor.letterboxSize = 0;

        // mapId is taken from the first value passed to setSceneParams.
        mapId = nextScene[0];
        if (mapId == 5) {
            // For map 5 at id 600, every action slot is cleared to -1, then slots 0 and 1 are
            // refilled with ids 0 and 1.
            if (storyProgress == 600) {
                int i;
                for (i = 0; i < partySlots.length; ++i) {
                    partySlots[i][0] = -1;
                    partySlots[i][1] = 0;
                }
                partySlots[0][0] = 0;
                partySlots[0][1] = 0;
                partySlots[1][0] = 1;
                partySlots[1][1] = 0;
            }
        }
    }

    public static int storyDataIndex(int id) {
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
     * Id 0 passes only while storyProgress is below 400. The first case group is set to -1 and falls
     * into the break, so both it and unlisted ids return -1.
     */
    public static int npcDataIndex(int id) {
        switch (id) {
            case 0:
                if (storyProgress >= 400) {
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
     * Same fall-through pattern as storyDataIndex. 3, 5, 11, 17 and 22 become -1, and so does
     * anything not listed.
     */
    public static int monsterDataIndex(int id) {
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
     * listed group, and id 0 once storyProgress exceeds 300, become -1.
     */
    public static int thingDataIndex(int id) {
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
                if (storyProgress > 300) {
                    id = -1;
                }

                return id;
        }
    }

    public static void setSceneParams(short map, short tileY, short tileX, short facing) {
        nextScene[0] = map;
        nextScene[1] = tileY;
        nextScene[2] = tileX;
        nextScene[3] = facing;
    }

    public static void focusCamera() {
        // Picks the camera target by map and id range. Map 2 with 201/202, map 8 with
        // 1002/1003, map 24 with 2201 to 2204, and map 29 use fixed cells. Map 24 with
        // 2205 to 2208 follows PlayerSkills, and everything else centres on Player2.
        if (mapId == 44) {
            if (storyProgress == 0) {
                Cursor.moveToCell(13, 32);
            } else {
                Cursor.moveToCell(26, 19);
            }
        } else {
            if (storyProgress != 201 && storyProgress != 202 || mapId != 2) {
                if (storyProgress != 1002 && storyProgress != 1003 || mapId != 8) {
                    if ((storyProgress < 2201 || storyProgress > 2204) || mapId != 24) {
                        if ((storyProgress < 2205 || storyProgress > 2208) || mapId != 24) {
                            if (mapId == 29) {
                                Cursor.moveToCell(21, 17);
                            } else {
                                GameMap.getInstance();
                                GameMap.centerCamera(Player2.getInstance().getScreenX(), Player2.getInstance().getScreenY());
                            }
                        } else {
                            GameMap.getInstance();
                            GameMap.centerCamera(PlayerSkills.getInstance().screenX, PlayerSkills.getInstance().screenY);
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
     * True when every block in quadBlocks is aligned, or there is none. quadBlocks must already be
     * non-null.
     */
    public static boolean allBlocksAligned() {
        for (int i = 0; i < quadBlocks.size(); ++i) {
            QuadBlock block = (QuadBlock) quadBlocks.elementAt(i);
            if (!block.isAligned()) {
                return false;
            }
        }

        return true;
    }

    public static boolean blockAligned(int target) {
        for (int i = 0; i < quadBlocks.size(); ++i) {
            if (target == i) {
                QuadBlock block = (QuadBlock) quadBlocks.elementAt(i);
                if (!block.isAligned()) {
                    return false;
                }
                break;
            }
        }

        return true;
    }

    public final void loadBlocks(short[][] rows, int mode) {
        int firstRow = -1;
        int count = 0;

        int i;
        for (i = 0; i < rows.length; ++i) {
            if (rows[i][0] == -1) {
                ++count;
                if (firstRow == -1) {
                    firstRow = i;
                }
            }
        }

        // Mode 0 allocates fresh tables. Mode 1 reuses the existing blockTargets, so the new count
        // must not exceed its length. Any other mode appends to the current quadBlocks.
        if (mode == 0) {
            quadBlocks = null;
            blockTargets = null;
            quadBlocks = new Vector();
            blockTargets = new short[count][2];
        } else if (mode == 1) {
            if (mapId == 16) {
                Cursor.placeUnit(Player2.getInstance(), 35, 18, (byte) 0);
                Player2.getInstance().chooseIdlePose();
                GameMap.getInstance();
                GameMap.centerCamera(Player2.getInstance().screenX, Player2.getInstance().screenY);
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

            quadBlocks.removeAllElements();
        }

        for (i = 0; i < count; ++i) {
            // blockTargets always keeps columns 6 and 7. Each block is built from either columns 4/5
            // or 6/7 depending on map and id, so rows need at least eight columns.
            blockTargets[i][0] = rows[i + firstRow][6];
            blockTargets[i][1] = rows[i + firstRow][7];
            QuadBlock block = null;
            if (mapId == 16 && storyProgress > 1700) {
                block = new QuadBlock(rows[i + firstRow][6], rows[i + firstRow][7]);
            } else if (mapId == 22) {
                // The storyProgress branches cover every value, so block is never null here. For 2151
                // only the first row uses columns 6/7, for 2152 the first two do, and from 2153 on
                // all of them do. Each of these also sets the matching puzzle flags.
                if (storyProgress <= 2150) {
                    block = new QuadBlock(rows[i + firstRow][4], rows[i + firstRow][5]);
                } else if (storyProgress == 2151) {
                    if (i == 0) {
                        puzzleEvent1Done = true;
                        block = new QuadBlock(rows[i + firstRow][6], rows[i + firstRow][7]);
                    } else {
                        block = new QuadBlock(rows[i + firstRow][4], rows[i + firstRow][5]);
                    }
                } else if (storyProgress == 2152) {
                    if (i > 1) {
                        block = new QuadBlock(rows[i + firstRow][4], rows[i + firstRow][5]);
                    } else {
                        puzzleEvent1Done = true;
                        puzzleEvent2Done = true;
                        block = new QuadBlock(rows[i + firstRow][6], rows[i + firstRow][7]);
                    }
                } else if (storyProgress >= 2153) {
                    puzzleEvent1Done = true;
                    puzzleEvent2Done = true;
                    puzzleEvent3Done = true;
                    block = new QuadBlock(rows[i + firstRow][6], rows[i + firstRow][7]);
                }
            } else {
                block = new QuadBlock(rows[i + firstRow][4], rows[i + firstRow][5]);
            }

            quadBlocks.addElement(block);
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
            return "空";
        }
    }

    public static void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;
        byte[] data = null;

        try {
            // Each save slot is its own store, named "story" plus saveSlot, so saveSlot picks
            // the slot. The record is written as record 1.
            store = RecordStore.openRecordStore(new StringBuffer().append("story").append(saveSlot).toString(), true);
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            // Field order is the save format. Map and id come first, then the triggered and
            // unlocked flags, then column 0 of each partySlots row, then the player's tile row and
            // column (read back as savedTileY and savedTileX) and facing, the story entries and quests row
            // by row, and finally mainQuestCount. Any reader must consume them
            // in exactly this order and with the same array lengths.
            out.writeShort(mapId);
            out.writeShort(storyProgress);
            int length = StoryScript.getInstance().triggered.length;

            int i;
            for (i = 0; i < length; ++i) {
                out.writeBoolean(StoryScript.getInstance().triggered[i]);
            }

            length = StoryScript.getInstance().unlocked.length;

            for (i = 0; i < length; ++i) {
                out.writeBoolean(StoryScript.getInstance().unlocked[i]);
            }

            for (i = 0; i < partySlots.length; ++i) {
                out.writeShort(partySlots[i][0]);
            }

            out.writeInt(Player2.getInstance().getTileY());
            out.writeInt(Player2.getInstance().getTileX());
            out.writeByte(Player2.getInstance().facing);
            i = SkillManager.getInstance().storyEntries.length;

            int rowLength;
            int row;
            for (row = 0; row < i; ++row) {
                rowLength = SkillManager.getInstance().storyEntries[row].length;

                for (int col = 0; col < rowLength; ++col) {
                    out.writeShort(SkillManager.getInstance().storyEntries[row][col]);
                }
            }

            i = SkillManager.getInstance().quests.length;

            for (row = 0; row < i; ++row) {
                rowLength = SkillManager.getInstance().quests[row].length;

                for (int col = 0; col < rowLength; ++col) {
                    out.writeShort(SkillManager.getInstance().quests[row][col]);
                }
            }

            out.writeByte(SkillManager.getInstance().mainQuestCount);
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

	public final void loadStory() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("story" + saveSlot,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				// ---------初始化写入-----------------------
				mapId = 0;
				storyProgress = 0;
				for (int i = 0; i < partySlots.length; i++) {
					partySlots[i][0] = -1;
					partySlots[i][1] = 0;
				}
				partySlots[0][0] = 0;
				dos.writeShort(mapId);
				dos.writeShort(storyProgress);
				for (int i = 0; i < StoryScript.getInstance().triggered.length; i++) {
					dos.writeBoolean(StoryScript.getInstance().triggered[i]);
				}
				for (int i = 0; i < StoryScript.getInstance().unlocked.length; i++) {
					dos.writeBoolean(StoryScript.getInstance().unlocked[i]);
				}
				for (int i = 0; i < partySlots.length; i++) {
					dos.writeShort(partySlots[i][0]);
				}
				// Seeds savedTileY, savedTileX and savedFacing as 0, 0, 0 regardless of their current
				// values.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeByte(0);
				for (int i = 0; i < SkillManager.getInstance().storyEntries.length; i++) {
					for (int j = 0; j < SkillManager.getInstance().storyEntries[i].length; j++) {
						dos.writeShort(SkillManager.getInstance().storyEntries[i][j]);
					}
				}
				for (int i = 0; i < SkillManager.getInstance().quests.length; i++) {
					for (int j = 0; j < SkillManager.getInstance().quests[i].length; j++) {
						dos.writeShort(SkillManager.getInstance().quests[i][j]);
					}
				}
				dos.writeByte(SkillManager.getInstance().mainQuestCount);
				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}
			byte[] data = recordStore.getRecord(1);
			// ---------读取数据初始化-----------------------
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			mapId = dis.readShort();
			storyProgress = dis.readShort();
			for (int i = 0; i < StoryScript.getInstance().triggered.length; i++) {
				StoryScript.getInstance().triggered[i] = dis.readBoolean();
			}
			for (int i = 0; i < StoryScript.getInstance().unlocked.length; i++) {
				StoryScript.getInstance().unlocked[i] = dis.readBoolean();
			}
			for (int i = 0; i < partySlots.length; i++) {
				partySlots[i][0] = dis.readShort();
				partySlots[i][1] = 0;
			}
			savedTileY = dis.readInt();
			savedTileX = dis.readInt();
			savedFacing = dis.readByte();
			for (int i = 0; i < SkillManager.getInstance().storyEntries.length; i++) {
				for (int j = 0; j < SkillManager.getInstance().storyEntries[i].length; j++) {
					SkillManager.getInstance().storyEntries[i][j] = dis.readShort();
				}
			}
			for (int i = 0; i < SkillManager.getInstance().quests.length; i++) {
				for (int j = 0; j < SkillManager.getInstance().quests[i].length; j++) {
					SkillManager.getInstance().quests[i][j] = dis.readShort();
				}
			}
			SkillManager.getInstance().mainQuestCount = dis.readByte();
			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void saveOptions() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("option" + saveSlot,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeBoolean(minimapOn);
			dos.writeBoolean(freshStartLei);

			dos.writeBoolean(freshStartJing);

			dos.writeBoolean(freshStartLan);

			dos.writeBoolean(freshStartHuaiYu);

			dos.writeUTF(saveNames[saveSlot]);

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
	 * A new slot starts with minimap on, all four freshStart flags true and the name "空".
	 */
	public final void loadOptions() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("option" + saveSlot,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				minimapOn = true;
				freshStartLei = true;
				freshStartJing = true;
				freshStartLan = true;
				freshStartHuaiYu = true;
				saveNames[saveSlot] = "空";

				dos.writeBoolean(minimapOn);
				dos.writeBoolean(freshStartLei);
				dos.writeBoolean(freshStartJing);
				dos.writeBoolean(freshStartLan);
				dos.writeBoolean(freshStartHuaiYu);
				dos.writeUTF(saveNames[saveSlot]);

				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}
			byte[] data = recordStore.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			minimapOn = dis.readBoolean();
			freshStartLei = dis.readBoolean();
			freshStartJing = dis.readBoolean();
			freshStartLan = dis.readBoolean();
			freshStartHuaiYu = dis.readBoolean();
			saveNames[saveSlot] = dis.readUTF();

			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes partyStats, as allocated 4 x 15 ints (240 bytes), followed by two shorts per
	 * skillStates cell. loadSkills reads the same order and creates record 1, which this
	 * overwrite needs.
	 */
	public final void saveSkills() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("proskill" + saveSlot,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (int i = 0; i < partyStats.length; i++) {
				for (int j = 0; j < partyStats[i].length; j++) {
					dos.writeInt(partyStats[i][j]);
				}
			}
			for (int i = 0; i < skillStates.length; i++) {
				for (int j = 0; j < skillStates[i].length; j++) {
					dos.writeShort(skillStates[i][j][0]);
					dos.writeShort(skillStates[i][j][1]);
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
	 * A new slot is seeded with the in-memory values, so whatever partyStats and skillStates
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
			recordStore = RecordStore.openRecordStore("proskill" + saveSlot,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				for (int i = 0; i < partyStats.length; i++) {
					for (int j = 0; j < partyStats[i].length; j++) {
						dos.writeInt(partyStats[i][j]);
					}
				}
				for (int i = 0; i < skillStates.length; i++) {
					for (int j = 0; j < skillStates[i].length; j++) {
						dos.writeShort(skillStates[i][j][0]);
						dos.writeShort(skillStates[i][j][1]);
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
			for (int i = 0; i < skillStates.length; i++) {
				for (int j = 0; j < skillStates[i].length; j++) {
					skillStates[i][j][0] = dis.readShort();
					skillStates[i][j][1] = dis.readShort();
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
	 * Each party member that hasInstance reports is copied into partyStats (without a refill) and its
	 * skill columns into skillStates.
	 */
	public static void storePartyState(boolean flag){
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
	
	public final void clearSkills(){
    	for (int i = 0; i < partyStats.length; i++) {
			for (int j = 0; j < partyStats[i].length; j++) {
				partyStats[i][j]=0;
			}
		}
    	for (int i = 0; i < skillStates.length; i++) {
			for (int j = 0; j < skillStates[i].length; j++) {
				skillStates[i][j][0]=0;
				skillStates[i][j][1]=0;
			}
		}
    }
	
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
	 * Each of the six sections takes 6 bytes per row and equippedSlots takes 4 bytes per row. This
	 * overwrites record 1, which loadInventory creates for a new slot.
	 */
	public static void saveInventory() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("beibao" + saveSlot,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// ------------写入-从尾开始---------------
			for (int i = DataManager.getInstance().weaponSlots.length - 1; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().weaponSlots[i][j]);
				}
			}
			for (int i = DataManager.getInstance().armorSlots.length - 1; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().armorSlots[i][j]);
				}
			}
			for (int i = DataManager.getInstance().helmetSlots.length - 1; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().helmetSlots[i][j]);
				}
			}
			for (int i = DataManager.getInstance().shoeSlots.length - 1; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().shoeSlots[i][j]);
				}
			}
			for (int i = DataManager.getInstance().ornamentSlots.length - 1; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().ornamentSlots[i][j]);
				}
			}
			for (int i = DataManager.getInstance().bagItems.length - 1; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().bagItems[i][j]);
				}
			}
			for (int i = DataManager.getInstance().equippedSlots.length - 1; i >= 0; i--) {
				for (int j = 1; j >= 0; j--) {
					dos.writeShort(DataManager.getInstance().equippedSlots[i][j]);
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
			recordStore = RecordStore.openRecordStore("beibao" + saveSlot,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				for (int i = DataManager.getInstance().weaponSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().weaponSlots[i][j]);
					}
				}
				for (int i = DataManager.getInstance().armorSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().armorSlots[i][j]);
					}
				}
				for (int i = DataManager.getInstance().helmetSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().helmetSlots[i][j]);
					}
				}
				for (int i = DataManager.getInstance().shoeSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().shoeSlots[i][j]);
					}
				}
				for (int i = DataManager.getInstance().ornamentSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().ornamentSlots[i][j]);
					}
				}
				for (int i = DataManager.getInstance().bagItems.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().bagItems[i][j]);
					}
				}
				for (int i = DataManager.getInstance().equippedSlots.length - 1; i >= 0; i--) {
					for (int j = 1; j >= 0; j--) {
						dos.writeShort(DataManager.getInstance().equippedSlots[i][j]);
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
				DataManager.getInstance().clearSlots();
				for (int i = DataManager.getInstance().weaponSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().weaponSlots[i][j] = dis.readShort();
					}
				}
				for (int i = DataManager.getInstance().armorSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().armorSlots[i][j] = dis.readShort();
					}
				}
				for (int i = DataManager.getInstance().helmetSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().helmetSlots[i][j] = dis.readShort();
					}
				}
				for (int i = DataManager.getInstance().shoeSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().shoeSlots[i][j] = dis.readShort();
					}
				}
				for (int i = DataManager.getInstance().ornamentSlots.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().ornamentSlots[i][j] = dis.readShort();
					}
				}
				for (int i = DataManager.getInstance().bagItems.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						DataManager.getInstance().bagItems[i][j] = dis.readShort();
					}
				}
				for (int i = DataManager.getInstance().equippedSlots.length - 1; i >= 0; i--) {
					for (int j = 1; j >= 0; j--) {
						DataManager.getInstance().equippedSlots[i][j] = dis.readShort();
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

    public static void drawPanel(Graphics graphics, int left, int top, int width, int height) {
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
    
    private void drawPauseMenu(Graphics graphics) {
        String[] labels;
        int panelWidth  = cjkCharWidth * 6;
        int panelHeight = (lineHeight << 2) + 20;
        int panelX = (screenWidth  - panelWidth)  / 2;
        int panelY = (screenHeight - panelHeight) / 2;
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        labels = new String[] {"\u7ee7\u7eed\u6e38\u620f",
                                           "\u6e38\u620f\u8bbe\u7f6e",
                                           "\u6e38\u620f\u5e2e\u52a9",
                                           "\u56de\u4e3b\u83dc\u5355"};
        graphics.setColor(10916732);
        graphics.drawString(labels[0], screenWidth    >> 1, panelY + 10,                17);
        graphics.drawString(labels[1], screenWidth    >> 1, panelY + 10  +  lineHeight * 1, 17);
        graphics.drawString(labels[2], screenWidth    >> 1, panelY + 10  +  lineHeight * 2, 17);
        graphics.drawString(labels[3], screenWidth    >> 1, panelY + 10  +  lineHeight * 3, 17);
        // The selected entry is drawn again over itself in the highlight color. menuIndex must
        // stay within 0..3 or the array index fails.
        graphics.setColor(   5389363);
        graphics.drawString(labels[menuIndex], screenWidth    >> 1, panelY + 10  +  lineHeight * menuIndex, 17);
    }
    
    /**
     * Runs the action of the selected pause-menu entry. Cases 1 and 2 reset hoverIndex before using
     * it, so the submenu opens on its first row.
     */
    private void selectPauseMenuItem() {
        switch (menuIndex) {
        case 0: 
            resumeMusic();
            if (creditsMenuOpen) {
                creditsMenuOpen = false;
            }
            if (pauseMenuOpen) {
                pauseMenuOpen = false;
            }
            break;
        case 1: 
            redrawScene = true;
            hoverIndex = 0;
            settingsOpen = true;
            break;
        case 2: 
            redrawScene = true;
            hoverIndex = 0;
            helpPageOpen = true;
            pageIndex = 0;
            wrappedLines = Cursor.wrapText(
                    helpTexts[hoverIndex], cjkCharWidth * 10, 0);
            break;
        case 3: 
            quitToMenu = true;
            break;
        default:
            break;
        }
    }
    
    /**
     * Picks the music track from battlePhase and map. Values outside the listed ranges, and
     * other maps, leave the music unchanged.
     */
    private static void resumeMusic() {
        if (battlePhase == 3 
                || battlePhase == 4 
                || battlePhase == 100) {
            SoundManager.playTrack(3, -1);
        } else if ((battlePhase < 5 || battlePhase >= 11)
                && battlePhase != 20) {
            if (mapId == 44) {
                SoundManager.playTrack(1, -1);
            } else if (mapId == 1) {
                SoundManager.playTrack(2, -1);
            }
        }
    }
    
    private void drawRecordList(Graphics graphics) {
        int nameX = (screenWidth >> 1) - (cjkCharWidth << 1);
        graphics.setClip(5, 0, screenWidth - 10, screenHeight - 27);
        drawPanel(graphics, 5, 0, screenWidth - 10, screenHeight - 27);
        Cursor.drawDivider(graphics, 5, lineHeight + 9 - 3, screenWidth - 10);
        Cursor.drawDivider(graphics, 5, screenHeight - 90, screenWidth - 10);
        graphics.setColor(5389363);
        graphics.drawString("\u8bfb\u53d6\u8bb0\u5f55", screenWidth >> 1, 8, 17);
        Cursor.drawFooter(graphics, 0);
        if (saveNames[saveSlot].equals("\u7a7a")) {
            graphics.drawImage(Cursor.buyButtonPressedImage, 
                    (Cursor.footerImage.getWidth() - Cursor.buyButtonPressedImage.getWidth()) / 2, 
                    screenHeight - Cursor.footerImage.getHeight()
                    + (Cursor.footerImage.getHeight() - Cursor.buyButtonPressedImage.getHeight()) / 2, 0);
        }
        for (int iter = 0; iter < 3; iter++) {
            if (iter == saveSlot) {
                // blinking cursor next to the selected slot
                if (frameCount / 2 % 2 == 0) {
                    graphics.drawImage(Cursor.pointerImage, nameX - Cursor.pointerImage.getWidth(), 
                            100 + iter * (10 + lineHeight) + 7, 6);
                } else {
                    graphics.drawImage(Cursor.pointerImage, nameX + 2 - Cursor.pointerImage.getWidth(), 
                            100 + iter * (10 + lineHeight) + 7, 6);
                }
            }
            graphics.drawString(Cursor.slotLabels[iter], nameX, 
                    100 + iter * (10 + lineHeight), 0);
        }
        graphics.drawString(saveNames[saveSlot], screenWidth >> 1, screenHeight - 75, 17);
        if (consumeKeyAndReset(17)
                || isConfirmPressed()) {
            clearKeys();
            if (!saveNames[saveSlot].equals("\u7a7a")) {
                // Drops the menu images and stops sound before switching to state 9 with
                // loadMode 2.
                Cursor.bgImage = null;
                Cursor.menuButtonImage = null;
                SoundManager.stopAll();
                loadMode = 2;
                stepCounter = 0;
                setState((byte) 9);
            }
        } else {
            if (consumeKeyAndReset(18)) {
                saveSlot = 0;
                setState((byte) 6);
                clearKeys();
                return;
            }
            if (consumeKeyAndReset(13) || consumeKeyAndReset(8)) {
                saveSlot++;
                if (saveSlot > 2) {
                    saveSlot = 0;
                }
                clearKeys();
            } else if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                saveSlot--;
                if (saveSlot < 0) {
                    saveSlot = 2;
                }
                clearKeys();
            }
        }
    }
    
    private void drawSettings(Graphics graphics) {
        graphics.setClip(5, 0, screenWidth - 10, screenHeight - 27);
        drawPanel(graphics, 5, 0, screenWidth - 10, screenHeight - 27);
        Cursor.drawDivider(graphics, 5, lineHeight + 9 - 3, screenWidth - 10);
        graphics.setColor(5389363);
        graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", screenWidth >> 1, 8, 17);
        if (soundChoice) {
            graphics.drawString("声音：开启", (screenWidth - cjkCharWidth * 5) >> 1, 116, 0);
        } else {
            graphics.drawString("声音：关闭", (screenWidth - cjkCharWidth * 5) >> 1, 116, 0);
        }
        if (minimapChoice) {
            graphics.drawString("地图：开启", 
                    (screenWidth - cjkCharWidth * 5) >> 1, 116 + lineHeight * 1, 0);
        } else {
            graphics.drawString("地图：关闭", 
                    (screenWidth - cjkCharWidth * 5) >> 1, 116 + lineHeight * 1, 0);
        }
        // scrolling text line, wraps around once it has left the screen
        hintX--;
        if (hintX + settingsHint.length() * font.charWidth('\u6b63') < 0) {
            hintX = screenWidth;
        }
        graphics.setColor(0);
        graphics.drawString(settingsHint, hintX, 32, 0);
        graphics.drawImage(Cursor.pointerImage, 
                ((screenWidth - cjkCharWidth * 5) >> 1) - Cursor.pointerImage.getWidth() - 5, 
                116 + lineHeight * hoverIndex, 0);
    }
    
    private void drawHelp(Graphics graphics) {
        graphics.setClip(5, 0, screenWidth - 10, screenHeight - 27);
        drawPanel(graphics, 5, 0, screenWidth - 10, screenHeight - 27);
        int boxY = lineHeight + 6 - 2;
        Cursor.drawDivider(graphics, 5, boxY, screenWidth - 10);
        Cursor.drawDivider(graphics, 5, boxY + 12 + 11, screenWidth - 10);
        graphics.setColor(5389363);
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", screenWidth / 2, 8, 17);
        int spacing = (screenWidth - 72 - Cursor.helpImage.getWidth()) / 2;
        for (int iter = 0; iter < 3; iter++) {
            SoundManager.drawTransformed(graphics, Cursor.helpImage,
                    iter * (Cursor.helpImage.getWidth() / 3), 0, 47, 11,
                    36 + iter * (Cursor.helpImage.getWidth() / 3 + spacing), boxY + 10, 0);
            if (hoverIndex == iter) {
                graphics.drawImage(Cursor.pointerImage, 
                        36 + iter * (Cursor.helpImage.getWidth() / 3 + spacing),
                        boxY + 10 + Cursor.pointerImage.getHeight() / 2, 10);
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
            return;
        }
        clearKeys();
    }
    
    private void drawHelpPage(Graphics graphics) {
        graphics.setClip(5, 0, screenWidth - 10, screenHeight - 27);
        drawPanel(graphics, 5, 0, screenWidth - 10, screenHeight - 27);
        int boxY = lineHeight + 6 - 2;
        Cursor.drawDivider(graphics,5, boxY, screenWidth - 10);
        Cursor.drawDivider(graphics,5, boxY + 12 + 11, screenWidth - 10);
        graphics.setColor(5389363);
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", screenWidth / 2, 8, 17);
        int spacing = (screenWidth - 72 - Cursor.helpImage.getWidth()) / 2;
        for (int iter = 0; iter < 3; iter++) {
            SoundManager.drawTransformed(graphics, Cursor.helpImage, 
                    iter * (Cursor.helpImage.getWidth()
                    / 3), 0, 47, 11, 36 + iter * (Cursor.helpImage.getWidth()
                    / 3 + spacing), boxY + 10, 0);
            if (hoverIndex == iter) {
                graphics.drawImage(Cursor.pointerImage, 
                        36 + iter * (Cursor.helpImage.getWidth() / 3 + spacing), 
                        boxY + 10 + Cursor.pointerImage.getHeight() / 2, 10);
            }
        }
        drawTextLines(graphics, wrappedLines, 
                (screenWidth - cjkCharWidth * 10) / 2, 55, cjkCharWidth * 10, 
                lineHeight * 10, cjkCharWidth * 10, 5389363);
        drawScrollBar(graphics, screenWidth - 20, 66, lineHeight * 10);
    }
    
    private void drawScrollBar(Graphics graphics, int left, int top, int height) {
        if (maxPage == 0) {
            return;
        }
        int stepH  = (height  - 2) / (maxPage  + 1);
        int thumbOffset = stepH  * pageIndex;
        int trackH = stepH  * (maxPage + 1) + 2;
        int trackY = top + (height - trackH) / 2;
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
        SoundManager.drawTransformed(graphics, Cursor.scrollArrowImage, 0, 0,
                5, 7, left - 1 - Cursor.scrollArrowImage.getHeight() / 2 + 2, 
                trackY - 9 + 1, SoundManager.rotate270);
        SoundManager.drawTransformed(graphics, Cursor.scrollArrowImage, 0, 0, 5, 7,
                left - 1, trackY + trackH, SoundManager.rotate90);
    }

    private void drawTextLines(Graphics graphics, String[] text, int left, int top, 
            int width, int height, int textWidth, int color) {
        int textX = left + (width - textWidth) / 2;
        int rowHeight = GameState.lineHeight;
        int rowCount = height / rowHeight;
        int textY = top + (height - rowCount * rowHeight) / 2;
        maxPage = text.length - rowCount ;
        if (maxPage < 0) {
            maxPage = 0;
        }
        graphics.setColor(color);
        for (int iter = 0; iter < rowCount && iter < text.length ; iter++) {
            graphics.drawString(text[iter + pageIndex], textX, 
                    textY + iter * rowHeight, 0);
            if (state == 12 && iter + pageIndex == 0) {
                graphics.drawString("\u4fee\u7f57\u4e4b\u6b87", screenWidth >> 1, textY + iter * rowHeight, 17);
            }
            if (state == 12 && iter + pageIndex == 1) {
                graphics.drawString("软件版本V1.0.0", screenWidth >> 1, textY + iter * rowHeight, 17);
            }
        }
    }
    
    private void resetSpin(int ring) {
        angle = 0;
        innerRadius = 0;
        outerRadius = 400;
        computeVertices(angle, ring);
    }
    
    // angles in degrees are converted to fixed-point radians (2 * pi * 4096 = 25736)
    private void computeVertices(int spinAngle, int ring) {
        int centerX = screenWidth / 2;
        int centerY   = screenHeight / 2;
        int offX0 = innerRadius * FixedMath.cos(25736 * (spinAngle + 45) / 360) / 4096;
        int offY0 = innerRadius * FixedMath.sin(25736 * (spinAngle + 45) / 360) / 4096;
        p0x = centerX + offX0;
        p0y = centerY + offY0;
        int offX1 = innerRadius * FixedMath.cos(25736 * (spinAngle + 135) / 360) / 4096;
        int offY1 = innerRadius * FixedMath.sin(25736 * (spinAngle + 135) / 360) / 4096;
        p1x = centerX + offX1;
        p1y = centerY + offY1;
        int offX2 = innerRadius * FixedMath.cos(25736 * (spinAngle + 225) / 360) / 4096;
        int offY2 = innerRadius * FixedMath.sin(25736 * (spinAngle + 225) / 360) / 4096;
        p2x = centerX + offX2;
        p2y = centerY + offY2;
        int offX3 = innerRadius * FixedMath.cos(25736 * (spinAngle + 315) / 360) / 4096;
        int offY3 = innerRadius * FixedMath.sin(25736 * (spinAngle + 315) / 360) / 4096;
        p3x = centerX + offX3;
        p3y = centerY + offY3;
        // The outer ring at 60, 120, 240 and 300 degrees with radius outerRadius is only computed for
        // shape 1. Shape 0 leaves those fields unchanged.
        if (ring == 1) {
            int offX4 = outerRadius * FixedMath.cos(25736 * (spinAngle + 60) / 360) / 4096;
            int offY4 = outerRadius * FixedMath.sin(25736 * (spinAngle + 60) / 360) / 4096;
            q0x = centerX + offX4;
            q0y = centerY + offY4;
            int offX5 = outerRadius * FixedMath.cos(25736 * (spinAngle + 120) / 360) / 4096;
            int offY5 = outerRadius * FixedMath.sin(25736 * (spinAngle + 120) / 360) / 4096;
            q1x = centerX + offX5;
            q1y = centerY + offY5;
            int offX6 = outerRadius * FixedMath.cos(25736 * (spinAngle + 240) / 360) / 4096;
            int offY6 = outerRadius * FixedMath.sin(25736 * (spinAngle + 240) / 360) / 4096;
            q2x = centerX + offX6;
            q2y = centerY + offY6;
            int offX7 = outerRadius * FixedMath.cos(25736 * (spinAngle + 300) / 360) / 4096;
            int offY7 = outerRadius * FixedMath.sin(25736 * (spinAngle + 300) / 360) / 4096;
            q3x = centerX + offX7;
            q3y = centerY + offY7;
        }
    }
    
    /**
     * Each call fills the current shape, then rotates by -72 degrees and grows the inner radius by
     * 26. After ten calls angle reaches -720 and the call returns true. At that point innerRadius has
     * grown from 0 to 260. The frame drawn always uses the vertices from the previous step.
     */
    private boolean drawRotatingPolygon(Graphics graphics, int shape) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        switch (shape) {
        case 0: 
            graphics.fillTriangle(p0x, p0y, p1x, p1y, p2x, p2y);
            graphics.fillTriangle(p0x, p0y, p3x, p3y, p2x, p2y);
            break;
        case 1: 
            graphics.fillTriangle(p0x, p0y, p1x, p1y, q0x, q0y);
            graphics.fillTriangle(p1x, p1y, q0x, q0y, q1x, q1y);
            graphics.fillTriangle(p1x, p1y, p2x, p2y, q1x, q1y);
            graphics.fillTriangle(p2x, p2y, q1x, q1y, q2x, q2y);
            graphics.fillTriangle(p2x, p2y, p3x, p3y, q2x, q2y);
            graphics.fillTriangle(p3x, p3y, q2x, q2y, q3x, q3y);
            graphics.fillTriangle(p0x, p0y, p3x, p3y, q3x, q3y);
            graphics.fillTriangle(p0x, p0y, q0x, q0y, q3x, q3y);
            break;
        default:
            break;
        }
        if (angle > -720) {
            // While pauseMenuOpen is set the animation holds still and keeps returning false.
            if (!pauseMenuOpen) {
                angle -= 72 ;
                innerRadius += 26 ;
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
     * The game argument is not used. Only the static nextScene is set.
     */
    static void setNewGameScene(GameState game) {
        nextScene[0] = 44;
        nextScene[1] = 16;
        nextScene[2] = 0;
        nextScene[3] = 3;
    }
    static int getSavedTileX(GameState game) { return game.savedTileX; }
    static int getSavedTileY(GameState game) { return game.savedTileY; }
    static byte getSavedFacing(GameState game) { return game.savedFacing; }

}
