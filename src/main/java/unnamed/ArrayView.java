package unnamed;

import java.util.AbstractList;

/** A read-only Collection view of an array. */
public final class ArrayView<T> extends AbstractList<T> {
    private final T[] items;

    public ArrayView(T[] items) {
        this.items = items;
    }

    @Override
    public T get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
