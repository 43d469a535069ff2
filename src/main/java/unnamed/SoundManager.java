/*
 * Bundles static helpers for drawing with Nokia DirectGraphics transforms, loading packed resource
 * tables, random numbers and string replacement, plus a MIDI track player. The three loaders read
 * a shared header (an ignored short, a wide flag and a count) and return short tables.
 * drawSpriteList walks a list of parts, finds each part's rectangle in a pdat table and hands it
 * to drawTransformed, which clips the draw and offsets it. For audio, initTracks must run on an
 * instance before playTrack, and that instance, as listener of each player it creates, steers
 * retries through the shared static playState, currentTrack and loopCount.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
    private static short masterVolume = 100;
    private static DirectGraphics directGraphics = null;
    /**
     * flipHorizontal, flipVertical and the rotate values equal the manipulation codes of Nokia's
     * DirectGraphics, so they pass straight to its drawImage.
     */
    public static int soundStatus = 0, flipHorizontal = 8192, flipVertical = 16384,
        rotate90 = 90, rotate180 = 180, rotate270 = 270;
    /**
     * 8282 is 8192 + 90, a horizontal flip with a quarter turn. rotate90FlipVertical is 16384 | 90 =
     * 16474, a vertical flip with a quarter turn.
     */
    private static int rotate90FlipHorizontal = 8282,
        rotate90FlipVertical = rotate90 | flipVertical;
    private static Random random = new Random();
    /**
     * Slots 0 to 4 hold the five tracks initTracks loads. A slot whose player could not be made
     * stays null, and playTrack skips it.
     */
    private static Player[] players = new Player[5];
    private static VolumeControl volumeControl = null;
    /**
     * playState is 0 when idle and 1 after a start. It is -1 after stopping failed, and -10 when
     * the track must be replayed on the next deviceAvailable event. currentTrack and loopCount
     * keep what that replay uses.
     */
    private static int playState = 0, currentTrack = -1, loopCount = 0;

    public static final void drawImageDirect(Graphics g, Image img, int x, int y, int anchor, int manipulation) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x, y, anchor, manipulation);
    }

    public static final void drawClippedImage(int srcX, int srcY, int width, int height, int clipX, int clipY, Graphics g, Image img, int unused1, int unused2) {
        g.setClip(clipX, clipY, width, 15);
        drawImageDirect(g, img, clipX - srcX, clipY, 0, 0);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    public static Image loadImage(String resourceName) {
        Image img = null;
        try {
            img = Image.createImage(resourceName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    public static short[] loadShortTable(String resourceName) {
        short[] table = new short[0];
        try {
            InputStream is = SoundManager.class.getResourceAsStream(resourceName);
            DataInputStream dis = new DataInputStream(is);
            // Header: a short that is read and ignored, a flag choosing two-byte signed or
            // one-byte unsigned values, then the number of four-value groups.
            dis.readShort();
            boolean wide = dis.readBoolean();
            short quadCount = dis.readShort();
            // The table holds four values per group, so 3 groups give 12 entries. If reading fails
            // partway, this allocated table is returned with the unread entries left at 0. A
            // failure before this line returns the empty array.
            table = new short[quadCount << 2];
            int i;
            if (wide) {
                for(i = 0; i < quadCount << 2; ++i) {
                    table[i] = dis.readShort();
                }
            } else {
                for(i = 0; i < quadCount << 2; ++i) {
                    // Masking with 255 reads each narrow value as unsigned, 0 to 255.
                    table[i] = (short)(dis.readByte() & 255);
                }
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("readPdatFile===").append(ex.toString()).toString());
        }
        return table;
    }

    public static short[][] loadQuadTable(String resourceName) {
        short[][] table = new short[0][0];
        try {
            InputStream is = SoundManager.class.getResourceAsStream(resourceName);
            DataInputStream dis = new DataInputStream(is);
            dis.readShort();
            boolean wide = dis.readBoolean();
            short rowCount = dis.readShort();
            table = new short[rowCount][];
            int i;
            int j;
            if (wide) {
                for(i = 0; i < rowCount; ++i) {
                    // Each row starts with its own group count as an unsigned byte, so a row holds
                    // at most 255 groups, 1020 values.
                    short quadCount = (short)(dis.readByte() & 255);
                    table[i] = new short[quadCount << 2];
                    for(j = 0; j < table[i].length; ++j) {
                        table[i][j] = dis.readShort();
                    }
                }
            } else {
                for(i = 0; i < rowCount; ++i) {
                    short quadCount = (short)(dis.readByte() & 255);
                    table[i] = new short[quadCount << 2];
                    for(j = 0; j < table[i].length; j += 4) {
                        // Narrow rows keep the first value of each group unsigned but sign-extend
                        // the other three. This is the layout drawSpriteList reads as part index,
                        // flags and signed x and y offsets, so a byte of 246 becomes an offset of
                        // -10.
                        table[i][j] = (short)(dis.readByte() & 255);
                        table[i][j + 1] = (short)dis.readByte();
                        table[i][j + 2] = (short)dis.readByte();
                        table[i][j + 3] = (short)dis.readByte();
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("readFdatFile===").append(ex.toString()).toString());
        }
        return table;
    }

    public static short[][] loadRowTable(String resourceName) {
        short[][] table = new short[0][0];
        try {
            InputStream is = SoundManager.class.getResourceAsStream(resourceName);
            DataInputStream dis = new DataInputStream(is);
            dis.readShort();
            boolean wide = dis.readBoolean();
            short rowCount = dis.readShort();
            table = new short[rowCount][];
            int i;
            int j;
            if (wide) {
                for(i = 0; i < rowCount; ++i) {
                    // Unlike loadQuadTable, a row's leading byte is its exact length rather than a
                    // group count, and narrow values are all unsigned.
                    short length = (short)(dis.readByte() & 255);
                    table[i] = new short[length];
                    for(j = 0; j < table[i].length; ++j) {
                        table[i][j] = dis.readShort();
                    }
                }
            } else {
                for(i = 0; i < rowCount; ++i) {
                    short length = (short)(dis.readByte() & 255);
                    table[i] = new short[length];
                    for(j = 0; j < table[i].length; ++j) {
                        table[i][j] = (short)(dis.readByte() & 255);
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("readMdatFile===").append(ex.toString()).toString());
        }
        return table;
    }

    /**
     * Each group of four in sprites is a part index into pdat, flags, and x and y offsets from the
     * anchor. pdat holds four values per part: source x, y, width and height.
     */
    public static void drawSpriteList(Image img, Graphics g, short[] sprites, short[] pdat, int anchorX, int anchorY, int unused, boolean mirror) {
        int manipulation = 0;
        for(int i = 0; i < sprites.length; i += 4) {
            short flags = sprites[i + 1];
            short pdatIndex = sprites[i];
            // A part with flag bit 0 set is skipped.
            if ((flags & 1) == 0) {
                int flip = (flags & 8) >> 3;
                int quarterTurns = (flags & 6) >> 1;
                // Bit 3 adds 4 for a flip and bits 1 and 2 give quarter turns, so transform runs 0
                // to 7. Flags 10 give flip 1 and one quarter turn, so transform is 5, drawn as
                // rotate90FlipVertical with width and height swapped.
                int transform = quarterTurns + (flip == 0 ? 0 : flip + 1 << 1);
                if (transform == 8) {
                    transform = 4;
                } else if (transform == 9) {
                    transform = 5;
                }
                if (mirror) {
                    // Mirroring swaps 0 and 4 and maps every other value to 8 minus itself, so 1
                    // becomes 7 and 2 becomes 6.
                    transform = transform != 0 && transform != 4 ? 8 - transform : 4 - transform;
                }
                short base = (short)(pdatIndex << 2);
                short srcX = pdat[base];
                short srcY = pdat[base + 1];
                short srcW = pdat[base + 2];
                short srcH = pdat[base + 3];
                // width of the part once drawn, swapped with the height for quarter turns
                short drawnWidth = srcW;
                switch (transform) {
                    case 0:
                        manipulation = 0;
                        drawnWidth = srcW;
                        break;
                    case 1:
                        manipulation = rotate90;
                        drawnWidth = srcH;
                        break;
                    case 2:
                        manipulation = rotate180;
                        drawnWidth = srcW;
                        break;
                    case 3:
                        manipulation = rotate270;
                        drawnWidth = srcH;
                        break;
                    case 4:
                        manipulation = flipHorizontal;
                        drawnWidth = srcW;
                        break;
                    case 5:
                        manipulation = rotate90FlipVertical;
                        drawnWidth = srcH;
                        break;
                    case 6:
                        manipulation = flipVertical;
                        drawnWidth = srcW;
                        break;
                    case 7:
                        manipulation = rotate90FlipHorizontal;
                        drawnWidth = srcH;
                }
                int drawX;
                if (!mirror) {
                    drawX = anchorX + sprites[i + 2];
                } else {
                    // Mirrored parts are reflected about anchorX. With offset 5 and drawn width 10
                    // at anchor 100, the part covers 105 to 115 normally and 85 to 95 when
                    // mirrored.
                    drawX = anchorX - (sprites[i + 2] + drawnWidth);
                }
                int drawY = anchorY + sprites[i + 3];
                drawTransformed(g, img, srcX, srcY, srcW, srcH, drawX, drawY, manipulation);
            }
        }
        // Resetting here also restores the full-screen clip when the list draws no part at all.
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    public static void drawTransformed(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform) {
        // The clip is the part's drawn rectangle at the destination, with width and height swapped
        // for quarter turns. Only that part of the whole sheet shows.
        if (transform == 0 || transform == flipHorizontal || transform == flipVertical || transform == rotate180) {
            g.setClip(destX, destY, srcW, srcH);
        } else if (transform == rotate90 || transform == rotate270 || transform == rotate90FlipHorizontal || transform == rotate90FlipVertical) {
            g.setClip(destX, destY, srcH, srcW);
        }
        int offsetX = 0;
        int offsetY = 0;
        if (transform == 0) {
            // Anchor 20 is TOP plus LEFT. Placing the whole sheet at destination minus source puts
            // the source rectangle's corner on destX, destY.
            g.drawImage(img, destX - srcX, destY - srcY, 20);
        } else {
            directGraphics = DirectUtils.getDirectGraphics(g);
            // DirectGraphics transforms the whole sheet, so each offset is where the source
            // rectangle's corner lands in the transformed sheet. With a 100-wide sheet, a
            // horizontal flip moves a part at x 10, width 20 to x 70, and offsetX is 100 - 10 - 20
            // = 70.
            if (transform == flipHorizontal) {
                offsetX = img.getWidth() - srcX - srcW;
                offsetY = srcY;
            } else if (transform == flipVertical) {
                offsetX = srcX;
                offsetY = img.getHeight() - srcY - srcH;
            } else if (transform == rotate90) {
                offsetX = srcY;
                offsetY = img.getWidth() - srcX - srcW;
            } else if (transform == rotate180) {
                offsetX = img.getWidth() - srcX - srcW;
                offsetY = img.getHeight() - srcY - srcH;
            } else if (transform == rotate270) {
                offsetX = img.getHeight() - srcY - srcH;
                offsetY = srcX;
            } else if (transform == rotate90FlipHorizontal) {
                offsetX = img.getHeight() - srcY - srcH;
                offsetY = img.getWidth() - srcX - srcW;
            } else if (transform == rotate90FlipVertical) {
                offsetX = srcY;
                offsetY = srcX;
            }
            directGraphics.drawImage(img, destX - offsetX, destY - offsetY, 20, transform);
        }
        // The clip is restored so later draws are not confined to this part.
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    public static int randomBit(int unused) {
        // Shifting left and then unsigned right clears the sign bit, so the remainder is always 0
        // or 1. The argument is not used.
        return (random.nextInt() << 1 >>> 1) % 2;
    }

    public static int randomPositive() {
        return Math.abs(random.nextInt());
    }

    public static int randomInt() {
        return random.nextInt();
    }

    public static boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y1 + h1 >= 0 && y1 <= 0 + h2 && x1 + w1 >= 0 && x1 <= 0 + w2;
    }

    public static void logMessage(String msg) {
        System.out.println(msg);
    }

    /**
     * Replaces each occurrence of from: replaceString("a-b-c", "-", "+") gives "a+b+c". When from
     * does not occur, str itself is returned.
     */
    public static String replaceString(String str, String from, String to) {
        if (str == null) {
            return null;
        } else {
            int start = 0;
            int end = str.indexOf(from, start);
            if (end >= 0) {
                char[] source = str.toCharArray();
                char[] replacement = to.toCharArray();
                int fromLength = from.length();
                StringBuffer buffer = new StringBuffer(source.length);
                buffer.append(source, start, end).append(replacement);
                int searchFrom = end + fromLength;
                int copyFrom = searchFrom;
                // With a non-empty from, searchFrom is at least 1 here, so any match is above 0
                // and the test ends the loop only on -1.
                while((end = str.indexOf(from, searchFrom)) > 0) {
                    buffer.append(source, copyFrom, end - copyFrom).append(replacement);
                    copyFrom = searchFrom = end + fromLength;
                }
                // Copies the text after the last match.
                buffer.append(source, copyFrom, source.length - copyFrom);
                return buffer.toString();
            } else {
                return str;
            }
        }
    }

    /**
     * Must run before playTrack, whose slots are null until then. It is an instance method because
     * createPlayer registers this object as each player's listener, which routes their events to
     * playerUpdate.
     */
    public final void initTracks() {
        players[0] = createPlayer(0, "/menu.mid");
        players[1] = createPlayer(1, "/city1.mid");
        players[2] = createPlayer(2, "/city2.mid");
        players[3] = createPlayer(3, "/fire.mid");
        players[4] = createPlayer(4, "/firewin.mid");
        playState = 0;
        currentTrack = -1;
        loopCount = 0;
    }

    private Player createPlayer(int index, String resource) {
        Player p = null;
        try {
            // Indices below 5 load as MIDI and others as WAV. All five tracks initTracks loads are
            // MIDI.
            if (index < 5) {
                InputStream in = SoundManager.class.getResourceAsStream(resource);
                p = Manager.createPlayer(in, "audio/midi");
            } else {
                InputStream in = SoundManager.class.getResourceAsStream(resource);
                p = Manager.createPlayer(in, "audio/x-wav");
            }
            // Realizing and prefetching here lets playTrack fetch the VolumeControl and start
            // without further setup.
            p.realize();
            p.prefetch();
            p.addPlayerListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is null if creation failed before a player existed; playTrack treats a null
        // slot as nothing to play.
        return p;
    }

    public static void playTrack(int index, int loop) {
        if (GameState.instance.soundOn) {
            if (index < 0) return;
            try {
                // A track already playing is not restarted.
                if (players[index] == null || players[index].getState() == Player.STARTED) return;
                // Stopping every track first leaves only one playing. stopAll also clears the
                // state fields, which are set again right after.
                stopAll();
                playState = 1;
                currentTrack = index;
                loopCount = loop;
                volumeControl = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
                // Each start sets volume 70 and rewinds to the beginning. setLoopCount has to come
                // before start, since a started player rejects it.
                volumeControl.setLevel(70);
                players[index].setMediaTime(0L);
                players[index].setLoopCount(loop);
                players[index].start();
            } catch (Exception e) {
                // Runtime exceptions of the platform player (a MIDI sequencer that could not open)
                // end here as well. -10 lets a later deviceAvailable event retry this track.
                playState = -10;
                e.printStackTrace();
            }
        }
    }

    public static void stopAll() {
        // The fields are cleared before stopping, so a failed stop leaves -1 rather than a stale
        // track.
        playState = 0;
        currentTrack = -1;
        loopCount = 0;
        try {
            for(int i = 0; i < players.length; ++i) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
        } catch (Exception e) {
            // -1 makes the next device event call stopAll again.
            playState = -1;
            e.printStackTrace();
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        try {
            // With no game thread, any event only stops playback.
            if (GameState.instance.gameThread == null) {
                if (playState != 0) stopAll();
                return;
            }
            // == matches the PlayerListener constants because equal string constants are interned.
            if (event == DEVICE_AVAILABLE) {
                if (playState == -1) {
                    stopAll();
                    return;
                }
                if (playState == -10) {
                    // In state 7 with the pause menu open, the retry is dropped and playback
                    // stopped instead of resumed.
                    if (GameState.getState() == 7) {
                        if (!GameState.pauseMenuOpen) {
                            playTrack(currentTrack, loopCount);
                        } else {
                            stopAll();
                        }
                    } else {
                        playTrack(currentTrack, loopCount);
                    }
                }
            } else if (event == DEVICE_UNAVAILABLE || event == ERROR) {
                if (playState == -1) {
                    stopAll();
                    return;
                }
                if (playState != 0) {
                    // stopAll clears currentTrack and loopCount, so they are saved and restored
                    // around it. playState -10 then marks the track for replay when the device
                    // returns.
                    int savedTrack = currentTrack;
                    int savedLoop = loopCount;
                    stopAll();
                    playState = -10;
                    currentTrack = savedTrack;
                    loopCount = savedLoop;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
