/*
 * Loads a palette, a table of sprite source rectangles and an animation file from resource streams
 * into static arrays, then paints and measures animation frames from them. Each frame is split
 * into groups, each with a short id in frameParts and a start index in frameOffsets into one flat
 * short array per frame in frameData, where drawing records sit back to back, each beginning with
 * its type. The loaders must run before any draw or measure call, since those read the static
 * arrays directly, and images must be cached with loadImage before sprite records can show.
 * Callers pass a frame index that may carry bit 0x4000 to request a horizontally mirrored drawing,
 * plus a group index selecting which records to draw or measure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Class SpriteAnimData.
 * <p>
 * Frames are stored as records of shorts: the part type followed by its fields. Type 0 and 11
 * draw a sprite rect (11 mirrored), 3/4 draw/fill a rect, 5/6 draw/fill an arc, 8 a line,
 * 12 a filled triangle, 10 sets the palette color and 7 is an anchor.
 * Bit 0x4000 of a frame index marks it as flipped.
 */
public final class SpriteAnimData implements Lifecycle {
    /**
     * Palette data.
     */
    private static byte[] paletteData;

    /**
     * Sprite rect list holders.
     */
    private static short[][] spriteRects;

    /**
     * Frame related holders.
     */
    private static short[][] frameParts;
    /**
     * For each frame, the start index in frameData of each group, filled with the running record
     * offset in the second pass of loadAnimData; getPartEnd uses the next entry, or the data
     * length for the last group, as the end.
     */
    private static short[][] frameOffsets;
    /**
     * For each frame, the records of all its groups stored back to back; a record is its type
     * followed by its fields, so its length is getPartFieldCount(type), for example 4 shorts for a
     * sprite record laid out as type, x, y, rect index.
     */
    private static short[][] frameData;

    /**
     * Index of the image set used for drawing.
     */
    private static int imageSetIndex;

    /**
     * Image bank.
     */
    private static Image[][] imageBank = new Image[1][Lifecycle.resourceIds.length];

    /**
     * Never instantiated; every member is static.
     */
    private SpriteAnimData() {
    }

    // loading palette from resources
    public static final boolean loadPalette(ResourceLoader loader) {
        // The whole resource is read into a byte array sized from the resource size table, three
        // bytes per color.
        DataInputStream dis = new DataInputStream(loader.openResourceStream(36));
        paletteData = new byte[ResourceLoader.getResourceSize(36)];

        try {
            // readFully throws if the stream ends before the array is full, which lands in the
            // catch and returns false.
            dis.readFully(paletteData);
            dis.close();

            return true;
        } catch (Throwable t) {
            // close the stream a short read left open
            try {
                dis.close();
            } catch (Throwable e) {
            }

            return false;
        }
    }

    public static final void setPaletteColor(Graphics g, int c) {
        // Colors are three unsigned bytes in red, green, blue order, so color 2 reads bytes 6, 7
        // and 8; the & 0xff undoes Java's signed bytes.
        c *= 3;
        g.setColor(paletteData[c] & 0xff, paletteData[c + 1] & 0xff, paletteData[c + 2] & 0xff);
    }

    // loading sprite rects from resources
    public static final boolean loadSpriteRects(ResourceLoader loader) {
        try {
            // Each of the 391 records is nine bytes in the stream: an unsigned byte that indexes
            // the image bank, then four shorts for the source x, y, width and height later passed
            // to drawRegion.
            short[][] rects = new short[391][5];
            DataInputStream dis = new DataInputStream(loader.openResourceStream(56));

            for (int i = 0; i < rects.length; i++) {
                short[] rect = rects[i];
                rect[0] = (short) dis.readUnsignedByte();
                rect[1] = dis.readShort();
                rect[2] = dis.readShort();
                rect[3] = dis.readShort();
                rect[4] = dis.readShort();
            }

            // The static table is replaced only after every record is read, so a failed read
            // returns false and keeps the previous table.
            spriteRects = rects;
            dis.close();

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Debug logging hook; does nothing.
     *
     * @param str The given string.
     */
    private static final void logMessage(String str) {
    }

    // loading the anim file
    public static final boolean loadAnimData(ResourceLoader loader) {
        logMessage("loadAnimFile");

        DataInputStream dis = null;
        short[][] newFrameParts;
        short[][] newFrameOffsets;
        short[][] newFrameData;

        try {
            // The file is read twice: the first pass only sizes the arrays and the second fills
            // them, so both passes must walk the byte layout identically.
            dis = new DataInputStream(loader.openResourceStream(0));

            // first pass: measure the frames
            newFrameParts = new short[282][];
            newFrameOffsets = new short[282][];
            newFrameData = new short[282][];

            for (int frame = 0; frame != 282; ++frame) {
                int frameLength = 0;
                // Per frame the stream holds an unsigned byte count of groups, then per group a
                // short id and an unsigned byte count of records, each record a type byte followed
                // by its argument bytes.
                int nParts = dis.readUnsignedByte();

                for (int part = 0; part < nParts; ++part) {
                    dis.readShort();
                    int nFields = dis.readUnsignedByte();

                    for (int fi = 0; fi < nFields; ++fi) {
                        int type = dis.readUnsignedByte();

                        // Argument bytes are skipped by count, so getPartArgBytes must match what
                        // the second pass reads for each type.
                        for (int b = getPartArgBytes(type); b > 0; --b) {
                            dis.readByte();
                        }

                        // Example: a group with one sprite record and one palette record skips 6
                        // and then 1 argument bytes and adds 4 + 2 = 6 shorts to the frame length.
                        frameLength += getPartFieldCount(type);
                    }
                }

                newFrameParts[frame] = new short[nParts];
                newFrameOffsets[frame] = new short[nParts];
                newFrameData[frame] = new short[frameLength];
            }

            // The static fields point to the new arrays before they are filled, so the second pass
            // writes into them in place.
            frameParts = newFrameParts;
            frameOffsets = newFrameOffsets;
            frameData = newFrameData;

            short[] thisFrameParts, thisFrameOffsets, thisFrameData;
            dis.close();

            // second pass: read the frame data
            dis = new DataInputStream(loader.openResourceStream(0));

            for (int frame = 0; frame != 282; ++frame) {
                int frameLength = 0;
                thisFrameData = newFrameData[frame];
                thisFrameParts = newFrameParts[frame];
                thisFrameOffsets = newFrameOffsets[frame];

                int nParts = dis.readUnsignedByte();

                for (int part = 0; part < nParts; ++part) {
                    thisFrameParts[part] = dis.readShort();
                    // Each group starts where the previous one ended, so offsets only grow and a
                    // frame's groups tile frameData without gaps.
                    thisFrameOffsets[part] = (short) frameLength;

                    int i = frameLength;
                    int nFields = dis.readUnsignedByte();

                    for (int fi = 0; fi < nFields; ++fi) {
                        int type = dis.readUnsignedByte();

                        switch (type) {
                            case 0:

                            case 11:
                                // The file stores the rect index first, then x and y; they are
                                // placed so the record reads type, x, y, rect index, the order the
                                // draw and measure code expects.
                                thisFrameData[i + 3] = dis.readShort();
                                thisFrameData[i + 1] = dis.readShort();
                                thisFrameData[i + 2] = dis.readShort();

                                break;

                            case 1:

                            case 2:

                            case 3:

                            case 4:

                            case 5:

                            case 6:

                            case 8:

                            case 12:
                                // Four shorts in file order; rects and arcs use them as x, y,
                                // width, height, lines and triangles as two x, y corner points, as
                                // the measure code reads them.
                                thisFrameData[i + 1] = dis.readShort();
                                thisFrameData[i + 2] = dis.readShort();
                                thisFrameData[i + 3] = dis.readShort();
                                thisFrameData[i + 4] = dis.readShort();

                                break;

                            case 7:
                                // An anchor holds only an x, y offset, read back by findAnchor.
                                thisFrameData[i + 1] = dis.readShort();
                                thisFrameData[i + 2] = dis.readShort();

                                break;

                            case 10:
                                // The palette index is one unsigned byte in the file but takes a
                                // full short in the record.
                                thisFrameData[i + 1] = (short) dis.readUnsignedByte();

                                break;

                            default:
                                break;
                        }

                        // The type is written after its fields and the cursor moves by the type's
                        // record length, so each record start in frameData holds a type.
                        thisFrameData[i] = (short) type;
                        i += getPartFieldCount(type);
                    }

                    frameLength = i;
                }
            }

            dis.close();
        } catch (IOException exception) {
            // Any IOException, including a stream that ends early, returns false; by then the
            // static fields may already point at the arrays sized in the first pass.
            return false;
        }

        logMessage("finished, loadAnimFile");

        return true;
    }

    // number of bytes a part type stores in the anim file
    private static final int getPartArgBytes(int t) {
        // These sizes are twice the shorts read in loadAnimData for each type, except type 10,
        // whose single byte becomes one short.
        int n = 0;

        switch (t) {
            case 0:

            case 11:
                n = 6;

                break;

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 8:

            case 12:
                n = 8;

                break;

            case 7:
                n = 4;

                break;

            case 10:
                n = 1;

                break;

            default:
                n = 0;
        }

        return n;
    }

    // number of shorts a part type takes in the frame data, including the type itself
    private static final int getPartFieldCount(int t) {
        // Each count is one more than the fields read for the type, the extra short holding the
        // type itself; draw and measure loops step through records by this value.
        switch (t) {
            case 0:

            case 11:
                return 4;

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 8:

            case 12:
                return 5;

            case 7:
                return 3;

            case 10:
                return 2;

            default:
                return 0;
        }
    }

    /**
     * @param f   The frame.
     * @param fno The part index.
     * @return The part start.
     */
    private static final int getPartStart(final int f, final int fno) {
        return (frameOffsets[f][fno]);
    }

    /**
     * @param f   The frame.
     * @param fno The part index.
     * @return The part end.
     */
    private static final int getPartEnd(final int f, final int fno) {
        // Example: offsets {0, 4, 9} with 14 shorts of data give group 1 the range 4 to 9 and
        // group 2, the last, the range 9 to 14.
        short[] frameOffset = frameOffsets[f];

        if (fno < frameOffset.length - 1) {
            return (frameOffset[fno + 1]);
        }

        return frameData[f].length;
    }

    /**
     * Debug logging hook for image loading; does nothing.
     *
     * @param str The given string.
     */
    private static final void logImage(String str) {
    }

    // loading and unloading images
    public static final boolean loadImage(ResourceLoader app, int resID) {
        int index = 0;

        // Linear search for the position of resID in the resource id list; that position is the
        // slot in the image bank.
        while (index < Lifecycle.resourceIds.length && resID != Lifecycle.resourceIds[index]) {
            ++index;
        }

        logImage(ResourceLoader.getResourceName(resID));

        // An id missing from the list leaves index equal to the list length.
        if (Lifecycle.resourceIds.length == index) {
            return false;
        }

        // Images are always cached in set 0; the bank has one set, and imageSetIndex, which the
        // draw methods read, is a static int this class never assigns, so it stays 0.
        Image[] images = imageBank[0];

        // An image already in its slot is kept and reported as loaded without calling the loader
        // again.
        if (images[index] == null) {
            images[index] = app.loadImage(resID);

            if (images[index] == null) {
                logImage("load fail");

                return false;
            }
        }

        if (images[index] == null) {
            logImage("load 'success', but image is null!");
        }

        return true;
    }

    /**
     * Debug logging hook for image unloading; does nothing.
     *
     * @param str The given string.
     */
    private static final void logUnload(String str) {
    }

    public static final boolean unloadImage(int resID, int setIdx) {
        int index = 0;

        while (index < Lifecycle.resourceIds.length && resID != Lifecycle.resourceIds[index]) {
            ++index;
        }

        if (Lifecycle.resourceIds.length == index) {
            logUnload("unload aborted (resID not found)");

            return false;
        }

        // setIdx must name an existing set, which with a one-set bank means 0; clearing the slot
        // lets a later loadImage load the image again.
        imageBank[setIdx][index] = null;

        return true;
    }

    public static final void drawFrame(Graphics g, int f, int fno, int x, int y) {
        // Negative frame indices draw nothing.
        if (f < 0) {
            return;
        }

        // The flip bit is stripped before the index reaches frameData.
        if ((f & 0x4000) != 0) {
            drawFrameFlipped(g, f & ~0x4000, fno, x, y);
        } else {
            drawFrameNormal(g, f, fno, x, y);
        }
    }

    // painting the animation
    private static final void drawFrameNormal(Graphics g, int f, int f_no, int x, int y) {
        Image[] images = imageBank[imageSetIndex];
        short[][] spriteRectList = (spriteRects);
        short[] thisFrameData = (frameData[f]);

        int i = getPartStart(f, f_no);
        int next = getPartEnd(f, f_no);

        // Records are drawn in order, so a palette record sets the color for the shapes after it,
        // and that color stays set in the Graphics afterwards.
        while (i < next) {
            short type = thisFrameData[i + 0];

            if (type == 0 || type == 11) {
                short[] rect = spriteRectList[thisFrameData[i + 3]];
                // The rect's first field picks the image; a slot that is not loaded skips this
                // record without error.
                Image img = images[rect[0] & 0xFFFF];

                if (img != null) {
                    int tx = x + thisFrameData[i + 1];
                    int ty = y + thisFrameData[i + 2];
                    int transform = type == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
                    g.drawRegion(img, rect[1], rect[2], rect[3], rect[4], transform, tx, ty,
                                 Graphics.TOP | Graphics.LEFT);
                }
            } else if (type != 2 && type != 7) {
                // Anchors and type 2 records are skipped; other types go to drawPart, which draws
                // nothing for a type it has no case for.
                drawPart(g, x, y, thisFrameData, i);
            }

            i += getPartFieldCount(thisFrameData[i + 0]);
        }
    }

    // painting the animation (backwards)
    private static final void drawFrameFlipped(Graphics g, int f, int f_no, int x, int y) {
        Image[] atlases = (imageBank[imageSetIndex]);
        short[][] rects = spriteRects;
        short[] boxParts = frameData[f];

        int i = getPartStart(f, f_no);
        int next = getPartEnd(f, f_no);

        while (i < next) {
            short type = boxParts[i];

            if (type == 0 || type == 11) {
                short[] rect = rects[boxParts[i + 3]];

                Image img = atlases[rect[0] & 0xFFFF];

                if (img != null) {
                    // Mirroring about x puts the region's right edge at x minus the offset; for x
                    // 100, offset 10 and width 20, x2 is 70 and the region spans 70 to 90.
                    int x2 = x - boxParts[i + 1] - rect[3];
                    int y2 = y + boxParts[i + 2];
                    // Flipping swaps the transforms, so plain sprites are mirrored and type 11,
                    // stored mirrored, is drawn plain.
                    int transform = type == 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                    g.drawRegion(img, rect[1], rect[2], rect[3], rect[4], transform, x2, y2,
                                 Graphics.TOP | Graphics.LEFT);
                }
            } else if (type != 2 && type != 7) {
                drawPartFlipped(g, x, y, boxParts, i);
            }

            i += getPartFieldCount(boxParts[i]);
        }
    }

    private static final void drawPart(Graphics g, int x, int y, short[] parts, int i) {
        int type = parts[i];

        switch (type) {
            case 3:

            case 4:

            case 5:

            case 6:
                final int rx = x + parts[i + 1];
                final int ry = y + parts[i + 2];
                final int rw = parts[i + 3];
                final int rh = parts[i + 4];

                switch (type) {
                    case 3:
                        // MIDP outlines cover one pixel more than the given width and height, so
                        // subtracting 1 makes the outline cover the same area as the matching
                        // fill.
                        g.drawRect(rx, ry, rw - 1, rh - 1);

                        break;

                    case 4:
                        g.fillRect(rx, ry, rw, rh);

                        break;

                    case 5:
                        g.drawArc(rx, ry, rw - 1, rh - 1, 0, 360);

                        break;

                    case 6:
                        g.fillArc(rx, ry, rw, rh, 0, 360);

                        break;
                }

                break;

            case 8:
                g.drawLine(x + parts[i + 1], y + parts[i + 2], x + parts[i + 3], y + parts[i + 4]);

                break;

            case 10:
                // A palette record changes the current color for the records drawn after it.
                setPaletteColor(g, parts[i + 1]);

                break;
        }
    }

    private static final void drawPartFlipped(Graphics g, int x, int y, short[] parts, int i) {
        int type = parts[i];

        switch (type) {
            case 3:

            case 4:

            case 5:

            case 6:
                final int rw = parts[i + 3];
                final int rh = parts[i + 4];
                // The box is moved so its right edge sits at x minus its offset, mirroring it
                // about x.
                final int rx = x - (parts[i + 1] + rw);
                final int ry = y + parts[i + 2];

                switch (type) {
                    case 3:
                        g.drawRect(rx, ry, rw - 1, rh - 1);

                        break;

                    case 4:
                        g.fillRect(rx, ry, rw, rh);

                        break;

                    case 5:
                        g.drawArc(rx, ry, rw - 1, rh - 1, 0, 360);

                        break;

                    case 6:
                        g.fillArc(rx, ry, rw, rh, 0, 360);

                        break;
                }

                break;

            case 8:
                // Both endpoints are mirrored by negating their x offsets.
                g.drawLine(x - parts[i + 1], y + parts[i + 2], x - parts[i + 3], y + parts[i + 4]);

                break;

            case 10:
                setPaletteColor(g, parts[i + 1]);

                break;
        }
    }

    // getting frame part info

    /**
     * The flip bit of f is ignored.
     */
    public static final int getPartCount(int f) {
        // Returns the number of groups in the frame.
        return (frameParts[f & ~0x4000].length);
    }

    /**
     * The flip bit of f is ignored.
     */
    public static final short getPartValue(int f, int pi) {
        // Returns the short id read from the anim file for group pi.
        return (frameParts[f & ~0x4000][pi]);
    }

    private static final int getPartMinX(short[] thisFrameData, int i) {
        switch (thisFrameData[i + 0]) {
            case 0:

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 7:

            case 9:

            case 11:

            case 12:
                // For boxes, sprites and anchors the first field is the left x; a triangle returns
                // its first corner's x.
                return thisFrameData[i + 1];

            case 8:
                final short x1 = thisFrameData[i + 1];
                final short x2 = thisFrameData[i + 3];
                // A line's endpoints may come in any order, so the smaller x is its left edge.
                return x1 < x2 ? x1 : x2;
        }

        return 0;
    }

    private static final int getPartMinY(short[] thisFrameData, int i) {
        switch (thisFrameData[i + 0]) {
            case 0:

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 7:

            case 9:

            case 11:

            case 12:
                return thisFrameData[i + 2];

            case 8:
                final short y1 = thisFrameData[i + 2];
                final short y2 = thisFrameData[i + 4];
                return y1 < y2 ? y1 : y2;
        }

        return 0;
    }

    private static final int getPartWidth(short[] thisFrameData, int i) {
        switch (thisFrameData[i + 0]) {
            case 0:

            case 11:
                final int rectIdx = thisFrameData[i + 3] & 0xFFFF;
                // A sprite's width comes from the rect table through the record's rect index,
                // masked to unsigned.
                return spriteRects[rectIdx][3];

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:
                return thisFrameData[i + 3];

            case 8:
                return Math.abs(thisFrameData[i + 1] - thisFrameData[i + 3]);

            case 9:
                return (0);

            case 12:
                // A triangle's width is its second x minus its first and can be negative, which
                // drawFrameTransformed uses to pick the triangle's corner.
                return (thisFrameData[i + 3] - thisFrameData[i + 1]);
        }

        return 0;
    }

    private static final int getPartHeight(short[] thisFrameData, int i) {
        switch (thisFrameData[i + 0]) {
            case 0:

            case 11:
                final int rectIdx = thisFrameData[i + 3] & 0xFFFF;
                return spriteRects[rectIdx][4];

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:
                return thisFrameData[i + 4];

            case 8:
                return Math.abs(thisFrameData[i + 2] - thisFrameData[i + 4]);

            case 9:
                return (0);

            case 12:
                return (thisFrameData[i + 4] - thisFrameData[i + 2]);
        }

        return 0;
    }

    // getting frame info

    public static final int getFrameMinY(int f, int f_no) {
        f &= ~0x4000;

        // Palette records are skipped since they carry no position; a group holding only palette
        // records leaves the result at Integer.MAX_VALUE.
        int ret = Integer.MAX_VALUE;
        short[] thisFrameData = frameData[f];
        int i = getPartStart(f, f_no);
        int next = getPartEnd(f, f_no);

        // An empty group measures as 0.
        if (i == next) {
            return (0);
        }

        while (i < next) {
            int type = thisFrameData[i + 0];

            if (type != 10) {
                int r = getPartMinY(thisFrameData, i);

                if (r < ret) {
                    ret = r;
                }
            }

            i += getPartFieldCount(thisFrameData[i + 0]);
        }

        return (ret);
    }

    public static final int getFrameHeight(int f, int f_no) {
        f &= ~0x4000;

        int i, top, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        short[] thisFrameData = frameData[f];
        i = getPartStart(f, f_no);
        int next = getPartEnd(f, f_no);

        if (i == next) {
            return (0);
        }

        int type;

        while (i < next) {
            type = thisFrameData[i + 0];

            if (type == 10) {
                // palette parts have no extent
            } else {
                top = getPartMinY(thisFrameData, i);

                int bottom = top + getPartHeight(thisFrameData, i);

                if (top < min) {
                    min = top;
                }

                if (bottom > max) {
                    max = bottom;
                }
            }

            i += getPartFieldCount(thisFrameData[i + 0]);
        }

        // Example: a part with top 5 and height 10 and one with top -3 and height 4 give min -3
        // and max 15, so the height is 18.
        return (max - min);
    }

    // finding anchors
    public static final boolean findAnchor(int[] out, int f, int f_no, int anchor) {
        boolean flip = false;

        if ((f & 0x4000) != 0) {
            f &= ~0x4000;
            flip = true;
        }

        // k counts the anchor records seen so far, so anchor 0 is the first type 7 record in the
        // group.
        int k = 0;
        short[] thisFrameData = (frameData[f]);

        int i = getPartStart(f, f_no);
        int next = getPartEnd(f, f_no);

        for (; i < next; i += getPartFieldCount(thisFrameData[i + 0])) {
            if (thisFrameData[i + 0] == 7) {
                if (k == anchor) {
                    out[0] = thisFrameData[i + 1];
                    out[1] = thisFrameData[i + 2];

                    if (flip) {
                        // A flipped frame mirrors the anchor about x by negating its x offset.
                        out[0] = -out[0];
                    }

                    return true;
                }

                ++k;
            }
        }

        // When no such anchor exists, out is zeroed so callers can still use it; out must hold at
        // least two ints.
        out[0] = 0;
        out[1] = 0;

        return false;
    }

    // drawFrameTransformed: draws the shape parts of a frame scaled by 16.16 zoom factors
    public static final void drawFrameTransformed(Graphics g, int f, int f_no, int x, int y,
                                                  int zoomX, int zoomY, boolean flip) {
        if (f < 0) {
            return;
        }

        // The clip is saved here and set back after the loop.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        int r_x, r_y, r_w, r_h;
        // f is used as given, so the 0x4000 flip bit must already be cleared; mirroring is
        // requested through the flip argument instead.
        short[] thisFrameData = frameData[f];

        int i = getPartStart(f, f_no);
        int next = getPartEnd(f, f_no);

        for (; i < next; i += getPartFieldCount(thisFrameData[i + 0])) {
            int type = thisFrameData[i + 0];

            if (type == 0 || type == 11) {
                // sprite images are not drawn here
            } else if (type == 10) {
                SpriteAnimData.setPaletteColor(g, thisFrameData[i + 1]);
            } else if (type == 2 || type == 7) {
                // nothing
            } else {
                // Each value is shifted to 16.16, passed with the zoom to FixedMath.mul, then
                // 0xFFFF is added before the shift back, since + binds tighter than >>, so any
                // fraction rounds up; a product of 0x28000 gives 3.
                r_x = FixedMath.mul(getPartMinX(thisFrameData, i) << 16, zoomX) + 0xFFFF >> 16;
                r_y = FixedMath.mul(getPartMinY(thisFrameData, i) << 16, zoomY) + 0xFFFF >> 16;
                r_w = FixedMath.mul(getPartWidth(thisFrameData, i) << 16, zoomX) + 0xFFFF >> 16;
                r_h = FixedMath.mul(getPartHeight(thisFrameData, i) << 16, zoomY) + 0xFFFF >> 16;

                if (flip) {
                    if (type != 8 && type != 12) {
                        // Boxes are mirrored whole so their right edge lands at minus the left
                        // offset; lines and triangles negate x and width so each endpoint is
                        // mirrored.
                        r_x = -r_x - r_w;
                    } else {
                        r_x = -r_x;
                        r_w = -r_w;
                    }
                }

                switch (type) {
                    case 3:
                        g.drawRect(x + r_x, y + r_y, r_w, r_h);

                        break;

                    case 4:
                        g.fillRect(x + r_x, y + r_y, r_w, r_h);

                        break;

                    case 5:
                        g.drawArc(x + r_x, y + r_y, r_w, r_h, 0, 360);

                        break;

                    case 6:
                        g.fillArc(x + r_x, y + r_y, r_w, r_h, 0, 360);

                        break;

                    case 8:
                        // A line rising from left to right runs from its box's bottom to its top.
                        if ((thisFrameData[i + 3] - thisFrameData[i + 1])
                                * (thisFrameData[i + 4] - thisFrameData[i + 2]) < 0) {
                            // Example: a line from (0, 10) to (20, 0) measures min y 0 and height
                            // 10; the product 20 times -10 is negative, so it is drawn from y 10
                            // with height -10.
                            r_y += r_h;
                            r_h = -r_h;
                        }
                        g.drawLine(x + r_x, y + r_y, (x + r_x) + r_w, (y + r_y) + r_h);

                        break;

                    case 12: {
                        int x0 = x + r_x;
                        int x1 = x + r_x + r_w;
                        int y0 = y + r_y;
                        int y1 = y + r_y + r_h;
                        // choose the right-angle corner from the direction of the diagonal
                        boolean sameSign = r_w > 0 && r_h > 0 || r_w < 0 && r_h < 0;

                        if (flip) {
                            sameSign = !sameSign;
                        }

                        if (sameSign) {
                            g.fillTriangle(x0, y0, x1, y1, x0, y1);

                            break;
                        }

                        g.fillTriangle(x0, y0, x1, y1, x1, y0);

                        break;
                    }
                }
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }
}
