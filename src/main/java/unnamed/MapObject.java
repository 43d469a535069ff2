/*
 * Builds one map object from a row of ThingManager.thingTable and runs it as a small state machine
 * that depends on its type: doors, a special door, flower sprites, a running mouse, a box, a staff
 * image, fires and type 14 sprites. The constructor decodes the row, loads the static image for
 * its kind if that image is not loaded yet, picks a starting state from the enabled flag and story
 * progress, and writes the object's footprint into GameMap tile flags or tile counts. On each
 * tick, update advances frames and state, and paint draws the current frame relative to the
 * GameMap camera. A state of -1 hides the object in paint, and other code switches states through
 * setState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapObject {
	public short index;
	public byte type;
	public short tileX;
	public short tileY;
	/**
	 * Meaning depends on type. For doors it picks the neighbour tile that markBlocked flags and
	 * that opening clears. For the mouse a value of 1 mirrors the sprite. For fires it multiplies
	 * the target offsets. For type 14 it picks the animation row and the draw offset.
	 */
	private byte facing;
	/**
	 * Zero starts a door in state 1 (open) and hides a type 2 object (state -1).
	 */
	private byte enabled;
	/**
	 * The mouse runs between its home tile and this target. The box passes targetTileX to
	 * Cursor.showHint. Fires use the pair as pixel offsets, scaled by facing.
	 */
	public short targetTileX;
	private short targetTileY;
	public int pixelX;
	public int pixelY;
	/**
	 * frameRow/frameCol select a cell in a ResourceLoader *Mdat table, whose value is a row of the
	 * matching *Fdat part list. The second pair does the same for the upper flower layer.
	 */
	private short frameRow;
	private short frameCol;
	private short secondFrameRow;
	private short secondFrameCol;
	/**
	 * Frame counter whose role depends on type: blink and strip column for doors, hint timer for
	 * the opened box, and the current frame 0-2 for fires.
	 */
	public short frame;
	public short state;
	public short hintId = 0;
	/**
	 * Shared by every instance and loaded lazily in the constructor, so objects of one kind reuse
	 * a single decoded image.
	 */
	private static Image doorImage;
	private static Image door2Image;
	private static Image boxImage;
	private static Image fazhangImage;
	private static Image bigFireImage;
	private static Image smallFireImage;
	
	public MapObject(final int index) {
		// Columns of a thingTable row: 0 index, 1 type, 2-3 tile position, 4 facing, 5 enabled, 6-7
		// target tile. The images are static and load once, on the first object of each kind.
		this.index = ThingManager.thingTable[index][0];
		this.type = (byte)ThingManager.thingTable[index][1];
		this.tileX = ThingManager.thingTable[index][2];
		this.tileY = ThingManager.thingTable[index][3];
		this.facing = (byte)ThingManager.thingTable[index][4];
		this.enabled = (byte)ThingManager.thingTable[index][5];
		this.targetTileX = ThingManager.thingTable[index][6];
		this.targetTileY = ThingManager.thingTable[index][7];
		// Screen position of the tile. For the mouse this is also its home x, which update
		// compares against to decide where to run.
		this.pixelX = GameMap.tileToScreenX(this.tileX, this.tileY);
		this.pixelY = GameMap.tileToScreenY(this.tileX, this.tileY);
		this.frameRow = 0;
		this.frameCol = 0;
		this.secondFrameRow = 0;
		this.secondFrameCol = 0;
		this.frame = 0;
		this.state = 0;
		// Any exception during setup is caught and dropped, so the object keeps whatever fields
		// were set before it was thrown.
		try {
			switch (this.type) {
				case 0: {
					if (MapObject.doorImage == null) {
						MapObject.doorImage = SoundManager.loadImage("/Prodata/door.gxz");
					}
					// Door states: 1 is open and not drawn, 3 is closed, drawn and blocking, 0 is
					// opening and 2 is closing.
					if (this.enabled == 0) {
						this.state = 1;
					} else if (GameState.mapId == 25 && GameState.storyProgress >= 2500) {
						this.state = 1;
					} else {
						this.state = 3;
						this.markBlocked();
					}
					break;
				}
				case 1: {
					if (MapObject.door2Image == null) {
						MapObject.door2Image = SoundManager.loadImage("/Prodata/door2.gxz");
					}
					if (this.enabled == 0) {
						this.state = 1;
					} else if (GameState.mapId == 16 && GameState.storyProgress > 1700) {
						this.state = 1;
					} else {
						// on level 22 the doors open by index as the progress value advances
						if (GameState.mapId != 22) {
							this.state = 3;
							this.markBlocked();
						}
						else if(GameState.storyProgress <= 2150){
							this.state = 3;
							this.markBlocked();
						}
						else if(GameState.storyProgress == 2151){
							if(this.index == 0){
								this.state = 1;
							}
							else {
								this.state = 3;
								this.markBlocked();
							}
						}
						else if(GameState.storyProgress == 2152){
							if(this.index <= 1){
								this.state = 1;
							}
							else{
								this.state = 3;
								this.markBlocked();
							}
						}
						else if(GameState.storyProgress >= 2153){
							this.state = 1;
						}
					}
					break;
				}
				case 2: {
					ResourceLoader.loadSpDoor();
					if (this.enabled == 0) {
						this.state = -1;
					}
					// Flags the tile one step back on both axes, not the object's own tile.
					GameMap.getInstance().setTileFlag(this.tileX - 1, this.tileY - 1, 2);
					break;
				}
				case 3: {
					// Row 2 is also the row used for the second layer, so type 3 draws the same
					// animation row as the upper layer of types 6 and 7.
					this.frameRow = 0x2;
					ResourceLoader.loadFlower();
					GameMap.getInstance().setTileFlag(this.tileX, this.tileY, 2);
					break;
				}
				case 4: {
					this.frameRow = 0;
					ResourceLoader.loadFlower();
					GameMap.getInstance().setTileFlag(this.tileX, this.tileY, 2);
					break;
				}
				case 5: {
					this.frameRow = 1;
					ResourceLoader.loadFlower();
					// Types 5 and 7 mark their tile with flag 4, the same flag markBlocked puts on
					// a closed door's own tile; the other flower types use 2.
					GameMap.getInstance().setTileFlag(this.tileX, this.tileY, 4);
					break;
				}
				case 6: {
					this.frameRow = 0;
					this.secondFrameRow = 2;
					ResourceLoader.loadFlower();
					GameMap.getInstance().setTileFlag(this.tileX, this.tileY, 2);
					break;
				}
				case 7: {
					this.frameRow = 1;
					this.secondFrameRow = 2;
					ResourceLoader.loadFlower();
					GameMap.getInstance().setTileFlag(this.tileX, this.tileY, 4);
					break;
				}
				case 8: {
					ResourceLoader.loadMouse();
					// The mouse adds to its tile's count rather than setting a flag; update moves
					// this count as the mouse crosses tiles.
					GameMap.getInstance().increaseTileCount(this.tileX, this.tileY);
					break;
				}
				case 9: {
					if (MapObject.boxImage == null) {
						MapObject.boxImage = SoundManager.loadImage("/Prodata/box.gxz");
					}
					// Box indexes are offset by 100 into the unlocked array, so index 103 reads
					// unlocked[3]. An index below 100 fails here and the exception is swallowed.
					if (!StoryScript.getInstance().unlocked[this.index - 100]) {
						this.state = 0;
						GameMap.getInstance().setTileFlag(this.tileX, this.tileY, 4);
					} else {
						this.state = -1;
					}
					break;
				}
				case 11: {
					// The staff exists only up to progress 208. Later it starts hidden and never
					// touches the tile count.
					if (GameState.storyProgress <= 208) {
						if (MapObject.fazhangImage == null) {
							MapObject.fazhangImage = SoundManager.loadImage("/Prodata/fazhang.gxz");
						}
						GameMap.getInstance().increaseTileCount(this.tileX, this.tileY);
					} else {
						this.state = -1;
					}
					break;
				}
				case 12: {
					if (MapObject.bigFireImage == null) {
						MapObject.bigFireImage = SoundManager.loadImage("/Prodata/bigfire.gxz");
					}
					// Gives each fire a random phase among its three frames; advanceFrame then
					// cycles 0, 1, 2.
					this.frame = (short)(SoundManager.randomPositive() % 3);
					GameMap.getInstance().increaseTileCount(this.tileX, this.tileY);
					break;
				}
				case 13: {
					if (MapObject.smallFireImage == null) {
						MapObject.smallFireImage = SoundManager.loadImage("/Prodata/smallfire.gxz");
					}
					this.frame = (short)(SoundManager.randomPositive() % 3);
					GameMap.getInstance().increaseTileCount(this.tileX, this.tileY);
					break;
				}
				case 14: {
					// The type 14 animation row equals facing, so facing must be a valid row of
					// mapkouMdat.
					this.frameRow = (short)this.facing;
					GameMap.getInstance().increaseTileCount(this.tileX, this.tileY);
					break;
				}
			}
		}
		catch (Exception ex) {}
	}
	
	public final void paint(final Graphics g) {
		if (this.state == -1) {
			return;
		}
		switch (this.type) {
			case 0: {
				switch (this.state) {
					case 0:
					case 2: {
						// blink while opening or closing
						if (this.frame % 2 != 1) {
							SoundManager.drawImageDirect(g, MapObject.doorImage, this.pixelX - GameMap.getInstance().cameraX, this.pixelY - GameMap.getInstance().cameraY - 40, 0, 0);
						}
						break;
					}
					case 1: {
						break;
					}
					case 3: {
						SoundManager.drawImageDirect(g, MapObject.doorImage, this.pixelX - GameMap.getInstance().cameraX, this.pixelY - GameMap.getInstance().cameraY - 40, 0, 0);
					}
				}
				break;
			}
			case 1: {
				switch (this.state) {
					case 0:
					case 2: {
						if (this.frame % 2 != 1) {
							// Clips to a 23x40 window and shifts the strip left by 23 per column,
							// so frame % 3 picks the column. Example: frame 4 gives column 1,
							// drawn 23 px left. Facing 1 moves the window 10 px right. The clip is
							// reset to the full screen afterwards.
							g.setClip(this.pixelX - GameMap.getInstance().cameraX - 16 + 10 * this.facing, this.pixelY - GameMap.getInstance().cameraY - 39, 23, 40);
							g.drawImage(MapObject.door2Image, this.pixelX - GameMap.getInstance().cameraX - 16 + 10 * this.facing - this.frame % 3 * 23, this.pixelY - GameMap.getInstance().cameraY - 39, 0);
							g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
						}
						break;
					}
					case 1: {
						break;
					}
					case 3: {
						g.setClip(this.pixelX - GameMap.getInstance().cameraX - 16 + 10 * this.facing, this.pixelY - GameMap.getInstance().cameraY - 39, 23, 40);
						g.drawImage(MapObject.door2Image, this.pixelX - GameMap.getInstance().cameraX - 16 + 10 * this.facing - this.frame % 3 * 23, this.pixelY - GameMap.getInstance().cameraY - 39, 0);
						g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
						break;
					}
				}
				break;
			}
			case 2: {
				if (this.state == -1) {
					break;
				}
				// Uses frameRow 0 until the first update switches it to row 1.
				final short fdatRow = ResourceLoader.spDoorMdat[this.frameRow][this.frameCol];
				final Image spDoorImage = ResourceLoader.spDoorImage;
				final short[] parts = ResourceLoader.spDoorFdat[fdatRow];
				final short[] spDoorPdat = ResourceLoader.spDoorPdat;
				final int screenX = this.pixelX - GameMap.getInstance().cameraX;
				GameMap.getInstance();
				SoundManager.drawSpriteList(spDoorImage, g, parts, spDoorPdat, screenX - 2, this.pixelY - GameMap.getInstance().cameraY - 5, 0, false);
				break;
			}
			case 3:
			case 4:
			case 5: {
				// Types 3-5 draw one layer; types 6 and 7 also draw the row-2 layer on top.
				this.paintLayers(g, 0);
				break;
			}
			case 6:
			case 7: {
				this.paintLayers(g, 1);
				break;
			}
			case 8: {
				final short fdatRow = ResourceLoader.mouseMdat[this.frameRow][this.frameCol];
				boolean mirror = false;
				// The sprite is mirrored when facing is 1, which update sets while the mouse runs
				// with increasing x.
				if (this.facing == 1) {
					mirror = true;
				}
				final Image mouseImage = ResourceLoader.mouseImage;
				final short[] parts = ResourceLoader.mouseFdat[fdatRow];
				final short[] mousePdat = ResourceLoader.mousePdat;
				final int screenX = this.pixelX - GameMap.getInstance().cameraX;
				GameMap.getInstance();
				SoundManager.drawSpriteList(mouseImage, g, parts, mousePdat, screenX, this.pixelY - GameMap.getInstance().cameraY + 10, 0, mirror);
				break;
			}
			case 9: {
				switch (this.state) {
					// State 1 is the opened box: the sprite at source x 22 instead of 0. Facing 1
					// flips it horizontally and shifts it by 1 px to stay aligned.
					case 1: {
						if (this.facing == 0) {
							SoundManager.drawTransformed(g, MapObject.boxImage, 22, 0, 22, 24, this.pixelX - GameMap.getInstance().cameraX - 11, this.pixelY - GameMap.getInstance().cameraY - 19, 0);
						} else {
							SoundManager.drawTransformed(g, MapObject.boxImage, 22, 0, 22, 24, this.pixelX - GameMap.getInstance().cameraX - 10, this.pixelY - GameMap.getInstance().cameraY - 19, SoundManager.flipHorizontal);
						}
						// frame counts up in paint, not update. It passes 2 once, showing the
						// hint, then wraps from 100 back to 10, so the hint never repeats while
						// the box stays open.
						if (this.frame == 2) {
							Cursor.showHint("", this.targetTileX);
						}
						this.frame++;
						if (this.frame == 100) {
							this.frame = 10;
						}
						break;
					}
					case 0: {
						if (this.facing == 0) {
							SoundManager.drawTransformed(g, MapObject.boxImage, 0, 0, 22, 24, this.pixelX - GameMap.getInstance().cameraX - 11, this.pixelY - GameMap.getInstance().cameraY - 19, 0);
						} else {
							SoundManager.drawTransformed(g, MapObject.boxImage, 0, 0, 22, 24, this.pixelX - GameMap.getInstance().cameraX - 10, this.pixelY - GameMap.getInstance().cameraY - 19, SoundManager.flipHorizontal);
						}
						break;
					}
				}
				break;
			}
			case 11: {
				if (this.state == -1) {
					break;
				}
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.drawImage(MapObject.fazhangImage, this.pixelX - GameMap.getInstance().cameraX - 13, this.pixelY - GameMap.getInstance().cameraY - 6, 0);
				break;
			}
			case 12: {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				// Source x steps 16 px per frame in the strip. With facing 0 the target fields add
				// nothing; with facing 1 they act as pixel offsets in x and y.
				SoundManager.drawTransformed(g, MapObject.bigFireImage, 16 * this.frame, 0, 16, 26, this.pixelX - GameMap.getInstance().cameraX - 8 + this.facing * this.targetTileX, this.pixelY - GameMap.getInstance().cameraY - 13 + this.facing * this.targetTileY, 0);
				break;
			}
			case 13: {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				SoundManager.drawTransformed(g, MapObject.smallFireImage, 8 * this.frame, 0, 8, 16, this.pixelX - GameMap.getInstance().cameraX - 4 + this.facing * this.targetTileX, this.pixelY - GameMap.getInstance().cameraY - 12 + this.facing * this.targetTileY, 0);
				break;
			}
			case 14: {
				switch (this.facing) {
					// Each of the four facings uses its own draw offset. Example: facing 0 draws 9
					// px left and 2 px down, facing 1 draws 9 px right.
					case 0: {
						final Image mapkouImage = ResourceLoader.mapkouImage;
						final short[][] mapkouFdat = ResourceLoader.mapkouFdat;
						final short[] parts = mapkouFdat[ResourceLoader.mapkouMdat[this.frameRow][this.frameCol]];
						final short[] mapkouPdat = ResourceLoader.mapkouPdat;
						final int screenX = this.pixelX - GameMap.getInstance().cameraX - 9;
						GameMap.getInstance();
						SoundManager.drawSpriteList(mapkouImage, g, parts, mapkouPdat, screenX, this.pixelY - GameMap.getInstance().cameraY + 2, 0, false);
						break;
					}
					case 1: {
						final Image mapkouImage = ResourceLoader.mapkouImage;
						final short[][] mapkouFdat = ResourceLoader.mapkouFdat;
						final short[] parts = mapkouFdat[ResourceLoader.mapkouMdat[this.frameRow][this.frameCol]];
						final short[] mapkouPdat = ResourceLoader.mapkouPdat;
						final int screenX = this.pixelX - GameMap.getInstance().cameraX + 9;
						GameMap.getInstance();
						SoundManager.drawSpriteList(mapkouImage, g, parts, mapkouPdat, screenX, this.pixelY - GameMap.getInstance().cameraY + 2, 0, false);
						break;
					}
					case 2: {
						final Image mapkouImage = ResourceLoader.mapkouImage;
						final short[][] mapkouFdat = ResourceLoader.mapkouFdat;
						final short[] parts = mapkouFdat[ResourceLoader.mapkouMdat[this.frameRow][this.frameCol]];
						final short[] mapkouPdat = ResourceLoader.mapkouPdat;
						final int screenX = this.pixelX - GameMap.getInstance().cameraX + 1;
						GameMap.getInstance();
						SoundManager.drawSpriteList(mapkouImage, g, parts, mapkouPdat, screenX, this.pixelY - GameMap.getInstance().cameraY + 4, 0, false);
						break;
					}
					case 3: {
						final Image mapkouImage = ResourceLoader.mapkouImage;
						final short[][] mapkouFdat = ResourceLoader.mapkouFdat;
						final short[] parts = mapkouFdat[ResourceLoader.mapkouMdat[this.frameRow][this.frameCol]];
						final short[] mapkouPdat = ResourceLoader.mapkouPdat;
						final int screenX = this.pixelX - GameMap.getInstance().cameraX - 1;
						GameMap.getInstance();
						SoundManager.drawSpriteList(mapkouImage, g, parts, mapkouPdat, screenX, this.pixelY - GameMap.getInstance().cameraY + 4, 0, false);
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Draws the main flower layer. When secondLayer is 1 it also draws a second layer from secondFrameRow on
	 * top, at the same position.
	 */
	private void paintLayers(final Graphics g, final int secondLayer) {
		final short fdatRow = ResourceLoader.flowerMdat[this.frameRow][this.frameCol];
		final Image flowerImage = ResourceLoader.flowerImage;
		final short[] parts = ResourceLoader.flowerFdat[fdatRow];
		final short[] flowerPdat = ResourceLoader.flowerPdat;
		final int screenX = this.pixelX - GameMap.getInstance().cameraX;
		GameMap.getInstance();
		SoundManager.drawSpriteList(flowerImage, g, parts, flowerPdat, screenX, this.pixelY - GameMap.getInstance().cameraY + 10, 0, false);
		if (secondLayer == 1) {
			final short secondFdatRow = ResourceLoader.flowerMdat[this.secondFrameRow][this.secondFrameCol];
			final Image flowerImage2 = ResourceLoader.flowerImage;
			final short[] secondParts = ResourceLoader.flowerFdat[secondFdatRow];
			final short[] flowerPdat2 = ResourceLoader.flowerPdat;
			final int secondScreenX = this.pixelX - GameMap.getInstance().cameraX;
			GameMap.getInstance();
			SoundManager.drawSpriteList(flowerImage2, g, secondParts, flowerPdat2, secondScreenX, this.pixelY - GameMap.getInstance().cameraY + 10, 0, false);
		}
	}
	
	public final void update() {
		switch (this.type) {
			case 0: {
				switch (this.state) {
					case 0: {
						++this.frame;
						// Opening lasts until frame 11. It then clears the tile state and
						// decrements the tile count on the door's tile and on the neighbour chosen
						// by facing, the same pair markBlocked flags.
						if (this.frame > 10) {
							this.state = 1;
							GameMap.getInstance().clearTileState(this.tileX, this.tileY);
							GameMap.getInstance().decreaseTileCount(this.tileX, this.tileY);
							if (this.facing == 0) {
								GameMap.getInstance().clearTileState(this.tileX - 1, this.tileY);
								GameMap.getInstance().decreaseTileCount(this.tileX - 1, this.tileY);
								break;
							}
							GameMap.getInstance().clearTileState(this.tileX, this.tileY - 1);
							GameMap.getInstance().decreaseTileCount(this.tileX, this.tileY - 1);
							break;
						}
						break;
					}
					case 3: {
						this.frame = 0;
						break;
					}
				}
				break;
			}
			case 1: {
				switch (this.state) {
					case 0: {
						++this.frame;
						if (this.frame > 10) {
							this.state = 1;
							GameMap.getInstance().clearTileState(this.tileX, this.tileY);
							GameMap.getInstance().decreaseTileCount(this.tileX, this.tileY);
							if (this.facing == 0) {
								GameMap.getInstance().clearTileState(this.tileX - 1, this.tileY);
								GameMap.getInstance().decreaseTileCount(this.tileX - 1, this.tileY);
								break;
							}
							GameMap.getInstance().clearTileState(this.tileX, this.tileY - 1);
							GameMap.getInstance().decreaseTileCount(this.tileX, this.tileY - 1);
							break;
						}
						break;
					}
					case 2: {
						++this.frame;
						// A closing door reaches state 3 after the same 11-tick count as opening.
						if (this.frame > 10) {
							this.state = 3;
							break;
						}
						break;
					}
					case 1: {
						this.frame = 0;
						break;
					}
					case 3: {
						// A closed door advances its strip column once every third frameCount. The
						// counter wraps at 1000, and paint only uses frame % 3 and frame % 2.
						if (GameState.frameCount % 3 == 0) {
							++this.frame;
						}
						if (this.frame >= 1000) {
							this.frame = 0;
						}
					}
				}
				break;
			}
			case 2: {
				// Forces row 1 each tick, so the special door loops the row-1 animation from its
				// first update on.
				this.frameRow = 1;
				++this.frameCol;
				if (this.frameCol >= ResourceLoader.spDoorMdat[this.frameRow].length) {
					this.frameCol = 0;
				}
				break;
			}
			case 3:
			case 4:
			case 5:
			case 6:
			case 7: {
				// Restores the main row per type and fixes the second row at 2. frameRow and
				// secondFrameRow therefore always match what the constructor set, even if they
				// were changed in between.
				switch (this.type) {
					case 3: {
						this.frameRow = 0x2;
						break;
					}
					case 4:
					case 6: {
						this.frameRow = 0;
						break;
					}
					case 5:
					case 7: {
						this.frameRow = 1;
						break;
					}
				}
				++this.frameCol;
				if (this.frameCol >= ResourceLoader.flowerMdat[this.frameRow].length) {
					this.frameCol = 0;
				}
				this.secondFrameRow = 0x2;
				++this.secondFrameCol;
				if (this.secondFrameCol >= ResourceLoader.flowerMdat[this.secondFrameRow].length) {
					this.secondFrameCol = 0;
				}
				break;
			}
			case 8: {
				switch (this.state) {
					case 0: {
						this.frameRow = 0;
						final int playerX = Player2.getInstance().screenX;
						final int playerY = ((MapSprite) Player2.getInstance()).screenY;
						// Measures from pixelY + 10, the point where paint draws the mouse.
						// Example: dx 12 and dy 16 give 400, whose root 20 is below 22, so the
						// mouse starts running.
						long distanceSquared = ((this.pixelX - playerX) * (this.pixelX - playerX) + (this.pixelY + 10 - playerY) * (this.pixelY + 10 - playerY));
						final int distance;
						// start running once the player is within 22 pixels
						if ((distance = (int)FixedMath.sqrtLong(distanceSquared)) < 22) {
							final int homeX = GameMap.tileToScreenX(this.tileX, this.tileY);
							// At home it runs out toward the target (state 2); anywhere else it
							// runs back home (state 1).
							if (homeX == this.pixelX) {
								this.state = 2;
							} else {
								this.state = 1;
							}
							this.frameRow = 1;
							// Set to -1 because the shared ++frameCol after this switch brings it
							// to 0, starting the run animation from its first cell.
							this.frameCol = -1;
							break;
						}
						break;
					}
					case 1: {
						final int oldTileX = GameMap.screenToTileX(this.pixelX, this.pixelY);
						final int oldTileY = GameMap.screenToTileY(this.pixelX, this.pixelY);
						this.frameRow = 1;
						final int homeX = GameMap.tileToScreenX(this.tileX, this.tileY);
						// Direction comes from comparing home with the target, not with the
						// current position. If the target lies left of home, the mouse moves right
						// by 4 px per tick and stops exactly at home.
						if (homeX > GameMap.tileToScreenX(this.targetTileX, this.targetTileY)) {
							this.facing = 1;
							this.pixelX += 4;
							if (this.pixelX >= homeX) {
								this.pixelX = homeX;
								this.state = 0;
								this.frameRow = 0;
								this.frameCol = -1;
							}
						} else {
							this.facing = 0;
							this.pixelX -= 4;
							if (this.pixelX <= homeX) {
								this.pixelX = homeX;
								this.state = 0;
								this.frameRow = 0;
								this.frameCol = -1;
							}
						}
						final int newTileX = GameMap.screenToTileX(this.pixelX, this.pixelY);
						final int newTileY = GameMap.screenToTileY(this.pixelX, this.pixelY);
						// Tile counts move only when the 4 px step crosses into another tile;
						// otherwise they stay unchanged.
						if (oldTileX == newTileX && oldTileY == newTileY) {
							break;
						}
						GameMap.getInstance().decreaseTileCount(oldTileX, oldTileY);
						GameMap.getInstance().increaseTileCount(newTileX, newTileY);
						break;
					}
					case 2: {
						final int oldTileX = GameMap.screenToTileX(this.pixelX, this.pixelY);
						final int oldTileY = GameMap.screenToTileY(this.pixelX, this.pixelY);
						this.frameRow = 1;
						final int homeX = GameMap.tileToScreenX(this.tileX, this.tileY);
						final int targetX = GameMap.tileToScreenX(this.targetTileX, this.targetTileY);
						// Mirror of state 1: it runs from home toward the target x and clamps at
						// it. It then returns to state 0, where the player's approach sends it
						// back home via state 1.
						if (homeX > targetX) {
							this.facing = 0;
							this.pixelX -= 4;
							if (this.pixelX <= targetX) {
								this.pixelX = targetX;
								this.state = 0;
								this.frameRow = 0;
								this.frameCol = -1;
							}
						} else {
							this.facing = 1;
							this.pixelX += 4;
							if (this.pixelX >= targetX) {
								this.pixelX = targetX;
								this.state = 0;
								this.frameRow = 0;
								this.frameCol = -1;
							}
						}
						final int newTileX = GameMap.screenToTileX(this.pixelX, this.pixelY);
						final int newTileY = GameMap.screenToTileY(this.pixelX, this.pixelY);
						if (oldTileX == newTileX && oldTileY == newTileY) {
							break;
						}
						GameMap.getInstance().decreaseTileCount(oldTileX, oldTileY);
						GameMap.getInstance().increaseTileCount(newTileX, newTileY);
						break;
					}
				}
				// Every mouse state then advances the column, wrapping at the length of the
				// current row.
				++this.frameCol;
				if (this.frameCol >= ResourceLoader.mouseMdat[this.frameRow].length) {
					this.frameCol = 0;
				}
				break;
			}
			case 11:
            // Boxes and the staff have nothing to advance per tick; the box counts its frames in
            // paint.
            case 9:{
                break;
            }
			case 13:
			case 12: {
				this.advanceFrame();
				break;
			}
			case 14: {
				++this.frameCol;
				if (this.frameCol >= ResourceLoader.mapkouMdat[this.frameRow].length) {
					this.frameCol = 0;
				}
			}
		}
	}
	
	/**
	 * Flag 4 on the object's own tile and flag 5 on its neighbour: the west tile for facing 0,
	 * otherwise the tile with y - 1.
	 */
	public final void markBlocked() {
		GameMap.getInstance().setTileFlag(this.tileX, this.tileY, 4);
		if (this.facing == 0) {
			GameMap.getInstance().setTileFlag(this.tileX - 1, this.tileY, 5);
		} else {
			GameMap.getInstance().setTileFlag(this.tileX, this.tileY - 1, 5);
		}
	}
	
	/**
	 * Cycles frame through 0, 1, 2, matching the three-frame fire strips.
	 */
	public final void advanceFrame() {
		++this.frame;
		if (this.frame > 2) {
			this.frame = 0;
		}
	}
	
	/**
	 * No checks. Setting 0 on a closed door starts the opening count in update, and setting 1 on a
	 * box switches paint to the opened sprite.
	 */
	public final void setState(final short state) {
		this.state = state;
	}
	
	public final int getType() {
		return this.type;
	}
	
	public final int getTileX() {
		return this.tileX;
	}
	
	public final int getTileY() {
		return this.tileY;
	}
}
