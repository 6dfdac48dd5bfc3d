// Stand-in for a point quadtree library: an element stored in the tree at an integer point.
package at.jotschi.quadtree;

public abstract class AbstractNodeElement<T> {

    private final int x;
    private final int y;
    private final T element;

    protected AbstractNodeElement(int x, int y, T element) {
        this.x = x;
        this.y = y;
        this.element = element;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public T getElement() {
        return element;
    }
}
