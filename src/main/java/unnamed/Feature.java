package unnamed;

/**
 * Sounds: which sound ids exist, and the resource each one is read from.
 */
public interface Feature {
    /** By sound id: -1 where there is no sound. */
    int[] SOUNDS = {
        0, 1, 2, 3,         // music: race 0, menu 1, race 2 and 3
        4, 5, 6,            // menu select, back, move
        7, 8, -1, 10, 11    // skid, crash, (none), obstacle, spikes
    };

    /** Sound id to resource id. */
    int[] resourceIndices = {
        115, 115, 115, 115,
        115, 115, 115,
        115, 115, -1, 115, 115
    };
}
