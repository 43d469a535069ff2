/*
 * A ChaseEnemy subclass with empty paint and onRelease, whose constructor sets spriteHeight to 30
 * and picks an idle pose. animateAttack chooses between the side ready pose and the attack pose
 * from the shared BattleController phase. Only phase 2 and skill state 1 end with a frame reset,
 * mode 0 and a new idle pose.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends ChaseEnemy {
    /* ---------------------------------
     *             Methods
     * --------------------------------- */
    public final void paint(Graphics g) {
    }

    public GameScreen2() {
        resetState();
        spriteHeight = 30;
        chooseIdlePose();
    }

    public final void prepareBattle() {
        loadTemplate((short)1014);
        setMode(0); 
    }

    public final void onRelease() { 
    }
   
    public final void animateAttack() {
        switch (getSkillState()) {
        case 0:
            advanceFrame();
            // A phase outside 0 to 3 leaves the action unchanged, though the frame was still
            // advanced; any other skill state does nothing.
            switch (BattleController.getInstance().phase) {
            case 0:
                setAction(readyPoseSide);
                break;
            case 1:
                setAction(readyPoseSide);
                break;
            // In phase 2 the frame is reset and the mode set back to 0 right after the strike pose
            // is set.
            case 2:
                setAction(attackPoseSide);
                resetFrame();
                setMode(0);
                chooseIdlePose();
                break;
            case 3:
                setAction(readyPoseSide);
                break;
            }
            break;
        case 1:
            // The inherited attack animation runs before the same reset that phase 2 does.
            super.animateAttack();
            resetFrame();
            setMode(0);
            chooseIdlePose();
            break;
        }
    }
}
