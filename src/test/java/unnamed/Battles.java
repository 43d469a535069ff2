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
        Phone.await("title slid in", 10, () -> (Boolean) get(GameState.instance, "slideDone"));
        Phone.press(Phone.FIRE); // a single press, so none is left over for the main menu
        Phone.await("main menu", 20, () -> GameState.getState() == 6);
    }

    /** Behind the gate: the start of stage 1 (event 100, the hero at (38,38)), loaded from a save. */
    static void loadStage1() {
        loadSave(1, 100, 38, 38, 3);
    }

    /**
     * Behind the gate: marks the purchase paid (test only), writes slot 0 for a new hero standing
     * on the given stage and tile with the game's own new-game and autosave calls, and loads it
     * through 读取存档.
     */
    static void loadSave(int stage, int event, int x, int y, int facing) {
        SmsPromoForm.purchaseRecords[0][0] = 1;
        GameState game = GameState.instance;
        GameState.chapter = (short) stage;
        GameState.chapterId = (short) event;
        for (int i = 0; i < GameState.actionTable.length; i++) {
            GameState.actionTable[i][0] = -1;
        }
        GameState.actionTable[0][0] = 0;
        GameState.initItems();
        game.hasSaveA = true;
        Player2.getInstance().initRole();
        Player2.getInstance().setTilePos(x, y);
        Player2.getInstance().setFacing((byte) facing);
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
        Phone.press(Phone.FIRE);
        Phone.await("load screen", 10, () -> GameState.getState() == 17);
        Phone.press(Phone.FIRE);
        Phone.await("stage " + stage, 30, () -> GameState.getState() == 7 && GameState.chapter == stage && GameState.activeMenuItem == 0);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A private field of the game (a class for statics). */
    static Object get(Object owner, String name) {
        try {
            Field f = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private field of the game (a class for statics). */
    static void set(Object owner, String name, Object value) {
        try {
            Field f = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** BattleController's private state (1 countdown, 2 command menu, 4 target, 9 skill menu, 13 end check). */
    static int state() {
        return ((Byte) get(BattleController.getInstance(), "state")).intValue();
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
