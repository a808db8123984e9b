/*
 * Keeps a tree of 2D drawable nodes, each with an offset, rotation, scale and optional extra
 * Camera, and draws their polylines and square markers. applyTransform combines the parent's
 * Camera with the node's cached local one in the shared scratchTransform, writes the transformed
 * points into per-node arrays, then recurses into children. draw runs that pass from the node it
 * is called on when given a parent Camera, then paints the stored points and recurses with null,
 * so children reuse points already computed. A draw with null therefore paints whatever the last
 * transform pass produced.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SceneNode
{
    private Vector children; // initialized lazily
    private SceneNode parent;
    public boolean visible = true;
    private int offsetX, offsetY;
    private int rotation;
    private int scaleX = 65536, scaleY = 65536;
    public Camera transform;
    public final Camera localTransform = new Camera();
    public Camera childTransform = null; // initialized lazily with children
    /**
     * Cleared by setOffset when the offset actually changes; while true, updateLocalTransform
     * keeps localTransform as it is.
     */
    public boolean transformValid = false;
    private static SceneNode[] POOL = new SceneNode[10];
    /**
     * Shared by every node: each applyTransform call overwrites it, so a node copies its result
     * into childTransform before recursing.
     */
    public static Camera scratchTransform = new Camera();

    private int color = 0xFF0000; // Default red
    private short[][] polylines; // Array of polyline vertices [lines][coords]
    private int[] polylineColors; // Colors for each polyline
    private short markerSize;
    /**
     * Transformed copies of polylines with the same shape, filled by transformPolylines and read
     * by drawPolylines.
     */
    private short[][] polylinePoints;
    /**
     * Transformed position of the node's origin, where the marker square is centered.
     */
    private short[] markerCenter;

    private static short[] obtainBuffer()
    {
        return BufferPool.getPool(1).getShortBuffer(600);
    }

    private static void releaseBuffer(short[] buffer)
    {
        BufferPool.getPool(1).releaseShortBuffer(buffer);
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final void setOffset(int x, int y)
    {
        if (this.offsetX != x || this.offsetY != y)
        {
            this.offsetX = x;
            this.offsetY = y;
            transformValid = false;
        }
    }

    public final int getOffsetX()
    {
        return offsetX;
    }

    public final int getOffsetY()
    {
        return offsetY;
    }

    public final void setColor(int color)
    {
        this.color = color;
    }

    /**
     * Colors may be null, in which case every polyline is drawn in the node color. The output
     * arrays are sized here to match each polyline, so transform passes allocate nothing.
     */
    public final void setPolylines(short[][] polylines, int[] colors)
    {
        this.polylines = polylines;
        this.polylineColors = colors;
        if (polylines == null)
        {
            return;
        }

        this.polylinePoints = new short[polylines.length][];
        for (int idx = 0; idx < polylines.length; idx++)
        {
            this.polylinePoints[idx] = new short[polylines[idx].length];
        }
    }

    public void setMarkerSize(int size)
    {
        this.markerSize = (short) size;
        this.markerCenter = new short[2];
    }

    public final void applyTransform(Camera parentTransform)
    {
        if (!this.visible)
        {
            return;
        }

        // A node with no polylines, no children and no marker has nothing to transform.
        if (this.polylines == null && this.children == null && this.markerSize <= 0)
        {
            return;
        }

        // Without a parent the local transform is the whole transform; otherwise the parent's
        // matrix is copied and then multiplied by the local one.
        Camera local = scratchTransform;
        if (parentTransform != null)
        {
            local.set(parentTransform);
            concatLocalTo(local);
        }
        else
        {
            copyLocalTo(local);
        }

        if (this.polylines != null)
        {
            transformPolylines(local);
        }
        if (this.markerSize > 0)
        {
            transformMarker(local);
        }
        if (this.children != null)
        {
            // Copied out because each child's applyTransform reuses scratchTransform; without the
            // copy, later siblings would receive the previous child's result.
            this.childTransform.set(local);
            int size = this.children.size();
            for (int idx = 0; idx < size; idx++)
            {
                ((SceneNode) this.children.elementAt(idx)).applyTransform(this.childTransform);
            }
        }
    }

    private final void transformPolylines(Camera transform)
    {
        short[][] localPolylines = this.polylines;
        short[] scratch = obtainBuffer();
        short[][] transformedPolylines = this.polylinePoints;

        int lineCount = localPolylines.length;
        for (int idx = 0; idx < lineCount; idx++)
        {
            short[] points = localPolylines[idx];
            int pointCount = points.length >> 1;
            // Points are x,y pairs; transforming a copy leaves the source points unchanged, so
            // repeated passes don't compound. A polyline longer than the pooled buffer would make
            // arraycopy throw.
            System.arraycopy(points, 0, scratch, 0, points.length);
            transform.transformPoints(scratch, pointCount);

            for (int jdx = 0; jdx < points.length; jdx++)
            {
                transformedPolylines[idx][jdx] = scratch[jdx];
            }
        }
        releaseBuffer(scratch);
    }

    private final void transformMarker(Camera transform)
    {
        short[] buffer = obtainBuffer();
        short[] center = this.markerCenter;
        // Transforming the origin (0,0) gives the marker center after the node's full transform.
        buffer[0] = 0;
        buffer[1] = 0;
        transform.transformPoints(buffer, 1);
        center[0] = buffer[0];
        center[1] = buffer[1];
        releaseBuffer(buffer);
    }

    public final void draw(Graphics graphics, Camera parentTransform)
    {
        if (!this.visible)
        {
            return;
        }

        if (this.polylines == null && this.children == null && this.markerSize <= 0)
        {
            return;
        }

        // With null, the points from the last transform pass are drawn unchanged; children always
        // get null because this node's applyTransform already recursed into them.
        if (parentTransform != null)
        {
            applyTransform(parentTransform);
        }

        if (this.polylines != null)
        {
            graphics.setColor(this.color);
            drawPolylines(graphics);
        }
        if (this.markerSize > 0)
        {
            graphics.setColor(this.color);
            drawMarker(graphics);
        }
        if (this.children != null)
        {
            int size = this.children.size();
            for (int idx = 0; idx < size; idx++)
            {
                ((SceneNode) this.children.elementAt(idx)).draw(graphics, null);
            }
        }
    }

    private void drawPolylines(Graphics graphics)
    {
        short[][] polylines = this.polylinePoints;
        int[] colors = this.polylineColors;
        int lineCount = polylines.length;

        for (int lineIdx = 0; lineIdx < lineCount; lineIdx++)
        {
            if (colors != null)
            {
                graphics.setColor(colors[lineIdx]);
            }

            short[] coords = polylines[lineIdx];
            int pointCount = coords.length >> 1;
            int coordIdx = 0;

            // Polylines are open: n points give n-1 segments, e.g. 8 shorts are 4 points and 3
            // lines, with no segment back to the start.
            for (int ptIdx = 0; ptIdx < pointCount - 1; ptIdx++)
            {
                graphics.drawLine(
                        coords[coordIdx + 0],
                        coords[coordIdx + 1],
                        coords[coordIdx + 2],
                        coords[coordIdx + 3]);
                coordIdx += 2;
            }
        }
    }

    private void drawMarker(Graphics graphics)
    {
        short[] center = this.markerCenter;
        // Square centered on the point: size 5 gives a half of 2, so it covers center-2 through
        // center+2.
        graphics.fillRect(
                center[0] - (this.markerSize >> 1),
                center[1] - (this.markerSize >> 1),
                this.markerSize,
                this.markerSize);
    }

    public final void copyLocalTo(Camera transform)
    {
        updateLocalTransform();
        transform.set(this.localTransform);
    }

    public final void concatLocalTo(Camera transform)
    {
        updateLocalTransform();
        transform.multiply(this.localTransform);
    }

    public final void updateLocalTransform()
    {
        if (this.transformValid)
        {
            return;
        }

        // Built in the order translate, rotate, scale, then the extra transform; scale 65536 is
        // 1.0 in 16.16, so steps that would change nothing are skipped.
        Camera camera = this.localTransform;
        camera.setIdentity();
        if (this.offsetX != 0 || this.offsetY != 0)
        {
            camera.translate(this.offsetX, this.offsetY);
        }
        if (this.rotation != 0)
        {
            camera.rotate(this.rotation);
        }
        if (this.scaleX != 65536 || this.scaleY != 65536)
        {
            camera.scale(this.scaleX, this.scaleY);
        }
        if (this.transform != null)
        {
            camera.multiply(this.transform);
        }
        this.transformValid = true;
    }

    public final void addChild(SceneNode child)
    {
        // Detaching first keeps a node in only one list; adding a child to its current parent
        // again moves it to the end instead of listing it twice.
        SceneNode oldParent = child.getParent();
        if (oldParent != null)
        {
            oldParent.removeChild(child);
        }
        // childTransform is created together with children, so applyTransform can rely on it being
        // non-null whenever children exist.
        if (this.children == null)
        {
            this.children = new Vector();
            this.childTransform = new Camera();
        }
        this.children.addElement(child);
        child.parent = this;
    }

    public final void removeChild(SceneNode child)
    {
        if (this.children != null)
        {
            this.children.removeElement(child);
        }
    }

    public final SceneNode getParent()
    {
        return this.parent;
    }

}
