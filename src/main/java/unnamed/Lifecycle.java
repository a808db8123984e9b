package unnamed;

/**
 * Sprite-sheet images: the index of an id here is the image slot that the sprite rects refer to.
 */
public interface Lifecycle {
    /** The 45 sprite-sheet image resource ids, by slot. */
    int[] resourceIds = {
        54,                                                     // start-up sheet
        5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20,     // race sheets
        22, 23, 24, 25, 27, 28, 29, 30, 37, 44, 55, 57, 63,
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 82, 95,
        16, 21, 26                                              // garage car sheets
    };
}
