/*
 * Holds the current isometric tile map and draws it. loadTileInfo reads a shared table of per-tile
 * sizes and offsets, loadLevel fills a 70 by 70 grid of packed tile ids and marks wide tiles, and
 * the staged loadTileImages methods fill the image array that every drawing path indexes by id
 * minus one. Each frame, render updates the shared ScrollBuffer, then draws the tiles whose type
 * is not 1 together with the entities standing on them in map order. It then overlays place
 * labels, a header bar, a minimap and one fade step. A second per-tile array packs a state byte
 * and an entity count, read by the walkability, talk and drawing checks. A separate 23 by 23 grid,
 * chosen per map by selectFireMap, is drawn by drawFireTiles, and helpers convert between tile and
 * screen coordinates on a 20 by 10 pixel diamond.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameMap {
    // ──────────────────── constants / static fields ────────────────────
    private static GameMap instance = null;
    /**
     * Created lazily by the first render call with the screen size and then shared statically;
     * resetTiles and the two static helpers invalidate it, and each of them does nothing before
     * the first render.
     */
    private static ScrollBuffer scrollBuffer;

    /**
     * Set by loadMapFile to 10 times mapHeight; of the drawing code here, only the place labels in
     * render subtract it.
     */
    public static int originX = 0;      // map origin in pixels
    /**
     * Top-left of the view in map pixels; tile draw positions and labels subtract it, and
     * centerCamera sets it so that a given point lands mid-screen.
     */
    public static int cameraX;          // camera X
    public static int cameraY;          // camera Y
    /**
     * Copied from GameState in the constructor, so GameState must hold the screen size before
     * getInstance first runs; render's visible tile range is built from these two.
     */
    public static int viewWidth;        // visible area width (screen width)
    public static int viewHeight;       // visible area height (screen height)
    /**
     * Read from the map file header; every bounds check uses these rather than the array size, so
     * a map must be at most 70 by 70 to fit the arrays.
     */
    public static int mapWidth;         // map width in tiles
    public static int mapHeight;        // map height in tiles

    // ──────────────────── logic class state ────────────────────
    private short[][] tileIds = new short[70][70];      // tile id + flip flags
    /**
     * Runtime word per tile: the high byte is a state (1 covered by a wide tile, 2 anchor of one,
     * 3 to 7 written by setTileFlag) and the low byte is an entity count kept in 0..255;
     * drawVisibleTiles looks for entities only when that count is above 0.
     */
    private short[][] tileFlags = new short[70][70];     // runtime flags
    /**
     * Index i holds the image loaded from f-(i+1), so tile id n is drawn from index n - 1 and id 0
     * has no image; the 395 slots cover ids 1 to 395.
     */
    private Image[] tileImages; // tile images array
    /**
     * One row per tile id. Columns 0 and 1 are the span in tiles when unflipped and when flip is
     * 1, and columns 2 and 3 are the x and y offsets subtracted from the draw position. Column 4
     * is a type, where 1 marks the floor tiles that isWalkable accepts and drawTileLayer draws.
     */
    private short[][] tileInfo;        // tile attribute info
    // data used for labels
    private short[][] labelData = {
            {60, 216, 1, 1010, 266, 3}, {420, 0, 2, 550, 406, 0}, {682, 300, 1},
            {306, 254, 4, 280, -16, 0}, {520, 70, 3, 550, 280, 5}, {398, 100, 4, 990, 450, 6},
            {286, 310, 7, 420, -16, 5}, {738, 84, 6, 286, 326, 8}, {500, 10, 7, 438, 350, 11},
            {856, 148, 10, 116, 230, 8}, {276, 238, 9}, {536, -16, 8, 520, 490, 12},
            {418, -16, 13, 648, 84, 11}, {360, -16, 14, 790, 240, 12}, {520, 238, 13},
            {480, 10, 16}, {690, 506, 15, 306, 400, 19}, {196, 260, 18}, new short[0],
            {480, 8, 16, 456, 370, 20}, {588, 10, 19, 470, 358, 21}, {230, 50, 20},
            {188, 168, 21, 120, 298, 23}, {448, -16, 22, 424, 334, 24}, {368, -4, 23},
            {790, 100, 26, 120, 136, 27}, {136, 170, 25}, {922, 228, 25, 398, 142, 28},
            {436, 172, 27, 536, 130, 29}, {710, 66, 28}, {226, 300, 5}, {226, 300, 11},
            {166, 148, 0}, {166, 148, 5}, {166, 148, 5}, {166, 148, 11}, {166, 218, 11},
            {166, 218, 18}, {166, 218, 18}, {166, 218, 19}, {166, 218, 20},
            {286, 270, 5}, {286, 270, 11}, {286, 270, 18}, {60, 216, 1, 1010, 266, 3}
    };
    /**
     * Sixteen entries each; render uses the length of fadeOutColors, 16, as the bound that keeps
     * fadeStep in 0..15 during fade phases 1 to 6.
     */
    public int[] fadeInColors = {16777215, 301989887, 587202559, 872415231, 1157627903, 1442840575, 1728053247,
            2013265919, -1996488705, -1711276033, -1426063361, -1140850689, -855638017, -570425345, -285212673, -1};
    public int[] fadeOutColors = {0, 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704,
            -2013265920, -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216};
    /**
     * Kept in 0..15 by phases 1, 3, 5 and 6 of render; phase 7 raises it with no upper clamp.
     */
    public int fadeStep;        // current step in fade
    /**
     * When false, render skips the place labels and drawVisibleTiles skips every object and actor,
     * while tiles are still drawn.
     */
    public static boolean showEntities = true;
    /**
     * Rows read by loadDoorInfo. The minimap stops at the first row whose column 0 is -1 and marks
     * rows whose column 4 is in 0..29. resetTiles sets it to null, so loadDoorInfo must run again
     * before render draws the minimap.
     */
    public short[][] doorInfo;
    /**
     * -1 means no fire map is loaded yet, so the first selectFireMap call for a listed map always
     * reads its file, while repeat calls for the same group skip the read.
     */
    private short fireMapId;   // current fire map id
    /**
     * Uses the same id and flip packing as the main grid; loadFireMapFile fills it and
     * drawFireTiles draws it.
     */
    private short[][] fireTiles; // fire map tile data (23x23)

    // ──────────────────── initialization ────────────────────
    public static GameMap getInstance() {
        // The first call constructs the shared instance and nothing resets it, so the
        // constructor's copy of the screen size happens only once.
        if (instance == null) {
            instance = new GameMap();
        }
        return instance;
    }

    private GameMap() {
        fireMapId = -1;
        fireTiles = new short[23][23];
        viewWidth = GameState.screenWidth;
        viewHeight = GameState.screenHeight;
    }

    // ──────────────────── rendering ────────────────────
    public final void render(Graphics g) {
        // compute visible tile range
        int xStart = (cameraY + cameraX * 10 / 20) / 10;
        // The four bounds invert the projection screenX = 10*(tx-ty), screenY = 5*(tx+ty) at the
        // view corners. For example, camera (100, 50) with a 240 by 320 view gives xStart 10, xEnd
        // 55, yEnd 33, and yStart (50-170)/10 = -12, which is clamped to 0.
        int xEnd = (cameraY + viewHeight + (cameraX + viewWidth) * 10 / 20) / 10 + 1;
        int yStart = (cameraY - (cameraX + viewWidth) * 10 / 20) / 10;
        int yEnd = (cameraY + viewHeight - cameraX * 10 / 20) / 10 + 1;
        if (xStart < 0) xStart = 0;
        if (yStart < 0) yStart = 0;
        if (xEnd > mapWidth) xEnd = mapWidth;
        if (yEnd > mapHeight) yEnd = mapHeight;

        // The buffer is built only once with the screen size; later map changes invalidate it but
        // never recreate it.
        if (scrollBuffer == null) {
            scrollBuffer = ScrollBuffer.create(this, (short) GameState.screenWidth, (short) GameState.screenHeight);
        }
        scrollBuffer.scrollTo(cameraX, cameraY);
        scrollBuffer.drawBuffer(g);
        // Forces a full-screen clip for the tile and entity pass that follows the buffer draw.
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        // The range is widened by 6 tiles in x and 8 in y, then clamped again to the map inside
        // drawVisibleTiles. Images drawn up and left of their base tile by their offsets can then
        // still appear when that tile lies just outside the view.
        int margin = 6;
        drawVisibleTiles(g, xStart - margin, yStart - 8, xEnd + margin, yEnd + 8);

        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (showEntities) {
            g.setColor(16642505);
            // Each labelData row belongs to one GameState.mapId and holds triples of x, y and a
            // locationNames index. For example, row 0 draws locationNames[1] at map (60, 216) and
            // locationNames[3] at (1010, 266). Row 18 is empty, so that map draws no labels, and
            // row 44 repeats row 0.
            for (int i = 0; i < labelData[GameState.mapId].length; i += 3) {
                // The x position is shifted by originX as well as the camera, but the y position
                // only by the camera.
                int screenX = labelData[GameState.mapId][i] - originX - cameraX;
                int screenY = labelData[GameState.mapId][i + 1] - cameraY;
                short labelIdx = labelData[GameState.mapId][i + 2];
                String label = GameState.instance.locationNames[labelIdx];
                // black outline, then the label itself
                g.setColor(0);
                // Anchor 33 is BOTTOM|HCENTER, so the point is the text's bottom centre; the four
                // black copies offset one pixel diagonally form an outline before the label colour
                // is drawn on top.
                g.drawString(label, screenX - 1, screenY - 1, 33);
                g.drawString(label, screenX + 1, screenY - 1, 33);
                g.drawString(label, screenX - 1, screenY + 1, 33);
                g.drawString(label, screenX + 1, screenY + 1, 33);
                g.setColor(16370004);
                g.drawString(label, screenX, screenY, 33);
            }
        }

        // With a dialog open, both the header bar and the minimap are skipped.
        if (!GameState.dialogOpen) {
            g.drawImage(Cursor.panelImage, 0, 0, 0);
            g.setColor(16773578);
            // The map name shares the label table, indexed by chapter. Anchor 17 is TOP|HCENTER.
            g.drawString(GameState.instance.locationNames[GameState.mapId],
                    GameState.screenWidth >> 1,
                    (27 - GameState.lineHeight) / 2 + 2 + 1, 17);
        }

        // Each border tile becomes one white pixel at x = screenWidth - mapWidth/2 - 5 + (tx-ty)/2
        // and y = 32 + (tx+ty)/4. This is the tile diamond at one twentieth of the drawing scale,
        // placed near the top-right corner.
        if (!GameState.dialogOpen && GameState.minimapOn && GameState.isInputAllowed()) {
            for (int ty = 0; ty < mapHeight; ++ty) {
                for (int tx = 0; tx < mapWidth; ++tx) {
                    // Both branches draw the same pixel, the first for the top and bottom rows and
                    // the second for the first and last columns, so only the map outline appears
                    // while inner tiles are visited and skipped.
                    if (ty == 0 || ty == mapHeight - 1) {
                        g.setColor(0xffffff);
                        g.fillRect(GameState.screenWidth - mapWidth / 2 - 5 + (tx - ty) / 2,
                                32 + (tx + ty) / 4, 1, 1);
                    } else if (tx == 0 || tx == mapWidth - 1) {
                        g.setColor(0xffffff);
                        g.fillRect(GameState.screenWidth - mapWidth / 2 - 5 + (tx - ty) / 2,
                                32 + (tx + ty) / 4, 1, 1);
                    }
                }
            }
            // The player marker is drawn only on frames where frameCount % 4 is 0 or 1, so it
            // blinks two frames on and two off.
            if (GameState.frameCount % 4 < 2) {
                g.setColor(255);
                g.fillRect(GameState.screenWidth - mapWidth / 2 - 5 + (Player2.getInstance().getTileX() - Player2.getInstance().getTileY()) / 2,
                        32 + (Player2.getInstance().getTileX() + Player2.getInstance().getTileY()) / 4, 2, 2);
            }
            g.setColor(0xff0000);
            // Doors use column 1 in the tile-x slot and column 0 in the tile-y slot of the same
            // formula. For example, a row starting {4, 10} plots at x offset (10-4)/2 = 3 and y 32
            // + 14/4 = 35.
            for (int d = 0; d < doorInfo.length; ++d) {
                if (doorInfo[d][0] == -1) break;
                if (doorInfo[d][4] < 30 && doorInfo[d][4] >= 0) {
                    g.fillRect(GameState.screenWidth - mapWidth / 2 - 5 + (doorInfo[d][1] - doorInfo[d][0]) / 2,
                            32 + (doorInfo[d][1] + doorInfo[d][0]) / 4, 2, 2);
                }
            }
        }

        // scene specific drawing
        // Fade phases advance only while not paused, so a paused frame keeps the same step. Phase
        // 1 counts up to 15 and goes to 2. Phase 3 counts down to 0 and goes to 4. Phase 5 counts
        // up and goes to 6. Phase 6 counts down and goes to 4.
        switch (GameState.animPhase) {
            case 1: {
                if (!GameState.dialogOpen) {
                    fadeStep++;
                    if (fadeStep >= fadeOutColors.length) {
                        fadeStep = fadeOutColors.length - 1;
                        GameState.animPhase = 2;
                    }
                }
                // In phase 1 every actor is painted a second time after the labels, header and
                // minimap, so it appears above that overlay; the tile pass already drew the actors
                // that stand on tiles with a non-zero count.
                int count = ActorRegistry.getInstance().actors.size();
                for (int i = 0; i < count; i++) {
                    MapSprite sprite = (MapSprite) ActorRegistry.getInstance().actors.elementAt(i);
                    if (sprite != null) {
                        sprite.paint(g);
                    }
                }
                break;
            }
            case 2: {
                // Phase 2, reached when the count-up ends, keeps painting all actors over the
                // overlay each frame without touching fadeStep.
                int count = ActorRegistry.getInstance().actors.size();
                for (int i = 0; i < count; i++) {
                    MapSprite sprite = (MapSprite) ActorRegistry.getInstance().actors.elementAt(i);
                    if (sprite != null) {
                        sprite.paint(g);
                    }
                }
                break;
            }
            case 3: {
                if (!GameState.dialogOpen) {
                    fadeStep--;
                    if (fadeStep < 0) {
                        fadeStep = 0;
                        GameState.animPhase = 4;
                    }
                }
                break;
            }
            // Phase 4 neither changes fadeStep nor paints anything.
            case 4: {
                break;
            }
            case 5: {
                if (!GameState.dialogOpen) {
                    fadeStep++;
                    if (fadeStep >= fadeOutColors.length) {
                        fadeStep = fadeOutColors.length - 1;
                        GameState.animPhase = 6;
                    }
                }
                break;
            }
            case 6: {
                if (!GameState.dialogOpen) {
                    fadeStep--;
                    if (fadeStep < 0) {
                        fadeStep = 0;
                        GameState.animPhase = 4;
                    }
                }
                break;
            }
            // Phase 7 keeps raising fadeStep while no dialog is open and never changes phase here.
            case 7: {
                if (!GameState.dialogOpen) {
                    fadeStep++;
                }
                break;
            }
        }
    }

    // draw the type 1 tiles of a pixel region
    public final void drawTileLayer(Graphics g, int pixelX, int pixelY, int pixelW, int pixelH) {
        // Starts from the tile under pixel (pixelX, pixelY), using the same inversion as
        // computeTileX. For example, pixel (40, 30) gives baseX (30+20)/10 = 5 and baseY
        // (30-20)/10 = 1.
        int baseX = (pixelY + pixelX * 10 / 20) / 10 + 0;
        int baseY = (pixelY - pixelX * 10 / 20) / 10 + 0;
        // Each row step adds one to both baseX and baseY, which moves 10 pixels down the screen.
        // Rows -1 through pixelH/10 + 1 therefore cover the region with a spare row above and
        // below.
        int maxRows = pixelH / 10 + 2;
        for (int row = -1; row < maxRows; ++row) {
            int cols = pixelW / 20 + 2;
            // Each column step moves to tile (mapX+1, mapY-1), 20 pixels right. Depth 1 is drawn
            // first and visits the tile one lower in y, half a tile right and 5 pixels up, so the
            // depth-0 tile overlaps it.
            for (int col = -1; col < cols; ++col) {
                for (int depth = 1; depth >= 0; --depth) {
                    int mapX = baseX + col;
                    int mapY = baseY - col - depth;
                    if (mapX >= 0 && mapX < mapWidth && mapY >= 0 && mapY < mapHeight) {
                        // Tile words keep the id in the low 11 bits and a flip code in bits 12 to
                        // 15, with bit 11 not read. Only floor tiles (type 1) are drawn here, and
                        // id 0 is skipped before tileImages is indexed.
                        int tileId = tileIds[mapX][mapY] & '\u07ff';
                        int flip = tileIds[mapX][mapY] >> 12 & 15;
                        int screenX = ((mapX + 1) - (mapY + 1)) * 20 / 2 - cameraX
                                - tileInfo[tileId][2];
                        int screenY = ((mapX + 1) + (mapY + 1)) * 10 / 2 - cameraY
                                - tileInfo[tileId][3];
                        if (tileId != 0 && tileInfo[tileId][4] == 1) {
                            // While ScrollBuffer.scrolling is set, each tile goes through
                            // drawStrip with its image size instead of being drawn directly.
                            if (ScrollBuffer.scrolling) {
                                short w = (short) tileImages[tileId - 1].getWidth();
                                short h = (short) tileImages[tileId - 1].getHeight();
                                ScrollBuffer.getInstance().drawStrip(g, tileId, screenX, screenY, flip, w, h);
                            } else {
                                drawTileById(g, tileId, screenX, screenY, flip);
                            }
                        }
                    }
                }
            }
            baseX++;
            baseY++;
        }
    }

    // draw a single tile by id at given coordinates
    public final void drawTileById(Graphics g, int tileId, int x, int y, int flip) {
        // Callers must pass an id of at least 1, since index tileId - 1 is read.
        drawTileImage(g, tileImages[tileId - 1], x, y, flip);
    }

    // draw tiles and entities in the given tile range
    private void drawVisibleTiles(Graphics g, int startTileX, int startTileY, int endTileX, int endTileY) {
        // Clamps the range to the map. tx is the outer loop, so each column is walked from low to
        // high ty, and on a tile its entities are painted before the tile's own image.
        int adjSx = (startTileX < 0) ? 0 : startTileX;
        int adjSy = (startTileY < 0) ? 0 : startTileY;
        int adjEx = (endTileX > GameMap.mapWidth) ? GameMap.mapWidth : endTileX;
        int adjEy = (endTileY > mapHeight) ? mapHeight : endTileY;

        for (int tx = adjSx; tx < adjEx; ++tx) {
            for (int ty = adjSy; ty < adjEy; ++ty) {
                int rawId = tileIds[tx][ty] & '\u07ff';
                int flipFlag = tileIds[tx][ty] >> 12 & 15;

                // Objects and actors are searched for only on tiles whose count byte is above 0,
                // so anything on a tile whose count was never raised is not painted.
                if (showEntities && (tileFlags[tx][ty] & 0xFF) > 0) {
                    // map objects on this tile
                    if (ThingManager.things != null) {
                        int cnt = ThingManager.things.size();
                        for (int i = 0; i < cnt; ++i) {
                            MapObject obj = (MapObject) ThingManager.things.elementAt(i);
                            if (obj == null) continue;
                            // A type 2 object is also painted from the tile one lower in both x
                            // and y. A type 8 object is placed by converting its pixel position
                            // with computeTileX and computeTileY rather than by its tile fields.
                            if (tx == obj.tileX && ty == obj.tileY) {
                                obj.paint(g);
                                continue;
                            }
                            if (obj.type == 2 && tx == obj.tileX - 1 && ty == obj.tileY - 1) {
                                obj.paint(g);
                                continue;
                            }
                            if (obj.type == 8) {
                                int cx = computeTileX(obj.pixelY, obj.pixelX);
                                int cy = computeTileY(obj.pixelY, obj.pixelX);
                                if (tx == cx && ty == cy) {
                                    obj.paint(g);
                                }
                            }
                        }
                    }

                    // actors on this tile
                    int actorCnt = ActorRegistry.getInstance().actors.size();
                    for (int i = 0; i < actorCnt; ++i) {
                        MapSprite spr = (MapSprite) ActorRegistry.getInstance().actors.elementAt(i);
                        if (spr == null) continue;
                        if (tx == spr.getTileX() && ty == spr.getTileY()) {
                            spr.paint(g);
                        }
                    }
                }

                // With GameState.showTiles (the tile switch) off, only entities are drawn.
                if (!GameState.showTiles) {
                    continue;
                }

                // draw tile image
                short tileType = tileInfo[rawId][4];
                // Type 1 tiles are left to the floor layer and id 0 is empty. For the rest, the
                // image's top-left is the tile's base point minus the tileInfo offsets.
                if (tileType != 1 && rawId != 0) {
                    int drawX = 20 * ((tx + 1) - (ty + 1)) / 2 - tileInfo[rawId][2] - cameraX;
                    int drawY = 10 * ((tx + 1) + (ty + 1)) / 2 - tileInfo[rawId][3] - cameraY;
                    short span = tileInfo[rawId][0];
                    // For flip 1 the x offset is measured from the image's right edge, so the
                    // mirrored image keeps the same anchor, and the span comes from column 1. For
                    // example, width 60 and offset 20 put the left edge 20 pixels left of the base
                    // unflipped and 40 pixels left when mirrored.
                    if (flipFlag == 1) {
                        drawX = 20 * ((tx + 1) - (ty + 1)) / 2 - (tileImages[rawId - 1].getWidth() - tileInfo[rawId][2]) - cameraX;
                        span = tileInfo[rawId][1];
                    }
                    // rectOverlaps against the screen rectangle gates the draw. An exception from
                    // one tile is printed, and the loop still reaches that tile's covered and
                    // anchor checks.
                    try {
                        if (SoundManager.rectOverlaps(drawX, drawY, tileImages[rawId - 1].getWidth(), tileImages[rawId - 1].getHeight(),
                                0, 0, GameState.screenWidth, GameState.screenHeight)) {
                            drawTileImage(g, tileImages[rawId - 1], drawX, drawY, flipFlag);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // tile covered by a wide tile: stop this column
                    if ((tileFlags[tx][ty] >> 8 & 255) == 1) break;
                    // anchor of a wide tile: draw the tiles it covers
                    if ((tileFlags[tx][ty] >> 8 & 255) == 2 && span > 1) {
                        // Example: a span-3 anchor at (10, 5) has covered tiles (8, 5) and (9, 5).
                        // Columns 8 and 9 were walked earlier and stopped there, so this call now
                        // draws their rows 6 onward after the wide image. tx is passed as the
                        // exclusive end, so column 10 is not repeated.
                        drawVisibleTiles(g, tx - span + 1, ty + 1, tx, adjEy);
                    }
                } else if ((tileFlags[tx][ty] >> 8 & 255) == 1) {
                    break;
                }
            }
        }
    }

    // ──────────────────── tile state helpers ────────────────────
    public final void setTileFlag(int x, int y, int type) {
        // Out-of-map coordinates are ignored. Each type writes a whole word, replacing any covered
        // or anchor state; types 1 to 4 set the count to 1 and type 5 sets it to 0, while other
        // types change nothing. For example, type 3 stores 0x501, which is state 5 with count 1.
        if (x >= mapWidth || y >= mapHeight || x < 0 || y < 0) return;
        if (type == 1) tileFlags[x][y] = 0x301;
        else if (type == 2) tileFlags[x][y] = 0x401;
        else if (type == 3) tileFlags[x][y] = 0x501;
        else if (type == 4) tileFlags[x][y] = 0x601;
        else if (type == 5) tileFlags[x][y] = 0x700;
    }

    public final void clearTileState(int x, int y) {
        if (x >= mapWidth || y >= mapHeight || x < 0 || y < 0) return;
        // Keeps only the count byte, so covered, anchor and setTileFlag states are all cleared.
        int count = tileFlags[x][y] & 0xFF;
        tileFlags[x][y] = (short) count;
    }

    public final boolean isTalkTile(int x, int y) {
        // True only for state 3, which is what setTileFlag type 1 writes.
        if (x >= mapWidth || y >= mapHeight || x < 0 || y < 0) return false;
        int state = tileFlags[x][y] >> 8 & 255;
        return state == 3;
    }

    public final void increaseTileCount(int x, int y) {
        if (x >= mapWidth || y >= mapHeight || x < 0 || y < 0) return;
        int state = tileFlags[x][y] >> 8 & 255;
        int cnt = tileFlags[x][y] & 255;
        ++cnt;
        // Example: a count of 255 becomes 256, whose high byte is non-zero, so it is pinned at 255
        // and never spills into the state byte.
        if ((cnt >> 8 & 255) != 0) cnt = 255;
        tileFlags[x][y] = (short) ((state << 8) + cnt);
    }

    public final void decreaseTileCount(int x, int y) {
        if (x >= mapWidth || y >= mapHeight || x < 0 || y < 0) return;
        int state = tileFlags[x][y] >> 8 & 255;
        int cnt = tileFlags[x][y] & 255;
        --cnt;
        // Held at 0, so extra decrements leave the count at 0.
        if (cnt < 0) cnt = 0;
        tileFlags[x][y] = (short) ((state << 8) + cnt);
    }

    public final boolean isWalkable(int x, int y) {
        if (x >= mapWidth || y >= mapHeight || x < 0 || y < 0) return false;
        int tileId = tileIds[x][y] & '\u07ff';
        // Empty and non-floor tiles block. On a floor tile, states 3, 5, 6 and 7 (setTileFlag
        // types 1, 3, 4 and 5) block, while state 4 (type 2) and the covered and anchor states 1
        // and 2 allow walking.
        if (tileId == 0) return false;
        if (tileInfo[tileId][4] != 1) return false;
        int state = tileFlags[x][y] >> 8 & 255;
        return state != 3 && state != 5 && state != 6 && state != 7;
    }

    // ──────────────────── camera & coordinate helpers ────────────────────
    public static void centerCamera(int px, int py) {
        // Example: px 400 on a 240-wide screen gives cameraX 280, which puts that point at screen
        // x 120.
        cameraX = px - GameState.screenWidth / 2;
        cameraY = py - GameState.screenHeight / 2;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    public static int tileToScreenX(int tx, int ty) {
        // Uses the same diamond projection as the drawing code without its +1 shift. tileToScreenY
        // adds 5, giving a point 5 pixels above the base row that drawVisibleTiles uses for the
        // same tile.
        return 20 * (tx - ty) / 2;
    }

    public static int tileToScreenY(int tx, int ty) {
        return 10 * (tx + ty) / 2 + 5;
    }

    public static final int screenToTileX(int sx, int sy) {
        // Screen x and y are passed to computeTileX as (sy, sx) to match its (py, px) parameter
        // order.
        return computeTileX(sy, sx);
    }

    public static final int screenToTileY(int sx, int sy) {
        return computeTileY(sy, sx);
    }

    public static int computeTileX(int py, int px) {
        int tX = 0;
        // raw / 200 equals (px + 2*py) / 20, the inverse of the 20 by 10 diamond. For example, px
        // 50 and py 40 give 1300/200 = 6, and computeTileY gives 300/200 = 1, so tile (6, 1). Java
        // division truncates toward zero, so a negative raw with a remainder steps down one: -50
        // gives 0, then -1, which is a floor.
        int raw = py * 20 + px * 10;
        tX = raw / (20 * 10);
        if (raw % (20 * 10) != 0 && raw < 0) --tX;
        return tX;
    }

    public static int computeTileY(int py, int px) {
        int tY = 0;
        int raw = py * 20 - px * 10;
        // Applies the same floor correction on the y axis, using 2*py - px.
        tY = raw / (20 * 10);
        if (raw % (20 * 10) != 0 && raw < 0) --tY;
        return tY;
    }

    // ──────────────────── loading data ────────────────────
    public final void loadTileInfo() {
        // Loaded once for all maps. If the stream cannot be read from the start, tileInfo stays
        // null and the error is only logged, so a later call tries again. Each value is stored as
        // an int in the file and narrowed to short.
        if (tileInfo != null) return;
        String resPath = "/mapdata/refe.dat";
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resPath));
            int rows = dis.readInt();
            int cols = dis.readInt();
            tileInfo = new short[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    tileInfo[i][j] = (short) dis.readInt();
                }
            }
            dis.close();
        } catch (Exception e) {
            SoundManager.logMessage("loadIconRefe===" + e.toString());
        }
    }

    public final void loadLevel(int mapId) {
        int fileId = mapId;
        // Maps 0 to 29 and any id above 44 use their own file number. 30–31 share file 30, 32–35
        // share 31, 36–40 share 32, 41–43 share 33, and 44 reuses file 0, matching labelData row
        // 44. loadTileInfo must have succeeded first because loadMapFile reads tileInfo, and the
        // boolean result is ignored, so a failed read appears only in the log.
        if (mapId >= 30) {
            switch (mapId) {
                case 30:
                case 31:
                    fileId = 30;
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                    fileId = 31;
                    break;
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                    fileId = 32;
                    break;
                case 41:
                case 42:
                case 43:
                    fileId = 33;
                    break;
                case 44:
                    fileId = 0;
                    break;
            }
        }
        loadMapFile("/mapinfo/map_" + fileId + ".dat");
    }

    public final void selectFireMap(int mapId) {
        // Maps share eight fire files in groups. Ids not listed here (3, 5, 11, 17, 18, 30 to 43
        // and above 44) leave the current fire grid unchanged. Maps 0 and 44 fall in the same
        // group, as in loadLevel.
        switch (mapId) {
            case 0:
            case 12:
            case 13:
            case 14:
            case 28:
            case 44:
                if (fireMapId == 0) return;
                fireMapId = 0;
                loadFireMapFile("/firedata/fmap_0.dat");
                return;
            case 7:
            case 8:
            case 9:
            case 29:
                if (fireMapId == 1) return;
                fireMapId = 1;
                loadFireMapFile("/firedata/fmap_1.dat");
                return;
            case 1:
            case 2:
            case 4:
            case 21:
                if (fireMapId == 3) return;
                fireMapId = 3;
                loadFireMapFile("/firedata/fmap_3.dat");
                return;
            case 6:
            case 26:
            case 27:
                if (fireMapId == 2) return;
                fireMapId = 2;
                loadFireMapFile("/firedata/fmap_2.dat");
                return;
            case 10:
            case 25:
                if (fireMapId == 5) return;
                fireMapId = 5;
                loadFireMapFile("/firedata/fmap_5.dat");
                return;
            case 23:
            case 24:
                if (fireMapId == 4) return;
                fireMapId = 4;
                loadFireMapFile("/firedata/fmap_4.dat");
                return;
            case 22:
                if (fireMapId == 6) return;
                fireMapId = 6;
                loadFireMapFile("/firedata/fmap_6.dat");
                return;
            case 15:
            case 16:
            case 19:
            case 20:
                if (fireMapId == 7) return;
                fireMapId = 7;
                loadFireMapFile("/firedata/fmap_7.dat");
                return;
        }
    }

    private boolean loadMapFile(String path) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            // Header: a UTF string and a byte are skipped, then width and height are read as ints
            // and two more ints are skipped. The grid follows as width*height shorts with x in the
            // outer loop.
            dis.readUTF();
            dis.readByte();
            mapWidth = dis.readInt();
            mapHeight = dis.readInt();
            // Example: mapHeight 40 gives originX 400, which is minus tileToScreenX(0, 40), the
            // distance the map's left corner lies left of pixel x 0.
            originX = 20 * mapHeight / 2;
            dis.readInt(); // skipped fields
            dis.readInt();
            // load tile grid
            for (int i = 0; i < mapWidth; ++i) {
                for (int j = 0; j < mapHeight; ++j) {
                    tileIds[i][j] = dis.readShort();
                }
            }
            // mark the tiles covered by wide tiles
            for (int j = 0; j < mapHeight; ++j) {
                for (int i = 0; i < mapWidth; ++i) {
                    int id = tileIds[i][j] & '\u07ff';
                    int flip = tileIds[i][j] >> 12 & 15;
                    if (id == 0) continue;
                    // determine span
                    short span = 0;
                    // Column 0 is the span for unflipped tiles and column 1 the span for flip 1.
                    // When only one side is wider than one tile, the other orientation counts as
                    // span 0, and flip codes 2 and 3 follow the unflipped choice.
                    if (tileInfo[id][0] > 1 && tileInfo[id][1] > 1) {
                        span = (flip == 1) ? tileInfo[id][1] : tileInfo[id][0];
                    } else if (tileInfo[id][0] > 1 && tileInfo[id][1] <= 1) {
                        span = (flip == 1) ? 0 : tileInfo[id][0];
                    } else if (tileInfo[id][0] <= 1 && tileInfo[id][1] > 1) {
                        span = (flip == 1) ? tileInfo[id][1] : 0;
                    }
                    if (span <= 1) continue;
                    // mark preceding tiles as covered
                    for (int k = i - 1; k >= i - span + 1 && k >= 0; k--) {
                        // Example: span 3 at i = 10 marks (9, j) and (8, j) as 0x100 and (10, j)
                        // as 0x200, zeroing their counts. Near x = 0 the k >= 0 bound stops early,
                        // and tiles already anchored keep their state.
                        int state = tileFlags[k][j] >> 8 & 255;
                        if (state != 2) {
                            tileFlags[k][j] = 0x100; // covered
                        }
                    }
                    tileFlags[i][j] = 0x200; // anchor of the wide tile
                }
            }
            dis.close();
        } catch (Exception e) {
            // On any read error the message is logged and false is returned, and tiles read so far
            // stay in the grid.
            SoundManager.logMessage("loadMap===" + e.toString());
            return false;
        }
        return true;
    }

    public final void resetTiles() {
        // Zeroes the full 70 by 70 arrays rather than just the last map's size, so no id, state or
        // count carries over. doorInfo stays null until loadDoorInfo runs again, and render's
        // minimap reads it.
        doorInfo = null;
        for (int i = 0; i < tileIds.length; i++) {
            for (int j = 0; j < tileIds[i].length; j++) {
                tileIds[i][j] = 0;
                tileFlags[i][j] = 0;
            }
        }
        if (scrollBuffer != null) scrollBuffer.invalidate();
    }

    /**
     * Both static helpers repeat the last step of resetTiles and do nothing before render has
     * created the buffer.
     */
    public static void refreshScrollBuffer() {
        if (scrollBuffer != null) scrollBuffer.invalidate();
    }

    public static void invalidateScrollBuffer() {
        if (scrollBuffer != null) scrollBuffer.invalidate();
    }

    public final void loadDoorInfo(short id) {
        try {
            // Reads mapDoor_ followed by the id. The header is two shorts for rows and columns,
            // then rows*cols shorts follow.
            DataInputStream dis = new DataInputStream(GameMap.class
                    .getResourceAsStream("/mapinfo/mapDoor_" + id + ".dat"));
            short rows = dis.readShort();
            short cols = dis.readShort();
            doorInfo = new short[rows][cols];
            for (short i = 0; i < rows; i++) {
                for (short j = 0; j < cols; j++) {
                    doorInfo[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            SoundManager.logMessage("initMapDoorInfo===" + e.toString());
        }
        // The check uses GameState.mapId rather than the id argument; for maps 4, 9, 16 and 22 the
        // door rows are also passed to GameState.loadBlocks with 0.
        if (GameState.mapId == 4 || GameState.mapId == 9 || GameState.mapId == 22 || GameState.mapId == 16) {
            GameState.instance.loadBlocks(doorInfo, 0);
        }
    }

    /**
     * Does the same diamond walk as drawTileLayer, but over the 23 by 23 fire grid with a fixed 35
     * rows and 15 columns. Positions are relative to (pixelX, pixelY) instead of the camera.
     */
    public final void drawFireTiles(Graphics g, int pixelX, int pixelY, int pixelW, int pixelH) {
        int baseX = (pixelY + pixelX * 10 / 20) / 10 + 0;
        int baseY = (pixelY - pixelX * 10 / 20) / 10 + 0;
        for (int i = -1; i < 34; ++i) {
            for (int j = -1; j < 14; ++j) {
                for (int k = 1; k >= 0; --k) {
                    int fx = baseX + j;
                    int fy = baseY - j - k;
                    if (fx >= 0 && fx < 23 && fy >= 0 && fy < 23) {
                        int tileId = fireTiles[fx][fy] & '\u07ff';
                        int flip = fireTiles[fx][fy] >> 12 & 15;
                        int screenX = 20 * (fx + 1 - (fy + 1)) / 2 - pixelX - tileInfo[tileId][2];
                        int screenY = 10 * (fx + 1 + (fy + 1)) / 2 - pixelY - tileInfo[tileId][3];
                        if (tileId == 0) continue;
                        // With fireMapId 3 or lower, the last row (fy 22, except the corner) moves
                        // 10 pixels left; with fire map 7, the last column (fx 22, except the
                        // corner) moves 10 pixels right.
                        if (fireMapId <= 3 && fy == 22 && fx < 22) {
                            screenX -= 10;
                        } else if (fireMapId == 7 && fx == 22 && fy < 22) {
                            screenX += 10;
                        }
                        drawTileById(g, tileId, screenX, screenY, flip);
                    }
                }
            }
            baseX++;
            baseY++;
        }
    }

    /**
     * Uses the same header layout as loadMapFile. The width and height read here bound the copy,
     * so the file must be at most 23 by 23 to fit fireTiles.
     */
    private boolean loadFireMapFile(String path) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            dis.readUTF();
            dis.readByte();
            int w = dis.readInt();
            int h = dis.readInt();
            dis.readInt();
            dis.readInt();
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    fireTiles[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            SoundManager.logMessage("loadFireMap===" + e.toString());
            return false;
        }
        return true;
    }

    // ──────────────────── tile image loading helpers ────────────────────
    public final void allocTileImages() {
        try {
            // Image loading is split across load steps 26..47 of GameState.stepCounter, one
            // batch of 20 per call, so each method acts only at its own stage. The stage advances
            // only after the batch's last image loads, so a failed batch repeats on the next call.
            if (GameState.stepCounter == 26) {
                // The array is created only once and kept across maps; this stage's only other
                // effect is moving stepCounter from 26 to 27.
                if (tileImages == null) tileImages = new Image[395];
                GameState.stepCounter = 27;
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    /**
     * Stage 27 loads ids 1 to 20 into indexes 0 to 19 and moves to 28; each following method
     * handles the next 20 ids one stage later.
     */
    public final void loadTileImages0To19() {
        try {
            if (GameState.stepCounter == 27) {
                for (int i = 0; i < 20; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 19) GameState.stepCounter = 28;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    /**
     * Stage 28 loads f-21 to f-40 into indexes 20 to 39, ready for the stage-29 batch.
     */
    public final void loadTileImages20To39() {
        try {
            if (GameState.stepCounter == 28) {
                for (int i = 20; i < 40; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 39) GameState.stepCounter = 29;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages40To59() {
        try {
            if (GameState.stepCounter == 29) {
                for (int i = 40; i < 60; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 59) GameState.stepCounter = 30;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages60To79() {
        try {
            if (GameState.stepCounter == 30) {
                for (int i = 60; i < 80; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 79) GameState.stepCounter = 31;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages80To99() {
        try {
            if (GameState.stepCounter == 31) {
                for (int i = 80; i < 100; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 99) GameState.stepCounter = 32;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages100To119() {
        try {
            if (GameState.stepCounter == 32) {
                for (int i = 100; i < 120; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 119) GameState.stepCounter = 33;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages120To139() {
        try {
            if (GameState.stepCounter == 33) {
                for (int i = 120; i < 140; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 139) GameState.stepCounter = 34;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages140To159() {
        try {
            if (GameState.stepCounter == 34) {
                for (int i = 140; i < 160; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 159) GameState.stepCounter = 35;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages160To179() {
        try {
            if (GameState.stepCounter == 35) {
                for (int i = 160; i < 180; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 179) GameState.stepCounter = 36;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages180To199() {
        try {
            if (GameState.stepCounter == 36) {
                for (int i = 180; i < 200; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 199) GameState.stepCounter = 37;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    /**
     * Stage 37 fills indexes 200 to 219 from f-201 to f-220.
     */
    public final void loadTileImages200To219() {
        try {
            if (GameState.stepCounter == 37) {
                for (int i = 200; i < 220; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 219) GameState.stepCounter = 38;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages220To239() {
        try {
            if (GameState.stepCounter == 38) {
                for (int i = 220; i < 240; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 239) GameState.stepCounter = 39;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages240To259() {
        try {
            if (GameState.stepCounter == 39) {
                for (int i = 240; i < 260; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 259) GameState.stepCounter = 40;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages260To279() {
        try {
            if (GameState.stepCounter == 40) {
                for (int i = 260; i < 280; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 279) GameState.stepCounter = 41;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages280To299() {
        try {
            if (GameState.stepCounter == 41) {
                for (int i = 280; i < 300; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 299) GameState.stepCounter = 42;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    /**
     * Stage 42 fills indexes 300 to 319 from f-301 to f-320.
     */
    public final void loadTileImages300To319() {
        try {
            if (GameState.stepCounter == 42) {
                for (int i = 300; i < 320; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 319) GameState.stepCounter = 43;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages320To339() {
        try {
            if (GameState.stepCounter == 43) {
                for (int i = 320; i < 340; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 339) GameState.stepCounter = 44;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages340To359() {
        try {
            if (GameState.stepCounter == 44) {
                for (int i = 340; i < 360; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 359) GameState.stepCounter = 45;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    public final void loadTileImages360To379() {
        try {
            if (GameState.stepCounter == 45) {
                for (int i = 360; i < 380; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 379) GameState.stepCounter = 46;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    /**
     * The last batch holds only 15 images, indexes 380 to 394, which fills the 395-slot array and
     * leaves stepCounter at 47.
     */
    public final void loadTileImages380To394() {
        try {
            if (GameState.stepCounter == 46) {
                for (int i = 380; i < 395; i++) {
                    tileImages[i] = SoundManager.loadImage("/mapdata/f-" + (i + 1) + ".gxz");
                    if (i == 394) GameState.stepCounter = 47;
                }
            }
        } catch (Exception e) {
            SoundManager.logMessage("loadMap222===" + e.toString());
        }
    }

    // draw tile image respecting flip flag
    private static void drawTileImage(Graphics g, Image img, int x, int y, int flip) {
        // Anchor 20 is TOP|LEFT, so (x, y) is the image's top-left corner. Flip 1 mirrors
        // left-right, 2 flips top-bottom, 3 turns the image 180 degrees, and any other value of
        // the 4-bit field draws nothing.
        int w = img.getWidth();
        int h = img.getHeight();
        if (flip == 0) {
            g.drawImage(img, x, y, 20);
        } else if (flip == 1) {
            g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR, x, y, 20);
        } else if (flip == 2) {
            g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, 20);
        } else if (flip == 3) {
            g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT180, x, y, 20);
        }
    }
}
