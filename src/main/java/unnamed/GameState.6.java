package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game controller with state machine and rendering
public final class GameState extends Canvas implements Runnable {

    private short frameCounter = 0xF0;
    private static MIDlet midlet = null;

    public static GameState instance = null;

    private long startTime;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    private static int cjkCharWidth = 0;
    public static int lineHeight = 0;

    private Image logoImage = null;
    private Image backImage = null;
    private Image cursorImage = null;
    private long[] frameTimers = new long[1];

    public static boolean gameRunning = false;
    public static short chapter = 0;
    public static short chapterId = 0;

    public static boolean paused = false;
    public static boolean isReading = false;
    public static short[][] actionTable = new short[4][2];
    public static byte currentChapter = 0;
    public static boolean detailsOpen = false;
    public static byte animPhase = 0;
    public static boolean inputLocked = false;

    public static boolean itemMenuOpen = false;
    public static boolean saveMenuOpen = false;
    public static boolean helpOpen = false;
    public static boolean aboutOpen = false;
    private static boolean confirmPending = false;
    public static short dialogState = 0;
    public static byte stageStep = 0;
    public static byte selectedRow = 0;
    public static byte cooldown = 0;
    private Image[] menuImages = new Image[2];

    private boolean firstFrame = true;

    private short[] barLengths = new short[]{40, 90, 140, 180, 240};
    public int levelStep = 0;
    private int barIndex = 0;
    private Image overlayImage = null;
    private short creditsScrollY = 0;
    private static boolean creditsDone = false;
    public static byte activeMenuItem = 0;

    private static int cameraY = 0;

    public static boolean musicOn = false;
    public static boolean loadRequested = false;
    /**
     * The array order is the meaning of menuIndex2 in paintMenu's switch, and index 1 is the load
     * entry that navigation may skip.
     */
    private String[] menuLabels = new String[]{"新的冒险", "读取存档", "游戏设置", "游戏帮助", "关于", "退出游戏"};
    private byte menuIndex2 = 0;
    private byte confirmState = 0;

    public byte battleResult = 0;
    public static short lastEnemyIndex = 0;
    public static short[] configValues = new short[4];
    public static short[][] entryTable = null;
    public static Vector dialogLines = null;
    public static boolean cardSelecting = false;
    public static byte cardPhase = 0;
    public boolean musicOn2 = true;
    public static int loadStage = 0;
    public static String[] saveNames = new String[3];

    private String[] helpTexts;
    private String creditsText;
    private boolean exitPending;
    private boolean exitRequested;
    private boolean savedActive;
    private int hoverIndex;
    private int maxPage;
    private int pageIndex;
    private String[] wrappedLines;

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
                        this.menuImages[0] = null;
                        this.menuImages[1] = null;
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
        isReading = false;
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
        this.barLengths[0] = 40;
        this.barLengths[1] = 90;
        this.barLengths[2] = 140;
        this.barLengths[3] = 190;
        this.barLengths[4] = 240;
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
            // unlocked flags, then column 0 of each actionTable row, then money, exp, facing, the
            // slots and effects row by row, and finally activeCount. Any reader must consume them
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

            out.writeInt(Player2.getInstance().getMoney());
            out.writeInt(Player2.getInstance().getExp());
            out.writeByte(Player2.getInstance().facing);
            i = SlotTable.getInstance().slots.length;

            int rowLength;
            int row;
            for (row = 0; row < i; ++row) {
                rowLength = SlotTable.getInstance().slots[row].length;

                for (int col = 0; col < rowLength; ++col) {
                    out.writeShort(SlotTable.getInstance().slots[row][col]);
                }
            }

            i = SlotTable.getInstance().effects.length;

            for (row = 0; row < i; ++row) {
                rowLength = SlotTable.getInstance().effects[row].length;

                for (int col = 0; col < rowLength; ++col) {
                    out.writeShort(SlotTable.getInstance().effects[row][col]);
                }
            }

            out.writeByte(SlotTable.getInstance().activeCount);
            data = buffer.toByteArray();
            store.setRecord(1, data, 0, data.length);
            out.close();
            buffer.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
