/*
 * Exercises the text code with a font installed before each test: line breaking, drawing onto an
 * image, per-language string tables and the check of the stored language. Strings are fed in the
 * count-then-UTF form that strings builds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DisplayTest {

    @Before
    public void font() {
        TestDevice.init();
        Display.useFont(Display.combine(null, new byte[] {0, 0, 8}));
    }

    /**
     * Trims the layout's result to its used part: out[0] holds the line count, and each entry
     * after it holds a line's start offset, with '|' as the forced break.
     */
    private static short[] lines(String text, int width) {
        short[] out = new short[255];
        Display.layoutChars(new TextBuffer(text), out, width, (short) '|');
        short[] used = new short[out[0] + 1];
        System.arraycopy(out, 0, used, 0, used.length);
        return used;
    }

    @Test
    public void wrapsAtSpacesAndBreaks() {
        int w = Display.measure(new TextBuffer("aaa "));
        // The width fits "aaa ", so lines start at 0, 4, 8, 12 and 13; the two bars in a row leave
        // an empty line at 12.
        assertArrayEquals(new short[] {5, 0, 4, 8, 12, 13}, lines("aaa bbb|ccc||ddd", w));
        // a word wider than the width is cut
        assertArrayEquals(new short[] {2, 0, 3}, lines("abcdef", Display.measure(new TextBuffer("abc"))));
    }

    @Test
    public void drawsReadableText() {
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        // On a grey background, any pure white or pure black pixel counted below came from the
        // drawn text.
        g.setColor(0x808080);
        g.fillRect(0, 0, 60, 20);
        Display.setGraphics(g);
        Display.drawBuffer(new TextBuffer("Hi"), 30, 0, Graphics.TOP | Graphics.HCENTER);
        int[] rgb = new int[60 * 20];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 20);
        int white = 0, black = 0;
        for (int i = 0; i < rgb.length; i++) {
            white += (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            black += (rgb[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        assertTrue(white > 0 && black > 0);
    }

    private static byte[] strings(String[] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(texts.length);
        for (int i = 0; i < texts.length; i++) {
            out.writeUTF(texts[i]);
        }
        return bytes.toByteArray();
    }

    @Test
    public void looksUpStringsOfALanguage() throws IOException {
        Display.putStrings(0, strings(new String[] {"English", "", "\u00e9t\u00e9"}));
        Display.putStrings(1, strings(new String[] {"Deutsch"}));
        Display.setLanguage(0);
        TextBuffer buf = new TextBuffer("old");
        // createBuffer fills and returns the very buffer it is given.
        assertSame(buf, Display.createBuffer(2, buf));
        assertEquals("\u00e9t\u00e9", TextBufferTest.text(buf));
        // Text 0 of language 1 is read even though language 0 is current, and a null buffer
        // argument still yields a non-null result.
        TextBuffer name = Display.selectBuffer(1, 0, null);
        assertNotNull(name);
        assertEquals("Deutsch", TextBufferTest.text(name));
        assertEquals(0, Display.putStrings(2, null).length);
    }

    @Test
    public void validatesTheStoredLanguage() {
        // The count read here bounds validLanguage: with 2 languages only 0 and 1 pass, and once
        // null gives a count of 0, even 0 is refused.
        assertEquals(2, Display.readLanguageCount(new byte[] {0, 0, 0, 2}));
        assertEquals(1, Display.validLanguage(1));
        assertEquals(-1, Display.validLanguage(2));
        assertEquals(-1, Display.validLanguage(-1));
        assertEquals(0, Display.readLanguageCount(null));
        assertEquals(-1, Display.validLanguage(0));
    }

    @Test
    public void aNewTextLayoutLaysOutTextIdZero() throws Exception {
        Display.putStrings(0, strings(new String[] {"Hello"}));
        Display.setLanguage(0);
        Display.setGraphics(Image.createImage(60, 100).getGraphics());
        // cells is private, so reflection gives it a font in its third slot; the test passes if
        // laying out text id 0 throws nothing.
        TextLayout layout = new TextLayout();
        Field cells = TextLayout.class.getDeclaredField("cells");
        cells.setAccessible(true);
        cells.set(layout, new Object[] {null, null, Display.combine(null, new byte[] {0, 0, 8})});
        layout.initWidths();
        layout.updateLayout(0, 0, 60, 100, 0);
    }
}
