/*
 * Tests TextBuffer's growth when writing past its length, its chained appends, and the backslash
 * slots filled by format and derive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TextBufferTest {

    static String text(TextBuffer b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length(); i++) {
            s.append(b.charAt(i));
        }
        return s.toString();
    }

    @Test
    public void writesPastLengthAndKeepsCharsWhenGrowing() {
        TextBuffer b = new TextBuffer(2, 0);
        for (int i = 0; i < 6; i++) {
            // Characters written past the length are kept but stay hidden until setLength reaches
            // them.
            b.setCharAt(i, (char) ('a' + i));
        }
        assertEquals(0, b.length());
        b.setLength(6);
        assertEquals("abcdef", text(b));
        b.setLength(1);
        // Shrinking to 1 and growing back to 3 shows "abc" again, so shrinking hides characters
        // without erasing them.
        b.setLength(3);
        assertEquals("abc", text(b));
    }

    @Test
    public void appendsReturnTheBuffer() {
        TextBuffer b = new TextBuffer("x");
        assertSame(b, b.append("yz").append(new TextBuffer("!")).append(-42).append((byte) 7));
        assertEquals("xyz!-427", text(b));
    }

    @Test
    public void formatFillsTheSlotIntoANewBuffer() {
        // The Java literal holds the characters \\$\0!\ . Format turns \\ into \, puts the
        // argument in \0, and drops the trailing lone backslash, giving \$1,000!.
        TextBuffer template = new TextBuffer("\\\\$\\0!\\");
        TextBuffer arg = new TextBuffer("1,000");
        TextBuffer out = template.format(arg);
        assertEquals("\\$1,000!", text(out));
        assertNotSame(template, out);
        assertNotSame(arg, out);
        assertEquals("\\\\$\\0!\\", text(template));
    }

    @Test
    public void deriveFillsTheNumber() {
        assertEquals("Help 3|end", text(new TextBuffer("Help \\0|end").derive(3)));
        // A template with no slot comes back unchanged.
        assertEquals("plain", text(new TextBuffer("plain").derive(3)));
    }
}
