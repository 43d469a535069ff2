/*
 * Keeps a screen-sized off-screen image of the tile map as a ring buffer, so that moving the
 * camera repaints only the newly exposed rows and columns instead of the whole view. create builds
 * the single instance and must run before getInstance, scrollTo or drawBuffer are used. scrollTo
 * shifts the ring origin (offsetX, offsetY) and repaints strips through the GameMap renderer,
 * setting phase before each strip so drawStrip can map tile positions into buffer coordinates.
 * drawBuffer then copies the four quadrants to the screen so the ring origin lands at the screen's
 * top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 环形缓冲的地图背景：滚动时只重绘新露出的条带
public final class ScrollBuffer {

    private static ScrollBuffer instance;

    public Image buffer = null;

    /**
     * Ring origin: the buffer position shown at the screen's top-left, kept in 0..size by
     * wrapCoordinate or reset to 0 by redrawAll.
     */
    private short offsetX = 0;
    private short offsetY = 0;
    private short width;
    private short height;

    /**
     * Camera position at the last draw; scrollTo compares against it to find how far the view
     * moved.
     */
    private int lastX;
    private int lastY;

    // 当前正在重绘的条带编号，drawStrip 据此换算坐标与裁剪
    private byte phase;

    /**
     * wrapPending marks an origin step that wrapCoordinate could not fold back into range;
     * needsRedraw forces a full repaint on the next scrollTo.
     */
    private boolean wrapPending = false;
    private boolean needsRedraw = true;

    /**
     * True only while scrollTo is drawing exposed strips.
     */
    static boolean scrolling = false;

    public Graphics bufferGraphics;

    private GameMap renderer;

    private ScrollBuffer() {
    }

    /**
     * Only the first call allocates the image and stores the map and size; later calls return the
     * same instance and ignore their arguments.
     */
    static ScrollBuffer create(GameMap map, short w, short h) {
        if (instance == null) {
            instance = new ScrollBuffer();
            instance.buffer = Image.createImage(w, h);
            instance.renderer = map;
            instance.width = w;
            instance.height = h;
            instance.bufferGraphics = instance.buffer.getGraphics();
            instance.needsRedraw = true;
        }
        return instance;
    }

    public static ScrollBuffer getInstance() {
        return instance;
    }

    public final void scrollTo(int cam_x, int cam_y) {
        if (needsRedraw) {
            redrawAll(cam_x, cam_y);
            needsRedraw = false;
            return;
        }
        if (cam_x == lastX && cam_y == lastY) return;

        // Positive values mean the camera moved left or up; moving from x 100 to 108 gives dx -8.
        int dx = lastX - cam_x;
        int dy = lastY - cam_y;

        // A jump larger than the buffer leaves nothing reusable, so the whole view is repainted.
        if (absolute(dx) > width || absolute(dy) > height) {
            redrawAll(cam_x, cam_y);
            return;
        }

        offsetX = wrapCoordinate(offsetX, dx, width);
        offsetY = wrapCoordinate(offsetY, dy, height);

        // The offsets were already changed, but redrawAll resets them to 0, so the out-of-range
        // values never reach drawing.
        if (wrapPending) {
            redrawAll(cam_x, cam_y);
            wrapPending = false;
            return;
        }

        scrolling = true;

        // Camera moved right: the strip just before the new offsetX holds the columns now shown at
        // the screen's right edge. With width 176, offsetX 0 and dx -8, offsetX becomes 8, the
        // strip covers buffer x 0..7 and map x cam_x+168. It is drawn in two parts split at height
        // - offsetY because the buffer wraps vertically there.
        if (dx < 0) {
            bufferGraphics.setClip(offsetX + dx, 0, -dx, height);
            bufferGraphics.fillRect(offsetX + dx, 0, -dx, height);
            phase = 11;
            renderer.drawTileLayer(bufferGraphics, cam_x + width + dx, cam_y, -dx, height - offsetY);
            phase = 12;
            renderer.drawTileLayer(bufferGraphics, cam_x + width + dx, cam_y + height - offsetY, -dx, offsetY);
        } else if (dx > 0) {
            bufferGraphics.setClip(offsetX, 0, dx, height);
            bufferGraphics.fillRect(offsetX, 0, dx, height);
            phase = 21;
            renderer.drawTileLayer(bufferGraphics, cam_x, cam_y, dx, height - offsetY);
            phase = 22;
            renderer.drawTileLayer(bufferGraphics, cam_x, cam_y + height - offsetY, dx, offsetY);
        }

        // Vertical strips work the same way, split at width - offsetX where the buffer wraps
        // horizontally.
        if (dy < 0) {
            bufferGraphics.setClip(0, offsetY + dy, width, -dy);
            bufferGraphics.fillRect(0, offsetY + dy, width, -dy);
            phase = 31;
            renderer.drawTileLayer(bufferGraphics, cam_x, cam_y + height + dy, width - offsetX, -dy);
            phase = 32;
            renderer.drawTileLayer(bufferGraphics, cam_x + width - offsetX, cam_y + height + dy, offsetX, -dy);
        } else if (dy > 0) {
            bufferGraphics.setClip(0, offsetY, width, dy);
            bufferGraphics.fillRect(0, offsetY, width, dy);
            phase = 41;
            renderer.drawTileLayer(bufferGraphics, cam_x, cam_y, width - offsetX, dy);
            phase = 42;
            renderer.drawTileLayer(bufferGraphics, cam_x + width - offsetX, cam_y, offsetX, dy);
        }

        scrolling = false;
        lastX = cam_x;
        lastY = cam_y;
    }

    /**
     * Repaints every tile with the ring origin back at 0,0 and records the camera, so the next
     * scrollTo measures from here.
     */
    private void redrawAll(int cam_x, int cam_y) {
        offsetY = offsetX = 0;
        bufferGraphics.setClip(0, 0, width, height);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        renderer.drawTileLayer(bufferGraphics, cam_x, cam_y, width, height);
        lastX = cam_x;
        lastY = cam_y;
    }

    /**
     * Moves the origin by -delta. With size 176, offset 0 and delta 8 give -8, and because the old
     * offset was 0 it becomes 168. An out-of-range result from any other start (offset 10, delta
     * 16 gives -6) is not folded; it sets wrapPending. A result equal to size is kept.
     */
    private short wrapCoordinate(short offset, int delta, short size) {
        short result = (short) (offset - delta);
        if (result > size) {
            if (result + delta == size) {
                result -= size;
            } else {
                wrapPending = true;
            }
        } else if (result < 0) {
            if (result + delta == 0) {
                result += size;
            } else {
                wrapPending = true;
            }
        }
        return result;
    }

    public final void invalidate() {
        needsRedraw = true;
    }

    private static int absolute(int val) {
        return val < 0 ? -val : val;
    }

    /**
     * With width 176 and offsetX 40, buffer columns 40..175 land on screen 0..135 and columns
     * 0..39 on 136..175; rows follow the same rule. Anchor 20 is TOP|LEFT.
     */
    public final void drawBuffer(Graphics g) {
        int right = width - offsetX;
        int bottom = height - offsetY;
        drawPart(g, 0, 0, offsetX, offsetY, right, bottom);
        drawPart(g, offsetX, 0, right, offsetY, 0, bottom);
        drawPart(g, 0, offsetY, offsetX, bottom, right, 0);
        drawPart(g, offsetX, offsetY, right, bottom, 0, 0);
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that srcX,srcY
     * falls at destX,destY.
     */
    private void drawPart(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
        g.setClip(destX, destY, w, h);
        g.drawImage(buffer, destX - srcX, destY - srcY, 20);
    }

    /**
     * Shifts a tile position from strip coordinates into buffer coordinates for the current phase,
     * limits width and height to that phase's region, then clips and draws the tile.
     */
    public final void drawStrip(Graphics g, int tileId, int drawX, int drawY, int flip, short tileW, short tileH) {
        int right = width - offsetX;
        int bottom = height - offsetY;
        int x = drawX, y = drawY, w = tileW, h = tileH;

        switch (phase) {
        case 11:
            x = drawX -= right;
            y = drawY += offsetY;
            if (x + tileW > offsetX) w = offsetX - x;
            if (y < offsetY) { y = offsetY; h -= offsetY - y; }
            break;
        case 12:
            x = drawX -= right;
            y = drawY -= bottom;
            if (x + tileW > offsetX) w = offsetX - x;
            if (y + tileH > offsetY) h = offsetY - y;
            break;
        case 21:
            x = drawX += offsetX;
            y = drawY += offsetY;
            if (x < offsetX) { x = offsetX; w -= offsetX - x; }
            if (y < offsetY) { y = offsetY; h -= offsetY - y; }
            break;
        case 22:
            x = drawX += offsetX;
            y = drawY -= bottom;
            if (x < offsetX) { x = offsetX; w -= offsetX - x; }
            if (y + tileH > offsetY) h = offsetY - y;
            break;
        case 31:
            x = drawX += offsetX;
            y = drawY -= bottom;
            if (x < offsetX) { x = offsetX; w -= offsetX - x; }
            if (y + tileH > offsetY) h = offsetY - y;
            break;
        case 32:
            x = drawX -= right;
            y = drawY -= bottom;
            if (x + tileW > offsetX) w = offsetX - x;
            if (y + tileH > offsetY) h = offsetY - y;
            break;
        case 41:
            x = drawX += offsetX;
            y = drawY += offsetY;
            if (x < offsetX) { x = offsetX; w -= offsetX - x; }
            if (y < offsetY) { y = offsetY; h -= offsetY - y; }
            break;
        case 42:
            x = drawX -= right;
            y = drawY += offsetY;
            if (x + tileW > offsetX) w = offsetX - x;
            if (y < offsetY) { y = offsetY; h -= offsetY - y; }
            break;
        }

        // A negative size means the tile lies outside the region. The clip is then clamped to the
        // buffer's left and top edges, while the tile is still drawn at the shifted drawX, drawY
        // so the clip trims it.
        if (w < 0 || h < 0) return;
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        g.setClip(x, y, w, h);
        renderer.drawTileById(g, tileId, drawX, drawY, flip);
    }
}
