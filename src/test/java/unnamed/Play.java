package unnamed;

/**
 * Test helper: the start to the main menu, and for the jobs behind the purchase gate (the purchase
 * record set paid, in test code only) a save written with the game's own save methods and loaded
 * the way a player does (读取存档 → 读取记录 → slot).
 */
final class Play {
    /** Starts the MIDlet, answers the sound prompt with the soft key, passes the title with one press. */
    static void toMainMenu(String midlet, int soundKey) {
        Phone.start(midlet);
        Phone.await("sound prompt", 20, () -> GameState.getState() == 4);
        Phone.press(soundKey);
        Phone.await("title", 60, () -> GameState.getState() == 16);
        // one press once the title has slid in, so none is left over for the main menu
        Phone.await("title slid in", 10, () -> (Boolean) Phone.field(GameState.instance, "slideDone"));
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 20, () -> GameState.getState() == 6);
    }

    /** The main menu with sound off, behind the gate. */
    static void toMainMenuPaid() {
        toMainMenu("app.GameMidlet", Phone.RIGHT_SOFT);
        SmsPromoForm.purchaseRecords[0][0] = 1;
    }

    /** Writes a slot in the order of the loader's autosave: story, party stats, inventory, options. */
    static void write(int slot, int mapId, int storyProgress, int x, int y, int money) {
        GameState g = GameState.instance;
        GameState.mapId = (short) mapId;
        GameState.storyProgress = (short) storyProgress;
        g.freshStartLei = g.freshStartJing = g.freshStartLan = g.freshStartHuaiYu = false;
        Player2.getInstance().tileX = x;
        Player2.getInstance().tileY = y;
        Player2.getInstance().facing = 1;
        // level 3 hero: level, maxHp, hp, maxMp, mp, next level, exp, weaponPower, attackPower, defensePower, hitRating, dodgeRating, agility, critChance, money
        int[] hero = {3, 66, 50, 20, 12, 0, 120, 30, 42, 15, 17, 17, 20, 7, money};
        System.arraycopy(hero, 0, g.partyStats[0], 0, hero.length);
        writeSlot(slot);
    }

    private static void writeSlot(int slot) {
        GameState.saveSlot = slot;
        GameState.saveNames[slot] = GameState.currentTimestamp();
        GameState.saveGame();
        GameState.instance.saveSkills();
        GameState.saveInventory();
        GameState.instance.saveOptions();
    }

    /** From the main menu: 读取存档, move down to the slot, confirm; waits for the map. */
    static void load(int slot) {
        Phone.await("读取存档 chosen", 10, () -> {
            if (((Number) Phone.field(GameState.instance, "menuIndex")).intValue() != 1) {
                Phone.press(Phone.DOWN);
            }
            return ((Number) Phone.field(GameState.instance, "menuIndex")).intValue() == 1;
        });
        Phone.press(Phone.FIRE);
        Phone.await("load screen", 10, () -> GameState.getState() == 17);
        Phone.press(Phone.DOWN, slot);
        Phone.press(Phone.FIRE);
        Phone.await("in game", 40, () -> GameState.getState() == 7);
    }

    /**
     * Writes slot 0 for a new game's hero and kit (with the given bag items) standing on the stage
     * tile, with the game's own new-game and autosave calls, and loads it.
     */
    static void loadNew(int stage, int event, int x, int y, int facing, int... items) {
        GameState.mapId = (short) stage;
        GameState.storyProgress = (short) event;
        for (int i = 0; i < GameState.partySlots.length; i++) {
            GameState.partySlots[i][0] = (short) (i == 0 ? 0 : -1);
        }
        GameState.initItems();
        for (int item : items) {
            DataManager.getInstance().addItem((short) item);
        }
        GameState.instance.freshStartLei = true;
        Player2.getInstance().initRole();
        Player2.getInstance().setTilePos(x, y);
        Player2.getInstance().setFacing((byte) facing);
        GameState.storePartyState(false);
        writeSlot(0);
        load(0);
        Phone.await("stage " + stage, 10, () -> GameState.mapId == stage && GameState.battlePhase == 0 && !GameState.openingShot);
        Phone.sleep(500);
    }

    /** Presses a direction key until the hero stands on the tile. */
    static void walk(int key, int x, int y) {
        Player2 hero = Player2.getInstance();
        Phone.await("hero at " + x + "," + y, 15, () -> {
            Phone.press(key);
            Phone.sleep(200);
            return hero.getTileX() == x && hero.getTileY() == y;
        });
    }

    /** Draws the character menu or shop as the game draws it each frame, into an image of the screen's size. */
    static void drawMenu() {
        GameState.instance.hud.drawMenu(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }
}
