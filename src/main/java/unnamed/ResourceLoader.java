package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The Class ResourceLoader.
 */
public class ResourceLoader implements Lifecycle, ResourceIds, Feature, Measurable, Commands,
        ResourceLoader2 {
    /**
     * Gets the resource size.
     *
     * @param id The given id.
     * @return The resource size.
     */
    public static final int getResourceSize(int id) {
        // Ids index Measurable.sizes directly, so an id outside the table throws.
        return Measurable.sizes[id];
    }

    /**
     * Gets the resource name.
     *
     * @param id The given id.
     * @return The resource name.
     */
    public static final String getResourceName(int id) {
        return Measurable.names[id];
    }

    /**
     * Loads the image.
     *
     * @param id The given id.
     * @return The loaded image, or null on failure.
     */
    public Image loadImage(int id) {
        try {
            // Catching Throwable means a missing file and an OutOfMemoryError both end as null.
            return Image.createImage(getResourceName(id));
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Opens a resource stream.
     *
     * @param id The given id.
     * @return The opened input stream.
     */
    public InputStream openResourceStream(int id) {
        return this.getClass()
                   .getResourceAsStream(getResourceName(id));
    }

    /**
     * Loads the resource.
     *
     * @param id The given id.
     * @return The loaded resource bytes.
     */
    public byte[] load(int id) {
        // The id is mapped through Feature.resourceIndices first, because readResource takes the
        // already mapped index.
        return readResource(Feature.resourceIndices[id]);
    }

    /**
     * Reads a resource fully.
     *
     * @param id The given id.
     * @return The read bytes, or null on failure.
     */
    public byte[] readResource(int id) {
        byte[] bytesOut = new byte[ResourceLoader.getResourceSize(id)];

        if (bytesOut == null) {
            return null;
        }

        DataInputStream is = null;

        try {
            is = new DataInputStream(this.openResourceStream(id));

            if (is == null) {
                return null;
            }

            // Exactly the size listed in the table is read. A shorter stream ends in EOFException
            // and null, and longer data is left unread.
            is.readFully(bytesOut);
            is.close();
            is = null;

            return bytesOut;
        } catch (Exception ex) {
            // close the stream a failed read left open
            try {
                is.close();
            } catch (Exception e) {
            }
        }

        return null;
    }
}
