package unnamed;

/**
 * A mutable text: a char array and a length. Unlike StringBuffer, chars may be written at or past
 * the length (the array grows as needed), and growing the length keeps the chars already written
 * there, so callers write digits first and set the length after.
 */
public class TextBuffer {
    private char[] chars;
    private int length;

    public TextBuffer() {
        this(16, 0);
    }

    public TextBuffer(String text) {
        this(text.length(), 0);
        append(text);
    }

    public TextBuffer(int capacity, int length) {
        chars = new char[Math.max(capacity, length)];
        this.length = length;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > chars.length) {
            char[] grown = new char[Math.max(capacity, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }

    public int length() {
        return length;
    }

    public char charAt(int index) {
        return chars[index];
    }

    /** Leaves the length as it is, also when index is at or past it. */
    public void setCharAt(int index, char c) {
        ensureCapacity(index + 1);
        chars[index] = c;
    }

    public void setLength(int length) {
        ensureCapacity(length);
        this.length = length;
    }

    public TextBuffer append(String s) {
        int n = s.length();
        ensureCapacity(length + n);
        s.getChars(0, n, chars, length);
        length += n;
        return this;
    }

    public TextBuffer append(TextBuffer text) {
        int n = text.length;
        ensureCapacity(length + n);
        System.arraycopy(text.chars, 0, chars, length, n);
        length += n;
        return this;
    }

    /** Appends the value in decimal. */
    public TextBuffer append(int value) {
        return append(String.valueOf(value));
    }

    /**
     * Fills this template into a new buffer: "\\" writes a backslash and a backslash followed by a
     * slot digit (written "\0", as in TextLayout.formatTemplate) writes arg. A trailing lone
     * backslash writes nothing.
     */
    public TextBuffer format(TextBuffer arg) {
        TextBuffer out = new TextBuffer(length + arg.length, 0);
        boolean escape = false;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (escape) {
                if (c == '\\') {
                    out.append("\\");
                } else {
                    out.append(arg);
                }
                escape = false;
            } else if (c == '\\') {
                escape = true;
            } else {
                out.setCharAt(out.length, c);
                out.length++;
            }
        }
        return out;
    }

    /** The variant of this text for n: the template filled with n in decimal. */
    public TextBuffer derive(int n) {
        return format(new TextBuffer().append(n));
    }

    /** The buffer holding the chars to lay out and draw: this one. */
    public TextBuffer getBackingBuffer() {
        return this;
    }
}
