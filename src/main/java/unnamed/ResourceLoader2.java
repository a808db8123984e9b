package unnamed;

/**
 * Reads a sound's bytes by sound id.
 */
public interface ResourceLoader2 {
    byte[] load(int id);
}
