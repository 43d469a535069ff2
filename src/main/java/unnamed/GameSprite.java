/*
 * Builds a map NPC from one row of NpcData and then runs it as a small mode machine. The row's
 * type code decides three things: which shared resource set is loaded, which action index each
 * pose field holds, and whether the NPC's tile is flagged as blocked. Story state then decides the
 * starting mode and visibility. After construction, onUpdate idles, walks or replays the fallen
 * pose, and paint draws by mode. The door and timed-effect modes read doorPhase and effectStep,
 * which advanceDoorEffect and advanceTimedEffect step forward. onRelease frees resource sets using
 * the same type grouping as the load switch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 普通 NPC（类型 2100-2599），继承MapSprite
public final class GameSprite extends MapSprite {
    // 构造函数 加载动画 设置角色ID和类型
    public GameSprite(int index) {
        // Column 1 of the data row is the type code. It picks which shared resource set is loaded.
        // drawBody and onRelease use the same grouping, so a type added here must be added to
        // both.
        switch (NpcData.getNpcValue(index, 1)) {
            // A type code that matches none of these cases loads nothing, and drawBody also has no
            // case for it, so such an NPC is never drawn by drawBody.
            case 2100:
            case 2301:
            case 2315:
            case 2500:
            case 2505:
            case 2507:
            case 2508:
            case 2517:
            case 2551:
            case 2556:
                ResourceLoader.loadNpcRenNan();
                break;

            case 2101:
            case 2303:
            case 2501:
            case 2504:
            case 2511:
            case 2512:
            case 2522:
            case 2523:
            case 2552:
            case 2557:
                ResourceLoader.loadNpcRenNv();
                break;

            case 2102:
            case 2502:
            case 2506:
            case 2521:
            case 2550:
            case 2554:
                ResourceLoader.loadNpcRenLao();
                break;
            case 2103:
            case 2514:
            case 2519:
            case 2555:
                ResourceLoader.loadNpcXianNan();
                break;

            case 2104:
            case 2503:
            case 2509:
            case 2513:
            case 2515:
            case 2518:
                ResourceLoader.loadNpcXianNv();
                break;

            case 2105:
            case 2510:
            case 2516:
            case 2520:
                ResourceLoader.loadNpcXianLao();
                break;

            // All five innkeeper-range codes share one resource set; the second switch gives 2201
            // to 2203 action 1 and gives 2200 and 2204 action 0.
            case 2200: // 旅店老板
            case 2201:
            case 2202:
            case 2203:
            case 2204:
                ResourceLoader.loadShop();
                break;

            case 2210: // 赌场老板
                ResourceLoader.loadDuBo();
                break;

            case 2300:
                ResourceLoader.loadNpcYu();
                break;

            case 2302:
            case 2553:
                ResourceLoader.loadQiangDao();
                break;
            case 2314:
                ResourceLoader.loadNpcEShi();
                break;
            case 2304:
            case 2306:
                ResourceLoader.loadNpcXsb();
                break;

            case 2305:
                ResourceLoader.loadNpcXhm();
                break;

            case 2307:
                ResourceLoader.loadLan();
                break;

            case 2308:
            case 2309:
                ResourceLoader.loadYiMoZhanShi();
                break;

            case 2310:
                ResourceLoader.loadNpcYanDi();
                break;

        }

        // Row columns: 0 is the role id, 1 the type code, 2 and 3 the spawn tile, 4 and 5 the
        // second waypoint tile, and 6 the facing.
        setRoleId(NpcData.getNpcValue(index, 0));
        setSpriteType((short) NpcData.getNpcValue(index, 1));
        setTilePos(NpcData.getNpcValue(index, 2), NpcData.getNpcValue(index, 3));
        // Waypoint 0 copies screenX and screenY right after setTilePos. Waypoint 1 is converted
        // from the tile pair in columns 4 and 5. Both waypoints are therefore kept in screen
        // coordinates, and chooseIdlePose converts them back to tiles.
        waypoints[0][0] = screenX;
        waypoints[0][1] = screenY;
        waypoints[1][0] = GameMap.tileToScreenX(NpcData.getNpcValue(index, 4), NpcData.getNpcValue(index, 5));
        waypoints[1][1] = GameMap.tileToScreenY(NpcData.getNpcValue(index, 4), NpcData.getNpcValue(index, 5));
        setFacing((byte) NpcData.getNpcValue(index, 6));
        // patrolState starts at 0, which means patrol. When both waypoints are the same point there is
        // nowhere to walk, so patrolling is turned off.
        if (waypoints[0][0] == waypoints[1][0] && waypoints[0][1] == waypoints[1][1]) {
            patrolState = 2; // 不巡逻
        }

        offsetRow = 0;
        setMode(0); // 默认待机
        setVisible(true); // 默认可见
        // Every pose starts at -1, so any pose a type does not assign below stays -1.
        // chooseIdlePose and playFallenPose pass the stored value to setAction unchanged. For
        // example, type 2105 sets only standPoseDown, so facing 0 gives action -1.
        standPoseDown = -1;
        standPoseSide = -1;
        standPoseUp = -1;
        walkPoseDown = -1;
        walkPoseSide = -1;
        walkPoseUp = -1;
        readyPoseDown = -1;
        readyPoseSide = -1;
        readyPoseUp = -1;
        attackPoseDown = -1;
        attackPoseSide = -1;
        attackPoseUp = -1;
        castPoseDown = -1;
        castPoseSide = -1;
        castPoseUp = -1;
        fallenPoseDown = -1;
        fallenPoseSide = -1;
        fallenPoseUp = -1;
        hurtPoseDown = -1;
        hurtPoseSide = -1;
        hurtPoseUp = -1;
        weakPose = -1;
        dashPose = -1;
        retreatPose = -1;

        // The pose numbers below are action indices within the resource set loaded above, so codes
        // that share a set mostly share a layout. getSpriteType returns column 1 cast to short,
        // which keeps these case values intact.
        switch (getSpriteType()) {
            case 2100:
            case 2301:
            case 2315:
            case 2500:
            case 2505:
            case 2507:
            case 2508:
            case 2517:
            case 2551:
            case 2556:
                standPoseDown = 0;
                standPoseSide = 1;
                standPoseUp = 2;
                walkPoseDown = 3;
                walkPoseSide = 4;
                walkPoseUp = 5;
                readyPoseDown = 9;
                readyPoseSide = 10;
                readyPoseUp = 11;
                attackPoseDown = 15;
                attackPoseSide = 16;
                attackPoseUp = 17;
                // In this group only the side facing has a cast action (25). Down and up casting
                // stay -1, unlike the other human groups, which use 6 to 8.
                castPoseDown = -1;
                castPoseSide = 25;
                castPoseUp = -1;

                // All three fallen poses use action 18, so playFallenPose shows the same action
                // whatever the facing.
                fallenPoseDown = 18;
                fallenPoseSide = 18;
                fallenPoseUp = 18;
                // Only type 2315 with role 0, at storyProgress 1700 or 1701, blocks its tile here. The
                // other types sharing this pose set do not.
                if (getSpriteType() == 2315
                        && (GameState.storyProgress == 1700 || GameState.storyProgress == 1701)
                        && getRoleId() == 0) {
                    GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                }
                break;

            case 2101:
            case 2303:
            case 2501:
            case 2504:
            case 2511:
            case 2512:
            case 2522:
            case 2523:
            case 2552:
            case 2557:
                standPoseDown = 0;
                standPoseSide = 1;
                standPoseUp = 2;
                walkPoseDown = 3;
                walkPoseSide = 4;
                walkPoseUp = 5;
                readyPoseDown = 9;
                readyPoseSide = 10;
                readyPoseUp = 11;
                attackPoseDown = 15;
                attackPoseSide = 16;
                attackPoseUp = 17;
                castPoseDown = 6;
                castPoseSide = 7;
                castPoseUp = 8;
                fallenPoseDown = 18;
                fallenPoseSide = 18;
                fallenPoseUp = 18;
                // Within this group only 2303 blocks its tile here. The 2500-range codes are
                // blocked after the switch, and 2101 is blocked there only if it does not patrol.
                if (getSpriteType() == 2303) {
                    GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                }
                break;

            case 2102:
            case 2502:
            case 2506:
            case 2521:
            case 2550:
            case 2554:
                standPoseDown = 0;
                standPoseSide = 1;
                // This group has only down and side standing and one fallen action (2). Walk,
                // ready, attack and cast stay -1.
                fallenPoseDown = 2;
                fallenPoseSide = 2;
                fallenPoseUp = 2;
                break;

            case 2103:
            case 2514:
            case 2519:
            case 2555:
                standPoseDown = 0;
                standPoseSide = 1;
                standPoseUp = 2;
                walkPoseDown = 3;
                walkPoseSide = 4;
                walkPoseUp = 5;
                readyPoseDown = 9;
                readyPoseSide = 10;
                readyPoseUp = 11;
                attackPoseDown = 15;
                attackPoseSide = 16;
                attackPoseUp = 17;
                castPoseDown = 6;
                castPoseSide = 7;
                castPoseUp = 8;
                fallenPoseDown = 18;
                fallenPoseSide = 18;
                fallenPoseUp = 18;
                break;

            case 2104:
            case 2503:
            case 2509:
            case 2513:
            case 2515:
            case 2518:
                standPoseDown = 0;
                standPoseSide = 1;
                standPoseUp = 2;
                walkPoseDown = 3;
                walkPoseSide = 4;
                walkPoseUp = 5;
                readyPoseDown = 9;
                readyPoseSide = 10;
                readyPoseUp = 11;
                attackPoseDown = 15;
                attackPoseSide = 16;
                attackPoseUp = 17;
                castPoseDown = 6;
                castPoseSide = 7;
                castPoseUp = 8;
                fallenPoseDown = 18;
                fallenPoseSide = 18;
                fallenPoseUp = 18;
                break;

            case 2105:
            case 2510:
            case 2516:
            case 2520:
                // Only the down-facing stand pose exists, so facings 0, 1 and 3 set action -1.
                standPoseDown = 0;
                break;

            case 2200: // 旅店老板
                // A label is assigned only for 2200 and 2210; other types leave the field as
                // MapSprite set it.
                label = "旅店老板";
                standPoseDown = 0;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;
            case 2201:
            case 2202:
            case 2203:
                standPoseDown = 1;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;
            case 2204:
                standPoseDown = 0;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;

            case 2210: // 赌场老板
                label = "赌场老板";
                standPoseDown = 0;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;

            case 2300:
                standPoseDown = 0;
                standPoseUp = 1;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;

            case 2302:
            case 2553:
                standPoseDown = 0;
                standPoseSide = 1;
                standPoseUp = 2;
                walkPoseDown = 3;
                walkPoseSide = 4;
                walkPoseUp = 5;
                // The ready poses reuse stand actions 0 to 2, and attack and cast share actions 6
                // to 8. Hurt (9 to 11) and fallen (12 to 14) have their own actions.
                readyPoseDown = 0;
                readyPoseSide = 1;
                readyPoseUp = 2;
                attackPoseDown = 6;
                attackPoseSide = 7;
                attackPoseUp = 8;
                castPoseDown = 6;
                castPoseSide = 7;
                castPoseUp = 8;
                fallenPoseDown = 12;
                fallenPoseSide = 13;
                fallenPoseUp = 14;
                hurtPoseDown = 9;
                hurtPoseSide = 10;
                hurtPoseUp = 11;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;

            // There is no break here: 2304 blocks its tile and then falls into 2306's poses. 2306
            // itself does not block, and it is hidden after the switch.
            case 2304:
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
            case 2306:
                standPoseDown = 0;
                standPoseSide = 1;
                readyPoseDown = 0;
                readyPoseSide = 1;
                break;

            case 2305:
                standPoseDown = 0;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;

            case 2307:
                standPoseDown = 0;
                standPoseSide = 1;
                standPoseUp = 2;
                walkPoseDown = 3;
                walkPoseSide = 4;
                walkPoseUp = 5;
                // Type 2307 defines ready, attack and hurt only for the side facing. Cast has down
                // and side, and all fallen facings use action 14.
                readyPoseSide = 6;
                attackPoseSide = 9;
                castPoseDown = 15;
                castPoseSide = 10;
                fallenPoseDown = 14;
                fallenPoseSide = 14;
                fallenPoseUp = 14;
                hurtPoseSide = 11;
                break;

            case 2308:
            case 2309:
                standPoseDown = 0;
                standPoseSide = 1;
                standPoseUp = 2;
                walkPoseDown = 3;
                walkPoseSide = 4;
                walkPoseUp = 5;
                readyPoseDown = 0;
                readyPoseSide = 1;
                readyPoseUp = 2;
                attackPoseDown = 6;
                attackPoseSide = 7;
                attackPoseUp = 8;
                castPoseDown = 6;
                castPoseSide = 7;
                castPoseUp = 8;
                // This set reverses the order used by 2302: fallen takes 9 to 11 and hurt takes 12
                // to 14.
                fallenPoseDown = 9;
                fallenPoseSide = 10;
                fallenPoseUp = 11;
                hurtPoseDown = 12;
                hurtPoseSide = 13;
                hurtPoseUp = 14;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;

            case 2310:
                standPoseDown = 0;
                readyPoseDown = 0;
                attackPoseDown = 1;
                castPoseDown = 2;
                fallenPoseDown = 3;
                // Type 2310 starts hidden. onUpdate returns at once while the sprite is invisible,
                // so it stays frozen until its visibility is turned back on.
                setVisible(false); // 不可见
                break;

            case 2314:
                standPoseDown = 0;
                fallenPoseDown = 1;
                fallenPoseSide = 1;
                fallenPoseUp = 1;
                GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                break;
        }
        // Tile blocking after the per-type switch: types 2100 to 2199 block their tile only when
        // they do not patrol and chapter is not 44. Every type from 2500 up always blocks. The
        // flags set inside the switch stay as they are.
        if (getSpriteType() >= 2100 && getSpriteType() < 2200) {
            if (waypoints[0][0] == waypoints[1][0] && waypoints[0][1] == waypoints[1][1]) {
                if (GameState.mapId != 44) {
                    GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
                }
            }
        } else if (getSpriteType() >= 2500) {
            GameMap.getInstance().setTileFlag(tileX, tileY, 1); // 禁止通行
        }
        // Types 2100 to 2102 and 2314 use the mode 3 fallen poses when chapter is 0. They return
        // early so the final chooseIdlePose does not replace that action.
        if (getSpriteType() >= 2100 && getSpriteType() <= 2102) {
            if (GameState.mapId == 0) {
                setMode(3);
                playFallenPose();
            } else {
                chooseIdlePose();
            }
            return;
        } else if (getSpriteType() == 2306) {
            // 2306 is hidden but does not return, so it still reaches the final chooseIdlePose
            // call.
            setVisible(false);
        } else if (getSpriteType() == 2314) {
            if (GameState.mapId == 0) {
                setMode(3);
                playFallenPose();
            } else {
                chooseIdlePose();
            }
            return;
        } else if (getSpriteType() == 2315) {
            // Traced cases for 2315: storyProgress 250 hides it; 500 with role 3 idles; role 0 at
            // 1700 shows the fallen pose; role 0 at 800 hides it. Only the idle and fallen
            // branches return early.
            if (GameState.storyProgress <= 300) {
                setVisible(false);
            } else if (getRoleId() != 0) {
                chooseIdlePose();
                return;
            } else if (GameState.storyProgress == 1700 || GameState.storyProgress == 1701) {
                setMode(3);
                playFallenPose();
                return;
            } else {
                setVisible(false);
            }
        }
        // Runs one idle step now: it advances the frame, sets frameCounter to 1 and picks the
        // stand action for the current facing.
        chooseIdlePose();
    }

    // 按类型绘制 NPC 本体的当前动作
    private void drawBody(Graphics g) {
        // Each group passes the current action plus the image and three data tables of the set the
        // constructor loaded for that code. A code outside these cases draws nothing.
        switch (getSpriteType()) {
            case 2100:
            case 2301:
            case 2315:
            case 2500:
            case 2505:
            case 2507:
            case 2508:
            case 2517:
            case 2551:
            case 2556:
                drawAnimated(g, getAction(), ResourceLoader.npcRenNanImage,
                        ResourceLoader.npcRenNanPdat, ResourceLoader.npcRenNanFdat, ResourceLoader.npcRenNanMdat);
                break;
            case 2101:
            case 2303:
            case 2501:
            case 2504:
            case 2511:
            case 2512:
            case 2522:
            case 2523:
            case 2552:
            case 2557:
                drawAnimated(g, getAction(), ResourceLoader.npcRenNvImage,
                        ResourceLoader.npcRenNvPdat, ResourceLoader.npcRenNvFdat, ResourceLoader.npcRenNvMdat);
                break;

            case 2102:
            case 2502:
            case 2506:
            case 2521:
            case 2550:
            case 2554:
                drawAnimated(g, getAction(), ResourceLoader.npcRenLaoImage,
                        ResourceLoader.npcRenLaoPdat, ResourceLoader.npcRenLaoFdat, ResourceLoader.npcRenLaoMdat);
                break;
            case 2103:
            case 2514:
            case 2519:
            case 2555:
                drawAnimated(g, getAction(), ResourceLoader.npcXianNanImage,
                        ResourceLoader.npcXianNanPdat, ResourceLoader.npcXianNanFdat, ResourceLoader.npcXianNanMdat);
                break;
            case 2104:
            case 2503:
            case 2509:
            case 2513:
            case 2515:
            case 2518:
                drawAnimated(g, getAction(), ResourceLoader.npcXianNvImage,
                        ResourceLoader.npcXianNvPdat, ResourceLoader.npcXianNvFdat, ResourceLoader.npcXianNvMdat);
                break;

            case 2105:
            case 2510:
            case 2516:
            case 2520:
                drawAnimated(g, getAction(), ResourceLoader.npcXianLaoImage,
                        ResourceLoader.npcXianLaoPdat, ResourceLoader.npcXianLaoFdat, ResourceLoader.npcXianLaoMdat);
                break;

            case 2200: // 旅店老板
            case 2201:
            case 2202:
            case 2203:
            case 2204:
                drawAnimated(g, getAction(), ResourceLoader.shopImage,
                        ResourceLoader.shopPdat, ResourceLoader.shopFdat, ResourceLoader.shopMdat);
                break;
            case 2210: // 赌场老板
                drawAnimated(g, getAction(), ResourceLoader.duBoImage,
                        ResourceLoader.duBoPdat, ResourceLoader.duBoFdat, ResourceLoader.duBoMdat);
                break;

            case 2300:
                drawAnimated(g, getAction(), ResourceLoader.npcYuImage,
                        ResourceLoader.npcYuPdat, ResourceLoader.npcYuFdat, ResourceLoader.npcYuMdat);
                break;

            case 2302:
            case 2553:
                drawAnimated(g, getAction(), ResourceLoader.qiangDaoImage,
                        ResourceLoader.qiangDaoPdat, ResourceLoader.qiangDaoFdat, ResourceLoader.qiangDaoMdat);
                break;

            case 2304:
            case 2306:
                drawAnimated(g, getAction(), ResourceLoader.npcXsbImage,
                        ResourceLoader.npcXsbPdat, ResourceLoader.npcXsbFdat, ResourceLoader.npcXsbMdat);
                break;

            case 2305:
                drawAnimated(g, getAction(), ResourceLoader.npcXhmImage,
                        ResourceLoader.npcXhmPdat, ResourceLoader.npcXhmFdat, ResourceLoader.npcXhmMdat);
                break;
            case 2307:
                drawAnimated(g, getAction(), ResourceLoader.lanImage,
                        ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                break;

            case 2308:
            case 2309:
                drawAnimated(g, getAction(), ResourceLoader.yiMoZhanShiImage,
                        ResourceLoader.yiMoZhanShiPdat, ResourceLoader.yiMoZhanShiFdat, ResourceLoader.yiMoZhanShiMdat);
                break;
            case 2314:
                drawAnimated(g, getAction(), ResourceLoader.npcEShiImage,
                        ResourceLoader.npcEShiPdat, ResourceLoader.npcEShiFdat, ResourceLoader.npcEShiMdat);
                break;
            case 2310:
                drawAnimated(g, getAction(), ResourceLoader.npcYanDiImage,
                        ResourceLoader.npcYanDiPdat, ResourceLoader.npcYanDiFdat, ResourceLoader.npcYanDiMdat);
                break;
        }
    }

    /**
     * The walk goal as tile coordinates, not screen pixels. chooseIdlePose writes it, and onUpdate
     * mode 1 converts it to screen coordinates on every call.
     */
    private int targetX;
    private int targetY;

    // 刷新
    public final void onUpdate() {
        // While the sprite is hidden, frameCounter, patrol timing and walking all pause, because
        // none of the mode handlers below run.
        if (!super.visible) // 如果不可见就不刷新
        {
            return;
        }
        switch (getMode()) {
            case 0: // 待机
                chooseIdlePose();
                break;
            case 1: // 走向目标瓦片
                // moveTo receives screen coordinates and returns true on arrival. On arrival the
                // sprite returns to mode 0 and runs chooseIdlePose in the same call, which already
                // counts one idle frame.
                if (moveTo(GameMap.tileToScreenX(targetX, targetY), GameMap.tileToScreenY(targetX, targetY), false, false)) {
                    setMode(0); // 到了目标瓦片，进入待机模式
                    chooseIdlePose();
                } else {
                    // Until moveTo reports arrival, advanceWalk is called on each update.
                    advanceWalk();
                }
                break;

            // Mode 3 keeps replaying the fallen pose. Modes not listed here are not advanced by
            // onUpdate.
            case 3:
                playFallenPose();
                break;
        }
    }

    /**
     * Counts chooseIdlePose calls; once it reaches 20 it goes back to 0 and a new patrol target
     * may be chosen.
     */
    private int frameCounter = 0; // 帧计数器
    /**
     * Defaults to 0, so patrolling is on unless the constructor found both waypoints equal and
     * stored 2.
     */
    private byte patrolState; // 0 = 两点间巡逻，2 = 不巡逻

    // 选择待机姿态，每20帧在两点之间切换巡逻目标
    public final void chooseIdlePose() {
        advanceFrame();
        frameCounter++;
        if (frameCounter >= 20) // 如果帧计数器达到20
        {
            frameCounter = 0; // 重置帧计数器
            if (patrolState == 0) // 两点巡逻
            {
                // If the current tile is waypoint 0's tile, the goal becomes waypoint 1; otherwise
                // it becomes waypoint 0. For example, with waypoints at tiles (3,4) and (6,4), an
                // NPC on (3,4) heads to (6,4). About 20 idle calls after arriving, it heads back
                // to (3,4).
                if (tileX == GameMap.screenToTileX(waypoints[0][0], waypoints[0][1]) && tileY == GameMap.screenToTileY(waypoints[0][0], waypoints[0][1])) {
                    // 当前位置在第一个点所在瓦片时 切换到第二个点
                    targetX = GameMap.screenToTileX(waypoints[1][0], waypoints[1][1]);
                    targetY = GameMap.screenToTileY(waypoints[1][0], waypoints[1][1]);
                } else {
                    targetX = GameMap.screenToTileX(waypoints[0][0], waypoints[0][1]);
                    targetY = GameMap.screenToTileY(waypoints[0][0], waypoints[0][1]);
                }
                // The mode changes, but the facing switch below still sets a standing action for
                // this call. Walking starts on the next onUpdate.
                setMode(1); // 设置为走路模式 开始走路
            }
        }
        // Facing 0 uses standPoseUp, 1 and 3 share standPoseSide, and 2 uses standPoseDown.
        // Any other facing leaves the current action unchanged.
        switch (facing) {
            case 0:
                setAction(standPoseUp);
                break;
            case 1:
            case 3:
                setAction(standPoseSide);
                break;
            case 2:
                setAction(standPoseDown);
                break;
        }
    }

    /**
     * The stage runs 0, 1, 2 and then stops at 3, which advanceDoorEffect never advances.
     */
    public byte doorPhase = 0; // 0=关 1=开 2关
    /**
     * This counter is shared by the door stages, advanceTimedEffect and paint modes 4, 9 and 11,
     * so each user expects to start it from 0. As a byte it holds at most 127, well above the 20
     * and 10 limits used here.
     */
    public byte effectStep = 0;

    /**
     * Called by the constructor and by onUpdate mode 3. Each call advances one animation frame and
     * then selects the fallen action for the facing.
     */
    public final void playFallenPose() {
        advanceFrame();
        // The same facing rule as chooseIdlePose, mapped onto the fallen poses instead. Unlike
        // chooseIdlePose, this never starts a patrol.
        switch (facing) {
            case 0:
                setAction(fallenPoseUp);
                break;
            case 1:
            case 3:
                setAction(fallenPoseSide);
                break;
            case 2:
                setAction(fallenPoseDown);
                break;
        }
    }

    // 逐帧播放动画
    public final void advanceDoorEffect() {
        // Stages 0 and 2 last as many calls as spDoorMdat[0] has entries, and stage 1 lasts a
        // fixed 20 calls. For example, with 6 entries the stages take 6, 20 and 6 calls, so the
        // 32nd call reaches stage 3.
        switch (doorPhase) {
            case 0: // 关门
                effectStep++;
                // The counter is reset as soon as it reaches the list length, so paint can index
                // spDoorMdat[0][effectStep] in stages 0 and 2 without going out of range.
                if (effectStep >= ResourceLoader.spDoorMdat[0].length) {
                    effectStep = 0;
                    doorPhase = 1;
                }
                break;
            case 1: // 开门
                effectStep++;
                // The 20-call length does not depend on how many frames list 1 holds; paint wraps
                // the index instead.
                if (effectStep >= 20) {
                    effectStep = 0;
                    doorPhase = 2;
                }
                break;
            case 2: // 关门
                effectStep++;
                if (effectStep >= ResourceLoader.spDoorMdat[0].length) {
                    effectStep = 0;
                    doorPhase = 3;
                }
                break;
        }
    }


    /**
     * Indexed by effectStep in paint mode 11. Every body entry is action 31 of the lan set, so the
     * body stays the same while mode11Effect changes the overlay action from the sp set.
     */
    public byte[] mode11Body = new byte[]{31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31};
    private short[] mode11Effect = new short[]{118, 115, 115, 116, 117, 117, 118, 141, 142, 143, 144, 145, 146};

    // 帧定时自增
    public final void advanceTimedEffect() {
        // effectStep is shared with the door stages and with paint modes 4, 9 and 11. This
        // returns the sprite to idle after 10 ticks and leaves the counter at 0 for the next user.
        effectStep++;
        // Starting from 0, the tenth call reaches 10 and returns the sprite to idle.
        // chooseIdlePose does not read effectStep, so resetting the counter after it changes
        // nothing for that call.
        if (effectStep >= 10) // 满10帧后
        {
            setMode(0); // 切回待机模式
            chooseIdlePose();
            effectStep = 0; // 重置为第一帧
        }
    }

    // 绘制精灵
    public final void paint(Graphics g) {
        // Mode 6 is handled before the visibility and on-screen tests, so its door and overlay are
        // drawn even for a hidden or off-screen sprite.
        switch (getMode()) {
            case 6: // 开门
                switch (doorPhase) {
                    case 0: { // 关门
                        // 绘制门框架
                        drawAt(g, screenX, screenY - 2,
                                ResourceLoader.spDoorMdat[0][effectStep],
                                ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        break;
                    }
                    case 1: { // 开门动画
                        // 绘制门框架
                        // Stage 1 counts to 20, which can be past the end of the second frame
                        // list, so the index wraps. For example, with 8 frames, counter 19 shows
                        // frame 3.
                        int fi = effectStep % ResourceLoader.spDoorMdat[1].length;
                        drawAt(g, screenX, screenY - 2,
                                ResourceLoader.spDoorMdat[1][fi],
                                ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        // 闪烁效果
                        if (effectStep > 10 && effectStep % 2 == 0) {
                            // Action 23 of the npcRenNan set appears on even counts above 10 in
                            // stage 1, which runs from 0 to 19. It is therefore drawn at 12, 14,
                            // 16 and 18, and then on every call in stage 2.
                            drawStatic(g, 23, ResourceLoader.npcRenNanImage,
                                    ResourceLoader.npcRenNanPdat, ResourceLoader.npcRenNanFdat);
                        }
                        break;
                    }
                    case 2: { // 关门
                        // 绘制门框架
                        drawAt(g, screenX, screenY - 2,
                                ResourceLoader.spDoorMdat[0][effectStep],
                                ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        drawStatic(g, 23, ResourceLoader.npcRenNanImage,
                                ResourceLoader.npcRenNanPdat, ResourceLoader.npcRenNanFdat);
                        break;
                    }
                }
                break;
        }
        if (!super.visible) // 如果不可见
        {
            return;
        }
        // Culling: x may lie up to 20 pixels outside either side of the view. y runs from cameraY,
        // with no margin above, to 50 pixels below the bottom. For example, with cameraX 100 and
        // viewWidth 176, x from 80 to 296 is drawn.
        if (screenX >= GameMap.getInstance().cameraX - 20
                && screenX <= GameMap.getInstance().cameraX + GameMap.getInstance().viewWidth + 20
                && screenY >= GameMap.getInstance().cameraY
                && screenY <= GameMap.getInstance().cameraY + GameMap.getInstance().viewHeight + 50) {
            switch (getMode()) {
                case 1: // 走路
                    drawBody(g);
                    break;
                case 0: // 待机
                    drawBody(g);
                    break;
                case 3:
                    drawBody(g);
                    break;
                case 4: // 隔帧闪烁
                    // Blinks by drawing action 0 of the npcYanDi set only when effectStep is even.
                    if (effectStep % 2 == 0) {
                        drawStatic(g, 0, ResourceLoader.npcYanDiImage,
                                ResourceLoader.npcYanDiPdat, ResourceLoader.npcYanDiFdat);
                    }
                    break;
                case 9: // 开门
                    // Mode 9 uses the same stage sequence as mode 6, but it draws 4 pixels higher
                    // and overlays action 2 of the lan set. Unlike mode 6, it draws only when the
                    // sprite is visible and on screen.
                    switch (doorPhase) {
                        case 0: { // 关门
                            // 绘制门框架
                            drawAt(g, screenX, screenY - 4,
                                    ResourceLoader.spDoorMdat[0][effectStep],
                                    ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                            break;
                        }
                        case 1: { // 开门动画
                            // 绘制门框架
                            int fi = effectStep % ResourceLoader.spDoorMdat[1].length;
                            drawAt(g, screenX, screenY - 4,
                                    ResourceLoader.spDoorMdat[1][fi],
                                    ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                            // 闪烁效果
                            if (effectStep > 10 && effectStep % 2 == 0) {
                                drawStatic(g, 2, ResourceLoader.lanImage,
                                        ResourceLoader.lanPdat, ResourceLoader.lanFdat);
                            }
                            break;
                        }
                        case 2: { // 关门
                            // 绘制门框架
                            drawAt(g, screenX, screenY - 4,
                                    ResourceLoader.spDoorMdat[0][effectStep],
                                    ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                            drawStatic(g, 2, ResourceLoader.lanImage,
                                    ResourceLoader.lanPdat, ResourceLoader.lanFdat);
                            break;
                        }
                    }
                    break;
                case 11: // 按帧表逐帧绘制特效
                    // mode11Body has 14 entries and mode11Effect 13, so index 13 draws only the
                    // first part. The inner test keeps the table read in range.
                    if (effectStep < mode11Body.length) {
                        drawStatic(g, mode11Body[effectStep], ResourceLoader.lanImage,
                                ResourceLoader.lanPdat, ResourceLoader.lanFdat);
                        if (effectStep < mode11Effect.length) {
                            drawAt(g, screenX, screenY, mode11Effect[effectStep],
                                    ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                        }
                    }
                    break;
                case 12:
                    // onUpdate has no case for mode 12, so the body is drawn with its current
                    // action but onUpdate does not animate it.
                    drawBody(g);
                    break;
                default:
                    break;
            }
        }
    }

    // 释放资源
    public final void onRelease() {
        // Releases the set that the constructor loaded for this type. The grouping must stay in
        // step with the load switch and drawBody.
        switch (getSpriteType()) {
            case 2100:
            case 2301:
            case 2315:
            case 2500:
            case 2505:
            case 2507:
            case 2508:
            case 2517:
            case 2551:
            case 2556:
                ResourceLoader.unloadNpcRenNan();
                break;
            case 2101:
            case 2303:
            case 2501:
            case 2504:
            case 2511:
            case 2512:
            case 2522:
            case 2523:
            case 2552:
            case 2557:
                ResourceLoader.unloadNpcRenNv();
                break;
            case 2102:
            case 2502:
            case 2506:
            case 2521:
            case 2550:
            case 2554:
                ResourceLoader.unloadNpcRenLao();
                break;
            case 2103:
            case 2514:
            case 2519:
            case 2555:
                ResourceLoader.unloadNpcXianNan();
                break;
            case 2104:
            case 2503:
            case 2509:
            case 2513:
            case 2515:
            case 2518:
                ResourceLoader.unloadNpcXianNv();
                break;
            case 2105:
            case 2510:
            case 2516:
            case 2520:
                ResourceLoader.unloadNpcXianLao();
                break;
            case 2200: // 旅店老板
            case 2201:
            case 2202:
            case 2203:
            case 2204:
                ResourceLoader.unloadShop();
                break;
            case 2210: // 赌场老板
                ResourceLoader.unloadDuBo();
                break;
            case 2300:
                ResourceLoader.unloadNpcYu();
                break;
            case 2302:
            case 2553:
                ResourceLoader.unloadQiangDao();
                break;
            case 2304:
            case 2306:
                ResourceLoader.unloadNpcXsb();
                break;
            case 2305:
                ResourceLoader.unloadNpcXhm();
                break;
            case 2308:
            case 2309:
                ResourceLoader.unloadYiMoZhanShi();
                break;
            case 2310:
                ResourceLoader.unloadNpcYanDi();
                break;
            case 2314:
                ResourceLoader.unloadNpcEShi();
                break;
        }
    }
}
