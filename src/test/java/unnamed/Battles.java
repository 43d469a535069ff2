package unnamed;

/** Steps shared by the battle tests: a stage-1 save, and the battle's own state. */
final class Battles {
    private Battles() {
    }

    /** Behind the gate: the start of stage 1 (event 100, the hero at (38,38)), loaded from a save. */
    static void loadStage1() {
        Play.loadNew(1, 100, 38, 38, 3);
    }

    /** BattleController's private state (1 countdown, 2 command menu, 4 target, 9 skill menu, 13 end check). */
    static int state() {
        return ((Byte) Phone.field(BattleController.getInstance(), "state")).intValue();
    }

    static ChaseEnemy enemy(int i) {
        return (ChaseEnemy) BattleController.enemyUnits.elementAt(i);
    }

    /** On stage 1 the hero walks LEFT until the patrolling 孤魂 (type 1000) touches him and the battle begins. */
    static void walkIntoMonster() {
        Phone.await("monster's touch", 30, () -> {
            if (GameState.battlePhase == 0) {
                Phone.press(Phone.LEFT);
            }
            return GameState.battlePhase != 0;
        });
        awaitCommand();
    }

    /** Waits for a party member's command menu (state 2). */
    static void awaitCommand() {
        Phone.await("command menu", 20, () -> GameState.battlePhase == 4 && state() == 2);
    }
}
