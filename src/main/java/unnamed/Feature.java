package unnamed;

/**
 * Sounds: which sound ids exist, and the resource each one is read from.
 */
public interface Feature {
    /** By sound id: -1 where there is no sound. */
    int[] SOUNDS = {
    };

    /** Sound id to resource id. */
    int[] resourceIndices = {
    };
}
