package unnamed;

/**
 * An axis-aligned box in x and z (a track cell's bounds), held as two corners: corner 0 is
 * (minX, minZ) and corner 1 is (maxX, maxZ). Both edges count as inside.
 */
public final class Geometry {
    private final int[] bounds = new int[4];

    public void setBounds(int minX, int minZ, int maxX, int maxZ) {
        setPoint(0, minX, minZ);
        setPoint(1, maxX, maxZ);
    }

    public void setPoint(int corner, int x, int z) {
        bounds[corner << 1] = x;
        bounds[(corner << 1) + 1] = z;
    }

    public void movePoint(int corner, int dx, int dz) {
        bounds[corner << 1] += dx;
        bounds[(corner << 1) + 1] += dz;
    }

    /** Takes minX, minZ, maxX, maxZ from values. */
    public void setPoints(int[] values) {
        System.arraycopy(values, 0, bounds, 0, 4);
    }

    public boolean contains(int x, int z) {
        return x >= bounds[0] && z >= bounds[1] && x <= bounds[2] && z <= bounds[3];
    }
}
