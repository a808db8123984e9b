package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Text drawing, strings of the current language, the log and the MIDlet. Text is drawn with MIDP
 * system fonts on the Graphics given by setGraphics.
 *
 * Data formats:
 * - font data (ResourceIds.dataIds[i]): 3 bytes, the MIDP Font face, style and size (e.g. 0,0,8).
 *   The font image (ResourceIds.imageIds[i]) may be a blank placeholder or missing; it is not used.
 * - strings of language L: resource 104 + L, an unsigned short count, then count strings in
 *   DataInput.readUTF form. Text id n is the n-th string.
 * - resource 116: a 4-byte big-endian int, the number of languages.
 */
public class Display {
    private static final int STRINGS = 104;
    private static final int WHITE = 0xFFFFFF;

    private static MIDlet midlet;
    private static Graphics graphics;
    private static Font font;
    private static int languageCount;
    private static int language;
    private static final Hashtable tables = new Hashtable();

    public static void init(MIDlet app) {
        midlet = app;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /** SDK log; level 1 info, 3 warning, 4 error. */
    public static void log(String text, int level) {
        System.out.println(level + " " + text);
    }

    /** Reads the number of languages from resource 116; missing data gives 0. */
    public static int readLanguageCount(byte[] data) {
        languageCount = 0;
        if (data != null) {
            languageCount = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                    | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        }
        return languageCount;
    }

    /** The stored language if it is a valid index, else -1. */
    public static int validLanguage(int stored) {
        return stored >= 0 && stored < languageCount ? stored : -1;
    }

    /** Selects the language of the texts. */
    public static void setLanguage(int lang) {
        language = lang;
    }

    public static int getLanguage() {
        return language;
    }

    /** Loads the current language's strings; both groups (1 and 2) are in its one resource. */
    public static void loadStrings(int group) {
        strings(language);
    }

    /** Builds a font from its image and data; the image is not used. */
    public static Object combine(Object image, Object data) {
        byte[] d = (byte[]) data;
        if (d == null) {
            return Font.getDefaultFont();
        }
        return Font.getFont(d[0], d[1], d[2]);
    }

    public static void useFont(Object f) {
        font = (Font) f;
    }

    /** Line height of the current font. */
    public static int getAdvance() {
        return font.getHeight();
    }

    /** Spacing added between lines: none, the font height already holds it. */
    public static int getHeight() {
        return 0;
    }

    public static int measure(TextBuffer text) {
        return width(text, 0, text.length());
    }

    private static int width(TextBuffer text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    /** formatProgress's level glyphs '{', '|' and '}' are as wide as a digit. */
    private static int charWidth(char c) {
        return font.charWidth(c >= '{' && c <= '}' ? '0' : c);
    }

    /** Draws a level glyph as a box: '{' open, '|' open and marked (the one chosen), '}' filled. */
    private static void drawLevel(Graphics g, char c, int x, int y) {
        int size = font.charWidth('0') - 1;
        int top = y + (font.getHeight() - size) / 2;
        if (c == '}') {
            g.fillRect(x, top, size, size);
        } else {
            g.drawRect(x, top, size - 1, size - 1);
        }
        if (c == '|') {
            g.fillRect(x + 2, top + 2, size - 4, size - 4);
        }
    }

    /** Draws one line; of the anchor only LEFT, HCENTER and RIGHT are used, y is the top. */
    public static void drawBuffer(TextBuffer text, int x, int y, int anchor) {
        drawLine(text, 0, text.length(), x, y, anchor);
    }

    private static void drawLine(TextBuffer text, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(text, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(text, start, end);
        }
        Graphics g = graphics;
        int color = g.getColor();
        g.setFont(font);
        // a dark shadow keeps the light text readable on light and dark backgrounds
        for (int pass = 0; pass < 2; pass++) {
            g.setColor(pass == 0 ? 0 : WHITE);
            int cx = x + 1 - pass;
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                if (c >= '{' && c <= '}') {
                    drawLevel(g, c, cx, y + 1 - pass);
                } else {
                    g.drawChar(c, cx, y + 1 - pass, Graphics.TOP | Graphics.LEFT);
                }
                cx += charWidth(c);
            }
        }
        g.setColor(color);
    }

    /**
     * Wraps text to width at spaces (a word wider than width is cut) and after each breakChar.
     * out[0] receives the line count and out[1..n] the index where each line starts; a line
     * starting on breakChar is an empty line.
     */
    public static void layoutChars(TextBuffer text, short[] out, int width, short breakChar) {
        int len = text.length();
        int count = 0;
        int start = 0;
        while (start < len && count < out.length - 1) {
            out[++count] = (short) start;
            int w = 0;
            int space = -1;
            int next = len;
            for (int i = start; i < len; i++) {
                char c = text.charAt(i);
                if (c == breakChar) {
                    next = i + 1;
                    break;
                }
                w += font.charWidth(c);
                if (c == ' ') {
                    space = i;
                } else if (w > width && i > start) {
                    next = space > start ? space + 1 : i;
                    break;
                }
            }
            start = next;
        }
        out[0] = (short) count;
    }

    /**
     * Draws count lines from entry first of a layoutChars result, one below the other; a line's
     * trailing spaces and '|' are not drawn.
     */
    public static void drawChars(TextBuffer text, short[] lines, int first, int count, int x, int y,
            int anchor) {
        int pitch = getAdvance() + getHeight();
        for (int i = first; i < first + count; i++) {
            int end = i < lines[0] ? lines[i + 1] : text.length();
            while (end > lines[i] && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '|')) {
                end--;
            }
            drawLine(text, lines[i], end, x, y, anchor);
            y += pitch;
        }
    }

    /** Copies text id of the current language into out and returns out. */
    public static TextBuffer createBuffer(int id, TextBuffer out) {
        return selectBuffer(language, id, out);
    }

    /** Copies text id of language lang into out (a new buffer when out is null). */
    public static TextBuffer selectBuffer(int lang, int id, TextBuffer out) {
        if (out == null) {
            out = new TextBuffer();
        }
        out.setLength(0);
        return out.append(strings(lang)[id]);
    }

    private static String[] strings(int lang) {
        String[] table = (String[]) tables.get(new Integer(lang));
        if (table == null) {
            table = putStrings(lang, new ResourceLoader().readResource(STRINGS + lang));
        }
        return table;
    }

    /** Reads the strings resource data of language lang and keeps it; missing data gives none. */
    static String[] putStrings(int lang, byte[] data) {
        String[] table = new String[0];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            table = new String[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
        } catch (Exception e) {
        }
        tables.put(new Integer(lang), table);
        return table;
    }
}
