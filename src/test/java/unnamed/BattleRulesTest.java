package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/**
 * The rules jobs 7 rests on, on stage 1 with the game paused while the 孤魂 is placed: it
 * chases within 50 px (pursueRange of type 1000) and touches on a neighbouring tile; in the
 * battle that follows, the hit chance clamps to 10..90 and the blows keep their floors and cuts.
 */
public class BattleRulesTest {
    @Test
    public void chaseRangeTouchHitChanceAndBlows() throws Exception {
        Play.toMainMenuPaid();
        Battles.loadStage1();
        Player2 hero = Player2.getInstance();
        ChaseEnemy monster = (ChaseEnemy) ActorRegistry.getInstance().actors.elementAt(0); // the only monster
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("pause menu", 5, () -> GameState.pauseMenuOpen);
        assertEquals("chase at 44.7 px", 2, place(monster, hero, 40, 20));
        assertNotEquals("no chase at 55.9 px", 2, place(monster, hero, 50, 25));
        assertEquals(0, GameState.battlePhase);
        place(monster, hero, 10, 5); // the neighbouring tile
        assertEquals(2, GameState.battlePhase); // the battle is armed
        Phone.press(Phone.FIRE); // 继续游戏
        Battles.awaitCommand();
        assertSame(monster, Battles.enemy(0));

        BattleController battle = BattleController.getInstance();
        Phone.setField(battle, "random", new Random(7));
        hero.hitRating = 1000;
        assertEquals(91, hits(battle), 4); // at most 90: rolls 0..90 of 0..99
        hero.hitRating = -1000;
        assertEquals(11, hits(battle), 4); // at least 10: rolls 0..10

        // the 孤魂's blow: half its attack ±5%, times 100 - defensePower*75%/level, at least 25%
        hero.defensePower = 1000;
        monster.attackPower = 200;
        monster.critChance = 0;
        monster.hitRating = 1000;
        Phone.setField(battle, "casterIndex", (short) 0);
        Phone.setField(battle, "victimIndex", (short) 0);
        int blow = blowOnHero(battle);
        assertTrue("25% of 100 ±5%: " + blow, blow >= 23 && blow <= 26);
        hero.setBuff((short) 100, (short) 1); // Defend keeps a fifth
        int guarded = blowOnHero(battle);
        assertTrue("a fifth of 25 ±5%: " + guarded, guarded == 4 || guarded == 5);

        // the hero's blow, through the menu: attackPower/2 * weaponPower% ±5%, at least 25% against a high defensePower
        hero.clearBuffs();
        hero.hitRating = 1000;
        hero.critChance = 0;
        hero.attackPower = 400;
        hero.weaponPower = 100;
        monster.defensePower = 1000;
        monster.setMaxHp(999);
        monster.setHp(999);
        Phone.setField(battle, "random", new Random(hitSeed()));
        Phone.press(Phone.FIRE);
        Phone.await("target cursor", 5, () -> Battles.state() == 4);
        Phone.press(Phone.FIRE);
        Phone.await("the blow lands", 10, () -> monster.getHp() < 999);
        int dealt = 999 - monster.getHp();
        assertTrue("25% of 200 ±5%: " + dealt, dealt >= 47 && dealt <= 52);

        // a random-target skill (6051, the hero's row 5) with no enemy shown targets none and ends
        hero.setMaxHp(999);
        hero.setHp(999);
        Battles.awaitCommand();
        monster.setVisible(false);
        battle.skillRow = 5;
        Thread pick = new Thread(battle::chooseTarget);
        pick.setDaemon(true);
        pick.start();
        pick.join(5000);
        assertFalse("chooseTarget ends", pick.isAlive());
        assertEquals(-1, battle.cursorUnit);
    }

    /** Places the 孤魂 (dx, dy) px up-left of the hero and runs one of its frames: its moveState. */
    private static int place(ChaseEnemy monster, Player2 hero, int dx, int dy) {
        monster.setMode(1);
        monster.screenX = hero.screenX - dx;
        monster.screenY = hero.screenY - dy;
        monster.onUpdate();
        return (Integer) Phone.field(monster, "moveState");
    }

    /** Hits out of 100 rolls of the hero's attack on the 孤魂. */
    private static int hits(BattleController battle) throws Exception {
        Method roll = BattleController.class.getDeclaredMethod("rollAttackHit", short.class, short.class);
        roll.setAccessible(true);
        int hits = 0;
        for (int i = 0; i < 100; i++) {
            if ((Boolean) roll.invoke(battle, (short) 0, (short) 0)) {
                hits++;
            }
        }
        return hits;
    }

    /** The 孤魂's plain attack on the hero (computeSingleAttack), repeated until it hits. */
    private static int blowOnHero(BattleController battle) throws Exception {
        Method attack = BattleController.class.getDeclaredMethod("computeSingleAttack");
        attack.setAccessible(true);
        short[] hitFlags = (short[]) Phone.field(battle, "hitFlags");
        do {
            hitFlags[0] = 0;
            battle.damage[0] = 0;
            attack.invoke(battle);
        } while (hitFlags[0] == -100);
        return -battle.damage[0];
    }

    /** A seed whose first roll (the hit) is under 91. */
    private static long hitSeed() {
        long seed = 0;
        while (Math.abs(new Random(seed).nextInt() % 100) > 90) {
            seed++;
        }
        return seed;
    }
}
