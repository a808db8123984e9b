/*
 * Declares, without implementing, the text services: loading text resources, building and filling
 * TextBuffer texts, measuring and drawing them by font id, and wrapping and scrolling laid-out
 * lines, so callers depend only on these signatures.
 */
package unnamed;

/**
 * The text and font services the canvas, the layouts and the scenes use; TextLayout implements it.
 */
public interface SceneInput {
    boolean loadResources();

    void initWidths();

    Object[] getCells();

    TextBuffer getText(int id);

    TextBuffer nextBuffer();

    void appendBufferById(int id);

    void appendBuffer(TextBuffer buffer);

    void appendString(String s);

    void appendInt(int value);

    /**
     * Writes into the given output buffer from a template and an int array of replacements; the
     * slot-to-array mapping belongs to the implementation.
     */
    void formatTemplate(TextBuffer textBufferOut, TextBuffer textBufferTemplate, int[] replaces);

    TextBuffer formatInto(TextBuffer textBuffer);

    void drawText(int id, int fontId, int x, int y, int anchor);

    void drawTextBuffer(TextBuffer textBuffer, int fontId, int x, int y, int anchor);

    int measureId(int fontId);

    int measureBuffer(TextBuffer textBuffer, int fontId);

    int wrapLines(TextBuffer textBuffer, int fontId, int width);

    void drawRange(int fontId, int x, int y, int anchor);

    void clearStyle();

    void updateLayout(int left, int top, int right, int bottom, int id);

    void scrollLines(int delta);

    boolean canScroll(int delta);
}
