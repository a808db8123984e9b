package unnamed;

/**
 * Sprite-sheet images: the index of an id here is the image slot that the sprite rects refer to.
 */
public interface Lifecycle {
    /** The 45 sprite-sheet image resource ids, by slot. */
    int[] resourceIds = {
    };
}
