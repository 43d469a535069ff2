/*
 * A chase enemy drawn from the daFeng sprite data held by ResourceLoader. The constructor loads
 * that data, places the actor on map 14, 15, 18 or 19 when story progress matches that map, or
 * hides it, and then picks an idle pose. prepareBattle switches the actor to template 1011 for
 * combat. paint and animateAttack read the loaded arrays until onRelease unloads them. Each pose
 * field holds an action index into that data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MonsterKind1011 extends ChaseEnemy {

    /**
     * Only side-facing poses get real action indices: stand and ready 0, attack 1, cast 2, hurt 4,
     * fallen 5. Every up and down pose is -1. prepareBattle calls this again after loadTemplate,
     * so these indices are the ones used in battle.
     */
    private void initPoses() {
        this.standPoseDown = -1;     this.standPoseSide = 0;
        this.standPoseUp = -1;     this.walkPoseDown = -1;
        this.walkPoseSide = -1;       this.walkPoseUp = -1;
        this.readyPoseDown = -1;   this.readyPoseSide = 0;
        this.readyPoseUp = -1;      this.attackPoseDown = -1;
        this.attackPoseSide = 1;         this.attackPoseUp = -1;
        this.castPoseDown = -1;     this.castPoseSide = 2;
        this.castPoseUp = -1;        this.fallenPoseDown = -1;
        this.fallenPoseSide = 5;     this.fallenPoseUp = -1;
        this.hurtPoseDown = -1;      this.hurtPoseSide = 4;
        this.hurtPoseUp = -1;
    }

    public MonsterKind1011() {
        super();
        // Loads the sprite data that paint and animateAttack read. onRelease releases it, so paint
        // must not run after that.
        ResourceLoader.getInstance().loadDaFeng();
        this.resetState();
        this.initPoses();
        this.spriteHeight = 56;
        // Each listed map shows the actor at a single storyProgress value. For example, on map 15
        // at progress 1600 it stands at tile (48, 7) facing 3, and any other progress hides it. On
        // map 18 it is placed but still hidden. On unlisted maps visibility is left as it was.
        if (GameState.mapId == 14) {
            if (GameState.storyProgress == 1500) {
                this.setTileAndRefresh(19, 13);
                this.setFacing((byte) 1);
            } else this.setVisible(false);
        } else if (GameState.mapId == 15) {
            if (GameState.storyProgress == 1600) {
                this.setTileAndRefresh(48, 7);
                this.setFacing((byte) 3);
            } else this.setVisible(false);
        } else if (GameState.mapId == 18) {
            if (GameState.storyProgress == 1900) {
                this.setTileAndRefresh(50, 47);
                this.setFacing((byte) 3);
                this.setVisible(false);
            } else this.setVisible(false);
        } else if (GameState.mapId == 19) {
            if (GameState.storyProgress == 2000) {
                this.setTileAndRefresh(10, 16);
                this.setFacing((byte) 3);
            } else this.setVisible(false);
        }
        // Runs after placement so the pose follows the facing set above.
        this.chooseIdlePose();
    }

    @Override
    public final void prepareBattle() {
        // Template first, then poses, then mode 0, so the battle pose indices are in place before
        // the mode changes.
        this.loadTemplate((short) 1011);
        this.initPoses();
        this.setMode(0);
    }

    @Override
    public final void paint(Graphics g) {
        Image img = ResourceLoader.getInstance().daFengImage;
        short[] pdat = ResourceLoader.getInstance().daFengPdat;
        short[][] fdat = ResourceLoader.getInstance().daFengFdat;
        super.renderAnimated(g, img, pdat, fdat, ResourceLoader.getInstance().daFengMdat);
    }
    
    @Override
    public final void chooseIdlePose() {
        this.advanceFrame();
        // Facing 0 uses the up poses, 1 and 3 the side poses, and 2 the down poses. Given
        // initPoses, facing 0 or 2 passes -1 to setAction. Any other facing sets no action, but
        // the frame has still advanced.
        switch (this.facing) {
            case 0:
                if (GameState.inBattle) this.setAction(this.readyPoseUp);
                else this.setAction(this.standPoseUp);
                break;
            case 1:
            case 3:
                if (GameState.inBattle) this.setAction(this.readyPoseSide);
                // early maps use a fixed action for this facing
                else if (GameState.storyProgress <= 1503) this.setAction(3);
                else this.setAction(this.standPoseSide);
                break;
            case 2:
                if (GameState.inBattle) this.setAction(this.readyPoseDown);
                else this.setAction(this.standPoseDown);
                break;
        }
    }

    @Override
    public final void animateAttack() {
        // Skill state 0 follows the battle controller's phase. State 1 lets ChaseEnemy animate
        // first. Any other state does nothing.
        switch (this.getSkillState()) {
            case 0:
                this.advanceFrame();
                switch (BattleController.getInstance().phase) {
                    case 0:
                        // Phases 0, 1 and 3 all hold readyPoseSide; any other phase sets no
                        // action.
                        this.setAction(this.readyPoseSide);
                        break;
                    case 1:
                        this.setAction(this.readyPoseSide);
                        break;
                    case 2:
                        this.setAction(this.attackPoseSide);
                        int frame = this.getFrame();
                        // Phase 2 plays the strike pose once: when the frame count reaches the
                        // length of this action's daFengMdat entry, the actor drops to mode 0 and
                        // its idle pose.
                        int maxFrames = ResourceLoader.getInstance().daFengMdat[this.getAction()].length;
                        if (frame >= maxFrames) {
                            this.resetFrame();
                            this.setMode(0);
                            this.chooseIdlePose();
                        }
                        break;
                    case 3:
                        this.setAction(this.readyPoseSide);
                        break;
                }
                break;
            case 1:
                super.animateAttack();
                // If this action's daFengMdat entry has 6 frames, frame 6 resets the frame,
                // returns to mode 0 and picks the idle pose. Frames 0 to 5 keep playing.
                int frame = this.getFrame();
                int maxFrames = ResourceLoader.getInstance().daFengMdat[this.getAction()].length;
                if (frame >= maxFrames) {
                    this.resetFrame();
                    this.setMode(0);
                    this.chooseIdlePose();
                }
                break;
        }
    }
    
    @Override
    public final void onRelease() {
        // Counterpart to the constructor's loadDaFeng call.
        ResourceLoader.getInstance().unloadDaFeng();
    }
}
