package unnamed;

/**
 * Object codes read from the track data, mapped to model keys and piece kinds.
 */
public interface Commands {
    short[] lookupTable = {
    };
}
