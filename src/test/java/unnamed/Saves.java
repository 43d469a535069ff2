package unnamed;

/**
 * Test helper for the jobs behind the purchase gate: reach the main menu with the purchase record
 * set to paid (test code only), write a save with the game's own save methods, and load a slot the
 * way a player does (读取存档 → 读取记录 → slot).
 */
final class Saves {
    static void toMainMenu() {
        Phone.start("app.GameMidlet");
        Phone.await("sound prompt", 20, () -> GameState.getState() == 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("title", 60, () -> GameState.getState() == 16);
        // any key passes the title; '#' does nothing on the menu if a press outlives the title
        Phone.await("title slid in", 10, () -> { Phone.press(Phone.POUND); return GameState.getState() != 16; });
        Phone.await("main menu", 20, () -> GameState.getState() == 6);
        SmsPromoForm.purchaseRecords[0][0] = 1;
    }

    /** Writes a slot in the order of the loader's autosave: story, party stats, inventory, options. */
    static void write(int slot, int chapter, int chapterId, int x, int y, int money) {
        GameState g = GameState.instance;
        GameState.chapter = (short) chapter;
        GameState.chapterId = (short) chapterId;
        g.hasSaveA = g.hasSaveB = g.hasSaveC = g.hasSaveD = false;
        Player2.getInstance().tileX = x;
        Player2.getInstance().tileY = y;
        Player2.getInstance().facing = 1;
        // level 3 hero: level, maxHp, hp, maxMp, mp, next level, exp, atk, def, spd, luck, mag, crit, evade, money
        int[] hero = {3, 66, 50, 20, 12, 0, 120, 30, 42, 15, 17, 17, 20, 7, money};
        System.arraycopy(hero, 0, g.partyStats[0], 0, hero.length);
        GameState.loadStage = slot;
        GameState.saveNames[slot] = GameState.currentTimestamp();
        GameState.saveGame();
        g.saveSkills();
        GameState.saveInventory();
        g.saveOptions();
    }

    /** From the main menu: 读取存档, move down to the slot, confirm; waits for the map. */
    static void load(int slot) {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("load screen", 5, () -> GameState.getState() == 17);
        Phone.press(Phone.DOWN, slot);
        Phone.press(Phone.FIRE);
        Phone.await("in game", 40, () -> GameState.getState() == 7);
    }
}
