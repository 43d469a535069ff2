/*
 * Runs a betting minigame as a state machine kept in the static state byte. update() advances
 * timers and reads keys once per tick, and paint() draws the board for the current state. The
 * player stakes up to 9 coins on each of seven multiplier slots, a spin walks a fixed chip
 * sequence and stops on one slot, and a stake on that slot pays multiplier times stake into
 * pendingCoins. Winnings can then be doubled on a small/big guess or settled, which moves
 * pendingCoins into coins one per tick. The balance is read from Player2 at construction and
 * written back with setMoney() at the end of each round.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Both state and chipIndex are static, so every instance shares the current phase and the drawn
 * chip; setState() and reset() change them from outside.
 */
public final class BetScreen {
    /**
     * Tip shown while betting (states 1 to 6); drawTip() scrolls it across a one-line strip.
     */
    private String tipBet;
    /**
     * Tip shown while choosing small, big or settle (states 7, 9, 10 and 12).
     */
    private String tipSize;
    /**
     * Left x of the scrolling tip. update() moves it left by scrollSpeed each tick and wraps it
     * back to the right once the whole text has passed the left edge.
     */
    private int scrollX;
    private int scrollSpeed;
    /**
     * Chip that drawChip() shows: 1 to 7 select a slot image and also index multipliers, 13
     * selects the blank chip, and any other value draws nothing.
     */
    private static int chipIndex;
    /**
     * Choice image that is lit: 0 the left one, 2 the right one. 1 and -1 light neither, and state
     * 11 blinks between 1 and the landed side.
     */
    private short litSide;
    /**
     * Stake per slot, kept in 0 to 9 by the key handling in state 1; slot i pays multipliers[i +
     * 1].
     */
    private short[] bets;
    /**
     * Selected bet slot 0 to 6, or -1 to hide the cursor arrows.
     */
    private short cursor;
    /**
     * Choice in state 9: 0 small, 1 settle, 2 big, matching the left, middle and right buttons.
     */
    private short side;
    private boolean flash;
    /**
     * Counts ticks in states 2 and 9; every second tick flips flash and restarts at 0.
     */
    private short tickCounter;
    /**
     * Winnings not yet added to coins. States 6 and 12 count it up one per tick, and state 13
     * drains it into coins.
     */
    private int pendingCoins;
    /**
     * Working balance. Stakes are debited from it as they are placed, and setMoney() writes it
     * back when a round ends.
     */
    private int coins;
    private static Random random;
    /**
     * Chip indices 1 to 7 that the spin steps through; seqIndex wraps from 99 to 0, so the order
     * repeats.
     */
    private byte[] sequence;
    /**
     * Payout factor per chip index. Entry 0 is never selected because sequence holds only 1 to 7,
     * and entries 1 to 7 match the X2 to X30 labels.
     */
    private byte[] multipliers;
    /**
     * Current position in sequence, 0 to 99.
     */
    private int seqIndex;
    /**
     * Base spin length; state 3 adds 0 to 14 ticks, giving 25 to 39.
     */
    private int minSpinTicks;
    private int spinTicks;
    /**
     * Ticks since the spin started in state 4.
     */
    private int elapsed;
    /**
     * Winnings of the last spin: multiplier of the landed chip times the stake on its slot.
     */
    private int payout;
    /**
     * Ticks spent alternating in state 10; flipLimit is how many alternations happen before the
     * result is fixed.
     */
    private int flipCount;
    private int flipLimit;
    /**
     * Double-or-nothing target: twice pendingCoins on a win, 0 on a loss.
     */
    private int resultCoins;
    /**
     * Side the highlight stopped on in state 10, kept so state 11 can blink it.
     */
    private short landedSide;
    /**
     * Ticks in state 11; after more than 40 it resets and moves to state 12.
     */
    private int holdTicks;
    private int screenWidth;
    private int screenHeight;
    /**
     * Per-character width; tip text width is estimated as charWidth times the string length.
     */
    private int charWidth;
    /**
     * Height of the tip clip strip, less one pixel.
     */
    private int lineHeight;
    /**
     * Current phase. 0 is idle, 1 placing bets, 2 waiting to start, 3 to 5 the spin and 6 paying
     * out. 7 and 9 choose small, big or settle, 10 to 12 run double-or-nothing, and 8 and 13
     * settle.
     */
    private static byte state;

    /**
     * width and height are not read; the layout is fixed to a 240x320 screen.
     */
    public BetScreen(int width, int height, int charWidth, int lineHeight) {
        this.tipBet = "2、8键选择投注金额，4、6键选择投注对象，5键确定。";
        this.tipSize = "4、6键选择大小翻番，或直接5键确定。";
        this.scrollX = 0;
        this.scrollSpeed = 2;
        this.litSide = -1;
        this.cursor = -1;
        this.side = -1;
        this.flash = false;
        this.tickCounter = 0;
        this.pendingCoins = 0;
        this.coins = 0;
        this.sequence = new byte[] { 1, 2, 3, 4, 1, 5, 2, 6, 1, 3, 4, 2, 1, 7, 2, 3, 1, 2, 4, 3, 1, 3, 2, 6, 1, 5, 4, 2, 1, 3, 1, 3, 1, 2, 4, 3, 1, 5, 2, 7, 1, 3, 4, 2, 1, 2, 4, 3, 1, 2, 1, 4, 1, 7, 2, 5, 1, 4, 3, 2, 1, 6, 4, 3, 1, 2, 5, 3, 1, 4, 2, 3, 1, 6, 4, 2, 1, 5, 3, 2, 1, 2, 4, 6, 1, 3, 2, 5, 1, 4, 3, 2, 1, 6, 2, 5, 1, 3, 4, 2 };
        this.multipliers = new byte[] { 0, 2, 3, 5, 10, 15, 20, 30 };
        this.seqIndex = 0;
        this.minSpinTicks = 25;
        this.spinTicks = 0;
        this.elapsed = 0;
        this.payout = 0;
        this.flipCount = 0;
        this.flipLimit = 0;
        this.resultCoins = 0;
        this.landedSide = -1;
        this.holdTicks = 0;
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.charWidth = 0;
        this.lineHeight = 0;
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        // Starts the tip at the right edge of the 240-pixel layout so it scrolls in.
        this.scrollX = 240;
        this.bets = new short[7];
        for (short slot = 0; slot < 7; ++slot) {
            this.bets[slot] = 0;
        }
        this.cursor = 0;
        // The balance is read once here; later changes go through coins until setMoney() writes it
        // back.
        this.coins = Player2.getInstance().getMoney();
    }

    /**
     * Returns to state 0, where update() handles no case and only clears keys. It also blanks the
     * chip and drops the bet array; constructing a new BetScreen rebuilds bets.
     */
    public final void reset() {
        BetScreen.chipIndex = 13;
        BetScreen.state = 0;
        this.cursor = -1;
        this.bets = null;
    }

    /**
     * Only the phase changes; bets, cursor, coins and the counters keep their values.
     */
    public static void setState(final byte value) {
        BetScreen.state = value;
    }

    /**
     * States 7-12 take the second branch, which draws the chip before the title and always runs
     * stepFade(). The other states draw the chip last.
     */
    public final void paint(final Graphics g) {
        if (BetScreen.state != 7 && BetScreen.state != 9 && BetScreen.state != 10 && BetScreen.state != 12 && BetScreen.state != 11 && BetScreen.state != 8 && BetScreen.state != 12) {
            drawBackground(g);
            this.drawChoices(g);
            drawChipLabels(g);
            this.drawBets(g);
            this.drawSideButtons(g);
            this.drawActionButton(g);
            this.drawCoins(g);
            // stepFade() returns at once in states 3 and 4, so of these three only state 5 changes
            // fadeStep here.
            switch (BetScreen.state) {
                case 3:
                case 4:
                case 5: {
                    this.stepFade();
                    break;
                }
            }
            this.drawTip(g);
            drawChip(g);
        }
        else {
            drawBackground(g);
            this.drawChoices(g);
            drawChipLabels(g);
            this.drawBets(g);
            drawChip(g);
            this.stepFade();
            this.drawTip(g);
            this.drawChoices(g);
            this.drawCoins(g);
            this.drawSideButtons(g);
            this.drawActionButton(g);
            if (!GameState.pauseMenuOpen && BetScreen.state != 1 && BetScreen.state == 2) {}
        }
        // The corner button and its icon are drawn over everything except while betting (1 and 2)
        // and while banking (13).
        if (BetScreen.state != 1 && BetScreen.state != 2 && BetScreen.state != 13) {
            g.drawImage(Cursor.buttonImage, GameState.screenWidth - Cursor.buttonImage.getWidth(), GameState.screenHeight - Cursor.buttonImage.getHeight(), 0);
            g.drawImage(Cursor.iconImage, GameState.screenWidth - (Cursor.buttonImage.getWidth() - Cursor.iconSmallImage.getWidth()) / 2 - Cursor.iconSmallImage.getWidth(), GameState.screenHeight - Cursor.buttonImage.getHeight() + (Cursor.buttonImage.getHeight() - Cursor.iconSmallImage.getHeight()) / 2, 0);
        }
    }

    /**
     * Clears to black, then draws the frame, the board image below Cursor.topY and the footer bar;
     * every other draw step paints over this.
     */
    private void drawBackground(final Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        Cursor.drawFrame(g, 293, 257);
        g.drawImage(Cursor.backgroundImage, 9, Cursor.topY + 7, 0);
        GameState.instance.hud.drawFooterBar(g);
    }

    /**
     * States not listed (0, 8, 11, 13) draw an empty string.
     */
    private void drawTip(final Graphics g) {
        String text = "";
        switch (BetScreen.state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                text = this.tipBet;
                break;
            }
            case 7:
            case 9:
            case 10:
            case 12: {
                text = this.tipSize;
                break;
            }
        }
        // Clips to a one-line strip from x 15 to 225, so the scrolling text is cut off at both
        // ends.
        g.setClip(15, 9, 210, this.lineHeight + 1);
        g.setColor(5389363);
        g.drawString(text, this.scrollX, 9, 0);
    }

    /**
     * Draws the spinning or landed chip in the window above the slot row at (108, 52).
     */
    private static void drawChip(final Graphics g) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        switch (BetScreen.chipIndex) {
            case 1: {
                g.drawImage(Cursor.chip1Image, 108, 52, 0);
                break;
            }
            case 2: {
                g.drawImage(Cursor.chip2Image, 108, 52, 0);
                break;
            }
            case 3: {
                g.drawImage(Cursor.chip3Image, 108, 52, 0);
                break;
            }
            case 4: {
                g.drawImage(Cursor.chip4Image, 108, 52, 0);
                break;
            }
            case 5: {
                g.drawImage(Cursor.chip5Image, 108, 52, 0);
                break;
            }
            case 6: {
                g.drawImage(Cursor.chip6Image, 108, 52, 0);
                break;
            }
            case 7: {
                g.drawImage(Cursor.chip7Image, 108, 52, 0);
                break;
            }
            case 13: {
                g.drawImage(Cursor.blankChipImage, 108, 52, 0);
                break;
            }
        }
    }

    /**
     * Draws both choice images lit or unlit from litSide, which is how the alternation in state 10
     * and the blink in state 11 become visible.
     */
    private void drawChoices(final Graphics g) {
        if (this.litSide == 0) {
            g.drawImage(Cursor.choiceLeftOn, 83, 61, 0);
        }
        else {
            g.drawImage(Cursor.choiceLeftOff, 83, 61, 0);
        }
        if (this.litSide == 2) {
            g.drawImage(Cursor.choiceRightOn, 138, 62, 0);
        }
        else {
            g.drawImage(Cursor.choiceRightOff, 138, 62, 0);
        }
    }

    /**
     * Slot images and their multiplier labels sit 32 pixels apart, the same pitch drawBets() uses
     * for the stake boxes below them.
     */
    private static void drawChipLabels(final Graphics g) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.drawImage(Cursor.chip1Image, 12, 109, 0);
        g.drawImage(Cursor.chip2Image, 44, 109, 0);
        g.drawImage(Cursor.chip3Image, 76, 109, 0);
        g.drawImage(Cursor.chip4Image, 108, 109, 0);
        g.drawImage(Cursor.chip5Image, 140, 109, 0);
        g.drawImage(Cursor.chip6Image, 172, 109, 0);
        g.drawImage(Cursor.chip7Image, 204, 109, 0);
        g.setColor(10321225);
        g.drawString("X2", 13, 144, 0);
        g.drawString("X3", 45, 144, 0);
        g.drawString("X5", 77, 144, 0);
        g.drawString("X10", 105, 144, 0);
        g.drawString("X15", 137, 144, 0);
        g.drawString("X20", 169, 144, 0);
        g.drawString("X30", 201, 144, 0);
    }

    private void drawBets(final Graphics g) {
        for (short slot = 0; slot < 7; ++slot) {
            // Slots are 32 pixels apart: slot 3 sits at x = 14 + 96 = 110.
            final int x = 14 + (slot << 5);
            // Fills the 18x18 box under its own clip, then restores the full clip for the border
            // lines one pixel outside it.
            g.setClip(x, 176, 18, 18);
            g.setColor(16502153);
            g.fillRect(x, 176, 18, 18);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(11364864);
            g.drawLine(x, 175, x + 18, 175);
            g.drawLine(x, 195, x + 18, 195);
            g.drawLine(x - 1, 176, x - 1, 194);
            g.drawLine(x + 18 + 1, 176, x + 18 + 1, 194);
            g.setColor(5389363);
            g.drawString(this.bets[slot] + "", 11 + (slot << 5) + Cursor.blankChipImage.getWidth() / 2 - 2, 176, 0);
        }
        // -1 hides both arrows, as in state 2 after confirming.
        if (this.cursor == -1) {
            return;
        }
        // Two arrows from the same image, rotated opposite ways, mark the selected slot from above
        // (y 167) and below (y 196).
        SoundManager.drawTransformed(g, Cursor.cursorImage, 0, 0, 5, 7, 17 + (this.cursor << 5), 167, SoundManager.rotate90);
        SoundManager.drawTransformed(g, Cursor.cursorImage, 0, 0, 5, 7, 20 + (this.cursor << 5), 196, SoundManager.rotate270);
    }

    /**
     * Outside state 9 only the chosen side's label uses the lit colour. In state 9 both labels are
     * lit, and the highlight image marks the chosen one.
     */
    private void drawSideButtons(final Graphics g) {
        g.drawImage(Cursor.buttonImage, 16, 220, 0);
        g.drawImage(Cursor.buttonImage, this.screenWidth - 86, 220, 0);
        if ((this.side == 0) | (BetScreen.state == 9)) {
            g.setColor(16773576);
            if (this.side == 0 && BetScreen.state == 9) {
                g.drawImage(Cursor.highlightImage, 18, 224, 0);
            }
        }
        else {
            g.setColor(1979215);
        }
        g.drawString("小", 50, 224, 17);
        if ((this.side == 2) | (BetScreen.state == 9)) {
            g.setColor(16773576);
            if (this.side == 2 && BetScreen.state == 9) {
                g.drawImage(Cursor.highlightImage, 155, 224, 0);
            }
        }
        else {
            g.setColor(1979215);
        }
        g.drawString("大", 190, 224, 17);
    }

    /**
     * The middle button reads start while betting and settle after a win, and it is lit only in
     * state 2 or state 9. The highlight image marks it when side is 1, and state 8 draws the
     * button with no label.
     */
    private void drawActionButton(final Graphics g) {
        g.drawImage(Cursor.buttonImage, 85, 220, 0);
        switch (BetScreen.state) {
            case 1:
            case 3:
            case 4:
            case 5: {
                g.setColor(1979215);
                g.drawString("开局", 100, 224, 20);
                break;
            }
            case 2: {
                g.setColor(16773576);
                g.drawString("开局", 100, 224, 20);
                break;
            }
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: {
                if (BetScreen.state == 9) {
                    g.setColor(16773576);
                }
                else {
                    g.setColor(1979215);
                }
                g.drawString("结算", 100, 224, 20);
                if (this.side == 1) {
                    g.drawImage(Cursor.highlightImage, 75, 224, 0);
                    break;
                }
                break;
            }
        }
    }

    private void drawCoins(final Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(5389363);
        g.drawString("获得金钱" + this.pendingCoins, 120, 266, 17);
        // The balance x adds 5 pixels for each unit that Cursor.digitCount returns for coins, on
        // top of the button and label widths.
        GameState.instance.hud.drawCoinsValue(g, this.coins, Cursor.buttonImage.getWidth() + 20 + Cursor.labelImage.getWidth() + Cursor.digitCount(this.coins) * 5 + 2, this.screenHeight - Cursor.buttonImage.getHeight() + 5 + 6);
    }

    /**
     * Runs once per tick in two passes. The first advances the current state's timers and may
     * change state; the second reads keys for the state it reached and may change it again. Keys
     * are cleared at the end either way.
     */
    public final void update() {
        switch (BetScreen.state) {
            case 1: {
                this.scrollX -= this.scrollSpeed;
                // State 1 wraps to one character short of the right edge; the other states wrap to
                // the edge itself.
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth - this.charWidth;
                    break;
                }
                break;
            }
            case 2: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                ++this.tickCounter;
                if (this.tickCounter == 2) {
                    this.flash = !this.flash;
                    this.tickCounter = 0;
                    break;
                }
                break;
            }
            case 3: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                // Sets fadeStep eight short of the end of fadeOutColors before the spin; state 5
                // puts it back to 0.
                GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 8;
                BetScreen.state = 4;
                // A random start in 0 to 99 and a spin of 25 to 39 ticks decide where the chip
                // stops.
                this.seqIndex = randomInt(100);
                BetScreen.chipIndex = this.sequence[this.seqIndex];
                this.spinTicks = this.minSpinTicks + randomInt(15);
                this.elapsed = 0;
                break;
            }
            case 4: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                ++this.elapsed;
                // While two or more ticks remain, the chip steps every tick; after that it steps
                // only when the remaining count hits 0, -3 and -10, slowing down, and at -20 the
                // spin ends. With spinTicks 30 it steps on elapsed 1 to 28, then 30, 33 and 40,
                // and moves to state 5 at 50.
                if (this.spinTicks - this.elapsed < 2) {
                    if (this.spinTicks - this.elapsed == 0) {
                        ++this.seqIndex;
                        if (this.seqIndex > 99) {
                            this.seqIndex = 0;
                        }
                        BetScreen.chipIndex = this.sequence[this.seqIndex];
                    }
                    if (this.spinTicks - this.elapsed == -3) {
                        ++this.seqIndex;
                        if (this.seqIndex > 99) {
                            this.seqIndex = 0;
                        }
                        BetScreen.chipIndex = this.sequence[this.seqIndex];
                    }
                    if (this.spinTicks - this.elapsed == -10) {
                        ++this.seqIndex;
                        if (this.seqIndex > 99) {
                            this.seqIndex = 0;
                        }
                        BetScreen.chipIndex = this.sequence[this.seqIndex];
                    }
                    if (this.spinTicks - this.elapsed == -20) {
                        BetScreen.state = 5;
                    }
                    break;
                }
                ++this.seqIndex;
                if (this.seqIndex > 99) {
                    this.seqIndex = 0;
                }
                BetScreen.chipIndex = this.sequence[this.seqIndex];
                break;
            }
            case 5: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                // Clears fadeStep in one tick and moves straight on to the payout.
                GameMap.getInstance().fadeStep = 0;
                BetScreen.state = 6;
                break;
            }
            case 6: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                // sequence holds 1 to 7, so the chip picks multipliers[1..7] and the matching bets
                // slot 0 to 6. Chip 4 with 3 coins on slot 3 pays 10 * 3 = 30.
                this.payout = this.multipliers[this.sequence[this.seqIndex]] * this.bets[this.sequence[this.seqIndex] - 1];
                if (this.payout > 0) {
                    // Counts winnings up one per tick until they reach payout; the bets are
                    // cleared only then.
                    ++this.pendingCoins;
                    if (this.pendingCoins == this.payout) {
                        for (int i = 0; i < this.bets.length; ++i) {
                            this.bets[i] = 0;
                        }
                        BetScreen.state = 7;
                        this.side = 1;
                        break;
                    }
                    break;
                }
                else {
                    // No stake on the landed slot: the round ends here, the stakes are lost and
                    // the balance is saved.
                    BetScreen.state = 1;
                    for (int i = 0; i < this.bets.length; ++i) {
                        this.bets[i] = 0;
                    }
                    Player2.getInstance().setMoney(this.coins);
                    BetScreen.chipIndex = 13;
                    this.cursor = 0;
                    break;
                }
            }
            case 7: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipSize.length())) {
                    this.scrollX = this.screenWidth;
                }
                // The next line tests the value set here, so state 7 lasts one tick and leaves
                // fadeStep eight short of the end of fadeOutColors.
                GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 7;
                if (GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length - 7) {
                    GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 8;
                    BetScreen.state = 9;
                    break;
                }
                break;
            }
            case 8: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                // Fades back one step per tick (stepFade() in paint also lowers it) and starts
                // banking once fadeStep drops below 0.
                --GameMap.getInstance().fadeStep;
                if (GameMap.getInstance().fadeStep < 0) {
                    GameMap.getInstance().fadeStep = 0;
                    BetScreen.state = 13;
                    break;
                }
                break;
            }
            case 9: {
                ++this.tickCounter;
                if (this.tickCounter == 2) {
                    this.flash = !this.flash;
                    this.tickCounter = 0;
                }
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipSize.length())) {
                    this.scrollX = this.screenWidth;
                    break;
                }
                break;
            }
            case 10: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                // The highlight flips between small and big each tick for flipLimit ticks, which
                // is 35-44.
                ++this.flipCount;
                if (this.flipCount <= this.flipLimit) {
                    if (this.litSide == 0) {
                        this.litSide = 2;
                    }
                    else {
                        this.litSide = 0;
                    }
                }
                if (this.flipCount > this.flipLimit) {
                    // After the flips, randomInt(100) below 45 lands on the chosen side. Otherwise
                    // the parity of flipLimit decides: starting from 0, an even count ends on 0
                    // and an odd count on 2. With flipLimit 38, side 0 always wins, while side 2
                    // wins only on the 45% draw.
                    if (randomInt(100) < 45) {
                        this.litSide = this.side;
                    }
                    if (this.side == this.litSide) {
                        // A win doubles the pending winnings, so 30 becomes a target of 60; a loss
                        // leaves resultCoins at 0.
                        this.resultCoins = this.pendingCoins << 1;
                    }
                    this.landedSide = this.litSide;
                    BetScreen.state = 11;
                    break;
                }
                break;
            }
            case 11: {
                ++this.holdTicks;
                // Every 5 ticks it toggles between 1 (neither lit) and the landed side, giving 8
                // toggles over the 41 ticks.
                if (this.holdTicks % 5 == 0) {
                    if (this.litSide == 1) {
                        this.litSide = this.landedSide;
                    }
                    else {
                        this.litSide = 1;
                    }
                }
                if (this.holdTicks > 40) {
                    this.holdTicks = 0;
                    BetScreen.state = 12;
                    break;
                }
                break;
            }
            case 12: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                // A win counts pendingCoins up to the doubled amount, then returns to state 7 so
                // the player can double again or settle.
                if (this.resultCoins > 0) {
                    ++this.pendingCoins;
                    if (this.pendingCoins == this.resultCoins) {
                        BetScreen.state = 7;
                        BetScreen.chipIndex = 13;
                        this.side = 1;
                        this.litSide = 1;
                        this.resultCoins = 0;
                    }
                    break;
                }
                else {
                    // A lost double discards all pending winnings; only the balance already in
                    // coins is saved.
                    BetScreen.state = 1;
                    for (int i = 0; i < this.bets.length; ++i) {
                        this.bets[i] = 0;
                    }
                    this.pendingCoins = 0;
                    Player2.getInstance().setMoney(this.coins);
                    BetScreen.chipIndex = 13;
                    this.cursor = 0;
                    this.litSide = -1;
                    this.side = -1;
                    this.resultCoins = 0;
                    break;
                }
            }
            case 13: {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -(this.charWidth * this.tipBet.length())) {
                    this.scrollX = this.screenWidth;
                }
                // Each tick moves one coin from pendingCoins to coins. Once coins reaches 99999 it
                // stops rising while pendingCoins keeps draining, so coins past the cap are
                // dropped.
                if (this.coins < 99999) {
                    ++this.coins;
                }
                --this.pendingCoins;
                if (this.pendingCoins == 0) {
                    BetScreen.state = 1;
                    for (int i = 0; i < this.bets.length; ++i) {
                        this.bets[i] = 0;
                    }
                    this.pendingCoins = 0;
                    Player2.getInstance().setMoney(this.coins);
                    BetScreen.chipIndex = 13;
                    this.cursor = 0;
                    this.litSide = -1;
                    this.side = -1;
                    this.resultCoins = 0;
                    break;
                }
                break;
            }
        }
        switch (BetScreen.state) {
            case 1: {
                // Left and right move the cursor across the 7 slots, wrapping at both ends.
                if (GameState.consumeKeyAndReset(10) || GameState.consumeKeyAndReset(4)) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 6;
                    }
                }
                if (GameState.consumeKeyAndReset(12) || GameState.consumeKeyAndReset(6)) {
                    ++this.cursor;
                    if (this.cursor > 6) {
                        this.cursor = 0;
                    }
                }
                // Raising a stake needs at least one coin, and going past 9 wraps the slot to 0
                // and refunds all 10. Stake 9 with 5 coins goes to 10 and 4, then to 0 and 14.
                if ((GameState.consumeKeyAndReset(11) || GameState.consumeKeyAndReset(2)) && this.coins > 0) {
                    ++this.bets[this.cursor];
                    --this.coins;
                    if (this.bets[this.cursor] > 9) {
                        this.bets[this.cursor] = 0;
                        ++this.coins;
                        this.coins += 9;
                    }
                }
                // Lowering refunds one coin; below 0 it wraps to the highest stake the balance
                // allows. Stake 0 with 20 coins ends at 9 and 11; stake 0 with 5 coins ends at 5
                // and 0.
                if (GameState.consumeKeyAndReset(13) || GameState.consumeKeyAndReset(8)) {
                    --this.bets[this.cursor];
                    ++this.coins;
                    if (this.bets[this.cursor] < 0) {
                        if (this.coins > 9) {
                            this.bets[this.cursor] = 9;
                            --this.coins;
                            this.coins -= 9;
                        }
                        else {
                            this.bets[this.cursor] = (short)(this.coins - 1);
                            this.coins = 0;
                        }
                    }
                }
                // Confirm moves on only when some slot holds a positive stake; with all stakes at
                // zero it does nothing.
                if (GameState.isConfirmPressed() || GameState.consumeKeyAndReset(17)) {
                    for (int i = 0; i < this.bets.length; ++i) {
                        if (this.bets[i] > 0) {
                            BetScreen.state = 2;
                            this.cursor = -1;
                            break;
                        }
                    }
                }
                // Back closes the bet screen and starts its wipe.
                if (GameState.consumeKeyAndReset(18)) {
                    GameState.betScreenOpen = false;
                    GameState.betWipeOffset = 0;
                    GameState.betWipe = 2;
                }
                break;
            }
            case 2: {
                // Confirm starts the spin with fadeStep at 0; back returns to state 1 with the
                // cursor on slot 0.
                if (GameState.isConfirmPressed() || GameState.consumeKeyAndReset(17)) {
                    BetScreen.state = 3;
                    GameMap.getInstance().fadeStep = 0;
                }
                if (GameState.consumeKeyAndReset(18)) {
                    this.cursor = 0;
                    BetScreen.state = 1;
                    break;
                }
                break;
            }
            case 6: {
                if (GameState.isConfirmPressed() || GameState.consumeKeyAndReset(17)) {
                    // Skips the count-up: about 3 more ticks reach payout. This state is only
                    // reached with a positive payout.
                    this.pendingCoins = this.payout - 3;
                    break;
                }
                break;
            }
            case 9: {
                if (GameState.consumeKeyAndReset(10) || GameState.consumeKeyAndReset(4)) {
                    --this.side;
                    if (this.side < 0) {
                        this.side = 2;
                    }
                }
                if (GameState.consumeKeyAndReset(12) || GameState.consumeKeyAndReset(6)) {
                    ++this.side;
                    if (this.side > 2) {
                        this.side = 0;
                    }
                }
                if (GameState.isConfirmPressed() || GameState.consumeKeyAndReset(17)) {
                    // Settling goes to state 8, which fades back and then moves on to state 13,
                    // which banks pendingCoins. Choosing either side starts the double-or-nothing
                    // spin.
                    switch (this.side) {
                        case 1: {
                            BetScreen.state = 8;
                            break;
                        }
                        case 2: {
                            this.flipCount = 0;
                            this.litSide = 0;
                            this.flipLimit = 35;
                            this.flipLimit += randomInt(10);
                            this.flash = true;
                            BetScreen.state = 10;
                            break;
                        }
                        case 0: {
                            this.flipCount = 0;
                            this.litSide = 0;
                            this.flipLimit = 35;
                            this.flipLimit += randomInt(10);
                            this.flash = true;
                            BetScreen.state = 10;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 12: {
                if (GameState.isConfirmPressed() || GameState.consumeKeyAndReset(17)) {
                    // Same skip as in state 6: three ticks later pendingCoins reaches resultCoins.
                    this.pendingCoins = this.resultCoins - 3;
                    break;
                }
                break;
            }
            case 13: {
                if (GameState.isConfirmPressed() || GameState.consumeKeyAndReset(17)) {
                    // Banks all but 3 pending coins at once, up to the same cap of 99999. The last
                    // 3 drain over the next ticks through the capped path.
                    this.coins = Math.min(this.coins + this.pendingCoins - 3, 99999);
                    this.pendingCoins = 3;
                    break;
                }
                break;
            }
        }
        // Drops any keys the active state did not consume, so presses never carry into the next
        // tick.
        GameState.clearKeys();
    }

    /**
     * Called from paint(). In states 5 and 8 it lowers fadeStep once per frame, and when fadeStep
     * drops below 0 it clamps it and sets GameState.animPhase to 4; other states leave the fade
     * alone.
     */
    private static void stepFade() {
        switch (BetScreen.state) {
            case 3:
            case 4:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12: {
                return;
            }
            case 5:
            case 8: {
                --GameMap.getInstance().fadeStep;
                if (GameMap.getInstance().fadeStep < 0) {
                    GameMap.getInstance().fadeStep = 0;
                    GameState.animPhase = 4;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Returns 0 to limit - 1. The remainder lies within plus or minus limit - 1, so abs never
     * meets Integer.MIN_VALUE; randomInt(100) gives 0 to 99.
     */
    private static int randomInt(final int limit) {
        return Math.abs(BetScreen.random.nextInt() % limit);
    }

    static {
        // State and chip start as after reset(): state 0 and the blank chip.
        BetScreen.chipIndex = 13;
        BetScreen.random = new Random();
        BetScreen.state = 0;
    }
}
