// Stand-in for a point quadtree library: an element of a point quadtree.
package at.jotschi.quadtree.point;

import at.jotschi.quadtree.AbstractNodeElement;

public class PointNodeElement<T> extends AbstractNodeElement<T> {

    public PointNodeElement(int x, int y, T element) {
        super(x, y, element);
    }
}
