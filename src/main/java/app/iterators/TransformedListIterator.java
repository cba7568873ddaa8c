/*
 * Wraps a list iterator so that every element passes through a subclass's transform on the way
 * out. Position, direction, indices and removal all come from the backing iterator. A subclass
 * supplies only transform, and the navigation methods are final, so the cursor always matches the
 * backing list. add and set always throw.
 */
package app.iterators;

import java.util.Iterator;
import java.util.ListIterator;

/**
 A list iterator that transforms each element of a backing list iterator.
 Removal is passed on to the backing iterator; add and set are not supported.
*/
public abstract class TransformedListIterator implements ListIterator, Iterator {
	/**
	 * Typed as Iterator but only ever set from the ListIterator constructor argument, so the
	 * ListIterator casts below cannot fail.
	 */
	public final Iterator backingIterator;

  /**
    Constructor.
    @param iterator backing list iterator
  */
	public TransformedListIterator(final ListIterator iterator) {
		// Rejects null at construction so later delegation never meets a missing backing iterator.
		if (iterator == null) {
			throw new NullPointerException();
		}
		this.backingIterator = iterator;
	}

  /**
   Transforms each element.
   @param input element to transform
   @return transformed element
  */
	public abstract Object transform(Object input);

  @Override
	public void add(Object obj) {
		throw new UnsupportedOperationException();
	}

  @Override
	public final boolean hasNext() {
		return backingIterator.hasNext();
	}

  @Override
	public final boolean hasPrevious() {
		return ((ListIterator)backingIterator).hasPrevious();
	}

  @Override
	public final Object next() {
		// transform receives exactly the element the backing iterator returned; nothing is cached
		// between calls.
		return transform(backingIterator.next());
	}

  @Override
	public final int nextIndex() {
		// Indices are the backing list's own, so they match positions in the untransformed list.
		return ((ListIterator)backingIterator).nextIndex();
	}

  @Override
	public final Object previous() {
		// Elements are transformed on every call, so moving back and forth transforms the same
		// element again.
		return transform(((ListIterator)backingIterator).previous());
	}

  @Override
	public final int previousIndex() {
		return ((ListIterator)backingIterator).previousIndex();
	}

  @Override
	public final void remove() {
		// Follows the ListIterator contract of the backing iterator: it removes the element last
		// returned by next or previous, and it fails there if neither has been called.
		backingIterator.remove();
	}

  @Override
	public void set(Object obj) {
		throw new UnsupportedOperationException();
	}
}
