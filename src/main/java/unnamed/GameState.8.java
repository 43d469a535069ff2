package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {
    private byte       menuIndex   = 0;
    private boolean    dirty       = false;
    private static MIDlet midletInstance = null;
    private long       startTime   = 0L;
    public  static int screenWidth  = 0;
    public  static int screenHeight = 0;
    public static Font font = null;
    private static int cjkCharWidth = 0;
    public  static int lineHeight   = 0;
    private static byte state = 0;
    private static int translucentColor = 0;
    public static boolean confirmedLevelUp = false;
    public static short chapter = 0;
    public static short pendingKey      = -1;
    public static boolean aboutOpen     = false;
    private static boolean confirmPending = false;
    private static boolean keyPressed     = false;
    private Image[]      menuImages  = new Image[2];
    private boolean firstFrame = true;
    public static int encounterSteps = 0;
    private static boolean creditsDone = false;
    public static byte activeMenuItem = 0;
    private byte menuIndex2 = 0;
    public byte battleResult = 0;
    public static short lastEnemyIndex = 0;
    public static short[] configValues = new short[4];
    private int pageOffset = 0;
    private int pageLimit = 0;
    private byte direction = 0;
    public static int loadStage = 0;
    public static String[] saveNames = new String[3];
    private String[] helpTexts;
    private boolean exitPending;
    private String helpText;
    private int initialWidth;
    private boolean exitRequested;
    private boolean savedActive;
    private int hoverIndex;
    private int maxPage;
    private int pageIndex;
    private String[] wrappedLines;
    private short angle;
    private short camY;
    private short camZ;
    private int p0x;
    private int p1x;
    private int battleCount;
    private int itemCount;
    private int p0y;
    private int p1y;
    private int hpTotal;
    private int mpTotal;
    private int atkTotal;
    private int defTotal;
    private int q2x;
    private int expTotal;
    private int q0y;
    private int loadCount;
    private int q2y;
    private int optionCount;
    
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
                menuImages[0] = null;
                menuImages[1] = null;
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
