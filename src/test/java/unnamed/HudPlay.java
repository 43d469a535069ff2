package unnamed;

/** Test helper for the HUD tests: the start to the main menu, and a save loaded through 读取存档. */
final class HudPlay {
    static void toMainMenu() {
        Phone.start("app.GameMidlet");
        Phone.await("sound prompt", 20, () -> GameState.getState() == 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("title", 60, () -> GameState.getState() == 16);
        // one press once the title has slid in (a press taken while it slides would be left over
        // for the main menu, where it starts a new adventure)
        Phone.await("title slid in", 10, () -> slideDone());
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 20, () -> GameState.getState() == 6);
        Phone.sleep(500);
    }

    private static boolean slideDone() {
        try {
            java.lang.reflect.Field field = GameState.class.getDeclaredField("slideDone");
            field.setAccessible(true);
            return field.getBoolean(GameState.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * From the main menu: writes save slot 0 with the game's own save methods (a new game's hero
     * and kit, as the new-game load sets them up, standing on the given stage tile), then loads
     * it as a player does (读取存档, first slot). The purchase record is set paid (test only).
     */
    static void loadSave(int stage, int event, int x, int y, int facing, int... items) {
        GameState game = GameState.instance;
        GameState.loadStage = 0;
        GameState.chapter = (short) stage;
        GameState.chapterId = (short) event;
        for (int i = 0; i < GameState.actionTable.length; i++) {
            GameState.actionTable[i][0] = (short) (i == 0 ? 0 : -1);
        }
        Player2 hero = Player2.getInstance();
        hero.tileX = x;
        hero.tileY = y;
        hero.facing = (byte) facing;
        game.hasSaveA = true;
        game.clearSkills();
        GameState.initItems();
        for (int item : items) {
            DataManager.getInstance().addItem((short) item);
        }
        GameState.saveNames[0] = GameState.currentTimestamp();
        GameState.saveGame();
        game.saveSkills();
        GameState.saveInventory();
        game.saveOptions();
        SmsPromoForm.purchaseRecords[0][0] = 1;
        Phone.press(Phone.DOWN);
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.await("load screen", 10, () -> GameState.getState() == 17);
        Phone.press(Phone.FIRE);
        Phone.await("stage " + stage, 30, () -> GameState.getState() == 7 && GameState.chapter == stage
                && GameState.activeMenuItem == 0 && !GameState.bossMode);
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
        GameState.instance.level.drawCurrentScreen(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }
}
