package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: paint draws the screen of the current state and drives its transitions.
public final class GameState extends Canvas implements Runnable {
    private byte menuIndex = 0;
    private byte maxIndex = 15;
    private short frameCounter = 240;
    private boolean dirty = false;
    private static MIDlet midlet = null;
    public static GameState instance = null;
    private long startTime = 0L;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static Font font = null;
    private static int cjkCharWidth = 0;
    public static int lineHeight = 0;
    private static byte state = 0;
    private static byte subState = 0;
    private Image logoImage = null;
    private int frameCounter2 = 0;
    private Image backImage = null;
    private Image cursorImage = null;
    private long[] frameTimers = new long[1];
    private static int counter = 0;
    public static short chapter = 0;
    public static short chapterId = 0;
    public static boolean paused = false;
    public static boolean bossMode = false;
    public Cursor level;
    public static byte currentChapter = 0;
    public static boolean detailsOpen = false;
    public static byte animPhase = 0;
    public static short lastKey = -1;
    public static boolean inputLocked = false;
    public static boolean itemMenuOpen = false;
    public static boolean aboutOpen = false;
    private static boolean confirmPending = false;
    private static boolean keyPressed = false;
    public static short dialogState = 0;
    public static byte selectedRow = 0;
    public static byte cooldown = 0;
    private Image[] menuImages = new Image[2];
    public Thread loaderThread = null;
    public boolean loadDone = false;
    private boolean firstFrame = true;
    private short creditsScrollY = 0;
    private static boolean creditsDone = false;
    private int fadeX = 0;
    public static byte activeMenuItem = 0;
    public byte exitCode = 0;
    private short optionIndex = -1;
    public short[] enemyMp = new short[4];
    private static int cameraY = 0;
    private static int mapHeight = 0;
    public static boolean musicOn = false;
    private BetScreen commandList;
    public static boolean loadRequested = false;
    private byte menuIndex2 = 0;
    public byte battleResult = 0;
    public static short lastEnemyIndex = 0;
    public byte chapterIndex = 0;
    public static boolean cardSelecting = false;
    public static byte cardPhase = 0;
    public boolean musicOn2 = true;
    private boolean exitPending;
    private String helpText;
    private int initialWidth;
    private boolean exitRequested;
    private boolean savedActive;
    private int hoverIndex;
    private int maxPage;
    private int pageIndex;
    private String[] wrappedLines;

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
                // frameCounter2 has already been advanced when the delay is checked. logo_0
                // therefore stays 1000 ms and logo_1 stays 1800 ms. The value-0 case only occurs
                // on the very first frame, when the timer is still 0 and already expired.
                int delay = (frameCounter2 == 0) ? 1000 : (frameCounter2 == 1) ? 1000 : 1800;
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
                if (frameCounter2 >= 2) {
                    frameCounter2 = 0;
                    logoImage = SoundManager.loadImage("/logo_1.png");
                    setState((byte) 4);
                    return;
                } else {
                    frameTimers[0] = System.currentTimeMillis();
                    logoImage = SoundManager.loadImage(new StringBuffer().append("/logo_").append(frameCounter2).append(".png").toString());
                    frameCounter2++;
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
                    frameCounter2 = 0;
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
                    frameCounter2 = 0;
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
                                    fadeX = 0;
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
                            SlotTable.getInstance();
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
                            menuImages[0] = SoundManager.loadImage("/Prodata/menu1.gxz");
                            menuImages[1] = SoundManager.loadImage("/Prodata/menu2.gxz");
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
                            menuImages[0] = SoundManager.loadImage("/Prodata/menu1.gxz");
                            menuImages[1] = SoundManager.loadImage("/Prodata/menu2.gxz");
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
}
