package unnamed;

/**
 * Holds the text and font state for drawing. lineOffsets and workBuffer are shared by every
 * wrapLines call, so a measure for one text replaces the entries of any other.
 */
public class TextLayout implements SceneInput, Measurable {
    private static final int BUFFER_COUNT = 10;
    private static final int SHARED_BUFFER_COUNT = 25;
    private TextBuffer[] bufferRing;

    private int layoutTextId = -1;

    private int currentId;
    private Object[] cells;

    private TextBuffer currentBuffer;
	private TextBuffer workBuffer;
	private int slotIndex;
	private short[] lineOffsets;

    private int groupStarts[];
    private int groupLengths[];
    private final int padding = 2;

    public TextLayout() {
        // init buffer;
        if (bufferRing == null) {
            bufferRing = new TextBuffer[BUFFER_COUNT];
            for (int i = 0; i < BUFFER_COUNT; i++) {
                bufferRing[i] = new TextBuffer();
            }
        }
        buffers = new TextBuffer[SHARED_BUFFER_COUNT];
        for (int i = 0; i < SHARED_BUFFER_COUNT; i++) {
            buffers[i] = new TextBuffer(0xc8, 0);
        }
    }

    // Returns true when the stored size was negative and had to be reset to 0.
    public boolean loadResources() {

        GameCanvas gameCanvas = GameCanvas.getInstance();
        ResourceLoader app = gameCanvas.getLoader();

        currentId = Display.readLanguageCount(app.readResource(0x74));

        boolean clamped = false;
        int size = Display.validLanguage(gameCanvas.getLanguage());
        int pendingDifficulty = size;

        int start = 0;
        if (pendingDifficulty < start) {
            clamped = true;
            pendingDifficulty = start;
        }
        int count = ResourceIds.dataIds.length;
        cells = new Object[count];
        for (int i = 0; i < count; i++) {
            Object image = app.loadImage(ResourceIds.imageIds[i]);
            Object dec = app.readResource(ResourceIds.dataIds[i]);
            cells[i] = Display.combine(image, dec);
        }

        // Order matters: the setLanguage call below overrides the value that restoreState
        // stored.
        restoreState(pendingDifficulty);
        gameCanvas.setLanguage((byte) size);

        return clamped;
    }

    public void restoreState(int difficulty) {

        GameCanvas gameCanvas = GameCanvas.getInstance();
        gameCanvas.setLanguage((byte)difficulty);

        Display.setLanguage(difficulty);
        Display.loadStrings(1);
        Display.loadStrings(2);

        // Drops the measured text, so drawing a range needs a new wrapLines call afterwards.
        workBuffer = null;
    }

    private TextBuffer[] buffers;
    private int bufferIndex;

    /**
     * An id of -1 draws nothing.
     */
    public void drawText(int id, int fontId, int x, int y, int anchor) {
        if (id != -1) {
            TextBuffer textBuffer = getText(id);
            Display.useFont(cells[fontId]);
            drawTextBuffer(textBuffer, fontId, x, y, anchor);
        }
    }

    public void drawTextBuffer(TextBuffer textBuffer, int fontId, int x, int y, int anchor) {

        if( textBuffer != null ) {
            Display.useFont(cells[fontId]);
            // flag 2: center vertically, then drop the flag
            if ((anchor & 2) != 0) {
                y = y - (((Display.getAdvance() - Display.getHeight()) >> 1));
                anchor = anchor & (~2);
            }
            Display.drawBuffer(textBuffer, x, y, anchor);
        }
    }
    public int measureId(int fontId) {
        Display.useFont(cells[fontId]);
        return Display.getAdvance();
    }

    /**
     * Results come from a ring of BUFFER_COUNT reused buffers, so a returned buffer is overwritten
     * after ten more calls; copy it if it must live longer. A negative id returns a fresh empty
     * buffer and leaves the ring where it is.
     */
    public TextBuffer getText(int id) {
        if (id >= 0) {
            // buffers from the ring are reused in turn
            TextBuffer result = bufferRing[slotIndex];
            slotIndex = (slotIndex + 1) % BUFFER_COUNT;
            if (id <= 1) {
                return Display.selectBuffer(Display.getLanguage(), id, result);
            }
            return Display.createBuffer(id, result);
        }
        return new TextBuffer("");
    }

    public int measureBuffer(TextBuffer textBuffer, int fontId) {
        Display.useFont(cells[fontId]);
        return Display.measure(textBuffer);
    }

    /**
     * Hands out the next of SHARED_BUFFER_COUNT buffers, emptied, and makes it the target of the
     * append methods. The first call returns index 1, and each buffer is handed out again after 25
     * calls.
     */
    public TextBuffer nextBuffer() {
        int index = bufferIndex + 1;
        if (index >= SHARED_BUFFER_COUNT) {
            index = 0;
        }

        TextBuffer buffer = buffers[index];
        currentBuffer = buffer;
        GameCanvas.assertTrue(index <= SHARED_BUFFER_COUNT, "invalid buffer id");
        buffer.setLength(0);
        bufferIndex = index;
        return buffer;
    }

    public void appendBufferById(int id) {
        currentBuffer.append(getText(id));
    }

    public void appendBuffer(TextBuffer buffer) {
        currentBuffer.append(buffer);
    }

    /**
     * Appends to the buffer picked by the last nextBuffer call. Before the first nextBuffer call,
     * currentBuffer is still null.
     */
    public void appendString(String s) {
        TextBuffer currentBuffer = this.currentBuffer;
        int len = s.length();
        int pos = currentBuffer.length();
        currentBuffer.setLength(pos + len);
        for (int i = 0; i != len; i++) {
            currentBuffer.setCharAt(pos + i, s.charAt(i));
        }
    }

    /**
     * Leading zeros are skipped through nonZero. For 1205, the divisors from 1e9 down to 10000
     * give 0 and are dropped, then 1, 2, 0 and 5 are written.
     */
    public void appendInt(int value) {
        TextBuffer currentBuffer = this.currentBuffer;

        int pos = currentBuffer.length();
        if (value == 0) {
            currentBuffer.setLength(pos + 1);
            currentBuffer.setCharAt(pos, '0');
        } else {
            if (value < 0) {
                currentBuffer.setLength(pos + 1);
                currentBuffer.setCharAt(pos++, '-');
                value = -value;
            }

            boolean nonZero = false;
            for (int i = 1000 * 1000 * 1000; i > 0; i = i / 10) {
                int digit = value / i;
                if (digit != 0 || nonZero) {
                    nonZero = true;
                    currentBuffer.setLength(pos + 1);
                    currentBuffer.setCharAt(pos++, (char) ('0' + digit));
                }
                value -= digit * i;
            }
        }
    }

    public void initWidths() {
        this.lineOffsets = new short[0xff];
        this.lineOffsets[0] = 0;
    }
    /**
     * initWidths must run first. From index 1 on, the entries are read by drawRange,
     * drawRangeAligned and layoutLines together with workBuffer.
     */
    public int wrapLines(TextBuffer textBuffer, int fontId, int width) {
        Display.useFont(cells[fontId]);

        this.workBuffer = textBuffer.getBackingBuffer();
        short[] offsets = this.lineOffsets;
        // offsets[0] receives the number of laid out lines
        Display.layoutChars(this.workBuffer, offsets, width, (short)124);
        return offsets[0];
    }

    public void drawRange(int fontId, int x, int y, int anchor) {
        Display.useFont(cells[fontId]);
        short[] offsets = this.lineOffsets;
        Display.drawChars(this.workBuffer, offsets, 1, offsets[0], x, y, anchor);
    }

    /**
     * start counts from 0 among the entries after offsets[0]. count is cut so the range never
     * passes the last laid-out entry. Flag 2 raises y by half of count times (advance + height)
     * and is cleared before drawing.
     */
    public void drawRangeAligned(int fontId, int x, int y, int anchor, int start, int count) {
        Display.useFont(cells[fontId]);
        if ((anchor & 2) != 0) {
            y = y - (((count * (Display.getAdvance() + Display.getHeight())) >> 1));
            anchor = anchor ^ 2;
        }

        short[] offsets = this.lineOffsets;
        count = Math.min(offsets[0] - start, count);
        Display.drawChars(this.workBuffer, offsets, start + 1, count, x, y, anchor);
    }

    public Object[] getCells() {
        return this.cells;
    }

    // Writes value into target; with withSeparators set, the separator buffer follows the billions, millions and thousands digits.
    public void appendDecimal(TextBuffer target, int value, boolean withSeparators) {

        TextBuffer sep = getText(3);

        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }

        int outPos = target.length();
        if (value == 0) {
            target.setCharAt(outPos++, '0');
        } else {
            boolean nonZero = false;
            for (int i = 1000 * 1000 * 1000; i > 0; i = i / 10) {
                int digit = value / i;
                if (digit != 0 || nonZero) {
                    // The sign is written once, just before the first written digit.
                    if (negative && !nonZero) {
                        target.setCharAt(outPos++, '-');
                    }
                    nonZero = true;
                    target.setCharAt(outPos++, (char) ('0' + digit));
                    // For 1234567 this writes 1, sep, 234, sep, 567. The separator follows only
                    // digits that were written, so 5000 gives 5, sep, 000.
                    if (withSeparators) {
                        if (   i == 1000 * 1000 * 1000
                            || i == 1000 * 1000
                            || i == 1000
                            ) {
                            target.setLength(outPos);
                            target.append(sep);
                            outPos = target.length();
                        }
                    }
                }
                value -= digit * i;
            }
        }
        target.setLength(outPos);
    }

    // "\\" writes a backslash; a backslash followed by a base-36 digit inserts replaces[digit].
    public void formatTemplate(TextBuffer textBufferOut, TextBuffer textBufferTemplate, int[] replaces) {
        // Output is written from index 0 of textBufferOut, overwriting it, and the final setLength
        // cuts off older text. A backslash must be followed by a backslash or by a digit below
        // replaces.length, because Character.digit gives -1 otherwise. With the template "\0/\1"
        // and {3, 9} the result is "3/9". A trailing lone backslash writes nothing.
        int len = textBufferTemplate.length();
        int out = 0;
        int index;
        char c = '\0';
        boolean escape = false;
        for (index = 0; index < len; index++) {
            c = textBufferTemplate.charAt(index);
            if (escape) {
                if (c == '\\') {
                    textBufferOut.setCharAt(out++, c);
                } else {
                    int slot = Character.digit(c, 0x24);
                    // appendDecimal appends at the end of the buffer, so the length is cut to out
                    // first.
                    textBufferOut.setLength(out);
                    appendDecimal(textBufferOut, replaces[slot], false);
                    out = textBufferOut.length();
                }

                escape = false;
            } else {
                if (c == '\\') {
                    escape = true;
                } else {
                    textBufferOut.setCharAt(out++, c);
                }
            }
        }

        textBufferOut.setLength(out);
    }

    public void clearStyle() {
        this.layoutTextId = -1;
    }

    private int groupCount;
    private int groupIndex;
    
    /**
     * Splits the laid-out entries of text id textId into groups of perGroup entries, where perGroup
     * is how many font-2 lines fit in height. With height 100 and a line height of 12, perGroup
     * is 8, and 20 entries give groups starting at 0, 8 and 16. height must be at least one line
     * height, or perGroup is 0 and the division below fails.
     */
    public void layoutLines(int width, int height, int textId) {
        TextBuffer buffer = getText(textId);
        // 0x17 here and 23 in updateLayout are the same id; both places must derive the skin
        // variant the same way.
        if (textId == 0x17) {
            int skin = GameCanvas.getInstance().getSkinId();
            buffer = buffer.derive(skin);
        }
        int textFont = 0x2;
        int totalLines = wrapLines(buffer, textFont, width);
        int lineHeight = measureId(textFont);
        int perGroup = height / lineHeight;
        int maxGroups = (totalLines / perGroup) + 1;
        this.groupStarts = new int[maxGroups];
        this.groupLengths = new int[maxGroups];
        int inGroup = 0;
        int group = 0;
        for (int pos = 1; pos < totalLines + 1; pos++) {
            if (inGroup == 0) {
                // a line does not start with '|'
                if (this.workBuffer.charAt(lineOffsets[pos]) == '|') {
                    continue;
                }
                this.groupStarts[group] = pos - 1;
            }
            inGroup++;
            if (inGroup == perGroup) {
                this.groupLengths[group] = inGroup;
                inGroup = 0;
                group++;
            }
        }
        if (inGroup != 0) {
            this.groupLengths[group] = inGroup + 1;
            group++;
        }
        this.groupCount = group;
        this.groupIndex = 0;
        this.layoutTextId = textId;
    }

    /**
     * Draws the group at groupIndex. A new id, or a prior clearStyle call, forces a fresh layout,
     * which resets groupIndex to 0.
     */
    public void updateLayout(int left, int top, int right, int bottom, int id) {
        if (this.layoutTextId != id) {
            layoutLines(right - left, bottom - top, id);
        } else {
            TextBuffer buffer = getText(this.layoutTextId);
            if (this.layoutTextId == 23) {
                int skin = GameCanvas.getInstance().getSkinId();
                buffer = buffer.derive(skin);
            }
            // Measure again even when the grouping is kept, because another wrapLines call may
            // have replaced the shared entries since.
            wrapLines(buffer, 2, right - left);
        }
        drawRangeAligned(2, left, top, 20, groupStarts[groupIndex], groupLengths[groupIndex]);
    }

    /**
     * Clamps groupIndex to the laid-out groups; canScroll tells beforehand whether a move stays in
     * range without clamping.
     */
    public void scrollLines(int delta) {
        this.groupIndex += delta;
        if (this.groupIndex < 0) {
            this.groupIndex = 0;
        }
        if (this.groupIndex >= this.groupCount) {
            this.groupIndex = this.groupCount - 1;
        }
    }

    public boolean canScroll(int delta) {
        int target = this.groupIndex + delta;
        return target >= 0 && target < this.groupCount;
    }

    /**
     * Fills textBuffer from template 7 with the 1-based group number and the group count, for
     * example 2 and 5 on the second of five groups. The pooled int buffer is released before
     * returning, as only one can be held at a time.
     */
    public TextBuffer formatInto(TextBuffer textBuffer) {
        int[] split = BufferPool.getDefault().getIntBuffer(2);
        split[0] = this.groupIndex + 1;
        split[1] = this.groupCount;
        formatTemplate(textBuffer, getText(7), split);
        BufferPool.getDefault().releaseIntBuffer(split);
        return textBuffer;
    }
}
