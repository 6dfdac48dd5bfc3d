// Stand-in for a point quadtree library: a point quadtree over an integer area.
package at.jotschi.quadtree.point;

import android.graphics.Point;

import at.jotschi.quadtree.AbstractNodeElement;

import com.fenvozo.utils.Dimension;

import java.util.Vector;

public class PointQuadTree<T> {

    private final PointNode<T> rootNode;

    /** The root is at depth 0; nodes at maxDepth no longer split. */
    public PointQuadTree(Point startCoordinates, Dimension size, int maxDepth, int maxChildren) {
        rootNode = new PointNode<T>(startCoordinates, size, 0, maxDepth, maxChildren);
    }

    /** Throws IllegalArgumentException when the point lies outside the tree's area. */
    public void insert(int x, int y, T element) {
        if (!rootNode.contains(x, y)) throw new IllegalArgumentException("point (" + x + ", " + y + ") outside the tree");
        rootNode.insert(new PointNodeElement<T>(x, y, element));
    }

    public PointNode<T> getRootNode() {
        return rootNode;
    }

    /** The elements of the leaf node whose area holds the point; empty when it is outside. */
    public Vector<AbstractNodeElement<T>> getElements(Point point) {
        Vector<AbstractNodeElement<T>> result = new Vector<AbstractNodeElement<T>>();
        if (rootNode.contains(point.x, point.y)) result.addAll(rootNode.findLeaf(point.x, point.y).getElements());
        return result;
    }
}
