package app.iterators;

import java.util.AbstractSequentialList;
import java.util.List;
import java.util.ListIterator;

public class CollectionFilters {
    /**
     * A view of the list that maps each element through the function when it is read.
     */
    public static <T> List<T> transform(final List<?> list, final d.d.b.a.a function) {
        return new AbstractSequentialList<T>() {
            @Override
            public ListIterator<T> listIterator(int index) {
                return new d.d.b.b.n(list.listIterator(index)) {
                    @Override
                    public Object a(Object input) {
                        return function.a(input);
                    }
                };
            }

            @Override
            public int size() {
                return list.size();
            }
        };
    }
}
