package unnamed;

/**
 * 2D affine transform in 16.16 fixed point, used by SceneNode. A point (x, y) maps to
 * (a x + b y + tx, c x + d y + ty). translate, rotate, scale and multiply all post-multiply, so the
 * step added last is applied to the points first.
 */
public class Camera
{
    private int a = 65536, b, c, d = 65536;
    private int tx, ty;

    public final void setIdentity()
    {
        a = d = 65536;
        b = c = tx = ty = 0;
    }

    public final void set(Camera other)
    {
        a = other.a;
        b = other.b;
        c = other.c;
        d = other.d;
        tx = other.tx;
        ty = other.ty;
    }

    /**
     * this = this × other.
     */
    public final void multiply(Camera other)
    {
        int na = FixedMath.mul(a, other.a) + FixedMath.mul(b, other.c);
        int nb = FixedMath.mul(a, other.b) + FixedMath.mul(b, other.d);
        int nc = FixedMath.mul(c, other.a) + FixedMath.mul(d, other.c);
        int nd = FixedMath.mul(c, other.b) + FixedMath.mul(d, other.d);
        tx += FixedMath.mul(a, other.tx) + FixedMath.mul(b, other.ty);
        ty += FixedMath.mul(c, other.tx) + FixedMath.mul(d, other.ty);
        a = na;
        b = nb;
        c = nc;
        d = nd;
    }

    /**
     * @param x 16.16 offset
     * @param y 16.16 offset
     */
    public final void translate(int x, int y)
    {
        tx += FixedMath.mul(a, x) + FixedMath.mul(b, y);
        ty += FixedMath.mul(c, x) + FixedMath.mul(d, y);
    }

    /**
     * @param angle 16.16 radians; positive turns +x towards +y
     */
    public final void rotate(int angle)
    {
        int cos = FixedMath.cos(angle);
        int sin = FixedMath.sin(angle);
        int na = FixedMath.mul(a, cos) + FixedMath.mul(b, sin);
        int nc = FixedMath.mul(c, cos) + FixedMath.mul(d, sin);
        b = FixedMath.mul(b, cos) - FixedMath.mul(a, sin);
        d = FixedMath.mul(d, cos) - FixedMath.mul(c, sin);
        a = na;
        c = nc;
    }

    /**
     * @param sx 16.16 factor
     * @param sy 16.16 factor
     */
    public final void scale(int sx, int sy)
    {
        a = FixedMath.mul(a, sx);
        c = FixedMath.mul(c, sx);
        b = FixedMath.mul(b, sy);
        d = FixedMath.mul(d, sy);
    }

    /**
     * Maps n (x, y) pairs of whole units in place; results are rounded to the nearest unit.
     */
    public final void transformPoints(short[] xy, int n)
    {
        for (int i = 0; i < n << 1; i += 2)
        {
            int x = xy[i];
            int y = xy[i + 1];
            xy[i] = (short) (((long) a * x + (long) b * y + tx + 0x8000) >> 16);
            xy[i + 1] = (short) (((long) c * x + (long) d * y + ty + 0x8000) >> 16);
        }
    }
}
