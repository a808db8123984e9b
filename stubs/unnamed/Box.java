package unnamed;

/**
 * Stand-in for the widget base class of the "more games" promotion library, which is outside
 * code. It only holds the widget's size.
 */
public class Box {
    protected int width;
    protected int height;

    public Box(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
