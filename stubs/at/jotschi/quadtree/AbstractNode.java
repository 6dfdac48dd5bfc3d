// Stand-in for a point quadtree library: the area of a tree node and how it splits into cells.
package at.jotschi.quadtree;

import android.graphics.Point;

import com.fenvozo.utils.Dimension;

public abstract class AbstractNode {

    /** Top is north, the larger y. */
    public enum Cell {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    protected final Point startCoordinates;
    protected final Dimension bounds;
    protected final int depth;
    protected final int maxDepth;
    protected final int maxChildren;

    protected AbstractNode(Point startCoordinates, Dimension bounds, int depth, int maxDepth, int maxChildren) {
        this.startCoordinates = startCoordinates;
        this.bounds = bounds;
        this.depth = depth;
        this.maxDepth = maxDepth;
        this.maxChildren = maxChildren;
    }

    /** Whether the point lies in this node's area, borders included. */
    public boolean contains(int x, int y) {
        return x >= startCoordinates.x && x <= startCoordinates.x + bounds.width
                && y >= startCoordinates.y && y <= startCoordinates.y + bounds.height;
    }

    /** The cell holding the point; a point on the middle lines goes to the right or top cell. */
    protected Cell findCell(int x, int y) {
        boolean right = x >= startCoordinates.x + bounds.width / 2;
        boolean top = y >= startCoordinates.y + bounds.height / 2;
        if (top) return right ? Cell.TOP_RIGHT : Cell.TOP_LEFT;
        return right ? Cell.BOTTOM_RIGHT : Cell.BOTTOM_LEFT;
    }

    protected Point cellStart(Cell cell) {
        boolean right = cell == Cell.TOP_RIGHT || cell == Cell.BOTTOM_RIGHT;
        boolean top = cell == Cell.TOP_LEFT || cell == Cell.TOP_RIGHT;
        return new Point(startCoordinates.x + (right ? bounds.width / 2 : 0),
                startCoordinates.y + (top ? bounds.height / 2 : 0));
    }

    protected Dimension cellSize(Cell cell) {
        boolean right = cell == Cell.TOP_RIGHT || cell == Cell.BOTTOM_RIGHT;
        boolean top = cell == Cell.TOP_LEFT || cell == Cell.TOP_RIGHT;
        int halfWidth = bounds.width / 2;
        int halfHeight = bounds.height / 2;
        return new Dimension(right ? bounds.width - halfWidth : halfWidth, top ? bounds.height - halfHeight : halfHeight);
    }
}
