package unnamed;

/**
 * The fonts: each is built from a glyph image and its data.
 */
public interface ResourceIds {
    /** Font glyph image resource ids. */
    int[] imageIds = {
    };

    /** Font data resource ids, one for each font. */
    int[] dataIds = {
    };

    /** Resource names by id (the same table as Measurable.names). */
    String[] names = Measurable.names;
}
