/*
 * A movable map block of three kinds, each drawing a shared image that is loaded on first use.
 * onEnter places it on its grid cell, flags that cell 3 and checks GameState.blockTargets. While
 * in mode 1, onUpdate slides it diagonally according to facing until it has moved 20 pixels in x,
 * then flags the new cell and checks blockTargets again. canMove probes the cell ahead, and
 * markTile and refreshTile clear the current cell's state. activated picks the kind 1 gate image
 * and is cleared only through setActivated.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GateTile extends MapSprite {
/**
 * Static, so all instances share one copy; each image is loaded by the first constructor call of a
 * kind that needs it.
 */
private static Image spikeImage;
private static Image gateClosedImage;
private static Image arrowImage;
private static Image gateOpenImage;
/**
 * Per-update step: 2 px in x and 1 px in y, so a 20 px move in x also shifts y by 10 px.
 */
private short[] moveOffsets;
private int gridX;
private int gridY;
private short kind;
private boolean activated;
private boolean hintShown;
/**
 * screenX where the current placement or move began; onUpdate measures travel from it.
 */
private int lastX;

public GateTile(int gridX, int gridY, short kind) {
this.activated = false;
this.hintShown = false;
this.moveOffsets = new short[]{2, 1};
this.spriteType = 3000;
this.gridX = gridX;
this.gridY = gridY;
this.kind = kind;
// Kind 1 loads both gate images because paint draws both. A kind other than 0, 1 or 2 loads
// nothing.
switch(this.kind) {
case 0:
if(spikeImage == null) {
spikeImage = SoundManager.loadImage("/Prodata/xz3.gxz");
}
break;
case 1:
if(gateClosedImage == null) {
gateClosedImage = SoundManager.loadImage("/Prodata/xz1.gxz");
}

if(gateOpenImage == null) {
gateOpenImage = SoundManager.loadImage("/Prodata/xz2.gxz");
}
break;
case 2:
if(arrowImage == null) {
arrowImage = SoundManager.loadImage("/Prodata/xz4.gxz");
}
}

}

/**
 * Tile calls here pass gridY first and gridX second. The blockTargets checks below compare entry[0]
 * with gridX and entry[1] with gridY.
 */
public final void onEnter() {
this.setTilePos(this.gridY, this.gridX);
this.setMode(0);
this.setVisible(true);
GameMap.getInstance().setTileFlag(this.gridY, this.gridX, 3);
// Sets the baseline for onUpdate's 20 px travel check.
this.lastX = this.screenX;
// Each kind tests a different cell against blockTargets: kind 0 its own cell, kind 1 the cell with
// gridY - 1, kind 2 the cell with gridX + 1 and gridY - 1. A match only sets activated; nothing
// here clears it.
switch(this.kind) {
case 0:
for(int i = 0; i < GameState.blockTargets.length; ++i) {
if(GameState.blockTargets[i][0] == this.gridX && GameState.blockTargets[i][1] == this.gridY) {
this.activated = true;
}
}

return;
case 1:
for(int i = 0; i < GameState.blockTargets.length; ++i) {
if(GameState.blockTargets[i][0] == this.gridX && GameState.blockTargets[i][1] == this.gridY - 1) {
this.activated = true;
}
}

return;
case 2:
for(int i = 0; i < GameState.blockTargets.length; ++i) {
if(GameState.blockTargets[i][0] == this.gridX + 1 && GameState.blockTargets[i][1] == this.gridY - 1) {
this.activated = true;
}
}

return;
default:
return;
}
}

public final void paint(Graphics g) {
switch(this.kind) {
case 0:
g.drawImage(spikeImage, this.screenX - GameMap.getInstance().cameraX - 4, this.screenY - GameMap.getInstance().cameraY - 9, 0);
break;
case 1:
if(this.activated) {
g.drawImage(gateOpenImage, this.screenX - GameMap.getInstance().cameraX - 10, this.screenY - GameMap.getInstance().cameraY - 36, 0);
} else {
g.drawImage(gateClosedImage, this.screenX - GameMap.getInstance().cameraX - 10, this.screenY - GameMap.getInstance().cameraY - 36, 0);
// While not activated, the open image is drawn over the closed one on every third frame, so the
// gate flickers.
if(GameState.frameCount % 3 == 0) {
g.drawImage(gateOpenImage, this.screenX - GameMap.getInstance().cameraX - 10, this.screenY - GameMap.getInstance().cameraY - 36, 0);
}
}

if(this.hintShown) {
// The -10 and +10 cancel, so the pointer sits at screenX - cameraX, 3 px above the gate image's
// top.
Cursor.drawPointer(g, this.screenX - GameMap.getInstance().cameraX - 10 + 10, this.screenY - GameMap.getInstance().cameraY - 36 - 3);
}
break;
case 2:
g.drawImage(arrowImage, this.screenX - GameMap.getInstance().cameraX, this.screenY - GameMap.getInstance().cameraY - 9, 0);
}

}

public final void onUpdate() {
switch(this.getMode()) {
case 0:
case 2:
default:
break;
case 1:
// Each facing moves diagonally: 0 is +x -y, 1 is +x +y, 2 is -x +y and 3 is -x -y.
int[] next = new int[2];
switch(this.facing) {
case 0:
next[0] = this.screenX + this.moveOffsets[0];
next[1] = this.screenY - this.moveOffsets[1];
break;
case 1:
next[0] = this.screenX + this.moveOffsets[0];
next[1] = this.screenY + this.moveOffsets[1];
break;
case 2:
next[0] = this.screenX - this.moveOffsets[0];
next[1] = this.screenY + this.moveOffsets[1];
break;
case 3:
next[0] = this.screenX - this.moveOffsets[0];
next[1] = this.screenY - this.moveOffsets[1];
}

int[] target = next;
// Facings 0 and 2 save prevScreenY before the move; facings 1 and 3 save prevScreenX.
switch(this.facing) {
case 0:
this.prevScreenY = this.screenY;
this.screenX = target[0];
this.screenY = target[1];
break;
case 1:
this.prevScreenX = this.screenX;
this.screenX = target[0];
this.screenY = target[1];
break;
case 2:
this.prevScreenY = this.screenY;
this.screenX = target[0];
this.screenY = target[1];
break;
case 3:
this.prevScreenX = this.screenX;
this.screenX = target[0];
this.screenY = target[1];
}

this.syncTileFromScreen();
// once a full tile width has been pushed, stop and occupy the new tile
if(this.lastX - this.screenX >= 20 || this.lastX - this.screenX <= -20) {
// At 2 px per update this takes 10 updates; for example, lastX 100 stops at screenX 120, with
// screenY moved 10.
this.setMode(0);
GameMap.getInstance().setTileFlag(GameMap.screenToTileX(this.screenX, this.screenY), GameMap.screenToTileY(this.screenX, this.screenY), 3);
this.lastX = this.screenX;
switch(this.kind) {
case 0:
for(int i = 0; i < GameState.blockTargets.length; ++i) {
// entry[0] is compared with the tile Y and entry[1] with the tile X, the same order as onEnter,
// which passes gridY as the first tile coordinate.
if(GameState.blockTargets[i][0] == this.getTileY() && GameState.blockTargets[i][1] == this.getTileX()) {
this.activated = true;
}
}

return;
case 1:
for(int i = 0; i < GameState.blockTargets.length; ++i) {
if(GameState.blockTargets[i][0] == this.getTileY() && GameState.blockTargets[i][1] == this.getTileX() - 1) {
this.activated = true;
}
}

return;
case 2:
for(int i = 0; i < GameState.blockTargets.length; ++i) {
if(GameState.blockTargets[i][0] == this.getTileY() + 1 && GameState.blockTargets[i][1] == this.getTileX() - 1) {
this.activated = true;
}
}
}
}
}

}

public final void markTile() {
GameMap.getInstance().clearTileState(GameMap.screenToTileX(this.screenX, this.screenY), GameMap.screenToTileY(this.screenX, this.screenY));
}

public final void refreshTile() {
GameMap.getInstance().clearTileState(GameMap.screenToTileX(this.screenX, this.screenY), GameMap.screenToTileY(this.screenX, this.screenY));
// Unlike markTile, this also decreases the count for the same cell.
GameMap.getInstance().decreaseTileCount(GameMap.screenToTileX(this.screenX, this.screenY), GameMap.screenToTileY(this.screenX, this.screenY));
}

public final boolean canMove() {
boolean walkable;
// Probes the cell one full move ahead: 20 px in x and 10 px in y in the facing direction. Any
// facing other than 0 to 3 reports walkable.
switch(this.facing) {
case 0:
walkable = GameMap.getInstance().isWalkable(GameMap.screenToTileX(this.screenX + 20, this.screenY - 10), GameMap.screenToTileY(this.screenX + 20, this.screenY - 10));
break;
case 1:
walkable = GameMap.getInstance().isWalkable(GameMap.screenToTileX(this.screenX + 20, this.screenY + 10), GameMap.screenToTileY(this.screenX + 20, this.screenY + 10));
break;
case 2:
walkable = GameMap.getInstance().isWalkable(GameMap.screenToTileX(this.screenX - 20, this.screenY + 10), GameMap.screenToTileY(this.screenX - 20, this.screenY + 10));
break;
case 3:
walkable = GameMap.getInstance().isWalkable(GameMap.screenToTileX(this.screenX - 20, this.screenY - 10), GameMap.screenToTileY(this.screenX - 20, this.screenY - 10));
break;
default:
walkable = true;
}

return walkable;
}

/**
 * The only shown path that can set activated back to false.
 */
public final void setActivated(boolean activated) {
this.activated = activated;
}

public final void setHintShown(boolean hintShown) {
this.hintShown = hintShown;
}

public final boolean getActivated() {
return this.activated;
}
}
