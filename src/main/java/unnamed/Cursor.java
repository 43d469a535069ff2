package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The HUD, dialog and menu layer. One instance is made in loading state 15 and kept as
 * GameState.hud. Its images and the dialog, letterbox and battle-menu flags are static, since
 * StoryScript, BetScreen, BattleController and the sprites reach them by class name.
 */
public final class Cursor {

    /** Title art and menu button; loaded with the menu images before every menu screen. */
    public static Image bgImage = null;
    public static Image menuButtonImage = null;
    /** 7x7 pointer drawn left of the chosen row. */
    public static Image pointerImage = null;
    /** Three 47x11 tab labels side by side (141x11). */
    public static Image helpImage = null;
    public static Image footerImage = null;
    public static Image buyButtonPressedImage = null;
    /** 7x7 panel corner, mirrored for the other three corners. */
    public static Image bianjiaoxiaImage = null;
    /** 5x7 arrow of the scroll bar. */
    public static Image scrollArrowImage = null;
    /** Top bar of the map, 27 px high; the map name is centred on it. */
    public static Image panelImage = null;
    // gambling screen
    public static Image buttonImage = null;
    public static Image iconImage = null;
    public static Image iconSmallImage = null;
    public static Image backgroundImage = null;
    public static Image chip1Image = null;
    public static Image chip2Image = null;
    public static Image chip3Image = null;
    public static Image chip4Image = null;
    public static Image chip5Image = null;
    public static Image chip6Image = null;
    public static Image chip7Image = null;
    public static Image blankChipImage = null;
    public static Image choiceLeftOn = null;
    public static Image choiceLeftOff = null;
    public static Image choiceRightOn = null;
    public static Image choiceRightOff = null;
    public static Image highlightImage = null;
    /** 5x7 arrow over and under the stake boxes. */
    public static Image cursorImage = null;
    public static Image labelImage = null;
    /** Battle number strips of 11 glyphs (0-9 and the sign): critical, normal, heal; and "miss". */
    public static Image critDigitsImage = null;
    public static Image damageDigitsImage = null;
    public static Image healDigitsImage = null;
    public static Image missImage = null;

    /** Names of the three save slots on the load screen. */
    public static String[] slotLabels = new String[] {"记录一", "记录二", "记录三"};
    /** Level-up arrows drawn this frame per battle slot; GameState clears them every frame. */
    public static int[] levelUpArrows = new int[BattleController.MAX_PARTY_SIZE];
    /** Rows drawn so far in the after-battle panels; GameState clears it every frame. */
    public static int rowsDrawn = 0;
    /** Letterbox: 0 off, 1 opening, 2 closing, 3 fully shown. letterboxSize is the bar size 0..10. */
    public static int letterboxState = 0;
    public static int letterboxSize = 0;
    /** Mode of the character menu or shop (setMode); -1 when none is open. */
    public static int menuMode = -1;
    /** Length in frames of the running opening shot (startSequence); -1 when none runs. */
    public static int sequenceLength = -1;
    public static int frameCounter = 0;
    /** Tab of the character menu (0 status, 1 equipment, 2 items, 3 skills, 4 quests) or shop. */
    public static int selectedTab = 0;
    /** Id of the event popup shown while GameState.eventPopupOpen; 0 when none. */
    public static int popupEventId = 0;
    /** Battle skill menu (BattleController state 9) and item menu (state 8) are open. */
    public static boolean skillMenuActive = false;
    public static boolean itemMenuActive = false;
    /** Item menu step: 1 choosing the item, 2 choosing the party member. */
    public static byte itemMenuMode = 0;
    /** Party slot an item is used on; read by BattleController state 11. */
    public static int targetIndex = 0;
    /** Top of the gambling frame. */
    public static int topY = 0;

    /** Wipe of the inn rest: 2/10 in, 11 resting, 12/20 out, 0 none. GameState draws the bars. */
    public int restPhase = 0;

    private int screenWidth;
    private int screenHeight;
    private int charWidth;
    private int lineHeight;

    // dialog box: the open entry's speaker/line pairs, the wrapped lines and the page shown
    private static short[] dialogEntry = null;
    private static int entryPos = 0;
    private static String[] dialogLines = null;
    private static int dialogPage = 0;
    private static final int DIALOG_ROWS = 3;
    // event popup text
    private static String[] eventLines = null;

    // menu selections: tab level, second level, third level
    private int listIndex = 0;
    private int subIndex = 0;
    private int pickIndex = 0;
    private int listTop = 0;
    private String message = null;
    private int messageTimer = 0;
    // shop stock
    private short[] shopEquip = null;
    private short[] shopItems = null;

    private static final String[] TABS = {"状态", "装备", "物品", "技能", "任务"};
    private static final String[] SLOTS = {"武器", "护甲", "头饰", "鞋子", "饰品"};
    private static final String[] COMMANDS = {"防御", "技能", "攻击", "物品", "逃跑"};
    /** Equipment column 4 holds the characters who may wear an item, one bit per party kind. */
    private static final int[] EQUIP_MASKS = {2, 8, 1, 4};

    public Cursor(int screenWidth, int screenHeight, int charWidth, int lineHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
    }

    /**
     * One loading step per frame for steps 2 to 25: the effect sets nothing else loads, then the
     * HUD images. Every call moves the step on, so step 26 follows the 24th call.
     */
    public final void loadStep() {
        switch (GameState.stepCounter) {
            case 2:
                ResourceLoader.loadSp();
                break;
            case 3:
                ResourceLoader.loadSpHit();
                break;
            case 4:
                ResourceLoader.loadMapkou();
                break;
            case 5:
                pointerImage = SoundManager.loadImage("/hud/cursor7.png");
                helpImage = SoundManager.loadImage("/hud/helptabs.png");
                break;
            case 6:
                footerImage = SoundManager.loadImage("/hud/footer.png");
                buyButtonPressedImage = SoundManager.loadImage("/hud/buybutton.png");
                break;
            case 7:
                bianjiaoxiaImage = SoundManager.loadImage("/hud/bianjiaoxia.png");
                scrollArrowImage = SoundManager.loadImage("/hud/corner2.png");
                break;
            case 8:
                panelImage = SoundManager.loadImage("/hud/panel.png");
                break;
            case 9:
                buttonImage = SoundManager.loadImage("/hud/button.png");
                iconImage = SoundManager.loadImage("/hud/icon.png");
                iconSmallImage = SoundManager.loadImage("/hud/iconsmall.png");
                break;
            case 10:
                backgroundImage = SoundManager.loadImage("/hud/background.png");
                break;
            case 11:
                chip1Image = SoundManager.loadImage("/hud/chip1.png");
                chip2Image = SoundManager.loadImage("/hud/chip2.png");
                chip3Image = SoundManager.loadImage("/hud/chip3.png");
                chip4Image = SoundManager.loadImage("/hud/chip4.png");
                break;
            case 12:
                chip5Image = SoundManager.loadImage("/hud/chip5.png");
                chip6Image = SoundManager.loadImage("/hud/chip6.png");
                chip7Image = SoundManager.loadImage("/hud/chip7.png");
                blankChipImage = SoundManager.loadImage("/hud/chipblank.png");
                break;
            case 13:
                choiceLeftOn = SoundManager.loadImage("/hud/leftOn.png");
                choiceLeftOff = SoundManager.loadImage("/hud/leftOff.png");
                choiceRightOn = SoundManager.loadImage("/hud/rightOn.png");
                choiceRightOff = SoundManager.loadImage("/hud/rightOff.png");
                break;
            case 14:
                highlightImage = SoundManager.loadImage("/hud/highlight.png");
                cursorImage = SoundManager.loadImage("/hud/arrow.png");
                labelImage = SoundManager.loadImage("/hud/coinlabel.png");
                break;
            case 15:
                critDigitsImage = SoundManager.loadImage("/hud/badgefull.png");
                damageDigitsImage = SoundManager.loadImage("/hud/badgehalf.png");
                break;
            case 16:
                healDigitsImage = SoundManager.loadImage("/hud/badgegreen.png");
                missImage = SoundManager.loadImage("/hud/miss.png");
                break;
            default:
                break;
        }
        GameState.stepCounter++;
    }

    // ───────────────────────── static helpers ─────────────────────────

    /** Number of decimal digits of value, 1 for 0. */
    public static int digitCount(int value) {
        int digits = 1;
        while ((value /= 10) != 0) {
            digits++;
        }
        return digits;
    }

    /**
     * Breaks text from index start into lines no wider than width pixels in the game font. A
     * newline always ends a line, so "\n \n" gives two lines.
     */
    public static String[] wrapText(String text, int width, int start) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                continue;
            }
            int w = GameState.font.charWidth(c);
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The soft-key bar: variant 0 shows 确定 and 返回, 1 only 确定, 2 only 返回. */
    public static void drawFooter(Graphics g, int variant) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        int top = GameState.screenHeight - footerImage.getHeight();
        g.drawImage(footerImage, 0, top, 0);
        g.setColor(16773070);
        int y = top + (footerImage.getHeight() - GameState.lineHeight) / 2;
        if (variant != 2) {
            g.drawString("确定", 4, y, 20);
        }
        if (variant != 1) {
            g.drawString("返回", GameState.screenWidth - 4, y, 24);
        }
    }

    /** A 3-px divider inside a panel, in the panel's own colours. */
    public static void drawDivider(Graphics g, int x, int y, int w) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(11364864);
        g.fillRect(x + 7, y, w - 14, 3);
        g.setColor(16773070);
        g.drawLine(x + 7, y + 1, x + w - 8, y + 1);
    }

    /** Black bars at the top and bottom, 3 px per step of letterboxSize. */
    public static void drawLetterbox(Graphics g) {
        int h = letterboxSize * 3;
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, h);
        g.fillRect(0, GameState.screenHeight - h, GameState.screenWidth, h);
    }

    /** Opens (state 1 to 3) or closes (state 2 to 0) the letterbox by one step. */
    public static void stepLetterbox() {
        if (letterboxState == 1) {
            letterboxSize += 2;
            if (letterboxSize >= 10) {
                letterboxSize = 10;
                letterboxState = 3;
            }
        } else if (letterboxState == 2) {
            letterboxSize -= 2;
            if (letterboxSize <= 0) {
                letterboxSize = 0;
                letterboxState = 0;
            }
        }
    }

    /** Gambling frame: a panel height px tall from topY and an inner border innerHeight px tall. */
    public static void drawFrame(Graphics g, int height, int innerHeight) {
        GameState.drawPanel(g, 0, topY, GameState.screenWidth, height);
        g.setColor(11364864);
        g.drawRect(8, topY + 6, GameState.screenWidth - 17, innerHeight + 1);
    }

    /** Centres the camera on a tile. */
    public static void moveToCell(int col, int row) {
        GameMap.centerCamera(GameMap.tileToScreenX(col, row), GameMap.tileToScreenY(col, row));
    }

    public static void placeUnit(MapSprite unit, int col, int row, byte facing) {
        unit.setTileAndRefresh(col, row);
        unit.setFacing(facing);
    }

    /** Starts an opening shot that holds the scene for the given number of frames (openingShot). */
    public static void startSequence(int frames) {
        sequenceLength = frames;
        frameCounter = 0;
    }

    public static void setMode(byte mode) {
        menuMode = mode;
    }

    /** Pointer left of a unit (battle target, or the chosen block gate), in screen pixels. */
    public static void drawPointer(Graphics g, int x, int y) {
        g.drawImage(pointerImage, x + GameState.frameCount / 2 % 2, y, 0);
    }

    /** Arrow over the head of the actor the story is waiting for (map pixels). */
    public static void drawSelectionMark(Graphics g, int x, int y) {
        SoundManager.drawTransformed(g, cursorImage, 0, 0, 5, 7, x - GameMap.getCameraX() - 3,
                y - GameMap.getCameraY() - 48 + GameState.frameCount / 2 % 3, SoundManager.rotate90);
    }

    /** "！" over the special actors 2500-2599 (map pixels). */
    public static void drawSpecialMark(Graphics g, int x, int y) {
        drawMarkText(g, "！", x, y);
    }

    /** Sign over the inn keeper, shop keepers and casino owner (types 2200-2299). */
    public static void drawTypeMark(Graphics g, int x, int y, int spriteType) {
        if (spriteType == 2200) {
            drawMarkText(g, "客栈", x, y);
        } else if (spriteType >= 2201 && spriteType <= 2204) {
            drawMarkText(g, "商店", x, y);
        } else if (spriteType == 2210) {
            drawMarkText(g, "赌场", x, y);
        }
    }

    private static void drawMarkText(Graphics g, String text, int x, int y) {
        int sx = x - GameMap.getCameraX();
        int sy = y - GameMap.getCameraY() - 42 - GameState.lineHeight;
        g.setColor(0);
        g.drawString(text, sx + 1, sy + 1, 17);
        g.setColor(16773576);
        g.drawString(text, sx, sy, 17);
    }

    // ───────────────────────── dialogs ─────────────────────────

    /**
     * Opens a dialog from a StoryScript dialogIds entry: pairs of {speaker's sprite type, line},
     * the line an index into StoryScript.dialogs, whose text starts with the speaker's name.
     */
    public static void showDialog(short[] entry) {
        dialogEntry = entry;
        entryPos = 0;
        dialogLines = null;
        nextMessage();
        GameState.dialogOpen = true;
    }

    /** One line of text; every caller passes -1 as the speaker. */
    public static void showText(String text, short speaker) {
        dialogEntry = null;
        openMessage(text);
        GameState.dialogOpen = true;
    }

    /** The find of an opened chest: the money and items of its StoryScript.rewardTable row. */
    public static void showHint(String text, short rewardRow) {
        short[] reward = StoryScript.getInstance().rewardTable[rewardRow];
        StringBuffer hint = new StringBuffer(text).append("获得");
        boolean first = true;
        if (reward[0] > 0) {
            hint.append("金钱").append(reward[0]);
            first = false;
        }
        for (int j = 1; j < reward.length; j++) {
            if (reward[j] > -1) {
                if (!first) {
                    hint.append("、");
                }
                hint.append(DataManager.getInstance().getInfo(reward[j])[0]);
                first = false;
            }
        }
        showText(hint.append("！").toString(), (short) -1);
    }

    /** Special events shown in a popup while GameState.eventPopupOpen; updateEventPopup() closes them. */
    public static void showEvent(int id) {
        popupEventId = id;
        String text;
        switch (id) {
            case 100:
            case 103:
                text = "石块归位，机关开启了！";
                break;
            case 101:
                text = "前方被机关封住了。推动石块，让它们各归其位吧！（#键可重置机关）";
                break;
            case 102:
                text = "要将机关恢复原状吗？";
                break;
            case 104:
                text = "第一道机关开启了！";
                break;
            case 105:
                text = "第二道机关开启了！";
                break;
            case 106:
                text = "所有机关都已开启！";
                break;
            default:
                text = null;
                break;
        }
        eventLines = text == null ? null : wrapText(text, GameState.screenWidth - 50, 0);
        GameState.eventPopupOpen = true;
    }

    private static String dialogString(int index) {
        String[] dialogs = StoryScript.getInstance().dialogs;
        if (index < 0 || dialogs == null || index >= dialogs.length) {
            return null;
        }
        return dialogs[index];
    }

    private static void openMessage(String text) {
        dialogLines = wrapText(text, GameState.screenWidth - 28, 0);
        dialogPage = 0;
    }

    /** Shows the next pair of the open entry; false when the entry is used up. */
    private static boolean nextMessage() {
        if (dialogEntry == null || entryPos + 1 >= dialogEntry.length) {
            return false;
        }
        String text = dialogString(dialogEntry[entryPos + 1]);
        openMessage(text == null ? "" : text);
        entryPos += 2;
        return true;
    }

    /** Draws the dialog box over the bottom of the screen. */
    public final void paint(Graphics g) {
        if (dialogLines == null) {
            return;
        }
        int boxH = DIALOG_ROWS * lineHeight + 14;
        int boxY = screenHeight - boxH - 4;
        g.setClip(0, 0, screenWidth, screenHeight);
        GameState.drawPanel(g, 4, boxY, screenWidth - 8, boxH);
        g.setColor(5389363);
        for (int i = 0; i < DIALOG_ROWS && dialogPage * DIALOG_ROWS + i < dialogLines.length; i++) {
            g.drawString(dialogLines[dialogPage * DIALOG_ROWS + i], 14, boxY + 7 + i * lineHeight, 0);
        }
        if (GameState.frameCount / 3 % 2 == 0) {
            SoundManager.drawTransformed(g, scrollArrowImage, 0, 0, 5, 7, screenWidth - 20, boxY + boxH - 12, SoundManager.rotate90);
        }
    }

    /**
     * Confirm turns the page, then shows the next line of the entry, then closes the box. A
     * closing dialog starts what GameState.dialogAction asks for: 1 the inn rest, 2 the casino.
     */
    public final void advanceText() {
        if (restPhase != 0) {
            return;
        }
        if (dialogLines != null && !keyConfirm()) {
            return;
        }
        if (dialogLines != null && (dialogPage + 1) * DIALOG_ROWS < dialogLines.length) {
            dialogPage++;
            return;
        }
        if (nextMessage()) {
            return;
        }
        dialogLines = null;
        dialogEntry = null;
        GameState.dialogOpen = false;
        GameState.clearKeys();
        switch (GameState.dialogAction) {
            case 1:
                // the inn: wipe to black, rest, wipe back (see drawBottomLeftIcon)
                GameState.dialogOpen = true;
                GameState.instance.presetWipe(0);
                restPhase = 2;
                break;
            case 2:
                // the casino: GameState's wipe opens the BetScreen when betWipeOffset reaches 0
                GameState.betWipe = 1;
                GameState.betWipeOffset = 30;
                break;
            default:
                break;
        }
        GameState.dialogAction = 0;
    }

    /** The event popup. */
    public final void drawEventPopup(Graphics g) {
        if (eventLines == null) {
            return;
        }
        int boxH = (eventLines.length + 1) * lineHeight + 24;
        int boxY = (screenHeight - boxH) / 2;
        GameState.drawPanel(g, 20, boxY, screenWidth - 40, boxH);
        g.setColor(5389363);
        for (int i = 0; i < eventLines.length; i++) {
            g.drawString(eventLines[i], 32, boxY + 10 + i * lineHeight, 0);
        }
        g.setColor(10916732);
        g.drawString(popupEventId == 102 ? "确定：是　返回：否" : "按确定键继续", screenWidth >> 1, boxY + boxH - 10 - lineHeight, 17);
    }

    /** Input of the event popup; an event without text ends at once. */
    public final void updateEventPopup() {
        boolean confirmed = eventLines == null || keyConfirm();
        if (!confirmed && !keyBack()) {
            return;
        }
        int id = popupEventId;
        eventLines = null;
        popupEventId = 0;
        GameState.eventPopupOpen = false;
        GameState.clearKeys();
        switch (id) {
            case 101:
                // the block puzzle of stage 16 begins
                Player2.getInstance().questStep = 3;
                break;
            case 102:
                if (confirmed) {
                    GameState.instance.loadBlocks(GameMap.getInstance().doorInfo, 1);
                }
                break;
            default:
                break;
        }
    }

    /** Holds the opening shot (openingShot) for sequenceLength frames, then hands over to the story. */
    public final void updateSequence() {
        if (sequenceLength < 0 || ++frameCounter >= sequenceLength) {
            GameState.openingShot = false;
            sequenceLength = -1;
            frameCounter = 0;
        }
        GameState.clearKeys();
    }

    // ───────────────────────── map HUD ─────────────────────────

    /** Left soft-key icon (system menu). Also runs the inn rest's wipes, frame by frame. */
    public final void drawBottomLeftIcon(Graphics g) {
        if (restPhase == 10) {
            restPhase = 11;
            GameState.dialogOpen = false;
            GameState.innResting = true;
            GameState.innRestPhase = 0;
        } else if (restPhase == 11 && !GameState.innResting) {
            restPhase = 12;
        } else if (restPhase == 20) {
            restPhase = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(iconSmallImage, 2, screenHeight - iconSmallImage.getHeight() - 2, 0);
    }

    /** Right soft-key icon (character menu). */
    public final void drawBottomRightIcon(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(iconImage, screenWidth - iconImage.getWidth() - 2, screenHeight - iconImage.getHeight() - 2, 0);
    }

    /** Shown while the stage-16 block puzzle runs. */
    public final void drawPuzzleHint(Graphics g) {
        String text = "#键：重置机关";
        int w = GameState.font.stringWidth(text) + 20;
        GameState.drawPanel(g, screenWidth - w - 4, 30, w, lineHeight + 14);
        g.setColor(5389363);
        g.drawString(text, screenWidth - w + 6, 37, 0);
    }

    /** Hit-point bar over a unit: x is its centre, y its top. */
    public final void drawStatusBar(Graphics g, MapSprite unit, int x, int y) {
        g.setColor(0);
        g.fillRect(x - 16, y, 32, 5);
        drawBar(g, x - 15, y + 1, 30, 3, unit.getHp(), unit.getMaxHp(), 0x00D000);
    }

    private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(0x602020);
        g.fillRect(x, y, w, h);
        if (max > 0 && value > 0) {
            g.setColor(color);
            g.fillRect(x, y, value >= max ? w : (int) ((long) value * w / max), h);
        }
    }

    // ───────────────────────── gambling screen ─────────────────────────

    /** The bottom bar under the coin count and the corner button. */
    public final void drawFooterBar(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(footerImage, 0, screenHeight - footerImage.getHeight(), 0);
    }

    /** The coin label and value; x is the right edge of the digits, y their vertical centre. */
    public final void drawCoinsValue(Graphics g, int value, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(labelImage, x - 2 - digitCount(value) * 5 - labelImage.getWidth(), y - labelImage.getHeight() / 2, 0);
        g.setColor(16773576);
        g.drawString(String.valueOf(value), x, y - lineHeight / 2, 24);
    }

    // ───────────────────────── battle HUD ─────────────────────────

    /**
     * The party panel at the bottom of the battle, the command bar while a member chooses, and
     * the skill and item menus with their input (states 9 and 8 leave the keys to this call).
     */
    public final void drawBattlePanel(Graphics g) {
        if (BattleController.playerUnits == null) {
            return;
        }
        BattleController bc = BattleController.getInstance();
        int rowH = lineHeight + 4;
        int panelH = BattleController.MAX_PARTY_SIZE * rowH + 14;
        int panelY = screenHeight - panelH;
        GameState.drawPanel(g, 0, panelY, screenWidth, panelH);
        for (int i = 0; i < BattleController.playerUnits.size(); i++) {
            MapSprite unit = (MapSprite) BattleController.playerUnits.elementAt(i);
            int y = panelY + 7 + i * rowH;
            if (i == bc.actorIndex || (itemMenuMode == 2 && i == targetIndex)) {
                g.drawImage(pointerImage, 8, y + 3, 0);
            }
            g.setColor(unit.getHp() > 0 ? 5389363 : 9474192);
            g.drawString(unit.label, 18, y, 0);
            g.drawString(unit.getHp() + "/" + unit.getMaxHp(), 80, y, 0);
            g.drawString(unit.getMp() + "/" + unit.getMaxMp(), 160, y, 0);
            drawBar(g, 80, y + lineHeight, 70, 2, unit.getHp(), unit.getMaxHp(), 0x00C000);
            drawBar(g, 160, y + lineHeight, 60, 2, unit.getMp(), unit.getMaxMp(), 0x3070FF);
        }
        if (BattleController.skillMenuShown && skillMenuActive) {
            drawSkillMenu(g, bc);
        } else if (BattleController.itemMenuShown && itemMenuActive) {
            drawItemMenu(g, bc);
        } else if (bc.actorIndex >= 0 && !bc.actionPending && bc.cursorUnit == -1 && bc.targetIndex == -1
                && bc.effectX[0] == -1) {
            // the command menu of BattleController state 2
            int barY = panelY - rowH - 14;
            GameState.drawPanel(g, 0, barY, screenWidth, rowH + 14);
            for (int i = 0; i < COMMANDS.length; i++) {
                int x = 24 + i * (screenWidth - 48) / 4;
                if (i == 4 && BattleController.battleStage != 0) {
                    g.setColor(9474192);
                } else {
                    g.setColor(i == bc.menuIndex ? 16711680 : 5389363);
                }
                g.drawString(COMMANDS[i], x, barY + 9, 17);
            }
        }
        drawMessage(g);
    }

    /** Rows of the acting member's skill table that are learned (column 10 = 1). */
    private static int[] learnedRows(MapSprite unit) {
        int count = 0;
        for (int r = 0; unit.skillTable != null && r < unit.skillTable.length; r++) {
            if (unit.skillTable[r][10] == 1) {
                count++;
            }
        }
        int[] rows = new int[count];
        count = 0;
        for (int r = 0; unit.skillTable != null && r < unit.skillTable.length; r++) {
            if (unit.skillTable[r][10] == 1) {
                rows[count++] = r;
            }
        }
        return rows;
    }

    /** MP cost of a skill row: column 5 plus column 6 per tier (uses / 10, at most column 4). */
    private static int skillCost(short[] row) {
        int tier = row[9] / 10;
        if (tier > row[4]) {
            tier = row[4];
        }
        return row[5] + row[6] * tier;
    }

    private void drawSkillMenu(Graphics g, BattleController bc) {
        MapSprite unit = (MapSprite) BattleController.playerUnits.elementAt(bc.actorIndex);
        int[] rows = learnedRows(unit);
        if (messageTimer > 0) {
            GameState.clearKeys();
        } else if (keyBack()) {
            skillMenuActive = false;
            BattleController.skillMenuShown = false;
            bc.actionPending = false;
            bc.setMode((byte) 2);
            return;
        } else if (rows.length > 0) {
            if (keyUp()) {
                listIndex = (listIndex + rows.length - 1) % rows.length;
            } else if (keyDown()) {
                listIndex = (listIndex + 1) % rows.length;
            } else if (keyConfirm()) {
                if (unit.getMp() < skillCost(unit.skillTable[rows[listIndex % rows.length]])) {
                    showMessage("灵力不足");
                } else {
                    bc.skillRow = (short) rows[listIndex % rows.length];
                    bc.chooseTarget();
                    skillMenuActive = false;
                    BattleController.skillMenuShown = false;
                    listIndex = 0;
                    // single targets are chosen in state 5; groups, self and random act at once
                    if (bc.targetMode == 0 || bc.targetMode == 2) {
                        bc.setMode((byte) 5);
                    } else {
                        bc.actionPending = false;
                        bc.setMode((byte) 10);
                    }
                    return;
                }
            }
        }
        String[] names = new String[rows.length];
        String[] costs = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            names[i] = unit.skillText[rows[i]][0];
            costs[i] = "灵" + skillCost(unit.skillTable[rows[i]]);
        }
        drawListPanel(g, "技能", names, costs, rows.length == 0 ? -1 : listIndex % rows.length,
                rows.length == 0 ? "尚未习得技能" : unit.skillText[rows[listIndex % rows.length]][1]);
    }

    /** Consumables usable in battle: the bag rows of 3xxx ids. */
    private static short[] battleItems() {
        short[][] bag = DataManager.getInstance().bagItems;
        int count = 0;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i][0] / 1000 == 3) {
                count++;
            }
        }
        short[] ids = new short[count];
        count = 0;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i][0] / 1000 == 3) {
                ids[count++] = bag[i][0];
            }
        }
        return ids;
    }

    private void drawItemMenu(Graphics g, BattleController bc) {
        short[] ids = battleItems();
        if (listIndex >= ids.length) {
            listIndex = 0;
        }
        if (itemMenuMode == 2) {
            int n = BattleController.playerUnits.size();
            if (keyBack()) {
                itemMenuMode = 1;
            } else if (keyUp()) {
                targetIndex = (targetIndex + n - 1) % n;
            } else if (keyDown()) {
                targetIndex = (targetIndex + 1) % n;
            } else if (keyConfirm()) {
                short id = ids[listIndex];
                short[] row = DataManager.getInstance().getRow(id);
                MapSprite unit = (MapSprite) BattleController.playerUnits.elementAt(targetIndex);
                bc.usedItemId = id;
                bc.damage[targetIndex] = row[1];
                bc.mpChange[targetIndex] = row[2];
                bc.effectX[0] = unit.pixelX;
                bc.effectY[0] = unit.pixelY;
                bc.startEffect((short) (id == 3501 ? 31 : 30));
                bc.actionPending = false;
                DataManager.getInstance().removeItem(id, (short) 1);
                itemMenuActive = false;
                itemMenuMode = 0;
                BattleController.itemMenuShown = false;
                listIndex = 0;
                bc.setMode((byte) 11);
                return;
            } else {
                MapSprite unit = (MapSprite) BattleController.playerUnits.elementAt(targetIndex);
                drawPointer(g, unit.pixelX - 12, unit.pixelY - 8);
            }
        } else if (keyBack()) {
            itemMenuActive = false;
            itemMenuMode = 0;
            BattleController.itemMenuShown = false;
            bc.actionPending = false;
            bc.setMode((byte) 2);
            return;
        } else if (ids.length > 0) {
            if (keyUp()) {
                listIndex = (listIndex + ids.length - 1) % ids.length;
            } else if (keyDown()) {
                listIndex = (listIndex + 1) % ids.length;
            } else if (keyConfirm()) {
                itemMenuMode = 2;
                targetIndex = bc.actorIndex;
            }
        }
        String[] names = new String[ids.length];
        String[] counts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = DataManager.getInstance().getInfo(ids[i])[0];
            counts[i] = "×" + DataManager.getInstance().getItemCount(ids[i]);
        }
        drawListPanel(g, "物品", names, counts, ids.length == 0 ? -1 : listIndex,
                ids.length == 0 ? "没有可用的物品" : DataManager.getInstance().getInfo(ids[listIndex])[1]);
    }

    /** A titled list panel over the battle field with a description line under it. */
    private void drawListPanel(Graphics g, String title, String[] names, String[] values, int selected, String text) {
        int rows = 5;
        int panelH = (rows + 1) * lineHeight + 34;
        GameState.drawPanel(g, 10, 6, screenWidth - 20, panelH);
        g.setColor(10916732);
        g.drawString(title, screenWidth >> 1, 12, 17);
        drawDivider(g, 10, 14 + lineHeight, screenWidth - 20);
        drawRows(g, names, values, selected, 30, 20 + lineHeight, screenWidth - 30, rows);
        String[] lines = wrapText(text, screenWidth - 40, 0);
        g.setColor(5389363);
        if (lines.length > 0) {
            g.drawString(lines[0], 20, 20 + (rows + 1) * lineHeight + 4, 0);
        }
    }

    /** Draws up to rows entries, scrolled so that the selected one shows, with values right-aligned. */
    private void drawRows(Graphics g, String[] names, String[] values, int selected, int x, int y, int right, int rows) {
        if (selected >= 0 && selected < listTop) {
            listTop = selected;
        } else if (selected >= listTop + rows) {
            listTop = selected - rows + 1;
        }
        if (listTop > 0 && listTop > names.length - rows) {
            listTop = Math.max(0, names.length - rows);
        }
        for (int i = 0; i < rows && listTop + i < names.length; i++) {
            int k = listTop + i;
            if (k == selected) {
                g.drawImage(pointerImage, x - pointerImage.getWidth() - 3, y + (lineHeight - pointerImage.getHeight()) / 2 + i * lineHeight, 0);
            }
            g.setColor(k == selected ? 16711680 : 5389363);
            g.drawString(names[k], x, y + i * lineHeight, 0);
            if (values != null) {
                g.drawString(values[k], right, y + i * lineHeight, 24);
            }
        }
    }

    private void showMessage(String text) {
        message = text;
        messageTimer = 15;
    }

    /** A short notice in the middle of the screen, for messageTimer frames. */
    private void drawMessage(Graphics g) {
        if (messageTimer <= 0) {
            return;
        }
        messageTimer--;
        int w = GameState.font.stringWidth(message) + 30;
        GameState.drawPanel(g, (screenWidth - w) / 2, (screenHeight - lineHeight) / 2 - 10, w, lineHeight + 20);
        g.setColor(16711680);
        g.drawString(message, screenWidth >> 1, (screenHeight - lineHeight) / 2, 17);
    }

    /** Victory frames: the banner slides in and arrows rise over members who level up. */
    public final void drawVictory(Graphics g, short step) {
        GameState gs = GameState.instance;
        int x = step < 10 ? -120 + step * 12 + screenWidth / 2 : screenWidth / 2;
        GameState.drawPanel(g, x - 60, 20, 120, lineHeight + 20);
        g.setColor(16711680);
        g.drawString("战斗胜利", x, 30, 17);
        for (int i = 0; i < BattleController.playerUnits.size(); i++) {
            MapSprite unit = (MapSprite) BattleController.playerUnits.elementAt(i);
            for (int j = 0; j < gs.expRewards.length; j++) {
                if (gs.expRewards[j][0] == unit.getSpriteType() && gs.expRewards[j][2] == 1) {
                    SoundManager.drawTransformed(g, scrollArrowImage, 0, 0, 5, 7, unit.pixelX - 3,
                            unit.pixelY - unit.spriteHeight - 10 - step % 8, SoundManager.rotate270);
                    levelUpArrows[i]++;
                }
            }
        }
    }

    /** Party kinds 0 to 3 (partySlots column 0) to their sprites. */
    private static MapSprite partyMember(int kind) {
        switch (kind) {
            case 0:
                return Player2.getInstance();
            case 1:
                return SkillSprite.getInstance();
            case 2:
                return PlayerSkills.getInstance();
            case 3:
                return HeroSprite.getInstance();
            default:
                return null;
        }
    }

    /** The experience total of a party kind. */
    private static int memberExp(int kind) {
        switch (kind) {
            case 0:
                return Player2.getInstance().getExp();
            case 1:
                return SkillSprite.getInstance().getExp();
            case 2:
                return PlayerSkills.getInstance().getExp();
            default:
                return HeroSprite.getInstance().getExp();
        }
    }

    private void clearBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * After the victory: each member's bar fills by its gain over 20 frames (GameState counts
     * them in stepCounter); after 30 the rewards are applied and the reward dialog follows.
     */
    public final void drawExpBars(Graphics g) {
        GameState gs = GameState.instance;
        int step = GameState.stepCounter;
        int rowH = lineHeight * 2 + 6;
        clearBackground(g);
        GameState.drawPanel(g, 10, 40, screenWidth - 20, BattleController.MAX_PARTY_SIZE * rowH + lineHeight + 24);
        g.setColor(10916732);
        g.drawString("获得经验", screenWidth >> 1, 48, 17);
        for (int i = 0; i < gs.expRewards.length; i++) {
            MapSprite member = partyMember(gs.expRewards[i][0]);
            if (member == null) {
                continue;
            }
            int y = 56 + lineHeight + rowsDrawn * rowH;
            int level = member.getLevel();
            int need = GameState.scoreForLevel(level);
            int gain = gs.expRewards[i][1] * (step > 20 ? 20 : step) / 20;
            int now = memberExp(gs.expRewards[i][0]) - gs.cumulativeScore(level) + gain;
            g.setColor(5389363);
            g.drawString(member.label + "  等级" + level, 22, y, 0);
            if (gs.expRewards[i][2] == 1 && step > 20) {
                g.setColor(16711680);
                g.drawString("升级！", screenWidth - 22, y, 24);
            } else {
                g.drawString("经验+" + gs.expRewards[i][1], screenWidth - 22, y, 24);
            }
            drawBar(g, 22, y + lineHeight + 2, screenWidth - 44, 5, now, level >= GameState.maxLevel ? now : need, 0xFFC000);
            rowsDrawn++;
        }
        if (step > 30) {
            gs.applyBattleRewards();
            GameState.battlePhase = 8;
            GameState.stepCounter = 0;
        }
    }

    /** Money and items won; confirm goes on to the learned skills (skillLearned) or the map. */
    public final void drawRewardDialog(Graphics g) {
        GameState gs = GameState.instance;
        int money = 0;
        for (int i = 0; i < gs.battleDrops.length; i++) {
            money += gs.battleDrops[i][0];
        }
        clearBackground(g);
        GameState.drawPanel(g, 10, 40, screenWidth - 20, screenHeight - 80);
        g.setColor(10916732);
        g.drawString("战斗奖励", screenWidth >> 1, 48, 17);
        g.setColor(5389363);
        g.drawString("金钱 +" + money, 24, 56 + lineHeight, 0);
        rowsDrawn++;
        for (int i = 0; i < gs.battleDrops.length; i++) {
            for (int j = 1; j < gs.battleDrops[i].length; j++) {
                if (gs.battleDrops[i][j] > 0) {
                    g.drawString("获得 " + DataManager.getInstance().getInfo(gs.battleDrops[i][j])[0],
                            24, 56 + lineHeight + rowsDrawn * lineHeight, 0);
                    rowsDrawn++;
                }
            }
        }
        g.setColor(10916732);
        g.drawString("按确定键继续", screenWidth >> 1, screenHeight - 50 - lineHeight, 17);
        if (keyConfirm()) {
            GameState.battlePhase = (byte) (GameState.skillLearned ? 9 : 11);
            GameState.stepCounter = 0;
        }
    }

    /** The skills the battle taught (learnedSkills, one per party kind); confirm returns to the map. */
    public final void drawSkillLearnDialog(Graphics g) {
        GameState gs = GameState.instance;
        clearBackground(g);
        GameState.drawPanel(g, 10, 80, screenWidth - 20, 5 * lineHeight + 40);
        g.setColor(10916732);
        g.drawString("习得技能", screenWidth >> 1, 88, 17);
        g.setColor(5389363);
        for (int i = 0; i < gs.learnedSkills.length; i++) {
            MapSprite member = partyMember(i);
            if (gs.learnedSkills[i] < 6000 || member.skillTable == null) {
                continue;
            }
            for (int r = 0; r < member.skillTable.length; r++) {
                if (member.skillTable[r][0] == gs.learnedSkills[i]) {
                    g.drawString(member.label + " 习得 " + member.skillText[r][0], 24, 96 + (rowsDrawn + 1) * lineHeight, 0);
                    rowsDrawn++;
                }
            }
        }
        if (keyConfirm()) {
            GameState.battlePhase = 11;
            GameState.stepCounter = 0;
        }
    }

    /** Game over: the field goes black after 10 frames, the prompt shows once input is taken. */
    public final void drawDefeat(Graphics g, short step) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16711680);
        g.drawString("战斗失败", screenWidth >> 1, (screenHeight >> 1) - lineHeight, 17);
        if (step > 25 && GameState.frameCount / 4 % 2 == 0) {
            g.setColor(16773070);
            g.drawString("按确定键返回主菜单", screenWidth >> 1, (screenHeight >> 1) + 10, 17);
        }
    }

    /** The encounter banner: 1 先发制人 (the party is fast), 2 遭遇偷袭 (the enemies are). */
    public final void drawEncounterBanner(Graphics g, short step, byte encounterType) {
        String text = encounterType == 1 ? "先发制人！" : "遭遇偷袭！";
        int w = GameState.font.stringWidth(text) + 40;
        int x = step < 6 ? (screenWidth - w) / 2 + (6 - step) * screenWidth / 6 : (screenWidth - w) / 2;
        GameState.drawPanel(g, x, 40, w, lineHeight + 20);
        g.setColor(encounterType == 1 ? 37000 : 16711680);
        g.drawString(text, x + w / 2, 50, 17);
    }

    // ───────────────────────── character menu and shop ─────────────────────────

    public final void resetSelection() {
        listIndex = 0;
        subIndex = 0;
        pickIndex = 0;
    }

    public final void resetHighlight() {
        selectedTab = 0;
        messageTimer = 0;
    }

    public final void resetScroll() {
        listTop = 0;
    }

    /**
     * Opens the shop of a shopkeeper (StoryScript, types 2201-2204) with its equipment and
     * consumable stock; it runs as subState 4 like the character menu.
     */
    public final void openShop(short[] equipIds, short[] itemIds) {
        shopEquip = equipIds;
        shopItems = itemIds;
        resetSelection();
        resetHighlight();
        resetScroll();
        setMode((byte) 10);
        GameState.setSubState((byte) 4);
        GameState.hudMenuOpen = true;
        GameState.clearKeys();
    }

    private void closeMenu() {
        menuMode = -1;
        GameState.hudMenuOpen = false;
        GameState.setSubState((byte) 0);
        GameState.clearKeys();
    }

    private static int partySize() {
        int n = 0;
        while (n < GameState.partySlots.length && GameState.partySlots[n][0] != -1) {
            n++;
        }
        return n;
    }

    /** The bag section of an equipment slot (0 weapon .. 4 ornament). */
    private static short[][] section(int slot) {
        DataManager dm = DataManager.getInstance();
        switch (slot) {
            case 0:
                return dm.weaponSlots;
            case 1:
                return dm.armorSlots;
            case 2:
                return dm.helmetSlots;
            case 3:
                return dm.shoeSlots;
            default:
                return dm.ornamentSlots;
        }
    }

    /** Rows of a bag section the party kind may wear. */
    private static int[] wearable(short[][] slots, int kind) {
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] != 0 && (DataManager.getInstance().equipTable[slots[i][1]][4] & EQUIP_MASKS[kind]) != 0) {
                count++;
            }
        }
        int[] rows = new int[count];
        count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] != 0 && (DataManager.getInstance().equipTable[slots[i][1]][4] & EQUIP_MASKS[kind]) != 0) {
                rows[count++] = i;
            }
        }
        return rows;
    }

    /** Held bag rows (consumables and quest items). */
    private static int bagCount() {
        short[][] bag = DataManager.getInstance().bagItems;
        int n = 0;
        while (n < bag.length && bag[n][0] != 0) {
            n++;
        }
        return n;
    }

    private static int questCount() {
        short[][] quests = SkillManager.getInstance().quests;
        int n = 0;
        while (n < quests.length && quests[n][0] != -1) {
            n++;
        }
        return n;
    }

    /** Input of the character menu (subState 4) and of the shop; back on the top level leaves. */
    public final void updateMenu() {
        if (messageTimer > 0) {
            GameState.clearKeys();
            return;
        }
        if (menuMode >= 10) {
            updateShop();
            return;
        }
        int members = partySize();
        switch (menuMode) {
            case 0: {
                int count = selectedTab == 2 ? bagCount() : selectedTab == 4 ? questCount() : members;
                if (keyBack()) {
                    closeMenu();
                } else if (keyLeft()) {
                    selectedTab = (selectedTab + TABS.length - 1) % TABS.length;
                    listIndex = 0;
                    listTop = 0;
                } else if (keyRight()) {
                    selectedTab = (selectedTab + 1) % TABS.length;
                    listIndex = 0;
                    listTop = 0;
                } else if (count > 0 && keyUp()) {
                    listIndex = (listIndex + count - 1) % count;
                } else if (count > 0 && keyDown()) {
                    listIndex = (listIndex + 1) % count;
                } else if (count > 0 && keyConfirm()) {
                    if (selectedTab == 1) {
                        subIndex = 0;
                        setMode((byte) 1);
                    } else if (selectedTab == 2 && DataManager.getInstance().bagItems[listIndex][0] / 1000 == 3) {
                        subIndex = 0;
                        setMode((byte) 3);
                    } else if (selectedTab == 3 && learnedRows(partyMember(GameState.partySlots[listIndex][0])).length > 0) {
                        subIndex = 0;
                        listTop = 0;
                        setMode((byte) 4);
                    }
                }
                break;
            }
            case 1:
                if (keyBack()) {
                    setMode((byte) 0);
                } else if (keyUp()) {
                    subIndex = (subIndex + SLOTS.length - 1) % SLOTS.length;
                } else if (keyDown()) {
                    subIndex = (subIndex + 1) % SLOTS.length;
                } else if (keyConfirm()) {
                    if (wearable(section(subIndex), GameState.partySlots[listIndex][0]).length == 0) {
                        showMessage("没有可装备的物品");
                    } else {
                        pickIndex = 0;
                        listTop = 0;
                        setMode((byte) 2);
                    }
                }
                break;
            case 2: {
                int kind = GameState.partySlots[listIndex][0];
                int[] rows = wearable(section(subIndex), kind);
                if (keyBack() || rows.length == 0) {
                    setMode((byte) 1);
                } else if (keyUp()) {
                    pickIndex = (pickIndex + rows.length - 1) % rows.length;
                } else if (keyDown()) {
                    pickIndex = (pickIndex + 1) % rows.length;
                } else if (keyConfirm()) {
                    equip(kind, rows[pickIndex % rows.length]);
                    setMode((byte) 1);
                }
                break;
            }
            case 3:
                if (keyBack()) {
                    setMode((byte) 0);
                } else if (keyUp()) {
                    subIndex = (subIndex + members - 1) % members;
                } else if (keyDown()) {
                    subIndex = (subIndex + 1) % members;
                } else if (keyConfirm()) {
                    useItem(DataManager.getInstance().bagItems[listIndex][0], partyMember(GameState.partySlots[subIndex][0]));
                    if (listIndex >= bagCount() || DataManager.getInstance().bagItems[listIndex][0] / 1000 != 3) {
                        listIndex = 0;
                        setMode((byte) 0);
                    }
                }
                break;
            case 4: {
                int n = learnedRows(partyMember(GameState.partySlots[listIndex][0])).length;
                if (keyBack()) {
                    listTop = 0;
                    setMode((byte) 0);
                } else if (keyUp()) {
                    subIndex = (subIndex + n - 1) % n;
                } else if (keyDown()) {
                    subIndex = (subIndex + 1) % n;
                }
                break;
            }
            default:
                closeMenu();
                break;
        }
    }

    /**
     * Wears bag row of the slot's section; the stats are recomputed with the class's own level
     * method, keeping the current HP and MP (those methods refill them).
     */
    private void equip(int kind, int bagRow) {
        DataManager dm = DataManager.getInstance();
        MapSprite member = partyMember(kind);
        int hp = member.getHp();
        int mp = member.getMp();
        dm.equipFromBag(section(subIndex), (short) bagRow, (short) kind);
        switch (kind) {
            case 0:
                Player2.getInstance().applyLevelStats();
                break;
            case 1:
                SkillSprite.getInstance().applyLevelStats();
                break;
            case 2:
                PlayerSkills.getInstance().applyLevel();
                break;
            default:
                HeroSprite.getInstance().computeStats();
                break;
        }
        if (subIndex == 0) {
            // a weapon's column 1 is the wearer's weaponPower, as set at a new game
            member.setWeaponPower(dm.equipTable[dm.equippedSlots[kind * 5][1]][1]);
        }
        member.setHp(hp);
        member.setMp(mp);
        showMessage("装备完成");
    }

    /** Uses a consumable on the map: HP and MP from its table row, 3401/3402 cure, then it is gone. */
    private void useItem(short id, MapSprite member) {
        short[] row = DataManager.getInstance().getRow(id);
        member.addHp(row[1]);
        member.addMp(row[2]);
        if (id == 3401) {
            member.clearDebuffs();
        } else if (id == 3402) {
            for (int i = 0; i < partySize(); i++) {
                partyMember(GameState.partySlots[i][0]).clearDebuffs();
            }
        }
        DataManager.getInstance().removeItem(id, (short) 1);
        showMessage("使用了" + DataManager.getInstance().getInfo(id)[0]);
    }

    /** Price of an item: equipment column 10, consumable column 3. */
    private static int price(short id) {
        short[] row = DataManager.getInstance().getRow(id);
        return id < 2000 ? row[10] : row[3];
    }

    private void updateShop() {
        short[] stock = selectedTab == 0 ? shopEquip : shopItems;
        if (keyBack()) {
            closeMenu();
        } else if (keyLeft() || keyRight()) {
            selectedTab = 1 - selectedTab;
            listIndex = 0;
            listTop = 0;
        } else if (keyUp()) {
            listIndex = (listIndex + stock.length - 1) % stock.length;
        } else if (keyDown()) {
            listIndex = (listIndex + 1) % stock.length;
        } else if (keyConfirm()) {
            short id = stock[listIndex];
            int money = Player2.getInstance().getMoney();
            if (money < price(id)) {
                showMessage("金钱不足");
            } else {
                Player2.getInstance().setMoney(money - price(id));
                DataManager.getInstance().addItem(id);
                showMessage("购买了" + DataManager.getInstance().getInfo(id)[0]);
            }
        }
    }

    /** How many of an item the party holds, in the bag or in its equipment section. */
    private static int heldCount(short id) {
        if (id > 3000) {
            return DataManager.getInstance().getItemCount(id);
        }
        short[][] slots = section(id / 100 - 11);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == id) {
                return slots[i][2];
            }
        }
        return 0;
    }

    /** Draws the character menu (tabs status, equipment, items, skills, quests) or the shop. */
    public final void drawMenu(Graphics g) {
        int bottom = screenHeight - footerImage.getHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        GameState.drawPanel(g, 0, 0, screenWidth, bottom);
        int top = lineHeight + 14;
        int rows = (bottom - top - 3 * lineHeight - 20) / lineHeight;
        if (menuMode >= 10) {
            drawShop(g, top, bottom, rows);
        } else {
            for (int i = 0; i < TABS.length; i++) {
                g.setColor(i == selectedTab ? 16711680 : 10916732);
                g.drawString(TABS[i], (2 * i + 1) * screenWidth / (2 * TABS.length), 8, 17);
            }
            drawDivider(g, 5, lineHeight + 9 - 3, screenWidth - 10);
            switch (selectedTab) {
                case 0:
                    drawStatus(g, top, bottom);
                    break;
                case 1:
                    drawEquipment(g, top, bottom, rows);
                    break;
                case 2:
                    drawItems(g, top, bottom, rows);
                    break;
                case 3:
                    drawSkills(g, top, bottom, rows);
                    break;
                default:
                    drawQuests(g, top, bottom, rows);
                    break;
            }
        }
        drawFooter(g, 0);
        drawMessage(g);
    }

    /** The party names down the left side; the chosen one is marked. */
    private void drawMembers(Graphics g, int top, int selected) {
        for (int i = 0; i < partySize(); i++) {
            if (i == selected) {
                g.drawImage(pointerImage, 8, top + i * lineHeight + (lineHeight - pointerImage.getHeight()) / 2, 0);
            }
            g.setColor(i == selected ? 16711680 : 5389363);
            g.drawString(partyMember(GameState.partySlots[i][0]).label, 18, top + i * lineHeight, 0);
        }
    }

    private void drawDescription(Graphics g, String text, int bottom) {
        String[] lines = wrapText(text, screenWidth - 30, 0);
        drawDivider(g, 5, bottom - 2 * lineHeight - 16, screenWidth - 10);
        g.setColor(5389363);
        for (int i = 0; i < 2 && i < lines.length; i++) {
            g.drawString(lines[i], 15, bottom - 2 * lineHeight - 9 + i * lineHeight, 0);
        }
    }

    private void drawStatus(Graphics g, int top, int bottom) {
        drawMembers(g, top, listIndex);
        int kind = GameState.partySlots[listIndex][0];
        MapSprite m = partyMember(kind);
        int level = m.getLevel();
        String[] labels = {"等级", "体力", "灵力", "经验", "攻击", "防御", "命中", "闪避", "速度", "暴击"};
        String[] values = {String.valueOf(level), m.getHp() + "/" + m.getMaxHp(), m.getMp() + "/" + m.getMaxMp(),
                (memberExp(kind) - GameState.instance.cumulativeScore(level)) + "/" + GameState.scoreForLevel(level),
                String.valueOf(m.getAttackPower()), String.valueOf(m.getDefensePower()), String.valueOf(m.getHitRating()),
                String.valueOf(m.getDodgeRating()), String.valueOf(m.getAgility()), String.valueOf(m.getCritChance())};
        g.setColor(5389363);
        for (int i = 0; i < labels.length; i++) {
            g.drawString(labels[i], 90, top + i * lineHeight, 0);
            g.drawString(values[i], screenWidth - 15, top + i * lineHeight, 24);
        }
        drawDescription(g, "金钱：" + Player2.getInstance().getMoney(), bottom);
    }

    private void drawEquipment(Graphics g, int top, int bottom, int rows) {
        drawMembers(g, top, listIndex);
        DataManager dm = DataManager.getInstance();
        int kind = GameState.partySlots[listIndex][0];
        for (int i = 0; i < SLOTS.length; i++) {
            short id = dm.equippedSlots[kind * 5 + i][0];
            if (menuMode >= 1 && i == subIndex) {
                g.drawImage(pointerImage, 80, top + i * lineHeight + (lineHeight - pointerImage.getHeight()) / 2, 0);
            }
            g.setColor(menuMode >= 1 && i == subIndex ? 16711680 : 5389363);
            g.drawString(SLOTS[i] + "：" + (id == 0 ? "无" : dm.getInfo(id)[0]), 90, top + i * lineHeight, 0);
        }
        String text = "确定键选择装备位置";
        if (menuMode == 2) {
            short[][] slots = section(subIndex);
            int[] bagRows = wearable(slots, kind);
            String[] names = new String[bagRows.length];
            for (int i = 0; i < bagRows.length; i++) {
                names[i] = dm.getInfo(slots[bagRows[i]][0])[0] + "×" + slots[bagRows[i]][2];
            }
            if (bagRows.length > 0) {
                int sel = pickIndex % bagRows.length;
                drawDivider(g, 5, top + 5 * lineHeight + 4, screenWidth - 10);
                drawRows(g, names, null, sel, 100, top + 5 * lineHeight + 10, screenWidth - 15, rows - 6);
                short[] diff = dm.diffStats(slots, (short) bagRows[sel], (short) kind);
                text = dm.getInfo(slots[bagRows[sel]][0])[1] + " 攻击" + sign(diff[5]) + " 防御" + sign(diff[2])
                        + " 速度" + sign(diff[8]) + " 暴击" + sign(diff[9]);
            }
        }
        drawDescription(g, text, bottom);
    }

    private static String sign(int value) {
        return value < 0 ? String.valueOf(value) : "+" + value;
    }

    private void drawItems(Graphics g, int top, int bottom, int rows) {
        short[][] bag = DataManager.getInstance().bagItems;
        int n = bagCount();
        String[] names = new String[n];
        String[] counts = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = DataManager.getInstance().getInfo(bag[i][0])[0];
            counts[i] = "×" + bag[i][2];
        }
        drawRows(g, names, counts, n == 0 ? -1 : listIndex, 20, top, screenWidth - 15, rows);
        if (menuMode == 3) {
            int w = 7 * charWidth + 20;
            GameState.drawPanel(g, screenWidth - w - 10, top, w, partySize() * lineHeight + 14);
            drawMembersAt(g, screenWidth - w + 8, top + 7, subIndex);
        }
        drawDescription(g, n == 0 ? "没有物品" : DataManager.getInstance().getInfo(bag[listIndex][0])[1], bottom);
    }

    private void drawMembersAt(Graphics g, int x, int y, int selected) {
        for (int i = 0; i < partySize(); i++) {
            MapSprite m = partyMember(GameState.partySlots[i][0]);
            g.setColor(i == selected ? 16711680 : 5389363);
            g.drawString(m.label + " " + m.getHp() + "/" + m.getMaxHp(), x, y + i * lineHeight, 0);
        }
    }

    private void drawSkills(Graphics g, int top, int bottom, int rows) {
        drawMembers(g, top, listIndex);
        MapSprite m = partyMember(GameState.partySlots[listIndex][0]);
        int[] learned = learnedRows(m);
        String[] names = new String[learned.length];
        String[] costs = new String[learned.length];
        for (int i = 0; i < learned.length; i++) {
            names[i] = m.skillText[learned[i]][0];
            costs[i] = "灵" + skillCost(m.skillTable[learned[i]]);
        }
        drawRows(g, names, costs, menuMode == 4 ? subIndex : -1, 100, top, screenWidth - 15, rows);
        drawDescription(g, learned.length == 0 ? "尚未习得技能"
                : m.skillText[learned[menuMode == 4 ? subIndex : 0]][1], bottom);
    }

    private void drawQuests(Graphics g, int top, int bottom, int rows) {
        short[][] quests = SkillManager.getInstance().quests;
        String[] titles = StoryScript.getInstance().questTexts;
        int n = questCount();
        String[] names = new String[n];
        String[] progress = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = titles[quests[i][2]];
            progress[i] = quests[i][4] > 0 ? quests[i][6] + "/" + quests[i][5] : "";
        }
        drawRows(g, names, progress, n == 0 ? -1 : listIndex, 20, top, screenWidth - 15, rows);
        drawDescription(g, n == 0 ? "没有任务" : titles[quests[listIndex][3]], bottom);
    }

    private void drawShop(Graphics g, int top, int bottom, int rows) {
        g.setColor(selectedTab == 0 ? 16711680 : 10916732);
        g.drawString("装备", screenWidth / 4, 8, 17);
        g.setColor(selectedTab == 1 ? 16711680 : 10916732);
        g.drawString("道具", screenWidth * 3 / 4, 8, 17);
        drawDivider(g, 5, lineHeight + 9 - 3, screenWidth - 10);
        short[] stock = selectedTab == 0 ? shopEquip : shopItems;
        String[] names = new String[stock.length];
        String[] prices = new String[stock.length];
        for (int i = 0; i < stock.length; i++) {
            names[i] = DataManager.getInstance().getInfo(stock[i])[0] + "（" + heldCount(stock[i]) + "）";
            prices[i] = String.valueOf(price(stock[i]));
        }
        drawRows(g, names, prices, listIndex, 20, top, screenWidth - 15, rows);
        drawDescription(g, DataManager.getInstance().getInfo(stock[listIndex])[1] + " 金钱："
                + Player2.getInstance().getMoney(), bottom);
    }

    // ───────────────────────── keys ─────────────────────────

    private static boolean keyUp() {
        return GameState.consumeKeyAndReset(11) || GameState.consumeKeyAndReset(2);
    }

    private static boolean keyDown() {
        return GameState.consumeKeyAndReset(13) || GameState.consumeKeyAndReset(8);
    }

    private static boolean keyLeft() {
        return GameState.consumeKeyAndReset(10) || GameState.consumeKeyAndReset(4);
    }

    private static boolean keyRight() {
        return GameState.consumeKeyAndReset(12) || GameState.consumeKeyAndReset(6);
    }

    private static boolean keyConfirm() {
        return GameState.consumeKeyAndReset(17) || GameState.isConfirmPressed();
    }

    private static boolean keyBack() {
        return GameState.consumeKeyAndReset(18);
    }
}
