/*
 * Keeps one character's state on an isometric map: its tile and screen position, animation pose
 * and frame, combat numbers, a skill table read from resources, and two-slot buff and debuff
 * lists. Movement goes through moveTo, which steps toward a screen point, tests the tiles around
 * the next position and, when blocked, slides through pickPathTile using offsetTable; callers then
 * use advanceWalk or syncTileFromScreen to carry the new screen position into tileX, tileY and
 * GameMap's per-tile counts. The draw methods clip to the full screen, subtract the GameMap camera
 * except for pixel-space drawing, and hand one frame to SoundManager.drawSpriteList, mirrored by
 * facing. The skill methods index skillTable and skillText, so loadSkills must run before
 * refreshSkillText, findSkillRow, levelUpSkill or fillLearnedSkillCosts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapSprite {

	/**
	 * Height above the foot point, in pixels; drawWithOverlay puts the status bar at pixelY -
	 * spriteHeight - 5, so with the default 30 the bar sits 35 pixels above pixelY.
	 */
	public int spriteHeight;

	/**
	 * Tile column; setTilePos, setTileAndRefresh and syncTileFromScreen keep it in step with
	 * screenX and screenY and with GameMap's tile counts.
	 */
	public int tileX;

	public int tileY;

	/**
	 * Map-space screen position of the foot point, before the camera is subtracted; a tile (ix,
	 * iy) has its centre at (10 * (ix - iy), 5 * (ix + iy) + 5).
	 */
	public int screenX;

	public int screenY;

	public int prevScreenX;

	public int prevScreenY;
	
	public boolean visible;

	/**
	 * Index into seq[animId] for the current action; the animated draw methods wrap it to 0 when
	 * it runs past the sequence, so advanceFrame can count up without bound.
	 */
	private int frameIndex;

	/**
	 * Current pose id, normally one of the pose fields below; setAction keeps frameIndex only
	 * while this value stays the same.
	 */
	private byte action;

	private byte mode;

	/**
	 * Pose ids picked by advanceWalk and chooseIdlePose from facing; one side pose serves facings
	 * 1 and 3, and the draw methods mirror it for facing 1.
	 */
	public byte standPoseDown;

	public byte standPoseSide;

	public byte standPoseUp;

	public byte walkPoseDown;

	public byte walkPoseSide;

	public byte walkPoseUp;

	public byte readyPoseDown;

	public byte readyPoseSide;

	public byte readyPoseUp;

	public byte attackPoseDown;

	public byte attackPoseSide;

	public byte attackPoseUp;

	public byte castPoseDown;

	public byte castPoseSide;

	public byte castPoseUp;

	public byte fallenPoseDown;

	public byte fallenPoseSide;

	public byte fallenPoseUp;

	public byte hurtPoseDown;

	public byte hurtPoseSide;

	public byte hurtPoseUp;

	public byte weakPose;

	public byte dashPose;

	public byte retreatPose;

	/**
	 * Direction as moveTo sets it: 0 when moving up (negative y), 1 right, 2 down, 3 left.
	 * getFrontPoint, pickPathTile and the pose choosers switch on these four values only.
	 */
	public byte facing;

	/**
	 * Compared with GameState.trackedRoleId, together with spriteType, to decide whether
	 * drawAnimated draws the selection mark.
	 */
	private int roleId;

	public boolean defeated;

	private byte skillState;

	public boolean acting;

	public EventQueue stepQueue;

	public MapSprite leader;

	/**
	 * Ranges of this value change behaviour: 2100 to 2199 move at 2 pixels per moveTo call, 2200
	 * to 2299 get a type mark and 2500 to 2599 a special mark in drawAnimated.
	 */
	public short spriteType;

	public int walkTargetX;

	public int walkTargetY;

	public byte walkTargetFacing;

	public byte partySlot;

	public String label;

	public short companionTypeA;

	public short companionTypeB;

	public short companionTypeC;

	/**
	 * Row of offsetTable used for slide steps in moveTo and pickPathTile; it must stay in 0 to 2.
	 */
	public byte offsetRow;

	/**
	 * There is one row per offsetRow, so offsetRow must be 0 to 2. Columns 0 and 1 are the
	 * horizontal and vertical look-ahead used by getFrontPoint, which reads only row 0. Columns 2
	 * and 3 are the x and y of a diagonal slide step and stay at 2:1 to follow the 20 by 10 tile
	 * edges.
	 */
	public static int offsetTable[][] = { { 6, 5, 6, 3 },
			{ 2, 2, 2, 1 }, { 4, 3, 4, 2 } };

	/**
	 * Direct screen coordinates used only by drawWithOverlay, which draws here without subtracting
	 * the camera, unlike screenX and screenY.
	 */
	public int pixelX;

	public int pixelY;

	/**
	 * When set, drawWithOverlay draws the pointer 12 pixels left of and 8 pixels above (pixelX,
	 * pixelY).
	 */
	private boolean selected;

	private boolean showBar;

	/**
	 * setMaxHp and setMaxMp do not re-clamp hp and mp, so lowering a maximum leaves the current
	 * value above it until the next setHp, addHp, setMp or addMp.
	 */
	public int maxHp;

	public int maxMp;

	public int hp;

	public int mp;

	public short level;

	/**
	 * The stat setters take short while the fields are int, so each stored value fits in -32768 to
	 * 32767.
	 */
	public int weaponPower;

	public int attackPower;

	public int defensePower;

	public int hitRating;

	public int dodgeRating;

	public int agility;

	public int critChance;

	/**
	 * The three resistances start at 10 in the constructor, the other stats at 0.
	 */
	public int resistance1;

	public int resistance2;

	public int resistance3;

	public short hitEffectFrame;

	/**
	 * MP regained per battle regen tick, in hundredths; the battle adds it up per party member.
	 */
	public int mpRegen;

	/**
	 * Fixed-point scratch values for moveTo: the direction to the target, then the unit vector,
	 * then the per-call step; each call overwrites them.
	 */
	private int stepDx;

	private int stepDy;

	private int stepLen;

	/**
	 * moveTo with snapNext jumps to waypoints[0] when the sprite already stands on its target.
	 */
	public int[][] waypoints;

	/**
	 * True while moveTo is sliding around an obstacle; while it stays true, later blocked calls
	 * reuse slideFacing, slideDx and slideDy instead of picking a new direction.
	 */
	private boolean blocked;

	/**
	 * Facing and pixel offsets of the current slide; moveTo sets them from offsetTable columns 2
	 * and 3, so one of slideDx and slideDy is always 0.
	 */
	private byte slideFacing;

	private int slideDx;

	private int slideDy;

	/**
	 * One row per skill as read by loadSkills. Column 0 is the type that findSkillRow and
	 * levelUpSkill match, 1 and 2 are values written into the text, 3 is the step per tier, 4 the
	 * tier limit, 5 and 6 the base and per-tier MP cost, 9 a progress count whose tenths give the
	 * tier, and 10 equal to 1 marks a row for fillLearnedSkillCosts.
	 */
	public short[][] skillTable;

	/**
	 * Row count of skillTable, and the loop bound of refreshSkillText, findSkillRow and the text
	 * loop in loadSkills.
	 */
	public short skillCount;

	private short skillCols;

	/**
	 * Two strings per skill row; the second holds the "a" and "b" placeholders and the numbers
	 * that refreshSkillText and levelUpSkill write over them.
	 */
	public String[][] skillText;

	/**
	 * Filled by fillLearnedSkillCosts in skillTable order; with 9 entries it can hold at most 9
	 * rows whose column 10 is 1.
	 */
	public int[] learnedSkillCosts;

	/**
	 * Two slots each; id 0 marks an empty slot, and the turns array at the same index holds the
	 * remaining count.
	 */
	public short buffIds[];

	public short buffTurns[];

	public short debuffIds[];

	public short debuffTurns[];

	/**
	 * Buff and debuff slots start empty, with id 0 and turns -1. companionTypeA to companionTypeC start at -1.
	 * learnedSkillCosts holds 9 entries and waypoints holds 5 points.
	 */
	public MapSprite() {
		spriteHeight = 30;
		prevScreenY = 0;
		// Facing 2 is down, so a new sprite faces down and chooseIdlePose picks a down pose.
		facing = 2;
		defeated = false;
		// standPoseDown is not assigned here and so keeps the default 0, the pose chooseIdlePose
		// uses out of battle for facing 2.
		standPoseSide = 1;
		standPoseUp = 2;
		walkPoseDown = 3;
		walkPoseSide = 4;
		walkPoseUp = 5;
		readyPoseDown = 6;
		readyPoseSide = 7;
		readyPoseUp = 8;
		attackPoseDown = 9;
		attackPoseSide = 10;
		attackPoseUp = 11;
		castPoseDown = 13;
		castPoseSide = 14;
		castPoseUp = 15;
		fallenPoseDown = 16;
		fallenPoseSide = 17;
		fallenPoseUp = 18;
		hurtPoseDown = 19;
		hurtPoseSide = 20;
		hurtPoseUp = 21;
		weakPose = 22;
		dashPose = 23;
		retreatPose = 24;
		stepQueue = null;
		companionTypeA = -1;
		companionTypeB = -1;
		companionTypeC = -1;
		pixelX = 0;
		pixelY = 0;
		maxHp = 0;
		maxMp = 0;
		hp = 0;
		mp = 0;
		level = 0;
		weaponPower = 0;
		attackPower = 0;
		defensePower = 0;
		hitRating = 0;
		dodgeRating = 0;
		agility = 0;
		critChance = 0;
		resistance1 = 10;
		resistance2 = 10;
		resistance3 = 10;
		// learnedSkillCosts and the waypoint array are made once here; later methods write into
		// them and never reallocate them.
		waypoints = new int[5][2];
		slideDx = 0;
		slideDy = 0;
		skillTable = null;
		skillCount = 0;
		learnedSkillCosts = new int[9];
		buffIds = new short[] { 0, 0 };
		buffTurns = new short[] { -1, -1 };
		debuffIds = new short[] { 0, 0 };
		debuffTurns = new short[] { -1, -1 };
	}

	public final void setVisible(boolean flag) {
		visible = flag;
	}

	/**
	 * Places the sprite on the centre of tile (ix, iy): ix = 3, iy = 1 gives screenX 20 and
	 * screenY 25. It increments the count of the new tile without decrementing the old one, unlike
	 * setTileAndRefresh.
	 */
	public final void setTilePos(int ix, int iy) {
		screenX = 20 * (ix - iy) / 2;
		screenY = 10 * (ix + iy) / 2 + 5;
		tileX = ix;
		tileY = iy;
		GameMap.getInstance().increaseTileCount(ix, iy);
	}

	/**
	 * Recomputes the tile from screenX and screenY with GameMap.computeTileX and computeTileY,
	 * which take y first. The counts move only when the tile changes, so repeated calls on one
	 * tile leave them unchanged.
	 */
	public final void syncTileFromScreen() {
		int oldTileX = tileX;
		int oldTileY = tileY;
		tileX = GameMap.computeTileX(screenY, screenX);
		tileY = GameMap.computeTileY(screenY, screenX);
		if (oldTileX != tileX || oldTileY != tileY) {
			GameMap.getInstance().decreaseTileCount(oldTileX, oldTileY);
			GameMap.getInstance().increaseTileCount(tileX, tileY);
		}
	}

	/**
	 * Same centre formula as setTilePos, but it also moves the tile count from the old tile to the
	 * new one when they differ.
	 */
	public final void setTileAndRefresh(int ix, int iy) {
		int oldTileX = tileX;
		int oldTileY = tileY;
		tileX = ix;
		tileY = iy;
		screenX = 20 * (tileX - tileY) / 2;
		screenY = 10 * (tileX + tileY) / 2 + 5;
		if (oldTileX != tileX || oldTileY != tileY) {
			GameMap.getInstance().decreaseTileCount(oldTileX, oldTileY);
			GameMap.getInstance().increaseTileCount(tileX, tileY);
		}
	}

	/**
	 * Stores any byte with no range check and always returns true.
	 */
	public final boolean setFacing(byte b) {
		facing = b;
		return true;
	}

	public final int getScreenX() {
		return screenX;
	}

	public final int getScreenY() {
		return screenY;
	}

	public final int getTileY() {
		return tileY;
	}

	public final int getTileX() {
		return tileX;
	}

	public final void setRoleId(int id) {
		roleId = id;
	}

	public final int getRoleId() {
		return roleId;
	}

	public final void setMode(int md) {
		mode = (byte) md;
	}

	public final byte getMode() {
		return mode;
	}

	public final void resetFrame() {
		frameIndex = 0;
	}

	public final int getFrame() {
		return frameIndex;
	}

	public final void advanceFrame() {
		frameIndex++;
	}

	/**
	 * Resetting the frame only on a change lets a caller set the same pose every tick and keep the
	 * animation running.
	 */
	public final void setAction(int act) {
		if (action != act)
			frameIndex = 0;
		action = (byte) act;
	}

	public final byte getAction() {
		return action;
	}

	public final void setSkillState(byte st) {
		skillState = st;
	}

	public final int getSkillState() {
		return skillState;
	}

	public final void setSpriteType(short kind) {
		spriteType = kind;
	}

	public final int getSpriteType() {
		return spriteType;
	}

	public final void setPixelPos(int px, int py) {
		pixelX = px;
		pixelY = py;
	}

	public final void setShowBar(boolean flag) {
		showBar = flag;
	}

	public final void setSelected(boolean flag) {
		selected = flag;
	}

	/**
	 * Adds and clamps into 0..maxHp: hp 90, maxHp 100, amount 25 gives 100; amount -200 gives 0.
	 */
	public final void addHp(int amount) {
		hp += amount;
		if (hp > maxHp)
			hp = maxHp;
		if (hp < 0)
			hp = 0;
	}

	/**
	 * Same clamping as addHp, into 0..maxMp.
	 */
	public final void addMp(int amount) {
		mp += amount;
		if (mp > maxMp)
			mp = maxMp;
		if (mp < 0)
			mp = 0;
	}

	public final void setLevel(short value) {
		level = value;
	}

	public final short getLevel() {
		return level;
	}

	public final void setMaxHp(int value) {
		maxHp = value;
	}

	public final int getMaxHp() {
		return maxHp;
	}

	public final void setMaxMp(int value) {
		maxMp = value;
	}

	public final int getMaxMp() {
		return maxMp;
	}

	/**
	 * Stores and clamps into 0..maxHp, so setHp(150) with maxHp 100 stores 100.
	 */
	public final void setHp(int value) {
		hp = value;
		if (hp > maxHp)
			hp = maxHp;
		if (hp < 0)
			hp = 0;
	}

	public final int getHp() {
		return hp;
	}

	public final void setMp(int value) {
		mp = value;
		if (mp > maxMp)
			mp = maxMp;
		if (mp < 0)
			mp = 0;
	}

	public final int getMp() {
		return mp;
	}

	public final void setWeaponPower(short value) {
		weaponPower = value;
	}

	public final int getWeaponPower() {
		return weaponPower;
	}

	public final void setAttackPower(short value) {
		attackPower = value;
	}

	public final int getAttackPower() {
		return attackPower;
	}

	public final void setDefensePower(short value) {
		defensePower = value;
	}

	public final int getDefensePower() {
		return defensePower;
	}

	public final void setHitRating(short value) {
		hitRating = value;
	}

	public final int getHitRating() {
		return hitRating;
	}

	public final void setDodgeRating(short value) {
		dodgeRating = value;
	}

	public final int getDodgeRating() {
		return dodgeRating;
	}

	public final void setAgility(short value) {
		agility = value;
	}

	public final int getAgility() {
		return agility;
	}

	public final void setCritChance(short value) {
		critChance = value;
	}

	public final int getCritChance() {
		return critChance;
	}

	/**
	 * An animId outside seq returns before anything is drawn, and a frameIndex past the sequence
	 * restarts at 0. The pointer and status bar are drawn first, so the sprite is painted over
	 * them.
	 */
	public final void drawWithOverlay(Graphics g, int animId,
			Image img, short clips[],
			short frames[][], short seq[][]) {
		if (animId < 0 || animId >= seq.length) {
			return;
		}
		if (frameIndex >= seq[animId].length || frameIndex < 0) {
			frameIndex = 0;
		}
		// Resets the clip to the whole screen, since the clip a caller left on g could otherwise
		// cut the sprite off.
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		if (selected) {
			Cursor.drawPointer(g, pixelX - 12, pixelY - 8);
		}
		if (showBar) {
			GameState.instance.hud.drawStatusBar(g, this, pixelX, pixelY - spriteHeight - 5);
		}
		SoundManager
				.drawSpriteList(
						img,
						g,
						frames[seq[animId][frameIndex]],
						clips, pixelX, pixelY, 0,
						facing == 1);
		return;
	}

	
    /**
     * Draws the current frame at screenX, screenY minus the GameMap camera. The range checks match
     * drawWithOverlay, and the marks are drawn before the sprite so it covers them.
     */
    public final void drawAnimated(Graphics g, int animId, Image img, short clips[], short frames[][], short seq[][])
    {
        if(animId < 0 || animId >= seq.length)
            return;
        if(frameIndex >= seq[animId].length || frameIndex < 0)
            frameIndex = 0;
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        int ex = screenX;
        int ey = screenY;
        if(GameState.trackedRoleId == roleId && GameState.trackedSpriteType == spriteType)
            Cursor.drawSelectionMark(g, ex, ey);
        if(spriteType >= 2500 && spriteType <= 2599)
            Cursor.drawSpecialMark(g, ex, ey);
        if(spriteType >= 2200 && spriteType <= 2299)
            Cursor.drawTypeMark(g, ex, ey, spriteType);
        // seq maps the frame index to an entry of frames, and facing 1 draws mirrored.
        SoundManager.drawSpriteList(img, g, frames[seq[animId][frameIndex]], clips, ex - GameMap.getInstance().cameraX, ey - GameMap.getInstance().cameraY, 0, facing == 1);
    }

    /**
     * Draws a fixed frame picked by the caller instead of frameIndex; -1 or null frames draws
     * nothing, and an index past the end falls back to frame 0.
     */
    public final void drawStatic(Graphics g, int frameIdx, Image img, short clips[], short frames[][])
    {
        if(frameIdx == -1 || frames == null)
            return;
        if(frameIdx >= frames.length)
            frameIdx = 0;
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        short frame[] = frames[frameIdx];
        int ex = screenX;
        int ey = screenY;
        SoundManager.drawSpriteList(img, g, frame, clips, ex - GameMap.getInstance().cameraX, ey - GameMap.getInstance().cameraY, 0, facing == 1);
    }

    /**
     * Unlike the other draw methods it mirrors for facing 0 as well as 1, so up and right share
     * one mirrored image while down and left draw unmirrored.
     */
    public final void drawDirectional(Graphics g, int animId, Image img, short clips[], short frames[][], short seq[][])
    {
        if(animId < 0 || animId >= seq.length)
            return;
        if(frameIndex >= seq[animId].length || frameIndex < 0)
            frameIndex = 0;
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        if(facing == 1 || facing == 0)
        {
            int ex = screenX;
            int ey = screenY;
            SoundManager.drawSpriteList(img, g, frames[seq[animId][frameIndex]], clips, ex - GameMap.getInstance().cameraX, ey - GameMap.getInstance().cameraY, 0, true);
        } else
        {
            int ex = screenX;
            int ey = screenY;
            SoundManager.drawSpriteList(img, g, frames[seq[animId][frameIndex]], clips, ex - GameMap.getInstance().cameraX, ey - GameMap.getInstance().cameraY, 0, false);
        }
    }

    /**
     * Like drawStatic, but at a caller-given map position instead of screenX and screenY; the
     * camera is still subtracted.
     */
    public final void drawAt(Graphics g, int px, int py, int frameIdx, Image img, short clips[], short frames[][])
    {
        if(frameIdx == -1 || frames == null)
            return;
        if(frameIdx >= frames.length)
            frameIdx = 0;
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        short frame[] = frames[frameIdx];
        SoundManager.drawSpriteList(img, g, frame, clips, px - GameMap.getInstance().cameraX, py - GameMap.getInstance().cameraY, 0, facing == 1);
    }

	/**
	 * Does nothing in this class; it is the only non-final draw hook, so subclasses can override
	 * it.
	 */
	public void paint(Graphics g) {
	}

	/**
	 * Empty per-update hook that subclasses can override.
	 */
	public void onUpdate() {
	}

	/**
	 * Probes one step ahead with row 0 of offsetTable whatever offsetRow is: 6 pixels sideways or
	 * 5 vertically. At (100, 50) with facing 1 the probe is (106, 50); pickPathTile may return a
	 * diagonal slide instead, or the start point when it cannot move. A facing outside 0 to 3
	 * returns (0, 0).
	 */
	public final int[] getFrontPoint() {
		int frontPoint[] = new int[2];
		switch (facing) {
			case 0:
				frontPoint = pickPathTile(screenX,
						screenY, 0,
						-offsetTable[0][1]);
				break;
			case 1:
				frontPoint = pickPathTile(screenX,
						screenY,
						offsetTable[0][0], 0);
				break;
			case 2:
				frontPoint = pickPathTile(screenX,
						screenY, 0,
						offsetTable[0][1]);
				break;
			case 3:
				frontPoint = pickPathTile(screenX,
						screenY,
						-offsetTable[0][0], 0);
				break;
		}
		return frontPoint;
	}

	// Picks the next screen point when stepping by (dx, dy); if the way ahead is
	// blocked, slides diagonally along the obstacle instead.
	private int[] pickPathTile(int x, int y, int dx, int dy) {
		// The result starts as the current point, so when no case below moves it the caller gets
		// (x, y) back, which moveTo reads as no progress.
		int result[] = new int[2];
		result[0] = x;
		result[1] = y;
		// (cx, cy) is the tile of the stepped point; the case blocks compare it with the probe
		// tile (zx, zy) to pick a slide.
		int tx = x + dx;
		int ty = y + dy;
		int cx = GameMap.computeTileX(ty, tx);
		int cy = GameMap.computeTileY(ty, tx);
		int px = 0;
		int py = 0;
		int zx = 0;
		int zy = 0;
		boolean here;
		boolean sideA;
		boolean sideB;
		boolean farA;
		boolean farB;
		int tag = -1;
		// Each facing probes half a tile further in its own direction (5 pixels vertically, 10
		// horizontally, half of a 20 by 10 tile) and checks that tile and two of its neighbours.
		// The full step is taken only when all three are walkable; otherwise tag chooses a
		// diagonal slide for the block after the switch.
		switch (facing) {
			case 0:
				px = tx;
				py = ty - 5;
				zx = GameMap.computeTileX(py, px);
				zy = GameMap.computeTileY(py, px);
				here = GameMap.getInstance().isWalkable(zx, zy);
				sideA = GameMap.getInstance().isWalkable(zx, zy + 1);
				sideB = GameMap.getInstance().isWalkable(zx + 1, zy);
				if (sideA && sideB) {
					if (here) {
						result[0] = x + dx;
						result[1] = y + dy;
						break;
					}
					// If the stepped tile sits next to the probe tile along one axis, the slide
					// follows the direction that axis gives.
					if (Math.abs(cx - zx) == 1 && cy == zy) {
						tag = 0;
						break;
					}
					if (cx == zx && Math.abs(cy - zy) == 1) {
						tag = 2;
						break;
					}
					// Next come the tiles two away: the open one wins, then map edges force the
					// side still inside the map.
					farA = GameMap.getInstance().isWalkable(zx, zy + 2);
					farB = GameMap.getInstance().isWalkable(zx + 2, zy);
					if (farA && !farB) {
						tag = 0;
						break;
					}
					if (!farA && farB) {
						tag = 2;
						break;
					}
					if (zy + 2 >= GameMap.mapHeight) {
						tag = 0;
						break;
					}
					if (zx + 2 >= GameMap.mapWidth) {
						tag = 2;
						break;
					}
					// The last tie-break is which half of the probe tile the point falls in: 10 *
					// (zx - zy) is the tile centre's x, so a probe point right of the centre picks
					// tag 0.
					if (px > 10 * (zx - zy)) {
						tag = 0;
						break;
					}
					tag = 2;
					break;
				}
				// When only one neighbour is walkable the slide heads toward it. When neither is,
				// tag stays -1 and the point does not move.
				if (sideA) {
					tag = 2;
					break;
				}
				if (sideB)
					tag = 0;
				break;
			case 1:
				px = tx + 10;
				py = ty;
				zx = GameMap.computeTileX(py, px);
				zy = GameMap.computeTileY(py, px);
				here = GameMap.getInstance().isWalkable(zx, zy);
				sideA = GameMap.getInstance().isWalkable(zx - 1, zy);
				sideB = GameMap.getInstance().isWalkable(zx, zy + 1);
				if (sideA && sideB) {
					if (here) {
						result[0] = x + dx;
						result[1] = y + dy;
						break;
					}
					if (Math.abs(cx - zx) == 1 && cy == zy) {
						tag = 0;
						break;
					}
					if (cx == zx && Math.abs(cy - zy) == 1) {
						tag = 1;
						break;
					}
					farA = GameMap.getInstance().isWalkable(zx - 2, zy);
					farB = GameMap.getInstance().isWalkable(zx, zy + 2);
					if (farA && !farB) {
						tag = 1;
						break;
					}
					if (!farA && farB) {
						tag = 0;
						break;
					}
					if (zy + 2 >= GameMap.mapHeight) {
						tag = 0;
						break;
					}
					if (zx - 2 < 0) {
						tag = 1;
						break;
					}
					// 5 * (zx + zy) + 5 is the tile centre's y, so this tie-break asks whether the
					// probe point lies below the centre.
					if (py > 5 * (zx + zy) + 5) {
						tag = 1;
						break;
					}
					tag = 0;
					break;
				}
				if (sideA) {
					tag = 0;
					break;
				}
				if (sideB)
					tag = 1;
				break;
			case 2:
				px = tx;
				py = ty + 5;
				zx = GameMap.computeTileX(py, px);
				zy = GameMap.computeTileY(py, px);
				here = GameMap.getInstance().isWalkable(zx, zy);
				sideA = GameMap.getInstance().isWalkable(zx - 1, zy);
				sideB = GameMap.getInstance().isWalkable(zx, zy - 1);
				if (sideA && sideB) {
					if (here) {
						result[0] = x + dx;
						result[1] = y + dy;
						break;
					}
					if (Math.abs(cx - zx) == 1 && cy == zy) {
						tag = 3;
						break;
					}
					if (cx == zx && Math.abs(cy - zy) == 1) {
						tag = 1;
						break;
					}
					farA = GameMap.getInstance().isWalkable(zx - 2, zy);
					farB = GameMap.getInstance().isWalkable(zx, zy - 2);
					if (farA && !farB) {
						tag = 1;
						break;
					}
					if (!farA && farB) {
						tag = 3;
						break;
					}
					if (zy - 2 < 0) {
						tag = 3;
						break;
					}
					if (zx - 2 < 0) {
						tag = 1;
						break;
					}
					if (px > 10 * (zx - zy)) {
						tag = 1;
						break;
					}
					tag = 3;
					break;
				}
				if (sideA) {
					tag = 3;
					break;
				}
				if (sideB)
					tag = 1;
				break;
			case 3:
				px = tx - 10;
				py = ty;
				zx = GameMap.computeTileX(py, px);
				zy = GameMap.computeTileY(py, px);
				here = GameMap.getInstance().isWalkable(zx, zy);
				sideA = GameMap.getInstance().isWalkable(zx, zy - 1);
				sideB = GameMap.getInstance().isWalkable(zx + 1, zy);
				if (sideA && sideB) {
					if (here) {
						result[0] = x + dx;
						result[1] = y + dy;
						break;
					}
					if (Math.abs(cx - zx) == 1 && cy == zy) {
						tag = 3;
						break;
					}
					if (cx == zx && Math.abs(cy - zy) == 1) {
						tag = 2;
						break;
					}
					farA = GameMap.getInstance().isWalkable(zx, zy - 2);
					farB = GameMap.getInstance().isWalkable(zx + 2, zy);
					if (farA && !farB) {
						tag = 3;
						break;
					}
					if (!farA && farB) {
						tag = 2;
						break;
					}
					if (zy - 2 < 0) {
						tag = 3;
						break;
					}
					if (zx + 2 >= GameMap.mapWidth) {
						tag = 2;
						break;
					}
					if (py > 5 * (zx + zy) + 5) {
						tag = 3;
						break;
					}
					tag = 2;
					break;
				}
				if (sideA) {
					tag = 2;
					break;
				}
				if (sideB)
					tag = 3;
				break;
		}
		// A slide steps by columns 2 and 3 of the offsetTable row for offsetRow. Tag 0 is (+x,
		// -y), 1 is (+x, +y), 2 is (-x, -y) and 3 is (-x, +y). Row 0 gives 6 by 3, the 2:1 slope
		// of a tile edge.
		switch (tag) {
			case 0:
				result[0] = x
						+ offsetTable[offsetRow][2];
				result[1] = y
						- offsetTable[offsetRow][3];
				break;
			case 1:
				result[0] = x
						+ offsetTable[offsetRow][2];
				result[1] = y
						+ offsetTable[offsetRow][3];
				break;
			case 2:
				result[0] = x
						- offsetTable[offsetRow][2];
				result[1] = y
						- offsetTable[offsetRow][3];
				break;
			case 3:
				result[0] = x
						- offsetTable[offsetRow][2];
				result[1] = y
						+ offsetTable[offsetRow][3];
				break;
		}
		// A facing outside 0 to 3 also leaves tag at -1, so the point is returned unchanged.
		return result;
	}

	
    /**
     * Moves one step of 2 or 4 pixels from (screenX, screenY) toward screen point (tx, ty) and
     * slides along blocked tiles. It returns true once the target is reached. The slide direction
     * is kept in slideFacing, slideDx and slideDy between calls and is reused until a free step clears
     * blocked.
     */
    public final boolean moveTo(int tx, int ty, boolean unusedFlag, boolean snapNext)
    {
        // Standing on the target ends the move unless snapNext is set; then the sprite jumps to
        // waypoints[0] and keeps going from there toward (tx, ty).
        if(screenX == tx && screenY == ty)
            if(!snapNext)
            {
                return true;
            } else
            {
                screenX = waypoints[0][0];
                screenY = waypoints[0][1];
            }
        // Builds the step in fixed point: the difference to the target divided by its length gives
        // a unit vector, which is then scaled by the speed.
        int destXFixed = FixedMath.toFixed(tx);
        int destYFixed = FixedMath.toFixed(ty);
        int curXFixed = FixedMath.toFixed(screenX);
        int curYFixed = FixedMath.toFixed(screenY);
        stepDx = FixedMath.subtract(destXFixed, curXFixed);
        stepDy = FixedMath.subtract(destYFixed, curYFixed);
        // Example: from (0, 0) to (30, 40) the length is 50 and the unit vector (0.6, 0.8); at
        // speed 4 it becomes (2.4, 3.2) before roundToInt.
        stepLen = FixedMath.sqrt(Math.abs(Math.abs(FixedMath.multiply(stepDx, stepDx)) + Math.abs(FixedMath.multiply(stepDy, stepDy))));
        stepDx = FixedMath.divide(stepDx, stepLen);
        stepDy = FixedMath.divide(stepDy, stepLen);
        // Speed in pixels per call is 2 when StoryScript is in state 0 or the type is 2100 to 2199,
        // and 4 otherwise.
        if(StoryScript.getInstance().getState() == 0)
        {
            stepDx = FixedMath.multiply(stepDx, FixedMath.divide(FixedMath.toFixed(2), FixedMath.toFixed(1)));
            stepDy = FixedMath.multiply(stepDy, FixedMath.divide(FixedMath.toFixed(2), FixedMath.toFixed(1)));
        } else
        if(spriteType >= 2100 && spriteType < 2200)
        {
            stepDx = FixedMath.multiply(stepDx, FixedMath.divide(FixedMath.toFixed(2), FixedMath.toFixed(1)));
            stepDy = FixedMath.multiply(stepDy, FixedMath.divide(FixedMath.toFixed(2), FixedMath.toFixed(1)));
        } else
        {
            stepDx = FixedMath.multiply(stepDx, FixedMath.divide(FixedMath.toFixed(4), FixedMath.toFixed(1)));
            stepDy = FixedMath.multiply(stepDy, FixedMath.divide(FixedMath.toFixed(4), FixedMath.toFixed(1)));
        }
        // result begins at the current position, so a step that is refused leaves the sprite where
        // it is.
        int curX = screenX;
        int curY = screenY;
        int deltaX = FixedMath.roundToInt(stepDx);
        int deltaY = FixedMath.roundToInt(stepDy);
        int copyDestX = tx;
        int copyDestY = ty;
        int result[] = new int[2];
        result[0] = curX;
        result[1] = curY;
        {
            // A step that rounds to (0, 0) does not move and clears any slide state.
            if(deltaX == 0 && deltaY == 0)
            {
                blocked = false;
            } else
            {
                int nextX = curX + deltaX;
                int nextY = curY + deltaY;
                int curTileX = GameMap.computeTileX(nextY, nextX);
                int curTileY = GameMap.computeTileY(nextY, nextX);
                int destTileX = GameMap.computeTileX(copyDestY, copyDestX);
                int destTileY = GameMap.computeTileY(copyDestY, copyDestX);
                // Four probes around the next position, half a tile up, right, down and left; the
                // straight step is taken only when all four tiles are walkable, so the whole
                // footprint stays on walkable ground.
                int testPts[] = new int[8];
                testPts[0] = nextX;
                testPts[1] = nextY - 5;
                testPts[2] = nextX + 10;
                testPts[3] = nextY;
                testPts[4] = nextX;
                testPts[5] = nextY + 5;
                testPts[6] = nextX - 10;
                testPts[7] = nextY;
                int testTiles[] = new int[8];
                testTiles[0] = GameMap.computeTileX(testPts[1], testPts[0]);
                testTiles[1] = GameMap.computeTileY(testPts[1], testPts[0]);
                testTiles[2] = GameMap.computeTileX(testPts[3], testPts[2]);
                testTiles[3] = GameMap.computeTileY(testPts[3], testPts[2]);
                testTiles[4] = GameMap.computeTileX(testPts[5], testPts[4]);
                testTiles[5] = GameMap.computeTileY(testPts[5], testPts[4]);
                testTiles[6] = GameMap.computeTileX(testPts[7], testPts[6]);
                testTiles[7] = GameMap.computeTileY(testPts[7], testPts[6]);
                boolean up = GameMap.getInstance().isWalkable(testTiles[0], testTiles[1]);
                boolean bottom = GameMap.getInstance().isWalkable(testTiles[4], testTiles[5]);
                boolean left = GameMap.getInstance().isWalkable(testTiles[6], testTiles[7]);
                boolean right = GameMap.getInstance().isWalkable(testTiles[2], testTiles[3]);
                if(up && bottom && left && right)
                {
                    result[0] = nextX;
                    result[1] = nextY;
                    blocked = false;
                    // Facing follows the larger step component, and a tie goes to the horizontal
                    // one: (-2, -3) faces up (0), while (3, -3) faces right (1).
                    if(deltaX == 0 && deltaY != 0 || Math.abs(deltaX) < Math.abs(deltaY))
                    {
                        if(deltaY < 0)
                            facing = 0;
                        else
                            facing = 2;
                    } else
                    if(deltaX != 0 && deltaY == 0 || Math.abs(deltaX) >= Math.abs(deltaY))
                    {
                        if(deltaX < 0)
                            facing = 3;
                        else
                            facing = 1;
                    }
                } else
                {
                    // The slide direction is chosen only on the first blocked call, and later
                    // blocked calls reuse slideFacing and the offsets. Straight moves slide along
                    // their own axis. Diagonal moves compare the destination tile with the tile of
                    // the next position to pick the axis. Tags are 1 up, 2 down, 3 left and 4
                    // right.
                    if(!blocked)
                    {
                        // Example: deltaX 2, deltaY -3 with the destination tile's x below that of
                        // the next position gives tag 1, a slide straight up.
                        int tag = 0;
                        blocked = true;
                        if(deltaX == 0 && deltaY != 0)
                        {
                            if(deltaY < 0)
                                tag = 1;
                            else
                                tag = 2;
                        } else
                        if(deltaX != 0 && deltaY == 0)
                        {
                            if(deltaX < 0)
                                tag = 3;
                            else
                                tag = 4;
                        } else
                        if(deltaX > 0 && deltaY < 0)
                        {
                            if(destTileX < curTileX)
                                tag = 1;
                            else
                                tag = 4;
                        } else
                        if(deltaX > 0 && deltaY > 0)
                        {
                            if(destTileY < curTileY)
                                tag = 4;
                            else
                                tag = 2;
                        } else
                        if(deltaX < 0 && deltaY < 0)
                        {
                            if(destTileY < curTileY)
                                tag = 1;
                            else
                                tag = 3;
                        } else
                        if(deltaX < 0 && deltaY > 0)
                        {
                            if(destTileX < curTileX)
                                tag = 3;
                            else
                                tag = 2;
                        }
                        // Slide steps come from the offsetRow row of offsetTable, column 3 for
                        // vertical and column 2 for horizontal; row 0 makes an up slide (0, -3)
                        // and a right slide (6, 0).
                        switch(tag)
                        {
                        case 1:
                            slideFacing = 0;
                            slideDx = 0;
                            slideDy = -offsetTable[offsetRow][3];
                            break;

                        case 2:
                            slideFacing = 2;
                            slideDx = 0;
                            slideDy = offsetTable[offsetRow][3];
                            break;

                        case 3:
                            slideFacing = 3;
                            slideDx = -offsetTable[offsetRow][2];
                            slideDy = 0;
                            break;

                        case 4:
                            slideFacing = 1;
                            slideDx = offsetTable[offsetRow][2];
                            slideDy = 0;
                            break;
                        }
                    }
                    // facing must be set before the call, because pickPathTile switches on facing
                    // to choose its probe tile. The slide starts from the current position, not
                    // from the refused next position.
                    facing = slideFacing;
                    result = pickPathTile(curX, curY, slideDx, slideDy);
                }
                // Reached when the slide also failed to move. The sprite stays put this call,
                // blocked stays true, and a new slide direction is chosen from the four tiles
                // around the current tile, so the next call tries it.
                if(result[0] == curX && result[1] == curY)
                {
                    blocked = true;
                    int tileX = GameMap.computeTileX(result[1], result[0]);
                    int tileY = GameMap.computeTileY(result[1], result[0]);
                    boolean topWalkable = GameMap.getInstance().isWalkable(tileX, tileY - 1);
                    boolean bottomWalkable = GameMap.getInstance().isWalkable(tileX, tileY + 1);
                    boolean leftWalkable = GameMap.getInstance().isWalkable(tileX - 1, tileY);
                    boolean rightWalkable = GameMap.getInstance().isWalkable(tileX + 1, tileY);
                    // Tags use the same mapping as the first blocked call (1 up, 2 down, 3 left, 4
                    // right). Each pattern of blocked neighbours offers two tags, and
                    // randomPositive() % 2 picks one. Tag 0, where no pattern matches, leaves the
                    // old slide in place.
                    int tag = 0;
                    if(!leftWalkable && !topWalkable && !bottomWalkable)
                    {
                        tag = 2;
                        if(SoundManager.randomPositive() % 2 == 0)
                            tag = 4;
                    } else
                    if(!rightWalkable && !topWalkable && !bottomWalkable)
                    {
                        tag = 1;
                        if(SoundManager.randomPositive() % 2 == 0)
                            tag = 3;
                    } else
                    if(!topWalkable && !leftWalkable && !rightWalkable)
                    {
                        tag = 2;
                        if(SoundManager.randomPositive() % 2 == 0)
                            tag = 3;
                    } else
                    if(!bottomWalkable && !leftWalkable && !rightWalkable)
                    {
                        tag = 1;
                        if(SoundManager.randomPositive() % 2 == 0)
                            tag = 4;
                    } else
                    if(!topWalkable && !leftWalkable)
                    {
                        if(bottomWalkable && rightWalkable)
                        {
                            tag = 3;
                            if(SoundManager.randomPositive() % 2 == 0)
                                tag = 4;
                        }
                    } else
                    if(!topWalkable && !rightWalkable)
                    {
                        if(bottomWalkable && leftWalkable)
                        {
                            tag = 1;
                            if(SoundManager.randomPositive() % 2 == 0)
                                tag = 2;
                        }
                    } else
                    if(!bottomWalkable && !leftWalkable)
                    {
                        if(topWalkable && rightWalkable)
                        {
                            tag = 1;
                            if(SoundManager.randomPositive() % 2 == 0)
                                tag = 2;
                        }
                    } else
                    if(!bottomWalkable && !rightWalkable && topWalkable && leftWalkable)
                    {
                        tag = 3;
                        if(SoundManager.randomPositive() % 2 == 0)
                            tag = 4;
                    }
                    switch(tag)
                    {
                    case 1:
                        slideFacing = 0;
                        slideDx = 0;
                        slideDy = -offsetTable[offsetRow][3];
                        facing = slideFacing;
                        break;

                    case 2:
                        slideFacing = 2;
                        slideDx = 0;
                        slideDy = offsetTable[offsetRow][3];
                        facing = slideFacing;
                        break;

                    case 3:
                        slideFacing = 3;
                        slideDx = -offsetTable[offsetRow][2];
                        slideDy = 0;
                        facing = slideFacing;
                        break;

                    case 4:
                        slideFacing = 1;
                        slideDx = offsetTable[offsetRow][2];
                        slideDy = 0;
                        facing = slideFacing;
                        break;
                    }
                }
            }
            // The sprite ends within 3 pixels on both axes only by snapping onto the exact target:
            // (98, 50) with target (100, 51) becomes (100, 51) and returns true.
            screenX = result[0];
            screenY = result[1];
            if(Math.abs(screenX - tx) < 3 && Math.abs(screenY - ty) < 3)
            {
                screenX = tx;
                screenY = ty;
                return true;
            }
            return false;
        }
    }

	/**
	 * Empty release hook that subclasses can override.
	 */
	public void onRelease() {
	}

	/**
	 * The frame is advanced before setAction, so when the pose changes the reset leaves the new
	 * pose at frame 0, and while it stays the same the walk keeps cycling. Ends by carrying the
	 * screen position moveTo produced into the tile and the GameMap counts.
	 */
	public final void advanceWalk() {
		advanceFrame();
		switch (facing) {
			case 0:
				setAction(walkPoseUp);
				break;
			case 1:
				setAction(walkPoseSide);
				break;
			case 2:
				setAction(walkPoseDown);
				break;
			case 3:
				setAction(walkPoseSide);
				break;
		}
		syncTileFromScreen();
	}

	/**
	 * Frames are handled as in advanceWalk, and GameState.inBattle selects the alternate set.
	 * A facing outside 0 to 3 only advances the frame.
	 */
	public void chooseIdlePose() {
		// As in advanceWalk, the frame is advanced first, so a pose change starts the new pose at
		// frame 0.
		advanceFrame();
		switch (facing) {
			case 0:
				if (GameState.inBattle) {
					setAction(readyPoseUp);
					return;
				}
				setAction(standPoseUp);
				break;

			case 2:
				if (GameState.inBattle) {
					setAction(readyPoseDown);
					return;
				}
				setAction(standPoseDown);
				return;
			case 1:
			case 3:
				if (GameState.inBattle) {
					setAction(readyPoseSide);
					return;
				}
				setAction(standPoseSide);
				return;
		}
	}

	/**
	 * Both resources are read as big-endian data with DataInputStream. The skill file is a row
	 * count, a column count, then every short row by row. The text file is a count followed by two
	 * readUTF strings per skill row.
	 */
	public final void loadSkills(String src, String text) {
		try {
			InputStream input = MapSprite.class
					.getResourceAsStream("/" + src);
			DataInputStream dis = new DataInputStream(input);
			// If a read fails part way, the IOException is logged and skillCount and skillCols may
			// already hold new values while skillTable is only partly filled or unchanged.
			skillCount = dis.readShort();
			skillCols = dis.readShort();
			skillTable = new short[skillCount][skillCols];
			for (int k = 0; k < skillCount; k++) {
				for (int l = 0; l < skillCols; l++)
					skillTable[k][l] = dis.readShort();

			}

			dis.close();
		} catch (final IOException ex) {
			SoundManager
					.logMessage((new StringBuffer())
							.append("initRoleSkillInfo11111===").append(ex
									.toString())
							.toString());
		}
		// The text file is read even when the table read failed, so its loop uses whatever
		// skillCount holds by then.
		try {
			InputStream input = MapSprite.class
					.getResourceAsStream("/" + text);
			DataInputStream dis = new DataInputStream(
					input);
			int textCount = dis.readShort();
			// The array gets textCount / 2 rows, but the loop below fills skillCount rows.
			skillText = new String[textCount / 2][2];
			for (int row = 0; row < skillCount; row++) {
				for (int col = 0; col < 2; col++)
					skillText[row][col] = dis.readUTF();

			}

			dis.close();
		} catch (final IOException ex) {
			SoundManager
					.logMessage((new StringBuffer())
							.append("initRoleSkillInfo22222===").append(ex
									.toString())
							.toString());
		}
	}

	/**
	 * The tier is column 9 / 10. Column 1 is rebuilt from baseValues[i] plus column 3 per tier, while
	 * column 2 is added to, so each call raises it again. Positive values fill the placeholders
	 * "a" and "b" in the second text, and negative ones fill them with their absolute value. baseValues
	 * needs at least skillCount entries. Example: base value 10, column 3 = 5 and column 9 = 23 give
	 * tier 2 and value 20.
	 */
	public final void refreshSkillText(short baseValues[]) {
		for (short i = 0; i < skillCount; i++) {
			if (skillTable[i][1] > 0) {
				skillTable[i][1] = (short) (baseValues[i] + skillTable[i][3] * (skillTable[i][9] / 10));
				skillText[i][1] = SoundManager.replaceString(skillText[i][1],
						"a", (new StringBuffer()).append("").append(skillTable[i][1]).toString());
			}
			if (skillTable[i][1] < 0)
				skillText[i][1] = SoundManager.replaceString(skillText[i][1],
						"a",
						(new StringBuffer()).append("").append(Math.abs(skillTable[i][1])).toString());
			if (skillTable[i][2] > 0) {
				skillTable[i][2] += (short) (skillTable[i][3] * (skillTable[i][9] / 10));
				skillText[i][1] = SoundManager.replaceString(skillText[i][1],
						"b", (new StringBuffer()).append("").append(skillTable[i][2]).toString());
			}
			if (skillTable[i][2] < 0)
				skillText[i][1] = SoundManager.replaceString(skillText[i][1],
						"b",
						(new StringBuffer()).append("").append(Math.abs(skillTable[i][2])).toString());
		}
	}

	/**
	 * Returns the first row whose column 0 equals skillType, as the same array that skillTable
	 * holds, so writes into it change the table. A miss returns a new zero-filled row of skillCols
	 * entries.
	 */
	public final short[] findSkillRow(int skillType) {
		final short emptyRow[] = new short[skillCols];
		for (short i = 0; i < skillCount; i++) {
			if (skillTable[i][0] == skillType)
				return skillTable[i];
		}
		return emptyRow;
	}

	/**
	 * Charges MP, then advances column 9 of the first matching row only. When the tier-based cost
	 * comes out negative, meaning columns 5 and 6 give a negative sum, the cost becomes all
	 * current MP.
	 */
	public final void levelUpSkill(short skillType) {
		for (int i = 0; i < skillTable.length; i++) {
			if (skillTable[i][0] == skillType) {
				// Example: column 5 = 10, column 6 = 2, column 9 = 23 gives tier 2 and a cost of
				// 14, taken through addMp so mp stops at 0.
				int cost = -(skillTable[i][5] + skillTable[i][6] * (skillTable[i][9] / 10));
				if (cost > 0)
					cost = -mp;
				addMp(cost);
				// Progress stops once the tier is one below column 4; MP is still charged at that
				// point. With column 4 = 4, column 9 can reach 30 but not 31.
				if (skillTable[i][9] / 10 + 1 < skillTable[i][4]) {
					skillTable[i][9]++;
					// Crossing a multiple of 10 starts a new tier: positive columns 1 and 2 grow
					// by column 3, and the old number in the text is replaced with the new one.
					if (skillTable[i][9] % 10 == 0) {
						short preOne = skillTable[i][1];
						short preTwo = skillTable[i][2];
						if (skillTable[i][1] > 0)
							skillTable[i][1] += skillTable[i][3];
						if (skillTable[i][2] > 0)
							skillTable[i][2] += skillTable[i][3];
						if (skillTable[i][1] > 0)
							skillText[i][1] = SoundManager
							.replaceString(
									skillText[i][1],
									(new StringBuffer())
									.append("").append(preOne).toString(),
									(new StringBuffer())
									.append("").append(skillTable[i][1]).toString());
						if (skillTable[i][2] > 0)
							skillText[i][1] = SoundManager
							.replaceString(
									skillText[i][1],
									(new StringBuffer())
									.append("").append(preTwo).toString(),
									(new StringBuffer())
									.append("").append(skillTable[i][2]).toString());
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears all 9 entries first, so costs from an earlier call do not linger past the new count.
	 */
	public final void fillLearnedSkillCosts() {
		int count = 0;
		for (short i = 0; i < learnedSkillCosts.length; i++)
			learnedSkillCosts[i] = 0;
		for (short j = 0; j < skillTable.length; j++) {
			// Each learned row stores base cost plus per-tier cost times the tier: column 5 = 10,
			// column 6 = 2, column 9 = 35 stores 16.
			if (skillTable[j][10] == 1) {
				learnedSkillCosts[count] = skillTable[j][5] + skillTable[j][6]
						* (skillTable[j][9] / 10);
				count++;
			}
		}

	}

	/**
	 * A buff id already present only has its turns renewed. Otherwise the first empty slot is
	 * used, and when both are full the older slot is dropped.
	 */
	public final void setBuff(short id, short turns) {
		for (int i = 0; i < buffIds.length; i++)
			if (buffIds[i] == id) {
				buffTurns[i] = turns;
				return;
			}
		if (buffIds[0] == 0) {
			buffIds[0] = id;
			buffTurns[0] = turns;
		} else if (buffIds[0] != 0 && buffIds[1] == 0) {
			buffIds[1] = id;
			buffTurns[1] = turns;
		} else if (buffIds[0] != 0 && buffIds[1] != 0) {
			// Both slots full: slot 1 moves down and the new buff takes slot 1, so [A, B] plus C
			// becomes [B, C].
			buffIds[0] = buffIds[1];
			buffTurns[0] = buffTurns[1];
			buffIds[1] = id;
			buffTurns[1] = turns;
		}
	}

	/**
	 * Follows the same slot rules as setBuff, for the debuff arrays.
	 */
	public final void setDebuff(short id, short turns) {
		for (int i = 0; i < debuffIds.length; i++)
			if (debuffIds[i] == id) {
				debuffTurns[i] = turns;
				return;
			}
		if (debuffIds[0] == 0) {
			debuffIds[0] = id;
			debuffTurns[0] = turns;
		} else if (debuffIds[0] != 0 && debuffIds[1] == 0) {
			debuffIds[1] = id;
			debuffTurns[1] = turns;
		} else if (debuffIds[0] != 0 && debuffIds[1] != 0) {
			debuffIds[0] = debuffIds[1];
			debuffTurns[0] = debuffTurns[1];
			debuffIds[1] = id;
			debuffTurns[1] = turns;
		}
	}

	/**
	 * Counts down the slot holding id. Only a count that reaches exactly 0 expires; a slot whose
	 * turns were 0 or less keeps going down.
	 */
	public final void tickBuff(short id) {

		// Expiring slot 0 moves slot 1 down and empties slot 1: [A with 1 turn, B with 3] ticked
		// for A becomes [B with 3, empty].
		if (buffIds[0] == id && --buffTurns[0] == 0) {
			buffIds[0] = buffIds[1];
			buffTurns[0] = buffTurns[1];
			buffIds[1] = 0;
			buffTurns[1] = -1;
		}
		// After the shift above, slot 1 holds id 0, so this branch can only match again when id is
		// 0.
		if (buffIds[1] == id && --buffTurns[1] == 0) {
			buffIds[1] = 0;
			buffTurns[1] = -1;
		}
	}

	/**
	 * Empties both debuff slots with turns 0, so setDebuff fills slot 0 first on its next call.
	 */
	public final void clearDebuffs() {
		debuffIds[0] = 0;
		debuffIds[1] = 0;
		debuffTurns[0] = 0;
		debuffTurns[1] = 0;
	}

	/**
	 * Empties both buff slots the same way; setBuff then starts again at slot 0.
	 */
	public final void clearBuffs() {
		buffIds[0] = 0;
		buffIds[1] = 0;
		buffTurns[0] = 0;
		buffTurns[1] = 0;
	}

}
