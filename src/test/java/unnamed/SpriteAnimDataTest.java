/*
 * Builds binary resources by hand, serves them through a ResourceLoader, and checks
 * SpriteAnimData's static loaders and drawing against a Graphics subclass that logs its calls.
 * Loaded data lives in static state, so each test loads the resources it reads before it draws.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class SpriteAnimDataTest {

    /** Serves one resource id from bytes. */
    static ResourceLoader loader(final int id, final byte[] data) {
        return new ResourceLoader() {
            public InputStream openResourceStream(int res) {
                assertEquals(id, res);
                return new ByteArrayInputStream(data);
            }
        };
    }

    /** Resource 0 with records[f] as frame f; the other of the 282 frames have no parts. */
    static byte[] anims(byte[][] records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Frames without a record get a single 0 byte; from the records below this is a count of
        // zero parts.
        for (int f = 0; f < 282; f++) {
            byte[] r = f < records.length ? records[f] : null;
            if (r == null) {
                out.write(0);
            } else {
                out.write(r, 0, r.length);
            }
        }
        return out.toByteArray();
    }

    /** Records setColor, fillRect and drawLine calls. */
    static final class RecordingGraphics extends Graphics {
        final StringBuffer log = new StringBuffer();

        public void setColor(int r, int g, int b) {
            // Packs the three components as 0xRRGGBB, so 0xC8, 0x10, 0xFF logs "c810ff".
            log.append("color " + Integer.toHexString(r << 16 | g << 8 | b) + ";");
        }

        public void fillRect(int x, int y, int w, int h) {
            log.append("fill " + x + "," + y + "," + w + "," + h + ";");
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            log.append("line " + x1 + "," + y1 + "," + x2 + "," + y2 + ";");
        }
    }

    @Test
    public void paletteEntriesAreThreeUnsignedBytes() {
        byte[] palette = new byte[ResourceLoader.getResourceSize(36)];
        // Palette entry 1 starts at byte 3. 0xC8 and 0xFF are negative as Java bytes, so the
        // expected "c810ff" shows the bytes are read unsigned.
        palette[3] = (byte) 0xC8;
        palette[4] = 0x10;
        palette[5] = (byte) 0xFF;
        assertTrue(SpriteAnimData.loadPalette(loader(36, palette)));
        RecordingGraphics g = new RecordingGraphics();
        SpriteAnimData.setPaletteColor(g, 1);
        assertEquals("color c810ff;", g.log.toString());
    }

    @Test
    public void readsRectsAndFramesAndMirrorsThem() throws IOException {
        ByteArrayOutputStream rects = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(rects);
        // Rect 0 is 9 zero bytes. Rect 1 is one byte and four shorts, with width 3 and height 5 in
        // the last two, and 389 more empty rects follow.
        r.write(new byte[9]);
        r.writeByte(0);
        r.writeShort(2);
        r.writeShort(3);
        r.writeShort(4);
        r.writeShort(5);
        r.write(new byte[389 * 9]);
        assertTrue(SpriteAnimData.loadSpriteRects(loader(56, rects.toByteArray())));

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(frame);
        // Two parts. Part 0 has value 100 and two elements: type 7 at (5, -6), and type 0 using
        // rect 1 at (10, 20). Part 1 has value 50 and one type 4 element with shorts 1, 2, 3, 4.
        o.writeByte(2);
        o.writeShort(100);
        o.writeByte(2);
        o.writeByte(7);
        o.writeShort(5);
        o.writeShort(-6);
        o.writeByte(0);
        o.writeShort(1);
        o.writeShort(10);
        o.writeShort(20);
        o.writeShort(50);
        o.writeByte(1);
        o.writeByte(4);
        o.writeShort(1);
        o.writeShort(2);
        o.writeShort(3);
        o.writeShort(4);
        byte[][] records = new byte[8][];
        records[7] = frame.toByteArray();
        assertTrue(SpriteAnimData.loadAnimData(loader(0, anims(records))));

        assertEquals(2, SpriteAnimData.getPartCount(7));
        // Setting 0x4000 selects the mirrored frame, which still reads part 1's value 50 and
        // negates the anchor x from 5 to -5.
        assertEquals(50, SpriteAnimData.getPartValue(7 | 0x4000, 1));
        int[] out = new int[2];
        assertTrue(SpriteAnimData.findAnchor(out, 7 | 0x4000, 0, 0));
        assertArrayEquals(new int[] {-5, -6}, out);
        // from the anchor's top -6 to the sprite's bottom 20 + rect height 5
        assertEquals(31, SpriteAnimData.getFrameHeight(7, 0));

        RecordingGraphics g = new RecordingGraphics();
        SpriteAnimData.drawFrame(g, 7, 1, 100, 50);
        SpriteAnimData.drawFrame(g, 7 | 0x4000, 1, 100, 50);
        // Part 1's rect at offset (1, 2) of size 3x4 lands at 101,52; mirrored, its right edge
        // goes to 100 - 1, so x = 96.
        assertEquals("fill 101,52,3,4;fill 96,52,3,4;", g.log.toString());
    }

    @Test
    public void transformedLinesKeepTheirDirection() throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(frame);
        o.writeByte(1);
        o.writeShort(0);
        o.writeByte(1);
        o.writeByte(8);                 // a line from (0, 10) up to (20, 0)
        o.writeShort(0);
        o.writeShort(10);
        o.writeShort(20);
        o.writeShort(0);
        byte[][] records = new byte[8][];
        records[7] = frame.toByteArray();
        assertTrue(SpriteAnimData.loadAnimData(loader(0, anims(records))));

        RecordingGraphics g = new RecordingGraphics();
        // 0x10000 is scale 1.0 in 16.16 fixed point. The mirrored call flips x around 100, so the
        // end at +20 goes to 80, and the start stays the first point.
        SpriteAnimData.drawFrameTransformed(g, 7, 0, 100, 50, 0x10000, 0x10000, false);
        SpriteAnimData.drawFrameTransformed(g, 7, 0, 100, 50, 0x10000, 0x10000, true);
        assertEquals("line 100,60,120,50;line 100,60,80,50;", g.log.toString());
    }
}
