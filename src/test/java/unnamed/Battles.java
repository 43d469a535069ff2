package unnamed;

import java.lang.reflect.Field;

/** Steps shared by the battle tests: reaching the main menu, a stage-1 save, and the battle's own state. */
final class Battles {
    private Battles() {
    }

    /** Starts the game with sound off and waits for the main menu. */
    static void toMainMenu() {
        Phone.start("app.GameMidlet");
        Phone.await("sound prompt", 20, () -> GameState.getState() == 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("title", 60, () -> GameState.getState() == 16);
        Phone.await("title slid in", 10, () -> { Phone.press(Phone.FIRE); return GameState.getState() != 16; });
        Phone.await("main menu", 20, () -> GameState.getState() == 6);
    }

    /**
     * Behind the gate: marks the purchase paid (test only), writes slot 0 at the start of stage 1
     * with the game's own new-game and autosave calls, and loads it through 读取存档.
     */
    static void loadStage1() {
        SmsPromoForm.purchaseRecords[0][0] = 1;
        GameState game = GameState.instance;
        GameState.chapter = 1;
        GameState.chapterId = 100;
        for (int i = 0; i < GameState.actionTable.length; i++) {
            GameState.actionTable[i][0] = -1;
        }
        GameState.actionTable[0][0] = 0;
        GameState.initItems();
        game.hasSaveA = true;
        Player2.getInstance().initRole();
        GameState.releaseSounds(false);
        GameState.loadStage = 0;
        GameState.saveNames[0] = GameState.currentTimestamp();
        GameState.saveGame();
        game.saveSkills();
        GameState.saveInventory();
        game.saveOptions();
        Phone.await("读取存档 chosen", 10, () -> {
            if (((Number) get(GameState.instance, "menuIndex2")).intValue() != 1) {
                Phone.press(Phone.DOWN);
            }
            return ((Number) get(GameState.instance, "menuIndex2")).intValue() == 1;
        });
        Phone.await("load screen", 10, () -> { Phone.press(Phone.FIRE); return GameState.getState() == 17; });
        Phone.press(Phone.FIRE);
        Phone.await("stage 1", 30, () -> GameState.getState() == 7 && GameState.chapter == 1);
    }

    /** A private field of the game (a class for statics). */
    static Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** BattleController's private state (1 countdown, 2 command menu, 4 target, 9 skill menu, 13 end check). */
    static int state() {
        return ((Byte) get(BattleController.getInstance(), "state")).intValue();
    }

    static MapSprite player(int i) {
        return (MapSprite) BattleController.playerUnits.elementAt(i);
    }

    static ChaseEnemy enemy(int i) {
        return (ChaseEnemy) BattleController.enemyUnits.elementAt(i);
    }

    /** On stage 1 the hero walks LEFT until the patrolling 孤魂 (type 1000) touches him and the battle begins. */
    static void walkIntoMonster() {
        Phone.await("monster's touch", 30, () -> {
            if (GameState.activeMenuItem == 0) {
                Phone.press(Phone.LEFT);
            }
            return GameState.activeMenuItem != 0;
        });
        awaitCommand();
    }

    /** Waits for a party member's command menu (state 2). */
    static void awaitCommand() {
        Phone.await("command menu", 20, () -> GameState.activeMenuItem == 4 && state() == 2);
    }
}
