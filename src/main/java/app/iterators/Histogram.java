package app.iterators;

import java.util.HashMap;

/**
 * Counts of distinct values.
 */
public class Histogram<E> extends HashMap<E, Integer> {
    public Histogram(int expectedSize) {
        super(expectedSize);
    }

    public void add(E element, int count) {
        Integer current = get(element);
        put(element, current == null ? count : current + count);
    }
}
