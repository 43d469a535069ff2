package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.Test;

/**
 * Job 16: at the inn (stage 41) the casino owner opens the chip wheel. Two rounds with a stake
 * of one coin on each of the seven chips: the landed chip pays its multiplier; the first win is
 * doubled on 大 and settled, the second is lost on 大; leaving wipes back to the map.
 */
public class GambleTest {
    private static final int[] MULTIPLIERS = {0, 2, 3, 5, 10, 15, 20, 30};

    @Test
    public void betWinDoubleSettleThenLoseTheDoubleAndLeave() {
        Play.toMainMenuPaid();
        Play.loadNew(41, 100, 12, 12, 2);
        Player2 hero = Player2.getInstance();
        assertEquals(10, hero.getMoney());
        Phone.setField(BetScreen.class, "random", new Random(seedWinThenLose()));
        Phone.press(Phone.DOWN); // next to the casino owner (14,13)
        Phone.press(Phone.FIRE);
        Phone.await("the owner's words", 5, () -> GameState.dialogOpen);
        Phone.await("the chip wheel", 10, () -> {
            Phone.press(Phone.FIRE);
            return GameState.betScreenOpen && betState() == 1;
        });
        Object wheel = Phone.field(GameState.instance, "betScreen");

        int payout = spin(wheel);
        Phone.press(Phone.RIGHT); // 大
        Phone.press(Phone.FIRE);
        Phone.await("the double won", 20, () -> betState() == 9);
        assertEquals(2 * payout, coins(wheel, "pendingCoins"));
        Phone.press(Phone.FIRE); // 结算
        Phone.await("settled", 20, () -> betState() == 1);
        assertEquals(3 + 2 * payout, coins(wheel, "coins"));
        assertEquals(3 + 2 * payout, hero.getMoney());

        int left = hero.getMoney() - 7;
        spin(wheel);
        Phone.press(Phone.RIGHT); // 大
        Phone.press(Phone.FIRE);
        Phone.await("the double lost", 20, () -> betState() == 1);
        assertEquals(0, coins(wheel, "pendingCoins"));
        assertEquals(left, hero.getMoney());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("back on the map", 10, () -> Phone.field(GameState.instance, "betScreen") == null);
        assertFalse(GameState.betScreenOpen);
        assertEquals(0, GameState.betWipe);
        assertEquals(41, GameState.mapId);
    }

    /** One coin on each chip, then the spin: the landed chip pays its multiplier. */
    private static int spin(Object wheel) {
        int before = coins(wheel, "coins");
        for (int chip = 0; chip < 7; chip++) {
            Phone.press(Phone.UP);
            Phone.press(Phone.RIGHT);
        }
        assertEquals(before - 7, coins(wheel, "coins"));
        Phone.press(Phone.FIRE);
        Phone.await("ready", 5, () -> betState() == 2);
        Phone.press(Phone.FIRE);
        Phone.await("the payout", 20, () -> betState() == 9);
        int chip = (Integer) Phone.field(BetScreen.class, "chipIndex");
        assertEquals(MULTIPLIERS[chip], coins(wheel, "pendingCoins"));
        return MULTIPLIERS[chip];
    }

    /**
     * A seed for the wheel's draws (per round: start, length, flips, forced win) under which the
     * first double on 大 wins and the second loses. A double is won when the forced-win roll is
     * under 45 or the 35+n flips, starting from 小, end on 大.
     */
    private static long seedWinThenLose() {
        for (long seed = 0;; seed++) {
            Random r = new Random(seed);
            boolean[] won = new boolean[2];
            for (int round = 0; round < 2; round++) {
                draw(r, 100);
                draw(r, 15);
                int flips = 35 + draw(r, 10);
                won[round] = draw(r, 100) < 45 || flips % 2 == 1;
            }
            if (won[0] && !won[1]) {
                return seed;
            }
        }
    }

    private static int draw(Random r, int limit) {
        return Math.abs(r.nextInt() % limit);
    }

    private static int betState() {
        return (Byte) Phone.field(BetScreen.class, "state");
    }

    private static int coins(Object wheel, String field) {
        return (Integer) Phone.field(wheel, field);
    }
}
