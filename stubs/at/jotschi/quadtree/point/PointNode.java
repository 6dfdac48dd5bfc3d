// Stand-in for a point quadtree library: a node that holds up to maxChildren elements and then
// splits into four sub nodes, moving its elements down.
package at.jotschi.quadtree.point;

import android.graphics.Point;

import at.jotschi.quadtree.AbstractNode;

import com.fenvozo.utils.Dimension;
import com.google.android.gms.maps.model.LatLng;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

public class PointNode<T> extends AbstractNode {

    private final Vector<PointNodeElement<T>> elements = new Vector<PointNodeElement<T>>();
    private final Map<Cell, PointNode<T>> subNodes = new EnumMap<Cell, PointNode<T>>(Cell.class);

    public PointNode(Point startCoordinates, Dimension bounds, int depth, int maxDepth, int maxChildren) {
        super(startCoordinates, bounds, depth, maxDepth, maxChildren);
    }

    /** The elements of this node itself; empty once it has split. */
    public Vector<PointNodeElement<T>> getElements() {
        return elements;
    }

    /** The four sub nodes by cell; empty until the node splits. */
    public Map<Cell, PointNode<T>> getSubNodes() {
        return subNodes;
    }

    /** The centre of the node's area; x is longitude and y latitude. */
    public LatLng getLatLng() {
        return new LatLng(Dimension.toDouble(startCoordinates.y + bounds.height / 2),
                Dimension.toDouble(startCoordinates.x + bounds.width / 2));
    }

    void insert(PointNodeElement<T> element) {
        if (!subNodes.isEmpty()) {
            subNodes.get(findCell(element.getX(), element.getY())).insert(element);
        } else if (elements.size() < maxChildren || depth >= maxDepth) {
            elements.add(element);
        } else {
            for (Cell cell : Cell.values()) {
                subNodes.put(cell, new PointNode<T>(cellStart(cell), cellSize(cell), depth + 1, maxDepth, maxChildren));
            }
            Vector<PointNodeElement<T>> moved = new Vector<PointNodeElement<T>>(elements);
            elements.clear();
            moved.add(element);
            for (PointNodeElement<T> e : moved) {
                insert(e);
            }
        }
    }

    /** The leaf node whose area holds the point; the point must lie in this node's area. */
    PointNode<T> findLeaf(int x, int y) {
        return subNodes.isEmpty() ? this : subNodes.get(findCell(x, y)).findLeaf(x, y);
    }
}
