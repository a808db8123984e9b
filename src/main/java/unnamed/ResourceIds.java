package unnamed;

/**
 * The fonts: each is built from a glyph image and its data.
 */
public interface ResourceIds {
    /** Font glyph image resource ids. */
    int[] imageIds = {
        100, 101, 102, 103
    };

    /** Font data resource ids, one for each font (3 bytes: MIDP Font face, style, size). */
    int[] dataIds = {
        96, 97, 98, 99
    };

    /** Resource names by id (the same table as Measurable.names). */
    String[] names = Measurable.names;
}
