// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the member
// the game calls. drawImage blits through MIDP's Graphics.drawRegion with the Sprite transform
// that the manipulation stands for: a horizontal (8192) or vertical (16384) flip, then a
// counter-clockwise turn of 90, 180 or 270 degrees.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int counterClockwise = (manipulation & 0x1FFF) % 360;
        // A vertical flip is a horizontal one turned by 180; Sprite turns clockwise.
        int clockwise = ((flipV ? 180 : 0) + 360 - counterClockwise) % 360;
        int quarter = clockwise / 90;
        int transform = (flipH != flipV) ? MIRRORED[quarter] : PLAIN[quarter];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
