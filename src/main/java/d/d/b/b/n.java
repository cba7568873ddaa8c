package d.d.b.b;

import java.util.Iterator;
import java.util.ListIterator;

/**
 A list iterator that transforms each element of a backing list iterator.
 Removal is passed on to the backing iterator; add and set are not supported.
*/
public abstract class n implements ListIterator, Iterator {
	/**
	 * Typed as Iterator but only ever set from the ListIterator constructor argument, so the
	 * ListIterator casts below cannot fail.
	 */
	public final Iterator b;

  /**
    Constructor.
    @param iterator backing list iterator
  */
	public n(final ListIterator iterator) {
		// Rejects null at construction so later delegation never meets a missing backing iterator.
		if (iterator == null) {
			throw new NullPointerException();
		}
		this.b = iterator;
	}

  /**
   Transforms each element.
   @param input element to transform
   @return transformed element
  */
	public abstract Object a(Object input);

  @Override
	public void add(Object obj) {
		throw new UnsupportedOperationException();
	}

  @Override
	public final boolean hasNext() {
		return b.hasNext();
	}

  @Override
	public final boolean hasPrevious() {
		return ((ListIterator)b).hasPrevious();
	}

  @Override
	public final Object next() {
		Object element = b.next();
		element = a(element);
		return element;
	}

  @Override
	public final int nextIndex() {
		return ((ListIterator)b).nextIndex();
	}

  @Override
	public final Object previous() {
		// Elements are transformed on every call, so moving back and forth transforms the same
		// element again.
		Object element = ((ListIterator)b).previous();
		element = a(element);
		return element;
	}

  @Override
	public final int previousIndex() {
		return ((ListIterator)b).previousIndex();
	}

  @Override
	public final void remove() {
		b.remove();
	}

  @Override
	public void set(Object obj) {
		throw new UnsupportedOperationException();
	}
}
