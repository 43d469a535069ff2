/*
 * Drives a map monster built from the spawn row that MonsterTable.currentIndex points at. The
 * constructor reads that row for role, sprite type, name, chase parameters and five patrol
 * waypoints, and resetState reads it again, so the index must not move between them. loadTemplate
 * later fills battle stats from the base table and, for most templates, switches the sprite type.
 * onUpdate is the per-tick state machine: in mode 1 it tests whether the player can be met, may
 * start a battle, then picks idle, patrol or chase through moveState, while modes 2, 3 and 10 play
 * attack, fallen and hit animations that renderAnimated draws. chaseTicks, reachedPatrolPoint and
 * idleTicks link onUpdate with chooseIdlePose into a patrol, rest, patrol-again cycle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 继承 MapSprite，附加追击和巡逻两个模式
public class ChaseEnemy extends MapSprite {

    // 追击相关属性
    private int chaseLimit;
    /**
     * pursueRange and detectRange come from base-table columns 1 and 2 and are compared with
     * distanceTo, so they share the pixel units of screenX and screenY; chaseLimit, column 0, caps
     * chaseTicks.
     */
    private int pursueRange;
    private int detectRange;
    public int   rewardRow;
    public int   skillTypeA;
    public int   skillTypeB;
    public int   maxHealth;
    public int   experience;
    /**
     * While stageStep is 0, each onUpdate tick with graceTicks above 0 takes one off it and resets
     * the mode to its starting patrol choice; encounter checks wait until it is 0 or below.
     */
    public int   graceTicks;
    /**
     * Counts chase ticks since the last arrival at a waypoint; only a successful patrol moveTo
     * clears it.
     */
    private int   chaseTicks;
    /**
     * Sub-state of mode 1: 0 idles, 1 walks toward waypoints[patrolTarget], 2 walks toward the
     * player. renderAnimated also reads it to pick the drawing call.
     */
    private int   moveState;
    /**
     * Index 0 to 4 into waypoints; keeps its last value while the actor is between waypoints, and
     * starts at 0.
     */
    private int   patrolTarget;
    private int   idleTicks;
    /**
     * Set on arrival at a waypoint; while true and the player is out of chase reach, moveState
     * stays 0 so the actor rests before patrolling again.
     */
    private boolean reachedPatrolPoint;

    /**
     * Every spawn slot here uses the single monIdx captured from currentIndex, so slots 0 to 6
     * come from one row. The template row is slot 1 modulo 1000, so sprite type 1003 uses row 3 of
     * monsterNames and of the base table.
     */
    public ChaseEnemy() {
        chaseLimit      = 0;
        pursueRange     = 0;
        detectRange     = 0;
        rewardRow     = 0;
        skillTypeA    = 0;
        skillTypeB         = 0;
        maxHealth       = 0;
        experience      = 0;
        graceTicks       = 0;
        moveState       = 0;
        patrolTarget    = 0;
        idleTicks       = 0;
        reachedPatrolPoint = false;

        // 从怪物生成数据中读取本个体信息
        byte monIdx = MonsterTable.getInstance().currentIndex;

        // 角色槽位 = 怪物生成数据第0槽
        setRoleId(MonsterTable.getInstance().getSpawnValue(monIdx, 0));
        // 动画类型 = 怪物生成数据第1槽
        setSpriteType(MonsterTable.getInstance().getSpawnValue(monIdx, 1));
        // 怪物模板索引 = 动画类型 % 1000
        short tmplIdx = (short)(MonsterTable.getInstance().getSpawnValue(monIdx, 1) % 1000);

        // 怪物名称
        label = MonsterTable.getInstance().monsterNames[tmplIdx];

        // 从怪物基础表加载追击参数
        chaseLimit = MonsterTable.getStat(tmplIdx, 0);
        pursueRange = MonsterTable.getStat(tmplIdx, 1);
        detectRange = MonsterTable.getStat(tmplIdx, 2);

        // 读取出生格坐标，转为屏幕坐标，生成五个巡逻路点（第0个即出生点）
        short tx = MonsterTable.getInstance().getSpawnValue(monIdx, 2);
        short ty = MonsterTable.getInstance().getSpawnValue(monIdx, 3);
        // The five waypoints sit at tile offsets (0,0), (0,+3), (+3,+5), (+5,+3) and (+3,0) from
        // the spawn tile, forming the loop that patrol walks; screenX and screenY start on
        // waypoint 0.
        screenX = waypoints[0][0] = GameMap.tileToScreenX(tx, ty);
        screenY = waypoints[0][1] = GameMap.tileToScreenY(tx, ty);
        waypoints[1][0] = GameMap.tileToScreenX(tx, ty + 3);
        waypoints[1][1] = GameMap.tileToScreenY(tx, ty + 3);
        waypoints[2][0] = GameMap.tileToScreenX(tx + 3, ty + 5);
        waypoints[2][1] = GameMap.tileToScreenY(tx + 3, ty + 5);
        waypoints[3][0] = GameMap.tileToScreenX(tx + 5, ty + 3);
        waypoints[3][1] = GameMap.tileToScreenY(tx + 5, ty + 3);
        waypoints[4][0] = GameMap.tileToScreenX(tx + 3, ty);
        waypoints[4][1] = GameMap.tileToScreenY(tx + 3, ty);

        // 坐标为 (-1,-1) 时将所有路点清零
        if (tx == -1 && ty == -1) {
            // Only the waypoints are zeroed; screenX and screenY keep the position computed from
            // tile (-1,-1). With waypoints 0 and 1 now equal, resetState and the grace block in
            // onUpdate put this actor in mode 0 instead of patrolling.
            for (int wi = 0; wi < waypoints.length; wi++) {
                waypoints[wi][0] = 0;
                waypoints[wi][1] = 0;
            }
        }

        // companionTypeA/B/C = 怪物生成数据第4~6槽
        companionTypeA = MonsterTable.getInstance().getSpawnValue(monIdx, 4);
        companionTypeB = MonsterTable.getInstance().getSpawnValue(monIdx, 5);
        companionTypeC = MonsterTable.getInstance().getSpawnValue(monIdx, 6);

        // 初始渲染姿态 = 可见
        setVisible(true);
        defeated = false;
    }

    // 重置状态
    public final void resetState() {
        offsetRow  = 1;
        graceTicks   = 0;

        // Reads the same spawn row as the constructor, so currentIndex must still point at this
        // monster when this runs.
        byte monIdx = MonsterTable.getInstance().currentIndex;
        // 出生格坐标：生成数据第2、3槽
        setTilePos(MonsterTable.getInstance().getSpawnValue(monIdx, 2), MonsterTable.getInstance().getSpawnValue(monIdx, 3));
        // 初始朝向 = 3
        setFacing((byte) 3);
        // 初始行为模式 = 1（巡逻/追击）
        setMode(1);
        // 巡逻子状态归零
        moveState          = 0;
        // 若前两个路点重合则不巡逻，直接切入模式 0
        if (waypoints[0][0] == waypoints[1][0] && waypoints[0][1] == waypoints[1][1])
            setMode(0);
    }

    // 初始化回调，子类覆盖
    public void prepareBattle() {
        // 默认无操作
    }

    // 按模板索引加载战斗数据，缓存到本地字段后激活动画
    public final void loadTemplate(short templateIdx) {
        // Only the low three digits index the name and stat tables, so 1012 uses row 12. Templates
        // outside 1000 to 1015 set only the label, then still get setHp and setSpriteType below.
        int idx = templateIdx % 1000;

        label       = MonsterTable.getInstance().monsterNames[idx];

        if (templateIdx < 1000 || templateIdx > 1009) {
            if (templateIdx < 1010 || templateIdx > 1015)
                ;
            else {
                // --- 怪物模板索引 1010-1015 ---
                level = MonsterTable.getStat(idx, 0);
                maxHp   = MonsterTable.getStat(idx, 3);
                attackPower     = MonsterTable.getStat(idx, 4);
                defensePower     = MonsterTable.getStat(idx, 5);
                hitRating    = MonsterTable.getStat(idx, 6);
                dodgeRating     = MonsterTable.getStat(idx, 7);
                agility    = MonsterTable.getStat(idx, 8);
                critChance   = MonsterTable.getStat(idx, 9);
                rewardRow  = MonsterTable.getStat(idx, 10);
                skillTypeA = MonsterTable.getStat(idx, 11);
                skillTypeB     = MonsterTable.getStat(idx, 12);
                resistance1       = MonsterTable.getStat(idx, 13);
                resistance2      = MonsterTable.getStat(idx, 14);
                resistance3        = MonsterTable.getStat(idx, 15);
                maxHealth   = MonsterTable.getStat(idx, 16);
                experience   = MonsterTable.getStat(idx, 17);
            }
        } else {
            // --- 怪物模板索引 1000-1009，等级随游戏进度提升 ---
            if (GameState.storyProgress < 207)
                level = 0;
            else if (GameState.storyProgress < 306)
                level = 2;
            else if (GameState.storyProgress < 309)
                level = 4;
            else if (GameState.storyProgress < 316)
                level = 10;
            else if (GameState.storyProgress < 806)
                level = 4;
            else if (GameState.storyProgress < 1003)
                level = 5;
            else if (GameState.storyProgress < 1101)
                level = 6;
            else if (GameState.storyProgress < 1202)
                level = 8;
            else if (GameState.storyProgress < 1210)
                level = 14;
            else if (GameState.storyProgress < 1306)
                level = 10;
            else if (GameState.storyProgress < 1401)
                level = 12;
            else if (GameState.storyProgress < 1501)
                level = 15;
            else if (GameState.storyProgress < 1702)
                level = 18;
            else if (GameState.storyProgress < 2001)
                level = 21;
            else if (GameState.storyProgress < 2101)
                level = 23;
            else if (GameState.storyProgress < 2210)
                level = 25;
            else if (GameState.storyProgress < 2403)
                level = 30;
            else
                level = 35;

            // Adds randomPositive() % 2, which is 0 or 1 when that value is non-negative. Example:
            // storyProgress 1005 falls in the band below 1101, giving 6, then 6 or 7.
            level += SoundManager.randomPositive() % 2;
            // The floor keeps multiplied stats above zero: progress below 207 gives 0, and a bonus
            // of 0 would leave maxHp, attackPower, defensePower and experience at 0 without it.
            if (level < 1)
                level = 1;

            // On map 44 the level is 30 regardless of progress and the random bonus, applied after
            // the floor.
            level = GameState.mapId == 44 ? 30 : level;

            // HP, attackPower and defensePower scale by multiplication, while hitRating and dodgeRating scale by addition. For
            // example, stat 12 at level 5 gives maxHp 60, and stat 3 gives hitRating 8.
            maxHp = MonsterTable.getStat(idx, 3) * level;
            attackPower = MonsterTable.getStat(idx, 4) * level;
            defensePower = MonsterTable.getStat(idx, 5) * level;
            hitRating = MonsterTable.getStat(idx, 6) + level;
            dodgeRating = MonsterTable.getStat(idx, 7) + level;

            agility = MonsterTable.getStat(idx, 8);
            critChance = MonsterTable.getStat(idx, 9);
            rewardRow  = MonsterTable.getStat(idx, 10);
            skillTypeA = MonsterTable.getStat(idx, 11);
            skillTypeB = MonsterTable.getStat(idx, 12);
            resistance1       = MonsterTable.getStat(idx, 13);
            resistance2      = MonsterTable.getStat(idx, 14);
            resistance3        = MonsterTable.getStat(idx, 15);
            maxHealth   = MonsterTable.getStat(idx, 16);
            // Experience scales with level here, unlike the 1010 to 1015 branch where column 17 is
            // used as is.
            experience   = MonsterTable.getStat(idx, 17) * level;
        }

        // Template 1005 on map 2 gets a fixed 1000 HP and returns before setSpriteType, so
        // whatever sprite type was set earlier stays in effect.
        if (templateIdx == 1005 && GameState.mapId == 2) {
            maxHp = 1000;
            hp = 1000;
            return;
        } else {
            // 设置当前 HP
            setHp(maxHp);
        }
        // Uses the full template index, such as 1003, not the modulo-1000 row.
        setSpriteType(templateIdx);
    }

    // 渲染动画（含屏幕裁剪和暂停覆盖）
    public final void renderAnimated(Graphics gfx, Image atlas,
            short[] pdat, short[][] fdat, short[][] mdat) {
        // Nothing is drawn while invisible or when the atlas image is null.
        if (super.visible && atlas != null) {
            // 非暂停时，屏幕外不绘制
            if (!BattleController.inBattle) {
                // Culling is skipped in battle, so every actor draws with the battle overlay.
                // The margins are uneven: 20 px on each side, none above, and 70 px below.
                if (screenX < GameMap.cameraX - 20
                        || screenX > GameMap.cameraX + GameMap.viewWidth  + 20
                        || screenY < GameMap.cameraY
                        || screenY > GameMap.cameraY + GameMap.viewHeight + 70)
                    return;
            }
            int mode = getMode();
            // In battle, modes 0 and 3 and patrol state 0 switch to drawWithOverlay; modes 2 and
            // 10 always use it, and modes not listed, such as 4, draw nothing.
            boolean pausedOverlay = BattleController.inBattle;
            switch (mode) {
                case 0:
                    if (pausedOverlay)
                        drawWithOverlay(gfx, getAction(), atlas, pdat, fdat, mdat);
                    else
                        drawAnimated(gfx, getAction(), atlas, pdat, fdat, mdat);
                    break;
                case 1:
                    switch (moveState) {
                        case 0:
                            if (pausedOverlay)
                                drawWithOverlay(gfx, getAction(), atlas, pdat, fdat, mdat);
                            else
                                drawAnimated(gfx, getAction(), atlas, pdat, fdat, mdat);
                            break;
                        case 1:
                        case 2:
                            // While patrolling or chasing, the plain animation is drawn even in
                            // battle.
                            drawAnimated(gfx, getAction(), atlas, pdat, fdat, mdat);
                            break;
                    }
                    break;
                case 2:
                    drawWithOverlay(gfx, getAction(), atlas, pdat, fdat, mdat);
                    break;
                // On map 10, sprite type 1010 with role 2 and type 1002 with role 1 show static
                // frame 80 in mode 3, in or out of battle.
                case 3:
                    // 第 10 关的特定怪物使用固定帧 80
                    if (GameState.mapId == 10 && getSpriteType() == 1010 && getRoleId() == 2) {
                        drawStatic(gfx, 80, atlas, pdat, fdat);
                    } else if (GameState.mapId == 10 && getSpriteType() == 1002 && getRoleId() == 1) {
                        drawStatic(gfx, 80, atlas, pdat, fdat);
                    } else if (pausedOverlay)
                        drawWithOverlay(gfx, getAction(), atlas, pdat, fdat, mdat);
                    else
                        drawAnimated(gfx, getAction(), atlas, pdat, fdat, mdat);
                    break;
                // The hit sprite frame comes from spHitMdat row 0 at hitEffectFrame, which
                // onUpdate advances and wraps; it is placed at pixelX and pixelY, with the final
                // flag true only when facing is 1.
                case 10:
                    drawWithOverlay(gfx, getAction(), atlas, pdat, fdat, mdat);
                    // 叠加特效动画
                    SoundManager.drawSpriteList(ResourceLoader.spHitImage, gfx, ResourceLoader.spHitFdat[ResourceLoader.spHitMdat[0][hitEffectFrame]], ResourceLoader.spHitPdat, pixelX, pixelY, 0, this.facing == 1);
                    break;
                default:
                    break;
            }
        }
    }

    // 更新动画（每 tick 调用一次），调用状态机处理闪烁和行为
    public final void onUpdate() {
        // An invisible actor neither moves, checks encounters nor advances any animation.
        if (!super.visible) return;

        // Because graceTicks > 0 is tested first, the post-decrement test always passes, so each
        // tick takes exactly one off. Example: graceTicks 3 runs this block on three ticks and
        // leaves it at 0, so the encounter check below already runs on the third tick.
        if (GameState.stageStep == 0 && graceTicks > 0 && graceTicks-- > 0) {
            // 若前两个路点重合则不巡逻，直接切入模式 0
            if (waypoints[0][0] == waypoints[1][0] && waypoints[0][1] == waypoints[1][1])
                setMode(0);
            else {
                setMode(1);
                moveState = 0;
            }
        }
        // 按当前模式分发动画
        switch (getMode()) {
            // Within onUpdate only the grace block above moves an actor out of mode 0.
            case 0:
                chooseIdlePose();
                break;
            case 1:
                // 无延迟且未僵直时检测遇敌，并决定巡逻子状态
                if (GameState.stageStep <= 0 && graceTicks <= 0)
                {
                    int     ppx = Player2.getInstance().getScreenX();
                    int     ppy = Player2.getInstance().getScreenY();
                    boolean canEncounter;

                    // 先做欧氏距离粗筛，减少格子遍历次数
                    if (distanceTo(ppx, ppy) <= detectRange) {
                        // 相邻格直接遇敌，否则检查两者之间的格子是否都可通行
                        int tx1 = GameMap.computeTileX(ppy, ppx);
                        // computeTileX and computeTileY take the y coordinate first, for both the
                        // player and this actor.
                        int ty1 = GameMap.computeTileY(ppy, ppx);
                        int tx2 = GameMap.computeTileX(screenY, screenX);
                        int ty2 = GameMap.computeTileY(screenY, screenX);
                        // Same column with rows at most one apart, or same row with columns at
                        // most one apart, counts as met with no walkability check; sharing one
                        // tile counts too.
                        if (Math.abs(tx1 - tx2) == 0 && Math.abs(ty1 - ty2) <= 1)
                            canEncounter = true;
                        else if (Math.abs(tx1 - tx2) <= 1 && Math.abs(ty1 - ty2) == 0)
                            canEncounter = true;
                        else
                        {
                            // 两点不同行不同列：检测 bounding box 内所有格子可走性
                            if (tx1 > tx2) {
                                // The swaps put each axis in ascending order so the loops cover
                                // the whole box. Example: player tile (2,5) and actor tile (4,3)
                                // give x 2 to 4 and y 3 to 5, nine tiles.
                                int tmpX = tx1;
                                tx1 = tx2;
                                tx2 = tmpX;
                            }
                            if (ty1 > ty2) {
                                int tmpY = ty1;
                                ty1 = ty2;
                                ty2 = tmpY;
                            }
                            // Starts true and turns false at the first tile that is not walkable,
                            // where the labelled break ends both loops. Both end tiles lie inside
                            // the box, so an unwalkable tile under either side also blocks.
                            canEncounter = true;
                            outer:
                            for (int ry = ty1; ry <= ty2; ry++) {
                                for (int rx = tx1; rx <= tx2; rx++) {
                                    if (!GameMap.getInstance().isWalkable(rx, ry)) {
                                        canEncounter = false;
                                        break outer;
                                    }
                                }
                            }
                        }
                    } else {
                        canEncounter = false;
                    }

                    if (canEncounter) {
                        // 剧情仍在执行时不触发战斗
                        boolean battleBlocked = false;
                        // Any story state above 0 blocks the battle. At state 0 with an event
                        // table, findRow selects a row, and a value of 2 or 4 in its column 1 also
                        // blocks; currentRow -1 blocks nothing.
                        if (StoryScript.getInstance().getState() > 0)
                            battleBlocked = true;
                        else if (StoryScript.getInstance().eventTable != null && StoryScript.getInstance().getState() == 0) {
                            StoryScript.getInstance().findRow();
                            if (StoryScript.getInstance().currentRow != -1
                                && (StoryScript.getInstance().eventTable[StoryScript.getInstance().currentRow][1] == 2
                                || StoryScript.getInstance().eventTable[StoryScript.getInstance().currentRow][1] == 4))
                                battleBlocked = true;
                        }
                        if (!battleBlocked) {
                            // 默认遇敌方式
                            GameState.instance.encounterType = (byte) 0;

                            // 根据双方朝向与位置决定遇敌方式
                            switch (Player2.getInstance().facing) {
                                // encounterType stays 0 unless the facings form a listed pair.
                                // When both face the same way, the actor on one side gets a roll
                                // of randomPositive() % 100 at 50 or more for type 2 and on the
                                // other side gets type 1; when they face opposite ways, one side
                                // gets that roll for type 1.
                                case 0:
                                    switch (this.facing) {
                                        case 0:
                                            // Example: both facing 0 with this actor's screenY 120
                                            // and the player's 100 takes the roll branch; with the
                                            // actor at 80 the type is 1 without a roll.
                                            if (this.screenY > Player2.getInstance().screenY) {
                                                if (SoundManager.randomPositive() % 100 >= 50)
                                                    GameState.instance.encounterType = 2;
                                            } else {
                                                GameState.instance.encounterType = 1;
                                            }
                                            break;
                                        case 2:
                                            if (this.screenY < Player2.getInstance().screenY && SoundManager.randomPositive() % 100 >= 50)
                                                GameState.instance.encounterType = 1;
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (this.facing) {
                                        case 1:
                                            if (this.screenX < Player2.getInstance().screenX) {
                                                if (SoundManager.randomPositive() % 100 >= 50)
                                                    GameState.instance.encounterType = 2;
                                            } else {
                                                GameState.instance.encounterType = 1;
                                            }
                                            break;
                                        case 3:
                                            if (this.screenX > Player2.getInstance().screenX && SoundManager.randomPositive() % 100 >= 50)
                                                GameState.instance.encounterType = 1;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (this.facing) {
                                        case 0:
                                            if (this.screenY > Player2.getInstance().screenY && SoundManager.randomPositive() % 100 >= 50)
                                                GameState.instance.encounterType = 1;
                                            break;
                                        case 2:
                                            if (this.screenY < Player2.getInstance().screenY) {
                                                if (SoundManager.randomPositive() % 100 >= 50)
                                                    GameState.instance.encounterType = 2;
                                                break;
                                            }
                                            GameState.instance.encounterType = 1;
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (this.facing) {
                                        case 1:
                                            if (this.screenX < Player2.getInstance().screenX && SoundManager.randomPositive() % 100 >= 50)
                                                GameState.instance.encounterType = 1;
                                            break;
                                        case 3:
                                            if (this.screenX > Player2.getInstance().screenX) {
                                                if (SoundManager.randomPositive() % 100 >= 50)
                                                    GameState.instance.encounterType = 2;
                                            } else {
                                                GameState.instance.encounterType = 1;
                                            }
                                            break;
                                    }

                                    break;
                            }
                            // The battle starts with this actor's role id and sprite type; every
                            // other id slot is passed as -1.
                            GameState.instance.startBattle(0, (short) getRoleId(), (short) getSpriteType(), (short) -1, (short) -1, (short) -1,
                                    (short) -1, 0, -1, -1);
                        }
                    } else {
                        setMode(1);
                    }

                    // 玩家进入追击范围且追击次数未超限时追击，否则巡逻或待机
                    switch (getMode()) {
                        // Only mode 1 updates moveState here; any other mode at this point leaves
                        // the previous sub-state for the switch below.
                        case 1: {
                            int cx = Player2.getInstance().getScreenX();
                            int cy = Player2.getInstance().getScreenY();
                            // chaseTicks only grows while the player is in range, and it is
                            // compared before incrementing. A chaseLimit of 3 allows 4 chase
                            // ticks, after which the actor patrols until it reaches a waypoint and
                            // the count is cleared.
                            if (distanceTo(cx, cy) <= pursueRange && chaseTicks++ <= chaseLimit) {
                                // Chasing clears reachedPatrolPoint, so leaving chase reach sends
                                // the actor back to patrol rather than to rest.
                                moveState = 2;
                                reachedPatrolPoint = false;
                            } else if (!reachedPatrolPoint) {
                                moveState = 1;
                            } else {
                                moveState = 0;
                            }
                            break;
                        }
                    }
                }
                // Runs on every mode 1 tick, even while grace or stageStep skip the encounter
                // block, so the actor keeps acting on its last sub-state meanwhile.
                switch (moveState) {
                    case 0:
                        chooseIdlePose();
                        break;
                    case 1:
                        this.idleTicks = 0;
                        // A new target is drawn only while the actor stands exactly on a waypoint.
                        // The waypoints form the ring 0-1-2-3-4-0 and each picks one of its two
                        // neighbours, the first when randomBit(2) returns 0; if two waypoints
                        // share a position, the later index decides.
                        for (int i = 0, totalPos = waypoints.length; i < totalPos; i++) {
                            if (this.screenX == waypoints[i][0] && this.screenY == waypoints[i][1]) {
                                switch (i) {
                                    case 0:
                                        patrolTarget = SoundManager.randomBit(2) == 0 ? 1 : 4;
                                        break;
                                    case 1:
                                        patrolTarget = SoundManager.randomBit(2) == 0 ? 0 : 2;
                                        break;
                                    case 2:
                                        patrolTarget = SoundManager.randomBit(2) == 0 ? 1 : 3;
                                        break;
                                    case 3:
                                        patrolTarget = SoundManager.randomBit(2) == 0 ? 2 : 4;
                                        break;
                                    case 4:
                                        patrolTarget = SoundManager.randomBit(2) == 0 ? 0 : 3;
                                        break;
                                }
                            }
                        }
                        // moveTo returning true marks arrival: later ticks rest in moveState 0
                        // until chooseIdlePose has counted 20 idle ticks, and the chase count
                        // starts over.
                        if (moveTo(waypoints[patrolTarget][0], waypoints[patrolTarget][1], false, true)) {
                            this.reachedPatrolPoint = true;
                            this.idleTicks = 0;
                            this.chaseTicks = 0;
                        }
                        advanceWalk();
                        break;
                    case 2:
                        // Chasing passes false as the last moveTo argument where patrol passes
                        // true, and ignores the result, so reaching the player sets no flag.
                        moveTo(Player2.getInstance().screenX, Player2.getInstance().screenY, false, false);
                        advanceWalk();
                        break;
                }
                break;
            case 2:
                animateAttack();
                break;
            case 3:
                animateFallen();
                break;
            case 4:
                break;
            case 10:
                // hitEffectFrame is reused here as the hit-effect frame counter. After the last frame it
                // resets to 0 and the actor returns to mode 0.
                advanceFrame();
                this.hitEffectFrame++;
                if (this.hitEffectFrame >= ResourceLoader.spHitMdat[0].length) {
                    this.hitEffectFrame = 0;
                    setMode(0);
                }
                // Hurt poses use the same facing map as animateFallen and animateAttack: 0 Up, 1
                // and 3 Side, 2 Down; other facings keep the current action.
                switch (this.facing) {
                    case 0:
                        setAction(this.hurtPoseUp);
                        break;
                    case 1:
                    case 3:
                        setAction(this.hurtPoseSide);
                        break;
                    case 2:
                        setAction(this.hurtPoseDown);
                        break;
                }
                break;
        }
    }

    // 待机姿态；累计 20 帧后清除到达路点标记
    public void chooseIdlePose() {
        // Mode 0 and moveState 0 both call this every tick, so idleTicks grows in either. Example:
        // after arriving at a waypoint the actor idles 20 ticks, then reachedPatrolPoint clears
        // and patrol resumes if the player is out of chase reach.
        super.chooseIdlePose();
        if (++this.idleTicks >= 20) {
            this.reachedPatrolPoint = false;
            this.idleTicks = 0;
        }
    }

    /**
     * Advances the frame and picks the fallen pose for the facing; it never changes the mode, so
     * the actor stays in mode 3 until other code moves it.
     */
    public final void animateFallen() {
        advanceFrame();
        switch (this.facing) {
            case 0:
                setAction(this.fallenPoseUp);
                break;
            case 1:
            case 3:
                setAction(this.fallenPoseSide);
                break;
            case 2:
                setAction(this.fallenPoseDown);
                break;
        }
    }

    // 攻击动画
    public void animateAttack() {
        // Only advances the frame and sets the attack pose; it never ends the attack. BossEnemy
        // calls it in skill state 1 and checks the frame count itself.
        advanceFrame();
        switch (this.facing) {
            case 0:
                setAction(this.attackPoseUp);
                break;
            case 1:
            case 3:
                setAction(this.attackPoseSide);
                break;
            case 2:
                setAction(this.attackPoseDown);
                break;
        }
    }

    /**
     * Returns the distance from this actor's screen position to (px, py) through FixedMath: both
     * points go to fixed point, the squared differences are summed and square-rooted, and the root
     * is rounded back to an int for the range checks.
     */
    private int distanceTo(int px, int py) {
        int fpx = FixedMath.toFixed(px);
        int fpy = FixedMath.toFixed(py);
        int fmx = FixedMath.toFixed(screenX);
        int fmy = FixedMath.toFixed(screenY);
        int dx = FixedMath.subtract(fpx, fmx);
        int dy = FixedMath.subtract(fpy, fmy);
        int distSq = Math.abs(FixedMath.multiply(dx, dx)) + Math.abs(FixedMath.multiply(dy, dy));
        int dist = FixedMath.sqrt(Math.abs(distSq));
        return FixedMath.roundToInt(dist);
    }
}
