package unnamed;

/**
 * The resource table, indexed by resource id.
 */
public interface Measurable {
    /** Path of each resource in the jar. */
    String[] names = {
    };

    /** Exact byte size of each resource read whole. */
    int[] sizes = {
    };
}
